/*
 * Presents a byte set whose elements live in another object (held in hash), forwarding queries,
 * removals and clearing to it, while every add operation throws UnsupportedOperationException.
 * Each forwarded call goes through a private static helper that owns one slot of
 * CallSiteLinker.cells: on first use it calls bootstrap (reached through the handle cached by
 * lookupHandle in slot 1) with a method type and an argument string, caches the resulting call
 * site or the LinkageError, and then runs the target with invokeExact. The bulk, equality and
 * hashing methods combine these helpers with iteration or with direct reads of the slot arrays b
 * and q_2 of hash. Every cached outcome, success or failure, is permanent for the life of the
 * class.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.d_2;
import gnu.trove.f.b.a;
import gnu.trove.TByteCollection;
import gnu.trove.iterator.TByteIterator;
import gnu.trove.procedure.TByteProcedure;
import gnu.trove.set.TByteSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A {@link ByteSet} view of the keys held by a {@link ByteHash}.
 */
public class TextJoiner implements TByteSet {

    /**
     * The only state of the view; every element read or removal below is delegated to this object,
     * so the view itself stores no elements.
     */
    final a hash;

    /**
     * Protected, so instances come from this package or subclasses; the argument is kept by
     * reference rather than copied.
     */
    protected TextJoiner(a hash) {
        this.hash = hash;
    }

    /**
     * The same object is passed as both constructor arguments of d_2; retainAll relies on this
     * iterator supporting remove.
     */
    @Override
    public TByteIterator iterator() { return new d_2(hash, hash); }

    /**
     * Delegates through cell 0, linked with the (Object)byte type.
     */
    @Override
    public byte getNoEntryValue() { return noEntryValue(hash); }

    /**
     * Delegates through cell 2; isEmpty uses a different cell, so the two are linked and cached
     * independently.
     */
    @Override
    public int size() { return sizeOf(hash); }

    /**
     * True only when the count returned through cell 3 is exactly zero.
     */
    @Override
    public boolean isEmpty() { return 0 == countOf(hash); }

    /**
     * Delegates through cell 4 with the (Object, byte)boolean type.
     */
    @Override
    public boolean contains(byte entry) { return contains(hash, entry); }

    /**
     * Delegates through cell 5; the array returned is whatever the linked target produces.
     */
    @Override
    public byte[] toArray() { return toArray(hash); }

    /**
     * Delegates through cell 6, passing dest along with the backing object and returning the
     * target's result.
     */
    @Override
    public byte[] toArray(byte[] dest) { return toArrayInto(hash, dest); }

    /**
     * The view can only shrink its backing object, never grow it.
     */
    @Override
    public boolean add(byte entry) { throw new UnsupportedOperationException(); }

    @Override
    public boolean remove(byte entry) {
        // Reports a removal when the byte returned through cell 8 differs from the no-entry value
        // read through cell 7; receiving the no-entry value back counts as "nothing removed".
        return noEntryValueOf(hash) != removeValue(hash, entry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty collection yields true, since the loop never runs.
        for (Object element : collection) {
            // Any element that is not a Byte, including null, makes the whole check false at once,
            // because a byte set cannot contain it.
            if (element instanceof Byte) {
                byte ele = unboxByte((Byte)element);
                // Unboxing goes through cell 9 and the membership test through cell 10, not
                // through contains(byte).
                if (! containsValue(hash, ele)) { return false; }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsAll(TByteCollection collection) {
        // Stops at the first missing element; an empty source collection returns true.
        for (TByteIterator iter = collection.iterator(); iter.hasNext();) {
            byte ele = iter.next();
            // Membership here uses cell 11, linked separately from the other contains helpers.
            if (! containsEntry(hash, ele)) { return false; }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsAll(byte[] array) {
        // Duplicates in the array are simply tested again; an empty array returns true.
        for (byte ele : array) {
            // Uses cell 12 for the membership test.
            if (! containsIn(hash, ele)) { return false; }
        }
        return true;
    }

    /**
     * Unsupported
     * {@inheritDoc}
     */
    @Override
    public boolean addAll(Collection<? extends Byte> collection) {
        // As with add, this view offers no way to insert.
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported
     * {@inheritDoc}
     */
    @Override
    public boolean addAll(TByteCollection collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported
     * {@inheritDoc}
     */
    @Override
    public boolean addAll(byte[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Retains the elements of this set that are also contained in the specified collection.
     *
     * @param collection A {@code Collection} of {@code Byte} objects
     *
     * @return {@code true} if this set was modified
     *
     * @see #retainAll(byte[])
     * @see #iterator()
     */
    @Override
    public boolean retainAll(Collection<?> collection) {
        // Starts false, so an empty set or a full match reports no change.
        boolean changed = false;
        for (TByteIterator iter = iterator(); iter.hasNext();) {
            // Each element is boxed through cell 13 before the test, since a plain Collection only
            // answers for objects.
            if (! collection.contains(boxByte(iter.next()))) {
                // Removal goes through the iterator rather than the set so the ongoing iteration
                // stays valid.
                iter.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Retains the elements of this set that are also contained in the specified collection.
     *
     * @param collection a {@code ByteCollection} object
     *
     * @return {@code true} if this set was modified
     *
     * @see #retainAll(byte[])
     * @see #iterator()
     */
    @Override
    public boolean retainAll(TByteCollection collection) {
        // Retaining against itself can remove nothing, so the walk is skipped.
        if (this == collection) { return false; }

        boolean changed = false;
        for (TByteIterator iter = iterator(); iter.hasNext();) {
            // Unlike the Collection version, the byte value is tested without boxing.
            if (! collection.contains(iter.next())) {
                iter.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Retains only the elements of this set that appear in the specified array.
     *
     * @param array
     *
     * @return {@code true} if this set was modified
     *
     * @see #retainAll(Collection)
     * @see #retainAll(ByteCollection)
     * @see #iterator()
     */
    @Override
    public boolean retainAll(byte[] array) {
        boolean changed = false;
        // Runs on the caller's array before any lookup, so the binary searches below see the array
        // as prepare leaves it; any change it makes is visible to the caller.
        prepare(array);
        // Reads the slot arrays straight from hash instead of iterating, so removal is by slot
        // index.
        final byte[] keys = hash.b;
        final byte[] flag = hash.q_2;
        // Walks slot indexes from the last down to 0; the arrays are read once into locals before
        // the loop.
        for (int i = keys.length; i-->0;) {
            // Only slots whose q_2 entry is 1 are treated as elements; a negative search result
            // means the key is absent from the array.
            if (flag[i] == 1 && binarySearch(array, keys[i]) < 0) {
                // Removal is by index through cell 16, so the key is not looked up a second time.
                removeAt(hash, i);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Removes the elements in this set that are also contained in the specified collection.
     *
     * @param collection A {@code Collection} of {@code Byte} objects
     * @return {@code true} if this set was modified
     *
     * @see #removeAll(ByteCollection)
     * @see #removeAll(byte[])
     */
    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changed = false;
        // Non-Byte elements, including null, are skipped rather than rejected, so a mixed
        // collection still removes its Byte members.
        for (Object element : collection) {
            if (element instanceof Byte) {
                // Unboxing uses cell 17, a different cell from the one containsAll uses.
                if (remove(unboxValue((Byte)element))) changed = true;
            }
        }
        return changed;
    }

    /**
     * Removes the elements in this set that are also contained in the specified collection.
     *
     * @param collection A {@code ByteCollection}
     *
     * @return {@code true} if this set was modified
     *
     * @see #removeAll(Collection)
     * @see #removeAll(byte[])
     */
    @Override
    public boolean removeAll(TByteCollection collection) {
        // Removing a collection from itself empties it; this branch returns true even if the set
        // was already empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        // Each remove is independent, so a value seen twice only reports a change the first time.
        for (TByteIterator iter = collection.iterator(); iter.hasNext();) {
            if (remove(iter.next())) changed = true;
        }
        return changed;
    }

    /**
     * Removes the elements from this set that appear in the specified array.
     *
     * @param array
     *
     * @return {@code true} if this set was modified
     *
     * @see #removeAll(Collection)
     * @see #removeAll(ByteCollection)
     */
    @Override
    public boolean removeAll(byte[] array) {
        boolean changed = false;
        // Walks the array from its last element; for a duplicate only the first removal can report
        // true.
        for (int i = array.length; i-->0;) {
            if (remove(array[i])) changed = true;
        }
        return changed;
    }

    /**
     * Clears this set
     */
    @Override
    public void clear() {
        // Delegates through cell 18; the backing object is emptied, not just this view.
        clearAll(hash);
    }

    /**
     * Passes every element in this set to the given {@code ByteSink}.
     *
     * @param sink a {@code ByteSink}
     */
    @Override
    public boolean forEach(TByteProcedure sink) {
        // Returns whatever the delegated call through cell 19 returns, passing the procedure on as
        // an Object.
        return forEachByte(hash, sink);
    }

    /**
     * Indicates whether some object is "equal to" this one. In order to be
     * considered equal, the other object must be a ByteSet that is the same size,
     * and possessing all the entries in this set.
     *
     * @param other an {@code Object} value
     * @return a {@code boolean} value
     */
    @Override
    public boolean equals(Object other) {
        // Any TByteSet can compare equal, not only another view of the same kind.
        if (! (other instanceof TByteSet)) { return false; }

        final TByteSet that = (TByteSet) other;
        // Equal sizes plus every element of this set present in the other means the sets match,
        // since a set holds no duplicates.
        if (that.size() != this.size()) { return false; }

        final byte[] keys = this.hash.b;
        final byte[] flag = this.hash.q_2;

        // Only slots whose q_2 entry is 1 count as elements, matching the test used in
        // retainAll(byte[]).
        for (int i = flag.length; i-->0;) {
            if (flag[i] == 1 && ! that.contains(keys[i])) {
                return false;
            }
        }
        return true; // they're equal
    }

    /**
     * Returns the sum of the hash codes of all elements in this set
     * @return the sum of the hash codes of all elements in this set
     */
    @Override
    public int hashCode() {
        // Like equals, reads the slot arrays directly rather than iterating.
        final byte[] keys = hash.b;
        final byte[] f = hash.q_2;

        int h = 0;
        for (int i = f.length; i-->0;) {
            // Sums hashOf of each element, so the result does not depend on slot order; for
            // elements 1 and 2 it is hashOf(1) + hashOf(2), and overflow wraps silently in int
            // arithmetic.
            if (f[i] == 1) { h += hashOf(keys[i]); }
        }
        return h;
    }

    /**
     * Returns a String representation of this set.
     */
    @Override
    public String toString() {
        // The builder is seeded with a string from bX$dz.y, then each element is passed to a g
        // instance through cell 21, another string from bX$dz.y is appended through cell 22, and
        // cell 23 turns the builder into the result.
        StringBuilder builder = new StringBuilder(bX$dz.y(""));
        forEachTo(hash, new g(this, builder));
        appendTo(builder, bX$dz.y(""));
        return finish(builder);
    }

    /**
     * Linker for every helper cell: the name supplies a key, the arguments string is transformed
     * with it to give an invocation kind, a class name, a method name and a descriptor, and the
     * resolved handle is wrapped in a ConstantCallSite adapted to type. Its signature matches
     * bootstrapType, which lookupHandle uses to find it.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String arguments) {
        // The loop runs at most once: attempt becomes 2 before any work, so a caught exception
        // makes continue leave the loop and reach the BootstrapMethodError below.
        int attempt = 0;
        Exception failure = null;
        while (attempt == 0) {
            MethodHandle methodHandle;
            try {
                attempt = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                // the key is packed from the first eight characters of the name
                int[] key = new int[4];
                // The name must hold at least eight characters; a shorter one throws
                // ArrayIndexOutOfBoundsException, which is caught and ends in
                // BootstrapMethodError.
                char[] k = name.toCharArray();
                for (int i = 0; i <= 3; i++) {
                    // Each key word takes the odd character as its high 16 bits and the even one
                    // as its low bits, e.g. key[0] = k[1] << 16 | k[0].
                    key[i] = k[i * 2 + 1] << 16 | k[i * 2];
                }
                char[] data = arguments.toCharArray();
                final int l = data.length;
                // The four mix values carry over from block to block, so every character's result
                // depends on all blocks before it.
                for (int index = 0; index < l; index++) {
                    // At the start of every block of eight characters (index 0, 8, 16, ...) the
                    // mix values are stirred for 48 rounds, cycling through the four key words
                    // with the round number added.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Within a block, positions 0 and 4 use the high half of mixA, 1 and 5 the low
                    // 16 bits of mixB (the compound assignment keeps only what fits in a char), 2
                    // and 6 the high half of mixC, and 3 and 7 the low bits of mixD; e.g. index 9
                    // uses mixB from the block started at index 8.
                    switch (index % 8) {
                        case 0:
                        case 4:
                            data[index] ^= mixA >> 16;
                            break;
                        case 1:
                        case 5:
                            data[index] ^= mixB;
                            break;
                        case 2:
                        case 6:
                            data[index] ^= mixC >> 16;
                            break;
                        case 3:
                        case 7:
                            data[index] ^= mixD;
                            break;
                        default:
                            break;
                    }
                }
                // layout: kind, class name length, class name, method name length, method name, descriptor
                int classNameLength = data[1];
                // For a class name of length 3, it occupies data[2..4], the method name length
                // sits at data[5], the method name starts at data[6], and the descriptor starts at
                // 6 plus that length and runs to the end.
                Class<?> clazz = Class.forName(new String(data, 2, classNameLength));
                int methodNameLength = data[classNameLength + 2];
                String methodName = new String(data, classNameLength + 3, methodNameLength);
                int descriptorStart = classNameLength + methodNameLength + 3;
                // Types in the descriptor are resolved with this class's loader.
                MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(data, descriptorStart, data.length - descriptorStart),
                    TextJoiner.class.getClassLoader());
                MethodHandle found;
                // 184 is the JVM opcode value for invokestatic; every other kind value is resolved
                // as a virtual method.
                switch (data[0]) {
                    case 184: /* invokestatic */
                        found = lookup.findStatic(clazz, methodName, methodType);
                        break;
                    default:
                        found = lookup.findVirtual(clazz, methodName, methodType);
                        break;
                }
                // Adapting to the requested type makes the target type equal the type link checks
                // against; a mismatch that cannot be adapted throws and is caught below.
                methodHandle = found.asType(type);
            } catch (Exception e) {
                // Any failure while decoding, loading or resolving ends up here and leads to the
                // error after the loop.
                failure = e;
                continue;
            }
            // A constant call site fixes the target, so a helper's cached call site always invokes
            // the same handle.
            return new ConstantCallSite(methodHandle);
        }
        // Reached only after a caught exception; the thrown error carries no cause.
        throw new BootstrapMethodError();
    }

    /**
     * Template for every helper: read the cell; if empty, link through bootstrap and store the
     * result, or store the LinkageError. Because store keeps only the first value, concurrent
     * first calls may both link but all callers then use the same stored outcome.
     */
    private static byte noEntryValue(Object arg0) {
        CallSiteLinker result = CallSiteLinker.cells.get(0);
        if (result == null) {
            try {
                // The arguments follow bootstrap's parameter order: lookup, name, the method type
                // for this helper, and the argument string.
                result = CallSiteLinker.store(0, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", byteGetterType(), ""), null);
            } catch (LinkageError e) {
                // A failed link is cached, so every later call to this helper throws the same
                // LinkageError without retrying.
                result = CallSiteLinker.store(0, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (byte) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            // rethrow passes any Throwable through unchanged; the throw keyword only satisfies the
            // compiler.
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    /**
     * Cell 1 holds the handle to bootstrap itself; every other helper calls this first, so a
     * failure here makes all of them fail.
     */
    private static MethodHandle lookupHandle() {
        CallSiteLinker result = CallSiteLinker.cells.get(1);
        if (result == null) {
            try {
                // Finds a static method of this class with bootstrap's signature, using the
                // argument name.
                result = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(TextJoiner.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted so the cell can store them as a LinkageError.
                result = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(e));
            } catch (LinkageError e) {
                result = CallSiteLinker.store(1, null, e);
            }
        }
        // get throws the cached error when resolution failed, so callers only ever receive a
        // usable handle.
        return (MethodHandle) result.get();
    }

    /**
     * Matches bootstrap's parameters exactly, as findStatic requires.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    /**
     * Shared by cells 0, 7, 9 and 17; each still links its own call site.
     */
    private static MethodType byteGetterType() {
        return MethodType.methodType(byte.class, Object.class);
    }

    /**
     * Same pattern as noEntryValue, using cell 2.
     */
    private static int sizeOf(Object arg0) {
        CallSiteLinker result = CallSiteLinker.cells.get(2);
        if (result == null) {
            try {
                result = CallSiteLinker.store(2, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", intGetterType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(2, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (int) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    /**
     * Shared by cells 2 and 3.
     */
    private static MethodType intGetterType() {
        return MethodType.methodType(int.class, Object.class);
    }

    /**
     * Same pattern, using cell 3.
     */
    private static int countOf(Object arg0) {
        CallSiteLinker result = CallSiteLinker.cells.get(3);
        if (result == null) {
            try {
                result = CallSiteLinker.store(3, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", intGetterType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(3, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (int) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using cell 4; the byte argument is passed as a primitive so the exact type
     * matches.
     */
    private static boolean contains(Object arg0, byte arg1) {
        CallSiteLinker result = CallSiteLinker.cells.get(4);
        if (result == null) {
            try {
                result = CallSiteLinker.store(4, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", boolByteType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(4, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (boolean) ((CallSite) result.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    /**
     * Shared by cells 4, 10, 11 and 12.
     */
    private static MethodType boolByteType() {
        return MethodType.methodType(boolean.class, Object.class, byte.class);
    }

    /**
     * Same pattern, using cell 5.
     */
    private static byte[] toArray(Object arg0) {
        CallSiteLinker result = CallSiteLinker.cells.get(5);
        if (result == null) {
            try {
                result = CallSiteLinker.store(5, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", bytesGetterType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(5, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (byte[]) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    private static MethodType bytesGetterType() {
        return MethodType.methodType(byte[].class, Object.class);
    }

    /**
     * Same pattern, using cell 6, passing the destination array through.
     */
    private static byte[] toArrayInto(Object arg0, byte[] arg1) {
        CallSiteLinker result = CallSiteLinker.cells.get(6);
        if (result == null) {
            try {
                result = CallSiteLinker.store(6, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", bytesTransformType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(6, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (byte[]) ((CallSite) result.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    private static MethodType bytesTransformType() {
        return MethodType.methodType(byte[].class, Object.class, byte[].class);
    }

    /**
     * Same type as noEntryValue but cell 7, so it is linked and cached on its own.
     */
    private static byte noEntryValueOf(Object arg0) {
        CallSiteLinker result = CallSiteLinker.cells.get(7);
        if (result == null) {
            try {
                result = CallSiteLinker.store(7, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", byteGetterType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(7, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (byte) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using cell 8; remove compares this byte with the no-entry value.
     */
    private static byte removeValue(Object arg0, byte arg1) {
        CallSiteLinker result = CallSiteLinker.cells.get(8);
        if (result == null) {
            try {
                result = CallSiteLinker.store(8, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", byteSetType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(8, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (byte) ((CallSite) result.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    private static MethodType byteSetType() {
        return MethodType.methodType(byte.class, Object.class, byte.class);
    }

    /**
     * Same pattern, using cell 9; the Byte arrives typed as Object for the exact match.
     */
    private static byte unboxByte(Object arg0) {
        CallSiteLinker result = CallSiteLinker.cells.get(9);
        if (result == null) {
            try {
                result = CallSiteLinker.store(9, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", byteGetterType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(9, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (byte) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using cell 10, called from containsAll(Collection).
     */
    private static boolean containsValue(Object arg0, byte arg1) {
        CallSiteLinker result = CallSiteLinker.cells.get(10);
        if (result == null) {
            try {
                result = CallSiteLinker.store(10, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", boolByteType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(10, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (boolean) ((CallSite) result.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using cell 11, called from containsAll(TByteCollection).
     */
    private static boolean containsEntry(Object arg0, byte arg1) {
        CallSiteLinker result = CallSiteLinker.cells.get(11);
        if (result == null) {
            try {
                result = CallSiteLinker.store(11, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", boolByteType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(11, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (boolean) ((CallSite) result.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using cell 12, called from containsAll(byte[]).
     */
    private static boolean containsIn(Object arg0, byte arg1) {
        CallSiteLinker result = CallSiteLinker.cells.get(12);
        if (result == null) {
            try {
                result = CallSiteLinker.store(12, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", boolByteType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(12, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (boolean) ((CallSite) result.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using cell 13; the result is cast to Byte to match boxType.
     */
    private static Byte boxByte(byte arg0) {
        CallSiteLinker result = CallSiteLinker.cells.get(13);
        if (result == null) {
            try {
                result = CallSiteLinker.store(13, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", boxType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(13, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (Byte) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    private static MethodType boxType() {
        return MethodType.methodType(Byte.class, byte.class);
    }

    /**
     * Same pattern, using cell 14; the void target returns nothing to cast.
     */
    private static void prepare(byte[] arg0) {
        CallSiteLinker result = CallSiteLinker.cells.get(14);
        if (result == null) {
            try {
                result = CallSiteLinker.store(14, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", prepareType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(14, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    private static MethodType prepareType() {
        return MethodType.methodType(void.class, byte[].class);
    }

    /**
     * Same pattern, using cell 15; retainAll treats a negative result as "not in the array".
     */
    private static int binarySearch(byte[] arg0, byte arg1) {
        CallSiteLinker result = CallSiteLinker.cells.get(15);
        if (result == null) {
            try {
                result = CallSiteLinker.store(15, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", binarySearchType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(15, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (int) ((CallSite) result.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    private static MethodType binarySearchType() {
        return MethodType.methodType(int.class, byte[].class, byte.class);
    }

    /**
     * Same pattern, using cell 16; the int is a slot index, not a key.
     */
    private static void removeAt(Object arg0, int arg1) {
        CallSiteLinker result = CallSiteLinker.cells.get(16);
        if (result == null) {
            try {
                result = CallSiteLinker.store(16, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", removeAtType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(16, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            ((CallSite) result.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    private static MethodType removeAtType() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }

    /**
     * Same pattern as unboxByte but cell 17, used by removeAll(Collection).
     */
    private static byte unboxValue(Object arg0) {
        CallSiteLinker result = CallSiteLinker.cells.get(17);
        if (result == null) {
            try {
                result = CallSiteLinker.store(17, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", byteGetterType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(17, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (byte) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using cell 18.
     */
    private static void clearAll(Object arg0) {
        CallSiteLinker result = CallSiteLinker.cells.get(18);
        if (result == null) {
            try {
                result = CallSiteLinker.store(18, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", clearType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(18, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    private static MethodType clearType() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * Same pattern, using cell 19, with both arguments typed as Object.
     */
    private static boolean forEachByte(Object arg0, Object arg1) {
        CallSiteLinker result = CallSiteLinker.cells.get(19);
        if (result == null) {
            try {
                result = CallSiteLinker.store(19, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", boolObjectsType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(19, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (boolean) ((CallSite) result.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    private static MethodType boolObjectsType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    /**
     * Same pattern, using cell 20; hashCode widens each byte key to int for the call.
     */
    private static int hashOf(int arg0) {
        CallSiteLinker result = CallSiteLinker.cells.get(20);
        if (result == null) {
            try {
                result = CallSiteLinker.store(20, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", hashType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(20, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (int) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    private static MethodType hashType() {
        return MethodType.methodType(int.class, int.class);
    }

    /**
     * Same pattern as forEachByte but cell 21, used by toString.
     */
    private static boolean forEachTo(Object arg0, Object arg1) {
        CallSiteLinker result = CallSiteLinker.cells.get(21);
        if (result == null) {
            try {
                result = CallSiteLinker.store(21, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", boolObjectsType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(21, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (boolean) ((CallSite) result.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using cell 22; the returned builder is ignored by toString.
     */
    private static StringBuilder appendTo(Object arg0, Object arg1) {
        CallSiteLinker result = CallSiteLinker.cells.get(22);
        if (result == null) {
            try {
                result = CallSiteLinker.store(22, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", appendType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(22, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (StringBuilder) ((CallSite) result.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /**
     * Same pattern, using cell 23.
     */
    private static String finish(Object arg0) {
        CallSiteLinker result = CallSiteLinker.cells.get(23);
        if (result == null) {
            try {
                result = CallSiteLinker.store(23, CallSiteLinker.link(lookupHandle(), MethodHandles.lookup(),  "", finishType(), ""), null);
            } catch (LinkageError e) {
                result = CallSiteLinker.store(23, null, e);
            }
        }
        try {
            //noinspection ConstantConditions
            return (String) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrow(throwable);
        }
    }

    private static MethodType finishType() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * One cached outcome per helper cell: either the linked value or the error that linking
     * raised.
     */
    private static final class CallSiteLinker {
        /**
         * 24 slots, indexes 0 to 23, each used by exactly one helper above; a null slot means not
         * yet linked.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(24);

        /**
         * Every store call in this class sets exactly one of value and error; the other is null.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker store(int index, Object v, LinkageError e) {
            // Only the first store for a slot wins; later stores are discarded and the earlier
            // entry is returned, so all threads agree on one outcome.
            cells.compareAndSet(index, null, new CallSiteLinker(v, e));
            return cells.get(index);
        }

        Object get() {
            // Throwing the stored error again makes a failed link fail the same way on every call.
            if (error != null) throw error;
            else return value;
        }

        /**
         * info must be in bootstrap order (lookup, name, type, argument string); the result must
         * be a CallSite whose target type equals info[2].
         */
        static Object link(final MethodHandle bootstrapper, final Object... info) {
            try {
                Object callsite = bootstrapper.invokeWithArguments(info);
                if (callsite instanceof CallSite) {
                    // Guards the invokeExact calls in the helpers, which would otherwise fail on
                    // every call with a type mismatch.
                    if (! ((CallSite) callsite).getTarget().type().equals(info[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return callsite;
                } else {
                    // This and the type mismatch exception are not Errors, so they reach the last
                    // catch and are wrapped in BootstrapMethodError.
                    throw new ClassCastException();
                }
            } catch (Error ex) {
                // Errors, including linkage errors raised by bootstrap, pass through unwrapped so
                // the helpers can cache them.
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Variant that takes the bootstrapper's result directly as a value instead of a call site,
         * after checking the bootstrapper takes at least two parameters with a Lookup first.
         */
        static Object constant(MethodHandle bootstrapper, Object... info) {
            try {
                if (bootstrapper.type().parameterCount() < 2 || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // info[2] is used here as a Class, and the identity handle converts the
                // bootstrapper's result to that type.
                return MethodHandles.identity((Class<?>) info[2]).invoke(bootstrapper.invokeWithArguments(info));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError so it can be stored in a cell.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is, without wrapping.
            if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
            // IncompatibleClassChangeError is the fallback; the checks below replace it for
            // access, missing method and missing field failures.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause when there is one, otherwise the exception itself,
            // so the first failure stays in the trace.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws t unchanged even when it is checked: the cast to T is erased, so nothing checks
         * it at run time. The declared RuntimeException return lets callers write throw
         * rethrow(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }

}

/*
 * Presents a hash table of long values, held in the field b, as a collection of longs: lookups,
 * removal, retain, bulk checks, equality, hashing and text form. Slots are read directly from the
 * table's arrays, value array b and state array q_2, and only slots whose state byte is 1 are
 * treated as members. Most other work goes through private static helpers, each tied to one slot
 * of a shared 24-cell cache. On first use a helper links a call site through the bootstrap method
 * dT, then reuses it. Additions always throw UnsupportedOperationException, so elements can only
 * be read, removed or cleared here.
 */
package gnu.trove.f.b;

import gnu.trove.h_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Every method reads or changes the shared table, so changes made here are seen by the table's
 * other users and the other way round.
 */
public class hs implements gnu.trove.i.f {
    /**
     * Backing table, set once by the constructor; its b array holds values and its q_2 array holds
     * a state byte for each slot at the same index.
     */
    final hq b;

    protected hs(hq _table) {
        this.b = _table;
    }

    @Override
    public gnu.trove.d.aa b() {
        // The iterator gets the table reference twice, once per constructor parameter; its
        // remove() is what c(Collection) and c(h_2) use to drop elements.
        return new hv(this.b, this.b);
    }

    @Override
    public long a() {
        // Returns the long produced by the call site cached in cell 0, applied to the table.
        return sumOf(this.b);
    }

    @Override
    public int size() {
        return sizeOf(this.b);
    }

    @Override
    public boolean isEmpty() {
        // Empty exactly when the int from the cell 3 call site is zero, for example 0 for a table
        // with no members.
        return 0 == sizeForEmpty(this.b);
    }

    @Override
    public boolean a(long entry) {
        // Membership is decided by the call site in cell 4, given the table and the value.
        return containsLong(this.b, entry);
    }

    @Override
    public long[] c() {
        // The cast matches the helper's declared long[] return; the array comes from the cell 5
        // call site.
        return (long[]) toLongArray(this.b);
    }

    @Override
    public long[] a(long[] dest) {
        // Passes the caller's array with the table to the cell 6 call site and returns whatever
        // array that call produces.
        return (long[]) toLongArrayInto(this.b, dest);
    }

    @Override
    public boolean b(long entry) {
        // Adding through this collection is refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(long entry) {
        // The left call runs first, so its value is taken before the cell 8 call sees the entry.
        // Any difference between the two longs is reported as a change, and equal values mean
        // nothing changed.
        return sumBefore(this.b) != addAndSum(this.b, entry);
    }

    /**
     * Returns true only if every element is a Long present in the table. An empty collection
     * returns true, and the first non-Long or missing value stops the scan with false.
     */
    @Override
    public boolean a(Collection<?> collection) {
        Iterator<?> iterator = collection.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (element instanceof Long) {
                long value = unboxLong((Long) element);
                if (!containsValue(this.b, value)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(h_2 collection) {
        // Walks the other collection's own iterator and stops at the first value the table lacks;
        // an empty source yields true.
        gnu.trove.d.aa iterator = collection.b();
        while (iterator.hasNext()) {
            if (!containsElement(this.b, iterator.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(long[] array) {
        // Checks each array entry in order against the table; an empty array yields true.
        for (long e : array) {
            if (!containsArrayElement(this.b, e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bulk additions are refused in all three forms.
     */
    @Override
    public boolean b(Collection<? extends Long> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(h_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(long[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Retains only values the given collection contains. Each value is boxed before contains is
     * called, so the collection must match on Long objects. Removal goes through the iterator,
     * which keeps the walk going while the table changes.
     */
    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        gnu.trove.d.aa iter = b();
        while (iter.hasNext()) {
            // For example, with table {1, 2, 3} and a collection holding Long 2, values 1 and 3
            // are removed and true is returned.
            if (!collection.contains(box(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(h_2 collection) {
        // Retaining a collection's own contents changes nothing, so the self case returns false
        // without iterating.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.aa iter = b();
        while (iter.hasNext()) {
            // Membership in the other collection is tested on the raw long, with no boxing.
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Keeps only table values found in the array. The caller's array is passed to the cell 14 call
     * site first, and that call receives the array itself, so the caller may see it changed
     * afterwards.
     */
    @Override
    public boolean d(long[] array) {
        boolean changed = false;
        sortLongs(array);
        // Local copies of the table's arrays are taken once; the scan reads them by index while
        // removals happen through the cell 16 call site.
        long[] set = this.b.b;
        byte[] states = this.b.q_2;
        int length = set.length;
        // Scans slot indexes from the highest down to 0 and returns the change flag once the index
        // goes negative; with zero slots it returns false at once.
        while (true) {
            length--;
            if (length < 0) {
                return changed;
            }
            // A slot is removed only when its state byte is 1 and the cell 15 search over the
            // array gives a negative result.
            if (states[length] == 1 && binarySearch(array, set[length]) < 0) {
                removeAt(this.b, length);
                changed = true;
            }
        }
    }

    /**
     * Removes each Long element through c(long). Elements of other types are skipped instead of
     * ending the call, and the result is true if any removal reported a change.
     */
    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;
        Iterator<?> iterator = collection.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (element instanceof Long) {
                long value = unboxKey((Long) element);
                if (c(value)) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public boolean d(h_2 collection) {
        // Removing a collection from itself empties it; this path returns true even when the table
        // was already empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean modified = false;
        // Reads the other collection's iterator and removes each value through c(long).
        gnu.trove.d.aa iter = collection.b();
        while (iter.hasNext()) {
            if (c(iter.a())) {
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Removes each array entry through c(long), from the last entry to the first; an empty array
     * returns false.
     */
    @Override
    public boolean e(long[] array) {
        boolean changed = false;
        int index = array.length;
        while (true) {
            index--;
            if (index < 0) {
                return changed;
            }
            if (c(array[index])) {
                changed = true;
            }
        }
    }

    @Override
    public void clear() {
        // Clearing is done entirely by the cell 18 call site on the table.
        clearTable(this.b);
    }

    @Override
    public boolean a(gnu.trove.g.aa procedure) {
        // The procedure object is passed with the table to the cell 19 call site, and its boolean
        // result is returned unchanged.
        return forEachLong(this.b, procedure);
    }

    @Override
    public boolean equals(Object other) {
        // Any implementation of the same long-collection interface can be equal, not only this
        // class.
        if (!(other instanceof gnu.trove.i.f)) {
            return false;
        }
        gnu.trove.i.f that = (gnu.trove.i.f) other;
        // Sizes are compared first, so a subset of the other collection still counts as unequal.
        // For example, {1, 2} against {1, 2, 3} fails here before any lookup.
        if (that.size() != size()) {
            return false;
        }
        // With sizes equal, each occupied slot's value must be found in the other collection; with
        // no distinct values in either, this proves the two hold the same values.
        int index = this.b.q_2.length;
        while (true) {
            index--;
            if (index < 0) {
                return true;
            }
            if (this.b.q_2[index] == 1 && !that.a(this.b.b[index])) {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // Adds the per-value hash from the cell 20 call site over occupied slots. Addition makes
        // the result independent of slot order, and int overflow simply wraps.
        int hashcode = 0;
        int index = this.b.q_2.length;
        while (true) {
            index--;
            if (index < 0) {
                return hashcode;
            }
            if (this.b.q_2[index] == 1) {
                hashcode += hashOf(this.b.b[index]);
            }
        }
    }

    @Override
    public String toString() {
        // The builder starts with the text returned by bX$dz.y. The ht appender holds this
        // collection and the builder, and the cell 21 call site drives it over the table. Closing
        // text is then added through the cell 22 call site, and the cell 23 call site turns the
        // builder into the returned string.
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        ht appender = new ht(this, buf);
        forEachAppend(this.b, appender);
        appendTo(buf, bX$dz.y(""));
        return toStringOf(buf);
    }

    // Decodes the owner class, method name and descriptor from the query and binds them as a constant call site.
    private static Object dT(MethodHandles.Lookup lookup, String name, MethodType targetMethodType, String query) {
        // Runs a single pass: status is set to 2 before any work, so any exception caught inside
        // case 0 falls through to case 2, which throws BootstrapMethodError.
        MethodHandle method;
        Exception error = null;
        int status = 0;
        while (true) {
            switch (status) {
                case 0:
                    try {
                        status = 2;
                        int h0 = 0;
                        int h1 = 0;
                        int h2 = 0;
                        int h3 = 0;
                        // Four ints of key come from the first eight chars of the call site name,
                        // two chars per int with the higher index in the upper 16 bits. A name
                        // shorter than eight chars throws here and ends in BootstrapMethodError.
                        int[] key = new int[4];
                        char[] chars = name.toCharArray();
                        key[0] = (chars[1] << 16) | chars[0];
                        key[1] = (chars[3] << 16) | chars[2];
                        key[2] = (chars[5] << 16) | chars[4];
                        key[3] = (chars[7] << 16) | chars[6];
                        char[] buf = query.toCharArray();
                        int len = buf.length;
                        int pos = 0;
                        // Decodes the query in place, one char at a time, by XOR with a running
                        // keystream.
                        while (pos < len) {
                            // At the start of each block of eight chars, the four accumulators h0
                            // to h3 are stirred by 48 rounds of shifts, adds and the key. Later
                            // blocks therefore use different stream values, because the
                            // accumulators carry over between blocks.
                            if (pos % 8 == 0) {
                                for (int round = 0; round <= 47; round++) {
                                    h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (key[round % 4] + round);
                                    h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (key[round % 4] + round);
                                    h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (key[round % 4] + round);
                                    h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (key[round % 4] + round);
                                }
                            }
                            // Positions 0 and 4 use the top half of h0 and positions 1 and 5 the
                            // low half of h1. Positions 2 and 6 use the top half of h2 and
                            // positions 3 and 7 the low half of h3. The cast to char keeps only 16
                            // bits.
                            switch (pos % 8) {
                                case 0:
                                    buf[pos] = (char) ((h0 >> 16) ^ buf[pos]);
                                    break;
                                case 1:
                                    buf[pos] = (char) (h1 ^ buf[pos]);
                                    break;
                                case 2:
                                    buf[pos] = (char) ((h2 >> 16) ^ buf[pos]);
                                    break;
                                case 3:
                                    buf[pos] = (char) (h3 ^ buf[pos]);
                                    break;
                                case 4:
                                    buf[pos] = (char) ((h0 >> 16) ^ buf[pos]);
                                    break;
                                case 5:
                                    buf[pos] = (char) (h1 ^ buf[pos]);
                                    break;
                                case 6:
                                    buf[pos] = (char) ((h2 >> 16) ^ buf[pos]);
                                    break;
                                case 7:
                                    buf[pos] = (char) (h3 ^ buf[pos]);
                                    break;
                            }
                            pos++;
                        }
                        // Decoded layout: char 0 picks the lookup kind and char 1 gives the owner
                        // class name length, with the name starting at index 2. The char just
                        // after it gives the method name length, and the descriptor fills the
                        // rest. For example, if char 1 is 5, the owner name is chars 2 to 6 and
                        // char 7 holds the method name length. If that length is 3, the name is
                        // chars 8 to 10 and the descriptor starts at 11.
                        Class<?> owner = Class.forName(new String(buf, 2, buf[1]));
                        // A first decoded char of 184 selects a static method lookup; every other
                        // value selects a virtual lookup on the owner class.
                        switch (buf[0]) {
                            case 184:
                                method = lookup.findStatic(owner, new String(buf, buf[1] + 3, buf[buf[1] + 2]), MethodType.fromMethodDescriptorString(new String(buf, buf[1] + buf[buf[1] + 2] + 3, buf.length - (buf[1] + buf[buf[1] + 2] + 3)), hs.class.getClassLoader()));
                                break;
                            default:
                                method = lookup.findVirtual(owner, new String(buf, buf[1] + 3, buf[buf[1] + 2]), MethodType.fromMethodDescriptorString(new String(buf, buf[1] + buf[buf[1] + 2] + 3, buf.length - (buf[1] + buf[buf[1] + 2] + 3)), hs.class.getClassLoader()));
                                break;
                        }
                        // The found handle is adapted to the exact type the call site asks for; if
                        // it cannot be adapted, the exception leads to BootstrapMethodError.
                        MethodHandle method2 = method.asType(targetMethodType);
                        return new ConstantCallSite(method2);
                    } catch (Exception wrapped) {
                        error = wrapped;
                    }
                case 2:
                default:
                    throw new BootstrapMethodError();
            }
        }
    }

    /**
     * Holds the result of linking one call site, either a value or the LinkageError raised while
     * linking, so a failure is thrown again on every later use instead of linking again.
     */
    private static final class CallSiteLink {
        /**
         * One cell for each cached link. Cell 1 holds the bootstrap handle and the other 23 cells
         * each serve one helper, so adding a helper requires a new unused index and a larger
         * array.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compare-and-set keeps the first result stored. A thread that loses a race drops its
         * own result and returns the one already in the cell, so every caller sees the same link.
         */
        static CallSiteLink retain(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLink(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Args are, in order, lookup, name, requested MethodType and query. The produced CallSite
         * must have a target whose type equals args[2] exactly, because callers invoke it with
         * invokeExact.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object callSiteObject = bootstrap.invokeWithArguments(args);
                if (!(callSiteObject instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) callSiteObject;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, runs it,
         * and passes the result through an identity handle of the class in args[2]. Invoked with
         * invoke, this converts the result to that class or fails.
         */
        static Object constantOf(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * A cause that already wraps a LinkageError is returned directly. Otherwise the default
         * IncompatibleClassChangeError is replaced, in turn, by the error matching the exception
         * kind, and the last matching check decides.
         */
        static LinkageError toError(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the wrapped cause when there is one, or else the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The unchecked cast to the type variable lets any throwable, checked ones included,
         * escape without a throws clause. The RuntimeException return type only lets callers write
         * throw in front of the call.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    /**
     * Same lazy-link pattern as every helper below: read the cell, and if it is empty link through
     * the bootstrap handle and store the result. A LinkageError is stored instead of a call site.
     * The cached target is then invoked exactly.
     */
    private static long sumOf(Object o2) {
        CallSiteLink __link = CallSiteLink.cells.get(0);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(0, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", longOfObject(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(0, null, error);
            }
        }
        try {
            // The (long) cast and the single Object argument make the call's type match
            // longOfObject exactly, as invokeExact requires; a different cast would throw
            // WrongMethodTypeException.
            return (long) ((CallSite) __link.get()).getTarget().invokeExact(o2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    /**
     * Caches in cell 1 a handle to a static method of this class with the bootstrap shape.
     * Reflective failures are turned into linkage errors by toError, and the cached error is
     * thrown on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink __link = CallSiteLink.cells.get(1);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(1, MethodHandles.lookup().findStatic(hs.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exc) {
                __link = CallSiteLink.retain(1, null, CallSiteLink.toError(exc));
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(1, null, error);
            }
        }
        return (MethodHandle) __link.get();
    }

    private static MethodType bootstrapType() {
        // Parameter order lookup, name, type, query matches the args that link passes and the
        // parameters of dT.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType longOfObject() {
        return MethodType.methodType(Long.TYPE, Object.class);
    }

    /**
     * Linked in its own cell 2 even though it shares its type with the cell 3 helper, so each use
     * has a separate call site.
     */
    private static int sizeOf(Object o2) {
        CallSiteLink __link = CallSiteLink.cells.get(2);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(2, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) __link.get()).getTarget().invokeExact(o2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType intOfObject() {
        return MethodType.methodType(Integer.TYPE, Object.class);
    }

    private static int sizeForEmpty(Object o2) {
        CallSiteLink __link = CallSiteLink.cells.get(3);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(3, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) __link.get()).getTarget().invokeExact(o2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    /**
     * Cells 4, 10, 11 and 12 all use the same boolean (Object, long) type but are linked
     * separately, one for each calling method.
     */
    private static boolean containsLong(Object o2, long l2) {
        CallSiteLink __link = CallSiteLink.cells.get(4);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(4, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectLong(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) __link.get()).getTarget().invokeExact(o2, l2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType booleanOfObjectLong() {
        return MethodType.methodType(Boolean.TYPE, Object.class, Long.TYPE);
    }

    private static long[] toLongArray(Object o2) {
        CallSiteLink __link = CallSiteLink.cells.get(5);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(5, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", longArrayOfObject(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(5, null, error);
            }
        }
        try {
            return (long[]) ((CallSite) __link.get()).getTarget().invokeExact(o2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType longArrayOfObject() {
        return MethodType.methodType(long[].class, Object.class);
    }

    /**
     * The (Object, long[]) argument types must match longArrayOfObjectArray exactly for
     * invokeExact to accept the call.
     */
    private static long[] toLongArrayInto(Object o2, long[] l2) {
        CallSiteLink __link = CallSiteLink.cells.get(6);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(6, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", longArrayOfObjectArray(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(6, null, error);
            }
        }
        try {
            return (long[]) ((CallSite) __link.get()).getTarget().invokeExact(o2, l2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType longArrayOfObjectArray() {
        return MethodType.methodType(long[].class, Object.class, long[].class);
    }

    /**
     * The value from this cell 7 call site is compared by c(long) with the value from cell 8 to
     * decide whether a removal happened.
     */
    private static long sumBefore(Object o2) {
        CallSiteLink __link = CallSiteLink.cells.get(7);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(7, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", longOfObject(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(7, null, error);
            }
        }
        try {
            return (long) ((CallSite) __link.get()).getTarget().invokeExact(o2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static long addAndSum(Object o2, long l2) {
        CallSiteLink __link = CallSiteLink.cells.get(8);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(8, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", longOfObjectLong(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(8, null, error);
            }
        }
        try {
            return (long) ((CallSite) __link.get()).getTarget().invokeExact(o2, l2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType longOfObjectLong() {
        return MethodType.methodType(Long.TYPE, Object.class, Long.TYPE);
    }

    /**
     * Used by a(Collection) on each Long element before the membership check in cell 10.
     */
    private static long unboxLong(Object o2) {
        CallSiteLink __link = CallSiteLink.cells.get(9);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(9, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", longOfObject(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(9, null, error);
            }
        }
        try {
            return (long) ((CallSite) __link.get()).getTarget().invokeExact(o2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static boolean containsValue(Object o2, long l2) {
        CallSiteLink __link = CallSiteLink.cells.get(10);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(10, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectLong(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) __link.get()).getTarget().invokeExact(o2, l2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static boolean containsElement(Object o2, long l2) {
        CallSiteLink __link = CallSiteLink.cells.get(11);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(11, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectLong(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(11, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) __link.get()).getTarget().invokeExact(o2, l2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static boolean containsArrayElement(Object o2, long l2) {
        CallSiteLink __link = CallSiteLink.cells.get(12);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(12, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectLong(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(12, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) __link.get()).getTarget().invokeExact(o2, l2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    /**
     * Boxes one value for c(Collection), whose contains test is on objects, by the cell 13 call
     * site.
     */
    private static Long box(long l2) {
        CallSiteLink __link = CallSiteLink.cells.get(13);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(13, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", longObjectOfLong(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(13, null, error);
            }
        }
        try {
            return (Long) ((CallSite) __link.get()).getTarget().invokeExact(l2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType longObjectOfLong() {
        return MethodType.methodType(Long.class, Long.TYPE);
    }

    /**
     * Returns nothing; any effect reaches the caller only through the array it is given.
     */
    private static void sortLongs(long[] array) {
        CallSiteLink __link = CallSiteLink.cells.get(14);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(14, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", voidOfLongArray(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(14, null, error);
            }
        }
        // For a void target, the call statement itself has no cast, so its type is void, as
        // voidOfLongArray requires.
        try {
            ((CallSite) __link.get()).getTarget().invokeExact(array);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType voidOfLongArray() {
        return MethodType.methodType(Void.TYPE, long[].class);
    }

    /**
     * The int result is tested only for sign by d(long[]), where negative leads to removal of the
     * slot.
     */
    private static int binarySearch(long[] a2, long l2) {
        CallSiteLink __link = CallSiteLink.cells.get(15);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(15, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", intOfLongArrayLong(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(15, null, error);
            }
        }
        try {
            return (int) ((CallSite) __link.get()).getTarget().invokeExact(a2, l2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType intOfLongArrayLong() {
        return MethodType.methodType(Integer.TYPE, long[].class, Long.TYPE);
    }

    /**
     * Takes the table and a slot index; d(long[]) calls it only for slots whose state byte was 1
     * when checked.
     */
    private static void removeAt(Object o2, int i) {
        CallSiteLink __link = CallSiteLink.cells.get(16);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(16, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectInt(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(16, null, error);
            }
        }
        try {
            ((CallSite) __link.get()).getTarget().invokeExact(o2, i);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType voidOfObjectInt() {
        return MethodType.methodType(Void.TYPE, Object.class, Integer.TYPE);
    }

    /**
     * Used by d(Collection) on Long elements; cell 17 is separate from the cell 9 link used by
     * a(Collection).
     */
    private static long unboxKey(Object o2) {
        CallSiteLink __link = CallSiteLink.cells.get(17);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(17, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", longOfObject(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(17, null, error);
            }
        }
        try {
            return (long) ((CallSite) __link.get()).getTarget().invokeExact(o2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static void clearTable(Object o2) {
        CallSiteLink __link = CallSiteLink.cells.get(18);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(18, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObject(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(18, null, error);
            }
        }
        try {
            ((CallSite) __link.get()).getTarget().invokeExact(o2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType voidOfObject() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }

    /**
     * Both arguments are typed Object so the exact invocation matches booleanOfObjects; the
     * procedure's own type is not checked here.
     */
    private static boolean forEachLong(Object o2, Object o3) {
        CallSiteLink __link = CallSiteLink.cells.get(19);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(19, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjects(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(19, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) __link.get()).getTarget().invokeExact(o2, o3);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType booleanOfObjects() {
        return MethodType.methodType(Boolean.TYPE, Object.class, Object.class);
    }

    /**
     * Gives the per-value int that hashCode adds up; equal values give equal hashes only as far as
     * this target does.
     */
    private static int hashOf(long l2) {
        CallSiteLink __link = CallSiteLink.cells.get(20);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(20, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", intOfLong(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(20, null, error);
            }
        }
        try {
            return (int) ((CallSite) __link.get()).getTarget().invokeExact(l2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType intOfLong() {
        return MethodType.methodType(Integer.TYPE, Long.TYPE);
    }

    /**
     * Drives the appender built in toString over the table; the boolean result is not used by
     * toString.
     */
    private static boolean forEachAppend(Object o2, Object o3) {
        CallSiteLink __link = CallSiteLink.cells.get(21);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(21, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjects(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(21, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) __link.get()).getTarget().invokeExact(o2, o3);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    /**
     * Returns a StringBuilder; toString ignores it and goes on using its own builder reference.
     */
    private static StringBuilder appendTo(Object o2, Object o3) {
        CallSiteLink __link = CallSiteLink.cells.get(22);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(22, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", builderOfObjects(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(22, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) __link.get()).getTarget().invokeExact(o2, o3);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType builderOfObjects() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /**
     * Produces the final string from the builder through the cell 23 call site, the last cell in
     * the array.
     */
    private static String toStringOf(Object o2) {
        CallSiteLink __link = CallSiteLink.cells.get(23);
        if (__link == null) {
            try {
                __link = CallSiteLink.retain(23, CallSiteLink.link(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                __link = CallSiteLink.retain(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) __link.get()).getTarget().invokeExact(o2);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static MethodType stringOfObject() {
        return MethodType.methodType(String.class, Object.class);
    }
}

/*
 * Presents the keys of the map held in field b as a set of long values that can be read and shrunk
 * but never grown. Most queries and removals go through private static site methods. Each of those
 * links one call site through the Pu bootstrap on first use and caches the result, or the linkage
 * error, in its own fixed slot of Linkage$.cells. A few methods skip those calls and walk the
 * map's key array b.b and state array q_2 directly, counting a slot as holding a key only when its
 * state byte is 1. Every add operation throws UnsupportedOperationException, and every removal
 * changes the backing map itself.
 */
package gnu.trove.f.b;

import gnu.trove.h_2;
import gnu.trove.d.aa;
import gnu.trove.i.f;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Barebones view over the keys of the map. You can't add keys this way.
 */
public class hj implements f {

    /**
     * The backing map, which is the view's only state. Writes through the view land in it, and
     * d(long[]), equals and hashCode read its arrays b and q_2 directly, so those arrays must stay
     * the same length as each other.
     */
    final hh b;

    /**
     * Keeps the reference it is given rather than copying the keys, so the view always reflects
     * the map's current contents.
     */
    protected hj(hh map) {
        this.b = map;
    }


    @Override
    public aa b() {
        // Builds a new hm from the backing map on each call, passing the same map for both
        // arguments. The retain methods below walk the keys through its hasNext, a and remove.
        return new hm(b, b);
    }

    @Override
    public long a() {
        return site$0(b);
    }


    @Override
    public int size() {
        return site$1(b);
    }

    @Override
    public boolean isEmpty() {
        // Reports empty only when the int from the map-level call in slot 3 is exactly 0.
        return 0 == site$2(b);
    }

    @Override
    public boolean a(long entry) {
        return site$3(b, entry);
    }

    @Override
    public long[] c() {
        return (long[]) site$4(b);
    }

    @Override
    public long[] a(long[] dest) {
        return (long[]) site$5(b, dest);
    }

    @Override
    public boolean b(long entry) {
        // Keys can only enter through the map, so adding through the view is refused for every
        // input.
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean c(long entry) {
        // Java evaluates the left operand first, so the int is read from the map before the keyed
        // call runs. The result is true only when the keyed call returns a different int. The
        // removeAll variants below rely on this true or false answer to report whether anything
        // changed.
        return site$6(b) != site$7(b, entry);
    }


    /**
     * An empty collection yields true. The first element that is not a Long makes the whole check
     * fail, even when every later element is present.
     */
    @Override
    public boolean a(Collection<?> collection) {
        for (Object item : collection) {
            if (item instanceof Long) {
                long e = site$8(item);
                if (!site$9(b, e)) return false;
            } else {
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean a(h_2 collection) {
        // Stops at the first element missing from the map. An empty argument yields true without
        // touching the map.
        aa iter = collection.b();
        while (iter.hasNext()) {
            long element = iter.a();
            if (!site$10(b, element)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean b(long[] array) {
        // Duplicate values in the array are simply checked again. An empty array yields true.
        for (long element : array) {
            if (!site$11(b, element)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean b(Collection<? extends Long> collection) {
        // Like the other add methods, this bulk add is refused before the argument is examined.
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


    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        // Walks the view's own keys rather than the argument. Each key is boxed through site$12
        // because Collection.contains takes an object. Removal goes through iter.remove so the
        // walk stays valid after a key disappears.
        aa iter = b();
        while (iter.hasNext()) {
            if (!collection.contains(site$12(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }


    @Override
    public boolean c(h_2 collection) {
        // Retaining the view's own contents changes nothing, so this returns false without
        // iterating.
        if (this == collection) return false;
        boolean modified = false;
        aa iter = b();
        while (iter.hasNext()) {
            // For example, with keys {1, 2, 3} and an argument holding {2}, keys 1 and 3 fail the
            // test and are removed, and the method returns true.
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }


    @Override
    public boolean d(long[] array) {
        boolean changed = false;
        // The caller's array goes through this void call before any lookup, and the per-key test
        // below is made against the array in whatever state this call leaves it.
        site$13(array);
        long[] keys = this.b.b;
        byte[] states = this.b.q_2;

        // Scans slots from the highest index down to 0 over the map's own arrays, removing by slot
        // index through site$15 instead of by key.
        for (int i = keys.length; i-- > 0; ) {
            // Only slots whose state byte is 1 hold a live key. Slots in any other state are
            // skipped, so stale values left in keys are never tested.
            if (states[i] != 1) {
                continue;
            }
            // A negative int from the array-and-key call marks a key to drop. For example, with
            // keys {4, 7} and an array {7}, only the slot holding 4 is removed.
            if (site$14(array, keys[i]) < 0) {
                site$15(this.b, i);
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;
        for (Object o : collection) {
            // Unlike containsAll, elements that are not Long are ignored here rather than ending
            // the call, and the result is true if at least one removal reported a change.
            if (o instanceof Long) {
                long c = site$16(o);
                if (c(c)) {
                    modified = true;
                }
            }
        }
        return modified;
    }


    @Override
    public boolean d(h_2 collection) {
        // Removing the view from itself empties the map through clear and returns true even if the
        // map was already empty. This also avoids iterating the view while its own keys are being
        // removed.
        if (this == collection) {
            clear();
            return true;
        }
        boolean modified = false;
        aa iter = collection.b();
        while (iter.hasNext()) {
            if (c(iter.a())) {
                modified = true;
            }
        }
        return modified;
    }


    @Override
    public boolean e(long[] array) {
        boolean changed = false;
        // Walks the array from the last element to the first. A duplicate value can report a
        // change only on the first removal, because the int comparison in c(long) decides each
        // change.
        for (int i = array.length; i-- > 0; ) {
            if (c(array[i])) changed = true;
        }
        return changed;
    }


    @Override
    public void clear() {
        // Empties the backing map, so the map and every other view over it lose their entries too.
        site$17(b);
    }


    @Override
    public boolean a(gnu.trove.g.aa procedure) {
        // Hands the procedure straight to the map-level call in slot 19 and returns that call's
        // boolean.
        return site$18(b, procedure);
    }


    @Override
    public boolean equals(Object other) {
        // Any object implementing f can be equal, not just another instance of this class.
        if (!(other instanceof f)) return false;
        f that = (f) other;
        // Matching sizes plus every one of this view's keys being found in the other set is taken
        // as equality. No check runs in the other direction.
        if (that.size() != size()) return false;
        // Scans this view's slots directly, testing only slots whose state byte is 1, and stops at
        // the first key the other set lacks.
        for (int i = this.b.q_2.length; i-- > 0; ) {
            if (b.q_2[i] == 1) {
                if (!that.a(b.b[i])) return false;
            }
        }
        return true;
    }


    @Override
    public int hashCode() {
        int hash = 0;
        // Sums one int per live key, so the result does not depend on slot order and wraps
        // silently on int overflow. An empty view hashes to 0.
        for (int i = b.q_2.length; i-- > 0; ) {
            if (b.q_2[i] == 1) {
                hash += site$19(b.b[i]);
            }
        }
        return hash;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        // The builder is passed to hk together with this view, and the map-level call in slot 21
        // runs that procedure over the map. Text is then appended through site$21, and site$22
        // turns the builder into the returned string.
        site$20(b, new hk(this, buf));
        site$21(buf, bX$dz.y(""));
        return site$22(buf);
    }

    /**
     * Bootstrap for the call sites: decodes the owner class, member name and descriptor
     * from the encoded argument, keyed by the method name, and binds the resulting handle.
     */
    private static Object Pu(MethodHandles.Lookup lookup, String method, MethodType methodType, String encoded) {
        Exception lastError = null;

        // The loop body runs at most once, because stage is set to 2 before any work. Either a
        // handle is returned, or the exception is caught, the loop ends, and BootstrapMethodError
        // is thrown.
        for (int stage = 0; stage == 0; ) {
            try {
                stage = 2;
                // Reads the first eight chars of the method name, so any name shorter than eight
                // chars fails here and ends as BootstrapMethodError.
                char[] keyChars = method.toCharArray();
                int[] keyBlocks = new int[4];
                // Packs two chars into each key int, with the odd-indexed char in the high 16
                // bits. For example, the chars 'a' (0x61) and 'b' (0x62) give 0x00620061.
                keyBlocks[0] = ((int) keyChars[1] << 16) | (int) keyChars[0];
                keyBlocks[1] = ((int) keyChars[3] << 16) | (int) keyChars[2];
                keyBlocks[2] = ((int) keyChars[5] << 16) | (int) keyChars[4];
                keyBlocks[3] = ((int) keyChars[7] << 16) | (int) keyChars[6];

                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;

                char[] encodedChars = encoded.toCharArray();
                int limit = encodedChars.length;
                for (int index = 0; index < limit; ++index) {
                    // At the start of every block of eight chars, the four state ints are advanced
                    // through 48 mixing rounds that add, shift and xor in the key blocks and the
                    // round number. Each char of the block is then xored with one state half.
                    if (index % 8 == 0) {
                        for (int i = 0; i <= 47; ++i) {
                            state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (keyBlocks[i % 4] + i);
                            state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (keyBlocks[i % 4] + i);
                            state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (keyBlocks[i % 4] + i);
                            state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (keyBlocks[i % 4] + i);
                        }
                    }
                    // Positions 0 and 4 use the high half of state0, positions 2 and 6 the high
                    // half of state2, and the odd positions the low halves of state1 and state3.
                    // All of this works on a copy, so the encoded argument string is left
                    // unchanged.
                    switch (index % 8) {
                    case 0: encodedChars[index] = (char) (encodedChars[index] ^ (char) (state0 >> 16)); break;
                case 1: encodedChars[index] = (char) (encodedChars[index] ^ (char) state1); break;
                case 2: encodedChars[index] = (char) (encodedChars[index] ^ (char) (state2 >> 16)); break;
                case 3: encodedChars[index] = (char) (encodedChars[index] ^ (char) state3); break;
                case 4: encodedChars[index] = (char) (encodedChars[index] ^ (char) (state0 >> 16)); break;
                case 5: encodedChars[index] = (char) (encodedChars[index] ^ (char) state1); break;
                case 6: encodedChars[index] = (char) (encodedChars[index] ^ (char) (state2 >> 16)); break;
                case 7: encodedChars[index] = (char) (encodedChars[index] ^ (char) state3); break;
                }
                }

                // The decoded layout is: char 0 picks the lookup kind, char 1 gives the class-name
                // length n, and the class name runs from index 2. Char n+2 gives the member-name
                // length m, the name starts at n+3, and the method descriptor runs from n+m+3 to
                // the end. For example, n=5 and m=3 put the name at indexes 8 to 10 and the
                // descriptor from index 11.
                Class<?> hostType = Class.forName(new String(encodedChars, 2, encodedChars[1]));
                MethodHandle handle = null;
                // A leading char equal to 0xb8 resolves a static method with findStatic. Any other
                // value resolves an instance method with findVirtual, whose handle takes the
                // receiver as its first argument.
                switch ((int) encodedChars[0]) {
                    case 0xb8: {
                        handle = lookup.findStatic(hostType,
                                new String(encodedChars, (int) encodedChars[1] + 3, (int) encodedChars[(int) (encodedChars[1] + 2)]),
                                MethodType.fromMethodDescriptorString(new String(encodedChars,
                                        (int) encodedChars[1] + (int) encodedChars[(int) (encodedChars[1] + 2)] + 3,
                                        ((int) encodedChars.length - ((int) encodedChars[1] + (int) encodedChars[(int) (encodedChars[1] + 2)] + 3))),
                                hj.class.getClassLoader()));
                        break;
                    }
                    default: {
                        handle = lookup.findVirtual(hostType,
                                new String(encodedChars, encodedChars[1] + 3, encodedChars[(int) (encodedChars[1] + 2)]),
                                MethodType.fromMethodDescriptorString(new String(encodedChars,
                                        (int) encodedChars[1] + (int) encodedChars[(int) (encodedChars[1] + 2)] + 3,
                                        ((int) encodedChars.length - ((int) encodedChars[1] + (int) encodedChars[(int) (encodedChars[1] + 2)] + 3))),
                                hj.class.getClassLoader()));
                        break;
                    }
                }
                // Adapts the handle to the call site's requested type, so the type check in
                // Linkage$.site passes. Adapting can fail if the types cannot be converted, and
                // that failure is caught like any other exception.
                return new ConstantCallSite(handle.asType(methodType));
            } catch (Exception cause) {
                lastError = cause;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Caches the linkage result of each call site, keeping the first one stored.
     */
    private static final class Linkage$ {
        /**
         * Holds one entry per call site or handle, 24 in all, with each private site or handle
         * method hard-wired to its own index.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value stored at an index is kept, and later or racing attempts are
         * discarded. Every caller therefore gets back the entry that actually won, and a cached
         * error is never retried.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored linkage error is thrown again on every use, so a call site that failed to
            // link fails the same way on each later call.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                // The arguments are the lookup, a name, the requested MethodType and the encoded
                // string, in that order. That is why args[2] is the type that the linked target
                // must match exactly.
                Object result = bootstrapMethod.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 ||
                        bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                return identity.invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            // A cause that is already a LinkageError is returned as it stands. Otherwise the
            // exception type chooses the error class, falling back to
            // IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The underlying cause is attached when there is one, and otherwise the reflective
            // exception itself is attached.
            linkageError.initCause(reflectiveOperationException.getCause() == null
                    ? reflectiveOperationException
                    : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Throws the given throwable unchanged, including checked ones, because the generic cast
         * is unchecked at run time. The RuntimeException return type only lets callers write
         * throw, and the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static long site$0(Object map) {
        Linkage$ link = Linkage$.cells.get(0);
        // Links on first use and caches the outcome at index 0, storing either the call site or
        // the error. Every later call reads the cache and invokes the site's target exactly with
        // one Object returning long. Every site method below follows this same pattern with its
        // own index and type.
        if (link == null) try {
            link = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(0, null, e);
        }
        try {
            return (long) ((CallSite) link.get()).getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodHandle handle$0() {
        Linkage$ link = Linkage$.cells.get(1);
        if (link == null) try {
            // Looks up the static bootstrap in this class with the type from type$0, which matches
            // the parameter list of Pu. It caches the handle, or the mapped linkage error, at
            // index 1, so every site method shares one bootstrap handle.
            link = Linkage$.keep(1, MethodHandles.lookup().findStatic(hj.class, "", type$0()), null);
        } catch (ReflectiveOperationException e) {
            link = Linkage$.keep(1, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            link = Linkage$.keep(1, null, e);
        }
        return (MethodHandle) link.get();
    }


    private static MethodType type$0() {
        // The bootstrap signature is a lookup, a name, a requested type and an encoded string, and
        // it returns Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }


    private static MethodType type$1() {
        // The call shape is one Object argument returning long. Sites 0, 9 and 17 share it.
        return MethodType.methodType(long.class, Object.class);
    }


    private static MethodType type$2() {
        // The call shape is one Object argument returning int, shared by sites 1, 2 and 6.
        return MethodType.methodType(int.class, Object.class);
    }


    private static int site$1(Object map) {
        Linkage$ link = Linkage$.cells.get(2);
        if (link == null) try {
            // The int from this site is returned as the view's size.
            link = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(2, null, e);
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static int site$2(Object map) {
        Linkage$ link = Linkage$.cells.get(3);
        if (link == null) try {
            // Sites 1 and 2 have the same type but cache separately, at indexes 2 and 3, so each
            // links on its own.
            link = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(3, null, e);
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static boolean site$3(Object map, long key) {
        Linkage$ link = Linkage$.cells.get(4);
        if (link == null) try {
            // The membership test uses index 4. The bulk checks use their own sites at indexes 10,
            // 11 and 12 even though the type is the same.
            link = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(4, null, e);
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(map, key);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$3() {
        // The call shape is an Object and a long returning boolean, used by the single and bulk
        // membership checks.
        return MethodType.methodType(boolean.class, Object.class, long.class);
    }


    private static long[] site$4(Object map) {
        Linkage$ link = Linkage$.cells.get(5);
        if (link == null) try {
            link = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(5, null, e);
        }
        try {
            // The returned array is cast and handed to the caller unchanged.
            return (long[]) ((CallSite) link.get()).getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$4() {
        return MethodType.methodType(long[].class, Object.class);
    }


    private static long[] site$5(Object map, long[] dest) {
        Linkage$ link = Linkage$.cells.get(6);
        if (link == null) try {
            link = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(6, null, e);
        }
        try {
            // The destination array is passed through as it stands, and the call's result, which
            // may be a different array, is returned.
            return (long[]) ((CallSite) link.get()).getTarget().invokeExact(map, dest);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$5() {
        return MethodType.methodType(long[].class, Object.class, long[].class);
    }


    private static int site$6(Object map) {
        Linkage$ link = Linkage$.cells.get(7);
        if (link == null) try {
            // This int is read before the keyed call in c(long), and the two results are compared
            // there.
            link = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(7, null, e);
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static int site$7(Object map, long key) {
        Linkage$ link = Linkage$.cells.get(8);
        if (link == null) try {
            link = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(8, null, e);
        }
        try {
            // Called with the map and the key. Its int is compared by c(long) against the one read
            // just before.
            return (int) ((CallSite) link.get()).getTarget().invokeExact(map, key);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$6() {
        return MethodType.methodType(int.class, Object.class, long.class);
    }


    private static long site$8(Object o) {
        Linkage$ link = Linkage$.cells.get(9);
        if (link == null) try {
            link = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(9, null, e);
        }
        try {
            // Takes the element already checked as a Long by its caller and returns it as a long.
            return (long) ((CallSite) link.get()).getTarget().invokeExact(o);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static boolean site$9(Object map, long key) {
        Linkage$ link = Linkage$.cells.get(10);
        if (link == null) try {
            link = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(10, null, e);
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(map, key);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static boolean site$10(Object map, long key) {
        Linkage$ link = Linkage$.cells.get(11);
        if (link == null) try {
            link = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(11, null, e);
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(map, key);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static boolean site$11(Object map, long key) {
        Linkage$ link = Linkage$.cells.get(12);
        if (link == null) try {
            link = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(12, null, e);
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(map, key);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static Long site$12(long key) {
        Linkage$ link = Linkage$.cells.get(13);
        if (link == null) try {
            link = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(13, null, e);
        }
        try {
            // Returns the boxed key that retainAll passes to Collection.contains.
            return (Long) ((CallSite) link.get()).getTarget().invokeExact(key);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$7() {
        return MethodType.methodType(Long.class, long.class);
    }


    private static void site$13(long[] array) {
        Linkage$ link = Linkage$.cells.get(14);
        if (link == null) try {
            link = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(14, null, e);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(array);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$8() {
        return MethodType.methodType(void.class, long[].class);
    }


    private static int site$14(long[] array, long key) {
        Linkage$ link = Linkage$.cells.get(15);
        if (link == null) try {
            link = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(15, null, e);
        }
        try {
            // A negative result from this call tells d(long[]) to remove the slot.
            return (int) ((CallSite) link.get()).getTarget().invokeExact(array, key);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$9() {
        return MethodType.methodType(int.class, long[].class, long.class);
    }


    private static void site$15(Object map, int index) {
        Linkage$ link = Linkage$.cells.get(16);
        if (link == null) try {
            link = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(16, null, e);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(map, index);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$10() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }


    private static long site$16(Object o) {
        Linkage$ link = Linkage$.cells.get(17);
        if (link == null) try {
            link = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(17, null, e);
        }
        try {
            // Separate from site$8 at index 9 even though the type matches, so removeAll and
            // containsAll link independently.
            return (long) ((CallSite) link.get()).getTarget().invokeExact(o);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static void site$17(Object map) {
        Linkage$ link = Linkage$.cells.get(18);
        if (link == null) try {
            link = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(18, null, e);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$11() {
        return MethodType.methodType(void.class, Object.class);
    }


    private static boolean site$18(Object map, Object procedure) {
        Linkage$ link = Linkage$.cells.get(19);
        if (link == null) try {
            link = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(19, null, e);
        }
        try {
            // Both the procedure and the map are typed as Object here, and the linked target is
            // adapted to that shape.
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(map, procedure);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$12() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }


    private static int site$19(long key) {
        Linkage$ link = Linkage$.cells.get(20);
        if (link == null) try {
            link = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(20, null, e);
        }
        try {
            // Produces the per-key int that hashCode adds up.
            return (int) ((CallSite) link.get()).getTarget().invokeExact(key);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$13() {
        return MethodType.methodType(int.class, long.class);
    }


    private static boolean site$20(Object map, Object procedure) {
        Linkage$ link = Linkage$.cells.get(21);
        if (link == null) try {
            link = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(21, null, e);
        }
        try {
            // Used only by toString, to run hk over the map. The boolean result is ignored there.
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(map, procedure);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static StringBuilder site$21(Object builder, Object text) {
        Linkage$ link = Linkage$.cells.get(22);
        if (link == null) try {
            link = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$14(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(22, null, e);
        }
        try {
            // Appends to the builder and returns a StringBuilder, which toString ignores because
            // the builder is changed in place.
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$14() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }


    private static String site$22(Object builder) {
        Linkage$ link = Linkage$.cells.get(23);
        if (link == null) try {
            link = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$15(), ""), null);
        } catch (LinkageError e) {
            link = Linkage$.keep(23, null, e);
        }
        try {
            // The final conversion that gives toString its return value.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(builder);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType type$15() {
        return MethodType.methodType(String.class, Object.class);
    }

}

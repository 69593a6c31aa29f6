/*
 * Presents the contents of the object held in a as a java.util.Set of Map.Entry values. Size and
 * removal go straight to a.b. Emptiness, the membership test, the value lookup and clearing each
 * go through a method handle that is linked on first use and cached in its own slot of
 * CallSiteLinkage.cells, and later calls reuse it. Iteration is handed to dy, which reads the same
 * a. Adding entries is not supported.
 */
package gnu.trove.a;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class dx extends AbstractSet
{
    /**
     * Shared with every dy made by iterator(), which reads a.b and a.a through this field, so the
     * set and its iterators work on the same data.
     */
    final dw a;

    dx(dw map) {
        this.a = map;
    }

    /**
     * Asks a.b for its size on each call, so the count follows later changes to a.b.
     */
    public int size() {
        return a.b.size();
    }

    @Override
    public boolean isEmpty() {
        // Not derived from size(): the answer comes from the call linked in slot 0, with a as its
        // only argument.
        return callIsEmpty(a);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean contains(Object object) {
        // Only Map.Entry arguments can match; anything else, including null, yields false. A match
        // needs the slot-2 call to return true for the entry's key, and then the Long from the
        // slot-4 call must equal the entry's value under Objects.equals, so a null value matches
        // only a null result.
        if (object instanceof Map.Entry) {
            Object key = ((Map.Entry) object).getKey();
            Object value = ((Map.Entry) object).getValue();
            return callContainsKey(a, key) && java.util.Objects.equals(callGetValue(a, key), value);
        }
        return false;
    }

    @Override
    public Iterator iterator() {
        // Each call builds a fresh dy, and dy takes its own cursor from a.b when it is built.
        return new dy(this);
    }

    @SuppressWarnings("unchecked")
    public boolean a(Map.Entry entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // Going through contains means removal happens only when the key and the value both match.
        // An entry with the right key but another value leaves the data untouched and returns
        // false. The cast below cannot fail, because contains returns false for anything that is
        // not a Map.Entry.
        if (contains(o)) {
            Object k = ((Map.Entry) o).getKey();
            // Removal on a.b is by key only; the value was already checked by contains.
            a.b.i_(k);
            modified = true;
        }
        return modified;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(Collection entries) {
        // Throws even for an empty collection, where AbstractSet's inherited addAll would simply
        // return false.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Clearing is delegated to the call linked in slot 5, with a as its argument.
        callClear(a);
    }

    @Override
    public boolean add(Object obj) {
        // The cast runs before a is reached, so a non-entry argument fails with ClassCastException
        // rather than UnsupportedOperationException.
        return a((Map.Entry) obj);
    }

// ---------------------------------------------------------------------------------
// Method call glue code
// ---------------------------------------------------------------------------------

    private static Object bootstrapEntry(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type, java.lang.String info) {
        // Builds the call site for one linked call. name supplies the key, info supplies the
        // transformed description of the target, and the method returns a ConstantCallSite adapted
        // to type. Any exception ends in BootstrapMethodError.
        java.lang.Exception exception = null;
        int p = 0, q, r, s;
        java.lang.Object value = null;
        int phase = 0;
        // The loop body runs once: phase is set to 2 before any work, so after a return or a
        // caught exception the loop exits and the error below is thrown.
        while (phase == 0) {
            try {
                phase = 2;
                q = r = s = 0;
                int[] key = new int[4];
                char[] seed = name.toCharArray();
                // Characters 0 to 7 of name are paired into four 32-bit key words, with the
                // odd-indexed character in the high half; for example 'a' (0x61) then 'b' (0x62)
                // give 0x00620061. A name shorter than eight characters makes the indexing throw,
                // and the catch turns that into BootstrapMethodError.
                key[0] = (((int)seed[1]) << 16) | ((int)seed[0]);
                key[1] = (((int)seed[3]) << 16) | ((int)seed[2]);
                key[2] = (((int)seed[5]) << 16) | ((int)seed[4]);
                key[3] = (((int)seed[7]) << 16) | ((int)seed[6]);
                char[] data = info.toCharArray();
                for (int i = 0, l = data.length; i < l; ) {
                    // At the start of every block of eight characters, the state words p, q, r and
                    // s go through 48 mixing rounds that use the key words in turn. The state
                    // carries over from block to block rather than restarting.
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            q += p + (p << 6 ^ p >> 8) + (key[round % 4] + round);
                            p += q + (q << 6 ^ q >> 8) + (key[round % 4] + round);
                            s += r + (r << 6 ^ r >> 8) + (key[round % 4] + round);
                            r += s + (s << 6 ^ s >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of a block take the upper 16 bits of p, positions 1 and 5
                    // the low 16 bits of q, positions 2 and 6 the upper bits of r, and positions 3
                    // and 7 the low bits of s. Each is XORed into the character in place.
                    switch (i % 8) {
                        case 0:
                            data[i] ^= (char)(p >> 16);
                            break;
                        case 1:
                            data[i] ^= (char)q;
                            break;
                        case 2:
                            data[i] ^= (char)(r >> 16);
                            break;
                        case 3:
                            data[i] ^= (char)s;
                            break;
                        case 4:
                            data[i] ^= (char)(p >> 16);
                            break;
                        case 5:
                            data[i] ^= (char)q;
                            break;
                        case 6:
                            data[i] ^= (char)(r >> 16);
                            break;
                        case 7:
                            data[i] ^= (char)s;
                            break;
                    }
                    i++;
                }
                // The resulting layout is: data[0] a selector, data[1] the class-name length n,
                // the class name at 2..n+1, data[n+2] the method-name length m, the method name
                // from n+3, and a method descriptor from n+m+3 to the end. For example, with n=3
                // and m=2 the name sits at 6..7 and the descriptor starts at 8.
                Class owner = Class.forName(new java.lang.String(data, 2, (int)data[1]));
                java.lang.invoke.MethodHandle handle;
                // A selector of 184 looks up a static method; any other value looks up a virtual
                // method on owner, whose receiver becomes the handle's first parameter.
                switch ((int)data[0]) {
                    case 184:
                        handle = lookup.findStatic(owner, new java.lang.String(data, (int)data[1] + 3, (int)data[(int)data[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(data, (int)data[1] + (int)data[(int)data[1] + 2] + 3, data.length - ((int)data[1] + (int)data[(int)data[1] + 2] + 3)), dx.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new java.lang.String(data, (int)data[1] + 3, (int)data[(int)data[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(data, (int)data[1] + (int)data[(int)data[1] + 2] + 3, data.length - ((int)data[1] + (int)data[(int)data[1] + 2] + 3)), dx.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the type requested at the call site. A type that
                // cannot be adapted throws WrongMethodTypeException, which the catch turns into
                // BootstrapMethodError.
                handle = handle.asType(type);
                return new java.lang.invoke.ConstantCallSite(handle);
            } catch (Exception e) {
                exception = e;
            }
        }
        throw new java.lang.BootstrapMethodError();
    }

    /**
     * Records one linking outcome, either a value or the LinkageError raised while producing it,
     * so a failed link fails the same way on every later call instead of being retried.
     */
    private static final class CallSiteLinkage {

        /**
         * Slot 1 holds the bootstrap handle. Slots 0, 2, 3, 4 and 5 hold the call sites of
         * callIsEmpty, callContainsKey, callContainsValue, callGetValue and callClear. Each slot
         * stays null until first use.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(6);

        final java.lang.Object value;
        final java.lang.LinkageError error;

        CallSiteLinkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet keeps only the first stored outcome. A thread that loses the race
            // drops its own and returns the winner's, so all callers of a slot see the same
            // result.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        java.lang.Object get() {
            // Rethrows the stored error on every call, so a failed link stays failed.
            if (error != null) throw error;
            return value;
        }

        static java.lang.Object site(java.lang.invoke.MethodHandle handle, java.lang.Object... arguments) {
            try {
                // The result must be a CallSite whose target type equals arguments[2], the
                // requested type; otherwise the call fails, which keeps the callers' invokeExact
                // exact.
                Object value = handle.invokeWithArguments(arguments);
                if (!(value instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return value;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }
        
        static java.lang.Object constant(java.lang.invoke.MethodHandle handle, java.lang.Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure onto a LinkageError. A cause that already is a LinkageError is
         * returned as is. Otherwise IllegalAccess, NoSuchMethod and NoSuchField exceptions become
         * the matching Error, and anything else becomes IncompatibleClassChangeError, with the
         * cause (or the exception itself) attached.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) e.getCause();
            java.lang.LinkageError h = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) h = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException) h = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException) h = new java.lang.NoSuchFieldError(e.getMessage());
            h.initCause(e.getCause() == null? e : e.getCause());
            return h;
        }

        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Links slot 0 on first use through the bootstrap handle, then invokes the target with o. The
     * (Object)boolean shape of isEmptyType is what site checked, so invokeExact matches.
     */
    @java.lang.SuppressWarnings("unchecked") private static boolean callIsEmpty(java.lang.Object o) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site((java.lang.invoke.MethodHandle) bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", isEmptyType(), ""), null);
        } catch (java.lang.LinkageError t) {
            linkage = CallSiteLinkage.keep(0, null, t);
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable t) {
            throw (CallSiteLinkage.pass(t));
        }
    }
    
    /**
     * Looks up dx's static bootstrap method once and caches it in slot 1. Reflective failures go
     * through failure, so the slot holds either a handle or a LinkageError.
     */
    @java.lang.SuppressWarnings("unchecked") private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(dx.class, "", bootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
        } catch (java.lang.LinkageError t) {
            linkage = CallSiteLinkage.keep(1, null, t);
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // The shared bootstrap shape: Lookup, String, MethodType and String in, Object out.
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class});
    }

    private static java.lang.invoke.MethodType isEmptyType() {
        return java.lang.invoke.MethodType.methodType(boolean.class, new java.lang.Class<?>[] {java.lang.Object.class});
    }
    
    /**
     * Same lazy pattern as callIsEmpty, on slot 2, with two Object arguments and a boolean result.
     */
    @java.lang.SuppressWarnings("unchecked") private static boolean callContainsKey(java.lang.Object o0, java.lang.Object o1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site((java.lang.invoke.MethodHandle) bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", containsType(), ""), null);
        } catch (java.lang.LinkageError t) {
            linkage = CallSiteLinkage.keep(2, null, t);
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(o0, o1);
        } catch (java.lang.Throwable t) {
            throw (CallSiteLinkage.pass(t));
        }
    }
    
    private static java.lang.invoke.MethodType containsType() {
        return java.lang.invoke.MethodType.methodType(boolean.class, new java.lang.Class<?>[] {java.lang.Object.class, java.lang.Object.class});
    }

    @java.lang.SuppressWarnings("unchecked") private static boolean callContainsValue(java.lang.Object o0, java.lang.Object o1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site((java.lang.invoke.MethodHandle) bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", containsType(), ""), null);
        } catch (java.lang.LinkageError t) {
            linkage = CallSiteLinkage.keep(3, null, t);
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(o0, o1);
        } catch (java.lang.Throwable t) {
            throw (CallSiteLinkage.pass(t));
        }
    }

    /**
     * Slot 4. The target returns a boxed Long, which contains compares with the entry's value.
     */
    @java.lang.SuppressWarnings("unchecked") private static java.lang.Long callGetValue(java.lang.Object o0, java.lang.Object o1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site((java.lang.invoke.MethodHandle) bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", getType(), ""), null);
        } catch (java.lang.LinkageError t) {
            linkage = CallSiteLinkage.keep(4, null, t);
        }
        try {
            return (java.lang.Long) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(o0, o1);
        } catch (java.lang.Throwable t) {
            throw (CallSiteLinkage.pass(t));
        }
    }
    
    private static java.lang.invoke.MethodType getType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Long.class, new java.lang.Class<?>[] {java.lang.Object.class, java.lang.Object.class});
    }
    
    /**
     * Slot 5. The target returns void, so invokeExact is used as a statement to match that type
     * exactly.
     */
    @java.lang.SuppressWarnings("unchecked") private static void callClear(java.lang.Object o) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site((java.lang.invoke.MethodHandle) bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", clearType(), ""), null);
        } catch (java.lang.LinkageError t) {
            linkage = CallSiteLinkage.keep(5, null, t);
        }
        try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable t) {
            throw (CallSiteLinkage.pass(t));
        }
    }

    private static java.lang.invoke.MethodType clearType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {java.lang.Object.class});
    }
}

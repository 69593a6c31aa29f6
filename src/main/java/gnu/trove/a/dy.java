/*
 * Walks the entries behind a dx set. A cursor taken from the set's a.b supplies each value and a
 * long, the long is turned into a boxed Long key through a method handle linked on first use, and
 * the pair is wrapped in a dz entry. hasNext and remove go straight to the cursor. CallSiteLinkage
 * caches the bootstrap handle in slot 1 and the key call site in slot 0.
 */
package gnu.trove.a;

import java.util.Iterator;
import java.util.Map;

class dy implements Iterator {

    /**
     * Taken once from a.b when the iterator is built, so each dy walks independently; all stepping
     * and removal go through it.
     */
    private final gnu.trove.d.aj b;
    final dx a;

    dy(dx entrySet) {
        this.a = entrySet;
        this.b = entrySet.a.b.J_();
    }

    /**
     * b.c() is called before b.a() and b.K_() are read, so both reads follow that call. The long
     * from b.K_() goes with the set's a.a to the slot-0 call, which returns the Long key. The new
     * entry keeps a reference to this iterator.
     */
    public Map.Entry a() {
        b.c();
        Object value = b.a();
        Long key = nextKey(a.a, b.K_());
        return new dz(this, key, value);
    }

    public boolean hasNext() {
        // Exhaustion is decided by the cursor alone.
        return b.hasNext();
    }

    public void remove() {
        // Removes through the cursor, not through dx.remove, so no value comparison takes place.
        b.remove();
    }

    public Object next() {
        // Forwards to a(), so every element handed out is a dz built there.
        return a();
    }

// ---------------------------------------------------------------------------------
// Method call glue code
// ---------------------------------------------------------------------------------

    private static Object bootstrapIterator(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type, java.lang.String info) {
        // Builds the call site for nextKey the same way dx does. name supplies the key and info
        // the transformed target description; any exception ends in BootstrapMethodError.
        java.lang.Exception exception = null;
        int p = 0, q, r, s;
        java.lang.Object value = null;
        int phase = 0;
        // Runs once, because phase becomes 2 before any work; a caught exception falls through to
        // the throw below.
        while (phase == 0) {
            try {
                phase = 2;
                q = r = s = 0;
                int[] key = new int[4];
                char[] seed = name.toCharArray();
                // Four key words come from characters 0 to 7 of name, the odd-indexed character in
                // the high 16 bits.
                key[0] = (((int)seed[1]) << 16) | ((int)seed[0]);
                key[1] = (((int)seed[3]) << 16) | ((int)seed[2]);
                key[2] = (((int)seed[5]) << 16) | ((int)seed[4]);
                key[3] = (((int)seed[7]) << 16) | ((int)seed[6]);
                char[] data = info.toCharArray();
                for (int i = 0, l = data.length; i < l; ) {
                    // At each eighth character, 48 rounds advance the state p, q, r and s, which
                    // carries over between blocks.
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            q += p + (p << 6 ^ p >> 8) + (key[round % 4] + round);
                            p += q + (q << 6 ^ q >> 8) + (key[round % 4] + round);
                            s += r + (r << 6 ^ r >> 8) + (key[round % 4] + round);
                            r += s + (s << 6 ^ s >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Within each block, p and r give their upper 16 bits and q and s their low 16
                    // bits, XORed into the characters.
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
                // Layout: data[0] a selector, data[1] the class-name length, then the class name,
                // the method-name length and the method name, and the rest is a descriptor.
                Class owner = Class.forName(new java.lang.String(data, 2, (int)data[1]));
                java.lang.invoke.MethodHandle handle;
                // 184 selects a static lookup; any other value selects a virtual one, with the
                // receiver as the first parameter.
                switch ((int)data[0]) {
                    case 184:
                        handle = lookup.findStatic(owner, new java.lang.String(data, (int)data[1] + 3, (int)data[(int)data[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(data, (int)data[1] + (int)data[(int)data[1] + 2] + 3, data.length - ((int)data[1] + (int)data[(int)data[1] + 2] + 3)), dy.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new java.lang.String(data, (int)data[1] + 3, (int)data[(int)data[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(data, (int)data[1] + (int)data[(int)data[1] + 2] + 3, data.length - ((int)data[1] + (int)data[(int)data[1] + 2] + 3)), dy.class.getClassLoader()));
                        break;
                }
                // Adapts to the call site's type; a type that cannot be adapted throws and is
                // caught.
                handle = handle.asType(type);
                return new java.lang.invoke.ConstantCallSite(handle);
            } catch (Exception e) {
                exception = e;
            }
        }
        throw new java.lang.BootstrapMethodError();
    }

    /**
     * Stores either a linked value or the LinkageError from linking it, so a failure repeats
     * rather than being retried.
     */
    private static final class CallSiteLinkage {

        /**
         * Two slots: 0 for the nextKey call site, 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(2);

        final java.lang.Object value;
        final java.lang.LinkageError error;

        CallSiteLinkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, java.lang.Object value, java.lang.LinkageError error) {
            // Only the first stored outcome survives a race, and the loser returns the winner's.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        java.lang.Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals arguments[2]; non-Error
         * failures become BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle handle, java.lang.Object... arguments) {
            try {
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
         * Returns a LinkageError cause as is; otherwise it picks the Error matching the reflective
         * exception and attaches the cause.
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
     * Links slot 0 on first use, then invokes the target with the set's a.a and a primitive long.
     * invokeExact needs exactly the (Object, long)Long shape from keyType.
     */
    @java.lang.SuppressWarnings("unchecked") private static java.lang.Long nextKey(java.lang.Object o0, long l1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site((java.lang.invoke.MethodHandle) bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", keyType(), ""), null);
        } catch (java.lang.LinkageError t) {
            linkage = CallSiteLinkage.keep(0, null, t);
        }
        try {
            return (java.lang.Long) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(o0, l1);
        } catch (java.lang.Throwable t) {
            throw (CallSiteLinkage.pass(t));
        }
    }

    /**
     * Looks up dy's static bootstrap method once and caches it in slot 1, storing failures as
     * LinkageError.
     */
    @java.lang.SuppressWarnings("unchecked") private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(dy.class, "", bootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
        } catch (java.lang.LinkageError t) {
            linkage = CallSiteLinkage.keep(1, null, t);
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class});
    }

    private static java.lang.invoke.MethodType keyType() {
        // The second parameter is primitive long rather than Object, matching the long nextKey
        // passes without boxing.
        return java.lang.invoke.MethodType.methodType(java.lang.Long.class, new java.lang.Class<?>[] {java.lang.Object.class, long.class});
    }
}

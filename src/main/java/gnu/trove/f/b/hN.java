/*
 * Iterates over the entries of an hJ map that stores long keys in map.b and short values in map.v
 * at the same index, this.c. Getters read those arrays at this.c, and a(short) overwrites the
 * value in place while returning the previous one. Removal first compares this.b with the count
 * returned through call-site slot 0 for this.a. It then calls slot 2 on this.a and slot 3 on the
 * map and index. In a finally block it calls slot 4 with false. Each slot is linked once through
 * the bootstrap method and cached together with any LinkageError, following the same pattern for
 * all five slots.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.d.ad;
import java.util.ConcurrentModificationException;

class hN extends J implements ad {
    /**
     * The map whose arrays are read and written. The constructor's second hJ goes to the
     * superclass instead, and remove uses that one for the count check.
     */
    final hJ map;

    hN(final hJ map, final hJ iteratedMap) {
        super(iteratedMap);
        this.map = map;
    }

    /**
     * Delegates to the inherited b().
     */
    @Override
    public void c() {
        this.b();
    }

    /**
     * Reads the long at this.c, so the index must point at a live slot before this is called.
     */
    @Override
    public long a() {
        return this.map.b[this.c];
    }

    @Override
    public short dG_() {
        return this.map.v[this.c];
    }

    /**
     * Writes only the value array; the key at this.c and the map's count are left unchanged.
     * Example: if v[c] is 4, a((short)9) stores 9 and returns 4.
     */
    @Override
    public short a(final short newValue) {
        final short oldValue = this.dG_();
        this.map.v[this.c] = newValue;
        return oldValue;
    }

    @Override
    public void remove() {
        // A count that differs from this.b means the collection changed outside this iterator, so
        // removal stops before it touches anything.
        if (this.b != currentCount(this.a)) {
            throw new ConcurrentModificationException();
        }
        // The finally block guarantees the slot 4 call with false even when the slot 2 or slot 3
        // call throws.
        try {
            beginRemove(this.a);
            removeAt(this.map, this.c);
        }
        finally {
            setIterating(this.a, false);
        }
        // Runs only when the removal did not throw. The next check against currentCount passes
        // only if the removal lowered that count by exactly one.
        --this.b;
    }

    // Decodes the encrypted descriptor and links it as a constant call site.
    private static java.lang.Object bootstrap(final java.lang.invoke.MethodHandles.Lookup lookup, final java.lang.String s, final java.lang.invoke.MethodType methodType, final java.lang.String str) {
        int n = 0;
        java.lang.Object o = null;
        int n2 = 0;
        java.lang.Exception ex = null;
        while (n2 == 0) {
            java.lang.invoke.MethodHandle methodHandle;
            try {
                // Set before any work can fail, so a caught exception does not lead to a second
                // attempt.
                n2 = 2;
                final int[] state = new int[4];
                final int[] key = new int[4];
                final char[] charArray = s.toCharArray();
                key[0] = charArray[1] << 16 | charArray[0];
                key[1] = charArray[3] << 16 | charArray[2];
                key[2] = charArray[5] << 16 | charArray[4];
                key[3] = charArray[7] << 16 | charArray[6];
                // The output has the same length as str; only the character values change.
                final char[] decoded = str.toCharArray();
                final int length = decoded.length;
                for (int i = 0; i < length; ++i) {
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; ++j) {
                            state[1] += (state[0] + (state[0] << 6 ^ state[0] >> 8) + (key[j % 4] + j));
                            state[0] += (state[1] + (state[1] << 6 ^ state[1] >> 8) + (key[j % 4] + j));
                            state[3] += (state[2] + (state[2] << 6 ^ state[2] >> 8) + (key[j % 4] + j));
                            state[2] += (state[3] + (state[3] << 6 ^ state[3] >> 8) + (key[j % 4] + j));
                        }
                    }
                    switch (i % 8) {
                        case 0: {
                            decoded[i] ^= (char)(state[0] >> 16);
                            break;
                        }
                        case 1: {
                            decoded[i] ^= (char)state[1];
                            break;
                        }
                        case 2: {
                            decoded[i] ^= (char)(state[2] >> 16);
                            break;
                        }
                        case 3: {
                            decoded[i] ^= (char)state[3];
                            break;
                        }
                        case 4: {
                            decoded[i] ^= (char)(state[0] >> 16);
                            break;
                        }
                        case 5: {
                            decoded[i] ^= (char)state[1];
                            break;
                        }
                        case 6: {
                            decoded[i] ^= (char)(state[2] >> 16);
                            break;
                        }
                        case 7: {
                            decoded[i] ^= (char)state[3];
                            break;
                        }
                    }
                }
                // Class.forName uses the caller's loader. The descriptor below is resolved with
                // this class's own loader, so both must see the named types.
                final java.lang.Class<?> forName = java.lang.Class.forName(new java.lang.String(decoded, 2, (int)decoded[1]));
                final java.lang.invoke.MethodHandle found;
                switch (decoded[0]) {
                    default: {
                        // The descriptor takes everything after the method name, with length equal
                        // to decoded.length minus (L + M + 3).
                        found = lookup.findVirtual(forName, new java.lang.String(decoded, (int)decoded[1] + 3, (int)decoded[(int)decoded[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(decoded, (int)decoded[1] + (int)decoded[(int)decoded[1] + 2] + 3, decoded.length - ((int)decoded[1] + (int)decoded[(int)decoded[1] + 2] + 3)), hN.class.getClassLoader()));
                        break;
                    }
                    case 184: {
                        // 184 is the invokestatic opcode
                        found = lookup.findStatic(forName, new java.lang.String(decoded, (int)decoded[1] + 3, (int)decoded[(int)decoded[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(decoded, (int)decoded[1] + (int)decoded[(int)decoded[1] + 2] + 3, decoded.length - ((int)decoded[1] + (int)decoded[(int)decoded[1] + 2] + 3)), hN.class.getClassLoader()));
                        break;
                    }
                }
                methodHandle = found.asType(methodType);
            }
            catch (java.lang.Exception ex2) {
                ex = ex2;
                continue;
            }
            return new java.lang.invoke.ConstantCallSite(methodHandle);
        }
        // The saved exception is not attached as the cause of the error thrown here.
        java.lang.Exception ex3 = ex;
        throw new java.lang.BootstrapMethodError();
    }

    /**
     * Returns an int, so the target must have the (Object)int type that currentCountType builds.
     */
    private static int currentCount(final java.lang.Object o) {
        CallSiteCell cellRef = CallSiteCell.cells.get(0);
        if (cellRef == null) {
            try {
                // Linking happens on first use; a LinkageError raised here is stored so that each
                // later call fails the same way.
                cellRef = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", currentCountType(), ""), null);
            } catch (java.lang.LinkageError cachedError) {
                cellRef = CallSiteCell.keep(0, null, cachedError);
            }
        }
        try {
            return (int)((java.lang.invoke.CallSite)cellRef.get()).getTarget().invokeExact(o);
        }
        catch (java.lang.Throwable $exception) {
            // Rethrows whatever the target threw, unchanged and without wrapping, including
            // checked exceptions.
            throw CallSiteCell.pass($exception);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCell cellRef = CallSiteCell.cells.get(1);
        if (cellRef == null) {
            try {
                // Slot 1 is shared by every other slot, so a failure stored here makes every later
                // link attempt fail as well.
                cellRef = CallSiteCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(hN.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException cachedException) {
                cellRef = CallSiteCell.keep(1, null, CallSiteCell.failure(cachedException));
            } catch (java.lang.LinkageError cachedError) {
                cellRef = CallSiteCell.keep(1, null, cachedError);
            }
        }
        return (java.lang.invoke.MethodHandle)cellRef.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        final java.lang.Class<?>[] ptypes = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.String.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ptypes);
    }

    /**
     * (Object)int; it must stay identical to the cast in currentCount or invokeExact throws.
     */
    private static java.lang.invoke.MethodType currentCountType() {
        final java.lang.Class<?>[] ptypes = {
            java.lang.Object.class
        };
        return java.lang.invoke.MethodType.methodType(Integer.TYPE, ptypes);
    }

    /**
     * Slot 2 takes one Object and returns nothing; remove calls it before the slot 3 call.
     */
    private static void beginRemove(final java.lang.Object o) {
        CallSiteCell cellRef = CallSiteCell.cells.get(2);
        if (cellRef == null) {
            try {
                cellRef = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", beginRemoveType(), ""), null);
            } catch (java.lang.LinkageError cachedError) {
                cellRef = CallSiteCell.keep(2, null, cachedError);
            }
        }
        try {
            ((java.lang.invoke.CallSite)cellRef.get()).getTarget().invokeExact(o);
        }
        catch (java.lang.Throwable $exception) {
            throw CallSiteCell.pass($exception);
        }
    }

    /**
     * Void.TYPE gives a void return, so the invokeExact call must not use its result.
     */
    private static java.lang.invoke.MethodType beginRemoveType() {
        final java.lang.Class<?>[] ptypes = {
            java.lang.Object.class
        };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Slot 3 receives the map and the index; the int parameter avoids boxing.
     */
    private static void removeAt(final java.lang.Object o, final int index) {
        CallSiteCell cellRef = CallSiteCell.cells.get(3);
        if (cellRef == null) {
            try {
                cellRef = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", removeAtType(), ""), null);
            } catch (java.lang.LinkageError cachedError) {
                cellRef = CallSiteCell.keep(3, null, cachedError);
            }
        }
        try {
            ((java.lang.invoke.CallSite)cellRef.get()).getTarget().invokeExact(o, index);
        }
        catch (java.lang.Throwable $exception) {
            throw CallSiteCell.pass($exception);
        }
    }

    /**
     * (Object, int)void, which matches removeAt's own parameters.
     */
    private static java.lang.invoke.MethodType removeAtType() {
        final java.lang.Class<?>[] ptypes = {
            java.lang.Object.class,
            Integer.TYPE
        };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Slot 4 is the last one linked; remove calls it from its finally block with false.
     */
    private static void setIterating(final java.lang.Object o, final boolean flag) {
        CallSiteCell cellRef = CallSiteCell.cells.get(4);
        if (cellRef == null) {
            try {
                cellRef = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", setIteratingType(), ""), null);
            } catch (java.lang.LinkageError cachedError) {
                cellRef = CallSiteCell.keep(4, null, cachedError);
            }
        }
        try {
            ((java.lang.invoke.CallSite)cellRef.get()).getTarget().invokeExact(o, flag);
        }
        catch (java.lang.Throwable $exception) {
            throw CallSiteCell.pass($exception);
        }
    }

    /**
     * (Object, boolean)void; the boolean stays primitive to match invokeExact.
     */
    private static java.lang.invoke.MethodType setIteratingType() {
        final java.lang.Class<?>[] ptypes = {
            java.lang.Object.class,
            Boolean.TYPE
        };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, ptypes);
    }

    private static final class CallSiteCell {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells;

        static {
            // Five slots: 0 for currentCount, 1 for bootstrapHandle, 2 for beginRemove, 3 for
            // removeAt and 4 for setIterating.
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        }

        final java.lang.Object value;
        final java.lang.LinkageError error;

        CallSiteCell(final java.lang.Object value, final java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only a null slot is replaced, so the first stored result, success or error, is permanent
         * for the life of the class.
         */
        static CallSiteCell keep(final int n, final java.lang.Object o, final java.lang.LinkageError linkageError) {
            CallSiteCell.cells.compareAndSet(n, null, new CallSiteCell(o, linkageError));
            return CallSiteCell.cells.get(n);
        }

        /**
         * A cell never holds both a value and an error; the error is checked first.
         */
        java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Only a CallSite whose target type equals the requested MethodType is accepted, so
         * invokeExact in the callers cannot hit a type mismatch later.
         */
        static java.lang.Object site(final java.lang.invoke.MethodHandle handle, final java.lang.Object... arguments) {
            try {
                final java.lang.Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                final java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite)result;
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            }
            catch (final java.lang.Error $exception) {
                throw $exception;
            }
            catch (final java.lang.Throwable cause) {
                throw new java.lang.BootstrapMethodError(cause);
            }
        }

        /**
         * Unlike site, this returns a plain value rather than a call site, cast through the
         * identity handle for the class in arguments[2].
         */
        static java.lang.Object constant(final java.lang.invoke.MethodHandle handle, final java.lang.Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                final java.lang.Object constant = handle.invokeWithArguments(arguments);
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)arguments[2]).invoke(constant);
            }
            catch (final java.lang.Error $exception) {
                throw $exception;
            }
            catch (final java.lang.Throwable cause) {
                throw new java.lang.BootstrapMethodError(cause);
            }
        }

        /**
         * The new error keeps the original exception, or its cause, as its cause, so the first
         * failure stays visible in stack traces.
         */
        static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException ex) {
            if (ex.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)ex.getCause();
            }
            java.lang.LinkageError cachedError = new java.lang.IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof java.lang.IllegalAccessException) {
                cachedError = new java.lang.IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof java.lang.NoSuchMethodException) {
                cachedError = new java.lang.NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof java.lang.NoSuchFieldException) {
                cachedError = new java.lang.NoSuchFieldError(ex.getMessage());
            }
            cachedError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return cachedError;
        }

        /**
         * Callers write throw pass(e) so the compiler accepts the branch as ending, although pass
         * itself throws first.
         */
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable exception) throws T {
            throw (T)exception;
        }
    }
}

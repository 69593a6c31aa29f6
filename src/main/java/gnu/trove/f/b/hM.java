/*
 * Joins long values into a StringBuilder: each call to a appends the text returned by bX$dz.y,
 * except on the first call, and then appends the value. The builder is written through static
 * helpers that do not call StringBuilder directly. Each helper reads one slot of a shared
 * AtomicReferenceArray. On first use it asks the bootstrap method for a ConstantCallSite and
 * stores either that site or the LinkageError raised while linking it. Later calls reuse the
 * stored site or throw the stored error again. The first flag is never reset, so a second pass
 * over the same instance starts with the separator.
 */
package gnu.trove.f.b;

import gnu.trove.g.aa;

class hM implements aa {
    /**
     * The buffer given to the constructor; every value passed to a is appended here.
     */
    final StringBuilder builder;
    final hL owner;
    /**
     * Starts true and is cleared by the first call to a, so only that call skips the separator.
     */
    private boolean first;

    hM(final hL owner, final StringBuilder builder) {
        this.owner = owner;
        this.builder = builder;
        this.first = true;
    }

    /**
     * Always returns true. With values 3 and then 7 and separator text S, the builder receives
     * "3", then S, then "7", giving "3S7".
     */
    @Override
    public boolean a(final long value) {
        if (this.first) {
            this.first = false;
        } else {
            // For n values this writes n-1 separators, because the separator goes before every
            // value except the first one.
            append(this.builder, bX$dz.y(""));
        }
        // Goes through call-site slot 2, which is typed (Object, long) so that the primitive is
        // passed without boxing.
        appendLong(this.builder, value);
        return true;
    }

    // Decodes the encrypted descriptor and links it as a constant call site.
    private static java.lang.Object bootstrap(final java.lang.invoke.MethodHandles.Lookup lookup, final java.lang.String s, final java.lang.invoke.MethodType methodType, final java.lang.String str) {
        int n = 0;
        java.lang.Object o = null;
        int n2 = 0;
        java.lang.Exception ex = null;
        // n2 is set to 2 as soon as the try starts, so the body runs only once. After a caught
        // exception, continue tests the loop condition again and the loop exits into the
        // BootstrapMethodError below.
        while (n2 == 0) {
            java.lang.invoke.MethodHandle methodHandle;
            try {
                n2 = 2;
                final int[] state = new int[4];
                final int[] key = new int[4];
                final char[] charArray = s.toCharArray();
                // Each key int packs two chars, with the odd-indexed char in the high 16 bits.
                // This needs s to hold at least eight chars; a shorter s throws inside the try.
                key[0] = charArray[1] << 16 | charArray[0];
                key[1] = charArray[3] << 16 | charArray[2];
                key[2] = charArray[5] << 16 | charArray[4];
                key[3] = charArray[7] << 16 | charArray[6];
                final char[] decoded = str.toCharArray();
                final int length = decoded.length;
                for (int i = 0; i < length; ++i) {
                    // Before every eight-char block, the four state ints go through 48 mixing
                    // rounds with the key. The state starts at zero and carries over from block to
                    // block, so each block gets fresh stream values.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; ++j) {
                            state[1] += (state[0] + (state[0] << 6 ^ state[0] >> 8) + (key[j % 4] + j));
                            state[0] += (state[1] + (state[1] << 6 ^ state[1] >> 8) + (key[j % 4] + j));
                            state[3] += (state[2] + (state[2] << 6 ^ state[2] >> 8) + (key[j % 4] + j));
                            state[2] += (state[3] + (state[3] << 6 ^ state[3] >> 8) + (key[j % 4] + j));
                        }
                    }
                    // Position i%8 picks both the state word and the half used. Positions 0, 2, 4
                    // and 6 take the high 16 bits of state[0] or state[2], and 1, 3, 5 and 7 take
                    // the low 16 bits of state[1] or state[3]. Because XOR undoes itself, the same
                    // pass both encodes and decodes.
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
                // Layout after XOR: decoded[0] is the kind, decoded[1] is the class-name length L,
                // and the name follows from index 2. decoded[L+2] is the method-name length M, the
                // name starts at L+3, and the rest is the descriptor. For L=5 and M=3, the class
                // name is at 2..6, the method name at 8..10, and the descriptor runs from 11 to
                // the end.
                final java.lang.Class<?> forName = java.lang.Class.forName(new java.lang.String(decoded, 2, (int)decoded[1]));
                final java.lang.invoke.MethodHandle found;
                // Kind 184 resolves a static method; every other value resolves a virtual one.
                switch (decoded[0]) {
                    default: {
                        found = lookup.findVirtual(forName, new java.lang.String(decoded, (int)decoded[1] + 3, (int)decoded[(int)decoded[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(decoded, (int)decoded[1] + (int)decoded[(int)decoded[1] + 2] + 3, decoded.length - ((int)decoded[1] + (int)decoded[(int)decoded[1] + 2] + 3)), hM.class.getClassLoader()));
                        break;
                    }
                    case 184: {
                        // 184 is the invokestatic opcode
                        found = lookup.findStatic(forName, new java.lang.String(decoded, (int)decoded[1] + 3, (int)decoded[(int)decoded[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(decoded, (int)decoded[1] + (int)decoded[(int)decoded[1] + 2] + 3, decoded.length - ((int)decoded[1] + (int)decoded[(int)decoded[1] + 2] + 3)), hM.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the found handle to the type of the call site. An incompatible
                // type throws here, and the catch then ends in BootstrapMethodError.
                methodHandle = found.asType(methodType);
            }
            catch (java.lang.Exception ex2) {
                ex = ex2;
                continue;
            }
            // A ConstantCallSite fixes the target, so each slot needs to be linked only once.
            return new java.lang.invoke.ConstantCallSite(methodHandle);
        }
        java.lang.Exception ex3 = ex;
        throw new java.lang.BootstrapMethodError();
    }

    private static java.lang.StringBuilder append(final java.lang.Object o, final java.lang.Object o2) {
        // Slot 0 holds the link used for appending the separator object.
        CallSiteCell cellRef = CallSiteCell.cells.get(0);
        if (cellRef == null) {
            try {
                // keep uses compareAndSet, so if two threads link at the same time, the first
                // stored cell wins and both threads use it.
                cellRef = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (java.lang.LinkageError cachedError) {
                // A failed link is cached too, so every later call throws the same error again
                // instead of trying to link again.
                cellRef = CallSiteCell.keep(0, null, cachedError);
            }
        }
        try {
            // invokeExact needs the exact (Object, Object)StringBuilder type that appendType
            // builds, including the cast on the result.
            return (java.lang.StringBuilder)((java.lang.invoke.CallSite)cellRef.get()).getTarget().invokeExact(o, o2);
        }
        catch (java.lang.Throwable $exception) {
            throw CallSiteCell.pass($exception);
        }
    }

    /**
     * Slot 1 caches the handle to this class's bootstrap method, and every other slot is linked
     * through that handle.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCell cellRef = CallSiteCell.cells.get(1);
        if (cellRef == null) {
            try {
                cellRef = CallSiteCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(hM.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException cachedException) {
                // failure turns the reflective exception into a LinkageError, so a cell only ever
                // stores errors of that one kind.
                cellRef = CallSiteCell.keep(1, null, CallSiteCell.failure(cachedException));
            } catch (java.lang.LinkageError cachedError) {
                cellRef = CallSiteCell.keep(1, null, cachedError);
            }
        }
        return (java.lang.invoke.MethodHandle)cellRef.get();
    }

    /**
     * Matches the bootstrap parameters (Lookup, String, MethodType, String) and its Object return.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        final java.lang.Class<?>[] ptypes = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.String.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ptypes);
    }

    private static java.lang.invoke.MethodType appendType() {
        final java.lang.Class<?>[] ptypes = {
            java.lang.Object.class,
            java.lang.Object.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, ptypes);
    }

    private static java.lang.StringBuilder appendLong(final java.lang.Object o, final long n) {
        CallSiteCell cellRef = CallSiteCell.cells.get(2);
        if (cellRef == null) {
            try {
                cellRef = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendLongType(), ""), null);
            } catch (java.lang.LinkageError cachedError) {
                cellRef = CallSiteCell.keep(2, null, cachedError);
            }
        }
        try {
            return (java.lang.StringBuilder)((java.lang.invoke.CallSite)cellRef.get()).getTarget().invokeExact(o, n);
        }
        catch (java.lang.Throwable $exception) {
            throw CallSiteCell.pass($exception);
        }
    }

    private static java.lang.invoke.MethodType appendLongType() {
        final java.lang.Class<?>[] ptypes = {
            java.lang.Object.class,
            Long.TYPE
        };
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, ptypes);
    }

    /**
     * Holds either a linked value or the LinkageError from linking; get returns the first or
     * throws the second.
     */
    private static final class CallSiteCell {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells;

        static {
            // Three slots: 0 for append, 1 for bootstrapHandle, 2 for appendLong.
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        }

        final java.lang.Object value;
        final java.lang.LinkageError error;

        CallSiteCell(final java.lang.Object value, final java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns whatever the slot holds after the attempt, which may be a cell stored by another
         * thread.
         */
        static CallSiteCell keep(final int n, final java.lang.Object o, final java.lang.LinkageError linkageError) {
            CallSiteCell.cells.compareAndSet(n, null, new CallSiteCell(o, linkageError));
            return CallSiteCell.cells.get(n);
        }

        java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose
         * target type differs, is rejected. Errors pass through unchanged, and other throwables
         * are wrapped in BootstrapMethodError.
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
         * The handle must take at least two parameters, the first a Lookup. The identity handle
         * for class arguments[2] casts or unboxes the result to that type.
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
         * A cause that is already a LinkageError is returned as is. Otherwise the exception type
         * is mapped: IllegalAccess, NoSuchMethod and NoSuchField become the matching Errors, and
         * anything else becomes IncompatibleClassChangeError.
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
         * Generic erasure lets a checked throwable leave without being declared. The method never
         * returns, and its RuntimeException return type lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable exception) throws T {
            throw (T)exception;
        }
    }
}

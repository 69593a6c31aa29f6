/*
 * Forwards each key and long value it receives to a method handle that is linked on first use. The
 * bootstrap handle, and the call site it produces, each go into a shared AtomicReferenceArray
 * slot. After that, every call reuses the same target. A linkage failure is also stored in its
 * slot and is thrown again on every later call instead of being retried.
 */
package gnu.trove.f.linkage;

import gnu.trove.f.a.T;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

class U implements gnu.trove.g.ah {
    /**
     * Passed as the first argument of every forwarded call.
     */
    final T a;

    U(T delegate) {
        this.a = delegate;
    }

    @Override
    public boolean a(Object k, long v) {
        // The long returned by the target is discarded, and true is always returned, whatever the
        // target did.
        site$0(this.a, k, v);
        return true;
    }

    // Decodes the data string with a key taken from the name, then reads it as
    // owner class, method name and method descriptor of the call-site target.
    private static Object PX(MethodHandles.Lookup lookup, final String name, final MethodType type, final String data) {
        try {
            char[] chars = null;
            int hash0 = 0, hash1 = 0, hash2 = 0, hash3 = 0;

            // Four 32-bit key words, each packing two name chars with the odd-indexed char in the
            // high half, so a name shorter than eight chars fails here and ends as
            // BootstrapMethodError.
            int[] keyGamma = new int[4];

            final char[] nameChars = name.toCharArray();

            keyGamma[0] = (nameChars[1] << 16) | (nameChars[0]);
            keyGamma[1] = (nameChars[3] << 16) | (nameChars[2]);
            keyGamma[2] = (nameChars[5] << 16) | (nameChars[4]);
            keyGamma[3] = (nameChars[7] << 16) | (nameChars[6]);

            chars = data.toCharArray();

            // Decodes the chars in place in blocks of eight, XORing each char with bits from four
            // running accumulators.
            for (int index = 0; index < chars.length; ) {
                // At the start of each block the accumulators are mixed for 48 more rounds; they
                // are never reset, so each block's stream depends on every block before it.
                if ((index % 8) == 0) {
                    for (int round = 0; round <= 47; round++) {
                        hash1 += hash0 + ((hash0 << 6) ^ (hash0 >> 8)) + (keyGamma[round % 4] + round);
                        hash0 += hash1 + ((hash1 << 6) ^ (hash1 >> 8)) + (keyGamma[round % 4] + round);
                        hash3 += hash2 + ((hash2 << 6) ^ (hash2 >> 8)) + (keyGamma[round % 4] + round);
                        hash2 += hash3 + ((hash3 << 6) ^ (hash3 >> 8)) + (keyGamma[round % 4] + round);
                    }
                }

                // Even positions take the high 16 bits of an accumulator and odd positions the low
                // 16, since the char cast keeps only the low half.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (((hash0) >> 16) ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) ((hash1) ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (((hash2) >> 16) ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) ((hash3) ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (((hash0) >> 16) ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) ((hash1) ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (((hash2) >> 16) ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) ((hash3) ^ chars[index]);
                        break;
                }

                index++;
            }

            // Decoded layout: chars[1] is the class-name length, with the name starting at index
            // 2. For example, with chars[1] = 5 the class name is chars[2..6], chars[7] holds the
            // method-name length (say 3), the name is chars[8..10], and the descriptor runs from
            // index 11 to the end.
            java.lang.Class<?> owner = java.lang.Class.forName(new String(chars, 2, chars[1]));

            final MethodHandle handle;

            // 0xB8 in chars[0] selects a static lookup; any other value looks up a virtual method,
            // whose receiver becomes the first handle parameter.
            switch (chars[0]) {
                case 0xB8:
                    handle = lookup.findStatic(owner, new String(chars, (chars[1] + 3), chars[(chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + chars[(chars[1] + 2)] + 3), (chars.length - (chars[1] + chars[(chars[1] + 2)] + 3))), U.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(owner, new String(chars, (chars[1] + 3), chars[(chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + chars[(chars[1] + 2)] + 3), (chars.length - (chars[1] + chars[(chars[1] + 2)] + 3))), U.class.getClassLoader()));
            }

            // asType adapts the found handle to the requested type, so it matches the exact type
            // check in Linkage$.site.
            return new ConstantCallSite(handle.asType(type));
        } catch (java.lang.Exception caught) {
            // Any exception from decoding, class loading or lookup surfaces as this single error
            // type.
            throw new java.lang.BootstrapMethodError();
        }
    }

    @SuppressWarnings("all")
    private static long site$0(final Object x, final Object y, final long z) {
        // Slot 0 holds the linked call site; a null slot means this site has not been linked yet.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets the requested type type$1(), which must equal the invokeExact
                // signature below.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the static argument and return types (Object, Object, long)long to
            // match the target type exactly.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(x, y, z);
        } catch (final java.lang.Throwable oops) {
            // pass rethrows the target's Throwable unchanged, checked or not, without wrapping it.
            throw Linkage$.pass(oops);
        }
    }

    private static java.lang.invoke.MethodHandle handle$0() {
        // Slot 1 caches the bootstrap handle itself, shared by every site in this class.
        Linkage$ linkageCell = Linkage$.cells.get( 1 );

        if ( linkageCell == null ) {
            try {
                linkageCell = Linkage$.keep( 1, java.lang.invoke.MethodHandles.lookup().findStatic( U.class, "", type$0() ) , null );
            } catch ( final java.lang.ReflectiveOperationException linkage ) {
                // A reflective lookup failure is converted to the matching LinkageError and cached
                // like any other failure.
                linkageCell = Linkage$.keep( 1, null, Linkage$.failure( linkage ) );
            } catch ( java.lang.LinkageError linkage ) {
                linkageCell = Linkage$.keep( 1, null, linkage );
            }
        }

        // get throws the cached error if lookup failed, so a failure repeats on every call.
        return (java.lang.invoke.MethodHandle) linkageCell.get();
    }

    @SuppressWarnings("all")
    private static java.lang.invoke.MethodType type$0() {
        // Bootstrap signature (Lookup, String, MethodType, String) returning Object, matching PX's
        // parameters.
        final Class<?>[] types = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
    }

    @SuppressWarnings("all")
    private static java.lang.invoke.MethodType type$1() {
        // Must stay identical to site$0's parameter and return types, or Linkage$.site raises
        // WrongMethodTypeException.
        final Class<?>[] types = {java.lang.Object.class, java.lang.Object.class, long.class};
        return java.lang.invoke.MethodType.methodType(long.class, types);
    }

    private static final class Linkage$ {
        /**
         * One slot per cached item: index 0 for the call site and index 1 for the bootstrap
         * handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final Object value;
        final java.lang.LinkageError error;

        Linkage$(final Object value, final java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int index, final Object value, final java.lang.LinkageError error) {
            // compareAndSet lets only the first writer fill a slot; a later racer gets the
            // winner's cell back, so every caller sees the same site or error.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... args) {
            final Object value;

            try {
                // args follow bootstrap order, Lookup, name, type, data, so args[2] is the
                // requested MethodType.
                value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
            } catch (final java.lang.Error error) {
                // Errors, including LinkageErrors, pass through as thrown so site$0 can cache
                // them; other throwables are wrapped.
                throw error;
            } catch (final java.lang.Throwable oops) {
                throw new java.lang.BootstrapMethodError(oops);
            }

            return value;
        }

        static Object constant(final java.lang.invoke.MethodHandle bootstrapHandle, final Object... args) {
            final Object value;

            try {
                // A usable bootstrap needs at least two parameters, with a Lookup first.
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                // Passing the result through an identity handle of type args[2] casts it to the
                // requested class, or throws.
                value = java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (final java.lang.Error error) {
                throw error;
            } catch (final java.lang.Throwable oops) {
                throw new java.lang.BootstrapMethodError(oops);
            }

            return value;
        }

        static LinkageError failure(final java.lang.ReflectiveOperationException reflective) {
            // A LinkageError cause is returned unchanged rather than wrapped again.
            if (reflective.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) reflective.getCause();
            }

            // IncompatibleClassChangeError is the default; the later checks replace it with a more
            // specific error for access, method and field failures.
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(reflective.getMessage());

            if (reflective instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(reflective.getMessage());
            }

            // The original cause is chained if there is one, otherwise the reflective exception
            // itself.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable x) throws T {
            // The unchecked cast lets a checked Throwable escape without being declared; the
            // RuntimeException return type only lets callers write throw.
            throw (T) x;
        }
    }
}

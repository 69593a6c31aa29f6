/*
 * Produces text from a run of float values: each a(float) call writes to the shared StringBuilder
 * a, putting a separator from bX$dz.y before every value except the first. The flag c records
 * whether the first call has happened, and it is set in the constructor and cleared on first use.
 * Both writes go through site$0 and site$1, which link lazily. On first use, each invokes a static
 * bootstrap of dU that decodes a string into a class, method name and descriptor and returns a
 * ConstantCallSite. Linkage$.cells keeps each linked site, or its LinkageError, so that later
 * calls reuse it.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class dU implements gnu.trove.g.I {

    /**
     * True until the first a(float) call, so only that first value is written without a leading
     * separator.
     */
    private boolean c;
    /**
     * The builder shared with the caller. It receives every separator and value, in call order.
     */
    final StringBuilder a;
    final dT b;

    dU(dT coll, StringBuilder builder) {
        this.b = coll;
        this.a = builder;

        c = true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(float f) {
        // For the inputs 1.5 and 2.0, the first call writes only the value, and the second writes
        // the separator and then the value.
        if (c) {
            c = false;
        } else {
            site$0(a, bX$dz.y(""));
        }

        site$1(a, f);

        // Every call returns true. Nothing here can end a run early.
        return  true;
    }

    // Decodes the call-site data with the key and links it to the named static or virtual method.
    private static Object Ip(java.lang.invoke.MethodHandles.Lookup lookup, String key, java.lang.invoke.MethodType type, String data) {
        // The eight key chars form four ints, each with the first char of its pair in the low
        // half. A key shorter than eight chars makes charAt throw, and that ends in
        // BootstrapMethodError.
        try {
            final int offset = 0,
                    keyA = key.charAt(offset + 0) | key.charAt(offset + 1) << 16,
                    keyB = key.charAt(offset + 2) | key.charAt(offset + 3) << 16,
                    keyC = key.charAt(offset + 4) | key.charAt(offset + 5) << 16,
                    keyD = key.charAt(offset + 6) | key.charAt(offset + 7) << 16;
            int stateA = 0,
                stateB = 0,
                stateC = 0,
                stateD = 0;
            final int[] state = new int[]{keyA, keyB, keyC, keyD};
            final char[] buffer = data.toCharArray();
            final int bufferSize = buffer.length;
            for (int i = 0; i < bufferSize; i++) {
                // At the start of each block of eight chars, the four state words are mixed for 48
                // rounds, with round d adding key word d % 4 plus d. The state is never reset, so
                // later blocks use fresh values.
                if (i % 8 == 0) for (int d = 0; d <= 47; d++) {
                    stateB += stateA + ((stateA << 6) ^ (stateA >> 8)) + (state[d % 4] + d);
                    stateA += stateB + ((stateB << 6) ^ (stateB >> 8)) + (state[d % 4] + d);
                    stateD += stateC + ((stateC << 6) ^ (stateC >> 8)) + (state[d % 4] + d);
                    stateC += stateD + ((stateD << 6) ^ (stateD >> 8)) + (state[d % 4] + d);
                }
                // The compound ^= keeps only the low 16 bits. Positions 0 and 4 use bits 16–31 of
                // stateA, 1 and 5 stateB, 2 and 6 bits 16–31 of stateC, and 3 and 7 stateD.
                switch (i % 8) {
                    case 0:
                        buffer[i] ^= stateA >> 16;
                        break;
                    case 1:
                        buffer[i] ^= stateB;
                        break;
                    case 2:
                        buffer[i] ^= stateC >> 16;
                        break;
                    case 3:
                        buffer[i] ^= stateD;
                        break;
                    case 4:
                        buffer[i] ^= stateA >> 16;
                        break;
                    case 5:
                        buffer[i] ^= stateB;
                        break;
                    case 6:
                        buffer[i] ^= stateC >> 16;
                        break;
                    case 7:
                        buffer[i] ^= stateD;
                        break;
                }
            }

            // The decoded buffer is laid out as a tag, a class-name length, the name, a
            // method-name length, the method name and then the descriptor. For example, a length
            // of 4 at index 1 puts the class name in indexes 2–5, its length at 6 and the method
            // name from index 7.
            Class<?> declaringClass = Class.forName(new String(buffer, offset + 2, buffer[offset + 1]));
            String methodName = new String(buffer, offset + 3 + buffer[offset + 1], buffer[offset + 2 + buffer[1]]);
            // The descriptor takes every remaining char and is resolved through dU's class loader.
            MethodType descriptor = MethodType.fromMethodDescriptorString(new String(buffer, offset+3+buffer[offset+1]+buffer[offset+2+buffer[offset+1]], buffer.length-(offset+3+buffer[offset+1]+buffer[offset+2+buffer[offset+1]])), dU.class.getClassLoader());
            MethodHandle target;

            // Only one tag value leads to findStatic, and any other value falls back to
            // findVirtual.
            switch (buffer[offset]) {
                case '\u00b8':
                    target = lookup.findStatic(declaringClass, methodName, descriptor);
                    break;
                default:
                    target = lookup.findVirtual(declaringClass, methodName, descriptor);
                    break;
            }

            // The handle is adapted to the requested type, since the site$N helpers call it with
            // invokeExact.
            return new ConstantCallSite(target.asType(type));
        } catch (Exception exception) {
            // any failure is reported as a BootstrapMethodError below
        }

        // This reached only from the catch, without the original cause.
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 holds a site of type (Object, Object)StringBuilder, used for the separator. It is
     * linked on first call and reused afterwards.
     */
    private static StringBuilder site$0(Object receiver, Object argument) {
        int index = 0;

        Linkage$ result = Linkage$.cells.get(index);
        if (result == null) {
            try {
                // If two threads link at once, keep keeps the first result for both. A
                // LinkageError is stored and rethrown on each later call.
                result = Linkage$.keep(index, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error0) {
                result = Linkage$.keep(index, null, error0);
            }
        }

        try {
            return (StringBuilder) ((CallSite) result.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable error) {
            // pass throws the target's exception as it is, without wrapping.
            throw Linkage$.<RuntimeException>pass(error);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle used by both sites. It is found as a static method of dU
     * with the type from type$0, and a reflective failure is converted by Linkage$.failure.
     */
    private static MethodHandle handle$0() {
        int index = 1;

        Linkage$ result = Linkage$.cells.get(index);
        if (result == null) {
            try {
                result = Linkage$.keep(index, java.lang.invoke.MethodHandles.lookup().findStatic(dU.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage$.keep(index, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                result = Linkage$.keep(index, null, error);
            }
        }

        return (MethodHandle) result.get();
    }

    private static MethodType type$0() {
        Class<?>[] arguments = new Class<?>[4];
        arguments[0] = java.lang.invoke.MethodHandles.Lookup.class;
        arguments[1] = java.lang.String.class;
        arguments[2] = java.lang.invoke.MethodType.class;
        arguments[3] = java.lang.String.class;

        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, arguments);
    }

    /**
     * This must match the target type returned by the bootstrap exactly, or Linkage$.site rejects
     * it.
     */
    private static MethodType type$1() {
        Class<?>[] arguments = new Class<?>[2];
        arguments[0] = java.lang.Object.class;
        arguments[1] = java.lang.Object.class;

        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, arguments);
    }

    /**
     * Cell 2 holds a site of type (Object, float)StringBuilder, which receives the builder and the
     * float value.
     */
    private static StringBuilder site$1(Object receiver, float argument) {
        int index = 2;

        Linkage$ result = Linkage$.cells.get(index);
        if (result == null) {
            try {
                result = Linkage$.keep(index, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error0) {
                result = Linkage$.keep(index, null, error0);
            }
        }

        try {
            return (StringBuilder) ((CallSite) result.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable error) {
            throw Linkage$.<RuntimeException>pass(error);
        }
    }

    private static MethodType type$2() {
        Class<?>[] arguments = new Class<?>[2];
        arguments[0] = java.lang.Object.class;
        arguments[1] = float.class;

        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, arguments);
    }

    /**
     * Each call site or handle gets one write-once outcome, which is either a linked value or the
     * LinkageError raised while linking.
     */
    private static final class Linkage$ {

        /**
         * Three cells, for indexes 0 to 2, used by site$0, handle$0 and site$1.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);

        final Object value;
        final LinkageError error;

        Linkage$(Object $value, LinkageError $error) {
            value = $value;
            error = $error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell, so a stored outcome is never replaced.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            // A kept failure is thrown again on every use.
            if (this.error != null) throw this.error;

            return this.value;
        }

        static Object site(MethodHandle target, Object... arguments) {
            try {
                Object result = target.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // The returned site's target type must equal the MethodType in arguments[2].
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return (Object) result;
            } catch (Error error0) {
                // Errors are passed on as they are, and other throwables become
                // BootstrapMethodError.
                throw error0;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle target, Object... arguments) {
            try {
                // Rejects a target that has fewer than two parameters or does not take Lookup
                // first. Its result is then cast to the class given in arguments[2].
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return (Object) MethodHandles.identity((Class<?>) arguments[2]).invoke(target.invokeWithArguments(arguments));
            } catch (Error error0) {
                throw error0;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // An existing LinkageError cause is reused. Otherwise the error type follows the
            // exception type, with IncompatibleClassChangeError as the fallback.
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();

            LinkageError created = new IncompatibleClassChangeError(exception.getMessage());

            if (exception instanceof IllegalAccessException) { created = new IllegalAccessError(exception.getMessage()); }
            if (exception instanceof NoSuchMethodException) { created = new NoSuchMethodError(exception.getMessage()); }
            if (exception instanceof NoSuchFieldException) { created = new NoSuchFieldError(exception.getMessage()); }
            created.initCause(exception.getCause() == null ? exception : exception.getCause());

            return created;
        }

        /**
         * The unchecked cast lets any Throwable, even a checked one, be thrown without being
         * declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T { throw (T) error; }

    }

}

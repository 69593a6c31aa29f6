/*
 * Iterates over the double values of the dO held in d, with position state a, b and c inherited
 * from J. a() steps through the superclass and then reads d.v at index c. remove() compares b with
 * a count read from a, runs three calls on a and d, and then decrements b. Each of these calls
 * goes through a site$N helper. On first use, a helper invokes a static bootstrap of this class,
 * which decodes a string into a class, method name and descriptor and returns a ConstantCallSite.
 * The resulting site, or the LinkageError raised while linking, is kept in Linkage$.cells so that
 * later calls reuse it.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The fields a, b and c are not declared here; they come from J, which is built from the ab passed
 * to the constructor.
 */
class dS extends gnu.trove.c.a.J implements gnu.trove.d.y {

    /**
     * The structure whose array v supplies the values returned by a(), and which site$2 receives
     * along with the current index during removal.
     */
    final dO d;

    dS(dO m, gnu.trove.c.a.ab base) {
        super(base);
        this.d = m;
    }

    @Override
    public double a() {
        // b() runs first, and the array read uses c as it stands after that call.
        b();
        return d.v[c];
    }

    @Override
    public void remove() {
        // b must equal the int read from a through the linked call. On a mismatch, remove() throws
        // before anything is changed.
        if (b != site$0(a)) throw new ConcurrentModificationException();

        // site$3(a, false) sits in finally, so it runs even if site$1 or site$2 throws. Any such
        // exception still propagates afterwards.
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }

        // This is reached only when both calls in the try complete. If either throws, b keeps its
        // old value, so the next remove() check compares against the unchanged count.
        b--;
    }

    // Decodes the call-site data with the key and links it to the named static or virtual method.
    private static Object Km(java.lang.invoke.MethodHandles.Lookup lookup, String key, java.lang.invoke.MethodType type, String data) {
        // Each of the four key words packs two chars, with the first in the low 16 bits and the
        // second shifted into the high 16. The key therefore needs at least eight chars, and any
        // fewer makes charAt throw, which becomes a BootstrapMethodError below.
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
                // At i = 0, 8, 16 and so on, the four state words are stirred for 48 rounds. Each
                // round adds key word d % 4 plus d. The state carries over from block to block, so
                // every block of eight chars is XORed with different values.
                if (i % 8 == 0) for (int d = 0; d <= 47; d++) {
                    stateB += stateA + ((stateA << 6) ^ (stateA >> 8)) + (state[d % 4] + d);
                    stateA += stateB + ((stateB << 6) ^ (stateB >> 8)) + (state[d % 4] + d);
                    stateD += stateC + ((stateC << 6) ^ (stateC >> 8)) + (state[d % 4] + d);
                    stateC += stateD + ((stateD << 6) ^ (stateD >> 8)) + (state[d % 4] + d);
                }
                // The compound ^= narrows the result to char, so only 16 bits of each word matter.
                // Positions 0 and 4 take bits 16–31 of stateA, 1 and 5 the low bits of stateB, 2
                // and 6 bits 16–31 of stateC, and 3 and 7 the low bits of stateD.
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

            // The decoded buffer holds a tag at 0, a class-name length at 1 and then the name. A
            // method-name length and the name follow, and the descriptor takes the rest. For
            // example, if buffer[1] is 5, the class name spans indexes 2–6, the method-name length
            // sits at index 7 and the name starts at index 8.
            Class<?> declaringClass = Class.forName(new String(buffer, offset + 2, buffer[offset + 1]));
            String methodName = new String(buffer, offset + 3 + buffer[offset + 1], buffer[offset + 2 + buffer[1]]);
            // The descriptor runs to the end of the buffer and its types are resolved with dS's
            // class loader.
            MethodType descriptor = MethodType.fromMethodDescriptorString(new String(buffer, offset+3+buffer[offset+1]+buffer[offset+2+buffer[offset+1]], buffer.length-(offset+3+buffer[offset+1]+buffer[offset+2+buffer[offset+1]])), dS.class.getClassLoader());
            MethodHandle target;

            // Only the single tag value below selects findStatic. Every other tag value looks up a
            // virtual method, which then takes its receiver as the first argument.
            switch (buffer[offset]) {
                case '\u00b8':
                    target = lookup.findStatic(declaringClass, methodName, descriptor);
                    break;
                default:
                    target = lookup.findVirtual(declaringClass, methodName, descriptor);
                    break;
            }

            // asType adapts the handle to exactly the call type requested, which Linkage$.site
            // then checks and invokeExact in the site$N helpers requires. ConstantCallSite fixes
            // that target for good.
            return new ConstantCallSite(target.asType(type));
        } catch (Exception exception) {
            // any failure is reported as a BootstrapMethodError below
        }

        // This is reached only after an Exception, and the cause is dropped. Errors are not caught
        // above and escape unchanged.
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 holds this call site. Its target type comes from type$1, (Object)int, so the int cast
     * on invokeExact must stay in step with it.
     */
    private static int site$0(Object receiver) {
        int index = 0;

        Linkage$ result = Linkage$.cells.get(index);
        // Concurrent first calls may each link, but keep stores only the first outcome, and every
        // caller continues with that one. A LinkageError is stored too, so later calls rethrow it
        // instead of linking again.
        if (result == null) {
            try {
                result = Linkage$.keep(index, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error0) {
                result = Linkage$.keep(index, null, error0);
            }
        }

        try {
            return (int) ((CallSite) result.get()).getTarget().invokeExact(receiver);
        } catch (Throwable error) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage$.<RuntimeException>pass(error);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all four sites. It is a static method of dS
     * whose type is built by type$0, and a lookup failure is kept as a LinkageError.
     */
    private static MethodHandle handle$0() {
        int index = 1;

        Linkage$ result = Linkage$.cells.get(index);
        if (result == null) {
            try {
                result = Linkage$.keep(index, java.lang.invoke.MethodHandles.lookup().findStatic(dS.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage$.keep(index, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                result = Linkage$.keep(index, null, error);
            }
        }

        return (MethodHandle) result.get();
    }

    /**
     * (Lookup, String, MethodType, String)Object, the same parameter shape as Km.
     */
    private static MethodType type$0() {
        Class<?>[] arguments = new Class<?>[4];
        arguments[0] = java.lang.invoke.MethodHandles.Lookup.class;
        arguments[1] = java.lang.String.class;
        arguments[2] = java.lang.invoke.MethodType.class;
        arguments[3] = java.lang.String.class;

        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, arguments);
    }

    /**
     * Must equal the target type that site$0's call site reports, or Linkage$.site throws
     * WrongMethodTypeException.
     */
    private static MethodType type$1() {
        Class<?>[] arguments = new Class<?>[1];
        arguments[0] = java.lang.Object.class;

        return java.lang.invoke.MethodType.methodType(int.class, arguments);
    }

    /**
     * Cell 2, of type (Object)void, used as the first step of removal on a.
     */
    private static void site$1(Object receiver) {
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
            ((CallSite) result.get()).getTarget().invokeExact(receiver);
        } catch (Throwable error) {
            throw Linkage$.<RuntimeException>pass(error);
        }
    }

    private static MethodType type$2() {
        Class<?>[] arguments = new Class<?>[1];
        arguments[0] = java.lang.Object.class;

        return java.lang.invoke.MethodType.methodType(void.class, arguments);
    }

    /**
     * Cell 3, of type (Object, int)void, which receives d and the index c during removal.
     */
    private static void site$2(Object receiver, int argument) {
        int index = 3;

        Linkage$ result = Linkage$.cells.get(index);
        if (result == null) {
            try {
                result = Linkage$.keep(index, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError error0) {
                result = Linkage$.keep(index, null, error0);
            }
        }

        try {
            ((CallSite) result.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable error) {
            throw Linkage$.<RuntimeException>pass(error);
        }
    }

    private static MethodType type$3() {
        Class<?>[] arguments = new Class<?>[2];
        arguments[0] = java.lang.Object.class;
        arguments[1] = int.class;

        return java.lang.invoke.MethodType.methodType(void.class, arguments);
    }

    /**
     * Cell 4, of type (Object, boolean)void, which always receives false from the finally block of
     * remove().
     */
    private static void site$3(Object receiver, boolean argument) {
        int index = 4;

        Linkage$ result = Linkage$.cells.get(index);
        if (result == null) {
            try {
                result = Linkage$.keep(index, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError error0) {
                result = Linkage$.keep(index, null, error0);
            }
        }

        try {
            ((CallSite) result.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable error) {
            throw Linkage$.<RuntimeException>pass(error);
        }
    }

    private static MethodType type$4() {
        Class<?>[] arguments = new Class<?>[2];
        arguments[0] = java.lang.Object.class;
        arguments[1] = boolean.class;

        return java.lang.invoke.MethodType.methodType(void.class, arguments);
    }

    /**
     * Holds one write-once outcome per call site or handle: a linked value, or the LinkageError
     * raised while linking.
     */
    private static final class Linkage$ {

        /**
         * Size 5 covers the cell indexes 0 to 4 used by site$0, handle$0, site$1, site$2 and
         * site$3.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);

        final Object value;
        final LinkageError error;

        Linkage$(Object $value, LinkageError $error) {
            value = $value;
            error = $error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // The cell is set only if still null, and the read-back returns whichever outcome won.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is thrown again on every access.
            if (this.error != null) throw this.error;

            return this.value;
        }

        static Object site(MethodHandle target, Object... arguments) {
            try {
                Object result = target.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the MethodType handed to the bootstrap, so the returned site
                // must already match the caller's exact type.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return (Object) result;
            } catch (Error error0) {
                // Errors pass through as they are. Any other Throwable is wrapped in
                // BootstrapMethodError.
                throw error0;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle target, Object... arguments) {
            try {
                // Requires a target with at least two parameters and Lookup first. The target's
                // result is then cast to the class in arguments[2] through an identity handle.
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return (Object) MethodHandles.identity((Class<?>) arguments[2]).invoke(target.invokeWithArguments(arguments));
            } catch (Error error0) {
                throw error0;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks the matching error, with IncompatibleClassChangeError as the default.
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();

            LinkageError created = new IncompatibleClassChangeError(exception.getMessage());

            if (exception instanceof IllegalAccessException) { created = new IllegalAccessError(exception.getMessage()); }
            if (exception instanceof NoSuchMethodException) { created = new NoSuchMethodError(exception.getMessage()); }
            if (exception instanceof NoSuchFieldException) { created = new NoSuchFieldError(exception.getMessage()); }
            // The new error's cause is the exception's own cause if it has one, and otherwise the
            // exception itself.
            created.initCause(exception.getCause() == null ? exception : exception.getCause());

            return created;
        }

        /**
         * The unchecked cast to T lets a checked Throwable escape without being declared. The
         * return type lets callers write throw at the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T { throw (T) error; }

    }

}

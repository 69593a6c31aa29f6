/*
 * Takes float values one at a time and hands each, with the shared StringBuilder a, to a linked
 * call. For every value after the first, another linked call carrying the text from bX$dz.y runs
 * before it. Both calls go through site$0 and site$1, which link their call sites on first use
 * through handle$0 and the VJ bootstrap. Either the site or the LinkageError is cached in
 * Linkage$.cells.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.dK;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class dL implements gnu.trove.g.I {

    /**
     * True until the first value arrives; decides whether site$0 runs before site$1.
     */
    private boolean c;
    /**
     * Builder shared with the caller; every call in a() passes it, and nothing here resets it.
     */
    final StringBuilder a;
    final dK b;

    public dL(dK owner, StringBuilder builder) {
        b = owner;
        a = builder;
        c = true;
    }

    /**
     * For the values 1.5 then 2.0, the first call runs only site$1 and clears c, and the second
     * runs site$0 and then site$1. Always returns true.
     */
    @Override
    public boolean a(float f) {
        if (c)
            c = false;
        else
            site$0(a, bX$dz.y(""));

        site$1(a, f);
        return true;
    }

    // Decodes the call-site descriptor with a key taken from the name and binds it to a constant call site.
    private static Object VJ(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
        CallSite site;
        MethodHandles.Lookup l = lookup;
        int index = 0;
        Object result = null;
        int state = 0;
        Exception lastError = null;

        // Single pass: state is nonzero after the first try, so a thrown exception ends the loop
        // with BootstrapMethodError rather than a retry.
        while (state == 0) {
            try {
                state += 2;
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;
                int[] key = new int[4];
                // name must have at least eight chars; each pair forms one key word, with the
                // odd-index char in the high 16 bits.
                char[] keyChars = name.toCharArray();
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = info.toCharArray();
                // The four state words are stirred for 48 rounds at the start of each eight-char
                // block, so chars 0 to 7 and chars 8 to 15 are XORed with different values.
                for (int y = 0, r, ri; y < chars.length; ++y) {
                    if (y % 8 == 0) {
                        r = 0;
                        while (r <= 47) {
                            b += a + ((a << 6) ^ (a >> 8)) + (key[r % 4] + r);
                            a += b + ((b << 6) ^ (b >> 8)) + (key[r % 4] + r);
                            d += c + ((c << 6) ^ (c >> 8)) + (key[r % 4] + r);
                            c += d + ((d << 6) ^ (d >> 8)) + (key[r % 4] + r);
                            r++;
                        }
                    }
                    ri = y % 8;
                    if (ri == 0)
                        chars[y] = (char) ((a >> 16) ^ chars[y]);
                    else if (ri == 1)
                        chars[y] = (char) (b ^ chars[y]);
                    else if (ri == 2)
                        chars[y] = (char) ((c >> 16) ^ chars[y]);
                    else if (ri == 3)
                        chars[y] = (char) (d ^ chars[y]);
                    else if (ri == 4)
                        chars[y] = (char) ((a >> 16) ^ chars[y]);
                    else if (ri == 5)
                        chars[y] = (char) (b ^ chars[y]);
                    else if (ri == 6)
                        chars[y] = (char) ((c >> 16) ^ chars[y]);
                    else if (ri == 7)
                        chars[y] = (char) (d ^ chars[y]);
                }
                // For chars[1] = 5, the class name is chars 2 to 6 and chars[7] holds the
                // method-name length n. The name then spans chars 8 to 7+n, and the descriptor is
                // the rest.
                Class target = Class.forName(new String(chars, 2, chars[1]));

                // 184 selects findStatic and any other value findVirtual; both parse the
                // descriptor with this class's loader.
                switch (chars[0]) {
                    case 184:
                        site = new ConstantCallSite(l.findStatic(target, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), dL.class.getClassLoader())).asType(type));
                        break;
                    default:
                        site = new ConstantCallSite(l.findVirtual(target, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), dL.class.getClassLoader())).asType(type));
                }
            } catch (Exception exc) {
                lastError = exc;
                continue;
            }
            return site;
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0; type$1 takes two Objects and returns StringBuilder, so the result cast is needed for
     * invokeExact.
     */
    private static StringBuilder site$0(Object builder, Object text) {
        Linkage$ call = Linkage$.cells.get(0);

        if (call == null) {
            try {
                call = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError x) {
                call = Linkage$.keep(0, null, x);
            }
        }

        try {
            return (StringBuilder) ((CallSite) call.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle both sites share; a failed lookup is cached as a
     * LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ c = Linkage$.cells.get(1);

        if (c == null) {
            try {
                c = Linkage$.keep(1, MethodHandles.lookup().findStatic(dL.class, "", type$0()), null);
            } catch (ReflectiveOperationException x) {
                c = Linkage$.keep(1, null, Linkage$.failure(x));
            } catch (LinkageError x) {
                c = Linkage$.keep(1, null, x);
            }
        }

        return (MethodHandle) c.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(
                Object.class,
                new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 2; the float stays primitive so the call matches type$2 exactly, without boxing.
     */
    private static StringBuilder site$1(Object builder, float value) {
        Linkage$ call = Linkage$.cells.get(2);

        if (call == null) {
            try {
                call = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError x) {
                call = Linkage$.keep(2, null, x);
            }
        }

        try {
            return (StringBuilder) ((CallSite) call.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, float.class});
    }

    // Links each call site once and caches either the result or the linkage failure.
    private static final class Linkage$ {
        /**
         * Three slots: 0 and 2 for the call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored entry wins under races; the returned value is whatever the slot holds
         * afterwards.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Rejects any result that is not a CallSite whose target type equals arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object site;
            try {
                site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap's first parameter is Lookup before calling it, then converts
         * the result to the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e){
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective failures to linkage errors. With IllegalAccessException the result is an
         * IllegalAccessError whose cause is the original cause, or the exception itself when there
         * is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError err;

            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();

            err = new IncompatibleClassChangeError(thrown.getMessage());

            if (thrown instanceof IllegalAccessException) err = new IllegalAccessError(thrown.getMessage());

            if (thrown instanceof NoSuchMethodException) err = new NoSuchMethodError(thrown.getMessage());

            if (thrown instanceof NoSuchFieldException) err = new NoSuchFieldError(thrown.getMessage());

            err.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

            return err;
        }

        /**
         * Rethrows any throwable unchecked; it never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

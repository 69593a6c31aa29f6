/*
 * Receives int values one at a time and hands each to the StringBuilder a through linked call
 * sites typed like builder methods that return the builder. A separator value from bX$dz.y goes in
 * before every value except the first, and flag c tracks whether a value has been seen yet. The
 * two call sites are bootstrapped lazily through oA and cached in a three-slot table, with the
 * bootstrap handle itself in the middle slot. Each slot keeps its first result, handle or error,
 * for all threads.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.gt;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class gu implements gnu.trove.g.R {

    /**
     * True until the first call to a(int). For values 3 then 7, the first call only passes 3 to
     * site$1, while the second calls site$0 with the separator and then site$1 with 7.
     */
    private boolean c;
    final StringBuilder a;
    final gt b;

    /**
     * c starts true so the first value gets no leading separator.
     */
    public gu(gt owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(int value) {
        if (this.c) {
            this.c = false;
        } else {
            // The separator argument is computed on every call after the first and is passed
            // together with the builder.
            site$0(this.a, bX$dz.y(""));
        }

        site$1(this.a, value);
        // Every value is accepted, so the result is always true.
        return true;
    }

    // Bootstrap for the invokedynamic call sites: decodes the target class, name and descriptor.
    private static Object oA(java.lang.invoke.MethodHandles.Lookup l, String bootstrapData,
            MethodType bootstrapType, String schemeCode) {
        int unusedCount = 0;
        Object unusedValue = null;
        int state = 0;
        Exception failure = null;

        // The body runs once, since state becomes 2 immediately. Any caught exception exits the
        // loop into the BootstrapMethodError below.
        while (state == 0) {
            try {
                state = 2;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int h4 = 0;
                // Eight chars of bootstrapData are required. Pairs are packed with the odd-index
                // char in the high 16 bits.
                final int[] keyWords = new int[4];
                final char[] keyChars = bootstrapData.toCharArray();
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];

                final char[] data = schemeCode.toCharArray();

                final int length = data.length;

                int index = 0;
                for (; index < length; index++) {
                    // Every eighth char triggers 48 more mixing rounds over the carried-over h1 to
                    // h4, so each block's slices depend on all earlier blocks.
                    if (index % 8 == 0)
                        for (int round = 0; round <= 47; round++) {
                            h2 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (keyWords[round % 4] + round);
                            h1 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (keyWords[round % 4] + round);
                            h4 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (keyWords[round % 4] + round);
                            h3 += h4 + ((h4 << 6) ^ (h4 >> 8)) + (keyWords[round % 4] + round);
                        }

                    // The char's position within its block picks a 16-bit slice of h1 to h4 to XOR
                    // in, truncated to char.
                    switch (index % 8) {
                        case 0:
                        case 4:
                            data[index] ^= h1 >> 16;
                            break;
                        case 1:
                        case 5:
                            data[index] ^= h2;
                            break;
                        case 2:
                        case 6:
                            data[index] ^= h3 >> 16;
                            break;
                        case 3:
                        case 7:
                            data[index] ^= h4;
                            break;
                    }

                }
                // data[1] gives the class-name length and data[data[1]+2] gives the method-name
                // length. The descriptor occupies the remaining chars after both names.
                final Class<?> hostClass = Class.forName(new String(data, 2, data[1]));
                MethodHandle mh;
                // The value 184 (invokestatic) selects findStatic. Everything else is looked up as
                // a virtual method on the class.
                switch (data[0]) {
                    case '\u00b8':
                        mh = l.findStatic(
                                hostClass,
                                new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data, data[1] + data[data[1] + 2] + 3,
                                                data.length
                                                        - (data[1] + data[data[1] + 2] + 3)),
                                        gu.class.getClassLoader()));
                        break;
                    default:
                        mh = l.findVirtual(
                                hostClass,
                                new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data, data[1] + data[data[1] + 2] + 3,
                                                data.length
                                                        - (data[1] + data[data[1] + 2] + 3)),
                                        gu.class.getClassLoader()));
                        break;
                }

                // The handle is adapted to the call-site type requested by site$0 or site$1.
                return new ConstantCallSite(mh.asType(bootstrapType));
            } catch (Exception e) {
                failure = e;
                continue;
            }
        }

        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Linked call in slot 0 with type StringBuilder(Object, Object), given the builder and the
     * separator.
     */
    private static StringBuilder site$0(Object obj, Object arg) {
        Linkage$ cl = Linkage$.cells.get(0);
        // Unlinked slots are filled through keep, whose compare-and-set keeps a single cell even
        // when threads race.
        if (cl == null)
            try {
                cl = Linkage$.keep(
                        0,
                        Linkage$.site(handle$0(),
                                MethodHandles.lookup(), "", type$1(),
                                ""), null);
            } catch (LinkageError e) {
                // The failure is cached, so every later call rethrows the same LinkageError.
                cl = Linkage$.keep(0, null, e);
            }
        try {
            // The cast and parameter types must match type$1 exactly or invokeExact throws.
            return (StringBuilder) ((CallSite) cl.get()).getTarget()
                    .invokeExact(obj, arg);
        } catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    /**
     * Bootstrap handle in slot 1. Reflective failures become LinkageErrors through failure and are
     * cached like successes.
     */
    private static MethodHandle handle$0() {
        Linkage$ cl = Linkage$.cells.get(1);
        if (cl == null)
            try {
                cl = Linkage$.keep(1, MethodHandles.lookup().findStatic(
                        gu.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                cl = Linkage$.keep(1, null,
                        Linkage$.failure(e));
            } catch (LinkageError e) {
                cl = Linkage$.keep(1, null, e);
            }
        return (MethodHandle) cl.get();
    }

    /**
     * Same signature as oA, as the bootstrap lookup requires.
     */
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType type$1() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[] {
                Object.class, Object.class });
    }

    /**
     * Linked call in slot 2 with type StringBuilder(Object, int), given the builder and the value.
     */
    private static StringBuilder site$1(Object obj, int arg) {
        Linkage$ cl = Linkage$.cells.get(2);
        if (cl == null)
            try {
                cl = Linkage$.keep(2,
                        Linkage$.site(handle$0(),
                                MethodHandles.lookup(), "", type$2(),
                                ""), null);
            } catch (LinkageError e) {
                cl = Linkage$.keep(2, null, e);
            }
        try {
            return (StringBuilder) ((CallSite) cl.get()).getTarget()
                    .invokeExact(obj, arg);
        } catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[] {
                Object.class, int.class });
    }

    /**
     * One immutable cell per slot, holding a value or a LinkageError.
     */
    private static final class Linkage$ {

        /**
         * Three slots: 0 and 2 for call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);

        final Object               value;

        final LinkageError error;

        Linkage$(Object o, LinkageError er) {
            this.value = o;
            this.error = er;
        }

        /**
         * compareAndSet against null makes the first stored cell permanent, and the winner is
         * returned to everyone.
         */
        static Linkage$ keep(int slot, Object o, LinkageError er) {
            cells.compareAndSet(slot, null, new Linkage$(o, er));
            return cells.get(slot);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Verifies that the bootstrap produced a CallSite whose target type equals the requested
         * type args[2]. Non-Error throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle mh, Object... args) {
            Object site;
            try {
                site = mh.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return site;
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2
                        || mh.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(
                        mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Later instanceof checks override earlier ones. A cause that is already a LinkageError is
         * returned directly, without wrapping.
         */
        static LinkageError failure(ReflectiveOperationException caught) {
            if (caught.getCause() instanceof LinkageError)
                return (LinkageError) caught.getCause();
            LinkageError e = new IncompatibleClassChangeError(
                    caught.getMessage());
            if (caught instanceof IllegalAccessException)
                e = new IllegalAccessError(caught.getMessage());
            if (caught instanceof NoSuchMethodException)
                e = new NoSuchMethodError(caught.getMessage());
            if (caught instanceof NoSuchFieldException)
                e = new NoSuchFieldError(caught.getMessage());
            e.initCause(caught.getCause() == null ? caught : caught.getCause());
            return e;
        }

        /**
         * Throws t unchanged through an unchecked generic cast. The RuntimeException return type
         * only serves throw pass(e) at call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {
            throw (T) t;
        }
    }
}

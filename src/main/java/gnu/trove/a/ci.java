/*
 * Represents one entry produced by ch, holding an Integer key and a Long value. The key b stays
 * fixed; d starts as the value, and setValue replaces d, then writes through with a dynamic call
 * site$2 that receives the owner's map object, the key and the new value, returning that call's
 * result. equals compares with any Map.Entry by key and current value d, while hashCode adds two
 * int results from dynamic calls on the key and on d. Dynamic calls link lazily, with results or
 * errors cached in four Linkage$ cells.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ci implements Map.Entry {
    /**
     * The current value, read by getValue, equals and hashCode and replaced by setValue.
     */
    private Long d;
    /**
     * The value as first given; setValue does not change it.
     */
    final Long a;
    final Integer b;
    /**
     * The iterator that produced this entry; setValue reaches the owner's map object through it.
     */
    final ch c;

    ci(ch owner, Long value, Integer key) {
        c = owner;
        a = value;
        b = key;
        // A fresh entry reports the value it was built with.
        d = a;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets a null key or value match only null, so entries whose key or value
        // ch turned into null still compare. Example: two entries with null key and value 7L are
        // equal.
        return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) o).getKey(), b) && java.util.Objects.equals(((Map.Entry) o).getValue(), d);
    }

    public Integer a() {
        return b;
    }

    public Long b() {
        return d;
    }

    @Override
    public int hashCode() {
        // The sum of the two site results wraps on int overflow.
        return site$0(b) + site$1(d);
    }

    public Long a(Long value) {
        // d changes before the write-through, so if site$2 throws, this entry already shows the
        // new value.
        this.d = value;
        // The key and new value are passed as Objects; whatever site$2 returns is handed back.
        return site$2(c.a.a, b, value);
    }

    @Override
    public Object setValue(Object o) {
        // A non-Long argument throws ClassCastException here, before d changes.
        return a((Long) o);
    }

    @Override
    public Object getValue() {
        return b();
    }

    @Override
    public Object getKey() {
        return a();
    }

    // Decodes the encoded member reference and binds it as a constant call site.
    private static Object Nj(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int index = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        // state becomes 2 at once, so at most one attempt is made and any failure falls out to
        // BootstrapMethodError.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int hash0 = 0;
                int hash1 = 0;
                int hash2 = 0;
                int hash3 = 0;
                int[] key = new int[4];
                // Characters 0 to 7 of the name, paired low-then-high into four ints, are the key;
                // shorter names throw and reach the catch.
                char[] chars = name.toCharArray();
                key[0] = chars[1] << 16 | chars[0];
                key[1] = chars[3] << 16 | chars[2];
                key[2] = chars[5] << 16 | chars[4];
                key[3] = chars[7] << 16 | chars[6];
                char[] look = encoded.toCharArray();
                int length = look.length;
                // The four words are remixed every eight characters, and each character is XORed
                // with half of one word, so the same name and text always decode alike.
                for (int position = 0; position < length; position++) {
                    if (position % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            hash1 += hash0 + (hash0 << 6 ^ hash0 >> 8) + (key[round % 4] + round);
                            hash0 += hash1 + (hash1 << 6 ^ hash1 >> 8) + (key[round % 4] + round);
                            hash3 += hash2 + (hash2 << 6 ^ hash2 >> 8) + (key[round % 4] + round);
                            hash2 += hash3 + (hash3 << 6 ^ hash3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    switch (position % 8) {
                        case 0:
                            look[position] = (char) (hash0 >> 16 ^ look[position]);
                            break;
                        case 1:
                            look[position] = (char) (hash1 ^ look[position]);
                            break;
                        case 2:
                            look[position] = (char) (hash2 >> 16 ^ look[position]);
                            break;
                        case 3:
                            look[position] = (char) (hash3 ^ look[position]);
                            break;
                        case 4:
                            look[position] = (char) (hash0 >> 16 ^ look[position]);
                            break;
                        case 5:
                            look[position] = (char) (hash1 ^ look[position]);
                            break;
                        case 6:
                            look[position] = (char) (hash2 >> 16 ^ look[position]);
                            break;
                        case 7:
                            look[position] = (char) (hash3 ^ look[position]);
                            break;
                        default:
                            break;
                    }
                }
                // The class name starts at char 2 with its length in char 1; the method name and
                // descriptor follow, as read below.
                Class<?> owner = Class.forName(new String(look, 2, look[1]));
                MethodHandle factory;
                switch (look[0]) {
                    case '\u00b8':
                        factory = lookup.findStatic(owner, new String(look, look[1] + 3, look[look[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(look, look[1] + look[look[1] + 2] + 3,
                                look.length - (look[1] + look[look[1] + 2] + 3)), ci.class.getClassLoader()));
                        break;
                    default:
                        factory = lookup.findVirtual(owner, new String(look, look[1] + 3, look[look[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(look, look[1] + look[look[1] + 2] + 3,
                                look.length - (look[1] + look[look[1] + 2] + 3)), ci.class.getClassLoader()));
                        break;
                }
                // Fits the handle to the requested type; a mismatch throws and ends in the failure
                // path.
                handle = factory.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            // The fixed target means the decoding runs once per linked site.
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Produces an int for an object, used for the key, via cell 0 and type (Object)int.
     */
    private static int site$0(Object p0) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The exact (Object)int shape must match type$1 or invokeExact throws.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle, or its failure, for all three sites.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ci.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shared by site$0 and site$1, though each keeps its own cell.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same shape as site$0 but cell 2, so the key and value sites link separately; used on d.
     */
    private static int site$1(Object p0) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The write-through site: three Object arguments, a Long result, cell 3.
     */
    private static Long site$2(Object p0, Object p1, Object p2) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Long.class, parameters);
    }

    // Lazily linked call sites, one cell per dynamic call.
    private static final class Linkage$ {
        /**
         * Cell 0 is site$0, 1 the bootstrap handle, 2 site$1, 3 site$2.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // The first outcome stored for a cell stays; later calls get that stored outcome back.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The result must be a CallSite whose target type equals arguments[2], else linking fails.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps reflective lookup failures to the matching LinkageError, keeping a LinkageError
         * cause if one is present.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows without wrapping and without a checked-exception declaration.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Holds one Integer key and Double value taken from a bU iterator, and its setValue also writes
 * the new value through to the map reached from that iterator. The constructor value stays in the
 * final field a, while d holds the current value. getValue, equals and hashCode read d, and
 * setValue replaces it. hashCode and the write-back go through call sites linked lazily by the BJ
 * bootstrap. Those sites are cached per slot in Linkage$.cells, which every instance of this class
 * shares.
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

class bV implements Map.Entry {
    /**
     * Starts equal to a and is changed only by a(Double).
     */
    private Double d;
    /**
     * The value at creation. Unlike d, it does not follow setValue.
     */
    final Double a;
    final Integer b;
    /**
     * The iterator that produced this entry. Its a.a is the receiver for the write-back.
     */
    final bU c;

    bV(bU iterator, Double value, Integer key) {
        this.c = iterator;
        this.a = value;
        this.b = key;
        this.d = this.a;
    }

    @Override
    public boolean equals(Object o) {
        // Compares against d rather than a, so after setValue the entry equals entries holding the
        // new value. A null key or value matches only null, by Objects.equals.
        return o instanceof Map.Entry
            && java.util.Objects.equals(((Map.Entry)o).getKey(), b)
            && java.util.Objects.equals(((Map.Entry)o).getValue(), d);
    }

    public Integer a() {
        return b;
    }

    public Double b() {
        return d;
    }

    @Override
    public int hashCode() {
        // Adds the ints that the slot 0 and slot 2 sites return for the key and the current value.
        // The sum wraps on overflow.
        return site$0(b) + site$1(d);
    }

    /**
     * Stores the new value in this entry and writes it through to the backing map.
     *
     * @param value the new value
     * @return the result of the map update
     */
    public Double a(Double value) {
        // d changes before the map is updated, so if the update throws, this entry already reports
        // the new value.
        this.d = value;
        // The result is whatever the slot 3 site returns for (c.a.a, key, value).
        return site$2(c.a.a, b, value);
    }

    @Override
    public Object setValue(Object value) {
        // The cast throws ClassCastException for a non-Double argument before d or the map
        // changes. A null argument passes the cast.
        return a((Double) value);
    }

    @Override
    public Object getValue() {
        return b();
    }

    @Override
    public Object getKey() {
        return a();
    }

    // Bootstrap for the linked call sites: decodes the owner, member name and descriptor from the data string.
    private static Object BJ(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        int i = 0;
        Object o = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                // Set to 2 up front, so any exception makes the continue end the loop and reach
                // the BootstrapMethodError. The body runs at most once.
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] seeds = new int[4];
                char[] nameChars = name.toCharArray();
                // Four seeds come from the first eight chars of name, high half from the odd
                // index. A name shorter than eight chars fails here.
                seeds[0] = nameChars[1] << 16 | nameChars[0];
                seeds[1] = nameChars[3] << 16 | nameChars[2];
                seeds[2] = nameChars[5] << 16 | nameChars[4];
                seeds[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = data.toCharArray();
                int length = chars.length;
                // Decodes data in place, one char at a time. Each group of eight indexes shares
                // one accumulator state, remixed at indexes 0, 8, 16 and so on.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        // Each remix applies 48 rounds, and round % 4 uses every seed twelve
                        // times. The int sums wrap on overflow.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (seeds[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (seeds[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (seeds[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (seeds[round % 4] + round);
                        }
                    }
                    // mixA and mixC supply their upper 16 bits through >> 16 and the char cast.
                    // mixB and mixD supply their lower 16 bits.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (mixA >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (mixB ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (mixC >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (mixD ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (mixA >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (mixB ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (mixC >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (mixD ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // chars[1] is the owner name length, and the owner name starts at index 2. With
                // chars[1] = 4, the owner is chars 2..5.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    // 184 is the invokestatic opcode
                    case '\u00b8':
                        // The member name length is at chars[1] + 2 and the name follows it. The
                        // descriptor fills the rest. With chars[1] = 4 and a length of 2 at index
                        // 6, the name is chars 7..8 and the descriptor starts at 9.
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bV.class.getClassLoader()));
                        break;
                    default:
                        // Any kind char other than the invokestatic value finds a virtual method,
                        // so the receiver becomes the handle's first argument.
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bV.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the requested site type. If no conversion fits, it throws
                // and ends in BootstrapMethodError.
                handle = found.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 caches the (Object) to int site applied to the key. A LinkageError from linking is
     * stored and rethrown on every later call.
     */
    private static int site$0(Object key) {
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
            // invokeExact requires the argument and result types to match type$1 exactly, hence
            // the Object parameter and the (int) cast.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle that all three sites use to link. A failed lookup is
     * converted by failure and stored.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(bV.class, "", type$0()), null);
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

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Slot 2 uses the same (Object) to int type as slot 0, applied to the current value.
     */
    private static int site$1(Object value) {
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
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 3 declares map, key and value as Object to match type$2 exactly for invokeExact. Its
     * Double result is what setValue returns.
     */
    private static Double site$2(Object map, Object key, Object value) {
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
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(map, key, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Double.class, parameters);
    }

    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells;

        static {
            // Four slots: 0, 2 and 3 for the call sites and 1 for the bootstrap handle.
            cells = new AtomicReferenceArray<>(4);
        }

        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, final Object result, final LinkageError error) {
            // Only the first stored outcome survives a race, so every thread gets the same site or
            // the same error for a slot.
            cells.compareAndSet(cell, null, new Linkage$(result, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(final MethodHandle mh, final Object... args) {
            try {
                final Object result = mh.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a result that is not a CallSite or whose target type differs from
                // args[2]. The catch below wraps either case in BootstrapMethodError.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle mh, final Object... args) {
            try {
                // Requires a Lookup first parameter and at least two parameters. The identity
                // handle then checks that the result has the class in args[2].
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a failed reflective lookup into the matching LinkageError.
         *
         * @param ex the ReflectiveOperationException caught by a failed reflective operation.
         * @return LinkageError to be rethrown
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            // a LinkageError cause is returned as it is
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // Starts from the general IncompatibleClassChangeError, and a matching subtype check
            // below replaces it. For example, IllegalAccessException gives IllegalAccessError.
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the underlying cause when there is one, otherwise the exception itself.
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Erasure makes this cast a no-op, so checked throwables leave undeclared and
            // unwrapped.
            throw (T) t;
        }
    }
}

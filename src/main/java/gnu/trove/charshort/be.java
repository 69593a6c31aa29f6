/*
 * Holds one key/value pair handed out by bd: the boxed float key, the byte value as first read,
 * and a current value that setValue replaces. Equality compares the key and current value with any
 * Map.Entry, treating nulls safely. hashCode and write-back go through call sites that are linked
 * on first use. A write passes the map reached through the owning iterator, the key and the new
 * value to site$2, and returns that call's result. Linking follows the same scheme as in bd: Es
 * decodes each target and Linkage$ keeps four cells.
 */
package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A raw Map.Entry. getKey, getValue and setValue delegate to a(), b() and a(Byte).
 */
class be implements Map.Entry{

    /**
     * The current value. It starts as the constructor's value and is replaced on every write.
     */
    private Byte d;
    /**
     * The value as first read, which never changes afterwards, unlike d.
     */
    final Byte a;
    final Float b;
    /**
     * The owning iterator; c.a.a is the first argument of the write-back call.
     */
    final bd c;

    be(bd it, Byte value, Float key){
        this.c = it;
        this.a = value;
        this.b = key;
        this.d = this.a;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares against the current value d, not the original a. Objects.equals lets a null key
        // or value match only null.
        return ( obj instanceof Map.Entry ) && java.util.Objects.equals(((Map.Entry)obj).getKey(), this.b) && java.util.Objects.equals(((Map.Entry)obj).getValue(), this.d);
    }

    public Float a(){
        return this.b;
    }

    public Byte b(){
        return this.d;
    }

    @Override
    public int hashCode() {
        // The sum of two linked int results, key first and current value second; overflow wraps.
        // Both calls receive the boxed objects, which may be null.
        return site$0(b) + site$1(d);
    }

    public Byte a(Byte value){
        // d changes before the write-back, so if site$2 throws, this entry already reports the new
        // value.
        this.d = value;
        // Returns whatever site$2 yields, not the field a.
        return site$2(c.a.a, b, value);
    }

    @Override
    public Object setValue(Object value) {
        // A non-Byte argument fails this cast with ClassCastException before anything changes;
        // null passes through.
        return a((Byte)value);
    }

    @Override
    public Object getValue() {
        return b();
    }

    @Override
    public Object getKey(){
        return a();
    }

    /**
     * Bootstrap: decodes the owner class, member name and descriptor packed in {@code spec}
     * with a key taken from the first eight chars of {@code name}, then links a static or
     * virtual handle. Only one attempt is made.
     */
    @SuppressWarnings("unused")
    private static Object Es(MethodHandles.Lookup lookup, String name, MethodType type, String spec) {
        // state becomes 2 at once, so a single attempt is made. Any exception ends in a
        // BootstrapMethodError that drops its cause.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // key[0] is built from name chars 1 and 0, with char 1 in the high 16 bits. The
                // other three words follow the same pattern, so the name needs at least eight
                // chars.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = spec.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // The four mix values persist across blocks, and each block of eight chars
                    // first advances them by 48 rounds.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Within one block, positions 4..7 XOR with the same keystream values as
                    // positions 0..3, because the mix values only change between blocks.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (mix0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (mix1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (mix2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (mix3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (mix0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (mix1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (mix2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (mix3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // The owner length is chars[1]. For chars[1] = 4, the owner is chars 2..5,
                // chars[6] holds the member length m, the name starts at 7, and the descriptor
                // starts at 7 + m.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // first char is the invoke opcode, 0xb8 being invokestatic
                switch (chars[0]) {
                    // Char 0xb8 selects findStatic; every other char selects findVirtual.
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), be.class.getClassLoader()));
                        break;
                    default:
                        // A virtual handle takes the receiver as its first parameter, ahead of the
                        // descriptor's own parameters.
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), be.class.getClassLoader()));
                        break;
                }
                // A mismatch the adapter cannot bridge throws here and is reported as
                // BootstrapMethodError.
                handle = found.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            // A ConstantCallSite keeps one target for good, so each site is linked only once.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /** Invokes the call site linked in cell 0. */
    private static int site$0(Object key) {
        // site$0 uses cell 0. It shares type$1 with site$1, but each has its own cell and so its
        // own linked target.
        Linkage$ link = Linkage$.cells.get(0);
        if (link == null) {
            try {
                link = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(),
                    "", type$1(), ""), null);
            } catch (LinkageError t) {
                link = Linkage$.keep(0, null, t);
            }
        }
        try {
            // invokeExact requires exactly (Object)int; changing the cast to Integer would fail at
            // run time.
            return (int) ((CallSite) link.get()).getTarget().invokeExact(key);
        } catch (Throwable t) {
            // Throwables from the target pass unchanged, checked ones included.
            throw Linkage$.pass(t);
        }
    }

    /** Holder for the bootstrap handle shared by the call sites of this class. */
    private static MethodHandle handle$0() {
        // Cell 1 holds the bootstrap handle used by all three sites of this class.
        Linkage$ link = Linkage$.cells.get(1);
        if (link == null) {
            try {
                link = Linkage$.keep(1, MethodHandles.lookup()
                    .findStatic(be.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                // A NoSuchMethodException becomes NoSuchMethodError and an IllegalAccessException
                // becomes IllegalAccessError, so the failure caches like any LinkageError.
                link = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError t) {
                link = Linkage$.keep(1, null, t);
            }
        }
        return (MethodHandle) link.get();
    }

    /** Bootstrap type for {@link #handle$0}. */
    private static MethodType type$0() {
        // Lookup, name, type and spec string in, Object out: the same shape as Es.
        Class<?>[] args = new Class[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        };
        return MethodType.methodType(Object.class, args);
    }

    /** Call site type for {@link #site$0} and {@link #site$1}. */
    private static MethodType type$1() {
        // One Object in, int out. hashCode adds the two results, so both sites must keep this
        // shape.
        Class<?>[] args = new Class[] {Object.class};
        return MethodType.methodType(int.class, args);
    }

    /** Invokes the call site linked in cell 2. */
    private static int site$1(Object value) {
        Linkage$ link = Linkage$.cells.get(2);
        if (link == null) {
            try {
                link = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(),
                    "", type$1(), ""), null);
            } catch (LinkageError t) {
                link = Linkage$.keep(2, null, t);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /** Invokes the call site linked in cell 3. */
    private static Byte site$2(Object owner, Object key, Object newValue) {
        // Cell 3 holds the write-back site; the array has four cells because of it.
        Linkage$ link = Linkage$.cells.get(3);
        if (link == null) {
            try {
                link = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(),
                    "", type$2(), ""), null);
            } catch (LinkageError t) {
                link = Linkage$.keep(3, null, t);
            }
        }
        try {
            // Three Object arguments and a Byte result must match type$2 exactly.
            return (Byte) ((CallSite) link.get()).getTarget().invokeExact(owner, key, newValue);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /** Call site type for {@link #site$2}. */
    private static MethodType type$2() {
        Class<?>[] args = new Class[] {Object.class, Object.class, Object.class};
        return MethodType.methodType(Byte.class, args);
    }

    /** Call site linking cells and the utilities which fill them. */
    private static final class Linkage$ {

        /** Linked cells, {@code null} until first use. */
        static final AtomicReferenceArray<Linkage$> cells =
            new AtomicReferenceArray<Linkage$>(4);

        /** The linked value, or {@code null} on failure. */
        final Object value;
        /** The linkage failure, or {@code null}. */
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            // keep is always called with either a value and a null error or a null value and an
            // error, so get() only needs to test error.
            this.value = value;
            this.error = error;
        }

        /** Stores the cell if still empty and returns whatever the cell holds. */
        static Linkage$ keep(int cellIndex, Object value, LinkageError error) {
            cells.compareAndSet(cellIndex, null, new Linkage$(value, error));
            // Reading back after the swap returns the winner's entry even when this thread lost
            // the race.
            return cells.get(cellIndex);
        }

        /** Returns the linked value, rethrowing a recorded failure. */
        Object get() {
            // A cached failure is rethrown on every call, always as the same error object.
            if (error != null) throw error;
            return value;
        }

        /** Guard a site construction, checking its method type. */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap's result must be a CallSite whose target type equals arguments[2];
                // an adaptable but different type is still refused.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                // Errors pass through unwrapped, and anything else is wrapped once in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /** Invoke at constant call site construction time, typecasting the result. */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only a bootstrap whose first parameter is a Lookup and that has at least
                // two parameters. Its result passes through an identity handle of the class in
                // arguments[2], which casts it.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /** Map a reflection-failed exception to a linkage failure. */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // The later instanceof tests override the IncompatibleClassChangeError default. The
            // cause is set to the original exception or to its own cause.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error;
        }

        /** Rethrows any throwable without declaring it. */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is erased at run time, so this cast never fails and the original throwable leaves
            // unchanged.
            throw (T) thrown;
        }
    }
}

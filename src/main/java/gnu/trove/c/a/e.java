/*
 * An open-addressing hash set of byte values. Values live in b and each slot's state in the
 * inherited q_2 array: 0 is free, 1 is full and 2 is a slot that lookups skip but inserts may
 * reuse. d(byte) finds a value and e(byte) inserts one. Both start at the hashed slot and fall
 * back to a backward double-hashing probe. The hash, and the constructors' handling of a nonzero
 * no-entry value, go through call sites that are linked lazily and cached in Linkage$.cells. A
 * failed link is cached too and rethrown on each later use.
 */
package gnu.trove.c.a;

import gnu.trove.c.a_2;
import gnu.trove.g.h;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

abstract public class e extends ab {

    static final long a = 1L;

    /**
     * the set of bytes
     */
    public transient byte[] b;

    /**
     * The no-entry value, returned by a() and written into b by e_ when a slot is cleared.
     */
    protected byte c;
    /**
     * Set by e(byte) on each insert attempt. It is true only when the value went into a slot in
     * state 0, and stays false when the value was already present or a state-2 slot was reused.
     */
    protected boolean d;

    /**
     * Creates a new instance using the shared default no-entry value.
     */
    public e() {
        super();
        this.c = a_2.c_3;

        // Skipped when c is zero, since a new byte array already holds zero in every slot;
        // otherwise b and c go to a linked call site.
        if (this.c != 0) {
            site$0(b, this.c);
        }
    }

    /**
     * Creates a new instance using the shared default no-entry value.
     *
     * @param initialCapacity an <code>int</code> value
     */
    public e(int initialCapacity) {
        super(initialCapacity);
        this.c = a_2.c_3;

        if (this.c != 0) {
            site$1(b, this.c);
        }
    }

    /**
     * Creates a new instance using the shared default no-entry value.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor      a <code>float</code> value
     */
    public e(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        this.c = a_2.c_3;

        if (this.c != 0) {
            site$2(b, this.c);
        }
    }

    /**
     * Creates a new instance with the given no-entry value.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor      a <code>float</code> value
     * @param noEntryValue    a <code>byte</code> value that represents null
     */
    public e(int initialCapacity, float loadFactor, byte noEntryValue) {
        super(initialCapacity, loadFactor);
        this.c = noEntryValue;

        if (this.c != 0) {
            site$3(b, this.c);
        }
    }

    public byte a() {
        return c;
    }

    @Override
    protected int b_(int initialCapacity) {
        // b is replaced by a fresh array of the capacity the superclass returns, dropping any
        // earlier values. The probe code indexes b and q_2 with the same slot number.
        int capacity = super.b_(initialCapacity);
        b = new byte[capacity];
        return capacity;
    }

    /**
     * Returns <tt>true</tt> if this set contains the specified element.
     *
     * @param val value to be checked for containment in this set
     * @return <tt>true</tt> if this set contains the specified element
     */
    public boolean a(byte val) {
        // d returns -1 when the value is absent and a slot index of zero or more when present.
        return 0 <= d(val);
    }

    public boolean a(h procedure) {
        // Only slots in state 1 are passed to the procedure. The scan runs from the last slot down
        // to 0 and stops at the first false.
        byte[] states = this.q_2;
        byte[] values = this.b;
        for (int index = values.length; index-- > 0; ) {
            if (states[index] == 1 && !procedure.a(values[index])) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void e_(int index) {
        // The slot's value is reset to the no-entry value before the superclass updates its state.
        b[index] = this.c;
        super.e_(index);
    }

    protected int d(byte val) {
        byte[] states = this.q_2;
        byte[] set = this.b;
        int length = states.length;
        // Masking off the sign bit keeps the modulo nonnegative. For example, a hash of -5 becomes
        // 2147483643 before the % length.
        int hash = site$4(val) & 0x7fff_ffff;
        int index = hash % length;
        byte cur = states[index];
        // A free first slot ends the search, because no insert could have probed past it.
        if (cur == 0) {
            return -1;
        }
        if (cur == 1 && set[index] == val) {
            return index;
        }
        // The first slot is occupied by another value or is in state 2, so the search continues
        // along the probe chain.
        return a(val, index, hash, cur);
    }

    int a(byte val, int index, int hash, byte state) {
        int length = this.b.length;
        // The step depends on the hash and relies on length being greater than 2. With length 11
        // and hash 25: the start is 25 % 11 = 3 and the step is 1 + 25 % 9 = 8. The probe then
        // visits 3-8+11 = 6, then 6-8+11 = 9, and so on.
        int reprobe = 1 + (hash % (length - 2));
        int i = index;
        do {
            // The probe walks backward and wraps below zero by adding length. It stops at a free
            // slot, a match, or on returning to the start slot.
            index -= reprobe;
            if (index < 0) {
                index += length;
            }
            state = q_2[index];
            if (state == 0) {
                return -1;
            } else if (val == this.b[index] && state != 2) {
                return index;
            }
        } while (index != i);
        return -1;
    }

    protected int e(byte val) {
        int hash = site$5(val) & 0x7fff_ffff;
        int index = hash % q_2.length;
        byte cur = q_2[index];
        // d is cleared on every call so it reports only this insert.
        d = false;
        if (cur == 0) {
            d = true;
            a(index, val);
            return index;       // empty, all done
        }
        if (cur == 1 && this.b[index] == val) {
            // The result is negative when the value is present: index 0 gives -1 and index 5 gives
            // -6, so a caller recovers the slot as -result - 1.
            return -index - 1;   // already stored
        }
        return b(val, index, hash, cur);
    }

    int b(byte val, int index, int hash, byte state) {
        int length = this.b.length;
        // Same step rule as the lookup, so inserts place values on the chain a later lookup will
        // follow.
        int reprobe = 1 + (hash % (length - 2));
        int firstRemoved = -1;
        int i = index;
        do {
            // A removed cell just means that an object was once stored here.
            if (state == 2 && firstRemoved == -1) {
                // Only the first state-2 slot is kept. It is used only after the chain reaches a
                // free slot, which shows the value is not stored further along.
                firstRemoved = index;
            }

            index -= reprobe;
            if (index < 0) {
                index += length;
            }

            state = q_2[index];
            if (state == 0) {
                // if there is a removed cell earlier on, return that index instead
                if (firstRemoved != -1) {
                    // d stays false here because no free slot was used up.
                    a(firstRemoved, val);
                    return firstRemoved;
                } else {
                    // otherwise, return the index of this free cell
                    d = true;
                    a(index, val);
                    return index;
                }
            } else if (state == 1 && this.b[index] == val) {
                return -index - 1;
            }
            // Detect loop
        } while (index != i);

        // Looped back to the group we started with.
        // If a removed cell was seen, return that index. Otherwise, throw.
        if (firstRemoved != -1) {
            a(firstRemoved, val);
            return firstRemoved;
        } else {
            // Every slot on the probe cycle is full and none is in state 2, so the value cannot be
            // placed.
            throw new IllegalStateException(g$N.e(""));
        }
    }

    /**
     * Stores the value and marks the slot full. Callers must pass an index taken from the probe.
     */
    void a(int index, byte val) {
        b[index] = val;
        q_2[index] = 1;
    }

    /**
     * Decodes the owner class, method name and descriptor of a call site and binds its target.
     */
    private static Object MF(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // Any exception, including a name shorter than eight chars or malformed decoded data,
        // becomes a BootstrapMethodError with no cause.
        try {
            int[] idx = new int[4];
            int w, x, y, z;
            final char chars[] = name.toCharArray();
            w = 0;
            x = 0;
            y = 0;
            z = 0;
            // Two chars of name are packed into each int, the lower-index char in the low 16 bits.
            idx[0] = chars[1] << 16 | chars[0];
            idx[1] = chars[3] << 16 | chars[2];
            idx[2] = chars[5] << 16 | chars[4];
            idx[3] = chars[7] << 16 | chars[6];
            final char chp[] = encoded.toCharArray();
            final int chl = chp.length;
            for (int i = 0; i < chl; i++) {
                // Every eight chars, 48 mixing rounds advance the four state words y, z, w and x.
                // Each round adds the key word idx[j % 4] plus j.
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        y +=
                            z +
                            (z << 6 ^ z >> 8) +
                            (idx[j % 4] + j);
                        z +=
                            y +
                            (y << 6 ^ y >> 8) +
                            (idx[j % 4] + j);
                        w +=
                            x +
                            (x << 6 ^ x >> 8) +
                            (idx[j % 4] + j);
                        x +=
                            w +
                            (w << 6 ^ w >> 8) +
                            (idx[j % 4] + j);
                    }
                }
                // Each char is XORed with one state word, chosen by position in the group of
                // eight. The z and x words are shifted down 16 bits first, and the result keeps
                // only the low 16 bits.
                switch (i % 8) {
                    case 0:
                        chp[i] ^= z >> 16; break;
                    case 1:
                        chp[i] ^= y; break;
                    case 2:
                        chp[i] ^= x >> 16; break;
                    case 3:
                        chp[i] ^= w; break;
                    case 4:
                        chp[i] ^= z >> 16; break;
                    case 5:
                        chp[i] ^= y; break;
                    case 6:
                        chp[i] ^= x >> 16; break;
                    case 7:
                        chp[i] ^= w; break;
                }
            }
            char[] data = chp;
            // After decoding, data[1] is the length of the owner class name that starts at
            // data[2]. The char at data[1] + 2 is the length of the method name that follows, and
            // the rest is the method descriptor.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle handle;
            // A leading char of 184 selects a static lookup; any other value selects a virtual
            // one.
            switch (data[0]) {
                case 184:
                    handle = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), e.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), e.class.getClassLoader()));
                    break;
            }
            // asType adapts the handle to the requested type, so Linkage$.site's type check sees
            // an exact match.
            return new ConstantCallSite(handle.asType(type));
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
    }

    private static void site$0(byte[] array, byte value) {
        // Cell 0 belongs to this site. Cells 0 to 6 are split among site$0 to site$5 and handle$0,
        // matching the size of cells.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                // The error is cached, so every later call rethrows the same LinkageError from get
                // without linking again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(array, value);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable unchanged, even a checked one, without declaring it.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // type$0 matches MF's parameter and return types.
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(e.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before being
                // cached.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?> parameters[] = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?> parameters[] = {
                byte[].class,
                byte.class
        };
        return MethodType.methodType(void.class, parameters);
    }

    private static void site$1(byte[] array, byte value) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(array, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static void site$2(byte[] array, byte value) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(array, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static void site$3(byte[] array, byte value) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(array, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The byte argument is widened to int; the int result becomes the hash used by d.
     */
    private static int site$4(int value) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?> parameters[] = {
                int.class
        };
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * The insert path's hash, linked separately in cell 6 with the same type as site$4.
     */
    private static int site$5(int value) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Holds the linked target or the linkage error of each call site.
     */
    private static final class Linkage$ {

        /**
         * One slot per call site. A slot stays null until its first link attempt.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {this.value = value; this.error = error;}

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet makes the first stored result win when threads race; every caller gets
            // back that stored result.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked object, or throws the cached linkage error.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the requested MethodType, so the target's type must equal it
                // exactly.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. Its result
                // is passed through an identity handle for the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is
            // the default, and the later checks replace it with the error type that matches the
            // exception.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
            // The new error's cause is the exception's own cause when it has one, else the
            // exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

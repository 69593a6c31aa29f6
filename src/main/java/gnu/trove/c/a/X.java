/*
 * Keeps a set of primitive long values in open-addressing hash tables: values in b and per-slot
 * states in the inherited q_2, where 0 is free, 1 is full and 2 is removed. Lookup (t_) and the
 * two insert paths (c, d) hash a value through lazily linked call sites, start at hash % capacity,
 * and on collision step backward by a stride of 1 + hash % (length - 2), wrapping past zero.
 * Inserts return a fresh slot as its index and an existing value as -index - 1, and set e only
 * when a free slot was used. The no-entry value c and the int d follow the superclass data in the
 * external form.
 */
package gnu.trove.c.a;

import gnu.trove.g.aa;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class X extends ab {
    static final long a = 1;
    /**
     * Slot-parallel to q_2 and sized in b_, so b.length must equal q_2.length for t_ and the probe
     * helpers, which read one or the other length.
     */
    public transient long[] b;
    /**
     * The value written into a vacated slot by e_; it stays 0 unless the four-argument constructor
     * or readExternal sets it.
     */
    protected long c = 0;
    /**
     * Only stored, returned by b() and serialized in the shown code.
     */
    protected int d = 0;
    /**
     * Set by c and d: true only when the insert filled a slot in state 0, and false when it reused
     * a removed slot or found the value already present.
     */
    protected boolean e;

    // Decodes the encoded target description and binds the resolved method as a constant call site.
    private static Object Gq(MethodHandles.Lookup lookup, String description, MethodType type, String hex) {
        Object obj = null;
        Exception failure = null;
        boolean loop = false;
        // The loop runs its body once, because loop is set true on entry; any exception in that
        // pass leads to the BootstrapMethodError below.
        while (!loop) {
            try {
                loop = true;
                int key_0 = 0;
                int key_1 = 0;
                int key_2 = 0;
                int key_3 = 0;
                int keys[] = new int[4];
                char chars[] = description.toCharArray();
                // Packs pairs of chars into four 32-bit key words, so description needs at least
                // eight chars or the indexing throws and is caught.
                keys[0] = (chars[1] << 16) | chars[0];
                keys[1] = (chars[3] << 16) | chars[2];
                keys[2] = (chars[5] << 16) | chars[4];
                keys[3] = (chars[7] << 16) | chars[6];
                char data[] = hex.toCharArray();
                int length = data.length;
                for (int i = 0; i < length; i++) {
                    // Every eight chars the four running accumulators are stirred for 48 rounds
                    // with keys[k % 4] + k mixed in; they carry over from block to block.
                    if (i % 8 == 0) {
                        for (int k = 0; k <= 47; k++) {
                            key_1 += key_0 + ((key_0 << 6) ^ (key_0 >> 8)) + (keys[k % 4] + k);
                            key_0 += key_1 + ((key_1 << 6) ^ (key_1 >> 8)) + (keys[k % 4] + k);
                            key_3 += key_2 + ((key_2 << 6) ^ (key_2 >> 8)) + (keys[k % 4] + k);
                            key_2 += key_3 + ((key_3 << 6) ^ (key_3 >> 8)) + (keys[k % 4] + k);
                        }
                    }
                    // Each char is XORed with the low 16 bits of one accumulator; cases 0, 2, 4
                    // and 6 use the upper half through the shift by 16.
                    switch (i % 8) {
                        case 0:
                            data[i] = (char) (data[i] ^ (key_0 >> 16));
                            break;
                        case 1:
                            data[i] = (char) (data[i] ^ key_1);
                            break;
                        case 2:
                            data[i] = (char) (data[i] ^ (key_2 >> 16));
                            break;
                        case 3:
                            data[i] = (char) (data[i] ^ key_3);
                            break;
                        case 4:
                            data[i] = (char) (data[i] ^ (key_0 >> 16));
                            break;
                        case 5:
                            data[i] = (char) (data[i] ^ key_1);
                            break;
                        case 6:
                            data[i] = (char) (data[i] ^ (key_2 >> 16));
                            break;
                        case 7:
                            data[i] = (char) (data[i] ^ key_3);
                            break;
                        default:
                            break;
                    }
                }
                // Layout after the XOR pass: data[0] is a kind flag and data[1] the class-name
                // length, with the name starting at index 2; next come one length char, the method
                // name, and a method descriptor filling the rest.
                Class<?> c = Class.forName(new String(data, 2, data[1]));
                // A flag of 184 selects findStatic, any other flag findVirtual; the descriptor is
                // resolved with X's class loader.
                MethodHandle bootstrap = data[0] != 184 ? lookup.findVirtual(c, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - ((data[1] + data[data[1] + 2]) + 3)), X.class.getClassLoader())) : lookup.findStatic(c, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - ((data[1] + data[data[1] + 2]) + 3)), X.class.getClassLoader()));
                // asType adapts the handle to the requested call type; an incompatible type throws
                // and ends the pass like any other failure.
                return new ConstantCallSite(bootstrap.asType(type));
            } catch (Exception ex) {
                failure = ex;
            }
        }
        throw new BootstrapMethodError();
    }

    private static int site$0(long x) {
        // Slot 0 caches the call site, so bootstrapping runs on the first call only; a
        // LinkageError is cached as well and rethrown on every later call.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // keep stores with compareAndSet, so if threads race, every thread uses whichever
                // result was stored first.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (long)int, which Linkage$.site
            // checks before the site is cached.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(x);
        } catch (Throwable e) {
            // Rethrows whatever the target throws, unchecked and unwrapped.
            throw Linkage$.pass(e);
        }
    }

    private static MethodHandle handle$0() {
        // Slot 1 holds the bootstrap handle shared by all three call sites.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(X.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached like the others.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameter list of Gq: lookup, name, call type and a string, returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] clsArr = new Class[4];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        clsArr[3] = String.class;
        return MethodType.methodType(Object.class, clsArr);
    }

    private static MethodType type$1() {
        return MethodType.methodType(Integer.TYPE, Long.TYPE);
    }

    /**
     * Same as site$0 on slot 2; each hashing path links its own call site.
     */
    private static int site$1(long x) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(x);
        } catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    /**
     * Same as site$0 on slot 3.
     */
    private static int site$2(long x) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(x);
        } catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    public X() {
    }

    public X(int initialCapacity) {
        super(initialCapacity);
    }

    public X(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /**
     * noEntryValue becomes c, used to blank vacated slots; modCount is only stored in d.
     */
    public X(int initialCapacity, float loadFactor, long noEntryValue, int modCount) {
        super(initialCapacity, loadFactor);
        this.c = noEntryValue;
        this.d = modCount;
    }

    public long a() {
        return this.c;
    }

    public int b() {
        return this.d;
    }

    @Override
    protected int b_(int initialCapacity) {
        // The values array gets the same capacity the superclass returns, keeping b and q_2
        // slot-aligned.
        int capacity = super.b_(initialCapacity);
        this.b = new long[capacity];
        return capacity;
    }

    /**
     * True when a probe finds val in a full slot.
     */
    public boolean a(long val) {
        return t_(val) >= 0;
    }

    /**
     * Walks from the highest index down and visits only full slots; stops with false as soon as
     * procedure returns false, and returns true for an empty set.
     */
    public boolean a(aa procedure) {
        byte[] states = this.q_2;
        long[] values = this.b;
        int length = values.length;
        while (length-- > 0) {
            if (states[length] == 1 && !procedure.a(values[length])) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void e_(int index) {
        // Resets the slot's value to c before handing the index on to the superclass.
        this.b[index] = this.c;
        super.e_(index);
    }

    protected int t_(long val) {
        byte[] states = this.q_2;
        long[] values = this.b;
        int length = states.length;
        // Masking the sign bit keeps the remainder a valid index; for example, a hash of -5
        // becomes 2147483643.
        int hash = site$0(val) & Integer.MAX_VALUE;
        int i = hash % length;
        byte state = states[i];
        // A free start slot ends the search, because an insert would have placed val no later than
        // the first free slot on its probe path.
        if (state == 0) {
            return -1;
        }
        // A removed slot or a different value means val may lie further along the probe path.
        if (state != 1 || values[i] != val) {
            return a(val, i, hash, state);
        }
        return i;
    }

    int a(long val, int index, int hash, byte state) {
        int length = this.b.length;
        // The stride lies between 1 and length - 2, so it is never zero; for length 11 and hash 30
        // it is 1 + 30 % 9 = 4, and from start 8 the probes visit 4, 0, then -4 + 11 = 7.
        int probe = 1 + (hash % (length - 2));
        int loopIndex = index;
        do {
            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = this.q_2[index];
            if (state == 0) {
                return -1;
            }
            // A free slot has already returned, so this matches only full slots; removed slots may
            // still hold a stale equal value.
            if (val == this.b[index] && state != 2) {
                return index;
            }
        } while (index != loopIndex);
        return -1;
    }

    /**
     * Returns the index where val was stored, or -index - 1 when it is already present; for
     * example, an existing value at slot 3 gives -4.
     */
    protected int c(long val) {
        int hash = site$1(val) & Integer.MAX_VALUE;
        int index = hash % this.q_2.length;
        byte state = this.q_2[index];
        // Cleared first so a stale true from an earlier insert cannot leak through.
        this.e = false;
        if (state == 0) {
            this.e = true;
            a(index, val);
            return index;
        } else if (state == 1 && this.b[index] == val) {
            return (-index) - 1;
        } else {
            return b(val, index, hash, state);
        }
    }

    int b(long val, int index, int hash, byte state) {
        int length = this.b.length;
        int probe = 1 + (hash % (length - 2));
        int loopIndex = index;
        int firstRemoved = -1;
        do {
            // Remembers the first removed slot, which may be the start slot since its state is
            // passed in, but keeps probing so that a copy of val further along is still found.
            if (state == 2 && firstRemoved == -1) {
                firstRemoved = index;
            }
            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = this.q_2[index];
            if (state == 0) {
                // Reaching a free slot proves val is absent, so the earlier removed slot is reused
                // and e stays false.
                if (firstRemoved != -1) {
                    a(firstRemoved, val);
                    return firstRemoved;
                }
                this.e = true;
                a(index, val);
                return index;
            } else if (state == 1 && this.b[index] == val) {
                return (-index) - 1;
            }
        } while (index != loopIndex);
        // After a full cycle without a free slot, a removed slot is still usable.
        if (firstRemoved != -1) {
            a(firstRemoved, val);
            return firstRemoved;
        }
        // Reached when every slot on the probe cycle is full with other values.
        throw new IllegalStateException(g$N.e(""));
    }

    /**
     * Stores the value and marks the slot full without touching e.
     */
    void a(int index, long val) {
        this.b[index] = val;
        this.q_2[index] = 1;
    }

    /**
     * Same contract and return encoding as c, written as a single method.
     */
    protected int d(long val) {
        byte[] states = this.q_2;
        long[] values = this.b;
        int length = states.length;
        int hash = site$2(val) & Integer.MAX_VALUE;
        int i = hash % length;
        byte state = states[i];
        this.e = false;
        if (state == 0) {
            this.e = true;
            values[i] = val;
            states[i] = 1;
            return i;
        } else if (state != 1 || values[i] != val) {
            int probe = 1 + (hash % (length - 2));
            // When the start slot is full with another value, this scan skips full slots until it
            // meets a free slot, a removed slot, or val; it stops only at such a slot.
            if (state != 2) {
                while (true) {
                    i -= probe;
                    if (i < 0) {
                        i += length;
                    }
                    state = states[i];
                    if (state != 1 || values[i] == val) {
                        break;
                    }
                }
            }
            // A removed slot is kept for reuse while probing continues past removed and
            // non-matching slots until a free slot or a full slot holding val.
            if (state == 2) {
                int firstRemoved = i;
                while (true) {
                    if (state == 0) {
                        break;
                    } else if (state != 2 && values[i] == val) {
                        break;
                    } else {
                        i -= probe;
                        if (i < 0) {
                            i += length;
                        }
                        state = states[i];
                    }
                }
                // State 1 here can only be a full slot holding val, so val is already present.
                if (state == 1) {
                    return (-i) - 1;
                }
                // Otherwise the first removed slot takes val, and e stays false.
                values[firstRemoved] = val;
                states[firstRemoved] = 1;
                return firstRemoved;
            } else if (state == 1) {
                return (-i) - 1;
            } else {
                // The scan ended on a free slot, so it is filled and e is set.
                this.e = true;
                values[i] = val;
                states[i] = 1;
                return i;
            }
        } else {
            return (-i) - 1;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A leading 0 byte precedes the superclass data; readExternal must read the fields in the
        // same order: byte, superclass, long c, int d.
        out.writeByte(0);
        super.writeExternal(out);
        out.writeLong(this.c);
        out.writeInt(this.d);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The leading byte is read and discarded.
        in.readByte();
        super.readExternal(in);
        this.c = in.readLong();
        this.d = in.readInt();
    }

    // Lazily linked call sites and handles, cached once per slot.
    private static final class Linkage$ {
        /**
         * Slots 0, 2 and 3 hold call sites; slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(4);
        final LinkageError error;
        final Object value;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // The first stored result wins; a losing thread's result is dropped and the stored one
            // is returned.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is rethrown on every access, so a failed link never retries.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; the target must match it exactly for the
                // invokeExact calls above.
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

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first; the identity handle then
                // casts the bootstrap result to the class in args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is returned as is; otherwise the exception is mapped to
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError for anything else.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked generic cast lets a checked throwable leave without a throws clause;
            // the RuntimeException return type lets callers write throw pass(e).
            throw (T) t;
        }
    }
}

/*
 * Implements the storage for an open-addressed hash set of long values. The values array b runs
 * parallel to the inherited state array q_2, and each slot is FREE (0), FULL (1) or REMOVED (2).
 * Lookup (C_) and the two insert routines (c, d) hash the value to a home slot. When that slot
 * does not settle the question, they step backwards by a double-hash stride, wrapping around the
 * table. Hash codes come from lazily linked method-handle call sites, memoized in a shared
 * four-cell array. Externalization writes the no-entry value and the short d after the superclass
 * state.
 */
package gnu.trove.c.a;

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

abstract public class Z extends ab {
    static final long a = 1L;

    
    /**
     * Value storage, indexed like q_2. It is allocated only in b_, and because it is transient,
     * default Java serialization skips it.
     */
    public transient long[] b;

    
    /**
     * No-entry value. e_ writes it into each slot it clears, and a() returns it.
     */
    protected long c = 0L;

    /**
     * A short set by the four-argument constructor, returned by b() and externalized; nothing else
     * in this class reads it.
     */
    protected short d = 0;

    /**
     * Set by c and d: true only when the value went into a FREE slot, false when it matched an
     * existing entry or reused a REMOVED slot.
     */
    protected boolean e;

    public Z() {
    }

    public Z(int initialCapacity) {
        super(initialCapacity);
    }

    public Z(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /**
     * The no-entry value and d are assigned only after the superclass constructor has finished.
     */
    public Z(int initialCapacity, float loadFactor,
            long noEntryValue, short d) {
        super(initialCapacity, loadFactor);
        this.c = noEntryValue;
        this.d = d;
    }

    public long a() {
        return this.c;
    }

    public short b() {
        return d;
    }

    @Override
    protected int b_(int capacity) {
        int card = super.b_(capacity);
        this.b = new long[card];
        return card;
    }

    
    /**
     * C_ returns -1 for an absent value and a slot index otherwise.
     */
    public boolean a(long key) {
        return C_(key) >= 0;
    }

    
    /**
     * Visits FULL slots from the highest index down and stops at the first false from the
     * procedure, returning false. An empty set returns true.
     */
    public boolean a(gnu.trove.g.aa procedure) {
        byte[] states = q_2;
        long[] values = this.b;
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1 && !procedure.a(values[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void e_(int index) {
        this.b[index] = this.c;
        super.e_(index);
    }

    // slot states: 0 = FREE, 1 = FULL, 2 = REMOVED
    protected int C_(long val) {
        byte[] states = this.q_2;
        long[] set = this.b;
        int length = states.length;
        // Masking the sign bit keeps the modulo non-negative; for example, a hash of 23 in a table
        // of 11 gives home slot 1.
        int hash = site$0(val) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];

        // A FREE home slot proves the value is absent, because every insert path fills the first
        // FREE slot it reaches.
        if (state == 0) {
            return -1;
        }

        if (state == 1 && set[index] == val) {
            return index;
        }

        // The home slot is either REMOVED or FULL with another value, so the search continues
        // along the probe chain.
        return a(val, index, hash, state);
    }

    /**
     * Stride is 1 + hash % (length - 2), so the table needs more than two slots. For hash 23 and
     * length 11 the stride is 1 + 5 = 6, and from slot 1 the chain visits 6, 0, 5 and so on,
     * wrapping below zero. The loop stops at a FREE slot, a matching non-REMOVED slot, or a return
     * to the start.
     */
    int a(long val, int index, int hash, byte state) {
        long[] set = this.b; // local ref to the elements
        int length = this.b.length;
        int probe = 1 + (hash % (length - 2));
        final int loopIndex = index;
        byte[] states = this.q_2;
        do {
            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = states[index];
            //A FREE slot stops the search
            if (state == 0) {
                return -1;
            }
            // The state test means a REMOVED slot never counts as a match, even if its leftover
            // value equals val.
            if (val == set[index] && state != 2) {
                // in the FULL state
                return index;
            }
            //Detect loop
        } while (index != loopIndex);
        // A full cycle with no FREE slot and no match means the value is absent.
        return -1;
    }

    /**
     * Returns the slot used when val was inserted, or -(index + 1) when val is already stored. For
     * example, an existing entry at slot 4 yields -5, and callers recover the slot as -(r + 1).
     */
    protected int c(long val) {
        int hash = site$1(val) & 0x7fffffff;
        int index = hash % q_2.length;
        byte state = q_2[index];

        // Cleared first so that every return path other than a FREE-slot insert leaves e false.
        this.e = false;
        if (state == 0) {
            this.e = true;
            a(index, val);
            return index;       // empty, all done
        }

        if (state == 1 && this.b [index] == val) {
            return -index -1;   // already stored
        }

        // already FULL or REMOVED, must probe
        return b(val, index, hash, state);
    }

    /**
     * Continues an insert from a home slot that was FULL with another value or REMOVED. The first
     * REMOVED slot seen, including the home slot itself, is remembered but is not used until a
     * FREE slot or a full cycle shows that val is not stored further along the chain.
     */
    int b(long val, int index, int hash, byte state) {
        long[] set = this.b; // local ref to the elements
        int length = set.length;
        int probe = 1 + (hash % (length - 2));
        final int loopIndex = index;
        int firstRemoved = -1;

        /**
         * Look until FREE slot or we start to loop
         */
        do {
            // Identify first removed slot
            if (state == 2 && firstRemoved == -1) {
                firstRemoved = index;
            }

            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = this.q_2[index];

            // A FREE slot stops the search
            if (state == 0) {
                // Reusing a REMOVED slot leaves e false; only filling a FREE slot sets it.
                if (firstRemoved != -1) {
                    a(firstRemoved, val);
                    return firstRemoved;
                } else {
                    this.e = true;
                    a(index, val);
                    return index;
                }
            }

            if (state == 1 && set [index] == val) {
                return -index -1;
            }

            // Detect loop
        } while (index != loopIndex);

        // We inspected all reachable slots and did not find a FREE one
        // If we found a REMOVED slot we return the first one found
        if (firstRemoved != -1) {
            // No FREE slot is reachable, but a REMOVED one is, so the value goes there.
            a(firstRemoved, val);
            return firstRemoved;
        }

        // Reached only when every slot on the chain is FULL with other values.
        throw new IllegalStateException(g$N.e(""));
    }

    /**
     * Marks the slot FULL with val; it leaves e unchanged, so callers set e themselves.
     */
    void a(int index, long val) {
        this.b[index] = val;
        this.q_2[index] = 1;
    }

    /**
     * Same return contract and e handling as c, with the probing written inline. The first loop
     * passes over FULL slots holding other values. If it lands on a REMOVED slot, the second loop
     * searches on for a match before reusing that REMOVED slot.
     */
    protected int d(long val) {
        byte[] states = this.q_2;
        long[] set = this.b;
        int length = states.length;
        int hash = site$2(val) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];
        this.e = false;
        if (state == 0) {
            this.e = true;
            set[index] = val;
            states[index] = 1;
            return index;
        }
        if (state == 1 && set[index] == val) {
            return -index -1;
        }
        // already FULL or REMOVED, must probe
        // compute the double hash
        int probe = 1 + (hash % (length - 2));
        // When the home slot is REMOVED, this skip is bypassed and the home slot becomes the
        // candidate for reuse.
        if (state != 2) {
            // skip FULL slots holding other values
            do {
                index -= probe;
                if (index < 0) {
                    index += length;
                }
                state = states[index];
            } while (state == 1 && set[index] != val);
        }
        if (state == 2) {
            int firstRemoved = index;
            // keep probing until FREE to make sure we don't miss the key
            while (state != 0 && (state == 2 || set[index] != val)) {
                index -= probe;
                if (index < 0) {
                    index += length;
                }
                state = states[index];
            }
            // val already exists beyond the REMOVED slot, so nothing is inserted.
            if (state == 1) {
                return -index -1;
            }
            // The REMOVED slot is filled and e stays false.
            set[firstRemoved] = val;
            states[firstRemoved] = 1;
            return firstRemoved;
        }
        // The skip loop leaves on a FULL slot only when that slot holds val.
        if (state == 1) { // Must be the key
            return -index -1;
        }
        // insert the value at the FREE slot
        this.e = true;
        set[index] = val;
        states[index] = 1;
        return index;
    }

    /**
     * Stream layout: a version byte 0, then the superclass data, then c as a long and d as a
     * short. readExternal consumes them in the same order.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(0);

        // SUPER
        super.writeExternal(out);

        // NO_ENTRY_VALUE
        out.writeLong(c);

        out.writeShort(d);
    }

    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {

        // VERSION
        in.readByte();

        // SUPER
        super.readExternal(in);

        // NO_ENTRY_VALUE
        c = in.readLong();

        d = in.readShort();
    }

    // Resolves an invokedynamic call site from an encrypted class, name and descriptor.
    private static Object no(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        int counter = 0;
        Object handle = null;
        int state = (int) 0;
        Exception failure = null;
        while ((state == 0)) {
            try {
                // state is set to 2 before any work, so an exception ends the loop after one
                // attempt and leads to the BootstrapMethodError below.
                state = 2;
            {
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = (((int) nameChars[1]) << 16) | ((int) nameChars[0]);
                key[1] = (((int) nameChars[3]) << 16) | ((int) nameChars[2]);
                key[2] = (((int) nameChars[5]) << 16) | ((int) nameChars[4]);
                key[3] = (((int) nameChars[7]) << 16) | ((int) nameChars[6]);
                char[] chars = data.toCharArray();
                int count = chars.length;
                for (int pos = (int) 0; (pos < count); pos++) {
                    if (((pos % 8) == 0)) {
                        for (int round = 0; (round <= 47); round++) {
                            mix0 += (mix1 + ((mix1 << 6) ^ (mix1 >> 8)) + (key[(round % 4)] + round));
                            mix1 += (mix0 + ((mix0 << 6) ^ (mix0 >> 8)) + (key[(round % 4)] + round));
                            mix3 += (mix2 + ((mix2 << 6) ^ (mix2 >> 8)) + (key[(round % 4)] + round));
                            mix2 += (mix3 + ((mix3 << 6) ^ (mix3 >> 8)) + (key[(round % 4)] + round));
                        }
                    }
                    switch ((pos % 8)) {
                        case 0:
                            chars[pos] = ((char) (chars[pos] ^ (mix1 >> 16)));
                            break;
                        case 1:
                            chars[pos] = ((char) (chars[pos] ^ mix0));
                            break;
                        case 2:
                            chars[pos] = ((char) (chars[pos] ^ (mix2 >> 16)));
                            break;
                        case 3:
                            chars[pos] = ((char) (chars[pos] ^ mix3));
                            break;
                        case 4:
                            chars[pos] = ((char) (chars[pos] ^ (mix1 >> 16)));
                            break;
                        case 5:
                            chars[pos] = ((char) (chars[pos] ^ mix0));
                            break;
                        case 6:
                            chars[pos] = ((char) (chars[pos] ^ (mix2 >> 16)));
                            break;
                        case 7:
                            chars[pos] = ((char) (chars[pos] ^ mix3));
                            break;
                    }
                }
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                switch (chars[0]) {
                    case 184:
                        handle = lookup.findStatic(owner, new String(chars, (chars[1] + 3), chars[(chars[1] + 2)]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, ((chars[1] + chars[(chars[1] + 2)]) + 3), (chars.length - ((chars[1] + chars[(chars[1] + 2)]) + 3))), Z.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(chars, (chars[1] + 3), chars[(chars[1] + 2)]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, ((chars[1] + chars[(chars[1] + 2)]) + 3), (chars.length - ((chars[1] + chars[(chars[1] + 2)]) + 3))), Z.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the call site's type; an incompatible type throws and ends
                // in the same error.
                handle = ((MethodHandle) handle).asType(type);
            }
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(((MethodHandle) handle));
        }
        Exception lastFailure = failure;
        // The caught exception is not attached as the cause.
        throw new BootstrapMethodError();
    }

    /**
     * Call site type for the hash lookups: long to int.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = new Class<?>[] { long.class };
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Bootstrap signature, matching the parameters of no.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Memo cell that holds either a linked object or the LinkageError raised while linking it.
     * Cells 0, 2 and 3 hold the call sites for site$0, site$1 and site$2; cell 1 holds the
     * bootstrap handle.
     */
    private static final class Linkage$ {
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(4);
        final Object value;
        final LinkageError error;

        /**
         * compareAndSet makes the first stored result win, and reading the cell back lets racing
         * threads all use that winner.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * args[2], the requested type. Errors propagate unchanged, and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bsm, Object... args) {
            try {
                Object cs = bsm.invokeWithArguments(args);
                if (!(cs instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, then checks
         * the result against the class in args[2] through an identity handle.
         */
        static Object constant(java.lang.invoke.MethodHandle bsm, Object... args) {
            try {
                if ((bsm.type().parameterCount() < 2) || (bsm.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(((Class<?>) args[2])).invoke(bsm.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is rethrown on every call, so a failed link fails each later use in the
         * same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError. An existing LinkageError cause is returned as is;
         * otherwise the cause is set to the original cause, or to e when there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            t.initCause((e.getCause() == null) ? e : e.getCause());
            return t;
        }

        /**
         * The cast to T is erased, so any throwable, checked or not, is rethrown unwrapped. The
         * declared return type lets callers write throw before the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    /**
     * Hash for C_. The call site is linked on first use into cell 0, and invokeExact needs the
     * target type to be exactly long to int.
     */
    private static int site$0(long value) {
        Linkage$ linked = Linkage$.cells.get(0);
        if ((linked == null)) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return ((int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value));
        } catch (final Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    /**
     * Hash for c, cached in cell 2. It uses the same bootstrap as the others but keeps its own
     * call site.
     */
    private static int site$1(long value) {
        Linkage$ linked = Linkage$.cells.get(2);
        if ((linked == null)) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return ((int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value));
        } catch (final Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    /**
     * Hash for d, cached in cell 3.
     */
    private static int site$2(long value) {
        Linkage$ linked = Linkage$.cells.get(3);
        if ((linked == null)) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return ((int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value));
        } catch (final Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    /**
     * Looks up the static bootstrap method on Z with the type$0 signature and caches it in cell 1.
     * Reflective failures are stored as the matching LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if ((linked == null)) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(Z.class, "", type$0()), null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return ((MethodHandle) linked.get());
    }

}

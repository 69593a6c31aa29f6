/*
 * Maps int keys to long values in an open-addressed hash table, keeping values in the array v
 * alongside the superclass's key array b and state array q_2, where a state byte of 1 marks a live
 * slot. Lookups, inserts and removals use the results of h and i as slot indexes, then read or
 * write v there; an insert that fills a new slot ends with b(e). Bulk reads, iteration, equality,
 * hashing and serialization all walk the slots from the highest index down and skip any slot whose
 * state is not 1. Several calls go through private site$ helpers that link a call site once, on
 * first use, through the bootstrap method ut, and cache the result, or the linkage error, in a
 * Linkage$ cell.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.fW;
import gnu.trove.linkage.fX;
import gnu.trove.linkage.ga;
import gnu.trove.h_2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class fV extends gnu.trove.set.hash.Q
implements gnu.trove.f.L, Externalizable {
    static final long u = 1L;
    /**
     * Values, one per slot, at the same index as the key in b and the state in q_2; a value counts
     * only where that slot's state byte is 1. Only b_ and m_ allocate it, so every other write
     * assumes it already matches the key array's length.
     */
    public transient long[] v;

    /**
     * Creates a new, empty map.
     */
    public fV() {
        super();
    }

    /**
     * Creates a new map with the given initial capacity.
     *
     * @param initialCapacity an <code>int</code> value
     */
    public fV(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Creates a new map with the given initial capacity and load factor.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor a <code>float</code> value
     */
    public fV(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /**
     * Creates a new map with the given initial capacity, load factor and
     * the values that stand for a missing key and a missing value.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor a <code>float</code> value
     * @param noEntryKey an <code>int</code> value that stands for no key.
     * @param noEntryValue a <code>long</code> value that stands for no value.
     */
    public fV(int initialCapacity, float loadFactor, int noEntryKey, long noEntryValue) {
        super(initialCapacity, loadFactor, noEntryKey, noEntryValue);
    }

    /**
     * Creates a new map containing the given keys paired with the given values.
     *
     * @param keys an <code>int</code> array containing the keys for the matching values.
     * @param values a <code>long</code> array containing the values.
     */
    public fV(int[] keys, long[] values) {
        // Both array lengths go through linked helpers: site$0 gives the capacity passed to super,
        // and site$1 the number of pairs copied below.
        super(site$0(keys.length, values.length));

        int size = site$1(keys.length, values.length);
        // Pairs keys[i] with values[i] for each i below size; each goes through a(int,long), so a
        // repeated key keeps the later value.
        for (int i = 0; i < size; i++) {
            a(keys[i], values[i]);
        }
    }

    /**
     * Creates a new map containing all of the entries in the map passed in.
     *
     * @param map the map whose entries are copied into the new map.
     */
    public fV(gnu.trove.f.L map) {
        // Sizes the new table from the source's entry count before anything is copied.
        super(map.size());
        // When the source is this same class, its fields k_2, c and d are taken over before any
        // entry is copied.
        if (map instanceof fV) {
            fV hashmap = (fV)map;
            this.k_2 = hashmap.k_2;
            this.c = hashmap.c;
            this.d = hashmap.d;
            // noinspection RedundantCast
            if(this.c != (int)0) {
                site$2(this.b, this.c);
            }
            // noinspection RedundantCast
            if(this.d != (long)0) {
                site$3(this.v, this.d);
            }
            // Re-runs b_, which also reallocates v, with a capacity derived from 10.0F divided by
            // k_2; for a k_2 of 0.5F the argument is 20.0, and site$4's result is truncated to
            // int.
            b_((int) site$4(10.0F / this.k_2));
        }
        // Entries are copied for every source type, this class included, through a(L).
        a(map);
    }

    @Override
    protected int b_(int initialCapacity) {
        // Lets the superclass settle the real capacity, then sizes v to exactly that so values
        // stay parallel to keys; the caller gets that capacity back.
        int capacity = super.b_(initialCapacity);
        this.v = new long[capacity];
        return capacity;
    }

    @Override
    protected void m_(int newCapacity) {
        // Keeps the old arrays before replacing them, since the new ones start empty and live
        // entries must be found through the old state bytes.
        int oldCapacity = this.b.length;
        int oldKeys[] = this.b;
        long oldVals[] = this.v;
        byte oldStates[] = this.q_2;

        this.b = new int[newCapacity];
        this.v = new long[newCapacity];
        this.q_2 = new byte[newCapacity];

        // Walks old slots from the top down; only slots in state 1 are carried over, and each
        // one's new slot comes from i.
        for (int i = oldCapacity; i-- > 0;) {
            if(oldStates[i] == 1) {
                int o = oldKeys[i];
                int index = i(o);
                this.v[index] = oldVals[i];
            }
        }
    }


    /** {@inheritDoc} */
    @Override
    public long a(int key, long value) {
        // Shares the slot-writing step with b(int,long): i gives the slot, and the private a(key,
        // value, index) stores the value and returns the previous one, or d for a new key.
        int index = i(key);
        return a(key, value, index);
    }

    /** {@inheritDoc} */
    @Override
    public long b(int key, long adjust_amount) {
        // Stores the value only when the key is new; an existing value is returned unchanged. With
        // key 7 mapped to 5, b(7, 9) returns 5 and leaves 5 in place; on an absent key it stores 9
        // and returns d.
        int index = i(key);
        if (index < 0) { // already stored
            return this.v[-index - 1];
        } else { // new entry

            return a( key, adjust_amount, index );
        }
    }

    /**
     * A negative index means the key already sits in slot -index-1, so its old value is returned
     * and b(e) is skipped; otherwise d is returned and b(e) runs once for the new slot. For
     * example, index -4 stands for slot 3.
     */
    private long a(int key, long adjust_amount, int index) {
        long previous = this.d;
        boolean isNewMapping = true;
        if (index < 0) {
            index = -index -1;
            previous = this.v[index];
            isNewMapping = false;
        }
        this.v[index] = adjust_amount;
        if (isNewMapping) {
            b(e);
        }

        return previous;
    }

    /** {@inheritDoc} */
    @Override
    public void a(Map<? extends Integer,? extends Long> map) {
        // d is called with the incoming size before any insert; each boxed key and value is then
        // unboxed through site$5 and site$6 and stored with a(int,long).
        d(map.size());
        for (Map.Entry<? extends Integer, ? extends Long> entry : map.entrySet()) {
            a(site$5(entry.getKey()), site$6(entry.getValue()));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void a(gnu.trove.f.L map) {
        d(map.size());
        // Walks the source through its own iterator; c() runs before a() and cQ_() on each pass so
        // they read the entry just reached.
        gnu.trove.d.R iterator = map.g();
        while(iterator.hasNext()) {
            iterator.c();
            a(iterator.a(), iterator.cQ_());
        }
    }

    /** {@inheritDoc} */
    @Override
    public long b(int key) {
        // A negative result from h means the key is absent and d is returned instead, so a stored
        // value equal to d looks the same as a missing key here.
        int index = h(key);
        return index < 0 ? this.d : this.v[index];
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        // After the superclass clears, the three arrays are handed to linked helpers with the
        // range 0 to their length and the fillers c, d and zero, so no slot keeps an old key,
        // value or live state byte.
        super.clear();
        site$7(this.b, 0, this.b.length, this.c);
        site$8(this.v, 0, this.v.length, this.d);
        site$9(this.q_2, 0, this.q_2.length, (byte) 0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        // Empty exactly when the field i is zero; writeExternal writes that same field as the
        // entry count.
        return 0 == this.i;
    }

    /** {@inheritDoc} */
    @Override
    public long p_(int key) {
        // Starts from d so an absent key returns d; a present key has its value read before e_
        // frees the slot.
        long prev = this.d;
        int index = h(key);
        if (index >= 0) {
            prev = this.v[index];
            e_(index);
        }
        return prev;
    }

    /** {@inheritDoc} */
    @Override
    protected void e_(int index) {
        // Resets the value to d before the superclass frees the slot, so a freed slot holds no
        // stale value.
        this.v[index] = this.d;
        super.e_(index);
    }

    // Views

    /** {@inheritDoc} */
    @Override
    public gnu.trove.i.e c() {
        return new ga(this);
    }

    /** {@inheritDoc} */
    @Override
    public int [] cN_() {
        // Allocates exactly size() entries and fills them from the top slot down, so keys come out
        // in descending slot order.
        int [] keys = new int [size()];
        int [] k = this.b;
        byte[] states = this.q_2;

        for (int i = k.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                keys[j++] = k[i];
            }
        }
        return keys;
    }

    /** {@inheritDoc} */
    @Override
    public int [] a(int [] array) {
        // Reuses the caller's array when it holds at least size() ints, otherwise makes one of
        // exactly size(); positions from size() on in a reused array are left as they were.
        int size = size();
        if (array.length < size)
            array = new int[size];

        int [] keys = this.b;
        byte[] states = this.q_2;

        for (int i = keys.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                array[j++] = keys[i];
            }
        }
        return array;
    }

    /** {@inheritDoc} */
    @Override
    public h_2 cO_() {
        return new gc(this);
    }

    /** {@inheritDoc} */
    @Override
    public long[] cP_() {
        // Values come out in the same descending slot order as cN_, so if the map is not changed
        // between the calls, the j-th key and j-th value belong to one entry.
        long[] vals = new long[size()];
        long[] v = this.v;
        byte[] states = this.q_2;

        for (int i = v.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                vals[j++] = v[i];
            }
        }
        return vals;
    }

    /** {@inheritDoc} */
    @Override
    public long[] a(long[] array) {
        // Same reuse rule as the int version: the caller's array is kept when long enough, and its
        // tail past size() is untouched.
        int size = size();
        if (array.length < size)
            array = new long[size];

        long[] v = this.v;
        byte[] states = this.q_2;

        for (int i = v.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                array[j++] = v[i];
            }
        }
        return array;
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(long value) {
        // Scans every slot and compares only live ones, so the cost grows with capacity rather
        // than size; it returns on the first match.
        byte[] states = this.q_2;
        long[] vals = this.v;

        for (int i = vals.length; i-- > 0;) {
            if (states[i] == 1 && value == vals[i]) {
                return true;
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(int key) {
        return c(key);
    }

    /** {@inheritDoc} */
    @Override
    public gnu.trove.d.R g() {
        return new fX(this, this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean f_(gnu.trove.g.R procedure) {
        return a(procedure);
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(gnu.trove.g.aa procedure) {
        // Stops at the first value for which the procedure returns false and reports false; an
        // empty map returns true without calling it.
        byte[] states = this.q_2;
        long[] values = this.v;
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1 && ! procedure.a(values[i])) {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(gnu.trove.g.P procedure) {
        // Passes each live key with its value; the first false result ends the walk and is
        // returned.
        byte[] states = this.q_2;
        int[] keys = this.b;
        long[] values = this.v;
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1 && ! procedure.a(keys[i], values[i])) {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void a(gnu.trove.b.f function) {
        // Replaces each live value in place with the function's result; free slots are never
        // passed to the function.
        byte[] states = this.q_2;
        long[] values = this.v;
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                values[i] = function.a(values[i]);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean b(gnu.trove.g.P procedure) {
        // Removes each entry the procedure rejects by freeing its slot through e_, and returns
        // true if at least one was removed.
        boolean modified = false;
        byte[] states = this.q_2;
        int[] keys = this.b;
        long[] values = this.v;

        // The loop runs between h() and a(true), and a(true) sits in finally so it runs even if
        // the procedure throws.
        h();
        try {
            for (int i = keys.length; i-- > 0;) {
                if (states[i] == 1 && ! procedure.a(keys[i], values[i])) {
                    e_(i);
                    modified = true;
                }
            }
        } finally {
            a(true);
        }
        return modified;

    }

    /** {@inheritDoc} */
    @Override
    public boolean q_(int key) {
        // Same as c(key, 1L): adds one to an existing value, and returns false without inserting
        // when the key is absent.
        return c(key, 1L);
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(int key, long amount) {
        // Adds amount only if the key exists; an absent key is not inserted. Overflow wraps as
        // Java long addition does, so Long.MAX_VALUE plus 1 becomes Long.MIN_VALUE.
        int index = h(key);
        if (index < 0) {
            return false;
        } else {
            this.v[index] += amount;
            return true;
        }
    }

    /** {@inheritDoc} */
    @Override
    public long a(int key, long amount, long initial_value) {
        // Adds amount to an existing value, or stores initial_value for a new key, and returns the
        // value now stored. With key 3 mapped to 10, a(3, 2, 0) returns 12; with key 3 absent it
        // stores and returns 0, not 0 plus 2.
        boolean isNewMapping = false;
        long newValue;
        int index = i(key);
        if (index < 0) {
            index = -index -1;
            newValue = (this.v[index] += amount);
        } else {
            isNewMapping = true;
            newValue = initial_value;
            this.v[index] = newValue;
        }
        byte previousState = this.q_2[index];
        if (isNewMapping) {
            // b(e) runs only when a new slot was filled, as in the private a.
            b(e);
        }

        return newValue;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        // Accepts any map of this interface, not only this class; sizes are compared first, so a
        // map with extra entries cannot pass.
        if (!(other instanceof gnu.trove.f.L)) {
            return false;
        }
        gnu.trove.f.L that = (gnu.trove.f.L)other;
        if (that.size() != this.size()) {
            return false;
        }
        long[] values = this.v;
        byte[] states = this.q_2;

        long this_no_entry_value = b();
        long that_no_entry_value = that.b();
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                int key = this.b[i];
                long that_value = that.b(key);
                long this_value = values[i];
                // A matching value alone is not enough, so the other map's a(key) must also report
                // the key.
                if ((this_value != that_value) || !that.a(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Adds one term per live entry, so the result does not depend on slot order and two maps
        // with the same entries get the same sum; int addition wraps on overflow.
        int hashcode = 0;
        byte[] states = this.q_2;
        for (int i = this.v.length; i-- > 0;) {
            if (states[i] == 1) {
                hashcode += (site$10(this.b[i]) ^ site$11(this.v[i]));
            }
        }
        return hashcode;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // buf starts from text given by bX$dz.y and is filled by a(...) with a fW built over this
        // map and buf; site$12 then gets buf with a second piece of text, and site$13 turns buf
        // into the result.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        a(new fW(this, buf));
        site$12(buf, bX$dz.y(""));
        return site$13(buf);
    }


    /**
     * Saves the state of this object to the stream.
     *
     * @param out an <code>ObjectOutput</code> value
     * @exception IOException if an error occurs
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(0);

        // SUPER
        super.writeExternal(out);

        // NUMBER OF ENTRIES
        out.writeInt(i);

        // ENTRIES
        for (int i = q_2.length; i-- > 0;) {
            // Only live slots are written, each as an int key then a long value, so the number of
            // pairs equals the count i written before them; readExternal reads them back in this
            // order.
            if (this.q_2[i] == 1) {
                out.writeInt(b[i]);
                out.writeLong(v[i]);
            }
        }
    }

    /**
     * Reconstitutes this map from a stream.
     * @param in an <code>ObjectInput</code> value
     * @exception IOException if an error occurs
     * @exception ClassNotFoundException if an error occurs
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // VERSION
        in.readByte();

        // SUPER
        super.readExternal(in);

        // NUMBER OF ENTRIES
        int size = in.readInt();
        // Sizes the table for the stored count after super.readExternal has restored the
        // superclass state; the stream must hold a byte, the superclass data, an int count and
        // that many int and long pairs, as writeExternal writes them.
        b_(size);

        // ENTRIES
        while (size-- > 0) {
            // Each pair is re-inserted through a(int,long), so slots are chosen afresh for this
            // table rather than copied from the writer's layout.
            int key = in.readInt();
            long val = in.readLong();
            a(key, val);
        }
    }

    // Decodes the call-site descriptor and links the named static or virtual method.
    private static Object ut(MethodHandles.Lookup lookup, String callerClass, MethodType type, String bsmInfo) {
        // Turns bsmInfo back into a method reference, looks it up and adapts it to the requested
        // type; any exception along the way becomes a BootstrapMethodError with no cause attached.
        MethodHandle adaptator;
        try {
            int target = 0, args = 0, target_args = 0, k = 0;
            // Four ints are built from the first eight chars of callerClass, two chars each with
            // the odd-indexed char in the high half; a shorter string throws, and the catch turns
            // that into a BootstrapMethodError.
            int [] h = new int[4];
            char[] caller = callerClass.toCharArray();
            h[0] = (caller[1] << 16 | caller[0]); h[1] = (caller[3] << 16 | caller[2]);
            h[2] = (caller[5] << 16 | caller[4]); h[3] = (caller[7] << 16 | caller[6]);
            char[] config = bsmInfo.toCharArray();
            int length = config.length;
            // Each char of config is XORed with 16 bits from one of four running accumulators.
            // Before every eighth char, starting with the first, 48 more mixing rounds update all
            // four, and they are never reset, so each block of eight depends on every round before
            // it.
            for (int i = 0; i < length; i++) {
                if (i % 8 == 0) {
                    for (int r = 0; r <= 47; r++) {
                        args += target + (target << (6) ^ target >> (8)) +
                                (h[r % 4] + r);
                        target += args + (args << (6) ^ args >> (8)) +
                                (h[r % 4] + r);
                        target_args += k + (k << (6) ^ k >> (8)) +
                                (h[r % 4] + r);
                        k += target_args + (target_args << (6) ^ target_args >> (8)) +
                                (h[r % 4] + r);
                    }
                }
                // Positions 0 and 4 of each block use the high half of target, 1 and 5 the low
                // half of args, 2 and 6 the high half of k, and 3 and 7 the low half of
                // target_args; the char cast keeps 16 bits. Char 9 is position 1 and uses args
                // after the second batch of rounds.
                switch (i % 8) {
                    case 0:
                        config[i] ^= (char) (target >> 16); continue;
                    case 1:
                        config[i] ^= (char) (args); continue;
                    case 2:
                        config[i] ^= (char) (k >> 16); continue;
                    case 3:
                        config[i] ^= (char) (target_args); continue;
                    case 4:
                        config[i] ^= (char) (target >> 16); continue;
                    case 5:
                        config[i] ^= (char) (args); continue;
                    case 6:
                        config[i] ^= (char) (k >> 16); continue;
                    case 7:
                        config[i] ^= (char) (target_args); continue;
                }
            }
            // The decoded chars hold a kind selector at 0, the class-name length at 1, the class
            // name from 2, the method-name length right after it, then the method name, with the
            // descriptor filling the rest. With a class-name length of 3, the method-name length
            // sits at index 5 and the name starts at 6.
            int classNameLength = config[1];
            Class<?> targetClass = Class.forName(new String(config, 2, classNameLength));
            int methodNameStart = classNameLength + 3;
            int methodNameLength = config[classNameLength + 2];
            String methodName = new String(config, methodNameStart, methodNameLength);
            int methodTypeStart = methodNameStart + methodNameLength;
            int methodTypeLength = config.length - methodTypeStart;
            // Both Class.forName, through its caller's loader, and this descriptor resolve types
            // with this class's loader.
            MethodType targetMethodType = MethodType.fromMethodDescriptorString(new String(config, methodTypeStart, methodTypeLength), fV.class.getClassLoader());
            MethodHandle found;
            // A selector of 184 links a static method; any other value links a virtual one, whose
            // handle takes the receiver as its first argument.
            switch (config[0]) {
                case 184:
                    found = lookup.findStatic(targetClass, methodName, targetMethodType); break;
                default:
                    found = lookup.findVirtual(targetClass, methodName, targetMethodType); break;
            }
            // asType adapts the found handle to the call-site type; if they cannot be converted,
            // the exception is caught below like any other.
            adaptator = found.asType(type);
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target, so the site is never relinked.
        return new ConstantCallSite(adaptator);
    }

    /**
     * Links on first use and caches the outcome in cell 0; a cached LinkageError is rethrown by
     * get() on every later call instead of retrying, while a non-linkage Error escapes uncached.
     */
    private static int site$0(int arg0, int arg1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$1();
                // The bootstrap handle gets this class's lookup, two string arguments and type$1,
                // which must match the invokeExact shape below or Linkage$.site rejects the site.
                linked = (Linkage$) Linkage$.keep(0, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                // keep stores only into an empty cell, so when threads race, all of them end up
                // using the first stored outcome.
                linked = Linkage$.keep(0, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            // invokeExact needs the exact static type, hence the (int) cast matching type$1;
            // anything the target throws leaves through pass unchanged, checked exceptions
            // included.
            return (int) site.getTarget().invokeExact(arg0, arg1);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    /**
     * Looks up this class's static bootstrap method with the type$0 shape and caches it in cell 1,
     * so every site$ helper shares one handle; a reflective failure becomes the matching
     * LinkageError through failure and is cached like any other.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(fV.class, "", type$0()), null);
            } catch (ReflectiveOperationException roe) {
                linked = Linkage$.keep(1, null, Linkage$.failure(roe));
            } catch (LinkageError le) {
                linked = Linkage$.keep(1, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String, MethodType and String in, Object out, the same shape as ut.
     */
    private static MethodType type$0() {
        Class<?>[] types = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Shared by site$0 and site$1, both taking two ints and returning an int.
     */
    private static MethodType type$1() {
        Class<?>[] types = new Class<?>[] {int.class, int.class};
        return MethodType.methodType(int.class, types);
    }

    /**
     * Same linkage as site$0 but cached in cell 2, so it keeps a call site of its own despite the
     * same type.
     */
    private static int site$1(int arg0, int arg1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$1();
                linked = (Linkage$) Linkage$.keep(2, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(2, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (int) site.getTarget().invokeExact(arg0, arg1);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    /**
     * Cell 3; takes an int array and an int and returns nothing.
     */
    private static void site$2(int[] arg0, int arg1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$2();
                linked = (Linkage$) Linkage$.keep(3, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(3, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            site.getTarget().invokeExact(arg0, arg1);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$2() {
        Class<?>[] types = new Class<?>[] {int[].class, int.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Cell 4; the long-array counterpart of site$2.
     */
    private static void site$3(long[] arg0, long arg1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$3();
                linked = (Linkage$) Linkage$.keep(4, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(4, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            site.getTarget().invokeExact(arg0, arg1);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$3() {
        Class<?>[] types = new Class<?>[] {long[].class, long.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Cell 5; one double in, one double out, fed by the copy constructor with the float quotient
     * widened to double.
     */
    private static double site$4(double arg0) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$4();
                linked = (Linkage$) Linkage$.keep(5, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(5, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (double) site.getTarget().invokeExact(arg0);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$4() {
        Class<?>[] types = new Class<?>[] {double.class};
        return MethodType.methodType(double.class, types);
    }

    /**
     * Cell 6; takes the boxed key as an Object and returns an int.
     */
    private static int site$5(Object arg0) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$5();
                linked = (Linkage$) Linkage$.keep(6, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(6, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (int) site.getTarget().invokeExact(arg0);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$5() {
        Class<?>[] types = new Class<?>[] {Object.class};
        return MethodType.methodType(int.class, types);
    }

    /**
     * Cell 7; takes the boxed value as an Object and returns a long.
     */
    private static long site$6(Object arg0) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$6();
                linked = (Linkage$) Linkage$.keep(7, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(7, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (long) site.getTarget().invokeExact(arg0);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$6() {
        Class<?>[] types = new Class<?>[] {Object.class};
        return MethodType.methodType(long.class, types);
    }

    /**
     * Cell 8; an array, two ints and a filler, as clear() passes the key array with 0, its length
     * and c.
     */
    private static void site$7(int[] arg0, int arg1, int arg2, int arg3) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$7();
                linked = (Linkage$) Linkage$.keep(8, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(8, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            site.getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$7() {
        Class<?>[] types = new Class<?>[] {int[].class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Cell 9; the value-array form, with a long filler.
     */
    private static void site$8(long[] arg0, int arg1, int arg2, long arg3) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$8();
                linked = (Linkage$) Linkage$.keep(9, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(9, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            site.getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$8() {
        Class<?>[] types = new Class<?>[] {long[].class, int.class, int.class, long.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Cell 10; the state-array form, with a byte filler.
     */
    private static void site$9(byte[] arg0, int arg1, int arg2, byte arg3) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$9();
                linked = (Linkage$) Linkage$.keep(10, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(10, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            site.getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$9() {
        Class<?>[] types = new Class<?>[] {byte[].class, int.class, int.class, byte.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Cell 11; turns a key into the int that hashCode XORs with the value's term.
     */
    private static int site$10(int arg0) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$10();
                linked = (Linkage$) Linkage$.keep(11, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(11, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (int) site.getTarget().invokeExact(arg0);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$10() {
        Class<?>[] types = new Class<?>[] {int.class};
        return MethodType.methodType(int.class, types);
    }

    /**
     * Cell 12; turns a long value into the int term for hashCode.
     */
    private static int site$11(long arg0) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$11();
                linked = (Linkage$) Linkage$.keep(12, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(12, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (int) site.getTarget().invokeExact(arg0);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$11() {
        Class<?>[] types = new Class<?>[] {long.class};
        return MethodType.methodType(int.class, types);
    }

    /**
     * Cell 13; both arguments are typed as Object in the site type, and the result is cast back to
     * StringBuilder.
     */
    private static StringBuilder site$12(Object arg0, Object arg1) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$12();
                linked = (Linkage$) Linkage$.keep(13, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(13, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (StringBuilder) site.getTarget().invokeExact(arg0, arg1);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$12() {
        Class<?>[] types = new Class<?>[] {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Cell 14, the last of the 15; turns the builder into the String that toString returns.
     */
    private static String site$13(Object arg0) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = type$13();
                linked = (Linkage$) Linkage$.keep(14, Linkage$.site(handle$0(), lookup, "", type, ""), null);
            } catch (LinkageError err) {
                linked = Linkage$.keep(14, null, err);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (String) site.getTarget().invokeExact(arg0);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$13() {
        Class<?>[] types = new Class<?>[] {Object.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Holds one linkage outcome, either a value such as a call site or method handle, or the
     * LinkageError that stopped it; cells has one slot per helper, 0 to 14, and an empty slot
     * means not linked yet.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet writes only into an empty cell, and the re-read returns whichever
            // outcome won, so a losing thread drops its own result.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }
        Object get() {
            // A failed linkage stays failed: the same error object is thrown on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Runs the bootstrap with args and checks that it returned a CallSite whose target type
         * equals args[2], the requested type; Errors pass through as they are and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error cause) {
                throw cause;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * A cause that is already a LinkageError is returned as is; otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException become their
         * Error counterparts and anything else an IncompatibleClassChangeError, with roe's cause,
         * or roe itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                le = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(roe.getMessage());
            }
            le.initCause(roe.getCause() == null ? roe : roe.getCause());
            return le;
        }
        /**
         * Throws value unchanged through an unchecked cast to T, so checked exceptions leave
         * without a throws clause; it never returns, and the RuntimeException result type only
         * lets callers write throw pass(ex).
         */
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value; }
    }
}

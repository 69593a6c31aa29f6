/*
 * Implements a hash map from short keys to int values using open addressing. Keys sit in b, values
 * in v at the same slot, and q_2 marks slots, where 1 means occupied. Superclass helpers c(key)
 * and t_(key) locate slots, and every bulk operation scans the three parallel arrays from the
 * highest slot down, acting only where the state is 1. The private static site$ methods forward
 * helper calls through call sites that are linked on first use by the bootstrap mS and cached per
 * slot in Linkage$.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.jO;
import gnu.trove.linkage.jR;
import gnu.trove.c.a.ah;
import gnu.trove.d.aq;
import gnu.trove.f.ai;
import gnu.trove.g.R;
import gnu.trove.g.ap;
import gnu.trove.g.as;
import gnu.trove.g_2;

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

/**
 * Keeps v the same length as the key array b and the state array q_2, so every loop can use one
 * slot index across all three.
 */
public class jN extends ah implements ai, Externalizable {
    static final long u = 1L;
    /**
     * Values stored at the same slot as their keys in b. The field is transient because
     * writeExternal and readExternal write and rebuild the entries themselves.
     */
    public transient int[] v;

    public jN() {
    }

    public jN(int initialCapacity) {
        super(initialCapacity);
    }

    public jN(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public jN(int initialCapacity, float loadFactor, short noEntryKey, int noEntryValue) {
        super(initialCapacity, loadFactor, noEntryKey, noEntryValue);
    }

    /**
     * Sizes the table through site$0 from both array lengths, then inserts pairs up to the bound
     * returned by site$1. Each key is read at the same index as its value, and a repeated key
     * keeps the last value it meets.
     */
    public jN(short[] keys, int[] values) {
        super(site$0(keys.length, values.length));
        int limit = site$1(keys.length, values.length);
        int i = 0;
        while (i < limit) {
            a(keys[i], values[i]);
            i++;
        }
    }

    /**
     * When the source is also a jN, k_2, c and d are copied before any insertion, so the
     * a(otherMap) call below fills a table built with the source's settings. For any other map
     * type, only the size is used for the initial capacity.
     */
    public jN(ai otherMap) {
        super(otherMap.size());
        if (otherMap instanceof jN) {
            jN source = (jN) otherMap;
            this.k_2 = source.k_2;
            this.c = source.c;
            this.d = source.d;
            // The two array calls run only when c or d is non-zero.
            if (this.c != (short) 0) {
                site$2(this.b, this.c);
            }
            if (this.d != 0) {
                site$3(this.v, this.d);
            }
            // Resizes again with a capacity derived from the copied k_2. b_ also allocates a new v
            // of the returned size.
            b_((int) site$4(10.0f / this.k_2));
        }
        a(otherMap);
    }

    /**
     * Lets the superclass choose the real capacity, then allocates v with exactly that length.
     * Without this, v could differ in length from b, and slot lookups would fail.
     */
    @Override
    protected int b_(int desiredCapacity) {
        int capacity = super.b_(desiredCapacity);
        this.v = new int[capacity];
        return capacity;
    }

    @Override
    protected void m_(int newCapacity) {
        // Holds the old arrays before the fields are replaced. c(...) below works on the new,
        // empty arrays, so each live key is placed as if inserted fresh.
        int oldCapacity = this.b.length;
        short[] oldKeys = this.b;
        int[] oldVals = this.v;
        byte[] oldStates = this.q_2;
        this.b = new short[newCapacity];
        this.v = new int[newCapacity];
        this.q_2 = new byte[newCapacity];
        // Runs from the last old slot down to slot 0. i2 is the value before the decrement, so the
        // loop stops once slot 0 has been handled.
        int i = oldCapacity;
        while (true) {
            int i2 = i;
            i = i2 - 1;
            if (i2 > 0) {
                if (oldStates[i] == 1) {
                    // c(...) places the key in the new table and returns its slot
                    int index = c(oldKeys[i]);
                    this.v[index] = oldVals[i];
                }
            } else {
                return;
            }
        }
    }

    /**
     * Inserts or replaces. The slot from c(key) goes straight to the shared helper, so an existing
     * value is always overwritten.
     */
    @Override
    public int a(short key, int value) {
        return b(key, value, c(key));
    }

    /**
     * Put-if-absent. A negative index from c means the key is already at slot -index-1; that value
     * is returned and left unchanged.
     */
    @Override
    public int b(short key, int value) {
        int index = c(key);
        if (index < 0) {
            return this.v[(-index) - 1];
        }
        return b(key, value, index);
    }

    /**
     * Takes the index convention of c: a value of 0 or more is a freshly claimed slot, and a
     * negative value -n-1 is an existing key at slot n. For example, index -4 means slot 3, and
     * the old value there is returned. For a new key, d is returned and b(this.e) is called, but
     * only for an added mapping, so replacing a value never triggers it.
     */
    private int b(short key, int value, int index) {
        boolean added = true;
        int previous = this.d;
        int index2 = index;
        if (index2 < 0) {
            int index3 = (-index2) - 1;
            previous = this.v[index3];
            added = false;
            index2 = index3;
        }
        this.v[index2] = value;
        if (added) {
            b(this.e);
        }
        return previous;
    }

    @Override
    public void a(Map<? extends Short, ? extends Integer> map) {
        // Calls d(...) with the incoming size before the loop so the table can grow once up front
        // rather than on each insert.
        d(map.size());
        for (Map.Entry<? extends Short, ? extends Integer> e : map.entrySet()) {
            // Each boxed key and value is converted to a primitive through a linked call site
            // before insertion.
            a(site$5(e.getKey()), site$6(e.getValue()));
        }
    }

    @Override
    public void a(ai otherMap) {
        d(otherMap.size());
        // The iterator must be advanced with c() before a() and ea_() read the current key and
        // value.
        aq iter = otherMap.g();
        while (iter.hasNext()) {
            iter.c();
            a(iter.a(), iter.ea_());
        }
    }

    /**
     * Lookup without insertion: t_ returns a negative index for a missing key, and d is then
     * returned in place of a value.
     */
    @Override
    public int b(short key) {
        int index = t_(key);
        return index < 0 ? this.d : this.v[index];
    }

    /**
     * After the superclass clears its own state, the linked fill calls pass each array's full
     * range. States are set to 0, so no slot counts as occupied afterwards.
     */
    @Override
    public void clear() {
        super.clear();
        site$7(this.b, 0, this.b.length, this.c);
        site$8(this.v, 0, this.v.length, this.d);
        site$9(this.q_2, 0, this.q_2.length, (byte) 0);
    }

    /**
     * Tests i, the same field writeExternal sends as the count of pairs that follow.
     */
    @Override
    public boolean isEmpty() {
        return this.i == 0;
    }

    /**
     * Removal returns the removed value, or d when the key is absent, in which case nothing
     * changes.
     */
    @Override
    public int q_(short key) {
        int prev = this.d;
        int index = t_(key);
        if (index >= 0) {
            prev = this.v[index];
            e_(index);
        }
        return prev;
    }

    /**
     * Resets the value slot to d before the superclass clears the key and state. Every removal
     * path, including b(ap), goes through this override.
     */
    @Override
    protected void e_(int index) {
        this.v[index] = this.d;
        super.e_(index);
    }

    @Override
    public gnu.trove.i.g c() {
        return new jP(this);
    }

    /**
     * Fills the result from the highest slot downward, so keys come out in reverse table order.
     * The result length equals size(), which relies on size() matching the number of state-1
     * slots.
     */
    @Override
    public short[] dX_() {
        short[] keys = new short[size()];
        short[] keyArray = this.b;
        byte[] states = this.q_2;
        int i = keyArray.length;
        int j = 0;
        int i2 = i;
        while (true) {
            int i3 = i2 - 1;
            if (i2 <= 0) {
                return keys;
            }
            if (states[i3] == 1) {
                keys[j] = keyArray[i3];
                j++;
            }
            i2 = i3;
        }
    }

    /**
     * A dest that is too short is replaced by a new array of exactly size() elements. A longer one
     * is filled from index 0, and its elements past size() keep their old contents.
     */
    @Override
    public short[] a(short[] dest) {
        if (dest.length < size()) {
            dest = new short[size()];
        }
        short[] keyArray = this.b;
        byte[] states = this.q_2;
        int i = keyArray.length;
        int j = 0;
        int i2 = i;
        while (true) {
            int i3 = i2 - 1;
            if (i2 <= 0) {
                return dest;
            }
            if (states[i3] == 1) {
                dest[j] = keyArray[i3];
                j++;
            }
            i2 = i3;
        }
    }

    @Override
    public g_2 dY_() {
        return new jU(this);
    }

    /**
     * Same downward scan as dX_(), so value i here pairs with key i from dX_() as long as the map
     * is not changed in between.
     */
    @Override
    public int[] dZ_() {
        int[] vals = new int[size()];
        int[] v = this.v;
        byte[] states = this.q_2;
        int i = v.length;
        int j = 0;
        int i2 = i;
        while (true) {
            int i3 = i2 - 1;
            if (i2 <= 0) {
                return vals;
            }
            if (states[i3] == 1) {
                vals[j] = v[i3];
                j++;
            }
            i2 = i3;
        }
    }

    /**
     * Same sizing rule as a(short[]): a too-short dest is replaced, and a longer one keeps the
     * elements past size().
     */
    @Override
    public int[] a(int[] dest) {
        if (dest.length < size()) {
            dest = new int[size()];
        }
        int[] v = this.v;
        byte[] states = this.q_2;
        int i = v.length;
        int j = 0;
        int i2 = i;
        while (true) {
            int i3 = i2 - 1;
            if (i2 <= 0) {
                return dest;
            }
            if (states[i3] == 1) {
                dest[j] = v[i3];
                j++;
            }
            i2 = i3;
        }
    }

    /**
     * Linear scan over all slots. The stored value is compared only where the state is 1, so free
     * or removed slots holding leftover numbers never match. An empty map returns false.
     */
    @Override
    public boolean a(int value) {
        byte[] states = this.q_2;
        int[] vals = this.v;
        int i = vals.length;
        int j = i;
        while (true) {
            int i2 = j - 1;
            if (i <= 0) {
                return false;
            }
            if (states[i2] != 1 || value != vals[i2]) {
                i = i2;
                j = i2;
            } else {
                return true;
            }
        }
    }

    /**
     * Delegates to the superclass a(short), so key membership is decided by the superclass table.
     */
    @Override
    public boolean r_(short key) {
        return a(key);
    }

    @Override
    public aq g() {
        return new jR(this, this);
    }

    /**
     * Forwards to the R overload below. The call resolves that way, so an as procedure is treated
     * as an R.
     */
    @Override
    public boolean e_(as procedure) {
        return a(procedure);
    }

    /**
     * Stops at the first occupied slot whose value makes the procedure return false, and returns
     * false. It returns true when all values pass or the map is empty.
     */
    @Override
    public boolean a(R procedure) {
        byte[] states = this.q_2;
        int[] values2 = this.v;
        int i = values2.length;
        int j = i;
        while (true) {
            int i2 = j - 1;
            if (i <= 0) {
                return true;
            }
            if (states[i2] != 1 || procedure.a(values2[i2])) {
                i = i2;
                j = i2;
            } else {
                return false;
            }
        }
    }

    /**
     * Like a(R), but the procedure receives each key with its value. The visit order is from high
     * slots to low.
     */
    @Override
    public boolean a(ap procedure) {
        byte[] states = this.q_2;
        short[] keys = this.b;
        int[] values2 = this.v;
        int i = keys.length;
        int j = i;
        while (true) {
            int i2 = j - 1;
            if (i <= 0) {
                return true;
            }
            if (states[i2] != 1 || procedure.a(keys[i2], values2[i2])) {
                i = i2;
                j = i2;
            } else {
                return false;
            }
        }
    }

    /**
     * Replaces each stored value with the function's result in place. Keys and slot positions are
     * untouched, so no rehash is needed.
     */
    @Override
    public void a(gnu.trove.b.e function) {
        byte[] states = this.q_2;
        int[] values2 = this.v;
        int i = values2.length;
        int j = i;
        while (true) {
            int i2 = j - 1;
            if (i <= 0) {
                return;
            }
            if (states[i2] == 1) {
                values2[i2] = function.a(values2[i2]);
            }
            i = i2;
            j = i2;
        }
    }

    /**
     * Removes each entry whose procedure call returns false and reports whether any was removed.
     * h() comes before the loop, and a(true) sits in finally, so its effect is applied even if the
     * procedure throws partway through.
     */
    @Override
    public boolean b(ap procedure) {
        boolean modified = false;
        byte[] states = this.q_2;
        short[] keys = this.b;
        int[] values2 = this.v;
        h();
        try {
            int i = keys.length;
            int j = i;
            while (true) {
                int i2 = j - 1;
                if (i <= 0) {
                    return modified;
                }
                // Removing through e_ during the scan is allowed because the loop only moves
                // toward lower slots and never revisits one.
                if (states[i2] == 1 && !procedure.a(keys[i2], values2[i2])) {
                    e_(i2);
                    modified = true;
                }
                i = i2;
                j = i2;
            }
        } finally {
            a(true);
        }
    }

    /**
     * Shorthand for c(key, 1). Like that method, it does nothing and returns false for a missing
     * key.
     */
    @Override
    public boolean s_(short key) {
        return c(key, 1);
    }

    /**
     * Adds amount to an existing value only. A missing key returns false and is not inserted. The
     * int sum wraps on overflow.
     */
    @Override
    public boolean c(short key, int amount) {
        int index = t_(key);
        if (index < 0) {
            return false;
        }
        int[] iArr = this.v;
        iArr[index] = iArr[index] + amount;
        return true;
    }

    /**
     * Adjust-or-put. With key present at value 5, adjust_amount 3 stores and returns 8. With key
     * absent, put_amount is stored as is, not put_amount plus adjust_amount, and b(this.e) runs
     * because a slot was added.
     */
    @Override
    public int a(short key, int adjust_amount, int put_amount) {
        int newValue;
        boolean isNewMapping;
        int index = c(key);
        if (index < 0) {
            index = (-index) - 1;
            newValue = this.v[index] + adjust_amount;
            isNewMapping = false;
        } else {
            newValue = put_amount;
            isNewMapping = true;
        }
        byte previousState = this.q_2[index];
        this.v[index] = newValue;
        if (isNewMapping) {
            b(this.e);
        }
        return newValue;
    }

    /**
     * Equal only to another ai with the same size whose value for each of this map's keys matches.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ai)) {
            return false;
        }
        ai otherMap = (ai) other;
        if (otherMap.size() != size()) {
            return false;
        }
        int[] values2 = this.v;
        byte[] states = this.q_2;
        int noEntryValue = b();
        int otherNoEntryValue = otherMap.b();
        int i2 = values2.length;
        int i3 = i2;
        while (true) {
            int i4 = i3 - 1;
            if (i2 <= 0) {
                return true;
            }
            if (states[i4] == 1) {
                int value = otherMap.b(this.b[i4]);
                int value2 = values2[i4];
                // The r_ check is needed because b(key) on the other map returns its absent-key
                // value for a missing key. If this map stores that same number, the value compare
                // alone would wrongly pass.
                if (value2 != value || !otherMap.r_(this.b[i4])) {
                    return false;
                }
            }
            i2 = i4;
            i3 = i4;
        }
    }

    /**
     * Sums a mixed key and value per entry. Addition does not depend on order, so two maps with
     * the same entries but different slot layouts get the same hash.
     */
    @Override
    public int hashCode() {
        int hashcode = 0;
        byte[] states = this.q_2;
        int i = this.v.length;
        int i2 = i;
        while (true) {
            int i3 = i2 - 1;
            if (i <= 0) {
                return hashcode;
            }
            if (states[i3] == 1) {
                hashcode += site$10(this.b[i3]) ^ site$11(this.v[i3]);
            }
            i = i3;
            i2 = i3;
        }
    }

    @Override
    public String toString() {
        // Fills the builder by visiting entries through a jO procedure that receives buf, then
        // appends a closing part and converts the builder through linked call sites.
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        a(new jO(this, buf));
        site$12(buf, bX$dz.y(""));
        return site$13(buf);
    }

    /**
     * Layout: one leading byte, the superclass state, the pair count i, then one short key and one
     * int value per occupied slot, highest slot first. The count must equal the number of pairs
     * written, because readExternal reads exactly that many.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        super.writeExternal(out);
        out.writeInt(this.i);
        int i = this.q_2.length;
        while (true) {
            int i2 = i;
            i--;
            if (i2 > 0) {
                if (this.q_2[i] == 1) {
                    out.writeShort(this.b[i]);
                    out.writeInt(this.v[i]);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Mirrors writeExternal in the same order. The leading byte is read and ignored, b_(size)
     * allocates a table for the announced count, and each pair is reinserted with a(...), so slot
     * positions can differ from the writer's.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readByte();
        super.readExternal(in);
        int size = in.readInt();
        b_(size);
        while (true) {
            int size2 = size;
            size = size2 - 1;
            if (size2 > 0) {
                a(in.readShort(), in.readInt());
            } else {
                return;
            }
        }
    }

    // Decodes the encoded call-site descriptor and resolves its target method.
    private static Object mS(MethodHandles.Lookup lookup, String indexy, MethodType onlyInt, String sets) {
        // Bootstrap for the call sites. The first eight chars of indexy form four 32-bit seed
        // words, so a shorter indexy throws, is caught, and ends in BootstrapMethodError. sets is
        // then transformed char by char, and the result names the target class, the method and its
        // descriptor.
        int counter = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                // state becomes 2 before any work, so a caught exception ends the loop at the next
                // condition check, and the method falls through to the throw instead of retrying.
                state = 2;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int h4 = 0;
                int[] seed = new int[4];
                char[] keyChars = indexy.toCharArray();
                seed[0] = keyChars[1] << 16 | keyChars[0];
                seed[1] = keyChars[3] << 16 | keyChars[2];
                seed[2] = keyChars[5] << 16 | keyChars[4];
                seed[3] = keyChars[7] << 16 | keyChars[6];
                char[] inputArray = sets.toCharArray();
                int charsLength = inputArray.length;
                for (int index = 0; index < charsLength; index++) {
                    // Every eight chars, the four running values h1 to h4 are stirred through 48
                    // more rounds. They are never reset, so each block of eight depends on all the
                    // blocks before it.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            h2 += h1 + (h1 << 6 ^ h1 >> 8) + (seed[round % 4] + round);
                            h1 += h2 + (h2 << 6 ^ h2 >> 8) + (seed[round % 4] + round);
                            h4 += h3 + (h3 << 6 ^ h3 >> 8) + (seed[round % 4] + round);
                            h3 += h4 + (h4 << 6 ^ h4 >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // Even positions XOR with the high 16 bits of h1 or h3, and odd positions with
                    // the low 16 bits of h2 or h4, because the cast to char keeps only 16 bits.
                    switch (index % 8) {
                        case 0:
                            inputArray[index] = (char) (h1 >> 16 ^ inputArray[index]);
                            break;
                        case 1:
                            inputArray[index] = (char) (h2 ^ inputArray[index]);
                            break;
                        case 2:
                            inputArray[index] = (char) (h3 >> 16 ^ inputArray[index]);
                            break;
                        case 3:
                            inputArray[index] = (char) (h4 ^ inputArray[index]);
                            break;
                        case 4:
                            inputArray[index] = (char) (h1 >> 16 ^ inputArray[index]);
                            break;
                        case 5:
                            inputArray[index] = (char) (h2 ^ inputArray[index]);
                            break;
                        case 6:
                            inputArray[index] = (char) (h3 >> 16 ^ inputArray[index]);
                            break;
                        case 7:
                            inputArray[index] = (char) (h4 ^ inputArray[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Layout of the transformed chars: char 1 is the class-name length L, the name
                // starts at char 2, char L+2 holds the method-name length N, the name follows from
                // L+3, and the descriptor runs from L+N+3 to the end. For example, L=5 and N=3 put
                // the descriptor at char 11.
                Class<?> clazz = Class.forName(new String(inputArray, 2, inputArray[1]));
                MethodHandle target;
                switch (inputArray[0]) {
                    case '\u00b8':
                        target = lookup.findStatic(clazz, new String(inputArray, inputArray[1] + 3, inputArray[inputArray[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(inputArray, inputArray[1] + inputArray[inputArray[1] + 2] + 3,
                                inputArray.length - (inputArray[1] + inputArray[inputArray[1] + 2] + 3)), jN.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(clazz, new String(inputArray, inputArray[1] + 3, inputArray[inputArray[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(inputArray, inputArray[1] + inputArray[inputArray[1] + 2] + 3,
                                inputArray.length - (inputArray[1] + inputArray[inputArray[1] + 2] + 3)), jN.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the exact type requested at the call site,
                // which is what invokeExact in the site$ methods requires.
                handle = target.asType(onlyInt);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    // Caches linked call sites per slot, together with any linkage failure.
    private static final class Linkage$ {
        /**
         * Fifteen slots: slot 1 holds the bootstrap handle, and each other slot holds one call
         * site.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        Linkage$(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race, the first result
         * wins and all of them read back that same entry.
         */
        static Linkage$ keep(int index, Object v, LinkageError e) {
            cells.compareAndSet(index, null, new Linkage$(v, e));
            return cells.get(index);
        }

        /**
         * A stored failure is thrown again on every use, so a site that failed to link keeps
         * failing the same way without retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals the requested MethodType passed as the third argument. Errors pass through
         * unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle call, Object... objectArr) {
            try {
                Object site = call.invokeWithArguments(objectArr);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) site).getTarget().type().equals(objectArr[2])) {
                    return site;
                }
                throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static Object constant(MethodHandle value, Object... arity) {
            try {
                if (value.type().parameterCount() < 2
                        || value.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arity[2]).invoke(value.invokeWithArguments(arity));
            } catch (Error e) {
                throw e;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching linkage error:
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, IllegalAccessException becomes IllegalAccessError, and anything else
         * becomes IncompatibleClassChangeError. A cause that is already a LinkageError is returned
         * as it is.
         */
        static LinkageError failure(ReflectiveOperationException classChange) {
            LinkageError result;
            if (classChange.getCause() instanceof LinkageError) {
                return (LinkageError) classChange.getCause();
            }
            LinkageError result2 = new IncompatibleClassChangeError(classChange.getMessage());
            if (classChange instanceof IllegalAccessException) {
                result2 = new IllegalAccessError(classChange.getMessage());
            }
            if (classChange instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(classChange.getMessage());
            } else if (classChange instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(classChange.getMessage());
            } else {
                result = result2;
            }
            Throwable cause = classChange.getCause();
            result.initCause(cause == null ? classChange : cause);
            return result;
        }

        /**
         * Rethrows any throwable, checked or not, without wrapping it. The declared
         * RuntimeException return only lets callers write throw at the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable unexpected) throws T {
            throw (T) unexpected;
        }
    }

    /**
     * Looks up and caches in slot 1 a static method of jN with the type$0 shape (Lookup, String,
     * MethodType, String) returning Object. A lookup failure is cached as a LinkageError and
     * rethrown by get() on each later call.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(jN.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Same parameter list and return type as mS.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Integer.TYPE});
    }

    /**
     * Pattern shared by all site$ methods: link once into a private slot, cache either the call
     * site or the error, then call the target with invokeExact. The argument and result types must
     * match type$1 exactly, or the call throws.
     */
    private static int site$0(int a, int b) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Same two-int shape as site$0 but a separate slot, so its call site is linked and cached on
     * its own.
     */
    private static int site$1(int a, int b) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(Void.TYPE, new Class[]{short[].class, Short.TYPE});
    }

    /**
     * Links into slot 3 with the (short[], short) void shape of type$2.
     */
    private static void site$2(short[] array, short val) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(array, val);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(Void.TYPE, new Class[]{int[].class, Integer.TYPE});
    }

    /**
     * Links into slot 4 with the (int[], int) void shape of type$3.
     */
    private static void site$3(int[] array, int val) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(array, val);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(Double.TYPE, new Class[]{Double.TYPE});
    }

    /**
     * Links into slot 5. The constructor passes it 10.0f / k_2, widened to double, and truncates
     * the result to int.
     */
    private static double site$4(double dub) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(dub);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        return MethodType.methodType(Short.TYPE, new Class[]{Object.class});
    }

    /**
     * Links into slot 6 with an Object parameter and short result. a(Map) uses it for each entry
     * key.
     */
    private static short site$5(Object obj) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$6() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Object.class});
    }

    /**
     * Links into slot 7 with an Object parameter and int result. a(Map) uses it for each entry
     * value.
     */
    private static int site$6(Object obj) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$7() {
        return MethodType.methodType(Void.TYPE, new Class[]{short[].class, Integer.TYPE, Integer.TYPE, Short.TYPE});
    }

    /**
     * Links into slot 8 with an array, two ints and a short, the argument order clear() passes.
     */
    private static void site$7(short[] array, int first, int second, short val) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(array, first, second, val);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$8() {
        return MethodType.methodType(Void.TYPE, new Class[]{int[].class, Integer.TYPE, Integer.TYPE, Integer.TYPE});
    }

    /**
     * Links into slot 9 with the same argument order for an int array.
     */
    private static void site$8(int[] array, int first, int second, int val) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(array, first, second, val);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$9() {
        return MethodType.methodType(Void.TYPE, new Class[]{byte[].class, Integer.TYPE, Integer.TYPE, Byte.TYPE});
    }

    /**
     * Links into slot 10 with the same argument order for the byte state array.
     */
    private static void site$9(byte[] array, int first, int second, byte val) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(array, first, second, val);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$10() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE});
    }

    /**
     * Links into slot 11. hashCode applies it to each key after widening the short to int.
     */
    private static int site$10(int hash) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(hash);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Shares type$10 with site$10 but uses slot 12, so the call for values is linked separately
     * from the one for keys.
     */
    private static int site$11(int hash2) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(hash2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$11() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Links into slot 13. toString calls it once to add the closing part to the builder.
     */
    private static StringBuilder site$12(Object str, Object sets) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(str, sets);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$12() {
        return MethodType.methodType(String.class, new Class[]{Object.class});
    }

    /**
     * Links into slot 14. toString calls it to turn the finished builder into the returned String.
     */
    private static String site$13(Object intArray) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArray);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
}

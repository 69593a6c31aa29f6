/*
 * Keeps a hash map from float keys to long values as parallel arrays: keys in b, values in v, and
 * a slot state per index in q_2, where state 1 marks a full slot. Slot search, growth hooks and
 * the free-key and no-entry markers (c and d) come from the inherited hash set; this class keeps v
 * in step by overriding allocation (b_), rehash (m_) and slot removal (e_). Writes find a slot
 * with c(key), reads use x_(key), and bulk operations scan every slot with state 1. Library calls
 * are routed through cached call sites held in the nested Linkage$ table, and Externalizable
 * support writes and reads the entries in one matching order.
 */
package gnu.trove.f.b;

import gnu.trove.TLongCollection;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.Map;

public class ep extends gnu.trove.set.hash.F implements gnu.trove.f.D, Externalizable {

    static final long u = 1L;

    /** the values of the map */
    protected transient long[] v;

    public ep() {
        super();
    }

    public ep(int initialCapacity) {
        super(initialCapacity);
    }

    public ep(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public ep( int initialCapacity, float loadFactor,
                      float noEntryKey, long noEntryValue ) {
        super(initialCapacity, loadFactor, noEntryKey, noEntryValue);
    }

    /**
     * The map is sized from both array lengths, and the loop copies pairs only for indices below
     * the count that site$1 returns from those lengths.
     */
    public ep(float[] keys,long[] values) {
        super(site$0(keys.length, values.length));
        int size = site$1(keys.length, values.length);
        for(int i = 0; i < size; ++i) {
            // Goes through the normal put, so a key repeated later in the array overwrites the
            // value stored for it earlier.
            this.a(keys[i], values[i]);
        }
    }

    /**
     * Copies every entry of another map; when the source is also this class, its k_2, free key c
     * and no-entry value d are copied first so that misses on the new map behave the same way.
     */
    public ep(gnu.trove.f.D map) {
        super(map.size());
        if (map instanceof ep) {
            ep hashMap = (ep)map;
            this.k_2 = hashMap.k_2;
            this.c = hashMap.c;
            this.d = hashMap.d;
            // Skipped when the value is zero, which is what freshly allocated Java arrays already
            // hold.
            if (this.c != (float)0) {
                site$2(this.b, this.c);
            }
            if (this.d != 0L) {
                site$3(this.v, this.d);
            }
            this.b_((int)site$4(10.0F / this.k_2));
        }
        // Runs for every kind of source map; the block above only adjusts settings before the
        // entries are put.
        this.a(map);
    }

    /** {@inheritDoc} */
    @Override
    protected int b_(int desiredCapacity) {
        // Lets the parent decide the real capacity, then allocates v at that same length so that
        // keys, values and states always line up by index.
        int capacity = super.b_(desiredCapacity);
        this.v = new long[capacity];
        return capacity;
    }

    /** {@inheritDoc} */
    @Override
    protected void m_(int capacity) {
        // Keeps the old arrays before swapping in new ones, because the full slots must be read
        // back from them after the swap.
        int oldCapacity = this.b.length;
        float oldKeys[] = this.b;
        long oldVals[] = this.v;
        byte oldStates[] = this.q_2;

        this.b = new float[capacity];
        this.v = new long[capacity];
        this.q_2 = new byte[capacity];

        // Each full old slot is placed again through c(o) on the new arrays, and the value follows
        // to whatever index c returns. The new index usually differs from the old one because it
        // depends on the new capacity.
        for (int i = oldCapacity; i-- > 0;) {
            if (oldStates[i] == 1) {
                float o = oldKeys[i];
                int index = this.c(o);
                this.v[index] = oldVals[i];
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public long a(float key, long value) {
        // c(key) returns a free slot index for an absent key, or -index-1 for a present one; the
        // private overload handles both cases.
        return this.a(key, value, this.c(key));
    }

    /** {@inheritDoc} */
    @Override
    public long b(float key, long value) {
        // Put-if-absent: a negative index means the key already sits at slot -index-1, whose value
        // is returned without any change. For example, c returning -4 reads v[3].
        int index = this.c(key);
        if(index < 0) {
            return this.v[-index - 1];
        }
        
        return this.a(key, value, index);
    }
    
    private long a(float key, long value, int index) {
        // Returns d for a new key and the old value for an existing one, so callers cannot tell
        // "absent" from "stored value equal to d" by the return alone.
        boolean isNewMapping = true;
        long previous = this.d;
        if(index < 0) {
            // Turns the negative found-code back into a slot index, for example -1 becomes 0.
            index = -index - 1;
            previous = this.v[index];
            isNewMapping = false;
        }
        this.v[index] = value;
        // Only a new mapping makes the inherited bookkeeping call with e; overwriting an existing
        // key leaves it untouched.
        if(isNewMapping) {
            b(this.e);
        }
        return previous;
    }
    
    /** {@inheritDoc} */
    @Override
    public void a(Map<? extends Float, ? extends Long> map) {
        // Calls d with the incoming size before the puts so the table can be prepared once rather
        // than during each insert.
        this.d(map.size());
        Iterator<?> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            // Keys and values are unboxed through helper call sites; a null key or value in the
            // map goes to those helpers as is.
            this.a(site$5((Float)entry.getKey()), site$6((Long)entry.getValue()));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void a(gnu.trove.f.D map) {
        this.d(map.size());
        // The iterator must be advanced with c() before a() and cj_() read the current key and
        // value.
        gnu.trove.d.I i = map.g();
        while(i.hasNext()) {
            i.c();
            this.a(i.a(), i.cj_());
        }
    }

    /** {@inheritDoc} */
    @Override
    public long b(float key) { 
        // x_ gives a slot index of zero or more for a present key and a negative number otherwise;
        // a miss returns the no-entry value d.
        int index = this.x_(key);
        return index < 0 ? this.d : this.v[index];
    }

    /** {@inheritDoc} */
    @Override
    public void clear() { 
        // After the parent resets its own state, the key, value and state arrays go over their
        // full length to the helpers with c, d and zero, the state that marks a slot as not full.
        super.clear();
        site$7(this.b, 0, this.b.length, this.c);
        site$8(this.v, 0, this.v.length, this.d);
        site$9(this.q_2, 0, this.q_2.length, (byte) 0);
    }

    /** 
     * {@inheritDoc}
     *
     * @return a <code>boolean</code> value
     */
    @Override
    public boolean isEmpty() {
        // Tests the inherited counter i, the same field writeExternal saves as the number of
        // entries.
        return 0 == this.i;
    }

    /** Removes the mapping at <tt>key</tt> from the map.
     *
     * @param key an <code>float</code> value
     * @return the removed value
     */    
    @Override
    public long u_(float key) {
        // Starts from the no-entry value so an absent key returns d and changes nothing.
        long prev = this.d;
        int index = this.x_(key);
        if (index >= 0) {
            prev = this.v[index];
            // Goes through e_, so the value slot is reset here before the parent clears the slot
            // itself.
            this.e_(index);
        }
        return prev;
    }

    /** {@inheritDoc} */
    @Override
    protected void e_(int index) { 
        // Resets the value to d first so a removed slot never keeps a stale value; the parent then
        // handles the key and state.
        this.v[index] = this.d;
        super.e_(index);
    }

    /** {@inheritDoc} */
    @Override
    public gnu.trove.i.d_2 c() {
        return new eu(this);
    }
    
    /** {@inheritDoc} */
    @Override
    public float[] cg_() {
        // Result has exactly size() elements; the scan runs from the highest slot down while j
        // fills from 0, so the keys come out in reverse slot order.
        float[] keys = new float[this.size()];
        float[] k = this.b;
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
    public float[] a(float[] array) {
        // Reuses the caller's array when it has room for size() entries, otherwise allocates one
        // of exactly size(). Elements past size() in a longer array are left as they were.
        int size = this.size();
        if (array.length < size) {
            array = new float[size];
        }
    
        float[] keys = this.b;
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
    public TLongCollection ch_() {
        return new ew(this);
    }

    /** {@inheritDoc} */
    @Override
    public long[] ci_() {
        // Same scan as cg_, so the i-th value here matches the i-th key from cg_ as long as the
        // map is not changed between the two calls.
        long[] vals = new long[this.size()];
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
        // Same rule as the float array version: a big enough array is filled from index 0 and
        // anything beyond size() is left as it was.
        int size = this.size();
        if (array.length < size) {
            array = new long[size];
        }
    
        long[] values = this.v;
        byte[] states = this.q_2;
    
        for (int i = values.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                array[j++] = values[i];
            }
        }
    return array;
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(long value) {
        // Linear scan over all slots; only full slots count, so the d values held by empty slots
        // never give a match.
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
    public boolean v_(float key) {
        // Key lookup is delegated to the inherited key test a(key).
        return this.a(key);
    }
    
    /** {@inheritDoc} */
    @Override
    public gnu.trove.d.I g() {
        return new er(this, this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean f_(gnu.trove.g.I collection) {
        // Forwards to the inherited a(collection) overload.
        return a(collection);
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(gnu.trove.g.aa procedure) {
        byte[] states = q_2;
        long[] values = this.v;

        // Stops at the first value for which the procedure returns false, and returns false in
        // that case; an empty map returns true.
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1 && !procedure.a(values[i])) {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(gnu.trove.g.G procedure) {
        byte[] states = q_2;
        float[] keys = this.b;
        long[] values = this.v;

        // Visits pairs from the highest slot down and stops early on a false result.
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
        byte[] states = q_2;
        long[] values = this.v;

        // Rewrites every stored value in place with the function's result; empty slots are skipped
        // so they keep d.
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                values[i] = function.a(values[i]);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean b(gnu.trove.g.G procedure) {
        // Removes each entry the procedure rejects and reports whether any was removed.
        boolean modified = false;
        byte[] states = this.q_2;
        float[] keys = this.b;
        long[] values = this.v;

        // h() comes before the loop and a(true) sits in finally, so the second call runs even if
        // the procedure throws partway through.
        this.h();
        try {
            for (int i = keys.length; i-- > 0;) {
                if (states[i] == 1 && !procedure.a(keys[i], values[i])) {
                    // Removal goes through e_ while scanning, which is possible because the loop
                    // indexes fixed arrays rather than using an iterator.
                    this.e_(i);
                    modified = true;
                }
            }
        } finally {
            this.a(true);
        }
        return modified;
    }

    /** {@inheritDoc} */
    @Override
    public boolean w_(float key) {
        // Adds exactly 1 by delegating to c(key, amount).
        return this.c(key, 1L);
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(float key, long amount) {
        // Adjusts only an existing value; an absent key returns false and no entry is created. The
        // long sum wraps on overflow as Java arithmetic does.
        int index = this.x_(key);
        if (index < 0) {
            return false;
        } else {
            this.v[index] += amount;
            return true;
        }
    }

    /** {@inheritDoc} */
    @Override
    public long a(float key, long amount, long initialValue) {
        // Returns the stored result: for a present key holding 5 with amount 3 it adds and returns
        // 8; for an absent key it stores the initial value (5) and returns it without adding the
        // amount.
        boolean isNewMapping = true;
        long newValue = initialValue;
        int index = this.c(key);
        if (index < 0) {
            // A negative code from c means the key exists at slot -index-1, so the amount is added
            // there.
            index = -index -1;
            newValue = (this.v[index] += amount);
            isNewMapping = false;
        } else {
            this.v[index] = initialValue;
        }
        byte previousState = this.q_2[index];
        if (isNewMapping) {
            // As in the put path, only a new key makes the inherited bookkeeping call.
            b(this.e);
        }
        return newValue;
    }
    
    @Override
    public boolean equals(Object other) {
        // Accepts any map of the same interface, not only this class, and first rejects maps whose
        // size differs.
        if (! (other instanceof gnu.trove.f.D)) {
            return false;
        }
        gnu.trove.f.D that = (gnu.trove.f.D)other;
        if (that.size() != this.size()) {
            return false;
        }
        long[] values = this.v;
        byte[] states = this.q_2;
        long this_no_entry_value = this.b();
        long that_no_entry_value = that.b();
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                float key = this.b[i];
                long that_value = that.b(key);
                long this_value = values[i];
                // The v_ check is needed because b(key) returns the other map's no-entry value on
                // a miss. With d equal to 0, a stored 0 would otherwise match a key the other map
                // does not have.
                if ((this_value != that_value) || !that.v_(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Sums one term per entry, so the result does not depend on slot order; the int sum wraps
        // on overflow.
        int hashcode = 0;
        byte[] states = this.q_2;
        for (int i = this.v.length; i-- > 0;) {
            if (states[i] == 1) {
                // Each entry adds the XOR of its key hash and value hash, both taken from helper
                // call sites.
                hashcode += site$10(this.b[i]) ^
                            site$11(this.v[i]);
            }
        }
        return hashcode;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder string = new StringBuilder(bX$dz.y(""));
        // The eq procedure receives the builder and appends each entry while this.a walks every
        // full slot.
        this.a(new eq(this, string));
        site$12(string, bX$dz.y(""));
        return site$13(string);
    }
    
    /** {@inheritDoc} */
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
            // Entries go out in descending slot order; readExternal does not rely on that order
            // because it puts each pair again.
            if (q_2[i] == 1) {
                out.writeFloat(b[i]);
                out.writeLong(v[i]);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(ObjectInput in) 
        throws IOException, ClassNotFoundException {

        // VERSION
        in.readByte();
        // SUPER
        super.readExternal(in);
        // NUMBER OF ENTRIES
        int size = in.readInt();
        // Sizes the arrays for the stored count before inserting, so the reads below need no
        // growth. The field order must match writeExternal: version byte, parent data, count, then
        // float and long pairs.
        this.b_(size);
        // ENTRIES
        while (size-- > 0) {
            float key = in.readFloat();
            long val = in.readLong();
            // Uses the normal put so each key gets a slot for this table's own capacity.
            this.a(key, val);
        }
    }
        
    /**
     * Builds the call-site target from the name and data strings it is given. At least eight name
     * characters form four key words, and every eight data characters are XORed with values taken
     * from four running sums that 48 mixing rounds update.
     */
    private static java.lang.Object Cb
    (java.lang.invoke.MethodHandles.Lookup caller, java.lang.String indyName, java.lang.invoke.MethodType indyType, java.lang.String indyData)
    {
        // state becomes 2 as soon as the try begins, so the loop body runs once; on an exception,
        // continue ends the loop and falls through to BootstrapMethodError.
        int state = 0;
        Exception caught = null;
        while(state == 0) {
            java.lang.invoke.MethodHandle result;
            try {
                state = 2;
                int sumA = 0;
                int sumB = 0;
                int sumC = 0;
                int sumD = 0;
                int[] keys = new int[4];
                // the key words come from the call site's name, the cipher text from its data
                char[] nameChars = indyName.toCharArray();
                keys[0] = (nameChars[1] << 16) | nameChars[0];
                keys[1] = (nameChars[3] << 16) | nameChars[2];
                keys[2] = (nameChars[5] << 16) | nameChars[4];
                keys[3] = (nameChars[7] << 16) | nameChars[6];
                char[] chars = indyData.toCharArray();
                for(int ii = 0, il = chars.length; ii < il; ii++) {
                    if((ii % 8) == 0) {
                        for(int i = 0; i <= 47; i++) {
                            sumB += sumA + ((sumA << 6) ^ (sumA >> 8)) + (keys[i % 4] + i);
                            sumA += sumB + ((sumB << 6) ^ (sumB >> 8)) + (keys[i % 4] + i);
                            sumD += sumC + ((sumC << 6) ^ (sumC >> 8)) + (keys[i % 4] + i);
                            sumC += sumD + ((sumD << 6) ^ (sumD >> 8)) + (keys[i % 4] + i);
                        }
                    }
                    switch(ii % 8) {
                        case 0: chars[ii] = ((char)((sumA >> 16) ^ chars[ii])); break;
                        case 1: chars[ii] = ((char)(sumB ^ chars[ii])); break;
                        case 2: chars[ii] = ((char)((sumC >> 16) ^ chars[ii])); break;
                        case 3: chars[ii] = ((char)(sumD ^ chars[ii])); break;
                        case 4: chars[ii] = ((char)((sumA >> 16) ^ chars[ii])); break;
                        case 5: chars[ii] = ((char)(sumB ^ chars[ii])); break;
                        case 6: chars[ii] = ((char)((sumC >> 16) ^ chars[ii])); break;
                        case 7: chars[ii] = ((char)(sumD ^ chars[ii])); break;
                        default: break;
                    }
                }
                // After the XOR pass, chars[1] holds the owner class name's length and the name
                // starts at index 2; the member name and its length follow, then the method
                // descriptor to the end.
                java.lang.Class<?> owner = java.lang.Class.forName(new java.lang.String(chars, 2, chars[1]));
                // The first character picks findStatic for one marker value and findVirtual for
                // any other.
                java.lang.invoke.MethodHandle found = switch(chars[0]) {
                    case '\u00b8' -> caller.findStatic(owner, new java.lang.String(chars, chars[1]+3, chars[chars[1]+2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(chars, chars[1]+ chars[chars[1]+2]+3, chars.length-(chars[1]+ chars[chars[1]+2]+3)), gnu.trove.f.b.ep.class.getClassLoader()));
                    default -> caller.findVirtual(owner, new java.lang.String(chars, chars[1]+3, chars[chars[1]+2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(chars, chars[1]+ chars[chars[1]+2]+3, chars.length-(chars[1]+ chars[chars[1]+2]+3)), gnu.trove.f.b.ep.class.getClassLoader()));
                };
                // asType adapts the found handle to the exact type the caller asked for, and that
                // handle is fixed in a ConstantCallSite.
                result = found.asType(indyType);
            } catch (Exception ex) {
                caught = ex;
                continue;
            }
            return new java.lang.invoke.ConstantCallSite(result);
        }
        throw new java.lang.BootstrapMethodError();
    }
    private static int site$0(int first, int second) {
        // Cell 0 holds this site's linked call site; after the first call, later calls reuse it
        // instead of bootstrapping again.
        var loader = Linkage$.cells.get(0);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$1(), "");
                // keep stores with compare-and-set, so when two threads race the first stored
                // result wins and both use it.
                loader = Linkage$.keep(0, indy, null);
            } catch(java.lang.LinkageError webE) {
                // A linkage failure is stored too, so each later call throws the same error
                // instead of trying again.
                loader = Linkage$.keep(0, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            // invokeExact needs the call's types to match the target exactly, which Linkage$.site
            // has already checked against type$1.
            return 
                (int)(mh.invokeExact(first, second));

        } catch(Throwable webRet) {
            // pass rethrows the throwable unchanged, including checked ones, without wrapping it.
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodHandle handle$0() {
        // Cell 1 caches the handle for a static method of this class whose type is type$0, shared
        // by every site helper as their bootstrap.
        var loader = Linkage$.cells.get(1);
        if(loader == null) {
            try {
                loader = Linkage$.keep(1, 
                                             java.lang.invoke.MethodHandles.lookup()
                                                   .findStatic(gnu.trove.f.b.ep.class,
                                                               "",
                                                               type$0()),
                                              null);
            } catch (java.lang.ReflectiveOperationException webEx) {
                // Reflective lookup failures are turned into matching linkage errors so that the
                // cached cell can hold them.
                loader = Linkage$.keep(1, null, Linkage$.failure(webEx));
            } catch (java.lang.LinkageError webErr) {
                loader = Linkage$.keep(1, null, webErr);
            }
        }
        return (java.lang.invoke.MethodHandle) loader.get();
    }
    private static java.lang.invoke.MethodType type$0() {
        // Describes the bootstrap shape: lookup, name, requested type and data string in, a call
        // site out.
        return (java.lang.invoke.MethodType)(java.lang.invoke.MethodType
                .methodType(java.lang.Object.class,
                new java.lang.Class<?>[] {
                        java.lang.invoke.MethodHandles.Lookup.class,
                        java.lang.String.class,
                        java.lang.invoke.MethodType.class,
                        java.lang.String.class
                }));
    }
    private static java.lang.invoke.MethodType type$1() {
        return java.lang.invoke.MethodType.methodType(int.class, new java.lang.Class<?>[] {int.class, int.class });
    }
    private static int site$1(int first, int second) {
        // Same pattern as site$0 with its own cell 2, so the two sites link and cache
        // independently.
        var loader = Linkage$.cells.get(2);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$1(), "");
                loader = Linkage$.keep(2, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(2, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            return 
                (int)(mh.invokeExact(first, second));

        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static void site$2(float[] array, float value) {
        // Cell 3; the helper returns nothing, so the call only matters for its effect on the
        // array.
        var loader = Linkage$.cells.get(3);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$2(), "");
                loader = Linkage$.keep(3, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(3, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            mh.invokeExact(array, value);
        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodType type$2() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {float[].class, float.class });
    }
    private static void site$3(long[] array, long value) {
        // Cell 4, the long array form of site$2.
        var loader = Linkage$.cells.get(4);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$3(), "");
                loader = Linkage$.keep(4, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(4, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            mh.invokeExact(array, value);
        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodType type$3() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {long[].class, long.class });
    }
    private static double site$4(double value) {
        // Cell 5; the copying constructor passes a float quotient here, widened to double.
        var loader = Linkage$.cells.get(5);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$4(), "");
                loader = Linkage$.keep(5, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(5, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            return 
                (double)(mh.invokeExact(value));

        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodType type$4() {
        return java.lang.invoke.MethodType.methodType(double.class, new java.lang.Class<?>[] {double.class });
    }
    private static float site$5(java.lang.Object boxed) {
        // Cell 6; takes any object, so putting a Map entry passes its boxed key here.
        var loader = Linkage$.cells.get(6);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$5(), "");
                loader = Linkage$.keep(6, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(6, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            return 
                (float)(mh.invokeExact(boxed));

        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodType type$5() {
        return java.lang.invoke.MethodType.methodType(float.class, new java.lang.Class<?>[] {java.lang.Object.class });
    }
    private static long site$6(java.lang.Object boxed) {
        // Cell 7, the long counterpart used for the boxed value of a Map entry.
        var loader = Linkage$.cells.get(7);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$6(), "");
                loader = Linkage$.keep(7, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(7, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            return 
                (long)(mh.invokeExact(boxed));

        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodType type$6() {
        return java.lang.invoke.MethodType.methodType(long.class, new java.lang.Class<?>[] {java.lang.Object.class });
    }
    private static void site$7(float[] array, int start, int end, float value) {
        // Cell 8; clear passes the whole key array with bounds 0 and its length.
        var loader = Linkage$.cells.get(8);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$7(), "");
                loader = Linkage$.keep(8, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(8, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            mh.invokeExact(array, start, end, value);
        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodType type$7() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {float[].class, int.class, int.class, float.class });
    }
    private static void site$8(long[] array, int start, int end, long value) {
        // Cell 9; clear passes the whole value array with bounds 0 and its length.
        var loader = Linkage$.cells.get(9);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$8(), "");
                loader = Linkage$.keep(9, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(9, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            mh.invokeExact(array, start, end, value);
        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodType type$8() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {long[].class, int.class, int.class, long.class });
    }
    private static void site$9(byte[] array, int start, int end, byte value) {
        // Cell 10; clear passes the whole state array with the byte 0.
        var loader = Linkage$.cells.get(10);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$9(), "");
                loader = Linkage$.keep(10, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(10, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            mh.invokeExact(array, start, end, value);
        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodType type$9() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {byte[].class, int.class, int.class, byte.class });
    }
    private static int site$10(float value) {
        // Cell 11; hashCode passes each stored key here.
        var loader = Linkage$.cells.get(11);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$10(), "");
                loader = Linkage$.keep(11, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(11, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            return 
                (int)(mh.invokeExact(value));

        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodType type$10() {
        return java.lang.invoke.MethodType.methodType(int.class, new java.lang.Class<?>[] {float.class });
    }
    private static int site$11(long value) {
        // Cell 12; hashCode passes each stored value here.
        var loader = Linkage$.cells.get(12);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$11(), "");
                loader = Linkage$.keep(12, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(12, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            return 
                (int)(mh.invokeExact(value));

        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodType type$11() {
        return java.lang.invoke.MethodType.methodType(int.class, new java.lang.Class<?>[] {long.class });
    }
    private static java.lang.StringBuilder site$12(java.lang.Object builder, java.lang.Object text) {
        // Cell 13; toString passes its builder and a text argument here.
        var loader = Linkage$.cells.get(13);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$12(), "");
                loader = Linkage$.keep(13, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(13, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            return 
                (java.lang.StringBuilder)(mh.invokeExact(builder, text));

        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodType type$12() {
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, new java.lang.Class<?>[] {java.lang.Object.class, java.lang.Object.class });
    }
    private static java.lang.String site$13(java.lang.Object builder) {
        // Cell 14; toString gets its final String from the builder here.
        var loader = Linkage$.cells.get(14);
        
        if(loader == null) {
            try {
                var indy = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "",
                        type$13(), "");
                loader = Linkage$.keep(14, indy, null);
            } catch(java.lang.LinkageError webE) {
                loader = Linkage$.keep(14, null, webE);
            }
        }
        try {
            var indy = (java.lang.invoke.CallSite) loader.get();
            var mh = indy.getTarget();
            return 
                (java.lang.String)(mh.invokeExact(builder));

        } catch(Throwable webRet) {
            throw Linkage$.pass(webRet);
        }
    }
    private static java.lang.invoke.MethodType type$13() {
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, new java.lang.Class<?>[] {java.lang.Object.class });
    }
    private final static class Linkage$ {
        /**
         * One slot per cached handle or call site, indices 0 to 14, shared by every instance of
         * the outer class.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>
                cells =
                        new java.util.concurrent.atomic.AtomicReferenceArray<>(15);
        /**
         * Exactly one of value and error is meant to be used: get throws error whenever it is set.
         */
        final Object value;
        final java.lang.LinkageError error;

        Linkage$(Object obj, java.lang.LinkageError error) {
            this.value = obj;
            this.error = error;
        }

        static Linkage$ keep(int idx, Object obj, java.lang.LinkageError error) {
            // Does not overwrite a filled slot, so the returned cell may hold another thread's
            // result rather than the arguments passed in.
            cells.compareAndSet(idx, null, new Linkage$(obj, error));
            return cells.get(idx);
        }
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }
        static Object site(java.lang.invoke.MethodHandle mh, Object... args) {
            try {
                // args are lookup, name, type and data, so args[2] is the MethodType that the
                // returned site's target must equal.
                var webVar = mh.invokeWithArguments(args);
                if(webVar instanceof java.lang.invoke.CallSite cs) {
                    if(cs.getTarget().type().equals(args[2])) {
                        return cs;
                    } else {
                        throw new java.lang.invoke.WrongMethodTypeException();
                    }
                } else {
                    throw new java.lang.ClassCastException();
                }
            } catch (Error webE) {
                throw webE;
            } catch (Throwable aE) {
                throw new java.lang.BootstrapMethodError(aE);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle mh, Object... args) {
            try {
                if(mh.type().parameterCount() < 2 || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>)(args[2])).invoke(mh.invokeWithArguments(args));
            } catch (Error webE) {
                throw webE;
            } catch (Throwable aE) {
                throw new java.lang.BootstrapMethodError(aE);
            }
        }
        static java.lang.LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is; otherwise the exception
            // type picks the error, with IncompatibleClassChangeError for any other type.
            if(e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)e.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if(e instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(e.getMessage());
            }
            if(e instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(e.getMessage());
            }
            if(e instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(e.getMessage());
            }
            // Keeps the root cause chain, using the exception itself when it has no cause.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;

        }
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The unchecked cast to T lets a checked exception escape without a throws clause; the
            // declared RuntimeException return is never produced and exists so callers can write
            // throw.
            throw (T) e;
        }
    }
}

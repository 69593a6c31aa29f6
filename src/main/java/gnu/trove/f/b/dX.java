/*
 * Stores float-to-float mappings in open-addressed parallel arrays: keys in b, values in v, and
 * one state byte per slot in q_2, where state 1 marks a slot holding an entry. Slot lookup and
 * insertion come from the inherited p_ and o_ and the bulk walks scan the arrays from the highest
 * slot down. A negative index from p_ marks an existing key at slot -index-1. Several helper calls
 * (array fills, unboxing, hashing, string building) are bound lazily through linked call sites
 * cached in CallSiteLinker. A bootstrap method resolves each call site to a static or virtual
 * method handle.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.FloatSinkOwner22;
import gnu.trove.f_2;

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
 * An open addressed Map implementation for float keys and float values.
 */
public class dX extends gnu.trove.set.hash.C implements gnu.trove.f.B, Externalizable {
    static final long u = 1L;

    /** the values of the map */
    public transient float[] v;


    /**
     * Creates a new map instance with the default
     * capacity and load factor.
     */
    public dX() {
    }

    /**
     * Creates a new map instance with a capacity derived
     * from <tt>initialCapacity</tt> and with the default load factor.
     *
     * @param initialCapacity an <code>int</code> value
     */
    public dX( int initialCapacity ) {
        super( initialCapacity );
    }

    /**
     * Creates a new map instance with a capacity derived
     * from <tt>initialCapacity</tt> and with the specified load factor.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor a <code>float</code> value
     */
    public dX( int initialCapacity, float loadFactor ) {
        super( initialCapacity, loadFactor );
    }

    /**
     * Creates a new map instance with a capacity derived
     * from <tt>initialCapacity</tt> and with the specified load factor.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor a <code>float</code> value
     * @param noEntryKey a <code>float</code> value that represents <tt>null</tt> for the Key set.
     * @param noEntryValue a <code>float</code> value that represents <tt>null</tt> for the Value set.
     */
    public dX( int initialCapacity, float loadFactor,
                      float noEntryKey, float noEntryValue ) {
        super( initialCapacity, loadFactor, noEntryKey, noEntryValue );
    }

    /**
     * Creates a new map instance containing the pairs
     * of the given key and value arrays.
     *
     * @param keys a <code>float[]</code> array containing the keys
     * @param values a <code>float[]</code> array containing the values
     */
    public dX( final float[] keys, final float[] values ) {
        // Both array lengths go to the linked capacity call before any insertion, so the tables
        // are sized once up front instead of growing during the loop.
        super( linkCapacity( keys.length, values.length ) );

        // The loop reads keys[i] and values[i] for every i below this count, so it must not exceed
        // either array's length; a key repeated in the array keeps the value of its last
        // occurrence.
        int size = linkMinLength( keys.length, values.length );
        for ( int i = 0; i < size; i++ ) {
            this.a( keys[i], values[i] );
        }
    }

    /**
     * Creates a new map instance containing
     * all of the entries in the map passed in.
     *
     * @param map the map whose entries are copied
     */
    public dX( final gnu.trove.f.B map ) {
        // Capacity is taken from the source map's size, so copying does not trigger a rehash for
        // the incoming entries.
        super( map.size() );
        // Only a map of this same class has its sentinel settings copied; any other implementation
        // goes straight to the generic copy below with this map's own defaults.
        if ( map instanceof dX ) {
            dX hashmap = ( dX ) map;
            this.k_2 = hashmap.k_2;
            this.c = hashmap.c;
            this.d = hashmap.d;

            // New Java arrays already hold zero, so the key array is filled only when the key fill
            // value c differs from zero.
            if (this.c != (float) 0) {
                linkFillFloats(this.b, this.c);
            }
            // The same zero shortcut applies to the value array and the value d that lookups
            // return for a missing key.
            if (this.d != (float) 0) {
                linkFillFloatsAgain(this.v, this.d);
            }

            // allocates the key and value arrays before the entries are copied
            b_((int)linkScale((10.0F / this.k_2)));
        }
        // Runs for every source type, so entries are always copied through the public put path and
        // rehashed into this map's own slots.
        this.a( map );
    }

    /** {@inheritDoc} */
    @Override
    protected int b_( int desiredCapacity ) {
        // The value array is sized to whatever capacity the superclass actually chose, keeping v,
        // b and q_2 the same length so one slot index addresses all three.
        int n_allocateCapacity = super.b_( desiredCapacity );
        this.v = new float[ n_allocateCapacity ];
        return n_allocateCapacity;
    }

    /** {@inheritDoc} */
    @Override
    protected void m_( int newCapacity ) {
        // Old arrays are kept in locals because the fields are replaced before the entries are
        // moved.
        int oldCapacity = this.b.length;
        float oldKeys[] = this.b;
        float oldVals[] = this.v;
        byte oldStates[] = this.q_2;

        this.b = new float[ newCapacity ];
        this.v = new float[ newCapacity ];
        this.q_2 = new byte[ newCapacity ];

        // Walks the old slots from the top down and moves only those whose state is 1; p_ places
        // each key in the new arrays and its returned index tells where the matching value goes.
        for ( int i = oldCapacity; i-- > 0; ) {
            if ( oldStates[i] == 1 ) {
                float o = oldKeys[i];
                int index = p_(o);
                this.v[index] = oldVals[i];
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public float a( float key, float value ) {
        // Overwrites any existing value; returns the old value, or d when the key was new.
        int index = p_(key);
        return this.a(key, value, index);
    }

    /** {@inheritDoc} */
    @Override
    public float b( float key, float value ) {
        // Put-if-absent: a negative index means the key is already present at slot -index-1, so
        // its current value is returned and left unchanged.
        int index = p_(key);
        if (index < 0)
            return this.v[-index - 1];
        return this.a(key, value, index);
    }

    /**
     * Shared tail of both put methods. Example: index -4 means the key already sits in slot 3, so
     * the old value v[3] is returned; index 5 means a fresh slot, so d is returned and b(e) runs
     * for the new entry.
     */
    private float a(float key, float value, int index)
    {
        boolean isNewMapping = true;
        float previous = this.d;
        if (index < 0) {
            index = -index -1;
            previous = this.v[index];
            isNewMapping = false;
        }
        this.v[index] = value;

        if (isNewMapping) {
            // Called only when a slot was newly taken, never on an overwrite.
            this.b(e);
        }

        return previous;
    }

    /** {@inheritDoc} */
    @Override
    public void a( Map<? extends Float, ? extends Float> map ) {
        // d receives the incoming entry count before any insertion, then each boxed key and value
        // is unboxed through a linked call and put, so later entries overwrite earlier ones with
        // equal keys.
        this.d( map.size() );
        for ( Map.Entry<? extends Float,? extends Float> entry : map.entrySet() ) {
            this.a( linkUnboxFloat(entry.getKey()), linkUnboxFloatAgain(entry.getValue()) );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void a( gnu.trove.f.B map ) {
        // The same pre-sizing applies when copying from another map of the gnu.trove.f.B kind.
        this.d( map.size() );
        gnu.trove.d.F iter = map.g();
        while(iter.hasNext()) {
            // The iterator must be advanced with c() before a() and cb_() read the current key and
            // value.
            iter.c();
            this.a( iter.a(), iter.cb_() );
        }
    }

    /** {@inheritDoc} */
    @Override
    public float c( float key ) {
        // o_ only looks a key up; a negative result means absent, and then d is returned instead
        // of a stored value.
        int index = o_(key);
        return index < 0 ? this.d : this.v[index];
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        // After the superclass reset, key slots are refilled with c, value slots with d and every
        // state byte with 0 across each array's full length, so no slot still counts as occupied.
        super.clear();
        linkFillFloatRange(this.b, 0, this.b.length, this.c);
        linkFillFloatRangeAgain(this.v, 0, this.v.length, this.d);
        linkFillByteRange(this.q_2, 0, this.q_2.length, (byte) 0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        return 0 == this.i;
    }

    /** {@inheritDoc} */
    @Override
    public float m_( float key ) {
        // Returns the removed value, or d when the key is absent; nothing changes in that case.
        float prev = this.d;
        int index = o_(key);
        if ( index >= 0 ) {
            prev = this.v[index];
            e_( index );
        }
        return prev;
    }

    /**
     * Releases the element currently stored at <tt>index</tt>.
     *
     * @param index an <code>int</code> value
     */
    @Override
    protected void e_( int index ) {
        // The value slot is reset to d before the superclass releases the key slot, so a freed
        // slot never keeps a stale value.
        this.v[index] = this.d;
        super.e_( index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public gnu.trove.i.d_2 c() {
        return new ec(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float[] bY_() {
        // The result has exactly size() elements; keys come out in descending slot order, not
        // insertion order.
        float[] keys = new float[size()];
        float[] k = this.b;
        byte[] states = this.q_2;

        for ( int i = k.length, j = 0; i-- > 0; ) {
            if ( states[i] == 1 ) {
                keys[j++] = k[i];
            }
        }
        return keys;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float[] a( float[] array ) {
        // The caller's array is reused when it has room; otherwise a new one of exactly size() is
        // made. Example: length 10 with 3 entries writes positions 0 to 2 and leaves 3 to 9 as
        // they were.
        int size = size();
        if ( array.length < size ) {
            array = new float[size];
        }

        float[] keys = this.b;
        byte[] states = this.q_2;

        for ( int i = keys.length, j = 0; i-- > 0; ) {
            if ( states[i] == 1 ) {
                array[j++] = keys[i];
            }
        }
        return array;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public f_2 bZ_() {
        return new FloatSinkOwner22(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float[] ca_() {
        // Walks the same states in the same descending order as the key export, so with no changes
        // in between, the key array and the value array line up position by position.
        float[] vals = new float[size()];
        float[] v = this.v;
        byte[] states = this.q_2;

        for ( int i = v.length, j = 0; i-- > 0; ) {
            if ( states[i] == 1 ) {
                vals[j++] = v[i];
            }
        }
        return vals;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float[] b( float[] array ) {
        // Same reuse rule as the key export: entries fill the front, and any array elements past
        // size() are not touched.
        int size = size();
        if ( array.length < size ) {
            array = new float[size];
        }

        float[] v = this.v;
        byte[] states = this.q_2;

        for ( int i = v.length, j = 0; i-- > 0; ) {
            if ( states[i] == 1 ) {
                array[j++] = v[i];
            }
        }
        return array;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean b( float val ) {
        // Linear scan over every slot. Float == means a NaN value never matches and 0.0 matches
        // -0.0.
        byte[] states = this.q_2;
        float[] vals = this.v;

        for ( int i = vals.length; i-- > 0; ) {
            if ( states[i] == 1 && val == vals[i] ) {
                return true;
            }
        }
        return false;
    }


    /** {@inheritDoc} */
    @Override
    public boolean n_( float key ) {
        // Key membership is answered by the inherited a(float).
        return a(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public gnu.trove.d.F g() {
        return new dZ( this, this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean d_( gnu.trove.g.I procedure ) {
        // Key iteration is done by the inherited a(procedure).
        return a( procedure );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean b( gnu.trove.g.I procedure ) {
        // Visits occupied value slots from the top down and stops at the first value for which the
        // procedure returns false, returning false.
        byte[] states = this.q_2;
        float[] values = this.v;
        for ( int i = values.length; i-- > 0; ) {
            if ( states[i] == 1 && ! procedure.a( values[i] ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Executes <tt>procedure</tt> for each key/value entry in the
     * map.
     *
     * @param procedure a <code>gnu.trove.g.E</code> value
     * @return false if the loop over the entries terminated because
     * the procedure returned false for some entry.
     */
    @Override
    public boolean a( gnu.trove.g.E procedure ) {
        // Key and value are passed together from the same slot; a false return ends the walk at
        // once.
        byte[] states = this.q_2;
        float[] keys = this.b;
        float[] values = this.v;
        for ( int i = keys.length; i-- > 0; ) {
            if ( states[i] == 1 && ! procedure.a( keys[i], values[i] ) ) {
                return false;
            }
        }
        return true;
    }


    /**
     * Transform the values in this map using <tt>function</tt>.
     *
     * @param function a <code>d_2</code> value
     */
    @Override
    public void a( gnu.trove.b.d_2 function ) {
        // Replaces each stored value with the function's result in place; keys and slot positions
        // do not move.
        byte[] states = this.q_2;
        float[] values = this.v;
        for ( int i = values.length; i-- > 0; ) {
            if ( states[i] == 1 ) {
                values[i] = function.a( values[i] );
            }
        }
    }


    /**
     * Retains only those entries in the map for which the procedure
     * returns a true value.
     *
     * @param procedure determines which entries to keep
     * @return true if the map was modified.
     */
    @Override
    public boolean b( gnu.trove.g.E procedure ) {
        // Entries rejected by the procedure are removed with e_ during the scan; modified records
        // whether any removal happened.
        boolean modified = false;
        byte[] states = this.q_2;
        float[] keys = this.b;
        float[] values = this.v;

        // h() is called before the scan, and a(true) runs in the finally block so the pairing
        // holds even if the procedure throws part way.
        h();
        try {
            for ( int i = keys.length; i-- > 0; ) {
                if ( states[i] == 1 && ! procedure.a( keys[i], values[i] ) ) {
                    e_( i );
                    modified = true;
                }
            }
        }
        finally {
            a( true );
        }

        return modified;
    }


    /**
     * Increments the primitive value mapped to key by 1
     *
     * @param key the key of the value to increment
     * @return true if a mapping was found and modified.
     */
    @Override
    public boolean e( float key ) {
        // Adds 1 to an existing value; an absent key is not inserted and false is returned.
        return c( key, ( float ) 1 );
    }


    /**
     * Adjusts the primitive value mapped to key.
     *
     * @param key the key of the value to increment
     * @param amount the amount to adjust the value by.
     * @return true if a mapping was found and modified.
     */
    @Override
    public boolean c( float key, float amount ) {
        // Only an existing mapping is adjusted; unlike the three-argument form below, a missing
        // key is left absent.
        int index = o_(key);
        if (index < 0)
            return false;
        this.v[index] += amount;
        return true;
    }


    /**
     * Adjusts the primitive value mapped to the key if the key is present in the map.
     * Otherwise, the <tt>put_amount</tt> is put in the map.
     *
     * @param key the key of the value to increment
     * @param adjust_amount the amount to adjust the value by
     * @param put_amount the value put into the map if the key is not initial present
     *
     * @return the value present in the map after the adjustment or put operation
     */
    @Override
    public float a(final float key, final float adjust_amount, final float put_amount) {
        // Example: key present with 2.0, adjust 3.0 gives 5.0 stored and returned; key absent
        // stores and returns put_amount, and adjust_amount is not applied.
        float newValue;
        boolean isNewMapping;
        // p_ both finds and claims the slot, so a new key already occupies index when put_amount
        // is written.
        int index = p_(key);
        if (index < 0) {
            index = -index -1;
            newValue = (this.v[index] += adjust_amount);
            isNewMapping = false;
        } else {
            newValue = (this.v[index] = put_amount);
            isNewMapping = true;
        }

        byte previousState = this.q_2[index];

        if (isNewMapping) {
            this.b(e);
        }

        return newValue;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals( Object other ) {
        // Any gnu.trove.f.B implementation can compare equal, not only this class.
        if ( !( other instanceof gnu.trove.f.B ) ) {
            return false;
        }
        gnu.trove.f.B that = ( gnu.trove.f.B ) other;
        // Equal sizes plus every entry of this map being matched in the other is enough, since it
        // can hold no extra keys.
        if ( that.size() != this.size() ) {
            return false;
        }
        float[] values = this.v;
        byte[] states = this.q_2;
        float this_no_entry_value = b();
        float that_no_entry_value = that.b();

        for ( int i = values.length; i-- > 0; ) {
            if ( states[i] == 1 ) {
                float this_key = this.b[i];
                float that_value = that.c( this_key );
                float this_value = values[i];
                // The n_ check is needed because c returns the no-entry value for a missing key,
                // which could equal a stored value by chance. A NaN value never compares equal,
                // even to itself.
                if ( (this_value != that_value ) || !that.n_( this_key ) ) {
                    return false;
                }
            }
        }
        return true;
    }


    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Addition makes the result independent of slot order, so equal maps with different
        // capacities hash alike; int overflow just wraps.
        int hashcode = 0;
        byte[] states = this.q_2;
        for ( int i = v.length; i-- > 0; ) {
            if ( states[i] == 1 ) {
                // Each entry contributes the XOR of its key hash and value hash, both obtained
                // through linked calls.
                hashcode += linkHashKey(this.b[i]) ^ linkHashValue(this.v[i]);
            }
        }
        return hashcode;
    }


    /**
     * @return a string representation of this collection.
     */
    @Override
    public String toString() {
        // The prefix and suffix strings come from bX$dz.y; the entries between them are appended
        // by a dY visitor passed to the key/value walk.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        this.a(new dY(this, buf));
        linkAppend(buf, bX$dz.y(""));
        return linkToString(buf);
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException {
        // VERSION
        out.writeByte( 0 );

        // SUPER
        super.writeExternal( out );

        // NUMBER OF ENTRIES
        out.writeInt( this.i );

        // ENTRIES
        for ( int i = this.q_2.length; i-- > 0; ) {
            // Pairs are written from the highest slot down, key before value; readExternal must
            // read them in this same order.
            if(this.q_2[i]==1) {
                out.writeFloat(this.b[i]);
                out.writeFloat(this.v[i]);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal( ObjectInput in )
        throws IOException, ClassNotFoundException {

        // VERSION
        in.readByte();

        // SUPER
        super.readExternal( in );

        // NUMBER OF ENTRIES
        int size = in.readInt();
        // Allocates the arrays for the announced entry count before the pairs are put back one by
        // one.
        b_( size );

        // ENTRIES
        while (size-- > 0) {
            float key = in.readFloat();
            float val = in.readFloat();
            // Entries go through the normal put path, so each key is rehashed into this instance's
            // own slots rather than the writer's positions.
            this.a( key, val );
        }
    }

    /**
     * The static accessors below expose c, i and d to other classes in this package without
     * widening those fields' access.
     */
    static float access$100(dX x) {
        return x.c;
    }

    static int access$200(dX x) {
        return x.i;
    }

    static int access$300(dX x) {
        return x.i;
    }

    static float access$400(dX x) {
        return x.d;
    }

    static float access$500(dX x) {
        return x.d;
    }

    static int access$600(dX x) {
        return x.i;
    }

    static int access$700(dX x) {
        return x.i;
    }


    // Decodes the member reference packed in data and links a constant call site to it.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType types, String data) {
        // value holds the state to switch to on failure: any exception sets state to 2, ending the
        // loop, after which a BootstrapMethodError without a cause is thrown.
        int state = 0, value = 0;
        Exception pending = null;
        while (state == 0) {
            try {
                int x = 0, y = 0, z = 0, w = 0;
                value = 2;
                // The four-int key packs pairs of the first eight characters of name, so name must
                // have at least eight characters or this line throws.
                int[] key = new int[]{name.toCharArray()[1] << 16 | name.toCharArray()[0], name.toCharArray()[3] << 16 | name.toCharArray()[2], name.toCharArray()[5] << 16 | name.toCharArray()[4], name.toCharArray()[7] << 16 | name.toCharArray()[6]};
                char[] var = data.toCharArray();
                // Each character of data is XORed with part of four running sums; the sums are
                // remixed over 48 rounds at every eighth character, so one keystream block covers
                // eight characters.
                for (int i = 0, k = var.length; i < k; i++) {
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            x += y + ((y << 6) ^ (y >> 8)) + (key[j % 4] + j);
                            y += x + ((x << 6) ^ (x >> 8)) + (key[j % 4] + j);
                            z += w + ((w << 6) ^ (w >> 8)) + (key[j % 4] + j);
                            w += z + ((z << 6) ^ (z >> 8)) + (key[j % 4] + j);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            var[i] ^= (char) (y >> 16);
                            break;
                        case 1:
                            var[i] ^= (char) x;
                            break;
                        case 2:
                            var[i] ^= (char) (w >> 16);
                            break;
                        case 3:
                            var[i] ^= (char) z;
                            break;
                        case 4:
                            var[i] ^= (char) (y >> 16);
                            break;
                        case 5:
                            var[i] ^= (char) x;
                            break;
                        case 6:
                            var[i] ^= (char) (w >> 16);
                            break;
                        case 7:
                            var[i] ^= (char) z;
                            break;
                    }
                }
                // In the decoded layout, var[1] is the owner class name's length and the name
                // starts at var[2]; next comes the member name's length and then the name, and the
                // rest is the method descriptor.
                Class owner = Class.forName(new String(var, 2, var[1]));
                MethodHandle handle;
                // A leading value of 184 selects a static method lookup; any other value selects a
                // virtual one.
                switch(var[0]) {
                    case 184:
                        handle = lookup.findStatic(owner, new String(var, var[1] + 3, var[var[1] + 2]), MethodType.fromMethodDescriptorString(new String(var, var[1] + var[var[1] + 2] + 3, var.length - (var[1] + var[var[1] + 2] + 3)), dX.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(var, var[1] + 3, var[var[1] + 2]), MethodType.fromMethodDescriptorString(new String(var, var[1] + var[var[1] + 2] + 3, var.length - (var[1] + var[var[1] + 2] + 3)), dX.class.getClassLoader()));
                        break;
                }
                // The handle is adapted to the call site's expected type, and the constant call
                // site keeps that target for good.
                return new ConstantCallSite(handle.asType(types));
            } catch (Exception e) {
                pending = e;
                state = value;
                value = 0;
            }
        }
        throw new BootstrapMethodError();
    }
    
    /**
     * Each link helper owns a fixed slot in CallSiteLinker.cells (0 here); the first call builds
     * the call site and every later call reuses the cached one.
     */
    private static int linkCapacity(int arg0, int arg1){
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if(link == null){
            try {
                final MethodType $type = intIntType();
                // Linking uses an (int, int) to int type, and invokeExact below needs exactly this
                // type, so the declared signature and the call must match.
                link = CallSiteLinker.keep(0, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                // A linking failure is cached too, so every later call rethrows the same
                // LinkageError instead of retrying.
                link = CallSiteLinker.keep(0,null, error);
            }
        }
        try{
            return (int)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable $ex) {
            // pass rethrows the target's Throwable as it is, checked exceptions included, without
            // wrapping it.
            throw CallSiteLinker.pass($ex);
        }
    }

    /**
     * Slot 1 caches the bootstrap method handle that all other slots use to build their call
     * sites.
     */
    private static MethodHandle linkBootstrapHandle(){
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if(link == null){
            try {
                final MethodType linkType = bootstrapType();
                // The handle is looked up with the four-parameter type built by bootstrapType,
                // which matches the bootstrap method's declared signature.
                link = CallSiteLinker.keep(1,MethodHandles.lookup().findStatic(dX.class, "", linkType),null);
            }catch(ReflectiveOperationException rfe){
                // A reflective lookup failure becomes the matching LinkageError through failure
                // before it is cached.
                link = CallSiteLinker.keep(1,null,CallSiteLinker.failure(rfe));
            }catch(LinkageError error){
                link = CallSiteLinker.keep(1,null, error);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }
    
    private static MethodType intIntType() {
        return MethodType.methodType(int.class, new Class<?>[]{int.class, int.class});
    }
    
    private static int linkMinLength(int arg0, int arg1){
        // Slot 2 links the count that decides how many array pairs the array constructor inserts.
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if(link == null){
            try {
                final MethodType $type = intIntType();
                link = CallSiteLinker.keep(2, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(2,null, error);
            }
        }
        try{
            return (int)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }

    private static void linkFillFloats(float[] arg0, float arg1){
        // Slot 3 links a (float[], float) call with no result, used in the copy constructor on the
        // key array.
        CallSiteLinker link = CallSiteLinker.cells.get(3);
        if(link == null){
            try {
                final MethodType $type = floatArrayFloatType();
                link = CallSiteLinker.keep(3, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(3,null, error);
            }
        }
        try{
            ((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }
    
    private static MethodType floatArrayFloatType() {
        return MethodType.methodType(void.class, new Class<?>[]{float[].class, float.class});
    }
    
    private static void linkFillFloatsAgain(float[] arg0, float arg1){
        // Slot 4 has the same type as slot 3 but its own call site, used on the value array.
        CallSiteLinker link = CallSiteLinker.cells.get(4);
        if(link == null){
            try {
                final MethodType $type = floatArrayFloatType();
                link = CallSiteLinker.keep(4, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(4,null, error);
            }
        }
        try{
            ((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }
    
    private static double linkScale(double arg0){
        // Slot 5 takes and returns a double; the copy constructor truncates its result to an int
        // capacity.
        CallSiteLinker link = CallSiteLinker.cells.get(5);
        if(link == null){
            try {
                final MethodType $type = doubleType();
                link = CallSiteLinker.keep(5, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(5,null, error);
            }
        }
        try{
            return (double)((CallSite)link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }

    private static MethodType doubleType() {
        return MethodType.methodType(double.class, new Class<?>[]{double.class});
    }

    private static float linkUnboxFloat(Object arg0){
        // Slot 6 turns a boxed key into a float for the Map copy.
        CallSiteLinker link = CallSiteLinker.cells.get(6);
        if(link == null){
            try {
                final MethodType $type = objectToFloatType();
                link = CallSiteLinker.keep(6, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(6,null, error);
            }
        }
        try{
            return (float)((CallSite)link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }
    
    private static MethodType objectToFloatType() {
        return MethodType.methodType(float.class, new Class<?>[]{Object.class});
    }
    
    private static float linkUnboxFloatAgain(Object arg0){
        // Slot 7 does the same for boxed values, through a separate call site.
        CallSiteLinker link = CallSiteLinker.cells.get(7);
        if(link == null){
            try {
                final MethodType $type = objectToFloatType();
                link = CallSiteLinker.keep(7, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(7,null, error);
            }
        }
        try{
            return (float)((CallSite)link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }
    
    private static void linkFillFloatRange(float[] arg0, int arg1, int arg2, float arg3){
        // Slots 8 to 10 link the range fills used by clear, taking an array, start, end and fill
        // value.
        CallSiteLinker link = CallSiteLinker.cells.get(8);
        if(link == null){
            try {
                final MethodType $type = floatRangeType();
                link = CallSiteLinker.keep(8, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(8,null, error);
            }
        }
        try{
            ((CallSite)link.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }
    
    private static MethodType floatRangeType() {
        return MethodType.methodType(void.class, new Class<?>[]{float[].class, int.class, int.class, float.class});
    }
    
    private static void linkFillFloatRangeAgain(float[] arg0, int arg1, int arg2, float arg3){
        CallSiteLinker link = CallSiteLinker.cells.get(9);
        if(link == null){
            try {
                final MethodType $type = floatRangeType();
                link = CallSiteLinker.keep(9, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(9,null, error);
            }
        }
        try{
            ((CallSite)link.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }
    
    private static void linkFillByteRange(byte[] arg0, int arg1, int arg2, byte arg3){
        CallSiteLinker link = CallSiteLinker.cells.get(10);
        if(link == null){
            try {
                final MethodType $type = byteRangeType();
                link = CallSiteLinker.keep(10, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(10,null, error);
            }
        }
        try{
            ((CallSite)link.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }

    private static MethodType byteRangeType() {
        return MethodType.methodType(void.class, new Class<?>[]{byte[].class, int.class, int.class, byte.class});
    }

    private static int linkHashKey(float arg0){
        // Slots 11 and 12 map a float to an int for the key and value parts of hashCode.
        CallSiteLinker link = CallSiteLinker.cells.get(11);
        if(link == null){
            try {
                final MethodType $type = floatToIntType();
                link = CallSiteLinker.keep(11, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(11,null, error);
            }
        }
        try{
            return (int)((CallSite)link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }
    
    private static MethodType floatToIntType() {
        return MethodType.methodType(int.class, new Class<?>[]{float.class});
    }
    
    private static int linkHashValue(float arg0){
        CallSiteLinker link = CallSiteLinker.cells.get(12);
        if(link == null){
            try {
                final MethodType $type = floatToIntType();
                link = CallSiteLinker.keep(12, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(12,null, error);
            }
        }
        try{
            return (int)((CallSite)link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }

    private static StringBuilder linkAppend(Object arg0, Object arg1){
        // Slot 13 takes two Objects and returns a StringBuilder, used to append the closing text
        // in toString.
        CallSiteLinker link = CallSiteLinker.cells.get(13);
        if(link == null){
            try {
                final MethodType $type = objectPairType();
                link = CallSiteLinker.keep(13, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(13,null, error);
            }
        }
        try{
            return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }
    
    private static MethodType objectPairType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
    }
    
    private static String linkToString(Object arg0){
        // Slot 14 turns the builder into the final String.
        CallSiteLinker link = CallSiteLinker.cells.get(14);
        if(link == null){
            try {
                final MethodType $type = objectToStringType();
                link = CallSiteLinker.keep(14, CallSiteLinker.site(linkBootstrapHandle(),MethodHandles.lookup(),"",$type,""),null);
            }catch(LinkageError error){
                link = CallSiteLinker.keep(14,null, error);
            }
        }
        try{
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable $ex) {
            throw CallSiteLinker.pass($ex);
        }
    }

    private static MethodType objectToStringType() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

    // Holds the linked call site or bootstrap handle of each slot, or the error that linking raised.
    private static final class CallSiteLinker {
        /**
         * Fifteen cells cover slots 0 to 14; each cell is written at most once.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error){
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet lets only the first writer store into an empty cell; a thread that loses
         * the race gets the stored winner back, so all callers share one result.
         */
        static CallSiteLinker keep(int index, Object site, LinkageError error){
            cells.compareAndSet(index, null, new CallSiteLinker(site, error));
            return cells.get(index);
        }
        /**
         * A cell holds either a value or an error; a cached error is thrown on every access.
         */
        Object get(){
            if(error != null){
                throw error;
            }
            return value;
        }
        /**
         * The bootstrap result must be a CallSite whose target type equals the requested
         * MethodType in parameters[2]; Errors pass through unchanged, and other failures are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle boostrapMethod, Object ... parameters) {
            Object $callSite = null;
            try {
                $callSite = boostrapMethod.invokeWithArguments(parameters);
                if(!CallSite.class.isInstance($callSite)){
                    throw new ClassCastException();
                }
                if(!CallSite.class.cast($callSite).getTarget().type().equals(parameters[2])){
                    throw new WrongMethodTypeException();
                }
            } catch (Error $err) {
                throw $err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return $callSite;
        }
        /**
         * Requires a bootstrap handle whose first parameter is a Lookup; its result goes through
         * an identity handle of the class in parameters[2].
         */
        static Object constant(MethodHandle boostrapMethod, Object ... parameters) {
            Object $constants = null;
            try {
                if (boostrapMethod.type().parameterCount() >= 2 && boostrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class $typeConstant = (Class) parameters[2];
                    $constants = MethodHandles.identity($typeConstant).invoke(boostrapMethod.invokeWithArguments(parameters));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error $err) {
                throw $err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return $constants;
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception type picks the error,
         * with IncompatibleClassChangeError as the fallback when none of the three checks match.
         */
        static LinkageError failure(ReflectiveOperationException than){
            if(than.getCause() instanceof LinkageError){
                return (LinkageError)than.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(than.getMessage());
            if(than instanceof IllegalAccessException){
                err = new IllegalAccessError(than.getMessage());
            }
            if(than instanceof NoSuchMethodException){
                err = new NoSuchMethodError(than.getMessage());
            }
            if(than instanceof NoSuchFieldException){
                err = new NoSuchFieldError(than.getMessage());
            }

            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            err.initCause(than.getCause() == null ? than : than.getCause());
            return err;
        }
        /**
         * The unchecked cast to T lets a checked Throwable escape without being declared; the
         * RuntimeException return type only lets callers write throw pass(...), since the method
         * never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable than) throws T{
            throw (T)than;
        }
        
    }
}

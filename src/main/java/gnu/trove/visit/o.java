/*
 * Keeps a set of int primitives in the hash slots inherited from O: values sit in the array b, and
 * a slot counts only where the byte array q_2 holds 1, so every read, copy, hash and write loop
 * scans q_2 and picks those slots. Single inserts and removals get a slot index from i(int) or
 * h(int), and every bulk method loops over those single-value calls or over the iterator returned
 * by b(). Helper calls for sizing, boxing, array work and string building go through lazily linked
 * method-handle call sites, each cached in its own cell of Linkage$ and linked on first use
 * through the bootstrap handle from handle$0. Serialization writes the load factor, the c_3 value
 * and the live values, and readExternal reads them back in the same order.
 */
package gnu.trove.visit;

import gnu.trove.i.a.q$f;
import gnu.trove.i.a.p;
import gnu.trove.set.hash.O;
import gnu.trove.d.Q;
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
import java.util.Collection;

/**
 * An open addressed Set implementation for int primitives.
 */
public class o extends O implements gnu.trove.i.e, Externalizable {
    static final long e = 1L;

    /**
     * Creates a new <code>o</code> instance with the default
     * capacity and load factor.
     */
    public o() {
        super();
    }


    /**
     * Creates a new <code>o</code> instance for the specified
     * capacity and the default load factor.
     *
     * @param initialCapacity the requested capacity of the table.
     */
    public o(int initialCapacity) {
        super(initialCapacity);
    }


    /**
     * Creates a new <code>o</code> instance for the specified
     * capacity and with the specified load factor.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor      a <code>float</code> value
     */
    public o(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }


    /**
     * Creates a new <code>o</code> instance for the specified
     * capacity and with the specified load factor.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor      a <code>float</code> value
     * @param noEntryValue    a <code>int</code> value that represents
     *                        <tt>null</tt> for the Set.
     */
    public o(int initialCapacity, float loadFactor, int noEntryValue) {
        // O's constructor runs first, so the array b already exists by the time it is passed along
        // below.
        super(initialCapacity, loadFactor, noEntryValue);
        //noinspection RedundantCast
        if (noEntryValue != (int) 0) {
            // The call through site$0 is made only when the chosen value differs from 0; with 0
            // the array b stays as O's constructor left it.
            site$0(b, noEntryValue);
        }
    }


    /**
     * Creates a new <code>o</code> instance containing the
     * elements of <tt>collection</tt>.
     *
     * @param collection a <code>Collection</code> value
     */
    public o(Collection<? extends Integer> collection) {
        // site$1 turns the collection size and the constant 10 into the capacity handed to o(int);
        // the elements are then added through b(Collection), which calls b(int) once per element.
        this(site$1(collection.size(), 10));
        b(collection);
    }


    /**
     * Creates a new <code>o</code> instance containing the
     * elements of <tt>collection</tt>.
     *
     * @param collection a <code>g_2</code> value
     */
    public o(g_2 collection) {
        // Sized the same way as the Collection constructor, but through its own call site, site$2.
        this(site$2(collection.size(), 10));
        // When the source is another o, its k_2 and c_3 are taken over before any element is
        // added, so the new set starts from the source's settings instead of the defaults.
        if (collection instanceof o) {
            o hash = (o) collection;
            this.k_2 = hash.k_2;
            this.c_3 = hash.c_3;

            //noinspection RedundantCast
            if (c_3 != (int) 0) {
                // As in the three-argument constructor, this call runs only for a nonzero c_3.
                site$3(this.b, c_3);
            }
            // 10.0F divided by the copied k_2 is passed through site$4 and the double result is
            // truncated to int for b_; for example k_2 = 0.5F sends 20.0F in.
            b_((int) site$4(10.0F / this.k_2));
        }
        // Runs for every g_2 source, whether or not it is an o; b(g_2) walks its iterator and
        // inserts each value through b(int).
        b(collection);
    }


    /**
     * Creates a new <code>o</code> instance containing the
     * elements of <tt>array</tt>.
     *
     * @param array an array of <code>int</code> primitives
     */
    public o(int[] array) {
        // Sized from the array length via site$5; c(int[]) then inserts from the last index down
        // to the first.
        this(site$5(array.length, 10));
        c(array);
    }


    //////////////////////////////////////////////////
    // implements/overrides gnu.trove.i.e           //
    //////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public Q b() {
        // The iterator p is built with this set in both arguments; retainAll-style loops
        // c(Collection) and c(g_2) call its remove() while walking instead of calling c(int).
        return new p(this, this);
    }


    /**
     * {@inheritDoc}
     */
    
    @Override
    public int[] c() {
        // The result length comes from size() while the loop writes one element per slot whose q_2
        // byte is 1, so the two counts have to agree or the array is overrun or left with trailing
        // zeros.
        int[] result = new int[size()];
        int[] values = this.b;
        byte[] states = this.q_2;

        // Slots are scanned from the highest index down while j fills the result from 0, so the
        // output is in reverse slot order. Example: live slots 2 and 7 holding 40 and 15 give {15,
        // 40}.
        for (int i = states.length, j = 0; i-- > 0; ) {
            if (states[i] == 1) {
                result[j++] = values[i];
            }
        }
        return result;
    }


    /**
     * {@inheritDoc}
     */
    
    @Override
    public int[] a(int[] target) {
        // No length check is made: target needs room for every live slot, or
        // ArrayIndexOutOfBoundsException is thrown partway with the front of target already
        // overwritten.
        int[] values = this.b;
        byte[] states = this.q_2;

        for (int i = states.length, j = 0; i-- > 0; ) {
            if (states[i] == 1) {
                target[j++] = values[i];
            }
        }
        // Only a target longer than i gets c_3 written at index i; for example with i = 3 and a
        // length-5 target, target[3] becomes c_3 and target[4] is left untouched.
        if (target.length > this.i) {
            target[this.i] = c_3;
        }
        return target;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean b(int entry) {
        // i(int) yields a slot index; a negative result makes the insert report false.
        int index = i(entry);
        if (index < 0) {
            return false;
        }

        // Only a non-negative index reaches the b overload taking d, after which the insert
        // reports true.
        this.b(d);
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean c(int entry) {
        // h(int) gives a slot index or a negative value; only a non-negative index is handed to
        // e_, so an absent value returns false without calling it.
        int index = h(entry);
        if (index >= 0) {
            e_(index);
            return true;
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean a(Collection<?> collection) {
        // Returns false at the first element that is not an Integer or that a(int) rejects; an
        // empty collection yields true.
        for (Object ovalue : collection) {
            if (ovalue instanceof Integer) {
                // site$6 takes the Integer as an Object and yields the int checked by a(int).
                int ivalue = site$6((Integer) ovalue);
                if (!a(ivalue)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean a(g_2 collection) {
        // Walks the argument's own iterator, one a(int) per source element, stopping at the first
        // false; an empty source yields true.
        Q iter = collection.b();
        while (iter.hasNext()) {
            if (!a(iter.a())) {
                return false;
            }
        }
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean b(int[] array) {
        // Checks the array from its last index down; repeated values are simply checked again.
        for (int i = array.length; i-- > 0; ) {
            if (!a(array[i])) {
                return false;
            }
        }
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean b(Collection<? extends Integer> collection) {
        // changed becomes true when any single b(int) returns true and is never reset, so one
        // successful insert among many failures still reports a change.
        boolean changed = false;
        for (Integer aCollection : collection) {
            // site$7 produces the int from each element before it reaches b(int).
            int element = site$7(aCollection);
            if (b(element)) {
                changed = true;
            }
        }
        return changed;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean b(g_2 collection) {
        // Same accumulation as b(Collection), fed by the g_2 iterator's a() instead of unboxing.
        boolean changed = false;
        Q iter = collection.b();
        while (iter.hasNext()) {
            int element = (iter.a());
            if (b(element)) {
                changed = true;
            }
        }
        return changed;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean c(int[] array) {
        // Inserts from the last index to the first; the result is true when at least one b(int)
        // call returned true.
        boolean changed = false;
        for (int i = array.length; i-- > 0; ) {
            if (b(array[i])) {
                changed = true;
            }
        }
        return changed;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean c(Collection<?> collection) {
        // Each live value is boxed through site$8 so Collection.contains can be asked; values the
        // collection lacks are removed through the iterator and mark the set as modified.
        boolean modified = false;
        Q iter = b();
        while (iter.hasNext()) {
            if (!collection.contains(site$8(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean c(g_2 collection) {
        // Retaining a set against itself keeps everything, so the same-object case returns false
        // at once without iterating.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        Q iter = b();
        while (iter.hasNext()) {
            // Membership is asked of the other g_2 through its a(int); a false answer removes the
            // current value.
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean d(int[] array) {
        // The argument array goes to site$9 before any test, and each live value is then tested
        // with site$10 against it; a negative result removes that slot via e_.
        boolean changed = false;
        site$9(array);
        int[] values = this.b;
        byte[] states = this.q_2;

        // o_2 is true only while the removal loop below runs, so every e_ call made by this method
        // sees it set.
        this.o_2 = true;
        // Iterates the raw slot arrays by index rather than through an iterator, removing each
        // rejected slot in place with e_(i).
        for (int i = values.length; i-- > 0; ) {
            if ((states[i] == 1) && (site$10(array, values[i]) < 0)) {
                e_(i);
                changed = true;
            }
        }
        this.o_2 = false;
        return changed;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean d(Collection<?> collection) {
        // Unlike a(Collection), elements that are not Integers are skipped instead of ending the
        // call; modified turns true when any c(int) reports a removal.
        boolean modified = false;
        for (Object newValue1 : collection) {
            if (newValue1 instanceof Integer) {
                // site$11 produces the int from the Integer element.
                int d = (site$11((Integer) newValue1));
                if (c(d)) {
                    modified = true;
                }
            }
        }
        return modified;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean d(g_2 collection) {
        // Each value from the g_2 iterator is passed to c(int); values c(int) does not remove
        // leave modified unchanged.
        boolean modified = false;
        Q iter = collection.b();
        while (iter.hasNext()) {
            if (c(iter.a())) {
                modified = true;
            }
        }
        return modified;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean e(int[] array) {
        // Removes from the last index down; the result is true if at least one c(int) call
        // returned true.
        boolean changed = false;
        for (int i = array.length; i-- > 0; ) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // O's clear runs first, then every slot of b is set to c_3 and every q_2 byte to 0 over
        // the full array length, not only the live slots.
        super.clear();
        int[] values = this.b;
        byte[] states = this.q_2;

        for (int i = values.length; i-- > 0; ) {
            values[i] = c_3;
            states[i] = 0;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void m_(int newCapacity) {
        // The old arrays are captured before b and q_2 are replaced, because re-insertion through
        // i(int) writes into the new arrays while this loop still reads the old ones.
        int oldCapacity = this.b.length;
        int[] oldValues = this.b;
        byte[] oldStates = this.q_2;

        this.b = new int[newCapacity];
        this.q_2 = new byte[newCapacity];
        // Only slots whose byte is 1 are carried over and the index returned by i(int) is
        // discarded. The loop variable i hides the field i, but i(oldValues[i]) still resolves to
        // the method i(int).
        for (int i = oldCapacity; i-- > 0; ) {
            if (oldStates[i] == 1) {
                i(oldValues[i]);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {
        // Any gnu.trove.i.e can match, not only another o.
        if (!(other instanceof gnu.trove.i.e)) {
            return false;
        }
        gnu.trove.i.e that = (gnu.trove.i.e) other;
        // With sizes equal, each live value here must pass that.a(int); the first miss returns
        // false. Example: this holds 1 and 2, that has size 2 and that.a(2) is false, so the
        // result is false.
        if (that.size() != this.size()) {
            return false;
        }
        for (int i = q_2.length; i-- > 0; ) {
            if (q_2[i] == 1) {
                if (!that.a(b[i])) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Sums the site$12 result of each live value, so the total does not depend on slot order,
        // wraps silently on int overflow, and is 0 for an empty set.
        int hashcode = 0;
        for (int i = q_2.length; i-- > 0; ) {
            if (q_2[i] == 1) {
                hashcode += site$12(b[i]);
            }
        }
        return hashcode;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // i * 2 + 2 is only a starting capacity for the builder; StringBuilder grows past it as
        // needed.
        final StringBuilder buf = new StringBuilder(this.i * 2 + 2);
        // The opening, separator and closing text come from q$f.decryptString, and each append
        // goes through its own call site, site$13 to site$16.
        site$13(buf, q$f.decryptString("")); //$NON-NLS-1$
        // j counts written values from 1, so a separator follows a value only while j is below i;
        // with i = 3, separators follow the first and second values and none follows the third.
        for (int i = q_2.length, j = 1; i-- > 0; ) {
            if (q_2[i] == 1) {
                site$14(buf, b[i]);
                if (j++ < this.i) {
                    site$15(buf, q$f.decryptString("")); //$NON-NLS-1$
                }
            }
        }
        site$16(buf, q$f.decryptString("")); //$NON-NLS-1$
        // site$17 turns the builder into the String that is returned.
        return site$17(buf);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(1);

        // SUPER
        super.writeExternal(out);

        // NUMBER OF ENTRIES
        out.writeInt(i);

        // LOAD FACTOR -- since 1
        out.writeFloat(this.k_2);

        // NO ENTRY VALUE -- since 1
        out.writeInt(c_3);

        // ENTRIES
        for (int i = q_2.length; i-- > 0; ) {
            // Only slots whose q_2 byte is 1 are written, highest slot first, so the count written
            // above has to match the number of such slots for readExternal to read the right
            // number of ints.
            if (q_2[i] == 1) {
                out.writeInt(b[i]);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {

        // VERSION
        int version = in.readByte();

        // SUPER
        super.readExternal(in);

        // NUMBER OF ENTRIES
        int size = in.readInt();

        // A stream whose leading byte is below 1 carries no load factor or c_3, and the set keeps
        // the values its constructor set.
        if (version >= 1) {
            // LOAD FACTOR
            this.k_2 = in.readFloat();

            // NO ENTRY VALUE
            this.c_3 = in.readInt();
            //noinspection RedundantCast
            if (c_3 != (int) 0) {
                // Same nonzero-only call as in the constructors, made after c_3 is read so it sees
                // the stream's value.
                site$18(this.b, c_3);
            }
        }

        // ENTRIES
        b_(size);
        // b_ gets the stored count before inserting, then exactly that many ints are read and
        // added through b(int), matching the order writeExternal used: version, super data, count,
        // load factor, c_3, values.
        for (int i = size; i-- > 0; ) {
            b(in.readInt());
        }
    }

    // Bootstrap for the dynamic call sites: decodes the target class, method name and
    // descriptor from the encoded argument and binds them to a constant call site.
    private static Object pY ( final MethodHandles.Lookup staticLookup , final String signature , final MethodType instanceType , String encoded ) {
        // e records the exception caught during the single linking pass.
        Exception e = null ;

        // The labeled loop runs only with attempt 0, since the condition attempt == 0 fails once
        // attempt is incremented; any failure in that pass falls through to the
        // BootstrapMethodError after the loop.
        BOOTSTRAP :
            for ( int attempt = 0 ; attempt == 0 ; attempt ++ ) {
                try {
                    MethodHandle target = null ;
                    switch ( attempt ) {

                        case 0 :
                        {
                            int a = 0 ;
                            int b = 0 ;
                            int e1 = 0 ;
                            int e2 = 0 ;
                            // The first eight chars of signature are packed in pairs into four
                            // ints, low char in the low half; a shorter signature throws and ends
                            // in BootstrapMethodError. Example: chars 'A' and 'B' at 0 and 1 give
                            // (0x42 << 16) | 0x41 = 0x420041.
                            final int [] v = new int [ 4 ] ;
                            final char [] k = signature . toCharArray ( ) ;
                            v [ 0 ] = ( ( k [ 1 ] << 16 ) | k [ 0 ] ) ;
                            v [ 1 ] = ( ( k [ 3 ] << 16 ) | k [ 2 ] ) ;
                            v [ 2 ] = ( ( k [ 5 ] << 16 ) | k [ 4 ] ) ;
                            v [ 3 ] = ( ( k [ 7 ] << 16 ) | k [ 6 ] ) ;
                            final char [] payload = encoded . toCharArray ( ) ;
                            // Each char of encoded is XORed with bits from one of four running
                            // ints a, b, e1 and e2, chosen by its position mod 8; the compound
                            // assignment narrows the XOR result back to char.
                            for ( int i = 0 , p = payload . length ; i < p ; i ++ ) {

                                // At positions 0, 8, 16 and so on, the four running ints advance
                                // through 48 mixing rounds keyed by v, so each block of eight
                                // chars gets new values while the state carries over between
                                // blocks.
                                if ( i % 8 == 0 ) {
                                    for ( int j = 0 ; j <= 47 ; j ++ ) {
                                        b += a + ( ( a << 6 ) ^ ( a >> 8 ) ) + ( v [ j % 4 ] + j ) ;
                                        a += b + ( ( b << 6 ) ^ ( b >> 8 ) ) + ( v [ j % 4 ] + j ) ;
                                        e2 += e1 + ( ( e1 << 6 ) ^ ( e1 >> 8 ) ) + ( v [ j % 4 ] + j ) ;
                                        e1 += e2 + ( ( e2 << 6 ) ^ ( e2 >> 8 ) ) + ( v [ j % 4 ] + j ) ;
                                    }
                                }

                                // Positions 0 and 4 use the upper half of a, 1 and 5 the low bits
                                // of b, 2 and 6 the upper half of e1, and 3 and 7 the low bits of
                                // e2; i % 8 is never negative here, so the default branch is not
                                // reached.
                                switch ( i % 8 ) {
                                    case 0 :
                                        payload [ i ] ^= ( a >> 16 ) ;
                                        break ;
                                    case 1 :
                                        payload [ i ] ^= ( b ) ;
                                        break ;
                                    case 2 :
                                        payload [ i ] ^= ( e1 >> 16 ) ;
                                        break ;
                                    case 3 :
                                        payload [ i ] ^= ( e2 ) ;
                                        break ;
                                    case 4 :
                                        payload [ i ] ^= ( a >> 16 ) ;
                                        break ;
                                    case 5 :
                                        payload [ i ] ^= ( b ) ;
                                        break ;
                                    case 6 :
                                        payload [ i ] ^= ( e1 >> 16 ) ;
                                        break ;
                                    case 7 :
                                        payload [ i ] ^= ( e2 ) ;
                                        break ;

                                    default :
                                        break ;
                                }
                            }

                            // After decoding, payload[1] gives the class name length and the name
                            // starts at index 2; the class is loaded with Class.forName, so an
                            // unknown name throws and ends in BootstrapMethodError.
                            final Class < ? > callingClass = Class . forName ( new String ( payload , 2 , payload [ 1 ] ) ) ;
                            // payload[0] selects the lookup kind: one marker value uses
                            // findStatic, every other value findVirtual.
                            switch ( payload [ 0 ] ) {
                                case '\u00B8' :
                                    // Layout example: with payload[1] = 5 the class name occupies
                                    // 2..6, payload[7] holds the method name length m, the name
                                    // starts at 8, and the descriptor fills the rest from 8 + m.
                                    target = staticLookup . findStatic ( callingClass ,
                                            new String ( payload , payload [ 1 ] + 3 , payload [ payload [ 1 ] + 2 ] ) ,
                                            MethodType . fromMethodDescriptorString (
                                                    new String (
                                                            payload ,
                                                            payload [ 1 ] + payload [ payload [ 1 ] + 2 ] + 3 ,
                                                            payload . length - ( payload [ 1 ] + payload [ payload [ 1 ] + 2 ] + 3 ) ) ,
                                                    o . class . getClassLoader ( ) ) ) ;
                                    break ;
                                default :
                                    // The virtual case reads name and descriptor from the same
                                    // positions; in both branches the descriptor is resolved
                                    // against o's class loader.
                                    target = staticLookup . findVirtual ( callingClass ,
                                            new String ( payload , payload [ 1 ] + 3 , payload [ payload [ 1 ] + 2 ] ) ,
                                            MethodType . fromMethodDescriptorString (
                                                    new String (
                                                            payload ,
                                                            payload [ 1 ] + payload [ payload [ 1 ] + 2 ] + 3 ,
                                                            payload . length - ( payload [ 1 ] + payload [ payload [ 1 ] + 2 ] + 3 ) ) ,
                                                    o . class . getClassLoader ( ) ) ) ;
                                    break ;
                            }

                        }
                        break ;
                        default :
                            break BOOTSTRAP ;

                    }

                    // A null target makes the loop continue, which moves attempt to 1, leaves the
                    // loop and ends in BootstrapMethodError.
                    if ( target == null )
                        continue ;

                    // asType adapts the found handle to the type the call site asked for, so an
                    // incompatible descriptor fails here and is caught below.
                    target = target . asType ( instanceType ) ;
                    attempt ++ ;

                    // ConstantCallSite fixes the target for the life of the site, so linking
                    // happens once per call site.
                    return new ConstantCallSite ( target ) ;

                } catch ( final Exception ee ) {
                    // A caught exception only ends this pass; with attempt limited to 0 the loop
                    // then exits.
                    e = ee ;
                }
            }
        throw new BootstrapMethodError ( ) ;

    }

    /**
     * Every site$ method has this shape: read its own cell, link on first use by calling the
     * handle$0 bootstrap with a lookup, name, call type and encoded argument, store the CallSite
     * or the LinkageError, then invoke the target with invokeExact. This one uses cell 0 and the
     * type from type$1.
     */
    private static void site$0 ( int [] array , int value ) {
        Linkage$ linked = Linkage$ . cells . get ( 0 ) ;
        // If two threads link at once, keep's compareAndSet lets only the first stored entry
        // survive and both continue with that one.
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 0 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$1 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                // A linking failure is cached as well, so later calls rethrow the same error from
                // get() instead of linking again.
                linked = Linkage$ . keep ( 0 , null , error ) ;
            }
        }
        // invokeExact requires the static argument and return types to match the linked type
        // exactly, which is why each site$ method's signature mirrors its type$ method.
        try {
            ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( array , value ) ;
        } catch ( Throwable t ) {
            // pass rethrows any Throwable, checked or not, without wrapping, so exceptions from
            // the target reach the caller unchanged.
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    // Lazily linked call-site cells, one per dynamic call; a failed link keeps its error.
    private static final class Linkage$ {

        /**
         * Twenty cells, indices 0 to 19; each site$ method and handle$0 owns exactly one index,
         * and a cell once filled is never replaced.
         */
        final static java . util . concurrent . atomic . AtomicReferenceArray < Linkage$ > cells
                = new java . util . concurrent . atomic . AtomicReferenceArray < 
                Linkage$ > ( 1 + 19 ) ;
        /**
         * value holds the linked object, a CallSite or, for cell 1, the bootstrap MethodHandle;
         * error is set instead when linking failed.
         */
        final java . lang . Object value ;
        final java . lang . LinkageError error ;

        Linkage$ ( final java . lang . Object value , final java . lang . LinkageError error ) {
            this . value = value ;
            this . error = error ;
        }

        static Linkage$ keep ( final int cell ,
                final java . lang . Object value ,
                final java . lang . LinkageError error ) {
            // compareAndSet writes only into an empty cell; re-reading the cell makes a losing
            // thread return the winner's entry instead of its own.
            cells . compareAndSet ( cell , null , new Linkage$ ( value , error ) ) ;
            return cells . get ( cell ) ;
        }

        java . lang . Object get ( ) {
            // A stored error is thrown on every call, so one failed link makes that site fail on
            // each later use.
            if ( error != null )
                throw error ;
            return value ;
        }

        static java . lang . Object site ( java . lang . invoke . MethodHandle in , java . lang . Object... staticArgs ) {
            try {
                // staticArgs are the lookup, name, call type and encoded text, passed to the
                // bootstrap handle in that order; index 2 therefore has to be the MethodType the
                // caller expects.
                final java . lang . Object out = in . invokeWithArguments ( staticArgs ) ;
                if ( ! ( out instanceof java . lang . invoke . CallSite ) )
                    throw new java . lang . ClassCastException ( ) ;
                // The returned site's target type must equal that MethodType exactly, since the
                // site$ methods then call invokeExact with it.
                if ( ! ( ( java . lang . invoke . CallSite ) out ) . getTarget ( ) . type ( ) . equals (
                        staticArgs [ 2 ] ) )
                    throw new java . lang . invoke . WrongMethodTypeException ( ) ;
                return out ;
            } catch ( final java . lang . Error e ) {
                // Errors pass through as they are while any other Throwable is wrapped in
                // BootstrapMethodError, so callers catching LinkageError see every failure.
                throw e ;
            } catch ( final java . lang . Throwable t ) {
                throw new java . lang . BootstrapMethodError ( t ) ;
            }
        }

        static java . lang . Object constant ( java . lang . invoke . MethodHandle in , java . lang . Object... staticArgs ) {
            try {
                // Requires a handle of at least two parameters whose first is a Lookup; the result
                // of calling it is passed through identity on the class in staticArgs[2], which
                // checks it against that class.
                if ( ( in . type ( ) . parameterCount ( ) < 2 ) ||
                        ( in . type ( ) . parameterType ( 0 ) != java . lang . invoke . MethodHandles . Lookup . class ) )
                    throw new java . lang . BootstrapMethodError ( ) ;
                return java . lang . invoke . MethodHandles . identity ( ( java . lang . Class < ? > ) staticArgs [ 2 ] )
                        . invoke ( in . invokeWithArguments ( staticArgs ) ) ;
            } catch ( final java . lang . Error e ) {
                throw e ;
            } catch ( final java . lang . Throwable t ) {
                throw new java . lang . BootstrapMethodError ( t ) ;
            }
        }

        static java . lang . LinkageError failure ( final java . lang . ReflectiveOperationException in ) {
            // A LinkageError already present as the cause is returned as is; otherwise the
            // reflective exception maps to the matching Error, with IncompatibleClassChangeError
            // for any other kind. Example: NoSuchMethodException becomes NoSuchMethodError with
            // the same message.
            if ( in . getCause ( ) instanceof java . lang . LinkageError )
                return (java . lang . LinkageError) in . getCause ( ) ;
            java . lang . LinkageError out = new java . lang . IncompatibleClassChangeError ( in . getMessage ( ) ) ;
            if ( in instanceof java . lang . IllegalAccessException )
                out = new java . lang . IllegalAccessError ( in . getMessage ( ) ) ;
            if ( in instanceof java . lang . NoSuchMethodException )
                out = new java . lang . NoSuchMethodError ( in . getMessage ( ) ) ;
            if ( in instanceof java . lang . NoSuchFieldException )
                out = new java . lang . NoSuchFieldError ( in . getMessage ( ) ) ;
            // The cause is the original exception's cause when present, else the exception itself,
            // so the root failure stays reachable.
            out . initCause ( in . getCause ( ) == null ? in : in . getCause ( ) ) ;
            return out ;
        }

        @java . lang . SuppressWarnings ( "unchecked" )
        static <T extends java . lang . Throwable> java . lang . RuntimeException pass ( java . lang . Throwable t )
                throws
                T {
            // The cast to T is erased, so this throws t unchanged whatever its kind; the
            // RuntimeException return type only lets callers write throw pass(t).
            throw (T) t ;
        }
    }

    /**
     * Same shape as site$0 on cell 19, called from readExternal; having its own cell means it
     * links separately from the constructor calls.
     */
    private static void site$18 ( int [] array , int value ) {
        Linkage$ linked = Linkage$ . cells . get ( 19 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 19 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$1 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 19 , null , error ) ;
            }
        }
        try {
            ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( array , value ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * Finds the bootstrap as a static method of o with the shape from type$0 and caches it in cell
     * 1; a ReflectiveOperationException goes through failure so it can be stored and rethrown like
     * the other cells' errors.
     */
    private static MethodHandle handle$0 ( ) {
        Linkage$ linked = Linkage$ . cells . get ( 1 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 1 ,
                        MethodHandles . lookup ( )
                                . findStatic ( o . class ,
                                        "" ,
                                        type$0 ( ) ) ,
                        null ) ;
            } catch ( ReflectiveOperationException error ) {
                linked = Linkage$ . keep ( 1 , null , Linkage$ . failure ( error ) ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 1 , null , error ) ;
            }
        }
        return ( MethodHandle ) linked . get ( ) ;
    }

    /**
     * Lookup, String, MethodType, String returning Object: the parameter list a bootstrap handle
     * needs for Linkage$.site to call it with four static arguments.
     */
    private static java . lang . invoke . MethodType type$0 ( ) {
        Class < ? > [ ] i = new Class < ? > [ 4 ] ;
        i [ 0 ] = java . lang . invoke . MethodHandles . Lookup . class ;
        i [ 1 ] = java . lang . String . class ;
        i [ 2 ] = java . lang . invoke . MethodType . class ;
        i [ 3 ] = java . lang . String . class ;
        return java . lang . invoke . MethodType . methodType ( Object . class , i ) ;
    }

    /**
     * (int[], int) returning void, shared by site$0, site$3 and site$18.
     */
    private static java . lang . invoke . MethodType type$1 ( ) {
        Class < ? > [ ] i = new Class < ? > [ 2 ] ;
        i [ 0 ] = int [ ] . class ;
        i [ 1 ] = int . class ;
        return java . lang . invoke . MethodType . methodType ( void . class , i ) ;
    }

    /**
     * Cell 2; its int result for (size, 10) becomes the initial capacity in the Collection
     * constructor.
     */
    private static int site$1 ( int first , int second ) {
        Linkage$ linked = Linkage$ . cells . get ( 2 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 2 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$2 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 2 , null , error ) ;
            }
        }
        try {
            return ( int ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( first , second ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * (int, int) returning int, shared by site$1, site$2 and site$5.
     */
    private static java . lang . invoke . MethodType type$2 ( ) {
        Class < ? > [ ] i = new Class < ? > [ 2 ] ;
        i [ 0 ] = int . class ;
        i [ 1 ] = int . class ;
        return java . lang . invoke . MethodType . methodType ( int . class , i ) ;
    }

    /**
     * Cell 3, the sizing call in the g_2 constructor.
     */
    private static int site$2 ( int first , int second ) {
        Linkage$ linked = Linkage$ . cells . get ( 3 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 3 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$2 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 3 , null , error ) ;
            }
        }
        try {
            return ( int ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( first , second ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * Cell 4, the nonzero-c_3 call in the g_2 constructor.
     */
    private static void site$3 ( int [] array , int value ) {
        Linkage$ linked = Linkage$ . cells . get ( 4 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 4 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$1 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 4 , null , error ) ;
            }
        }
        try {
            ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( array , value ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * Cell 5; takes and returns double, and its caller truncates the result to int.
     */
    private static double site$4 ( double value ) {
        Linkage$ linked = Linkage$ . cells . get ( 5 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 5 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$3 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 5 , null , error ) ;
            }
        }
        try {
            return ( double ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( value ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * (double) returning double, used only by site$4.
     */
    private static java . lang . invoke . MethodType type$3 ( ) {
        Class < ? > [ ] i = new Class < ? > [ 1 ] ;
        i [ 0 ] = double . class ;
        return java . lang . invoke . MethodType . methodType ( double . class , i ) ;
    }

    /**
     * Cell 6, the sizing call in the int[] constructor.
     */
    private static int site$5 ( int first , int second ) {
        Linkage$ linked = Linkage$ . cells . get ( 6 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 6 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$2 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 6 , null , error ) ;
            }
        }
        try {
            return ( int ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( first , second ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * Cell 7; takes the element as Object and returns int, for a(Collection).
     */
    private static int site$6 ( Object boxed ) {
        Linkage$ linked = Linkage$ . cells . get ( 7 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 7 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$4 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 7 , null , error ) ;
            }
        }
        try {
            return ( int ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( boxed ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * (Object) returning int, shared by site$6, site$7 and site$11.
     */
    private static java . lang . invoke . MethodType type$4 ( ) {
        Class < ? > [ ] i = new Class < ? > [ 1 ] ;
        i [ 0 ] = java . lang . Object . class ;
        return java . lang . invoke . MethodType . methodType ( int . class , i ) ;
    }

    /**
     * Cell 8, the element conversion in b(Collection).
     */
    private static int site$7 ( Object boxed ) {
        Linkage$ linked = Linkage$ . cells . get ( 8 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 8 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$4 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 8 , null , error ) ;
            }
        }
        try {
            return ( int ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( boxed ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * Cell 9; turns an int into the Integer passed to Collection.contains in c(Collection).
     */
    private static Integer site$8 ( int value ) {
        Linkage$ linked = Linkage$ . cells . get ( 9 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 9 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$5 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 9 , null , error ) ;
            }
        }
        try {
            return ( Integer ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( value ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * (int) returning Integer, used only by site$8.
     */
    private static java . lang . invoke . MethodType type$5 ( ) {
        Class < ? > [ ] i = new Class < ? > [ 1 ] ;
        i [ 0 ] = int . class ;
        return java . lang . invoke . MethodType . methodType ( Integer . class , i ) ;
    }

    /**
     * Cell 10; receives the whole array in d(int[]) before any value is tested.
     */
    private static void site$9 ( int [] array ) {
        Linkage$ linked = Linkage$ . cells . get ( 10 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 10 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$6 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 10 , null , error ) ;
            }
        }
        try {
            ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( array ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * (int[]) returning void, used only by site$9.
     */
    private static java . lang . invoke . MethodType type$6 ( ) {
        Class < ? > [ ] i = new Class < ? > [ 1 ] ;
        i [ 0 ] = int [ ] . class ;
        return java . lang . invoke . MethodType . methodType ( void . class , i ) ;
    }

    /**
     * Cell 11; in d(int[]) a negative result from it removes the slot being tested.
     */
    private static int site$10 ( int [] array , int value ) {
        Linkage$ linked = Linkage$ . cells . get ( 11 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 11 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$7 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 11 , null , error ) ;
            }
        }
        try {
            return ( int ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( array , value ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * (int[], int) returning int, used only by site$10.
     */
    private static java . lang . invoke . MethodType type$7 ( ) {
        Class < ? > [ ] i = new Class < ? > [ 2 ] ;
        i [ 0 ] = int [ ] . class ;
        i [ 1 ] = int . class ;
        return java . lang . invoke . MethodType . methodType ( int . class , i ) ;
    }

    /**
     * Cell 12, the element conversion in d(Collection).
     */
    private static int site$11 ( Object boxed ) {
        Linkage$ linked = Linkage$ . cells . get ( 12 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 12 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$4 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 12 , null , error ) ;
            }
        }
        try {
            return ( int ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( boxed ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * Cell 13; hashCode adds up its int result for each live value.
     */
    private static int site$12 ( int value ) {
        Linkage$ linked = Linkage$ . cells . get ( 13 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 13 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$8 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 13 , null , error ) ;
            }
        }
        try {
            return ( int ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( value ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * (int) returning int, used only by site$12.
     */
    private static java . lang . invoke . MethodType type$8 ( ) {
        Class < ? > [ ] i = new Class < ? > [ 1 ] ;
        i [ 0 ] = int . class ;
        return java . lang . invoke . MethodType . methodType ( int . class , i ) ;
    }

    /**
     * Cell 14, called in toString with the builder and the opening text; its returned builder is
     * not used there.
     */
    private static StringBuilder site$13 ( Object builder , Object text ) {
        Linkage$ linked = Linkage$ . cells . get ( 14 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 14 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$9 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 14 , null , error ) ;
            }
        }
        try {
            return ( StringBuilder ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( builder , text ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * (Object, Object) returning StringBuilder, shared by site$13, site$15 and site$16, which
     * differ only in their cell.
     */
    private static java . lang . invoke . MethodType type$9 ( ) {
        Class < ? > [ ] i = new Class < ? > [ 2 ] ;
        i [ 0 ] = java . lang . Object . class ;
        i [ 1 ] = java . lang . Object . class ;
        return java . lang . invoke . MethodType . methodType ( StringBuilder . class , i ) ;
    }

    /**
     * Cell 15, called in toString with the builder and one live value.
     */
    private static StringBuilder site$14 ( Object builder , int value ) {
        Linkage$ linked = Linkage$ . cells . get ( 15 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 15 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$10 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 15 , null , error ) ;
            }
        }
        try {
            return ( StringBuilder ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( builder , value ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * (Object, int) returning StringBuilder, used only by site$14.
     */
    private static java . lang . invoke . MethodType type$10 ( ) {
        Class < ? > [ ] i = new Class < ? > [ 2 ] ;
        i [ 0 ] = java . lang . Object . class ;
        i [ 1 ] = int . class ;
        return java . lang . invoke . MethodType . methodType ( StringBuilder . class , i ) ;
    }

    /**
     * Cell 16, called in toString with the builder and the separator text.
     */
    private static StringBuilder site$15 ( Object builder , Object text ) {
        Linkage$ linked = Linkage$ . cells . get ( 16 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 16 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$9 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 16 , null , error ) ;
            }
        }
        try {
            return ( StringBuilder ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( builder , text ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * Cell 17, called in toString with the builder and the closing text.
     */
    private static StringBuilder site$16 ( Object builder , Object text ) {
        Linkage$ linked = Linkage$ . cells . get ( 17 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 17 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$9 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 17 , null , error ) ;
            }
        }
        try {
            return ( StringBuilder ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( builder , text ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * Cell 18; its String result is what toString returns.
     */
    private static String site$17 ( Object builder ) {
        Linkage$ linked = Linkage$ . cells . get ( 18 ) ;
        if ( linked == null ) {
            try {
                linked = Linkage$ . keep ( 18 ,
                        Linkage$ . site ( handle$0 ( ) ,
                                MethodHandles . lookup ( ) ,
                                "" ,
                                type$11 ( ) ,
                                "" ) ,
                        null ) ;
            } catch ( LinkageError error ) {
                linked = Linkage$ . keep ( 18 , null , error ) ;
            }
        }
        try {
            return ( String ) ( ( CallSite ) linked . get ( ) ) . getTarget ( ) . invokeExact ( builder ) ;
        } catch ( Throwable t ) {
            throw Linkage$ . < RuntimeException >pass ( t ) ;
        }
    }

    /**
     * (Object) returning String, used only by site$17.
     */
    private static java . lang . invoke . MethodType type$11 ( ) {
        Class < ? > [ ] i = new Class < ? > [ 1 ] ;
        i [ 0 ] = java . lang . Object . class ;
        return java . lang . invoke . MethodType . methodType ( String . class , i ) ;
    }

}

/*
 * Presents a float collection view over a shared ep object, forwarding reads, membership checks
 * and removals to it. Four methods, b(float), b(Collection), b(f_2) and c(float[]), throw
 * UnsupportedOperationException. Most forwarded calls go through a private static site$N helper.
 * On first use it links a call site by running the bootstrap method Gb through Linkage$.site,
 * caches the outcome in a fixed slot of the 24-cell Linkage$.cells array, then calls the target
 * with invokeExact. A link failure is cached as well, so each later call through that helper
 * rethrows the same LinkageError. d(float[]), equals and hashCode read ep's arrays b and q_2
 * directly and count a slot only when its state byte is 1.
 */
package gnu.trove.f.b;

import gnu.trove.f_2;
import gnu.trove.d.H;
import gnu.trove.g.I;
import gnu.trove.i.d_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class eu implements d_2 {
    /**
     * Backing object shared by every forwarded call; each site$N helper receives it as its first
     * argument, and d(float[]), equals and hashCode read its b and q_2 arrays in place.
     */
    final ep b;

    /**
     * The reference is stored as given, so changes made through this view act on the passed object
     * and changes made to it elsewhere are seen here.
     */
    protected eu( ep set ) {
        this.b = set;
    }

    // Infrastructure

    @Override
    public H b() { return new es( b, this.b ); }

    // Accessors

    @Override
    public float a() { return site$0( this.b ); }
    @Override
    public int size() { return site$1( this.b ); }
    /**
     * Emptiness is derived from the int that site$2 returns rather than from size(); it links its
     * own cell 3 with the same int(Object) type that size() uses in cell 2.
     */
    @Override
    public boolean isEmpty() { return 0 == site$2( this.b ); }

    /**
     * Single-value membership test; the boolean comes straight from the target linked in cell 4.
     */
    @Override
    public boolean a( float value ) { return site$3( this.b, value ); }
    @Override
    public float[] c() { return (float[]) site$4( this.b ); }

    /**
     * Both array forms return the target's result directly; this one also passes dest along with
     * the backing object.
     */
    @Override
    public float[] a( float[] dest ) { return (float[]) site$5( this.b, dest ); }

    // Mutators

    @Override
    public boolean b( float value ) { throw new UnsupportedOperationException(); }

    /**
     * Reports a change by comparing a long count read before the call with the long returned
     * afterwards; for example 10 before and 9 after yields true, and equal counts yield false.
     */
    @Override
    public boolean c( float value ) {
        long count_before = site$6( this.b );
        // The value returned by site$7 is taken as the count after the call, so only one prior
        // read is needed.
        long count_after = site$7( this.b, value );
        return count_before != count_after;
    }

    // Bulk

    @Override
    public boolean a( Collection<?> collection ) {
        // Stops at the first element that is not a Float or that site$9 rejects; an empty
        // collection yields true because the loop never runs.
        for (Object object : collection) {
            if (object instanceof Float) {
                float value = site$8( object );
                if (!site$9( this.b, value)) return false;
            } else {
                // A null element also fails the instanceof test, so it returns false here too.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a( f_2 collection ) {
        // Walks the argument's own iterator, obtained from b() on the argument and not on this
        // view.
        H it = collection.b();
        while (it.hasNext()) {
            // Each value is tested against the backing object through site$10; the first miss
            // returns false and leaves the rest unvisited.
            if (!site$10( this.b, it.a())) return false;
        }
        return true;
    }

    @Override
    public boolean b( float[] array ) {
        // Same all-must-match rule for a plain array; an empty array returns true.
        for (float value : array) {
            if (!site$11( this.b, value)) return false;
        }

        return true;
    }

    @Override
    public boolean b( Collection<? extends Float> collection ) { throw new UnsupportedOperationException(); }

    @Override
    public boolean b( f_2 dict ) { throw new UnsupportedOperationException(); }

    @Override
    public boolean c( float[] array ) { throw new UnsupportedOperationException(); }
    
    @Override
    public boolean c( Collection<?> collection ) {
        // Keeps only values the collection contains: each value from this view's iterator is boxed
        // by site$12 so Collection.contains, which takes an Object, can be asked. Misses are
        // removed through the same iterator that produced them. For a view holding 1, 2, 3 and a
        // collection [2, "x"], 1 and 3 are removed and true is returned.
        boolean modified = false;
        H it = b();
        while (it.hasNext()) {
            if (!collection.contains( site$12( it.a() ) )) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c( f_2 collection ) {
        // Keeping only what this view itself holds changes nothing, so the identity case returns
        // false without walking.
        if (this == collection) {
            return false;
        } else {
            boolean modified = false;
            H it = b();
            while (it.hasNext()) {
                // The other collection answers membership through its a(float); values it rejects
                // are removed via this view's iterator.
                if (!collection.a( it.a() )) {
                    it.remove();
                    modified = true;
                }
            }
            return modified;
        }
    }

    @Override
    public boolean d( float[] array ) {
        boolean changed = false;
        // Runs once on the caller's array before the slot loop, so every site$14 call below sees
        // the array as it is after this call.
        site$13( array );

        // Local references to the backing arrays are taken once; the value b[i] counts only when
        // q_2[i] is 1.
        float[] set = this.b.b;
        byte[] states = this.b.q_2;

        // i-- > 0 tests and then decrements, so the body sees indexes length-1 down to 0, and a
        // zero-length table runs no iterations.
        for (int i = set.length; i-- > 0;) {
            // A negative result from site$14 is the test for removal, and the slot index i, not
            // the value, is handed to site$15.
            if (states[i] == 1 && site$14( array, set[i] ) < 0) {
                site$15( this.b, i );
                changed = true;
            }
        }
        return changed;
    }
    
    @Override
    public boolean d( Collection<?> collection ) {
        // Elements that are not Float, including null, are skipped rather than ending the call;
        // each Float is unboxed and passed to c(float), and the result is true if any single call
        // reported a change.
        boolean changed = false;
        for (Object object : collection) {
            if (object instanceof Float) {
                float value = site$16( object );
                if (c( value )) {
                    changed = true;
                }
            }
        }
        return changed;
    }
    
    @Override
    public boolean d( f_2 collection ) {
        // Taking a collection's contents away from itself empties it, so the identity case calls
        // clear() and returns true without iterating over the object being changed.
        if (this == collection) {
            clear();
            return true;
        } else {
            boolean changed = false;
            // Otherwise each value from the argument's iterator goes through c(float), and a
            // change from any one value makes the result true.
            H it = collection.b();
            while (it.hasNext()) {
                if (c( it.a() )) {
                    changed = true;
                }
            }
            return changed;
        }
    }

    @Override
    public boolean e( float[] array ) {
        boolean changed = false;
        // Processes the array from last element to first, calling c(float) for each; a repeated
        // value calls c again and counts as a change only if that later call altered the count.
        for (int i = array.length; i-- > 0;) {
            if (c( array[i] )) {
                changed = true;
            }
        }
        return changed;
    }

    // Atomic

    @Override
    public void clear() { site$17( b ); }

    /**
     * Passes p to the target in cell 19, typed boolean(Object, Object), and returns its answer
     * unchanged.
     */
    @Override
    public boolean a( I p ) { return site$18( b, p ); }

    // Object

    @Override
    public boolean equals( Object other ) {
        // Accepts any d_2: sizes must match, then every occupied slot's value must be found by
        // that.a(float); with equal sizes this one-way check is the whole comparison.
        if (!(other instanceof d_2)) return false;
        d_2 that = (d_2) other;
        if (that.size() != this.size()) return false;
        // Iterates raw slots, so values are tested exactly as stored; slots whose state is not 1
        // are skipped.
        for (int i = b.q_2.length; i-- > 0;) {
            if (b.q_2[i] == 1 && !that.a( b.b[i] )) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sums a per-value int from site$19 over occupied slots; addition does not depend on
        // order, so the same values in different slots give the same result, e.g. 3 + 5 = 8 either
        // way, and overflow wraps.
        int h = 0;
        for (int i = b.q_2.length; i-- > 0;) {
            if (b.q_2[i] == 1) {
                h += site$19( b.b[i] );
            }
        }
        return h;
    }

    @Override
    public String toString() {
        // The builder starts with the result of bX$dz.y and ends with a second such result
        // appended by site$21; site$20 fills the middle, receiving the backing object and an ev
        // built from this view and the builder.
        StringBuilder sb = new StringBuilder( bX$dz.y( "" ) );
        site$20( this.b, new ev( this, sb ) );
        site$21( sb, bX$dz.y( "" ) );
        // site$22 produces the final String from the builder.
        return site$22( sb );
    }

    // Decodes the target class, member name and descriptor from the encoded string and binds a constant call site
    private static Object Gb( MethodHandles.Lookup lookup, String method, MethodType methodType, String type ) {
        Exception x = null;
        // turn is set to 2 at the top of the try, so the body runs once; if it returns, the call
        // site is the result, and after a caught exception the loop exits and BootstrapMethodError
        // is thrown.
        for (int turn = 0; turn == 0;) {
            try {
                turn = 2;
                // k0 to k3 form a running state that starts at zero on every call, so the same
                // pair of strings always produces the same output.
                int k0 = 0, k1 = 0, k2 = 0, k3 = 0;
                int[] key = new int[4];
                char[] chars = method.toCharArray();
                // Packs the first eight chars of method into four ints, two chars each, with the
                // odd-index char in the high 16 bits; chars 0x41 and 0x42 give key[0] =
                // 0x00420041. A shorter name throws inside the try and ends as
                // BootstrapMethodError.
                key[ 0 ] = chars[ 1 ] << 16 | chars[ 0 ];
                key[ 1 ] = chars[ 3 ] << 16 | chars[ 2 ];
                key[ 2 ] = chars[ 5 ] << 16 | chars[ 4 ];
                key[ 3 ] = chars[ 7 ] << 16 | chars[ 6 ];

                char[] enc = type.toCharArray();
                for (int i = 0, len = enc.length; i < len; ++i) {
                    // At the start of each 8-char block the state is stirred 48 times, mixing in
                    // key[rot % 4] + rot, so each block uses fresh k values that depend on all
                    // earlier blocks.
                    if (( i % 8 ) == 0) {
                        for (int rot = 0; rot <= 47; ++rot) {
                            k1 += (k0 + (((k0 << 6) ^ (k0 >> 8))) + (key[ rot % 4 ] + rot));
                            k0 += (k1 + (((k1 << 6) ^ (k1 >> 8))) + (key[ rot % 4 ] + rot));
                            k3 += (k2 + (((k2 << 6) ^ (k2 >> 8))) + (key[ rot % 4 ] + rot));
                            k2 += (k3 + (((k3 << 6) ^ (k3 >> 8))) + (key[ rot % 4 ] + rot));
                        }
                    }
                    // Positions 0 and 4 of a block take bits 16 to 31 of k0, positions 1 and 5 the
                    // low 16 bits of k1 (the char cast drops the rest), 2 and 6 the high bits of
                    // k2, and 3 and 7 the low bits of k3. Each is XORed onto the char in place.
                    switch (i % 8) {
                        case 0:
                            enc[ i ] = (char) (k0 >> 16 ^ enc[ i ]);
                            break;
                        case 1:
                            enc[ i ] = (char) (k1 ^ enc[ i ]);
                            break;
                        case 2:
                            enc[ i ] = (char) (k2 >> 16 ^ enc[ i ]);
                            break;
                        case 3:
                            enc[ i ] = (char) (k3 ^ enc[ i ]);
                            break;
                        case 4:
                            enc[ i ] = (char) (k0 >> 16 ^ enc[ i ]);
                            break;
                        case 5:
                            enc[ i ] = (char) (k1 ^ enc[ i ]);
                            break;
                        case 6:
                            enc[ i ] = (char) (k2 >> 16 ^ enc[ i ]);
                            break;
                        case 7:
                            enc[ i ] = (char) (k3 ^ enc[ i ]);
                            break;
                        default:
                    }
                }

                // After the transform, enc[1] is the length of the class name that starts at index
                // 2; the char at enc[1] + 2 is the member-name length, the name starts at enc[1] +
                // 3, and the descriptor fills the rest. With enc[1] = 5 and a name length of 3,
                // the class is chars 2 to 6, the length sits at 7, the name is 8 to 10 and the
                // descriptor starts at 11.
                Class<?> cls = Class.forName(
                        new String( enc, 2, enc[ 1 ] )
                );
                // enc[0] chooses the lookup: a value equal to 0xb8 gives findStatic, anything else
                // findVirtual; both resolve the descriptor with this class's loader.
                MethodHandle unv = 0xb8 == enc[ 0 ]
                        ? lookup.findStatic(
                        cls,
                        new String( enc, enc[ 1 ] + 3, enc[ enc[ 1 ] + 2 ] ),
                        MethodType.fromMethodDescriptorString(
                                new String( enc, enc[ 1 ] + enc[ enc[ 1 ] + 2 ] + 3,
                                        enc.length - (enc[ 1 ] + enc[ enc[ 1 ] + 2 ] + 3) ),
                                eu.class.getClassLoader()
                        )
                )
                        : lookup.findVirtual(
                        cls,
                        new String( enc, enc[ 1 ] + 3, enc[ enc[ 1 ] + 2 ] ),
                        MethodType.fromMethodDescriptorString(
                                new String( enc, enc[ 1 ] + enc[ enc[ 1 ] + 2 ] + 3,
                                        enc.length - (enc[ 1 ] + enc[ enc[ 1 ] + 2 ] + 3) ),
                                eu.class.getClassLoader()
                        )
                );
                // asType adapts the handle to the requested call-site type, which Linkage$.site
                // then checks for an exact match.
                return new ConstantCallSite(
                        unv.asType( methodType )
                );
            } catch (Exception e) {
                x = e;
            }
        }
        throw new BootstrapMethodError();
    }

    // Each call site is linked once through the bootstrap method and cached in its cell
    private static float site$0( Object p0 ) {
        // Cell 0 caches this site; while it is null the link runs here, and keep returns whatever
        // was stored first, so a thread that loses a race uses the winner's site. A LinkageError
        // during linking is stored instead, and get() rethrows it on this and every later call.
        Linkage$ linked = Linkage$.cells.get( 0 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 0, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 0, null, e );
            }
        try {
            // invokeExact needs the static types to match type$1, float(Object), exactly, hence
            // the Object parameter and the float cast; any Throwable from the target is rethrown
            // unchanged through pass.
            return (float) ((CallSite) linked.get()).getTarget().invokeExact( p0 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    /**
     * Resolves the bootstrap handle once into cell 1 with the type$0 signature; a reflective
     * failure is turned into the matching LinkageError by failure and cached, so every helper
     * linking afterwards fails the same way.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get( 1 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 1, MethodHandles.lookup().findStatic( eu.class, "", type$0() ), null );
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep( 1, null, Linkage$.failure( e ) );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 1, null, e );
            }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches Gb's parameters, Lookup, String, MethodType and String, returning Object.
     */
    private static MethodType type$0() {
        return MethodType.methodType( Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class } );
    }

    private static MethodType type$1() {
        return MethodType.methodType( float.class, new Class[] { Object.class } );
    }

    /**
     * Every later helper follows site$0's pattern, using cell k + 1 for site$k; helpers of the
     * same shape share a type$N method but never a cell.
     */
    private static int site$1( Object p0 ) {
        Linkage$ linked = Linkage$.cells.get( 2 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 2, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$2(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 2, null, e );
            }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( p0 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType( int.class, new Class[] { Object.class } );
    }

    private static int site$2( Object p0 ) {
        Linkage$ linked = Linkage$.cells.get( 3 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 3, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$2(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 3, null, e );
            }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( p0 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static boolean site$3( Object p0, float p1 ) {
        Linkage$ linked = Linkage$.cells.get( 4 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 4, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$3(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 4, null, e );
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact( p0, p1 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    /**
     * Shared by site$3, site$9, site$10 and site$11, each testing one float against an object.
     */
    private static MethodType type$3() {
        return MethodType.methodType( boolean.class, new Class[] { Object.class, float.class } );
    }

    private static float[] site$4( Object p0 ) {
        Linkage$ linked = Linkage$.cells.get( 5 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 5, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$4(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 5, null, e );
            }
        try {
            return (float[]) ((CallSite) linked.get()).getTarget().invokeExact( p0 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType( float[].class, new Class[] { Object.class } );
    }

    private static float[] site$5( Object p0, float[] p1 ) {
        Linkage$ linked = Linkage$.cells.get( 6 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 6, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$5(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 6, null, e );
            }
        try {
            return (float[]) ((CallSite) linked.get()).getTarget().invokeExact( p0, p1 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$5() {
        return MethodType.methodType( float[].class, new Class[] { Object.class, float[].class } );
    }

    /**
     * site$6 and site$7 both yield long, matching the before-and-after comparison in c(float).
     */
    private static long site$6( Object p0 ) {
        Linkage$ linked = Linkage$.cells.get( 7 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 7, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$6(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 7, null, e );
            }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact( p0 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$6() {
        return MethodType.methodType( long.class, new Class[] { Object.class } );
    }

    private static long site$7( Object p0, float p1 ) {
        Linkage$ linked = Linkage$.cells.get( 8 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 8, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$7(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 8, null, e );
            }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact( p0, p1 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$7() {
        return MethodType.methodType( long.class, new Class[] { Object.class, float.class } );
    }

    private static float site$8( Object p0 ) {
        Linkage$ linked = Linkage$.cells.get( 9 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 9, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 9, null, e );
            }
        try {
            return (float) ((CallSite) linked.get()).getTarget().invokeExact( p0 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static boolean site$9( Object p0, float p1 ) {
        Linkage$ linked = Linkage$.cells.get( 10 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 10, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$3(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 10, null, e );
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact( p0, p1 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static boolean site$10( Object p0, float p1 ) {
        Linkage$ linked = Linkage$.cells.get( 11 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 11, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$3(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 11, null, e );
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact( p0, p1 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static boolean site$11( Object p0, float p1 ) {
        Linkage$ linked = Linkage$.cells.get( 12 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 12, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$3(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 12, null, e );
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact( p0, p1 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    /**
     * Typed Float(float) by type$8 so c(Collection) can pass an Object to contains.
     */
    private static Float site$12( float p0 ) {
        Linkage$ linked = Linkage$.cells.get( 13 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 13, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$8(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 13, null, e );
            }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact( p0 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$8() {
        return MethodType.methodType( Float.class, new Class[] { float.class } );
    }

    /**
     * The target is void, so invokeExact stands as a statement with no cast.
     */
    private static void site$13( float[] p0 ) {
        Linkage$ linked = Linkage$.cells.get( 14 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 14, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$9(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 14, null, e );
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact( p0 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$9() {
        return MethodType.methodType( void.class, new Class[] { float[].class } );
    }

    private static int site$14( float[] p0, float p1 ) {
        Linkage$ linked = Linkage$.cells.get( 15 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 15, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$10(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 15, null, e );
            }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( p0, p1 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$10() {
        return MethodType.methodType( int.class, new Class[] { float[].class, float.class } );
    }

    /**
     * Receives a slot index from d(float[]) rather than a value.
     */
    private static void site$15( Object p0, int p1 ) {
        Linkage$ linked = Linkage$.cells.get( 16 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 16, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$11(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 16, null, e );
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact( p0, p1 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$11() {
        return MethodType.methodType( void.class, new Class[] { Object.class, int.class } );
    }

    private static float site$16( Object p0 ) {
        Linkage$ linked = Linkage$.cells.get( 17 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 17, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 17, null, e );
            }
        try {
            return (float) ((CallSite) linked.get()).getTarget().invokeExact( p0 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    /**
     * Target of clear(), called with the field b itself.
     */
    private static void site$17( Object p0 ) {
        Linkage$ linked = Linkage$.cells.get( 18 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 18, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$12(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 18, null, e );
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact( p0 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$12() {
        return MethodType.methodType( void.class, new Class[] { Object.class } );
    }

    private static boolean site$18( Object p0, Object p1 ) {
        Linkage$ linked = Linkage$.cells.get( 19 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 19, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$13(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 19, null, e );
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact( p0, p1 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    /**
     * Shared by site$18 and site$20, which link separate cells 19 and 21.
     */
    private static MethodType type$13() {
        return MethodType.methodType( boolean.class, new Class[] { Object.class, Object.class } );
    }

    /**
     * Per-value int summed by hashCode; typed int(float).
     */
    private static int site$19( float p0 ) {
        Linkage$ linked = Linkage$.cells.get( 20 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 20, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$14(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 20, null, e );
            }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( p0 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$14() {
        return MethodType.methodType( int.class, new Class[] { float.class } );
    }

    private static boolean site$20( Object p0, Object p1 ) {
        Linkage$ linked = Linkage$.cells.get( 21 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 21, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$13(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 21, null, e );
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact( p0, p1 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    /**
     * Returns a StringBuilder, but toString does not use that return value.
     */
    private static StringBuilder site$21( Object p0, Object p1 ) {
        Linkage$ linked = Linkage$.cells.get( 22 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 22, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$15(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 22, null, e );
            }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact( p0, p1 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$15() {
        return MethodType.methodType( StringBuilder.class, new Class[] { Object.class, Object.class } );
    }

    /**
     * Uses cell 23, the last of the 24.
     */
    private static String site$22( Object p0 ) {
        Linkage$ linked = Linkage$.cells.get( 23 );
        if (linked == null)
            try {
                linked = Linkage$.keep( 23, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$16(), "" ), null );
            } catch (LinkageError e) {
                linked = Linkage$.keep( 23, null, e );
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact( p0 );
        } catch (Throwable t) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$16() {
        return MethodType.methodType( String.class, new Class[] { Object.class } );
    }

    /**
     * Holds one link outcome, either a value or the error that prevented it; fields are final and
     * each instance is published through cells.
     */
    private static final class Linkage$ {
        /**
         * Slot 0 serves site$0, slot 1 the bootstrap handle, and slots 2 to 23 serve site$1 to
         * site$22.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>( 24 );
        final Object value;
        final LinkageError error;

        Linkage$( Object value_, LinkageError error_ ) {
            this.value = value_;
            this.error = error_;
        }

        static Linkage$ keep(int i, Object value_, LinkageError e) {
            // compareAndSet only fills an empty slot, so the first stored outcome wins; the
            // re-read returns that outcome even when this call's own value lost the race.
            cells.compareAndSet( i, null, new Linkage$( value_, e ) );
            return cells.get( i );
        }

        Object get() {
            // A cached failure is rethrown on every call, so a site that failed to link keeps
            // failing the same way without a retry.
            if (error != null) throw error;
            return value;
        }

        static Object site( MethodHandle handle, Object... args ) {
            try {
                // Runs the bootstrap with lookup, name, type and extra, and requires a CallSite
                // whose target type equals args[2], the requested MethodType; a mismatch throws
                // WrongMethodTypeException.
                Object made = handle.invokeWithArguments( args );
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals( args[ 2 ] ))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError( e );
            }
        }

        static Object constant( MethodHandle handle, Object... args ) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType( 0 ) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity( (Class<?>) args[ 2 ] ).invoke( handle.invokeWithArguments( args ) );
            } catch (Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError( e );
            }
        }

        static LinkageError failure( ReflectiveOperationException e ) {
            // A cause that is already a LinkageError is returned as is. Otherwise
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error_ = new IncompatibleClassChangeError( e.getMessage() );
            if (e instanceof IllegalAccessException) error_ = new IllegalAccessError( e.getMessage() );
            if (e instanceof NoSuchMethodException) error_ = new NoSuchMethodError( e.getMessage() );
            if (e instanceof NoSuchFieldException) error_ = new NoSuchFieldError( e.getMessage() );
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself.
            error_.initCause( e.getCause() == null ? e : e.getCause() );
            return error_;
        }

        /**
         * Rethrows t as its real type while the compiler sees only an unchecked T; the
         * RuntimeException return type lets callers write throw pass(t), though pass never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass( Throwable t ) throws T {
            throw (T) t;
        }
    }
}

/*
 * Presents the double values held by a backing object as a collection that answers membership
 * queries, bulk checks and removals, while four of its interface methods always throw
 * UnsupportedOperationException. Single and array removals scan the backing object's value array v
 * alongside its slot-state array q_2, and the retain methods remove through an iterator obtained
 * from b(). Most other work on the backing object, as well as boxing, array and StringBuilder
 * calls, goes through private static helpers. Each helper links a call site through
 * resolveCallSite on first use and keeps it, or the LinkageError that linking raised, in its own
 * numbered CallSiteLinkage cell. Later calls reuse that cell, so a failed link is rethrown the
 * same way every time.
 */
package gnu.trove.f.b;

import gnu.trove.e_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class jC implements e_2 {
    /**
     * The object every query and removal here acts on; this view holds no values of its own.
     */
    final jv b;

    protected jC( jv set ) {
        super();
        this.b = set;
    }


    @Override
    public gnu.trove.d.y b() {
        // Creates the iterator that the retain methods below walk and remove through; the backing
        // object is passed as both constructor arguments.
        return new jB( b, b );
    }


    @Override
    public double a() {
        // The result is whatever the call site linked in cell 0 returns for the backing object.
        return noEntryValue( b );
    }


    @Override
    public int size() {
        // size() and isEmpty() use separate cells, 2 and 3, with the same (Object)int type, so
        // each one links on its own first use.
        return sizeOf( b );
    }


    @Override
    public boolean isEmpty() {
        // Empty means the cell-3 target returned exactly zero for the backing object.
        return 0 == countOf( b );
    }


    @Override
    public boolean a( double entry ) {
        return containsValue( b, entry );
    }


    @Override
    public double[] c() {
        return valuesArray( b );
    }


    @Override
    public double[] a( double[] dest ) {
        // dest is passed on as given; how a short or long array is handled is left to the linked
        // target.
        return toArrayInto( b, dest );
    }


    @Override
    public boolean b( double entry ) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean c( double entry ) {
        // The scan runs from the last slot down and stops at the first match, so each call removes
        // at most one slot.
        double[] values = b.v;
        byte[] states = b.q_2;

        // slot state 0 is free, 2 is removed
        for ( int i = values.length; i-- > 0; )
            if ( ( states[ i ] != 0 ) && ( states[ i ] != 2 ) && ( entry == values[ i ] ) ) {
                // The slot is removed through the cell-7 target by index, and returning at once
                // ends the scan.
                removeAt( b, i );
                return true;
            }
        return false;
    }


    @Override
    public boolean a( Collection<?> collection ) {
        // An empty collection gives true. Any element that is not a Double, null included, gives
        // false at once, and so does the first Double the cell-9 target reports absent.
        for ( Object element : collection ) {
            if ( element instanceof Double ) {
                double c = unboxValue( ( Double ) element );
                if ( ! includesValue( b, c ) ) {
                    return false;
                }
            }
            else {
                return false;
            }
        }

        return true;
    }


    @Override
    public boolean a( e_2 collection ) {
        // Walks the other collection with its own iterator and stops at the first value the
        // cell-10 target rejects; an empty argument gives true.
        for ( gnu.trove.d.y iter = collection.b(); iter.hasNext(); ) {
            if ( ! includesElement( b, iter.a() ) ) {
                return false;
            }
        }

        return true;
    }


    @Override
    public boolean b( double[] array ) {
        // Uses the same early exit for arrays through cell 11; an empty array gives true.
        for ( double element : array ) {
            if ( ! includesItem( b, element ) ) {
                return false;
            }
        }

        return true;
    }


    @Override
    public boolean b( Collection<? extends Double> collection ) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean b( e_2 collection ) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean c( double[] array ) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean c( Collection<?> collection ) {
        boolean modified = false;
        // Removing through the iterator lets slots be dropped during the walk. Each value is boxed
        // through cell 12 so that the plain Collection.contains can compare it.
        for ( gnu.trove.d.y iter = b(); iter.hasNext(); ) {
            double next = iter.a();
            if ( ! collection.contains( boxValue( next ) ) ) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }


    @Override
    public boolean c( e_2 collection ) {
        // Retaining against itself returns false without iterating, so the view never walks and
        // removes from the same object at once.
        if ( this == collection ) {
            return false;
        } else {
            boolean modified = false;
            for ( gnu.trove.d.y iter = b(); iter.hasNext(); ) {
                double next = iter.a();
                // Membership in the other collection is decided by its own a(double).
                if ( ! collection.a( next ) ) {
                    iter.remove();
                    modified = true;
                }
            }
            return modified;
        }
    }


    @Override
    public boolean d( double[] array ) {
        boolean changed = false;
        // The caller's array is passed to sortArray before any slot is checked, so any reordering
        // it makes is seen by the caller. Each filled value is then looked up in the array through
        // searchArray.
        sortArray( array );
        double[] values = b.v;
        byte[] status = b.q_2;
        // slot state 1 is filled
        for ( int i = values.length; i-- > 0; ) {
            // Unlike c(double), only state 1 counts here. A negative searchArray result removes
            // the slot, and the downward scan continues with the next lower index.
            if ( ( status[ i ] == 1 ) && ( searchArray( array, values[ i ] ) < 0 ) ) {
                removeSlot( b, i );
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public boolean d( Collection<?> collection ) {
        boolean changed = false;
        // Non-Double elements, null included, are skipped instead of failing the call. Each Double
        // goes through c(double), which removes at most one slot; a repeated value simply makes
        // another call that returns false once nothing matches.
        for ( Object element : collection ) {
            if ( element instanceof Double ) {
                double d = unboxElement( ( Double ) element );
                if ( c( d ) ) {
                    changed = true;
                }
            }
        }
        return changed;
    }


    @Override
    public boolean d( e_2 collection ) {
        // Removing a collection from itself empties it, so clear() replaces iterating over slots
        // while they are being removed. This path returns true even when the view was already
        // empty.
        if ( this == collection ) {
            clear();
            return true;
        } else {
            boolean changed = false;
            for ( gnu.trove.d.y iter = collection.b(); iter.hasNext(); ) {
                double obj = iter.a();
                if ( c( obj ) ) {
                    changed = true;
                }
            }
            return changed;
        }
    }


    @Override
    public boolean e( double[] array ) {
        boolean changed = false;
        // Walks the array from its end. Each element makes one c(double) call, and changed records
        // whether any of them removed a slot.
        for ( int i = array.length; i-- > 0; ) {
            if ( c( array[ i ] ) ) {
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public void clear() {
        clearSet( b );
    }


    @Override
    public boolean a( gnu.trove.g.z procedure ) {
        // The procedure is passed on as an Object to cell 18, and that target's boolean is
        // returned unchanged.
        return forEachValue( b, procedure );
    }


    @Override
    public String toString() {
        // The buffer opens with text from bX$dz.y. A jD built from this view and the buffer is
        // then handed to cell 19 along with the backing object, and a second bX$dz.y text is
        // appended before cell 21 turns the buffer into the String.
        final StringBuilder buf = new StringBuilder( bX$dz.y( "" ) );
        forEachWith( b, new jD( this, buf ) );
        appendText( buf, bX$dz.y( "" ) );
        return builderToString( buf );
    }


    // Bootstrap for the call sites below: decodes the owner class, member name and
    // descriptor from the encoded string and links a static or virtual method.
    private static Object resolveCallSite( MethodHandles.Lookup lookup, String keyText, MethodType type, String encoded ) {
        // state is set to 2 at the top of the try, so the loop body runs once. Success returns a
        // ConstantCallSite, while any exception is stored in ex and ends the loop, which then
        // throws a BootstrapMethodError with no cause.
        int state = 0;
        Exception ex = null;

        while ( state == 0 ) {
            MethodHandle target;
            try {
                state = 2;
                int v = 0;
                int w = 0;
                int x = 0;
                int y = 0;
                int k[] = new int[ 4 ];
                // keyText needs at least eight chars. Each pair of chars forms one of four 32-bit
                // key words, with the odd-indexed char in the high half. A shorter key raises an
                // exception that ends in BootstrapMethodError.
                char s[] = keyText.toCharArray( );
                k[ 0 ] = ( s[ 1 ] << 16 ) | s[ 0 ];
                k[ 1 ] = ( s[ 3 ] << 16 ) | s[ 2 ];
                k[ 2 ] = ( s[ 5 ] << 16 ) | s[ 4 ];
                k[ 3 ] = ( s[ 7 ] << 16 ) | s[ 6 ];

                s = encoded.toCharArray( );
                // The encoded text is transformed in place, one char at a time.
                for ( int i = 0, l = s.length; i < + l; i++ ) {
                    // At the start of every block of eight chars, 48 rounds mix the four running
                    // ints with the key words, and round j adds word j % 4 plus j. The ints keep
                    // their values from block to block and wrap on overflow.
                    if ( i % 8 == 0 ) {
                        for ( int j = 0; j <= 47; j++ ) {
                            v += ( w ) + ( ( ( w << 6 ) ^ ( w >> 8 ) ) ) + ( k[ j % 4 ] + j );
                            w += ( v ) + ( ( ( v << 6 ) ^ ( v >> 8 ) ) ) + ( k[ j % 4 ] + j );
                            y += ( x ) + ( ( ( x << 6 ) ^ ( x >> 8 ) ) ) + ( k[ j % 4 ] + j );
                            x += ( y ) + ( ( ( y << 6 ) ^ ( y >> 8 ) ) ) + ( k[ j % 4 ] + j );
                        }
                    }
                    // Each char is XORed with one running int or with its upper half. The compound
                    // ^= keeps only the low 16 bits, so the result stays a char.
                    switch ( i % 8 ) {
                        case 0:
                            s[ i ] ^= ( w >> 16 );
                            break;
                        case 1:
                            s[ i ] ^= ( v );
                            break;
                        case 2:
                            s[ i ] ^= ( x >> 16 );
                            break;
                        case 3:
                            s[ i ] ^= ( y );
                            break;
                        case 4:
                            s[ i ] ^= ( w >> 16 );
                            break;
                        case 5:
                            s[ i ] ^= ( v );
                            break;
                        case 6:
                            s[ i ] ^= ( x >> 16 );
                            break;
                        case 7:
                            s[ i ] ^= ( y );
                            break;
                    }
                }

                // Layout of the transformed chars: s[1] is the class name length, with the name
                // starting at s[2]. The next char gives the member name length, the name follows
                // it, and the rest is the method descriptor. Example: s[1] = 5 puts the class name
                // in s[2..6] and its length char in s[7]; a name of length 3 then fills s[8..10],
                // and the descriptor runs from s[11] to the end.
                java.lang.Class cls = java.lang.Class.forName( new String( s, 2, s[ 1 ] ) );
                // A first char of 184 links a static method; any other value links a virtual one,
                // whose handle takes the receiver as its first parameter. Types in the descriptor
                // resolve through jC's class loader.
                switch( s[ 0 ] ) {
                    case 184: target = lookup . findStatic( cls, new String( s, s[ 1 ]+ 3, s[ s[ 1 ]+ 2 ]), MethodType.fromMethodDescriptorString( new String( s, s[ 1 ]+ s[ s[ 1 ]+ 2 ]+ 3, s. length-( s[ 1 ]+ s[ s[ 1 ]+ 2 ]+ 3)), jC.class . getClassLoader( ) )); break;
                    default: target = lookup . findVirtual( cls, new String( s, s[ 1 ]+ 3, s[ s[ 1 ]+ 2 ]), MethodType.fromMethodDescriptorString( new String( s, s[ 1 ]+ s[ s[ 1 ]+ 2 ]+ 3, s. length-( s[ 1 ]+ s[ s[ 1 ]+ 2 ]+ 3)), jC.class . getClassLoader( ) ));
                }
                // asType adapts the handle to the requested call-site type. A mismatch that cannot
                // be adapted throws, and that also ends in BootstrapMethodError.
                target = target.asType( type );
            } catch ( Exception e ) {
                ex = e;
                continue;
            }
            return new ConstantCallSite( target );
        }
        throw new BootstrapMethodError( );
    }


    private static double noEntryValue( Object map ) {
        // Every helper follows this pattern. It reads its own cell, and on first use links a call
        // site through site() with the bootstrap handle, this class's lookup and the helper's
        // MethodType, then stores either the site or the LinkageError. keep lets only the first
        // store win, so threads racing here all end up using the same entry.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if( link == null ){
            try{
                // A LinkageError from linking is itself cached, so later calls rethrow it without
                // trying to link again. Other throwables from site() arrive as
                // BootstrapMethodError, which is a LinkageError.
                link = CallSiteLinkage.keep( 0, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", unboxToDoubleType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 0, null, err );
            }
        }
        try{
            // invokeExact needs the call's static type to equal the site's type exactly. The
            // Object parameter and the (double) cast give (Object)double, which matches
            // unboxToDoubleType; changing either one throws WrongMethodTypeException at run time.
            return ( double ) (( CallSite ) link.get( )).getTarget().invokeExact( map );
        }catch( Throwable thrown ){
            // pass rethrows the throwable unchanged. It never returns, so the throw keyword only
            // satisfies the compiler.
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodHandle bootstrapHandle( ) {
        // Cell 1 holds a handle to a static method of jC with resolveType's signature. Every other
        // helper calls this first, so a failure cached here surfaces from all of them.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 1, MethodHandles.lookup() . findStatic( jC.class , "", resolveType() ), null );
            }catch( ReflectiveOperationException cause){
                // failure() turns a reflective lookup failure into the matching LinkageError
                // before it is cached.
                link = CallSiteLinkage. keep( 1, null, CallSiteLinkage. failure( cause ));
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 1, null, err );
            }
        }
        return ( MethodHandle ) link.get( );
    }


    private static MethodType resolveType( ) {
        // Builds (Lookup, String, MethodType, String)Object, the shape of resolveCallSite; site()
        // passes its arguments in this order.
        Class<?>[] params = new Class<?>[ 4 ];
        params[ 0] = MethodHandles.Lookup.class;
        params[ 1] = String.class;
        params[ 2] = MethodType.class;
        params[ 3] = String.class;
        return MethodType.methodType( Object.class, params );
    }


    private static MethodType unboxToDoubleType( ) {
        Class<?>[] params = new Class<?>[ 1 ];
        params[ 0] = Object.class;
        return MethodType.methodType( double.class, params );
    }


    private static int sizeOf( Object map ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 2, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", intObjectType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 2, null, err );
            }
        }
        try{
            // The Object parameter and the (int) cast give (Object)int, the type intObjectType
            // describes.
            return ( int ) (( CallSite ) link.get( )).getTarget().invokeExact( map );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodType intObjectType( ) {
        Class<?>[] params = new Class<?>[ 1 ];
        params[ 0] = Object.class;
        return MethodType.methodType( int.class, params );
    }


    private static int countOf( Object map ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 3, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", intObjectType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 3, null, err );
            }
        }
        try{
            return ( int ) (( CallSite ) link.get( )).getTarget().invokeExact( map );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static boolean containsValue( Object map, double value ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 4, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", objDoubleBoolType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 4, null, err );
            }
        }
        try{
            // The arguments stay (Object, double) and the result is cast to boolean, exactly the
            // objDoubleBoolType shape; cells 9, 10 and 11 reuse this type.
            return ( boolean ) (( CallSite ) link.get( )).getTarget().invokeExact( map, value );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodType objDoubleBoolType( ) {
        Class<?>[] params = new Class<?>[ 2 ];
        params[ 0] = Object.class;
        params[ 1] = double.class;
        return MethodType.methodType( boolean.class, params );
    }


    private static double[] valuesArray( Object map ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 5, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", toArrayType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 5, null, err );
            }
        }
        try{
            return ( double[] ) (( CallSite ) link.get( )).getTarget().invokeExact( map );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodType toArrayType( ) {
        Class<?>[] params = new Class<?>[ 1 ];
        params[ 0] = Object.class;
        return MethodType.methodType( double[ ].class, params );
    }


    private static double[] toArrayInto( Object map, double[] dest ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 6, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", toArrayIntoType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 6, null, err );
            }
        }
        try{
            // dest is declared double[], which matches the second parameter of toArrayIntoType.
            return ( double[] ) (( CallSite ) link.get( )).getTarget().invokeExact( map, dest );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodType toArrayIntoType( ) {
        Class<?>[] params = new Class<?>[ 2 ];
        params[ 0] = Object.class;
        params[ 1] = double[ ].class;
        return MethodType.methodType( double[ ].class, params );
    }


    private static void removeAt( Object map, int index ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 7, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", removeAtType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 7, null, err );
            }
        }
        // A void target is invoked as a bare statement with no cast, which invokeExact reads as a
        // void return and so matches removeAtType.
        try{
            (( CallSite ) link.get( )).getTarget().invokeExact( map, index );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodType removeAtType( ) {
        Class<?>[] params = new Class<?>[ 2 ];
        params[ 0] = Object.class;
        params[ 1] = int.class;
        return MethodType.methodType( void.class, params );
    }


    private static double unboxValue( Object boxed ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 8, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", unboxToDoubleType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 8, null, err );
            }
        }
        try{
            return ( double ) (( CallSite ) link.get( )).getTarget().invokeExact( boxed );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static boolean includesValue( Object map, double value ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 9, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", objDoubleBoolType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 9, null, err );
            }
        }
        try{
            return ( boolean ) (( CallSite ) link.get( )).getTarget().invokeExact( map, value );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static boolean includesElement( Object map, double value ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 10, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", objDoubleBoolType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 10, null, err );
            }
        }
        try{
            return ( boolean ) (( CallSite ) link.get( )).getTarget().invokeExact( map, value );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static boolean includesItem( Object map, double value ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 11, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", objDoubleBoolType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 11, null, err );
            }
        }
        try{
            return ( boolean ) (( CallSite ) link.get( )).getTarget().invokeExact( map, value );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static Double boxValue( double value ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 12, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", boxType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 12, null, err );
            }
        }
        try{
            // The primitive argument and the (Double) cast give (double)Double, which matches
            // boxType.
            return ( Double ) (( CallSite ) link.get( )).getTarget().invokeExact( value );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodType boxType( ) {
        Class<?>[] params = new Class<?>[ 1 ];
        params[ 0] = double.class;
        return MethodType.methodType( Double.class, params );
    }


    private static void sortArray( double[] array ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(13);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 13, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", sortType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 13, null, err );
            }
        }
        // With only an array parameter and no result used, the exact type here is (double[])void.
        try{
            (( CallSite ) link.get( )).getTarget().invokeExact( array );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodType sortType( ) {
        Class<?>[] params = new Class<?>[ 1 ];
        params[ 0] = double[ ].class;
        return MethodType.methodType( void.class, params );
    }


    private static int searchArray( double[] array, double key ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(14);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 14, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", searchType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 14, null, err );
            }
        }
        try{
            // The call's static type is (double[], double)int, the same as searchType.
            return ( int ) (( CallSite ) link.get( )).getTarget().invokeExact( array, key );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodType searchType( ) {
        Class<?>[] params = new Class<?>[ 2 ];
        params[ 0] = double[ ].class;
        params[ 1] = double.class;
        return MethodType.methodType( int.class, params );
    }


    private static void removeSlot( Object map, int index ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(15);
        if( link == null ){
            try{
                // Cell 15 links separately from cell 7, even though both use removeAtType.
                link = CallSiteLinkage.keep( 15, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", removeAtType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 15, null, err );
            }
        }
        try{
            (( CallSite ) link.get( )).getTarget().invokeExact( map, index );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static double unboxElement( Object boxed ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(16);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 16, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", unboxToDoubleType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 16, null, err );
            }
        }
        try{
            return ( double ) (( CallSite ) link.get( )).getTarget().invokeExact( boxed );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static void clearSet( Object map ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(17);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 17, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", clearType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 17, null, err );
            }
        }
        try{
            (( CallSite ) link.get( )).getTarget().invokeExact( map );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodType clearType( ) {
        Class<?>[] params = new Class<?>[ 1 ];
        params[ 0] = Object.class;
        return MethodType.methodType( void.class, params );
    }


    private static boolean forEachValue( Object map, Object procedure ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(18);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 18, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", forEachType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 18, null, err );
            }
        }
        try{
            // Both arguments are declared Object, so any procedure object fits this (Object,
            // Object)boolean site; cell 19 reuses the same type.
            return ( boolean ) (( CallSite ) link.get( )).getTarget().invokeExact( map, procedure );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodType forEachType( ) {
        Class<?>[] params = new Class<?>[ 2 ];
        params[ 0] = Object.class;
        params[ 1] = Object.class;
        return MethodType.methodType( boolean.class, params );
    }


    private static boolean forEachWith( Object map, Object procedure ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(19);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 19, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", forEachType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 19, null, err );
            }
        }
        try{
            return ( boolean ) (( CallSite ) link.get( )).getTarget().invokeExact( map, procedure );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static StringBuilder appendText( Object builder, Object text ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(20);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 20, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", appendType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 20, null, err );
            }
        }
        try{
            // The builder and the text are passed as Object, and the result is cast to
            // StringBuilder to match appendType.
            return ( StringBuilder ) (( CallSite ) link.get( )).getTarget().invokeExact( builder, text );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodType appendType( ) {
        Class<?>[] params = new Class<?>[ 2 ];
        params[ 0] = Object.class;
        params[ 1] = Object.class;
        return MethodType.methodType( StringBuilder.class, params );
    }


    private static String builderToString( Object builder ) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(21);
        if( link == null ){
            try{
                link = CallSiteLinkage.keep( 21, CallSiteLinkage.site( bootstrapHandle() , MethodHandles.lookup(), "", toStringType(), ""), null );
            }catch( LinkageError err){
                link = CallSiteLinkage.keep( 21, null, err );
            }
        }
        try{
            return ( String ) (( CallSite ) link.get( )).getTarget().invokeExact( builder );
        }catch( Throwable thrown ){
            throw CallSiteLinkage.pass( thrown );
        }
    }


    private static MethodType toStringType( ) {
        Class<?>[] params = new Class<?>[ 1 ];
        params[ 0] = Object.class;
        return MethodType.methodType( String.class, params );
    }


    // Caches the linked call site, or the error linking failed with, per cell.
    private final static class CallSiteLinkage { 
        /**
         * One slot per helper, indexed 0 to 21. A slot stays null until its first link attempt,
         * and once set it is never reset.
         */
        final static AtomicReferenceArray< CallSiteLinkage > cells = new AtomicReferenceArray<> (22);
        /**
         * Holds the linked object on success; it is null when error holds the failure.
         */
        final Object value ;
        final LinkageError error;
    
        CallSiteLinkage( Object value, LinkageError error ){
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet only succeeds on an empty slot. When two threads link at once, the loser's
         * result is dropped and both return the stored entry.
         */
        static CallSiteLinkage keep( int id, Object ref, LinkageError error ){
            cells.compareAndSet(id, null, new CallSiteLinkage(ref, error ));
            return cells.get(id);
        }
        Object get( ){
            // A cached failure is thrown again on every access, so a helper whose link failed
            // keeps failing the same way.
            if( error != null ){
                throw error;
            }
            return value;
        }
        static Object site( MethodHandle bootstrap, Object... arguments ){
            // arguments arrive as lookup, name, MethodType and encoded text, and arguments[2] is
            // the type the linked target must have.
            try { Object resolved = bootstrap.invokeWithArguments( arguments );
                if( !( resolved instanceof CallSite ))
                    throw new ClassCastException( );
                // The target type must equal the requested MethodType exactly, because the callers
                // invoke it with invokeExact.
                if( !((CallSite)resolved).getTarget().type().equals( arguments[ 2 ] ))
                    throw new WrongMethodTypeException( );
                return resolved;
            } catch( Error e ){
                throw e;
            } catch( Throwable t ){
                throw new BootstrapMethodError( t );
            }
        }
        static Object constant( MethodHandle bootstrap, Object... arguments ){
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Its result
                // then passes through an identity handle on the class in arguments[2], which casts
                // it to that type.
                if( bootstrap.type().parameterCount() < 2 
                        || bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class )
                    throw new BootstrapMethodError( );
                return MethodHandles.identity( ( Class<?> ) arguments[ 2 ] ).invoke( bootstrap.invokeWithArguments( arguments ) );
            } catch( Error e ){
                throw e;
            } catch( Throwable t ){
                throw new BootstrapMethodError( t );
            }
        }
        static LinkageError failure( ReflectiveOperationException error ){
            // A LinkageError cause is returned as is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their matching errors, and
            // anything else becomes IncompatibleClassChangeError.
            if( error.getCause() instanceof LinkageError ){
                return (LinkageError)error.getCause( );
            }
            LinkageError e = new IncompatibleClassChangeError(error.getMessage());
            if( error instanceof IllegalAccessException ){
                e = new IllegalAccessError(error.getMessage());
            }
            if( error instanceof NoSuchMethodException ){
                e = new NoSuchMethodError(error.getMessage());
            }
            if( error instanceof NoSuchFieldException ){
                e = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original's cause when there is one, and otherwise the
            // original exception.
            e.initCause( error.getCause() == null ? error : error.getCause());
            return e;
        }
        /**
         * The cast to T is erased at run time, so the throwable is thrown as it is, checked or
         * not, without the caller declaring it.
         */
        static < T extends Throwable > RuntimeException pass( Throwable t ) throws T {
            throw( T ) t;
        }
    }
}

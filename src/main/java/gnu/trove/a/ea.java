/*
 * An entry-set view over the map object held in field a, whose entries pair Short keys with Long
 * values. size() reads a.b directly and iteration is handed to eb. The other operations go through
 * private static helpers that each link a method handle on first use and cache it in a slot of
 * Linkage$.cells. contains needs a true result from one linked call before it compares the Long
 * returned by another. remove runs contains first and then deletes through a.b.u_. add and addAll
 * always throw UnsupportedOperationException.
 */
package gnu.trove.a;

import gnu.trove.charshort.eb;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ea
extends AbstractSet
{
    /**
     * Every operation reads or changes this map, so the view tracks the map's current state rather
     * than a snapshot.
     */
    public final dZ a;

    ea( dZ map_ ) { super(); a = map_; }
    @Override public int size() { return a.b.size(); }
    /**
     * Emptiness comes from the handle linked into cell 0, called with the map as its only
     * argument, not from size().
     */
    @Override public boolean isEmpty() { return site$0( a ); }
    @Override public boolean contains( Object o ) {
        if ( o instanceof Map.Entry ) {
            Object k = ((Map.Entry)o).getKey();
            Object v = ((Map.Entry)o).getValue();
            // Both the key and the value may be null, and Objects.equals treats two nulls as
            // equal. For example, entry (3, 7L) matches only if site$1(a, 3) is true and site$3(a,
            // 3) returns a Long equal to 7L.
            return ( site$1( a, k ) && java.util.Objects.equals( site$3( a, k ), v ) );
        }
        return false;
    }
    @Override public Iterator<Map.Entry<Short,Long>> iterator() { return new eb( this ); }
    /**
     * This always throws, so add() always fails too.
     */
    public boolean a( Map.Entry<Short,Long> e ) { throw new UnsupportedOperationException(); }
    @Override public boolean remove( Object o ) {
        boolean modified = false;
        // Because contains must succeed first, a matching key with a different value is left in
        // place and false is returned.
        if ( contains( o ) ) {
            Short key = (Short )((Map.Entry )o).getKey();
            // The key is cast to Short only after contains has matched. The short produced by the
            // cell-5 handle is what a.b.u_ receives.
            a.b.u_( site$4( a, key ) );
            modified = true;
        }
        return modified;
    }
    @Override public boolean addAll( Collection c ) { throw new UnsupportedOperationException(); }
    @Override public void clear() { site$5( a ); }
    /**
     * A non-Map.Entry argument fails with ClassCastException before a() is reached.
     */
    @Override public boolean add( Object o ) { return a( (Map.Entry )o ); }
    // Bootstrap for the call sites below: decodes the target class, method name and
    // descriptor from the info argument, keyed by the first eight chars of name.
    private static Object sQ( MethodHandles.Lookup caller, String name, MethodType type, String info ) {
        MethodHandle mh = null;
        // State 0 resolves the target handle, then state becomes 2, and the next pass wraps it in
        // a ConstantCallSite. Any exception in either pass leaves the loop as a
        // BootstrapMethodError.
        for ( int state = 0, pn = 0; true; ) {
            try { 
                switch ( state ) {
                case 0: {
                    int h0=0, h1=0, h2=0, h3=0;
                    int[] keys = new int[ 4 ];
                    char[] p;
                    int pp;
                    // The first eight chars of name are packed two per int into four keys, the
                    // even-index char in the low half. For example, 'a','b' gives 0x61 | 0x62<<16
                    // = 0x00620061. A name shorter than eight chars throws, which surfaces as
                    // BootstrapMethodError.
                    pn = (p=name.toCharArray())[0];
                    pn |= p[1] << 16;
                    keys[ 0 ] = pn; pn = p[2];
                    pn |= p[3] << 16;
                    keys[ 1 ] = pn; pn = p[4];
                    pn |= p[5] << 16;
                    keys[ 2 ] = pn; pn = p[6];
                    pn |= p[7] << 16;
                    keys[ 3 ] = pn;
                    for ( p=info.toCharArray(), pn=0, pp=p.length; pn < pp; ++pn ) {
                        // At the start of every block of eight chars, the four running values are
                        // stirred for 48 rounds with the keys. The mask applied to a char
                        // therefore depends on its position as well as on name.
                        if ( ( pn & 7 ) == 0 ) {
                            for ( int pi=0; pi <= 47; ++pi ) {
                                h1 += h0 + ( ( h0 << 6 ) ^ ( h0 >> 8 ) ) + ( keys[ pi % 4 ] + pi );
                                h0 += h1 + ( ( h1 << 6 ) ^ ( h1 >> 8 ) ) + ( keys[ pi % 4 ] + pi );
                                h3 += h2 + ( ( h2 << 6 ) ^ ( h2 >> 8 ) ) + ( keys[ pi % 4 ] + pi );
                                h2 += h3 + ( ( h3 << 6 ) ^ ( h3 >> 8 ) ) + ( keys[ pi % 4 ] + pi );
                            }
                        }
                        // Each char of info is XORed in place with 16 bits taken from one of the
                        // four running values, chosen by its position within the block.
                        switch ( pn & 7 ) {
                        case 0: p[pn] ^= (char)(h0 >> 16); break;
                        case 1: p[pn] ^= (char)h1; break;
                        case 2: p[pn] ^= (char)(h2 >> 16); break;
                        case 3: p[pn] ^= (char)h3; break;
                        case 4: p[pn] ^= (char)(h0 >> 16); break;
                        case 5: p[pn] ^= (char)h1; break;
                        case 6: p[pn] ^= (char)(h2 >> 16); break;
                        case 7: p[pn] ^= (char)h3; break;
                        }                    
                    }
                    // In the decoded chars, p[1] is the class-name length, and the name starts at
                    // index 2. The next char holds the method-name length, the method name follows
                    // it, and the remainder is the descriptor. For example, with p[1]=5 and
                    // p[7]=3, the class is chars 2..6, the method is chars 8..10, and the
                    // descriptor runs from 11 to the end.
                    Class klass = Class.forName( new String( p, 2, p[1] ) );
                    // A first char of 184 selects a static lookup; any other value selects a
                    // virtual one.
                    switch ( p[0] ) {
                    default: {
                        mh = caller.findVirtual(
                            klass, new String( p, ( p[1] + 3 ), p[(p[1]+2)] ), 
                            MethodType.fromMethodDescriptorString(
                                new String( p, ( p[1] + p[(p[1]+2)] + 3 ), ( p.length - ( p[1] + p[(p[1]+2)] + 3 ) ) ),
                                ea.class.getClassLoader() ) ) ;
                    } break;
                    case 184: {
                        mh = caller.findStatic(
                            klass, new String( p, ( p[1] + 3 ), p[(p[1]+2)] ), 
                            MethodType.fromMethodDescriptorString(
                                new String( p, ( p[1] + p[(p[1]+2)] + 3 ), ( p.length - ( p[1] + p[(p[1]+2)] + 3 ) ) ),
                                ea.class.getClassLoader() ) ) ;
                    } break;
                    }
                    // asType adapts the handle to the call site's exact type and throws if the
                    // types cannot be converted.
                    mh = mh.asType( type );
                } break;
                case 2: return new ConstantCallSite( mh );
                }
                switch ( state ) {
                case 0: state = 2; break;
                }
            } catch ( Exception ex ) {
                // The underlying exception is dropped, so the error carries no cause.
                throw new BootstrapMethodError();
            }
        }
    }

    /**
     * Matches sQ's parameter list, so findStatic can locate the bootstrap by type.
     */
    private static MethodType type$0() {
        return MethodType.methodType( Object.class, new Class[] {
                MethodHandles.Lookup.class, String.class, MethodType.class, String.class
                } );
    }

    // One lazily linked cell per call site; a linkage failure is remembered and rethrown.
    private static final class Linkage$ {
        /**
         * Slot 1 caches the bootstrap handle. Slots 0 and 2 to 6 each hold one call site.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>( 7 );
        final Object value;
        final LinkageError error;
        Linkage$( Object value_, LinkageError error_ ) { value = value_; error = error_; }        
        static Linkage$ keep( int i_, Object value_, LinkageError error_ ) {
            // The first store wins. A thread that loses the race returns the winner's cell, so
            // every caller sees the same linkage or the same error.
            cells.compareAndSet( i_, null, new Linkage$( value_, error_ ) );
            return cells.get( i_ );
        }
        /**
         * A remembered failure is rethrown on each use instead of retrying the link.
         */
        Object get() { if ( error != null ) { throw error; } return value; }
        static Object site( MethodHandle bootstrap, Object ... arguments ) {
            try { 
                // The result must be a CallSite whose target type equals the requested type in
                // arguments[2]. Errors pass through unchanged, and other throwables are wrapped in
                // BootstrapMethodError.
                Object r = bootstrap.invokeWithArguments( arguments );
                if ( !( r instanceof CallSite ) ) { throw new ClassCastException(); }
                if ( !( (CallSite )r ).getTarget().type().equals( arguments[2] ) ) { throw new WrongMethodTypeException(); }
                return r;
            } catch ( Error e ) { throw e; } catch ( Throwable t ) { throw new BootstrapMethodError( t ); }
        }
        static Object constant( MethodHandle bootstrap, Object ... arguments ) {
            try { 
                if ( !( bootstrap.type().parameterCount() >= 2 &&
                        bootstrap.type().parameterType( 0 ) == MethodHandles.Lookup.class ) ) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity( (Class )arguments[2] )
                    .invoke( bootstrap.invokeWithArguments( arguments ) ); 
            } catch ( Error e ) { throw e; } catch ( Throwable t ) { throw new BootstrapMethodError( t ); }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise the exception type chooses the error,
         * defaulting to IncompatibleClassChangeError; for example, NoSuchMethodException becomes
         * NoSuchMethodError with the same message.
         */
        static LinkageError failure( ReflectiveOperationException noSuchXxx ) {
            LinkageError error = null;
            if ( noSuchXxx.getCause() instanceof LinkageError ) {
                return (LinkageError )noSuchXxx.getCause();
            }
            error = new IncompatibleClassChangeError( noSuchXxx.getMessage() );
            if ( noSuchXxx instanceof IllegalAccessException ) { error = new IllegalAccessError( noSuchXxx.getMessage() ); }
            if ( noSuchXxx instanceof NoSuchMethodException ) { error = new NoSuchMethodError( noSuchXxx.getMessage() ); }
            if ( noSuchXxx instanceof NoSuchFieldException ) { error = new NoSuchFieldError( noSuchXxx.getMessage() ); }
            error.initCause( noSuchXxx.getCause() != null ? noSuchXxx.getCause() : noSuchXxx );
            return error;
        }
        /**
         * The unchecked generic cast rethrows any throwable from invokeExact as is, with no
         * wrapping.
         */
        static<T extends Throwable> RuntimeException pass( Throwable t ) throws T { throw (T )t; }
    }
    private static boolean site$0( Object m ) {
        Linkage$ linkageCell = Linkage$.cells.get( 0 );
        if ( linkageCell == null ) {
            try { linkageCell = Linkage$.keep( 0, Linkage$.site( handle$0(), 
                            MethodHandles.lookup(), "", type$1(), "" ), null ); }
            catch ( LinkageError error ) { linkageCell = Linkage$.keep( 0, null, error ); }
        }
        // invokeExact needs the exact type boolean(Object), which is why the result is cast to
        // primitive boolean.
        try { return (boolean)( (CallSite )linkageCell.get() ).getTarget().invokeExact( m ); }
        catch ( Throwable th ) { throw Linkage$.pass( th ); }

    }
    /**
     * Reflective lookup failures are turned into LinkageErrors and cached, so later calls fail the
     * same way.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkageCell = Linkage$.cells.get( 1 );
        if ( linkageCell == null ) {
            try { linkageCell = 
                    Linkage$.keep( 1, MethodHandles.lookup().findStatic( ea.class, "", type$0() ), null ); }
            catch ( ReflectiveOperationException noSuchXxx ) { linkageCell = Linkage$.keep( 1, null, Linkage$.failure( noSuchXxx ) ); }
            catch ( LinkageError error ) { linkageCell = Linkage$.keep( 1, null, error ); }
        }
        return (MethodHandle )linkageCell.get();
    }

    private static MethodType type$1() {
        return MethodType.methodType( boolean.class, new Class[] { Object.class } );
    }
    private static boolean site$1( Object hb, Object k ) {
        Linkage$ linkageCell = Linkage$.cells.get( 2 );
        if ( linkageCell == null ) {
            try { linkageCell = Linkage$.keep( 2, Linkage$.site( handle$0(), 
                            MethodHandles.lookup(), "", type$2(), "" ), null ); }
            catch ( LinkageError error ) { linkageCell = Linkage$.keep( 2, null, error ); }
        }
        // This call site takes the map and a key and yields a boolean; it is linked once into cell
        // 2.
        try { return (boolean)( (CallSite )linkageCell.get() ).getTarget().invokeExact( hb, k ); }
        catch ( Throwable th ) { throw Linkage$.pass( th ); }

    }
    private static MethodType type$2() {
        return MethodType.methodType( boolean.class, new Class[] { Object.class, Object.class } );
    }
    private static boolean site$2( Object v1, Object v2 ) {
        Linkage$ linkageCell = Linkage$.cells.get( 3 );
        if ( linkageCell == null ) {
            try { linkageCell = Linkage$.keep( 3, Linkage$.site( handle$0(), 
                            MethodHandles.lookup(), "", type$2(), "" ), null ); }
            catch ( LinkageError error ) { linkageCell = Linkage$.keep( 3, null, error ); }
        }
        try { return (boolean)( (CallSite )linkageCell.get() ).getTarget().invokeExact( v1, v2 ); }
        catch ( Throwable th ) { throw Linkage$.pass( th ); }

    }
    private static Long site$3( Object hb, Object k ) {
        Linkage$ linkageCell = Linkage$.cells.get( 4 );
        if ( linkageCell == null ) {
            try { linkageCell = Linkage$.keep( 4, Linkage$.site( handle$0(), 
                            MethodHandles.lookup(), "", type$3(), "" ), null ); }
            catch ( LinkageError error ) { linkageCell = Linkage$.keep( 4, null, error ); }
        }
        // The Long cast matches type$3 exactly, as invokeExact requires.
        try { return (Long )( (CallSite )linkageCell.get() ).getTarget().invokeExact( hb, k ); }
        catch ( Throwable th ) { throw Linkage$.pass( th ); }

    }
    private static MethodType type$3() {
        return MethodType.methodType( Long.class, new Class[] { Object.class, Object.class } );
    }
    private static short site$4( Object hb, Object k ) {
        Linkage$ linkageCell = Linkage$.cells.get( 5 );
        if ( linkageCell == null ) {
            try { linkageCell = Linkage$.keep( 5, Linkage$.site( handle$0(), 
                            MethodHandles.lookup(), "", type$4(), "" ), null ); }
            catch ( LinkageError error ) { linkageCell = Linkage$.keep( 5, null, error ); }
        }
        // The primitive short result is the value that remove passes to a.b.u_.
        try { return (short)( (CallSite )linkageCell.get() ).getTarget().invokeExact( hb, k ); }
        catch ( Throwable th ) { throw Linkage$.pass( th ); }

    }
    private static MethodType type$4() {
        return MethodType.methodType( short.class, new Class[] { Object.class, Object.class } );
    }
    private static void site$5( Object hb ) {
        Linkage$ linkageCell = Linkage$.cells.get( 6 );
        if ( linkageCell == null ) {
            try { linkageCell = Linkage$.keep( 6, Linkage$.site( handle$0(), 
                            MethodHandles.lookup(), "", type$5(), "" ), null ); }
            catch ( LinkageError error ) { linkageCell = Linkage$.keep( 6, null, error ); }
        }
        // The handle returns nothing, and anything it throws reaches clear()'s caller as is
        // through pass.
        try { ( (CallSite )linkageCell.get() ).getTarget().invokeExact( hb ); }
        catch ( Throwable th ) { throw Linkage$.pass( th ); }

    }
    private static MethodType type$5() {
        return MethodType.methodType( void.class, new Class[] { Object.class } );
    }
}

/*
 * Presents the entries of the object held in field a as a read-only-on-insert Set of Map.Entry
 * values: size comes from a.b directly, while emptiness, key lookup, value fetch, key-to-double
 * conversion and clearing go through method handles linked lazily at run time. Each private site
 * method links its call site on first use and caches the outcome in one slot of the shared
 * Linkage$ cell array, so later calls reuse it. A failed link is cached too and rethrown as the
 * same LinkageError on every later call. Insertion through add or addAll always ends in
 * UnsupportedOperationException.
 */
package gnu.trove.a;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class aB extends AbstractSet
{

    /**
     * Backing object whose state every query and removal in this set reads or changes; it is never
     * replaced after construction.
     */
    final aA a;


    aB( final aA map )
    {
        this.a = map;
    }


    public int size()
    {
        return this.a.b.size();
    }


    public boolean isEmpty()
    {
        // The answer is whatever the linked target returns for the backing object; no count is
        // taken here.
        return site$0( this.a );
    }


    public boolean contains( final java.lang.Object o )
    {
        // Anything that is not a Map.Entry, including null, is reported as absent.
        if ( o instanceof Map.Entry ) {
            final Object key = ( ( Map.Entry ) o ).getKey();
            final Object value = ( ( Map.Entry ) o ).getValue();
            // Both checks must pass: the key test first, then Objects.equals on the fetched value,
            // so a null entry value matches only a null result.
            return site$1( this.a, key ) && java.util.Objects.equals( site$3( this.a, key ), value );
        }
        return false;
    }


    public Iterator<Map.Entry<Double, Double>> iterator()
    {
        // Each call builds a fresh aC over this set.
        return new aC( this );
    }


    public boolean a( final Map.Entry<Double, Double> entry )
    {
        // Always throws, so every insertion path fails before touching the backing object.
        throw new UnsupportedOperationException();
    }


    public boolean remove( final java.lang.Object o )
    {
        boolean modified = false;
        // Reusing contains means an entry whose key matches but whose value differs is left in
        // place and false is returned.
        if ( contains( o ) ) {
            final Double key = ( Double ) ( ( Map.Entry ) o ).getKey();
            // The key is turned into a primitive double by the linked site$4 and handed to i_ on
            // a.b; the value i_ returns is ignored, so true is reported whenever contains matched.
            this.a.b.i_( site$4( this.a, key ) );
            modified = true;
        }
        return modified;
    }


    public boolean addAll( final Collection c )
    {
        throw new UnsupportedOperationException();
    }


    public void clear()
    {
        site$5( this.a );
    }


    public boolean add( final java.lang.Object o )
    {
        // The cast runs first, so a non-entry argument fails with ClassCastException rather than
        // UnsupportedOperationException.
        return a( ( Map.Entry ) o );
    }

    /**
     * Its parameter list and Object result match type$0, the type handle$0 looks up. It derives a
     * key from the first eight chars of name and XORs type with a keystream to recover a class
     * name, a method name and a descriptor, then returns a ConstantCallSite whose target is
     * adapted to methodType.
     */
    private static Object VT( final java.lang.invoke.MethodHandles.Lookup lookup, final String name, final java.lang.invoke.MethodType methodType, final String type )
    {
        Exception ex = null;
        java.lang.invoke.MethodHandle result = null;
        final Class<?> callerClass = aB.class;
        // state is set to 2 before any work, so the loop runs exactly once: an exception is
        // recorded, continue re-tests the condition, the loop exits and BootstrapMethodError is
        // thrown.
        for ( int state = 0; state == 0; ) {
            try {
                state = 2;
                final char[] name7 = name.toCharArray();
                // Pairs of 16-bit chars are packed into four ints, low char first; a name shorter
                // than eight chars throws here and so ends in BootstrapMethodError.
                final int[] encryptionKey = {
                        name7[0] | ( name7[1] << 16 ), name7[2] | ( name7[3] << 16 ), name7[4] | ( name7[5] << 16 ), name7[6] | ( name7[7] << 16 )
                };
                final char[] crypted = type.toCharArray();
                int t1 = 0, t2 = 0, t3 = 0, t4 = 0;

                for ( int t = 0, max = crypted.length; t != max; t++ ) {
                    // The four accumulators are stirred for 48 rounds at the start of every block
                    // of eight chars, and they carry over between blocks, so each block gets a
                    // different keystream.
                    if ( t % 8 == 0 ) {
                        for ( int i = 0; i <= 47; i++ ) {
                            t2 += t1 + ( ( t1 << 6 ) ^ ( t1 >> 8 ) ) + ( encryptionKey[ i % 4 ] + i );
                            t1 += t2 + ( ( t2 << 6 ) ^ ( t2 >> 8 ) ) + ( encryptionKey[ i % 4 ] + i );
                            t4 += t3 + ( ( t3 << 6 ) ^ ( t3 >> 8 ) ) + ( encryptionKey[ i % 4 ] + i );
                            t3 += t4 + ( ( t4 << 6 ) ^ ( t4 >> 8 ) ) + ( encryptionKey[ i % 4 ] + i );
                        }
                    }
                    switch ( t % 8 ) {
                        case 0 :
                            // Slots 0 and 4 take the high 16 bits of t1, slots 2 and 6 the high
                            // bits of t3; the char cast keeps only the low 16 bits of t2 and t4 in
                            // the other slots.
                            crypted[ t ] = ( char ) ( crypted[ t ] ^ ( t1 >> 16 ) );
                            break;
                        case 1 :
                            crypted[ t ] = ( char ) ( crypted[ t ] ^ t2 );
                            break;
                        case 2 :
                            crypted[ t ] = ( char ) ( crypted[ t ] ^ ( t3 >> 16 ) );
                            break;
                        case 3 :
                            crypted[ t ] = ( char ) ( crypted[ t ] ^ t4 );
                            break;
                        case 4 :
                            crypted[ t ] = ( char ) ( crypted[ t ] ^ ( t1 >> 16 ) );
                            break;
                        case 5 :
                            crypted[ t ] = ( char ) ( crypted[ t ] ^ t2 );
                            break;
                        case 6 :
                            crypted[ t ] = ( char ) ( crypted[ t ] ^ ( t3 >> 16 ) );
                            break;
                        case 7 :
                            crypted[ t ] = ( char ) ( crypted[ t ] ^ t4 );
                            break;
                    }
                }

                // Decoded layout: char 0 picks static or virtual lookup, char 1 holds the
                // class-name length L, and the class name fills indices 2 to L+1.
                final Class<?> targetClass = Class.forName( new String( crypted, 2, crypted[ 1 ] ) );
                // Index L+2 holds the method-name length M and the name starts at L+3; for L = 5
                // and M = 3 the name spans indices 8 to 10.
                final String methodName = new String( crypted, crypted[ 1 ] + 2 + 1, crypted[ crypted[ 1 ] + 2 ] );
                // The descriptor is everything from index L+3+M to the end, index 11 onward in the
                // same example, and is resolved with this class's loader.
                final java.lang.invoke.MethodType fullMethodType = java.lang.invoke.MethodType.fromMethodDescriptorString( new String( crypted, crypted[ 1 ] + 1 + 1 + crypted[ crypted[ 1 ] + 2 ] + 1, crypted.length - ( crypted[ 1 ] + 1 + 1 + crypted[ crypted[ 1 ] + 2 ] + 1 ) ), callerClass.getClassLoader() );
                // 0xb8 selects a static method, anything else a virtual one
                if ( crypted[ 0 ] == 0xb8 ) {
                    result = lookup.findStatic( targetClass, methodName, fullMethodType );
                }
                else {
                    result = lookup.findVirtual( targetClass, methodName, fullMethodType );
                }
                // asType adapts the found handle to the requested call-site type, throwing if the
                // types cannot be converted.
                result = result.asType( methodType );
            }
            catch ( Exception ee ) {
                ex = ee;
                continue;
            }
            return new java.lang.invoke.ConstantCallSite( result );
        }
        throw new BootstrapMethodError();
    }

    private static boolean site$0( Object par0 )
    {
        // Slot 0 is owned by this site; a null slot means no link attempt has been stored yet.
        Linkage$ cell = Linkage$.cells.get( 0 );
        if ( cell == null ) {
            try {
                // Only LinkageError is caught and stored; Linkage$.site already turns other
                // bootstrap failures into BootstrapMethodError.
                cell = Linkage$.keep( 0, Linkage$.site( handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), "" ), null );
            }
            catch ( java.lang.LinkageError err ) {
                cell = Linkage$.keep( 0, null, err );
            }
        }
        try {
            // invokeExact takes its expected type from the argument and the boolean cast, which
            // must stay (Object)boolean to equal type$1, or WrongMethodTypeException is thrown.
            return ( boolean ) ( ( java.lang.invoke.CallSite ) cell.get() ).getTarget().invokeExact( par0 );
        }
        catch ( Throwable t ) {
            // pass rethrows the target's own exception, checked or not, without wrapping it.
            throw Linkage$.pass( t );
        }
    }

    private static java.lang.invoke.MethodHandle handle$0()
    {
        // Slot 1 holds the bootstrap handle shared by every site method, so it is looked up at
        // most once successfully.
        Linkage$ cell = Linkage$.cells.get( 1 );
        if ( cell == null ) {
            try {
                cell = Linkage$.keep( 1, java.lang.invoke.MethodHandles.lookup().findStatic( aB.class, "", type$0() ), null );
            }
            catch ( java.lang.ReflectiveOperationException err ) {
                // Reflective failures are turned into the matching LinkageError so the cached cell
                // can rethrow a single error type.
                cell = Linkage$.keep( 1, null, Linkage$.failure( err ) );
            }
            catch ( java.lang.LinkageError err ) {
                cell = Linkage$.keep( 1, null, err );
            }
        }
        return ( java.lang.invoke.MethodHandle ) cell.get();
    }

    private static java.lang.invoke.MethodType type$0()
    {
        return java.lang.invoke.MethodType.methodType( Object.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class );
    }

    private static java.lang.invoke.MethodType type$1()
    {
        return java.lang.invoke.MethodType.methodType( boolean.class, Object.class );
    }

    private static boolean site$1( Object par0, Object par1 )
    {
        Linkage$ cell = Linkage$.cells.get( 2 );
        if ( cell == null ) {
            try {
                cell = Linkage$.keep( 2, Linkage$.site( handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), "" ), null );
            }
            catch ( java.lang.LinkageError err ) {
                cell = Linkage$.keep( 2, null, err );
            }
        }
        try {
            // Same exact-type rule as site$0, here against type$2 with two Object arguments.
            return ( boolean ) ( ( java.lang.invoke.CallSite ) cell.get() ).getTarget().invokeExact( par0, par1 );
        }
        catch ( Throwable t ) {
            throw Linkage$.pass( t );
        }
    }

    private static java.lang.invoke.MethodType type$2()
    {
        return java.lang.invoke.MethodType.methodType( boolean.class, Object.class, Object.class );
    }

    private static boolean site$2( Object par0, Object par1 )
    {
        Linkage$ cell = Linkage$.cells.get( 3 );
        if ( cell == null ) {
            try {
                cell = Linkage$.keep( 3, Linkage$.site( handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), "" ), null );
            }
            catch ( java.lang.LinkageError err ) {
                cell = Linkage$.keep( 3, null, err );
            }
        }
        try {
            return ( boolean ) ( ( java.lang.invoke.CallSite ) cell.get() ).getTarget().invokeExact( par0, par1 );
        }
        catch ( Throwable t ) {
            throw Linkage$.pass( t );
        }
    }

    private static Double site$3( Object par0, Object par1 )
    {
        Linkage$ cell = Linkage$.cells.get( 4 );
        if ( cell == null ) {
            try {
                cell = Linkage$.keep( 4, Linkage$.site( handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$3(), "" ), null );
            }
            catch ( java.lang.LinkageError err ) {
                cell = Linkage$.keep( 4, null, err );
            }
        }
        try {
            // The Double cast fixes the return type expected by invokeExact, which must equal
            // type$3.
            return ( Double ) ( ( java.lang.invoke.CallSite ) cell.get() ).getTarget().invokeExact( par0, par1 );
        }
        catch ( Throwable t ) {
            throw Linkage$.pass( t );
        }
    }

    private static java.lang.invoke.MethodType type$3()
    {
        return java.lang.invoke.MethodType.methodType( Double.class, Object.class, Object.class );
    }

    private static double site$4( Object par0, Object par1 )
    {
        Linkage$ cell = Linkage$.cells.get( 5 );
        if ( cell == null ) {
            try {
                cell = Linkage$.keep( 5, Linkage$.site( handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), "" ), null );
            }
            catch ( java.lang.LinkageError err ) {
                cell = Linkage$.keep( 5, null, err );
            }
        }
        try {
            // The primitive double cast must match type$4 exactly; a boxed Double here would fail
            // the exact-type check.
            return ( double ) ( ( java.lang.invoke.CallSite ) cell.get() ).getTarget().invokeExact( par0, par1 );
        }
        catch ( Throwable t ) {
            throw Linkage$.pass( t );
        }
    }

    private static java.lang.invoke.MethodType type$4()
    {
        return java.lang.invoke.MethodType.methodType( double.class, Object.class, Object.class );
    }

    private static void site$5( Object par0 )
    {
        Linkage$ cell = Linkage$.cells.get( 6 );
        if ( cell == null ) {
            try {
                cell = Linkage$.keep( 6, Linkage$.site( handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$5(), "" ), null );
            }
            catch ( java.lang.LinkageError err ) {
                cell = Linkage$.keep( 6, null, err );
            }
        }
        // No cast is used because type$5 returns void, and invokeExact treats a statement call as
        // void.
        try {
            ( ( java.lang.invoke.CallSite ) cell.get() ).getTarget().invokeExact( par0 );
        }
        catch ( Throwable t ) {
            throw Linkage$.pass( t );
        }
    }

    private static java.lang.invoke.MethodType type$5()
    {
        return java.lang.invoke.MethodType.methodType( void.class, Object.class );
    }

    /**
     * Holds either a linked value or the error from linking it, never replaced once stored in its
     * slot.
     */
    private static final class Linkage$
    {

        /**
         * Seven slots, indices 0 to 6, one for each site method and one for the shared bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray( 7 );

        final Object value;

        final LinkageError error;


        Linkage$( final Object value, final LinkageError error )
        {
            this.value = value;
            this.error = error;
        }


        static Linkage$ keep( final int index, final Object value, final LinkageError error )
        {
            // compareAndSet lets only the first stored result win when threads race; the loser's
            // result is dropped and the winner's returned, so all callers of a slot see the same
            // outcome.
            cells.compareAndSet( index, null, new Linkage$( value, error ) );
            return cells.get( index );
        }


        Object get()
        {
            if ( this.error != null ) {
                // A cached failure is thrown again on every use instead of retrying the link.
                throw this.error;
            }
            return this.value;
        }


        static Object site( final java.lang.invoke.MethodHandle bootstrap, final Object... args )
        {
            try {

                final Object res = bootstrap.invokeWithArguments( args );
                // The bootstrap's result must be a CallSite whose target type equals args[2], the
                // requested MethodType, or linking fails.
                if ( !( res instanceof java.lang.invoke.CallSite ) ) {
                    throw new ClassCastException();
                }
                if ( !( ( java.lang.invoke.CallSite ) res ).getTarget().type().equals( ( java.lang.invoke.MethodType ) args[ 2 ] ) ) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return res;

            }
            catch ( java.lang.Error t ) {
                // Errors such as LinkageError pass through unchanged; any other throwable becomes
                // a BootstrapMethodError with it as cause.
                throw t;
            }
            catch ( java.lang.Throwable e ) {
                throw new java.lang.BootstrapMethodError( e );
            }
        }


        static Object constant( final java.lang.invoke.MethodHandle bootstrap, final Object... args )
        {

            try {

                if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType( 0 ) != java.lang.invoke.MethodHandles.Lookup.class ) {
                    throw new java.lang.BootstrapMethodError();
                }

                return java.lang.invoke.MethodHandles.identity( ( Class<?> ) args[ 2 ] ).invoke( bootstrap.invokeWithArguments( args ) );


            }
            catch ( java.lang.Error t ) {
                throw t;
            }
            catch ( java.lang.Throwable e ) {
                throw new java.lang.BootstrapMethodError( e );
            }
        }


        static LinkageError failure( final java.lang.ReflectiveOperationException ex )
        {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, defaulting to IncompatibleClassChangeError, and the cause chain keeps the
            // original failure.
            if ( ex.getCause() instanceof java.lang.LinkageError ) {
                return ( java.lang.LinkageError ) ex.getCause();
            }
            LinkageError le = new java.lang.IncompatibleClassChangeError( ex.getMessage() );
            if ( ex instanceof java.lang.IllegalAccessException ) {
                le = new java.lang.IllegalAccessError( ex.getMessage() );
            }
            if ( ex instanceof java.lang.NoSuchMethodException ) {
                le = new java.lang.NoSuchMethodError( ex.getMessage() );
            }
            if ( ex instanceof java.lang.NoSuchFieldException ) {
                le = new java.lang.NoSuchFieldError( ex.getMessage() );
            }
            return ( LinkageError ) le.initCause( ex.getCause() == null ? ex : ex.getCause() );
        }


        static <T extends java.lang.Throwable> RuntimeException pass( final java.lang.Throwable exc ) throws T
        {
            // The unchecked cast to T is erased, so any throwable leaves unwrapped; the
            // RuntimeException return type only lets callers write throw before the call.
            throw ( T ) exc;
        }
    }
}

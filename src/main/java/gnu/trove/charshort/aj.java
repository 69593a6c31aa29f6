/*
 * Presents the entries of the map held in field a as a java.util.Set. Size comes straight from
 * a.b. Emptiness, key presence, value lookup, key unboxing for removal and clearing go through
 * lazily linked method handles. Each site$ helper links its call site once through the bootstrap
 * handle from handle$0 and caches either the result or the linkage failure in a shared Linkage$
 * cell, so later calls reuse it. Iteration is handed to ak, and adding entries is refused.
 */
package gnu.trove.charshort;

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

public class aj extends AbstractSet
{
    /**
     * The backing map; every query and mutation in this view reads or changes it, so the set keeps
     * no entries of its own.
     */
    public final ai a;

    aj( ai map )
    {
        super();
        this.a = map;
    }

    public int size()
    {
        // Size is read directly from a.b without a linked call.
        return a.b.size();
    }

    public boolean isEmpty()
    {
        // Emptiness goes through cell 0; the first call pays the linking cost and later calls
        // reuse the cached call site.
        return site$0( a );
    }

    public boolean contains( Object o )
    {
        // Non-entry objects, null included, are never members, since instanceof is false for null.
        if( o instanceof Map.Entry)
        {
            Object key = ((Map.Entry)o).getKey();
            Object value = ((Map.Entry)o).getValue();
            // The presence check runs first and short-circuits, so the value lookup through cell 3
            // happens only for present keys; Objects.equals treats two nulls as equal.
            return site$1( a, key ) && java.util.Objects.equals( site$2( a, key ), value );
        }
        else
        {
            return false;
        }
    }

    public Iterator iterator()
    {
        // Each call builds a new ak, whose constructor asks a.b.aZ_() for its own underlying
        // iterator.
        return new ak( this );
    }

    /**
     * Always throws; add routes here after casting, so adding through this view is rejected.
     */
    public boolean a( Map.Entry entry )
    {
        throw new UnsupportedOperationException();
    }

    public boolean remove( Object o )
    {
        boolean modified = false;

        // Removal reuses contains, so it happens only when both key and value match; otherwise
        // nothing changes and false is returned.
        if( contains( o ))
        {
            // The Map.Entry cast cannot fail here because contains already checked instanceof; the
            // key is cast to Character and converted through cell 4 into the char handed to a.b.c.
            Character key = (Character) ((Map.Entry)o).getKey();
            a.b.c( site$3( a, key ) );
            modified = true;
        }

        return modified;
    }

    public boolean addAll( Collection collection )
    {
        // Bulk adding is refused outright, even for an empty collection.
        throw new UnsupportedOperationException();
    }

    public void clear()
    {
        // Clearing runs through cell 5 with the backing map as receiver, so the effect lands on
        // the map, not on this view.
        site$4( a );
    }

    public boolean add( Object o )
    {
        // A non-entry argument fails with ClassCastException before a(...) can throw
        // UnsupportedOperationException.
        return a( (Map.Entry) o );
    }

    // Decodes the call site recipe and resolves the target method handle.
    private static Object Io( final MethodHandles.Lookup caller, final String d, final MethodType type, final String recipe ) {
        // The loop runs at most twice: pass 0 decodes and links, and if any exception escapes,
        // pass 1 matches no case and reaches the BootstrapMethodError below, which carries no
        // cause; the exception stays only in ex.
        Exception ex = null;

        for( int n = 0; ; ++n ) {
            try {
                switch( n ) {
                case 0:
                    int a = 0, b = 0, c = 0, S = 0;
                    final int[] k = new int[ 4 ];
    
                    final char[] dc = d.toCharArray();
                    // The first eight chars of d form four 32-bit words, low char first, e.g.
                    // chars 0 and 1 give k[0] with char 1 in the upper 16 bits; a d shorter than
                    // eight chars throws and ends in BootstrapMethodError.
                    k[0] = ((int)dc[1] << 16) | (int)dc[0];
                    k[1] = ((int)dc[3] << 16) | (int)dc[2];
                    k[2] = ((int)dc[5] << 16) | (int)dc[4];
                    k[3] = ((int)dc[7] << 16) | (int)dc[6];
    
                    final char[] r = recipe.toCharArray();
                    for( int t = 0, I = r.length; t < I; ++t ) {
                        // Before every block of eight chars the four state words are stirred for
                        // 48 rounds, cycling k[0..3] with the round number added, so each block
                        // uses freshly advanced state.
                        if( (t % 8) == 0 ) {
                            for( int i = 0; i <= 47; ++i ) {
                                a += b + ((b << 6) ^ (b >> 8)) + (k[ (i % 4) ] + i);
                                b += a + ((a << 6) ^ (a >> 8)) + (k[ (i % 4) ] + i);
                                S += c + ((c << 6) ^ (c >> 8)) + (k[ (i % 4) ] + i);
                                c += S + ((S << 6) ^ (S >> 8)) + (k[ (i % 4) ] + i);
                            }
                        }
                        // Offsets 0 and 4 XOR with the upper 16 bits of b, 1 and 5 with a, 2 and 6
                        // with the upper 16 bits of c, 3 and 7 with S; the char cast keeps only
                        // the low 16 bits of each result.
                        switch( (t % 8) ) {
                        case 0: r[t] = (char) ((r[t]) ^ (b >> 16)); break;
                        case 1: r[t] = (char) ((r[t]) ^ (a)); break;
                        case 2: r[t] = (char) ((r[t]) ^ (c >> 16)); break;
                        case 3: r[t] = (char) ((r[t]) ^ (S)); break;
                        case 4: r[t] = (char) ((r[t]) ^ (b >> 16)); break;
                        case 5: r[t] = (char) ((r[t]) ^ (a)); break;
                        case 6: r[t] = (char) ((r[t]) ^ (c >> 16)); break;
                        case 7: r[t] = (char) ((r[t]) ^ (S)); break;
                        }
                    }
    
                    // Decoded layout: r[1] is the class-name length and the name starts at index
                    // 2; the next char is the method-name length, then the method name, then the
                    // descriptor to the end. With r[1] = 5, the class name is r[2..6], r[7] gives
                    // length L, the name is r[8..7+L] and the descriptor starts at 8+L.
                    final Class cls = Class.forName( new String( r, 2, r[1] ) );
                    MethodHandle mh;
                    // A first decoded char of 184 selects a static lookup; any other value selects
                    // a virtual lookup, whose handle takes the receiver as its first argument.
                    switch( r[0] ) {
                    case 184:
                        mh = caller.findStatic( cls, new String( r,  (r[1]+3), r[r[1]+2] ), MethodType.fromMethodDescriptorString( new String( r, (r[1]+r[r[1]+2]+3),  (r.length - (r[1]+r[r[1]+2]+3)) ), aj.class.getClassLoader() ) );
                        break;
                    default:
                        mh = caller.findVirtual( cls, new String( r,  (r[1]+3), r[r[1]+2] ), MethodType.fromMethodDescriptorString( new String( r, (r[1]+r[r[1]+2]+3),  (r.length - (r[1]+r[r[1]+2]+3)) ), aj.class.getClassLoader() ) );
                        break;
                    }
                    // asType adapts the found handle to the requested call type, and the constant
                    // call site fixes that target for good.
                    return new ConstantCallSite( mh.asType( type ) );
                }
            } catch( final Exception e ) {
                ex = e;
                continue;
            }
            throw new BootstrapMethodError();
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean site$0(final Object invokeObj) {
        // A LinkageError from linking is cached in cell 0 as well, so every later call rethrows
        // the same error rather than retrying.
        Linkage$ linker = Linkage$.cells.get( 0 );
        if( linker == null ) {
            try {
                linker = Linkage$.keep( 0, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(), "" ), null );
            } catch( final LinkageError e ) {
                linker = Linkage$.keep( 0, null, e );
            }
        }
        try {
            // invokeExact needs the exact shape (Object)boolean from type$1, which Linkage$.site
            // already checked; pass rethrows whatever the target throws unchanged.
            return (boolean) ((CallSite)linker.get()).getTarget().invokeExact( invokeObj );
        } catch( final Throwable t ) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodHandle handle$0(  ) {
        // All five sites share the bootstrap handle cached in cell 1; a
        // ReflectiveOperationException is mapped to a matching LinkageError before caching.
        Linkage$ linker = Linkage$.cells.get( 1 );
        if( linker == null ) {
            try {
                linker = Linkage$.keep( 1, MethodHandles.lookup().findStatic( aj.class, "", type$0() ), null );
            } catch ( final ReflectiveOperationException e2 ) {
                linker = Linkage$.keep( 1, null, Linkage$.failure( e2 ) );
            } catch ( final LinkageError le) {
                linker = Linkage$.keep( 1, null, le );
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType type$0(  ) {
        // Lookup, name, requested call type and recipe in, Object out: the same parameter list as
        // Io.
        final Class<?>[] ptypes = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType( Object.class, ptypes);
    }

    private static MethodType type$1(  ) {
        final Class<?>[] ptypes = new Class[] {Object.class};
        return MethodType.methodType( boolean.class, ptypes);
    }

    @SuppressWarnings("unchecked")
    private static boolean site$1(final Object invokeObj, final Object key) {
        // Cell 2 links the key-presence test, shape (Object, Object)boolean, which gates both
        // contains and remove.
        Linkage$ linker = Linkage$.cells.get( 2 );
        if( linker == null ) {
            try {
                linker = Linkage$.keep( 2, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$2(), "" ), null );
            } catch( final LinkageError e ) {
                linker = Linkage$.keep( 2, null, e );
            }
        }
        try {
            return (boolean) ((CallSite)linker.get()).getTarget().invokeExact( invokeObj, key );
        } catch( final Throwable t ) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$2(  ) {
        final Class<?>[] ptypes = new Class[] {Object.class, Object.class};
        return MethodType.methodType( boolean.class, ptypes);
    }

    @SuppressWarnings("unchecked")
    private static Object site$2(final Object invokeObj, final Object key) {
        // Cell 3 returns the stored value as a plain Object so contains can compare it with
        // Objects.equals.
        Linkage$ linker = Linkage$.cells.get( 3 );
        if( linker == null ) {
            try {
                linker = Linkage$.keep( 3, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$3(), "" ), null );
            } catch( final LinkageError e ) {
                linker = Linkage$.keep( 3, null, e );
            }
        }
        try {
            return (Object) ((CallSite)linker.get()).getTarget().invokeExact( invokeObj, key );
        } catch( final Throwable t ) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$3(  ) {
        final Class<?>[] ptypes = new Class[] {Object.class, Object.class};
        return MethodType.methodType( Object.class, ptypes);
    }

    @SuppressWarnings("unchecked")
    private static char site$3(final Object invokeObj, final Object key) {
        // Cell 4 turns the boxed key into a primitive char; the char cast must match type$4
        // exactly for invokeExact.
        Linkage$ linker = Linkage$.cells.get( 4 );
        if( linker == null ) {
            try {
                linker = Linkage$.keep( 4, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$4(), "" ), null );
            } catch( final LinkageError e ) {
                linker = Linkage$.keep( 4, null, e );
            }
        }
        try {
            return (char) ((CallSite)linker.get()).getTarget().invokeExact( invokeObj, key );
        } catch( final Throwable t ) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$4(  ) {
        final Class<?>[] ptypes = new Class[] {Object.class, Object.class};
        return MethodType.methodType( char.class, ptypes);
    }

    @SuppressWarnings("unchecked")
    private static void site$4(final Object invokeObj) {
        // Cell 5 links a void call; with no result to cast, only failures leave, through pass.
        Linkage$ linker = Linkage$.cells.get( 5 );
        if( linker == null ) {
            try {
                linker = Linkage$.keep( 5, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$5(), "" ), null );
            } catch( final LinkageError e ) {
                linker = Linkage$.keep( 5, null, e );
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact( invokeObj );
        } catch( final Throwable t ) {
            throw Linkage$.pass( t );
        }
    }

    private static MethodType type$5(  ) {
        final Class<?>[] ptypes = new Class[] {Object.class};
        return MethodType.methodType( void.class, ptypes);
    }

    private static final class Linkage$ {
        /**
         * Indices 0 and 2 to 5 hold call sites and index 1 the bootstrap handle; a filled slot is
         * never replaced.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        Linkage$( final Object value, final LinkageError error ) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep( final int index, Object call, final LinkageError error ) {
            // compareAndSet fills only an empty slot, so when threads race the first stored result
            // wins and every caller gets that one back, even if its own attempt produced something
            // else.
            cells.compareAndSet( index, null, new Linkage$( call, error ) );
            return cells.get( index );
        }

        Object get(){ 
            // A cached failure is rethrown on every access, so a site that failed to link keeps
            // failing.
            if( error != null )
                throw error;
            return value;
        }

        static Object site( final MethodHandle mh, final Object... args ) {
            try {
                final Object callSite = mh.invokeWithArguments( args );
                // The result must be a CallSite whose target type equals args[2], the requested
                // type; otherwise ClassCastException or WrongMethodTypeException is raised and
                // wrapped below.
                if( ! (callSite instanceof CallSite) )
                    throw new ClassCastException();
                if( ! ((CallSite)callSite).getTarget().type().equals( args[2] ) )
                    throw new WrongMethodTypeException();
    
                return callSite;
            } catch( final Error e ) {
                // Errors pass through unwrapped; any other throwable becomes a
                // BootstrapMethodError with the original as cause.
                throw e;
            } catch( final Throwable t ) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant( final MethodHandle mh, final Object... args ) {
            try {
                // Only bootstraps taking at least two parameters, the first a Lookup, are
                // accepted.
                if( mh.type().parameterCount() < 2 || mh.type().parameterType( 0 ) != MethodHandles.Lookup.class )
                    throw new BootstrapMethodError();
                
                // The identity handle for the class in args[2] casts the bootstrap's result to
                // that type, so a wrong-typed value ends as a ClassCastException wrapped in
                // BootstrapMethodError.
                return MethodHandles.identity( (Class<?>) args[2] ).invoke( mh.invokeWithArguments( args ) );
            }
            catch ( final Error e ) {
                throw e;
            } catch ( final Throwable t ) {
                throw new BootstrapMethodError( t );
            }
        }

        static LinkageError failure( final ReflectiveOperationException e ) {
            // A cause that is already a LinkageError is returned as is.
            if ( e.getCause() instanceof LinkageError )
                return (LinkageError) e.getCause();
            // The default IncompatibleClassChangeError gives way to a narrower error for access,
            // missing-method and missing-field failures; initCause keeps the underlying cause, or
            // the exception itself when it has none.
            LinkageError error = new IncompatibleClassChangeError( e.getMessage() );
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError( e.getMessage() );
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError( e.getMessage() );
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError( e.getMessage() );
            error.initCause( e.getCause() == null ? e : e.getCause() );
            return error;
        }

        static <T extends Throwable> RuntimeException pass( final Throwable t ) throws T {
            // The unchecked generic cast lets any Throwable, checked ones included, leave
            // unwrapped; the RuntimeException return type only lets callers write throw pass(t),
            // and the method never returns normally.
            throw (T)t;
        }
    }
}

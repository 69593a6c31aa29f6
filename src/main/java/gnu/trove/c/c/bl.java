/*
 * Wraps a long-keyed map of type U so that it can be read but not changed. Size, lookups, key and
 * value arrays, equality, hashing and the forEach-style callbacks all forward to the wrapped map,
 * and every mutator throws UnsupportedOperationException. The key set and value collection are
 * wrapped lazily through two dynamically linked call sites, site$0 and site$1, and cached in
 * transient fields. Both call sites share one bootstrap handle, and their linkage results are
 * cached in Linkage$.cells, so each is linked at most once per class. Iteration goes through bm,
 * which reads the wrapped map via access$100.
 */
package gnu.trove.c.c;

import gnu.trove.b.g;
import gnu.trove.d.ac;
import gnu.trove.f.U;
import gnu.trove.g.Z;
import gnu.trove.g.aa;
import gnu.trove.g.aj;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bl<V> implements U<V>, Serializable {

    public bl(
        final U<V> m ) {
        // A null map is rejected at construction, so every forwarding method can use b without
        // checking it.
        if( m == null )
            throw new NullPointerException();
        this.b = m;
    }

    @Override
    public int size() {
        return this.b.size();
    }

    @Override
    public boolean isEmpty() {
        return this.b.isEmpty();
    }

    @Override
    public boolean y_(
        final long key ) {
        return this.b.y_( key );
    }

    @Override
    public boolean a(
        final Object val ) {
        return this.b.a( val );
    }

    @Override
    public V b(
        final long key ) {
        return this.b.b( key );
    }

    /**
     * This and each other mutator below throw, whatever the arguments, including an empty map or a
     * null function.
     */
    @Override
    public V a(
        final long key, V v ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public V c(
        final long key ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(
        final U<? extends V> map ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(
        final Map<? extends Long, ? extends V> map ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public gnu.trove.i.f dz_() {
        // The wrapped key view is built on the first call and then reused; because the field is
        // transient, a deserialized instance builds it again.
        if( this.c == null )
            this.c = site$0( this.b.dz_() );
        return this.c;
    }

    @Override
    public long[] b() {
        return this.b.b();
    }

    @Override
    public long[] a(
        final long[] a ) {
        return this.b.a( a );
    }

    @Override
    public Collection<V> c() {
        // The value collection is wrapped lazily the same way and cached in d.
        if( this.d == null )
            this.d = site$1( this.b.c() );
        return this.d;
    }

    @Override
    public Object[] dA_() {
        return this.b.dA_();
    }

    @Override
    public V[] a(
        final V[] array ) {
        return this.b.a( array );
    }

    @Override
    public boolean equals(
        final Object o ) {
        // Comparing to itself short-circuits; otherwise equality is decided by the wrapped map, so
        // this wrapper equals whatever the wrapped map equals.
        return o == this || this.b.equals( o );
    }

    @Override
    public int hashCode() {
        return this.b.hashCode();
    }

    @Override
    public String toString() {
        return this.b.toString();
    }

    @Override
    public long dy_() {
        return this.b.dy_();
    }

    @Override
    public boolean g_(
        final aa kp ) {
        return this.b.g_( kp );
    }

    @Override
    public boolean a(
        final aj<? super V> p ) {
        return this.b.a( p );
    }

    @Override
    public boolean a(
        final Z<? super V> p ) {
        return this.b.a( p );
    }

    @Override
    public ac<V> dB_() {
        // The iterator gets this wrapper, not the inner map; bm reaches the inner map through
        // access$100.
        return new bm( this );
    }

    @Override
    public V b(
        final long key,
        final V v ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(
        final g<V, V> function ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(
        final Z<? super V> p ) {
        throw new UnsupportedOperationException();
    }

    /**
     * Static accessor that lets bm read the private wrapped map.
     */
    static U access$100(
        final bl map ) {
        return map.b;
    }

    // Bootstrap for the call sites below: decodes the target reference and binds it to a constant call site, in a single attempt.
    private static Object mV(
        final MethodHandles.Lookup caller,
        final String invokedName,
        final MethodType invokedType,
        final String concat ) {
        int index = 0;
        Object result = null;
        int attempt = 0;
        Exception failure = null;
        // attempt becomes 2 at once, so the loop body runs a single time; an exception goes to
        // continue, which exits the loop and leads to the throw at the end.
        while( attempt == 0 ) {
            MethodHandle mh;
            try {
                attempt = 2;
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                int[] d = new int[4];
                char[] name = invokedName.toCharArray();
                // Key words come from the first eight chars of the invoked name, two per int; a
                // name shorter than eight chars makes the bootstrap fail.
                d[0] = name[1] << 16 | name[0];
                d[1] = name[3] << 16 | name[2];
                d[2] = name[5] << 16 | name[4];
                d[3] = name[7] << 16 | name[6];
                char[] f = concat.toCharArray();
                int length = f.length;
                for( int pos = 0; pos < length; pos++ ) {
                    if( pos % 8 == 0 ) {
                        // The running sums are remixed for 48 rounds at positions 0, 8, 16 and so
                        // on, and carry over between blocks without being reset.
                        for( int round = 0; round <= 47; round++ ) {
                            second += first + (first << 6 ^ first >> 8) + (d[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (d[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (d[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (d[round % 4] + round);
                        }
                    }
                    // Each char is XORed with 16 bits chosen by its position modulo 8: high halves
                    // of first and third, and low halves of second and fourth.
                    switch( pos % 8 ) {
                    case 0: f[pos] = (char) (first >> 16 ^ f[pos]); break;
                    case 1: f[pos] = (char) (second ^ f[pos]); break;
                    case 2: f[pos] = (char) (third >> 16 ^ f[pos]); break;
                    case 3: f[pos] = (char) (fourth ^ f[pos]); break;
                    case 4: f[pos] = (char) (first >> 16 ^ f[pos]); break;
                    case 5: f[pos] = (char) (second ^ f[pos]); break;
                    case 6: f[pos] = (char) (third >> 16 ^ f[pos]); break;
                    case 7: f[pos] = (char) (fourth ^ f[pos]); break;
                    default: break;
                    }
                }

                // After decoding, f[0] is the opcode, f[1] is the owner-name length starting at
                // index 2, f[f[1]+2] is the method-name length, and the rest is the descriptor,
                // resolved with this class's loader.
                Class owner = Class.forName( new String( f, 2, f[1] ) );
                MethodHandle target;

                switch( f[0] ) {
                case 0xB8: /* invokestatic */
                    target = caller.findStatic( owner, new String( f, f[1] + 3, f[f[1] + 2] ),
                        MethodType.fromMethodDescriptorString( new String( f, f[1] + f[f[1] + 2] + 3,
                        f.length - (f[1] + f[f[1] + 2] + 3) ), bl.class.getClassLoader() ) );
                    break;
                default:
                    target = caller.findVirtual( owner, new String( f, f[1] + 3, f[f[1] + 2] ),
                        MethodType.fromMethodDescriptorString( new String( f, f[1] + f[f[1] + 2] + 3,
                        f.length - (f[1] + f[f[1] + 2] + 3) ), bl.class.getClassLoader() ) );
                    break;
                }
                // The handle is adapted to the declared site type so that the invokeExact calls in
                // site$0 and site$1 match exactly.
                mh = target.asType( invokedType );
            } catch( Exception throwable ) {
                failure = throwable;
                continue;
            }
            return new ConstantCallSite( mh );
        }
        Exception cause = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Caches linkage outcomes, each as a value or as the LinkageError it raised, so a failure is
     * rethrown the same way on every call.
     */
    private static final class Linkage$ {

        /**
         * Slot 0 is the key-view call site, slot 1 is the shared bootstrap handle, and slot 2 is
         * the value-collection call site.
         */
        static final AtomicReferenceArray<Linkage$> cells =
            new AtomicReferenceArray<>( 3 );

        final Object value;
        final LinkageError error;

        Linkage$( final Object object, final LinkageError throwable ) {
            value = object;
            error = throwable;
        }

        static Linkage$ keep(
            final int cell,
            final Object object,
            final LinkageError fault ) {
            // Only the first entry stored in a slot is kept; concurrent callers all receive that
            // stored entry.
            cells.compareAndSet( cell, null, new Linkage$( object, fault ) );
            return cells.get( cell );
        }

        Object get() {
            if( this.error != null ) {
                throw this.error;
            }
            return this.value;
        }

        static Object site( final MethodHandle boost, final Object... p ) {
            try {
                Object o = boost.invokeWithArguments( p );
                if( !(o instanceof CallSite) ) {
                    throw new ClassCastException();
                }
                // p[2] is the requested MethodType; a call site whose target type differs is
                // rejected.
                if( !((CallSite) o).getTarget().type().equals( p[2] ) ) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch( Error error ) {
                throw error;
            } catch( Throwable thr ) {
                throw new BootstrapMethodError( thr );
            }
        }

        /**
         * Used for constant bootstrap values; it requires a Lookup first parameter and casts the
         * result to the class in params[2].
         */
        static Object constant( final MethodHandle provider, final Object... params ) {
            try {
                if( provider.type().parameterCount() < 2
                    || provider.type().parameterType( 0 ) != MethodHandles.Lookup.class ) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity( (Class<?>) params[2] ).invoke( provider.invokeWithArguments( params ) );
            } catch( Error throwable ) {
                throw throwable;
            } catch( Throwable exception ) {
                throw new BootstrapMethodError( exception );
            }
        }

        /**
         * Converts reflective lookup exceptions into the corresponding LinkageError subtype,
         * keeping the cause or the exception itself as its cause.
         */
        static LinkageError failure( final ReflectiveOperationException ex ) {
            if( ex.getCause() instanceof LinkageError ) return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError( ex.getMessage() );
            if( ex instanceof IllegalAccessException ) error = new IllegalAccessError( ex.getMessage() );
            if( ex instanceof NoSuchMethodException ) error = new NoSuchMethodError( ex.getMessage() );
            if( ex instanceof NoSuchFieldException ) error = new NoSuchFieldError( ex.getMessage() );
            error.initCause( ex.getCause() == null ? ex : ex.getCause() );
            return error;
        }

        /**
         * Rethrows any throwable unchanged, even a checked one, through an unchecked generic cast.
         */
        static <T extends Throwable> RuntimeException pass( Throwable exception ) throws T {
            throw (T) exception;
        }
    }

    private static gnu.trove.i.f site$0(
        final Object p0 ) {
        // Slot 0 is linked on first use; if linking fails, the error is cached so later calls
        // rethrow it.
        Linkage$ cache = Linkage$.cells.get( 0 );
        if( cache == null ) {
            try {
                Object site = Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(), "" );
                cache = Linkage$.keep( 0, site, null );
            } catch( LinkageError throwable ) {
                cache = Linkage$.keep( 0, null, throwable );
            }
        }
        try {
            return (gnu.trove.i.f) ((CallSite) cache.get()).getTarget().invokeExact( p0 );
        } catch( Throwable throwable ) {
            throw Linkage$.pass( throwable );
        }
    }

    /**
     * Both call sites bootstrap through this one handle, which is resolved once and kept in slot
     * 1.
     */
    private static MethodHandle handle$0() {
        Linkage$ cache = Linkage$.cells.get( 1 );
        if( cache == null ) {
            try {
                cache = Linkage$.keep( 1, MethodHandles.lookup()
                    .findStatic( bl.class, "", type$0() ), null );
            } catch( ReflectiveOperationException throwable ) {
                cache = Linkage$.keep( 1, null, Linkage$.failure( throwable ) );
            } catch( LinkageError throwable ) {
                cache = Linkage$.keep( 1, null, throwable );
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType type$0() {
        Class<?>[] tlc = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class
        };
        return MethodType.methodType( Object.class, tlc );
    }

    private static MethodType type$1() {
        // The key-view site takes one Object and returns the type i.f, matching the cast in
        // site$0.
        Class<?>[] stream = { Object.class };
        return MethodType.methodType( gnu.trove.i.f.class, stream );
    }

    /**
     * Same pattern as site$0, but for slot 2, returning a Collection that wraps the wrapped map's
     * values.
     */
    private static Collection site$1(
        final Object p0 ) {
        Linkage$ cache = Linkage$.cells.get( 2 );
        if( cache == null ) {
            try {
                Object site = Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$2(), "" );
                cache = Linkage$.keep( 2, site, null );
            } catch( LinkageError throwable ) {
                cache = Linkage$.keep( 2, null, throwable );
            }
        }
        try {
            return (Collection) ((CallSite) cache.get()).getTarget().invokeExact( p0 );
        } catch( Throwable throwable ) {
            throw Linkage$.pass( throwable );
        }
    }

    private static MethodType type$2() {
        Class<?>[] stream = { Object.class };
        return MethodType.methodType( Collection.class, stream );
    }

    private static final long a = -1034234728574286014L;
    private final U<V> b;
    /**
     * Lazily built key view; it is transient, so it is rebuilt after deserialization.
     */
    private transient gnu.trove.i.f c = null;
    /**
     * Lazily built value view, filled on the first call to c().
     */
    private transient Collection<V> d = null;
}

/*
 * Provides a read-only iterator over an object of type bj, using an iterator that is obtained
 * through a dynamically linked call. The constructor passes the bj to site$0, calls g() on the
 * result, and keeps that as the delegate. The four read operations forward to the delegate, and
 * the two mutating ones always throw. site$0 links its call site once through handle$0 and the
 * bootstrap NR, then caches the outcome in Linkage$.cells, so every later call reuses the same
 * target or the same error.
 */
package gnu.trove.c.c;

import gnu.trove.d.ab;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bk
    implements ab {

    /**
     * The wrapped bj must be stored in b before site$0 reads it, because the delegate iterator is
     * built from that field.
     */
    bk(
        final bj c ) {
        this.b = c;
        this.a = site$0( this.b ).g();
    }

    @Override
    public long a() {
        return this.a.a();
    }

    @Override
    public long dx_() {
        return this.a.dx_();
    }

    @Override
    public void c() {
        this.a.c();
    }

    @Override
    public boolean hasNext() {
        return this.a.hasNext();
    }

    /**
     * Writing through this view is refused, so the underlying data can be walked but never changed
     * from here.
     */
    @Override
    public long a(
        final long v ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * The iterator that every read call forwards to; it is set once in the constructor.
     */
    gnu.trove.d.ab a;
    final bj b;

    // Bootstrap for the call sites below: decodes the target reference and binds it to a constant call site, in a single attempt.
    private static Object NR(
        final MethodHandles.Lookup caller,
        final String invokedName,
        final MethodType invokedType,
        final String concat ) {
        int index = 0;
        Object result = null;
        int attempt = 0;
        Exception failure = null;
        // attempt is set to 2 right away, so the body runs once: success returns a call site, and
        // an exception reaches continue, which leaves the loop.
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
                // Four key words are built from the first eight chars of the invoked name, two
                // chars per int with the odd char in the high half; a shorter name throws and ends
                // in BootstrapMethodError.
                d[0] = name[1] << 16 | name[0];
                d[1] = name[3] << 16 | name[2];
                d[2] = name[5] << 16 | name[4];
                d[3] = name[7] << 16 | name[6];
                char[] f = concat.toCharArray();
                int length = f.length;
                for( int pos = 0; pos < length; pos++ ) {
                    if( pos % 8 == 0 ) {
                        // Every eighth position, the four running sums are mixed again for 48
                        // rounds. They are never reset, so each block of eight chars depends on
                        // all earlier blocks.
                        for( int round = 0; round <= 47; round++ ) {
                            second += first + (first << 6 ^ first >> 8) + (d[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (d[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (d[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (d[round % 4] + round);
                        }
                    }
                    // Each char is XORed with 16 bits of state: positions 0 and 4 use the high
                    // half of first, 1 and 5 use the low half of second, and so on. Position 9,
                    // for example, takes second after the block-8 mix.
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

                // The decoded array is laid out as opcode, owner-name length, owner name,
                // method-name length, method name, then the descriptor. With f[1]=5, the owner
                // name is chars 2 to 6, its method-name length is at f[7], and the name starts at
                // 8.
                Class owner = Class.forName( new String( f, 2, f[1] ) );
                MethodHandle target;

                // Opcode 0xB8 selects a static lookup; any other value looks up a virtual method
                // on the owner.
                switch( f[0] ) {
                case 0xB8: /* invokestatic */
                    target = caller.findStatic( owner, new String( f, f[1] + 3, f[f[1] + 2] ),
                        MethodType.fromMethodDescriptorString( new String( f, f[1] + f[f[1] + 2] + 3,
                        f.length - (f[1] + f[f[1] + 2] + 3) ), bk.class.getClassLoader() ) );
                    break;
                default:
                    target = caller.findVirtual( owner, new String( f, f[1] + 3, f[f[1] + 2] ),
                        MethodType.fromMethodDescriptorString( new String( f, f[1] + f[f[1] + 2] + 3,
                        f.length - (f[1] + f[f[1] + 2] + 3) ), bk.class.getClassLoader() ) );
                    break;
                }
                // asType adapts the found handle to the exact type the call site declared, so
                // invokeExact at the site matches.
                mh = target.asType( invokedType );
            } catch( Exception throwable ) {
                failure = throwable;
                continue;
            }
            return new ConstantCallSite( mh );
        }
        Exception cause = failure;
        // Any lookup or decode failure surfaces to the caller as a BootstrapMethodError.
        throw new BootstrapMethodError();
    }

    /**
     * Links slot 0 on first use and then invokes its target with the given object, returning the
     * result as a T.
     */
    private static gnu.trove.f.T site$0(
        final Object p0 ) {
        Linkage$ cache = Linkage$.cells.get( 0 );
        // A racing thread may also link here; keep stores only the first result, so both threads
        // use the same call site.
        if( cache == null ) {
            try {
                cache = Linkage$.keep( 0, Linkage$.site( handle$0(),
                    MethodHandles.lookup(), "", type$1(), "" ), null );
            } catch( LinkageError throwable ) {
                cache = Linkage$.keep( 0, null, throwable );
            }
        }
        try {
            return (gnu.trove.f.T) ((CallSite) cache.get()).getTarget().invokeExact( p0 );
        } catch( Throwable throwable ) {
            // pass rethrows whatever the target threw, unchanged, including checked exceptions.
            throw Linkage$.pass( throwable );
        }
    }

    /**
     * Resolves and caches the bootstrap handle in slot 1; a reflective failure is converted to a
     * LinkageError so that get rethrows it on each later call.
     */
    private static MethodHandle handle$0() {
        Linkage$ cache = Linkage$.cells.get( 1 );
        if( cache == null ) {
            try {
                cache = Linkage$.keep( 1, MethodHandles.lookup().findStatic
                    ( bk.class, "", type$0() ), null );
            } catch( ReflectiveOperationException throwable ) {
                cache = Linkage$.keep( 1, null, Linkage$.failure( throwable ) );
            } catch( LinkageError throwable ) {
                cache = Linkage$.keep( 1, null, throwable );
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * The bootstrap signature: Lookup, name, MethodType, and an extra String, returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class
        };
        return MethodType.methodType( Object.class, parameters );
    }

    /**
     * The call-site type: one Object argument and a T result, which site checks against the
     * returned call site.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = { Object.class };
        return MethodType.methodType( gnu.trove.f.T.class, parameters );
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failed link is
     * reported the same way on every call.
     */
    private static final class Linkage$ {

        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells =
            new AtomicReferenceArray<>( 2 );

        final Object value;
        final LinkageError error;

        Linkage$( final Object object, final LinkageError fault ) {
            this.value = object;
            this.error = fault;
        }

        static Linkage$ keep(
            final int cell,
            final Object object,
            final LinkageError fault ) {
            // compareAndSet from null keeps the first stored entry; later results are dropped, and
            // the stored one is returned.
            cells.compareAndSet( cell, null, new Linkage$( object, fault ) );
            return cells.get( cell );
        }

        Object get() {
            if( error != null ) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments. It rejects a result that is not a CallSite,
         * or whose target type differs from p[2], the requested MethodType.
         */
        static Object site( final MethodHandle fn, final Object... p ) {
            try {
                Object o = fn.invokeWithArguments( p );
                if( !(o instanceof CallSite) ) {
                    throw new ClassCastException();
                }
                if( !((CallSite) o).getTarget().type().equals( p[2] ) ) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch( Error throwable ) {
                throw throwable;
            } catch( Throwable throwable ) {
                throw new BootstrapMethodError( throwable );
            }
        }

        static Object constant( final MethodHandle supplier, final Object... parameters ) {
            try {
                // The supplier needs at least two parameters with a Lookup first; otherwise it
                // fails before being invoked.
                if( supplier.type().parameterCount() < 2
                    || supplier.type().parameterType( 0 ) != MethodHandles.Lookup.class ) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity on the class in parameters[2] casts it to
                // that type.
                return MethodHandles.identity( (Class<?>) parameters[2] ).invoke( supplier.invokeWithArguments( parameters ) );
            } catch( Error throwable ) {
                throw throwable;
            } catch( Throwable throwable ) {
                throw new BootstrapMethodError( throwable );
            }
        }

        /**
         * Maps reflective exceptions onto the matching LinkageError subtype. A LinkageError cause
         * is returned directly; otherwise the cause, or the exception itself, is attached.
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
         * The unchecked generic cast lets a checked throwable escape without being declared; the
         * return type only allows callers to write throw.
         */
        static <T extends Throwable> RuntimeException pass( Throwable exception ) throws T {
            throw (T) exception;
        }
    }
}

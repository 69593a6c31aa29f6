/*
 * Holds one map entry built by the iterator eb: its key, the value read at creation, and a current
 * value. setValue replaces the current value, then forwards the key and new value to the map
 * object reached through the iterator. equals compares key and current value in the Map.Entry way.
 * hashCode adds the results of two lazily linked call sites. Each site$ method gets the bootstrap
 * handle from cell 1, links on first use, and caches the site or its linking error in an
 * AtomicReferenceArray cell.
 */
package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ec
        implements Map.Entry {

    /**
     * Key, null when the iterator mapped the raw key to null; never changed after construction.
     */
    final Short b;
    /**
     * The creating iterator; setValue reaches the map wrapper through c.a.a.
     */
    final eb c;
    /**
     * Value as read at creation; left unchanged by setValue, unlike d.
     */
    final Long a;
    /**
     * Current value used by getValue, equals and hashCode; starts equal to a and is replaced by
     * setValue.
     */
    private Long d;

    ec( eb it, Long val, Short key ) {
        c = it;
        this.a = val;
        this.b = key;
        d = a;
    }

    @Override
    public boolean equals( Object o ) {
        // Objects.equals lets null keys and values match null. Any Map.Entry with the same key and
        // current value is equal, whatever its class.
        return o instanceof Map.Entry
                &&
                java.util.Objects.equals( ((Map.Entry) o).getKey(), b )
                &&
                java.util.Objects.equals( ((Map.Entry) o).getValue(), d );
    }

    public Short a() {
        return b;
    }

    public Long b() {
        return d;
    }

    @Override
    public int hashCode() {
        // Adds call site 0 applied to the key and call site 2 applied to the current value,
        // wrapping on int overflow. Because d is used, the hash changes after setValue.
        return site$0( b )
                + site$1( d );
    }

    public Long a( Long value ) {
        // d is updated before the map is called, so if the forwarded call throws, the entry
        // already reports the new value.
        this.d = value;
        // Sends c.a.a, the key and the new value through call site 3 and returns whatever Long
        // that call yields.
        return site$2( c.a.a, b, d );
    }

    @Override
    public Object setValue( Object val ) {
        // A non-Long argument throws ClassCastException before anything changes; null passes the
        // cast.
        return a( (Long) val );
    }

    @Override
    public Object getValue() {
        return b();
    }

    @Override
    public Object getKey() {
        return a();
    }

    // Call site is linked on first use and cached in cell 0
    private static int site$0( Object entry ) {
        // Cell 0 holds the call site for the key half of hashCode, or the error from linking it.
        Linkage$ linked = Linkage$.cells.get( 0 );
        if( linked == null ) {
            try {
                linked = Linkage$.keep( 0,
                        Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(), "" ),
                        null );
            } catch( LinkageError error ) {
                linked = Linkage$.keep( 0, null, error );
            }
        }
        try {
            // invokeExact demands exactly (Object)int, hence the Object parameter and the int
            // cast.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( entry );
        } catch( Throwable thrown ) {
            throw Linkage$.pass( thrown );
        }
    }

    // Handle to the bootstrap method, looked up once and cached in cell 1
    private static MethodHandle handle$0() {
        // Cell 1 caches the bootstrap handle for all three call sites in this class.
        Linkage$ linked = Linkage$.cells.get( 1 );
        if( linked == null ) {
            try {
                // Looks for a static method of ec with the four-parameter shape of type$0, as FT
                // has.
                linked = Linkage$.keep( 1, MethodHandles.lookup().findStatic( ec.class, "", type$0() ), null );
            } catch( ReflectiveOperationException error ) {
                // The reflective exception is turned into a LinkageError so the cell can store it
                // and rethrow it.
                linked = Linkage$.keep( 1, null, Linkage$.failure( error ) );
            } catch( LinkageError error ) {
                linked = Linkage$.keep( 1, null, error );
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$1() {
        return MethodType.methodType( int.class,
                new Class<?>[]{
                        Object.class
                } );
    }

    private static MethodType type$0() {
        return MethodType.methodType( Object.class,
                new Class<?>[]{
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class,
                        String.class
                } );
    }

    /**
     * Key material comes from the first eight chars of name, and info is rewritten in place before
     * it is parsed into a class, a method name and a descriptor.
     */
    private static Object FT(
            MethodHandles.Lookup caller,
            String name,
            MethodType type,
            String info ) {
        boolean attempted = false;
        MethodHandle bootstrap = null;
        // Runs once: attempted is set at the start, so a caught exception leaves the loop for the
        // final throw.
        while( !attempted ) {
            try {
                attempted = true;
                int a = 0;
                int b = 0;
                int h1 = 0;
                int g = 0;
                int[] key = new int[4];
                char[] name_chars = name.toCharArray();
                // Odd-index chars fill the high half of each key word; chars 0x61 and 0x62 give
                // key[0] = 0x00620061.
                key[0] = (name_chars[0x1] << 16) | name_chars[0x0];
                key[1] = (name_chars[0x3] << 16) | name_chars[0x2];
                key[2] = (name_chars[0x5] << 16) | name_chars[0x4];
                key[3] = (name_chars[0x7] << 16) | name_chars[0x6];
                char[] info_chars = info.toCharArray();
                for( int i = 0; i < info_chars.length; i++ ) {
                    // Decrypt info chars
                    if( i % 8 == 0 ) {
                        // The keystream is refreshed every eight chars with 48 rounds that mix all
                        // four key words and the round number.
                        for( int round = 0; round <= 47; round++ ) {
                            b += a + (a << 6 ^ a >> 8) + (key[round % 4] + round);
                            a += b + (b << 6 ^ b >> 8) + (key[round % 4] + round);
                            g += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h1 += g + (g << 6 ^ g >> 8) + (key[round % 4] + round);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            // Narrowing to char keeps only the low 16 bits of each operand, so a
                            // >> 16 and h1 >> 16 supply high halves, while b and g supply low
                            // halves.
                            info_chars[i] ^= (a >> 16);
                            break;
                        case 1:
                            info_chars[i] ^= (b);
                            break;
                        case 2:
                            info_chars[i] ^= (h1 >> 16);
                            break;
                        case 3:
                            info_chars[i] ^= (g);
                            break;
                        case 4:
                            info_chars[i] ^= (a >> 16);
                            break;
                        case 5:
                            info_chars[i] ^= (b);
                            break;
                        case 6:
                            info_chars[i] ^= (h1 >> 16);
                            break;
                        case 7:
                            info_chars[i] ^= (g);
                            break;
                    }
                }
                // Char 1 gives the class-name length n, with the name starting at index 2. Char
                // n+2 gives the method-name length m. The chars after the method name form the
                // descriptor, resolved with ec's class loader.
                Class<?> clazz = Class.forName( new String( info_chars, 2, info_chars[1] ) );
                switch( info_chars[0] ) {
                    // 184 picks a static method; every other value picks a virtual one, which
                    // takes its receiver as first argument.
                    case 184:// INVOKESTATIC
                        bootstrap = caller.findStatic(
                                clazz,
                                new String( info_chars, 3 + info_chars[1], info_chars[2 + info_chars[1]] ),
                                MethodType.fromMethodDescriptorString( new String( info_chars, 3 + info_chars[1] + info_chars[2 + info_chars[1]], info_chars.length - (3 + info_chars[1] + info_chars[2 + info_chars[1]]) ),
                                        ec.class.getClassLoader() )
                        );
                        break;
                    default:// INVOKEVIRTUAL
                        bootstrap = caller.findVirtual(
                                clazz,
                                new String( info_chars, 3 + info_chars[1], info_chars[2 + info_chars[1]] ),
                                MethodType.fromMethodDescriptorString( new String( info_chars, 3 + info_chars[1] + info_chars[2 + info_chars[1]], info_chars.length - (3 + info_chars[1] + info_chars[2 + info_chars[1]]) ),
                                        ec.class.getClassLoader() )
                        );
                        break;
                }
                // The handle is adapted to the requested type and bound permanently in a
                // ConstantCallSite.
                return new ConstantCallSite( bootstrap.asType( type ) );
            } catch( Exception e ) {
                // only one attempt is made; a failure ends in BootstrapMethodError
            }
        }
        // Reached after any exception in decoding or lookup; the original cause is not attached.
        throw new BootstrapMethodError();
    }

    private static final class Linkage$ {

        final Object value;
        final LinkageError error;
        /**
         * Four cells: 0, 2 and 3 for call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>( 0x4 );

        Linkage$( Object value, LinkageError error ) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep( int cell, Object value, LinkageError error ) {
            // The first stored record wins; losers of a race return the record already in the
            // cell.
            cells.compareAndSet( cell, null, new Linkage$( value, error ) );
            return cells.get( cell );
        }

        Object get() {
            // A cached error is rethrown on every use, never retried.
            if( error != null )
                throw error;
            return value;
        }

        static <T extends Throwable> RuntimeException pass( Throwable e ) throws T {
            // Rethrows checked throwables without declaring them; callers write throw pass(...)
            // only to satisfy the compiler's flow checks.
            throw (T) e;
        }

        static Object constant( final MethodHandle bootstrap, Object... info ) {
            try {
                // Rejects a handle that cannot accept a leading Lookup plus at least one more
                // argument.
                if( bootstrap.type().parameterCount() < 2 || !(bootstrap.type().parameterType( 0 ) == MethodHandles.Lookup.class) )
                    throw new BootstrapMethodError();
                return MethodHandles.identity( (Class<?>) info[2] ).invoke( bootstrap.invokeWithArguments( info ) );
            } catch( Error error ) {
                throw error;
            } catch( Throwable throwable ) {
                throw new BootstrapMethodError( throwable );
            }
        }

        static Object site( MethodHandle bootstrap, Object... info ) {
            try {
                Object callSite = bootstrap.invokeWithArguments( info );
                if( !(callSite instanceof CallSite) )
                    throw new ClassCastException();
                // The target type must equal info[2], the type the call site requested.
                if( !((CallSite) callSite).getTarget().type().equals( info[2] ) )
                    throw new WrongMethodTypeException();
                return callSite;
            } catch( Error error ) {
                // Errors pass through; other throwables, including the checks' own exceptions, are
                // wrapped in BootstrapMethodError.
                throw error;
            } catch( Throwable throwable ) {
                throw new BootstrapMethodError( throwable );
            }
        }

        static LinkageError failure( ReflectiveOperationException e ) {
            if( e.getCause() instanceof LinkageError )
                return (LinkageError) e.getCause();
            LinkageError _e = new IncompatibleClassChangeError( e.getMessage() );
            if( e instanceof IllegalAccessException )
                _e = new IllegalAccessError( e.getMessage() );
            if( e instanceof NoSuchMethodException )
                _e = new NoSuchMethodError( e.getMessage() );
            if( e instanceof NoSuchFieldException )
                _e = new NoSuchFieldError( e.getMessage() );
            // Prefers the reflective exception's own cause as the new error's cause.
            _e.initCause( e.getCause() == null ? e : e.getCause() );
            return _e;
        }
    }

    // Call site is linked on first use and cached in cell 2
    private static int site$1( Object entry ) {
        // Cell 2 serves the value half of hashCode, with the same (Object) to int type as cell 0.
        Linkage$ linked = Linkage$.cells.get( 2 );
        if( linked == null ) {
            try {
                linked = Linkage$.keep( 2,
                        Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(), "" ),
                        null );
            } catch( LinkageError error ) {
                // The failure is cached so later hashCode calls rethrow it directly.
                linked = Linkage$.keep( 2, null, error );
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( entry );
        } catch( Throwable thrown ) {
            throw Linkage$.pass( thrown );
        }
    }

    // Call site is linked on first use and cached in cell 3
    private static Long site$2( Object receiver, Object key, Object value ) {
        // Cell 3 serves setValue forwarding, typed by type$2.
        Linkage$ linked = Linkage$.cells.get( 3 );
        if( linked == null ) {
            try {
                linked = Linkage$.keep( 3,
                        Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$2(), "" ),
                        null );
            } catch( LinkageError error ) {
                linked = Linkage$.keep( 3, null, error );
            }
        }
        try {
            // invokeExact requires exactly three Object arguments and a Long result.
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact( receiver, key, value );
        } catch( Throwable thrown ) {
            throw Linkage$.pass( thrown );
        }
    }

    /**
     * Three Object parameters let any receiver, key and value through, with a Long result matching
     * site$2's cast.
     */
    private static MethodType type$2() {
        return MethodType.methodType( Long.class,
                new Class<?>[]{
                        Object.class,
                        Object.class,
                        Object.class
                } );
    }

}

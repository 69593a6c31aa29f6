/*
 * Map entry produced by the L iterator. It holds a Character key, the Byte value seen at creation
 * and a current value that setValue replaces. equals and hashCode use the key and the current
 * value, so an entry compares and hashes differently once its value is set. Setting a value also
 * writes to the owner map, reached as c.a.owner, through a call site that returns a Byte. Key and
 * value hashes come from two more call sites. All three sites and their bootstrap handle are
 * linked once through zw and kept in the cells of Linkage$.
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

/**
 * Key or value may be null, because L passes null where they match the owner's reported values.
 */
class M
    implements Map.Entry
{

    /**
     * Current value; starts equal to a and changes only through a(Byte).
     */
    private Byte d;
    /**
     * Value at creation; it is never reassigned, so it keeps that value after setValue.
     */
    final Byte a;
    final Character b;
    /**
     * Iterator that built this entry, kept to reach the owner map through c.a.owner.
     */
    final L c;

    M( L iter, Byte v, Character k ) {
        c = iter;
        d = a = v;
        b = k;
    }

    @Override
    public boolean equals( Object object ) {
        // Matches any Map.Entry with an equal key and current value, whatever its class;
        // Objects.equals makes a null key or value equal only to null.
        return ( object instanceof Map.Entry ) && java.util.Objects.equals( ((Map.Entry) object).getKey(), b ) && java.util.Objects.equals( ((Map.Entry) object).getValue(), d );
    }

    public Character a() {
        return b;
    }

    public Byte b() {
        return d;
    }

    @Override
    public int hashCode() {
        // Sum of the hash sites for the key and the current value, wrapping on int overflow. It
        // changes after setValue, so a hash-based collection holding the entry may no longer find
        // it.
        return site$0( b ) + site$1( d );
    }

    public Byte a( Byte byteValue ) {
        // The local value changes before the write-through, so it stays changed even if site$2
        // throws.
        d = byteValue;
        // Returns what site$2 yields for the owner map, the key and the new value, not the
        // previous d.
        return site$2( c.a.owner, b, byteValue );
    }

    @Override
    public Object setValue( Object object ) {
        // A non-Byte argument fails the cast before anything changes; null passes the cast.
        return a( (Byte) object );
    }

    @Override
    public Object getValue() {
        return b();
    }

    @Override
    public Object getKey() {
        return a();
    }

    // Derives a key from the call-site name, decodes the packed class name, method name and descriptor,
    // and binds the resolved method as a constant call site.
    private static Object zw( MethodHandles.Lookup lookup, String name, MethodType type, String packed ) {
        int spare = 0;
        Object spareResult = null;
        int done = 0;
        Exception failure = null;
        while ( done == 0 ) {
            MethodHandle handle;
            try {
                done = 2;
                int x0 = 0;
                int x1 = 0;
                int x2 = 0;
                int x3 = 0;
                int[] key = new int[ 4 ];
                char[] nameChars = name.toCharArray();
                // Each int packs two name chars, the higher-indexed one in the upper half; chars
                // 0x41 at 2 and 0x42 at 3 give key[1] = 0x00420041. Fewer than eight name chars
                // throws, and linking fails with BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = packed.toCharArray();
                int length = data.length;
                // The four state words carry over from block to block, so each char's mask depends
                // on every earlier block; the text has to be processed from index 0 in order.
                for ( int i = 0; i < length; i++ ) {
                    if ( i % 8 == 0 ) {
                        // At the start of every eight-char block the state takes 48 rounds, each
                        // adding key[round % 4] plus round.
                        for ( int round = 0; round <= 47; round++ ) {
                            x1 += x0 + ( x0 << 6 ^ x0 >> 8 ) + ( key[ round % 4 ] + round );
                            x0 += x1 + ( x1 << 6 ^ x1 >> 8 ) + ( key[ round % 4 ] + round );
                            x3 += x2 + ( x2 << 6 ^ x2 >> 8 ) + ( key[ round % 4 ] + round );
                            x2 += x3 + ( x3 << 6 ^ x3 >> 8 ) + ( key[ round % 4 ] + round );
                        }
                    }
                    // The (char) cast keeps 16 bits: x0 and x2 give their upper halves at even
                    // positions, x1 and x3 their lower halves at odd ones; the cycle repeats every
                    // four positions.
                    switch ( i % 8 ) {
                        case 0 :
                            data[i] = (char) ( x0 >> 16 ^ data[i] );
                            break ;
                        case 1 :
                            data[i] = (char) ( x1 ^ data[i] );
                            break ;
                        case 2 :
                            data[i] = (char) ( x2 >> 16 ^ data[i] );
                            break ;
                        case 3 :
                            data[i] = (char) ( x3 ^ data[i] );
                            break ;
                        case 4 :
                            data[i] = (char) ( x0 >> 16 ^ data[i] );
                            break ;
                        case 5 :
                            data[i] = (char) ( x1 ^ data[i] );
                            break ;
                        case 6 :
                            data[i] = (char) ( x2 >> 16 ^ data[i] );
                            break ;
                        case 7 :
                            data[i] = (char) ( x3 ^ data[i] );
                            break ;
                        default:
                            break ;
                    }
                }
                // data[1] gives the class-name length n and data[n+2] the method-name length m.
                // The descriptor runs from n+m+3 to the end; with n = 4 and m = 2 it starts at
                // index 9.
                Class targetClass = Class.forName( new String( data, 2, data[1] ) );
                MethodHandle target;
                // The static lookup is taken only for the invokestatic kind; any other kind looks
                // up an instance method, and the receiver becomes the first call argument.
                switch ( data[0] ) {
                    // 0xb8 is the invokestatic opcode
                    case '\u00b8':
                        target = lookup.findStatic( targetClass, new String( data, data[1] + 3, data[ data[1] + 2 ] ),
                                MethodType.fromMethodDescriptorString( new String( data, data[1] + data[ data[1] + 2 ] + 3,
                                data.length - ( data[1] + data[ data[1] + 2 ] + 3 ) ), M.class.getClassLoader() ) );
                        break;
                    default:
                        target = lookup.findVirtual( targetClass, new String( data, data[1] + 3, data[ data[1] + 2 ] ),
                                MethodType.fromMethodDescriptorString( new String( data, data[1] + data[ data[1] + 2 ] + 3,
                                data.length - ( data[1] + data[ data[1] + 2 ] + 3 ) ), M.class.getClassLoader() ) );
                        break;
                }
                // Fits the method to the call-site type so the caller's invokeExact matches; a
                // shape asType cannot adapt throws and is caught below.
                handle = target.asType( type );
            }
            catch ( Exception exception ) {
                failure = exception;
                // Because done was set to 2 before the failure, the loop ends here and
                // BootstrapMethodError follows; there is no second attempt.
                continue;
            }
            return new ConstantCallSite( handle );
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Key hash through the site in cell 0, typed (Object) to int by type$1; a null key reaches the
     * bound method as null.
     */
    private static int site$0( Object object ) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep( 0,
                    Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(),
                        "" ),
                    null
                );
            }
            catch ( LinkageError linkageError ) {
                linked = Linkage$.keep( 0, null, linkageError );
            }
        }
        try {
            // The (int) cast with invokeExact must match type$1's int return exactly, or the call
            // throws.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( object );
        }
        catch ( Throwable thrown ) {
            throw Linkage$.pass( thrown );
        }
    }

    /**
     * Cell 1 caches a handle to a static method in M with type type$0, matching zw's parameters;
     * all three sites link through it.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep( 1,
                    MethodHandles.lookup().findStatic( M.class, "", type$0() ),
                    null
                );
            }
            catch ( ReflectiveOperationException reflectiveOperationException ) {
                // Reflective failures are converted to a LinkageError so the cached cell can throw
                // them on later calls.
                linked = Linkage$.keep( 1, null, Linkage$.failure( reflectiveOperationException ) );
            }
            catch ( LinkageError linkageError ) {
                linked = Linkage$.keep( 1, null, linkageError );
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] clsArr = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType( Object.class, clsArr );
    }

    /**
     * Shared by site$0 and site$1, which both take one Object and return a primitive int.
     */
    private static MethodType type$1() {
        Class<?>[] clsArr = new Class[] { Object.class };
        return MethodType.methodType( Integer.TYPE, clsArr );
    }

    /**
     * Value hash through cell 2, with the same type as the key hash but its own call site.
     */
    private static int site$1( Object object ) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep( 2,
                    Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(),
                        "" ),
                    null
                );
            }
            catch ( LinkageError linkageError ) {
                linked = Linkage$.keep( 2, null, linkageError );
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( object );
        }
        catch ( Throwable thrown ) {
            throw Linkage$.pass( thrown );
        }
    }

    /**
     * Write-through of a new value through cell 3; all three arguments are typed Object and the
     * result is a Byte.
     */
    private static Byte site$2( Object obj, Object obj2, Object obj3 ) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep( 3,
                    Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$2(),
                        "" ),
                    null
                );
            }
            catch ( LinkageError linkageError ) {
                linked = Linkage$.keep( 3, null, linkageError );
            }
        }
        try {
            return (Byte) ((CallSite) linked.get()).getTarget().invokeExact( obj, obj2, obj3 );
        }
        catch ( Throwable thrown ) {
            throw Linkage$.pass( thrown );
        }
    }

    private static MethodType type$2() {
        Class<?>[] clsArr = {Object.class, Object.class, Object.class};
        return MethodType.methodType( Byte.class, clsArr );
    }

    // Links each call site once and caches it; a linkage failure is kept and rethrown on every use.
    private static final class Linkage$ {

        /**
         * Four cells: 0 and 2 for the hash sites, 1 for the bootstrap handle, 3 for the
         * write-through site.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage$( Object o, LinkageError linkageError ) {
            value = o;
            error = linkageError;
        }

        static Linkage$ keep( int i, Object o, LinkageError linkageError ) {
            // Only the first compareAndSet for a cell succeeds; every racing caller then reads
            // back the stored result.
            cells.compareAndSet(i, null, new Linkage$( o, linkageError ));
            return cells.get(i);
        }

        Object get() {
            if ( error != null ) {
                // A failed link keeps throwing the same error on each call.
                throw error;
            }
            return value;
        }

        static Object site( MethodHandle methodHandle, Object ... args ) {
            try {
                Object bootstrapResult = methodHandle.invokeWithArguments( args );
                if ( !(bootstrapResult instanceof CallSite) ) {
                    throw new ClassCastException();
                }
                // A target whose type differs from the requested args[2] is refused, since
                // invokeExact against it would fail.
                if ( !((CallSite) bootstrapResult).getTarget().type().equals( args[2] ) ) {
                    throw new WrongMethodTypeException();
                }
                return bootstrapResult;
            }
            catch ( Error error ) {
                // Errors keep their own type; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch ( Throwable throwable ) {
                throw new BootstrapMethodError( throwable );
            }
        }

        static Object constant( MethodHandle methodHandle, Object ... args ) {
            try {
                // The bootstrap must take a Lookup first and at least one more argument; identity
                // on args[2] then checks that the result has the requested class.
                if ( methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType( 0 ) != MethodHandles.Lookup.class ) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke( methodHandle.invokeWithArguments( args ) );
            }
            catch ( Error error ) {
                throw error;
            }
            catch ( Throwable throwable ) {
                throw new BootstrapMethodError( throwable );
            }
        }

        static LinkageError failure( ReflectiveOperationException reflectiveOperationException ) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            // Starts from IncompatibleClassChangeError; an IllegalAccessException,
            // NoSuchMethodException or NoSuchFieldException swaps in the matching narrower error
            // instead.
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The original exception becomes the cause unless it carries its own cause, which is
            // used instead.
            error.initCause( reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause() );
            return error;
        }

        @SuppressWarnings( {"unchecked"} )
        static <T extends Throwable> RuntimeException pass( Throwable thrown ) throws T {
            // The cast to T is unchecked, so checked throwables leave without a throws clause;
            // callers write throw pass(...), though the method never returns.
            throw ((T) thrown);
        }

    }

}

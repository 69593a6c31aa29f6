/*
 * Presents a primitive-keyed map held in field b as a java.util.Map of Double keys to Integer
 * values, boxing and unboxing on each call. Null keys and values are replaced by b.a() and b.b(),
 * and a result equal to b.b() comes back as null, so both views agree on what absent means. The
 * boxing helpers go through lazily linked call sites whose targets the bootstrap Fd resolves from
 * a packed string, while the nested Linkage$ caches each resolved site, or its linkage error, in a
 * fixed slot. Serialization writes a one-byte header and then the wrapped map.
 */
package gnu.trove.a;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Adapter class for converting {@link gnu.trove.f.u} to {@link java.util.Map}.
 */
public class aI extends AbstractMap implements java.io.Externalizable,
    Cloneable, Map
{
    static final long a = 1L;

    /**
     * Externalizable needs a public no-argument constructor; b stays null until readExternal fills
     * it, so any map method called before then throws NullPointerException.
     */
    public aI()
    {
        super();
    }

    /**
     * The reference itself is stored, so the adapter and the caller share one map and writes
     * through either are seen by both.
     */
    public aI( gnu.trove.f.u b )
    {
        this.b = b;
    }

    /**
     * Returns the wrapped primitive map.
     */
    public gnu.trove.f.u a()
    {
        return b;
    }

    /**
     * Puts a mapping; a null key or value stands for the wrapped map's
     * no-entry key or value. Returns null where no previous value was present.
     */
    public Integer a( final Double key, final Integer value )
    {
        // A null key becomes b.a() and a null value becomes b.b() before the primitive put.
        final double k = key != null ? c(key) : b.a();
        final int v = value != null ? d(value) : b.b();

        final int retval = b.a( k, v );
        // Because b.b() marks no previous value, an old value that equals b.b() is also reported
        // as null; any other old int is boxed through a(int).
        return ( retval == b.b() ? null : a(retval) );
    }

    /**
     * Looks up the value for a key; returns null for keys that are not
     * Doubles or have no mapping.
     */
    public Integer a( final Object key )
    {
        final double k;
        if ( key != null ) {
            // A non-Double key gets null without touching the wrapped map, unlike put, which casts
            // and throws ClassCastException.
            if ( !( key instanceof Double ) ) {
                return null;
            }
            k = c( key );
        } else {
            // A null key is looked up as b.a(), matching how put stored it.
            k = b.a();
        }

        final int retval = b.b( k );
        return ( retval == b.b() ? null : a(retval) );
    }

    /**
     * {@inheritDoc}
     */
    public void clear()
    {
        this.b.clear();
    }

    /**
     * Removes the mapping for a key; returns null for keys that are not
     * Doubles or have no mapping.
     */
    public Integer b( final Object key )
    {
        final double k;
        if ( key != null ) {
            // Same key rules as get: a non-Double key removes nothing and yields null.
            if ( !( key instanceof Double ) ) {
                return null;
            }
            k = c( key );
        } else {
            k = b.a();
        }

        // The result of q_ is compared with b.b() just as in put and get.
        final int retval = this.b.q_( k );
        return ( retval == this.b.b() ?
            null : a(retval) );
    }

    /**
     * {@inheritDoc}
     */
    public Set<Map.Entry<Double,Integer>> entrySet()
    {
        // A fresh aJ is built on each call and given this adapter.
        return new aJ( this );

    }

    /**
     * {@inheritDoc}
     */
    public boolean containsValue( final Object val )
    {
        // The instanceof test rejects null and non-Integer values before d runs, so its cast
        // cannot fail here.
        return val instanceof Integer && this.b.a( d(val) );
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsKey( final Object key )
    {
        // A null key is tested as b.a(), so containsKey(null) agrees with get(null) and put(null,
        // v).
        return key == null ? this.b.r_( this.b.a() ) :
            key instanceof Double && this.b.r_( c(key) );
    }

    /**
     * {@inheritDoc}
     */
    public int size()
    {
        return this.b.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
        // Derived from size(), so it reads the wrapped map directly.
        return size() == 0;
    }

    /**
     * {@inheritDoc}
     */
    public void putAll( final Map map )
    {
        // Counts down map.size() entries instead of asking hasNext; each key and value is cast, so
        // a non-Double key or non-Integer value throws ClassCastException partway, with earlier
        // entries already stored.
        final Iterator<Map.Entry> it = map.entrySet().iterator();
        for ( int i = map.size(); i-- > 0; ) {
            final Map.Entry e = it.next();
            a( (Double) e.getKey(),
                (Integer) e.getValue() );
        }
    }

    /**
     * Wraps a primitive key as a Double.
     *
     * @param val the value to wrap.
     *
     * @return the wrapped value.
     */
    protected Double a( final double val )
    {
        // Boxing runs through site$0, which links call site slot 0 on first use.
        return site$0(val);
    }

    /**
     * Unwraps a Double key to its primitive value.
     *
     * @param val the value to unwrap.
     *
     * @return the unwrapped value.
     */
    protected double c( final Object val )
    {
        // The cast throws ClassCastException for a non-Double argument before site$1 is reached.
        return site$1((Double) val);
    }
   
    /**
     * Wraps a primitive value as an Integer.
     *
     * @param val the value to wrap.
     *
     * @return the wrapped value.
     */
    protected Integer a( final int val )
    {
        return site$2(val);
    }

    /**
     * Unwraps an Integer value to its primitive value.
     *
     * @param val the value to unwrap.
     *
     * @return the unwrapped value.
     */
    protected int d( final Object val )
    {
        // The cast throws ClassCastException for a non-Integer argument before site$3 is reached.
        return site$3((Integer) val);
    }
   
    /**
     * {@inheritDoc}
     */
    public void readExternal( final java.io.ObjectInput in )
        throws java.io.IOException, ClassNotFoundException
    {
        // VERSION
        in.readByte();

        // The byte read first must pair with the single byte writeExternal writes; dropping either
        // side shifts the stream and this cast fails.
        b = (gnu.trove.f.u) in.readObject();
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal( final java.io.ObjectOutput out )
        throws java.io.IOException
    {
        // VERSION
        out.writeByte( 0 );

        // Written after the zero header byte, in the order readExternal reads it back.
        out.writeObject( b );
    }

    /**
     * {@inheritDoc}
     */
    public Object remove( final Object key )
    {
        return b( key );
    }

    /**
     * {@inheritDoc}
     */
    public Object put( final Object key, final Object value )
    {
        // Both casts throw ClassCastException for wrong types, whereas get and remove return null
        // for a non-Double key.
        return a( (Double) key, (Integer) value );
    }

    /**
     * {@inheritDoc}
     */
    public Object get( final Object key )
    {
        return a( key );
    }

    // Bootstrap for the dynamic call sites: decodes the packed owner, method name
    // and descriptor from the second string, keyed by the first, then resolves the method.
    private static Object Fd( MethodHandles.Lookup lookup, String name, MethodType type, String packed )
    {
        // attempt becomes 2 as the first step inside try, so the body runs once; a caught
        // exception reaches continue, the loop condition fails, and control ends at the
        // BootstrapMethodError.
        int attempt = 0;
        Exception failure = null;
        while ( attempt == 0 ) {
            MethodHandle target;
            try {
                attempt = 2;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                // The first eight characters of name pack into four ints, two per int with the
                // higher index in the upper 16 bits; chars 0 and 1 of 0x0001 and 0x0002 give
                // key[0] = 0x00020001. A shorter name throws here and ends as
                // BootstrapMethodError.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = packed.toCharArray();
                int length = data.length;
                // At every index divisible by 8 the four states are stirred for 48 rounds of
                // shifts, xors and additions of key[round % 4] plus round; the states carry over,
                // so each block's stream depends on all earlier ones.
                for ( int index = 0; index < length; index++ ) {
                    if ( index % 8 == 0 ) {
                        for ( int round = 0; round <= 47; round++ ) {
                            state1 += state0 + ( state0 << 6 ^ state0 >> 8 ) + ( key[round % 4] + round );
                            state0 += state1 + ( state1 << 6 ^ state1 >> 8 ) + ( key[round % 4] + round );
                            state3 += state2 + ( state2 << 6 ^ state2 >> 8 ) + ( key[round % 4] + round );
                            state2 += state3 + ( state3 << 6 ^ state3 >> 8 ) + ( key[round % 4] + round );
                        }
                    }
                    // Each char is xored with 16 bits of one state: positions 0 and 4 use the high
                    // half of state0, 2 and 6 the high half of state2, 1 and 5 the low half of
                    // state1, 3 and 7 the low half of state3; the char cast keeps the low 16 bits.
                    switch ( index % 8 ) {
                        case 0:
                            data[index] = (char) ( state0 >> 16 ^ data[index] );
                            break;
                        case 1:
                            data[index] = (char) ( state1 ^ data[index] );
                            break;
                        case 2:
                            data[index] = (char) ( state2 >> 16 ^ data[index] );
                            break;
                        case 3:
                            data[index] = (char) ( state3 ^ data[index] );
                            break;
                        case 4:
                            data[index] = (char) ( state0 >> 16 ^ data[index] );
                            break;
                        case 5:
                            data[index] = (char) ( state1 ^ data[index] );
                            break;
                        case 6:
                            data[index] = (char) ( state2 >> 16 ^ data[index] );
                            break;
                        case 7:
                            data[index] = (char) ( state3 ^ data[index] );
                            break;
                        default:
                            break;
                    }
                }
                // In the decoded chars, data[0] picks the lookup kind and data[1] is the owner
                // name length, with the name from index 2; the method name length follows it and
                // the descriptor fills the rest. With data[1] = 5 the owner is chars 2 to 6,
                // data[7] holds the name length, and with data[7] = 3 the name is chars 8 to 10
                // and the descriptor starts at 11.
                Class owner = Class.forName( new String( data, 2, data[1] ) );
                MethodHandle found;
                // One marker value selects findStatic; any other selects findVirtual, whose handle
                // takes the receiver as its first parameter.
                switch ( data[0] ) {
                    case '\u00b8':
                        found = lookup.findStatic( owner, new String( data, data[1] + 3, data[data[1] + 2] ),
                                MethodType.fromMethodDescriptorString( new String( data, data[1] + data[data[1] + 2] + 3,
                                data.length - ( data[1] + data[data[1] + 2] + 3 ) ), aI.class.getClassLoader() ) );
                        break;
                    default:
                        found = lookup.findVirtual( owner, new String( data, data[1] + 3, data[data[1] + 2] ),
                                MethodType.fromMethodDescriptorString( new String( data, data[1] + data[data[1] + 2] + 3,
                                data.length - ( data[1] + data[data[1] + 2] + 3 ) ), aI.class.getClassLoader() ) );
                        break;
                }
                // asType adapts the handle to the call site's type, throwing when no conversion
                // exists, which the catch below takes.
                target = found.asType( type );
            } catch ( Exception e ) {
                failure = e;
                continue;
            }
            // A ConstantCallSite fixes its target, so later calls skip resolution.
            return new ConstantCallSite( target );
        }
        throw new BootstrapMethodError();
    }

    /**
     * Holds one linkage result per slot: slots 0, 2, 3 and 4 for the four call sites and slot 1
     * for the bootstrap handle.
     */
    private static final class Linkage$ {
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null keeps whichever thread stored first; returning cells.get rather
         * than the new object makes racing callers share that winner.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on each call, so a failed link fails the same way every time
         * instead of being retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Runs the bootstrap with args ordered lookup, name, type, packed, then demands a CallSite
         * whose target type equals args[2] exactly, which invokeExact later relies on; Errors pass
         * through and other throwables become BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Requires a bootstrap of at least two parameters with Lookup first, then passes its
         * result through an identity handle for the Class in args[2], so a result of another type
         * fails as a cast.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * An inner LinkageError cause is returned as is; otherwise the default
         * IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError when the exception type matches.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) failure = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) failure = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) failure = new NoSuchFieldError(cause.getMessage());
            // The cause kept is the inner cause when there is one, else the reflective exception
            // itself.
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

        /**
         * Erasure leaves the cast to T unchecked, so any Throwable, checked ones included, escapes
         * without a throws clause; the RuntimeException return type only lets callers write throw
         * pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    /**
     * Resolves and caches in slot 1 a static handle on aI with the type from type$0; a reflective
     * failure is converted by failure() and cached, so later calls rethrow it.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(aI.class, "", type$0()), null);
            } catch (ReflectiveOperationException failed) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(failed));
            } catch (LinkageError failed) {
                linkage = Linkage$.keep(1, null, failed);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Lookup, String, MethodType and String returning Object, the same shape as Fd.
     */
    private static java.lang.invoke.MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static java.lang.invoke.MethodType type$1() {
        Class<?>[] parameters = {double.class};
        return MethodType.methodType(Double.class, parameters);
    }

    /**
     * The first call links slot 0 with type double to Double; invokeExact is valid because site()
     * checked the target type equals type$1, and any throwable from the target is rethrown
     * unchanged through pass.
     */
    private static Double site$0(double arg) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError failed) {
                linkage = Linkage$.keep(0, null, failed);
            }
        }
        try {
            return (Double) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg);
        } catch (Throwable failed) {
            throw Linkage$.pass(failed);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(double.class, parameters);
    }

    /**
     * Same pattern as site$0, using slot 2 and type Object to double.
     */
    private static double site$1(Object arg) {
        Linkage$ linkage = Linkage$.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError failed) {
                linkage = Linkage$.keep(2, null, failed);
            }
        }
        try {
            return (double) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg);
        } catch (Throwable failed) {
            throw Linkage$.pass(failed);
        }
    }

    private static java.lang.invoke.MethodType type$3() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(Integer.class, parameters);
    }

    /**
     * Same pattern as site$0, using slot 3 and type int to Integer.
     */
    private static Integer site$2(int arg) {
        Linkage$ linkage = Linkage$.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError failed) {
                linkage = Linkage$.keep(3, null, failed);
            }
        }
        try {
            return (Integer) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg);
        } catch (Throwable failed) {
            throw Linkage$.pass(failed);
        }
    }

    private static java.lang.invoke.MethodType type$4() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same pattern as site$0, using slot 4 and type Object to int.
     */
    private static int site$3(Object arg) {
        Linkage$ linkage = Linkage$.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError failed) {
                linkage = Linkage$.keep(4, null, failed);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg);
        } catch (Throwable failed) {
            throw Linkage$.pass(failed);
        }
    }

    /**
     * The wrapped map every Map method here reads and writes through; readExternal replaces it.
     */
    protected gnu.trove.f.u b;
}

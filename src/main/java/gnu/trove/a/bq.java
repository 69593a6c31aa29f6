/*
 * Serves as a Map.Entry for a float-to-float map's entry view, holding the boxed key and value
 * seen when the iterator produced it. getKey returns the stored key, and getValue returns the
 * current value, which starts as the iterator's value and is replaced by setValue. setValue also
 * writes the new value through to the map behind the creating iterator, using a lazily linked call
 * site, and returns that call's result. equals compares key and current value with any Map.Entry.
 * hashCode adds two per-object hashes obtained through further call sites, linked and cached the
 * same way as in the iterator.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bq implements Map.Entry {

    /**
     * Current value: it starts equal to a and is replaced by each setValue, so getValue, equals
     * and hashCode always follow the latest set.
     */
    private Float d;
    /**
     * Value as first read by the iterator; it stays as it was after setValue.
     */
    final Float a;
    /**
     * Key; it is null when the map's key matched the no-entry marker.
     */
    final Float b;

    /**
     * The creating iterator; c.a.a reaches the map that setValue writes through to.
     */
    final bp c;

    bq( final bp iterator, final Float startValue, final Float key )
    {
        this.c = iterator;
        this.a = startValue;
        this.b = key;
        this.d = a;
    }


    @Override
    public boolean equals( final Object o )
    {
        // Any Map.Entry can be equal, not just bq; the comparison uses the current value d rather
        // than the original a, and Objects.equals lets a null key or value match only null.
        return o instanceof Map.Entry
               && java.util.Objects.equals( ( ( Map.Entry ) o ).getKey(), b )
               && java.util.Objects.equals( ( ( Map.Entry ) o ).getValue(), d );
    }

    public Float a(){
        return b;
    }

    public Float b(){
        return this.d;
    }

    @Override
    public int hashCode(){
        // Adds the key's hash from cell 0 to the current value's hash from cell 2; int addition
        // wraps on overflow.
        return site$0( b ) + site$1( d );
    }

    /**
     * d is assigned before the write-through call, so if that call throws, this entry still
     * reports the new value.
     */
    public Float a( final Float value )
    {
        d = value;
        // The result is whatever the map call returns for this key, passed back unchanged as
        // setValue's result.
        return site$2( c.a.a, this.b, value );
    }

    // Decodes the call target packed into the bootstrap argument and binds it to a constant call site.
    @SuppressWarnings("unused")
    private static Object Tm( final MethodHandles.Lookup lookup, final String name, final MethodType type, final String encoded )
    {
        int unusedCount = 0;
        Object unusedResult = null;
        // state is set to 2 inside the try before anything can fail, so this loop never makes a
        // second pass.
        int state = 0;
        Exception lastError = null;
        while ( state == 0 )
        {
            MethodHandle target;
            try
            {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                // Key material is the first eight chars of name, paired into four ints with the
                // higher-indexed char of each pair shifted into the top 16 bits.
                int[] key = new int[4];
                char[] keyChars = name.toCharArray();
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                // The four running ints are mixed for 48 rounds at the start of each block of
                // eight chars, and each char in the block is XORed in place with one 16-bit half
                // of them.
                for ( int index = 0; index < length; index++ )
                {
                    if ( index % 8 == 0 )
                    {
                        for ( int round = 0; round <= 47; round++ )
                        {
                            h1 += h0 + ( h0 << 6 ^ h0 >> 8 ) + ( key[round % 4] + round );
                            h0 += h1 + ( h1 << 6 ^ h1 >> 8 ) + ( key[round % 4] + round );
                            h3 += h2 + ( h2 << 6 ^ h2 >> 8 ) + ( key[round % 4] + round );
                            h2 += h3 + ( h3 << 6 ^ h3 >> 8 ) + ( key[round % 4] + round );
                        }
                    }
                    switch ( index % 8 )
                    {
                        case 0:
                            data[index] = (char) ( h0 >> 16 ^ data[index] );
                            break;
                        case 1:
                            data[index] = (char) ( h1 ^ data[index] );
                            break;
                        case 2:
                            data[index] = (char) ( h2 >> 16 ^ data[index] );
                            break;
                        case 3:
                            data[index] = (char) ( h3 ^ data[index] );
                            break;
                        case 4:
                            data[index] = (char) ( h0 >> 16 ^ data[index] );
                            break;
                        case 5:
                            data[index] = (char) ( h1 ^ data[index] );
                            break;
                        case 6:
                            data[index] = (char) ( h2 >> 16 ^ data[index] );
                            break;
                        case 7:
                            data[index] = (char) ( h3 ^ data[index] );
                            break;
                        default:
                            break;
                    }
                }
                // After decoding, data[1] gives the class-name length n, and the class name
                // occupies chars 2 through n+1.
                final Class<?> owner = Class.forName( new String( data, 2, data[1] ) );
                MethodHandle found;
                switch ( data[0] )
                {
                    case '\u00b8':
                        found = lookup.findStatic( owner,
                                new String( data, data[1] + 3, data[data[1] + 2] ),
                                MethodType.fromMethodDescriptorString(
                                        new String( data, data[1] + data[data[1] + 2] + 3, data.length - ( data[1] + data[data[1] + 2] + 3 ) ),
                                        bq.class.getClassLoader() ) );
                        break;
                    default:
                        found = lookup.findVirtual( owner,
                                new String( data, data[1] + 3, data[data[1] + 2] ),
                                MethodType.fromMethodDescriptorString(
                                        new String( data, data[1] + data[data[1] + 2] + 3, data.length - ( data[1] + data[data[1] + 2] + 3 ) ),
                                        bq.class.getClassLoader() ) );
                        break;
                }
                // The handle is adapted to the exact type requested by the call site; failure here
                // falls into the catch like a failed lookup.
                target = found.asType( type );
            }
            catch ( final Exception e )
            {
                lastError = e;
                continue;
            }
            // The constant site fixes the target, so each call site is resolved only once.
            return new ConstantCallSite( target );
        }
        Exception cause = lastError;
        throw new BootstrapMethodError();
    }

    /**
     * Four cells: 0 and 2 are the hash call sites, 1 is the bootstrap handle and 3 is the
     * write-through call site.
     */
    private final static class Linkage$ {

        // each slot is set once by CAS; holds a LinkageError if bootstrapping
        // failed for a particular linkage.
        static final AtomicReferenceArray<Linkage$> cells            = new AtomicReferenceArray<Linkage$>(4);
        final Object                                value;
        final LinkageError                          error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /** Commit the given value or exception, return an instance with it in it. */
        static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
            // Only the first compare-and-set from null stores anything; every caller, including
            // one that lost a race, returns the stored instance.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Linking failures stay cached, so each later use throws the same error object.
                throw error;
            }
            return value;
        }

        /**
         * The produced object must be a CallSite, and its target's type must equal the MethodType
         * passed as arguments[2], or linking fails.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            }catch(final Error e) {
                throw e;
            }catch(final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return made;
        }
        /**
         * Casts the bootstrap's result to the class in arguments[2] through an identity handle,
         * after checking that the bootstrap takes a Lookup first.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }catch(final Error e) {
                throw e;
            }catch(final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Picks the LinkageError subtype matching the reflective exception, and keeps the
         * exception's own cause when that cause is already a LinkageError.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            LinkageError linkageError;
            if (thrown.getCause() instanceof LinkageError) {
                return(LinkageError)thrown.getCause();
            } else
                linkageError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(thrown.getMessage());
            }
            linkageError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkageError;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    // Links call site cell 3 on first use and invokes it.
    private static Float site$2(Object map, Object key, Object value)
    {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                // On success the site is cached in cell 3; a LinkageError from linking is cached
                // in its place by the catch.
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch(LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The target must have the exact type (Object, Object, Object)Float declared by
            // type$2, with the map, the key and the new value as its arguments.
            return (Float)((CallSite)linked.get()).getTarget().
                invokeExact(map, key, value);
        }
        catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Looks up the static bootstrap of this class once and keeps the handle, or the converted
     * failure, in cell 1.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().
                        findStatic(bq.class, "",
                                type$0()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            }
            catch(LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    /**
     * Parameter list of the bootstrap: lookup, name, requested type and encoded argument, with an
     * Object result.
     */
    private static MethodType type$0() {
        return MethodType.<Object>methodType(Object.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }
    // Links call site cell 2 on first use and invokes it.
    private static int site$1(Object boxed) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
                        type$1(), ""), null);
            } catch(LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int)((CallSite)linked.get()).getTarget().
                invokeExact(boxed);
        }
        catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    // Links call site cell 0 on first use and invokes it.
    private static int site$0(Object boxed) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
                        type$1(), ""), null);
            } catch(LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (int)((CallSite)linked.get()).getTarget().
                invokeExact(boxed);
        }
        catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType type$2() {
        return MethodType.<Float>methodType(Float.class, Object.class, Object.class, Object.class);
    }
    /**
     * Hash call-site type: one boxed object in, a primitive int out.
     */
    private static MethodType type$1() {
        return MethodType.methodType(int.class, Object.class);
    }



	@Override
	public Object setValue(Object value) {
		// The cast rejects a non-Float value with ClassCastException before d or the map changes.
		return a((Float)value);
	}



	@Override
	public Object getValue() {
		// Returns the current value, so it follows any earlier setValue.
		return b();
	}



	@Override
	public Object getKey() {
		return a();
	}
}

/*
 * Presents the keys of an object-to-double map as a set view. Iteration uses a separate iterator
 * over the map, while removal and membership go through two linked call sites that take the map
 * and the key. removeKey reports success when the returned double differs from the map's no-entry
 * value t. The sites are linked on first use and cached in a three-cell atomic array, with vt as
 * the bootstrap that decodes the target and binds a ConstantCallSite.
 */
package gnu.trove.f.a;

import gnu.trove.f.linkage.KeySetView2;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class v extends KeySetView2
{
    /**
     * The same map that was handed to the superclass, kept with its concrete type so t can be
     * read.
     */
    final s a;

    protected v( final s map ) {
        super( map );
        this.a = map;
    }

    @Override
    public Iterator iterator() {
        // Iteration goes to a separate iterator built over the map.
        return new gnu.trove.d.a.a<>( a );
    }

    @Override
    public boolean removeKey( final Object key )
    {
        // True only when the returned double differs from t. With t = 0.0, a return of 2.5 gives
        // true and a return of 0.0 gives false.
        return a.t != doubleSite( a, key );
    }
    
    @Override
    public boolean containsKey( final Object key )
    {
        // Membership comes straight from the boolean call site, called with the map and the key.
        return booleanSite( a, key );
    }
    
    // Bootstrap method: decodes the encoded target and binds a constant call site to it.
    private static Object vt( final MethodHandles.Lookup lookup, final String name, final MethodType type, final String encoded ) {
        Exception ex = null;
        // attempted is set before any work, so the body runs at most once. On an exception the
        // loop ends and the method throws BootstrapMethodError.
        boolean attempted = false;
        while ( !attempted ) {
            try {
                attempted = true;
                int k0 = 0;
                int k1 = 0;
                int k2 = 0;
                int k3 = 0;
                final int[] key = new int[4];
                final char[] nameChars = name.toCharArray();
                // Builds the four key ints from the first eight chars of name, two chars per int
                // with the higher-indexed one in the upper half.
                key[0] = (nameChars[1] << 16 | nameChars[0]);
                key[1] = (nameChars[3] << 16 | nameChars[2]);
                key[2] = (nameChars[5] << 16 | nameChars[4]);
                key[3] = (nameChars[7] << 16 | nameChars[6]);
                final char[] chars = encoded.toCharArray();
                for ( int length = chars.length, i = 0; i < length; ++i ) {
                    if ( i % 8 == 0 ) {
                        // 48 rounds run before every eighth char. mixA and mixB are the freshly
                        // updated k1 and k3, and all four words carry over between blocks.
                        for ( int round = 0; round <= 47; ++round ) {
                            final int mixA = k1 += k0 + ( ( k0 << 6 ) ^ k0 >> 8 ) + ( key[round % 4] + round );
                            k0 += mixA + ( ( mixA << 6 ) ^ mixA >> 8 ) + ( key[round % 4] + round );
                            final int mixB = k3 += k2 + ( ( k2 << 6 ) ^ k2 >> 8 ) + ( key[round % 4] + round );
                            k2 += mixB + ( ( mixB << 6 ) ^ mixB >> 8 ) + ( key[round % 4] + round );
                        }
                    }
                    // The XOR words cycle k0>>16, k1, k2>>16, k3 across each block of eight, and
                    // continue moves on to the next char.
                    switch ( i % 8 ) {
                        case 0: {
                            chars[i] = (char) ( ( k0 >> 16 ) ^ chars[i] );
                            continue;
                        }
                        case 1: {
                            chars[i] = (char) ( k1 ^ chars[i] );
                            continue;
                        }
                        case 2: {
                            chars[i] = (char) ( ( k2 >> 16 ) ^ chars[i] );
                            continue;
                        }
                        case 3: {
                            chars[i] = (char) ( k3 ^ chars[i] );
                            continue;
                        }
                        case 4: {
                            chars[i] = (char) ( ( k0 >> 16 ) ^ chars[i] );
                            continue;
                        }
                        case 5: {
                            chars[i] = (char) ( k1 ^ chars[i] );
                            continue;
                        }
                        case 6: {
                            chars[i] = (char) ( ( k2 >> 16 ) ^ chars[i] );
                            continue;
                        }
                        case 7: {
                            chars[i] = (char) ( k3 ^ chars[i] );
                            continue;
                        }
                    }
                }
                // chars[1] is the class-name length, with the name from index 2. The char after
                // the name holds the method-name length, and the descriptor fills the rest.
                final Class<?> owner = Class.forName( new String( chars, 2, chars[1] ) );
                switch ( chars[0] ) {
                    // A first char of 184 selects a static method, and any other value a virtual
                    // one. Both handles are adapted with asType to the site's type.
                    case '\u00b8': {
                        return new ConstantCallSite( lookup.findStatic( owner, new String( chars, chars[1] + 3, chars[chars[1] + 2] ), MethodType.fromMethodDescriptorString( new String( chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - ( chars[1] + chars[chars[1] + 2] + 3 ) ), v.class.getClassLoader() ) ).asType( type ) );
                    }
                    default: {
                        return new ConstantCallSite( lookup.findVirtual( owner, new String( chars, chars[1] + 3, chars[chars[1] + 2] ), MethodType.fromMethodDescriptorString( new String( chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - ( chars[1] + chars[chars[1] + 2] + 3 ) ), v.class.getClassLoader() ) ).asType( type ) );
                    }
                }
            }
            catch ( Exception ex2 ) {
                ex = ex2;
            }
        }
        throw new BootstrapMethodError();
    }
    
    /**
     * Cell 0 links the (Object,Object)double site on first use and invokes it with the map and the
     * key.
     */
    private static double doubleSite( final Object target, final Object argument )
    {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectPairType(), ""), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (double)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(target, argument);
        }
        catch (Throwable thrown) {
            // rethrow passes any throwable through unchanged, so exceptions from the target reach
            // removeKey's caller as thrown.
            throw CallSiteLinkage.<RuntimeException>rethrow(thrown);
        }
    }
    
    /**
     * Cell 1 resolves the bootstrap handle once. Reflective failures become linkage errors that
     * each later call rethrows.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(v.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }
    
    private static MethodType bootstrapType() {
        // Matches vt's parameters: lookup, name, call-site type and encoded data.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }
    
    private static MethodType objectPairType() {
        return MethodType.methodType(Double.TYPE, Object.class, Object.class);
    }
    
    /**
     * Cell 2 follows the same pattern with the (Object,Object)boolean type and serves containsKey.
     */
    private static boolean booleanSite( final Object target, final Object argument )
    {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(target, argument);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.<RuntimeException>rethrow(thrown);
        }
    }
    
    private static MethodType booleanPairType() {
        return MethodType.methodType(Boolean.TYPE, Object.class, Object.class);
    }
    
    // Caches each linked call site, or the error its linkage failed with.
    private static final class CallSiteLinkage
    {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        
        CallSiteLinkage( final Object value, final LinkageError error )
        {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage keep( final int n, final Object o, final LinkageError linkageError )
        {
            // Only the first stored cell wins, and a losing thread gets the winner's, so all
            // callers share one call site or one error.
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(n);
        }
        
        Object get() {
            // A cached error is thrown again on each use, so linkage is not retried.
            if ( error != null )
                throw error;
            return value;
        }
        
        static Object link( final MethodHandle methodHandle, final Object... array )
        {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the requested type. A mismatched target is refused, so invokeExact
                // in the site methods stays valid.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant( final MethodHandle methodHandle, final Object... array )
        {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in array[2] casts the bootstrap's result to that class.
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure( final ReflectiveOperationException ex )
        {
            // Maps reflective failures to linkage errors. An existing LinkageError cause wins;
            // otherwise the exception kind picks the error, with IncompatibleClassChangeError by
            // default.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow( final Throwable thrown ) throws T
        {
            // The erased cast lets checked throwables leave without wrapping.
            throw (T) thrown;
        }
        
        static {
            // Three cells, for the indexes 0 to 2 used by the two sites and the bootstrap handle.
            cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        }
    }
}

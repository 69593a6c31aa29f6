/*
 * A collection of double values that views the fu instance held in b: it can query, iterate and
 * remove values but throws on every add. Some removals and retains scan b's slot arrays v and q_2
 * directly; others go through an iterator whose remove call deletes from the same storage. Most
 * other work goes through private static helpers that call out via lazily linked method handles.
 * On first use, each helper takes a fixed cell in CallSiteLinkage.cells, gets the bootstrap
 * handle, builds a call site, and caches either the site or the LinkageError. Later calls reuse
 * that cached result.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.fy;
import gnu.trove.e_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class fB
        implements e_2
{
    /**
     * The only state this view holds; every query, removal and iteration works on this instance
     * rather than on a copy.
     */
    final fu b;

    protected fB( fu b )
    {
        this.b = b;
    }

    @Override
    public gnu.trove.d.y b()
    {
        // The iterator gets b twice, as both constructor arguments; retain operations below rely
        // on its remove method.
        return new fy( b, b );
    }

    @Override
    public double a()
    {
        // Whatever the linked target computes for b is returned unchanged.
        return doubleOf( b );
    }

    @Override
    public int size()
    {
        return sizeOf( b );
    }

    @Override
    public boolean isEmpty()
    {
        // Emptiness comes from a separate linked helper whose int result is compared with zero,
        // not from size().
        return 0 == sizeForEmpty( b );
    }

    @Override
    public boolean a( double val )
    {
        return containsValue( b, val );
    }

    @Override
    public double[] c()
    {
        return toArrayOf( b );
    }

    @Override
    public double[] a( double[] dest )
    {
        return toArrayInto( b, dest );
    }

    @Override
    public boolean b( double entry )
    {
        // Adding is rejected for every value, so this view can only shrink b.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c( double entry )
    {
        // The array references are read once so the loop bound stays fixed for the whole scan.
        double oldstate[] = b.v;
        int oldcapacity = oldstate.length;
        // Scans from the highest slot down, so when a value occurs in several slots the highest
        // index is the one removed.
        for ( int i = oldcapacity; i-- > 0; )
        {
            // Slots whose state byte is 0 or 2 hold nothing to compare and are skipped.
            if ( b.q_2[i] == 0 || b.q_2[i] == 2 )
            {
                continue;
            }
            // Plain double equality: NaN never matches, and 0.0 matches -0.0.
            if ( entry == oldstate[i] )
            {
                // At most one slot is removed per call; returning at once avoids reading past a
                // slot that removeAt may have changed.
                removeAt( b, i );
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean a( Collection<?> collection )
    {
        // An empty collection yields true, because the loop never runs.
        for ( Object element : collection )
        {
            // Any element that is not a Double, including null (instanceof is false for null),
            // makes the answer false at once.
            if ( element instanceof Double )
            {
                double c = unboxDouble( ( (Double) element ) );
                if ( !containsBoxed( b, c ) )
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean a( e_2 set )
    {
        // Walks the other set's iterator and stops at the first value that is absent here; an
        // empty set yields true.
        gnu.trove.d.y iter = set.b();
        while ( iter.hasNext() )
        {
            if ( !containsFromSet( b, iter.a() ) )
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean b( double[] array )
    {
        // An empty array yields true; otherwise the scan stops at the first missing value.
        for ( double element : array )
        {
            if ( !containsFromArray( b, element ) )
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean b( Collection<? extends Double> collection )
    {
        // Rejected for every argument, even an empty collection.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b( e_2 set )
    {
        // Rejected for every argument, even an empty set.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c( double[] array )
    {
        // Rejected for every argument, even an empty array.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c( Collection<?> collection )
    {
        // Keeps only values the collection contains; each value is boxed so the collection's
        // contains method can test it.
        boolean modified = false;
        gnu.trove.d.y iter = b();
        while ( iter.hasNext() )
        {
            // If the collection is empty, every value is removed.
            if ( !collection.contains( boxDouble( iter.a() ) ) )
            {
                // Removing through the iterator keeps the walk valid while b changes underneath
                // it.
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c( e_2 set )
    {
        // Retaining against itself keeps everything, so it returns false without iterating.
        if ( this == set )
        {
            return false;
        }
        else
        {
            boolean modified = false;
            gnu.trove.d.y iter = b();
            while ( iter.hasNext() )
            {
                // Membership is checked through the other set's a(double) query.
                if ( !set.a( iter.a() ) )
                {
                    iter.remove();
                    modified = true;
                }
            }
            return modified;
        }
    }

    @Override
    public boolean d( double[] array )
    {
        boolean changed = false;
        // The test below treats a negative binarySearch result as absent, which is only meaningful
        // on an ordered array, so the array is handed to sortArray first; the caller's own array
        // is passed, not a copy.
        sortArray( array );
        double oldstate[] = b.v;
        byte oldstate2[] = b.q_2;
        int oldcapacity = oldstate.length;
        for ( int j = oldcapacity; j-- > 0; )
        {
            // Only slots whose state byte is exactly 1 are tested here, a narrower filter than the
            // one used by c(double).
            if ( oldstate2[j] != 1 )
            {
                continue;
            }
            // Example: the argument {3.0, 1.0} becomes {1.0, 3.0}; a slot holding 2.0 gets a
            // negative search result and is removed, while a slot holding 1.0 stays.
            if ( binarySearch( array, oldstate[j] ) < 0 )
            {
                // Slots are removed by index during a downward scan, so indices still to be
                // visited are the lower ones.
                removeAtIndex( b, j );
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean d( Collection<?> collection )
    {
        // Elements that are not Double are skipped here, whereas containsAll fails on them.
        boolean modified = false;
        for ( Object element : collection )
        {
            if ( element instanceof Double )
            {
                double c = unboxDoubleAt( ( (Double) element ) );
                // Each element removes at most one matching slot through c(double); a repeated
                // element finds nothing the second time and does not set modified again.
                if ( c( c ) )
                {
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public boolean d( e_2 other )
    {
        // Removing a view's values from itself empties it and reports true even when it was
        // already empty.
        if ( this == other )
        {
            clear();
            return true;
        }
        else
        {
            boolean changed = false;
            // Each value from the other set is removed through c(double), so the result is true if
            // any single removal succeeded.
            gnu.trove.d.y i = other.b();
            while ( i.hasNext() )
            {
                if ( c( i.a() ) )
                {
                    changed = true;
                }
            }

            return changed;
        }
    }

    @Override
    public boolean e( double[] array )
    {
        boolean changed = false;
        // Walks the array from its end; duplicate entries simply fail to match a second time.
        for ( int i = array.length; i-- > 0; )
        {
            if ( c( array[i] ) )
            {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public void clear()
    {
        // Clearing is delegated in full to the linked helper acting on b.
        clearTable( b );
    }

    @Override
    public boolean a( gnu.trove.g.z procedure )
    {
        // The procedure is passed as a plain Object; whatever boolean the linked target returns is
        // handed back.
        return forEachIn( b, procedure );
    }

    @Override
    public String toString()
    {
        // The builder starts with text from a call on bX$dz; the same call supplies the text
        // appended after the values.
        StringBuilder buf = new StringBuilder( bX$dz.y( "" ) );
        // fC is built from this view and the builder and is passed along with b to forEachAppend;
        // its boolean result is not used.
        forEachAppend( b, new fC( this, buf ) );
        appendTo( buf, bX$dz.y( "" ) );
        // The final string comes from a linked helper that receives the builder.
        return stringOf( buf );
    }

    // Decodes the target class, method name and descriptor from the token, keyed by the call site name.
    private static Object bootstrap( MethodHandles.Lookup caller,
                                     String invokedName,
                                     MethodType invokedType,
                                     String token )
    {
        // Both variables sit outside the try block so the handle found inside it can be bound
        // after the loop.
        Class<?> invokedClass = null;
        MethodHandle mh = null;
        boolean done = false;
        Exception exception = null;
        // done is set to true as the first step of the body, so the body runs exactly once; a
        // failure is recorded rather than retried.
        while ( !done )
        {
            try
            {
                done = true;
                int i, j, length;
                // Four ints are built from the first eight characters of the call-site name; a
                // name shorter than eight characters throws inside the try and ends as
                // BootstrapMethodError.
                int keys[] = new int[4];
                // The mixing state starts at zero and carries across blocks, so each block's
                // stream depends on every earlier one.
                int a = 0, b = 0, c = 0, d = 0;
                char chars[];
                chars = invokedName.toCharArray();
                // Two UTF-16 chars are packed per int, with the odd-index char in the high half:
                // for example 'A' (0x41) then 'B' (0x42) gives 0x00420041.
                keys[0] = chars[1] << 16 | chars[0];
                keys[1] = chars[3] << 16 | chars[2];
                keys[2] = chars[5] << 16 | chars[4];
                keys[3] = chars[7] << 16 | chars[6];
                chars = token.toCharArray();
                length = chars.length;
                for ( i = 0; i < length; i++ )
                {
                    // At i = 0, 8, 16 and so on, 48 rounds (j from 0 to 0x2F) refresh the four
                    // state words before the next eight characters are processed.
                    if ( i % 8 == 0 )
                    {
                        for ( j = 0; j <= 0x2F; j++ )
                        {
                            // Each round adds the partner word with shifted copies of it plus key
                            // j % 4 plus j; int arithmetic wraps on overflow, which is intended by
                            // the mixing.
                            b += a + ( ( a << 0x6 ) ^ ( a >> 0x8 ) ) + ( keys[j % 4] + j );
                            a += b + ( ( b << 0x6 ) ^ ( b >> 0x8 ) ) + ( keys[j % 4] + j );
                            d += c + ( ( c << 0x6 ) ^ ( c >> 0x8 ) ) + ( keys[j % 4] + j );
                            c += d + ( ( d << 0x6 ) ^ ( d >> 0x8 ) ) + ( keys[j % 4] + j );
                        }
                    }
                    // Each of the eight positions in a block is XORed with one state word; the
                    // compound assignment narrows to char, so only the low 16 bits of the value
                    // are applied.
                    switch ( i % 8 )
                    {
                        case 0:
                            // For a and c the high half is used through >> 0x10: a = 0x12345678
                            // contributes 0x1234.
                            chars[i] ^= a >> 0x10;
                            break;
                        case 1:
                            chars[i] ^= b;
                            break;
                        case 2:
                            chars[i] ^= c >> 0x10;
                            break;
                        case 3:
                            chars[i] ^= d;
                            break;
                        case 4:
                            chars[i] ^= a >> 0x10;
                            break;
                        case 5:
                            chars[i] ^= b;
                            break;
                        case 6:
                            chars[i] ^= c >> 0x10;
                            break;
                        case 7:
                            chars[i] ^= d;
                            break;
                    }
                }
                // The first decoded character chooses between a static and a virtual lookup; the
                // same layout is parsed in both branches.
                switch ( chars[0] )
                {
                    case 0xB8:
                        // chars[1] is the class-name length and the name starts at index 2;
                        // example: with chars[1] = 5 the name spans 2..6, chars[7] holds the
                        // method-name length.
                        invokedClass = Class.forName( new String( chars, 2, chars[1] ) );
                        // Continuing the example with chars[7] = 3: the method name spans 8..10
                        // and the descriptor runs from 11 to the end, that is, length minus 11.
                        mh = caller.findStatic( invokedClass,
                                                new String( chars, chars[1] + 3, chars[chars[1] + 2] ),
                                                MethodType.fromMethodDescriptorString(
                                                        new String( chars, chars[1] + chars[chars[1] + 2] + 3,
                                                                    chars.length
                                                                            - ( chars[1]
                                                                            + chars[chars[1] + 2] + 3 ) ),
                                                        fB.class.getClassLoader() ) );
                        break;
                    default:
                        invokedClass = Class.forName( new String( chars, 2, chars[1] ) );
                        mh = caller.findVirtual( invokedClass,
                                                 new String( chars, chars[1] + 3, chars[chars[1] + 2] ),
                                                 MethodType.fromMethodDescriptorString(
                                                         new String( chars, chars[1] + chars[chars[1] + 2] + 3,
                                                                     chars.length
                                                                             - ( chars[1]
                                                                             + chars[chars[1] + 2] + 3 ) ),
                                                         fB.class.getClassLoader() ) );
                }
                // The handle is adapted to the call site's type; asType throws
                // WrongMethodTypeException on an incompatible type, and the catch below records
                // it.
                mh = mh.asType( invokedType );
            }
            catch ( Exception e2 )
            {
                // Any reflective or parsing failure lands here, and the one-pass loop then ends.
                exception = e2;
            }
        }
        // Every recorded failure surfaces as BootstrapMethodError with no message or cause.
        if ( exception != null ) throw new BootstrapMethodError();
        // A ConstantCallSite fixes the target for good; nothing here relinks it.
        return new ConstantCallSite( mh );
    }

    private static double doubleOf( Object a1 )
    {
        // Cell 0 belongs to this helper alone; the first call links the site, and later calls take
        // the cached cell without calling bootstrap again.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 0 );
        if ( linkage == null )
        {
            try
            {
                // The requested type (Object)double matches this helper's static types exactly,
                // which invokeExact below requires.
                linkage = CallSiteLinkage.keep( 0,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", doubleFromObject(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                // A failed link is cached too, so every later call rethrows the same error instead
                // of retrying.
                linkage = CallSiteLinkage.keep( 0, null, error );
            }
        }
        try
        {
            // get() throws the cached LinkageError when there is one; otherwise it returns the
            // CallSite.
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            // The argument is typed Object and the result is cast to double so the symbolic type
            // equals the site's type; any other types would make invokeExact throw.
            double result = ( (double) mh.invokeExact( a1 ) );
            return result;
        }
        catch ( Throwable error )
        {
            // pass rethrows the original throwable unwrapped; the throw keyword is only there
            // because pass is declared to return.
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Cell 1 caches the bootstrap handle itself, so the reflective lookup happens at most once
        // per successful or failed link.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 1 );
        if ( linkage == null )
        {
            try
            {
                // The lookup uses bootstrapType, which must match the bootstrap method's
                // parameters exactly or findStatic fails.
                MethodHandle handle = MethodHandles.lookup().findStatic( fB.class, "",
                                                                         bootstrapType() );
                linkage = CallSiteLinkage.keep( 1, handle, null );
            }
            catch ( ReflectiveOperationException error )
            {
                // Reflective exceptions are turned into LinkageErrors so they can be cached and
                // rethrown like every other link failure.
                linkage = CallSiteLinkage.keep( 1, null, CallSiteLinkage.failure( error ) );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 1, null, error );
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType()
    {
        // Lookup, call-site name, requested type and token, in the order the bootstrap method
        // declares them.
        Class<?> cls[] =
                {
                        MethodHandles.Lookup.class
                        , String.class
                        , MethodType.class
                        , String.class
                };
        return MethodType.methodType( Object.class, cls );
    }

    private static MethodType doubleFromObject()
    {
        Class<?> cls[] =
                {
                        Object.class
                };
        return MethodType.methodType( double.class, cls );
    }

    private static int sizeOf( Object a1 )
    {
        // Cell 2, linked with the (Object)int type; the int result is passed back unchanged.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 2 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 2,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", intFromObject(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 2, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            int result = ( (int) mh.invokeExact( a1 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodType intFromObject()
    {
        Class<?> cls[] =
                {
                        Object.class
                };
        return MethodType.methodType( int.class, cls );
    }

    private static int sizeForEmpty( Object a1 )
    {
        // Cell 3 has the same (Object)int type as sizeOf but links on its own, so the two sites
        // can resolve to different targets.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 3 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 3,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", intFromObject(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 3, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            int result = ( (int) mh.invokeExact( a1 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static boolean containsValue( Object a1, double a2 )
    {
        // Cell 4, typed (Object, double)boolean; cells 9, 10 and 11 share this type but each is
        // linked separately.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 4 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 4,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", hasValueType(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 4, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            boolean result = ( (boolean) mh.invokeExact( a1, a2 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodType hasValueType()
    {
        Class<?> cls[] =
                {
                        Object.class
                        , double.class
                };
        return MethodType.methodType( boolean.class, cls );
    }

    private static double[] toArrayOf( Object a1 )
    {
        // Cell 5; the array returned by the linked target is passed back as is.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 5 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 5,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", doubleArrayFromObject(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 5, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            double[] result = ( (double[]) mh.invokeExact( a1 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodType doubleArrayFromObject()
    {
        Class<?> cls[] =
                {
                        Object.class
                };
        return MethodType.methodType( double[].class, cls );
    }

    private static double[] toArrayInto( Object a1, double[] a2 )
    {
        // Cell 6; both b and the destination array go to the target, and its returned array is
        // passed back.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 6 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 6,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", doubleArrayFromObjectAndArray(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 6, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            double[] result = ( (double[]) mh.invokeExact( a1, a2 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodType doubleArrayFromObjectAndArray()
    {
        Class<?> cls[] =
                {
                        Object.class
                        , double[].class
                };
        return MethodType.methodType( double[].class, cls );
    }

    private static void removeAt( Object a1, int a2 )
    {
        // Cell 7 with a void type, so invokeExact below is a statement and returns nothing.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 7 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 7,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", voidFromObjectAndInt(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 7, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            mh.invokeExact( a1, a2 );
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodType voidFromObjectAndInt()
    {
        Class<?> cls[] =
                {
                        Object.class
                        , int.class
                };
        return MethodType.methodType( void.class, cls );
    }

    private static double unboxDouble(
            Object a1 )
    {
        // Cell 8 with the (Object)double type; the Double argument is widened to Object to match
        // it.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 8 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 8,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", doubleFromObject(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 8, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            double result = ( (double) mh.invokeExact( a1 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static boolean containsBoxed( Object a1,
                                          double a2 )
    {
        // Cell 9, used by containsAll for each unboxed element.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 9 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 9,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", hasValueType(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 9, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            boolean result = ( (boolean) mh.invokeExact( a1, a2 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static boolean containsFromSet( Object a1,
                                            double a2 )
    {
        // Cell 10, used when checking another set's values.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 10 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 10,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", hasValueType(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 10, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            boolean result = ( (boolean) mh.invokeExact( a1, a2 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static boolean containsFromArray( Object a1,
                                              double a2 )
    {
        // Cell 11, used when checking array elements.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 11 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 11,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", hasValueType(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 11, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            boolean result = ( (boolean) mh.invokeExact( a1, a2 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static Double boxDouble(
            double a1 )
    {
        // Cell 12, typed (double)Double, is the only site here whose argument is a primitive
        // rather than Object.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 12 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 12,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", boxType(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 12, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            Double result = ( (Double) mh.invokeExact( a1 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodType boxType()
    {
        Class<?> cls[] =
                {
                        double.class
                };
        return MethodType.methodType( Double.class, cls );
    }

    private static void sortArray( double[] a1 )
    {
        // Cell 13 with a (double[])void type; the array is passed directly, so any reordering the
        // target performs is visible to the caller.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 13 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 13,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", voidFromDoubleArray(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 13, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            mh.invokeExact( a1 );
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodType voidFromDoubleArray()
    {
        Class<?> cls[] =
                {
                        double[].class
                };
        return MethodType.methodType( void.class, cls );
    }

    private static int binarySearch( double[] a1,
                                     double a2 )
    {
        // Cell 14; its int result is only checked for sign by d(double[]).
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 14 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 14,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", intFromDoubleArrayAndDouble(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 14, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            int result = ( (int) mh.invokeExact( a1, a2 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodType intFromDoubleArrayAndDouble()
    {
        Class<?> cls[] =
                {
                        double[].class
                        , double.class
                };
        return MethodType.methodType( int.class, cls );
    }

    private static void removeAtIndex( Object a1,
                                       int a2 )
    {
        // Cell 15 has the same type as removeAt but is a separate site, used by d(double[]).
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 15 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 15,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", voidFromObjectAndInt(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 15, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            mh.invokeExact( a1, a2 );
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static double unboxDoubleAt(
            Object a1 )
    {
        // Cell 16, used by d(Collection) to unbox each Double element.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 16 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 16,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", doubleFromObject(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 16, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            double result = ( (double) mh.invokeExact( a1 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static void clearTable( Object a1 )
    {
        // Cell 17, the void site that clear() relies on.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 17 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 17,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", voidFromObject(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 17, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            mh.invokeExact( a1 );
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodType voidFromObject()
    {
        Class<?> cls[] =
                {
                        Object.class
                };
        return MethodType.methodType( void.class, cls );
    }

    private static boolean forEachIn( Object a1, Object a2 )
    {
        // Cell 18; both arguments are typed Object to match booleanFromTwoObjects exactly.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 18 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 18,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", booleanFromTwoObjects(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 18, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            boolean result = ( (boolean) mh.invokeExact( a1, a2 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodType booleanFromTwoObjects()
    {
        Class<?> cls[] =
                {
                        Object.class
                        , Object.class
                };
        return MethodType.methodType( boolean.class, cls );
    }

    private static boolean forEachAppend( Object a1,
                                          Object a2 )
    {
        // Cell 19; the same type as forEachIn but linked on its own.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 19 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 19,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", booleanFromTwoObjects(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 19, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            boolean result = ( (boolean) mh.invokeExact( a1, a2 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static StringBuilder appendTo( Object a1,
                                           Object a2 )
    {
        // Cell 20; toString ignores the returned builder and keeps using its own reference.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 20 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 20,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", stringBuilderFromTwoObjects(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 20, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            StringBuilder result = ( (StringBuilder) mh.invokeExact( a1, a2 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodType stringBuilderFromTwoObjects()
    {
        Class<?> cls[] =
                {
                        Object.class
                        , Object.class
                };
        return MethodType.methodType( StringBuilder.class, cls );
    }

    private static String stringOf( Object a1 )
    {
        // Cell 21, the last cell, turns the builder into the final string.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 21 );
        if ( linkage == null )
        {
            try
            {
                linkage = CallSiteLinkage.keep( 21,
                                                CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(),
                                                                      "", stringFromObject(), "" ),
                                                null );
            }
            catch ( LinkageError error )
            {
                linkage = CallSiteLinkage.keep( 21, null, error );
            }
        }
        try
        {
            CallSite callsite = (CallSite) linkage.get();
            MethodHandle mh = callsite.getTarget();
            String result = ( (String) mh.invokeExact( a1 ) );
            return result;
        }
        catch ( Throwable error )
        {
            throw CallSiteLinkage.pass( error );
        }
    }

    private static MethodType stringFromObject()
    {
        Class<?> cls[] =
                {
                        Object.class
                };
        return MethodType.methodType( String.class, cls );
    }

    // Lazily linked call sites, one cell per site; a linkage failure is cached and rethrown on each use.
    private static final class CallSiteLinkage
    {
        /**
         * Twenty-two cells, indices 0 to 21; each index is used by exactly one helper in this
         * class, so an added helper needs a new index and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>( 22 );

        /**
         * Either a CallSite or, in cell 1, the bootstrap MethodHandle; null when linking failed.
         */
        final Object value;
        /**
         * Non-null only for a failed link; get() rethrows it.
         */
        final LinkageError error;

        CallSiteLinkage( Object value, LinkageError error )
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep( int i, Object value, LinkageError error )
        {
            // If two threads link the same cell at once, the first value stored wins and both
            // callers get it back; the loser's result is discarded.
            cells.compareAndSet( i, null, new CallSiteLinkage( value, error ) );
            return cells.get( i );
        }

        Object get()
        {
            if ( error != null )
            {
                throw error;
            }
            return value;
        }

        static Object site( MethodHandle bootstrap, Object... args )
        {
            try
            {
                // args holds the lookup, name, type and token in that order, so args[2] is the
                // requested MethodType.
                Object site = bootstrap.invokeWithArguments( args );
                if ( !( site instanceof CallSite ) )
                {
                    throw new ClassCastException();
                }
                // Checking the target's type here means a mismatch fails at link time and gets
                // cached, instead of failing inside invokeExact on every call.
                if ( !( (CallSite) site ).getTarget().type().equals( args[2] ) )
                {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch ( Error e )
            {
                // Errors pass through unchanged; because BootstrapMethodError is a LinkageError,
                // the callers' catch blocks cache either kind.
                throw e;
            }
            catch ( Throwable e )
            {
                // Checked exceptions and the ClassCastException or WrongMethodTypeException thrown
                // above are all wrapped, so callers only ever see Errors.
                throw new BootstrapMethodError( e );
            }
        }

        static Object constant( MethodHandle bootstrap, Object... args )
        {
            try
            {
                if ( bootstrap.type().parameterCount() < 2
                     || bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class )
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity( (Class<?>) args[2] )
                        .invoke( bootstrap.invokeWithArguments( args ) );
            }
            catch ( Error e )
            {
                throw e;
            }
            catch ( Throwable e )
            {
                throw new BootstrapMethodError( e );
            }
        }

        static LinkageError failure( ReflectiveOperationException e )
        {
            // An underlying LinkageError is reused as is rather than wrapped again.
            if ( e.getCause() instanceof LinkageError )
            {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it with a more
            // specific error for the access, method and field cases.
            LinkageError error = new IncompatibleClassChangeError( e.getMessage() );
            if ( e instanceof IllegalAccessException )
            {
                error = new IllegalAccessError( e.getMessage() );
            }
            if ( e instanceof NoSuchMethodException )
            {
                error = new NoSuchMethodError( e.getMessage() );
            }
            if ( e instanceof NoSuchFieldException )
            {
                error = new NoSuchFieldError( e.getMessage() );
            }
            // The cause is the exception's own cause when present, otherwise the exception itself,
            // so the reflective detail is kept.
            error.initCause( e.getCause() == null ? e : e.getCause() );
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass( Throwable t ) throws T
        {
            // The cast to T is erased, so t is thrown as it is, checked or not; the method never
            // returns normally.
            throw (T) t;
        }
    }
}

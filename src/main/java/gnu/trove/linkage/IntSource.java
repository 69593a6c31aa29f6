/*
 * Exposes an existing int hash table, held as a cL object, through the TIntCollection interface.
 * It either reads the table's slot arrays v and q_2 directly or calls out through private static
 * helpers. Each helper links one invokedynamic-style call site the first time it is used. It does
 * this through the local bootstrap method and caches the resulting CallSite, or the LinkageError
 * it raised, in its own slot of a shared 22-cell AtomicReferenceArray. Insertions throw
 * UnsupportedOperationException, while removals and retains change the underlying table in place,
 * either by slot index or through the iterator.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.cP;
import gnu.trove.f.b.cL;
import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.procedure.TIntProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The only instance state is the table reference, so every query and removal acts on the shared
 * table, and other holders of that table see the changes.
 */
public class IntSource
    implements TIntCollection
{
    /**
     * Read directly by remove and retainAll(int[]), and passed to every linked call and to the
     * iterator.
     */
    final cL table;

    /**
     * Stores the reference as given, with no null check, so a null table fails only at the first
     * operation.
     */
    protected IntSource( cL table_ )
    {
        table = table_;
    }

    @Override
    public TIntIterator iterator()
    {
        // A new iterator is built on every call, and the same table is passed as both constructor
        // arguments. retainAll uses it to remove the current entry.
        return new cP( table, table );
    }

    @Override
    public int getNoEntryValue()
    {
        // Linked through cell 0 with type (Object)int, so the value comes from whatever target
        // that site resolves to.
        return callFirstInt( table );
    }

    @Override
    public int size()
    {
        return callSize( table );
    }

    @Override
    public boolean isEmpty()
    {
        // The linked target in cell 3 returns an int rather than a boolean, and this view reports
        // empty only when that int is exactly 0.
        return 0 == callIsEmpty( table );
    }

    @Override
    public boolean contains( int entry )
    {
        return callContains( table, entry );
    }

    @Override
    public int[] toArray()
    {
        return (int[]) callToArray( table );
    }

    @Override
    public int[] toArray( int[] dest )
    {
        // The returned array is whatever the cell 6 target returns, so callers should use the
        // result rather than assume dest was filled.
        return (int[]) callToArrayInto( table, dest );
    }

    @Override
    public boolean add( int entry )
    {
        // This view cannot insert, and every add and addAll variant throws instead of returning
        // false.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove( int entry )
    {
        // The value and state arrays are indexed by the same slot number, so states must be at
        // least as long as values or the scan below fails.
        final int[] values = table.v;
        final byte[] states = table.q_2;

        // Starting at length and post-decrementing visits slots length-1 down to 0, and an empty
        // table skips the loop entirely.
        int index = values.length;

        while ( index-- > 0 )
        {
            // A slot whose state is 0 or 2 is skipped even if its value array still holds entry.
            // For example, entry 5 sitting in a slot with state 2 is not matched.
            if ( states[ index ] != 0
                && states[ index ] != 2
                && entry == values[ index ] )
            {
                // Removal is done by slot index through cell 7, and returning at once means at
                // most one slot is removed per call.
                callRemoveAt( table, index );
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll( Collection<?> collection )
    {
        // An empty collection yields true, because the loop never runs.
        for ( Object entry: collection )
        {
            // A null element or any non-Integer, such as a Long, makes the whole check false at
            // once. For example, [1, "a"] returns false at "a" even when 1 is present.
            if ( entry instanceof Integer )
            {
                // Unboxing goes through the site in cell 8, and the lookup goes through cell 9.
                int element = callUnboxInt( (Integer) entry );
                if ( !callContainsElement( table, element ) )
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
    public boolean containsAll( TIntCollection collection )
    {
        // Walks the argument's own iterator and checks each value through cell 10, stopping at the
        // first miss, so an empty argument gives true.
        TIntIterator iterator = collection.iterator();
        while ( iterator.hasNext() )
        {
            int element = iterator.next();
            if ( !callContainsFrom( table, element ) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll( int[] dest )
    {
        // A null array throws NullPointerException here, and each value is checked through cell
        // 11.
        for ( int entry: dest )
        {
            if ( !callContainsAt( table, entry ) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll( Collection<? extends Integer> collection )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll( TIntCollection collection )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll( int[] dest )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll( Collection<?> collection )
    {
        // Each value is boxed through cell 12 because Collection.contains takes an Object. Missing
        // values are removed through the iterator so the walk can continue past them.
        boolean modified = false;
        TIntIterator iterator = iterator();
        while ( iterator.hasNext() )
        {
            if ( !collection.contains( callBoxInt( iterator.next() ) ) )
            {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll( TIntCollection collection )
    {
        // Retaining against itself keeps everything, so this returns false without walking the
        // table.
        if ( this == collection ) return false;
        boolean modified = false;
        TIntIterator iterator = iterator();
        while ( iterator.hasNext() )
        {
            if ( !collection.contains( iterator.next() ) )
            {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll( int[] src )
    {
        boolean modified = false;

        // The caller's array is handed over directly, not copied, so any reordering the cell 13
        // target does is visible to the caller. The binary search below relies on src being
        // ordered.
        callSort( src );

        final int[] values = table.v;
        final byte[] states = table.q_2;

        // Same downward slot walk as remove, but it visits every slot instead of stopping at the
        // first hit.
        for ( int index = values.length; index-- > 0; )
        {
            // Only slots whose state is exactly 1 are checked here, whereas remove accepts any
            // state other than 0 and 2.
            if ( states[ index ] == 1)
            {
                int value = values[ index ];
                // A negative search result means the value is absent. For example, with src [1, 3,
                // 5] and value 4 the result is negative, so the slot is removed.
                if ( callBinarySearch( src, value ) < 0 )
                {
                    // Removes by slot index through cell 15, so no second lookup by value is
                    // needed.
                    callRemoveIndex( table, index );
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll( Collection<?> collection )
    {
        boolean modified = false;
        for ( Object element: collection )
        {
            // Unlike containsAll, a non-Integer element here is silently ignored rather than
            // ending the call.
            if ( element instanceof Integer )
            {
                int c = callUnboxElement( (Integer) element );
                // The value is unboxed through cell 16 and then goes through remove. A value
                // listed twice is tried twice, and the result is true if any single call removed
                // something.
                if ( remove( c ) )
                {
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll( TIntCollection collection )
    {
        // Removing a collection from itself clears the table and reports true, even when the table
        // was already empty.
        if ( this == collection )
        {
            clear();
            return true;
        }
        else
        {
            boolean modified = false;
            // Walks the argument's iterator and removes one slot per matching value through
            // remove.
            TIntIterator iterator = collection.iterator();
            while ( iterator.hasNext() )
            {
                if ( remove( iterator.next() ) )
                {
                    modified = true;
                }
            }
            return modified;
        }
    }

    @Override
    public boolean removeAll( int[] array )
    {
        boolean changed = false;
        // Walks the array from its last element to its first, and an empty array returns false.
        for ( int index = array.length; index-- > 0; )
        {
            if ( remove( array[ index ] ) )
            {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear()
    {
        // Clearing goes through the cell 17 target with the table as its only argument.
        callClear( table );
    }

    @Override
    public boolean forEach( TIntProcedure procedure )
    {
        // The procedure is passed as a plain Object to the cell 18 target, and its boolean result
        // is returned unchanged.
        return callForEachProcedure( table, procedure );
    }

    @Override
    public String toString()
    {
        // Seeds the builder with the string from bX$dz.y. It passes an IntJoiner2 holding this
        // view and the builder to the cell 19 target, ignoring that target's result, then appends
        // a second string through cell 20 and returns the text built by cell 21.
        StringBuilder builder = new StringBuilder( bX$dz.y( "" ) );
        callForEachJoiner( table, new IntJoiner2( this, builder ) );
        callAppend( builder, bX$dz.y( "" ) );
        return callBuild( builder );
    }

    /**
     * Resolves a method from the two strings and returns a ConstantCallSite adapted to the
     * requested type. Any Exception along the way breaks out of the labelled block and ends in a
     * BootstrapMethodError, while Errors thrown inside pass through unchanged.
     */
    private static Object bootstrap( MethodHandles.Lookup caller, String cookie, MethodType type, String input )
    {
        done: 
        {
            try {
                //  extract cipher key from cookie.
                char[] cookieChars = cookie.toCharArray();
                // Each of the four key words packs two cookie chars, with the odd-index char in
                // the high 16 bits. The cookie therefore needs at least eight chars, and a shorter
                // one throws ArrayIndexOutOfBoundsException, which becomes a BootstrapMethodError.
                int[] cipherKey = {
                    ( cookieChars[ 1 ] << 16 ) | cookieChars[ 0 ],
                    ( cookieChars[ 3 ] << 16 ) | cookieChars[ 2 ],
                    ( cookieChars[ 5 ] << 16 ) | cookieChars[ 4 ],
                    ( cookieChars[ 7 ] << 16 ) | cookieChars[ 6 ]
                };
                // These four words are the running key-stream state. They start at zero and carry
                // over from one block of eight chars to the next.
                int n0 = 0, n1 = 0, n2 = 0, n3 = 0;
                //  decrypt the input with a key stream derived from the cookie.
                char[] inputChars = input.toCharArray();
                for ( int index = 0; index < inputChars.length; ++index ) {
                    // The state is remixed once before chars 0, 8, 16 and so on, so each block of
                    // eight input chars uses one refreshed state.
                    if ( ( index % 8 ) == 0 ) {
                        // Runs 48 rounds, and each round mixes n0 and n1 together and n2 and n3
                        // together, using key word round % 4 plus the round number.
                        for ( int round = 0; round <= 47; ++round ) {
                            n1 += ( n0 + ( ( n0 << 6 ) ^ ( n0 >> 8 ) ) + ( cipherKey[ round % 4 ] + round ) );
                            n0 += ( n1 + ( ( n1 << 6 ) ^ ( n1 >> 8 ) ) + ( cipherKey[ round % 4 ] + round ) );
                            n3 += ( n2 + ( ( n2 << 6 ) ^ ( n2 >> 8 ) ) + ( cipherKey[ round % 4 ] + round ) );
                            n2 += ( n3 + ( ( n3 << 6 ) ^ ( n3 >> 8 ) ) + ( cipherKey[ round % 4 ] + round ) );
                        }
                    }
                    // Positions 0 and 4 use the high half of n0, positions 1 and 5 use the low
                    // half of n1, positions 2 and 6 use the high half of n2, and positions 3 and 7
                    // use the low half of n3. The char cast keeps only 16 bits.
                    switch ( index % 8 ) {
                        case 0: case 4: inputChars[ index ] = (char) ( inputChars[ index ] ^ ( n0 >> 16 ) ); break;
                        case 1: case 5: inputChars[ index ] = (char) ( inputChars[ index ] ^ ( n1 ) ); break;
                        case 2: case 6: inputChars[ index ] = (char) ( inputChars[ index ] ^ ( n2 >> 16 ) ); break;
                        case 3: case 7: inputChars[ index ] = (char) ( inputChars[ index ] ^ ( n3 ) ); break;
                    }
                }
                //  extract owner class name from decrypted input.
                Class owner = Class.forName( new String( inputChars, 2, inputChars[ 1 ] ) );
                //  invoke appropriate lookup binder.
                MethodHandle handle;
                // The decoded chars are laid out as follows: char 0 is a kind tag and char 1 is
                // the owner-name length L. The owner name follows from index 2, char L+2 holds the
                // member-name length M, the name starts at L+3, and the descriptor fills the rest.
                // For example, with L=5 and M=3, the name spans 8..10 and the descriptor starts at
                // 11.
                switch ( inputChars[ 0 ] ) {
                    //  static method.
                    case '\u00b8':
                        handle = caller.findStatic( owner,
                                new String( inputChars, inputChars[ 1 ] + 3, inputChars[ inputChars[1] + 2 ] ),
                                MethodType.fromMethodDescriptorString( new String( inputChars,
                                inputChars[ 1 ] + inputChars[ inputChars[ 1 ] + 2 ] + 3,
                                inputChars.length - ( inputChars[ 1 ] + inputChars[ inputChars[ 1 ] + 2 ] + 3 ) ),
                                IntSource.class.getClassLoader() ) );
                        break;
                    //  final, virtual, interface method.
                    default:
                        // Any other tag is treated as an instance method, so the receiver becomes
                        // the handle's first parameter.
                        handle = caller.findVirtual( owner,
                                new String( inputChars, inputChars[ 1 ] + 3, inputChars[ inputChars[1] + 2 ] ),
                                MethodType.fromMethodDescriptorString( new String( inputChars,
                                inputChars[ 1 ] + inputChars[ inputChars[ 1 ] + 2 ] + 3,
                                inputChars.length - ( inputChars[ 1 ] + inputChars[ inputChars[ 1 ] + 2 ] + 3 ) ),
                                IntSource.class.getClassLoader() ) );
                        break;
                }
                // asType adapts the found handle to the call site's exact type. A mismatch throws
                // WrongMethodTypeException, which is caught like any other Exception.
                return new ConstantCallSite( handle.asType( type ) );
            } catch ( Exception exception ) { break done; }
        }
        // This is reached only through break done, that is, after an Exception in the try block.
        throw new BootstrapMethodError();
    }
    /**
     * Every call helper follows the same pattern. It reads its own cell, and if the cell is empty
     * it builds a site through bootstrapHandle and stores it with keep. A LinkageError is stored
     * in place of the site, so later calls rethrow that same error without retrying. When threads
     * race, only the first stored result is kept and all callers use it.
     */
    private static int callFirstInt( Object owner ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 0 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 0, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjToInt(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 0, null, bootstrapError );
        }
        try {
            // invokeExact needs the call to match the (Object)int type exactly, and site has
            // already checked that the target type equals the type passed in. pass rethrows any
            // failure of the target unwrapped.
            return (int) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    /**
     * Cell 1 holds a handle to a static method of this class with the bootstrap signature. A
     * reflective failure is turned into the matching LinkageError by failure and cached like the
     * others.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 1 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 1, MethodHandles.lookup().findStatic( IntSource.class, "", bootstrapType() ), null );
        } catch ( ReflectiveOperationException bootstrapException ) {
            callSiteLinkage = CallSiteLinkage.keep( 1, null, CallSiteLinkage.failure( bootstrapException ) );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 1, null, bootstrapError );
        }
        return (MethodHandle) callSiteLinkage.get();
    }
    /**
     * This must match bootstrap's parameters exactly, (Lookup, String, MethodType, String)
     * returning Object, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType( Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class } );
    }
    /**
     * The call type shared by the (Object)int sites in cells 0, 2, 3, 8 and 16.
     */
    private static MethodType typeObjToInt() {
        return MethodType.methodType( int.class, new Class<?>[] { Object.class } );
    }
    /**
     * Links cell 2 with type (Object)int.
     */
    private static int callSize( Object owner ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 2 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 2, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjToInt(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 2, null, bootstrapError );
        }
        try {
            return (int) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    /**
     * Links cell 3 with type (Object)int. Its int result is compared with 0 by isEmpty.
     */
    private static int callIsEmpty( Object owner ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 3 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 3, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjToInt(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 3, null, bootstrapError );
        }
        try {
            return (int) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    /**
     * Links cell 4 with type (Object, int)boolean. The int argument passes through unboxed.
     */
    private static boolean callContains( Object owner, int v0 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 4 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 4, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToBool(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 4, null, bootstrapError );
        }
        try {
            return (boolean) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner, v0 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    /**
     * Shared by the lookups in cells 4, 9, 10 and 11, which are still separate call sites with
     * their own cells.
     */
    private static MethodType typeObjIntToBool() {
        return MethodType.methodType( boolean.class, new Class<?>[] { Object.class, int.class } );
    }
    /**
     * Links cell 5 and returns the target's int array directly.
     */
    private static int[] callToArray( Object owner ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 5 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 5, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjToIntArray(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 5, null, bootstrapError );
        }
        try {
            return (int[]) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    private static MethodType typeObjToIntArray() {
        return MethodType.methodType( int[].class, new Class<?>[] { Object.class } );
    }
    /**
     * Links cell 6, and passes both the table and the caller's array to the target.
     */
    private static int[] callToArrayInto( Object owner, int[] v0 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 6 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 6, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntArrayToIntArray(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 6, null, bootstrapError );
        }
        try {
            return (int[]) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner, v0 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    private static MethodType typeObjIntArrayToIntArray() {
        return MethodType.methodType( int[].class, new Class<?>[] { Object.class, int[].class } );
    }
    /**
     * Links cell 7. Because the type returns void, invokeExact is called as a statement with no
     * cast.
     */
    private static void callRemoveAt( Object owner, int v0 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 7 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 7, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToVoid(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 7, null, bootstrapError );
        }
        try {
            ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner, v0 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    /**
     * Shared by the slot-removal sites in cells 7 and 15.
     */
    private static MethodType typeObjIntToVoid() {
        return MethodType.methodType( void.class, new Class<?>[] { Object.class, int.class } );
    }
    /**
     * Links cell 8 and receives the Integer typed as Object.
     */
    private static int callUnboxInt( Object owner ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 8 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 8, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjToInt(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 8, null, bootstrapError );
        }
        try {
            return (int) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    /**
     * Links cell 9, used by containsAll(Collection).
     */
    private static boolean callContainsElement( Object owner, int v0 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 9 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 9, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToBool(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 9, null, bootstrapError );
        }
        try {
            return (boolean) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner, v0 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    /**
     * Links cell 10, used by containsAll(TIntCollection).
     */
    private static boolean callContainsFrom( Object owner, int v0 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 10 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 10, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToBool(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 10, null, bootstrapError );
        }
        try {
            return (boolean) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner, v0 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    /**
     * Links cell 11, used by containsAll(int[]).
     */
    private static boolean callContainsAt( Object owner, int v0 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 11 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 11, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToBool(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 11, null, bootstrapError );
        }
        try {
            return (boolean) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner, v0 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    /**
     * Links cell 12 with type (int)Integer. It takes no table argument.
     */
    private static Integer callBoxInt( int v0 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 12 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 12, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 12, null, bootstrapError );
        }
        try {
            return (Integer) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( v0 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    private static MethodType intToIntegerType() {
        return MethodType.methodType( Integer.class, new Class<?>[] { int.class } );
    }
    /**
     * Links cell 13 with type (int[])void, and receives the caller's array itself.
     */
    private static void callSort( int[] v0 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 13 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 13, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", intArrayToVoidType(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 13, null, bootstrapError );
        }
        try {
            ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( v0 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    private static MethodType intArrayToVoidType() {
        return MethodType.methodType( void.class, new Class<?>[] { int[].class } );
    }
    /**
     * Links cell 14 with type (int[], int)int, and its sign is all that retainAll(int[]) checks.
     */
    private static int callBinarySearch( int[] v0, int v1 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 14 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 14, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", intArrayIntToIntType(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 14, null, bootstrapError );
        }
        try {
            return (int) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( v0, v1 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    private static MethodType intArrayIntToIntType() {
        return MethodType.methodType( int.class, new Class<?>[] { int[].class, int.class } );
    }
    /**
     * Links cell 15. It has the same type as cell 7 but is a separate site.
     */
    private static void callRemoveIndex( Object owner, int v0 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 15 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 15, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToVoid(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 15, null, bootstrapError );
        }
        try {
            ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner, v0 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    /**
     * Links cell 16 for removeAll, and is kept apart from cell 8 even though the type is the same.
     */
    private static int callUnboxElement( Object owner ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 16 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 16, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjToInt(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 16, null, bootstrapError );
        }
        try {
            return (int) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    /**
     * Links cell 17 with type (Object)void.
     */
    private static void callClear( Object owner ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 17 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 17, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objToVoidType(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 17, null, bootstrapError );
        }
        try {
            ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    private static MethodType objToVoidType() {
        return MethodType.methodType( void.class, new Class<?>[] { Object.class } );
    }
    /**
     * Links cell 18. The procedure is passed as an Object so that one call type fits.
     */
    private static boolean callForEachProcedure( Object owner, Object v0 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 18 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 18, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objObjToBoolType(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 18, null, bootstrapError );
        }
        try {
            return (boolean) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner, v0 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    private static MethodType objObjToBoolType() {
        return MethodType.methodType( boolean.class, new Class<?>[] { Object.class, Object.class } );
    }
    /**
     * Links cell 19, which has the same type as cell 18 but receives the joiner from toString.
     */
    private static boolean callForEachJoiner( Object owner, Object v0 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 19 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 19, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objObjToBoolType(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 19, null, bootstrapError );
        }
        try {
            return (boolean) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner, v0 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    /**
     * Links cell 20, and returns a StringBuilder that toString does not use.
     */
    private static StringBuilder callAppend( Object owner, Object v0 ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 20 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 20, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objObjToBuilderType(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 20, null, bootstrapError );
        }
        try {
            return (StringBuilder) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner, v0 );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    private static MethodType objObjToBuilderType() {
        return MethodType.methodType( StringBuilder.class, new Class<?>[] { Object.class, Object.class } );
    }
    /**
     * Links cell 21, which turns the builder into the returned String.
     */
    private static String callBuild( Object owner ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 21 );
        if ( callSiteLinkage == null ) try {
            callSiteLinkage = CallSiteLinkage.keep( 21, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objToStringType(), "" ), null );
        } catch ( LinkageError bootstrapError ) {
            callSiteLinkage = CallSiteLinkage.keep( 21, null, bootstrapError );
        }
        try {
            return (String) ( ( CallSite ) callSiteLinkage.get() ).getTarget().invokeExact( owner );
        } catch ( Throwable exception ) { throw CallSiteLinkage.pass( exception ); }
    }
    private static MethodType objToStringType() {
        return MethodType.methodType( String.class, new Class<?>[] { Object.class } );
    }

    /**
     * Each instance holds either a linked value or the LinkageError raised while linking it, and
     * get returns the value or rethrows the error.
     */
    private static final class CallSiteLinkage {
        /**
         * There are 22 cells, one for each helper index 0 through 21, and each index is used by
         * exactly one helper, so adding a helper means growing this array.
         */
        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>( 22 );
        final Object value;
        final LinkageError error;
        CallSiteLinkage( Object value_, LinkageError error_ ) {
            value = value_;
            error = error_;
        }
        static CallSiteLinkage keep( int cell, Object value, LinkageError error ) {
            // compareAndSet succeeds only on an empty cell, so the first stored result wins.
            // Reading the cell back returns that winner, which may differ from the instance just
            // built.
            cells.compareAndSet( cell, null, new CallSiteLinkage( value, error ) );
            return cells.get( cell );
        }
        Object get() {
            // The same error instance is thrown on every call, so a failed link is never retried.
            if ( error != null ) throw error;
            return value;
        }
        /**
         * arguments[2] must be the requested MethodType, because the target type is compared with
         * it by equals. For example, a site returning long where int was requested fails with
         * WrongMethodTypeException.
         */
        static Object site( MethodHandle bootstrap, Object... arguments ) {
            try {
                Object result = bootstrap.invokeWithArguments( arguments );
                if ( !( result instanceof CallSite ) ) throw new ClassCastException();
                if ( !( ( CallSite ) result ).getTarget().type().equals( arguments[ 2 ] ) ) throw new WrongMethodTypeException();
                return result;
            } catch ( Error exception ) { throw exception; } catch ( Throwable exception ) { throw new BootstrapMethodError( exception ); }
        }
        static Object constant( MethodHandle bootstrap, Object... arguments ) {
            try {
                if ( bootstrap.type().parameterCount() < 2 || ( bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class ) ) throw new BootstrapMethodError();
                return MethodHandles.identity( (Class<?>) arguments[ 2 ] ).invoke( bootstrap.invokeWithArguments( arguments ) );
            } catch ( Error exception ) { throw exception; } catch ( Throwable exception ) { throw new BootstrapMethodError( exception ); }
        }
        static LinkageError failure( ReflectiveOperationException exception ) {
            // A LinkageError already present as the cause is returned as is, without wrapping.
            if ( exception.getCause() instanceof LinkageError ) return ( LinkageError ) exception.getCause();
            // The defaults are checked in order, so the last matching type wins. For example, a
            // NoSuchMethodException becomes a NoSuchMethodError with the same message.
            LinkageError error = new IncompatibleClassChangeError( exception.getMessage() );
            if ( exception instanceof IllegalAccessException ) error = new IllegalAccessError( exception.getMessage() );
            if ( exception instanceof NoSuchMethodException ) error = new NoSuchMethodError( exception.getMessage() );
            if ( exception instanceof NoSuchFieldException ) error = new NoSuchFieldError( exception.getMessage() );
            // The cause is the original exception's cause when present, and otherwise the
            // exception itself.
            error.initCause( exception.getCause() == null ? exception : exception.getCause() );
            return error;
        }
        /**
         * The cast to T is erased, so any Throwable, checked or not, is thrown without wrapping.
         * The return type only lets callers write throw pass(e), and this method never returns
         * normally.
         */
        static <T extends Throwable> RuntimeException pass( Throwable exception ) throws T {
            throw ( T ) exception;
        }
    }
}

/*
 * Presents the keys of a LongObjectHashMap as a TLongSet, reading and changing the map it is given
 * rather than a copy. Most set methods hand the map, and any key or argument, to a private static
 * helper that links a call site into a numbered slot of CallLinkage.cells on first use and then
 * invokes its target. The bootstrap method turns the descriptor string of each site into an owner
 * class, member name and method type, and binds a constant call site to that member. Methods that
 * scan the map directly (retainAll of an array, equals, hashCode, toString) read its _set and
 * _states arrays in step and treat only slots whose state byte is 1 as holding a key. Adding is
 * refused, so keys only ever enter through the map itself.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.LongObjectHashMap;
import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.TLongSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

import static java.lang.invoke.MethodHandles.identity;
import static java.lang.invoke.MethodHandles.lookup;
import static java.lang.invoke.MethodType.methodType;

public class hC implements TLongSet
{
    /**
     * The map whose keys this set shows; every method reads or changes it directly, so changes
     * here and in the map are seen by both.
     */
    final LongObjectHashMap table;

    public hC( LongObjectHashMap table )
    {
        // Stores the reference as given, with no copy, so the set and the map share state from
        // construction onward.
        this.table = table;
    }

    @Override
    public long getNoEntryValue()
    {
        // The map's no-entry key doubles as this set's no-entry value, so both sides agree on the
        // sentinel.
        return table.getNoEntryKey();
    }

    @Override
    public int size()
    {
        // Goes through slot 0, while isEmpty uses slot 2; the two are linked separately and share
        // no cached call site.
        return sizeOf( table );
    }

    @Override
    public boolean isEmpty()
    {
        // True only when the count from slot 2 is exactly zero.
        return countOf( table ) == 0;
    }

    @Override
    public boolean contains( long key )
    {
        return containsKey( table, key );
    }

    @Override
    public TLongIterator iterator()
    {
        // Passes both this set and the backing table, so retainAll can drop elements through the
        // iterator it gets here.
        return new hD( this, table );
    }

    @Override
    public long[] toArray()
    {
        return keysOf( table );
    }

    @Override
    public long[] toArray( long[] dest )
    {
        return keysInto( table, dest );
    }

    @Override
    public boolean add( long entry )
    {
        // Elements cannot be added through this set; keys only enter through the backing map, and
        // the addAll overloads refuse in the same way.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove( long entry )
    {
        // Reports true when the slot-6 call returns a non-null value for the key, and false when
        // it returns null.
        return null != lookupEntry( table, entry );
    }

    @Override
    public boolean containsAll( Collection<?> collection )
    {
        // An empty collection passes straight through to true; a non-Long element fails the cast
        // with ClassCastException instead of returning false.
        for ( Object element : collection )
        {
            if ( ! containsLong( table, unbox( (Long) element ) ) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll( TLongCollection collection )
    {
        // A set trivially contains all of itself, so the scan is skipped.
        if ( collection == this ) return true;
        // Stops at the first element that is not found, so the cost depends on where the first
        // miss sits.
        for ( TLongIterator iter = collection.iterator(); iter.hasNext(); )
        {
            if ( ! containsElement( table, iter.next() ) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll( long[] array )
    {
        // An empty array yields true; otherwise the loop stops at the first missing element.
        for ( long element : array )
        {
            if ( ! containsItem( table, element ) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll( Collection<? extends Long> collection )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll( TLongCollection collection )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll( long[] array )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll( Collection<?> collection )
    {
        // Tracks whether any element was dropped, which is the method's return value.
        boolean modified = false;
        TLongIterator iter = iterator();
        while ( iter.hasNext() )
        {
            // Each long is boxed before the lookup, since a general Collection holds Long objects
            // and a bare long would never match.
            if ( ! collection.contains( box(iter.next()) ) )
            {
                // Removal goes through the iterator, not through remove(long), so the scan can
                // continue past the removed element.
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll( TLongCollection collection )
    {
        // Retaining everything of itself drops nothing, so the method reports no change without
        // scanning.
        if ( this == collection )
        {
            return false;
        }
        boolean modified = false;
        TLongIterator iter = iterator();
        while ( iter.hasNext() )
        {
            if ( ! collection.contains( iter.next() ) )
            {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll( long[] array )
    {
        boolean changed = false;
        // The array is passed to the slot-12 call before any lookup through slot 13, so the
        // caller's array may come back in a changed order.
        sortLongs( array );
        long[] set = table._set;
        byte[] states = table._states;

        // Walks the table slots from the last down to 0; removing at index i leaves the lower, not
        // yet visited slots in place for the rest of the scan.
        for ( int i = set.length ; i-- > 0; )
        {
            // Only occupied slots (state 1) are tested, and a negative result from the search
            // counts as absent, so that key is removed.
            if ( states[i] == 1 && binarySearch( array, set[i] ) < 0 )
            {
                removeAt( table, i );
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll( Collection<?> collection )
    {
        boolean changed = false;
        for ( Object element : collection )
        {
            // Elements that are not Long are skipped silently rather than failing the whole call.
            if ( element instanceof Long )
            {
                if ( remove( unboxKey((Long) element) ) )
                {
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll( TLongCollection collection )
    {
        // Removing everything of itself empties the table at once and reports true, even when the
        // set was already empty.
        if ( collection == this )
        {
            clear();
            return true;
        }
        boolean changed = false;
        TLongIterator iter = collection.iterator();
        while ( iter.hasNext() )
        {
            // Any single successful removal makes the whole call report a change.
            if ( remove( iter.next() ) )
            {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll( long[] array )
    {
        boolean changed = false;
        // Walks the array from its last element back to its first; the result is the same either
        // way because each element is removed independently.
        int index = array.length;
        while ( index-- > 0 )
        {
            if ( remove( array[index] ) )
            {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear()
    {
        clearTable( table );
    }

    @Override
    public boolean forEach( TLongProcedure procedure )
    {
        // The procedure is passed as a plain Object so that the argument types match the
        // (Object,Object)boolean type of slot 17 exactly.
        return forEachEntry( table, procedure );
    }

    /**
     * Compares the specified object with this set for equality.  Two sets are
     * equal when they contain the same elements.
     *
     * @param other object to be checked for equality with this set.
     * @return true if the specified object is equal to this set.
     */
    @Override
    public boolean equals( Object other )
    {
        if ( ! ( other instanceof TLongSet ) )
        {
            return false;
        }
        TLongSet that = (TLongSet) other;
        // Sets of different sizes cannot be equal, which avoids scanning the table in the common
        // mismatch case.
        if ( that.size() != this.size() )
        {
            return false;
        }
        else
        {
            // Equal sizes plus every key of this set being found in the other set is enough to
            // prove both sets hold the same elements.
            for ( int i = table._states.length ; i-- > 0; )
            {
                if ( table._states[i] == 1 &&
                     ! that.contains( table._set[i] ) )
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode()
    {
        // Sums the hash of each occupied key; addition ignores order, so equal sets give equal
        // codes whatever their slot layout, and overflow simply wraps around.
        int hashCode = 0;
        for ( int i = table._states.length ; i-- > 0; )
        {
            if ( table._states[i] == 1 )
            {
                hashCode += hashOf(table._set[i]);
            }
        }
        return hashCode;
    }

    @Override
    public String toString()
    {
        // Marks the first key, so that a separator goes before every key but the first.
        boolean first = true;
        StringBuilder buf = new StringBuilder( bX$dz.y( "" ) );

        // Keys come out in descending slot order, which follows the table layout, not the numeric
        // or insertion order of the keys.
        for ( int i = table._states.length ; i-- > 0; )
        {
            if ( table._states[i] == 1 )
            {
                if ( first )
                {
                    first = false;
                }
                else
                {
                    appendText( buf, bX$dz.y( "" ) );
                }

                appendKey( buf, table._set[i] );
            }
        }
        // An empty set produces only the builder's initial content, since the loop appends
        // nothing.
        return builderText( buf );
    }

    /**
     * Bootstrap method for every call site in this class: it turns the descriptor into a member
     * reference and returns a ConstantCallSite bound to it.
     */
    private static Object bootstrap( MethodHandles.Lookup lookup, String name, MethodType type, String descriptor )
    {
        MethodHandle handle;
        try
        {
            // Four running states start at zero on every bootstrap call, so the same name and
            // descriptor always give the same result.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int[] key = new int[4];
            char[] nameChars = name.toCharArray();
            // Each key word packs two chars of the name, the higher-index char in the upper 16
            // bits; the name must therefore have at least eight chars.
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] data = descriptor.toCharArray();
            int length = data.length;
            // Each descriptor char is XORed in place with 16 bits taken from the states.
            for ( int index = 0; index < length; index++ )
            {
                // the key stream is refreshed every eight characters
                if ( index % 8 == 0 )
                {
                    // Runs 48 mixing rounds per block; the states carry over from block to block
                    // and are not reset, so each block depends on all earlier ones.
                    for ( int round = 0; round <= 47; round++ )
                    {
                        // Every round folds in key[round % 4] plus the round number, cycling
                        // through the four key words 12 times across the 48 rounds.
                        state1 += state0 + ( state0 << 6 ^ state0 >> 8 ) + ( key[round % 4] + round );
                        state0 += state1 + ( state1 << 6 ^ state1 >> 8 ) + ( key[round % 4] + round );
                        state3 += state2 + ( state2 << 6 ^ state2 >> 8 ) + ( key[round % 4] + round );
                        state2 += state3 + ( state3 << 6 ^ state3 >> 8 ) + ( key[round % 4] + round );
                    }
                }
                // Even positions take the high 16 bits of state0 or state2, odd ones the low 16
                // bits of state1 or state3 through the char cast; for example, index 13 gives 13 %
                // 8 = 5, which uses state1.
                switch ( index % 8 )
                {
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
            // layout: kind, owner length, owner, method name length, method name, method descriptor
            Class<?> owner = Class.forName( new String( data, 2, data[1] ) );
            // With data[1] = 5 the owner spans chars 2 to 6, the name length sits at data[7], and
            // the name starts at 5 + 3 = 8.
            int nameStart = data[1] + 3;
            int nameLength = data[data[1] + 2];
            // The method type takes up every char from the end of the name to the end of the data.
            int typeStart = nameStart + nameLength;
            MethodHandle target;
            // One specific first char selects findStatic; any other value selects findVirtual,
            // which adds the receiver as a leading parameter.
            switch ( data[0] )
            {
                case '\u00b8':
                    target = lookup.findStatic( owner, new String( data, nameStart, nameLength ),
                            MethodType.fromMethodDescriptorString( new String( data, typeStart, data.length - typeStart ),
                            hC.class.getClassLoader() ) );
                    break;
                default:
                    target = lookup.findVirtual( owner, new String( data, nameStart, nameLength ),
                            MethodType.fromMethodDescriptorString( new String( data, typeStart, data.length - typeStart ),
                            hC.class.getClassLoader() ) );
                    break;
            }
            // Adapts the found member to the call site's type, for example accepting the table as
            // a plain Object, so callers can use invokeExact with their own argument types.
            handle = target.asType( type );
        }
        catch ( Exception e )
        {
            // Any exception in lookup or parsing surfaces as BootstrapMethodError.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite( handle );
    }

    /**
     * Each helper below follows one pattern: read its slot, link a call site on first use, cache
     * either the site or the LinkageError, then invoke the target.
     */
    private static int sizeOf( Object table )
    {
        CallLinkage cell = CallLinkage.cells.get(0);

        if ( cell == null ) try
        {
            // Passes the bootstrap handle, this class's lookup, a name, the exact method type and
            // a descriptor; CallLinkage.site checks that the target has exactly that type.
            cell = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), lookup(), "", objectToInt(), ""), null);
        }
        catch ( LinkageError e )
        {
            // A linkage failure is cached too, so every later call on this slot throws the same
            // error instead of trying to link again.
            cell = CallLinkage.keep(0, null, e);
        }

        try
        {
            // invokeExact needs the static argument and result types to match (Object)int exactly,
            // which is why the parameter is declared as Object.
            return (int)((CallSite)cell.get()).getTarget().invokeExact(table );
        }
        catch ( Throwable t )
        {
            // Rethrows the target's throwable unchanged, checked or not, without wrapping it.
            throw CallLinkage.pass( t );
        }
    }

    /**
     * Slot 1 holds the handle to the bootstrap method itself and is shared by every other slot.
     */
    private static MethodHandle bootstrapHandle()
    {
        CallLinkage cell = CallLinkage.cells.get( 1 );

        if ( cell == null )
        {
            try
            {
                // Looks up this class's private bootstrap method, whose signature (Lookup, String,
                // MethodType, String)Object is the one that bootstrapType builds.
                cell = CallLinkage.keep(1, lookup().findStatic( hC.class, "", bootstrapType() ), null);
            }
            catch ( ReflectiveOperationException e )
            {
                // Reflective failures become the matching LinkageError so that the slot always
                // caches an Error.
                cell = CallLinkage.keep(1, null, CallLinkage.failure( e ));
            }
            catch ( LinkageError e )
            {
                cell = CallLinkage.keep(1, null, e);
            }
        }

        return (MethodHandle) cell .get();
    }

    private static MethodType bootstrapType()
    {
        // Parameter order matches bootstrap's declaration; a mismatch makes findStatic fail, and
        // that failure is cached in slot 1.
        Class<?>[] params = new Class<?>[]
            { Lookup.class, String.class, MethodType.class, String.class };
        return methodType( Object.class, params );
    }

    private static MethodType objectToInt()
    {
        Class<?>[] params = new Class<?>[]
            { Object.class };
        return methodType( Integer.TYPE, params );
    }

    private static int countOf( Object table )
    {
        CallLinkage cell = CallLinkage.cells.get( 2 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), lookup(), "", objectToInt(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(2, null, e);
        }

        try
        {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(table );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static boolean containsKey( Object table, long key )
    {
        CallLinkage cell = CallLinkage.cells.get( 3 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), lookup(), "", objectLongToBoolean(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(3, null, e);
        }

        try
        {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(table,key );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType objectLongToBoolean()
    {
        Class<?>[] params = new Class<?>[]
            { Object.class, Long.TYPE };
        return methodType( Boolean.TYPE, params );
    }

    private static long[] keysOf( Object table )
    {
        CallLinkage cell = CallLinkage.cells.get( 4 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), lookup(), "", objectToLongArray(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(4, null, e);
        }

        try
        {
            return (long[])((CallSite)cell.get()).getTarget().invokeExact(table );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType objectToLongArray()
    {
        Class<?>[] params = new Class<?>[]
            { Object.class };
        return methodType( long[].class, params );
    }

    private static long[] keysInto( Object table, long[] dest )
    {
        CallLinkage cell = CallLinkage.cells.get( 5 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), lookup(), "", objectLongArrayToLongArray(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(5, null, e);
        }

        try
        {
            return (long[])((CallSite)cell.get()).getTarget().invokeExact(table,dest );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType objectLongArrayToLongArray()
    {
        Class<?>[] params = new Class<?>[]
            { Object.class, long[].class };
        return methodType( long[].class, params );
    }

    /**
     * Returns whatever the slot-6 target yields; remove(long) treats any non-null value as
     * success.
     */
    private static Object lookupEntry( Object table, long key )
    {
        CallLinkage cell = CallLinkage.cells.get( 6 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), lookup(), "", objectLongToObject(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(6, null, e);
        }

        try
        {
            return (Object)((CallSite)cell.get()).getTarget().invokeExact(table,key );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType objectLongToObject()
    {
        Class<?>[] params = new Class<?>[]
            { Object.class, Long.TYPE };
        return methodType( Object.class, params );
    }

    private static boolean containsLong( Object table, long key )
    {
        CallLinkage cell = CallLinkage.cells.get( 7 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), lookup(), "", objectLongToBoolean(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(7, null, e);
        }

        try
        {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(table,key );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static long unbox( Object element )
    {
        CallLinkage cell = CallLinkage.cells.get( 8 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), lookup(), "", objectToLong(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(8, null, e);
        }

        try
        {
            return (long)((CallSite)cell.get()).getTarget().invokeExact(element );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType objectToLong()
    {
        Class<?>[] params = new Class<?>[]
            { Object.class };
        return methodType( Long.TYPE, params );
    }

    private static boolean containsElement( Object table, long element )
    {
        CallLinkage cell = CallLinkage.cells.get( 9 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), lookup(), "", objectLongToBoolean(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(9, null, e);
        }

        try
        {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(table,element );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static boolean containsItem( Object table, long element )
    {
        CallLinkage cell = CallLinkage.cells.get( 10 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), lookup(), "", objectLongToBoolean(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(10, null, e);
        }

        try
        {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(table,element );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    /**
     * Gives retainAll(Collection) a Long, since a Collection's contains checks objects, not
     * primitives.
     */
    private static Long box( long element )
    {
        CallLinkage cell = CallLinkage.cells.get( 11 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), lookup(), "", longToLongBox(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(11, null, e);
        }

        try
        {
            return (Long)((CallSite)cell.get()).getTarget().invokeExact(element );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType longToLongBox()
    {
        Class<?>[] params = new Class<?>[]
            { Long.TYPE };
        return methodType( Long.class, params );
    }

    /**
     * The void method type means the result is discarded, so invokeExact is called as a bare
     * statement with no cast.
     */
    private static void sortLongs( long[] a )
    {
        CallLinkage cell = CallLinkage.cells.get( 12 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), lookup(), "", longArrayToVoid(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(12, null, e);
        }

        try
        {
            ((CallSite)cell.get()).getTarget().invokeExact(a );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType longArrayToVoid()
    {
        Class<?>[] params = new Class<?>[]
            { long[].class };
        return methodType( Void.TYPE, params );
    }

    /**
     * Its result is read only by sign in retainAll: negative means absent.
     */
    private static int binarySearch( long[] array, long key )
    {
        CallLinkage cell = CallLinkage.cells.get( 13 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), lookup(), "", longArrayLongToInt(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(13, null, e);
        }

        try
        {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(array,key );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType longArrayLongToInt()
    {
        Class<?>[] params = new Class<?>[]
            { long[].class, Long.TYPE };
        return methodType( Integer.TYPE, params );
    }

    /**
     * Takes a raw slot index, not a key; retainAll passes the slot it has just found occupied.
     */
    private static void removeAt( Object table, int index )
    {
        CallLinkage cell = CallLinkage.cells.get( 14 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), lookup(), "", objectIntToVoid(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(14, null, e);
        }

        try
        {
            ((CallSite)cell.get()).getTarget().invokeExact(table,index );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType objectIntToVoid()
    {
        Class<?>[] params = new Class<?>[]
            { Object.class, Integer.TYPE };
        return methodType( Void.TYPE, params );
    }

    private static long unboxKey( Object element )
    {
        CallLinkage cell = CallLinkage.cells.get( 15 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), lookup(), "", objectToLong(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(15, null, e);
        }

        try
        {
            return (long)((CallSite)cell.get()).getTarget().invokeExact(element );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static void clearTable( Object table )
    {
        CallLinkage cell = CallLinkage.cells.get( 16 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), lookup(), "", objectToVoid(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(16, null, e);
        }

        try
        {
            ((CallSite)cell.get()).getTarget().invokeExact(table );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType objectToVoid()
    {
        Class<?>[] params = new Class<?>[]
            { Object.class };
        return methodType( Void.TYPE, params );
    }

    /**
     * Returns the target's boolean unchanged to forEach.
     */
    private static boolean forEachEntry( Object table, Object procedure )
    {
        CallLinkage cell = CallLinkage.cells.get( 17 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), lookup(), "", objectObjectToBoolean(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(17, null, e);
        }

        try
        {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(table,procedure );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType objectObjectToBoolean()
    {
        Class<?>[] params = new Class<?>[]
            { Object.class, Object.class };
        return methodType( Boolean.TYPE, params );
    }

    private static int hashOf( long key )
    {
        CallLinkage cell = CallLinkage.cells.get( 18 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), lookup(), "", longToInt(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(18, null, e);
        }

        try
        {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(key );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType longToInt()
    {
        Class<?>[] params = new Class<?>[]
            { Long.TYPE };
        return methodType( Integer.TYPE, params );
    }

    /**
     * Both arguments are typed Object to match (Object,Object)StringBuilder exactly; the returned
     * builder is ignored by toString.
     */
    private static StringBuilder appendText( Object buf, Object s )
    {
        CallLinkage cell = CallLinkage.cells.get( 19 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), lookup(), "", objectObjectToBuilder(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(19, null, e);
        }

        try
        {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(buf,s );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType objectObjectToBuilder()
    {
        Class<?>[] params = new Class<?>[]
            { Object.class, Object.class };
        return methodType( StringBuilder.class, params );
    }

    private static StringBuilder appendKey( Object buf, long key )
    {
        CallLinkage cell = CallLinkage.cells.get( 20 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), lookup(), "", objectLongToBuilder(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(20, null, e);
        }

        try
        {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(buf,key );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType objectLongToBuilder()
    {
        Class<?>[] params = new Class<?>[]
            { Object.class, Long.TYPE };
        return methodType( StringBuilder.class, params );
    }

    private static String builderText( Object buf )
    {
        CallLinkage cell = CallLinkage.cells.get( 21 );
        if ( cell == null ) try
        {
            cell = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), lookup(), "", objectToString(), ""), null);
        }
        catch ( LinkageError e )
        {
            cell = CallLinkage.keep(21, null, e);
        }

        try
        {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(buf );
        }
        catch ( Throwable t )
        {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType objectToString()
    {
        Class<?>[] params = new Class<?>[]
            { Object.class };
        return methodType( String.class, params );
    }

    /**
     * Caches one linkage result per slot so that each call site is built at most once per slot
     * across all threads.
     */
    private static final class CallLinkage {
        /**
         * 22 slots cover indices 0 to 21, from sizeOf at slot 0 up to builderText at slot 21, with
         * slot 1 held by the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells =
            new AtomicReferenceArray<CallLinkage>(22);

        /**
         * Holds either a CallSite or a MethodHandle, depending on the slot; at most one of value
         * and error is set by the callers above.
         */
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int slot, Object value, LinkageError error) {
            // Only the first record stored for a slot is kept; a thread that loses the race gets
            // the winner's record back from the re-read.
            cells.compareAndSet(slot, null, new CallLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is thrown again on every use, so a slot that failed to link stays
            // failed.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle constructor, Object... args) {
            try {
                // args[2] is the requested MethodType, which is the third argument passed to the
                // bootstrap method.
                Object site = constructor.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    // Rejects a site whose target type differs from the requested one, since a
                    // mismatch would break invokeExact in the callers.
                    if (!((CallSite) site).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return site;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle constructor, Object... args) {
            try {
                // Requires at least two parameters, the first of them a Lookup, before invoking.
                if (constructor.type().parameterCount() < 2 ||
                        constructor.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the result through an identity handle of the class in args[2], so a value
                // of the wrong type fails there.
                return identity((Class<?>) args[2]).invoke(constructor.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is, with no extra wrapping.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // Defaults to IncompatibleClassChangeError, then narrows to the error matching an
            // access, method or field failure.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the original cause when there is one, and otherwise the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The unchecked cast lets any throwable leave without being declared; the
            // RuntimeException return type only lets callers write throw, and this method never
            // returns normally.
            throw (T) e;
        }
    }
}

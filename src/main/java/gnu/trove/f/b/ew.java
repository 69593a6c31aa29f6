/*
 * A read-and-remove view of the long keys held in an ep table, exposed as a TLongCollection. Each
 * query, removal and clear is forwarded to the shared table in b, so a change made through this
 * view also changes the table. Insertion methods always throw UnsupportedOperationException.
 * remove and retainAll(long[]) scan the table's key array v and state array q_2 directly, while
 * the remaining table and helper calls go through private static methods. Each of those methods
 * links a call site once through the bootstrap method, caches it in a slot of
 * CallSiteLinkage.cells, and then invokes its target.
 */
package gnu.trove.f.b;

import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.procedure.TLongProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ew implements TLongCollection {

    /**
     * The backing table that every operation reads and writes; the view keeps no copy of the keys
     * and no state of its own.
     */
    final ep b;

    /**
     * Protected, so only this package or a subclass can build the view around an existing table.
     */
    protected ew( ep table ) {
        this.b = table;
    }

    @Override
    public TLongIterator iterator() {
        // The iterator receives the same table twice; retainAll(Collection) and
        // retainAll(TLongCollection) rely on its remove() to drop entries during iteration.
        return new et( b, b );
    }

    @Override
    public long getNoEntryValue() {
        return noEntryValue(b);
    }

    @Override
    public int size() {
        return tableSize(b);
    }

    @Override
    public boolean isEmpty() {
        // Empty exactly when the count returned from call-site slot 3 is zero.
        return 0 == tableSizeCheck(b);
    }

    @Override
    public boolean contains( long entry ) {
        return tableContains(b, entry);
    }

    @Override
    public long[] toArray() {
        return tableKeys(b);
    }

    @Override
    public long[] toArray( long[] array ) {
        return tableKeysInto(b, array);
    }

    @Override
    public boolean add( long entry ) {
        // The view has no way to accept new keys, so every add and addAll variant fails instead of
        // changing the table.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove( long entry ) {
        // Reads the table's parallel arrays, where keys[i] counts as a live entry only when its
        // state byte marks it as occupied.
        long[] keys=b.v;
        byte[] states=b.q_2;

        // Walks slots from the last index down to 0; a zero-length table returns false without
        // touching anything.
        for ( int i=keys.length; i-->0; ) {
            // States 0 and 2 are skipped, so a stale key left in such a slot is never matched.
            // Only the first match found, the one at the highest index, is removed before
            // returning.
            if ( states[i] != 0 && states[i] != 2 && entry == keys[i] ) {
                removeAt(b, i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll( Collection<?> collection ) {
        // An empty collection yields true. The loop stops at the first element that is absent or
        // not a Long.
        for ( Object element : collection ) {
            if ( element instanceof Long ) {
                long ele = unboxLong((Long) element);
                if ( !tableHasItem(b, ele) ) {
                    return false;
                }
            } else {
                // A null or any non-Long element makes the answer false rather than being skipped,
                // unlike removeAll(Collection), which ignores it.
                return false;
            }

        }
        return true;
    }

    @Override
    public boolean containsAll( TLongCollection collection ) {
        // Pulls each value from the other collection's iterator and stops at the first one the
        // table lacks; an empty argument gives true.
        for ( TLongIterator iter = collection.iterator(); iter.hasNext(); ) {
            if( ! tableHasValue(b, iter.next()) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll( long[] array ) {
        // Checks every array element in order, including duplicates; an empty array gives true.
        for ( long element : array ) {
            if ( !tableHasEntry(b, element) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll( Collection<? extends Long> collection ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll( TLongCollection collection ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll( long[] array ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll( Collection<?> collection ) {
        boolean modified = false;
        // Iterates this view's own keys and removes through the iterator, so the table never
        // changes under a separate index.
        TLongIterator iter = iterator();
        while ( iter.hasNext() ) {
            // Each key is boxed before calling contains, because a plain Collection looks up
            // objects, not primitive longs.
            if ( ! collection.contains( boxLong(iter.next())) ) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll( TLongCollection collection ) {
        // Retaining a collection in itself keeps every key, so it returns false without iterating.
        if ( this == collection ) {
            return false;
        }
        boolean modified = false;
        TLongIterator iter = iterator();
        while ( iter.hasNext() ) {
            if ( ! collection.contains( iter.next() ) ) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll( long[] array ) {
        boolean changed=false;
        // The caller's array is passed to sortArray before any lookup, and every later
        // binarySearch call searches that same array.
        sortArray(array);
        long[] keys=b.v;
        byte[] states=b.q_2;

        for ( int i=keys.length; i-->0; ) {
            // Only slots with state 1 are checked. A key is dropped when binarySearch returns a
            // negative result, so for array {3, 7} a live key 5 is removed while keys 3 and 7
            // stay.
            if ( states[i] == 1 && (binarySearch(array,keys[i])< 0) ) {
                removeSlot(b, i);
                changed=true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll( Collection<?> collection ) {
        boolean changed=false;
        for ( Object element : collection ) {
            // Elements that are not Long, null included, are silently ignored. Each remaining
            // element is unboxed and removed with remove(long), which drops one matching slot.
            if (element instanceof Long) {
                long c = unboxKey((Long) element);
                if ( remove( c ) ) {
                    changed=true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll( TLongCollection collection ) {
        // Removing a collection from itself empties the table and reports true, even when it was
        // already empty.
        if ( this == collection ) {
            clear();
            return true;
        }
        boolean changed = false;
        // Iterating the other collection removes one matching slot per element; true means at
        // least one removal succeeded.
        for ( TLongIterator iter = collection.iterator(); iter.hasNext(); ) {
            long element = iter.next();
            if ( remove(element) ) {
                changed=true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll( long[] array ) {
        boolean changed=false;
        // Walks the array backward. A value repeated in the array is removed at most once per
        // occurrence and only while a matching slot remains.
        for ( int i=array.length; i-->0; ) {
            if ( remove(array[i]) ) {
                changed=true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        clearTable(b);
    }

    @Override
    public boolean forEach( TLongProcedure procedure ) {
        return forEachProcedure(b, procedure);
    }

    @Override
    public String toString() {
        // The text is assembled in three steps: an opening piece from bX$dz.y, every key appended
        // by an ex callback that also holds this view and the buffer, then a closing piece from
        // the same source.
        final StringBuilder buf = new StringBuilder( bX$dz.y("") );
        forEachAppender(b, new ex(this, buf));
        appendTo( buf, bX$dz.y("") );
        // The buffer's text is obtained through call-site slot 21 rather than a direct toString
        // call.
        return builderToString(buf);
    }

    /**
     * Bootstrap method for this class's call sites, taking (Lookup, String, MethodType, String)
     * and returning a ConstantCallSite whose target is adapted to the requested type.
     */
    private static Object bootstrap( final MethodHandles.Lookup lookup, final String name, final MethodType type, final String encoded ) {
        // The site data is decrypted with a keystream derived from the site name; it then holds the
        // invocation kind, the owner class name, the method name and the method descriptor.
        final int INVOKESTATIC=184;

        int index = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        while ( state == 0 ) {
            MethodHandle handle;
            try {
                // state is set to 2 on entry, so the while body runs at most once, and a caught
                // exception ends the loop rather than retrying.
                state = 2;
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Each key word packs two name characters, the odd-indexed one in the high half;
                // for chars 0x0041 and 0x0042 key[0] is 0x00420041. A name shorter than 8
                // characters throws here, which ends in BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for ( int pos = 0; pos < length; pos++ ) {
                    // The four accumulators are never reset, so each block of 8 characters is
                    // mixed with state carried over from all earlier blocks.
                    if ( pos % 8 == 0 ) {
                        // 48 rounds run per block, each adding key[round % 4] + round, so all four
                        // key words take part in every block.
                        for ( int round = 0; round <= 47; round++ ) {
                            second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0, 2, 4 and 6 XOR with the high 16 bits of an accumulator, while
                    // positions 1, 3, 5 and 7 use the low 16 bits kept by the char cast.
                    switch ( pos % 8 ) {
                    case 0:
                        chars[pos] = (char) (first >> 16 ^ chars[pos]);
                        break;
                    case 1:
                        chars[pos] = (char) (second ^ chars[pos]);
                        break;
                    case 2:
                        chars[pos] = (char) (third >> 16 ^ chars[pos]);
                        break;
                    case 3:
                        chars[pos] = (char) (fourth ^ chars[pos]);
                        break;
                    case 4:
                        chars[pos] = (char) (first >> 16 ^ chars[pos]);
                        break;
                    case 5:
                        chars[pos] = (char) (second ^ chars[pos]);
                        break;
                    case 6:
                        chars[pos] = (char) (third >> 16 ^ chars[pos]);
                        break;
                    case 7:
                        chars[pos] = (char) (fourth ^ chars[pos]);
                        break;
                    default:
                        break;
                    }
                }
                // Layout after decoding: chars[0] is the call kind and chars[1] the owner name
                // length. For chars[1] = 5 the owner name is chars 2 to 6, chars[7] holds the
                // method name length L, the name spans 8 to 7+L and the descriptor runs from 8+L
                // to the end.
                Class<?> owner = Class.forName( new String( chars, 2, chars[1] ) );
                MethodHandle found;
                // Only the value 184 selects a static lookup; any other kind byte falls through to
                // a virtual lookup on the owner class.
                switch ( chars[0] ) {
                case INVOKESTATIC:
                    // The descriptor is resolved with this class's loader, so the parameter and
                    // return types must be visible to it.
                    found = lookup.findStatic( owner, new String( chars, chars[1] + 3, chars[chars[1] + 2] ),
                            MethodType.fromMethodDescriptorString( new String( chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3) ), ew.class.getClassLoader() ) );
                    break;
                default:
                    found = lookup.findVirtual( owner, new String( chars, chars[1] + 3, chars[chars[1] + 2] ),
                            MethodType.fromMethodDescriptorString( new String( chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3) ), ew.class.getClassLoader() ) );
                    break;
                }
                // asType adapts the found handle to the call site's exact type; a mismatch throws
                // here and leads to BootstrapMethodError.
                handle = found.asType( type );
            } catch ( Exception caught ) {
                // The failure is kept, but the error thrown after the loop carries no cause.
                failure = caught;
                continue;
            }
            // A constant site fixes the target once, so later invocations skip the bootstrap
            // entirely.
            return new ConstantCallSite( handle );
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0: reads the table's no-entry value through a call site of type (Object)long.
     */
    private static long noEntryValue( final Object receiver ) {
        // The cached entry is read first, so the bootstrap runs only on the first call that finds
        // the slot empty.
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 0 );
        if ( linked == null ) {
            try {
                // site invokes the bootstrap handle with the lookup, a name, the expected type and
                // the site data, and keep stores the result unless another thread stored one
                // first.
                linked = CallSiteLinkage.keep( 0,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", longOfObject(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of linking again.
                linked = CallSiteLinkage.keep( 0, null, error );
            }
        }
        try {
            // invokeExact requires the call's static types to match the target exactly, which is
            // why the result is cast to long and the argument is typed Object.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact( receiver );
        } catch ( Throwable thrown ) {
            // pass rethrows any Throwable unchanged, checked ones included, and returning its type
            // lets the compiler treat the path as ending.
            throw CallSiteLinkage.pass( thrown );
        }
    }

    /**
     * Slot 1 caches the bootstrap method's own handle, shared by all other slots, instead of a
     * call site.
     */
    private static MethodHandle bootstrapHandle() {
        final CallSiteLinkage linkage = CallSiteLinkage.cells.get( 1 );
        if ( linkage == null ) {
            try {
                // A lookup failure is turned into a LinkageError and stored, so get() rethrows it
                // on this and every later request.
                return (MethodHandle) CallSiteLinkage.keep( 1, MethodHandles.lookup().findStatic( ew.class, "", bootstrapType() ), null ).get();
            } catch ( ReflectiveOperationException failure ) {
                return (MethodHandle) CallSiteLinkage.keep( 1, (Object) null, CallSiteLinkage.failure( failure ) ).get();
            } catch ( LinkageError conflict ) {
                return (MethodHandle) CallSiteLinkage.keep( 1, (Object) null, conflict ).get();
            }
        }
        // The fast path once slot 1 is filled; get() throws if linking failed.
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature: lookup, name, call type and site data, returning
        // Object.
        return MethodType.methodType( Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class );
    }

    private static MethodType longOfObject() {
        return MethodType.methodType( long.class, Object.class );
    }

    /**
     * Slot 2: returns the table's size as an int, through an (Object)int site.
     */
    private static int tableSize( final Object receiver ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 2 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 2,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 2, null, error );
            }
        }
        try {
            // The int cast keeps the call type identical to intOfObject(), which site checked when
            // linking.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( receiver );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    private static MethodType intOfObject() {
        return MethodType.methodType( int.class, Object.class );
    }

    /**
     * Slot 3: also (Object)int, with its own call site separate from slot 2; isEmpty compares its
     * result to 0.
     */
    private static int tableSizeCheck( final Object receiver ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 3 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 3,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 3, null, error );
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( receiver );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    /**
     * Slot 4: a (Object, long)boolean site used for contains(long).
     */
    private static boolean tableContains( final Object receiver, final long value ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 4 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 4,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectLong(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 4, null, error );
            }
        }
        try {
            // The long argument is passed unboxed, matching booleanOfObjectLong() exactly.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact( receiver, value );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    private static MethodType booleanOfObjectLong() {
        return MethodType.methodType( boolean.class, Object.class, long.class );
    }

    /**
     * Slot 5: returns a long[] for toArray(), with the table passed as Object.
     */
    private static long[] tableKeys( final Object receiver ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 5 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 5,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", longArrayOfObject(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 5, null, error );
            }
        }
        try {
            return (long[]) ((CallSite) linked.get()).getTarget().invokeExact( receiver );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    private static MethodType longArrayOfObject() {
        return MethodType.methodType( long[].class, Object.class );
    }

    /**
     * Slot 6: passes the caller's array along with the table and returns whatever array the target
     * produces.
     */
    private static long[] tableKeysInto( final Object receiver, final long[] array ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 6 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 6,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", longArrayOfObjectLongArray(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 6, null, error );
            }
        }
        try {
            return (long[]) ((CallSite) linked.get()).getTarget().invokeExact( receiver, array );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    private static MethodType longArrayOfObjectLongArray() {
        return MethodType.methodType( long[].class, Object.class, long[].class );
    }

    /**
     * Slot 7: void (Object, int) site called by remove(long) with the index of the matching slot.
     */
    private static void removeAt( final Object receiver, final int index ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 7 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 7,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectInt(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 7, null, error );
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact( receiver, index );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    private static MethodType voidOfObjectInt() {
        return MethodType.methodType( void.class, Object.class, int.class );
    }

    /**
     * Slot 8: turns a Long into a long for containsAll(Collection) through an (Object)long site.
     */
    private static long unboxLong( final Object boxed ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 8 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 8,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", longOfObject(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 8, null, error );
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact( boxed );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    /**
     * Slot 9: key lookup for containsAll(Collection).
     */
    private static boolean tableHasItem( final Object receiver, final long value ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 9 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 9,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectLong(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 9, null, error );
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact( receiver, value );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    /**
     * Slot 10: key lookup for containsAll(TLongCollection), linked separately from slots 4, 9 and
     * 11 although all four share a type.
     */
    private static boolean tableHasValue( final Object receiver, final long value ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 10 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 10,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectLong(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 10, null, error );
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact( receiver, value );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    /**
     * Slot 11: key lookup for containsAll(long[]).
     */
    private static boolean tableHasEntry( final Object receiver, final long value ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 11 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 11,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectLong(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 11, null, error );
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact( receiver, value );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    /**
     * Slot 12: boxes a long into a Long for retainAll(Collection), whose contains works on
     * objects.
     */
    private static Long boxLong( final long value ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 12 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 12,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", boxLongType(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 12, null, error );
            }
        }
        try {
            // The result is cast to Long, matching the return type declared in boxLongType().
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact( value );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    private static MethodType boxLongType() {
        return MethodType.methodType( Long.class, long.class );
    }

    /**
     * Slot 13: void (long[]) site applied to the caller's array in retainAll(long[]).
     */
    private static void sortArray( final long[] array ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 13 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 13,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", voidOfLongArray(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 13, null, error );
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact( array );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    private static MethodType voidOfLongArray() {
        return MethodType.methodType( void.class, long[].class );
    }

    /**
     * Slot 14: (long[], long)int site; retainAll(long[]) treats a negative result as absence.
     */
    private static int binarySearch( final long[] array, final long value ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 14 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 14,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", intOfLongArrayLong(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 14, null, error );
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( array, value );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    private static MethodType intOfLongArrayLong() {
        return MethodType.methodType( int.class, long[].class, long.class );
    }

    /**
     * Slot 15: void (Object, int) removal used by retainAll(long[]), linked apart from slot 7.
     */
    private static void removeSlot( final Object receiver, final int index ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 15 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 15,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectInt(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 15, null, error );
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact( receiver, index );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    /**
     * Slot 16: Long-to-long conversion for removeAll(Collection), separate from slot 8.
     */
    private static long unboxKey( final Object boxed ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 16 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 16,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", longOfObject(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 16, null, error );
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact( boxed );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    /**
     * Slot 17: void (Object) site that clear() and removeAll(self) use to empty the table.
     */
    private static void clearTable( final Object receiver ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 17 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 17,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", voidOfObject(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 17, null, error );
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact( receiver );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    private static MethodType voidOfObject() {
        return MethodType.methodType( void.class, Object.class );
    }

    /**
     * Slot 18: runs the caller's procedure through a (Object, Object)boolean site and returns the
     * target's boolean.
     */
    private static boolean forEachProcedure( final Object receiver, final Object procedure ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 18 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 18,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjects(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 18, null, error );
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact( receiver, procedure );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    private static MethodType booleanOfObjects() {
        return MethodType.methodType( boolean.class, Object.class, Object.class );
    }

    /**
     * Slot 19: the same type as slot 18, used by toString to feed each key to the ex appender; its
     * result is ignored.
     */
    private static boolean forEachAppender( final Object receiver, final Object procedure ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 19 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 19,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjects(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 19, null, error );
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact( receiver, procedure );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    /**
     * Slot 20: appends the closing text and returns a StringBuilder, which toString ignores.
     */
    private static StringBuilder appendTo( final Object builder, final Object text ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 20 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 20,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderOfObjects(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 20, null, error );
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact( builder, text );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    private static MethodType stringBuilderOfObjects() {
        return MethodType.methodType( StringBuilder.class, Object.class, Object.class );
    }

    /**
     * Slot 21: turns the builder into the final String for toString.
     */
    private static String builderToString( final Object builder ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 21 );
        if ( linked == null ) {
            try {
                linked = CallSiteLinkage.keep( 21,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(),
                        "" ),
                        null );
            } catch ( LinkageError error ) {
                linked = CallSiteLinkage.keep( 21, null, error );
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact( builder );
        } catch ( Throwable thrown ) {
            throw CallSiteLinkage.pass( thrown );
        }
    }

    private static MethodType stringOfObject() {
        return MethodType.methodType( String.class, Object.class );
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking one, one entry per
     * call-site slot.
     */
    private static final class CallSiteLinkage {
        /**
         * 22 slots, one per index 0 to 21 used above; a null slot means linking has not been
         * attempted yet.
         */
        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>( 22 );

        /**
         * Exactly one of value and error is expected to be meaningful; get() checks error first.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage( final Object value, final LinkageError error ) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored result win. A thread that loses the race discards
         * its own result and returns the one already stored.
         */
        static CallSiteLinkage keep( final int site, final Object value, final LinkageError error ) {
            cells.compareAndSet( site, null, new CallSiteLinkage( value, error ) );
            return cells.get( site );
        }

        /**
         * Throws the cached linkage error, so a failed slot fails the same way on every call.
         */
        Object get() {
            if ( error != null ) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] must be the expected MethodType, matching the order site is called with:
         * lookup, name, type, data.
         */
        static Object site( final MethodHandle handle, final Object... arguments ) {
            try {
                // invokeWithArguments spreads the array over the handle's parameters, so the count
                // must match the bootstrap signature.
                final Object value = handle.invokeWithArguments( arguments );
                if ( !(value instanceof CallSite) ) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly, because the callers use
                // invokeExact and would otherwise fail on each call.
                if ( !((CallSite) value).getTarget().type().equals( (MethodType) arguments[2] ) ) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch ( final Error failure ) {
                throw failure;
            } catch ( final Throwable failure ) {
                throw new BootstrapMethodError( failure );
            }
        }

        /**
         * Invokes a bootstrap-style handle and returns its result converted to the class given in
         * arguments[2].
         */
        static Object constant( final MethodHandle handle, final Object... arguments ) {
            try {
                // The handle needs at least two parameters with Lookup first; anything else fails
                // before it is invoked.
                if ( (handle.type().parameterCount() < 2) || !(handle.type().parameterType( 0 ) == MethodHandles.Lookup.class) ) {
                    throw new BootstrapMethodError();
                }
                // identity(type).invoke converts the bootstrap result to that class and throws
                // ClassCastException if it is of another type.
                return MethodHandles.identity( (Class<?>) arguments[2] ).invoke( handle.invokeWithArguments( arguments ) );
            } catch ( final Error failure ) {
                throw failure;
            } catch ( final Throwable failure ) {
                throw new BootstrapMethodError( failure );
            }
        }

        /**
         * Maps a reflective lookup failure onto the matching LinkageError subtype so it can be
         * cached in a slot.
         */
        static LinkageError failure( final ReflectiveOperationException failure ) {
            // A cause that is already a LinkageError is returned as is, without wrapping.
            if ( failure.getCause() instanceof LinkageError ) {
                return (LinkageError) failure.getCause();
            }
            // IncompatibleClassChangeError is the default; the later checks replace it for access,
            // missing method and missing field failures.
            LinkageError incompatible = new IncompatibleClassChangeError( failure.getMessage() );
            if ( failure instanceof IllegalAccessException ) {
                incompatible = new IllegalAccessError( failure.getMessage() );
            }
            if ( failure instanceof NoSuchMethodException ) {
                incompatible = new NoSuchMethodError( failure.getMessage() );
            }
            if ( failure instanceof NoSuchFieldException ) {
                incompatible = new NoSuchFieldError( failure.getMessage() );
            }
            // The cause is the original exception's cause when it has one, otherwise the exception
            // itself.
            incompatible.initCause( failure.getCause() == null ? failure : failure.getCause() );
            return incompatible;
        }

        /**
         * The unchecked cast to T is erased at runtime, so any Throwable, including checked
         * exceptions, propagates without wrapping.
         */
        static <T extends Throwable> RuntimeException pass( final Throwable condition ) throws T {
            throw (T) condition;
        }
    }

}

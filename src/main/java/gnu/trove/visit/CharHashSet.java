/*
 * Stores a set of chars in open-addressed arrays inherited from TCharHash: _set holds the keys and
 * _states marks each slot, and only slots marked FULL count as members. Adding goes through
 * insertKey and postInsertHook, removing through index and removeAt, and every bulk operation
 * loops over those single-element calls. Externalization writes the size, load factor, no-entry
 * value and each FULL key, and reading replays them through add. Many helper steps, such as
 * filling, sizing, boxing, sorting, hashing and building text, run through method-handle call
 * sites that are linked on first use by the bootstrap method and cached per slot in
 * CallSiteLinkage.
 */
package gnu.trove.visit;

import gnu.trove.i.a.q$f;
import gnu.trove.i.a.Linker;
import gnu.trove.TCharCollection;
import gnu.trove.impl.hash.TCharHash;
import gnu.trove.iterator.TCharIterator;
import gnu.trove.set.TCharSet;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An open addressed, hash set implementation for chars.
 */
public class CharHashSet extends TCharHash
  implements TCharSet, Externalizable
{
	/**
	 * Matches the version byte that writeExternal writes first and that readExternal checks before
	 * it reads the load factor and no-entry value.
	 */
	static final long VERSION_ID = 1L;


	/**
	 * Creates a new <code>CharHashSet</code> instance with the default
	 * capacity and load factor.
	 */
	public CharHashSet()
	{
		super();
	}


	/**
	 * Creates a new <code>CharHashSet</code> instance with the specified
	 * capacity and the default load factor.
	 *
	 * @param initialCapacity an <code>int</code> value
	 */
	public CharHashSet( int initialCapacity )
	{
		super( initialCapacity );
	}


	/**
	 * Creates a new <code>CharHashSet</code> instance with the specified
	 * capacity and load factor.
	 *
	 * @param initialCapacity an <code>int</code> value
	 * @param loadFactor a <code>float</code> value
	 */
	public CharHashSet( int initialCapacity, float loadFactor )
	{
		super( initialCapacity, loadFactor );
	}


	/**
	 * Creates a new <code>CharHashSet</code> instance with the specified
	 * capacity, load factor and value for empty slots.
	 */
	public CharHashSet( int initialCapacity, float loadFactor,
					   char noEntryValue )
	{
		// The superclass allocates the arrays first, so the fill below has a _set to work on; a
		// zero no-entry value skips the fill, since a new char array already holds zeros.
		super( initialCapacity, loadFactor, noEntryValue );

		//noinspection RedundantCast
		if ( noEntryValue != ( char ) 0 )
		{
			fillWithDefault( _set, noEntryValue );
		}
	}


	/**
	 * Creates a new <code>CharHashSet</code> instance
	 * containing the elements of <tt>collection</tt>.
	 *
	 * @param collection a <tt>Collection</tt> value
	 */
	public CharHashSet( Collection<? extends Character> collection )
	{
		// Sizes the table from the collection's size with a floor argument of 10 before any
		// element is added, so addAll starts with a table picked for that count.
		this( computeCapacity( collection.size(), 10 ) );
		addAll( collection );
	}


	/**
	 * Creates a new <code>CharHashSet</code> instance
	 * containing the elements of <tt>collection</tt>.
	 *
	 * @param collection a <tt>Collection</tt> value
	 */
	public CharHashSet( TCharCollection collection )
	{
		// The table is sized first and may be rebuilt below once the source's load factor is
		// known.
		this( computeCapacityFromSet( collection.size(), 10 ) );
		// When the source is also a CharHashSet, its load factor and no-entry value are copied so
		// that the new set fills and grows the same way; other TCharCollection sources keep the
		// defaults.
		if ( collection instanceof CharHashSet )
		{
			CharHashSet hashset = ( CharHashSet ) collection;
			this._loadFactor = hashset._loadFactor;
			this.no_entry_value = hashset.no_entry_value;

			//noinspection RedundantCast
			if ( this.no_entry_value != ( char ) 0 )
			{
				fillCopy( this._set, no_entry_value );
			}
			// Runs after _loadFactor has been overwritten, so the capacity handed to setUp is
			// derived from the copied factor rather than from the default.
			setUp( ( int ) scaleCapacity( 10.0F / _loadFactor ) );
		}
		addAll( collection );
	}


	/**
	 * Creates a new <code>CharHashSet</code> instance
	 * containing the elements of <tt>array</tt>.
	 *
	 * @param array a <tt>char</tt> value
	 */
	public CharHashSet( char[] array )
	{
		this( computeCapacityFromArray( array.length, 10 ) );
		addAll( array );
	}


	/** {@inheritDoc} */
	@Override
	public TCharIterator iterator()
	{
		// The iterator is built over this set; retainAll relies on its remove to drop elements
		// while walking.
		return new Linker( this, this );
	}


	/** {@inheritDoc} */
	@Override
	public char[] toArray()
	{
		// The result has exactly size() slots, one for each FULL slot met in the scan below.
		char[] keys = new char[size()];
		char[] k = _set;
		byte[] states = _states;

		// Walks slots from the highest index down, so the order of the result follows table
		// layout, not insertion order; j counts only the keys copied so far.
		for ( int i = states.length, j = 0; i-- > 0; )
		{
			if ( states[i] == FULL )
			{
				keys[j++] = k[i];
			}
		}
		return keys;
	}


	/** {@inheritDoc} */
	@Override
	public char[] toArray( char[] array )
	{
		// The caller's array must have at least size() slots, or the copy below throws
		// ArrayIndexOutOfBoundsException.
		char[] k = _set;
		byte[] states = _states;

		for ( int i = states.length, j = 0; i-- > 0; )
		{
			if ( states[i] == FULL )
			{
				array[j++] = k[i];
			}
		}
		// When the array is longer than the set, the slot just after the last key gets the
		// no-entry value as an end marker, and later slots are left untouched. For a set of 2 keys
		// in an array of 5, index 2 is written.
		if ( array.length > _size )
		{
			array[_size] = no_entry_value;
		}
		return array;
	}


	/** {@inheritDoc} */
	@Override
	public boolean add( char entry )
	{
		// insertKey returns a negative index when the key is already present, so a duplicate
		// leaves the set unchanged and add reports false.
		int index = insertKey( entry );
		if ( index < 0 )
		{
			return false;
		}
		else
		{
			// Only a real insertion reaches the hook, which is given whether a free slot was used
			// up.
			postInsertHook( consumeFreeSlot );
		}
		return true;
	}


	/** {@inheritDoc} */
	@Override
	public boolean remove( char entry )
	{
		// A negative index means the key is absent; in that case nothing is removed.
		int index = index( entry );
		if ( index >= 0 )
		{
			removeAt( index );
			return true;
		}
		return false;
	}


	/** {@inheritDoc} */
	@Override
	public boolean containsAll( Collection<?> collection )
	{
		// Any element that is not a Character makes the answer false at once, even when the set
		// holds every other element; an empty collection gives true.
		for ( Object item : collection )
		{
			if ( item instanceof Character )
			{
				// The Character is turned into a char through a linked call site before the
				// lookup.
				char ch = unboxForContains( ( Character ) item );
				if ( !contains( ch ) )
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


	/** {@inheritDoc} */
	@Override
	public boolean containsAll( TCharCollection collection )
	{
		// Stops at the first element the set lacks; an empty source collection yields true.
		TCharIterator iter = collection.iterator();
		while ( iter.hasNext() )
		{
			char element = iter.next();
			if ( !contains( element ) )
			{
				return false;
			}
		}

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsAll( char[] array )
	{
		// Checks from the last index down and stops at the first char that is missing.
		for( int i = array.length; i-- > 0; )
		{
			if ( ! contains( array[i] ))
			{
				return false;
			}
		}

		return true;
	}


	/** {@inheritDoc} */
	@Override
	public boolean addAll( Collection<? extends Character> collection )
	{
		boolean changed = false;
		for ( Iterator<? extends Character> iter = collection.iterator(); iter.hasNext(); )
		{
			// Each boxed element is turned into a char through a linked call site, then added; the
			// result is true if at least one add changed the set.
			char element = unboxForAdd( iter.next() );
			if ( add( element ) )
			{
				changed = true;
			}
		}
		return changed;
	}


	/** {@inheritDoc} */
	@Override
	public boolean addAll( final TCharCollection collection )
	{
		boolean changed = false;
		TCharIterator iter = collection.iterator();
		while ( iter.hasNext() )
		{
			char element = iter.next();
			if ( add( element ) )
			{
				changed = true;
			}
		}
		return changed;
	}


	/** {@inheritDoc} */
	@Override
	public boolean addAll( char[] array )
	{
		boolean changed = false;
		for( int i = array.length; i-- > 0; )
		{
			if( add( array[i] ))
			{
				changed = true;
			}
		}

		return changed;
	}

	/** {@inheritDoc} */
	@Override
	public boolean retainAll( Collection<?> collection )
	{
		// Walks this set and removes, through the iterator, each char whose boxed form the other
		// collection does not contain.
		boolean modified = false;
		TCharIterator iter = iterator();
		while ( iter.hasNext() )
		{
			// The value is boxed because a plain Collection can only be asked about objects.
			Character value = boxChar( iter.next() );
			if ( !collection.contains( value ) )
			{
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}


	/** {@inheritDoc} */
	@Override
	public boolean retainAll( TCharCollection collection )
	{
		// Retaining against itself cannot remove anything, and returning early also avoids
		// removing from a set while using it as the reference.
		if ( this == collection )
		{
			return false;
		}
		boolean modified = false;
		TCharIterator iter = iterator();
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


	/** {@inheritDoc} */
	@Override
	public boolean retainAll( char[] array )
	{
		boolean changed = false;

		// The caller's array is handed in place to a linked call site before the scan, and the
		// per-key search below is done against that array.
		sortArray( array );
		char[] k = _set;
		byte[] states = _states;

		// The flag is raised for the length of the removal loop and lowered afterwards; removeAt
		// runs while it is set.
		_autoCompactTemporaryDisable = true;
		for( int i = k.length; i-- > 0; )
		{
			// A FULL slot whose key the search reports at a negative position is removed directly
			// by slot index, with no extra hash lookup.
			if ( states[i] == FULL && indexOfChar( array, k[i] ) < 0 )
			{
				removeAt( i );
				changed = true;
			}
		}
		_autoCompactTemporaryDisable = false;

		return changed;
	}


	/** {@inheritDoc} */
	@Override
	public boolean removeAll( Collection<?> collection )
	{
		// Elements that are not Character are skipped silently here, unlike containsAll, where
		// they make the result false.
		boolean changed = false;
		for ( Object item : collection )
		{
			if ( item instanceof Character )
			{
				char ch = unboxForRemove( ( Character ) item );
				if ( remove( ch ) )
				{
					changed = true;
				}
			}
		}
		return changed;
	}


	/** {@inheritDoc} */
	@Override
	public boolean removeAll( TCharCollection collection )
	{
		boolean changed = false;
		TCharIterator iter = collection.iterator();
		while ( iter.hasNext() )
		{
			char element = iter.next();
			if ( remove( element ) )
			{
				changed = true;
			}
		}
		return changed;
	}


	/** {@inheritDoc} */
	@Override
	public boolean removeAll( char[] array )
	{
		boolean changed = false;
		for( int i = array.length; i-- > 0; )
		{
			if ( remove( array[i] ))
			{
				changed = true;
			}
		}

		return changed;
	}



	/** {@inheritDoc} */
	@Override
	public void clear()
	{
		// The superclass clear runs first; then every slot is reset to the no-entry value and
		// marked FREE.
		super.clear();
		char[] k = _set;
		byte[] states = _states;

		for ( int i = k.length; i-- > 0; )
		{
			k[i] = no_entry_value;
			states[i] = FREE;
		}
	}


	/** {@inheritDoc} */
	@Override
	protected void rehash( int newCapacity )
	{
		// The old arrays are kept locally because the new, empty ones replace _set and _states
		// before the old keys are inserted again.
		int oldCapacity = _set.length;
		char oldKeys[] = _set;
		byte oldStates[] = _states;

		_set = new char[newCapacity];
		_states = new byte[newCapacity];

		// Only FULL slots are carried over; each key is placed again by insertKey into the new
		// arrays, so its position follows the new capacity.
		for ( int i = oldCapacity; i-- > 0; )
		{
			if ( oldStates[i] == FULL )
			{
				char o = oldKeys[i];
				int index = insertKey( o );
			}
		}
	}


	/** {@inheritDoc} */
	@Override
	public boolean equals( Object other )
	{
		// Any TCharSet may compare equal, not only a CharHashSet.
		if ( ! ( other instanceof TCharSet ) )
		{
			return false;
		}
		TCharSet that = ( TCharSet ) other;
		// With equal sizes, finding every key of this set in the other one proves both hold the
		// same members, as neither can hold a key twice.
		if ( that.size() != this.size() )
		{
			return false;
		}
		for ( int i = _states.length; i-- > 0; )
		{
			if ( _states[i] == FULL )
			{
				if ( ! that.contains( _set[i] ) )
				{
					return false;
				}
			}
		}
		return true;
	}


	/** {@inheritDoc} */
	@Override
	public int hashCode()
	{
		// Adds the hash of each member, so the result does not depend on slot order and two sets
		// with the same members get the same value.
		int hashcode = 0;
		for ( int i = _states.length; i-- > 0; )
		{
			if ( _states[i] == FULL )
			{
				hashcode += hashOfChar( _set[i] );
			}
		}
		return hashcode;
	}


	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		// The builder is sized for about two chars per element plus two.
		final StringBuilder buf = new StringBuilder( _size * 2 + 2 );
		appendOpen( buf, q$f.decryptString( "" ) );
		for ( int i = _states.length, j = 1; i-- > 0; )
		{
			if ( _states[i] == FULL )
			{
				appendChar( buf, _set[i] );
				// j counts the elements written so far, so a separator follows every element but
				// the last. With _size 3, it is written after the first and second elements but
				// not after the third.
				if ( j++ < _size )
				{
					appendSeparator( buf, q$f.decryptString( "" ) );
				}
			}
		}
		appendClose( buf, q$f.decryptString( "" ) );
		return buildString( buf );
	}


	/**
	 * Writes, in order, a version byte, the superclass state, the size, the load factor, the
	 * no-entry value and then each FULL key; readExternal must read the same fields in the same
	 * order.
	 */
	@Override
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		// VERSION
		out.writeByte( 1 );

		// SUPER
		super.writeExternal( out );

		// NUMBER OF ENTRIES
		out.writeInt( _size );

		// LOAD FACTOR
		out.writeFloat( _loadFactor );

		// NO_ENTRY_VALUE
		out.writeChar( no_entry_value );

		// ENTRIES
		for ( int i = _states.length; i-- > 0; )
		{
			if ( _states[i] == FULL )
			{
				out.writeChar( _set[i] );
			}
		}
	}


	/**
	 * Reads the fields in the order writeExternal wrote them, then rebuilds the table by adding
	 * each key.
	 */
	@Override
	public void readExternal( ObjectInput in )
		throws IOException, ClassNotFoundException
	{
		// VERSION
		int version = in.readByte();

		// SUPER
		super.readExternal( in );

		// NUMBER OF ENTRIES
		int size = in.readInt();

		// The load factor and no-entry value are read only when the stream's version byte is at
		// least 1.
		if ( version >= 1 )
		{
			// LOAD FACTOR
			_loadFactor = in.readFloat();

			// NO_ENTRY_VALUE
			no_entry_value = in.readChar();
			//noinspection RedundantCast
			if ( no_entry_value != ( char ) 0 )
			{
				fillRead( _set, no_entry_value );
			}
		}

		// ENTRIES
		setUp( size );
		// Exactly size chars are read and each goes through add, so the table is rebuilt with
		// positions fit for the current capacity.
		while( size-- > 0 )
		{
			char val = in.readChar();

			add( val );
		}
	}

	// Links a call site: the name seeds a key stream that decodes info into owner class, method name and descriptor.
	private static Object bootstrap( java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String info ) {
		// The loop body runs once: loop is cleared on entry, so either the call site is returned
		// or, after an exception, the loop ends and BootstrapMethodError is thrown.
		boolean loop = true;
		java.lang.invoke.MethodHandle handle = null;
		Exception e = null;
		while (loop) {
			try {
				loop = false;
				int a = 0;
				int a2 = 0;
				int b = 0;
				int b2 = 0;
				int[] c = new int[4];
				char[] cs = name.toCharArray();
				// Needs name to hold at least 8 chars; each pair of chars forms one 32-bit int of
				// c, and a shorter name throws inside the try and ends in BootstrapMethodError.
				c[0] = (cs[1] << 16) | cs[0];
				c[1] = (cs[3] << 16) | cs[2];
				c[2] = (cs[5] << 16) | cs[4];
				c[3] = (cs[7] << 16) | cs[6];
				cs = info.toCharArray();
				int i = 0;
				int cl = cs.length;
				// Transforms info in place, char by char, with a keystream derived from c.
				while (i < cl) {
					if (i % 8 == 0) {
						// At the start of every block of 8 chars, 48 rounds mix the four state
						// ints a, a2, b and b2, feeding in the words of c in turn.
						for (int r = 0; r <= 47; r++) {
							a2 += a + ((a << 6) ^ (a >> 8)) + (c[r % 4] + r);
							a += a2 + ((a2 << 6) ^ (a2 >> 8)) + (c[r % 4] + r);
							b2 += b + ((b << 6) ^ (b >> 8)) + (c[r % 4] + r);
							b += b2 + ((b2 << 6) ^ (b2 >> 8)) + (c[r % 4] + r);
						}
					}
					// Each char of a block is XORed with one of the four state values, or the
					// upper half of a or b, depending on its position within the block.
					switch (i % 8) {
						case 0:
							cs[i] = (char) ((a >> 16) ^ cs[i]);
							break;
						case 1:
							cs[i] = (char) (a2 ^ cs[i]);
							break;
						case 2:
							cs[i] = (char) ((b >> 16) ^ cs[i]);
							break;
						case 3:
							cs[i] = (char) (b2 ^ cs[i]);
							break;
						case 4:
							cs[i] = (char) ((a >> 16) ^ cs[i]);
							break;
						case 5:
							cs[i] = (char) (a2 ^ cs[i]);
							break;
						case 6:
							cs[i] = (char) ((b >> 16) ^ cs[i]);
							break;
						case 7:
							cs[i] = (char) (b2 ^ cs[i]);
							break;
					}
					i++;
				}
				// The transformed text is read as a layout: cs[1] gives the length of the owner
				// class name that starts at index 2.
				Class<?> ownerClass = Class.forName(new String(cs, 2, cs[1]));
				// The char after the class name gives the length of the method name that follows
				// it, and the rest of the text is the method descriptor; a first char of 184
				// selects findStatic and any other value selects findVirtual.
				switch (cs[0]) {
					case 184:
						handle = lookup.findStatic(ownerClass, new String(cs, cs[1] + 3, cs[cs[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(cs, (cs[1] + cs[cs[1] + 2]) + 3, cs.length - ((cs[1] + cs[cs[1] + 2]) + 3)), CharHashSet.class.getClassLoader()));
						break;
					default:
						handle = lookup.findVirtual(ownerClass, new String(cs, cs[1] + 3, cs[cs[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(cs, (cs[1] + cs[cs[1] + 2]) + 3, cs.length - ((cs[1] + cs[cs[1] + 2]) + 3)), CharHashSet.class.getClassLoader()));
						break;
				}
				// asType adapts the found handle to the type requested at the call site, and a
				// ConstantCallSite keeps that target fixed.
				return new java.lang.invoke.ConstantCallSite(handle.asType(type));
			} catch (Exception e2) {
				e = e2;
			}
		}
		// Any exception from parsing, class loading or lookup ends here; the error carries no
		// cause.
		throw new BootstrapMethodError();
	}

	/**
	 * Invokes the call site cached in cell 0 with the array and value; what the linked target does
	 * to the array is up to the bound method.
	 */
	private static void fillWithDefault( char[] target, char value )
	{
		// The cell is empty only until the first link attempt; after that, its stored site or
		// stored error is reused.
		CallSiteLinkage site = CallSiteLinkage.cells.get( 0 );
		if ( site == null )
		{
			try
			{
				// Links by calling the bootstrap handle with a fresh lookup, a name, the expected
				// (char[], char) void type and an info string.
				site = CallSiteLinkage.keep( 0, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", fillType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				// A linking failure is stored in the cell too, so every later call rethrows the
				// same error instead of linking again.
				site = CallSiteLinkage.keep( 0, null, e );
			}
		}
		try
		{
			( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( target, value );
		}
		catch ( Throwable t )
		{
			// pass rethrows the target's throwable unchanged, checked or not; the throw keyword
			// only satisfies the compiler.
			throw CallSiteLinkage.pass( t );
		}
	}

	/**
	 * Finds the static bootstrap method of this class once and caches the handle in cell 1; every
	 * other helper links through this handle.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle()
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 1 );
		if ( site == null )
		{
			try
			{
				// The lookup asks for a static method of CharHashSet with the four-argument
				// bootstrap type.
				site = CallSiteLinkage.keep( 1, java.lang.invoke.MethodHandles.lookup().findStatic( CharHashSet.class, "", bootstrapType() ), null );
			}
			catch ( ReflectiveOperationException e )
			{
				// Reflective failures are turned into the matching LinkageError before being
				// stored, so get can rethrow them unchecked.
				site = CallSiteLinkage.keep( 1, null, CallSiteLinkage.failure( e ) );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 1, null, e );
			}
		}
		return (java.lang.invoke.MethodHandle) site.get();
	}

	private static java.lang.invoke.MethodType bootstrapType()
	{
		return java.lang.invoke.MethodType.methodType( Object.class, new Class< ? > [] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class } );
	}

	private static java.lang.invoke.MethodType fillType()
	{
		return java.lang.invoke.MethodType.methodType( void.class, new Class< ? > [] { char[].class, char.class } );
	}

	/**
	 * Runs the (int, int) int call site in cell 2; invokeExact needs the int cast and int
	 * arguments to match intIntType exactly, which site checks when linking.
	 */
	private static int computeCapacity( int expectedSize, int minimum )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 2 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 2, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intIntType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 2, null, e );
			}
		}
		try
		{
			return ( ( int ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( expectedSize, minimum ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	private static java.lang.invoke.MethodType intIntType()
	{
		return java.lang.invoke.MethodType.methodType( int.class, new Class< ? > [] { int.class, int.class } );
	}

	/**
	 * Same shape as computeCapacity, but linked separately in cell 3.
	 */
	private static int computeCapacityFromSet( int expectedSize, int minimum )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 3 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 3, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intIntType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 3, null, e );
			}
		}
		try
		{
			return ( ( int ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( expectedSize, minimum ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	/**
	 * Runs the (char[], char) void call site in cell 4; it is used only in the copy constructor.
	 */
	private static void fillCopy( char[] target, char value )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 4 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 4, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", fillType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 4, null, e );
			}
		}
		try
		{
			( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( target, value );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	/**
	 * Runs the (double) double call site in cell 5; the copy constructor casts its result to int
	 * for setUp.
	 */
	private static double scaleCapacity( double value )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 5 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 5, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", doubleType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 5, null, e );
			}
		}
		try
		{
			return ( ( double ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( value ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	private static java.lang.invoke.MethodType doubleType()
	{
		return java.lang.invoke.MethodType.methodType( double.class, new Class< ? > [] { double.class } );
	}

	/**
	 * Runs the (int, int) int call site in cell 6 with the array length and the floor of 10.
	 */
	private static int computeCapacityFromArray( int length, int minimum )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 6 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 6, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intIntType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 6, null, e );
			}
		}
		try
		{
			return ( ( int ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( length, minimum ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	/**
	 * Runs the (Object) char call site in cell 7; the parameter is declared Object so that the
	 * symbolic type matches objectToCharType for invokeExact.
	 */
	private static char unboxForContains( Object item )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 7 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 7, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToCharType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 7, null, e );
			}
		}
		try
		{
			return ( ( char ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( item ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	private static java.lang.invoke.MethodType objectToCharType()
	{
		return java.lang.invoke.MethodType.methodType( char.class, new Class< ? > [] { Object.class } );
	}

	/**
	 * Same shape as unboxForContains, linked separately in cell 8, and used by addAll.
	 */
	private static char unboxForAdd( Object item )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 8 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 8, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToCharType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 8, null, e );
			}
		}
		try
		{
			return ( ( char ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( item ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	/**
	 * Runs the (char) Character call site in cell 9, used by retainAll to query a plain
	 * Collection.
	 */
	private static Character boxChar( char value )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 9 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 9, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", charToCharacterType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 9, null, e );
			}
		}
		try
		{
			return ( ( Character ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( value ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	private static java.lang.invoke.MethodType charToCharacterType()
	{
		return java.lang.invoke.MethodType.methodType( Character.class, new Class< ? > [] { char.class } );
	}

	/**
	 * Runs the (char[]) void call site in cell 10 on the caller's array itself.
	 */
	private static void sortArray( char[] value )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 10 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 10, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", charArrayType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 10, null, e );
			}
		}
		try
		{
			( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( value );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	private static java.lang.invoke.MethodType charArrayType()
	{
		return java.lang.invoke.MethodType.methodType( void.class, new Class< ? > [] { char[].class } );
	}

	/**
	 * Runs the (char[], char) int call site in cell 11; retainAll treats a negative result as a
	 * key that is absent.
	 */
	private static int indexOfChar( char[] list, char value )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 11 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 11, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", charArrayCharIntType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 11, null, e );
			}
		}
		try
		{
			return ( ( int ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( list, value ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	private static java.lang.invoke.MethodType charArrayCharIntType()
	{
		return java.lang.invoke.MethodType.methodType( int.class, new Class< ? > [] { char[].class, char.class } );
	}

	/**
	 * Same shape as unboxForContains, linked in cell 12, and used by removeAll.
	 */
	private static char unboxForRemove( Object item )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 12 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 12, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToCharType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 12, null, e );
			}
		}
		try
		{
			return ( ( char ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( item ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	/**
	 * Takes an int so that a char argument widens to the (int) int type linked in cell 13.
	 */
	private static int hashOfChar( int value )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 13 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 13, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 13, null, e );
			}
		}
		try
		{
			return ( ( int ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( value ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	private static java.lang.invoke.MethodType intType()
	{
		return java.lang.invoke.MethodType.methodType( int.class, new Class< ? > [] { int.class } );
	}

	/**
	 * Runs the (Object, Object) StringBuilder call site in cell 14 with the builder and the
	 * opening text.
	 */
	private static StringBuilder appendOpen( Object value, Object other )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 14 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 14, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 14, null, e );
			}
		}
		try
		{
			return ( ( StringBuilder ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( value, other ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	private static java.lang.invoke.MethodType appendType()
	{
		return java.lang.invoke.MethodType.methodType( StringBuilder.class, new Class< ? > [] { Object.class, Object.class } );
	}

	/**
	 * Runs the (Object, char) StringBuilder call site in cell 15 for each member written by
	 * toString.
	 */
	private static StringBuilder appendChar( Object value, char other )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 15 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 15, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendCharType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 15, null, e );
			}
		}
		try
		{
			return ( ( StringBuilder ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( value, other ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	private static java.lang.invoke.MethodType appendCharType()
	{
		return java.lang.invoke.MethodType.methodType( StringBuilder.class, new Class< ? > [] { Object.class, char.class } );
	}

	/**
	 * Same type as appendOpen, linked separately in cell 16.
	 */
	private static StringBuilder appendSeparator( Object value, Object other )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 16 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 16, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 16, null, e );
			}
		}
		try
		{
			return ( ( StringBuilder ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( value, other ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	/**
	 * Same type as appendOpen, linked separately in cell 17.
	 */
	private static StringBuilder appendClose( Object value, Object other )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 17 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 17, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 17, null, e );
			}
		}
		try
		{
			return ( ( StringBuilder ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( value, other ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	/**
	 * Runs the (Object) String call site in cell 18, whose result toString returns.
	 */
	private static String buildString( Object value )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 18 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 18, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 18, null, e );
			}
		}
		try
		{
			return ( ( String ) ( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( value ) );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	private static java.lang.invoke.MethodType objectToStringType()
	{
		return java.lang.invoke.MethodType.methodType( String.class, new Class< ? > [] { Object.class } );
	}

	/**
	 * Runs the (char[], char) void call site in cell 19, used when reading a non-zero no-entry
	 * value.
	 */
	private static void fillRead( char[] target, char value )
	{
		CallSiteLinkage site = CallSiteLinkage.cells.get( 19 );
		if ( site == null )
		{
			try
			{
				site = CallSiteLinkage.keep( 19, CallSiteLinkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", fillType(), "" ), null );
			}
			catch ( LinkageError e )
			{
				site = CallSiteLinkage.keep( 19, null, e );
			}
		}
		try
		{
			( ( java.lang.invoke.CallSite ) site.get() ).getTarget().invokeExact( target, value );
		}
		catch ( Throwable t )
		{
			throw CallSiteLinkage.pass( t );
		}
	}

	/** Holds each linked call site, or the error met while linking it, in its own cell. */
	private static final class CallSiteLinkage
	{
		/**
		 * One cell for each helper, indexes 0 to 19; a cell holds null until its first link
		 * attempt.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>( 20 );
		/**
		 * Either the linked CallSite or MethodHandle, or null when linking failed.
		 */
		final Object value;
		final LinkageError error;

		CallSiteLinkage( Object value, LinkageError error )
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first stored entry win when threads race; every caller then
		 * uses whatever the cell holds, so all agree on one site or one error.
		 */
		static CallSiteLinkage keep( int cell, Object value, LinkageError error )
		{
			cells.compareAndSet( cell, null, new CallSiteLinkage( value, error ) );
			return cells.get( cell );
		}

		/**
		 * A stored error is thrown on every call, so a failed link fails each later use the same
		 * way.
		 */
		Object get()
		{
			if ( error != null )
			{
				throw error;
			}
			return value;
		}

		/**
		 * The arguments are the lookup, name, MethodType and info string; the index 2 checks below
		 * rely on that order.
		 */
		static Object site( MethodHandle bootstrap, Object... arguments )
		{
			try
			{
				Object made = bootstrap.invokeWithArguments( arguments );
				// A bootstrap result that is not a CallSite is rejected, and the exception is
				// wrapped in BootstrapMethodError below.
				if ( !( made instanceof CallSite ) )
				{
					throw new ClassCastException();
				}
				// The target type must equal the requested type exactly, because the helpers call
				// it with invokeExact.
				if ( !( ( CallSite ) made ).getTarget().type().equals( arguments[2] ) )
				{
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch ( Error error )
			{
				// Errors, including BootstrapMethodError and the stored LinkageErrors, pass
				// through unwrapped.
				throw error;
			}
			catch ( Throwable thrown )
			{
				// Any other throwable is wrapped, so callers only see errors.
				throw new BootstrapMethodError( thrown );
			}
		}

		/**
		 * Calls a bootstrap handle whose first parameter must be a Lookup and whose result is cast
		 * to the class given as arguments[2].
		 */
		static Object constant( MethodHandle bootstrap, Object... arguments )
		{
			try
			{
				if ( bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class )
				{
					throw new BootstrapMethodError();
				}
				// identity of that class converts the bootstrap result, so a value of the wrong
				// type fails the invoke.
				return MethodHandles.identity( ( Class<?> ) arguments[2] ).invoke( bootstrap.invokeWithArguments( arguments ) );
			}
			catch ( Error error )
			{
				throw error;
			}
			catch ( Throwable thrown )
			{
				throw new BootstrapMethodError( thrown );
			}
		}

		/**
		 * Maps a reflective exception to a LinkageError so that it can be stored and rethrown
		 * unchecked.
		 */
		static LinkageError failure( ReflectiveOperationException thrown )
		{
			// A LinkageError cause is returned as it is, without wrapping.
			if ( thrown.getCause() instanceof LinkageError )
			{
				return ( LinkageError ) thrown.getCause();
			}
			// IncompatibleClassChangeError is the fallback; the checks below replace it for
			// access, missing method and missing field. For example, NoSuchMethodException becomes
			// NoSuchMethodError.
			LinkageError error = new IncompatibleClassChangeError( thrown.getMessage() );
			if ( thrown instanceof IllegalAccessException )
			{
				error = new IllegalAccessError( thrown.getMessage() );
			}
			if ( thrown instanceof NoSuchMethodException )
			{
				error = new NoSuchMethodError( thrown.getMessage() );
			}
			if ( thrown instanceof NoSuchFieldException )
			{
				error = new NoSuchFieldError( thrown.getMessage() );
			}
			// The cause is the exception's own cause when present, otherwise the exception itself.
			error.initCause( thrown.getCause() == null ? thrown : thrown.getCause() );
			return error;
		}

		/**
		 * T is inferred as unchecked at each call, so any throwable, checked or not, is rethrown
		 * as it is; the declared RuntimeException return is never produced.
		 */
		@SuppressWarnings( "unchecked" )
		static <T extends Throwable> RuntimeException pass( Throwable thrown ) throws T
		{
			throw ( T ) thrown;
		}
	}
} // CharHashSet

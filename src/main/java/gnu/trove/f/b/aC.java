/*
 * Exposes the bytes stored in the shared hash object as a TByteCollection that supports lookups
 * and removals but rejects every add. Some operations scan the arrays hash.v and hash.q_2
 * directly. Most others go through private static helpers, each of which links a call site once on
 * first use, caches it in CallSiteLinkage.cells under its own index, and then invokes its target.
 * The bootstrap method decodes the class, method name and descriptor a site links to. Removals
 * made here, or through the iterator, write straight into hash, so changes show up in every other
 * view of the same object.
 */
package gnu.trove.f.b;

import gnu.trove.TByteCollection;
import gnu.trove.procedure.TByteProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aC implements TByteCollection
{
	/**
	 * Shared with every helper call and with each iterator; this class keeps no copy of the
	 * elements, so reads and removals always reflect hash's current state.
	 */
	final av hash;



	/**
	 * Protected, so instances come from a subclass or from code in the same package, which
	 * supplies the backing object.
	 */
	protected aC ( av hash ) {
		this.hash = hash;
	}


	@Override
  public
	gnu.trove.iterator.
	TByteIterator iterator ()
	{
		// Each call builds a fresh az over the same hash, passed twice; retainAll below depends on
		// this iterator's remove() to delete elements.
		return new az
			( hash , hash );
	}



	@Override
	public byte getNoEntryValue ()
	{
		return noEntryValueOf( hash );
	}


	@Override
	public int size ()
	{
		// Uses call-site cell 2, while isEmpty uses cell 3; the two are linked independently even
		// though both have an (Object)int type.
		return sizeOf( hash );
	}


	@Override
	public boolean isEmpty ()
	{
		// Empty exactly when the count from cell 3's target is zero; a negative count would not be
		// treated as empty.
		return 0 == countOf( hash );
	}


	@Override
	public boolean contains ( byte _obj )
	{
		return hashContains( hash , _obj );
	}


	@Override
	public byte[] toArray ()
	{
		return toByteArray( hash );
	}


	@Override
	public byte[] toArray ( byte[] _dest )
	{
		return toByteArrayInto( hash , _dest );
	}


	@Override
	public boolean add ( byte _obj )
	{
		// Only removal is supported, so all four add variants throw UnsupportedOperationException
		// and never touch hash.
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean remove ( byte _obj )
	{
		// Both arrays are read once; the loop indexes them together, so they must be the same
		// length or the status read can go out of bounds.
		final byte[] set = hash.v;
		final byte[] stat = hash.q_2;

		// Scans from the last slot down to index 0 and stops at the first hit, so at most one slot
		// is removed per call; with empty arrays the loop does not run and the result is false.
		for ( int i = set.length; i --> 0; )
		{
			// A slot is considered only when its status byte is neither 0 nor 2; any other status
			// with an equal value counts as a match.
			if
			( stat[i] != 0 && stat[i] != 2 &&
				_obj == set[i] )
			{
				removeAt( hash , i );
				return true;
			}
		}

		return false;
	}


	@Override
	public boolean containsAll
		( Collection<?> _col )
	{
		// Returns true for an empty collection, and false as soon as any element is not a Byte,
		// including null, without checking the rest.
		for ( Object obj : _col ) {
			if ( obj instanceof Byte ) {
				byte b = unbox( obj );
				if ( !containsElement( hash , b ) )
					return false;
			} else return false;
		}
		return true;
	}



	@Override
	public boolean containsAll
		( TByteCollection _col )
	{
	  gnu.trove.iterator.
		TByteIterator it = _col.iterator();
		// Stops at the first element the cell 10 target rejects; an empty argument yields true.
		while ( it.hasNext() ) {
			if ( !containsElementOf( hash , it.next() ) )
				return false;
		}
		return true;
	}


	@Override
	public boolean containsAll ( byte[] _arr )
	{
		// A null array throws NullPointerException here; an empty array returns true.
		for ( byte b : _arr ) {
			if ( !containsByte( hash , b ) )
				return false;
		}
		return true;
	}


	@Override
	public boolean addAll
		( Collection<? extends Byte> _col )
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean addAll
		( TByteCollection _col )
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean addAll ( byte[] _arr )
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean retainAll
		( Collection<?> _col )
	{
		// Each byte is boxed before the test, because _col.contains takes an Object and a
		// primitive byte would not match Byte elements.
		boolean mod = false;

	  gnu.trove.iterator.
		TByteIterator it = iterator();
		while ( it.hasNext() ) {
			if ( !_col.contains( box(it.next()) ) ) {
				// Removal goes through the iterator rather than remove(byte), so the walk can
				// continue past the deleted element.
				it.remove();
				mod = true;
			}
		}

		return mod;
	}



	@Override
	public boolean retainAll
		( TByteCollection _col )
	{
		// Retaining a collection's own elements changes nothing, so this returns early instead of
		// querying _col while it is being modified.
		if ( this == _col )
			return false;

		boolean modified = false;

	  gnu.trove.iterator.
		TByteIterator it = iterator();
		while ( it.hasNext() ) {
			if ( !_col.contains( it.next() ) ) {
				it.remove();
				modified = true;
			}
		}

		return modified;
	}


	@Override
	public boolean retainAll ( byte[] _arr )
	{
		boolean changed = false;

		// prepare runs on _arr once, before the scan, so every binarySearch lookup below sees the
		// array in the same state.
		prepare( _arr );

		final byte[] set = hash.v;
		final byte[] stat = hash.q_2;
		// Unlike remove(byte), this test accepts only status 1; a slot is dropped when
		// binarySearch returns a negative index, meaning its value was not found in _arr.
		for (int i=set.length;i-->0;)
			if
			(stat[i] == 1 &&
				binarySearch( _arr , set[i] ) < 0)
			{
				removeSlot( hash , i );
				changed = true;
			}

		return changed;
	}


	@Override
	public boolean removeAll
		( Collection<?> _col )
	{
		boolean changed = false;

		// Non-Byte elements, including null, are skipped rather than failing, unlike
		// containsAll(Collection); each Byte removes at most one matching slot through
		// remove(byte).
		for ( Object obj : _col ) {
			if ( obj instanceof Byte ) {
				if ( remove( unboxElement( (Byte) obj ) ) )
					changed = true;
			}
		}

		return changed;
	}



	@Override
	public boolean removeAll
		( TByteCollection _col )
	{
		// Removing everything from itself is handled by clear(), which avoids iterating _col while
		// removing from the same elements.
		if ( this == _col ) {
			clear();
			return true;
		}

		boolean modified = false;

	  gnu.trove.iterator.
		TByteIterator it = _col.iterator();
		while ( it.hasNext() )
		{
			if ( remove( it.next() ) )
				modified = true;
		}

		return modified;
	}


	@Override
	public boolean removeAll ( byte[] _arr )
	{
		boolean changed = false;

		// Goes from the end of _arr; the order does not affect the result, since changed becomes
		// true if any single remove succeeds.
		for (int i=_arr.length;i-->0;)
		{
			if ( remove( _arr[i] ) )
				changed = true;
		}

		return changed;
	}


	@Override
	public void clear ()
	{
		clearHash( hash );
	}


	@Override
	public boolean forEach
	  ( TByteProcedure _sink )
	{
		return forEachSink( hash , _sink );
	}


	@Override
	public String toString ()
	{
		// The builder gets its prefix first, forEachVisitor then walks hash with an aD bound to
		// this instance and sb, and the suffix is appended last, so these three steps must stay in
		// this order.
		StringBuilder sb = new StringBuilder(bX$dz.y(""));
		forEachVisitor( hash ,
			new aD(this,sb) );
		appendTo( sb , bX$dz.y("") );
		return builderToString( sb );
	}


	/*
	 * Decodes the call-site descriptor in _arg3 with the key held in _arg1
	 * and links the static or virtual method it names.
	 */
	private static
	Object bootstrap
	( MethodHandles.Lookup _arg0 ,
		String _arg1 , MethodType _arg2 , String _arg3 )
	{
		try
		{
			// The state words a to d start at zero and carry over between blocks, so each decoded
			// char depends on every block processed before it.
			int a = 0;
			int b = 0;
			int c = 0;
			int d = 0;
			int[] key = new int[4];
			char[] k = _arg1.toCharArray();
			// Packs the first eight chars of _arg1 into four ints, with the odd-index char in the
			// high half; for example chars 0x0001 and 0x0002 at indices 0 and 1 give key[0] =
			// 0x00020001. A shorter name throws, which the catch turns into BootstrapMethodError.
			key[0] = k[1] << 16 | k[0];
			key[1] = k[3] << 16 | k[2];
			key[2] = k[5] << 16 | k[4];
			key[3] = k[7] << 16 | k[6];
			char[] i = _arg3.toCharArray();
			final int l = i.length;
			for ( int j = 0; j < l; j++ ) {
				// At the start of each block of eight chars, 48 mixing rounds advance a, b, c and
				// d, cycling through the key words as key[l1 % 4] plus the round number.
				if ( j % 8 == 0 )
					for ( int l1 = 0; l1 <= 47; l1++ ) {
						b += a + (a << 6 ^ a >> 8) + (key[l1 % 4] + l1);
						a += b + (b << 6 ^ b >> 8) + (key[l1 % 4] + l1);
						d += c + (c << 6 ^ c >> 8) + (key[l1 % 4] + l1);
						c += d + (d << 6 ^ d >> 8) + (key[l1 % 4] + l1);
					}
				// Position in the block picks the mask: positions 0 and 4 use the high 16 bits of
				// a, 1 and 5 use b, 2 and 6 the high 16 bits of c, 3 and 7 use d; the char cast
				// keeps only the low 16 bits.
				switch ( j % 8 ) {
					case 0: i[j] = (char) (i[j] ^ (a >> 16)); break;
					case 1: i[j] = (char) (i[j] ^ b); break;
					case 2: i[j] = (char) (i[j] ^ (c >> 16)); break;
					case 3: i[j] = (char) (i[j] ^ d); break;
					case 4: i[j] = (char) (i[j] ^ (a >> 16)); break;
					case 5: i[j] = (char) (i[j] ^ b); break;
					case 6: i[j] = (char) (i[j] ^ (c >> 16)); break;
					case 7: i[j] = (char) (i[j] ^ d); break;
				}
			}
			// The decoded layout is a tag at index 0, the class name length at 1 and the name from
			// index 2, then the method name length and name, then a descriptor running to the end.
			// For example, with i[1] = 5 the class name is chars 2 to 6, i[7] holds the method
			// name length n, and the descriptor starts at 8 + n.
			String t = new String( i , 2 , i[1] );
		    Class<?> _owner = Class.forName( t );
			switch ( i[0] )
			{
				case '\u00b8':
					t = new String( i ,
						3+i[1] , i[2+i[1]] );
					MethodType mt = MethodType.fromMethodDescriptorString(
						new String( i , 3+i[1]+i[2+i[1]] ,
							i.length-(3+i[1]+i[2+i[1]]) ) , aC.class.getClassLoader() );
					MethodHandle mh = _arg0.
						findStatic(
						_owner , t , mt );
					// asType adapts the found handle to the type the caller requested, and the
					// ConstantCallSite fixes that target for good.
					mh = mh.asType( _arg2 );
					return new ConstantCallSite( mh );
				default:
					t = new String( i ,
						3+i[1] , i[2+i[1]] );
					mt = MethodType.fromMethodDescriptorString(
						new String( i , 3+i[1]+i[2+i[1]] ,
							i.length-(3+i[1]+i[2+i[1]]) ) , aC.class.getClassLoader() );
					mh = _arg0.
						findVirtual(
						_owner , t , mt );
					mh = mh.asType( _arg2 );
					return new ConstantCallSite( mh );
			}
		}
		catch ( Exception _x )
		{
			// Every failure, from bad indexing to lookup errors, becomes a BootstrapMethodError
			// with no cause attached.
			throw new BootstrapMethodError();
		}
	}


	private static byte noEntryValueOf ( Object arg0 ) {
		// Every helper below follows the same pattern: read its own cell, and if it is empty, link
		// a site through bootstrap and cache either the site or the LinkageError. Cell indices 0
		// to 21 are each used by exactly one helper.
		CallSiteLinkage cs = CallSiteLinkage.cells.get(0);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectToByte() , "" );
				cs = CallSiteLinkage.keep(0 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(0 , null , e); }
		}
		// invokeExact needs the call's types to match the site's type exactly, so the casts on the
		// arguments and on the result are required; dropping one leads to
		// WrongMethodTypeException.
		try { return (byte) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	/**
	 * Caches the handle of this class's static bootstrap in cell 1, so the reflective lookup runs
	 * at most once unless the store races.
	 */
	private static MethodHandle bootstrapHandle () {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(1);
		if (cs == null) {
			// A ReflectiveOperationException is turned into the matching LinkageError, so a failed
			// lookup is cached and rethrown the same way as any other linkage failure.
			try{cs = CallSiteLinkage.keep(1 , MethodHandles.lookup().findStatic(aC.class ,
			 "" , bootstrapType()) , null);}
			catch (ReflectiveOperationException e) { cs = CallSiteLinkage.keep(1 , null , CallSiteLinkage.failure( e )); }
			catch (LinkageError e) { cs = CallSiteLinkage.keep(1 , null , e); }
		}
		return (MethodHandle) cs.get();
	}

	/**
	 * Matches the bootstrap parameter list: lookup, name, requested type and an encoded descriptor
	 * string, returning Object.
	 */
	private static MethodType bootstrapType () {
		MethodType mt = MethodType.
			methodType( Object.class , new Class<?>[]{ MethodHandles.Lookup.class ,
			String.class , MethodType.class , String.class } );
		return mt;
	}

	private static MethodType objectToByte () {
		MethodType mt = MethodType.
			methodType( byte.class , new Class<?>[]{ Object.class } );
		return mt;
	}

	private static int sizeOf ( Object arg0 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(2);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectToInt() , "" );
				cs = CallSiteLinkage.keep(2 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(2 , null , e); }
		}
		try { return (int) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static MethodType objectToInt () {
		MethodType mt = MethodType.
			methodType( int.class , new Class<?>[]{ Object.class } );
		return mt;
	}

	private static int countOf ( Object arg0 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(3);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectToInt() , "" );
				cs = CallSiteLinkage.keep(3 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(3 , null , e); }
		}
		try { return (int) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static boolean hashContains ( Object arg0 , byte arg1 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(4);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectByteToBoolean() , "" );
				cs = CallSiteLinkage.keep(4 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(4 , null , e); }
		}
		try { return (boolean) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 , (byte) arg1 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static MethodType objectByteToBoolean () {
		MethodType mt = MethodType.
			methodType( boolean.class , new Class<?>[]{ Object.class , byte.class } );
		return mt;
	}

	private static byte[] toByteArray ( Object arg0 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(5);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectToByteArray() , "" );
				cs = CallSiteLinkage.keep(5 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(5 , null , e); }
		}
		try { return (byte[]) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static MethodType objectToByteArray () {
		MethodType mt = MethodType.
			methodType( byte[].class , new Class<?>[]{ Object.class } );
		return mt;
	}

	private static byte[] toByteArrayInto ( Object arg0 , byte[] arg1 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(6);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectByteArrayToByteArray() , "" );
				cs = CallSiteLinkage.keep(6 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(6 , null , e); }
		}
		try { return (byte[]) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 , (byte[]) arg1 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static MethodType objectByteArrayToByteArray () {
		MethodType mt = MethodType.
			methodType( byte[].class , new Class<?>[]{ Object.class , byte[].class } );
		return mt;
	}

	private static void removeAt ( Object arg0 , int arg1 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(7);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectIntToVoid() , "" );
				cs = CallSiteLinkage.keep(7 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(7 , null , e); }
		}
		try { ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 , (int) arg1 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static MethodType objectIntToVoid () {
		MethodType mt = MethodType.
			methodType( void.class , new Class<?>[]{ Object.class , int.class } );
		return mt;
	}

	/**
	 * unbox, unboxElement and noEntryValueOf share the (Object)byte type but use cells 8, 16 and
	 * 0, so each links and caches its own site.
	 */
	private static byte unbox ( Object arg0 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(8);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectToByte() , "" );
				cs = CallSiteLinkage.keep(8 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(8 , null , e); }
		}
		try { return (byte) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static boolean containsElement ( Object arg0 , byte arg1 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(9);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectByteToBoolean() , "" );
				cs = CallSiteLinkage.keep(9 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(9 , null , e); }
		}
		try { return (boolean) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 , (byte) arg1 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static boolean containsElementOf ( Object arg0 , byte arg1 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(10);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectByteToBoolean() , "" );
				cs = CallSiteLinkage.keep(10 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(10 , null , e); }
		}
		try { return (boolean) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 , (byte) arg1 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static boolean containsByte ( Object arg0 , byte arg1 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(11);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectByteToBoolean() , "" );
				cs = CallSiteLinkage.keep(11 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(11 , null , e); }
		}
		try { return (boolean) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 , (byte) arg1 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static Byte box ( byte arg0 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(12);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				byteToByteBox() , "" );
				cs = CallSiteLinkage.keep(12 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(12 , null , e); }
		}
		try { return (Byte) ((CallSite) cs.get()).getTarget().invokeExact( (byte) arg0 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static MethodType byteToByteBox () {
		MethodType mt = MethodType.
			methodType( Byte.class , new Class<?>[]{ byte.class } );
		return mt;
	}

	/**
	 * Takes the caller's array itself, not a copy, so whatever its target does to the contents is
	 * seen by retainAll(byte[]).
	 */
	private static void prepare ( byte[] arg0 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(13);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				byteArrayToVoid() , "" );
				cs = CallSiteLinkage.keep(13 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(13 , null , e); }
		}
		try { ((CallSite) cs.get()).getTarget().invokeExact( (byte[]) arg0 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static MethodType byteArrayToVoid () {
		MethodType mt = MethodType.
			methodType( void.class , new Class<?>[]{ byte[].class } );
		return mt;
	}

	/**
	 * Uses cell 14; its result is read only for its sign in retainAll(byte[]).
	 */
	private static int binarySearch ( byte[] arg0 , byte arg1 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(14);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				byteArrayByteToInt() , "" );
				cs = CallSiteLinkage.keep(14 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(14 , null , e); }
		}
		try { return (int) ((CallSite) cs.get()).getTarget().invokeExact( (byte[]) arg0 , (byte) arg1 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static MethodType byteArrayByteToInt () {
		MethodType mt = MethodType.
			methodType( int.class , new Class<?>[]{ byte[].class , byte.class } );
		return mt;
	}

	private static void removeSlot ( Object arg0 , int arg1 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(15);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectIntToVoid() , "" );
				cs = CallSiteLinkage.keep(15 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(15 , null , e); }
		}
		try { ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 , (int) arg1 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static byte unboxElement ( Object arg0 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(16);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectToByte() , "" );
				cs = CallSiteLinkage.keep(16 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(16 , null , e); }
		}
		try { return (byte) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static void clearHash ( Object arg0 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(17);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectToVoid() , "" );
				cs = CallSiteLinkage.keep(17 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(17 , null , e); }
		}
		try { ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static MethodType objectToVoid () {
		MethodType mt = MethodType.
			methodType( void.class , new Class<?>[]{ Object.class } );
		return mt;
	}

	private static boolean forEachSink ( Object arg0 , Object arg1 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(18);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectObjectToBoolean() , "" );
				cs = CallSiteLinkage.keep(18 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(18 , null , e); }
		}
		try { return (boolean) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 , (Object) arg1 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static MethodType objectObjectToBoolean () {
		MethodType mt = MethodType.
			methodType( boolean.class , new Class<?>[]{ Object.class , Object.class } );
		return mt;
	}

	private static boolean forEachVisitor ( Object arg0 , Object arg1 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(19);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectObjectToBoolean() , "" );
				cs = CallSiteLinkage.keep(19 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(19 , null , e); }
		}
		try { return (boolean) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 , (Object) arg1 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static StringBuilder appendTo ( Object arg0 , Object arg1 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(20);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectObjectToStringBuilder() , "" );
				cs = CallSiteLinkage.keep(20 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(20 , null , e); }
		}
		try { return (StringBuilder) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 , (Object) arg1 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static MethodType objectObjectToStringBuilder () {
		MethodType mt = MethodType.
			methodType( StringBuilder.class , new Class<?>[]{ Object.class , Object.class } );
		return mt;
	}

	private static String builderToString ( Object arg0 ) {
		CallSiteLinkage cs = CallSiteLinkage.cells.get(21);
		if (cs == null) {
			try {
				Object obj = CallSiteLinkage.site(bootstrapHandle() , MethodHandles.lookup() , "" ,
				objectToString() , "" );
				cs = CallSiteLinkage.keep(21 , obj , null);
			} catch (LinkageError e) { cs = CallSiteLinkage.keep(21 , null , e); }
		}
		try { return (String) ((CallSite) cs.get()).getTarget().invokeExact( (Object) arg0 ); }
		catch ( Throwable t ) { throw CallSiteLinkage.pass( t ); }
	}

	private static MethodType objectToString () {
		MethodType mt = MethodType.
			methodType( String.class , new Class<?>[]{ Object.class } );
		return mt;
	}

	private final static class CallSiteLinkage {
		/**
		 * Holds one entry per helper index, 0 through 21; slots stay null until first use.
		 */
		final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(22);
		final Object value;
		final LinkageError error;


		CallSiteLinkage (Object value,LinkageError error) { this.value = value; this.error = error; }

		/**
		 * compareAndSet stores an entry only if the slot is still empty, and the entry is then
		 * read back, so when threads race, all of them use whichever entry landed first.
		 */
		static CallSiteLinkage keep (int key,Object value,LinkageError error) {
			cells.compareAndSet(key,null,new CallSiteLinkage(value,error));
			CallSiteLinkage cs = cells.get(key);
			return cs;
		}

		/**
		 * A cached failure is thrown again on every call, so a site that failed to link keeps
		 * failing with the same error object.
		 */
		Object get () { if (error != null) throw error; return value; }

		static Object constant (MethodHandle bootstrap,Object... arguments) {
			try {
				if (bootstrap.
					type().parameterCount() < 2 ||
					bootstrap.
					type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Object ccs = bootstrap.
				invokeWithArguments(arguments);
				return MethodHandles.identity((Class<?>) arguments[2])
				.invoke(ccs);
			} catch (Error e) { throw e; }
				catch (Throwable e) { throw new BootstrapMethodError(e); }
		}

		/**
		 * Passes lookup, name, type and descriptor to bootstrap; an Error passes through
		 * unchanged, and any other Throwable is wrapped in BootstrapMethodError.
		 */
		static Object site (MethodHandle bootstrap,Object... arguments) {
			try {
				Object ccs = bootstrap
				.invokeWithArguments(arguments);
				if (!(ccs instanceof CallSite))
					throw new ClassCastException();
				// The site is rejected unless its target type equals the requested MethodType at
				// arguments[2]; the invokeExact calls in the helpers rely on that equality.
				if (!((CallSite) ccs)
					.getTarget()
					.type()
					.equals(arguments[2]))
					throw new WrongMethodTypeException();
				return ccs;
			} catch (Error e) { throw e; }
				catch (Throwable e) { throw new BootstrapMethodError(e); }
		}

		/**
		 * Reuses a LinkageError cause when there is one; otherwise it maps IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException to their Error counterparts, and falls
		 * back to IncompatibleClassChangeError for anything else.
		 */
		static LinkageError failure (ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() == null ? e:e.getCause());

			return error;
		}

		/**
		 * Rethrows any Throwable unchanged, including checked ones, without declaring or wrapping
		 * it; the return type only lets callers write throw in front of the call.
		 */
		static <T extends Throwable> RuntimeException pass (Throwable throwable) throws T { throw (T) throwable; }
	}

}

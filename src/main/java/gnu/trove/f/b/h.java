/*
 * Presents the byte values of the table in b as a collection view; adding throws
 * UnsupportedOperationException. The scans in c(byte) and d(byte[]) read the table's v and q_2
 * arrays directly and remove by slot index, while most other calls go through the private static
 * site$N helpers. On first use each helper links a CallSite via Linkage$.site and the bootstrap
 * handle from handle$0, stores it in its own Linkage$ cell, and then calls its target with
 * invokeExact. XK has the bootstrap shape: it turns its last argument into a class, a method name
 * and a descriptor, then looks that method up.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.e;
import gnu.trove.a_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class h implements a_2
{
	/**
	 * The backing table; every method here reads it or passes it to a helper.
	 */
	final a b;

	protected h( a table )
	{
		this.b = table;
	}

	@Override
	public gnu.trove.d.g b()
	{
		return new e( b, b );
	}

	@Override
	public byte a()
	{
		// The table goes to site$0, and the byte its linked target yields is returned as is.
		return site$0( b );
	}

	@Override
	public int size()
	{
		return site$1( b );
	}

	@Override
	public boolean isEmpty()
	{
		// Empty only when the count from site$2 is exactly 0.
		return 0 == site$2( b );
	}

	@Override
	public boolean a( byte value )
	{
		return site$3( this.b, value );
	}

	@Override
	public byte[] c()
	{
		return site$4( b );
	}

	@Override
	public byte[] a( byte[] dest )
	{
		return site$5( b, dest );
	}

	@Override
	public boolean b( final byte item )
	{
		// Adding through this view is not supported, and neither are the collection and array
		// forms below.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c( byte entry )
	{
		// Scans slots from the highest index down and removes only the first match, so a value
		// stored under several keys needs one call per copy.
		final byte[] values = this.b.v;
		final byte[] states = this.b.q_2;
		for ( int i = values.length; i --> 0; )
		{
			// A slot counts as holding a value only when its state is neither 0 nor 2; for
			// example, state 1 matches, while slots in state 0 or 2 are skipped whatever v holds
			// there.
			if ( states[ i ] != 0
					&& states[ i ] != 2
					&& entry == values[ i ] )
			{
				// The slot index, not the value, goes to site$6, and the method returns without
				// scanning further.
				site$6( this.b, i );
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean a( Collection<?> collection )
	{
		for ( Object item : collection )
		{
			// A non-Byte element makes the whole check false, and an empty collection gives true.
			if ( item instanceof Byte )
			{
				// site$7 turns the boxed Byte into a byte before the membership test in site$8.
				byte entry = site$7( ( Byte ) item );
				if ( ! site$8( this.b, entry ) )
				{
					return false;
				}
			}
			else return false;
		}
		return true;
	}

	@Override
	public boolean a( a_2 collection )
	{
		for ( gnu.trove.d.g iter = collection.b();
				iter.hasNext(); )
		{
			// Stops at the first value that site$9 reports as false; site$8 and site$10 use the
			// same type but each links through its own cell.
			if ( ! site$9( b, iter.a() ) )
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean b( byte[] array )
	{
		for ( byte entry : array )
		{
			if ( ! site$10( this.b, entry ) ) return false;
		}
		return true;
	}

	@Override
	public boolean b( final Collection<? extends Byte> collection )
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean b( a_2 collection )
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c( byte[] array )
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c( Collection<?> collection )
	{
		boolean changed = false;
		for ( gnu.trove.d.g i = b();
				i.hasNext(); )
		{
			byte entry = i.a();
			// site$11 yields a Byte, so contains compares against Byte elements; a collection
			// holding only Integer values keeps none of the table's values.
			if ( ! collection.contains( site$11( entry ) ) )
			{
				// Removal goes through the iterator that is walking the table, not through site$6.
				i.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean c( a_2 collection )
	{
		// Retaining against itself can change nothing, so false is returned without iterating.
		if ( this == collection )
		{
			return false;
		}
		boolean changed = false;
		for ( gnu.trove.d.g i = b();
				i.hasNext(); )
		{
			if ( ! collection.a( i.a() ) )
			{
				i.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean d( byte[] array )
	{
		boolean changed = false;
		// site$12 receives the caller's own array before site$13 searches it once per occupied
		// slot, so any change site$12 makes is seen by the caller.
		site$12( array );
		byte[] table = this.b.v;
		byte[] states = this.b.q_2;

		for( int i = table.length; i-- > 0; )
		{
			// Only state 1 counts as occupied here, unlike the test in c(byte); a slot is removed
			// through site$14 when site$13 returns a negative number.
			if ( states[i] == 1 && ( site$13( array, table[i] ) < 0 ) )
			{
				site$14( this.b, i );
				changed = true;
			}
		}

		return changed;
	}

	@Override
	public boolean d( Collection<?> collection )
	{
		boolean changed = false;
		Iterator<?> it = collection.iterator();
		while ( it.hasNext() )
		{
			Object element = it.next();
			// Non-Byte elements are skipped rather than failing the call, and each Byte removes at
			// most one slot through c(byte).
			if ( element instanceof Byte )
			{
				byte c = site$15( ( Byte ) element );
				if ( c( c ) )
				{
					changed = true;
				}
			}
		}
		return changed;
	}


	@Override
	public boolean d( a_2 collection )
	{
		boolean changed = false;
		// Removing itself clears the table and reports true even when the table was already empty.
		if ( this == collection )
		{
			clear();
			changed = true;
		}
		else
		{
			for ( gnu.trove.d.g i = collection.b(); i.hasNext(); )
			{
				if ( c( i.a() ) )
				{
					changed = true;
				}
			}
		}
		return changed;
	}

	@Override
	public boolean e( byte[] array )
	{
		boolean changed = false;
		// Removes one slot per array element, so an array listing 4 twice removes two slots
		// holding 4 when two exist.
		for ( int i = array.length; i --> 0; )
		{
			if ( c( array[ i ] ) )
			{
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public void clear()
	{
		// Clearing is handed to site$16 with the table.
		site$16( b );
	}

	@Override
	public boolean a( gnu.trove.g.h sink )
	{
		// The sink goes with the table to site$17, and its boolean is returned unchanged.
		return site$17( b, sink );
	}

	@Override
	public String toString()
	{
		// The text is framed by two strings from bX$dz.y; between them, site$18 receives the table
		// and an i built over this view and the builder.
		final StringBuilder builder = new StringBuilder( bX$dz.y( "" ) );
		site$18( b, new i( this, builder ) );
		// site$19 appends the closing string, and its returned builder is not used.
		site$19( builder, bX$dz.y( "" ) );
		return site$20( builder );
	}

	/**
	 * Decodes the encrypted call target and links it as a constant call site.
	 */
	private static Object XK( MethodHandles.Lookup caller, String name, MethodType type, String encoded )
	{
		// attempts becomes 2 before any work, so the body runs once; an exception during decoding
		// or lookup is caught, the loop ends, and the BootstrapMethodError below is thrown.
		int attempts = 0;
		Exception failure = null;
		while ( attempts == 0 )
		{
			MethodHandle handle;
			try
			{
				attempts = 2;
				int mixA = 0;
				int mixB = 0;
				int mixC = 0;
				int mixD = 0;
				int[] k = new int[4];
				// The first eight chars of name are packed in pairs into k, with the higher index
				// in the high 16 bits; chars 0 and 1 form k[0]. A name shorter than eight chars
				// throws here and fails the link.
				char[] key = name.toCharArray();
				k[0] = ( ( int ) key[1] ) << 16 | ( int ) key[0];
				k[1] = ( ( int ) key[3] ) << 16 | ( int ) key[2];
				k[2] = ( ( int ) key[5] ) << 16 | ( int ) key[4];
				k[3] = ( ( int ) key[7] ) << 16 | ( int ) key[6];
				// The encoded chars are changed in place, so the array ends up holding the decoded
				// layout read below.
				char[] chars = encoded.toCharArray();
				int n = chars.length;
				for ( int index = 0; index < n; index++ )
				{
					// At index 0 and every eighth char after it, the four mixing values advance 48
					// rounds, each round adding k[round % 4] + round, so each block of eight chars
					// uses one state.
					if ( index % 8 == 0 )
					{
						for ( int round = 0; round <= 47; round++ )
						{
							mixB += mixA + ( mixA << 6 ^ mixA >> 8 ) + ( k[round % 4] + round );
							mixA += mixB + ( mixB << 6 ^ mixB >> 8 ) + ( k[round % 4] + round );
							mixD += mixC + ( mixC << 6 ^ mixC >> 8 ) + ( k[round % 4] + round );
							mixC += mixD + ( mixD << 6 ^ mixD >> 8 ) + ( k[round % 4] + round );
						}
					}
					// Each char is XORed with the low 16 bits of one mixing value chosen by
					// position: 0 and 4 use mixA shifted right 16, 1 and 5 use mixB, 2 and 6 use
					// mixC shifted right 16, and 3 and 7 use mixD.
					switch ( index % 8 )
					{
						case 0:
							chars[index] = ( char ) ( mixA >> 16 ^ chars[index] );
							break;
						case 1:
							chars[index] = ( char ) ( mixB ^ chars[index] );
							break;
						case 2:
							chars[index] = ( char ) ( mixC >> 16 ^ chars[index] );
							break;
						case 3:
							chars[index] = ( char ) ( mixD ^ chars[index] );
							break;
						case 4:
							chars[index] = ( char ) ( mixA >> 16 ^ chars[index] );
							break;
						case 5:
							chars[index] = ( char ) ( mixB ^ chars[index] );
							break;
						case 6:
							chars[index] = ( char ) ( mixC >> 16 ^ chars[index] );
							break;
						case 7:
							chars[index] = ( char ) ( mixD ^ chars[index] );
							break;
						default:
							break;
					}
				}
				// After decoding, chars[0] is the kind and chars[1] is the length of the class
				// name, which starts at index 2.
				Class clazz = Class.forName( new String( chars, 2, chars[1] ) );
				// Worked layout: with chars[1] = 5, the class name spans 2 to 6 and offset is 7;
				// chars[7] gives the name length m, the name spans 8 to 7 + m, and the descriptor
				// runs from 8 + m to the end.
				int offset = chars[1] + 2;
				String methodName = new String( chars, offset + 1, chars[offset] );
				offset = offset + chars[offset] + 1;
				String descriptor = new String( chars, offset, chars.length - offset );
				MethodHandle found;
				// A kind char of 0xb8 selects a static lookup, and any other value selects a
				// virtual one; both resolve the descriptor with the class loader of h.
				switch ( chars[0] )
				{
					case '\u00b8':
						found = caller.findStatic( clazz, methodName, MethodType.fromMethodDescriptorString( descriptor, h.class.getClassLoader() ) );
						break;
					default:
						found = caller.findVirtual( clazz, methodName, MethodType.fromMethodDescriptorString( descriptor, h.class.getClassLoader() ) );
						break;
				}
				// asType adapts the found handle to the site's type and throws if the two cannot
				// be converted.
				handle = found.asType( type );
			}
			catch ( Exception error )
			{
				failure = error;
				continue;
			}
			// A ConstantCallSite keeps this target, so each site is decoded once.
			return new ConstantCallSite( handle );
		}
		Exception last = failure;
		throw new BootstrapMethodError();
	}


	/**
	 * Links cell 0 on first use and then calls its target with the table; site$1 to site$20 follow
	 * the same steps, each with its own cell and type.
	 */
	private static byte site$0( Object table )
	{
		final byte __result;
		// A null cell means no link has been stored yet; two threads may both bootstrap, but keep
		// stores only the first result.
		Linkage$ call = Linkage$.cells.get( 0 );
		if ( call == null )
		{
			try
			{
				// The bootstrap gets this class's lookup, a name, the expected type from type$1
				// and an encoded string, and Linkage$.site checks that the returned target has
				// type$1.
				call = Linkage$.keep( 0, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$1(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				// A link failure is stored in the cell, so later calls rethrow that error from get
				// instead of linking again.
				call = Linkage$.keep( 0, null, error );
			}
		}
		try
		{
			// invokeExact needs the call's static types to equal the target type exactly, so the
			// argument is cast to Object and the result to byte, as type$1 declares.
			__result = ( byte ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table );
		}
		catch ( Throwable __error )
		{
			// pass rethrows whatever the target threw, checked or not, without wrapping it.
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static MethodHandle handle$0()
	{
		// The bootstrap handle is found once and kept in cell 1, the one cell no site$N helper
		// uses.
		Linkage$ result = Linkage$.cells.get( 1 );
		if ( result == null )
		{
			try
			{
				result = Linkage$.keep( 1, MethodHandles.lookup().
						findStatic( h.class, "", type$0() ), null );
			}
			catch ( ReflectiveOperationException error )
			{
				// A reflective failure is turned into the matching LinkageError by failure before
				// it is stored.
				result = Linkage$.keep( 1, null, Linkage$.failure( error ) );
			}
			catch ( LinkageError error )
			{
				result = Linkage$.keep( 1, null, error );
			}
		}
		return ( MethodHandle ) result.get();
	}

	private static MethodType type$0()
	{
		// The bootstrap shape of a Lookup, a name, the site's MethodType and an encoded String,
		// returning Object, which matches the parameters of XK.
		return MethodType.methodType( Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class } );
	}

	private static MethodType type$1()
	{
		return MethodType.methodType( byte.class, new Class<?>[] { Object.class } );
	}

	private static int site$1( Object table )
	{
		final int __result;
		Linkage$ call = Linkage$.cells.get( 2 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 2, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$2(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 2, null, error );
			}
		}
		try
		{
			__result = ( int ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static MethodType type$2()
	{
		return MethodType.methodType( int.class, new Class<?>[] { Object.class } );
	}

	/**
	 * Shares type$2 with site$1 but links through its own cell, 3.
	 */
	private static int site$2( Object table )
	{
		final int __result;
		Linkage$ call = Linkage$.cells.get( 3 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 3, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$2(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 3, null, error );
			}
		}
		try
		{
			__result = ( int ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	/**
	 * site$3, site$8, site$9 and site$10 all take the table and a byte and return a boolean, using
	 * cells 4, 9, 10 and 11.
	 */
	private static boolean site$3( Object table, byte t )
	{
		final boolean __result;
		Linkage$ call = Linkage$.cells.get( 4 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 4, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$3(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 4, null, error );
			}
		}
		try
		{
			__result = ( boolean ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table, ( byte ) t );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static MethodType type$3()
	{
		return MethodType.methodType( boolean.class, new Class<?>[] { Object.class, byte.class } );
	}

	private static byte[] site$4( Object table )
	{
		final byte[] __result;
		Linkage$ call = Linkage$.cells.get( 5 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 5, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$4(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 5, null, error );
			}
		}
		try
		{
			__result = ( byte[] ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static MethodType type$4()
	{
		return MethodType.methodType( byte[].class, new Class<?>[] { Object.class } );
	}

	private static byte[] site$5( Object table, byte[] output )
	{
		final byte[] __result;
		Linkage$ call = Linkage$.cells.get( 6 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 6, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$5(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 6, null, error );
			}
		}
		try
		{
			__result = ( byte[] ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table, ( byte[] ) output );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static MethodType type$5()
	{
		return MethodType.methodType( byte[].class, new Class<?>[] { Object.class, byte[].class } );
	}

	/**
	 * The target is invoked without a result cast because type$6 returns void; site$14 uses the
	 * same type in cell 15.
	 */
	private static void site$6( Object table, int index )
	{
		Linkage$ call = Linkage$.cells.get( 7 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 7, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$6(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 7, null, error );
			}
		}
		try
		{
			( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table, ( int ) index );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
	}

	private static MethodType type$6()
	{
		return MethodType.methodType( void.class, new Class<?>[] { Object.class, int.class } );
	}

	/**
	 * Takes the Byte as an Object and returns a byte through type$1, as site$15 does in cell 16.
	 */
	private static byte site$7( Object boxed )
	{
		final byte __result;
		Linkage$ call = Linkage$.cells.get( 8 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 8, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$1(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 8, null, error );
			}
		}
		try
		{
			__result = ( byte ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) boxed );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static boolean site$8( Object table, byte t )
	{
		final boolean __result;
		Linkage$ call = Linkage$.cells.get( 9 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 9, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$3(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 9, null, error );
			}
		}
		try
		{
			__result = ( boolean ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table, ( byte ) t );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static boolean site$9( Object table, byte st )
	{
		final boolean __result;
		Linkage$ call = Linkage$.cells.get( 10 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 10, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$3(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 10, null, error );
			}
		}
		try
		{
			__result = ( boolean ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table, ( byte ) st );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static boolean site$10( Object table, byte entry )
	{
		final boolean __result;
		Linkage$ call = Linkage$.cells.get( 11 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 11, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$3(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 11, null, error );
			}
		}
		try
		{
			__result = ( boolean ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table, ( byte ) entry );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	/**
	 * The only helper whose sole argument is a primitive; type$7 maps a byte to a Byte.
	 */
	private static Byte site$11( byte which )
	{
		final Byte __result;
		Linkage$ call = Linkage$.cells.get( 12 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 12, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$7(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 12, null, error );
			}
		}
		try
		{
			__result = ( Byte ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( byte ) which );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static MethodType type$7()
	{
		return MethodType.methodType( Byte.class, new Class<?>[] { byte.class } );
	}

	/**
	 * Gets the caller's array directly, with no copy made here.
	 */
	private static void site$12( byte[] array )
	{
		Linkage$ call = Linkage$.cells.get( 13 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 13, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$8(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 13, null, error );
			}
		}
		try
		{
			( ( CallSite ) call.get() ).getTarget().invokeExact( ( byte[] ) array );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
	}

	private static MethodType type$8()
	{
		return MethodType.methodType( void.class, new Class<?>[] { byte[].class } );
	}

	/**
	 * Returns an int for the array and key, and d(byte[]) treats a negative value as a miss.
	 */
	private static int site$13( byte[] array, byte key )
	{
		final int __result;
		Linkage$ call = Linkage$.cells.get( 14 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 14, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$9(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 14, null, error );
			}
		}
		try
		{
			__result = ( int ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( byte[] ) array, ( byte ) key );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static MethodType type$9()
	{
		return MethodType.methodType( int.class, new Class<?>[] { byte[].class, byte.class } );
	}

	private static void site$14( Object table, int index )
	{
		Linkage$ call = Linkage$.cells.get( 15 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 15, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$6(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 15, null, error );
			}
		}
		try
		{
			( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table, ( int ) index );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
	}

	private static byte site$15( Object boxed )
	{
		final byte __result;
		Linkage$ call = Linkage$.cells.get( 16 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 16, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$1(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 16, null, error );
			}
		}
		try
		{
			__result = ( byte ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) boxed );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static void site$16( Object table )
	{
		Linkage$ call = Linkage$.cells.get( 17 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 17, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$10(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 17, null, error );
			}
		}
		try
		{
			( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
	}

	private static MethodType type$10()
	{
		return MethodType.methodType( void.class, new Class<?>[] { Object.class } );
	}

	/**
	 * site$17 and site$18 share type$11, so the sink and the visitor reach their targets typed
	 * only as Object.
	 */
	private static boolean site$17( Object table, Object sink )
	{
		final boolean __result;
		Linkage$ call = Linkage$.cells.get( 18 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 18, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$11(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 18, null, error );
			}
		}
		try
		{
			__result = ( boolean ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table, ( Object ) sink );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static MethodType type$11()
	{
		return MethodType.methodType( boolean.class, new Class<?>[] { Object.class, Object.class } );
	}

	private static boolean site$18( Object table, Object visitor )
	{
		final boolean __result;
		Linkage$ call = Linkage$.cells.get( 19 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 19, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$11(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 19, null, error );
			}
		}
		try
		{
			__result = ( boolean ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) table, ( Object ) visitor );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static StringBuilder site$19( Object builder, Object text )
	{
		final StringBuilder __result;
		Linkage$ call = Linkage$.cells.get( 20 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 20, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$12(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 20, null, error );
			}
		}
		try
		{
			__result = ( StringBuilder ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) builder, ( Object ) text );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static MethodType type$12()
	{
		return MethodType.methodType( StringBuilder.class, new Class<?>[] { Object.class, Object.class } );
	}

	/**
	 * Uses cell 21, the last of the 22 cells.
	 */
	private static String site$20( Object builder )
	{
		final String __result;
		Linkage$ call = Linkage$.cells.get( 21 );
		if ( call == null )
		{
			try
			{
				call = Linkage$.keep( 21, Linkage$.site
				(
						handle$0(), MethodHandles.lookup(),
						"", type$13(),
						""
				), null );
			}
			catch ( LinkageError error )
			{
				call = Linkage$.keep( 21, null, error );
			}
		}
		try
		{
			__result = ( String ) ( ( CallSite ) call.get() ).getTarget().invokeExact( ( Object ) builder );
		}
		catch ( Throwable __error )
		{
			throw Linkage$.pass( __error );
		}
		return __result;
	}

	private static MethodType type$13()
	{
		return MethodType.methodType( String.class, new Class<?>[] { Object.class } );
	}

	/**
	 * Holds the outcome of one link: a value, or the LinkageError that stopped the link.
	 */
	private static final class Linkage$
	{
		/**
		 * There are 22 cells: cell 1 for the bootstrap handle and one for each of site$0 to
		 * site$20.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);

		final Object value;

		final LinkageError error;

		Linkage$( Object value, LinkageError error )
		{
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep( int index, Object value, LinkageError error )
		{
			// compareAndSet fills only an empty cell and the stored entry is read back, so when
			// threads race, each caller uses the first entry stored.
			cells.compareAndSet( index, null, new Linkage$( value, error ) );
			return cells.get( index );
		}

		Object get()
		{
			// A stored error is thrown on every call, so a failed link keeps failing the same way.
			if
			(
					error != null
			)
			{
				throw error;
			}
			return value;
		}

		static Object site( final MethodHandle mh, Object... args )
		{
			try
			{
				// invokeWithArguments spreads args, so the bootstrap receives the lookup, name,
				// type and encoded string in that order.
				final Object result = mh.invokeWithArguments( args );
				if ( ! ( result instanceof CallSite ) ) throw new ClassCastException();
				// args[2] is the requested MethodType; a target of any other type would not match
				// the exact invocations in the helpers, so it is refused here.
				if ( ! ( ( CallSite ) result ).getTarget().type().equals( args[ 2 ] ) )
					throw new WrongMethodTypeException();
				return result;
			}
			catch ( Error error )
			{
				// Errors, including LinkageError, pass through unchanged, and any other Throwable
				// is wrapped in BootstrapMethodError.
				throw error;
			}
			catch ( Throwable error )
			{
				throw new BootstrapMethodError( error );
			}
		}

		static Object constant( MethodHandle mh, Object... args )
		{
			try
			{
				// Requires a handle with at least two parameters whose first is a Lookup, then
				// passes its result through an identity handle for the class in args[2], so a
				// result of another class fails.
				if
				(
						! (
								mh.type().parameterCount() >= 2 &&
										mh.type().parameterType( 0 ) == MethodHandles.Lookup.class
				)
				)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity( ( Class<?> ) args[ 2 ] ).invoke( mh.invokeWithArguments( args ) );
			}
			catch ( Error error )
			{
				throw error;
			}
			catch ( Throwable error )
			{
				throw new BootstrapMethodError( error );
			}
		}

		static LinkageError failure( ReflectiveOperationException thrown )
		{
			LinkageError error;
			// A LinkageError cause is reused as is; otherwise the exception type picks
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
			// IncompatibleClassChangeError is used when none match.
			if
			(
					thrown.getCause() instanceof LinkageError
			)
			{
				error = ( LinkageError ) thrown.getCause();
			}
			else
			{
				error = new IncompatibleClassChangeError( thrown.getMessage() );
				if
				(
						thrown instanceof IllegalAccessException
				)
				{
					error = new IllegalAccessError( thrown.getMessage() );
				}
				if
				(
						thrown instanceof NoSuchMethodException
				)
				{
					error = new NoSuchMethodError( thrown.getMessage() );
				}
				if
				(
						thrown instanceof NoSuchFieldException
				)
				{
					error = new NoSuchFieldError( thrown.getMessage() );
				}
				// The new error's cause is the original cause when there is one, else the
				// reflective exception itself.
				error.initCause
				(
						thrown.getCause() == null ? (Throwable) thrown
								: thrown.getCause()
				);
			}
			return error;
		}

		/**
		 * The unchecked cast lets any Throwable leave without a throws clause, and the
		 * RuntimeException return type lets callers write throw pass(e); the method never returns
		 * normally.
		 */
		@SuppressWarnings( "unchecked" )
		static <T extends Throwable> RuntimeException pass( Throwable thrown ) throws T
		{
			throw ( T ) thrown;
		}
	}
}

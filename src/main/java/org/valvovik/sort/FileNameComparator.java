/*
 * Compares files by name text with a configurable case sensitivity and exposes ready-made
 * ascending and reversed comparators. Each operation on names and strings runs through a private
 * static helper that links a method handle on first use and caches it in one of eleven shared
 * slots of CallSiteLink.cells. The slots are filled lazily and concurrently, and the first value
 * stored in a slot is the one every later call uses. Linking goes through resolveCallSite, which
 * rebuilds a class name, member name and descriptor from its encoded last argument before looking
 * the member up.
 */
package org.valvovik.sort;

import java.io.File;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.a.a.filecheck.IOCase;

public class FileNameComparator extends FileComparator implements Serializable
{
	public static final Comparator<File> NAME_COMPARATOR = new FileNameComparator();

	/**
	 * The reverse comparators wrap the instance fields declared just above them, so they must stay
	 * after those fields in source order; otherwise static initialisation would hand them a null.
	 */
	public static final Comparator<File> REVERSE_COMPARATOR = new ReverseFileComparator( FileNameComparator.NAME_COMPARATOR );

	public static final Comparator<File> CASE_INSENSITIVE_COMPARATOR = new FileNameComparator( IOCase.INSENSITIVE );

	public static final Comparator<File> REVERSE_CASE_INSENSITIVE_COMPARATOR = new ReverseFileComparator( FileNameComparator.CASE_INSENSITIVE_COMPARATOR );

	public static final Comparator<File> SYSTEM_COMPARATOR = new FileNameComparator( IOCase.SYSTEM );

	public static final Comparator<File> REVERSE_SYSTEM_COMPARATOR = new ReverseFileComparator( FileNameComparator.SYSTEM_COMPARATOR );

	/**
	 * Never null after construction, because both constructors fall back to IOCase.SENSITIVE.
	 */
	private final IOCase caseSensitivity;

	public FileNameComparator()
	{
		this.caseSensitivity = IOCase.SENSITIVE;
	}

	public FileNameComparator( final IOCase caseSensitivity )
	{
		this.caseSensitivity = caseSensitivity != null ? caseSensitivity : IOCase.SENSITIVE;
	}

	public int compareNames( File file1, File file2 )
	{
		// Each file goes through two linked call sites in turn (slot 2 then 0 for the first file,
		// slot 4 then 3 for the second), and slot 5 compares the two results with caseSensitivity
		// passed as the receiver.
		String text1 = refineFirstText( textOfFirstFile( file1 ) );
		String text2 = refineSecondText( textOfSecondFile( file2 ) );
		return compareTexts( this.caseSensitivity, text1, text2 );
	}

	@Override
	public String toString()
	{
		// Built inside out: slot 10 appends super.toString() to a fresh builder, slot 9 appends a
		// decoded label, slot 8 appends caseSensitivity, slot 7 appends a second decoded label,
		// and slot 6 turns the builder into the returned String.
		return finishText( appendSecondLabel( appendCaseSensitivity( appendFirstLabel( appendSuperText( new StringBuilder(), super.toString() ),
				EncodedStrings.decode( "" ) ),
				this.caseSensitivity ), EncodedStrings.decode( "" ) ) );
	}

	@Override
	public int compare( Object object, Object object2 )
	{
		// Arguments that are not File instances fail here with ClassCastException before any call
		// site is touched.
		return compareNames( (File) object, (File) object2 );
	}

	// Bootstrap for the call sites below: decodes the target class, method name and descriptor from the encoded name
	private static Object resolveCallSite( MethodHandles.Lookup lkp, String unused, MethodType mt, String name )
	{
		// attempt is set to 2 at the top of the first pass, so the loop body runs at most once; an
		// exception makes continue exit the loop.
		int attempt = 0;
		Exception exception = null;
		while ( attempt == 0 )
		{
			MethodHandle mh;
			try
			{
				attempt = 2;
				int mix0 = 0, mix1 = 0, mix2 = 0, mix3 = 0;
				int[] key = new int[4];
				char[] super2 = unused.toCharArray();
				// Two chars are packed into each key word, the higher index in the upper half, so
				// chars 0x0041 and 0x0042 at indexes 0 and 1 give 0x00420041.
				key[0] = super2[1]<<16|super2[0];
				key[1] = super2[3]<<16|super2[2];
				key[2] = super2[5]<<16|super2[4];
				key[3] = super2[7]<<16|super2[6];
				char[] tests = name.toCharArray();
				for ( int i = 0, j = tests.length; i < j; i++ )
				{
					// The four accumulators are stirred for 48 rounds before chars 0, 8, 16 and so
					// on, so each block of eight chars uses fresh state that depends on every
					// earlier block.
					if ( i % 8 == 0 )
						for ( int k = 0; k <= 47; k++ )
						{
							mix1 += mix0 + ( ( mix0 << 6 ) ^ ( mix0 >> 8 ) ) + ( key[k % 4] + k );
							mix0 += mix1 + ( ( mix1 << 6 ) ^ ( mix1 >> 8 ) ) + ( key[k % 4] + k );
							mix3 += mix2 + ( ( mix2 << 6 ) ^ ( mix2 >> 8 ) ) + ( key[k % 4] + k );
							mix2 += mix3 + ( ( mix3 << 6 ) ^ ( mix3 >> 8 ) ) + ( key[k % 4] + k );
						}
					// Compound XOR on a char keeps only 16 bits: positions 0, 4, 2 and 6 take bits
					// 16 to 31 of mix0 or mix2, and positions 1, 5, 3 and 7 take the low 16 bits
					// of mix1 or mix3.
					switch ( i % 8 )
					{
					case 0:
						tests[i] ^= ( mix0 >> 16 );
						break;
					case 1:
						tests[i] ^= mix1;
						break;
					case 2:
						tests[i] ^= ( mix2 >> 16 );
						break;
					case 3:
						tests[i] ^= mix3;
						break;
					case 4:
						tests[i] ^= ( mix0 >> 16 );
						break;
					case 5:
						tests[i] ^= mix1;
						break;
					case 6:
						tests[i] ^= ( mix2 >> 16 );
						break;
					case 7:
						tests[i] ^= mix3;
						break;
					}
				}
				// Decoded layout: char 1 is the class name length L, the class name starts at
				// index 2, char L+2 is the member name length M, and the descriptor fills the
				// rest; with L=3, M=4 and 20 chars, the name spans indexes 6 to 9 and the
				// descriptor 10 to 19.
				Class<?> targetClass = Class.forName( new String( tests,2,tests[1] ) );
				MethodHandle found;
				// Char 0 picks the lookup kind: only the value 184 gives a static lookup, and
				// every other value looks up a virtual method on targetClass.
				switch ( tests[0] )
				{
					case (char) 184:
						found = lkp.findStatic( targetClass, new String( tests,tests[1]+3,tests[tests[1]+2] ), MethodType.fromMethodDescriptorString( new String( tests,tests[1]+tests[tests[1]+2]+3,tests.length-(tests[1]+tests[tests[1]+2]+3) ), FileNameComparator.class.getClassLoader() ) );
						break;
					default:
						found = lkp.findVirtual( targetClass, new String( tests,tests[1]+3,tests[tests[1]+2]), MethodType.fromMethodDescriptorString( new String( tests,tests[1]+tests[tests[1]+2]+3,tests.length-(tests[1]+tests[tests[1]+2]+3)),FileNameComparator.class.getClassLoader() ) );
						break;
				}
				// asType adapts the found handle to the type the caller asked for, adding casts
				// where reference types differ; a shape that cannot be adapted throws
				// WrongMethodTypeException and is handled like any other failure.
				mh = found.asType( mt );
			}
			catch ( Exception e )
			{
				exception = e;
				continue;
			}
			return new ConstantCallSite( mh );
		}
		// Reached only after a caught exception, and that exception is not attached to the error.
		throw new BootstrapMethodError();
	}

	private static String refineFirstText( Object message )
	{
		// The same pattern recurs in every helper below: read the slot, link on a miss, cache
		// either the call site or the LinkageError, then invoke the cached target.
		CallSiteLink link = CallSiteLink.cells.get( 0 );
		if ( link == null )
		{
			try
			{
				link = CallSiteLink.store( 0, CallSiteLink.link( bootstrapHandle(), MethodHandles.lookup(), "",  typeToString(), ""), null );
			}
			catch ( LinkageError e )
			{
				link = CallSiteLink.store( 0, null, e );
			}
		}

		try
		{
			// The String cast fixes the symbolic return type for invokeExact, which must equal the
			// (Object)String type checked when the site was linked.
			return (String) ( (CallSite) link.get() ).getTarget().invokeExact( message );
		}
		catch ( Throwable t )
		{
			throw CallSiteLink.rethrow( t );
		}
	}

	private static MethodHandle bootstrapHandle()
	{
		// Slot 1 holds the bootstrap handle itself, shared by every call-site helper, so it is
		// resolved once, not once per site.
		CallSiteLink link = CallSiteLink.cells.get( 1 );
		if ( link == null )
		{
			try
			{
				link = CallSiteLink.store( 1, MethodHandles.lookup().findStatic( FileNameComparator.class, "", bootstrapType() ), null );
			}
			catch ( ReflectiveOperationException e )
			{
				link = CallSiteLink.store( 1, null, CallSiteLink.toLinkageError( e ) );
			}
			catch ( LinkageError e )
			{
				link = CallSiteLink.store( 1, null, e );
			}
		}

		return (MethodHandle) link.get();
	}

	private static MethodType bootstrapType()
	{
		// Matches the parameter list and Object return of resolveCallSite, which is what
		// findStatic needs to locate it.
		final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class, };
		return MethodType.methodType( Object.class, parameters );
	}

	private static MethodType typeToString()
	{
		final Class<?>[] parameters = { Object.class, };
		return MethodType.methodType( String.class, parameters );
	}

	private static String textOfFirstFile( Object receiver )
	{
		CallSiteLink link = CallSiteLink.cells.get( 2 );
		if ( link == null )
		{
			try
			{
				link = CallSiteLink.store( 2, CallSiteLink.link( bootstrapHandle(), MethodHandles.lookup(), "",  typeToString(), ""), null );
			}
			catch ( LinkageError e )
			{
				link = CallSiteLink.store( 2, null, e );
			}
		}

		try
		{
			return (String) ( (CallSite) link.get() ).getTarget().invokeExact( receiver );
		}
		catch ( Throwable t )
		{
			throw CallSiteLink.rethrow( t );
		}
	}

	private static String refineSecondText( Object text )
	{
		CallSiteLink link = CallSiteLink.cells.get( 3 );
		if ( link == null )
		{
			try
			{
				link = CallSiteLink.store( 3, CallSiteLink.link( bootstrapHandle(), MethodHandles.lookup(), "",  typeToString(), ""), null );
			}
			catch ( LinkageError e )
			{
				link = CallSiteLink.store( 3, null, e );
			}
		}

		try
		{
			return (String) ( (CallSite) link.get() ).getTarget().invokeExact( text );
		}
		catch ( Throwable t )
		{
			throw CallSiteLink.rethrow( t );
		}
	}

	private static String textOfSecondFile( Object file )
	{
		CallSiteLink link = CallSiteLink.cells.get( 4 );
		if ( link == null )
		{
			try
			{
				link = CallSiteLink.store( 4, CallSiteLink.link( bootstrapHandle(), MethodHandles.lookup(), "",  typeToString(), ""), null );
			}
			catch ( LinkageError e )
			{
				link = CallSiteLink.store( 4, null, e );
			}
		}

		try
		{
			return (String) ( (CallSite) link.get() ).getTarget().invokeExact( file );
		}
		catch ( Throwable t )
		{
			throw CallSiteLink.rethrow( t );
		}
	}

	private static int compareTexts( Object receiver, Object arg0, Object arg1 )
	{
		CallSiteLink link = CallSiteLink.cells.get( 5 );
		if ( link == null )
		{
			try
			{
				link = CallSiteLink.store( 5, CallSiteLink.link( bootstrapHandle(), MethodHandles.lookup(), "",  typeCompare(), ""), null );
			}
			catch ( LinkageError e )
			{
				link = CallSiteLink.store( 5, null, e );
			}
		}

		try
		{
			// The int cast keeps the invokeExact type equal to typeCompare(), the type link
			// verified for slot 5.
			return (int) ( (CallSite) link.get() ).getTarget().invokeExact( receiver, arg0, arg1 );
		}
		catch ( Throwable t )
		{
			throw CallSiteLink.rethrow( t );
		}
	}

	private static MethodType typeCompare()
	{
		final Class<?>[] parameters = { Object.class, Object.class, Object.class, };
		return MethodType.methodType( int.class, parameters );
	}

	private static String finishText( Object arg0 )
	{
		CallSiteLink link = CallSiteLink.cells.get( 6 );
		if ( link == null )
		{
			try
			{
				link = CallSiteLink.store( 6, CallSiteLink.link( bootstrapHandle(), MethodHandles.lookup(), "",  typeToString(), ""), null );
			}
			catch ( LinkageError e )
			{
				link = CallSiteLink.store( 6, null, e );
			}
		}

		try
		{
			return (String) ( (CallSite) link.get() ).getTarget().invokeExact( arg0 );
		}
		catch ( Throwable t )
		{
			throw CallSiteLink.rethrow( t );
		}
	}

	private static StringBuilder appendSecondLabel( Object receiver, Object arg0 )
	{
		CallSiteLink link = CallSiteLink.cells.get( 7 );
		if ( link == null )
		{
			try
			{
				link = CallSiteLink.store( 7, CallSiteLink.link( bootstrapHandle(), MethodHandles.lookup(), "",  typeAppend(), ""), null );
			}
			catch ( LinkageError e )
			{
				link = CallSiteLink.store( 7, null, e );
			}
		}

		try
		{
			return (StringBuilder) ( (CallSite) link.get() ).getTarget().invokeExact( receiver, arg0 );
		}
		catch ( Throwable t )
		{
			throw CallSiteLink.rethrow( t );
		}
	}

	private static MethodType typeAppend()
	{
		final Class<?>[] parameters = { Object.class, Object.class, };
		return MethodType.methodType( StringBuilder.class, parameters );
	}

	private static StringBuilder appendCaseSensitivity( Object receiver, Object arg0 )
	{
		CallSiteLink link = CallSiteLink.cells.get( 8 );
		if ( link == null )
		{
			try
			{
				link = CallSiteLink.store( 8, CallSiteLink.link( bootstrapHandle(), MethodHandles.lookup(), "",  typeAppend(), ""), null );
			}
			catch ( LinkageError e )
			{
				link = CallSiteLink.store( 8, null, e );
			}
		}

		try
		{
			return (StringBuilder) ( (CallSite) link.get() ).getTarget().invokeExact( receiver, arg0 );
		}
		catch ( Throwable t )
		{
			throw CallSiteLink.rethrow( t );
		}
	}

	private static StringBuilder appendFirstLabel( Object receiver, Object arg0 )
	{
		CallSiteLink link = CallSiteLink.cells.get( 9 );
		if ( link == null )
		{
			try
			{
				link = CallSiteLink.store( 9, CallSiteLink.link( bootstrapHandle(), MethodHandles.lookup(), "",  typeAppend(), ""), null );
			}
			catch ( LinkageError e )
			{
				link = CallSiteLink.store( 9, null, e );
			}
		}

		try
		{
			return (StringBuilder) ( (CallSite) link.get() ).getTarget().invokeExact( receiver, arg0 );
		}
		catch ( Throwable t )
		{
			throw CallSiteLink.rethrow( t );
		}
	}

	private static StringBuilder appendSuperText( Object receiver, Object arg0 )
	{
		CallSiteLink link = CallSiteLink.cells.get( 10 );
		if ( link == null )
		{
			try
			{
				link = CallSiteLink.store( 10, CallSiteLink.link( bootstrapHandle(), MethodHandles.lookup(), "",  typeAppend(), ""), null );
			}
			catch ( LinkageError e )
			{
				link = CallSiteLink.store( 10, null, e );
			}
		}

		try
		{
			return (StringBuilder) ( (CallSite) link.get() ).getTarget().invokeExact( receiver, arg0 );
		}
		catch ( Throwable t )
		{
			throw CallSiteLink.rethrow( t );
		}
	}

	private static final class CallSiteLink
	{
		final Object value;

		final LinkageError error;

		CallSiteLink( final Object value, final LinkageError error )
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * One cell per slot, indexes 0 through 10, each null until first stored.
		 */
		static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>( 11 );

		static CallSiteLink store( int idx, Object value, LinkageError error )
		{
			// compareAndSet lets only the first of racing threads install a value; the losers read
			// back and use the winner's entry, so every caller of a slot sees the same call site.
			cells.compareAndSet( idx, null, new CallSiteLink( value, error ) );
			return cells.get( idx );
		}

		Object get()
		{
			// A cached failure is rethrown on every later use, so a slot that failed to link is
			// never retried.
			if ( error != null ) throw error;
			return value;
		}

		static Object link( MethodHandle bootstrap, Object... arguments )
		{
			try
			{
				final Object cs = bootstrap.invokeWithArguments( arguments );
				if ( !(cs instanceof CallSite) )
					throw new ClassCastException();
				// arguments[2] is the MethodType passed by the helper, so a call site whose target
				// type differs from what the helper will invokeExact is rejected here.
				if ( !( (CallSite) cs ).getTarget().type().equals( arguments[2] ) )
					throw new WrongMethodTypeException();
				return cs;
			}
			catch ( Error e )
			{
				throw e;
			}
			catch ( Throwable t )
			{
				// Errors pass through unchanged; every other throwable, including the
				// ClassCastException and WrongMethodTypeException above, is wrapped in
				// BootstrapMethodError.
				throw new BootstrapMethodError( t );
			}
		}

		static Object constant( MethodHandle bootstrap, Object... arguments )
		{
			try
			{
				// Accepts only bootstraps whose first parameter is a Lookup and that take at least
				// two arguments, then passes the bootstrap result through an identity handle of
				// the class given as arguments[2].
				if ( bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class )
				{
					return MethodHandles.identity( (Class<?>) arguments[2] ).invoke( bootstrap.invokeWithArguments( arguments ) );
				}
				else
				{
					throw new BootstrapMethodError();
				}
			}
			catch ( Error e )
			{
				throw e;
			}
			catch ( Throwable t )
			{
				throw new BootstrapMethodError( t );
			}
		}

		static LinkageError toLinkageError( ReflectiveOperationException e )
		{
			// A LinkageError already stored as the cause is returned as it is, and not wrapped
			// again.
			if ( e.getCause() instanceof LinkageError )
				return (LinkageError) e.getCause();

			// Falls back to IncompatibleClassChangeError and swaps in the matching error for
			// access, method and field lookup failures, keeping the original message and cause.
			LinkageError e1 = new IncompatibleClassChangeError( e.getMessage() );
			if ( e instanceof IllegalAccessException )
				e1 = new IllegalAccessError( e.getMessage() );
			if ( e instanceof NoSuchMethodException )
				e1 = new NoSuchMethodError( e.getMessage() );
			if ( e instanceof NoSuchFieldException )
				e1 = new NoSuchFieldError( e.getMessage() );
			e1.initCause( e.getCause() != null ? e.getCause() : e );

			return e1;
		}

		static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T
		{
			// The unchecked cast to T lets a checked throwable escape without a throws clause; the
			// RuntimeException return type only lets callers write throw, since the method never
			// returns.
			throw (T) t;
		}
	}

}

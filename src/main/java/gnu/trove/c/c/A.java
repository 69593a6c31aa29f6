/*
 * Wraps another char-to-double map so that size, lookups, array copies, procedure-driven
 * traversal, equality, hashing and text all pass straight through to it, while the other
 * overridden operations, including clear, throw UnsupportedOperationException. Two derived views
 * are taken from the wrapped map once and cached in transient fields, each by handing the wrapped
 * map's result to a static helper that invokes a method handle linked on first use. Linking state
 * is shared through one atomic array: slots 0 and 2 hold the two call sites, and slot 1 holds the
 * bootstrap handle both sites use. The first stored outcome, either a linked site or the
 * LinkageError hit while linking, is the one every later call sees.
 */
package gnu.trove.c.c;

import gnu.trove.e_2;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An unmodifiable view of a double map.
 */
public class A implements gnu.trove.f.k, Serializable {

	private static final long a = -1034234728574286014L;

	/**
	 * The wrapped map; it is final and set once in the constructor, and every read-only method
	 * forwards to it.
	 */
	private final gnu.trove.f.k b;

	public A( gnu.trove.f.k map ) {
		// Rejecting null here lets every delegating method call b without its own check.
		if ( map == null ) throw new NullPointerException();
		this.b = map;
	}

	@Override
	public int size() {
		return b.size();
	}

	@Override
	public boolean isEmpty() {
		return b.isEmpty();
	}

	@Override
	public boolean j_( char key ) {
		return b.j_( key );
	}

	@Override
	public boolean a( double val ) {
		return b.a( val );
	}

	@Override
	public double b( char key ) {
		return b.b( key );
	}

	@Override
	public double a( char key, double value ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double i_( char key ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void a( gnu.trove.f.k m ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void a( Map<? extends Character,? extends Double> map ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Cached result of passing the wrapped map's c() view through site$0; it is transient, so
	 * after deserialization it is null and is rebuilt on the next c() call.
	 */
	private transient gnu.trove.i.b_2 c = null;

	@Override
	public gnu.trove.i.b_2 c() {
		// There is no lock, so concurrent first calls may each build a view, and the write that
		// lands last is kept.
		if ( c == null )
			c = site$0( b.c() );
		return c;
	}

	/**
	 * On first use this links slot 0 by running the slot-1 bootstrap handle with a lookup, two
	 * strings and type$1, then stores either the CallSite or the LinkageError. Later calls reuse
	 * that stored entry, so a failed link fails the same way every time.
	 */
	private static gnu.trove.i.b_2 site$0( Object map ) {
		Linkage$ linkage = Linkage$.cells.get( 0 );
		if ( linkage == null )
			try {
				linkage = Linkage$.keep( 0,
						Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(), "" ),
						null );
			} catch ( LinkageError e ) {
				linkage = Linkage$.keep( 0, null, e );
			}
		try {
			// invokeExact needs the static shape here, (Object) returning b_2, to match the target
			// type exactly; Linkage$.site has already checked the target against type$1.
			return (gnu.trove.i.b_2) ( (java.lang.invoke.CallSite) linkage.get() ).getTarget().invokeExact( map );
		} catch ( Throwable throwable ) {
			// pass rethrows the Throwable unchanged, even a checked one, because its generic cast
			// is erased; the throw keyword only satisfies the compiler.
			throw Linkage$.<RuntimeException> pass( throwable );
		}
	}

	/**
	 * Resolves, once and in slot 1, a static method of this class with the four-argument bootstrap
	 * shape of type$0. Reflective failures become the matching LinkageError through failure, so
	 * that error is stored and rethrown by get on every later call.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linkage = Linkage$.cells.get( 1 );
		if ( linkage == null )
			try {
				linkage = Linkage$
						.keep( 1,
								MethodHandles
										.lookup()
										.findStatic(
												A.class,
												"",
												type$0() ),
								null );
			} catch ( ReflectiveOperationException e ) {
				linkage = Linkage$.keep( 1, null, Linkage$
						.failure( e ) );
			} catch ( LinkageError e ) {
				linkage = Linkage$.keep( 1, null, e );
			}
		return (MethodHandle)linkage.get();
	}

	private static MethodType type$0() {
		// The parameter order (Lookup, String, MethodType, String) matches LC's signature.
		Class<?>[] linkage = new Class<?>[] { MethodHandles.Lookup.class,
				String.class, MethodType.class, String.class };
		return MethodType
				.methodType( Object.class, linkage );
	}

	private static MethodType type$1() {
		// site() rejects any call site whose target type is not exactly (Object) returning b_2.
		Class<?>[] linkage = new Class<?>[] { Object.class };
		return MethodType
				.methodType( gnu.trove.i.b_2.class, linkage );
	}

	@Override
	public char[] aG_() {
		return b.aG_();
	}

	@Override
	public char[] a( char[] dest ) {
		return b.a( dest );
	}

	/**
	 * Cached result for aH_, built the same way as c but through site$1 and slot 2.
	 */
	private transient e_2 d = null;

	@Override
	public e_2 aH_() {
		if ( d == null )
			d = site$1( b.aH_() );
		return d;
	}

	/**
	 * Uses the same shared bootstrap handle as site$0, so that handle is resolved only once for
	 * both sites; only the slot and the expected type differ.
	 */
	private static e_2 site$1( Object map ) {
		Linkage$ linkage = Linkage$.cells.get( 2 );
		if ( linkage == null )
			try {
				linkage = Linkage$.keep( 2,
						Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$2(), "" ),
						null );
			} catch ( LinkageError e ) {
				linkage = Linkage$.keep( 2, null, e );
			}
		try {
			return (e_2) ( (java.lang.invoke.CallSite) linkage.get() ).getTarget().invokeExact( map );
		} catch ( Throwable throwable ) {
			throw Linkage$.<RuntimeException> pass( throwable );
		}
	}

	private static MethodType type$2() {
		Class<?>[] linkage = new Class<?>[] { Object.class };
		return MethodType
				.methodType( e_2.class, linkage );
	}

	@Override
	public double[] aI_() {
		return b.aI_();
	}

	@Override
	public double[] a( double[] dest ) {
		return b.a( dest );
	}

	@Override
	public boolean equals( Object o ) {
		// The identity check answers true without a call; otherwise equality is whatever the
		// wrapped map decides for o.
		return o == this || b.equals( o );
	}

	@Override
	public int hashCode() {
		return b.hashCode();
	}

	@Override
	public String toString() {
		return b.toString();
	}

	@Override
	public char a() {
		return b.a();
	}

	@Override
	public double b() {
		return b.b();
	}

	@Override
	public boolean c_( gnu.trove.g.q procedure ) {
		return b.c_( procedure );
	}

	@Override
	public boolean a( gnu.trove.g.z procedure ) {
		return b.a( procedure );
	}

	@Override
	public boolean a( gnu.trove.g.l procedure ) {
		return b.a( procedure );
	}

	@Override
	public gnu.trove.d.m g() {
		// Each call returns a fresh B, which forwards reads to its own inner iterator and rejects
		// changes.
		return new B( this );
	}

	@Override
	public double b( char key, double value ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean b( gnu.trove.g.l procedure ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean k_( char key ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c( char key, double amount ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double a( char key, double adjust_amount, double put_amount ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void a( gnu.trove.b.c_2 function ) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Static accessor that exposes the wrapped map to other code in the package.
	 */
	static gnu.trove.f.k access$100( A owner ) {
		return owner.b;
	}

	// Bootstrap for the call sites above: decodes the packed owner class, member name
	// and descriptor from the second string, using the first string as the key.
	private static Object LC( MethodHandles.Lookup lookup, String key, MethodType type, String encoded ) {
		int index = 0;
		Object value = null;
		int state = 0;
		Exception lastError = null;
		// state is set to 2 at the start of the try, so the body runs once: on success it returns
		// a call site, and on an exception continue re-tests state, finds 2, and falls through to
		// the BootstrapMethodError.
		while ( state == 0 ) {
			MethodHandle target;
			try {
				state = 2;
				int h0 = 0;
				int h1 = 0;
				int h2 = 0;
				int h3 = 0;
				// Each seed word packs two key chars with the higher-indexed one on top; for
				// example, chars 0x41 and 0x42 give 0x00420041. A key shorter than eight chars
				// throws an index exception, which the catch below handles.
				int[] seed = new int[ 4 ];
				char[] keyChars = key.toCharArray();
				seed[ 0 ] = keyChars[ 1 ] << 16 | keyChars[ 0 ];
				seed[ 1 ] = keyChars[ 3 ] << 16 | keyChars[ 2 ];
				seed[ 2 ] = keyChars[ 5 ] << 16 | keyChars[ 4 ];
				seed[ 3 ] = keyChars[ 7 ] << 16 | keyChars[ 6 ];
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				// Each char is XORed with 16 bits of running state, and before every block of
				// eight positions the four state words are stirred through 48 rounds, so the
				// keystream depends on both the key and the block number.
				for ( int pos = 0; pos < length; pos++ ) {
					if ( pos % 8 == 0 ) {
						for ( int round = 0; round <= 47; round++ ) {
							h1 += h0 + ( h0 << 6 ^ h0 >> 8 ) + ( seed[ round % 4 ] + round );
							h0 += h1 + ( h1 << 6 ^ h1 >> 8 ) + ( seed[ round % 4 ] + round );
							h3 += h2 + ( h2 << 6 ^ h2 >> 8 ) + ( seed[ round % 4 ] + round );
							h2 += h3 + ( h3 << 6 ^ h3 >> 8 ) + ( seed[ round % 4 ] + round );
						}
					}
					// Even positions take the upper 16 bits of h0 or h2 via the shift, and odd
					// positions take the low 16 bits of h1 or h3 through the char cast.
					switch ( pos % 8 ) {
						case 0:
							chars[ pos ] = (char) ( h0 >> 16 ^ chars[ pos ] );
							break;
						case 1:
							chars[ pos ] = (char) ( h1 ^ chars[ pos ] );
							break;
						case 2:
							chars[ pos ] = (char) ( h2 >> 16 ^ chars[ pos ] );
							break;
						case 3:
							chars[ pos ] = (char) ( h3 ^ chars[ pos ] );
							break;
						case 4:
							chars[ pos ] = (char) ( h0 >> 16 ^ chars[ pos ] );
							break;
						case 5:
							chars[ pos ] = (char) ( h1 ^ chars[ pos ] );
							break;
						case 6:
							chars[ pos ] = (char) ( h2 >> 16 ^ chars[ pos ] );
							break;
						case 7:
							chars[ pos ] = (char) ( h3 ^ chars[ pos ] );
							break;
						default:
							break;
					}
				}
				// Decoded layout: chars[1] is the class name length and the name starts at index
				// 2; at index chars[1]+2 sits the member name length, the member name follows, and
				// the rest is a method descriptor. For example, if chars[1] is 5, the class name
				// is chars[2..6], the name length is chars[7], and the name starts at 8.
				Class owner = Class.forName( new String( chars, 2, chars[ 1 ] ) );
				MethodHandle found;
				// chars[0] picks the lookup kind: the one value shown selects findStatic, and
				// every other value selects findVirtual.
				switch ( chars[ 0 ] ) {
					case '\u00b8':
						found = lookup.findStatic( owner, new String( chars, chars[ 1 ] + 3, chars[ chars[ 1 ] + 2 ] ),
								MethodType.fromMethodDescriptorString( new String( chars, chars[ 1 ] + chars[ chars[ 1 ] + 2 ] + 3,
								chars.length - ( chars[ 1 ] + chars[ chars[ 1 ] + 2 ] + 3 ) ), A.class.getClassLoader() ) );
						break;
					default:
						found = lookup.findVirtual( owner, new String( chars, chars[ 1 ] + 3, chars[ chars[ 1 ] + 2 ] ),
								MethodType.fromMethodDescriptorString( new String( chars, chars[ 1 ] + chars[ chars[ 1 ] + 2 ] + 3,
								chars.length - ( chars[ 1 ] + chars[ chars[ 1 ] + 2 ] + 3 ) ), A.class.getClassLoader() ) );
						break;
				}
				// asType adapts the found handle to the requested call-site type; if it cannot, it
				// throws, and the catch turns that into the BootstrapMethodError.
				target = found.asType( type );
			} catch ( Exception e ) {
				lastError = e;
				continue;
			}
			// A ConstantCallSite fixes the target once linked, so each later invokeExact goes to
			// the same handle.
			return new ConstantCallSite( target );
		}
		Exception failure = lastError;
		throw new BootstrapMethodError();
	}

	// Lazily linked call sites, one cell per site.
	private static final class Linkage$ {
		/**
		 * Three slots: 0 and 2 for the two call sites, and 1 for the bootstrap handle.
		 */
		final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(
				(3 - 0));
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep( int index, Object site,
				LinkageError error ) {
			// compareAndSet from null makes the first stored entry win; a thread that lost the
			// race gets back the winner's entry, so all threads see one outcome.
			cells.compareAndSet( (index - 0),
					null,
					new Linkage$( site, error ) );
			return cells.get( (index - 0) );
		}

		Object get() {
			// A stored link error is rethrown on every use, not just the first.
			if ( error != null )
				throw error;
			return value;
		}

		/**
		 * arguments[2] is the expected MethodType. A result that is not a CallSite, or one with a
		 * different target type, is wrapped in a BootstrapMethodError, while Errors raised by the
		 * bootstrap pass through as they are.
		 */
		static Object site( MethodHandle bootstrapMethod, Object... arguments ) {
			try {
				Object callSite = bootstrapMethod.invokeWithArguments( arguments );
				if ( !( callSite instanceof CallSite ) )
					throw new ClassCastException();
				if ( !( (CallSite)callSite ).getTarget().type()
						.equals( arguments[ 2 ] ) )
					throw new WrongMethodTypeException();
				return callSite;
			} catch ( Error throwable ) {
				throw throwable;
			} catch ( Throwable throwable ) {
				throw new BootstrapMethodError( throwable );
			}
		}

		/**
		 * Requires a bootstrap whose first parameter is a Lookup and that has at least two
		 * parameters; its result goes through an identity handle of the class in arguments[2],
		 * which checks it against that type.
		 */
		static Object constant( MethodHandle bootstrapMethod, Object... arguments ) {
			try {
				if ( bootstrapMethod.type().parameterCount() < 2
						|| bootstrapMethod.type().parameterType( (0) ) != MethodHandles.Lookup.class )
					throw new BootstrapMethodError();
				return MethodHandles.identity( (Class<?>) arguments[ 2 ] ).invoke( bootstrapMethod
						.invokeWithArguments( arguments ) );
			} catch ( Error throwable ) {
				throw throwable;
			} catch ( Throwable throwable ) {
				throw new BootstrapMethodError( throwable );
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise
		 * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
		 * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
		 * IncompatibleClassChangeError, with the original cause, or the exception itself,
		 * attached.
		 */
		static LinkageError failure( ReflectiveOperationException error ) {
			if ( error.getCause() instanceof LinkageError )
				return (LinkageError)error.getCause();
			else {
				LinkageError linkageError = new IncompatibleClassChangeError( error.getMessage() );
				if ( error instanceof IllegalAccessException )
					linkageError = new IllegalAccessError( error.getMessage() );
				if ( error instanceof NoSuchMethodException )
					linkageError = new NoSuchMethodError( error.getMessage() );
				if ( error instanceof NoSuchFieldException )
					linkageError = new NoSuchFieldError( error.getMessage() );
				linkageError.initCause( error.getCause() == null ? error : error.getCause() );
				return linkageError;
			}
		}

		static <T extends Throwable> RuntimeException pass( Throwable t )
				throws T {
			throw (T)t;
		}
	}
}

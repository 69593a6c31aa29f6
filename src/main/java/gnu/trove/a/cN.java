/*
 * Adapts a primitive long list, held in field b, to java.util.List by boxing values on the way out
 * and unboxing them on the way in. get, set, add and remove pass through the typed helpers a(int),
 * a(int, Long), b(int, Long) and b(int). When the wrapped list returns a value equal to b.a(), the
 * helper returns null instead of boxing it. Each boxing or unboxing step calls a method handle
 * that a bootstrap method links on first use. The linked call site, or its linkage error, is kept
 * in one of six shared slots, so each slot is linked at most once even when first calls race.
 */
package gnu.trove.a;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.AbstractList;
import java.util.List;

/**
 * A java.util.List implementation that delegates to a
 * gnu.trove list.  Elements are transparently boxed and
 * unboxed.
 */
public class cN extends AbstractList
	implements List, Externalizable, Cloneable {
	
	static final long a = 1L;

	/**
	 * Null after the no-argument constructor until readExternal assigns it, so any list call
	 * before that throws NullPointerException.
	 */
	protected gnu.trove.e.h b;

	/** the default constructor is needed for Externalization */
	public cN() { super(); }
	
	/** create a wrapper that delegates all calls to the given gnu.trove list */
	public cN( gnu.trove.e.h list ) {
		super();

		this.b = list;
	}

	/** return the wrapped gnu.trove list */
	public gnu.trove.e.h a() { return b; }
	
	//-------------------------------------------------------------------
	// boxing functions
	//-------------------------------------------------------------------
	@SuppressWarnings("boxing")
	public Long a( int index ) {
		// The result is compared with b.a(), and a match is reported as null rather than as a
		// boxed long.
		long x = b.a( index );

		if ( x == b.a() ) return null;

		return boxGetResult( x );
	}
	
	/** replace the value at the specified position with the
	 * specified value.
	 */
	@SuppressWarnings("boxing")
	public Long a( int index, Long value ) {
		// The Long is first unboxed through the slot 2 handle, so a null or non-long value fails
		// there before the wrapped list is touched; the returned previous value gets the same
		// b.a() check as in a(int).
		long x = b.a( index, unboxSetArgument( value ) );
		
		if ( x == b.a() ) return null;
		
		return boxSetResult( x );
	}

	/** insert an element into the list at the specified position. */
	public void b( int index, Long value ) {
		// Insertion returns nothing, so no b.a() check is needed; the value is unboxed through
		// slot 4.
		b.c( index, unboxInsertArgument( value ) );
	}
	
	/** remove the element at the specified position in this list.
	 *  @param index the index of element to removed.
	 */
	@SuppressWarnings("boxing")
	public Long b( int index ) {
		// The removed value is boxed through slot 5 unless it equals b.a(), in which case null is
		// returned.
		long x = b.b( index );

		if ( x == b.a() ) return null;
		
		return boxRemoveResult( x );
	}
	//-------------------------------------------------------------------
	// implementation of java.util.AbstractList abstract methods
	//-------------------------------------------------------------------
	public int size() {
		// AbstractList builds iteration, equality and hashing on size() and get(), so these two
		// must stay consistent with the wrapped list.
		return b.size();
	}
	
	//-------------------------------------------------------------------
	// implementation of java.io.Externalizable interface
	//-------------------------------------------------------------------
	@SuppressWarnings("boxing")
	public void readExternal( ObjectInput in )
		throws IOException, ClassNotFoundException {
		// version
		in.readByte();

		// list
		b = (gnu.trove.e.h)in.readObject();
	}

	/**
	 * Writes version byte 0 and then the list; readExternal reads and discards exactly one byte
	 * before reading the list, so both sides must keep this order.
	 */
	public void writeExternal( ObjectOutput out ) throws IOException {
		// version
		out.writeByte( 0 );

		// list
		out.writeObject( b );
	}

	// -------------------------------------------------------------------
	// implementatation of java.util.List interface
	// -------------------------------------------------------------------
	public Object remove( int index) {
		return b( index );
	}
	public void add( int index, Object value) {
		// The cast throws ClassCastException for anything other than a Long, before the wrapped
		// list is reached.
		b( index, (Long) value );
	}
	public Object set( int index, Object value) {
		// The same cast applies here; the previous element comes back boxed, or null for the b.a()
		// value.
		return a( index, (Long) value );
	}
	public Object get( int index) {
		return a( index );
	}
	
	/**
	 * Resolves an invokedynamic call site. The key is taken from the call
	 * site name; the encoded string holds the invocation kind, the owner
	 * class, the member name and the member descriptor.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
		// Each attempt sets state to 2 first, so the loop body runs once: success returns a call
		// site, while a caught exception continues to the loop test, exits and reaches the
		// BootstrapMethodError.
		int state = 0;
		while (state == 0) {
			MethodHandle handle;
			try {
				state = 2;
				int secret0 = 0, secret1 = 0, secret2 = 0, secret3 = 0;
				char[] keyChars = name.toCharArray();
				// The first eight characters of the call site name form four 32-bit key words,
				// with the odd-index character in the high half; for example 'a','b' gives
				// 0x00620061. A name shorter than eight characters throws here and ends in
				// BootstrapMethodError.
				int[] keys = new int[] {
					keyChars[1] << 16 | keyChars[0],
					keyChars[3] << 16 | keyChars[2],
					keyChars[5] << 16 | keyChars[4],
					keyChars[7] << 16 | keyChars[6]};
				char[] chars = encoded.toCharArray();
				for (int i = 0, length = chars.length; i < length; i++) {
					// At every eighth character the four secret words are mixed through 48 more
					// rounds with the keys, so each block of eight characters uses new values that
					// depend on every earlier block.
					if (i % 8 == 0)
						for (int round = 0; round <= 47; round++) {
							secret1 += secret0 + (secret0 << 6 ^ secret0 >> 8) + (keys[round % 4] + round);
							secret0 += secret1 + (secret1 << 6 ^ secret1 >> 8) + (keys[round % 4] + round);
							secret3 += secret2 + (secret2 << 6 ^ secret2 >> 8) + (keys[round % 4] + round);
							secret2 += secret3 + (secret3 << 6 ^ secret3 >> 8) + (keys[round % 4] + round);
						}
					// Even positions are XORed with the high 16 bits of a secret word and odd
					// positions with the low 16 bits, because the char cast keeps only the low
					// half; positions i and i+4 share the same word.
					switch (i % 8) {
					case 0:
						chars[i] = (char) (secret0 >> 16 ^ chars[i]);
						break;
					case 1:
						chars[i] = (char) (secret1 ^ chars[i]);
						break;
					case 2:
						chars[i] = (char) (secret2 >> 16 ^ chars[i]);
						break;
					case 3:
						chars[i] = (char) (secret3 ^ chars[i]);
						break;
					case 4:
						chars[i] = (char) (secret0 >> 16 ^ chars[i]);
						break;
					case 5:
						chars[i] = (char) (secret1 ^ chars[i]);
						break;
					case 6:
						chars[i] = (char) (secret2 >> 16 ^ chars[i]);
						break;
					case 7:
						chars[i] = (char) (secret3 ^ chars[i]);
						break;
					default:
						break;
					}
				}
				// The transformed text has this layout: char 0 is the invocation kind, char 1 is
				// the length of the owner class name that starts at index 2, then comes the member
				// name's length, the member name and the descriptor. For example, an owner length
				// of 5 puts the name length at index 7 and the name from index 8; a name of length
				// 3 puts the descriptor at index 11.
				Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle target;
				// Kind 0xb8 is resolved with findStatic, and any other kind with findVirtual,
				// which takes the receiver as the first argument.
				switch (chars[0]) {
				// 0xb8 is the invokestatic opcode
				case '\u00b8':
					target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
							chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cN.class.getClassLoader()));
					break;
				default:
					target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
							chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cN.class.getClassLoader()));
					break;
				}
				// asType adapts the target to the call site's type; an incompatible type throws,
				// and the catch turns that into BootstrapMethodError.
				handle = target.asType(type);
			} catch (Exception e) {
				// the state has left 0, so the loop ends and the failure is reported below
				continue;
			}
			// A ConstantCallSite fixes the target, so later calls never re-resolve it.
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0 holds the (long)Long site used to box get results. The first caller links it; if
	 * linking fails, the LinkageError is stored and rethrown by every later call instead of
	 * linking again.
	 */
	private static java.lang.Long boxGetResult(long value) {
		java.lang.invoke.CallSite localSite;
		CallSiteCache cache = CallSiteCache.cells.get(0);
		if (cache == null) {
			try {
				localSite = (java.lang.invoke.CallSite) CallSiteCache
						.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
								boxType(), "")
				;
				cache = CallSiteCache.keep(0, localSite, null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact static type (long)Long, so the cast and the argument
			// type must match boxType().
			return (java.lang.Long) ((java.lang.invoke.CallSite) cache.get()).getTarget()
					.invokeExact(value)
			;
		} catch (Throwable throwable) {
			// The throwable is rethrown unchanged, without any wrapping, even when it is checked.
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * Slot 1 caches the bootstrap handle. A ReflectiveOperationException from the lookup is stored
	 * as the equivalent LinkageError, so its failure is reported the same way as the other slots.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		java.lang.invoke.MethodHandle localHandle;
		CallSiteCache cache = CallSiteCache.cells.get(1);
		if (cache == null) {
			try {
				localHandle = (java.lang.invoke.MethodHandle) java.lang.invoke.MethodHandles
						.lookup().findStatic(cN.class, "", bootstrapType())
				;
				cache = CallSiteCache.keep(1, localHandle, null);
			} catch (ReflectiveOperationException exception) {
				cache = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(1, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) cache.get();
	}

	/**
	 * Matches the bootstrap method's signature: (Lookup, String, MethodType, String) returning
	 * Object.
	 */
	private static java.lang.invoke.MethodType bootstrapType() {
		java.lang.invoke.MethodType localType;
		java.lang.Class<?>[] types = new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class,
				java.lang.String.class, java.lang.invoke.MethodType.class,
				java.lang.String.class};
		localType = java.lang.invoke.MethodType.methodType(java.lang.Object.class,
				types);
		return localType;
	}

	private static java.lang.invoke.MethodType boxType() {
		java.lang.invoke.MethodType localType;
		java.lang.Class<?>[] types = new java.lang.Class[] {long.class};
		localType = java.lang.invoke.MethodType.methodType(java.lang.Long.class, types);
		return localType;
	}

	/**
	 * Slot 2 links an (Object)long site; invokeExact needs the argument to be statically typed as
	 * Object, which the parameter type ensures.
	 */
	private static long unboxSetArgument(java.lang.Object value) {
		java.lang.invoke.CallSite localSite;
		CallSiteCache cache = CallSiteCache.cells.get(2);
		if (cache == null) {
			try {
				localSite = (java.lang.invoke.CallSite) CallSiteCache
						.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
								unboxType(), "")
				;
				cache = CallSiteCache.keep(2, localSite, null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(2, null, error);
			}
		}
		try {
			return (long) ((java.lang.invoke.CallSite) cache.get()).getTarget()
					.invokeExact(value)
			;
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static java.lang.invoke.MethodType unboxType() {
		java.lang.invoke.MethodType localType;
		java.lang.Class<?>[] types = new java.lang.Class[] {java.lang.Object.class};
		localType = java.lang.invoke.MethodType.methodType(long.class, types);
		return localType;
	}

	/**
	 * Slot 3 is a separate (long)Long site for set results, linked and cached independently of
	 * slot 0.
	 */
	private static java.lang.Long boxSetResult(long value) {
		java.lang.invoke.CallSite localSite;
		CallSiteCache cache = CallSiteCache.cells.get(3);
		if (cache == null) {
			try {
				localSite = (java.lang.invoke.CallSite) CallSiteCache
						.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
								boxType(), "")
				;
				cache = CallSiteCache.keep(3, localSite, null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(3, null, error);
			}
		}
		try {
			return (java.lang.Long) ((java.lang.invoke.CallSite) cache.get()).getTarget()
					.invokeExact(value)
			;
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * Slot 4 unboxes insert arguments with the same (Object)long type as slot 2, but it is cached
	 * on its own.
	 */
	private static long unboxInsertArgument(java.lang.Object value) {
		java.lang.invoke.CallSite localSite;
		CallSiteCache cache = CallSiteCache.cells.get(4);
		if (cache == null) {
			try {
				localSite = (java.lang.invoke.CallSite) CallSiteCache
						.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
								unboxType(), "")
				;
				cache = CallSiteCache.keep(4, localSite, null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(4, null, error);
			}
		}
		try {
			return (long) ((java.lang.invoke.CallSite) cache.get()).getTarget()
					.invokeExact(value)
			;
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * Slot 5 boxes the values returned by removal.
	 */
	private static java.lang.Long boxRemoveResult(long value) {
		java.lang.invoke.CallSite localSite;
		CallSiteCache cache = CallSiteCache.cells.get(5);
		if (cache == null) {
			try {
				localSite = (java.lang.invoke.CallSite) CallSiteCache
						.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
								boxType(), "")
				;
				cache = CallSiteCache.keep(5, localSite, null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(5, null, error);
			}
		}
		try {
			return (java.lang.Long) ((java.lang.invoke.CallSite) cache.get()).getTarget()
					.invokeExact(value)
			;
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static final class CallSiteCache {
		/**
		 * There is one slot for each index 0 to 5 used above; each slot is written only once, by
		 * the first keep call.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(
				6);
		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCache keep(int slot, Object value, LinkageError error) {
			// compareAndSet installs an entry only when the slot is empty. Re-reading the slot
			// means that every thread in a race returns the first winner's entry, even if its own
			// attempt got a different result.
			cells.compareAndSet(slot, null, new CallSiteCache(value, error));
			return cells.get(slot);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * args[2] is the expected MethodType. A result that is not a CallSite, or one with a
		 * different target type, throws an exception that the Throwable catch wraps in
		 * BootstrapMethodError; only Errors pass through unwrapped.
		 */
		static Object site(java.lang.invoke.MethodHandle bootstrap,
				Object... args) {
			try {
				Object value = bootstrap.invokeWithArguments(args);
				if (!(value instanceof java.lang.invoke.CallSite)
						|| !((java.lang.invoke.CallSite) value).getTarget().type().equals(args[2]))
					throw value instanceof java.lang.invoke.CallSite
							? new java.lang.invoke.WrongMethodTypeException()
							: new ClassCastException();
				return value;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new java.lang.BootstrapMethodError(throwable);
			}
		}

		static Object constant(java.lang.invoke.MethodHandle bootstrap,
				Object... args) {
			try {
				// The bootstrap must take at least two parameters with a Lookup first; args[2] is
				// cast to Class, and the identity handle casts the bootstrap's result to that
				// class.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type()
								.parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw new java.lang.BootstrapMethodError();
				return MethodHandles.identity((java.lang.Class<?>) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new java.lang.BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException exception) {
			// A LinkageError cause is returned as it is; otherwise the exception type chooses the
			// error, defaulting to IncompatibleClassChangeError, and the cause chain is kept.
			if (exception.getCause() instanceof LinkageError)
				return (LinkageError) exception.getCause();
			LinkageError error = new IncompatibleClassChangeError(
					exception.getMessage());
			if (exception instanceof IllegalAccessException)
				error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException)
				error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException)
				error = new NoSuchFieldError(exception.getMessage());
			error.initCause(
					exception.getCause() == null ? exception : exception.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable)
				throws T {
			// T is inferred as RuntimeException at each call site, so any throwable leaves without
			// a throws clause; the RuntimeException return type only lets callers write throw
			// pass(...).
			throw (T) throwable;
		}
	}
}

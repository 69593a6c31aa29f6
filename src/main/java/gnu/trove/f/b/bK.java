/*
 * Gives access to the char key at the inherited index c of the bH held in d, and removes that
 * entry through lazily linked call sites. remove() checks the count from the modCount helper
 * against b, then invokes the lock, removeAt and setIterating call sites in that order. Each site
 * is linked on its first use by resolveCallSite and cached in its own CallSiteLinker slot.
 * resolveCallSite decodes its encoded argument with a key into a class name, member name and
 * descriptor, and returns a constant call site for the handle it finds.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bK extends gnu.trove.c.a.J implements gnu.trove.d.p {
	/**
	 * The bH read by a() and passed to removeAt; it is assigned only in the constructor.
	 */
	final bH d;
	
	/**
	 * parent goes to the superclass constructor, and hash is kept in d for the reads in a().
	 */
	bK(bH hash, gnu.trove.c.a.ab parent) {
		super(parent);
		this.d = hash;
	}
	
	@Override
	public char a() {
		// The inherited b() runs before element c of d.b is read, so any change it makes to c is
		// seen by the read.
		b();
		return this.d.b[c];
	}

	@Override
	public void remove() {
		// If b differs from the int the modCount site returns for a, remove() throws at once and
		// changes nothing.
		if (b != modCount(a)) {
			throw new ConcurrentModificationException();
		}
		// The finally block resets the flag with setIterating(a, false) even when lock or removeAt
		// fails. b drops by one only when removal succeeds.
		try {
			lock(a);
			removeAt(d, c);
		} finally {
			setIterating(a, false);
		}
		b--;
	}

	// Decodes the encoded member reference with the given key and binds it as a constant call site.
	private static Object resolveCallSite(MethodHandles.Lookup lookup,
			String key, MethodType type,
			String encoded) {
		Exception lastError = null;
		int state = 0;
		int counter = 0;
		// state is set to 2 before any work, so the body runs one time. A caught exception leaves
		// the loop and ends in BootstrapMethodError.
		while (state == 0) {
			try {
				state = 2;
				int i = 0;
				int j = 0;
				int k = 0;
				int m = 0;
				// Needs a key of at least eight chars. Chars 2n and 2n+1 form keyWords[n], with
				// the odd one in the high 16 bits; for example, 0x0001 and 0x0002 give 0x00020001.
				int[] keyWords = new int[4];
				char[] keyChars = key.toCharArray();
				keyWords[0] = (keyChars[1] << 16 | keyChars[0]);

				keyWords[1] = (keyChars[3] << 16 | keyChars[2]);

				keyWords[2] = (keyChars[5] << 16 | keyChars[4]);

				keyWords[3] = (keyChars[7] << 16 | keyChars[6]);

				char[] chars = encoded.toCharArray();

				// Every eighth position, starting at 0, refreshes i, j, k and m with 48 rounds
				// that use keyWords[round % 4] + round. The accumulators are never reset, so each
				// block depends on all the blocks before it.
				for (int pos = 0, length = chars.length; pos < length; pos++) {
					int current = pos;
					if (current % 8 == 0)
						for (int round = 0; round <= 47; round++) {
							i += j + ((j << 6 ^ j >> 8) + (keyWords[(round % 4)] + round));

							j += i + ((i << 6 ^ i >> 8) + (keyWords[(round % 4)] + round));

							m += k + ((k << 6 ^ k >> 8) + (keyWords[(round % 4)] + round));

							k += m + ((m << 6 ^ m >> 8) + (keyWords[(round % 4)] + round));
						}
					// Position p is XORed with a value chosen by p % 8: j>>16, i, k>>16, m, then
					// the same four again. Only the low 16 bits count after the char cast.
					switch (pos % 8) {
					case 0:

						chars[pos] = ((char) (j >> 16 ^ chars[pos]));

						break;
					case 1:

						chars[pos] = ((char) (i ^ chars[pos]));

						break;
					case 2:

						chars[pos] = ((char) (k >> 16 ^ chars[pos]));

						break;
					case 3:

						chars[pos] = ((char) (m ^ chars[pos]));

						break;
					case 4:

						chars[pos] = ((char) (j >> 16 ^ chars[pos]));

						break;
					case 5:

						chars[pos] = ((char) (i ^ chars[pos]));

						break;
					case 6:

						chars[pos] = ((char) (k >> 16 ^ chars[pos]));

						break;
					case 7:

						chars[pos] = ((char) (m ^ chars[pos]));
					}
				}
				// chars[1] gives the class-name length, starting at index 2. chars[2 + chars[1]]
				// gives the member-name length, and the remainder is the descriptor. With chars[1]
				// = 4 and chars[6] = 2, for example, the class name is chars 2..5, the name is
				// chars 7..8 and the descriptor starts at 9.
				Class targetClass = Class.forName(new String(chars, 2,
						chars[1]));MethodHandle handle = null;

				switch (chars[0]) {
				case '\u00b8':
					handle = lookup
							.findStatic(
									targetClass,
									new String(
											chars,
											3 + chars[1],
											chars[(2 + chars[1])]),
									MethodType.fromMethodDescriptorString(
											new String(
													chars,
													3
															+ chars[1]
															+ chars[(2 + chars[1])],
													chars.length
															- (3
																	+ chars[1] + chars[(2 + chars[1])])),
											bK.class
													.getClassLoader()));

					break;
				default:
					handle = lookup
							.findVirtual(
									targetClass,
									new String(
											chars,
											3 + chars[1],
											chars[(2 + chars[1])]),
									MethodType.fromMethodDescriptorString(
											new String(
													chars,
													3
															+ chars[1]
															+ chars[(2 + chars[1])],
													chars.length
															- (3
																	+ chars[1] + chars[(2 + chars[1])])),
											bK.class
													.getClassLoader()));
				}

				// The handle is adapted with asType to the requested type, and the resulting
				// ConstantCallSite target never changes.
				return new ConstantCallSite(handle.asType(type));
			} catch (Exception ex) {
				lastError = ex;
			}
		}
		Exception failed = lastError;
		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0 holds a call site of type (Object)int. The (int) cast is required for invokeExact to
	 * match, and the target's throwables pass through pass unwrapped.
	 */
	private static int modCount(Object owner) {
		CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells
				.get(0);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(
						0,
						CallSiteLinker.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								intSiteType(),
								""),
						null);
			} catch (LinkageError linkError) {
				linker = CallSiteLinker.keep(0, null,
						linkError);
			}
		}

		try {
			return (int) ((CallSite) linker.get())
					.getTarget().invokeExact(owner);
		} catch (Throwable cause) {
			throw CallSiteLinker.pass(cause);
		}
	}

	/**
	 * Finds a static method of bK with bootstrapType and stores it in slot 1.
	 * ReflectiveOperationException becomes a LinkageError through failure and is cached like any
	 * other link error.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells
				.get(1);
		if (linker == null) {
			try {
				linker = CallSiteLinker
						.keep(1,
								MethodHandles.lookup().findStatic(
										bK.class, "",
										bootstrapType()), null);
			} catch (ReflectiveOperationException reflectError) {
				linker = CallSiteLinker.keep(1, null,
						CallSiteLinker.failure(reflectError));
			} catch (LinkageError linkError) {
				linker = CallSiteLinker.keep(1, null,
						linkError);
			}
		}

		return (MethodHandle) linker.get();
	}

	/**
	 * Lookup, name, requested MethodType and encoded String, in the order resolveCallSite declares
	 * them.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class[] {
				MethodHandles.Lookup.class, String.class, MethodType.class,
				String.class });
	}

	private static MethodType intSiteType() {
		return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
	}

	/**
	 * Slot 2, linked the same way as modCount, with type (Object)void.
	 */
	private static void lock(Object owner) {
		CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells
				.get(2);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(
						2,
						CallSiteLinker.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								voidSiteType(),
								""),
						null);
			} catch (LinkageError linkError) {
				linker = CallSiteLinker.keep(2, null,
						linkError);
			}
		}

		try {
			((CallSite) linker.get()).getTarget().invokeExact(
					owner);
		} catch (Throwable cause) {
			throw CallSiteLinker.pass(cause);
		}
	}

	private static MethodType voidSiteType() {
		return MethodType.methodType(Void.TYPE, new Class[] { Object.class });
	}

	/**
	 * Slot 3, with type (Object, int)void, called with d and the index c.
	 */
	private static void removeAt(Object owner, int index) {
		CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells
				.get(3);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(
						3,
						CallSiteLinker.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								removeSiteType(),
								""),
						null);
			} catch (LinkageError linkError) {
				linker = CallSiteLinker.keep(3, null,
						linkError);
			}
		}

		try {
			((CallSite) linker.get()).getTarget().invokeExact(
					owner, index);
		} catch (Throwable cause) {
			throw CallSiteLinker.pass(cause);
		}
	}

	private static MethodType removeSiteType() {
		return MethodType.methodType(Void.TYPE, new Class[] { Object.class,
				Integer.TYPE });
	}

	/**
	 * Slot 4, with type (Object, boolean)void, called in remove()'s finally block.
	 */
	private static void setIterating(Object owner, boolean flag) {
		CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells
				.get(4);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(
						4,
						CallSiteLinker.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								flagSiteType(),
								""),
						null);
			} catch (LinkageError linkError) {
				linker = CallSiteLinker.keep(4, null,
						linkError);
			}
		}

		try {
			((CallSite) linker.get()).getTarget().invokeExact(
					owner, flag);
		} catch (Throwable cause) {
			throw CallSiteLinker.pass(cause);
		}
	}

	private static MethodType flagSiteType() {
		return MethodType.methodType(Void.TYPE, new Class[] { Object.class,
				Boolean.TYPE });
	}

	// Caches each lazily linked call site, or the error its linking raised, per slot.
	private static final class CallSiteLinker {
		/**
		 * Either the linked object or, through error, the reason linking failed; get() prefers
		 * error.
		 */
		final Object value;
		final LinkageError error;
		/**
		 * One slot for each helper, indexed 0 to 4, filled at most once by keep.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(
				5);

		CallSiteLinker(Object value, LinkageError linkError) {
			this.value = value;
			this.error = linkError;
		}

		static CallSiteLinker keep(int slot, Object value,
				LinkageError linkError) {
			// Only a null slot is replaced, so racing threads all end up with the first stored
			// entry.
			cells.compareAndSet(slot, null, new CallSiteLinker(
					value, linkError));
			return (CallSiteLinker) cells.get(slot);
		}

		Object get() {
			// A stored error is rethrown on each get(), so the helpers never retry linking.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle bootstrapMethod, Object... args) {
			try {
				Object result = bootstrapMethod
						.invokeWithArguments(args);
				// Rejects a result that is not a CallSite, or whose target type differs from the
				// requested args[2]. Errors are rethrown as they are, and other Throwables are
				// wrapped in BootstrapMethodError.
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite callSite = (CallSite) result;
				if (!callSite.getTarget().type()
						.equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error err) {
				throw err;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(MethodHandle bootstrapMethod,
				Object... args) {
			try {
				// Requires at least two parameters, the first a Lookup. The bootstrap result is
				// passed through MethodHandles.identity for the class in args[2].
				if ((bootstrapMethod.type().parameterCount() < 2)
						|| (bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class) args[2])
						.invoke(bootstrapMethod
								.invokeWithArguments(args));
			} catch (Error err) {
				throw err;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static LinkageError failure(ReflectiveOperationException reflectError) {
			// Returns a LinkageError cause directly. Otherwise the later checks narrow the default
			// IncompatibleClassChangeError to IllegalAccessError, NoSuchMethodError or
			// NoSuchFieldError, with the cause set to the underlying cause or the exception
			// itself.
			if ((reflectError.getCause() instanceof LinkageError)) {
				return (LinkageError) reflectError
						.getCause();
			}
			LinkageError linkError = new IncompatibleClassChangeError(
					reflectError.getMessage());
			if ((reflectError instanceof IllegalAccessException)) {
				linkError = new IllegalAccessError(reflectError.getMessage());
			}
			if ((reflectError instanceof NoSuchMethodException)) {
				linkError = new NoSuchMethodError(reflectError.getMessage());
			}
			if ((reflectError instanceof NoSuchFieldException)) {
				linkError = new NoSuchFieldError(reflectError.getMessage());
			}
			linkError.initCause(reflectError
					.getCause() == null ? reflectError
					: reflectError.getCause());
			return linkError;
		}

		static <T extends Throwable> RuntimeException pass(Throwable cause)
				throws T {
			// T is inferred as an unchecked type at the call sites, so a checked Throwable leaves
			// without being wrapped. The declared return type exists only so callers can write
			// throw.
			throw (T) cause;
		}
	}
}

/*
 * Passes each byte it is handed, together with one StringBuilder, to methods reached through call
 * sites that are linked lazily at run time. Each call of a(byte) after the first invokes the cell
 * 0 site with the builder and the result of ab$n.R. Every call then invokes the cell 2 site with
 * the builder and the byte. Each site is built once by the private bootstrap method, which unpacks
 * a class name, a method name and a descriptor from its last argument and binds the found handle
 * into a ConstantCallSite. CallSiteCache keeps the linked sites, the bootstrap handle and any
 * linkage error in one static atomic array.
 */
package gnu.trove.f.a;

import gnu.trove.g.h;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

class g implements h {
	/**
	 * This is the builder passed in at construction, held by reference, and each linked call in
	 * a(byte) gets it as its first argument.
	 */
	final StringBuilder builder;

	final f owner;

	/**
	 * Stays true until the first byte arrives, so the ab$n.R call falls between elements and never
	 * comes before the first one.
	 */
	private boolean first;

	g(final f view, final StringBuilder sink) {
		owner = view;
		builder = sink;
		first = true;
	}

	/**
	 * Always returns true. For bytes 7, 8 and 9 the linked calls run in this order: 7; R, 8; R, 9.
	 */
	@Override
	public boolean a(byte arg) {
		if (first) {
			first = false;
		} else {
			appendDelimiter(builder, ab$n.R(""));
		}
		// The byte widens to int here, which matches the (Object, int) type that appendByteType
		// gives the cell 2 site, as invokeExact requires.
		appendByte(builder, arg);
		return true;
	}

	// Decodes the packed class, method name and descriptor, then binds the target as a constant call site.
	private static Object bootstrap(MethodHandles.Lookup encryptionModuleInstance, String encryptionKey, MethodType methodType, String encryptedText) {
		Throwable throwable = null;
		// state becomes 2 before any work, so the loop runs only once. A caught Exception is
		// stored, and continue re-tests the condition, which ends the loop and reaches
		// BootstrapMethodError. Errors are not caught and leave at once.
		int state = 0;
		while (state == 0) {
			{
				try {
					state = 2;
					int a = 0, b = 0, c = 0, d = 0;
					final int[] keyWords = new int[4];
					final char[] keyChars = encryptionKey.toCharArray();
					// The first eight chars of the second argument form four 32-bit key words,
					// with the odd-indexed char in the upper half. A shorter string throws
					// ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
					keyWords[0] = keyChars[1] << 16 | keyChars[0];
					keyWords[1] = keyChars[3] << 16 | keyChars[2];
					keyWords[2] = keyChars[5] << 16 | keyChars[4];
					keyWords[3] = keyChars[7] << 16 | keyChars[6];
					final char[] chars = encryptedText.toCharArray();
					final int length = chars.length;
					for (int i = 0; i < length; i++) {
						if (i % 8 == 0) {
							// At the start of each 8-char block, 48 rounds mix a, b, c and d with
							// key word round % 4 plus the round number. The four values carry over
							// between blocks, so each block is XORed with fresh values.
							for (int round = 0; round <= 47; round++) {
								int word = keyWords[round % 4];
								b += a + ((a << 6 ^ a >> 8) + (word + round));
								a += b + ((b << 6 ^ b >> 8) + (word + round));
								d += c + ((c << 6 ^ c >> 8) + (word + round));
								c += d + ((d << 6 ^ d >> 8) + (word + round));
							}
						}
						// Compound ^= narrows to char. Positions 0 and 4 therefore take bits 16 to
						// 31 of a, and positions 2 and 6 take those of c. Positions 1, 5, 3 and 7
						// take the low 16 bits of b and d.
						switch (i % 8) {
						case 0:
							chars[i] ^= a >> 16;
							break;
						case 1:
							chars[i] ^= b;
							break;
						case 2:
							chars[i] ^= c >> 16;
							break;
						case 3:
							chars[i] ^= d;
							break;
						case 4:
							chars[i] ^= a >> 16;
							break;
						case 5:
							chars[i] ^= b;
							break;
						case 6:
							chars[i] ^= c >> 16;
							break;
						case 7:
							chars[i] ^= d;
							break;
						}
					}
					// In the decoded layout, chars[1] is the class name length n and the name
					// fills 2..n+1. chars[n+2] is the method name length m, the method name
					// follows it, and the rest is the descriptor. With n = 5, m = 3 and 20 chars,
					// the method name is at 8..10 and the descriptor is the 9 chars from 11.
					Class<?> targetClass = Class.forName(new String(chars, 2, chars[1]));
					MethodHandle handle;
					// Only the value 184 selects findStatic. Every other value uses findVirtual,
					// whose handle takes the receiver as its first parameter.
					switch (chars[0]) {
					case 184:
						// The descriptor's types are resolved with this class's loader, so they
						// must be visible to it.
						handle = encryptionModuleInstance.findStatic(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), g.class.getClassLoader()));
						break;
					default:
						handle = encryptionModuleInstance.findVirtual(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), g.class.getClassLoader()));
						break;
					}
					// asType adapts the handle to the type the call site asked for. If no
					// conversion exists it throws WrongMethodTypeException, which the catch turns
					// into BootstrapMethodError.
					handle = handle.asType(methodType);
					return new ConstantCallSite(handle);
				} catch (Exception exception) {
					throwable = exception;
					continue;
				}
			}
		}
		Throwable t = throwable;
		throw new BootstrapMethodError();
	}

	/**
	 * Links cell 0 on first use by running the bootstrap handle with this class's lookup and the
	 * appendType type, then calls the target with invokeExact. The casts and argument types here
	 * must match appendType exactly, or invokeExact throws.
	 */
	private static java.lang.StringBuilder appendDelimiter(java.lang.Object arg0, java.lang.Object arg1) {
		CallSiteCache callSite = CallSiteCache.cells.get(0);
		if (callSite == null) {
			try {
				callSite = CallSiteCache.keep(0, CallSiteCache.site((java.lang.invoke.MethodHandle) gnu.trove.f.a.g.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), (java.lang.String) "", gnu.trove.f.a.g.appendType(), (java.lang.String) ""), null);
			} catch (java.lang.LinkageError linkageError) {
				// The LinkageError is stored in the cell, so every later call rethrows it rather
				// than linking again.
				callSite = CallSiteCache.keep(0, null, linkageError);
			}

		}
		try {
			return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) callSite.get()).getTarget().invokeExact(arg0, arg1);
		} catch (java.lang.Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * Cell 1 holds a handle to a static method of this class with the bootstrapType signature,
	 * looked up once. Reflective failures pass through failure so that they can be cached as
	 * LinkageErrors.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		CallSiteCache callSite = CallSiteCache.cells.get(1);
		if (callSite == null) {
			try {
				callSite = CallSiteCache.keep(1, (java.lang.invoke.MethodHandle) (java.lang.invoke.MethodHandles.lookup().findStatic(gnu.trove.f.a.g.class, (java.lang.String) "", gnu.trove.f.a.g.bootstrapType())), null);
			} catch (java.lang.ReflectiveOperationException e) {
				callSite = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
			} catch (java.lang.LinkageError linkageError) {
				callSite = CallSiteCache.keep(1, null, linkageError);
			}

		}
		return (java.lang.invoke.MethodHandle) callSite.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		java.lang.Class<?>[] parameters = new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class };
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
	}

	private static java.lang.invoke.MethodType appendType() {
		java.lang.Class<?>[] parameters = new java.lang.Class<?>[] { java.lang.Object.class, java.lang.Object.class };
		return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, parameters);
	}

	/**
	 * Uses the same scheme as appendDelimiter, but on cell 2 and with the appendByteType call
	 * type.
	 */
	private static java.lang.StringBuilder appendByte(java.lang.Object arg0, int arg1) {
		CallSiteCache callSite = CallSiteCache.cells.get(2);
		if (callSite == null) {
			try {
				callSite = CallSiteCache.keep(2, CallSiteCache.site((java.lang.invoke.MethodHandle) gnu.trove.f.a.g.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), (java.lang.String) "", gnu.trove.f.a.g.appendByteType(), (java.lang.String) ""), null);
			} catch (java.lang.LinkageError linkageError) {
				callSite = CallSiteCache.keep(2, null, linkageError);
			}

		}
		try {
			return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) callSite.get()).getTarget().invokeExact(arg0, arg1);
		} catch (java.lang.Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static java.lang.invoke.MethodType appendByteType() {
		java.lang.Class<?>[] parameters = new java.lang.Class<?>[] { java.lang.Object.class, int.class };
		return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, parameters);
	}

	/**
	 * Holds the outcome of one link. Each shown store passes either a value or an error, not both.
	 */
	private static final class CallSiteCache {
		final java.lang.Object value;

		final java.lang.LinkageError error;

		/**
		 * There are three slots: 0 for appendDelimiter's site, 1 for the bootstrap handle and 2
		 * for appendByte's site.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

		CallSiteCache(java.lang.Object arg0, java.lang.LinkageError arg1) {
			this.value = arg0;
			this.error = arg1;
		}

		static CallSiteCache keep(int arg0, java.lang.Object arg1, java.lang.LinkageError arg2) {
			final CallSiteCache created = new CallSiteCache(arg1, arg2);
			// compareAndSet keeps only the first cell stored at an index. A thread that loses a
			// race returns the winner's cell, so all threads share one site even if several linked
			// one.
			CallSiteCache.cells.compareAndSet(arg0, null, created);
			return CallSiteCache.cells.get(arg0);
		}

		java.lang.Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * arg1 holds the lookup, name, type and extra string as passed to the bootstrap method, so
		 * arg1[2] is the MethodType. The site's target must have exactly that type. Errors pass
		 * through, and any other Throwable is wrapped in BootstrapMethodError.
		 */
		static java.lang.Object site(java.lang.invoke.MethodHandle arg0, java.lang.Object... arg1) {
			try {
				final java.lang.Object made = arg0.invokeWithArguments(arg1);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arg1[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (final Error ex) {
				throw ex;
			} catch (final Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		static java.lang.Object constant(java.lang.invoke.MethodHandle arg0, java.lang.Object... arg1) {
			try {
				if (arg0.type().parameterCount() < 2 || arg0.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arg1[2]).invoke(arg0.invokeWithArguments(arg1));
			} catch (final Error ex) {
				throw ex;
			} catch (final Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * Returns a LinkageError cause as it is. Otherwise IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException map to the matching Error, and anything
		 * else, such as ClassNotFoundException, becomes IncompatibleClassChangeError. The original
		 * cause, or the exception itself, is attached.
		 */
		static java.lang.LinkageError failure(java.lang.ReflectiveOperationException arg0) {
			if (arg0.getCause() instanceof LinkageError) {
				return (java.lang.LinkageError) arg0.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(arg0.getMessage());
			if (arg0 instanceof IllegalAccessException) {
				error = new IllegalAccessError(arg0.getMessage());
			}
			if (arg0 instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(arg0.getMessage());
			}
			if (arg0 instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(arg0.getMessage());
			}
			error.initCause((arg0.getCause() == null) ? arg0 : arg0.getCause());
			return error;
		}

		/**
		 * The cast to T is erased, so arg0 is rethrown unchanged even when it is checked. The
		 * method never returns, and its RuntimeException type lets callers write throw pass(t).
		 */
		@SuppressWarnings("unchecked")
		static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable arg0) throws T {
			throw (T) arg0;
		}
	}

}

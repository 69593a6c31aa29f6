/*
 * Computes how many inheritance steps separate two classes and links the two helper calls it
 * relies on through method handles. distance recurses through toClass and toInt, which each build
 * a call site on first use through the private bootstrap method and cache it in the shared
 * CallLinkage cells. bootstrap turns its descriptor string into an owner class, a method name and
 * a descriptor, then resolves a static or virtual method. Linkage failures are cached next to
 * successful links, so later calls fail the same way.
 */
package org.evdanor.escape.core.reflect;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class TypeDistance {

	/**
	 * This method calculates the distance between two classes.
	 * 
	 * @param C1
	 *            class
	 * @param C2
	 *            class
	 * @return int represents the distance between C1 and C2.
	 */
	public static int distance(Class<?> C1, Class<?> C2) {
		// A null on either side gives -1, the same value as unrelated classes.
		if (C1 == null || C2 == null) {
			return -1;
		}

		if (C1.equals(C2)) {
			return 0;
		}

		Class<?> superClass = toClass(C1);

		// curDis is whatever toInt returns for the equality test; only exactly 1 ends the search
		// here.
		int curDis = toInt(C2.equals(superClass));
		if (curDis == 1) {
			return curDis;
		}

		// Recursion walks upward from the class returned by toClass for C1 until a null or C2 is
		// reached.
		int resultDistance = curDis + distance(superClass, C2);
		// Any non-positive sum maps to -1, so a -1 from deeper recursion survives the added step.
		// With curDis 0 and a recursive result of 2, the sum is 2 and 3 is returned.
		return resultDistance > 0 ? resultDistance + 1 : -1;
	}

	/**
	 * Decodes the owner, name and descriptor from the call descriptor and links
	 * the resolved method as a constant call site.
	 */
	private static Object bootstrap(final MethodHandles.Lookup caller, 
			String bootstrapMethodName, final MethodType type,
			String callDesc) {
		// error is cleared at the start of each try, so an exception's continue leaves the loop
		// and reaches the BootstrapMethodError below without a cause.
		boolean error = true;
		MethodHandle result = null;
		java.lang.Throwable throwable = null;

		while (error) {
			try {
				error = false;
				int mixA = 0;

				int mixB = 0;

				int mixC = 0;

				int mixD = 0;

				final int[] keys = {0, 0, 0, 0};

				// The name must hold at least eight chars; each key packs two of them into the
				// high and low halves of an int.
				char[] nameChars = bootstrapMethodName.toCharArray();
				keys[0] = ((nameChars[1] << 16) | nameChars[0]);
				keys[1] = ((nameChars[3] << 16) | nameChars[2]);
				keys[2] = ((nameChars[5] << 16) | nameChars[4]);
				keys[3] = ((nameChars[7] << 16) | nameChars[6]);

				final int blockSize = 8;
				final int rounds = 48;

				char[] chars = callDesc.toCharArray();
				int length = chars.length;

				// mixA to mixD are declared outside this loop, so their state carries from one
				// block to the next rather than restarting.
				for (int j = 0; j < length; j++) {
					// At the start of every eight-char block, 48 rounds mix the four values with
					// the keys before that block is XORed.
					if (j % blockSize == 0) {
						for (int i = 0; i <= rounds - 1; i++) {
							mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (keys[i % 4] + i);
							mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (keys[i % 4] + i);
							mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (keys[i % 4] + i);
							mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (keys[i % 4] + i);
						}
					}

					// Slots 0 and 4 use mixA, 1 and 5 mixB, 2 and 6 mixC, 3 and 7 mixD. A and C
					// supply their upper 16 bits and B and D their lower 16, since the char cast
					// keeps only 16 bits.
					switch (j % blockSize) {
					case 0:
						chars[j] = (char) ((mixA >> 16) ^ chars[j]);
						break;
					case 1:
						chars[j] = (char) (mixB ^ chars[j]);
						break;
					case 2:
						chars[j] = (char) ((mixC >> 16) ^ chars[j]);
						break;
					case 3:
						chars[j] = (char) (mixD ^ chars[j]);
						break;
					case 4:
						chars[j] = (char) ((mixA >> 16) ^ chars[j]);
						break;
					case 5:
						chars[j] = (char) (mixB ^ chars[j]);
						break;
					case 6:
						chars[j] = (char) ((mixC >> 16) ^ chars[j]);
						break;
					case 7:
						chars[j] = (char) (mixD ^ chars[j]);
						break;
					}
				}

				// The decoded layout is: kind char, owner length n, n owner chars, name length m,
				// m name chars, then the method descriptor to the end.
				bootstrapMethodName = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
				Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));

				// One specific kind char selects findStatic; every other value selects
				// findVirtual, which takes the receiver as the first argument.
				switch (chars[0]) {
				case '¸':
					result = caller.findStatic(clazz, bootstrapMethodName, MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), TypeDistance.class.getClassLoader()));
					break;
				default:
					result = caller.findVirtual(clazz, bootstrapMethodName, MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), TypeDistance.class.getClassLoader()));
				}
				// asType adapts the found handle to the call site's type, so site's later type
				// check can pass.
				result = result.asType(type);
			} catch (final java.lang.Exception ex) {
				throwable = ex;
				continue;
			}

			return new ConstantCallSite(result);

		}
		throw new java.lang.BootstrapMethodError();
	}

	private static java.lang.Class toClass(java.lang.Object arg0) {
		// Cell 0 holds this call site. Cell 2 holds toInt's and cell 1 the bootstrap handle.
		CallLinkage linkage = CallLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(0, CallLinkage.site(CallLinkage.bootstrapHandle(), MethodHandles.lookup(), "",
						CallLinkage.toClassType(), ""), null);
			} catch (java.lang.LinkageError ex) {
				linkage = CallLinkage.keep(0, null, ex);
			}
		}
		try {
			// invokeExact needs the static types to match toClassType exactly: an Object argument
			// and a Class result. Changing the cast or the argument type causes
			// WrongMethodTypeException.
			return (java.lang.Class) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
		} catch (java.lang.Throwable ex) {
			throw CallLinkage.pass(ex);
		}
	}

	private static int toInt(boolean arg0) {
		CallLinkage linkage = CallLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(2, CallLinkage.site(CallLinkage.bootstrapHandle(), MethodHandles.lookup(), "",
						CallLinkage.toIntType(), ""), null);
			} catch (java.lang.LinkageError ex) {
				linkage = CallLinkage.keep(2, null, ex);
			}
		}
		try {
			// The int cast and boolean argument must match toIntType for invokeExact.
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
		} catch (java.lang.Throwable ex) {
			throw CallLinkage.pass(ex);
		}
	}

	private static final class CallLinkage {
		/**
		 * The first value stored in a cell wins. Later threads reuse it even if they resolved
		 * their own.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(
				3);
		final java.lang.Object value;
		final java.lang.LinkageError error;

		private CallLinkage(java.lang.Object value, java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}

		private static CallLinkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
			// compareAndSet keeps an earlier winner, so the returned cell may differ from the one
			// just built.
			cells.compareAndSet(index, null, new CallLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * A cached LinkageError is rethrown on every call, so a failed link is never retried.
		 */
		private java.lang.Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		private static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... args) {
			try {
				java.lang.Object cs = bootstrap.invokeWithArguments(args);
				if (!(cs instanceof CallSite))
					throw new java.lang.ClassCastException();
				// args[2] must be the expected MethodType; a call site whose target type differs
				// is rejected.
				if (!((CallSite) cs).getTarget().type().equals((java.lang.invoke.MethodType) args[2]))
					throw new java.lang.invoke.WrongMethodTypeException();
				return cs;
			} catch (final java.lang.Error ex) {
				throw ex;
			} catch (final java.lang.Throwable ex) {
				throw new java.lang.BootstrapMethodError(ex);
			}
		}

		/**
		 * Requires a bootstrap handle with a Lookup first parameter and at least two parameters.
		 * The result goes through identity, which converts it to the class in args[2].
		 */
		private static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw new java.lang.BootstrapMethodError();
				return java.lang.invoke.MethodHandles.identity((java.lang.Class) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (final java.lang.Error ex) {
				throw ex;
			} catch (final java.lang.Throwable ex) {
				throw new java.lang.BootstrapMethodError(ex);
			}
		}

		private static java.lang.invoke.MethodHandle bootstrapHandle() {
			// The handle targets the static method of TypeDistance whose type matches
			// bootstrapType.
			CallLinkage linkage = cells.get(1);
			if (linkage == null)
				try {
					linkage = CallLinkage
							.keep(
									1,
									java.lang.invoke.MethodHandles
											.lookup()
											.findStatic(TypeDistance.class, "", CallLinkage.bootstrapType()),
									null);
				} catch (final java.lang.ReflectiveOperationException ex) {
					linkage = CallLinkage.keep(1, null, CallLinkage.failure(ex));
				} catch (final java.lang.LinkageError ex) {
					linkage = CallLinkage.keep(1, null, ex);
				}
			return (java.lang.invoke.MethodHandle) linkage.get();
		}

		private static MethodType bootstrapType() {
			java.lang.Class[] paramArray = new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class,
					java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class };

			return java.lang.invoke.MethodType.methodType(java.lang.Object.class, paramArray);
		}

		private static java.lang.invoke.MethodType toClassType() {
			java.lang.Class[] paramArray = new java.lang.Class[] { java.lang.Object.class };

			return java.lang.invoke.MethodType.methodType(java.lang.Class.class, paramArray);
		}

		private static java.lang.invoke.MethodType toIntType() {
			java.lang.Class[] paramArray = new java.lang.Class[] { boolean.class };

			return java.lang.invoke.MethodType.methodType(int.class, paramArray);
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise the last matching check below picks
		 * the error type, falling back to IncompatibleClassChangeError.
		 */
		private static java.lang.LinkageError failure(java.lang.ReflectiveOperationException ex) {
			if (ex.getCause() instanceof java.lang.LinkageError)
				return (java.lang.LinkageError) ex.getCause();
			java.lang.LinkageError le = new java.lang.IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof java.lang.IllegalAccessException)
				le = new java.lang.IllegalAccessError(ex.getMessage());
			if (ex instanceof java.lang.NoSuchMethodException)
				le = new java.lang.NoSuchMethodError(ex.getMessage());
			if (ex instanceof java.lang.NoSuchFieldException)
				le = new java.lang.NoSuchFieldError(ex.getMessage());
			le.initCause(ex.getCause() == null ? ex : ex.getCause());
			return le;
		}

		/**
		 * Callers write throw pass(ex) so the compiler sees the method end. silentThrow always
		 * throws first, so the null return is never reached.
		 */
		private static java.lang.RuntimeException pass(java.lang.Throwable ex) {
			CallLinkage.<java.lang.RuntimeException>silentThrow(ex);
			return null;
		}

		/**
		 * The unchecked cast lets a checked Throwable leave without a throws clause at the caller.
		 */
		@SuppressWarnings("unchecked")
		private static <T extends java.lang.Throwable> void silentThrow(java.lang.Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}

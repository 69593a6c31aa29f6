/*
 * CountedValue pairs a value with a mutable count that starts at 1 unless the constructor is given
 * one. Equality requires the same value class and the same count, and then compares StringBuilder
 * values by text, Number values by equals and everything else by identity. sameString and format
 * run through lazily linked call sites kept in CountCallLinker.cells: slot 0 for sameString, slot
 * 1 for the bootstrap handle and slot 2 for format. As in the other linker, the first holder
 * stored in a slot wins, and a stored LinkageError is rethrown on every later use.
 */
package org.ralrazo.format;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class CountedValue {

	/**
	 * This compares with ==, so an equal but distinct object is not found. An empty array returns
	 * false, and a null element throws NullPointerException.
	 */
	final static boolean containsValue(CountedValue[] values, Object v) {

		for (CountedValue item : values) {
			if (item.getValue() == v) {
				return true;
			}
		}
		return false;

	}

	private final Object value;

	/**
	 * increment has no bound, so count++ past Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
	 */
	private int count;

	CountedValue(Object o) {
		value = o;
		count = 1;
	}

	CountedValue(Object o, int i) {
		value = o;
		count = i;
	}

	void increment() {
		count++;
	}

	int getCount() {
		return count;
	}

	Object getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		// The exact class must match, so subclasses never equal each other. For example, two
		// instances holding new StringBuilder("ab") with count 2 reach sameString("ab", "ab"). A
		// null value throws NullPointerException at getClass.
		if (o instanceof CountedValue) {
			CountedValue o1 = (CountedValue) o;
			if (!(value.getClass() == o1.value.getClass())) {
				return false;
			}
			if (!(count == o1.count)) {
				return false;
			}
			if (value instanceof StringBuilder) {
				return sameString(value.toString(), o1.value.toString());
			}
			if (value instanceof Number) {
				return value.equals(o1.value);
			}
			return (value == o1.value);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// StringBuilder hashes by its text so that it agrees with the text comparison in equals.
		// count is left out, which stays consistent because equal objects must have equal counts
		// anyway.
		return value instanceof StringBuilder ? value.toString().hashCode() : value.hashCode();
	}

	@Override
	public String toString() {
		// Text and count go to the format site in slot 2. Its result is the string returned.
		return format(value.toString(), count);
	}

	// Decodes methodSign with a key taken from invokedName and binds the named method.
	private static Object bootstrap(Lookup caller, String invokedName,
			MethodType invokedType, String methodSign) {
		// As in the loop's design, state becomes 2 on each pass, so any caught Exception ends the
		// loop and raises BootstrapMethodError with no cause.
		int state = 0;
		Throwable thrown = null;

		while (state == 0) {
			MethodHandle handle;
			try {
				state = 2;
				int k0 = 0, k1 = 0, k2 = 0, k3 = 0;
				int k[] = new int[4];
				char name[] = invokedName.toCharArray();
				// Each key int packs two chars of invokedName, so the name needs at least 8 chars.
				k[0] = name[1] << 16 | name[0];
				k[1] = name[3] << 16 | name[2];
				k[2] = name[5] << 16 | name[4];
				k[3] = name[7] << 16 | name[6];

				char mstr[] = methodSign.toCharArray();

				int end = mstr.length;
				// The key state carries across blocks, with 48 rounds run at each 8-char boundary.
				for (int pos = 0; pos < end; pos++) {
					if (pos % 8 == 0) {
						// decrypt block
						for (int step = 0; step <= 47; step++) {
							k1 += k0
									+ (k0 << 6 ^ k0 >> 8)
									+ (k[step % 4] + step);
							k0 += k1
									+ (k1 << 6 ^ k1 >> 8)
									+ (k[step % 4] + step);
							k3 += k2
									+ (k2 << 6 ^ k2 >> 8)
									+ (k[step % 4] + step);
							k2 += k3
									+ (k3 << 6 ^ k3 >> 8)
									+ (k[step % 4] + step);
						}
					}

					switch (pos % 8) {
					case 0:
						mstr[pos] = (char) (k0 >> 16 ^ mstr[pos]);
						break;
					case 1:
						mstr[pos] = (char) (k1 ^ mstr[pos]);
						break;
					case 2:
						mstr[pos] = (char) (k2 >> 16 ^ mstr[pos]);
						break;
					case 3:
						mstr[pos] = (char) (k3 ^ mstr[pos]);
						break;
					case 4:
						mstr[pos] = (char) (k0 >> 16 ^ mstr[pos]);
						break;
					case 5:
						mstr[pos] = (char) (k1 ^ mstr[pos]);
						break;
					case 6:
						mstr[pos] = (char) (k2 >> 16 ^ mstr[pos]);
						break;
					case 7:
						mstr[pos] = (char) (k3 ^ mstr[pos]);
						break;
					}
				}

				// The owner name length comes from mstr[1], the method name length from
				// mstr[mstr[1]+2], and the descriptor takes the rest.
				Class<?> ownerClass = Class.forName(new String(mstr, 2,
						mstr[1]));
				MethodType invokedMethodType = MethodType
						.fromMethodDescriptorString(new String(mstr, mstr[1]
								+ mstr[mstr[1] + 2] + 3, mstr.length
								- (mstr[1] + mstr[mstr[1] + 2] + 3)),
								CountedValue.class.getClassLoader());

				MethodHandle target;
				// The value 184 selects findStatic, and any other value selects findVirtual.
				switch (mstr[0]) {
				case 184:
					target = caller.findStatic(
							ownerClass,
							new String(mstr, mstr[1] + 3, mstr[mstr[1] + 2]),
							invokedMethodType);
					break;
				default:
					target = caller.findVirtual(ownerClass,
							new String(mstr, mstr[1] + 3, mstr[mstr[1] + 2]),
							invokedMethodType);
					break;
				}
				handle = target.asType(invokedType);
			} catch (Exception e) {
				thrown = e;
				continue;
			}
			return new ConstantCallSite(handle);
		}

		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0 holds a (Object,Object)boolean site. A LinkageError from building it is cached and
	 * rethrown on every later call.
	 */
	private static final boolean sameString(Object localObject1, Object localObject2) {
		AtomicReferenceArray<CountCallLinker> localArrayOfAtomicReference;
		CountCallLinker localArrayOfObject;
		localArrayOfAtomicReference = CountCallLinker.cells;
		localArrayOfObject = (CountCallLinker) localArrayOfAtomicReference.get(0);
		if (localArrayOfObject == null) {
			try {
				String localString = "";
				localArrayOfObject = CountCallLinker.keep(0,
						CountCallLinker.site(
						bootstrapHandle(), MethodHandles.lookup(), localString, booleanType(), ""),
						null);
			} catch (LinkageError localLinkageError) {
				localArrayOfObject = CountCallLinker.keep(0, null, localLinkageError);
			}
		}
		try {
			CallSite localCallSite = (CallSite) localArrayOfObject.get();
			return (boolean) localCallSite.getTarget().invokeExact(localObject1, localObject2);
		} catch (Throwable localThrowable) {
			throw CountCallLinker.pass(localThrowable);
		}
	}

	/**
	 * Slot 1 caches the handle to this class's static method of bootstrapType(). A lookup failure
	 * is mapped by failure and stored.
	 */
	private static final MethodHandle bootstrapHandle() {
		AtomicReferenceArray<CountCallLinker> localArrayOfAtomicReference;
		CountCallLinker localArrayOfObject;
		localArrayOfAtomicReference = CountCallLinker.cells;
		localArrayOfObject = (CountCallLinker) localArrayOfAtomicReference.get(1);
		if (localArrayOfObject == null) {
			try {
				Lookup localObject = MethodHandles.lookup();
				MethodHandle localMethodHandle = localObject.findStatic(
						CountedValue.class, "", bootstrapType());
				localArrayOfObject = CountCallLinker.keep(1, localMethodHandle, null);
			} catch (ReflectiveOperationException localReflectiveOperationException) {
				localArrayOfObject = CountCallLinker.keep(1, null,
						CountCallLinker.failure(localReflectiveOperationException));
			} catch (LinkageError localLinkageError) {
				localArrayOfObject = CountCallLinker.keep(1, null, localLinkageError);
			}
		}
		return (MethodHandle) localArrayOfObject.get();
	}

	private static final MethodType bootstrapType() {
		Class<?>[] localArrayOfClass = { MethodHandles.Lookup.class,
				String.class, MethodType.class, String.class };
		return MethodType.methodType(java.lang.Object.class, localArrayOfClass);
	}

	private static final MethodType booleanType() {
		Class<?>[] localArrayOfClass = { java.lang.Object.class, java.lang.Object.class };
		return MethodType.methodType(java.lang.Boolean.TYPE, localArrayOfClass);
	}

	/**
	 * Slot 2 holds a (Object,int)String site. invokeExact accepts the call only because the
	 * argument types and the String cast match formatType exactly.
	 */
	private static final String format(Object localObject, int localIntV) {
		AtomicReferenceArray<CountCallLinker> localArrayOfAtomicReference;
		CountCallLinker localArrayOfObject;
		localArrayOfAtomicReference = CountCallLinker.cells;
		localArrayOfObject = (CountCallLinker) localArrayOfAtomicReference.get(2);
		if (localArrayOfObject == null) {
			try {
				String localString = "";
				localArrayOfObject = CountCallLinker.keep(2,
						CountCallLinker.site(
						bootstrapHandle(), MethodHandles.lookup(), localString, formatType(), ""),
						null);
			} catch (LinkageError localLinkageError) {
				localArrayOfObject = CountCallLinker.keep(2, null, localLinkageError);
			}
		}
		try {
			CallSite localCallSite = (CallSite) localArrayOfObject.get();
			return (String) localCallSite.getTarget().invokeExact(localObject, localIntV);
		} catch (Throwable localThrowable) {
			throw CountCallLinker.pass(localThrowable);
		}
	}

	private static final MethodType formatType() {
		Class<?>[] localArrayOfClass = { java.lang.Object.class, java.lang.Integer.TYPE };
		return MethodType.methodType(java.lang.String.class, localArrayOfClass);
	}

	private final static class CountCallLinker {

		/**
		 * There are three slots: 0 sameString, 1 bootstrap handle, 2 format.
		 */
		final static AtomicReferenceArray<CountCallLinker> cells = new AtomicReferenceArray<>(
				3);
		
		final Object value;
		final LinkageError error;

		CountCallLinker(Object paramObject, LinkageError paramLinkageError) {
			this.value = paramObject;
			this.error = paramLinkageError;
		}

		/**
		 * The first holder stored in a slot wins, and every caller returns whatever the slot holds
		 * after the attempt.
		 */
		static CountCallLinker keep(int paramInt, Object paramObject,
				LinkageError paramLinkageError) {
			CountCallLinker localCountCallLinker;
			localCountCallLinker = new CountCallLinker(paramObject,
					paramLinkageError);
			cells.compareAndSet(paramInt, null, localCountCallLinker);
			return cells.get(paramInt);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * The built site's target type must equal paramVarArgs[2]. Non-Error throwables are
		 * wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle localMethodHandle,
				Object... paramVarArgs) {
			try {
				Object localO;
				localO = localMethodHandle.invokeWithArguments(paramVarArgs);
				if (!(localO instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) localO).getTarget().type()
						.equals(paramVarArgs[2])) {
					throw new WrongMethodTypeException();
				}
				return localO;
			} catch (Error localError) {
				throw localError;
			} catch (Throwable localThrowable) {
				throw new BootstrapMethodError(localThrowable);
			}
		}

		static Object constant(MethodHandle localMethodHandle,
				Object... paramVarArgs) {
			try {
				if ((localMethodHandle.type().parameterCount() < 2)
						|| (localMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) paramVarArgs[2]).invoke(
						localMethodHandle.invokeWithArguments(paramVarArgs));
			} catch (Error localError) {
				throw localError;
			} catch (Throwable localThrowable) {
				throw new BootstrapMethodError(localThrowable);
			}
		}

		/**
		 * A LinkageError cause is returned directly. Otherwise the error type follows the
		 * exception kind, defaulting to IncompatibleClassChangeError.
		 */
		final static LinkageError failure(
				ReflectiveOperationException paramReflectiveOperationException) {
			if ((paramReflectiveOperationException.getCause() instanceof LinkageError)) {
				return (LinkageError) paramReflectiveOperationException
						.getCause();
			}
			LinkageError localObject = new IncompatibleClassChangeError(
					paramReflectiveOperationException.getMessage());
			if ((paramReflectiveOperationException instanceof IllegalAccessException)) {
				localObject = new IllegalAccessError(
						paramReflectiveOperationException.getMessage());
			}
			if ((paramReflectiveOperationException instanceof NoSuchMethodException)) {
				localObject = new NoSuchMethodError(
						paramReflectiveOperationException.getMessage());
			}
			if ((paramReflectiveOperationException instanceof NoSuchFieldException)) {
				localObject = new NoSuchFieldError(
						paramReflectiveOperationException.getMessage());
			}
			localObject
					.initCause(paramReflectiveOperationException.getCause() == null ? paramReflectiveOperationException
							: paramReflectiveOperationException.getCause());
			return localObject;
		}

		/**
		 * This throws its argument unchecked and never returns normally.
		 */
		@SuppressWarnings("unchecked")
		final static <T extends Throwable> RuntimeException pass(Throwable paramT)
				throws T {
			throw (T) paramT;
		}
	}

}

/*
 * CalendarDayIterator steps through Calendar values from a start towards an end. Every calendar
 * operation it uses (moving a field, comparing two calendars, producing the returned object) runs
 * through a CallSite that is built lazily instead of being called directly. Each helper (rewind,
 * isBefore, isAfter, advance, cloneCalendar) owns one slot in the shared cells array. On first use
 * it builds a site through the bootstrap handle cached in slot 1 and stores it, or stores the
 * LinkageError raised while building it. Later calls reuse that site or rethrow the stored error.
 * bootstrap decodes methodSign into an owner class, a method name and a descriptor, then binds
 * that method as a constant call site.
 */
package org.ralrazo.format;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class CalendarDayIterator implements Iterator<Calendar> {

	/**
	 * This is the object passed to the constructor itself, not a copy. rewind and advance hand it
	 * to their bound targets, so any change they make acts on the caller's Calendar.
	 */
	private final Calendar current;
	private final Calendar end;

	/**
	 * The constructor passes current with DAY_OF_MONTH and -1 to rewind before any call to next.
	 * nextDay later passes the same field with +1 to advance.
	 */
	CalendarDayIterator(Calendar we, Calendar end) {
		this.end = end;
		this.current = we;
		CalendarDayIterator.rewind(current, Calendar.DAY_OF_MONTH, -1);
	}

	@Override
	public boolean hasNext() {
		// This uses the site in slot 2, while nextDay checks slot 3. The two tests are separately
		// bound operations on the same (current, end) pair.
		return CalendarDayIterator.isBefore(current, end);
	}

	public Calendar nextDay() {
		// The check runs before advancing, and it throws only when slot 3's result for (current,
		// end) is true.
		if (CalendarDayIterator.isAfter(current, end)) {
			throw new NoSuchElementException();
		}

		// current is changed in place first. The returned object then comes from cloneCalendar,
		// and the cast fails with ClassCastException if that target returns something that is not
		// a Calendar.
		CalendarDayIterator.advance(current, Calendar.DAY_OF_MONTH, 1);
		return (Calendar) CalendarDayIterator.cloneCalendar(current);
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Calendar next() {
		return nextDay();
	}

	// Decodes methodSign with a key taken from invokedName and binds the named method.
	private static Object bootstrap(Lookup caller, String invokedName,
			MethodType invokedType, String methodSign) {
		// Each pass sets state to 2 before doing any work. Success returns from inside the loop.
		// Any Exception is caught, and continue re-tests the condition, which is now false, so
		// control falls through to a BootstrapMethodError with no cause. Errors are not caught and
		// propagate as they are.
		int state = 0;
		Throwable thrown = null;

		while (state == 0) {
			MethodHandle handle;
			try {
				state = 2;
				int k0 = 0, k1 = 0, k2 = 0, k3 = 0;
				int k[] = new int[4];
				char name[] = invokedName.toCharArray();
				// The key is four ints, each packing two chars of invokedName with the
				// higher-indexed char shifted into the top 16 bits. For example, 'a' (0x61) at
				// index 0 and 'b' (0x62) at index 1 give k[0] = 0x00620061. A name shorter than 8
				// chars throws ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
				k[0] = name[1] << 16 | name[0];
				k[1] = name[3] << 16 | name[2];
				k[2] = name[5] << 16 | name[4];
				k[3] = name[7] << 16 | name[6];

				char mstr[] = methodSign.toCharArray();

				int end = mstr.length;
				// At the start of every 8-char block, 48 rounds update k0 to k3. These variables
				// are never reset, so each block's keystream depends on all earlier blocks.
				// Positions 0 and 4 use k0's high 16 bits, 1 and 5 use k1's low 16 bits (the char
				// cast truncates), 2 and 6 use k2's high bits, and 3 and 7 use k3's low bits.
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

				// The decoded layout is as follows. mstr[0] selects the lookup kind and mstr[1] is
				// the owner name length n, with the owner name in chars 2 to n+1. mstr[n+2] is the
				// method name length m, with the name in chars n+3 to n+m+2, and the descriptor
				// fills the rest from n+m+3. For example, n=5 and m=3 put the owner name at 2 to
				// 6, the name length at 7, the name at 8 to 10 and the descriptor from 11.
				Class<?> ownerClass = Class.forName(new String(mstr, 2,
						mstr[1]));
				// The descriptor's classes are resolved with this class's loader.
				MethodType invokedMethodType = MethodType
						.fromMethodDescriptorString(new String(mstr, mstr[1]
								+ mstr[mstr[1] + 2] + 3, mstr.length
								- (mstr[1] + mstr[mstr[1] + 2] + 3)),
								CalendarDayIterator.class.getClassLoader());

				MethodHandle target;
				// The value 184 selects a static lookup. Any other value uses findVirtual, which
				// makes the receiver the handle's first parameter.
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
				// asType adapts the found method to the type the helper asked for, for example
				// (Object,int,int)void. If the types cannot be converted it throws
				// WrongMethodTypeException, which is caught above.
				handle = target.asType(invokedType);
			} catch (Exception e) {
				thrown = e;
				continue;
			}
			// A ConstantCallSite fixes the target, so each cached site always calls the same
			// method.
			return new ConstantCallSite(handle);
		}

		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0 holds this call site. A LinkageError raised while building it is stored in the slot,
	 * so every later call rethrows that same error instead of trying to link again.
	 */
	private static final void rewind(Object localCalendarObject,
			int localIntV1, int localIntV2) {
		AtomicReferenceArray<CalendarCallLinker> localArrayOfAtomicReference;
		CalendarCallLinker localArrayOfObject;
		localArrayOfAtomicReference = CalendarCallLinker.cells;
		localArrayOfObject = (CalendarCallLinker) localArrayOfAtomicReference
				.get(0);
		if (localArrayOfObject == null) {
			try {
				String localString = "";
				localArrayOfObject = CalendarCallLinker.keep(0,
						CalendarCallLinker.site(bootstrapHandle(),
								MethodHandles.lookup(), localString,
								addType(),
								""), null);
			} catch (LinkageError localLinkageError) {
				localArrayOfObject = CalendarCallLinker.keep(0, null,
						localLinkageError);
			}
		}
		try {
			// invokeExact needs the exact static types (Object,int,int)void, which is why the
			// parameter is declared as Object and the result is not used.
			CallSite localCallSite = (CallSite) localArrayOfObject
					.get();
			localCallSite.getTarget().invokeExact(localCalendarObject,
					localIntV1, localIntV2);
		} catch (Throwable localThrowable) {
			// pass rethrows the original throwable unchanged, including checked ones, without
			// wrapping it.
			throw CalendarCallLinker.pass(localThrowable);
		}
	}

	/**
	 * Slot 1 caches a handle to a static method of this class whose type is bootstrapType(). Every
	 * site-building helper goes through it. A ReflectiveOperationException from the lookup is
	 * turned into the matching LinkageError before it is stored.
	 */
	private static final MethodHandle bootstrapHandle() {
		AtomicReferenceArray<CalendarCallLinker> localArrayOfAtomicReference;
		CalendarCallLinker localArrayOfObject;
		localArrayOfAtomicReference = CalendarCallLinker.cells;
		localArrayOfObject = (CalendarCallLinker) localArrayOfAtomicReference
				.get(1);
		if (localArrayOfObject == null) {
			try {
				Lookup localObject = MethodHandles.lookup();
				MethodHandle localMethodHandle = localObject.findStatic(
						CalendarDayIterator.class, "", bootstrapType());
				localArrayOfObject = CalendarCallLinker.keep(1,
						localMethodHandle, null);
			} catch (ReflectiveOperationException localReflectiveOperationException) {
				localArrayOfObject = CalendarCallLinker.keep(1, null,
						CalendarCallLinker.failure(localReflectiveOperationException));
			} catch (LinkageError localLinkageError) {
				localArrayOfObject = CalendarCallLinker.keep(1, null,
						localLinkageError);
			}
		}
		return (MethodHandle) localArrayOfObject.get();
	}

	/**
	 * This type matches bootstrap's parameter list and Object return type, which findStatic needs
	 * for the lookup to succeed.
	 */
	private static final MethodType bootstrapType() {
		Class<?>[] localArrayOfClass = { MethodHandles.Lookup.class,
				String.class, MethodType.class, String.class };
		return MethodType.methodType(java.lang.Object.class, localArrayOfClass);
	}

	/**
	 * rewind and advance share this (Object,int,int)void type, but each keeps its own slot and
	 * therefore its own site.
	 */
	private static final MethodType addType() {
		Class<?>[] localArrayOfClass = { java.lang.Object.class, int.class,
				int.class };
		return MethodType.methodType(java.lang.Void.TYPE, localArrayOfClass);
	}

	private static final boolean isBefore(Object localCalendarObject1,
			Object localCalendarObject2) {
		AtomicReferenceArray<CalendarCallLinker> localArrayOfAtomicReference;
		CalendarCallLinker localArrayOfObject;
		localArrayOfAtomicReference = CalendarCallLinker.cells;
		localArrayOfObject = (CalendarCallLinker) localArrayOfAtomicReference
				.get(2);
		if (localArrayOfObject == null) {
			try {
				String localString = "";
				localArrayOfObject = CalendarCallLinker.keep(2,
						CalendarCallLinker.site(bootstrapHandle(),
								MethodHandles.lookup(), localString,
								booleanType(),
								""), null);
			} catch (LinkageError localLinkageError) {
				localArrayOfObject = CalendarCallLinker.keep(2, null,
						localLinkageError);
			}
		}
		try {
			CallSite localCallSite = (CallSite) localArrayOfObject
					.get();
			// The cast to boolean has to match booleanType()'s return exactly for invokeExact to
			// accept the call.
			return (boolean) localCallSite.getTarget().invokeExact(
					localCalendarObject1, localCalendarObject2);
		} catch (Throwable localThrowable) {
			throw CalendarCallLinker.pass(localThrowable);
		}
	}

	/**
	 * Slots 2 and 3 share this type.
	 */
	private static final MethodType booleanType() {
		Class<?>[] localArrayOfClass = { java.lang.Object.class,
				java.lang.Object.class };
		return MethodType.methodType(java.lang.Boolean.TYPE, localArrayOfClass);
	}

	private static final boolean isAfter(Object localCalendarObject1,
			Object localCalendarObject2) {
		AtomicReferenceArray<CalendarCallLinker> localArrayOfAtomicReference;
		CalendarCallLinker localArrayOfObject;
		localArrayOfAtomicReference = CalendarCallLinker.cells;
		localArrayOfObject = (CalendarCallLinker) localArrayOfAtomicReference
				.get(3);
		if (localArrayOfObject == null) {
			try {
				String localString = "";
				localArrayOfObject = CalendarCallLinker.keep(3,
						CalendarCallLinker.site(bootstrapHandle(),
								MethodHandles.lookup(), localString,
								booleanType(),
								""), null);
			} catch (LinkageError localLinkageError) {
				localArrayOfObject = CalendarCallLinker.keep(3, null,
						localLinkageError);
			}
		}
		try {
			CallSite localCallSite = (CallSite) localArrayOfObject
					.get();
			return (boolean) localCallSite.getTarget().invokeExact(
					localCalendarObject1, localCalendarObject2);
		} catch (Throwable localThrowable) {
			throw CalendarCallLinker.pass(localThrowable);
		}
	}

	private static final void advance(Object localCalendarObject, int localIntV1,
			int localIntV2) {
		AtomicReferenceArray<CalendarCallLinker> localArrayOfAtomicReference;
		CalendarCallLinker localArrayOfObject;
		localArrayOfAtomicReference = CalendarCallLinker.cells;
		localArrayOfObject = (CalendarCallLinker) localArrayOfAtomicReference
				.get(4);
		if (localArrayOfObject == null) {
			try {
				String localString = "";
				localArrayOfObject = CalendarCallLinker.keep(4,
						CalendarCallLinker.site(bootstrapHandle(),
								MethodHandles.lookup(), localString,
								addType(),
								""), null);
			} catch (LinkageError localLinkageError) {
				localArrayOfObject = CalendarCallLinker.keep(4, null,
						localLinkageError);
			}
		}
		try {
			CallSite localCallSite = (CallSite) localArrayOfObject
					.get();
			localCallSite.getTarget().invokeExact(localCalendarObject,
					localIntV1, localIntV2);
		} catch (Throwable localThrowable) {
			throw CalendarCallLinker.pass(localThrowable);
		}
	}

	/**
	 * Slot 5 holds a site of type (Object)Object, and its result is returned without any check.
	 */
	private static final Object cloneCalendar(Object localCalendarObject) {
		AtomicReferenceArray<CalendarCallLinker> localArrayOfAtomicReference;
		CalendarCallLinker localArrayOfObject;
		localArrayOfAtomicReference = CalendarCallLinker.cells;
		localArrayOfObject = (CalendarCallLinker) localArrayOfAtomicReference
				.get(5);
		if (localArrayOfObject == null) {
			try {
				String localString = "";
				localArrayOfObject = CalendarCallLinker.keep(5,
						CalendarCallLinker.site(bootstrapHandle(),
								MethodHandles.lookup(), localString,
								objectType(),
								""), null);
			} catch (LinkageError localLinkageError) {
				localArrayOfObject = CalendarCallLinker.keep(5, null,
						localLinkageError);
			}
		}
		try {
			CallSite localCallSite = (CallSite) localArrayOfObject
					.get();
			return (Object) localCallSite.getTarget().invokeExact(
					localCalendarObject);
		} catch (Throwable localThrowable) {
			throw CalendarCallLinker.pass(localThrowable);
		}
	}

	private static final MethodType objectType() {
		Class<?>[] localArrayOfClass = { java.lang.Object.class };
		return MethodType.methodType(java.lang.Object.class, localArrayOfClass);
	}

	/**
	 * Holds either a linked value or the LinkageError that stopped it from linking. get returns
	 * the first or throws the second.
	 */
	private final static class CalendarCallLinker {

		/**
		 * The six slots are used as follows: 0 rewind, 1 bootstrap handle, 2 isBefore, 3 isAfter,
		 * 4 advance, 5 cloneCalendar.
		 */
		final static AtomicReferenceArray<CalendarCallLinker> cells = new AtomicReferenceArray<>(
				6);

		final Object value;
		final LinkageError error;

		CalendarCallLinker(Object paramObject, LinkageError paramLinkageError) {
			this.value = paramObject;
			this.error = paramLinkageError;
		}

		/**
		 * compareAndSet only replaces null, so the first holder stored wins a race. Each thread
		 * then reads back the slot and uses that single holder, and a site a losing thread built
		 * is dropped.
		 */
		static CalendarCallLinker keep(int paramInt, Object paramObject,
				LinkageError paramLinkageError) {
			CalendarCallLinker localCalendarCallLinker;
			localCalendarCallLinker = new CalendarCallLinker(paramObject,
					paramLinkageError);
			cells.compareAndSet(paramInt, null, localCalendarCallLinker);
			return cells.get(paramInt);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * The varargs are (lookup, name, type, sign), so paramVarArgs[2] is the MethodType the
		 * caller expects. The result must be a CallSite whose target has exactly that type. Errors
		 * pass through unchanged, and any other throwable is wrapped in BootstrapMethodError, a
		 * LinkageError, so callers store it too.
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
		 * A cause that is already a LinkageError is returned as it is. Otherwise the checks run in
		 * order, with later matches replacing the IncompatibleClassChangeError default. The new
		 * error's cause is the exception's own cause if it has one, or the exception itself.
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
		 * T is inferred as RuntimeException at the call sites, which lets checked throwables
		 * escape undeclared. The method never returns, and the RuntimeException return type only
		 * allows callers to write throw pass(...).
		 */
		@SuppressWarnings("unchecked")
		final static <T extends Throwable> RuntimeException pass(Throwable paramT)
				throws T {
			throw (T) paramT;
		}
	}

}

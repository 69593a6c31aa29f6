/*
 * Orders File objects in the reverse of a wrapped comparator's order by swapping the two
 * arguments, and builds its string form through method handles that are linked lazily. Each
 * string-building helper keeps its linked call site in one slot of a shared six-slot atomic array,
 * filled on first use by running the bootstrap method. The bootstrap method XORs an encoded
 * descriptor with a keystream derived from the call-site name, then resolves a static or virtual
 * method from the result. A linking failure is stored in the slot as well, so later calls rethrow
 * the same error instead of trying to link again.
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

/**
 * 反转文件比较器
 */
class ReverseFileComparator extends FileComparator implements Serializable {

	/**
	 * Wrapped comparator; the constructor guarantees it is never null.
	 */
	private final Comparator<File> comparator;
	
	public ReverseFileComparator(Comparator<File> comparator) {
		// Rejecting null here means compare never has to check for a missing comparator.
		if (comparator == null) {
			throw new IllegalArgumentException(EncodedStrings.decode(""));
		}
		this.comparator = comparator;
	}
	
	@Override
	public int compare(Object file1, Object file2) {
		// Passing the arguments swapped flips the sign: if the wrapped comparator returns a
		// negative value for (b, a), then (a, b) is ordered with a after b. A non-File argument
		// fails the cast with ClassCastException.
		return comparator.compare((File) file2, (File) file1);
	}
	
	/**
	 * @return 比较器的字符串表示
	 */
	@Override
	public String toString() {
		// The calls run from the innermost out: the superclass string, a decoded string, the
		// wrapped comparator's string and another decoded string are appended in that order, then
		// the builder becomes a String.
		return stringOf(appendFourth(appendThird(appendSecond(appendFirst(new StringBuilder(), 
				super.toString()), EncodedStrings.decode("")), comparator.toString()), EncodedStrings.decode("")));
	}

	/**
	 * 解密调用点描述，按其中的类名、方法名和描述符解析目标方法句柄
	 */
	private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType, String encoded) {
		// state is set to 2 before any work, so the continue in the catch re-tests the loop
		// condition and leaves the loop. Any exception therefore ends in BootstrapMethodError, and
		// the body runs at most once.
		int state = 0;
		while (state == 0) {
			MethodHandle target;
			try {
				state = 2;
				int dwarf = 0;
				int hobbit = 0;
				int elf = 0;
				int fairy = 0;
				int[] mx = new int[4];
				char[] key = invokedName.toCharArray();
				// Packs the first eight characters of the call-site name into four ints, two
				// characters each, with the higher-indexed character in the upper 16 bits. A
				// shorter name raises an exception, which the catch handles.
				mx[0] = key[1] << 16 | key[0];
				mx[1] = key[3] << 16 | key[2];
				mx[2] = key[5] << 16 | key[4];
				mx[3] = key[7] << 16 | key[6];
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				for (int ix = 0; ix < length; ix++) {
					// At the start of each block of eight characters, the four state ints are
					// mixed for 48 rounds. The state carries over from block to block, so every
					// block gets fresh keystream.
					if (ix % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							hobbit += dwarf + (dwarf << 6 ^ dwarf >> 8) + (mx[round % 4] + round);
							dwarf += hobbit + (hobbit << 6 ^ hobbit >> 8) + (mx[round % 4] + round);
							fairy += elf + (elf << 6 ^ elf >> 8) + (mx[round % 4] + round);
							elf += fairy + (fairy << 6 ^ fairy >> 8) + (mx[round % 4] + round);
						}
					}
					// Positions 0 to 3 and 4 to 7 use the same four words: the upper halves of
					// dwarf and elf, and the low 16 bits of hobbit and fairy, which the char cast
					// keeps.
					switch (ix % 8) {
					case 0:
						chars[ix] = (char) (dwarf >> 16 ^ chars[ix]);
						break;
					case 1:
						chars[ix] = (char) (hobbit ^ chars[ix]);
						break;
					case 2:
						chars[ix] = (char) (elf >> 16 ^ chars[ix]);
						break;
					case 3:
						chars[ix] = (char) (fairy ^ chars[ix]);
						break;
					case 4:
						chars[ix] = (char) (dwarf >> 16 ^ chars[ix]);
						break;
					case 5:
						chars[ix] = (char) (hobbit ^ chars[ix]);
						break;
					case 6:
						chars[ix] = (char) (elf >> 16 ^ chars[ix]);
						break;
					case 7:
						chars[ix] = (char) (fairy ^ chars[ix]);
						break;
					default:
						break;
					}
				}
				// 布局：[0] 调用类型，[1] 类名长度，随后为类名、方法名长度、方法名，其余为方法描述符
				Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle handle;
				switch (chars[0]) {
				case '\u00b8':
					handle = caller.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
									chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
									ReverseFileComparator.class.getClassLoader()));
					break;
				default:
					handle = caller.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
									chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
									ReverseFileComparator.class.getClassLoader()));
					break;
				}
				// Adapts the handle to the type the call site declares, such as (Object)String. If
				// it cannot be adapted, an exception is thrown and the catch handles it.
				target = handle.asType(invokedType);
			} catch (Exception e) {
				continue;
			}
			return new ConstantCallSite(target);
		}
		throw new BootstrapMethodError();
	}

	private static String stringOf(Object builder) {
		// Slot 0 caches this site. If two threads link at once, keep stores only the first entry,
		// so both end up using the same one.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null)
			try {
				linked = CallSiteLinkage.keep(0,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfType(), ""), null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(0, null, e);
			}
		try {
			// invokeExact needs the exact type (Object)String, which is why the parameter is
			// declared as Object.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
		} catch (Throwable e) {
			// pass rethrows any Throwable without wrapping it, including checked ones.
			throw CallSiteLinkage.<RuntimeException>pass(e);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 holds the bootstrap handle that every other slot links through.
		CallSiteLinkage handle = CallSiteLinkage.cells.get(1);
		if (handle == null)
			try {
				handle = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
						ReverseFileComparator.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				// Reflective failures are turned into LinkageError so they can be cached and
				// rethrown just like errors raised by the JVM.
				handle = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				handle = CallSiteLinkage.keep(1, null, e);
			}
		return (MethodHandle) handle.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
	}

	private static MethodType stringOfType() {
		return MethodType.methodType(String.class, Object.class);
	}

	private static StringBuilder appendFourth(Object builder, Object value) {
		// Slots 2 to 5 belong to the four append helpers. They share one method type but each
		// keeps its own call site.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null)
			try {
				linked = CallSiteLinkage.keep(2,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(2, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
		} catch (Throwable e) {
			throw CallSiteLinkage.<RuntimeException>pass(e);
		}
	}

	private static MethodType appendType() {
		return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
	}

	private static StringBuilder appendThird(Object builder, Object value) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null)
			try {
				linked = CallSiteLinkage.keep(3,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(3, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
		} catch (Throwable e) {
			throw CallSiteLinkage.<RuntimeException>pass(e);
		}
	}

	private static StringBuilder appendSecond(Object builder, Object value) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null)
			try {
				linked = CallSiteLinkage.keep(4,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(4, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
		} catch (Throwable e) {
			throw CallSiteLinkage.<RuntimeException>pass(e);
		}
	}

	private static StringBuilder appendFirst(Object builder, Object value) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null)
			try {
				linked = CallSiteLinkage.keep(5,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(5, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
		} catch (Throwable e) {
			throw CallSiteLinkage.<RuntimeException>pass(e);
		}
	}

	private static final class CallSiteLinkage {
		/**
		 * Slot layout: 0 is stringOf, 1 is the bootstrap handle, and 2 to 5 are appendFourth,
		 * appendThird, appendSecond and appendFirst.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

		final Object value;

		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			// Only the first writer succeeds; any later value is discarded, and reading the slot
			// back returns the winning entry.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A cached failure is rethrown on every call, never retried.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the requested MethodType, and the target type must match it
				// exactly.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		@SuppressWarnings("unused")
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A cause that is already a LinkageError is reused. Otherwise the exception type picks
			// the error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
			// IncompatibleClassChangeError as the default.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The cast to T is erased, so nothing checks it at run time. The RuntimeException
			// return type lets callers write throw pass(e).
			throw (T) thrown;
		}
	}
}

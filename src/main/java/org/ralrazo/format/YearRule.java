package org.ralrazo.format;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReferenceArray;

class YearRule implements FieldFormatter {

	YearRule(int field) {
		this.field = field;
	}

	@Override
	public int maxLength() {
		return 4;
	}

	@Override
	public void format(StringBuffer sb, Calendar calendar) {
		int v = fieldValue(calendar, field);
		appendValue(sb, v);
	}

	@Override
	public final void appendValue(StringBuffer sb, int value) {
		if (value < 10) {
			appendDigit(sb, (char) (value + '0'));
		} else if (value < 100) {
			appendTens(sb, (char) ((value / 10) + '0'));
			appendOnes(sb, (char) ((value % 10) + '0'));
		} else
			appendText(sb, digitsOf(value));
	}

	private final int field;

	// Decodes owner, name and descriptor from the encoded text and binds the resulting method handle
	private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
		int attempt = 0;
		Exception failure = null;
		while (attempt == 0) {
			MethodHandle target;
			try {
				attempt = 2;
				int state0 = 0;
				int state1 = 0;
				int state2 = 0;
				int state3 = 0;
				int[] keyWords = new int[4];
				char[] keyChars = key.toCharArray();
				keyWords[0] = keyChars[1] << 16 | keyChars[0];
				keyWords[1] = keyChars[3] << 16 | keyChars[2];
				keyWords[2] = keyChars[5] << 16 | keyChars[4];
				keyWords[3] = keyChars[7] << 16 | keyChars[6];
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				for (int index = 0; index < length; index++) {
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
							state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
							state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
							state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
						}
					}
					switch (index % 8) {
						case 0:
							chars[index] = (char) (state0 >> 16 ^ chars[index]);
							break;
						case 1:
							chars[index] = (char) (state1 ^ chars[index]);
							break;
						case 2:
							chars[index] = (char) (state2 >> 16 ^ chars[index]);
							break;
						case 3:
							chars[index] = (char) (state3 ^ chars[index]);
							break;
						case 4:
							chars[index] = (char) (state0 >> 16 ^ chars[index]);
							break;
						case 5:
							chars[index] = (char) (state1 ^ chars[index]);
							break;
						case 6:
							chars[index] = (char) (state2 >> 16 ^ chars[index]);
							break;
						case 7:
							chars[index] = (char) (state3 ^ chars[index]);
							break;
						default:
							break;
					}
				}
				Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle resolved;
				switch (chars[0]) {
					// 0xb8 is the invokestatic opcode
					case '\u00b8':
						resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
								chars.length - (chars[1] + chars[chars[1] + 2] + 3)), YearRule.class.getClassLoader()));
						break;
					default:
						resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
								chars.length - (chars[1] + chars[chars[1] + 2] + 3)), YearRule.class.getClassLoader()));
						break;
				}
				target = resolved.asType(type);
			} catch (Exception e) {
				failure = e;
				continue;
			}
			return new ConstantCallSite(target);
		}
		throw new BootstrapMethodError();
	}

	private static final class LinkageCell {
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException reflective) {
			if (reflective.getCause() instanceof LinkageError)
				return (LinkageError) reflective.getCause();
			LinkageError failure = new IncompatibleClassChangeError(reflective.getMessage());
			if (reflective instanceof IllegalAccessException)
				failure = new IllegalAccessError(reflective.getMessage());
			if (reflective instanceof NoSuchMethodException)
				failure = new NoSuchMethodError(reflective.getMessage());
			if (reflective instanceof NoSuchFieldException)
				failure = new NoSuchFieldError(reflective.getMessage());
			failure.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
			return failure;
		}

		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(7);

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	private static int fieldValue(Object receiver, int field) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", fieldValueType(), ""), null);
			} catch (LinkageError le) {
				cell = LinkageCell.keep(0, null, le);
			}
		}
		try {
			return (int) ((CallSite) cell.get()).getTarget().invokeExact(receiver, field);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(YearRule.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
			} catch (LinkageError e) {
				cell = LinkageCell.keep(1, null, e);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType bootstrapType() {
		final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType fieldValueType() {
		final Class<?>[] parameters = { Object.class, int.class };
		return MethodType.methodType(int.class, parameters);
	}

	private static StringBuffer appendDigit(Object receiver, char value) {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charAppendType(), ""), null);
			} catch (LinkageError le) {
				cell = LinkageCell.keep(2, null, le);
			}
		}
		try {
			return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(receiver, value);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType charAppendType() {
		final Class<?>[] parameters = { Object.class, char.class };
		return MethodType.methodType(StringBuffer.class, parameters);
	}

	private static StringBuffer appendTens(Object receiver, char value) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charAppendType(), ""), null);
			} catch (LinkageError le) {
				cell = LinkageCell.keep(3, null, le);
			}
		}
		try {
			return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(receiver, value);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static StringBuffer appendOnes(Object receiver, char value) {
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charAppendType(), ""), null);
			} catch (LinkageError le) {
				cell = LinkageCell.keep(4, null, le);
			}
		}
		try {
			return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(receiver, value);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static StringBuffer appendText(Object receiver, Object value) {
		LinkageCell cell = LinkageCell.cells.get(5);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textAppendType(), ""), null);
			} catch (LinkageError le) {
				cell = LinkageCell.keep(5, null, le);
			}
		}
		try {
			return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(receiver, value);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType textAppendType() {
		final Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(StringBuffer.class, parameters);
	}

	private static String digitsOf(int value) {
		LinkageCell cell = LinkageCell.cells.get(6);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", digitsType(), ""), null);
			} catch (LinkageError le) {
				cell = LinkageCell.keep(6, null, le);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType digitsType() {
		final Class<?>[] parameters = { int.class };
		return MethodType.methodType(String.class, parameters);
	}
}

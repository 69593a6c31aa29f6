/*
 * Reads characters from a TextBuffer as a java.io.Reader, keeping a cursor in position and one
 * saved cursor in mark. Every access to the buffer goes through small static helpers. On first
 * use, each helper links a ConstantCallSite through bootstrap and caches it, or the linking error,
 * in its own slot of Linkage.cells. The bootstrap decodes an owner class, member name and method
 * descriptor from its encoded argument and resolves a static or virtual handle adapted to the
 * helper's type. After linking, each helper call is a direct invokeExact on the cached target.
 */
package org.calnodor.matchers;

import java.io.Reader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class SourceReader extends Reader {
	/**
	 * Index of the next character to return; read, skip and reset move it.
	 */
	private int position;
	/**
	 * Saved cursor for reset; it starts at zero, so a reset before any mark rewinds to the
	 * beginning.
	 */
	private int mark;

	final TextBuffer source;

	SourceReader(final TextBuffer src) {
		super();
		source = src;
	}

	/**
	 * Nothing is released: the source and cursor stay as they are, so reads after close still
	 * work.
	 */
	@Override
	public void close() {
	}

	@Override
	public int read()
			 {
		// End of input is decided by ready, so a cursor at or past the size value yields -1 rather
		// than an exception.
		if (!ready())
			return -1;

		return charAt(source, position++);
	}

	@Override
	public int read(final char[] buffer, final int offset, int count)
			 {
		// The last test catches int overflow: with offset 1 and count Integer.MAX_VALUE the sum
		// wraps negative, which the earlier checks alone would miss.
		if (offset < 0 || count < 0 || offset > buffer.length
				|| offset + count > buffer.length || offset + count < 0)
			throw new IndexOutOfBoundsException();

		// A zero-length request returns 0 even at end of input, because it is answered before the
		// end check.
		if (count == 0)
			return 0;
		if (position >= length(source))
			return -1;

		// When the request runs past the limit value, count becomes the end value minus position;
		// with position 8 and an end value of 10, only 2 chars are copied.
		if (position + count > limit(source))
			count = end(source) - position;

		// Copies the range from position up to position plus count into buffer, starting at
		// offset.
		copyChars(source, position, position + count, buffer, offset);
		position += count;
		return count;
	}

	@Override
	public long skip(long n)  {
		// Clamps to the stop value; with position 8, n 5 and a stop value of 10, n becomes 2.
		if (position + n > bound(source))
			n = stop(source) - position;
		// A negative request, or a cursor already past the stop value, skips nothing; an n of -3
		// passes the clamp unchanged and is turned into 0 here.
		if (n < 0)
			return 0;

		position += n;
		return n;
	}

	@Override
	public boolean ready()  {
		return position < size(source);
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public void mark(final int readAheadLimit) {
		// Only the cursor is saved; readAheadLimit is not used, so the mark stays in force however
		// far the reader moves.
		mark = position;
	}

	@Override
	public void reset()  {
		position = mark;
	}

	// Bootstrap for the call sites below: decodes the owner, member name and descriptor and binds the target.
	private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String encoded) {
		// The loop body runs once because state becomes 2 at once; an exception jumps to the loop
		// test, which then fails, so any failure ends in the BootstrapMethodError below.
		int state = 0;
		Exception failure = null;
		while (state == 0) {
			MethodHandle handle;
			try {
				state = 2;
				int mix0 = 0;
				int mix1 = 0;
				int mix2 = 0;
				int mix3 = 0;
				// The key packs the first eight chars of name, two per int, so a shorter name
				// raises an exception that ends linking.
				int[] key = new int[4];
				char[] nameChars = name.toCharArray();
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char[] data = encoded.toCharArray();
				int length = data.length;
				for (int index = 0; index < length; index++) {
					// Every eight chars the four mixers advance through 48 keyed rounds; each char
					// in the group is then XORed with the low 16 bits of mix1 or mix3, or the high
					// 16 bits of mix0 or mix2.
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[round % 4] + round);
							mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[round % 4] + round);
							mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[round % 4] + round);
							mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[round % 4] + round);
						}
					}
					switch (index % 8) {
						case 0:
							data[index] = (char) (mix0 >> 16 ^ data[index]);
							break;
						case 1:
							data[index] = (char) (mix1 ^ data[index]);
							break;
						case 2:
							data[index] = (char) (mix2 >> 16 ^ data[index]);
							break;
						case 3:
							data[index] = (char) (mix3 ^ data[index]);
							break;
						case 4:
							data[index] = (char) (mix0 >> 16 ^ data[index]);
							break;
						case 5:
							data[index] = (char) (mix1 ^ data[index]);
							break;
						case 6:
							data[index] = (char) (mix2 >> 16 ^ data[index]);
							break;
						case 7:
							data[index] = (char) (mix3 ^ data[index]);
							break;
						default:
							break;
					}
				}
				// In the decoded chars, data[1] is the owner name length and the name starts at
				// index 2, followed by the member name length, the member name and a descriptor
				// running to the end; an owner length of 5 puts the member length at index 7, and
				// a member length of 3 starts the descriptor at index 11.
				Class<?> owner = Class.forName(new String(data, 2, data[1]));
				MethodHandle resolved;
				// One marker value in data[0] resolves a static method; any other value resolves a
				// virtual one.
				switch (data[0]) {
					case '\u00b8':
						resolved = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
								data.length - (data[1] + data[data[1] + 2] + 3)), SourceReader.class.getClassLoader()));
						break;
					default:
						resolved = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
								data.length - (data[1] + data[data[1] + 2] + 3)), SourceReader.class.getClassLoader()));
						break;
				}
				// asType adapts the resolved handle to the call site type, which lets the helpers
				// pass the source as Object.
				handle = resolved.asType(type);
			} catch (Exception e) {
				failure = e;
				continue;
			}
			// A ConstantCallSite fixes the target, so each helper's site is linked once.
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Uses cell 0; a LinkageError raised while linking is stored, so every later call rethrows it
	 * from get.
	 */
	private static char charAt(final Object source, final int index) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charAtType(),
						""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (Object,int)char type, hence the char cast; any
			// throwable is rethrown unchanged through pass.
			return (char) ((CallSite) linked.get()).getTarget().invokeExact(source, index);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * The handle to bootstrap is cached in cell 1; a reflective failure is converted to the
	 * matching LinkageError before it is stored.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SourceReader.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType charAtType() {
		Class<?>[] parameters = {Object.class, int.class};
		return MethodType.methodType(char.class, parameters);
	}

	/**
	 * Same pattern in cell 2 with an (Object)int type; read uses it as its end-of-input test.
	 */
	private static int length(final Object source) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getterType(),
						""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(source);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType getterType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(int.class, parameters);
	}

	/**
	 * Cell 3; read compares position plus count with this value to decide whether to clamp.
	 */
	private static int limit(final Object source) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getterType(),
						""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(source);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 4; the clamped count is measured from this value.
	 */
	private static int end(final Object source) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getterType(),
						""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(source);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 5 with a (Object,int,int,char[],int)void type; the target returns nothing, so no cast
	 * is needed.
	 */
	private static void copyChars(final Object source, final int beginIndex, final int endIndex, final char[] dest, final int index) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", copyCharsType(),
						""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(source, beginIndex, endIndex, dest, index);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType copyCharsType() {
		Class<?>[] parameters = {Object.class, int.class, int.class, char[].class, int.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Cell 6; skip compares position plus n with this value.
	 */
	private static int bound(final Object source) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getterType(),
						""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(source);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 7; skip measures the clamped count from this value.
	 */
	private static int stop(final Object source) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getterType(),
						""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(source);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 8; read and ready both use it as the end of input.
	 */
	private static int size(final Object source) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getterType(),
						""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(source);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	// Caches each linked call site, or the error raised while linking it, in its own cell.
	private static final class Linkage {
		/**
		 * Nine cells, one for each helper index 0 to 8.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(final int cell, final Object value, final LinkageError error) {
			// compareAndSet keeps only the first stored result, so threads that link at the same
			// time all end up with the same call site or error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// A stored error is rethrown on every call, so a failed link fails the same way
				// each time rather than retrying.
				throw error;
			}
			return value;
		}

		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the MethodType the helper passed, and a target of any other type
				// is rejected.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Runs bootstrap only if it takes at least two parameters with a Lookup first, then casts
		 * the result to the class in arguments[2] through an identity handle.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(final ReflectiveOperationException thrown) {
			// A cause that is already a LinkageError is returned as is; otherwise the message goes
			// into an error that matches the reflective exception, with
			// IncompatibleClassChangeError for other kinds.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}

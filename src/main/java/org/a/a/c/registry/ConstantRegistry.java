/*
 * Looks up named AsyncJob entries, each with an optional value and an optional BatchException
 * descriptor, and rejects unknown names with NoSuchElementException. Some helper calls go through
 * method handles that are linked on first use. Each helper owns one slot in the static Linkage
 * array. On first use it calls a static bootstrap with its method type, and that bootstrap
 * decrypts a class, member and descriptor from its data string and binds a constant call site. The
 * first result stored in a slot, whether a call site or an error, is what every later call uses.
 */
package org.a.a.c.registry;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ConstantRegistry {

	/**
	 * Keyed by name; a name counts as present only if it has an entry here, whatever the other two
	 * maps hold.
	 */
	private final Map<String, AsyncJob<?>> entries;

	private final Map<String, Object> values;

	private final Map<String, BatchException> descriptors;

	/**
	 * Keeps the three given maps as they are, so later changes made through those references are
	 * seen by every lookup.
	 */
	ConstantRegistry(Map<String, AsyncJob<?>> entries, Map<String, Object> values, Map<String, BatchException> descriptors) {
		this.entries = entries;
		this.values = values;
		this.descriptors = descriptors;
	}

	public AsyncJob<?> getEntry(String name) {
		return requireEntry(name);
	}

	/**
	 * Checks the name first, so an unknown name throws; a known name with no value returns null.
	 */
	public Object getValue(String name) {
		requireEntry(name);
		return values.get(name);
	}

	/**
	 * Unknown names throw rather than returning false.
	 */
	public boolean hasDescriptor(String name) {
		requireEntry(name);
		return descriptors.containsKey(name);
	}

	public BatchException getDescriptor(String name) {
		requireEntry(name);
		return descriptors.get(name);
	}

	/**
	 * Hands the key set to the call site in slot 0 and returns whatever Set its target gives back.
	 */
	public Set<String> getNames() {
		return linkKeys(entries.keySet());
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * The exception message comes from a new StringBuilder passed through the slot 4 and slot 3
	 * helpers with Messages.get("") and the name, then through the slot 2 helper.
	 */
	private AsyncJob<?> requireEntry(String name) {
		AsyncJob entry = entries.get(name);
		if (entry == null)
			throw new NoSuchElementException(linkToString(linkAppendFirst(linkAppendSecond(new StringBuilder(), Messages.get(""))
							, name)));
		return entry;
	}

	// Decodes a class name, member name and descriptor from data with a key taken from encoded,
	// and binds a constant call site to the resolved method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String encoded, MethodType type, String data) {
		int state = 0;

		while (state == 0) {
			MethodHandle handle;
			try {
				// Set before any work, so a failure that reaches the continue below ends the loop
				// instead of retrying.
				state = 2;
				int stream0 = 0;
				int stream1 = 0;
				int stream2 = 0;
				int stream3 = 0;
				int[] key = new int[4];
				char[] encodedChars = encoded.toCharArray();

				// Each key word packs two chars, with the odd-indexed char in the high 16 bits;
				// for example chars 0x0041 and 0x0002 give 0x00020041.
				key[0] = encodedChars[1] << 16 | encodedChars[0];
				key[1] = encodedChars[3] << 16 | encodedChars[2];
				key[2] = encodedChars[5] << 16 | encodedChars[4];
				key[3] = encodedChars[7] << 16 | encodedChars[6];
				char[] dataChars = data.toCharArray();

				// The four stream words carry over from block to block and are never reset, so
				// each block of eight chars uses a fresh state.
				for (int index = 0, dataCharsLength = dataChars.length; index < dataCharsLength; index++) {
					// At the start of every block of eight chars, 48 mixing rounds fold the key
					// words, plus the round index, into the streams.
					if (index % 8 == 0)
						for (int i = 0; i <= 47; i++) {
							stream1 += stream0 + (stream0 << 6 ^ stream0 >> 8) + (key[(i % 4)] + i);
							stream0 += stream1 + (stream1 << 6 ^ stream1 >> 8) + (key[(i % 4)] + i);
							stream3 += stream2 + (stream2 << 6 ^ stream2 >> 8) + (key[(i % 4)] + i);
							stream2 += stream3 + (stream3 << 6 ^ stream3 >> 8) + (key[(i % 4)] + i);
						}
					// Even positions take the high half of stream0 or stream2, and odd positions
					// take the low half of stream1 or stream3, which the char cast truncates to 16
					// bits.
					switch (index % 8) {
						case 0:
							dataChars[index] = ((char) (stream0 >> 16 ^ dataChars[index]));
							break;
						case 1:
							dataChars[index] = ((char) (stream1 ^ dataChars[index]));
							break;
						case 2:
							dataChars[index] = ((char) (stream2 >> 16 ^ dataChars[index]));
							break;
						case 3:
							dataChars[index] = ((char) (stream3 ^ dataChars[index]));
							break;
						case 4:
							dataChars[index] = ((char) (stream0 >> 16 ^ dataChars[index]));
							break;
						case 5:
							dataChars[index] = ((char) (stream1 ^ dataChars[index]));
							break;
						case 6:
							dataChars[index] = ((char) (stream2 >> 16 ^ dataChars[index]));
							break;
						case 7:
							dataChars[index] = ((char) (stream3 ^ dataChars[index]));
							break;
						default:
							break;
					}
				}
				// The decrypted layout is: a selector char, the class name length n, the class
				// name in chars 2 to n+1, the member name length m at n+2, the name at n+3, and
				// the descriptor from n+m+3 to the end. With n=5 and m=3, the name is in chars 8
				// to 10 and the descriptor starts at 11.
				Class clazz = Class.forName(new String(dataChars, 2, dataChars[1]));

				// A selector of 184 picks a static lookup and any other value a virtual one.
				// asType then adapts the handle to the call site's type, and it throws if the two
				// cannot be converted.
				handle = (switch (dataChars[0]) {
					case 184 -> lookup.findStatic(clazz, new String(dataChars, dataChars[1] + 3, dataChars[(dataChars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(dataChars, dataChars[1] + dataChars[(dataChars[1] + 2)] + 3, dataChars.length - (dataChars[1] + dataChars[(dataChars[1] + 2)] + 3))
									, ConstantRegistry.class.getClassLoader()));
					default ->
							lookup.findVirtual(clazz, new String(dataChars, dataChars[1] + 3, dataChars[(dataChars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(dataChars, dataChars[1] + dataChars[(dataChars[1] + 2)] + 3, dataChars.length - (dataChars[1] + dataChars[(dataChars[1] + 2)] + 3))
									, ConstantRegistry.class.getClassLoader()));
				}).asType(type);
			} catch (Exception cause) {
				// Because state is already 2, every failure leads to the BootstrapMethodError
				// below, and its cause is dropped.
				continue;
			}
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	private static Set linkKeys(Object p0) {
		// If two threads race here, both may run the bootstrap, but keep returns the slot's first
		// stored result to both of them.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keysType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		try {
			return ((Set) ((CallSite) linked.get()).getTarget().invokeExact(p0));
		} catch (Throwable thrown) {
			// pass rethrows the original throwable unchanged, checked or not; the throw keyword
			// only satisfies the compiler.
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
			try {
				// Looks up a static method of this class whose signature matches bootstrapType;
				// slots 0, 2, 3 and 4 all link through it.
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantRegistry.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective exceptions are turned into LinkageErrors so that get can throw them
				// unchecked.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		return ((MethodHandle) linked.get());
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType keysType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Set.class, parameters);
	}

	private static String linkToString(Object p0) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null)
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		try {
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0));
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType stringType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static StringBuilder linkAppendFirst(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null)
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		try {
			return ((StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType appendType() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder linkAppendSecond(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null)
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		try {
			return ((StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	// Holds the lazily linked call sites and handles, one slot each, together with any linkage failure.
	private static final class Linkage {

		/**
		 * Five slots: 0 for key sets, 1 for the bootstrap handle, 2 for strings, and 3 and 4 for
		 * the two builder helpers.
		 */
		static final AtomicReferenceArray<Linkage> cells;

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet only fills an empty slot, so a later store never replaces the first one;
		 * the slot is read back so that every caller gets the same winner.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error takes precedence over the value and is thrown again on each call.
		 */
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
				// arguments[2] is the method type requested by the caller, so a site whose target
				// type differs is rejected.
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise the exception type chooses the
		 * error, falling back to IncompatibleClassChangeError; for example, NoSuchMethodException
		 * becomes NoSuchMethodError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError)
				return ((LinkageError) thrown.getCause());
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			// The cause is the original cause if there is one, or else the reflective exception
			// itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * The unchecked cast to T is erased, so any throwable escapes without being wrapped or
		 * declared.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw ((T) thrown);
		}

		static {
			cells = new AtomicReferenceArray(5);
		}
	}
}

/*
 * Maps names to string values through an abstract lookup with three factories: a shared empty
 * instance, an instance read once from the JVM system properties, and a wrapper over a map the
 * caller supplies. The system properties are fetched through a method-handle call site that a
 * bootstrap method resolves on first use. The result is cached in a two-slot atomic table, and a
 * linkage failure is cached the same way so that later calls rethrow it. If reading the properties
 * raises SecurityException, the system instance becomes the empty one.
 */
package org.calnodor.matchers;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class ConfigLookup <V> {
	/**
	 * EMPTY has to be initialised before the static block, because static initialisers run in
	 * textual order and the block may assign EMPTY to SYSTEM.
	 */
	private static final ConfigLookup<String> EMPTY = new MapLookup<String>(null);
	private static final ConfigLookup<String> SYSTEM;

	static {
		ConfigLookup<String> system;

		// Only SecurityException is caught here, so any other failure while reading the properties
		// escapes the static initialiser and class initialisation fails.
		try {
			final Properties systemProperties;

			systemProperties = readSystemProperties();
			system = new MapLookup(systemProperties);
		} catch (SecurityException exception) {
			system = EMPTY;
		}
		SYSTEM = system;
	}

	/**
	 * Returns the instance created when the class loads, which is also what getSystem returns
	 * after a SecurityException.
	 */
	public static ConfigLookup<?> getEmpty () {
		return (EMPTY);
	}

	/**
	 * Fixed during class initialisation, so every call returns the same instance.
	 */
	public static ConfigLookup<String> getSystem () {
		return (SYSTEM);
	}

	/**
	 * Each call creates a new wrapper and passes the map to MapLookup unchanged.
	 */
	public static <V> ConfigLookup<V> fromMap (Map<String, V> table) {
		return (new MapLookup<V>(table));
	}

	protected ConfigLookup () {
	}

	/**
	 * Subclasses resolve a name to its text; V is only the value type of a backing map, and the
	 * result is typed String.
	 */
	public abstract String lookup (String name);

	// Bootstrap for the linked call sites: decodes owner class, method name and descriptor
	// from the encoded string, keyed by the first eight characters of the site name.
	private static Object resolveCallSite (MethodHandles.Lookup lookup, String keyText, MethodType type, String encoded) {
		Exception lastError = null;
		boolean attempted;

		// attempted is set before any work is done, so the body runs once, and any exception it
		// throws leads to BootstrapMethodError.
		for (attempted = false; !attempted; ) {
			try {
				attempted = true;
				int lowerA, upperA, upperB, lowerB;
				lowerA = upperA = upperB = lowerB = 0;
				// The four key words pack the first eight characters of the site name in pairs,
				// with the odd-indexed character in the high 16 bits, so the name must have at
				// least eight characters.
				int[] key = new int[4];
				{char[] keyChars = keyText.toCharArray(); key[0] = keyChars[1] << 16 | keyChars[0]; key[1] = keyChars[3] << 16 | keyChars[2]; key[2] = keyChars[5] << 16 | keyChars[4]; key[3] = keyChars[7] << 16 | keyChars[6];}
				char[] decoded = encoded.toCharArray();
				// At the start of every eight-character block, the four state words are stirred
				// through 48 rounds. Each character is then XORed with the high half of an upper
				// word or the low 16 bits of a lower word, so each block uses four 16-bit values
				// twice.
				for (int index = 0, count = decoded.length; index < count; index++) {if (index % 8 == 0) for (int round = 0; round <= 47; round++) {lowerA += upperA + (upperA << 6 ^ upperA >> 8) + (key[round % 4] + round); upperA += lowerA + (lowerA << 6 ^ lowerA >> 8) + (key[round % 4] + round); lowerB += upperB + (upperB << 6 ^ upperB >> 8) + (key[round % 4] + round); upperB += lowerB + (lowerB << 6 ^ lowerB >> 8) + (key[round % 4] + round);} switch (index % 8) {case 0: decoded[index] = (char) (upperA >> 16 ^ decoded[index]); break; case 1: decoded[index] = (char) (lowerA ^ decoded[index]); break; case 2: decoded[index] = (char) (upperB >> 16 ^ decoded[index]); break; case 3: decoded[index] = (char) (lowerB ^ decoded[index]); break; case 4: decoded[index] = (char) (upperA >> 16 ^ decoded[index]); break; case 5: decoded[index] = (char) (lowerA ^ decoded[index]); break; case 6: decoded[index] = (char) (upperB >> 16 ^ decoded[index]); break; case 7: decoded[index] = (char) (lowerB ^ decoded[index]); break;}}
				// Decoded layout: char 0 gives the lookup kind, char 1 the length of the owner
				// name, and the owner name starts at char 2. Class.forName also initialises the
				// owner.
				Class<?> owner = Class.forName(new String(decoded, 2, decoded[1]));
				MethodHandle handle;
				// Kind 184 selects a static lookup and any other kind a virtual one. For example,
				// with an owner length of 5 the owner occupies chars 2 to 6, char 7 holds the
				// method-name length, the name starts at char 8, and the descriptor runs from the
				// end of the name to the end of the array.
				switch (decoded[0]) {
					case 184:
						handle = lookup.findStatic(owner, new String(decoded, 3 + decoded[1], decoded[2 + decoded[1]]), MethodType.fromMethodDescriptorString(new String(decoded, 3 + decoded[1] + decoded[2 + decoded[1]], decoded.length - (3 + decoded[1] + decoded[2 + decoded[1]])), ConfigLookup.class.getClassLoader()));
						break;
					default:
						handle = lookup.findVirtual(owner, new String(decoded, 3 + decoded[1], decoded[2 + decoded[1]]), MethodType.fromMethodDescriptorString(new String(decoded, 3 + decoded[1] + decoded[2 + decoded[1]], decoded.length - (3 + decoded[1] + decoded[2 + decoded[1]])), ConfigLookup.class.getClassLoader()));
						break;
				}
				// asType adapts the handle to the type of the site, for example a virtual receiver
				// becomes Object. An impossible conversion throws, is caught, and ends in
				// BootstrapMethodError.
				handle = handle.asType(type);
				// The target of a ConstantCallSite cannot change, which is why caching the site
				// once is enough.
				return new ConstantCallSite(handle);
			} catch (Exception exception) {
				lastError = exception;
			}
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0 holds the call site. compareAndSet keeps only the first result, so threads that race
	 * here share one site or one stored failure, and a failure is not retried.
	 */
	private static Properties readSystemProperties () {
		ConfigLinkageCell linkage;

		linkage = ConfigLinkageCell.cells.get(0);
		if (linkage == null) {
			try {
				linkage = ConfigLinkageCell.keep(0, ConfigLinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", readSystemPropertiesType(), ""), null);
			} catch (LinkageError error) {
				linkage = ConfigLinkageCell.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call shape, no arguments and a Properties result, to match the
			// site type exactly; site() has already checked that the target has this type.
			return ((Properties) ((CallSite) linkage.get()).getTarget().invokeExact());
		} catch (Throwable error) {
			// pass rethrows any throwable unchecked, so a SecurityException reaches the static
			// block unchanged.
			throw ConfigLinkageCell.pass(error);
		}
	}

	/**
	 * Slot 1 caches the handle of the bootstrap method. A reflective failure is turned into the
	 * matching LinkageError, then stored and rethrown on every call.
	 */
	private static MethodHandle bootstrapHandle () {
		ConfigLinkageCell linkage;

		linkage = ConfigLinkageCell.cells.get(1);
		if (linkage == null) {
			try {
				linkage = ConfigLinkageCell.keep(1, MethodHandles.lookup().findStatic(ConfigLookup.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException exception) {
				linkage = ConfigLinkageCell.keep(1, null, ConfigLinkageCell.failure(exception));
			} catch (LinkageError error) {
				linkage = ConfigLinkageCell.keep(1, null, error);
			}
		}
		return ((MethodHandle) linkage.get());
	}

	/**
	 * Matches the signature of resolveCallSite: a lookup, a name, a type and an extra string,
	 * returning Object.
	 */
	private static MethodType bootstrapType () {
		Class<?> types[];

		types = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return (MethodType.methodType(Object.class, types));
	}

	private static MethodType readSystemPropertiesType () {
		Class<?> types[];

		types = new Class<?>[] {};
		return (MethodType.methodType(Properties.class, types));
	}

	// Caches each resolved call site (or its linkage failure) once per slot.
	private static final class ConfigLinkageCell {
		/**
		 * Slot 0 holds the properties call site and slot 1 the bootstrap handle; a null slot has
		 * not been linked yet.
		 */
		static final AtomicReferenceArray<ConfigLinkageCell> cells = new AtomicReferenceArray<ConfigLinkageCell>(2);

		final Object value;

		/**
		 * If error is set, get throws it and value is ignored.
		 */
		final LinkageError error;

		ConfigLinkageCell (Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * The cell is installed only if the slot is still empty, and the stored cell is returned,
		 * so a thread that loses the race drops its own result and uses the winner's.
		 */
		static ConfigLinkageCell keep (int key, Object value, LinkageError error) {
			cells.compareAndSet(key, null, new ConfigLinkageCell(value, error));
			return (cells.get(key));
		}

		Object get () {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Invokes the bootstrap with the lookup, name, type and extra string. The result has to be
		 * a CallSite whose target type equals arguments[2]; Errors pass through unchanged and
		 * other throwables are wrapped.
		 */
		static Object site (MethodHandle bootstrap, Object... arguments) {
			Object value;

			try {
				if (!((value = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) throw new ClassCastException();
				if (!(((CallSite) value).getTarget().type().equals(arguments[2]))) throw new WrongMethodTypeException();
				return (value);
			} catch (Error exception) {
				throw exception;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static Object constant (MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return (MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)));
			} catch (Error exception) {
				throw exception;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as it is. Otherwise the exception is
		 * mapped by its type: for example, a NoSuchMethodException with no cause becomes a
		 * NoSuchMethodError whose cause is that exception.
		 */
		static LinkageError failure (ReflectiveOperationException exception) {
			LinkageError error;

			if (exception.getCause() instanceof LinkageError) return ((LinkageError) exception.getCause());
			error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
			error.initCause(exception.getCause() == null ? exception : exception.getCause());
			return error;
		}

		/**
		 * Generic erasure removes the cast, so checked throwables escape without being declared.
		 * The RuntimeException return type lets callers write "throw pass(e)", although the method
		 * never returns.
		 */
		static <T extends Throwable> RuntimeException pass (Throwable exception) throws T {
			throw ((T) exception);
		}
	}
}

/*
 * Loads loader objects from the files in one directory into a shared static map, and keeps a
 * locked list of messages. Every library call in this class goes through a small helper that links
 * a call site once through `bootstrap`, stores it in a `CallLinkage` slot, and then invokes it
 * with `invokeExact`. The static strings and the file-name suffix are produced by
 * `StringCipher.decrypt`, whose output depends on the calling method and this class. Static
 * initialization links slots 2, 1 and 0 to build `log`, so a linkage failure there surfaces while
 * the class is being initialized.
 */
package com.galletec.nxt.cache;

import gnu.trove.map.TMap;
import gnu.trove.map.hash.THashMap;
import com.galletec.nxt.chips.ChipException;
import com.galletec.nxt.chips.ChipLoader;

import java.io.File;
import java.io.FileFilter;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

public class ChipCache {

	/**
	 * These run in the static initializer, so the caller frame `decrypt` reads is this class's
	 * initializer. Adding or removing constants in `ChipCache` changes the constant-pool size that
	 * feeds the seed, and with it every value decrypted here.
	 */
	public static final String primaryText = StringCipher.decrypt("");

	public static final String secondaryText = StringCipher.decrypt("");

	public static final String tertiaryText = StringCipher.decrypt("");

	public static String title = StringCipher.decrypt("");

	/**
	 * Keyed by the string `chipKey` returns for each loader. A later file whose key matches an
	 * earlier one replaces it. The map itself does no locking.
	 */
	public static TMap<String, ChipLoader> chips = new THashMap<String, ChipLoader>();

	public static final List<String> messages = new ArrayList<String>();

	/**
	 * `className` links slot 2, and through `bootstrapHandle` slot 1, before `getLogger` links
	 * slot 0.
	 */
	private static final Logger log = getLogger(className(ChipCache.class));

	public static void addMessage(String source, String message) {
		// Writers lock the list's own monitor, so readers of `messages` need the same lock to see
		// a consistent list.
		synchronized (messages) {
			messages.add(message);
		}
	}

	public static void loadChips(File file) {

		// Inside the filter lambda, the frame that `decrypt` sees as its caller is the lambda's
		// own method, not `loadChips`, so that method's name feeds the seed for the suffix.
		for (File f : listFiles(file, (FileFilter) f -> isFile(f) && endsWith(fileName(f), StringCipher.decrypt("")))) {

			try {
				// Each file gets its own loader. A `ChipException` is logged and the loop moves to
				// the next file; any other exception stops the whole load.
				ChipLoader nxtChip = new ChipLoader(f);
				chips.put(chipKey(nxtChip), nxtChip);
			}
			catch (ChipException e) {
				logMessage(log, errorText(e));
			}
		}
	}

	// Resolves a call site: the target descriptor is XOR-decoded with a keystream derived from the site name.
	private static Object bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType methodType, String encoded) {
		MethodHandle target = null;
		int bootstrapNumber = 0;
		while (bootstrapNumber == 0) {
			try {
				// This is set before any work, so a caught exception's `continue` re-tests the
				// `while` condition, finds it false and falls through to the uncaused
				// `BootstrapMethodError`. The loop body therefore runs at most once.
				bootstrapNumber = 2;

				int v1 = 0, v2 = 0, v3 = 0, v4 = 0;

				int[] key = new int[4];

				char[] memberNameChars = siteName.toCharArray();
				
				// `siteName` must have at least 8 chars, or indexing throws. Each key int packs
				// two chars with the odd-indexed one in the high half; for chars 'a','b' key[0] is
				// 'b'<<16 | 'a'.
				key[0] = memberNameChars[1] << 16 | memberNameChars[0];
				key[1] = memberNameChars[3] << 16 | memberNameChars[2];
				key[2] = memberNameChars[5] << 16 | memberNameChars[4];
				key[3] = memberNameChars[7] << 16 | memberNameChars[6];

				char[] bootstrapMethodChars = encoded.toCharArray();
				for (int i = 0, l = bootstrapMethodChars.length; i < l; i++) {

					if (i % 8 == 0) {
						// At the start of every 8-char block, 48 mixing steps cycle through
						// key[0..3]. `v1`..`v4` carry over between blocks, so each block continues
						// the earlier state, with int overflow wrapping.
						for (int k = 0, n = 0; k <= 47; k++, n = k % 4) {
							v2 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (key[n] + k);
							v1 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (key[n] + k);
							v4 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (key[n] + k);
							v3 += v4 + ((v4 << 6) ^ (v4 >> 8)) + (key[n] + k);
						}
					}
					// Each char is XORed with one 16-bit value. Positions 0 and 4 use the high
					// half of `v1`, 1 and 5 the low half of `v2`, 2 and 6 the high half of `v3`,
					// and 3 and 7 the low half of `v4`.
					switch (i % 8) {

					case 0:
						bootstrapMethodChars[i] ^= (char) (v1 >> 0x10);
						break;

					case 1:
						bootstrapMethodChars[i] ^= (char) (v2);
						break;

					case 2:
						bootstrapMethodChars[i] ^= (char) (v3 >> 0x10);
						break;

					case 3:
						bootstrapMethodChars[i] ^= (char) (v4);
						break;

					case 4:
						bootstrapMethodChars[i] ^= (char) (v1 >> 0x10);
						break;

					case 5:
						bootstrapMethodChars[i] ^= (char) (v2);
						break;

					case 6:
						bootstrapMethodChars[i] ^= (char) (v3 >> 0x10);
						break;

					case 7:
						bootstrapMethodChars[i] ^= (char) (v4);
						break;
					}
				}
				// Decoded layout: char 1 holds the class-name length n and the class name fills
				// chars 2..n+1. Char n+2 holds the member-name length m, the name follows from
				// n+3, and the rest is the method descriptor. With n=5 the class takes chars 2..6,
				// char 7 holds m and the name starts at 8.
				Class<?> clazz = Class.forName(new String(bootstrapMethodChars, 2, bootstrapMethodChars[1]));
				// The first decoded char selects `findStatic` for the one listed value and
				// `findVirtual` for anything else.
				switch (bootstrapMethodChars[0]) {

				case '\u00b8':
					target = lookup.findStatic(clazz, new String(bootstrapMethodChars, bootstrapMethodChars[1] + 3, bootstrapMethodChars[bootstrapMethodChars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(bootstrapMethodChars, bootstrapMethodChars[1] + bootstrapMethodChars[bootstrapMethodChars[1] + 2] + 3,
									bootstrapMethodChars.length - (bootstrapMethodChars[1] + bootstrapMethodChars[bootstrapMethodChars[1] + 2] + 3)), ChipCache.class.getClassLoader()));
					// `asType` adapts the found handle to the call site's type, so the
					// `invokeExact` in the helpers sees exactly that type.
					target = target.asType(methodType);
					break;

				default:
					target = lookup.findVirtual(clazz, new String(bootstrapMethodChars, bootstrapMethodChars[1] + 3, bootstrapMethodChars[bootstrapMethodChars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(bootstrapMethodChars, bootstrapMethodChars[1] + bootstrapMethodChars[bootstrapMethodChars[1] + 2] + 3,
									bootstrapMethodChars.length - (bootstrapMethodChars[1] + bootstrapMethodChars[bootstrapMethodChars[1] + 2] + 3)), ChipCache.class.getClassLoader()));
					target = target.asType(methodType);
				}

			}
			catch (Exception e) {
				continue;
			}
			return new ConstantCallSite(target);
		}
		throw new BootstrapMethodError();
	}

	private static Logger getLogger(Object arg0) {
		// Each helper has its own slot: the first call links and stores a call site, or the
		// linkage error, and later calls reuse it. A stored error is rethrown on every call.
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(0, null, error);
			}
		}
		try {
			// `invokeExact` needs the call's static type to match the site type exactly, here
			// (Object)Logger from `loggerType`; changing the cast or the argument type throws
			// `WrongMethodTypeException`.
			return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	/**
	 * Slot 1 holds a `MethodHandle` rather than a `CallSite`. Every other helper calls this first,
	 * so a failure here is stored and rethrown for all of them.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				// The handle type must match `bootstrap`'s signature (Lookup, String, MethodType,
				// String)Object, which `bootstrapType` builds.
				linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ChipCache.class, "", bootstrapType()), null);
			}
			catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] args = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
		return MethodType.methodType(Object.class, args);
	}

	private static MethodType loggerType() {
		Class<?>[] args = new Class[] { Object.class };
		return MethodType.methodType(Logger.class, args);
	}

	private static String className(Object arg0) {
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			try {
				// This site type, (Object)String, is shared with `fileName`, `chipKey` and
				// `errorText`, but each keeps its own slot and call site.
				linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	private static MethodType stringType() {
		Class<?>[] args = new Class[] { Object.class };
		return MethodType.methodType(String.class, args);
	}

	private static File[] listFiles(Object arg0, Object arg1) {
		CallLinkage linked = CallLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", filesType(), ""), null);
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(3, null, error);
			}
		}
		try {
			// Both arguments stay typed as `Object` and the result is cast to `File[]`, matching
			// `filesType` exactly as `invokeExact` needs.
			return (File[]) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	private static MethodType filesType() {
		Class<?>[] args = new Class[] { Object.class, Object.class };
		return MethodType.methodType(File[].class, args);
	}

	private static boolean isFile(Object arg0) {
		CallLinkage linked = CallLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(4, null, error);
			}
		}
		try {
			// The primitive cast matters: `booleanType` returns `Boolean.TYPE`, and casting to
			// `Boolean` would not match exactly.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	private static MethodType booleanType() {
		Class<?>[] args = new Class[] { Object.class };
		return MethodType.methodType(Boolean.TYPE, args);
	}

	private static boolean endsWith(Object arg0, Object arg1) {
		CallLinkage linked = CallLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(5, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	private static MethodType booleanPairType() {
		Class<?>[] args = new Class[] { Object.class, Object.class };
		return MethodType.methodType(Boolean.TYPE, args);
	}

	private static String fileName(Object arg0) {
		CallLinkage linked = CallLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	private static String chipKey(Object arg0) {
		CallLinkage linked = CallLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	private static void logMessage(Object arg0, Object arg1) {
		CallLinkage linked = CallLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(8, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	private static MethodType voidPairType() {
		Class<?>[] args = new Class[] { Object.class, Object.class };
		return MethodType.methodType(Void.TYPE, args);
	}

	private static String errorText(Object arg0) {
		CallLinkage linked = CallLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	// Holds the linked call site (or the linkage failure) for each slot, linked once.
	private static final class CallLinkage {
		/**
		 * Ten slots, indexes 0 to 9, one per helper plus the shared bootstrap handle. A new helper
		 * needs a new index and a larger array.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(10);

		final Object value;

		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int cell, Object value, LinkageError error) {
			// `compareAndSet` lets only the first writer fill a slot. Racing threads all return
			// the stored entry, so every caller shares one site or one error.
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * `args` are (lookup, name, type, encoded). The result must be a `CallSite` whose target
		 * type equals `args[2]`, the requested type. `Error`s pass through unchanged; other
		 * throwables are wrapped in `BootstrapMethodError`.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site;
				site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return site;
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// The bootstrap needs at least two parameters with a `Lookup` first. Its result
				// goes through the identity handle of the class in `args[2]`, which casts it to
				// that class or throws.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// A `LinkageError` cause is returned as is. Otherwise the later checks override the
			// default, so `NoSuchMethodException` becomes `NoSuchMethodError`, and the new error's
			// cause is the inner cause when there is one.
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError error;
			error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
			// The unchecked cast is erased, so a checked exception is rethrown unwrapped. The
			// declared return lets callers write `throw pass(t)` so control flow ends there.
			throw (T) failure;
		}
	}

}

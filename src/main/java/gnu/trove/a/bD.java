/*
 * Map entry pairing a Float key with an Object value; setValue updates the entry and also writes
 * through to a map reached through the owning iterator c. Key hashing and the write-through both
 * go through call sites that the bootstrap method links on first use. Each linked site is cached
 * in a CallSiteLinker slot, so later calls reuse the same target or rethrow the same linkage
 * error. Linking must succeed before keyHash or putValue can return a result.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bD implements Map.Entry {
	/**
	 * Entry key, fixed at construction and returned by getKey through a().
	 */
	final Float b;
	/**
	 * Current value; it starts equal to a and is replaced by setValue, while a keeps the value
	 * given to the constructor.
	 */
	private Object d;
	final bC c;
	final Object a;

	bD(bC entryIterator, Object _object, Float key) {
		c = entryIterator;
		a = _object;
		this.b = key;
		this.d = _object;
	}

	/**
	 * Matches any Map.Entry whose key and current value are equal by Objects.equals, so null keys
	 * or values compare without throwing.
	 */
	public boolean equals(Object o) {
		return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) o).getKey(), b)
				&& java.util.Objects.equals(((Map.Entry) o).getValue(), d);
	}

	public Float a() {
		return b;
	}

	public Object getValue() {
		return d;
	}

	public int hashCode() {
		// Adds the key hash, obtained through the call site cached in slot 0, to the current
		// value's own hashCode.
		return keyHash(b) + d.hashCode();
	}

	public Object setValue(Object object) {
		// The local value is updated before the write-through, so getValue already returns the new
		// object even if putValue throws.
		d = object;
		// Writes through to the map reached as c.a.a and returns whatever that linked call
		// returns.
		return putValue(c.a.a, b, object);
	}

	public Object getKey() {
		return a();
	}

	// Decodes the owner class, member name and descriptor from the encoded
	// string and links a constant call site to that member.
	private static Object bootstrap(MethodHandles.Lookup lookup, String keyText,
			MethodType type, String encoded) {
		// Four key words are built from the first eight chars of keyText; a shorter keyText throws
		// inside the try and ends in BootstrapMethodError.
		int[] k = new int[4];
		Exception e = null;
		boolean attempted = false;
		int i = 0;
		int j = 0;
		int l = 0;
		int n = 0;
		// attempted is set true before any work, so a caught exception makes continue leave the
		// loop and fall through to the BootstrapMethodError; the body runs at most once.
		while (!attempted) {
			MethodHandle f;
			try {
				attempted = true;
				int q = keyText.toCharArray()[0];
				int r = keyText.toCharArray()[1];
				// Packs two chars into one int, the first in the low 16 bits and the second in the
				// high 16.
				k[0] = q | (r << 16);
				q = keyText.toCharArray()[2];
				r = keyText.toCharArray()[3];
				k[1] = q | (r << 16);
				q = keyText.toCharArray()[4];
				r = keyText.toCharArray()[5];
				k[2] = q | (r << 16);
				q = keyText.toCharArray()[6];
				r = keyText.toCharArray()[7];
				k[3] = q | (r << 16);
				char[] s = encoded.toCharArray();
				int p = s.length;
				for (int t = 0; t < p; t++) {
					// At every eighth char the state words i, j, l and n are stirred for 48 rounds
					// with the key words, so chars 0..7 share one state, chars 8..15 the next, and
					// so on.
					if (t % 8 == 0) {
						int u;
						for (u = 0; u <= 47;) {
							j += i + ((i << 6) ^ (i >> 8)) + (k[u % 4] + u);
							i += j + ((j << 6) ^ (j >> 8)) + (k[u % 4] + u);
							n += l + ((l << 6) ^ (l >> 8)) + (k[u % 4] + u);
							l += n + ((n << 6) ^ (n >> 8)) + (k[u % 4] + u);
							++u;
						}
					}
					// Positions 0 and 4 of each group use the high half of i, 2 and 6 the high
					// half of l, and odd positions j or n, of which the char cast keeps only the
					// low 16 bits.
					switch (t %8) {
					case 0:
						s[t] = (char) (s[t] ^ (i >> 16));
						break;
					case 4:
						s[t] = (char) (s[t] ^ (i >> 16));
						break;
					case 2:
						s[t] = (char) (s[t] ^ (l >> 16));
						break;
					case 6:
						s[t] = (char) (s[t] ^ (l >> 16));
						break;
					case 1:
					case 5:
						s[t] = (char) (s[t] ^ j);
						break;
					case 3:
					case 7:
						s[t] = (char) (s[t] ^ n);
						break;
					}
				}
				// Decoded layout: s[1] is the class name length and the name starts at s[2];
				// s[s[1]+2] is the member name length, that name follows, and the rest is the
				// descriptor. With s[1]=5 and member name length m, the class name fills s[2..6],
				// the member name starts at s[8] and the descriptor at 8+m.
				Class u = Class
						.forName(new String(s, 2, (int) s[1]));
				// A first char of 184 selects a static lookup; any other value selects a virtual
				// one, which takes the receiver as a leading parameter.
				switch (s[0]) {
				case 184:
					f = lookup.findStatic(
							u,
							new String(s, s[1] + 3, (int) s[s[1] + 2]),
							MethodType
									.fromMethodDescriptorString(
											new String(
													s,
													s[1] + s[s[1] + 2] + 3,
													s.length
															- (s[1] + s[s[1] + 2] + 3)),
											bD.class
													.getClassLoader()));
					break;
				default:
					f = lookup.findVirtual(
							u,
							new String(s, s[1] + 3, (int) s[s[1] + 2]),
							MethodType
									.fromMethodDescriptorString(
											new String(
													s,
													s[1] + s[s[1] + 2] + 3,
													s.length
															- (s[1] + s[s[1] + 2] + 3)),
											bD.class
													.getClassLoader()));
					break;
				}
				// Adapts the found handle to the requested type; a mismatch that asType cannot
				// bridge also ends in BootstrapMethodError.
				MethodHandle g = f.asType(type);
				f = g;
			} catch (Exception E) {
				e = E;
				continue;
			}
			return new ConstantCallSite(f);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * On first use the site is built through bootstrapHandle and site; a LinkageError is stored
	 * too, so every later call rethrows it instead of relinking.
	 */
	private static int keyHash(Object key) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(0);
		CallSiteLinker lookup = linker;
		if (lookup == null)
			try {
				Object site = CallSiteLinker.site(bootstrapHandle(),
						MethodHandles.lookup(), "", hashCodeType(), "");
				lookup = CallSiteLinker.keep(0, site, null);
			} catch (LinkageError t) {
				lookup = CallSiteLinker.keep(0, null, t);
			}
		try {
			MethodHandle h = ((CallSite) lookup.get()).getTarget();
			return (int) h.invokeExact(key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches the handle to this class's bootstrap method, shared by keyHash and putValue;
	 * reflective failures become linkage errors through failure before being stored.
	 */
	private static MethodHandle bootstrapHandle() {
		final CallSiteLinker linker = CallSiteLinker.cells.get(1);
		CallSiteLinker lookup = linker;
		if (lookup == null)
			try {
				MethodHandle h = MethodHandles.lookup()
						.findStatic(bD.class, "", bootstrapType());
				lookup = CallSiteLinker.keep(1, h, null);
			} catch (ReflectiveOperationException t) {
				lookup = CallSiteLinker.keep(1, null, CallSiteLinker.failure(t));
			} catch (LinkageError t) {
				lookup = CallSiteLinker.keep(1, null, t);
			}
		return (MethodHandle) lookup.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class,
				MethodType.class, String.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType hashCodeType() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(int.class, parameters);
	}

	/**
	 * Uses slot 2 the way keyHash uses slot 0, but with a site taking three Objects and returning
	 * Object.
	 */
	private static Object putValue(Object map, Object key, Object value) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(2);
		CallSiteLinker lookup = linker;
		if (lookup == null)
			try {
				Object site = CallSiteLinker.site(bootstrapHandle(),
						MethodHandles.lookup(), "", putType(), "");
				lookup = CallSiteLinker.keep(2, site, null);
			} catch (LinkageError t) {
				lookup = CallSiteLinker.keep(2, null, t);
			}
		try {
			MethodHandle h = ((CallSite) lookup.get()).getTarget();
			return (Object) h.invokeExact(map, key, value);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static MethodType putType() {
		Class<?>[] parameters = { Object.class, Object.class, Object.class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Per-slot cache holding either a linked value or the LinkageError raised while linking it.
	 */
	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(
				3);
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(int location, Object value, LinkageError t) {
			// compareAndSet fills only an empty slot, so when two threads link at once the first
			// stored result wins and both return it.
			cells.compareAndSet(location, null, new CallSiteLinker(value, t));
			return cells.get(location);
		}

		Object get() {
			// A stored error is rethrown on every access, so a failed link fails the same way each
			// time.
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object value = bootstrap.invokeWithArguments(arguments);
				if (!(value instanceof CallSite))
					throw new ClassCastException();
				// arguments[2] is the requested MethodType; the returned site must have exactly
				// that target type.
				if (!((CallSite) value).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return value;
			} catch (Error t) {
				throw t;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles
						.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error t) {
				throw t;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as is; otherwise the exception type picks the
			// error, falling back to IncompatibleClassChangeError, and the cause or the exception
			// itself is attached.
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The unchecked cast rethrows any Throwable, checked ones included, from methods that
			// do not declare it; the return type only lets callers write throw pass(...).
			throw (T) thrown;
		}
	}
}

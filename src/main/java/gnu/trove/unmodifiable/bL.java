/*
 * Wraps a short-to-byte map (gnu.trove.f.ae) as a read-only view. Size, lookups, key and value
 * arrays, procedure traversals, equals, hashCode and toString are forwarded to the wrapped map,
 * and the remaining methods throw UnsupportedOperationException. The key set and the value
 * collection are fetched from the wrapped map once, through call sites built by the bootstrap
 * method, and then cached in transient fields. Each call site and the bootstrap handle are
 * resolved once per class and kept in a shared AtomicReferenceArray, so a linkage failure is
 * stored and rethrown on every later use. Iteration goes through bM.
 */
package gnu.trove.unmodifiable;

import gnu.trove.TByteCollection;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bL implements gnu.trove.f.ae, Serializable {

	private static final long a = -1034234728574286014L;
	/**
	 * Wrapped map that receives every forwarded call; it is never null once construction succeeds.
	 */
	private final gnu.trove.f.ae b;

	public bL(gnu.trove.f.ae b) {
		// Rejecting null here means no forwarding method needs its own null check.
		if (b == null)
			throw new NullPointerException();
		this.b = b;
	}

	@Override
	public int size() {
		return b.size();
	}

	@Override
	public boolean isEmpty() {
		return b.isEmpty();
	}

	@Override
	public boolean b_(short key) {
		return b.b_(key);
	}

	@Override
	public boolean a(byte value) {
		return b.a(value);
	}

	@Override
	public byte b(short key) {
		return b.b(key);
	}

	@Override
	public byte a(short key, byte value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte a_(short key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void a(gnu.trove.f.ae map) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void a(Map<? extends Short, ? extends Byte> map) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Key-set view built on the first call to c() and reused afterwards; because it is transient,
	 * it is rebuilt lazily after deserialization.
	 */
	private transient gnu.trove.i.g c = null;
	/**
	 * Value collection cached the same way by dI_().
	 */
	private transient TByteCollection d = null;

	@Override
	public gnu.trove.i.g c() {
		if (c == null) {
			// Goes through the linked call site with the wrapped map's key set; later calls return
			// this same object.
			c = linkKeySet(b.c());
		}

		return c;
	}

	@Override
	public short[] dH_() {
		return b.dH_();
	}

	@Override
	public short[] a(short[] keys) {
		return b.a(keys);
	}

	@Override
	public TByteCollection dI_() {
		if (d == null) {
			d = linkValues(b.dI_());
		}

		return d;
	}

	@Override
	public byte[] dJ_() {
		return b.dJ_();
	}

	@Override
	public byte[] a(byte[] values) {
		return b.a(values);
	}

	@Override
	public boolean equals(Object o) {
		// Identity short-cut first; otherwise the wrapped map decides, so from this side a view
		// equals whatever its map equals.
		return o == this || b.equals(o);
	}

	@Override
	public int hashCode() {
		return b.hashCode();
	}

	@Override
	public String toString() {
		return b.toString();
	}

	@Override
	public short a() {
		return b.a();
	}

	@Override
	public byte b() {
		return b.b();
	}

	@Override
	public boolean a_(gnu.trove.g.as procedure) {
		return b.a_(procedure);
	}

	@Override
	public boolean a(gnu.trove.g.h procedure) {
		return b.a(procedure);
	}

	@Override
	public boolean a(gnu.trove.g.al procedure) {
		return b.a(procedure);
	}

	/**
	 * Each call returns a new bM, which takes its iterator from a map obtained from this view.
	 */
	@Override
	public gnu.trove.d.am g() {
		return new bM(this);
	}

	@Override
	public byte b(short key, byte value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void a(gnu.trove.b.a map) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean b(gnu.trove.g.al procedure) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c_(short key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(short key, byte value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte a(short key, byte value, byte amount) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds a method handle from an encoded descriptor. The first eight chars of bsmName become
	 * four int keys, and each char of data is XORed with one of four running hash words mixed from
	 * those keys. The decoded chars give the call kind, a length-prefixed owner class name, a
	 * length-prefixed member name, and a method descriptor filling the rest.
	 */
	private static Object bootstrap(final MethodHandles.Lookup lookup, final String bsmName, final MethodType bsmType,
			final String data) {
		MethodHandle mh;
		Exception caught = null;
		int state = 0, pos = 0, l = 0, h0 = 0, h1 = 0, h2 = 0, h3 = 0, index = 0, keys[] = new int[4];
		char array[];

		// Loop until resolved the bootstrap method
		while (state == 0) {
			try {
				// Setting state to 2 before any work means the continue in the catch ends the
				// loop, so a failure ends in the BootstrapMethodError below instead of retrying.
				state = 2;

				// Derive the key from the name
				array = bsmName.toCharArray();
				// bsmName needs at least eight chars; a shorter name throws
				// ArrayIndexOutOfBoundsException, which also ends in BootstrapMethodError.
				keys[0] = (array[1] << 16) ^ array[0];
				keys[1] = (array[3] << 16) ^ array[2];
				keys[2] = (array[5] << 16) ^ array[4];
				keys[3] = (array[7] << 16) ^ array[6];

				// Scramble each character of the data
				array = data.toCharArray();
				l = array.length;
				for (; pos < l; pos++) {
					// Alternate the keys
					if (pos % 8 == 0) {
						// At every eighth position, 48 rounds re-mix h0..h3 with the keys, so
						// positions 0-7 share one set of words, 8-15 the next, and so on.
						for (index = 0; index <= 47; index++) {
							h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (keys[index % 4] + index);
							h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (keys[index % 4] + index);
							h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (keys[index % 4] + index);
							h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (keys[index % 4] + index);
						}
					}

					// Scramble
					switch (pos % 8) {
					// Slots using h0 or h2 take their upper bits (shift 16), the others the low
					// bits of h1 or h3; the char cast keeps 16 bits.
					case 0:
						array[pos] = (char) (array[pos] ^ (h0 >> 16));
						break;
					case 1:
						array[pos] = (char) (array[pos] ^ h1);
						break;
					case 2:
						array[pos] = (char) (array[pos] ^ (h2 >> 16));
						break;
					case 3:
						array[pos] = (char) (array[pos] ^ h3);
						break;
					case 4:
						array[pos] = (char) (array[pos] ^ (h0 >> 16));
						break;
					case 5:
						array[pos] = (char) (array[pos] ^ h1);
						break;
					case 6:
						array[pos] = (char) (array[pos] ^ (h2 >> 16));
						break;
					case 7:
						array[pos] = (char) (array[pos] ^ h3);
						break;
					}
				}

				// Extract the owner class
				final Class<?> owner = Class.forName(new String(array, 2, array[1]));

				// Set the member type based on the opcode
				switch (array[0]) {
				// 0xB8 selects a static lookup; any other kind char is looked up as a virtual
				// method on owner.
				case 0xB8:
					mh = lookup.findStatic(owner, new String(array, array[1] + 3, array[array[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(array, array[1] + array[array[1] + 2] + 3,
											array.length - (array[1] + array[array[1] + 2] + 3)),
									bL.class.getClassLoader()));
					break;
				default:
					mh = lookup.findVirtual(owner, new String(array, array[1] + 3, array[array[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(array, array[1] + array[array[1] + 2] + 3,
											array.length - (array[1] + array[array[1] + 2] + 3)),
									bL.class.getClassLoader()));
					break;
				}

				// Change the method type to match the call site
				mh = mh.asType(bsmType);
			} catch (Exception e) {
				caught = e;
				continue;
			}

			return new ConstantCallSite(mh);
		}

		throw new BootstrapMethodError();
	}

	/**
	 * Holds either a resolved value or the LinkageError raised while resolving it. Slot 0 of cells
	 * is the key-set call site, slot 1 the bootstrap handle, and slot 2 the values call site.
	 */
	private static final class CallSiteLinker {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(3);

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(final int position, final Object value, final LinkageError error) {
			// If threads race, compareAndSet keeps the first stored result, and reading the slot
			// back gives every caller that same linker.
			cells.compareAndSet(position, null, new CallSiteLinker(value, error));
			return cells.get(position);
		}

		/**
		 * A cached failure is thrown again on each use rather than retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap with (lookup, name, type, data) and requires a CallSite whose
		 * target type equals the requested type at params[2]. Errors pass through unchanged, and
		 * other throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrapMethod, final Object... params) {
			final CallSite callSite;
			try {
				final Object value = bootstrapMethod.invokeWithArguments(params);
				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				}
				callSite = (CallSite) value;
				if (!callSite.getTarget().type().equals(params[2])) {
					throw new WrongMethodTypeException();
				}
			} catch (final Error error) {
				throw error;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
			return callSite;
		}

		/**
		 * Requires a bootstrap that has at least two parameters with a Lookup first, and passes
		 * its result through an identity handle of the type at params[2], which casts the result
		 * to that type.
		 */
		static Object constant(final MethodHandle bootstrapMethod, final Object... params) {
			try {
				if (bootstrapMethod.type().parameterCount() < 2
						|| bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) params[2])
						.invoke(bootstrapMethod.invokeWithArguments(params));
			} catch (final Error error) {
				throw error;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Returns an existing LinkageError cause as is. Otherwise the IncompatibleClassChangeError
		 * default is replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError
		 * according to the exception type, and the original cause is attached.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				result = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(e.getMessage());
			}
			result.initCause(e.getCause() == null ? e : e.getCause());
			return result;
		}

		/**
		 * Erasure makes the cast to T unchecked, so checked throwables from invokeExact escape
		 * without a throws clause; the return type lets callers write throw pass(t).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T) t;
		}
	}

	/**
	 * Links the key-set call site on first use in slot 0, then invokes its target with the wrapped
	 * map's key set.
	 */
	private static final gnu.trove.i.g linkKeySet(final Object instance) {
		CallSiteLinker linker = CallSiteLinker.cells.get(0);

		// Resolve new site
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(0,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", keySetType(), ""),
						null);
			} catch (final LinkageError error) {
				linker = CallSiteLinker.keep(0, null, error);
			}
		}

		// Resolve the site
		try {
			// invokeExact needs the static call type to be exactly (Object)gnu.trove.i.g, hence
			// the Object parameter and the cast.
			return (gnu.trove.i.g) ((CallSite) linker.get()).getTarget().invokeExact(instance);
		} catch (final Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Looks up this class's static bootstrap of type (Lookup, String, MethodType, String)Object
	 * once and caches it in slot 1; a reflective failure is stored as a LinkageError through
	 * failure().
	 */
	private static MethodHandle bootstrapHandle() {
		// Get the bootstrap handle itself
		CallSiteLinker linker = CallSiteLinker.cells.get(1);

		// Resolve the bootstrap handle
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(bL.class, "",
						bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
			} catch (LinkageError e) {
				linker = CallSiteLinker.keep(1, null, e);
			}
		}

		return (MethodHandle) linker.get();
	}

	private static MethodType bootstrapType() {
		final @SuppressWarnings("rawtypes") Class[] bootParams = new Class[4];
		bootParams[0] = MethodHandles.Lookup.class;
		bootParams[1] = String.class;
		bootParams[2] = MethodType.class;
		bootParams[3] = String.class;
		return MethodType.methodType(Object.class, bootParams);
	}

	private static MethodType keySetType() {
		final @SuppressWarnings("rawtypes") Class[] params = new Class[1];
		params[0] = Object.class;
		return MethodType.methodType(gnu.trove.i.g.class, params);
	}

	/**
	 * Works like linkKeySet, but for the values collection, using slot 2 and type
	 * (Object)TByteCollection.
	 */
	private static final TByteCollection linkValues(final Object instance) {
		CallSiteLinker linker = CallSiteLinker.cells.get(2);

		// Resolve new site
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(2,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", valuesType(), ""),
						null);
			} catch (final LinkageError error) {
				linker = CallSiteLinker.keep(2, null, error);
			}
		}

		// Resolve the site
		try {
			return (TByteCollection) ((CallSite) linker.get()).getTarget().invokeExact(instance);
		} catch (final Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType valuesType() {
		final @SuppressWarnings("rawtypes") Class[] params = new Class[1];
		params[0] = Object.class;
		return MethodType.methodType(TByteCollection.class, params);
	}

}

/*
 * Provides a read-only-for-adds entry-set view over the object held in a, where each entry pairs a
 * Double key with a Float value. size() reads a.b directly, and iterator() hands this view to aG.
 * isEmpty, contains, remove and clear go through the static site$ helpers, each of which links a
 * call site on first use with the bootstrap bw and then invokes its target. Linkage$ keeps every
 * linked site, and the bootstrap handle itself, in one slot of a shared array, so linking happens
 * at most once per slot and a linking failure is remembered. add and addAll always throw
 * UnsupportedOperationException.
 */
package gnu.trove.a;

import gnu.trove.charshort.aG;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aF extends AbstractSet {
	/**
	 * Backing object passed in by the constructor; every operation of this view reads or changes
	 * it, directly or through a call site.
	 */
	public final aE a;

	aF(aE unmodifiableHashMap) {
		super();
		a = unmodifiableHashMap;
	}

	/**
	 * Size comes straight from the b field of the backing object rather than through a call site.
	 */
	public int size() {
		return a.b.size();
	}

	public boolean isEmpty() {
		return site$0(a);
	}

	/**
	 * An entry matches only when its key is present and the stored value equals the entry's value
	 * under Objects.equals, so a null value matches a null stored value; anything that is not a
	 * Map.Entry gives false.
	 */
	public boolean contains(Object o) {
		if (o instanceof Map.Entry) {
			Object k = ((Map.Entry) o).getKey();
			Object v = ((Map.Entry) o).getValue();
			return (site$1(a, k) && java.util.Objects.equals(site$3(a, k), v));
		}
		return false;
	}

	public Iterator<Map.Entry<Double, Float>> iterator() {
		// The iterator gets this view, not the backing object, so it can reach the backing object
		// through field a.
		return new aG(this);
	}

	/**
	 * Always throws, and add delegates here, so entries can never be added through this view.
	 */
	public boolean a(final Map.Entry<Double, Float> entry) {
		throw new UnsupportedOperationException();
	}

	public boolean remove(Object o) {
		boolean modified = false;
		// Removal happens only after contains confirms both key and value, so an entry with the
		// right key but a different value leaves the backing object untouched and returns false.
		if (contains(o)) {
			Double k = ((Double) ((Map.Entry) o).getKey());
			// The double produced by site$4 for this key is passed to m_ on the backing object's b
			// field.
			a.b.m_(site$4(a, k));
			modified = true;
		}
		return modified;
	}

	/**
	 * Bulk add is unsupported, matching add.
	 */
	public boolean addAll(final Collection collection) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Clearing is forwarded through call site 5, so clearing the view clears the backing object.
	 */
	public void clear() {
		site$5(a);
	}

	public boolean add(final Object object) {
		return a((Map.Entry<Double, Float>) object);
	}

	// Bootstrap method: decodes the owner class, method name and descriptor packed into the salt
	private static Object bw(final MethodHandles.Lookup lookup, final String name, final MethodType type,
			final String salt) {
		ConstantCallSite callSite = null;
		Throwable throwable = null;
		boolean unnamed = false;
		// The flag is set at the start of the first pass, so the body runs exactly once; any
		// exception is caught and leaves callSite null.
		while (!unnamed)
			try {
				unnamed = true;

				// Key schedule taken from the first eight characters of the name
				final int[] seed = new int[4];
				final char[] value = name.toCharArray();
				// Each seed word packs two characters, the odd-indexed one in the high 16 bits, so
				// the name must have at least eight characters or indexing fails inside the try.
				seed[0] = (value[1] << 16) | value[0];
				seed[1] = (value[3] << 16) | value[2];
				seed[2] = (value[5] << 16) | value[4];
				seed[3] = (value[7] << 16) | value[6];
				int r0 = 0;
				int r1 = 0;
				int r2 = 0;
				int r3 = 0;
				final char[] salted = salt.toCharArray();
				final int l = salted.length;
				for (int i = 0; i < l; i++) {
					// At the start of every block of eight characters, 48 rounds stir the four
					// state words using seed[round % 4] + round; the state carries over from block
					// to block.
					if (i % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							r1 += r0 + ((r0 << 6) ^ (r0 >> 8)) + (seed[round % 4] + round);
							r0 += r1 + ((r1 << 6) ^ (r1 >> 8)) + (seed[round % 4] + round);
							r3 += r2 + ((r2 << 6) ^ (r2 >> 8)) + (seed[round % 4] + round);
							r2 += r3 + ((r3 << 6) ^ (r3 >> 8)) + (seed[round % 4] + round);
						}
					}
					// Each character is XORed with the high half of r0 or r2, or with the low half
					// of r1 or r3, since the char cast keeps only 16 bits; positions 4 to 7 reuse
					// the pattern of 0 to 3.
					switch (i % 8) {
						case 0:
							salted[i] = (char) (r0 >> 16 ^ salted[i]);
							break;
						case 1:
							salted[i] = (char) (r1 ^ salted[i]);
							break;
						case 2:
							salted[i] = (char) (r2 >> 16 ^ salted[i]);
							break;
						case 3:
							salted[i] = (char) (r3 ^ salted[i]);
							break;
						case 4:
							salted[i] = (char) (r0 >> 16 ^ salted[i]);
							break;
						case 5:
							salted[i] = (char) (r1 ^ salted[i]);
							break;
						case 6:
							salted[i] = (char) (r2 >> 16 ^ salted[i]);
							break;
						case 7:
							salted[i] = (char) (r3 ^ salted[i]);
							break;
					}
				}

				// Resolve the decoded target as a static or virtual method
				final MethodHandle methodHandle;
				// The decoded characters are laid out as: a kind flag at [0], the class-name
				// length at [1], the class name from index 2, then the method-name length, the
				// method name, and the descriptor as the remainder; with [1] = 5 and a method-name
				// length of 3, the name starts at 8 and the descriptor at 11.
				final Class<?> c = Class.forName(new String(salted, 2, salted[1]));
				// One specific flag value selects a static lookup; every other value resolves an
				// instance method on the class.
				if (salted[0] == '\u00b8') {
					methodHandle = lookup.findStatic(
							c,
							new String(salted, salted[1] + 3, salted[salted[1] + 2]),
							MethodType
									.fromMethodDescriptorString(
											new String(salted, salted[1] + salted[salted[1] + 2] + 3, salted.length
													- (salted[1] + salted[salted[1] + 2] + 3)),
											aF.class.getClassLoader()));
				} else {
					methodHandle = lookup.findVirtual(
							c,
							new String(salted, salted[1] + 3, salted[salted[1] + 2]),
							MethodType
									.fromMethodDescriptorString(
											new String(salted, salted[1] + salted[salted[1] + 2] + 3, salted.length
													- (salted[1] + salted[salted[1] + 2] + 3)),
											aF.class.getClassLoader()));
				}

				// asType adapts the resolved handle to the type requested by the call site, and
				// ConstantCallSite fixes that target permanently.
				callSite = new ConstantCallSite(methodHandle.asType(type));
			} catch (final Exception ex) {
				throwable = ex;
			}
		if (callSite == null) {
			throw new BootstrapMethodError();
		}
		return callSite;
	}

	private static boolean site$0(Object object0) {
		final Object name = "";
		// Slot 0 caches the isEmpty site; a linking error is stored in the slot so later calls
		// rethrow it instead of relinking.
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						0,
						Linkage$
								.site(handle$0(), MethodHandles.lookup(), name, type$1(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		try {
			// invokeExact requires the call's static types to match type$1 exactly,
			// (Object)boolean, hence the cast on the result.
			return (boolean) ((CallSite) linked.get()).getTarget()
					.invokeExact(object0);
		} catch (Throwable ex) {
			throw Linkage$.pass(ex);
		}
	}

	private static MethodHandle handle$0() {
		// Slot 1 caches the bootstrap handle, and every site$ helper fetches it from here.
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(aF.class, "", type$0()), null);
			} catch (ReflectiveOperationException ex) {
				// Reflective lookup failures are converted into the matching LinkageError before
				// being cached.
				linked = Linkage$.keep(1, null, Linkage$.failure(ex));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$0() {
		// Matches the parameter list of bw, which any handle found with this type must have.
		final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class,
			MethodType.class, String.class };
		final MethodType methodType = MethodType.methodType(Object.class, parameters);
		return methodType;
	}

	// Lazily linked call sites, one cell per site
	private static final class Linkage$ {
		/**
		 * Seven slots, one per cached handle or call site, indexed by the constants used in the
		 * helpers.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

		final Object value;

		final LinkageError error;

		Linkage$(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(final int n, final Object value, final LinkageError error) {
			// compareAndSet lets only the first writer win under a race, and reading the slot back
			// means every thread uses that same stored result.
			cells.compareAndSet(n, null, new Linkage$(value, error));
			return cells.get(n);
		}

		Object get() {
			if (error != null) {
				throw error;
			} else {
				return value;
			}
		}

		static Object site(MethodHandle bootstrap, Object... paramters) {
			try {
				final Object site = bootstrap.invokeWithArguments(paramters);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				// parameters[2] is the MethodType passed by the caller, so a site whose target has
				// any other type is rejected.
				if (!((CallSite) site).getTarget().type().equals(paramters[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (java.lang.Error ex) {
				throw ex;
			} catch (final Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... paramters) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) paramters[2])
						.invoke(bootstrap.invokeWithArguments(paramters));
			} catch (java.lang.Error ex) {
				throw ex;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException original) {
			// A LinkageError cause is returned as is; otherwise the default
			// IncompatibleClassChangeError is replaced by a more specific error when the exception
			// type matches.
			if (original.getCause() instanceof LinkageError) {
				return (LinkageError) original.getCause();
			}
			LinkageError copy = new IncompatibleClassChangeError(
					original.getMessage());
			if (original instanceof IllegalAccessException) {
				copy = new IllegalAccessError(original.getMessage());
			}
			if (original instanceof NoSuchMethodException) {
				copy = new NoSuchMethodError(original.getMessage());
			}
			if (original instanceof NoSuchFieldException) {
				copy = new NoSuchFieldError(original.getMessage());
			}
			// The cause becomes the original's cause when there is one, otherwise the original
			// exception itself.
			copy.initCause(original.getCause() == null ? original : original.getCause());
			return copy;
		}

		static <T extends Throwable> RuntimeException pass(
				final Throwable ex) throws T {
			// The unchecked generic cast rethrows any throwable, checked ones included, without
			// wrapping; the RuntimeException return type only lets callers write throw.
			throw (T) ex;
		}
	}

	private static MethodType type$1() {
		final Class<?>[] parameters = { Object.class };
		final MethodType methodType = MethodType.methodType(boolean.class, parameters);
		return methodType;
	}

	private static boolean site$1(Object object0, Object object1) {
		final Object name = "";
		// Slot 2 holds the key-presence site used by contains, typed (Object,Object)boolean.
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						2,
						Linkage$.site(handle$0(), MethodHandles.lookup(), name, type$2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget()
					.invokeExact(object0, object1);
		} catch (Throwable ex) {
			throw Linkage$.pass(ex);
		}
	}

	private static MethodType type$2() {
		final Class<?>[] parameters = { Object.class, Object.class };
		final MethodType methodType = MethodType.methodType(boolean.class, parameters);
		return methodType;
	}

	private static boolean site$2(Object object0, Object object1) {
		final Object name = "";
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						3,
						Linkage$.site(handle$0(), MethodHandles.lookup(), name, type$2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget()
					.invokeExact(object0, object1);
		} catch (Throwable ex) {
			throw Linkage$.pass(ex);
		}
	}

	private static Float site$3(Object object0, Object object1) {
		final Object name = "";
		// Slot 4 holds the value lookup used by contains; it returns a boxed Float, which may be
		// compared with a null entry value.
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						4,
						Linkage$.site(handle$0(), MethodHandles.lookup(), name, type$3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}
		try {
			return (Float) ((CallSite) linked.get()).getTarget().invokeExact(
					object0, object1);
		} catch (Throwable ex) {
			throw Linkage$.pass(ex);
		}
	}

	private static MethodType type$3() {
		final Class<?>[] parameters = { Object.class, Object.class };
		final MethodType methodType = MethodType.methodType(Float.class, parameters);
		return methodType;
	}

	private static double site$4(Object object0, Object object1) {
		final Object name = "";
		// Slot 5 holds the site used by remove, which turns the key into the primitive double
		// passed to m_.
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						5,
						Linkage$.site(handle$0(), MethodHandles.lookup(), name, type$4(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(5, null, error);
			}
		}
		try {
			return (double) ((CallSite) linked.get()).getTarget()
					.invokeExact(object0, object1);
		} catch (Throwable ex) {
			throw Linkage$.pass(ex);
		}
	}

	private static MethodType type$4() {
		final Class<?>[] parameters = { Object.class, Object.class };
		final MethodType methodType = MethodType.methodType(double.class, parameters);
		return methodType;
	}

	private static void site$5(Object object0) {
		final Object name = "";
		// Slot 6 holds the clear site, which returns nothing.
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						6,
						Linkage$.site(handle$0(), MethodHandles.lookup(), name, type$5(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(6, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(object0);
		} catch (Throwable ex) {
			throw Linkage$.pass(ex);
		}
	}

	private static MethodType type$5() {
		final Class<?>[] parameters = { Object.class };
		final MethodType methodType = MethodType.methodType(void.class, parameters);
		return methodType;
	}

}

/*
 * An abstract, read-and-remove Set view over a parent object held in b. Lookups and removals go to
 * the subclass's two abstract methods: contains calls b and remove calls a. add and addAll are
 * refused. clear, size, isEmpty and the array allocation in toArray(T[]) each go through a static
 * helper that links its call target once, stores it (or the linkage error) in a shared atomic
 * slot, and invokes it with the parent or the array as argument. Iteration, toArray and retainAll
 * rely on the subclass's iterator.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class iP<E> extends AbstractSet<E> implements Iterable<E>,
		Set<E> {

	/**
	 * Parent object that is passed as the only argument to the clear, size and isEmpty call sites.
	 * It is never reassigned after construction.
	 */
	final iL b;

	public iP(iL parent) {
		super();
		this.b = parent;
	}

	public abstract boolean a(E element);

	public abstract boolean b(E element);

	/**
	 * The unchecked cast is not checked at run time, so an object of the wrong type reaches b as
	 * it is.
	 */
	public boolean contains(Object o) {
		return this.b((E) o);
	}

	@Override
	public boolean remove(Object o) {
		return this.a((E) o);
	}

	@Override
	public void clear() {
		iP.site$0(this.b);
	}

	@Override
	public boolean add(E e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		return iP.site$1(this.b);
	}

	@Override
	public Object[] toArray() {
		// This assumes the iterator yields exactly size() elements. One more element would
		// overflow the array, and fewer would leave trailing nulls.
		final Object[] result = new Object[this.size()];
		final Iterator<E> it = this.iterator();
		int i = 0;
		while (it.hasNext()) {
			result[i] = it.next();
			i++;
		}
		return result;
	}

	@Override
	public <T> T[] toArray(T[] a) {
		final int size = this.size();
		// When the caller's array is too short, a new one of size length is built from the array's
		// class through two linked calls. The result is cast back to T[].
		if (a.length < size) {
			a = (T[]) iP
					.site$2(iP.site$3(a.getClass()), size);
		}
		final Iterator<E> it = this.iterator();

		Object[] result = a;
		for (int i = 0; i < size; i++) {
			result[i] = it.next();
		}
		// The Collection contract marks the end with a null. For example, with size 3 and an array
		// of length 5, a[3] becomes null and a[4] is left untouched.
		if (a.length > size) {
			a[size] = null;
		}
		return a;
	}

	@Override
	public boolean isEmpty() {
		return iP.site$4(this.b);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		// Removal happens through the iterator, so the subclass's iterator must support remove. An
		// empty view returns false without consulting c.
		boolean modified = false;
		final Iterator<E> it = this.iterator();
		while (it.hasNext()) {
			if (!c.contains(it.next())) {
				it.remove();
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Bootstrap method that builds a call site from encoded text. The first eight chars of
	 * bootstrapSignature form four 32-bit key words; shorter input fails and ends as
	 * BootstrapMethodError. Any failure here is reported as BootstrapMethodError without a cause.
	 */
	private static Object XM(MethodHandles.Lookup caller,
			String bootstrapSignature, MethodType invocationType,
			String encodedInfo) {
		MethodHandle handle;
		try {
			int sum = 0;
			int delta = 0;
			int a = 0;
			int b = 0;

			// The call-site name supplies the key that decodes the owner,
			// name and descriptor of the target method.
			int[] key = new int[4];
			char[] ac = bootstrapSignature.toCharArray();

			key[0] = ac[1] << 0x10 | ac[0];
			key[1] = ac[3] << 0x10 | ac[2];
			key[2] = ac[5] << 0x10 | ac[4];
			key[3] = ac[7] << 0x10 | ac[6];
			char[] vc = encodedInfo.toCharArray();
			// A four-value keystream is remixed with 48 rounds before every block of 8 chars. Each
			// char is then XORed with one of those values, chosen by its position in the block.
			for (int k = 0, n = vc.length; k < n; k++) {
				if (k % 8 == 0) {
					for (int p = 0; p <= 47; p++) {
						delta += sum
								+ ((sum << 6) ^ (sum >> 8))
								+ (key[p % 4] + p);
						sum += delta
								+ ((delta << 6) ^ (delta >> 8))
								+ (key[p % 4] + p);
						b += a
								+ ((a << 6) ^ (a >> 8))
								+ (key[p % 4] + p);
						a += b
								+ ((b << 6) ^ (b >> 8))
								+ (key[p % 4] + p);
					}
				}
				switch (k % 8) {
				case 0:
					vc[k] ^= sum >> 0x10;
					break;
				case 1:
					vc[k] ^= delta;
					break;
				case 2:
					vc[k] ^= a >> 0x10;
					break;
				case 3:
					vc[k] ^= b;
					break;
				case 4:
					vc[k] ^= sum >> 0x10;
					break;
				case 5:
					vc[k] ^= delta;
					break;
				case 6:
					vc[k] ^= a >> 0x10;
					break;
				case 7:
					vc[k] ^= b;
					break;
				}
			}
			// Decoded layout: vc[0] selects the lookup kind, vc[1] is the owner class name length,
			// and the name starts at index 2. Example: if vc[1] is 5, the name spans 2 to 6, the
			// method-name length sits at 7 and the name starts at 8. If that length is 3, the
			// descriptor runs from 11 to the end.
			Class<?> owner = Class.forName(new String(vc, 2, vc[1]));
			switch (vc[0]) {
			case '\u00b8':
				handle = caller.findStatic(owner, new String(vc, vc[1] + 3,
						vc[vc[1] + 2]), MethodType.fromMethodDescriptorString(
						new String(vc, vc[1] + vc[vc[1] + 2] + 3, vc.length
								- (vc[1] + vc[vc[1] + 2] + 3)), iP.class
								.getClassLoader()));
				break;

			default:
				handle = caller.findVirtual(owner, new String(vc, vc[1] + 3,
						vc[vc[1] + 2]), MethodType.fromMethodDescriptorString(
						new String(vc, vc[1] + vc[vc[1] + 2] + 3, vc.length
								- (vc[1] + vc[vc[1] + 2] + 3)), iP.class
								.getClassLoader()));
				break;

			}
			// asType adapts the handle to the caller's invocation type so that invokeExact at the
			// site matches.
			handle = handle.asType(invocationType);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(handle);
	}

	/**
	 * Per-slot cache of a linked value or its linkage error. Slots are 0 for clear, 1 for the
	 * bootstrap handle, 2 for size, 3 for array creation, 4 for the class lookup and 5 for
	 * isEmpty.
	 */
	private static final class Linkage$ {

		static final AtomicReferenceArray<iP.Linkage$> cells = new AtomicReferenceArray<iP.Linkage$>(
				6);

		final Object value;

		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;

		}

		/**
		 * compareAndSet lets only the first writer fill a slot. Reading the slot back afterwards
		 * makes racing threads share that single winner, whether it is a value or an error.
		 */
		static iP.Linkage$ keep(int n, Object value,
				LinkageError error) {
			iP.Linkage$.cells.compareAndSet(n, null,
					new iP.Linkage$(value, error));
			return iP.Linkage$.cells.get(n);
		}

		/**
		 * A stored error is rethrown on every call, so a failed link keeps failing instead of
		 * being retried.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object... bargs) {
			try {
				Object result = bootstrap.invokeWithArguments(bargs);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				// bargs[2] is the invocation type. The call site's target must match it exactly,
				// or later invokeExact calls would fail.
				if (!((CallSite) result).getTarget().type()
						.equals(bargs[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * The bootstrap handle must take a Lookup first and have at least two parameters. Its
		 * result is passed through identity on the class in bargs[2], which enforces that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... bargs) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) bargs[2]).invoke(
						bootstrap.invokeWithArguments(bargs));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Turns reflective exceptions into matching LinkageError types. A later instanceof check
		 * overrides an earlier one, and the original exception, or its cause, is kept as the
		 * cause.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError failure = new IncompatibleClassChangeError(e
					.getMessage());
			if (e instanceof IllegalAccessException)
				failure = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				failure = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				failure = new NoSuchFieldError(e.getMessage());
			failure.initCause(e.getCause() == null ? e : e.getCause());
			return failure;
		}

		/**
		 * Rethrows any Throwable without declaring it, because T is inferred as an unchecked type
		 * at the call site. It never returns normally; the return type only lets callers write
		 * throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e)
				throws T {
			throw (T) e;
		}
	}

	/**
	 * The link is made on first use through the shared bootstrap handle. After that, the stored
	 * call site is invoked directly.
	 */
	private static void site$0(Object arg) {
		iP.Linkage$ linkage = iP.Linkage$.cells
				.get(0);
		if (linkage == null)
			try {
				linkage = iP.Linkage$.keep(0, iP.Linkage$.site(
						iP.handle$0(), MethodHandles.lookup(), "",
						iP.type$1(), ""), null);
			} catch (LinkageError error) {
				linkage = iP.Linkage$.keep(0, null, error);
			}
		try {
			((CallSite) linkage.get()).getTarget()
					.invokeExact(arg);
		} catch (Throwable t) {
			throw iP.Linkage$.pass(t);
		}
	}

	/**
	 * The bootstrap handle is looked up once and cached in slot 1. Reflective failures are
	 * converted by failure before they are stored.
	 */
	private static MethodHandle handle$0() {
		iP.Linkage$ linkage = iP.Linkage$.cells
				.get(1);
		if (linkage == null)
			try {
				linkage = iP.Linkage$.keep(
						1,
						MethodHandles.lookup().findStatic(iP.class, "",
								iP.type$0()), null);
			} catch (ReflectiveOperationException e) {
				linkage = iP.Linkage$.keep(1, null,
						iP.Linkage$.failure(e));
			} catch (LinkageError error) {
				linkage = iP.Linkage$.keep(1, null, error);
			}
		return (MethodHandle) linkage.get();
	}

	private static MethodType type$0() {

		Class<?>[] parameterTypes = { MethodHandles.Lookup.class,
				String.class, MethodType.class, String.class };
		return MethodType.methodType(Object.class, parameterTypes);
	}

	private static MethodType type$1() {

		Class<?>[] parameterTypes = { Object.class };
		return MethodType.methodType(void.class, parameterTypes);
	}

	private static int site$1(Object arg) {
		iP.Linkage$ linkage = iP.Linkage$.cells
				.get(2);
		if (linkage == null)
			try {
				linkage = iP.Linkage$.keep(2,
						iP.Linkage$.site(iP.handle$0(),
								MethodHandles.lookup(), "", iP
										.type$2(), ""), null);
			} catch (LinkageError error) {
				linkage = iP.Linkage$.keep(2, null, error);
			}
		try {
			// invokeExact requires the cast to int to match type$2 exactly. Any other return type
			// would throw WrongMethodTypeException.
			return (int) ((CallSite) linkage.get()).getTarget()
					.invokeExact(arg);
		} catch (Throwable t) {
			throw iP.Linkage$.pass(t);
		}
	}

	private static MethodType type$2() {

		Class<?>[] parameterTypes = { Object.class };
		return MethodType.methodType(int.class, parameterTypes);
	}

	private static Object site$2(Object arg, int size) {
		iP.Linkage$ linkage = iP.Linkage$.cells
				.get(3);
		if (linkage == null)
			try {
				linkage = iP.Linkage$.keep(3,
						iP.Linkage$.site(iP.handle$0(),
								MethodHandles.lookup(), "", iP
										.type$3(), ""), null);
			} catch (LinkageError error) {
				linkage = iP.Linkage$.keep(3, null, error);
			}
		try {
			return (Object) ((CallSite) linkage.get()).getTarget()
					.invokeExact(arg, size);
		} catch (Throwable t) {
			throw iP.Linkage$.pass(t);
		}
	}

	private static MethodType type$3() {

		Class<?>[] parameterTypes = { Object.class, int.class };
		return MethodType.methodType(Object.class, parameterTypes);
	}

	/**
	 * Takes the array's class in toArray(T[]) and returns the Class that site$2 uses to build the
	 * larger array.
	 */
	private static Class site$3(Object arg) {
		iP.Linkage$ linkage = iP.Linkage$.cells
				.get(4);
		if (linkage == null)
			try {
				linkage = iP.Linkage$.keep(4,
						iP.Linkage$.site(iP.handle$0(),
								MethodHandles.lookup(), "", iP
										.type$4(), ""), null);
			} catch (LinkageError error) {
				linkage = iP.Linkage$.keep(4, null, error);
			}
		try {
			return (Class) ((CallSite) linkage.get()).getTarget()
					.invokeExact(arg);
		} catch (Throwable t) {
			throw iP.Linkage$.pass(t);
		}
	}

	private static MethodType type$4() {

		Class<?>[] parameterTypes = { Object.class };
		return MethodType.methodType(Class.class, parameterTypes);
	}

	/**
	 * Returns the answer for isEmpty directly from the parent, without computing size.
	 */
	private static boolean site$4(Object arg) {
		iP.Linkage$ linkage = iP.Linkage$.cells
				.get(5);
		if (linkage == null)
			try {
				linkage = iP.Linkage$.keep(5,
						iP.Linkage$.site(iP.handle$0(),
								MethodHandles.lookup(), "", iP
										.type$5(), ""), null);
			} catch (LinkageError error) {
				linkage = iP.Linkage$.keep(5, null, error);
			}
		try {
			return (boolean) ((CallSite) linkage.get()).getTarget()
					.invokeExact(arg);
		} catch (Throwable t) {
			throw iP.Linkage$.pass(t);
		}
	}

	private static MethodType type$5() {

		Class<?>[] parameterTypes = { Object.class };
		return MethodType.methodType(boolean.class, parameterTypes);
	}
}

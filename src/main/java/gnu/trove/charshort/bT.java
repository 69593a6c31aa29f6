/*
 * Presents a read-only-for-adds Set view of Integer-to-Double entries backed by the map inside an
 * IntDoubleMapAdapter. size reads that map directly, while isEmpty, contains, remove and clear
 * reach the adapter through call sites linked on first use. Each site$N helper reads a slot of the
 * static Linkage$.cells array and, if the slot is empty, links a call site with ye as bootstrap.
 * It then stores either the site or the LinkageError and invokes the site's target, so the slots
 * are shared by every bT instance. Adding entries always throws UnsupportedOperationException.
 */
package gnu.trove.charshort;

import gnu.trove.a.bU;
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

public class bT extends AbstractSet {

	/**
	 * Adapter supplying the backing map; every query and removal goes through it, so the view
	 * never holds its own copy of entries.
	 */
	public final IntDoubleMapAdapter a;

	bT(IntDoubleMapAdapter s) {
		a = s;
	}

	@Override
	public int size() {
		return a.map.size();
	}

	@Override
	public boolean isEmpty() {
		// Answered by the linked site 0 with the adapter as its only argument, not by size().
		return site$0(a);
	}

	@Override
	public boolean contains(Object o) {
		// Only Map.Entry objects can match; any other type, including null, yields false without
		// touching the map.
		if (o instanceof Map.Entry) {
			Object k = ((Map.Entry) o).getKey();
			Object v = ((Map.Entry) o).getValue();
			// The key check runs first so the value lookup happens only for present keys;
			// Objects.equals makes a null value in the probe entry compare without throwing.
			return site$1(a, k) && java.util.Objects.equals(site$3(a, k), v);
		} else {
			return false;
		}
	}

	@Override
	public Iterator<Map.Entry<Integer, Double>> iterator() {
		return new bU(this);
	}

	/**
	 * Target of add(Object); it rejects every entry, so the view supports removal but never
	 * insertion.
	 */
	public boolean a(Map.Entry<Integer, Double> o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object o) {
		// Reusing contains means an entry whose key is present but whose value differs is not
		// removed and false is returned.
		if (contains(o)) {
			Integer k = ((Map.Entry<Integer, Double>) o).getKey();
			// Whatever int site 5 yields for the key is handed to a.map.i_; the cast of o is only
			// reached after contains proved it is a Map.Entry.
			a.map.i_(site$4(a, k));
			return true;
		}
		return false;
	}

	@Override
	public boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		// Clearing the view goes through site 6 with the adapter, so it acts on the backing data
		// rather than on this set.
		site$5(a);
	}

	@Override
	public boolean add(Object arg0) {
		// The cast fails with ClassCastException for non-entries before a(...) gets to throw
		// UnsupportedOperationException.
		return a((Map.Entry<Integer, Double>) arg0);
	}

	// Decodes the target class, method name and descriptor from data, keyed by name, and links a constant call site to it.
	private static Object ye(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
		try {
			char[] nameChars = name.toCharArray();
			// The key needs at least eight chars of name; two chars are packed per int with the
			// higher-index char in the upper 16 bits, so key[0] is nameChars[1]<<16 |
			// nameChars[0].
			int[] key = new int[4];
			key[0] = nameChars[1] << 16 | nameChars[0];
			key[1] = nameChars[3] << 16 | nameChars[2];
			key[2] = nameChars[5] << 16 | nameChars[4];
			key[3] = nameChars[7] << 16 | nameChars[6];
			char[] dataChars = data.toCharArray();
			int ct1 = 0;
			int ct2 = 0;
			int ct3 = 0;
			int ct4 = 0;
			// The four counters are never reset, so the mask for each block of eight chars depends
			// on all mixing rounds before it.
			for (int i = 0; i < dataChars.length; i += 1) {
				if (i % 8 == 0) {
					// Every eighth char triggers 48 rounds that fold key[b % 4] + b into the
					// counters before the next block is unmasked.
					for (int b = 0; b <= 47; b += 1) {
						ct2 += ct1 + (ct1 << 6 ^ ct1 >> 8) + (key[b % 4] + b);
						ct1 += ct2 + (ct2 << 6 ^ ct2 >> 8) + (key[b % 4] + b);
						ct4 += ct3 + (ct3 << 6 ^ ct3 >> 8) + (key[b % 4] + b);
						ct3 += ct4 + (ct4 << 6 ^ ct4 >> 8) + (key[b % 4] + b);
					}
				}
				// Positions 0 and 4 take the high half of ct1, 2 and 6 the high half of ct3, and
				// odd positions the low 16 bits of ct2 or ct4, since the char cast keeps only
				// those bits.
				switch (i % 8) {
					case 0:
						dataChars[i] ^= ct1 >> 16;
						break;
					case 1:
						dataChars[i] ^= ct2;
						break;
					case 2:
						dataChars[i] ^= ct3 >> 16;
						break;
					case 3:
						dataChars[i] ^= ct4;
						break;
					case 4:
						dataChars[i] ^= ct1 >> 16;
						break;
					case 5:
						dataChars[i] ^= ct2;
						break;
					case 6:
						dataChars[i] ^= ct3 >> 16;
						break;
					case 7:
						dataChars[i] ^= ct4;
						break;
				}
			}
			// Unmasked layout: char 0 is a kind tag, char 1 the class-name length, then the class
			// name; e.g. with dataChars[1]=5 and dataChars[7]=3 the class is chars 2..6, the
			// method name chars 8..10, and the descriptor runs from char 11 to the end.
			Class<?> owner = Class.forName(new String(dataChars, 2, dataChars[1]));
			MethodHandle handle;
			// Tag 184 selects a static lookup; any other tag resolves a virtual method on the
			// owner class.
			switch (dataChars[0]) {
				case 184:
					handle = lookup.findStatic(owner, new String(dataChars, dataChars[1] + 3, dataChars[dataChars[1] + 2]), MethodType.fromMethodDescriptorString(
									new String(dataChars, dataChars[1] + dataChars[dataChars[1] + 2] + 3, dataChars.length - (dataChars[1] + dataChars[dataChars[1] + 2] + 3)),
									bT.class.getClassLoader()));
					break;
				default:
					handle = lookup.findVirtual(owner, new String(dataChars, dataChars[1] + 3, dataChars[dataChars[1] + 2]), MethodType.fromMethodDescriptorString(new String(dataChars, dataChars[1] + dataChars[dataChars[1] + 2] + 3,
									dataChars.length - (dataChars[1] + dataChars[dataChars[1] + 2] + 3)), bT.class.getClassLoader()));
					break;
			}
			// asType adapts the found handle to the type the caller asked for, so the site's
			// target type equals type as Linkage$.site later checks.
			return new ConstantCallSite(handle.asType(type));
		} catch (Exception e) {
			// Any failure, from too short a name to a missing class or method, becomes a
			// BootstrapMethodError without a cause.
			throw new BootstrapMethodError();
		}
	}

	private static boolean site$0(Object p0) {
		Linkage$ cell;
		Linkage$ linker;
		cell = Linkage$.cells.get(0);
		// On first use the site is built and stored; a LinkageError is stored instead, so later
		// calls rethrow it without relinking.
		if (cell == null)
			try {
				linker = Linkage$.keep(0,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError failure) {
				linker = Linkage$.keep(0, null, failure);
			}
		else
			linker = cell;
		try {
			// invokeExact requires the target type to be exactly (Object)boolean, which type$1
			// requested when linking.
			return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * Shared by all sites: slot 1 caches the handle to the bootstrap, and a reflective failure is
	 * turned into a LinkageError by Linkage$.failure.
	 */
	private static MethodHandle handle$0() {
		Linkage$ cell;
		Linkage$ linker;
		cell = Linkage$.cells.get(1);
		if (cell == null)
			try {
				linker = Linkage$.keep(1,
						MethodHandles.lookup().findStatic(bT.class, "", type$0()), null);
			} catch (ReflectiveOperationException e) {
				linker = Linkage$.keep(1, null, Linkage$.failure(e));
			} catch (LinkageError failure) {
				linker = Linkage$.keep(1, null, failure);
			}
		else
			linker = cell;
		return (MethodHandle) linker.get();
	}

	private static MethodType type$0() {
		return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	}

	private static MethodType type$1() {
		return MethodType.methodType(boolean.class, new Class[] { Object.class });
	}

	private static boolean site$1(Object p0, Object p1) {
		Linkage$ cell;
		Linkage$ linker;
		cell = Linkage$.cells.get(2);
		if (cell == null)
			try {
				linker = Linkage$.keep(2,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError failure) {
				linker = Linkage$.keep(2, null, failure);
			}
		else
			linker = cell;
		try {
			return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$2() {
		return MethodType.methodType(boolean.class, new Class[] { Object.class, Object.class });
	}

	private static boolean site$2(Object p0, Object p1) {
		Linkage$ cell;
		Linkage$ linker;
		cell = Linkage$.cells.get(3);
		if (cell == null)
			try {
				linker = Linkage$.keep(3,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError failure) {
				linker = Linkage$.keep(3, null, failure);
			}
		else
			linker = cell;
		try {
			return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static Double site$3(Object p0, Object p1) {
		Linkage$ cell;
		Linkage$ linker;
		cell = Linkage$.cells.get(4);
		if (cell == null)
			try {
				linker = Linkage$.keep(4,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError failure) {
				linker = Linkage$.keep(4, null, failure);
			}
		else
			linker = cell;
		try {
			return (Double) ((CallSite) linker.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$3() {
		return MethodType.methodType(Double.class, new Class[] { Object.class, Object.class });
	}

	private static int site$4(Object p0, Object p1) {
		Linkage$ cell;
		Linkage$ linker;
		cell = Linkage$.cells.get(5);
		if (cell == null)
			try {
				linker = Linkage$.keep(5,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError failure) {
				linker = Linkage$.keep(5, null, failure);
			}
		else
			linker = cell;
		try {
			return (int) ((CallSite) linker.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$4() {
		return MethodType.methodType(int.class, new Class[] { Object.class, Object.class });
	}

	private static void site$5(Object p0) {
		Linkage$ cell;
		Linkage$ linker;
		cell = Linkage$.cells.get(6);
		if (cell == null)
			try {
				linker = Linkage$.keep(6,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError failure) {
				linker = Linkage$.keep(6, null, failure);
			}
		else
			linker = cell;
		try {
			((CallSite) linker.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$5() {
		return MethodType.methodType(void.class, new Class[] { Object.class });
	}

	static final private class Linkage$ {

		/**
		 * Seven slots: 0 and 2 to 6 hold call sites, 1 holds the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

		final Object value;

		final LinkageError error;

		Linkage$(Object o,
				LinkageError error2) {
			this.value = o;
			this.error = error2;
		}

		static bT.Linkage$ keep(int index,
				Object o,
				LinkageError error) {
			// compareAndSet keeps only the first stored result, so threads racing on an empty slot
			// all end up using the same site or error.
			cells.compareAndSet(index, null, new bT.Linkage$(o, error));
			return cells.get(index);
		}

		Object get() {
			// A cached error is rethrown on every access, making a failed link permanent for that
			// slot.
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle mh,
				Object... a) {
			Object cs;
			try {
				cs = mh.invokeWithArguments(a);
				if (!(cs instanceof CallSite))
					throw new ClassCastException();
				// a[2] is the requested MethodType; a site whose target type differs is rejected
				// rather than failing later in invokeExact.
				if (!((CallSite) cs).getTarget().type().equals(a[2]))
					throw new WrongMethodTypeException();
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
			return cs;
		}

		static Object constant(MethodHandle mh,
				Object... a) {
			Object value;
			try {
				// The handle must take a Lookup first and at least two parameters; the result is
				// passed through identity on the class in a[2], which casts it to that class.
				if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				value = MethodHandles.identity((Class<?>) a[2]).invoke(mh.invokeWithArguments(a));
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
			return value;
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// An existing LinkageError cause is returned as is; otherwise the error type follows
			// the exception type, defaulting to IncompatibleClassChangeError.
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();
			LinkageError error;
			error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * The unchecked cast lets checked throwables from invokeExact escape without being
		 * declared; the RuntimeException return type lets callers write throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}

/*
 * Iterates over the bytes of d.v for a TByteIterator and supports removal through method calls
 * bound at run time. next reads d.v at index c after calling b(). remove checks field b against an
 * int obtained for a, then makes three linked calls in a fixed order, the last one in a finally
 * block, and then decrements b. The bootstrap tH binds each linked call once, and Linkage$.cells
 * keeps either the resulting call site or the linkage error, one slot per call.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class jj extends gnu.trove.c.a.J implements gnu.trove.iterator.TByteIterator {
	/**
	 * Set once in the constructor; next reads its array v, and remove passes it with index c to
	 * the third linked call.
	 */
	final jd d;

	jj(final jd _data, final gnu.trove.c.a.ab _parent) {
		super(_parent);
		d = _data;
	}

	@Override
	public byte next() {
		// The read uses c as it stands after b() returns; an index outside v throws
		// ArrayIndexOutOfBoundsException.
		b();
		return d.v[c];
	}

	@Override
	public void remove() {
		// If field b differs from the int the first linked call yields for a, this throws before
		// anything changes.
		if (b != site$0(a)) {
			throw new ConcurrentModificationException();
		}
		// If either call throws, the finally call still runs and the exception propagates, so b is
		// left unchanged.
		try {
			site$1(a);
			site$2(d, c);
		}
		finally {
			site$3(a, false);
		}
		// Reached only when the try block completed, e.g. b of 7 becomes 6.
		b--;
	}

	//
	//  Call Site Linkage
	//

	private static final class Linkage$ {
		/**
		 * Holds the outcome of linking one slot: either the linked value or the LinkageError
		 * raised while linking.
		 */
		Linkage$(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		/**
		 * Stores only into an empty slot and returns whatever the slot holds, so threads that link
		 * at the same time all use the first stored result.
		 */
		static Linkage$ keep(final int index, final Object value, final LinkageError error) {
			cells.compareAndSet(index, null, new Linkage$(value, error));
			return cells.get(index);
		}
		
		Object get() {
			// A kept error is thrown on every later use, so a failed slot never tries to link
			// again.
			if (error != null) throw error;
			return value;
		}
		
		/**
		 * args[2] is the requested MethodType; the target must match it exactly, which lets
		 * callers use invokeExact. Errors pass through unchanged, and any other throwable is
		 * wrapped in BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				final Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			}
			catch (final Error e) {
				throw(e);
			}
			catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		
		static Object constant(final MethodHandle bootstrap, final Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (final Error e) {
				throw(e);
			}
			catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		
		/**
		 * Maps access, missing-method and missing-field failures to the matching LinkageError and
		 * anything else to IncompatibleClassChangeError; a cause that is already a LinkageError is
		 * returned as it is.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError t = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) t = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)  t = new NoSuchMethodError (e.getMessage());
			if (e instanceof NoSuchFieldException)   t = new NoSuchFieldError  (e.getMessage());
			t.initCause((e.getCause()==null) ? e : e.getCause());
			return t;
		}
		
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T)t;
		}
		
		final Object value;
		final LinkageError error;
		
		/**
		 * Slots 0, 2, 3 and 4 hold the call sites of site$0 to site$3, and slot 1 holds the
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
	}
	
	/**
	 * name must have at least eight chars; any exception along the way, including a shorter name,
	 * ends in a BootstrapMethodError.
	 */
	private static Object tH(final MethodHandles.Lookup caller, final String name, final MethodType type, final String info) {
		int a0 = 0, a1 = 0, a2 = 0, a3 = 0; MethodHandle target = null;
		for (Exception ex = null;;) {
			try {
				// parse the symbol info
				final int[] s = new int[4]; final char[] c0 = name.toCharArray();
				s[0] = (c0[1] << 16) | (c0[0]); s[1] = (c0[3] << 16) | (c0[2]);
				s[2] = (c0[5] << 16) | (c0[4]); s[3] = (c0[7] << 16) | (c0[6]);
				// decrypt info to produce bootstrap data
				final char[] c1 = info.toCharArray();
				for (int i = 0, limit = c1.length; i < limit; i++) {
					// Before every eighth char, 48 rounds mix the four accumulators with s; they
					// are never reset, so each block depends on all earlier rounds.
					if ((i % 8) == 0) for (int j = 0; j <= 47; j++) {
						a1 += a0 + ((a0 << 6) ^ (a0 >> 8)) + (s[j % 4] + j);
						a0 += a1 + ((a1 << 6) ^ (a1 >> 8)) + (s[j % 4] + j);
						a3 += a2 + ((a2 << 6) ^ (a2 >> 8)) + (s[j % 4] + j);
						a2 += a3 + ((a3 << 6) ^ (a3 >> 8)) + (s[j % 4] + j);
					}
					switch ((i % 8)) {
					case  0 : c1[i] = (char)((c1[i]) ^  (a0 >> 16)); break;
					case  1 : c1[i] = (char)((c1[i]) ^   (a1));      break;
					case  2 : c1[i] = (char)((c1[i]) ^  (a2 >> 16)); break;
					case  3 : c1[i] = (char)((c1[i]) ^   (a3));      break;
					case  4 : c1[i] = (char)((c1[i]) ^  (a0 >> 16)); break;
					case  5 : c1[i] = (char)((c1[i]) ^   (a1));      break;
					case  6 : c1[i] = (char)((c1[i]) ^  (a2 >> 16)); break;
					case  7 : c1[i] = (char)((c1[i]) ^   (a3));      break;
					}
				}
				// create the method handle
				final Class<?> target_class = Class.forName(new String(c1, 2, c1[1]));
				// The value 184 selects findStatic and any other value selects findVirtual.
				switch (c1[0]) {
				case 184 : target = caller.findStatic         (target_class, new String(c1, (c1[1] + 3), c1[(c1[1] + 2)]), MethodType.fromMethodDescriptorString(new String(c1, (c1[1] + c1[(c1[1] + 2)] + 3), (c1.length - (c1[1] + c1[(c1[1] + 2)] + 3))), jj.class.getClassLoader())); break;
				default  : target = caller.findVirtual        (target_class, new String(c1, (c1[1] + 3), c1[(c1[1] + 2)]), MethodType.fromMethodDescriptorString(new String(c1, (c1[1] + c1[(c1[1] + 2)] + 3), (c1.length - (c1[1] + c1[(c1[1] + 2)] + 3))), jj.class.getClassLoader()));
				}
				// adapt the method handle to the expected method type
				return new ConstantCallSite (target.asType(type));
			}
			catch (final Exception e) { ex = e; break; }
		}
		throw new BootstrapMethodError();
	}
	
	// each call site is linked on first use; a linkage failure is kept and rethrown on later calls
	private static int site$0(final Object receiver) {
		// Links slot 0 for type (Object)int on first use, then calls the target with exactly that
		// type.
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			}
			catch (final LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		try { return (int) ((CallSite)linked.get()).getTarget().invokeExact(receiver); } catch (final Throwable t) { throw Linkage$.pass(t); }
	}
	/**
	 * Looks up a static method of jj with the (Lookup, String, MethodType, String)Object shape
	 * that tH has, and keeps it or its failure in slot 1.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(jj.class, "", type$0()), null);
			}
			catch (final ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			}
			catch (final LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	private static MethodType type$0() {
		final Class<?> lookupClass = MethodHandles.Lookup.class; final Class<?> nameClass = String.class; final Class<?> typeClass = MethodType.class; final Class<?> infoClass = String.class;
		return MethodType.methodType(Object.class, new Class<?>[] { lookupClass, nameClass, typeClass, infoClass });
	}
	private static MethodType type$1() {
		final Class<?> receiverClass = Object.class;
		return MethodType.methodType(int.class, new Class<?>[] { receiverClass });
	}
	/**
	 * Same as site$0, using slot 2 and type (Object)void.
	 */
	private static void site$1(final Object receiver) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			}
			catch (final LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		try { ((CallSite)linked.get()).getTarget().invokeExact(receiver); } catch (final Throwable t) { throw Linkage$.pass(t); }
	}
	private static MethodType type$2() {
		final Class<?> receiverClass = Object.class;
		return MethodType.methodType(void.class, new Class<?>[] { receiverClass });
	}
	/**
	 * Uses slot 3 and type (Object, int)void.
	 */
	private static void site$2(final Object receiver, final int argument) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			}
			catch (final LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}
		try { ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument); } catch (final Throwable t) { throw Linkage$.pass(t); }
	}
	private static MethodType type$3() {
		final Class<?> receiverClass = Object.class; final Class<?> argumentClass = int.class;
		return MethodType.methodType(void.class, new Class<?>[] { receiverClass, argumentClass });
	}
	/**
	 * Uses slot 4 and type (Object, boolean)void.
	 */
	private static void site$3(final Object receiver, final boolean argument) {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			}
			catch (final LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}
		try { ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument); } catch (final Throwable t) { throw Linkage$.pass(t); }
	}
	private static MethodType type$4() {
		final Class<?> receiverClass = Object.class; final Class<?> argumentClass = boolean.class;
		return MethodType.methodType(void.class, new Class<?>[] { receiverClass, argumentClass });
	}
}

/*
 * Appends short key/value pairs to a shared StringBuilder as a visitor. Each call to a appends a
 * separator string unless it is the first pair, then the key, a second string, and the value. Each
 * append goes through its own lazily linked call site (site$0 to site$3). These sites share one
 * bootstrap handle cached in slot 1, and each caches its own CallSite or LinkageError in
 * Linkage$.cells. HK is the bootstrap: it decodes payload with a key built from name and then
 * looks up a static or virtual method.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class kq implements
		gnu.trove.g.at {
	// true until the first pair has been written
	private boolean c;
	/**
	 * The builder that receives all the text. It is supplied by the caller and shared across every
	 * call to a.
	 */
	final StringBuilder a;
	final kp b;

	/**
	 * c starts as true so that the first pair gets no leading separator.
	 */
	kq(kp owner, final StringBuilder builder) {
		this.b = owner;
		this.a = builder;
		this.c = true;
	}

	@Override
	public boolean a(short key, short value) {
		// For example, with the pairs (1, 2) and then (3, 4), the first call appends key, string,
		// value, and the second call first appends site$0's string before its pair.
		if (this.c)
			this.c = false;
		else
			site$0(this.a, bX$dz.y(""));

		// The short key is widened to int to fit type$2's (Object, int) shape, and the same
		// happens for value at site$3.
		site$1(this.a, key);
		site$2(this.a, bX$dz.y(""));
		site$3(this.a, value);
		// Always returns true, so the caller's traversal continues through every pair.
		return true;
	}

	/**
	 * Bootstrap method with type$0's parameter shape. It returns a ConstantCallSite whose target
	 * is the resolved method adapted to type.
	 */
	private static Object HK(MethodHandles.Lookup caller, String name, MethodType type, String payload) {
		MethodHandle handle;
		try {
			// The state words reset to zero on every call, so decoding depends only on name and
			// payload.
			int v0 = 0, v1 = 0, v2 = 0, v3 = 0;
			int rounds = 0x2f;
			char[] keyChars = name.toCharArray();
			int[] key = new int[4];
			// The first eight chars of name are packed into four ints, low char first. A shorter
			// name throws, and the catch below turns that into BootstrapMethodError.
			key[0] = (keyChars[0] & 0xFFFF) | ((keyChars[1] & 0xFFFF) << 16);
			key[1] = (keyChars[2] & 0xFFFF) | ((keyChars[3] & 0xFFFF) << 16);
			key[2] = (keyChars[4] & 0xFFFF) | ((keyChars[5] & 0xFFFF) << 16);
			key[3] = (keyChars[6] & 0xFFFF) | ((keyChars[7] & 0xFFFF) << 16);
			// decrypt the payload; the keystream is advanced every 8 chars
			char[] rk = payload.toCharArray();
			for (int i = 0, len = rk.length; i < len; ++i) {
				// The state words are refreshed once per block of eight chars, running rounds 0
				// through 0x2f inclusive.
				if (i % 8 == 0) {
					int round = 0;
					do {
						v1 += (v0 + (((v0 << 6) ^ (v0 >> 8)) + key[round % 4] + round));
						v0 += (v1 + (((v1 << 6) ^ (v1 >> 8)) + key[round % 4] + round));
						v3 += (v2 + (((v2 << 6) ^ (v2 >> 8)) + key[round % 4] + round));
						v2 += (v3 + (((v3 << 6) ^ (v3 >> 8)) + key[round % 4] + round));
					} while (++round <= rounds);
				}
				// The compound char XOR keeps 16 bits. Positions 0, 4, 2 and 6 use the high halves
				// of v0 and v2, while the rest use the low halves of v1 and v3.
				switch (i % 8) {
				case 0:
					rk[i] ^= v0 >> 16;
					break;
				case 1:
					rk[i] ^= v1;
					break;
				case 2:
					rk[i] ^= v2 >> 16;
					break;
				case 3:
					rk[i] ^= v3;
					break;
				case 4:
					rk[i] ^= v0 >> 16;
					break;
				case 5:
					rk[i] ^= v1;
					break;
				case 6:
					rk[i] ^= v2 >> 16;
					break;
				case 7:
					rk[i] ^= v3;
					break;
				default:
					break;
				}
			}
			/* layout: kind, class name length, class name, method name length, method name, descriptor */
			Class c = Class.forName(new String(rk, 2, rk[1]));
			handle = rk[0] == '\u00b8'
				? caller
					.findStatic(c, new String(rk, 3 + rk[1], rk[2 + rk[1]]),
						MethodType.fromMethodDescriptorString(new String(rk, rk[1] + rk[rk[1] + 2] + 3,
							rk.length - (rk[1] + rk[rk[1] + 2] + 3)),
							(kq.class).getClassLoader())).asType(type)
				: caller
					.findVirtual(c, new String(rk, 3 + rk[1], rk[2 + rk[1]]),
						MethodType.fromMethodDescriptorString(new String(rk, rk[1] + rk[rk[1] + 2] + 3,
							rk.length - (rk[1] + rk[rk[1] + 2] + 3)),
							(kq.class).getClassLoader())).asType(type);
		}
		catch (Exception ex) {
			// Every failure, including index errors and asType mismatches, is reported as a
			// BootstrapMethodError that carries no cause.
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(handle);
	}

	/* lazily linked call sites and handles, cached per slot */
	private static final class Linkage$ {
		/**
		 * There are five slots: 0 holds site$0, 1 holds the bootstrap handle, and 2, 3 and 4 hold
		 * site$1, site$2 and site$3.
		 */
		static final AtomicReferenceArray<Linkage$> cells =
			new AtomicReferenceArray<>(5);

		final Object value;

		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int slot, Object value, LinkageError error) {
			// Only the first entry stored in a slot is kept, so concurrent linkers all end up
			// using the same call site or error.
			cells.compareAndSet(slot, null, new Linkage$(value, error));
			return cells.get(slot);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * The returned CallSite's target type must equal args[2], the requested type. Non-Error
		 * throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bsm, Object... args) {
			try {
				Object rv = bsm.invokeWithArguments(args);
				if (!(rv instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)rv).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return rv;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Rejects a bootstrap whose first parameter is not Lookup or that has fewer than two
		 * parameters, then casts the result to args[2].
		 */
		static Object constant(MethodHandle bsm, Object... args) {
			try {
				if (bsm.type().parameterCount() < 2 ||
					bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * An existing LinkageError cause is returned directly. Otherwise the most specific
		 * matching error is built, defaulting to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			} else {
				LinkageError fail = new IncompatibleClassChangeError(e.getMessage());
				if (e instanceof IllegalAccessException)
					fail = new IllegalAccessError(e.getMessage());
				if (e instanceof NoSuchMethodException)
					fail = new NoSuchMethodError(e.getMessage());
				if (e instanceof NoSuchFieldException)
					fail = new NoSuchFieldError(e.getMessage());
				fail.initCause((e.getCause() == null) ? e : e.getCause());
				return fail;
			}
		}

		/**
		 * Rethrows any throwable unchecked. Callers use throw on the result only to satisfy the
		 * compiler.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			/* effectively an unchecked throw */
			throw (T) t;
		}
	}

	/**
	 * Uses slot 0 with type$1 and is used for the separator that goes before every pair after the
	 * first.
	 */
	private static StringBuilder site$0(Object arg0,Object arg1) {
		Linkage$ link = Linkage$.cells.get(0);
		if (link == null) {
			try {
				link = Linkage$.keep(0,
					Linkage$.site(handle$0(),
					MethodHandles.lookup(),"",type$1(),""),null);
			} catch (LinkageError error) {
				link = Linkage$.keep(0,null,error);
			}
		}
		try {
			// The StringBuilder cast and the Object arguments must match type$1 exactly for
			// invokeExact to succeed.
			return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0,arg1);
		} catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Uses slot 1. It resolves the static bootstrap of kq with type$0, and all four sites
	 * bootstrap through it.
	 */
	private static MethodHandle handle$0() {
		Linkage$ link = Linkage$.cells.get(1);
		if (link == null) {
			try {
				link = Linkage$.keep(1,MethodHandles.lookup().
					findStatic(kq.class, "", type$0()), null);
			} catch (ReflectiveOperationException e) {
				// The reflective exception is converted by failure so that the cached error is
				// always a LinkageError.
				link = Linkage$.keep(1,null,Linkage$.failure(e));
			} catch (LinkageError e) {
				link = Linkage$.keep(1,null,e);
			}
		}
		return (MethodHandle)link.get();
	}

	/**
	 * (Lookup, String, MethodType, String) returning Object, the same parameter list HK declares.
	 */
	private static MethodType type$0() {
		Class<?>[] args = new Class<?>[4];
		int argsidx = 0;
		args[argsidx++] = MethodHandles.Lookup.class;
		args[argsidx++] = String.class;
		args[argsidx++] = MethodType.class;
		args[argsidx++] = String.class;
		return MethodType.methodType
				(Object.class, args);
	}

	private static MethodType type$1() {
		Class<?>[] args = new Class<?>[2];
		int argsidx = 0;
		args[argsidx++] = Object.class;
		args[argsidx++] = Object.class;
		return MethodType.methodType
				(StringBuilder.class, args);
	}

	/**
	 * Uses slot 2 with type$2 and appends the key after it has been widened to int.
	 */
	private static StringBuilder site$1(Object arg0,int arg1) {
		Linkage$ link = Linkage$.cells.get(2);
		if (link == null) {
			try {
				link = Linkage$.keep(2,
					Linkage$.site(handle$0(),
					MethodHandles.lookup(),"",type$2(),""),null);
			} catch (LinkageError error) {
				link = Linkage$.keep(2,null,error);
			}
		}
		try {
			return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0,arg1);
		} catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$2() {
		Class<?>[] args = new Class<?>[2];
		int argsidx = 0;
		args[argsidx++] = Object.class;
		args[argsidx++] = int.class;
		return MethodType.methodType
				(StringBuilder.class, args);
	}

	/**
	 * Uses the same type$1 as site$0 but its own slot 3, so it is linked and cached separately.
	 */
	private static StringBuilder site$2(Object arg0,Object arg1) {
		Linkage$ link = Linkage$.cells.get(3);
		if (link == null) {
			try {
				link = Linkage$.keep(3,
					Linkage$.site(handle$0(),
					MethodHandles.lookup(),"",type$1(),""),null);
			} catch (LinkageError error) {
				link = Linkage$.keep(3,null,error);
			}
		}
		try {
			return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0,arg1);
		} catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Uses slot 4 with type$2 and appends the value, which is the last step of each pair.
	 */
	private static StringBuilder site$3(Object arg0,int arg1) {
		Linkage$ link = Linkage$.cells.get(4);
		if (link == null) {
			try {
				link = Linkage$.keep(4,
					Linkage$.site(handle$0(),
					MethodHandles.lookup(),"",type$2(),""),null);
			} catch (LinkageError error) {
				link = Linkage$.keep(4,null,error);
			}
		}
		try {
			return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0,arg1);
		} catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}
}

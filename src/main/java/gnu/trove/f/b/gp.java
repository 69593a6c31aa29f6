/*
 * A per-entry callback that takes each (int key, short element) pair and feeds it to a shared
 * StringBuilder through call sites bound at run time. Every step passes the builder and one value
 * to a target returning StringBuilder, and those results are ignored. Flag c makes the leading
 * step happen only from the second pair onward, so pairs are separated but not preceded by it. The
 * sites are linked lazily by LO and cached per slot in Linkage$, and the callback always reports
 * true.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class gp implements gnu.trove.g.S {

	/**
	 * True until the first pair arrives; marks that no pair has been handled yet.
	 */
	private boolean c;
    /**
     * The builder passed as the first argument to every call site.
     */
    final StringBuilder a;
    final go b;
    
    gp(go map, StringBuilder builder) {
    	b = map;
        a = builder;
        c = true;
    }

			@Override
			public boolean a(final int key, final short element) {
        // For three calls, the leading step runs only before the second and third pairs.
        if (c) {
        	c = false;
        } else {
                    // The string from bX$dz.y goes with the builder to slot 0's target.
                    site$0(a, bX$dz.y(""));
        }
                // The key goes through slot 2's (Object,int) target.
                site$1(a, key);
                site$2(a, bX$dz.y(""));
                // The short element is widened to int to fit slot 4's (Object,int) type.
                site$3(a, element);
    
        // Always true, so nothing in this method asks the caller to stop early.
        return true;
    }
    // Derives a key from the name, unscrambles the packed target and binds it to a constant call site.
    private static Object LO(final MethodHandles.Lookup lookup, String name, final MethodType type,
			String string) {
		// Because state is set to 2 inside the try, a failure never retries; it ends in
		// BootstrapMethodError without the saved exception attached.
		int state = 0;
		Exception ex = null;
		MethodHandle want = null;

		while (state == 0) {
			try {
				state =2;
				int a = 0, b = 0, c = 0, d = 0;
				int[] k = new int[4];
				char[] iname = name.toCharArray();

				// A name with fewer than eight chars fails here with an index exception, which is
				// caught.
				k[0] = iname[1]<<16 | iname[0];
				k[1] = iname[3]<<16 | iname[2];
				k[2] = iname[5]<<16 | iname[4];
				k[3] = iname[7]<<16 | iname[6];

				char[] cstring = string.toCharArray();
				for (int i = 0, l = cstring.length; i < l; i++) {
					// The mixing words run 48 rounds per 8-char block and carry over, so decoding
					// must go in order from index 0.
					if (i % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							b += a + ((a<<6)^(a>>8)) + (k[round%4] + round);
							a += b + ((b<<6)^(b>>8)) + (k[round%4] + round);
							d += c + ((c<<6)^(c>>8)) + (k[round%4] + round);
							c += d + ((d<<6)^(d>>8)) + (k[round%4] + round);
						}
					}

					// Each position's char is XORed with 16 bits of one mixing word, picked by the
					// position modulo 8.
					switch (i % 8) {
					case 0:
						cstring[i] ^= (char) (a>>16);
						break;
					case 1:
						cstring[i] ^= (char) b;
						break;
					case 2:
						cstring[i] ^= (char) (c>>16);
						break;
					case 3:
						cstring[i] ^= (char) d;
						break;
					case 4:
						cstring[i] ^= (char) (a>>16);
						break;
					case 5:
						cstring[i] ^= (char) b;
						break;
					case 6:
						cstring[i] ^= (char) (c>>16);
						break;
					case 7:
						cstring[i] ^= (char) d;
						break;
					}
				}

				// Char 1 gives the class-name length; the method-name length sits right after the
				// class name.
				Class<?> clazz = Class.forName(new String(cstring, 2, cstring[1]));
				{
					final ClassLoader classLoader = gp.class.getClassLoader();
					
					// One marker value selects findStatic and any other selects findVirtual; both
					// use the same name and descriptor offsets.
					switch (cstring[0]) {
					case '\u00B8':
						want = lookup.findStatic(clazz,
								new String(cstring, cstring[1] + 3, cstring[cstring[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(cstring, cstring[1] + cstring[cstring[1] + 2] + 3,
										cstring.length - (cstring[1] + cstring[cstring[1] + 2] + 3)), classLoader)
							);
						break;
					default:
						want = lookup.findVirtual(clazz,
								new String(cstring, cstring[1] + 3, cstring[cstring[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(cstring, cstring[1] + cstring[cstring[1] + 2] + 3,
										cstring.length - (cstring[1] + cstring[cstring[1] + 2] + 3)), classLoader)
							);
						break;
					}
				}

				// asType must match the requested type exactly, since the call sites later use
				// invokeExact.
				want = want.asType(type);
			} catch (Exception e) {
				ex = e;
				continue;
			}

			return new ConstantCallSite(want);
		}

		throw new BootstrapMethodError();
	}
    /**
     * Slot 0, type (Object,Object)StringBuilder; used for the step before each pair after the
     * first.
     */
    private static StringBuilder site$0(Object arg0, Object arg1) {
		Linkage$ slot;
		slot = Linkage$.cells.get(0);
		if (slot ==null) {
			try {
				slot = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError e) {
				slot = Linkage$.keep(0, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) slot.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
    }
	/**
	 * Slot 1 caches the static bootstrap handle found in this class with type$0's shape, shared by
	 * all four sites.
	 */
	private static MethodHandle handle$0() {
		Linkage$ slot;
		slot = Linkage$.cells.get(1);
		if (slot ==null) {
			try {
				slot = Linkage$.keep(1, MethodHandles.lookup().findStatic(gp.class,
						"", type$0()), null);
			} catch (ReflectiveOperationException e) {
				slot = Linkage$.keep(1, null, Linkage$.failure(e));
			} catch (LinkageError e) {
				slot = Linkage$.keep(1, null, e);
			}
		}
		return (MethodHandle) slot.get();
	}
	private static MethodType type$0() {
		Class<?>[] ptypes = new Class<?>[4];
		ptypes[0] = MethodHandles.Lookup.class;
		ptypes[1] = String.class;
		ptypes[2] = MethodType.class;
		ptypes[3] = String.class;
		return MethodType.methodType(Object.class, ptypes);
	}
	private static MethodType type$1() {
		Class<?>[] ptypes = new Class<?>[2];
		ptypes[0] = Object.class;
		ptypes[1] = Object.class;
		return MethodType.methodType(StringBuilder.class, ptypes);
	}
	/**
	 * Slot 2 takes an int second argument, so the key passes without boxing.
	 */
	private static StringBuilder site$1(Object arg0, int arg1) {
		Linkage$ slot;
		slot = Linkage$.cells.get(2);
		if (slot ==null) {
			try {
				slot = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError e) {
				slot = Linkage$.keep(2, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) slot.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}
	private static MethodType type$2() {
		Class<?>[] ptypes = new Class<?>[2];
		ptypes[0] = Object.class;
		ptypes[1] = int.class;
		return MethodType.methodType(StringBuilder.class, ptypes);
	}
    /**
     * Uses the same type as site$0 but its own slot 3, so it links and caches separately.
     */
    private static StringBuilder site$2(Object arg0, Object arg1) {
		Linkage$ slot;
		slot = Linkage$.cells.get(3);
		if (slot ==null) {
			try {
				slot = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError e) {
				slot = Linkage$.keep(3, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) slot.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}
	/**
	 * Slot 4 shares type$2 with site$1 but is linked on its own.
	 */
	private static StringBuilder site$3(Object arg0, int arg1) {
		Linkage$ slot;
		slot = Linkage$.cells.get(4);
		if (slot ==null) {
			try {
				slot = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError e) {
				slot = Linkage$.keep(4, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) slot.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}
	// Holds each resolved call site, or the linkage error it failed with, per slot.
	private static final class Linkage$ {
		/**
		 * Five slots: 0, 2, 3 and 4 hold call sites and 1 holds the bootstrap handle.
		 */
		final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int n, Object value, LinkageError error) {
			// First stored outcome wins; a later success cannot replace a stored error.
			cells.compareAndSet(n, null, new Linkage$(value, error));
			return cells.get(n);
		}

		Object get() {
			// A failed link rethrows the same stored error on every use.
			if (error != null) {
				throw error;
			}

			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				// The target type must equal the requested MethodType exactly, or
				// WrongMethodTypeException is raised and wrapped.
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			do {
				// An existing LinkageError cause is returned unwrapped after the do-while exits.
				if (e.getCause() instanceof LinkageError) {
					break;
				}
				LinkageError err = new IncompatibleClassChangeError(e.getMessage());
				if (e instanceof IllegalAccessException) {
					err = new IllegalAccessError(e.getMessage());
				}
				if (e instanceof NoSuchMethodException) {
					err = new NoSuchMethodError(e.getMessage());
				}
				if (e instanceof NoSuchFieldException) {
					err = new NoSuchFieldError(e.getMessage());
				}
				err.initCause(e.getCause() == null ? e : e.getCause());
				return err;
			} while (false);
			return (LinkageError) e.getCause();
		}

		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			// Rethrows any throwable, checked or not, without wrapping it.
			throw (T) e;
		}
	}
}

/*
 * Read-only object-to-int map wrapper. Queries, array copies and procedure-based iteration go
 * straight to the wrapped map, and every method that would change it throws
 * UnsupportedOperationException. The key set and value collection are wrapped on first request
 * through dynamically linked calls, and each wrapper is then reused. Call targets come from a
 * bootstrap method and are cached in a per-class slot table, and a linkage failure is stored and
 * rethrown on every later attempt.
 */
package gnu.trove.c.c;

import gnu.trove.unmodifiable.bz;
import gnu.trove.g_2;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An unmodifiable view of an object-to-int map.
 */
public class by<K> implements gnu.trove.f.ab<K>, Serializable {

    private static final long a = -1034234728574286014L;

    /**
     * The wrapped map; the constructor guarantees it is not null, and it is never replaced.
     */
    private final gnu.trove.f.ab<K> b;

    public by(gnu.trove.f.ab<K> m) {
        // A null map fails here instead of on the first delegated call.
        if (m == null)
            throw new NullPointerException();
        b = m;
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
    public boolean a(Object key) {
        return b.a(key);
    }

    @Override
    public boolean a(int val) {
        return b.a(val);
    }

    @Override
    public int b(Object key) {
        return b.b(key);
    }

    /**
     * Put, remove, putAll and clear throw unconditionally without touching the wrapped map, so
     * changes can only reach it through other references to it.
     */
    @Override
    public int a(K key, int value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int h_(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.f.ab<? extends K> aIntMap) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends K, ? extends Integer> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Lazily built wrappers for the key set and value collection. They are transient, so after
     * deserialization they are null and get rebuilt on first request.
     */
    private transient Set<K> c = null;
    private transient g_2 d = null;

    @Override
    public Set<K> a() {
        // Built once from b.a() through site$0, then returned as is, so repeated calls yield the
        // same object.
        if (c == null)
            c = site$0(b.a());
        return c;
    }

    @Override
    public Object[] b() {
        return b.b();
    }

    @Override
    public K[] a(K[] array) {
        return b.a(array);
    }

    @Override
    public g_2 c() {
        // Same lazy pattern as a(), but applied to b.c() through site$1, which uses slot 2.
        if (d == null)
            d = site$1(b.c());
        return d;
    }

    @Override
    public int[] E_() {
        return b.E_();
    }

    @Override
    public int[] a(int[] array) {
        return b.a(array);
    }

    @Override
    public boolean equals(Object o) {
        // Equal to itself by identity. Otherwise equality, like hashCode and toString below, comes
        // from the wrapped map, so the view compares like the map it wraps.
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
    public int D_() {
        return b.D_();
    }

    @Override
    public boolean e_(gnu.trove.g.aj<? super K> procedure) {
        return b.e_(procedure);
    }

    @Override
    public boolean a(gnu.trove.g.R procedure) {
        return b.a(procedure);
    }

    @Override
    public boolean a(gnu.trove.g.ag<? super K> procedure) {
        return b.a(procedure);
    }

	@Override
	public gnu.trove.d.ai<K> F_() {
		// Each call returns a new bz built from this view rather than from the wrapped map.
		return new bz(this);
	}

    /**
     * Adjusting, transforming, retaining, key removal and incrementing are all refused like the
     * other writers.
     */
    @Override
    public int b(K key, int adjust_amount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.b.e function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.g.ag<? super K> function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean d(K key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(K key, int value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int a(K key, int initial_value, int increment) {
        throw new UnsupportedOperationException();
    }

    /**
     * Static accessor that hands the wrapped map itself to other code in the package.
     */
    static gnu.trove.f.ab access$100(by map) {
        return map.b;
    }

	private static final class Linkage$ {
		/**
		 * Slot 0 holds the key-set call site, slot 1 the bootstrap handle shared by both sites,
		 * and slot 2 the value-collection call site.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);

		final Object value;
		final LinkageError error;

		Linkage$(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(final int slot, final Object value, final LinkageError error) {
			// Only an empty slot is filled, and under a race the winning entry is what every
			// caller gets back.
			cells.compareAndSet(slot, null, new Linkage$(value, error));
			return (Linkage$) cells.get(slot);
		}

		/**
		 * Returns the cached target or rethrows the cached error; a failed link stays failed for
		 * the life of the class.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(final MethodHandle factory, final Object... descriptor) {
			try {
				final Object result = factory.invokeWithArguments(descriptor);
				if (result instanceof CallSite == false) {
					throw new ClassCastException();
				}
				// The target type must equal the requested MethodType in descriptor[2], which is
				// what invokeExact in site$0 and site$1 relies on.
				if (((CallSite) result).getTarget().type().equals(descriptor[2]) == false) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error chain) {
				throw chain;
			} catch (Throwable chain) {
				throw new BootstrapMethodError(chain);
			}
		}

		static Object constant(final MethodHandle factory, final Object... descriptor) {
			try {
				// Requires at least two factory parameters with a Lookup first, then casts the
				// factory result to the class in descriptor[2] through an identity handle.
				if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) descriptor[2]).invoke(factory.invokeWithArguments(descriptor));
			} catch (Error chain) {
				throw chain;
			} catch (Throwable chain) {
				throw new BootstrapMethodError(chain);
			}
		}

		/**
		 * Picks the LinkageError subclass from the reflective exception type, keeping a
		 * LinkageError cause as is. It chains the exception's own cause, or the exception itself
		 * when it has none.
		 */
		static LinkageError failure(final ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		/**
		 * Rethrows without wrapping, so checked exceptions from a linked target reach the caller
		 * unchanged.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable cause) throws T {
			throw (T) cause;
		}
	}

	private static MethodType type$0() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
	}

	/**
	 * Resolves a static method of by with the bootstrap shape of type$0 once and caches it for
	 * both call sites.
	 */
	private static MethodHandle handle$0() {
		Linkage$ result = Linkage$.cells.get(1);
		if (result == null) {
			try {
				result = Linkage$.keep(1, MethodHandles.lookup().findStatic(by.class, "", by.type$0()), null);
			} catch (final ReflectiveOperationException error) {
				result = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (final LinkageError error) {
				result = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) result.get();
	}

	private static MethodType type$1() {
		return MethodType.methodType(Set.class, Object.class);
	}

	/**
	 * invokeExact needs the call type (Object) to Set to equal type$1 exactly, which site()
	 * checked when linking.
	 */
	private static Set site$0(final Object receiver) {
		Linkage$ result = Linkage$.cells.get(0);
		if (result == null) {
			try {
				result = Linkage$.keep(0, Linkage$.site(by.handle$0(), MethodHandles.lookup(), "", by.type$1(), ""), null);
			} catch (final LinkageError error) {
				result = Linkage$.keep(0, null, error);
			}
		}
		try {
			return (Set) (((CallSite) result.get()).getTarget().invokeExact(receiver));
		} catch (final Throwable handle) {
			throw Linkage$.pass(handle);
		}
	}

	private static MethodType type$2() {
		return MethodType.methodType(g_2.class, Object.class);
	}

	/**
	 * Mirrors site$0 for the value collection, using type$2 and slot 2 but sharing the bootstrap
	 * handle in slot 1.
	 */
	private static g_2 site$1(final Object receiver) {
		Linkage$ result = Linkage$.cells.get(2);
		if (result == null) {
			try {
				result = Linkage$.keep(2, Linkage$.site(by.handle$0(), MethodHandles.lookup(), "", by.type$2(), ""), null);
			} catch (final LinkageError error) {
				result = Linkage$.keep(2, null, error);
			}
		}
		try {
			return (g_2) (((CallSite) result.get()).getTarget().invokeExact(receiver));
		} catch (final Throwable handle) {
			throw Linkage$.pass(handle);
		}
	}

	// Bootstrap method: decodes the owner class, member name and descriptor and binds a constant call site to them.
	private static Object hV(final MethodHandles.Lookup local, final String bindings, final MethodType cast, final String salt) {
		// Any exception during decoding or lookup is caught. Since state is already 2, the loop
		// then ends and a causeless BootstrapMethodError is thrown; a successful run returns at
		// once.
		MethodHandle root = null;
		Exception error = null;
		int state = 0;

		while (state == 0) {
			try {
				state = 2;
				String key = bindings;
				int eop = 0;
				int pcd = 0;
				int end = 0;
				int i = 0;
				int r1 = 0;
				int r2 = 0;
				int xx = 0;
				int bop = 0;

				int[] manips = new int[4];
				char temp[] = key.toCharArray();
				// bindings needs at least eight chars, because indexes 0 to 7 become four 32-bit
				// key words with the higher-indexed char in the upper half.
				manips[0] = temp[1] << 16 | temp[0];
				manips[1] = temp[3] << 16 | temp[2];
				manips[2] = temp[5] << 16 | temp[4];
				manips[3] = temp[7] << 16 | temp[6];
				temp = salt.toCharArray();
				// Only salt is transformed, in place and one char per step, so the decoded text
				// has the same length as salt.
				end = temp.length;

				while (i < end) {
					// The keystream state is advanced once per block of eight characters
					if ((i % 8) == 0) {
						eop = 0;

						// The 48 rounds run whenever i is a multiple of 8, so a 20-char salt
						// triggers mixing at 0, 8 and 16; the state carries over between blocks.
						while (eop <= 47) {
							r2 += r1 + (r1 << 6 ^ r1 >> 8) + (manips[eop % 4] + eop);
							r1 += r2 + (r2 << 6 ^ r2 >> 8) + (manips[eop % 4] + eop);
							xx += bop + (bop << 6 ^ bop >> 8) + (manips[eop % 4] + eop);
							bop += xx + (xx << 6 ^ xx >> 8) + (manips[eop % 4] + eop);
							eop += 1;
						}
					}

					// Even positions use the arithmetically shifted upper halves of r1 and bop,
					// and odd positions use r2 and xx whole.
					switch (i % 8) {
						case 0: {
							pcd = r1 >> 16;
							break;
						}
						case 1: {
							pcd = r2;
							break;
						}
						case 2: {
							pcd = bop >> 16;
							break;
						}
						case 3: {
							pcd = xx;
							break;
						}
						case 4: {
							pcd = r1 >> 16;
							break;
						}
						case 5: {
							pcd = r2;
							break;
						}
						case 6: {
							pcd = bop >> 16;
							break;
						}
						case 7: {
							pcd = xx;
							break;
						}
					}

					temp[i] = (char) (temp[i] ^ pcd);
					i += 1;
				}

				// Decoded layout: kind, class name length, class name, member name length, member name, descriptor
				String where = new String(temp, 2, temp[1]);

				// Class.forName resolves through the class loader of by, and an unknown name ends
				// in BootstrapMethodError.
				Class<?> at = Class.forName(where);

				MethodHandle found;
				switch (temp[0]) {
					case '\u00b8': {
						// Let n be the class length at index 1 and m the member length at index
						// n+2. The member name then spans n+3 to n+m+2 and the descriptor the
						// rest. For n = 4 and m = 2 that is indexes 7 to 8, with the descriptor
						// from 9 onward.
						found = local.findStatic(at, new String(temp, temp[1] + 3, temp[temp[1] + 2]), MethodType.fromMethodDescriptorString(new String(temp, temp[1] + temp[temp[1] + 2] + 3, temp.length - (temp[1] + temp[temp[1] + 2] + 3)), by.class.getClassLoader()));
						break;
					}
					default: {
						found = local.findVirtual(at, new String(temp, temp[1] + 3, temp[temp[1] + 2]), MethodType.fromMethodDescriptorString(new String(temp, temp[1] + temp[temp[1] + 2] + 3, temp.length - (temp[1] + temp[temp[1] + 2] + 3)), by.class.getClassLoader()));
						break;
					}
				}
				// The handle is adapted to the requested call type before the constant site is
				// built, so the type check in site() sees exactly cast.
				root = found.asType(cast);
			} catch (Exception caught) {
				error = caught;
				continue;
			}
			return new ConstantCallSite(root);
		}
		throw new BootstrapMethodError();
	}


}

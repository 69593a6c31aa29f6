/*
 * Presents a Set of Map.Entry<Long,Double> backed by the adapter in field a: size reads a.map
 * directly, while contains, remove, isEmpty and clear route through private site$ helpers that
 * forward to method handles linked on first use. Each helper asks Linkage$ for its slot, and on a
 * miss runs a bootstrap handle with a lookup, name, call type and encoded string, then caches the
 * resulting CallSite or the LinkageError. The bootstrap method ny rebuilds a class name, method
 * name and descriptor from the encoded string keyed by the pad string and binds to that method.
 * Adding entries is not supported.
 */
package gnu.trove.charshort;

import gnu.trove.a.cD;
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

public class cC extends AbstractSet<Map.Entry<Long,Double>> {

	/**
	 * Backs add; it rejects every entry with UnsupportedOperationException, so the set can shrink
	 * through remove or clear but never grow.
	 */
	public boolean a(final Map.Entry<Long,Double> e) {
		throw new UnsupportedOperationException();
	}
	@Override
	public Iterator<Map.Entry<Long, Double>> iterator() {
		// Iteration is handed to cD with this set, so its behaviour, including any
		// Iterator.remove, is defined there.
		return new cD(this);
	}

	@SuppressWarnings({"unchecked"})
	@Override
	public boolean contains(final Object o) {
		// Anything that is not a Map.Entry is never contained. The key must pass the site$1 check,
		// and the linked lookup's result must equal the entry's value under Objects.equals, which
		// also treats two nulls as equal.
		if (o instanceof Map.Entry) {
			final Object k = ((Map.Entry)o).getKey();
			final Object v = ((Map.Entry)o).getValue();
			return site$1(a,k) &&
				java.util.Objects.equals(site$3(a,k), v);
		}
		return false;
	}


	@SuppressWarnings({ "unchecked" })
	@Override
	public boolean remove(final Object e) {
		// The entry is checked with contains first, so an entry whose key is present but whose
		// value differs is left alone and false is returned.
		boolean contains = false;
		if (contains(e)) {
			final Long key = (Long)((Map.Entry)e).getKey();
			// The key is passed through site$4 to get a long, and that long goes to a.map's i_
			// method.
			a.map.i_(site$4(a,key));
			contains = true;
		}
		return contains;
	}
	@Override
	public boolean addAll(final Collection<? extends Map.Entry<Long,Double>> c) {
		// Bulk adds are rejected even for an empty collection, to match add.
		throw new UnsupportedOperationException();
	}


	@Override
	public void clear() {
		// Clearing is forwarded to the linked target on a with no result, so whether a.map empties
		// depends on that target.
		site$5(a);
	}
	@Override
	public int size() {
		// Size is read straight from a.map rather than through a linked call.
		return a.map.size();
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is answered by a linked boolean call on a, not derived from size().
		return site$0(a);
	}

    
    /**
     * The adapter is stored as is, with no null check, and every query dereferences it later.
     */
    cC(final cB adapter) {
        super();
        this.a = adapter;
    }

    @Override
	public boolean add(final Map.Entry<Long,Double> o) {
        // Always throws through a(o); Set.add is not supported here.
        return a(o);
    }

    /**
     * Public and final: the adapter whose map this set views, also the first argument to every
     * site$ call.
     */
    public final cB a;



    // Decodes the target class, method name and descriptor from the encoded string and binds the call site to it.
    private static Object ny(MethodHandles.Lookup lookup, String pad, MethodType type, String encoded) {
        MethodHandle method = null;
        // The outer loop runs its body once, because flag becomes 2 before any work and the loop
        // exits when flag is nonzero.
        for (int flag = 0, i = 0, j = 0, k = 0, token = 0, k2 = 0, token2 = 0; flag == 0;) {
            try {
                switch (flag) {
                    case 0: {
                        flag = 2;

                        char[] data = pad.toCharArray();
                        // Packs the first eight chars of pad into four ints, two chars each, with
                        // the higher-indexed char in the high 16 bits; a pad shorter than eight
                        // chars throws and ends up as BootstrapMethodError.
                        int[] key = new int[] {
                        data[1] << 16 | data[0],
                        (data = pad.toCharArray())[3] << 16 | data[2],
                        data[5] << 16 | data[4],
                        data[7] << 16 | data[6]
                        };

                        data = encoded.toCharArray();

                        int l = data.length;
                        for (i = 0; i < l; i++) {
                            // At each block of eight chars, including index 0, the four running
                            // states are stirred by 48 more rounds that mix in key[j % 4] + j; the
                            // states carry over between blocks, so each block depends on all
                            // earlier ones.
                            if (i % 8 == 0)
                                for (j = 0; j <= 47; j++) {
                                    token += k + (k << 6 ^ k >> 8) + (key[j % 4] + j);
                                    k += token + (token << 6 ^ token >> 8) + (key[j % 4] + j);
                                    token2 += k2 + (k2 << 6 ^ k2 >> 8) + (key[j % 4] + j);
                                    k2 += token2 + (token2 << 6 ^ token2 >> 8) + (key[j % 4] + j);
                                    }
                            // Each char is XORed with one of the four states by its position in
                            // the block: the high 16 bits of k or k2, or the low 16 bits of token
                            // or token2 after the char narrowing.
                            switch (i % 8) {
                                case 0: {
                                    data[i] ^= k >> 16;
                                    break;
                                    }

                                case 1: {
                                    data[i] ^= token;
                                    break;
                                    }
                                case 2: {
                                    data[i] ^= k2 >> 16;
                                    break;
                                    }
                                case 3: {
                                    data[i] ^= token2;
                                    break;
                                    }
                                case 4: {
                                    data[i] ^= k >> 16;
                                    break;
                                    }
                                case 5: {
                                    data[i] ^= token;
                                    break;
                                    }
                                case 6: {
                                    data[i] ^= k2 >> 16;
                                    break;
                                    }
                                case 7: {
                                    data[i] ^= token2;
                                    break;
                                    }
                            }
                        }

                        // Decoded layout: data[1] is the class-name length and the name starts at
                        // index 2. For example, with data[1] = 3 the name takes indices 2 to 4,
                        // index 5 holds the method-name length, the method name starts at 6, and
                        // the rest is the descriptor.
                        Class<?> clazz = Class.forName(new String(data, 2, data[1]));
                        // A first char of 184 selects a static lookup; any other value selects a
                        // virtual lookup on clazz.
                        switch (data[0]) {
                            case 184: {
                                method = lookup.findStatic(clazz, new String(data, data[1] + 3,
                                data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)),
                                cC.class.getClassLoader()));
                                break;
                                }
                            default: {
                                method = lookup.findVirtual(clazz, new String(data, data[1] + 3,
                                data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)),
                                cC.class.getClassLoader()));
                                break;
                                }
                        }

                        // Adapts the found handle to the call site's type; an incompatible type
                        // throws, and that is caught below like any other failure.
                        method = method.asType(type);
                        break;
                        }
                    }
                } catch (Exception e) {
                    // Any failure, whether a bad decode, a missing class or method, or a type
                    // mismatch, becomes a BootstrapMethodError without a cause.
                    throw new BootstrapMethodError();
                }
            }

        return new ConstantCallSite(method);
    }

    private static boolean site$0(Object arg0) {
        // Slot 0 caches this call site; the first caller links it, and later callers reuse the
        // cached result or error.
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(),
                "", type$1(), ""), null);
                }
            catch (LinkageError x) {
                // A link failure is stored too, so every later call rethrows the same error
                // instead of retrying.
                cell = Linkage$.keep(0, null, x);
                }
            }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg0);
            }
        catch (Throwable t) {
            // pass rethrows t unchanged, including checked exceptions, so the target's own
            // exceptions reach the caller as thrown.
            throw Linkage$.pass(t);
            }
        }

    private static MethodHandle handle$0() {
        // Slot 1 holds the shared bootstrap handle: a static method of cC whose type is type$0,
        // matching ny's parameters.
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(cC.class, "",
                type$0()), null);
                }
            catch (ReflectiveOperationException x) {
                // A reflective lookup failure is turned into the matching LinkageError through
                // failure() before it is cached.
                cell = Linkage$.keep(1, null, Linkage$.failure(x));
                }
            catch (LinkageError x) {
                cell = Linkage$.keep(1, null, x);
                }
            }
        return (MethodHandle) cell.get();
        }

    private static MethodType type$0() {
        // The bootstrap signature: a Lookup, a name, the call site type and an encoded String,
        // returning Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class,
        MethodType.class,
        String.class);
        }

    private static MethodType type$1() {
        return MethodType.methodType(boolean.class, Object.class);
        }

    private static boolean site$1(Object arg0, Object arg1) {
        // Slot 2; the arguments are a and the entry's key, and the result decides whether contains
        // can succeed.
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(),
                "", type$2(), ""), null);
                }
            catch (LinkageError x) {
                cell = Linkage$.keep(2, null, x);
                }
            }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
            }
        catch (Throwable t) {
            throw Linkage$.pass(t);
            }
        }

    private static MethodType type$2() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
        }

    private static boolean site$2(Object arg0, Object arg1) {
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(),
                "", type$2(), ""), null);
                }
            catch (LinkageError x) {
                cell = Linkage$.keep(3, null, x);
                }
            }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
            }
        catch (Throwable t) {
            throw Linkage$.pass(t);
            }
        }

    private static Double site$3(Object arg0, Object arg1) {
        // Slot 4; returns the Double compared with the entry's value in contains, and that result
        // may be null.
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(),
                "", type$3(), ""), null);
                }
            catch (LinkageError x) {
                cell = Linkage$.keep(4, null, x);
                }
            }
        try {
            return (Double) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
            }
        catch (Throwable t) {
            throw Linkage$.pass(t);
            }
        }

    private static MethodType type$3() {
        return MethodType.methodType(Double.class, Object.class, Object.class);
        }

    private static long site$4(Object arg0, Object arg1) {
        // Slot 5; returns a primitive long, so invokeExact needs the target's type to be exactly
        // (Object,Object)long after asType.
        Linkage$ cell = Linkage$.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(),
                "", type$4(), ""), null);
                }
            catch (LinkageError x) {
                cell = Linkage$.keep(5, null, x);
                }
            }
        try {
            return (long) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
            }
        catch (Throwable t) {
            throw Linkage$.pass(t);
            }
        }

    private static MethodType type$4() {
        return MethodType.methodType(long.class, Object.class, Object.class);
        }

    private static void site$5(Object arg0) {
        // Slot 6; a void call, so nothing is returned after invokeExact.
        Linkage$ cell = Linkage$.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(),
                "", type$5(), ""), null);
                }
            catch (LinkageError x) {
                cell = Linkage$.keep(6, null, x);
                }
            }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg0);
            }
        catch (Throwable t) {
            throw Linkage$.pass(t);
            }
        }

    private static MethodType type$5() {
        return MethodType.methodType(void.class, Object.class);
        }

    /**
     * A cached link result: exactly one of value or error is meant to be set, and cells holds one
     * entry per call site or handle.
     */
    private static final class Linkage$ {
        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static final AtomicReferenceArray<Linkage$> cells =
        new AtomicReferenceArray<Linkage$>(7);

        static Linkage$ keep(final int i, final Object value, final LinkageError error) {
            // compareAndSet lets only the first writer fill a slot; a thread that loses the race
            // returns the winner's entry, so all callers share one CallSite.
            Linkage$.cells.compareAndSet(i, null, new Linkage$(value, error));
            return Linkage$.cells.get(i);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link fails the same way each
            // time.
            if (error != null) throw error;
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                // The args are lookup, name, call type and extra string, in the order type$0
                // expects; args[2] is the expected call type checked below.
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (final Error t) {
                throw t;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error t) {
                throw t;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is returned directly. Otherwise the most specific error wins,
            // because later instanceof checks overwrite earlier ones, with
            // IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError er = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) er = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) er = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) er = new NoSuchFieldError(e.getMessage());
            er.initCause(e.getCause() == null ? e : e.getCause());
            return er;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The generic cast is unchecked at runtime, so t is thrown as is; the declared
            // RuntimeException return lets callers write throw pass(t).
            throw (T) t;
        }
    }
}

/*
 * Exposes the entries of the object held in field a as a Set of Long-to-Short map entries, where
 * size is read directly and the other queries and mutations go through cached dynamic call sites.
 * Each site$N helper links lazily on first use: it asks the bootstrap handle from handle$0 (which
 * points at PH) for a CallSite, stores the result or the LinkageError in a Linkage$ cell, and then
 * invokes the target with invokeExact. PH turns an encoded descriptor into a method handle adapted
 * to the requested type. Adding entries is not supported; removal and clearing are.
 */
package gnu.trove.a;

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

class cZ extends AbstractSet {
    /**
     * Backing object that every operation of this view reads or changes, so changes made through
     * it show up here immediately.
     */
    final cY a;

    cZ(cY adapter) {
        this.a = adapter;
    }

    public int size() {
        return a.b.size();
    }

    public boolean isEmpty() {
        // Linked through cell 0 with type (Object)boolean, the backing object being the only
        // argument.
        return site$0(a);
    }

    public boolean contains(Object o) {
        // Anything that is not a Map.Entry can never be a member, so it is rejected without
        // touching the backing object.
        if (o instanceof Map.Entry) {
            Object k = ((Map.Entry) o).getKey();
            Object v = ((Map.Entry) o).getValue();
            // Membership needs both the key to be present and the stored value to equal the
            // entry's value; Objects.equals makes two nulls count as equal.
            return site$1(a, k) &&
                java.util.Objects.equals(site$3(a, k), v);
        } else {
            return false;
        }
    }

    public Iterator<Map.Entry<Long, Short>> iterator() {
        return new da(this);
    }
    
    /**
     * Every add attempt ends here with UnsupportedOperationException.
     */
    public boolean a(Map.Entry<Long, Short> o) { throw new UnsupportedOperationException(); }

    public boolean remove(Object o) {
        boolean modified = false;
        // Reusing contains means only an entry whose key and value both match is removed; a
        // matching key with a different value leaves the backing object untouched and returns
        // false.
        if (contains(o)) {
            // The cast assumes a Long key; after contains succeeded, any other key type throws
            // ClassCastException.
            Long k = (Long)((Map.Entry) o).getKey();
            // site$4 converts the key into the primitive long that z_ receives.
            a.b.z_(site$4(a, k));
            modified = true;
        }
        return modified;
    }
    
    /**
     * Bulk addition is rejected outright, even for an empty collection.
     */
    public boolean addAll(Collection c) { throw new UnsupportedOperationException(); }

    public void clear() {
        site$5(a);
    }
    
    /**
     * The unchecked cast lets a non-entry argument fail with ClassCastException before a is
     * reached; otherwise a throws UnsupportedOperationException.
     */
    @SuppressWarnings("unchecked")
	@Override
    public boolean add(Object t) { return a((Map.Entry<Long, Short>)t); }

    // Decodes the packed call-site descriptor in s2 with a key derived from s1
    // and resolves the matching static or virtual method handle.
    private static Object PH(MethodHandles.Lookup l, String s1, MethodType t, String s2) {
        int state = 0;
        while (state == 0) {
            MethodHandle handle;
            try {
                // Setting state to 2 before any work means the while test fails after a caught
                // exception, so the loop body runs at most once and every failure ends in
                // BootstrapMethodError.
                state = 2;
                int p = 0;
                int q = 0;
                int s = 0;
                int u = 0;
                int[] i = new int[4];
                char[] ch = s1.toCharArray();
                // The key is four ints built from the first eight chars of s1, each pair packed as
                // high char shifted by 16 OR low char; a shorter s1 throws and takes the failure
                // path.
                i[0] = ch[1]<<16 | ch[0];
                i[1] = ch[3]<<16 | ch[2];
                i[2] = ch[5]<<16 | ch[4];
                i[3] = ch[7]<<16 | ch[6];
                char[] w = s2.toCharArray();
                int z = w.length;
                for (int j = 0; j < z; j++) {
                    // The four accumulators are remixed through 48 rounds before every block of
                    // eight chars, so each block is XORed with fresh values.
                    if (j % 8 == 0) {
                        for (int k = 0; k <= 47; k++) {
                            q += p + ((p << 6) ^ (p >> 8)) + (i[k%4] + k);
                            p += q + ((q << 6) ^ (q >> 8)) + (i[k%4] + k);
                            u += s + ((s << 6) ^ (s >> 8)) + (i[k%4] + k);
                            s += u + ((u << 6) ^ (u >> 8)) + (i[k%4] + k);
                        }
                    }
                    // Positions 0 and 4 use the high half of p, 2 and 6 the high half of s, and
                    // the odd positions the low 16 bits of q or u.
                    switch (j % 8) {
                        case 0: w[j] = (char) ((p >> 16) ^ w[j]); break;
                        case 1: w[j] = (char) (q ^ w[j]); break;
                        case 2: w[j] = (char) ((s >> 16) ^ w[j]); break;
                        case 3: w[j] = (char) (u ^ w[j]); break;
                        case 4: w[j] = (char) ((p >> 16) ^ w[j]); break;
                        case 5: w[j] = (char) (q ^ w[j]); break;
                        case 6: w[j] = (char) ((s >> 16) ^ w[j]); break;
                        case 7: w[j] = (char) (u ^ w[j]); break;
                        default: break;
                    }
                }
                // Decoded layout: w[0] is the kind, w[1] the class-name length with the name from
                // index 2, then a method-name length followed by the name, and the rest is the
                // method descriptor. For example, with w[1]=5 the class name fills w[2..6],
                // w[7]=n, the name fills w[8..7+n], and the descriptor runs from 8+n to the end.
                Class<?> d = Class.forName(new String(w, 2, w[1]));
                MethodHandle m = null;
                // Only the value 184 selects findStatic; every other kind value resolves a virtual
                // method on the decoded class.
                switch (w[0]) {
                    case 184:
                        m = l.findStatic(d, new String(w, w[1]+3, w[w[1]+2]), MethodType.fromMethodDescriptorString(new String(w, (w[1]+w[w[1]+2]+3), w.length-(w[1]+w[w[1]+2]+3)), cZ.class.getClassLoader()));
                        break;
                    default:
                        m = l.findVirtual(d, new String(w, w[1]+3, w[w[1]+2]), MethodType.fromMethodDescriptorString(new String(w, (w[1]+w[w[1]+2]+3), w.length-(w[1]+w[w[1]+2]+3)), cZ.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call-site type; if the types cannot be
                // converted it throws, which is caught and turned into BootstrapMethodError.
                handle = m.asType(t);
            } catch (Exception e) {
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    private static boolean site$0(Object map) {
        // Cells 0 and 2 to 6 hold the call sites of site$0, site$1, site$2, site$3, site$4 and
        // site$5, and cell 1 holds the bootstrap handle.
        Linkage$ link = Linkage$.cells.get(0);
        if (link == null) {
            try {
                // A LinkageError is stored as well, so later calls rethrow the same error instead
                // of linking again.
                link = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError er) {
                link = Linkage$.keep(0, null, er);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (Object)boolean, which
            // Linkage$.site checks against type$1.
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(map);
        } catch (Throwable x) { throw Linkage$.pass(x); }
    }

    private static MethodHandle handle$0() {
        Linkage$ link = Linkage$.cells.get(1);
        if (link == null) {
            try {
                // The lookup uses type$0, which matches PH's parameter list and return type.
                link = Linkage$.keep(1, MethodHandles.lookup().findStatic(cZ.class, "", type$0()), null);
            } catch (ReflectiveOperationException er) {
                // Reflective failures are mapped to the matching LinkageError subtype so that they
                // can be cached like the others.
                link = Linkage$.keep(1, null, Linkage$.failure(er));
            } catch (LinkageError er) {
                link = Linkage$.keep(1, null, er);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType type$0() {
        Class<?>[] tp = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, tp);
    }
    
    private static MethodType type$1() {
        Class<?>[] tp = new Class[]{Object.class};
        return MethodType.methodType(boolean.class, tp);
    }

	private static boolean site$1(Object map, Object key) {
		Linkage$ link = Linkage$.cells.get(2);
		if (link == null) {
			try {
				link = Linkage$.keep(
					2,
					Linkage$.site(
						handle$0(),
						MethodHandles.lookup(),
						"",
						type$2(),
						""
				), null);
			} catch (LinkageError er) {
				link = Linkage$.keep(2, null, er);
			}
		}
		try {
			return (boolean) ((CallSite) link.get()).getTarget().invokeExact(map, key);
		} catch (Throwable x) {
			throw Linkage$.pass(x);
		}
	}
    
    private static MethodType type$2() {
        Class<?>[] tp = new Class[]{Object.class, Object.class};
        return MethodType.methodType(boolean.class, tp);
    }
	
	private static boolean site$2(Object o1, Object o2) {
        Linkage$ link = Linkage$.cells.get(3);
        if (link == null) {
            try {
                link = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError er) {
                link = Linkage$.keep(3, null, er);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(o1, o2);
        } catch (Throwable x) { throw Linkage$.pass(x); }
    }
	
	private static Short site$3(Object map, Object key) {
        Linkage$ link = Linkage$.cells.get(4);
        if (link == null) {
            try {
                link = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError er) {
                link = Linkage$.keep(4, null, er);
            }
        }
        try {
            return (Short) ((CallSite) link.get()).getTarget().invokeExact(map, key);
        } catch (Throwable x) {
        	throw Linkage$.pass(x);
        }
    }
    
	private static MethodType type$3() {
        Class<?>[] tp = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Short.class, tp);
    }
    
	private static long site$4(Object adapter, Object key) {
        Linkage$ link = Linkage$.cells.get(5);
        if (link == null) {
            try {
                link = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError er) {
                link = Linkage$.keep(5, null, er);
            }
        }
        try {
            // The cast to long must match type$4 exactly, or invokeExact throws
            // WrongMethodTypeException.
            return (long) ((CallSite) link.get()).getTarget().invokeExact(adapter, key);
        } catch (Throwable x) { throw Linkage$.pass(x); }
    }

    private static MethodType type$4() {
        Class<?>[] tp = new Class[]{Object.class, Object.class};
        return MethodType.methodType(long.class, tp);
    }
	
	private static void site$5(Object map) {
        Linkage$ link = Linkage$.cells.get(6);
        if (link == null) {
            try {
                link = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError er) {
                link = Linkage$.keep(6, null, er);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(map);
        } catch (Throwable x) { 
        	throw Linkage$.pass(x);
        }
    }
    
	private static MethodType type$5() {
        Class<?>[] tp = new Class[]{Object.class};
        return MethodType.methodType(void.class, tp);
    }
	
    private static final class Linkage$ {
        /**
         * Seven slots, one per cached link; a null slot means not linked yet.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet lets the first writer win; a thread that loses a race gets the stored
            // winner back, so all callers share one result per index.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A failed link rethrows its stored error on every use, never retrying.
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle invoker, Object... args) {
            Object ret;
            try {
                ret = invoker.invokeWithArguments(args);

                // The bootstrap result must be a CallSite whose target type equals args[2], the
                // requested MethodType; otherwise linking fails.
                if (!(ret instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) ret).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
            } catch (Error er) {
                // Errors pass through unchanged, while checked and runtime exceptions are wrapped
                // in BootstrapMethodError.
                throw er;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return ret;
        }

        static Object constant(MethodHandle invoker, Object... args) {
            Object ret;
            try {
                if (invoker.type().parameterCount() < 2 ||
                        invoker.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                ret = invoker.invokeWithArguments(args);
                ret = MethodHandles.identity((Class<?>) args[2]).invoke(ret);
            } catch (Error er) {
                throw er;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return ret;
        }

        static LinkageError failure(ReflectiveOperationException re) {
            LinkageError er;
            // A LinkageError already present as the cause is returned as is; otherwise the most
            // specific error type is chosen, with IncompatibleClassChangeError as the default.
            if (re.getCause() instanceof LinkageError)
                return (LinkageError) re.getCause();
            er = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException)
                er = new IllegalAccessError(re.getMessage());
            if (re instanceof NoSuchMethodException)
                er = new NoSuchMethodError(re.getMessage());
            if (re instanceof NoSuchFieldException)
                er = new NoSuchFieldError(re.getMessage());
            er.initCause(re.getCause() == null? re : re.getCause());
            return er;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            // The unchecked cast to T is erased, so any Throwable, checked ones included, is
            // rethrown unwrapped; the RuntimeException return type only lets callers write throw
            // pass(x).
            throw (T) x;
        }
    }


}

/*
 * Holds one boxed entry produced by the dS iterator: the key, the value it was created with and a
 * current value that setValue replaces. setValue records the new value locally, then forwards the
 * key and value to the map reached through the iterator's entry set and returns what that call
 * yields. equals compares key and current value against any Map.Entry, while hashCode adds two int
 * results from call sites linked on first use. Those sites are linked as in dS, with this class's
 * own four-slot cache, and the bootstrap dx decodes its targets with the same steps as dS.Gf.
 */
package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class dT implements Map.Entry {

    /**
     * The iterator that created this entry; c.a.a is the receiver for the call that writes a new
     * value back.
     */
    final dS c;
    final Short b;
    /**
     * Current value. It starts equal to the creation value a and changes only through a(Float), so
     * a keeps the value originally read.
     */
    private Float d;
    final Float a;
    
    dT(dS iterator, Float value, Short key) {
        this.c = iterator;
        this.a = value;
        this.b = key;
        this.d = a;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the key and current value with any Map.Entry; Objects.equals lets either side
        // be null, which happens for sentinel keys and values.
        return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) o).getKey(), this.b) && java.util.Objects.equals(((Map.Entry) o).getValue(), this.d);
    }

	public Short a() {
		return b;
	}

	public Float b() {
		return d;
	}

    @Override
    public int hashCode() {
      // Adds the int results of two linked calls, one on the key and one on the current value, so
      // a setValue changes the hash.
      return site$0(b) + site$1(d);
    }

    /**
     * The local value is updated before the map call, so if that call throws, this entry still
     * reports the new value.
     */
    public Float a(Float elem) {
       d = elem;
       // Passes the map reached through the iterator, the key and the new value, and returns the
       // call's Float result.
       return site$2(c.a.a, b, elem);
    }
    
    @Override
    public Object setValue(Object elem) {
      // The cast runs first, so a non-Float argument throws ClassCastException before anything
      // changes.
      return a((Float) elem);
    }
    
    @Override
    public Object getValue() {
      return b();
    }
    
    @Override
    public Object getKey() {
        return a();
    }   
    
    /**
     * Cells 0, 2 and 3 hold the three call sites and cell 1 holds the shared bootstrap handle,
     * hence an array of four.
     */
    private static int site$0(Object referenceMap) {
        Linkage$ callSiteLinker = Linkage$.cells.get(0);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = Linkage$.keep(
                    0,
                    Linkage$.site(
                            handle$0(),
                            MethodHandles.lookup(),
                            "",
                            type$1(),
                            ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                callSiteLinker = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(referenceMap);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(
                    1,
                    MethodHandles.lookup()
                                 .findStatic(
                                     dT.class,
                                     "",
                                     type$0()
                                 ),
                    null
                );
            } catch (ReflectiveOperationException e) {
                cell = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError error) {
                cell = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType type$0() {
        final Class<?>[] o = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, o);
    }
    
    private static MethodType type$1() {
        final Class<?>[] o = {Object.class};
        return MethodType.methodType(int.class, o);
    }
    
    private static int site$1(Object referenceMap) {
        Linkage$ callSiteLinker = Linkage$.cells.get(2);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = Linkage$.keep(
                    2,
                    Linkage$.site(
                            handle$0(),
                            MethodHandles.lookup(),
                            "",
                            type$1(),
                            ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                callSiteLinker = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(referenceMap);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    
    /**
     * Linked in cell 3 with type (Object, Object, Object)Float, matching the three references
     * passed by a(Float).
     */
    private static Float site$2(Object referenceMap, Object key, Object referenceValue) {
        Linkage$ callSiteLinker = Linkage$.cells.get(3);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = Linkage$.keep(
                    3,
                    Linkage$.site(
                            handle$0(),
                            MethodHandles.lookup(),
                            "",
                            type$2(),
                            ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                callSiteLinker = Linkage$.keep(3, null, e);
            }
        }
        try {
            return (Float) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(referenceMap, key, referenceValue);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        final Class<?>[] o = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Float.class, o);
    }

    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells;
        private final Object value;
        private final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(4);
        }

        Linkage$(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Linkage$ keep(int linkerId, Object site, LinkageError linkageError) {
            // compareAndSet keeps only the first result when threads race to link a slot. The read
            // afterwards returns that winner, so every caller sees one call site per slot.
            cells.compareAndSet(linkerId, null, new Linkage$(site, linkageError));
            return cells.get(linkerId);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... a) {
            try {
                Object callSite = bootstrap.invokeWithArguments(a);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // a[2] is the requested MethodType; a site whose target type differs is rejected,
                // since invokeExact would fail on it later.
                if (!((CallSite) callSite).getTarget().type().equals(a[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                // Errors pass through unchanged, while any other Throwable from the bootstrap is
                // wrapped in BootstrapMethodError.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... a) {
            try {
                // Accepts only a bootstrap that takes a Lookup first and at least two parameters.
                // Its result then goes through an identity handle of the class in a[2], which
                // checks it against that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle transformer = MethodHandles.identity((Class<?>) a[2]);
                return transformer.invoke(bootstrap.invokeWithArguments(a));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                // A LinkageError already present as the cause is returned as it is.
                return (LinkageError) thrown.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(thrown.getMessage());
            // Later checks override earlier ones, so the specific error kind wins; any other
            // reflective failure stays IncompatibleClassChangeError.
            if (thrown instanceof IllegalAccessException) {
                e = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself.
            e.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            // The unchecked cast to T lets a checked exception escape without being declared. The
            // RuntimeException return type exists only so callers can write throw pass(x).
            throw (T) x;
        }
    }

	// Decodes the target class, method name and descriptor from the encoded data, keyed by the call site name.
	private static Object dx(MethodHandles.Lookup caller, String name, MethodType type, String encoded) {
		Exception err = null;
		int state = 0;
		while (state == 0) {
			MethodHandle target;
			try {
				// Set before any work, so the loop runs at most once and a caught exception leads
				// to the BootstrapMethodError after it.
				state = 2;
        char[] b = name.toCharArray();
        int[] key = {b[0] | b[1] << 16, b[2] | b[3] << 16, b[4] | b[5] << 16, b[6] | b[7] << 16 };
        int a, b1, c, d;
        a = b1 = c = d = 0;
        b = encoded.toCharArray();
        for (int i = 0, len = b.length; i < len; i++) {
            // Refreshing the four state words every eight chars gives each block of eight its own
            // mask values.
            if (i % 8 == 0) {

                for (int k = 0; k <= 47; k++) {
                    a += b1 + (b1 << 6 ^ b1 >> 8) + (key[k % 4] + k);
                    b1 += a + (a << 6 ^ a >> 8) + (key[k % 4] + k);
                    d += c + (c << 6 ^ c >> 8) + (key[k % 4] + k);
                    c += d + (d << 6 ^ d >> 8) + (key[k % 4] + k);
                }

            }
            switch (i % 8) {
                case 0:
                    b[i] = (char)(b[i] ^ b1 >> 16);
                    break;
                case 1:
                    b[i] = (char)(b[i] ^ a);
                    break;
                case 2:
                    b[i] = (char)(b[i] ^ c >> 16);
                    break;
                case 3:
                    b[i] = (char)(b[i] ^ d);
                    break;

                    case 4: b[i] = (char) (b[i] ^ b1 >> 16); break;
                    case 5: b[i] = (char) (b[i] ^ a); break;
                    case 6: b[i] = (char) (b[i] ^ c >> 16); break;
                    case 7: b[i] = (char) (b[i] ^ d); break;
                    default: break;
            }
        }
        // In the decoded chars, char 0 picks the lookup kind, char 1 gives the class name length,
        // and the class name starts at index 2.
        Class<?> declaringClass = Class.forName(new String(b, 2, b[1]));

        MethodHandle lookup;
        switch (b[0]) {
            
            case 184:
                lookup = caller.findStatic(declaringClass, new String(b, b[1] + 3, b[b[1] + 2]), MethodType.fromMethodDescriptorString(
                        new String(b, b[1] + b[b[1] + 2] + 3, b.length - (b[1] + b[b[1] + 2] + 3)), dT.class.getClassLoader()));
                break;
            
            default:
                lookup = caller.findVirtual(declaringClass, new String(b, b[1] + 3, b[b[1] + 2]), MethodType.fromMethodDescriptorString(
                        new String(b, b[1] + b[b[1] + 2] + 3, b.length - (b[1] + b[b[1] + 2] + 3)), dT.class.getClassLoader()));
                break;
        }
        target = lookup.asType(type);
			} catch (Exception e) {
				err = e;
				continue;
			}
			// A ConstantCallSite fixes the target for the life of the site, so the cached cell
			// never needs relinking.
			return new ConstantCallSite(target);
		}
		throw new BootstrapMethodError();
	}

}

/*
 * Map entry built by cr's iterator: it holds a boxed key and value, and setValue writes the new
 * value back through the map object that the iterator's owner holds. The entry keeps its own
 * current value d, which equals, hashCode, getValue and setValue all read or replace. hashCode and
 * the write-back run through call sites linked lazily by the bootstrap fW, each kept in one of
 * four Linkage$ slots and reused after the first call.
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

class cs implements Map.Entry {

    /**
     * Key, null when the iterator saw the sentinel key.
     */
    final Integer b;
    /**
     * Value at creation time; it is never changed afterwards, unlike d.
     */
    final Short a;
    /**
     * Current value: it starts as a and is replaced by every setValue call.
     */
    private Short d;
    /**
     * Iterator that made this entry; c.a.a is the map object passed to site$2.
     */
    final cr c;
    
    cs(cr iterator, Short value, Integer key) {
	this.c = iterator;
	this.a = value;
	this.b = key;
	this.d = this.a;
    }

    @Override
    public boolean equals(Object obj) {
	// Objects.equals lets the null key or value of a sentinel entry compare equal to another null;
	// only the key and the current value d are compared.
	return (obj instanceof Map.Entry) 
	    && java.util.Objects.equals(((Map.Entry)obj).getKey(), this.b)
	    && java.util.Objects.equals(((Map.Entry)obj).getValue(), this.d);
    }
    
    
    public Integer a() {
        return this.b;
    }
 
    public Short b() {
        return this.d;
    }

    @Override
    public int hashCode() {
        // The two int hashes are added with ordinary int wraparound; key and value each go through
        // their own linked site, slots 0 and 2.
        return site$0(this.b) + site$1(this.d);
    }

    public Short a(Short newValue) {
        // d changes before the write-back, so if site$2 throws, this entry already shows the new
        // value.
        this.d = newValue;
        // Returns whatever site$2 returns for the map object, key and new value.
        return site$2(this.c.a.a, this.b, newValue);
    }
    
    @Override
    public Object setValue(Object value) {
	// A non-Short argument throws ClassCastException here; null passes the cast.
	return a((Short) value);
    }

    @Override
    public Object getValue() {
	return b();
    }
    
    @Override
    public Object getKey() {
	return a();
    }

    // Decrypts the call site descriptor and resolves the target method handle.
    private static Object fW(MethodHandles.Lookup caller, String dummy, MethodType type, String value) {
        int i = 0;
        Object o = null;
        int state = 0;
        Exception e = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int k0 = 0;
                int k1 = 0;
                int k2 = 0;
                int k3 = 0;
                int[] key = new int[4];
                char[] seed = dummy.toCharArray();
                // The odd-index char fills the high 16 bits: chars 0x0003 and 0x0004 give
                // 0x00040003.
                key[0] = seed[1] << 16 | seed[0];
                key[1] = seed[3] << 16 | seed[2];
                key[2] = seed[5] << 16 | seed[4];
                key[3] = seed[7] << 16 | seed[6];
                char[] data = value.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        // The rounds continue from the previous block's k values rather than
                        // restarting at zero.
                        for (int round = 0; round <= 47; round++) {
                            k1 += k0 + (k0 << 6 ^ k0 >> 8) + (key[round % 4] + round);
                            k0 += k1 + (k1 << 6 ^ k1 >> 8) + (key[round % 4] + round);
                            k3 += k2 + (k2 << 6 ^ k2 >> 8) + (key[round % 4] + round);
                            k2 += k3 + (k3 << 6 ^ k3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Even positions take the high half of k0 or k2, and odd positions the low 16
                    // bits of k1 or k3.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (k0 >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (k1 ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (k2 >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (k3 ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (k0 >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (k1 ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (k2 >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (k3 ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // data[1] is the class-name length, and the name starts at index 2.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = caller.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), cs.class.getClassLoader()));
                        break;
                    default:
                        found = caller.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), cs.class.getClassLoader()));
                        break;
                }
                // A handle that cannot be adapted to the site's type throws, leading to
                // BootstrapMethodError.
                handle = found.asType(type);
            } catch (Exception failure) {
                e = failure;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = e;
        throw new BootstrapMethodError();
    }
    
    /**
     * Slot 0: links once with type (Object)int, then reuses the site; a linking error is stored
     * and rethrown on every call.
     */
    private static int site$0(Object key) {
        Linkage$ linker2 = Linkage$.cells.get(0);
	if (linker2 == null) {
	    try {
		linker2 = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
	    } catch (LinkageError error) {
		linker2 = Linkage$.keep(0, null, error);
	    }
	}

	try {
	    // The exact (Object)int type is required by invokeExact.
	    return (int)((CallSite) linker2.get()).getTarget().invokeExact(key);
	} catch (Throwable t) {
	    throw Linkage$.pass(t);
	}
    }
    
    /**
     * Bootstrap handle in slot 1, shared by all three sites; it looks up a static method of cs
     * with the type$0 shape.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) {
            try {
                linker = Linkage$.keep(1, MethodHandles.lookup()
                                                       .findStatic(cs.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                linker = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError error) {
                linker = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }
    
    private static MethodType type$0() {
        Class<?>[] ptypes = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class,
            String.class};
        return MethodType.methodType(Object.class, ptypes);
    }
    
    /**
     * (Object) returning int, used by both hash sites.
     */
    private static MethodType type$1() {
        Class<?>[] ptypes = new Class[] {Object.class};
        return MethodType.methodType(int.class, ptypes);
    }
    
    /**
     * Slot 2: same type as site$0 but linked as a separate call site.
     */
    private static int site$1(Object value) {
        Linkage$ linker2 = Linkage$.cells.get(2);
	if (linker2 == null) {
	    try {
		linker2 = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
	    } catch (LinkageError error) {
		linker2 = Linkage$.keep(2, null, error);
	    }
	}

	try {
	    return (int)((CallSite) linker2.get()).getTarget().invokeExact(value);
	} catch (Throwable t) {
	    throw Linkage$.pass(t);
	}
    }
    
    /**
     * Slot 3: write-back site typed (Object,Object,Object)Short, linked once and then reused.
     */
    private static Short site$2(Object map, Object key, Object value) {
        Linkage$ linker2 = Linkage$.cells.get(3);
	if (linker2 == null) {
	    try {
		linker2 = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
	    } catch (LinkageError error) {
		linker2 = Linkage$.keep(3, null, error);
	    }
	}

	try {
	    // All three arguments are passed as Object to match type$2 exactly.
	    return (Short)((CallSite) linker2.get()).getTarget().invokeExact(map, key, value);
	} catch (Throwable t) {
	    throw Linkage$.pass(t);
	}
    }    
    
    private static MethodType type$2() {
        Class<?>[] ptypes = new Class[] {Object.class, Object.class, Object.class};
        return MethodType.methodType(Short.class, ptypes);
    }

    // Lazily links call sites and caches the result or the linkage failure per slot.
    private static final class Linkage$ {
		    /**
		     * Four slots: 0 key hash, 1 bootstrap handle, 2 value hash, 3 write-back.
		     */
		    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(4);
		    final Object value;
		    final LinkageError error;

		    Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		    }

		    static Linkage$ keep(int cell, Object value, LinkageError error) {
			// The first result wins; a racing thread gets the stored entry, not its own.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		    }

		    Object get() {
			// A stored error is rethrown on each access, so linking is never retried.
			if (error != null) {
			    throw error;
			}
			return value;
		    }

		    static Object site(MethodHandle bootstrap, Object... args) {
			try {
			    Object obj = bootstrap.invokeWithArguments(args);
			    if (!(obj instanceof CallSite)) {
				throw new ClassCastException();
			    }
			    // args[2] holds the requested type, which the target must match exactly.
			    if (!((CallSite) obj).getTarget().type().equals(args[2])) {
				throw new WrongMethodTypeException();
			    }
			    return obj;
			} catch (Error error) {
			    throw error;
			} catch (Throwable t) {
			    throw new BootstrapMethodError(t);
			}
		    }

		    static Object constant(MethodHandle bootstrap, Object... args) {
			try {
			    // The bootstrap must take at least two parameters with a Lookup first, or a
			    // BootstrapMethodError is thrown.
			    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
				throw new BootstrapMethodError();
			    }
			    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
			    throw error;
			} catch (Throwable t) {
			    throw new BootstrapMethodError(t);
			}
		    }

		    static LinkageError failure(ReflectiveOperationException e) {
			// The cause is reused if it is already a LinkageError; otherwise the exception kind
			// picks the error type.
			if (e.getCause() instanceof LinkageError) {
			    return (LinkageError) e.getCause();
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
		    }

		    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// An erased generic cast throws t unchecked; callers write throw pass(t) to satisfy
			// the compiler.
			throw (T) t;
		    }
	    }
}

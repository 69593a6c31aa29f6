/*
 * Presents a set view of the Character-to-Double entries held by an R, where size reads a.b
 * directly and isEmpty, contains, remove and clear go through the static site$ helpers. Each
 * helper links a call site on first use by running lM on an encoded argument, then keeps the site,
 * or the LinkageError raised while linking it, in a Linkage$ cell. Later calls reuse that cell.
 * Adding entries is not supported.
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

class S extends AbstractSet {
	
	/**
	 * Backing map; a.b supplies the size and receives removals.
	 */
	final R a;

	
	@Override
	public Iterator<Map.Entry<Character, Double>> iterator() {
		return new T(this);
	}

	@Override	
	public int size() {
		// Size is read straight from a.b and not through a linked call site.
		return a.b.size();
	}

	@Override
	public boolean isEmpty() {
		return site$0(a);
	}

	@Override
	public boolean contains(Object o) {
		// Anything that is not a Map.Entry is never contained.
		if (o instanceof Map.Entry) {
			Object k = ((Map.Entry<?, ?>) o).getKey();
			Object v = ((Map.Entry<?, ?>) o).getValue();
			// Both parts must match: site$1 must report the key, and the site$3 result must equal
			// the entry value under Objects.equals, so a null value matches null. For example,
			// ('x', 2.0) is contained only when site$1 is true and site$3 returns 2.0.
			return site$1(a, k) && java.util.Objects.equals(site$3(a, k), v);
		}
		return false;
	}

	/**
	 * Throws for every argument; add forwards here after its cast.
	 */
	public boolean a(Map.Entry<Character, Double> key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object o) {
		// Reuses contains, so an entry is removed only when both its key and its value match; the
		// char that site$4 returns for the key is what a.b.i_ receives.
		if (contains(o)) {
			Character k = ((Map.Entry<Character, ?>) o).getKey();
			a.b.i_(site$4(a, k));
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
		site$5(a);
	}

    @Override
	public boolean add(Object o) {
		// A non-entry fails the cast with ClassCastException before a is reached.
		return a((Map.Entry<Character,Double>) o);
	}
	S(R map) {
		this.a = map;
	}

	// Bootstrap for the call sites below: decodes the owner class, member name and descriptor from the encoded argument.
	@SuppressWarnings("unused")
	private static Object lM(MethodHandles.Lookup lookup, String name, MethodType type, String className) {
		// The loop body runs once, since dirty is cleared at its start. On any exception, continue
		// re-tests the now-false flag, the loop exits and a BootstrapMethodError is thrown; the
		// caught exception stays in thrown and is not attached to it.
		boolean dirty = true;
		Exception thrown = null;
        while (dirty) {
        	MethodHandle handle;
        	try {
        		dirty = false;
					int v0 = 0;
					int v1 = 0;
					int v2 = 0;
					int v3 = 0;
					int[] keys = new int[4];
					char[] _name = name.toCharArray();
					// Packs the first eight chars of name into four ints, two chars each, with the
					// higher index in the high 16 bits. A name shorter than eight chars throws
					// here, and that exception is caught below.
					keys[0] = _name[1] << 16 | _name[0];
					keys[1] = _name[3] << 16 | _name[2];
					keys[2] = _name[5] << 16 | _name[4];
					keys[3] = _name[7] << 16 | _name[6];
					char[] classNameChars = className.toCharArray();
					// At every eighth char the state words v0 to v3 advance 48 rounds, mixing in
					// keys[j % 4] + j. Each char is then XORed with one state word, v0 and v2
					// shifted right 16 first; the compound assignment keeps only the low 16 bits.
					for (int i = 0; i < classNameChars.length; i++) {
						if (i % 8 == 0) {
							for (int j = 0; j <= 47; j++) {
								v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (keys[j % 4] + j);
								v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (keys[j % 4] + j);
								v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (keys[j % 4] + j);
								v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (keys[j % 4] + j);
							}
						}
						switch(i % 8) {
						case 0: classNameChars[i] ^= v0 >> 16; break;
						case 1: classNameChars[i] ^= v1; break;
						case 2: classNameChars[i] ^= v2 >> 16; break;
						case 3: classNameChars[i] ^= v3; break;
						case 4: classNameChars[i] ^= v0 >> 16; break;
						case 5: classNameChars[i] ^= v1; break;
						case 6: classNameChars[i] ^= v2 >> 16; break;
						case 7: classNameChars[i] ^= v3; break;
						}
					}
					// The transformed chars are laid out as follows: char 0 picks the lookup kind,
					// char 1 gives the length n of the owner class name starting at index 2, the
					// char at 2+n gives the member name length m, the name follows, and the rest
					// is a method descriptor.
					int bootstrapType = classNameChars[0];
					Class<?> ownerClass = Class.forName(new String(classNameChars, 2, classNameChars[1]));
					MethodHandle found;
					switch(bootstrapType) {
					case '\u00b8': found = lookup.findStatic(ownerClass, new String(classNameChars, 2 + classNameChars[1] + 1, classNameChars[2 + classNameChars[1]]), MethodType.fromMethodDescriptorString(new String(classNameChars, 2 + classNameChars[1] + 1 + classNameChars[2 + classNameChars[1]], classNameChars.length - (2 + classNameChars[1] + 1 + classNameChars[2 + classNameChars[1]])), S.class.getClassLoader())); break;
					default: found = lookup.findVirtual(ownerClass, new String(classNameChars, 2 + classNameChars[1] + 1, classNameChars[2 + classNameChars[1]]), MethodType.fromMethodDescriptorString(new String(classNameChars, 2 + classNameChars[1] + 1 + classNameChars[2 + classNameChars[1]], classNameChars.length - (2 + classNameChars[1] + 1 + classNameChars[2 + classNameChars[1]])), S.class.getClassLoader())); break;
					}
					// asType adapts the handle to the call site's type; an incompatible handle
					// throws, and that exception is caught.
					handle = found.asType(type);
	    		} catch (Exception e1) {
	    			thrown = e1;
	    			continue;
	    		}
	    		// A ConstantCallSite keeps this target for good, so the lookup runs once per site.
	    		return new ConstantCallSite(handle);
        	}
    		throw new BootstrapMethodError();
	}

    private static boolean site$0(Object map) {
    	// Cell 0 holds this site. The first call links it through the handle$0 bootstrap with type
    	// (Object)boolean. A LinkageError is cached too, so get rethrows it on every later call.
    	Linkage$ linked = Linkage$.cells.get(0);
    	if (linked == null) {
    		try {
    			linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
    		} catch (LinkageError error) {
    			linked = Linkage$.keep(0, null, error);
    		}
    	}
    	try {
    		// invokeExact needs the exact (Object)boolean type, and Linkage$.site has already
    		// checked that the target type matches. pass rethrows any throwable unchanged and
    		// unwrapped.
    		return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(map);
    	} catch (Throwable __ex) {
    		throw Linkage$.pass(__ex);
    	}
    }
    
    private static MethodHandle handle$0() {
    	// Cell 1 caches the handle for lM; a failed findStatic is turned into a LinkageError by
    	// failure and cached.
    	Linkage$ linked = Linkage$.cells.get(1);
    	if (linked == null) {
    		try {
    			linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(S.class, "", type$0()), null);
    		} catch (ReflectiveOperationException __ex2) {
    			linked = Linkage$.keep(1, null, Linkage$.failure(__ex2));
    		} catch (LinkageError __ex3) {
    			linked = Linkage$.keep(1, null, __ex3);
    		}
    	}
    	return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
    	// Mirrors lM's parameters and Object return, as findStatic requires.
    	Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    	return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
    	Class<?>[] parameters = {Object.class};
    	return MethodType.methodType(boolean.class, parameters);
    }

	    private static boolean site$1(Object map, Object key) {
    	// site$1 and site$2 share type$2 but use separate cells, 2 and 3, so each links its own
    	// site.
    	Linkage$ linked = Linkage$.cells.get(2);
    	if (linked == null) {
    		try {
    			linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
    		} catch (LinkageError error) {
    			linked = Linkage$.keep(2, null, error);
    		}
    	}
    	try {
    		return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(map, key);
    	} catch (Throwable __ex) {
    		throw Linkage$.pass(__ex);
    	}
    }

    private static MethodType type$2() {
    	Class<?>[] parameters = {Object.class, Object.class};
    	return MethodType.methodType(boolean.class, parameters);
    }
    
    
	    private static boolean site$2(Object object, Object value) {
    	Linkage$ linked = Linkage$.cells.get(3);
    	if (linked == null) {
    		try {
    			linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
    		} catch (LinkageError error) {
    			linked = Linkage$.keep(3, null, error);
    		}
    	}
    	try {
    		return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object, value);
    	} catch (Throwable __ex) {
    		throw Linkage$.pass(__ex);
    	}
    }
    
    
	    /**
	     * The target must return a boxed Double, matching type$3 exactly.
	     */
	    private static Double site$3(Object map, Object key) {
    	Linkage$ linked = Linkage$.cells.get(4);
    	if (linked == null) {
    		try {
    			linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
    		} catch (LinkageError error) {
    			linked = Linkage$.keep(4, null, error);
    		}
    	}
    	try {
    		return (Double) ((CallSite) linked.get()).getTarget().invokeExact(map, key);
    	} catch (Throwable __ex) {
    		throw Linkage$.pass(__ex);
    	}
    }

    private static MethodType type$3() {
    	Class<?>[] parameters = {Object.class, Object.class};
    	return MethodType.methodType(Double.class, parameters);
    }
    
    
	    private static char site$4(Object map, Object key) {
    	Linkage$ linked = Linkage$.cells.get(5);
    	if (linked == null) {
    		try {
    			linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
    		} catch (LinkageError error) {
    			linked = Linkage$.keep(5, null, error);
    		}
    	}
    	try {
    		// The char result is what remove passes to a.b.i_.
    		return (char) ((CallSite) linked.get()).getTarget().invokeExact(map, key);
    	} catch (Throwable __ex) {
    		throw Linkage$.pass(__ex);
    	}
    }

    private static MethodType type$4() {
    	Class<?>[] parameters = {Object.class, Object.class};
    	return MethodType.methodType(char.class, parameters);
    }
    
    
	    private static void site$5(Object map) {
    	Linkage$ linked = Linkage$.cells.get(6);
    	if (linked == null) {
    		try {
    			linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
    		} catch (LinkageError error) {
    			linked = Linkage$.keep(6, null, error);
    		}
    	}
    	try {
    		((CallSite) linked.get()).getTarget().invokeExact(map);
    	} catch (Throwable __ex) {
    		throw Linkage$.pass(__ex);
    	}
    }

    private static MethodType type$5() {
    	Class<?>[] parameters = {Object.class};
    	return MethodType.methodType(void.class, parameters);
    }
    
    
    // Caches each linked call site or bootstrap handle, or the error raised while linking it.
    private static final class Linkage$ {
    		/**
    		 * Seven slots: 0 and 2 to 6 hold call sites, and 1 holds the bootstrap handle.
    		 */
    		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    		final Object value;
    		final LinkageError error;
    		Linkage$(Object value, LinkageError error) { this.value = value; this.error = error; }
    		/**
    		 * compareAndSet lets the first writer win. Returning the cell's contents makes a
    		 * thread that loses a race use the winner's value or error.
    		 */
    		static Linkage$ keep(int i, Object value, LinkageError error) { cells.compareAndSet(i, null, new Linkage$(value, error)); return cells.get(i); }
    		/**
    		 * A cached error is thrown again on each use, not just on the first.
    		 */
    		Object get() { if (error != null) throw error; return value; }
    		/**
    		 * Rejects a bootstrap result that is not a CallSite, or whose target type differs from
    		 * args[2], the requested type. Errors pass through, and any other throwable is wrapped
    		 * in BootstrapMethodError.
    		 */
    		static Object site(MethodHandle bootstrap, Object ... args) { try { Object site = bootstrap.invokeWithArguments(args); if (!(site instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return site; } catch (Error t) { throw t; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
			/**
			 * Requires at least two bootstrap parameters with a Lookup first. The result goes
			 * through an identity handle of the class in args[2], which casts it to that class.
			 */
			static Object constant(MethodHandle bootstrap, Object ...args) {try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error t) { throw t; } catch (Throwable t) { throw new BootstrapMethodError(t); }}
			/**
			 * Maps a reflective exception to the matching linkage error, for example
			 * NoSuchMethodException to NoSuchMethodError. An existing LinkageError cause is
			 * returned as it is, and otherwise the cause or the exception itself is attached.
			 */
			static LinkageError failure(ReflectiveOperationException reflective) { if (reflective.getCause() instanceof LinkageError) return (LinkageError)reflective.getCause(); LinkageError l = new IncompatibleClassChangeError(reflective.getMessage()); if (reflective instanceof IllegalAccessException) l = new IllegalAccessError(reflective.getMessage()); if (reflective instanceof NoSuchMethodException) l = new NoSuchMethodError(reflective.getMessage()); if (reflective instanceof NoSuchFieldException) l = new NoSuchFieldError(reflective.getMessage()); l.initCause(reflective.getCause() == null ? reflective : reflective.getCause()); return l; }
			/**
			 * The cast to T is erased, so x is thrown unchanged with no checked-exception
			 * declaration. The RuntimeException return type lets callers write throw before the
			 * call.
			 */
			static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T)x; }
    }

}

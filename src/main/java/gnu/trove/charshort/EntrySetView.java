/*
 * Presents a map as a Set of Map.Entry objects that can be read, iterated, removed from and
 * cleared but not added to. size and remove use the map's b field directly, while the other map
 * operations go through private static helpers. Each helper links its call site on first use
 * through bootstrap and caches either the CallSite or the LinkageError in one slot of
 * CallSiteLink.cells, so later calls reuse it. remove relies on contains, and add is passed to
 * addEntry, which throws UnsupportedOperationException.
 */
package gnu.trove.charshort;

import gnu.trove.a.aZ;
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

public class EntrySetView extends AbstractSet {
	/**
	 * Backing map; every operation reads or changes it through this reference, so the view
	 * reflects the map's current contents.
	 */
	public final aX map;
	
	EntrySetView(aX map) {
		this.map = map;
	}

	@Override
	public int size() {
		return map.b.size();
	}

	@Override
	public boolean isEmpty() {
		return mapIsEmpty(map);
	}

	@Override
	public boolean contains(Object item) {
		if (item instanceof Map.Entry) {
			Object key = ((Map.Entry) item).getKey();
			Object value = ((Map.Entry) item).getValue();
			// An entry matches only when its key is present and the stored value equals the
			// entry's value by Objects.equals, so null on both sides counts as equal.
			return mapContainsKey(map, key) && java.util.Objects.equals(mapGetValue(map, key), value);
		} 
		return false;
	}

	@Override
	public Iterator<Map.Entry<Double, Short>> iterator() {
		return new aZ(this);
	}
	
	public boolean addEntry(Map.Entry<Double, Short> item) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object item) {
		boolean removed = false;
		// Calling contains first ensures item is a Map.Entry before the casts below. The map
		// changes only when the exact key and value pairing is present, so an entry with the right
		// key but another value returns false.
		if (contains(item)) {
			Double key = (Double) ((Map.Entry) item).getKey();
			// The boxed key is turned into a primitive double by the linked unboxKey helper before
			// it is passed to z_ on the map's b field.
			map.b.z_(unboxKey(map, key));
			removed = true;
		}
		return removed;
	}

	@Override
	public boolean addAll(Collection collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		mapClear(map);
	}
	
	@Override
	public boolean add(Object entry) {
		// The cast is unchecked, so it is not verified at run time; any object reaches addEntry,
		// which as written throws UnsupportedOperationException.
		return addEntry((Map.Entry<Double, Short>) entry);
	}
	
	
	// Decodes the target descriptor in info with a key built from name and links to the static or virtual method it names.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
		MethodHandle method;
		try {
			int d = 0;
			int n = 0;
			int a = 0;
			int m = 0;
			// The first eight chars of name are packed in pairs into four ints, with the
			// odd-indexed char in the high 16 bits.
			int[] key = new int[4];
			char[] keyChars = name.toCharArray();
			key[0] = keyChars[1] << 16 | keyChars[0];
			key[1] = keyChars[3] << 16 | keyChars[2];
			key[2] = keyChars[5] << 16 | keyChars[4];
			key[3] = keyChars[7] << 16 | keyChars[6];
			char[] code = info.toCharArray();
			for (int i = 0; i < code.length; i++) {
				// Every eight chars, the running ints d, n, a and m are stirred for 48 more rounds
				// with the key words. State carries across blocks rather than being reset.
				if (i % 8 == 0) {
					for (int j = 0; j <= 47; j++) {
						n += d + (d << 6 ^ d >> 8) + (key[j % 4] + j);
						d += n + (n << 6 ^ n >> 8) + (key[j % 4] + j);
						m += a + (a << 6 ^ a >> 8) + (key[j % 4] + j);
						a += m + (m << 6 ^ m >> 8) + (key[j % 4] + j);
					}
				}
				// Positions 0 and 4 XOR with the high half of d, positions 2 and 6 with the high
				// half of a, and the odd positions with n or m. The compound assignment narrows
				// each result back to char.
				switch (i % 8) {
					case 0 : 
						code[i] ^= (d >> 16);
						break;
					case 1 :
						code[i] ^= n;
						break;
					case 2 : 
						code[i] ^= (a >> 16);
						break;
					case 3 : 
						code[i] ^= m;
						break;
					case 4 : 
						code[i] ^= (d >> 16);
						break;
					case 5 :
						code[i] ^= n;
						break;
					case 6 : 
						code[i] ^= (a >> 16);
						break;
					case 7 : 
						code[i] ^= m;
						break;
					default :
						break;
				}
			}
			// The result is read as follows: code[0] is a selector, code[1] is the class-name
			// length L, and the class name starts at index 2. The method-name length sits at L+2,
			// the name starts at L+3, and the descriptor fills the rest. For example, L = 5 puts
			// the name length at index 7 and the name from index 8.
			Class<?> target = Class.forName(new String(code, 2, code[1]));
			// A selector value of 184 resolves a static method; any other value resolves a virtual
			// method on the target class.
			switch (code[0]) {
				case 184 :
					method = lookup.findStatic(target, new String(code, code[1] + 3, code[code[1] + 2]),
						MethodType.fromMethodDescriptorString
							(new String(code, code[1] + code[code[1] + 2] + 3, code.length - (code[1] + code[code[1] + 2] + 3)),
							 EntrySetView.class.getClassLoader()));
					break;
				default :
					method = lookup.findVirtual(target, new String(code, code[1] + 3, code[code[1] + 2]),
						MethodType.fromMethodDescriptorString
							(new String(code, code[1] + code[code[1] + 2] + 3, code.length - (code[1] + code[code[1] + 2] + 3)),
							 EntrySetView.class.getClassLoader()));
					break;
			}
			// asType adapts the found handle to the requested type, so callers can use invokeExact
			// with Object parameters. An adaptation that cannot be made throws, and the catch
			// turns it into a BootstrapMethodError.
			method = method.asType(type);
		} catch (Exception e) {
			// Any failure in decoding, class loading, lookup or adaptation is reported as a
			// BootstrapMethodError that carries no cause.
			throw new BootstrapMethodError();
		}
		// A ConstantCallSite fixes the target permanently, so resolution runs once for each cached
		// slot.
		return new ConstantCallSite(method);
	}

	
	private static boolean mapIsEmpty(Object arg1) {
		// Slot 0 caches this helper's call site, and null means it is not linked yet. Two racing
		// threads may both link, but keep stores only the first result and both use it.
		CallSiteLink result = CallSiteLink.cells.get(0);
		if (result == null) {
			try {
				result = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), 
				                               MethodHandles.lookup(), "", mapIsEmptyType(), ""), null);
			} catch (LinkageError error) {
				// Caching the LinkageError makes every later call rethrow that same error instead
				// of retrying linkage.
				result = CallSiteLink.keep(0, null, error);
			}
		} 
			
		try {
			return (boolean) ((CallSite) result.get()).getTarget().invokeExact(arg1);
		} catch (Throwable t) {
			// pass rethrows the throwable unchanged, whether it is checked or not, without
			// wrapping it.
			throw CallSiteLink.pass(t);
		}
	}
	
	
	private static MethodHandle bootstrapHandle() {
		// Slot 1 holds a handle to a static method of this class with bootstrap's shape, shared by
		// every helper that links a call site.
		CallSiteLink result = CallSiteLink.cells.get(1);
		if (result == null) {
			try {
				result = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(EntrySetView.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective failures are converted into matching LinkageError subclasses so that
				// get can throw the cached error.
				result = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
			} catch (LinkageError error) {
				result = CallSiteLink.keep(1, null, error);
			}
		} 
			
		return (MethodHandle) result.get();
	}
	
	
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
	}
	
	
	private static MethodType mapIsEmptyType() {
		return MethodType.methodType(boolean.class, new Class<?>[] {Object.class});
	}
	
	
	private static boolean mapContainsKey(Object arg1, Object arg2) {
		// Slot 2 follows the same link-once pattern, with a two-argument boolean type.
		CallSiteLink result = CallSiteLink.cells.get(2);
		if (result == null) {
			try {
				result = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), 
				                               MethodHandles.lookup(), "", pairBooleanType(), ""), null);
			} catch (LinkageError error) {
				result = CallSiteLink.keep(2, null, error);
			}
		} 
			
		try {
			return (boolean) ((CallSite) result.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t) {
			throw CallSiteLink.pass(t);
		}
	}
	
	
	private static MethodType pairBooleanType() {
		return MethodType.methodType(boolean.class, new Class<?>[] {Object.class, Object.class});
	}
	
	
	private static boolean valuesEqual(Object arg1, Object arg2) {
		// Slot 3 uses the same type as slot 2 but has its own cell, so the two resolve and cache
		// independently.
		CallSiteLink result = CallSiteLink.cells.get(3);
		if (result == null) {
			try {
				result = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), 
				                               MethodHandles.lookup(), "", pairBooleanType(), ""), null);
			} catch (LinkageError error) {
				result = CallSiteLink.keep(3, null, error);
			}
		} 
			
		try {
			return (boolean) ((CallSite) result.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t) {
			throw CallSiteLink.pass(t);
		}
	}
	
	
	private static Short mapGetValue(Object arg1, Object arg2) {
		CallSiteLink result = CallSiteLink.cells.get(4);
		if (result == null) {
			try {
				result = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), 
				                               MethodHandles.lookup(), "", pairShortType(), ""), null);
			} catch (LinkageError error) {
				result = CallSiteLink.keep(4, null, error);
			}
		} 
			
		try {
			// The boxed Short is returned as is; contains compares it with Objects.equals, so no
			// unboxing happens there.
			return (Short) ((CallSite) result.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t) {
			throw CallSiteLink.pass(t);
		}
	}
	
	
	private static MethodType pairShortType() {
		return MethodType.methodType(Short.class, new Class<?>[] {Object.class, Object.class});
	}
	
	
	private static double unboxKey(Object arg1, Object arg2) {
		CallSiteLink result = CallSiteLink.cells.get(5);
		if (result == null) {
			try {
				result = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), 
				                               MethodHandles.lookup(), "", pairDoubleType(), ""), null);
			} catch (LinkageError error) {
				result = CallSiteLink.keep(5, null, error);
			}
		} 
			
		try {
			// The exact primitive double return type must match pairDoubleType for invokeExact to
			// succeed.
			return (double) ((CallSite) result.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t) {
			throw CallSiteLink.pass(t);
		}
	}
	
	
	private static MethodType pairDoubleType() {
		return MethodType.methodType(double.class, new Class<?>[] {Object.class, Object.class});
	}
	
	
	private static void mapClear(Object arg1) {
		CallSiteLink result = CallSiteLink.cells.get(6);
		if (result == null) {
			try {
				result = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), 
				                               MethodHandles.lookup(), "", clearType(), ""), null);
			} catch (LinkageError error) {
				result = CallSiteLink.keep(6, null, error);
			}
		} 
			
		// The target returns void, so invokeExact is used as a statement to match clearType.
		try {
			((CallSite) result.get()).getTarget().invokeExact(arg1);
		} catch (Throwable t) {
			throw CallSiteLink.pass(t);
		}
	}
	
	
	private static MethodType clearType() {
		return MethodType.methodType(void.class, new Class<?>[] {Object.class});
	}
	
	
	
	/**
	 * Holds either a linked value or the LinkageError from linking it; each slot keeps one
	 * immutable instance.
	 */
	private static final class CallSiteLink {
		/**
		 * Seven slots, indexed 0 to 6 by the helpers above; slot 1 holds the bootstrap handle and
		 * the others hold call sites.
		 */
		final static AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;
		
		CallSiteLink(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		static CallSiteLink keep(int i, Object value, LinkageError error) {
			// compareAndSet from null lets only the first writer win. Reading the slot afterwards
			// returns the winning instance even if this thread lost the race.
			cells.compareAndSet(i, null, new CallSiteLink(value, error));
			return cells.get(i);
		}
		
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		
		static Object site(MethodHandle handle, Object... args) {
			try {
				// The arguments are lookup, name, type and info, so args[2] is the requested
				// MethodType that the returned site's target must match exactly.
				Object result = handle.invokeWithArguments(args);
				if (!(result instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		
		static Object constant(MethodHandle handle, Object... args) {
			try {
				// A handle with fewer than two parameters, or with a first parameter other than
				// Lookup, is rejected before it is invoked.
				if ((handle.type().parameterCount() < 2) || (handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				// Passing the result through an identity handle of the class in args[2] casts it
				// to that class.
				return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			// IncompatibleClassChangeError is the default; the later checks replace it for access,
			// method and field failures.
			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				result = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(e.getMessage());
			}
			// The original exception, or its own cause if it has one, is attached for diagnosis.
			result.initCause((e.getCause() == null) ? e : e.getCause());
			return result;
		}
		
		/**
		 * The generic T lets a checked Throwable escape without a throws clause. The
		 * RuntimeException return type lets callers write throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}
}

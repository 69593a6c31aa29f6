/*
 * Presents a set of Map.Entry<Integer, Float> that keeps no entries itself and works through the
 * object in field a: size reads a.b.size(), while emptiness, key tests, value reads, removal and
 * clearing go through method handles linked on first use. Each such call takes its slot from a
 * shared seven-slot cache and, if the slot is empty, links it through the private bootstrap
 * method. That method decodes a target class, method name and descriptor from encoded strings and
 * binds them into a constant call site. Linking errors are cached and rethrown on every later
 * call, and additions are rejected.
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

class bX extends AbstractSet {
	
	/**
	 * Every operation reads or changes state through this reference, so the set has no storage of
	 * its own.
	 */
	final bW a;
	
	bX(bW map) {
		this.a = map;
	}
	
	@Override
	public int size() {
		return a.b.size();
	}
	
	@Override
	public boolean isEmpty() {
		return callIsEmpty(a);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean contains(Object o) {
		// An entry counts only if its key is present and the stored value equals its value under
		// Objects.equals, so null values compare without throwing; anything that is not a
		// Map.Entry is simply absent.
		if(o instanceof Map.Entry) {
			Object k = ((Map.Entry) o).getKey();
			Object v = ((Map.Entry) o).getValue();
			return callContainsKey(a, k) && java.util.Objects.equals(callGet(a, k), v);
		}
		return false;
	}
	
	@Override
	public Iterator<Map.Entry<Integer, Float>> iterator() {
		return new bY(this);
	}
	
	/**
	 * The target of add; it always throws, so the set cannot grow through this view.
	 */
	public boolean a(Map.Entry<Integer, Float> e) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean remove(Object o) {
		boolean modified = false;
		// contains runs first, so a key whose stored value differs from the entry's value is left
		// in place and false is returned.
		if(contains(o)) {
			Integer k = (Integer) ((Map.Entry) o).getKey();
			a.b.k_(callRemoveKey(a, k));
			modified = true;
		}
		return modified;
	}
	
	@Override
	public boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void clear() {
		callClear(a);
	}

	@Override
	public boolean add(Object obj) {
		// The cast runs before a(...), so a non-entry argument fails with ClassCastException
		// instead of UnsupportedOperationException.
		return a((Map.Entry) obj);
	}
	
	// Decodes the target class, method name and descriptor from desc, keyed by name, and links it.
	private static Object bootstrap(MethodHandles.Lookup l, String name, MethodType type, String desc) {
		// Packs the first eight chars of name into four ints, two chars each with the odd-indexed
		// char in the high half; a name shorter than eight chars throws here.
		int[] key = new int[4];
		char[] str = name.toCharArray();
		key[0] = (str[1] << 16) | str[0];
		key[1] = (str[3] << 16) | str[2];
		key[2] = (str[5] << 16) | str[4];
		key[3] = (str[7] << 16) | str[6];
		str = desc.toCharArray();
		int l0 = 0, l1 = 0, r0 = 0, r1 = 0;
		for(int i = 0, m = str.length; i < m; ++i) {
			// Every eight chars the four running ints are stirred again for 48 rounds, so each
			// block of eight uses fresh mask values.
			if(i % 8 == 0) {
				for(int j = 0; j <= 47; ++j) {
					l1 += (l0 + (l0 << 6 ^ l0 >> 8)) + (key[j%4] + j); l0 += (l1 + (l1 << 6 ^ l1 >> 8)) + (key[j%4] + j);
					r1 += (r0 + (r0 << 6 ^ r0 >> 8)) + (key[j%4] + j); r0 += (r1 + (r1 << 6 ^ r1 >> 8)) + (key[j%4] + j);
				}
			}
			switch(i % 8) {
				// Positions cycle through the high half of l0 and r0 and the low 16 bits of l1 and
				// r1, each XORed into one char.
				case 0: str[i] = (char)(l0 >> 16 ^ str[i]); break;
				case 1: str[i] = (char)(l1 ^ str[i]); break;
				case 2: str[i] = (char)(r0 >> 16 ^ str[i]); break;
				case 3: str[i] = (char)(r1 ^ str[i]); break;
				case 4: str[i] = (char)(l0 >> 16 ^ str[i]); break;
				case 5: str[i] = (char)(l1 ^ str[i]); break;
				case 6: str[i] = (char)(r0 >> 16 ^ str[i]); break;
				case 7: str[i] = (char)(r1 ^ str[i]); break;
			}
		}
		Exception error = null;
		try {
			// Decoded layout: char 1 is the owner name length, with the name starting at index 2;
			// e.g. with str[1] = 5 the owner is chars 2 to 6, char 7 holds the method name length
			// n, the name starts at 8 and the descriptor runs from 8 + n to the end.
			Class<?> owner = Class.forName(new String(str, 2, str[1]));
			MethodHandle mh;
			// One specific value of the first decoded char selects a static lookup; any other
			// value selects a virtual one.
			switch(str[0]) {
				case '\u00b8':
					mh = l.findStatic(owner, new String(str, str[1]+3, str[str[1]+2]), MethodType.fromMethodDescriptorString(new String(str, str[1]+str[str[1]+2]+3, str.length-(str[1]+str[str[1]+2]+3)), bX.class.getClassLoader()));
					break;
				default:
					mh = l.findVirtual(owner, new String(str, str[1]+3, str[str[1]+2]), MethodType.fromMethodDescriptorString(new String(str, str[1]+str[str[1]+2]+3, str.length-(str[1]+str[str[1]+2]+3)), bX.class.getClassLoader()));
					break;
			}
			// asType adapts the found handle to the requested type, so callers can invoke it with
			// Object arguments; an incompatible type throws and is caught below.
			return new ConstantCallSite(mh.asType(type));
		} catch(Exception e) {
			error = e;
		}
		// Any failure in decoding, class loading or lookup ends as this BootstrapMethodError.
		throw new BootstrapMethodError();
	}
	
	private static boolean callIsEmpty(Object p0) {
		// Slot 0 is linked on the first call only; later calls reuse the cached site or rethrow
		// its cached LinkageError.
		CallSiteCache c = CallSiteCache.cells.get(0);
		if(c == null) try {
			c = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
		} catch(LinkageError e) {
			c = CallSiteCache.keep(0, null, e);
		}
		try {
			// invokeExact needs the call shape (Object)boolean to match isEmptyType exactly, which
			// site() checked at link time.
			return (boolean)((CallSite)c.get()).getTarget().invokeExact(p0);
		} catch(final Throwable e) {
			throw CallSiteCache.pass(e);
		}
	}
	
	private static MethodHandle bootstrapHandle() {
		// Slot 1 holds the bootstrap handle itself; reflective failures are turned into the
		// matching LinkageError so they can be cached like the others.
		CallSiteCache c = CallSiteCache.cells.get(1);
		if(c == null) try {
			c = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(bX.class, "", bootstrapType()), null);
		} catch(ReflectiveOperationException e) {
			c = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
		} catch(LinkageError e) {
			c = CallSiteCache.keep(1, null, e);
		}
		return (MethodHandle)c.get();
	}
	
	private static MethodType bootstrapType() {
		Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, types);
	}
	
	/**
	 * Must stay equal to the shape of the invokeExact call in callIsEmpty, or site() rejects the
	 * linked target.
	 */
	private static MethodType isEmptyType() {
		Class<?>[] types = {Object.class};
		return MethodType.methodType(boolean.class, types);
	}
	
	private static boolean callContainsKey(Object p0, Object p1) {
		// Slot 2 uses the same (Object, Object)boolean type as slot 3, but each slot links and
		// caches its own site.
		CallSiteCache c = CallSiteCache.cells.get(2);
		if(c == null) try {
			c = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectBooleanType(), ""), null);
		} catch(LinkageError e) {
			c = CallSiteCache.keep(2, null, e);
		}
		try {
			return (boolean)((CallSite)c.get()).getTarget().invokeExact(p0, p1);
		} catch(final Throwable e) {
			throw CallSiteCache.pass(e);
		}
	}
	
	private static MethodType twoObjectBooleanType() {
		Class<?>[] types = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, types);
	}
	
	private static boolean callValueEquals(Object p0, Object p1) {
		CallSiteCache c = CallSiteCache.cells.get(3);
		if(c == null) try {
			c = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectBooleanType(), ""), null);
		} catch(LinkageError e) {
			c = CallSiteCache.keep(3, null, e);
		}
		try {
			return (boolean)((CallSite)c.get()).getTarget().invokeExact(p0, p1);
		} catch(final Throwable e) {
			throw CallSiteCache.pass(e);
		}
	}
	
	private static Float callGet(Object p0, Object p1) {
		// Slot 4 returns a Float, which contains compares against the entry's value.
		CallSiteCache c = CallSiteCache.cells.get(4);
		if(c == null) try {
			c = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", getType(), ""), null);
		} catch(LinkageError e) {
			c = CallSiteCache.keep(4, null, e);
		}
		try {
			return (Float)((CallSite)c.get()).getTarget().invokeExact(p0, p1);
		} catch(final Throwable e) {
			throw CallSiteCache.pass(e);
		}
	}
	
	private static MethodType getType() {
		Class<?>[] types = {Object.class, Object.class};
		return MethodType.methodType(Float.class, types);
	}
	
	private static int callRemoveKey(Object p0, Object p1) {
		// Slot 5 returns an int, which remove passes on to a.b.k_.
		CallSiteCache c = CallSiteCache.cells.get(5);
		if(c == null) try {
			c = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", removeType(), ""), null);
		} catch(LinkageError e) {
			c = CallSiteCache.keep(5, null, e);
		}
		try {
			return (int)((CallSite)c.get()).getTarget().invokeExact(p0, p1);
		} catch(final Throwable e) {
			throw CallSiteCache.pass(e);
		}
	}
	
	private static MethodType removeType() {
		Class<?>[] types = {Object.class, Object.class};
		return MethodType.methodType(int.class, types);
	}
	
	private static void callClear(Object p0) {
		// Slot 6 returns nothing, so the invokeExact result is not cast.
		CallSiteCache c = CallSiteCache.cells.get(6);
		if(c == null) try {
			c = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
		} catch(LinkageError e) {
			c = CallSiteCache.keep(6, null, e);
		}
		try {
			((CallSite)c.get()).getTarget().invokeExact(p0);
		} catch(final Throwable e) {
			throw CallSiteCache.pass(e);
		}
	}
	
	private static MethodType clearType() {
		Class<?>[] types = {Object.class};
		return MethodType.methodType(void.class, types);
	}
	
	// Holds each lazily linked call site or handle, or the error raised while linking it.
	private static final class CallSiteCache {
		
		/**
		 * One cell per linked call: indexes 0 to 6 match the slot numbers used by the methods
		 * above.
		 */
		final static AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(7);
		
		final Object value;
		final LinkageError error;
		
		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		static CallSiteCache keep(int index, Object value, LinkageError error) {
			// Only the first writer's result is stored; a thread that loses the race gets the
			// winner's entry, so all callers share one site or one error.
			cells.compareAndSet(index, null, new CallSiteCache(value, error));
			return cells.get(index);
		}

		Object get() {
			// A slot that failed to link rethrows the same error on every use instead of retrying.
			if(error != null) {
				throw error;
			}
			return value;
		}
		
		static Object site(MethodHandle site, Object... arguments) {
			Object result;
			try {
				result = site.invokeWithArguments(arguments);
				if(!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the MethodType requested by the caller; a target of any other
				// type is refused so the later invokeExact cannot mismatch.
				if(!((CallSite)result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
			} catch(Error e) {
				throw e;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
			return result;
		}
		
		static Object constant(MethodHandle bsm, Object... arguments) {
			try {
				if(bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class)arguments[2]).invoke(bsm.invokeWithArguments(arguments));
			} catch(Error e) {
				throw e;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		
		static LinkageError failure(ReflectiveOperationException e) {
			// A cause that is already a LinkageError is returned as it is; otherwise the exception
			// type picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
			// IncompatibleClassChangeError as the default.
			if(e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}
			LinkageError t = new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException) {
				t = new IllegalAccessError(e.getMessage());
			}
			if(e instanceof NoSuchMethodException) {
				t = new NoSuchMethodError(e.getMessage());
			}
			if(e instanceof NoSuchFieldException) {
				t = new NoSuchFieldError(e.getMessage());
			}
			t.initCause(e.getCause() == null ? e : e.getCause());
			return t;
		}
		
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			// The unchecked cast to T is erased, so any Throwable, checked or not, is rethrown
			// unwrapped; the RuntimeException return type lets callers write throw pass(e).
			throw (T) t;
		}
	}
}

/*
 * Adapts a w instance, held in field b, to java.util.Map with java.lang.Double keys, turning each
 * boxed key into a primitive double before delegating to b and mapping a null key to the value of
 * b.bD_(). Converting between Double and double goes through three private helpers that each link
 * a call site on first use through a bootstrap handle and then reuse it. CallSiteLinker holds
 * those call sites and the bootstrap handle in four atomic slots together with any linkage
 * failure, so every later call either reuses the cached target or rethrows the same error.
 * Serialization writes one leading byte and then b, and reading consumes them in that order.
 */
package gnu.trove.charshort;

import gnu.trove.f.w;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Wrapper class to make a gnu.trove.f.w implement
 * the java.util.Map interface.
 */
public class aR<V> extends AbstractMap
    implements Externalizable, Cloneable, Map
{
	static final long a = 1L;
	
	/**
	 * Every Map operation reads this field without a null check, so the no-argument constructor
	 * leaves it null until readExternal fills it.
	 */
	protected w<V> b;

	/**
	 * Creates a wrapper that exposes the functionality of
	 * a gnu.trove.f.w as a java.util.Map.
	 * Note that with the adapter the additional Map interface methods
	 * that are not provided by the gnu.trove.f.w will be
	 * implemented by a AbstractMap.
	 */
	public aR() {
		super();
	}

	/**
	 * Creates a wrapper that exposes the functionality of
	 * a gnu.trove.f.w as a java.util.Map.
	 * Note that with the adapter the additional Map interface methods
	 * that are not provided by the gnu.trove.f.w will be
	 * implemented by a AbstractMap.
	 */
	public aR(w<V> b) {
		super();
		this.b = b;
	}

	public w<V> a() {
		return b;
	}

	public V a(java.lang.Double key, V value) {
		double k;
		// A null key is stored under the key b.bD_() returns rather than being rejected.
		if (key == null) {
			k = b.bD_();
		}
		else {
			k = a(key);
		}
		return b.a(k, value);
	}

	public V get(Object key) {
		double k;
		if (key == null) {
			k = b.bD_();
		}
		else {
			// Keys that are not Double cannot be present, so the lookup returns null without
			// calling b.
			if (key instanceof java.lang.Double) {
				k = a((java.lang.Double)key);
			}
			else {
				return null;
			}
		}
		return (V)b.b(k);
	}

	public void clear() {
		b.clear();
	}

	public V remove(Object key) {
		double k;
		if (key == null) {
			k = b.bD_();
		}
		else {
			if (key instanceof java.lang.Double) {
				k = a((java.lang.Double)key);
			}
			else {
				return null;
			}
		}
		// Like get, a non-Double key returns null and leaves b unchanged.
		V removed = (V)b.c(k);
		return removed;
	}

	public Set<java.util.Map.Entry<java.lang.Double,V>> entrySet() {
		return new aS(this);
	}

	public boolean containsValue(Object val) {
		return b.a(val);
	}

	public boolean containsKey(Object key) {
		if (key == null) {
			return b.y_(b.bD_());
		}
		// The instanceof test runs first, so a key of another type returns false and is never
		// unboxed.
		return ((key instanceof java.lang.Double) && b.y_(containsKeyUnbox((java.lang.Double)key)));
	}

	public int size() {
		return b.size();
	}

	public boolean isEmpty() {
		return (size() == 0);
	}

	public void putAll(Map map) {
		Iterator<Map.Entry> it = map.entrySet().iterator();
		// The loop counts down from map.size() and does not check hasNext, so it relies on the
		// entry iterator yielding exactly size() entries; a non-Double key fails the cast with a
		// ClassCastException.
		for (int i = map.size(); i-- > 0;) {
			Map.Entry e = (Map.Entry)it.next();
			a((Double)e.getKey(), (V)e.getValue());
		}
	}

	protected java.lang.Double a(double k) {
		return boxDouble(k);
	}

	protected double a(java.lang.Double key) {
		return unboxDouble(key);
	}

	public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // The leading byte is read and discarded; it must stay before readObject to match the
        // order writeExternal writes.
        in.readByte();
        b = (w<V>)in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeByte( 0 );
        out.writeObject( b );
    }

    public Object put(Object key, Object value) {
        // A key that is not a Double fails the cast here with a ClassCastException instead of
        // being ignored.
        return a((java.lang.Double)key, (V) value);
    }
	
	// Decodes the encrypted target descriptor in info (keyed by name) and links it as a constant call site.
	private static Object BS(java.lang.invoke.MethodHandles.Lookup lookup, String name, MethodType type, String info)
	{
		
		// op is set to 2 before any work, so a caught exception ends the loop after one pass and
		// the method throws BootstrapMethodError instead of retrying.
		int op = 0;
		MethodHandle handle = null;
		Exception failed = null;
		while (op == 0)
		{
			try
			{
				op = 2;
				int k0, k1, k2, k3, keys[];
				k0 = k1 = k2 = k3 = 0;
				keys = new int[4];
				char[] tmp = name.toCharArray();
				// The four key words come from the first eight chars of name, two per int; a
				// shorter name throws inside the try and leads to BootstrapMethodError.
				keys[0] = tmp[1] << 16 | tmp[0];
				keys[1] = tmp[3] << 16 | tmp[2];
				keys[2] = tmp[5] << 16 | tmp[4];
				keys[3] = tmp[7] << 16 | tmp[6];
				char data[] = info.toCharArray();
				int size = data.length;
				for(int j = 0; j < size; j++)
				{
					// Every eight chars the four accumulators are stirred for 48 more rounds, so
					// the mask for a position depends on how many blocks came before it.
					if (j % 8 == 0)
					{
						for(int i = 0; i <= 47; i++)
						{
							k1+= k0 + (k0 << 6 ^ k0 >> 8) + (keys[i % 4] + i);
							k0+= k1 + (k1 << 6 ^ k1 >> 8) + (keys[i % 4] + i);
							k3+= k2 + (k2 << 6 ^ k2 >> 8) + (keys[i % 4] + i);
							k2+= k3 + (k3 << 6 ^ k3 >> 8) + (keys[i % 4] + i);
						}
					}
					
					// Even positions in a block take the high 16 bits of k0 or k2 and odd
					// positions the low bits of k1 or k3, which are truncated by the char compound
					// assignment.
					switch(j % 8)
					{
						case 0:
							data[j]^= (k0 >> 16);
							break;
						case 1:
							data[j]^= k1;
							break;
						case 2:
							data[j]^= (k2 >> 16);
							break;
						case 3:
							data[j]^= k3;
							break;
						case 4:
							data[j]^= (k0 >> 16);
							break;
						case 5:
							data[j]^= k1;
							break;
						case 6:
							data[j]^= (k2 >> 16);
							break;
						case 7:
							data[j]^= k3;
							break;
					}
				}
				// In the decoded array, data[1] is the owner class name length and the name starts
				// at index 2; the method name length follows it, then the name, and the rest is
				// the method descriptor.
				Class owner = Class.forName(new String(data, 2, data[1]));
				// The first decoded char picks a static lookup for one value and a virtual lookup
				// for every other value.
				switch(data[0])
				{
					case '\u00b8':
						handle = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
								aR.class.getClassLoader()));
						break;
					default:
						handle = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
								aR.class.getClassLoader()));
						break;
				}
				// asType adapts the found handle to the call site's requested type, so a mismatch
				// that cannot be converted throws and becomes BootstrapMethodError.
				handle = handle.asType(type);
			}
			catch(Exception e)
			{
				failed = e;
				continue;
			}
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	private static double containsKeyUnbox(Object arg0) {
		MethodHandle targetHandle;
		// Slot 0 caches this call site; when two threads race, keep lets only the first stored
		// result survive, and both use it.
		CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(
						0,
						CallSiteLinker.site
						(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								unboxType(),
								""
						),
						null
				);
			} catch (LinkageError e) {
				// A linkage failure is cached as well, so every later call rethrows the same error
				// without trying to link again.
				callSiteLinker = CallSiteLinker.keep(0, null, e);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteLinker.get();
			targetHandle = callSite.getTarget();
			return ((double) targetHandle.invokeExact(arg0));
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 holds the bootstrap handle, which the three conversion helpers share, so the
		// lookup runs at most once and its outcome is reused.
		CallSiteLinker siteLinker = CallSiteLinker.cells.get(1);
		if (siteLinker == null) {
			MethodHandle bootstrapMethod;
			try {
				// This looks up a static method of aR whose type is (Lookup, String, MethodType,
				// String) returning Object, matching the shape of a bootstrap method.
				bootstrapMethod = MethodHandles
						.lookup()
						.findStatic(
								aR.class,
								"",
								bootstrapMethodType()
						);
				siteLinker = CallSiteLinker.keep(1, bootstrapMethod, null);
			} catch (ReflectiveOperationException e) {
				siteLinker = CallSiteLinker.keep(
						1,
						null,
						CallSiteLinker.failure(e)
				);
			} catch (LinkageError e) {
				siteLinker = CallSiteLinker.keep(1, null, e);
			}
		}
		return ((MethodHandle) siteLinker.get());
	}

	private static MethodType bootstrapMethodType() {
		Class<?>[] parameters = new Class<?>[4];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		parameters[3] = String.class;
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType unboxType() {
		Class<?>[] parameters = new Class<?>[1];
		parameters[0] = Object.class;
		return MethodType.methodType(double.class, parameters);
	}

	private static Double boxDouble(double arg0) {
		MethodHandle targetHandle;
		// Slot 2 is used for boxing in the same way slot 0 is used by containsKeyUnbox.
		CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(
						2,
						CallSiteLinker.site
						(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								boxType(),
								""
						),
						null
				);
			} catch (LinkageError e) {
				callSiteLinker = CallSiteLinker.keep(2, null, e);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteLinker.get();
			targetHandle = callSite.getTarget();
			return ((Double) targetHandle.invokeExact(arg0));
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType boxType() {
		Class<?>[] parameters = new Class<?>[1];
		parameters[0] = double.class;
		return MethodType.methodType(Double.class, parameters);
	}

	private static double unboxDouble(Object arg0) {
		MethodHandle targetHandle;
		// Slot 3 has the same type as slot 0 but is linked and cached separately.
		CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(3);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(
						3,
						CallSiteLinker.site
						(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								unboxType(),
								""
						),
						null
				);
			} catch (LinkageError e) {
				callSiteLinker = CallSiteLinker.keep(3, null, e);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteLinker.get();
			targetHandle = callSite.getTarget();
			return ((double) targetHandle.invokeExact(arg0));
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	// Lazily linked call sites and bootstrap handle, cached per slot together with any linkage failure.
	private static final class CallSiteLinker {
		/**
		 * The four slots are indexed 0, 2 and 3 for the conversion call sites and 1 for the
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells;
		final Object value;
		final LinkageError error;

		static {
			cells = new AtomicReferenceArray<CallSiteLinker>(4);
		}

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(int index, Object value, LinkageError error) {
			// compareAndSet against null keeps the first stored entry, and the method returns
			// whatever the slot holds afterwards, which may be another thread's entry.
			cells.compareAndSet(index, null, new CallSiteLinker(value, error));
			return (CallSiteLinker.cells.get(index));
		}

		Object get() {
			if (error != null) {
				throw error;
			} else {
				return (value);
			}
		}

		static Object site(MethodHandle handle, Object... parameters) {
			try {
				Object tmp = handle.invokeWithArguments(parameters);
				// The result must be a CallSite whose target type equals parameters[2], the type
				// the caller asked for; otherwise the invokeExact calls later would fail.
				if (!(tmp instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) tmp)
						.getTarget()
						.type()
						.equals(parameters[2])) {
					throw new WrongMethodTypeException();
				} else {
					return tmp;
				}
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle handle, Object... parameters) {
			try {
				// The handle must take at least two parameters with Lookup first; the result then
				// goes through identity of type parameters[2], which converts it to that class or
				// throws.
				if (
						handle.type().parameterCount() < 2 ||
								handle.type().parameterType(0) != MethodHandles.Lookup.class
						) {
					throw new BootstrapMethodError();
				}
				return (MethodHandles.identity((Class<?>) parameters[2]).invoke(handle.invokeWithArguments(parameters)));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return ((LinkageError) e.getCause());
			} else {
				// The default is IncompatibleClassChangeError, and each later instanceof check
				// replaces it with a more specific error, so the last match wins.
				LinkageError l = new IncompatibleClassChangeError(e.getMessage());
				if (e instanceof IllegalAccessException) {
					l = new IllegalAccessError(e.getMessage());
				}
				if (e instanceof NoSuchMethodException) {
					l = new NoSuchMethodError(e.getMessage());
				}
				if (e instanceof NoSuchFieldException) {
					l = new NoSuchFieldError(e.getMessage());
				}
				Throwable cause = e.getCause();
				// The cause of the original exception is kept when there is one; otherwise the
				// exception itself becomes the cause.
				l.initCause(cause == null ? e : cause);

				return (l);
			}

		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// Rethrows any throwable unchanged without declaring it
			throw (T)t;
		}
	}
}

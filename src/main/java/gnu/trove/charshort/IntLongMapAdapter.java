/*
 * Presents a primitive int-to-long map held in the `map` field as a `java.util.Map` of `Integer`
 * to `Long`, converting keys and values at each call. Null keys and values are replaced by values
 * taken from the wrapped map's no-argument methods. A result equal to `map.b()` is reported as
 * null. Boxing and unboxing go through static helpers. On first use each helper links a `CallSite`
 * through `resolveBootstrap` and caches the outcome, success or `LinkageError`, in a shared
 * five-slot `AtomicReferenceArray`. Serialization writes a version byte followed by the wrapped
 * map.
 */
package gnu.trove.charshort;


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

public class IntLongMapAdapter extends AbstractMap
implements Externalizable, Cloneable, Map
{
    static final long serialVersionUID = 1L;

    /**
     * Every map operation dereferences this field, so it must be set, by the second constructor or
     * by `readExternal`, before any other method is called.
     */
    public gnu.trove.f.L map;

    /**
     * Leaves `map` null; `Externalizable` needs a public no-argument constructor, and
     * `readExternal` then fills the field.
     */
    public IntLongMapAdapter() {
      super();
    }

    public IntLongMapAdapter(gnu.trove.f.L higherMap)
    {
        super();
        this.map = higherMap;
    }

    public gnu.trove.f.L getMap()
    {
        return map;
    }

    /**
     * A null key is replaced by `map.a()` and a null value by `map.b()` before delegating, so
     * neither null reaches the primitive map.
     */
    public Long putValue(Integer k, Long v)
    {
        int key;
        long val;

        if (k == null)
            key = map.a();
        else
            key = unboxKey(k);

        if (v == null)
            val = map.b();
        else
            val = unboxValue(v);

        long retval = map.a(key, val);
        // An old value equal to `map.b()` is returned as null, so a stored value equal to it looks
        // the same as an absent key.
        if (retval == map.b())
            return null;
        return boxValue(retval);
    }

    /**
     * A null key is looked up as `map.a()`, mirroring `putValue`, so null keys round-trip.
     */
    public Long getValue(Object k)
    {
        int key;
        if (k == null) {
            key = map.a();
        } else {
            // A key of any other type returns null without touching the wrapped map, where
            // `unboxKey` would throw `ClassCastException`.
            if (! (k instanceof Integer)) return null;
            key = unboxKey(k);
        }

        long v = map.b(key);
        if (v == map.b())
            return null;
        return boxValue(v);
    }

    public void clear()
    {
        map.clear();
    }

    /**
     * Uses the same null and type handling as `getValue`, and the same null mapping of `map.b()`
     * for the removed value.
     */
    public Long removeValue(Object k)
    {
        int key;
        if (k == null) {
            key = map.a();
        } else {
            if (! (k instanceof Integer)) return null;
            key = unboxKey(k);
        }

        long v = map.p_(key);
        if (v == map.b())
            return null;
        return boxValue(v);
    }

    public Set<Map.Entry<Integer,Long>> entrySet()
    {
        return new cg(this);
    }

    public boolean containsValue(Object k)
    {
        // Null or non-`Long` arguments give false, because `instanceof` fails before any unboxing.
        return k instanceof Long && map.a(unboxValue(k));
    }

    public boolean containsKey(Object k)
    {
        if (k == null) {
            // A null key is checked as the substitute key `map.a()`, the same one `putValue`
            // stores it under.
            return map.a(map.a());
        } else {
            return (k instanceof Integer) && map.a(unboxKey(k));
        }
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }


    public void putAll(Map m)
    {
        Iterator i = m.entrySet().iterator();
        int n = m.size();

        // The loop runs exactly `m.size()` times instead of checking `hasNext`, and each entry is
        // cast, so a key that is not an `Integer` throws `ClassCastException` partway through.
        while (n-- > 0) {
            Map.Entry cur = (Map.Entry)i.next();
            putValue((Integer)cur.getKey(), (Long)cur.getValue());
        }
    }

    protected    Integer boxKey(int v)
    {
      return siteBoxKey(v);
    }

    protected int unboxKey(Object o)
    {
      // The cast happens before the linked call, so a non-`Integer` argument fails here with
      // `ClassCastException`.
      return siteUnboxKey((Integer)o);
    }

    protected    Long boxValue(long v)
    {
      return siteBoxValue(v);
    }

    protected long unboxValue(Object o)
    {
      return siteUnboxValue((Long)o);
    }


    // From Externalizable interface.
    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
    {
        // Reads and discards the version byte so that the stream position matches the order used
        // by `writeExternal`.
        in.readByte();

        map = (gnu.trove.f.L)in.readObject();
    }

    // From Externalizable interface.
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeByte(0); // version
        out.writeObject(map);
    }

    public Object remove(Object k) { return removeValue(k); }
    /**
     * The raw casts run before the wrapped map is touched, so wrongly typed arguments throw
     * without changing anything.
     */
    public Object put(Object k, Object v) { return putValue((Integer)k,(Long)v); }
    public Object get(Object k) { return getValue(k); }

    // method to initialize a CallSite object
    private static Object resolveBootstrap(final MethodHandles.Lookup caller,final String name,final MethodType type,final String debug) {
        // `counter` makes the loop run at most once: it is set to 2 on entry, so both success and
        // failure leave after one pass.
        int counter = 0, d0 = 0, d1 = 0, d2 = 0, d3 = 0;
        int[] scrambler;
        char multiKey[];
        MethodHandle target;
        while (counter == 0) {
            try {
				counter = 2;
                // Packs the first eight characters of `name` into four ints, two characters each,
                // so `name` must have at least eight characters or the attempt fails.
                scrambler = new int[] {(int)name.charAt(1) << 16 ^ (int)name.charAt(0), (int)name.charAt(3) << 16 ^ (int)name.charAt(2), (int)name.charAt(5) << 16 ^ (int)name.charAt(4), (int)name.charAt(7) << 16 ^ (int)name.charAt(6)};
                multiKey = debug.toCharArray();
                // `d0` through `d3` keep running between blocks and are never reset, so each
                // character's mask depends on every block before it.
                for (int i = 0, m = multiKey.length; i < m; i += 1) {
                    if (i % 8 == 0) {
                        // Before every eighth character, 48 mixing rounds (j from 0 to 0x2F)
                        // advance the four state words, each round using one `scrambler` word and
                        // j.
                        for (int j = 0; j <= 0x2F; j += 1) {
                            d1 += d0 + (d0 << 6 ^ d0 >> 8) + (scrambler[j % 4] + j);
                            d0 += d1 + (d1 << 6 ^ d1 >> 8) + (scrambler[j % 4] + j);
                            d3 += d2 + (d2 << 6 ^ d2 >> 8) + (scrambler[j % 4] + j);
                            d2 += d3 + (d3 << 6 ^ d3 >> 8) + (scrambler[j % 4] + j);
                        }
                    }
                    final int k = i % 8;
                    // Positions 4 to 7 repeat the masks of 0 to 3. Even slots take the high half
                    // of `d0` or `d2`, and odd slots take the low 16 bits of `d1` or `d3` through
                    // the char cast.
                    switch(k) {
                        case 0:
                            multiKey[i] = (char)(multiKey[i] ^ d0 >> 16);
                            break;
                        case 1:
                            multiKey[i] = (char)(multiKey[i] ^ d1);
                            break;
                        case 2:
                            multiKey[i] = (char)(multiKey[i] ^ d2 >> 16);
                            break;
                        case 3:
                            multiKey[i] = (char)(multiKey[i] ^ d3);
                            break;
                        case 4:
                            multiKey[i] = (char)(multiKey[i] ^ d0 >> 16);
                            break;
                        case 5:
                            multiKey[i] = (char)(multiKey[i] ^ d1);
                            break;
                        case 6:
                            multiKey[i] = (char)(multiKey[i] ^ d2 >> 16);
                            break;
                        case 7:
                            multiKey[i] = (char)(multiKey[i] ^ d3);
                            break;
                    }
                }
                // The transformed array is length-prefixed. Index 1 holds the class-name length n,
                // with the name at 2 to n+1, and index n+2 holds the method-name length. For
                // example, with n=5 the class name is at 2..6, its length slot is at 7, the method
                // name starts at 8, and the descriptor takes the rest.
                final Class<?> owner = Class.forName(new String(multiKey, 2, multiKey[1]));
                // Value 184 in the first slot selects a static lookup, and any other value a
                // virtual one.
                switch(multiKey[0]) {
                    case 184:
                        target = caller.findStatic(owner, new String(multiKey, multiKey[1] + 3, multiKey[multiKey[1] + 2]), MethodType.fromMethodDescriptorString(new String(multiKey, multiKey[multiKey[1] + 2] + multiKey[1] + 3, multiKey.length - (multiKey[multiKey[1] + 2] + multiKey[1] + 3)), IntLongMapAdapter.class.getClassLoader()));
                        break;
                    default:
                        target = caller.findVirtual(owner, new String(multiKey, multiKey[1] + 3, multiKey[multiKey[1] + 2]), MethodType.fromMethodDescriptorString(new String(multiKey, multiKey[multiKey[1] + 2] + multiKey[1] + 3, multiKey.length - (multiKey[multiKey[1] + 2] + multiKey[1] + 3)), IntLongMapAdapter.class.getClassLoader()));
                        break;
                }
				// Adapts the handle to the requested call-site type, so the callers' `invokeExact`
				// signatures match.
				target = target.asType(type);
                return new ConstantCallSite(target);
            } catch (Exception e) {
                // the loop ends after one attempt; the failure is reported below
            }
        }
        throw new BootstrapMethodError();
    }
	
	private static Integer siteBoxKey(final int someArgBoxKey) {
		Object site;
		CallSiteLinkage c0=CallSiteLinkage.cells.get(0);
		// A linking error is cached through `keep` just like a success, so every later call
		// rethrows the same error instead of linking again.
		if(c0==null) try {c0=CallSiteLinkage.keep(0,(Object)CallSiteLinkage.site(IntLongMapAdapter.bootstrapHandle(),(MethodHandles.Lookup)MethodHandles.lookup(),(Object)"",(Object)IntLongMapAdapter.boxKeyType(),(Object)""),null);} catch(LinkageError e){c0=CallSiteLinkage.keep(0,(Object)null,(LinkageError)e);} 
		site=c0.get();
		// `invokeExact` needs the exact static type `(int)Integer`, which the cast on the result
		// and the int argument provide to match `boxKeyType`.
		try {return (java.lang.Integer)((CallSite)site).getTarget().invokeExact(someArgBoxKey);} catch(Throwable t) {throw CallSiteLinkage.pass(t);} 
	}
	
	/**
	 * Caches the handle to the bootstrap method in slot 1, which all four site helpers share.
	 * Reflective failures are turned into `LinkageError` by `failure` before caching.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage c0=CallSiteLinkage.cells.get(1);
		if(c0==null) try {c0=CallSiteLinkage.keep(1,(MethodHandle)MethodHandles.lookup().findStatic(IntLongMapAdapter.class,"",(MethodType)IntLongMapAdapter.bootstrapType()),null);} catch(NoSuchMethodException|IllegalAccessException e) {c0=CallSiteLinkage.keep(1,(Object)null,(LinkageError)CallSiteLinkage.failure(e));	} catch(LinkageError e) {c0=CallSiteLinkage.keep(1,(Object)null,(LinkageError)e);} 
		return (MethodHandle)c0.get();
	}
	
	private static MethodType bootstrapType() {
		// Matches the signature of `resolveBootstrap`: a lookup, a name, a `MethodType` and a
		// string, returning `Object`.
		return MethodType.methodType(Object.class,new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,String.class});
	}
	
	private static MethodType boxKeyType() {
		return MethodType.methodType(Integer.class,new Class[]{int.class});
	}
	
	private static int siteUnboxKey(final Object someArgUnboxKey) {
		Object site;
		CallSiteLinkage c0=CallSiteLinkage.cells.get(2);
		// Uses slot 2; the parameter is declared `Object` so that `invokeExact` matches
		// `unboxKeyType`.
		if(c0==null) try {c0=CallSiteLinkage.keep(2,(Object)CallSiteLinkage.site(IntLongMapAdapter.bootstrapHandle(),(MethodHandles.Lookup)MethodHandles.lookup(),(Object)"",(Object)IntLongMapAdapter.unboxKeyType(),(Object)""),null);} catch(LinkageError e){c0=CallSiteLinkage.keep(2,(Object)null,(LinkageError)e);} 
		site=c0.get();
		try {return (int)((CallSite)site).getTarget().invokeExact(someArgUnboxKey);} catch(Throwable t) {throw CallSiteLinkage.pass(t);} 
	}
	
	private static MethodType unboxKeyType() {
		return MethodType.methodType(int.class,new Class[]{Object.class});
	}
	
	private static Long siteBoxValue(final long someArgBoxValue) {
		Object site;
		CallSiteLinkage c0=CallSiteLinkage.cells.get(3);
		if(c0==null) try {c0=CallSiteLinkage.keep(3,(Object)CallSiteLinkage.site(IntLongMapAdapter.bootstrapHandle(),(MethodHandles.Lookup)MethodHandles.lookup(),(Object)"",(Object)IntLongMapAdapter.boxValueType(),(Object)""),null);} catch(LinkageError e){c0=CallSiteLinkage.keep(3,(Object)null,(LinkageError)e);} 
		site=c0.get();
		try {return (java.lang.Long)((CallSite)site).getTarget().invokeExact(someArgBoxValue);} catch(Throwable t) {throw CallSiteLinkage.pass(t);} 
	}
	
	private static MethodType boxValueType() {
		return MethodType.methodType(Long.class,new Class[]{long.class});
	}
	
	private static long siteUnboxValue(final Object someArgUnboxValue) {
		Object site;
		CallSiteLinkage c0=CallSiteLinkage.cells.get(4);
		if(c0==null) try {c0=CallSiteLinkage.keep(4,(Object)CallSiteLinkage.site(IntLongMapAdapter.bootstrapHandle(),(MethodHandles.Lookup)MethodHandles.lookup(),(Object)"",(Object)IntLongMapAdapter.unboxValueType(),(Object)""),null);} catch(LinkageError e){c0=CallSiteLinkage.keep(4,(Object)null,(LinkageError)e);} 
		site=c0.get();
		try {return (long)((CallSite)site).getTarget().invokeExact(someArgUnboxValue);} catch(Throwable t) {throw CallSiteLinkage.pass(t);} 
	}
	
	private static MethodType unboxValueType() {
		return MethodType.methodType(long.class,new Class[]{Object.class});
	}
	
	/**
	 * Holds one cached link outcome, either a value or a `LinkageError`, together with the static
	 * helpers that create and report these outcomes.
	 */
	private static final class CallSiteLinkage {
		/**
		 * Slots are fixed by call: 0 for key boxing, 1 for the bootstrap handle, 2 for key
		 * unboxing, 3 for value boxing and 4 for value unboxing.
		 */
		final static AtomicReferenceArray<CallSiteLinkage> cells=new AtomicReferenceArray<CallSiteLinkage>(5);
		final Object value;
		final LinkageError error;
		CallSiteLinkage(final Object value,final LinkageError error) {
			this.value=value;
			this.error=error;
		}
		static CallSiteLinkage keep(final int id,final Object value,final LinkageError error) {
			// `compareAndSet` lets only the first writer fill a slot, so racing threads all return
			// whichever outcome was stored first.
			CallSiteLinkage.cells.compareAndSet(id,null,(CallSiteLinkage)new CallSiteLinkage((Object)value,(LinkageError)error));
			return CallSiteLinkage.cells.get(id);
		}
		Object get() {
			if(this.error!=null)throw this.error;
			return this.value;
		}
		/**
		 * Invokes the bootstrap with the lookup, name, type and extra string. It rejects a result
		 * that is not a `CallSite`, or whose target type differs from the requested type at index
		 * 2. Non-`Error` throwables are wrapped in `BootstrapMethodError`.
		 */
		static Object site(final MethodHandle bootstrapHandle,Object... someArgs) {
			try {
				Object callSite=bootstrapHandle.invokeWithArguments(someArgs);
				if(!(callSite instanceof CallSite))throw new ClassCastException();
				final MethodHandle target=((CallSite)callSite).getTarget();
				final boolean wrongMethodHandleType=!target.type().equals(someArgs[2]);
				if(wrongMethodHandleType) throw new WrongMethodTypeException();
				return callSite;
			}catch(Error error) {throw error;}
			 catch(Throwable throwable) {throw new BootstrapMethodError(throwable);}
		}
		static Object constant(final MethodHandle bootstrapHandle,Object... someArgs) {
			try {
				// Requires a bootstrap whose first parameter is a `Lookup` and which takes more
				// than one parameter.
				if(   bootstrapHandle.type().parameterCount()<=1
					||(bootstrapHandle.type().parameterType(0)!=MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				// Passing the result through `identity` of the class at `someArgs[2]` with
				// `invoke` casts it to that class, and a mismatch throws.
				return MethodHandles.identity((java.lang.Class)someArgs[2]).invoke(bootstrapHandle.invokeWithArguments(someArgs));
				
			} catch(Error error) {
				throw error;
			} catch(Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		static LinkageError failure(final ReflectiveOperationException reflectiveException) {
			// An existing `LinkageError` cause is returned unchanged. Otherwise a later matching
			// check overrides the `IncompatibleClassChangeError` default.
			if(reflectiveException.getCause() instanceof LinkageError)
				return (LinkageError)reflectiveException.getCause();
			LinkageError converted=new IncompatibleClassChangeError(reflectiveException.getMessage());
			if(reflectiveException instanceof IllegalAccessException)
				converted=new IllegalAccessError(reflectiveException.getMessage());
			if(reflectiveException instanceof NoSuchMethodException)
				converted=new NoSuchMethodError(reflectiveException.getMessage());
			if(reflectiveException instanceof NoSuchFieldException)
				converted=new NoSuchFieldError(reflectiveException.getMessage());
			// The new error's cause is the original cause if there is one, otherwise the
			// reflective exception itself.
			converted.initCause(reflectiveException.getCause()==null?reflectiveException:reflectiveException.getCause());
			return converted;
		}
		// Rethrows any throwable without declaring it as checked.
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// `T` is inferred as an unchecked type at the call sites, so any throwable escapes
			// without being wrapped. The declared return type lets callers write `throw pass(t)`.
			throw (T) t;
		}
	}
}

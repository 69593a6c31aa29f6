/*
 * Presents a primitive map from double keys to short values, held in field b, as a java.util.Map
 * of Double to Short. Null keys and values are translated to the wrapped map's b.a() key and b.b()
 * value on the way in, and a result equal to b.b() is reported as null on the way out. Boxing and
 * unboxing go through four static helpers, each backed by a call site linked on first use and
 * cached, together with the bootstrap handle, in the five slots of CallSiteLinker.cells. The
 * external form is one version byte followed by the wrapped map, so b must be set by a constructor
 * or readExternal before any map method runs.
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

public class aX extends AbstractMap implements Externalizable, Cloneable, Map
{
	static final long a = 1L;
	/**
	 * Wrapped primitive map; public and reassignable, and every map method dereferences it, so it
	 * must not be null when they run.
	 */
	public gnu.trove.f.x b;

	/** Creates an instance without a wrapped map. */
	public aX()
	{
		// Externalizable needs this public no-argument constructor; b stays null until
		// readExternal fills it.
		super();
	}

	public aX( final gnu.trove.f.x map )
	{
		super();
		this.b = map;
	}

	/**
	 * Returns a reference to the wrapped map.
	 *
	 * @return the wrapped map.
	 */
	public gnu.trove.f.x a()
	{
		return b;
	}

	/**
	 * Puts the key value pair into the wrapped map. A null key or value is
	 * replaced by the wrapped map's no-entry key or value.
	 *
	 * @param key the key.
	 * @param value the value.
	 * @return the value returned by the wrapped map, or null if it is the no-entry value.
	 */
	public Short a( final Double key, final Short value )
	{
		final double k;
        // put(null, v) stores under b.a() instead of rejecting the null key.
        if (key == null) {
            k = this.b.a();
        } else {
            k = c(key);
        }
        final short v;
        if (value == null) {
            v = this.b.b();
        } else {
            v = d(value);
        }
		final short retval = this.b.a(k, v);
		// Because b.b() stands for no entry, replacing a previous value equal to b.b() also
		// returns null, the same as when no mapping existed.
		if ( retval == this.b.b() )
			return null;
		return a(retval);
	}

	/**
	 * Get the value for the given key.
	 *
	 * @param key the key.
	 * @return the value.
	 */
	public Short a( final Object key )
	{
		final double k;
        if (key != null) {
            // Keys of any other type give null without touching the map; a Float 1.0f is not found
            // even if 1.0 is stored.
            if (key instanceof Double) {
                k = c(key);
            } else {
                return null;
            }
        } else {
            k = this.b.a();
        }
		final short v = this.b.b(k);
		// A stored value equal to b.b() is indistinguishable from a missing key here.
		if (v == this.b.b()) {
            return null;
        }
		return a(v);
	}

	/**
	 * Clears the map.
	 */
	@Override
	public void clear()
	{
		this.b.clear();
	}

	/**
	 * Removes the value for the given key.
	 *
	 * @param key the key.
	 * @return the value.
	 */
	public Short b( final Object key )
	{
		final double k;
        if (key != null) {
            if (key instanceof Double) {
                // Same key translation as the lookup above: null becomes b.a(), and other
                // non-Double keys remove nothing.
                k = c(key);
            } else {
                return null;
            }
        } else {
            k = this.b.a();
        }
		// z_ is the wrapped map's removal call; its result is reported like a lookup, with b.b()
		// becoming null.
		final short v = this.b.z_(k);
		if (v == this.b.b()) {
            return null;
        }
		return a(v);
	}

	/**
	 * Returns a Set view of the entries contained in this map.
	 *
	 * @return a set view of the entries.
	 */
	@Override
	public Set<Map.Entry<Double, Short>> entrySet()
	{
		// A new view wraps this map on every call; EntrySetView takes the map itself.
		return new EntrySetView(this);
	}

	/**
	 * checks for the presence of the value in the values of the map.
	 *
	 * @param value the value.
	 * @return a <tt>boolean</tt> value.
	 */
	@Override
	public boolean containsValue( final Object value )
	{
		// A null or non-Short value gives false, unlike containsKey, which accepts null as b.a().
		return (value instanceof Short) ? this.b.a(d(value)) : false;
	}

	/**
	 * checks for the presence of key key in the keys of the map.
	 *
	 * @param key the key.
	 * @return a <tt>boolean</tt> value.
	 */
	@Override
	public boolean containsKey( final Object key )
	{
		// A null key is checked as b.a(), matching how put stores it.
		return (key == null) ? this.b.A_(this.b.a())
				: (key instanceof Double) ? this.b.A_(c(key))
				: false;
	}

	/**
	 * returns the size of the map.
	 *
	 * @return an <tt>int</tt> value.
	 */
	@Override
	public int size()
	{
		return this.b.size();
	}

	/**
	 * checks to see in the map is empty.
	 *
	 * @return A <tt>boolean</tt> value.
	 */
	@Override
	public boolean isEmpty()
	{
		// Goes through size(), so it reflects the wrapped map's count.
		return size() == 0;
	}

	/**
	 * puts all key value pairs from the Map m into the map.
	 *
	 * @param m the m.
	 */
	@Override
	public void putAll( final Map m )
	{
		final Iterator iter = m.entrySet().iterator();
		// Loops m.size() times rather than testing hasNext; a non-Double key or non-Short value
		// throws ClassCastException partway, leaving the earlier entries already put.
		for ( int size = m.size(); size-- > 0; )
		{
			final Map.Entry entry = (Map.Entry)iter.next();
			a((Double)entry.getKey(), (Short)entry.getValue());
		}
	}

	/**
	 * Boxes a key through the slot 2 unbox partner's sibling, the slot 0 call site.
	 */
	protected Double a(final double primitive) {
      return boxKeyCall(primitive);
  }

  protected double c(final Object object) {
      // The Double cast runs first, so a wrong key type fails with ClassCastException before the
      // call site is linked.
      return unboxKeyCall((Double)object);
  }

  protected Short a(final short primitive) {
      // Boxes a value through the call site cached in slot 3.
      return boxValueCall(primitive);
  }

  protected short d(final Object object) {
      // The Short cast runs first, then unboxing goes through the call site in slot 4.
      return unboxValueCall((Short)object);
  }

  @Override
  public void readExternal( final ObjectInput in )
		throws IOException, ClassNotFoundException
	{

		// EXTERNAL VERSION
		in.readByte();

		// Reads and ignores the version byte first; the read order must match writeExternal.
		this.b = (gnu.trove.f.x)in.readObject();
	}

	@Override
	public void writeExternal( final ObjectOutput out )
			throws IOException
	{

		// EXTERNAL VERSION
		out.writeByte(0);

		// Writes version byte 0, then the wrapped map, so readExternal can restore it in the same
		// order.
		out.writeObject(this.b);
	}

	/**
	 * Removes the value for the given key.
	 *
	 * @param key the key.
	 * @return the value.
	 */
	@Override
	public Object remove( final Object key )
	{
		// Delegates to b(Object), so null and non-Double keys follow its rules.
		return b(key);
	}

  @Override
  public Object put( final Object key, final Object value ) {
		// The casts throw ClassCastException for keys that are not Double or values that are not
		// Short.
		return a((Double)key, (Short)value);
	}

  @Override
  public Object get( final Object key ) {
		// Delegates to a(Object), returning null both for missing keys and for values equal to
		// b.b().
		return a(key);
  }

  /** Bootstrap method of the dynamic call sites: decodes the target method from {@code data} keyed by {@code site}. */
  private static Object bootstrapCallSite(final MethodHandles.Lookup caller,
                                          final String site,
                                          final MethodType type,
                                          final String data) {
      MethodHandle mh;
      try {
          // Each key word packs two chars of site, the higher-indexed char in the upper 16 bits; a
          // site under eight chars throws and ends in BootstrapMethodError.
          final int[] key = new int[4];
          final char[] siteChars = site.toCharArray();
          key[0] = (siteChars[1] << 16) | siteChars[0];
          key[1] = (siteChars[3] << 16) | siteChars[2];
          key[2] = (siteChars[5] << 16) | siteChars[4];
          key[3] = (siteChars[7] << 16) | siteChars[6];
          int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
          char[] src;
          for (int pos = 0, len = (src = data.toCharArray()).length; pos < len; pos++) {
              // Every eight chars the mixers run 48 more rounds, carrying their state forward so
              // each block uses new values.
              if ((pos % 8) == 0) {
                  for (int val = 0; val <= 47; val++) {
                      h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (key[val % 4] + val);
                      h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (key[val % 4] + val);
                      h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (key[val % 4] + val);
                      h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (key[val % 4] + val);
                  }
              }
              // Even positions use the upper 16 bits of h0 or h2, odd ones the lower 16 bits of h1
              // or h3; positions 4 to 7 reuse the values of 0 to 3.
              switch (pos % 8) {
                  case 0: src[pos] = (char) ((h0 >> 16) ^ src[pos]); break;
                  case 1: src[pos] = (char) (h1 ^ src[pos]); break;
                  case 2: src[pos] = (char) ((h2 >> 16) ^ src[pos]); break;
                  case 3: src[pos] = (char) (h3 ^ src[pos]); break;
                  case 4: src[pos] = (char) ((h0 >> 16) ^ src[pos]); break;
                  case 5: src[pos] = (char) (h1 ^ src[pos]); break;
                  case 6: src[pos] = (char) ((h2 >> 16) ^ src[pos]); break;
                  case 7: src[pos] = (char) (h3 ^ src[pos]); break;
                  default: break;
              }
          }
          // src[1] gives the class-name length, the next char the method-name length, and the
          // remainder is the method descriptor resolved with this class's loader.
          final Class<?> decl = Class.forName(new String(src, 2, src[1]));
          final MethodHandle found;
          // A first char of 0xB8 selects a static lookup; any other value selects a virtual one.
          switch (src[0]) {
              case 0xB8:
                  found = caller.findStatic(decl, new String(src, src[1] + 3, src[src[1] + 2]),
                          MethodType.fromMethodDescriptorString(new String(src, src[1] + src[src[1] + 2] + 3,
                          src.length - (src[1] + src[src[1] + 2] + 3)), aX.class.getClassLoader()));
                  break;
              default:
                  found = caller.findVirtual(decl, new String(src, src[1] + 3, src[src[1] + 2]),
                          MethodType.fromMethodDescriptorString(new String(src, src[1] + src[src[1] + 2] + 3,
                          src.length - (src[1] + src[src[1] + 2] + 3)), aX.class.getClassLoader()));
                  break;
          }
          mh = found.asType(type);
      } catch (final Exception ex) {
          // Every failure here surfaces as a BootstrapMethodError without a cause.
          throw new BootstrapMethodError();
      }
      return new ConstantCallSite(mh);
  }

  /** Links the call site on first use and invokes its target. */
  private static Double boxKeyCall( final double value )
  {
    // Slot 0 caches the key-boxing site or its linking error; later calls skip linking.
    CallSiteLinker result = CallSiteLinker.cells.get(0);
    if(result == null)
    {
      try
      {
        result = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boxKeyType(), ""), null);
      }
      catch(final LinkageError error)
      {
        result = CallSiteLinker.keep(0, null, error);
      }
    }
    try
    {
      // The cast makes the invokeExact type exactly (double)Double, matching the checked site
      // type.
      return (Double) ((CallSite) result.get()).getTarget().invokeExact(value);
    }
    catch(final Throwable ex)
    {
      throw CallSiteLinker.pass(ex);
    }
  }

  /**
   * Resolves the bootstrap handle once into slot 1; all four call sites in this class share it.
   */
  private static MethodHandle bootstrapHandle()
  {
    CallSiteLinker result = CallSiteLinker.cells.get(1);
    if(result == null)
    {
      try
      {
        result = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(aX.class, "", bootstrapType()), null);
      }
      catch(final ReflectiveOperationException error)
      {
        // Reflective failures are converted to the matching LinkageError before caching.
        result = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      }
      catch(final LinkageError error)
      {
        result = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) result.get();
  }

  private static MethodType bootstrapType()
  {
    return MethodType.methodType(Object.class, new Class<?>[]
      {
        MethodHandles.Lookup.class, String.class, MethodType.class, String.class}
    );
  }

  private static MethodType boxKeyType()
  {
    return MethodType.methodType(Double.class, new Class<?>[]
      {
        double.class}
    );
  }

  /** Links the call site on first use and invokes its target. */
  private static double unboxKeyCall( final Object value )
  {
    // Slot 2 caches the key-unboxing site, typed (Object)double.
    CallSiteLinker result = CallSiteLinker.cells.get(2);
    if(result == null)
    {
      try
      {
        result = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxKeyType(), ""), null);
      }
      catch(final LinkageError error)
      {
        result = CallSiteLinker.keep(2, null, error);
      }
    }
    try
    {
      // The Object parameter and double cast match unboxKeyType exactly, as invokeExact requires.
      return (double) ((CallSite) result.get()).getTarget().invokeExact(value);
    }
    catch(final Throwable ex)
    {
      throw CallSiteLinker.pass(ex);
    }
  }

  private static MethodType unboxKeyType()
  {
    return MethodType.methodType(double.class, new Class<?>[]
      {
        Object.class}
    );
  }

  /** Links the call site on first use and invokes its target. */
  private static Short boxValueCall( final short value )
  {
    // Slot 3 caches the value-boxing site, typed (short)Short.
    CallSiteLinker result = CallSiteLinker.cells.get(3);
    if(result == null)
    {
      try
      {
        result = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boxValueType(), ""), null);
      }
      catch(final LinkageError error)
      {
        result = CallSiteLinker.keep(3, null, error);
      }
    }
    try
    {
      return (Short) ((CallSite) result.get()).getTarget().invokeExact(value);
    }
    catch(final Throwable ex)
    {
      throw CallSiteLinker.pass(ex);
    }
  }

  private static MethodType boxValueType()
  {
    return MethodType.methodType(Short.class, new Class<?>[]
      {
        short.class}
    );
  }

  /** Links the call site on first use and invokes its target. */
  private static short unboxValueCall( final Object value )
  {
    // Slot 4 caches the value-unboxing site, typed (Object)short.
    CallSiteLinker result = CallSiteLinker.cells.get(4);
    if(result == null)
    {
      try
      {
        result = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxValueType(), ""), null);
      }
      catch(final LinkageError error)
      {
        result = CallSiteLinker.keep(4, null, error);
      }
    }
    try
    {
      return (short) ((CallSite) result.get()).getTarget().invokeExact(value);
    }
    catch(final Throwable ex)
    {
      throw CallSiteLinker.pass(ex);
    }
  }

  private static MethodType unboxValueType()
  {
    return MethodType.methodType(short.class, new Class<?>[]
      {
        Object.class}
    );
  }

  private static final class CallSiteLinker
  {
    /**
     * Five slots: 0 key boxing, 1 bootstrap handle, 2 key unboxing, 3 value boxing, 4 value
     * unboxing.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

    static CallSiteLinker keep( final int index,
                                final Object result,
                                final LinkageError error )
    {
      // The first outcome stored wins a race; the slot is read back so every caller uses that one.
      cells.compareAndSet(index, null, new CallSiteLinker(result, error));
      return cells.get(index);
    }

    static Object site( final MethodHandle bootstrap, final Object... arguments )
    {
      try
      {
        final Object result = bootstrap.invokeWithArguments(arguments);
        if(!(result instanceof CallSite))
        {
          throw new ClassCastException();
        }
        else
        {
          // arguments[2] is the requested MethodType; a site with any other target type is
          // rejected.
          if(!((CallSite) result).getTarget().type().equals(arguments[2]))
          {
            throw new WrongMethodTypeException();
          }
          return result;
        }
      }
      catch(final Error e)
      {
        throw e;
      }
      catch(final Throwable ex)
      {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant( final MethodHandle bootstrap, final Object... arguments )
    {
      try
      {
        // Requires at least two parameters with a Lookup first before invoking the bootstrap.
        if((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch(final Error e)
      {
        throw e;
      }
      catch(final Throwable ex)
      {
        throw new BootstrapMethodError(ex);
      }
    }

    static LinkageError failure( final ReflectiveOperationException error )
    {
      // A LinkageError cause is passed on as is.
      if(error.getCause() instanceof LinkageError)
      {
        return (LinkageError) error.getCause();
      }
      else
      {
        @SuppressWarnings("ThrowableInitCause") LinkageError result = new IncompatibleClassChangeError(
          error.getMessage());
        if(error instanceof IllegalAccessException)
        {
          result = new IllegalAccessError(error.getMessage());
        }
        if(error instanceof NoSuchMethodException)
        {
          result = new NoSuchMethodError(error.getMessage());
        }
        if(error instanceof NoSuchFieldException)
        {
          result = new NoSuchFieldError(error.getMessage());
        }
        // The new error's cause is the original cause if present, otherwise the exception itself.
        result.initCause((error.getCause() == null) ? error : error.getCause());
        return result;
      }
    }

    static <T extends Throwable> RuntimeException pass( final Throwable ex )
      throws T
    {
      // The unchecked cast lets checked throwables propagate without being declared or wrapped.
      throw (T) ex;
    }

    final Object value;
    final LinkageError error;

    CallSiteLinker( final Object value, final LinkageError error )
    {
      this.value = value;
      this.error = error;
    }

    Object get()
    {
      // A cached linking error is rethrown on every use, so a failed site keeps failing the same
      // way.
      if(this.error != null)
      {
        throw this.error;
      }
      return this.value;
    }
  }
}

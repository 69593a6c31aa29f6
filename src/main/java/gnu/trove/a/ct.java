/*
 * Adapts a long-to-byte primitive map, held in b, to the java.util.Map API. Each operation swaps a
 * null key for b.a() and a null value for b.b() on the way in. A result equal to b.b() becomes
 * null on the way out. Boxing and unboxing go through four helpers that call lazily linked
 * method-handle call sites. RU is the bootstrap that builds those sites from a tag, and Linkage$
 * keeps each linked site, or the error from linking it, in a fixed slot so that linking happens
 * once per slot. Serialization writes a one-byte header and then the wrapped map.
 */
package gnu.trove.a;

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

public class ct extends AbstractMap implements Externalizable, Cloneable, Map 
{
	
	static final long a = 1L;
	
	/**
	 * Every operation reads or writes through this map. After the no-arg constructor it stays null
	 * until readExternal assigns it.
	 */
	public gnu.trove.f.O b;
	
	/**
	 * Externalizable needs a public no-arg constructor; the map is filled in later by
	 * readExternal.
	 */
	public ct() {}
	
	
	public ct(gnu.trove.f.O map) 
	{
		this.b = map;
	}
	
	
	  public gnu.trove.f.O a() 
	  {
		return b;
	  }

	
	/**
	 * A null key is stored under b.a() and a null value as b.b(). The previous value returned by
	 * b.a(k, v) comes back as null when it equals b.b(), so "no old entry" and "old value equal to
	 * b.b()" look the same to the caller.
	 */
	public Byte a(Long key, Byte value) 
	{
	      long k;
	      if (key == null) 
	      {
	         k = b.a();
	      } 
	      else 
	      {
	         k = c(key);
	      }

	      byte v;
	      if (value == null) 
	      {
	         v = b.b();
	      } 
	      else 
	      {
	         v = d(value);
	      }

	      byte retval = b.a(k, v);
	      if (retval == b.b()) 
	      {
	         return null;
	      }

	      return a(retval);
	   }
	
	
	/**
	 * A key that is not a Long returns null without touching the map. A null key is looked up as
	 * b.a().
	 */
	public Byte a(Object key) 
	{
	      long k;
	      byte retval;
	      if (key == null) 
	      {
	         k = b.a();
	      } 
	      else 
	      {
	         if (!(key instanceof Long)) 
	         {
	            return null;
	         }
	         k = c(key);
	      }
	      retval = b.b(k);
	      if (retval == b.b()) 
	      {
	         return null;
	      }

	      return a(retval);
	}
	
	
	@Override
	public void clear() 
	{
	      b.clear();
	}
	
	
	/**
	 * Key handling matches the get overload. b.a_(k) gives the removed value, and a result equal
	 * to b.b() is reported as null.
	 */
	public Byte b(Object key) 
	{
	      long k;
	      byte v;
	      if (key == null) 
	      {
	         k = b.a();
	      } 
	      else 
	      {
	         if (!(key instanceof Long)) 
	         {
	            return null;
	         }
	         k = c(key);
	      }
	      v = b.a_(k);
	      if (v == b.b()) 
	      {
	         return null;
	      }

	      return a(v);
	}
	
	
	@Override
	public Set<Map.Entry<Long, Byte>> entrySet() 
	{
	      return new cu(this);
	}
	
	
	@Override
	public boolean containsValue(Object val) 
	{
	      // Only a Byte can match; the && keeps d from casting any other type.
	      return val instanceof Byte && b.a(d(val));
	}
	
	
	@Override
	public boolean containsKey(Object key) 
	{
		// A null key is checked as b.a(), the same slot that put uses for a null key.
		if (key == null)
		{
			return b.b_(b.a()); 
		}
		else
		{
			return key instanceof Long && b.b_(c(key));
		}		
	}
	
	
	@Override
	public int size() 
	{
	    return b.size();
	}
	
	
	@Override
	public boolean isEmpty() 
	{
	    return size() == 0;
	}
	
	
	@Override
	public void putAll(Map map) 
	{
	      Iterator iter = map.entrySet().iterator();
	      // The loop counts down from map.size() rather than asking hasNext, so the argument's
	      // entry iterator must yield exactly size() entries. A key that is not a Long, or a value
	      // that is not a Byte, fails the cast.
	      for (int i = map.size(); i-->0;) 
	      {
	         Map.Entry entry = (Map.Entry) iter.next();
	         a((Long) entry.getKey(), (Byte) entry.getValue());
	      }
	}

	
	/**
	 * The four helpers below each forward to one site$ method: a(long) boxes to Long, c unboxes to
	 * long, a(byte) boxes to Byte, and d unboxes to byte.
	 */
	protected Long a(long k) 
	{
	      return site$0(k);
	}

	
	protected long c(Object o) 
	{
	      return site$1((Long) o);
	}

	
	protected Byte a(byte v) 
	{
	      return site$2(v);
	}

	
	protected byte d(Object o) 
	{
	      return site$3((Byte) o);
	}
	
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
	      // Reads and discards the one-byte header that writeExternal writes ahead of the map.
	      in.readByte();

	      b = (gnu.trove.f.O)in.readObject();
	}
	
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException 
	{
	      // readExternal skips exactly one byte before reading the map, so the two methods must
	      // stay in step.
	      out.writeByte( 0 );

	      out.writeObject( b );
	}
	
	
	/**
	 * The untyped Map methods remove, put and get hand off to the typed overloads b(Object),
	 * a(Long, Byte) and a(Object); put casts its arguments first.
	 */
	@Override
    public Object remove(Object arg0) 
    {
        return b(arg0);
    }

    
	@Override
    public Object put(Object arg0, Object arg1) 
    {
        return a((Long)arg0,(Byte)arg1);
    }

    
	@Override
    public Object get(Object arg0) 
    {
        return a(arg0);
    }
	
	
	// Decodes the target class, name and descriptor from the tag and binds a constant call site to it.
	private static Object RU(MethodHandles.Lookup lk, String nom, MethodType sig, String tag) {
		Exception tmp;
		Object xx;
		int p = 0;

		// The body runs once, since p goes from 0 to 1. Any exception from decoding or lookup
		// falls through to the BootstrapMethodError after the loop.
		for (xx = null; p == 0; ++p) {
			try {
				// The key is four ints, each packing two chars of nom with the higher-index char
				// shifted up 16 bits: chars 1 and 0 form key[0], and so on up to chars 7 and 6. A
				// nom shorter than eight chars throws here, and that is caught below.
				int[] key = new int[4];
				char[] key2 = nom.toCharArray();
				key[0] = (key2[1] << '\020' | key2[0]);
				key[1] = (key2[3] << '\020' | key2[2]);
				key[2] = (key2[5] << '\020' | key2[4]);
				key[3] = (key2[7] << '\020' | key2[6]);
				
				int state0 = 0;
				int state1 = 0;
				int state2 = 0;
				int state3 = 0;


				char[] c = tag.toCharArray();
				int j = 0;
				
				// At positions 0, 8, 16 and so on, the four state words are stirred for 48 rounds
				// that mix in the key. The states are never reset, so each block carries on from
				// the last.
				for (int l = c.length; j < l; ++j) {
					if (j % 8 == 0) {
						for (int i3 = 0; i3 <= 47; ++i3) {
							state1 += state0
									+ (state0 << 6 ^ state0 >> 8) + key[(i3 % 4)] + i3;

							state0 += state1
									+ (state1 << 6 ^ state1 >> 8) + key[(i3 % 4)] + i3;

							state3 += state2
									+ (state2 << 6 ^ state2 >> 8) + key[(i3 % 4)] + i3;

							state2 += state3
									+ (state3 << 6 ^ state3 >> 8) + key[(i3 % 4)] + i3;
						}
					}

					// Each char is XORed with one state word, truncated to 16 bits. Positions 0
					// and 4 use state0 shifted right 16, positions 1 and 5 use state1, positions 2
					// and 6 use state2 shifted right 16, and positions 3 and 7 use state3.
					switch (j % 8) {
					case 0:
						c[j] =(char) (c[j] ^ state0 >> 16); break;
					case 1:
						c[j] =(char) (c[j] ^ state1); break;
					case 2:
						c[j] =(char) (c[j] ^ state2 >> 16); break;
					case 3:
						c[j] =(char) (c[j] ^ state3); break;
					case 4:
						c[j] =(char) (c[j] ^ state0 >> 16); break;
					case 5:
						c[j] =(char) (c[j] ^ state1); break;
					case 6:
						c[j] =(char) (c[j] ^ state2 >> 16); break;
					case 7:
						c[j] =(char) (c[j] ^ state3); break;
					}

				}
				 {
					// The decoded layout is: char 0 a kind code, char 1 the class-name length n,
					// then the class name, then char n+2 the method-name length m, then the name,
					// then the descriptor up to the end. For n=3 and m=2 the name starts at index
					// 6 and the descriptor at index 8.
					Class< ? > owner = Class.forName(new String(c, 2, c[1]));

					// A kind of 184 resolves a static method; any other value resolves a virtual
					// method, whose handle takes the receiver as its first argument.
					switch (c[0]) {
					case 184:
						xx = lk.findStatic(owner, new String(c, c[1] + 3, c[(c[1] + 2)]),
								MethodType.fromMethodDescriptorString(new String(c, c[1] + c[(c[1] + 2)] + 3,
										c.length - (c[1] + c[(c[1] + 2)] + 3)), ct.class.getClassLoader()));
						break;

					default:
						xx = lk.findVirtual(owner, new String(c, c[1] + 3, c[(c[1] + 2)]),
								MethodType.fromMethodDescriptorString(new String(c, c[1] + c[(c[1] + 2)] + 3,
										c.length - (c[1] + c[(c[1] + 2)] + 3)), ct.class.getClassLoader()));
					}
					
					// asType adjusts the handle to the requested call-site type sig and throws if
					// the types cannot be converted.
					MethodHandle methodHandle= ((MethodHandle)xx).asType(sig);
					return new ConstantCallSite(methodHandle);
				} 
			} 
			catch (Exception e) 
			{
				tmp = e;
			}
		}

		throw new BootstrapMethodError();
	}
	
	

	/**
	 * Boxes a long through the call site in slot 0. On the first call it links that site by
	 * invoking the bootstrap handle with the type Long(long). A linking error is cached as well,
	 * so later calls rethrow the same error.
	 */
	private static Long site$0(long p0) {
		Linkage$ linked = Linkage$.cells.get(0);

		if (linked == null) {
			try {
				linked = Linkage$.keep(
						0,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),									"" 
								),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the exact static types, and the (Long) cast and the long argument
			// supply them.
			return (Long) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}
	
	/**
	 * Finds the bootstrap method once and caches it in slot 1. failure turns a reflective
	 * exception into the matching LinkageError before it is cached.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);

		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup()
						.findStatic(ct.class, "", 																 type$0()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}
	
	/**
	 * Bootstrap shape: a lookup, a name, a call-site type and a tag, returning Object.
	 */
	private static MethodType type$0() {
		return MethodType.methodType(Object.class, new Class< ? >[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	}
	
	private static MethodType type$1() {
		return MethodType.methodType(Long.class, new Class< ? >[] { long.class });
	}
	
	
	/**
	 * Works like site$0 but uses slot 2 and unboxes an Object to long.
	 */
	private static long site$1(Object p0) {
		Linkage$ linked = Linkage$.cells.get(2);

		if (linked == null) {
			try {
				linked = Linkage$
						.keep(2,
								Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), "" ),
								null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}

		try {
			return (long) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}
	
	private static MethodType type$2() {
		return MethodType.methodType(long.class, new Class< ? >[] { Object.class });
	}
	
	
	
	/**
	 * Works like site$0 but uses slot 3 and boxes a byte to Byte.
	 */
	private static Byte site$2(byte p0) {
		Linkage$ linked = Linkage$.cells.get(3);

		if (linked == null) {
			try {
				linked = Linkage$.keep(
						3,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),									"" 
								),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}

		try {
			return (Byte) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}
	
	private static MethodType type$3() {
		return MethodType.methodType(Byte.class, new Class< ? >[] { byte.class });
	}
	
	
	/**
	 * Works like site$0 but uses slot 4 and unboxes an Object to byte.
	 */
	private static byte site$3(Object p0) {
		Linkage$ linked = Linkage$.cells.get(4);

		if (linked == null) {
			try {
				linked = Linkage$
						.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), "" ),
								null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}

		try {
			return (byte) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$4() {
		return MethodType.methodType(byte.class, new Class< ? >[] { Object.class });
	}

	

	// Caches each linked call site, or the error raised while linking it, once per slot.
	private static final class Linkage$ {
		/**
		 * Slots 0, 2, 3 and 4 hold call sites; slot 1 holds the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError linkageError) {
			this.value = value;
			this.error = linkageError;
		}

		static Linkage$ keep(int i, Object obj, LinkageError linkageError) {
			// When threads race, compareAndSet keeps only the first result for a slot. Every
			// caller then returns whatever is stored, so all of them see the same site or error.
			cells.compareAndSet(i, null, new Linkage$(obj, linkageError));
			return cells.get(i);
		}

		Object get() {
			// A cached linking error is rethrown on every use; linking is not retried.
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Calls the bootstrap with p0 and accepts the result only if it is a CallSite whose target
		 * type equals p0[2], the requested type. Errors pass through unchanged; any other
		 * throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle lookup, Object... p0) {
			try {
				Object ret = lookup.invokeWithArguments(p0);
				if (!(ret instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) ret).getTarget().type().equals(p0[2]))
					throw new WrongMethodTypeException();
				return ret;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle lookup, Object... p0) {
			try {
				if (lookup.type().parameterCount() < 2
						|| lookup.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class< ? >) p0[2]).invoke(lookup.invokeWithArguments(p0));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise the exception maps to its
		 * counterpart error, such as NoSuchMethodException to NoSuchMethodError, with
		 * IncompatibleClassChangeError as the default.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError err = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				err = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				err = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				err = new NoSuchFieldError(e.getMessage());
			err.initCause(e.getCause() == null ? e : e.getCause());
			return err;
		}

		/**
		 * The generic cast rethrows any Throwable without declaring it, so checked exceptions from
		 * invokeExact pass through unchanged. The return type only lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
		
	}

}

/*
 * Adapts a primitive float-to-long map, held in field b, to the java.util.Map interface with boxed
 * Float keys and Long values. Each boxed operation turns a null key or value into the wrapped
 * map's sentinel (b.a() for keys, b.b() for values), calls the matching primitive method, and
 * turns a sentinel result back into null. Boxing and unboxing go through four helpers. Each helper
 * binds a constant call site through the bootstrap method CW on first use and caches it, or its
 * linkage error, in a shared five-slot array. Serialization writes one marker byte and then the
 * wrapped map as a single object.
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

public class bw extends AbstractMap implements Externalizable, Cloneable, Map {
  
  static final long a = 1L;
  public gnu.trove.f.D b;
  
  public bw() {}
  
  public bw(gnu.trove.f.D b) {
    this.b = b;
  }
  
  public gnu.trove.f.D a() {
    return this.b;
  }
  
  /**
   * Returns the previous value, or null when the wrapped map answers with its no-value sentinel. A
   * stored value equal to b.b() therefore also comes back as null.
   */
  public Long a(final Float key, final Long value) {
    final long retval;
    // A null key is stored under the sentinel key b.a(), so later lookups with null find it again.
    final float k = key == null ? b.a() : c(key);
    final long v = value == null ? b.b() : d(value);
    retval = b.a(k, v);
    if ( retval == b.b() ) {
      return null;
    } else {
      return a(retval);
    }
  }
  
  public Long a(Object k) {
    float c;
    if ( k != null ) {
      // A key that is not a Float gives null instead of a ClassCastException.
      if ( !(k instanceof Float) ) {
        return null;
      }
      c = c(k);
    } else {
      c = b.a();
    }
    final long v = b.b(c);
    if ( v == b.b() ) {
      return null;
    } else {
      return a(v);
    }
  }
  
  public void clear() {
    b.clear();
  }
  
  /**
   * remove delegates here. Keys are normalized the same way as in a(Object), but the wrapped map's
   * u_ is called.
   */
  public Long b(Object k) {
    float c;
    if ( k != null ) {
      if ( !(k instanceof Float) ) {
        return null;
      }
      c = c(k);
    } else {
      c = b.a();
    }
    final long e = b.u_(c);
    if ( e == b.b() ) {
      return null;
    } else {
      return a(e);
    }
  }
  
  public Set<Entry<Float, Long>> entrySet() {
    return new FloatLongEntrySet(this);
  }
  
  public boolean containsValue(Object v) {
    // A value that is not a Long, null included, gives false without reaching the wrapped map.
    return v instanceof Long && b.a(d(v));
  }
  
  public boolean containsKey(Object k) {
    // A null key is checked as the sentinel key, matching how a(Float, Long) stores it.
    if ( k == null ) {
      return b.v_(b.a());
    }
    return k instanceof Float && b.v_(c(k));
  }
  
  public int size() {
    return b.size();
  }
  
  public boolean isEmpty() {
    return size() == 0;
  }
  
  @SuppressWarnings("unchecked")
  public void putAll( @SuppressWarnings("rawtypes") final Map t) {
    Iterator it = t.entrySet().iterator();
    // Counts down t.size() entries from the iterator. A non-Float key or non-Long value throws
    // ClassCastException, while null keys and values pass through and become sentinels.
    for ( int i = t.size(); i-- > 0; ) {
      Map.Entry e = (Map.Entry) it.next();
      a((Float) e.getKey(), (Long) e.getValue());
    }
  }
  
  // numerical abstraction
  protected
  Float a(float k) { return site$0(k); }
  protected
  float c(Object k) { return site$1((Float) k); }
  protected
  Long a(long v) { return site$2(v); }
  protected
  long d(Object v) { return site$3((Long) v); }
  
  // externalizable implementation
  
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The marker byte is read and ignored. It must stay first so the order matches writeExternal.
    in.readByte();
    b = (gnu.trove.f.D) in.readObject();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeByte(0);
    out.writeObject(b);
  }
  
  public Object remove(Object k) {
    return b(k);
  }
  
  public Object put(Object k, Object v) {
    return a((Float)k, (Long)v);
  }
  
  public Object get(Object k) {
    return a(k);
  }
  
  // Decrypts the descriptor with a key taken from the name and binds the referenced method as a constant call site.
  private static Object CW(MethodHandles.Lookup lk,String name,MethodType type,String descriptor) {
  	int $counter$ = 0;
  	Object $result$ = null;
  	while ( true )
  	switch( $counter$ )  	{
  	case 0:
  		try {
  	
  	int p = 0,v0 = 0,v1 = 0,v2 = 0,v3 = 0;
    
    // Packs the first eight characters of the name into four ints, two characters each with the
    // odd-index one in the high half. A shorter name throws here and ends in BootstrapMethodError.
    int[] key = new int[4];
    { char[] data = name.toCharArray(); key[0] = (int)data[1] << 16 | (int)data[0]; key[1] = (int)data[3] << 16 | (int)data[2]; key[2] = (int)data[5] << 16 | (int)data[4]; key[3] = (int)data[7] << 16 | (int)data[6]; }
    
    char[] data = descriptor.toCharArray();
    // Every eight characters, 48 mixing rounds over v0..v3 and the key refresh the keystream. Each
    // character is XORed with a 16-bit slice of v0, v1, v2 or v3 chosen by i%8.
    int cnt = data.length;for(int i=0;i<cnt;i++){if(i%8==0){for(int j=0;j<=47;j++){v1+=v0+((v0<<6)^(v0>>8))+(key[j%4]+j);v0+=v1+((v1<<6)^(v1>>8))+(key[j%4]+j);v3+=v2+((v2<<6)^(v2>>8))+(key[j%4]+j);v2+=v3+((v3<<6)^(v3>>8))+(key[j%4]+j);}}switch(i%8){case 0:data[i]^=(((char)(v0>>16))&0xFFFF);break;case 1:data[i]^=(((char)v1)&0xFFFF);break;case 2:data[i]^=(((char)(v2>>16))&0xFFFF);break;case 3:data[i]^=(((char)v3)&0xFFFF);break;case 4:data[i]^=(((char)(v0>>16))&0xFFFF);break;case 5:data[i]^=(((char)v1)&0xFFFF);break;case 6:data[i]^=(((char)(v2>>16))&0xFFFF);break;case 7:data[i]^=(((char)v3)&0xFFFF);break;}}
  	
  	  	// After decoding, data[0] selects the lookup kind and data[1] is the class-name length.
  	  	// The class name starts at index 2, then come a method-name length, the method name, and
  	  	// finally the method descriptor.
  	  	Class<?> cls = Class.forName(new String(data,2,data[1]));
  	  	MethodType methodType = MethodType.fromMethodDescriptorString(new String(data,data[1]+data[data[1]+2]+3,(data.length-(data[1]+data[data[1]+2]+3))),bw.class.getClassLoader());
  	  	MethodHandle mh;
  	  	switch (data[0]) { case '\u00b8': mh = lk.findStatic(cls, new String(data,data[1]+3,data[data[1]+2]),methodType); break; default:  mh = lk.findVirtual(cls, new String(data,data[1]+3,data[data[1]+2]),methodType); break; }
  	  	// asType adapts the found handle to the call-site type the caller requested, so
  	  	// invokeExact at the site matches.
  	  	mh = mh.asType(type);
  	  	// Any exception during decoding, class loading or lookup moves the loop to state 1, which
  	  	// throws a BootstrapMethodError with no cause attached.
  	  	$result$ = new ConstantCallSite(mh);	$counter$ = 2;	break;} catch (Exception e) { $counter$ = 1; break; }
  	case 1:
  		throw new BootstrapMethodError();
  	case 2:
  		return $result$;
  	}
  }
  private static Float site$0(float $v) {
  	MethodHandle mh;
  	if (Linkage$.cells.get(0) == null) {
  		try {
  			// Slot 0 caches this site. A LinkageError is stored instead, so linking is attempted
  			// once.
  			Linkage$.keep( 0 , Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
  		} catch(LinkageError le) {
  			Linkage$.keep (0, null, le);
  		}
  	}
  	try {
  		// Linkage$.get rethrows a cached LinkageError, so a failed link fails every later call the
  		// same way.
  		mh = ((CallSite) Linkage$.cells.get(0).get()).getTarget();
  		// invokeExact needs the exact (float)Float shape of type$1, which the Float cast and float
  		// argument provide.
  		return (Float)mh.invokeExact($v);
  	} catch (Throwable e) { throw Linkage$.<RuntimeException>pass(e); }
  }
  
  private static MethodHandle handle$0() {
  	MethodHandle mh;
  	if (Linkage$.cells.get(1) == null) {
  		try {
  			// Slot 1 holds the bootstrap handle that all four sites share. Reflective failures are
  			// converted into LinkageErrors by failure().
  			Linkage$.keep( 1 , MethodHandles.lookup().findStatic(bw.class, "", type$0()), null);
  		} catch (ReflectiveOperationException e) {
  			Linkage$.keep ( 1 , null, Linkage$.failure(e));
  		} catch(LinkageError le) {
  			Linkage$.keep (1, null, le);
  		}
  	}
  	mh = (MethodHandle)Linkage$.cells.get(1).get();
  	return mh;
  }
  
  private static MethodType type$0() {
  	return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class,String.class,MethodType.class,String.class});
  }
  
  private static MethodType type$1() {
  	return MethodType.methodType(Float.class, new Class<?>[] {float.class});
  }
  private static float site$1(Object $v) {
  	MethodHandle mh;
  	if (Linkage$.cells.get(2) == null) {
  		try {
  			Linkage$.keep( 2 , Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
  		} catch(LinkageError le) {
  			Linkage$.keep (2, null, le);
  		}
  	}
  	try {
  		mh = ((CallSite) Linkage$.cells.get(2).get()).getTarget();
  		return (float)mh.invokeExact($v);
  	} catch (Throwable e) { throw Linkage$.<RuntimeException>pass(e); }
  }
  
  private static MethodType type$2() {
  	return MethodType.methodType(float.class, new Class<?>[] {Object.class});
  }
  private static Long site$2(long $v) {
  	MethodHandle mh;
  	if (Linkage$.cells.get(3) == null) {
  		try {
  			Linkage$.keep( 3 , Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
  		} catch(LinkageError le) {
  			Linkage$.keep (3, null, le);
  		}
  	}
  	try {
  		mh = ((CallSite) Linkage$.cells.get(3).get()).getTarget();
  		return (Long)mh.invokeExact($v);
  	} catch (Throwable e) { throw Linkage$.<RuntimeException>pass(e); }
  }
  
  private static MethodType type$3() {
  	return MethodType.methodType(Long.class, new Class<?>[] {long.class});
  }
  private static long site$3(Object $v) {
  	MethodHandle mh;
  	if (Linkage$.cells.get(4) == null) {
  		try {
  			Linkage$.keep( 4 , Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
  		} catch(LinkageError le) {
  			Linkage$.keep (4, null, le);
  		}
  	}
  	try {
  		mh = ((CallSite) Linkage$.cells.get(4).get()).getTarget();
  		return (long)mh.invokeExact($v);
  	} catch (Throwable e) { throw Linkage$.<RuntimeException>pass(e); }
  }
  
  private static MethodType type$4() {
  	return MethodType.methodType(long.class, new Class<?>[] {Object.class});
  }  
  // Lazily links the call sites and caches either the result or the linkage error per cell.
  private static final class Linkage$ {
  	/**
  	 * Slot use is 0 for site$0, 1 for the bootstrap handle, and 2–4 for site$1 to site$3.
  	 */
  	static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);
  	final Object value;  	final LinkageError error;  	Linkage$(Object value, LinkageError error) {
  		this.value = value;  		this.error = error;  	}  
  	static
    Linkage$ keep (int cell, Object value, LinkageError error) {
    	// compareAndSet lets the first result win when threads race, and every caller then reads
    	// that same cached cell.
    	cells.compareAndSet(cell, null, new Linkage$(value, error));
    	return cells.get(cell);
    }
    
    Object get() {
    	if (error != null) {
    		throw error;
    	}
    	return value;
    }
    static Object site (MethodHandle bootstrap, Object... args) {
    	try {
    		Object x = bootstrap.invokeWithArguments(args);
    		if (!(x instanceof CallSite)) {
    			throw new ClassCastException();
    		}
    		// args[2] is the MethodType given by the caller. A call site whose target has another
    		// type is rejected.
    		if (!((CallSite) x).getTarget().type().equals(args[2])) {
    			throw new WrongMethodTypeException();
    		}
    		return x;
    	}
    	catch (Error x) {
    		throw x;
    	} catch (Throwable x) { throw new BootstrapMethodError(x); }
    }
    
    static Object constant (MethodHandle bootstrap, Object... args) {
    	try {
    		// The bootstrap must take at least two parameters, the first being a Lookup, or
    		// linking fails.
    		if ((bootstrap.type().parameterCount() < 2) ||
    			(bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
    				throw new BootstrapMethodError();
    		}
    		// The bootstrap result is passed through an identity handle for the class in args[2],
    		// which casts or converts it to that type.
    		return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
    	}
    	catch (Error x) { throw x; } catch (Throwable x) { throw new BootstrapMethodError(x); }
    }
    
    static LinkageError failure(ReflectiveOperationException x) {
    	// A LinkageError cause is returned as is. Otherwise the later checks override the
    	// IncompatibleClassChangeError default, so a NoSuchMethodException becomes
    	// NoSuchMethodError.
    	if (x.getCause() instanceof LinkageError) {
    		return (LinkageError) x.getCause();
    	}
    	LinkageError le = new IncompatibleClassChangeError(x.getMessage());
    	if (x instanceof IllegalAccessException) {
    		le = new IllegalAccessError(x.getMessage());
    	}
    	if (x instanceof NoSuchMethodException) {
    		le = new NoSuchMethodError(x.getMessage());
    	}
    	if (x instanceof NoSuchFieldException) {
    		le = new NoSuchFieldError(x.getMessage());
    	}
    	le.initCause(x.getCause() == null ? x : x.getCause());
    	return le;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
    	// The unchecked cast to T lets checked throwables leave without a throws clause at the
    	// call sites. The method never actually returns.
    	throw (T)x;
    }
  }
}

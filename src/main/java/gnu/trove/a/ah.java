/*
 * Holds one key and value pair built by ag.a(), with a Character key and Long values, and exposes
 * it as a Map.Entry. equals and hashCode use the key and the current value. setValue updates the
 * current value and then passes c.a.a, reached through the owning iterator, together with the key
 * and the new value to putValue. keyHash, valueHash and putValue call targets linked lazily
 * through this class's own bootstrap. Each target is cached, along with any linking error, in a
 * static slot shared by all entries.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ah implements Map.Entry
{
	  /**
	   * The value given at construction; it never changes, while d follows setValue.
	   */
	  final Long a;
	  /**
	   * Current value: it starts equal to a and is replaced on each setValue, so getValue, equals
	   * and hashCode always see the newest value.
	   */
	  private Long d;
	  final Character b;
	  /**
	   * Owning iterator; setValue goes through it to reach c.a.a.
	   */
	  final ag c;
	  
	  ah(ag owner, Long value, Character key)
	  {
	    this.c = owner;
	    a = value;
	    this.b = key;
	    this.d = a;
	  }
	  
	  public boolean equals(Object o) {
	    // Any Map.Entry with an equal key and an equal current value matches, whatever its class;
	    // Objects.equals makes a null key or value equal only to null.
	    return ((o instanceof Map.Entry)) && (java.util.Objects.equals(((Map.Entry)o).getKey(), b)) && (java.util.Objects.equals(((Map.Entry)o).getValue(), d));
	  }
	  
	  public Character a()
	  {
	    return b;
	  }
	  
	  public Long b()
	  {
	    return d;
	  }
	  
	  public int hashCode() {
	    // Adds the two linked hash results as ints, so a large sum wraps around.
	    return keyHash(b) + valueHash(d);
	  }
	  
	  /**
	   * d is set before putValue runs, so even if putValue throws, this entry already reports the
	   * new value. The result is whatever putValue returns, not the previous d.
	   */
	  public Long a(Long value) { this.d = value;
	    return putValue(c.a.a, b, value);
	  }
	  
	  public Object setValue(Object value) {
	    // Anything that is not a Long, null aside, throws ClassCastException here, before d
	    // changes.
	    return a((Long)value);
	  }
	  
	  public Object getValue() {
	    return b();
	  }
	  
	  public Object getKey() {
	    return a();
	  }
	  
	  // Decodes the encoded target in data and binds it as a constant call site.
	  private static Object bootstrap(MethodHandles.Lookup caller, String indyParams, MethodType type, String data)
	  {
	    int i = 0;
	    Object fallbackCacheEntry = null;
	    // The try block runs once because state becomes 2 at its start. After a return or a caught
	    // exception the loop stops, and the caught exception is kept only in bsme.
	    Exception bsme = null;for (int state = 0; state == 0;fallbackCacheEntry = null) {
	      try {
	        state = 2;
	        int p0 = 0;
	        int p1 = 0;
	        int p2 = 0;
	        int p3 = 0;
	        int[] k = new int[4];char[] indyParamsChars = indyParams.toCharArray();
	        // Four 32-bit key words come from the first eight chars of indyParams, with the odd
	        // index in the high half; for example, 0x0003 at index 2 and 0x0004 at index 3 give
	        // k[1] = 0x00040003.
	        k[0] = (indyParamsChars[1] << '\020' | indyParamsChars[0]);
	        k[1] = (indyParamsChars[3] << '\020' | indyParamsChars[2]);
	        k[2] = (indyParamsChars[5] << '\020' | indyParamsChars[4]);
	        k[3] = (indyParamsChars[7] << '\020' | indyParamsChars[6]);
	        char[] chars = data.toCharArray();
	        int length = chars.length;
	        for (int index = 0; index < length; index++) {
	          if (index % 8 == 0) {
	            // At each multiple of eight, 48 rounds mix the pairs p0/p1 and p2/p3. Each round
	            // adds a shifted copy of the partner word, the key word k[j % 4] and j.
	            for (int j = 0; j <= 47; j++) {
	              p1 += p0 + ((p0 << 6 ^ p0 >> 8) + (k[(j % 4)] + j));
	              p0 += p1 + ((p1 << 6 ^ p1 >> 8) + (k[(j % 4)] + j));
	              p3 += p2 + ((p2 << 6 ^ p2 >> 8) + (k[(j % 4)] + j));
	              p2 += p3 + ((p3 << 6 ^ p3 >> 8) + (k[(j % 4)] + j));
	            }
	          }
	          // index % 8 chooses the word: p0 and p2 supply their upper 16 bits, p1 and p3 their
	          // lower 16 bits, and the pattern repeats after four chars.
	          switch (index % 8)
	          {
	          case 0: 
	            chars[index] ^= p0 >> 16;
	            break;
	          case 1: 
	            chars[index] ^= p1;
	            break;
	          case 2: 
	            chars[index] ^= p2 >> 16;
	            break;
	          case 3: 
	            chars[index] ^= p3;
	            break;
	          case 4: 
	            chars[index] ^= p0 >> 16;
	            break;
	          case 5: 
	            chars[index] ^= p1;
	            break;
	          case 6: 
	            chars[index] ^= p2 >> 16;
	            break;
	          case 7: 
	            chars[index] ^= p3;
	          }
	        }
	        // The class name starts at index 2 with length chars[1]; a name that cannot be loaded
	        // throws, which leads to BootstrapMethodError.
	        Class c = Class.forName(new String(chars, 2, chars[1]));
	        
	        MethodHandle mh;
	        
	        switch (chars[0])
	        {
	        case '\u00b8': 
	          // The method name length sits just after the class name, at chars[1] + 2. The
	          // descriptor runs from the end of the method name to the end of chars and is parsed
	          // with ah's class loader.
	          mh = caller.findStatic(c, new String(chars, chars[1] + 3, chars[(chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)), ah.class.getClassLoader()));
	          break;
	        default: 
	          mh = caller.findVirtual(c, new String(chars, chars[1] + 3, chars[(chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)), ah.class.getClassLoader()));
	        }
	        // The constant call site keeps the adapted handle permanently, and the cached slot
	        // stops this bootstrap from running again for the same helper.
	        return new ConstantCallSite(mh.asType(type));
	      } catch (Exception e) {
	        bsme = e; }
	    }
	    throw new BootstrapMethodError();
	  }
	  
	  private static int keyHash(Object obj)
	  {
	    // Slot 0 belongs to keyHash and slot 2 to valueHash; both use hashCodeType(), but each
	    // links and caches its own call site.
	    CallSiteLinkage l = CallSiteLinkage.cells.get(0);
	    // keep returns the stored cell, which is never null, so this body runs once; a cached
	    // LinkageError is rethrown by l.get() on every later call.
	    while (l == null) {
	      try {
	        l = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", hashCodeType(), ""), null);
	      }
	      catch (LinkageError e) {
	        l = CallSiteLinkage.keep(0, null, e);
	      }
	    }
	    
	    try
	    {
	      // The (int) cast fixes the exact return type that invokeExact needs to match the
	      // int(Object) target.
	      return (int)((CallSite)l.get()).getTarget().invokeExact(obj);
	    } catch (Throwable bsme) {
	      // Any Throwable from the target is rethrown unchanged through pass.
	      throw CallSiteLinkage.pass(bsme);
	    }
	  }
	  
	  private static MethodHandle bootstrapHandle() {
	    // Slot 1 holds the handle found by findStatic on ah with bootstrapType(); the handle is
	    // looked up once and shared by all three helpers.
	    CallSiteLinkage l = CallSiteLinkage.cells.get(1);
	    while (l == null) {
	      try {
	        l = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ah.class, "", bootstrapType()), null);
	      }
	      catch (ReflectiveOperationException e)
	      {
	        // failure turns the reflective exception into a LinkageError so it fits the cell's
	        // error field.
	        l = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
	      }
	      catch (LinkageError e) {
	        l = CallSiteLinkage.keep(1, null, e);
	      }
	    }
	    
	    return (MethodHandle)l.get();
	  }
	  
	  private static MethodType bootstrapType() {
	    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	  }
	  
	  private static MethodType hashCodeType() {
	    return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
	  }
	  
	  /**
	   * Same steps as keyHash, on slot 2; hashCode uses it for the current value.
	   */
	  private static int valueHash(Object obj) {
	    CallSiteLinkage l = CallSiteLinkage.cells.get(2);
	    while (l == null) {
	      try {
	        l = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", hashCodeType(), ""), null);
	      }
	      catch (LinkageError e) {
	        l = CallSiteLinkage.keep(2, null, e);
	      }
	    }
	    
	    try
	    {
	      return (int)((CallSite)l.get()).getTarget().invokeExact(obj);
	    } catch (Throwable bsme) {
	      throw CallSiteLinkage.pass(bsme);
	    }
	  }
	  
	  private static Long putValue(Object obj, Object key, Object value)
	  {
	    // Slot 3 holds a Long(Object, Object, Object) target that receives c.a.a, the key and the
	    // new value; its result becomes setValue's return value.
	    CallSiteLinkage l = CallSiteLinkage.cells.get(3);
	    while (l == null) {
	      try {
	        l = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", putValueType(), ""), null);
	      }
	      catch (LinkageError e) {
	        l = CallSiteLinkage.keep(3, null, e);
	      }
	    }
	    
	    try
	    {
	      return (Long)((CallSite)l.get()).getTarget().invokeExact(obj, key, value);
	    } catch (Throwable bsme) {
	      throw CallSiteLinkage.pass(bsme);
	    }
	  }
	  
	  private static MethodType putValueType() {
	    return MethodType.methodType(Long.class, new Class[] { Object.class, Object.class, Object.class });
	  }
	  
	  // Caches each linked call site, or the error from linking it, by index.
	  private static final class CallSiteLinkage {
	    final Object value;
	    final LinkageError error;
	    
	    CallSiteLinkage(Object value, LinkageError error)
	    {
	      this.value = value;
	      this.error = error;
	    }
	    
	    /**
	     * Four slots, in order: keyHash, the bootstrap handle, valueHash and putValue.
	     */
	    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(4);
	    
	    static CallSiteLinkage keep(int index, Object value, LinkageError error)
	    {
	      // A slot changes only from null, so a stored cell is never replaced and racing threads
	      // all read back the first one.
	      cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
	      return (CallSiteLinkage)cells.get(index);
	    }
	    
	    /**
	     * Gives the linked object, or throws the stored LinkageError.
	     */
	    Object get() {
	      if (error != null) throw error;
	      return value;
	    }
	    
	    static Object site(MethodHandle bootstrapHandle, Object... args) {
	      try {
	        Object result = bootstrapHandle.invokeWithArguments(args);
	        if (!(result instanceof CallSite)) throw new ClassCastException();
	        // The call site must have exactly the requested type args[2], so that later
	        // invokeExact calls match it.
	        if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
	        return result;
	      } catch (Error e) {
	        // Errors pass through as they are; other throwables are wrapped in
	        // BootstrapMethodError.
	        throw e;
	      } catch (Throwable e) {
	        throw new BootstrapMethodError(e);
	      }
	    }
	    
	    static Object constant(MethodHandle bootstrapHandle, Object... args) {
	      try {
	        // Rejects a handle with fewer than two parameters or without a Lookup first, then
	        // converts the bootstrap result through identity on args[2].
	        if ((bootstrapHandle.type().parameterCount() < 2) || (bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
	        return MethodHandles.identity((Class)args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
	      }
	      catch (Error e) {
	        throw e;
	      } catch (Throwable e) {
	        throw new BootstrapMethodError(e);
	      }
	    }
	    
	    static LinkageError failure(ReflectiveOperationException e) {
	      // A LinkageError cause is reused directly. Otherwise the new error takes the cause, or
	      // the exception itself when there is no cause.
	      if ((e.getCause() instanceof LinkageError)) return (LinkageError)e.getCause();
	      LinkageError err = new IncompatibleClassChangeError(e.getMessage());
	      if ((e instanceof IllegalAccessException)) err = new IllegalAccessError(e.getMessage());
	      if ((e instanceof NoSuchMethodException)) err = new NoSuchMethodError(e.getMessage());
	      if ((e instanceof NoSuchFieldException)) err = new NoSuchFieldError(e.getMessage());
	      err.initCause(e.getCause() != null ? e.getCause() : e);
	      return err;
	    }
	    
	    static <T extends Throwable> RuntimeException pass(Throwable t) throws T
	    {
	      // Throws t as the type variable T, which erases, so no checked exception has to be
	      // declared.
	      throw (T) t;
	    }
	  }
	}

/*
 * Represents one key/value pair of a map with Object keys and Character values as a Map.Entry, and
 * holds a reference to the di passed in. Reads come from the entry's own value field. putValue and
 * setValue update that field and also send the key and new value through a cached dynamic call
 * site built from owner.a.a. hashCode also routes the value through a call site. Both sites, and
 * the bootstrap handle they need, are created lazily and held in the three-slot BootstrapCell
 * cache, so the first call on each path links it and later calls reuse the result or rethrow its
 * remembered error.
 */
package gnu.trove.a;

import gnu.trove.charshort.di;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

public class dj
  implements Map.Entry
{
  /**
   * Only owner.a.a is read, in putValue, where it is the first argument to the put call site.
   */
  final di owner;
  
  private Character value;
  /**
   * Fixed at construction; value starts equal to it and can diverge after putValue, while this
   * field never changes.
   */
  final Character initialValue;
  final Object key;
  
  public dj(di parent, Character valPresent, Object keyValue) { owner = parent;
    initialValue = valPresent;
    key = keyValue;
    value = initialValue;
  }
  
  public boolean equals(Object o)
  {
    // Accepts any Map.Entry, not only dj, and compares with Objects.equals, so a null key or value
    // matches only null; an entry with key "a" and value 'x' equals any other entry holding those
    // two.
    return (o instanceof Map.Entry) && java.util.Objects.equals(((Map.Entry)o).getKey(), key) && java.util.Objects.equals(((Map.Entry)o).getValue(), value);
  }
  

  public Object getKey()
  {
    return key;
  }
  
  public Character getCharValue() {
    return value;
  }
  
  public int hashCode() {
    // key.hashCode() is called directly, so a null key throws NullPointerException; the value's
    // share of the hash comes from the call site in slot 0.
    return key.hashCode() + hashCodeSite(value);
  }
  
  public Character putValue(Character val) {
    // The field is set before the forwarding call, so if the call site throws, this entry already
    // reports the new value; the return is whatever the site's target gives for owner.a.a, key and
    // val.
    value = val;
    return putSite(owner.a.a, key, val);
  }
  
  public Object setValue(Object val) {
    // The cast throws ClassCastException for a non-Character argument before any state changes.
    return putValue((Character)val);
  }
  
  public Object getValue() { return getCharValue(); }
  
  // Bootstrap for the invokedynamic sites: decodes the target class, method name and descriptor from the encoded data.
  private static Object resolveCallTarget(java.lang.invoke.MethodHandles.Lookup callerMethodHandlesLookup, String dynamicMethodName, java.lang.invoke.MethodType dynamicMethodType, String refClassAndEncodedData) {
    // State 0 does the work, 1 throws and 2 ends the loop; state becomes 2 at the start of the try
    // so a clean run leaves after one pass, while any Exception switches to 1 and the next pass
    // throws BootstrapMethodError, with the caught exception kept only in the local variable.
    int state = 0;
    Throwable exception = null;
    java.lang.invoke.MethodHandle mh = null;
    while (state != 2) {
      switch (state) {
      case 0: 
        try {
          state = 2;
          int w0 = 0;int w1 = 0;int w2 = 0;int w3 = 0;int[] k = new int[4];
          char[] str = dynamicMethodName.toCharArray();
          // Builds four key ints from the first eight chars of the name, two per int with the
          // odd-index char in the high 16 bits; str[0]=0x0041 and str[1]=0x0042 give
          // k[0]=0x00420041.
          k[0] = (str[1] << '\020' | str[0]);
          k[1] = (str[3] << '\020' | str[2]);
          k[2] = (str[5] << '\020' | str[4]);
          k[3] = (str[7] << '\020' | str[6]);
          char[] data = refClassAndEncodedData.toCharArray();
          for (int i = 0; i < data.length; i++) {
            if (i % 8 == 0) {
              // At the start of every block of eight chars, 48 rounds mix the four words with the
              // key, so each block is XORed with fresh words.
              for (int j = 0; j <= 47; j++) {
                w1 += (w0 + (w0 << 6 ^ w0 >> 8) + (k[(j % 4)] + j));
                w0 += (w1 + (w1 << 6 ^ w1 >> 8) + (k[(j % 4)] + j));
                w3 += (w2 + (w2 << 6 ^ w2 >> 8) + (k[(j % 4)] + j));
                w2 += (w3 + (w3 << 6 ^ w3 >> 8) + (k[(j % 4)] + j));
              }
            }
            // Positions 0 and 4 use the high half of w0, 2 and 6 the high half of w2, while 1, 5
            // and 3, 7 use the low halves of w1 and w3 through the char cast.
            switch (i % 8) {
            case 0: case 4: 
              data[i] = ((char)(w0 >> 16 ^ data[i]));
              break;
            case 1: case 5: 
              data[i] = ((char)(w1 ^ data[i]));
              break;
            case 2: case 6: 
              data[i] = ((char)(w2 >> 16 ^ data[i]));
              break;
            case 3: case 7: 
              data[i] = ((char)(w3 ^ data[i]));
              break;
            }
            
          }
          // After the XOR pass, data[0] is a kind marker, data[1] the class-name length n, chars
          // 2..n+1 the class name, data[n+2] the method-name length m, then the name and the
          // descriptor in the rest; with n=5 and m=3 the descriptor starts at index 11 and has
          // data.length-11 chars.
          Class refClass = Class.forName(new String(data, 2, data[1]));
          java.lang.invoke.MethodHandle refMethod = null;
          // Only the one marker char selects findStatic; every other value looks up a virtual
          // method on refClass through the caller's lookup.
          switch (data[0]) {
          case '¸': 
            refMethod = callerMethodHandlesLookup.findStatic(refClass, new String(data, data[1] + 3, data[(data[1] + 2)]), 
              java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data, data[1] + data[(data[1] + 2)] + 3, 
              data.length - (data[1] + data[(data[1] + 2)] + 3)), dj.class.getClassLoader()));
            break;
          default: 
            refMethod = callerMethodHandlesLookup.findVirtual(refClass, new String(data, data[1] + 3, data[(data[1] + 2)]), 
              java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data, data[1] + data[(data[1] + 2)] + 3, 
              data.length - (data[1] + data[(data[1] + 2)] + 3)), dj.class.getClassLoader()));
          }
          
          // asType adapts the found handle to the call site's type, so the ConstantCallSite has
          // exactly the type that site checks.
          mh = refMethod.asType(dynamicMethodType);
        } catch (Exception e) {
          exception = e;
          state = 1;
        }
        break;
      case 1: 
        throw new BootstrapMethodError();
      }
      
    }
    
    return new java.lang.invoke.ConstantCallSite(mh);
  }
  
  private static final class BootstrapCell {
    /**
     * Slot 0 holds the hashCode call site, slot 1 the bootstrap method handle and slot 2 the put
     * call site.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<BootstrapCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray(3);
    final Object value;
    final LinkageError error;
    
    BootstrapCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static BootstrapCell keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null lets the first stored cell win; a thread that loses the race gets
      // the winner's cell back, so all callers share one result, success or error.
      cells.compareAndSet(cell, null, new BootstrapCell(value, error));
      return (BootstrapCell)cells.get(cell);
    }
    
    Object get() {
      // A remembered linking error is rethrown on each use instead of retrying the lookup.
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(java.lang.invoke.MethodHandle bootstrapMethod, Object... callerInfos) {
      try {
        Object callSite = bootstrapMethod.invokeWithArguments(callerInfos);
        if (!(callSite instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        // callerInfos[2] is the requested MethodType, so a site whose target type differs is
        // rejected.
        if (!((java.lang.invoke.CallSite)callSite).getTarget().type().equals(callerInfos[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    
    static Object constant(java.lang.invoke.MethodHandle bootstrapMethod, Object... callerInfos) {
      try {
        // Requires at least two parameters with a Lookup first; the result then passes through an
        // identity handle on the class in callerInfos[2], which casts it to that class.
        if ((bootstrapMethod.type().parameterCount() < 2) || (bootstrapMethod.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)callerInfos[2]).invoke(bootstrapMethod.invokeWithArguments(callerInfos));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException cause) {
      // Prefers a LinkageError already carried as the cause; otherwise the checks run in order, a
      // later match replaces an earlier one, and IncompatibleClassChangeError is the default.
      if ((cause.getCause() instanceof LinkageError)) {
        return (LinkageError)cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if ((cause instanceof IllegalAccessException)) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if ((cause instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if ((cause instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // Rethrows any throwable unchanged, checked or not; the RuntimeException return type lets
      // callers write throw pass(t) so the compiler sees the path end.
      throw (T) t;
    }
  }
  
  private static int hashCodeSite(Object val) {
    // The site is built only while slot 0 is empty, and a LinkageError is stored there so later
    // calls fail the same way.
    BootstrapCell c = (BootstrapCell)BootstrapCell.cells.get(0);
    if (c == null) {
      try {
        c = BootstrapCell.keep(0, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", 
          hashCodeType(), ""), null);

      }
      catch (LinkageError e)
      {
        c = BootstrapCell.keep(0, null, e);
      }
    }
    try
    {
      // invokeExact needs exactly the (Object)int type that hashCodeType supplies and site
      // verified.
      return (int)((CallSite)c.get()).getTarget().invokeExact(val);
    } catch (Throwable t) {
      throw BootstrapCell.pass(t);
    }
  }
  
  private static MethodHandle bootstrapHandle() {
    BootstrapCell c = (BootstrapCell)BootstrapCell.cells.get(1);
    if (c == null) {
      try {
        c = BootstrapCell.keep(1, MethodHandles.lookup().findStatic(dj.class, "", 
          bootstrapType()), null);

      }
      catch (ReflectiveOperationException e)
      {
        // A ReflectiveOperationException is turned into the matching LinkageError by failure
        // before it is cached.
        c = BootstrapCell.keep(1, null, BootstrapCell.failure(e));
      } catch (LinkageError e) {
        c = BootstrapCell.keep(1, null, e);
      }
    }
    return (MethodHandle)c.get();
  }
  
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, 
      MethodType.class, String.class });
  }
  
  private static MethodType hashCodeType()
  {
    return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
  }
  
  private static Character putSite(Object tmc, Object key, Object val) {
    // Same lazy pattern as hashCodeSite, using slot 2 and the put type.
    BootstrapCell c = (BootstrapCell)BootstrapCell.cells.get(2);
    if (c == null) {
      try {
        c = BootstrapCell.keep(2, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", 
          putType(), ""), null);

      }
      catch (LinkageError e)
      {
        c = BootstrapCell.keep(2, null, e);
      }
    }
    try
    {
      // invokeExact matches the (Object,Object,Object)Character type from putType; any throwable
      // from the target passes through unwrapped.
      return (Character)((CallSite)c.get()).getTarget().invokeExact(tmc, key, val);
    } catch (Throwable t) {
      throw BootstrapCell.pass(t);
    }
  }
  
  private static MethodType putType()
  {
    return MethodType.methodType(Character.class, new Class[] { Object.class, Object.class, Object.class });
  }
}

/*
 * Iterates char values held in the array v of an aE owner: a() reads the element at the inherited
 * index c, and remove() deletes through call sites that are not named directly in the code. Each
 * site$N helper links its target once, on first use, by running a static bootstrap of this class
 * with the type$0 signature. It then caches either the CallSite or the LinkageError in a Linkage$
 * cell, which every later call reuses. Cell 1 holds the bootstrap handle that all sites share.
 * Cells 0, 2, 3 and 4 hold the four sites that remove() calls in that order.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.p;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aI
  extends J
  implements p
{
  /**
   * Owner whose array v supplies the values returned by a(); remove() passes it to site$2 together
   * with the current index c.
   */
  final aE d;
  
  public aI(aE owner, ab source)
  {
    super(source);
    d = owner;
  }
  
  /**
   * Calls the inherited b() before touching the array, then returns d.v at index c; with c = 3
   * this is the fourth char in the owner's array.
   */
  @Override
  public char a()
  {
    b();
    return d.v[c];
  }
  
  @Override
  public void remove()
  {
    // The stored count b must equal the int that site$0 obtains from a; on any difference the
    // removal stops before anything changes.
    if (b != site$0(a)) {
      throw new ConcurrentModificationException();
    }
    try
    {
      // site$1 on a runs first, then site$2 on the owner with index c; if either throws, the
      // decrement of b below is skipped.
      site$1(a);
      site$2(d, c);
    }
    finally
    {
      // Runs whether or not the two calls above succeeded, so once the check passes site$3 is
      // applied to a with false exactly once.
      site$3(a, false);
    }
    // Lowered only after both calls return, so the next remove() expects a value one smaller; a b
    // of 7 becomes 6.
    b -= 1;
  }
  
  // Decodes a class name, member name and descriptor from the last argument and binds the resolved handle.
  private static Object Ka(MethodHandles.Lookup lookup, String key, MethodType type, String encoded)
  {
    int unusedCounter = 0;
    Object unusedValue = null;
    int state = 0;
    Exception failure = null;
    // The body runs at most once because state becomes 2 at its top; a caught exception makes
    // continue leave the loop and reach the BootstrapMethodError.
    while (state == 0)
    {
      MethodHandle handle;
      try
      {
        state = 2;
        int mixA = 0;
        int mixB = 0;
        int mixC = 0;
        int mixD = 0;
        // Packs the first eight chars of key into four ints, with the even-index char in the low
        // half; chars 0x61 then 0x62 give 0x00620061. A key shorter than eight chars throws here
        // and ends in BootstrapMethodError.
        int[] keyWords = new int[4];
        char[] keyChars = key.toCharArray();
        keyWords[0] = (keyChars[1] << 16 | keyChars[0]);
        keyWords[1] = (keyChars[3] << 16 | keyChars[2]);
        keyWords[2] = (keyChars[5] << 16 | keyChars[4]);
        keyWords[3] = (keyChars[7] << 16 | keyChars[6]);
        char[] data = encoded.toCharArray();
        int length = data.length;
        for (int pos = 0; pos < length; pos++)
        {
          // The four mixing values get 48 more rounds at positions 0, 8, 16 and so on, keeping
          // their earlier state, so a 20-char input is remixed three times.
          if (pos % 8 == 0) {
            for (int round = 0; round <= 47; round++)
            {
              mixB += (mixA + (mixA << 6 ^ mixA >> 8) + (keyWords[(round % 4)] + round));
              mixA += (mixB + (mixB << 6 ^ mixB >> 8) + (keyWords[(round % 4)] + round));
              mixD += (mixC + (mixC << 6 ^ mixC >> 8) + (keyWords[(round % 4)] + round));
              mixC += (mixD + (mixD << 6 ^ mixD >> 8) + (keyWords[(round % 4)] + round));
            }
          }
          // Slots 0, 2, 4 and 6 XOR with bits 16 to 31 of mixA or mixC; odd slots use mixB or
          // mixD, of which the char cast keeps only the low 16 bits.
          switch (pos % 8)
          {
          case 0: 
            data[pos] = ((char)(data[pos] ^ mixA >> 16));
            break;
          case 1: 
            data[pos] = ((char)(data[pos] ^ mixB));
            break;
          case 2: 
            data[pos] = ((char)(data[pos] ^ mixC >> 16));
            break;
          case 3: 
            data[pos] = ((char)(data[pos] ^ mixD));
            break;
          case 4: 
            data[pos] = ((char)(data[pos] ^ mixA >> 16));
            break;
          case 5: 
            data[pos] = ((char)(data[pos] ^ mixB));
            break;
          case 6: 
            data[pos] = ((char)(data[pos] ^ mixC >> 16));
            break;
          case 7: 
            data[pos] = ((char)(data[pos] ^ mixD));
          }
        }
        // Decoded layout: a kind char, the class-name length at index 1, the class name from index
        // 2, then a member-name length, the member name and a descriptor to the end; with length 5
        // the name spans indexes 2 to 6 and index 7 holds the member-name length.
        Class<?> owner = Class.forName(new String(data, 2, data[1]));
        MethodHandle found;
        // One kind value picks findStatic; every other value picks findVirtual on the decoded
        // class. Both parse the descriptor with this class's loader.
        switch (data[0])
        {
        case '\u00b8': 
          String staticName = new String(data, data[1] + 3, data[(data[1] + 2)]);
          String staticDescriptor = new String(data, data[1] + data[(data[1] + 2)] + 3, data.length - (data[1] + data[(data[1] + 2)] + 3));
          
          found = lookup.findStatic(owner, staticName, MethodType.fromMethodDescriptorString(staticDescriptor, aI.class.getClassLoader()));
          break;
        default: 
          String virtualName = new String(data, data[1] + 3, data[(data[1] + 2)]);
          String virtualDescriptor = new String(data, data[1] + data[(data[1] + 2)] + 3, data.length - (data[1] + data[(data[1] + 2)] + 3));
          
          found = lookup.findVirtual(owner, virtualName, MethodType.fromMethodDescriptorString(virtualDescriptor, aI.class.getClassLoader()));
        }
        // Adapts the handle to the requested call-site type; a type that cannot be converted
        // throws and ends in BootstrapMethodError.
        handle = found.asType(type);
      }
      catch (Exception e)
      {
        failure = e;
        continue;
      }
      return new ConstantCallSite(handle);
    }
    Exception lastFailure = failure;
    throw new BootstrapMethodError();
  }
  
  private static int site$0(Object receiver)
  {
    // Empty until first use; the first caller stores the CallSite or its LinkageError, and every
    // later call reuses that outcome.
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try
      {
        // Links with a fresh lookup and type$1, int(Object), which is exactly the shape
        // invokeExact uses below.
        linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(0, null, error);
      }
    }
    try
    {
      // get() rethrows a stored LinkageError, so a failed link fails every call alike; errors from
      // the target pass through pass unchanged.
      return (int)((CallSite)linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodHandle handle$0()
  {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try
      {
        // A reflective failure is turned into the matching LinkageError before it is cached, so
        // later calls see the same error.
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(aI.class, "", type$0()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType type$0()
  {
    // Bootstrap shape: lookup, name, call-site type and encoded string, returning the site as
    // Object; Ka is declared with exactly this shape.
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
  }
  
  private static MethodType type$1()
  {
    return MethodType.methodType(Integer.TYPE, Object.class);
  }
  
  private static void site$1(Object receiver)
  {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try
      {
        linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(2, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$2()
  {
    return MethodType.methodType(Void.TYPE, Object.class);
  }
  
  private static void site$2(Object receiver, int index)
  {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try
      {
        linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, index);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$3()
  {
    return MethodType.methodType(Void.TYPE, Object.class, Integer.TYPE);
  }
  
  private static void site$3(Object receiver, boolean flag)
  {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try
      {
        linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(4, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, flag);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$4()
  {
    return MethodType.methodType(Void.TYPE, Object.class, Boolean.TYPE);
  }
  
  // Holds each lazily linked call site, or the error from linking it, in a fixed slot.
  private static final class Linkage$
  {
    /**
     * Five slots: 0, 2, 3 and 4 for the sites used by remove(), and 1 for the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage$ keep(int cell, Object value, LinkageError error)
    {
      // Only the first of racing threads installs its result; the others read back and use the
      // stored winner.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return (Linkage$)cells.get(cell);
    }
    
    Object get()
    {
      // A stored error is thrown again on every access, with no retry of the link.
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Accepts only a CallSite whose target type equals arguments[2], so later invokeExact
        // calls match; other non-Error throwables are wrapped in BootstrapMethodError.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Demands at least two bootstrap parameters with a Lookup first, then casts the result
        // through an identity handle of the class in arguments[2].
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A LinkageError cause is returned as is. Otherwise the exception type picks the error,
      // defaulting to IncompatibleClassChangeError, with the original cause or the exception
      // itself as cause.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // Rethrows any Throwable unchecked via the inferred T; the return type only lets callers
      // write throw pass(...).
      throw (T)thrown;
    }
  }
}

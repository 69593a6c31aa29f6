/*
 * Writes each int passed to a(int) into the StringBuilder a through lazily linked calls. The flag
 * c starts true, so the first call only clears the flag and then passes the value to site$1. Each
 * later call first passes a value from bX$dz.y to site$0 and then passes the int, and every call
 * returns true. Both site$ methods link a ConstantCallSite through the bootstrap Ix on first use
 * and cache it, or the linkage error, in a three-slot AtomicReferenceArray shared by all
 * instances.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.fR;
import gnu.trove.g.R;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class fS
  implements R
{
  /**
   * This flag is true only until the first call to a(int), which is how the first value skips the
   * site$0 call.
   */
  private boolean c;
  final StringBuilder a;
  /**
   * The fR given to the constructor.
   */
  final fR b;
  
  public fS(fR source, StringBuilder builder)
  {
    b = source;
    a = builder;
    c = true;
  }
  
  @Override
  public boolean a(int anInt)
  {
    if (c) {
      c = false;
    } else {
      // This runs only on the second and later calls, so that value comes between two ints and
      // never before the first one.
      site$0(a, bX$dz.y(""));
    }
    site$1(a, anInt);
    return true;
  }
  
  // Decodes the target class, method name and descriptor from the data string, keyed by the call name
  private static Object Ix(MethodHandles.Lookup lookup, String name, MethodType type, String data)
  {
    // state is set to 2 inside the try, so the loop body runs at most once; any caught exception
    // exits the loop and leads to BootstrapMethodError.
    int state = 0;
    Exception failure = null;
    while (state == 0)
    {
      MethodHandle target;
      try
      {
        state = 2;
        int mix0 = 0;
        int mix1 = 0;
        int mix2 = 0;
        int mix3 = 0;
        int[] key = new int[4];
        char[] nameChars = name.toCharArray();
        // Each key int holds two chars of name, with the higher-index char in the upper half; a
        // name shorter than eight chars fails here and is caught.
        key[0] = nameChars[1] << 16 | nameChars[0];
        key[1] = nameChars[3] << 16 | nameChars[2];
        key[2] = nameChars[5] << 16 | nameChars[4];
        key[3] = nameChars[7] << 16 | nameChars[6];
        char[] chars = data.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++)
        {
          // The 48 remix rounds run once per block of eight chars, before the first char of that
          // block is decoded.
          if (i % 8 == 0) {
            for (int round = 0; round <= 47; round++)
            {
              mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[(round % 4)] + round);
              
              mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[(round % 4)] + round);
              
              mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[(round % 4)] + round);
              
              mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[(round % 4)] + round);
            }
          }
          // Within a block, positions 0 and 4 use mix0 >> 16, 1 and 5 use mix1, 2 and 6 use mix2
          // >> 16, and 3 and 7 use mix3, each truncated to 16 bits.
          switch (i % 8)
          {
          case 0: 
            chars[i] = ((char)(mix0 >> 16 ^ chars[i]));break;
          case 1: 
            chars[i] = ((char)(mix1 ^ chars[i]));break;
          case 2: 
            chars[i] = ((char)(mix2 >> 16 ^ chars[i]));break;
          case 3: 
            chars[i] = ((char)(mix3 ^ chars[i]));break;
          case 4: 
            chars[i] = ((char)(mix0 >> 16 ^ chars[i]));break;
          case 5: 
            chars[i] = ((char)(mix1 ^ chars[i]));break;
          case 6: 
            chars[i] = ((char)(mix2 >> 16 ^ chars[i]));break;
          case 7: 
            chars[i] = ((char)(mix3 ^ chars[i]));break;
          default: 
            break;
          }
        }
        // chars[1] is the length of the class name that starts at index 2; the method name length
        // sits right after it, followed by the name and then the descriptor.
        Class owner = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle handle;
        switch (chars[0])
        {
        // This char selects a static lookup; any other leading value makes a virtual lookup on the
        // owner class.
        case '\u00b8': 
          handle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[(chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)), fS.class.getClassLoader()));
          break;
        default: 
          handle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[(chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)), fS.class.getClassLoader()));
          break;
        }
        target = handle.asType(type);
      }
      catch (Exception exception)
      {
        failure = exception;
        continue;
      }
      return new ConstantCallSite(target);
    }
    throw new BootstrapMethodError();
  }
  
  // Holds a linked call site or handle per slot, or the error met while linking it
  private static final class Linkage$
  {
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage$ keep(int cell, Object value, LinkageError error)
    {
      // Only the first entry stored in a slot is kept, so concurrent linkers agree on one result.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return (cells.get(cell));
    }
    
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target type must equal the requested MethodType, because the callers invoke it with
        // invokeExact.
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
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
      // A LinkageError cause is passed through as is; other causes are attached to the new error
      // below.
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
      // Rethrows any Throwable without wrapping, so exceptions from the linked target reach
      // callers unchanged.
      throw (T) thrown;
    }
    
    /**
     * Slot 0 holds the site$0 call site, slot 1 the shared bootstrap handle, and slot 2 the site$1
     * call site.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(3);
  }
  
  private static StringBuilder site$0(Object receiver, Object argument)
  {
    fS.Linkage$ linked = fS.Linkage$.cells.get(0);
    if (linked == null) {
      try
      {
        // The bootstrap result is checked against type$1, (Object, Object)StringBuilder, before it
        // is cached.
        linked = fS.Linkage$.keep(0, fS.Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = fS.Linkage$.keep(0, null, error);
      }
    }
    try
    {
      // The StringBuilder cast matches the exact return type that invokeExact requires.
      return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
    }
    catch (Throwable thrown)
    {
      throw fS.Linkage$.pass(thrown);
    }
  }
  
  private static MethodHandle handle$0()
  {
    fS.Linkage$ linked = fS.Linkage$.cells.get(1);
    if (linked == null) {
      try
      {
        // The bootstrap is looked up on fS with type$0, the same parameter shape as Ix.
        linked = fS.Linkage$.keep(1, MethodHandles.lookup().findStatic(fS.class, "", type$0()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = fS.Linkage$.keep(1, null, fS.Linkage$.failure(error));
      }
      catch (LinkageError error)
      {
        linked = fS.Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType type$0()
  {
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodType type$1()
  {
    Class[] parameters = { Object.class, Object.class };
    return MethodType.methodType(StringBuilder.class, parameters);
  }
  
  private static StringBuilder site$1(Object receiver, int value)
  {
    fS.Linkage$ linked = fS.Linkage$.cells.get(2);
    if (linked == null) {
      try
      {
        // The call site is linked with type$2, which takes the int unboxed so a(int) passes it
        // without boxing.
        linked = fS.Linkage$.keep(2, fS.Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = fS.Linkage$.keep(2, null, error);
      }
    }
    try
    {
      return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(receiver, value);
    }
    catch (Throwable thrown)
    {
      throw fS.Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$2()
  {
    Class[] parameters = { Object.class, Integer.TYPE };
    return MethodType.methodType(StringBuilder.class, parameters);
  }
}

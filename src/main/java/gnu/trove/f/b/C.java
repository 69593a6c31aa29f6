/*
 * Writes byte and float pairs into the StringBuilder a through four lazily linked call sites. Each
 * call of a(byte, float) runs site$1 with the byte, site$2 with a bX$dz.y result and site$3 with
 * the float. Every call after the first starts with site$0 and another bX$dz.y result. Each site
 * keeps its CallSite in a Linkage$.cells slot and links it on first use by running the bootstrap
 * LB through the handle from handle$0. LB XORs its data with a keyed stream to recover the target
 * class, name and descriptor.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class C
  implements gnu.trove.g.d_2
{
  /**
   * Receiver for all four call sites.
   */
  final StringBuilder a;
  final B b;
  // Set until the first entry has been appended.
  private boolean c;
  
  /**
   * Starting c at true makes the first entry skip site$0.
   */
  C(B outer, StringBuilder builder)
  {
    this.b = outer;
    this.a = builder;
    c = true;
  }
  
  @Override
  public boolean a(byte aByte, float aFloat)
  {
    if (c) {
      c = false;
    } else {
      site$0(a, bX$dz.y(""));
    }
    site$1(a, aByte);
    site$2(a, bX$dz.y(""));
    site$3(a, aFloat);
    return true;
  }
  
  // Bootstrap: decodes the target class, name and descriptor from the call-site data and links a constant call site.
  private static Object LB(MethodHandles.Lookup lies, String vs, MethodType type, String vs1)
  {
    try
    {
      // Both state pairs start at zero; only k and the char index shape the stream.
      int v1 = 0;
      int v2 = 0;
      int v3 = 0;
      int v4 = 0;
      int[] k = new int[4];
      char[] version = vs.toCharArray();
      // Chars 2i and 2i+1 of vs form k[i], with char 2i+1 in the upper half. For example, chars
      // 0x0010 and 0x0020 give 0x00200010. Fewer than eight chars fails with an index exception
      // that is rethrown as BootstrapMethodError.
      k[0] = (version[1] << '\020' | version[0]);
      k[1] = (version[3] << '\020' | version[2]);
      k[2] = (version[5] << '\020' | version[4]);
      k[3] = (version[7] << '\020' | version[6]);
      char[] ciphertext_and_mac = vs1.toCharArray();
      int datum = ciphertext_and_mac.length;
      for (int idx = 0; idx < datum; idx++)
      {
        // The state is stirred before index 0, 8, 16 and so on. Each stir runs 48 wrapping-int
        // rounds that mix in k[ctr % 4] and ctr.
        if (idx % 8 == 0) {
          for (int ctr = 0; ctr <= 47; ctr++)
          {
            v2 += v1 + ((v1 << 6 ^ v1 >> 8) + (k[(ctr % 4)] + ctr));
            v1 += v2 + ((v2 << 6 ^ v2 >> 8) + (k[(ctr % 4)] + ctr));
            
            v4 += v3 + ((v3 << 6 ^ v3 >> 8) + (k[(ctr % 4)] + ctr));
            v3 += v4 + ((v4 << 6 ^ v4 >> 8) + (k[(ctr % 4)] + ctr));
          }
        }
        // Each eight-char block takes the top half of v1 and v3 and the bottom half of v2 and v4,
        // in that order, twice over; the char cast drops the other 16 bits.
        switch (idx % 8)
        {
        case 0: 
          ciphertext_and_mac[idx] = ((char)(ciphertext_and_mac[idx] ^ v1 >> 16));
          break;
        case 1: 
          ciphertext_and_mac[idx] = ((char)(ciphertext_and_mac[idx] ^ v2));
          break;
        case 2: 
          ciphertext_and_mac[idx] = ((char)(ciphertext_and_mac[idx] ^ v3 >> 16));
          break;
        case 3: 
          ciphertext_and_mac[idx] = ((char)(ciphertext_and_mac[idx] ^ v4));
          break;
        case 4: 
          ciphertext_and_mac[idx] = ((char)(ciphertext_and_mac[idx] ^ v1 >> 16));
          break;
        case 5: 
          ciphertext_and_mac[idx] = ((char)(ciphertext_and_mac[idx] ^ v2));
          break;
        case 6: 
          ciphertext_and_mac[idx] = ((char)(ciphertext_and_mac[idx] ^ v3 >> 16));
          break;
        case 7: 
          ciphertext_and_mac[idx] = ((char)(ciphertext_and_mac[idx] ^ v4));
        }
      }
      // Char 1 gives the class-name length n starting at index 2, and char n+2 gives the
      // member-name length m starting at n+3. The descriptor takes the rest: with 30 chars, n=10
      // and m=5, it spans indices 18 to 29.
      Class<?> _class = Class.forName(new String(ciphertext_and_mac, 2, ciphertext_and_mac[1]));
      MethodHandle raw_hnd;
      // '\270' leads to findStatic and every other first char to findVirtual.
      switch (ciphertext_and_mac[0])
      {
      case '\270': 
        // The descriptor's classes resolve through C's class loader.
        raw_hnd = lies.findStatic(_class, new String(ciphertext_and_mac, ciphertext_and_mac[1] + 3, ciphertext_and_mac[(ciphertext_and_mac[1] + 2)]), MethodType.fromMethodDescriptorString(new String(ciphertext_and_mac, ciphertext_and_mac[1] + ciphertext_and_mac[(ciphertext_and_mac[1] + 2)] + 3, ciphertext_and_mac.length - (ciphertext_and_mac[1] + ciphertext_and_mac[(ciphertext_and_mac[1] + 2)] + 3)), C.class.getClassLoader()));
      
        break;
      default: 
        raw_hnd = lies.findVirtual(_class, new String(ciphertext_and_mac, ciphertext_and_mac[1] + 3, ciphertext_and_mac[(ciphertext_and_mac[1] + 2)]), MethodType.fromMethodDescriptorString(new String(ciphertext_and_mac, ciphertext_and_mac[1] + ciphertext_and_mac[(ciphertext_and_mac[1] + 2)] + 3, ciphertext_and_mac.length - (ciphertext_and_mac[1] + ciphertext_and_mac[(ciphertext_and_mac[1] + 2)] + 3)), C.class.getClassLoader()));
      }
      // Adapts the handle to the site type, for example (Object, float)StringBuilder from type$3;
      // a mismatch throws and is caught below.
      MethodHandle filtered_hnd = raw_hnd.asType(type);
      return new ConstantCallSite(filtered_hnd);
    }
    catch (Exception ex)
    {
      // Any Exception becomes a BootstrapMethodError without a cause.
      throw new BootstrapMethodError();
    }
  }
  
  private static StringBuilder site$0(Object receiver, Object argument)
  {
    MethodHandles.Lookup bootstrapCaller = null;
    // The first use fills slot 0 with a linked site or a LinkageError; later calls reuse that
    // entry and never run the bootstrap again.
    Linkage$ linkage = (Linkage$)Linkage$.cells.get(0);
    if (linkage == null)
    {
      bootstrapCaller = MethodHandles.lookup();
      try
      {
        // When threads race, each may call the bootstrap, but only the first stored entry
        // survives.
        linkage = Linkage$.keep(0, Linkage$.site(handle$0(), bootstrapCaller, "", type$1(), ""), null);
      }
      catch (LinkageError prevFailure)
      {
        linkage = Linkage$.keep(0, null, prevFailure);
      }
    }
    try
    {
      // Call-site type and argument types must match exactly for invokeExact.
      return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(receiver, argument);
    }
    catch (Throwable t)
    {
      // Throwables from the target pass through unwrapped and undeclared.
      throw Linkage$.pass(t);
    }
  }
  
  private static MethodHandle handle$0()
  {
    // Slot 1 caches the bootstrap handle for all four sites, so a failure here fails each of them
    // with the same error.
    Linkage$ linkage = (Linkage$)Linkage$.cells.get(1);
    if (linkage == null) {
      try
      {
        MethodHandle hnd = MethodHandles.lookup().findStatic(C.class, "", type$0());
        linkage = Linkage$.keep(1, hnd, null);
      }
      catch (ReflectiveOperationException prevFailure)
      {
        linkage = Linkage$.keep(1, null, Linkage$.failure(prevFailure));
      }
      catch (LinkageError prevFailure)
      {
        linkage = Linkage$.keep(1, null, prevFailure);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType type$0()
  {
    // Same shape as LB's parameters and its Object result.
    Class<?>[] bootstrapParams = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
    return MethodType.methodType(Object.class, bootstrapParams);
  }
  
  private static MethodType type$1()
  {
    Class<?>[] params = { Object.class, Object.class };
    return MethodType.methodType(StringBuilder.class, params);
  }
  
  private static StringBuilder site$1(Object receiver, int argument)
  {
    MethodHandles.Lookup bootstrapCaller = null;
    // Slot 2 pairs with type$2, so site$1 receives the widened byte as a primitive int.
    Linkage$ linkage = (Linkage$)Linkage$.cells.get(2);
    if (linkage == null)
    {
      bootstrapCaller = MethodHandles.lookup();
      try
      {
        linkage = Linkage$.keep(2, Linkage$.site(handle$0(), bootstrapCaller, "", type$2(), ""), null);
      }
      catch (LinkageError prevFailure)
      {
        linkage = Linkage$.keep(2, null, prevFailure);
      }
    }
    try
    {
      return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(receiver, argument);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }
  
  private static MethodType type$2()
  {
    Class<?>[] params = { Object.class, Integer.TYPE };
    return MethodType.methodType(StringBuilder.class, params);
  }
  
  private static StringBuilder site$2(Object receiver, Object argument)
  {
    MethodHandles.Lookup bootstrapCaller = null;
    // Slot 3 reuses type$1 because it has the same (Object, Object) shape as site$0, but it keeps
    // its own linked site.
    Linkage$ linkage = (Linkage$)Linkage$.cells.get(3);
    if (linkage == null)
    {
      bootstrapCaller = MethodHandles.lookup();
      try
      {
        linkage = Linkage$.keep(3, Linkage$.site(handle$0(), bootstrapCaller, "", type$1(), ""), null);
      }
      catch (LinkageError prevFailure)
      {
        linkage = Linkage$.keep(3, null, prevFailure);
      }
    }
    try
    {
      return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(receiver, argument);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }
  
  private static StringBuilder site$3(Object receiver, float argument)
  {
    MethodHandles.Lookup bootstrapCaller = null;
    // Slot 4 with type$3 keeps the float unboxed.
    Linkage$ linkage = (Linkage$)Linkage$.cells.get(4);
    if (linkage == null)
    {
      bootstrapCaller = MethodHandles.lookup();
      try
      {
        linkage = Linkage$.keep(4, Linkage$.site(handle$0(), bootstrapCaller, "", type$3(), ""), null);
      }
      catch (LinkageError prevFailure)
      {
        linkage = Linkage$.keep(4, null, prevFailure);
      }
    }
    try
    {
      return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(receiver, argument);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }
  
  private static MethodType type$3()
  {
    Class<?>[] params = { Object.class, Float.TYPE };
    return MethodType.methodType(StringBuilder.class, params);
  }
  
  // Lazily links each call site once and remembers a linkage failure.
  private static final class Linkage$
  {
    /**
     * value is set only on success; error is set only on failure.
     */
    final Object value;
    final LinkageError error;
    /**
     * Five slots: 0 and 3 for the Object sites, 1 for the bootstrap handle, 2 for the int site, 4
     * for the float site.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(5);
    
    Linkage$(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage$ keep(int idx, Object value, LinkageError error)
    {
      // Only an empty slot is written; a later store is dropped and the existing entry is
      // returned.
      cells.compareAndSet(idx, null, new Linkage$(value, error));
      return (Linkage$)cells.get(idx);
    }
    
    Object get()
    {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... args)
    {
      try
      {
        // The bootstrap result must be a CallSite whose target type equals args[2], the requested
        // MethodType. Errors are rethrown unchanged and other Throwables wrapped in
        // BootstrapMethodError.
        Object boot = bootstrap.invokeWithArguments(args);
        if (!(boot instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)boot).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return boot;
      }
      catch (Error betrayal)
      {
        throw betrayal;
      }
      catch (Throwable ex)
      {
        throw new BootstrapMethodError(ex);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... args)
    {
      try
      {
        // Requires a Lookup as the first of at least two bootstrap parameters. The result is then
        // forced through identity for class args[2], so a value that doesn't fit ends up as
        // BootstrapMethodError.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error betrayal)
      {
        throw betrayal;
      }
      catch (Throwable ex)
      {
        throw new BootstrapMethodError(ex);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException ex)
    {
      // A LinkageError cause is returned unchanged. Otherwise the exception type picks the Error:
      // access, missing method or missing field map to their Error forms and others to
      // IncompatibleClassChangeError, with ex's cause, or ex, attached.
      if ((ex.getCause() instanceof LinkageError)) {
        return (LinkageError)ex.getCause();
      }
      LinkageError linkage = new IncompatibleClassChangeError(ex.getMessage());
      if ((ex instanceof IllegalAccessException)) {
        linkage = new IllegalAccessError(ex.getMessage());
      }
      if ((ex instanceof NoSuchMethodException)) {
        linkage = new NoSuchMethodError(ex.getMessage());
      }
      if ((ex instanceof NoSuchFieldException)) {
        linkage = new NoSuchFieldError(ex.getMessage());
      }
      linkage.initCause(ex.getCause() == null ? ex : ex.getCause());
      return linkage;
    }
    
    /**
     * Because T becomes RuntimeException where pass is used, any Throwable is thrown without being
     * declared; callers write throw only to satisfy the compiler.
     */
    static <T extends Throwable> RuntimeException pass(Throwable failure)
      throws T
    {
      throw (T)failure;
    }
  }
}

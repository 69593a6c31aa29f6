/*
 * A map entry with a Double key and a Short value, tied to an aZ object whose a.map receives every
 * value write. Equality uses the key and the current value. The hash and the write each go through
 * a call site that is linked on first use: cM derives a target class, method name and descriptor
 * from its data string, using a key built from the chars of its method-name argument.
 * Linkage$.cells caches each linked site or its failure by index, so each site links once and a
 * failure is rethrown on every later use.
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

class ba implements Map.Entry {

    /**
     * The key, returned by getKey and passed to the hash and write call sites.
     */
    final Double  b;
    /**
     * The current value; it starts as the initial value and is replaced by a(Short).
     */
    private       Short d;
    /**
     * The value given at construction; it is not reassigned after the constructor.
     */
    final         Short       a;
    /**
     * The owner; its a.map is the first argument of every write.
     */
    final         aZ     c;

    /**
     * The value comes before the key in the parameters; a and d both start as initialValue.
     */
    ba(aZ map, Short initialValue, Double key) {

        this.c      = map;
        this.a = initialValue;
        this.b          = key;
        this.d        = initialValue;

    }
    /**
     * Matches any Map.Entry by key and by the current value d, not the initial a; Objects.equals
     * lets either side be null.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Map.Entry &&
               java.util.Objects.equals(((Map.Entry) o).getKey(), b) &&
               java.util.Objects.equals(((Map.Entry) o).getValue(), d);
    }

    public Double a(){
        return b;
    }

    public Short b(){
        return d;
    }

    /**
     * Adds the results of two separately linked call sites on the key and the current value; the
     * int sum wraps on overflow.
     */
    @Override
    public int hashCode(){
        return site$0(b) + site$1(d);
    }

    /**
     * The local value changes before the call, so if site$2 throws, d already holds the new value;
     * the result is whatever site$2 returns.
     */
    public Short a(Short value){
        this.d = value;
        return site$2(c.a.map, b, value);
    }

    @Override
    public Object setValue(Object v){
        return a((Short) v);
    }

    @Override
    public Object getValue(){
        return b();
    }

    @Override
    public Object getKey() {
        return a();
    }

    /* Bootstrap for this class's call sites: decodes the target's class, name and descriptor from data, keyed by the chars of meth. */
    private static Object cM(MethodHandles.Lookup caller, String meth, MethodType type, String data) {
        // Four ints, each packing two chars of meth, so meth needs at least 8 chars; a shorter one
        // fails indexing and ends in BootstrapMethodError.
        int[] keys = new int[4];
        Exception exception = null;
        MethodHandle mh = null;
        int seq = 0;
        // This runs at most once: seq becomes 2 at the start of the try, so after an exception the
        // continue leaves the loop and the method throws BootstrapMethodError.
        while (seq == 0) 
        {
            try 
            {
                seq = 2;
                int i = 0;
                int x = 0;
                int y = 0;
                int z = 0;
                int w = 0;
                int offset = 1;
                char[] l0 = meth.toCharArray();
                // The odd char goes in the high half. For example, chars 0x41 then 0x42 give
                // keys[0] = 0x00420041.
                keys[0] = l0[1] << 16 | l0[0];
                keys[1] = l0[3] << 16 | l0[2];
                keys[2] = l0[5] << 16 | l0[4];
                keys[3] = l0[7] << 16 | l0[6];
                char l1[] = data.toCharArray();
                int l = l1.length;
                for (i = 0; i < l;) 
                {
                    // At the start of each block of 8 chars, the state words x, y, z and w are
                    // stirred for 48 rounds with the keys; the state carries over from block to
                    // block.
                    if ((i % 8) == 0) 
                    {
                        for (int k = 0; k <= 47; k++) 
                        {
                            y += x + ((x << 6) ^ (x >> 8)) + (keys[k % 4] + k);
                            x += y + ((y << 6) ^ (y >> 8)) + (keys[k % 4] + k);
                            w += z + ((z << 6) ^ (z >> 8)) + (keys[k % 4] + k);
                            z += w + ((w << 6) ^ (w >> 8)) + (keys[k % 4] + k);
                        }
                    }
                    // Each char is XORed with a state word (the high half of x or z, the low bits
                    // of y or w); the compound assignment narrows the result back to 16 bits.
                    switch ((i++) % 8) 
                    {   
                         case 0: l1[i-1] ^= (x >> 16); break;
                         case 1: l1[i-1] ^= (y); break;
                         case 2: l1[i-1] ^= (z >> 16); break;
                         case 3: l1[i-1] ^= (w); break;
                         case 4: l1[i-1] ^= (x >> 16); break;
                         case 5: l1[i-1] ^= (y); break;
                         case 6: l1[i-1] ^= (z >> 16); break;
                         case 7: l1[i-1] ^= (w); break;
                    }
                }
                // The decoded layout is: char 0 gives the lookup kind, char 1 the class-name
                // length, then the name, then one length char, then the method name, and the rest
                // is the descriptor. For example, if l1[1] is 5, the class name is chars 2 to 6
                // and the method-name length is at 7.
                Class clazz = Class.forName(new String(l1, offset + 1, l1[offset]));
                // The value 184 selects a static lookup; any other value selects a virtual one.
                switch (l1[offset-1]) 
                {
                    case 184: mh = caller.findStatic(clazz, new String(l1, offset + l1[offset] + 2, l1[offset + l1[offset] + 1]), 
                                                    MethodType.fromMethodDescriptorString(
                                                        new String(l1, (offset + l1[offset] + l1[offset + l1[offset] + 1] + 2),
                                                        l1.length - (offset + l1[offset] + l1[offset + l1[offset] + 1] + 2)), 
                                                ba.class.getClassLoader()));
                    break;
                    default: mh = caller.findVirtual(clazz, new String(l1, offset + l1[offset] + 2, l1[offset + l1[offset] + 1]), 
                                                     MethodType.fromMethodDescriptorString(
                                                        new String(l1, (offset + l1[offset] + l1[offset + l1[offset] + 1] + 2),
                                                        l1.length - (offset + l1[offset] + l1[offset + l1[offset] + 1] + 2)), 
                                                ba.class.getClassLoader()));
                }                mh = mh.asType(type);
            }
             catch (Exception e) 
             {
                exception = e;
                continue;
            }
            // A constant call site, so the linked target never changes.
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }

/**
 * Uses cell 0. On first use it links through cM with the type (Object)int and caches either the
 * site or its LinkageError.
 */
private static int site$0(Object obj1) {
 try 
 {
   Linkage$ o = Linkage$.cells.get(0);
   if (o == null) 
   {
    try 
    {
      o = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
    }
     catch (LinkageError error) 
     {
      o = Linkage$.keep(0, null, error);
     }
   }
   // invokeExact needs the exact static type (Object)int, which the Object parameter and the int
   // cast supply.
   MethodHandle callSite = ((CallSite) o.get()).getTarget();
   return (int) callSite.invokeExact(obj1);
 }
  catch (Throwable throwable) 
  {
   // Rethrows any throwable unchanged, checked ones included.
   throw Linkage$.pass(throwable);
  }
}
 /**
  * A per-index cache: cells 0, 2 and 3 hold the hash and write call sites, and cell 1 holds the
  * handle to cM.
  */
 private static final class Linkage$ 
 {
  static final AtomicReferenceArray<Linkage$> cells;
  final Object    value;    // Linked call site or method handle.
  final LinkageError error; // Linkage failure, rethrown on every use.
  static 
  {
    cells = new AtomicReferenceArray<Linkage$>(4);
  }
  Linkage$(Object obj, LinkageError error) 
  {
    this.value = obj;
    this.error = error;
  }
  static Linkage$ keep(int index, Object obj, LinkageError error) 
  {
    // When threads race, only the first stored cell is kept; re-reading the slot makes every
    // caller use that winner.
    cells.compareAndSet(index, null, new Linkage$(obj, error));
    return cells.get(index);
  }
  Object get() 
  {
    if (this.error != null) 
    {
      throw this.error;
    }
    return this.value;
  }
  /**
   * Invokes the bootstrap and requires a CallSite whose target type equals the requested type in
   * args[2]. The exceptions thrown inside the try are not Errors, so the outer catch wraps them in
   * BootstrapMethodError; Errors pass through as they are.
   */
  static Object site(MethodHandle mh, Object... args) 
  {
    try {
        Object obj = mh.invokeWithArguments(args);
        if (obj instanceof CallSite) 
        {
          if (((CallSite) obj).getTarget().type().equals(args[2]))
            return obj;
          else
            throw new WrongMethodTypeException();
        }
        throw new ClassCastException();
    }
     catch (Error e) 
     {
      throw e;
     }
     catch (Throwable e) 
     {
      throw new BootstrapMethodError(e);
     }
  }
  static Object constant(MethodHandle mh, Object... args) 
  {
    try 
    {
      if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
      return MethodHandles.identity((Class) args[2]).invoke(mh.invokeWithArguments(args));
    }
     catch (Error e) 
     {
       throw e;
     }
     catch (Throwable e) 
     {
      throw new BootstrapMethodError(e);
     }
  }
  /**
   * Uses the cause if it is already a LinkageError. Otherwise it picks an error matching the
   * exception kind, defaulting to IncompatibleClassChangeError, with the original cause or the
   * exception itself as its cause.
   */
  static LinkageError failure(ReflectiveOperationException e) 
  {
    if (e.getCause() instanceof LinkageError) 
    {
      return (LinkageError) e.getCause();
    } 
    LinkageError error = new IncompatibleClassChangeError(e.getMessage());
    if (e instanceof IllegalAccessException) 
    {
        error = new IllegalAccessError(e.getMessage());
    }
    if (e instanceof NoSuchMethodException) 
    {
        error = new NoSuchMethodError(e.getMessage());
    }
    if (e instanceof NoSuchFieldException) 
    {
        error = new NoSuchFieldError(e.getMessage());
    }
    error.initCause(e.getCause() == null ? e : e.getCause());
    return error;
  }
 /**
  * The unchecked cast lets checked throwables escape undeclared. It never returns; the return type
  * only lets callers write throw pass(t).
  */
 static <T extends Throwable> RuntimeException pass(Throwable e) throws T 
 {
   throw (T) e;
 }
}
 
 /**
  * Caches in cell 1 the handle to a static method of ba with cM's bootstrap type; reflective
  * failures are converted by failure.
  */
 private static MethodHandle handle$0() 
 {
   Linkage$ cell = Linkage$.cells.get(1);
   if (cell == null) 
   {
    try 
    {
     cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(ba.class, "", type$0()), null);
    }
     catch (ReflectiveOperationException error) 
     {
      cell = Linkage$.keep(1, null, Linkage$.failure(error));
     }
     catch (LinkageError error) 
     {
      cell = Linkage$.keep(1, null, error);
     }
   }
   return (MethodHandle) cell.get();
 }
private static MethodType type$0() 
{
    // Matches cM's signature: Lookup, String, MethodType and String in, Object out.
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    return MethodType.methodType(Object.class, parameters);
 }
private static MethodType type$1() {
    Class<?>[] parameters = new Class<?>[] {Object.class};
    // The (Object)int type shared by both hash call sites.
    return MethodType.methodType(int.class, parameters);
}

 /**
  * The same as site$0 but with its own cell 2, so it links independently.
  */
 private static int site$1(Object obj1) {
 try 
 {
   Linkage$ o = Linkage$.cells.get(2);
   if (o == null) 
   {
    try 
    {
      o = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
    }
     catch (LinkageError error) 
     {
      o = Linkage$.keep(2, null, error);
     }
   }
   MethodHandle callSite = ((CallSite) o.get()).getTarget();
   return (int) callSite.invokeExact(obj1);
 }
  catch (Throwable throwable) 
  {
   throw Linkage$.pass(throwable);
  }
}

/**
 * Uses cell 3 for the write; its three arguments are the map, the key and the value, in that
 * order.
 */
private static java.lang.Short site$2(Object obj1, Object obj2, Object obj3) {
 try 
 {
   Linkage$ o = Linkage$.cells.get(3);
   if (o == null) 
   {
    try 
    {
      o = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
    }
     catch (LinkageError error) 
     {
      o = Linkage$.keep(3, null, error);
     }
   }
   MethodHandle callSite = ((CallSite) o.get()).getTarget();
   return (java.lang.Short) callSite.invokeExact(obj1, obj2, obj3);
 }
  catch (Throwable throwable) 
  {
   throw Linkage$.pass(throwable);
  }
 }
private static MethodType type$2() {
    Class<?>[] parameters = new Class<?>[] {Object.class, Object.class, Object.class};
    // The type (Object, Object, Object)Short that the write's call site must have.
    return MethodType.methodType(java.lang.Short.class, parameters);
}
}

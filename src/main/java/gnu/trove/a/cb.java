/*
 * Exposes the entries of the object held in field a as a read-only-ish Set: size goes through a.b,
 * while emptiness, lookups, key mapping and clearing go through method handles that are linked on
 * first use. Each handle is produced by the private bootstrap method, which turns an encoded
 * descriptor into a class, a member name and a method type, then resolves that member by lookup.
 * CallLinker keeps one cell per handle (0 to 6), so each site is linked at most once and a linking
 * failure is remembered and rethrown on every later call. Adding is rejected, while removal and
 * clearing write through to the held object.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class cb
   extends AbstractSet
{
   /**
    * Shared with the iterator built in iterator(); every query and write of this set reaches it,
    * so the view never holds entries of its own.
    */
   final ca a;
   
   cb(ca map)
   {
      this.a = map;
   }
   
   public int size()				{ return a.b.size(); }
   public boolean isEmpty()		{ return invokeIsEmpty(a); }
   
   /**
    * An entry counts as present only if its key is found and the value looked up for that key
    * equals the entry's value; any non-entry argument gives false.
    */
   public boolean contains(Object v)
   {
      if (v instanceof Map.Entry)
      {
         Map.Entry e = (Map.Entry) v;
         Object k = e.getKey();
         Object value = e.getValue();
         // Objects.equals makes a null stored value match a null entry value instead of throwing.
         return invokeContainsKey(a, k) && java.util.Objects.equals(invokeGet(a, k), value);
      }
      return false;
   }
   
   public Iterator<Map.Entry<Integer, Integer>> iterator()
   {
      return new cc(this);
   }
   
   /**
    * Every add path ends here, so the set never grows through this view.
    */
   public boolean a(Map.Entry<Integer, Integer> e)
   {
      throw new UnsupportedOperationException();
   }
   
   @SuppressWarnings("unchecked")
   public boolean remove(Object o)
   {
      // Reusing contains means an entry whose value differs from the stored one is left in place
      // and false is returned.
      boolean modified = false;
      if (contains(o))
      {
         Integer k = ((Map.Entry<Integer, Integer>) (o)).getKey();
         // The key is first converted by the handle in cell 5, and that int result is what a.b.o_
         // receives.
         a.b.o_(invokeKeyOf(a, k));
         modified = true;
      }
      return modified;
   }
   
   public boolean addAll(Collection c)
   {
      throw new UnsupportedOperationException();
   }
   
   public void clear()
   {
      invokeClear(a);
   }
   
   public boolean add(Object arg0)
   {
      // A non-entry argument fails this cast with ClassCastException before the
      // UnsupportedOperationException in a can be thrown.
      @SuppressWarnings("unchecked")
      Map.Entry<Integer, Integer> arg1 = (Map.Entry<Integer, Integer>) arg0;
      return a(arg1);
   }
   
   // Decodes the call site descriptor and resolves the target method handle.
   private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String s, java.lang.invoke.MethodType t, java.lang.String callSiteDescriptor)
   {
      try
      {
         // The seed is built from the first eight chars of the name, two per int with the odd char
         // in the high half; for chars 0x0041 then 0x0042, initState[0] is 0x00420041. A name
         // shorter than eight chars throws here and ends as BootstrapMethodError.
         int[] initState = new int[4];
         char[] input = s.toCharArray();
         initState[0] = input[1] << 16 | input[0];
         initState[1] = input[3] << 16 | input[2];
         initState[2] = input[5] << 16 | input[4];
         initState[3] = input[7] << 16 | input[6];
         char[] buffer = callSiteDescriptor.toCharArray();
         int a = 0;
         int b = 0;
         int c = 0;
         int d = 0;
         int v;
         // The descriptor is unscrambled in place. The four mixing words are not reset between
         // blocks, so each block's keystream depends on all the blocks before it, and int overflow
         // simply wraps.
         for (v = 0; v < buffer.length; ++v)
         {
            // At the start of each block of eight chars, 48 rounds stir a, b, c and d with the
            // seed word chosen by stage % 4 plus the stage number.
            if (v % 8 == 0)
            {
               for (int stage = 0; stage <= 47; ++stage)
               {
                  b += a + (a << 6 ^ a >> 8) + (initState[stage % 4] + stage);
                  a += b + (b << 6 ^ b >> 8) + (initState[stage % 4] + stage);
                  d += c + (c << 6 ^ c >> 8) + (initState[stage % 4] + stage);
                  c += d + (d << 6 ^ d >> 8) + (initState[stage % 4] + stage);
               }
            }
            // Positions cycle through the high 16 bits of a and c and the low 16 bits of b and d,
            // which the char cast keeps.
            switch (v % 8)
            {
               case 0: buffer[v] = (char) (buffer[v] ^ a >> 16); break;
               case 1: buffer[v] = (char) (buffer[v] ^ b); break;
               case 2: buffer[v] = (char) (buffer[v] ^ c >> 16); break;
               case 3: buffer[v] = (char) (buffer[v] ^ d); break;
               case 4: buffer[v] = (char) (buffer[v] ^ a >> 16); break;
               case 5: buffer[v] = (char) (buffer[v] ^ b); break;
               case 6: buffer[v] = (char) (buffer[v] ^ c >> 16); break;
               case 7: buffer[v] = (char) (buffer[v] ^ d); break;
               default: break;
            }
         }
         // The decoded layout is: kind at buffer[0], class name length L at buffer[1], name at
         // 2..L+1, member name length M at L+2, member name at L+3, and the method descriptor from
         // L+M+3 to the end. With L=5 and M=3, the member name is at 8..10 and the descriptor
         // starts at 11.
         Class clazz = Class.forName(new String(buffer, 2, buffer[1]));
         java.lang.invoke.MethodHandle mh;
         // A kind of 184 selects a static method, and any other value selects an instance method,
         // whose handle then takes the receiver as its first argument.
         switch (buffer[0])
         {
            case 184:
            mh = lookup.findStatic(clazz, new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)), cb.class.getClassLoader()));
            break;
            default:
            mh = lookup.findVirtual(clazz, new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)), cb.class.getClassLoader()));
            break;
         }		
         // asType adapts the resolved handle to the type the caller asked for, and a
         // ConstantCallSite fixes that target for good.
         return new java.lang.invoke.ConstantCallSite(mh.asType(t));
      }
      catch (Exception e) {}
      throw new BootstrapMethodError();
   }
   
   private static final class CallLinker
   {
      /**
       * Index 1 holds the bootstrap handle, and indices 0 and 2 to 6 hold the call sites used by
       * the invoke helpers.
       */
      static final AtomicReferenceArray<CallLinker> cells = new AtomicReferenceArray(7);
      
      final Object value;
      final LinkageError error;
      
      CallLinker(Object value, LinkageError error)
      {
         this.value = value;
         this.error = error;
      }
      static CallLinker keep(int i, Object v, LinkageError e)
      {
         CallLinker n = new CallLinker(v, e);
         // compareAndSet installs only into an empty cell, so when threads race, all of them
         // return the first stored result, even if their own linking produced something else.
         cells.compareAndSet(i, null, n);
         return cells.get(i);
      }
      /**
       * A cached failure is rethrown as the same error object on every call, so linking is never
       * retried.
       */
      Object get()
      {
         if (error != null)
            throw error;
         return value;
      }
      /**
       * args[2] must be the MethodType expected by the caller. A wrong result type or a wrong
       * target type is turned into a BootstrapMethodError by the Throwable catch, while Errors
       * pass through unchanged.
       */
      static Object site(MethodHandle bsm, Object... args)
      {
         try
         {
            Object cs = bsm.invokeWithArguments(args);
            if (cs instanceof CallSite)
            {
               if (((CallSite)(cs)).getTarget().type().equals(args[2]))
               {
                  return cs;
               }
               throw new WrongMethodTypeException();
            }
            throw new ClassCastException();
         }
         catch (Error e)
         {
            throw e;
         }
         catch (Throwable t)
         {
            throw new BootstrapMethodError(t);
         }
      }
      static Object constant(MethodHandle bsm, Object... args)
      {
         try
         {
            // The result is only accepted when the handle takes a Lookup first. It is then passed
            // through identity for the Class in args[2], which checks that its type fits.
            if (bsm.type().parameterCount() >= 2 &&
               bsm.type().parameterType(0) == MethodHandles.Lookup.class)
            {
               return MethodHandles.identity((Class) (args[2])).invoke(bsm.invokeWithArguments(args));
            }
         }
         catch (Error e)
         {
            throw e;
         }
         catch (Throwable t)
         {
            throw new BootstrapMethodError(t);
         }
         throw new BootstrapMethodError();
      }
      /**
       * Maps reflective failures onto the matching linkage error. The checks run in order and
       * later matches overwrite earlier ones, and the original cause is kept when there is one.
       */
      static LinkageError failure(ReflectiveOperationException e)
      {
         if (e.getCause() instanceof LinkageError)
            return (LinkageError) e.getCause();
         LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException)
            e2 = new IllegalAccessError(e.getMessage());
         if (e instanceof NoSuchMethodException)
            e2 = new NoSuchMethodError(e.getMessage());
         if (e instanceof NoSuchFieldException)
            e2 = new NoSuchFieldError(e.getMessage());
         e2.initCause(e.getCause() == null ? e : e.getCause());
         return e2;
      }
      /**
       * T is inferred as RuntimeException at each caller, so checked throwables from invokeExact
       * are rethrown unwrapped. The return type lets callers write throw pass(t) to satisfy flow
       * analysis.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T
      {
         throw (T) t;
      }
   }
   
   private static java.lang.invoke.MethodHandle bootstrapHandle()
   {
      // Caches the bootstrap handle in cell 1 under the same first-writer-wins rule as the call
      // sites.
      CallLinker cl = CallLinker.cells.get(1);
      if (cl == null)
      {
         try
         {
            // The lookup needs a static method of cb whose type exactly matches bootstrapType:
            // four parameters and an Object result.
            MethodHandle mh = MethodHandles.lookup().findStatic(cb.class, "", bootstrapType());
            cl = CallLinker.keep(1, mh, null);
         }
         catch (ReflectiveOperationException e)
         {
            cl = CallLinker.keep(1, null, CallLinker.failure(e));
         }
         catch (LinkageError e)
         {
            cl = CallLinker.keep(1, null, e);
         }
      }
      return (java.lang.invoke.MethodHandle) cl.get();
   }
   
   private static java.lang.invoke.MethodType bootstrapType()
   {
      Class<?>[] parameterArray = { MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class };
      return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterArray);
   }
   
   private static java.lang.invoke.MethodType isEmptyType()
   {
      Class<?>[] parameterArray = { java.lang.Object.class };
      return java.lang.invoke.MethodType.methodType(boolean.class, parameterArray);
   }
   
   private static java.lang.invoke.CallSite isEmptySite()
   {
      return (CallSite) CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), "");
   }
   
   /**
    * Links cell 0 on first call. A LinkageError from linking is cached, so every later call fails
    * the same way.
    */
   private static boolean invokeIsEmpty(java.lang.Object r)
   {
      CallLinker cl = CallLinker.cells.get(0);
      if (cl == null)
      {
         try
         {
            CallSite site = isEmptySite();
            cl = CallLinker.keep(0, site, null);
         }
         catch (LinkageError e)
         {
            cl = CallLinker.keep(0, null, e);
         }
      }
      try
      {
         // invokeExact demands that the call's static type match the site exactly: one Object
         // argument and a boolean result. Changing the cast or the argument type would throw
         // WrongMethodTypeException.
         return (boolean) ((java.lang.invoke.CallSite) cl.get()).getTarget().invokeExact(r);
      }
      catch (java.lang.Throwable t)
      {
         throw CallLinker.pass(t);
      }
   }
   
   private static java.lang.invoke.MethodType twoObjectsToBooleanType()
   {
      Class<?>[] parameterArray = { java.lang.Object.class, java.lang.Object.class };
      return java.lang.invoke.MethodType.methodType(boolean.class, parameterArray);
   }
   
   private static java.lang.invoke.CallSite containsKeySite()
   {
      return (CallSite) CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBooleanType(), "");
   }
   
   /**
    * Works like invokeIsEmpty but uses cell 2 and the type (Object, Object) to boolean, which
    * contains relies on for the key check.
    */
   private static boolean invokeContainsKey(java.lang.Object r, java.lang.Object s)
   {
      CallLinker cl = CallLinker.cells.get(2);
      if (cl == null)
      {
         try
         {
            CallSite site = containsKeySite();
            cl = CallLinker.keep(2, site, null);
         }
         catch (LinkageError e)
         {
            cl = CallLinker.keep(2, null, e);
         }
      }
      try
      {
         return (boolean) ((java.lang.invoke.CallSite) cl.get()).getTarget().invokeExact(r, s);
      }
      catch (java.lang.Throwable t)
      {
         throw CallLinker.pass(t);
      }
   }
   
   private static java.lang.invoke.CallSite containsValueSite()
   {
      return (CallSite) CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBooleanType(), "");
   }
   
   private static boolean invokeContainsValue(java.lang.Object r, java.lang.Object s)
   {
      CallLinker cl = CallLinker.cells.get(3);
      if (cl == null)
      {
         try
         {
            CallSite site = containsValueSite();
            cl = CallLinker.keep(3, site, null);
         }
         catch (LinkageError e)
         {
            cl = CallLinker.keep(3, null, e);
         }
      }
      try
      {
         return (boolean) ((java.lang.invoke.CallSite) cl.get()).getTarget().invokeExact(r, s);
      }
      catch (java.lang.Throwable t)
      {
         throw CallLinker.pass(t);
      }
   }
   
   private static java.lang.invoke.MethodType twoObjectsToIntegerType()
   {
      Class<?>[] parameterArray = { java.lang.Object.class, java.lang.Object.class };
      return java.lang.invoke.MethodType.methodType(Integer.class, parameterArray);
   }
   
   private static java.lang.invoke.CallSite getSite()
   {
      return (CallSite) CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToIntegerType(), "");
   }
   
   /**
    * Uses cell 4, and the site's type must return Integer, so the cast must stay Integer for
    * invokeExact to match.
    */
   private static Integer invokeGet(java.lang.Object r, java.lang.Object s)
   {
      CallLinker cl = CallLinker.cells.get(4);
      if (cl == null)
      {
         try
         {
            CallSite site = getSite();
            cl = CallLinker.keep(4, site, null);
         }
         catch (LinkageError e)
         {
            cl = CallLinker.keep(4, null, e);
         }
      }
      try
      {
         return (Integer) ((java.lang.invoke.CallSite) cl.get()).getTarget().invokeExact(r, s);
      }
      catch (java.lang.Throwable t)
      {
         throw CallLinker.pass(t);
      }
   }
   
   private static java.lang.invoke.MethodType twoObjectsToIntType()
   {
      Class<?>[] parameterArray = { java.lang.Object.class, java.lang.Object.class };
      return java.lang.invoke.MethodType.methodType(int.class, parameterArray);
   }
   
   private static java.lang.invoke.CallSite keyOfSite()
   {
      return (CallSite) CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToIntType(), "");
   }
   
   /**
    * Uses cell 5 with an int result, and remove hands that value to a.b.o_.
    */
   private static int invokeKeyOf(java.lang.Object r, java.lang.Object s)
   {
      CallLinker cl = CallLinker.cells.get(5);
      if (cl == null)
      {
         try
         {
            CallSite site = keyOfSite();
            cl = CallLinker.keep(5, site, null);
         }
         catch (LinkageError e)
         {
            cl = CallLinker.keep(5, null, e);
         }
      }
      try
      {
         return (int) ((java.lang.invoke.CallSite) cl.get()).getTarget().invokeExact(r, s);
      }
      catch (java.lang.Throwable t)
      {
         throw CallLinker.pass(t);
      }
   }
   
   private static java.lang.invoke.MethodType objectToVoidType()
   {
      Class<?>[] parameterArray = { java.lang.Object.class };
      return java.lang.invoke.MethodType.methodType(void.class, parameterArray);
   }
   
   private static java.lang.invoke.CallSite clearSite()
   {
      return (CallSite) CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), "");
   }
   
   /**
    * Uses cell 6 with a void result, so the invokeExact call must stay a plain statement without a
    * cast or assignment.
    */
   private static void invokeClear(java.lang.Object r)
   {
      CallLinker cl = CallLinker.cells.get(6);
      if (cl == null)
      {
         try
         {
            CallSite site = clearSite();
            cl = CallLinker.keep(6, site, null);
         }
         catch (LinkageError e)
         {
            cl = CallLinker.keep(6, null, e);
         }
      }
      try
      {
         ((java.lang.invoke.CallSite) cl.get()).getTarget().invokeExact(r);
      }
      catch (java.lang.Throwable t)
      {
         throw CallLinker.pass(t);
      }
   }
}

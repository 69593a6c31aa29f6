/*
 * Iterates over the set held by the UnmodifiableShortSet3 passed in, walking its slot array from
 * the top index down and skipping slots whose entry in delegate.d is aa.p_2 or aa.e. A count read
 * when the iterator is created is compared with a fresh count before every step and every removal,
 * and a mismatch throws ConcurrentModificationException. Every call on the delegate goes through a
 * site$N helper. On first use each helper links a CallSite through the bootstrap method Ls and
 * caches the result, or the LinkageError, in a shared Linkage$ slot; every later call reuses that
 * slot.
 */
package gnu.trove.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import gnu.trove.c.a.H;
import gnu.trove.c.a.aa;
import gnu.trove.d.ar;

public class jc implements ar, gnu.trove.iterator.TShortIterator {
   /**
    * The delegate as captured at construction; the count checks and two of the remove calls use
    * it, while a() and c() read this.d.delegate again each time.
    */
   protected H a;
   /**
    * Expected count, taken from site$0 at construction and lowered by one after each remove.
    */
   protected int b;
   /**
    * Current slot index, starting at the value site$1 returns; after the iterator is exhausted it
    * stays negative.
    */
   protected int c;
   final UnmodifiableShortSet3 d;

   /**
    * Reads the starting count and index once, so the set must be in the state to iterate before
    * the iterator is created.
    */
   public jc(UnmodifiableShortSet3 s) {
      this.d = s;
      this.a = this.d.delegate;
      this.b = site$0(this.a);
      this.c = site$1(this.a);
   }

   /**
    * Runs the same count check as a step, so it can throw ConcurrentModificationException; it does
    * not move the cursor.
    */
   public boolean hasNext() {
      return this.c() >= 0;
   }

   @Override
   public short next() {
      return this.a();
   }

   /**
    * Moves to the next live slot and returns the short stored at that index in delegate.b.
    */
   @Override
   public short a() {
      this.b();
      return this.d.delegate.b[this.c];
   }

   /**
    * Checks the count first, so a removal after an outside change throws before anything is
    * touched.
    */
   public void remove() {
      if (this.b != site$2(this.a)) {
         throw new ConcurrentModificationException();
      } else {
         try {
            site$3(this.a);
            // Passes the current index, so it acts on the slot last returned by a().
            site$4(this.d.delegate, this.c);
         } finally {
            // In finally, so this call runs even when site$3 or site$4 throws.
            site$5(this.a, false);
         }

         // Keeps the expected count matched to the next check, which compares it with site$6.
         --this.b;
      }
   }

   /**
    * Stores the new index before testing it, so after a failed step c stays negative and later
    * calls keep throwing NoSuchElementException.
    */
   protected final void b() {
      int newIndex = this.c();
      this.c = newIndex;
      if(newIndex < 0) {
         throw new NoSuchElementException();
      }
   }

   protected final int c() {
      if (this.b != site$6(this.a)) {
         throw new ConcurrentModificationException();
      } else {
         Object[] keys = this.d.delegate.d;
         int i = this.c;

         // The post-decrement tests i and then lowers it, so slot c itself is never examined. For
         // example, with c = 3, keys[2] == aa.e and keys[1] live, the loop returns 1; with c = 0
         // it returns -1.
         while(i-- > 0 && (keys[i] == aa.p_2 || keys[i] == aa.e)) {
            ;
         }

         return i;
      }
   }
   // Bootstrap method: decodes the encoded target description with a key taken from the name argument and binds the resolved method.
   private static Object Ls(final MethodHandles.Lookup callerClass, final String targetClassName, final MethodType callsiteMethodType, final String originalName) {
   // State becomes 2 at the start of the try, so the loop body runs only once; any Exception ends
   // the loop and a BootstrapMethodError without a cause is thrown.
   int state = 0;
   Exception lastError = null;
   while(state == 0){
   try{
   state = 2;
   int hash0=0;
   int hash1=0;
   int hash2=0;
   int hash3=0;
   int[] key = new int[4];
   char[] chars = targetClassName.toCharArray();
   // The four key words come from the first eight chars of targetClassName; a shorter name throws
   // inside the try and ends in BootstrapMethodError.
   key[0] = (chars[0]) ^ (chars[1] << 16);
   key[1] = (chars[2]) ^ (chars[3] << 16);
   key[2] = (chars[4]) ^ (chars[5] << 16);
   key[3] = (chars[6]) ^ (chars[7] << 16);
   chars = originalName.toCharArray();
   int originalLength = chars.length;
   for(int pos=0;pos<originalLength;pos++){
   // Every eight chars the four accumulators are mixed again for 48 rounds with the key, and each
   // char is XORed with 16 bits from one of them.
   if((pos % 8) == 0){
   for(int round=0;round<=47;round++){
   hash1 += ((hash0) + ((((hash0) << 6) ^ (hash0 >> 8)) + (round + key[(round % 4)])));
   hash0 += ((hash1) + ((((hash1) << 6) ^ (hash1 >> 8)) + (round + key[(round % 4)])));
   hash3 += ((hash2) + ((((hash2) << 6) ^ (hash2 >> 8)) + (round + key[(round % 4)])));
   hash2 += ((hash3) + ((((hash3) << 6) ^ (hash3 >> 8)) + (round + key[(round % 4)])));
   }
   }
   switch(pos%8){
   case 7: {
   chars[pos] ^= (hash3);
   break;
   }
   case 6: {
   chars[pos] ^= ((int) (hash2>>16));
   break;
   }
   case 5: {
   chars[pos] ^= (hash1);
   break;
   }
   case 4: {
   chars[pos] ^= ((int) (hash0>>16));
   break;
   }
   case 3: {
   chars[pos] ^= (hash3);
   break;
   }
   case 2: {
   chars[pos] ^= ((int) (hash2>>16));
   break;
   }
   case 1: {
   chars[pos] ^= (hash1);
   break;
   }
   case 0: {
   chars[pos] ^= ((int) (hash0>>16));
   break;
   }
   }
   }
   // In the decoded chars, chars[1] gives the length n of the class name at index 2, chars[2+n]
   // gives the length of the method name at n+3, and the remaining chars form the method
   // descriptor.
   Class targetClass=Class.forName(new String(chars,2,(int) (chars[1])));
   MethodHandle handle;
   // A leading value of 184 selects findStatic; any other value selects findVirtual on the same
   // name and descriptor.
   switch((int) (chars[0])){
   case 184:{
   handle=callerClass.findStatic(targetClass,new String(chars,((int) (chars[1]))+3,((int) (chars[(2+((int) (chars[1]))) ]))),MethodType.fromMethodDescriptorString(new String(chars,(3+((int) (chars[1])))+(((int) (chars[(2+((int) (chars[1]))) ]))),(chars.length-((3+((int) (chars[1])))+(((int) (chars[(2+((int) (chars[1]))) ])))))),jc.class.getClassLoader()));
   break;
   }
   default:{
   handle=callerClass.findVirtual(targetClass,new String(chars,((int) (chars[1]))+3,((int) (chars[(2+((int) (chars[1]))) ]))),MethodType.fromMethodDescriptorString(new String(chars,(3+((int) (chars[1])))+(((int) (chars[(2+((int) (chars[1]))) ]))),(chars.length-((3+((int) (chars[1])))+(((int) (chars[(2+((int) (chars[1]))) ])))))),jc.class.getClassLoader()));
   break;
   }
   }
   // asType adapts the found handle to the call-site type, so invokeExact in the site$N helpers
   // sees exactly the type it expects.
   handle = handle.asType(callsiteMethodType);
   return new ConstantCallSite(handle);
   } catch(Exception er){ lastError = er; }
   }
   throw new BootstrapMethodError();
}

   /**
    * Slot 0 holds this site. A lost race is harmless, because keep returns whichever linker was
    * stored first.
    */
   private static int site$0(Object receiver) {
      Linkage$ linker = Linkage$.cells.get(0);
      if(linker == null) {
         try {
            linker = Linkage$.keep(0, Linkage$.site(handle$0(),MethodHandles.lookup(), "", type$1(), ""), (LinkageError) null);
         } catch (LinkageError ex) {
            linker = Linkage$.keep(0, (Object) null, ex);
         }
      }
      try {
         // get() rethrows a cached LinkageError, so a site that failed to link fails the same way
         // on every call.
         MethodHandle h = ((CallSite) linker.get()).getTarget();
         return (int) h.invokeExact(receiver);
      } catch (Throwable ex) {
         throw Linkage$.<RuntimeException>pass(ex);
      }
   }

   /**
    * Slot 1 caches the handle to the bootstrap method with the type$0 signature; every site$N
    * shares this handle.
    */
   private static MethodHandle handle$0() {
      Linkage$ linker = Linkage$.cells.get(1);
      if(linker == null) {
         try {
            linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(jc.class, "", type$0()), (LinkageError) null);
         } catch (ReflectiveOperationException ex) {
            linker = Linkage$.keep(1, (Object) null, Linkage$.failure(ex));
         } catch (LinkageError ex) {
            linker = Linkage$.keep(1, (Object) null, ex);
         }
      }
      return (MethodHandle) linker.get();
   }

   private static MethodType type$0() {
      Class[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, args);
   }

   /**
    * Matches the int-returning helpers site$0, site$1, site$2 and site$6, which take a single
    * Object receiver.
    */
   private static MethodType type$1() {
      Class[] args = new Class[]{Object.class};
      return MethodType.methodType(int.class, args);
   }

   private static int site$1(Object receiver) {
      Linkage$ linker = Linkage$.cells.get(2);
      if(linker == null) {
         try {
            linker = Linkage$.keep(2, Linkage$.site(handle$0(),MethodHandles.lookup(), "", type$1(), ""), (LinkageError) null);
         } catch (LinkageError ex) {
            linker = Linkage$.keep(2, (Object) null, ex);
         }
      }
      try {
         MethodHandle h = ((CallSite) linker.get()).getTarget();
         return (int) h.invokeExact(receiver);
      } catch (Throwable ex) {
         throw Linkage$.<RuntimeException>pass(ex);
      }
   }

   private static int site$2(Object receiver) {
      Linkage$ linker = Linkage$.cells.get(3);
      if(linker == null) {
         try {
            linker = Linkage$.keep(3, Linkage$.site(handle$0(),MethodHandles.lookup(), "", type$1(), ""), (LinkageError) null);
         } catch (LinkageError ex) {
            linker = Linkage$.keep(3, (Object) null, ex);
         }
      }
      try {
         MethodHandle h = ((CallSite) linker.get()).getTarget();
         return (int) h.invokeExact(receiver);
      } catch (Throwable ex) {
         throw Linkage$.<RuntimeException>pass(ex);
      }
   }

   private static void site$3(Object receiver) {
      Linkage$ linker = Linkage$.cells.get(4);
      if(linker == null) {
         try {
            linker = Linkage$.keep(4, Linkage$.site(handle$0(),MethodHandles.lookup(), "", type$2(), ""), (LinkageError) null);
         } catch (LinkageError ex) {
            linker = Linkage$.keep(4, (Object) null, ex);
         }
      }
      try {
         MethodHandle h = ((CallSite) linker.get()).getTarget();
         h.invokeExact(receiver);
      } catch (Throwable ex) {
         throw Linkage$.<RuntimeException>pass(ex);
      }
   }

   private static MethodType type$2() {
      Class[] args = new Class[]{Object.class};
      return MethodType.methodType(void.class, args);
   }

   private static void site$4(Object receiver, int argument) {
      Linkage$ linker = Linkage$.cells.get(5);
      if(linker == null) {
         try {
            linker = Linkage$.keep(5, Linkage$.site(handle$0(),MethodHandles.lookup(), "", type$3(), ""), (LinkageError) null);
         } catch (LinkageError ex) {
            linker = Linkage$.keep(5, (Object) null, ex);
         }
      }
      try {
         MethodHandle h = ((CallSite) linker.get()).getTarget();
         h.invokeExact(receiver, argument);
      } catch (Throwable ex) {
         throw Linkage$.<RuntimeException>pass(ex);
      }
   }

   private static MethodType type$3() {
      Class[] args = new Class[]{Object.class, int.class};
      return MethodType.methodType(void.class, args);
   }

   private static void site$5(Object receiver, boolean argument) {
      Linkage$ linker = Linkage$.cells.get(6);
      if(linker == null) {
         try {
            linker = Linkage$.keep(6, Linkage$.site(handle$0(),MethodHandles.lookup(), "", type$4(), ""), (LinkageError) null);
         } catch (LinkageError ex) {
            linker = Linkage$.keep(6, (Object) null, ex);
         }
      }
      try {
         MethodHandle h = ((CallSite) linker.get()).getTarget();
         h.invokeExact(receiver, argument);
      } catch (Throwable ex) {
         throw Linkage$.<RuntimeException>pass(ex);
      }
   }

   private static MethodType type$4() {
      Class[] args = new Class[]{Object.class, boolean.class};
      return MethodType.methodType(void.class, args);
   }

   private static int site$6(Object receiver) {
      Linkage$ linker = Linkage$.cells.get(7);
      if(linker == null) {
         try {
            linker = Linkage$.keep(7, Linkage$.site(handle$0(),MethodHandles.lookup(), "", type$1(), ""), (LinkageError) null);
         } catch (LinkageError ex) {
            linker = Linkage$.keep(7, (Object) null, ex);
         }
      }
      try {
         MethodHandle h = ((CallSite) linker.get()).getTarget();
         return (int) h.invokeExact(receiver);
      } catch (Throwable ex) {
         throw Linkage$.<RuntimeException>pass(ex);
      }
   }

   private static final class Linkage$ {
   /**
    * Eight slots: index 1 holds the bootstrap handle and indices 0 and 2 through 7 hold the seven
    * call sites.
    */
   static final AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray(8);
   final Object value;
   final LinkageError error;

   Linkage$(Object value, LinkageError error) {
   this.value = value;
   this.error = error;
   }

   /**
    * compareAndSet only fills an empty slot, so the first result stored, success or error, wins.
    */
   static Linkage$ keep(int n, Object r, LinkageError error) {
   cells.compareAndSet(n, null, new Linkage$(r, error));
   return cells.get(n);
   }

   Object get() {
   if(error != null) {
   throw this.error;
   }
   return this.value;
   }

   /**
    * Treats args[2] as the expected MethodType. A result that is not a CallSite, or whose target
    * type differs, is rejected, and a non-Error failure is wrapped in BootstrapMethodError.
    */
   static Object site(MethodHandle bootstrap, Object... args) {
   try {
   Object site = bootstrap.invokeWithArguments(args);
   if(!(site instanceof CallSite)) {
   throw new ClassCastException();
   }
   if(!((CallSite) site).getTarget().type().equals(args[2])) {
   throw new WrongMethodTypeException();
   }
   return site;
   } catch (Error e) {
   throw e;
   } catch (Throwable t) {
   throw new BootstrapMethodError(t);
   }
   }

   /**
    * Requires a bootstrap with at least two parameters whose first is Lookup, and passes its
    * result through an identity handle for the class in args[2].
    */
   static Object constant(MethodHandle bootstrap, Object... args) {
   try {
   if(bootstrap.type().parameterCount() < 2) {
   throw new BootstrapMethodError();
   }
   if(bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
   throw new BootstrapMethodError();
   }
   return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
   } catch (Error e) {
   throw e;
   } catch (Throwable t) {
   throw new BootstrapMethodError(t);
   }
   }

   /**
    * A LinkageError cause is returned as it is. Otherwise the later instanceof checks override the
    * default IncompatibleClassChangeError, so for example NoSuchMethodException becomes
    * NoSuchMethodError.
    */
   static LinkageError failure(ReflectiveOperationException ex) {
   if(ex.getCause() instanceof LinkageError) {
   return (LinkageError) ex.getCause();
   }
   LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
   if(ex instanceof IllegalAccessException) {
   e = new IllegalAccessError(ex.getMessage());
   }
   if(ex instanceof NoSuchMethodException) {
   e = new NoSuchMethodError(ex.getMessage());
   }
   if(ex instanceof NoSuchFieldException) {
   e = new NoSuchFieldError(ex.getMessage());
   }
   e.initCause(ex.getCause() == null ? ex : ex.getCause());
   return e;
   }

   /**
    * Rethrows any Throwable unchanged, checked ones included, because the cast to T is unchecked.
    * It never returns; the return type only lets callers write throw in front of it.
    */
   static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
   throw (T) t;
   }
   
   }

}

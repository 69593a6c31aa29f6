/*
 * Presents a set view whose contains and remove go to the abstract methods b and a, while clear,
 * isEmpty, size and array creation run through lazily linked method handles, and add and addAll
 * always throw UnsupportedOperationException. Each linked operation owns one slot in a shared
 * six-cell array. On first use it builds a call site through bootstrap and caches either that site
 * or the LinkageError it raised. Later calls reuse the cached target, and a cached failure is
 * rethrown on every later call.
 */
package gnu.trove.f.linkage;

import gnu.trove.f.a.a;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class e<E> extends AbstractSet<E> implements Iterable<E>, Set<E> {

   /**
    * Backing object passed as the only argument to the linked clear, isEmpty and size handles; set
    * once in the constructor.
    */
   final a b;

   public e(a m) {
      super();
      b = m;
   }

   public abstract boolean a(E obj);

   public abstract boolean b(E obj);

   /**
    * The unchecked cast checks nothing at runtime, so an object of any class reaches b and its
    * result is returned as is.
    */
   public boolean contains(Object obj) {
      return b((E)obj);
   }

   /**
    * Removal is delegated to a with the same unchecked cast; its boolean is the result.
    */
   public boolean remove(Object obj) {
      return a((E)obj);
   }


   @Override
   public void clear() { linkClear(b); }

   @Override
   public boolean isEmpty() { return linkIsEmpty(b); }

   @Override
   public int size() { return linkSize(b); }

   /**
    * The view only shrinks: removal happens through remove, retainAll and clear.
    */
   @Override
   public boolean add(E elem) { throw new UnsupportedOperationException(); }

   @Override
   public boolean addAll(Collection<? extends E> c)  {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean retainAll(Collection<?> c) {
      // Each element that c does not contain is dropped through the iterator's own remove; a set
      // already inside c returns false.
      boolean changed = false;
      for (Iterator<E> iter = iterator(); iter.hasNext(); )
         if (! c.contains(iter.next())) {
            iter.remove();
            changed = true;
          }
      return changed;
   }

   @Override
   public Object[] toArray() {
      // The array is sized from size() before iterating, so the loop relies on the iterator
      // yielding exactly that many elements or indexing past the end.
      Object[] result = new Object[size()];
      int i = 0;
      for (E elem : this)
         result[i++] = elem;
      return result;
   }

   @Override
   public <T> T[] toArray(T[] array) {
      int size = size();
      // The caller's array is reused when large enough; otherwise a new one with the same
      // component type and exact size is made through the linked handles, e.g. a String[0] for a
      // 3-element set yields a new array of length 3.
      T[] result = (array.length >= size)
            ? array
            : (T[])linkNewArray(linkComponentType(array.getClass()), size);
      Iterator i = iterator();
      for (int idx = 0; idx < size; ++idx)
         result[idx] = (T)i.next();
      // When the array is longer, only the slot right after the last element is nulled, e.g.
      // length 5 with size 3 clears index 3 and leaves index 4.
      if (result.length > size)
         result[size] = null;
      return result;
   }


   // Caches each linked call site (or its linkage error) by slot number.
   private static final class CallSiteLinker {

      /**
       * Slots: 0 clear, 1 the bootstrap handle, 2 size, 3 array creation, 4 component type, 5
       * isEmpty.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells =
            new AtomicReferenceArray<CallSiteLinker>(6);

      final Object value;
      final LinkageError error;


      CallSiteLinker(Object obj, LinkageError err) {
         value = obj;
         error = err;
      }


      static CallSiteLinker keep(int num, Object obj, LinkageError err) {
         // compareAndSet keeps only the first entry stored in a slot, so racing threads all get
         // back whichever entry won.
         cells.compareAndSet(num, null, new CallSiteLinker(obj, err));
         return cells.get(num);
      }


      Object get() {
         // A slot that failed to link never retries; its error is thrown on each access.
         if (error != null)
            throw error;
         return value;
      }


      static Object site(MethodHandle bs, Object... args) {
         try {
            // The result must be a CallSite whose target type equals the MethodType in args[2];
            // otherwise ClassCastException or WrongMethodTypeException is raised and then wrapped
            // below.
            Object res = bs.invokeWithArguments(args);
            if (! (res instanceof CallSite))
               throw new ClassCastException();
            if (! ((CallSite)res).getTarget().type().equals((MethodType)args[2]))
               throw new WrongMethodTypeException();
            return res;
         }
         catch (Error err) {
            throw err;
         }
         catch (Throwable thr) {
            throw new BootstrapMethodError(thr);
         }
      }


      static Object constant(MethodHandle bs, Object... args) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first; its result is
            // passed through identity on the class in args[2], which casts it to that class.
            if (bs.type().parameterCount() < 2
                  || bs.type().parameterType(0) != MethodHandles.Lookup.class)
               throw new BootstrapMethodError();
            return MethodHandles.identity((Class)args[2]).
                  invoke(bs.invokeWithArguments(args));
         }
         catch (Error err) {
            throw err;
         }
         catch (Throwable thr) {
            throw new BootstrapMethodError(thr);
         }
      }


      static LinkageError failure(ReflectiveOperationException roe) {
         // A cause that is already a LinkageError is returned as is; otherwise the exception kind
         // picks the error, e.g. NoSuchMethodException becomes NoSuchMethodError, and unlisted
         // kinds become IncompatibleClassChangeError, with the cause or the exception itself
         // chained.
         if (roe.getCause() instanceof LinkageError)
            return (LinkageError)roe.getCause();

         LinkageError err = new IncompatibleClassChangeError(roe.getMessage());
         if (roe instanceof IllegalAccessException)
            err = new IllegalAccessError(roe.getMessage());
         if (roe instanceof NoSuchMethodException)
            err = new NoSuchMethodError(roe.getMessage());
         if (roe instanceof NoSuchFieldException)
            err = new NoSuchFieldError(roe.getMessage());
         err.initCause(roe.getCause() != null ? roe.getCause() : roe);
         return err;
      }


      // rethrows any throwable without wrapping it
      static <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
         // The unchecked cast lets a checked throwable escape undeclared; the RuntimeException
         // return type lets callers write throw pass(thr) so the compiler sees the branch end.
         throw (T)thr;
      }
   }


   // call site initializer
   private static Object bootstrap(
         MethodHandles.Lookup caller, String nom, MethodType type, String s) {
      final int BLOCK_SIZE = 8;
      final int NUM_ROUNDS = 48;
      MethodHandle h;

      try {
         int ra                  = 0;
         int rb                  = 0;
         int rc                  = 0;
         int rd                  = 0;
         int wa                  = 0;
         int wb                  = 0;
         int wc                  = 0;
         int wd                  = 0;
         // Four key words come from the first eight chars of nom, two chars per word with the
         // higher index in the upper 16 bits, so nom needs at least eight chars.
         int[] sk = new int[4];
         char[] d = nom.toCharArray();
         sk[0] = (int)d[1] << 16 | (int)d[0];
         sk[1] = (int)d[3] << 16 | (int)d[2];
         sk[2] = (int)d[5] << 16 | (int)d[4];
         sk[3] = (int)d[7] << 16 | (int)d[6];
         d = s.toCharArray();
         int len = d.length;
         // At the start of every eight-char block the four state words are stirred for 48 rounds
         // with the key; each char is then XORed with one state word, alternating between the
         // upper half of ra or rc and all of rb or rd, and the char cast keeps the low 16 bits.
         for (int i = 0; i < len; ++i) {
            if (i % BLOCK_SIZE == 0) 
               for(int r = 0; r <= (NUM_ROUNDS - 1); ++r) {
                  rb+= ra + ( ra << 6 ^ ra >> 8) + (sk[r % 4] + r);
                  ra+= rb + ( rb << 6 ^ rb >> 8) + (sk[r % 4] + r);
                  rd+= rc + ( rc << 6 ^ rc >> 8) + (sk[r % 4] + r);
                  rc+= rd + ( rd << 6 ^ rd >> 8) + (sk[r % 4] + r);
               }
            switch(i % BLOCK_SIZE) {
               case 0 :
                  wa = ra >> 16;
                  d[i]  = (char)(wa ^ (int)d[i]);
                  break;
               case 1 :
                  wb = rb;
                  d[i]  = (char)(wb ^ (int)d[i]);
                  break;
               case 2 :
                  wc = rc >> 16;
                  d[i]  = (char)(wc ^ (int)d[i]);
                  break;
               case 3 :
                  wd = rd;
                  d[i]  = (char)(wd ^ (int)d[i]);
                  break;
               case 4 :
                  wa = ra >> 16;
                  d[i]  = (char)(wa ^ (int)d[i]);
                  break;
               case 5 :
                  wb = rb;
                  d[i]  = (char)(wb ^ (int)d[i]);
                  break;
               case 6 :
                  wc = rc >> 16;
                  d[i]  = (char)(wc ^ (int)d[i]);
                  break;
               case 7 :
                  wd = rd;
                  d[i]  = (char)(wd ^ (int)d[i]);
                  break;
               default :
                  break;
            }
         }
         // The result is read as a layout: d[1] is the owner class name length starting at index
         // 2, the next char gives the method name length, and the rest is the descriptor; e.g.
         // with d[1] = 5 the class name is d[2..6], the name length is d[7] and the name starts at
         // d[8].
         Class ownr = Class.forName(new String(d, 2, (int)d[1]));
         String name = new String(d, d[1] + 3, (int)d[d[1] + 2]);
         MethodType mt = MethodType.fromMethodDescriptorString(
                  new String(d, d[1] + d[d[1] + 2] + 3,
                     d.length - (d[1] + d[d[1] + 2] + 3)), 
                  e.class.getClassLoader());
         // The value 184 in d[0] selects a static lookup; any other value looks up a virtual
         // method on the owner.
         switch (d[0]) {
            case (char)184 :
               h = caller.findStatic(ownr, name, mt);
               break;
            default :
               h = caller.findVirtual(ownr, name, mt);
               break;
            }
         // The handle is adapted to the call site type so invokeExact with Object arguments
         // matches.
         h = h.asType(type);
      }
      catch (Exception exc) {
         // Every Exception, from class loading to type adaptation, becomes a BootstrapMethodError
         // carrying no cause.
         throw new BootstrapMethodError();
      }
      // A ConstantCallSite's target never changes, so caching the site in a slot is enough.
      return new ConstantCallSite(h);
   }


   private static void linkClear(Object obj) {
      // Slot 0 is linked on first use with a (Object)void type; a LinkageError from linking, such
      // as the BootstrapMethodError from site, is cached for later calls.
      CallSiteLinker linker = CallSiteLinker.cells.get(0);
      if (linker == null)
         try {
            linker = CallSiteLinker.keep(0, 
                  CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), 
                        "", clearType(), ""),
                  null);
         }
         catch (LinkageError le) {
            linker = CallSiteLinker.keep(0, null, le);
         }
      // invokeExact must match clearType exactly, which site checked; any throwable from the
      // target is rethrown unwrapped.
      try {
         ((CallSite)linker.get()).getTarget().invokeExact( obj);
      }
      catch (Throwable thr) {
         throw CallSiteLinker.pass(thr);
      }
   }


   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the handle to bootstrap; reflective failures are turned into a LinkageError
      // by failure before caching.
      CallSiteLinker linker = CallSiteLinker.cells.get(1);
      if (linker == null)
         try {
            linker = CallSiteLinker.keep(1, 
                  MethodHandles.lookup().findStatic(e.class, "", bootstrapType()), 
                  null);
         }
         catch (ReflectiveOperationException roe) {
            linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(roe));
         }
         catch (LinkageError le) {
            linker = CallSiteLinker.keep(1, null, le);
         }
      return (MethodHandle)linker.get();
   }


   private static MethodType bootstrapType() {
      // Matches bootstrap's parameters: Lookup, String, MethodType and String, returning Object.
      Class<?>[] args = { MethodHandles.Lookup.class, String.class, 
            MethodType.class,  String.class };
      return MethodType.methodType(Object.class, args);
   }


   private static MethodType clearType() {
      Class<?>[] args = { Object.class };
      return MethodType.methodType(void.class, args);
   }


   private static int linkSize(Object obj) {
      // Same linking pattern on slot 2 with a (Object)int type.
      CallSiteLinker linker = CallSiteLinker.cells.get(2);
      if (linker == null)
         try {
            linker = CallSiteLinker.keep(2, 
                  CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), 
                        "", sizeType(), ""),
                  null);
         }
         catch (LinkageError le) {
            linker = CallSiteLinker.keep(2, null, le);
         }
      try {
         // The int cast fixes the call's return type, which must equal sizeType's for the exact
         // call to succeed.
         return (int)((CallSite)linker.get()).getTarget().invokeExact( obj);
      }
      catch (Throwable thr) {
         throw CallSiteLinker.pass(thr);
      }
   }


   private static MethodType sizeType() {
      Class<?>[] args = { Object.class };
      return MethodType.methodType(int.class, args);
   }


   private static Object linkNewArray(Object obj, int idx) {
      // Slot 3; toArray passes the component type as obj and the wanted length as idx.
      CallSiteLinker linker = CallSiteLinker.cells.get(3);
      if (linker == null)
         try {
            linker = CallSiteLinker.keep(3, 
                  CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), 
                        "", newArrayType(), ""),
                  null);
         }
         catch (LinkageError le) {
            linker = CallSiteLinker.keep(3, null, le);
         }
      try {
         return (Object)((CallSite)linker.get()).getTarget().invokeExact( obj, idx);
      }
      catch (Throwable thr) {
         throw CallSiteLinker.pass(thr);
      }
   }


   private static MethodType newArrayType() {
      Class<?>[] args = { Object.class, int.class };
      return MethodType.methodType(Object.class, args);
   }


   private static Class linkComponentType(Object obj) {
      // Slot 4; toArray passes the class of the caller's array.
      CallSiteLinker linker = CallSiteLinker.cells.get(4);
      if (linker == null)
         try {
            linker = CallSiteLinker.keep(4, 
                  CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), 
                        "", componentTypeType(), ""),
                  null);
         }
         catch (LinkageError le) {
            linker = CallSiteLinker.keep(4, null, le);
         }
      try {
         return (Class)((CallSite)linker.get()).getTarget().invokeExact( obj);
      }
      catch (Throwable thr) {
         throw CallSiteLinker.pass(thr);
      }
   }


   private static MethodType componentTypeType() {
      Class<?>[] args = { Object.class };
      return MethodType.methodType(Class.class, args);
   }


   private static boolean linkIsEmpty(Object obj) {
      // Slot 5, linked with a (Object)boolean type; the boolean cast keeps the exact call matching
      // isEmptyType.
      CallSiteLinker linker = CallSiteLinker.cells.get(5);
      if (linker == null)
         try {
            linker = CallSiteLinker.keep(5, 
                  CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), 
                        "", isEmptyType(), ""),
                  null);
         }
         catch (LinkageError le) {
            linker = CallSiteLinker.keep(5, null, le);
         }
      try {
         return (boolean)((CallSite)linker.get()).getTarget().invokeExact( obj);
      }
      catch (Throwable thr) {
         throw CallSiteLinker.pass(thr);
      }
   }


   private static MethodType isEmptyType() {
      Class<?>[] args = { Object.class };
      return MethodType.methodType(boolean.class, args);
   }
}

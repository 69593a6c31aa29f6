/*
 * A subclass of l that pairs its slot storage with orderTracker, a second structure that is given
 * each slot index added by add and removed by e_, and that is replaced whenever b_ sets a
 * capacity. Rehashing in m_, serialization in a(ObjectOutput) and visiting in a(aj) all walk
 * orderTracker rather than the slot array. Several steps go through private static helpers that
 * link a call site on first use and cache it in a fixed CallSiteLinker.cells slot. These include
 * the StringBuilder appends in toString, filling the new slot array, creating the rehash iterator
 * and building the IOException.
 */
package gnu.trove.i.a;

import gnu.trove.visit.l;
import gnu.trove.d.Q;
import gnu.trove.g.aj;

import java.io.IOException;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class q<E> extends l<E> {
   /**
    * Set only in b_; clear, add, e_, m_ and both a overloads dereference it, so they rely on b_
    * having run first.
    */
   gnu.trove.e.e orderTracker;

   public q() {
   }

   public q(int initialCapacity) {
      super(initialCapacity);
   }

   public q(int initialCapacity, float loadFactor) {
      super(initialCapacity, loadFactor);
   }

   public q(Collection<? extends E> collection) {
      super(collection);
   }

   @Override
   public int b_(int capacity) {
      // The tracker is rebuilt with the same capacity before the superclass call, so any indexes
      // it held before are dropped.
      this.orderTracker = new r(this, capacity);
      return super.b_(capacity);
   }

   @Override
   public void clear() {
      super.clear();
      // Clears the tracker as well, so the storage and the tracker are emptied together.
      this.orderTracker.clear();
   }

   @Override
   public String toString() {
      // A separator goes before every element except the first, so n elements get n - 1
      // separators. The surrounding pieces come from decryptString, which keys on this method
      // being its caller.
      StringBuilder builder = new StringBuilder(q$f.decryptString(""));
      boolean first = true;
      Iterator iterator = this.a();

      while(true) {
         while(iterator.hasNext()) {
            if(first) {
               first = false;
            } else {
               appendSeparator(builder, q$f.decryptString(""));
            }

            Object element = iterator.next();
            appendElement(builder, element);
         }

         appendClose(builder, q$f.decryptString(""));
         return builderToString(builder);
      }
   }

   @Override
   public boolean add(E element) {
      // A negative result from d_ makes add return false without touching orderTracker or calling
      // b.
      int index = this.d_(element);
      if(index < 0) {
         return false;
      } else if(!this.orderTracker.b(index)) {
         throw new IllegalStateException(q$f.decryptString(""));
      } else {
         this.b(q_2);
         return true;
      }
   }

   @Override
   protected void e_(int index) {
      // The tracker is told first, before the superclass handles the index.
      this.orderTracker.c(index);
      super.e_(index);
   }

   @Override
   protected void m_(int newCapacity) {
      // Taken before the tracker is cleared; the loop walks this object instead of the live
      // tracker, which is refilled as elements are re-added.
      gnu.trove.e.b.q oldOrder = new gnu.trove.e.b.q(this.orderTracker);
      int size = this.size();
      // The old slot array is kept so elements can still be read by their old index after d is
      // replaced.
      Object[] oldSlots = this.d;
      this.orderTracker.clear();
      this.d = new Object[newCapacity];
      // Every new slot starts as p_2, set through the linked fill helper.
      fillSentinel(this.d, p_2);
      Q iterator = keyIterator(oldOrder);

      while(iterator.hasNext()) {
         int oldIndex = iterator.a();
         Object element = oldSlots[oldIndex];
         // Every index the snapshot yields must hold something other than p_2 or e. Otherwise the
         // rehash throws IllegalStateException with d already replaced.
         if(element == p_2 || element == e) {
            throw new IllegalStateException(q$f.decryptString(""));
         }

         if(element != p_2 && element != e) {
            // Elements are re-inserted into the new array in the order the snapshot yields them,
            // and each new index is passed to the tracker.
            int index = this.d_((E) element);
            if(index < 0) {
               this.a(this.d[-index - 1], element, this.size(), size, oldSlots);
            }

            if(!this.orderTracker.b(index)) {
               throw new IllegalStateException(q$f.decryptString(""));
            }
         }
      }

   }

   @Override
   protected void a(ObjectOutput output) {
      try {
         // Serialization writes through the tracker. A false result from it becomes an IOException
         // built by newIOException, and rethrow lets that checked exception escape a method that
         // declares none.
         u writer = new u(this, output);
         if(!this.orderTracker.a(writer)) {
            throw newIOException(writer);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public gnu.trove.d.a.a<E> a() {
      return new s(this, this);
   }

   @Override
   public boolean a(aj<? super E> procedure) {
      // Visiting follows the tracker, and its result is returned as is.
      t visitor = new t(this, this.d, procedure);
      return this.orderTracker.a(visitor);
   }

   @Override
   public Iterator iterator() {
      return this.a();
   }

   // Resolves a call site whose owner, name and descriptor are decoded from the given descriptor string.
   private static Object bootstrap24(MethodHandles.Lookup lookup, String name, MethodType type, String descriptor) {
      int unused = 0;
      Object result = null;
      int attempt = 0;
      Exception failure = null;

      while(attempt == 0) {
         MethodHandle handle;
         try {
            attempt = 2;
            int h0 = 0;
            int h1 = 0;
            int h2 = 0;
            int h3 = 0;
            int[] keyWords = new int[4];
            char[] nameChars = name.toCharArray();
            // The call-site name supplies the key: its first eight chars are packed in pairs, the
            // second char of each pair high. A name shorter than eight chars fails here and ends
            // in BootstrapMethodError.
            keyWords[0] = nameChars[1] << 16 | nameChars[0];
            keyWords[1] = nameChars[3] << 16 | nameChars[2];
            keyWords[2] = nameChars[5] << 16 | nameChars[4];
            keyWords[3] = nameChars[7] << 16 | nameChars[6];
            char[] data = descriptor.toCharArray();
            int length = data.length;

            // h0 to h3 start at 0 and get 48 more mixing steps before every eighth char. Each char
            // is XORed with one half of one word, so the same routine both encodes and decodes.
            for(int index = 0; index < length; ++index) {
               if(index % 8 == 0) {
                  for(int round = 0; round <= 47; ++round) {
                     h1 += h0 + (h0 << 6 ^ h0 >> 8) + (keyWords[round % 4] + round);
                     h0 += h1 + (h1 << 6 ^ h1 >> 8) + (keyWords[round % 4] + round);
                     h3 += h2 + (h2 << 6 ^ h2 >> 8) + (keyWords[round % 4] + round);
                     h2 += h3 + (h3 << 6 ^ h3 >> 8) + (keyWords[round % 4] + round);
                  }
               }

               // Positions 4 to 7 reuse the halves used by 0 to 3; chars 0 and 4, for example,
               // both take the high half of h0 from the same block.
               switch(index % 8) {
               case 0:
                  data[index] = (char)(h0 >> 16 ^ data[index]);
                  break;
               case 1:
                  data[index] = (char)(h1 ^ data[index]);
                  break;
               case 2:
                  data[index] = (char)(h2 >> 16 ^ data[index]);
                  break;
               case 3:
                  data[index] = (char)(h3 ^ data[index]);
                  break;
               case 4:
                  data[index] = (char)(h0 >> 16 ^ data[index]);
                  break;
               case 5:
                  data[index] = (char)(h1 ^ data[index]);
                  break;
               case 6:
                  data[index] = (char)(h2 >> 16 ^ data[index]);
                  break;
               case 7:
                  data[index] = (char)(h3 ^ data[index]);
                  break;
               default:
                  break;
               }
            }

            // Decoded layout: data[1] is the owner-name length L, and the owner name fills data[2]
            // to data[L + 1]. data[L + 2] is the member-name length M, the member name fills
            // data[L + 3] to data[L + M + 2], and the rest is a method descriptor. With L = 5 and
            // M = 3, the member name sits at 8 to 10 and the descriptor starts at 11.
            Class owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle found;
            switch(data[0]) {
            case '\u00b8':
               found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), q.class.getClassLoader()));
               break;
            default:
               found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), q.class.getClassLoader()));
               break;
            }

            // asType adapts the handle to the call site's type, such as (Object,
            // Object)StringBuilder for the append helpers, and throws if the types cannot be
            // converted.
            handle = found.asType(type);
         } catch (Exception caught) {
            failure = caught;
            continue;
         }
         return new ConstantCallSite(handle);
      }

      Exception last = failure;
      // Any failure in the single attempt leaves the loop, since attempt is already 2, and ends
      // here as a BootstrapMethodError that does not carry the caught exception.
      throw new BootstrapMethodError();
   }

   /**
    * Same unchecked rethrow as in q$f: any Throwable passes through unwrapped.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static StringBuilder appendSeparator(Object builder, Object text) {
      // Every helper follows this pattern: on first use it links a call site into its own slot,
      // storing a linking error in place of the site if one occurs, then calls the site's target.
      // This helper uses slot 0.
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact requires the static argument and result types to match the site type
         // exactly, which is why the parameters are declared Object and the result is cast to
         // StringBuilder.
         return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, text);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 holds the handle of the static method of q whose type is bootstrapType, and every
      // other helper links through it. A failed lookup is turned into a LinkageError by failure
      // and cached, so every later call rethrows it.
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(q.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType appendType() {
      Class[] parameters = new Class[]{Object.class, Object.class};
      return MethodType.methodType(StringBuilder.class, parameters);
   }

   private static StringBuilder appendElement(Object builder, Object element) {
      // Slot 2; the element is passed as Object, so what gets appended depends on the resolved
      // target.
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, (Object)null, error);
         }
      }

      try {
         return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, element);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static StringBuilder appendClose(Object builder, Object text) {
      // Slot 3, using the same type as the other append helpers.
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, (Object)null, error);
         }
      }

      try {
         return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, text);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String builderToString(Object builder) {
      // Slot 4, typed by toStringType with a single Object argument.
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(builder);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType toStringType() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static void fillSentinel(Object[] array, Object sentinel) {
      // Slot 5; the target returns void, so invokeExact is called as a statement with no cast,
      // matching fillType.
      CallSiteLinker linked = CallSiteLinker.cells.get(5);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", fillType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(5, (Object)null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(array, sentinel);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType fillType() {
      Class[] parameters = new Class[]{Object[].class, Object.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static Q keyIterator(Object order) {
      // Slot 6; the result is cast to Q to match keyIteratorType.
      CallSiteLinker linked = CallSiteLinker.cells.get(6);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", keyIteratorType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(6, (Object)null, error);
         }
      }

      try {
         return (Q)((CallSite)linked.get()).getTarget().invokeExact(order);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType keyIteratorType() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Q.class, parameters);
   }

   private static IOException newIOException(Object source) {
      // Slot 7; the exception is returned rather than thrown, so the caller throws it.
      CallSiteLinker linked = CallSiteLinker.cells.get(7);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", ioExceptionType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(7, (Object)null, error);
         }
      }

      try {
         return (IOException)((CallSite)linked.get()).getTarget().invokeExact(source);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType ioExceptionType() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(IOException.class, parameters);
   }

   // Lazily links and caches the call sites used above.
   private static final class CallSiteLinker {
      /**
       * One slot per helper, indices 0 to 7, so the length must grow if a helper is added.
       */
      static final AtomicReferenceArray<q.CallSiteLinker> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static q.CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet succeeds only while the slot is null, and the slot's current content is
         // returned. The first stored result therefore wins, and concurrent linkers all end up
         // using it.
         cells.compareAndSet(cell, (q.CallSiteLinker)null, new q.CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached linking error is thrown again on every use; linking is never retried.
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with (lookup, name, type, descriptor). The result must be a CallSite
       * whose target type equals arguments[2], the requested type. Errors pass unchanged, and
       * other throwables are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         Object result;
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            result = MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return result;
      }

      /**
       * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException become their matching errors, and anything
       * else becomes IncompatibleClassChangeError. The new error's cause is set to the original
       * cause, or to the exception itself if it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         if(thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return error;
      }

      /**
       * Unchecked rethrow used by the helpers, so a target's exceptions reach callers unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

/*
 * A read-mostly double collection view over the value slots of a dO map, stored in its arrays v
 * and q_2. Lookups, size, copying, clearing and iteration go to the map through static site$N
 * helpers. Each helper links a call site once, through the bootstrap Xm, and caches it in
 * Linkage$.cells. The bulk remove and retain methods either scan the slot arrays directly or walk
 * a dS iterator and remove through it, so any change shows up in the map at once. Every add method
 * throws UnsupportedOperationException.
 */
package gnu.trove.f.b;

import gnu.trove.e_2;
import gnu.trove.g.z;
import gnu.trove.d.y;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Keeps no state of its own: every query reads the shared dO instance, so two views over one map
 * always agree.
 */
public class dV implements e_2 {
   /**
    * The backing map; its v array holds the values and q_2 holds one state byte per slot at the
    * same index.
    */
   final dO b;

   /**
    * Takes the map as given, with no copy, so the view stays live for as long as the map is used.
    */
   protected dV(dO map) {
      this.b = map;
   }

   /**
    * The map is handed to dS twice; removals made through the returned iterator act on that map.
    */
   public y b() {
      return new dS(this.b, this.b);
   }

   /**
    * Returns whatever double the linked site$0 target yields for the map.
    */
   public double a() {
      return site$0(this.b);
   }

   public int size() {
      return site$1(this.b);
   }

   /**
    * Counts on site$2 returning the same int count as size(), with zero meaning empty.
    */
   public boolean isEmpty() {
      return 0 == site$2(this.b);
   }

   /**
    * Membership test delegated to the map through a call site of type (Object, double) boolean.
    */
   public boolean a(double value) {
      return site$3(this.b, value);
   }

   public double[] c() {
      return (double[])site$4(this.b);
   }

   public double[] a(double[] array) {
      return (double[])site$5(this.b, array);
   }

   /**
    * Adding is refused because a bare value has no key to store it under.
    */
   public boolean b(double value) {
      throw new UnsupportedOperationException();
   }

   /**
    * Removes at most one slot per call: with two equal values stored, two calls are needed to
    * remove both.
    */
   public boolean c(double value) {
      double[] values = this.b.v;
      byte[] states = this.b.q_2;
      // Scans from the last slot down to slot 0, so of several equal values the one at the highest
      // index goes first.
      int index = values.length;

      while(index-- > 0) {
         // Slots whose state is 0 or 2 are skipped. Primitive == means NaN never matches and 0.0
         // matches -0.0.
         if (states[index] != 0 && states[index] != 2 && value == values[index]) {
            // Removal goes through the map's own index-based call site, not by writing the state
            // array here, so the map keeps its own bookkeeping.
            site$6(this.b, index);
            return true;
         }
      }

      return false;
   }

   /**
    * Empty input gives true. A null or non-Double element gives false at once, before later
    * elements are looked at.
    */
   public boolean a(Collection<?> collection) {
      for (Object element : collection) {
         // Unboxing goes through site$7, whose call site takes an Object and returns a double.
         if (element instanceof Double) {
            double value = site$7((Double)element);
            if (!site$8(this.b, value)) {
               return false;
            }
         } else {
            return false;
         }
      }

      return true;
   }

   /**
    * Stops at the first value the map lacks. An empty argument passes the hasNext check at once
    * and returns true.
    */
   public boolean a(e_2 collection) {
      y iterator = collection.b();

      // The do-while checks hasNext first and tests membership only in the loop condition, so the
      // last value's result decides before the loop returns.
      do {
         if (!iterator.hasNext()) {
            return true;
         }
      } while(site$9(this.b, iterator.a()));

      return false;
   }

   /**
    * Plain loop over the array; a zero-length array returns true and duplicates are tested again
    * each time.
    */
   public boolean b(double[] array) {
      double[] elements = array;
      int length = array.length;

      for(int index = 0; index < length; ++index) {
         double value = elements[index];
         if (!site$10(this.b, value)) {
            return false;
         }
      }

      return true;
   }

   /**
    * The bulk adds refuse their input for the same reason as b(double).
    */
   public boolean b(Collection<? extends Double> collection) {
      throw new UnsupportedOperationException();
   }

   public boolean b(e_2 collection) {
      throw new UnsupportedOperationException();
   }

   public boolean c(double[] array) {
      throw new UnsupportedOperationException();
   }

   /**
    * Retain by boxed containment: each of this view's values is boxed through site$11 and kept
    * only if the collection contains that Double.
    */
   public boolean c(Collection<?> collection) {
      boolean changed = false;
      y iterator = this.b();

      while(iterator.hasNext()) {
         // Removal uses the iterator so the walk over the map's slots is not thrown off by the
         // change.
         if (!collection.contains(site$11(iterator.a()))) {
            iterator.remove();
            changed = true;
         }
      }

      return changed;
   }

   /**
    * Keeps only the values that the given collection reports through a(double).
    */
   public boolean c(e_2 collection) {
      // Retaining against itself can remove nothing, so the walk is skipped and false returned.
      if (this == collection) {
         return false;
      } else {
         boolean changed = false;
         y iterator = this.b();

         while(iterator.hasNext()) {
            if (!collection.a(iterator.a())) {
               iterator.remove();
               changed = true;
            }
         }

         return changed;
      }
   }

   /**
    * Retain against a raw array: slot values for which site$13 gives a negative result against the
    * array are removed.
    */
   public boolean d(double[] array) {
      boolean changed = false;
      // The array goes to site$12 before any site$13 lookup, so whatever site$13 needs from the
      // array is done once, not once per slot.
      site$12(array);
      double[] values = this.b.v;
      byte[] states = this.b.q_2;
      int index = values.length;

      while(index-- > 0) {
         // Unlike c(double), only slots with state exactly 1 are tested here; slots in any other
         // state are left alone.
         if (states[index] == 1 && site$13(array, values[index]) < 0) {
            site$14(this.b, index);
            changed = true;
         }
      }

      return changed;
   }

   /**
    * Non-Double elements, null included, are skipped rather than failing the call; each Double
    * removes at most one matching slot.
    */
   public boolean d(Collection<?> collection) {
      boolean changed = false;

      for (Object element : collection) {
         // The result is true if any one removal happened, even when later elements match nothing.
         if (element instanceof Double && this.c(site$15((Double)element))) {
            changed = true;
         }
      }

      return changed;
   }

   /**
    * Removes one matching slot per value the other collection yields, so repeated values in it
    * remove repeated slots here.
    */
   public boolean d(e_2 collection) {
      // Removing a collection from itself empties the map; this path returns true even when the
      // map was already empty.
      if (this == collection) {
         this.clear();
         return true;
      } else {
         boolean changed = false;
         y iterator = collection.b();

         while(iterator.hasNext()) {
            if (this.c(iterator.a())) {
               changed = true;
            }
         }

         return changed;
      }
   }

   /**
    * Walks the array from its end; an array value repeated n times can remove up to n equal slots.
    */
   public boolean e(double[] array) {
      boolean changed = false;
      int index = array.length;

      // Post-decrement stops after index 0 is handled, and a zero-length array never enters the
      // loop.
      while(index-- > 0) {
         if (this.c(array[index])) {
            changed = true;
         }
      }

      return changed;
   }

   /**
    * Clearing the view clears the whole backing map, keys included.
    */
   public void clear() {
      site$16(this.b);
   }

   /**
    * Hands the procedure to the map's call site and returns its boolean result unchanged.
    */
   public boolean a(z procedure) {
      return site$17(this.b, procedure);
   }

   /**
    * Builds the text in three steps: an opening piece, one piece per value added by the dW
    * callback as the map is walked, then a closing piece.
    */
   public String toString() {
      // The opening text comes from bX$dz.y and seeds the builder.
      StringBuilder builder = new StringBuilder(bX$dz.y(""));
      // The dW callback gets this view and the builder, so each visited value is appended in walk
      // order.
      site$18(this.b, new dW(this, builder));
      site$19(builder, bX$dz.y(""));
      return site$20(builder);
   }

   // Bootstrap for the call sites below: the static argument encodes the owner class,
   // the member name and its descriptor, keyed by the call site name.
   private static Object Xm(MethodHandles.Lookup lookup, String name, MethodType type, String spec) {
      // State 0 runs the body once; it is set to 2 before any step that can throw, so a failure
      // leaves the loop and ends in BootstrapMethodError.
      int state = 0;

      while(state == 0) {
         MethodHandle handle;
         try {
            state = 2;
            int first = 0;
            int second = 0;
            int third = 0;
            int fourth = 0;
            // Packs the first eight chars of the call site name, two per int with the higher index
            // in the upper 16 bits. A name shorter than eight chars throws here and lands in the
            // catch.
            int[] keyWords = new int[]{name.charAt(1) << 16 | name.charAt(0), name.charAt(3) << 16 | name.charAt(2), name.charAt(5) << 16 | name.charAt(4), name.charAt(7) << 16 | name.charAt(6)};
            char[] chars = spec.toCharArray();
            int length = chars.length;

            for(int index = 0; index < length; ++index) {
               if (index % 8 == 0) {
                  // Every eighth char, the four running ints go through 48 mixing rounds driven by
                  // the key words, so each block of eight chars uses new values.
                  for(int round = 0; round <= 47; ++round) {
                     second += first + (first << 6 ^ first >> 8) + (keyWords[round % 4] + round);
                     first += second + (second << 6 ^ second >> 8) + (keyWords[round % 4] + round);
                     fourth += third + (third << 6 ^ third >> 8) + (keyWords[round % 4] + round);
                     third += fourth + (fourth << 6 ^ fourth >> 8) + (keyWords[round % 4] + round);
                  }
               }

               // Within each block of eight, positions 0 and 4 use the top half of first, 1 and 5
               // the low half of second, 2 and 6 the top of third, 3 and 7 the low of fourth.
               switch (index % 8) {
                  case 0:
                  case 4:
                     chars[index] = (char)(first >> 16 ^ chars[index]);
                     break;
                  case 1:
                  case 5:
                     chars[index] = (char)(second ^ chars[index]);
                     break;
                  case 2:
                  case 6:
                     chars[index] = (char)(third >> 16 ^ chars[index]);
                     break;
                  case 3:
                  case 7:
                     chars[index] = (char)(fourth ^ chars[index]);
               }
            }

            // Layout after the transform: chars[1] holds the owner name length n, the owner name
            // fills chars 2 to n+1, chars[n+2] holds the member name length m, and the name starts
            // at n+3. For n=5 and m=3, the name fills 8 to 10 and the descriptor runs from 11 to
            // the end.
            Class owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle target;
            switch (chars[0]) {
               case '\u00b8':
                  target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), dV.class.getClassLoader()));
                  break;
               default:
                  target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), dV.class.getClassLoader()));
            }

            // asType adapts the found handle to the call site type, so the callers' invokeExact
            // with Object-typed arguments matches exactly.
            handle = target.asType(type);
         } catch (Exception failure) {
            // Any failure in lookup, parsing or adaptation jumps to the loop test; since state is
            // now 2, the loop exits.
            continue;
         }

         // A constant site: the target is fixed once linked and never relinked.
         return new ConstantCallSite(handle);
      }

      // Reached only after a failed attempt; no cause is attached.
      throw new BootstrapMethodError();
   }

   /**
    * Call site helper: cell 0 holds the linked site. The first caller links it, and a linkage
    * error is stored so that later calls rethrow the same error.
    */
   private static double site$0(Object map) {
      // A plain read of the atomic cell; null means no attempt has been stored yet, so several
      // threads may try linking at once.
      Linkage$ linked = Linkage$.cells.get(0);
      if (linked == null) {
         try {
            // The bootstrap gets a lookup on dV, the site name, the expected type and the spec
            // string, the same four parameters Xm takes.
            linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static types to match type$1 exactly, which is why the map is
         // passed as Object and the result is cast to double.
         return (double)((CallSite)linked.get()).getTarget().invokeExact(map);
      } catch (Throwable thrown) {
         // pass rethrows the target's own exception unwrapped, checked exceptions included.
         throw Linkage$.pass(thrown);
      }
   }

   /**
    * Caches the bootstrap handle in cell 1, shared by every site helper, so the reflective lookup
    * runs at most once per stored result.
    */
   private static MethodHandle handle$0() {
      Linkage$ linked = Linkage$.cells.get(1);
      if (linked == null) {
         try {
            // The handle is found on dV with the type built by type$0, the same parameter shape as
            // Xm.
            linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(dV.class, "", type$0()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions become the matching LinkageError before they are stored, so
            // get() can rethrow them unchecked.
            linked = Linkage$.keep(1, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Bootstrap signature: lookup, name, type and spec string in, Object out.
    */
   private static MethodType type$0() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Type (Object) double, shared by site$0, site$7 and site$15.
    */
   private static MethodType type$1() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Double.TYPE, parameters);
   }

   /**
    * Same pattern on cell 2 with type (Object) int; site$2 has the same type but its own cell 3,
    * so the two sites link apart.
    */
   private static int site$1(Object map) {
      Linkage$ linked = Linkage$.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(2, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(map);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$2() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static int site$2(Object map) {
      Linkage$ linked = Linkage$.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(3, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(map);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   /**
    * Membership sites site$3, site$8, site$9 and site$10 share type$3 but each links into its own
    * cell, 4, 9, 10 and 11.
    */
   private static boolean site$3(Object map, double value) {
      Linkage$ linked = Linkage$.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(4, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(map, value);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$3() {
      Class[] parameters = new Class[]{Object.class, Double.TYPE};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   /**
    * Returns the array produced by the target unchanged; the caller c() only casts it.
    */
   private static double[] site$4(Object map) {
      Linkage$ linked = Linkage$.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(5, null, error);
         }
      }

      try {
         return (double[])((CallSite)linked.get()).getTarget().invokeExact(map);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$4() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(double[].class, parameters);
   }

   private static double[] site$5(Object map, double[] array) {
      Linkage$ linked = Linkage$.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(6, null, error);
         }
      }

      try {
         return (double[])((CallSite)linked.get()).getTarget().invokeExact(map, array);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$5() {
      Class[] parameters = new Class[]{Object.class, double[].class};
      return MethodType.methodType(double[].class, parameters);
   }

   /**
    * An index-based call on the map that returns nothing; c(double) uses it on cell 7, and site$14
    * on cell 15 has the same type.
    */
   private static void site$6(Object map, int index) {
      Linkage$ linked = Linkage$.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(7, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(map, index);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$6() {
      Class[] parameters = new Class[]{Object.class, Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Takes the element as Object to match type$1 exactly, even though callers pass a Double.
    */
   private static double site$7(Object boxed) {
      Linkage$ linked = Linkage$.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(8, null, error);
         }
      }

      try {
         return (double)((CallSite)linked.get()).getTarget().invokeExact(boxed);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static boolean site$8(Object map, double value) {
      Linkage$ linked = Linkage$.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(9, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(map, value);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static boolean site$9(Object map, double value) {
      Linkage$ linked = Linkage$.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(10, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(map, value);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static boolean site$10(Object map, double value) {
      Linkage$ linked = Linkage$.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(11, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(map, value);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   /**
    * Boxes a primitive through a call site of type (double) Double, for contains checks on Java
    * collections.
    */
   private static Double site$11(double value) {
      Linkage$ linked = Linkage$.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(12, null, error);
         }
      }

      try {
         return (Double)((CallSite)linked.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$7() {
      Class[] parameters = new Class[]{Double.TYPE};
      return MethodType.methodType(Double.class, parameters);
   }

   /**
    * Takes only the array and returns nothing; d(double[]) calls it once before its slot scan.
    */
   private static void site$12(double[] array) {
      Linkage$ linked = Linkage$.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(13, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(array);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$8() {
      Class[] parameters = new Class[]{double[].class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Type (double[], double) int; d(double[]) treats any negative result as absence.
    */
   private static int site$13(double[] array, double value) {
      Linkage$ linked = Linkage$.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(14, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(array, value);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$9() {
      Class[] parameters = new Class[]{double[].class, Double.TYPE};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   /**
    * Used by d(double[]) for each slot it drops; it links apart from site$6 through cell 15.
    */
   private static void site$14(Object map, int index) {
      Linkage$ linked = Linkage$.cells.get(15);
      if (linked == null) {
         try {
            linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(15, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(map, index);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   /**
    * Unboxing site for d(Collection), linked separately from site$7 in cell 16 although the type
    * is the same.
    */
   private static double site$15(Object boxed) {
      Linkage$ linked = Linkage$.cells.get(16);
      if (linked == null) {
         try {
            linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(16, null, error);
         }
      }

      try {
         return (double)((CallSite)linked.get()).getTarget().invokeExact(boxed);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   /**
    * Cell 17, type (Object) void; clear() relies on it alone.
    */
   private static void site$16(Object map) {
      Linkage$ linked = Linkage$.cells.get(17);
      if (linked == null) {
         try {
            linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(17, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(map);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$10() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Both arguments are passed as Object to fit type$11, whatever their declared types at the
    * call.
    */
   private static boolean site$17(Object map, Object procedure) {
      Linkage$ linked = Linkage$.cells.get(18);
      if (linked == null) {
         try {
            linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(18, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(map, procedure);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$11() {
      Class[] parameters = new Class[]{Object.class, Object.class};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   /**
    * Same type as site$17 but cell 19; toString ignores its boolean result.
    */
   private static boolean site$18(Object map, Object procedure) {
      Linkage$ linked = Linkage$.cells.get(19);
      if (linked == null) {
         try {
            linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(19, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(map, procedure);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   /**
    * Appends the closing text; the returned builder is ignored by toString, which keeps using its
    * own reference.
    */
   private static StringBuilder site$19(Object builder, Object text) {
      Linkage$ linked = Linkage$.cells.get(20);
      if (linked == null) {
         try {
            linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(20, null, error);
         }
      }

      try {
         return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, text);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$12() {
      Class[] parameters = new Class[]{Object.class, Object.class};
      return MethodType.methodType(StringBuilder.class, parameters);
   }

   /**
    * Turns the finished builder into the String that toString returns.
    */
   private static String site$20(Object builder) {
      Linkage$ linked = Linkage$.cells.get(21);
      if (linked == null) {
         try {
            linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(21, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(builder);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$13() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Holds each lazily linked call site, or the linkage error it failed with.
   private static final class Linkage$ {
      /**
       * 22 cells: 0 for site$0, 1 for the bootstrap handle, and 2 to 21 for site$1 to site$20 in
       * order.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet only fills an empty cell, so when threads race, the first stored outcome
       * wins and every caller gets that same entry back.
       */
      static Linkage$ keep(int cell, Object value, LinkageError error) {
         // A losing thread's own result is dropped without notice; the read below returns the
         // winner's.
         cells.compareAndSet(cell, null, new Linkage$(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown on every use, so a site that failed to link keeps failing the
       * same way and is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Checks the bootstrap result before caching it: it must be a CallSite whose target type
       * equals the requested type, which is arguments[2].
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            // This exact-equality check is what lets the helpers call invokeExact on the target
            // without conversion.
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns a LinkageError cause as is; otherwise builds an error whose subtype follows the
       * exception kind, defaulting to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         // Reflective lookups can wrap the real linkage error as the cause, and that error is kept
         // as is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the original cause if there is one, otherwise the exception itself, so
            // the stack trace stays reachable.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Because of erasure the cast to T is unchecked and any Throwable passes through undeclared.
       * The return type only lets callers write throw so the compiler sees the path end.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

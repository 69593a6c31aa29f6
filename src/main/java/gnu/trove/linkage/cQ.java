/*
 * Implements the c_2 interface over a cL table of double values that is shared with the code that
 * built this object. Queries and removals on single values go through private static helpers. Each
 * helper links a call site through bootstrapCallSite the first time it runs, caches it in one
 * CallSiteLinker cell, and calls it with invokeExact on later calls. The bulk loops in
 * d(double[]), equals and hashCode read the table's b and q_2 arrays directly and count a slot
 * only when its state byte is 1. The methods b(double), b(Collection), b(e_2) and c(double[])
 * always throw UnsupportedOperationException, so only the querying and removing operations do any
 * work.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.cR;
import gnu.trove.f.b.cO;
import gnu.trove.f.b.cL;
import gnu.trove.e_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds no state of its own beyond the table reference, so two cQ instances built on the same
 * table see each other's removals.
 */
public class cQ implements gnu.trove.i.c_2 {
   /**
    * Every method reads or changes this one table; the array-scanning methods reach into its b
    * (values) and q_2 (slot states) arrays directly.
    */
   final cL table;

   /**
    * Stores the given reference as is, with no copy and no null check, so a null table fails on
    * first use rather than here.
    */
   public cQ(cL table) {
      this.table = table;
   }

   @Override
   public gnu.trove.d.y b() {
      // Builds a new object on each call, so two loops over this instance never share position;
      // c(Collection) and c(e_2) rely on its remove() to delete during a walk.
      return new cO(this.table, this.table);
   }

   @Override
   public double a() {
      return head(this.table);
   }

   @Override
   public int size() {
      return size(this.table);
   }

   @Override
   public boolean isEmpty() {
      // Uses its own linked call site (cell 3), separate from the one size() uses (cell 2), even
      // though both have the type (Object)int.
      return 0 == count(this.table);
   }

   @Override
   public boolean a(double value) {
      return contains(this.table, value);
   }

   @Override
   public double[] c() {
      return (double[])toDoubleArray(this.table);
   }

   @Override
   public double[] a(double[] dest) {
      return (double[])toDoubleArrayInto(this.table, dest);
   }

   @Override
   public boolean b(double value) {
      // Always throws; the table is never grown through this class.
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean c(double value) {
      // Returns true when the result of indexOf for the value differs from the result of
      // slotCount; each comes from its own call site, linked separately.
      return slotCount(this.table) != indexOf(this.table, value);
   }

   @Override
   public boolean a(Collection<?> collection) {
      // Checks elements in order and stops at the first failure, so the rest of the collection is
      // never visited once one element fails.
      Iterator iterator = collection.iterator();

      while(true) {
         if (iterator.hasNext()) {
            Object element = iterator.next();
            if (element instanceof Double) {
               // The element is cast to Double before the helper call, so a null element fails the
               // instanceof test and returns false rather than throwing.
               double value = unboxDouble((Double)element);
               if (containsValue(this.table, value)) {
                  continue;
               }

               return false;
            }

            // A non-Double element, for example an Integer 3, makes the method return false at
            // once, with no numeric conversion attempted.
            return false;
         }

         // Reached only when every element passed, which includes an empty collection, so
         // a(emptyList) is true.
         return true;
      }
   }

   @Override
   public boolean a(e_2 other) {
      // The do/while first checks hasNext, so an empty other returns true; otherwise it returns
      // false at the first value containsItem rejects.
      gnu.trove.d.y iterator = other.b();

      do {
         if (!iterator.hasNext()) {
            return true;
         }
      } while(containsItem(this.table, iterator.a()));

      return false;
   }

   @Override
   public boolean b(double[] values) {
      // The loop runs over a local alias of the argument; an empty array returns true, and a null
      // array throws NullPointerException at values.length.
      double[] array = values;
      int length = values.length;

      for(int index = 0; index < length; ++index) {
         double value = array[index];
         if (!containsElement(this.table, value)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public boolean b(Collection<? extends Double> collection) {
      // Always throws, whatever the collection holds, including when it is empty.
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean b(e_2 other) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean c(double[] values) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean c(Collection<?> collection) {
      // Walks this table and deletes through the walker each value whose boxed form the collection
      // does not contain, so an empty collection removes every value.
      boolean changed = false;
      gnu.trove.d.y iterator = this.b();

      while(iterator.hasNext()) {
         // Collection.contains takes an Object, so the value is boxed first; a collection of
         // Doubles then matches it by Double.equals.
         Double boxed = (Double)boxDouble(iterator.a());
         if (!collection.contains(boxed)) {
            // Removing through the walker, not through the table, keeps the walk's position valid
            // while slots are vacated.
            iterator.remove();
            changed = true;
         }
      }

      return changed;
   }

   @Override
   public boolean c(e_2 other) {
      // A table holds every one of its own values, so nothing can be removed and false is returned
      // without walking.
      if (this == other) {
         return false;
      } else {
         boolean changed = false;
         gnu.trove.d.y iterator = this.b();

         while(iterator.hasNext()) {
            double value = iterator.a();
            // Each of this table's values is tested against other through its a(double) method;
            // values it rejects are removed and the result becomes true.
            if (!other.a(value)) {
               iterator.remove();
               changed = true;
            }
         }

         return changed;
      }
   }

   @Override
   public boolean d(double[] values) {
      // Removes every live slot whose value is not found in the given array, scanning the table's
      // arrays directly instead of through a walker.
      boolean changed = false;
      // The caller's array itself is passed to sortValues, not a copy, so any change that call
      // makes to it is visible to the caller; binarySearch below works on that same array.
      sortValues(values);
      double[] keys = this.table.b;
      byte[] states = this.table.q_2;
      int index = keys.length;

      // Walks slot indexes from the last down to 0, so index stays in bounds for both captured
      // arrays.
      while(index-- > 0) {
         // Only slots whose state byte is 1 are tested; a negative binarySearch result is taken as
         // not found, and that slot is handed to removeAt.
         if (states[index] == 1 && binarySearch(values, keys[index]) < 0) {
            removeAt(this.table, index);
            changed = true;
         }
      }

      return changed;
   }

   @Override
   public boolean d(Collection<?> collection) {
      // Non-Double elements are skipped, not rejected; the result is true when c(double) returned
      // true for at least one Double element.
      boolean changed = false;
      Iterator iterator = collection.iterator();

      while(iterator.hasNext()) {
         Object element = iterator.next();
         if (element instanceof Double) {
            double value = unboxValue((Double)element);
            // This resolves to the c(double) method of this class, which returns the comparison of
            // indexOf and slotCount.
            if (c(value)) {
               changed = true;
            }
         }
      }

      return changed;
   }

   @Override
   public boolean d(e_2 other) {
      // When other is this same object, clear() is called and true is returned, even if the table
      // was already empty.
      if (this == other) {
         this.clear();
         return true;
      } else {
         boolean changed = false;
         gnu.trove.d.y iterator = other.b();

         double value;
         // Every value of other is run through c(double); one true result is enough to make the
         // method return true.
         while(iterator.hasNext()) {
            value = iterator.a();
            if (c(value)) {
               changed = true;
            }
         }

         return changed;
      }
   }

   @Override
   public boolean e(double[] values) {
      boolean changed = false;
      // Walks the array from its end to its start; an empty array returns false.
      int index = values.length;

      while(index-- > 0) {
         if (c(values[index])) {
            changed = true;
         }
      }

      return changed;
   }

   @Override
   public void clear() {
      // The table's own clear runs through its call site (cell 18); this class keeps nothing else
      // to reset.
      clear(this.table);
   }

   @Override
   public boolean a(gnu.trove.g.z procedure) {
      // The procedure object is passed on unchanged through a call site typed (Object,
      // Object)boolean, and its boolean result is returned as is.
      return applyProcedure(this.table, procedure);
   }

   @Override
   public boolean equals(Object other) {
      // Any c_2 implementation may be equal to this one, not only another cQ; sizes are compared
      // first so a smaller other is rejected before any scan.
      if (!(other instanceof gnu.trove.i.c_2)) {
         return false;
      } else {
         gnu.trove.i.c_2 that = (gnu.trove.i.c_2)other;
         if (that.size() != this.size()) {
            return false;
         } else {
            int index = this.table.q_2.length;

            while(index-- > 0) {
               // Each live slot's value must be accepted by that.a(double); with equal sizes this
               // checks that every value here is also present in the other.
               if (this.table.q_2[index] == 1 && !that.a(this.table.b[index])) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   @Override
   public int hashCode() {
      // Adds the hashOf result of every live slot, and addition does not depend on order, so two
      // tables holding the same values in different slots hash alike; overflow simply wraps.
      int hash = 0;
      int index = this.table.q_2.length;

      while(index-- > 0) {
         if (this.table.q_2[index] == 1) {
            hash += hashOf(this.table.b[index]);
         }
      }

      return hash;
   }

   @Override
   public String toString() {
      // The builder created here is also handed to the cR instance given to forEachValue, and
      // appendTail and buildString then work on that same builder.
      StringBuilder builder = new StringBuilder(bX$dz.y(""));
      forEachValue(this.table, new cR(this, builder));
      appendTail(builder, (Object)bX$dz.y(""));
      return buildString(builder);
   }

   // Decodes the encrypted target description and links the call site to the static or virtual method it names.
   private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
      // counter and result are set here and not read again below.
      int counter = 0;
      Object result = null;
      int attempt = 0;
      Exception failure = null;

      // attempt is set to 2 at the top of the try, so the loop body runs at most once; a caught
      // exception makes the loop condition false and leads to the throw below.
      while(attempt == 0) {
         MethodHandle handle;
         try {
            attempt = 2;
            int mixA = 0;
            int mixB = 0;
            int mixC = 0;
            int mixD = 0;
            int[] keyWords = new int[4];
            char[] keyChars = key.toCharArray();
            // The first eight chars of key are packed two per int, with the higher-indexed char in
            // the top 16 bits; for chars 0x61 and 0x62 keyWords[0] becomes 0x00620061. A key
            // shorter than eight chars throws inside the try and ends in BootstrapMethodError.
            keyWords[0] = keyChars[1] << 16 | keyChars[0];
            keyWords[1] = keyChars[3] << 16 | keyChars[2];
            keyWords[2] = keyChars[5] << 16 | keyChars[4];
            keyWords[3] = keyChars[7] << 16 | keyChars[6];
            // Decoding happens in place on a copy of encoded, one char at a time.
            char[] decoded = encoded.toCharArray();
            int length = decoded.length;

            for(int index = 0; index < length; ++index) {
               // At the start of each block of eight chars the four mix words advance 48 more
               // rounds; they are never reset, so each block's values depend on all blocks before
               // it.
               if (index % 8 == 0) {
                  for(int round = 0; round <= 47; ++round) {
                     mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keyWords[round % 4] + round);
                     mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keyWords[round % 4] + round);
                     mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keyWords[round % 4] + round);
                     mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keyWords[round % 4] + round);
                  }
               }

               // The cast to char keeps the low 16 bits, so positions 0, 2, 4 and 6 use the high
               // halves of mixA and mixC while positions 1, 3, 5 and 7 use the low halves of mixB
               // and mixD.
               switch(index % 8) {
               case 0:
                  decoded[index] = (char)(mixA >> 16 ^ decoded[index]);
                  break;
               case 1:
                  decoded[index] = (char)(mixB ^ decoded[index]);
                  break;
               case 2:
                  decoded[index] = (char)(mixC >> 16 ^ decoded[index]);
                  break;
               case 3:
                  decoded[index] = (char)(mixD ^ decoded[index]);
                  break;
               case 4:
                  decoded[index] = (char)(mixA >> 16 ^ decoded[index]);
                  break;
               case 5:
                  decoded[index] = (char)(mixB ^ decoded[index]);
                  break;
               case 6:
                  decoded[index] = (char)(mixC >> 16 ^ decoded[index]);
                  break;
               case 7:
                  decoded[index] = (char)(mixD ^ decoded[index]);
                  break;
               default:
                  break;
               }
            }

            // After decoding, char 1 holds the owner class name's length n and the name fills
            // chars 2 to n+1; char n+2 holds the method name's length m, the name fills n+3 to
            // n+m+2, and the descriptor runs from n+m+3 to the end. For n=5 and m=3 that is owner
            // at 2 to 6, name at 8 to 10, descriptor from 11.
            Class owner = Class.forName(new String(decoded, 2, decoded[1]));
            MethodHandle target;
            switch(decoded[0]) {
            case '\u00b8':
               // The descriptor string is resolved with cQ's own class loader, so any types it
               // names must be visible to that loader.
               target = lookup.findStatic(owner, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]), MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3, decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), cQ.class.getClassLoader()));
               break;
            default:
               target = lookup.findVirtual(owner, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]), MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3, decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), cQ.class.getClassLoader()));
               break;
            }

            // asType adapts the found handle to the exact type the call site asked for, and throws
            // here if no such conversion exists.
            handle = target.asType(type);
         } catch (Exception caught) {
            failure = caught;
            continue;
         }

         // A ConstantCallSite fixes the target, so each cell links one method for the life of the
         // class.
         return new ConstantCallSite(handle);
      }

      // The caught exception is held in lastFailure; the BootstrapMethodError thrown next is built
      // with no cause.
      Exception lastFailure = failure;
      throw new BootstrapMethodError();
   }

   private static double head(Object receiver) {
      // Every helper below follows this pattern: read its own cell, link on first use through
      // site() with the shared bootstrap handle and a MethodType, store either the call site or
      // the LinkageError via keep, then call the target.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            // If linking throws a LinkageError, it is stored in the cell so later calls rethrow it
            // through get() and never try to link again.
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objToDoubleType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the call's static types to match the site's type exactly: an Object
         // argument and a double result, as objToDoubleType builds; changing the receiver's
         // declared type or the cast throws WrongMethodTypeException.
         return (double)((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         // pass rethrows the original throwable unchanged, so checked exceptions from the target
         // reach the caller without being wrapped.
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to the bootstrap method itself; cells 0 and 2 to 23 cache the call
    * sites that the helpers link with it.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(1);
      if (linked != null) {
         return (MethodHandle)linked.get();
      } else {
         try {
            // The lookup asks for a static method of cQ with the type from bootstrapType, which
            // has the same parameter list as bootstrapCallSite.
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(cQ.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError first, so the cell
            // always stores an Error that get() can rethrow.
            linked = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, (Object)null, error);
         }

         return (MethodHandle)linked.get();
      }
   }

   private static MethodType bootstrapType() {
      // Parameter order matches site(): lookup, name, requested type, then the encoded
      // description.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType objToDoubleType() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Double.TYPE, parameters);
   }

   private static int size(Object receiver) {
      // Cell 2, type (Object)int; count, slotCount and the others below use their own cells even
      // when they share this type.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objToIntType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType objToIntType() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static int count(Object receiver) {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objToIntType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static boolean contains(Object receiver, double value) {
      // Cell 4, type (Object, double)boolean; the double goes in as a primitive, so no boxing
      // happens on this path.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objDoubleToBoolType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, (Object)null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType objDoubleToBoolType() {
      Class[] parameters = new Class[]{Object.class, Double.TYPE};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   private static double[] toDoubleArray(Object receiver) {
      // Cell 5; the result is cast to double[] to match the declared return type, as invokeExact
      // requires.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objToDoubleArrayType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(5, (Object)null, error);
         }
      }

      try {
         return (double[])((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType objToDoubleArrayType() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(double[].class, parameters);
   }

   private static double[] toDoubleArrayInto(Object receiver, double[] dest) {
      // Cell 6, type (Object, double[])double[]; the array given by the caller is passed straight
      // to the target.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objDoubleArrayToDoubleArrayType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(6, (Object)null, error);
         }
      }

      try {
         return (double[])((CallSite)linked.get()).getTarget().invokeExact(receiver, dest);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType objDoubleArrayToDoubleArrayType() {
      Class[] parameters = new Class[]{Object.class, double[].class};
      return MethodType.methodType(double[].class, parameters);
   }

   private static int slotCount(Object receiver) {
      // Cell 7, type (Object)int; c(double) compares its result with that of indexOf.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objToIntType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(7, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static int indexOf(Object receiver, double value) {
      // Cell 8, type (Object, double)int.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objDoubleToIntType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(8, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(receiver, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType objDoubleToIntType() {
      Class[] parameters = new Class[]{Object.class, Double.TYPE};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static double unboxDouble(Object boxed) {
      // Cell 9; the Double argument is passed with the static type Object so that it matches
      // objToDoubleType.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objToDoubleType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(9, (Object)null, error);
         }
      }

      try {
         return (double)((CallSite)linked.get()).getTarget().invokeExact(boxed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static boolean containsValue(Object receiver, double value) {
      // Cell 10; containsItem and containsElement below have the same type but link separately in
      // cells 11 and 12.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objDoubleToBoolType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(10, (Object)null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static boolean containsItem(Object receiver, double value) {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objDoubleToBoolType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(11, (Object)null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static boolean containsElement(Object receiver, double value) {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objDoubleToBoolType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(12, (Object)null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static Double boxDouble(double value) {
      // Cell 13, type (double)Double; the cast on the result is part of the exact type match.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleToDoubleObjectType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(13, (Object)null, error);
         }
      }

      try {
         return (Double)((CallSite)linked.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType doubleToDoubleObjectType() {
      Class[] parameters = new Class[]{Double.TYPE};
      return MethodType.methodType(Double.class, parameters);
   }

   private static void sortValues(double[] values) {
      // Cell 14, type (double[])void; the invokeExact call has no cast because the site returns
      // void.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleArrayToVoidType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(14, (Object)null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(values);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType doubleArrayToVoidType() {
      Class[] parameters = new Class[]{double[].class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static int binarySearch(double[] values, double value) {
      // Cell 15, type (double[], double)int.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleArrayDoubleToIntType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(15, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(values, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType doubleArrayDoubleToIntType() {
      Class[] parameters = new Class[]{double[].class, Double.TYPE};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static void removeAt(Object receiver, int index) {
      // Cell 16, type (Object, int)void; the slot index is passed as a primitive int.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objIntToVoidType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(16, (Object)null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(receiver, index);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType objIntToVoidType() {
      Class[] parameters = new Class[]{Object.class, Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static double unboxValue(Object boxed) {
      // Cell 17, type (Object)double, linked apart from cell 9 even though the types are the same.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objToDoubleType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(17, (Object)null, error);
         }
      }

      try {
         return (double)((CallSite)linked.get()).getTarget().invokeExact(boxed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static void clear(Object receiver) {
      // Cell 18, type (Object)void.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoidType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(18, (Object)null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType objToVoidType() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static boolean applyProcedure(Object receiver, Object procedure) {
      // Cell 19, type (Object, Object)boolean, shared in shape with forEachValue in cell 21.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objObjToBoolType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(19, (Object)null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, procedure);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType objObjToBoolType() {
      Class[] parameters = new Class[]{Object.class, Object.class};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   private static int hashOf(double value) {
      // Cell 20, type (double)int; hashCode adds up its results.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(20);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleToIntType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(20, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType doubleToIntType() {
      Class[] parameters = new Class[]{Double.TYPE};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static boolean forEachValue(Object receiver, Object procedure) {
      // Cell 21; toString ignores its boolean result.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(21);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objObjToBoolType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(21, (Object)null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, procedure);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static StringBuilder appendTail(Object builder, Object text) {
      // Cell 22, type (Object, Object)StringBuilder; toString ignores the returned builder and
      // keeps using its own reference.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(22);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objObjToStringBuilderType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(22, (Object)null, error);
         }
      }

      try {
         return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, text);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType objObjToStringBuilderType() {
      Class[] parameters = new Class[]{Object.class, Object.class};
      return MethodType.methodType(StringBuilder.class, parameters);
   }

   private static String buildString(Object builder) {
      // Cell 23, type (Object)String.
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(23);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objToStringType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(23, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(builder);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType objToStringType() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Caches each linked call site (or the linkage error it raised) in its own slot.
   private static final class CallSiteLinker {
      /**
       * Holds 24 cells, one per index 0 to 23 used above; a null cell means that index has not
       * been linked yet.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(24);
      /**
       * Exactly one of value and error is set for cells filled by the helpers: the linked object
       * on success, or null with the error on failure.
       */
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs only into an empty cell, then the cell is read again, so threads
       * racing to link all use the first entry stored and drop their own.
       */
      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return (CallSiteLinker)cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call, so a link that failed once fails the same
       * way each time without retrying.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] must be the requested MethodType, because the linked target's type is
       * compared against it.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors, including BootstrapMethodError from bootstrapCallSite, pass through
            // unchanged; any other throwable is wrapped in BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Runs a bootstrap method and returns its result converted to the Class found in
       * arguments[2] instead of returning a call site.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first; otherwise it is
            // refused before it is ever invoked.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               // identity on the target class, called with invoke, casts or unboxes the
               // bootstrap's result to that class and throws if it does not fit.
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is; otherwise the error class follows the exception
       * type, and IncompatibleClassChangeError is used for any other type.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The original cause is kept when there is one; for a NoSuchMethodException with no
            // cause, the new NoSuchMethodError gets that exception itself as its cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast to T is erased and checks nothing, so the throwable leaves unchanged; the
         // RuntimeException return type lets callers write throw pass(t) so the compiler sees the
         // path end.
         throw (T)thrown;
      }
   }

}

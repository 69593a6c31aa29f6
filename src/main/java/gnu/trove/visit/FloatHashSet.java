/*
 * Implements a set of primitive float values on the open-addressing tables inherited from
 * TFloatHash: _set holds the values and _states marks each slot, with state 1 meaning occupied and
 * clear() resetting slots to 0. Bulk operations funnel into add, remove and contains. Scans such
 * as toArray, equals, hashCode, toString and writeExternal walk the state array from the last slot
 * down and touch only occupied slots. Small static helpers call method handles that are linked
 * lazily: each owns one cell in CallSiteCache, fills it on first use by running a bootstrap method
 * of this class, and afterwards reuses or rethrows what was stored. Serialization writes a version
 * byte, the parent state, size, load factor, no-entry value and then the elements, and
 * readExternal reads them back in that order.
 */
package gnu.trove.visit;

import gnu.trove.i.a.q$f;
import gnu.trove.i.a.k;
import gnu.trove.TFloatCollection;
import gnu.trove.impl.hash.TFloatHash;
import gnu.trove.iterator.TFloatIterator;
import gnu.trove.set.TFloatSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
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

public class FloatHashSet extends TFloatHash implements TFloatSet, Externalizable {
   /**
    * Constant long; writeExternal emits its own literal version byte 1 rather than reading this
    * field, and readExternal compares that byte.
    */
   static final long SERIAL_VERSION = 1L;

   /**
    * Leaves all sizing to the TFloatHash no-argument constructor.
    */
   public FloatHashSet() {
   }

   public FloatHashSet(int initialCapacity) {
      super(initialCapacity);
   }

   public FloatHashSet(int initialCapacity, float loadFactor) {
      super(initialCapacity, loadFactor);
   }

   public FloatHashSet(int initialCapacity, float loadFactor, float noEntryValue) {
      super(initialCapacity, loadFactor, noEntryValue);
      // Skipped for 0.0, which every slot of a newly allocated float array already holds.
      if (noEntryValue != 0.0F) {
         fillValues(this._set, noEntryValue);
      }

   }

   public FloatHashSet(Collection<? extends Float> collection) {
      // Sizes the table from the collection's size through the linked capacityFor helper, with 10
      // as its second argument, before adding; a null collection fails here with a
      // NullPointerException on size().
      this(capacityFor(collection.size(), 10));
      this.addAll(collection);
   }

   public FloatHashSet(TFloatCollection collection) {
      this(capacityForSet(collection.size(), 10));
      // Only another FloatHashSet has a load factor and no-entry value to inherit; any other
      // TFloatCollection keeps this set's defaults.
      if (collection instanceof FloatHashSet) {
         FloatHashSet hashset = (FloatHashSet)collection;
         this._loadFactor = hashset._loadFactor;
         this.no_entry_value = hashset.no_entry_value;
         if (this.no_entry_value != 0.0F) {
            // Skipped for 0.0, which a newly allocated float array already holds.
            fillCopiedValues(this._set, this.no_entry_value);
         }

         // Rebuilds the table for the copied load factor: scaleCapacity receives 10 divided by
         // that factor (0.5 gives 20.0), and its result is truncated to int for setUp.
         this.setUp((int)scaleCapacity(10.0F / this._loadFactor));
      }

      // Runs for every source type, so elements are added after any re-setup above, and duplicates
      // collapse through add.
      this.addAll(collection);
   }

   public FloatHashSet(float[] array) {
      this(capacityForArray(array.length, 10));
      this.addAll(array);
   }

   @Override
   public TFloatIterator iterator() {
      return new k(this, this);
   }

   @Override
   public float[] toArray() {
      // Sized to size(), one slot per occupied entry; filled from the highest table index down, so
      // element order follows reversed slot order, not insertion order.
      float[] result = new float[this.size()];
      float[] entries = this._set;
      byte[] states = this._states;
      int entryIndex = states.length;
      int arrayIndex = 0;

      while(entryIndex-- > 0) {
         // Only state 1 marks a live value; every other state is skipped.
         if (states[entryIndex] == 1) {
            result[arrayIndex++] = entries[entryIndex];
         }
      }

      return result;
   }

   @Override
   public float[] toArray(float[] dest) {
      // dest must hold at least size() elements or the write loop throws
      // ArrayIndexOutOfBoundsException; it is filled from index 0 in reversed slot order.
      float[] entries = this._set;
      byte[] states = this._states;
      int entryIndex = states.length;
      int arrayIndex = 0;

      while(entryIndex-- > 0) {
         if (states[entryIndex] == 1) {
            dest[arrayIndex++] = entries[entryIndex];
         }
      }

      // When dest is longer than the element count, the slot right after the last element receives
      // no_entry_value as an end marker; e.g. 3 elements in a length-5 array set dest[3] and leave
      // dest[4] untouched.
      if (dest.length > this._size) {
         dest[this._size] = this.no_entry_value;
      }

      return dest;
   }

   @Override
   public boolean add(float entry) {
      // insertKey reports a key that is already present with a negative index; then the set is
      // unchanged and no hook runs.
      int index = this.insertKey(entry);
      if (index < 0) {
         return false;
      } else {
         // The hook runs only on a real insertion and receives consumeFreeSlot as insertKey left
         // it.
         this.postInsertHook(this.consumeFreeSlot);
         return true;
      }
   }

   @Override
   public boolean remove(float entry) {
      // index returns a negative value when the key is absent, so removeAt is only called on an
      // occupied slot.
      int index = this.index(entry);
      if (index >= 0) {
         this.removeAt(index);
         return true;
      } else {
         return false;
      }
   }

   @Override
   public boolean containsAll(Collection<?> collection) {
      for(Object elem : collection) {
         // Any element that is not a Float, including null, makes the answer false at once; an
         // empty collection yields true.
         if (!(elem instanceof Float)) {
            return false;
         }

         // The Float is turned into a primitive by the linked unboxContains handle before the
         // primitive lookup.
         if (!this.contains(unboxContains((Float)elem))) {
            return false;
         }
      }

      return true;
   }

   @Override
   public boolean containsAll(TFloatCollection array) {
      // Stops at the first value this set lacks; an empty argument gives true.
      TFloatIterator iterator = array.iterator();

      while(iterator.hasNext()) {
         if (!this.contains(iterator.next())) {
            return false;
         }
      }

      return true;
   }

   @Override
   public boolean containsAll(float[] array) {
      // Scans the array from its end; any missing value ends the check with false.
      int i = array.length;

      while(i-- > 0) {
         if (!this.contains(array[i])) {
            return false;
         }
      }

      return true;
   }

   @Override
   public boolean addAll(Collection<? extends Float> collection) {
      boolean changed = false;
      Iterator<? extends Float> iter = collection.iterator();

      while(iter.hasNext()) {
         // unboxAdd turns each Float into a primitive; a null element reaches that handle
         // unchanged.
         float element = unboxAdd(iter.next());
         // changed becomes true if at least one element was new; values already present leave it
         // as it was.
         if (this.add(element)) {
            changed = true;
         }
      }

      return changed;
   }

   @Override
   public boolean addAll(TFloatCollection array) {
      boolean changed = false;
      TFloatIterator iter = array.iterator();

      while(iter.hasNext()) {
         float element = iter.next();
         if (this.add(element)) {
            changed = true;
         }
      }

      return changed;
   }

   @Override
   public boolean addAll(float[] array) {
      boolean changed = false;
      // Adds from the last array index down; a value repeated in the array is inserted once, and
      // its later copies report false.
      int i = array.length;

      while(i-- > 0) {
         if (this.add(array[i])) {
            changed = true;
         }
      }

      return changed;
   }

   @Override
   public boolean retainAll(Collection<?> collection) {
      boolean modified = false;
      TFloatIterator iter = this.iterator();

      while(iter.hasNext()) {
         // Each member is boxed through boxValue because Collection.contains works on objects;
         // removal goes through the iterator so the scan stays consistent while slots are freed.
         if (!collection.contains(boxValue(iter.next()))) {
            iter.remove();
            modified = true;
         }
      }

      return modified;
   }

   @Override
   public boolean retainAll(TFloatCollection array) {
      // Retaining against itself changes nothing, so this returns false without scanning.
      if (this == array) {
         return false;
      } else {
         boolean modified = false;
         TFloatIterator iter = this.iterator();

         while(iter.hasNext()) {
            if (!array.contains(iter.next())) {
               iter.remove();
               modified = true;
            }
         }

         return modified;
      }
   }

   @Override
   public boolean retainAll(float[] array) {
      boolean changed = false;
      // sorts the given array in place so that it can be binary-searched
      sortArray(array);
      float[] set = this._set;
      byte[] states = this._states;
      // The flag stays true for the whole scan and is reset afterwards; the loop holds the _set
      // and _states references read above, so those tables must stay in place while removeAt runs.
      this._autoCompactTemporaryDisable = true;
      int i = set.length;

      while(i-- > 0) {
         // A value is kept only when searchSorted returns a non-negative index for it in the
         // prepared array; any negative result removes that slot. Slots are visited from the
         // highest index down.
         if (states[i] == 1 && searchSorted(array, set[i]) < 0) {
            this.removeAt(i);
            changed = true;
         }
      }

      this._autoCompactTemporaryDisable = false;
      return changed;
   }

   @Override
   public boolean removeAll(Collection<?> collection) {
      boolean modified = false;
      Iterator<?> iter = collection.iterator();

      while(iter.hasNext()) {
         Object element = iter.next();
         // Non-Float elements, including null, are skipped rather than failing; a Float is unboxed
         // through unboxRemove first.
         if (element instanceof Float && this.remove(unboxRemove((Float)element))) {
            modified = true;
         }
      }

      return modified;
   }

   @Override
   public boolean removeAll(TFloatCollection array) {
      boolean modified = false;
      // Counts as modified if any single remove succeeded; values absent here are ignored.
      TFloatIterator iter = array.iterator();

      while(iter.hasNext()) {
         if (this.remove(iter.next())) {
            modified = true;
         }
      }

      return modified;
   }

   @Override
   public boolean removeAll(float[] array) {
      boolean changed = false;
      int i = array.length;

      while(i-- > 0) {
         if (this.remove(array[i])) {
            changed = true;
         }
      }

      return changed;
   }

   @Override
   public void clear() {
      // After the parent reset, every slot is rewritten to no_entry_value and state 0, so no stale
      // value or occupied mark survives.
      super.clear();
      float[] set = this._set;
      byte[] states = this._states;
      int i = set.length;

      while(i-- > 0) {
         set[i] = this.no_entry_value;
         states[i] = 0;
      }

   }

   @Override
   protected void rehash(int newCapacity) {
      int oldCapacity = this._set.length;
      float[] oldEntries = this._set;
      byte[] oldStates = this._states;
      // The old arrays stay in locals so their occupied slots can still be read after the fields
      // point at the new, all-free arrays.
      this._set = new float[newCapacity];
      this._states = new byte[newCapacity];
      int i = oldCapacity;

      while(i-- > 0) {
         if (oldStates[i] == 1) {
            float o = oldEntries[i];
            // Each value is reinserted through insertKey and so lands where its hash places it for
            // newCapacity, not at its old index.
            this.insertKey(o);
         }
      }

   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof TFloatSet)) {
         return false;
      } else {
         TFloatSet that = (TFloatSet)other;
         // Equal sizes plus every own member being found in the other set mean both hold the same
         // values, since a set has no duplicates.
         if (that.size() != this.size()) {
            return false;
         } else {
            int i = this._states.length;

            while(i-- > 0) {
               if (this._states[i] == 1 && !that.contains(this._set[i])) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   @Override
   public int hashCode() {
      // Sums hashOf over the elements, so the result does not depend on slot order; int addition
      // wraps on overflow.
      int hashcode = 0;
      int i = this._states.length;

      while(i-- > 0) {
         if (this._states[i] == 1) {
            hashcode += hashOf(this._set[i]);
         }
      }

      return hashcode;
   }

   @Override
   public String toString() {
      // The capacity is only a starting hint; e.g. 4 elements start the builder at 10 characters,
      // and it grows as needed.
      StringBuilder buf = new StringBuilder(this._size * 2 + 2);
      appendOpen(buf, q$f.decryptString(""));
      int i = this._states.length;
      // j counts elements written: a separator follows the k-th element only while k is below
      // _size, so with 3 elements separators come after the first and second only.
      int j = 1;

      while(i-- > 0) {
         if (this._states[i] == 1) {
            appendValue(buf, this._set[i]);
            if (j++ < this._size) {
               appendSeparator(buf, q$f.decryptString(""));
            }
         }
      }

      appendClose(buf, q$f.decryptString(""));
      return buildString(buf);
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // The leading byte is the stream version that readExternal compares against 1; the field
      // order here must match the reads there.
      out.writeByte(1);
      super.writeExternal(out);
      out.writeInt(this._size);
      out.writeFloat(this._loadFactor);
      out.writeFloat(this.no_entry_value);
      // Writes exactly _size floats, one per occupied slot, after the header fields.
      int i = this._states.length;

      while(i-- > 0) {
         if (this._states[i] == 1) {
            out.writeFloat(this._set[i]);
         }
      }

   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // Reads in the order writeExternal wrote: version, parent state, size, then, for version 1
      // or above, the load factor and no-entry value.
      byte version = in.readByte();
      super.readExternal(in);
      int size = in.readInt();
      if (version >= 1) {
         this._loadFactor = in.readFloat();
         this.no_entry_value = in.readFloat();
         if (this.no_entry_value != 0.0F) {
            fillLoaded(this._set, this.no_entry_value);
         }
      }

      // setUp prepares the table for size elements; each value is then re-added through add, which
      // places it by hash in the new table.
      this.setUp(size);

      while(size-- > 0) {
         float val = in.readFloat();
         this.add(val);
      }

   }

   // Bootstrap method: decodes the target descriptor with a key taken from the call-site name and binds it.
   private static Object linkCallSite(MethodHandles.Lookup caller, String wordSource, MethodType type, String args) {
      MethodHandle mh = null;
      int state = 0;
      Exception ex = null;

      // state becomes 2 before any work, so an exception caught below ends the loop after one
      // attempt and falls through to the BootstrapMethodError; success returns from inside the
      // loop.
      while(state == 0) {
         try {
            state = 2;
            int mix0 = 0;
            int mix1 = 0;
            int mix2 = 0;
            int mix3 = 0;
            int[] scrambledKey = new int[4];
            char[] keyChars = wordSource.toCharArray();
            // The call-site name supplies the key: its first eight chars are packed pairwise into
            // four ints, the higher-indexed char in the upper 16 bits. A name shorter than eight
            // chars throws here and ends in BootstrapMethodError.
            scrambledKey[0] = keyChars[1] << 16 | keyChars[0];
            scrambledKey[1] = keyChars[3] << 16 | keyChars[2];
            scrambledKey[2] = keyChars[5] << 16 | keyChars[4];
            scrambledKey[3] = keyChars[7] << 16 | keyChars[6];
            char[] chars = args.toCharArray();
            int argCount = chars.length;

            for(int i = 0; i < argCount; ++i) {
               // At the start of every block of eight chars, the four mixing words are stirred for
               // 48 more rounds. Each round adds shifted copies of the partner word plus the key
               // int chosen by j % 4 and j itself. The words carry over between blocks, so later
               // blocks depend on all earlier rounds.
               if (i % 8 == 0) {
                  for(int j = 0; j <= 47; ++j) {
                     mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (scrambledKey[j % 4] + j);
                     mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (scrambledKey[j % 4] + j);
                     mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (scrambledKey[j % 4] + j);
                     mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (scrambledKey[j % 4] + j);
                  }
               }

               // Each position in a block XORs its char with one mixing word in turn: even
               // positions use the upper 16 bits of mix0 or mix2, odd positions the low 16 bits of
               // mix1 or mix3, which the char cast keeps.
               switch(i % 8) {
               case 0:
                  chars[i] = (char)(mix0 >> 16 ^ chars[i]);
                  break;
               case 1:
                  chars[i] = (char)(mix1 ^ chars[i]);
                  break;
               case 2:
                  chars[i] = (char)(mix2 >> 16 ^ chars[i]);
                  break;
               case 3:
                  chars[i] = (char)(mix3 ^ chars[i]);
                  break;
               case 4:
                  chars[i] = (char)(mix0 >> 16 ^ chars[i]);
                  break;
               case 5:
                  chars[i] = (char)(mix1 ^ chars[i]);
                  break;
               case 6:
                  chars[i] = (char)(mix2 >> 16 ^ chars[i]);
                  break;
               case 7:
                  chars[i] = (char)(mix3 ^ chars[i]);
               }
            }

            // The decoded text has a fixed layout: chars[1] is the owner class name length, with
            // the name starting at index 2; the char after it is the method name length; the rest
            // is the descriptor. E.g. chars[1] = 5 puts the class at 2..6, the name length at 7,
            // and a 4-char name at 8..11, with the descriptor from 12.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            // A first char of 184 selects findStatic, any other value findVirtual; both parse the
            // descriptor with this class's class loader.
            switch(chars[0]) {
            case 184:
               mh = caller.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), FloatHashSet.class.getClassLoader()));
               break;
            default:
               mh = caller.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), FloatHashSet.class.getClassLoader()));
            }

            // asType adapts the found handle to the call-site type, which linkSite then checks for
            // an exact match; the ConstantCallSite fixes that target permanently.
            mh = mh.asType(type);
         } catch (Exception e) {
            ex = e;
            continue;
         }

         return new ConstantCallSite(mh);
      }

      throw new BootstrapMethodError();
   }

   /**
    * Calls the handle linked into cell 0 with the array and value. The first call links it, and a
    * LinkageError from linking is stored, so every later call rethrows that error instead of
    * retrying.
    */
   private static void fillValues(float[] array, float v) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(0);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(0, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", fillType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(0, null, error);
         }
      }

      try {
         // cs.get() throws a stored linkage error; any throwable from the target passes out
         // unchanged through rethrow, checked ones included.
         mh = ((CallSite)cs.get()).getTarget();
         mh.invokeExact(array, v);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   /**
    * Looks up, once, a static method of this class with the bootstrapType signature, which is the
    * signature linkCallSite has. Reflective failures become LinkageErrors through failure and are
    * cached in cell 1 like any other result.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache cs = CallSiteCache.cells.get(1);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(1, MethodHandles.lookup().findStatic(FloatHashSet.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException thrown) {
            cs = CallSiteCache.store(1, null, CallSiteCache.failure(thrown));
         } catch (LinkageError error) {
            cs = CallSiteCache.store(1, null, error);
         }
      }

      return (MethodHandle)cs.get();
   }

   /**
    * Lookup, name, call-site type and one String argument, returning Object: the argument list
    * that linkSite passes to the bootstrap.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
   }

   /**
    * (float[], float) returning void; shared by fillValues, fillCopiedValues and fillLoaded, whose
    * linked targets must match it exactly.
    */
   private static MethodType fillType() {
      return MethodType.methodType(Void.TYPE, new Class[]{float[].class, Float.TYPE});
   }

   /**
    * Same scheme as fillValues, cell 2; forwards the element count and default to the linked
    * handle, whose int result the Collection constructor uses as initial capacity.
    */
   private static int capacityFor(int size, int defaultCapacity) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(2);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(2, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", capacityType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(2, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (int)mh.invokeExact(size, defaultCapacity);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   /**
    * (int, int) returning int; shared by the three capacity helpers, each linking through its own
    * cell.
    */
   private static MethodType capacityType() {
      return MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Integer.TYPE});
   }

   /**
    * Same scheme, cell 3; its result sizes the TFloatCollection constructor.
    */
   private static int capacityForSet(int size, int defaultCapacity) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(3);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(3, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", capacityType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(3, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (int)mh.invokeExact(size, defaultCapacity);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   /**
    * Same scheme, cell 4; used only when a copied no-entry value is non-zero.
    */
   private static void fillCopiedValues(float[] array, float v) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(4);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(4, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", fillType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(4, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         mh.invokeExact(array, v);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   /**
    * Same scheme, cell 5, double to double; the caller truncates the result to int.
    */
   private static double scaleCapacity(double base) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(5);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(5, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", scaleType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(5, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (double)mh.invokeExact(base);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static MethodType scaleType() {
      return MethodType.methodType(Double.TYPE, new Class[]{Double.TYPE});
   }

   /**
    * Same scheme, cell 6; its result sizes the array constructor.
    */
   private static int capacityForArray(int size, int defaultCapacity) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(6);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(6, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", capacityType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(6, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (int)mh.invokeExact(size, defaultCapacity);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   /**
    * Same scheme, cell 7; what a null or non-Float argument does depends on the linked target.
    */
   private static float unboxContains(Object value) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(7);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(7, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", unboxType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(7, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (float)mh.invokeExact(value);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   /**
    * Object to float; used by the three unboxing helpers, each with its own cell so each call site
    * links separately.
    */
   private static MethodType unboxType() {
      return MethodType.methodType(Float.TYPE, new Class[]{Object.class});
   }

   /**
    * Same scheme, cell 8, used by addAll(Collection).
    */
   private static float unboxAdd(Object value) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(8);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(8, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", unboxType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(8, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (float)mh.invokeExact(value);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   /**
    * Same scheme, cell 9; produces the boxed Float that retainAll(Collection) hands to contains.
    */
   private static Float boxValue(float value) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(9);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(9, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", boxType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(9, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (Float)mh.invokeExact(value);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static MethodType boxType() {
      return MethodType.methodType(Float.class, new Class[]{Float.TYPE});
   }

   /**
    * Same scheme, cell 10; retainAll(float[]) runs it before any searchSorted call.
    */
   private static void sortArray(float[] array) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(10);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(10, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", sortType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(10, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         mh.invokeExact(array);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static MethodType sortType() {
      return MethodType.methodType(Void.TYPE, new Class[]{float[].class});
   }

   /**
    * Same scheme, cell 11; retainAll(float[]) treats any negative result as absent.
    */
   private static int searchSorted(float[] array, float key) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(11);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(11, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", searchType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(11, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (int)mh.invokeExact(array, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static MethodType searchType() {
      return MethodType.methodType(Integer.TYPE, new Class[]{float[].class, Float.TYPE});
   }

   /**
    * Same scheme, cell 12, used by removeAll(Collection).
    */
   private static float unboxRemove(Object value) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(12);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(12, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", unboxType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(12, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (float)mh.invokeExact(value);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   /**
    * Same scheme, cell 13; hashCode sums its results.
    */
   private static int hashOf(float value) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(13);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(13, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(13, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (int)mh.invokeExact(value);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static MethodType hashType() {
      return MethodType.methodType(Integer.TYPE, new Class[]{Float.TYPE});
   }

   /**
    * Same scheme, cell 14; the returned builder is not used by toString.
    */
   private static StringBuilder appendOpen(Object builder, Object text) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(14);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(14, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", appendTextType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(14, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (StringBuilder)mh.invokeExact(builder, text);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   /**
    * (Object, Object) returning StringBuilder; shared by the open, separator and close helpers.
    */
   private static MethodType appendTextType() {
      return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class});
   }

   /**
    * Same scheme, cell 15, called once per occupied slot.
    */
   private static StringBuilder appendValue(Object builder, float value) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(15);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(15, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", appendValueType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(15, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (StringBuilder)mh.invokeExact(builder, value);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static MethodType appendValueType() {
      return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Float.TYPE});
   }

   /**
    * Same scheme, cell 16, called between elements only.
    */
   private static StringBuilder appendSeparator(Object builder, Object text) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(16);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(16, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", appendTextType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(16, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (StringBuilder)mh.invokeExact(builder, text);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   /**
    * Same scheme, cell 17, called once after the element loop.
    */
   private static StringBuilder appendClose(Object builder, Object text) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(17);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(17, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", appendTextType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(17, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (StringBuilder)mh.invokeExact(builder, text);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   /**
    * Same scheme, cell 18; its String is what toString returns.
    */
   private static String buildString(Object builder) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(18);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(18, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", buildType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(18, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         return (String)mh.invokeExact(builder);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static MethodType buildType() {
      return MethodType.methodType(String.class, new Class[]{Object.class});
   }

   /**
    * Same scheme, cell 19, the last of the 20 cells; readExternal calls it only for a non-zero
    * no-entry value.
    */
   private static void fillLoaded(float[] array, float v) {
      MethodHandle mh = null;
      CallSiteCache cs = CallSiteCache.cells.get(19);
      if (cs == null) {
         try {
            cs = CallSiteCache.store(19, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", fillType(), ""), null);
         } catch (LinkageError error) {
            cs = CallSiteCache.store(19, null, error);
         }
      }

      try {
         mh = ((CallSite)cs.get()).getTarget();
         mh.invokeExact(array, v);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   // Holds each linked call site (or its linkage error) in a fixed slot, linked once.
   private static final class CallSiteCache {
      /**
       * One cell per helper, indexed 0 to 19; an empty cell means that site has not been linked
       * yet.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(20);
      /**
       * Holds the linked CallSite or MethodHandle; error is non-null only when linking failed, and
       * then value is null.
       */
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache store(int index, Object value, LinkageError error) {
         // compareAndSet fills only an empty cell, so when threads race the first stored entry
         // wins and every caller gets that same entry back, even one whose own link succeeded.
         cells.compareAndSet(index, null, new CallSiteCache(value, error));
         return cells.get(index);
      }

      Object get() {
         // Rethrows the stored linkage error on every call, so a failed link is never retried.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with (lookup, name, type, extra) and accepts only a CallSite whose
       * target type equals args[2], the requested type. Errors pass through as they are; any other
       * throwable is wrapped in BootstrapMethodError.
       */
      static Object linkSite(MethodHandle bsm, Object... args) {
         try {
            Object value = bsm.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return value;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap taking at least two parameters with a Lookup first; its result passes
       * through an identity handle for the class in args[2], which converts it to that type or
       * throws.
       */
      static Object constant(MethodHandle bsm, Object... args) {
         try {
            if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
               MethodHandle identity = MethodHandles.identity((Class<?>)args[2]);
               return identity.invoke(bsm.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Prefers a LinkageError already set as cause; otherwise picks the error type matching the
       * reflective exception, falling back to IncompatibleClassChangeError, and chains the
       * original cause or the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException source) {
         if (source.getCause() instanceof LinkageError) {
            return (LinkageError)source.getCause();
         } else {
            LinkageError e = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
               e = new IllegalAccessError(source.getMessage());
            }

            if (source instanceof NoSuchMethodException) {
               e = new NoSuchMethodError(source.getMessage());
            }

            if (source instanceof NoSuchFieldException) {
               e = new NoSuchFieldError(source.getMessage());
            }

            e.initCause(source.getCause() == null ? source : source.getCause());
            return e;
         }
      }

      /**
       * The unchecked cast to T lets any throwable, checked ones included, leave without being
       * declared. It always throws; the RuntimeException return type only lets callers write throw
       * rethrow(...) so the compiler sees the branch end.
       */
      static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
         Throwable ex = cause;
         throw (T) ex;
      }
   }
}

/*
 * Maps long keys to int values in open-addressed parallel arrays: keys in b, values in v, and a
 * state byte per slot in q_2, where 1 marks a filled slot. Puts and lookups go through the slot
 * finders c and t_, and this class then reads or writes only the value slot; the size count i and
 * slot bookkeeping are handled by the superclass. The array copies, the value and entry
 * procedures, equality, hashing and externalization all walk the slots from the highest index down
 * and skip every slot whose state is not 1. Helper calls such as unboxing, array filling and
 * hashing go through lazily linked call sites that CallSiteLinkage caches by index and bootstrap22
 * resolves.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.hi;
import gnu.trove.b.e;
import gnu.trove.d.Z;
import gnu.trove.f.S;
import gnu.trove.g.R;
import gnu.trove.g.X;
import gnu.trove.g.aa;
import gnu.trove.g_2;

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
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class hh extends gnu.trove.c.a.X implements S, Externalizable {
   static final long u = 1L;
   /**
    * Value for each slot, parallel to the key array b and the state array q_2. v[i] is meaningful
    * only while q_2[i] is 1; other slots hold the no-entry value d after clear or a removal.
    */
   protected transient int[] v;

   public hh() {
   }

   public hh(int initialCapacity) {
      super(initialCapacity);
   }

   public hh(int initialCapacity, float loadFactor) {
      super(initialCapacity, loadFactor);
   }

   public hh(int initialCapacity, float loadFactor, long noEntryKey, int noEntryValue) {
      super(initialCapacity, loadFactor, noEntryKey, noEntryValue);
   }

   /**
    * Capacity comes from sizeFor applied to both array lengths. Only the first minOf(keys.length,
    * values.length) pairs are inserted, so extra trailing keys or values are ignored. Each insert
    * goes through a(key, value), so a repeated key keeps the value of its last occurrence.
    */
   public hh(long[] keys, int[] values) {
      super(sizeFor(keys.length, values.length));
      int size = minOf(keys.length, values.length);

      for(int i = 0; i < size; ++i) {
         this.a(keys[i], values[i]);
      }

   }

   /**
    * When the source is another hh, its k_2, c and d are copied first and the arrays are refilled
    * and resized before any entry is added. For any other S, the plain capacity from map.size() is
    * used. Either way, every entry is then copied through a(S).
    */
   public hh(S map) {
      super(map.size());
      if (map instanceof hh) {
         hh hashmap = (hh)map;
         this.k_2 = hashmap.k_2;
         this.c = hashmap.c;
         this.d = hashmap.d;
         if (this.c != 0L) {
            fillLongs(this.b, this.c);
         }

         if (this.d != 0) {
            fillInts(this.v, this.d);
         }

         // The new capacity is the ceiling of 10 divided by k_2. For example, k_2 = 0.5 gives
         // ceil(20.0) = 20.
         this.b_((int)ceilOf(10.0F / this.k_2));
      }

      this.a(map);
   }

   @Override
   protected int b_(int initialCapacity) {
      // The superclass picks the real capacity, which may differ from the request. The value array
      // must match it exactly, because values are indexed by the same slot numbers as b and q_2.
      int capacity = super.b_(initialCapacity);
      this.v = new int[capacity];
      return capacity;
   }

   @Override
   protected void m_(int newCapacity) {
      // Keeps the old arrays, allocates fresh ones of newCapacity, and then reinserts every filled
      // old slot. c is relied on to store the key and mark the state in the new arrays, so only
      // the value is copied here. Slots that are free or marked in any other state are dropped, so
      // a rehash also discards them.
      int oldCapacity = this.b.length;
      long[] oldKeys = this.b;
      int[] oldVals = this.v;
      byte[] oldStates = this.q_2;
      this.b = new long[newCapacity];
      this.v = new int[newCapacity];
      this.q_2 = new byte[newCapacity];

      int i = oldCapacity;
      while(i-- > 0) {
         // Old slot positions mean nothing in the new arrays, so each key is placed again by c
         // rather than copied by index.
         if (oldStates[i] == 1) {
            int index = this.c(oldKeys[i]);
            this.v[index] = oldVals[i];
         }
      }

   }

   @Override
   public int a(long key, int value) {
      // Put that always overwrites. c returns a slot for the key, and b(key, value, index) decodes
      // whether the key was already there.
      int index = this.c(key);
      return this.b(key, value, index);
   }

   @Override
   public int b(long key, int value) {
      int index = this.c(key);
      // Put-if-absent. A negative index means the key already exists at slot -index - 1, so its
      // current value is returned and nothing is written. Otherwise the value is stored and d is
      // returned.
      return index < 0 ? this.v[-index - 1] : this.b(key, value, index);
   }

   /**
    * Stores value at the slot found by c. A negative index encodes an existing key; for example,
    * -4 means slot 3, and the old value there is returned. A non-negative index is a fresh slot:
    * the returned previous value is the no-entry value d, and b(e) is called once afterwards.
    */
   private int b(long key, int value, int index) {
      boolean isNewMapping = true;
      int previous = this.d;
      if (index < 0) {
         index = -index - 1;
         previous = this.v[index];
         isNewMapping = false;
      }

      this.v[index] = value;
      // Runs only for new keys, so overwriting an existing key never triggers the post-insert
      // call.
      if (isNewMapping) {
         this.b(this.e);
      }

      return previous;
   }

   @Override
   public void a(Map<? extends Long, ? extends Integer> map) {
      // d is given the incoming entry count before any insert.
      this.d(map.size());
      Iterator<? extends Map.Entry<? extends Long, ? extends Integer>> entries = map.entrySet().iterator();

      while(entries.hasNext()) {
         Map.Entry<? extends Long, ? extends Integer> entry = entries.next();
         // Each boxed key and value is unboxed through its linked helper before insertion. A null
         // key or value is passed straight to those helpers.
         this.a(unboxLong((Long)entry.getKey()), unboxInt((Integer)entry.getValue()));
      }

   }

   @Override
   public void a(S map) {
      this.d(map.size());
      Z iter = map.g();

      while(iter.hasNext()) {
         // The iterator must be advanced with c() before a() and dt_() read the current key and
         // value.
         iter.c();
         this.a(iter.a(), iter.dt_());
      }

   }

   @Override
   public int b(long key) {
      // t_ only looks up and never inserts. A negative result means the key is absent, and d is
      // returned, so a stored value equal to d cannot be told apart from a missing key here.
      int index = this.t_(key);
      return index < 0 ? this.d : this.v[index];
   }

   @Override
   public void clear() {
      // After the superclass resets its own state, every slot is refilled with the no-entry key c
      // and value d and marked with state 0.
      super.clear();
      fillLongRange(this.b, 0, this.b.length, this.c);
      fillIntRange(this.v, 0, this.v.length, this.d);
      fillByteRange(this.q_2, 0, this.q_2.length, (byte)0);
   }

   @Override
   public boolean isEmpty() {
      // True exactly when the count i is zero; no slots are scanned.
      return 0 == this.i;
   }

   @Override
   public int q_(long key) {
      // Remove: returns the removed value, or d when the key is absent, in which case nothing
      // changes.
      int prev = this.d;
      int index = this.t_(key);
      if (index >= 0) {
         prev = this.v[index];
         this.e_(index);
      }

      return prev;
   }

   @Override
   protected void e_(int index) {
      // The value slot is reset to d before the superclass clears the key's slot, so no stale
      // value stays behind in a freed slot.
      this.v[index] = this.d;
      super.e_(index);
   }

   @Override
   public gnu.trove.i.f c() {
      return new hj(this);
   }

   @Override
   public long[] dq_() {
      // Copies keys of filled slots into an array of length size(), walking from the last slot to
      // the first. The result order therefore follows descending slot index, not insertion order.
      long[] result = new long[this.size()];
      long[] keys = this.b;
      byte[] states = this.q_2;
      int i = keys.length;
      int j = 0;

      while(true) {
         if (i-- <= 0) {
            return result;
         }

         if (states[i] == 1) {
            result[j++] = keys[i];
         }
      }
   }

   @Override
   public long[] a(long[] dest) {
      // A dest that is too short is replaced with a new array of length size(). A longer dest is
      // reused and its elements from index size() onward are left untouched; for example, with a
      // length-5 dest and 3 entries, only dest[0..2] are written.
      int size = this.size();
      if (dest.length < size) {
         dest = new long[size];
      }

      long[] keys = this.b;
      byte[] states = this.q_2;
      int i = keys.length;
      int j = 0;

      while(true) {
         if (i-- <= 0) {
            return dest;
         }

         if (states[i] == 1) {
            dest[j++] = keys[i];
         }
      }
   }

   @Override
   public g_2 dr_() {
      return new ho(this);
   }

   @Override
   public int[] ds_() {
      // Same descending-slot walk as dq_, but over values, so the i-th value here belongs to the
      // i-th key returned by dq_ while the map is unchanged.
      int[] result = new int[this.size()];
      int[] values = this.v;
      byte[] states = this.q_2;
      int i = values.length;
      int j = 0;

      while(true) {
         if (i-- <= 0) {
            return result;
         }

         if (states[i] == 1) {
            result[j++] = values[i];
         }
      }
   }

   @Override
   public int[] a(int[] dest) {
      // Same rule as the key version: a short dest is replaced, and a long one keeps its elements
      // from index size() onward.
      int size = this.size();
      if (dest.length < size) {
         dest = new int[size];
      }

      int[] values = this.v;
      byte[] states = this.q_2;
      int i = values.length;
      int j = 0;

      while(true) {
         if (i-- <= 0) {
            return dest;
         }

         if (states[i] == 1) {
            dest[j++] = values[i];
         }
      }
   }

   @Override
   public boolean a(int val) {
      // Linear scan over every slot, so the cost grows with capacity rather than with size.
      // Returns on the first filled slot whose value equals val.
      byte[] states = this.q_2;
      int[] vals = this.v;
      int i = vals.length;

      do {
         if (i-- <= 0) {
            return false;
         }
      } while(states[i] != 1 || val != vals[i]);

      return true;
   }

   @Override
   public boolean r_(long key) {
      return this.a(key);
   }

   @Override
   public Z g() {
      return new hl(this, this);
   }

   @Override
   public boolean e_(aa procedure) {
      return this.a(procedure);
   }

   /**
    * Visits the values of filled slots from the last slot down. Stops and returns false as soon as
    * the procedure returns false; returns true if every call passed, and on an empty map.
    */
   @Override
   public boolean a(R procedure) {
      byte[] states = this.q_2;
      int[] values = this.v;
      int i = values.length;

      do {
         if (i-- <= 0) {
            return true;
         }
      } while(states[i] != 1 || procedure.a(values[i]));

      return false;
   }

   @Override
   public boolean a(X procedure) {
      // Like the value walk, but hands each filled slot's key and value together to the procedure,
      // with the same early stop on false.
      byte[] states = this.q_2;
      long[] keys = this.b;
      int[] values = this.v;
      int i = keys.length;

      do {
         if (i-- <= 0) {
            return true;
         }
      } while(states[i] != 1 || procedure.a(keys[i], values[i]));

      return false;
   }

   @Override
   public void a(e function) {
      // Replaces each stored value in place with the function's result. Keys and slot states are
      // never touched, so no rehash happens.
      byte[] states = this.q_2;
      int[] values = this.v;
      int i = values.length;

      while(i-- > 0) {
         if (states[i] == 1) {
            values[i] = function.a(values[i]);
         }
      }

   }

   @Override
   public boolean b(X procedure) {
      // Removes every filled slot whose entry the procedure rejects and reports whether anything
      // was removed. h() is called before the scan, and a(true) runs in the finally block, so the
      // pair stays matched even if the procedure throws partway.
      boolean modified = false;
      byte[] states = this.q_2;
      long[] keys = this.b;
      int[] values = this.v;
      this.h();

      try {
         int i = keys.length;
         while(i-- > 0) {
            if (states[i] == 1 && !procedure.a(keys[i], values[i])) {
               // Removal goes through e_, which resets the value to d as well as clearing the
               // slot.
               this.e_(i);
               modified = true;
            }
         }
      } finally {
         this.a(true);
      }

      return modified;
   }

   @Override
   public boolean s_(long key) {
      // Adds 1 to an existing value; false and no change when the key is absent.
      return this.c(key, 1);
   }

   @Override
   public boolean c(long key, int amount) {
      // Adjusts only existing keys and never inserts. The addition is plain int arithmetic, so it
      // wraps on overflow; for example, Integer.MAX_VALUE + 1 becomes Integer.MIN_VALUE.
      int index = this.t_(key);
      if (index < 0) {
         return false;
      } else {
         this.v[index] += amount;
         return true;
      }
   }

   @Override
   public int a(long key, int adjustAmount, int putAmount) {
      // Adjust-or-put: an existing key gets adjustAmount added, and a new key gets putAmount
      // stored. For example, with key 7 absent, a(7, 2, 5) stores and returns 5; calling it again
      // returns 5 + 2 = 7.
      int index = this.c(key);
      boolean isNewMapping = true;
      int newValue;
      if (index < 0) {
         index = -index - 1;
         this.v[index] += adjustAmount;
         newValue = this.v[index];
         isNewMapping = false;
      } else {
         this.v[index] = putAmount;
         newValue = putAmount;
      }

      byte previousState = this.q_2[index];
      // Only a fresh slot triggers the post-insert call, matching the plain put path.
      if (isNewMapping) {
         this.b(this.e);
      }

      return newValue;
   }

   @Override
   public boolean equals(Object other) {
      // Equal only to another S of the same size whose value for every key here matches. The size
      // check plus per-key checks mean the other map can hold no extra keys.
      if (!(other instanceof S)) {
         return false;
      } else {
         S that = (S)other;
         if (that.size() != this.size()) {
            return false;
         } else {
            int[] values = this.v;
            byte[] states = this.q_2;
            int this_no_entry_value = this.b();
            int that_no_entry_value = that.b();
            int i = values.length;

            while(i-- > 0) {
               if (states[i] == 1) {
                  int that_value = that.b(this.b[i]);
                  int this_value = values[i];
                  // Comparing values alone is not enough, because that.b returns its no-entry
                  // value for a missing key. The r_ check rejects a key the other map lacks even
                  // when this map stores a value equal to that no-entry value.
                  if (this_value != that_value || !that.r_(this.b[i])) {
                     return false;
                  }
               }
            }

            return true;
         }
      }
   }

   @Override
   public int hashCode() {
      // Sums hashLong(key) ^ hashInt(value) over filled slots. Addition is order-independent, so
      // two equal maps with different capacities or slot layouts hash the same; the sum wraps on
      // int overflow.
      int hashcode = 0;
      byte[] states = this.q_2;
      int i = this.v.length;

      while(i-- > 0) {
         if (states[i] == 1) {
            hashcode += hashLong(this.b[i]) ^ hashInt(this.v[i]);
         }
      }

      return hashcode;
   }

   @Override
   public String toString() {
      // The buffer starts with a prefix string, gets its entries appended by a hi built over this
      // map and buf, and is closed with a suffix through appendTo before being converted.
      StringBuilder buf = new StringBuilder(bX$dz.y(""));
      this.a(new hi(this, buf));
      appendTo(buf, bX$dz.y(""));
      return toStringOf(buf);
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // Writes a leading byte 0, the superclass's data, the count i, and then one long key and one
      // int value per filled slot in descending slot order. readExternal consumes exactly this
      // sequence.
      out.writeByte(0);
      super.writeExternal(out);
      out.writeInt(this.i);
      int i = this.q_2.length;

      while(i-- > 0) {
         if (this.q_2[i] == 1) {
            out.writeLong(this.b[i]);
            out.writeInt(this.v[i]);
         }
      }

   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // The leading byte is read and discarded; it must still be consumed to keep the stream
      // aligned with writeExternal.
      in.readByte();
      super.readExternal(in);
      int size = in.readInt();
      // Sizes fresh arrays for the stored count before inserting. Each pair is then inserted
      // through a(key, value), so slot positions are recomputed rather than restored.
      this.b_(size);

      while(size-- > 0) {
         long key = in.readLong();
         int val = in.readInt();
         this.a(key, val);
      }

   }

   /**
    * These static accessors return the fields c, i or d of the given map for use outside this
    * class body. Several of them return the same field.
    */
   static long access$100(hh map) {
      return map.c;
   }

   static int access$200(hh map) {
      return map.i;
   }

   static int access$300(hh map) {
      return map.i;
   }

   static int access$400(hh map) {
      return map.d;
   }

   static int access$500(hh map) {
      return map.d;
   }

   static int access$600(hh map) {
      return map.i;
   }

   static int access$700(hh map) {
      return map.i;
   }

   // Decodes the packed target (owner, name, descriptor) from loadName with a key taken from invokedName.
   private static Object bootstrap22(MethodHandles.Lookup caller, String invokedName, MethodType invokedType, String loadName) {
      // begin is cleared on the first pass, so the loop body runs once. Any exception is caught
      // and the method ends in a BootstrapMethodError, which carries no cause.
      MethodHandle target = null;
      boolean begin = true;
      Exception exception = null;

      do {
         try {
            begin = false;
            int key = 0;
            Object loaded = null;
            int key0 = 0;
            int key1 = 0;
            int key2 = 0;
            int key3 = 0;
            int[] subKeys = new int[4];
            char[] loadChars = invokedName.toCharArray();
            // Packs pairs of characters of invokedName into four 32-bit subkeys, with the second
            // character in the high half. For example, chars 0x0061 and 0x0062 give 0x00620061.
            // invokedName must have at least eight characters, or the index error ends in
            // BootstrapMethodError.
            subKeys[0] = loadChars[1] << 16 | loadChars[0];
            subKeys[1] = loadChars[3] << 16 | loadChars[2];
            subKeys[2] = loadChars[5] << 16 | loadChars[4];
            subKeys[3] = loadChars[7] << 16 | loadChars[6];
            char[] chars = loadName.toCharArray();
            int round = chars.length;

            int sk;
            for(sk = 0; sk < round; ++sk) {
               // At the start of every block of eight characters, the four running keys are mixed
               // further through 48 rounds. Their state carries over between blocks, so each block
               // is XORed with different key material.
               if (sk % 8 == 0) {
                  for(int r = 0; r <= 47; ++r) {
                     key1 += key0 + ((key0 << 6 ^ key0 >> 8) + subKeys[r % 4] + r);
                     key0 += key1 + ((key1 << 6 ^ key1 >> 8) + subKeys[r % 4] + r);
                     key3 += key2 + ((key2 << 6 ^ key2 >> 8) + subKeys[r % 4] + r);
                     key2 += key3 + ((key3 << 6 ^ key3 >> 8) + subKeys[r % 4] + r);
                  }
               }

               // Positions 0 and 4 of each block use the high 16 bits of key0, 2 and 6 the high 16
               // bits of key2, and 1, 5, 3 and 7 the low 16 bits of key1 or key3, since the char
               // cast keeps only the low 16 bits.
               switch(sk % 8) {
               case 0:
                  chars[sk] = (char)(chars[sk] ^ key0 >> 16);
                  break;
               case 1:
                  chars[sk] = (char)(chars[sk] ^ key1);
                  break;
               case 2:
                  chars[sk] = (char)(chars[sk] ^ key2 >> 16);
                  break;
               case 3:
                  chars[sk] = (char)(chars[sk] ^ key3);
                  break;
               case 4:
                  chars[sk] = (char)(chars[sk] ^ key0 >> 16);
                  break;
               case 5:
                  chars[sk] = (char)(chars[sk] ^ key1);
                  break;
               case 6:
                  chars[sk] = (char)(chars[sk] ^ key2 >> 16);
                  break;
               case 7:
                  chars[sk] = (char)(chars[sk] ^ key3);
               }
            }

            MethodHandles.Lookup lookup = caller;
            // The decoded array is read as a layout: chars[0] is a kind tag, and chars[1] is the
            // class-name length n, with the name at 2..n+1. chars[n+2] is the method-name length
            // m, with the name starting at n+3, and the rest is the method descriptor. For
            // example, n = 3 and m = 2 put the class at 2..4, m at 5, the name at 6..7, and the
            // descriptor from 8.
            Class<?> declaringClass = Class.forName(new String(chars, 2, chars[1]));
            // One tag value selects a static method lookup; any other tag resolves a virtual
            // method on the decoded class.
            switch(chars[0]) {
            case '\u00b8':
               target = lookup.findStatic(declaringClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), hh.class.getClassLoader()));
               break;
            default:
               target = lookup.findVirtual(declaringClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), hh.class.getClassLoader()));
            }

            // asType adapts the found handle to the exact type the call site requested. A
            // ConstantCallSite fixes that target for good.
            return new ConstantCallSite(target.asType(invokedType));
         } catch (Exception caught) {
            exception = caught;
         }
      } while(begin);

      throw new BootstrapMethodError();
   }

   private static int sizeFor(int keysSize, int valuesSize) {
      // Cell 0 caches this site. On first use it is linked through bootstrapHandle with the (int,
      // int) -> int type, and a LinkageError is cached in the same cell so later calls rethrow it
      // instead of relinking. invokeExact needs the argument types and the int cast to match that
      // type exactly; any other Throwable from the target is rethrown unchanged through pass.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intsToInt(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linkage.get()).getTarget().invokeExact(keysSize, valuesSize);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle: a static method of hh looked up with the signature
      // from bootstrapType. Reflective failures are converted into a LinkageError through failure
      // before being cached.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(hh.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linkage = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType bootstrapType() {
      // Matches the bootstrap22 parameter list (Lookup, String, MethodType, String) with an Object
      // result.
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType intsToInt() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Integer.TYPE};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static int minOf(int left, int right) {
      // Cell 2, same lazy-link pattern as sizeFor and the same (int, int) -> int type.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intsToInt(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linkage.get()).getTarget().invokeExact(left, right);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static void fillLongs(long[] array, long value) {
      // Cell 3, linked as (long[], long) -> void. There is no return value, so the invokeExact
      // call is used as a statement.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longArrayLongToVoid(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         ((CallSite)linkage.get()).getTarget().invokeExact(array, value);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType longArrayLongToVoid() {
      Class<?>[] parameters = new Class<?>[]{long[].class, Long.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static void fillInts(int[] array, int value) {
      // Cell 4, linked as (int[], int) -> void.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArrayIntToVoid(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         ((CallSite)linkage.get()).getTarget().invokeExact(array, value);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType intArrayIntToVoid() {
      Class<?>[] parameters = new Class<?>[]{int[].class, Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static double ceilOf(double value) {
      // Cell 5, linked as double -> double. The double cast on the result is required for the
      // invokeExact type to match.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleToDouble(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(5, (Object)null, error);
         }
      }

      try {
         return (double)((CallSite)linkage.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType doubleToDouble() {
      Class<?>[] parameters = new Class<?>[]{Double.TYPE};
      return MethodType.methodType(Double.TYPE, parameters);
   }

   private static long unboxLong(Object boxed) {
      // Cell 6, linked as Object -> long. The argument is declared Object so the call site type
      // matches the linked type exactly.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(6);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLong(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(6, (Object)null, error);
         }
      }

      try {
         return (long)((CallSite)linkage.get()).getTarget().invokeExact(boxed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType objectToLong() {
      Class<?>[] parameters = new Class<?>[]{Object.class};
      return MethodType.methodType(Long.TYPE, parameters);
   }

   private static int unboxInt(Object boxed) {
      // Cell 7, linked as Object -> int.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(7);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(7, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linkage.get()).getTarget().invokeExact(boxed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType objectToInt() {
      Class<?>[] parameters = new Class<?>[]{Object.class};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static void fillLongRange(long[] array, int first, int limit, long value) {
      // Cell 8, linked as (long[], int, int, long) -> void, with the range passed as a first index
      // and a limit.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(8);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longRangeToVoid(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(8, (Object)null, error);
         }
      }

      try {
         ((CallSite)linkage.get()).getTarget().invokeExact(array, first, limit, value);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType longRangeToVoid() {
      Class<?>[] parameters = new Class<?>[]{long[].class, Integer.TYPE, Integer.TYPE, Long.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static void fillIntRange(int[] array, int first, int limit, int value) {
      // Cell 9, linked as (int[], int, int, int) -> void.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(9);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intRangeToVoid(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(9, (Object)null, error);
         }
      }

      try {
         ((CallSite)linkage.get()).getTarget().invokeExact(array, first, limit, value);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType intRangeToVoid() {
      Class<?>[] parameters = new Class<?>[]{int[].class, Integer.TYPE, Integer.TYPE, Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static void fillByteRange(byte[] array, int first, int limit, byte value) {
      // Cell 10, linked as (byte[], int, int, byte) -> void. Callers must pass a byte, as clear
      // does with its cast, to keep the exact type.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(10);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", byteRangeToVoid(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(10, (Object)null, error);
         }
      }

      try {
         ((CallSite)linkage.get()).getTarget().invokeExact(array, first, limit, value);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType byteRangeToVoid() {
      Class<?>[] parameters = new Class<?>[]{byte[].class, Integer.TYPE, Integer.TYPE, Byte.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static int hashLong(long value) {
      // Cell 11, linked as long -> int.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(11);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToInt(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(11, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linkage.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType longToInt() {
      Class<?>[] parameters = new Class<?>[]{Long.TYPE};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static int hashInt(int value) {
      // Cell 12, linked as int -> int.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(12);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInt(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(12, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linkage.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType intToInt() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static StringBuilder appendTo(Object builder, Object suffix) {
      // Cell 13, linked as (Object, Object) -> StringBuilder. toString ignores the returned
      // builder and keeps using its own buf.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(13);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToStringBuilder(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(13, (Object)null, error);
         }
      }

      try {
         return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(builder, suffix);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType objectsToStringBuilder() {
      Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
      return MethodType.methodType(StringBuilder.class, parameters);
   }

   private static String toStringOf(Object builder) {
      // Cell 14, linked as Object -> String.
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(14);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(14, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(builder);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType objectToString() {
      Class<?>[] parameters = new Class<?>[]{Object.class};
      return MethodType.methodType(String.class, parameters);
   }

   // One lazily linked call site (or its linkage error) per cell.
   private static final class CallSiteLinkage {
      /**
       * Holds 15 cells, and each index from 0 to 14 is claimed by exactly one helper above. A null
       * cell means not yet linked.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(15);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first value stored for a cell is kept, because compareAndSet succeeds only
       * against null. Re-reading the cell makes racing threads share that winner, even one that
       * lost with a different result.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (CallSiteLinkage)null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown on every use, so a site that failed to link never retries.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with the given arguments, where args[2] is the requested MethodType.
       * The result must be a CallSite whose target type equals that MethodType, or linking fails.
       * Errors pass through as they are, and other throwables are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle lookupMethod, Object... args) {
         try {
            Object callSite = lookupMethod.invokeWithArguments(args);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
               }

               return callSite;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle lookupMethod, Object... args) {
         try {
            // Accepts only a bootstrap whose first parameter is a Lookup and that takes at least
            // two parameters. Its result is passed through an identity handle for the class in
            // args[2], which converts it to that type.
            if (lookupMethod.type().parameterCount() >= 2 && lookupMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
               MethodHandle identity = MethodHandles.identity((Class<?>)args[2]);
               return identity.invoke(lookupMethod.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception) {
         // A LinkageError cause is returned as it is. Otherwise the exception is mapped by kind,
         // defaulting to IncompatibleClassChangeError; later checks override earlier ones, and the
         // cause chain is kept.
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
         // The unchecked cast to T is erased, so any Throwable, checked or not, is rethrown
         // unchanged without wrapping. The RuntimeException return type lets callers write throw
         // pass(...) so the compiler sees the path end.
         throw (T)exception;
      }
   }
}

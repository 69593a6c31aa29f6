/*
 * Implements the TLongSet interface over a table object held in field b. Queries and removals
 * either scan the table's parallel arrays b.b (long values) and b.q_2 (slot states, where 1 marks
 * a slot this code treats as occupied), or go through private site methods. Each site method links
 * its target lazily on first use: it asks a bootstrap handle for a CallSite, caches the result or
 * the LinkageError in a per-index cell of Linkage$, and then calls the target with invokeExact. QU
 * has the bootstrap shape built by type$0; it rebuilds a class name, member name and descriptor
 * from an encoded string and binds a constant call site. Adding elements is refused, while
 * removal, retention and clearing act on the shared table.
 */
package gnu.trove.f.b;

import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.TLongSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class gI implements TLongSet {

	/**
	 * The table that every operation reads or passes on; b.b and b.q_2 are read as same-index
	 * pairs, so slot i holds a member only when q_2[i] is 1.
	 */
	final gG b;


	/**
	 * Stores the given table reference as is, so later changes made through the table and through
	 * this set are seen by both.
	 */
	protected gI(gG table) {
		this.b = table;
	}


	@Override
	public TLongIterator iterator() {
		// retainAll(Collection) and retainAll(TLongCollection) depend on this iterator's remove()
		// to drop the element last returned by next().
		return new gL(b, b);
	}


	@Override
	public long getNoEntryValue() {
		// Delegates to the table through call cell 0; the (Object)long type from type$1 must match
		// the bound target exactly.
		return site$0(b);
	}


	@Override
	public int size() {
		return site$1(b);
	}


	@Override
	public boolean isEmpty() {
		// Uses its own cell (3), separate from size() (cell 2), though both share the (Object)int
		// type; empty means the returned count is exactly 0.
		return 0==site$2(b);
	}


	@Override
	public boolean contains(long entry) {
		// contains and each containsAll variant use separate cells (4, 10, 11, 12) with the same
		// (Object,long)boolean type, so each is linked on its own first use.
		return site$3(b, entry);
	}


	@Override
	public long[] toArray() {
		return site$4(b);
	}


	@Override
	public long[] toArray(long[] dest) {
		// The caller's array goes to the target unchanged; whether it is filled or replaced is
		// decided there.
		return site$5(b, dest);
	}


    @Override
    public boolean add(long entry) {
        // Adding is always refused, whatever the argument, so through this type the set can only
        // stay the same size or shrink.
        throw new UnsupportedOperationException();
    }


    @Override
	public boolean remove(long entry) {
		// Returns true when the char returned for the table alone differs from the char returned
		// by the call taking entry; site$6 is evaluated first because Java evaluates left to
		// right.
		return site$6(b)!=site$7(b, entry);
	}


    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty collection gives true; the loop stops at the first miss.
        for (Object element : collection) {
            // Any element that is not a Long, including null, makes the result false at once
            // rather than being skipped.
            if (element instanceof Long) {
                // Unboxes through its own call cell (9) before the lookup through cell 10.
                long ele = site$8((Long) element);
                if (!site$9(b, ele)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean containsAll(TLongCollection collection) {
        // Walks the other collection's iterator and stops at the first value not found; an empty
        // collection yields true.
        TLongIterator iter = collection.iterator();
        while (iter.hasNext()) {
            if (!site$10(b, iter.next())) {
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean containsAll(long[] array) {
        // Duplicate values in the array are checked again and do not change the result; an empty
        // array yields true.
        for (long element : array) {
            if (site$11(b, element)) {
                continue;
            }
            return false;
        }
        return true;
    }


    @Override
    public boolean addAll(Collection<? extends Long> collection) {
        // Each addAll variant throws before reading its argument, so even an empty or null
        // argument raises UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean addAll(TLongCollection collection) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean addAll(long[] array) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean retainAll(Collection<?> collection) {
        // Set only when at least one element is dropped, so retaining against a superset returns
        // false.
        boolean modified = false;
        TLongIterator iter = iterator();
        while (iter.hasNext()) {
            // Each primitive is boxed to a Long through cell 13 so that a collection holding Long
            // objects can match it with equals.
            if (!collection.contains( site$12(iter.next()) )) {
                // Removing through the iterator, not through remove(long), keeps the ongoing
                // traversal consistent with the table.
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }


    @Override
    public boolean retainAll(TLongCollection collection) {
        // Retaining against itself can change nothing, so it returns false without iterating and
        // removing while the same set is being queried.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        TLongIterator iter = iterator();
        while (iter.hasNext()) {
            if (!collection.contains(iter.next())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }


    @Override
    public boolean retainAll(long[] array) {
        boolean changed = false;
        // site$13 is applied to the array before any lookup; site$14 then reads the array in that
        // state, so the two calls must stay in this order.
        site$13(array);
        // Both arrays are read once into locals before the loop, so the loop walks the arrays as
        // they were at that moment.
        long[] set = b.b;
        byte[] states = b.q_2;

        // Walks slots from the last index down to 0; for a table length of 8 it visits 7, 6, …, 0.
        for (int i = set.length; i-->0;) {
            // Only occupied slots (state 1) are tested, and a negative site$14 result is taken as
            // absent. Example: with array {3, 1} and members 1 and 2, the slot holding 2 gives a
            // negative result and is passed on.
            if (states[i] == 1 && ( site$14(array, set[i]) < 0 )) {
            	// Called with the slot index rather than the value, so the table is changed at
            	// that exact position.
            	site$15(b, i);
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changed = false;
        // Unlike containsAll(Collection), elements that are not Long, including null, are ignored
        // here rather than ending the loop.
        for (Object obj : collection) {
            if (obj instanceof Long) {
                // Each removal goes through remove(long), so a value listed twice succeeds at most
                // once and the second attempt leaves changed as it was.
                if (remove(site$16((Long) obj))) {
                    changed = true;
                }
            }
        }
        return changed;
    }


    @Override
    public boolean removeAll(TLongCollection collection) {
        // Removing a set from itself empties it; the shortcut also avoids iterating the same set
        // that is being changed.
        if (this == collection) {
            clear();
            // Returns true even when the set was already empty before clear().
            return true;
        }
        boolean changed = false;
        TLongIterator iter = collection.iterator();
        while (iter.hasNext()) {
            if (remove(iter.next())) {
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public boolean removeAll(long[] array) {
        boolean changed = false;
        // Walks the array from its end; duplicates are harmless because a second remove of the
        // same value returns false.
        for(int i=array.length;i-->0;) {
            if (remove(array[i])) {
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public void clear() {
    	// Delegates through cell 18 with a (Object)void type, so nothing is returned.
    	site$17(b);
    }


    @Override
	public boolean forEach(TLongProcedure procedure) {
		// The procedure is passed as a plain Object to match the (Object,Object)boolean type; the
		// boolean comes straight from the target.
		return site$18(b, procedure);
	}


    @Override
    public boolean equals(Object object) {
        // Accepts any TLongSet implementation; null and non-TLongSet objects give false.
        if (!( object instanceof TLongSet )) {
            return false;
        }
        TLongSet that = (TLongSet)object;
        // Equal sizes plus every member of this set being contained in the other prove equality
        // for sets, so only one direction is scanned.
        if (that.size() != this.size()) {
            return false;
        }
        // Scans every slot and checks only those in state 1; the first member missing from the
        // other set ends with false.
        for (int i=b.q_2.length;i-->0;) {
        	if (b.q_2[i] == 1) {
        		if (!that.contains(b.b[i])) {
        			return false;
        		}
        	}
        }
        return true;
    }


    @Override
    public int hashCode() {
        int hashcode = 0;
        // Sums a per-value hash over occupied slots; addition does not depend on order, so equal
        // sets give equal sums whatever their slot layout.
        for (int i = b.q_2.length; i-->0;) {
        	if (b.q_2[i] == 1) {
        		// Overflow wraps in int arithmetic, which keeps the sum well defined for any
        		// number of members.
        		hashcode += site$19(b.b[i]);
        	}
        }
        return hashcode;
    }


    @Override
    public String toString() {
        // The builder starts with the value from bX$dz.y and is shared with the gJ callback below,
        // so gJ writes into this same buffer.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        // The boolean returned by the traversal is not used; the text comes only from what the
        // callback appended.
        site$20(b, new gJ(this, buf));
        // A second bX$dz.y value is appended after the traversal, then site$22 turns the builder
        // into the result.
        site$21(buf, bX$dz.y(""));
        return site$22(buf);
    }

    // Decodes owner class, method name and descriptor from the encoded string and binds a constant call site to it.
    private static Object QU(java.lang.invoke.MethodHandles.Lookup lookup,String sharedKey,java.lang.invoke.MethodType type,String constantPoolString) {
      MethodHandle handle = null;
      Exception error = null;
      try {
        // Packs the first eight chars of sharedKey into four ints, high char shifted left 16 bits;
        // a key shorter than eight chars throws, and that is turned into BootstrapMethodError
        // below.
        int[] key = new int[4];
        char[] keyChars = sharedKey.toCharArray();
        key[0] = keyChars[1] << 16 | keyChars[0];
        key[1] = keyChars[3] << 16 | keyChars[2];
        key[2] = keyChars[5] << 16 | keyChars[4];
        key[3] = keyChars[7] << 16 | keyChars[6];
        // The encoded string is decoded in place in this char array.
        char[] chars = constantPoolString.toCharArray();
        int range = chars.length;

        int s0 = 0;
        int s1 = 0;
        int s2 = 0;
        int s3 = 0;
        for (int i = 0; i < range; i++) {
          // Every eight chars the four state ints are advanced by 48 more mixing rounds; the state
          // is never reset, so each block depends on all blocks before it.
          if (i % 8 == 0)
            for (int j = 0; j <= 47; j++) {
              s1 += s0 + ((s0 << 6) ^ (s0 >> 8)) + (key[j % 4] + j);
              s0 += s1 + ((s1 << 6) ^ (s1 >> 8)) + (key[j % 4] + j);
              s3 += s2 + ((s2 << 6) ^ (s2 >> 8)) + (key[j % 4] + j);
              s2 += s3 + ((s3 << 6) ^ (s3 >> 8)) + (key[j % 4] + j);
            }
          // Each position in a block of eight is XORed with one state int chosen by i % 8, using
          // the high 16 bits of s0 and s2 or the low 16 bits of s1 and s3.
          switch (i % 8) {
          case 0: chars[i] ^= (char) (s0 >> 16); break;
          case 1: chars[i] ^= (char) s1; break;
          case 2: chars[i] ^= (char) (s2 >> 16); break;
          case 3: chars[i] ^= (char) s3; break;
          case 4: chars[i] ^= (char) (s0 >> 16); break;
          case 5: chars[i] ^= (char) s1; break;
          case 6: chars[i] ^= (char) (s2 >> 16); break;
          case 7: chars[i] ^= (char) s3; break;
          }
        }
        // Decoded layout: chars[0] selects the lookup, chars[1] is the class-name length, and the
        // class name starts at index 2.
        Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));
        handle = null;
        // The method name length is at index chars[1] + 2 and the name follows; the descriptor is
        // the rest. Example: with chars[1] = 5 the class name fills 2–6, chars[7] holds the name
        // length L, the name fills 8 to 7 + L, and the descriptor starts at 8 + L.
        switch(chars[0]) {
          case 184:
            // When the selector char is 184 a static method is looked up; any other value looks up
            // a virtual method on the class.
            handle = lookup.findStatic(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), gI.class.getClassLoader()));
            break;

          default:
            handle = lookup.findVirtual(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), gI.class.getClassLoader()));
        }
        // Adapts the found handle to the call site's requested type, so the caller's signature
        // must be convertible from the target's.
        handle = handle.asType(type);
      }
      catch(Exception exception) {
        error = exception;
        Exception theError = error;
        // Any failure in decoding, class loading or lookup ends here as a BootstrapMethodError
        // with no cause attached.
        throw new BootstrapMethodError();
      }
      // A constant call site binds its target once; later calls through it never relink.
      return new ConstantCallSite(handle);
    }


    private static long site$0(Object object0) {
      MethodHandle handle;
      // Cell 0 caches this call site; a null cell means no thread has linked it yet.
      Linkage$ first = Linkage$.cells.get(0);
      if (first == null) {
        try {
          // Runs the bootstrap with the lookup, the requested type and two string arguments; keep
          // stores the result only if no other thread stored one first, and returns whichever was
          // stored.
          first = Linkage$.keep(0,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);
        }
        catch (LinkageError error) {
          // A linkage failure is cached too, so every later call rethrows the same error instead
          // of trying to link again.
          first = Linkage$.keep(0,null,error);
        }
      }
      try {
        // get() rethrows a cached LinkageError, which then passes through the catch below
        // unchanged.
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        // The cast to long is needed so invokeExact sees the exact (Object)long type that
        // Linkage$.site checked; any Throwable from the target is rethrown unchanged by pass.
        return (long) handle.invokeExact(object0);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodHandle handle$0() {
      // Cell 1 holds the bootstrap handle that all call sites in this class share.
      Linkage$ result = Linkage$.cells.get(1);
      if (result == null) {
        try {
          // Finds a static method of gI whose type, from type$0, is (Lookup, String, MethodType,
          // String)Object.
          MethodHandle method = MethodHandles.lookup().findStatic(gI.class,"",type$0());
          result = Linkage$.keep(1,method,null);
        }
        catch(ReflectiveOperationException e) {
          // Reflective lookup failures are turned into the matching LinkageError and cached, so
          // later calls fail the same way.
          result = Linkage$.keep(1,null,Linkage$.failure(e));
        }
        catch(LinkageError e) {
          result = Linkage$.keep(1,null,e);
        }
      }
      // Returns the cached handle or rethrows the cached error.
      return (MethodHandle) result.get();
    }

    /**
     * Bootstrap type: takes a Lookup, a String, a MethodType and a String, and returns Object.
     */
    private static MethodType type$0() {
      Class<?>[] vector = {MethodHandles.Lookup.class,String.class,MethodType.class,String.class};
      return MethodType.methodType(Object.class,vector);
    }

    /**
     * Call type (Object)long, shared by site$0, site$8 and site$16.
     */
    private static MethodType type$1() {
      Class<?>[] vector = {Object.class};
      return MethodType.methodType(long.class,vector);
    }


    /**
     * Same pattern as site$0 with cell 2 and the (Object)int type.
     */
    private static int site$1(Object object0) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(2);
      if (first == null) {
        try {
          first = Linkage$.keep(2,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(2,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (int) handle.invokeExact(object0);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$2() {
      Class<?>[] vector = {Object.class};
      return MethodType.methodType(int.class,vector);
    }


    /**
     * Same (Object)int type as site$1 but its own cell 3, so it is linked separately.
     */
    private static int site$2(Object object0) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(3);
      if (first == null) {
        try {
          first = Linkage$.keep(3,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(3,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (int) handle.invokeExact(object0);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }


    /**
     * Cell 4, type (Object,long)boolean; the boolean cast keeps invokeExact matching.
     */
    private static boolean site$3(Object object0,long long1) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(4);
      if (first == null) {
        try {
          first = Linkage$.keep(4,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(4,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (boolean) handle.invokeExact(object0,long1);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$3() {
      Class<?>[] vector = {Object.class,Long.TYPE};
      return MethodType.methodType(boolean.class,vector);
    }


    /**
     * Cell 5 with an (Object)long[] type.
     */
    private static long[] site$4(Object object0) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(5);
      if (first == null) {
        try {
          first = Linkage$.keep(5,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$4(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(5,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (long[]) handle.invokeExact(object0);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$4() {
      Class<?>[] vector = {Object.class};
      return MethodType.methodType(long[].class,vector);
    }


    /**
     * Cell 6; the destination array is passed through as the second argument.
     */
    private static long[] site$5(Object object0,long[] array1) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(6);
      if (first == null) {
        try {
          first = Linkage$.keep(6,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$5(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(6,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (long[]) handle.invokeExact(object0,array1);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$5() {
      Class<?>[] vector = {Object.class,long[].class};
      return MethodType.methodType(long[].class,vector);
    }


    /**
     * Cell 7, type (Object)char; its result is one side of the comparison in remove.
     */
    private static char site$6(Object object0) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(7);
      if (first == null) {
        try {
          first = Linkage$.keep(7,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$6(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(7,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (char) handle.invokeExact(object0);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$6() {
      Class<?>[] vector = {Object.class};
      return MethodType.methodType(char.class,vector);
    }


    /**
     * Cell 8, type (Object,long)char; the other side of that comparison.
     */
    private static char site$7(Object object0,long long1) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(8);
      if (first == null) {
        try {
          first = Linkage$.keep(8,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$7(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(8,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (char) handle.invokeExact(object0,long1);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$7() {
      Class<?>[] vector = {Object.class,Long.TYPE};
      return MethodType.methodType(char.class,vector);
    }


    /**
     * Cell 9 with the (Object)long type; called with a Long argument, which fits the Object
     * parameter.
     */
    private static long site$8(Object object0) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(9);
      if (first == null) {
        try {
          first = Linkage$.keep(9,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(9,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (long) handle.invokeExact(object0);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }


    /**
     * Cell 10, reached from containsAll(Collection).
     */
    private static boolean site$9(Object object0,long long1) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(10);
      if (first == null) {
        try {
          first = Linkage$.keep(10,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(10,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (boolean) handle.invokeExact(object0,long1);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }


    /**
     * Cell 11, reached from containsAll(TLongCollection).
     */
    private static boolean site$10(Object object0,long long1) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(11);
      if (first == null) {
        try {
          first = Linkage$.keep(11,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(11,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (boolean) handle.invokeExact(object0,long1);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }


    /**
     * Cell 12, reached from containsAll(long[]).
     */
    private static boolean site$11(Object object0,long long1) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(12);
      if (first == null) {
        try {
          first = Linkage$.keep(12,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(12,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (boolean) handle.invokeExact(object0,long1);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }


    /**
     * Cell 13, type (long)Long; the only site here that returns an object boxed from a primitive.
     */
    private static Long site$12(long long0) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(13);
      if (first == null) {
        try {
          first = Linkage$.keep(13,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$8(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(13,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (Long) handle.invokeExact(long0);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$8() {
      Class<?>[] vector = {Long.TYPE};
      return MethodType.methodType(Long.class,vector);
    }


    /**
     * Cell 14, type (long[])void; takes no receiver, only the array.
     */
    private static void site$13(long[] array0) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(14);
      if (first == null) {
        try {
          first = Linkage$.keep(14,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$9(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(14,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        handle.invokeExact(array0);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$9() {
      Class<?>[] vector = {long[].class};
      return MethodType.methodType(void.class,vector);
    }


    /**
     * Cell 15, type (long[],long)int; a negative result is read as absent by retainAll(long[]).
     */
    private static int site$14(long[] array0,long long1) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(15);
      if (first == null) {
        try {
          first = Linkage$.keep(15,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$10(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(15,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (int) handle.invokeExact(array0,long1);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$10() {
      Class<?>[] vector = {long[].class,Long.TYPE};
      return MethodType.methodType(int.class,vector);
    }


    /**
     * Cell 16, type (Object,int)void; receives the table and a slot index.
     */
    private static void site$15(Object object0,int int1) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(16);
      if (first == null) {
        try {
          first = Linkage$.keep(16,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$11(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(16,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        handle.invokeExact(object0,int1);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$11() {
      Class<?>[] vector = {Object.class,Integer.TYPE};
      return MethodType.methodType(void.class,vector);
    }


    /**
     * Cell 17 with the same (Object)long type as site$0 and site$8, used by removeAll(Collection).
     */
    private static long site$16(Object object0) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(17);
      if (first == null) {
        try {
          first = Linkage$.keep(17,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(17,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (long) handle.invokeExact(object0);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }


    /**
     * Cell 18, type (Object)void, used by clear().
     */
    private static void site$17(Object object0) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(18);
      if (first == null) {
        try {
          first = Linkage$.keep(18,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$12(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(18,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        handle.invokeExact(object0);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$12() {
      Class<?>[] vector = {Object.class};
      return MethodType.methodType(void.class,vector);
    }


    /**
     * Cell 19, type (Object,Object)boolean, used by forEach.
     */
    private static boolean site$18(Object object0,Object object1) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(19);
      if (first == null) {
        try {
          first = Linkage$.keep(19,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$13(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(19,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (boolean) handle.invokeExact(object0,object1);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$13() {
      Class<?>[] vector = {Object.class,Object.class};
      return MethodType.methodType(boolean.class,vector);
    }


    /**
     * Cell 20, type (long)int; gives the per-value term summed in hashCode.
     */
    private static int site$19(long long0) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(20);
      if (first == null) {
        try {
          first = Linkage$.keep(20,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$14(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(20,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (int) handle.invokeExact(long0);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$14() {
      Class<?>[] vector = {Long.TYPE};
      return MethodType.methodType(int.class,vector);
    }


    /**
     * Cell 21 shares type$13 with site$18 but is linked on its own; toString drives the gJ
     * callback through it.
     */
    private static boolean site$20(Object object0,Object object1) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(21);
      if (first == null) {
        try {
          first = Linkage$.keep(21,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$13(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(21,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (boolean) handle.invokeExact(object0,object1);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }


    /**
     * Cell 22, type (Object,Object)StringBuilder; the returned builder is ignored by toString.
     */
    private static StringBuilder site$21(Object object0,Object object1) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(22);
      if (first == null) {
        try {
          first = Linkage$.keep(22,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$15(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(22,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (StringBuilder) handle.invokeExact(object0,object1);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$15() {
      Class<?>[] vector = {Object.class,Object.class};
      return MethodType.methodType(StringBuilder.class,vector);
    }


    /**
     * Cell 23, the last of the 24 cells, type (Object)String.
     */
    private static String site$22(Object object0) {
      MethodHandle handle;
      Linkage$ first = Linkage$.cells.get(23);
      if (first == null) {
        try {
          first = Linkage$.keep(23,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$16(),""),null);
        }
        catch (LinkageError error) {
          first = Linkage$.keep(23,null,error);
        }
      }
      try {
        CallSite result = (CallSite) first.get();
        handle = result.getTarget();
        return (String) handle.invokeExact(object0);
      }
      catch (Throwable throwable) { throw Linkage$.pass(throwable); }
    }

    private static MethodType type$16() {
      Class<?>[] vector = {Object.class};
      return MethodType.methodType(String.class,vector);
    }



    // Lazily linked call sites, cached once per index together with any linkage failure.
    private final static class Linkage$ {

        /**
         * Indexes 0 and 2–23 hold the 23 call sites and index 1 holds the bootstrap handle, which
         * is why the array has 24 slots.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(24);

        /**
         * Exactly one of value or error is meant to be used: get() returns value only when error
         * is null.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value,LinkageError error) {
          this.value = value;
          this.error = error;
        }

        /**
         * compareAndSet makes the first stored entry final: if two threads link at once, both
         * return the same stored entry, though each may have run the bootstrap.
         */
        static Linkage$ keep(int index,Object value,LinkageError error) {
          cells.compareAndSet(index,null,new Linkage$(value,error));
          return cells.get(index);
        }

        /**
         * Throws the cached error on every call, so a failed link never succeeds later.
         */
        Object get() {
          if (error != null) {
            throw error;
          }
            else return value;
        }

        /**
         * Arguments are passed as (lookup, name, type, extra), so arguments[2] is the MethodType
         * requested by the caller.
         */
        static Object site(MethodHandle handle,Object... arguments) {
          try {
            // The result must be a CallSite whose target type equals the requested type exactly;
            // this is what lets callers use invokeExact.
            Object result = handle.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
              throw new ClassCastException();
            }
            // A type mismatch raises WrongMethodTypeException, which the catch below wraps in
            // BootstrapMethodError.
            if (!(((CallSite) result).getTarget().type().equals(arguments[2]))) {
              throw new WrongMethodTypeException();
            }
            return result;
          }
          catch(Error error) { throw error; }
          catch(Throwable theError) { throw new BootstrapMethodError(theError); }
        }

        /**
         * Runs a bootstrap that must take a Lookup first and at least two parameters, and passes
         * its result through an identity handle for the class in arguments[2], which casts it to
         * that class.
         */
        static Object constant(MethodHandle handle,Object... arguments) {
          try {
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
              throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
          }
          catch (Error error) { throw error; }
          catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError; a cause that is already a
         * LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
          if (exception.getCause() instanceof LinkageError) {
            return (LinkageError) exception.getCause();
          }
          // Defaults to IncompatibleClassChangeError, then replaces it for the three specific
          // exception kinds; the checks are exclusive, so at most one replacement applies.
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
          // The new error's cause is the original cause when there is one, otherwise the
          // reflective exception itself.
          error.initCause((exception.getCause() != null) ? exception.getCause() : exception);
          return error;
        }

        /**
         * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged; the
         * RuntimeException return type only lets callers write throw pass(t), and the method never
         * returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
          throw (T) throwable;
        }

    }

}

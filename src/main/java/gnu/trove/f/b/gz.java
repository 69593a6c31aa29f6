/*
 * Exposes the long entries of a wrapped object as a set view that can be queried, iterated, pruned
 * and cleared, while every add operation throws UnsupportedOperationException. The public methods
 * read the wrapped object's key array and state bytes directly, walk iterators from b(), or call
 * private static helpers. Each helper owns one cell of a shared 24-slot table and, on first use,
 * links a call site through the bootstrap method further down, then invokes it with an exact
 * method type. The bootstrap rebuilds an owner class, method name and descriptor from its string
 * argument using a key taken from its name argument. Linking results and linking failures are both
 * cached per cell, so each cell is linked once and later calls reuse or rethrow the stored
 * outcome.
 */
package gnu.trove.f.b;

import gnu.trove.h_2;
import gnu.trove.d.aa;
import gnu.trove.i.f;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Set view over the long entries of a {@link gx}; adding is not supported.
 */
public class gz implements f {
  /**
   * Wrapped object whose entries this view exposes; every read and removal goes through it, so
   * changes made here show up in it and the other way round.
   */
  final gx b;

  /**
   * Stores the reference it is given without copying, which is what keeps this view live over the
   * wrapped object.
   */
  protected gz(gx otherSet){
    b = otherSet;
  }

  /**
   * Builds a fresh iterator object from the wrapped field, passed twice, on each call; the retain
   * methods below walk it with hasNext and a() and drop entries through its remove().
   */
  public aa b(){
      return new gC(b, b);
  };

  /**
   * Returns the long produced by the call site linked in cell 0, invoked with the wrapped object
   * as its only argument.
   */
  public long a(){
        return callNoEntryValue(b);
  }

  /** returns the number of elements in the set. */
  public int size(){
        // Result comes from the call site in cell 2, linked on first use and reused afterwards.
        return callSize(b);
    }

  /** returns true if the set is empty. */
  public boolean isEmpty() {
	// The cell 3 helper yields an int rather than a boolean, so the comparison with zero is what
	// turns it into this method's result.
	return 0 == callIsEmpty(b);
  }

    public boolean a(long entry){
        // Membership test handed to the call site in cell 4 with the wrapped object and the raw
        // long, so no boxing happens.
        return callContains(b, entry);
    }

    public long[] c(){
        // Array produced by the call site in cell 5; this method neither allocates nor copies it.
        return callToArray(b);
    }

    public long[] a(long[] dest){
        // Passes the caller's array on through cell 6 and returns whatever array the linked target
        // returns, which need not be the same object as dest.
        return callToArrayInto(b, dest);
    }


    public boolean b(long entry){
        // Adding through this view is refused for every input, including values already present.
        throw new UnsupportedOperationException();
    }


    public boolean c(long entry) {
        // Reports a change by comparing two bytes: callStateBefore is evaluated first, then
        // callRemoveState runs with the entry; differing bytes give true, equal bytes give false.
        return callStateBefore(b) != callRemoveState(b, entry);
    }

    public boolean a(Collection<?> collection){
        // Accepts only Long elements: the first element that is not a Long, null included, makes
        // the answer false, and an empty collection yields true because the loop never runs.
        for(Object o : collection){
            if(o instanceof Long){
                // Unboxing goes through the cell 9 call site, whose type takes a plain Object and
                // returns a long.
                long e = callUnboxLong((Long)o);
                if(! callContainsElement(b, e))
                    return false;
            } else {
                return false;
            }
        }
        return true;
    }

    /** Checks for the presence of the elements in the given
      collection. */
    public boolean a(h_2 collection) {
	// Walks the argument's own iterator and stops at the first value the cell 11 helper rejects;
	// an argument with no values yields true.
	aa iter = collection.b();
	while (iter.hasNext()){
            if (!callContainsNext(b, iter.a())){
                return false;
            }
        }
	return true;
    }

    public boolean b(long[] array){
        // Stops at the first value the cell 12 helper rejects; an empty array yields true, and
        // duplicate values are simply tested again.
        for(long i: array){
            if(!callContainsValue(b, i))
                return false;
        }
        return true;
    }

    public boolean b(Collection<? extends Long> collection){
        // Bulk adds are refused for every argument type, in the same way as the single add above.
        throw new UnsupportedOperationException();
    }

    public boolean b(h_2 a) {
	throw new UnsupportedOperationException();
    }
    
    public boolean c(long[] array){
        throw new UnsupportedOperationException();
    }

    public boolean c(Collection<?> collection){
        // Retains only values the collection contains: each value is boxed before contains is
        // called, so a collection of Long objects matches by Long equality, while one holding
        // other number types matches nothing and the view is emptied.
        boolean modified = false;
	aa iter = b();
	while (iter.hasNext()){
            if (!collection.contains(callBox(iter.a()))){
                // Removal goes through the iterator rather than the wrapped object, which lets the
                // walk go on over the entries that remain.
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    public boolean c(h_2 collection){
        // Retaining every value of this same view can change nothing, so the walk is skipped and
        // false returned.
        if (this == collection) {
	    return false;
        }
        boolean modified = false;
	aa iter = b();
	while (iter.hasNext()){
            // Each value is tested with the argument's a(long) method; values it rejects are
            // removed through the iterator as in the method above.
            if (! collection.a(iter.a())){
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    public boolean d(long[] array){
        boolean changed = false;
        // callSort is applied to the caller's array in place before the loop, and the
        // binary-search test below relies on the order that step leaves, so any reordering is
        // visible to the caller afterwards.
        callSort(array);
        // Reads the wrapped object's parallel key and state arrays directly; index i in one
        // matches index i in the other.
        long[] keys = b.b;
        byte[] states = b.q_2;

        // Walks slots from the last index down to 0. Only slots whose state byte is 1 are treated
        // as holding a key, and a negative search result counts as absent; for a sorted array {3,
        // 7} a key 5 gives a negative index and is removed, while 7 gives a non-negative index and
        // is kept.
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1 && callBinarySearch(array, keys[i]) < 0) {
                // Removes by slot index through the cell 16 call site, so no second lookup of the
                // key is needed.
                callRemoveAt(b, i);
                changed = true;
            }
        }
        return changed;
    }

    public boolean d(Collection<?> collection){
        boolean changed = false;
        // Non-Long elements, null included, are skipped silently instead of ending the loop; the
        // result is true if any single removal reported a change.
        for(Object e: collection){
            if(e instanceof Long){
                if(c(callUnboxValue((Long)e)))
                    changed = true;
            }
        }
        return changed;
    }

    public boolean d(h_2 collection) {
	// Removing every value of this same view is done by one clear, and true is returned even when
	// the view was already empty.
	if (this == collection) {
	    clear();
	    return true;
	} else {
	    boolean changed = false;
	    aa iter = collection.b();
	    // Each value from the argument is removed through c(long), so a value that appears more
	    // than once counts as a change only the first time.
	    while (iter.hasNext()){
		if (c(iter.a()))
		    changed = true;
            }
	    return changed;
	}
    }

    /** removes all of the elements in array from the set. */
    public boolean e(long[] array){
        boolean changed = false;
        // Walks the array from the end toward the start; a value repeated in the array reports a
        // change only on its first successful removal.
        for (int i = array.length; i-- > 0;) {
            if (c(array[i]))
		changed = true;
        }
        return changed;
    }


    /** empties the set. */
    public void clear(){
	  // Clearing is delegated to the call site in cell 18, so it empties the wrapped object too,
	  // not only this view.
	  callClear(b);
    }

    public boolean a(gnu.trove.g.aa procedure){
        // The procedure object is forwarded untouched to the cell 19 call site together with the
        // wrapped object, and that call's boolean result is returned.
        return callForEach(b, procedure);
    }
    
    /**
     * Compares the specified object with this set for equality.
     * Returns true if the specified object is a set of the same size
     * and contains the same elements.
     *
     * @param other the object to be compared for equality with this set.
     * @return true if the specified object is equal to this set.
     */
    public boolean equals(Object other) {
	// Any object implementing the same set interface can compare equal, whatever its concrete
	// class.
	if (!(other instanceof f)) {
	    return false;
	}
	f that = (f)other;
	// Sizes are compared first so that the loop below only needs to check one direction: equal
	// sizes and every key of this view present in the other mean equal contents.
	if (that.size() != size()) {
	    return false;
	} else {
	    // Slots are read in descending order, and only those whose state byte is 1 have their key
	    // tested with that.a(long); the first missing key ends the comparison.
	    for (int i = b.q_2.length; i-- > 0;) {
		if (b.q_2[i] == 1 && ! that.a(b.b[i])) {
		    return false;
		}
	    }
	    return true;
	}
    }
    
    /**
     * Returns the hash code value for this set.  The hash code of a set is
     * defined to be the sum of the hash codes of the elements in the set.
     *
     * @return a <code>int</code> value
     */
    public int hashCode() {
	int hashcode = 0;
	// Sums over slots whose state byte is 1 only; the int sum wraps on overflow, and because
	// addition is order-independent the result does not depend on slot layout.
	for (int i = b.q_2.length; i-- > 0;) {
	    if (b.q_2[i] == 1) {
		// Each key's hash comes from the call site in cell 20, which takes a long and returns an
		// int.
		hashcode += callHash(b.b[i]);
	    }
	}
	return hashcode;
    }
    
    /**
     * Returns a string representation of this collection.
     *
     * @return a <code>String</code> value
     */
    public String toString() {
	// The builder is created with an initial text, filled by the walk below, and then given a
	// closing text before conversion.
	StringBuilder buf = new StringBuilder(bX$dz.y(""));
	// The walk runs through the cell 21 call site with the wrapped object and an instance built
	// from this view and the builder; its boolean result is ignored.
	callForEachWith(b, new gA(this, buf));
	callAppend(buf, bX$dz.y(""));
	return callBuilderToString(buf);
    }

    /**
     * Linking method called once per call site. It derives a key from the first eight characters
     * of name, turns the characters of encoded into a layout of kind, owner, method name and
     * descriptor, resolves that method on the lookup, and returns it adapted to the call site
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int state = 0;
        Exception failure = null;

        // The loop body runs once: state is set to 2 before any work, so an exception caught below
        // ends the loop through continue and reaches the BootstrapMethodError at the bottom, which
        // carries no cause.
        while(state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                final int[] key = new int[4];
                final char[] nameChars = name.toCharArray();
                // Packs pairs of name characters into four ints, the odd index in the high 16
                // bits; a name shorter than eight characters throws
                // ArrayIndexOutOfBoundsException, which is caught and ends in
                // BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                final char[] data = encoded.toCharArray();
                final int length = data.length;

                // The four accumulators are declared outside this loop, so each eight-character
                // block continues the mixing from where the previous block left off instead of
                // starting from zero.
                for(int i = 0; i < length; ++i) {
                    // the key stream is re-mixed every eight characters
                    if(i % 8 == 0) {
                        // Runs 48 rounds, each feeding the key word at round % 4 plus the round
                        // number into two pairs of accumulators that update each other.
                        for(int round = 0; round <= 47; ++round) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                        }
                    }

                    // Positions 0 and 4 of each block use the high half of h0, 1 and 5 the low 16
                    // bits of h1, 2 and 6 the high half of h2, 3 and 7 the low 16 bits of h3; the
                    // char cast keeps only 16 bits.
                    switch(i % 8) {
                        case 0:
                            data[i] = (char)(h0 >> 16 ^ data[i]);
                            break;
                        case 1:
                            data[i] = (char)(h1 ^ data[i]);
                            break;
                        case 2:
                            data[i] = (char)(h2 >> 16 ^ data[i]);
                            break;
                        case 3:
                            data[i] = (char)(h3 ^ data[i]);
                            break;
                        case 4:
                            data[i] = (char)(h0 >> 16 ^ data[i]);
                            break;
                        case 5:
                            data[i] = (char)(h1 ^ data[i]);
                            break;
                        case 6:
                            data[i] = (char)(h2 >> 16 ^ data[i]);
                            break;
                        case 7:
                            data[i] = (char)(h3 ^ data[i]);
                            break;
                        default:
                            break;
                    }
                }

                // decoded layout: kind, owner length, owner, name length, name, descriptor
                final Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // Character values inside data serve as lengths and offsets. With an owner length
                // of 5 at index 1, the owner occupies indices 2 to 6, the name length sits at
                // index 7 and the name starts at 8; a name length of 3 puts the descriptor from
                // index 11 to the end.
                switch(data[0]) {
                    // 184 is the invokestatic opcode
                    case 184:
                        // Class.forName above and the descriptor here both resolve names with this
                        // class's loader, so types not visible to it fail to link.
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), gz.class.getClassLoader()));
                        break;
                    default:
                        // Every kind value other than 184 is resolved as a virtual method, with
                        // the receiver becoming the first handle parameter.
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), gz.class.getClassLoader()));
                        break;
                }

                // Adapts the resolved handle to the exact call site type; a type that cannot be
                // adapted throws here and ends in BootstrapMethodError.
                handle = found.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }

            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    private static long callNoEntryValue(Object receiver) {
        // Helper pattern shared by every call method below: read its own cell, link on first use,
        // cache the call site or the LinkageError, then invoke the target with an exact type.
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(0);
        if(linked == null) {
            try {
                // Arguments are the lookup, a name, the call site type and an encoded string,
                // matching the four parameters of bootstrapType.
                CallSiteLinker kept = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToLong(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                // A failed link is stored too, so every later call through this cell rethrows the
                // same LinkageError instead of retrying.
                linked = CallSiteLinker.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact requires the call's symbolic type to equal the target type exactly; the
            // cast to long and the Object parameter are what make it match typeObjectToLong, and
            // without them the call throws WrongMethodTypeException.
            long result = (long)((CallSite)linked.get()).getTarget().invokeExact(receiver);
            return result;
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked exceptions included; the throw
            // keyword is only there to satisfy the compiler.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of a static method of this class whose type is bootstrapType; every
     * other helper obtains its linking handle here.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(1);
        if(linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(gz.class, "", bootstrapType());
                CallSiteLinker kept = CallSiteLinker.keep(1, handle, (LinkageError)null);
                linked = kept;
            } catch (ReflectiveOperationException missing) {
                // Reflective lookup failures are turned into matching LinkageError subclasses by
                // failure() so they can be cached and rethrown like other link errors.
                linked = CallSiteLinker.keep(1, (Object)null, (LinkageError)CallSiteLinker.failure(missing));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Type of the bootstrap: lookup, name, call site type and encoded string in, Object out.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    /**
     * Shared by cells 0, 9 and 17, whose helpers each take one Object and return a long.
     */
    private static MethodType typeObjectToLong() {
        Class[] parameters = new Class[]{Object.class};
        MethodType type = MethodType.methodType(Long.TYPE, parameters);
        return type;
    }

    /**
     * Uses cell 2 with an Object-to-int type, the same type as cell 3.
     */
    private static int callSize(Object receiver) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(2);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToInt(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, (Object)null, error);
            }
        }

        try {
            int result = (int)((CallSite)linked.get()).getTarget().invokeExact(receiver);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Shared by callSize and callIsEmpty.
     */
    private static MethodType typeObjectToInt() {
        Class[] parameters = new Class[]{Object.class};
        MethodType type = MethodType.methodType(Integer.TYPE, parameters);
        return type;
    }

    /**
     * Linked independently of callSize in its own cell, even though both use the same call site
     * type.
     */
    private static int callIsEmpty(Object receiver) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(3);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToInt(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, (Object)null, error);
            }
        }

        try {
            int result = (int)((CallSite)linked.get()).getTarget().invokeExact(receiver);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cells 4, 10, 11 and 12 all use this Object-and-long to boolean shape but link separately,
     * one call site per use.
     */
    private static boolean callContains(Object receiver, long element) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(4);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectLongToBoolean(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, (Object)null, error);
            }
        }

        try {
            boolean result = (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, element);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Shared by the four membership helpers in cells 4, 10, 11 and 12.
     */
    private static MethodType typeObjectLongToBoolean() {
        Class[] parameters = new Class[]{Object.class, Long.TYPE};
        MethodType type = MethodType.methodType(Boolean.TYPE, parameters);
        return type;
    }

    /**
     * Cell 5; the result array is returned exactly as the target gives it.
     */
    private static long[] callToArray(Object receiver) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(5);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToLongArray(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, (Object)null, error);
            }
        }

        try {
            long[] result = (long[])((CallSite)linked.get()).getTarget().invokeExact(receiver);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType typeObjectToLongArray() {
        Class[] parameters = new Class[]{Object.class};
        MethodType type = MethodType.methodType(long[].class, parameters);
        return type;
    }

    /**
     * Cell 6; dest is passed as the second argument without any length check here.
     */
    private static long[] callToArrayInto(Object receiver, long[] dest) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(6);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectLongArrayToLongArray(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, (Object)null, error);
            }
        }

        try {
            long[] result = (long[])((CallSite)linked.get()).getTarget().invokeExact(receiver, dest);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType typeObjectLongArrayToLongArray() {
        Class[] parameters = new Class[]{Object.class, long[].class};
        MethodType type = MethodType.methodType(long[].class, parameters);
        return type;
    }

    /**
     * Cell 7; the byte it yields is only compared with the byte from callRemoveState in c(long).
     */
    private static byte callStateBefore(Object receiver) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(7);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToByte(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, (Object)null, error);
            }
        }

        try {
            byte result = (byte)((CallSite)linked.get()).getTarget().invokeExact(receiver);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType typeObjectToByte() {
        Class[] parameters = new Class[]{Object.class};
        MethodType type = MethodType.methodType(Byte.TYPE, parameters);
        return type;
    }

    /**
     * Cell 8; called after callStateBefore within the same expression, since Java evaluates the
     * left operand of != first.
     */
    private static byte callRemoveState(Object receiver, long element) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(8);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectLongToByte(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, (Object)null, error);
            }
        }

        try {
            byte result = (byte)((CallSite)linked.get()).getTarget().invokeExact(receiver, element);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType typeObjectLongToByte() {
        Class[] parameters = new Class[]{Object.class, Long.TYPE};
        MethodType type = MethodType.methodType(Byte.TYPE, parameters);
        return type;
    }

    /**
     * Cell 9; the argument is declared Object so the Long passed in a(Collection) is widened to
     * match the call site type exactly.
     */
    private static long callUnboxLong(Object boxed) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(9);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToLong(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, (Object)null, error);
            }
        }

        try {
            long result = (long)((CallSite)linked.get()).getTarget().invokeExact(boxed);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static boolean callContainsElement(Object receiver, long e) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(10);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectLongToBoolean(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, (Object)null, error);
            }
        }

        try {
            boolean result = (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, e);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 11, used only by the a(h_2) containment walk.
     */
    private static boolean callContainsNext(Object receiver, long e) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(11);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectLongToBoolean(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, (Object)null, error);
            }
        }

        try {
            boolean result = (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, e);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static boolean callContainsValue(Object receiver, long value) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(12);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectLongToBoolean(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, (Object)null, error);
            }
        }

        try {
            boolean result = (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, value);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 13; takes a primitive long and returns a Long object for the contains call in
     * c(Collection).
     */
    private static Long callBox(long value) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(13);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeLongToBoxed(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, (Object)null, error);
            }
        }

        try {
            Long result = (Long)((CallSite)linked.get()).getTarget().invokeExact(value);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType typeLongToBoxed() {
        Class[] parameters = new Class[]{Long.TYPE};
        MethodType type = MethodType.methodType(Long.class, parameters);
        return type;
    }

    /**
     * Cell 14; returns nothing, so any effect happens on the array passed in.
     */
    private static void callSort(long[] array) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(14);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeLongArrayToVoid(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(array);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType typeLongArrayToVoid() {
        Class[] parameters = new Class[]{long[].class};
        MethodType type = MethodType.methodType(Void.TYPE, parameters);
        return type;
    }

    /**
     * Cell 15; d(long[]) treats a negative result from it as not found.
     */
    private static int callBinarySearch(long[] array, long val) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(15);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeLongArrayLongToInt(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, (Object)null, error);
            }
        }

        try {
            int result = (int)((CallSite)linked.get()).getTarget().invokeExact(array, val);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType typeLongArrayLongToInt() {
        Class[] parameters = new Class[]{long[].class, Long.TYPE};
        MethodType type = MethodType.methodType(Integer.TYPE, parameters);
        return type;
    }

    /**
     * Cell 16; takes the slot index as an int and returns nothing.
     */
    private static void callRemoveAt(Object receiver, int index) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(16);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectIntToVoid(), ""), (LinkageError)null);
                linked = kept;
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

    private static MethodType typeObjectIntToVoid() {
        Class[] parameters = new Class[]{Object.class, Integer.TYPE};
        MethodType type = MethodType.methodType(Void.TYPE, parameters);
        return type;
    }

    /**
     * Cell 17 has the same type as cell 9 but its own linked call site.
     */
    private static long callUnboxValue(Object boxed) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(17);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToLong(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(17, (Object)null, error);
            }
        }

        try {
            long result = (long)((CallSite)linked.get()).getTarget().invokeExact(boxed);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 18, used by clear().
     */
    private static void callClear(Object receiver) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(18);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToVoid(), ""), (LinkageError)null);
                linked = kept;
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

    private static MethodType typeObjectToVoid() {
        Class[] parameters = new Class[]{Object.class};
        MethodType type = MethodType.methodType(Void.TYPE, parameters);
        return type;
    }

    /**
     * Cell 19; both arguments are typed Object, so any procedure object passes this call's own
     * type check.
     */
    private static boolean callForEach(Object receiver, Object procedure) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(19);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectsToBoolean(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(19, (Object)null, error);
            }
        }

        try {
            boolean result = (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, procedure);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType typeObjectsToBoolean() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        MethodType type = MethodType.methodType(Boolean.TYPE, parameters);
        return type;
    }

    /**
     * Cell 20, invoked once per occupied slot from hashCode.
     */
    private static int callHash(long value) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(20);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeLongToInt(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(20, (Object)null, error);
            }
        }

        try {
            int result = (int)((CallSite)linked.get()).getTarget().invokeExact(value);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType typeLongToInt() {
        Class[] parameters = new Class[]{Long.TYPE};
        MethodType type = MethodType.methodType(Integer.TYPE, parameters);
        return type;
    }

    /**
     * Cell 21, used by toString; it shares the two-Object to boolean type with cell 19 but links
     * separately.
     */
    private static boolean callForEachWith(Object receiver, Object procedure) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(21);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectsToBoolean(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(21, (Object)null, error);
            }
        }

        try {
            boolean result = (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, procedure);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 22; its StringBuilder result is discarded by toString, which keeps its own reference to
     * the builder.
     */
    private static StringBuilder callAppend(Object builder, Object text) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(22);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectsToBuilder(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(22, (Object)null, error);
            }
        }

        try {
            StringBuilder result = (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, text);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType typeObjectsToBuilder() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        MethodType type = MethodType.methodType(StringBuilder.class, parameters);
        return type;
    }

    /**
     * Cell 23, the final step of toString.
     */
    private static String callBuilderToString(Object builder) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(23);
        if(linked == null) {
            try {
                CallSiteLinker kept = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(), ""), (LinkageError)null);
                linked = kept;
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(23, (Object)null, error);
            }
        }

        try {
            String result = (String)((CallSite)linked.get()).getTarget().invokeExact(builder);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType typeObjectToString() {
        Class[] parameters = new Class[]{Object.class};
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    /**
     * Holds the outcome of linking one cell, either a value or a LinkageError, never both as set
     * by the shown callers.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        /**
         * One slot per helper, cells 0 to 23, each used by exactly one method above; an
         * AtomicReferenceArray lets concurrent first calls settle on a single value.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(24);

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * If two threads link the same cell at once, only the first compareAndSet succeeds, and
         * both return whatever the cell holds, so every caller sees the same call site or error.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            CallSiteLinker kept = cells.get(cell);
            return (CallSiteLinker)kept;
        }

        /**
         * Rethrows the cached error on each access, which makes a link failure permanent for that
         * cell.
         */
        Object get() {
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with all arguments and then checks that it returned a CallSite
         * whose target type equals arguments[2], the type the caller will use with invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callsite = bootstrap.invokeWithArguments(arguments);
                if (!(callsite instanceof CallSite))
                    throw new ClassCastException();
                MethodHandle target = ((CallSite)callsite).getTarget();
                // Catches a target whose type differs from the requested one before it is cached,
                // rather than failing later inside invokeExact.
                if (!target.type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return callsite;
            } catch (Error e) {
                // Errors, including LinkageError, pass through unchanged so the caller can cache
                // them; any other throwable is wrapped in BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try {
                // must have at least 2 parameters and the first one the lookup
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // cast the constant to the demanded type if possible
                return MethodHandles.identity((Class)arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective lookup failures to linkage errors: a LinkageError cause is returned as
         * is, otherwise the exception type picks IllegalAccessError, NoSuchMethodError,
         * NoSuchFieldError or, for any other type, IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e)
        {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            // wrap checked exception in linkage error
            LinkageError n = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                n = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                n = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                n = new NoSuchFieldError(e.getMessage());
            // The cause is the wrapped exception's own cause when it has one, otherwise the
            // exception itself.
            n.initCause(e.getCause() == null ? e : e.getCause());
            return n;
        }

        /**
         * Generic throw helper: the declared RuntimeException return type lets callers write throw
         * pass(t) in methods that declare no checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            // The cast to T is unchecked and erased, so the original throwable leaves this method
            // unchanged, whatever its type.
            throw (T)t;
        }
    }

}

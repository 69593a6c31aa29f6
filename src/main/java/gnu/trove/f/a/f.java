/*
 * A byte collection backed by the values array of the object-to-byte map a. Lookups scan that
 * map's key and value arrays, removals clear slots in the map, and every add method throws. Work
 * not done inline goes through private static helpers, each owning one slot of a 21-entry table.
 * On first use, a helper links a call site through a handle that has bootstrap's signature,
 * turning an encoded string into a method handle, and caches either the site or the linkage error.
 * Later calls reuse the cached entry and invoke its target with exact types, so each helper's Java
 * signature must match the MethodType built for it.
 */
package gnu.trove.f.a;

import gnu.trove.TByteCollection;
import gnu.trove.c.a.aa;
import gnu.trove.iterator.TByteIterator;
import gnu.trove.procedure.TByteProcedure;

import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;

/**
A view over the bytes stored in {@link a}; adding is unsupported, removing writes through.
*/
class f implements TByteCollection {

    /**
     * The map this view reads and changes; nothing is copied, so changes to the map show here at
     * once and the other way round.
     */
    final a b;
    f(a s) { this.b = s; }

    /**
     * Element removal in both retainAll overloads that take collections goes through the iterator
     * returned here, so it must support remove.
     */
    @Override
    public TByteIterator iterator() { return new h(this); }

    /**
     * The map's no-entry marker is handed out as is; this view keeps no value of its own.
     */
    @Override
    public byte getNoEntryValue() { return b.t; }

    /**
     * The linked target is given the map and its int result is returned unchanged.
     */
    @Override
    public int size() { return callSize(b); }

    /**
     * Uses its own cell, index 2, with the same (Object)int type as the size helper; the view
     * counts as empty only when the target returns exactly 0.
     */
    @Override
    public boolean isEmpty() { return 0 == callSizeOfEmpty(b); }

    /**
     * The map and the byte go to the target at cell 3, typed (Object, byte) boolean.
     */
    @Override
    public boolean contains(byte v) { return callContains(b, v); }

    /**
     * The map goes to the target at cell 4, and the byte array it returns is passed back to the
     * caller.
     */
    @Override
    public byte[] toArray() { return callToArray(b); }

    /**
     * The caller's array is passed through with the map, and whatever array the target returns is
     * what the caller gets.
     */
    @Override
    public byte[] toArray(byte[] s) { return callToArrayInto(b, s); }

    /**
     * Values only enter through the map's keys, so this view refuses single adds.
     */
    @Override
    public boolean add(byte entry) { throw new UnsupportedOperationException(); }

    /**
     * Does a linear scan over every slot rather than a hashed lookup, because the map is hashed by
     * key and not by value.
     */
    @Override
    public boolean remove(byte value) {
	int index;
	Object[] set = b.d;
	byte[] vs = b.s;
	// The scan runs from the highest slot down to 0, so when several keys share the value, the one
	// in the highest slot is removed.
	index = vs.length;
	while (index-- > 0) {
	    // A slot counts only if its key is neither p_2, the value a fresh key array is filled with
	    // on resize, nor e. Stale values in such slots are never matched.
	    if (set[index] != aa.p_2 && set[index] != aa.e
		    && value == vs[index]) {
		// The slot index goes to the target at cell 6, typed (Object, int) void. The method
		// returns straight after, so at most one entry is removed per call.
		callRemoveAt(b, index);
		return true;
	    }
	}
	// Reached when no live slot holds the value, including when the map has no live slots at all.
	return false;
    }

    /**
     * An empty collection yields true. The scan stops at the first element that fails.
     */
    @Override
    public boolean containsAll(Collection<?> collection) {
	for (Object element : collection) {
	    // Each Byte is unboxed through cell 7 and then checked against the map through cell 8.
	    if (element instanceof Byte) {
		byte value = unboxByte((Byte) element);
		if (!callContainsElement(b, value)) {
		    return false;
		}
	    } else {
		// Any element that is not a Byte, null included, makes the result false at once.
		return false;
	    }
	}
	// Reached only when every element was a Byte found in the map.
	return true;
    }

    /**
     * Walks the other collection's own iterator and checks each byte through cell 9. An empty
     * argument gives true.
     */
    @Override public boolean containsAll(TByteCollection collection) {
	TByteIterator iter = collection.iterator();
	while (iter.hasNext())
	  if (!callContainsOther(b, iter.next())) return false;
	return true;
    }

    /**
     * Checks each byte of the array through cell 10. An empty array gives true, and duplicates in
     * it are checked each time.
     */
    @Override public boolean containsAll(byte[] array) {
	for (byte element : array)
	  if (!callContainsInArray(b, element)) return false;
	return true;
    }

    /**
     * All three bulk adds throw, matching the single add.
     */
    @Override public boolean addAll(Collection<? extends Byte> collection) { throw new UnsupportedOperationException(); }
    @Override public boolean addAll(TByteCollection collection) { throw new UnsupportedOperationException(); }
    @Override public boolean addAll(byte[] array) { throw new UnsupportedOperationException(); }

    /**
     * Each stored byte is boxed through cell 11 before the test, because a plain Collection can
     * only be asked about objects.
     */
    @Override public boolean retainAll(Collection<?> collection) {
	boolean changed = false;
	TByteIterator iter = iterator();
	// Entries missing from the argument are removed through the iterator while walking, so the
	// loop never indexes into slots it has already cleared.
	while (iter.hasNext())
	  if (!collection.contains(boxByte(iter.next()))) {
	      iter.remove();
	      changed = true;
	  }
	return changed;
    }

    @Override public boolean retainAll(TByteCollection collection) {
	// Retaining a collection within itself changes nothing, so the walk is skipped.
	if (this == collection) return false;	// x.retainAll(x) -> x
	boolean changed = false;
	TByteIterator iter = iterator();
	while (iter.hasNext())
	  if (!collection.contains(iter.next())) {
	      iter.remove();
	      changed = true;
	  }
	return changed;
    }

    /**
     * The caller's array is handed to the cell 12 helper before the scan, and the same array
     * object is then searched for every slot, so the caller's array may be changed by this call.
     */
    @Override public boolean retainAll(byte[] array) {
	boolean changed = false;
	// This must run before the loop, because every search in the loop reads the array in the state
	// this helper leaves it.
	sortBytes(array);
	Object[] set = b.d;
	byte[] vs = b.s;
	int index;
	// Goes over the map's arrays directly, top slot down, and skips the slots marked p_2 or e just
	// as remove does.
	for (index = set.length; index-- > 0;)
	  if (set[index] != aa.p_2 && set[index] != aa.e
		    && binarySearch(array, vs[index]) < 0)
	    {
		callRemoveSlot(b, index);
		changed = true;
	    }
	return changed;
    }

    /**
     * Unlike containsAll, elements that are not a Byte are skipped rather than ending the call.
     */
    @Override public boolean removeAll(Collection<?> collection) {
	boolean changed = false;
	for (Object element : collection) {
	    // Each Byte is unboxed through cell 15, and remove drops at most one entry holding that
	    // value per element.
	    if (element instanceof Byte) {
		if (remove(unboxByteElement(element)))
		  changed = true;
	    }
	}
	return changed;
    }

    @Override public boolean removeAll(TByteCollection collection) {
	// Removing a view from itself clears the map and reports true, even when the map was already
	// empty.
	if (this == collection) {
	    clear();
	    return true;
	}
	boolean changed = false;
	// Each byte of the argument removes at most one matching entry, so a byte that appears twice
	// in the argument can remove two entries.
	TByteIterator iter = collection.iterator();
	while (iter.hasNext())
	  if (remove(iter.next()))
	    changed = true;
	return changed;
    }

    /**
     * The array is walked from its end, and each element removes at most one entry. Returns true
     * if any element removed something.
     */
    @Override public boolean removeAll(byte[] array) {
	boolean changed = false;
	for (int index = array.length; index-- > 0;)
	  if (remove(array[index])) changed = true;
	return changed;
    }

    /**
     * The target at cell 16 receives the map; this view clears nothing by itself.
     */
    @Override public void clear() { callClear(b); }

    /**
     * The map and the procedure go to the target at cell 17, and its boolean result is returned.
     */
    @Override public boolean forEach(TByteProcedure f) { return callForEach(b, f); }

    @Override
    public String toString() {
	// The buffer starts with the text returned by ab$n.R, which returns its argument unchanged.
	final StringBuilder buf = new StringBuilder(ab$n.R(""));
	// A g built on this view and the buffer is handed to the target at cell 18 together with the
	// map, so the values are written into the same buffer.
	callForEachJoiner(b, new g(this, buf));
	// The closing text goes through the cell 19 target. Its StringBuilder result is not used,
	// because the same buffer is read next.
	callAppend(buf, ab$n.R(""));
	return callToString(buf);
    }

    // Decodes the owner class, member name and descriptor packed into the encoded string and binds a constant call site.
    private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup,
	    java.lang.String key, java.lang.invoke.MethodType type,
	    java.lang.String encoded) {
	// The loop body runs at most once: state is set to 2 before any work, so both a return and a
	// caught exception end it.
	int state = 0;
	Exception callSiteException = null;
	while (state == 0) {
	    java.lang.invoke.MethodHandle methodHandle;
	    try {
		// Set first so that the continue in the catch block leaves the loop instead of retrying.
		state = 2;
		int buildSeed = 0, buildCipher = 0;
		int buildCrypt = 0, buildCrypt1 = 0;
		// Four ints are packed from the first eight chars of the call-site name, two chars per int
		// with the odd one shifted 16 bits up. A name shorter than eight chars throws inside the
		// try and ends in BootstrapMethodError.
		int[] seedCipher = new int[4];
		char[] $cipher = key.toCharArray();
		seedCipher[0] = $cipher[1] << 16 ^ $cipher[0];
		seedCipher[1] = $cipher[3] << 16 ^ $cipher[2];
		seedCipher[2] = $cipher[5] << 16 ^ $cipher[4];
		seedCipher[3] = $cipher[7] << 16 ^ $cipher[6];
		// The encoded string is copied into a char array and decoded there in place. The string
		// itself is left as it was.
		char[] build = encoded.toCharArray();
		int $buildLen, $loopCnt;
		for ($buildLen = build.length, $loopCnt = 0; $loopCnt < $buildLen; ++$loopCnt) {
		    // Every eighth char, the four running ints are remixed through 48 rounds that fold in
		    // the packed name ints. All chars in a group of eight therefore use the same state.
		    if ($loopCnt % 8 == 0) {
			for (int i = 0; i <= 47; ++i) {
			    buildCrypt += buildSeed + (buildSeed << 6 ^ buildSeed >> 8) + (seedCipher[i % 4] + i);
			    buildSeed += buildCrypt + (buildCrypt << 6 ^ buildCrypt >> 8) + (seedCipher[i % 4] + i);
			    buildCrypt1 += buildCipher + (buildCipher << 6 ^ buildCipher >> 8) + (seedCipher[i % 4] + i);
			    buildCipher += buildCrypt1 + (buildCrypt1 << 6 ^ buildCrypt1 >> 8) + (seedCipher[i % 4] + i);
			}
		    }
		    // Each char is XORed with one 16-bit half of the running state, chosen by its position
		    // modulo 8. Positions p and p+4 in a group use the same half.
		    switch ($loopCnt % 8) {
		    case 0:
			build[$loopCnt] ^= (char) (buildSeed >> 16);
			break;
		    case 1:
			build[$loopCnt] ^= (char) buildCrypt;
			break;
		    case 2:
			build[$loopCnt] ^= (char) (buildCipher >> 16);
			break;
		    case 3:
			build[$loopCnt] ^= (char) buildCrypt1;
			break;
		    case 4:
			build[$loopCnt] ^= (char) (buildSeed >> 16);
			break;
		    case 5:
			build[$loopCnt] ^= (char) buildCrypt;
			break;
		    case 6:
			build[$loopCnt] ^= (char) (buildCipher >> 16);
			break;
		    case 7:
			build[$loopCnt] ^= (char) buildCrypt1;
			break;
		    }
		}
		// The decoded layout is: char 0 is a kind code, char 1 is the owner class name length n,
		// and the name is chars 2 to n+1. For example, with n = 5 the name is chars 2 to 6, char 7
		// holds the member name length m, the member name starts at 8, and the descriptor runs
		// from 8+m to the end.
		Class<?> $owner = Class.forName(new String(build, 2, build[1]));
		java.lang.invoke.MethodHandle $impl;
		// A kind code of 184 selects a static lookup. Any other value selects a virtual lookup,
		// whose handle takes the receiver as its first argument.
		switch (build[0]) {
		// The descriptor is parsed against this class's loader, so the types it names must be
		// visible to that loader.
		case 184:
		    $impl = lookup.findStatic($owner,
			    new String(build, (build[1] + 3), build[(build[1] + 2)]),
			    java.lang.invoke.MethodType
				    .fromMethodDescriptorString(new String(
					    build, (build[1] + build[(build[1] + 2)] + 3),
					    (build.length - (build[1] + build[(build[1] + 2)] + 3))),
				    f.class.getClassLoader()));
		    break;
		default:
		    $impl = lookup.findVirtual($owner,
			    new String(build, (build[1] + 3), build[(build[1] + 2)]),
			    java.lang.invoke.MethodType
				    .fromMethodDescriptorString(new String(
					    build, (build[1] + build[(build[1] + 2)] + 3),
					    (build.length - (build[1] + build[(build[1] + 2)] + 3))),
				    f.class.getClassLoader()));
		}
		// The handle is adapted to the call site's type, so a call site typed with Object
		// arguments can reach a method declared on a narrower class.
		methodHandle = $impl.asType(type);
	    } catch (Exception e) {
		// Lookup, parsing, class loading and asType failures all end up here.
		callSiteException = e;
		continue;
	    }
	    return new java.lang.invoke.ConstantCallSite(methodHandle);
	}
	Exception e = callSiteException;
	// Every failure surfaces as a BootstrapMethodError with no cause attached.
	throw new java.lang.BootstrapMethodError();
    }

    /**
     * The pattern shared by every call helper: read the cell, link on first use, then invoke
     * exactly. Two threads may both link, but keep stores only the first result, and both go on
     * with that stored entry.
     */
    private static int callSize(Object arg0) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
	if (callSiteLinkage == null) {
	    try {
		// The site is built by calling the bootstrap handle with a fresh lookup, a name, the
		// expected MethodType and the encoded argument. The MethodType also becomes the type that
		// site checks against.
		callSiteLinkage = CallSiteLinkage
			.keep(0, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", sizeType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		// A LinkageError during linking is cached, so every later call on this cell throws the
		// same error without trying to link again.
		callSiteLinkage = CallSiteLinkage.keep(0,
			null, e);
	    }
	}
	// invokeExact requires the static argument and return types here to equal sizeType exactly. A
	// cast or argument change without a matching type change throws WrongMethodTypeException.
	try {
	    return (int) ((java.lang.invoke.CallSite) callSiteLinkage.get()).getTarget()
		    .invokeExact(arg0);
	} catch (java.lang.Throwable throwable) {
	    // pass rethrows the target's throwable unchanged, including checked exceptions, so the
	    // caller sees what the target threw.
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    /**
     * Cell 1 caches the handle used to create every other site. It is looked up as a static method
     * of f with bootstrap's parameter and return types.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage.keep(1,
			java.lang.invoke.MethodHandles.lookup().findStatic(
				f.class, "",
				bootstrapType()),
				null);
	    } catch (java.lang.ReflectiveOperationException e) {
		// Reflective lookup failures are turned into the matching LinkageError before caching, so
		// get can rethrow them unchecked.
		callSiteLinkage = CallSiteLinkage.keep(1,
			null, CallSiteLinkage.failure(e));
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(1,
			null, e);
	    }
	}
	return (java.lang.invoke.MethodHandle) callSiteLinkage.get();
    }

    /**
     * The type is (Lookup, String, MethodType, String) Object, the same shape as bootstrap's
     * declaration.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
	Class<?>[] parameters = new Class<?>[4];
	parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
	parameters[1] = java.lang.String.class;
	parameters[2] = java.lang.invoke.MethodType.class;
	parameters[3] = java.lang.String.class;
	return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * The type is (Object) int. Cells 0 and 2 both link against it.
     */
    private static java.lang.invoke.MethodType sizeType() {
	Class<?>[] parameters = new Class<?>[1];
	parameters[0] = java.lang.Object.class;
	return java.lang.invoke.MethodType.methodType(Integer.TYPE, parameters);
    }

    private static int callSizeOfEmpty(Object arg0) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(2, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", sizeType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(2,
			null, e);
	    }
	}
	try {
	    return (int) ((java.lang.invoke.CallSite) callSiteLinkage.get()).getTarget()
		    .invokeExact(arg0);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    /**
     * Cells 3, 8, 9 and 10 all use the (Object, byte) boolean type built by containsType, but each
     * links and caches its own site.
     */
    private static boolean callContains(Object arg0, byte arg1) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(3, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", containsType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(3,
			null, e);
	    }
	}
	try {
	    return (boolean) ((java.lang.invoke.CallSite) callSiteLinkage.get())
		    .getTarget().invokeExact(arg0, arg1);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static java.lang.invoke.MethodType containsType() {
	Class<?>[] parameters = new Class<?>[2];
	parameters[0] = java.lang.Object.class;
	parameters[1] = Byte.TYPE;
	return java.lang.invoke.MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Cell 4 uses the type (Object) byte[]; cell 5 adds a byte[] parameter.
     */
    private static byte[] callToArray(Object arg0) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(4, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", toArrayType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(4,
			null, e);
	    }
	}
	try {
	    return (byte[]) ((java.lang.invoke.CallSite) callSiteLinkage.get())
		    .getTarget().invokeExact(arg0);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static java.lang.invoke.MethodType toArrayType() {
	Class<?>[] parameters = new Class<?>[1];
	parameters[0] = java.lang.Object.class;
	return java.lang.invoke.MethodType.methodType(byte[].class, parameters);
    }

    private static byte[] callToArrayInto(Object arg0, byte[] arg1) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(5, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", toArrayIntoType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(5,
			null, e);
	    }
	}
	try {
	    return (byte[]) ((java.lang.invoke.CallSite) callSiteLinkage.get())
		    .getTarget().invokeExact(arg0, arg1);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static java.lang.invoke.MethodType toArrayIntoType() {
	Class<?>[] parameters = new Class<?>[2];
	parameters[0] = java.lang.Object.class;
	parameters[1] = byte[].class;
	return java.lang.invoke.MethodType.methodType(byte[].class, parameters);
    }

    /**
     * Cells 6 and 14 share the (Object, int) void type, yet link separately, so their targets can
     * differ.
     */
    private static void callRemoveAt(Object arg0, int arg1) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(6, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", removeAtType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(6,
			null, e);
	    }
	}
	try {
	    ((java.lang.invoke.CallSite) callSiteLinkage.get()).getTarget().invokeExact(
		    arg0, arg1);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static java.lang.invoke.MethodType removeAtType() {
	Class<?>[] parameters = new Class<?>[2];
	parameters[0] = java.lang.Object.class;
	parameters[1] = Integer.TYPE;
	return java.lang.invoke.MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cells 7 and 15 share the type (Object) byte.
     */
    private static byte unboxByte(Object arg0) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(7, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", unboxByteType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(7,
			null, e);
	    }
	}
	try {
	    return (byte) ((java.lang.invoke.CallSite) callSiteLinkage.get()).getTarget()
		    .invokeExact(arg0);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static java.lang.invoke.MethodType unboxByteType() {
	Class<?>[] parameters = new Class<?>[1];
	parameters[0] = java.lang.Object.class;
	return java.lang.invoke.MethodType.methodType(Byte.TYPE, parameters);
    }

    private static boolean callContainsElement(Object arg0, byte arg1) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(8, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", containsType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(8,
			null, e);
	    }
	}
	try {
	    return (boolean) ((java.lang.invoke.CallSite) callSiteLinkage.get())
		    .getTarget().invokeExact(arg0, arg1);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static boolean callContainsOther(Object arg0, byte arg1) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(9, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", containsType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(9,
			null, e);
	    }
	}
	try {
	    return (boolean) ((java.lang.invoke.CallSite) callSiteLinkage.get())
		    .getTarget().invokeExact(arg0, arg1);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static boolean callContainsInArray(Object arg0, byte arg1) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(10);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(10, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", containsType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(10,
			null, e);
	    }
	}
	try {
	    return (boolean) ((java.lang.invoke.CallSite) callSiteLinkage.get())
		    .getTarget().invokeExact(arg0, arg1);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    /**
     * The only helper typed with a primitive parameter and an object return: (byte) Byte.
     */
    private static java.lang.Byte boxByte(byte arg0) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(11);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(11, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", boxByteType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(11,
			null, e);
	    }
	}
	try {
	    return (java.lang.Byte) ((java.lang.invoke.CallSite) callSiteLinkage.get())
		    .getTarget().invokeExact(arg0);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static java.lang.invoke.MethodType boxByteType() {
	Class<?>[] parameters = new Class<?>[1];
	parameters[0] = Byte.TYPE;
	return java.lang.invoke.MethodType.methodType(java.lang.Byte.class, parameters);
    }

    /**
     * Typed (byte[]) void, so the target can act on the given array only by changing it in place.
     */
    private static void sortBytes(byte[] arg0) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(12);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(12, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", sortType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(12,
			null, e);
	    }
	}
	try {
	    ((java.lang.invoke.CallSite) callSiteLinkage.get()).getTarget().invokeExact(
		    arg0);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static java.lang.invoke.MethodType sortType() {
	Class<?>[] parameters = new Class<?>[1];
	parameters[0] = byte[].class;
	return java.lang.invoke.MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Typed (byte[], byte) int. retainAll reads only the sign of the result.
     */
    private static int binarySearch(byte[] arg0, byte arg1) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(13);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(13, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", binarySearchType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(13,
			null, e);
	    }
	}
	try {
	    return (int) ((java.lang.invoke.CallSite) callSiteLinkage.get()).getTarget()
		    .invokeExact(arg0, arg1);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static java.lang.invoke.MethodType binarySearchType() {
	Class<?>[] parameters = new Class<?>[2];
	parameters[0] = byte[].class;
	parameters[1] = Byte.TYPE;
	return java.lang.invoke.MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Cell 14 links apart from cell 6 even though both use removeAtType.
     */
    private static void callRemoveSlot(Object arg0, int arg1) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(14);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(14, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", removeAtType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(14,
			null, e);
	    }
	}
	try {
	    ((java.lang.invoke.CallSite) callSiteLinkage.get()).getTarget().invokeExact(
		    arg0, arg1);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static byte unboxByteElement(Object arg0) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(15);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(15, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", unboxByteType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(15,
			null, e);
	    }
	}
	try {
	    return (byte) ((java.lang.invoke.CallSite) callSiteLinkage.get()).getTarget()
		    .invokeExact(arg0);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    /**
     * Typed (Object) void; nothing is returned to clear.
     */
    private static void callClear(Object arg0) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(16);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(16, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", clearType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(16,
			null, e);
	    }
	}
	try {
	    ((java.lang.invoke.CallSite) callSiteLinkage.get()).getTarget()
		    .invokeExact(arg0);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static java.lang.invoke.MethodType clearType() {
	Class<?>[] parameters = new Class<?>[1];
	parameters[0] = java.lang.Object.class;
	return java.lang.invoke.MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cells 17 and 18 share the (Object, Object) boolean type, so the procedure travels as a plain
     * Object.
     */
    private static boolean callForEach(Object arg0, Object arg1) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(17);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(17, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", forEachType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(17,
			null, e);
	    }
	}
	try {
	    return (boolean) ((java.lang.invoke.CallSite) callSiteLinkage.get())
		    .getTarget().invokeExact(arg0, arg1);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static java.lang.invoke.MethodType forEachType() {
	Class<?>[] parameters = new Class<?>[2];
	parameters[0] = java.lang.Object.class;
	parameters[1] = java.lang.Object.class;
	return java.lang.invoke.MethodType.methodType(Boolean.TYPE, parameters);
    }

    private static boolean callForEachJoiner(Object arg0, Object arg1) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(18);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(18, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", forEachType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(18,
			null, e);
	    }
	}
	try {
	    return (boolean) ((java.lang.invoke.CallSite) callSiteLinkage.get())
		    .getTarget().invokeExact(arg0, arg1);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    /**
     * Both parameters are Object and the return type is StringBuilder, matching appendType.
     */
    private static java.lang.StringBuilder callAppend(Object arg0, Object arg1) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(19);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(19, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", appendType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(19,
			null, e);
	    }
	}
	try {
	    return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) callSiteLinkage
		    .get()).getTarget().invokeExact(arg0, arg1);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static java.lang.invoke.MethodType appendType() {
	Class<?>[] parameters = new Class<?>[2];
	parameters[0] = java.lang.Object.class;
	parameters[1] = java.lang.Object.class;
	return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class,
		parameters);
    }

    /**
     * Typed (Object) String. The StringBuilder is passed as an Object.
     */
    private static java.lang.String callToString(Object arg0) {
	CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(20);
	if (callSiteLinkage == null) {
	    try {
		callSiteLinkage = CallSiteLinkage
			.keep(20, CallSiteLinkage.site(
				bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
				"", toStringType(), ""),
				null);
	    } catch (java.lang.LinkageError e) {
		callSiteLinkage = CallSiteLinkage.keep(20,
			null, e);
	    }
	}
	try {
	    return (java.lang.String) ((java.lang.invoke.CallSite) callSiteLinkage.get())
		    .getTarget().invokeExact(arg0);
	} catch (java.lang.Throwable throwable) {
	    throw CallSiteLinkage.pass(throwable);
	}
    }

    private static java.lang.invoke.MethodType toStringType() {
	Class<?>[] parameters = new Class<?>[1];
	parameters[0] = java.lang.Object.class;
	return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
    }

    // Holds, per call-site index, the linked call site or the linkage error it failed with.
    private static final class CallSiteLinkage {

	/**
	 * One cell per helper, indices 0 to 20, each used by exactly one helper. A cell stays null
	 * until its first call and never changes after it is set.
	 */
	static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(
		21);
	/**
	 * Holds the linked CallSite, or for cell 1 the bootstrap MethodHandle. It is null whenever
	 * error is set.
	 */
	final java.lang.Object value;
	final java.lang.LinkageError error;

	CallSiteLinkage(java.lang.Object value, java.lang.LinkageError error) {
	    this.value = value;
	    this.error = error;
	}

	/**
	 * compareAndSet only installs into an empty cell, and the following read returns whichever
	 * entry won, so racing callers all end up using one entry.
	 */
	static CallSiteLinkage keep(int index, java.lang.Object site,
		java.lang.LinkageError error) {
	    cells.compareAndSet(index, null, new CallSiteLinkage(site, error));
	    return cells.get(index);
	}

	/**
	 * Cached failures are rethrown on every call, so a cell that failed once never links again.
	 */
	java.lang.Object get() {
	    if (error != null) {
		throw error;
	    } else {
		return value;
	    }
	}

	/**
	 * The factory's result must be a CallSite whose target type equals args[2], the expected
	 * MethodType. Otherwise ClassCastException or WrongMethodTypeException is wrapped in
	 * BootstrapMethodError.
	 */
	static java.lang.Object site(java.lang.invoke.MethodHandle factory, Object... args) {
	    java.lang.Object site;
	    try {
		site = (java.lang.Object) factory.invokeWithArguments(args);
		if (!(site instanceof java.lang.invoke.CallSite)) {
		    throw new ClassCastException();
		}
		if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
		    throw new WrongMethodTypeException();
		}
	    } catch (java.lang.Error error) {
		throw error;
	    } catch (java.lang.Throwable throwable) {
		throw new BootstrapMethodError(throwable);
	    }
	    return site;
	}

	/**
	 * The handle must take at least two parameters and a Lookup first. Its result is passed
	 * through an identity handle for the class in args[2], which casts or converts it to that
	 * type.
	 */
	static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,
		Object... args) {
	    java.lang.Object value;
	    try {
		if (bootstrap.type().parameterCount() < 2
			|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
		    throw new BootstrapMethodError();
		}
		value = java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
			.invoke(bootstrap.invokeWithArguments(args));
	    } catch (java.lang.Error error) {
		throw error;
	    } catch (java.lang.Throwable throwable) {
		throw new BootstrapMethodError(throwable);
	    }
	    return value;
	}

	/**
	 * Returns a LinkageError cause directly if there is one. Otherwise the error type is chosen by
	 * the exception's class, and IncompatibleClassChangeError is used when none of the three
	 * checks matches.
	 */
	static java.lang.LinkageError failure(java.lang.ReflectiveOperationException exception) {
	    if (exception.getCause() instanceof java.lang.LinkageError) {
		return (java.lang.LinkageError) exception.getCause();
	    }
	    java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(
		    exception.getMessage());
	    if (exception instanceof java.lang.IllegalAccessException) {
		error = new java.lang.IllegalAccessError(exception.getMessage());
	    }
	    if (exception instanceof java.lang.NoSuchMethodException) {
		error = new java.lang.NoSuchMethodError(exception.getMessage());
	    }
	    if (exception instanceof java.lang.NoSuchFieldException) {
		error = new java.lang.NoSuchFieldError(exception.getMessage());
	    }
	    // The cause is the exception's own cause when it has one, and otherwise the exception
	    // itself.
	    error.initCause(exception.getCause() == null ? exception : exception.getCause());
	    return error;
	}

	/**
	 * The unchecked cast to T lets any Throwable, checked ones included, be thrown without a
	 * throws clause. The method never returns, and its RuntimeException return type lets callers
	 * write throw pass(t).
	 */
	static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T {
	    throw (T) throwable;
	}
    }
}

/*
 * Presents the float values held by a dO backing as a set view that can be queried and shrunk but
 * not grown: lookups, removals and bulk operations go to the backing, and the four methods
 * b(float), b(Collection), b(f_2) and c(float[]) throw UnsupportedOperationException. Most calls
 * into the backing and into library code go through private static helpers. Each helper links a
 * call site once through the bootstrap method and stores that site, or the linking error, in its
 * own slot of the shared CallSiteCache.cells array. It then invokes the linked target with exact
 * argument types. The retain methods walk the iterator from b(), while d(float[]), equals and
 * hashCode read the backing's slot arrays directly and count only slots whose state byte is 1.
 */
package gnu.trove.f.b;

import gnu.trove.f_2;

import gnu.trove.d.H;
import gnu.trove.g.I;
import gnu.trove.i.d_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class dT implements d_2 {
	protected dT(dO backing) {
		// The reference is stored as given, so changes made to the backing later are seen through
		// this view and removals made here reach the backing.
		this.backing = backing;
	}

	public H b() {
		// Each call builds a new iterator from the backing, passed twice; the retain methods below
		// call remove on it for each value they drop.
		return new dR(backing, backing);
	}

	public float a() {
		return mapNoEntryValue(backing);
	}

	public int size() {
		return mapSize(backing);
	}

	public boolean isEmpty() {
		// The helper returns an int; only a result of exactly 0 makes this method return true, and
		// any other value gives false.
		return 0 == mapIsEmpty(backing);
	}

	public boolean a(final float entry) {
		return mapContains(backing, entry);
	}

	public float[] c() {
		return mapValues(backing);
	}

	public float[] a(float[] dest) {
		return mapValuesInto(backing, dest);
	}

	/**
	 * Modifying this set is not supported.
	 */
	public boolean b(float entry) {
		// Fails for every argument without consulting the backing.
		throw new UnsupportedOperationException();
	}

	/**
	 * Removes <tt>entry</tt> if it is present.
	 *
	 * @param entry
	 *            the object to remove from the set.
	 * @return <tt>true</tt> if the set was modified by the remove operation.
	 */
	public boolean c(float entry) {
		// The result is whether two double values from the backing differ: one depends only on the
		// backing, the other on the backing and the entry. The bulk removal methods below count a
		// true result here as a change.
		return mapSizeAsDouble(backing) != mapIndexAsDouble(backing, entry);
	}

	/**
	 * Tests the set to determine if all of the elements in
	 * <tt>collection</tt> are present.
	 *
	 * @param collection
	 *            a <code>Collection</code> value
	 * @return true if all elements were found in the set.
	 */
	public boolean a(Collection<?> collection) {
		for (Object element : collection) {
			// Any element that is not a Float ends the check with false, and so does null, since
			// instanceof is false for null. An empty collection never enters the loop and yields
			// true.
			if (element instanceof Float) {
				float c = unboxFloat((Float) element);
				if (!mapContainsBoxed(backing, c)) {
					return false;
				}
			} else {
				return false;
			}

		}
		return true;
	}

	/**
	 * Tests the set to determine if all of the elements in
	 * <tt>collection</tt> are present.
	 *
	 * @param collection
	 *            a collection of <code>float</code> values
	 * @return true if all elements were found in the set.
	 */
	public boolean a(f_2 collection) {
		// Stops at the first value the backing reports absent; for an empty collection the loop
		// never runs and the result is true.
		H iterator = collection.b();
		while (iterator.hasNext()) {
			if (!mapContainsNext(backing, iterator.a())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tests the set to determine if all of the elements in
	 * <tt>array</tt> are present.
	 *
	 * @param array
	 *            as an array of <code>float</code> primitives.
	 * @return true if all elements were found in the set.
	 */
	public boolean b(float[] array) {
		// For an empty array the result is true; otherwise the first absent value returns false
		// and the remaining values are not checked.
		for (float element : array) {
			if (!mapContainsElement(backing, element)) {
				return false;
			}
		}
		return true;
	}

	public boolean b(Collection<? extends Float> collection) {
		throw new UnsupportedOperationException();

	}

	public boolean b(f_2 collection) {
		throw new UnsupportedOperationException();
	}

	public boolean c(float[] array) {
		throw new UnsupportedOperationException();
	}

	public boolean c(Collection<?> collection) {
		boolean modified = false;
		H iter = b();
		while (iter.hasNext()) {
			// Each stored value is boxed so Collection.contains can test it against the
			// collection's objects. With an empty collection every value is removed, and the
			// result is true whenever the set held anything.
			if (!collection.contains(boxFloat(iter.a()))) {
				// Removal goes through the iterator doing the walk, not through the backing
				// directly, and each removal sets modified.
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}

	public boolean c(f_2 collection) {
		// Retaining a set's own values cannot change it, so the walk is skipped and false is
		// returned.
		if (this == collection) {
			return false;
		}
		boolean modified = false;
		H iter = b();
		while (iter.hasNext()) {
			if (!collection.a(iter.a())) {
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}

	public boolean d(float[] array) {
		boolean changed = false;
		// Runs once on the caller's array before any searchValues call, and the same array object
		// is then searched for every occupied slot.
		prepareValues(array);
		// b holds the stored values and q_2 holds one state byte per slot at the same index. The
		// loop bounds i by set.length and then indexes states with it, so q_2 must be at least as
		// long as b.
		float[] set = backing.b;
		byte[] states = backing.q_2;

		// Counts i down from the last slot to 0; for a length of 4, i takes 3, 2, 1, 0. A slot
		// counts only when its state is 1, and a negative searchValues result marks its value as
		// missing from the array. mapRemoveAt then removes that value by slot index, not by value.
		for (int i = set.length; i-- > 0;) {
			if (states[i] == 1 && searchValues(array, set[i]) < 0) {
				mapRemoveAt(backing, i);
				changed = true;
			}
		}
		return changed;
	}

	public boolean d(Collection<?> collection) {
		boolean changed = false;
		for (Object element : collection) {
			// Unlike a(Collection), non-Float elements, null included, are skipped rather than
			// ending the call. A value listed twice is passed to c(float) twice, and changed
			// becomes true if either call returns true.
			if (element instanceof Float) {
				float c = unboxFloatForRemoval((Float) element);
				if (c(c)) {
					changed = true;
				}
			}
		}
		return changed;
	}

	public boolean d(f_2 collection) {
		// Removing all of its own values empties the set, so clear runs and true is returned even
		// if the set was already empty.
		if (this == collection) {
			clear();
			return true;
		}
		boolean changed = false;
		H iter = collection.b();
		// Each value of the other collection goes through c(float); changed records whether any of
		// those calls returned true.
		while (iter.hasNext()) {
			float element = iter.a();
			if (c(element)) {
				changed = true;
			}
		}
		return changed;
	}

	public boolean e(float[] array) {
		boolean changed = false;
		// Walks the array from its last index down to 0. Once a c(float) call returns true,
		// changed stays true, and the remaining values are still processed.
		for (int i = array.length; i-- > 0;) {
			if (c(array[i])) {
				changed = true;
			}
		}
		return changed;
	}

	public void clear() {
		mapClear(backing);
	}

	/**
	 * Executes <tt>procedure</tt> for each element in the set.
	 *
	 * @param procedure
	 *            the procedure to execute for each element
	 * @return false if the loop over the set terminated because the procedure
	 *         returned false for some value.
	 */
	public boolean a(I procedure) {
		// The backing's boolean answer is returned as is; the procedure is passed through
		// untouched.
		return mapForEach(backing, procedure);
	}

	/**
	 * Compares the specified object with this set for equality. Returns
	 * <tt>true</tt> if the specified object is also a set, the two sets have
	 * the same size, and every member of the specified set is contained in this
	 * set (or equivalently, every member of this set is contained in the
	 * specified set). This definition ensures that the equals method works
	 * properly across different implementations of the set interface.
	 *
	 * @param other
	 *            object to be compared for equality with this set.
	 * @return <tt>true</tt> if the specified object is equal to this set.
	 */
	@Override
	public boolean equals(Object other) {
		// Any object that does not implement d_2, null included, is unequal.
		if (!(other instanceof d_2)) {
			return false;
		}
		d_2 that = (d_2) other;
		// A size mismatch returns false before any value is checked.
		if (that.size() != this.size()) {
			return false;
		}
		// Scans the backing's slots directly, skips every slot whose state byte is not 1, and asks
		// that for each stored value; the first value that does not hold ends the scan with false.
		for (int i = backing.q_2.length; i-- > 0;) {
			if (backing.q_2[i] != 1) {
				continue;
			}
			float element = backing.b[i];
			if (!that.a(element)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the hash code value for this set. The hash code of a set is
	 * defined to be the sum of the hash codes of the elements in the set.
	 * Because equals method returns <tt>true</tt> for any two sets with the
	 * same elements, this ensures that the <tt>equals</tt> method works
	 * properly across different implementations of the <tt>Set</tt> interface.
	 *
	 * @return a <code>int</code> value
	 */
	@Override
	public int hashCode() {
		int hashcode = 0;
		// Sums hashFloat over occupied slots only, so an empty set gives 0. Because addition does
		// not depend on order, hashes 5 and 7 give 12 whichever slot holds which value. Int
		// overflow wraps, so large sets still give a defined result.
		for (int i = backing.q_2.length; i-- > 0;) {
			if (backing.q_2[i] != 1) {
				continue;
			}
			hashcode += hashFloat(backing.b[i]);
		}
		return hashcode;
	}

	@Override
	public String toString() {
		// The buffer starts with text from bX$dz.y, then mapForEachInto runs over the backing with
		// a dU built from this set and the buffer. A second bX$dz.y text is appended before the
		// buffer is turned into the result.
		final StringBuilder buffer = new StringBuilder(
				bX$dz.y(""));
		mapForEachInto(backing, new dU(this, buffer));
		appendTo(buffer, bX$dz.y(""));
		return builderToString(buffer);
	}

	final dO backing;

	// Decodes the owner class, member name and descriptor from data with a
	// key built from name, and links a call site to that method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name,
			MethodType type, String data) {
		// taget stays null until one of the two lookups below succeeds. Any exception inside the
		// try block becomes a BootstrapMethodError with no cause: a name shorter than eight chars,
		// data too short for its own lengths, an unknown class or an inaccessible method.
		MethodHandle taget = null;
		int key_1 = 0;
		int key_2 = 0;
		int key_3 = 0;
		int key_4 = 0;
		try {
			{
				// Packs the first eight chars of name into four ints, two chars each. The char at
				// the even index fills the low 16 bits and the next char the high 16 bits, so
				// chars 0x0041 and 0x0042 give 0x00420041.
				int i = 0, length = 4;
				int[] keyB = new int[length];
				char[] chars = name.toCharArray();
				while (i < keyB.length) {
					int i_ = i + 1;
					keyB[i] = chars[i << 1] | (int) chars[(i << 1) + 1] << 16;
					i = i_;
				}
				char[] dat = data.toCharArray();
				for (i = 0, length = dat.length; i < length; ++i) {
					// Before each block of eight data chars, that is at indices 0, 8, 16 and so
					// on, the four running key words go through 48 more mixing rounds. They are
					// never reset, so every block depends on all the rounds that came before it.
					if ((i % 8) == 0) {
						for (int r = 0; r <= 47; ++r) {
							// Each round updates the words in pairs, key_2 from key_1 and then
							// key_1 from the new key_2, likewise key_4 and key_3. Every update
							// adds keyB[r % 4] + r, so all four packed name words are used in
							// turn; int arithmetic wraps on overflow.
							key_2 += key_1 + ((key_1 << 6) ^ (key_1 >> 8))
									+ (keyB[r % 4] + r);
							key_1 += key_2 + ((key_2 << 6) ^ (key_2 >> 8))
									+ (keyB[r % 4] + r);
							key_4 += key_3 + ((key_3 << 6) ^ (key_3 >> 8))
									+ (keyB[r % 4] + r);
							key_3 += key_4 + ((key_4 << 6) ^ (key_4 >> 8))
									+ (keyB[r % 4] + r);
						}
					}

					// Block positions 0 to 7 XOR the char with the high 16 bits of key_1, the low
					// 16 bits of key_2, the high 16 bits of key_3 and the low 16 bits of key_4,
					// and that cycle repeats once. The cast to char keeps only the low 16 bits of
					// the result.
					switch (i % 8) {
					case 0:
						dat[i] = (char) (key_1 >> 16 ^ dat[i]);
						break;
					case 1:
						dat[i] = (char) (key_2 ^ dat[i]);
						break;
					case 2:
						dat[i] = (char) (key_3 >> 16 ^ dat[i]);
						break;
					case 3:
						dat[i] = (char) (key_4 ^ dat[i]);
						break;
					case 4:
						dat[i] = (char) (key_1 >> 16 ^ dat[i]);
						break;
					case 5:
						dat[i] = (char) (key_2 ^ dat[i]);
						break;
					case 6:
						dat[i] = (char) (key_3 >> 16 ^ dat[i]);
						break;
					case 7:
						dat[i] = (char) (key_4 ^ dat[i]);
						break;
					}
				}
				// The decoded chars hold, in order: a selector at index 0, the class name length
				// at index 1, the class name from index 2, a method name length, the method name,
				// and the method descriptor up to the end. With dat[1] = 5, the class name is
				// chars 2 to 6 and nameAt is 7. With dat[7] = 3, the method name is chars 8 to 10
				// and the descriptor starts at 11.
				Class<?> owner = Class.forName(new String(dat, 2, dat[1]));
				int nameAt = (dat[1] + 2);
				int nameLength = dat[nameAt];
				// A selector of 184 resolves a static method; any other selector resolves a
				// virtual method on the owner class. Both parse the descriptor with this class's
				// class loader.
				switch (dat[0]) {
				case 184:
					taget = lookup.findStatic(owner,
							new String(dat, nameAt + 1, nameLength),
							MethodType.fromMethodDescriptorString(
									new String(dat, (nameAt + nameLength + 1),
											dat.length - (nameAt + nameLength + 1)),
									dT.class.getClassLoader()));
					break;
				default:
					taget = lookup.findVirtual(owner,
							new String(dat, nameAt + 1, nameLength),
							MethodType.fromMethodDescriptorString(
									new String(dat, (nameAt + nameLength + 1),
											dat.length - (nameAt + nameLength + 1)),
									dT.class.getClassLoader()));
					break;
				}
			}
			// Adapts the resolved handle to the type the call site asks for. An incompatible pair
			// throws here, and the catch below turns that into BootstrapMethodError.
			taget = taget.asType(type);
		} catch (Exception e_) {
			throw new BootstrapMethodError();
		}
		// A ConstantCallSite never changes its target, so the name and descriptor are decoded only
		// once per linked slot.
		return new ConstantCallSite(taget);
	}

	/**
	 * Reaches the backing through call-site slot 0. The same pattern repeats in every helper
	 * below, each with its own slot number and method type.
	 */
	private static float mapNoEntryValue(Object obj) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(0);
		// A null slot means no link has been tried yet. The site is then linked with the bootstrap
		// handle, the current lookup and this helper's method type, and the outcome is stored with
		// keep.
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						0,
						CallSiteCache
								.site((MethodHandle) bootstrapHandle(),
										(MethodHandles.Lookup) MethodHandles
												.lookup(),
										(String) "",
										(MethodType) typeFloatOfObject(),
										(String) ""),
						null);
			} catch (java.lang.LinkageError ex) {
				// A failed link is stored in the slot in place of a call site, so every later call
				// rethrows the same error without linking again. BootstrapMethodError is a
				// LinkageError, so failures from the bootstrap method are kept here too.
				cache = CallSiteCache.keep(0, null, ex);
			}
		}
		try {
			// get throws the stored error when the slot holds one, so a failed link surfaces on
			// every call.
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			// invokeExact needs the call's static types to match the site's type exactly: an
			// Object argument and a float result, as built by typeFloatOfObject.
			return (float) mh.invokeExact(obj);
		} catch (java.lang.Throwable ex) {
			// pass rethrows any Throwable from the target unchanged, checked exceptions included,
			// without wrapping it.
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 holds the handle to this class's static bootstrap method, found with findStatic
		// and bootstrapType. Each other helper calls this method first when it links its own slot.
		CallSiteCache cache = CallSiteCache.cells.get(1);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(1, MethodHandles.lookup()
						.findStatic(dT.class, "",
								bootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				// failure turns a reflective exception into the matching LinkageError before it is
				// stored, so get always rethrows an unchecked error.
				cache = CallSiteCache.keep(1, null,
						CallSiteCache.failure(ex));
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(1, null, ex);
			}
		}
		return (MethodHandle) cache.get();
	}

	private static MethodType bootstrapType() {
		{
			// The parameter list (Lookup, String, MethodType, String) with an Object result
			// matches the bootstrap method's declaration, which findStatic requires exactly.
			final Class<?>[] L = {
					MethodHandles.Lookup.class,
					String.class,
					MethodType.class,
					String.class
			};
			return MethodType.methodType(Object.class, L);
		}
	}

	private static MethodType typeFloatOfObject() {
		{
			final Class<?>[] L = {
					Object.class
			};
			return MethodType.methodType(float.class, L);
		}
	}

	/**
	 * Slot 2 with the (Object)int type. mapIsEmpty uses the same type but slot 3, so the two sites
	 * are linked and cached separately.
	 */
	private static int mapSize(Object obj) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(2);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						2,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeIntOfObject(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(2, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (int) mh.invokeExact(obj);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeIntOfObject() {
		{
			final Class<?>[] L = {
					Object.class
			};
			return MethodType.methodType(int.class, L);
		}
	}

	private static int mapIsEmpty(Object obj) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(3);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						3,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeIntOfObject(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(3, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (int) mh.invokeExact(obj);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	/**
	 * Slot 4 with the (Object, float)boolean type; slots 10, 11 and 12 reuse this type but each
	 * links its own site.
	 */
	private static boolean mapContains(Object obj, float arg1) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(4);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						4,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeContainsFloat(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(4, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (boolean) mh.invokeExact(obj, arg1);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeContainsFloat() {
		{
			final Class<?>[] L = {
					Object.class,
					float.class
			};
			return MethodType.methodType(boolean.class, L);
		}
	}

	/**
	 * Slot 5 returns a float array taken from the backing; c() hands it to its caller as is.
	 */
	private static float[] mapValues(Object obj) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(5);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						5,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeArrayOfObject(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(5, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (float[]) mh.invokeExact(obj);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeArrayOfObject() {
		{
			final Class<?>[] L = {
					Object.class
			};
			return MethodType.methodType(float[].class, L);
		}
	}

	/**
	 * Slot 6 passes the caller's destination array along with the backing and returns whatever
	 * array the target produces.
	 */
	private static float[] mapValuesInto(Object obj, float[] arg1) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(6);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						6,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeArrayOfObjectArray(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(6, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (float[]) mh.invokeExact(obj, arg1);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeArrayOfObjectArray() {
		{
			final Class<?>[] L = {
					Object.class,
					float[].class
			};
			return MethodType.methodType(float[].class, L);
		}
	}

	/**
	 * Slots 7 and 8 both return double; c(float) only compares their two results with each other.
	 */
	private static double mapSizeAsDouble(Object obj) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(7);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						7,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeDoubleOfObject(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(7, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (double) mh.invokeExact(obj);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeDoubleOfObject() {
		{
			final Class<?>[] L = {
					Object.class
			};
			return MethodType.methodType(double.class, L);
		}
	}

	private static double mapIndexAsDouble(Object obj, float arg1) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(8);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						8,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeDoubleOfObjectFloat(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(8, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (double) mh.invokeExact(obj, arg1);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeDoubleOfObjectFloat() {
		{
			final Class<?>[] L = {
					Object.class,
					float.class
			};
			return MethodType.methodType(double.class, L);
		}
	}

	/**
	 * Slot 9 shares typeFloatOfObject with slots 0 and 17; the argument is a Float that
	 * a(Collection) has already checked with instanceof.
	 */
	private static float unboxFloat(Object obj) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(9);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						9,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeFloatOfObject(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(9, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (float) mh.invokeExact(obj);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static boolean mapContainsBoxed(Object obj, float arg1) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(10);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						10,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeContainsFloat(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(10, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (boolean) mh.invokeExact(obj, arg1);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static boolean mapContainsNext(Object obj, float arg1) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(11);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						11,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeContainsFloat(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(11, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (boolean) mh.invokeExact(obj, arg1);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static boolean mapContainsElement(Object obj, float arg1) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(12);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						12,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeContainsFloat(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(12, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (boolean) mh.invokeExact(obj, arg1);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	/**
	 * Slot 13 takes only a float and no backing; c(Collection) uses the boxed result to call
	 * Collection.contains.
	 */
	private static Float boxFloat(float flo) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(13);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						13,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeBoxFloat(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(13, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (Float) mh.invokeExact(flo);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeBoxFloat() {
		{
			final Class<?>[] L = {
					float.class
			};
			return MethodType.methodType(Float.class, L);
		}
	}

	/**
	 * Slot 14 receives only the caller's array and returns nothing; d(float[]) calls it before any
	 * searchValues lookup.
	 */
	private static void prepareValues(float[] value) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(14);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						14,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeVoidArray(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(14, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			mh.invokeExact(value);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeVoidArray() {
		{
			final Class<?>[] L = {
					float[].class
			};
			return MethodType.methodType(void.class, L);
		}
	}

	/**
	 * Slot 15 takes an array and a value; d(float[]) treats a negative result as the value being
	 * absent.
	 */
	private static int searchValues(float[] value, float in) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(15);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						15,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeIntArrayFloat(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(15, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (int) mh.invokeExact(value, in);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeIntArrayFloat() {
		{
			final Class<?>[] L = {
					float[].class,
					float.class
			};
			return MethodType.methodType(int.class, L);
		}
	}

	/**
	 * Slot 16 takes a slot index into the backing's arrays, not a value, so the index must come
	 * from the backing's current layout.
	 */
	private static void mapRemoveAt(Object obj, int pos) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(16);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						16,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeVoidObjectInt(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(16, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			mh.invokeExact(obj, pos);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeVoidObjectInt() {
		{
			final Class<?>[] L = {
					Object.class,
					int.class
			};
			return MethodType.methodType(void.class, L);
		}
	}

	private static float unboxFloatForRemoval(Object obj) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(17);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						17,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeFloatOfObject(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(17, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (float) mh.invokeExact(obj);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	/**
	 * Slot 18 returns nothing; clear and d(f_2) on itself both reach the backing through it.
	 */
	private static void mapClear(Object obj) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(18);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						18,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeVoidObject(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(18, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			mh.invokeExact(obj);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeVoidObject() {
		{
			final Class<?>[] L = {
					Object.class
			};
			return MethodType.methodType(void.class, L);
		}
	}

	/**
	 * Slot 19 takes the procedure as a plain Object, so the (Object, Object)boolean type covers
	 * it; slot 21 reuses the same type.
	 */
	private static boolean mapForEach(Object obj, Object arg2) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(19);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						19,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeBooleanObjects(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(19, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (boolean) mh.invokeExact(obj, arg2);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeBooleanObjects() {
		{
			final Class<?>[] L = {
					Object.class,
					Object.class
			};
			return MethodType.methodType(boolean.class, L);
		}
	}

	/**
	 * Slot 20 maps one float to an int; hashCode adds these results over the occupied slots.
	 */
	private static int hashFloat(float arg1) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(20);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						20,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeIntFloat(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(20, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (int) mh.invokeExact(arg1);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeIntFloat() {
		{
			final Class<?>[] L = {
					float.class
			};
			return MethodType.methodType(int.class, L);
		}
	}

	private static boolean mapForEachInto(Object obj, Object arg2) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(21);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						21,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeBooleanObjects(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(21, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (boolean) mh.invokeExact(obj, arg2);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	/**
	 * Slot 22 returns a StringBuilder, which toString ignores because it keeps its own reference
	 * to the buffer.
	 */
	private static StringBuilder appendTo(Object obj, Object arg2) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(22);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						22,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeBuilderObjects(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(22, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (StringBuilder) mh.invokeExact(obj, arg2);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeBuilderObjects() {
		{
			final Class<?>[] L = {
					Object.class,
					Object.class
			};
			return MethodType.methodType(StringBuilder.class, L);
		}
	}

	/**
	 * Slot 23 is the last of the 24 slots in cells.
	 */
	private static String builderToString(Object obj) {
		MethodHandle mh;
		CallSite callsite;
		CallSiteCache cache = CallSiteCache.cells.get(23);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
						23,
						CallSiteCache.site(
								(MethodHandle) bootstrapHandle(),
								(MethodHandles.Lookup) MethodHandles.lookup(),
								(String) "",
								(MethodType) typeStringOfObject(),
								(String) ""), null);
			} catch (java.lang.LinkageError ex) {
				cache = CallSiteCache.keep(23, null, ex);
			}
		}
		try {
			callsite = (CallSite) cache.get();
		} catch (java.lang.LinkageError ex) {
			throw ex;
		}
		mh = callsite.getTarget();
		try {
			return (String) mh.invokeExact(obj);
		} catch (java.lang.Throwable ex) {
			throw CallSiteCache.<RuntimeException> pass(ex);
		}
	}

	private static MethodType typeStringOfObject() {
		{
			final Class<?>[] L = {
					Object.class
			};
			return MethodType.methodType(String.class, L);
		}
	}

	// Holds, per call slot, the linked call site or the error raised while
	// linking it.
	private static final class CallSiteCache {
		/**
		 * Holds 24 slots, indices 0 to 23, one per helper in this class, with slot 1 used for the
		 * bootstrap handle. keep only fills an empty slot, so each slot is written at most once.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(
				24);
		final Object result;
		final LinkageError er;

		CallSiteCache(Object res, LinkageError error) {
			this.result = res;
			this.er = error;
		}

		static CallSiteCache keep(int at, Object res, LinkageError error) {
			// compareAndSet only stores into an empty slot. When two threads link the same slot at
			// once, the first stored entry wins, and both threads get that entry back from
			// cells.get.
			cells.compareAndSet(at, null, new CallSiteCache(res,
					error));
			return cells.get(at);
		}

		Object get() {
			// Rethrows the stored error when there is one; otherwise returns the stored call site
			// or handle.
			if (er != null) {
				throw er;
			}
			return result;
		}

		/**
		 * params must come in bootstrap order: lookup, name, type, data. Index 2 is the MethodType
		 * that the returned site's target must equal exactly, or WrongMethodTypeException is
		 * thrown.
		 */
		static Object site(MethodHandle taget, Object... params) {
			try {
				Object obj;
				obj = taget.invokeWithArguments(params);
				if (!(obj instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				if (!((java.lang.invoke.CallSite) obj).getTarget().type()
						.equals(params[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return obj;
			} catch (java.lang.Error er) {
				throw er;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle taget, Object... params) {
			try {
				if (!(taget.type().parameterCount() >= 2 && taget.type()
						.parameterType(0) == MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				Object obj = taget.invokeWithArguments(params);

				return MethodHandles.identity(
						(Class<?>) params[2])
						.invoke(obj);
			} catch (java.lang.Error er) {
				throw er;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(ReflectiveOperationException ex) {
			// A cause that is already a LinkageError is returned as is. Otherwise the default
			// IncompatibleClassChangeError is replaced when the exception type matches:
			// IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
			// NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError.
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			LinkageError er = new java.lang.IncompatibleClassChangeError(
					ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				er = new java.lang.IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				er = new java.lang.NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				er = new java.lang.NoSuchFieldError(ex.getMessage());
			}
			// The new error's cause is the original cause, or the exception itself when it has
			// none.
			er.initCause(ex.getCause() == null ? ex : ex.getCause());
			return er;
		}

		/**
		 * The cast to T is erased at run time, so any Throwable is thrown as is while the compiler
		 * treats it as T. The RuntimeException return type lets callers write throw pass(ex), and
		 * the method never returns normally.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable ex)
				throws T {
			throw (T) ex;
		}
	}
}

/*
 * Presents the float keys of the backing dF table as a d_2 collection view that answers queries,
 * removes entries and iterates, but rejects every add operation with
 * UnsupportedOperationException. Public methods either walk the table's parallel arrays directly
 * (keys in b.b, slot states in b.q_2, where state 1 marks an occupied slot) or forward to private
 * static helpers. Each helper links a CallSite through the bootstrap method the first time it
 * runs, caches the site or the LinkageError in its own slot of the shared LinkageCell array, and
 * then invokes the site's target exactly. The view keeps no data beyond its reference to the
 * table, so changes made here and changes made through the table are visible to each other.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.dL;
import gnu.trove.f_2;
import gnu.trove.d.H;
import gnu.trove.g.I;
import gnu.trove.i.d_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Query and removal methods pass straight through to the table; add-style methods all throw
 * UnsupportedOperationException.
 */
public class dK implements d_2 {

	/**
	 * The backing table. It is shared with the code that created this view and is never replaced.
	 */
	final dF b;

	protected dK(final dF set) {
		this.b = set;
	}

	@Override
	public H b() {
		// Both constructor arguments are the same table. The returned iterator's remove() is what
		// c(Collection) and c(f_2) use to delete entries while walking.
		return new dI(b, b);
	}

	@Override
	public float a() {
		return firstValue(b);
	}

	@Override
	public int size() {
		return sizeOf(b);
	}

	@Override
	public boolean isEmpty() {
		// Tests the slot-3 result against zero instead of calling size(). size() goes through slot
		// 2, and each slot is linked and cached on its own.
		return 0 == countOf(b);
	}

	@Override
	public boolean a(float entry) {
		return containsFloat(b, entry);
	}

	@Override
	public float[] c() {
		return (float[]) toFloatArray(b);
	}

	@Override
	public float[] a(float[] dest) {
		return (float[]) toFloatArrayInto(b, dest);
	}

	@Override
	public boolean b(float entry) {
		// Adding a single value is rejected, as are the three bulk add overloads below.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(float entry) {
		// Reports true when the slot-7 value differs from the value that slot 8 returns for the
		// key. When the two are equal the result is false.
		return noEntryChar(b) != charFor(b, entry);
	}

	@Override
	public boolean a(Collection<?> collection) {

		// Stops at the first element that is not a Float, or whose slot-10 call returns false.
		// Elements checked before that point are not rolled back.
		for (Object elem : collection) {
			if (elem instanceof Float) {
				float c = unbox((Float) elem);
				if (!removeFloat(b, c)) {
					return false;
				}
			} else {
				// A non-Float element ends the loop with false. It is not skipped, which differs
				// from d(Collection).
				return false;
			}
		}

		// Reached only when every element passed, so an empty collection gives true.
		return true;
	}

	@Override
	public boolean a(f_2 collection) {
		// Walks the other collection with its own iterator, so this table is only read here.
		H iter = collection.b();
		while (iter.hasNext()) {
			float element = iter.a();
			// Returns false as soon as one value gets false from slot 11. An empty argument yields
			// true.
			if (!hasFloat(b, element)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean b(float[] array) {
		for (float element : array) {
			// Same early exit as above, using slot 12 per element. An empty array gives true.
			if (!containsValue(b, element)) return false;
		}
		return true;
	}

	@Override
	public boolean b(Collection<? extends Float> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean b(f_2 collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(float[] array) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(Collection<?> collection) {
		// Becomes true only once something is removed. If everything is kept, the method returns
		// false.
		boolean modified = false;
		H iter = b();
		while (iter.hasNext()) {
			// Each key is boxed through slot 13 so that Collection.contains can compare it against
			// the caller's Object elements.
			if (!collection.contains(box(iter.a()))) {
				// Removing through the iterator, rather than through the table directly, keeps the
				// walk in step with the deletion.
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean c(f_2 collection) {
		// Retaining the view's own contents keeps everything, so it returns false without walking.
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

	@Override
	public boolean d(float[] array) {
		boolean changed = false;
		// The caller's array object itself goes to slot 14 before the scan; no copy is made here.
		sortValues(array);
		// These are direct references to the table's arrays. States are read per index and must
		// line up with keys at the same index.
		float[] keys = b.b;
		byte[] states = b.q_2;
		// Scans from the highest index down to 0. Only slots with state 1 are considered, so free
		// and other states are skipped.
		for (int i = keys.length; i-- > 0;) {
			// A slot is removed when slot 15 gives a negative result for the prepared array and
			// that slot's key.
			if (states[i] == 1 && compareFloat(array, keys[i]) < 0) {
				removeAt(b, i);
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean d(Collection<?> collection) {
		boolean modified = false;
		for (Object element : collection) {
			// Non-Float elements are skipped silently here, unlike a(Collection), which stops on
			// them.
			if (element instanceof Float) {
				// Each removal goes through c(float), so the modified flag follows that method's
				// true or false result.
				if (c(unboxAgain((Float) element))) {
					modified = true;
				}
			}
		}
		return modified;
	}

	@Override
	public boolean d(f_2 collection) {
		// Removing a collection from itself empties the table through clear(). It returns true
		// even when the table was already empty. This also avoids walking this view's own iterator
		// while c(float) removes from the same table.
		if (this == collection) {
			clear();
			return true;
		} else {
			boolean changed = false;
			H iter = collection.b();
			while (iter.hasNext()) {
				if (c(iter.a())) {
					changed = true;
				}
			}
			return changed;
		}
	}

	@Override
	public boolean e(float[] array) {
		boolean changed = false;
		// Walks the array from its last element to its first. Duplicates are harmless because each
		// call only affects the flag.
		for (int i = array.length; i-- > 0;) {
			if (c(array[i])) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public void clear() {
		clearTable(b);
	}

	@Override
	public boolean a(I procedure) {
		return forEachKey(b, procedure);
	}

	@Override
	public boolean equals(Object other) {
		// Any d_2 implementation can compare equal, not only this class.
		if (!(other instanceof d_2))
			return false;
		d_2 that = (d_2) other;
		// Matching sizes plus every key of this view being found in the other (via that.a) is
		// taken as equality.
		if (that.size() != this.size())
			return false;
		// Only slots whose state is 1 hold live keys. Others are skipped even though b.b still has
		// a value at that index.
		for (int i = b.q_2.length; i-- > 0;) {
			if (b.q_2[i] == 1) {
				if (!that.a(b.b[i])) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The sum of per-key hashes does not depend on slot order, so two views with the same keys
		// but different table layouts hash alike. For example, keys hashing to 3 and 5 give 8 in
		// either order. Overflow simply wraps.
		int hashcode = 0;
		for (int i = b.q_2.length; i-- > 0;) {
			if (b.q_2[i] == 1) {
				hashcode += hashOf(b.b[i]);
			}
		}
		return hashcode;
	}

	@Override
	public String toString() {
		// The buffer starts with the text from bX$dz.y. The per-entry call on the next line then
		// appends through dL, which receives both this view and the buffer.
		StringBuilder buf = new StringBuilder(bX$dz.y(""));
		forEachEntry(b, new dL(this, buf));
		// The second text is appended after all entries, and the builder's content is then turned
		// into the returned String through slot 23.
		appendTo(buf, bX$dz.y(""));
		return builderToString(buf);
	}

	/**
	 * Resolves a MethodHandle from a name/info pair and wraps it in a ConstantCallSite of the
	 * requested type. The first eight chars of name seed four mixing keys, which are XORed over
	 * the chars of info. The transformed info is then read as a kind, a class name, a member name
	 * and a method descriptor. Any exception ends the loop and leads to a BootstrapMethodError.
	 */
	private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String info) {
		Exception e = null;
		while (e == null) {
			try {
				// Starts at zero and is updated only by the mixing loop. Every output therefore
				// depends on name through p.
				int p0 = 0, p1 = 0, p2 = 0, p3 = 0;
				int[] p = new int[4];
				char[] cs = name.toCharArray();
				// Packs two chars per int, second char in the high 16 bits. A name shorter than
				// eight chars throws ArrayIndexOutOfBoundsException, which is caught below.
				p[0] = (cs[1] << 16) | cs[0];
				p[1] = (cs[3] << 16) | cs[2];
				p[2] = (cs[5] << 16) | cs[4];
				p[3] = (cs[7] << 16) | cs[6];
				char[] is = info.toCharArray();
				for (int i = 0, il = is.length; i < il; i++) {
					// Every eighth info char (indices 0, 8, 16, ...) reruns 48 mixing rounds. This
					// continues from the previous state, so later blocks depend on all earlier
					// ones.
					if (i % 8 == 0) {
						for (int j = 0; j <= 47; j++) {
							p1 += p0 + ((p0 << 6) ^ (p0 >> 8)) + (p[j % 4] + j);
							p0 += p1 + ((p1 << 6) ^ (p1 >> 8)) + (p[j % 4] + j);
							p3 += p2 + ((p2 << 6) ^ (p2 >> 8)) + (p[j % 4] + j);
							p2 += p3 + ((p3 << 6) ^ (p3 >> 8)) + (p[j % 4] + j);
						}
					}
					// Chars at positions 0 and 4 of each block of eight take p0's high half, 1 and
					// 5 take p1, 2 and 6 take p2's high half, and 3 and 7 take p3. Assigning to a
					// char keeps only the low 16 bits.
					switch (i % 8) {
						default:
							break;
						case 0:
						case 4:
							is[i] ^= p0 >> 16;
							break;
						case 1:
						case 5:
							is[i] ^= p1;
							break;
						case 2:
						case 6:
							is[i] ^= p2 >> 16;
							break;
						case 3:
						case 7:
							is[i] ^= p3;
							break;
					}
				}
				MethodHandle mh = null;
				// After transformation, is[1] holds the class name length and the name starts at
				// index 2. The member name length sits right after the class name, the member name
				// follows it, and the descriptor takes all remaining chars.
				Class<?> target = Class.forName(new String(is, 2, is[1]));

				// A leading value of 184 selects findStatic. Every other value resolves a virtual
				// method through findVirtual.
				switch (is[0]) {
					case 184:
						mh = caller.findStatic(
								target, new String(is, is[1] + 3, is[is[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(is, is[1] + is[is[1] + 2] + 3, is.length - (is[1] + is[is[1] + 2] + 3)), dK.class.getClassLoader()));
						break;
					default:
						mh = caller.findVirtual(
								target, new String(is, is[1] + 3, is[is[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(is, is[1] + is[is[1] + 2] + 3, is.length - (is[1] + is[is[1] + 2] + 3)), dK.class.getClassLoader()));
						break;
				}
				// asType adapts the handle to the exact type the caller asked for.
				// LinkageCell.site then checks the target type against that same request.
				return new ConstantCallSite(mh.asType(type));
			} catch (Exception ex) {
				e = ex;
			}
		}
		// dead code
		final Exception e2 = e;
		// The stored exception is not attached, so the thrown error carries no cause.
		throw new BootstrapMethodError();
	}

	/**
	 * The pattern used by every helper below: read the cell for its fixed slot, link on first use,
	 * and cache the CallSite or the LinkageError. Then call invokeExact, whose symbolic type comes
	 * from the declared parameter types and the cast on the result. That type must equal the
	 * site's (Object)float type, which is why the parameter is declared Object.
	 */
	private static float firstValue(final Object target) {
		LinkageCell linkageCell = LinkageCell.cells.get(0);
		if (linkageCell == null) {
			try {
				// Any LinkageError, including the BootstrapMethodError raised by LinkageCell.site,
				// is cached so later calls rethrow it instead of relinking.
				linkageCell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToFloat(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(0, null, linkageError);
			}
		}
		try {
			// get() rethrows a cached linking error; a Throwable raised by the target is passed on
			// unchanged by pass.
			return (float) ((CallSite) linkageCell.get()).getTarget().invokeExact(target);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Slot 1 caches the handle to this class's static bootstrap method. Every call site slot links
	 * through it.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell linkageCell = LinkageCell.cells.get(1);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(dK.class, "", typeBootstrap()), null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				// Reflective lookup failures are turned into the matching LinkageError by failure
				// before caching.
				linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(1, null, linkageError);
			}
		}
		return (MethodHandle) linkageCell.get();
	}

	private static MethodType typeBootstrap() {
		final Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		final MethodType mtype = MethodType.methodType(Object.class, ptypes);
		return mtype;
	}

	private static MethodType typeObjToFloat() {
		final Class<?>[] ptypes = {Object.class};
		final MethodType mtype = MethodType.methodType(float.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 2; same pattern with an (Object)int type.
	 */
	private static int sizeOf(final Object target) {
		LinkageCell linkageCell = LinkageCell.cells.get(2);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToInt(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(2, null, linkageError);
			}
		}
		try {
			return (int) ((CallSite) linkageCell.get()).getTarget().invokeExact(target);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeObjToInt() {
		final Class<?>[] ptypes = {Object.class};
		final MethodType mtype = MethodType.methodType(int.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 3, shares the (Object)int type with slot 2 but has its own cache entry. isEmpty() uses
	 * it.
	 */
	private static int countOf(final Object target) {
		LinkageCell linkageCell = LinkageCell.cells.get(3);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToInt(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(3, null, linkageError);
			}
		}
		try {
			return (int) ((CallSite) linkageCell.get()).getTarget().invokeExact(target);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Slot 4, (Object,float)boolean, backs a(float).
	 */
	private static boolean containsFloat(final Object target, final float key) {
		LinkageCell linkageCell = LinkageCell.cells.get(4);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjFloatToBool(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(4, null, linkageError);
			}
		}
		try {
			return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact(target, key);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeObjFloatToBool() {
		final Class<?>[] ptypes = {Object.class, float.class};
		final MethodType mtype = MethodType.methodType(boolean.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 5, (Object)float[]. The result is returned to callers of c() as is.
	 */
	private static float[] toFloatArray(final Object target) {
		LinkageCell linkageCell = LinkageCell.cells.get(5);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToFloatArray(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(5, null, linkageError);
			}
		}
		try {
			return (float[]) ((CallSite) linkageCell.get()).getTarget().invokeExact(target);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeObjToFloatArray() {
		final Class<?>[] ptypes = {Object.class};
		final MethodType mtype = MethodType.methodType(float[].class, ptypes);
		return mtype;
	}

	/**
	 * Slot 6, with the caller's array passed through as the second argument.
	 */
	private static float[] toFloatArrayInto(final Object target, final float[] dest) {
		LinkageCell linkageCell = LinkageCell.cells.get(6);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjFloatArrayToFloatArray(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(6, null, linkageError);
			}
		}
		try {
			return (float[]) ((CallSite) linkageCell.get()).getTarget().invokeExact(target, dest);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeObjFloatArrayToFloatArray() {
		final Class<?>[] ptypes = {Object.class, float[].class};
		final MethodType mtype = MethodType.methodType(float[].class, ptypes);
		return mtype;
	}

	/**
	 * Slot 7, (Object)char. It pairs with slot 8 in c(float).
	 */
	private static char noEntryChar(final Object target) {
		LinkageCell linkageCell = LinkageCell.cells.get(7);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToChar(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(7, null, linkageError);
			}
		}
		try {
			return (char) ((CallSite) linkageCell.get()).getTarget().invokeExact(target);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeObjToChar() {
		final Class<?>[] ptypes = {Object.class};
		final MethodType mtype = MethodType.methodType(char.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 8, (Object,float)char.
	 */
	private static char charFor(final Object target, final float key) {
		LinkageCell linkageCell = LinkageCell.cells.get(8);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjFloatToChar(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(8, null, linkageError);
			}
		}
		try {
			return (char) ((CallSite) linkageCell.get()).getTarget().invokeExact(target, key);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeObjFloatToChar() {
		final Class<?>[] ptypes = {Object.class, float.class};
		final MethodType mtype = MethodType.methodType(char.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 9, (Object)float. It unboxes elements in a(Collection).
	 */
	private static float unbox(final Object target) {
		LinkageCell linkageCell = LinkageCell.cells.get(9);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToFloat(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(9, null, linkageError);
			}
		}
		try {
			return (float) ((CallSite) linkageCell.get()).getTarget().invokeExact(target);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Slot 10, (Object,float)boolean. A false result ends a(Collection) with false.
	 */
	private static boolean removeFloat(final Object target, final float key) {
		LinkageCell linkageCell = LinkageCell.cells.get(10);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjFloatToBool(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(10, null, linkageError);
			}
		}
		try {
			return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact(target, key);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Slot 11, the per-element check in a(f_2).
	 */
	private static boolean hasFloat(final Object target, final float value) {
		LinkageCell linkageCell = LinkageCell.cells.get(11);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjFloatToBool(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(11, null, linkageError);
			}
		}
		try {
			return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact(target, value);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Slot 12, the per-element check in b(float[]).
	 */
	private static boolean containsValue(final Object target, final float val) {
		LinkageCell linkageCell = LinkageCell.cells.get(12);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjFloatToBool(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(12, null, linkageError);
			}
		}
		try {
			return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact(target, val);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Slot 13, (float)Float, used before Collection.contains in c(Collection).
	 */
	private static Float box(final float target) {
		LinkageCell linkageCell = LinkageCell.cells.get(13);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFloatToFloatObject(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(13, null, linkageError);
			}
		}
		try {
			return (Float) ((CallSite) linkageCell.get()).getTarget().invokeExact(target);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeFloatToFloatObject() {
		final Class<?>[] ptypes = {float.class};
		final MethodType mtype = MethodType.methodType(Float.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 14, (float[])void, applied to the array in d(float[]) before the scan.
	 */
	private static void sortValues(final float[] dest) {
		LinkageCell linkageCell = LinkageCell.cells.get(14);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFloatArrayToVoid(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(14, null, linkageError);
			}
		}
		try {
			((CallSite) linkageCell.get()).getTarget().invokeExact(dest);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeFloatArrayToVoid() {
		final Class<?>[] ptypes = {float[].class};
		final MethodType mtype = MethodType.methodType(void.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 15, (float[],float)int. d(float[]) removes a slot when this is negative.
	 */
	private static int compareFloat(final float[] dest, final float key) {
		LinkageCell linkageCell = LinkageCell.cells.get(15);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFloatArrayFloatToInt(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(15, null, linkageError);
			}
		}
		try {
			return (int) ((CallSite) linkageCell.get()).getTarget().invokeExact(dest, key);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeFloatArrayFloatToInt() {
		final Class<?>[] ptypes = {float[].class, float.class};
		final MethodType mtype = MethodType.methodType(int.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 16, (Object,int)void, called with a table index that has state 1.
	 */
	private static void removeAt(final Object target, final int index) {
		LinkageCell linkageCell = LinkageCell.cells.get(16);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToVoid(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(16, null, linkageError);
			}
		}
		try {
			((CallSite) linkageCell.get()).getTarget().invokeExact(target, index);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeObjIntToVoid() {
		final Class<?>[] ptypes = {Object.class, int.class};
		final MethodType mtype = MethodType.methodType(void.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 17 has the same (Object)float type as slot 9 but is linked separately. It is used by
	 * d(Collection).
	 */
	private static float unboxAgain(final Object target) {
		LinkageCell linkageCell = LinkageCell.cells.get(17);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToFloat(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(17, null, linkageError);
			}
		}
		try {
			return (float) ((CallSite) linkageCell.get()).getTarget().invokeExact(target);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Slot 18, (Object)void, behind clear().
	 */
	private static void clearTable(final Object target) {
		LinkageCell linkageCell = LinkageCell.cells.get(18);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToVoid(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(18, null, linkageError);
			}
		}
		try {
			((CallSite) linkageCell.get()).getTarget().invokeExact(target);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeObjToVoid() {
		final Class<?>[] ptypes = {Object.class};
		final MethodType mtype = MethodType.methodType(void.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 19, (Object,Object)boolean. The procedure is typed Object to match the site type
	 * exactly.
	 */
	private static boolean forEachKey(final Object target, final Object procedure) {
		LinkageCell linkageCell = LinkageCell.cells.get(19);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjToBool(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(19, null, linkageError);
			}
		}
		try {
			return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact(target, procedure);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeObjObjToBool() {
		final Class<?>[] ptypes = {Object.class, Object.class};
		final MethodType mtype = MethodType.methodType(boolean.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 20, (float)int, summed per key by hashCode().
	 */
	private static int hashOf(final float val) {
		LinkageCell linkageCell = LinkageCell.cells.get(20);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(20, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFloatToInt(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(20, null, linkageError);
			}
		}
		try {
			return (int) ((CallSite) linkageCell.get()).getTarget().invokeExact(val);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeFloatToInt() {
		final Class<?>[] ptypes = {float.class};
		final MethodType mtype = MethodType.methodType(int.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 21, (Object,Object)boolean, used by toString() with the buffer-writing procedure.
	 */
	private static boolean forEachEntry(final Object target, final Object procedure) {
		LinkageCell linkageCell = LinkageCell.cells.get(21);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(21, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjToBool(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(21, null, linkageError);
			}
		}
		try {
			return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact(target, procedure);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Slot 22, (Object,Object)StringBuilder; the buffer is passed as Object for the exact type
	 * match.
	 */
	private static StringBuilder appendTo(final Object target, final Object value) {
		LinkageCell linkageCell = LinkageCell.cells.get(22);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(22, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjToStringBuilder(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(22, null, linkageError);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linkageCell.get()).getTarget().invokeExact(target, value);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeObjObjToStringBuilder() {
		final Class<?>[] ptypes = {Object.class, Object.class};
		final MethodType mtype = MethodType.methodType(StringBuilder.class, ptypes);
		return mtype;
	}

	/**
	 * Slot 23, (Object)String; produces the text returned by toString().
	 */
	private static String builderToString(final Object target) {
		LinkageCell linkageCell = LinkageCell.cells.get(23);
		if (linkageCell == null) {
			try {
				linkageCell = LinkageCell.keep(23, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToString(), ""), null);
			} catch (LinkageError linkageError) {
				linkageCell = LinkageCell.keep(23, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(target);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType typeObjToString() {
		final Class<?>[] ptypes = {Object.class};
		final MethodType mtype = MethodType.methodType(String.class, ptypes);
		return mtype;
	}

	/**
	 * Holds one linking outcome: either a value (a CallSite or MethodHandle) or the LinkageError
	 * that replaced it.
	 */
	private static final class LinkageCell {
		/**
		 * One slot per helper, indices 0 to 23. Reusing an index would hand a helper another
		 * helper's call site.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(24);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int index, Object value, LinkageError error) {
			// compareAndSet keeps the first cell stored. If two threads link at once, both return
			// the winner's cell, and the loser's result is discarded.
			cells.compareAndSet(index, null, new LinkageCell(value, error));
			return cells.get(index);
		}

		Object get() {
			// A cached failure is rethrown on every use, so linking is attempted at most once per
			// slot for the cell that is kept.
			if (error != null) throw error;
			return value;
		}

		/**
		 * Runs the bootstrap with o as its arguments. o[2] must be the MethodType being requested.
		 */
		static Object site(MethodHandle bootstrap, Object... o) {
			try {
				Object result = bootstrap.invokeWithArguments(o);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				// Checking the target type here means a mismatch fails at linking, and the later
				// invokeExact calls see the type they expect.
				if (!((CallSite) result).getTarget().type().equals(o[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Runs a bootstrap that must take a Lookup first and at least two parameters. Its result
		 * is passed through the identity handle of the class in o[2], converting it to that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... o) {
			try {
				MethodType type = bootstrap.type();
				if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Object result = bootstrap.invokeWithArguments(o);
				result = MethodHandles.identity(((Class<?>) o[2])).invoke(result);
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A LinkageError already sitting in the cause is returned as is.
			if ((e.getCause() instanceof LinkageError))
				return (LinkageError) e.getCause();
			// IncompatibleClassChangeError is the default. It is replaced by the more specific
			// error when the exception is an access, method or field lookup failure.
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if ((e instanceof IllegalAccessException))
				error = new IllegalAccessError(e.getMessage());
			if ((e instanceof NoSuchMethodException))
				error = new NoSuchMethodError(e.getMessage());
			if ((e instanceof NoSuchFieldException)) error = new NoSuchFieldError(e.getMessage());
			// The original cause is attached when present; otherwise the reflective exception
			// itself is attached.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}

	}
}

/*
 * Presents the keys of a short-keyed hash structure (the jE held in b) as a primitive short
 * collection that implements g. It supports queries, removals, retain operations, equality,
 * hashing and a text form. Slot scans read the hash's parallel arrays directly: b.b holds keys and
 * b.q_2 holds slot states, where 1 marks a live slot. Most other work goes through private static
 * helpers, each of which links a constant call site on first use at its own index in
 * CallSiteLinkage.cells via the bootstrap method. Insertion throws UnsupportedOperationException,
 * while removals change the backing hash directly.
 */
package gnu.trove.f.b;

import gnu.trove.d.ar;
import gnu.trove.g.as;
import gnu.trove.i.g;
import gnu.trove.i_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Collection;

@SuppressWarnings("unchecked")
public class jG implements g {
	/**
	 * The backing hash. This view holds no state of its own, so every removal made here changes
	 * that hash, and changes made to the hash show through here.
	 */
	final jE b;

	protected jG(final jE hash_) {
		b = hash_;
	}

	/**
	 * Returns an iterator built over the backing hash; both retain methods rely on its remove to
	 * delete the element it last returned.
	 */
	public ar b() {
		return new jJ(b, b);
	}

	/**
	 * Value obtained from the backing hash through linked call site 0.
	 */
	public short a() {
		return noEntryValueOf(b);
	}

	public int size() {
		return sizeOf(b);
	}

	/**
	 * Uses linked call site 3, not the site 2 that size() uses; the result is true only when that
	 * count is zero.
	 */
	public boolean isEmpty() {
		return 0 == countOf(b);
	}

	public boolean a(final short entry) {
		return containsKey(b, entry);
	}

	public short[] c() {
		return (short[]) keysArray(b);
	}

	public short[] a(short[] dest) {
		return (short[]) toShortArray(b, dest);
	}

	/**
	 * Insertion is not supported through this view; this method and the three bulk overloads
	 * taking a Collection, an i_2 or a short array all throw UnsupportedOperationException.
	 */
	public boolean b(final short entry) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Removes entry from the backing hash through call site 8 and reports true exactly when the
	 * float it returns differs from the float given by call site 7.
	 */
	public boolean c(final short entry) {
		return noEntryFloat(b) != removeFloat(b, entry);
	}

	/**
	 * True only if every element is a Short whose value the backing hash holds; the first
	 * non-Short element or missing key gives false, and an empty collection gives true.
	 */
	public boolean a(final Collection<?> collection) {
		for (Object element : collection) {
			if (element instanceof Short) {
				short ele = unboxShort((Short) element);
				if (!hasKey(b, ele))
					return false;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks the argument's own iterator and stops at the first value the hash lacks; an empty
	 * collection gives true.
	 */
	public boolean a(final i_2 collection) {
		ar iter = collection.b();
		while (iter.hasNext()) {
			if (!hasKeyFromIterator(b, iter.a()))
				return false;
		}
		return true;
	}

	/**
	 * The same membership check over a primitive array, through its own call site; an empty array
	 * gives true.
	 */
	public boolean b(final short[] array) {
		for (short element : array) {
			if (!hasKeyFromArray(b, element))
				return false;
		}
		return true;
	}

	public boolean b(final Collection<? extends Short> collection) {
		throw new UnsupportedOperationException();
	}

	public boolean b(final i_2 collection) {
		throw new UnsupportedOperationException();
	}

	public boolean c(final short[] array) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Keeps only keys whose boxed value the collection contains, and returns whether any key was
	 * removed. Removing through iter.remove lets the walk carry on over the live hash.
	 */
	public boolean c(final Collection<?> collection) {
		boolean modified = false;
		ar iter = b();
		while (iter.hasNext()) {
			if (!collection.contains(boxShort(iter.a()))) {
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}

	public boolean c(final i_2 collection) {
		// Retaining against itself keeps every element, so it returns false without walking.
		if (this == collection) {
			return false;
		}
		boolean modified = false;
		ar iter = b();
		while (iter.hasNext()) {
			if (!collection.a(iter.a())) {
				iter.remove();
				modified = true;
			}
		}

		return modified;
	}

	/**
	 * Keeps only keys present in array by scanning the hash slots directly rather than through an
	 * iterator.
	 */
	public boolean d(final short[] array) {
		boolean changed = false;
		// binarySearch below only gives correct answers on a sorted array, so the argument is
		// sorted first; the caller's own array is passed, so any reordering is visible to the
		// caller.
		sortShorts(array);
		short[] keys = b.b;
		byte[] states = b.q_2;

		// Counts down from the last slot and removes by slot index each live slot (state 1) whose
		// key is absent from the sorted array. Example: live keys 3 and 7 with array {7}: the
		// search for 3 is negative, so the slot holding 3 is removed, and 7 stays.
		for (int i = keys.length; i-- > 0;) {
			if (states[i] == 1 && binarySearch(array, keys[i]) < 0) {
				removeAt(b, i);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Removes each Short element through c(short); unlike a(Collection), it skips non-Short
	 * elements silently, and it returns whether any removal took place.
	 */
	public boolean d(final Collection<?> collection) {
		boolean modified = false;
		for (Object element : collection) {
			if (element instanceof Short) {
				final short c = unboxShortValue((Short) element);
				if (c(c)) {
					modified = true;
				}
			}
		}
		return modified;
	}

	public boolean d(final i_2 collection) {
		// Removing all of itself empties the hash and reports true. Clearing directly avoids
		// removing keys from this view while walking it with its own iterator.
		if (this == collection) {
			clear();
			return true;
		}
		boolean changed = false;
		ar iter = collection.b();
		while (iter.hasNext()) {
			final short element = iter.a();
			if (c(element)) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Removes the array values from last to first; a repeated value is harmless, since removing a
	 * key that is already gone just gives false.
	 */
	public boolean e(final short[] array) {
		boolean changed = false;
		for (int i = array.length; i-- > 0;) {
			if (c(array[i])) {
				changed = true;
			}
		}
		return changed;
	}

	public void clear() {
		clearHash(b);
	}

	/**
	 * Hands the procedure to the backing hash through call site 19 and returns that call's boolean
	 * result.
	 */
	public boolean a(final as procedure) {
		return forEachEntry(b, procedure);
	}

	@Override
	public boolean equals(final Object other) {
		// Equal to any g of the same size that contains every live key here; the check uses size
		// and membership only, so order and slot layout do not matter.
		if (!(other instanceof g))
			return false;

		final g that = (g) other;
		if (that.size() != this.size())
			return false;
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
		// Sums per-key hashes over live slots. Addition does not depend on order, so views holding
		// the same keys in different slot layouts get the same value, in line with equals;
		// overflow just wraps.
		int hashcode = 0;
		for (int i = b.q_2.length; i-- > 0;) {
			if (b.q_2[i] == 1) {
				// The short key widens to int for hashOfShort.
				hashcode += hashOfShort(b.b[i]);
			}
		}
		return hashcode;
	}

	@Override
	public String toString() {
		// The opening and closing text both come from bX$dz.y, and a jH built from this view and
		// the builder is handed to forEachValue in between. The builder returned by append is not
		// used; the result is read from buf.
		final StringBuilder buf = new StringBuilder(bX$dz.y(""));
		forEachValue(b, new jH(this, buf));
		append(buf, bX$dz.y(""));
		return toStringOf(buf);
	}

	// Derives a key from the call-site name, decodes the owner class, method name and descriptor
	// from the extra argument and binds that method to a constant call site.
	private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type, java.lang.String encoded) {
		int reserved = 0;
		java.lang.invoke.CallSite callSite = null;
		int status = 0;
		Exception failure = null;
		// The loop body runs once: status becomes 2 before any work and 1 only after the call site
		// is built, so any exception leaves it at 2 and ends in BootstrapMethodError below.
		while (status == 0) {
			try {
				status = 2;
				int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
				// Four key words are packed from the first eight characters of the call-site name,
				// two characters per int with the higher-index one in the upper half; a shorter
				// name throws inside the try and so ends in BootstrapMethodError.
				int[] keys = new int[4];
				char[] chars = name.toCharArray();
				keys[0] = chars[1] << 16 | chars[0];
				keys[1] = chars[3] << 16 | chars[2];
				keys[2] = chars[5] << 16 | chars[4];
				keys[3] = chars[7] << 16 | chars[6];
				chars = encoded.toCharArray();
				int length = chars.length;
				// Decodes the extra argument in place, one character at a time.
				for (int index = 0; index < length; index++) {
					// At the start of each block of eight characters, 48 mixing rounds advance the
					// four running ints h0 to h3 using key word round % 4 plus the round number;
					// the ints carry over between blocks, so each block gets fresh values.
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							h1 += h0 + (h0 << 6 ^ h0 >> 8) + (keys[round % 4] + round);
							h0 += h1 + (h1 << 6 ^ h1 >> 8) + (keys[round % 4] + round);

							h3 += h2 + (h2 << 6 ^ h2 >> 8) + (keys[round % 4] + round);
							h2 += h3 + (h3 << 6 ^ h3 >> 8) + (keys[round % 4] + round);
						}
					}
					// Each character is XORed with 16 bits of one running int: positions 0, 2, 4
					// and 6 use the upper half of h0 or h2, and positions 1, 3, 5 and 7 use the
					// low half of h1 or h3 left by the char cast. The default branch is never
					// taken, since index % 8 is 0 to 7.
					switch (index % 8) {
					default:
						break;
					case 0:
						chars[index] = (char) (chars[index] ^ h0 >> 16);
						break;
					case 1:
						chars[index] = (char) (chars[index] ^ h1);
						break;
					case 2:
						chars[index] = (char) (chars[index] ^ h2 >> 16);
						break;
					case 3:
						chars[index] = (char) (chars[index] ^ h3);
						break;
					case 4:
						chars[index] = (char) (chars[index] ^ h0 >> 16);
						break;
					case 5:
						chars[index] = (char) (chars[index] ^ h1);
						break;
					case 6:
						chars[index] = (char) (chars[index] ^ h2 >> 16);
						break;
					case 7:
						chars[index] = (char) (chars[index] ^ h3);
						break;
					}
				}
				// Decoded layout: chars[0] picks the lookup kind, chars[1] is the owner class name
				// length with the name starting at 2, the next character holds the method name
				// length, the method name follows, and the rest is the method descriptor. Example:
				// chars[1] = 5 puts the class name at 2 to 6, the name length at 7 and the method
				// name from 8.
				Class<?> owner = java.lang.Class.forName(new java.lang.String(chars, 2, chars[1]));
				java.lang.invoke.MethodHandle handle = null;
				// One marker value in chars[0] selects a static lookup; any other value resolves a
				// virtual method on owner.
				switch (chars[0]) {
					case '\u00b8':
						handle = lookup.findStatic(owner, new java.lang.String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), jG.class.getClassLoader()));
					break;
				default:
					handle = lookup.findVirtual(owner, new java.lang.String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), jG.class.getClassLoader()));
					break;
				}
				// asType adapts the handle to the requested call-site type, and ConstantCallSite
				// fixes that target, so it never changes once linked.
				callSite = new java.lang.invoke.ConstantCallSite(handle.asType(type));
				status = 1;
			} catch (Exception e) {
				failure = e;
			}
		}
		if (status == 2) {
			throw new java.lang.BootstrapMethodError();
		}
		return callSite;
	}

	/**
	 * Each helper below follows one pattern: read its fixed slot in cells, link on first use, then
	 * call the target with invokeExact. A LinkageError during linking is stored in the slot, so
	 * every later call rethrows it instead of retrying. invokeExact needs the static types to
	 * match the linked MethodType exactly, hence the casts, and anything the target throws passes
	 * through pass unchanged.
	 */
	private static short noEntryValueOf(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToShortType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			return (short) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	/**
	 * Slot 1 caches one handle to a static method on jG of the shape given by bootstrapType,
	 * shared by every other helper; a reflective failure is turned into the matching LinkageError
	 * and cached like any other.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(jG.class, "", bootstrapType()), (java.lang.LinkageError) null);
			} catch (java.lang.ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches the bootstrap parameters: Lookup, name, requested type and the extra String,
	 * returning Object.
	 */
	private static java.lang.invoke.MethodType bootstrapType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class);
	}

	private static java.lang.invoke.MethodType objectToShortType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Short.TYPE, Object.class);
	}

	/**
	 * Backs size(); linked at slot 2, apart from the count that isEmpty uses.
	 */
	private static int sizeOf(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType objectToIntType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Integer.TYPE, Object.class);
	}

	private static int countOf(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	/**
	 * Backs a(short). hasKey, hasKeyFromIterator and hasKeyFromArray share this type but each
	 * links its own slot (10, 11, 12).
	 */
	private static boolean containsKey(final Object arg0, final short arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectShortToBooleanType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType objectShortToBooleanType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Boolean.TYPE, Object.class, java.lang.Short.TYPE);
	}

	private static short[] keysArray(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToShortArrayType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (short[]) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType objectToShortArrayType() {
		return java.lang.invoke.MethodType.methodType(short[].class, Object.class);
	}

	private static short[] toShortArray(final Object arg0, final short[] arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectShortArrayToShortArrayType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			return (short[]) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType objectShortArrayToShortArrayType() {
		return java.lang.invoke.MethodType.methodType(short[].class, Object.class, short[].class);
	}

	private static float noEntryFloat(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFloatType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(7, null, error);
			}
		}
		try {
			return (float) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType objectToFloatType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Float.TYPE, Object.class);
	}

	private static float removeFloat(final Object arg0, final short arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectShortToFloatType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(8, null, error);
			}
		}
		try {
			return (float) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType objectShortToFloatType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Float.TYPE, Object.class, java.lang.Short.TYPE);
	}

	private static short unboxShort(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToShortType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(9, null, error);
			}
		}
		try {
			return (short) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static boolean hasKey(final Object arg0, final short arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectShortToBooleanType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(10, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static boolean hasKeyFromIterator(final Object arg0, final short arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectShortToBooleanType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(11, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static boolean hasKeyFromArray(final Object arg0, final short arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectShortToBooleanType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(12, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	/**
	 * The boxed result is what retaining against a java.util.Collection passes to contains, which
	 * compares objects.
	 */
	private static java.lang.Short boxShort(final short arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortToShortObjectType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(13, null, error);
			}
		}
		try {
			return (java.lang.Short) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType shortToShortObjectType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Short.class, java.lang.Short.TYPE);
	}

	private static void sortShorts(final short[] arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayToVoidType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(14, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType shortArrayToVoidType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, short[].class);
	}

	/**
	 * d(short[]) treats a negative result as "absent from the array".
	 */
	private static int binarySearch(final short[] arg0, final short arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayShortToIntType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(15, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType shortArrayShortToIntType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Integer.TYPE, short[].class, java.lang.Short.TYPE);
	}

	/**
	 * Takes a slot index into the hash arrays, not a key.
	 */
	private static void removeAt(final Object arg0, final int arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(16, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType objectIntToVoidType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, Object.class, java.lang.Integer.TYPE);
	}

	private static short unboxShortValue(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToShortType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(17, null, error);
			}
		}
		try {
			return (short) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static void clearHash(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(18, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType objectToVoidType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, Object.class);
	}

	private static boolean forEachEntry(final Object arg0, final Object arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBooleanType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(19, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType objectObjectToBooleanType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Boolean.TYPE, Object.class, Object.class);
	}

	/**
	 * Takes an int; callers pass widened short keys.
	 */
	private static int hashOfShort(final int arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(20, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType intToIntType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Integer.TYPE, java.lang.Integer.TYPE);
	}

	private static boolean forEachValue(final Object arg0, final Object arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBooleanType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(21, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.StringBuilder append(final Object arg0, final Object arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToStringBuilderType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(22, null, error);
			}
		}
		try {
			return (java.lang.StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType objectObjectToStringBuilderType() {
		return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, Object.class, Object.class);
	}

	private static String toStringOf(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), (java.lang.LinkageError) null);
			} catch (java.lang.LinkageError error) {
				linked = CallSiteLinkage.keep(23, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType objectToStringType() {
		return java.lang.invoke.MethodType.methodType(String.class, Object.class);
	}

	// Per-index cache of linked call sites; a linkage failure is cached and rethrown on every use.
	private final static class CallSiteLinkage {
		/**
		 * Set when linking failed; in that case value is null and get rethrows this error.
		 */
		final java.lang.LinkageError error;

		final Object value;

		CallSiteLinkage(final Object value, final java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null means the first result stored for an index wins; a thread that
		 * lost the race gets the winner's cell back from cells.get, so all callers share one
		 * outcome per index.
		 */
		static CallSiteLinkage keep(final int index, final Object value, final java.lang.LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * The helpers pass (lookup, name, type, extra string), so args[2] is the requested
		 * MethodType; the result must be a CallSite whose target has exactly that type. Errors
		 * pass through, and any other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(final java.lang.invoke.MethodHandle handle, final Object... args) {
			try {
				final Object made = handle.invokeWithArguments(args);
				if (made instanceof CallSite == false) {
					throw new java.lang.ClassCastException();
				}
				if (((CallSite) made).getTarget().type().equals(args[2]) == false) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return made;
			} catch (java.lang.Error e) {
				throw e;
			} catch (java.lang.Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a handle with at least two parameters whose first is Lookup, invokes it with
		 * args, and passes the result through an identity handle of class args[2], which casts it
		 * to that class; failures are treated as in site.
		 */
		static Object constant(final java.lang.invoke.MethodHandle handle, final Object... args) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
			} catch (java.lang.Error e) {
				throw e;
			} catch (java.lang.Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as it is; otherwise the error type follows the
		 * exception type, defaulting to IncompatibleClassChangeError, and its cause is set to the
		 * exception's cause or the exception itself.
		 */
		static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException exception) {
			if (exception.getCause() instanceof java.lang.LinkageError) {
				return (java.lang.LinkageError) exception.getCause();
			}
			java.lang.LinkageError result = new java.lang.IncompatibleClassChangeError(exception.getMessage());
			// Each later test overrides the earlier choice, but the three exception types are
			// separate subclasses, so at most one of them matches.
			result = exception instanceof java.lang.IllegalAccessException ? new java.lang.IllegalAccessError(exception.getMessage()) : result;
			result = exception instanceof java.lang.NoSuchMethodException ? new java.lang.NoSuchMethodError(exception.getMessage()) : result;
			result = exception instanceof java.lang.NoSuchFieldException ? new java.lang.NoSuchFieldError(exception.getMessage()) : result;
			result.initCause(exception.getCause() == null ? exception : exception.getCause());
			return result;
		}

		/**
		 * Throws any throwable, checked or not, without declaring it: T is inferred as
		 * RuntimeException where it is called, and the cast is unchecked at runtime. It never
		 * returns normally; the return type only lets callers write throw pass(...).
		 */
		static <T extends java.lang.Throwable> java.lang.RuntimeException pass(final java.lang.Throwable thrown) throws T {
			throw (T) thrown;
		}

		/**
		 * Holds 24 slots for helper indices 0 to 23; slot 1 holds the bootstrap handle and the
		 * rest hold call sites. A slot stays null until its first use.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(24);
	}
}

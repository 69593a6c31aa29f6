/*
 * A live, long-valued collection view whose every read and removal goes straight to the owner
 * object held in field b, so changes made through it show up in that owner and the other way
 * round. Adding through the view throws UnsupportedOperationException. Most methods hand off to
 * private static helpers, each of which links a CallSite once, caches it in its own slot of the
 * shared CallSiteLinker.cells array and then invokes its target with invokeExact. Slot 1 holds the
 * bootstrap handle that every other slot's link goes through. resolveHandle turns a linkage string
 * into a method handle of a given shape.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.LongValueIterator2;
import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.g.aa;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bv implements gnu.trove.h_2 {
	/**
	 * The owner backing this view. Its arrays v, b and q_2 are read here directly, by index,
	 * without any copying, so the view always reflects the owner's current contents.
	 */
	final bo b;

	protected bv(final bo owner) {
		this.b = owner;
	}

	@Override
	public gnu.trove.d.aa b() {
		// The owner is passed as both constructor arguments. Removal through this iterator is what
		// the retain methods below rely on to delete the current element.
		return new LongValueIterator2(b, b);
	}

	@Override
	public long a() {
		return sumOf(b);
	}

	@Override
	public int size() {
		return sizeOf(b);
	}

	@Override
	public boolean isEmpty() {
		// Goes through countOf rather than sizeOf, so it uses its own cached call site (slot 3).
		return 0 == countOf(b);
	}

	@Override
	public boolean a(final long value) {
		return containsValue(b, value);
	}

	@Override
	public long[] c() {
		return toArrayOf(b);
	}

	@Override
	public long[] a(final long[] dest) {
		return toArrayInto(b, dest);
	}

	/**
	 * Adding is refused for a single value here and for every bulk form below.
	 */
	@Override
	public boolean b(final long value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Removes at most one matching value per call: the scan returns as soon as it finds the first
	 * hit.
	 */
	@Override
	public boolean c(final long value) {
		final long[] values = b.v;
		final char[] states = b.b;
		// The scan runs from the highest index down, so when the owner holds the same value in
		// several slots, the one with the largest index is removed.
		int i = values.length;
		while (i-- > 0) {
			// Slots whose state char is '\0' or '\2' are never compared, so a stale value left in
			// such a slot cannot be matched.
			if (states[i] != '\0' && states[i] != '\2' && value == values[i]) {
				removeAt(b, i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Containment check over boxed elements: it returns false at the first element that is not a
	 * Long (null included, since instanceof fails for it) or that is not present. An empty
	 * collection gives true.
	 */
	@Override
	public boolean a(final Collection<?> collection) {
		for (Object element : collection) {
			if (element instanceof Long) {
				long value = unboxLong((Long) element);
				if (!containsBoxed(b, value)) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks the other collection's own iterator and stops at the first value this owner lacks. An
	 * empty argument gives true.
	 */
	@Override
	public boolean a(final gnu.trove.h_2 collection) {
		gnu.trove.d.aa iter = collection.b();
		while (iter.hasNext()) {
			if (!containsIterated(b, iter.a())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks each array element in turn, so repeated elements are simply checked again. An empty
	 * array gives true.
	 */
	@Override
	public boolean b(final long[] values) {
		for (long value : values) {
			if (!containsAllValues(b, value)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean b(Collection<? extends Long> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean b(gnu.trove.h_2 collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(long[] buffer) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Keeps only values that the argument reports as contained. Each value is boxed before the
	 * contains call, because the argument is an ordinary Collection of objects.
	 */
	@Override
	public boolean c(Collection<?> collection) {
		boolean changed = false;
		gnu.trove.d.aa iterator = b();
		while (iterator.hasNext()) {
			if (!collection.contains(boxLong(iterator.a()))) {
				// Removal goes through the iterator rather than through c(long), so the walk stays
				// in step with the slots it has already visited.
				iterator.remove();
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Retains only the values the other collection holds, removing the rest through this view's
	 * iterator.
	 */
	@Override
	public boolean c(final gnu.trove.h_2 collection) {
		// Retaining against itself cannot remove anything, so it reports no change without
		// iterating.
		if (this == collection) {
			return false;
		}
		boolean changed = false;
		gnu.trove.d.aa iterator = b();
		while (iterator.hasNext()) {
			if (!collection.a(iterator.a())) {
				iterator.remove();
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Removes every used slot whose value the binary search does not find in the argument.
	 * sortValues runs first, on the caller's own array, before any binarySearchOf call reads it.
	 */
	@Override
	public boolean d(final long[] collection) {
		boolean changed = false;
		sortValues(collection);
		final long[] values = b.v;
		// Unlike c(long), this scan tests a separate per-slot byte array and counts a slot only
		// when its entry equals 1.
		final byte[] used = b.q_2;
		int i = values.length;
		while (i-- > 0) {
			// A negative search result sends the slot to removeSlot. Iterating downward means a
			// removal never touches a slot that is still to be visited.
			if ((used[i] == 1) && (binarySearchOf(collection, values[i]) < 0)) {
				removeSlot(b, i);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Each Long element removes one occurrence through c(long), and elements of other types are
	 * skipped. For example, the argument [5, 5] against an owner holding 5 in two slots removes
	 * both, while [5] removes only one.
	 */
	@Override
	public boolean d(final Collection<?> collection) {
		boolean changed = false;
		for (Object element : collection) {
			if (element instanceof Long) {
				long value = unboxValue((Long) element);
				if (c(value)) {
					changed = true;
				}
			}
		}
		return changed;
	}

	@Override
	public boolean d(final gnu.trove.h_2 collection) {
		// Removing everything from itself becomes a clear, and this path reports true whether or
		// not anything was there.
		if (this == collection) {
			clear();
			return true;
		}
		boolean changed = false;
		gnu.trove.d.aa iterator = collection.b();
		while (iterator.hasNext()) {
			if (c(iterator.a())) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Walks the array from its end, and each element removes at most one matching value.
	 */
	@Override
	public boolean e(final long[] values) {
		boolean changed = false;
		int i = values.length;
		while (i-- > 0) {
			if (c(values[i])) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public void clear() {
		clearOwner(b);
	}

	@Override
	public boolean a(final aa procedure) {
		return forEachOwner(b, procedure);
	}

	@Override
	public String toString() {
		// The surrounding text comes from bX$dz.y. forEachEntry feeds each entry to a bw callback
		// that shares this buffer, so the pieces are appended in the order the owner visits them.
		StringBuilder buffer = new StringBuilder(bX$dz.y(""));
		forEachEntry(b, new bw(this, buffer));
		appendTo(buffer, bX$dz.y(""));
		return buildString(buffer);
	}

	/**
	 * Builds the method handle for one call site: it derives four key words from cipherText,
	 * transforms linkageText character by character, then reads an owner class, a method name and
	 * a descriptor out of the result. The handle is adapted to type and wrapped in a
	 * ConstantCallSite.
	 */
	private static Object resolveHandle(MethodHandles.Lookup lookup, String cipherText, MethodType type, String linkageText) {
		int unused = 0;
		Object result = null;
		int selector = 0;
		Exception failure = null;
		// selector is set to 2 before any other work, so the body runs exactly once. A caught
		// exception leaves the loop and ends in the BootstrapMethodError below.
		while (selector == 0) {
			try {
				selector = 2;
				int k1 = 0, k2 = 0, k3 = 0, k4 = 0;
				int[] key = new int[4];
				char[] keyText = cipherText.toCharArray();
				// Each key word packs two chars, the odd-index one in the high 16 bits. For
				// example, chars 0 and 1 form key[0]. cipherText must therefore have at least 8
				// chars, or the index fails and is caught below.
				key[0] = (keyText[1] << 16) | keyText[0];
				key[1] = (keyText[3] << 16) | keyText[2];
				key[2] = (keyText[5] << 16) | keyText[4];
				key[3] = (keyText[7] << 16) | keyText[6];
				char[] decrypted = linkageText.toCharArray();
				int decLen = decrypted.length;
				for (int i = 0; i < decLen; i++) {
					// Every eighth character, starting at index 0, remixes k1 to k4 through 48
					// rounds. The words are never reset, so each block's stream depends on all the
					// blocks before it.
					if ((i % 8) == 0) {
						for (int chunk = 0; chunk <= 47; chunk++) {
							k2 += k1 + (((k1 << 6) ^ (k1 >> 8)) + (key[chunk % 4] + chunk));
							k1 += k2 + (((k2 << 6) ^ (k2 >> 8)) + (key[chunk % 4] + chunk));
							k4 += k3 + (((k3 << 6) ^ (k3 >> 8)) + (key[chunk % 4] + chunk));
							k3 += k4 + (((k4 << 6) ^ (k4 >> 8)) + (key[chunk % 4] + chunk));
						}
					}
					// Compound XOR on a char keeps only the low 16 bits of the mixed word.
					// Positions 0 and 4 of each block take the high half of k1 and positions 2 and
					// 6 that of k3, while positions 1, 5, 3 and 7 take k2 or k4 directly. For
					// example, index 9 uses k2 with no remix, and index 8 remixes first and then
					// uses k1.
					switch (i % 8) {
					case 0:
						decrypted[i] ^= (k1 >> 16);
						break;
					case 1:
						decrypted[i] ^= k2;
						break;
					case 2:
						decrypted[i] ^= (k3 >> 16);
						break;
					case 3:
						decrypted[i] ^= k4;
						break;
					case 4:
						decrypted[i] ^= (k1 >> 16);
						break;
					case 5:
						decrypted[i] ^= k2;
						break;
					case 6:
						decrypted[i] ^= (k3 >> 16);
						break;
					case 7:
						decrypted[i] ^= k4;
						break;
					}
				}
				// The transformed text is laid out as a tag char, then a length n at index 1
				// followed by the n-char class name.
				String ownerName = String.valueOf(decrypted, 2, decrypted[1]);
				Class<?> ownerClass = Class.forName(ownerName);
				MethodHandle target;
				// One tag value selects a static lookup and any other tag a virtual one. In both
				// cases the method name's length m sits at index n+2 and the name starts at n+3,
				// while the descriptor runs from n+m+3 to the end. For example, with n=3 and m=2
				// the name spans 6..7 and the descriptor starts at 8.
				switch (decrypted[0]) {
				case '\270': {
					target = lookup.findStatic(ownerClass,
							String.valueOf(decrypted, decrypted[1] + 3, decrypted[decrypted[1] + 2]),
							MethodType.fromMethodDescriptorString(String.valueOf(decrypted,
									decrypted[1] + decrypted[decrypted[1] + 2] + 3,
									decrypted.length - (decrypted[1] + decrypted[decrypted[1] + 2] + 3)),
									bv.class.getClassLoader()));
					break;
				}
				default: {
					target = lookup.findVirtual(ownerClass,
							String.valueOf(decrypted, decrypted[1] + 3, decrypted[decrypted[1] + 2]),
							MethodType.fromMethodDescriptorString(String.valueOf(decrypted,
									decrypted[1] + decrypted[decrypted[1] + 2] + 3,
									decrypted.length - (decrypted[1] + decrypted[decrypted[1] + 2] + 3)),
									bv.class.getClassLoader()));
					break;
				}
				}
				// asType converts the found handle to the caller's requested shape, and
				// ConstantCallSite fixes that target for good.
				return new ConstantCallSite(target.asType(type));
			} catch (Exception linkFailure) {
				failure = linkFailure;
			}
		}
		Exception exceptionValue = failure;
		throw new BootstrapMethodError();
	}

	/**
	 * Shows the pattern that every helper below repeats. It reads its slot and, if the slot is
	 * empty, links a call site through the bootstrap handle and stores it with keep. Any
	 * LinkageError is stored in the slot too, so later calls rethrow it rather than retrying.
	 * Throwables from the call escape unchanged through pass.
	 */
	private static long sumOf(final Object receiver) {
		int linkSite = 0;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeLongOf(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (long) cs.getTarget().invokeExact(receiver);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	/**
	 * Slot 1 caches a handle to a static method of this class with typeBootstrap's parameter list.
	 * A reflective failure is first mapped to a matching LinkageError by failure and then cached
	 * like any other link error.
	 */
	private static MethodHandle bootstrapHandle() {
		int linkSite = 1;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite, MethodHandles
						.lookup().findStatic(bv.class, "", typeBootstrap()),
						null);
			} catch (ReflectiveOperationException f) {
				link = CallSiteLinker.keep(linkSite, null, CallSiteLinker.failure(f));
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		return (MethodHandle) link.get();
	}

	/**
	 * Its parameters are a Lookup, a String, a MethodType and a String, in that order, which
	 * matches resolveHandle's parameter list.
	 */
	private static MethodType typeBootstrap() {
		final MethodType rtype = MethodType.methodType(Object.class,
				new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
		return rtype;
	}

	private static MethodType typeLongOf() {
		return MethodType.methodType(long.class, new Class<?>[] { Object.class });
	}

	/**
	 * Slot 2. It shares the int(Object) shape with countOf but keeps a separate cached site.
	 */
	private static int sizeOf(final Object receiver) {
		int linkSite = 2;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (int) cs.getTarget().invokeExact(receiver);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static MethodType typeIntOf() {
		return MethodType.methodType(int.class, new Class<?>[] { Object.class });
	}

	private static int countOf(final Object receiver) {
		int linkSite = 3;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (int) cs.getTarget().invokeExact(receiver);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	/**
	 * Slot 4. Three other helpers use the same boolean(Object, long) shape, each with its own slot
	 * (9, 10 and 11).
	 */
	private static boolean containsValue(final Object receiver, final long value) {
		int linkSite = 4;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeContains(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (boolean) cs.getTarget().invokeExact(receiver, value);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static MethodType typeContains() {
		return MethodType.methodType(boolean.class, new Class<?>[] { Object.class, long.class });
	}

	/**
	 * Slot 5. It returns whatever array the linked target produces.
	 */
	private static long[] toArrayOf(final Object receiver) {
		int linkSite = 5;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite, CallSiteLinker
						.site(bootstrapHandle(), MethodHandles.lookup(), "", typeToArray(), ""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (long[]) cs.getTarget().invokeExact(receiver);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static MethodType typeToArray() {
		return MethodType.methodType(long[].class, new Class<?>[] { Object.class });
	}

	/**
	 * Slot 6. The caller's array is passed through together with the owner.
	 */
	private static long[] toArrayInto(final Object receiver, final long[] values) {
		int linkSite = 6;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite, CallSiteLinker
						.site(bootstrapHandle(), MethodHandles.lookup(), "", typeToArrayInto(), ""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (long[]) cs.getTarget().invokeExact(receiver, values);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static MethodType typeToArrayInto() {
		return MethodType.methodType(long[].class, new Class<?>[] { Object.class, long[].class });
	}

	/**
	 * Slot 7. It is called from c(long) with an index the scan has just matched.
	 */
	private static void removeAt(final Object receiver, final int position) {
		int linkSite = 7;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite, CallSiteLinker
						.site(bootstrapHandle(), MethodHandles.lookup(), "", typeRemoveSlot(), ""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			cs.getTarget().invokeExact(receiver, position);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static MethodType typeRemoveSlot() {
		return MethodType.methodType(void.class, new Class<?>[] { Object.class, int.class });
	}

	/**
	 * Slot 8. Although named for unboxing, it uses the long(Object) shape and takes the element as
	 * a plain Object.
	 */
	private static long unboxLong(final Object element) {
		int linkSite = 8;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeLongOf(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (long) cs.getTarget().invokeExact(element);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static boolean containsBoxed(final Object receiver, final long value) {
		int linkSite = 9;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeContains(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (boolean) cs.getTarget().invokeExact(receiver, value);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static boolean containsIterated(final Object receiver, final long value) {
		int linkSite = 10;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeContains(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (boolean) cs.getTarget().invokeExact(receiver, value);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static boolean containsAllValues(final Object receiver, final long value) {
		int linkSite = 11;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeContains(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (boolean) cs.getTarget().invokeExact(receiver, value);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	/**
	 * Slot 12. It is the only helper whose target takes a primitive and returns an object.
	 */
	private static Long boxLong(final long value) {
		int linkSite = 12;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBox(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (Long) cs.getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static MethodType typeBox() {
		return MethodType.methodType(Long.class, new Class<?>[] { long.class });
	}

	/**
	 * Slot 13. It takes the caller's array and returns nothing, so any effect falls on that array
	 * itself.
	 */
	private static void sortValues(final long[] values) {
		int linkSite = 13;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeSort(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			cs.getTarget().invokeExact(values);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static MethodType typeSort() {
		return MethodType.methodType(void.class, new Class<?>[] { long[].class });
	}

	/**
	 * Slot 14. d(long[]) treats any negative result as "not found".
	 */
	private static int binarySearchOf(final long[] keys, final long value) {
		int linkSite = 14;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
								typeBinarySearch(), ""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (int) cs.getTarget().invokeExact(keys, value);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static MethodType typeBinarySearch() {
		return MethodType.methodType(int.class, new Class<?>[] { long[].class, long.class });
	}

	/**
	 * Slot 15. It has the same shape as removeAt but its own slot, and it is used by d(long[]).
	 */
	private static void removeSlot(final Object receiver, final int position) {
		int linkSite = 15;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite, CallSiteLinker
						.site(bootstrapHandle(), MethodHandles.lookup(), "", typeRemoveSlot(), ""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			cs.getTarget().invokeExact(receiver, position);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static long unboxValue(final Object boxed) {
		int linkSite = 16;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeLongOf(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (long) cs.getTarget().invokeExact(boxed);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	/**
	 * Slot 17. Every element is removed through the owner, so iterators obtained earlier from b()
	 * see the change.
	 */
	private static void clearOwner(final Object receiver) {
		int linkSite = 17;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeClear(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			cs.getTarget().invokeExact(receiver);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static MethodType typeClear() {
		return MethodType.methodType(void.class, new Class<?>[] { Object.class });
	}

	/**
	 * Slot 18. The boolean result from the owner's traversal is returned to the caller as it
	 * stands.
	 */
	private static boolean forEachOwner(final Object receiver, final Object operation) {
		int linkSite = 18;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeForEach(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (boolean) cs.getTarget().invokeExact(receiver, operation);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static MethodType typeForEach() {
		return MethodType.methodType(boolean.class, new Class<?>[] { Object.class, Object.class });
	}

	private static boolean forEachEntry(final Object receiver, final Object operation) {
		int linkSite = 19;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeForEach(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (boolean) cs.getTarget().invokeExact(receiver, operation);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	/**
	 * Slot 20. It returns the builder that the target yields, typed as StringBuilder.
	 */
	private static StringBuilder appendTo(final Object builder, final Object text) {
		int linkSite = 20;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeAppend(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (StringBuilder) cs.getTarget().invokeExact(builder, text);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static MethodType typeAppend() {
		return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, Object.class });
	}

	private static String buildString(final Object builder) {
		int linkSite = 21;
		CallSiteLinker link = CallSiteLinker.cells.get(linkSite);
		if (null == link) {
			try {
				link = CallSiteLinker.keep(linkSite,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBuild(),
								""),
						null);
			} catch (LinkageError failure) {
				link = CallSiteLinker.keep(linkSite, null, failure);
			}
		}
		final CallSite cs = (CallSite) link.get();
		try {
			return (String) cs.getTarget().invokeExact(builder);
		} catch (Throwable t) {
			throw CallSiteLinker.<RuntimeException>pass(t);
		}
	}

	private static MethodType typeBuild() {
		return MethodType.methodType(String.class, new Class<?>[] { Object.class });
	}

	/**
	 * Holds one linked value, or the LinkageError raised while linking it, for each numbered call
	 * site. The static cells array is shared by every instance and thread.
	 */
	private static final class CallSiteLinker {
		/**
		 * There are 22 slots, one for each distinct linkSite index from 0 to 21 used above.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(22);
		final Object value;
		final LinkageError error;

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null means the first value stored wins a race. The call returns
		 * whatever the cell now holds, so every thread ends up with the same link.
		 */
		static CallSiteLinker keep(final int index, final Object value, final LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinker(value, error));
			return cells.get(index);
		}

		/**
		 * A cached failure is rethrown on every use, so a site that failed to link never retries.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args are the lookup, a name, the expected MethodType and a text, so args[2] is the type
		 * the new site's target must match exactly. Errors pass through unchanged, and any other
		 * throwable is wrapped in a BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				Object cs = bootstrap.invokeWithArguments(args);
				if (!(cs instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) cs).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return cs;
			} catch (Error t) {
				throw t;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(final MethodHandle bootstrap, final Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error t) {
				throw t;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective exception into the matching LinkageError, returning an existing
		 * LinkageError cause as it is. The default is IncompatibleClassChangeError, with a
		 * specific error for access, method and field failures. The cause is then set to the
		 * original cause, or to the exception itself when there is none.
		 */
		static LinkageError failure(final ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}
			LinkageError t = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				t = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				t = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				t = new NoSuchFieldError(error.getMessage());
			}
			t.initCause(error.getCause() == null ? error : error.getCause());
			return t;
		}

		/**
		 * Rethrows any throwable without a checked-exception declaration, because the cast to T is
		 * erased at runtime. The RuntimeException return type lets callers write throw pass(t), so
		 * the compiler sees the path end.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable x) throws T {
			throw (T) x;
		}
	}
}

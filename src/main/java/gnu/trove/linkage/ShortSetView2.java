/*
 * Presents a hash table of short keys as a TShortSet whose queries and removals all act on that
 * one table, while every add method throws UnsupportedOperationException. Most public methods
 * forward to a private static helper; retainAll with an array, equals and hashCode also scan the
 * table's arrays directly. Each helper owns one slot in LinkageCell.cells, builds a CallSite on
 * first use through bootstrapCallSite, caches either the site or the LinkageError it raised, and
 * calls the site's target with invokeExact. Slots are filled by compareAndSet, so concurrent first
 * calls agree on one cached cell per slot.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.kb;
import gnu.trove.f.b.jW;
import gnu.trove.TShortCollection;
import gnu.trove.iterator.TShortIterator;
import gnu.trove.procedure.TShortProcedure;
import gnu.trove.set.TShortSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The set keeps no keys of its own; every method reads or changes the single table held in the
 * field below.
 */
public class ShortSetView2 implements TShortSet {

	//*************************************************************************
	// Constructor

	protected ShortSetView2(final jW table) {
		// Keeps the given table by reference, so the set reflects any later change made to that
		// table by other holders.
		this.table = table;
	}

	//*************************************************************************
	// Iterable support

	@Override
	public TShortIterator iterator() {
		// retainAll with a Collection or TShortCollection removes through the remove method of the
		// iterator built here.
		return new kb(table, table);
	}

	//*************************************************************************
	// Implement: Collection

	@Override
	public short getNoEntryValue() {
		return noEntryValue(table);
	}

	@Override
	public int size() {
		return size(table);
	}

	@Override
	public boolean isEmpty() {
		// Tests the count from slot 3 against zero instead of calling size(), which goes through
		// slot 2, so the two are linked separately.
		return 0 == count(table);
	}

	@Override
	public boolean contains(final short o) {
		return contains(table, o);
	}

	@Override
	public short[] toArray() {
		return  toShortArray(table);
	}

	@Override
	public short[] toArray(final short[] a) {
		return toArray(table, a);
	}

	@Override
	public boolean add(final short o) {
		// The set only shrinks or is queried, so this and each addAll variant throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(final short o) {
		// Java evaluates capacity(table) before probe(table, o), so the comparison uses the value
		// read before the probe runs; the result is true whenever the two chars differ.
		return capacity(table) != probe(table, o);
	}

	@Override
	public boolean containsAll(final Collection<?> c) {
		// Stops at the first element that is not a Short or not present, so a list holding Integer
		// 5 gives false even when short 5 is in the set; an empty collection gives true.
		for (Object o : c) {
			if (o instanceof Short) {
				final short key = unboxShort((Short) o);
				if (!containsBoxed(table, key)) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean containsAll(final TShortCollection c) {
		// Walks the argument with its own iterator; an empty collection gives true, and the first
		// missing value ends the scan.
		final TShortIterator it = c.iterator();
		while (it.hasNext()) {
			if (!containsFromSet(table, it.next())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean containsAll(final short[] c) {
		// Uses the array in its given order and leaves it as it is; an empty array gives true.
		for (short item : c) {
			if (!containsFromArray(table, item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean addAll(final Collection<? extends Short> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(final TShortCollection c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(final short[] c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(final Collection<?> c) {
		boolean changed = false;
		// Removes through the iterator rather than remove(short) while walking; each key is boxed
		// because Collection.contains takes an Object.
		TShortIterator i = iterator();
		while (i.hasNext()) {
			if (!c.contains(boxShort(i.next()))) {
				i.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean retainAll(final TShortCollection c) {
		// Retaining a set's own elements changes nothing, so the self case returns false without a
		// scan.
		if (this == c) {
			return false;
		}
		boolean changed = false;
		TShortIterator i = iterator();
		while (i.hasNext()) {
			if (!c.contains(i.next())) {
				i.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean retainAll(final short[] c) {
		boolean changed = false;
		// Sort array in-place
		sort(c);
		// Iterate over set
		final short[] keys = table.b;
		final byte[] states = table.q_2;
		// Scans slots from the highest index down, reading keys and states side by side; a slot is
		// removed when it is occupied and the search of the sorted argument returns a negative
		// value.
		for (int i = keys.length; i-- > 0; ) {
			// state 1 marks an occupied slot
			if (states[i] == 1 && binarySearch(c, keys[i]) < 0) {
				// removeAt takes the slot index, not the key, so no second lookup of the key is
				// needed.
				removeAt(table, i);
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean removeAll(final Collection<?> c) {
		boolean changed = false;
		// Non-Short elements are skipped rather than ending the loop, unlike containsAll, and
		// changed becomes true if any single remove reports true.
		for (Object o : c) {
			if (o instanceof Short) {
				if (remove(unboxKey((Short) o))) {
					changed = true;
				}
			}
		}
		return changed;
	}

	@Override
	public boolean removeAll(final TShortCollection c) {
		// Removing a set from itself empties it; the shortcut returns true even when the set was
		// already empty, where the general loop would return false.
		if (this == c) {
			// Short-cut
			clear();
			return true;
		}
		boolean changed = false;
		TShortIterator i = c.iterator();
		while (i.hasNext()) {
			if (remove(i.next())) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean removeAll(final short[] c) {
		boolean changed = false;
		// Walks the array from the end and removes each element on its own, so a value repeated in
		// c is passed to remove once per occurrence.
		for (int i = c.length; i-- > 0; ) {
			if (remove(c[i])) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public void clear() {
		clear(table);
	}

	@Override
	public boolean forEach(final TShortProcedure procedure) {
		return forEachEntry(table, procedure);
	}

	//*************************************************************************
	// Implement: Object

	@Override
	public boolean equals(final Object o) {
		// Any TShortSet may be equal, whatever its class; sizes are compared first, so finding
		// every key of this set in the other is enough to prove equality.
		if (!(o instanceof TShortSet)) {
			return false;
		}
		final TShortSet that = (TShortSet) o;
		// Shortcut
		if (that.size() != this.size()) {
			return false;
		}
		// Check components
		for (int i = table.q_2.length; i-- > 0; ) {
			if (table.q_2[i] == 1) {
				if (!that.contains(table.b[i])) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Sums the hash of each occupied key, so the result does not depend on slot order; the sum
		// wraps on overflow and an empty set hashes to 0. Example: keys hashing to 3 and 5 give 8.
		int h = 0;
		for (int i = table.q_2.length; i-- > 0; ) {
			if (table.q_2[i] == 1) {
				h += hashOf(table.b[i]);
			}
		}
		return h;
	}

	@Override
	public String toString() {
		// The builder is seeded with one segment and handed, with this set, to the procedure run
		// over the table by each(); a second segment is appended only after that visit, and the
		// text comes from the linked toString helper.
		final StringBuilder buf = new StringBuilder(bX$dz.y(""));
		each(table, new jZ(this, buf));
		appendText(buf, bX$dz.y(""));
		return builderToString(buf);
	}

	//*************************************************************************
	// Private

	final jW table;

	/**
	 * Bootstrap for every linked call: it turns params into a class, a member name and a method
	 * descriptor, looks the member up through the caller's Lookup, adapts it to the requested type
	 * and wraps it in a ConstantCallSite, whose target never changes.
	 */
	private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type, String params) {
		MethodHandle point = null;
		Exception error = null;
		// step becomes 2 at the top of the body, so the loop runs once; any exception is stored in
		// error and the method ends with a BootstrapMethodError that carries no cause.
		int step = 0;
		for (; step == 0; ) {
			try {
				step = 2;
				int z = 0, y = 0, x = 0, w = 0;
int[] k = new int[4];
char[] c = name.toCharArray();
// Four ints are packed from the first eight chars of name, two per int with the odd-indexed char
// in the high 16 bits; a name shorter than eight chars throws here and ends in the final
// BootstrapMethodError. Example: chars 0x41 and 0x42 at indexes 0 and 1 give k[0] = 0x00420041.
k[0] = c[1] << 16 | c[0];
k[1] = c[3] << 16 | c[2];
k[2] = c[5] << 16 | c[4];
k[3] = c[7] << 16 | c[6];
final char[] v = params.toCharArray();
for (int i = 0, m = v.length; i < m; i++) {
// At every eighth char (i = 0, 8, 16, ...) the running ints z, y, x and w go through 48 rounds
// that add shifted copies of each other and k[j % 4] + j; they keep their values between blocks,
// so each block depends on all earlier ones.
if (i % (2 << 2) == 0) {
for (int j = 0; j <= ((2 << 4) | (2 << 2) | (2 << 1) | (2 << 0) | 1); j++) {
y += z + ((z << (1 << 2 | 2)) ^ (z >> (2 << 2))) + (k[j % (1 << 2)] + j);
z += y + ((y << (1 << 2 | 2)) ^ (y >> (2 << 2))) + (k[j % (1 << 2)] + j);
w += x + ((x << (1 << 2 | 2)) ^ (x >> (2 << 2))) + (k[j % (1 << 2)] + j);
x += w + ((w << (1 << 2 | 2)) ^ (w >> (2 << 2))) + (k[j % (1 << 2)] + j);
}
}
// Each char is XORed with a 16-bit part of one running int chosen by its place in the block:
// places 0 and 4 use the high half of z, 1 and 5 the low half of y, 2 and 6 the high half of x, 3
// and 7 the low half of w; the char cast keeps the low 16 bits.
switch (i % (2 << 2)) {
case 0:
v[i] = (char) (v[i] ^ (z >> (2 << 3)));
break;
case 1:
v[i] = (char) (v[i] ^ y);
break;
case 2:
v[i] = (char) (v[i] ^ (x >> (2 << 3)));
break;
case 3:
v[i] = (char) (v[i] ^ w);
break;
case 4:
v[i] = (char) (v[i] ^ (z >> (2 << 3)));
break;
case 5:
v[i] = (char) (v[i] ^ y);
break;
case 6:
v[i] = (char) (v[i] ^ (x >> (2 << 3)));
break;
case 7:
v[i] = (char) (v[i] ^ w);
break;
}
}
				// The transformed chars form a record: v[1] is the length of the class name
				// starting at v[2], the next char is the member name length, then the name, then
				// the descriptor to the end. Example: with v[1] = 5 the class name is v[2..6],
				// v[7] = n puts the name at v[8..7+n], and the descriptor starts at v[8+n].
				Class<?> cl = Class.forName(new String(v, 2, v[1]));
				// The value 184 in v[0] selects findStatic; any other value selects findVirtual,
				// whose handle takes the receiver as its first parameter. Descriptors resolve with
				// this class's loader.
				switch ((v[0])) {
					case 184:
						point = caller.findStatic(cl, new String(v, v[1] + 3, v[v[1] + 2]), MethodType.fromMethodDescriptorString(new String(v, v[1] + v[v[1] + 2] + 3, v.length - (v[1] + v[v[1] + 2] + 3)), ShortSetView2.class.getClassLoader()));
						break;
					default:
						point = caller.findVirtual(cl, new String(v, v[1] + 3, v[v[1] + 2]), MethodType.fromMethodDescriptorString(new String(v, v[1] + v[v[1] + 2] + 3, v.length - (v[1] + v[v[1] + 2] + 3)), ShortSetView2.class.getClassLoader()));
						break;
				}
				// asType fits the found handle to the requested call-site type, adding casts such
				// as Object to the receiver class; site() later rejects a target whose type
				// differs from the request.
				point = point.asType(type);
				return new ConstantCallSite(point);
			} catch (Exception err) {
				error = err;
			}
		}
		throw new BootstrapMethodError();
	}


	/**
	 * Each helper like this owns a fixed index in LinkageCell.cells (here 0): on first use it
	 * builds a site of the shown type through bootstrapHandle and site(), storing either the site
	 * or the LinkageError; later calls reuse the cell, so a failed link rethrows the same error
	 * every time.
	 */
	private static short noEntryValue(Object handle) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", shortFromObject(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(0, null, err);
			}
		}
		try {
			// invokeExact needs the call's static type to match the site type exactly, which the
			// Object argument and the short cast supply; any Throwable, checked or not, leaves
			// unchanged through pass.
			return (short) (short) ((CallSite) cell.get()).getTarget().invokeExact(handle);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	/**
	 * Caches in slot 1 a handle to a static method of this class with the bootstrap signature;
	 * reflective failures become the matching LinkageError through failure() and are cached, so
	 * every helper then fails with that error.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ShortSetView2.class, "", bootstrapMethodType()), null);
			} catch (ReflectiveOperationException err) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(err));
			} catch (LinkageError err) {
				cell = LinkageCell.keep(1, null, err);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * The shape of bootstrapCallSite, (Lookup, String, MethodType, String)Object, which site()
	 * invokes with invokeWithArguments.
	 */
	private static MethodType bootstrapMethodType() {
		Class<?>[] array = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, array);
	}

	/**
	 * Type (Object)short, shared by noEntryValue, unboxShort and unboxKey; site() checks each
	 * bound target against this exact type.
	 */
	private static MethodType shortFromObject() {
		Class<?>[] array = {Object.class};
		return MethodType.methodType(Short.TYPE, array);
	}

	/**
	 * Slot 2 with type (Object)int; count() shares the type but links its own slot 3.
	 */
	private static int size(Object handle) {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObject(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(2, null, err);
			}
		}
		try {
			return (int) (int) ((CallSite) cell.get()).getTarget().invokeExact(handle);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType intFromObject() {
		Class<?>[] array = {Object.class};
		return MethodType.methodType(Integer.TYPE, array);
	}

	private static int count(Object handle) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObject(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(3, null, err);
			}
		}
		try {
			return (int) (int) ((CallSite) cell.get()).getTarget().invokeExact(handle);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	/**
	 * booleanFromObjectShort is shared by slots 4, 10, 11 and 12; each containsAll form uses its
	 * own slot, so each links once on its own.
	 */
	private static boolean contains(Object handle, short value) {
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectShort(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(4, null, err);
			}
		}
		try {
			return (boolean) (boolean) ((CallSite) cell.get()).getTarget().invokeExact(handle, value);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType booleanFromObjectShort() {
		Class<?>[] array = {Object.class, Short.TYPE};
		return MethodType.methodType(Boolean.TYPE, array);
	}

	private static short[] toShortArray(Object handle) {
		LinkageCell cell = LinkageCell.cells.get(5);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayFromObject(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(5, null, err);
			}
		}
		try {
			return (short[]) (short[]) ((CallSite) cell.get()).getTarget().invokeExact(handle);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType shortArrayFromObject() {
		Class<?>[] array = {Object.class};
		return MethodType.methodType(short[].class, array);
	}

	/**
	 * The caller's array is handed to the target as given, and the target's result is returned as
	 * is.
	 */
	private static short[] toArray(Object handle, short[] value) {
		LinkageCell cell = LinkageCell.cells.get(6);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayFromObjectArray(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(6, null, err);
			}
		}
		try {
			return (short[]) (short[]) ((CallSite) cell.get()).getTarget().invokeExact(handle, value);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType shortArrayFromObjectArray() {
		Class<?>[] array = {Object.class, short[].class};
		return MethodType.methodType(short[].class, array);
	}

	/**
	 * A char is an unsigned 16-bit value, so remove() compares two values in the range 0 to 65535.
	 */
	private static char capacity(Object handle) {
		LinkageCell cell = LinkageCell.cells.get(7);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charFromObject(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(7, null, err);
			}
		}
		try {
			return (char) (char) ((CallSite) cell.get()).getTarget().invokeExact(handle);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType charFromObject() {
		Class<?>[] array = {Object.class};
		return MethodType.methodType(Character.TYPE, array);
	}

	private static char probe(Object handle, short key) {
		LinkageCell cell = LinkageCell.cells.get(8);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charFromObjectShort(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(8, null, err);
			}
		}
		try {
			return (char) (char) ((CallSite) cell.get()).getTarget().invokeExact(handle, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType charFromObjectShort() {
		Class<?>[] array = {Object.class, Short.TYPE};
		return MethodType.methodType(Character.TYPE, array);
	}

	private static short unboxShort(Object handle) {
		LinkageCell cell = LinkageCell.cells.get(9);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", shortFromObject(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(9, null, err);
			}
		}
		try {
			return (short) (short) ((CallSite) cell.get()).getTarget().invokeExact(handle);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static boolean containsBoxed(Object handle, short value) {
		LinkageCell cell = LinkageCell.cells.get(10);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectShort(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(10, null, err);
			}
		}
		try {
			return (boolean) (boolean) ((CallSite) cell.get()).getTarget().invokeExact(handle, value);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static boolean containsFromSet(Object handle, short value) {
		LinkageCell cell = LinkageCell.cells.get(11);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectShort(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(11, null, err);
			}
		}
		try {
			return (boolean) (boolean) ((CallSite) cell.get()).getTarget().invokeExact(handle, value);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static boolean containsFromArray(Object handle, short value) {
		LinkageCell cell = LinkageCell.cells.get(12);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectShort(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(12, null, err);
			}
		}
		try {
			return (boolean) (boolean) ((CallSite) cell.get()).getTarget().invokeExact(handle, value);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	/**
	 * Type (short)Short has no receiver, so the target is called with the value alone.
	 */
	private static Short boxShort(short value) {
		LinkageCell cell = LinkageCell.cells.get(13);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", boxShortType(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(13, null, err);
			}
		}
		try {
			return (Short) (Short) ((CallSite) cell.get()).getTarget().invokeExact(value);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType boxShortType() {
		Class<?>[] array = {Short.TYPE};
		return MethodType.methodType(Short.class, array);
	}

	/**
	 * invokeExact is used as a statement here, which matches the void return of
	 * voidFromShortArray.
	 */
	private static void sort(short[] value) {
		LinkageCell cell = LinkageCell.cells.get(14);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromShortArray(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(14, null, err);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(value);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType voidFromShortArray() {
		Class<?>[] array = {short[].class};
		return MethodType.methodType(Void.TYPE, array);
	}

	/**
	 * Type (short[], short)int; retainAll treats any negative result as the key being absent.
	 */
	private static int binarySearch(short[] handle, short value) {
		LinkageCell cell = LinkageCell.cells.get(15);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromShortArrayShort(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(15, null, err);
			}
		}
		try {
			return (int) (int) ((CallSite) cell.get()).getTarget().invokeExact(handle, value);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType intFromShortArrayShort() {
		Class<?>[] array = {short[].class, Short.TYPE};
		return MethodType.methodType(Integer.TYPE, array);
	}

	/**
	 * Slot 16 with type (Object, int)void; it takes a slot index, as retainAll passes it.
	 */
	private static void removeAt(Object handle, int index) {
		LinkageCell cell = LinkageCell.cells.get(16);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectInt(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(16, null, err);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(handle, index);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType voidFromObjectInt() {
		Class<?>[] array = {Object.class, Integer.TYPE};
		return MethodType.methodType(Void.TYPE, array);
	}

	/**
	 * Same type as unboxShort but its own slot 17, used by removeAll with a Collection.
	 */
	private static short unboxKey(Object handle) {
		LinkageCell cell = LinkageCell.cells.get(17);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", shortFromObject(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(17, null, err);
			}
		}
		try {
			return (short) (short) ((CallSite) cell.get()).getTarget().invokeExact(handle);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static void clear(Object handle) {
		LinkageCell cell = LinkageCell.cells.get(18);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObject(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(18, null, err);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(handle);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType voidFromObject() {
		Class<?>[] array = {Object.class};
		return MethodType.methodType(Void.TYPE, array);
	}

	private static boolean forEachEntry(Object handle, Object procedure) {
		LinkageCell cell = LinkageCell.cells.get(19);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjects(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(19, null, err);
			}
		}
		try {
			return (boolean) (boolean) ((CallSite) cell.get()).getTarget().invokeExact(handle, procedure);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType booleanFromObjects() {
		Class<?>[] array = {Object.class, Object.class};
		return MethodType.methodType(Boolean.TYPE, array);
	}

	/**
	 * Takes an int, so hashCode widens each short key with sign extension before the call; key -1
	 * arrives as -1, not 65535.
	 */
	private static int hashOf(int value) {
		LinkageCell cell = LinkageCell.cells.get(20);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(20, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromInt(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(20, null, err);
			}
		}
		try {
			return (int) (int) ((CallSite) cell.get()).getTarget().invokeExact(value);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType intFromInt() {
		Class<?>[] array = {Integer.TYPE};
		return MethodType.methodType(Integer.TYPE, array);
	}

	/**
	 * Same (Object, Object)boolean type as forEachEntry in slot 19 but its own slot 21; toString
	 * ignores the boolean returned.
	 */
	private static boolean each(Object handle, Object procedure) {
		LinkageCell cell = LinkageCell.cells.get(21);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(21, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjects(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(21, null, err);
			}
		}
		try {
			return (boolean) (boolean) ((CallSite) cell.get()).getTarget().invokeExact(handle, procedure);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	/**
	 * Returns the StringBuilder from the target; toString discards it and keeps using its own buf.
	 */
	private static StringBuilder appendText(Object handle, Object segment) {
		LinkageCell cell = LinkageCell.cells.get(22);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(22, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(22, null, err);
			}
		}
		try {
			return (StringBuilder) (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(handle, segment);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType stringBuilderFromObjects() {
		Class<?>[] array = {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, array);
	}

	/**
	 * Slot 23 is the last index of the 24-slot array.
	 */
	private static String builderToString(Object handle) {
		LinkageCell cell = LinkageCell.cells.get(23);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(23, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObject(), ""), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(23, null, err);
			}
		}
		try {
			return (String) (String) ((CallSite) cell.get()).getTarget().invokeExact(handle);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType stringFromObject() {
		Class<?>[] array = {Object.class};
		return MethodType.methodType(String.class, array);
	}


	/**
	 * The cached outcome of linking one slot: each cell holds either a site or handle in value, or
	 * the LinkageError in error, and get() rethrows the error instead of returning.
	 */
	private static final class LinkageCell{
		/**
		 * One slot per linked helper, indices 0 to 23; entries are never reset, so a cached
		 * failure lasts as long as the class is loaded.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(24);

		final Object value;
		final LinkageError error;


		LinkageCell(Object val, LinkageError err) {
			value = val;
			error = err;
		}

		static LinkageCell keep(int i, Object callSite, LinkageError err) {
			// compareAndSet installs only while the slot is still empty; if another thread won the
			// race its cell is returned instead, so all callers share one outcome and the loser's
			// site or error is discarded.
			cells.compareAndSet(i, null, new LinkageCell(callSite, err));
			return cells.get(i);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type, params) and requires a CallSite whose
		 * target type equals args[2]; the ClassCastException and WrongMethodTypeException thrown
		 * here are caught below and wrapped in BootstrapMethodError, a LinkageError the helpers
		 * catch and cache, while Errors pass through as thrown.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object ret = bootstrap.invokeWithArguments(args);
				if (!(ret instanceof CallSite)) {
					throw new ClassCastException();
				} else {
					if (!((CallSite) ret).getTarget().type().equals(args[2])) {
						throw new WrongMethodTypeException();
					}
				}
				return ret;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Requires a bootstrap taking at least two parameters with a Lookup first; its result is
		 * passed through an identity handle of the class in args[2], which checks the result's
		 * type at call time.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Prefers an existing LinkageError cause; otherwise the later checks override the default
		 * IncompatibleClassChangeError, so NoSuchFieldException becomes NoSuchFieldError, and the
		 * new error's cause is the original cause or, when absent, the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				err = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(ex.getMessage());
			}
			err.initCause(ex.getCause() == null ? ex : ex.getCause());
			return err;
		}

		/**
		 * The unchecked generic cast lets any Throwable, checked ones included, be thrown without
		 * being declared; the RuntimeException return type only lets callers write throw pass(ex)
		 * so the compiler sees the path end.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
			throw (T) ex;
		}

	}

}

/*
 * Presents the keys of a backing byte hash table as a TByteSet, so that reads and removals act on
 * the table itself while adding always throws. Some operations walk the table's arrays directly,
 * treating a slot whose state byte is 1 as holding a live key. The rest pass the table to private
 * static helpers. Each helper links its own call site the first time it runs, through a bootstrap
 * method reached from cell 1, and caches that site, or the LinkageError raised while linking, in a
 * shared atomic array. Later calls invoke the cached site's target with an exact type.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.m;
import gnu.trove.f.b.j;
import gnu.trove.TByteCollection;
import gnu.trove.iterator.TByteIterator;
import gnu.trove.procedure.TByteProcedure;
import gnu.trove.set.TByteSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * View of the keys held by a backing byte hash table.
 */
public class ByteKeyView implements TByteSet {

	/**
	 * Link to the backing table.
	 */
	final j data;

	/**
	 * Creates a view of the given backing table.
	 *
	 * @param data the table to decorate.
	 */
	protected ByteKeyView(final j data) {
		// Only this reference is kept, so every read and removal below sees and changes the
		// table's current contents; the view caches nothing of its own.
		this.data = data;
	}

	@Override
	public TByteIterator iterator() {
		return new m(data, data);
	}

	@Override
	public byte getNoEntryValue() {
		// Returns whatever byte call site 0 yields for the backing table; the view stores no value
		// of its own for this.
		return firstOf(data);
	}

	@Override
	public int size() {
		return sizeOf(data);
	}

	@Override
	public boolean isEmpty() {
		// Uses call site 3 rather than size(); the view counts as empty exactly when that site
		// returns 0.
		return 0 == countOf(data);
	}

	@Override
	public boolean contains(final byte element) {
		return containsByteOf(data, element);
	}

	@Override
	public byte[] toArray() {
		return (byte[]) toByteArrayOf(data);
	}

	@Override
	public byte[] toArray(final byte[] array) {
		// The caller's array goes to call site 6 together with the table, and whatever array that
		// site returns is handed back as is.
		return (byte[]) copyIntoOf(data, array);
	}

	@Override
	public boolean add(final byte value) {
		// The view supports removal but never insertion; this and each addAll overload throw
		// without touching the table.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(final byte key) {
		// Java evaluates the left operand first, so call site 7 reads its int before call site 8
		// runs with the key. A change is reported when the two differ: 5 then 4 gives true, while
		// 5 then 5 gives false.
		return sizeBefore(data) != removeByteSize(data, key);
	}

	@Override
	public boolean containsAll(final Collection<?> c) {
		// An element that is not a Byte, null included since instanceof fails on null, makes the
		// result false at once; an empty collection yields true.
		for (final Object o : c)
			if (o instanceof Byte) {
				final byte value = unboxElement((Byte) o);
				if (!containsMember(data, value))
					return false;
			} else
				return false;
		return true;
	}

	@Override
	public boolean containsAll(final TByteCollection c) {
		// Stops at the first element that call site 11 reports absent; an empty collection yields
		// true.
		TByteIterator i = c.iterator();
		while (i.hasNext())
			if (!containsFrom(data, i.next()))
				return false;
		return true;
	}

	@Override
	public boolean containsAll(final byte[] array) {
		// Each element, duplicates included, is checked through call site 12; an empty array
		// yields true, and a null array throws NullPointerException from the for-each.
		for (final byte element : array)
			if (!containsInArray(data, element))
				return false;
		return true;
	}

	@Override
	public boolean addAll(final Collection<? extends Byte> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(final TByteCollection c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(final byte[] array) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(final Collection<?> c) {
		boolean modified = false;
		// Each element is boxed by call site 13 because Collection.contains takes an Object.
		// Absent elements are dropped with the iterator's remove, which by the Iterator contract
		// must follow the next() that produced them.
		TByteIterator i = iterator();
		while (i.hasNext())
			if (!c.contains(boxByte(i.next()))) {
				i.remove();
				modified = true;
			}
		return modified;
	}

	@Override
	public boolean retainAll(final TByteCollection c) {
		// Retaining against itself keeps every element, so it returns false at once without
		// walking the table.
		if (this == c)
			return false;
		boolean modified = false;
		TByteIterator i = iterator();
		while (i.hasNext())
			if (!c.contains(i.next())) {
				i.remove();
				modified = true;
			}
		return modified;
	}

	@Override
	public boolean retainAll(final byte[] array) {
		boolean modified = false;
		// The caller's own array is passed to call site 14 before any lookup, so whatever that
		// site does to it is visible to the caller afterwards. Call site 15 is then queried once
		// for each live key.
		sortArray(array);
		byte[] keys = data.b;
		byte[] states = data.q_2;
		// pos-- > 0 tests the old value and uses the decremented one, so with 8 slots pos runs 7
		// down to 0. Only slots whose state byte is 1 are tested, and removal goes by slot index
		// through call site 16, so the key is not looked up a second time.
		for (int pos = keys.length; pos-- > 0;)
			if (states[pos] == 1)
				if (searchSorted(array, keys[pos]) < 0) {
					removeAt(data, pos);
					modified = true;
				}
		return modified;
	}

	@Override
	public boolean removeAll(final Collection<?> c) {
		boolean modified = false;
		// Non-Byte elements and nulls are skipped; each Byte is unboxed by call site 17 and
		// removed via remove, and the result is true if any single removal reported a change.
		for (final Object o : c) if (o instanceof Byte && remove(unboxKey((Byte) o))) modified = true;
		return modified;
	}

	@Override
	public boolean removeAll(final TByteCollection c) {
		// Passing the view itself clears the table in one call, instead of iterating a collection
		// that the removals would be changing at the same time.
		if (this == c) {
			clear();
			return true;
		} else {
			boolean modified = false;
			TByteIterator i = c.iterator();
			while (i.hasNext()) if (remove(i.next())) modified = true;
			return modified;
		}
	}

	@Override
	public boolean removeAll(final byte[] array) {
		boolean modified = false;
		// Walks the array from its last element to its first; a duplicate just calls remove again,
		// and a zero-length array returns false.
		for (int i = array.length; i-- != 0;) if (remove(array[i])) modified = true;
		return modified;
	}

	@Override
	public void clear() {
		clearOf(data);
	}

	@Override
	public boolean forEach(final TByteProcedure sink) {
		// The procedure and the table go to call site 19, and its boolean result is returned
		// unchanged.
		return forEachSink(data, sink);
	}

	@Override
	public boolean equals(final Object o) {
		// Any TByteSet can compare equal, not only another key view.
		if (!(o instanceof TByteSet)) return false;
		TByteSet c = (TByteSet) o;
		// Comparing sizes first lets the loop test one direction only: with equal counts and every
		// live key found in c, both sets hold the same keys.
		if (c.size() != size()) return false;
		byte[] keys = data.b;
		byte[] states = data.q_2;
		for (int pos = states.length; pos-- > 0;)
			if (states[pos] == 1 && !c.contains(keys[pos])) return false;
		return true;
	}

	@Override
	public int hashCode() {
		byte[] keys = data.b;
		byte[] states = data.q_2;
		int hash = 0;
		// Summing per-key hashes makes the result independent of slot order, so the same keys in
		// different slots hash alike. Each byte widens to int for call site 20, and the int sum
		// wraps on overflow.
		for (int pos = states.length; pos-- > 0;) if (states[pos] == 1) hash += hashOf(keys[pos]);
		return hash;
	}

	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder(bX$dz.y(""));
		// Order matters: call site 21 runs over the table before call site 22 appends to the same
		// builder, and call site 23 turns the builder into the String last.
		forEachAppend(data, new p(this, s));
		appendTo(s, bX$dz.y(""));
		return toStringOf(s);
	}

	/** Bootstrap method: decodes the owner, name and descriptor of a call target and links a constant call site to it. */
	private static Object findCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String bytes) {
		boolean finished = false;
		// The body runs once. The try either returns a call site, or its exception is caught into
		// failure; the update clause then sets finished and control falls to the
		// BootstrapMethodError below.
		for (Exception e = null, failure = null; !finished; e = failure, failure = null, finished = true) try {
			int w0 = 0, w1 = 0, w2 = 0, w3 = 0;
			final int[] key = new int[4];
			final char[] name0 = name.toCharArray();
			// Four key words are packed from the first eight chars of name, each with the
			// odd-indexed char in its high 16 bits and the even-indexed one in its low 16 bits. A
			// name shorter than eight chars throws ArrayIndexOutOfBoundsException, which ends in
			// BootstrapMethodError.
			key[0] = name0[1] << 16 | name0[0];
			key[1] = name0[3] << 16 | name0[2];
			key[2] = name0[5] << 16 | name0[4];
			key[3] = name0[7] << 16 | name0[6];
			final char[] chars = bytes.toCharArray();
			for (int pos = 0, length = chars.length; pos < length; pos++) {
				// At positions 0, 8, 16 and so on, the four state words run 48 more mixing rounds
				// that fold in key[i % 4] + i. The state carries over from block to block instead
				// of restarting.
				if (pos % 8 == 0) for (int i = 0; i <= 47; ++i) {
					w1 += w0 + (w0 << 6 ^ w0 >> 8) + (key[i % 4] + i);
					w0 += w1 + (w1 << 6 ^ w1 >> 8) + (key[i % 4] + i);
					w3 += w2 + (w2 << 6 ^ w2 >> 8) + (key[i % 4] + i);
					w2 += w3 + (w3 << 6 ^ w3 >> 8) + (key[i % 4] + i);
				}
				// Each char is XORed with 16 bits of state: the high half of w0 or w2 via >> 16,
				// or the low half of w1 or w3, since compound assignment to a char keeps only the
				// low 16 bits. Positions 4 to 7 reuse the words of 0 to 3 because the state
				// changes only at multiples of eight.
				switch (pos % 8) {
					case 0:
						chars[pos] ^= w0 >> 16;
						break;
					case 1:
						chars[pos] ^= w1;
						break;
					case 2:
						chars[pos] ^= w2 >> 16;
						break;
					case 3:
						chars[pos] ^= w3;
						break;
					case 4:
						chars[pos] ^= w0 >> 16;
						break;
					case 5:
						chars[pos] ^= w1;
						break;
					case 6:
						chars[pos] ^= w2 >> 16;
						break;
					case 7:
						chars[pos] ^= w3;
						break;
				}
			}
			/* Decoded layout: call kind, owner length, owner, name length, name, descriptor. */
			final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
			MethodHandle handle;
			// Kind 184 selects a static method. Any other value looks up a virtual method, whose
			// receiver becomes the handle's first parameter. Descriptor types resolve through
			// ByteKeyView's class loader.
			switch (chars[0]) {
				case 184:
					handle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ByteKeyView.class.getClassLoader()));
					break;
				default:
					handle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ByteKeyView.class.getClassLoader()));
					break;
			}
			// asType adapts the handle to the requested type, for example by boxing or widening,
			// and the constant site then fixes that target for good. A type it cannot adapt to
			// throws WrongMethodTypeException, which is caught like any other exception.
			return new ConstantCallSite(handle.asType(type));
		} catch (final Exception thrown) {
			failure = thrown;
		}
		throw new BootstrapMethodError();
	}

	/*  The callsite index 0.  */
	private static byte firstOf(final Object arg0) {
		// Linking is lazy. On the first call the cell is empty, so a site of type (Object)byte is
		// bootstrapped and keep stores either it or the LinkageError. Later calls go straight to
		// the invoke, where get rethrows any stored error.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToByteType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact type (Object)byte, which the Object parameter and the
			// (byte) cast supply; changing either throws WrongMethodTypeException. Anything the
			// target throws, checked or not, leaves unchanged through pass.
			return ((byte) ((CallSite) linked.get()).getTarget().invokeExact(arg0));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/*  Cell 1 holds the bootstrap method handle.  */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				// The looked-up static method must have the type from bootstrapType, which matches
				// findCallSite's parameters and Object result. A lookup failure is turned into a
				// LinkageError and cached, so every later link fails the same way.
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ByteKeyView.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/* Type of the bootstrap method. */
	private static MethodType bootstrapType() {
		// Parameters follow the bootstrap argument order used by every caller of site: lookup,
		// name, requested type, then the string that findCallSite decodes.
		return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	}

	private static MethodType objToByteType() {
		return MethodType.methodType(byte.class, new Class[] { Object.class });
	}

	/*  The callsite index 2.  */
	private static int sizeOf(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToIntType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			// sizeOf and countOf share the type (Object)int but use cells 2 and 3, so each links
			// its own call site.
			return ((int) ((CallSite) linked.get()).getTarget().invokeExact(arg0));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType objToIntType() {
		return MethodType.methodType(int.class, new Class[] { Object.class });
	}

	/*  The callsite index 3.  */
	private static int countOf(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToIntType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return ((int) ((CallSite) linked.get()).getTarget().invokeExact(arg0));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/*  The callsite index 4.  */
	private static boolean containsByteOf(final Object arg0, final byte arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objByteToBoolType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			// The type (Object, byte)boolean is reused by cells 10, 11 and 12, yet each of those
			// is linked and cached separately.
			return ((boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType objByteToBoolType() {
		return MethodType.methodType(boolean.class, new Class[] { Object.class, byte.class });
	}

	/*  The callsite index 5.  */
	private static byte[] toByteArrayOf(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToByteArrayType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return ((byte[]) ((CallSite) linked.get()).getTarget().invokeExact(arg0));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType objToByteArrayType() {
		return MethodType.methodType(byte[].class, new Class[] { Object.class });
	}

	/*  The callsite index 6.  */
	private static byte[] copyIntoOf(final Object arg0, final byte[] arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objByteArrayToByteArrayType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			// The returned array comes from the target, and toArray(byte[]) returns it as is.
			return ((byte[]) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType objByteArrayToByteArrayType() {
		return MethodType.methodType(byte[].class, new Class[] { Object.class, byte[].class });
	}

	/*  The callsite index 7.  */
	private static int sizeBefore(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToIntType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(7, null, error);
			}
		}
		try {
			return ((int) ((CallSite) linked.get()).getTarget().invokeExact(arg0));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/*  The callsite index 8.  */
	private static int removeByteSize(final Object arg0, final byte arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objByteToIntType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(8, null, error);
			}
		}
		try {
			// This int is what remove compares against the value read earlier from call site 7.
			return ((int) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType objByteToIntType() {
		return MethodType.methodType(int.class, new Class[] { Object.class, byte.class });
	}

	/*  The callsite index 9.  */
	private static byte unboxElement(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToByteType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(9, null, error);
			}
		}
		try {
			// containsAll calls this with a Byte that already passed an instanceof check.
			return ((byte) ((CallSite) linked.get()).getTarget().invokeExact(arg0));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/*  The callsite index 10.  */
	private static boolean containsMember(final Object arg0, final byte arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objByteToBoolType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(10, null, error);
			}
		}
		try {
			return ((boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/*  The callsite index 11.  */
	private static boolean containsFrom(final Object arg0, final byte arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objByteToBoolType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(11, null, error);
			}
		}
		try {
			return ((boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/*  The callsite index 12.  */
	private static boolean containsInArray(final Object arg0, final byte arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objByteToBoolType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(12, null, error);
			}
		}
		try {
			return ((boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/*  The callsite index 13.  */
	private static Byte boxByte(final byte arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
		if (linked == null) {
			try {
				// Takes a primitive byte and returns a Byte, which retainAll needs in order to
				// query a plain Collection.
				linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", byteToByteType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(13, null, error);
			}
		}
		try {
			return ((Byte) ((CallSite) linked.get()).getTarget().invokeExact(arg0));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType byteToByteType() {
		return MethodType.methodType(Byte.class, new Class[] { byte.class });
	}

	/*  The callsite index 14.  */
	private static void sortArray(final byte[] arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", byteArrayToVoidType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(14, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType byteArrayToVoidType() {
		return MethodType.methodType(void.class, new Class[] { byte[].class });
	}

	/*  The callsite index 15.  */
	private static int searchSorted(final byte[] arg0, final byte arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", byteArrayByteToIntType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(15, null, error);
			}
		}
		try {
			// retainAll(byte[]) removes the slot whenever this result is negative.
			return ((int) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType byteArrayByteToIntType() {
		return MethodType.methodType(int.class, new Class[] { byte[].class, byte.class });
	}

	/*  The callsite index 16.  */
	private static void removeAt(final Object arg0, final int arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
		if (linked == null) {
			try {
				// Receives a slot position, not a key; retainAll(byte[]) passes only positions
				// whose state byte is 1.
				linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objIntToVoidType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(16, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType objIntToVoidType() {
		return MethodType.methodType(void.class, new Class[] { Object.class, int.class });
	}

	/*  The callsite index 17.  */
	private static byte unboxKey(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToByteType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(17, null, error);
			}
		}
		try {
			return ((byte) ((CallSite) linked.get()).getTarget().invokeExact(arg0));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/*  The callsite index 18.  */
	private static void clearOf(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoidType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(18, null, error);
			}
		}
		// With a void type the invoke stands as a statement with no cast, and invokeExact still
		// checks the void return against the linked type.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType objToVoidType() {
		return MethodType.methodType(void.class, new Class[] { Object.class });
	}

	/*  The callsite index 19.  */
	private static boolean forEachSink(final Object arg0, final Object arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objObjToBoolType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(19, null, error);
			}
		}
		try {
			// The procedure arrives typed as Object, so the static types at this invoke match the
			// (Object, Object)boolean site.
			return ((boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType objObjToBoolType() {
		return MethodType.methodType(boolean.class, new Class[] { Object.class, Object.class });
	}

	/*  The callsite index 20.  */
	private static int hashOf(final int arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(20, null, error);
			}
		}
		try {
			// hashCode passes a byte key, which widens to the int this site's type requires.
			return ((int) ((CallSite) linked.get()).getTarget().invokeExact(arg0));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType intToIntType() {
		return MethodType.methodType(int.class, new Class[] { int.class });
	}

	/*  The callsite index 21.  */
	private static boolean forEachAppend(final Object arg0, final Object arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objObjToBoolType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(21, null, error);
			}
		}
		try {
			return ((boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/*  The callsite index 22.  */
	private static StringBuilder appendTo(final Object arg0, final Object arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objObjToBuilderType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(22, null, error);
			}
		}
		try {
			// Returns the builder typed as StringBuilder to match the linked type, although
			// toString ignores it.
			return ((StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType objObjToBuilderType() {
		return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Object.class });
	}

	/*  The callsite index 23.  */
	private static String toStringOf(final Object arg0) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToStringType(), ""), null);
			} catch (final LinkageError error) {
				linked = CallSiteLinkage.keep(23, null, error);
			}
		}
		try {
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact(arg0));
		} catch (final Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType objToStringType() {
		return MethodType.methodType(String.class, new Class[] { Object.class });
	}

	/**
	 * Holds the outcome of linking one cell, and is never changed after construction; the static
	 * helpers share the cells through the array below.
	 */
	private static final class CallSiteLinkage {

		/** One cached result per call site, plus the bootstrap handle. */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<ByteKeyView.CallSiteLinkage>(24);

		CallSiteLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/* Stores the first result for a cell; later callers get the stored one. */
		static CallSiteLinkage keep(final int i, final Object value, final LinkageError error) {
			// compareAndSet installs only while the cell is still null, so when two threads link
			// the same site at once both get whichever result landed first. The other result is
			// dropped.
			cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
			return cells.get(i);
		}

		Object get() {
			// A cached failure is rethrown on every access, so a site that failed to link once is
			// never retried.
			if (error != null) throw error;
			return value;
		}

		/** Invokes the bootstrap method and checks that it made a call site of the requested type. */
		static Object site(final MethodHandle handle, final Object... args) {
			try {
				// args[2] is the requested MethodType, given the order (lookup, name, type,
				// string) that every caller passes.
				final Object made = handle.invokeWithArguments(args);
				if (!(made instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return made;
			} catch (final Error e) {
				// Errors such as LinkageError pass through unchanged; any other throwable is
				// wrapped in BootstrapMethodError.
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/** Invokes a bootstrap method for a constant and converts the result to the requested type. */
		static Object constant(final MethodHandle handle, final Object... args) {
			// Requires a handle with at least two parameters and Lookup first. The identity handle
			// for the class in args[2] then converts the result to that type, for example unboxing
			// an Integer when int is requested.
			try {
				/* Verify the BSM type. */
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				/* Guarantee the requested constant type. */
				return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/** Converts a reflective lookup failure into the matching linkage error. */
		static LinkageError failure(final ReflectiveOperationException exc) {
			// A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
			// IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
			// to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
			if (exc.getCause() instanceof LinkageError) return (LinkageError) exc.getCause();
			LinkageError le = new IncompatibleClassChangeError(exc.getMessage());
			if (exc instanceof IllegalAccessException) le = new IllegalAccessError(exc.getMessage());
			if (exc instanceof NoSuchMethodException) le = new NoSuchMethodError(exc.getMessage());
			if (exc instanceof NoSuchFieldException) le = new NoSuchFieldError(exc.getMessage());
			// The new error's cause is the exception's own cause, or the exception itself when it
			// has none.
			le.initCause(exc.getCause() == null ? exc : exc.getCause());
			return le;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable exc) throws T {
			// The cast to T is erased, so the original throwable, even a checked one, leaves
			// unwrapped. The RuntimeException return type only lets callers write throw pass(...),
			// and this method never returns.
			throw (T) exc;
		}

		/**
		 * Callers store either a value with a null error, or a null value with the error that
		 * linking raised.
		 */
		final Object        value;
		final LinkageError  error;
	}
}

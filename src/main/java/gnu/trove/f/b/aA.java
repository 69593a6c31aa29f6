/*
 * Exposes a backing av as a char-set view: reads, membership tests, removals and iteration all act
 * on that one shared instance, so changes made through the view show in the set and changes to the
 * set show in the view. Adding is refused with UnsupportedOperationException. Many methods reach
 * the backing set through private static site$ helpers; each links its target on first use through
 * a shared bootstrap handle and caches the call site, or the linkage error, in a fixed cell of
 * Linkage$ so later calls reuse it. Other methods scan the set's parallel value array b and state
 * array q_2 directly, and count a slot as present only when its state byte is 1.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.ay;
import gnu.trove.d.p;
import gnu.trove.g.q;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aA implements gnu.trove.i.b_2 {
	/**
	 * Backing set shared with every caller that holds it; the view keeps no elements of its own,
	 * so every answer reflects the set's current contents.
	 */
	final av b;

	/**
	 * Stores the given set reference as is, so the view and the set stay bound for the view's
	 * lifetime.
	 */
	protected aA(av set) {
		this.b = set;
	}

	@Override
	public p b() {
		// The backing set is passed as both constructor arguments of the iterator, so removals
		// through the iterator act on the same set the view reads.
		return new ay(b, b);
	}

	@Override
	public char a() {
		return site$0(b);
	}

	@Override
	public int size() {
		return site$1(b);
	}

	@Override
	public boolean isEmpty() {
		// Empty exactly when the int returned by site$2 for the backing set is 0.
		return 0 == site$2(b);
	}

	@Override
	public boolean a(char entry) {
		return site$3(b, entry);
	}

	@Override
	public char[] c() {
		return site$4(b);
	}

	@Override
	public char[] a(char dest[]) {
		return site$5(b, dest);
	}

	@Override
	public boolean b(char entry) {
		// Single-element adds are refused; the bulk add overloads below refuse as well, so the
		// view can only shrink or be read.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(char entry) {
		// Reports a change when the byte returned by site$7 for entry differs from the byte site$6
		// returns for the set before the call; the left operand is evaluated first, so its value
		// is taken before site$7 runs.
		return site$6(b) != site$7(b, entry);
	}

	/**
	 * Short-circuits on the first element that is not a Character or fails the site$9 test, so one
	 * foreign object yields false; an empty collection yields true.
	 */
	@Override
	public boolean a(Collection<?> collection) {
		for (final Object object : collection) {
			if (object instanceof Character) {
				// The boxed Character goes through site$8 to get the primitive char passed to the
				// membership test.
				final char c = site$8((Character) object);
				if (!site$9(b, c)) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean a(gnu.trove.b_2 collection) {
		// Walks the other collection's own iterator and stops at the first element the site$10
		// test rejects; an empty argument yields true.
		p iterator = collection.b();
		while (iterator.hasNext()) {
			if (!site$10(b, iterator.a())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean b(char[] array) {
		// Like the collection overloads, returns false at the first failing element and true for
		// an empty array.
		for (char element : array) {
			if (!site$11(b, element)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean b(Collection<? extends Character> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean b(gnu.trove.b_2 collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(char[] array) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(Collection<?> collection) {
		// Drives removal through this view's own iterator, so each removal goes through
		// iterator.remove() on the backing set rather than altering the arrays while they are
		// scanned.
		boolean modified = false;
		p iterator = b();
		while (iterator.hasNext()) {
			// Collection.contains takes an Object, so each char is boxed through site$12 first; a
			// collection holding only non-Character objects therefore causes every element to be
			// removed.
			if (!collection.contains(site$12(iterator.a()))) {
				iterator.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean c(gnu.trove.b_2 collection) {
		// Retaining against itself keeps every element, so it returns false at once without
		// iterating.
		if (this == collection) {
			return false;
		}
		boolean modified = false;
		p iterator = b();
		while (iterator.hasNext()) {
			if (!collection.a(iterator.a())) {
				iterator.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean d(char[] array) {
		boolean changed = false;
		// site$13 is applied to the caller's array before any lookups, and the site$14 results in
		// the scan below are read after that call.
		site$13(array);
		// Reads the backing set's value and state arrays directly; both are indexed by the same
		// slot number.
		char[] set = this.b.b;
		byte[] states = this.b.q_2;

		// Scans slots from last to first; only occupied slots (state 1) whose value gets a
		// negative site$14 result for the array are passed to site$15 for removal at that index.
		for (int i = set.length; i-- > 0;) {
			if (states[i] == 1 && site$14(array, set[i]) < 0) {
				site$15(this.b, i);
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean d(Collection<?> collection) {
		boolean changed = false;
		// Objects that are not Character are skipped rather than ending the loop, so the result is
		// true when any single removal changed the set.
		for (final Object object : collection) {
			if (object instanceof Character) {
				final char c = site$16((Character) object);
				if (!c(c)) {
					continue;
				}
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean d(gnu.trove.b_2 collection) {
		// Removing a collection from itself empties it; this returns true even when the set was
		// already empty.
		if (this == collection) {
			clear();
			return true;
		}
		boolean changed = false;
		// Iterates the argument, not this view, so removals on this set never disturb the iterator
		// being walked.
		p iterator = collection.b();
		while (iterator.hasNext()) {
			char element = iterator.a();
			if (c(element)) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean e(char[] array) {
		boolean changed = false;
		// Walks the array from its end; duplicates in the array are harmless because a second
		// removal of the same char simply reports no change.
		for (int i = array.length; i-- > 0;) {
			if (!c(array[i])) {
				continue;
			}
			changed = true;
		}
		return changed;
	}

	@Override
	public void clear() {
		site$17(b);
	}

	@Override
	public boolean a(q visitor) {
		// The visitor's boolean result from site$18 is returned unchanged.
		return site$18(b, visitor);
	}

	@Override
	public boolean equals(Object object) {
		// Equality holds against any b_2 view, not only aA, when sizes match and every occupied
		// slot's value is contained in the other.
		if (!(object instanceof gnu.trove.i.b_2)) {
			return false;
		}
		final gnu.trove.i.b_2 that = (gnu.trove.i.b_2) object;
		// The size check comes first, so the other set containing all of this one's values cannot
		// alone produce true.
		if (that.size() != this.size()) {
			return false;
		}
		for (int i = b.q_2.length; i-- > 0;) {
			if (b.q_2[i] == 1 && !that.a(b.b[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hashcode = 0;
		// Sums site$19 of every occupied slot's value; addition is order-independent, so two sets
		// with the same values hash alike whatever their slot layout, and int overflow simply
		// wraps.
		for (int i = b.q_2.length; i-- > 0;) {
			if (b.q_2[i] == 1) {
				hashcode += site$19(b.b[i]);
			}
		}
		return hashcode;
	}

	@Override
	public String toString() {
		// Builds the text by seeding the buffer with one string from bX$dz.y, letting an aB
		// visitor appended through site$20 add each element, then appending a second bX$dz.y
		// string before site$22 produces the result.
		final StringBuilder buf = new StringBuilder(bX$dz.y(""));
		site$20(b, new aB(this, buf));
		site$21(buf, bX$dz.y(""));
		return site$22(buf);
	}

	// Bootstrap for the call sites below: decodes owner class, method name and descriptor from the call-site data and binds that method.
	private static Object wj(MethodHandles.Lookup lookupObj, String name, MethodType type, String encoded) {
		// The loop body runs once: state is set to 2 at the start of the try, so a caught
		// exception's continue leaves the loop and falls through to throwing BootstrapMethodError.
		int state;
		Object target = null;
		state = 0;
		Exception failure = null;
		while (state == 0) {
			try {
				state = 2;
				int h0 = 0;
				int h1 = 0;
				int h2 = 0;
				int h3 = 0;
				// Packs the first eight chars of the call-site name into four ints, each pair with
				// the higher-indexed char in the upper 16 bits; a name shorter than eight chars
				// throws inside the try and ends in BootstrapMethodError.
				int[] key = new int[4];
				char[] keyChars = name.toCharArray();
				key[0] = (keyChars[1] << 16) | keyChars[0];
				key[1] = (keyChars[3] << 16) | keyChars[2];
				key[2] = (keyChars[5] << 16) | keyChars[4];
				key[3] = (keyChars[7] << 16) | keyChars[6];
				char[] data = encoded.toCharArray();
				// The four accumulators h0 to h3 are never reset, so every group of eight chars
				// depends on all earlier groups.
				for (int i = 0, length = data.length;
						i < length; i++) {
					// At the start of each group of eight chars, 48 rounds mix the key words into
					// h0..h3, each round adding the round number to the key word key[round % 4].
					if (i % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							h1 += (h0 +
									((h0 << 6) ^ (h0 >> 8)) +
									(key[round % 4] + round));
							h0 += (h1 +
									((h1 << 6) ^ (h1 >> 8)) +
									(key[round % 4] + round));
							h3 += (h2 +
									((h2 << 6) ^ (h2 >> 8)) +
									(key[round % 4] + round));
							h2 += (h3 +
									((h3 << 6) ^ (h3 >> 8)) +
									(key[round % 4] + round));
						}
					}
					// Each position in the group XORs its char with one accumulator: positions 0
					// and 4 with h0's upper 16 bits, 2 and 6 with h2's upper 16 bits, and odd
					// positions with the low 16 bits of h1 or h3 by the char cast.
					switch (i % 8) {
					case 0:
						data[i] = (char) ((h0 >> 16) ^ data[i]);
						break;
					case 1:
						data[i] = (char) (h1 ^ data[i]);
						break;
					case 2:
						data[i] = (char) ((h2 >> 16) ^ data[i]);
						break;
					case 3:
						data[i] = (char) (h3 ^ data[i]);
						break;
					case 4:
						data[i] = (char) ((h0 >> 16) ^ data[i]);
						break;
					case 5:
						data[i] = (char) (h1 ^ data[i]);
						break;
					case 6:
						data[i] = (char) ((h2 >> 16) ^ data[i]);
						break;
					case 7:
						data[i] = (char) (h3 ^ data[i]);
						break;
					}
				}
				MethodHandle handle;
				// Result layout: data[1] is the owner name's length, and the name starts at index
				// 2. With an owner length of 5, the owner spans indices 2 to 6, the method-name
				// length sits at 7, a 3-char name spans 8 to 10, and the descriptor takes
				// everything from 11 to the end.
				Class<?> owner = Class.forName(new String(data, 2, data[1]));
				// data[0] equal to 0xB8 selects a static lookup; any other value selects a virtual
				// lookup, whose handle takes the receiver as an extra first parameter.
				switch (data[0]) {
				case 0xB8:
					handle = lookupObj.findStatic(
							owner,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(data, data[1] + data[data[1] + 2] + 3,
											data.length - (data[1] + data[data[1] + 2] + 3)),
									aA.class.getClassLoader()));
					break;
				default:
					handle = lookupObj.findVirtual(
							owner,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(data, data[1] + data[data[1] + 2] + 3,
											data.length - (data[1] + data[data[1] + 2] + 3)),
									aA.class.getClassLoader()));
					break;
				}
				// Adapts the found handle to the exact type the call site asks for, so a mismatch
				// surfaces here as an exception and becomes BootstrapMethodError.
				target = handle.asType(type);
			} catch (Exception e) {
				failure = e;
				continue;
			}
			return new ConstantCallSite((MethodHandle) target);
		}
		Exception last = failure;
		throw new BootstrapMethodError();
	}

	private static char site$0(Object set) {
		// Cell 0 belongs to this site; each later site$N uses cell N+1 because cell 1 holds the
		// bootstrap handle, which puts site$22 in cell 23, the last of the 24 cells.
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				// The keep call stores only the first result for this cell, so if several threads
				// link at once, every thread then uses the same call site.
				linked = Linkage$.keep(
						0,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$1(),
								""), null);
			} catch (LinkageError error) {
				// A failed link is cached as well, so every later call rethrows the same
				// LinkageError instead of retrying.
				linked = Linkage$.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact signature, which is why the call is cast to char and
			// passes an Object receiver matching type$1.
			return (char) ((CallSite) linked.get()).getTarget().invokeExact(set);
		} catch (Throwable thrown) {
			// pass rethrows the Throwable unchanged without wrapping it, so checked exceptions
			// from the target reach the caller as they were thrown.
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodHandle handle$0() {
		// The bootstrap handle is looked up once and shared by every site$ helper through cell 1.
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						1,
						MethodHandles.lookup().findStatic(
								aA.class,
								"",
								type$0()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective lookup failures are converted to the matching LinkageError before
				// caching, so later callers see an Error rather than a checked exception.
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$0() {
		// Bootstrap signature: a Lookup, a String name, a MethodType and a String of encoded data,
		// returning Object.
		return MethodType.methodType(
				Object.class,
				new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	}

	private static MethodType type$1() {
		return MethodType.methodType(
				Character.TYPE,
				new Class<?>[] { Object.class });
	}

	private static int site$1(Object set) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						2,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$2(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(set);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$2() {
		return MethodType.methodType(
				Integer.TYPE,
				new Class<?>[] { Object.class });
	}

	private static int site$2(Object set) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						3,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$2(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(set);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static boolean site$3(Object set, char entry) {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						4,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$3(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get())
					.getTarget().invokeExact(set, entry);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$3() {
		return MethodType.methodType(
				Boolean.TYPE,
				new Class<?>[] { Object.class, Character.TYPE });
	}

	private static char[] site$4(Object set) {
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						5,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$4(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(5, null, error);
			}
		}
		try {
			return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(set);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$4() {
		return MethodType.methodType(
				char[].class,
				new Class<?>[] { Object.class });
	}

	private static char[] site$5(Object set, char dest[]) {
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						6,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$5(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(6, null, error);
			}
		}
		try {
			return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(set, dest);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$5() {
		return MethodType.methodType(
				char[].class,
				new Class<?>[] { Object.class, char[].class });
	}

	/**
	 * Returns the raw byte from its target; c(char) compares two such bytes and does not read
	 * their values in any other way.
	 */
	private static byte site$6(Object set) {
		Linkage$ linked = Linkage$.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						7,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$6(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(7, null, error);
			}
		}
		try {
			return (byte) ((CallSite) linked.get())
					.getTarget().invokeExact(set);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$6() {
		return MethodType.methodType(
				Byte.TYPE,
				new Class<?>[] { Object.class });
	}

	private static byte site$7(Object set, char entry) {
		Linkage$ linked = Linkage$.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						8,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$7(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(8, null, error);
			}
		}
		try {
			return (byte) ((CallSite) linked.get())
					.getTarget().invokeExact(set, entry);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$7() {
		return MethodType.methodType(
				Byte.TYPE,
				new Class<?>[] { Object.class, Character.TYPE });
	}

	private static char site$8(Object object) {
		Linkage$ linked = Linkage$.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						9,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$1(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(9, null, error);
			}
		}
		try {
			return (char) ((CallSite) linked.get()).getTarget().invokeExact(object);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static boolean site$9(Object set, char entry) {
		Linkage$ linked = Linkage$.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						10,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$3(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(10, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get())
					.getTarget().invokeExact(set, entry);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static boolean site$10(Object set, char entry) {
		Linkage$ linked = Linkage$.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						11,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$3(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(11, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get())
					.getTarget().invokeExact(set, entry);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static boolean site$11(Object set, char element) {
		Linkage$ linked = Linkage$.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						12,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$3(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(12, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get())
					.getTarget().invokeExact(set, element);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * Produces the boxed Character that c(Collection) hands to Collection.contains.
	 */
	private static Character site$12(char value) {
		Linkage$ linked = Linkage$.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						13,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$8(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(13, null, error);
			}
		}
		try {
			return (Character) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$8() {
		return MethodType.methodType(
				Character.class,
				new Class<?>[] { Character.TYPE });
	}

	private static void site$13(char[] array) {
		Linkage$ linked = Linkage$.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						14,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$9(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(14, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(array);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$9() {
		return MethodType.methodType(
				Void.TYPE,
				new Class<?>[] { char[].class });
	}

	/**
	 * c(Collection) does not use this; only d(char[]) does, and it treats any negative result as
	 * absent.
	 */
	private static int site$14(char[] array, char entry) {
		Linkage$ linked = Linkage$.cells.get(15);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						15,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$10(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(15, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get())
					.getTarget().invokeExact(array, entry);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$10() {
		return MethodType.methodType(
				Integer.TYPE,
				new Class<?>[] {
						char[].class,
						Character.TYPE });
	}

	/**
	 * Takes a slot index rather than a value, so d(char[]) can remove exactly the slot it is
	 * scanning.
	 */
	private static void site$15(Object set, int index) {
		Linkage$ linked = Linkage$.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						16,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$11(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(16, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(set, index);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$11() {
		return MethodType.methodType(
				Void.TYPE,
				new Class<?>[] { Object.class, Integer.TYPE });
	}

	private static char site$16(Object object) {
		Linkage$ linked = Linkage$.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						17,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$1(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(17, null, error);
			}
		}
		try {
			return (char) ((CallSite) linked.get()).getTarget().invokeExact(object);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static void site$17(Object set) {
		Linkage$ linked = Linkage$.cells.get(18);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						18,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$12(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(18, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(set);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$12() {
		return MethodType.methodType(
				Void.TYPE,
				new Class<?>[] { Object.class });
	}

	private static boolean site$18(Object set, Object visitor) {
		Linkage$ linked = Linkage$.cells.get(19);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						19,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$13(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(19, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get())
					.getTarget().invokeExact(set, visitor);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$13() {
		return MethodType.methodType(
				Boolean.TYPE,
				new Class<?>[] { Object.class, Object.class });
	}

	/**
	 * Takes an int, so the char from the value array widens before the call.
	 */
	private static int site$19(int value) {
		Linkage$ linked = Linkage$.cells.get(20);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						20,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$14(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(20, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get())
					.getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$14() {
		return MethodType.methodType(
				Integer.TYPE,
				new Class<?>[] { Integer.TYPE });
	}

	/**
	 * Shares type$13 with site$18 but holds its own cell 21, so the two are linked and cached
	 * separately.
	 */
	private static boolean site$20(Object set, Object visitor) {
		Linkage$ linked = Linkage$.cells.get(21);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						21,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$13(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(21, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get())
					.getTarget().invokeExact(set, visitor);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static StringBuilder site$21(Object buf, Object string) {
		Linkage$ linked = Linkage$.cells.get(22);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						22,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$15(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(22, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(buf, string);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$15() {
		return MethodType.methodType(
				StringBuilder.class,
				new Class<?>[] { Object.class, Object.class });
	}

	private static String site$22(Object buf) {
		Linkage$ linked = Linkage$.cells.get(23);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						23,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$16(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(23, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buf);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$16() {
		return MethodType.methodType(
				String.class,
				new Class<?>[] { Object.class });
	}

	// Per-call-site cache of linked targets or the linkage error that occurred.
	private final static class Linkage$ {
		/**
		 * One slot per linked item, cells 0 to 23; a null slot means not yet linked.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(24);

		/**
		 * The linked object: a CallSite for site$ cells and a MethodHandle for the bootstrap cell.
		 */
		final Object value;

		/**
		 * Non-null only for a failed link; get() then throws it in place of returning value.
		 */
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int cell, Object value, LinkageError error) {
			// compareAndSet succeeds only on an empty cell, and the following get returns
			// whichever entry actually won, which may have come from another thread.
			Linkage$.cells.compareAndSet(cell, null, new Linkage$(value, error));
			return Linkage$.cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			Object made;
			try {
				made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				// Rejects a call site whose target type differs from the requested MethodType, so
				// the invokeExact casts in the site$ helpers can rely on that exact shape.
				if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
			return made;
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			Object made;
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				made = MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
			return made;
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			LinkageError error;
			// A LinkageError cause is returned as it is; otherwise the most specific matching
			// subclass is chosen, with IncompatibleClassChangeError as the default for any other
			// reflective failure.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The cause of the new error is the reflective exception's own cause when it has one,
			// otherwise the exception itself.
			error.initCause(((thrown.getCause() == null) ? thrown : thrown.getCause()));
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The unchecked cast lets any Throwable leave without a throws clause; the
			// RuntimeException return type exists only so callers can write throw pass(...) and
			// satisfy the compiler.
			throw (T) thrown;
		}
	}
}

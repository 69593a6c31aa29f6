/*
 * Presents the char hash structure held in field b as a char collection view that reads and prunes
 * that one shared structure, while four of its mutators throw UnsupportedOperationException.
 * Removal by value scans the structure's parallel key and state arrays directly, and the retain
 * operations walk the view's own iterator and remove through it. Most other work is forwarded to
 * private static helpers, each tied to one slot of a shared 22-slot table. On first use a helper
 * links its call site through the bootstrap method Ex and caches the site or the linkage error; it
 * then invokes the site's target with an exact signature.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.ft;
import gnu.trove.f.b.fp;
import gnu.trove.f.b.fl;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class fs implements gnu.trove.b_2 {

	/**
	 * Backing structure shared by every operation; c(char) and d(char[]) read its arrays v and q_2
	 * by the same index, so q_2 must be at least as long as v.
	 */
	final fl b;

	public fs(fl b) {
		this.b = b;
	}

	@Override
	public gnu.trove.d.p b() {
		// The iterator is built over the backing structure itself, so its remove call, used by
		// both c overloads below, deletes from b.
		return new fp(b, b);
	}

	@Override
	public char a() {
		// Forwards b to the call site in slot 0 and returns the char its target produces.
		return site$0(b);
	}

	@Override
	public int size() {
		return site$1(b);
	}

	@Override
	public boolean isEmpty() {
		// Reports empty only when the slot-3 call site returns exactly 0 for b.
		return 0 == site$2(b);
	}

	@Override
	public boolean a(char entry) {
		// Forwards the structure and the char to the slot-4 call site and returns its boolean
		// unchanged.
		return site$3(b, entry);
	}

	@Override
	public char[] c() {
		return site$4(b);
	}

	@Override
	public char[] a(char[] dest) {
		return site$5(b, dest);
	}

	@Override
	public boolean b(char entry) {
		// Writes through this view are refused; the same holds for the three b/c overloads below
		// that throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(char entry) {
		char[] keys = this.b.v;
		byte[] states = this.b.q_2;

		// Scans from the last slot down to 0 and stops at the first match, so at most one entry is
		// removed per call.
		for (int index = keys.length; index-- > 0; ) {
			// A slot qualifies only if its state is neither 0 nor 2 and its key equals entry; for
			// example with states {1,2} and keys {'a','a'} only index 0 matches.
			if (states[index] != 0 && states[index] != 2 && entry == keys[index]) {
				// Hands the matched index to the slot-7 call site, which acts on the backing
				// structure, before reporting success.
				site$6(this.b, index);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean a(Collection<?> collection) {
		// An empty collection yields true; the first element that is not a Character, or that the
		// slot-9 site rejects, ends the loop with false.
		for (Object obj : collection) {
			if (obj instanceof Character) {
				// The slot-8 site turns the boxed Character into a char before it is tested.
				char character = site$7((Character) obj);
				if (!site$8(b, character)) {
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
		// Walks the other collection's iterator; the first element for which the slot-10 site
		// returns false ends the check.
		for (gnu.trove.d.p iter = collection.b(); iter.hasNext(); ) {
			if (!site$9(b, iter.a())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean b(char[] array) {
		// Every element of the array is tested in order, so an empty array yields true.
		for (char element : array) {
			if (!site$10(b, element)) {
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
		boolean changed = false;
		// Uses this view's own iterator so that iter.remove can delete the current entry during
		// the walk without the loop losing its place.
		for (gnu.trove.d.p iter = b(); iter.hasNext(); ) {
			// The slot-12 site boxes the char, because Collection.contains takes an Object.
			Character element = site$11(iter.a());
			if (!collection.contains(element)) {
				iter.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean c(gnu.trove.b_2 collection) {
		// Retaining against itself cannot drop anything, so the walk is skipped and false is
		// returned.
		if (this == collection) {
			return false;
		} else {
			boolean changed = false;
			for (gnu.trove.d.p iter = b(); iter.hasNext(); ) {
				char element = iter.a();
				if (!collection.a(element)) {
					iter.remove();
					changed = true;
				}
			}
			return changed;
		}
	}

	@Override
	public boolean d(char[] array) {
		boolean changed = false;
		// The array goes to the slot-13 site once, before the scan starts; the scan then probes
		// that same array for every full slot.
		site$12(array);

		char[] keys = this.b.v;
		byte[] states = this.b.q_2;

		for (int index = keys.length; index-- > 0; ) {
			// Only slots in state 1 are examined; a negative result from the slot-14 site for the
			// array and key sends that index to the slot-15 site for removal.
			if (states[index] == 1 && site$13(array, keys[index]) < 0) {
				site$14(b, index);
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean d(Collection<?> collection) {
		boolean changed = false;
		// Elements that are not Characters are skipped silently; each Character is removed through
		// c(char), which removes at most one matching entry.
		for (Object item : collection) {
			if (item instanceof Character) {
				char char_item = site$15((Character) item);
				if (c(char_item)) {
					changed = true;
				}
			}
		}
		return changed;
	}

	@Override
	public boolean d(gnu.trove.b_2 collection) {
		// Removing a collection from itself clears everything and reports true even when the view
		// was already empty, and it never iterates a structure that is being cleared.
		if (this == collection) {
			clear();
			return true;
		} else {
			boolean changed = false;
			// Each element of the other collection is removed through c(char), so changed is true
			// if any single removal succeeded.
			for (gnu.trove.d.p iter = collection.b(); iter.hasNext(); ) {
				if (c(iter.a())) {
					changed = true;
				}
			}
			return changed;
		}
	}

	@Override
	public boolean e(char[] array) {
		boolean changed = false;
		// Walks the array from its last element to its first; the result is true if any removal
		// succeeded.
		for (int index = array.length; index-- > 0; ) {
			if (c(array[index])) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public void clear() {
		// Clearing is delegated entirely to the slot-17 site on the backing structure.
		site$16(b);
	}

	@Override
	public boolean a(gnu.trove.g.q procedure) {
		// Passes the procedure through unchanged; the slot-18 site's boolean is returned as is.
		return site$17(b, procedure);
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder(bX$dz.y(""));
		// Each entry is appended to buffer by the ft procedure, which receives this view and the
		// buffer, through the slot-19 site.
		site$18(b, new ft(this, buffer));
		// The closing text is appended only after every entry has been visited, and slot 21 then
		// turns the buffer into the result.
		site$19(buffer, bX$dz.y(""));
		return site$20(buffer);
	}

	// Decodes the encoded call-site descriptor and resolves the target method handle.
	private static Object Ex(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
		// start and failure are assigned but never read; only state controls the loop.
		int start = 0;
		Object site = null;
		int state = 0;
		Exception failure = null;

		while (state == 0) {
			MethodHandle handle;
			try {
				// Setting state to 2 before any work means a caught exception's continue re-tests
				// the loop condition, which is then false, so any failure falls through to
				// BootstrapMethodError.
				state = 2;
				int first = 0;
				int second = 0;
				int third = 0;
				int fourth = 0;
				// Builds four 32-bit key words from the first eight chars of name, each word
				// pairing two chars with the odd-indexed char in the high half; a name shorter
				// than eight chars throws and ends in BootstrapMethodError.
				int[] key = new int[4];
				char[] chars = name.toCharArray();
				key[0] = chars[1] << 16 | chars[0];
				key[1] = chars[3] << 16 | chars[2];
				key[2] = chars[5] << 16 | chars[4];
				key[3] = chars[7] << 16 | chars[6];
				// data is transformed in place from here on, so the layout read below refers to
				// the transformed chars.
				chars = data.toCharArray();
				int length = chars.length;

				for (int position = 0; position < length; ++position) {
					// The four accumulators are advanced by 48 mixing rounds before every block of
					// eight chars, for example at positions 0, 8 and 16, so each block uses fresh
					// values.
					if (position % 8 == 0) {
						for (int round = 0; round <= 47; ++round) {
							second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
							first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
							fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
							third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
						}
					}

					// Positions 0 and 4 use the high half of first, 1 and 5 the low 16 bits of
					// second, 2 and 6 the high half of third, and 3 and 7 the low 16 bits of
					// fourth, each XORed into the char.
					switch (position % 8) {
						case 0:
							chars[position] = (char) (first >> 16 ^ chars[position]);
							break;
						case 1:
							chars[position] = (char) (second ^ chars[position]);
							break;
						case 2:
							chars[position] = (char) (third >> 16 ^ chars[position]);
							break;
						case 3:
							chars[position] = (char) (fourth ^ chars[position]);
							break;
						case 4:
							chars[position] = (char) (first >> 16 ^ chars[position]);
							break;
						case 5:
							chars[position] = (char) (second ^ chars[position]);
							break;
						case 6:
							chars[position] = (char) (third >> 16 ^ chars[position]);
							break;
						case 7:
							chars[position] = (char) (fourth ^ chars[position]);
					}
				}

				// Transformed layout: chars[0] is a kind marker, chars[1] is the owner-name length
				// n, and the owner name fills chars[2] through chars[n+1].
				Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				switch (chars[0]) {
					case '\u00b8':
						// chars[n+2] holds the method-name length m, the name starts at n+3 and
						// the descriptor is the rest; for n=5 and m=3 the name is chars 8..10 and
						// the descriptor starts at 11.
						handle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), fs.class.getClassLoader()));
						break;
					default:
						handle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), fs.class.getClassLoader()));
				}

				// Adapts the found handle to the exact type the call site demands, so
				// Linkage$.site's type check sees a matching target.
				handle = handle.asType(type);
			} catch (Exception thrown) {
				failure = thrown;
				continue;
			}

			// A ConstantCallSite fixes the target, so a linked site never changes after its first
			// resolution.
			return new ConstantCallSite(handle);
		}

		throw new BootstrapMethodError();
	}

	/**
	 * Site helpers share one pattern: read their slot, and if it is empty link once through
	 * handle$0, then invoke the cached site's target with invokeExact, whose declared signature
	 * must match the type passed at linking.
	 */
	private static char site$0(Object target) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError error) {
				// A linkage failure is cached in the slot too, so every later call rethrows the
				// same error instead of relinking.
				linked = Linkage$.keep(0, null, error);
			}
		}

		try {
			return (char) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable throwable) {
			// Whatever the target throws, checked exceptions included, is rethrown unchanged
			// through pass.
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Resolves the bootstrap handle once into slot 1, shared by every site helper.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				// type$0 matches the bootstrap shape of Ex: a Lookup, a String, a MethodType and a
				// String in, an Object out.
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(fs.class, "", type$0()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective lookup failures are mapped onto the matching LinkageError before
				// being cached.
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType type$0() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * The (Object)char type is reused by slots 0, 8 and 16.
	 */
	private static MethodType type$1() {
		Class<?>[] parameters = new Class[]{Object.class};
		return MethodType.methodType(Character.TYPE, parameters);
	}

	/**
	 * Slots 2 and 3 share the (Object)int type from type$2.
	 */
	private static int site$1(Object target) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}

		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$2() {
		Class<?>[] parameters = new Class[]{Object.class};
		return MethodType.methodType(Integer.TYPE, parameters);
	}

	private static int site$2(Object target) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}

		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Slots 4, 9, 10 and 11 share the (Object,char)boolean type from type$3.
	 */
	private static boolean site$3(Object target, char value) {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}

		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$3() {
		Class<?>[] parameters = new Class[]{Object.class, Character.TYPE};
		return MethodType.methodType(Boolean.TYPE, parameters);
	}

	/**
	 * Returns whatever char array the slot-5 target produces for the target object.
	 */
	private static char[] site$4(Object target) {
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(5, null, error);
			}
		}

		try {
			return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$4() {
		Class<?>[] parameters = new Class[]{Object.class};
		return MethodType.methodType(char[].class, parameters);
	}

	/**
	 * Passes the caller's array to the slot-6 target and returns the array that target gives back.
	 */
	private static char[] site$5(Object target, char[] array) {
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(6, null, error);
			}
		}

		try {
			return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(target, array);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$5() {
		Class<?>[] parameters = new Class[]{Object.class, char[].class};
		return MethodType.methodType(char[].class, parameters);
	}

	/**
	 * Slots 7 and 15 share the (Object,int)void type from type$6.
	 */
	private static void site$6(Object target, int index) {
		Linkage$ linked = Linkage$.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(7, null, error);
			}
		}

		try {
			((CallSite) linked.get()).getTarget().invokeExact(target, index);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$6() {
		Class<?>[] parameters = new Class[]{Object.class, Integer.TYPE};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static char site$7(Object target) {
		Linkage$ linked = Linkage$.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(8, null, error);
			}
		}

		try {
			return (char) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static boolean site$8(Object target, char value) {
		Linkage$ linked = Linkage$.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(9, null, error);
			}
		}

		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static boolean site$9(Object target, char value) {
		Linkage$ linked = Linkage$.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(10, null, error);
			}
		}

		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static boolean site$10(Object target, char value) {
		Linkage$ linked = Linkage$.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(11, null, error);
			}
		}

		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * The only site that takes a bare char and returns a boxed Character.
	 */
	private static Character site$11(char value) {
		Linkage$ linked = Linkage$.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(12, null, error);
			}
		}

		try {
			return (Character) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$7() {
		Class<?>[] parameters = new Class[]{Character.TYPE};
		return MethodType.methodType(Character.class, parameters);
	}

	/**
	 * A void site over a char array alone; its effect is whatever the slot-13 target does.
	 */
	private static void site$12(char[] array) {
		Linkage$ linked = Linkage$.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(13, null, error);
			}
		}

		try {
			((CallSite) linked.get()).getTarget().invokeExact(array);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$8() {
		Class<?>[] parameters = new Class[]{char[].class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Returns the int the slot-14 target computes for the array and char; d(char[]) only tests its
	 * sign.
	 */
	private static int site$13(char[] array, char value) {
		Linkage$ linked = Linkage$.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(14, null, error);
			}
		}

		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(array, value);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$9() {
		Class<?>[] parameters = new Class[]{char[].class, Character.TYPE};
		return MethodType.methodType(Integer.TYPE, parameters);
	}

	private static void site$14(Object target, int index) {
		Linkage$ linked = Linkage$.cells.get(15);
		if (linked == null) {
			try {
				linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(15, null, error);
			}
		}

		try {
			((CallSite) linked.get()).getTarget().invokeExact(target, index);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static char site$15(Object target) {
		Linkage$ linked = Linkage$.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(16, null, error);
			}
		}

		try {
			return (char) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * A void site on the backing structure that takes no further arguments.
	 */
	private static void site$16(Object target) {
		Linkage$ linked = Linkage$.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(17, null, error);
			}
		}

		try {
			((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$10() {
		Class<?>[] parameters = new Class[]{Object.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Slots 18 and 19 share the (Object,Object)boolean type from type$11.
	 */
	private static boolean site$17(Object target, Object argument) {
		Linkage$ linked = Linkage$.cells.get(18);
		if (linked == null) {
			try {
				linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(18, null, error);
			}
		}

		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$11() {
		Class<?>[] parameters = new Class[]{Object.class, Object.class};
		return MethodType.methodType(Boolean.TYPE, parameters);
	}

	private static boolean site$18(Object target, Object argument) {
		Linkage$ linked = Linkage$.cells.get(19);
		if (linked == null) {
			try {
				linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(19, null, error);
			}
		}

		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Returns a StringBuilder, so the result can be ignored or chained.
	 */
	private static StringBuilder site$19(Object target, Object argument) {
		Linkage$ linked = Linkage$.cells.get(20);
		if (linked == null) {
			try {
				linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(20, null, error);
			}
		}

		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$12() {
		Class<?>[] parameters = new Class[]{Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	/**
	 * The last slot, 21, of the 22-slot table.
	 */
	private static String site$20(Object target) {
		Linkage$ linked = Linkage$.cells.get(21);
		if (linked == null) {
			try {
				linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(21, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$13() {
		Class<?>[] parameters = new Class[]{Object.class};
		return MethodType.methodType(String.class, parameters);
	}

	// Holds each linked call site (or its linkage failure) once per slot.
	private static final class Linkage$ {
		/**
		 * Slot 0 and slots 2 to 21 hold the site helpers' sites, and slot 1 holds the bootstrap
		 * handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int cell, Object value, LinkageError error) {
			// Only the first writer into an empty slot wins; a losing thread's value is dropped.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			// Re-reading the slot makes every racing thread return the same stored outcome,
			// success or error.
			return cells.get(cell);
		}

		/**
		 * Throws the cached LinkageError when linking failed; otherwise returns the stored site or
		 * handle.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * arguments[2] must be the MethodType requested by the caller, since the returned site's
		 * target type is compared against it.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				// Rejects a bootstrap result that is not a CallSite, and one whose target type
				// differs from the requested type.
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
		 * parameters; its result is passed through an identity handle for the class in
		 * arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A cause that is already a LinkageError is reused as is; otherwise a subtype is chosen
		 * from the exception's class.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			LinkageError error;
			if (thrown.getCause() instanceof LinkageError) {
				error = (LinkageError) thrown.getCause();
			} else {
				error = new IncompatibleClassChangeError(thrown.getMessage());
				// The checks run in sequence, so a later matching instanceof replaces the default
				// IncompatibleClassChangeError.
				if (thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}

				// The cause chain points at the original cause when there is one, and otherwise at
				// the reflective exception itself.
				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			}

			return error;
		}

		/**
		 * Rethrows any Throwable without wrapping it, checked ones included; the declared
		 * RuntimeException return lets callers write throw pass(x) even though it never returns.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}

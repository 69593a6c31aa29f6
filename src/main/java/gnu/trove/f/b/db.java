/*
 * Presents the long entries of a backing cU object as a set-like view: lookups and removals act on
 * that object, and every add method throws UnsupportedOperationException. The bulk methods either
 * scan the backing arrays v (entries) and q_2 (slot states, where 1 marks an occupied slot)
 * directly, or walk an iterator built by b(). Matching slots are removed by index through the
 * backing object, so changes made through the view show up in the backing object. Other calls go
 * through private static site$N helpers. Each helper links a CallSite on first use through
 * handle$0 and Linkage$.site, caches it in its own Linkage$ cell, and then invokes its target
 * exactly.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.dc;
import gnu.trove.h_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds no state besides the backing reference, so two views over the same cU always report the
 * same entries.
 */
public class db implements h_2 {

	/**
	 * Shared backing object; it is never reassigned, and every method reads or mutates it.
	 */
	final cU b;

	protected db(cU set) {
		// The reference is stored as given; the backing object is not copied.
		this.b = set;
	}

	@Override
	public gnu.trove.d.aa b() {
		// c(Collection) and c(h_2) call remove() on this iterator, so it must support removal for
		// them to work.
		return new cY(b, b);
	}

	@Override
	public long a() {
		// Returns the long result of one linked call on the backing object; the target is fixed
		// once the site is linked.
		return site$0(b);
	}

	@Override
	public int size() {
		return site$1(b);
	}

	@Override
	public boolean isEmpty() {
		// Uses its own call site (cell 3) with the same int shape as size(), and reports empty
		// when that result equals zero.
		return 0 == site$2(b);
	}

	@Override
	public boolean a(long entry) {
		return site$3(b, entry);
	}

	@Override
	public long[] c() {
		return (long[]) site$4(b);
	}

	@Override
	public long[] a(long[] dest) {
		return (long[]) site$5(b, dest);
	}

	@Override
	public boolean b(long entry) {
		// Adding through the view is rejected, and so are the three bulk add overloads below.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(long entry) {
		// Scans the raw slot arrays from the highest index down instead of hashing, so the cost
		// grows with capacity, not with the number of entries.
		long[] keys = b.v;
		byte[] used = b.q_2;
		int j = keys.length;
		while (j-- > 0) {
			// Only slots whose state byte is 1 count; a slot in any other state is skipped even if
			// its key equals entry.
			if (used[j] == 1 && entry == keys[j]) {
				// Removes by slot index and returns at the first match, so at most one slot is
				// removed per call.
				site$6(b, j);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean a(Collection<?> collection) {
		// Any non-Long element returns false at once. Each Long is unboxed by site$7 and tested by
		// site$8, and the first failed test returns false. An empty collection returns true; for
		// example, [1L, "x"] returns false when it reaches "x".
		Iterator<?> iterator = collection.iterator();
		while (true) {
			Object value;
			if (!iterator.hasNext()) {
				return true;
			}
			value = iterator.next();
			if (!(value instanceof Long)) {
				return false;
			}
			long e = site$7((Long) value);
			if (!site$8(b, e))
				break;
		}
		return false;
	}

	@Override
	public boolean a(h_2 objectCollection) {
		// Stops at the first entry that site$9 rejects; an empty collection returns true.
		gnu.trove.d.aa iterator = objectCollection.b();
		while (iterator.hasNext()) {
			long entry = iterator.a();
			if (!site$9(b, entry))
				return false;
		}
		return true;
	}

	@Override
	public boolean b(long[] array) {
		// Same all-must-pass rule for a plain array: a zero-length array gives true, and a null
		// array throws NullPointerException from the for-each.
		for (long element : array) {
			if (!site$10(b, element))
				return false;
		}
		return true;
	}

	@Override
	public boolean b(Collection<? extends Long> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean b(h_2 objectCollection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(long[] array) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(Collection<?> collection) {
		// An entry is kept only if the collection's own contains() accepts the Long that site$11
		// builds from it; membership is decided entirely by that collection.
		boolean modified = false;
		gnu.trove.d.aa iterator = b();
		while (iterator.hasNext()) {
			long entry = iterator.a();
			if (collection.contains(site$11(entry)))
				continue;
			// Removal goes through the iterator so the walk stays valid; modified turns true on
			// the first removal and stays true.
			iterator.remove();
			modified = true;
		}
		return modified;
	}

	@Override
	public boolean c(h_2 objectCollection) {
		// Retaining against itself would keep everything, so false is returned without iterating.
		if (this == objectCollection) {
			return false;
		}
		boolean modified = false;
		gnu.trove.d.aa iterator = b();
		while (iterator.hasNext()) {
			long entry = iterator.a();
			// Membership is tested with the other collection's a(long) on the primitive value,
			// with no boxing.
			if (objectCollection.a(entry))
				continue;
			iterator.remove();
			modified = true;
		}
		return modified;
	}

	@Override
	public boolean d(long[] array) {
		boolean changed = false;
		// The caller's own array object, not a copy, is passed to site$12 before any lookup. Each
		// occupied key is then kept when site$13 returns a non-negative value for it.
		site$12(array);
		long[] keys = b.v;
		byte[] used = b.q_2;
		int j = keys.length;
		while (j-- > 0) {
			// Moves on for unoccupied slots and for keys reported present; every other occupied
			// slot is removed by index.
			if (used[j] != 1 || site$13(array, keys[j]) >= 0)
				continue;
			site$14(b, j);
			changed = true;
		}
		return changed;
	}

	@Override
	public boolean d(Collection<?> collection) {
		boolean changed = false;
		// Non-Long elements are ignored. Each Long is removed with c(long), which removes at most
		// one slot, so a repeated value costs another scan but changes nothing more.
		for (Object element : collection) {
			if (!(element instanceof Long) || !c(site$15((Long) element)))
				continue;
			changed = true;
		}
		return changed;
	}

	@Override
	public boolean d(h_2 objectCollection) {
		// Removing all of itself is treated as clearing, and true is returned even if the view was
		// already empty.
		if (this == objectCollection) {
			clear();
			return true;
		}
		boolean changed = false;
		// Otherwise each element of the other collection goes through c(long) in turn; changed
		// reports whether any of those calls removed a slot.
		gnu.trove.d.aa iterator = objectCollection.b();
		while (iterator.hasNext()) {
			long element = iterator.a();
			if (!c(element))
				continue;
			changed = true;
		}
		return changed;
	}

	@Override
	public boolean e(long[] array) {
		boolean changed = false;
		// Walks the array from its end. For example, with {3, 3} and 3 present, the first c(3)
		// removes it and the second returns false, so changed stays true.
		int j = array.length;
		while (j-- > 0) {
			if (!c(array[j]))
				continue;
			changed = true;
		}
		return changed;
	}

	@Override
	public void clear() {
		// Empties the backing object through a linked call; the view has no entries of its own to
		// reset.
		site$16(b);
	}

	@Override
	public boolean a(gnu.trove.g.aa procedure) {
		// The procedure is handed to the backing object, and the boolean that comes back is
		// returned unchanged.
		return site$17(b, procedure);
	}

	@Override
	public String toString() {
		// Text is a prefix, then whatever a dc built from this view and sb appends while site$18
		// runs it over the backing object, then a suffix; both affixes come from bX$dz.y.
		StringBuilder sb = new StringBuilder(bX$dz.y(""));
		site$18(b, new dc(this, sb));
		site$19(sb, bX$dz.y(""));
		return site$20(sb);
	}

	// Bootstrap for the call sites below: the info string decodes to the owner class,
	// the member name and its descriptor; the first char selects a static or virtual lookup.
	private static Object dW(MethodHandles.Lookup caller, String name, MethodType type, String info) {
		Object site = null;
		// pc drives a small state loop. Starting at 0 falls through to case 2, which sets pc to 3
		// so the next pass returns the call site. Any exception sets pc to timeout (1), which ends
		// the loop and throws BootstrapMethodError.
		int pc = 0;
		int timeout = 1;
		Exception ee = null;
		while (pc != timeout) {
			try {
				int y;
				switch (pc) {
					// Cases 0 and 1 are empty and fall through to case 2.
					case 0:  {
					}
					case 1:  {
					}
					case 2:  {
						y = 0;
						int z = 0;
						int x = 0;
						int t = 0;
						int sum = 0;
						int[] k = new int[4];
						// The key is four ints, each packing two consecutive chars of name with
						// the higher-index char in the upper 16 bits. A name shorter than eight
						// chars makes this indexing throw, and the catch turns that into
						// BootstrapMethodError.
						char[] namechars = name.toCharArray();
						k[0] = namechars[1] << 16 | namechars[0];
						k[1] = namechars[3] << 16 | namechars[2];
						k[2] = namechars[5] << 16 | namechars[4];
						k[3] = namechars[7] << 16 | namechars[6];
						char[] encoded = info.toCharArray();
						int i = 0;
						int j = encoded.length;
						while (i < j) {
							// At the start of every group of eight chars, the words y, z, x and t
							// are stirred with the key for 48 rounds (sum 0 to 47). Each char of
							// the group is then XORed with the high half of z or x, or the low
							// half of y or t, by its position.
							if (i % 8 == 0) {
								sum = 0;
								while (sum <= 47) {
									y += z + (z << 6 ^ z >> 8) + (k[sum % 4] + sum);
									z += y + (y << 6 ^ y >> 8) + (k[sum % 4] + sum);
									t += x + (x << 6 ^ x >> 8) + (k[sum % 4] + sum);
									x += t + (t << 6 ^ t >> 8) + (k[sum % 4] + sum);
									++sum;
								}
							}
							switch (i % 8) {
								case 0: {
									encoded[i] = (char)(z >> 16 ^ encoded[i]);
									break;
								}
								case 1: {
									encoded[i] = (char)(y ^ encoded[i]);
									break;
								}
								case 2: {
									encoded[i] = (char)(x >> 16 ^ encoded[i]);
									break;
								}
								case 3: {
									encoded[i] = (char)(t ^ encoded[i]);
									break;
								}
								case 4: {
									encoded[i] = (char)(z >> 16 ^ encoded[i]);
									break;
								}
								case 5: {
									encoded[i] = (char)(y ^ encoded[i]);
									break;
								}
								case 6: {
									encoded[i] = (char)(x >> 16 ^ encoded[i]);
									break;
								}
								case 7: {
									encoded[i] = (char)(t ^ encoded[i]);
									break;
								}
							}
							++i;
						}
						// Layout after XOR: char 0 picks the lookup kind and char 1 is the
						// owner-name length n. Chars 2 to n+1 are the owner name, char n+2 is the
						// member-name length m, and the descriptor follows the m name chars. For
						// example, with n = 3 and m = 2 the name is chars 6 to 7 and the
						// descriptor starts at char 8.
						Class<?> owner = Class.forName(new String(encoded, 2, encoded[1]));
						int kind = encoded[0];
						switch (kind) {
							case '\u00b8': {
								// The descriptor is resolved with db's class loader. asType adapts
								// the handle to the requested site type, and any failure there
								// also ends in BootstrapMethodError through the catch.
								MethodHandle methodHandle = caller.findStatic(owner, new String(encoded, encoded[1] + 3, encoded[encoded[1] + 2]), MethodType.fromMethodDescriptorString(new String(encoded, encoded[1] + encoded[encoded[1] + 2] + 3, encoded.length - (encoded[1] + encoded[encoded[1] + 2] + 3)), db.class.getClassLoader()));
								site = methodHandle.asType(type);
								break;
							}
							default: {
								MethodHandle methodHandle = caller.findVirtual(owner, new String(encoded, encoded[1] + 3, encoded[encoded[1] + 2]), MethodType.fromMethodDescriptorString(new String(encoded, encoded[1] + encoded[encoded[1] + 2] + 3, encoded.length - (encoded[1] + encoded[encoded[1] + 2] + 3)), db.class.getClassLoader()));
								site = methodHandle.asType(type);
								break;
							}
						}
						pc = 3;
						break;
					}
					case 3: {
						// A ConstantCallSite is used, so a linked site's target never changes.
						return new ConstantCallSite((MethodHandle) site);
					}
				}
			}
			catch (Exception y) {
				ee = y;
				pc = timeout;
				continue;
			}
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Cell 0 link: the first caller bootstraps a CallSite and stores it, or the LinkageError,
	 * through keep. A thread that loses the race gets the winner's cell. Later calls skip linking
	 * entirely, and a stored error is rethrown on every call.
	 */
	private static long site$0(Object arg0) {
		Linkage$ linker = Linkage$.cells.get(0);
		if (linker == null) {
			try {
				linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the exact (Object)long shape, which Linkage$.site already checked
			// against type$1.
			return (long) ((CallSite) linker.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t) {
			// pass rethrows the Throwable as it is, checked exceptions included, without declaring
			// them.
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Resolves the bootstrap handle once, in cell 1, and all site helpers share it. A
	 * ReflectiveOperationException is turned by failure into a LinkageError and cached, so every
	 * later site fails the same way.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linker = Linkage$.cells.get(1);
		if (linker == null) {
			try {
				linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(db.class, "", type$0()), null);
			}
			catch (ReflectiveOperationException e) {
				linker = Linkage$.keep(1, null, Linkage$.failure(e));
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(1, null, e);
			}
		}
		return (MethodHandle) linker.get();
	}

	private static MethodType type$0() {
		// Bootstrap shape (Lookup, String, MethodType, String) returning Object, the same
		// parameter list dW takes.
		Class[] clsarray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, (Class[])clsarray);
	}

	private static MethodType type$1() {
		Class[] clsarray = new Class[]{Object.class};
		return MethodType.methodType(Long.TYPE, (Class[])clsarray);
	}

	/**
	 * Same pattern as site$0, in cell 2, with an (Object)int target.
	 */
	private static int site$1(Object arg0) {
		Linkage$ linker = Linkage$.cells.get(2);
		if (linker == null) {
			try {
				linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(2, null, e);
			}
		}
		try {
			return (int) ((CallSite) linker.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$2() {
		Class[] clsarray = new Class[]{Object.class};
		return MethodType.methodType(Integer.TYPE, (Class[])clsarray);
	}

	/**
	 * Has its own cell (3), separate from size()'s cell 2, so the two sites link independently
	 * even though both use type$2.
	 */
	private static int site$2(Object arg0) {
		Linkage$ linker = Linkage$.cells.get(3);
		if (linker == null) {
			try {
				linker = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(3, null, e);
			}
		}
		try {
			return (int) ((CallSite) linker.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Cell 4 with an (Object, long)boolean target, used by a(long).
	 */
	private static boolean site$3(Object arg0, long arg1) {
		Linkage$ linker = Linkage$.cells.get(4);
		if (linker == null) {
			try {
				linker = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(4, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$3() {
		Class[] clsarray = new Class[]{Object.class, Long.TYPE};
		return MethodType.methodType(Boolean.TYPE, (Class[])clsarray);
	}

	private static long[] site$4(Object arg0) {
		Linkage$ linker = Linkage$.cells.get(5);
		if (linker == null) {
			try {
				linker = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(5, null, e);
			}
		}
		try {
			return (long[]) ((CallSite) linker.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$4() {
		Class[] clsarray = new Class[]{Object.class};
		return MethodType.methodType(long[].class, (Class[])clsarray);
	}

	private static long[] site$5(Object arg0, long[] arg1) {
		Linkage$ linker = Linkage$.cells.get(6);
		if (linker == null) {
			try {
				linker = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(6, null, e);
			}
		}
		try {
			return (long[]) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$5() {
		Class[] clsarray = new Class[]{Object.class, long[].class};
		return MethodType.methodType(long[].class, (Class[])clsarray);
	}

	/**
	 * No result is returned; c(long) calls it with the matching slot index, only for its effect.
	 */
	private static void site$6(Object arg0, int arg1) {
		Linkage$ linker = Linkage$.cells.get(7);
		if (linker == null) {
			try {
				linker = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(7, null, e);
			}
		}
		try {
			((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$6() {
		Class[] clsarray = new Class[]{Object.class, Integer.TYPE};
		return MethodType.methodType(Void.TYPE, (Class[])clsarray);
	}

	/**
	 * Cells 8 and 16 share type$1 with cell 0 but link separately; each serves one caller.
	 */
	private static long site$7(Object arg0) {
		Linkage$ linker = Linkage$.cells.get(8);
		if (linker == null) {
			try {
				linker = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(8, null, e);
			}
		}
		try {
			return (long) ((CallSite) linker.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static boolean site$8(Object arg0, long arg1) {
		Linkage$ linker = Linkage$.cells.get(9);
		if (linker == null) {
			try {
				linker = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(9, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Cells 9, 10 and 11 share the (Object, long)boolean shape of cell 4 and serve the containment
	 * checks.
	 */
	private static boolean site$9(Object arg0, long arg1) {
		Linkage$ linker = Linkage$.cells.get(10);
		if (linker == null) {
			try {
				linker = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(10, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static boolean site$10(Object arg0, long arg1) {
		Linkage$ linker = Linkage$.cells.get(11);
		if (linker == null) {
			try {
				linker = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(11, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Takes a primitive long and returns a Long; c(Collection) passes the result to contains().
	 */
	private static Long site$11(long arg0) {
		Linkage$ linker = Linkage$.cells.get(12);
		if (linker == null) {
			try {
				linker = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(12, null, e);
			}
		}
		try {
			return (Long) ((CallSite) linker.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$7() {
		Class[] clsarray = new Class[]{Long.TYPE};
		return MethodType.methodType(Long.class, (Class[])clsarray);
	}

	/**
	 * d(long[]) calls it on the caller's array before any lookups.
	 */
	private static void site$12(long[] arg0) {
		Linkage$ linker = Linkage$.cells.get(13);
		if (linker == null) {
			try {
				linker = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(13, null, e);
			}
		}
		try {
			((CallSite) linker.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$8() {
		Class[] clsarray = new Class[]{long[].class};
		return MethodType.methodType(Void.TYPE, (Class[])clsarray);
	}

	/**
	 * Its int result is read by d(long[]), where a non-negative value keeps the key.
	 */
	private static int site$13(long[] arg0, long arg1) {
		Linkage$ linker = Linkage$.cells.get(14);
		if (linker == null) {
			try {
				linker = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(14, null, e);
			}
		}
		try {
			return (int) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$9() {
		Class[] clsarray = new Class[]{long[].class, Long.TYPE};
		return MethodType.methodType(Integer.TYPE, (Class[])clsarray);
	}

	/**
	 * Cell 15, with the same (Object, int)void shape as cell 7, serves the removals in d(long[]).
	 */
	private static void site$14(Object arg0, int arg1) {
		Linkage$ linker = Linkage$.cells.get(15);
		if (linker == null) {
			try {
				linker = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(15, null, e);
			}
		}
		try {
			((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static long site$15(Object arg0) {
		Linkage$ linker = Linkage$.cells.get(16);
		if (linker == null) {
			try {
				linker = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(16, null, e);
			}
		}
		try {
			return (long) ((CallSite) linker.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Cell 17 serves clear(); type$10 is the (Object)void shape.
	 */
	private static void site$16(Object arg0) {
		Linkage$ linker = Linkage$.cells.get(17);
		if (linker == null) {
			try {
				linker = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(17, null, e);
			}
		}
		try {
			((CallSite) linker.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$10() {
		Class[] clsarray = new Class[]{Object.class};
		return MethodType.methodType(Void.TYPE, (Class[])clsarray);
	}

	/**
	 * Cell 18 serves a(procedure) with two Object arguments.
	 */
	private static boolean site$17(Object arg0, Object arg1) {
		Linkage$ linker = Linkage$.cells.get(18);
		if (linker == null) {
			try {
				linker = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(18, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$11() {
		Class[] clsarray = new Class[]{Object.class, Object.class};
		return MethodType.methodType(Boolean.TYPE, (Class[])clsarray);
	}

	/**
	 * Cell 19 drives the dc in toString(); its boolean result is not used there.
	 */
	private static boolean site$18(Object arg0, Object arg1) {
		Linkage$ linker = Linkage$.cells.get(19);
		if (linker == null) {
			try {
				linker = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(19, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Returns the StringBuilder, which toString() discards.
	 */
	private static StringBuilder site$19(Object arg0, Object arg1) {
		Linkage$ linker = Linkage$.cells.get(20);
		if (linker == null) {
			try {
				linker = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(20, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$12() {
		Class[] clsarray = new Class[]{Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, (Class[])clsarray);
	}

	/**
	 * Cell 21 produces the final String from the builder.
	 */
	private static String site$20(Object arg0) {
		Linkage$ linker = Linkage$.cells.get(21);
		if (linker == null) {
			try {
				linker = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
			}
			catch (LinkageError e) {
				linker = Linkage$.keep(21, null, e);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$13() {
		Class[] clsarray = new Class[]{Object.class};
		return MethodType.methodType(String.class, (Class[])clsarray);
	}

	// One cell per call site; holds either the linked value or the linkage failure.
	private static final class Linkage$ {

		/**
		 * Twenty-two cells, one for each index 0 to 21 used above; keep only fills a null cell, so
		 * a filled cell is never replaced.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);
		final Object value;
		final LinkageError error;

		/**
		 * Callers pass either a value with a null error, or a null value with an error.
		 */
		Linkage$(Object v, LinkageError e) {
			this.value = v;
			this.error = e;
		}

		static Linkage$ keep(int cell, Object v, LinkageError e) {
			// The compareAndSet from null means the first store wins. Returning cells.get instead
			// of the new object hands every racing thread the same cell.
			cells.compareAndSet(cell, null, new Linkage$(v, e));
			return cells.get(cell);
		}

		Object get() {
			// A cached failure is rethrown on each access, so linking is never retried.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle boot, Object ... info) {
			try {
				// info holds the bootstrap arguments with the Lookup first; info[2] is the
				// expected MethodType.
				Object site = boot.invokeWithArguments(info);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				MethodType targetType = ((CallSite)site).getTarget().type();
				// The target must have exactly the requested type, because the callers use
				// invokeExact.
				if (!targetType.equals(info[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle boot, Object ... info) {
			try {
				MethodType bType = boot.type();
				// The bootstrap must take at least two parameters, the first a Lookup; otherwise
				// BootstrapMethodError is thrown.
				if (bType.parameterCount() < 2 || bType.parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// The identity handle casts the bootstrap's result to the class in info[2]; a
				// value that does not fit causes a ClassCastException, which is wrapped in
				// BootstrapMethodError.
				return MethodHandles.identity((Class<?>) info[2]).invoke(boot.invokeWithArguments(info));
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			LinkageError x;
			// A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
			// IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
			// to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}
			x = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				x = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				x = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				x = new NoSuchFieldError(e.getMessage());
			}
			// The new error's cause is the original exception when it has no cause, and otherwise
			// that exception's own cause.
			if (e.getCause() == null) {
				x.initCause(e);
				return x;
			}
			x.initCause(e.getCause());
			return x;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// The cast to T erases to Throwable, so t is thrown unchanged while the compiler sees
			// no checked exception. The RuntimeException return type lets callers write throw
			// pass(t).
			throw (T) t;
		}
	}

}

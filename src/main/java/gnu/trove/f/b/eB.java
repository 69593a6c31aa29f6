/*
 * Presents the float values held by a shared ey object as a set-like view. Bulk, equality, hash
 * and text methods scan ey's float array b.b and byte array b.q_2 together by index, and only
 * slots flagged 1 count as entries. Single-value operations go through call sites site$0 to
 * site$20, each linked on first use by running the static bootstrap Az through handle$0. Each
 * linked CallSite, or the LinkageError raised while linking it, is cached in its own slot of
 * Linkage$.cells, so later calls reuse it. Adding operations throw UnsupportedOperationException,
 * while removals and clear act on the shared b.
 */
package gnu.trove.f.b;

import gnu.trove.f_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

class eB implements gnu.trove.i.d_2{

	/// The backing collection.
	///
	final ey b;

	/// Creates a view over the given storage.
	///
	/// @param map the underlying storage map
	///
	eB(ey map) { this.b = map; }

	/**
	 * Reads field v of the shared b directly, with no call site involved.
	 */
	@Override
	/// {@inheritDoc}
	///
	public float a() { return this.b.v; }

	/**
	 * Goes through site$0, which is linked into cell 0 on its first call.
	 */
	@Override
	/// {@inheritDoc}
	///
	/// @return the number of entries in this set
	///
	public int size() { return site$0(this.b); }

	/**
	 * Uses its own site site$1 (cell 2), linked separately from size, and treats an int result of
	 * zero as empty.
	 */
	@Override
	/// {@inheritDoc}
	///
	/// @return true if this set is empty
	///
	public boolean isEmpty() { return (site$1(this.b) == 0); }

	@Override
	/// {@inheritDoc}
	///
	public boolean a(float val) {
		// Passes the storage and the value to site$2 and returns its boolean unchanged.
		return site$2(this.b, val);
	}

	@Override
	/// {@inheritDoc}
	///
	public gnu.trove.d.H b() {
		// The returned object is what the bulk methods below use to walk and remove entries,
		// through hasNext, a() and remove.
		return new eC(this, this.b);
	}

	@Override
	/// {@inheritDoc}
	///
	public float[] c() {
		// site$3 already returns float[], so the cast does not change the value.
		return (float[])site$3(this.b);
	}

	@Override
	/// {@inheritDoc}
	///
	public float[] a(float[] dest) {
		return (float[])site$4(this.b, dest);
	}

	@Override
	/// {@inheritDoc}
	///
	/// @throws [UnsupportedOperationException] always
	///
	public boolean b(float val) { throw new UnsupportedOperationException(); }

	@Override
	/// {@inheritDoc}
	///
	public boolean c(float val) {
		// True exactly when site$5 returns a non-null object; the object itself is discarded.
		return (null != site$5(this.b, val));
	}

	@Override
	/// {@inheritDoc}
	///
	public boolean a(Collection<?> collection) {
		for (Object o : collection) {
			// Each element is cast to Float, so a non-Float element throws ClassCastException. The
			// loop stops at the first value site$6 rejects, and an empty collection yields true.
			if (! site$6(this.b, site$7((Float)o))) { return false; }
		}
		return true;
	}

	@Override
	/// {@inheritDoc}
	///
	public boolean a(f_2 other) {
		// Comparing the view with itself needs no lookups.
		if (other == this) { return true; }
		gnu.trove.d.H iterator = other.b();
		while (iterator.hasNext()) {
			if (! site$8(this.b, iterator.a())) { return false; }
		}
		return true;
	}

	@Override
	/// {@inheritDoc}
	///
	public boolean b(float[] set) {
		// An empty array passes the loop without a single lookup and returns true.
		for (float elem : set) {
			if (! site$9(this.b, elem)) { return false; }
		}
		return true;
	}

	@Override
	/// {@inheritDoc}
	///
	/// @throws [UnsupportedOperationException] always
	///
	public boolean b(Collection<? extends Float> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	/// {@inheritDoc}
	///
	/// @throws [UnsupportedOperationException] always
	///
	public boolean b(f_2 other) { throw new UnsupportedOperationException(); }

	@Override
	/// {@inheritDoc}
	///
	/// @throws [UnsupportedOperationException] always
	///
	public boolean c(float[] set) { throw new UnsupportedOperationException(); }

	@Override
	/// {@inheritDoc}
	///
	public boolean c(Collection<?> collection) {
		boolean changed = false;
		gnu.trove.d.H iterator = this.b();
		while (iterator.hasNext()) {
			// Each live value is boxed through site$10 so that contains can match it against Float
			// objects. For example, entries {1, 2, 3} and a collection [2] remove 1 and 3 and
			// return true, and an empty collection removes every entry.
			if (! collection.contains(site$10(iterator.a()))) {
				iterator.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	/// {@inheritDoc}
	///
	public boolean c(f_2 other) {
		// Retaining against itself removes nothing, so it returns false without iterating.
		if (this == other) { return false; }
		boolean changed = false;
		gnu.trove.d.H iterator = this.b();
		while (iterator.hasNext()) {
			if (! other.a(iterator.a())) {
				iterator.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	/// {@inheritDoc}
	///
	public boolean d(float[] set) {
		boolean changed = false;
		// site$11 receives the caller's array itself, before site$12 queries that same array for
		// each live key.
		site$11(set);
		// Both arrays are read into locals once and then indexed together.
		float[] keys = this.b.b;
		byte[] flags = this.b.q_2;
		int index = keys.length;
		// The post-decrement walks indexes from length-1 down to 0, and only slots flagged 1 are
		// tested.
		while (index-- > 0) {
			if ((flags[index] == 1) && (site$12(set, keys[index]) < 0)) {
				// The entry is removed by slot index through site$13 rather than by value.
				site$13(this.b, index);
				changed = true;
			}
		}
		return changed;
	}

	@Override
	/// {@inheritDoc}
	///
	public boolean d(Collection<?> collection) {
		boolean changed = false;
		for (Object o : collection) {
			// Elements that are not Float, null among them, fail instanceof and are skipped. Each
			// Float is removed through c(float), which reports whether that removal happened.
			if ((o instanceof Float) && c(site$14((Float)o))) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	/// {@inheritDoc}
	///
	public boolean d(f_2 other) {
		// Removing the view from itself clears it and reports true, even when it was already
		// empty.
		if (other == this) {
			this.clear();
			return true;
		}
		boolean changed = false;
		gnu.trove.d.H iterator = other.b();
		while (iterator.hasNext()) {
			// changed turns true once any removal succeeds, and later failures do not reset it.
			if (this.c(iterator.a())) { changed = true; }
		}
		return changed;
	}

	@Override
	/// {@inheritDoc}
	///
	public boolean e(float[] set) {
		boolean changed = false;
		// Elements are removed from the last one to the first. A repeated value can only change
		// the result on its first removal.
		for (int index = set.length; index-- > 0;) {
			if (c(set[index])) { changed = true; }
		}
		return changed;
	}

	@Override
	/// {@inheritDoc}
	///
	public void clear() { site$15(this.b); }

	@Override
	/// {@inheritDoc}
	///
	public boolean a(gnu.trove.g.I procedure) {
		return site$16(this.b, procedure);
	}

	@Override
	/// {@inheritDoc}
	///
	public boolean equals(Object o) {
		// A null argument fails instanceof, so it is unequal here.
		if (! (o instanceof gnu.trove.i.d_2)) { return false; }
		gnu.trove.i.d_2 other = (gnu.trove.i.d_2)o;
		// Once the sizes match, every live value found in other is enough for equality. For
		// example, {1, 2} against {2, 1} has size 2 on both sides, and both lookups succeed.
		if (other.size() != size()) { return false; }
		int index = this.b.q_2.length;
		while (index-- > 0) {
			if (this.b.q_2[index] != 1) { continue; }
			if (!other.a(this.b.b[index])) { return false; }
		}
		return true;
	}

	@Override
	/// {@inheritDoc}
	///
	public int hashCode() {
		// The per-value results are summed with int wrap-around. Addition is order-independent, so
		// the hash does not depend on which slots the values occupy, and an empty view hashes to
		// 0.
		int hash = 0;
		int index = this.b.q_2.length;
		while (index-- > 0) {
			if (this.b.q_2[index] == 1) {
				hash += site$17(this.b.b[index]);
			}
		}
		return hash;
	}

	@Override
	/// {@inheritDoc}
	///
	public String toString() {
		// The buffer starts with the text from bX$dz.y. The separator is appended before every
		// live value except the first, so n values get n-1 separators.
		StringBuilder buf = new StringBuilder(bX$dz.y(""));
		boolean first = true;
		// Slots are visited from the last index to the first, so the text follows reverse slot
		// order.
		for (int index = this.b.q_2.length; index-- > 0;) {
			if (this.b.q_2[index] == 1) {
				if (first) {
					first = false;
				}
				else {
					site$18(buf, bX$dz.y(""));
				}
				site$19(buf, this.b.b[index]);
			}
		}
		// The finished text comes from site$20 applied to the buffer.
		return site$20(buf);
	}

	/// Bootstrap for the call sites below: decodes `rep` with a key taken from
	/// `nm` and links the static or virtual method it describes.
	///
	private static Object Az(MethodHandles.Lookup lookup, String nm, MethodType type,
		String rep)
	{
		CallSite site = null;
		// running is cleared at the start of the try, so the continue in the catch ends the loop.
		// Linking is attempted once, and a failure leaves the loop to throw.
		boolean running = true;
		Exception cause = null;
		while (running) {
			try {
				running = false;
				int[] key = new int[4];
				char[] input = nm.toCharArray();
				// The key packs the first eight chars of nm into four ints, two chars per int,
				// with the odd-index char in the high 16 bits. A shorter nm throws
				// ArrayIndexOutOfBoundsException, which the catch records.
				key[0] = (input[1] << 0x10) | input[0];
				key[1] = (input[3] << 0x10) | input[2];
				key[2] = (input[5] << 0x10) | input[4];
				key[3] = (input[7] << 0x10) | input[6];
				int a = 0;
				int b = 0;
				int c = 0;
				int d = 0;
				char[] data = rep.toCharArray();
				for (int i = 0, n = data.length; i < n; ++i) {
					// At i = 0, 8, 16 and so on, the state a to d is advanced by 48 rounds that
					// use key[e % 4] plus e. The state carries over from block to block instead of
					// being reset.
					if ((i % 8) == 0) {
						for (int e = 0; e <= 47; ++e) {
							b += (a + ((a << 6) ^ (a >> 8)) + (key[(e % 4)] + e));
							a += (b + ((b << 6) ^ (b >> 8)) + (key[(e % 4)] + e));
							d += (c + ((c << 6) ^ (c >> 8)) + (key[(e % 4)] + e));
							c += (d + ((d << 6) ^ (d >> 8)) + (key[(e % 4)] + e));
						}
					}
					// Positions 0 and 4 use the high half of a, 1 and 5 use b, 2 and 6 use the
					// high half of c, and 3 and 7 use d. The char cast keeps only the low 16 bits
					// of each value.
					switch (i % 8) {
						case 0:  data[i] = (char)((a >> 16) ^ data[i]); break;
						case 1:  data[i] = (char)(b ^ data[i]); break;
						case 2:  data[i] = (char)((c >> 16) ^ data[i]); break;
						case 3:  data[i] = (char)(d ^ data[i]); break;
						case 4:  data[i] = (char)((a >> 16) ^ data[i]); break;
						case 5:  data[i] = (char)(b ^ data[i]); break;
						case 6:  data[i] = (char)((c >> 16) ^ data[i]); break;
						case 7:  data[i] = (char)(d ^ data[i]); break;
					}
				}
				// data[1] holds the length of the owner class name, which starts at index 2. For
				// example, with data[1] == 5 the name spans data[2..6], data[7] holds the method
				// name length, the method name starts at index 8, and the descriptor fills the
				// rest of the array.
				Class<?> owner = Class.forName(new String(data, 2, data[1]));
				MethodHandle target;
				// data[0] equal to 0xb8 selects findStatic, and any other value selects
				// findVirtual on owner. Both resolve the descriptor with this class's loader.
				switch (data[0]) {
					case 0xb8:
						target = lookup.findStatic(
							owner,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
								new String(
									data,
									data[1] + data[data[1] + 2] + 3,
									data.length - (data[1] + data[data[1] + 2] + 3)
								),
								eB.class.getClassLoader()
							)
						);
						break;
					default:
						target = lookup.findVirtual(
							owner,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
								new String(
									data,
									data[1] + data[data[1] + 2] + 3,
									data.length - (data[1] + data[data[1] + 2] + 3)
								),
								eB.class.getClassLoader()
							)
						);
						break;
				}
				// asType adapts the handle to the requested type, which is why the type check in
				// Linkage$.site then succeeds.
				target = target.asType(type);
				// A ConstantCallSite never changes its target, so caching it for the life of the
				// class is sufficient.
				site = new ConstantCallSite(target);
			}
			catch (Exception ex) { cause = ex; continue; }
			// Reached only when the whole try body completed without an exception.
			return site;
		}
		Exception ex = cause;
		// Only Exception is caught above, so an Error raised while linking propagates as is
		// instead of becoming this BootstrapMethodError.
		throw new BootstrapMethodError();
	}

	private static int site$0(Object a) {
		// Every site$ method follows this pattern with its own cell. An empty cell is linked
		// through Linkage$.site using handle$0, a lookup of this class and the site's MethodType.
		// A LinkageError is cached, so every later call rethrows that same error without
		// relinking.
		Linkage$ p = Linkage$.cells.get(0);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$1(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(0, null, ex); }
		}
		else {
			l = p;
		}
		try {
			// invokeExact requires the target type to match (Object)int exactly, which type$1 and
			// the asType step in Az guarantee. Any throwable from the target is rethrown unchanged
			// through pass.
			return ((int)(((CallSite)l.get()).getTarget().invokeExact(a)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodHandle handle$0() {
		// Cell 1 holds the bootstrap handle that all sites share. A ReflectiveOperationException
		// from findStatic is turned into a LinkageError by failure and then cached like any other
		// link error.
		Linkage$ l = Linkage$.cells.get(1);
		if (l == null) {
			try {
				l = Linkage$.keep(1, MethodHandles.lookup().findStatic(eB.class, ""
					, type$0()), null);
			}
			catch (ReflectiveOperationException ex) { l = Linkage$.keep(1, null, Linkage$.
				failure(ex)); }
			catch (LinkageError ex) { l = Linkage$.keep(1, null, ex); }
		}
		return (MethodHandle)l.get();
	}

	/**
	 * Matches Az's parameters (Lookup, String, MethodType, String) and return type Object, which
	 * findStatic needs to locate it.
	 */
	private static MethodType type$0() {
		Class<?>[] p = {((Class<?>)MethodHandles.Lookup.class), ((Class<?>)String.class), ((
			Class<?>)MethodType.class), ((Class<?>)String.class)};
		return MethodType.methodType(Object.class, p);
	}

	/**
	 * Describes (Object)int, the type shared by site$0 and site$1.
	 */
	private static MethodType type$1() {
		Class<?>[] p = {((Class<?>)Object.class)};
		return MethodType.methodType(int.class, p);
	}

	/**
	 * Same pattern as site$0, but with cell 2; isEmpty is the only caller.
	 */
	private static int site$1(Object a) {
		Linkage$ p = Linkage$.cells.get(2);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$1(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(2, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((int)(((CallSite)l.get()).getTarget().invokeExact(a)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	/**
	 * Cell 3, with type (Object, float)boolean; called only by a(float).
	 */
	private static boolean site$2(Object a, float b) {
		Linkage$ p = Linkage$.cells.get(3);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$2(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(3, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((boolean)(((CallSite)l.get()).getTarget().invokeExact(a, b)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$2() {
		Class<?>[] p = {((Class<?>)Object.class), ((Class<?>)float.class)};
		return MethodType.methodType(boolean.class, p);
	}

	/**
	 * Cell 4, with type (Object)float[]; called by c().
	 */
	private static float[] site$3(Object a) {
		Linkage$ p = Linkage$.cells.get(4);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$3(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(4, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((float[])(((CallSite)l.get()).getTarget().invokeExact(a)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$3() {
		Class<?>[] p = {((Class<?>)Object.class)};
		return MethodType.methodType(float[].class, p);
	}

	/**
	 * Cell 5, with type (Object, float[])float[]; the caller's array is passed through to the
	 * target.
	 */
	private static float[] site$4(Object a, float[] b) {
		Linkage$ p = Linkage$.cells.get(5);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$4(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(5, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((float[])(((CallSite)l.get()).getTarget().invokeExact(a, b)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$4() {
		Class<?>[] p = {((Class<?>)Object.class), ((Class<?>)float[].class)};
		return MethodType.methodType(float[].class, p);
	}

	/**
	 * Cell 6. Only whether the result is null matters, to c(float).
	 */
	private static Object site$5(Object a, float b) {
		Linkage$ p = Linkage$.cells.get(6);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$5(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(6, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((Object)(((CallSite)l.get()).getTarget().invokeExact(a, b)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$5() {
		Class<?>[] p = {((Class<?>)Object.class), ((Class<?>)float.class)};
		return MethodType.methodType(Object.class, p);
	}

	/**
	 * Cell 7, with type$2. It is linked independently of site$2 even though the signatures match.
	 */
	private static boolean site$6(Object a, float b) {
		Linkage$ p = Linkage$.cells.get(7);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$2(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(7, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((boolean)(((CallSite)l.get()).getTarget().invokeExact(a, b)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	/**
	 * Cell 8, with type (Object)float; a(Collection) passes it an already cast Float.
	 */
	private static float site$7(Object a) {
		Linkage$ p = Linkage$.cells.get(8);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$6(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(8, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((float)(((CallSite)l.get()).getTarget().invokeExact(a)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$6() {
		Class<?>[] p = {((Class<?>)Object.class)};
		return MethodType.methodType(float.class, p);
	}

	/**
	 * Cell 9; used while iterating another f_2 in a(f_2).
	 */
	private static boolean site$8(Object a, float b) {
		Linkage$ p = Linkage$.cells.get(9);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$2(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(9, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((boolean)(((CallSite)l.get()).getTarget().invokeExact(a, b)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	/**
	 * Cell 10; used per array element in b(float[]).
	 */
	private static boolean site$9(Object a, float b) {
		Linkage$ p = Linkage$.cells.get(10);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$2(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(10, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((boolean)(((CallSite)l.get()).getTarget().invokeExact(a, b)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	/**
	 * Cell 11, with type (float)Float; it boxes values for Collection.contains.
	 */
	private static Float site$10(float a) {
		Linkage$ p = Linkage$.cells.get(11);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$7(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(11, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((Float)(((CallSite)l.get()).getTarget().invokeExact(a)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$7() {
		Class<?>[] p = {((Class<?>)float.class)};
		return MethodType.methodType(Float.class, p);
	}

	/**
	 * Cell 12, with a void result; only its effect on the passed array matters.
	 */
	private static void site$11(float[] a) {
		Linkage$ p = Linkage$.cells.get(12);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$8(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(12, null, ex); }
		}
		else {
			l = p;
		}
		try {
			((CallSite)l.get()).getTarget().invokeExact(a);
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$8() {
		Class<?>[] p = {((Class<?>)float[].class)};
		return MethodType.methodType(void.class, p);
	}

	/**
	 * Cell 13. Its int result is tested against zero, and a negative value marks a slot for
	 * removal.
	 */
	private static int site$12(float[] a, float b) {
		Linkage$ p = Linkage$.cells.get(13);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$9(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(13, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((int)(((CallSite)l.get()).getTarget().invokeExact(a, b)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$9() {
		Class<?>[] p = {((Class<?>)float[].class), ((Class<?>)float.class)};
		return MethodType.methodType(int.class, p);
	}

	/**
	 * Cell 14; it takes the storage and a slot index and returns nothing.
	 */
	private static void site$13(Object a, int b) {
		Linkage$ p = Linkage$.cells.get(14);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$10(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(14, null, ex); }
		}
		else {
			l = p;
		}
		try {
			((CallSite)l.get()).getTarget().invokeExact(a, b);
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$10() {
		Class<?>[] p = {((Class<?>)Object.class), ((Class<?>)int.class)};
		return MethodType.methodType(void.class, p);
	}

	/**
	 * Cell 15. It reuses type$6 from site$7 but links separately.
	 */
	private static float site$14(Object a) {
		Linkage$ p = Linkage$.cells.get(15);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$6(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(15, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((float)(((CallSite)l.get()).getTarget().invokeExact(a)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	/**
	 * Cell 16; clear's only action.
	 */
	private static void site$15(Object a) {
		Linkage$ p = Linkage$.cells.get(16);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$11(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(16, null, ex); }
		}
		else {
			l = p;
		}
		try {
			((CallSite)l.get()).getTarget().invokeExact(a);
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$11() {
		Class<?>[] p = {((Class<?>)Object.class)};
		return MethodType.methodType(void.class, p);
	}

	/**
	 * Cell 17; the procedure is passed as a plain Object, and the target's boolean is returned.
	 */
	private static boolean site$16(Object a, Object b) {
		Linkage$ p = Linkage$.cells.get(17);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$12(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(17, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((boolean)(((CallSite)l.get()).getTarget().invokeExact(a, b)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$12() {
		Class<?>[] p = {((Class<?>)Object.class), ((Class<?>)Object.class)};
		return MethodType.methodType(boolean.class, p);
	}

	/**
	 * Cell 18; gives the int that hashCode adds for each live value.
	 */
	private static int site$17(float a) {
		Linkage$ p = Linkage$.cells.get(18);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$13(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(18, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((int)(((CallSite)l.get()).getTarget().invokeExact(a)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$13() {
		Class<?>[] p = {((Class<?>)float.class)};
		return MethodType.methodType(int.class, p);
	}

	/**
	 * Cell 19; the builder and the separator are both passed as Object.
	 */
	private static StringBuilder site$18(Object a, Object b) {
		Linkage$ p = Linkage$.cells.get(19);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$14(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(19, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((StringBuilder)(((CallSite)l.get()).getTarget().invokeExact(a, b)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$14() {
		Class<?>[] p = {((Class<?>)Object.class), ((Class<?>)Object.class)};
		return MethodType.methodType(StringBuilder.class, p);
	}

	/**
	 * Cell 20; appends one float value and returns the builder.
	 */
	private static StringBuilder site$19(Object a, float b) {
		Linkage$ p = Linkage$.cells.get(20);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$15(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(20, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((StringBuilder)(((CallSite)l.get()).getTarget().invokeExact(a, b)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$15() {
		Class<?>[] p = {((Class<?>)Object.class), ((Class<?>)float.class)};
		return MethodType.methodType(StringBuilder.class, p);
	}

	/**
	 * Cell 21, the last cell; it turns the builder into the final String.
	 */
	private static String site$20(Object a) {
		Linkage$ p = Linkage$.cells.get(21);
		Linkage$ l;
		if (p == null) {
			try {
				l = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(
					), "", type$16(), ""), null);
			}
			catch (LinkageError ex) { l = Linkage$.keep(21, null, ex); }
		}
		else {
			l = p;
		}
		try {
			return ((String)(((CallSite)l.get()).getTarget().invokeExact(a)));
		}
		catch (Throwable $) { throw Linkage$.pass($); }
	}

	private static MethodType type$16() {
		Class<?>[] p = {((Class<?>)Object.class)};
		return MethodType.methodType(String.class, p);
	}

	/// Caches each lazily linked call site, or the error raised while linking it.
	///
	private static final class Linkage$ {
	
		/**
		 * There are 22 slots: index 1 holds the bootstrap handle, and indexes 0 and 2 to 21 hold
		 * site$0 to site$20 in order.
		 */
		static final AtomicReferenceArray<Linkage$> cells =
		                                                 new AtomicReferenceArray<Linkage$>(22);
	
		/**
		 * A successful link stores the value with a null error, and a failed one stores a null
		 * value with the error.
		 */
		final Object value;
		final LinkageError error;
	
		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
	
		static Linkage$ keep(int n, Object value, LinkageError error) {
			// compareAndSet only replaces null, so when threads race the first stored result wins.
			// A losing thread's result is discarded, and it returns the winner read back from the
			// cell.
			Linkage$.cells.compareAndSet(n, null, new Linkage$(value, error));
			return (Linkage$.cells.get(n));
		}
	
		/**
		 * A cached failure is thrown again on every call, so a site that failed once never
		 * retries.
		 */
		Object get() { if (this.error != null) { throw this.error; } else { return (this.value); } }
	
		static Object site(MethodHandle bootstrap, Object... args) {
			// Errors pass through unchanged, and any other throwable is wrapped in
			// BootstrapMethodError. That type is a LinkageError, so callers cache it.
			try {
				// args[0] to args[3] are the lookup, name, MethodType and encoded string, in the
				// same order as Az's parameters.
				Object result = bootstrap.invokeWithArguments(args);
				if (! (result instanceof CallSite)) { throw new ClassCastException(); }
				// The target type must equal the requested MethodType in args[2], or invokeExact
				// in the callers could not match it.
				if (! ((CallSite)result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch (Error e) { throw e; }
			catch (Throwable e) { throw new BootstrapMethodError(e); }
		}
	
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (! (bootstrap.type().parameterCount() >= 2) || (bootstrap.type(
					).parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(
					bootstrap.invokeWithArguments(args)
				);
			}
			catch (Error e) { throw e; }
			catch (Throwable e) { throw new BootstrapMethodError(e); }
		}
	
		static LinkageError failure(ReflectiveOperationException cause) {
			// A LinkageError already wrapped inside the cause is returned as is.
			if (cause.getCause() instanceof LinkageError) {
				return ((LinkageError)cause.getCause());
			}
			// IncompatibleClassChangeError is the default. The three checks below replace it for
			// access, missing-method and missing-field failures.
			LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				e = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				e = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				e = new NoSuchFieldError(cause.getMessage());
			}
			// The new error's cause is the inner cause when there is one, otherwise the reflective
			// exception itself.
			e.initCause((cause.getCause() == null) ? cause : cause.getCause());
			return (e);
		}
	
		/**
		 * The unchecked cast to T lets any throwable, checked ones included, leave without a
		 * throws clause. The RuntimeException return type only lets callers write "throw
		 * pass(...)", and the method never returns normally.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw ((T)e); }
	
	}
	
}

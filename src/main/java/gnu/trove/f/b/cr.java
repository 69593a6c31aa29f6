/*
 * Serves a char set view whose reads, counts, lookups, array copies, clearing, procedure runs and
 * single-slot removals are forwarded to the backing object b, while b(char), b(Collection), b(b_2)
 * and c(char[]) always throw UnsupportedOperationException. Each forwarded call goes through a
 * private static site$N helper. On first use, that helper links a ConstantCallSite by running the
 * bootstrap handle from handle$0, then stores the site or the LinkageError in its own Linkage$
 * cell. The bootstrap Hu rebuilds an owner class, method name and descriptor from a packed string
 * and binds a static or virtual method adapted to the requested type. Removal by value scans b.v
 * and b.q_2 directly and passes the found index to a linked remover; the retain and bulk-remove
 * methods are built on that removal, the iterator and the lookup helpers.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/*
	Char collection view over the entries of a ck; adding elements is not supported.
*/
public class cr implements gnu.trove.b_2 {
	/**
	 * Stores the reference as given, so every later call reads and modifies that same object.
	 */
	protected cr(ck backing) {
		super();
		// Map parameter to instance property
		this.b = backing;
	}

	/**
	 * Backing object: every forwarded call passes it as the receiver argument, and c(char) and
	 * d(char[]) read its v and q_2 arrays directly.
	 */
	final ck b;

	@Override
	public gnu.trove.d.p b() {
		// Hands b to co as both constructor arguments; the resulting iterator is the one
		// c(Collection) and c(b_2) remove through while scanning.
		return new co(b, b);
	}

	@Override
	public char a() {
		return site$0(b);
	}

	@Override
	public int size() {
		return site$1(b);
	}

	// Caches each linked call site or bootstrap handle, or the error raised while linking it
	private static final class Linkage$ {
		/**
		 * Slot 1 holds the bootstrap handle from handle$0. Slot 0 and slots 2 to 21 hold the call
		 * sites of site$0 and site$1 to site$20, so the length of 22 must cover the highest index
		 * any site uses.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(22);

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/** Insert only once into the cell. */
		static Linkage$ keep(int cell, Object value, LinkageError error) {
			// The new object is not inserted unless the cell is null,
			// so that `cells.get(cell)` should always return the same
			// instance.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			// Re-reads the cell so a thread that lost the race returns the winner's entry; racing
			// threads may each run the bootstrap, but only the first stored result is used.
			return cells.get(cell);
		}

		/**
		 * The linked CallSite, or the bootstrap MethodHandle in cell 1; null when error is set.
		 */
		final Object value;
		final LinkageError error;

		final Object get() {
			// A cached failure is rethrown as the same LinkageError instance on every later call,
			// so linking is never retried for that cell.
			if (error != null) throw error;
			return value;
		}

		/**
		 * Runs the bootstrap with lookup, name, MethodType and packed string in that order.
		 * arguments[2] must be the MethodType, because the target's type is compared against it.
		 * Errors pass through unchanged, and any other throwable is wrapped in
		 * BootstrapMethodError, which callers then cache as the cell's failure.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				// The ClassCastException here and the WrongMethodTypeException below are caught by
				// the Throwable clause and leave wrapped in BootstrapMethodError.
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!(((CallSite) site).getTarget().type().equals(arguments[2]))) throw new WrongMethodTypeException();
				return site;
			} catch (Error er) {
				throw er;
			} catch (Throwable th) {
				throw new BootstrapMethodError(th);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error er) {
				throw er;
			} catch (Throwable th) {
				throw new BootstrapMethodError(th);
			}
		}

		/**
		 * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
		 * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
		 * become their Error counterparts, and anything else becomes IncompatibleClassChangeError.
		 * The cause is set to the exception's own cause, or to the exception itself when it has
		 * none.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
			LinkageError er = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) er = new IllegalAccessError(ex.getMessage());
			if (ex instanceof NoSuchMethodException) er = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException) er = new NoSuchFieldError(ex.getMessage());
			er.initCause(ex.getCause()==null?ex:ex.getCause());
			return er;
		}

		/**
		 * Rethrows any throwable, checked ones included, unwrapped, through an unchecked cast to
		 * the inferred type parameter. It never returns; the RuntimeException return type only
		 * lets callers write throw pass(th) so the compiler sees the branch end.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable tw) throws T {
			@SuppressWarnings("unchecked")
			T tt = (T) tw; throw tt;
		}
	}

	/**
	 * Pattern shared by every site$N: read the cell, link on a miss, then call the target with
	 * invokeExact. The result cast and the static argument types must match type$1 exactly, here
	 * (Object)char, or invokeExact throws WrongMethodTypeException, so a changed parameter needs
	 * its type$K changed too. Exceptions from the target pass through unchanged via pass.
	 */
	private static char site$0(Object receiver) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try { linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(0, null, err); }
		}
		try { return (char) ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	/**
	 * Looks up a static method on cr with the shape of type$0 once and caches it in cell 1. A
	 * ReflectiveOperationException becomes a LinkageError through failure and is cached, so every
	 * site$N that links afterwards gets that same error.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().
					findStatic(cr.class, "", type$0()), null);
			} catch (ReflectiveOperationException ex) { linked = Linkage$.keep(1, null, Linkage$.failure(ex));
			} catch (LinkageError err) { linked = Linkage$.keep(1, null, err); }
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * (Lookup, String, MethodType, String)Object: the same parameter and return types as Hu, in
	 * the order Linkage$.site passes them.
	 */
	private static MethodType type$0() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Bootstrap method: decodes the packed owner class, method name and descriptor, and binds the target
	private static Object Hu(MethodHandles.Lookup lookup, String name, MethodType type, String packed) {
		MethodHandle handle;
		try {
			// The key comes from the first eight chars of name, two per int, with the lower-index
			// char in the low half; for example seed[0] = 0x0041 and seed[1] = 0x0042 give key[0]
			// = 0x00420041. A name shorter than eight chars throws here and ends as
			// BootstrapMethodError.
			char[] seed = name.toCharArray();
			int[] key = new int[4];
			key[0] = seed[1] << 16 | seed[0];
			key[1] = seed[3] << 16 | seed[2];
			key[2] = seed[5] << 16 | seed[4];
			key[3] = seed[7] << 16 | seed[6];

			char[] data = packed.toCharArray();
			// The four states start at zero on every call, so the same name and packed text always
			// yield the same result.
			int stateA = 0;
			int stateB = 0;
			int stateC = 0;
			int stateD = 0;
			for (int i = 0; i < data.length; i++) {
				// Refresh the key stream every eight chars
				if (i % 8 == 0) {
					// 48 rounds of add-shift-xor mixing, each adding key[round % 4] plus the round
					// number; A and B feed each other, as do C and D, and the states carry over
					// between eight-char blocks instead of resetting.
					for (int round = 0; round <= 47; round++) {
						stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
						stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
						stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
						stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
					}
				}
				// Each char is XORed with 16 bits of one state chosen by i % 4: the high half of
				// A, the low half of B, the high half of C or the low half of D, with the char
				// cast dropping the rest. For i = 6, i % 4 = 2, so data[6] is XORed with stateC >>
				// 16.
				switch (i % 4) {
					case 0: data[i] = (char) (stateA >> 16 ^ data[i]); break;
					case 1: data[i] = (char) (stateB ^ data[i]); break;
					case 2: data[i] = (char) (stateC >> 16 ^ data[i]); break;
					default: data[i] = (char) (stateD ^ data[i]); break;
				}
			}

			// Layout: kind, class length, class name, name length, method name, descriptor
			int classLength = data[1];
			// Class.forName with one argument uses the class loader of cr, the same loader passed
			// explicitly for the descriptor below.
			Class<?> owner = Class.forName(new String(data, 2, classLength));
			// With a class length of 5 and a name length of 3, the class name is data[2..6], the
			// name length sits at data[7], the name is data[8..10] and the descriptor runs from
			// data[11] to the end.
			int nameLength = data[classLength + 2];
			String methodName = new String(data, classLength + 3, nameLength);
			int descriptorStart = classLength + nameLength + 3;
			MethodType methodType = MethodType.fromMethodDescriptorString(
				new String(data, descriptorStart, data.length - descriptorStart), cr.class.getClassLoader());

			MethodHandle target;
			// Only this exact kind char selects findStatic; every other value falls to
			// findVirtual, whose handle takes the receiver as its first parameter.
			if (data[0] == '\u00b8') {
				target = lookup.findStatic(owner, methodName, methodType);
			} else {
				target = lookup.findVirtual(owner, methodName, methodType);
			}
			// asType adapts the found handle to the caller's type, such as (Object)char for
			// site$0, so the Object receiver is cast to the owner class at call time; an
			// incompatible pair throws here instead.
			handle = target.asType(type);
		} catch (Exception ex) {
			// Any lookup, parse or adaptation exception is replaced by a BootstrapMethodError with
			// no cause attached, so the original reason is not kept.
			throw new BootstrapMethodError();
		}
		// The target of a ConstantCallSite is fixed, so each cell binds one method for the life of
		// the class.
		return new ConstantCallSite(handle);
	}

	/**
	 * (Object)char, shared by site$0, site$7 and site$15; each still links in its own cell.
	 */
	private static MethodType type$1() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(char.class, parameters);
	}

	private static int site$1(Object receiver) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try { linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(2, null, err); }
		}
		try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static MethodType type$2() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(int.class, parameters);
	}

	private static int site$2(Object receiver) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try { linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(3, null, err); }
		}
		try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	@Override
	public boolean isEmpty() {
		// site$2 has the same type as site$1 but uses cell 3 instead of cell 2, so it links
		// separately even after size() has linked.
		return 0 == site$2(b);
	}

	// Indicates whether the set contains `entry` (using == equality)
	@Override
	public boolean a(char entry) {
		return site$3(b, entry);
	}

	private static boolean site$3(Object receiver, char value) {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try { linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(4, null, err); }
		}
		try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static MethodType type$3() {
		Class<?>[] parameters = {Object.class, char.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	// Return an array representation of set
	@Override
	public char[] c() {
		return site$4(b);
	}

	private static char[] site$4(Object receiver) {
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try { linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(5, null, err); }
		}
		try { return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static MethodType type$4() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(char[].class, parameters);
	}

	// Return an array representation of the set, given a destination array
	@Override
	public char[] a(char[] dest) {
		return site$5(b, dest);
	}

	private static char[] site$5(Object receiver, char[] array) {
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try { linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(6, null, err); }
		}
		try { return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, array); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static MethodType type$5() {
		Class<?>[] parameters = {Object.class, char[].class};
		return MethodType.methodType(char[].class, parameters);
	}

	@Override
	public boolean b(char entry) {
		throw new UnsupportedOperationException();
	}

	// Remove `entry` from the Set (using == equality)
	@Override
	public boolean c(char entry) {
		// Only slots whose flag is exactly 1 are compared, so a slot with any other flag value is
		// passed over even when its stored char matches.
		final char[] values = b.v;
		byte[] flags = b.q_2;
		
		int i = values.length;
		// Scans from the last index down and stops at the first match, so when entry sits in
		// several flagged slots, only the highest-index one is removed per call; the index goes to
		// site$6, typed (Object, int) with no result.
		while ( i-- > 0 ) {
			if ( (flags[i] != 1) ||
					 (entry != values[i]) ) {
				continue;
			} else {
				site$6(b, i);
				return true;
			}
		}
		// With empty arrays or no match, b is left untouched.
		return false;
	}

	private static void site$6(Object receiver, int index) {
		Linkage$ linked = Linkage$.cells.get(7);
		if (linked == null) {
			try { linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(7, null, err); }
		}
		try { ((CallSite) linked.get()).getTarget().invokeExact(receiver, index); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static MethodType type$6() {
		Class<?>[] parameters = {Object.class, int.class};
		return MethodType.methodType(void.class, parameters);
	}

	@Override
	public boolean b(Collection<? extends Character> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean b(gnu.trove.b_2 set) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(char[] array) {
		throw new UnsupportedOperationException();
	}

	// Indicates whether this set contains all elements in the provided collection
	@Override
	public boolean a(Collection<?> collection) {
		// Any element that is not a Character ends the check with false, and an empty collection
		// gives true; site$7 yields the char, and site$8 tests it against b.
		for (Object elem: collection) {
			if ( elem instanceof Character ) {
				char c = site$7( (Character)elem );
				if ( !site$8(b, c) ) return false;
			} else {
				return false;
			}
		}
		return true;
	}

	private static char site$7(Object boxed) {
		Linkage$ linked = Linkage$.cells.get(8);
		if (linked == null) {
			try { linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(8, null, err); }
		}
		try { return (char) ((CallSite) linked.get()).getTarget().invokeExact(boxed); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static boolean site$8(Object receiver, char value) {
		Linkage$ linked = Linkage$.cells.get(9);
		if (linked == null) {
			try { linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(9, null, err); }
		}
		try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	// Indicates whether this set contains all elements in the provided set
	@Override
	public boolean a(gnu.trove.b_2 set) {
		// Walks the given set's own iterator, so an empty set gives true and the first char site$9
		// rejects gives false.
		gnu.trove.d.p iterator = set.b();
		while ( iterator.hasNext() ) {
			char c = iterator.a();
			if ( !site$9(b, c) ) {
				return false;
			} else {
				continue;
			}
		}
		return true;
	}

	private static boolean site$9(Object receiver, char value) {
		Linkage$ linked = Linkage$.cells.get(10);
		if (linked == null) {
			try { linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(10, null, err); }
		}
		try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	// Indicates whether this set contains all elements in the provided array
	@Override
	public boolean b(char[] array) {
		// An empty array gives true; the first char that site$10 rejects ends the scan with false.
		for (char elem: array) {
			if ( !site$10(b, elem) ) return false;
		}
		return true;
	}

	private static boolean site$10(Object receiver, char value) {
		Linkage$ linked = Linkage$.cells.get(11);
		if (linked == null) {
			try { linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(11, null, err); }
		}
		try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	// Retains all elements in this set that are present in the provided collection
	@Override
	public boolean c(Collection<?> collection) {
		boolean modified = false;
		// Removal goes through this view's iterator rather than c(char), so only the current entry
		// is dropped; site$11 turns each char into a Character, so collection.contains is asked
		// about Character values.
		gnu.trove.d.p iterator = b();
		while ( iterator.hasNext() ) {
			if ( !collection.contains( site$11(iterator.a()) ) ) {
				iterator.remove();
				modified = true;
			}
		}
		return modified;
	}

	private static Character site$11(char value) {
		Linkage$ linked = Linkage$.cells.get(12);
		if (linked == null) {
			try { linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(12, null, err); }
		}
		try { return (Character) ((CallSite) linked.get()).getTarget().invokeExact(value); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static MethodType type$7() {
		Class<?>[] parameters = {char.class};
		return MethodType.methodType(Character.class, parameters);
	}

	// Remove elements from the Set that are not present in `set`
	@Override
	public boolean c(gnu.trove.b_2 set) {
		// If `this` and `set` are the same, the result is quite predictable
		// and does not need recomputing
		if ( this == set ) return false;

		// For this we loop over the current and remove items not found in the 
		// passed, and return true if we did anything
		boolean modified = false;
		gnu.trove.d.p iterator = b();
		while ( iterator.hasNext() ) {
			// Membership is decided by set.a(char), so the result depends on that set's own
			// lookup.
			if ( !set.a(iterator.a()) ) {
				iterator.remove();
				modified = true;
			}
		}
		return modified;
	}

	// Retains all elements in this set that are equal to any in the provided array
	@Override
	public boolean d(char[] array) {
		boolean modified = false;
		// site$12 runs on the caller's array before the scan. site$13 is then asked about each
		// flagged value: a result of zero or more keeps the slot, and a negative one removes it
		// through site$14.
		site$12( array );
		final char[] values = b.v;
		byte[] flags = b.q_2;
		
		// Unlike c(char), the loop continues after a removal, so every flagged slot that site$13
		// rejects goes in one call; unflagged slots are never passed to site$13.
		int i = values.length;
		while ( i-- > 0 ) {
			if ( (flags[i] != 1) || 
					 (site$13(array, values[i]) >= 0) ) {
				continue;
			} else {
				site$14(b, i);
				modified = true;
			}
		}
		return modified;
	}

	private static void site$12(char[] array) {
		Linkage$ linked = Linkage$.cells.get(13);
		if (linked == null) {
			try { linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(13, null, err); }
		}
		try { ((CallSite) linked.get()).getTarget().invokeExact(array); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static MethodType type$8() {
		Class<?>[] parameters = {char[].class};
		return MethodType.methodType(void.class, parameters);
	}

	private static int site$13(char[] array, char key) {
		Linkage$ linked = Linkage$.cells.get(14);
		if (linked == null) {
			try { linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(14, null, err); }
		}
		try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(array, key); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static MethodType type$9() {
		Class<?>[] parameters = {char[].class, char.class};
		return MethodType.methodType(int.class, parameters);
	}

	private static void site$14(Object receiver, int index) {
		Linkage$ linked = Linkage$.cells.get(15);
		if (linked == null) {
			try { linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(15, null, err); }
		}
		try { ((CallSite) linked.get()).getTarget().invokeExact(receiver, index); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	// Removes all elements in the provided collection from this set
	// &param	collection the collection containing the elements to remove
	// &return	`true` if this set changed as a result of the call
	@Override
	public boolean d(Collection<?> collection) {
		boolean modified = false;
		// Non-Character elements are skipped here, while a(Collection) returns false for them.
		// Each value goes through c(char), so a value stored in several slots loses one slot per
		// occurrence in the collection.
		for (Object elem: collection) {
			if ( elem instanceof Character ) {
				char value = site$15( (Character)elem );
				if ( c(value) ) modified = true;
			}
		}
		return modified;
	}

	private static char site$15(Object boxed) {
		Linkage$ linked = Linkage$.cells.get(16);
		if (linked == null) {
			try { linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(16, null, err); }
		}
		try { return (char) ((CallSite) linked.get()).getTarget().invokeExact(boxed); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	// Removes any occurrence of the elements in the provided set from this set
	// &param	`set` the set containing the elements to remove
	// &return	`true` if this set changed as a result of the call
	@Override
	public boolean d(gnu.trove.b_2 set) {
		// If `set` is a reference to `this`, simply clear it
		if ( set == this ) {
			// Returns true even when the view was already empty.
			clear();
			return true;
		}
		boolean modified = false;
		// Each char from set's iterator is removed through c(char); modified turns true if any
		// single removal succeeded.
		gnu.trove.d.p iterator = set.b();
		while ( iterator.hasNext() ) {
			if ( c(iterator.a()) ) modified = true;
		}
		return modified;
	}

	// Removes any occurrence of the elements in the provided array from this
	// set
	// &param	`array` the array containing the elements to remove
	// &return	`true` if this set changed as a result of the call
	@Override
	public boolean e(char[] array) {
		boolean modified = false;
		// Walks the array from its end; a char listed twice calls c(char) twice, which can remove
		// two matching slots.
		int i = array.length;
		while ( i-- > 0 ) {
			if ( c(array[i]) ) modified = true;
		}
		return modified;
	}

	@Override
	public void clear() {
		site$16(b);
	}

	private static void site$16(Object receiver) {
		Linkage$ linked = Linkage$.cells.get(17);
		if (linked == null) {
			try { linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(17, null, err); }
		}
		try { ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static MethodType type$10() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(void.class, parameters);
	}

	@Override
	public boolean a(gnu.trove.g.q procedure) {
		// The procedure is passed as Object to site$17, typed (Object, Object)boolean, and its
		// result is returned unchanged.
		return site$17(b, procedure);
	}

	private static boolean site$17(Object receiver, Object argument) {
		Linkage$ linked = Linkage$.cells.get(18);
		if (linked == null) {
			try { linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(18, null, err); }
		}
		try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static MethodType type$11() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	@Override
	public String toString() {
		// The builder starts from bX$dz.y of a literal. site$18 then receives b and a new cs
		// holding this view and sb, and its boolean result is ignored. site$19 is applied to sb
		// and a second bX$dz.y result, and site$20 produces the returned String from sb.
		final StringBuilder sb = new StringBuilder(bX$dz.y(""));
		site$18(b, new cs(this, sb));
		site$19(sb, bX$dz.y(""));
		return site$20(sb);
	}

	/**
	 * Same type$11 as site$17, but its own cell 19, so the two link separately.
	 */
	private static boolean site$18(Object receiver, Object argument) {
		Linkage$ linked = Linkage$.cells.get(19);
		if (linked == null) {
			try { linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(19, null, err); }
		}
		try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static StringBuilder site$19(Object builder, Object text) {
		Linkage$ linked = Linkage$.cells.get(20);
		if (linked == null) {
			try { linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(20, null, err); }
		}
		try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	/**
	 * (Object, Object)StringBuilder: the caller's builder and text are passed as Object, and the
	 * asType call in Hu adapts the bound method to these parameter types.
	 */
	private static MethodType type$12() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static String site$20(Object builder) {
		Linkage$ linked = Linkage$.cells.get(21);
		if (linked == null) {
			try { linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
			} catch (LinkageError err) { linked = Linkage$.keep(21, null, err); }
		}
		try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder); }
		catch (Throwable th) { throw Linkage$.pass(th); }
	}

	private static MethodType type$13() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(String.class, parameters);
	}
}

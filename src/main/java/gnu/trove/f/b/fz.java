/*
 * Presents the keys of an `fu` table as a view object and forwards each single-key query, removal
 * and bulk conversion to that table through private static helpers. Each helper links a
 * method-handle call site once, using the bootstrap method, which XOR-decodes a class, method name
 * and descriptor. It then caches that site, or the linkage error, in a fixed slot of a shared
 * atomic array. Bulk checks and removals are built on the single-key operations, and the retain
 * methods walk the iterator from b() and delete through it. equals and hashCode read the table's
 * key and state arrays directly, and every adding method throws UnsupportedOperationException.
 */
package gnu.trove.f.b;

import gnu.trove.g_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class fz implements gnu.trove.i.e {
	/**
	 * The one table this object reads and changes; it is final, so every helper call in the life
	 * of this object targets the same table.
	 */
	final fu table;
	
	/**
	 * Stores the given table as is, without copying, so removals made here change the caller's
	 * table and its later changes show through here; a null source is not checked here.
	 */
	protected fz(final fu source) {
		super();
		table = source;
	}
	@Override
	public gnu.trove.d.Q b() {
		// Builds a new fx on every call and hands it the table twice; c(Collection) and c(g_2)
		// walk the returned object and delete entries through its remove().
		return new fx(table,table);
	}
	@Override
	public int a() {
		// Returns the int that the target linked into cell 0 yields for the table; this is a
		// different call site from the one size() uses in cell 2.
		return slotCount(table);
	}
	@Override
	public int size() {
		return sizeOf(table);
	}
	@Override
	public boolean isEmpty() {
		// Tests the result of cell 3 against zero instead of calling size(), so emptiness rests on
		// its own linked target.
		return 0 == cardinality(table);
	}
	@Override
	public boolean a(int aKey) {
		// Forwards the key unchanged to the boolean target in cell 4; the bulk checks
		// a(Collection), a(g_2) and b(int[]) use cells 10, 11 and 12 instead.
		return containsKey(table,aKey);
	}
	@Override
	public int[] c() {
		return keysArray(table);
	}
	@Override
	public int[] a(int[] dest) {
		// The caller's array goes to cell 6 together with the table, and whatever array that
		// target returns is passed back as is.
		return toArrayInto(table,dest);
	}
	@Override
	public boolean b(int entry) {
		// All four adding methods, b(int), b(Collection), b(g_2) and c(int[]), throw without
		// touching the table, so keys enter only through the table itself.
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean c(int entry) {
		// the key was present when the removed value differs from the no-entry value
		return noEntryValueOf(table) != removeKey(table,entry);
	}
	@Override
	public boolean a(Collection<?> collection) {
		// Stops at the first element that is not an Integer or whose int is not found, and an
		// empty collection yields true. Example: with key 1 present, [1, "x"] passes 1 and fails
		// at "x".
		for (Object each: collection) {
			if (each instanceof Integer) {
				// A null element fails the instanceof test and so makes the whole call false; each
				// Integer is turned into an int through cell 9 before the lookup in cell 10.
				if (containsKeyOf(table,unboxInt((Integer)each))) continue;
			}
			return false;
		}
		return true;
	}
	@Override
	public boolean a(g_2 collection) {
		// Takes the other collection's own iterator and asks cell 11 about each int it yields; the
		// first miss returns false, and an empty collection gives true.
		gnu.trove.d.Q i = collection.b();
		while (i.hasNext()) {
			if (containsEntry(table,i.a())) continue;
			return false;
		}
		return true;
	}
	@Override
	public boolean b(int[] aIntArray) {
		// Checks the array front to back with cell 12; a zero-length array gives true.
		for (int each: aIntArray) {
			if (containsItem(table,each)) continue;
			return false;
		}
		return true;
	}
	@Override
	public boolean b(Collection<? extends Integer> collection) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean b(g_2 collection) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean c(int[] aIntArray) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean c(Collection<?> collection) {
		boolean changed = false;
		gnu.trove.d.Q i = b();
		while (i.hasNext()) {
			// Each key is boxed through cell 13 so collection.contains can compare it with Integer
			// elements; a rejected key is removed through the iterator doing the walk, and changed
			// stays true after the first removal.
			if (!collection.contains(boxInt(i.a()))) {
				i.remove();
				changed = true;
			}
		}
		return changed;
	}
	@Override
	public boolean c(g_2 collection) {
		// Retaining this object's own contents can remove nothing, so the scan is skipped and
		// false is returned.
		if (this == collection) return false;
		boolean changed = false;
		gnu.trove.d.Q i = b();
		while (i.hasNext()) {
			// collection.a(int) is the other collection's membership test; every key it rejects is
			// removed through the iterator.
			if (!collection.a(i.a())) {
				i.remove();
				changed = true;
			}
		}
		return changed;
	}
	@Override
	public boolean d(int[] aIntArray) {
		boolean changed = false;
		// The caller's own array, not a copy, goes to cell 14 before any lookup, and cell 15 then
		// searches that same array for every key.
		sortKeys(aIntArray);
		// keys and states are the table's own parallel arrays, so states[i] describes keys[i].
		int[] keys = table.b;
		byte[] states = table.q_2;
		// i-->0 compares and then decrements, so the first index read is length-1 and the last is
		// 0; a zero-length table makes no pass.
		for (int i= keys.length; i-->0;) {
			// Only slots whose state byte is 1 are checked; a slot in any other state is skipped
			// and never removed here.
			if (states[i] != 1) continue;
			// A result of zero or more counts as found and the key stays; a negative one sends the
			// slot to removeAt, so if cell 15 returns -1 for keys[i]=4 the slot holding 4 is
			// removed.
			if (indexInKeys(aIntArray, keys[i]) >= 0) continue;
			// Removal is by slot index, so keys[i] is not looked up again.
			removeAt(table,i);
			changed = true;
		}
		return changed;
	}
	@Override
	public boolean d(Collection<?> collection) {
		// Elements that are not Integer, nulls included, are skipped; each Integer becomes an int
		// through cell 17 and goes to c(int), whose true result marks a change.
		boolean changed = false;
		for (Object each: collection) {
			if ((each instanceof Integer) 
				&& c(unboxIntValue((Integer)each))) changed = true;
		}
		return changed;
	}
	@Override
	public boolean d(g_2 collection) {
		// Removing this object's own contents empties it through clear(), and true is returned
		// even when the table was already empty.
		if (this == collection) {
			clear();
			return true;
		}
		boolean changed = false;
		// Walks the other collection's iterator rather than this one; a key that iterator yields
		// twice is passed to c(int) twice.
		gnu.trove.d.Q i = collection.b();
		while (i.hasNext()) {
			if (c(i.a())) changed = true;
		}
		return changed;
	}
	@Override
	public boolean e(int[] aIntArray) {
		boolean changed = false;
		// Walks the array from the end; changed is true if any single c(int) call reported a
		// removal, and a duplicate in the array just calls c(int) again.
		for (int i= aIntArray.length; i-->0; ) {
			if (c(aIntArray[i])) changed = true;
		}
		return changed;
	}
	@Override
	public void clear() {
		clearTable(table);
	}
	@Override
	public boolean a(gnu.trove.g.R procedure) {
		// The procedure is passed unchanged to cell 19, and that target's boolean is returned
		// directly.
		return forEachKey(table,procedure);
	}
	@Override
	public boolean equals(Object o) {
		// Any object of type e of the same size whose a(int) accepts every key in a state-1 slot
		// here counts as equal; its class is not compared. Example: this holds {1, 2} and that
		// holds {2, 1}, so the sizes match, both keys pass and the result is true.
		if (!(o instanceof gnu.trove.i.e)) return false;
		gnu.trove.i.e that = (gnu.trove.i.e)o;
		// Checking size first stops an object that holds these keys plus extra ones from passing
		// the per-key test alone.
		if (that.size() != size()) return false;
		for (int i= table.q_2.length; i-->0;) {
			if ((table.q_2[i] == 1) 
					&& !that.a(table.b[i])) {
				return false;
			}
		}
		return true;
	}
	@Override
	public int hashCode() {
		// Sums cell 20's value for each key in a state-1 slot; the sum does not depend on slot
		// order, so equal key sets laid out differently hash alike, and overflow wraps.
		int h = 0;
		for (int i= table.q_2.length; i-->0;) {
			if (table.q_2[i] == 1) h += hashOf(table.b[i]);
		}
		return h;
	}
	@Override
	public String toString() {
		// Cell 21 walks the table with an fA that holds both this object and sb; cell 22 then adds
		// the second bX$dz.y result, and cell 23 turns the builder into the returned string.
		StringBuilder sb = new StringBuilder(bX$dz.y(""));
		forEachEntry(table,new fA(this, sb));
		appendTo(sb,bX$dz.y(""));
		return finishBuilder(sb);
	}
	// Decodes the target class, method name and descriptor from info with a key taken from name, then links it.
	private final static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String info) {
		// The loop body runs at most once: success becomes 2 before any work, so a caught
		// exception leaves the loop and the method throws.
		int success = 0;
		Object result = null;
		Exception exception = null;
		while (success == 0) {
			try { success = 2;
				int a = 0,b = 0,c = 0,d = 0;
				// The key comes from the first eight chars of name, two per int with the
				// higher-indexed char in the upper 16 bits, so chars 0x41 then 0x42 give key[0] =
				// 0x00420041. A name shorter than eight chars throws and ends in
				// BootstrapMethodError.
				int[] key = new int[4];
				char[] keyChars = name.toCharArray();
				key[0] = keyChars[1]<<16|keyChars[0];
				key[1] = keyChars[3]<<16|keyChars[2];
				key[2] = keyChars[5]<<16|keyChars[4];
				key[3] = keyChars[7]<<16|keyChars[6];
				char[] meta = info.toCharArray();
				// xmeta is the same array as meta, so the XOR writes below change meta, which the
				// parsing that follows reads.
				char[] xmeta = meta;
				int length = xmeta.length;
				for (int i = 0; i < length; i++) {
					// At the start of every block of eight chars, the four state words are stirred
					// through 48 rounds mixed with key[z%4]+z. They are never reset, so each
					// block's masks depend on every earlier block.
					if (i%8 == 0) {
						for (int z = 0; z <= 47; z++) {
							b += a+((a<<6)^(a>>8))+(key[z%4]+z);
							a += b+((b<<6)^(b>>8))+(key[z%4]+z);
							d += c+((c<<6)^(c>>8))+(key[z%4]+z);
							c += d+((d<<6)^(d>>8))+(key[z%4]+z);
						}
					}
					// A compound XOR on a char keeps only the low 16 bits, so a>>16 and c>>16
					// supply the upper halves of a and c, while b and d supply their lower halves;
					// positions 0 and 4 share a, 1 and 5 share b, and so on.
					switch (i%8) {
					case 0:xmeta[i]^=a>>16;break;
					case 1:xmeta[i]^=b;break;
					case 2:xmeta[i]^=c>>16;break;
					case 3:xmeta[i]^=d;break;
					case 4:xmeta[i]^=a>>16;break;
					case 5:xmeta[i]^=b;break;
					case 6:xmeta[i]^=c>>16;break;
					case 7:xmeta[i]^=d;break;
					}
				}
				// meta[0] selects the lookup kind, and meta[1] is the class name length, with the
				// name starting at index 2. Example: meta[1]=5 puts the class name in 2..6, the
				// method name length in meta[7] and the name from 8; if that length is 3, the
				// descriptor runs from 11 to the end. Class.forName here resolves through fz's
				// class loader.
				Class<?> owner = Class.forName(new String(meta,2,meta[1]));
				MethodHandle mh;
				// The value 184 resolves a static method of owner; any other value resolves a
				// virtual one, whose handle takes the receiver as its first argument.
				switch (meta[0]) {
					case 184: mh = caller.findStatic(owner,
							new String(meta,meta[1]+3,meta[meta[1]+2]),
							MethodType.fromMethodDescriptorString(
								new String(meta, meta[1]+meta[meta[1]+2]+3,
										meta.length-(meta[1]+meta[meta[1]+2]+3)),
							fz.class.getClassLoader()));
						break;
					default: mh = caller.findVirtual(owner,
							new String(meta,meta[1]+3,meta[meta[1]+2]),
							MethodType.fromMethodDescriptorString(
								new String(meta, meta[1]+meta[meta[1]+2]+3,
										meta.length-(meta[1]+meta[meta[1]+2]+3)),
							fz.class.getClassLoader()));
						break;
				}
				// asType adapts the found handle to the type the call site asked for, and
				// ConstantCallSite fixes that target permanently; a mismatch throws inside the try
				// and becomes the error below.
				return new ConstantCallSite(mh.asType(type));
			} catch (Exception ex) { exception = ex; }
		}
		// Either branch throws a BootstrapMethodError with no cause or message attached.
		throw exception != null ? new BootstrapMethodError() : new BootstrapMethodError();
	}
	/**
	 * Every forwarding helper reads its own cell, links once when the cell is empty, and then
	 * invokes. keep stores only into an empty cell, so racing threads all use the first stored
	 * result. A LinkageError is stored too, and later calls rethrow it from get() instead of
	 * linking again.
	 */
	private static int slotCount(Object target) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								intOfObjectType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			// invokeExact needs the int cast and the Object argument to match intOfObjectType
			// exactly; site() has already checked the target's type against that MethodType.
			return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			// rethrow passes any Throwable on unchanged, checked ones included, without wrapping;
			// the throw keyword only satisfies the compiler, since rethrow never returns.
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	/**
	 * Cell 1 caches the handle to this class's static method of bootstrapType, which every other
	 * cell uses to link its site; a failed lookup is stored as the LinkageError built by
	 * failure().
	 */
	private static MethodHandle bootstrapHandle() {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell, MethodHandles.lookup().findStatic(fz.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException exception) {
				linked = CallSiteLinkage.keep(cell, null, CallSiteLinkage.failure(exception));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}
	/**
	 * The shape the bootstrap handle must match: lookup, name, requested type and info string,
	 * returning Object.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType((Class)Object.class,
				(Class)MethodHandles.Lookup.class,
				(Class)String.class,
				(Class)MethodType.class,
				(Class)String.class);
	}
	/**
	 * Shared by cells 0, 2, 3, 9 and 17, whose invokeExact passes one Object and casts to int.
	 */
	private static MethodType intOfObjectType() {
		return MethodType.methodType((Class)int.class, (Class)Object.class);
	}
	private static int sizeOf(Object target) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								intOfObjectType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static int cardinality(Object target) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								intOfObjectType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static boolean containsKey(Object target, int key) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectIntBooleanType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	/**
	 * Shared by cells 4, 10, 11 and 12, each passing the table and an int and casting to boolean.
	 */
	private static MethodType objectIntBooleanType() {
		return MethodType.methodType((Class)boolean.class, (Class)Object.class, (Class)int.class);
	}
	private static int[] keysArray(Object target) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								intArrayOfObjectType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (int[])((CallSite)linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType intArrayOfObjectType() {
		return MethodType.methodType((Class)int[].class, (Class)Object.class);
	}
	private static int[] toArrayInto(Object target, int[] dest) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=6);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectIntArrayToArrayType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (int[])((CallSite)linked.get()).getTarget().invokeExact(target, dest);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType objectIntArrayToArrayType() {
		return MethodType.methodType((Class)int[].class, (Class)Object.class, (Class)int[].class);
	}
	/**
	 * Yields a double for the table, and c(int) compares it with the value removeKey returns for
	 * the same table.
	 */
	private static double noEntryValueOf(Object target) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=7);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectDoubleType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (double)((CallSite)linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType objectDoubleType() {
		return MethodType.methodType((Class)double.class, (Class)Object.class);
	}
	/**
	 * Cell 8 receives the table and the key; c(int) compares its double result with
	 * noEntryValueOf.
	 */
	private static double removeKey(Object target, int key) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=8);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectIntDoubleType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (double)((CallSite)linked.get()).getTarget().invokeExact(target, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType objectIntDoubleType() {
		return MethodType.methodType((Class)double.class, (Class)Object.class, (Class)int.class);
	}
	private static int unboxInt(Object target) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=9);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								intOfObjectType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static boolean containsKeyOf(Object target, int key) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=10);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectIntBooleanType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static boolean containsEntry(Object target, int key) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=11);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectIntBooleanType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static boolean containsItem(Object target, int key) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=12);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectIntBooleanType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	/**
	 * Cell 13 takes a bare int and returns an Integer; no table is passed.
	 */
	private static Integer boxInt(int value) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=13);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								intToIntegerType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (Integer)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType intToIntegerType() {
		return MethodType.methodType((Class)Integer.class, (Class)int.class);
	}
	private static void sortKeys(int[] keys) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=14);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								intArrayVoidType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(keys);
			return;
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType intArrayVoidType() {
		return MethodType.methodType((Class)void.class, (Class)int[].class);
	}
	/**
	 * Neither argument is the table: cell 15 gets the caller's array and one key, and d(int[])
	 * reads any negative result as not found.
	 */
	private static int indexInKeys(int[] keys, int key) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=15);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								intArrayIntIntType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(keys, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType intArrayIntIntType() {
		return MethodType.methodType((Class)int.class, (Class)int[].class, (Class)int.class);
	}
	/**
	 * Receives a slot index from d(int[]), not a key.
	 */
	private static void removeAt(Object target, int index) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=16);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectIntVoidType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(target, index);
			return;
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType objectIntVoidType() {
		return MethodType.methodType((Class)void.class, (Class)Object.class, (Class)int.class);
	}
	private static int unboxIntValue(Object target) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=17);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								intOfObjectType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static void clearTable(Object target) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=18);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectVoidType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(target);
			return;
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType objectVoidType() {
		return MethodType.methodType((Class)void.class, (Class)Object.class);
	}
	private static boolean forEachKey(Object target, Object argument) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=19);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectObjectBooleanType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType objectObjectBooleanType() {
		return MethodType.methodType((Class)boolean.class, (Class)Object.class, (Class)Object.class);
	}
	/**
	 * Called once per state-1 key by hashCode, which adds up the results.
	 */
	private static int hashOf(int value) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=20);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								intIntType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType intIntType() {
		return MethodType.methodType((Class)int.class, (Class)int.class);
	}
	private static boolean forEachEntry(Object target, Object argument) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=21);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectObjectBooleanType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	/**
	 * In toString it receives sb and a string, and its StringBuilder result is ignored there.
	 */
	private static StringBuilder appendTo(Object target, Object argument) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=22);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectObjectStringBuilderType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType objectObjectStringBuilderType() {
		return MethodType.methodType((Class)StringBuilder.class, (Class)Object.class, (Class)Object.class);
	}
	private static String finishBuilder(Object target) {
		int cell;
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell=23);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(cell,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectStringType(),
								""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(cell, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	private static MethodType objectStringType() {
		return MethodType.methodType((Class)String.class, (Class)Object.class);
	}

	/**
	 * Holds, for each cell, either a linked value or the LinkageError that linking produced; an
	 * entry is never replaced once set.
	 */
	private static final class CallSiteLinkage {
		/**
		 * 24 cells, one per index 0 to 23 used by the helpers; a new helper needs an unused index
		 * and a larger array.
		 */
		final static AtomicReferenceArray<CallSiteLinkage> cells = 
				new AtomicReferenceArray<CallSiteLinkage>(24);
		final Object value;
		final LinkageError error;
		CallSiteLinkage(Object ovalue, LinkageError oerror) {
			value = ovalue;
			error = oerror;
		}
		/**
		 * compareAndSet succeeds only on an empty cell, so the entry returned is whichever one
		 * won, which may not be the one built in this call.
		 */
		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinkage(value,error));
			return cells.get(cell);
		}
		Object get() {
			// A stored failure is thrown again on every access, so one linkage error keeps that
			// helper failing for the life of the class.
			if (error != null) throw error;
			return value;
		}
		/**
		 * Invokes the bootstrap and accepts only a CallSite whose target type equals arguments[2],
		 * the MethodType the helper passed. Errors pass through unchanged, and other throwables
		 * become a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!(((CallSite)site).getTarget().type().equals(arguments[2]))) throw new WrongMethodTypeException();
				return site;
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if ((bootstrap.type().parameterCount() < 2) 
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		/**
		 * Turns a reflective lookup failure into a LinkageError. A cause that is already one is
		 * returned as is; otherwise the subtype follows the exception class, defaulting to
		 * IncompatibleClassChangeError. Example: a NoSuchMethodException with message m and no
		 * cause becomes NoSuchMethodError(m) caused by that exception.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
			LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) result = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException) result = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException) result = new NoSuchFieldError(exception.getMessage());
			result.initCause(exception.getCause() != null ? exception.getCause() : exception);
			return result;
		}
		/**
		 * The unchecked cast to T lets any Throwable escape without a throws clause; the declared
		 * RuntimeException is never actually returned.
		 */
		static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T { throw (T) e; }
	}
}

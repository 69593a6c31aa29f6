/*
 * Exposes a byte collection view over the object held in b, answering most queries by forwarding
 * to method handles linked at run time rather than calling that object directly. Each private site
 * method builds its CallSite once through bootstrap and stores it, or the LinkageError raised
 * while building it, in a fixed slot of CallSiteLinker.cells. It then invokes the target with
 * exact argument and return types. bootstrap turns its call string into an owner class, a method
 * name and a descriptor, and binds a static or virtual handle. Adding throws
 * UnsupportedOperationException, so the view only shrinks, through remove, the retain and remove
 * bulk methods, and clear.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.cf;
import gnu.trove.TByteCollection;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ci implements TByteCollection {
	/**
	 * Backing object passed as first argument to most linked calls and to the iterator; remove and
	 * retainAll(byte[]) also read its v and q_2 arrays directly, indexing both with the same slot
	 * number.
	 */
	final cb b;
	protected ci(cb b) {
		this.b = b;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public gnu.trove.iterator.TByteIterator iterator() {
		return new cf(b, b);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte getNoEntryValue() {
		return siteNoEntryValue(b);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		return siteSize(b);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		// True exactly when the linked call at cell 3 returns 0; for example a result of 0 gives
		// true and a result of 3 gives false.
		return !(0 != siteIsEmpty(b));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(byte entry) {
		return siteContains(b, entry);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] toArray() {
		return siteToArray(b);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] toArray(byte[] dest) {
		return siteToArrayInto(b, dest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean add(byte entry) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean remove(byte entry) {
		// Reads the value and state arrays once and walks them in parallel, so both must have at
		// least set.length entries.
		byte[] set = this.b.v;
		byte[] states = this.b.q_2;
		int i = set.length;
		while (i-- > 0)
			if (states[i] != 0 && states[i] != 2 && entry == set[i]) {
				siteRemoveAt( this.b, i);
				return true;
			}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsAll(Collection<?> collection) {
		// Any element that is not a Byte, including null, makes the answer false; an empty
		// collection gives true.
		for (Object element : collection)
			if (element instanceof Byte) {
				byte item = siteUnbox((Byte) element);
				if (!contains(item))
					return false;
			} else return false;
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsAll(TByteCollection collection) {
		gnu.trove.iterator.TByteIterator iter = collection.iterator();
		while (iter.hasNext()) {
			// Membership here goes through cell 10 rather than through contains, which uses cell
			// 4; an empty argument gives true.
			if (!siteContainsOf(b, iter.next()))
				return false;
		}
		;
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsAll(byte[] array) {
		for (byte item : array)
			if (!siteContainsOne(this.b, item))
				return false;
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addAll(Collection<? extends Byte> collection) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addAll(TByteCollection collection) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addAll(byte[] array) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean retainAll(Collection<?> collection) {
		boolean modified = false;
		gnu.trove.iterator.TByteIterator iter = iterator();
		// Each own value is boxed through cell 12 before the lookup, because the argument is a
		// collection of objects; removal goes through the iterator so the walk stays valid.
		while (iter.hasNext())
			if (!collection.contains(siteBox(iter.next()))) {
				iter.remove();
				modified = true;
			}
		return modified;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean retainAll(TByteCollection collection) {
		// Retaining against itself changes nothing, so the walk is skipped and false is returned.
		if (this == collection)
			return false;
		boolean modified = false;
		gnu.trove.iterator.TByteIterator iter = iterator();
		while (iter.hasNext()) {
			if (!collection.contains(iter.next())) {
				iter.remove();
				modified = true;
			}
		}
		;
		return modified;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean retainAll(byte[] array) {
		boolean changed = false;
		// The argument array goes through the linked call at cell 13 before the loop, so the
		// caller's array may be changed by it.
		siteSort( array);
		byte[] set = this.b.v;
		byte[] states = this.b.q_2;

		int i = set.length;
		while (i-- > 0)
			if (states[i] == 1 && siteBinarySearch( array, set[i]) < 0) {
				siteRemoveSlot( this.b,i);
				changed = true;
			}
		return changed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean modified = false;
		for (Object element : collection) {
			// Elements that are not Byte are skipped rather than failing; each matching value
			// removes at most one slot, as remove stops at its first hit.
			if (element instanceof Byte) {
				if (remove(siteUnboxElement((Byte) element)))
					modified = true;
			}
		}
		return modified;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeAll(TByteCollection collection) {
		// Removing everything it holds from itself is done with clear and reports true even if the
		// view was already empty.
		if (this == collection) {
			clear();
			return true;
		}
		boolean modified = false;
		gnu.trove.iterator.TByteIterator iter = collection.iterator();
		while (iter.hasNext()) {
			if (remove(iter.next()))
				modified = true;
		}
		;
		return modified;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeAll(byte[] array) {
		boolean changed = false;
		// Walks the array from its end; a repeated value only reports a change if a slot was still
		// left to remove.
		for (int i = array.length; i-- > 0;) if (remove(array[i])) changed = true;
		return changed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		siteClear(b);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean forEach(gnu.trove.procedure.TByteProcedure proc) {
		return siteForEach(b, proc);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// The builder starts with one prefix, is filled by the linked forEach at cell 19 with a cj
		// holding this view and the builder, then gets a closing piece from cell 20 before cell 21
		// turns it into the result.
		StringBuilder sb = new StringBuilder(bX$dz.y(""));
		siteForEachInto(b, new cj(this, sb));

		siteAppendSuffix(sb, bX$dz.y(""));
		return siteBuilderString(sb);
	}

	/**
	 * Bootstrap for every call site below: it decodes call into a target description, finds the
	 * handle and wraps it in a ConstantCallSite adapted to the requested type.
	 */
	private static Object bootstrap(Lookup caller, String name, MethodType type,
			String call) {
		int state = 0;
		Exception failure = null;
		// The loop body runs at most once, because state is set to 2 before anything can fail;
		// after any caught exception the continue ends the loop and a BootstrapMethodError is
		// thrown.
		while (state == 0) {
			MethodHandle target;
			try {
				state = 2;
				int q1 = 0, q2 = 0, q3 = 0, q4 = 0;
				int[] key = new int[4];
				// the first eight chars of the name key the decoding of call
				// into owner class, method name and descriptor
				char[] comp = name.toCharArray();
				// Each key word packs two chars, the odd index in the high half and the even index
				// in the low half; a name shorter than eight chars throws here and ends in
				// BootstrapMethodError.
				key[0] = comp[1] << 16 | comp[0];
				key[1] = comp[3] << 16 | comp[2];
				key[2] = comp[5] << 16 | comp[4];
				key[3] = comp[7] << 16 | comp[6];
				comp = call.toCharArray();
				for (int i = 0; i < comp.length; i++) {
					// The four running words are mixed through 48 rounds before every block of
					// eight chars, so the key stream advances once per block and its state carries
					// over between blocks.
					if (i % 8 == 0)
						for (int t = 0; t <= 47; t++) {
							q2 += q1 + ((q1 << 6) ^ (q1 >> 8))
									+ (key[t % 4] + t);
							q1 += q2 + ((q2 << 6) ^ (q2 >> 8))
									+ (key[t % 4] + t);
							q4 += q3 + ((q3 << 6) ^ (q3 >> 8))
									+ (key[t % 4] + t);
							q3 += q4 + ((q4 << 6) ^ (q4 >> 8))
									+ (key[t % 4] + t);
						}
					// Chars are XORed with the high half of q1 or q3 or with the low half of q2 or
					// q4 (the char cast drops the upper bits), so applying the same stream twice
					// restores the input.
					switch (i % 8) {
					case 0: {
						comp[i] ^= q1 >> 16;
						break;
					}
					case 1: {
						comp[i] ^= q2;
						break;
					}
					case 2: {
						comp[i] ^= q3 >> 16;
						break;
					}
					case 3: {
						comp[i] ^= q4;
						break;
					}
					case 4: {
						comp[i] ^= q1 >> 16;
						break;
					}
					case 5: {
						comp[i] ^= q2;
						break;
					}
					case 6: {
						comp[i] ^= q3 >> 16;
						break;
					}
					case 7: {
						comp[i] ^= q4;
						break;
					}

					}
				}
				MethodHandle h;
				// Decoded layout: comp[1] is the class name length, the class name starts at index
				// 2, the next char holds the method name length, and the descriptor fills the
				// rest; for example with comp[1] = 5 the class is chars 2 to 6, comp[7] = n gives
				// the method name at 8 to 7+n, and the descriptor starts at 8+n.
				Class<?> cl = Class.forName(new String(comp, 2, comp[1]));
				// The first decoded char chooses the lookup: one specific value binds a static
				// method, and every other value binds a virtual one whose receiver becomes the
				// first argument.
				switch(comp[0]) {
				case '\u00b8':
					h = caller.findStatic(cl,
									new String(comp, comp[1] + 3, comp[comp[1]
											+ 2]), MethodType
											.fromMethodDescriptorString(new String(comp,
															comp[1]+ comp[comp[1]+2]+3, comp.length
																	- (comp[1]+ comp[comp[1]+2]+3)), ci.class.getClassLoader()));
					break;
				default:
					h = caller.findVirtual(cl,
									new String(comp, comp[1] + 3, comp[comp[1]
											+ 2]), MethodType
											.fromMethodDescriptorString(new String(comp,
													comp[1]+ comp[comp[1]+2]+3, comp.length
															- (comp[1]+ comp[comp[1]+2]+3)), ci.class.getClassLoader()));
					break;
				}
				// asType adapts the found handle to the call site's type, so an incompatible
				// signature fails here and becomes BootstrapMethodError.
				target = h.asType(type);
			} catch (Exception e) {
				failure = e;
				continue;
			}
			return new ConstantCallSite(target);
		}
		throw new BootstrapMethodError();
	}
	
	/**
	 * Pattern shared by every site method: on first use the CallSite for its cell is built and
	 * stored, and a LinkageError from building it is stored instead, so every later call rethrows
	 * that same error. keep lets the first stored record win if two threads race.
	 */
	private final static byte siteNoEntryValue(Object set) {
		CallSiteLinker l = CallSiteLinker.cells.get(0);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						0,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objToByte(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(0,
						null, er);
			}
		}

		try {
			// invokeExact needs the cast and argument types to match objToByte exactly, otherwise
			// WrongMethodTypeException is thrown; any throwable from the target is rethrown
			// unchanged through pass.
			return (byte) ((CallSite) l.get()).getTarget().invokeExact(set
					);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Cell 1 holds the bootstrap handle itself rather than a call site; reflective lookup failures
	 * are turned into the matching LinkageError by failure, so callers see them as linkage errors.
	 */
	private final static MethodHandle bootstrapHandle() {
		CallSiteLinker l = CallSiteLinker.cells.get(1);
		if (l == null) {
			try {
				l = CallSiteLinker.keep(1,
						MethodHandles.lookup().findStatic(
								ci.class, "",
								bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				l = CallSiteLinker.keep(1, null,
						CallSiteLinker.failure(e));
			} catch (LinkageError e) {
				l = CallSiteLinker.keep(1, null, e);
			}
		}
		return (MethodHandle) l.get();
	}
	/**
	 * Matches bootstrap's parameters (Lookup, String, MethodType, String) and its Object result,
	 * which findStatic requires exactly.
	 */
	private final static MethodType bootstrapType() {
		 Class<?>[] types = new Class<?>[] { MethodHandles.Lookup.class,
					String.class, MethodType.class, String.class };
			return MethodType.methodType(Object.class, types);
	}

	private final static MethodType objToByte() {
		 Class<?>[] types = new Class<?>[] { Object.class,  };
			return MethodType.methodType(byte.class, types);
	}

	/**
	 * Cell 2, typed Object to int.
	 */
	private final static int siteSize(Object set) {
		CallSiteLinker l = CallSiteLinker.cells.get(2);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						2,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objToInt(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(2,
						null, er);
			}
		}

		try {
			return (int) ((CallSite) l.get()).getTarget().invokeExact(set
					);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private final static MethodType objToInt() {
		 Class<?>[] types = new Class<?>[] { Object.class,  };
			return MethodType.methodType(int.class, types);
	}

	/**
	 * Cell 3, read by isEmpty; shares the Object to int type with cell 2 but has its own linked
	 * target.
	 */
	private final static int siteIsEmpty(Object set) {
		CallSiteLinker l = CallSiteLinker.cells.get(3);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						3,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objToInt(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(3,
						null, er);
			}
		}

		try {
			return (int) ((CallSite) l.get()).getTarget().invokeExact(set
					);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Cell 4, used by contains; typed Object and byte to boolean.
	 */
	private final static boolean siteContains(Object set, byte entry) {
		CallSiteLinker l = CallSiteLinker.cells.get(4);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						4,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objByteToBoolean(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(4,
						null, er);
			}
		}

		try {
			return (boolean) ((CallSite) l.get()).getTarget().invokeExact(set
					, entry);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private final static MethodType objByteToBoolean() {
		 Class<?>[] types = new Class<?>[] { Object.class, byte.class };
			return MethodType.methodType(boolean.class, types);
	}

	/**
	 * Cell 5, returns a new array result from the linked target.
	 */
	private final static byte[] siteToArray(Object set) {
		CallSiteLinker l = CallSiteLinker.cells.get(5);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						5,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objToBytes(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(5,
						null, er);
			}
		}

		try {
			return (byte[]) ((CallSite) l.get()).getTarget().invokeExact(set
					);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private final static MethodType objToBytes() {
		 Class<?>[] types = new Class<?>[] { Object.class,  };
			return MethodType.methodType(byte[].class, types);
	}

	/**
	 * Cell 6; how dest is used or replaced is decided by the linked target.
	 */
	private final static byte[] siteToArrayInto(Object set, byte[] dest) {
		CallSiteLinker l = CallSiteLinker.cells.get(6);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						6,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objBytesToBytes(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(6,
						null, er);
			}
		}

		try {
			return (byte[]) ((CallSite) l.get()).getTarget().invokeExact(set
					, dest);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private final static MethodType objBytesToBytes() {
		 Class<?>[] types = new Class<?>[] { Object.class, byte[].class };
			return MethodType.methodType(byte[].class, types);
	}

	/**
	 * Cell 7, used by remove with the slot index it found.
	 */
	private final static void siteRemoveAt(Object set, int i) {
		CallSiteLinker l = CallSiteLinker.cells.get(7);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						7,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objIntToVoid(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(7,
						null, er);
			}
		}

		try {
			((CallSite) l.get()).getTarget().invokeExact(set
					, i);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private final static MethodType objIntToVoid() {
		 Class<?>[] types = new Class<?>[] { Object.class, int.class };
			return MethodType.methodType(void.class, types);
	}

	/**
	 * Cell 8, turns a Byte element into a primitive for containsAll.
	 */
	private final static byte siteUnbox(Object element) {
		CallSiteLinker l = CallSiteLinker.cells.get(8);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						8,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objToByte(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(8,
						null, er);
			}
		}

		try {
			return (byte) ((CallSite) l.get()).getTarget().invokeExact(element
					);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Cell 9, typed Object and byte to boolean like cell 4 but linked separately.
	 */
	private final static boolean siteAdd(Object set, byte item) {
		CallSiteLinker l = CallSiteLinker.cells.get(9);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						9,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objByteToBoolean(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(9,
						null, er);
			}
		}

		try {
			return (boolean) ((CallSite) l.get()).getTarget().invokeExact(set
					, item);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Cell 10, used by containsAll(TByteCollection).
	 */
	private final static boolean siteContainsOf(Object set, byte element) {
		CallSiteLinker l = CallSiteLinker.cells.get(10);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						10,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objByteToBoolean(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(10,
						null, er);
			}
		}

		try {
			return (boolean) ((CallSite) l.get()).getTarget().invokeExact(set
					, element);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Cell 11, used by containsAll(byte[]).
	 */
	private final static boolean siteContainsOne(Object set, byte which) {
		CallSiteLinker l = CallSiteLinker.cells.get(11);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						11,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objByteToBoolean(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(11,
						null, er);
			}
		}

		try {
			return (boolean) ((CallSite) l.get()).getTarget().invokeExact(set
					, which);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Cell 12, boxes a value for lookups in object collections.
	 */
	private final static Byte siteBox(byte b) {
		CallSiteLinker l = CallSiteLinker.cells.get(12);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						12,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								byteToBoxed(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(12,
						null, er);
			}
		}

		try {
			return (Byte) ((CallSite) l.get()).getTarget().invokeExact(b
					);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private final static MethodType byteToBoxed() {
		 Class<?>[] types = new Class<?>[] { byte.class,  };
			return MethodType.methodType(Byte.class, types);
	}

	/**
	 * Cell 13, applied to the caller's array by retainAll(byte[]).
	 */
	private final static void siteSort(byte[] sorted) {
		CallSiteLinker l = CallSiteLinker.cells.get(13);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						13,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								bytesToVoid(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(13,
						null, er);
			}
		}

		try {
			((CallSite) l.get()).getTarget().invokeExact(sorted
					);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private final static MethodType bytesToVoid() {
		 Class<?>[] types = new Class<?>[] { byte[].class,  };
			return MethodType.methodType(void.class, types);
	}

	/**
	 * Cell 14; retainAll(byte[]) treats a negative result as not found.
	 */
	private final static int siteBinarySearch(byte[] a, byte key) {
		CallSiteLinker l = CallSiteLinker.cells.get(14);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						14,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								bytesByteToInt(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(14,
						null, er);
			}
		}

		try {
			return (int) ((CallSite) l.get()).getTarget().invokeExact(a
					, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private final static MethodType bytesByteToInt() {
		 Class<?>[] types = new Class<?>[] { byte[].class, byte.class };
			return MethodType.methodType(int.class, types);
	}

	/**
	 * Cell 15, slot removal used by retainAll(byte[]), linked separately from cell 7.
	 */
	private final static void siteRemoveSlot(Object set, int i) {
		CallSiteLinker l = CallSiteLinker.cells.get(15);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						15,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objIntToVoid(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(15,
						null, er);
			}
		}

		try {
			((CallSite) l.get()).getTarget().invokeExact(set
					, i);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Cell 16, unboxing used by removeAll(Collection).
	 */
	private final static byte siteUnboxElement(Object element) {
		CallSiteLinker l = CallSiteLinker.cells.get(16);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						16,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objToByte(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(16,
						null, er);
			}
		}

		try {
			return (byte) ((CallSite) l.get()).getTarget().invokeExact(element
					);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Cell 17, used by clear.
	 */
	private final static void siteClear(Object set) {
		CallSiteLinker l = CallSiteLinker.cells.get(17);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						17,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objToVoid(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(17,
						null, er);
			}
		}

		try {
			((CallSite) l.get()).getTarget().invokeExact(set
					);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private final static MethodType objToVoid() {
		 Class<?>[] types = new Class<?>[] { Object.class,  };
			return MethodType.methodType(void.class, types);
	}

	/**
	 * Cell 18; its boolean result is returned unchanged by forEach.
	 */
	private final static boolean siteForEach(Object set, Object proc) {
		CallSiteLinker l = CallSiteLinker.cells.get(18);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						18,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objPairToBoolean(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(18,
						null, er);
			}
		}

		try {
			return (boolean) ((CallSite) l.get()).getTarget().invokeExact(set
					, proc);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private final static MethodType objPairToBoolean() {
		 Class<?>[] types = new Class<?>[] { Object.class, Object.class };
			return MethodType.methodType(boolean.class, types);
	}

	/**
	 * Cell 19, used by toString; its boolean result is ignored there.
	 */
	private final static boolean siteForEachInto(Object set, Object s) {
		CallSiteLinker l = CallSiteLinker.cells.get(19);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						19,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objPairToBoolean(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(19,
						null, er);
			}
		}

		try {
			return (boolean) ((CallSite) l.get()).getTarget().invokeExact(set
					, s);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Cell 20, adds the closing piece in toString; the returned builder is ignored.
	 */
	private final static StringBuilder siteAppendSuffix(Object s, Object p) {
		CallSiteLinker l = CallSiteLinker.cells.get(20);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						20,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objPairToBuilder(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(20,
						null, er);
			}
		}

		try {
			return (StringBuilder) ((CallSite) l.get()).getTarget().invokeExact(s
					, p);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private final static MethodType objPairToBuilder() {
		 Class<?>[] types = new Class<?>[] { Object.class, Object.class };
			return MethodType.methodType(StringBuilder.class, types);
	}

	/**
	 * Cell 21, turns the finished builder into the result of toString.
	 */
	private final static String siteBuilderString(Object x) {
		CallSiteLinker l = CallSiteLinker.cells.get(21);
		if (l == null) {
			// creating
			try {
				l = CallSiteLinker.keep(
						21,
						CallSiteLinker.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objToString(),
								""), null);
			} catch (LinkageError er) {
				l = CallSiteLinker.keep(21,
						null, er);
			}
		}

		try {
			return (String) ((CallSite) l.get()).getTarget().invokeExact(x
					);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private final static MethodType objToString() {
		 Class<?>[] types = new Class<?>[] { Object.class,  };
			return MethodType.methodType(String.class, types);
	}

	/**
	 * Per-slot record holding either a linked value or the LinkageError that stopped it from being
	 * linked.
	 */
	private static final class CallSiteLinker {
		/**
		 * Twenty-two slots, one per index 0 to 21 used above; a null slot means that site has not
		 * been built yet.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(
				22);

		final Object value;

		final LinkageError error;

		CallSiteLinker(Object v, LinkageError e) {
			value = v;
			error = e;
		}

		/**
		 * compareAndSet only stores into an empty slot, so when threads race every caller gets the
		 * record that was stored first, even if its own attempt succeeded differently.
		 */
		static CallSiteLinker keep(int i, Object value, LinkageError e) {
			cells.compareAndSet(i, null, new CallSiteLinker(value, e));
			return cells.get(i);
		}

		/**
		 * A stored error is rethrown on every access, so a failed link fails the same way each
		 * time instead of being retried.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Runs a bootstrap handle and checks that it produced a CallSite whose target type equals
		 * the MethodType passed as the third parameter; Errors pass through, and any other
		 * throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap,
				Object... bootstrapParameters) {
			try {
				Object o = bootstrap.invokeWithArguments(bootstrapParameters);
				if (!(o instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) o).getTarget().type().equals(
						bootstrapParameters[2]))
					throw new WrongMethodTypeException();
				return o;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Runs a bootstrap that must take a Lookup first and at least two parameters, then passes
		 * its result through an identity handle of the class given as the third parameter, which
		 * checks the result's type.
		 */
		static Object constant(MethodHandle bootstrap,
				Object... bootstrapParameters) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity(
						(Class<?>) bootstrapParameters[2]).invoke(
						bootstrap.invokeWithArguments(bootstrapParameters));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Maps a reflective failure to the matching LinkageError: an existing LinkageError cause
		 * is returned as is, otherwise access, method and field failures get their own error type
		 * and anything else becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e
					.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			// The cause is the original exception's cause when it has one, else the exception
			// itself.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}

}

/*
 * Presents the keys of a char-keyed aE as a b_2 char collection that reads and deletes through
 * that map but refuses every addition. Field b is the only instance state; the read and removal
 * methods act on it, either by scanning its key array b.v beside a state array or through private
 * static helpers. Each helper resolves its target on first use with bootstrapCallSite, which
 * decodes a class, method and descriptor from its string arguments, and caches the call site or
 * linkage error in one of the 22 CallLinkage cells so later calls reuse it. Most bulk removals run
 * through c(char); the retains use the iterator from b() or, for arrays, a direct slot scan.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.aM;
import gnu.trove.f.b.aI;
import gnu.trove.f.b.aE;
import gnu.trove.b_2;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aL implements b_2
{
	/**
	 * Stored as given by the constructor, unchecked; removals here act on this object and reads
	 * reflect its current contents.
	 */
	final aE b;
	
	public aL(aE map)
	{
		b = map;
	}
	
	@Override
	public gnu.trove.d.p b()
	{
		// c(Collection) and c(b_2) delete keys through this iterator's remove.
		return new aI(b, b);
	}
	
	@Override
	public char a()
	{
		return firstChar(b);
	}
	
	@Override
	public int size()
	{
		return size(b);
	}
	
	@Override
	public boolean isEmpty()
	{
		// isEmpty compares the slot-3 helper's result with zero; size uses the separate slot-2
		// helper.
		return 0 == count(b);
	}
	
	@Override
	public boolean a(final char entry)
	{
		return containsKey(b, entry);
	}
	
	@Override
	public char[] c()
	{
		return (char[]) toCharArray(b);
	}
	
	@Override
	public char[] a(char[] dest)
	{
		return (char[]) toArray(b, dest);
	}
	
	@Override
	public boolean b(char entry)
	{
		// Additions are refused here, as are the three bulk adds below.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean c(char entry)
	{
		// A slot is live when its state is neither 0 nor 2; the scan runs from the last slot down
		// and stops at the first live match, so at most one slot goes per call. states must be at
		// least as long as keys.
		final char keys[] = b.v;
		final char[] states = b.b;
		for (int index = keys.length; index-- > 0;)
		{
			if ((states[index] != (char) 0x0000) && (states[index] != (char) 0x0002) && entry == keys[index])
			{
				// The slot index, not the key, goes to the slot-7 helper; returning at once means
				// the arrays are not read again after the removal.
				removeAt(b, index);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean a(Collection<?> collection)
	{
		// An empty collection yields true; any element that is not a Character, null included
		// since instanceof is false for null, makes the answer false at once.
		for (Object entry : collection) {
			if (entry instanceof Character) {
				char character = unbox((Character) entry);
				if (!containsBoxed(b, character)) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean a(final b_2 collection)
	{
		// Stops at the first key of the other collection missing here; an empty argument gives
		// true.
		gnu.trove.d.p iter = collection.b();
		while (iter.hasNext())
		{
			if (!containsIn(b, iter.a()))
			{
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean b(char[] array)
	{
		// An empty array gives true; a repeated value is simply checked again.
		for (char item : array)
		{
			if (!containsAt(b, item))
			{
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean b(Collection<? extends Character> collection)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean b(b_2 collection)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean c(char[] array)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean c(Collection<?> collection)
	{
		boolean modified = false;
		// Walks this view's own iterator and removes each key whose boxed form the collection does
		// not contain, so the argument's contains decides membership; modified turns true on the
		// first removal.
		gnu.trove.d.p iter = b();
		while (iter.hasNext())
		{
			if (!collection.contains(box(iter.a())))
			{
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}
	
	@Override
	public boolean c(b_2 collection)
	{
		// Retaining against itself keeps everything, so it returns false without iterating, which
		// also avoids asking a collection about keys while removing from it.
		if (this == collection)
		{
			return false;
		}
		boolean modified = false;
		gnu.trove.d.p iter = b();
		while (iter.hasNext())
		{
			// Membership is asked through the other collection's a(char).
			if (!collection.a(iter.a()))
			{
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}
	
	@Override
	public boolean d(final char[] array)
	{
		boolean changed = false;
		// sort runs on the caller's own array before the scan, and any reordering it makes stays
		// visible to the caller; the scan below relies on binarySearch over that array.
		sort(array);
		char[] set = b.v;
		// This scan reads the byte state array q_2 and treats only state 1 as live, unlike
		// c(char), which reads the char array b.b.
		byte[] states = b.q_2;
		for (int i = set.length; i-- > 0;)
		{
			// Example: live keys x and y with array {y}: the search finds y but gives a negative
			// result for x, so only x's slot is removed and changed becomes true.
			if ((states[i] == (byte) 0x0001) && (binarySearch(array, set[i]) < 0))
			{
				removeSlot(b, i);
				changed = true;
			}
		}
		return changed;
	}
	
	@Override
	public boolean d(Collection<?> collection)
	{
		boolean modified = false;
		// Non-Character elements, null included, are skipped rather than failing; each other one
		// goes through c(char), so a repeated element only counts the first time.
		Iterator<?> iter = collection.iterator();
		while (iter.hasNext())
		{
			Object element = iter.next();
			if (element instanceof Character)
			{
				if (c(unboxKey((Character) element)))
				{
					modified = true;
				}
			}
		}
		return modified;
	}
	
	@Override
	public boolean d(b_2 collection)
	{
		// Removing everything in itself empties the view through clear() and reports true even
		// when it was already empty, instead of iterating a collection while it shrinks.
		if (this == collection)
		{
			clear();
			return true;
		}
		boolean changed = false;
		gnu.trove.d.p iter = collection.b();
		while (iter.hasNext())
		{
			if (c(iter.a()))
			{
				changed = true;
			}
		}
		return changed;
	}
	
	@Override
	public boolean e(char[] array)
	{
		boolean changed = false;
		// Runs from the last element down; each call removes one matching key, and changed records
		// whether any call did.
		for (int i = array.length; i-- > 0;)
		{
			if (c(array[i]))
			{
				changed = true;
			}
		}
		return changed;
	}
	
	@Override
	public void clear()
	{
		clearMap(b);
	}
	
	@Override
	public boolean a(gnu.trove.g.q visitor)
	{
		// The visitor is passed as a plain Object and the slot-18 result is returned unchanged.
		return visitAll(b, visitor);
	}
	
	@Override
	public String toString()
	{
		// The opening text comes from bX$dz.y; the aM built next receives this view and the
		// buffer.
		final StringBuilder buf = new StringBuilder(bX$dz.y(""));
		visitEach(b, new aM(this, buf));
		// The StringBuilder returned by append is ignored because buf already holds the text.
		append(buf, bX$dz.y(""));
		return buildString(buf);
	}
	
	/**
	 * Resolves a call site for the helpers below: name supplies the key, sourceOpcodes the encoded
	 * target, and callSiteType the exact type the site must have. The loop body runs once, since
	 * attempt becomes 2 before any work, so the method either returns a site or, after a failure,
	 * throws BootstrapMethodError without the cause.
	 */
	private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType callSiteType,
			String sourceOpcodes)
	{
		int attempt = 0;
		while (attempt == 0)
		{
			MethodHandle target;
			try
			{
				attempt = 2;
				int firstHigh = 0;
				int firstLow = 0;
				int secondHigh = 0;
				int secondLow = 0;
				// Packs the first eight chars of name into four ints, two chars each with the
				// higher index in the upper 16 bits; e.g. 'a' then 'b' give key[0] = 0x00620061. A
				// shorter name raises an index error, which ends in BootstrapMethodError.
				int[] key = new int[4];
				char[] chars0 = name.toCharArray();
				key[0] = (chars0[1] << 16) | chars0[0];
				key[1] = (chars0[3] << 16) | chars0[2];
				key[2] = (chars0[5] << 16) | chars0[4];
				key[3] = (chars0[7] << 16) | chars0[6];
				// Decodes the packed owner, method name and descriptor of the call target.
				char[] hold = sourceOpcodes.toCharArray();
				// At every eighth char, 48 rounds (j from 0 to 0x2f) of shift-and-add mixing
				// update four accumulators with key[j % 4] + j; the accumulators carry over
				// between blocks, so each block's keystream depends on all earlier rounds.
				for (int i = 0, length = hold.length; i < length; i++)
				{
					if ((i % 8) == 0)
					{
						for (int j = 0; j <= 0x2f; j++)
						{
							firstLow += firstHigh + ((firstHigh << 6) ^ (firstHigh >> 8)) + (key[j % 4] + j);
							firstHigh += firstLow + ((firstLow << 6) ^ (firstLow >> 8)) + (key[j % 4] + j);
							secondLow += secondHigh + ((secondHigh << 6) ^ (secondHigh >> 8)) + (key[j % 4] + j);
							secondHigh += secondLow + ((secondLow << 6) ^ (secondLow >> 8)) + (key[j % 4] + j);
						}
					}
					// Within a block, positions 0 and 4 use the upper 16 bits of firstHigh and 2
					// and 6 those of secondHigh, while 1, 5 and 3, 7 use the low 16 bits of
					// firstLow and secondLow, which the char cast keeps.
					switch (i % 8)
					{
						case 0:
							hold[i] = (char) (firstHigh >> 16 ^ hold[i]);
							break;
						case 1:
							hold[i] = (char) (firstLow ^ hold[i]);
							break;
						case 2:
							hold[i] = (char) (secondHigh >> 16 ^ hold[i]);
							break;
						case 3:
							hold[i] = (char) (secondLow ^ hold[i]);
							break;
						case 4:
							hold[i] = (char) (firstHigh >> 16 ^ hold[i]);
							break;
						case 5:
							hold[i] = (char) (firstLow ^ hold[i]);
							break;
						case 6:
							hold[i] = (char) (secondHigh >> 16 ^ hold[i]);
							break;
						case 7:
							hold[i] = (char) (secondLow ^ hold[i]);
							break;
					}
				}
				// Decoded layout: hold[0] picks the lookup kind, hold[1] is the class-name length
				// n from index 2, hold[n + 2] is the method-name length m from n + 3, and the
				// descriptor fills the rest from n + m + 3; e.g. n = 5 and m = 3 put the class
				// name at 2..6, the method name at 8..10 and the descriptor from 11.
				Class<?> declaringType = Class.forName(new String(hold, 2, hold[1]));
				MethodHandle methodHandle;
				// A first char of 0xb8 selects findStatic; any other value selects findVirtual,
				// whose handle takes the receiver as its first parameter.
				switch ((int) hold[0])
				{
					case 0xb8:
						methodHandle = lookup.findStatic(declaringType, new String(hold, hold[1] + 3, hold[hold[1] + 2]),
								MethodType.fromMethodDescriptorString(
										new String(hold, hold[1] + hold[hold[1] + 2] + 3, hold.length
												- (hold[1] + hold[hold[1] + 2] + 3)),
										aL.class.getClassLoader()));
						break;
					default:
						methodHandle = lookup.findVirtual(declaringType, new String(hold, hold[1] + 3, hold[hold[1] + 2]),
								MethodType.fromMethodDescriptorString(
										new String(hold, hold[1] + hold[hold[1] + 2] + 3, hold.length
												- (hold[1] + hold[hold[1] + 2] + 3)),
										aL.class.getClassLoader()));
						break;
				}
				// asType adapts the target to callSiteType, whose parameters here are mostly
				// Object, so needed argument types are cast at call time; an impossible conversion
				// throws and ends in BootstrapMethodError.
				target = methodHandle.asType(callSiteType);
			}
			catch (Exception failure)
			{
				// The attempt marker is already set, so the loop ends here.
				continue;
			}
			// A ConstantCallSite keeps its target for good, so the cached entry never needs
			// relinking.
			return new ConstantCallSite(target);
		}
		throw new BootstrapMethodError();
	}
	/**
	 * Like every helper below, resolves its call site once into its own cell, slot 0 here, and
	 * reuses it; a LinkageError during resolution is cached too, so each later call rethrows that
	 * error instead of retrying.
	 */
	private static char firstChar(Object owner) {
		CallLinkage linked = CallLinkage.cells.get(0);
			if (linked == null) {
				try {
					// The arguments mirror bootstrapCallSite's parameters after the handle; two
					// threads may both resolve, but keep stores only the first result and both
					// return it.
					linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charFromObjectType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(0, null, failure);
				}
			}
			try {
				// invokeExact needs the call's static type, here (Object)char from the argument
				// and cast, to equal the target type exactly, which site has already checked.
				return (char) ((CallSite) linked.get()).getTarget().invokeExact(owner);
			} catch (Throwable unexpected) {
				// pass rethrows whatever the target threw, checked exceptions included, unchanged;
				// writing throw pass(...) lets the compiler see the path ends.
				throw CallLinkage.pass(unexpected);
			}
	}
	/**
	 * Cell 1 holds the bootstrap method handle itself rather than a call site, and every helper's
	 * resolution goes through it.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage linked = CallLinkage.cells.get(1);
			if (linked == null) {
				try {
					// Looks up a static method of aL with bootstrapType's signature, which is
					// bootstrapCallSite's; a reflective failure is turned into a LinkageError by
					// CallLinkage.failure so it can be cached.
					linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(aL.class, "", bootstrapType()), null);
				} catch (ReflectiveOperationException failure) {
					linked = CallLinkage.keep(1, null, CallLinkage.failure(failure));
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(1, null, failure);
				}
			}
		return (MethodHandle) linked.get();
	}
	private static MethodType bootstrapType() {
		Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, params);
	}
	private static MethodType charFromObjectType() {
		Class<?>[] params = {Object.class};
		return MethodType.methodType(char.class, params);
	}
	/**
	 * Slot 2, int from Object; size returns the result unchanged.
	 */
	private static int size(Object owner) {
		CallLinkage linked = CallLinkage.cells.get(2);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(2, null, failure);
				}
			}
			try {
				return (int) ((CallSite) linked.get()).getTarget().invokeExact(owner);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static MethodType intFromObjectType() {
		Class<?>[] params = {Object.class};
		return MethodType.methodType(int.class, params);
	}
	/**
	 * Slot 3 has the same type as slot 2 but its own cell; isEmpty relies on it.
	 */
	private static int count(Object owner) {
		CallLinkage linked = CallLinkage.cells.get(3);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(3, null, failure);
				}
			}
			try {
				return (int) ((CallSite) linked.get()).getTarget().invokeExact(owner);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	/**
	 * Slots 4, 9, 10 and 11 share booleanFromObjectCharType but keep separate cells, used by
	 * a(char), a(Collection), a(b_2) and b(char[]) in that order.
	 */
	private static boolean containsKey(Object owner, char key) {
		CallLinkage linked = CallLinkage.cells.get(4);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectCharType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(4, null, failure);
				}
			}
			try {
				return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(owner, key);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static MethodType booleanFromObjectCharType() {
		Class<?>[] params = {Object.class, char.class};
		return MethodType.methodType(boolean.class, params);
	}
	private static char[] toCharArray(Object owner) {
		CallLinkage linked = CallLinkage.cells.get(5);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charArrayFromObjectType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(5, null, failure);
				}
			}
			try {
				return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(owner);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static MethodType charArrayFromObjectType() {
		Class<?>[] params = {Object.class};
		return MethodType.methodType(char[].class, params);
	}
	/**
	 * The destination array is passed along as given, and whatever array the target returns is
	 * handed back.
	 */
	private static char[] toArray(Object owner, char[] dest) {
		CallLinkage linked = CallLinkage.cells.get(6);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charArrayFromObjectArrayType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(6, null, failure);
				}
			}
			try {
				return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(owner, dest);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static MethodType charArrayFromObjectArrayType() {
		Class<?>[] params = {Object.class, char[].class};
		return MethodType.methodType(char[].class, params);
	}
	/**
	 * The invokeExact below is a statement call, so its static return type is void, matching
	 * voidFromObjectIntType.
	 */
	private static void removeAt(Object owner, int index) {
		CallLinkage linked = CallLinkage.cells.get(7);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectIntType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(7, null, failure);
				}
			}
			try {
				((CallSite) linked.get()).getTarget().invokeExact(owner, index);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static MethodType voidFromObjectIntType() {
		Class<?>[] params = {Object.class, int.class};
		return MethodType.methodType(void.class, params);
	}
	/**
	 * Slot 8, used by a(Collection) to turn each Character into a char; slot 16 does the same for
	 * d(Collection).
	 */
	private static char unbox(Object owner) {
		CallLinkage linked = CallLinkage.cells.get(8);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charFromObjectType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(8, null, failure);
				}
			}
			try {
				return (char) ((CallSite) linked.get()).getTarget().invokeExact(owner);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static boolean containsBoxed(Object owner, char key) {
		CallLinkage linked = CallLinkage.cells.get(9);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectCharType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(9, null, failure);
				}
			}
			try {
				return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(owner, key);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static boolean containsIn(Object owner, char key) {
		CallLinkage linked = CallLinkage.cells.get(10);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectCharType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(10, null, failure);
				}
			}
			try {
				return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(owner, key);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static boolean containsAt(Object owner, char key) {
		CallLinkage linked = CallLinkage.cells.get(11);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectCharType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(11, null, failure);
				}
			}
			try {
				return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(owner, key);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	/**
	 * Slot 12 yields the Character that c(Collection) passes to contains.
	 */
	private static Character box(char value) {
		CallLinkage linked = CallLinkage.cells.get(12);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", characterFromCharType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(12, null, failure);
				}
			}
			try {
				return (Character) ((CallSite) linked.get()).getTarget().invokeExact(value);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static MethodType characterFromCharType() {
		Class<?>[] params = {char.class};
		return MethodType.methodType(Character.class, params);
	}
	/**
	 * Slot 13 receives the caller's array itself.
	 */
	private static void sort(char[] array) {
		CallLinkage linked = CallLinkage.cells.get(13);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromCharArrayType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(13, null, failure);
				}
			}
			try {
				((CallSite) linked.get()).getTarget().invokeExact(array);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static MethodType voidFromCharArrayType() {
		Class<?>[] params = {char[].class};
		return MethodType.methodType(void.class, params);
	}
	/**
	 * Slot 14; d(char[]) treats a negative result as not present.
	 */
	private static int binarySearch(char[] array, char key) {
		CallLinkage linked = CallLinkage.cells.get(14);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromCharArrayCharType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(14, null, failure);
				}
			}
			try {
				return (int) ((CallSite) linked.get()).getTarget().invokeExact(array, key);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static MethodType intFromCharArrayCharType() {
		Class<?>[] params = {char[].class, char.class};
		return MethodType.methodType(int.class, params);
	}
	/**
	 * Slot 15 takes a slot index like removeAt but has its own cell; d(char[]) uses it.
	 */
	private static void removeSlot(Object owner, int index) {
		CallLinkage linked = CallLinkage.cells.get(15);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectIntType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(15, null, failure);
				}
			}
			try {
				((CallSite) linked.get()).getTarget().invokeExact(owner, index);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static char unboxKey(Object owner) {
		CallLinkage linked = CallLinkage.cells.get(16);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charFromObjectType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(16, null, failure);
				}
			}
			try {
				return (char) ((CallSite) linked.get()).getTarget().invokeExact(owner);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static void clearMap(Object owner) {
		CallLinkage linked = CallLinkage.cells.get(17);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(17, null, failure);
				}
			}
			try {
				((CallSite) linked.get()).getTarget().invokeExact(owner);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static MethodType voidFromObjectType() {
		Class<?>[] params = {Object.class};
		return MethodType.methodType(void.class, params);
	}
	/**
	 * Slots 18 and 19 both take the map and a procedure as Object and return boolean;
	 * a(gnu.trove.g.q) returns slot 18's result, while toString discards slot 19's.
	 */
	private static boolean visitAll(Object owner, Object procedure) {
		CallLinkage linked = CallLinkage.cells.get(18);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectsType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(18, null, failure);
				}
			}
			try {
				return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(owner, procedure);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static MethodType booleanFromObjectsType() {
		Class<?>[] params = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, params);
	}
	private static boolean visitEach(Object owner, Object procedure) {
		CallLinkage linked = CallLinkage.cells.get(19);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectsType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(19, null, failure);
				}
			}
			try {
				return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(owner, procedure);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	/**
	 * Slot 20 returns StringBuilder as its static type to match stringBuilderFromObjectsType.
	 */
	private static StringBuilder append(Object owner, Object text) {
		CallLinkage linked = CallLinkage.cells.get(20);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderFromObjectsType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(20, null, failure);
				}
			}
			try {
				return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(owner, text);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static MethodType stringBuilderFromObjectsType() {
		Class<?>[] params = {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, params);
	}
	/**
	 * Slot 21, the last of the 22 cells.
	 */
	private static String buildString(Object owner) {
		CallLinkage linked = CallLinkage.cells.get(21);
			if (linked == null) {
				try {
					linked = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""),
					null);
				} catch (LinkageError failure) {
					linked = CallLinkage.keep(21, null, failure);
				}
			}
			try {
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(owner);
			} catch (Throwable unexpected) {
				throw CallLinkage.pass(unexpected);
			}
	}
	private static MethodType stringFromObjectType() {
		Class<?>[] params = {Object.class};
		return MethodType.methodType(String.class, params);
	}
	/**
	 * Holds one resolution result: a call site (a method handle for cell 1) or the LinkageError it
	 * failed with; once a cell is set it is never replaced.
	 */
	private static final class CallLinkage
	{
		/**
		 * Indexed 0 to 21 by the helpers above; a null cell means not yet resolved.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(22);
		final Object callSite;
		/**
		 * Non-null only for a failed resolution, in which case get() throws it.
		 */
		final LinkageError failure;
	
		CallLinkage(Object callSite, LinkageError failure)
		{
			this.callSite = callSite;
			this.failure = failure;
		}
	
		/**
		 * Publish a single resolution result into the shared cell table.
		 */
		static CallLinkage keep(int cellIndex, Object callSite, LinkageError failure)
		{
			// compareAndSet installs only into an empty cell, so when threads race the loser's
			// result is dropped and the read below returns the winner's.
			cells.compareAndSet(cellIndex, null, new CallLinkage(callSite, failure));
			return cells.get(cellIndex);
		}
	
		/**
		 * Return the resolved value or rethrow the linkage failure.
		 */
		Object get()
		{
			// The same error instance is thrown on each call, so its stack trace is that of the
			// first failure.
			if (failure != null)
				throw failure;
			return callSite;
		}
	
		/**
		 * Resolve a call site through its bootstrap method and accept only a
		 * call site whose target has exactly the requested type.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				// arguments[2] is the MethodType the caller expects, coming after the lookup and
				// the name.
				Object callSite = bootstrap.invokeWithArguments(arguments);
				if (!(callSite instanceof CallSite))
					throw new ClassCastException();
				// Matching arguments[2] exactly is what lets the helpers' invokeExact accept the
				// target.
				if (!((CallSite) callSite).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return callSite;
			}
			catch (Error error)
			{
				// Errors, BootstrapMethodError included, pass through as they are; any other
				// throwable is wrapped.
				throw error;
			}
			catch (Throwable throwable)
			{
				throw new BootstrapMethodError(throwable);
			}
		}
	
		/**
		 * Resolve a dynamic constant through its bootstrap method.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				// Only a bootstrap with at least two parameters and a Lookup first is accepted.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// Passing the bootstrap result through an identity handle for the class in
				// arguments[2] with invoke converts or casts it to that type, so a mismatched
				// value fails here and is wrapped.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable throwable)
			{
				throw new BootstrapMethodError(throwable);
			}
		}
	
		/**
		 * Convert a reflective lookup failure into the matching linkage error.
		 */
		static LinkageError failure(ReflectiveOperationException resolver)
		{
			// A LinkageError cause is returned as it is; otherwise IncompatibleClassChangeError is
			// the default, replaced when the exception type matches, e.g. NoSuchMethodException
			// gives NoSuchMethodError with the same message.
			if (resolver.getCause() instanceof LinkageError)
				return (LinkageError) resolver.getCause();
			LinkageError linkage = new IncompatibleClassChangeError(resolver.getMessage());
			if (resolver instanceof IllegalAccessException)
				linkage = new IllegalAccessError(resolver.getMessage());
			if (resolver instanceof NoSuchMethodException)
				linkage = new NoSuchMethodError(resolver.getMessage());
			if (resolver instanceof NoSuchFieldException)
				linkage = new NoSuchFieldError(resolver.getMessage());
			// The new error's cause is the exception's own cause when it has one, else the
			// exception itself.
			linkage.initCause(resolver.getCause() == null ? resolver : resolver.getCause());
			return linkage;
		}
	
		/**
		 * T is inferred at each call and the cast is erased, so the throwable leaves unchanged and
		 * unwrapped even when checked; the declared RuntimeException is never actually returned.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
		{
			throw (T) throwable;
		}
	}

}

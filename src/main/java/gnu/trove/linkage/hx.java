/*
 * A read-and-remove view of long values held in the object b, exposed through the TLongCollection
 * interface; every add operation throws UnsupportedOperationException. Most queries reach b
 * through private static helpers. On first use, each helper builds a call site from the bootstrap
 * method Ti. It then caches that call site, or the LinkageError raised while building it, in its
 * own slot of Linkedlist.cells and calls the target with invokeExact. remove and retainAll(long[])
 * scan b's v and q_2 arrays directly and use helpers only to drop a matching slot. Changes made
 * through this view act on b itself.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.hy;
import gnu.trove.f.b.hw;
import gnu.trove.f.b.hq;
import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.procedure.TLongProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Adapts the object b to TLongCollection without holding any state of its own, so two views over
 * the same b see each other's removals.
 */
public class hx implements TLongCollection
{
	/**
	 * Backing object for every operation. remove and retainAll(long[]) read its v and q_2 arrays
	 * directly, and the static helpers receive it as their first argument.
	 */
	final hq	b;

	/**
	 * Keeps the reference it is given, so any removal through this view changes recv.
	 */
	public hx(hq recv)
	{
		this.b = recv;
	}

	@Override
	public TLongIterator iterator()
	{
		// Passes b as both constructor arguments. retainAll(Collection) and
		// retainAll(TLongCollection) rely on this iterator's remove to drop values.
		return new hw(b, b);
	}

	@Override
	public long getNoEntryValue()
	{
		return noEntryValueOf(b);
	}

	@Override
	public int size()
	{
		return sizeOf(b);
	}

	@Override
	public boolean isEmpty()
	{
		// True exactly when the helper returns 0; any other int, such as 3, gives false.
		return 0 == isEmptyOf(b);
	}

	@Override
	public boolean contains(long entry)
	{
		return containsOf(b, entry);
	}

	@Override
	public long[] toArray()
	{
		return toArrayOf(b);
	}

	@Override
	public long[] toArray(long[] dest)
	{
		return toArrayInto(b, dest);
	}

	@Override
	public boolean add(long entry)
	{
		// Adding is refused. This view only reads values and removes them.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(long entry)
	{
		// Reads both arrays once, so the scan uses the array objects b held at the start of the
		// call.
		long[]	keys = b.v;
		byte[]	status = b.q_2;

		// Slots are checked from the highest index down to 0. With a length of 8, mask takes the
		// values 7, 6, … 0 inside the loop.
		int	mask = keys.length;

		while (mask-- > 0)
		{
			// A slot whose status byte is 0 or 2 is skipped even if its v value equals entry. Only
			// slots with another status are compared.
			if (status[mask] != 0 && status[mask] != 2)
			{
				if (entry == (keys[mask]))
				{
					// Only the first match found in this downward scan is removed, and the method
					// returns at once; later duplicates stay.
					removeAt(b, mask);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> collection)
	{
		// An empty collection gives true. The first element that is not a Long, including null,
		// ends the check with false.
		for (Object element : collection)
		{
			if (element instanceof Long)
			{
				long key = unboxLong((Long) element);

				if (!containsKey(b, key))
					return false;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean containsAll(TLongCollection collection)
	{
		// Draws values from the argument's own iterator. The first value that containsEntry
		// rejects returns false, and an empty collection gives true.
		for (TLongIterator iter = collection.iterator(); iter.hasNext();)
		{
			if (!containsEntry(b, iter.next()))
				return false;
		}
		return true;
	}

	@Override
	public boolean containsAll(long[] array)
	{
		// An empty array gives true. Otherwise each element must pass containsElement.
		for (long elem : array)
		{
			if (!containsElement(b, elem))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends Long> collection)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(TLongCollection collection)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(long[] array)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> collection)
	{
		boolean modified = false;

		// Boxes each value through boxLong because a plain Collection can only be asked about
		// objects. A value that is missing is removed through the iterator so the walk stays
		// valid.
		for (TLongIterator iter = iterator(); iter.hasNext();)
		{
			if (!collection.contains(boxLong(iter.next())))
			{
				iter.remove();
				modified = true;
			}
		}

		return modified;
	}

	@Override
	public boolean retainAll(TLongCollection collection)
	{
		// Retaining everything in itself changes nothing, so it returns false without iterating.
		if (this == collection)
		{
			return false;
		}
		boolean modified = false;
		for (TLongIterator iter = this.iterator(); iter.hasNext();)
		{
			if (!collection.contains(iter.next()))
			{
				iter.remove();
				modified = true;
			}
		}

		return modified;
	}

	@Override
	public boolean retainAll(long[] array)
	{
		boolean modified = false;
		// The caller's array is passed to sortArray before any binarySearch call, and any
		// reordering it makes is visible to the caller afterwards.
		sortArray(array);

		long[] keys = b.v;
		byte[] mStates = b.q_2;

		// Walks the slots from the last index down. Only slots whose status byte is exactly 1 are
		// tested.
		int lastElement = keys.length;
		while (lastElement-- > 0)
		{
			if (mStates[lastElement] == 1)
			{
				// A negative binarySearch result counts as absent. For array {3, 9} and a slot
				// value of 5, the result is negative, so that slot is removed.
				if (binarySearch(array, keys[lastElement]) < 0)
				{
					removeEntry(b, lastElement);
					modified = true;
				}
			}
		}
		return modified;
	}

	@Override
	public boolean removeAll(Collection<?> collection)
	{
		boolean modified = false;

		// Elements that are not Long are skipped rather than rejected, unlike in
		// containsAll(Collection). Each Long is removed through remove(long), one slot per
		// element.
		for (Object element : collection)
		{
			if (element instanceof Long)
			{
				long key = unboxLongValue((Long) element);

				if (this.remove(key))
					modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean removeAll(TLongCollection collection)
	{
		// Removing itself empties the view through clear and returns true, even when it was
		// already empty.
		if (this == collection) {
			clear();
			return true;
		}

		boolean changed = false;

		for (TLongIterator iter = collection.iterator(); iter.hasNext();)
		{
			if (remove(iter.next()))
			{
				changed = true;
			}
		}

		return changed;
	}

	@Override
	public boolean removeAll(long[] array)
	{
		boolean modified = false;
		// Walks the array from its end. A value listed twice is removed again on its second visit
		// if another matching slot remains.
		int index = array.length;
		while (index-- > 0)
		{
			if (remove(array[index]))
			{
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public void clear()
	{
		clearOf(b);
	}

	@Override
	public boolean forEach(TLongProcedure procedure)
	{
		return forEachOf(b, procedure);
	}

	@Override
	public String toString()
	{
		// The text placed before and after the entries comes from bX$dz.y. Entries are written
		// between those two pieces by the hy procedure, which gets this view and the shared
		// buffer.
		StringBuilder buf = new StringBuilder(bX$dz.y(""));

		// The boolean that forEachEntry returns is not used.
		forEachEntry(b, new hy(this, buf));

		appendOf(buf, bX$dz.y(""));

		return toStringOf(buf);
	}

	/**
	 * Bootstrap that turns the encoded check string into a ConstantCallSite. The first eight
	 * characters of name form the key, the XOR pass yields the owner class, method name and
	 * descriptor, and a static or virtual handle is looked up from caller and adapted to type.
	 */
	private static Object Ti(MethodHandles.Lookup caller, String name, MethodType type, String check)
	{
		// done is set to 2 before any work in the try block, so the loop body runs only once. An
		// exception goes through continue, which fails the loop test and reaches the
		// BootstrapMethodError below; that error is thrown without a cause.
		int done = 0;
		Exception failure = null;
		while (done == 0)
		{
			MethodHandle handle;
			try
			{
				done = 2;
				int a = 0;
				int b = 0;
				int c = 0;
				int d = 0;
				int[] key = new int[4];
				char[] nameChars = name.toCharArray();
				// Each key word packs two chars, the odd-indexed one in the high 16 bits. A name
				// shorter than eight chars throws here and ends in BootstrapMethodError.
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char[] chars = check.toCharArray();
				int length = chars.length;
				for (int index = 0; index < length; index++)
				{
					// the key stream is mixed again before every block of eight characters
					if (index % 8 == 0)
					{
						// 48 rounds update the four accumulators, and each round adds key[round %
						// 4] plus the round number. Because a to d carry over from one block to
						// the next, each block of eight chars is XORed with fresh values.
						for (int round = 0; round <= 47; round++)
						{
							b += a + (a << 6 ^ a >> 8) + (key[round % 4] + round);
							a += b + (b << 6 ^ b >> 8) + (key[round % 4] + round);
							d += c + (c << 6 ^ c >> 8) + (key[round % 4] + round);
							c += d + (d << 6 ^ d >> 8) + (key[round % 4] + round);
						}
					}
					// Even positions take the high half of a or c (shifted right 16), and odd
					// positions take the low bits of b or d. Casting to char keeps only 16 bits of
					// each XOR.
					switch (index % 8)
					{
						case 0:
							chars[index] = (char) (a >> 16 ^ chars[index]);
							break;
						case 1:
							chars[index] = (char) (b ^ chars[index]);
							break;
						case 2:
							chars[index] = (char) (c >> 16 ^ chars[index]);
							break;
						case 3:
							chars[index] = (char) (d ^ chars[index]);
							break;
						case 4:
							chars[index] = (char) (a >> 16 ^ chars[index]);
							break;
						case 5:
							chars[index] = (char) (b ^ chars[index]);
							break;
						case 6:
							chars[index] = (char) (c >> 16 ^ chars[index]);
							break;
						case 7:
							chars[index] = (char) (d ^ chars[index]);
							break;
						default:
							break;
					}
				}
				// decoded layout: kind, owner length, owner, method name length, method name, descriptor
				Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle result;
				if (chars[0] == '\u00b8') /* invokestatic */
				{
					// Example: if chars[1] is 5, the owner is chars 2 to 6 and the name length
					// sits at chars[7]. If that length is 4, the name is chars 8 to 11 and the
					// descriptor runs from char 12 to the end.
					result = caller.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
									chars.length - (chars[1] + chars[chars[1] + 2] + 3)), hx.class.getClassLoader()));
				}
				else
				{
					result = caller.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
									chars.length - (chars[1] + chars[chars[1] + 2] + 3)), hx.class.getClassLoader()));
				}
				// asType adapts the found handle to the type the call site was asked for. A
				// mismatch it cannot convert throws and ends in BootstrapMethodError.
				handle = result.asType(type);
			}
			catch (Exception e)
			{
				failure = e;
				continue;
			}
			// A ConstantCallSite fixes the target, so the cached call sites in Linkedlist.cells
			// never relink.
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Every helper below follows this same shape. It reads its slot, links once on a miss, stores
	 * the call site or the LinkageError through keep, then calls the target with invokeExact.
	 */
	private static long noEntryValueOf(Object v)
	{
		// Slot 0 holds the call site for this helper. A null slot means no link has been tried
		// yet.
		Linkedlist linked = Linkedlist.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(0,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor1(), ""),
						null);
			}
			catch (LinkageError error)
			{
				// A failed link is cached as well, so every later call rethrows the same
				// LinkageError from get without trying to link again.
				linked = Linkedlist.keep(0, null, error);
			}
		}
		try
		{
			// invokeExact requires the cast to long and the Object argument to match descriptor1
			// exactly. Changing either one throws WrongMethodTypeException.
			return (long) ((CallSite) linked.get()).getTarget().invokeExact(v);
		}
		catch (Throwable thrown)
		{
			// pass rethrows the original Throwable unchanged, checked ones included. The throw
			// keyword only satisfies the compiler.
			throw Linkedlist.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches the handle to the bootstrap method in hx with the descriptor0 shape. Every
	 * helper passes that handle to Linkedlist.site.
	 */
	private static MethodHandle bootLinkSet()
	{
		Linkedlist linked = Linkedlist.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(1, MethodHandles.lookup().findStatic(hx.class, "", descriptor0()), null);
			}
			catch (ReflectiveOperationException error)
			{
				// A reflective failure is turned into the matching LinkageError before it is
				// cached, so get can throw it without a checked exception.
				linked = Linkedlist.keep(1, null, Linkedlist.failure(error));
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Shape of Ti: (Lookup, String, MethodType, String) returning Object.
	 */
	private static MethodType descriptor0()
	{
		Class<?>[] p = new Class<?>[] {
			MethodHandles.Lookup.class
		,	String.class
		,	MethodType.class
		,	String.class
		};
		return MethodType.methodType(Object.class, p);
	}

	private static MethodType descriptor1()
	{
		Class<?>[] p = new Class<?>[] {
			Object.class
		};
		return MethodType.methodType(long.class, p);
	}

	/**
	 * Slot 2. It shares descriptor2, (Object) returning int, with isEmptyOf in slot 3.
	 */
	private static int sizeOf(Object v)
	{
		Linkedlist linked = Linkedlist.cells.get(2);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(2,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor2(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(2, null, error);
			}
		}
		try
		{
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(v);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static MethodType descriptor2()
	{
		Class<?>[] p = new Class<?>[] {
			Object.class
		};
		return MethodType.methodType(int.class, p);
	}

	private static int isEmptyOf(Object v)
	{
		Linkedlist linked = Linkedlist.cells.get(3);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(3,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor2(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(3, null, error);
			}
		}
		try
		{
			// The raw int result goes to isEmpty, which tests it against 0.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(v);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static boolean containsOf(Object v, long p0)
	{
		Linkedlist linked = Linkedlist.cells.get(4);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(4,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor3(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(4, null, error);
			}
		}
		try
		{
			// Slot 4 uses descriptor3, (Object, long) returning boolean. Slots 9, 10 and 11 use
			// the same shape.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(v, p0);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static MethodType descriptor3()
	{
		Class<?>[] p = new Class<?>[] {
			Object.class
		,	long.class
		};
		return MethodType.methodType(boolean.class, p);
	}

	private static long[] toArrayOf(Object v)
	{
		Linkedlist linked = Linkedlist.cells.get(5);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(5,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor4(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(5, null, error);
			}
		}
		try
		{
			return (long[]) ((CallSite) linked.get()).getTarget().invokeExact(v);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static MethodType descriptor4()
	{
		Class<?>[] p = new Class<?>[] {
			Object.class
		};
		return MethodType.methodType(long[].class, p);
	}

	private static long[] toArrayInto(Object v, long[] dest)
	{
		Linkedlist linked = Linkedlist.cells.get(6);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(6,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor5(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(6, null, error);
			}
		}
		try
		{
			// The dest array is passed on untouched. Whether the result is dest itself depends on
			// the linked target.
			return (long[]) ((CallSite) linked.get()).getTarget().invokeExact(v, dest);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static MethodType descriptor5()
	{
		Class<?>[] p = new Class<?>[] {
			Object.class
		,	long[].class
		};
		return MethodType.methodType(long[].class, p);
	}

	/**
	 * Slot 7, shape (Object, int) returning void. It is called from remove with the index of the
	 * matching slot.
	 */
	private static void removeAt(Object v, int index)
	{
		Linkedlist linked = Linkedlist.cells.get(7);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(7,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor6(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(7, null, error);
			}
		}
		try
		{
			((CallSite) linked.get()).getTarget().invokeExact(v, index);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static MethodType descriptor6()
	{
		Class<?>[] p = new Class<?>[] {
			Object.class
		,	int.class
		};
		return MethodType.methodType(void.class, p);
	}

	private static long unboxLong(Object v)
	{
		Linkedlist linked = Linkedlist.cells.get(8);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(8,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor1(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(8, null, error);
			}
		}
		try
		{
			return (long) ((CallSite) linked.get()).getTarget().invokeExact(v);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	/**
	 * Slot 9, used by containsAll(Collection) after unboxing each Long.
	 */
	private static boolean containsKey(Object v, long p0)
	{
		Linkedlist linked = Linkedlist.cells.get(9);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(9,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor3(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(9, null, error);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(v, p0);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static boolean containsEntry(Object v, long entry)
	{
		Linkedlist linked = Linkedlist.cells.get(10);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(10,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor3(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(10, null, error);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(v, entry);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static boolean containsElement(Object v, long entry)
	{
		Linkedlist linked = Linkedlist.cells.get(11);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(11,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor3(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(11, null, error);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(v, entry);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static Long boxLong(long v)
	{
		Linkedlist linked = Linkedlist.cells.get(12);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(12,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor7(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(12, null, error);
			}
		}
		try
		{
			return (Long) ((CallSite) linked.get()).getTarget().invokeExact(v);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static MethodType descriptor7()
	{
		Class<?>[] p = new Class<?>[] {
			long.class
		};
		return MethodType.methodType(Long.class, p);
	}

	private static void sortArray(long[] array)
	{
		Linkedlist linked = Linkedlist.cells.get(13);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(13,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor8(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(13, null, error);
			}
		}
		try
		{
			((CallSite) linked.get()).getTarget().invokeExact(array);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static MethodType descriptor8()
	{
		Class<?>[] p = new Class<?>[] {
			long[].class
		};
		return MethodType.methodType(void.class, p);
	}

	/**
	 * Slot 14, shape (long[], long) returning int. retainAll(long[]) treats a negative result as
	 * not found.
	 */
	private static int binarySearch(long[] arr, long key)
	{
		Linkedlist linked = Linkedlist.cells.get(14);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(14,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor9(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(14, null, error);
			}
		}
		try
		{
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(arr, key);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static MethodType descriptor9()
	{
		Class<?>[] p = new Class<?>[] {
			long[].class
		,	long.class
		};
		return MethodType.methodType(int.class, p);
	}

	/**
	 * Slot 15 has the same shape as removeAt but a separate cache entry. retainAll(long[]) calls
	 * it for each slot it drops.
	 */
	private static void removeEntry(Object v, int mask)
	{
		Linkedlist linked = Linkedlist.cells.get(15);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(15,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor6(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(15, null, error);
			}
		}
		try
		{
			((CallSite) linked.get()).getTarget().invokeExact(v, mask);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static long unboxLongValue(Object v)
	{
		Linkedlist linked = Linkedlist.cells.get(16);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(16,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor1(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(16, null, error);
			}
		}
		try
		{
			return (long) ((CallSite) linked.get()).getTarget().invokeExact(v);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static void clearOf(Object v)
	{
		Linkedlist linked = Linkedlist.cells.get(17);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(17,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor10(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(17, null, error);
			}
		}
		try
		{
			((CallSite) linked.get()).getTarget().invokeExact(v);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static MethodType descriptor10()
	{
		Class<?>[] p = new Class<?>[] {
			Object.class
		};
		return MethodType.methodType(void.class, p);
	}

	/**
	 * The procedure travels as Object because descriptor11 types both arguments as Object. Slot
	 * 19, used by toString, has the same shape.
	 */
	private static boolean forEachOf(Object v, Object p0)
	{
		Linkedlist linked = Linkedlist.cells.get(18);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(18,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor11(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(18, null, error);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(v, p0);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static MethodType descriptor11()
	{
		Class<?>[] p = new Class<?>[] {
			Object.class
		,	Object.class
		};
		return MethodType.methodType(boolean.class, p);
	}

	private static boolean forEachEntry(Object v, Object p0)
	{
		Linkedlist linked = Linkedlist.cells.get(19);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(19,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor11(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(19, null, error);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(v, p0);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	/**
	 * Slot 20, shape (Object, Object) returning StringBuilder. toString discards the returned
	 * builder and keeps using buf.
	 */
	private static StringBuilder appendOf(Object v, Object p0)
	{
		Linkedlist linked = Linkedlist.cells.get(20);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(20,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor12(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(20, null, error);
			}
		}
		try
		{
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(v, p0);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static MethodType descriptor12()
	{
		Class<?>[] p = new Class<?>[] {
			Object.class
		,	Object.class
		};
		return MethodType.methodType(StringBuilder.class, p);
	}

	private static String toStringOf(Object v)
	{
		Linkedlist linked = Linkedlist.cells.get(21);
		if (linked == null)
		{
			try
			{
				linked = Linkedlist.keep(21,
						Linkedlist.site(bootLinkSet(), MethodHandles.lookup(), "", descriptor13(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkedlist.keep(21, null, error);
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(v);
		}
		catch (Throwable thrown)
		{
			throw Linkedlist.pass(thrown);
		}
	}

	private static MethodType descriptor13()
	{
		Class<?>[] p = new Class<?>[] {
			Object.class
		};
		return MethodType.methodType(String.class, p);
	}

	/**
	 * Per-slot cache entry that holds either a linked value or the LinkageError raised while
	 * linking it, along with the static helpers that fill and read the slots.
	 */
	private static final class Linkedlist
	{
		/**
		 * 22 slots, indexes 0 to 21, one per helper plus slot 1 for the bootstrap handle. A new
		 * helper needs a new index below this size.
		 */
		static final AtomicReferenceArray<Linkedlist>	cells = new AtomicReferenceArray<>(22);
		final Object		value;
		final LinkageError	error;

		Linkedlist(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkedlist keep(int cell, Object value, LinkageError error)
		{
			// compareAndSet lets only the first entry stored in a slot win. A thread that loses
			// the race gets the stored entry back, so every caller ends up with the same call site
			// or error.
			cells.compareAndSet(cell, null, new Linkedlist(value, error));
			return cells.get(cell);
		}

		Object get()
		{
			// Entries holding an error rethrow that same LinkageError object on each call.
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type, extra), so arguments[2] must be the
		 * expected MethodType.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				// The target type must equal the requested MethodType exactly, because the helpers
				// use invokeExact with a fixed cast.
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			}
			catch (Error e)
			{
				// Errors, including LinkageError, pass through unchanged so the helpers can cache
				// them. Other throwables are wrapped in BootstrapMethodError.
				throw e;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Runs a bootstrap whose result is a value rather than a call site, then passes that value
		 * through an identity handle of the class given in arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				// A bootstrap with fewer than two parameters, or whose first parameter is not a
				// Lookup, is refused before it is invoked.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
		 * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
		 * their Error types, and anything else becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e)
		{
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError t = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				t = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				t = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				t = new NoSuchFieldError(e.getMessage());
			// The new error's cause is the original cause when there is one, and otherwise the
			// reflective exception itself.
			t.initCause(e.getCause() == null ? e : e.getCause());
			return t;
		}

		/**
		 * Rethrows any Throwable through an unchecked cast to T, so checked exceptions pass
		 * without wrapping. It never returns, and its RuntimeException type lets callers write
		 * throw pass(e).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T
		{
			throw (T) e;
		}
	}
}

/*
 * Presents the double values of a map object `s` as a TDoubleCollection: it reads and removes
 * entries in that map, and every add operation throws UnsupportedOperationException. Loops over
 * slots read two parallel arrays of the map directly: `map.s` holds the values and `map.d` holds a
 * per-slot marker. Other work goes to private static helpers. Each helper links a call site once
 * through `bootstrapCallSite`, caches the result in one of the 21 cells of `CallSiteLinker.cells`
 * (indices 0 to 20), and then calls the linked target with `invokeExact`. A cached linkage failure
 * is thrown again on every later call to the same helper.
 */
package gnu.trove.f.a;

import gnu.trove.TDoubleCollection;
import gnu.trove.iterator.TDoubleIterator;
import gnu.trove.procedure.TDoubleProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import gnu.trove.c.a.aa;

/**
 * The view holds no state of its own, so any change made through the map shows up here and any
 * removal made here changes the map.
 */
class x implements TDoubleCollection
{
	/**
	 * The backing map, read on each call and never replaced. Its fields `s` (values), `d` (slot
	 * markers) and `t` (no-entry value) are used directly.
	 */
	final s map;

	x(s map)
	{
		this.map = map;
	}

	@Override
	public TDoubleIterator iterator()
	{
		// `retainAll(Collection)` and `retainAll(TDoubleCollection)` depend on this iterator's
		// `remove` to drop entries while they walk.
		return new z(this);
	}

	@Override
	public double getNoEntryValue()
	{
		return map.t;
	}

	@Override
	public int size()
	{
		return sizeOf(map);
	}

	@Override
	public boolean isEmpty()
	{
		// Returns true exactly when the cell-2 target gives 0 for the map.
		return 0 == emptyOf(map);
	}

	@Override
	public boolean contains(double val)
	{
		return contains(map, val);
	}

	@Override
	public double[] toArray()
	{
		return valuesOf(map);
	}

	@Override
	public double[] toArray(double[] dest)
	{
		return copyInto(map, dest);
	}

	@Override
	public boolean add(double val)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(double val)
	{
		// Local copies of both arrays keep the loop's array lengths and indices tied to the arrays
		// read at the start.
		double[] values = map.s;
		Object[] set = map.d;

		// The scan runs from the last slot down to slot 0 and removes only the first match it
		// finds. When a value is stored in several slots, one call removes the copy at the highest
		// index.
		for (int i = values.length; i-- > 0;)
		{
			// A slot counts as occupied only when its marker is neither `aa.p_2` nor `aa.e`. The
			// test uses primitive `==`, so NaN never matches and -0.0 matches 0.0.
			if (((set[i] != aa.p_2) && (set[i] != aa.e)) && (val == values[i]))
			{
				removeAt(map, i);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> collection)
	{
		for (Iterator<?> iter = collection.iterator(); iter.hasNext();)
		{
			Object element = iter.next();

			// Any element that is not a Double ends the check with false. An empty collection
			// passes and returns true.
			if (element instanceof Double)
			{
				double ele = unboxDouble((Double) element);

				if (!hasValue(map, ele))
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean containsAll(TDoubleCollection collection)
	{
		for (TDoubleIterator iter = collection.iterator(); iter.hasNext();)
		{
			double ele = iter.next();

			if (!hasOther(map, ele))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean containsAll(double[] array)
	{
		for (double el : array)
		{
			if (!hasItem(map, el))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends Double> collection)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(TDoubleCollection collection)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(double[] array)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> collection)
	{
		boolean modified = false;
		TDoubleIterator iter = iterator();

		while (iter.hasNext())
		{
			if (!collection.contains(boxDouble(iter.next())))
			{
				iter.remove();
				modified = true;
			}
		}

		return modified;
	}

	@Override
	public boolean retainAll(TDoubleCollection collection)
	{
		// A collection fully contains itself, so nothing would be removed and the method reports
		// no change.
		if (this == collection)
		{
			return false;
		}

		boolean modified = false;
		TDoubleIterator iter = iterator();

		while (iter.hasNext())
		{
			// The test uses the other collection's own `contains`, so its rules for NaN and signed
			// zero decide what is kept.
			if (!collection.contains(iter.next()))
			{
				iter.remove();
				modified = true;
			}
		}

		return modified;
	}

	@Override
	public boolean retainAll(double[] array)
	{
		boolean changed = false;
		// The caller's array is handed to the cell-12 target before any lookups, and the lookups
		// go to the cell-13 target.
		sort(array);
		double[] values = map.s;
		Object[] set = map.d;

		// Slots are visited from the top index down, with the same occupied-slot test as `remove`.
		// A slot is dropped through the cell-14 target when cell 13 returns a negative result for
		// its value.
		for (int i = set.length; i-- > 0;)
		{
			if (((set[i] != aa.p_2) && (set[i] != aa.e))
					&& (binarySearch(array, values[i]) < 0))
			{
				removeSlot(map, i);
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean removeAll(Collection<?> collection)
	{
		boolean changed = false;

		for (Iterator<?> i = collection.iterator(); i.hasNext();)
		{
			Object obj = i.next();

			// Elements that are not Doubles are skipped silently. Each Double is unboxed through
			// cell 15 and removed one copy at a time, so duplicates in the argument remove more
			// copies.
			if ((obj instanceof Double)
					&& (remove(unboxKey((Double) obj))))
			{
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean removeAll(TDoubleCollection collection)
	{
		// Removing a collection from itself empties it. This branch returns true even when the
		// view was already empty.
		if (this == collection)
		{
			clear();
			return true;
		}
		boolean changed = false;

		TDoubleIterator iter = collection.iterator();

		while (iter.hasNext())
		{
			double element = iter.next();

			if (remove(element))
			{
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean removeAll(double[] array)
	{
		boolean changed = false;

		// The array is walked from its end. Each call to `remove` takes out at most one stored
		// copy, so a value listed twice in the array removes two copies.
		for (int i = array.length; i-- > 0;)
		{
			if (remove(array[i]))
			{
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public void clear()
	{
		clearMap(map);
	}

	@Override
	public boolean forEach(TDoubleProcedure procedure)
	{
		return forEachProcedure(map, procedure);
	}

	@Override
	public String toString()
	{
		// The buffer starts from `ab$n.R("")`. The cell-18 target then receives the map together
		// with a `y` procedure that holds this view and the buffer, and the text from a second
		// `ab$n.R("")` call is appended last through cell 19.
		final StringBuilder buf = new StringBuilder(ab$n.R(""));
		forEachAppend(map, new y(this, buf));
		appendText(buf, ab$n.R(""));
		return builderToString(buf);
	}

	// Decodes the target class, method name and descriptor from data, keyed by name
	private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type, String data)
	{
		// `jumpresolver` is set to 2 at the top of the try block, so the loop body runs once. Any
		// Exception ends the loop, and a BootstrapMethodError is then thrown without the caught
		// exception as its cause.
		int state = 0;
		Object value = null;
		int jumpresolver = 0;
		Exception theThrown = null;
		while (jumpresolver == 0)
			try
			{
				jumpresolver = 2;
				int keybuff = 0;
				int ctlkeybuff = 0;
				int decrkeybuff = 0;
				int ctldecrkeybuff = 0;

				int[] key = new int[4];

				// The key packs the first eight chars of `name` in pairs, with the odd index in
				// the high 16 bits. A name shorter than eight chars raises an index exception
				// here, and that ends in BootstrapMethodError.
				char[] kdata = name.toCharArray();
				key[0] = kdata[1] << '\020' | kdata[0];
				key[1] = kdata[3] << '\020' | kdata[2];
				key[2] = kdata[5] << '\020' | kdata[4];
				key[3] = kdata[7] << '\020' | kdata[6];

				char[] target = data.toCharArray();

				int sizeTarget = target.length;
				for (int i = 0; i < sizeTarget; i++)
				{
					// Before each block of eight chars, 48 mixing rounds advance four running
					// ints. Each round folds in one key word (cycling through `key[0..3]`) plus
					// the round counter. Because the ints keep their values across blocks, each
					// block's keystream depends on all the blocks before it.
					if (i % 8 == 0)
						for (int jst_counter = 0; jst_counter <= 47; jst_counter++)
						{
							ctlkeybuff += keybuff + (keybuff << 6 ^ keybuff >> 8)
									+ (key[(jst_counter % 4)] + jst_counter);
							keybuff += ctlkeybuff + (ctlkeybuff << 6 ^ ctlkeybuff >> 8)
									+ (key[(jst_counter % 4)] + jst_counter);

							ctldecrkeybuff += decrkeybuff + (decrkeybuff << 6 ^ decrkeybuff >> 8)
									+ (key[(jst_counter % 4)] + jst_counter);
							decrkeybuff += ctldecrkeybuff + (ctldecrkeybuff << 6 ^ ctldecrkeybuff >> 8)
									+ (key[(jst_counter % 4)] + jst_counter);
						}
					// Positions 0 and 4 of each block are XORed with the high 16 bits of
					// `keybuff`, and positions 2 and 6 with the high 16 bits of `decrkeybuff`.
					// Positions 1, 3, 5 and 7 use the low 16 bits of `ctlkeybuff` or
					// `ctldecrkeybuff`, since the cast to char keeps only the low 16 bits.
					switch (i % 8)
					{
					case 0:
						target[i] = ((char) (keybuff >> 16 ^ target[i]));
						break;
					case 1:
						target[i] = ((char) (ctlkeybuff ^ target[i]));
						break;
					case 2:
						target[i] = ((char) (decrkeybuff >> 16 ^ target[i]));
						break;
					case 3:
						target[i] = ((char) (ctldecrkeybuff ^ target[i]));
						break;
					case 4:
						target[i] = ((char) (keybuff >> 16 ^ target[i]));
						break;
					case 5:
						target[i] = ((char) (ctlkeybuff ^ target[i]));
						break;
					case 6:
						target[i] = ((char) (decrkeybuff >> 16 ^ target[i]));
						break;
					case 7:
						target[i] = ((char) (ctldecrkeybuff ^ target[i]));
					}
				}
				// The layout after XOR is as follows. Char 0 picks the lookup kind, and char 1 is
				// the class-name length n, with the class name starting at char 2. Char n+2 is the
				// method-name length m, and the name starts at n+3. The descriptor runs from n+m+3
				// to the end. For example, with n=5 and m=3, the class is chars 2–6, char 7 holds
				// 3, the name is chars 8–10, and the descriptor starts at char 11.
				Class<?> clazz = Class.forName(new String(target, 2, target[1]));
				MethodHandle result;
				// One specific selector char resolves a static method; any other value resolves a
				// virtual method. The descriptor is resolved against this class's loader.
				switch (target[0])
				{
				case '¸':
					result = caller.findStatic(clazz, new String(target, target[1] + 3, target[(target[1] + 2)]), MethodType.fromMethodDescriptorString(new String(target, target[1] + target[(target[1] + 2)] + 3, target.length - (target[1] + target[(target[1] + 2)] + 3)), x.class.getClassLoader()));
					break;
				default:
					result = caller.findVirtual(clazz, new String(target, target[1] + 3, target[(target[1] + 2)]), MethodType.fromMethodDescriptorString(new String(target, target[1] + target[(target[1] + 2)] + 3, target.length - (target[1] + target[(target[1] + 2)] + 3)), x.class.getClassLoader()));
				}

				// `asType` adapts the resolved handle to the exact type the caller asked for. A
				// ConstantCallSite fixes the target for good, so later calls never relink.
				return new ConstantCallSite(result.asType(type));
			}
			catch (Exception thrown)
			{
				theThrown = thrown;
			}
		Exception thrown = theThrown;
		throw new BootstrapMethodError();
	}

	private static int sizeOf(Object arg0)
	{
		// Cell 0 is empty until the first call. Linking builds a call site whose type is
		// (Object)int, and a LinkageError during linking is stored in the cell instead of the call
		// site.
		CallSiteLinker callsite = CallSiteLinker.cells.get(0);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(0, null, ex);
			}
		}
		try
		{
			// `invokeExact` needs the call type to match the linked type exactly, which is why the
			// cast to int and the single Object argument are required. Any throwable, checked or
			// not, goes through `pass`, so it propagates unwrapped.
			return (int) ((CallSite) callsite.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle()
	{
		// Cell 1 caches a handle to a static method of this class whose type comes from
		// `bootstrapType`. Every other helper passes that handle to `CallSiteLinker.site`.
		CallSiteLinker callsite = CallSiteLinker.cells.get(1);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(x.class, "", bootstrapType()), null);
			}
			catch (ReflectiveOperationException ex)
			{
				// Reflective lookup failures are turned into the matching LinkageError, so callers
				// only ever see errors.
				callsite = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(1, null, ex);
			}
		}
		return (MethodHandle) callsite.get();
	}

	private static MethodType bootstrapType()
	{
		// The parameter order must match `bootstrapCallSite`: lookup, name, requested type, data
		// string.
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };

		return MethodType.methodType(Object.class,
				parameters);
	}

	private static MethodType objectToInt()
	{
		return MethodType.methodType(
				Integer.TYPE,
				new Class[] { Object.class });
	}

	private static int emptyOf(Object arg0)
	{
		// Linked the same way as cell 0, also with type (Object)int.
		CallSiteLinker callsite = CallSiteLinker.cells.get(2);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(2, null, ex);
			}
		}
		try
		{
			return (int) ((CallSite) callsite.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static boolean contains(Object arg0, double arg1)
	{
		// Cell 3 is linked with type (Object,double)boolean. Cells 8, 9 and 10 share this type but
		// are linked and cached separately.
		CallSiteLinker callsite = CallSiteLinker.cells.get(3);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToBoolean(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(3, null, ex);
			}
		}
		try
		{
			return (boolean) ((CallSite) callsite.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType objectDoubleToBoolean()
	{
		return MethodType.methodType(
				Boolean.TYPE,
				new Class[] { Object.class, Double.TYPE });
	}

	private static double[] valuesOf(Object arg0)
	{
		// Cell 4 has type (Object)double[]. The array returned by the target is handed straight
		// back from `toArray()`.
		CallSiteLinker callsite = CallSiteLinker.cells.get(4);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToDoubles(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(4, null, ex);
			}
		}
		try
		{
			return (double[]) ((CallSite) callsite.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType objectToDoubles()
	{
		return MethodType.methodType(
				double[].class,
				new Class[] { Object.class });
	}

	private static double[] copyInto(Object arg0, double[] arg1)
	{
		// Cell 5 has type (Object,double[])double[] and receives the map and the caller's
		// destination array.
		CallSiteLinker callsite = CallSiteLinker.cells.get(5);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDoublesToDoubles(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(5, null, ex);
			}
		}
		try
		{
			return (double[]) ((CallSite) callsite.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType objectDoublesToDoubles()
	{
		return MethodType.methodType(
				double[].class,
				new Class[] { Object.class, double[].class });
	}

	private static void removeAt(Object arg0, int arg1)
	{
		// Cell 6 has type (Object,int)void and receives the map and a slot index that `remove` has
		// already found occupied.
		CallSiteLinker callsite = CallSiteLinker.cells.get(6);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(6, null, ex);
			}
		}
		try
		{
			((CallSite) callsite.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType objectIntToVoid()
	{
		return MethodType.methodType(
				Void.TYPE,
				new Class[] { Object.class, Integer.TYPE });
	}

	private static double unboxDouble(Object arg0)
	{
		// Cell 7 has type (Object)double. Cell 15 shares this type but is linked separately.
		CallSiteLinker callsite = CallSiteLinker.cells.get(7);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToDouble(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(7, null, ex);
			}
		}
		try
		{
			return (double) ((CallSite) callsite.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType objectToDouble()
	{
		return MethodType.methodType(
				Double.TYPE,
				new Class[] { Object.class });
	}

	private static boolean hasValue(Object arg0, double arg1)
	{
		// Cell 8 serves `containsAll(Collection)` once the element is known to be a Double.
		CallSiteLinker callsite = CallSiteLinker.cells.get(8);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToBoolean(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(8, null, ex);
			}
		}
		try
		{
			return (boolean) ((CallSite) callsite.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static boolean hasOther(Object arg0, double arg1)
	{
		// Cell 9 serves `containsAll(TDoubleCollection)`.
		CallSiteLinker callsite = CallSiteLinker.cells.get(9);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToBoolean(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(9, null, ex);
			}
		}
		try
		{
			return (boolean) ((CallSite) callsite.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static boolean hasItem(Object arg0, double arg1)
	{
		// Cell 10 serves `containsAll(double[])`.
		CallSiteLinker callsite = CallSiteLinker.cells.get(10);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToBoolean(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(10, null, ex);
			}
		}
		try
		{
			return (boolean) ((CallSite) callsite.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static Double boxDouble(double arg0)
	{
		// Cell 11 has type (double)Double and boxes each iterated value before the Collection's
		// `contains` is called.
		CallSiteLinker callsite = CallSiteLinker.cells.get(11);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleToDouble(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(11, null, ex);
			}
		}
		try
		{
			return (Double) ((CallSite) callsite.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType doubleToDouble()
	{
		return MethodType.methodType(
				Double.class,
				new Class[] { Double.TYPE });
	}

	private static void sort(double[] arg0)
	{
		// Cell 12 has type (double[])void and receives the caller's array itself.
		CallSiteLinker callsite = CallSiteLinker.cells.get(12);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", doublesToVoid(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(12, null, ex);
			}
		}
		try
		{
			((CallSite) callsite.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType doublesToVoid()
	{
		return MethodType.methodType(
				Void.TYPE,
				new Class[] { double[].class });
	}

	private static int binarySearch(double[] arg0, double arg1)
	{
		// Cell 13 has type (double[],double)int. `retainAll(double[])` reads only the sign of the
		// result.
		CallSiteLinker callsite = CallSiteLinker.cells.get(13);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", doublesDoubleToInt(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(13, null, ex);
			}
		}
		try
		{
			return (int) ((CallSite) callsite.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType doublesDoubleToInt()
	{
		return MethodType.methodType(
				Integer.TYPE,
				new Class[] { double[].class, Double.TYPE });
	}

	private static void removeSlot(Object arg0, int arg1)
	{
		// Cell 14 shares the (Object,int)void type with cell 6 and serves `retainAll(double[])`.
		CallSiteLinker callsite = CallSiteLinker.cells.get(14);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(14, null, ex);
			}
		}
		try
		{
			((CallSite) callsite.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static double unboxKey(Object arg0)
	{
		CallSiteLinker callsite = CallSiteLinker.cells.get(15);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToDouble(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(15, null, ex);
			}
		}
		try
		{
			return (double) ((CallSite) callsite.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static void clearMap(Object arg0)
	{
		// Cell 16 has type (Object)void and receives the map.
		CallSiteLinker callsite = CallSiteLinker.cells.get(16);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(16, null, ex);
			}
		}
		try
		{
			((CallSite) callsite.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType objectToVoid()
	{
		return MethodType.methodType(
				Void.TYPE,
				new Class[] { Object.class });
	}

	private static boolean forEachProcedure(Object arg0, Object arg1)
	{
		// Cells 17 and 18 both have type (Object,Object)boolean. The procedure is passed as a
		// plain Object, so the linked target's own type decides what it accepts.
		CallSiteLinker callsite = CallSiteLinker.cells.get(17);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBoolean(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(17, null, ex);
			}
		}
		try
		{
			return (boolean) ((CallSite) callsite.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType objectsToBoolean()
	{
		return MethodType.methodType(
				Boolean.TYPE,
				new Class[] { Object.class, Object.class });
	}

	private static boolean forEachAppend(Object arg0, Object arg1)
	{
		CallSiteLinker callsite = CallSiteLinker.cells.get(18);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBoolean(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(18, null, ex);
			}
		}
		try
		{
			return (boolean) ((CallSite) callsite.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static StringBuilder appendText(Object arg0, Object arg1)
	{
		// Cell 19 has type (Object,Object)StringBuilder. `toString` ignores the builder it
		// returns.
		CallSiteLinker callsite = CallSiteLinker.cells.get(19);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(19, null, ex);
			}
		}
		try
		{
			return (StringBuilder) ((CallSite) callsite.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType objectsToBuilder()
	{
		return MethodType.methodType(
				java.lang.StringBuilder.class,
				new Class[] { Object.class, Object.class });
	}

	private static String builderToString(Object arg0)
	{
		// Cell 20 has type (Object)String and produces the final text of `toString`.
		CallSiteLinker callsite = CallSiteLinker.cells.get(20);
		if (callsite == null)
		{
			try
			{
				callsite = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
			}
			catch (LinkageError ex)
			{
				callsite = CallSiteLinker.keep(20, null, ex);
			}
		}
		try
		{
			return (String) ((CallSite) callsite.get()).getTarget().invokeExact(arg0);
		}
		catch (Throwable t)
		{
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType objectToString()
	{
		return MethodType.methodType(
				String.class,
				new Class[] { Object.class });
	}

	// Caches one linked call site (or its linkage failure) per cell
	private static final class CallSiteLinker
	{
		/**
		 * Exactly one of `value` and `error` is meant to be used: `get` throws `error` whenever it
		 * is set and returns `value` otherwise.
		 */
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		Object get()
		{
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		/**
		 * There are 21 cells, matching indices 0 through 20 used by the helpers. An empty cell
		 * means not yet linked.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(
				21);

		static CallSiteLinker keep(int cell, Object trap, LinkageError error)
		{
			// When threads race, `compareAndSet` keeps only the first stored result. Reading the
			// cell back makes every caller use that same winner, even if its own result was
			// discarded.
			cells.compareAndSet(cell, null, new CallSiteLinker(
					trap, error));
			return cells.get(cell);
		}

		static Object site(MethodHandle handle, Object... args)
		{
			try
			{
				// The arguments are lookup, name, requested type and data. `args[2]` is the
				// requested MethodType, which the returned site's target must equal exactly.
				Object callsite = handle.invokeWithArguments(args);
				if (!(callsite instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) callsite).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return callsite;
			}
			catch (Error e)
			{
				// Errors, including a BootstrapMethodError thrown by the bootstrap method itself,
				// pass through unchanged. Any other throwable is wrapped once.
				throw e;
			}
			catch (Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle handle, Object... args)
		{
			try
			{
				// The handle must take at least two parameters, the first being a Lookup. The
				// value it produces is passed through an identity handle for the class in
				// `args[2]`, which checks it against that class.
				if ((handle.type().parameterCount() < 2) || (handle.type().parameterType(0) != MethodHandles.Lookup.class))
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(ReflectiveOperationException ex)
		{
			// A LinkageError cause is returned as is. Otherwise the exception type picks the error
			// kind, for example a NoSuchMethodException with no cause becomes a NoSuchMethodError
			// with the same message, caused by that exception.
			if ((ex.getCause() instanceof LinkageError))
			{
				return (LinkageError) ex.getCause();
			}
			LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
			if ((ex instanceof IllegalAccessException))
				e = new IllegalAccessError(ex.getMessage());
			if ((ex instanceof NoSuchMethodException))
				e = new NoSuchMethodError(ex.getMessage());
			if ((ex instanceof NoSuchFieldException))
				e = new NoSuchFieldError(ex.getMessage());
			e.initCause(ex.getCause() == null ? ex : ex.getCause());
			return e;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable e)
			throws T
		{
			// Inside this method T is erased, so the cast does no check and any throwable is
			// thrown as is. At call sites T is inferred as RuntimeException, so checked exceptions
			// need no declaration. The method never returns normally; the `throw` at each call
			// site only satisfies the compiler.
			throw (T) e;
		}
	}
}

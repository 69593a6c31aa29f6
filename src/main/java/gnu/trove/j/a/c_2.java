/*
 * Implements a stack of double values on top of one backing object, b_3, and makes it serializable
 * through Externalizable. Each stack operation hands b_3 to a private static site$N helper. That
 * helper calls a method handle through a call site built on first use and stored in the shared
 * Linkage$ cell table, so later calls reuse the same target or rethrow the same linkage error. The
 * array-copy methods read elements, then reverse them in place with the private a/b helpers. XH
 * has the bootstrap signature that type$0 describes: it turns a character string into a class,
 * method name and descriptor, and wraps the resolved handle in a constant call site.
 */
package gnu.trove.j.a;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The stack state lives only in b_3; equality, hashing and serialization all go through that
 * field.
 */
public class c_2 implements gnu.trove.j.c_2, Externalizable
{
	static final long a = 1L;

	/**
	 * the data of the stack
	 */
	protected gnu.trove.e.a.g b_3;

	/**
	 * the default capacity for new stacks
	 */
	public static final int c_3 = 10;


	/**
	 * Creates a new stack instance with the default
	 * capacity.
	 */
	public c_2()
	{
		// Delegates so the default path builds b_3 exactly as an explicit capacity of 10 would.
		this(c_3);
	}


	/**
	 * Creates a new stack instance with the specified
	 * capacity.
	 *
	 * @param capacity the initial depth of the stack
	 */
	public c_2(int capacity)
	{
		// b_3 is set here and later operations read it; only readExternal replaces it.
		b_3 = new gnu.trove.e.a.g(capacity);
	}


	/**
	 * Creates a new stack instance with the specified
	 * capacity and no-entry value.
	 *
	 * @param capacity     the initial depth of the stack
	 * @param no_entry_value passed on to the backing list
	 */
	public c_2(int capacity, double no_entry_value)
	{
		b_3 = new gnu.trove.e.a.g(capacity, no_entry_value);
	}


	/**
	 * Creates a new stack instance that contains
	 * a copy of the collection passed to us.
	 *
	 * @param collection the collection to copy
	 */
	public c_2(gnu.trove.j.c_2 collection)
	{
		// Only another c_2 is accepted, because the copy needs its b_3 field; any other
		// implementation of the interface gets UnsupportedOperationException.
		if (collection instanceof c_2)
		{
			c_2 stack = (c_2) collection;
			// A new backing object is built from the other stack's b_3, so the two stacks hold
			// different b_3 objects.
			b_3 = new gnu.trove.e.a.g(stack.b_3);
		}
		else
		{
			throw new UnsupportedOperationException(b$f.A(""));
		}
	}


	@Override
	public double a()
	{
		// Passes b_3 to the call site in cell 0; the result comes straight from that target with
		// no checks here.
		return site$0(b_3);
	}


	@Override
	public void a(double val)
	{
		// The boolean returned by the call site is discarded.
		site$1(b_3, val);
	}


	@Override
	public double b()
	{
		// Reads at one below the int that site$3 returns for b_3, e.g. 5 gives index 4; nothing
		// here checks that value, so a result of 0 reaches the target as index -1.
		return site$2(b_3, site$3(b_3) - 1);
	}


	@Override
	public double c()
	{
		// Same index rule as b(), but through separate cells (5 and 6), so the two methods link
		// independently.
		return site$4(b_3, site$5(b_3) - 1);
	}


	@Override
	public int d()
	{
		// d() drives the ranges in f() and a(double[]) and the index-0 test in toString().
		return site$6(b_3);
	}


	@Override
	public void e()
	{
		// Linked through cell 8, whose type$5 type returns void.
		site$7(b_3);
	}

	/**
	 * Copies the contents of the stack into a native array.  Note that
	 * the items will be oriented in the array
	 * in the reverse order of their positions in the stack (the top of the stack will
	 * be at position 0 in the array).
	 *
	 * @return a <tt>double[]</tt> value
	 */
	@Override
	public double[] f()
	{
		// site$8 supplies the array; its entries are then reversed over positions 0 to d()-1, e.g.
		// with d() of 3, [x, y, z] becomes [z, y, x].
		double[] retval = site$8(b_3);
		a(retval, 0, d());
		return retval;
	}


	/**
	 * Copies a slice of the stack into the given array, in reverse order.
	 *
	 * @param dest the array to copy into.
	 */
	@Override
	public void a(double[] dest)
	{
		int dest_index = d(); 								//Start after last element in array
		// Example: with d() of 3 and a 5-slot dest, source_index is -2 and is clamped to 0 on the
		// next line; with d() of 7 and 5 slots it is 2, skipping the two lowest positions.
		int source_index = dest_index - dest.length; 	//Start at the first copied element in source
		if (source_index < 0) source_index = 0;				//If we're copying more than the source length, just start at 0

		// length comes from a call site taking dest_index and dest.length; only the first length
		// slots of dest are reversed afterwards.
		int length = site$9(dest_index, dest.length);
		// The copy gets b_3, dest, the clamped start and length, and must run before the reversal
		// so the reversal sees the copied values.
		site$10(b_3, dest, source_index, length);
		// Reverses slots 0 to length-1 in place; then, when dest has more than d() slots, only
		// slot d() is overwritten with a value from site$11, e.g. d() of 3 and 5 slots writes slot
		// 3 and leaves slot 4 as it was.
		a(dest, 0, length);

		//Fill the slot after the copied elements
		if(dest.length > dest_index) //dest.length > src.length
			dest[dest_index] = site$11(b_3);

	}


	/**
	 * Reverses data from begin_index (inclusive) to end_index (exclusive) by swapping from both
	 * ends toward the middle; begin 0 and end 4 swaps 0 with 3, then 1 with 2, and stops when i
	 * reaches 2.
	 */
	private void a(double[] data, int begin_index, int end_index)
	{
		// An empty range does nothing, which covers f() and a(double[]) when there is nothing to
		// reverse.
		if (begin_index == end_index)
		{
			return;
		}
		// A reversed range is rejected rather than skipped.
		if (begin_index > end_index)
		{
			throw new IllegalArgumentException(b$f.A(""));
		}
		// Turns the exclusive end into the last index to swap; an odd-length range leaves its
		// middle element in place.
		end_index -= 1;
		for (int i = begin_index; i < end_index; i++, end_index--)
		{
			b(data, i, end_index);
		}
	}


	/**
	 * Swaps two slots; both indexes must lie inside data or ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	private void b(double[] data, int i, int j)
	{
		double temp = data[i];
		data[i] = data[j];
		data[j] = temp;
	}


	@Override
	public String toString()
	{
		// Every literal piece of the output, here and on the separator and closing lines, comes
		// from b$f.A.
		StringBuilder buf = new StringBuilder(b$f.A(""));
		// Walks from one below site$12's result down to 1, appending each element and a separator,
		// so index 0 is left for the step below and gets no trailing separator.
		for (int i = site$12(b_3) - 1; i > 0; i--)
		{
			site$13(buf, site$14(b_3, i));
			site$15(buf, b$f.A(""));
		}
		// d() guards index 0 so that a stack reporting zero elements reads nothing.
		if (d() > 0)
		{
			site$16(buf, site$17(b_3, 0));
		}
		// Closing piece is appended, then site$19 turns the builder into the returned String.
		site$18(buf, b$f.A(""));
		return site$19(buf);
	}


    /** {@inheritDoc} */
	@Override
	public boolean equals(Object other)
	{
		// Same reference returns true before b_3 is touched.
		if (this == other)
		{
			return true;
		}
		// Requires the exact same class, so a subclass instance never equals a plain c_2.
		if ((other == null) || (getClass() != other.getClass()))
		{
			return false;
		}
		c_2 that = (c_2) other;
		// Equality is decided entirely by the call site in cell 21 over the two b_3 objects.
		return site$20(b_3, that.b_3);
	}


    /** {@inheritDoc} */
	@Override
	public int hashCode()
	{
		// Hash comes from b_3 alone, through cell 22.
		return site$21(b_3);
	}

	/** {@inheritDoc} */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// VERSION
		out.writeByte(0);
		// The format is one byte followed by b_3 as an object; readExternal must read them in the
		// same order.
		out.writeObject(b_3);
	}

    /** {@inheritDoc} */
	@Override
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		// VERSION
		in.readByte();
		// The leading byte is read and ignored; the cast throws ClassCastException if the stream
		// holds another type in that position.
		b_3 = (gnu.trove.e.a.g) in.readObject();
	}

	/* Method */
	private static double site$0(Object arg0) {
		final int callsiteIndex = 0;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		// Two threads can both get here; keep's compareAndSet stores only the first cell, and both
		// continue with that one.
		if (cell == null)
			try {
				// type$1 must equal the target's type, which Linkage$.site checks, and must match
				// the invokeExact call below exactly: one Object in, double out.
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				// Failures are cached too, so later calls rethrow the same error through
				// cell.get() without retrying.
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			// get() rethrows a cached LinkageError before any cast happens.
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (double) target.invokeExact(arg0);
		} catch (Throwable e) {
			// pass rethrows the throwable unchanged, checked or not, without wrapping it.
			throw Linkage$.pass(e);
		}
	}

	/* Method */
	private static MethodHandle handle$0() {
		// Cell 1 holds the bootstrap handle itself; every site$N helper calls this method, so the
		// lookup is done once.
		final int callsiteIndex = 1;
		Linkage$ cell = Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				// Looks up a static method of c_2 whose type is type$0, the same shape as XH:
				// Lookup, String, MethodType, String, returning Object.
				cell = Linkage$.keep(callsiteIndex, MethodHandles.lookup().findStatic(c_2.class, "", type$0()), null);
			} catch (ReflectiveOperationException e) {
				// Reflective failures become the matching LinkageError through failure so they are
				// cached and rethrown like linking errors.
				cell = Linkage$.keep(callsiteIndex, null, Linkage$.failure(e));
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		// Throws the cached error here if the lookup failed.
		return (MethodHandle) cell.get();
	}

	/* MethodType */
	private static MethodType type$0() {
		Class[] result = new Class[4];
		result[0] = MethodHandles.Lookup.class;
		result[1] = String.class;
		result[2] = MethodType.class;
		result[3] = String.class;
		return MethodType.methodType(Object.class,result);
	}

	/* MethodType */
	private static MethodType type$1() {
		Class[] result = new Class[1];
		result[0] = Object.class;
		return MethodType.methodType(double.class,result);
	}

	/* Method */
	private static boolean site$1(Object arg0, double arg1) {
		final int callsiteIndex = 2;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				// type$2 is (Object, double)boolean and must match the invokeExact call's argument
				// and return types exactly.
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (boolean) target.invokeExact(arg0,arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* MethodType */
	private static MethodType type$2() {
		Class[] result = new Class[2];
		result[0] = Object.class;
		result[1] = double.class;
		return MethodType.methodType(boolean.class,result);
	}

	/* Method */
	private static double site$2(Object arg0, int arg1) {
		final int callsiteIndex = 3;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				// type$3, (Object, int)double, is reused by site$2, site$4, site$14 and site$17;
				// each still has its own cell and call site.
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (double) target.invokeExact(arg0,arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* MethodType */
	private static MethodType type$3() {
		Class[] result = new Class[2];
		result[0] = Object.class;
		result[1] = int.class;
		return MethodType.methodType(double.class,result);
	}

	/* Method */
	private static int site$3(Object arg0) {
		final int callsiteIndex = 4;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				// type$4, (Object)int, is shared by site$3, site$5, site$6, site$12 and site$21.
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (int) target.invokeExact(arg0);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* MethodType */
	private static MethodType type$4() {
		Class[] result = new Class[1];
		result[0] = Object.class;
		return MethodType.methodType(int.class,result);
	}

	/* Method */
	private static double site$4(Object arg0, int arg1) {
		final int callsiteIndex = 5;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (double) target.invokeExact(arg0,arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* Method */
	private static int site$5(Object arg0) {
		final int callsiteIndex = 6;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (int) target.invokeExact(arg0);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* Method */
	private static int site$6(Object arg0) {
		final int callsiteIndex = 7;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (int) target.invokeExact(arg0);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* Method */
	private static void site$7(Object arg0) {
		final int callsiteIndex = 8;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			// The target returns void, so invokeExact is used as a statement to keep the call type
			// void.
			target.invokeExact(arg0);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* MethodType */
	private static MethodType type$5() {
		Class[] result = new Class[1];
		result[0] = Object.class;
		return MethodType.methodType(void.class,result);
	}

	/* Method */
	private static double[] site$8(Object arg0) {
		final int callsiteIndex = 9;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (double[]) target.invokeExact(arg0);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* MethodType */
	private static MethodType type$6() {
		Class[] result = new Class[1];
		result[0] = Object.class;
		return MethodType.methodType(double[].class,result);
	}

	/* Method */
	private static int site$9(int arg0, int arg1) {
		final int callsiteIndex = 10;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				// This site takes two ints and no object argument, matching type$7.
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (int) target.invokeExact(arg0,arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* MethodType */
	private static MethodType type$7() {
		Class[] result = new Class[2];
		result[0] = int.class;
		result[1] = int.class;
		return MethodType.methodType(int.class,result);
	}

	/* Method */
	private static double[] site$10(Object arg0, double[] arg1, int arg2, int arg3) {
		final int callsiteIndex = 11;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			// Four arguments in the order b_3, dest, start, length, matching type$8 exactly.
			return (double[]) target.invokeExact(arg0,arg1,arg2,arg3);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* MethodType */
	private static MethodType type$8() {
		Class[] result = new Class[4];
		result[0] = Object.class;
		result[1] = double[].class;
		result[2] = int.class;
		result[3] = int.class;
		return MethodType.methodType(double[].class,result);
	}

	/* Method */
	private static double site$11(Object arg0) {
		final int callsiteIndex = 12;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (double) target.invokeExact(arg0);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* Method */
	private static int site$12(Object arg0) {
		final int callsiteIndex = 13;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (int) target.invokeExact(arg0);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* Method */
	private static StringBuilder site$13(Object arg0, double arg1) {
		final int callsiteIndex = 14;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				// type$9, (Object, double)StringBuilder, is used by site$13 and site$16 with the
				// builder and an element value.
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (StringBuilder) target.invokeExact(arg0,arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* MethodType */
	private static MethodType type$9() {
		Class[] result = new Class[2];
		result[0] = Object.class;
		result[1] = double.class;
		return MethodType.methodType(StringBuilder.class,result);
	}

	/* Method */
	private static double site$14(Object arg0, int arg1) {
		final int callsiteIndex = 15;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (double) target.invokeExact(arg0,arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* Method */
	private static StringBuilder site$15(Object arg0, Object arg1) {
		final int callsiteIndex = 16;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (StringBuilder) target.invokeExact(arg0,arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* MethodType */
	private static MethodType type$10() {
		Class[] result = new Class[2];
		result[0] = Object.class;
		result[1] = Object.class;
		return MethodType.methodType(StringBuilder.class,result);
	}

	/* Method */
	private static StringBuilder site$16(Object arg0, double arg1) {
		final int callsiteIndex = 17;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (StringBuilder) target.invokeExact(arg0,arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* Method */
	private static double site$17(Object arg0, int arg1) {
		final int callsiteIndex = 18;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (double) target.invokeExact(arg0,arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* Method */
	private static StringBuilder site$18(Object arg0, Object arg1) {
		final int callsiteIndex = 19;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (StringBuilder) target.invokeExact(arg0,arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* Method */
	private static String site$19(Object arg0) {
		final int callsiteIndex = 20;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (String) target.invokeExact(arg0);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* MethodType */
	private static MethodType type$11() {
		Class[] result = new Class[1];
		result[0] = Object.class;
		return MethodType.methodType(String.class,result);
	}

	/* Method */
	private static boolean site$20(Object arg0, Object arg1) {
		final int callsiteIndex = 21;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (boolean) target.invokeExact(arg0,arg1);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/* MethodType */
	private static MethodType type$12() {
		Class[] result = new Class[2];
		result[0] = Object.class;
		result[1] = Object.class;
		return MethodType.methodType(boolean.class,result);
	}

	/* Method */
	private static int site$21(Object arg0) {
		final int callsiteIndex = 22;
		Linkage$ cell = (Linkage$) Linkage$.cells.get(callsiteIndex);
		if (cell == null)
			try {
				Object callsite = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), "");
				cell = Linkage$.keep(callsiteIndex, callsite, null);
			} catch (LinkageError e) {
				cell = Linkage$.keep(callsiteIndex, null, e);
			}

		try {
			MethodHandle target = ((CallSite) cell.get())
					.getTarget();
			return (int) target.invokeExact(arg0);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static final class Linkage$ {
		/**
		 * One slot per call-site index 0 to 22; each slot is written at most once because keep
		 * only replaces null.
		 */
		final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(23);
		/**
		 * Holds a CallSite or a MethodHandle depending on the cell; callers of get() cast it.
		 */
		final Object value;

		/**
		 * Non-null means linking failed, and value is then null.
		 */
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int i, Object value, LinkageError error) {
			// compareAndSet keeps the first writer's cell; the re-read returns whichever cell won,
			// so callers always hold the stored one.
			cells.compareAndSet(i, null, new Linkage$(value, error));
			return (Linkage$) cells.get(i);
		}

		Object get() {
			// Throws the same LinkageError instance on every call for a failed cell.
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Invokes the bootstrap with (lookup, name, type, extra) and accepts the result only if it
		 * is a CallSite whose target type equals args[2], the requested MethodType.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Runs a bootstrap whose first of at least two parameters is a Lookup, and passes its
		 * result through an identity handle for the class in args[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/** Convert an exception to a linkage error, retaining original exception as cause */
		static LinkageError failure(ReflectiveOperationException originalException) {
			// A LinkageError already present as the cause is returned as is.
			if (originalException.getCause() instanceof LinkageError)
				return (LinkageError) originalException.getCause();
			// IncompatibleClassChangeError is the default; the checks below replace it for the
			// three specific reflective exception types.
			LinkageError e = new IncompatibleClassChangeError(originalException.getMessage());
			if (originalException instanceof IllegalAccessException)
				e = new IllegalAccessError(originalException.getMessage());
			if (originalException instanceof NoSuchMethodException)
				e = new NoSuchMethodError(originalException.getMessage());
			if (originalException instanceof NoSuchFieldException)
				e = new NoSuchFieldError(originalException.getMessage());
			// The cause is the original exception's own cause when it has one, otherwise the
			// original itself.
			e.initCause(originalException.getCause() == null ? originalException : originalException.getCause());
			return e;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	// Decodes an encrypted call-site description and links it to a constant call site.
	private static Object XH(MethodHandles.Lookup lookup, String bsm_args, MethodType mtype, String constants) {
		// The while body runs once: success ends the loop and any Exception breaks out.
		boolean success = false;
		Exception error = null;
		MethodHandle mhandle = null;
		while (!success) {
			try {
				int idx = 0;
				int a = 0, b = 0, c = 0, d = 0;
				int[] key = new int[4];
				// the key is packed from the first eight characters
				char[] keyChars = bsm_args.toCharArray();
				// Each key word packs two characters, the odd-indexed one in the high 16 bits;
				// bsm_args needs at least eight characters or the indexing throws, which the catch
				// below turns into BootstrapMethodError.
				key[0] = keyChars[1] << 16 | keyChars[0];
				key[1] = keyChars[3] << 16 | keyChars[2];
				key[2] = keyChars[5] << 16 | keyChars[4];
				key[3] = keyChars[7] << 16 | keyChars[6];

				char[] ca = constants.toCharArray();
				idx = 0;
				for (int i = 0; i < ca.length; ++i) {
					// The state a, b, c, d gets 48 mixing rounds before every eighth character and
					// carries over between blocks, so each block depends on all earlier ones.
					if (idx % 8 == 0) {
						for (int x = 0; x <= 47; x++) {
							b += a + ((a << 6) ^ (a >> 8)) + (key[x % 4] + x);
							a += b + ((b << 6) ^ (b >> 8)) + (key[x % 4] + x);
							d += c + ((c << 6) ^ (c >> 8)) + (key[x % 4] + x);
							c += d + ((d << 6) ^ (d >> 8)) + (key[x % 4] + x);
						}
					}
					// Positions cycle through a>>16, b, c>>16, d twice per block; the compound XOR
					// narrows back to char, so only the low 16 bits of each word matter.
					switch (idx % 8) {
						case 0:
							ca[i] ^= a >> 16;
							break;
						case 1:
							ca[i] ^= b;
							break;
						case 2:
							ca[i] ^= c >> 16;
							break;
						case 3:
							ca[i] ^= d;
							break;
						case 4:
							ca[i] ^= a >> 16;
							break;
						case 5:
							ca[i] ^= b;
							break;
						case 6:
							ca[i] ^= c >> 16;
							break;
						case 7:
							ca[i] ^= d;
							break;
					}
					idx++;
				}

				// Layout after the transform: ca[0] is the kind, ca[1] the class-name length n,
				// ca[2..n+1] the class name, ca[n+2] the method-name length m, then the name at
				// n+3, and the rest is the method descriptor, resolved with c_2's class loader.
				Class<?> declaringClass = Class.forName(new String(ca, 2, ca[1]));
				int kind = ca[0];
				// Kind 184 selects a static lookup; any other value selects a virtual one, whose
				// handle takes the receiver as its first parameter.
				switch (kind) {
					case 184:
						mhandle = lookup.findStatic(declaringClass,
								new String(ca, ca[1] + 3, ca[ca[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(ca, ca[1] + ca[ca[1] + 2] + 3, ca.length - (ca[1] + ca[ca[1] + 2] + 3)), c_2.class.getClassLoader()));
						break;
					default:
						mhandle = lookup.findVirtual(declaringClass,
								new String(ca, ca[1] + 3, ca[ca[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(ca, ca[1] + ca[ca[1] + 2] + 3, ca.length - (ca[1] + ca[ca[1] + 2] + 3)), c_2.class.getClassLoader()));
						break;
				}
				// asType adapts the found handle to mtype; a conversion it can't make throws
				// WrongMethodTypeException, which ends in BootstrapMethodError below.
				mhandle = mhandle.asType(mtype);
				success = true;
				error = null;
			} catch (Exception e) {
				error = e;
				break;
			}
		}
		if (success) {
			// ConstantCallSite fixes the target, so the linked call never changes afterwards.
			return new ConstantCallSite(mhandle);
		}
		// Reached only when the try body threw an Exception.
		throw new BootstrapMethodError();
	}
}

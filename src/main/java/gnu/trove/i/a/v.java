package gnu.trove.i.a;

import gnu.trove.c.a.W;
import gnu.trove.d.aa;
import gnu.trove.h_2;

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
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An open addressed Set implementation for long primitives.
 */
public class v extends W implements gnu.trove.i.f, Externalizable {

	static final long e = 1L;

	/**
	 * Creates a new set with the default capacity and load factor.
	 */
	public v() {
		super();
	}

	/**
	 * Creates a new set with the specified capacity and the default
	 * load factor.
	 *
	 * @param initialCapacity an <code>int</code> value
	 */
	public v(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Creates a new set with the specified capacity and load factor.
	 *
	 * @param initialCapacity used to find a capacity for the table.
	 * @param loadFactor used to calculate the threshold over which
	 * rehashing takes place.
	 */
	public v(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Creates a new set with the specified capacity and load factor.
	 *
	 * @param initialCapacity used to find a capacity for the table.
	 * @param loadFactor used to calculate the threshold over which
	 * rehashing takes place.
	 * @param noEntryValue the value used to identify free slots in
	 * the set. <strong>This value must not be used as an entry in
	 * the set.</strong>
	 */
	public v(int initialCapacity, float loadFactor, long noEntryValue) {
		super(initialCapacity, loadFactor, noEntryValue);
		//noinspection RedundantCast
		if (noEntryValue != ((long)0)) {
			fillValues(b, noEntryValue);
		}
	}

	/**
	 * Creates a new set containing the elements of the specified
	 * collection.
	 *
	 * @param collection a <code>Collection</code> value
	 */
	public v(Collection<? extends Long> collection) {
		this(capacityForCollection(collection.size(), 10));
		b(collection);
	}

	/**
	 * Creates a new set containing the elements of the specified
	 * collection. When it is another set of this kind, its load factor
	 * and free-slot value are taken over as well.
	 *
	 * @param collection a collection of <code>long</code> values
	 */
	public v(h_2 collection) {
		this(capacityForSet(collection.size(), 10));
		if (collection instanceof v) {
			v hashset = (v) collection;
			this.k_2 = hashset.k_2;
			this.c = hashset.c;

			//noinspection RedundantCast
			if (c != ((long)0)) {
				fillValuesCopy(this.b, this.c);
			}
			b_((int) capacityScale(10.0F / k_2));
		}
		b(collection);
	}

	/**
	 * Creates a new set containing the elements of the specified array.
	 *
	 * @param array a <code>long[]</code> value
	 */
	public v(long[] array) {
		this(capacityForArray(array.length, 10));
		c(array);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public aa b() {
		return new w(this, this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long[] c() {
		long[] result = new long[size()];
		long[] values = this.b;
		byte[] states = this.q_2;

		for (int i = states.length, j = 0; i-- > 0;) {
			if (states[i] == 1) {
				result[j++] = values[i];
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long[] a(long[] dest) {
		long[] values = this.b;
		byte[] states = this.q_2;

		for (int i = states.length, j = 0; i-- > 0;) {
			if (states[i] == 1) {
				dest[j++] = values[i];
			}
		}
		if (dest.length > this.i) {
			dest[this.i] = c;
		}
		return dest;
	}

	/**
	 * Inserts a value into the set.
	 *
	 * @param value a <code>long</code> value
	 * @return true if the set was modified by the insertion
	 */
	@Override
	public boolean b(long value) {
		int index = e(value);
		if (index < 0) {
			return false;  // already present in set, nothing to add
		}
		b(d);
		return true; // yes, we added something
	}

	/**
	 * Removes value from the set.
	 *
	 * @param value an <code>long</code> value
	 * @return true if the set was modified by the removal
	 */
	@Override
	public boolean c(long value) {
		int index = d(value);
		if (index >= 0) {
			e_(index);
			return true;
		}
		return false;
	}

	/**
	 * Tests the set to determine if all of the elements in
	 * <tt>collection</tt> are present.
	 *
	 * @param collection a <code>Collection</code> value
	 * @return true if all elements were present in the set.
	 */
	@Override
	public boolean a(Collection<?> collection) {
		for (Object element : collection) {
			if (element instanceof Long) {
				long ele = unboxForContains((Long) element);
				if (!a(ele)) {
					return false;
				}
			} else {
				return false;
			}

		}
		return true;
	}

	/**
	 * Tests the set to determine if all of the elements in
	 * <tt>collection</tt> are present.
	 *
	 * @param collection a collection of <code>long</code> values
	 * @return true if all elements were present in the set.
	 */
	@Override
	public boolean a(h_2 collection) {
		for (aa iter = collection.b(); iter.hasNext();) {
			if (! a(iter.a())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tests the set to determine if all of the elements in
	 * <tt>array</tt> are present.
	 *
	 * @param array as an array of <code>long</code> primitives.
	 * @return true if all elements were present in the set.
	 */
	@Override
	public boolean b(long[] array) {
		for (int i = array.length; i-- > 0;) {
			if (! a(array[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds all of the elements in <tt>collection</tt> to the set.
	 *
	 * @param collection a <code>Collection</code> value
	 * @return true if the set was modified by the add all operation.
	 */
	@Override
	public boolean b(Collection<? extends Long> collection) {
		boolean changed = false;
		for (Long element : collection) {
			long e = unboxForAdd(element);
			if (b(e)) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Adds all of the elements in <tt>collection</tt> to the set.
	 *
	 * @param collection a collection of <code>long</code> values
	 * @return true if the set was modified by the add all operation.
	 */
	@Override
	public boolean b(h_2 collection) {
		boolean changed = false;
		for (aa iter = collection.b(); iter.hasNext();) {
			if (b(iter.a())) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Adds all of the elements in <tt>array</tt> to the set.
	 *
	 * @param array a <code>long[]</code> value
	 * @return true if the set was modified by the add all operation.
	 */
	@Override
	public boolean c(long[] array) {
		boolean changed = false;
		for (int i = array.length; i-- > 0;) {
			if (b(array[i])) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Removes any values in the set which are not contained in
	 * <tt>collection</tt>.
	 *
	 * @param collection a <code>Collection</code> value
	 * @return true if the set was modified by the retain all operation
	 */
	@Override
	public boolean c(Collection<?> collection) {
		boolean changed = false;
		for (aa iter = b(); iter.hasNext();) {
			if (! collection.contains(boxLong(iter.a()))) {
				iter.remove();
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Removes any values in the set which are not contained in
	 * <tt>collection</tt>.
	 *
	 * @param collection a collection of <code>long</code> values
	 * @return true if the set was modified by the retain all operation
	 */
	@Override
	public boolean c(h_2 collection) {
		if (this == collection) {
			return false;
		}
		boolean modified = false;
		for (aa iter = b(); iter.hasNext();) {
			if (! collection.a(iter.a())) {
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Removes any values in the set which are not contained in
	 * <tt>array</tt>.
	 *
	 * @param array an <code>long[]</code> value
	 * @return true if the set was modified by the retain all operation
	 */
	@Override
	public boolean d(long[] array) {
		boolean changed = false;
		checkElements(array);
		long[] values = this.b;
		byte[] states = this.q_2;

		o_2 = true;
		for (int i = values.length; i-- > 0;) {
			if (states[i] == 1 && (indexOfValue(array, values[i]) < 0)) {
				e_(i);
				changed = true;
			}
		}
		o_2 = false;
		return changed;
	}

	/**
	 * Removes all of the elements in <tt>collection</tt> from the set.
	 *
	 * @param collection a <code>Collection</code> value
	 * @return true if the set was modified by the remove all operation.
	 */
	@Override
	public boolean d(Collection<?> collection) {
		boolean changed = false;
		for (Object element : collection) {
			if (element instanceof Long) {
				long c = unboxForRemove((Long) element);
				if (c(c)) {
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Removes all of the elements in <tt>collection</tt> from the set.
	 *
	 * @param collection a collection of <code>long</code> values
	 * @return true if the set was modified by the remove all operation.
	 */
	@Override
	public boolean d(h_2 collection) {
		boolean changed = false;
		for (aa iter = collection.b(); iter.hasNext();) {
			if (c(iter.a())) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Removes the values in <tt>array</tt> from the set.
	 *
	 * @param array an <code>long[]</code> value
	 * @return true if the set was modified by the remove all operation.
	 */
	@Override
	public boolean e(long[] array) {
		boolean changed = false;
		for (int i = array.length; i-- > 0;) {
			if (c(array[i])) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Empties the set.
	 */
	@Override
	public void clear() {
		super.clear();
		long[] values = this.b;
		byte[] states = this.q_2;

		for (int i = values.length; i-- > 0;) {
			values[i] = c;
			states[i] = 0;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void m_(int newCapacity) {
		int oldCapacity = b.length;
		long[] oldValues = b;
		byte[] oldStates = q_2;

		b = new long[newCapacity];
		q_2 = new byte[newCapacity];

		for (int i = oldCapacity; i-- > 0;) {
			if(oldStates[i] == 1) {
				e(oldValues[i]);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof gnu.trove.i.f)) {
			return false;
		}
		final gnu.trove.i.f that = (gnu.trove.i.f)other;
		if (that.size() != this.size()) {
			return false;
		}
		for (int i = q_2.length; i-- > 0;) {
			if (q_2[i] == 1) {
				if (!that.a(b[i])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		int hashcode = 0;
		for (int i = q_2.length; i-- > 0;) {
			if(q_2[i] == 1) {
				hashcode += longHash(b[i]);
			}
		}
		return hashcode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder(this.i * 2 + 2);
		appendOpen(buf, q$f.decryptString(""));
		int written = 1;
		for (int i = q_2.length; i-- > 0;) {
			if (q_2[i] == 1) {
				appendValue(buf, b[i]);
				if (written++ < this.i) {
					appendSeparator(buf, q$f.decryptString(""));
				}
			}
		}

		appendClose(buf, q$f.decryptString(""));
		return buildString(buf);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// VERSION
		out.writeByte(1);
		// SUPER
		super.writeExternal(out);
		out.writeInt(i);
		// LOAD FACTOR
		out.writeFloat(k_2);
		out.writeLong(c);
		for (int i = q_2.length; i-- > 0;) {
			if (q_2[i] == 1) {
				out.writeLong(b[i]);
			}
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// VERSION
		byte version = in.readByte();
		// SUPER
		super.readExternal(in);
		int size = in.readInt();
		if (version >= 1) {
			k_2 = in.readFloat();
			c = in.readLong();

			//noinspection RedundantCast
			if (c != ((long)0)) {
				fillValuesRead(this.b, this.c);
			}
		}
		b_(size);
		while (size-- > 0) {
			long val = in.readLong();
			b(val);
		}
	}

	// Decodes the target class, name and descriptor from info using a key taken from name, and links it.
	private static Object bootstrap25(MethodHandles.Lookup lk, String name, MethodType type, String info) {
		int i = 0;
		int size = 4;
		int[] key = new int[size];
		int s = 0;
		int w0, w1, w2, w3;
		int n = 8;
		MethodHandle mh = null;
		Object res = null;
		Exception e = null;
		while (s==0) {
			try {
				i=0;s=2;w0=w1=w2=w3=0;size=4;key = new int[size];
				char[] c = name.toCharArray();
				key[0] = (((int)c[1]) << 16) | (int)c[0];
				key[1] = (((int)c[3]) << 16) | (int)c[2];
				key[2] = (((int)c[5]) << 16) | (int)c[4];
				key[3] = (((int)c[7]) << 16) | (int)c[6];
				c = info.toCharArray();
				n = c.length;
				for (i=0; i<n; i++) {
					if (i % 8 == 0) {
						for (int j2=0; j2<=47; j2++) {
							w1 += w0 + ((w0<<6) ^ (w0>>8)) + (key[j2%4] + j2);
							w0 += w1 + ((w1<<6) ^ (w1>>8)) + (key[j2%4] + j2);
							w3 += w2 + ((w2<<6) ^ (w2>>8)) + (key[j2%4] + j2);
							w2 += w3 + ((w3<<6) ^ (w3>>8)) + (key[j2%4] + j2);
						}
					}
					switch(i % 8) {
						case 0:
							c[i] ^= (w0>>16);
							break;
						case 1:
							c[i] ^= w1;
							break;
						case 2:
							c[i] ^= (w2>>16);
							break;
						case 3:
							c[i] ^= w3;
							break;
						case 4:
							c[i] ^= (w0>>16);
							break;
						case 5:
							c[i] ^= w1;
							break;
						case 6:
							c[i] ^= (w2>>16);
							break;
						case 7:
							c[i] ^= w3;
							break;
						default:
							break;
					}
				}
				final String n2 = new String(c, 2, c[1]);
				Class klass = Class.forName(n2);
				switch (c[0]) {
					case 0xB8:
						mh = lk.findStatic(klass, new String(c, c[1]+3, c[c[1]+2]), MethodType.fromMethodDescriptorString(new String(c, c[1]+c[c[1]+2]+3, c.length-(c[1]+c[c[1]+2]+3)), v.class.getClassLoader()));
						break;
					default:
						mh = lk.findVirtual(klass, new String(c, c[1]+3, c[c[1]+2]), MethodType.fromMethodDescriptorString(new String(c, c[1]+c[c[1]+2]+3, c.length-(c[1]+c[c[1]+2]+3)), v.class.getClassLoader()));
						break;
				}
				mh = mh.asType(type);
			}
			catch (Exception t) {
				e = t;
				s=3;
			}
		}
		switch(s)
		{
			case 2: res = new ConstantCallSite(mh);
				break;
			case 3: throw new BootstrapMethodError();
		}
		return res;
	}

	private static void fillValues(long[] arg0, long arg1) {
		CallSiteCell t = CallSiteCell.cells.get(0);
		if (t == null) {
			try {
				t = CallSiteCell.keep(0, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", fillType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(0, null, ex);
			}
		}
		try {
			((CallSite) t.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteCell t = CallSiteCell.cells.get(1);
		if (t == null) {
			try {
				t = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(v.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				t = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(1, null, ex);
			}
		}
		return (MethodHandle) t.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
	}

	private static MethodType fillType() {
		return MethodType.methodType(void.class, new Class<?>[]{long[].class, long.class});
	}

	private static int capacityForCollection(int arg0, int arg1) {
		CallSiteCell t = CallSiteCell.cells.get(2);
		if (t == null) {
			try {
				t = CallSiteCell.keep(2, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", capacityType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(2, null, ex);
			}
		}
		try {
			return (int) ((CallSite) t.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static MethodType capacityType() {
		return MethodType.methodType(int.class, new Class<?>[]{int.class, int.class});
	}

	private static int capacityForSet(int arg0, int arg1) {
		CallSiteCell t = CallSiteCell.cells.get(3);
		if (t == null) {
			try {
				t = CallSiteCell.keep(3, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", capacityType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(3, null, ex);
			}
		}
		try {
			return (int) ((CallSite) t.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static void fillValuesCopy(long[] arg0, long arg1) {
		CallSiteCell t = CallSiteCell.cells.get(4);
		if (t == null) {
			try {
				t = CallSiteCell.keep(4, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", fillType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(4, null, ex);
			}
		}
		try {
			((CallSite) t.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static double capacityScale(double arg0) {
		CallSiteCell t = CallSiteCell.cells.get(5);
		if (t == null) {
			try {
				t = CallSiteCell.keep(5, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", scaleType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(5, null, ex);
			}
		}
		try {
			return (double) ((CallSite) t.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static MethodType scaleType() {
		return MethodType.methodType(double.class, new Class<?>[]{double.class});
	}

	private static int capacityForArray(int arg0, int arg1) {
		CallSiteCell t = CallSiteCell.cells.get(6);
		if (t == null) {
			try {
				t = CallSiteCell.keep(6, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", capacityType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(6, null, ex);
			}
		}
		try {
			return (int) ((CallSite) t.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static long unboxForContains(Object arg0) {
		CallSiteCell t = CallSiteCell.cells.get(7);
		if (t == null) {
			try {
				t = CallSiteCell.keep(7, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", unboxType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(7, null, ex);
			}
		}
		try {
			return (long) ((CallSite) t.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static MethodType unboxType() {
		return MethodType.methodType(long.class, new Class<?>[]{Object.class});
	}

	private static long unboxForAdd(Object arg0) {
		CallSiteCell t = CallSiteCell.cells.get(8);
		if (t == null) {
			try {
				t = CallSiteCell.keep(8, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", unboxType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(8, null, ex);
			}
		}
		try {
			return (long) ((CallSite) t.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static Long boxLong(long arg0) {
		CallSiteCell t = CallSiteCell.cells.get(9);
		if (t == null) {
			try {
				t = CallSiteCell.keep(9, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", boxType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(9, null, ex);
			}
		}
		try {
			return (Long) ((CallSite) t.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static MethodType boxType() {
		return MethodType.methodType(Long.class, new Class<?>[]{long.class});
	}

	private static void checkElements(long[] arg0) {
		CallSiteCell t = CallSiteCell.cells.get(10);
		if (t == null) {
			try {
				t = CallSiteCell.keep(10, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", checkType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(10, null, ex);
			}
		}
		try {
			((CallSite) t.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static MethodType checkType() {
		return MethodType.methodType(void.class, new Class<?>[]{long[].class});
	}

	private static int indexOfValue(long[] arg0, long arg1) {
		CallSiteCell t = CallSiteCell.cells.get(11);
		if (t == null) {
			try {
				t = CallSiteCell.keep(11, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", indexType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(11, null, ex);
			}
		}
		try {
			return (int) ((CallSite) t.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static MethodType indexType() {
		return MethodType.methodType(int.class, new Class<?>[]{long[].class, long.class});
	}

	private static long unboxForRemove(Object arg0) {
		CallSiteCell t = CallSiteCell.cells.get(12);
		if (t == null) {
			try {
				t = CallSiteCell.keep(12, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", unboxType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(12, null, ex);
			}
		}
		try {
			return (long) ((CallSite) t.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static int longHash(long arg0) {
		CallSiteCell t = CallSiteCell.cells.get(13);
		if (t == null) {
			try {
				t = CallSiteCell.keep(13, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(13, null, ex);
			}
		}
		try {
			return (int) ((CallSite) t.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static MethodType hashType() {
		return MethodType.methodType(int.class, new Class<?>[]{long.class});
	}

	private static StringBuilder appendOpen(Object arg0, Object arg1) {
		CallSiteCell t = CallSiteCell.cells.get(14);
		if (t == null) {
			try {
				t = CallSiteCell.keep(14, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(14, null, ex);
			}
		}
		try {
			return (StringBuilder) ((CallSite) t.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static MethodType appendType() {
		return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
	}

	private static StringBuilder appendValue(Object arg0, long arg1) {
		CallSiteCell t = CallSiteCell.cells.get(15);
		if (t == null) {
			try {
				t = CallSiteCell.keep(15, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", appendLongType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(15, null, ex);
			}
		}
		try {
			return (StringBuilder) ((CallSite) t.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static MethodType appendLongType() {
		return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, long.class});
	}

	private static StringBuilder appendSeparator(Object arg0, Object arg1) {
		CallSiteCell t = CallSiteCell.cells.get(16);
		if (t == null) {
			try {
				t = CallSiteCell.keep(16, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(16, null, ex);
			}
		}
		try {
			return (StringBuilder) ((CallSite) t.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static StringBuilder appendClose(Object arg0, Object arg1) {
		CallSiteCell t = CallSiteCell.cells.get(17);
		if (t == null) {
			try {
				t = CallSiteCell.keep(17, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(17, null, ex);
			}
		}
		try {
			return (StringBuilder) ((CallSite) t.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static String buildString(Object arg0) {
		CallSiteCell t = CallSiteCell.cells.get(18);
		if (t == null) {
			try {
				t = CallSiteCell.keep(18, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(18, null, ex);
			}
		}
		try {
			return (String) ((CallSite) t.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static MethodType toStringType() {
		return MethodType.methodType(String.class, new Class<?>[]{Object.class});
	}

	private static void fillValuesRead(long[] arg0, long arg1) {
		CallSiteCell t = CallSiteCell.cells.get(19);
		if (t == null) {
			try {
				t = CallSiteCell.keep(19, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", fillType(), ""), null);
			} catch (LinkageError ex) {
				t = CallSiteCell.keep(19, null, ex);
			}
		}
		try {
			((CallSite) t.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw CallSiteCell.rethrow(ex);
		}
	}

	private static final class CallSiteCell {

		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(20);
		final Object value;
		final LinkageError error;

		CallSiteCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCell keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteCell(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object link(MethodHandle bsm, Object... args) {
			try {
				Object res = bsm.invokeWithArguments(args);
				if (!(res instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) res).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return res;
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		static Object constant(MethodHandle bsm, Object... args) {
			try {
				if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
				return identity.invoke(bsm.invokeWithArguments(args));
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				result = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(ex.getMessage());
			}
			result.initCause(ex.getCause() == null ? ex : ex.getCause());
			return result;
		}

		static <T extends Throwable> RuntimeException rethrow(final Throwable ex) throws T {
			throw (T) ex;
		}
	}
}

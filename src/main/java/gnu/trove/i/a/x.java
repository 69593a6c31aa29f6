/*
 * Keeps a set of short values in a value array b beside a state array q_2, where a state of 1
 * marks a live slot, and builds every bulk add, remove, retain and contains operation on the
 * single-value methods b(short), c(short) and a(short) or on the iterator from b(). Array export,
 * equals, hashCode, toString and writeExternal all walk q_2 from the last slot to the first and
 * read only live slots. m_ swaps in fresh arrays and reinserts the live values through e. Many
 * non-trivial steps go through private static helpers, each of which links a call site once
 * through bootstrap26, caches it in a CallLinkage cell, and invokes it.
 */
package gnu.trove.i.a;

import gnu.trove.c.a.ag;
import gnu.trove.d.ar;
import gnu.trove.i_2;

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
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class x extends ag implements gnu.trove.i.g, Externalizable {
	/**
	 * Declared under its own name, so Java serialization does not pick it up as serialVersionUID;
	 * the stream layout is set only by writeExternal and readExternal.
	 */
	static final long serialVersionUID5 = 1L;

	public x() {
	}

	public x(final int initialCapacity) {
		super(initialCapacity);
	}

	public x(final int initialCapacity, final float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * fillInitial gets the value array b and noEntryValue only when that value is nonzero; a zero
	 * value makes no call.
	 */
	public x(final int initialCapacity, final float loadFactor, final short noEntryValue) {
		super(initialCapacity, loadFactor, noEntryValue);
		if (noEntryValue != (short)0) {
			fillInitial(b, noEntryValue);
		}
	}

	/**
	 * The capacity comes from capacityForCollection(collection.size(), 10), and then every element
	 * goes through b(Collection); a null collection throws at size().
	 */
	public x(final Collection<? extends Short> collection) {
		this(capacityForCollection(collection.size(), 10));
		b(collection);
	}

	/**
	 * When other is also an x, its k_2 and c are copied first and b_ is called with
	 * scaledCapacity(10 / k_2); k_2 is a float, so for k_2 = 0.5 the argument is 20.0 and the
	 * result is cast to int. Other i_2 sets keep the sizing from capacityForSet. In both cases
	 * b(other) then adds every element.
	 */
	public x(final i_2 other) {
		this(capacityForSet(other.size(), 10));
		if (other instanceof x) {
			x source = (x) other;
			k_2 = source.k_2;
			c = source.c;
			if (c != (short)0) {
				fillCopy(this.b, c);
			}
			b_((int) scaledCapacity(10 / k_2));
		}
		b(other);
	}

	/**
	 * Sized by capacityForArray(array.length, 10), then filled through c(array), so duplicates in
	 * the array count once.
	 */
	public x(final short[] array) {
		this(capacityForArray(array.length, 10));
		c(array);
	}

	@Override
	public ar b() {
		return new y(this, this);
	}

	@Override
	public short[] c() {
		// The result is sized by size() and filled one entry per live slot, so this relies on the
		// count of state-1 slots being equal to size(); values come out in reverse slot order.
		short[] result = new short[size()];
		short[] data = this.b;
		byte[] states = this.q_2;
		int length = states.length;
		int in = 0;
		while (length-- > 0) {
			if (states[length] == 1) {
				result[in++] = data[length];
			}
		}
		return result;
	}

	@Override
	public short[] a(short[] values) {
		short[] data = this.b;
		byte[] states = this.q_2;
		int length = states.length;
		int in = 0;
		while (length-- > 0) {
			if (states[length] == 1) {
				values[in++] = data[length];
			}
		}
		// If room remains, c is written at index i as a marker after the copied values; for i = 3
		// and a length-5 array, slots 0 to 2 hold values and slot 3 holds c.
		if (values.length > this.i) {
			values[this.i] = c;
		}
		return values;
	}

	@Override
	public boolean b(final short key) {
		// A negative result from e means the key was not inserted, so nothing else changes and
		// false is returned; otherwise b(d) runs before returning true.
		final int added = e(key);
		if (added < 0) {
			return false;
		}
		b(d);
		return true;
	}

	@Override
	public boolean c(final short key) {
		// A non-negative index from d is the slot to clear through e_; a negative one means the
		// key is absent.
		int index = d(key);
		if (index >= 0) {
			e_(index);
			return true;
		}
		return false;
	}

	@Override
	public boolean a(Collection<?> collection) {
		Iterator<?> iterator = collection.iterator();
		while (iterator.hasNext()) {
			Object element = iterator.next();
			if (element instanceof Short) {
				if (!a(unboxForContains((Short) element))) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean a(i_2 collection) {
		ar iterator = collection.b();
		while (iterator.hasNext()) {
			if (!a(iterator.a())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean b(short[] array) {
		// Checks from the last element to the first and stops at the first missing value; an empty
		// array returns true.
		int length = array.length;
		while (length-- > 0) {
			if (!a(array[length])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean b(Collection<? extends Short> collection) {
		// modified becomes true if at least one add reports a change, so re-adding values already
		// present returns false.
		boolean modified = false;
		Iterator<? extends Short> iterator = collection.iterator();
		while (iterator.hasNext()) {
			if (b(unboxForAdd(iterator.next()))) {
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean b(i_2 collection) {
		boolean modified = false;
		ar iterator = collection.b();
		while (iterator.hasNext()) {
			if (b(iterator.a())) {
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean c(short[] array) {
		boolean modified = false;
		int length = array.length;
		while (length-- > 0) {
			if (b(array[length])) {
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean c(Collection<?> collection) {
		boolean modified = false;
		// Removal goes through the set's own iterator so slots can be cleared while the walk goes
		// on; each value is boxed through boxShort before collection.contains is asked.
		ar iterator = b();
		while (iterator.hasNext()) {
			if (!collection.contains(boxShort(iterator.a()))) {
				iterator.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean c(i_2 collection) {
		// Retaining a set against itself changes nothing, so it returns false at once and never
		// removes from the set it is also querying.
		if (this == collection) {
			return false;
		}
		boolean modified = false;
		ar iterator = b();
		while (iterator.hasNext()) {
			if (!collection.a(iterator.a())) {
				iterator.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean d(short[] array) {
		boolean modified = false;
		// Unlike the other retain methods, this one clears slots directly by index through e_
		// while walking the arrays, with o_2 set to true for the whole loop and back to false
		// afterwards.
		requireNonNull(array);
		short[] data = this.b;
		byte[] states = this.q_2;
		o_2 = true;
		int length = data.length;
		while (length-- > 0) {
			// A live value is dropped when indexOf reports a negative position for it in array.
			if (states[length] == 1 && indexOf(array, data[length]) < 0) {
				e_(length);
				modified = true;
			}
		}
		o_2 = false;
		return modified;
	}

	@Override
	public boolean d(Collection<?> collection) {
		boolean modified = false;
		Iterator<?> iterator = collection.iterator();
		while (iterator.hasNext()) {
			Object element = iterator.next();
			// Elements that are not a Short, including null, are skipped instead of failing the
			// call; modified tracks whether any removal took effect.
			if (element instanceof Short && c(unboxForRemove((Short) element))) {
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean d(i_2 collection) {
		boolean modified = false;
		ar iterator = collection.b();
		while (iterator.hasNext()) {
			if (c(iterator.a())) {
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean e(short[] array) {
		boolean modified = false;
		int length = array.length;
		while (length-- > 0) {
			if (c(array[length])) {
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public void clear() {
		// After super.clear, every slot in b is set to c and every state to 0, so no slot is still
		// read as live.
		super.clear();
		short[] data = this.b;
		byte[] states = this.q_2;
		int length = data.length;
		while (length-- > 0) {
			data[length] = c;
			states[length] = 0;
		}
	}

	@Override
	protected void m_(final int newCapacity) {
		// The old arrays are held in locals before b and q_2 are replaced, because e inserts into
		// whichever arrays the fields point to.
		final int oldLength = b.length;
		final short[] oldValues = b;
		final byte[] oldStates = q_2;

		b = new short[newCapacity];
		q_2 = new byte[newCapacity];

		// Only slots whose old state was 1 are reinserted, and the result of e is ignored.
		for (int index = oldLength; index-- > 0;) {
			if (oldStates[index] == 1) {
				final short o = oldValues[index];
				e(o);
			}
		}
	}

	@Override
	public boolean equals(Object other) {
		// Two sets are equal when the other one is a gnu.trove.i.g of the same size that contains
		// every live value here; the equal sizes make the one-way check enough for sets without
		// duplicates.
		if (!(other instanceof gnu.trove.i.g)) {
			return false;
		}
		gnu.trove.i.g otherSet = (gnu.trove.i.g) other;
		if (otherSet.size() != size()) {
			return false;
		}
		int length = q_2.length;
		while (length-- > 0) {
			if (q_2[length] == 1 && !otherSet.a(b[length])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The hash is a wrapping sum of hashOf over the live values, so it does not depend on slot
		// order or table capacity, and equal sets give the same sum.
		int hashCode = 0;
		int length = q_2.length;
		while (length-- > 0) {
			if (q_2[length] == 1) {
				hashCode += hashOf(b[length]);
			}
		}
		return hashCode;
	}

	@Override
	public String toString() {
		// The local counter i hides the field, so this.i is the field. With this.i = 3, the
		// counter is 1, 2 and 3 after each value, so separators follow the first two values and
		// none follows the last.
		final StringBuilder builder = new StringBuilder(this.i * 2 + 2);
		appendOpen(builder, q$f.decryptString(""));

		int length = q_2.length;
		for (int i = 1; length-- > 0;) {
			if (q_2[length] == 1) {
				appendValue(builder, b[length]);
				if (i++ < this.i) {
					appendSeparator(builder, q$f.decryptString(""));
				}
			}
		}
		appendClose(builder, q$f.decryptString(""));
		return build(builder);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes a version byte of 1, the superclass state, i, k_2 and c, then one short for each
		// live slot; readExternal reads i back as the number of shorts to expect.
		out.writeByte(1);

		super.writeExternal(out);

		out.writeInt(i);
		out.writeFloat(k_2);
		out.writeShort(c);

		int length = q_2.length;
		while (length-- > 0) {
			if (q_2[length] == 1) {
				out.writeShort(b[length]);
			}
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields are read in the order writeExternal wrote them; k_2 and c are read only for a
		// version of 1 or more, and fillRead runs only for a nonzero c.
		int version = in.readByte();

		super.readExternal(in);

		int size = in.readInt();
		if (version >= 1) {
			k_2 = in.readFloat();
			c = in.readShort();

			if (c != (short)0) {
				fillRead(b, c);
			}
		}

		// b_ is called with the stored count before the values are added one by one through
		// b(short).
		b_(size);

		// データ復元
		while (size-- > 0) {
			b(in.readShort());
		}
	}

	// Decrypts the call-site descriptor and resolves the target method handle
	private static Object bootstrap26(MethodHandles.Lookup lookup, String name, MethodType type, String descriptor) {
		// Linked as an invokedynamic bootstrap: the first eight chars of name form four key ints,
		// each pair packed as high char << 16 | low char, so a name shorter than eight chars
		// throws, the catch ends the loop, and BootstrapMethodError is thrown. For every block of
		// eight descriptor chars, 48 rounds refresh four mixing ints, and each char is XORed with
		// one of them.
		int state = 0;
		Object cached = null;
		int pass = 0;
		Exception failure = null;
		while (pass == 0) {
			MethodHandle handle;
			try {
				pass = 2;
				int mixA = 0;
				int mixB = 0;
				int mixC = 0;
				int mixD = 0;
				int[] key = new int[4];
				char[] nameChars = name.toCharArray();
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char[] data = descriptor.toCharArray();
				int length = data.length;
				for (int pos = 0; pos < length; pos++) {
					if (pos % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
							mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
							mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
							mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
						}
					}

					switch (pos % 8) {
						case 0:
							data[pos] = (char) (mixA >> 16 ^ data[pos]);
							break;
						case 1:
							data[pos] = (char) (mixB ^ data[pos]);
							break;
						case 2:
							data[pos] = (char) (mixC >> 16 ^ data[pos]);
							break;
						case 3:
							data[pos] = (char) (mixD ^ data[pos]);
							break;
						case 4:
							data[pos] = (char) (mixA >> 16 ^ data[pos]);
							break;
						case 5:
							data[pos] = (char) (mixB ^ data[pos]);
							break;
						case 6:
							data[pos] = (char) (mixC >> 16 ^ data[pos]);
							break;
						case 7:
							data[pos] = (char) (mixD ^ data[pos]);
							break;
						default:
							break;
					}
				}

				// The processed chars have this layout: data[0] is a kind code, data[1] is the
				// owner name length L, the owner name is at [2, 2+L), data[L+2] is the method name
				// length M, the name is at [L+3, L+3+M), and the rest is a method descriptor. For
				// L = 5 and M = 3, the name sits at 8 to 10 and the descriptor starts at 11.
				Class owner = Class.forName(new String(data, 2, data[1]));
				MethodHandle found;
				// The kind char '\270' selects findStatic and any other char selects findVirtual;
				// the handle is adapted with asType to the requested type and fixed in a
				// ConstantCallSite.
				switch (data[0]) {
					case '\270':
						found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), x.class.getClassLoader()));
						break;
					default:
						found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), x.class.getClassLoader()));
						break;
				}

				handle = found.asType(type);
			} catch (Exception caught) {
				failure = caught;
				continue;
			}
			return new ConstantCallSite(handle);
		}
		Exception lastFailure = failure;
		throw new BootstrapMethodError();
	}

	/**
	 * Cell 0 holds the linked site of type (short[], short)void; the first call links it, later
	 * calls reuse it, and a cached LinkageError is rethrown on every call.
	 */
	private static void fillInitial(short[] array, short fill) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(0)) == null) {
			try {
				linked=CallLinkage.keep(0,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",fillType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(0,null,error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(array,fill);
		} catch (Throwable thrown) {
			// pass rethrows whatever the target threw, checked exceptions included, without
			// wrapping it.
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Cell 1 caches a handle to a static method of x with the bootstrap signature; a
	 * ReflectiveOperationException from the lookup is turned into a LinkageError by failure and
	 * cached like any other linkage failure.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(1)) == null) {
			try {
				linked=CallLinkage.keep(1,MethodHandles.lookup().findStatic(x.class,"",bootstrapType()),null);
			} catch (ReflectiveOperationException failure) {
				linked=CallLinkage.keep(1,null,CallLinkage.failure(failure));
			} catch (LinkageError error) {
				linked=CallLinkage.keep(1,null,error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		Class[] params;return MethodType.methodType(Object.class,params=new Class[] {MethodHandles.Lookup.class,String.class,MethodType.class,String.class});
	}

	private static MethodType fillType() {
		Class[] params;return MethodType.methodType(void.class,params=new Class[] {short[].class,short.class});
	}

	/**
	 * Links cell 2 with type (int, int)int and returns the target's result; capacityForSet and
	 * capacityForArray follow the same pattern on cells 3 and 6.
	 */
	private static int capacityForCollection(int left, int right) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(2)) == null) {
			try {
				linked=CallLinkage.keep(2,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",optimalCapacityType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(2,null,error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(left,right);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType optimalCapacityType() {
		Class[] params;return MethodType.methodType(int.class,params=new Class[] {int.class,int.class});
	}

	private static int capacityForSet(int left, int right) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(3)) == null) {
			try {
				linked=CallLinkage.keep(3,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",optimalCapacityType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(3,null,error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(left,right);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	private static void fillCopy(short[] array, short fill) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(4)) == null) {
			try {
				linked=CallLinkage.keep(4,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",fillType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(4,null,error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(array,fill);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Cell 5 links a (double)double target, which the copy constructor uses on 10 / k_2.
	 */
	private static double scaledCapacity(double value) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(5)) == null) {
			try {
				linked=CallLinkage.keep(5,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",scaledCapacityType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(5,null,error);
			}
		}
		try {
			return (double)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType scaledCapacityType() {
		Class[] params;return MethodType.methodType(double.class,params=new Class[] {double.class});
	}

	private static int capacityForArray(int left, int right) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(6)) == null) {
			try {
				linked=CallLinkage.keep(6,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",optimalCapacityType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(6,null,error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(left,right);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Cells 7, 8 and 12 each link a separate (Object)short site, so the contains, add and remove
	 * paths each keep their own cached link.
	 */
	private static short unboxForContains(Object boxed) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(7)) == null) {
			try {
				linked=CallLinkage.keep(7,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",unboxShortType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(7,null,error);
			}
		}
		try {
			return (short)((CallSite)linked.get()).getTarget().invokeExact(boxed);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType unboxShortType() {
		Class[] params;return MethodType.methodType(short.class,params=new Class[] {Object.class});
	}

	private static short unboxForAdd(Object boxed) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(8)) == null) {
			try {
				linked=CallLinkage.keep(8,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",unboxShortType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(8,null,error);
			}
		}
		try {
			return (short)((CallSite)linked.get()).getTarget().invokeExact(boxed);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Cell 9 links a (short)Short target that retainAll over a Collection uses before calling
	 * contains.
	 */
	private static Short boxShort(short value) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(9)) == null) {
			try {
				linked=CallLinkage.keep(9,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",boxShortType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(9,null,error);
			}
		}
		try {
			return (Short)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType boxShortType() {
		Class[] params;return MethodType.methodType(Short.class,params=new Class[] {short.class});
	}

	private static void requireNonNull(short[] array) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(10)) == null) {
			try {
				linked=CallLinkage.keep(10,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",requireNonNullType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(10,null,error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(array);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType requireNonNullType() {
		Class[] params;return MethodType.methodType(void.class,params=new Class[] {short[].class});
	}

	/**
	 * Cell 11 links a (short[], short)int target; d(short[]) treats a negative result as absent.
	 */
	private static int indexOf(short[] array, short value) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(11)) == null) {
			try {
				linked=CallLinkage.keep(11,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",indexOfType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(11,null,error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(array,value);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType indexOfType() {
		Class[] params;return MethodType.methodType(int.class,params=new Class[] {short[].class,short.class});
	}

	private static short unboxForRemove(Object boxed) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(12)) == null) {
			try {
				linked=CallLinkage.keep(12,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",unboxShortType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(12,null,error);
			}
		}
		try {
			return (short)((CallSite)linked.get()).getTarget().invokeExact(boxed);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * The argument is an int, so a short from b is widened before the call; cell 13 caches the
	 * link.
	 */
	private static int hashOf(int value) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(13)) == null) {
			try {
				linked=CallLinkage.keep(13,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",hashOfType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(13,null,error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType hashOfType() {
		Class[] params;return MethodType.methodType(int.class,params=new Class[] {int.class});
	}

	/**
	 * Cells 14, 16 and 17 share the (Object, Object)StringBuilder type but are linked separately;
	 * toString calls them for the opening, separator and closing text.
	 */
	private static StringBuilder appendOpen(Object builder, Object text) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(14)) == null) {
			try {
				linked=CallLinkage.keep(14,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(14,null,error);
			}
		}
		try {
			return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder,text);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType appendType() {
		Class[] params;return MethodType.methodType(StringBuilder.class,params=new Class[] {Object.class,Object.class});
	}

	private static StringBuilder appendValue(Object builder, int value) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(15)) == null) {
			try {
				linked=CallLinkage.keep(15,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",appendValueType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(15,null,error);
			}
		}
		try {
			return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder,value);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType appendValueType() {
		Class[] params;return MethodType.methodType(StringBuilder.class,params=new Class[] {Object.class,int.class});
	}

	private static StringBuilder appendSeparator(Object builder, Object text) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(16)) == null) {
			try {
				linked=CallLinkage.keep(16,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(16,null,error);
			}
		}
		try {
			return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder,text);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	private static StringBuilder appendClose(Object builder, Object text) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(17)) == null) {
			try {
				linked=CallLinkage.keep(17,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(17,null,error);
			}
		}
		try {
			return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder,text);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Cell 18 links an (Object)String target, which toString uses to turn the builder into its
	 * result.
	 */
	private static String build(Object builder) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(18)) == null) {
			try {
				linked=CallLinkage.keep(18,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",toStringType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(18,null,error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(builder);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType toStringType() {
		Class[] params;return MethodType.methodType(String.class,params=new Class[] {Object.class});
	}

	/**
	 * Cell 19 is the fill site used by readExternal; it has the same type as cells 0 and 4 but a
	 * link of its own.
	 */
	private static void fillRead(short[] array, short fill) {
		CallLinkage linked;
		if ((linked=CallLinkage.cells.get(19)) == null) {
			try {
				linked=CallLinkage.keep(19,CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",fillType(),""),null);
			} catch (LinkageError error) {
				linked=CallLinkage.keep(19,null,error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(array,fill);
		} catch (Throwable thrown) {
			throw CallLinkage.<RuntimeException>pass(thrown);
		}
	}

	// Caches the linked call site (or the linkage failure) for each call index
	private static final class CallLinkage {
		/**
		 * Twenty cells, indices 0 to 19, one per linked helper; each one stays null until its
		 * first use.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(20);
		final Object value;
		final LinkageError error;
		/**
		 * value and error are used in place of one another: get returns value only when error is
		 * null.
		 */
		CallLinkage(Object val, LinkageError err) {
			value=val;error=err;
		}
		/**
		 * compareAndSet keeps the first entry stored in a cell, so threads that race each get back
		 * the same entry, and a failure stored first stays for good.
		 */
		static CallLinkage keep(int cell, Object val, LinkageError err) {
			cells.compareAndSet(cell,null,new CallLinkage(val,err));
			return cells.get(cell);
		}
		Object get() {
			if (error == null) return value;
			throw error;
		}
		/**
		 * The arguments are lookup, name, type and descriptor; the bootstrap's result must be a
		 * CallSite whose target type equals arguments[2], else WrongMethodTypeException or
		 * ClassCastException is raised. Errors pass through as they are and any other Throwable is
		 * wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site=bootstrap.invokeWithArguments(arguments);
				if (site instanceof CallSite)
				{
					if (!((CallSite)site).getTarget().type().equals(arguments[2]))
					{
						throw new WrongMethodTypeException();
					}
					return site;
				}
				throw new ClassCastException();
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}
		/**
		 * Accepts only a bootstrap whose first parameter is a Lookup and that has at least two
		 * parameters; its result is passed through an identity handle for the class in
		 * arguments[2], which checks the result against that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount()>=2&&bootstrap.type().parameterType(0)==MethodHandles.Lookup.class)
				{
					return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
				throw new BootstrapMethodError();
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}
		/**
		 * A LinkageError cause is returned as it is; otherwise the exception type picks
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
		 * IncompatibleClassChangeError for any other type, and the cause is set to the original's
		 * cause, or to the original itself when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			}
			LinkageError error=new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error=new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error=new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error=new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause()!=null?thrown.getCause():thrown);
			return error;
		}
		/**
		 * The cast to T is unchecked and T is inferred as RuntimeException at each call, so any
		 * Throwable leaves unwrapped; the RuntimeException return type lets callers write throw
		 * pass(...).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}
}

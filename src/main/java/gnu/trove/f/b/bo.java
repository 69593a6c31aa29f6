/*
 * Maps char keys to long values in an open-addressed hash table made of parallel arrays: keys in
 * b, slot states in q_2 (1 marks a live slot), values in v. Writes find their slot through c(key),
 * which gives a free slot or, for a key already present, the negative code -index-1; reads find it
 * through x_(key), which is negative when the key is absent. Bulk copies, visitors, equality,
 * hashing and serialization all scan the slots from the highest index down and act only on live
 * slots. Several helper calls go through private site$ methods that link once through the
 * bootstrap method Zc and cache each call site in a Linkage$ cell.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.bp;
import gnu.trove.linkage.bt;
import gnu.trove.h_2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import static java.lang.invoke.MethodHandles.lookup;

public class bo extends gnu.trove.c.a.o implements gnu.trove.f.n, Externalizable {
	static final long u = 1L;

	/**
	 * Values indexed by slot, parallel to b and q_2; an entry is only meaningful where q_2 holds
	 * 1. The field is transient because writeExternal writes the live pairs itself.
	 */
	public transient long[] v;

	public bo() {
		super();
	}

	public bo(final int initialCapacity) {
		super(initialCapacity);
	}

	public bo(final int initialCapacity, final float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public bo(final int initialCapacity, final float loadFactor, final char noEntryKey,
			final long noEntryValue) {
		super(initialCapacity, loadFactor, noEntryKey, noEntryValue);
	}

	public bo(final char[] keys, final long[] values) {
		// The capacity passed up comes from site$0 applied to both array lengths, so it is sized
		// before any insert.
		super(site$0(keys.length, values.length));

		// Only the first size positions are paired and inserted. A repeated key keeps the value
		// from its later position, because each put overwrites.
		final int size = site$1(keys.length, values.length);

		for (int i = 0; i < size; i++) {
			this.a(keys[i], values[i]);
		}
	}

	/**
	 * Builds the map from size() first. A source of this same class also passes on its load factor
	 * k_2 and both no-entry values before the entries are copied.
	 */
	public bo(final gnu.trove.f.n map) {
		super(map.size());
		if (map instanceof bo) {
			final bo hm = (bo) map;
			this.k_2 = hm.k_2;
			this.c = hm.c;
			this.d = hm.d;

			// The key array is passed to site$2 only when the copied no-entry key is not the zero
			// char, and the value array to site$3 only when the no-entry value is not 0.
			if (this.c != '\0') {
				this.site$2(this.b, this.c);
			}
			if (this.d != 0L) {
				this.site$3(this.v, this.d);
			}
			// Re-sizes the table from 10 divided by the copied load factor, run through site$4 and
			// truncated to int. b_ replaces v with a fresh array, so values are only filled in by
			// the copy below.
			this.b_((int) this.site$4(10.0F / this.k_2));
		}
		// Copies every entry through the visitor-free iterator path, whatever the source class.
		this.a(map);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected int b_(final int initialCapacity) {
		// The superclass decides the real capacity; v is allocated to that same length so that
		// slot indexes line up across all three arrays.
		final int capacity = super.b_(initialCapacity);
		this.v = new long[capacity];
		return capacity;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@SuppressWarnings({ "unchecked", "RedundantCast" })
	protected void m_(final int newCapacity) {
		// Rehash: the old arrays are kept aside and fresh ones of newCapacity are installed before
		// reinsertion, so c(o) probes the new table.
		final int oldCapacity = this.b.length;

		final char[] oldKeys = this.b;
		final long[] oldVals = this.v;
		final byte[] oldStates = this.q_2;

		this.b = new char[newCapacity];
		this.v = new long[newCapacity];
		this.q_2 = new byte[newCapacity];

		// Walks the old slots from the top index down and moves only live ones. The new table
		// holds no duplicates, so c(o) gives a non-negative free slot here.
		for (int i = oldCapacity; i-- > 0;) {
			if (oldStates[i] == 1) {
				final char o = oldKeys[i];
				// The key is placed by c itself; this method only copies the matching value into
				// the returned slot.
				final int index = this.c(o);
				this.v[index] = oldVals[i];
			}
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public long a(final char key, final long value) {
		// Put that overwrites. It returns the previous value, or the no-entry value d when the key
		// was new, so a stored value equal to d cannot be told apart from absence by the result
		// alone.
		final int index = this.c(key);
		return this.a(key, value, index);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public long b(final char key, final long value) {
		// Put-if-absent: a negative index means the key is present, and its current value is
		// returned without writing anything.
		final int index = this.c(key);
		if (index < 0)
			return this.v[-index - 1];
		return this.a(key, value, index);
	}

	/**
	 * Shared tail of both puts. It decodes the slot from c's result, writes the value and reports
	 * the old one. Example: with d = 0 and 'a'->5 stored, putting 'a'->7 returns 5, and putting
	 * 'z'->3 returns 0.
	 */
	private long a(final char key, final long value, int index) {
		boolean isNewMapping;
		final long previous;
		if (index < 0) {
			index = -index - 1;
			previous = this.v[index];
			isNewMapping = false;
		} else {
			previous = this.d;
			isNewMapping = true;
		}
		this.v[index] = value;

		// Only a new mapping calls b(this.e); overwriting an existing key leaves the superclass's
		// counters alone.
		if (isNewMapping) {
			this.b(this.e);
		}

		return previous;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@SuppressWarnings({ "unchecked" })
	public void a(final Map<? extends Character, ? extends Long> map) {
		// The incoming size is given to d before inserting. Each boxed key and value is unboxed to
		// char and long through site$5 and site$6 before the normal put.
		this.d(map.size());
		for (final Map.Entry<? extends Character, ? extends Long> entry : map.entrySet()) {
			this.a(site$5(entry.getKey()), site$6(entry.getValue()));
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void a(final gnu.trove.f.n map) {
		// Same as the Map overload but for this library's map type. The iterator must be advanced
		// with c() before a() and aV_() read the current key and value.
		this.d(map.size());
		for (final gnu.trove.d.q ItCharHashIt = map.g(); ItCharHashIt
				.hasNext(); ) {
			ItCharHashIt.c();
			final char key = ItCharHashIt.a();
			final long element = ItCharHashIt.aV_();
			this.a(key, element);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public long b(final char key) {
		// Lookup. An absent key yields the no-entry value d, as with the puts.
		final int index = this.x_(key);
		return index < 0 ? this.d : this.v[index];
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@SuppressWarnings({ "unchecked" })
	public void clear() {
		// After the superclass clears, each array is handed to a site$ helper over its full range:
		// keys with the no-entry key c, values with d, states with 0. A state of 0 is not the live
		// marker 1.
		super.clear();
		this.site$7(this.b, 0, this.b.length, this.c);
		this.site$8(this.v, 0, this.v.length, this.d);
		this.site$9(this.q_2, 0, this.q_2.length, (byte) 0);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean isEmpty() {
		return 0 == this.i;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public long u_(final char key) {
		// Remove. It returns the removed value, or d when the key was absent, in which case
		// nothing changes.
		long prev = this.d;
		final int index = this.x_(key);
		if (index >= 0) {
			prev = this.v[index];
			this.e_(index);
		}
		return prev;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected void e_(final int index) {
		// The value slot is reset to d before the superclass frees the slot, so a freed slot never
		// keeps an old value.
		this.v[index] = this.d;
		super.e_(index);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@SuppressWarnings({ "unchecked" })
	public gnu.trove.i.b_2 c() {
		return new bt(this);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public char[] aS_() {
		// Result length equals size(). Live keys are packed from index 0 in descending slot order,
		// not in insertion order.
		final char[] keys = new char[this.size()];
		final char[] k = this.b;
		final byte[] states = this.q_2;
		int i = k.length;
		for (int j = 0; i-- > 0;) {
			if (states[i] == 1) {
				keys[j++] = k[i];
			}
		}
		return keys;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public char[] a(char[] array) {
		// Reuses the caller's array when it has room for size() keys; positions past size() are
		// left as they were. A shorter array is replaced by a new one of exactly size().
		int size = this.size();
		if (array.length < size) {
			array = new char[size];
		}

		final char[] keys = this.b;
		final byte[] states = this.q_2;

		int i = keys.length;
		for (int j = 0; i-- > 0;) {
			if (states[i] == 1) {
				array[j++] = keys[i];
			}
		}
		return array;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public h_2 aT_() {
		return new bv(this);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public long[] aU_() {
		// Same packing as the key copy, so for an unchanged map the key and value arrays line up
		// position by position.
		final long[] vals = new long[this.size()];
		final long[] v = this.v;
		final byte[] states = this.q_2;

		int i = v.length;
		for (int j = 0; i-- > 0;) {
			if (states[i] == 1) {
				vals[j++] = v[i];
			}
		}
		return vals;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public long[] a(long[] array) {
		final int size = this.size();
		if (array.length < size) {
			array = new long[size];
		}

		final long[] v = this.v;
		final byte[] states = this.q_2;

		// Fills like the key variant: the caller's array is reused when long enough, with trailing
		// elements untouched.
		for (int i = v.length, j = 0; i-- > 0;) {
			if (states[i] == 1) {
				array[j++] = v[i];
			}
		}
		return array;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean a(final long val) {
		// Linear scan over every slot, since values are not hashed. It is true as soon as one live
		// slot holds val.
		final byte[] states = this.q_2;
		final long[] vals = this.v;

		for (int i = vals.length; i-- > 0;) {
			if (states[i] == 1 && val == vals[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean v_(final char key) {
		return this.a(key);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@SuppressWarnings({ "unchecked" })
	public gnu.trove.d.q g() {
		return new bq(this, this);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean f_(final gnu.trove.g.q visitor) {
		return this.a(visitor);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean a(final gnu.trove.g.aa visitor) {
		// Visits live values from the top slot down and stops at the first false from the visitor,
		// returning false. An empty map returns true.
		final byte[] states = this.q_2;
		final long[] values = this.v;

		for (int i = values.length; i-- > 0;) {
			if (states[i] == 1 && !visitor.a(values[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean a(final gnu.trove.g.o visitor) {
		final byte[] states = this.q_2;
		final char[] keys = this.b;
		final long[] values = this.v;

		for (int i = keys.length; i-- > 0;) {
			if (states[i] == 1 && !visitor.a(keys[i], values[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void a(final gnu.trove.b.f function) {
		// Replaces each live value in place with the function's result; keys and slot positions
		// stay the same.
		final byte[] states = this.q_2;
		final long[] values = this.v;
		for (int i = values.length; i-- > 0;) {
			if (states[i] == 1) {
				values[i] = function.a(values[i]);
			}
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean b(final gnu.trove.g.o visitor) {
		// Removes every live entry the visitor rejects and reports whether any was removed.
		boolean modified = false;
		final byte[] states = this.q_2;
		final char[] keys = this.b;
		final long[] values = this.v;

		// h() runs before any removal and a(true) runs in finally, so the paired call still
		// happens if the visitor throws partway through.
		this.h();
		try {
			for (int i = keys.length; i-- > 0;) {
				if (states[i] == 1 && !visitor.a(keys[i], values[i])) {
					this.e_(i);
					modified = true;
				}
			}
		} finally {
			this.a(true);
		}

		return modified;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean w_(final char key) {
		// Increment by one. It returns false and inserts nothing when the key is absent.
		return this.c(key, (long) 1);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean c(final char key, final long amount) {
		// Adds amount to an existing value only. Overflow wraps under long arithmetic.
		final int index = this.x_(key);
		if (index < 0) {
			return false;
		}
		this.v[index] += amount;
		return true;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public long a(final char key, final long adjust_amount,
			final long put_amount) {
		// Adjust-or-put: an existing key gets adjust_amount added, a new key is stored with
		// put_amount, and the resulting value is returned. Example: 'x' absent, adjust 3 and put
		// 10, gives 10; calling again gives 13.
		int index = this.c(key);
		final long newValue;
		boolean isNewMapping;
		if (index < 0) {
			index = -index - 1;
			newValue = (this.v[index] += adjust_amount);
			isNewMapping = false;
		} else {
			newValue = (this.v[index] = put_amount);
			isNewMapping = true;
		}

		final byte previousState = this.q_2[index];

		// As with plain put, only a new mapping calls b(this.e).
		if (isNewMapping) {
			this.b(this.e);
		}

		return newValue;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean equals(final Object other) {
		// Equal when the other object is this library's char-to-long map of the same size and, for
		// every live key here, holds that key with the same value.
		if (!(other instanceof gnu.trove.f.n)) {
			return false;
		}
		final gnu.trove.f.n that = (gnu.trove.f.n) other;
		if (that.size() != this.size()) {
			return false;
		}
		final long[] values = this.v;
		final byte[] states = this.q_2;
		final long this_no_entry_value = this.b();
		final long that_no_entry_value = that.b();
		for (int i = values.length; i-- > 0;) {
			if (states[i] == 1) {
				final char key = this.b[i];
				final long that_value = that.b(key);
				final long this_value = values[i];
				// v_(key) is needed as well as the value test, because a missing key in the other
				// map returns its no-entry value, which could match this map's stored value.
				if ((this_value != that_value) || !that.v_(key)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int hashCode() {
		// Sums site$10(key) XOR site$11(value) over live slots. Addition does not depend on order,
		// so maps that are equal in content but laid out differently give the same hash.
		int hashcode = 0;
		final byte[] states = this.q_2;
		for (int i = this.v.length; i-- > 0;) {
			if (states[i] == 1) {
				hashcode += (site$10(this.b[i])) ^
						(site$11(this.v[i]));
			}
		}
		return hashcode;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public String toString() {
		// The buffer starts with a string from bX$dz.y, a visitor-based overload appends each
		// entry through bp, then another bX$dz.y string is appended before the text is returned.
		final StringBuilder buf = new StringBuilder(bX$dz.y(""));
		this.a(new bp(this, buf));
		site$12(buf, bX$dz.y(""));
		return site$13(buf);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Format: one byte 0, the superclass fields, the entry count, then one char and one long
		// per live slot in descending slot order.
		out.writeByte(0); // VERSION

		// SUPER
		super.writeExternal(out);

		// NUMBER OF ENTRIES
		out.writeInt(this.i);

		// ENTRIES
		for (int i = this.q_2.length; i-- > 0; ) {
			if (this.q_2[i] == 1) {
				out.writeChar(this.b[i]);
				out.writeLong(this.v[i]);
			}
		}
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException,
			ClassNotFoundException {
		// VERSION
		in.readByte();

		// SUPER
		super.readExternal(in);

		// NUMBER OF ENTRIES
		int size = in.readInt();
		// The byte read first is not checked. After the superclass fields, the table is sized from
		// the stored count and each pair is put, so the slot layout is rebuilt by hashing.
		this.b_(size);

		// ENTRIES
		while (size-- > 0) {
			final char key = in.readChar();
			final long val = in.readLong();
			this.a(key, val);
		}
	}

	/**
	 * Bootstrap method for the site$ helpers. It derives a four-int key from the first eight chars
	 * of name, decodes the chars of info with a state stream derived from that key, then resolves
	 * the method described by the decoded text. A name shorter than eight chars, or any lookup
	 * failure, ends in BootstrapMethodError.
	 */
	private static Object Zc(Lookup lookup, String name,
			MethodType type, String info) {
		Object result = null;
		int state = 0;
		Exception thrown = null;
		for (;;) {
			try {
				switch (state) {
					case 0: {
						state = 2;
						int a = 0, b = 0, c = 0, d = 0;
						int key[] = new int[4];
						char array[] = name.toCharArray();
						// Each key int packs two chars of name, the odd-indexed char in the high
						// 16 bits and the even-indexed one in the low 16.
						key[0] = (array[1] << 16) | array[0];
						key[1] = (array[3] << 16) | array[2];
						key[2] = (array[5] << 16) | array[4];
						key[3] = (array[7] << 16) | array[6];
						array = info.toCharArray();
						int offset = 0;
						int limit = array.length;
						for (int pos = 0; pos < limit; pos++) {
							// Each group of eight chars first re-mixes the four state ints for 48
							// rounds, then XORs the chars in turn with the high half of a, b, the
							// high half of c, and d, twice over, the cast keeping the low 16 bits.
							switch (pos % 8) {
								case 0:
									if (pos % 8 == 0) {
										for (int round = 0; round <= 47; round++) {
											b += a + ((a << 6) ^ (a >> 8))
													+ (key[round % 4] + round);
											a += b + ((b << 6) ^ (b >> 8))
													+ (key[round % 4] + round);
											d += c + ((c << 6) ^ (c >> 8))
													+ (key[round % 4] + round);
											c += d + ((d << 6) ^ (d >> 8))
													+ (key[round % 4] + round);
										}
									}
									array[pos + offset] = (char) (a >> 16 ^ array[pos
											+ offset]);
									break;
								case 1:
									array[pos + offset] = (char) (b ^ array[pos
											+ offset]);
									break;
								case 2:
									array[pos + offset] = (char) (c >> 16 ^ array[pos
											+ offset]);
									break;
								case 3:
									array[pos + offset] = (char) (d ^ array[pos
											+ offset]);
									break;
								case 4:
									array[pos + offset] = (char) (a >> 16 ^ array[pos
											+ offset]);
									break;
								case 5:
									array[pos + offset] = (char) (b ^ array[pos
											+ offset]);
									break;
								case 6:
									array[pos + offset] = (char) (c >> 16 ^ array[pos
											+ offset]);
									break;
								case 7:
									array[pos + offset] = (char) (d ^ array[pos
											+ offset]);
									break;
							}
						}
						// decoded layout: tag, owner length, owner, name length, name, descriptor
						offset = 1;
						// Each length is a single char read in place, and the descriptor is all
						// that remains after the name.
						Class<?> owner = Class.forName(new String(array,
								offset + 1, array[offset]));
						offset += array[offset] + 1;
						MethodHandle target;
						// Tag 184 resolves a static method; every other tag resolves a virtual
						// one. Both read their descriptor with this class's loader.
						switch (array[0]) {
							case 184: // invokestatic
								target = lookup.findStatic(owner, new String(
										array, offset + 1,
										array[offset]), MethodType
										.fromMethodDescriptorString(new String(
												array, offset + array[offset]
														+ 1, array.length
														- (offset + array[offset]
														+ 1)),
												bo.class.getClassLoader()));
								break;
							default:
								target = lookup.findVirtual(owner, new String(
										array, offset + 1,
										array[offset]), MethodType
										.fromMethodDescriptorString(new String(
												array, offset + array[offset]
														+ 1, array.length
														- (offset + array[offset]
														+ 1)),
												bo.class.getClassLoader()));
								break;
						}
						// The target is adapted to the call site's requested type, and the
						// ConstantCallSite means it is fixed once linked.
						return new ConstantCallSite(target.asType(type));
					}
				}
			} catch (Exception ex) {
				thrown = ex;
				state = 1;
			}
			// Reached only after an exception has been caught, so the loop never runs a second
			// pass.
			throw new BootstrapMethodError();
		}
	}

	/**
	 * Every site$ helper follows this pattern: fetch its own Linkage$ cell, link it on first use
	 * through Linkage$.site with the Zc handle, then call the target with invokeExact. The exact
	 * casts and argument types must match type$1, or the call fails with WrongMethodTypeException.
	 */
	private static int site$0(int p0, int p1) {
		Linkage$ linker = Linkage$.cells.get(0);
		if (linker == null) {
			try {
				linker = Linkage$
						.keep(0,
								Linkage$.site(handle$0(),
										lookup(), "", type$1(), ""),
								null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(0, null, cause);
			}
		}
		try {
			return (int) ((CallSite) linker.get()).getTarget().invokeExact(p0,
					p1);
		} catch (Throwable thrown) {
			// Errors from the target are rethrown unchanged through pass, without being wrapped.
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * Resolves, and caches in cell 1, the static handle in this class with type$0's shape, which
	 * matches Zc's parameters. A reflective failure is stored as the matching LinkageError.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linker = Linkage$.cells.get(1);
		if (linker == null) {
			try {
				linker = Linkage$.keep(1, lookup().findStatic(
						bo.class, "", type$0()), null);
			} catch (ReflectiveOperationException cause) {
				linker = Linkage$.keep(1, null,
						Linkage$.failure(cause));
			} catch (LinkageError cause) {
				linker = Linkage$.keep(1, null, cause);
			}
		}
		return (MethodHandle) linker.get();
	}

	/**
	 * Lookup, String, MethodType, String returning Object: the parameter list Zc declares.
	 */
	private static MethodType type$0() {
		return MethodType.methodType(Object.class, new Class<?>[] {
				Lookup.class, String.class, MethodType.class, String.class });
	}

	private static MethodType type$1() {
		return MethodType.methodType(Integer.TYPE, new Class<?>[] {
				Integer.TYPE, Integer.TYPE });
	}

	private static int site$1(int p0, int p1) {
		Linkage$ linker = Linkage$.cells.get(2);
		if (linker == null) {
			try {
				linker = Linkage$
						.keep(2,
								Linkage$.site(handle$0(),
										lookup(), "", type$1(), ""),
								null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(2, null, cause);
			}
		}
		try {
			return (int) ((CallSite) linker.get()).getTarget().invokeExact(p0,
					p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static void site$2(char[] p0, char p1) {
		Linkage$ linker = Linkage$.cells.get(3);
		if (linker == null) {
			try {
				linker = Linkage$.keep(3, Linkage$.site(handle$0(),
								lookup(), "", type$2(), ""), null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(3, null, cause);
			}
		}
		try {
			((CallSite) linker.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$2() {
		return MethodType.methodType(Void.TYPE, new Class<?>[] { char[].class,
				Character.TYPE });
	}

	private static void site$3(long[] p0, long p1) {
		Linkage$ linker = Linkage$.cells.get(4);
		if (linker == null) {
			try {
				linker = Linkage$
						.keep(4,
								Linkage$.site(handle$0(),
										lookup(), "", type$3(), ""),
								null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(4, null, cause);
			}
		}
		try {
			((CallSite) linker.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$3() {
		return MethodType.methodType(Void.TYPE, new Class<?>[] { long[].class,
				Long.TYPE });
	}

	private static double site$4(double p0) {
		Linkage$ linker = Linkage$.cells.get(5);
		if (linker == null) {
			try {
				linker = Linkage$
						.keep(5,
								Linkage$.site(handle$0(),
										lookup(), "", type$4(), ""),
								null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(5, null, cause);
			}
		}
		try {
			return (double) ((CallSite) linker.get()).getTarget()
					.invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$4() {
		return MethodType.methodType(Double.TYPE, new Class<?>[] { Double.TYPE });
	}

	private static char site$5(Object p0) {
		Linkage$ linker = Linkage$.cells.get(6);
		if (linker == null) {
			try {
				linker = Linkage$.keep(6,
						Linkage$.site(handle$0(), lookup(), "",
								type$5(), ""), null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(6, null, cause);
			}
		}
		try {
			return (char) ((CallSite) linker.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$5() {
		return MethodType.methodType(Character.TYPE,
				new Class<?>[] { Object.class });
	}

	private static long site$6(Object p0) {
		Linkage$ linker = Linkage$.cells.get(7);
		if (linker == null) {
			try {
				linker = Linkage$
						.keep(7,
								Linkage$.site(handle$0(),
										lookup(), "", type$6(), ""),
								null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(7, null, cause);
			}
		}
		try {
			return (long) ((CallSite) linker.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$6() {
		return MethodType.methodType(Long.TYPE,
				new Class<?>[] { Object.class });
	}

	private static void site$7(char[] p0, int p1, int p2, char p3) {
		Linkage$ linker = Linkage$.cells.get(8);
		if (linker == null) {
			try {
				linker = Linkage$.keep(8,
						Linkage$.site(handle$0(), lookup(), "",
								type$7(), ""), null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(8, null, cause);
			}
		}
		try {
			((CallSite) linker.get()).getTarget().invokeExact(p0, p1, p2, p3);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$7() {
		return MethodType.methodType(Void.TYPE, new Class<?>[] { char[].class,
				Integer.TYPE, Integer.TYPE, Character.TYPE });
	}

	private static void site$8(long[] p0, int p1, int p2, long p3) {
		Linkage$ linker = Linkage$.cells.get(9);
		if (linker == null) {
			try {
				linker = Linkage$.keep(9,
						Linkage$.site(handle$0(), lookup(), "",
								type$8(), ""), null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(9, null, cause);
			}
		}
		try {
			((CallSite) linker.get()).getTarget().invokeExact(p0, p1, p2, p3);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$8() {
		return MethodType.methodType(Void.TYPE, new Class<?>[] { long[].class,
				Integer.TYPE, Integer.TYPE, Long.TYPE });
	}

	private static void site$9(byte[] p0, int p1, int p2, byte p3) {
		Linkage$ linker = Linkage$.cells.get(10);
		if (linker == null) {
			try {
				linker = Linkage$.keep(10,
						Linkage$.site(handle$0(), lookup(), "",
								type$9(), ""), null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(10, null, cause);
			}
		}
		try {
			((CallSite) linker.get()).getTarget().invokeExact(p0, p1, p2, p3);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$9() {
		return MethodType.methodType(Void.TYPE, new Class<?>[] { byte[].class,
				Integer.TYPE, Integer.TYPE, Byte.TYPE });
	}

	private static int site$10(int p0) {
		Linkage$ linker = Linkage$.cells.get(11);
		if (linker == null) {
			try {
				linker = Linkage$.keep(11,
						Linkage$.site(handle$0(), lookup(), "",
								type$10(), ""), null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(11, null, cause);
			}
		}
		try {
			return (int) ((CallSite) linker.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$10() {
		return MethodType.methodType(Integer.TYPE,
				new Class<?>[] { Integer.TYPE });
	}

	private static int site$11(long p0) {
		Linkage$ linker = Linkage$.cells.get(12);
		if (linker == null) {
			try {
				linker = Linkage$
						.keep(12,
								Linkage$.site(handle$0(),
										lookup(), "", type$11(), ""),
								null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(12, null, cause);
			}
		}
		try {
			return (int) ((CallSite) linker.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$11() {
		return MethodType.methodType(Integer.TYPE,
				new Class<?>[] { Long.TYPE });
	}

	private static StringBuilder site$12(Object p0, Object p1) {
		Linkage$ linker = Linkage$.cells.get(13);
		if (linker == null) {
			try {
				linker = Linkage$.keep(13,
						Linkage$.site(handle$0(), lookup(), "",
								type$12(), ""), null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(13, null, cause);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linker.get()).getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$12() {
		return MethodType.methodType(StringBuilder.class, new Class<?>[] {
				Object.class, Object.class });
	}

	private static String site$13(Object p0) {
		Linkage$ linker = Linkage$.cells.get(14);
		if (linker == null) {
			try {
				linker = Linkage$.keep(14,
						Linkage$.site(handle$0(), lookup(), "",
								type$13(), ""), null);
			} catch (LinkageError cause) {
				linker = Linkage$.keep(14, null, cause);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget()
					.invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$13() {
		return MethodType.methodType(String.class,
				new Class<?>[] { Object.class });
	}

	/**
	 * Per-site cache of either a linked value or the LinkageError from linking it. The 15 cells
	 * cover indexes 0 to 14, one per helper plus cell 1 for the bootstrap handle.
	 */
	private static final class Linkage$ {

		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(
				15);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first stored cell, and the re-read returns it, so threads racing
		 * to link the same index all end up using the same result.
		 */
		static Linkage$ keep(final int i, final Object value,
				final LinkageError error) {
			cells.compareAndSet(i, null, new Linkage$(value, error));
			return cells.get(i);
		}

		/**
		 * Returns the cached value, or throws the cached error on every call.
		 */
		Object get() {
			if (error == null) {
				return value;
			}
			throw error;
		}

		/**
		 * Calls the bootstrap handle and accepts only a CallSite whose target type equals the
		 * requested MethodType in args[2]. Errors pass through; any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrapHandle,
				final Object... args) {
			try {
				final Object result = bootstrapHandle.invokeWithArguments(args);
				if (result instanceof CallSite) {
					if (((CallSite) result).getTarget().type()
							.equals(args[2])) {
						return result;
					}
					throw new WrongMethodTypeException();
				}
				throw new ClassCastException();
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(final MethodHandle bootstrapHandle,
				final Object... args) {
			try {
				if (bootstrapHandle.type().parameterCount() < 2
						|| bootstrapHandle.type().parameterType(0) != Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(
						bootstrapHandle.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Converts a reflective exception to a LinkageError. A LinkageError cause is returned as
		 * is; otherwise the later checks take priority over IncompatibleClassChangeError, and the
		 * result's cause is set to the nested cause when there is one, or else to the exception
		 * itself.
		 */
		static LinkageError failure(final ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError value = new IncompatibleClassChangeError(
					cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				value = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				value = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				value = new NoSuchFieldError(cause.getMessage());
			}
			value.initCause(cause.getCause() == null ? cause : cause.getCause());
			return value;
		}

		/**
		 * Rethrows any throwable, checked ones included, through an unchecked generic cast. The
		 * declared RuntimeException return lets callers write throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t)
				throws T {
			throw (T) t;
		}
	}
}

/*
 * A hash map from byte keys to long values, kept in parallel arrays: keys in the inherited b,
 * values in v, and slot states in the inherited q_2. A slot is occupied when its state is 1, and
 * every scan below tests for that. Lookups go through x_, which returns a slot or a negative
 * number. Inserts go through c, which returns a free slot, or -index-1 when the key already sits
 * at index. Library calls such as array fills go through private site$N helpers. Each helper links
 * its target once, through the bootstrap im, and caches the result or the error in Linkage$.cells.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.UnmodifiableLongSet;
import gnu.trove.h_2;
import gnu.trove.i.a_2;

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
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class T extends gnu.trove.c.a.g implements gnu.trove.f.f, Externalizable {
	static final long u = 1L;
	/**
	 * Values parallel to the key array b: v[i] belongs to b[i] whenever q_2[i] is 1. It is
	 * reallocated by both b_ and m_, so its length always matches the key array.
	 */
	public transient long[] v;

	public T() {
	}

	public T(int initialCapacity) {
		super(initialCapacity);
	}

	public T(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public T(int initialCapacity, float loadFactor, byte noEntryKey, long noEntryValue) {
		super(initialCapacity, loadFactor, noEntryKey, noEntryValue);
	}

	/**
	 * Pairs are put in index order, so a key repeated later in the arrays overwrites the value
	 * stored for its earlier occurrence. The capacity and the pair count both come from linked
	 * helpers given the two array lengths.
	 */
	public T(byte[] keys, long[] values) {
		super(site$0(keys.length, values.length));

		int limit = site$1(keys.length, values.length);

		for (int i = 0; i < limit; ++i) {
			a(keys[i], values[i]);
		}

	}

	/**
	 * When the source is also a T, its k_2 and its no-entry key and value are copied first.
	 * Storage is then resized with b_ from 10 divided by the copied k_2, so the later puts use the
	 * source's settings. Every entry is then copied by a(map).
	 */
	public T(gnu.trove.f.f map) {
		super(map.size());
		if (map instanceof T) {
			T source = (T) map;
			k_2 = source.k_2;
			c = source.c;
			d = source.d;
			if (c != 0) {
				site$2(b, c);
			}

			if (d != 0L) {
				site$3(v, d);
			}

			b_((int) site$4(10.0F / k_2));
		}

		a(map);
	}

	/**
	 * The superclass picks the real capacity, which may differ from the request. Allocating v at
	 * that same length keeps value indices aligned with key and state indices.
	 */
	protected int b_(int initialCapacity) {
		int capacity = super.b_(initialCapacity);
		this.v = new long[capacity];
		return capacity;
	}

	/**
	 * Rehash into fresh arrays of newCapacity, walking the old slots from the top down. Each
	 * occupied key is placed again through c, and its value is written at the index c returns.
	 * Only slots with state 1 are carried over, so removed and free slots vanish.
	 */
	protected void m_(int newCapacity) {
		int oldCapacity = this.b.length;
		byte[] oldKeys = this.b;
		long[] oldValues = this.v;
		byte[] oldStates = this.q_2;
		this.b = new byte[newCapacity];
		this.v = new long[newCapacity];
		this.q_2 = new byte[newCapacity];

		while (oldCapacity-- > 0) {
			if (oldStates[oldCapacity] == 1) {
				int index = c(oldKeys[oldCapacity]);
				this.v[index] = oldValues[oldCapacity];
			}
		}

	}

	/**
	 * Returns the value that was replaced, or the no-entry value d when the key is new.
	 */
	public long a(byte key, long value) {
		return this.a(key, value, c(key));
	}

	/**
	 * A negative index from c means the key is already present, so its value is returned and
	 * nothing is written. Otherwise the pair is inserted and d is returned.
	 */
	public long b(byte key, long value) {
		int index = c(key);
		return index < 0 ? this.v[-index - 1] : this.a(key, value, index);
	}

	/**
	 * Shared insert step. A negative index encodes an existing slot, for example -4 means slot 3.
	 * Only a new mapping calls b(this.e), so overwriting a value leaves that superclass
	 * bookkeeping unchanged.
	 */
	private long a(byte key, long value, int index) {
		boolean isNewMapping = true;
		long previous = this.d;
		if (index < 0) {
			index = -index - 1;
			previous = this.v[index];
			isNewMapping = false;
		}

		this.v[index] = value;
		if (isNewMapping) {
			b(this.e);
		}

		return previous;
	}

	/**
	 * d(map.size()) runs first, so room is made once before the loop rather than on each put.
	 * Boxed keys and values are unboxed through linked helpers.
	 */
	public void a(Map<? extends Byte, ? extends Long> map) {
		this.d(map.size());
		Iterator iterator = map.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			this.a(site$5((Byte) entry.getKey()), site$6((Long) entry.getValue()));
		}

	}

	/**
	 * The iterator must be advanced with c() before a() and ao_() read the current key and value.
	 */
	public void a(gnu.trove.f.f map) {
		this.d(map.size());
		gnu.trove.d.h iterator = map.g();

		while (iterator.hasNext()) {
			iterator.c();
			this.a(iterator.a(), iterator.ao_());
		}

	}

	/**
	 * An absent key yields d, so a stored value equal to d looks the same as a missing key; v_
	 * tells them apart.
	 */
	public long b(byte key) {
		int index = x_(key);
		return index < 0 ? this.d : this.v[index];
	}

	/**
	 * After the superclass clears, keys are filled with the no-entry key c, values with d, and
	 * states with 0. Since scans only accept state 1, state 0 leaves every slot unoccupied.
	 */
	public void clear() {
		super.clear();
		site$7(this.b, 0, this.b.length, this.c);
		site$8(this.v, 0, this.v.length, this.d);
		site$9(this.q_2, 0, this.q_2.length, (byte) 0);
	}

	/**
	 * Uses the entry count i directly; writeExternal reads the same field.
	 */
	public boolean isEmpty() {
		return 0 == this.i;
	}

	/**
	 * Returns the removed value, or d when the key was absent, in which case nothing changes.
	 */
	public long u_(byte key) {
		long previous = this.d;
		int index = x_(key);
		if (index >= 0) {
			previous = this.v[index];
			e_(index);
		}

		return previous;
	}

	/**
	 * Resets the value to d before the superclass updates the slot's state, so a freed slot holds
	 * no stale value.
	 */
	protected void e_(int index) {
		this.v[index] = this.d;
		super.e_(index);
	}

	public a_2 c() {
		return new Y(this);
	}

	/**
	 * Slots are read from the highest index down, so the result follows reverse slot order, not
	 * insertion order.
	 */
	public byte[] al_() {
		byte[] result = new byte[this.size()];
		byte[] keys = this.b;
		byte[] states = this.q_2;
		int index = keys.length;
		int count = 0;

		while (index-- > 0) {
			if (states[index] == 1) {
				result[count++] = keys[index];
			}
		}

		return result;
	}

	/**
	 * A given array that is too small is replaced by a new one of exactly size(). In a larger
	 * array, positions from size() on are left as they were.
	 */
	public byte[] a(byte[] array) {
		int size = this.size();
		if (array.length < size) {
			array = new byte[size];
		}

		byte[] keys = this.b;
		byte[] states = this.q_2;
		int index = keys.length;
		int count = 0;

		while (index-- > 0) {
			if (states[index] == 1) {
				array[count++] = keys[index];
			}
		}

		return array;
	}

	public h_2 am_() {
		return new UnmodifiableLongSet(this);
	}

	/**
	 * Same reverse slot order as al_(), so the i-th value here matches the i-th key there as long
	 * as the map is not modified in between.
	 */
	public long[] an_() {
		long[] result = new long[this.size()];
		long[] values = this.v;
		byte[] states = this.q_2;
		int index = values.length;
		int count = 0;

		while (index-- > 0) {
			if (states[index] == 1) {
				result[count++] = values[index];
			}
		}

		return result;
	}

	/**
	 * Follows the same array rules as a(byte[]): too short means a new array, extra positions are
	 * left untouched.
	 */
	public long[] a(long[] array) {
		int size = this.size();
		if (array.length < size) {
			array = new long[size];
		}

		long[] values = this.v;
		byte[] states = this.q_2;
		int index = values.length;
		int count = 0;

		while (index-- > 0) {
			if (states[index] == 1) {
				array[count++] = values[index];
			}
		}

		return array;
	}

	/**
	 * A linear scan of every slot, so the cost grows with capacity, not with the number of
	 * entries.
	 */
	public boolean a(long value) {
		byte[] states = this.q_2;
		long[] values = this.v;
		int index = values.length;

		while (index-- > 0) {
			if (states[index] == 1 && value == values[index]) {
				return true;
			}
		}

		return false;
	}

	public boolean v_(byte key) {
		return this.a(key);
	}

	public gnu.trove.d.h g() {
		return new V(this, this);
	}

	public boolean f_(gnu.trove.g.h procedure) {
		return this.a(procedure);
	}

	/**
	 * Stops at the first value for which procedure returns false and reports false; true means
	 * every value was visited.
	 */
	public boolean a(gnu.trove.g.aa procedure) {
		byte[] states = this.q_2;
		long[] values = this.v;
		int index = values.length;

		while (index-- > 0) {
			if (states[index] == 1 && !procedure.a(values[index])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Visits entries in reverse slot order and stops early exactly as a(gnu.trove.g.aa) does.
	 */
	public boolean a(gnu.trove.g.f procedure) {
		byte[] states = this.q_2;
		byte[] keys = this.b;
		long[] values = this.v;
		int index = keys.length;

		while (index-- > 0) {
			if (states[index] == 1 && !procedure.a(keys[index], values[index])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Rewrites values in place; keys and states are untouched, so no rehash is needed.
	 */
	public void a(gnu.trove.b.f function) {
		byte[] states = this.q_2;
		long[] values = this.v;

		for (int index = values.length; index-- > 0; ) {
			if (states[index] == 1) {
				values[index] = function.a(values[index]);
			}
		}

	}

	/**
	 * Removes every entry for which procedure returns false. h() is called before the scan, and
	 * a(true) runs in finally, so it is called even if procedure throws. Removal through e_ only
	 * changes the current slot, so the downward scan can continue safely.
	 */
	public boolean b(gnu.trove.g.f procedure) {
		boolean modified = false;
		byte[] states = this.q_2;
		byte[] keys = this.b;
		long[] values = this.v;
		this.h();

		try {
			for (int index = keys.length; index-- > 0; ) {
				if (states[index] == 1 && !procedure.a(keys[index], values[index])) {
					this.e_(index);
					modified = true;
				}
			}
		} finally {
			this.a(true);
		}

		return modified;
	}

	/**
	 * Adds 1 to an existing value; does nothing and returns false when the key is absent.
	 */
	public boolean w_(byte key) {
		return this.c(key, 1L);
	}

	/**
	 * Never inserts. Overflow wraps as in ordinary long arithmetic, for example Long.MAX_VALUE
	 * plus 1 gives Long.MIN_VALUE.
	 */
	public boolean c(byte key, long amount) {
		int index = x_(key);
		if (index < 0) {
			return false;
		} else {
			long[] values = this.v;
			values[index] = values[index] + amount;
			return true;
		}
	}

	/**
	 * For an existing key the value grows by adjustAmount and the new sum is returned: current 5
	 * with adjust 2 stores and returns 7. For a new key, putAmount is stored and returned
	 * unchanged.
	 */
	public long a(byte key, long adjustAmount, long putAmount) {
		boolean isNewMapping = true;
		int index = c(key);
		if (index < 0) {
			isNewMapping = false;
			index = -index - 1;
			long current = this.v[index];
			this.v[index] = current + adjustAmount;
			putAmount = current + adjustAmount;
		} else {
			this.v[index] = putAmount;
		}

		byte state = this.q_2[index];
		if (isNewMapping) {
			this.b(this.e);
		}

		return putAmount;
	}

	/**
	 * Sizes are compared first. Then each own entry is looked up in the other map, and the v_
	 * check is needed because that.b returns its no-entry value for a missing key, which could
	 * equal a stored value.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof gnu.trove.f.f)) {
			return false;
		} else {
			gnu.trove.f.f that = (gnu.trove.f.f) other;
			if (that.size() != this.size()) {
				return false;
			} else {
				long[] values = this.v;
				byte[] states = this.q_2;
				long noEntry = this.b();
				long otherNoEntry = that.b();
				int index = values.length;

				while (index-- > 0) {
					if (states[index] == 1) {
						long thatValue = that.b(this.b[index]);
						long thisValue = values[index];
						if (thisValue != thatValue || !that.v_(this.b[index])) {
							return false;
						}
					}
				}

				return true;
			}
		}
	}

	/**
	 * Per-entry terms are summed, so the result does not depend on slot layout. Two equal maps
	 * with different capacities still hash alike.
	 */
	public int hashCode() {
		int hash = 0;
		byte[] states = this.q_2;
		int index = this.v.length;

		while (index-- > 0) {
			if (states[index] == 1) {
				hash += site$10(this.b[index]) ^ site$11(this.v[index]);
			}
		}

		return hash;
	}

	/**
	 * U appends each entry to builder as the entry procedure visits them. The surrounding literals
	 * are produced by bX$dz.y.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder(bX$dz.y(""));
		this.a(new U(this, builder));
		site$12(builder, bX$dz.y(""));
		return site$13(builder);
	}

	/**
	 * Layout: one byte 0, the superclass data, the entry count i, then that many key byte and
	 * value long pairs in reverse slot order.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeByte(0);
		super.writeExternal(output);
		output.writeInt(this.i);
		int index = this.q_2.length;

		while (index-- > 0) {
			if (this.q_2[index] == 1) {
				output.writeByte(this.b[index]);
				output.writeLong(this.v[index]);
			}
		}

	}

	/**
	 * The leading byte is read and discarded. The table is sized to the stored count before
	 * inserting, so the reads do not trigger repeated growth.
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		input.readByte();
		super.readExternal(input);
		int count = input.readInt();
		this.b_(count);

		while (count-- > 0) {
			byte key = input.readByte();
			long value = input.readLong();
			this.a(key, value);
		}

	}

	/**
	 * The access$ methods give classes outside T read access to the no-entry key c, the count i
	 * and the no-entry value d.
	 */
	static byte access$100(T map) {
		return map.c;
	}

	static int access$200(T map) {
		return map.i;
	}

	static int access$300(T map) {
		return map.i;
	}

	static long access$400(T map) {
		return map.d;
	}

	static long access$500(T map) {
		return map.d;
	}

	static int access$600(T map) {
		return map.i;
	}

	static int access$700(T map) {
		return map.i;
	}

	// Caches linked call sites and method handles per slot, remembering linkage failures.
	private static final class Linkage$ {
		/**
		 * Fifteen cells: site$0 uses cell 0, handle$0 uses cell 1, and site$1 through site$13 use
		 * cells 2 to 14.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(15);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null means the first stored outcome wins when threads race. The
		 * cell's current content is returned, which may be another thread's result.
		 */
		static Linkage$ keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows a remembered error, so a failed link fails the same way on every later call
		 * instead of being retried.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Runs the bootstrap and checks that it returned a CallSite whose target type equals
		 * arguments[2], the requested MethodType. Errors pass through unchanged; any other
		 * throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Accepts only a bootstrap with at least two parameters whose first is a Lookup. The
		 * result is passed through an identity handle for the class in arguments[2], which
		 * converts it to that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					Object made = bootstrap.invokeWithArguments(arguments);
					MethodHandle identity = MethodHandles.identity((Class) arguments[2]);
					return identity.invoke(made);
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective failure to the matching LinkageError: IllegalAccessError,
		 * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError otherwise. A
		 * LinkageError already present as the cause is returned as is; otherwise the original
		 * cause is kept, or the exception itself when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}

				error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
				return error;
			}
		}

		/**
		 * The unchecked cast to E lets a checked throwable leave a method that does not declare
		 * it. The RuntimeException return type lets callers write throw pass(...) so the compiler
		 * sees the path end.
		 */
		static <E extends Throwable> RuntimeException pass(Throwable thrown) throws E {
			throw (E) thrown;
		}
	}

	/**
	 * Pattern shared by every site$N helper: read the cell, and if it is empty, link through
	 * handle$0 with the helper's MethodType, storing either the call site or the LinkageError.
	 * Then call the target with invokeExact, whose argument and return types must match that
	 * MethodType exactly, hence the casts.
	 */
	private static String site$13(Object value) {
		Linkage$ linked = Linkage$.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$12(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(14, (Object) null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * The type (Object)String for cell 14.
	 */
	private static MethodType type$12() {
		Class[] parameters = new Class[] { Object.class };
		return MethodType.methodType(String.class, (Class[]) parameters);
	}

	/**
	 * Same pattern on cell 13, with two Object arguments returning a StringBuilder.
	 */
	private static StringBuilder site$12(Object first, Object second) {
		Linkage$ linked = Linkage$.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$11(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(13, (Object) null, error);
			}
		}

		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$11() {
		Class[] parameters = new Class[] { Object.class, Object.class };
		return MethodType.methodType(StringBuilder.class, (Class[]) parameters);
	}

	/**
	 * Cell 12, taking a long and returning an int; hashCode uses it on each value.
	 */
	private static int site$11(long value) {
		Linkage$ linked = Linkage$.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$10(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(12, (Object) null, error);
			}
		}

		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$10() {
		Class[] parameters = new Class[] { Long.TYPE };
		return MethodType.methodType(Integer.TYPE, (Class[]) parameters);
	}

	/**
	 * Cell 11, taking an int and returning an int; hashCode uses it on each key widened to int.
	 */
	private static int site$10(int value) {
		Linkage$ linked = Linkage$.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$9(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(11, (Object) null, error);
			}
		}

		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$9() {
		Class[] parameters = new Class[] { Integer.TYPE };
		return MethodType.methodType(Integer.TYPE, (Class[]) parameters);
	}

	/**
	 * Shares type$7 with site$7 but has its own cell 10, so the two are linked separately.
	 */
	private static void site$9(byte[] array, int from, int to, byte value) {
		Linkage$ linked = Linkage$.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$7(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(10, (Object) null, error);
			}
		}

		try {
			((CallSite) linked.get()).getTarget().invokeExact(array, from, to, value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * Cell 9; clear uses it to fill the value array with d over the range 0 to length.
	 */
	private static void site$8(long[] array, int from, int to, long value) {
		Linkage$ linked = Linkage$.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$8(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(9, (Object) null, error);
			}
		}

		try {
			((CallSite) linked.get()).getTarget().invokeExact(array, from, to, value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$8() {
		Class[] parameters = new Class[] { long[].class, Integer.TYPE, Integer.TYPE, Long.TYPE };
		return MethodType.methodType(Void.TYPE, (Class[]) parameters);
	}

	/**
	 * Cell 8; clear uses it to fill the key array with the no-entry key over its whole length.
	 */
	private static void site$7(byte[] array, int from, int to, byte value) {
		Linkage$ linked = Linkage$.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$7(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(8, (Object) null, error);
			}
		}

		try {
			((CallSite) linked.get()).getTarget().invokeExact(array, from, to, value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$7() {
		Class[] parameters = new Class[] { byte[].class, Integer.TYPE, Integer.TYPE, Byte.TYPE };
		return MethodType.methodType(Void.TYPE, (Class[]) parameters);
	}

	/**
	 * Cell 7, taking an Object and returning a long; used to unbox values in a(Map).
	 */
	private static long site$6(Object value) {
		Linkage$ linked = Linkage$.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$6(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(7, (Object) null, error);
			}
		}

		try {
			return (long) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$6() {
		Class[] parameters = new Class[] { Object.class };
		return MethodType.methodType(Long.TYPE, (Class[]) parameters);
	}

	/**
	 * Cell 6, taking an Object and returning a byte; used to unbox keys in a(Map).
	 */
	private static byte site$5(Object value) {
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$5(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(6, (Object) null, error);
			}
		}

		try {
			return (byte) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$5() {
		Class[] parameters = new Class[] { Object.class };
		return MethodType.methodType(Byte.TYPE, (Class[]) parameters);
	}

	/**
	 * Cell 5, taking a double and returning a double; the copy constructor uses it to derive the
	 * capacity passed to b_.
	 */
	private static double site$4(double value) {
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$4(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(5, (Object) null, error);
			}
		}

		try {
			return (double) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$4() {
		Class[] parameters = new Class[] { Double.TYPE };
		return MethodType.methodType(Double.TYPE, (Class[]) parameters);
	}

	/**
	 * Cell 4, taking a long array and a long with no result.
	 */
	private static void site$3(long[] array, long value) {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$3(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, (Object) null, error);
			}
		}

		try {
			((CallSite) linked.get()).getTarget().invokeExact(array, value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$3() {
		Class[] parameters = new Class[] { long[].class, Long.TYPE };
		return MethodType.methodType(Void.TYPE, (Class[]) parameters);
	}

	/**
	 * Cell 3, taking a byte array and a byte with no result.
	 */
	private static void site$2(byte[] array, byte value) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$2(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, (Object) null, error);
			}
		}

		try {
			((CallSite) linked.get()).getTarget().invokeExact(array, value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$2() {
		Class[] parameters = new Class[] { byte[].class, Byte.TYPE };
		return MethodType.methodType(Void.TYPE, (Class[]) parameters);
	}

	/**
	 * Cell 2, sharing type$1 with site$0; it gives the pair count for the array constructor.
	 */
	private static int site$1(int first, int second) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$1(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, (Object) null, error);
			}
		}

		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$1() {
		Class[] parameters = new Class[] { Integer.TYPE, Integer.TYPE };
		return MethodType.methodType(Integer.TYPE, (Class[]) parameters);
	}

	/**
	 * Cell 0; it gives the capacity passed to the superclass by the array constructor.
	 */
	private static int site$0(int first, int second) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
								type$1(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, (Object) null, error);
			}
		}

		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * Looks up the static bootstrap method in T with type$0 and caches the handle in cell 1. A
	 * reflective failure is turned into a LinkageError by failure, so get() rethrows it on every
	 * later call.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1,
						MethodHandles.lookup().findStatic(T.class, "", type$0()),
						(LinkageError) null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, (Object) null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, (Object) null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * The signature matches im: Lookup, String, MethodType, String, returning Object.
	 */
	private static MethodType type$0() {
		Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class,
				String.class };
		return MethodType.methodType(Object.class, (Class[]) parameters);
	}

	// Bootstrap method: decodes the packed owner, name and descriptor from the last argument and binds the target.
	private static Object im(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
		boolean attempted = false;
		boolean linked = false;
		Object failure = null;

		// The loop body runs once, since attempted is set before any work. Any Exception ends the
		// loop, and BootstrapMethodError is then thrown without a cause.
		while (!attempted) {
			try {
				attempted = true;
				int stateA = 0;
				int stateB = 0;
				int stateC = 0;
				int stateD = 0;
				int[] seed = new int[4];
				// name must have at least eight characters; a shorter one raises an index
				// exception that becomes BootstrapMethodError. Two characters at a time are packed
				// into each of the four seed ints.
				char[] nameChars = name.toCharArray();
				seed[0] = nameChars[1] << 16 | nameChars[0];
				seed[1] = nameChars[3] << 16 | nameChars[2];
				seed[2] = nameChars[5] << 16 | nameChars[4];
				seed[3] = nameChars[7] << 16 | nameChars[6];
				char[] data = encoded.toCharArray();
				int length = data.length;

				// At every eighth character, 48 mixing rounds advance the four state ints from the
				// seed. Each character is then XORed with one of those state words, chosen by its
				// position modulo 8.
				for (int index = 0; index < length; ++index) {
					if (index % 8 == 0) {
						int round;
						for (round = 0; round <= 47; ++round) {
							stateB += stateA + ((stateA << 6) ^ stateA >> 8) + (seed[round % 4] + round);
							stateA += stateB + ((stateB << 6) ^ stateB >> 8) + (seed[round % 4] + round);
							stateD += stateC + ((stateC << 6) ^ stateC >> 8) + (seed[round % 4] + round);
							stateC += stateD + ((stateD << 6) ^ stateD >> 8) + (seed[round % 4] + round);
						}
					}

					switch (index % 8) {
					case 0:
						data[index] = (char) ((data[index]) ^ (stateA >> 16));
						break;
					case 1:
						data[index] = (char) ((data[index]) ^ stateB);
						break;
					case 2:
						data[index] = (char) ((data[index]) ^ (stateC >> 16));
						break;
					case 3:
						data[index] = (char) ((data[index]) ^ stateD);
						break;
					case 4:
						data[index] = (char) ((data[index]) ^ (stateA >> 16));
						break;
					case 5:
						data[index] = (char) ((data[index]) ^ stateB);
						break;
					case 6:
						data[index] = (char) ((data[index]) ^ (stateC >> 16));
						break;
					case 7:
						data[index] = (char) ((data[index]) ^ stateD);
					}
				}

				// After the XOR step, character 0 is the kind marker and character 1 is the owner
				// name length n, with the owner starting at 2. Character n+2 is the method name
				// length m, the name starts at n+3, and the descriptor is the rest from n+m+3.
				// With n=5 and m=3, the owner is chars 2–6, the name is chars 8–10, and the
				// descriptor starts at 11.
				Class<?> owner = Class.forName(new String(data, 2, data[1]));
				MethodHandle target;
				// One marker character selects a static target; every other value is looked up as
				// a virtual method.
				switch (data[0]) {
				case '¸':
					target = lookup.findStatic(owner,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(data, data[1] + data[data[1] + 2] + 3, data.length
											- (data[1] + data[data[1] + 2] + 3)),
									T.class.getClassLoader()));
					break;
				default:
					target = lookup.findVirtual(owner,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(data, data[1] + data[data[1] + 2] + 3, data.length
											- (data[1] + data[data[1] + 2] + 3)),
									T.class.getClassLoader()));
				}

				// asType adapts the target to the call site's type, which the site$N helpers'
				// invokeExact calls rely on. ConstantCallSite fixes that target for good.
				target = target.asType(type);
				return new ConstantCallSite(target);
			} catch (Exception error) {
				failure = error;
			}
		}

		throw new BootstrapMethodError();
	}

}

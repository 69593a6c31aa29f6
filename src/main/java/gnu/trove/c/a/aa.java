/*
 * Keeps a set of object keys in one open-addressing slot array `d`, where two marker objects flag
 * free (`p_2`) and removed (`e`) slots and a null key is stored as a literal null. Non-null keys
 * are found by double hashing: `c_` looks a key up and `d_` finds or inserts it, while null keys
 * go through the linear scans `a()` and `b()`. `d_` writes the key itself and returns either its
 * new slot or `-index-1` for an existing one, and sets `q_2` when a free slot was used up. The
 * remaining helpers build `IllegalArgumentException` texts that report mixed key classes, lopsided
 * `equals` results and slot counts that disagree with the size. String building and one array call
 * go through dynamic call sites that are linked once and cached in the `Linkage$` cells.
 */
package gnu.trove.c.a;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class aa<T> extends H {

	static final long c_3 = -3461112548087185871L;

	public static final Object e = new Object();

	public static final Object p_2 = new Object();

	/**
	 * Slot array of the set. Each entry is a key (possibly null), the free marker `p_2` or the
	 * removed marker `e`; its length is the capacity reported by `d()`.
	 */
	public transient Object[] d;

	/**
	 * Set to false at the start of each `d_` call and to true only when that call placed the key
	 * in a free slot. Reusing a removed slot leaves it false.
	 */
	protected boolean q_2;

	/**
	 * Passes nothing on, so `H` chooses the initial capacity and any call to `b_`.
	 */
	public aa() {}

	/**
	 * Hands the requested capacity to `H`, which may size the table through the `b_` override
	 * below.
	 */
	public aa(final int $capacity) { super($capacity); }

	/**
	 * Same as the capacity constructor, with the load factor also passed to `H`.
	 */
	public aa(final int $capacity, final float $loadFactor) { super($capacity, $loadFactor); }

	/**
	 * Reports the capacity as the slot array length, not the number of keys.
	 */
	@Override
	public int d() { return d.length; }

	/**
	 * Frees a slot by writing the removed marker instead of the free marker, so probe chains that
	 * pass through this slot still reach keys stored beyond it. `H` then does its own removal
	 * bookkeeping.
	 */
	@Override
	protected void e_(final int $index) {
		d[$index] = e;
		super.e_($index);
	}

	/**
	 * Lets `H` choose the real capacity, then allocates a fresh slot array of exactly that length,
	 * which drops all keys held before.
	 */
	@Override
	public int b_(final int $capacity) {
		final var $cap = super.b_($capacity);
		d = new Object[$cap];
		// The probing code treats only `p_2` as a free slot, and a fresh array holds nulls, which
		// the null-key scan would read as a stored null. This call receives the new array and
		// `p_2` before the array is used.
		site$0(d, p_2);
		return $cap;
	}

	/**
	 * Visits every live key, null included, passing each to `$action`. It returns false as soon as
	 * the action returns false, and true if it never does.
	 */
	public boolean a(final gnu.trove.g.aj<? super T> $action) {
		// Reads the array into a local once, so the walk stays on the same array for the whole
		// loop.
		final var $set = d;

		var $i = $set.length;
		while ($i-- > 0) if ($set[$i] != p_2 && $set[$i] != e) if (!$action.a((T)$set[$i])) return false;

		return true;
	}

	/**
	 * A key is present exactly when `c_` finds a slot for it, that is, returns 0 or more.
	 */
	public boolean contains(final Object key) {
		return c_(key) >= 0;
	}

	/**
	 * Returns the slot index of `key`, or -1 when it is absent. Null keys use the linear scan
	 * `a()`; other keys start at their home slot and then call the probe loop.
	 */
	protected int c_(final Object key) {
		if (key == null) return a();
		// Clearing the sign bit keeps the remainder below non-negative. For example, a hash code
		// of -1 becomes 0x7fffffff.
		final var hash = (b_(key)&0x7fffffff);
		// Home slot, for example 25 % 11 = 3 in an 11-slot table.
		var index = hash%d.length;

		var cur = d[index];

		// A free home slot means no insertion ever got past it, so the key cannot be further along
		// the chain.
		if (cur == p_2) return -1;

		// Checks identity first, then `equals` through `a(key, cur)`. That helper rejects null and
		// removed slots.
		if (cur == key || a(key, cur)) return index;

		return a(key, index, hash, cur);
	}

	/**
	 * Follows the double-hash chain from the home slot until it meets the key, a free slot, or the
	 * starting slot again.
	 */
	private int a(final Object key, final int $index, final int $hash, final Object $cur) {
		final var set = d;

		var index = $index;
		var cur = $cur;

		final var length = set.length;

		// The step size is 1 plus the hash modulo (length - 2), so it lies between 1 and length -
		// 2 and the table needs more than two slots. With length 11 and hash 25, the step is 1 +
		// 25 % 9 = 8.
		final var probe = 1+($hash%(length-2));
		final var loopIndex = index;

		do {
			// Steps backwards. From slot 3 with step 8 this gives -5, which the wrap below turns
			// into 6, then 9, and so on.
			index -= probe;

			// One addition is enough because the step is always smaller than the length.
			if (index < 0) index += length;

			cur = set[index];

			//A FREE slot stops the search
			if (cur == p_2) return -1;

			//A REMOVED slot will be ignored
			if (cur == key || a(key, cur)) return index;
		} while (index != loopIndex);

		// The chain came back to its start without meeting the key or a free slot, so the key is
		// absent.
		return -1;
	}

	/**
	 * Null-key lookup: scans from slot 0 and returns the first slot holding null. It stops with -1
	 * at the first free slot, mirroring where `b()` puts a null.
	 */
	private int a() {
		var $i = 0;

		for (final var $j: d) {
			if ($j == null) return $i;

			// A free slot ends the scan because `b()` never places null after one.
			if ($j == p_2) return -1;

			$i++;
		}

		return -1;
	}

	@Deprecated
	protected int c(final T key) {
		return d_(key);
	}

	/**
	 * Finds or inserts `key`. It returns the slot it just filled (0 or more), or `-index-1` when
	 * the key is already present, so a key found at slot 5 gives -6. It writes the key into the
	 * array itself.
	 */
	protected int d_(final T key) {
		// Reset first so that every return path leaves `q_2` describing only this call.
		q_2 = false;

		// Null keys cannot be hashed, so they take the linear scan in `b()`.
		if (key == null) return b();

		final var hash = (b_(key)&0x7fffffff);
		var index = hash%d.length;

		var cur = d[index];

		// Free home slot: the key cannot be stored elsewhere, so it is placed here directly and
		// the free-slot flag is raised.
		if (cur == p_2) {
			q_2 = true;
			d[index] = key;
			return index;
		}

		// The key is already in its home slot, so the result is encoded as `-index-1` to keep slot
		// 0 distinguishable from 0 or more.
		if (cur == key || a(key, cur)) return -index-1;

		// Home slot is taken by another key or a removed marker, so the search continues along the
		// probe chain with insertion.
		return b(key, index, hash, cur);
	}

	/**
	 * Insertion probe. It uses the same step and backward wrap as the lookup probe, so an inserted
	 * key is always reachable by `c_`. It prefers the first removed slot met, but only after a
	 * free slot (or a full cycle) proves the key absent.
	 */
	private int b(final T key, final int $index, final int $hash, final Object $cur) {
		final var set = d;
		var index = $index;
		var cur = $cur;

		final var length = set.length;

		final var probe = 1+($hash%(length-2));
		final var loopIndex = index;

		// -1 means no removed slot has been seen yet on this chain.
		int firstRemoved = -1;

		do {
			//A REMOVED slot must be remembered as a potential key location
			if (cur == e && firstRemoved == -1) firstRemoved = index;

			// Same backward step and wrap as the lookup probe; any change here must be made in
			// both.
			index -= probe;

			if (index < 0) index += length;

			cur = set[index];

			//We found the first FREE slot, terminate this loop
			if (cur == p_2) {
				//The key is not present, so the first REMOVED slot found is reused
				if (firstRemoved != -1) {
					// `q_2` stays false here, because a removed slot was reused and no free slot
					// was used up.
					set[firstRemoved] = key;
					return firstRemoved;
				}

				//Take the free slot and set the value
				this.q_2 = true;
				// Only this branch and the home-slot case in `d_` use up a free slot.
				set[index] = key;
				return index;
			}

			//We found the key, terminate the loop with its position
			if (cur == key || a(key, cur)) return -index-1;

		} while (index != loopIndex);

		//The loop has found no value and no free slot.
		//If a REMOVED slot was found, insert there
		if (firstRemoved != -1) {
			// The full cycle proved the key absent, so the first removed slot seen takes it.
			set[firstRemoved] = key;
			return firstRemoved;
		}

		//At this point, no REMOVED slot and no free slot were found
		throw new IllegalStateException(g$N.e(""));
	}

	/**
	 * Null-key insertion with the linear order of `a()`: it records the first removed slot and
	 * stops at the first free slot or the first existing null.
	 */
	private int b() {
		var index = 0;

		var firstRemoved = -1;

		for (final var $j: d) {
			//Record REMOVED slot
			if ($j == e && firstRemoved == -1) firstRemoved = index;

			//Break on free slot
			if ($j == p_2) {
				//If a REMOVED slot was found, insert a null key there
				if (firstRemoved != -1) {
					// Writes null over the removed marker, so `a()` will find it before the free
					// slot that ends its scan.
					d[firstRemoved] = null;
					return firstRemoved;
				}

				this.q_2 = true;
				// Writes null over the free marker and raises `q_2`, as the hashed path does.
				d[index] = null;
				return index;
			} else if ($j == null) {
				//A null key is found, terminating the loop
				return -index-1;
			}

			// Counts slots in step with the for-each loop so that `index` always names the current
			// slot.
			index++;
		}

		//If a REMOVED slot was found, insert a null key there
		if (firstRemoved != -1) {
			d[firstRemoved] = null;
			return firstRemoved;
		}

		//At this point, no REMOVED slot and no free slot were found
		throw new IllegalStateException(g$N.e(""));
	}

	/**
	 * Always throws, with an `IllegalArgumentException` that describes both keys and carries an
	 * empty reason.
	 */
	protected final void b(final Object addedKey, final Object foundKey) {
		throw a(addedKey, foundKey, "");
	}

	/**
	 * Always throws. The reason text comes from the five-argument `b`, which is given `size()` and
	 * `endCapacity` as its start and end figures, plus `endSlots`.
	 */
	protected final void a(final Object addedKey, final Object foundKey, int endSize, int endCapacity, Object[] endSlots) {
		throw a(addedKey, foundKey, b(addedKey, foundKey, size(), endCapacity, endSlots));
	}

	/**
	 * Builds the exception message by chaining fixed text pieces from `g$N.e` with the `e(...)`
	 * descriptions of both keys and then `reason`. Each step's builder feeds the next one, and
	 * `site$1` turns the final builder into the String.
	 */
	protected final IllegalArgumentException a(final Object addedKey, final Object foundKey, String reason) {
		return new IllegalArgumentException(site$1(site$2(site$3(site$4(site$5(site$6(site$7(new StringBuilder(), g$N.e("")), e(addedKey)), g$N.e("")), e(foundKey)), g$N.e("")), reason)));
	}

	/**
	 * Key equality used by every probe. Null slots and removed markers never match, so `key` must
	 * be non-null here, which the null-key scans ensure.
	 */
	protected boolean a(final Object key, final Object cur) {
		if (cur == null || cur == e) return false;
		return key.equals(cur);
	}

	/**
	 * Hash hook used by lookup and insert. The result is masked non-negative by the callers, so
	 * negative hash codes are allowed.
	 */
	protected int b_(final Object key) {
		return key.hashCode();
	}

	/**
	 * Returns an empty string when the two sizes agree; otherwise it builds a text holding `end`
	 * and then `start` around fixed pieces.
	 */
	protected static String a(int start, int end) {
		if (start != end) return site$8(site$9(site$10(site$11(site$12(new StringBuilder(), g$N.e("")), end), g$N.e("")), start));
		return "";
	}

	/**
	 * Joins four diagnostics in order: mixed key classes from `d`, size change from `a(int, int)`,
	 * live-slot count mismatch from `a(Object[], int)`, and, when both keys are the same
	 * reference, the found key itself.
	 */
	protected String b(Object addedKey, Object foundKey, int startSize, int endSize, Object[] endSlots) {
		final var sb = new StringBuilder();
		site$13(sb, d(addedKey, foundKey));
		site$14(sb, a(startSize, endSize));
		site$15(sb, a(endSlots, endSize));
		// The same object reached as both the added and the found key gets an extra fixed piece
		// followed by that key.
		if (addedKey == foundKey) site$16(site$17(sb, g$N.e("")), foundKey);
		return site$18(sb);
	}

	/**
	 * Adds a report only when the number of distinct live entries in `slots` differs from `size`.
	 * For example, three live slots where two keys are equal give a set of 2 against a size of 3.
	 */
	private static String a(final Object[] slots, final int size) {
		final var out = new StringBuilder();

		// Collapses the slots through a `HashSet`, so entries that are equal under
		// `equals`/`hashCode` count once.
		final var slotContents = a(slots);

		// When the counts agree the result is the empty String.
		if (slotContents.size() != size) {
			site$19(out, g$N.e(""));
			site$20(site$21(site$22(site$23(out, g$N.e("")), slotContents.size()), g$N.e("")), size);
			site$24(out, g$N.e(""));
		}

		return site$25(out);
	}

	/**
	 * Collects every slot that is neither free nor removed, null included, into a `HashSet`.
	 */
	private static Set<Object> a(final Object[] slots) {
		final Set<Object> set = new HashSet<>();
		for (final var $e: slots) {
			if ($e != p_2 && $e != e) set.add($e);
		}
		return set;
	}

	/**
	 * Explains how two keys compare. Both must be non-null unless they are the same reference,
	 * because `getClass` is called on each.
	 */
	private static String c(final Object addedKey, final Object foundKey) {
		final var out = new StringBuilder();

		// The same reference gets only a fixed text and none of the checks below.
		if (addedKey == foundKey) return g$N.e("");

		final var addedClass = addedKey.getClass();
		final var foundClass = foundKey.getClass();

		// Keys of different classes are reported by class, and `equals` is then tried both ways.
		if (addedClass != foundClass) {
			site$26(site$27(site$28(site$29(out, g$N.e("")), addedClass), g$N.e("")), foundClass);
			final var equals12 = addedKey.equals(foundKey);
			final var equals21 = foundKey.equals(addedKey);
			// Reports both boolean results only when `equals` gives different answers in the two
			// directions.
			if (equals12 != equals21) {
				site$30(out, g$N.e(""));
				site$31(site$32(out, g$N.e("")), equals12);
				site$33(site$34(out, g$N.e("")), equals21);
			}
		}

		return site$35(out);
	}

	/**
	 * Describes one key: its class (or fixed text when null), an int from `site$44`, its hash code
	 * (0 for null) and a String from `site$45`, separated by fixed pieces.
	 */
	protected static String e(Object key) {
		return site$36(site$37(site$38(site$39(site$40(site$41(site$42(site$43(new StringBuilder(), key == null ? g$N.e("") : key.getClass()), g$N.e("")), site$44(key)), g$N.e("")), key == null ? 0 : key.hashCode()), g$N.e("")), site$45(key)));
	}

	/**
	 * Reports mixed key types: it gathers the classes of all live keys, with null standing for a
	 * null key, and reports them when more than one kind is present.
	 */
	private String d(Object addedKey, Object foundKey) {
		final var sb = new StringBuilder();

		final Set<Class<?>> elementTypes = new HashSet<>();

		// Free and removed markers are skipped, so only stored keys contribute classes.
		for (var key: d) if (key != p_2 && key != e) if (key != null) elementTypes.add(key.getClass()); else elementTypes.add(null);

		// With a single key type the result is the empty String and the pairwise check is not
		// made.
		if (elementTypes.size() > 1) {
			site$46(sb, g$N.e(""));
			site$47(site$48(sb, g$N.e("")), elementTypes);
			site$49(sb, c(addedKey, foundKey));
		}

		return site$50(sb);
	}

	/**
	 * Writes one leading byte before `H`'s data; `readExternal` must consume that byte in the same
	 * position.
	 */
	@Override
	public void writeExternal(final ObjectOutput $out) throws IOException {
		$out.writeByte(0);
		super.writeExternal($out);
	}

	@Override
	public void readExternal(final ObjectInput $in) throws IOException, ClassNotFoundException {
		// Reads and ignores the leading byte so that `H` starts at its own data.
		$in.readByte();
		super.readExternal($in);
	}

	// Bootstrap method that decodes the link data of a call site and binds it to the target method
	private static Object Kk(final MethodHandles.Lookup $lookup, final String $name, final MethodType $type, final String $data) {
		// `state`, `res` and `failure` are set here. Only `failure` gets a later value, and that
		// value does not reach the thrown error.
		int state = 0;
		Object res = null;
		int done = 0;
		Exception failure = null;
		// `done` is set to 2 on entry to the body, so the loop runs at most once, whether the
		// attempt returns or fails.
		while (done == 0) {
			MethodHandle mh;
			try {
				done = 2;
				int a = 0;
				int b = 0;
				int c = 0;
				int d = 0;
				// The four key words are built from the first eight characters of `$name`, two per
				// word with the higher-indexed one in the upper 16 bits. A name shorter than eight
				// characters makes this throw, which leads to the failure path.
				int[] key = new int[4];
				char[] keyChars = $name.toCharArray();
				key[0] = keyChars[1] << 16 | keyChars[0];
				key[1] = keyChars[3] << 16 | keyChars[2];
				key[2] = keyChars[5] << 16 | keyChars[4];
				key[3] = keyChars[7] << 16 | keyChars[6];
				char[] data = $data.toCharArray();
				int sz = data.length;

				// Each character of the data is XORed with part of the running state `a`, `b`, `c`
				// or `d`.
				for (int i = 0; i < sz; ++i) {
					// The state is advanced by 48 mixing rounds before characters 0, 8, 16 and so
					// on, so each group of eight characters uses fresh state.
					if (i % 8 == 0) for (int round = 0; round <= 47; round++) {
						b += a + (a << 6 ^ a >> 8) + (key[round % 4] + round);
						a += b + (b << 6 ^ b >> 8) + (key[round % 4] + round);
						d += c + (c << 6 ^ c >> 8) + (key[round % 4] + round);
						c += d + (d << 6 ^ d >> 8) + (key[round % 4] + round);
					}

					// Positions 0 and 4 use the high half of `a`, 1 and 5 the low bits of `b`, 2
					// and 6 the high half of `c`, and 3 and 7 the low bits of `d`. The char cast
					// keeps 16 bits.
					switch (i % 8) {
						case 0:
							data[i] = (char) (a >> 16 ^ data[i]);
							break;
						case 1:
							data[i] = (char) (b ^ data[i]);
							break;
						case 2:
							data[i] = (char) (c >> 16 ^ data[i]);
							break;
						case 3:
							data[i] = (char) (d ^ data[i]);
							break;
						case 4:
							data[i] = (char) (a >> 16 ^ data[i]);
							break;
						case 5:
							data[i] = (char) (b ^ data[i]);
							break;
						case 6:
							data[i] = (char) (c >> 16 ^ data[i]);
							break;
						case 7:
							data[i] = (char) (d ^ data[i]);
							break;
						default:
							break;
					}
				}

				// Transformed layout: `data[0]` picks the lookup kind, `data[1]` is the class-name
				// length and the class name starts at index 2. For example, with `data[1]` = 5 the
				// name fills 2..6.
				Class cl = Class.forName(new String(data, 2, data[1]));
				// The descriptor is everything after the method name and is resolved with this
				// class's loader. In the example, with length 3 at index 7, the method name is at
				// 8..10 and the descriptor starts at 11.
				MethodType mt = MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), aa.class.getClassLoader());
				MethodHandle found;
				// The value 184 selects a static lookup; any other value selects a virtual one.
				switch (data[0]) {
					default:
						found = $lookup.findVirtual(cl, new String(data, data[1] + 3, data[data[1] + 2]), mt);
						break;
					case 184:
						found = $lookup.findStatic(cl, new String(data, data[1] + 3, data[data[1] + 2]), mt);
						break;
				}
				// Adapts the found handle to the call site's exact type. `invokeExact` in the
				// `site$` methods needs that match, and `Linkage$.site` checks it.
				mh = found.asType($type);
			} catch (Exception ex) {
				// Any lookup, parsing or adaptation failure is recorded; `continue` then ends the
				// loop because `done` is already 2.
				failure = ex;
				continue;
			}
			// A constant call site, so the target never changes after linking.
			return new ConstantCallSite(mh);
		}
		Exception cause = failure;
		// Reached only after a failed attempt.
		throw new BootstrapMethodError();
	}

	/**
	 * Passes the new slot array and the free marker through call site cell 0, typed by `type$1` as
	 * `(Object[], Object)` returning void. The first caller links the site, and every later call
	 * reuses the cell.
	 */
	private static void site$0(Object[] var0, Object var1) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(0);
		// The cell is read without locking. Two threads may both link, but `keep` stores only the
		// first result and returns the stored one.
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
		} catch (LinkageError linkageError) {
			// A link failure is stored too, so each later call rethrows the same error instead of
			// linking again.
			callSiteLinkage = Linkage$.keep(0, null, linkageError);
		}
		try {
			((CallSite) callSiteLinkage.get()).getTarget().invokeExact(var0, var1);
		} catch (Throwable throwable) {
			// Rethrows the target's exception unchanged, including checked ones, through
			// `Linkage$.pass`.
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Looks up once, and caches in cell 1, a static method of this class with the bootstrap shape
	 * from `type$0`. Every `site$` method hands this handle to `Linkage$.site`.
	 */
	private static MethodHandle handle$0() {
		Linkage$ callSiteLinkage = Linkage$.cells.get(1);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(aa.class, "", type$0()), null);
		} catch (ReflectiveOperationException reflectiveOperationException) {
			// Reflective failures are turned into the matching `LinkageError` so they can be
			// cached and rethrown like other link errors.
			callSiteLinkage = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(1, null, linkageError);
		}
		return (MethodHandle) callSiteLinkage.get();
	}

	/**
	 * Bootstrap signature: lookup, name, call site type and data string in, Object out.
	 */
	private static MethodType type$0() {
		Class<?>[] arrclass = new Class[4];
		arrclass[0] = MethodHandles.Lookup.class;
		arrclass[1] = String.class;
		arrclass[2] = MethodType.class;
		arrclass[3] = String.class;
		return MethodType.methodType(Object.class, arrclass);
	}

	/**
	 * Call type of `site$0`: an `Object[]` and an `Object` in, nothing returned.
	 */
	private static MethodType type$1() {
		Class<?>[] arrclass = new Class[2];
		arrclass[0] = Object[].class;
		arrclass[1] = Object.class;
		return MethodType.methodType(Void.TYPE, arrclass);
	}

	/**
	 * Turns a builder into a String through cell 2, with type `(Object) -> String` from `type$2`.
	 * It ends the message chain in `a(Object, Object, String)`.
	 */
	private static String site$1(Object object) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(2);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(2, Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(2, null, linkageError);
		}
		try {
			return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Shared by every single-argument site that returns a String.
	 */
	private static MethodType type$2() {
		Class<?>[] arrclass = new Class[1];
		arrclass[0] = Object.class;
		return MethodType.methodType(String.class, arrclass);
	}

	/**
	 * Cell 3, `(Object, Object) -> StringBuilder`. It takes a builder and a value, and the message
	 * chains use its result as the builder for the next step.
	 */
	private static StringBuilder site$2(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(3);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(3,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(3, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Shared by every two-Object site that returns a builder.
	 */
	private static MethodType type$3() {
		Class<?>[] arrclass = new Class[2];
		arrclass[0] = Object.class;
		arrclass[1] = Object.class;
		return MethodType.methodType(StringBuilder.class, arrclass);
	}

	/**
	 * Cell 4; same shape and use as `site$2`.
	 */
	private static StringBuilder site$3(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(4);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(4,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(4, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 5; same shape as `site$2`.
	 */
	private static StringBuilder site$4(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(5);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(5,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(5, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 6; same shape as `site$2`.
	 */
	private static StringBuilder site$5(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(6);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(6,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(6, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 7; same shape as `site$2`.
	 */
	private static StringBuilder site$6(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(7);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(7,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(7, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 8; first step of the exception message chain, taking the fresh builder and the first
	 * fixed piece.
	 */
	private static StringBuilder site$7(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(8);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(8,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(8, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 9; finishes the size-change text in `a(int, int)` as a String.
	 */
	private static String site$8(Object object) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(9);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(9,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$2(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(9, null, linkageError);
		}
		try {
			return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 10, `(Object, int) -> StringBuilder` from `type$4`; receives `start` in `a(int, int)`.
	 */
	private static StringBuilder site$9(Object object, int n) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(10);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(10,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$4(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(10, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, n);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Same as `type$3` but with a primitive int as the second argument, so no boxing happens at
	 * the call.
	 */
	private static MethodType type$4() {
		Class<?>[] arrclass = new Class[2];
		arrclass[0] = Object.class;
		arrclass[1] = Integer.TYPE;
		return MethodType.methodType(StringBuilder.class, arrclass);
	}

	/**
	 * Cell 11; passes the fixed piece between `end` and `start`.
	 */
	private static StringBuilder site$10(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(11);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(11,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(11, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 12, int form; receives `end`.
	 */
	private static StringBuilder site$11(Object object, int n) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(12);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(12,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$4(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(12, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, n);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 13; first step of the size-change text.
	 */
	private static StringBuilder site$12(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(13);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(13,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(13, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 14; adds the mixed-type report to the builder in the five-argument `b`.
	 */
	private static StringBuilder site$13(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(14);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(14,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(14, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 15; adds the size-change text.
	 */
	private static StringBuilder site$14(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(15);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(15,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(15, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 16; adds the slot-count text.
	 */
	private static StringBuilder site$15(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(16);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(16,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(16, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 17; adds the found key when it is the same object as the added key.
	 */
	private static StringBuilder site$16(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(17);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(17,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(17, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 18; adds the fixed piece before that key.
	 */
	private static StringBuilder site$17(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(18);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(18,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(18, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 19; produces the String returned by the five-argument `b`.
	 */
	private static String site$18(Object object) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(19);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(19,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$2(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(19, null, linkageError);
		}
		try {
			return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 20; the opening piece of the count mismatch report.
	 */
	private static StringBuilder site$19(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(20);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(20,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(20, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 21, int form; receives the expected `size`.
	 */
	private static StringBuilder site$20(Object object, int n) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(21);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(21,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$4(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(21, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, n);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 22; the piece between the two counts.
	 */
	private static StringBuilder site$21(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(22);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(22,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(22, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 23, int form; receives the distinct entry count.
	 */
	private static StringBuilder site$22(Object object, int n) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(23);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(23,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$4(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(23, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, n);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 24; the piece before the counts.
	 */
	private static StringBuilder site$23(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(24);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(24,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(24, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 25; the closing piece of the count report.
	 */
	private static StringBuilder site$24(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(25);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(25,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(25, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 26; returns the count report, empty when nothing was added.
	 */
	private static String site$25(Object object) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(26);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(26,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$2(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(26, null, linkageError);
		}
		try {
			return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 27; receives the found key's class.
	 */
	private static StringBuilder site$26(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(27);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(27,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(27, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 28; the piece between the two classes.
	 */
	private static StringBuilder site$27(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(28);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(28,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(28, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 29; receives the added key's class.
	 */
	private static StringBuilder site$28(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(29);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(29,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(29, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 30; the piece before the classes.
	 */
	private static StringBuilder site$29(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(30);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(30,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(30, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 31; starts the unequal `equals` report.
	 */
	private static StringBuilder site$30(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(31);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(31,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(31, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 32, `(Object, boolean) -> StringBuilder` from `type$5`; receives the added-to-found
	 * `equals` result.
	 */
	private static StringBuilder site$31(Object object, boolean bl) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(32);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(32,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$5(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(32, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, (boolean) bl);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Boolean form of the two-argument builder type.
	 */
	private static MethodType type$5() {
		Class<?>[] arrclass = new Class[2];
		arrclass[0] = Object.class;
		arrclass[1] = Boolean.TYPE;
		return MethodType.methodType(StringBuilder.class, arrclass);
	}

	/**
	 * Cell 33; the piece before the first boolean.
	 */
	private static StringBuilder site$32(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(33);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(33,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(33, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 34, boolean form; receives the found-to-added result.
	 */
	private static StringBuilder site$33(Object object, boolean bl) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(34);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(34,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$5(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(34, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, (boolean) bl);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 35; the piece before the second boolean.
	 */
	private static StringBuilder site$34(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(35);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(35,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(35, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 36; returns the key comparison text from `c`.
	 */
	private static String site$35(Object object) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(36);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(36,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$2(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(36, null, linkageError);
		}
		try {
			return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 37; returns the key description from `e`.
	 */
	private static String site$36(Object object) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(37);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(37,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$2(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(37, null, linkageError);
		}
		try {
			return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 38; receives the String from `site$45`.
	 */
	private static StringBuilder site$37(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(38);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(38,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(38, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 39; the piece before that String.
	 */
	private static StringBuilder site$38(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(39);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(39,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(39, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 40, int form; receives the hash code, or 0 for a null key.
	 */
	private static StringBuilder site$39(Object object, int n) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(40);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(40,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$4(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(40, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, n);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 41; the piece before the hash code.
	 */
	private static StringBuilder site$40(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(41);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(41,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(41, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 42, int form; receives the int from `site$44`.
	 */
	private static StringBuilder site$41(Object object, int n) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(42);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(42,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$4(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(42, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, n);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 43; the piece after the class part.
	 */
	private static StringBuilder site$42(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(43);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(43,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(43, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 44; receives the class, or a fixed piece for null, on the fresh builder.
	 */
	private static StringBuilder site$43(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(44);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(44,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(44, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 45, `(Object) -> int` from `type$6`; applied to the key inside `e`, including a null
	 * key.
	 */
	private static int site$44(Object object) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(45);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(45,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$6(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(45, null, linkageError);
		}
		try {
			return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Single Object in, primitive int out.
	 */
	private static MethodType type$6() {
		Class<?>[] arrclass = new Class[1];
		arrclass[0] = Object.class;
		return MethodType.methodType(Integer.TYPE, arrclass);
	}

	/**
	 * Cell 46, `(Object) -> String`; applied to the key inside `e`.
	 */
	private static String site$45(Object object) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(46);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(46,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$2(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(46, null, linkageError);
		}
		try {
			return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 47; starts the mixed-type report in `d`.
	 */
	private static StringBuilder site$46(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(47);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(47,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(47, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 48; receives the set of key classes.
	 */
	private static StringBuilder site$47(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(48);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(48,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(48, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 49; the piece before that set.
	 */
	private static StringBuilder site$48(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(49);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(49,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(49, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 50; adds the comparison text from `c`.
	 */
	private static StringBuilder site$49(Object object, Object object2) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(50);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(50,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$3(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(50, null, linkageError);
		}
		try {
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, object2);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Cell 51, the last of the 52 cells; returns the mixed-type report.
	 */
	private static String site$50(Object object) {
		Linkage$ callSiteLinkage = Linkage$.cells.get(51);
		if (callSiteLinkage == null) try {
			callSiteLinkage = Linkage$.keep(51,
					Linkage$.site(aa.handle$0(), MethodHandles.lookup(), "", type$2(),
							""),
					null);
		} catch (LinkageError linkageError) {
			callSiteLinkage = Linkage$.keep(51, null, linkageError);
		}
		try {
			return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	// Holds the linked call site (or the linkage failure) of each cell, set only once
	private static final class Linkage$ {
		/**
		 * One slot per linked item: cell 0 for `site$0`, cell 1 for `handle$0` and cells 2 to 51
		 * for `site$1` to `site$50`.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(52);
		final Object value;
		final LinkageError error;

		/**
		 * Exactly one of the two fields is meant to be set: a linked value or the error raised
		 * while linking.
		 */
		Linkage$(Object object, LinkageError linkageError) {
			this.value = object;
			this.error = linkageError;
		}

		/**
		 * `compareAndSet` only fills an empty cell, so concurrent linkers agree on the first
		 * stored entry. Returning the re-read cell hands every caller that entry, not its own.
		 */
		static Linkage$ keep(int n, Object object, LinkageError linkageError) {
			cells.compareAndSet(n, null, new Linkage$(object, linkageError));
			return cells.get(n);
		}

		/**
		 * Replays a cached link failure on every use; otherwise it returns the linked handle or
		 * call site.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Calls a bootstrap handle with lookup, name, type and data, and insists on a `CallSite`
		 * whose target type equals the requested type at position 2. Errors pass through
		 * unchanged, and other throwables are wrapped in `BootstrapMethodError`.
		 */
		static Object site(MethodHandle methodHandle, Object ... arrobject) {
			try {
				Object object = methodHandle.invokeWithArguments(arrobject);
				if (!(object instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) object).getTarget().type().equals(arrobject[2])) {
					throw new WrongMethodTypeException();
				}
				return object;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Calls a bootstrap whose first parameter is a lookup and that has at least two
		 * parameters, then converts its result to the class given at position 2 through an
		 * identity handle. Failures are wrapped as in `site`.
		 */
		static Object constant(MethodHandle methodHandle, Object ... arrobject) {
			try {
				if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arrobject[2]).invoke(methodHandle.invokeWithArguments(arrobject));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Maps a reflective exception to the closest `LinkageError`: an existing `LinkageError`
		 * cause is returned as it is, and otherwise access, missing method and missing field cases
		 * get their own error types, with `IncompatibleClassChangeError` as the fallback.
		 */
		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			if (reflectiveOperationException.getCause() instanceof LinkageError) return (LinkageError) reflectiveOperationException.getCause();
			LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof IllegalAccessException) linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
			// Keeps the underlying cause when there is one, otherwise the reflective exception
			// itself.
			linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
			return linkageError;
		}

		/**
		 * Throws any throwable without declaring it, since the unchecked cast to `T` is erased.
		 * The `RuntimeException` return type only lets callers write `throw pass(t)`; the method
		 * never returns.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}

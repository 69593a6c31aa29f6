/*
 * Presents the values stored in a backing `fc` table as a `TByteCollection`, so lookups, removals
 * and clearing act on that table and adding throws. `remove` and `retainAll(byte[])` read the
 * table's parallel arrays `v` (values) and `q_2` (slot states) directly; there, a state of 1 marks
 * a live slot. Most other calls pass through private static `site$N` helpers. On first use, each
 * helper links a call site through the bootstrap `LH` and caches it in a fixed `Linkage$` cell.
 * Later calls invoke the cached target with exact types. A failed link is cached the same way, so
 * every later call through that helper throws the same error.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.fk;
import gnu.trove.TByteCollection;
import gnu.trove.iterator.TByteIterator;
import gnu.trove.procedure.TByteProcedure;

import java.util.Collection;

/**
 * A byte collection view over the entries of a backing hash table.
 * <p>
 * Adding values is not supported; removing and clearing act on the backing table.
 */
public class fj implements TByteCollection {

    /** the backing hash table */
    final fc b;

    /**
     * Constructs a new view over the given table.
     */
    protected fj(fc holder) {
        // Only the reference is stored; a null `holder` is not rejected here and would fail on the
        // first operation that reaches the table.
        this.b = holder;
    }

    /**
     * Returns an iterator over the values in the view.
     *
     * @return an <tt>TByteIterator</tt> value
     */
    @Override
    public TByteIterator iterator() {
        // The same table is handed to `fg` as both of its arguments. `retainAll(Collection)` and
        // `retainAll(TByteCollection)` remove through the iterator this returns.
        return new fg(b, b);
    }

    /**
     * Returns the value that represents null in this collection.
     *
     * @return the no-entry value
     */
    @Override
    public byte getNoEntryValue() { return site$0(b); }

    /**
     * Returns the number of values in the view.
     *
     * @return the current number of values.
     */
    @Override
    public int size() { return site$1(b); }

    /**
     * Returns <tt>true</tt> if the view is empty.
     *
     * @return a <tt>boolean</tt> value
     */
    @Override
    public boolean isEmpty() { return 0 == site$2(b); }

    /**
     * Tests the view to determine if the specified value is present.
     *
     * @param value an <tt>byte</tt> value
     * @return a <tt>boolean</tt> value
     */
    @Override
    public boolean contains(byte value) {
        // The membership test is left to the table through `site$3`, which is linked with the call
        // type (Object, byte) -> boolean.
        return site$3(this.b, value);
    }

    /**
     * Copies the values to an array.
     */
    @Override
    public byte[] toArray() { return (byte[]) site$4(b); }


    /**
     * Copies the values to the given array.
     *
     * @param array the destination array.
     * @return the resulting array.
     */
    @Override
    public byte[] toArray(byte[] array) {
        // Both the table and the caller's array are handed to the target behind `site$5`; how the
        // result relates to `array` is decided there.
        return (byte[]) site$5(b, array);
    }


    /**
     * Not supported.
     */
    @Override
    public boolean add(byte val) { throw new UnsupportedOperationException(); }

    /**
     * Removes <tt>entry</tt> from the backing table.
     *
     * @param entry an <tt>byte</tt> value
     * @return true if the table was modified by the remove operation.
     */
    @Override
    public boolean remove(byte entry) {
        // Rather than hashing `entry`, this scans every slot from the highest index down to 0. Its
        // cost therefore grows with the table's capacity, not its size.
        byte[] set = this.b.v;
        byte[] states = this.b.q_2;

        // skip slots in state 0 and state 2
        for (int i = set.length; i-- > 0;) {
            // Slots in state 0 or 2 are skipped, so a value left behind in them can never match.
            // Only the first live match from the top is freed, by passing its index to `site$6`.
            // Example: with v={5,5,7} and q_2={1,2,1}, removing 5 checks i=2 (7, no match), skips
            // i=1 (state 2), and frees slot 0.
            if (states[i] != 0 && states[i] != 2 && entry == set[i]) {
                site$6(this.b, i);
                // The method returns at once, so any other live slot that holds the same value
                // stays in place.
                return true;
            }
        }
        // This is also the result for a table with no slots, since the loop body never runs.
        return false;
    }


    /**
     * Tests the view to determine if all of the elements in <tt>collection</tt>
     * are present.
     *
     * @param collection a <tt>Collection</tt> value
     * @return a <tt>boolean</tt> value
     * @see Collection#containsAll(Collection)
     */
    @Override
    public boolean containsAll(Collection<?> collection) {
        // Any element that is not a `Byte`, null included, makes the answer false at once. An
        // empty collection yields true.
        for (Object element : collection) {
            if (element instanceof Byte) {
                // The `Byte` is unboxed through `site$7`, linked as (Object) -> byte, before being
                // looked up in the table.
                byte ele = site$7((Byte) element);
                if (! site$8(this.b, ele)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests the view to determine if all of the elements in <tt>collection</tt>
     * are present.
     *
     * @param collection a <tt>TByteCollection</tt> value
     * @return a <tt>boolean</tt> value
     */
    @Override
    public boolean containsAll(TByteCollection collection) {
        // The scan stops at the first value the table lacks. An empty argument yields true without
        // touching the table.
        for (TByteIterator iter = collection.iterator(); iter.hasNext();) {
            if (! site$9(b, iter.next())) {
                return false;
            }
        }
        return true;
    }


    /**
     * Tests the view to determine if all of the elements in the array are present.
     *
     * @param values the elements to look for.
     * @return true if every element is present.
     */
    @Override
    public boolean containsAll(byte[] values) {
        // A repeated value is looked up once per occurrence. An empty array yields true, and a
        // null array throws `NullPointerException` from the loop.
        for (byte ele : values) {
            if (! site$10(this.b, ele)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Not supported.
     */
    @Override
    public boolean addAll(Collection<? extends Byte> collection) {
        // The exception is thrown before `collection` is read, so even an empty or null argument
        // fails.
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    @Override
    public boolean addAll(TByteCollection collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    @Override
    public boolean addAll(byte[] array) {
        throw new UnsupportedOperationException();
    }


    /**
     * Removes any values in the view which are not contained in
     * <tt>collection</tt>.
     *
     * @param collection a <tt>Collection</tt> value
     * @return a <tt>boolean</tt> value
     * @see Collection#retainAll(Collection)
     */
    @Override
    public boolean retainAll(Collection<?> collection) {
        // Each value is boxed to a `Byte` through `site$11` before `collection.contains`, so
        // matching follows `Byte.equals`. Example: a collection holding only `Integer` 5 matches
        // nothing, so every value is removed.
        boolean modified = false;
        TByteIterator iter = iterator();
        while (iter.hasNext()) {
            if (! collection.contains(site$11(iter.next()))) {
                // Freeing goes through the iterator instead of the table directly, so the walk
                // continues over the remaining slots.
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Removes any values in the view which are not contained in <tt>set</tt>.
     *
     * @param set a <tt>TByteCollection</tt> value
     * @return a <tt>boolean</tt> value
     */
    @Override
    public boolean retainAll(TByteCollection set) {
        // Keeping a view's own values can change nothing, so the walk is skipped and false is
        // returned.
        if (this == set) {
            return false;
        }
        boolean modified = false;
        TByteIterator iter = iterator();

        while (iter.hasNext()) {
            // Against an empty `set` every value fails this test. The view is then emptied, and
            // the result is true if it held anything.
            if (! set.contains(iter.next())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Removes any values in the view which are not contained in an array.
     *
     * @param array a <tt>byte[]</tt> value.
     * @return a <tt>boolean</tt> value indicating if the table has been modified
     * by this operation.
     */
    @Override
    public boolean retainAll(byte[] array) {
        // `changed` becomes true as soon as any slot is freed.
        boolean changed = false;
        // `site$12` receives the caller's array before any lookup is made against it.
        site$12(array);
        // As in `remove`, the table's value and state arrays are read directly instead of going
        // through the iterator.
        byte[] set = b.v;
        byte[] flags = b.q_2;

        // only slots in state 1 are checked
        for (int i = set.length; i-- > 0;) {
            // Only slots whose state is exactly 1 are tested. A live slot is freed when `site$13`
            // returns a negative result for its value in `array`. Every such slot is freed, not
            // just the first.
            if (flags[i] == 1 &&  site$13(array, set[i]) < 0 ) {
                // `site$14` receives the slot index, just as `site$6` does in `remove`.
                site$14(b, i);
                changed = true;
            }
        }
        // False means no live slot was missing from the array, including when the table was empty.
        return changed;
    }

    /**
     * Removes all of the elements in <tt>collection</tt> from the view.
     *
     * @param collection a <tt>Collection</tt> value
     * @return a <tt>boolean</tt> value
     * @see Collection#removeAll(Collection)
     */
    @Override
    public boolean removeAll(Collection<?> collection) {
        // Elements that are not `Byte`, null included, are silently ignored here rather than
        // failing. Each `Byte` is unboxed through `site$15` and passed to `remove`.
        boolean modified = false;
        for (Object element : collection) {
            if (element instanceof Byte) {
                // Each occurrence frees at most one slot. Example: [5, 5] frees two slots that
                // both hold 5, but with only one such slot the second call returns false. The
                // result is still true.
                if (remove(site$15((Byte) element))) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Removes all values in <tt>useless</tt> from the view.
     *
     * @param useless a <tt>TByteCollection</tt> value
     * @return a <tt>boolean</tt> value
     */
    @Override
    public boolean removeAll(TByteCollection useless) {
        // Removing a view's own values empties the whole table through `clear`. True is returned
        // even if it was already empty.
        if (this == useless) {
            clear();
            return true;
        }
        boolean modified = false;
        // The argument is walked, not this view, so the cost follows its size times the full slot
        // scan inside each `remove`.
        TByteIterator iter = useless.iterator();
        while (iter.hasNext()) {
            if (remove(iter.next())) {
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Removes any values in the view which are contained in the byte[] array.
     *
     * @param array an <tt>byte[]</tt> value
     * @return a <tt>boolean</tt> value
     */
    @Override
    public boolean removeAll(byte[] array) {
        boolean changed = false;
        // The array is walked from its last element to its first. A value listed twice frees up to
        // two matching slots.
        for (int i = array.length; i-- > 0;) {
            if (remove(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Clears the backing table.
     */
    @Override
    public void clear() {
        // The table itself is emptied, not a copy, so the change shows wherever that table is
        // used.
        site$16(b);
    }


    /**
     * Executes <tt>procedure</tt> for each value in the view.
     *
     * @param procedure a <tt>TByteProcedure</tt> value
     * @return false if the loop terminated because the procedure returned false for some value.
     */
    @Override
    public boolean forEach(TByteProcedure procedure) {
        // The procedure is passed as a plain Object. The target behind `site$17` decides the order
        // of the values and the early stop.
        return site$17(b, procedure);
    }

    /**
     * Returns a string representation of this collections values.
     */
    @Override
    public String toString() {
        // The opening text comes from `bX$dz.y`. `site$18` then walks the table with an `fk` built
        // from this view and `buf`.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        site$18(b, new fk(this, buf));
        // The text returned by `site$19` is ignored because it appends to `buf` itself. The
        // closing text is added before `site$20` renders the buffer.
        site$19(buf, bX$dz.y(""));
        return site$20(buf);
    }

    /**
     * Bootstrap for the call sites below: decodes the owner class, member name and
     * descriptor from the payload and links a static or virtual target.
     */
    private static java.lang.Object LH(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String key, java.lang.invoke.MethodType type, java.lang.String payload) {
        // `status` allows a single pass: it is set to 2 before any work. An exception therefore
        // reaches `continue`, the loop test fails, and `BootstrapMethodError` is thrown without
        // the caught cause.
        int status = 0;
        java.lang.invoke.MethodType t = type;
        java.lang.String name = key;
        java.lang.invoke.MethodHandle m0 = null;
        java.lang.Exception ex0 = null;
        while (status == 0) {
            try {
                status = 2;
                int a = 0, b = 0, c = 0, d = 0, p, y, k;
                int[] sel = new int[4];
                // The first eight chars of `name` form four 32-bit selector words, two chars each
                // with the lower-index char in the low half. A name shorter than eight chars
                // throws, ending in `BootstrapMethodError`. Example: chars 'A','B' give sel[0] =
                // (0x42 << 16) | 0x41 = 0x420041.
                char[] keys = name.toCharArray();
                sel[0] = ((int) keys[1] << 16) | keys[0];
                sel[1] = ((int) keys[3] << 16) | keys[2];
                sel[2] = ((int) keys[5] << 16) | keys[4];
                sel[3] = ((int) keys[7] << 16) | keys[6];
                char[] data = payload.toCharArray();
                // At every eighth char, the four words `a` to `d` are stirred through 48 rounds
                // that mix in the selectors and the round number. Every block of eight chars
                // therefore uses fresh words that depend on both the name and the block's
                // position.
                for (p = 0, y = data.length; p < y; p++) {
                    if (p % 8 == 0) {
                        for (k = 0; k <= 47; k++) {
                            b = b + a + (a << 6 ^ a >> 8) + (sel[k % 4] + k);
                            a = a + b + (b << 6 ^ b >> 8) + (sel[k % 4] + k);
                            d = d + c + (c << 6 ^ c >> 8) + (sel[k % 4] + k);
                            c = c + d + (d << 6 ^ d >> 8) + (sel[k % 4] + k);
                        }
                    }
                    // Each char is XORed with one word. Positions 0, 4 use the high half of `a`
                    // and 2, 6 the high half of `c`; positions 1, 5 use `b` and 3, 7 use `d`,
                    // where the char cast keeps only the low 16 bits.
                    switch (p % 8) {
                        case 0:
                            data[p] = (char) (a >> 16 ^ (int) data[p]);
                            break;
                        case 1:
                            data[p] = (char) (b ^ (int) data[p]);
                            break;
                        case 2:
                            data[p] = (char) (c >> 16 ^ (int) data[p]);
                            break;
                        case 3:
                            data[p] = (char) (d ^ (int) data[p]);
                            break;
                        case 4:
                            data[p] = (char) (a >> 16 ^ (int) data[p]);
                            break;
                        case 5:
                            data[p] = (char) (b ^ (int) data[p]);
                            break;
                        case 6:
                            data[p] = (char) (c >> 16 ^ (int) data[p]);
                            break;
                        case 7:
                            data[p] = (char) (d ^ (int) data[p]);
                            break;
                        // `p` is never negative, so `p % 8` is always 0 to 7 and this branch is
                        // never taken.
                        default:
                            break;
                    }
                }
                // The transformed chars are laid out as: `data[0]` the kind, `data[1]` the
                // owner-name length n, then the owner name, then `data[2+n]` the member-name
                // length m, the member name, and the descriptor to the end. Example: n=3, m=2 puts
                // the owner at 2..4, m at 5, the name at 6..7 and the descriptor from 8.
                java.lang.Class<?> owner = java.lang.Class.forName(new java.lang.String(data, 2, (int) data[1]));
                java.lang.invoke.MethodHandle m = null;
                switch (data[0]) {
                    case '\u00b8':
                        // The descriptor's class names are resolved with this class's loader, so
                        // classes visible to it can appear in the signature.
                        m = caller.findStatic(owner, new java.lang.String(data, 3 + (int) data[1], (int) data[2 + (int) data[1]]),
                          java.lang.invoke.MethodType.fromMethodDescriptorString(
                            new java.lang.String(data, 3 + (int) data[1] + (int) data[2 + (int) data[1]], data.length
                                                                                                          - (3
                                                                                                          + (int) data[1]
                                                                                                          + (int) data[2 + (int) data[1]])),
                            gnu.trove.f.b.fj.class.getClassLoader()));
                        break;
                    default:
                        m = caller.findVirtual(owner, new java.lang.String(data, 3 + (int) data[1], (int) data[2 + (int) data[1]]),
                          java.lang.invoke.MethodType.fromMethodDescriptorString(
                            new java.lang.String(data, 3 + (int) data[1] + (int) data[2 + (int) data[1]], data.length
                                                                                                          - (3
                                                                                                          + (int) data[1]
                                                                                                          + (int) data[2 + (int) data[1]])),
                            gnu.trove.f.b.fj.class.getClassLoader()));
                        break;
                }
                // `asType` adapts the found handle to the requested call type, which lets the
                // helpers' `invokeExact` calls match it exactly. A mismatch that cannot be adapted
                // throws here and ends in `BootstrapMethodError`.
                m = m.asType(t);
                m0 = m;
            } catch (java.lang.Exception ex) {
                ex0 = ex;
                continue;
            }
            // A `ConstantCallSite` fixes the target for good, so the cached site never needs to be
            // relinked.
            return new java.lang.invoke.ConstantCallSite(m0);
        }
        // This is reached only when the single pass threw.
        throw new java.lang.BootstrapMethodError();
    }

    /**
     * Every `site$N` helper follows this pattern. It reads its own cell. If the cell is empty, it
     * links through `Linkage$.site` using the `LH` handle, a lookup of this class, a name, a call
     * type and a payload, and stores the result or the `LinkageError` with `keep`. It then calls
     * the target with `invokeExact`. `site$0` uses cell 0 and `type$1`.
     */
    private static byte site$0(java.lang.Object o) {
        // Each helper has a fixed cell: `site$N` uses cell N+1 for N of 1 and above, cell 0 is
        // `site$0`, and cell 1 holds the bootstrap handle. Together they fill all 22 cells.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Two threads may both link at once and both run `LH`, but `keep` stores only the
                // first result and both go on with that one.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$1(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                // Only a `LinkageError` is cached. Any other `Error` escapes without filling the
                // cell, so the next call tries linking again.
                linked = Linkage$.keep(0, null, ex);
            }
        }

        try {
            // `get` rethrows a cached linking failure on every call.
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            // `invokeExact` needs the exact call type: the Object argument and the byte cast must
            // match `type$1`, or `WrongMethodTypeException` is thrown.
            return ((byte) cs.getTarget().invokeExact(o));
        } catch (final java.lang.Throwable t) {
            // `pass` rethrows the original throwable unchanged, checked ones included, so callers
            // see the target's own exception rather than a wrapper.
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * Resolves `LH` as a static handle shaped like `type$0` and caches it in cell 1, so all sites
     * share one bootstrap handle.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(
                  gnu.trove.f.b.fj.class,
                  "",
                  type$0()), null);
            } catch (final java.lang.ReflectiveOperationException ex) {
                // A reflective failure is turned into the matching `LinkageError` by `failure`, so
                // it can be cached and rethrown like any other linking error.
                linked = Linkage$.keep(1, null, Linkage$.failure(ex));
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(1, null, ex);
            }
        }

        // If the lookup failed, this throws the cached error, and every site that is not yet
        // linked fails with it too.
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * This is the bootstrap shape (Lookup, String, MethodType, String) -> Object, matching `LH`'s
     * parameters so `findStatic` can locate it.
     */
    private static java.lang.invoke.MethodType type$0() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ptypes);
    }

    /**
     * The call type (Object) -> byte is shared by `site$0`, `site$7` and `site$15`.
     */
    private static java.lang.invoke.MethodType type$1() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(byte.class, ptypes);
    }

    /**
     * `site$1` uses cell 2 and the call type (Object) -> int, and returns the target's result as
     * the size.
     */
    private static int site$1(java.lang.Object o) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$2(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(2, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((int) cs.getTarget().invokeExact(o));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * The call type (Object) -> int is shared by `site$1` and `site$2`.
     */
    private static java.lang.invoke.MethodType type$2() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(int.class, ptypes);
    }

    /**
     * `site$2` uses cell 3. `isEmpty` compares its int result with 0, so any non-zero value, even
     * a negative one, counts as non-empty.
     */
    private static int site$2(java.lang.Object o) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$2(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(3, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((int) cs.getTarget().invokeExact(o));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * `site$3` uses cell 4 and passes the receiver and the byte to the target.
     */
    private static boolean site$3(java.lang.Object o, byte arg) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$3(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(4, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((boolean) cs.getTarget().invokeExact(o, arg));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * The call type (Object, byte) -> boolean is shared by `site$3`, `site$8`, `site$9` and
     * `site$10`.
     */
    private static java.lang.invoke.MethodType type$3() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{java.lang.Object.class, byte.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, ptypes);
    }

    /**
     * `site$4` uses cell 5 and returns the array the target produces.
     */
    private static byte[] site$4(java.lang.Object o) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$4(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(5, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((byte[]) cs.getTarget().invokeExact(o));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$4() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(byte[].class, ptypes);
    }

    /**
     * `site$5` uses cell 6 and passes the table and the caller's array.
     */
    private static byte[] site$5(java.lang.Object o, byte[] arg) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$5(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(6, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((byte[]) cs.getTarget().invokeExact(o, arg));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$5() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{java.lang.Object.class, byte[].class};
        return java.lang.invoke.MethodType.methodType(byte[].class, ptypes);
    }

    /**
     * `site$6` uses cell 7. It gets a slot index that `remove` found live, and returns nothing.
     */
    private static void site$6(java.lang.Object o, int arg) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$6(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(7, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            cs.getTarget().invokeExact(o, arg);
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * The call type (Object, int) -> void is shared by `site$6` and `site$14`, which both free a
     * slot by index.
     */
    private static java.lang.invoke.MethodType type$6() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{java.lang.Object.class, int.class};
        return java.lang.invoke.MethodType.methodType(void.class, ptypes);
    }

    /**
     * `site$7` uses cell 8 and unboxes a `Byte` for `containsAll(Collection)`. The argument is
     * always a non-null `Byte` there, because of the `instanceof` check.
     */
    private static byte site$7(java.lang.Object o) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$1(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(8, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((byte) cs.getTarget().invokeExact(o));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * `site$8` uses cell 9 and is the membership test for `containsAll(Collection)`.
     */
    private static boolean site$8(java.lang.Object o, byte arg) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$3(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(9, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((boolean) cs.getTarget().invokeExact(o, arg));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * `site$9` uses cell 10 and is the membership test for `containsAll(TByteCollection)`.
     */
    private static boolean site$9(java.lang.Object o, byte arg) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$3(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(10, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((boolean) cs.getTarget().invokeExact(o, arg));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * `site$10` uses cell 11 and is the membership test for `containsAll(byte[])`.
     */
    private static boolean site$10(java.lang.Object o, byte arg) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$3(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(11, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((boolean) cs.getTarget().invokeExact(o, arg));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * `site$11` uses cell 12. It takes no receiver, only the byte, and returns the `Byte` used for
     * `Collection.contains`.
     */
    private static java.lang.Byte site$11(byte value) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$7(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(12, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((java.lang.Byte) cs.getTarget().invokeExact(value));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * The call type (byte) -> Byte has no receiver parameter.
     */
    private static java.lang.invoke.MethodType type$7() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{byte.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Byte.class, ptypes);
    }

    /**
     * `site$12` uses cell 13. It takes only the caller's array and returns nothing.
     */
    private static void site$12(byte[] array) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$8(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(13, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            cs.getTarget().invokeExact(array);
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$8() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{byte[].class};
        return java.lang.invoke.MethodType.methodType(void.class, ptypes);
    }

    /**
     * `site$13` uses cell 14. In `retainAll(byte[])` a negative result from it means the value is
     * absent.
     */
    private static int site$13(byte[] array, byte key) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$9(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(14, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((int) cs.getTarget().invokeExact(array, key));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$9() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{byte[].class, byte.class};
        return java.lang.invoke.MethodType.methodType(int.class, ptypes);
    }

    /**
     * `site$14` uses cell 15 and frees the slot at the given index for `retainAll(byte[])`.
     */
    private static void site$14(java.lang.Object o, int arg) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$6(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(15, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            cs.getTarget().invokeExact(o, arg);
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * `site$15` uses cell 16 and unboxes for `removeAll(Collection)`, which has already filtered
     * the argument to `Byte`.
     */
    private static byte site$15(java.lang.Object o) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$1(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(16, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((byte) cs.getTarget().invokeExact(o));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * `site$16` uses cell 17. It empties the table and returns nothing.
     */
    private static void site$16(java.lang.Object o) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$10(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(17, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            cs.getTarget().invokeExact(o);
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$10() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(void.class, ptypes);
    }

    /**
     * `site$17` uses cell 18. The procedure goes in as an Object, so the call type matches
     * `type$11`.
     */
    private static boolean site$17(java.lang.Object o, java.lang.Object arg) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$11(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(18, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((boolean) cs.getTarget().invokeExact(o, arg));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$11() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{java.lang.Object.class, java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, ptypes);
    }

    /**
     * `site$18` uses cell 19. Its boolean result is ignored by `toString`.
     */
    private static boolean site$18(java.lang.Object o, java.lang.Object arg) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$11(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(19, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((boolean) cs.getTarget().invokeExact(o, arg));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    /**
     * `site$19` uses cell 20. The builder it returns is not used by `toString`.
     */
    private static java.lang.StringBuilder site$19(java.lang.Object o, java.lang.Object arg) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$12(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(20, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((java.lang.StringBuilder) cs.getTarget().invokeExact(o, arg));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$12() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{java.lang.Object.class, java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, ptypes);
    }

    /**
     * `site$20` uses cell 21 and produces the final string from the buffer.
     */
    private static java.lang.String site$20(java.lang.Object o) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21, Linkage$.site(handle$0(),
                  java.lang.invoke.MethodHandles.lookup(), "",
                  type$13(), ""), null);
            } catch (final java.lang.LinkageError ex) {
                linked = Linkage$.keep(21, null, ex);
            }
        }

        try {
            final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linked.get();
            return ((java.lang.String) cs.getTarget().invokeExact(o));
        } catch (final java.lang.Throwable t) {
            throw Linkage$.<java.lang.RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$13() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, ptypes);
    }

    /**
     * Caches each linked call site, or the linkage error it failed with, in a fixed cell.
     */
    private static final class Linkage$ {
        /**
         * Holds the linked `CallSite` or `MethodHandle`. It is null when `error` is set, because
         * `keep` is always called with exactly one of the two.
         */
        final java.lang.Object value;

        final java.lang.LinkageError error;

        /**
         * Has one cell per site helper plus one for the bootstrap handle. An index outside 0..21
         * throws `IndexOutOfBoundsException`.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(
          22);

        private Linkage$(final java.lang.Object v, final java.lang.LinkageError e) {
            value = v;
            error = e;
        }

        static Linkage$ keep(final int cell, final java.lang.Object v,
                             final java.lang.LinkageError e) {
            // `compareAndSet` stores only into an empty cell, so the first result wins. A thread
            // that lost the race drops its own object and returns the stored one.
            cells.compareAndSet(cell, null, new Linkage$(v, e));
            return cells.get(cell);
        }

        java.lang.Object get() {
            // A cached failure is thrown again on every `get`, so a site that failed to link is
            // never tried again.
            if (this.error != null)
                throw this.error;

            return this.value;
        }

        static java.lang.Object site(final java.lang.invoke.MethodHandle bootstrap,
                                     final java.lang.Object... args) {
            try {
                // The arguments reach the bootstrap in the order lookup, name, call type, payload,
                // as `LH` expects.
                final java.lang.Object r = bootstrap.invokeWithArguments(args);
                // A result that is not a `CallSite` raises `ClassCastException`, which the catch
                // below wraps in `BootstrapMethodError`.
                if (! (r instanceof java.lang.invoke.CallSite))
                    throw new java.lang.ClassCastException();

                final java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) r;
                // `args[2]` is the requested call type. The target's type must equal it exactly,
                // or the `invokeExact` calls later would fail.
                if (! cs.getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();

                return cs;
            } catch (final java.lang.Error e) {
                throw e;
            } catch (final java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static java.lang.Object constant(final java.lang.invoke.MethodHandle bootstrap,
                                         final java.lang.Object... args) {
            try {
                final java.lang.invoke.MethodType boot = bootstrap.type();
                if (boot.parameterCount() < 2
                    || boot.parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();

                final java.lang.invoke.MethodHandle transform = java.lang.invoke.MethodHandles
                  .identity((java.lang.Class<?>) args[2]);

                return transform.invoke(bootstrap.invokeWithArguments(args));
            } catch (final java.lang.Error e) {
                throw e;
            } catch (final java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a `LinkageError`. A `LinkageError` cause is returned as-is.
         * Otherwise `IllegalAccessException` maps to `IllegalAccessError`, `NoSuchMethodException`
         * to `NoSuchMethodError`, `NoSuchFieldException` to `NoSuchFieldError`, and anything else
         * to `IncompatibleClassChangeError`.
         */
        static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError)
                return (java.lang.LinkageError) e.getCause();

            java.lang.LinkageError m = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException)
                m = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException)
                m = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException)
                m = new java.lang.NoSuchFieldError(e.getMessage());

            // The new error's cause is set to the original exception's cause, or to the exception
            // itself when it has none, so the underlying failure stays visible.
            m.initCause(e.getCause() == null ? e : e.getCause());

            return m;
        }

        /**
         * Because of type erasure the cast to T is never checked, so any throwable, checked or
         * not, leaves here unchanged and unwrapped. Callers write `throw pass(t)` only to satisfy
         * Java's rules for reaching the end of a method.
         */
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(
          final java.lang.Throwable t) throws T {
            throw (T) t;
        }
    }
}

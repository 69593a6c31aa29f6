/*
 * Presents a char set view over a backing bf instance: queries, membership tests and removals are
 * forwarded to that instance, while b(char), b(Collection), b(b_2) and c(char[]) throw
 * UnsupportedOperationException. Most forwarding goes through private static invokeN helpers, each
 * of which links a call site on first use through the bootstrap lV, caches the site (or the
 * linkage error) in its own slot of CallSiteLinkage.cells, and then calls its target with
 * invokeExact. The bulk retain and removal methods are built on the view's own iterator and on the
 * single-element method c(char). d(char[]), equals and hashCode read the backing instance's
 * parallel element and state arrays directly.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds no elements of its own; every result depends on the state of the shared backing instance
 * at the moment of the call, so changes made through this view are seen by the backing instance
 * and the reverse.
 */
public class bk implements gnu.trove.i.b_2 {

    /**
     * Backing instance; its char array b and byte array q_2 are read in step, index by index,
     * where a state byte of 1 marks a slot whose char is treated as a live element.
     */
    final bf b;

    /**
     * Stores the given instance as is, so the view and its creator share one backing store.
     */
    protected bk(bf hashSet) {
        this.b = hashSet;
    }


    /**
     * The iterator is built over the backing instance, passed in both argument positions; the
     * retain methods below remove through it.
     */
    @Override
    public gnu.trove.d.p b() {
        return new bi(b, b);
    }

    /**
     * Delegates to the backing instance through the (Object)char call site in slot 0.
     */
    @Override
    public char a() {
        return invoke0(this.b);
    }

    /**
     * Forwarded through the (Object)int call site in slot 2.
     */
    @Override
    public int size() {
        return invoke1(this.b);
    }

    /**
     * Empty exactly when the int from slot 3, read from the backing instance, equals zero.
     */
    @Override
    public boolean isEmpty() {
        return 0 == invoke2(this.b);
    }

    /**
     * Membership test forwarded to the backing instance through the (Object,char)boolean site in
     * slot 4.
     */
    @Override
    public boolean a(char entry) {
        return invoke3(this.b, entry);
    }

    /**
     * The char[] returned by the slot 5 call is handed back as is, with no copy made here.
     */
    @Override
    public char[] c() {
        return (char[]) invoke4(this.b);
    }

    /**
     * Passes dest through to the slot 6 call; whether dest itself or a new array comes back is
     * decided by that call.
     */
    @Override
    public char[] a(char[] dest) {
        return (char[]) invoke5(this.b, dest);
    }

    /**
     * The view does not accept new elements; callers must add through the backing instance.
     */
    @Override
    public boolean b(char entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(char entry) {
        // Java evaluates left to right, so the int in slot 7 is read before the slot 8 call runs
        // with entry; the result is true only when the two ints differ. Swapping the operands
        // would read the value after the call.
        return invoke6(this.b) != invoke7(this.b, entry);
    }

    /**
     * Iteration stops at the first element that fails; an empty collection therefore yields true.
     */
    @Override
    public boolean a(Collection<?> collection) {
        for (Object item : collection) {
            // Null and non-Character items fail the instanceof test and make the whole check false
            // at once.
            if (item instanceof Character) {
                char ch = invoke8((Character) item);
                if (!invoke9(b, ch)) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }


    /**
     * Walks the other set with its own iterator and stops at the first char the backing instance
     * does not report; an empty other set yields true.
     */
    @Override
    public boolean a(gnu.trove.b_2 set) {
        gnu.trove.d.p iter = set.b();
        while (iter.hasNext()) {
            if (!invoke10(b, iter.a())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tests the set to determine if all of the elements in
     * <tt>array</tt> are present.
     *
     * @param array an array of <code>char</code> primitives.
     * @return true if all elements were present in the set.
     */
    @Override
    public boolean b(char[] array) {
        // An empty array skips the loop and reports true.
        for (char entry : array) {
            if (!invoke11(b, entry)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Rejects bulk input of any size, empty included.
     */
    @Override
    public boolean b(Collection<? extends Character> collection) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean b(gnu.trove.b_2 set) {
        throw new UnsupportedOperationException();
    }


    /**
     * Throws even for an empty array, before looking at it.
     */
    @Override
    public boolean c(char[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean c(Collection<?> collection) {
        // Tracks whether any removal happened so callers can tell a no-op from a change.
        boolean modified = false;
        // Walks this view, not the argument, so each live element is tested once.
        gnu.trove.d.p iter = this.b();
        while (iter.hasNext()) {
            // The collection is asked about a boxed value because Collection.contains takes an
            // Object; a collection holding no boxed chars therefore causes every element to be
            // removed.
            if (!collection.contains(invoke12(iter.a()))) {
                // Removal goes through the iterator so the walk over the backing store stays
                // consistent; removing via the backing instance directly while iterating could
                // disturb the iteration.
                iter.remove();
                modified = true;
            }
        }

        return modified;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean c(gnu.trove.b_2 set) {
        // Retaining the elements of this same view changes nothing, so the walk is skipped and
        // false is returned.
        if (this == set) {
            return false;
        } else {
            boolean modified = false;
            gnu.trove.d.p iterator = this.b();
            while (iterator.hasNext()) {
                // Each element of this view is looked up in the other set with its a(char)
                // membership test; elements it lacks are dropped through the iterator.
                if (!set.a(iterator.a())) {
                    iterator.remove();
                    modified = true;
                }
            }
            return modified;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean d(char[] array) {
        boolean changed = false;
        // Runs on the argument array before the scan, so every lookup in the loop sees the array
        // in whatever state this call leaves it.
        invoke13(array);
        // Both arrays are captured once; the loop indexes them together, so their lengths must
        // match.
        char[] set = this.b.b;
        byte[] states = this.b.q_2;

        // Counts down from the last slot to 0; an empty backing array means no iterations and a
        // false result.
        for (int i = set.length; i-- > 0;) {
            // Only occupied slots are tested; a negative result from the lookup on the array means
            // the slot's char is not retained. For example, with an empty array nothing is ever
            // found, so every occupied slot is removed.
            if (states[i] == 1 && invoke14(array, set[i]) < 0) {
                // Removal is by slot index rather than by value, so the backing instance need not
                // search again.
                invoke15(this.b, i);
                changed = true;
            }
        }
        return changed;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;
        for (Object aCollection : collection) {
            // Non-Character items, null included, are skipped rather than failing the call.
            if (aCollection instanceof Character) {
                char c = invoke16((Character) aCollection);
                // Each removal goes through c(char), so duplicates in the collection are harmless:
                // the second attempt simply reports no change.
                if (this.c(c)) {
                    modified = true;
                }
            }
        }
        return modified;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean d(gnu.trove.b_2 set) {
        // Removing a set from itself empties it; the shortcut also avoids iterating over the same
        // set that c(char) is removing from. It returns true even when the set was already empty.
        if (this == set) {
            this.clear();
            return true;
        } else {
            boolean modified = false;
            // Iterates the argument and removes each of its chars from this view one by one;
            // modified becomes true once any single removal reports a change.
            gnu.trove.d.p iter = set.b();
            while (iter.hasNext()) {
                if (this.c(iter.a())) {
                    modified = true;
                }
            }

            return modified;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean e(char[] array) {
        boolean changed = false;
        // Walks the array from its end to index 0; a repeated char reports a change only the first
        // time, but changed stays true once set.
        for (int i = array.length; i-- > 0;) {
            if (this.c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Clears the backing instance itself through slot 18, so every holder of that instance
        // sees it emptied.
        invoke17(this.b);
    }

    /**
     * Hands <tt>procedure</tt> to the backing map.
     *
     * @param procedure the procedure to run
     */
    @Override
    public boolean a(gnu.trove.g.q procedure) {
        // The boolean returned is whatever the slot 19 call returns for the procedure; this method
        // adds no handling of its own.
        return invoke18(this.b, procedure);
    }

    /**
     * Compares the specified object with this set for equality.  Returns
     * <tt>true</tt> if the specified object is a set that contains exactly the
     * same elements as this set.
     *
     * @param other the object to be compared for equality with this set
     * @return <tt>true</tt> if the other set is equal to this set.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof gnu.trove.i.b_2)) {
            return false;
        }
        gnu.trove.i.b_2 that = (gnu.trove.i.b_2) other;
        // Comparing sizes first lets a mismatch fail without any lookups; once sizes agree,
        // finding every live element of this set in the other is enough for equality.
        if (that.size() != this.size()) {
            return false;
        }
        // Scans the backing slots directly from the last index down, testing only slots whose
        // state byte is 1.
        for (int i = this.b.q_2.length; i-- > 0;) {
            if (this.b.q_2[i] == 1) {
                if (!that.a(this.b.b[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns a hash code value for the set.
     *
     * @return an <code>int</code> value
     */
    @Override
    public int hashCode() {
        int hashcode = 0;
        // Adds up one value per live element; addition does not depend on slot order, so two equal
        // sets with different slot layouts get the same hash, and an empty set hashes to 0.
        // Overflow wraps silently in int arithmetic.
        for (int i = this.b.q_2.length; i-- > 0;) {
            if (this.b.q_2[i] == 1) {
                // The char is widened to int to match the (int)int shape of the slot 20 call.
                hashcode += invoke19(this.b.b[i]);
            }
        }
        return hashcode;
    }

    /**
     * @return a String representation of the set.
     */
    @Override
    public String toString() {
        // The buffer starts with the value returned by bX$dz.y for its argument.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        // A new bl is created with this view and the buffer and handed to the backing instance
        // through slot 21, so bl writes into buf while the backing instance drives it.
        invoke20(this.b, new bl(this, buf));
        // Appends a second bX$dz.y value after the elements; the StringBuilder returned is not
        // needed since buf is changed in place.
        invoke21(buf, bX$dz.y(""));
        return invoke22(buf);
    }

    // Bootstrap for the call sites below: decodes the packed target description and binds the method it names.
    private static Object lV(MethodHandles.Lookup lookup, String name, MethodType type, String descriptor) {
        // unusedCounter, unusedResult and lastFailure take no part in linking; only attempts,
        // failure and the mix values affect the outcome.
        int unusedCounter = 0;
        Object unusedResult = null;
        int attempts = 0;
        Exception failure = null;

        // The loop runs at most once: attempts becomes 2 at the start of the try, so a caught
        // failure's continue re-tests the condition, leaves the loop and reaches the
        // BootstrapMethodError below.
        while (attempts == 0) {
            MethodHandle target;
            try {
                attempts = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                // The key is built from the first eight chars of name, two per int with the
                // odd-index char in the high 16 bits; a name shorter than eight chars throws an
                // index exception, which is caught below.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];

                char[] data = descriptor.toCharArray();
                int length = data.length;
                // Decodes the descriptor in place, one char at a time; the four mix values carry
                // over from block to block and are never reset.
                for (int index = 0; index < length; index++) {
                    // At the start of each 8-char block the four accumulators are stirred through
                    // 48 rounds, each round using one key int (cycling through all four) plus the
                    // round number.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }

                    // Each position in a block is XORed with a different accumulator: positions 0
                    // and 4 use mixA, 1 and 5 mixB, 2 and 6 mixC, 3 and 7 mixD. The char cast
                    // keeps 16 bits, the high half for mixA and mixC after the shift and the low
                    // half for mixB and mixD.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (data[index] ^ mixA >> 16);
                            break;
                        case 1:
                            data[index] = (char) (data[index] ^ mixB);
                            break;
                        case 2:
                            data[index] = (char) (data[index] ^ mixC >> 16);
                            break;
                        case 3:
                            data[index] = (char) (data[index] ^ mixD);
                            break;
                        case 4:
                            data[index] = (char) (data[index] ^ mixA >> 16);
                            break;
                        case 5:
                            data[index] = (char) (data[index] ^ mixB);
                            break;
                        case 6:
                            data[index] = (char) (data[index] ^ mixC >> 16);
                            break;
                        case 7:
                            data[index] = (char) (data[index] ^ mixD);
                            break;
                        default:
                            break;
                    }
                }

                // Decoded layout: data[0] selects the lookup kind, data[1] is the owner class name
                // length n, and the name occupies data[2] to data[n+1]. For instance with n = 5
                // the owner name spans indexes 2 to 6.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // Only the value 184 picks a static lookup; any other value picks a virtual one.
                switch (data[0]) {
                    case 184:
                        // After the owner name, data[n+2] gives the method name length m, the name
                        // follows from n+3, and the rest of the array from n+m+3 is the method
                        // type descriptor, resolved with bk's class loader. Continuing the
                        // example, if m = 3 the name spans 8 to 10 and the descriptor starts at
                        // 11.
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), bk.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), bk.class.getClassLoader()));
                        break;
                }

                // asType adapts the found handle to the exact type the call site was requested
                // with; a mismatch that cannot be adapted throws and is caught.
                target = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            // A ConstantCallSite fixes the target for good, so each slot is linked once and never
            // retargeted.
            return new ConstantCallSite(target);
        }

        Exception lastFailure = failure;
        // The thrown error carries no cause, so the caught failure is not reported to the caller.
        throw new BootstrapMethodError();
    }

    private static char invoke0(Object receiver) {
        // Lazy linking: on first use the slot is empty, so the site is built and stored; later
        // calls reuse what keep stored, including a stored error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The site is built by calling the bootstrap handle with a fresh lookup, the name
                // string, the (Object)char type from signature1 and the descriptor string.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""), null);
            } catch (LinkageError error) {
                // A linkage failure is cached in the slot too, so every later call rethrows the
                // same error instead of trying to link again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the symbolic type to match the target exactly; the char cast and
            // single Object argument produce (Object)char, which site already checked against the
            // target's type.
            return (char) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            // pass rethrows any throwable, checked ones included, unchanged; the throw keyword
            // only lets the compiler see that the method ends here.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds the static method of bk whose shape matches lV's, (Lookup, String, MethodType,
     * String)Object, and caches it in slot 1 for every invokeN helper to share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // A failed reflective lookup is converted to a matching LinkageError by failure
                // before it is cached.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(bk.class, "", signature0()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap shape: lookup, name, requested type and descriptor, returning Object.
     */
    private static MethodType signature0() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call shape (Object)char, shared by invoke0, invoke8 and invoke16.
     */
    private static MethodType signature1() {
        Class[] parameters = new Class[]{Object.class};
        MethodType type = MethodType.methodType(Character.TYPE, parameters);
        return type;
    }

    /**
     * Slot 2, shape (Object)int, used by size().
     */
    private static int invoke1(Object receiver) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call shape (Object)int, shared by invoke1, invoke2 and invoke6, each still linked in its own
     * slot.
     */
    private static MethodType signature2() {
        Class[] parameters = new Class[]{Object.class};
        MethodType type = MethodType.methodType(Integer.TYPE, parameters);
        return type;
    }

    /**
     * Slot 3, the (Object)int call behind isEmpty().
     */
    private static int invoke2(Object receiver) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 4, shape (Object,char)boolean, used by the single-char membership test.
     */
    private static boolean invoke3(Object receiver, char value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature3(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call shape (Object,char)boolean, shared by invoke3, invoke9, invoke10 and invoke11.
     */
    private static MethodType signature3() {
        Class[] parameters = new Class[]{Object.class, Character.TYPE};
        MethodType type = MethodType.methodType(Boolean.TYPE, parameters);
        return type;
    }

    /**
     * Slot 5, shape (Object)char[], used by c().
     */
    private static char[] invoke4(Object receiver) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature4(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType signature4() {
        Class[] parameters = new Class[]{Object.class};
        MethodType type = MethodType.methodType(char[].class, parameters);
        return type;
    }

    /**
     * Slot 6, shape (Object,char[])char[], used by a(char[]).
     */
    private static char[] invoke5(Object receiver, char[] values) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, values);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType signature5() {
        Class[] parameters = new Class[]{Object.class, char[].class};
        MethodType type = MethodType.methodType(char[].class, parameters);
        return type;
    }

    /**
     * Slot 7, the first operand read in c(char).
     */
    private static int invoke6(Object receiver) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 8, shape (Object,char)int, the second operand in c(char).
     */
    private static int invoke7(Object receiver, char value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call shape (Object,char)int, used only by invoke7.
     */
    private static MethodType signature6() {
        Class[] parameters = new Class[]{Object.class, Character.TYPE};
        MethodType type = MethodType.methodType(Integer.TYPE, parameters);
        return type;
    }

    /**
     * Slot 9, turns a Character into a char for the containment check in a(Collection).
     */
    private static char invoke8(Object receiver) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (char) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 10, the per-item membership call in a(Collection).
     */
    private static boolean invoke9(Object receiver, char value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature3(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 11, the per-element membership call in a(b_2).
     */
    private static boolean invoke10(Object receiver, char value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature3(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 12, the per-element membership call in b(char[]).
     */
    private static boolean invoke11(Object receiver, char value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature3(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 13, the only helper taking no receiver; its (char)Character shape lets
     * retain-by-collection pass an Object to contains.
     */
    private static Character invoke12(char value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature7(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }

        try {
            return (Character) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call shape (char)Character, used only by invoke12.
     */
    private static MethodType signature7() {
        Class[] parameters = new Class[]{Character.TYPE};
        MethodType type = MethodType.methodType(Character.class, parameters);
        return type;
    }

    /**
     * Slot 14, a void call on a char array, run before the retain scan in d(char[]).
     */
    private static void invoke13(char[] values) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature8(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(values);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call shape (char[])void; because the target returns nothing, invoke13 has no return
     * statement.
     */
    private static MethodType signature8() {
        Class[] parameters = new Class[]{char[].class};
        MethodType type = MethodType.methodType(Void.TYPE, parameters);
        return type;
    }

    /**
     * Slot 15, shape (char[],char)int; d(char[]) treats a negative result as not found.
     */
    private static int invoke14(char[] values, char value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature9(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(values, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType signature9() {
        Class[] parameters = new Class[]{char[].class, Character.TYPE};
        MethodType type = MethodType.methodType(Integer.TYPE, parameters);
        return type;
    }

    /**
     * Slot 16, removes by slot index from the backing instance in d(char[]).
     */
    private static void invoke15(Object receiver, int index) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature10(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, index);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType signature10() {
        Class[] parameters = new Class[]{Object.class, Integer.TYPE};
        MethodType type = MethodType.methodType(Void.TYPE, parameters);
        return type;
    }

    /**
     * Slot 17, turns a Character into a char in d(Collection), linked apart from slot 9 even
     * though the shape is the same.
     */
    private static char invoke16(Object receiver) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }

        try {
            return (char) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 18, the void call behind clear().
     */
    private static void invoke17(Object receiver) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature11(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType signature11() {
        Class[] parameters = new Class[]{Object.class};
        MethodType type = MethodType.methodType(Void.TYPE, parameters);
        return type;
    }

    /**
     * Slot 19, shape (Object,Object)boolean, passes the procedure to the backing instance.
     */
    private static boolean invoke18(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature12(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call shape (Object,Object)boolean, shared by invoke18 and invoke20.
     */
    private static MethodType signature12() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        MethodType type = MethodType.methodType(Boolean.TYPE, parameters);
        return type;
    }

    /**
     * Slot 20, shape (int)int, maps each live element to its hash contribution.
     */
    private static int invoke19(int value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature13(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType signature13() {
        Class[] parameters = new Class[]{Integer.TYPE};
        MethodType type = MethodType.methodType(Integer.TYPE, parameters);
        return type;
    }

    /**
     * Slot 21, passes the bl procedure to the backing instance during toString.
     */
    private static boolean invoke20(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature12(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 22, shape (Object,Object)StringBuilder, appends the closing value in toString.
     */
    private static StringBuilder invoke21(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature14(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType signature14() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        MethodType type = MethodType.methodType(StringBuilder.class, parameters);
        return type;
    }

    /**
     * Slot 23, shape (Object)String, produces the final text from the buffer.
     */
    private static String invoke22(Object receiver) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature15(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call shape (Object)String, used only by invoke22.
     */
    private static MethodType signature15() {
        Class[] parameters = new Class[]{Object.class};
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    // Holds each linked call site (or its linkage error) once per slot.
    private static final class CallSiteLinkage {
        /**
         * Twenty-four slots: slot 0 for invoke0, slot 1 for the bootstrap handle, and slots 2 to
         * 23 for invoke1 to invoke22; the atomic array lets threads link the same slot at once
         * without locking.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of value and error is meant to be set; get() checks error first.
         */
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so when two threads link at once the first
         * stored result wins and both return that same entry; the loser's work is discarded.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed slot stays failed for the life of
         * the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap is called with the lookup, name, type and descriptor in that
                // order, matching signature0.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Refuses any bootstrap with fewer than two parameters or without a Lookup first,
                // before calling it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // The bootstrap's result is passed through an identity handle of the class in
                    // arguments[2], which converts it to that type and throws if it does not fit.
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure onto the matching LinkageError; a cause that is already a
         * LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                // Defaults to IncompatibleClassChangeError; the three checks below replace it for
                // access, method and field failures.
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

                // The cause is the original exception's cause when it has one, otherwise the
                // original exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Generic rethrow: the unchecked cast to T lets a checked throwable leave without being
         * declared. It never returns normally; the RuntimeException return type exists only so
         * callers can write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Presents the keys of a ct map as a set of doubles and reads and changes that map in place. Most
 * methods forward to the map through site$ call sites. Each site is linked on first use by the
 * bootstrap Mx and cached in its own Linkage$ slot. equals, hashCode and d(double[]) read the
 * map's key array b and state array q_2 directly and treat state 1 as a live slot. Four methods
 * throw UnsupportedOperationException. The bulk methods loop over the other collection, or over
 * this set's iterator, and call the single-key methods once per element.
 */
package gnu.trove.f.b;

import gnu.trove.e_2;
import gnu.trove.i.c_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class cy implements c_2 {
    /**
     * The backing map. Every method reads it live, so changes made through this view show in the
     * map, and changes to the map show here.
     */
    final ct b;

    protected cy(ct delegate) {
        this.b = delegate;
    }

    @Override
    public gnu.trove.d.y b() {
        return new cw(b, b);
    }

    @Override
    public double a() {
        return site$0(b);
    }

    @Override
    public int size() {
        return  site$1(b);
    }

    @Override
    public boolean isEmpty() {
        // The view counts as empty when the int that site$2 reads from the map is 0.
        return  0 == site$2(b);
    }

    @Override
    public boolean a(double entry) {
        return  site$3(b, entry);
    }

    @Override
    public double[] c() {
        return (double[]) site$4(b);
    }

    @Override
    public double[] a(double[] array) {
        return (double[]) site$5(b, array);
    }

    @Override
    public boolean b(double entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(double entry) {
        // Reports a change when the double the call returns for the entry differs from the double
        // site$6 reads off the map. For example, when both are 0.0 the result is false.
        return site$6(b) != site$7(b, entry);
    }

    @Override
    public boolean a(Collection<?> collection) {
        // Any element that is not a Double, including null, makes the answer false at once. An
        // empty collection gives true.
        for (Object element : collection) {
            if (element instanceof Double) {
                double ele = site$8((Double) element);
                if (!site$9(b, ele)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(e_2 collection) {
        // Stops at the first element that fails the check on the map. An empty collection gives
        // true.
        gnu.trove.d.y iter = collection.b();
        while (iter.hasNext()) {
            double element = iter.a();
            if (!site$10(b, element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(double[] array) {
        // Same rule for an array: a zero-length array gives true.
        for (double element : array) {
            if (!site$11(b, element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Double> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(e_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(double[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        // Removes through the iterator rather than the map, so the walk goes on over the remaining
        // slots. Each key is boxed by site$12 before the contains check.
        boolean modified = false;
        gnu.trove.d.y iter = b();
        while (iter.hasNext()) {
            if (!collection.contains(site$12(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(e_2 collection) {
        // Retaining a set in itself keeps every key, so the walk is skipped and false is returned.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.y iter = b();
        while (iter.hasNext()) {
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(double[] array) {
        boolean changed = false;
        // Runs site$13 on the caller's array once, before any key is looked up in it.
        site$13(array);
        double[] keys = b.b;
        byte[] states =  b.q_2;
        // Counts down from the last slot to 0; i-- > 0 also handles an empty table. A live slot
        // whose key gets a negative result from site$14 is removed by index through site$15.
        for (int i = keys.length; i-- > 0;) {
            if ((states[i] == 1) && (site$14(array, keys[i]) < 0)) {
                site$15(b, i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean changed = false;
        // Elements that are not a Double are skipped here, not treated as a failure.
        for (Object element : collection) {
            if (element instanceof Double) {
                double value = site$16((Double) element);
                if (c(value)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean d(e_2 collection) {
        // Removing a set from itself clears the map and returns true, even if it was already
        // empty. This also avoids walking its own iterator while removing through it.
        if (this == collection) {
            clear();
            return true;
        } else {
            boolean changed = false;
            gnu.trove.d.y iter = collection.b();
            while (iter.hasNext()) {
                double element = iter.a();
                if (c(element)) {
                    changed = true;
                }
            }
            return changed;
        }
    }

    @Override
    public boolean e(double[] array) {
        boolean changed = false;
        // Walks the array from the end and reports true when any single removal reported a change.
        for (int i = array.length; i-- > 0;) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        // Clears the backing map itself, not only this view.
        site$17(b);
    }

    @Override
    public boolean a(gnu.trove.g.z procedure) {
        // Hands the procedure to the map through slot 19 and returns the boolean it gives back.
        return site$18(b, procedure);
    }

    @Override
    public boolean equals(Object other) {
        // Any c_2 can compare equal, not only this class. Sizes must match, and then every live
        // key here must be found by the other set's a(double).
        if (!(other instanceof c_2)) {
            return false;
        }
        c_2 that = (c_2) other;
        if (that.size() != this.size()) {
            return false;
        }
        // Reads the state and key arrays directly; slots with state 1 are the live ones.
        for (int i = b.q_2.length; i-- > 0;) {
            if (b.q_2[i] == 1) {
                if (!that.a(b.b[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sums the site$19 value of each live key, so the result does not depend on slot order.
        // Overflow just wraps around in int.
        int hashcode = 0;
        for (int i = b.q_2.length; i-- > 0;) {
            if (b.q_2[i] == 1) {
                hashcode += site$19(b.b[i]);
            }
        }
        return hashcode;
    }

    @Override
    public String toString() {
        // Starts the buffer with a text and passes a new cz holding this view and the buffer to
        // site$20. It then appends a closing text through site$21 and turns the buffer into a
        // String through site$22.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        site$20(b, new cz(this, buf));
        site$21(buf, bX$dz.y(""));
        return site$22(buf);
    }

    // Bootstrap for the dynamic call sites below: the name chars seed the key that decodes
    // the call kind, owner class, method name and descriptor out of the data string.
    private static Object Mx(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        // state becomes 2 before any work, so the loop body runs at most once. An exception leaves
        // the loop and reaches the throw at the end.
        byte state = 0;
        Object failure = null;

        while (state == 0) {
            try {
                state = 2;
                int[] key = new int[4];
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] words = key;
                char[] chars = name.toCharArray();
                // Two name chars go into each key word, the second one in the high half. For chars
                // 0 and 1 that gives words[0] = chars[1] << 16 | chars[0].
                words[0] = chars[1] << 16 | chars[0];
                words[1] = chars[3] << 16 | chars[2];
                words[2] = chars[5] << 16 | chars[4];
                words[3] = chars[7] << 16 | chars[6];
                chars = data.toCharArray();
                int length = chars.length;

                int index;
                for (index = 0; index < length; ++index) {
                    // Every block of eight data chars starts with a fresh 48-round stir of the
                    // four mix words.
                    if (index % 8 == 0) {
                        int round = 0;

                        while (true) {
                            if (round > 47) {
                                break;
                            }

                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[round % 4] + round);
                            ++round;
                        }
                    }

                    // Positions 0 and 4 use mix0, 1 and 5 use mix1, 2 and 6 use mix2, and 3 and 7
                    // use mix3. mix0 and mix2 give their high 16 bits, while mix1 and mix3 give
                    // their low bits through the char cast.
                    switch (index % 8) {
                        case 0:
                        case 4:
                            chars[index] = (char) (mix0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                        case 5:
                            chars[index] = (char) (mix1 ^ chars[index]);
                            break;
                        case 2:
                        case 6:
                            chars[index] = (char) (mix2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                        case 7:
                            chars[index] = (char) (mix3 ^ chars[index]);
                    }
                }

                // chars[1] is the length of the class name, which starts at index 2.
                String className = new String(chars, 2, chars[1]);
                MethodHandle handle = null;
                Class owner = Class.forName(className);
                // 184 selects a static lookup; every other kind value selects a virtual one.
                switch (chars[0]) {
                    case 184:
                        // The method name length sits at chars[1] + 2 and the name follows right
                        // after it. The descriptor is everything left over, resolved with this
                        // class's loader.
                        handle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cy.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cy.class.getClassLoader()));
                }

                // The handle is cast to the call-site type. A ConstantCallSite never rebinds, so
                // each site keeps the target it was linked with.
                return new ConstantCallSite(handle.asType(type));
            } catch (Exception e) {
                failure = e;
            }
        }

        // Reached only after a caught exception. The exception kept in failure is not attached to
        // this error.
        throw new BootstrapMethodError();
    }

    /**
     * Reads a double from the map through slot 0 and is used by a(). It links on the first call
     * and reuses the cached site after that.
     */
    private static double site$0(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact call-site type, here (Object) to double from type$1, so
            // the cast to double must stay.
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            // pass throws the target's throwable again unchanged, checked ones included.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Looks up Mx once as a static method of this class with type$0 and keeps it in slot 1.
     * Reflective failures become the matching LinkageError through failure.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(cy.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Double.TYPE, parameters);
    }

    /**
     * Slot 2 returns an int from the map and is used by size().
     */
    private static int site$1(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Slot 3 has the same type as slot 2 but is linked on its own; isEmpty() uses it.
     */
    private static int site$2(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 4, (Object, double) to boolean, is used by a(double).
     */
    private static boolean site$3(Object receiver, double argument) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class[] parameters = new Class[]{Object.class, Double.TYPE};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Slot 5 returns a double array from the map and is used by c().
     */
    private static double[] site$4(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }

        try {
            return (double[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(double[].class, parameters);
    }

    /**
     * Slot 6 passes the caller's array along and returns a double array, used by a(double[]).
     */
    private static double[] site$5(Object receiver, double[] argument) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }

        try {
            return (double[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class[] parameters = new Class[]{Object.class, double[].class};
        return MethodType.methodType(double[].class, parameters);
    }

    /**
     * Slots 7 and 8 both feed c(double). This one reads a double from the map with no argument.
     */
    private static double site$6(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }

        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 8 passes the entry and returns the double that is compared against slot 7.
     */
    private static double site$7(Object receiver, double argument) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }

        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$6() {
        Class[] parameters = new Class[]{Object.class, Double.TYPE};
        return MethodType.methodType(Double.TYPE, parameters);
    }

    /**
     * Slot 9 turns a Double into a double for a(Collection). site$16 in slot 17 does the same for
     * d(Collection) through its own site.
     */
    private static double site$8(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }

        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slots 10, 11 and 12 share type$3 but are linked separately, for a(Collection), a(e_2) and
     * b(double[]).
     */
    private static boolean site$9(Object receiver, double argument) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static boolean site$10(Object receiver, double argument) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static boolean site$11(Object receiver, double argument) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 13 boxes a double for the contains check in c(Collection).
     */
    private static Double site$12(double value) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }

        try {
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$7() {
        Class[] parameters = new Class[]{Double.TYPE};
        return MethodType.methodType(Double.class, parameters);
    }

    /**
     * Slot 14 takes only the array, with no map receiver, and returns nothing.
     */
    private static void site$13(double[] values) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(values);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$8() {
        Class[] parameters = new Class[]{double[].class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 15 gives an int for the array and a key. d(double[]) removes the key when that int is
     * negative.
     */
    private static int site$14(double[] values, double argument) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(values, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$9() {
        Class[] parameters = new Class[]{double[].class, Double.TYPE};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Slot 16 takes the map and a slot index and is used to remove by index in d(double[]).
     */
    private static void site$15(Object receiver, int argument) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$10() {
        Class[] parameters = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static double site$16(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }

        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 18 takes only the map and is used by clear().
     */
    private static void site$17(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$11() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 19 serves a(procedure). site$20 in slot 21 shares type$12 and serves toString.
     */
    private static boolean site$18(Object receiver, Object argument) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$12() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Slot 20 maps a double to the int that hashCode sums.
     */
    private static int site$19(double value) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$13() {
        Class[] parameters = new Class[]{Double.TYPE};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static boolean site$20(Object receiver, Object argument) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 22 appends the closing text to the buffer in toString.
     */
    private static StringBuilder site$21(Object receiver, Object argument) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$14(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$14() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 23 turns the buffer into the final String.
     */
    private static String site$22(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$15(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$15() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds, per slot, the linked call site or handle, or the linkage error to rethrow.
    private static final class Linkage$ {
        /**
         * 24 slots: 0 and 2..23 for the 23 call sites, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored in a cell. When two threads link the
         * same site at once, both go on to use the winner's site or error.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every use, so a failed slot is never linked again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the call-site type. A result that is not a CallSite, or has another
         * target type, is turned into an error. Errors pass through, and any other throwable is
         * wrapped in BootstrapMethodError.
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
         * Checks that the bootstrap takes a Lookup first and has at least two parameters. It then
         * passes the bootstrap's result through an identity handle for the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         * A LinkageError cause is returned as it is. Otherwise the last matching check wins: for
         * example, IllegalAccessException gives IllegalAccessError, and an unmatched exception
         * gives IncompatibleClassChangeError.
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

                // The new error's cause is the original cause, or the reflective exception itself
                // when it has none.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * The unchecked cast lets a checked throwable escape without a throws clause. The
         * RuntimeException return type lets callers write throw pass(thrown).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static {
            // Set when Linkage$ is initialised, before any keep or get can run.
            cells = new AtomicReferenceArray<>(24);
        }
    }
}

/*
 * Presents the double values held in a shared s instance as an e_2 collection, so changes made
 * through this view show in that instance and the other way round. Most methods forward to private
 * static site$N helpers, while c(double) and d(double[]) also scan the instance's v and q_2 arrays
 * slot by slot. Each helper links its call site on first use: it reads its Linkage$ slot and, if
 * that slot is empty, runs the bootstrap ai through handle$0. ai unpacks a class name, method name
 * and descriptor and binds a method handle adapted to the helper's type. The first linked site or
 * linking error stored in a slot is reused by every later call on any thread. Four of the
 * overrides throw UnsupportedOperationException.
 */
package gnu.trove.f.b;

import gnu.trove.d.y;
import gnu.trove.e_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class z implements e_2 {

    /**
     * The backing instance that every method reads or changes. Its v and q_2 arrays are read in
     * place as parallel per-slot arrays, so q_2 must be at least as long as v or the scans below
     * go out of bounds.
     */
    final s b;

    /**
     * Keeps the reference itself, so view and owner share one instance. A null set makes the array
     * scans throw NullPointerException on first use.
     */
    protected z(s set) {
        this.b = set;
    }

    /**
     * Builds a new w from the backing instance, passed twice, on every call. The retain methods
     * walk this result with hasNext, a and remove.
     */
    @Override
    public y b() {
        return new w(b, b);
    }

    /**
     * Returns the double from the slot 0 target unchanged; this class attaches no meaning to it.
     */
    @Override
    public double a() {
        return site$0(b);
    }

    /**
     * The count comes straight from the linked target, and no size is cached here.
     */
    @Override
    public int size() {
        return site$1(b);
    }

    /**
     * Uses its own call site, separate from size(), and reports true only when that target returns
     * exactly 0.
     */
    @Override
    public boolean isEmpty() {
        return 0 == site$2(b);
    }

    /**
     * Forwards the value with the backing instance to site$3. c(e_2) calls this method for each
     * value when its argument is another view of this class.
     */
    @Override
    public boolean a(double entry) {
        return site$3(b, entry);
    }

    /**
     * Returns whatever array the target builds; this class neither copies nor sizes it.
     */
    @Override
    public double[] c() {
        return site$4(b);
    }

    /**
     * Passes dest through as given, so what happens with a short or null array is decided by the
     * target.
     */
    @Override
    public double[] a(double[] dest) {
        return site$5(b, dest);
    }

    /**
     * Throws at once without touching the backing instance.
     */
    @Override
    public boolean b(double collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Scans from the top slot down and stops at the first live slot whose value is == to the
     * argument, hands that index to site$6 and returns true. Because == is used, NaN never matches
     * and 0.0 matches -0.0. For example, with v = {4.0, 7.0, 0.0}, q_2 = {1, 1, 0} and value 7.0,
     * slot 2 is skipped by its state, slot 1 matches, site$6(b, 1) runs and true is returned.
     * Empty arrays give false.
     */
    @Override
    public boolean c(double value) {
        // The arrays are read into locals once, and the method returns right after its single
        // site$6 call, so they are never read after it.
        double[] set = this.b.v;
        byte[] states = this.b.q_2;
        // i-- > 0 tests and then decrements, so the body sees indexes length-1 down to 0.
        int i = set.length;
        while (i-- > 0) {
            // slots in state 0 or 2 hold no live value
            if (states[i] != 0
                    && states[i] != 2 && value == set[i]) {
                // The slot index, not the value, is passed, so exactly the matched slot is acted
                // on.
                site$6(this.b, i);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only if every entry is a Double and site$8 accepts its primitive value. The
     * first non-Double, null included, or the first rejected value returns false at once, so [1.0,
     * "x"] stops at the second entry. An empty collection yields true.
     */
    @Override
    public boolean a(Collection<?> collection) {
        for (Object entry : collection) {
            if (entry instanceof Double) {
                // site$7 takes the Double as an Object and yields a double. The instanceof test
                // above keeps null from reaching it.
                double value = site$7((Double) entry);
                if (!site$8(b, value)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the argument through its b() result and returns false at the first value site$9
     * rejects. An empty argument yields true.
     */
    @Override
    public boolean a(e_2 collection) {
        y each = collection.b();
        while (each.hasNext()) {
            if (!site$9(b, each.a())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks every element in order with site$10, so duplicates are checked each time. An empty
     * array returns true, and a null array throws NullPointerException from the for-each.
     */
    @Override
    public boolean b(double[] collection) {
        for (double value : collection) {
            if (!site$10(b, value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects every call; nothing in the backing instance changes.
     */
    @Override
    public boolean b(Collection<? extends Double> collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws before the argument is read, so even a null argument gives
     * UnsupportedOperationException.
     */
    @Override
    public boolean b(e_2 collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Rejected like the other overloads; the array is never read.
     */
    @Override
    public boolean c(double[] collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps only the values the collection contains. Each value from this view's own walk is boxed
     * by site$11 and looked up with contains, and a miss is dropped through the walker's remove.
     * For example, values {1.0, 2.0} retained against [2.0] lose 1.0 and return true, while an
     * empty collection drops every value. When contains relies on Double.equals, NaN matches NaN
     * and 0.0 differs from -0.0, unlike the == scan in c(double).
     */
    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        y each = b();
        while (each.hasNext()) {
            if (!collection.contains(site$11(each.a()))) {
                // The removal goes through the same walker that produced the value, not through
                // c(double).
                each.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Same keep-only pass, but each value is tested with the argument's a(double), and the value
     * is dropped when that returns false. When the argument is this view, false is returned
     * without walking anything.
     */
    @Override
    public boolean c(e_2 collection) {
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        y each = b();
        while (each.hasNext()) {
            if (!collection.a(each.a())) {
                each.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Hands the caller's own array to site$12 before any probe, so whatever that target does to it
     * is seen by the caller and by every later site$13 probe. Then each slot in state 1 whose
     * value gets a negative site$13 result is removed through site$14. Example: with q_2 = {1, 0,
     * 1} and v = {3.0, 9.0, 5.0}, if site$13 gives 0 for 5.0 and -1 for 3.0, slot 2 stays, slot 1
     * is never probed, slot 0 is removed, and true is returned.
     */
    @Override
    public boolean d(double[] array) {
        boolean modified = false;
        site$12(array);
        double[] set;
        byte[] states;
        // The arrays are cached once, and unlike c(double) the loop goes on after each site$14
        // call, still reading these same arrays.
        states = this.b.q_2;
        set = this.b.v;
        int i = set.length;
        while (i-- > 0) {
            // state 1 marks an occupied slot
            if (states[i] == 1 && site$13(array, set[i]) < 0) {
                // Only state 1 passes the test here, whereas c(double) accepts any state other
                // than 0 and 2. The two tests agree only while 0, 1 and 2 are the only states.
                site$14(this.b, i);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Removes each Double entry through c(double) and ignores every other entry, null included.
     * True means at least one call removed something. Each call removes at most one slot, so a
     * repeated entry finds nothing the second time and leaves modified as it was.
     */
    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;
        for (Object entry : collection) {
            // && makes site$15 and c(...) run only after instanceof succeeds.
            if (entry instanceof Double && c(site$15((Double) entry))) {
                modified = true;
            }
        }
        return modified;
    }

    /**
     * When the argument is this view, clear() empties it in one step and true is returned, even if
     * it was already empty. Any other argument is walked, and each of its values is passed to
     * c(double).
     */
    @Override
    public boolean d(e_2 collection) {
        if (this == collection) {
            clear();
            return true;
        } else {
            boolean modified = false;
            y each = collection.b();
            while (each.hasNext()) {
                if (c(each.a())) {
                    modified = true;
                }
            }
            return modified;
        }
    }

    /**
     * Removes values from the array's last element to its first. Each element costs a full slot
     * scan in c(double), so the work grows with array length times slot count. For {2.0, 2.0}, the
     * first call removes 2.0 if present and the second returns false, giving true overall.
     */
    @Override
    public boolean e(double[] array) {
        boolean changed = false;
        int i = array.length;
        while (i-- > 0) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Empties the backing instance through site$16, so the owner sees it empty too.
     */
    @Override
    public void clear() {
        site$16(b);
    }

    /**
     * Hands the procedure with the backing instance to the slot 18 target and returns its boolean;
     * how the procedure is called is decided there.
     */
    @Override
    public boolean a(gnu.trove.g.z procedure) {
        return site$17(b, procedure);
    }

    /**
     * Builds text in a fixed order: seed the builder with a prefix from bX$dz.y, let site$18 drive
     * an A that holds this view and buf, append a suffix through site$19, then convert with
     * site$20.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        // The boolean from site$18 is ignored; only what reaches buf matters here.
        site$18(b, new A(this, buf));
        site$19(buf, bX$dz.y(""));
        return site$20(buf);
    }

    // Decodes the packed owner, name and descriptor, then links the call site.
    @SuppressWarnings("unchecked")
    private static Object ai(
            MethodHandles.Lookup caller,
            String callerName,
            MethodType callerType,
            String bootstrapinfo
    ) {
        // Keeps the exception caught by the single attempt below.
        Exception error = null;
        // state starts at 0, so the first pass does the work. The work sets state to 2 before
        // anything can throw, so after a caught exception the next pass leaves through break done
        // and BootstrapMethodError is thrown. A success returns from inside the loop, so the work
        // runs at most once.
        done:
        for (int state = 0; ; ) {

            try {
                switch (state) {
                    case 0:
                        break;
                    default:
                        break done;
                }

                state = 2;
                // Four running words of mixing state. They carry over from one 8-char block to the
                // next, so every block depends on all the blocks before it.
                int v0 = (int) 0;
                int v1 = (int) 0;
                int v2 = (int) 0;
                int v3 = (int) 0;
                // The key packs the first eight chars of callerName into four ints, with the odd
                // char in the high half: chars 'a' then 'b' give k[0] = 0x62 << 16 | 0x61 =
                // 0x00620061. A callerName shorter than eight chars throws here, and the catch
                // turns that into BootstrapMethodError.
                int[] k = new int[4];
                char chars0[] = callerName.toCharArray();
                k[0] = chars0[1] << 16 | chars0[0];
                k[1] = chars0[3] << 16 | chars0[2];
                k[2] = chars0[5] << 16 | chars0[4];
                k[3] = chars0[7] << 16 | chars0[6];
                char chars1[] = bootstrapinfo.toCharArray();
                int n = chars1.length;
                // The chars of bootstrapinfo are rewritten in place, one block of eight at a time.
                for (int i = 0; i < n; i++) {
                    if (i % 8 == 0) {
                        // At each block start (i = 0, 8, 16 and so on) the state runs 48 rounds.
                        // Each round adds k[r % 4] + r, so each key word is used 12 times with a
                        // rising offset. Int sums wrap silently on overflow, and >> is a signed
                        // shift.
                        for (int r = 0; r <= 47; r++) {
                            v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (k[(r % 4)] + r);
                            v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (k[(r % 4)] + r);
                            v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (k[(r % 4)] + r);
                            v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (k[(r % 4)] + r);
                        }
                    }

                    // Each char is XORed with 16 bits of state. Positions 0, 2, 4 and 6 take the
                    // high half of v0 or v2, and positions 1, 3, 5 and 7 take the low half of v1
                    // or v3 through the char cast; position 5, for example, uses (char) v1.
                    switch (i % 8) {
                        case 0:
                            chars1[i] = (char) (v0 >> 16 ^ chars1[i]);
                            break;
                        case 1:
                            chars1[i] = (char) (v1 ^ chars1[i]);
                            break;
                        case 2:
                            chars1[i] = (char) (v2 >> 16 ^ chars1[i]);
                            break;
                        case 3:
                            chars1[i] = (char) (v3 ^ chars1[i]);
                            break;
                        case 4:
                            chars1[i] = (char) (v0 >> 16 ^ chars1[i]);
                            break;
                        case 5:
                            chars1[i] = (char) (v1 ^ chars1[i]);
                            break;
                        case 6:
                            chars1[i] = (char) (v2 >> 16 ^ chars1[i]);
                            break;
                        case 7:
                            chars1[i] = (char) (v3 ^ chars1[i]);
                            break;
                    }
                }

                // Unpacked layout: chars1[0] is the handle kind and chars1[1] is the class-name
                // length L, with the class name at indexes 2 to L+1. chars1[2+L] is the
                // method-name length M, the name fills 3+L to 2+L+M, and the descriptor runs from
                // 3+L+M to the end. With L = 3 and M = 4, the class sits at 2-4, M at 5, the name
                // at 6-9, and the descriptor starts at 10.
                Class declaringClass = java.lang.Class.forName(
                        new String(chars1, 2, chars1[1])
                );

                int methodType = (int) chars1[0];

                MethodHandle mh;

                // Kind 184 binds a static method. Any other kind is looked up as a virtual method
                // of declaringClass, whose handle takes the receiver as its first argument. In
                // both cases the descriptor is parsed with this class's loader.
                switch (methodType) {
                    case 184:
                        mh = caller.findStatic(
                                declaringClass,
                                new String(
                                        chars1,
                                        3 + chars1[1],
                                        chars1[2 + chars1[1]]
                                ),
                                MethodType.fromMethodDescriptorString(
                                        new String(
                                                chars1,
                                                3 + chars1[1] + chars1[2 + chars1[1]],
                                                chars1.length - (
                                                        3 + chars1[1] + chars1[2 + chars1[1]]
                                                )
                                        ),
                                        z.class.getClassLoader()
                                )
                        );
                        break;
                    default:
                        mh = caller.findVirtual(
                                declaringClass,
                                new String(
                                        chars1,
                                        3 + chars1[1],
                                        chars1[2 + chars1[1]]
                                ),
                                MethodType.fromMethodDescriptorString(
                                        new String(
                                                chars1,
                                                3 + chars1[1] + chars1[2 + chars1[1]],
                                                chars1.length - (
                                                        3 + chars1[1] + chars1[2 + chars1[1]]
                                                )
                                        ),
                                        z.class.getClassLoader()
                                )
                        );
                }

                // asType adapts the found handle to callerType, for example narrowing an Object
                // first parameter to the receiver class, and the ConstantCallSite keeps that
                // target fixed. Linkage$.site then checks that the target type equals the
                // requested type.
                return new ConstantCallSite(mh.asType(callerType));
            } catch (Exception e) {
                error = e;
            }
        }
        Exception error1 = error;
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 helper behind a(). Every helper below follows these same steps and differs only in
     * its slot, type and result cast.
     */
    private static double site$0(Object arg1) {
        // A null cell means no thread has stored a result for slot 0 yet. Racing threads may each
        // link, but keep stores only the first result and all of them use it.
        Linkage$ link = Linkage$.cells.get(0);

        if (link == null) {
            try {
                // The bootstrap receives a fresh lookup of this class, a name, type$1 and an info
                // string, matching ai's four parameters.
                link = Linkage$.keep(
                        0,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$1(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                // A LinkageError is stored as well, so every later call rethrows that same error
                // from link.get() without retrying.
                link = Linkage$.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call's static type to be exactly type$1, one Object argument
            // and a double result, hence the (double) cast. Changing either throws
            // WrongMethodTypeException.
            return (double) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1
            );
        } catch (Throwable error) {

            // pass rethrows any Throwable unchanged, checked ones included; the throw keyword only
            // satisfies the compiler.
            throw Linkage$.pass(error);

        }

    }

    /**
     * Resolves a static method of this class with type$0's shape, which matches ai's signature,
     * once, and shares it through cell 1 with all 21 site helpers.
     */
    private static MethodHandle handle$0() {
        Linkage$ link = Linkage$.cells.get(1);

        if (link == null) {
            try {
                link = Linkage$.keep(1, MethodHandles.lookup().findStatic(z.class, "", type$0()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                // A reflective lookup failure becomes the matching LinkageError through failure,
                // so it is stored and rethrown like any other linking error.
                link = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(1, null, error);
            }
        }

        // get throws the stored error if the lookup failed, so the first use of every site helper
        // then fails the same way.
        return (MethodHandle) link.get();
    }

    /**
     * Bootstrap shape (Lookup, String, MethodType, String) returning Object; findStatic fails if
     * ai's declaration differs from it.
     */
    private static MethodType type$0() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class}
        );
    }

    /**
     * (Object)double, shared by site$0, site$7 and site$15.
     */
    private static MethodType type$1() {
        return MethodType.methodType(
                double.class,
                new Class<?>[]{Object.class}
        );
    }

    /**
     * Slot 2, used by size(); same steps as site$0, but an int result is expected.
     */
    private static int site$1(Object arg1) {
        Linkage$ link = Linkage$.cells.get(2);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        2,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$2(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(2, null, error);
            }
        }

        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * (Object)int. site$1 and site$2 share this type but link separate sites in slots 2 and 3.
     */
    private static MethodType type$2() {
        return MethodType.methodType(
                int.class,
                new Class<?>[]{Object.class}
        );
    }

    /**
     * Slot 3, used by isEmpty(); its target is linked apart from size()'s even though the types
     * match.
     */
    private static int site$2(Object arg1) {
        Linkage$ link = Linkage$.cells.get(3);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        3,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$2(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(3, null, error);
            }
        }

        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * Slot 4. The double travels unboxed because type$3 declares a primitive double parameter.
     */
    private static boolean site$3(Object arg1, double arg2) {
        Linkage$ link = Linkage$.cells.get(4);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        4,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$3(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(4, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1,
                    arg2
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * (Object, double)boolean, shared by site$3, site$8, site$9 and site$10, each still in its own
     * slot.
     */
    private static MethodType type$3() {
        return MethodType.methodType(
                boolean.class,
                new Class<?>[]{Object.class, double.class}
        );
    }

    /**
     * Slot 5, behind c(); the (double[]) cast must match type$4 exactly for invokeExact.
     */
    private static double[] site$4(Object arg1) {
        Linkage$ link = Linkage$.cells.get(5);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        5,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$4(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(5, null, error);
            }
        }

        try {
            return (double[]) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * (Object)double[].
     */
    private static MethodType type$4() {
        return MethodType.methodType(
                double[].class,
                new Class<?>[]{Object.class}
        );
    }

    /**
     * Slot 6. Its second argument is the caller's array, passed as is.
     */
    private static double[] site$5(Object arg1, double[] arg2) {
        Linkage$ link = Linkage$.cells.get(6);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        6,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$5(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(6, null, error);
            }
        }

        try {
            return (double[]) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1,
                    arg2
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * (Object, double[])double[].
     */
    private static MethodType type$5() {
        return MethodType.methodType(
                double[].class,
                new Class<?>[]{Object.class, double[].class}
        );
    }

    /**
     * Slot 7. The result is void, so invokeExact is written as a bare statement; assigning or
     * casting its result would change the call type and fail.
     */
    private static void site$6(Object arg1, int arg2) {
        Linkage$ link = Linkage$.cells.get(7);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        7,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$6(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(7, null, error);
            }
        }

        try {
            ((CallSite) link.get()).getTarget().invokeExact(
                    arg1,
                    arg2
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * (Object, int)void, shared by site$6 and site$14, which both take a slot index.
     */
    private static MethodType type$6() {
        return MethodType.methodType(
                void.class,
                new Class<?>[]{Object.class, int.class}
        );
    }

    /**
     * Slot 8. A Double given to it is widened to Object at compile time, so the call type stays
     * (Object)double.
     */
    private static double site$7(Object arg1) {
        Linkage$ link = Linkage$.cells.get(8);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        8,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$1(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(8, null, error);
            }
        }

        try {
            return (double) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * Slot 9, used only by a(Collection) for each unboxed entry.
     */
    private static boolean site$8(Object arg1, double arg2) {
        Linkage$ link = Linkage$.cells.get(9);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        9,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$3(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(9, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1,
                    arg2
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * Slot 10, used only by a(e_2) for each value of the argument.
     */
    private static boolean site$9(Object arg1, double arg2) {
        Linkage$ link = Linkage$.cells.get(10);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        10,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$3(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(10, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1,
                    arg2
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * Slot 11, used only by b(double[]) for each array element.
     */
    private static boolean site$10(Object arg1, double arg2) {
        Linkage$ link = Linkage$.cells.get(11);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        11,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$3(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(11, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1,
                    arg2
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * Slot 12. The target boxes the value, and the (Double) cast must match type$7 for
     * invokeExact.
     */
    private static Double site$11(double arg1) {
        Linkage$ link = Linkage$.cells.get(12);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        12,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$7(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(12, null, error);
            }
        }

        try {
            return (Double) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * (double)Double.
     */
    private static MethodType type$7() {
        return MethodType.methodType(
                Double.class,
                new Class<?>[]{double.class}
        );
    }

    /**
     * Slot 13. d(double[]) calls it once, before its slot scan.
     */
    private static void site$12(double[] arg1) {
        Linkage$ link = Linkage$.cells.get(13);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        13,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$8(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(13, null, error);
            }
        }

        try {
            ((CallSite) link.get()).getTarget().invokeExact(
                    arg1
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * (double[])void.
     */
    private static MethodType type$8() {
        return MethodType.methodType(
                void.class,
                new Class<?>[]{double[].class}
        );
    }

    /**
     * Slot 14. d(double[]) treats a negative result as the value being absent from the array.
     */
    private static int site$13(double[] arg1, double arg2) {
        Linkage$ link = Linkage$.cells.get(14);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        14,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$9(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(14, null, error);
            }
        }

        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1,
                    arg2
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * (double[], double)int.
     */
    private static MethodType type$9() {
        return MethodType.methodType(
                int.class,
                new Class<?>[]{double[].class, double.class}
        );
    }

    /**
     * Slot 15. Same type as site$6, but linked in its own slot.
     */
    private static void site$14(Object arg1, int arg2) {
        Linkage$ link = Linkage$.cells.get(15);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        15,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$6(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(15, null, error);
            }
        }

        try {
            ((CallSite) link.get()).getTarget().invokeExact(
                    arg1,
                    arg2
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * Slot 16. d(Collection) calls it only after its instanceof check.
     */
    private static double site$15(Object arg1) {
        Linkage$ link = Linkage$.cells.get(16);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        16,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$1(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(16, null, error);
            }
        }

        try {
            return (double) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * Slot 17, the void target behind clear().
     */
    private static void site$16(Object arg1) {
        Linkage$ link = Linkage$.cells.get(17);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        17,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$10(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(17, null, error);
            }
        }

        try {
            ((CallSite) link.get()).getTarget().invokeExact(
                    arg1
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * (Object)void.
     */
    private static MethodType type$10() {
        return MethodType.methodType(
                void.class,
                new Class<?>[]{Object.class}
        );
    }

    /**
     * Slot 18. The procedure is passed as a plain Object to fit type$11.
     */
    private static boolean site$17(Object arg1, Object arg2) {
        Linkage$ link = Linkage$.cells.get(18);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        18,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$11(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(18, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1,
                    arg2
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * (Object, Object)boolean, shared by site$17 and site$18.
     */
    private static MethodType type$11() {
        return MethodType.methodType(
                boolean.class,
                new Class<?>[]{Object.class, Object.class}
        );
    }

    /**
     * Slot 19. toString discards its boolean.
     */
    private static boolean site$18(Object arg1, Object arg2) {
        Linkage$ link = Linkage$.cells.get(19);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        19,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$11(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(19, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1,
                    arg2
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * Slot 20. toString ignores the StringBuilder it returns.
     */
    private static StringBuilder site$19(Object arg1, Object arg2) {
        Linkage$ link = Linkage$.cells.get(20);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        20,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$12(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(20, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1,
                    arg2
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * (Object, Object)StringBuilder.
     */
    private static MethodType type$12() {
        return MethodType.methodType(
                StringBuilder.class,
                new Class<?>[]{Object.class, Object.class}
        );
    }

    /**
     * Slot 21, the last index in cells.
     */
    private static String site$20(Object arg1) {
        Linkage$ link = Linkage$.cells.get(21);

        if (link == null) {
            try {
                link = Linkage$.keep(
                        21,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$13(),
                                ""
                        ),
                        null
                );
            } catch (java.lang.LinkageError error) {
                link = Linkage$.keep(21, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(
                    arg1
            );
        } catch (Throwable error) {

            throw Linkage$.pass(error);

        }

    }

    /**
     * (Object)String.
     */
    private static MethodType type$13() {
        return MethodType.methodType(
                String.class,
                new Class<?>[]{Object.class}
        );
    }

    // Holds each linked call site, or the error from linking it, per slot.
    private static final class Linkage$ {
        /**
         * 22 slots: 0 and 2-21 hold the helpers' call sites and 1 holds the bootstrap handle. An
         * index past 21 throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(22);

        /**
         * keep is called with either a value and a null error, or a null value and an error.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first caller install an entry for each slot. Every
         * caller gets back whatever the re-read finds, so a success and a failure racing for one
         * slot both settle on the first to land.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error instance itself, the same object on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the four arguments and accepts only a CallSite whose target
         * type equals args[2], the requested MethodType. Any non-Error failure, such as the
         * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError. Errors, such
         * as the BootstrapMethodError from ai, pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error caught) {
                throw caught;
            } catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error caught) {
                throw caught;
            } catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is;
         * otherwise the last matching instanceof wins, with IncompatibleClassChangeError as the
         * default. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
         * with the same message.
         */
        static LinkageError failure(ReflectiveOperationException caught) {
            if (caught.getCause() instanceof LinkageError) {
                return (LinkageError) caught.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(caught.getMessage());
            if (caught instanceof IllegalAccessException) {
                failure = new IllegalAccessError(caught.getMessage());
            }
            if (caught instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(caught.getMessage());
            }
            if (caught instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(caught.getMessage());
            }
            // initCause uses the underlying cause, or falls back to the exception itself, so the
            // chain always has a cause.
            failure.initCause(caught.getCause() == null ? caught : caught.getCause());
            return failure;
        }

        /**
         * The cast to T is erased, so the throw rethrows caught unchanged even when it is checked.
         * The declared RuntimeException is never returned; it only lets callers write throw
         * pass(e).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable caught) throws T {
            throw (T) caught;
        }
    }

}

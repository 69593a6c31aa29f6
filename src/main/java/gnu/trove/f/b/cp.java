/*
 * Gives a collection view of type c_2 over the double values held in a backing object of type ck:
 * reads and removals all act on that object, and every add method throws
 * UnsupportedOperationException. Most public methods hand their work to private static helpers.
 * Each helper links a dynamic call site the first time it is used, keeps it in one of 24
 * CallSiteCache cells, and then calls the cached target with invokeExact. The bulk methods either
 * walk the arrays b.b and b.q_2 directly, where a state byte of 1 marks a slot to visit, or use
 * the iterator from b() and its remove(). Linking goes through bootstrap, which rebuilds an owner
 * class, a method name and a descriptor from an encoded string before it resolves a method handle.
 */
package gnu.trove.f.b;

import gnu.trove.e_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The view stores no elements of its own. Size, membership and removal answers all come from the
 * object held in b.
 */
public class cp implements gnu.trove.i.c_2 {

    /**
     * The one piece of state in the view. Every method reads b, or changes it through a helper, so
     * the view always tracks the current contents of the backing object.
     */
    final ck b;

    /**
     * Only code in this package or in subclasses can create the view. The constructor keeps the
     * given object as is and does not copy it.
     */
    protected cp(ck map) {
        b = map;
    }

    @Override
    public gnu.trove.d.y b() {
        // The retain methods further down depend on the remove() of the iterator built here to
        // delete entries while they walk.
        return new cn(b, b);
    }

    @Override
    public double a() {
        return getFirst(b);
    }

    @Override
    public int size() {
        return getSize(b);
    }

    @Override
    public boolean isEmpty() {
        // Emptiness is judged by a separate count helper, not by size(). The view reports empty
        // only when that count is exactly zero.
        return 0 == getCount(b);
    }

    @Override
    public boolean a(double entry) {
        return containsValue(b, entry);
    }

    @Override
    public double[] c() {
        return (double[]) toArray(b);
    }

    @Override
    public double[] a(double[] dest) {
        return (double[]) toArray(b, dest);
    }

    @Override
    public boolean b(double o) {
        // The view can only shrink. Single adds, and the bulk adds below, are refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(double entry) {
        // Returns true only when the two char results differ. Whatever the removal does to b
        // happens inside those helpers, and this method only compares what they return.
        return slotCount(b) != slotOf(b, entry);
    }

    @Override
    public boolean a(Collection<?> collection) {
        // An empty collection never enters the loop, so the method returns true.
        for (Object element : collection) {
            if (element instanceof Double) {
                double value = unboxValue((Double) element);
                if (!containsUnboxed(b, value)) {
                    return false;
                }
            } else {
                // Any element that is not a Double ends the check with false at once, even if
                // every later element would match.
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean a(e_2 collection) {
        gnu.trove.d.y iter = collection.b();
        // Walks the other collection with its own iterator and stops at the first value that is
        // missing from b. An empty argument gives true.
        while (iter.hasNext()) {
            if (!containsNext(b, iter.a())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean b(double[] arr) {
        // Checks values in array order and stops at the first miss. An empty array gives true.
        for (double element : arr) {
            if (!containsEntry(b, element)) {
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
        boolean modified = false;
        gnu.trove.d.y iter = b();
        while (iter.hasNext()) {
            // The value is boxed so that Collection.contains can compare it with Double elements.
            // A collection that holds only other types causes every value to be removed.
            if (!collection.contains(box(iter.a()))) {
                // Removing through the iterator lets the walk go on past the removed entry. A
                // removal made directly on b would be unknown to the iterator.
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(e_2 collection) {
        // Keeping only what the view already holds changes nothing, so the method returns false
        // without walking.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.y iter = b();
        while (iter.hasNext()) {
            // Each value is tested against the argument with its a(double) membership method.
            // Values it lacks are dropped through the iterator.
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(double[] a) {
        boolean modified = false;
        // The binarySearch below gives a meaningful answer only if a is in ascending order after
        // this call. The caller's own array is passed in, so any reordering is visible to the
        // caller afterwards.
        sort(a);
        // removes all elements NOT matching elements in the prepared array

        double[] keys = b.b;
        // Parallel to keys: index i of states describes slot i of keys. Only slots whose state is
        // 1 hold a live value.
        byte[] states = b.q_2;

        // Walks the slots from the last index down to 0, and removes each live value that the
        // search does not find. A negative search result means the value is absent, e.g. searching
        // 2.0 in {1.0, 3.0} gives a negative index.
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1) {
                if (binarySearch(a, keys[i]) < 0) {
                    // Removal is by slot index, so it needs no second lookup by value.
                    removeAt(b, i);
                    modified = true;
                }
            }
        }

        return modified;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;

        // Unlike a(Collection), this method skips elements that are not Double and keeps going,
        // instead of giving up.
        for (Object element : collection) {
            if (element instanceof Double) {
                double value = unboxElement((Double) element);
                // Uses the single-value c(double) for each element. The result reports whether any
                // of those calls returned true.
                if (c(value)) {
                    modified = true;
                }
            }
        }

        return modified;
    }

    @Override
    public boolean d(e_2 collection) {
        // Removing everything the view holds from itself empties it, so clear() is called
        // directly. The method then returns true even when the view was already empty.
        if (this == collection) {
            clear();
            return true;
        } else {
            boolean modified = false;
            gnu.trove.d.y iter = collection.b();
            // Each value from the other collection goes through c(double). A value it holds more
            // than once is simply tried again.
            while (iter.hasNext()) {
                if (c(iter.a())) {
                    modified = true;
                }
            }

            return modified;
        }
    }

    @Override
    public boolean e(double[] a) {
        boolean modified = false;
        int i = a.length;
        // Goes from the end of the array to the start. A duplicate such as {4.0, 4.0} causes two
        // calls, and modified stays true once any call has succeeded.
        while (i-- > 0) {
            if (c(a[i])) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public void clear() {
        clearStorage(b);
    }

    @Override
    public boolean a(gnu.trove.g.z procedure) {
        return process(b, procedure);
    }

    @Override
    public boolean equals(Object other) {
        // Any object that is not a c_2 is unequal, whatever values it holds.
        if (!(other instanceof gnu.trove.i.c_2)) {
            return false;
        } else {
            gnu.trove.i.c_2 that = (gnu.trove.i.c_2) other;
            // A difference in size is the cheap first test. After it, only this view's live values
            // are checked for membership in the other object.
            if (that.size() != this.size()) {
                return false;
            } else {
                int i = b.q_2.length;
                while (i-- > 0) {
                    // The loop reads b's arrays directly and skips every slot whose state is not
                    // 1, so stale values in free slots play no part.
                    if (b.q_2[i] == 1) {
                        if (!that.a(b.b[i])) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // The hash is the sum of per-value hashes over the live slots. Because it does not depend
        // on slot order, two views with the same values in different slots give the same hash. The
        // int sum wraps on overflow.
        int h = 0;
        int i = b.q_2.length;
        while (i-- > 0) {
            if (b.q_2[i] == 1) {
                h += hashOf(b.b[i]);
            }
        }
        return h;
    }

    @Override
    public String toString() {
        // The buffer starts with the string returned by bX$dz.y. A cq callback, given this view
        // and the buffer, is then passed to forEach, and a closing string is appended after it.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        forEach(b, new cq(this, buf));
        append(buf, bX$dz.y(""));
        return toStringOf(buf);
    }

    /**
     * Resolves a method handle for a call site. content is decoded in place with a keystream
     * derived from the call site name, and the decoded chars name the owner class, the method and
     * its descriptor. The resolved handle is adapted to INDY_TYPE and wrapped in a
     * ConstantCallSite, so the target is fixed once linking succeeds.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType INDY_TYPE, String content) {
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle target;
            try {
                // state is set to 2 before any work, so the while loop runs at most once. After an
                // exception, continue leaves the loop and the BootstrapMethodError at the end is
                // thrown.
                state = 2;
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                // the key is taken from the first eight characters of the call site name
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Two name chars are packed into one int, the higher-indexed char in the top 16
                // bits. Chars with values 1 and 2 at indexes 0 and 1 give key[0] = 0x00020001. The
                // name must have at least 8 chars, otherwise the index error is caught as a
                // failure.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = content.toCharArray();
                int length = chars.length;
                for (int i = 0; i < length; i++) {
                    // A fresh block of keystream is mixed at positions 0, 8, 16 and so on. Each
                    // block runs 48 rounds that update the four running ints from each other and
                    // from the key, and the ints carry over from one block to the next.
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of each block use the top 16 bits of first, and 1 and 5
                    // use the low bits of second. Positions 2 and 6 use the top bits of third, and
                    // 3 and 7 the low bits of fourth. XOR with the same stream reverses itself.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) (first >> 16 ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (second ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) (third >> 16 ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (fourth ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) (first >> 16 ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (second ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) (third >> 16 ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (fourth ^ chars[i]);
                            break;
                        default:
                            break;
                    }
                }
                // decoded layout: kind, owner length, owner, name length, name, descriptor
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // One specific kind char selects a static lookup, and every other value selects a
                // virtual one. For a virtual handle the receiver becomes the first parameter,
                // which is why the helpers pass the receiver as an Object.
                switch (chars[0]) {
                    case '\u00b8':
                        found = caller.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cp.class.getClassLoader()));
                        break;
                    default:
                        found = caller.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cp.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the exact call site type. The invokeExact
                // calls in the helpers depend on that type matching their own casts.
                target = found.asType(INDY_TYPE);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(target);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    private static double getFirst(Object receiver) {
        // Cell 0 stores this call site. On the first call, or when another thread has not stored
        // one yet, the site is linked here, and keep makes sure only the first stored result is
        // used by everyone.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToDoubleType(), ""), null);
            } catch (LinkageError error) {
                // A failed link is stored as an error, so every later call rethrows the same
                // LinkageError from get() instead of trying to link again.
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the argument types and the cast result type to match the call site
            // type exactly. Here that type is (Object)double from objectToDoubleType, so the
            // (double) cast must stay as written.
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked ones included. Its declared
            // RuntimeException return type lets the throw statement end this branch for the
            // compiler.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 stores the handle of the bootstrap method itself. Every other helper calls this
        // method, so the lookup happens once and its result is shared.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(cp.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup exception becomes the nearest LinkageError through failure,
                // so the cell stores an error that get() can throw.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of bootstrap: the caller lookup, the call site name, the expected
        // type and the encoded content string.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType objectToDoubleType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(double.class, parameters);
    }

    private static int getSize(Object receiver) {
        // Same linking pattern in cell 2, with an (Object)int type, so the result is cast to int.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType objectToIntType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static int getCount(Object receiver) {
        // A separate cell, number 3, with the same (Object)int type as the size helper. The two
        // sites are linked and stored on their own.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static boolean containsValue(Object receiver, double argument) {
        // Cell 4. The double argument stays primitive all the way to invokeExact, so no boxing
        // happens on this path.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType objectDoubleToBooleanType() {
        Class<?>[] parameters = {Object.class, double.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static double[] toArray(Object receiver) {
        // Cell 5. The (double[]) cast on the result is required by invokeExact, and the result is
        // the array that c() returns.
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToDoubleArrayType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }

        try {
            return (double[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType objectToDoubleArrayType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(double[].class, parameters);
    }

    private static double[] toArray(Object receiver, double[] argument) {
        // Cell 6. The caller's array is passed through unchanged, and the returned array is what
        // a(double[]) hands back.
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleArrayToDoubleArrayType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }

        try {
            return (double[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType objectDoubleArrayToDoubleArrayType() {
        Class<?>[] parameters = {Object.class, double[].class};
        return MethodType.methodType(double[].class, parameters);
    }

    private static char slotCount(Object receiver) {
        // Cell 7. The char result is compared with the one from slotOf in c(double).
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToCharType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }

        try {
            return (char) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType objectToCharType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(char.class, parameters);
    }

    private static char slotOf(Object receiver, double argument) {
        // Cell 8. It takes the same receiver and value as the membership helpers but returns a
        // char, which c(double) compares with cell 7's result.
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToCharType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }

        try {
            return (char) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType objectDoubleToCharType() {
        Class<?>[] parameters = {Object.class, double.class};
        return MethodType.methodType(char.class, parameters);
    }

    private static double unboxValue(Object receiver) {
        // Cell 9, an (Object)double site that a(Collection) uses for each Double element.
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToDoubleType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }

        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static boolean containsUnboxed(Object receiver, double argument) {
        // Cells 10, 11 and 12 share the (Object,double)boolean type but are separate sites, each
        // linked on its own first use.
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static boolean containsNext(Object receiver, double argument) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static boolean containsEntry(Object receiver, double argument) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(12, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static Double box(double argument) {
        // Cell 13. The (Double) result lets c(Collection) pass an object to Collection.contains.
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", doubleToDoubleObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(13, null, error);
            }
        }

        try {
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType doubleToDoubleObjectType() {
        Class<?>[] parameters = {double.class};
        return MethodType.methodType(Double.class, parameters);
    }

    private static void sort(double[] argument) {
        // Cell 14, a void site. Whatever the target does to the array is the only effect this
        // helper has.
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(14, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", doubleArrayToVoidType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(14, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType doubleArrayToVoidType() {
        Class<?>[] parameters = {double[].class};
        return MethodType.methodType(void.class, parameters);
    }

    private static int binarySearch(double[] receiver, double argument) {
        // Cell 15. Its int result is read as found only when it is zero or greater, which is the
        // test d(double[]) uses.
        CallSiteCache linked = CallSiteCache.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(15, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", doubleArrayDoubleToIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(15, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType doubleArrayDoubleToIntType() {
        Class<?>[] parameters = {double[].class, double.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static void removeAt(Object receiver, int argument) {
        // Cell 16. It receives the slot index found by the scan in d(double[]), not a value.
        CallSiteCache linked = CallSiteCache.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(16, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(16, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType objectIntToVoidType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static double unboxElement(Object receiver) {
        // Cell 17, with the same type as cells 0 and 9 but a separate site, used by d(Collection).
        CallSiteCache linked = CallSiteCache.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(17, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToDoubleType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(17, null, error);
            }
        }

        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static void clearStorage(Object receiver) {
        // Cell 18, used by clear() and by d(e_2) when it is given this view.
        CallSiteCache linked = CallSiteCache.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(18, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(18, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType objectToVoidType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static boolean process(Object receiver, Object argument) {
        // Cell 19. The procedure is passed as an Object, and the boolean result is returned from
        // a(z) as is.
        CallSiteCache linked = CallSiteCache.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(19, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(19, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType objectPairToBooleanType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static int hashOf(double argument) {
        // Cell 20. Its int result is added into hashCode for each live slot.
        CallSiteCache linked = CallSiteCache.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(20, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", doubleToIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(20, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType doubleToIntType() {
        Class<?>[] parameters = {double.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean forEach(Object receiver, Object argument) {
        // Cell 21, which runs the cq callback over b while toString builds its text. Its boolean
        // result is ignored there.
        CallSiteCache linked = CallSiteCache.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(21, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(21, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static StringBuilder append(Object receiver, Object argument) {
        // Cell 22. The returned StringBuilder is ignored by toString, which keeps using its own
        // buf reference.
        CallSiteCache linked = CallSiteCache.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(22, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(22, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType objectPairToBuilderType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static String toStringOf(Object receiver) {
        // Cell 23, the final step of toString, which turns the buffer into the returned String.
        CallSiteCache linked = CallSiteCache.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(23, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(23, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType objectToStringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Caches one linked result, or the error from linking, for each of the 24 helper sites.
     * Entries are never replaced once stored.
     */
    private static final class CallSiteCache {

        /**
         * Its length of 24 covers cell indexes 0 through 23, and each helper owns exactly one
         * cell.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet stores an entry only into an empty cell. A thread that loses the race
            // reads and returns the winner's entry, so all callers see the same site.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link never turns into a null
            // target.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Linking guarantees call site type matches indy type, but we ask to be
         * sure.
         */
        static Object link(MethodHandle bootstrapMethod, Object... bootstrapArgs) {
            try {
                // The arguments are expected as lookup, name, type and content, so
                // bootstrapArgs[2] is the MethodType that the target must equal.
                Object callSite = bootstrapMethod.invokeWithArguments(bootstrapArgs);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(bootstrapArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Returns constant which is made accessible in user code.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... bootstrapArgs) {
            try {
                // The bootstrap handle must take at least two parameters, and its first must be a
                // Lookup.
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in bootstrapArgs[2] converts the bootstrap
                // result to that class. A value that cannot be converted fails here.
                return MethodHandles.identity((Class<?>) bootstrapArgs[2]).invoke(bootstrapMethod.invokeWithArguments(bootstrapArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned directly.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // The default is IncompatibleClassChangeError. The more specific error types below
            // replace it for illegal access, a missing method and a missing field.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself, so the stack of the original failure is kept.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Need to throw undeclared checked exception to the JVM.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The cast to T is unchecked and erased at runtime, so e is thrown unchanged, and a
            // checked exception escapes without being wrapped.
            throw (T) e;
        }

    }

}

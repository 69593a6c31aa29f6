/*
 * Presents the keys of a short-keyed kp map as a set view: membership, size, array copies and
 * iteration come from the map in field b, and removal requests are passed to that map or to its
 * iterator. Four methods, b(short) among them, throw UnsupportedOperationException. Most calls go
 * through private static site$N helpers; each links a call site once through the bootstrap CN,
 * caches it in a Linkage$.cells slot, then invokes it exactly. d(short[]), equals and hashCode
 * instead walk the map's arrays b and q_2 directly, treating slot i as live only when q_2[i] is 1.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.ks;
import gnu.trove.f.b.ku;
import gnu.trove.f.b.kp;
import gnu.trove.i_2;
import gnu.trove.d.ar;
import gnu.trove.g.as;
import gnu.trove.i.g;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements g over a kp map without holding entries of its own, so its size and contents follow
 * the map.
 */
public class kr implements g {

    /**
     * The backing map, kept by reference: removals made here change the map, and changes made
     * through the map show up in this view at once.
     */
    final kp b;

    /**
     * Keeps the given map as it is; it is not checked for null here.
     */
    public kr(kp map) {
        this.b = map;
    }

    @Override
    public ar b() {
        // Passes the map as both constructor arguments of ku; c(Collection) and c(i_2) delete keys
        // through the remove() of the iterator built here.
        return new ku(b, b);
    }

    @Override
    public short a() {
        // Reads a short from the map through site$0, whose (Object)short signature comes from
        // type$1; this view does not adjust the value.
        return ((short)site$0(b));
    }

    @Override
    public int size() {
        // The count comes from the map via site$1, so no table scan happens here.
        return ((int)site$1(b));
    }

    @Override
    public boolean isEmpty() {
        // Empty exactly when site$2 returns 0; site$2 is a separate (Object)int call site from the
        // one size() uses.
        return 0 == site$2(b);
    }

    @Override
    public boolean a(short key) {
        // Membership is answered by the map through site$3, with the key passed as a primitive
        // short, so this path does no boxing.
        return ((boolean)site$3(b, key));
    }

    @Override
    public short[] c() {
        // Copies out through site$4; whether the array is fresh depends on the map's method, not
        // on this view.
        return ((short[])site$4(b));
    }

    @Override
    public short[] a(short[] dest) {
        // Forwards dest unchanged to site$5 and returns whatever array it yields, which need not
        // be dest itself.
        return ((short[])site$5(b, dest));
    }

    @Override
    public boolean b(short entry) {
        // Adding through this view is refused; b(Collection), b(i_2) and c(short[]) below also
        // throw UnsupportedOperationException without looking at their argument.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(short entry) {
        // site$6 runs first and yields a short from the map, then site$7 is called with the entry,
        // and the call counts as a change whenever the two shorts differ. Example: if site$6 gives
        // 0 and site$7 gives 5, true is returned; if both give 0, false.
        return ((short)site$6(b) != (short)site$7(b, entry));
    }

    @Override
    public boolean a(Collection<?> collection) {
        Iterator<?> it = collection.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            if (element instanceof Short) {
                // site$8 turns the boxed element into the primitive key that site$9's (Object,
                // short) signature expects.
                short c = site$8((Short) element);
                if (! ((boolean)site$9(b, c))) {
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
        ar iter = collection.b();
        while (iter.hasNext()) {
            if (! ((boolean)site$10(b, iter.a()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(short[] array) {
        for(short aArray : array) {
            if (!((boolean)site$11(b, aArray))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Short> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(i_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(short[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        ar iter = b();
        while (iter.hasNext()) {
            if (!collection.contains(site$12((short)iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(i_2 collection) {
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        ar iter = b();
        while (iter.hasNext()) {
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(short[] array) {
        boolean changed = false;
        // site$13 runs once, before the scan, on the caller's array object itself; site$14 later
        // receives that same object.
        site$13(array);

        short[] set = this.b.b;
        byte[] states = this.b.q_2;

        for (int i = set.length; i-- > 0;) {
            // Only slots whose state byte is 1 are tested, so empty or freed slots never reach
            // site$14 or site$15, whatever key value they still hold.
            if (states[i] == 1 && ((int)site$14(array, (short)set[i])) < 0) {
                site$15(this.b, i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;
        Iterator<?> iter = collection.iterator();
        while (iter.hasNext()) {
            Object element = iter.next();
            if (element instanceof Short) {
                if (c((short)site$16(element))) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public boolean d(i_2 collection) {
        if (this == collection) {
            clear();
            return true;
        }
        boolean modified = false;
        ar iter = collection.b();
        while (iter.hasNext()) {
            if (c(iter.a())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean e(short[] array) {
        boolean changed = false;
        for (int i = array.length; i-- > 0;) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        site$17(this.b);
    }

    @Override
    public boolean a(as procedure) {
        return ((boolean)site$18(b, procedure));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof g)) {
            return false;
        }
        final g that = (g) other;
        if (that.size() != this.size()) {
            return false;
        } else {
            // Walks the raw table downward; slot i is checked only when q_2[i] is 1, and its key
            // is b.b[i].
            for (int i = b.q_2.length; i-- > 0;) {
                if (b.q_2[i] == 1) {
                    if (!that.a(b.b[i])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hashcode = 0;
        for (int i = b.q_2.length; i-- > 0;) {
            if (b.q_2[i] == 1) {
                hashcode += ((int)site$19(b.b[i]));
            }
        }
        return hashcode;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        ks p = new ks(this, buf);
        site$20(b, p);
        site$21(buf, bX$dz.y(""));
        return ((String)site$22(buf));
    }

                // Decodes the owner class, method name and descriptor from the encoded value, keyed by the invocation name
                private static Object CN(final java.lang.invoke.MethodHandles.Lookup lookup, String invocationName, final MethodType invocationType, final String value) {
                    // The loop body runs only once: a successful lookup returns, and any Exception
                    // breaks out, so every failure ends in a BootstrapMethodError that carries no
                    // cause.
                    Exception exception = null;
                    for (;;) {
                        try {
                            MethodHandle site;
                            {
                                // The seed packs the first eight chars of the invocation name into
                                // four ints, two chars each with the higher-indexed char in the
                                // upper 16 bits; for example chars 0x61 and 0x62 give 0x00620061.
                                // A name shorter than eight chars throws here, and the catch turns
                                // that into BootstrapMethodError.
                                final int[] seed = new int[4];
                                final char[] nameChars = invocationName.toCharArray();
                                seed[0] = nameChars[1] << 16 | nameChars[0];
                                seed[1] = nameChars[3] << 16 | nameChars[2];
                                seed[2] = nameChars[5] << 16 | nameChars[4];
                                seed[3] = nameChars[7] << 16 | nameChars[6];
                                final char[] data = value.toCharArray();
                                final int length = data.length;
                                // The four accumulators start at zero and carry over from one
                                // eight-char block to the next, so each block's mask depends on
                                // every block before it.
                                int h0 = 0;
                                int h1 = 0;
                                int h2 = 0;
                                int h3 = 0;
                                for (int index = 0; index < length; ++index) {
                                    // At the start of each eight-char block, 48 rounds stir h0 to
                                    // h3 with seed word round % 4 plus the round number; for 20
                                    // chars this happens at indices 0, 8 and 16.
                                    if (index % 8 == 0) {
                                        for (int round = 0; round <= 47; ++round) {
                                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (seed[round % 4] + round);
                                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (seed[round % 4] + round);
                                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (seed[round % 4] + round);
                                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (seed[round % 4] + round);
                                        }
                                    }
                                    // Each char is XORed with 16 bits of one accumulator:
                                    // positions 0 and 4 take h0's upper half, 1 and 5 h1's lower
                                    // half, 2 and 6 h2's upper half, 3 and 7 h3's lower half, and
                                    // the char cast drops the other bits. The array changes in
                                    // place, so the parsing below reads the transformed chars.
                                    switch (index % 8) {
                                        case 0:
                                        case 4: {
                                            data[index] = (char) (h0 >> 16 ^ data[index]);
                                            break;
                                        }
                                        case 1:
                                        case 5: {
                                            data[index] = (char) (h1 ^ data[index]);
                                            break;
                                        }
                                        case 2:
                                        case 6: {
                                            data[index] = (char) (h2 >> 16 ^ data[index]);
                                            break;
                                        }
                                        case 3:
                                        case 7: {
                                            data[index] = (char) (h3 ^ data[index]);
                                            break;
                                        }
                                    }
                                }
                                // The transformed chars hold: opcode, class-name length L, the
                                // class name, method-name length M, the method name, then the
                                // descriptor to the end. Example: with L = 5 and M = 3 the class
                                // name spans 2 to 6, M sits at 7, the method name at 8 to 10, and
                                // the descriptor starts at 5 + 3 + 3 = 11.
                                final char opCode = data[0];
                                final String className = new String(data, 2, data[1]);
                                final String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
                                final int descriptorStart = data[1] + data[data[1] + 2] + 3;
                                // Class.forName resolves the owner through this class's loader,
                                // and the descriptor types below are resolved with kr's class
                                // loader too, so every type named must be visible from kr.
                                final Class<?> clazz = Class.forName(className);
                                // Only the opcode value in the first case selects a static lookup;
                                // any other value is looked up as an instance method, whose
                                // receiver becomes the handle's first parameter.
                                switch (opCode) {
                                    case '\u00b8': {
                                        site = lookup.findStatic(clazz, methodName, MethodType.fromMethodDescriptorString(new String(data, descriptorStart, data.length - descriptorStart), kr.class.getClassLoader()));
                                        break;
                                    }
                                    default: {
                                        site = lookup.findVirtual(clazz, methodName, MethodType.fromMethodDescriptorString(new String(data, descriptorStart, data.length - descriptorStart), kr.class.getClassLoader()));
                                        break;
                                    }
                                }
                            }
                            // asType adapts the found handle to the exact type the call site
                            // declared, and a ConstantCallSite fixes that target, so each site
                            // needs this lookup only once.
                            return new ConstantCallSite(site.asType(invocationType));
                        }
                        catch (Exception caught) {
                            exception = caught;
                            break;
                        }
                    }
                    throw new BootstrapMethodError();
                }
            /**
             * Each site$N helper takes the same steps: read its own slot in Linkage$.cells; if it
             * is empty, build the call site through the shared bootstrap handle and store it with
             * keep; then invoke the target. This one uses slot 0, and a LinkageError raised while
             * linking is stored in the slot as well, so later calls rethrow it instead of linking
             * again.
             */
            private static short site$0(final Object target) {
                                    Linkage$ callSite = Linkage$.cells.get(0);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(0, null, exception);
                                        }
                                    }
                                    try {
                                        // invokeExact needs the static types to match the target
                                        // type exactly, hence the (short) cast and the
                                        // Object-typed argument matching type$1; whatever the
                                        // target throws, checked or not, is rethrown unchanged
                                        // through pass.
                                        return (short)((CallSite)callSite.get()).getTarget().invokeExact(target);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                                /**
                                 * Finds CN as a static handle on kr with the type$0 signature and
                                 * caches it in slot 1, which all site$N helpers share. Reflective
                                 * failures are turned into the matching LinkageError by failure
                                 * and cached, so a broken bootstrap fails the same way every time.
                                 */
                                private static MethodHandle handle$0() {
                                    Linkage$ callSite = Linkage$.cells.get(1);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(1, MethodHandles.lookup().findStatic(kr.class, "", type$0()), null);
                                        }
                                        catch (ReflectiveOperationException exception) {
                                            callSite = Linkage$.keep(1, null, Linkage$.failure(exception));
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(1, null, exception);
                                        }
                                    }
                                    // get() throws the cached error if the lookup failed, so a
                                    // caller gets either the handle or that error.
                                    return (MethodHandle)callSite.get();
                                }

                                /**
                                 * Matches CN's parameter list (Lookup, String, MethodType, String)
                                 * with an Object return; findStatic needs an exact match, and CN
                                 * does return Object.
                                 */
                                private static MethodType type$0() {
                                    return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
                                }

                /**
                 * (Object)short: used by site$0, site$6, site$8 and site$16, whose results are all
                 * read as a short.
                 */
                private static MethodType type$1() {
                    return MethodType.methodType(Short.TYPE, new Class<?>[]{Object.class});
                }

            /**
             * Slot 2, signature (Object)int from type$2; size() returns its result.
             */
            private static int site$1(final Object target) {
                                    Linkage$ callSite = Linkage$.cells.get(2);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(2, null, exception);
                                        }
                                    }
                                    try {
                                        return (int)((CallSite)callSite.get()).getTarget().invokeExact(target);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                /**
                 * (Object)int, shared by site$1 and site$2; each still has its own slot, so they
                 * link separately despite the same type.
                 */
                private static MethodType type$2() {
                    return MethodType.methodType(Integer.TYPE, new Class<?>[]{Object.class});
                }

            /**
             * Slot 3, the same (Object)int type as site$1 but its own call site; isEmpty()
             * compares its result with 0.
             */
            private static int site$2(final Object target) {
                                    Linkage$ callSite = Linkage$.cells.get(3);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(3, null, exception);
                                        }
                                    }
                                    try {
                                        return (int)((CallSite)callSite.get()).getTarget().invokeExact(target);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                /**
                 * Slot 4, (Object, short)boolean; backs a(short), with the key kept primitive all
                 * the way into invokeExact.
                 */
                private static boolean site$3(final Object target, final short value) {
                                    Linkage$ callSite = Linkage$.cells.get(4);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(4, null, exception);
                                        }
                                    }
                                    try {
                                        return (boolean)((CallSite)callSite.get()).getTarget().invokeExact(target, value);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                /**
                 * (Object, short)boolean, used by the membership sites site$3, site$9, site$10 and
                 * site$11 in slots 4, 10, 11 and 12.
                 */
                private static MethodType type$3() {
                    return MethodType.methodType(Boolean.TYPE, new Class<?>[]{Object.class, Short.TYPE});
                }

            /**
             * Slot 5, (Object)short[]; c() returns its array unchanged.
             */
            private static short[] site$4(final Object target) {
                                    Linkage$ callSite = Linkage$.cells.get(5);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(5, null, exception);
                                        }
                                    }
                                    try {
                                        return (short[])((CallSite)callSite.get()).getTarget().invokeExact(target);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                private static MethodType type$4() {
                    return MethodType.methodType(short[].class, new Class<?>[]{Object.class});
                }

            /**
             * Slot 6, (Object, short[])short[]; the caller's dest array is passed as the second
             * argument, and a null dest is passed on as null.
             */
            private static short[] site$5(final Object target, final short[] array) {
                                    Linkage$ callSite = Linkage$.cells.get(6);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(6, null, exception);
                                        }
                                    }
                                    try {
                                        return (short[])((CallSite)callSite.get()).getTarget().invokeExact(target, array);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                private static MethodType type$5() {
                    return MethodType.methodType(short[].class, new Class<?>[]{Object.class, short[].class});
                }

            /**
             * Slot 7, (Object)short; c(short) compares the short it returns with site$7's result
             * to decide whether anything changed.
             */
            private static short site$6(final Object target) {
                                    Linkage$ callSite = Linkage$.cells.get(7);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(7, null, exception);
                                        }
                                    }
                                    try {
                                        return (short)((CallSite)callSite.get()).getTarget().invokeExact(target);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                /**
                 * Slot 8, (Object, short)short from type$6; c(short) calls it after site$6, with
                 * the entry to remove.
                 */
                private static short site$7(final Object target, final short value) {
                                    Linkage$ callSite = Linkage$.cells.get(8);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(8, null, exception);
                                        }
                                    }
                                    try {
                                        return (short)((CallSite)callSite.get()).getTarget().invokeExact(target, value);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                private static MethodType type$6() {
                    return MethodType.methodType(Short.TYPE, new Class<?>[]{Object.class, Short.TYPE});
                }

            /**
             * Slot 9, (Object)short; a(Collection) passes each element here to get a primitive
             * key. The parameter is typed Object, so a(Collection) guards the call with its
             * instanceof Short check.
             */
            private static short site$8(final Object target) {
                                    Linkage$ callSite = Linkage$.cells.get(9);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(9, null, exception);
                                        }
                                    }
                                    try {
                                        return (short)((CallSite)callSite.get()).getTarget().invokeExact(target);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                /**
                 * Slot 10; tests the key from site$8 against the map for a(Collection).
                 */
                private static boolean site$9(final Object target, final short value) {
                                    Linkage$ callSite = Linkage$.cells.get(10);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(10, null, exception);
                                        }
                                    }
                                    try {
                                        return (boolean)((CallSite)callSite.get()).getTarget().invokeExact(target, value);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                /**
                 * Slot 11; tests each value from the i_2 iterator in a(i_2).
                 */
                private static boolean site$10(final Object target, final short value) {
                                    Linkage$ callSite = Linkage$.cells.get(11);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(11, null, exception);
                                        }
                                    }
                                    try {
                                        return (boolean)((CallSite)callSite.get()).getTarget().invokeExact(target, value);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                /**
                 * Slot 12; tests each array element in b(short[]).
                 */
                private static boolean site$11(final Object target, final short value) {
                                    Linkage$ callSite = Linkage$.cells.get(12);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(12, null, exception);
                                        }
                                    }
                                    try {
                                        return (boolean)((CallSite)callSite.get()).getTarget().invokeExact(target, value);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                /**
                 * Slot 13, (short)Short per type$7: it takes only the key, with no target, and
                 * c(Collection) hands the boxed result to Collection.contains.
                 */
                private static Short site$12(final short value) {
                                    Linkage$ callSite = Linkage$.cells.get(13);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(13, null, exception);
                                        }
                                    }
                                    try {
                                        return (Short)((CallSite)callSite.get()).getTarget().invokeExact(value);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                private static MethodType type$7() {
                    return MethodType.methodType(Short.class, new Class<?>[]{Short.TYPE});
                }

            /**
             * Slot 14, (short[])void; d(short[]) calls it once on the caller's own array object
             * before scanning the table.
             */
            private static void site$13(final short[] array) {
                                    Linkage$ callSite = Linkage$.cells.get(14);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(14, null, exception);
                                        }
                                    }
                                    try {
                                        ((CallSite)callSite.get()).getTarget().invokeExact(array);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                private static MethodType type$8() {
                    return MethodType.methodType(Void.TYPE, new Class<?>[]{short[].class});
                }

            /**
             * Slot 15, (short[], short)int; d(short[]) reads a negative result as the key being
             * absent from the array and removes that slot.
             */
            private static int site$14(final short[] array, final short value) {
                                    Linkage$ callSite = Linkage$.cells.get(15);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(15, null, exception);
                                        }
                                    }
                                    try {
                                        return (int)((CallSite)callSite.get()).getTarget().invokeExact(array, value);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                private static MethodType type$9() {
                    return MethodType.methodType(Integer.TYPE, new Class<?>[]{short[].class, Short.TYPE});
                }

            /**
             * Slot 16, (Object, int)void; it receives the map and a raw table index, and
             * d(short[]) passes only indices whose state byte is 1.
             */
            private static void site$15(final Object target, final int index) {
                                    Linkage$ callSite = Linkage$.cells.get(16);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(16, null, exception);
                                        }
                                    }
                                    try {
                                        ((CallSite)callSite.get()).getTarget().invokeExact(target, index);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                private static MethodType type$10() {
                    return MethodType.methodType(Void.TYPE, new Class<?>[]{Object.class, Integer.TYPE});
                }

            /**
             * Slot 17, (Object)short; like site$8 but used by d(Collection) to get the key that it
             * hands to c(short).
             */
            private static short site$16(final Object target) {
                                    Linkage$ callSite = Linkage$.cells.get(17);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(17, null, exception);
                                        }
                                    }
                                    try {
                                        return (short)((CallSite)callSite.get()).getTarget().invokeExact(target);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                /**
                 * Slot 18, (Object)void; backs clear() with the map as target.
                 */
                private static void site$17(final Object target) {
                                    Linkage$ callSite = Linkage$.cells.get(18);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(18, null, exception);
                                        }
                                    }
                                    try {
                                        ((CallSite)callSite.get()).getTarget().invokeExact(target);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                private static MethodType type$11() {
                    return MethodType.methodType(Void.TYPE, new Class<?>[]{Object.class});
                }

            /**
             * Slot 19, (Object, Object)boolean; a(as) passes the procedure as the second argument.
             */
            private static boolean site$18(final Object target, final Object argument) {
                                    Linkage$ callSite = Linkage$.cells.get(19);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(19, null, exception);
                                        }
                                    }
                                    try {
                                        return (boolean)((CallSite)callSite.get()).getTarget().invokeExact(target, argument);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                private static MethodType type$12() {
                    return MethodType.methodType(Boolean.TYPE, new Class<?>[]{Object.class, Object.class});
                }

            /**
             * Slot 20, (int)int; hashCode() widens each short key to int because the target type
             * takes an int and exact invocation would reject a short.
             */
            private static int site$19(final int value) {
                                    Linkage$ callSite = Linkage$.cells.get(20);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(20, null, exception);
                                        }
                                    }
                                    try {
                                        return (int)((CallSite)callSite.get()).getTarget().invokeExact(value);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                private static MethodType type$13() {
                    return MethodType.methodType(Integer.TYPE, new Class<?>[]{Integer.TYPE});
                }

            /**
             * Slot 21, the same (Object, Object)boolean type as site$18 but its own site;
             * toString() calls it with the map and the ks instance.
             */
            private static boolean site$20(final Object target, final Object argument) {
                                    Linkage$ callSite = Linkage$.cells.get(21);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(21, null, exception);
                                        }
                                    }
                                    try {
                                        return (boolean)((CallSite)callSite.get()).getTarget().invokeExact(target, argument);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                /**
                 * Slot 22, (Object, Object)StringBuilder; toString() ignores the returned builder
                 * and keeps using buf.
                 */
                private static StringBuilder site$21(final Object target, final Object argument) {
                                    Linkage$ callSite = Linkage$.cells.get(22);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$14(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(22, null, exception);
                                        }
                                    }
                                    try {
                                        return (StringBuilder)((CallSite)callSite.get()).getTarget().invokeExact(target, argument);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                private static MethodType type$14() {
                    return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
                }

            /**
             * Slot 23, the last of the 24 cells; (Object)String produces toString()'s result from
             * the buffer.
             */
            private static String site$22(final Object target) {
                                    Linkage$ callSite = Linkage$.cells.get(23);
                                    if (callSite == null) {
                                        try {
                                            callSite = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$15(), ""), null);
                                        }
                                        catch (LinkageError exception) {
                                            callSite = Linkage$.keep(23, null, exception);
                                        }
                                    }
                                    try {
                                        return (String)((CallSite)callSite.get()).getTarget().invokeExact(target);
                                    }
                                    catch (Throwable thrown) {
                                        throw Linkage$.pass(thrown);
                                    }
                                }

                private static MethodType type$15() {
                    return MethodType.methodType(String.class, new Class<?>[]{Object.class});
                }

            /**
             * Holds the outcome of linking one call site or handle, either a value or the
             * LinkageError that prevented it; records never change once built.
             */
            private static final class Linkage$ {
                /**
                 * 24 slots: 0 and 2 to 23 serve site$0 to site$22, and 1 holds the bootstrap
                 * handle from handle$0. As an AtomicReferenceArray it makes a slot written by one
                 * thread visible to the others.
                 */
                static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(24);
                /**
                 * A CallSite or MethodHandle on success; in every keep call shown, one of value
                 * and error is null and the other is not.
                 */
                final Object value;
                final LinkageError error;
                Linkage$(final Object value, final LinkageError error) {
                    this.value = value;
                    this.error = error;
                }
                /**
                 * compareAndSet installs the new record only while the slot is empty, then the
                 * slot is read back, so threads that link the same site at once all end up with
                 * whichever record landed first; a losing thread's result is dropped.
                 */
                static Linkage$ keep(final int index, final Object value, final LinkageError error) {
                    cells.compareAndSet(index, null, new Linkage$(value, error));
                    return cells.get(index);
                }

                /**
                 * A stored error is thrown again on every access, so a site that failed to link
                 * fails the same way each time without retrying.
                 */
                Object get() {
                    if (this.error != null) {
                        throw this.error;
                    }
                    return this.value;
                }
                /**
                 * Calls the bootstrap and checks the result: it must be a CallSite whose target
                 * type equals arguments[2], the MethodType each site$N passes third after the
                 * lookup and the name. Errors pass through unchanged; any other Throwable,
                 * including the ClassCastException and WrongMethodTypeException thrown by these
                 * checks, is wrapped in BootstrapMethodError.
                 */
                static Object site(final MethodHandle bootstrap, final Object ... arguments) {
                    try {
                        final Object site = bootstrap.invokeWithArguments(arguments);
                        if (!(site instanceof CallSite)) {
                            throw new ClassCastException();
                        }
                        if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                            throw new WrongMethodTypeException();
                        }
                        return site;
                    }
                    catch (Error error) {
                        throw error;
                    }
                    catch (Throwable cause) {
                        throw new BootstrapMethodError(cause);
                    }
                }
                static Object constant(final MethodHandle bootstrap, final Object ... arguments) {
                    try {
                        if (bootstrap.type().parameterCount() < 2 || !bootstrap.type().parameterType(0).equals(MethodHandles.Lookup.class)) {
                            throw new BootstrapMethodError();
                        }
                        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    }
                    catch (Error error) {
                        throw error;
                    }
                    catch (Throwable cause) {
                        throw new BootstrapMethodError(cause);
                    }
                }
                /**
                 * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as
                 * it is; otherwise IllegalAccessException, NoSuchMethodException and
                 * NoSuchFieldException become their Error counterparts, and anything else becomes
                 * IncompatibleClassChangeError. Example: a NoSuchMethodException with no cause
                 * becomes a NoSuchMethodError whose cause is that exception.
                 */
                static LinkageError failure(final ReflectiveOperationException cause) {
                    if (cause.getCause() instanceof LinkageError) {
                        return (LinkageError)cause.getCause();
                    }
                    LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
                    if (cause instanceof IllegalAccessException) {
                        e = new IllegalAccessError(cause.getMessage());
                    }
                    if (cause instanceof NoSuchMethodException) {
                        e = new NoSuchMethodError(cause.getMessage());
                    }
                    if (cause instanceof NoSuchFieldException) {
                        e = new NoSuchFieldError(cause.getMessage());
                    }
                    e.initCause((cause.getCause() == null) ? cause : cause.getCause());
                    return e;
                }
                /**
                 * Rethrows any Throwable without wrapping: the cast to T is unchecked and erased,
                 * so the compiler accepts checked exceptions while the original object is thrown.
                 * The RuntimeException return type only lets callers write throw pass(...) to end
                 * their path; the method never returns normally.
                 */
                @SuppressWarnings("unchecked")
                static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
                    throw (T) thrown;
                }
            }

        }

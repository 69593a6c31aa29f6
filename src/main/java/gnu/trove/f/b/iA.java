/*
 * Walks the float values of the owner's store from the highest slot downward, skipping slots that
 * hold either of two sentinel objects, and can remove the value last returned. The constructor
 * reads two ints from the store through linked calls. One becomes a count that each scan and each
 * removal compares against a fresh reading, throwing ConcurrentModificationException on a
 * mismatch. The other is the exclusive upper bound where the scan starts. Every call on the store
 * goes through a site$ helper, which links a call site once, caches it or its failure in a
 * Linkage$ cell, and invokes its target.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.iy;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * hasNext only peeks, so a() must run before remove(); only then does c hold the index of the slot
 * being removed.
 */
public class iA
        implements gnu.trove.d.H {
    /**
     * The store is captured once in a, and the count in b and the start index in c are read from
     * it before any stepping, so a later change to the store trips the check in c().
     */
    public iA(iy owner) {
        d = owner;
        a = d.b;
        b = site$0(a);
        c = site$1(a);
    }

    @Override
    public boolean hasNext() {
        // Peeks with c() without moving the cursor, so repeated calls give the same answer; they
        // also throw ConcurrentModificationException once the count no longer matches.
        return c() >= 0;
    }

    @Override
    public float a() {
        // b() moves c to the next occupied slot or throws NoSuchElementException; the float is
        // then read at that same index in the parallel value array.
        b();
        float f = d.b.b[c];
        return f;
    }

    @Override
    public void remove() {
        // The check comes before touching the store, so a stale iterator does not remove a slot
        // that may have changed since it was returned.
        if (b != site$2(a)) {
            throw new ConcurrentModificationException();
        }
        try {
            // The site$5 call in the finally runs with false even if the removal at index c
            // throws, so the site$3 call is always followed by it.
            site$3(a);
            site$4(d.b, c);
        } finally {
            site$5(a, false);
        }
        // Lowers the stored count by one for the slot just removed; the next c() compares this
        // value with a fresh reading.
        b--;
    }

    protected final void b() {
        // Unlike c(), this stores the found index, so the cursor moves only when a value is
        // actually taken.
        c = c();
        if (c < 0) {
            throw new NoSuchElementException();
        } else {
            return;
        }
    }

    /**
     * Scans downward from the slot below c and returns the first index whose slot is neither
     * sentinel, or -1; for c = 5 with slots[4] == aa.e and slots[3] an ordinary object, the result
     * is 3.
     */
    protected final int c() {
        if (b != site$6(a)) {
            throw new ConcurrentModificationException();
        }
        Object slots[] = d.b.d;
        int i;
        // The post-decrement tests before stepping: with i = 0 the test fails and i ends at -1,
        // which is the end-of-elements result that hasNext and b() check for.
        for (i = c; i-- > 0; ) {
            Object slot = slots[i];
            // This is an identity comparison, so only those exact sentinel objects are skipped; an
            // equal but distinct object counts as occupied.
            if (slot != gnu.trove.c.a.aa.p_2 && slot != gnu.trove.c.a.aa.e) {
                break;
            }
        }

        return i;
    }

    /**
     * The store that the count checks and the removal calls act on; it is set once from d.b in the
     * constructor.
     */
    protected gnu.trove.c.a.H a;
    /**
     * Expected count, compared with a fresh reading from a before each scan and each removal.
     */
    protected int b;
    /**
     * Cursor: the index of the last slot returned, and the exclusive start of the next downward
     * scan.
     */
    protected int c;
    /**
     * Owner whose b field supplies both the slot array scanned in c() and the value array read in
     * a().
     */
    final iy d;

    /**
     * Bootstrap for the linked calls: it builds a four-word key from the first eight chars of
     * name, unscrambles encoded in place, resolves the member it describes and returns a
     * ConstantCallSite adapted to the requested type; a name shorter than eight chars throws
     * inside the try and ends in BootstrapMethodError.
     */
    private static final Object vV(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String encoded) {
        int round = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;

        while (state == 0) {
            java.lang.invoke.MethodHandle handle;
            try {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Each key word packs two chars, the odd-index one in the high 16 bits: chars
                // 0x0041 and 0x0042 give key[0] = 0x00420041.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                // The last argument holds the owner class, member name and descriptor, scrambled with a key taken from the call name.
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int pos = 0; pos < length; pos++) {
                    // The four mixing words advance by 48 rounds once per block of eight chars, so
                    // each block is XORed with fresh values that depend only on the key and the
                    // block's position.
                    if (pos % 8 == 0) {
                        for (int step = 0; step <= 47; step++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[step % 4] + step);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[step % 4] + step);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[step % 4] + step);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[step % 4] + step);
                        }
                    }
                    // Even positions take the high 16 bits of mixA or mixC and odd positions the
                    // low 16 bits of mixB or mixD, since the char cast drops the rest; positions 4
                    // to 7 reuse the words of 0 to 3, and because XOR undoes itself the same pass
                    // both scrambles and unscrambles.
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
                // Layout after unscrambling: data[0] picks the lookup kind, data[1] is the owner
                // name length with the owner starting at index 2, the next char is the member name
                // length, then comes the name, then the descriptor to the end; with data[1] = 5
                // and a name length of 3, the owner spans 2 to 6, the length sits at 7, the name
                // at 8 to 10 and the descriptor from 11.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                java.lang.invoke.MethodHandle found;
                // Only the one marker value selects a static lookup; any other first char falls
                // through to findVirtual, whose handle takes the receiver as its first argument.
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), iA.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), iA.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call's declared type, such as casting the
                // Object receiver; an incompatible type throws here and is handled like any other
                // failure.
                handle = found.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new java.lang.invoke.ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Links on first use: reads cell 0, and if it is empty builds the call site through the
     * bootstrap handle and stores it, or stores the LinkageError so that later calls rethrow the
     * same error without relinking.
     */
    private static final int site$0(Object receiver) {
        Linkage$ site = Linkage$.cells.get(0);
        if (site == null) {
            try {
                site = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), 
                        null);
            } catch (LinkageError e) {
                site = Linkage$.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the (Object)int shape exactly, hence the Object-typed argument and
            // the int cast; Linkage$.site has already checked that the target type equals type$1.
            return (int) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            // pass rethrows the target's Throwable unchanged, checked exceptions included.
            throw Linkage$.pass(t);
        }
    }

    /**
     * Resolved once into cell 1 and shared by every site$ helper; a reflective failure is stored
     * as the matching LinkageError, so every later link attempt throws it.
     */
    private static final java.lang.invoke.MethodHandle handle$0() {
        Linkage$ site = Linkage$.cells.get(1);
        if (site == null) {
            try {
                site = Linkage$.keep(
                        1, MethodHandles.lookup().findStatic(
                                iA.class, "", type$0()), 
                                null);
            } catch (ReflectiveOperationException e) {
                site = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                site = Linkage$.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) site.get();
    }

    /**
     * Bootstrap signature: lookup, name, requested type and encoded member, returning Object.
     */
    private static final java.lang.invoke.MethodType type$0() {
        java.lang.Class<?> parameters[] = new java.lang.Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = String.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shape of the int-returning calls that take one receiver, used by site$0, site$1, site$2 and
     * site$6.
     */
    private static final java.lang.invoke.MethodType type$1() {
        java.lang.Class<?> parameters[] = new java.lang.Class<?>[1];
        parameters[0] = Object.class;
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same pattern as site$0 but cached in cell 2, so this call links independently of the others.
     */
    private static final int site$1(Object receiver) {
        Linkage$ site = Linkage$.cells.get(2);
        if (site == null) {
            try {
                site = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), 
                        null);
            } catch (LinkageError e) {
                site = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static final int site$2(Object receiver) {
        Linkage$ site = Linkage$.cells.get(3);
        if (site == null) {
            try {
                site = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), 
                        null);
            } catch (LinkageError e) {
                site = Linkage$.keep(3, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Cell 4, with the (Object)void shape from type$2.
     */
    private static final void site$3(Object receiver) {
        Linkage$ site = Linkage$.cells.get(4);
        if (site == null) {
            try {
                site = Linkage$.keep(
                        4, Linkage$.site(
                                handle$0(), MethodHandles.lookup(), "", type$2(), ""), 
                                null);
            } catch (LinkageError e) {
                site = Linkage$.keep(4, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static final java.lang.invoke.MethodType type$2() {
        java.lang.Class<?> parameters[] = new java.lang.Class<?>[1];
        parameters[0] = Object.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5; passes the receiver and the slot index in the (Object,int)void shape.
     */
    private static final void site$4(Object receiver, int index) {
        Linkage$ site = Linkage$.cells.get(5);
        if (site == null) {
            try {
                site = Linkage$.keep(
                        5, Linkage$.site(
                                handle$0(), MethodHandles.lookup(), "", type$3(), ""), 
                                null);
            } catch (LinkageError e) {
                site = Linkage$.keep(5, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(receiver, index);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static final java.lang.invoke.MethodType type$3() {
        java.lang.Class<?> parameters[] = new java.lang.Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = int.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 6, with the (Object,boolean)void shape.
     */
    private static final void site$5(Object receiver, boolean flag) {
        Linkage$ site = Linkage$.cells.get(6);
        if (site == null) {
            try {
                site = Linkage$.keep(
                        6, Linkage$.site(
                                handle$0(), MethodHandles.lookup(), "", type$4(), ""), 
                                null);
            } catch (LinkageError e) {
                site = Linkage$.keep(6, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(receiver, flag);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static final java.lang.invoke.MethodType type$4() {
        java.lang.Class<?> parameters[] = new java.lang.Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = boolean.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 7; the count reading taken on each scan in c() links here, separately from site$2,
     * which remove() uses.
     */
    private static final int site$6(Object receiver) {
        Linkage$ site = Linkage$.cells.get(7);
        if (site == null) {
            try {
                site = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), 
                        null);
            } catch (LinkageError e) {
                site = Linkage$.keep(7, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * One immutable holder per cell, carrying either a linked value or the LinkageError from
     * linking; cells has one slot per helper, indices 0 to 7.
     */
    private static final class Linkage$ {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(8);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first holder stored in a cell; a thread that loses the race
         * drops its own and returns the winner's, so all callers share one result.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Failure is sticky: the stored error is thrown on every use.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Besides requiring a CallSite, this checks the target type against data[2], the
         * MethodType the caller passed, so a later invokeExact cannot fail on shape; Errors pass
         * through, and other throwables become BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... data) {
            try {
                Object result = bootstrap.invokeWithArguments(data);
                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(data[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup, then passes its
         * result through an identity handle of the class in data[2], which casts it to that class.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... data) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) data[2]).invoke(bootstrap.invokeWithArguments(data));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the last matching instanceof wins,
         * with IncompatibleClassChangeError as the default, and the new error's cause keeps the
         * original exception.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError out = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                out = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                out = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                out = new NoSuchFieldError(cause.getMessage());
            out.initCause(cause.getCause() == null ? cause : cause.getCause());
            return out;
        }

        /**
         * Erasure makes the cast to T unchecked, so any Throwable leaves unwrapped; callers write
         * throw pass(t) so that their own code still ends in a throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

/*
 * Walks the occupied slots of a set's backing table from the highest index down, returning the
 * char stored at each slot whose key is neither marker object, and can remove the current slot.
 * The constructor keeps the table, an expected count and a start index, all read through linked
 * call sites. Each step compares the expected count with a fresh reading and throws
 * ConcurrentModificationException on a mismatch, and remove lowers the count to match its own
 * deletion. Each site$N method links its target on first use through the bootstrap Ce and caches
 * the result in the shared Linkage$ cell array.
 */
package gnu.trove.f.a;

import java.lang.invoke.MethodHandle;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class q implements gnu.trove.d.p {

    /**
     * Expected count read through site$0 at construction. Every step compares it with a fresh
     * reading, and remove lowers it by one to match its own deletion.
     */
    protected int b;

    /**
     * Current slot index. It starts at the value from site$1 and only moves down, because c()
     * decrements before it reads a slot.
     */
    protected int c;

    /**
     * Table kept at construction. The count checks and the calls that bracket the removal in
     * remove all go through this reference.
     */
    protected gnu.trove.c.a.H a;

    final o d;

    q(final o charHashSet) {
        d = charHashSet;
        a = d.b;
        b = site$0(a);
        c = site$1(a);
    }

    @Override
    public boolean hasNext() {
        // Peeks without moving: the result of c() is not stored, so repeated calls give the same
        // answer and still fail fast on a count mismatch.
        return c() >= 0;
    }

    @Override
    public char a() {
        // Moves c to the next occupied slot first, so the char returned is the one paired with
        // that slot's key.
        b();
        return d.b.s[c];
    }

    @Override
    public void remove() {
        // Checked before any change, so a table altered elsewhere is reported rather than changed
        // further.
        if (b != site$2(a))
            throw new ConcurrentModificationException();
        try {
            // The slot c is removed between site$3 and site$5, and the finally makes site$5 run
            // even when the removal throws.
            site$3(a);
            site$4(d.b, c);
        } finally {
            site$5(a, false);
        }
        // Keeps b in step with the entry just removed, so the next check in c() does not treat
        // this removal as outside change.
        b--;
    }

    protected final void b() {
        // The assignment happens before the test, so on exhaustion c is left at -1 and later calls
        // keep failing.
        if ((c = c()) < 0)
            throw new NoSuchElementException();
    }

    /**
     * @return the index of the next occupied slot below the current one, or -1
     *         if no such slot remains.
     */
    protected final int c() {
        if (b != site$6(a))
            throw new ConcurrentModificationException();
        final Object[] keys = d.b.d;
        int i = c;
        // Post-decrement test: with c = 3 the first slot read is 2, and with c = 0 the test fails
        // at once and i ends at -1. Slots whose key is either marker object are skipped.
        while (i-- > 0 && (keys[i] == gnu.trove.c.a.aa.p_2 || keys[i] == gnu.trove.c.a.aa.e))
            ;
        return i;
    }

    // Decodes the target method from the site data and links it as a constant call site.
    private static java.lang.Object Ce(final java.lang.invoke.MethodHandles.Lookup lookup,
            final java.lang.String name, final java.lang.invoke.MethodType type, final java.lang.String data) {
        java.lang.Object ret = null;
        // State 0 runs the decode once. An exception moves to state 2, which passes through
        // default and leaves the loop.
        int state = 0;
        java.lang.Exception failure = null;
        do_loop: do {
            try {
                switch (state) {
                case 0:
                    java.lang.invoke.MethodHandle handle = null;
                    int a = 0, b = 0, c = 0, d = 0;
                    int[] v = new int[4];
                    char[] id = name.toCharArray();
                    // The first eight chars of name become four ints, each packing two chars with
                    // the higher-indexed one in the upper 16 bits. A name shorter than eight chars
                    // throws here.
                    v[0] = id[1] << 16 | id[0];
                    v[1] = id[3] << 16 | id[2];
                    v[2] = id[5] << 16 | id[4];
                    v[3] = id[7] << 16 | id[6];
                    char[] buffer = data.toCharArray();
                    // Before each block of eight chars, 48 mixing rounds run over a, b, c and d.
                    // The state carries over between blocks, so each block gets new words.
                    for (int i = 0, cnt = buffer.length; i < cnt; i++) {
                        if (i % 8 == 0) {
                            for (int round = 0; round <= 47; round++) {
                                b += a + (a << 6 ^ a >> 8) + (v[round % 4] + round);
                                a += b + (b << 6 ^ b >> 8) + (v[round % 4] + round);
                                d += c + (c << 6 ^ c >> 8) + (v[round % 4] + round);
                                c += d + (d << 6 ^ d >> 8) + (v[round % 4] + round);
                            }
                        }
                        // Each char is XORed with one state word in the fixed cycle a>>16, b,
                        // c>>16, d, repeated for positions 4 to 7. Only the low 16 bits survive
                        // the cast.
                        switch (i % 8) {
                        case 0:
                            buffer[i] = (char) (buffer[i] ^ a >> 16);
                            break;
                        case 1:
                            buffer[i] = (char) (buffer[i] ^ b);
                            break;
                        case 2:
                            buffer[i] = (char) (buffer[i] ^ c >> 16);
                            break;
                        case 3:
                            buffer[i] = (char) (buffer[i] ^ d);
                            break;
                        case 4:
                            buffer[i] = (char) (buffer[i] ^ a >> 16);
                            break;
                        case 5:
                            buffer[i] = (char) (buffer[i] ^ b);
                            break;
                        case 6:
                            buffer[i] = (char) (buffer[i] ^ c >> 16);
                            break;
                        case 7:
                            buffer[i] = (char) (buffer[i] ^ d);
                            break;
                        }
                    }
                    // In the decoded layout, buffer[1] is the class-name length and the name
                    // starts at 2. The method-name length sits right after the class name, and the
                    // descriptor fills the rest. For buffer[1] = 5, the class name spans 2 to 6,
                    // the method-name length is at 7 and the method name starts at 8.
                    java.lang.Class<?> cls = java.lang.Class.forName(new java.lang.String(buffer, 2, buffer[1]));
                    // A first char of 184 selects a static lookup. Any other value selects a
                    // virtual one, whose handle takes the receiver as its first argument.
                    switch (buffer[0]) {
                    case 184:
                        handle = lookup.findStatic(cls,
                                new java.lang.String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                        new java.lang.String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3,
                                                buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)),
                                        gnu.trove.f.a.q.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(cls, new java.lang.String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                        new java.lang.String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3,
                                                buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)),
                                        gnu.trove.f.a.q.class.getClassLoader()));
                        break;
                    }
                    // asType adapts the found handle to the call site's type, so the invokeExact
                    // calls in the site methods match it exactly.
                    ret = new java.lang.invoke.ConstantCallSite(handle.asType(type));
                // After success, case 0 falls through to here and ends the loop.
                default:
                    break do_loop;
                }
            } catch (java.lang.Exception ex) {
                failure = ex;
                state = 2;
            }
        } while (true);
        // A missing result and a recorded exception are both reported as BootstrapMethodError.
        if (ret == null)
            throw new java.lang.BootstrapMethodError();
        if (failure != null)
            throw new java.lang.BootstrapMethodError();
        return ret;
    }

    /**
     * Each site method reads its cell and, on first use, links through the bootstrap handle. It
     * caches the call site or its LinkageError, then invokes the target with exact types. Cell 0
     * supplies the starting count.
     */
    private static int site$0(java.lang.Object receiver) {
        gnu.trove.f.a.q.Linkage$ cell = gnu.trove.f.a.q.Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = gnu.trove.f.a.q.Linkage$.keep(0,
                        gnu.trove.f.a.q.Linkage$.site(gnu.trove.f.a.q.handle$0(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                gnu.trove.f.a.q.type$1(),
                                ""),
                        null);
            } catch (LinkageError error) {
                cell = gnu.trove.f.a.q.Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the (Object)int shape of type$1, which the asType in Ce and the
            // type check in Linkage$.site ensure.
            return (int) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable t) {
            // pass rethrows any throwable unchanged, checked ones included.
            throw gnu.trove.f.a.q.Linkage$.pass(t);
        }
    }

    /**
     * Resolves the bootstrap handle once into cell 1. Reflective failures become linkage errors
     * that every later call rethrows.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        gnu.trove.f.a.q.Linkage$ cell = gnu.trove.f.a.q.Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = gnu.trove.f.a.q.Linkage$.keep(1,
                        java.lang.invoke.MethodHandles.lookup().findStatic(gnu.trove.f.a.q.class,
                                "", gnu.trove.f.a.q.type$0()),
                        null);
            } catch (java.lang.ReflectiveOperationException ex) {
                cell = gnu.trove.f.a.q.Linkage$.keep(1, null,
                        gnu.trove.f.a.q.Linkage$.failure(ex));
            } catch (LinkageError error) {
                cell = gnu.trove.f.a.q.Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Signature of the bootstrap: lookup, name, call-site type and data string, returning the call
     * site as Object.
     */
    private static java.lang.invoke.MethodType type$0() {
        java.lang.Class<?>[] args = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class,
                java.lang.invoke.MethodType.class, java.lang.String.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, args);
    }

    /**
     * (Object)int, shared by the three count reads and the start-index read.
     */
    private static java.lang.invoke.MethodType type$1() {
        java.lang.invoke.MethodType type = null;
        java.lang.Class<?>[] args = { java.lang.Object.class };
        type = java.lang.invoke.MethodType.methodType(int.class, args);
        return type;
    }

    /**
     * Cell 2 returns the start index used by the constructor.
     */
    private static int site$1(java.lang.Object receiver) {
        gnu.trove.f.a.q.Linkage$ cell = gnu.trove.f.a.q.Linkage$.cells.get(2);
        if (cell == null) {
            try {
                cell = gnu.trove.f.a.q.Linkage$.keep(2,
                        gnu.trove.f.a.q.Linkage$.site(gnu.trove.f.a.q.handle$0(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                gnu.trove.f.a.q.type$1(),
                                ""),
                        null);
            } catch (LinkageError error) {
                cell = gnu.trove.f.a.q.Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable t) {
            throw gnu.trove.f.a.q.Linkage$.pass(t);
        }
    }

    /**
     * Cell 3 supplies the count checked in remove.
     */
    private static int site$2(java.lang.Object receiver) {
        gnu.trove.f.a.q.Linkage$ cell = gnu.trove.f.a.q.Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = gnu.trove.f.a.q.Linkage$.keep(3,
                        gnu.trove.f.a.q.Linkage$.site(gnu.trove.f.a.q.handle$0(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                gnu.trove.f.a.q.type$1(),
                                ""),
                        null);
            } catch (LinkageError error) {
                cell = gnu.trove.f.a.q.Linkage$.keep(3, null, error);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable t) {
            throw gnu.trove.f.a.q.Linkage$.pass(t);
        }
    }

    /**
     * Cell 4 is called on the table before the slot removal.
     */
    private static void site$3(java.lang.Object receiver) {
        gnu.trove.f.a.q.Linkage$ cell = gnu.trove.f.a.q.Linkage$.cells.get(4);
        if (cell == null) {
            try {
                cell = gnu.trove.f.a.q.Linkage$.keep(4,
                        gnu.trove.f.a.q.Linkage$.site(gnu.trove.f.a.q.handle$0(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                gnu.trove.f.a.q.type$2(),
                                ""),
                        null);
            } catch (LinkageError error) {
                cell = gnu.trove.f.a.q.Linkage$.keep(4, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable t) {
            throw gnu.trove.f.a.q.Linkage$.pass(t);
        }
    }

    /**
     * (Object)void, used by site$3.
     */
    private static java.lang.invoke.MethodType type$2() {
        java.lang.invoke.MethodType type = null;
        java.lang.Class<?>[] args = { java.lang.Object.class };
        type = java.lang.invoke.MethodType.methodType(void.class, args);
        return type;
    }

    /**
     * Cell 5 takes the table and the current slot index.
     */
    private static void site$4(java.lang.Object receiver, int arg0) {
        gnu.trove.f.a.q.Linkage$ cell = gnu.trove.f.a.q.Linkage$.cells.get(5);
        if (cell == null) {
            try {
                cell = gnu.trove.f.a.q.Linkage$.keep(5,
                        gnu.trove.f.a.q.Linkage$.site(gnu.trove.f.a.q.handle$0(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                gnu.trove.f.a.q.type$3(),
                                ""),
                        null);
            } catch (LinkageError error) {
                cell = gnu.trove.f.a.q.Linkage$.keep(5, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0);
        } catch (java.lang.Throwable t) {
            throw gnu.trove.f.a.q.Linkage$.pass(t);
        }
    }

    /**
     * (Object,int)void, used by site$4.
     */
    private static java.lang.invoke.MethodType type$3() {
        java.lang.invoke.MethodType type = null;
        java.lang.Class<?>[] args = { java.lang.Object.class, int.class };
        type = java.lang.invoke.MethodType.methodType(void.class, args);
        return type;
    }

    /**
     * Cell 6 runs from the finally in remove with false.
     */
    private static void site$5(java.lang.Object receiver, boolean arg0) {
        gnu.trove.f.a.q.Linkage$ cell = gnu.trove.f.a.q.Linkage$.cells.get(6);
        if (cell == null) {
            try {
                cell = gnu.trove.f.a.q.Linkage$.keep(6,
                        gnu.trove.f.a.q.Linkage$.site(gnu.trove.f.a.q.handle$0(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                gnu.trove.f.a.q.type$4(),
                                ""),
                        null);
            } catch (LinkageError error) {
                cell = gnu.trove.f.a.q.Linkage$.keep(6, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0);
        } catch (java.lang.Throwable t) {
            throw gnu.trove.f.a.q.Linkage$.pass(t);
        }
    }

    /**
     * (Object,boolean)void, used by site$5.
     */
    private static java.lang.invoke.MethodType type$4() {
        java.lang.invoke.MethodType type = null;
        java.lang.Class<?>[] args = { java.lang.Object.class, boolean.class };
        type = java.lang.invoke.MethodType.methodType(void.class, args);
        return type;
    }

    /**
     * Cell 7 supplies the count checked on each step by c().
     */
    private static int site$6(java.lang.Object receiver) {
        gnu.trove.f.a.q.Linkage$ cell = gnu.trove.f.a.q.Linkage$.cells.get(7);
        if (cell == null) {
            try {
                cell = gnu.trove.f.a.q.Linkage$.keep(7,
                        gnu.trove.f.a.q.Linkage$.site(gnu.trove.f.a.q.handle$0(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                gnu.trove.f.a.q.type$1(),
                                ""),
                        null);
            } catch (LinkageError error) {
                cell = gnu.trove.f.a.q.Linkage$.keep(7, null, error);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable t) {
            throw gnu.trove.f.a.q.Linkage$.pass(t);
        }
    }

    // Holds each linked call site, or the linkage error, by site index.
    @SuppressWarnings("rawtypes")
    private final static class Linkage$ {
        /**
         * Eight cells, one for each index 0 to 7 used above. A new site method needs a new index
         * and a larger array.
         */
        static final AtomicReferenceArray<gnu.trove.f.a.q.Linkage$> cells = new AtomicReferenceArray<gnu.trove.f.a.q.Linkage$>(
                8);

        /**
         * compareAndSet lets only the first thread store a cell. A racing thread drops its own and
         * returns the stored one, so all callers share one call site or one error.
         */
        final static gnu.trove.f.a.q.Linkage$ keep(final int index, final java.lang.Object value,
                final LinkageError error) {
            cells.compareAndSet(index, null, new gnu.trove.f.a.q.Linkage$(value, error));
            return cells.get(index);
        }

        java.lang.Object value;

        LinkageError error;

        Linkage$(final java.lang.Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A cached error is thrown on each call, so a failed link is never retried.
         */
        java.lang.Object get() {
            if (error != null)
                throw error;
            return value;
        }

        final static java.lang.Object site(final java.lang.invoke.MethodHandle bootstrap,
                final java.lang.Object... args) {
            try {
                java.lang.Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite))
                    throw new java.lang.ClassCastException();
                // args[2] is the requested MethodType. A site whose target type differs is
                // refused, so the exact invocation cannot mismatch.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error err) {
                // Errors pass through as they are, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw err;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        final static java.lang.Object constant(final java.lang.invoke.MethodHandle bootstrap,
                final java.lang.Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first. Its result
                // is then cast to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles
                        .identity((java.lang.Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        final static LinkageError failure(final java.lang.ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks the error, with IncompatibleClassChangeError for any other kind.
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                err = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                err = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                err = new NoSuchFieldError(ex.getMessage());
            // The new error keeps the original cause as its cause, or the exception itself when it
            // has none.
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        final static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The cast to T is erased, so any throwable, checked or not, leaves unchanged. The
            // RuntimeException return type lets callers write throw pass(t).
            throw (T) t;
        }

    }

}

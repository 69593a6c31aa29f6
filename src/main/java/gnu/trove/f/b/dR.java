/*
 * Walks a dO map and yields only the float stored in map.b at the slot index c inherited from J.
 * Unlike a separate step-then-read pair, a() runs J's b() and then reads, so each call advances
 * before returning a value. remove() checks the counter b against an int obtained through a lazily
 * linked call site, runs three further call sites with the last one guaranteed by finally, then
 * decrements b. Call sites are linked once and cached, failures included, in CallSiteLinker.cells.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.H;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Keeps just the map; c, b and the object a passed to the call sites are inherited from J.
 */
class dR extends J
    implements H {
    /**
     * Source of the float array b read at slot c.
     */
    final dO map;

    /**
     * Only hash, typed ab here, reaches J's constructor; map is stored for direct array reads.
     */
    dR(final dO map,
       final ab hash) {
        super(hash);
        this.map = map;
    }

    @Override
    public float a() {
        // Runs J's step first, so the float returned belongs to slot c as b() leaves it, not as it
        // was on entry.
        b();
        return map.b[c];
    }

    @Override
    public void remove() {
        // If b differs from site$0's int for a, ConcurrentModificationException is thrown and
        // nothing is changed.
        if (b != site$0(a)) {
            throw new ConcurrentModificationException();
        }

        // Order is fixed: site$1(a), then site$2(map, c); site$3(a, false) follows in finally
        // whether or not those succeed.
        try {
            site$1(a);
            site$2(map, c);
        } finally {
            site$3(a, false);
        }

        // Skipped when a removal step throws, so b drops by one only after a completed removal.
        b--;
    }


    // Decodes the encoded owner, name and descriptor in str and links a constant call site to that method.
    private static Object bootstrapCallSite(final MethodHandles.Lookup caller, final String dynMethodName, final MethodType dynMethodType,
                                            final String str) {
        // s becomes 2 as soon as the loop is entered, limiting it to one pass; c0 to c3 carry the
        // keystream across chars.
        int l, i = 0, s = 0, c0 = 0, c1 = 0, c2 = 0, c3 = 0;

        Exception exception = null;
        // Any exception inside is caught and kept, the loop ends, and a BootstrapMethodError
        // without cause is thrown.
        while (s == 0) {
            try {
                s = 2;
                // The key is four ints built from char pairs of dynMethodName, high char shifted
                // left 16; fewer than eight chars makes this throw.
                int k[] = new int[4];
                char[] cmh = dynMethodName.toCharArray();
                k[0] = cmh[1] << 16 | cmh[0];
                k[1] = cmh[3] << 16 | cmh[2];
                k[2] = cmh[5] << 16 | cmh[4];
                k[3] = cmh[7] << 16 | cmh[6];

                char[] ia = str.toCharArray();

                l = ia.length;
                // The mixing block runs at i = 0, 8, 16 and so on, giving each group of eight
                // chars fresh state.
                for (; i < l; ++i) {
                    if (i % 8 == 0) {
                        for (int n = 0; n <= 47; ++n) {
                            c1 += c0 + ((c0 << 6) ^ (c0 >> 8)) + (k[n%4] + n);
                            c0 += c1 + ((c1 << 6) ^ (c1 >> 8)) + (k[n%4] + n);
                            c3 += c2 + ((c2 << 6) ^ (c2 >> 8)) + (k[n%4] + n);
                            c2 += c3 + ((c3 << 6) ^ (c3 >> 8)) + (k[n%4] + n);
                        }
                    }
                    // Positions 0 and 4 use c0's upper half, 1 and 5 c1, 2 and 6 c2's upper half,
                    // 3 and 7 c3; only the low 16 bits of each reach the char.
                    switch (i % 8) {
                        case 0: ia[i] ^= c0 >> 16; break;
                        case 1: ia[i] ^= c1; break;
                        case 2: ia[i] ^= c2 >> 16; break;
                        case 3: ia[i] ^= c3; break;
                        case 4: ia[i] ^= c0 >> 16; break;
                        case 5: ia[i] ^= c1; break;
                        case 6: ia[i] ^= c2 >> 16; break;
                        case 7: ia[i] ^= c3; break;
                    }
                }
                // ia[1] gives the owner name length starting at index 2; the method name length is
                // the char right after it, the method name follows, and the rest is the
                // descriptor.
                Class<?> cl = Class.forName(new String(ia, 2, ia[1]));
                MethodHandle mh;
                // '\270' as the first char routes to findStatic; all other values use findVirtual.
                switch (ia[0]) {
                    default:
                        mh = caller.findVirtual(cl, new String(ia, ia[1] + 3, ia[ia[1] + 2]), MethodType.fromMethodDescriptorString(new String(ia, ia[1] + ia[ia[1] + 2] + 3, ia.length - (ia[1] + ia[ia[1] + 2] + 3)), dR.class.getClassLoader()));
                        break;
                    case '\270':
                        mh = caller.findStatic(cl, new String(ia, ia[1] + 3, ia[ia[1] + 2]), MethodType.fromMethodDescriptorString(new String(ia, ia[1] + ia[ia[1] + 2] + 3, ia.length - (ia[1] + ia[ia[1] + 2] + 3)), dR.class.getClassLoader()));
                }
                // The handle is cast to the call's own type, so a mismatch raises here and ends in
                // BootstrapMethodError.
                return new ConstantCallSite(mh.asType(dynMethodType));
            } catch (Exception e) {
                exception = e;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Caches one link outcome per cell, holding either the linked object or the LinkageError,
     * never needing both.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
            // Only the first store into a null cell sticks; losers of a race discard their result
            // and use the stored one.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the value or rethrows the stored error, so a failed link fails the same way
         * every time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap's result must be a CallSite whose target type equals args[2], otherwise
         * ClassCastException or WrongMethodTypeException is thrown and then wrapped as
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) cs).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // Rejects a bootstrap with fewer than two parameters or one whose first is not a
                // Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is handed back directly; otherwise the error kind
         * follows the exception type and the message is kept.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the deepest known cause: the original's cause if set, else the original.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * Rethrows t unchecked and unwrapped; the declared return is never produced and only lets
         * callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Resolves a static method on dR matching type$0 once into cell 1, caching a converted failure
     * instead when the lookup throws.
     */
    private static MethodHandle handle$0() {
        CallSiteLinker csl = CallSiteLinker.cells.get(1);
        if (csl == null) {
            try {
                csl = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(dR.class, "", type$0()), null);
            } catch (final ReflectiveOperationException e) {
                csl = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (final LinkageError e) {
                csl = CallSiteLinker.keep(1, null, (LinkageError) e);
            }
        }
        return (MethodHandle) csl.get();
    }
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    /**
     * Cell 0, type$1: takes a and returns the int that remove compares with b; the int cast
     * matches the linked type so invokeExact accepts it.
     */
    private static int site$0(final Object a0) {
        CallSiteLinker csl = CallSiteLinker.cells.get(0);
        if (csl == null) {
            try {
                csl = CallSiteLinker.keep(0, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (final LinkageError e) {
                csl = CallSiteLinker.keep(0, null, (LinkageError) e);
            }
        }
        try {
            return (int) ((CallSite) csl.get()).getTarget().invokeExact(a0);
        } catch (final Throwable t) {
            throw CallSiteLinker.<RuntimeException> pass(t);
        }
    }
    private static MethodType type$1() {
        return MethodType.methodType(int.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 2, type$2: first removal step, called with a.
     */
    private static void site$1(final Object a0) {
        CallSiteLinker csl = CallSiteLinker.cells.get(2);
        if (csl == null) {
            try {
                csl = CallSiteLinker.keep(2, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (final LinkageError e) {
                csl = CallSiteLinker.keep(2, null, (LinkageError) e);
            }
        }
        try {
            ((CallSite) csl.get()).getTarget().invokeExact(a0);
        } catch (final Throwable t) {
            throw CallSiteLinker.<RuntimeException> pass(t);
        }
    }
    private static MethodType type$2() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 3, type$3: second step, given map and slot c.
     */
    private static void site$2(final Object a0, final int a1) {
        CallSiteLinker csl = CallSiteLinker.cells.get(3);
        if (csl == null) {
            try {
                csl = CallSiteLinker.keep(3, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (final LinkageError e) {
                csl = CallSiteLinker.keep(3, null, (LinkageError) e);
            }
        }
        try {
            ((CallSite) csl.get()).getTarget().invokeExact(a0, a1);
        } catch (final Throwable t) {
            throw CallSiteLinker.<RuntimeException> pass(t);
        }
    }
    private static MethodType type$3() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, int.class });
    }

    /**
     * Cell 4, type$4: run in remove's finally block with false.
     */
    private static void site$3(final Object a0, final boolean a1) {
        CallSiteLinker csl = CallSiteLinker.cells.get(4);
        if (csl == null) {
            try {
                csl = CallSiteLinker.keep(4, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError e) {
                csl = CallSiteLinker.keep(4, null, (LinkageError) e);
            }
        }
        try {
            ((CallSite) csl.get()).getTarget().invokeExact(a0, a1);
        } catch (final Throwable t) {
            throw CallSiteLinker.<RuntimeException> pass(t);
        }
    }
    private static MethodType type$4() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, boolean.class });
    }

}

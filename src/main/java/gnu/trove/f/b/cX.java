/*
 * Serves as a TDoubleIterator over the doubles stored in d.b: next() and a() both read d.b at the
 * inherited index c after calling the inherited b(). remove() guards mutation by comparing the
 * inherited counter b with an int produced for the inherited a, and throws
 * ConcurrentModificationException when they differ. It then runs two linked mutating calls and a
 * closing call in finally, and only afterwards decrements b. Each linked call is bootstrapped on
 * first use through a single handle, and the resulting CallSite or LinkageError is cached in one
 * atomic array so that later calls reuse it.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class cX extends gnu.trove.c.a.J implements gnu.trove.d.y, gnu.trove.iterator.TDoubleIterator {
    /**
     * The map whose d.b array supplies every returned double and which remove() hands to its
     * index-based linked call.
     */
    final gnu.trove.f.b.cU d;

    /**
     * The superclass receives _map, an ab, while map goes into d; all reads and removals here use
     * d.
     */
    public cX(gnu.trove.f.b.cU map, gnu.trove.c.a.ab _map) {
        super(_map);
        this.d = map;
    }

    /**
     * Delegates to a(), so the two methods return the same value and advance the same way.
     */
    @Override
    public double next() {
        return a();
    }

    /**
     * b() runs before the read, so the value comes from d.b at whatever c holds after that call;
     * an out-of-range c throws from the array access.
     */
    @Override
    public double a() {
        b();
        return d.b[c];
    }

    /**
     * No state changes if b differs from the int linked for a. The closing site$3(a, false) runs
     * even when site$1 or site$2 throws, but b-- only follows a fully successful removal.
     */
    @Override
    public void remove() {
        if (b != site$0(a)) {
            throw new ConcurrentModificationException();
        }
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }
        b--;
    }

    // Decodes a member reference from the masked string and binds it as a constant call site
    private static Object BN(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType mt, java.lang.String val) {
        int round = 0;
        boolean complete = false;
        Exception fail = null;
        Object hn = null;
        do {
            try {
                // Marks the loop as done up front, so an exception plus continue exits the
                // do-while at once and reaches the BootstrapMethodError throw instead of looping.
                complete = true;
                int k0 = 0;
                int k1 = 0;
                int k2 = 0;
                int k3 = 0;
                int[] k = new int[4];
                char[] ca = name.toCharArray();
                // Each key word combines two consecutive chars of name, the odd-indexed one
                // shifted into the high 16 bits; e.g. 0x0010 and 0x0020 yield 0x00200010. This
                // needs eight chars of name.
                k[0] = ((int) ca[1]) << 16 | (int) ca[0];
                k[1] = ((int) ca[3]) << 16 | (int) ca[2];
                k[2] = ((int) ca[5]) << 16 | (int) ca[4];
                k[3] = ((int) ca[7]) << 16 | (int) ca[6];
                char[] ra = val.toCharArray();
                int limit = ra.length;
                for (int i = 0; i < limit; i += 1) {
                    // Advance the key state every eight chars
                    if (i % 8 == 0) {
                        // Runs forty-eight rounds at the start of each eight-char block. Since k0
                        // to k3 carry over, the fourth block's mask reflects four rounds of
                        // forty-eight mixes, and all additions wrap on int overflow.
                        for (round = 0; round <= 47; round += 1) {
                            k1 += k0 + ((k0 << 6) ^ (k0 >> 8)) + (k[round % 4] + round);
                            k0 += k1 + ((k1 << 6) ^ (k1 >> 8)) + (k[round % 4] + round);
                            k3 += k2 + ((k2 << 6) ^ (k2 >> 8)) + (k[round % 4] + round);
                            k2 += k3 + ((k3 << 6) ^ (k3 >> 8)) + (k[round % 4] + round);
                        }
                    }
                    // Decipher
                    switch (i % 8) {
                        // Each case takes 16 bits of one running word, the high half via >> 16 or
                        // the low half via the char cast; slots 4 to 7 repeat the word choice of
                        // slots 0 to 3.
                        case 0:
                            ra[i] ^= (char) (k0 >> 16);
                            break;
                        case 1:
                            ra[i] ^= (char) k1;
                            break;
                        case 2:
                            ra[i] ^= (char) (k2 >> 16);
                            break;
                        case 3:
                            ra[i] ^= (char) k3;
                            break;
                        case 4:
                            ra[i] ^= (char) (k0 >> 16);
                            break;
                        case 5:
                            ra[i] ^= (char) k1;
                            break;
                        case 6:
                            ra[i] ^= (char) (k2 >> 16);
                            break;
                        case 7:
                            ra[i] ^= (char) k3;
                            break;
                    }
                }
                // The class name spans ra[1] chars from index 2. The member-name length follows at
                // index ra[1] + 2 and the member name at ra[1] + 3; e.g. ra[1] = 4 puts the name
                // length at ra[6] and the name from index 7 onward.
                Class<?> declaring = Class.forName(new String(ra, 2, ra[1]));
                switch (ra[0]) {
                    case '\u00b8':
                        // The descriptor starts right after the member name, at ra[1] + nameLength
                        // + 3; e.g. 4 + 2 + 3 = 9, and it runs to the end of ra.
                        hn = lookup.findStatic(declaring, new String(ra, ra[1] + 3, ra[ra[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(ra, ra[1] + ra[ra[1] + 2] + 3, ra.length - (ra[1] + ra[ra[1] + 2] + 3)), cX.class.getClassLoader()));
                        break;
                    default:
                        hn = lookup.findVirtual(declaring, new String(ra, ra[1] + 3, ra[ra[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(ra, ra[1] + ra[ra[1] + 2] + 3, ra.length - (ra[1] + ra[ra[1] + 2] + 3)), cX.class.getClassLoader()));
                }
                // Converts the resolved handle to the exact type mt that the caller asked for; a
                // failed conversion is an Exception and takes the catch path.
                hn = ((MethodHandle) hn).asType(mt);
            } catch (Exception ex) {
                fail = ex;
                continue;
            }
            // Returning from inside the try is the only successful exit; the target can no longer
            // change once it is wrapped in a ConstantCallSite.
            return new ConstantCallSite(((MethodHandle) hn));
        } while (!complete);
        throw new BootstrapMethodError();
    }

    /**
     * Linkage bridge
     */
    private static final class Linkage$ {
        /**
         * Five cells, indexed 0 to 4: the four call sites use 0, 2, 3 and 4, and the shared
         * bootstrap handle uses 1.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object _value, LinkageError _error) {
            value = _value;
            error = _error;
        }

        /**
         * Publishes the outcome only if the cell is still empty, then rereads the cell, so
         * concurrent linkers converge on the single stored instance.
         */
        static Linkage$ keep(int _index, Object _value, LinkageError _error) {
            Linkage$.cells.compareAndSet(_index, null, new Linkage$(_value, _error));
            return Linkage$.cells.get(_index);
        }

        /**
         * A stored error wins over the value, so a failed link keeps throwing the same
         * LinkageError rather than returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Invokes the bootstrap and checks that the result is a CallSite with exactly the
         * requested target type in args[2]. Errors escape unchanged, and any other Throwable
         * becomes the cause of a BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle hn, Object... args) {
            try {
                Object site = hn.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                } else if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Rejects handles with fewer than two parameters or a non-Lookup first parameter. The
         * result is routed through identity of the class in args[2], so it must convert to that
         * class.
         */
        static Object constant(java.lang.invoke.MethodHandle hn, Object... args) {
            try {
                if (!(hn.type().parameterCount() >= 2) || (hn.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity(((Class<?>) args[2])).invoke(hn.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Keeps a LinkageError cause unchanged and otherwise picks the error matching the
         * exception kind, falling back to IncompatibleClassChangeError; the new error's cause is
         * the original cause if present, or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
            le = (ex instanceof IllegalAccessException) ? new IllegalAccessError(ex.getMessage()) : le;
            le = (ex instanceof NoSuchMethodException) ? new NoSuchMethodError(ex.getMessage()) : le;
            le = (ex instanceof NoSuchFieldException) ? new NoSuchFieldError(ex.getMessage()) : le;
            le.initCause((ex.getCause() == null) ? ex : ex.getCause());

            return le;
        }

        /**
         * The erased cast lets any Throwable, checked ones included, leave a method that declares
         * none; the declared return value is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * On first use, links slot 0 with an (Object)int type and caches the site or the LinkageError;
     * then calls the target on instance with exact types.
     */
    private static int site$0(Object instance) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
                        type$1(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage$.keep(0, null, le);
            }
        }


        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Resolves the bootstrap method once by a static lookup on this class with the type$0
     * signature. A ReflectiveOperationException is turned into a LinkageError and cached, so later
     * calls rethrow it.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(cX.class, "",
                        type$0()), null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(roe));
            } catch (LinkageError le) {
                linkage = Linkage$.keep(1, null, le);
            }
        }


        return ((MethodHandle) linkage.get());
    }

    /**
     * Parameter list (Lookup, String, MethodType, String) returning Object, matching the lookup,
     * name, type and extra string passed by each site call.
     */
    private static MethodType type$0() {
        Class<?> klasses[] = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};

        return MethodType.methodType(Object.class, klasses);
    }

    private static MethodType type$1() {
        Class<?> klasses[] = new Class<?>[]{Object.class};

        return MethodType.methodType(int.class, klasses);
    }

    /**
     * Lazily links slot 2 as an (Object)void site and invokes it on instance; failures stay cached
     * in that slot.
     */
    private static void site$1(Object instance) {
        Linkage$ linkage = Linkage$.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
                        type$2(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage$.keep(2, null, le);
            }
        }


        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        Class<?> klasses[] = new Class<?>[]{Object.class};

        return MethodType.methodType(void.class, klasses);
    }

    /**
     * Lazily links slot 3 as an (Object, int)void site, used by remove() with d and c.
     */
    private static void site$2(Object instance, int _index) {
        Linkage$ linkage = Linkage$.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
                        type$3(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage$.keep(3, null, le);
            }
        }


        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, _index);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$3() {
        Class<?> klasses[] = new Class<?>[]{Object.class, int.class};

        return MethodType.methodType(void.class, klasses);
    }

    /**
     * Lazily links slot 4 as an (Object, boolean)void site, reached from remove()'s finally block
     * with false.
     */
    private static void site$3(Object instance, boolean flag) {
        Linkage$ linkage = Linkage$.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
                        type$4(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage$.keep(4, null, le);
            }
        }


        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, flag);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$4() {
        Class<?> klasses[] = new Class<?>[]{Object.class, boolean.class};

        return MethodType.methodType(void.class, klasses);
    }
}

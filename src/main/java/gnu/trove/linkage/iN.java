/*
 * Feeds key and long-value pairs into the shared StringBuilder a, one pair per call of a(Object,
 * long), which returns true every time. Field c tells whether a pair has already been handled, so
 * only calls after the first pass a separator value through site$0 before the pair. Each
 * StringBuilder-returning call goes through a private site method that links on first use:
 * handle$0 supplies a bootstrap handle, Linkage$.site runs it and checks the call-site type, and
 * the result or the LinkageError is stored once in a slot of Linkage$.cells. tw resolves a static
 * or virtual method from an encoded string and returns it as a ConstantCallSite of the requested
 * type.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.iL;
import gnu.trove.g.ah;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class iN implements ah {

    // true until the first entry has been written
    private boolean c;
    /**
     * Builder passed in by the caller; the call-site chain in a(Object, long) receives it first
     * and nothing here clears it, so output builds up across calls.
     */
    final StringBuilder a;
    final iL b;

    public iN(final iL b, final StringBuilder a) {
        super();
        this.b = b;
        this.a = a;
        // Set true so the first a(Object, long) call skips the separator step.
        this.c = true;
    }

    @Override
    public boolean a(final Object key, final long value) {
        // The first call only flips the flag; every later call sends this.a and the value from
        // bX$dz.y through site$0 before the pair, so separators fall between pairs and never
        // before the first.
        if (this.c) {
            this.c = false;
        } else {
            site$0(this.a, bX$dz.y(""));
        }
        // The innermost call runs first: site$3 gets the builder and key, its StringBuilder result
        // goes to site$2 with another bX$dz.y value, and that result goes to site$1 with the long,
        // so each site method must return the builder for the next call to receive.
        site$1(site$2(site$3(this.a, key), bX$dz.y("")), value);
        // Always true, so a caller that stops on false never stops because of this method.
        return true;
    }

    /**
     * Decodes the encoded member reference in {@code data} with the key in {@code key}
     * and binds the resolved method to a constant call site.
     */
    private static Object tw(final java.lang.invoke.MethodHandles.Lookup lookup, final String key, final java.lang.invoke.MethodType type, final String data) {
        // state starts at 0 so the body runs, and it is set to 2 at the top of the try; if any
        // step throws, continue re-tests the condition, the loop ends and a BootstrapMethodError
        // is thrown instead of retrying.
        int state = 0;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] seeds = new int[4];
                // key must hold at least eight chars; each seed packs two chars, the odd index in
                // the high 16 bits and the even one in the low, and a shorter key throws
                // ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
                char[] keyChars = key.toCharArray();
                seeds[0] = (keyChars[1] << 16 | keyChars[0]);
                seeds[1] = (keyChars[3] << 16 | keyChars[2]);
                seeds[2] = (keyChars[5] << 16 | keyChars[4]);
                seeds[3] = (keyChars[7] << 16 | keyChars[6]);
                char[] chars = data.toCharArray();
                int length = chars.length;
                // Before chars 0, 8, 16 and so on, the four accumulators get 48 more mixing
                // rounds, continuing from their previous values rather than restarting, so the
                // values applied to each block of eight depend on all earlier blocks.
                for (int i = 0; i < length; ++i) {
                    if ((i % 8) == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (seeds[(round % 4)] + round);
                            mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (seeds[(round % 4)] + round);
                            mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (seeds[(round % 4)] + round);
                            mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (seeds[(round % 4)] + round);
                        }
                    }
                    // Within a block, positions 0 and 4 use the high 16 bits of mixA, 1 and 5 the
                    // low 16 bits of mixB, 2 and 6 the high bits of mixC, 3 and 7 the low bits of
                    // mixD, since the char cast keeps only the low 16 bits of each XOR.
                    switch (i % 8) {
                    case 0:
                        chars[i] = (char) (mixA >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (mixB ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (mixC >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (mixD ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (mixA >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (mixB ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (mixC >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (mixD ^ chars[i]);
                        break;
                    default:
                        break;
                    }
                }
                // Decoded layout: chars[1] is the class-name length and the name starts at index
                // 2; with chars[1] = 5 the name fills indices 2 to 6, index 7 holds the
                // method-name length n, the method name starts at 8, and the method descriptor
                // runs from 8 + n to the end.
                Class target = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // chars[0] picks the lookup kind: the one value tested selects findStatic, and any
                // other selects findVirtual, where the receiver becomes the handle's first
                // parameter.
                switch (chars[0]) {
                case '\u00b8':
                    // The descriptor is parsed with this class's loader, so the types it names
                    // must be visible to that loader.
                    found = lookup.findStatic(target, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)), iN.class.getClassLoader()));
                    break;
                default:
                    found = lookup.findVirtual(target, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)), iN.class.getClassLoader()));
                    break;
                }
                // asType adapts the handle to the call site's type; if the types can't be
                // converted it throws, and the catch turns that into BootstrapMethodError.
                handle = found.asType(type);
            } catch (Exception e) {
                continue;
            }
            // The target can't be changed later; the site methods cache this call site, so each is
            // resolved once.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 of Linkage$.cells; on first use it links a site of type type$1 through the bootstrap
     * handle, and a LinkageError is cached in the slot so every later call rethrows it without
     * retrying.
     */
    private static StringBuilder site$0(final Object p0, final Object p1) {
        Linkage$ link = Linkage$.cells.get(0);
        if (link == null) {
            try {
                // Racing threads may each link a site, but keep stores only the first and returns
                // it, so all callers use the same one.
                link = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError ex) {
                link = Linkage$.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the static types here, (Object, Object) returning StringBuilder,
            // to match type$1 exactly, which Linkage$.site checked when linking.
            return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // pass rethrows any throwable, checked or not, unchanged; writing throw lets the
            // compiler see that the method ends here.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by all site methods: a static method of this class
     * with the type from type$0.
     */
    private static MethodHandle handle$0() {
        Linkage$ link = Linkage$.cells.get(1);
        if (link == null) {
            try {
                link = Linkage$.keep(1, MethodHandles.lookup().findStatic(iN.class, "", type$0()), null);
            } catch (ReflectiveOperationException ex) {
                // failure turns the reflective exception into a matching LinkageError so the slot
                // only ever stores LinkageErrors, which get() rethrows.
                link = Linkage$.keep(1, null, Linkage$.failure(ex));
            } catch (LinkageError ex2) {
                link = Linkage$.keep(1, null, ex2);
            }
        }
        return (MethodHandle)link.get();
    }

    /**
     * Bootstrap shape: lookup, name, call-site type and one extra String, returning Object.
     */
    private static MethodType type$0() {
        final Class<?>[] array = new Class[4];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        array[3] = String.class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Type of slots 0, 3 and 4: two Object arguments returning StringBuilder.
     */
    private static MethodType type$1() {
        final Class<?>[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, array);
    }

    /**
     * Slot 2, linked like site$0 but with type$2, so the long is passed without boxing.
     */
    private static StringBuilder site$1(final Object p0, final long p1) {
        Linkage$ link = Linkage$.cells.get(2);
        if (link == null) {
            try {
                link = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                link = Linkage$.keep(2, null, ex);
            }
        }
        try {
            return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Type for site$1: an Object and a primitive long, returning StringBuilder.
     */
    private static MethodType type$2() {
        final Class<?>[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Long.TYPE;
        return MethodType.methodType(StringBuilder.class, array);
    }

    /**
     * Slot 3, linked and cached like site$0 with type$1.
     */
    private static StringBuilder site$2(final Object p0, final Object p1) {
        Linkage$ link = Linkage$.cells.get(3);
        if (link == null) {
            try {
                link = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError ex) {
                link = Linkage$.keep(3, null, ex);
            }
        }
        try {
            return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 4, linked and cached like site$0 with type$1.
     */
    private static StringBuilder site$3(final Object p0, final Object p1) {
        Linkage$ link = Linkage$.cells.get(4);
        if (link == null) {
            try {
                link = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError ex) {
                link = Linkage$.keep(4, null, ex);
            }
        }
        try {
            return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * One immutable cache entry per slot, holding either a linked value or the LinkageError from
     * linking it.
     */
    private static final class Linkage$
    {
        /**
         * The static initializer sizes this to five slots, indices 0 to 4: four site methods plus
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int i, final Object object, final LinkageError error) {
            // compareAndSet writes only into an empty slot, so a first result, success or failure,
            // is never replaced; reading back returns whichever entry won.
            Linkage$.cells.compareAndSet(i, null, new Linkage$(object, error));
            return Linkage$.cells.get(i);
        }

        Object get() {
            // A cached failure is rethrown on every call, the same error object each time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] must be the expected MethodType; the bootstrap's result must be a CallSite whose
         * target type equals it, or the ClassCastException or WrongMethodTypeException is wrapped
         * in BootstrapMethodError, while Errors pass through as they are.
         */
        static Object site(final MethodHandle mh, final Object... args) {
            try {
                final Object site = mh.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle mh, final Object... args) {
            try {
                // The bootstrap handle must take at least two parameters with a Lookup first; its
                // result goes through an identity handle for the class in args[2], which converts
                // it to that class or throws.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(mh.invokeWithArguments(args));
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException t) {
            // A LinkageError cause is returned directly; otherwise the last matching instanceof
            // check decides the subtype, defaulting to IncompatibleClassChangeError, and the cause
            // is set to the original cause, or to t when it has none.
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError)t.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                e = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(t.getMessage());
            }
            e.initCause((t.getCause() == null) ? t : t.getCause());
            return e;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            throw (T) e;
        }

        static {
            cells = new AtomicReferenceArray<Linkage$>(5);
        }
    }
}

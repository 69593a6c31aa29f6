/*
 * Passes each float key and value pair, together with a shared StringBuilder, through call sites
 * linked lazily on first use: the key, then the result of bX$dz.y, then the value, with one more
 * bX$dz.y call before every pair except the first. Method a makes the four calls in that order;
 * site$0 to site$3 each fetch or create their call site in the Linkage$ cells, using the bootstrap
 * handle that handle$0 caches, and cP is that bootstrap, decoding its target from string
 * arguments. The cells are static and shared by every instance; the first-pair flag belongs to
 * each instance.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class dY implements gnu.trove.g.E {
    /**
     * The builder passed as first argument to every call site; it is the object the constructor
     * received.
     */
    final StringBuilder a;
    final dX b;

    /**
     * True until the first pair arrives; it skips the leading site$0 call for that pair only.
     */
    private boolean c;

    dY(dX owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(float key, float value) {
        // For pairs (1, 2) then (3, 4) the calls run site$1(1), site$2, site$3(2), then site$0,
        // site$1(3), site$2, site$3(4).
        if (c) {
            c = false;
        } else {
            site$0(a, bX$dz.y(""));
        }
        site$1(a, key);
        // Between key and value sits a call through its own cell 3, even though its type matches
        // site$0.
        site$2(a, bX$dz.y(""));
        site$3(a, value);
        // The result is true for every pair; failures surface as thrown errors.
        return true;
    }

    // Decodes the target class, member and descriptor from info with a key taken from name, then links to it.
    private static Object cP(MethodHandles.Lookup caller, String name, MethodType type, String info) {
        Exception t = null;
        // The body runs exactly once; a caught exception is kept in t and control reaches the
        // BootstrapMethodError below.
        for (int state = 0; state == 0; state = 1) {
          try {
                int hi1 = 0, lo1 = 0, hi2 = 0, lo2 = 0;
                int[] mask = new int[4];
                char[] c = name.toCharArray();
                // Four key words, each packing two chars of name with the odd-indexed one in the
                // high half; a name shorter than eight chars fails with an index error that ends
                // in BootstrapMethodError.
                for (int i = 0; i < mask.length; i++) mask[i] = (c[i * 2 + 1] << 16) | c[i * 2];
                char[] values = info.toCharArray();
                for (int k = 0; k < values.length; k++) {
                    // Every eight chars, 48 rounds stir the four accumulators with the key words
                    // and round number; int overflow wraps.
                    if (k % 8 == 0) for (int round = 0; round <= 47; round++) {
                        lo1 += hi1 + ((hi1 << 6) ^ (hi1 >> 8)) + (mask[round % 4] + round);
                        hi1 += lo1 + ((lo1 << 6) ^ (lo1 >> 8)) + (mask[round % 4] + round);
                        lo2 += hi2 + ((hi2 << 6) ^ (hi2 >> 8)) + (mask[round % 4] + round);
                        hi2 += lo2 + ((lo2 << 6) ^ (lo2 >> 8)) + (mask[round % 4] + round);
                    }
                    // Each char is XORed with 16 bits of one accumulator: positions 0 and 4 the
                    // high half of hi1, 1 and 5 the low half of lo1 via the char cast, 2 and 6 the
                    // high half of hi2, 3 and 7 the low half of lo2.
                    switch (k % 8) {
                        case 0:
                            values[k] = (char) ((hi1 >> 16) ^ values[k]);
                            break;
                        case 1:
                            values[k] = (char) (lo1 ^ values[k]);
                            break;
                        case 2:
                            values[k] = (char) ((hi2 >> 16) ^ values[k]);
                            break;
                        case 3:
                            values[k] = (char) (lo2 ^ values[k]);
                            break;
                        case 4:
                            values[k] = (char) ((hi1 >> 16) ^ values[k]);
                            break;
                        case 5:
                            values[k] = (char) (lo1 ^ values[k]);
                            break;
                        case 6:
                            values[k] = (char) ((hi2 >> 16) ^ values[k]);
                            break;
                        case 7:
                            values[k] = (char) (lo2 ^ values[k]);
                            break;
                    }
                }
                // Decoded layout: values[1] gives the class name length, starting at index 2; with
                // values[1] = 4 the name spans 2 to 5, the member name length is at 6, and if that
                // is 2 the member name spans 7 to 8 and the descriptor runs from 9 to the end.
                Class<?> owner = Class.forName(new String(values, 2, values[1]));
                MethodHandle mh;
                // The char value 184 picks a static lookup, any other value a virtual one; the
                // descriptor is resolved with this class's loader.
                switch (values[0]) {
                    default:
                        mh = caller.findVirtual(owner, new String(values, values[1] + 3, values[values[1] + 2]), MethodType.fromMethodDescriptorString(new String(values, values[1] + values[values[1] + 2] + 3, values.length - (values[1] + values[values[1] + 2] + 3)), dY.class.getClassLoader()));
                        break;
                    case (char) 184:
                        mh = caller.findStatic(owner, new String(values, values[1] + 3, values[values[1] + 2]), MethodType.fromMethodDescriptorString(new String(values, values[1] + values[values[1] + 2] + 3, values.length - (values[1] + values[values[1] + 2] + 3)), dY.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the requested call site type, and ConstantCallSite
                // keeps that target fixed.
                return new ConstantCallSite(mh.asType(type));
          } catch (Exception e) {
            t = e;
          }
        }
        throw new BootstrapMethodError();
    }

    /**
     * invokeExact needs the static types here to equal type$1 exactly, hence the Object parameters
     * and the cast to StringBuilder.
     */
    private static StringBuilder site$0(Object arg0, Object arg1) {
        Linkage$ linked = Linkage$.cells.get(0);
        // Racing threads may each bootstrap, but keep stores only the first result and all of them
        // use it.
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                // A failure is cached too, so later calls rethrow the same error and never try
                // linking again.
                linked = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Caches in cell 1 a handle to a static method of this class with the bootstrap shape type$0;
     * reflective lookup failures are turned into the matching LinkageError by failure and cached.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(dY.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Bootstrap shape: lookup, name, requested type and an extra string, returning Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /**
     * Cell 2 with type$2, so the float key passes unboxed.
     */
    private static StringBuilder site$1(Object arg0, float arg1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Cell 3 with type$1, the same shape as site$0 but linked separately.
     */
    private static StringBuilder site$2(Object arg0, Object arg1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(3, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Cell 4 with type$2, the float value's own call site.
     */
    private static StringBuilder site$3(Object arg0, float arg1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(4, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(StringBuilder.class, Object.class, float.class);
    }

    // Holds each lazily linked value, or the linkage error it failed with, once per cell.
    private static final class Linkage$ {
        /**
         * One slot per linked value: 1 holds the bootstrap handle, 0, 2, 3 and 4 the call sites of
         * site$0 to site$3; null means not yet linked.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is filled, so the first stored entry wins and is what every
            // caller gets back.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on each access.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap and keeps the result only if it is a CallSite whose target type
         * equals args[2]; Errors propagate unchanged and any other throwable becomes the cause of
         * a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object...args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The bootstrap must have two or more parameters with a Lookup first; its result goes
         * through invoke on the identity handle of class args[2], which casts or unboxes it to
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object...args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already set as the cause is returned directly; otherwise the
            // exception type chooses the error, defaulting to IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            // The cause chain points at the exception's own cause when present, else at the
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        @SuppressWarnings( "unchecked" )
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

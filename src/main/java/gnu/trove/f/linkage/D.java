/*
 * Feeds each (key, float) pair passed to a() through a chain of lazily linked call sites, starting
 * from the stored StringBuilder, where each step returns the builder used by the next. A flag set
 * in the constructor makes the first pair skip the leading site$0 step. Each site is bound on
 * first use: handle$0 finds the static bootstrap, Linkage$.site runs it with that site's type, and
 * Linkage$.keep stores the CallSite or its LinkageError in one of five static atomic cells. The
 * bootstrap Vu decodes a class, member name and descriptor from its encoded argument and returns a
 * ConstantCallSite bound to that member.
 */
package gnu.trove.f.linkage;

import gnu.trove.f.a.B;
import gnu.trove.g.af;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class D implements af {
    /**
     * True until the first call to a(), which clears it, so the site$0 step is skipped once per
     * instance.
     */
    private boolean c;
    /**
     * First argument of site$0 and site$3; the builders those sites return, not this field, feed
     * the later steps.
     */
    final StringBuilder a;
    final B b;

    /**
     * Four 32-bit key words come from the first eight chars of key, each pairing an odd-indexed
     * char in the high half with the even char before it; fewer than eight chars throws in the try
     * and leads to BootstrapMethodError.
     */
    private static Object Vu(MethodHandles.Lookup lookup, String key, MethodType methodType, String encoded) {
        int counter = 0;
        Object result = null;
        int state = 0;
        Exception lastError = null;
        // Setting state to 2 first means one pass at most: on an exception, continue exits the
        // loop to the throw, and on success the return inside ends the method.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] keyWords = new int[4];
                char[] keyChars = key.toCharArray();
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                // derive a keystream from the call-site name and XOR it over the encoded member descriptor
                for (int pos = 0; pos < length; pos++) {
                    // Every eighth position runs 48 more mixing rounds, folding in key word round
                    // % 4 plus round, on accumulators that are never reset between blocks.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (keyWords[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (keyWords[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (keyWords[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Within a block, even slots use the upper 16 bits of mix0 or mix2, odd slots
                    // the lower 16 bits of mix1 or mix3 left by the char cast.
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) (mix0 >> 16 ^ data[pos]);
                            break;
                        case 1:
                            data[pos] = (char) (mix1 ^ data[pos]);
                            break;
                        case 2:
                            data[pos] = (char) (mix2 >> 16 ^ data[pos]);
                            break;
                        case 3:
                            data[pos] = (char) (mix3 ^ data[pos]);
                            break;
                        case 4:
                            data[pos] = (char) (mix0 >> 16 ^ data[pos]);
                            break;
                        case 5:
                            data[pos] = (char) (mix1 ^ data[pos]);
                            break;
                        case 6:
                            data[pos] = (char) (mix2 >> 16 ^ data[pos]);
                            break;
                        case 7:
                            data[pos] = (char) (mix3 ^ data[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // After decoding, data[1] is the owner name length n and data[n+2] the member name
                // length m; e.g. n=4, m=2 reads the owner from 2..5, the name from 7..8 and the
                // descriptor from 9 to the end.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), D.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), D.class.getClassLoader()));
                        break;
                }
                // A handle that cannot be adapted to methodType throws here and ends in
                // BootstrapMethodError.
                handle = found.asType(methodType);
            } catch (Exception ex) {
                lastError = ex;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception cause = lastError;
        throw new BootstrapMethodError();
    }

    @Override
    public boolean a(final Object key, final float value) {
        // E.g. over three calls, the site$0 step runs on the second and third only.
        if (c) {
            c = false;
        } else {
            site$0(a, ab$n.R(""));
        }
        // Runs inside out: site$3 takes the builder and key, site$2 its result and an ab$n.R
        // value, site$1 that result and the float; the last builder is dropped.
        site$1(site$2(site$3(a, key), ab$n.R("")), value);
        return true;
    }

    /**
     * Cell 0. site$2 and site$3 share this (Object, Object)StringBuilder type, but each has its
     * own cell and so its own linked target.
     */
    private static StringBuilder site$0(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // The error is stored so every later call rethrows it through get.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Anything the target throws, checked or not, is rethrown unwrapped.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap, a static method of D whose signature matches type$0 and Vu;
     * lookup failures are turned into a LinkageError before caching.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(D.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 2 links with type$2, so the float is passed as a primitive and invokeExact matches
     * without boxing.
     */
    private static StringBuilder site$1(Object p0, float p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, float.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 3, linked on its first call.
     */
    private static StringBuilder site$2(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 4, the first link of the chain in a().
     */
    private static StringBuilder site$3(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Leaves c true so the first a() call skips the site$0 step.
     */
    D(final B owner, final StringBuilder builder) {
        super();
        this.b = owner;
        this.a = builder;
        c = true;
    }

    private static final class Linkage$ {
        /**
         * Five slots: 0, 2, 3 and 4 for the call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compareAndSet keeps whichever holder arrives first, and the following get returns
         * it, so racing threads end up with the same one.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every read, never cleared.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The made site must be a CallSite whose target type equals arguments[2], the type passed
         * by the caller; non-Error throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Throws BootstrapMethodError unless the bootstrap takes a Lookup first and has at least
         * two parameters; its result is converted to the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise the last matching check sets the
         * error type, and the cause is the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Erasure makes the cast to T unchecked, so the Throwable escapes without a throws clause;
         * the declared return exists only for throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Writes double values one after another into a `StringBuilder` given at construction. Before
 * every value except the first, it puts the result of `bX$dz.y`. `a(double)` appends through two
 * call sites: `site$0` for that separator and `site$1` for the value. Each is linked on first use
 * by running `cH` through `handle$0`, then cached in `Linkage$.cells`. The flag `c` is the only
 * state that changes. It starts true and turns false on the first call, so values fed later into
 * the same instance always get the separator first.
 */
package gnu.trove.f.b;

import gnu.trove.g.z;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class cq implements z {
    /**
     * True until the first call to `a(double)`, which clears it without writing a separator.
     */
    private boolean c;
    /**
     * The builder every call writes to, held by reference, so whatever it already held stays in
     * front of the values.
     */
    final StringBuilder a;
    final cp b;

    /**
     * `c` starts true here, so the first value of this instance is written without a leading
     * separator.
     */
    cq(cp owner, StringBuilder builder) {
        b = owner;
        a = builder;
        c = true;
    }

    @Override
    public boolean a(double value) {
        // Only the first call skips the separator: for values x, y, z the builder receives x,
        // separator, y, separator, z. The method returns true on every call.
        if (c) {
            c = false;
        } else {
            site$0(a, bX$dz.y(""));
        }
        // The value is appended whether or not a separator went before it.
        site$1(a, value);
        return true;
    }

    // Decodes the descriptor passed in info with a key taken from name and links a constant call site to that method.
    private static Object cH(MethodHandles.Lookup caller,
                             String name,
                             MethodType type,
                             String info) {
        int pass = 0;
        Object site = null;
        int state = 0;
        Exception thrown = null;
        // `state` becomes 2 as soon as the try block starts, so a caught `Exception` ends the loop
        // after one pass.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int k0 = 0;
                int k1 = 0;
                int k2 = 0;
                int k3 = 0;
                int[] keys = new int[4];
                char[] nameChars = name.toCharArray();
                // Two chars of `name` per key int, with the odd-index char in the high half; chars
                // 0x61 and 0x62 give 0x00620061. With fewer than eight chars the indexing throws
                // and linking fails.
                keys[0] = (nameChars[1] << 16) | (nameChars[0]);
                keys[1] = (nameChars[3] << 16) | (nameChars[2]);
                keys[2] = (nameChars[5] << 16) | (nameChars[4]);
                keys[3] = (nameChars[7] << 16) | (nameChars[6]);
                char[] data = info.toCharArray();
                int length = data.length;
                // Every char of `info` is XORed in place with 16 bits of `k0`..`k3`, giving the
                // same result for the same inputs each time.
                for (int iteration = 0; iteration < length; iteration++) {
                    // A fresh 48-round mix runs at every eighth position, before chars 0, 8, 16
                    // and so on are decoded.
                    if (iteration % 8 == 0) {
                        for (int counter = 0; counter <= 47; counter++) {
                            // The four key ints are reused in turn, twelve times each; int
                            // overflow wraps without error.
                            k1 += (k0 + ((k0 << 6) ^ (k0 >> 8)) + (keys[(counter % 4)] + counter));
                            k0 += (k1 + ((k1 << 6) ^ (k1 >> 8)) + (keys[(counter % 4)] + counter));
                            k3 += (k2 + ((k2 << 6) ^ (k2 >> 8)) + (keys[(counter % 4)] + counter));
                            k2 += (k3 + ((k3 << 6) ^ (k3 >> 8)) + (keys[(counter % 4)] + counter));
                        }
                    }
                    // `^=` narrows to char, keeping 16 bits: the high halves of `k0` and `k2`
                    // after `>> 16`, the low halves of `k1` and `k3`. Positions i and i+4 share a
                    // state word.
                    switch (iteration % 8) {
                        case 0:
                            data[iteration] ^= (k0 >> 16);
                            break;
                        case 1:
                            data[iteration] ^= k1;
                            break;
                        case 2:
                            data[iteration] ^= (k2 >> 16);
                            break;
                        case 3:
                            data[iteration] ^= k3;
                            break;
                        case 4:
                            data[iteration] ^= (k0 >> 16);
                            break;
                        case 5:
                            data[iteration] ^= k1;
                            break;
                        case 6:
                            data[iteration] ^= (k2 >> 16);
                            break;
                        case 7:
                            data[iteration] ^= k3;
                            break;
                        default:
                            break;
                    }
                }
                // `data[1]` = n gives the owner name at 2..n+1, `data[n+2]` = m gives the member
                // name from n+3, and the descriptor follows from n+m+3. For n=4, m=2: owner 2..5,
                // m at 6, name 7..8, descriptor from 9.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                // 184 gives a static lookup; any other first char gives a virtual lookup, whose
                // handle adds the receiver as its first parameter.
                switch (data[0]) {
                    case 184:
                        target = caller.findStatic(owner,
                                new String(data, (data[1]) + 3, data[(data[1]) + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data, ((data[1]) + data[(data[1]) + 2]) + 3, data.length - ((data[1]) + data[(data[1]) + 2] + 3)),
                                        cq.class.getClassLoader()));
                        break;
                    default:
                        target = caller.findVirtual(owner,
                                new String(data, (data[1]) + 3, data[(data[1]) + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data, ((data[1]) + data[(data[1]) + 2]) + 3, data.length - ((data[1]) + data[(data[1]) + 2] + 3)),
                                        cq.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the requested call-site type; a mismatch throws and is
                // caught just below.
                handle = target.asType(type);
            } catch (Exception e) {
                thrown = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = thrown;
        // Only caught `Exception`s lead here; Errors thrown while linking propagate as they are.
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 links, on first use, a call taking two `Object`s and returning a `StringBuilder`; a
     * `LinkageError` is cached so later calls fail the same way.
     */
    private static StringBuilder site$0(Object receiver, Object argument) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The `(Object, Object)StringBuilder` type was checked against `type$1` when the site
            // was linked, which `invokeExact` requires.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 holds the shared bootstrap handle; reflective failures are converted by
                // `Linkage$.failure` and cached.
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(cq.class, "", type$0()), null);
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
     * Cell 2: the same pattern for a call taking an `Object` and a double.
     */
    private static StringBuilder site$1(Object receiver, double argument) {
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
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, double.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Each record is final once stored: either a linked value or the error that linking raised.
     */
    private static final class Linkage$ {
        /**
         * Three slots, matching cell indexes 0 to 2 above.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first record written into a slot survives; racing threads all return that one.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * A result that is not a `CallSite`, or whose target type differs from `arguments[2]`, is
         * rejected before it is cached.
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
         * Uses an existing `LinkageError` cause if there is one; otherwise the last matching
         * `instanceof` test picks the error type, and the cause is set to the original cause or
         * the exception.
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
         * The erased cast lets checked exceptions leave unwrapped; the declared return type exists
         * only so callers can write `throw`.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

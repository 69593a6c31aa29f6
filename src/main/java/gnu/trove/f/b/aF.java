/*
 * Appends each char key and char value passed to a(char, char) onto a shared StringBuilder, adding
 * a value from bX$dz.y before every pair except the first and another between key and value. Every
 * append goes through one of four site$ helpers. Each helper links a call site once per slot using
 * the bootstrap handle from handle$0, whose type$0 signature matches yL, caches it in
 * Linkage$.cells, and then invokes its target. yL rebuilds a class name, a method name and a
 * descriptor from two strings and binds the matching static or virtual method. Linkage failures
 * are cached too, so later calls on a failed slot throw the same error again.
 */
package gnu.trove.f.b;

import gnu.trove.g.k;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class aF implements k {
    /**
     * Kept from the constructor. Nothing in this class reads it after that.
     */
    final aE b;
    /**
     * Output buffer shared with the caller. Every pair is appended to it in place.
     */
    final StringBuilder a;

    aF(
            aE map,
            StringBuilder builder) {
        this.b = map;
        this.a = builder;
        // Marks the next pair as the first, so no separator goes in front of it.
        c = true;
    }

    /**
     * True only until the first call to a. After that every pair gets a leading separator.
     */
    private boolean c;

    /**
     * Handles one entry. Returning true lets the caller go on to the next pair.
     */
    @Override
    public boolean a(char key, char value) {
        if (c) {
            c = false;
        } else {
            // Skipped only for the first pair, so separators fall between pairs and never before
            // the first one.
            aF.site$0(a, bX$dz.y(""));
        }
        // Passes the char itself to a (Object, char) site, not a boxed value.
        aF.site$1(a, key);
        aF.site$2(a, bX$dz.y(""));
        aF.site$3(a, value);
        return true;
    }

    /**
     * Works as a bootstrap. It turns an encoded string into a ConstantCallSite bound to the named
     * method, adapted to the requested call type.
     */
    private static Object yL(
            MethodHandles.Lookup lookup,
            String spare,
            MethodType type,
            String data0
    ) {
        int state = 0;
        Exception lastError = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                // state is set to 2 before any work. If an exception hits continue, the loop test
                // fails, so there is exactly one attempt, and any failure ends in
                // BootstrapMethodError.
                state = 2;
                int w0 = 0;
                int w1 = 0;
                int w2 = 0;
                int w3 = 0;
                int[] key = new int[4];
                // The key takes two chars per int from the first eight chars of spare, high char
                // second. A shorter string throws ArrayIndexOutOfBoundsException, which ends in
                // BootstrapMethodError.
                char[] keyChars = spare.toCharArray();
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] data = data0.toCharArray();
                int len$ = data.length;
                for (int pos = 0; pos < len$; pos += 1) {
                    // Every eight chars, the four words run 48 more mixing rounds. The state
                    // carries over between blocks, so each block gets fresh values that depend on
                    // all earlier rounds.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round += 1) {
                            w1 += w0 + (((w0 << 6) ^ (w0 >> 8)) + (key[round % 4] + round));
                            w0 += w1 + (((w1 << 6) ^ (w1 >> 8)) + (key[round % 4] + round));
                            w3 += w2 + (((w2 << 6) ^ (w2 >> 8)) + (key[round % 4] + round));
                            w2 += w3 + (((w3 << 6) ^ (w3 >> 8)) + (key[round % 4] + round));
                        }
                    }
                    // Even positions XOR with the high 16 bits of w0 or w2. Odd positions XOR with
                    // the low 16 bits of w1 or w3, which the char cast keeps.
                    switch (pos % 8) {
                        case 0: {
                            data[pos] = (char) (((w0 >> 16) ^ (((int) data[pos]))));
                            break;
                        }
                        case 1: {
                            data[pos] = (char) (w1 ^ (((int) data[pos])));
                            break;
                        }
                        case 2: {
                            data[pos] = (char) (((w2 >> 16) ^ (((int) data[pos]))));
                            break;
                        }
                        case 3: {
                            data[pos] = (char) (w3 ^ (((int) data[pos])));
                            break;
                        }
                        case 4: {
                            data[pos] = (char) (((w0 >> 16) ^ (((int) data[pos]))));
                            break;
                        }
                        case 5: {
                            data[pos] = (char) (w1 ^ (((int) data[pos])));
                            break;
                        }
                        case 6: {
                            data[pos] = (char) (((w2 >> 16) ^ (((int) data[pos]))));
                            break;
                        }
                        case 7: {
                            data[pos] = (char) (w3 ^ (((int) data[pos])));
                            break;
                        }
                        default:
                            break;
                    }
                }
                // The decoded layout is: data[1] is the class name length, and the name starts at
                // index 2. For example, if data[1] is 5, the name is chars 2 to 6, index 7 holds
                // the method name length, the name starts at index 8, and the rest is the
                // descriptor.
                java.lang.Class owner = java.lang.Class.forName(new String(data, 2, (((int) data[1]))));
                // The first decoded char chooses findStatic for this one value and findVirtual for
                // any other.
                if (data[0] == 184) {
                    MethodHandle m = lookup.findStatic(owner, new String(data, (((int) data[1])) + 3, (((int) data[(((int) data[1])) + 2]))), MethodType.fromMethodDescriptorString(new String(data, (((int) data[1])) + (((int) data[(((int) data[1])) + 2])) + 3, data.length - ((((int) data[1])) + (((int) data[(((int) data[1])) + 2])) + 3)), aF.class.getClassLoader()));
                    // asType adapts the found method to the call type the site was asked for, and
                    // throws if the two cannot be converted.
                    handle = m.asType(type);
                } else {
                    MethodHandle m = lookup.findVirtual(owner, new String(data, (((int) data[1])) + 3, (((int) data[(((int) data[1])) + 2]))), MethodType.fromMethodDescriptorString(new String(data, (((int) data[1])) + (((int) data[(((int) data[1])) + 2])) + 3, data.length - ((((int) data[1])) + (((int) data[(((int) data[1])) + 2])) + 3)), aF.class.getClassLoader()));
                    handle = m.asType(type);
                }
            } catch (Exception e1) {
                lastError = e1;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception failure = lastError;
        throw new BootstrapMethodError();
    }

    @SuppressWarnings({"unchecked", "unused"})
    private static final class Linkage$ {
        // One slot per linked item: slots 0, 2, 3 and 4 hold call sites, and slot 1 holds the
        // bootstrap handle.
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(5);

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        final Object value;
        final LinkageError error;

        static Linkage$ keep(
                int cell,
                Object value,
                LinkageError error) {
            // compareAndSet keeps only the first result stored in a slot. Racing threads all read
            // back the same winner, even if they computed results of their own.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every use of that slot.
            if (error != null) throw error;
            return value;
        }

        static Object site(
                MethodHandle bootstrap,
                Object... arguments
        ) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the MethodType passed by the caller. The target must match it
                // exactly, or the later invokeExact would fail.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(
                MethodHandle bootstrap,
                Object... arguments
        ) {
            try {
                // Only accepts a bootstrap whose first parameter is a Lookup and that takes at
                // least two parameters.
                if (
                        bootstrap.type().parameterCount() < 2 ||
                                bootstrap.type().parameterType(0) != MethodHandles.Lookup.class
                ) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] casts the bootstrap result to
                // that class.
                return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        // A LinkageError cause is returned as it is. Otherwise the later instanceof checks
        // override the default IncompatibleClassChangeError, so the most specific match wins.
        static LinkageError failure(java.lang.ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (((LinkageError) thrown.getCause()));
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

        // The unchecked cast to T erases to Throwable, so checked exceptions are thrown again
        // unwrapped. The RuntimeException return type only lets callers write throw.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (((T) thrown));
        }
    }

    private static StringBuilder site$0(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Arguments follow the bootstrap order: lookup, name, call type, encoded data.
                // type$1 must match the invokeExact shape below.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error); // remember failure for each failing site
            }
        }
        try {
            // invokeExact needs the declared (Object, Object) StringBuilder shape. Changing the
            // parameter or cast types would throw WrongMethodTypeException.
            return ((StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // Looks up a static method of aF with the type$0 signature. The handle is shared
                // by all four sites through slot 1.
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(aF.class,
                        "", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before they are
                // cached.
                linked = Linkage$.keep(1, null, Linkage$.failure(error)); // remember failure for all sites
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error); // remember failure for each failing site
            }
        }
        return ((MethodHandle) linked.get());
    }

    /**
     * Matches the yL signature: lookup, name, call type and one encoded string, returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class,
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call shape for appending an Object value.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {
                Object.class,
                Object.class
        };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder site$1(Object p0, char p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error); // remember failure for each failing site
            }
        }
        try {
            return ((StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The call shape for appending a char value. It is used for keys and values.
     */
    private static MethodType type$2() {
        Class<?>[] parameters = {
                Object.class,
                char.class
        };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * The same linking path as site$0, but with its own slot 3, so the two sites are linked and
     * cached separately.
     */
    private static StringBuilder site$2(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error); // remember failure for each failing site
            }
        }
        try {
            return ((StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Caches in slot 4 and uses the char shape from type$2, like site$1 for keys.
     */
    private static StringBuilder site$3(Object p0, char p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error); // remember failure for each failing site
            }
        }
        try {
            return ((StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
}

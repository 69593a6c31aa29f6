/*
 * Iterates over the double array b of a cb map: next steps via J.b() and then reads map.b at
 * position c, and a() simply calls next. remove compares field b with a value from a linked call
 * site, then removes the current slot through helpers reached by invokedynamic-style sites. Each
 * site is linked on first use and cached in the shared Linkage table. One bootstrap decodes a
 * class, method name and descriptor from its string argument and binds the matching static or
 * virtual method.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.cb;
import gnu.trove.c.a.ab;
import gnu.trove.c.a.J;
import gnu.trove.iterator.TDoubleIterator;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DoubleValueIterator2 extends J implements TDoubleIterator, gnu.trove.d.y {
    /**
     * Map whose array b is read; J receives the separate ab passed alongside it.
     */
    final cb map;
    public DoubleValueIterator2(final cb owner, final ab hash) {
        super(hash);
        this.map = owner;
    }
    @Override
    public double next() {
        // Stepping comes first, so each call reads the slot J.b() just moved to.
        this.b();
        return this.map.b[this.c];
    }
    @Override
    public double a() {
        // Pure alias; it steps exactly as next does.
        return next();
    }
    @Override
    public void remove() {
        // A mismatch between b and the int returned through call site 0 throws before any change.
        if (this.b != modCount(a)) {
            throw new ConcurrentModificationException();
        }
        try {
            // Call site 4 runs with false in the finally block even if the removal throws.
            prepareRemoval(a);
            removeAt(map, this.c);
        } finally {
            setAllowModification(a, false);
        }
        // Decremented only after all linked calls succeed.
        this.b--;
    }

    /**
     * Bootstrap for the call sites below: decodes the owner class, method name and
     * descriptor from the encoded spec and binds the found method to a constant call site.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, String name, final MethodType methodType, final String bootstrapMethodName) {
        // Only one pass is made, because state becomes 2 at the start of the body.
        int position = 0;
        Object target = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] seed = new int[4];
                char[] nameChars = name.toCharArray();
                // Four seeds come from the first eight characters of name; indices 0 and 1 holding
                // 0x0061 and 0x0062 give 0x00620061.
                seed[0] = nameChars[1] << 16 | nameChars[0];
                seed[1] = nameChars[3] << 16 | nameChars[2];
                seed[2] = nameChars[5] << 16 | nameChars[4];
                seed[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = bootstrapMethodName.toCharArray();
                int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    // refresh the key stream every eight characters
                    if (pos % 8 == 0) {
                        // Mixers keep their values across blocks, so later blocks continue from
                        // earlier rounds instead of restarting.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (seed[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (seed[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (seed[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // Even mixers A and C contribute their high half, and B and D their low half
                    // truncated to a char.
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) (mixA >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (mixB ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) (mixC >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (mixD ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) (mixA >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (mixB ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) (mixC >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (mixD ^ chars[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // Class name is chars[2] through chars[L+1] with L = chars[1]; with L = 4, the
                // method-name length sits at index 6 and the name starts at 7.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // first character holds the invoke opcode; 0xb8 is invokestatic
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), DoubleValueIterator2.class.getClassLoader()));
                        break;
                    default:
                        // A virtual lookup makes the receiver the first parameter of the handle.
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), DoubleValueIterator2.class.getClassLoader()));
                        break;
                }
                // A type that cannot be adapted throws, and the catch below handles it.
                handle = found.asType(methodType);
            } catch (Exception ex) {
                failure = ex;
                // The loop then exits and BootstrapMethodError follows.
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    private static int modCount(Object hash) {
        // Cell 0, type (Object)int, built through the bootstrap handle on first use.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", modCountType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // Checked throwables from the target are rethrown unwrapped.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(hash);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle; reflective errors are converted by failure before
        // storing.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DoubleValueIterator2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType modCountType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static void prepareRemoval(Object hash) {
        // Cell 2, type (Object)void.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", prepareRemovalType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(hash);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType prepareRemovalType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void removeAt(Object map, int index) {
        // Cell 3, type (Object, int)void.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(map, index);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType removeAtType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void setAllowModification(Object hash, boolean flag) {
        // Cell 4, type (Object, boolean)void.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setAllowModificationType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(hash, flag);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType setAllowModificationType() {
        Class<?>[] parameters = {Object.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /** Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown. */
    private static final class Linkage {
        /**
         * Static, so all instances share the same five linked sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // A lost race returns the stored winner rather than the new entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored failure makes every later call throw the same error.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the MethodType in arguments[2].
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
                // identity of arguments[2] casts the bootstrap result to that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The later checks override the default, and the cause chain keeps the original
            // exception.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Erasure lets a checked throwable escape undeclared.
            throw (T) thrown;
        }
    }
}

/*
 * Passes each short value it receives to a lazily linked call site with the shared StringBuilder
 * as first argument, and before every value but the first it passes the builder with a text value
 * to a second site. Each site method fetches a bootstrap handle through handle$0, links through
 * Linkage$.site with a lookup, name, expected MethodType and symbol, and caches the call site or
 * its LinkageError in a Linkage$ cell. Gd has the bootstrap shape: it decodes the symbol with a
 * key drawn from the name and returns a ConstantCallSite on the resolved method.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.jP;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class jQ implements gnu.trove.g.as {
    /**
     * True only before the first value, so the text value appears between values and not ahead of
     * them.
     */
    private boolean c;
    /**
     * Builder shared by every call made from a.
     */
    final StringBuilder a;
    final jP b;

    public jQ(final jP owner, final StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        c = true;
    }

    /**
     * Returns true unconditionally.
     */
    @Override
    public boolean a(final short value) {
        if (this.c) {
            this.c = false;
        } else {
            site$0(this.a, bX$dz.y(""));
        }
        // The short widens to int to match type$2.
        site$1(this.a, value);
        return true;
    }

    private static StringBuilder site$0(
        final Object builder, final Object delimiter
    ) {
        // Cell 0; when threads race to link it, keep makes all of them use the first stored call
        // site.
        Linkage$ linker = Linkage$.cells.get(0);
        if (linker == null) {
            try {
                linker = Linkage$
                    .keep(0, Linkage$.site(
                        jQ.handle$0(),
                        MethodHandles.lookup(),
                        "", //$NON-NLS-1$
                        type$1(),
                        ""), null);
            } catch (final LinkageError error) {
                // Caching the error makes later calls fail the same way without running the
                // bootstrap again.
                linker = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The Object, Object to StringBuilder shape here must match type$1 exactly or
            // invokeExact throws WrongMethodTypeException.
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(
                builder,
                delimiter);
        } catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Name needs eight or more chars; any Exception in the single pass ends in a
     * BootstrapMethodError without its cause.
     */
    private static Object Gd(
        MethodHandles.Lookup lookup, final String name, MethodType type, String symbol
    ) {
        Object result = null;
        int state = 0;
        Exception guard = null;
        while (state == 0) {
            try {
                // Setting state to 2 makes continue leave the loop, so there is no retry.
                state = 2;
                int sum = 0;
                int lower = 0;
                int higher = 0;
                int seed = 0;
                // The first eight chars of name form the key that decodes symbol into
                // call kind, owner class name, member name and method descriptor.
                final int[] key = new int[4];
                final char[] nameChars = name.toCharArray();
                key[0] = nameChars[0x1] << 0x10 | nameChars[0] & 0xffff;
                key[1] = nameChars[0x3] << 0x10 | nameChars[0x2] & 0xffff;
                key[2] = nameChars[0x5] << 0x10 | nameChars[0x4] & 0xffff;
                key[3] = nameChars[0x7] << 0x10 | nameChars[0x6] & 0xffff;
                final char[] chars = symbol.toCharArray();
                final int length = chars.length;
                int idx = 0;
                for (int cnt; idx < length; idx++) {
                    // Mixing words advance by 48 rounds before each eight-char block and carry
                    // over, so later blocks never reuse the first block's values.
                    if (idx % 0x8 == 0) {
                        for (cnt = 0; cnt <= 47; cnt++) {
                            lower += sum + ((sum << 0x6) ^ (sum >> 0x8)) + (key[cnt % 4] + cnt);
                            sum += lower + ((lower << 0x6) ^ (lower >> 0x8)) + (key[cnt % 4] + cnt);
                            seed += higher + ((higher << 0x6) ^ (higher >> 0x8)) + (key[cnt % 4] + cnt);
                            higher += seed + ((seed << 0x6) ^ (seed >> 0x8)) + (key[cnt % 4] + cnt);
                        }
                    }
                    // Each char XORs with 16 bits of one mixing word, chosen by its position
                    // within the block.
                    switch (idx % 0x8) {
                    case 0x0:
                        chars[idx] = (char) (chars[idx] ^ sum >> 0x10);
                        break;
                    case 0x1:
                        chars[idx] = (char) (chars[idx] ^ lower);
                        break;
                    case 0x2:
                        chars[idx] = (char) (chars[idx] ^ higher >> 0x10);
                        break;
                    case 0x3:
                        chars[idx] = (char) (chars[idx] ^ seed);
                        break;
                    case 0x4:
                        chars[idx] = (char) (chars[idx] ^ sum >> 0x10);
                        break;
                    case 0x5:
                        chars[idx] = (char) (chars[idx] ^ lower);
                        break;
                    case 0x6:
                        chars[idx] = (char) (chars[idx] ^ higher >> 0x10);
                        break;
                    case 0x7:
                        chars[idx] = (char) (chars[idx] ^ seed);
                        break;
                    }
                }
                // If decoded chars[1] is 5, the class name is chars 2 to 6, chars[7] holds the
                // member-name length m, and the descriptor starts at 8 + m.
                final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle method = null;
                // Only 0xb8 selects findStatic; every other value selects findVirtual.
                switch (chars[0]) {
                case 0xb8: {
                    method = lookup.findStatic(
                        owner,
                        new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                            new String(
                                chars,
                                chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                            jQ.class.getClassLoader()));
                    break;
                }
                default: {
                    method = lookup.findVirtual(
                        owner,
                        new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                            new String(
                                chars,
                                chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                            jQ.class.getClassLoader()));
                    break;
                }
                }
                // asType gives the target exactly the requested type, which Linkage$.site later
                // compares.
                result = method.asType(type);
            } catch (final Exception exception) {
                guard = exception;
                continue;
            }
            return new ConstantCallSite((MethodHandle) result);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Cell 1 caches the bootstrap handle, a static method of jQ with type$0's shape, or the
     * LinkageError from finding it.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) {
            try {
                linker = Linkage$
                    .keep(
                        1,
                        MethodHandles.lookup().findStatic(
                            jQ.class,
                            "", //$NON-NLS-1$
                            type$0()),
                        null);
            } catch (final ReflectiveOperationException exception) {
                linker = Linkage$.keep(1, null, Linkage$.failure(exception));
            } catch (final LinkageError error) {
                linker = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType type$0() {
        final Class<?>[] args = new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        };
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType type$1() {
        final Class<?>[] args = new Class<?>[] { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, args);
    }

    /**
     * Cell 2; Object and int in, StringBuilder out.
     */
    private static StringBuilder site$1(final Object builder, final int key) {
        Linkage$ linker = Linkage$.cells.get(2);
        if (linker == null) {
            try {
                linker = Linkage$
                    .keep(2, Linkage$.site(
                        jQ.handle$0(),
                        MethodHandles.lookup(),
                        "", //$NON-NLS-1$
                        type$2(),
                        ""), null);
            } catch (final LinkageError error) {
                linker = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(
                builder,
                key);
        } catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$2() {
        final Class<?>[] args = new Class<?>[] { Object.class, int.class };
        return MethodType.methodType(StringBuilder.class, args);
    }

    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<
            Linkage$>(3);
        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
            // Only an empty cell is filled, so later entries for the same cell are dropped.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error if linking failed, otherwise returns the linked value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... info) {
            try {
                final Object result = bootstrap.invokeWithArguments(info);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // info[2] is the MethodType given to the bootstrap.
                if (!((CallSite) result).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error throwable) {
                throw throwable;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... info) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle on info[2] casts the bootstrap result to that class.
                return MethodHandles.identity((Class<?>) info[2]).invoke(
                    bootstrap.invokeWithArguments(info));
            } catch (final Error throwable) {
                throw throwable;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(final ReflectiveOperationException cause) {
            // An inner LinkageError is reused rather than wrapped again.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            // Keeps the deepest cause shown: the inner cause if any, else the reflective
            // exception.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Rethrows any Throwable unchecked because T is inferred as RuntimeException; it always
         * throws.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

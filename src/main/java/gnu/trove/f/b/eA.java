/*
 * Appends float-keyed entries to a shared StringBuilder: a() writes a separator before every entry
 * but the first, then the key, a second separator and the value, and returns true. Each append
 * goes through a private site$ method that links a call site on first use, caches that site or its
 * linkage failure in a slot of Linkage$.cells, and invokes its target. hm has the bootstrap
 * signature and resolves the target method by decrypting its string argument.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

class eA implements gnu.trove.g.H {
    final ey b;
    final StringBuilder a;
    /**
     * True until the first entry has been written, so the separator goes only between entries and
     * never before the first.
     */
    private boolean c;

    eA(final ey owner, final StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(final float key, final Object value) {
        if (c) {
            c = false;
        } else {
            site$0(a, bX$dz.y(""));
        }
        site$1(a, key);
        site$2(a, bX$dz.y(""));
        site$3(a, value);
        return true;
    }

    /**
     * Turns the characters of name into a key and uses it to decrypt secret in place. From the
     * result it reads the owner class, the method name and the descriptor to look up, adapts the
     * handle to type and fixes it in a ConstantCallSite. Any exception, including one from a name
     * shorter than eight characters, surfaces as a BootstrapMethodError.
     */
    private static Object hm(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String secret) {
        MethodHandle handle;
        try {
            final int[] key = new int[4];
            final char[] keyChars = name.toCharArray();

            // Each key word packs two name characters, with the odd-indexed one in the high 16
            // bits; only characters 0 to 7 are read.
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            // four running states, stirred again with the key every eight characters
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            char[] ct = secret.toCharArray();
            int limit = ct.length;
            for (int p = 0; p < limit; p++) {
                // Each refresh runs 48 rounds that fold in key word i % 4 plus the round number.
                // The states carry over from block to block and are not reset, so later blocks
                // depend on every earlier refresh.
                if (p % 8 == 0) {
                    for (int i = 0; i <= 47; i++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[i % 4] + i);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[i % 4] + i);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[i % 4] + i);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[i % 4] + i);
                    }
                }

                // Positions 0 and 4 of a block use the high half of state0, and 2 and 6 the high
                // half of state2. Positions 1, 5, 3 and 7 use only the low 16 bits of state1 and
                // state3, because the char compound assignment truncates.
                switch (p % 8) {
                    case 0: {
                        ct[p] ^= state0 >> 16;
                        break;
                    }
                    case 1: {
                        ct[p] ^= state1;
                        break;
                    }
                    case 2: {
                        ct[p] ^= state2 >> 16;
                        break;
                    }
                    case 3: {
                        ct[p] ^= state3;
                        break;
                    }
                    case 4: {
                        ct[p] ^= state0 >> 16;
                        break;
                    }
                    case 5: {
                        ct[p] ^= state1;
                        break;
                    }
                    case 6: {
                        ct[p] ^= state2 >> 16;
                        break;
                    }
                    case 7: {
                        ct[p] ^= state3;
                    }
                }
            }

            // Decrypted layout: ct[1] is the class name length, and the name starts at index 2.
            // For ct[1] = 5 the name spans indices 2 to 6, index 7 holds the method name length n,
            // the method name starts at 8, and the descriptor fills the rest from 8 + n.
            final Class<?> owner = Class.forName(new String(ct, 2, ct[1]));
            // If ct[0] equals 0xb8 the method is looked up as static; any other value gives a
            // virtual lookup whose handle takes the receiver first. asType then adapts the handle
            // to the call site's type and throws if the types cannot be converted.
            handle = (ct[0] == 0xb8 ? lookup.findStatic(owner, new String(ct, ct[1] + 3, ct[ct[1] + 2]), MethodType
                            .fromMethodDescriptorString(new String(ct, ct[1] + ct[ct[1] + 2] + 3,
                                            ct.length - (ct[1] + ct[ct[1] + 2] + 3)), eA.class.getClassLoader()))
                    : lookup.findVirtual(owner, new String(ct, ct[1] + 3, ct[ct[1] + 2]), MethodType.fromMethodDescriptorString(new String(ct,
                            ct[1] + ct[ct[1] + 2] + 3, ct.length - (ct[1] + ct[ct[1] + 2] + 3)), eA.class.getClassLoader())))
                            .asType(type);
        } catch (Exception failure) {
            throw new BootstrapMethodError();
        }
        // A constant site is enough because the target is resolved once and a ConstantCallSite's
        // target cannot change.
        return new ConstantCallSite(handle);
    }

    /**
     * Appends _str through the call site cached in slot 0, linking it on first use with type$1. A
     * linkage failure is cached as well, so later calls rethrow that same error and do not retry.
     */
    private static StringBuilder site$0(final Object _builder, final Object _str) {
        final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = Linkage$.cells;
        Linkage$ value = cells.get(0), result;
        // Two threads may both link here; keep stores only the first result, and both threads go
        // on with that stored one.
        if (value == null)
            try {
                result = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(),
                                "",
                                type$1(), ""), null);
            } catch (final LinkageError e) {
                result = Linkage$.keep(0, null, e);
            }
        else
            result = value;
        try {
            // invokeExact needs the static argument and return types to match type$1 exactly,
            // which is why the parameters are Object and the result is cast to StringBuilder.
            return (StringBuilder) ((CallSite) result.get()).getTarget().invokeExact(_builder, _str);
        } catch (final Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves and caches in slot 1 the static method of eA with type$0's signature. All four
     * sites share it as their bootstrap, and reflective lookup errors are turned into the matching
     * LinkageError.
     */
    private static MethodHandle handle$0() {
        final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = Linkage$.cells;
        Linkage$ value = cells.get(1), result;
        if (value == null)
            try {
                result = Linkage$.keep(1, MethodHandles.lookup().findStatic(eA.class,
                                "", type$0()), null);
            } catch (final ReflectiveOperationException e) {
                result = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (final LinkageError e) {
                result = Linkage$.keep(1, null, e);
            }
        else
            result = value;
        return (MethodHandle) result.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(StringBuilder.class, new Class[] {Object.class, Object.class});
    }

    /**
     * Uses the same linking scheme as site$0 but in slot 2, with a float parameter per type$2, so
     * the key is passed as a primitive float.
     */
    private static StringBuilder site$1(final Object _builder, final float v) {
        final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = Linkage$.cells;
        Linkage$ value = cells.get(2), result;
        if (value == null)
            try {
                result = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(),
                                "",
                                type$2(), ""), null);
            } catch (final LinkageError e) {
                result = Linkage$.keep(2, null, e);
            }
        else
            result = value;
        try {
            return (StringBuilder) ((CallSite) result.get()).getTarget().invokeExact(_builder, v);
        } catch (final Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(StringBuilder.class, new Class[] {Object.class, float.class});
    }

    /**
     * Slot 3: each call site in a() has its own cache cell and its own bootstrap call, even where
     * the site type matches site$0's.
     */
    private static StringBuilder site$2(final Object _builder, final Object _str) {
        final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = Linkage$.cells;
        Linkage$ value = cells.get(3), result;
        if (value == null)
            try {
                result = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(),
                                "",
                                type$1(), ""), null);
            } catch (final LinkageError e) {
                result = Linkage$.keep(3, null, e);
            }
        else
            result = value;
        try {
            return (StringBuilder) ((CallSite) result.get()).getTarget().invokeExact(_builder, _str);
        } catch (final Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 4 appends the entry's value through the Object-typed site of type$1.
     */
    private static StringBuilder site$3(final Object _builder, final Object _obj) {
        final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = Linkage$.cells;
        Linkage$ value = cells.get(4), result;
        if (value == null)
            try {
                result = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(),
                                "",
                                type$1(), ""), null);
            } catch (final LinkageError e) {
                result = Linkage$.keep(4, null, e);
            }
        else
            result = value;
        try {
            return (StringBuilder) ((CallSite) result.get()).getTarget().invokeExact(_builder, _obj);
        } catch (final Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    @SuppressWarnings("unused")
    private static final class Linkage$ {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells =
                        new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(5);
        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet fills only an empty slot, so the first stored result wins and every
            // caller gets that one back.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown as the same error object on every use.
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name, type and any extra arguments. It rejects a result
         * that is not a CallSite, or whose target type differs from the requested type at
         * arguments[2]. Errors pass through unchanged; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup exception to a LinkageError, reusing the cause if it already is
         * one. For example, NoSuchMethodException becomes NoSuchMethodError, and kinds not listed
         * become IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException exc) {
            if (exc.getCause() instanceof final LinkageError le)
                return le;
            LinkageError e = new IncompatibleClassChangeError(exc.getMessage());
            if (exc instanceof IllegalAccessException)
                e = new IllegalAccessError(exc.getMessage());
            if (exc instanceof NoSuchMethodException)
                e = new NoSuchMethodError(exc.getMessage());
            if (exc instanceof NoSuchFieldException)
                e = new NoSuchFieldError(exc.getMessage());
            return (LinkageError) e.initCause((exc.getCause() != null) ? exc.getCause() : exc);
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

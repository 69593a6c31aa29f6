/*
 * Appends float values to a StringBuilder and puts a separator between consecutive values but not
 * before the first. a(float) clears firstUse on its first call; on each later call it appends the
 * value returned by bX$dz.y before the number, and it returns true. Both appends go through method
 * handles that bootstrap links lazily and CallSiteLinker.cells caches, so a link failure is stored
 * and rethrown on every later append.
 */
package gnu.trove.f.b;

import gnu.trove.g.I;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class jM implements I {
    final jL collection;
    /**
     * Appended to and never cleared here, so any text already in the builder stays in front of the
     * values.
     */
    final StringBuilder builder;
    /**
     * Stays true until the first value, so only the second and later values get a separator: for
     * 1.0, 2.0, 3.0 the builder gets number, separator, number, separator, number.
     */
    private boolean firstUse;

    jM(jL collection, StringBuilder builder) {
        this.collection = collection;
        this.builder = builder;
        firstUse = true;
    }

    /**
     * Returns true on every call, so this visitor never asks to stop.
     */
    @Override
    public boolean a(float value) {
        if (firstUse) {
            firstUse = false;
        } else {
            appendSeparator(builder, bX$dz.y(""));
        }
        appendValue(builder, value);
        return true;
    }

    /**
     * Links a ConstantCallSite from an encoded data string: key words are packed from the first
     * eight chars of name, data is XORed with a keystream derived from them, and the result gives
     * the lookup kind, the owner class, the method name and the descriptor. Any exception,
     * including a name shorter than eight chars, ends in BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        Exception error = null;

        // Runs exactly once, because failed becomes true after the first pass.
        for (boolean failed = false; !failed; failed = true) {
            try {
                // initialize key
                int k1 = 0, k2 = 0, k3 = 0, k4 = 0;
                final int pad = 8;

                int[] key = new int[4];

                char[] keys = name.toCharArray();

                key[0] = keys[1] << 16 | keys[0];
                key[1] = keys[3] << 16 | keys[2];
                key[2] = keys[5] << 16 | keys[4];
                key[3] = keys[7] << 16 | keys[6];

                char[] cs = data.toCharArray();

                final int lcg = 47;
                final int mix = 6;

                // decrypt the data array with the key stream
                for (int i = 0, max = cs.length; i < max; i++) {
                    // The state gets 48 rounds of mixing at indexes 0, 8, 16 and so on; the eight
                    // chars in between reuse that state.
                    if (i % pad == 0)
                        for (int l = 0; l <= lcg; l++) {
                            k3 += k1 + ((k1 << mix) ^ (k1 >> 8)) + (key[l % 4] + l);
                            k1 += k3 + ((k3 << mix) ^ (k3 >> 8)) + (key[l % 4] + l);

                            k4 += k2 + ((k2 << mix) ^ (k2 >> 8)) + (key[l % 4] + l);
                            k2 += k4 + ((k4 << mix) ^ (k4 >> 8)) + (key[l % 4] + l);
                        }

                    switch (i % pad) {
                        case 0:
                            cs[i] = (char) ((k1 >> 16) ^ cs[i]);
                            break;
                        case 1:
                            cs[i] = (char) (k3 ^ cs[i]);
                            break;
                        case 2:
                            cs[i] = (char) ((k2 >> 16) ^ cs[i]);
                            break;
                        case 3:
                            cs[i] = (char) (k4 ^ cs[i]);
                            break;
                        case 4:
                            cs[i] = (char) ((k1 >> 16) ^ cs[i]);
                            break;
                        case 5:
                            cs[i] = (char) (k3 ^ cs[i]);
                            break;
                        case 6:
                            cs[i] = (char) ((k2 >> 16) ^ cs[i]);
                            break;
                        case 7:
                            cs[i] = (char) (k4 ^ cs[i]);
                            break;
                    }
                }

                // cs[1] gives the owner name length; with cs[1] = 4 the owner spans indexes 2 to
                // 5, the method name length is at 6, and the name starts at 7.
                Class<?> owner = Class.forName(new String(cs, 2, cs[1]));

                MethodHandle handle;

                // 0xB8 means a static target; anything else is looked up as a virtual method with
                // the receiver as its first parameter.
                switch (cs[0]) {
                    case 0xB8:
                        handle = lookup.findStatic(owner,
                                new String(cs, cs[1] + 3, cs[cs[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(cs, cs[1] + cs[cs[1] + 2] + 3,
                                                cs.length - (cs[1] + cs[cs[1] + 2] + 3)),
                                        jM.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner,
                                new String(cs, cs[1] + 3, cs[cs[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(cs, cs[1] + cs[cs[1] + 2] + 3,
                                                cs.length - (cs[1] + cs[cs[1] + 2] + 3)),
                                        jM.class.getClassLoader()));
                }

                // The handle is adapted to the requested type so that the exact-type invocations
                // below match it.
                return new ConstantCallSite(handle.asType(type));
            } catch (Exception e) {
                error = e;
            }
        }

        // The caught exception is not attached as the cause.
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0, with shape (Object, Object)StringBuilder; a() ignores the returned builder.
     */
    private static StringBuilder appendSeparator(Object object, Object separator) {
        CallSiteLinker cell;

        if ((cell = CallSiteLinker.cells.get(0)) == null) try {
            cell = CallSiteLinker.keep(0,
                    CallSiteLinker.site(bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            appendSeparatorType(),
                            ""),
                    null);
        } catch (LinkageError e) {
            cell = CallSiteLinker.keep(0, null, e);
        }

        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(object, separator);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Slot 1 holds the handle to this class's static bootstrap method, or the LinkageError its
     * lookup produced.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cell;

        if ((cell = CallSiteLinker.cells.get(1)) == null) try {
            cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(jM.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
        } catch (LinkageError e) {
            cell = CallSiteLinker.keep(1, null, e);
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType appendSeparatorType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, Object.class });
    }

    /**
     * Slot 2; the float is passed unboxed to match appendValueType exactly.
     */
    private static StringBuilder appendValue(Object object, float value) {
        CallSiteLinker cell;

        if ((cell = CallSiteLinker.cells.get(2)) == null) try {
            cell = CallSiteLinker.keep(2,
                    CallSiteLinker.site(bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            appendValueType(),
                            ""),
                    null);
        } catch (LinkageError e) {
            cell = CallSiteLinker.keep(2, null, e);
        }

        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(object, value);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodType appendValueType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, float.class });
    }

    /**
     * Holds a linked value or the error from linking it, so each slot is filled at most once.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Three slots: 0 appendSeparator, 1 bootstrapHandle, 2 appendValue.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // A new holder lands only in an empty slot, and the read that follows returns the
            // winner, so concurrent first calls share one result.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle handle, Object... arguments) {
            // Errors from the bootstrap are rethrown as they are, and other throwables are wrapped
            // in BootstrapMethodError.
            try {
                Object object = handle.invokeWithArguments(arguments);

                if (!(object instanceof CallSite))
                    throw new ClassCastException();

                // A returned CallSite is accepted only when its target type equals the requested
                // MethodType in arguments[2].
                if (!((CallSite) object).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();

                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                // The handle is rejected unless it takes at least two parameters with a Lookup
                // first.
                if ((handle.type().parameterCount() < 2) || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause wins; otherwise the exception type chooses the error,
            // with IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());

            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());

            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());

            // The cause is e's own cause when present, otherwise e itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Pass a throwable without hassle.
         *
         * @param throwable Throwable to pass.
         * @param <T>       Type of throwable.
         * @throws T Given throwable.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // T is erased, so the throwable is rethrown as it is, without wrapping, even when it
            // is a checked exception.
            throw (T) throwable;
        }
    }
}

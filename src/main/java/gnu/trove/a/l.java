/*
 * Boxed Map.Entry built by the k iterator for a byte-to-double map. The key and original value are
 * fixed when the entry is created, while a separate current value follows setValue calls. setValue
 * also writes the new value through to the map's adapter by way of a call site and returns
 * whatever that call returns. equals compares key and current value directly, while hashCode adds
 * two int results from call sites. As in k, a nested Linkage$ class caches the linked call sites,
 * here in four cells.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class l implements Map.Entry {

    /**
     * Owning iterator, used only to reach the map's adapter when writing a value through.
     */
    final k c;
    /**
     * Value as first read by the iterator; d starts equal to it, but this field keeps the original
     * after setValue.
     */
    final Double a;
    /**
     * Boxed key, null when the iterator met the map's no-entry key marker.
     */
    final Byte b;
    /**
     * Current value, returned by getValue and used by equals and hashCode.
     */
    private Double d;


    l(final k owner, final Double initialValue,
      final Byte byteKey) {
        this.c = owner;
        this.a = initialValue;
        this.b = byteKey;
        this.d = initialValue;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(final Object o) {
        // Any Map.Entry implementation can compare equal; Objects.equals makes a null key or value
        // match only a null.
        return o instanceof Map.Entry
                && java.util.Objects.equals(((Map.Entry) o).getKey(), b)
                && java.util.Objects.equals(((Map.Entry) o).getValue(), d);
    }

    /**
     * @see #getKey()
     */
    public Byte a() {
        // Typed form of getKey; getKey delegates here.
        return b;
    }

    /**
     * @see #getValue()
     */
    public Double b() {
        // Typed form of getValue, returning the current value rather than the original.
        return d;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Sum of the ints returned for the key (site$0) and the current value (site$1); int
        // addition wraps on overflow.
        return site$0(b) + site$1(d);
    }

    /**
     * @see #setValue(Object)
     */
    public Double a(final Double value) {
        // d is updated before the write-through, so if the call below throws, the entry already
        // reports the new value.
        this.d = value;
        // The adapter, key and new value are passed as Objects; the result of that call is what
        // setValue returns.
        return site$2(c.a.adapter, b, value);
    }


    /**
     * {@inheritDoc}
     */
    public Object setValue(final Object value) {
        // A value that is not a Double throws ClassCastException here, before any state changes.
        return a((Double) value);
    }

    /**
     * {@inheritDoc}
     */
    public Object getValue() {
        return b();
    }

    /**
     * {@inheritDoc}
     */
    public Object getKey() {
        return a();
    }

    // Deciphers the target class, method name and descriptor from data and links a constant call site to it.
    private static Object au(MethodHandles.Lookup lookup, String key, final MethodType type, String data) {
        Exception lastError = null;

        // The loop body runs once: state becomes 2 at once, so the continue in the catch exits,
        // and every failure reaches the BootstrapMethodError at the end.
        retry:
        for (int state = 0; state == 0; ) {
            MethodHandle handle = null;
            try {
                state = 2;
                Object ignored = null;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                int[] seed = new int[4];
                char[] chars = key.toCharArray();
                // The seed is built from key's first eight chars taken in pairs, the higher-index
                // char shifted into the upper half; fewer than eight chars throws.
                seed[0] = chars[1] << 16 | chars[0];
                seed[1] = chars[3] << 16 | chars[2];
                seed[2] = chars[5] << 16 | chars[4];
                seed[3] = chars[7] << 16 | chars[6];
                chars = data.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        // The state words are mixed through 48 rounds once per eight-char block,
                        // continuing from the previous block's state.
                        for (int round = 0; round <= 47; round++) {
                            s1 += (s0 + (s0 << 6 ^ s0 >> 8)) + ((seed[round % 4] + round));
                            s0 += (s1 + (s1 << 6 ^ s1 >> 8)) + ((seed[round % 4] + round));
                            s3 += (s2 + (s2 << 6 ^ s2 >> 8)) + ((seed[round % 4] + round));
                            s2 += (s3 + (s3 << 6 ^ s3 >> 8)) + ((seed[round % 4] + round));
                        }
                    }
                    // Positions 0, 2, 4 and 6 of a block take the upper 16 bits of s0 or s2; odd
                    // positions take the lower 16 bits of s1 or s3.
                    switch (index % 8) {
                        case 0: {
                            chars[index] = ((char) (s0 >> 16 ^ chars[index]));
                            break;
                        }
                        case 1: {
                            chars[index] = ((char) (s1 ^ chars[index]));
                            break;
                        }
                        case 2: {
                            chars[index] = ((char) (s2 >> 16 ^ chars[index]));
                            break;
                        }
                        case 3: {
                            chars[index] = ((char) (s3 ^ chars[index]));
                            break;
                        }
                        case 4: {
                            chars[index] = ((char) (s0 >> 16 ^ chars[index]));
                            break;
                        }
                        case 5: {
                            chars[index] = ((char) (s1 ^ chars[index]));
                            break;
                        }
                        case 6: {
                            chars[index] = ((char) (s2 >> 16 ^ chars[index]));
                            break;
                        }
                        case 7: {
                            chars[index] = ((char) (s3 ^ chars[index]));
                            break;
                        }
                    }
                }

                // The class name starts at index 2 and is chars[1] long; the method-name length
                // follows it, then the method name, and the rest is the descriptor, resolved with
                // this class's loader.
                Class<?> zlass = Class.forName(new String(chars, 2, chars[1]));
                // 184 selects findStatic; any other value selects findVirtual.
                switch (chars[0]) {
                    case 184: {
                        handle = lookup.findStatic(zlass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), l.class.getClassLoader()));
                        break;
                    }
                    default: {
                        handle = lookup.findVirtual(zlass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), l.class.getClassLoader()));
                    }
                }
                // The handle is converted to the requested call-site type; a mismatch throws and
                // leads to BootstrapMethodError.
                handle = handle.asType(type);
            } catch (Exception ex) {
                lastError = ex;
                continue retry;
            }
            // A ConstantCallSite keeps this target for good.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Produces an int for the key through the call site in cell 0, linked on first use with the
     * type (Object)int.
     */
    private static int site$0(final Object key) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null)
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        try {
            return ((int) ((CallSite) linked.get()).getTarget().invokeExact(key));
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static bootstrap handle of this class with the type$0 signature, or the
     * LinkageError from finding it.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(l.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        return ((MethodHandle) linked.get());
    }

    /**
     * Lookup, String, MethodType, String returning Object, matching au's parameters.
     */
    private static MethodType type$0() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * site$0 and site$1 share this type but use different cells, so each has its own call site.
     */
    private static MethodType type$1() {
        final Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same as site$0 for the current value, cached in cell 2.
     */
    private static int site$1(final Object value) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        try {
            return ((int) ((CallSite) linked.get()).getTarget().invokeExact(value));
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Write-through call cached in cell 3; key and value are declared Object so invokeExact
     * matches type$2 exactly.
     */
    private static Double site$2(final Object map, final Object key,
                                 final Object value) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null)
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        try {
            return ((Double) ((CallSite) linked.get()).getTarget().invokeExact(map, key, value));
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Three Object parameters returning Double.
     */
    private static MethodType type$2() {
        final Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Double.class, parameters);
    }

    /**
     * Four cells here: 0 key hash, 1 bootstrap handle, 2 value hash, 3 write-through.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first stored entry per cell survives, and callers use the stored entry rather
         * than the one they built.
         */
        static Linkage$ keep(final int cell, final Object value, final LinkageError error) {Linkage$.cells.compareAndSet(cell, null, new Linkage$(value, error)); return Linkage$.cells.get(cell);}

        /**
         * Rethrows the stored linking error on every use, never returning a value in that case.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Checks that the bootstrap takes Lookup first and has two or more parameters, then casts
         * its result with an identity handle of the class in staticArgs[2].
         */
        static Object constant(final MethodHandle bootstrap, Object... staticArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) staticArgs[2]).invoke(bootstrap.invokeWithArguments(staticArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Wraps non-Error failures in BootstrapMethodError, including a wrong result type or a
         * target type that differs from staticArgs[2].
         */
        static Object site(final MethodHandle bootstrap, Object... staticArgs) {
            try {
                final Object site = bootstrap.invokeWithArguments(staticArgs);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(staticArgs[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective exception into the matching LinkageError, keeping its cause if it
         * has one and otherwise the exception itself.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }

        /**
         * Erasure of T lets any throwable, checked or not, escape without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {throw (T) t;}
    }
}

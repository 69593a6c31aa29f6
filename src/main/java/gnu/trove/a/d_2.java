/*
 * Represents one key/value pair of Byte objects as a java.util.Map.Entry bound to an owning c_2,
 * whose a.map receives every write made through the entry. Equality follows the Map.Entry rule
 * over the key and the current value, while hashCode and the write go through call sites that the
 * site$ methods link lazily. Each site$ method reads or fills a slot of Linkage$.cells, asking the
 * bootstrap method Kh (reached through handle$0) for a CallSite, then invokes that site's target;
 * a linking error is stored and rethrown on every later call.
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

class d_2 implements Map.Entry {
    /**
     * Current value reported by getValue; starts equal to a and is replaced by each setValue call.
     */
    private Byte d;
    /**
     * Value given to the constructor; stays unchanged after setValue.
     */
    final Byte a;
    /**
     * The entry's key, never reassigned.
     */
    final Byte b;
    /**
     * Owner whose a.map field is handed to the write call site in a(Byte).
     */
    final c_2 c;

    /**
     * Parameters come value before key, so callers must pass them in that order; a swap would
     * silently exchange key and value.
     */
    d_2(c_2 loader, Byte value, Byte key) {
        this.c = loader;
        this.a = value;
        this.b = key;
        this.d = this.a;
    }

    @Override
    public boolean equals(Object object) {
        // Any Map.Entry with an equal key and current value matches, including entries of other
        // classes; Objects.equals lets a null key or value match null.
        if(!(object instanceof java.util.Map.Entry)) return false;
        else return java.util.Objects.equals(((java.util.Map.Entry)object).getKey(), b) && java.util.Objects.equals(((java.util.Map.Entry)object).getValue(), d);
    }

    /**
     * Key accessor backing getKey.
     */
    public Byte a() {
        return b;
    }

    /**
     * Returns the current value d, not the constructor value a, so it reflects the last setValue.
     */
    public Byte b() {
        return d;
    }

    @Override
    public int hashCode() {
        // Sums the int results of two call sites applied to the key and to the current value; the
        // int addition wraps on overflow, e.g. 2147483647 + 1 gives -2147483648.
        return site$0(b) + site$1(d);
    }

    public Byte a(Byte newValue) {
        // The local value changes before the owner's map is written, so if the call site throws,
        // this entry already reports newValue.
        this.d = newValue;
        // Passes the owner's map, the key and the new value to call site 3 and returns the Byte it
        // yields.
        return site$2(c.a.map, b, newValue);
    }

    @Override
    public Object setValue(Object newValue) {
        // A newValue that is neither a Byte nor null fails the cast with ClassCastException before
        // any state changes.
        return a((Byte)newValue);
    }

    @Override
    public Object getValue() {
        return b();
    }

    @Override
    public Object getKey() {
        return a();
    }

    /**
     * Bootstrap method of the invokedynamic call sites in this class.
     * Decodes the target class, method name and descriptor from {@code model}
     * with a key taken from {@code name}, and adapts the method to {@code type}.
     */
    private static Object Kh(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String model) {
        MethodHandle method = null;
        Object result = null;
        int state = 0;
        Exception failure = null;
        // The body runs once: state becomes 2 at the start, so after an exception the continue
        // re-tests the condition and leaves the loop.
        while (state == 0) try {

            state = 2;

            // a, b, c and d form the keystream state; they carry over from one 8-char block to the
            // next, so each block's masks depend on all earlier blocks.
            int a = 0, b = 0, c = 0, d = 0;
            int[] keys = new int[4];
            char[] codes = name.toCharArray();

            // Key words from the call site name.
            keys[0] = codes[1] << 16 | codes[0];
            // Each key word packs two name chars, the odd-indexed one in the high 16 bits; a name
            // shorter than 8 chars throws an index exception here, which ends as
            // BootstrapMethodError.
            keys[1] = codes[3] << 16 | codes[2];
            keys[2] = codes[5] << 16 | codes[4];
            keys[3] = codes[7] << 16 | codes[6];

            // Decrypt the encoded reference in place.
            char[] v = model.toCharArray();

            int u = 0, w = v.length;
            while (u < w) {
                if (u % 8 == 0) {
                    // At the start of each 8-char block the state is stirred for 48 rounds,
                    // cycling through the four key words with the round number added.
                    for (int i = 0; i <= 47; i++) {
                        b += a + ((a << 6) ^ (a >> 8)) + (keys[i % 4] + i);
                        a += b + ((b << 6) ^ (b >> 8)) + (keys[i % 4] + i);
                        d += c + ((c << 6) ^ (c >> 8)) + (keys[i % 4] + i);
                        c += d + ((d << 6) ^ (d >> 8)) + (keys[i % 4] + i);
                    }
                }
                // Positions 0-3 and 4-7 of a block use the same masks: the high halves of a and c,
                // and the low 16 bits of b and d, since ^= on a char keeps only the low 16 bits.
                switch (u % 8) {
                    case 0:
                        v[u] ^= a >> 16;
                        break;
                    case 1:
                        v[u] ^= b;
                        break;
                    case 2:
                        v[u] ^= c >> 16;
                        break;
                    case 3:
                        v[u] ^= d;
                        break;
                    case 4:
                        v[u] ^= a >> 16;
                        break;
                    case 5:
                        v[u] ^= b;
                        break;
                    case 6:
                        v[u] ^= c >> 16;
                        break;
                    case 7:
                        v[u] ^= d;
                        break;
                }
                u++;
            }

            // Target class name: its length is at v[1], its text starts at v[2].
            final Class<?> clazz = Class.forName(new String(v, 2, v[1]));

            // Extract the method call reference.
            switch (v[0]) {
                // Code 184 in v[0] selects a static method. With L = v[1], the method name's
                // length sits at v[2+L], its text follows, and the descriptor fills the rest; for
                // L = 5 and a name length of 3 the class is v[2..6], the name v[8..10], and the
                // descriptor starts at v[11].
                case 184: // invokestatic
                    method = lookup.findStatic
                        (clazz, new String
                                (v, 3 + v[1], v[2 + v[1]]), MethodType.fromMethodDescriptorString
                                (new String
                                        (v, 3 + v[1] + v[2 + v[1]], v.length -
                                            (3 + v[1] + v[2 + v[1]])), d_2.class
                                        .getClassLoader()));
                    break;

                // Virtual lookup reads the same layout as the static case.
                default: // invokevirtual

                    method = lookup.findVirtual
                        (clazz, new String
                                (v, 3 + v[1], v[2 + v[1]]), MethodType.fromMethodDescriptorString
                                (new String
                                        (v, 3 + v[1] + v[2 + v[1]], v.length -
                                            (3 + v[1] + v[2 + v[1]])), d_2.class
                                        .getClassLoader()));
                    break;
            }
            // Adapts the found handle to the call site type; an incompatible type throws here and
            // is caught below.
            method = method.asType(type);

        } catch (Exception failed) {
            // The exception is kept only to decide the outcome; it is not attached to the error
            // thrown afterwards.
            failure = failed;
            continue;
        }
        if (failure == null) return new ConstantCallSite(method);
        // Reached after any exception inside the loop, so callers see a BootstrapMethodError with
        // no cause.
        throw new BootstrapMethodError();
    }

    // Links call site 0 on first use, then calls it.
    private static int site$0(final Object arg0) {
        // Slot 0 belongs to this site; slot 1 holds the shared bootstrap handle.
        Linkage$ link = Linkage$.cells.get(0);
        if (link == null) {
            try {
                // Bootstraps with the (Object)int type; site() rejects a CallSite whose target
                // type differs.
                link = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                // Storing the error makes every later call rethrow it instead of retrying the
                // link.
                link = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (Object)int shape, which arg0's declared type and the
            // int cast supply.
            return (int) ((CallSite) link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable any) {
            // Rethrows any throwable unchanged, checked ones included, without wrapping.
            throw Linkage$.pass(any);
        }
    }

    // Handle of the bootstrap method, looked up once and cached.
    private static MethodHandle handle$0() {
        // One handle serves all sites of the class; because keep retains only the first stored
        // cell, every caller ends up with the same handle.
        Linkage$ site = Linkage$.cells.get(1);
        if (site == null) {
            try {
                site = Linkage$.keep(1, MethodHandles.lookup().findStatic(d_2.class, "", type$0()), null);
            } catch (ReflectiveOperationException failed) {
                // Reflection failures become matching LinkageErrors so get() can rethrow them like
                // other link errors.
                site = Linkage$.keep(1, null, Linkage$.failure(failed));
            } catch (LinkageError alert) {
                site = Linkage$.keep(1, null, alert);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * Matches Kh's parameter list (lookup, name, type, model) with an Object result.
     */
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    /**
     * Shape shared by call sites 0 and 2, both used by hashCode.
     */
    private static MethodType type$1() {
        return MethodType.methodType(int.class, new Class[] {Object.class});
    }

    // Links call site 2 on first use, then calls it.
    private static int site$1(final Object arg0) {
        // Same linking steps as site$0 but on slot 2, so the two int sites link and fail
        // independently.
        Linkage$ link = Linkage$.cells.get(2);
        if (link == null) {
            try {
                link = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                link = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable any) {
            throw Linkage$.pass(any);
        }
    }

    // Links call site 3 on first use, then calls it.
    private static Byte site$2(final Object arg0, final Object arg1, final Object arg2) {
        // Slot 3 holds the write site used by a(Byte).
        Linkage$ link = Linkage$.cells.get(3);
        if (link == null) {
            try {
                link = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                        null);
            } catch (LinkageError error) {
                link = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (Byte) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable any) {
            throw Linkage$.pass(any);
        }
    }

    /**
     * Three Object arguments (map, key, value) and a Byte result.
     */
    private static MethodType type$2() {
        return MethodType.methodType(Byte.class, new Class[] {Object.class, Object.class, Object.class});
    }

    // Holds each linked call site or bootstrap handle, or the error raised while linking it.
    private static final class Linkage$ {
        static { cells = new AtomicReferenceArray<>(4); }

        /**
         * Four slots: 0, 2 and 3 for call sites, 1 for the bootstrap handle.
         */
        final static AtomicReferenceArray<Linkage$> cells;

        /**
         * Non-null when linking failed; value is then null.
         */
        final LinkageError error;

        final Object value;

        Linkage$(final Object value, final LinkageError error) { this.value = value; this.error = error; }

        /**
         * Only the first cell stored in a slot survives; a caller that loses a race gets the
         * winner's cell, so all threads use one CallSite per slot.
         */
        static Linkage$ keep(final int point, final Object ref, final LinkageError failure) {
            cells.compareAndSet(point, null, new Linkage$(ref, failure));
            return cells.get(point);
        }

        /**
         * Rethrows the stored link error on every access, or returns the linked object.
         */
        Object get() { if (error != null) throw error; else return value; }

        /**
         * Calls the bootstrap handle with the given arguments, where arguments[2] must be the
         * expected MethodType.
         */
        static Object site(final MethodHandle method, final Object... arguments) {
            Object reply = null;
            Throwable failure = null;
            try {
                MethodHandle f = method;
                reply = f.invokeWithArguments(arguments);
                // The result must be a CallSite whose target type equals that MethodType exactly.
                if (!(reply instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)reply).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
            } catch (Error error) { throw error; } catch (Throwable failed) {
                failure = failed;
            }
            // Errors pass through as thrown; any other failure is wrapped in BootstrapMethodError.
            if (failure != null) throw new BootstrapMethodError(failure);
            return reply;
        }

        /**
         * Invokes a bootstrap handle for a constant value, requiring at least two parameters with
         * a Lookup first.
         */
        static Object constant(final MethodHandle method, final Object... arguments) {
            Object result = null;
            Throwable failure = null;
            try {
                if (method.type().parameterCount() < 2
                        || method.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                MethodHandle f = method;
                // Passing the result through an identity handle of class arguments[2] converts it
                // to that type or throws.
                result = MethodHandles.identity((Class<?>)arguments[2]).invoke(f.invokeWithArguments(arguments));
            } catch (Error error) { throw error; } catch (Throwable failed) {
                failure = failed;
            }
            if (failure != null) throw new BootstrapMethodError(failure);
            return result;
        }

        /**
         * A cause that is already a LinkageError is returned unchanged; otherwise the error
         * subclass follows the exception type, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException failure) {
            // Map the reflection exception to a matching linkage error.
            IncompatibleClassChangeError ice; if (failure.getCause() instanceof LinkageError)
                return (LinkageError)failure.getCause(); ice = new IncompatibleClassChangeError
                    (failure.getMessage());
            if (failure instanceof IllegalAccessException) ice = new IllegalAccessError
                    (failure.getMessage());
            if (failure instanceof NoSuchMethodException) ice = new NoSuchMethodError
                    (failure.getMessage());
            if (failure instanceof NoSuchFieldException) ice = new NoSuchFieldError
                    (failure.getMessage());
            // The new error's cause is the original's cause when present, else the original
            // exception.
            ice.initCause(failure.getCause() == null ? failure : failure.getCause());
            return ice;
        }

        /**
         * The cast to T is erased, so the original throwable is rethrown as is; the
         * RuntimeException return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable original) throws T
            { throw (T)original; }
    }
}

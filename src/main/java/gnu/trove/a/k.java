/*
 * Wraps a primitive byte-to-double map's iterator as a java.util.Iterator that yields boxed
 * Map.Entry objects. The constructor takes one cursor from the map's adapter, and each next call
 * advances that cursor and reads the key and value at its new position. Key and value are compared
 * against the map's no-entry markers and become null on a match; otherwise they are boxed through
 * call sites that are linked the first time they are used. Each l entry keeps this iterator as its
 * owner so it can reach the map later, and the nested Linkage$ class stores each linked call site,
 * or its linking error, for reuse.
 */
package gnu.trove.a;

import gnu.trove.charshort.ByteDoubleMap;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class k implements Iterator {

    /**
     * Map whose adapter supplies the cursor, the no-entry markers and the first argument of each
     * boxing call; l entries also reach the map through this field.
     */
    final ByteDoubleMap a;
    /**
     * Shared cursor: hasNext, remove and a() all act on this one object, so remove affects the
     * entry the cursor last reached.
     */
    private final gnu.trove.d.d_2 b;


    public k(final ByteDoubleMap map) {
        this.a = map;
        // The cursor is taken once, here, and every later call on this iterator uses it.
        b = map.adapter.map.g();
    }

    public Map.Entry<Byte, Double> a() {

        // c() is called before any read, so the key and value read below both come from the
        // position reached by this call.
        b.c();

        byte key = b.a();

        // A key equal to the map's a() marker becomes a null key; any other key is boxed by
        // site$0, which receives the adapter and the primitive key.
        final Byte theKey = (key == a.adapter.map.a()) ? null : site$0(a.adapter, key);

        // look up the value, if that's applicable
        final Double theValue;

        // The value is read from the same cursor position as the key, so the pair always matches.
        double val = b.ac_();

        // Same rule as for the key, but against the map's b() marker and boxed by site$1.
        theValue = (val == a.adapter.map.b()) ? null : site$1(a.adapter, val);

        // The entry gets this iterator as its owner, and the value becomes both its original and
        // its current value.
        return new l(this, theValue, theKey);
    }

    public boolean hasNext() {
        return b.hasNext();
    }

    public void remove() {
        b.remove();
    }

    /**
     * Raw Iterator, so next returns Object; it produces exactly the entry a() builds.
     */
    public Object next() {
        return a();
    }

    // Deciphers the target class, method name and descriptor from data and links a constant call site to it.
    private static Object nq(MethodHandles.Lookup lookup, String key, final MethodType type, String data) {
        Exception lastError = null;

        // state is set to 2 before any work, so the continue in the catch leaves the loop instead
        // of repeating it, and any failure ends in the BootstrapMethodError below.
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
                // The first eight chars of key are packed in pairs into four 32-bit seed words,
                // the higher-index char in the upper 16 bits; a key shorter than eight chars
                // throws here.
                seed[0] = chars[1] << 16 | chars[0];
                seed[1] = chars[3] << 16 | chars[2];
                seed[2] = chars[5] << 16 | chars[4];
                seed[3] = chars[7] << 16 | chars[6];
                chars = data.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        // At the start of each block of eight chars, 48 rounds stir the four state
                        // words, adding seed[round % 4] plus the round number; the state carries
                        // over from block to block, so every block sees new values.
                        for (int round = 0; round <= 47; round++) {
                            s1 += (s0 + (s0 << 6 ^ s0 >> 8)) + ((seed[round % 4] + round));
                            s0 += (s1 + (s1 << 6 ^ s1 >> 8)) + ((seed[round % 4] + round));
                            s3 += (s2 + (s2 << 6 ^ s2 >> 8)) + ((seed[round % 4] + round));
                            s2 += (s3 + (s3 << 6 ^ s3 >> 8)) + ((seed[round % 4] + round));
                        }
                    }
                    // Each char is XORed with 16 bits of state: even positions take the upper half
                    // of s0 or s2, odd positions the lower half of s1 or s3 through the char cast.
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

                // Layout of the result: chars[0] picks the lookup kind and chars[1] is the
                // class-name length, with the name starting at index 2. Example: if chars[1] is 5,
                // the name spans 2..6, index 7 holds the method-name length, the method name
                // starts at 8, and the remaining chars form the descriptor.
                Class<?> zlass = Class.forName(new String(chars, 2, chars[1]));
                // A value of 184 selects a static lookup; every other value selects a virtual
                // lookup, whose handle takes the receiver as its first parameter.
                switch (chars[0]) {
                    case 184: {
                        handle = lookup.findStatic(zlass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), k.class.getClassLoader()));
                        break;
                    }
                    default: {
                        handle = lookup.findVirtual(zlass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), k.class.getClassLoader()));
                    }
                }
                // asType adapts the handle to the call-site type; an incompatible type throws and
                // ends in BootstrapMethodError.
                handle = handle.asType(type);
            } catch (Exception ex) {
                lastError = ex;
                continue retry;
            }
            return new ConstantCallSite(handle);
        }
        // Reached only after an exception was caught; that exception is not attached as the cause.
        throw new BootstrapMethodError();
    }

    /**
     * Boxes a byte key through the call site in cell 0. The first call links it using the handle
     * from handle$0, and a LinkageError is stored in its place so later calls rethrow that same
     * error. invokeExact needs the static types (Object, byte)Byte to match type$1 exactly, hence
     * the casts.
     */
    private static Byte site$0(final Object map, final byte key) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null)
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        try {
            return ((Byte) ((CallSite) linked.get()).getTarget().invokeExact(map, key));
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle, a static method of this class with the type$0 signature;
     * reflective failures are stored as the matching LinkageError from failure.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(k.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        return ((MethodHandle) linked.get());
    }

    /**
     * Bootstrap signature: lookup, String, MethodType and String, returning Object, the same
     * parameter shape as nq.
     */
    private static MethodType type$0() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type for key boxing; Linkage$.site rejects a linked target whose type differs from
     * this.
     */
    private static MethodType type$1() {
        final Class<?>[] parameters = {Object.class, byte.class};
        return MethodType.methodType(Byte.class, parameters);
    }

    /**
     * Boxes a double value in the same way as site$0, using cell 2 and type$2.
     */
    private static Double site$1(final Object map, final double value) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        try {
            return ((Double) ((CallSite) linked.get()).getTarget().invokeExact(map, value));
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        final Class<?>[] parameters = {Object.class, double.class};
        return MethodType.methodType(Double.class, parameters);
    }

    /**
     * Per-class cache of three cells: 0 for the key site, 1 for the bootstrap handle, 2 for the
     * value site; each entry holds either a value or an error, never both.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell, and the stored entry is
         * returned, so threads racing to link all end up using the first result stored.
         */
        static Linkage$ keep(final int cell, final Object value, final LinkageError error) {Linkage$.cells.compareAndSet(cell, null, new Linkage$(value, error)); return Linkage$.cells.get(cell);}

        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Requires a bootstrap taking Lookup first and at least two parameters; its result is
         * passed through an identity handle of the class in staticArgs[2], which casts it.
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
         * staticArgs[2] is the expected MethodType. A result that is not a CallSite, or whose
         * target type differs, throws, and the exception is wrapped in BootstrapMethodError, while
         * Errors pass through unwrapped.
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
         * A LinkageError cause is returned as is; otherwise the exception kind picks the error
         * (access, method, field, else IncompatibleClassChangeError), with the original cause
         * kept.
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
         * The unchecked cast to T is erased, so checked throwables are rethrown without wrapping;
         * the RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {throw (T) t;}
    }
}

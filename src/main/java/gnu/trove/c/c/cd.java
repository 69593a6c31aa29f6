/*
 * Gives read-only access to another short-to-short map, b. Size, lookups, array copies, equality,
 * hashing, text and the procedure-driven traversals forward to b. The other overrides throw
 * UnsupportedOperationException at once, without reaching b. The views returned by c() and el_()
 * are each made once by passing b's matching view through a call site linked at run time (site$0,
 * site$1), then cached in transient fields. Linkage$, KX and handle$0 resolve those sites on first
 * use and keep either the site or the error for all later calls.
 */
package gnu.trove.c.c;

import gnu.trove.i_2;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Decorates another short-to-short map to make it unmodifiable.
 */
public class cd implements gnu.trove.f.al, Serializable {

    private static final long a = -1034234728574286014L;

    /**
     * The wrapped map. Every read is answered by it, so the wrapper shows changes made to b
     * directly. It is set once and is never null.
     */
    private final gnu.trove.f.al b;

    public cd(gnu.trove.f.al m) {
        // Fails at construction rather than on the first forwarded call.
        if (m == null)
            throw new NullPointerException();
        this.b = m;
    }

    @Override
    public int size() {
        return b.size();
    }

    @Override
    public boolean isEmpty() {
        return b.isEmpty();
    }

    @Override
    public boolean A_(short key) {
        return b.A_(key);
    }

    @Override
    public boolean b(short val) {
        return b.b(val);
    }

    @Override
    public short c(short key) {
        return b.c(key);
    }

    /**
     * Refuses unconditionally; each override below that throws UnsupportedOperationException does
     * the same and never reaches b.
     */
    @Override
    public short a(short key, short value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public short z_(short key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.f.al m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends Short, ? extends Short> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Cached result of c(), null until the first call. Being transient, it comes back null after
     * deserialization, so c() rebuilds it from b on next use.
     */
    private transient gnu.trove.i.g c = null;

    @Override
    public gnu.trove.i.g c() {
        // Built only once: later calls return this same object even if b.c() would now return a
        // different one.
        if (c==null)
            c = site$0(b.c());
        return c;
    }

    @Override
    public short[] ek_() {
        return b.ek_();
    }

    @Override
    public short[] a(short[] array) {
        return b.a(array);
    }

    /**
     * Cached result of el_(), filled lazily and kept transient in the same way as c.
     */
    private transient i_2 d = null;

    @Override
    public i_2 el_() {
        if (d==null)
            d = site$1(b.el_());
        return d;
    }

    @Override
    public short[] em_() {
        return b.em_();
    }

    @Override
    public short[] b(short[] array) {
        return b.b(array);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is checked first; any other object is judged by b's own equals. hashCode also
        // comes from b, so the two stay consistent.
        return o == this || b.equals(o);
    }

    @Override
    public int hashCode() {
        return b.hashCode();
    }

    @Override
    public String toString() {
        return b.toString();
    }

    @Override
    public short a() {
        return b.a();
    }

    @Override
    public short b() {
        return b.b();
    }

    @Override
    public boolean h_(gnu.trove.g.as procedure) {
        return b.h_(procedure);
    }

    @Override
    public boolean b(gnu.trove.g.as procedure) {
        return b.b(procedure);
    }

    @Override
    public boolean a(gnu.trove.g.at procedure) {
        return b.a(procedure);
    }

    /**
     * Each call builds a fresh ce over this wrapper. It reads through b but refuses changes and
     * removal.
     */
    @Override
    public gnu.trove.d.au g() {
        return new ce(this);
    }

    @Override
    public short b(short key, short value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.b.h function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.g.at procedure) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean e(short key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(short key, short value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public short a(short key, short oldValue, short newValue) {
        throw new UnsupportedOperationException();
    }

    /**
     * Static accessor that hands out the wrapped map of owner to code in this package, outside the
     * read-only wrapper.
     */
    static gnu.trove.f.al access$100(cd owner) {
        return owner.b;
    }

    // Resolves a call site from an encoded description of its target class, method and descriptor.
    private static Object KX(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        // Forms four key words from the first eight chars of name, two per int with the
        // higher-indexed char in the upper 16 bits (key[0] = name[1] << 16 | name[0]). A shorter
        // name fails the array access, which surfaces as BootstrapMethodError. The state words
        // start at zero, so the same name and data always give the same output.
        try {
            int h0 = 0;
            int h1 = 0;
            int h2 = 0;
            int h3 = 0;
            int[] key = new int[4];
            char[] nameChars = name.toCharArray();
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] chars = data.toCharArray();
            int length = chars.length;
            for (int pos = 0; pos < length; pos++) {
                // Every eight chars the state advances 48 more rounds, so each block gets fresh
                // values. Storing into a char keeps only the low 16 bits of the XOR, which is why
                // h0 and h2 are shifted to use their upper halves.
                if (pos % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                        h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                        h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                        h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                    }
                }
                switch (pos % 8) {
                    case 0:
                        chars[pos] ^= h0 >> 16;
                        break;
                    case 1:
                        chars[pos] ^= h1;
                        break;
                    case 2:
                        chars[pos] ^= h2 >> 16;
                        break;
                    case 3:
                        chars[pos] ^= h3;
                        break;
                    case 4:
                        chars[pos] ^= h0 >> 16;
                        break;
                    case 5:
                        chars[pos] ^= h1;
                        break;
                    case 6:
                        chars[pos] ^= h2 >> 16;
                        break;
                    case 7:
                        chars[pos] ^= h3;
                        break;
                    default:
                        break;
                }
            }
            // Layout after the XOR: chars[1] is the class-name length n, with the class name from
            // index 2. chars[n + 2] is the method-name length m, with the method name from n + 3,
            // and the descriptor is the rest. For n = 5 and m = 3, the class name is chars[2..6],
            // the method name is chars[8..10], and the descriptor starts at 11.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle target;
            // the first char selects a static target; anything else is virtual
            switch (chars[0]) {
                case '\u00b8':
                    target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cd.class.getClassLoader()));
                    break;
                default:
                    target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cd.class.getClassLoader()));
                    break;
            }
            // asType adapts the handle to the requested type, and ConstantCallSite fixes that
            // target for good. Any Exception on the way, such as a bad index or an unknown class
            // or method, becomes a BootstrapMethodError with no cause.
            return new ConstantCallSite(target.asType(type));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    // Caches one resolved call site, or the error met while resolving it, per slot.
    private static final class Linkage$ {
        /**
         * Slot 0 holds the site for site$0, slot 1 the bootstrap handle from handle$0, and slot 2
         * the site for site$1.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry stored in a slot survives, because compareAndSet fails once the
         * slot is filled. Reading the slot back makes a thread that lost a race adopt the winner's
         * entry, so every caller sees one result.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A slot that recorded a failure rethrows that same error on every later use instead of
         * retrying.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name, requested type and data. The result must be a
                // CallSite whose target type equals arguments[2]. Errors pass through unchanged;
                // any other throwable is wrapped in BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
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
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. An existing LinkageError cause is returned
         * as is; otherwise the subtype follows the exception class, defaulting to
         * IncompatibleClassChangeError. For a NoSuchMethodException with no cause, the result is a
         * NoSuchMethodError carrying its message, with that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable without a checked declaration, because T is inferred as unchecked
         * at the call. The RuntimeException return type lets callers write throw pass(...) so the
         * compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Looks up once a static method of this class taking (Lookup, String, MethodType, String) and
     * returning Object, used as bootstrap by site$0 and site$1. A lookup failure is stored as a
     * LinkageError and rethrown on each call.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(cd.class, "", type$0()), null);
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

    /**
     * Links slot 0 on first use with the type (Object) -> gnu.trove.i.g, then invokes the target
     * with p0. invokeExact needs the call's own type to match exactly, so p0 stays Object and the
     * result is cast straight to gnu.trove.i.g; changing either raises WrongMethodTypeException.
     */
    private static gnu.trove.i.g site$0(Object p0) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (gnu.trove.i.g) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            // Exceptions from the target reach the caller unchanged rather than wrapped.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(gnu.trove.i.g.class, parameters);
    }

    /**
     * Works like site$0 but uses slot 2 and an i_2 result, and serves el_().
     */
    private static i_2 site$1(Object p0) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (i_2) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(i_2.class, parameters);
    }
}

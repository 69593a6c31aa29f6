/*
 * Wraps a byte-to-double map so that reads pass straight through and every mutating method throws
 * UnsupportedOperationException. Queries, array copies, procedure traversals, equals, hashCode and
 * toString are forwarded to the map held in b. The two collection accessors build their result
 * once, through a static call that is linked at runtime, and cache it in transient fields. The
 * iterator is an h built over this wrapper rather than over the backing map. The INDY section
 * below resolves and caches those runtime-linked calls, and caches any linkage error so that later
 * calls rethrow it.
 */
package gnu.trove.c.c;

import gnu.trove.e_2;
import gnu.trove.i.a_2;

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
 * An unmodifiable view of a Map.
 */
public class g implements gnu.trove.f.c_2,
    Serializable {

    private static final long a = -1034234728574286014L;

    /**
     * The wrapped map. The constructor rejects null, so every forwarding method can dereference
     * this field without a check.
     */
    private final gnu.trove.f.c_2 b;

    public g(gnu.trove.f.c_2 m) {
        // Failing here, at construction, stops a null from surfacing later as a failure inside an
        // unrelated read.
        if (m == null) {
            throw new NullPointerException();
        }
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
    public boolean j_(final byte key) {
        return b.j_(key);
    }

    @Override
    public boolean a(final double val) {
        return b.a(val);
    }

    @Override
    public double b(final byte key) {
        return b.b(key);
    }

    /**
     * Each write operation, including clear, bulk put, transform, retain and adjust, throws
     * instead of reaching b, so the backing map cannot be changed through this wrapper.
     */
    @Override
    public double a(final byte key, final double value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double i_(final byte key) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void a(final gnu.trove.f.c_2 m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(final Map<? extends Byte,? extends Double> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Cached result of c(). Because the field is transient, default deserialization leaves it
     * null, and c() rebuilds it on first use.
     */
    private transient a_2 c = null;

    /**
     * Builds the wrapper once by passing b.c() through site$0, then returns the cached instance.
     * The null check is not synchronized, so concurrent first calls may each build a wrapper, and
     * the last write is kept.
     */
    @Override
    public a_2 c() {
        if (c == null) {
            c = site$0(b
                .c());
        }
        return c;
    }

    @Override
    public byte[] Z_() {
        return b.Z_();
    }

    @Override
    public byte[] a(final byte[] dest) {
        return b.a(dest);
    }

    /**
     * Cached result of aa_(). It is built lazily and rebuilt after deserialization, in the same
     * way as c.
     */
    private transient e_2 d = null;

    @Override
    public e_2 aa_() {
        if (d == null) {
            d = site$1(b
                .aa_());
        }
        return d;
    }

    @Override
    public double[] ab_() {
        return b.ab_();
    }

    @Override
    public double[] a(final double dest[]) {
        return b.a(dest);
    }

    /**
     * Uses identity first. Otherwise the backing map decides, so this wrapper equals whatever b
     * considers equal.
     */
    @Override
    public boolean equals(Object o) {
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
    public byte a() {
        return b.a();
    }


    @Override
    public double b() {
        return b.b();
    }


    @Override
    public boolean c_(gnu.trove.g.h procedure) {
        return b.c_(procedure);
    }


    @Override
    public boolean a(gnu.trove.g.z procedure) {
        return b.a(procedure);
    }


    @Override
    public boolean a(gnu.trove.g.c_2 procedure) {
        return b.a(procedure);
    }


    /**
     * The iterator is given this wrapper, not b. The h constructor obtains the map to iterate from
     * that wrapper.
     */
    @Override
    public gnu.trove.d.d_2 g() {
        return new h(this);
    }


    @Override
    public double b(byte key, double value) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void a(gnu.trove.b.c_2 function) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean b(gnu.trove.g.c_2 procedure) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean k_(byte key) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean c(byte key, double value) {
        throw new UnsupportedOperationException();
    }


    @Override
    public double a(byte key, double adjustAmount, double putAmount) {
        throw new UnsupportedOperationException();
    }

    /**
     * Static accessor for the backing map of the given wrapper.
     */
    static gnu.trove.f.c_2 access$100(final g map) {
        return map.b;
    }

    ////////////////////////////INDY

    private static Object KV(final MethodHandles.Lookup lookup,
        final String name, final MethodType type, final String str) {
        // This is the bootstrap method that the handle from handle$0 points to. Its signature is
        // the one type$0 describes.
        int attempt = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        // a single pass: the state is set before anything can fail
        while (state == 0) {
            MethodHandle target;
            try {
                // State is set to a non-zero value before any step that can throw, so the loop
                // body runs exactly once. A caught exception makes continue leave the loop and
                // reach the BootstrapMethodError at the end.
                state = 2;
                // key generation
                int d0 = 0, d1 = 0, d2 = 0, d3 = 0;
                // the method name encodes the key
                final int[] k = new int[] { (name.charAt(1) << 16) | name.charAt(0),
                    (name.charAt(3) << 16) | name.charAt(2), (name.charAt(5) << 16) | name.charAt(4),
                    (name.charAt(7) << 16) | name.charAt(6) };
                // The four key words come from the first eight characters of name, two per word.
                // For example, with 'a' as char 0 and 'b' as char 1, k[0] is ('b' << 16) | 'a',
                // which is 0x00620061. A name shorter than eight characters throws here, and the
                // failure path handles it.
                final char[] chars = str.toCharArray();
                // decrypt
                for (int i = 0, n = chars.length; i < n; i++) {
                    // The state words are remixed only at every eighth character. Indexes 0 to 7
                    // share one state, and index 8 triggers 48 more rounds that continue from it.
                    if (i % 8 == 0) {
                        for (int s = 0; s <= 47; s++) {
                            // There are 48 rounds, and s % 4 cycles through the four key words.
                            // Each round feeds one state word into its partner, in the pairs d0/d1
                            // and d2/d3.
                            d1 += d0 + ((d0 << 6) ^ (d0 >> 8)) + (k[s % 4] + s);
                            d0 += d1 + ((d1 << 6) ^ (d1 >> 8)) + (k[s % 4] + s);
                            d3 += d2 + ((d2 << 6) ^ (d2 >> 8)) + (k[s % 4] + s);
                            d2 += d3 + ((d3 << 6) ^ (d3 >> 8)) + (k[s % 4] + s);
                        }
                    }
                    // Each position in the group of eight uses a different state word, and
                    // positions 0, 2, 4 and 6 use its high half. The compound XOR on a char keeps
                    // only the low 16 bits.
                    switch (i % 8) {
                        case 0:
                            chars[i] ^= d0 >> 16;
                            break;
                        case 1:
                            chars[i] ^= d1;
                            break;
                        case 2:
                            chars[i] ^= d2 >> 16;
                            break;
                        case 3:
                            chars[i] ^= d3;
                            break;
                        case 4:
                            chars[i] ^= d0 >> 16;
                            break;
                        case 5:
                            chars[i] ^= d1;
                            break;
                        case 6:
                            chars[i] ^= d2 >> 16;
                            break;
                        case 7:
                            chars[i] ^= d3;
                            break;
                        default:
                            break;
                    }
                }
                // resolve
                final Class<?> cls = Class.forName(new String(chars, 2, chars[1]));
                // The decoded layout is as follows. chars[1] is the class-name length L, and the
                // class name occupies indexes 2 to L+1. chars[L+2] is the member-name length M,
                // and the member name starts at L+3. The method descriptor runs from L+M+3 to the
                // end. For example, with L=5 and M=3, the name spans indexes 8 to 10 and the
                // descriptor starts at 11.
                MethodHandle resolved;
                switch (chars[0]) {
                // invokestatic
                    case '\u00B8':
                        resolved = lookup.findStatic(cls, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                g.class.getClassLoader()));
                        break;
                    default:
                        resolved = lookup.findVirtual(cls, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                g.class.getClassLoader()));
                        break;
                }
                // Adapts the resolved handle to the exact call-site type requested. Site$ callers
                // later use invokeExact, which needs this exact type.
                target = resolved.asType(type);
            } catch (final Exception e) {
                // Any lookup, parse or class-loading exception is recorded here. The loop then
                // exits and BootstrapMethodError is thrown.
                failure = e;
                continue;
            }
            // A ConstantCallSite fixes the target permanently, so the resolution work above runs
            // once per linked site.
            return new ConstantCallSite(target);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Links call site 0 on first use. The bootstrap handle receives a lookup, a name, the site
     * type (Object)a_2 and a string argument, and the result is stored in cell 0. A LinkageError
     * is stored in the cell too, so every later call rethrows the same error instead of relinking.
     */
    private static a_2 site$0(final Object obj) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$
                    .keep(0, Linkage$
                        .site(handle$0(), MethodHandles.lookup(), "",
                            type$1(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The argument is static type Object and the result is cast to a_2. This matches
            // type$1 exactly, which invokeExact requires.
            return (a_2) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (final Throwable thrown) {
            // Rethrows the target's throwable unchanged, including checked ones, without wrapping
            // it.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves the static bootstrap method in g once and caches it in cell 1. Reflective
     * exceptions are converted by failure into the matching LinkageError before they are cached.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$
                    .keep(1, MethodHandles.lookup().findStatic(g.class, "",
                        type$0()), null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType, String) returning Object, which
     * is the signature of KV.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(a_2.class, parameters);
    }

    /**
     * Works the same way as site$0, but uses cell 2 and the site type (Object)e_2. It serves
     * aa_().
     */
    private static e_2 site$1(final Object obj) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$
                    .keep(2, Linkage$
                        .site(handle$0(), MethodHandles.lookup(), "",
                            type$2(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (e_2) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (final Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(e_2.class, parameters);
    }

    // caches the resolved call sites and bootstrap handle, or the error that linking raised
    private static final class Linkage$ {

        /**
         * Cell 0 holds the site used by c(), cell 1 holds the bootstrap handle, and cell 2 holds
         * the site used by aa_().
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Compare-and-set stores only into an empty cell, so the first result wins. A thread that
         * loses the race gets the stored winner, not its own value.
         */
        static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every access, so a site that failed to link keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Invokes the bootstrap with the arguments (lookup, name, type, extra). It then checks
         * that the result is a CallSite and that its target type equals arguments[2], the
         * requested MethodType.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (final Error e) {
                // Errors pass through unchanged. Any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (final Error e) {
                throw e;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause if there is one. Otherwise it maps the exception to the
         * matching error. For example, NoSuchMethodException becomes NoSuchMethodError, and
         * unrecognised types become IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
                // The cause is the original exception, or that exception's own cause when one
                // exists.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * The unchecked cast to T is erased, so a checked throwable escapes without being
         * declared. The RuntimeException return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

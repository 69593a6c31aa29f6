/*
 * Wraps a gnu.trove.f.D float-to-long map as a read-only view. Size, lookups, array copies,
 * procedure-driven traversal, equality, hashing and text all forward to the wrapped map in b,
 * while each method that would change contents throws UnsupportedOperationException. The two view
 * getters build their wrappers lazily through private call-site helpers and cache them in
 * transient fields. The iterator comes from aw, which reads back through this view. Linkage$ keeps
 * each resolved call site, or its linkage failure, in an atomic slot, so the first stored result
 * is reused or rethrown by every later call.
 */
package gnu.trove.c.c;

import gnu.trove.h_2;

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
 * Read-only view of a float-to-long map: queries go to the wrapped map,
 * every mutator throws UnsupportedOperationException.
 */
public class av implements gnu.trove.f.D, Serializable {

    /**
     * Serialization version identifier; changing it stops previously serialized views from being
     * read back.
     */
    private static final long a = -1034234728574286014L;

    /**
     * The wrapped map that every query and view delegates to; it is set once in the constructor.
     */
    private final gnu.trove.f.D b;

    public av(gnu.trove.f.D m) {
        // Rejecting null here means later delegation never runs against a missing map.
        if (m == null)
            throw new NullPointerException();
        this.b = m;
    }

    /**
     * Queries read the wrapped map live, so they reflect changes made directly on it after this
     * view was created.
     */
    @Override // Query Operations
    public int size() {
        return b.size();
    }

    @Override
    public boolean isEmpty() {
        return b.isEmpty();
    }

    @Override
    public boolean v_(float key) {
        return b.v_(key);
    }

    @Override
    public boolean a(long val) {
        return b.a(val);
    }

    @Override
    public long b(float key) {
        return b.b(key);
    }

    /**
     * This mutator and the ones after it throw before touching the wrapped map, so the view cannot
     * alter its contents.
     */
    @Override // Modification Operations
    public long a(float key, long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long u_(float key) {
        throw new UnsupportedOperationException();
    }

    @Override // Bulk Operations
    public void a(gnu.trove.f.D map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends Float, ? extends Long> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Lazily built wrapper for the key view; it is transient, so it is null after deserialization
     * and c() rebuilds it on demand.
     */
    private transient gnu.trove.i.d_2 c = null;

    @Override // Views
    public gnu.trove.i.d_2 c() {
        // Only a null cache triggers a build; the check is unsynchronized, so concurrent first
        // calls may each build one and the last write stays.
        if (c == null) {
            Object keys = b.c();
            // The wrapped map's key view goes through the call site in slot 0, which hands it back
            // typed as gnu.trove.i.d_2.
            c = site$0(keys);
        }
        return c;
    }

    @Override
    public float[] cg_() {
        return b.cg_();
    }

    @Override
    public float[] a(float[] dest) {
        return b.a(dest);
    }

    private transient h_2 d = null;

    @Override
    public h_2 ch_() {
        // Same lazy scheme as c(), using slot 2 and returning h_2.
        if (d == null) {
            final Object c = b.ch_();
            d = site$1(c);
        }
        return d;
    }

    @Override
    public long[] ci_() {
        return b.ci_();
    }

    @Override
    public long[] a(long[] dest) {
        return b.a(dest);
    }

    @Override
    public boolean equals(Object o) {
        // Identity short-circuits; otherwise equality is decided entirely by the wrapped map, so
        // the view equals whatever the wrapped map considers equal to o.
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
    public float a() {
        return b.a();
    }

    @Override
    public long b() {
        return b.b();
    }

    @Override
    public boolean f_(gnu.trove.g.I procedure) {
        return b.f_(procedure);
    }

    @Override
    public boolean a(gnu.trove.g.aa procedure) {
        return b.a(procedure);
    }

    @Override
    public boolean a(gnu.trove.g.G procedure) {
        return b.a(procedure);
    }

    /**
     * Each call returns a fresh aw over this view.
     */
    @Override
    public gnu.trove.d.I g() {
        return new aw(this);
    }

    /**
     * These mutators also throw before reading their arguments, so even a call that would leave
     * the map unchanged fails.
     */
    @Override
    public long b(float key, long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.b.f function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.g.G procedure) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean w_(float key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(float key, long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long a(float key, long adjust_amount, long put_amount) {
        throw new UnsupportedOperationException();
    }

    // Accessor for the wrapped map
    static gnu.trove.f.D access$100(av view) {
        // Returns the wrapped map directly, with no copy and no check.
        return view.b;
    }


    //Invokedynamic linkage internals
    private static final class Linkage$ {
        /**
         * Slots 0 and 2 hold the call sites for the two view getters, and slot 1 holds the
         * bootstrap handle; each slot is filled once, with either a value or an error.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object callSite, LinkageError fail) {
            this.value = callSite;
            this.error = fail;
        }

        static Linkage$ keep(int index, Object callSite, LinkageError fail) {
            // compareAndSet fills only an empty slot, so when threads race the first stored result
            // wins, and reading back the slot gives each caller that winner rather than its own
            // candidate.
            cells.compareAndSet(index, null, new Linkage$(callSite, fail));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown on every use, so a slot that failed once keeps failing
            // the same way.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                // args are laid out as lookup, name, expected type, extra; the result must be a
                // CallSite whose target type equals args[2], else ClassCastException or
                // WrongMethodTypeException is raised and then wrapped below.
                Object callSite = bootstrapMethod.invokeWithArguments(args);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                // Errors pass through unchanged; any other throwable becomes a
                // BootstrapMethodError carrying it as the cause.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                // Requires a bootstrap that takes a Lookup first and has at least two parameters,
                // then passes its result through an identity handle for the class in args[2],
                // which converts it to that type.
                if (bootstrapMethod.type().parameterCount() < 2 ||
                        bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class
                        ) {
                    throw new BootstrapMethodError();
                }
                MethodHandle asType = MethodHandles.identity((Class<?>) args[2]);
                Object constant = bootstrapMethod.invokeWithArguments(args);
                constant = asType.invoke(constant);
                return constant;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is returned as is; otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their Error counterparts,
            // anything else to IncompatibleClassChangeError, with the cause set to the underlying
            // cause or the exception itself.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError fail = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException)
                    fail = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException)
                    fail = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException)
                    fail = new NoSuchFieldError(e.getMessage());
                fail.initCause(e.getCause() == null ? e : e.getCause());
                return fail;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so any throwable, checked ones included, is rethrown
            // unchanged; the return type only lets callers write throw pass(t).
            throw (T) t;
        }
    }

    //Invokedynamic bootstrap
    private static Object ZO(MethodHandles.Lookup lookup, String unixSeed, MethodType type, String encoded) {
        // Bootstrap: decodes the encoded string into an owner class, a member name and a method
        // descriptor, finds that method as static or virtual, adapts it to the call site's type
        // and wraps it in a ConstantCallSite.
        MethodHandle callSite = null;
        Exception failure = null;
        try {
            //Decode input
            int seedbuf0 = 0, seedbuf1 = 0, seedbuf2 = 0, seedbuf3 = 0;

            // The first eight chars of unixSeed form four 32-bit words, with the odd-index char in
            // the high 16 bits; for chars c0 and c1, env[0] is (c1 << 16) | c0.
            int[] env =
                    new int[]{(unixSeed.toCharArray()[1] << 16) | unixSeed.toCharArray()[0],
                            (unixSeed.toCharArray()[3] << 16) | unixSeed.toCharArray()[2],
                            (unixSeed.toCharArray()[5] << 16) | unixSeed.toCharArray()[4],
                            (unixSeed.toCharArray()[7] << 16) | unixSeed.toCharArray()[6]};


            char[] chars = encoded.toCharArray();
            // Decodes in place: each char is XORed with 16 bits of one of four running state
            // words, chosen by i % 8.
            for (int i = 0, len = chars.length; i < len; i++) {
                // At the start of each block of eight chars the state advances by 48 mixing
                // rounds, so the key depends only on position, and decoding must start at index 0
                // and run in order.
                if ((i % 8) == 0) {
                    for (int j = 0; j <= 47; j++) {
                        // Both pairs of state words are stirred with the same round constant env[j
                        // % 4] + j; int additions wrap on overflow as part of the mixing.
                        seedbuf1 += seedbuf0 + ((seedbuf0 << 6) ^ (seedbuf0 >> 8)) + (env[j % 4] + j);
                        seedbuf0 += seedbuf1 + ((seedbuf1 << 6) ^ (seedbuf1 >> 8)) + (env[j % 4] + j);

                        seedbuf3 += seedbuf2 + ((seedbuf2 << 6) ^ (seedbuf2 >> 8)) + (env[j % 4] + j);
                        seedbuf2 += seedbuf3 + ((seedbuf3 << 6) ^ (seedbuf3 >> 8)) + (env[j % 4] + j);
                    }
                }

                // Even positions take the high 16 bits of seedbuf0 or seedbuf2; odd positions take
                // the low 16 bits of seedbuf1 or seedbuf3.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) ((char) (seedbuf0 >> 16) ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) ((char) (seedbuf1) ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) ((char) (seedbuf2 >> 16) ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) ((char) (seedbuf3) ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) ((char) (seedbuf0 >> 16) ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) ((char) (seedbuf1) ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) ((char) (seedbuf2 >> 16) ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) ((char) (seedbuf3) ^ chars[i]);
                        break;
                }
            }
            // Decoded layout: chars[0] selects the lookup kind, chars[1] is the owner name length
            // n (name at 2..n+1), chars[n+2] is the member name length m (name from n+3), and the
            // descriptor runs from n+m+3 to the end; for n = 5 and m = 3 the name is at 8..10 and
            // the descriptor starts at 11.
            Class owner = Class.forName(new String(chars, 2, chars[1]));
            // 184 is the JVM invokestatic opcode and selects findStatic; any other value is looked
            // up as a virtual method, with descriptor types resolved through this class's loader.
            switch (chars[0]) {
                case 184: //INVOKESTATIC
                    callSite = lookup.findStatic(owner,
                            new String(chars, chars[1] + 3,
                                    chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    av.class.getClassLoader()));
                    break;
                default:
                    callSite = lookup.findVirtual(owner,
                            new String(chars, chars[1] + 3,
                                    chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    av.class.getClassLoader()));
            }
            // Adapting to the call site's exact type lets callers use invokeExact; a mismatch
            // throws here and ends up as a BootstrapMethodError.
            callSite = callSite.asType(type);
        } catch (Exception e) {
            failure = e;
        }
        // Any exception from decoding, class loading or lookup surfaces only as a
        // BootstrapMethodError with no cause attached.
        if (failure != null)
            throw new BootstrapMethodError();
        return new ConstantCallSite(callSite);
    }

    /**
     * Resolves slot 0 on first use, storing either the call site or its LinkageError, then calls
     * the target with invokeExact, which needs the target type to be exactly (Object)d_2, as
     * Linkage$.site checks.
     */
    private static gnu.trove.i.d_2 site$0(Object arg0) {
        Linkage$ result = Linkage$.cells.get(0);
        if (result == null) {
            try {
                result = Linkage$.keep(0,
                        Linkage$.site(handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$1(), ""),
                        null);
            } catch (LinkageError e) {
                result = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (gnu.trove.i.d_2) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            // Throwables from the target propagate unchanged, including checked ones.
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodHandle handle$0() {
        // Looks up this class's bootstrap method with the four-argument type from type$0 and
        // caches the handle, or its LinkageError, in slot 1, which both call-site slots share.
        Linkage$ result = Linkage$.cells.get(1);
        if (result == null) {
            try {
                result = Linkage$.keep(1, MethodHandles.lookup().findStatic(av.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                result = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType type$0() {
        // Matches the bootstrap's parameter list: lookup, seed string, call-site type and encoded
        // string, returning Object.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        // Call-site type for slot 0: one Object in, d_2 out.
        return MethodType.methodType(gnu.trove.i.d_2.class, new Class<?>[]{Object.class});
    }


    /**
     * Same resolve-once scheme as site$0, but for slot 2 with the type from type$2.
     */
    private static h_2 site$1(Object arg0) {
        Linkage$ result = Linkage$.cells.get(2);
        if (result == null) {
            try {
                result = Linkage$.keep(2,
                        Linkage$.site(handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$2(), ""),
                        null);
            } catch (LinkageError e) {
                result = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (h_2) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(h_2.class, new Class<?>[]{Object.class});
    }
}

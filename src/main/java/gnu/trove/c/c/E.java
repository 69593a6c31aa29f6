/*
 * Exposes another map of char keys to int values as read-only. Sizes, lookups, key and value
 * arrays, bulk visits, equality, hashing and text all go straight to the wrapped map, and the
 * other map operations throw UnsupportedOperationException. The views returned by c() and aP_()
 * are built on first request by passing the wrapped map's own views through lazily linked method
 * handles, then cached. A nested cache links each handle once and keeps either the call site or
 * the LinkageError that linking raised, so later calls repeat the first outcome. Iterators come
 * from F, which reads through this wrapper.
 */
package gnu.trove.c.c;

import gnu.trove.g_2;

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
 * Only the wrapped map is serialized; the two cached views are transient, so after deserialization
 * they are null again and are rebuilt on the next request.
 */
public class E implements gnu.trove.f.m, Serializable {

    private static final long a = -1034234728574286014L;
    /**
     * Backing map that every read is forwarded to; the constructor keeps it non-null and it never
     * changes afterwards.
     */
    private final gnu.trove.f.m b;
    /**
     * View cache for c(); stays null until c() is first called.
     */
    private transient gnu.trove.i.b_2 c = null;
    /**
     * View cache for aP_(); filled on the first call and reused after that.
     */
    private transient g_2 d = null;

    public E(gnu.trove.f.m map) {
        // Rejecting null here makes a bad argument fail at construction instead of on the first
        // forwarded call.
        if (map == null) throw new NullPointerException();
        this.b = map;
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
    public boolean r_(char key) {
        return b.r_(key);
    }

    @Override
    public boolean a(int value) {
        return b.a(value);
    }

    @Override
    public int b(char key) {
        return b.b(key);
    }

    @Override
    public int a(char key, int value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int q_(char key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.f.m map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends Character, ? extends Integer> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public gnu.trove.i.b_2 c() {
        // The wrapped map's view is adapted through site$0 only once; later calls return the same
        // cached object.
        if (c == null) c = E.site$0(b.c());
        return c;
    }

    @Override
    public char[] aO_() {
        return b.aO_();
    }

    @Override
    public char[] a(char[] dest) {
        return b.a(dest);
    }

    @Override
    public g_2 aP_() {
        if (d == null) d = E.site$1(b.aP_());
        return d;
    }

    @Override
    public int[] aQ_() {
        return b.aQ_();
    }

    @Override
    public int[] a(int[] dest) {
        return b.a(dest);
    }

    @Override
    public boolean equals(Object o) {
        // The identity check short-circuits, and otherwise the result is whatever the backing map
        // says about o, so the wrapper compares equal to maps its backing map equals.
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
    public char a() {
        return b.a();
    }

    @Override
    public int b() {
        return b.b();
    }

    @Override
    public boolean e_(gnu.trove.g.q procedure) {
        return b.e_(procedure);
    }

    @Override
    public boolean a(gnu.trove.g.R procedure) {
        return b.a(procedure);
    }

    @Override
    public boolean a(gnu.trove.g.n procedure) {
        return b.a(procedure);
    }

    @Override
    public gnu.trove.d.o g() {
        // Each call gives a fresh F that wraps this object rather than the backing map directly.
        return new F(this);
    }

    @Override
    public int b(char key, int value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.b.e function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.g.n procedure) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean s_(char key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(char key, int delta) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int a(char key, int value, int newValue) {
        throw new UnsupportedOperationException();
    }

    /**
     * Gives package code the backing map held in b.
     */
    static gnu.trove.f.m access$100(E map) {
        return map.b;
    }

    /**
     * Bootstrap method that turns its descriptor argument into a call site. It packs the first
     * eight chars of name into four 32-bit key words, each pair as high and low halves. It then
     * XORs a keystream over the descriptor's chars to recover a method reference. A name shorter
     * than eight chars, an unknown class or method, or a type that does not fit all raise an
     * exception, and each of these is rethrown as a BootstrapMethodError with no cause.
     */
    private static Object Zi(MethodHandles.Lookup lookup, String name, MethodType type, String descriptor) {
        MethodHandle handle;
        try {
            int s = 0;
            int t = 0;
            int q = 0;
            int r = 0;
            // The first eight chars of the name form the key that decodes the descriptor
            int[] key = new int[4];
            char[] nameChars = name.toCharArray();
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] output = descriptor.toCharArray();
            int len = output.length;
            for (int h = 0; h < len; h++) {
                // The four accumulators are refreshed once per block of eight chars, so chars 0–7
                // share one state and chars 8–15 share the next.
                if (h % 8 == 0) {
                    // Forty-eight rounds cycle through the four key words in order (round % 4),
                    // each adding the round number, and feed each pair of accumulators into the
                    // other.
                    for (int round = 0; round <= 47; round++) {
                        t += s + (s << 6 ^ s >> 8) + (key[round % 4] + round);
                        s += t + (t << 6 ^ t >> 8) + (key[round % 4] + round);
                        r += q + (q << 6 ^ q >> 8) + (key[round % 4] + round);
                        q += r + (r << 6 ^ r >> 8) + (key[round % 4] + round);
                    }
                }
                // Position within the block picks which accumulator's bits are XORed in. Positions
                // 0, 2, 4 and 6 use the high half of s or q, and the others use the low half of t
                // or r; the char cast keeps 16 bits.
                switch (h % 8) {
                    case 0:
                        output[h] = (char) (s >> 16 ^ output[h]);
                        break;
                    case 1:
                        output[h] = (char) (t ^ output[h]);
                        break;
                    case 2:
                        output[h] = (char) (q >> 16 ^ output[h]);
                        break;
                    case 3:
                        output[h] = (char) (r ^ output[h]);
                        break;
                    case 4:
                        output[h] = (char) (s >> 16 ^ output[h]);
                        break;
                    case 5:
                        output[h] = (char) (t ^ output[h]);
                        break;
                    case 6:
                        output[h] = (char) (q >> 16 ^ output[h]);
                        break;
                    case 7:
                        output[h] = (char) (r ^ output[h]);
                        break;
                    default:
                        break;
                }
            }
            // Decoded layout: opcode, owner length, owner, name length, name, method descriptor
            Class<?> owner = Class.forName(new String(output, 2, output[1]));
            MethodHandle target;
            switch (output[0]) {
                case '\u00b8':
                    target = lookup.findStatic(owner, new String(output, output[1] + 3, output[output[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(output, output[1] + output[output[1] + 2] + 3,
                            output.length - (output[1] + output[output[1] + 2] + 3)), E.class.getClassLoader()));
                    break;
                default:
                    target = lookup.findVirtual(owner, new String(output, output[1] + 3, output[output[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(output, output[1] + output[output[1] + 2] + 3,
                            output.length - (output[1] + output[output[1] + 2] + 3)), E.class.getClassLoader()));
                    break;
            }
            // asType adapts the resolved method to the type the caller asked for, such as an
            // Object parameter. If the two cannot be adapted, the exception lands in the catch
            // below.
            handle = target.asType(type);
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target, so the cached site always calls the same method.
        return new ConstantCallSite(handle);
    }

    /**
     * Uses cell 0. The first call links a call site through the bootstrap handle and stores either
     * the site or the LinkageError, and every later call reuses that result. invokeExact needs the
     * static type (Object) to gnu.trove.i.b_2 to match type$1 exactly, and Linkage$.site has
     * already checked that.
     */
    private static gnu.trove.i.b_2 site$0(Object arg) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (gnu.trove.i.b_2) ((CallSite) linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that both call sites share. A ReflectiveOperationException
     * is turned into a LinkageError so it can be stored and rethrown in the same way as a linking
     * error.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(E.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of Zi: lookup, name, requested type and descriptor, returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(gnu.trove.i.b_2.class, parameters);
    }

    /**
     * Same scheme as site$0, but it uses cell 2 and type$2 and returns a g_2 view.
     */
    private static g_2 site$1(Object arg) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (g_2) ((CallSite) linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(g_2.class, parameters);
    }

    /**
     * One-shot holder that stores either a linked value or the error from linking it, never both
     * in practice.
     */
    private static final class Linkage$ {

        /**
         * Cell 0 holds the site for c(), cell 1 the bootstrap handle, and cell 2 the site for
         * aP_().
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win a race. Returning the stored cell, not the new
         * one, gives every thread the same result.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            Linkage$.cells.compareAndSet(index, null, new Linkage$(value, error));
            return Linkage$.cells.get(index);
        }

        /**
         * The stored error is thrown again on every call, so a failed link fails the same way each
         * time instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the requested MethodType. The result must be a CallSite whose target has
         * exactly that type, or linking fails. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object value = bootstrapMethod.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle caster = MethodHandles.identity((Class<?>) args[2]);
                return caster.invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is the
         * exception itself. A cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked cast with T inferred lets any throwable, checked or not, leave without a
         * throws clause. The RuntimeException return type lets callers write it after throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}

/*
 * Gives a read-only view of a map held in b. Size, lookups, array copies, equality, hashing,
 * string form and the traversal methods forward to b, and every method that would change the map
 * throws UnsupportedOperationException. The key set and the a_2 view are built lazily from b
 * through the dynamically linked methods site$0 and site$1, then cached in transient fields. Both
 * linked methods share one bootstrap handle from handle$0, and their call sites and failures are
 * kept in the Linkage$ cells, so linking happens once per class and a failure is rethrown on later
 * calls. The iterator comes from br, which is given this wrapper.
 */
package gnu.trove.c.c;

import gnu.trove.a_2;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds no state but the wrapped map and two lazily built views; the wrapper itself adds no
 * entries.
 */
public class bq<K> implements gnu.trove.f.X<K>, Serializable {

    private static final long a = -1034234728574286014L;

    /**
     * The wrapped map instance.
     */
    private final gnu.trove.f.X<K> b;

    /**
     * Constructor
     *
     * @param delegate the map to wrap. May not be <code>null</code>.
     * @throws NullPointerException if <tt>delegate</tt> is <code>null</code>
     */
    public bq(gnu.trove.f.X<K> delegate) {
        // Null is rejected at once, so later forwarding calls never meet a null map.
        if (delegate == null)
            throw new NullPointerException();
        this.b = delegate;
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
    public boolean a(Object key) {
        return b.a(key);
    }

    @Override
    public boolean a(byte val) {
        return b.a(val);
    }

    @Override
    public byte b(Object key) {
        return b.b(key);
    }

    @Override
    public byte a(K key, byte value) {
        // Every mutator from here on throws before touching b, so the wrapped map cannot be
        // changed through this view.
        throw new UnsupportedOperationException();
    }

    @Override
    public byte a_(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.f.X<? extends K> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends K, ? extends Byte> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Cached key view, built on the first call to a(). Because it is transient, it is null after
     * deserialization and rebuilt on the next call.
     */
    private transient Set<K> c = null;

    @Override
    public Set<K> a() {
        if (c == null)
            c = site$0(b.a());
        return c;
    }

    @Override
    public Object[] b() {
        return b.b();
    }

    @Override
    public K[] a(K[] array) {
        return b.a(array);
    }

    /**
     * Cached a_2 view, built on the first call to c(); it is transient, so it is rebuilt after
     * deserialization.
     */
    private transient a_2 d = null;

    @Override
    public a_2 c() {
        if (d == null)
            d = site$1(b.c());
        return d;
    }

    @Override
    public byte[] n_() {
        return b.n_();
    }

    @Override
    public byte[] a(byte[] dest) {
        return b.a(dest);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is checked first; otherwise equality is decided by the wrapped map, so a
        // wrapper equals any map its delegate equals.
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
    public byte m_() {
        return b.m_();
    }

    @Override
    public boolean a_(final gnu.trove.g.aj<? super K> procedure) {
        return b.a_(procedure);
    }

    @Override
    public boolean a(final gnu.trove.g.h procedure) {
        return b.a(procedure);
    }

    @Override
    public boolean a(final gnu.trove.g.ac<? super K> p) {
        return b.a(p);
    }

    @Override
    public gnu.trove.d.ae<K> o_() {
        // The iterator gets this wrapper rather than b.
        return new br(this);
    }

    @Override
    public byte b(K key, byte val) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.b.a function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.g.ac<? super K> procedure) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean d(K key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(K key, byte val) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte a(K key, byte amount, byte put) {
        throw new UnsupportedOperationException();
    }

    static gnu.trove.f.X access$100(bq map) {
        // Package-level static accessor returning the wrapped map of the given wrapper.
        return map.b;
    }

    // Decodes the encoded method reference keyed by the call-site name and links it as a constant call site.
    private static Object az(final java.lang.invoke.MethodHandles.Lookup caller, final java.lang.String name, final java.lang.invoke.MethodType type, final String descriptors) {
        int[] m = null;
        char[] k = null;
        boolean finished = false;
        Exception thrown;
        do {
            try {
                finished = true;
                int c = 0, j = 0, l = 0, i = 0;
                m = new int[4];
                k = name.toCharArray();
                // The first eight chars of name become a four-int key, two chars per int with the
                // higher-indexed char shifted into the upper 16 bits. A name shorter than eight
                // chars throws, which ends in the BootstrapMethodError after the loop.
                m[0] = k[1] << 16 | k[0];
                m[1] = k[3] << 16 | k[2];
                m[2] = k[5] << 16 | k[4];
                m[3] = k[7] << 16 | k[6];
                Object o = null;
                k = descriptors.toCharArray();
                // Each char of descriptors is XORed with a keystream. At each multiple of eight,
                // the accumulators c, j, l and i are stirred 48 more rounds from the key. Offsets
                // 0 to 7 in the block then use, in turn, the high half of j, c, the high half of
                // i, l, and then the same four again.
                for (int h = 0, d = k.length, e; h < d; h++) {
                    if (h % 8 == 0) {
                        for (e = 0; e <= 47; e++) {
                            c += j + (j << 6 ^ j >> 8) + (m[e % 4] + e);
                            j += c + (c << 6 ^ c >> 8) + (m[e % 4] + e);
                            l += i + (i << 6 ^ i >> 8) + (m[e % 4] + e);
                            i += l + (l << 6 ^ l >> 8) + (m[e % 4] + e);
                        }
                    }
                    switch (h % 8) {
                        case 0:
                            k[h] = (char) (j >> 16 ^ k[h]);
                            break;
                        case 1:
                            k[h] = (char) (c ^ k[h]);
                            break;
                        case 2:
                            k[h] = (char) (i >> 16 ^ k[h]);
                            break;
                        case 3:
                            k[h] = (char) (l ^ k[h]);
                            break;
                        case 4:
                            k[h] = (char) (j >> 16 ^ k[h]);
                            break;
                        case 5:
                            k[h] = (char) (c ^ k[h]);
                            break;
                        case 6:
                            k[h] = (char) (i >> 16 ^ k[h]);
                            break;
                        case 7:
                            k[h] = (char) (l ^ k[h]);
                            break;
                    }
                }
                // Decoded layout: k[0] picks the lookup kind and k[1] is the class-name length,
                // with the class name starting at index 2. The char at k[1]+2 is the method-name
                // length, the method name follows it, and everything after it is the descriptor,
                // resolved with this class's loader.
                Class<?> n = Class.forName(new String(k, 2, k[1]));
                // The value 184 selects findStatic; any other value selects findVirtual. asType
                // then adapts the handle to the requested call-site type.
                switch (k[0]) {
                    case 184:
                        return new java.lang.invoke.ConstantCallSite(caller.findStatic(n, new String(k, k[1] + 3, k[k[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(k, k[1] + k[k[1] + 2] + 3, k.length - (k[1] + k[k[1] + 2] + 3)),
                                bq.class.getClassLoader())).asType(type));
                    default:
                        return new java.lang.invoke.ConstantCallSite(caller.findVirtual(n, new String(k, k[1] + 3, k[k[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(k, k[1] + k[k[1] + 2] + 3, k.length - (k[1] + k[k[1] + 2] + 3)),
                                bq.class.getClassLoader())).asType(type));
                }
            } catch (Exception e) {
                // The exception is only recorded. finished was already true, so the loop exits
                // after one pass and a BootstrapMethodError without a cause is thrown.
                thrown = e;
            }
        } while (!finished);
        throw new BootstrapMethodError();
    }

    private static java.util.Set site$0(Object receiver) {
        // Slot 0 caches the call site that turns a key set into a Set. Only the first stored
        // outcome is kept, and later callers reuse it.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError t) {
                // A LinkageError is stored as the outcome, so the same error is rethrown on every
                // later call.
                linked = Linkage$.keep(0, null, t);
            }
        }
        try {
            // The call must match type$1 exactly, one Object parameter and a Set result, which
            // explains the Object receiver and the cast.
            return (java.util.Set) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            // pass rethrows the Throwable as it is, checked or not.
            throw Linkage$.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle handle$0() {
        // Slot 1 holds the bootstrap handle shared by site$0 and site$1.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(bq.class, "", type$0()), null);
            } catch (java.lang.ReflectiveOperationException r) {
                // A reflective failure becomes the matching LinkageError before it is cached.
                linked = Linkage$.keep(1, null, Linkage$.failure(r));
            } catch (java.lang.LinkageError l) {
                linked = Linkage$.keep(1, null, l);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        // Must match the parameters of az: Lookup, name String, MethodType and descriptor String,
        // returning Object.
        Class<?>[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = String.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static java.lang.invoke.MethodType type$1() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(java.util.Set.class, parameters);
    }

    private static a_2 site$1(Object receiver) {
        // Slot 2 caches the second call site, which maps the result of b.c() to an a_2.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError t) {
                linked = Linkage$.keep(2, null, t);
            }
        }
        try {
            // The exact type is Object to a_2, as built by type$2.
            return (a_2) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(a_2.class, parameters);
    }

    // Holds each linked call site or its linkage failure, one slot per site.
    private static final class Linkage$ {
        /**
         * Indexed by slot: 0 and 2 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int idx, final Object value, final LinkageError error) {
            // compareAndSet writes only into a null slot, so when threads race, each of them
            // returns the single winning entry.
            cells.compareAndSet(idx, null, new Linkage$(value, error));
            return cells.get(idx);
        }

        Object get() {
            // A cached error is thrown on every read, so a failed link is never retried.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(final java.lang.invoke.MethodHandle bootstrapMethod, Object... args) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(args);
                if (result instanceof java.lang.invoke.CallSite) {
                    // args[2] is the requested MethodType, and the returned call site must have
                    // exactly that target type.
                    if (((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                        return result;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error e) {
                // Errors propagate unchanged; other throwables are wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final java.lang.invoke.MethodHandle bootstrapMethod, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. Its result
                // is then cast through identity of the class in args[2].
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException rt) {
            // A LinkageError cause is reused directly. Otherwise access, missing-method and
            // missing-field failures get their matching error, and anything else gets
            // IncompatibleClassChangeError; for example, an IllegalAccessException with no cause
            // becomes an IllegalAccessError caused by that exception.
            if (rt.getCause() instanceof java.lang.LinkageError)
                return (java.lang.LinkageError) rt.getCause();
            LinkageError linkageError = new java.lang.IncompatibleClassChangeError(rt.getMessage());
            if (rt instanceof java.lang.IllegalAccessException)
                linkageError = new IllegalAccessError(rt.getMessage());
            if (rt instanceof java.lang.NoSuchMethodException)
                linkageError = new java.lang.NoSuchMethodError(rt.getMessage());
            if (rt instanceof java.lang.NoSuchFieldException)
                linkageError = new java.lang.NoSuchFieldError(rt.getMessage());
            linkageError.initCause(rt.getCause() == null ? rt : rt.getCause());
            return linkageError;
        }

        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable exc) throws T {
            // The erased cast lets a checked Throwable escape undeclared. The RuntimeException
            // return type exists only so callers can write throw pass(t).
            throw (T) exc;
        }

        static {
            // Three slots: one for each of the two call sites and one for the shared bootstrap
            // handle.
            cells = new AtomicReferenceArray(3);
        }
    }
}

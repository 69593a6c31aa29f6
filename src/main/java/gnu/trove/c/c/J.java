/*
 * Wraps an o map so that queries pass through to a delegate and every mutating method throws
 * UnsupportedOperationException. The delegate is fixed at construction and must not be null. The
 * views returned by aX_ and c() are built lazily. site$0 and site$1 link call sites through
 * handle$0 and the Qr bootstrap, cache each outcome in Linkage$.cells, and invoke the linked
 * target on the delegate's own view. The result is kept in a transient field. equals, hashCode and
 * toString defer to the delegate, and aZ_ returns a new K over this wrapper.
 */
package gnu.trove.c.c;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A wrapper for a char to Object map which does not allow
 * modification but does pass query operations to the underlying object.
 *
 * @param <V> the value type
 */
public class J<V> implements gnu.trove.f.o<V>, Serializable {

    private static final long a = -1034234728574286014L;

    /**
     * Target of every query; final and null-checked in the constructor, so it is never null
     * afterwards.
     */
    private final gnu.trove.f.o<V> b;

    public J(gnu.trove.f.o<V> a_delegate) {
        // Validity checks
        if (a_delegate == null) {
            // Failing here means no delegated call later needs its own null check.
            throw new NullPointerException();
        }

        b = a_delegate;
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
    public boolean y_(final char a_char) {
        return b.y_(a_char);
    }

    @Override
    public boolean a(Object a_object) {
        return b.a(a_object);
    }

    @Override
    public V b(char a_char) {
        return b.b(a_char);
    }

    @Override
    public V a(char a_char, V a_object) {
        // Writes are refused instead of reaching the delegate, so this wrapper never changes it.
        throw new UnsupportedOperationException();
    }

    @Override
    public V c(char a_char) {
        throw new UnsupportedOperationException();
    }

    /**
     * Bulk copies are refused for both map kinds, just like single puts.
     */
    @Override
    public void a(gnu.trove.f.o<? extends V> a_map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends Character, ? extends V> a_map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Cached aX_ view. Being transient, it reads as null after deserialization and is rebuilt on
     * first use.
     */
    private transient gnu.trove.i.b_2 c = null;

    @Override
    public gnu.trove.i.b_2 aX_() {
        // Not synchronized: concurrent first calls may each build a view, and the last write is
        // kept.
        if (c == null) {
            // site$0 receives the delegate's own aX_ view. The wrapped result is cached, so later
            // calls return the same object.
            c = site$0(b.aX_());
        }
        return c;
    }

    @Override
    public char[] b() {
        return b.b();
    }

    @Override
    public char[] a(char[] a_array) {
        return b.a(a_array);
    }

    /**
     * Cached value collection. It is transient and lazily rebuilt in the same way as c.
     */
    private transient Collection<V> d = null;

    @Override
    public Collection<V> c() {
        if (d == null) {
            // site$1 receives the delegate's own value collection, and the result is cached in d.
            d = site$1(b.c());
        }
        return d;
    }

    @Override
    public Object[] aY_() {
        return b.aY_();
    }

    @Override
    public V[] a(V[] a_array) {
        return b.a(a_array);
    }

    @Override
    public boolean equals(Object a_object) {
        // Identity is checked first; otherwise the delegate decides, so this wrapper equals
        // whatever its delegate equals.
        return a_object == this || b.equals(a_object);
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
    public char aW_() {
        return b.aW_();
    }

    @Override
    public boolean g_(final gnu.trove.g.q charVisitor) {
        return b.g_(charVisitor);
    }

    @Override
    public boolean a(final gnu.trove.g.aj<? super V> objectProcedure) {
        return b.a(objectProcedure);
    }

    @Override
    public boolean a(final gnu.trove.g.p<? super V> pPredicate) {
        return b.a(pPredicate);
    }

    @Override
    public gnu.trove.d.r<V> aZ_() {
        // Each call returns a new K built on this wrapper rather than on the delegate.
        return new K(this);
    }

    @Override
    public V b(final char a_char, final V value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(final gnu.trove.b.g<V, V> vvFunction) {
        throw new UnsupportedOperationException();
    }

    /**
     * Conditional removal is refused even when the predicate would match nothing.
     */
    @Override
    public boolean b(final gnu.trove.g.p<? super V> pPredicate) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the delegate itself, not a read-only view, to callers in this package.
     */
    static gnu.trove.f.o access$100(J map) {
        return map.b;
    }

    /**
     * Bootstrap that turns templateBytes into a ConstantCallSite. The first eight chars of prefix
     * form the key that transforms the template, and the transformed chars name a class, a method
     * and a descriptor. The method is found statically or virtually, adapted to type and bound for
     * good. Any exception, including a short prefix or an unknown class, surfaces as
     * BootstrapMethodError.
     */
    private static Object Qr(final MethodHandles.Lookup lookup, final String prefix, final MethodType type,
                             final String templateBytes) {
        Exception err = null;

        for (; ; ) {
            try {
                // Key taken from the first eight chars of the call site name
                int k1 = 0, k2 = 0, k3 = 0, k4 = 0;
                final int[] key = new int[4];
                final char[] keyBytes = prefix.toCharArray();
                // Two chars per key word, the higher index in the upper half: chars 0x0031 then
                // 0x0032 give 0x00320031.
                key[0] = keyBytes[1] << 16 | keyBytes[0];
                key[1] = keyBytes[3] << 16 | keyBytes[2];
                key[2] = keyBytes[5] << 16 | keyBytes[4];
                key[3] = keyBytes[7] << 16 | keyBytes[6];

                final char[] cipher = templateBytes.toCharArray();

                for (int i = 0, MAX = cipher.length; i < MAX; i++) {
                    // The 48 stirring rounds run once per block of eight chars, at indices 0, 8,
                    // 16 and so on. Later blocks depend on all earlier stirring.
                    if ((i % 8) == 0) {
                        for (int j = 0; j <= (6 * 8 - 1); j++) {
                            k2 += k1 + (k1 << 6 ^ k1 >> 8) + (key[j % 4] + j);
                            k1 += k2 + (k2 << 6 ^ k2 >> 8) + (key[j % 4] + j);
                            k4 += k3 + (k3 << 6 ^ k3 >> 8) + (key[j % 4] + j);
                            k3 += k4 + (k4 << 6 ^ k4 >> 8) + (key[j % 4] + j);
                        }
                    }

                    // Each block position XORs with a fixed 16-bit slice: high halves of k1 and
                    // k3, low halves of k2 and k4. The char assignment drops the upper bits.
                    switch (i % 8) {
                        case 0:
                        case 4:
                            cipher[i] ^= k1 >> 16;
                            break;
                        case 1:
                        case 5:
                            cipher[i] ^= k2;
                            break;
                        case 2:
                        case 6:
                            cipher[i] ^= k3 >> 16;
                            break;
                        case 7:
                        case 3:
                            cipher[i] ^= k4;
                            break;
                    }
                }

                // class name starts at index 2, its length is at index 1
                final int classNameLength = cipher[1];
                // method name follows the class name and its own length char
                final int methodNameOffset = cipher[1] + 3;
                final int methodNameLength = cipher[methodNameOffset - 1];
                // the rest is the method descriptor
                final int methodDescriptorOffset = cipher[1] + cipher[cipher[1] + 2] + 3;
                // Example: class length 4 at index 1 puts the class name at 2..5 and the
                // method-name length at 6. With a method length of 2, the name is 7..8 and the
                // descriptor starts at 9.
                final int methodDescriptorLength = cipher.length -
                        (cipher[1] + cipher[cipher[1] + 2] + 3);

                // Resolved with this class's defining loader; failure is caught below.
                final Class targetClass = Class.forName(new String(cipher, 2, classNameLength));

                MethodHandle target;
                // 184 is the invokestatic opcode
                switch (cipher[0]) {
                    case 184:
                        target = lookup.findStatic(
                                targetClass,
                                new String(cipher, methodNameOffset, methodNameLength),
                                MethodType.fromMethodDescriptorString(
                                        new String(cipher, methodDescriptorOffset, methodDescriptorLength),
                                        J.class.getClassLoader()));
                        break;
                    // Every selector other than 184 goes to findVirtual.
                    default:
                        target = lookup.findVirtual(
                                targetClass,
                                new String(cipher, methodNameOffset, methodNameLength),
                                MethodType.fromMethodDescriptorString(
                                        new String(cipher, methodDescriptorOffset, methodDescriptorLength),
                                        J.class.getClassLoader()));
                        break;
                }
                // The found method must be adaptable to the site's type, or asType throws and the
                // catch reports BootstrapMethodError.
                target = target.asType(type);

                return new ConstantCallSite(target);
            } catch (final Exception e) {
                err = e;
            }
            if (err != null)
                throw new BootstrapMethodError();
        }
    }

    /**
     * Links cell 0 on the first call with the handle$0 bootstrap and type$1, then invokes the
     * site's target on argument. The first stored outcome is shared by all later calls, and a
     * stored LinkageError is rethrown each time.
     */
    private static gnu.trove.i.b_2 site$0(Object argument) {
        gnu.trove.i.b_2 result;
        Linkage$ linker;
        if ((linker = Linkage$.cells.get(0)) == null) {
            Object site;
            try {
                site = Linkage$
                        .site(handle$0(), MethodHandles.lookup(), "", type$1(), "");
                linker = Linkage$.keep(0, site, null);
            } catch (LinkageError linkageException) {

                linker = Linkage$.keep(0, null, linkageException);
            }
        }
        try {
            // invokeExact needs the Object argument and the b_2 cast to match type$1 exactly.
            result = (gnu.trove.i.b_2) ((CallSite) linker.get()).getTarget().invokeExact(argument);
        } catch (java.lang.Throwable cause) {

            // Rethrows cause as is, so checked throwables from the target reach the caller
            // unwrapped.
            throw Linkage$.<RuntimeException>pass(cause);
        }
        return result;
    }

    /**
     * Caches in cell 1 a static handle of this class with type$0's shape, the same parameters as
     * Qr. Both site$0 and site$1 bootstrap through it, so it resolves once for both sites.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker;
        MethodHandle handle;
        if ((linker = Linkage$.cells.get(1)) == null) {
            try {
                handle = MethodHandles.lookup()
                        .findStatic(J.class, "", type$0());
                linker = Linkage$.keep(1, handle, null);
            } catch (java.lang.ReflectiveOperationException roe) {
                linker = Linkage$.keep(1, null, Linkage$.failure(roe));
            } catch (LinkageError linkageException) {
                linker = Linkage$.keep(1, null, linkageException);
            }
        }
        handle = (MethodHandle) linker.get();
        return handle;
    }

    private static MethodType type$0() {
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class[] parameters = {Object.class};
        // Type for the aX_ site: Object in, b_2 out. Linkage$.site checks the target against it.
        return MethodType.methodType(gnu.trove.i.b_2.class, parameters);
    }

    /**
     * Same scheme as site$0 but in cell 2 with type$2. It reuses the bootstrap handle from cell 1,
     * so a failure to resolve that handle also fails this site.
     */
    private static Collection site$1(Object argument) {
        Collection result;
        Linkage$ linker;
        if ((linker = Linkage$.cells.get(2)) == null) {
            Object site;
            try {
                site = Linkage$
                        .site(handle$0(), MethodHandles.lookup(), "", type$2(), "");
                linker = Linkage$.keep(2, site, null);
            } catch (LinkageError linkageException) {

                linker = Linkage$.keep(2, null, linkageException);
            }
        }
        try {
            // The Collection cast must match type$2's return type exactly for invokeExact to
            // accept it.
            result = (Collection) ((CallSite) linker.get()).getTarget().invokeExact(argument);
        } catch (java.lang.Throwable cause) {

            throw Linkage$.<RuntimeException>pass(cause);
        }
        return result;
    }

    private static MethodType type$2() {
        Class[] parameters = {Object.class};
        // Object in, Collection out; the expected type of the site behind c().
        return MethodType.methodType(Collection.class, parameters);
    }

    private static final class Linkage$ {
        /**
         * Cell 0 holds the aX_ site, cell 1 the shared bootstrap handle, and cell 2 the c() site.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value,
                 LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int index, final Object value,
                             final LinkageError error) {
            // Only an empty cell accepts a value, so concurrent linkers settle on whichever
            // outcome lands first.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A failed link stays failed: the same error is thrown on every access.
                throw error;
            }
            return value;
        }

        /**
         * Runs bootstrap and accepts only a CallSite whose target type equals the MethodType
         * passed as arguments[2]. Errors propagate as they are, and other throwables are wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);

                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                MethodHandle target = ((CallSite) site).getTarget();
                if (!target.type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that bootstrap takes Lookup first with at least two parameters, then runs it and
         * casts its result to the Class in arguments[2] through an identity handle. Failures other
         * than Errors become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap
                        .type()
                        .parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object site = bootstrap.invokeWithArguments(arguments);

                Class<?> implementationType = (Class<?>) arguments[2];

                return MethodHandles.identity(implementationType).invoke(site);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns an existing LinkageError cause unchanged. Otherwise it picks the Error matching
         * the reflective exception, falling back to IncompatibleClassChangeError, and chains the
         * original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError be = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {
                be = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
                be = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
                be = new NoSuchFieldError(e.getMessage());
            }

            be.initCause(e.getCause() == null ? e : e.getCause());

            return be;
        }

        /**
         * The cast to an inferred unchecked T lets checked throwables leave without declaration.
         * Callers write throw pass(...) so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

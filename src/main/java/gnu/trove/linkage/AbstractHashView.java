/*
 * Presents a THash store as a Set whose membership tests and removals go to subclass methods,
 * while size, emptiness and clearing are forwarded to the store. The forwarded calls, and the
 * array allocation in toArray, go through private static helpers. On first use each helper builds
 * a CallSite by running the private bootstrap method through a handle, then calls the site's
 * target with invokeExact. Each helper owns one slot of a six-slot atomic cache, which holds
 * either its site or the LinkageError raised while building it. Insertion through the view is
 * rejected.
 */
package gnu.trove.linkage;

import gnu.trove.impl.hash.THash;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Subclasses supply containsKey, removeKey and the iterator; every other operation here is built
 * from those or forwarded to the store.
 */
abstract class AbstractHashView<E> extends AbstractSet<E> implements Iterable<E>, Set<E> {

    /**
     * The view keeps no copy of the elements; size, isEmpty and clear all read or act on this
     * store.
     */
    final THash store;

    AbstractHashView(final THash store) {
        this.store = store;
    }

    public abstract boolean removeKey(final E key);
    public abstract boolean containsKey(final E key);

    @Override
    public boolean contains(final Object o) {
        // The unchecked cast does not reject objects of another type; how those behave is up to
        // the subclass's containsKey.
        return containsKey((E) o);
    }

    @Override
    public boolean remove(final Object o) {
        return removeKey((E) o);
    }

    @Override
    public void clear() {
        invokeClear(store);
    }

    @Override
    public boolean add(final E o) {
        // Insertion through the view is unsupported, and addAll below throws the same way.
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return invokeSize(store);
    }

    @Override
    public Object[] toArray() {
        // The array is sized from size() before iterating, so the iterator must yield exactly that
        // many elements; more would overrun the array and fewer would leave trailing nulls.
        final Object[] result = new Object[size()];
        int i = 0;
        for (final Iterator it = iterator(); it.hasNext(); i++) {
            result[i] = it.next();
        }
        return result;
    }

    @Override
    public <T> T[] toArray(T[] a) {
        final int size = size();
        // When the given array is too short, for example length 2 for a size of 5, a new array of
        // length 5 is made through two linked call sites fed with a's class; otherwise a is filled
        // in place.
        if (a.length < size) {
            a = (T[]) invokeNewArray(invokeClassOf(a.getClass()), size);
        }
        final Iterator it = iterator();
        final Object[] c = a;
        for (int i = 0; i < size; i++) {
            c[i] = it.next();
        }
        // With a larger array, the slot just past the last element is nulled, as
        // Collection.toArray requires: size 3 into length 5 sets a[3] to null and leaves a[4]
        // untouched.
        if (a.length > size) {
            a[size] = null;
        }
        return a;
    }

    @Override
    public boolean isEmpty() {
        return invokeIsEmpty(store);
    }

    @Override
    public boolean addAll(final Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        // Elements are dropped through the iterator, so the subclass iterator must support remove;
        // the result is true if at least one element went.
        boolean modified = false;
        for (final Iterator it = iterator(); it.hasNext();) {
            if (!c.contains(it.next())) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Builds a four-int key from the first eight chars of the call-site name, mixes spec with it
     * into a character layout, resolves the method that layout names, and returns a constant site
     * adapted to type t.
     */
    private static Object bootstrap(final MethodHandles.Lookup l, final String m,
            final MethodType t, final String spec) {
        try { // derive keys from the call site name, then decode the spec
            int d = 0, e = 0, f = 0, g = 0;
            final int[] key = new int[4];
            final char[] c = m.toCharArray();
            // Each key word packs two name chars with the odd-indexed one in the high 16 bits, so
            // the name must be at least eight chars long.
            key[0] = c[1] << 0x10 | c[0]; key[1] = c[3] << 0x10 | c[2];
            key[2] = c[5] << 0x10 | c[4]; key[3] = c[7] << 0x10 | c[6];
            final char[] r = spec.toCharArray();
            for (int j = 0, k = r.length; j < k; j++) {
                // At the start of every block of eight spec chars the four running sums go through
                // 48 more mixing rounds, so each block is xored with fresh values.
                if (j % (key.length * 2) == 0) {
                    for (int u = 0; u <= 0x2F; u++) {
                        e += d + ((d << 0x6) ^ (d >> 0x08)) + (key[u % key.length] + u);
                        d += e + ((e << 0x6) ^ (e >> 0x08)) + (key[u % key.length] + u);
                        g += f + ((f << 0x6) ^ (f >> 0x08)) + (key[u % key.length] + u);
                        f += g + ((g << 0x6) ^ (g >> 0x08)) + (key[u % key.length] + u);
                    }
                }
                // Within a block, positions 0, 2, 4 and 6 take the high halves of d and f and the
                // other positions take e and g; the compound assignment keeps only the low 16
                // bits.
                switch (j % (key.length * 2)) {
                    case 0: r[j] ^= d >> 0x10; break;
                    case 1: r[j] ^= e; break;
                    case 2: r[j] ^= f >> 0x10; break;
                    case 3: r[j] ^= g; break;
                    case 4: r[j] ^= d >> 0x10; break;
                    case 5: r[j] ^= e; break;
                    case 6: r[j] ^= f >> 0x10; break;
                    case 7: r[j] ^= g; break;
                }
            }
            // decoded layout: kind, owner length, owner, name length, name, descriptor
            final Class<?> own = Class.forName(new String(r, 2, r[1]));
            final MethodHandle mh;
            switch (r[0]) {
                default: // invokevirtual
                    mh = l.findVirtual(own,
                            new String(r, 3 + r[1], r[2 + r[1]]),
                            MethodType.fromMethodDescriptorString(new String(r, 3 + r[1] +
                                    r[2 + r[1]], r.length - (3 + r[1] + r[2 + r[1]])),
                                    AbstractHashView.class.getClassLoader())
                            );
                    break;
                case '\u00b8': // invokestatic
                    mh = l.findStatic(own,
                            new String(r, 3 + r[1], r[2 + r[1]]),
                            MethodType.fromMethodDescriptorString(new String(r, 3 + r[1] +
                                    r[2 + r[1]], r.length - (3 + r[1] + r[2 + r[1]])),
                                    AbstractHashView.class.getClassLoader())
                            );
                    break;
            }
            // asType fits the found handle to the requested site type; a mismatch that cannot be
            // converted throws here and is reported by the catch below.
            return new ConstantCallSite(mh.asType(t));
        } catch (final Exception x) {
            // Any failure while resolving the target is reported as an Error
            throw new BootstrapMethodError();
        }
    }

    /**
     * Uses cache slot 0. On first use it builds the site and caches it, or caches the LinkageError
     * so later calls rethrow it without relinking.
     */
    private static void invokeClear(final Object javaLangObject) {
        final String m = "";
        final int key = 0;
        LinkageCache<?> linkage = LinkageCache.cells.get(key);
        if (linkage == null) {
            try {
                linkage = LinkageCache.keep(key, LinkageCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), m, voidType(), ""), null);
            } catch (final LinkageError re) {
                linkage = LinkageCache.keep(key, null, re);
            }
        }
        // invokeExact needs the call shape to match voidType exactly, and pass rethrows any
        // Throwable unchanged, checked ones included.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(javaLangObject);
        } catch (final Throwable t) { throw LinkageCache.pass(t); }
    }

    /**
     * Slot 1 caches the handle to bootstrap itself; failure turns a reflective lookup error into a
     * LinkageError so it is cached and rethrown like the others.
     */
    private static MethodHandle bootstrapHandle() {
        final int key = 1;
        LinkageCache<?> linkage = LinkageCache.cells.get(key);
        if (linkage == null) {
            try {
                linkage = LinkageCache.keep(key, MethodHandles.lookup().findStatic(
                        AbstractHashView.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException re) {
                linkage = LinkageCache.keep(key, null, LinkageCache.failure(re));
            } catch (final LinkageError re) {
                linkage = LinkageCache.keep(key, null, re);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType voidType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class });
    }

    /**
     * Follows the pattern of invokeClear on slot 2; the int cast on invokeExact sets the expected
     * return type to match sizeType.
     */
    private static int invokeSize(final Object javaLangObject) {
        final String m = "";
        final int key = 2;
        LinkageCache<?> linkage = LinkageCache.cells.get(key);
        if (linkage == null) {
            try {
                linkage = LinkageCache.keep(key, LinkageCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), m, sizeType(), ""), null);
            } catch (final LinkageError re) {
                linkage = LinkageCache.keep(key, null, re);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(javaLangObject);
        } catch (final Throwable t) { throw LinkageCache.pass(t); }
    }

    private static MethodType sizeType() {
        return MethodType.methodType(int.class, new Class<?>[] { Object.class });
    }

    /**
     * Follows the same pattern on slot 3, with an Object and an int passed to match newArrayType.
     */
    private static Object invokeNewArray(final Object javaLangObject, final int i) {
        final String m = "";
        final int key = 3;
        LinkageCache<?> linkage = LinkageCache.cells.get(key);
        if (linkage == null) {
            try {
                linkage = LinkageCache.keep(key, LinkageCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), m, newArrayType(), ""), null);
            } catch (final LinkageError re) {
                linkage = LinkageCache.keep(key, null, re);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(javaLangObject, i);
        } catch (final Throwable t) { throw LinkageCache.pass(t); }
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                Object.class, int.class });
    }

    /**
     * Follows the same pattern on slot 4; the Class cast fixes the return type that classOfType
     * declares.
     */
    private static Class invokeClassOf(final Object javaLangObject) {
        final String m = "";
        final int key = 4;
        LinkageCache<?> linkage = LinkageCache.cells.get(key);
        if (linkage == null) {
            try {
                linkage = LinkageCache.keep(key, LinkageCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), m, classOfType(), ""), null);
            } catch (final LinkageError re) {
                linkage = LinkageCache.keep(key, null, re);
            }
        }
        try {
            return (Class) ((CallSite) linkage.get()).getTarget().invokeExact(javaLangObject);
        } catch (final Throwable t) { throw LinkageCache.pass(t); }
    }

    private static MethodType classOfType() {
        return MethodType.methodType(Class.class, new Class<?>[] {
                Object.class });
    }

    /**
     * Follows the same pattern on slot 5, returning boolean to match isEmptyType.
     */
    private static boolean invokeIsEmpty(final Object javaLangObject) {
        final String m = "";
        final int key = 5;
        LinkageCache<?> linkage = LinkageCache.cells.get(key);
        if (linkage == null) {
            try {
                linkage = LinkageCache.keep(key, LinkageCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), m, isEmptyType(), ""), null);
            } catch (final LinkageError re) {
                linkage = LinkageCache.keep(key, null, re);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(
                    javaLangObject);
        } catch (final Throwable t) { throw LinkageCache.pass(t); }
    }

    private static MethodType isEmptyType() {
        return MethodType.methodType(boolean.class, new Class<?>[] { Object.class });
    }

    private static final class LinkageCache<T> {
        /**
         * Holds six slots indexed by the fixed keys 0 to 5 used above; a slot stays null until its
         * helper first runs.
         */
        static final AtomicReferenceArray<LinkageCache<?>> cells =
                new AtomicReferenceArray<LinkageCache<?>>(6);

        final T value;
        final LinkageError e;

        LinkageCache(final T value, final LinkageError exceptionOnLink) {
            this.value = value;
            e = exceptionOnLink;
        }

        /**
         * compareAndSet keeps only the first entry written, and the re-read hands a thread that
         * lost the race the winner's entry, so every caller shares one entry per slot.
         */
        static <T> LinkageCache<T> keep(final int index, final T t, final LinkageError e) {
            cells.compareAndSet(index, null, new LinkageCache<T>(t, e));
            return (LinkageCache<T>) cells.get(index);
        }

        T get() {
            // A cached link failure is rethrown on every call, so a slot that failed once never
            // retries.
            if (e != null) throw e;
            return value;
        }

        static Object site(final MethodHandle bs, final Object... arguments) {
            try {
                final Object r = bs.invokeWithArguments(arguments);
                if (!(CallSite.class.isInstance(r))) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by the helper; a site whose target type
                // differs is refused, so the helper's invokeExact cannot mismatch.
                if (!((CallSite) r).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (final Error e) { throw e; }
             catch (final Throwable t) {
                // Errors, including BootstrapMethodError from bootstrap, pass through as they are,
                // and any other throwable is wrapped in a new BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bs, final Object... arguments) {
            try {
                if (bs.type().parameterCount() < 2
                        || bs.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(
                        (Class<?>) arguments[2]).invoke(bs.invokeWithArguments(arguments));
            } catch (final Error e) { throw e; }
             catch (final Throwable o) {
                throw new BootstrapMethodError(o);
            }
        }

        /**
         * An existing LinkageError cause is reused. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError) re.getCause();
            }
            LinkageError ie = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) {
                ie = new IllegalAccessError(re.getMessage());
            }
            if (re instanceof NoSuchMethodException) {
                ie = new NoSuchMethodError(re.getMessage());
            }
            if (re instanceof NoSuchFieldException) {
                ie = new NoSuchFieldError(re.getMessage());
            }
            // The attached cause is the original cause when there is one, else the reflective
            // exception itself.
            ie.initCause((re.getCause() == null ? re : re.getCause()));
            return ie;
        }

        /**
         * The generic throws clause lets a checked Throwable escape without being declared, and
         * the RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
          throw (T) t;
        }
    }
}

/*
 * Provides a Set view that supports lookup and removal but not adding: membership and removal come
 * from two abstract methods, while clear, size and isEmpty pass the field b to targets bound at
 * run time. Each forwarding helper resolves its target once. It fetches a static bootstrap handle
 * of this class, invokes it with the expected MethodType, and caches the resulting CallSite, or
 * the LinkageError raised, in one slot of Linkage.cells. The bootstrap turns its string argument
 * into a class, a method name and a descriptor, and binds that method adapted to the requested
 * type.
 */
package gnu.trove.f.a;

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
 * An abstract {@code java.util.Set} view over a backing object; adding elements is not supported.
 */
abstract class F<E> extends AbstractSet<E> implements Iterable<E>, Set<E> {

    /**
     * Backing object, set once in the constructor and handed unchanged to every forwarded call.
     */
    final B b;

    F(B b) {
        this.b = b;
    }

    public abstract boolean a(E key);

    public abstract boolean b(E key);

    @Override
    public boolean contains(Object key) {
        // The cast is unchecked and erased, so no type test happens here and any object reaches b
        // as it is.
        return b((E) key);
    }

    @Override
    public boolean remove(Object key) {
        return a((E) key);
    }

    @Override
    public void clear() {
        clearBacking(b);
    }

    @Override
    public boolean add(E o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return sizeOfBacking(b);
    }

    @Override
    public Object[] toArray() {
        // The array is sized from size() before iterating, so the iterator must yield exactly that
        // many elements: more would overrun r, and fewer would leave trailing nulls.
        Object[] r = new Object[size()];
        int i = 0;
        for (Iterator<E> it = iterator(); it.hasNext(); ++i)
            r[i] = it.next();
        return r;
    }

    @Override
    public <T> T[] toArray(T[] a) {
        int n = size();
        // A too-small array is replaced by a new one of length n. It comes from copyArray, called
        // with what classOf returns for a's runtime class, and the caller's array is then left
        // unfilled.
        if (a.length < n)
            a = (T[]) copyArray(classOf(a.getClass()), n);
        int i = 0;
        Object[] r = a;
        // The loop runs n times without calling hasNext, so it assumes the iterator yields at
        // least size() elements.
        for (Iterator<E> it = iterator(); i < n; ++i)
            r[i] = it.next();
        // Marks the end when the array is larger, as Collection.toArray requires. With size 3 and
        // length 5, slots 0 to 2 get elements, slot 3 becomes null and slot 4 keeps its old value.
        if (a.length > n)
            a[n] = null;
        return a;
    }

    @Override
    public boolean isEmpty() {
        return isEmptyBacking(b);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        // Returns true if at least one element was dropped. An empty c removes every element
        // through the iterator's remove.
        boolean result = false;
        Iterator i = iterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (!c.contains(o)) {
                i.remove();
                result = true;
            }
        }
        return result;
    }

    // Decodes an encoded method reference with the key in 'a' and binds it as a constant call site.
    private static Object bootstrapCallSite(MethodHandles.Lookup l, String a, MethodType t, String p) {
        Exception e = null;
        // The body runs once, because q is set to 2 before anything can fail. Any exception inside
        // ends in BootstrapMethodError.
        for (int q=0; q==0; ) {
            q = 2;
            try {
                int x = 0;
                int y = 0;
                int w = 0;
                int v = 0;
                // The first eight chars of a are packed in pairs into four ints, with the second
                // char of each pair in the high 16 bits. A shorter a throws and so ends in
                // BootstrapMethodError.
                int[] k = new int[4];
                {
                    char[] cs = a.toCharArray();
                    k[0] = cs[0] | cs[1] << 16;
                    k[1] = cs[2] | cs[3] << 16;
                    k[2] = cs[4] | cs[5] << 16;
                    k[3] = cs[6] | cs[7] << 16;
                }
                char[] c = p.toCharArray();
                final int n = 8;
                // At every eighth char, starting at index 0, the state words x, y, w and v go
                // through 48 mixing rounds keyed by k, so each block of eight chars uses fresh
                // values.
                for (int u = 0, m = c.length; u < m; ++u) {
                    if (u % 8 == 0)
                        for (int j = 0, limit = 47; j <= limit; ++j) {
                            y += x + (x << 6 ^ x >> 8) + (k[j % 4] + j);
                            x += y + (y << 6 ^ y >> 8) + (k[j % 4] + j);
                            v += w + (w << 6 ^ w >> 8) + (k[j % 4] + j);
                            w += v + (v << 6 ^ v >> 8) + (k[j % 4] + j);
                        }
                    // Each char is XORed with 16 bits of one state word. Positions 0 and 4 use the
                    // high half of x, 1 and 5 the low half of y, 2 and 6 the high half of w, and 3
                    // and 7 the low half of v. The cast to char keeps the low 16 bits.
                    switch (u % n) {
                        case 0:
                            c[u] = (char)(x >> 16 ^ c[u]);
                            break;
                        case 1:
                            c[u] = (char)(y ^ c[u]);
                            break;
                        case 2:
                            c[u] = (char)(w >> 16 ^ c[u]);
                            break;
                        case 3:
                            c[u] = (char)(v ^ c[u]);
                            break;
                        case 4:
                            c[u] = (char)(x >> 16 ^ c[u]);
                            break;
                        case 5:
                            c[u] = (char)(y ^ c[u]);
                            break;
                        case 6:
                            c[u] = (char)(w >> 16 ^ c[u]);
                            break;
                        case 7:
                            c[u] = (char)(v ^ c[u]);
                            break;
                    }
                }
                // In the decoded layout, c[1] is the class name length and the name starts at
                // index 2. The char after the name gives the method name length, that name
                // follows, and the rest is the descriptor. For example, with c[1]=5 and c[7]=3,
                // the class name is c[2..6], the method name is c[8..10], and the descriptor runs
                // from 11 to the end.
                Class<?> clazz = Class.forName(new String(c, 2, c[1]));
                MethodHandle result = null;
                // A first char of 184 selects a static lookup. Any other value looks up an
                // instance method, whose handle takes the receiver as its first argument.
                switch (c[0]) {
                    case 184: // invokestatic
                        result = l.findStatic(
                                clazz,
                                new String(c, c[1] + 3, c[c[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(c, c[1] + c[c[1] + 2] + 3, c.length - (c[1] + c[c[1] + 2] + 3)), F.class.getClassLoader()));
                        break;
                    default:
                        result = l.findVirtual(
                                clazz,
                                new String(c, c[1] + 3, c[c[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(c, c[1] + c[c[1] + 2] + 3, c.length - (c[1] + c[c[1] + 2] + 3)), F.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the requested type t. A conversion that is not
                // possible throws here and ends in BootstrapMethodError.
                return new ConstantCallSite(result.asType(t));
            } catch (Exception ignored) {
                e = ignored;
            }
        }
        throw new BootstrapMethodError();
    }

    private static void clearBacking(Object a) {
        // Slot 0 holds this call site. The first caller links it, and a link failure is cached so
        // that every later call rethrows the same LinkageError.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.store(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.store(0, null, e);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(a);
        } catch (Throwable e) {
            // rethrow lets any Throwable from the target, checked ones included, propagate
            // unchanged.
            throw Linkage.rethrow(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by all five forwarding helpers. A reflective
        // failure is converted to the matching LinkageError and cached like any other failure.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.store(1, MethodHandles.lookup().findStatic(F.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.store(1, null, Linkage.toLinkageError(e));
            } catch (LinkageError e) {
                linked = Linkage.store(1, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // This is the parameter shape of bootstrapCallSite: lookup, name, requested type and
        // string argument.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType clearType() {
        return MethodType.methodType(void.class, Object.class);
    }

    private static int sizeOfBacking(Object a) {
        // Slot 2 follows the same scheme as clearBacking. The int cast on the result must match
        // the target type for invokeExact to succeed.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.store(2, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.store(2, null, e);
            }
        }
        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(a);
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    private static MethodType sizeType() {
        return MethodType.methodType(int.class, Object.class);
    }

    private static Object copyArray(Object a, int n) {
        // Slot 3. invokeExact needs the exact (Object, int)Object shape, which is why the result
        // is cast to Object.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.store(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", copyType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.store(3, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(a, n);
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    private static MethodType copyType() {
        return MethodType.methodType(Object.class, Object.class, int.class);
    }

    private static Class classOf(Object a) {
        // Slot 4, with the same link-once and cached-failure scheme.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.store(4, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", classType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.store(4, null, e);
            }
        }
        try {
            return (Class)((CallSite)linked.get()).getTarget().invokeExact(a);
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    private static MethodType classType() {
        return MethodType.methodType(Class.class, Object.class);
    }

    private static boolean isEmptyBacking(Object a) {
        // Slot 5, with the same link-once and cached-failure scheme.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.store(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.store(5, null, e);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(a);
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    private static MethodType isEmptyType() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    private static final class Linkage {
        /**
         * There are six slots: 0 for clear, 1 for the bootstrap handle, 2 for size, 3 for
         * copyArray, 4 for classOf and 5 for isEmpty.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(6);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage store(int i, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored. A thread that loses the race
            // returns the winner's entry, so all threads share one result per slot.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached failure is thrown again on every access rather than retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object callSite(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, so a CallSite whose target has any other
                // type is rejected. Errors pass through unchanged, and everything else is wrapped.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constantValue(MethodHandle bsm, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first. The result
                // is passed through identity for the class in args[2], which converts it to that
                // type.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is. Otherwise the exception
            // type picks the error, defaulting to IncompatibleClassChangeError, and the error's
            // cause is the original cause, or e itself if there is none.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * T is inferred as RuntimeException at the call sites, so the erased cast lets checked
         * exceptions escape without wrapping. The return type lets callers write throw rethrow(e).
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
            throw (T)e;
        }
    }
}

/*
 * Provides a set view over a backing source object that allows removal but not insertion.
 * Membership tests and removals go to the subclass methods b and a, while clear, size and isEmpty
 * are forwarded to the source through call sites built lazily at run time. Each forwarding helper
 * reads its slot in a shared six-entry LinkageCell table. On first use it builds the site through
 * the bootstrap handle and resolveHandle, then caches either the site or the linkage error. The
 * array conversions and retainAll rely only on iterator(), so they see elements in iterator order.
 */
package gnu.trove.f.b;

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

abstract class ix<E> extends AbstractSet<E> implements
        Iterable<E>, Set<E> {
    /**
     * Backing object, passed unchanged as the sole argument to the clear, size and isEmpty sites.
     */
    final it source;

    ix(final it forSource) {
        this.source = forSource;
    }

    public abstract boolean a(final E member);

    public abstract boolean b(final E member);

    @Override
    public boolean contains(final Object member) {
        // The cast to E is erased and unchecked, so an argument of any type reaches b without a
        // ClassCastException being raised here.
        return b((E) member);
    }

    @Override
    public boolean remove(final Object member) {
        return a((E) member);
    }

    @Override
    public void clear() {
        clearSite(source);
    }

    @Override
    public boolean add(final E member) { /* elements cannot be added directly */
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return sizeSite(source);
    }

    @Override
    public Object[] toArray() {
        // The length comes from size() before iterating, so the iterator is expected to yield
        // exactly that many elements.
        final Object[] array = new Object[size()];
        int i = 0;

        for (final Iterator it = iterator(); it.hasNext();) {
            array[i++] = it.next();
        }

        return array;
    }

    @Override
    public <T> T[] toArray(T[] array) {
        int i = 0;
        final int size = size();
        // Example: with size 3, a length-2 argument is replaced by a new array obtained from the
        // resolved sites using the argument's class and 3. A length-5 argument is reused.
        if (array.length < size) {
            array = (T[]) newArraySite(arrayClassSite(array.getClass()), size);
        }
        // The loop is bounded by size, not hasNext, and reuses i as the write index.
        for (final Iterator it = iterator(); i < size; i++) {
            array[i] = (T) it.next();
        }
        // Per the Collection contract, the slot just past the last element is nulled. With size 3
        // and length 5, index 3 becomes null and index 4 is left as it was.
        if (array.length > size) {
            array[size] = null;
        }

        return array;
    }

    @Override
    public boolean isEmpty() {
        return isEmptySite(source);
    }

    @Override
    public boolean addAll(final Collection<? extends E> members) { /*
             * elements cannot be added directly
             */
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(final Collection<?> members) {
        boolean changed = false;
        final Iterator<E> i = iterator();
        while (i.hasNext()) {
            // Relies on the iterator's remove for deletion. An empty members collection removes
            // every element, and the result is true only if at least one element went.
            if (!members.contains(i.next())) {
                i.remove();
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Bootstrap method that unscrambles the last argument with a keystream derived from extra,
     * reads a class name, member name and descriptor from the result, and binds the matching
     * method handle.
     */
    private static Object resolveHandle(final MethodHandles.Lookup lookup, final String extra,
            final MethodType type, final String scambled) {
        MethodHandle handle;
        try {
            int a = 0, b = 0, c = 0, d = 0;
            int[] key = new int[4];
            final char[] extraChars = extra.toCharArray();
            // Packs two characters per key word, with the even-index char in the low 16 bits, so
            // extra must hold at least eight characters.
            key[0] = extraChars[1] << 16 | extraChars[0];
            key[1] = extraChars[3] << 16 | extraChars[2];
            key[2] = extraChars[5] << 16 | extraChars[4];
            key[3] = extraChars[7] << 16 | extraChars[6];
            final char[] ch2 = scambled.toCharArray();
            for (int i = 0, len = ch2.length; i < len; i++) {
                // The state a, b, c, d is never reset, so each block of eight characters continues
                // from the previous block's mixed state after 48 more rounds.
                if (i % 8 == 0) {
                    // refresh the keystream state every eight characters
                    for (int j = 0; j <= 47; j++) {
                        b += a + (a << 6 ^ a >> 8) + (key[j % 4] + j);
                        a += b + (b << 6 ^ b >> 8) + (key[j % 4] + j);
                        d += c + (c << 6 ^ c >> 8) + (key[j % 4] + j);
                        c += d + (d << 6 ^ d >> 8) + (key[j % 4] + j);
                    }
                }
                // Even positions take the high 16 bits of a or c, and odd positions take b or d,
                // which the char cast truncates to their low 16 bits. For example, i = 9 falls in
                // case 1 and uses the low half of b.
                switch (i % 8) {
                case 0:
                    ch2[i] = (char) (a >> 16 ^ ch2[i]);
                    break;
                case 1:
                    ch2[i] = (char) (b ^ ch2[i]);
                    break;
                case 2:
                    ch2[i] = (char) (c >> 16 ^ ch2[i]);
                    break;
                case 3:
                    ch2[i] = (char) (d ^ ch2[i]);
                    break;
                case 4:
                    ch2[i] = (char) (a >> 16 ^ ch2[i]);
                    break;
                case 5:
                    ch2[i] = (char) (b ^ ch2[i]);
                    break;
                case 6:
                    ch2[i] = (char) (c >> 16 ^ ch2[i]);
                    break;
                case 7:
                    ch2[i] = (char) (d ^ ch2[i]);
                    break;
                default:
                    break;
                }
            }

            // Layout of the unscrambled text: the kind char, then the class-name length, then the
            // class name from index 2. Example: if ch2[1] is 5, the name occupies 2..6, index 7
            // holds the member-name length, the member name starts at 8, and the descriptor fills
            // the rest.
            Class snatchClass = Class.forName(new String(ch2, 2,
                    ch2[1]));
            MethodHandle found;
            // A kind char equal to 0xb8 selects a static lookup, and any other value selects a
            // virtual one.
            switch (ch2[0]) {

            case 0xb8:
                found = lookup.findStatic(
                        snatchClass,
                        new String(ch2, ch2[1] + 3,
                                ch2[ch2[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                                new String(
                                        ch2,
                                        ch2[1] + ch2[ch2[1] + 2] + 3,
                                        ch2.length - (ch2[1]
                                                + ch2[ch2[1] + 2] + 3)),
                                ix.class
                                        .getClassLoader()));
                break;

            default:
                found = lookup.findVirtual(
                        snatchClass,
                        new String(ch2, ch2[1] + 3,
                                ch2[ch2[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                                new String(
                                        ch2,
                                        ch2[1] + ch2[ch2[1] + 2] + 3,
                                        ch2.length - (ch2[1]
                                                + ch2[ch2[1] + 2] + 3)),
                                ix.class
                                        .getClassLoader()));
                break;
            }

            // asType adapts the found handle to the requested site type. Any failure in decoding,
            // class loading, lookup or adaptation is reported as a BootstrapMethodError with no
            // cause attached.
            handle = found.asType(type);
        } catch (Exception ic) {
            throw new BootstrapMethodError();
        }

        // A constant site fixes the target, so after caching each helper keeps calling the same
        // handle.
        return new ConstantCallSite(handle);
    }

    private static void clearSite(final Object arg0) {
        // Slot 0 of the shared table holds the clear site. A null means it has not been linked
        // yet.
        LinkageCell callSite = LinkageCell.cells.get(0);

        if (callSite == null) {
            try {
                callSite = LinkageCell
                        .keep(0,
                                LinkageCell.site(bootstrapHandle(),
                                        MethodHandles.lookup(), "",
                                        clearType(), ""), null);
            } catch (LinkageError error) {
                // A linkage failure is cached in the slot, so every later call rethrows the same
                // error instead of retrying.
                callSite = LinkageCell.keep(0, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(arg0);
            return;
        } catch (Throwable throwable) {
            // pass rethrows the target's Throwable as is, checked or not, without wrapping.
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle, which every site helper shares.
        LinkageCell handle = LinkageCell.cells.get(1);

        if (handle == null) {
            try {
                handle = LinkageCell.keep(1, MethodHandles.lookup()
                        .findStatic(ix.class, "",
                                resolveHandleType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are converted into the LinkageError subtype that
                // failure selects before being cached.
                handle = LinkageCell.keep(1, null,
                        LinkageCell.failure(e));
            } catch (LinkageError e) {
                handle = LinkageCell.keep(1, null, e);
            }
        }

        return (MethodHandle) handle.get();
    }

    private static MethodType resolveHandleType() {
        // Matches resolveHandle's parameters (Lookup, String, MethodType, String) and its Object
        // result, as the findStatic lookup requires.
        return MethodType.methodType(Object.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class,
                        MethodType.class, String.class });
    }

    private static MethodType clearType() {
        // invokeExact later requires the site target to be exactly void(Object). site checks this
        // equality when linking.
        return MethodType.methodType(Void.TYPE, new Class<?>[] { Object.class });
    }

    private static int sizeSite(final Object arg0) {
        LinkageCell callSite = LinkageCell.cells.get(2);

        if (callSite == null) {
            try {
                callSite = LinkageCell
                        .keep(2,
                                LinkageCell.site(bootstrapHandle(),
                                        MethodHandles.lookup(), "",
                                        sizeType(), ""), null);
            } catch (LinkageError error) {
                callSite = LinkageCell.keep(2, null, error);
            }
        }
        try {
            // The (int) cast and the Object parameter make the call-site descriptor match sizeType
            // exactly, which invokeExact demands.
            return (int) ((CallSite) callSite.get()).getTarget()
                    .invokeExact(arg0);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType sizeType() {
        return MethodType.methodType(Integer.TYPE,
                new Class<?>[] { Object.class });
    }

    private static Object newArraySite(final Object arg0, final int arg1) {
        LinkageCell callSite = LinkageCell.cells.get(3);

        if (callSite == null) {
            try {
                callSite = LinkageCell
                        .keep(3,
                                LinkageCell.site(bootstrapHandle(),
                                        MethodHandles.lookup(), "",
                                        newArrayType(), ""), null);
            } catch (LinkageError error) {
                callSite = LinkageCell.keep(3, null, error);
            }
        }
        try {
            // The explicit (Object) cast keeps the invokeExact return type equal to newArrayType's
            // Object result.
            return (Object) ((CallSite) callSite.get()).getTarget()
                    .invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                Object.class, Integer.TYPE });
    }

    private static Class arrayClassSite(final Object arg0) {
        LinkageCell callSite = LinkageCell.cells.get(4);

        if (callSite == null) {
            try {
                callSite = LinkageCell
                        .keep(4,
                                LinkageCell.site(bootstrapHandle(),
                                        MethodHandles.lookup(), "",
                                        arrayClassType(), ""), null);
            } catch (LinkageError error) {
                callSite = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (Class) ((CallSite) callSite.get()).getTarget()
                    .invokeExact(arg0);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType arrayClassType() {
        return MethodType.methodType(Class.class, new Class<?>[] { Object.class });
    }

    private static boolean isEmptySite(final Object arg0) {
        LinkageCell callSite = LinkageCell.cells.get(5);

        if (callSite == null) {
            try {
                callSite = LinkageCell
                        .keep(5,
                                LinkageCell.site(bootstrapHandle(),
                                        MethodHandles.lookup(), "",
                                        isEmptyType(), ""), null);
            } catch (LinkageError error) {
                callSite = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSite.get()).getTarget()
                    .invokeExact(arg0);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType isEmptyType() {
        return MethodType.methodType(Boolean.TYPE,
                new Class<?>[] { Object.class });
    }

    private static final class LinkageCell {
        /**
         * Slots by index: 0 clear, 1 bootstrap handle, 2 size, 3 new array, 4 array class, 5
         * isEmpty.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(
                6);
        final Object value;
        final LinkageError error;

        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(final int id, final Object value,
                final LinkageError error) {
            // Only the first writer to a slot wins. A racing thread discards its own cell and
            // returns the stored one, so all callers agree on a single outcome.
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        Object get() {
            // A cell holding an error rethrows it on every access.
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(final MethodHandle handle, final Object... args) {
            try {
                // args are lookup, name, type and extra, so args[2] is the MethodType the returned
                // site's target must equal.
                final Object v = handle.invokeWithArguments(args);
                if (!(v instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) v).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return v;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle handle,
                final Object... args) {
            try {
                // Requires a bootstrap taking a Lookup first and at least two parameters.
                // Otherwise it throws before invoking anything.
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // identity over the class in args[2] casts the bootstrap result to that class,
                // failing if it does not fit.
                return MethodHandles.identity((Class<?>) args[2]).invoke(
                        handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // the result of a bootstrap will be thrown when the site is run
            // wrap any reflection exceptions in suitable linkage errors

            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            // IncompatibleClassChangeError is the fallback. Each later instanceof check replaces
            // it with a more specific error.
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }

            // Keeps the underlying cause when there is one, and otherwise attaches the reflective
            // exception itself.
            t.initCause((e.getCause() == null) ? e : e.getCause());
            return t;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {
            // The cast to T is erased, so any Throwable escapes without a checked declaration. The
            // RuntimeException return type lets callers write throw pass(...).
            throw (T) t;
        }
    }
}

/*
 * Walks a slot array from a starting index downward, handing out the index of each slot that holds
 * neither of two sentinel objects, and lets subclasses turn an index into an element through
 * a(int). Int values read from the object being iterated, and the steps of a removal, go through
 * static site$ helpers. Each helper links a method handle once through the bootstrap method MO,
 * caches it in a Linkage$ cell and invokes it. An int captured at construction is compared with a
 * fresh read before each scan and each removal, and any mismatch raises
 * ConcurrentModificationException.
 */
package gnu.trove.c.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A skeleton iterator class for hashes based on the open addressing hash algorithm.
 */
public abstract class I<V> implements gnu.trove.iterator.TIterator, Iterator<V> {

    /**
     * the hash being iterated.
     * <p/>
     * Note that since this variable is declared protected, it will be
     * available to all classes in this package.
     */
    protected final H a;

    /**
     * the value read from the hash when the iterator was created.  If it
     * no longer matches, the hash was modified outside of this iterator
     * and an exception is thrown.
     */
    protected int b;

    /**
     * the index used for iterating through the hash table.
     */
    protected int c;

    /**
     * Same object as a, kept with its aa type so that b() can read the slot array d.d directly.
     */
    private final aa<V> d;

    /**
     * creates an iterator over the specified hash
     */
    protected I(aa<V> hashSet) {
        this.a = hashSet;
        // Captured once here; b() and remove() compare it with a fresh read to detect changes made
        // outside this iterator.
        this.b = site$0(a);
        // Starting index; scanning moves downward, so the first slot examined is c - 1.
        this.c = site$1(a);
        this.d = hashSet;
    }

    /**
     * @return the value at the next position in the collection
     */
    public V next() {
        // q_ moves c first and throws NoSuchElementException when no slot is left, so a(int) only
        // sees an index that b() accepted.
        q_();
        return a(c);
    }

    /**
     * @return true if the iterator has more elements
     */
    public boolean hasNext() {
        // Peeks without moving c, since a negative result means the scan passed index 0; it still
        // throws ConcurrentModificationException when the check in b() fails.
        return b() >= 0;
    }

    /**
     * Removes the value at the current position of the iterator.
     *
     * @throws ConcurrentModificationException
     *          if the underlying hash has been modified since the
     *          iterator was created.
     */
    public void remove() {
        // The check runs before any call that removes, so a stale iterator throws without reaching
        // site$3, site$4 or site$5.
        if (b != site$2(a)) {
            throw new ConcurrentModificationException();
        }
        try {
            site$3(a);
            // Passes the current index c, which is the slot last returned by next().
            site$4(a, c);
        } finally {
            // Sits in finally, so this call with false runs even when either call above throws.
            site$5(a, false);
        }
        // Lowers the captured value by one so that later comparisons account for this iterator's
        // own removal.
        b--;
    }

    /**
     * Sets the iterator to the next full slot or -1 if none exist
     *
     * @throws NoSuchElementException if none are left
     */
    protected final void q_() {
        // doesn't apply any synchronization
        this.c = b();
        // A negative c stays negative, because b() then returns c - 1, so every later call keeps
        // failing.
        if (c < 0) {
            throw new NoSuchElementException();
        }
    }

    /**
     * @return the value at the specified position.
     */
    protected abstract V a(int index);

    /**
     * Returns the index of the next occupied slot below the current index,
     * or a negative value if none is left.
     *
     * @throws ConcurrentModificationException
     *          if the underlying hash has been modified since the
     *          iterator was created.
     */
    final protected int b() {
        if (b != site$6(a)) {
            throw new ConcurrentModificationException();
        }
        // Slots holding aa.p_2 or aa.e, compared by identity, are skipped.
        final Object[] set = d.d;
        // Trace of the post-decrement loop: with c = 5, set[4] == aa.e and set[3] holding another
        // object, it tests 5 > 0 (i = 4, skipped), then 4 > 0 (i = 3, stops) and returns 3. If
        // every slot down to 0 is skipped, the final test 0 > 0 fails with i already -1, and -1 is
        // returned.
        int i = c;
        while (i-- > 0 && (set[i] == aa.p_2 || set[i] == aa.e)) ;
        return i;
    }

    /**
     * Bootstrap method: decodes {@code info} with a key built from {@code name}
     * into an owner class, a member name and a method descriptor, and links a
     * constant call site to that method.
     */
    private static Object MO(MethodHandles.Lookup caller, String name, MethodType type, String info) {
        Exception failure = null;
        try {
            final MethodHandle handle;
            // Four accumulators build the key stream; they are never reset between blocks, so each
            // block of eight chars depends on every earlier block.
            int kxp = 0, kyp = 0, kzp = 0, kup = 0;
            final int[] key = new int[4];
            final char[] chars = name.toCharArray();
            // The key is the first eight chars of name, packed two per int with the higher-indexed
            // char in the upper 16 bits. A name shorter than eight chars throws
            // ArrayIndexOutOfBoundsException, which ends as a BootstrapMethodError below.
            key[0] = (((int) chars[1]) << 16 | ((int) chars[0]));
            key[1] = (((int) chars[3]) << 16 | ((int) chars[2]));
            key[2] = (((int) chars[5]) << 16 | ((int) chars[4]));
            key[3] = (((int) chars[7]) << 16 | ((int) chars[6]));
            final char[] array, value;
            value = info.toCharArray();
            array = new char[value.length];
            for (int i = 0, l = array.length; i < l; i++) {
                // At the start of each block of eight chars, 48 mixing rounds cycle through the
                // four key ints, adding the round number.
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        kyp += (kxp + (kxp << 6 ^ kxp >> 8) + (key[j % 4] + j));
                        kxp += (kyp + (kyp << 6 ^ kyp >> 8) + (key[j % 4] + j));
                        kup += (kzp + (kzp << 6 ^ kzp >> 8) + (key[j % 4] + j));
                        kzp += (kup + (kup << 6 ^ kup >> 8) + (key[j % 4] + j));
                    }
                }
                // Positions 0 and 4 use the high half of kxp, 2 and 6 the high half of kzp, and
                // the odd positions the low bits of kyp and kup; the char cast keeps only the low
                // 16 bits of each XOR.
                switch (i % 8) {
                    case 0:
                        array[i] = (char) (value[i] ^ (kxp >> 16));
                        break;
                    case 1:
                        array[i] = (char) (value[i] ^ (kyp));
                        break;
                    case 2:
                        array[i] = (char) (value[i] ^ (kzp >> 16));
                        break;
                    case 3:
                        array[i] = (char) (value[i] ^ (kup));
                        break;
                    case 4:
                        array[i] = (char) (value[i] ^ (kxp >> 16));
                        break;
                    case 5:
                        array[i] = (char) (value[i] ^ (kyp));
                        break;
                    case 6:
                        array[i] = (char) (value[i] ^ (kzp >> 16));
                        break;
                    case 7:
                        array[i] = (char) (value[i] ^ (kup));
                        break;
                }
            }
            // Decoded layout: array[0] selects the lookup kind, array[1] is the class-name length,
            // and the class name starts at index 2. The char after the name holds the member-name
            // length, the member name follows it, and the rest is a method descriptor. With
            // array[1] = 3, the class name is array[2..4] and its length char is array[5], so a
            // member length of 4 puts the descriptor at index 10.
            final Class<?> clazz = Class.forName(new String(array, 2, array[1]));
            // Only the value 184 selects findStatic; any other value uses findVirtual, whose
            // receiver becomes the handle's first parameter.
            switch (array[0]) {
                case 184: {
                    handle = caller.findStatic(clazz, new String(array, array[1] + 3, array[array[1] + 2]), MethodType.fromMethodDescriptorString(new String(array, array[1] + array[array[1] + 2] + 3, array.length - (array[1] + array[array[1] + 2] + 3)), I.class.getClassLoader()));
                    break;
                }
                default: {
                    handle = caller.findVirtual(clazz, new String(array, array[1] + 3, array[array[1] + 2]), MethodType.fromMethodDescriptorString(new String(array, array[1] + array[array[1] + 2] + 3, array.length - (array[1] + array[array[1] + 2] + 3)), I.class.getClassLoader()));
                    break;
                }
            }
            // asType adapts the handle to the requested site type; a mismatch it cannot bridge
            // throws WrongMethodTypeException, which ends as BootstrapMethodError.
            return new ConstantCallSite(handle.asType(type));
        } catch (Error e) {
            throw e;
        } catch (Exception e) {
            failure = e;
        }
        // Errors pass through unchanged, while any other exception is replaced by a
        // BootstrapMethodError with no cause attached.
        throw new BootstrapMethodError();
    }

    private static int site$0(Object caller) {
        // Cell 0 caches this site. When it is empty the site is linked through the bootstrap
        // handle, and a LinkageError is cached instead of a site, so every later call rethrows it
        // from l.get().
        Linkage$ l = Linkage$.cells.get(0x0);
        if (l == null) {
            try {
                l = Linkage$.keep(0x0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError e) {
                l = Linkage$.keep(0x0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (Object)int shape, hence the int cast matching type$1.
            return (int) ((CallSite) l.get()).getTarget().invokeExact(caller);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable unchanged, checked ones included, without wrapping.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Handle to the bootstrap method, resolved once and cached.
     */
    private static MethodHandle handle$0() {
        // Cell 1 holds the bootstrap handle shared by all seven site helpers.
        Linkage$ l = Linkage$.cells.get(0x1);
        if (l == null) {
            try {
                l = (Linkage$.keep(0x1,
                        MethodHandles.lookup().findStatic(I.class, "", type$0()),
                        null
                ));
            } catch (ReflectiveOperationException e) {
                // failure turns reflective exceptions into the matching LinkageError, so they are
                // cached and rethrown like linking errors.
                l = (Linkage$.keep(0x1, null, Linkage$.failure(e)));
            } catch (LinkageError e) {
                l = (Linkage$.keep(0x1, null, e));
            }
        }
        return (MethodHandle) l.get();
    }

    private static MethodType type$0() {
        // Matches MO's parameter list, which is lookup, name, requested type and encoded info,
        // returning Object.
        return MethodType.methodType(
                (Class<?>) Object.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class
        );
    }

    private static MethodType type$1() {
        // Shape used by the int-returning helpers site$0, site$1, site$2 and site$6.
        return MethodType.methodType((Class<?>) int.class, (Class<?>) Object.class);
    }

    private static int site$1(Object caller) {
        // Same pattern as site$0, on cell 2; its result seeds the starting index c.
        Linkage$ l = Linkage$.cells.get(0x2);
        if (l == null) {
            try {
                l = Linkage$.keep(0x2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError e) {
                l = Linkage$.keep(0x2, null, e);
            }
        }
        try {
            return (int) ((CallSite) l.get()).getTarget().invokeExact(caller);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static int site$2(Object caller) {
        // Cell 3; remove() compares its result with the captured b.
        Linkage$ l = Linkage$.cells.get(0x3);
        if (l == null) {
            try {
                l = Linkage$.keep(0x3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError e) {
                l = Linkage$.keep(0x3, null, e);
            }
        }
        try {
            return (int) ((CallSite) l.get()).getTarget().invokeExact(caller);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static void site$3(Object caller) {
        // Cell 4, linked with the (Object)void shape of type$2.
        Linkage$ l = Linkage$.cells.get(0x4);
        if (l == null) {
            try {
                l = Linkage$.keep(0x4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                        null);
            } catch (LinkageError e) {
                l = Linkage$.keep(0x4, null, e);
            }
        }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(caller);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType((Class<?>) void.class, (Class<?>) Object.class);
    }

    private static void site$4(Object caller, int arg0) {
        // Cell 5, with shape (Object,int)void; the int is the slot index from remove().
        Linkage$ l = Linkage$.cells.get(0x5);
        if (l == null) {
            try {
                l = Linkage$.keep(0x5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""),
                        null);
            } catch (LinkageError e) {
                l = Linkage$.keep(0x5, null, e);
            }
        }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(caller, arg0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType((Class<?>) void.class, (Class<?>) Object.class, (Class<?>) int.class);
    }

    private static void site$5(Object caller, boolean arg0) {
        // Cell 6, with shape (Object,boolean)void; remove() calls it from its finally block.
        Linkage$ l = Linkage$.cells.get(0x6);
        if (l == null) {
            try {
                l = Linkage$.keep(0x6,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""),
                        null);
            } catch (LinkageError e) {
                l = Linkage$.keep(0x6, null, e);
            }
        }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(caller, arg0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType((Class<?>) void.class, (Class<?>) Object.class, (Class<?>) boolean.class);
    }

    private static int site$6(Object caller) {
        // Cell 7; b() compares its result with the captured b before every scan.
        Linkage$ l = Linkage$.cells.get(0x7);
        if (l == null) {
            try {
                l = Linkage$.keep(0x7,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError e) {
                l = Linkage$.keep(0x7, null, e);
            }
        }
        try {
            return (int) ((CallSite) l.get()).getTarget().invokeExact(caller);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Caches each linked call site, or the error raised while linking it, in its own cell.
     */
    private static final class Linkage$ {
        /**
         * One cell per cached item: indices 0 and 2 to 7 hold call sites, and index 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(8);

        final LinkageError error;
        final Object value;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int target, Object value, LinkageError error) {
            // compareAndSet against null makes the first stored result final, so racing threads
            // all get that result, not their own.
            cells.compareAndSet(target, null, new Linkage$(value, error));
            return cells.get(target);
        }

        Object get() {
            // A cached failure is thrown again on every call; the link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. A site whose target has any other type
                // is refused with WrongMethodTypeException, and the catch below wraps that in
                // BootstrapMethodError.
                if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                }
                throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError((Throwable) thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError((Throwable) thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // Starts as IncompatibleClassChangeError and is replaced by the narrower error for the
            // access, missing-method and missing-field cases.
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the original cause, or the exception itself when it has none.
            err.initCause(e.getCause() != null ? e.getCause() : e);
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The cast to T is erased, so any Throwable escapes unchecked; the RuntimeException
            // return type only lets callers write throw pass(...).
            throw (T) e;
        }
    }

}

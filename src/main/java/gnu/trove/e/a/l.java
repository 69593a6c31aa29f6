/*
 * Walks a FloatArrayList by index, keeping a cursor c for the next read and an index a for the
 * last value returned. Every access to the list goes through three call sites that are linked
 * lazily and cached in Linkage$.cells. Each site$ helper links its site once, using the bootstrap
 * handle from handle$0, and then invokes that site exactly. KM builds each ConstantCallSite from a
 * data string. A remove is valid only after a successful next.
 */
package gnu.trove.e.a;

import gnu.trove.iterator.TFloatIterator;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class l implements TFloatIterator {
    /**
     * The list being walked; reads, bounds and removals all reach it through the site$ helpers.
     */
    final FloatArrayList b;

    /**
     * Index that the next call to next reads; it starts at the cursor given to the constructor.
     */
    private int c = 0;

    /**
     * Index last returned by next, or -1 when there is none, which holds before the first next and
     * after each remove.
     */
    int a = -1;

    l(FloatArrayList list, int cursor) {
        this.b = list;
        this.c = cursor;
    }

    @Override
    public boolean hasNext() {
        // The bound is the int returned by the first call site for the list, fetched on every
        // call, so the check follows the list as it changes.
        return c < site$0(b);
    }

    @Override
    public float next() {
        try {
            // The value is read before the cursor moves, so a failed read leaves both c and a as
            // they were.
            float next = site$1(b, c);
            // Records the returned index, then advances the cursor: with c at 4, a becomes 4 and c
            // becomes 5.
            a = c++;
            return next;
        } catch (IndexOutOfBoundsException e) {
            // A read past the end is reported as the exception the iterator contract expects.
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() {
        // Only one remove is allowed per successful next.
        if (a == -1) {
            throw new IllegalStateException();
        }
        try {
            // Passes the last returned index and a count of one to the third call site.
            site$2(b, a, 1);
            // After next, a is always c minus one, so the cursor steps back. If next returned
            // index 2, c is 3; after the remove c is 2, where the following element now sits.
            if (a < c) {
                c--;
            }
            // Cleared so that a second remove without a next throws IllegalStateException.
            a = -1;
        } catch (IndexOutOfBoundsException e) {
            // An out-of-range index here means the list shrank outside this iterator.
            throw new ConcurrentModificationException();
        }
    }

    // Decodes the call-site data with a key taken from the name and links the method it describes.
    private static Object KM(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        Exception error = null;
        for (; ; ) {
            try {
                // The key is the first eight chars of name, packed in pairs with the odd-index
                // char in the high half, so chars x0 and x1 give k[0] = x1<<16 | x0. A shorter
                // name throws here.
                int k[] = new int[4];
                char[] c = name.toCharArray();
                k[0] = c[1] << 16 | c[0];
                k[1] = c[3] << 16 | c[2];
                k[2] = c[5] << 16 | c[4];
                k[3] = c[7] << 16 | c[6];
                // Four state words start at zero on each call and advance together as the data is
                // walked.
                int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
                char[] b = data.toCharArray();
                for (int i = 0, l = b.length; i < l; i++) {
                    // At the start of each block of eight chars, the state is stirred for 48
                    // rounds. Each round mixes in one key word plus the round number.
                    if ((i % 8) == 0) {
                        for (int iter = 0; iter <= 47; iter++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (k[iter % 4] + iter);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (k[iter % 4] + iter);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (k[iter % 4] + iter);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (k[iter % 4] + iter);
                        }
                    }
                    // Each char is XORed with 16 bits of state. Positions 0 and 4 use the high
                    // half of h0, and 2 and 6 the high half of h2. Positions 1, 5 and 3, 7 use the
                    // low halves of h1 and h3, because the compound assignment to a char keeps
                    // only the low 16 bits.
                    switch (i % 8) {
                        case 0:
                        case 4:
                            b[i] ^= (h0 >> 16);
                            break;
                        case 1:
                        case 5:
                            b[i] ^= h1;
                            break;
                        case 2:
                        case 6:
                            b[i] ^= (h2 >> 16);
                            break;
                        case 3:
                        case 7:
                            b[i] ^= h3;
                            break;
                    }
                }
                // In the decoded layout, b[0] picks the lookup kind, b[1] holds the length of the
                // owner class name, and that name starts at index 2.
                Class<?> owner = Class.forName(new String(b, 2, b[1]));
                Object value = null;
                // '\270' selects a static lookup; '\267' and every other value fall through
                // default to a virtual lookup.
                switch (b[0]) {
                    default:
                    case '\267':
                        // The member name's length sits right after the class name, at b[b[1]+2],
                        // and its chars follow; the rest is a method descriptor. With b[1]=5 and
                        // b[7]=3, the name spans indexes 8 to 10 and the descriptor starts at 11.
                        value = lookup.findVirtual(owner, new String(b, b[1] + 3, b[b[1] + 2]), MethodType.fromMethodDescriptorString(new String(b, b[1] + b[b[1] + 2] + 3, b.length - (b[1] + b[b[1] + 2] + 3)), l.class.getClassLoader()));
                        break;
                    case '\270':
                        value = lookup.findStatic(owner, new String(b, b[1] + 3, b[b[1] + 2]), MethodType.fromMethodDescriptorString(new String(b, b[1] + b[b[1] + 2] + 3, b.length - (b[1] + b[b[1] + 2] + 3)), l.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the type the site requested, so the exact
                // invocation in the site$ helper matches it.
                return new ConstantCallSite(((MethodHandle) value).asType(type));
            } catch (Exception ex) {
                error = ex;
                break;
            }
        }
        throw new BootstrapMethodError();
    }

    static private int site$0(Object target) {
        Linkage$ linker;
        // Cell 0 caches this site: only a caller that finds the cell empty links it, and later
        // callers reuse the stored outcome.
        if ((linker = Linkage$.cells.get(0)) == null) {
            try {
                // Linked with type int(Object); Linkage$.site checks that the returned site's
                // target has exactly this type.
                linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError ex) {
                // A linking failure is cached too, so every later call rethrows the same error
                // from get.
                linker = Linkage$.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs exactly the (Object)int shape, hence the int cast and the Object
            // parameter.
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(target);
        } catch (Throwable ex) {
            // pass rethrows any Throwable unchanged, checked ones included; the throw keyword only
            // satisfies the compiler, because pass never returns.
            throw Linkage$.<RuntimeException>pass(ex);
        }
    }

    static private MethodHandle handle$0() {
        Linkage$ linker;
        // Cell 1 holds the bootstrap handle shared by all three sites, found as a static method of
        // this class with the shape from type$0.
        if ((linker = Linkage$.cells.get(1)) == null) {
            try {
                linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(l.class, "", type$0()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into the matching LinkageError before being
                // cached.
                linker = Linkage$.keep(1, null, Linkage$.failure(ex));
            } catch (LinkageError ex) {
                linker = Linkage$.keep(1, null, ex);
            }
        }
        return (MethodHandle) linker.get();
    }

    static private MethodType type$0() {
        // Bootstrap shape: a lookup, a name, the call type and a data string, returning Object.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    static private MethodType type$1() {
        return MethodType.methodType(int.class, new Class<?>[] { Object.class });
    }

    static private float site$1(Object target, int index) {
        Linkage$ linker;
        // Cell 2 caches the site that next reads from, typed float(Object,int).
        if ((linker = Linkage$.cells.get(2)) == null) {
            try {
                linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                linker = Linkage$.keep(2, null, ex);
            }
        }
        try {
            // An IndexOutOfBoundsException from the target passes through unchanged, and next
            // depends on that.
            return (float) ((CallSite) linker.get()).getTarget().invokeExact(target, index);
        } catch (Throwable ex) {
            throw Linkage$.<RuntimeException>pass(ex);
        }
    }

    static private MethodType type$2() {
        return MethodType.methodType(float.class, new Class<?>[] { Object.class, int.class });
    }

    static private void site$2(Object target, int index, int count) {
        Linkage$ linker;
        // Cell 3 caches the site used by remove, typed void(Object,int,int).
        if ((linker = Linkage$.cells.get(3)) == null) {
            try {
                linker = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError ex) {
                linker = Linkage$.keep(3, null, ex);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(target, index, count);
        } catch (Throwable ex) {
            throw Linkage$.<RuntimeException>pass(ex);
        }
    }

    static private MethodType type$3() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, int.class, int.class });
    }

    /**
     * One cached linking outcome: either the value, or the LinkageError raised while producing it,
     * which is held back until get is called.
     */
    private static final class Linkage$ {
        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Four slots: sites in 0, 2 and 3, and the bootstrap handle in 1.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(4);

        static Linkage$ keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored. A thread that loses the race drops its
            // own object and returns the winner's, so all callers share one outcome.
            cells.compareAndSet(id, null, new Linkage$(value, error));
            return cells.get(id);
        }

        Object get() {
            // A cached failure is rethrown on every access instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle target, Object... args) {
            try {
                // The target must take at least two parameters with Lookup first; otherwise it
                // fails as a bootstrap error.
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result goes through identity for the class in args[2], which casts it to
                // that type.
                return MethodHandles.identity((Class) args[2]).invoke(target.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object site(MethodHandle target, Object... args) {
            try {
                Object site = target.invokeWithArguments(args);
                // The bootstrap must return a CallSite whose target type equals the requested type
                // in args[2]. Otherwise the exception thrown here is wrapped below as a
                // BootstrapMethodError.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned directly.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it for
            // access, method and field lookup failures.
            LinkageError linkEx = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkEx = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkEx = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkEx = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the underlying cause if there is one, otherwise the reflective
            // exception itself.
            linkEx.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkEx;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable>RuntimeException pass(Throwable ex) throws T {
            // The unchecked cast to T lets a checked Throwable escape without a throws clause,
            // since no cast happens at run time.
            throw (T) ex;
        }
    }
}

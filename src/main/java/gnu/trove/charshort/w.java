/*
 * Presents an owner object `a` as a read-and-remove set of entries. `size` reads `a.b` directly,
 * and the membership, lookup, removal and clear steps go through private `site$N` helpers. Each
 * helper links a call site on first use through the bootstrap method `eX`, whose handle comes from
 * `handle$0`, and keeps the outcome in one of seven shared atomic cells. That outcome is either
 * the linked object or the `LinkageError` raised while linking, and later calls reuse it. Adding
 * entries is rejected with `UnsupportedOperationException`.
 */
package gnu.trove.charshort;

import gnu.trove.a.x;
import gnu.trove.a.v;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class w extends AbstractSet<Map.Entry<Byte, Long>> {
    /**
     * Keeps the owner that every query and removal on this view reads from or changes.
     */
    public w(v owner) {
        this.a = owner;
    }

    @Override
    public int size() {
        return a.b.size();
    }

    @Override
    public boolean isEmpty() {
        // Asks the owner whether it is empty through the cell-0 call site, instead of comparing
        // `size()` with zero.
        return site$0(a);
    }

    @Override
    public boolean contains(Object o) {
        // Anything that is not a `Map.Entry`, including null, is never contained.
        if (o instanceof Map.Entry) {
            Object k = ((Map.Entry<?, ?>) o).getKey();
            Object v = ((Map.Entry<?, ?>) o).getValue();
            // Short-circuit order matters: the value lookup runs only after the key test succeeds.
            // `Objects.equals` lets a null entry value match a null stored value, so a present key
            // with value 5 matches an entry (k, 5) but not (k, 6).
            final Object value = (site$1(a, k) && (boolean)java.util.Objects.equals(site$3(a, k), v));
            return (boolean)value;
        }

        return false;
    }

    @Override
    public Iterator<Map.Entry<Byte, Long>> iterator() {
        return new x(this);
    }

    /**
     * Throws unconditionally, so `add`, which delegates here, rejects every entry.
     */
    public boolean a(Map.Entry<Byte, Long> entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // Goes through `contains`, so only an entry whose key and value both match is removed; a
        // matching key with a different value leaves the owner unchanged.
        if (contains(o)) {
            // The assignment to `Byte` inserts a runtime cast of the key.
            Byte k = ((Map.Entry<Byte, Long>) o).getKey();
            // Converts the boxed key to a primitive through the cell-5 call site, then hands it to
            // `u_` on the owner's `b`.
            final byte value = site$4(a, k);
            a.b.u_(value);
            modified = true;
        }
        // True only when the entry was found and handed on for removal.
        return modified;
    }


    @Override
    public boolean addAll(Collection<? extends Map.Entry<Byte, Long>> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Clears through the owner by way of the cell-6 call site, so this view empties with it.
        site$5(a);
    }

    @Override
    public boolean add(Map.Entry<Byte, Long> entry) {
        // Never returns normally, because `a(entry)` always throws.
        return a(entry);
    }

    /**
     * Public and final, so the iterator and outside code can reach the same owner this view reads.
     */
    public final v a;

    // Decodes the target class, member name and descriptor from the encoded string and links a constant call site
    private static Object eX(MethodHandles.Lookup bootstrapKey, String taintedClass, MethodType type, String encoded) {
        // `state` becomes 2 before any work. If a step throws, `continue` re-tests the loop, finds
        // `state` no longer 0 and falls through to throw `BootstrapMethodError`; no second attempt
        // is made.
        int state = 0;
        Exception problem = null;
        while (state == 0) {
            MethodHandle result;
            try {
                state = 2;
                int j = 0;
                int k = 0;
                int m = 0;
                int n = 0;
                // Packs the first eight chars of the class-name argument into four ints, two chars
                // each, with the higher-index char in the upper 16 bits; a shorter string fails
                // here and ends in `BootstrapMethodError`.
                int key[] = new int[4];
                char temp[] = taintedClass.toCharArray();
                key[0] = (int) temp[1] << 16 | (int) temp[0];
                key[1] = (int) temp[3] << 16 | (int) temp[2];
                key[2] = (int) temp[5] << 16 | (int) temp[4];
                key[3] = (int) temp[7] << 16 | (int) temp[6];
                char literals[] = encoded.toCharArray();
                int l = literals.length;
                for (int i = 0; i < l; i++) {
                    // The four mixing words are advanced by 48 rounds before chars 0, 8, 16 and so
                    // on, so each block of eight chars uses fresh values that depend on every
                    // earlier block.
                    if (i % 8 == 0)
                        for (int round = 0x0; round <= 0x2f; round++) {
                            k += j + (j << 6 ^ j >> 8) + (key[round % 4] + round);
                            j += k + (k << 6 ^ k >> 8) + (key[round % 4] + round);
                            n += m + (m << 6 ^ m >> 8) + (key[round % 4] + round);
                            m += n + (n << 6 ^ n >> 8) + (key[round % 4] + round);
                        }
                    // Each position is XORed with one word, either `j` or `m` shifted down 16
                    // bits, or `k` or `n` as they stand, and the cast to char keeps only the low
                    // 16 bits.
                    switch (i % 8) {
                        case 0:
                            literals[i] = (char)(j >> 16 ^ (int) literals[i]);
                            break;
                        case 1:
                            literals[i] = (char)(k ^ (int) literals[i]);
                            break;
                        case 2:
                            literals[i] = (char)(m >> 16 ^ (int) literals[i]);
                            break;
                        case 3:
                            literals[i] = (char)(n ^ (int) literals[i]);
                            break;
                        case 4:
                            literals[i] = (char)(j >> 16 ^ (int) literals[i]);
                            break;
                        case 5:
                            literals[i] = (char)(k ^ (int) literals[i]);
                            break;
                        case 6:
                            literals[i] = (char)(m >> 16 ^ (int) literals[i]);
                            break;
                        case 7:
                            literals[i] = (char)(n ^ (int) literals[i]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: char 1 holds the class-name length L and the name follows from
                // index 2. The member-name length N sits at L+2, the member name follows from L+3,
                // and the descriptor fills the rest from L+N+3. For example, L=5 and N=3 give a
                // class name at 2–6, N at 7, a member name at 8–10 and a descriptor from 11 to the
                // end.
                final Class callClass = Class.forName(new String(literals, 2, literals[1]));
                MethodHandle target;
                // Char 0 selects the lookup kind: one marker value resolves a static method, and
                // any other value resolves a virtual one.
                switch (literals[0]) {
                    case '\u00b8':
                        target = bootstrapKey.findStatic(
                                callClass, new String(literals, literals[1] + 3, literals[literals[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(literals, literals[1]
                                                + literals[literals[1] + 2] + 3,
                                                literals.length
                                                        - (literals[1]
                                                        + (literals[literals[1] + 2]) + 3)),
                                        w.class.getClassLoader()));
                        break;
                    default:
                        target = bootstrapKey.findVirtual(
                                callClass, new String(literals, literals[1] + 3, literals[literals[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(literals, literals[1]
                                                + literals[literals[1] + 2] + 3,
                                                literals.length - (literals[1]
                                                        + (literals[literals[1] + 2]) + 3)),
                                        w.class.getClassLoader()));
                        break;
                }
                // Adapts the resolved handle to the call site's type; a `ConstantCallSite` then
                // fixes that target for good.
                result = target.asType(type);
            } catch (Exception e) {
                problem = e;
                continue;
            }
            return new ConstantCallSite(result);
        }
        Exception e = problem;
        throw new BootstrapMethodError();
    }

    private static boolean site$0(Object receiver) {
        // Cell 0 is filled once; after that, each call reuses the stored site or rethrows the
        // stored error.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Builds the site from the bootstrap handle, a lookup for this class and `type$1`,
                // and `site` checks that the resulting target type matches exactly.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // `invokeExact` needs the call shape to equal `boolean(Object)` exactly, so both the
            // cast to `boolean` and the `Object` parameter type matter.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            // Rethrows any throwable, checked ones included, without wrapping.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 stores the bootstrap handle that all six call sites share, so the method is
        // looked up only once.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(w.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Turns a reflective failure into the matching `LinkageError` so it can be cached
                // and rethrown like any other linkage error.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Matches the parameters of `eX`: lookup, name string, call-site type and encoded string,
        // returning `Object`.
        final MethodType type = MethodType.methodType(Object.class, new Class[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class
        });
        return type;
    }

    private static MethodType type$1() {
        final MethodType type = MethodType.methodType(boolean.class, new Class[]{
                Object.class
        });
        return type;
    }

    private static boolean site$1(Object receiver, Object argument) {
        // Backs the key test in `contains`, taking the owner and the key.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        final MethodType type = MethodType.methodType(boolean.class, new Class[]{
                Object.class,
                Object.class
        });
        return type;
    }

    private static boolean site$2(Object receiver, Object argument) {
        // Has the same shape as `site$1` but its own cell 3, so it is linked and cached on its
        // own.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static Long site$3(Object receiver, Object argument) {
        // Backs the value lookup in `contains` and returns a boxed `Long`.
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        final MethodType type = MethodType.methodType(Long.class, new Class[]{
                Object.class,
                Object.class
        });
        return type;
    }

    private static byte site$4(Object receiver, Object argument) {
        // Backs the key conversion in `remove` and returns a primitive `byte`.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (byte) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        final MethodType type = MethodType.methodType(byte.class, new Class[]{
                Object.class,
                Object.class
        });
        return type;
    }

    private static void site$5(Object receiver) {
        // Backs `clear`; the `void` type means the invocation produces no value to cast.
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        final MethodType type = MethodType.methodType(void.class, new Class[]{
                Object.class
        });
        return type;
    }

    private static final class Linkage$ {
        /**
         * Seven slots, indexes 0–6, one for each call site or handle; a slot holds null until it
         * is first linked.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // `compareAndSet` from null means the first stored result wins. A thread that loses a
            // race returns the winner's entry, so every caller sees the same site or the same
            // error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every later use, so one linkage error makes all
            // later calls through that cell fail with the same instance.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The argument order is lookup, name, type, encoded string, so `arguments[2]` is
                // the expected `MethodType`.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested one, since
                // `invokeExact` would fail on it later anyway.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap method that takes a `Lookup` first and has at least two
                // parameters.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Runs the result through an identity handle of the class in `arguments[2]`, which
                // converts it to that type or throws.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a `LinkageError` is returned as it is, without wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Falls back to `IncompatibleClassChangeError` and replaces it with the specific error
            // for access, method or field failures.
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
            // Records the underlying cause, or the reflective exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Unchecked generic cast so callers can throw any `Throwable` without declaring it;
            // the `RuntimeException` return type lets callers write `throw pass(t)` even though
            // nothing is ever returned.
            throw (T) thrown;
        }
    }
}

/*
 * Provides a read-and-remove Set view of Character-to-Short entries held by an `ao` object,
 * reading the entry count from its `b` field and removing through `b.z_`. Membership, emptiness,
 * lookup, index and clear go through private `site$N` helpers. On first use, each helper links a
 * call site through the bootstrap handle `handle$0`, whose type matches `Jm`, and caches it, or
 * its linkage error, in a shared `Linkage$` cell array. Later calls reuse that cell. Adding always
 * throws UnsupportedOperationException.
 */
package gnu.trove.a;

import gnu.trove.charshort.aq;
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

public class ap extends AbstractSet {

    /**
     * the collection on which this set is
     * based
     */
    public final ao a;

    /**
     * Keeps the given object as the backing store, so every read and removal on this set acts
     * directly on it.
     */
    ap(ao map) {
        this.a = map;
    }

    @Override
    public int size() {
        // Reports the entry count of the backing object's `b` field rather than counting entries
        // itself.
        return a.b.size();
    }

    @Override
    public boolean isEmpty() {
        return site$0(a);
    }

    @Override
    public boolean contains(Object o) {
        // Any argument that is not a Map.Entry, null included, is simply not a member.
        if (o instanceof Map.Entry) {
            Object k = ((Map.Entry) o).getKey();
            Object v = ((Map.Entry) o).getValue();
            // Both linked calls receive the backing object and the key; Objects.equals lets a null
            // value match a null result from site$3.
            return site$1(a, k) && java.util.Objects.equals(site$3(a, k), v);
        } else {
            return false;
        }
    }

    @Override
    public Iterator<Map.Entry<Character, Short>> iterator() {
        // Iteration is handed to a separate iterator that is given this set.
        return new aq(this);
    }

    /**
     * Every add path ends here, so adding always fails with UnsupportedOperationException.
     */
    public boolean a(Map.Entry<Character, Short> o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // The contains check comes first, so a non-entry or an entry whose value does not match is
        // left alone and the method returns false.
        if (contains(o)) {
            char index;
            // The key is cast to Character; this cast is safe only because contains has just
            // confirmed the object is a Map.Entry.
            Character k = (Character) ((Map.Entry) o).getKey();
            // The linked call turns the key into a char position, and that position, not the key,
            // is what `b.z_` removes.
            index = site$4(a, k);
            a.b.z_(index);
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(Collection coll) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Clearing is done entirely by one linked call on the backing object.
        site$5(a);
    }

    @Override
    public boolean add(Object o) {
        // The unchecked cast goes unused because a(...) throws before touching its argument.
        return a((Map.Entry<Character, Short>) o);
    }

    // Decrypts the call-site descriptor and links it to a static or virtual method.
    private static Object Jm(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
        // The loop runs at most once: state is set to 2 before any work, so a caught exception
        // ends the loop and reaches the BootstrapMethodError below.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key4 = new int[4];
                // The name must have at least eight chars; a shorter one throws
                // ArrayIndexOutOfBoundsException, which is caught and ends in
                // BootstrapMethodError.
                char[] cryptKey = name.toCharArray();
                // Two 16-bit chars are packed into each of the four key words, the odd-index char
                // in the high half.
                key4[0] = cryptKey[1] << 16 | cryptKey[0];
                key4[1] = cryptKey[3] << 16 | cryptKey[2];
                key4[2] = cryptKey[5] << 16 | cryptKey[4];
                key4[3] = cryptKey[7] << 16 | cryptKey[6];
                char[] enigma = info.toCharArray();
                int length = enigma.length;
                for (int magic = 0; magic < length; magic++) {
                    // generating new key every 8 char
                    if (magic % 8 == 0) {
                        for (int cin = 0; cin <= 47; cin++) {
                            // Each of the 48 rounds updates the four accumulators in pairs; the
                            // int arithmetic wraps on overflow by design of Java ints.
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key4[cin % 4] + cin);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key4[cin % 4] + cin);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key4[cin % 4] + cin);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key4[cin % 4] + cin);
                        }
                    }
                    // Each position is XORed with one accumulator, alternating between its high 16
                    // bits (shifted down) and its low 16 bits, before being cast back to char.
                    switch (magic % 8) {
                        case 0:
                            enigma[magic] = (char) (mixA >> 16 ^ enigma[magic]);
                            break;
                        case 1:
                            enigma[magic] = (char) (mixB ^ enigma[magic]);
                            break;
                        case 2:
                            enigma[magic] = (char) (mixC >> 16 ^ enigma[magic]);
                            break;
                        case 3:
                            enigma[magic] = (char) (mixD ^ enigma[magic]);
                            break;
                        case 4:
                            enigma[magic] = (char) (mixA >> 16 ^ enigma[magic]);
                            break;
                        case 5:
                            enigma[magic] = (char) (mixB ^ enigma[magic]);
                            break;
                        case 6:
                            enigma[magic] = (char) (mixC >> 16 ^ enigma[magic]);
                            break;
                        case 7:
                            enigma[magic] = (char) (mixD ^ enigma[magic]);
                            break;
                        default:
                            break;
                    }
                }
                // In the decoded layout, index 1 holds the class-name length and the class name
                // starts at index 2; for example, with length 5 the name fills indices 2 to 6.
                Class invokerClass = Class.forName(new String(enigma, 2, enigma[1]));
                MethodHandle ret;
                // The first decoded char selects a static lookup; any other value falls through to
                // a virtual lookup.
                switch (enigma[0]) {
                    case '\u00b8':
                        // Continuing the example, index 7 holds the method-name length; with
                        // length 3 the name fills indices 8 to 10 and the descriptor runs from
                        // index 11 to the end.
                        ret = lookup.findStatic(invokerClass, new String(enigma, enigma[1] + 3, enigma[enigma[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(enigma, enigma[1] + enigma[enigma[1] + 2] + 3,
                                enigma.length - (enigma[1] + enigma[enigma[1] + 2] + 3)), ap.class.getClassLoader()));
                        break;
                    default:
                        ret = lookup.findVirtual(invokerClass, new String(enigma, enigma[1] + 3, enigma[enigma[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(enigma, enigma[1] + enigma[enigma[1] + 2] + 3,
                                enigma.length - (enigma[1] + enigma[enigma[1] + 2] + 3)), ap.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's declared type and throws if no
                // conversion exists.
                handle = ret.asType(type);
            } catch (Exception thrown) {
                failure = thrown;
                // The exception is stored and the loop condition is then rechecked; since state is
                // already 2, control leaves the loop.
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    private static boolean site$0(Object p0) {
        // Cell 0 belongs to this site; cell 1 is reserved for the bootstrap handle.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a fresh lookup, a name, the site type and an info string,
                // in the order Jm expects.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so later calls rethrow the same error
                // instead of retrying.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the (Object)boolean shape exactly, which is why the result is cast
            // straight to boolean.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            // pass rethrows any throwable unchanged, checked ones included, without wrapping.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Looks up the bootstrap method once and shares it across all sites through cell 1.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ap.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted into the matching LinkageError before caching.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter list matches Jm's signature: lookup, name, type and info, returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Uses the same lazy-link pattern in cell 2 with a two-argument boolean type.
     */
    private static boolean site$1(Object p0, Object p1) {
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
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Same pattern as site$1, but linked independently in cell 3.
     */
    private static boolean site$2(Object p0, Object p1) {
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
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 4; the target must return a boxed Short to match type$3 exactly.
     */
    private static Short site$3(Object p0, Object p1) {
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
            return (Short) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Short.class, parameters);
    }

    /**
     * Cell 5; the char result is the position passed on to removal.
     */
    private static char site$4(Object p0, Object p1) {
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
            return (char) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(char.class, parameters);
    }

    /**
     * Cell 6; the target returns nothing, matching type$5.
     */
    private static void site$5(Object p0) {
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
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Caches each linked call site (or its linkage failure) in its own cell.
    private static final class Linkage$ {
        /**
         * Seven cells cover the six call sites plus the bootstrap handle in cell 1.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        /**
         * Exactly one of value and error is meaningful per cell; get checks error first.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only the first writer into an empty cell wins; racing threads all return that stored
            // entry, so they share one call site.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every call, so a failed link stays failed.
         */
        Object get() {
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
                // arguments[2] is the requested MethodType; a site whose target type differs is
                // rejected with WrongMethodTypeException.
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
                // Requires a bootstrap taking at least a Lookup as its first parameter, otherwise
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap result through an identity handle of the requested class,
                // which converts or checks it against that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps reflective exceptions onto LinkageError types; a LinkageError cause is returned
         * unchanged.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Falls back to IncompatibleClassChangeError; the checks below replace it for the
            // three more specific cases.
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
            // The cause is the original exception's cause when present, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Because of generic erasure the cast to T does nothing at runtime, so checked throwables
         * pass through; the declared return value is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

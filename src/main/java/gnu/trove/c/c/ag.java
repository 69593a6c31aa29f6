/*
 * Wraps a map of double keys to short values and exposes it read-only. Size, lookup, array,
 * equality, hash, string and traversal calls pass straight to the wrapped map. Clear, both
 * overloads that take a whole map and eight further calls each throw
 * UnsupportedOperationException. The two view methods build their result once, by passing the
 * wrapped map's own view through a dynamically linked call, and cache it in a transient field.
 * Linkage$ stores each linked call site and the bootstrap handle in atomic cells, so linking
 * happens at most once per cell and a linking failure is rethrown on every later use.
 */
package gnu.trove.c.c;

import gnu.trove.b.h;
import gnu.trove.d.B;
import gnu.trove.f.x;
import gnu.trove.g.A;
import gnu.trove.g.as;
import gnu.trove.g.z;
import gnu.trove.i.c_2;
import gnu.trove.i_2;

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
 * Wrapper for a double-to-short map which prohibits any changes to the map.
 */
public class ag implements x, Serializable {

    private static final long a = -1034234728574286014L;

    /**
     * The wrapped map. Every read delegates here, and the constructor guarantees it is never null.
     */
    private final x b;

    public ag(x map) {
        // A null map is rejected up front so later delegation cannot fail on a null receiver. The
        // map is held by reference, so changes made through the original stay visible here.
        if (map == null)
            throw new NullPointerException();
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
    public boolean A_(double key) {
        return b.A_(key);
    }

    @Override
    public boolean a(short val) {
        return b.a(val);
    }

    @Override
    public short b(double key) {
        return b.b(key);
    }

    @Override
    public short a(double key, short value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public short z_(double key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(x map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends Double, ? extends Short> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Cached view, filled on the first call to c(). It is transient, so it is not serialized and
     * is rebuilt on demand after deserialization. Access is unsynchronized: two threads may each
     * build one, and the last assignment is kept.
     */
    private transient c_2 c = null;

    @Override
    public c_2 c() {
        // Passes the wrapped map's view through the linked call in cell 0. Later calls reuse the
        // cached result.
        if (c == null)
            c = site$0(b.c());
        return c;
    }

    @Override
    public double[] bI_() {
        return b.bI_();
    }

    @Override
    public double[] a(double[] array) {
        return b.a(array);
    }

    /**
     * Cached view for bJ_(), with the same lazy, transient, unsynchronized handling as c.
     */
    private transient i_2 d = null;

    @Override
    public i_2 bJ_() {
        // Links through cell 2 instead of cell 0, because this call site returns i_2 rather than
        // c_2.
        if (d == null)
            d = site$1(b.bJ_());
        return d;
    }

    @Override
    public short[] bK_() {
        return b.bK_();
    }

    @Override
    public short[] a(short[] array) {
        return b.a(array);
    }

    @Override
    public boolean equals(Object o) {
        // Identity returns true at once. Any other object is judged by the wrapped map, so the
        // wrapper equals whatever its wrapped map equals.
        return o == this || b.equals(o);
    }

    @Override
    public int hashCode() {
        // Reuses the wrapped map's hash so that it stays consistent with equals.
        return b.hashCode();
    }

    @Override
    public String toString() {
        return b.toString();
    }

    @Override
    public double a() {
        return b.a();
    }

    @Override
    public short b() {
        return b.b();
    }

    @Override
    public boolean h_(z procedure) {
        return b.h_(procedure);
    }

    @Override
    public boolean a(as procedure) {
        return b.a(procedure);
    }

    @Override
    public boolean a(A procedure) {
        return b.a(procedure);
    }

    @Override
    public B g() {
        // A fresh ah bound to this wrapper is returned on each call. That iterator refuses value
        // changes and removal itself.
        return new ah(this);
    }

    @Override
    public short b(double key, short value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(h function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(A procedure) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean B_(double key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(double key, short amount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public short a(double key, short adjust_amount, short put_amount) {
        throw new UnsupportedOperationException();
    }

    static x access$100(ag owner) {
        // Package-level static accessor that hands out the wrapped map without going through any
        // of the delegating methods.
        return owner.b;
    }

    // Bootstrap for the dynamic call sites: decodes the owner class, method name and descriptor from the key.
    private static Object zJ(MethodHandles.Lookup lookup, String name, MethodType type, String key) {
        int slot = 0;
        Object held = null;
        int done = 0;
        Exception failure = null;
        // The body runs once, because done is set before any work. A caught exception ends the
        // loop and leads to BootstrapMethodError, while success returns from inside it.
        while (done == 0) {
            MethodHandle handle;
            try {
                done = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] seed = new int[4];
                char[] nameChars = name.toCharArray();
                // Four 32-bit seed words are built from the first eight chars of name, two per
                // word, with the higher-index char in the upper half. A shorter name raises an
                // index error, which ends in BootstrapMethodError.
                seed[0] = nameChars[1] << 16 | nameChars[0];
                seed[1] = nameChars[3] << 16 | nameChars[2];
                seed[2] = nameChars[5] << 16 | nameChars[4];
                seed[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = key.toCharArray();
                int length = data.length;
                // Transforms key in place. At every eighth position the four mixing words get 48
                // more rounds. Each char is then XORed with the upper half of mixA or mixC, or
                // with the low 16 bits of mixB or mixD, chosen by position modulo 8.
                for (int pos = 0; pos < length; pos++) {
                    if (pos % 8 == 0) {
                        // The rounds keep accumulating into the same words, so the mask for each
                        // block of eight chars depends on every earlier block.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (seed[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (seed[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (seed[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (seed[round % 4] + round);
                        }
                    }
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) (mixA >> 16 ^ data[pos]);
                            break;
                        case 1:
                            data[pos] = (char) (mixB ^ data[pos]);
                            break;
                        case 2:
                            data[pos] = (char) (mixC >> 16 ^ data[pos]);
                            break;
                        case 3:
                            data[pos] = (char) (mixD ^ data[pos]);
                            break;
                        case 4:
                            data[pos] = (char) (mixA >> 16 ^ data[pos]);
                            break;
                        case 5:
                            data[pos] = (char) (mixB ^ data[pos]);
                            break;
                        case 6:
                            data[pos] = (char) (mixC >> 16 ^ data[pos]);
                            break;
                        case 7:
                            data[pos] = (char) (mixD ^ data[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // The transformed chars form a record, and data[1] gives the length of the class
                // name starting at index 2. With data[1] = 5, the class name is data[2..6] and
                // data[7] holds the method-name length n. The name then fills indexes 8 to 7+n,
                // and the descriptor runs from 8+n to the end.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        // The descriptor is parsed with this class's loader, so every type it
                        // names must be visible to that loader.
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), ag.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), ag.class.getClassLoader()));
                        break;
                }
                // Adapts the found handle to the call site's type. An incompatible handle throws
                // here and is caught like any other failure.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            // A constant call site fixes its target, which is what lets callers cache the site
            // once and reuse it.
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    private static c_2 site$0(Object p0) {
        // Cell 0 caches the linked call site. On first use the bootstrap handle is run with a
        // lookup on this class. If linking throws a LinkageError, that error is stored instead, so
        // every later call rethrows it.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // keep stores only the first result for a cell and returns whatever is stored, so
                // racing threads end up sharing one call site.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The cast to c_2 makes the exact invocation type (Object)c_2, which matches the type
            // site() checked. Without the cast, invokeExact would throw WrongMethodTypeException.
            return (c_2) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            // pass rethrows the target's Throwable unchanged, checked or not. Its RuntimeException
            // return type lets this line be written as a throw.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 caches a handle to a static method of this class with the type$0 signature.
        // Reflective failures are converted into the matching LinkageError so they can be stored
        // and rethrown.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ag.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Matches the bootstrap shape (Lookup, String, MethodType, String) returning Object, as zJ
        // declares it.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        // Call-site type for site$0: one Object argument and a c_2 result. site() rejects a linked
        // target of any other type.
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(c_2.class, parameters);
    }

    private static i_2 site$1(Object p0) {
        // Uses the same linking steps as site$0, but in cell 2 and with an i_2 result. The cast on
        // the invocation is required for the same exact-type reason.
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
            return (i_2) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(i_2.class, parameters);
    }

    // Holds each linked call site or bootstrap handle, or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * Holds three cells: 0 and 2 for the two call sites, and 1 for the bootstrap handle they
         * share. Once a cell is set, it never changes.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Compare-and-set from null means the first stored entry wins. A later caller's value
            // or error is dropped, and the stored entry is returned.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Returns the linked value or rethrows the stored error. A failed link therefore fails
            // the same way on every call instead of being retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type, key), where arguments[2] is the expected
         * MethodType. The result must be a CallSite whose target type equals that type exactly.
         * Errors pass through, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        /**
         * Handles bootstraps that return a plain value. It requires at least two parameters with a
         * Lookup first, then passes the result through an identity handle for the class in
         * arguments[2], which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the three named reflective
            // exceptions map to their Error counterparts, and any other kind becomes
            // IncompatibleClassChangeError. The cause is set to the original's cause, or to the
            // original itself.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so any Throwable, checked or not, leaves without wrapping.
            // The method never returns normally.
            throw (T) thrown;
        }
    }
}

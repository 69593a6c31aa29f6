/*
 * Iterates over the entries of a g wrapper while refusing changes. The constructor gets the map
 * behind the wrapper through a static call linked at runtime, and keeps that map's iterator. Key,
 * value, advance and hasNext calls go to that iterator. Setting a value and removing an entry both
 * throw UnsupportedOperationException. The INDY section resolves and caches that one
 * runtime-linked call, in the same way as the matching section in g.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class h
    implements gnu.trove.d.d_2 {

    /**
     * The underlying iterator, taken from the map that site$0 returns. It is assigned once, in the
     * constructor.
     */
    gnu.trove.d.d_2 a;
    /**
     * The wrapper this iterator was created for.
     */
    final g b;

    /**
     * Resolving the map and creating its iterator both happen here, so a linkage failure is raised
     * when the iterator is created, not on the first element.
     */
    h(final g map) {
        this.b = map;
        a = site$0(this.b).g();
    }

    @Override
    public byte a() {
        return a.a();
    }

    @Override
    public double ac_() {
        return a.ac_();
    }

    @Override
    public void c() {
        a.c();
    }

    @Override
    public boolean hasNext() {
        return a.hasNext();
    }

    /**
     * Writing a value through the iterator is refused. The same applies to remove below, so
     * iteration cannot change the backing map.
     */
    @Override
    public double a(double val) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();        
    }

    ////////////////////////////INDY

    private static gnu.trove.f.c_2 site$0(final Object obj) {
        // Links call site 0 on first use, with the site type (Object)c_2, and caches either the
        // site or its LinkageError. The g argument is passed as Object to match that type for
        // invokeExact.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$
                    .keep(0, Linkage$
                        .site(handle$0(), MethodHandles.lookup(), "",
                            type$1(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (gnu.trove.f.c_2) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (final Throwable thrown) {
            // Rethrows the target's throwable unchanged, checked or not.
            throw Linkage$.pass(thrown);
        }

    }

    /**
     * Bootstrap method with the same steps as KV in g. It derives four key words from the first
     * eight characters of name and remixes them every eight characters. It XORs each char of str,
     * reads the class, member name and descriptor from the decoded layout, and returns a
     * ConstantCallSite adapted to type.
     */
    private static Object hp(final MethodHandles.Lookup lookup,
        final String name, final MethodType type, final String str) {
        int attempt = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        // a single pass: the state is set before anything can fail
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                // key generation
                int d0 = 0, d1 = 0, d2 = 0, d3 = 0;
                // the method name encodes the key
                final int[] k = new int[] { (name.charAt(1) << 16) | name.charAt(0),
                    (name.charAt(3) << 16) | name.charAt(2), (name.charAt(5) << 16) | name.charAt(4),
                    (name.charAt(7) << 16) | name.charAt(6) };
                final char[] chars = str.toCharArray();
                // decrypt
                for (int i = 0, n = chars.length; i < n; i++) {
                    if (i % 8 == 0) {
                        for (int s = 0; s <= 47; s++) {
                            d1 += d0 + ((d0 << 6) ^ (d0 >> 8)) + (k[s % 4] + s);
                            d0 += d1 + ((d1 << 6) ^ (d1 >> 8)) + (k[s % 4] + s);
                            d3 += d2 + ((d2 << 6) ^ (d2 >> 8)) + (k[s % 4] + s);
                            d2 += d3 + ((d3 << 6) ^ (d3 >> 8)) + (k[s % 4] + s);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            chars[i] ^= d0 >> 16;
                            break;
                        case 1:
                            chars[i] ^= d1;
                            break;
                        case 2:
                            chars[i] ^= d2 >> 16;
                            break;
                        case 3:
                            chars[i] ^= d3;
                            break;
                        case 4:
                            chars[i] ^= d0 >> 16;
                            break;
                        case 5:
                            chars[i] ^= d1;
                            break;
                        case 6:
                            chars[i] ^= d2 >> 16;
                            break;
                        case 7:
                            chars[i] ^= d3;
                            break;
                        default:
                            break;
                    }
                }
                // resolve
                final Class<?> cls = Class.forName(new String(chars, 2, chars[1]));
                // After decoding, chars[1] gives the class-name length L, and chars[L+2] gives the
                // member-name length. The descriptor takes the remaining characters.
                MethodHandle resolved;
                switch (chars[0]) {
                // invokestatic
                    case '\u00B8':
                        resolved = lookup.findStatic(cls, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                h.class.getClassLoader()));
                        break;
                    default:
                        resolved = lookup.findVirtual(cls, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                h.class.getClassLoader()));
                        break;
                }
                // Adaptation to the exact site type lets site$0 call the target with invokeExact.
                target = resolved.asType(type);
            } catch (final Exception e) {
                // A failure at any step ends the single pass, and BootstrapMethodError is thrown
                // afterwards.
                failure = e;
                continue;
            }
            return new ConstantCallSite(target);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Finds the static bootstrap in h once and caches it in cell 1, converting reflective
     * exceptions into LinkageErrors.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$
                    .keep(1, MethodHandles.lookup().findStatic(h.class, "",
                        type$0()), null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(gnu.trove.f.c_2.class, parameters);
    }

    // caches the resolved call site and bootstrap handle, or the error that linking raised
    private static final class Linkage$ {

        /**
         * Cell 0 holds the call site and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first value stored wins. Concurrent callers all receive the value held in the cell.
         */
        static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on each access instead of relinking.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals the
         * requested type in arguments[2].
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (final Error e) {
                throw e;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (final Error e) {
                throw e;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions map to their Error counterparts, and other exceptions become
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        /**
         * Erasure lets this throw any throwable, including a checked one, without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

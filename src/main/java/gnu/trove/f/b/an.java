/*
 * Appends byte-to-short map entries to a `StringBuilder` as a per-entry callback. Each call to
 * `a(key, value)` writes a separator (except before the first entry), the key, a key-value
 * separator and the value. Each of the four appends goes through a call site linked once by the
 * private `bootstrap` method and kept in `CallSiteCache.cells`: slots 0, 2, 3 and 4 hold the
 * appends and slot 1 holds the bootstrap handle. The first-entry flag `c` is never reset, so one
 * instance serves one output run.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class an implements gnu.trove.g.i {

    /**
     * True until the first entry is written; it is what suppresses the separator before that
     * entry.
     */
    private boolean c;
    /**
     * The builder that every append writes into, in place.
     */
    final StringBuilder a;
    final am b;


    an(am writeMap, StringBuilder sb) {
        this.b = writeMap;
        this.a = sb;
        this.c = true;
    }


    @Override
    public boolean a(byte key, short value) {
        // the separator goes before every entry but the first
        if (c) {
            c = false;
        } else {
            appendSeparator(a, bX$dz.y(""));
        }
        // The byte key widens to int to fit `appendKey`'s (Object, int) type; for example, byte -1
        // is passed as int -1.
        appendKey(a, key);
        appendKeyValueSeparator(a, bX$dz.y(""));
        // The short value also widens to int, matching the type linked in slot 4.
        appendValue(a, value);
        return true;
    }


    /**
     * Decodes its text with the same scheme and layout as the key view's bootstrap and returns a
     * fixed call site. The only difference is that descriptors are resolved with `an`'s class
     * loader. Because `status` becomes 2 before any work, a caught `Exception` leads to one
     * `BootstrapMethodError` without retry.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int count = 0;
        Object result = null;
        int status = 0;
        Exception failure = null;
        while (status == 0) {
            MethodHandle handle;
            try {
                status = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] key = new int[4];
                char[] keyChars = name.toCharArray();
                // Needs at least eight chars in `name`; a shorter one fails here and ends in
                // `BootstrapMethodError`.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // the key stream is refreshed every eight characters
                    if (index % 8 == 0) {
                        // The mixing state persists across blocks, so changing any earlier char
                        // position changes the stream for later ones.
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (h0 >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (h1 ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (h2 >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (h3 ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (h0 >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (h1 ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (h2 >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (h3 ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // decoded layout: kind, class name length, class name, method name length, method name, descriptor
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    // 0xb8 is the invokestatic opcode
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), an.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), an.class.getClassLoader()));
                        break;
                }
                // The type of every call site linked here must be reachable from the found handle
                // by `asType`, or linking fails.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }


    /**
     * Uses cache slot 0 with type (Object, Object)StringBuilder. A `LinkageError` from linking is
     * stored, and each later call rethrows it.
     */
    private static StringBuilder
    appendSeparator(Object receiver, Object argument) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(0)) == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // The `StringBuilder` cast and the two Object arguments form the exact type
            // `invokeExact` checks against the linked target.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }


    }

    /**
     * Slot 1 caches the static bootstrap handle shared by all four append sites, or the
     * `LinkageError` its lookup produced.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(1)) == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(an.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Used by both slot 0 and slot 3, though each slot links and caches its own call site.
     */
    private static MethodType appendObjectType() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Uses cache slot 2 with type (Object, int)StringBuilder, for the widened key.
     */
    private static StringBuilder
    appendKey(Object receiver, int argument) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(2)) == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }


    }




    /**
     * Call-site type for the key and value appends, used by slots 2 and 4.
     */
    private static MethodType appendIntType() {
        Class[] parameters = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Uses cache slot 3; it shares slot 0's type but is linked and cached on its own.
     */
    private static StringBuilder
    appendKeyValueSeparator(Object receiver, Object argument) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(3)) == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }


    }

    /**
     * Uses cache slot 4 with type (Object, int)StringBuilder, for the widened short value.
     */
    private static StringBuilder
    appendValue(Object receiver, int argument) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(4)) == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }


    }


    /**
     * One cell per linked site; the length 5 covers indices 0 to 4, and a larger index would throw
     * `IndexOutOfBoundsException`.
     */
    private static final class CallSiteCache {
        final static AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // The first stored value wins, so threads racing to link a slot all end up using the
            // same site or error.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Rejects a bootstrap result that is not a `CallSite` or whose target type differs from
         * the requested type in `args[2]`. Non-`Error` throwables are wrapped in
         * `BootstrapMethodError`.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Checks for a `Lookup` first parameter, then casts the bootstrap's result to the class in
         * `args[2]` through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to its `LinkageError` counterpart, falling back to
         * `IncompatibleClassChangeError`. The cause is set to the original cause, or to the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws any throwable unchecked through the generic cast; the return type exists only so
         * callers can write `throw pass(e)`.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }


}

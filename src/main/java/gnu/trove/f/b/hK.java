/*
 * Writes map entries as text into one shared StringBuilder. Each call to a(long, short) appends a
 * separator text (skipped for the first entry), the key, a second text and the value. Each append
 * goes through a handle linked on first use and cached in LinkageCache: slot 0 for the separator,
 * 1 for the bootstrap handle, 2 for the key, 3 for the second text and 4 for the value. Entries
 * appear in the order of the calls. Once the first call clears c, the same instance puts a
 * separator before every later entry, even across separate passes.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;
import gnu.trove.g.ab;

/**
 * Callback that appends each key/value entry to a {@code StringBuilder},
 * putting a separator before every entry after the first.
 */
class hK
        implements
        ab
{

    /**
     * True only until the first entry has been written; nothing sets it back.
     */
    private boolean c;
    final StringBuilder a;
    final hJ b;

    hK(hJ owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(long key, short value) {
        if (c) {
            c = false;
        } else {
            // The separator text comes from bX$dz.y. The builder returned by the append is
            // ignored, because a is appended to directly.
            hK.siteAppendText(a, bX$dz.y(""));
        }
        // The long key goes through a handle typed (Object,long)StringBuilder, so no boxing takes
        // place.
        hK.siteAppendLong(a, key);
        hK.siteAppendText2(a, bX$dz.y(""));
        // The short value is widened to int here, matching the int parameter of siteAppendShort
        // and shortType.
        hK.siteAppendShort(a, value);
        // Returns true for every entry.
        return true;
    }

    // Decodes the target class, member name and descriptor from data, keyed by the call site name.
    private final static Object bootstrapCallSite(MethodHandles.Lookup lookup, String obfuscatedMethodName, MethodType callsite, String data) {
        // The flag is set first, so the body runs once. Any Exception it throws is swallowed and
        // ends in the BootstrapMethodError below.
        boolean attempted = false;
        while (!attempted) {
            try {
                attempted = true;
                char[] chars = obfuscatedMethodName.toCharArray();
                int mixedA = 0, mixedB = 0, mixedC = 0, mixedKey = 0;
                // Packs the first eight characters of the call-site name into four ints,
                // odd-indexed characters in the high half. A shorter name throws and ends as
                // BootstrapMethodError.
                int[] keys = new int[]{
                    (chars[0 + 1] << 16) | (chars[0]),
                    (chars[2 + 1] << 16) | (chars[2]),
                    (chars[4 + 1] << 16) | (chars[4]),
                    (chars[6 + 1] << 16) | (chars[6])
                };
                char[] payload = data.toCharArray();
                for (int j = 0, length = payload.length; j < length; j++) {
                    if ((j) % 8 == 0) {
                        // At every eighth character, the four accumulators run 48 more rounds,
                        // continuing from their previous state.
                        for (int k = 0; k <= 47; k++) {
                            mixedB += mixedA + (mixedA << 6 ^ mixedA >> 8) + (keys[k % 4] + k);
                            mixedA += mixedB + (mixedB << 6 ^ mixedB >> 8) + (keys[k % 4] + k);
                            mixedKey += mixedC + (mixedC << 6 ^ mixedC >> 8) + (keys[k % 4] + k);
                            mixedC += mixedKey + (mixedKey << 6 ^ mixedKey >> 8) + (keys[k % 4] + k);
                        }
                    }
                    // Chooses the accumulator by j mod 8, using the high halves of mixedA and
                    // mixedC at even positions. The char cast keeps the low 16 bits.
                    switch ((j) % 8) {
                        case 0:
                        case 4:
                            payload[j] = (char) (payload[j] ^ (mixedA >> 16));
                            break;
                        case 1:
                        case 5:
                            payload[j] = (char) (payload[j] ^ (mixedB));
                            break;
                        case 2:
                        case 6:
                            payload[j] = (char) (payload[j] ^ (mixedC >> 16));
                            break;
                        case 3:
                        case 7:
                            payload[j] = (char) (payload[j] ^ (mixedKey));
                            break;
                    }
                }
                // The payload is: [0] a kind code, [1] the class-name length n, the name, [n+2]
                // the member-name length m, that name, then the descriptor. With n=5 and m=6, the
                // class is at 2..6, m is at 7, the name at 8..13, and the descriptor starts at 14.
                Class host = Class.forName(new String(payload, 2, payload[1]));
                MethodHandle handle;
                // Code 184 picks findStatic; any other code picks findVirtual.
                switch (payload[0]) {
                    case 184:
                        handle = lookup.findStatic(host, new String(payload, payload[1] + 3, payload[payload[1] + 2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3, payload.length - ((payload[1] + payload[payload[1] + 2] + 3))), hK.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(host, new String(payload, payload[1] + 3, payload[payload[1] + 2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3, payload.length - ((payload[1] + payload[payload[1] + 2] + 3))), hK.class.getClassLoader()));
                        break;
                }
                // Adapting the handle to the call-site type lets the invokeExact calls below match
                // exactly.
                handle = handle.asType(callsite);
                return new java.lang.invoke.ConstantCallSite(handle);
            } catch (java.lang.Exception e) {
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 holds the separator's append site, typed (Object,Object)StringBuilder.
     */
    private static StringBuilder siteAppendText(Object builder, Object text) {
        try {
            MethodHandle handle;
            LinkageCache LinkageCache1 = LinkageCache.cells.get(0);
            if (LinkageCache1 == null) {
                try {
                    LinkageCache1 = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
                } catch (LinkageError LinkageError) {
                    // A link failure is cached, so every later call rethrows it.
                    LinkageCache1 = LinkageCache.keep(0, null, LinkageError);
                }
            }
            handle = ((CallSite) LinkageCache1.get()).getTarget();
            // The Object parameters and the StringBuilder cast form the exact type textType
            // declares; any change breaks invokeExact.
            return (StringBuilder) handle.invokeExact(builder, text);
        } catch (java.lang.Throwable e) {
            // Rethrows any Throwable unwrapped, including checked ones.
            throw LinkageCache.pass(e);
        }
    }

    /**
     * Slot 1 caches the handle to bootstrapCallSite, shared by all four append sites.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache LinkageCache2 = LinkageCache.cells.get(1);
        if (LinkageCache2 == null) {
            try {
                LinkageCache2 = LinkageCache.keep(1, MethodHandles.lookup().findStatic(hK.class, "", hK.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Converts a reflective failure into a LinkageError, since only LinkageErrors can
                // be cached.
                LinkageCache2 = LinkageCache.keep(1, null, LinkageCache.failure(e));
            } catch (LinkageError e) {
                LinkageCache2 = LinkageCache.keep(1, null, e);
            }
        }
        return (MethodHandle) LinkageCache2.get();
    }

    /**
     * Matches bootstrapCallSite's parameters exactly so that findStatic can find it.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        );
    }

    private static MethodType textType() {
        return MethodType.methodType(
                StringBuilder.class,
                Object.class, Object.class
        );
    }

    /**
     * Slot 2 holds the key's append site. The long parameter keeps the exact type
     * (Object,long)StringBuilder.
     */
    private static StringBuilder siteAppendLong(Object builder, long key) {
        try {
            MethodHandle handle;
            LinkageCache LinkageCache1 = LinkageCache.cells.get(2);
            if (LinkageCache1 == null) {
                try {
                    LinkageCache1 = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", longType(), ""), null);
                } catch (LinkageError LinkageError) {
                    LinkageCache1 = LinkageCache.keep(2, null, LinkageError);
                }
            }
            handle = ((CallSite) LinkageCache1.get()).getTarget();
            return (StringBuilder) handle.invokeExact(builder, key);
        } catch (java.lang.Throwable e) {
            throw LinkageCache.pass(e);
        }
    }

    private static MethodType longType() {
        return MethodType.methodType(
                StringBuilder.class,
                Object.class, long.class
        );
    }

    /**
     * This is the same type as siteAppendText but a separate slot (3), so this call site is linked
     * and cached on its own.
     */
    private static StringBuilder siteAppendText2(Object builder, Object text) {
        try {
            MethodHandle handle;
            LinkageCache LinkageCache1 = LinkageCache.cells.get(3);
            if (LinkageCache1 == null) {
                try {
                    LinkageCache1 = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
                } catch (LinkageError LinkageError) {
                    LinkageCache1 = LinkageCache.keep(3, null, LinkageError);
                }
            }
            handle = ((CallSite) LinkageCache1.get()).getTarget();
            return (StringBuilder) handle.invokeExact(builder, text);
        } catch (java.lang.Throwable e) {
            throw LinkageCache.pass(e);
        }
    }

    /**
     * Slot 4 holds the value's append site. It takes int, so shortType uses int and the widened
     * short matches invokeExact.
     */
    private static StringBuilder siteAppendShort(Object builder, int value) {
        try {
            MethodHandle handle;
            LinkageCache LinkageCache1 = LinkageCache.cells.get(4);
            if (LinkageCache1 == null) {
                try {
                    LinkageCache1 = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", shortType(), ""), null);
                } catch (LinkageError LinkageError) {
                    LinkageCache1 = LinkageCache.keep(4, null, LinkageError);
                }
            }
            handle = ((CallSite) LinkageCache1.get()).getTarget();
            return (StringBuilder) handle.invokeExact(builder, value);
        } catch (java.lang.Throwable e) {
            throw LinkageCache.pass(e);
        }
    }

    private static MethodType shortType() {
        return MethodType.methodType(
                StringBuilder.class,
                Object.class, int.class
        );
    }

    // Caches each linked call site (or its linkage failure) once per slot.
    private static final class LinkageCache {

        /**
         * There are five slots, indexed 0 to 4 as laid out in the class's first comment.
         */
        static final AtomicReferenceArray<LinkageCache> cells;

        static {
            cells = new AtomicReferenceArray(5);
        }
        final LinkageError error;
        final Object value;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns a LinkageError cause as is. Otherwise it maps IllegalAccess, NoSuchMethod and
         * NoSuchField to the matching Error and everything else to IncompatibleClassChangeError,
         * with the original cause or the exception itself as the cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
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
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * The unchecked cast to an inferred T lets checked exceptions leave without being
         * declared. It never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * compareAndSet keeps only the first entry per slot, and reading back returns whichever
         * entry won.
         */
        static LinkageCache keep(int idx, Object DynamicHandle, LinkageError error) {
            LinkageCache.cells.compareAndSet(idx, null, new LinkageCache(DynamicHandle, error));
            return LinkageCache.cells.get(idx);
        }

        /**
         * Throws the stored error when linking failed; otherwise it returns the stored value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals args[2]. Errors
         * propagate, and any other Throwable becomes BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters, the first being a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                // The identity handle for class args[2], called through invoke, converts the
                // bootstrap's result to that class. A mismatch ends as BootstrapMethodError.
                return java.lang.invoke.MethodHandles.identity((java.lang.Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }
    }

}

/*
 * Appends float values to a caller-supplied StringBuilder one call at a time, writing a separator
 * before every value after the first. Each append runs through a call site linked on first use:
 * the helper reads its cell in LinkageCache, links a site through the bootstrap handle returned by
 * bootstrapHandle, and stores either the call site or the LinkageError that linking raised. Later
 * calls reuse the stored entry, so a link failure is rethrown on each later call instead of being
 * retried. bootstrap turns an encoded string into a class, a member name and a descriptor, then
 * adapts the found handle to the call site's type.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class J implements gnu.trove.g.I {
    final StringBuilder builder;

    final I source;

    /**
     * True until the first call to a, so one separator precedes each value except the first: three
     * calls produce value, separator, value, separator, value.
     */
    private boolean first;

    J(I owner, StringBuilder builder) {
        source = owner;
        this.builder = builder;
        first = true;
    }

    /**
     * Appends one float to builder and returns true on every call. The separator goes in before
     * the value, so the text never ends with a trailing separator.
     */
    @Override
    public boolean a(float value) {
        if (first) {
            first = false;
        } else {
            appendSeparator(builder, bX$dz.y(""));
        }
        // The float reaches a call site typed (Object, float) returning StringBuilder as a
        // primitive, so it is not boxed on this path.
        appendFloat(builder, value);
        return true;
    }

    // Decodes an encoded member reference with a key taken from the call site name and binds it as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String com) {
        // state becomes 2 before any step that can throw, so the loop body runs once. It returns a
        // call site on success; on any exception the loop exits and BootstrapMethodError is
        // thrown.
        int state = 0;
        Exception t = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] keys = new int[4];
                // The key is four ints, each packing two consecutive name characters with the
                // higher-index one in the upper 16 bits. name therefore needs at least eight
                // characters; a shorter name throws inside the try and ends in
                // BootstrapMethodError.
                char[] nameChars = name.toCharArray();
                keys[0] = nameChars[1] << 16 | nameChars[0];
                keys[1] = nameChars[3] << 16 | nameChars[2];
                keys[2] = nameChars[5] << 16 | nameChars[4];
                keys[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = com.toCharArray();
                int length = chars.length;
                // Each character is XORed in place with 16 bits of running state, so the same
                // array then holds the layout read below.
                for (int b = 0; b < length; b++) {
                    if (b % 8 == 0) {
                        // Before each block of eight characters, 48 rounds stir the four state
                        // words with the key. The state carries over from block to block, so b =
                        // 0, 8 and 16 each start from different state.
                        for (int g = 0; g <= 47; g++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (keys[g % 4] + g);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (keys[g % 4] + g);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (keys[g % 4] + g);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (keys[g % 4] + g);
                        }
                    }
                    // Positions 0 and 4 of a block take the high half of h0, positions 1 and 5 the
                    // low half of h1 (the char cast keeps the low 16 bits), 2 and 6 the high half
                    // of h2, and 3 and 7 the low half of h3.
                    switch (b % 8) {
                        case 0:
                            chars[b] = (char) (h0 >> 16 ^ chars[b]);
                            break;
                        case 1:
                            chars[b] = (char) (h1 ^ chars[b]);
                            break;
                        case 2:
                            chars[b] = (char) (h2 >> 16 ^ chars[b]);
                            break;
                        case 3:
                            chars[b] = (char) (h3 ^ chars[b]);
                            break;
                        case 4:
                            chars[b] = (char) (h0 >> 16 ^ chars[b]);
                            break;
                        case 5:
                            chars[b] = (char) (h1 ^ chars[b]);
                            break;
                        case 6:
                            chars[b] = (char) (h2 >> 16 ^ chars[b]);
                            break;
                        case 7:
                            chars[b] = (char) (h3 ^ chars[b]);
                            break;
                        default:
                            break;
                    }
                }
                // The array holds: kind at index 0, class name length n at 1, the class name at 2
                // through n+1, member name length m at n+2, the member name from n+3, then the
                // method descriptor to the end. For n = 5 and m = 3, the name spans 8 to 10 and
                // the descriptor starts at 11.
                Class cls = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target;
                // Kind 184 resolves a static method. Any other kind resolves a virtual method,
                // whose handle takes the receiver as its first argument. The descriptor is parsed
                // with this class's loader.
                switch (chars[0]) {
                    case 184:
                        target = caller.findStatic(cls, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), J.class.getClassLoader()));
                        break;
                    default:
                        target = caller.findVirtual(cls, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), J.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type. If the types cannot be
                // converted, WrongMethodTypeException is thrown, which also ends in
                // BootstrapMethodError.
                handle = target.asType(type);
            } catch (Exception th) {
                t = th;
                continue;
            }
            // A ConstantCallSite keeps this target fixed, so the lookup above happens once for
            // each linked site.
            return new ConstantCallSite(handle);
        }
        Exception cause = t;
        throw new BootstrapMethodError();
    }

    private static StringBuilder appendSeparator(Object o, Object o2) {
        // Cell 0 holds this separator's call site. The first caller links it; a LinkageError from
        // linking is stored in the cell, so later calls throw it from get instead of linking
        // again.
        LinkageCache linkageCache = LinkageCache.cells.get(0);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.store(0,
                        LinkageCache.link(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(),
                        ""),
                        null);
            } catch (LinkageError linkageError) {
                linkageCache = LinkageCache.store(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the argument types at the call to match the site type exactly, so
            // both parameters are declared Object to fit (Object, Object)StringBuilder.
            return (StringBuilder) ((CallSite) linkageCache.get()).getTarget().invokeExact(o, o2);
        } catch (Throwable th) {
            throw LinkageCache.rethrow(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to this class's static bootstrap method, which the sites in
        // cells 0 and 2 share. A reflective failure is converted to the matching LinkageError
        // before it is stored.
        LinkageCache linkageCache = LinkageCache.cells.get(1);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.store(1, MethodHandles.lookup().findStatic(J.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                linkageCache = LinkageCache.store(1, null, LinkageCache.toError(re));
            } catch (LinkageError linkageError) {
                linkageCache = LinkageCache.store(1, null, linkageError);
            }
        }
        return (MethodHandle) linkageCache.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of bootstrap (lookup, call site name, call site type, encoded
        // string), with an Object return.
        Class<?>[] clsArr = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, clsArr);
    }

    /**
     * Type of the separator call site. link requires the linked target to have exactly this type.
     */
    private static MethodType appendObjectType() {
        Class<?>[] clsArr = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, clsArr);
    }

    private static StringBuilder appendFloat(Object o, float f) {
        // Cell 2 caches the float append site, linked with the (Object, float) type in the same
        // way as cell 0.
        LinkageCache linkageCache = LinkageCache.cells.get(2);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.store(2,
                        LinkageCache.link(bootstrapHandle(), MethodHandles.lookup(), "", appendFloatType(),
                        ""),
                        null);
            } catch (LinkageError linkageError) {
                linkageCache = LinkageCache.store(2, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkageCache.get()).getTarget().invokeExact(o, f);
        } catch (Throwable th) {
            throw LinkageCache.rethrow(th);
        }
    }

    private static MethodType appendFloatType() {
        Class<?>[] clsArr = {Object.class, float.class};
        return MethodType.methodType(StringBuilder.class, clsArr);
    }

    // Holds each linked call site, or the error from linking it, by call site index.
    private static final class LinkageCache {
        /**
         * One slot for each index: 0 for the separator site, 1 for the bootstrap handle, 2 for the
         * float append site. A slot stays null until its first use.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache store(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first entry stored into an empty cell win when threads
            // race. The entry is then read back from the cell, so a losing thread uses the
            // winner's call site or error instead of its own.
            cells.compareAndSet(cell, null, new LinkageCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name, type and the extra argument in that order.
         * arguments[2] is therefore the requested MethodType, and the resulting target must equal
         * it exactly.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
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

        /**
         * Converts a reflective lookup failure into a LinkageError. A LinkageError cause is
         * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts, and any other exception maps to
         * IncompatibleClassChangeError.
         */
        static LinkageError toError(ReflectiveOperationException thrown) {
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
            // The new error's cause is the original cause if there is one, else the reflective
            // exception itself, so the failed lookup's trace is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked Throwable escape without being declared. The
         * RuntimeException return type only lets callers write throw rethrow(th), so the compiler
         * sees that path end; the method never returns normally.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

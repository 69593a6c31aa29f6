/*
 * Provides a collection view over the values of a LongObjectHashMap. Iteration goes through hH,
 * and removal scans the map's values and _states arrays directly. The membership test and the
 * removal of a slot each call a method handle that is linked on first use. invokeContains and
 * invokeRemove each own one slot of LinkageCache.cells and share slot 1, which holds the handle
 * for bootstrapCallSite. bootstrapCallSite builds each call site, and the slot then keeps either
 * that site or the LinkageError it raised, so every later call reuses the first outcome.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.LongObjectHashMap;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class hG
        extends
        hE
{

    /**
     * Same map object as the one handed to the superclass; the iterator and both scans read its
     * values and _states arrays through this field.
     */
    final LongObjectHashMap b;

    public hG(LongObjectHashMap map) {
        super(map);
        b = map;
    }

    @Override
    public Iterator iterator() {
        // The iterator takes both the view and the map, so hH can read slots through this view's
        // field b.
        return new hH(this, b);
    }

    @Override
    public boolean b(Object val) {
        // Passes the map as the first argument and the value as the second to a handle typed
        // (Object,Object)boolean. The handle's result is returned unchanged.
        return hG.invokeContains(b, val);
    }

    @Override
    public boolean a(Object obj) {
        // Both arrays are read once into locals, so the loop works on the arrays held when the
        // call began.
        Object[] values = b.values;
        byte[] states = b._states;
        int idx = values.length;
        // Scans from the last slot down to slot 0 and stops at the first match. If two slots hold
        // equal values, only the one with the higher index is removed. For example, with 8 slots
        // and matches at 2 and 5, only slot 5 goes.
        while (idx-- > 0) {
            // Only slots whose state is 1 count. A null argument matches only a slot holding null,
            // through ==. Otherwise equals is called on the stored value, never on the argument.
            if (states[idx] == 1 && (obj == values[idx] || null != values[idx] && values[idx].equals(obj))) {
                // Removal is by slot index, through a handle typed (Object,int)void. Returning
                // right after it means at most one entry is removed per call.
                hG.invokeRemove(b, idx);
                return true;
            }
        }
        return false;
    }

    // Decodes the target class, member name and descriptor from data, keyed by the call site name.
    private final static Object bootstrapCallSite(MethodHandles.Lookup lookup, String obfuscatedMethodName, MethodType callsite, String data) {
        // The flag is set before any work, so the body runs once. Any Exception it throws is
        // swallowed and control falls through to the BootstrapMethodError below.
        boolean attempted = false;
        while (!attempted) {
            try {
                attempted = true;
                char[] chars = obfuscatedMethodName.toCharArray();
                int mixedA = 0, mixedB = 0, mixedC = 0, mixedKey = 0;
                // Packs the first eight characters of the call-site name into four ints, with the
                // odd-indexed character in the high 16 bits. A name shorter than eight characters
                // throws, which ends in BootstrapMethodError.
                int[] keys = new int[]{
                    (chars[0 + 1] << 16) | (chars[0]),
                    (chars[2 + 1] << 16) | (chars[2]),
                    (chars[4 + 1] << 16) | (chars[4]),
                    (chars[6 + 1] << 16) | (chars[6])
                };
                char[] payload = data.toCharArray();
                for (int j = 0, length = payload.length; j < length; j++) {
                    if ((j) % 8 == 0) {
                        // At each multiple of 8, the four accumulators are advanced through 48
                        // rounds. They continue from their previous state, so each block of eight
                        // characters is XORed with fresh values.
                        for (int k = 0; k <= 47; k++) {
                            mixedB += mixedA + (mixedA << 6 ^ mixedA >> 8) + (keys[k % 4] + k);
                            mixedA += mixedB + (mixedB << 6 ^ mixedB >> 8) + (keys[k % 4] + k);
                            mixedKey += mixedC + (mixedC << 6 ^ mixedC >> 8) + (keys[k % 4] + k);
                            mixedC += mixedKey + (mixedKey << 6 ^ mixedKey >> 8) + (keys[k % 4] + k);
                        }
                    }
                    // Each position is XORed with one accumulator, chosen by j mod 8. Positions 0
                    // and 4 use the high half of mixedA, 1 and 5 mixedB, 2 and 6 the high half of
                    // mixedC, and 3 and 7 mixedKey. The cast to char keeps only the low 16 bits.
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
                // The decoded payload is laid out as follows: [0] a kind code, [1] the class-name
                // length n, then the name, then [n+2] the member-name length m, then that name,
                // then the descriptor. Example with n=3 and m=2: the class is at 2..4, m is at 5,
                // the name at 6..7, and the descriptor runs from 8 to the end.
                Class host = Class.forName(new String(payload, 2, payload[1]));
                MethodHandle handle;
                // Kind code 184 selects a static lookup; every other code selects a virtual
                // lookup, whose handle takes the receiver as its first argument.
                switch (payload[0]) {
                    case 184:
                        handle = lookup.findStatic(host, new String(payload, payload[1] + 3, payload[payload[1] + 2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3, payload.length - ((payload[1] + payload[payload[1] + 2] + 3))), hG.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(host, new String(payload, payload[1] + 3, payload[payload[1] + 2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3, payload.length - ((payload[1] + payload[payload[1] + 2] + 3))), hG.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type. This is what lets the
                // invokeExact calls below match their exact symbolic types.
                handle = handle.asType(callsite);
                return new java.lang.invoke.ConstantCallSite(handle);
            } catch (java.lang.Exception e) {
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 holds the membership call site. Once filled, the slot is never replaced.
     */
    private static boolean invokeContains(Object storage, Object obj) {
        try {
            MethodHandle contains;
            LinkageCache LinkageCache1 = LinkageCache.cells.get(0);
            if (LinkageCache1 == null) {
                try {
                    // The empty strings are passed as the call-site name and as the data. The type
                    // argument is checked against the returned site's target inside site().
                    LinkageCache1 = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
                } catch (LinkageError LinkageError) {
                    // A LinkageError is cached as well, so later calls rethrow the same error
                    // instead of linking again.
                    LinkageCache1 = LinkageCache.keep(0, null, LinkageError);
                }
            }
            // get() throws the cached error when linking failed; otherwise it returns the stored
            // CallSite.
            contains = ((CallSite) LinkageCache1.get()).getTarget();
            // invokeExact needs the exact type (Object,Object)boolean. The declared Object
            // parameters and the boolean cast supply that type, and changing either would throw
            // WrongMethodTypeException.
            return (boolean) contains.invokeExact(storage, obj);
        } catch (java.lang.Throwable e) {
            // Rethrows whatever was thrown, checked or not, without wrapping it.
            throw LinkageCache.pass(e);
        }
    }

    /**
     * Slot 1 caches the handle to bootstrapCallSite, shared by both call sites in this class.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache LinkageCache2 = LinkageCache.cells.get(1);
        if (LinkageCache2 == null) {
            try {
                LinkageCache2 = LinkageCache.keep(1, MethodHandles.lookup().findStatic(hG.class, "", hG.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective lookup failure is turned into the matching LinkageError before it
                // is cached, because the cache stores only LinkageErrors.
                LinkageCache2 = LinkageCache.keep(1, null, LinkageCache.failure(e));
            } catch (LinkageError e) {
                LinkageCache2 = LinkageCache.keep(1, null, e);
            }
        }
        return (MethodHandle) LinkageCache2.get();
    }

    /**
     * Mirrors the parameter list of bootstrapCallSite exactly, which findStatic requires in order
     * to locate it.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        );
    }

    /**
     * The type the membership call site must have. site() rejects a site whose target type
     * differs.
     */
    private static MethodType containsType() {
        return MethodType.methodType(
                boolean.class,
                Object.class, Object.class
        );
    }

    // Caches each linked call site (or its linkage failure) once per slot.
    private static final class LinkageCache {

        /**
         * Slot 0 is the membership site, slot 1 the bootstrap handle, and slot 2 the removal site.
         */
        static final AtomicReferenceArray<LinkageCache> cells;

        static {
            cells = new AtomicReferenceArray(3);
        }
        final LinkageError error;
        final Object value;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * If the cause is already a LinkageError, it is returned as is. Otherwise IllegalAccess,
         * NoSuchMethod and NoSuchField exceptions map to the matching Error, and anything else
         * maps to IncompatibleClassChangeError. The new error's cause is the original cause, or
         * the exception itself when there is none.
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
         * T is inferred as an unchecked type at each caller, so a checked Throwable escapes
         * without being declared. The return type only lets callers write throw; the method never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * The first entry stored in a slot wins. Reading the slot back means a thread that lost
         * the race uses the winner's value or error, not its own.
         */
        static LinkageCache keep(int idx, Object DynamicHandle, LinkageError error) {
            LinkageCache.cells.compareAndSet(idx, null, new LinkageCache(DynamicHandle, error));
            return LinkageCache.cells.get(idx);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type, data). The result must be a CallSite whose target type
         * equals args[2]. Errors propagate unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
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

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters, the first being a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Calling the identity handle for class args[2] through invoke converts the
                // bootstrap's result to that class. A value of the wrong class fails there and
                // ends as BootstrapMethodError.
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
    }

    /**
     * Slot 2 holds the removal call site and follows the same link-once, cache-error pattern as
     * invokeContains.
     */
    private static void invokeRemove(Object storage, int idx1) {
        try {
            MethodHandle remove;
            LinkageCache LinkageCache1 = LinkageCache.cells.get(2);
            if (LinkageCache1 == null) {
                try {
                    LinkageCache1 = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", removeType(), ""), null);
                } catch (LinkageError LinkageError) {
                    LinkageCache1 = LinkageCache.keep(2, null, LinkageError);
                }
            }
            remove = ((CallSite) LinkageCache1.get()).getTarget();
            // The int parameter and void result give the exact type (Object,int)void that
            // removeType declares.
            remove.invokeExact(storage, idx1);
        } catch (java.lang.Throwable e) {
            throw LinkageCache.pass(e);
        }
    }

    private static MethodType removeType() {
        return MethodType.methodType(
                void.class,
                Object.class, int.class
        );
    }

}

/*
 * Presents the entries of the wrapped map as a java.util.Set whose elements are Map.Entry objects.
 * Size and removal go to map.b. Emptiness, key lookup, value lookup and clearing go through method
 * handles that are linked on first use and kept in CallSiteCache cells, one cell per operation.
 * Iteration is handed to du and adding entries is refused. contains and remove accept only a
 * Map.Entry whose key is present and whose value equals the map's value for that key.
 */
package gnu.trove.a;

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

class dt extends AbstractSet {
    /**
     * Backing map shared with every du iterator made from this view, which reads map.b through
     * this field.
     */
    final ds map;

    dt(final ds map) {
        this.map = map;
    }

    @Override
    public int size() {
        // The count comes straight from map.b rather than through a linked handle.
        return map.b.size();
    }

    @Override
    public boolean isEmpty() {
        // Resolved through the handle in cell 0. The first call links it and later calls reuse it.
        return invokeIsEmpty(map);
    }

    @Override
    public boolean contains(Object o) {
        // Any object that is not an entry, null included, is reported as absent.
        if (o instanceof Map.Entry<?, ?>) {
            Object k = ((Map.Entry<?, ?>) o).getKey();
            Object v = ((Map.Entry<?, ?>) o).getValue();
            // Both checks must pass. Objects.equals lets a null value match a null result instead
            // of throwing. Because invokeGet yields an Integer, a value of another type never
            // matches: an entry holding Long 7 fails even where get returns Integer 7.
            return invokeContainsKey(map, k) && java.util.Objects.equals(invokeGet(map, k), v);
        } else {
            return false;
        }
    }

    @Override
    public Iterator iterator() {
        // Each call makes a fresh du bound to this view, and that du starts its own walk over
        // map.b.
        return new du(this);
    }

    public boolean addEntry(Map.Entry obj) {
        // Entries cannot be added through this view, and add funnels into this method.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // contains checks the argument first, so removal happens only for a Map.Entry whose key
        // and value both match. A matching key with a different value leaves the map untouched and
        // returns false.
        if (contains(o)) {
            Object k = ((Map.Entry<?, ?>) o).getKey();
            // The cast cannot fail here because contains returns true only for Map.Entry
            // arguments.
            map.b.h_(k);
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(Collection c) {
        // Bulk add is refused outright, even for an empty collection.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Clears through the handle in cell 5, so the change shows both in this view and in the
        // backing map.
        invokeClear(map);
    }

    @Override
    public boolean add(Object obj) {
        // The cast runs first, so an argument that is not an entry fails with ClassCastException
        // rather than UnsupportedOperationException. A null argument passes the cast and reaches
        // addEntry.
        return addEntry((Map.Entry) obj);
    }

    // Decodes the packed owner class, method name and descriptor and links a constant call site to that method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String keyText, MethodType type, String encoded) {
        int index = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        // state is set to 2 before any work, so the loop body runs once. Success returns the call
        // site, and any exception leaves the loop and ends in the BootstrapMethodError below.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] key = new int[4];
                char[] keyChars = keyText.toCharArray();
                // The first eight chars of keyText are packed in pairs into four ints, with the
                // odd-indexed char in the high 16 bits, so keyText needs at least eight chars.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    // At positions 0, 8, 16 and so on, the four mix words get 48 more rounds of
                    // add, shift and xor keyed by key[round % 4] + round. The state carries over
                    // from block to block rather than being reset.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Each char is xored with a mix word chosen by pos % 8. Even slots use the
                    // high half of mix0 or mix2 via >> 16, odd slots use mix1 or mix3 directly,
                    // and the cast to char keeps the low 16 bits.
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) (mix0 >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (mix1 ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) (mix2 >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (mix3 ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) (mix0 >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (mix1 ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) (mix2 >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (mix3 ^ chars[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded chars follow a layout. chars[1] is the class name length and the
                // name starts at index 2. The char after the name is the method name length, and
                // everything after the method name is the descriptor. For example, with chars[1] =
                // 4 and chars[6] = 3, the class is chars 2 to 5, the method is chars 7 to 9 and
                // the descriptor runs from index 10 to the end.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), dt.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), dt.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the requested call-site type, such as casting
                // Object arguments or boxing a result, and throws if the types cannot be
                // converted.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            // A ConstantCallSite fixes its target, so each linked operation keeps one target for
            // the life of its cell.
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    private static boolean invokeIsEmpty(Object receiver) {
        // Cell 0 holds either the linked call site or the LinkageError raised while linking. get()
        // rethrows a stored error on every later call instead of retrying.
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached =
                        CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
            } catch (LinkageError failed) {
                cached = CallSiteCache.keep(0, null, failed);
            }
        }
        try {
            // The boolean cast and the Object argument must match isEmptyType exactly for
            // invokeExact, and CallSiteCache.site has already checked that the target has that
            // type.
            final boolean returnValue = (boolean) ((CallSite) cached.get()).getTarget().invokeExact(receiver);
            return returnValue;
        } catch (Throwable throwable) {
            // pass rethrows the original throwable unchanged, checked ones included, without
            // wrapping it.
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The bootstrap handle is looked up once and cached in cell 1. It is shared by the five
        // call-site cells 0, 2, 3, 4 and 5.
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(dt.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failed) {
                // Reflective lookup failures are turned into the matching LinkageError, so they
                // can be cached and rethrown like linking errors.
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(failed));
            } catch (LinkageError failed) {
                cached = CallSiteCache.keep(1, null, failed);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap method's parameters (lookup, key text, call-site type, encoded
        // text) and its Object return.
        Class<?> parameterTypes[] = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType isEmptyType() {
        Class<?> parameterTypes[] = {Object.class};
        return MethodType.methodType(boolean.class, parameterTypes);
    }

    private static boolean invokeContainsKey(Object receiver, Object arg) {
        // Cell 2 links a boolean handle taking two Objects, which contains uses as the key test.
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached =
                        CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", pairPredicateType(), ""), null);
            } catch (LinkageError failed) {
                cached = CallSiteCache.keep(2, null, failed);
            }
        }
        try {
            final boolean returnValue = (boolean) ((CallSite) cached.get()).getTarget().invokeExact(receiver, arg);
            return returnValue;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodType pairPredicateType() {
        Class<?> parameterTypes[] = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameterTypes);
    }

    private static boolean invokeValueMatches(Object actual, Object expected) {
        // Cell 3 has the same pairPredicateType shape as cell 2 but is linked and cached on its
        // own.
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached =
                        CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", pairPredicateType(), ""), null);
            } catch (LinkageError failed) {
                cached = CallSiteCache.keep(3, null, failed);
            }
        }
        try {
            final boolean returnValue = (boolean) ((CallSite) cached.get()).getTarget().invokeExact(actual, expected);
            return returnValue;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static Integer invokeGet(Object receiver, Object arg) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", getType(), ""), null);
            } catch (LinkageError failed) {
                cached = CallSiteCache.keep(4, null, failed);
            }
        }
        try {
            // The Integer cast must match getType exactly, so asType in the bootstrap adapts the
            // target's result to Integer.
            final Integer returnValue = (Integer) ((CallSite) cached.get()).getTarget().invokeExact(receiver, arg);
            return returnValue;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodType getType() {
        Class<?> parameterTypes[] = {Object.class, Object.class};
        return MethodType.methodType(Integer.class, parameterTypes);
    }

    private static void invokeClear(Object receiver) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached =
                        CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
            } catch (LinkageError failed) {
                cached = CallSiteCache.keep(5, null, failed);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodType clearType() {
        Class<?> parameterTypes[] = {Object.class};
        return MethodType.methodType(void.class, parameterTypes);
    }

    private static final class CallSiteCache {
        /**
         * Six cells, indexed 0 to 5 by the helpers above. A null cell means that entry is not yet
         * linked.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(6);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a cell. Threads that race read back
            // that winner, so every caller gets the same call site or the same error.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        @SuppressWarnings("ThrowableResultIgnored")
        Object get() {
            if (error != null) {
                // Rethrowing the stored error makes a failed link fail the same way on every call.
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // arguments[2] is the requested MethodType. A target of any other type would break
                // the invokeExact calls, so it is rejected here at link time.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                // Errors such as LinkageError pass through as they are, while other throwables are
                // wrapped in BootstrapMethodError.
                throw error;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first. It then
                // runs the bootstrap and passes the result through an identity handle of the class
                // in arguments[2], which casts it to that class.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        static LinkageError failure(ReflectiveOperationException failed) {
            // A LinkageError cause is returned as it is rather than wrapped again.
            if (failed.getCause() instanceof LinkageError) {
                return (LinkageError) failed.getCause();
            }

            // Starts from IncompatibleClassChangeError and narrows it by exception kind. The three
            // kinds do not overlap, so at most one check replaces the default.
            LinkageError result = new IncompatibleClassChangeError(failed.getMessage());
            if (failed instanceof IllegalAccessException) {
                result = new IllegalAccessError(failed.getMessage());
            }
            if (failed instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(failed.getMessage());
            }
            if (failed instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(failed.getMessage());
            }
            // The cause points at the original cause when there is one, and otherwise at the
            // reflective exception itself.
            result.initCause(failed.getCause() == null ? failed : failed.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failed) throws T {
            // The cast to T is erased, so any throwable, checked or not, leaves here unchanged.
            // The RuntimeException return type lets callers write throw pass(...).
            throw (T) failed;
        }
    }
}

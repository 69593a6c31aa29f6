/*
 * Presents a map's entries as a java.util.Set view over the map held in field a, reading and
 * deleting through that map rather than storing entries itself. Size and removal go straight to
 * a.b, while emptiness, key lookup, value lookup, key unwrapping and clearing go through private
 * static helpers that link a method handle on first use. Each helper resolves its call site
 * through bootstrap, which decodes its string argument into a class, a member name and a
 * descriptor. Linked handles, and any linkage failures, are cached in a seven-slot array shared by
 * all helpers, so later calls reuse the first result. Adding entries is not supported, and
 * iteration is handed to bt.
 */
package gnu.trove.charshort;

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

class bs extends AbstractSet {

    /**
     * Backing map; every query and mutation of this set reads or changes it, so the view never
     * holds entries of its own.
     */
    final br a;

    bs(br map) {
        a = map;
    }

    @Override
    public int size() {
        // Size comes from a.b, the same object that remove deletes from, so a successful remove
        // lowers this count.
        return a.b.size();
    }

    @Override
    public boolean isEmpty() {
        return isEmptyOf(a);
    }

    @Override
    public boolean contains(Object o) {
        // Anything that is not a Map.Entry is never a member, so non-entries return false without
        // touching the map.
        if (o instanceof Map.Entry) {
            Object k = ((Map.Entry) o).getKey();
            Object v = ((Map.Entry) o).getValue();
            // The key must be present and the stored value must equal the entry's value;
            // Objects.equals lets a null entry value match only a null stored value.
            return containsKeyOf(a, k) && java.util.Objects.equals(getValueOf(a, k), v);
        }
        else {
            return false;
        }
    }

    @Override
    public Iterator<Map.Entry<Float, Integer>> iterator() {
        // Iteration is delegated to bt, which is given this set rather than the map directly.
        return new bt(this);
    }

    public boolean a(Map.Entry<Float, Integer> en) {
        // Always throws, so the view cannot insert entries; add reaches this after casting its
        // argument.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // contains already checks that o is an entry whose key is present with an equal value, so
        // only such an entry is removed and the method returns true only then.
        if (contains(o)) {
            Float k = (Float) ((Map.Entry) o).getKey();
            // The boxed key is converted to a primitive float by the linked helper before a.b.q_
            // deletes it.
            a.b.q_(unwrapKey(a, k));
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Clearing goes through the linked helper, which is passed the backing map.
        clearOf(a);
    }

    @Override
    public boolean add(Object obj) {
        // The cast runs before a is called, so a non-entry argument fails with ClassCastException
        // and an entry with UnsupportedOperationException.
        return this.a((Map.Entry) obj);
    }

// Invoke-dynamic support.

    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type, String encoded) {
        // Turns the encoded string into the text that names the target member; any exception below
        // ends in a BootstrapMethodError with no cause attached.
        String value = encoded;
        Throwable cause = null;
        String classValue;
        String methodValue;
        try {
            // k0 to k3 carry their sums from one eight-character block to the next, and l0 to l3
            // hold the snapshot used within the current block.
            int k0 = 0, k1 = 0, k2 = 0, k3 = 0, l1 = 0, l2 = 0, l3 = 0, l0 = 0;
            int[] key = new int[4];
            char[] n = name.toCharArray();
            // Four 32-bit key words are packed from the first eight characters of the call-site
            // name, two characters per word with the odd-indexed one in the high half.
            key[0] = (int) n[1] << 16 | (int) n[0];
            key[1] = (int) n[3] << 16 | (int) n[2];
            key[2] = (int) n[5] << 16 | (int) n[4];
            key[3] = (int) n[7] << 16 | (int) n[6];
            char[] orig = value.toCharArray();
            char[] dest = new char[orig.length];
            int i = 0;
            for (; i < dest.length; i++) {
                // A fresh keystream block is mixed at positions 0, 8, 16 and so on; positions 1 to
                // 7 reuse the snapshot from that block.
                if (i % 8 == 0) {
                    int j = 0;
                    // Forty-eight rounds mix the key words into the accumulators; int overflow
                    // wraps, which the mixing depends on.
                    for (; j <= 47; j++) {
                        k1 += k0 + (k0 << 6 ^ k0 >> 8) + (key[j % 4] + j);
                        k0 += k1 + (k1 << 6 ^ k1 >> 8) + (key[j % 4] + j);
                        k3 += k2 + (k2 << 6 ^ k2 >> 8) + (key[j % 4] + j);
                        k2 += k3 + (k3 << 6 ^ k3 >> 8) + (key[j % 4] + j);
                    }
                    l0 = k0;
                    l1 = k1;
                    l2 = k2;
                    l3 = k3;
                }
                // Positions 0 and 4 use the high half of l0, 1 and 5 the low half of l1 (the char
                // cast keeps only 16 bits), 2 and 6 the high half of l2, and 3 and 7 the low half
                // of l3.
                switch (i % 8) {
                    case 0: {
                        dest[i] = (char) (l0 >> 16 ^ (int) orig[i]);
                        break;
                    }
                    case 1: {
                        dest[i] = (char) (l1 ^ (int) orig[i]);
                        break;
                    }
                    case 2: {
                        dest[i] = (char) (l2 >> 16 ^ (int) orig[i]);
                        break;
                    }
                    case 3: {
                        dest[i] = (char) (l3 ^ (int) orig[i]);
                        break;
                    }
                    case 4: {
                        dest[i] = (char) (l0 >> 16 ^ (int) orig[i]);
                        break;
                    }
                    case 5: {
                        dest[i] = (char) (l1 ^ (int) orig[i]);
                        break;
                    }
                    case 6: {
                        dest[i] = (char) (l2 >> 16 ^ (int) orig[i]);
                        break;
                    }
                    case 7: {
                        dest[i] = (char) (l3 ^ (int) orig[i]);
                        break;
                    }
                }
            }
            value = new String(dest);
            // Layout: [kind][class length][class name][name length][name][descriptor]
            classValue = value.substring(2, 2 + (int) value.charAt(1));
            // With a class length of 5 at index 1, the class name spans indexes 2 to 6, the name
            // length sits at index 7, the name starts at index 8, and the descriptor begins after
            // the name.
            methodValue = value.substring((int) value.charAt(1) + 3, (int) value.charAt(1) + 3 + (int) value.charAt((int) value.charAt(1) + 2));
            MethodHandle methodHandle;
            // A kind character of 184 selects a static lookup; every other value selects a virtual
            // one, whose handle takes the receiver as its first argument.
            switch ((char) value.charAt(0)) {
                case 184: {
                    methodHandle = caller.findStatic(Class.forName(classValue), methodValue, MethodType.fromMethodDescriptorString(value.substring((int) value.charAt(1) + (int) value.charAt((int) value.charAt(1) + 2) + 3, value.length()), bs.class.getClassLoader()));
                    break;
                }
                default: {
                    methodHandle = caller.findVirtual(Class.forName(classValue), methodValue, MethodType.fromMethodDescriptorString(value.substring((int) value.charAt(1) + (int) value.charAt((int) value.charAt(1) + 2) + 3, value.length()), bs.class.getClassLoader()));
                    break;
                }
            }
            // asType adapts the found handle to the requested call-site type, so the helpers can
            // invoke it with Object arguments.
            return new ConstantCallSite(methodHandle.asType(type));
        } catch (Exception e) {
            cause = e;
        }
        throw new BootstrapMethodError();
    }

    private static boolean isEmptyOf(Object target) {
        // Slot 0 caches the emptiness call site; slots 0 to 6 are each owned by one helper,
        // matching the array length of seven.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site((MethodHandle) bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", (MethodType) isEmptyType(), ""), null);
            } catch (LinkageError e) {
                // A failed link is stored too, so every later call rethrows the same error instead
                // of retrying.
                callSiteLinker = CallSiteLinker.keep(0, null, (LinkageError) e);
            }
        }
        try {
            // invokeExact needs the call type to match exactly, which site checked against
            // isEmptyType when the site was created.
            return (boolean) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping it.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle for bootstrap itself, shared by all five call-site helpers.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(bs.class, "", (MethodType) bootstrapType()), null);
            } catch (ReflectiveOperationException refOpEx) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being cached.
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(refOpEx));
            } catch (LinkageError linkEx) {
                callSiteLinker = CallSiteLinker.keep(1, null, (LinkageError) linkEx);
            }
        }
        return (java.lang.invoke.MethodHandle) callSiteLinker.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches bootstrap's parameters: lookup, name, call-site type and encoded string,
        // returning Object.
        Class<?>[] types = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, types);
    }

    private static java.lang.invoke.MethodType isEmptyType() {
        // (Object)boolean, the exact type isEmptyOf invokes with.
        Class<?>[] types = new Class<?>[] {Object.class};
        return MethodType.methodType(boolean.class, types);
    }

    private static boolean containsKeyOf(Object target, Object arg) {
        // Slot 2 caches the key-presence call site used by contains.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.site((MethodHandle) bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", (MethodType) pairPredicateType(), ""), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(2, null, (LinkageError) e);
            }
        }
        try {
            return (boolean) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(target, arg);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType pairPredicateType() {
        // (Object, Object)boolean, shared by the key-presence and value-matching sites.
        Class<?>[] types = new Class<?>[] {Object.class, Object.class};
        return MethodType.methodType(boolean.class, types);
    }

    private static boolean valueMatches(Object target, Object arg) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(3);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.site((MethodHandle) bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", (MethodType) pairPredicateType(), ""), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(3, null, (LinkageError) e);
            }
        }
        try {
            return (boolean) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(target, arg);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static Integer getValueOf(Object target, Object arg) {
        // Slot 4 caches the value-lookup call site used by contains.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(4);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(4, CallSiteLinker.site((MethodHandle) bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", (MethodType) getValueType(), ""), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(4, null, (LinkageError) e);
            }
        }
        try {
            // The target must return Integer exactly, as getValueType declares.
            return (Integer) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(target, arg);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType getValueType() {
        // (Object, Object)Integer: the map and a key in, the boxed value out.
        Class<?>[] types = new Class<?>[] {Object.class, Object.class};
        return MethodType.methodType(Integer.class, types);
    }

    private static float unwrapKey(Object target, Object arg) {
        // Slot 5 caches the key-unwrapping call site used by remove.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(5);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(5, CallSiteLinker.site((MethodHandle) bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", (MethodType) unwrapKeyType(), ""), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(5, null, (LinkageError) e);
            }
        }
        try {
            // Returns a primitive float, which remove passes to a.b.q_.
            return (float) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(target, arg);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType unwrapKeyType() {
        // (Object, Object)float, matching the invokeExact call in unwrapKey.
        Class<?>[] types = new Class<?>[] {Object.class, Object.class};
        return MethodType.methodType(float.class, types);
    }

    private static void clearOf(Object target) {
        // Slot 6 caches the clearing call site; the target returns nothing.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(6);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(6, CallSiteLinker.site((MethodHandle) bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", (MethodType) clearType(), ""), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(6, null, (LinkageError) e);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType clearType() {
        // (Object)void, so the call in clearOf is a statement with no result.
        Class<?>[] types = new Class<?>[] {Object.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * One cached outcome of linking: a handle or call site on success, or the LinkageError that
     * stopped it.
     */
    private static final class CallSiteLinker {

        /**
         * Shared by all helpers; a null slot means that site has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(7);

        final Object value;

        /**
         * Callers store either a value or an error; when set, get throws it.
         */
        final LinkageError err;

        CallSiteLinker(Object value, LinkageError err) {
            this.value = value;
            this.err = err;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError err) {
            // Only the first instance stored in a slot is kept; a thread that loses the race gets
            // the winner's instance from the read below, so all threads share one outcome.
            cells.compareAndSet(index, null, new CallSiteLinker(value, err));
            return cells.get(index);
        }

        Object get() {
            if (err != null)
                throw err;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle handle, Object... args) {
            try {
                // args come straight from the helpers, so args[2] is always the requested
                // MethodType.
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                // Rejects a call site whose target type differs from the one requested, so the
                // invokeExact calls later cannot see a mismatched type.
                final java.lang.invoke.MethodType type = (java.lang.invoke.MethodType) args[2];
                if (!((CallSite) result).getTarget().type().equals(type))
                    throw new WrongMethodTypeException();
                return result;
            }
            catch (Error e) {
                // Errors, including LinkageError and BootstrapMethodError, propagate as they are;
                // other throwables are wrapped below.
                throw e;
            }
            catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();
                Class<?> type = (Class<?>) args[2];
                return java.lang.invoke.MethodHandles.identity(type).invoke(handle.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException refOpEx) {
            LinkageError linkEx;
            // A LinkageError already carried as the cause is returned as it is, with no new
            // wrapper.
            if (refOpEx.getCause() instanceof LinkageError)
                linkEx = (LinkageError) refOpEx.getCause();
            else {
                linkEx = new IncompatibleClassChangeError(refOpEx.getMessage());
                // IncompatibleClassChangeError is the default; each later check replaces it for a
                // more specific exception type.
                if (refOpEx instanceof IllegalAccessException)
                    linkEx = new IllegalAccessError(refOpEx.getMessage());
                if (refOpEx instanceof NoSuchMethodException)
                    linkEx = new NoSuchMethodError(refOpEx.getMessage());
                if (refOpEx instanceof NoSuchFieldException)
                    linkEx = new NoSuchFieldError(refOpEx.getMessage());
                // The new error's cause is the reflective exception's own cause when there is one,
                // otherwise the exception itself.
                linkEx.initCause(refOpEx.getCause() == null ? refOpEx : refOpEx.getCause());
            }
            return linkEx;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets any Throwable leave without a throws clause; the
            // RuntimeException return type exists only so callers can write throw pass(...).
            throw (T) thrown;
        }
    }
}

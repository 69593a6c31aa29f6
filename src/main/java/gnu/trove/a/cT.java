/*
 * Presents the entries of the object held in field a as a read-and-remove Set of Map.Entry values.
 * size() reads a.b directly, and iteration is handed to cU. The other operations (emptiness, key
 * lookup, value lookup, key conversion and clear) go through call sites that are linked on first
 * use. Each site is resolved by tB from an encoded description and cached in CallLinkage.cells.
 * add and addAll always reject, so entries can only leave through this view, never enter.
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

class cT extends AbstractSet {
    /**
     * Backing object shared with every cU iterator created from this set; the set keeps no entries
     * of its own.
     */
    final cS a;

    cT(cS map) {
        a = map;
    }

    @Override
    public int size() {
        // Counts straight from the nested b object rather than through a call site, so it never
        // triggers linking.
        return a.b.size();
    }

    @Override
    public boolean isEmpty() {
        // Goes through call site 0; the first call links it, and a linkage failure is rethrown on
        // this and every later call.
        return callIsEmpty(a);
    }

    @Override
    public boolean contains(Object key) {
        // Anything that is not a Map.Entry can never be a member, so such arguments return false
        // without touching the backing object.
        if (key instanceof Map.Entry) {
            Object entryKey = ((Map.Entry) key).getKey();
            Object entryValue = ((Map.Entry) key).getValue();
            // The && skips the value lookup when the key is absent. Objects.equals treats a null
            // entry value as matching a null lookup result, so an entry (k, null) matches when k
            // is present and its lookup yields null.
            return callContainsKey(a, entryKey) && java.util.Objects.equals(callGetValue(a, entryKey), entryValue);
        }
        return false;
    }

    @Override
    public Iterator iterator() {
        // Each call builds a fresh cU that takes its own iterator from the backing object.
        return new cU(this);
    }

    /**
     * Target of add(Object); always throws, which makes the view unmodifiable for insertion.
     */
    public boolean a(Map.Entry entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object key) {
        boolean z = false;
        // Removal happens only for an entry whose key and value both match, so a stale or
        // mismatched entry returns false and changes nothing.
        if (contains(key)) {
            // The key must be a Long at this point, otherwise a ClassCastException escapes. It is
            // then converted to a primitive long through call site 4 and passed to c on the nested
            // b object.
            Long l = (Long) ((Map.Entry) key).getKey();
            a.b.c(callUnwrapKey(a, l));
            z = true;
        }
        return z;
    }

    @Override
    public boolean addAll(Collection collection) {
        // Overridden so that even an empty collection is rejected, unlike AbstractSet.addAll,
        // which would loop over add and succeed on an empty argument.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Delegates through call site 5, so clearing the view clears the backing object.
        callClear(a);
    }

    @Override
    public boolean add(Object key) {
        // The cast runs first, so a non-entry argument fails with ClassCastException before the
        // UnsupportedOperationException in a(Map.Entry).
        return a((Map.Entry) key);
    }

    // Decodes the encoded target description and binds it as a constant call site.
    private static Object tB(MethodHandles.Lookup lookup, String key, MethodType methodType, String encoded) {
        int i = 0;
        Exception e = null;
        // state is set to 2 at the top of the try, so the loop body runs once. Any exception
        // during decoding or lookup falls through to the BootstrapMethodError at the end.
        int state = 0;
        while (state == 0) {
            try {
                state = 2;
                int[] ops = new int[4];
                char[] charArray = key.toCharArray();
                // The first eight chars of key form four 32-bit words, with the odd char as the
                // high half. A key shorter than eight chars throws ArrayIndexOutOfBounds, which
                // ends as BootstrapMethodError.
                ops[0] = (charArray[1] << 16) | charArray[0];
                ops[1] = (charArray[3] << 16) | charArray[2];
                ops[2] = (charArray[5] << 16) | charArray[4];
                ops[3] = (charArray[7] << 16) | charArray[6];
                int i5 = 0;
                int i6 = 0;
                int i7 = 0;
                int i8 = 0;
                char[] charArray2 = encoded.toCharArray();
                int length = charArray2.length;
                int i9 = 0;
                while (i9 < length) {
                    // At the start of each block of eight chars, the four running words i5..i8 are
                    // stirred by 48 rounds that mix in the key words. The words are never reset,
                    // so each block depends on all blocks before it.
                    if (i9 % 8 == 0) {
                        for (int i10 = 0; i10 <= 47; i10++) {
                            i5 += i6 + (((i6 << 6) ^ (i6 >> 8)) + (ops[i10 % 4] + i10));
                            i6 += i5 + (((i5 << 6) ^ (i5 >> 8)) + (ops[i10 % 4] + i10));
                            i8 += i7 + (((i7 << 6) ^ (i7 >> 8)) + (ops[i10 % 4] + i10));
                            i7 += i8 + (((i8 << 6) ^ (i8 >> 8)) + (ops[i10 % 4] + i10));
                        }
                    }
                    // Each char is XORed with 16 bits of one running word: the upper half of i6 or
                    // i7 (via >> 16), or the lower half of i5 or i8 (via the char cast). The same
                    // pattern repeats for positions 4 to 7.
                    switch (i9 % 8) {
                        case 0:
                            charArray2[i9] = (char) (charArray2[i9] ^ (i6 >> 16));
                            break;
                        case 1:
                            charArray2[i9] = (char) (charArray2[i9] ^ i5);
                            break;
                        case 2:
                            charArray2[i9] = (char) (charArray2[i9] ^ (i7 >> 16));
                            break;
                        case 3:
                            charArray2[i9] = (char) (charArray2[i9] ^ i8);
                            break;
                        case 4:
                            charArray2[i9] = (char) (charArray2[i9] ^ (i6 >> 16));
                            break;
                        case 5:
                            charArray2[i9] = (char) (charArray2[i9] ^ i5);
                            break;
                        case 6:
                            charArray2[i9] = (char) (charArray2[i9] ^ (i7 >> 16));
                            break;
                        case 7:
                            charArray2[i9] = (char) (charArray2[i9] ^ i8);
                            break;
                    }
                    i9++;
                }
                // Decoded layout: char 0 selects the lookup kind and char 1 is the class-name
                // length n. The class name follows from index 2, then char n+2 is the method-name
                // length m. The name follows from n+3, and everything from n+m+3 to the end is the
                // method descriptor.
                Class<?> cls = Class.forName(new String(charArray2, 2, charArray2[1]));
                // The value 184 selects a static method; every other value selects a virtual
                // method. asType then adapts the handle to the call site's MethodType, so a
                // mismatch there also ends in BootstrapMethodError.
                switch (charArray2[0]) {
                    case 184:
                        return new ConstantCallSite(lookup.findStatic(cls,
                                                                      new String(charArray2,
                                                                                 charArray2[1] + 3,
                                                                                 charArray2[charArray2[1] + 2]),
                                                                      MethodType.fromMethodDescriptorString(new String(charArray2,
                                                                                                                       charArray2[1] + charArray2[charArray2[1] + 2] + 3,
                                                                                                                       charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)),
                                                                                                            cT.class.getClassLoader()))
                                                              .asType(methodType));
                    default:
                        return new ConstantCallSite(lookup.findVirtual(cls,
                                                                       new String(charArray2,
                                                                                  charArray2[1] + 3,
                                                                                  charArray2[charArray2[1] + 2]),
                                                                       MethodType.fromMethodDescriptorString(new String(charArray2,
                                                                                                                        charArray2[1] + charArray2[charArray2[1] + 2] + 3,
                                                                                                                        charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)),
                                                                                                             cT.class.getClassLoader()))
                                                               .asType(methodType));
                }
            } catch (Exception e3) {
                e = e3;
            }
        }
        // The thrown error carries no cause, so the exception kept in e is not visible to callers.
        throw new BootstrapMethodError();
    }

    private static boolean callIsEmpty(Object obj) {
        // Cell 0 is read without locking. When two threads race, keep lets only the first stored
        // result win, and both then use that same result.
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(0,
                                               CallLinkage.site(bootstrapHandle(),
                                                                MethodHandles.lookup(),
                                                                "",
                                                                isEmptyType(),
                                                                ""),
                                               null);
            } catch (LinkageError e) {
                callLinkage = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (Object)boolean shape, which site() has already checked
            // against isEmptyType().
            return (boolean) ((CallSite) callLinkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable th) {
            // pass rethrows the target's exception unchanged, including checked ones, instead of
            // wrapping it.
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Resolves, once, a static method of this class with the bootstrap shape from resolveType, the
     * same shape tB has. Lookup failures are turned into LinkageErrors and cached in cell 1, so
     * every call site fails the same way afterwards.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1,
                                               MethodHandles.lookup().findStatic(cT.class,
                                                                                 "",
                                                                                 resolveType()),
                                               null);
            } catch (ReflectiveOperationException e) {
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e2) {
                callLinkage = CallLinkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static MethodType resolveType() {
        // Bootstrap signature: caller lookup, name, requested call type and encoded description,
        // returning a CallSite as Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType isEmptyType() {
        return MethodType.methodType(Boolean.TYPE, Object.class);
    }

    /**
     * Same lazy pattern on cell 2, with a two-argument (Object, Object)boolean target.
     */
    private static boolean callContainsKey(Object table, Object obj2) {
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2,
                                               CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""),
                                               null);
            } catch (LinkageError e) {
                callLinkage = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) callLinkage.get()).getTarget().invokeExact(table, obj2);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    private static MethodType containsType() {
        return MethodType.methodType(Boolean.TYPE, Object.class, Object.class);
    }

    /**
     * Cell 3; the target result is returned as Object without conversion.
     */
    private static Object callGetValue(Object table, Object obj2) {
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(3,
                                               CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getValueType(), ""),
                                               null);
            } catch (LinkageError e) {
                callLinkage = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (Object) ((CallSite) callLinkage.get()).getTarget().invokeExact(table, obj2);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    private static MethodType getValueType() {
        return MethodType.methodType(Object.class, Object.class, Object.class);
    }

    /**
     * Cell 4; the target must return a primitive long, matching unwrapKeyType.
     */
    private static long callUnwrapKey(Object table, Object obj2) {
        CallLinkage callLinkage = CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(4,
                                               CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unwrapKeyType(), ""),
                                               null);
            } catch (LinkageError e) {
                callLinkage = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (long) ((CallSite) callLinkage.get()).getTarget().invokeExact(table, obj2);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    private static MethodType unwrapKeyType() {
        return MethodType.methodType(Long.TYPE, Object.class, Object.class);
    }

    /**
     * Cell 5; the target returns nothing, so only exceptions reach the caller.
     */
    private static void callClear(Object obj) {
        CallLinkage callLinkage = CallLinkage.cells.get(5);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(5,
                                               CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""),
                                               null);
            } catch (LinkageError e) {
                callLinkage = CallLinkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) callLinkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    private static MethodType clearType() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }

    // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on each use.
    private static final class CallLinkage {
        /**
         * Six slots: 0 isEmpty, 1 bootstrap handle, 2 key lookup, 3 value lookup, 4 key
         * conversion, 5 clear. A null slot means not yet linked.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        /**
         * Exactly one of value and error is meaningful: keep is called either with a value and
         * null, or with null and an error.
         */
        final LinkageError error;

        CallLinkage(Object value2, LinkageError error2) {
            value = value2;
            error = error2;
        }

        /**
         * compareAndSet only fills an empty slot, so the first result, success or failure, is
         * permanent. The method returns whatever is stored, which may come from another thread.
         */
        static CallLinkage keep(int index, Object value2, LinkageError error2) {
            cells.compareAndSet(index, null, new CallLinkage(value2, error2));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A cached linkage failure is rethrown on every use, so a failed site never
                // retries.
                throw error;
            }
            return value;
        }

        /**
         * parameters are (lookup, name, type, extra); parameters[2] is the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object invokeWithArguments = bootstrap.invokeWithArguments(parameters);
                if (invokeWithArguments instanceof CallSite) {
                    CallSite callSite = (CallSite) invokeWithArguments;
                    // The bootstrap result must be a CallSite whose target type equals the
                    // requested type exactly. Otherwise a WrongMethodTypeException or
                    // ClassCastException is raised and converted below into BootstrapMethodError.
                    if (callSite.getTarget().type().equals(parameters[2])) {
                        return invokeWithArguments;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                // Errors, including LinkageErrors from the bootstrap, pass through unchanged; only
                // non-Error throwables are wrapped.
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                MethodHandle target = bootstrap;
                // Rejects a bootstrap that takes fewer than two parameters or whose first
                // parameter is not Lookup. The result is then passed through an identity handle
                // typed by parameters[2], which must be a Class.
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Converts a reflective lookup exception into the matching LinkageError so that it can be
         * cached and rethrown by get(). An existing LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError caused by it.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * The unchecked cast is erased, so any Throwable is rethrown as is. The RuntimeException
         * return type only lets callers write throw pass(th) to satisfy flow analysis.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}

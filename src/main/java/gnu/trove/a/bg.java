/*
 * Presents a map's entries, with Float keys and Character values, as a Set view over the backing
 * object held in field a. The size comes straight from a.b. Membership, lookup, removal and
 * clearing go through static helpers that invoke method handles. Each helper links its handle on
 * first use and caches it in one slot of a shared seven-slot atomic array. The bootstrap method
 * rebuilds a class name, member name and descriptor from its string argument, finds a static or
 * virtual handle, adapts it to the call-site type and fixes it in a constant call site. Adding
 * always throws UnsupportedOperationException, and iteration is handed to bh.
 */
package gnu.trove.a;

import gnu.trove.charshort.bh;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodType;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class bg extends AbstractSet {
    /**
     * Backing map shared with the iterator, which gets it through this view; every query below
     * reads it at call time, so the view tracks the map's current contents.
     */
    public final bf a;

    bg(bf map) {
        this.a = map;
    }

    @Override
    public int size() {
        // Counts through a.b rather than a itself; remove also notifies the same a.b object
        // through e_.
        return a.b.size();
    }

    @Override
    public boolean isEmpty() {
        return isEmptyImpl(a);
    }

    @Override
    public boolean contains(Object o) {
        // Anything that is not a Map.Entry is never contained. An entry matches only when its key
        // is present and the looked-up value equals its value under Objects.equals. Checking the
        // key first keeps an absent key, whose lookup may yield null, from matching an entry with
        // a null value.
        if (o instanceof Map.Entry) {
            Object k = ((Map.Entry)o).getKey();
            Object v = ((Map.Entry)o).getValue();
            return containsKeyImpl(a, k) &&
                    java.util.Objects.equals(getValueImpl(a, k), v);
        } else {
            return false;
        }
    }

    @Override
    public Iterator<Map.Entry<Float, Character>> iterator() {
        return new bh(this);
    }

    /**
     * Always throws, and add routes here, so the view cannot grow through either method.
     */
    public boolean a(Map.Entry<Float, Character> entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // Removal only happens for an entry that contains accepts, so a key with a different value
        // leaves the map unchanged and the method returns false.
        if (contains(o)) {
            Float t = (Float) ((Map.Entry) o).getKey();
            // The float that the removal helper returns is passed on to a.b.e_.
            a.b.e_(removeImpl(a, t));
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(Collection collection) {
        // Throws for every argument, including an empty collection.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        clearImpl(a);
    }

    @Override
    public boolean add(Object o) {
        // The cast runs before a is called, so a non-entry argument fails with ClassCastException
        // rather than UnsupportedOperationException.
        return a((Map.Entry)o);
    }

    // Bootstrap method: decodes the target class, member name and descriptor, then binds a constant call site.
    private static java.lang.Object resolveHandle(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String name, java.lang.invoke.MethodType type, java.lang.String decoder) {
        // The loop body runs once. licensed is set true before any work. On success the method
        // returns a call site. On failure the catch records the exception and continue re-tests
        // the condition, which is now false, so control reaches the BootstrapMethodError at the
        // end.
        boolean licensed = false;
        java.lang.Exception licenseFailure = null;
        while (!licensed) {
            java.lang.invoke.MethodHandle instance;
            try {
                licensed = true;
                // The four mixing words start at zero on every call, so the result depends only on
                // name and decoder.
                int a0 = 0;
                int a1 = 0;
                int a2 = 0;
                int a3 = 0;
                // key schedule built from the first eight characters of the name
                int tokens = ((name).toCharArray()[1] << 16 | (name).toCharArray()[0]);
                int k0 = ((name).toCharArray()[3] << 16 | (name).toCharArray()[2]);
                int k1 = ((name).toCharArray()[5] << 16 | (name).toCharArray()[4]);
                int k2 = ((name).toCharArray()[7] << 16 | (name).toCharArray()[6]);
                int[] key_schedule = {tokens, k0, k1, k2};
                char[] cipher_text = decoder.toCharArray();
                int cipher_len = cipher_text.length;
                // decrypt the target descriptor
                for (int j = 0; j < cipher_len; j++) {
                    // At the start of every eight-character block, 48 rounds stir the four words
                    // using key word i % 4 plus the round index. The state carries over between
                    // blocks, so each block's mask depends on all earlier rounds.
                    if (j % 8 == 0) {
                        for (int i = 0; i <= 47; i++) {
                            a1 += a0 +
                                    (a0 << 6 ^ a0 >> 8) +
                                    (key_schedule[i % 4]
                                            + i);
                            a0 += a1 +
                                    (a1 << 6 ^ a1 >> 8) +
                                    (key_schedule[i % 4]
                                            + i);
                            a3 += a2 +
                                    (a2 << 6 ^ a2 >> 8) +
                                    (key_schedule[i % 4]
                                            + i);
                            a2 += a3 +
                                    (a3 << 6 ^ a3 >> 8) +
                                    (key_schedule[i % 4]
                                            + i);
                        }
                    }
                    // Each character is XORed with 16 bits from one word. Positions 0, 2, 4 and 6
                    // take the high half of a0 or a2 through >> 16. Positions 1, 3, 5 and 7 take
                    // the low half of a1 or a3 through the char cast. Positions 4 to 7 reuse the
                    // words of 0 to 3.
                    switch (j % 8) {
                        case 0:
                            cipher_text[j] = (char) (cipher_text[j] ^ (a0 >> 16));
                            break;
                        case 1:
                            cipher_text[j] = (char) (cipher_text[j] ^ (a1));
                            break;
                        case 2:
                            cipher_text[j] = (char) (cipher_text[j] ^ (a2 >> 16));
                            break;
                        case 3:
                            cipher_text[j] = (char) (cipher_text[j] ^ (a3));
                            break;
                        case 4:
                            cipher_text[j] = (char) (cipher_text[j] ^ (a0 >> 16));
                            break;
                        case 5:
                            cipher_text[j] = (char) (cipher_text[j] ^ (a1));
                            break;
                        case 6:
                            cipher_text[j] = (char) (cipher_text[j] ^ (a2 >> 16));
                            break;
                        case 7:
                            cipher_text[j] = (char) (cipher_text[j] ^ a3);
                            break;
                    }
                }
                // parse class name, member name and method descriptor
                Class class_type_obtained = Class.forName(new String(cipher_text, 2, cipher_text[1]));
                java.lang.invoke.MethodHandle found;
                // the first character selects a static or a virtual lookup
                switch (cipher_text[0]) {
                    // Only the value 0xb8 takes the static path; every other selector value is
                    // treated as virtual.
                    case 0xb8:
                        found = caller.findStatic(class_type_obtained, new String(cipher_text, cipher_text[1] + 3, cipher_text[cipher_text[1]
                                + 2]), MethodType
                                .fromMethodDescriptorString(new String(cipher_text, cipher_text[1] + cipher_text[cipher_text[1] + 2] + 3, cipher_text.length - (cipher_text[1]
                                        + cipher_text[cipher_text[1] + 2] + 3)),
                                        bg.class.getClassLoader()));
                        break;
                    default:
                        // is virtual
                        found = caller.findVirtual(class_type_obtained, new String(cipher_text, cipher_text[1] + 3, cipher_text[cipher_text[1] + 2]), MethodType.fromMethodDescriptorString(new String(cipher_text, cipher_text[1]
                                + cipher_text[cipher_text[1] + 2] + 3, cipher_text.length - (cipher_text[1]
                                + cipher_text[cipher_text[1] + 2] + 3)), bg.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's declared type. An incompatible
                // type throws WrongMethodTypeException, which the catch turns into the failure
                // path.
                instance = found.asType(type);
            } catch (java.lang.Exception fail) {
                licenseFailure = fail;
                continue;
            }
            // A constant call site fixes the target for good, so each cached slot below always
            // invokes the same handle.
            return new java.lang.invoke.ConstantCallSite(instance);
        }
        throw new java.lang.BootstrapMethodError();
    }

    /**
     * Slot 0 pattern, shared by the helpers below: link on first use. If linking throws
     * LinkageError, that error is stored, so later calls rethrow it instead of relinking.
     */
    private static boolean isEmptyImpl(java.lang.Object instance1) {
        try {
            if (CallSiteLinker.cells.get(0) == null) {
                try {
                    CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
                            isEmptyType(), ""), null);
                } catch (java.lang.LinkageError fail) {
                    CallSiteLinker.keep(0, null, fail);
                }
            }
            // invokeExact needs the static call shape (Object) to boolean to match the site type
            // exactly, which is why isEmptyType declares the same shape and the result is cast to
            // boolean.
            return (boolean)((CallSite) CallSiteLinker.cells.get(0).get()).getTarget().invokeExact(instance1);
        } catch (java.lang.Throwable throwable) {
            // Any throwable, including checked ones from the target, is rethrown unchanged rather
            // than wrapped.
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle itself. A reflective failure is converted to a
     * LinkageError by failure, so the cell stores an error either way.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        if (CallSiteLinker.cells.get(1) == null) {
            try {
                CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(bg.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException fail) {
                CallSiteLinker.keep(1, null, CallSiteLinker.failure(fail));
            } catch (java.lang.LinkageError e) {
                CallSiteLinker.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)CallSiteLinker.cells.get(1).get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches resolveHandle's parameters (Lookup, String, MethodType, String) and its Object
        // return, as findStatic requires.
        java.lang.Class<?>[] argTypes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, argTypes);
    }

    private static java.lang.invoke.MethodType isEmptyType() {
        java.lang.Class<?>[] argTypes = {java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, argTypes);
    }

    /**
     * Slot 2 resolves the key-presence check used by contains.
     */
    private static boolean containsKeyImpl(java.lang.Object instance1, java.lang.Object key0) {
        try {
            if (CallSiteLinker.cells.get(2) == null) {
                try {
                    CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
                            containsType(), ""), null);
                } catch (java.lang.LinkageError fail) {
                    CallSiteLinker.keep(2, null, fail);
                }
            }
            return (boolean)((CallSite) CallSiteLinker.cells.get(2).get()).getTarget().invokeExact(instance1, key0);
        } catch (java.lang.Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType containsType() {
        java.lang.Class<?>[] argTypes = {java.lang.Object.class, java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, argTypes);
    }

    /**
     * Slot 3 reuses the (Object, Object) to boolean shape from containsType.
     */
    private static boolean containsValueImpl(java.lang.Object instance1, java.lang.Object val0) {
        try {
            if (CallSiteLinker.cells.get(3) == null) {
                try {
                    CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
                            containsType(), ""), null);
                } catch (java.lang.LinkageError fail) {
                    CallSiteLinker.keep(3, null, fail);
                }
            }
            return (boolean)((CallSite) CallSiteLinker.cells.get(3).get()).getTarget().invokeExact(instance1, val0);
        } catch (java.lang.Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Slot 4 returns the value for a key as a Character; contains compares it against the entry's
     * value.
     */
    private static java.lang.Character getValueImpl(java.lang.Object instance1, java.lang.Object key0) {
        try {
            if (CallSiteLinker.cells.get(4) == null) {
                try {
                    CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
                            getValueType(), ""), null);
                } catch (java.lang.LinkageError fail) {
                    CallSiteLinker.keep(4, null, fail);
                }
            }
            return (java.lang.Character)((CallSite) CallSiteLinker.cells.get(4).get()).getTarget().invokeExact(instance1, key0);
        } catch (java.lang.Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType getValueType() {
        java.lang.Class<?>[] argTypes = {java.lang.Object.class, java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Character.class, argTypes);
    }

    /**
     * Slot 5 returns the float that remove hands to a.b.e_.
     */
    private static float removeImpl(java.lang.Object instance1, java.lang.Object key0) {
        try {
            if (CallSiteLinker.cells.get(5) == null) {
                try {
                    CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
                            removeType(), ""), null);
                } catch (java.lang.LinkageError fail) {
                    CallSiteLinker.keep(5, null, fail);
                }
            }
            return (float)((CallSite) CallSiteLinker.cells.get(5).get()).getTarget().invokeExact(instance1, key0);
        } catch (java.lang.Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType removeType() {
        java.lang.Class<?>[] argTypes = {java.lang.Object.class, java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(float.class, argTypes);
    }

    /**
     * Slot 6 has a void type, so the exact invocation below is used as a statement with no cast.
     */
    private static void clearImpl(java.lang.Object instance1) {
        try {
            if (CallSiteLinker.cells.get(6) == null) {
                try {
                    CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
                            clearType(), ""), null);
                } catch (java.lang.LinkageError fail) {
                    CallSiteLinker.keep(6, null, fail);
                }
            }
            ((CallSite) CallSiteLinker.cells.get(6).get()).getTarget().invokeExact(instance1);
        } catch (java.lang.Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType clearType() {
        java.lang.Class<?>[] argTypes = {java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(void.class, argTypes);
    }

    // Lazily links and caches the dynamic call sites used above, one cell per site.
    private static final class CallSiteLinker {
        /**
         * Slots 0 to 6 belong to the helpers above, one per index. A filled slot holds either a
         * value or a LinkageError, never both.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        CallSiteLinker(java.lang.Object value0, java.lang.LinkageError error0) {
            this.value = value0;
            this.error = error0;
        }

        static CallSiteLinker keep(int i, java.lang.Object x, java.lang.LinkageError fail) {
            // compareAndSet from null means the first writer wins. A thread that loses a race
            // discards its own result and returns the stored cell by re-reading the slot.
            CallSiteLinker.cells.compareAndSet(i, null, new CallSiteLinker(x, fail));
            return CallSiteLinker.cells.get(i);
        }

        java.lang.Object get() {
            // A cell holding an error throws the same LinkageError instance on every access.
            if (this.error != null)
                throw this.error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type, string) and accepts only a CallSite whose
         * target type equals args[2], the requested type. Errors pass through as they are; any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bsm, java.lang.Object... args) {
            try {
                java.lang.Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new java.lang.ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (java.lang.Error fail) {
                throw fail;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bsm, java.lang.Object... args) {
            try {
                // Demands at least two parameters with Lookup first. The bootstrap result is then
                // passed through an identity handle for the class in args[2], which casts it to
                // that class.
                if (bsm.type().parameterCount() < 2 ||
                        bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException fail) {
            // A LinkageError cause is returned as it is. Otherwise the exception maps to
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, or to
            // IncompatibleClassChangeError for any other kind. The mapped error chains the cause,
            // or the exception itself when it has no cause.
            if (fail.getCause() instanceof java.lang.LinkageError)
                return (java.lang.LinkageError)fail.getCause();
            java.lang.LinkageError x = new java.lang.IncompatibleClassChangeError(fail.getMessage());
            if (fail instanceof java.lang.IllegalAccessException)
                x = new java.lang.IllegalAccessError(fail.getMessage());
            if (fail instanceof java.lang.NoSuchMethodException)
                x = new java.lang.NoSuchMethodError(fail.getMessage());
            if (fail instanceof java.lang.NoSuchFieldException)
                x = new java.lang.NoSuchFieldError(fail.getMessage());
            x.initCause(fail.getCause() == null ? fail : fail.getCause());
            return x;
        }

        // Rethrows any throwable unchecked.
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable ex) throws T {
            // T is erased, so the cast never checks and the throwable escapes unwrapped. The
            // RuntimeException return type lets callers write throw pass(...), so the compiler
            // treats the path as ending.
            throw (T)ex;
        }
    }
}

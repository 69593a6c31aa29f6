/*
 * Iterates over a gP map's entries, reading each double value from the owner's v array at the
 * current position c. Removal goes through four static helpers, each calling a method handle whose
 * call site is linked on first use and cached in a shared five-slot array. remove() checks b
 * against the int returned through one handle and throws on a mismatch. It then brackets the owner
 * removal between a begin call and a reset call that always runs, and decrements b only after
 * removal returns normally.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Supplies a() and remove() over the state inherited from J, which is built from the hash handed
 * to the constructor.
 */
class gV extends gnu.trove.c.a.J implements gnu.trove.d.y {
    /**
     * The map that provides the v array read by a() and that is passed as the first argument to
     * removeAt.
     */
    final gP owner;

    gV(gP map, gnu.trove.c.a.ab hash) {
        super(hash);
        this.owner = map;
    }

    @Override
    public double a() {
        // b() is called before indexing, so whatever it checks or advances takes effect first; the
        // result is owner.v at index c.
        b();
        return this.owner.v[this.c];
    }

    @Override
    public void remove() {
        // The expected count must still match the table, or it was changed behind the iterator.
        if (this.b != modCountOf(this.a)) {
            throw new ConcurrentModificationException();
        }
        // Placing the reset in finally guarantees it runs if beginRemove or removeAt throws; in
        // that case the exception bypasses the decrement that follows.
        try {
            beginRemove(this.a);
            removeAt(this.owner, this.c);
        } finally {
            setRemoving(this.a, false);
        }
        this.b--;
    }

    // Bootstrap for the call sites below: decodes the target spec with a key taken from the name and binds it.
    private static Object resolveDoubleHandle(MethodHandles.Lookup lookup, String name, MethodType type, String spec) {
        // The loop runs once, because done is set to 2 at the start of the try. After a caught
        // exception, continue tests the condition, exits, and the method ends in the
        // BootstrapMethodError below.
        int done = 0;
        Exception lastError = null;
        while (done == 0) {
            MethodHandle target;
            try {
                done = 2;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                // Four ints are built from the first eight chars of name, two chars per int, with
                // the odd-index char shifted into the high half. For example, chars 0x41 and 0x42
                // yield 0x00420041. Fewer than eight chars throws and takes the error path.
                int[] key = new int[4];
                char[] keyChars = name.toCharArray();
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] decoded = spec.toCharArray();
                int length = decoded.length;

                // Every char of spec is XORed with a 16-bit slice of one state word, the upper
                // half for s0 and s2 and the lower half for s1 and s3. At each multiple of eight,
                // 48 key-driven rounds update the state, so index 16 sees 144 rounds in total.
                for (int i = 0; i < length; ++i) {
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                        }
                    }

                    switch (i % 8) {
                        case 0 -> decoded[i] = (char) (s0 >> 16 ^ decoded[i]);
                        case 1 -> decoded[i] = (char) (s1 ^ decoded[i]);
                        case 2 -> decoded[i] = (char) (s2 >> 16 ^ decoded[i]);
                        case 3 -> decoded[i] = (char) (s3 ^ decoded[i]);
                        case 4 -> decoded[i] = (char) (s0 >> 16 ^ decoded[i]);
                        case 5 -> decoded[i] = (char) (s1 ^ decoded[i]);
                        case 6 -> decoded[i] = (char) (s2 >> 16 ^ decoded[i]);
                        case 7 -> decoded[i] = (char) (s3 ^ decoded[i]);
                    }
                }

                // The decoded array has this layout: char 1 is the class-name length n, followed
                // by the class name. Char n+2 is the method-name length m, the name begins at n+3,
                // and everything from n+m+3 onward is the descriptor. With n=4 and m=1, the name
                // is char 7 and the descriptor starts at 8.
                Class<?> targetClass = Class.forName(new String(decoded, 2, decoded[1]));
                MethodHandle found;
                // A leading char of 184 selects a static lookup; any other leading value selects a
                // virtual lookup with the same class, name and descriptor.
                switch (decoded[0]) {
                    case 184 -> found = lookup.findStatic(targetClass, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]), MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3, decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), gV.class.getClassLoader()));
                    default -> found = lookup.findVirtual(targetClass, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]), MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3, decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), gV.class.getClassLoader()));
                }

                // The handle is converted to the call-site type with asType, which throws when no
                // conversion exists, and is then held by a ConstantCallSite that never changes
                // target.
                target = found.asType(type);
            } catch (Exception error) {
                lastError = error;
                continue;
            }

            return new ConstantCallSite(target);
        }

        Exception failure = lastError;
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 is filled by the first caller with the call site from site(), or with the
     * LinkageError raised while making it. Every later call reuses that entry and never relinks.
     */
    private static int modCountOf(Object table) {
        CallLinkage L = CallLinkage.cells.get(0);
        if (L == null) {
            try {
                L = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", modCountType(), ""), null);
            } catch (LinkageError error) {
                L = CallLinkage.keep(0, null, error);
            }
        }

        try {
            // The exact invocation relies on the Object parameter and int result matching
            // modCountType, which site() checked when linking.
            return (int) ((CallSite) L.get()).getTarget().invokeExact(table);
        } catch (Throwable thrown) {
            // The throwable escapes through pass as it is, including checked exceptions, and is
            // not wrapped.
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 stores the static handle located in this class for bootstrapType. Reflective
     * exceptions are mapped to a LinkageError by failure() and stored, so every call after a
     * failure throws it.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(gV.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Mirrors the signature of resolveDoubleHandle: lookup, name, call-site type, spec string,
        // with an Object result.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType modCountType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Slot 2 uses the same lazy link-then-invoke steps as modCountOf, with a void type taking one
     * Object.
     */
    private static void beginRemove(Object table) {
        CallLinkage L = CallLinkage.cells.get(2);
        if (L == null) {
            try {
                L = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", beginRemoveType(), ""), null);
            } catch (LinkageError error) {
                L = CallLinkage.keep(2, null, error);
            }
        }

        try {
            ((CallSite) L.get()).getTarget().invokeExact(table);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType beginRemoveType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 3 uses a void type of (Object, int), through which the owner map and position are
     * forwarded.
     */
    private static void removeAt(Object table, int index) {
        CallLinkage L = CallLinkage.cells.get(3);
        if (L == null) {
            try {
                L = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
            } catch (LinkageError error) {
                L = CallLinkage.keep(3, null, error);
            }
        }

        try {
            ((CallSite) L.get()).getTarget().invokeExact(table, index);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType removeAtType() {
        Class[] parameters = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 4 uses a void type of (Object, boolean); the only call, in remove(), passes false.
     */
    private static void setRemoving(Object table, boolean removing) {
        CallLinkage L = CallLinkage.cells.get(4);
        if (L == null) {
            try {
                L = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setRemovingType(), ""), null);
            } catch (LinkageError error) {
                L = CallLinkage.keep(4, null, error);
            }
        }

        try {
            ((CallSite) L.get()).getTarget().invokeExact(table, removing);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType setRemovingType() {
        Class[] parameters = new Class[]{Object.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static final class CallLinkage {
        /**
         * The slots map to the helpers: 0 to modCountOf, 1 to bootstrapHandle, 2 to beginRemove, 3
         * to removeAt and 4 to setRemoving.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallLinkage keep(int slot, Object v, LinkageError e) {
            // A new entry is stored only while the slot is null, so concurrent first calls all end
            // up with whichever entry was stored first.
            cells.compareAndSet(slot, null, new CallLinkage(v, e));
            return cells.get(slot);
        }

        Object get() {
            // Each access rethrows a stored error, so a link that failed once fails identically on
            // every call.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bsm, Object... arguments) {
            try {
                Object made = bsm.invokeWithArguments(arguments);
                // Throws unless the bootstrap produced a CallSite whose target type equals
                // arguments[2], the requested type.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors are rethrown directly, while any other throwable becomes the cause of a
                // new BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bsm, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, starting with a Lookup. The
                // identity handle for class arguments[2] then converts its result to that class or
                // throws.
                if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bsm.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is reused. Otherwise the error starts as
            // IncompatibleClassChangeError and is narrowed for access, missing-method or
            // missing-field exceptions. The cause, or the exception itself when there is none, is
            // then attached.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Because T is erased, the cast never checks anything and the throwable escapes
            // unchanged; the RuntimeException return type exists so callers can write throw
            // pass(...).
            throw (T) thrown;
        }
    }
}

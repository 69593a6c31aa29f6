/*
 * Iterates the double values of a ct map by reading its array v at the current index, and supports
 * removal through lazily linked call sites. The helpers getModCount, beginRemove, removeAt and
 * setMutable each fetch a cached CallSite from a numbered slot of Linkage.cells and invoke its
 * target with invokeExact. On first use they build that CallSite through the private bootstrap
 * method, which decodes the payload string into a class, a method name and a descriptor, looks the
 * method up and wraps it in a ConstantCallSite. remove() calls three of these helpers in a fixed
 * order, with the fourth in a finally block.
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
 * Iterator over the double values stored in a {@link ct}.
 */
class cx extends gnu.trove.c.a.J implements gnu.trove.d.y {
    /**
     * The map whose v array a() reads and which removeAt receives as its target; assigned once in
     * the constructor.
     */
    final ct d;

    cx(final ct map, final gnu.trove.c.a.ab iterator) {
        super(iterator);
        this.d = map;
    }

    /**
     * Calls b() and only then reads d.v[c], so any change b() makes to c is seen by the read; an
     * index outside v throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public double a() {
        b();
        return d.v[c];
    }

    @Override
    public void remove() {
        // Throws ConcurrentModificationException before any removal work if b differs from the int
        // that the slot-0 call site returns for a.
        if (b != getModCount(a)) {
            throw new ConcurrentModificationException();
        }

        // setMutable(a, false) sits in finally so it runs even when beginRemove or removeAt
        // throws; that exception still propagates after it.
        try {
            beginRemove(a);
            // removeAt receives the map d and the current index c, not a.
            removeAt(d, c);
        } finally {
            setMutable(a, false);
        }

        // b is decremented only when both calls returned normally; if either threw, b keeps its
        // old value.
        b--;
    }

    /**
     * Builds the call site for each helper by decoding payload with a key taken from encoded,
     * resolving the described method and adapting it to type; the ConstantCallSite it returns can
     * never be retargeted.
     */
    private static Object bootstrap(final MethodHandles.Lookup callerClass, final String encoded, final MethodType type, final String payload) {
        int index = 0;
        Object result = null;
        int attempts = 0;
        Exception failure = null;
        // attempts is set to 2 before anything can throw, so the body runs at most once: success
        // returns, and an exception is stored in failure while continue ends the loop, reaching
        // the BootstrapMethodError below.
        while (attempts == 0) {
            MethodHandle mhConstructor;
            try {
                attempts = 2;
                int uKey = 0;
                int k1 = 0;
                int k2 = 0;
                int k3 = 0;
                int[] key = new int[4];
                // encoded must hold at least eight chars; each pair forms one 32-bit key word,
                // odd-indexed char in the high 16 bits and even-indexed char in the low 16. Fewer
                // chars throw ArrayIndexOutOfBoundsException, which the catch turns into a
                // BootstrapMethodError.
                final char[] decodeConstants = encoded.toCharArray();
                //
                // Prepare the key
                key[0] = decodeConstants[1] << 16 | decodeConstants[0];
                key[1] = decodeConstants[3] << 16 | decodeConstants[2];
                key[2] = decodeConstants[5] << 16 | decodeConstants[4];
                key[3] = decodeConstants[7] << 16 | decodeConstants[6];
                //
                // Decode the payload in place
                final char[] readablePart = payload.toCharArray();
                int endPos = readablePart.length;
                // Each char is XORed with 16 bits of one state word: positions 0 and 4 of each
                // block of eight use uKey's high half, 1 and 5 k1's low half, 2 and 6 k2's high
                // half, 3 and 7 k3's low half, since the char cast keeps only the low 16 bits.
                for (int i = 0; i < endPos; i++) {
                    // The state is never reset, so the mask for each block depends on all earlier
                    // mixing and decoding must run from index 0 in order.
                    if (i % 8 == 0) {
                        // Mix the key state again every 8 characters
                        for (int mix = 0; mix <= 47; mix++) {
                            // 48 rounds per block cycle through the four key words; int addition
                            // wraps on overflow, so each state stays a 32-bit value.
                            k1 += uKey + (uKey << 6 ^ uKey >> 8) + (key[mix % 4] + mix);
                            uKey += k1 + (k1 << 6 ^ k1 >> 8) + (key[mix % 4] + mix);
                            k3 += k2 + (k2 << 6 ^ k2 >> 8) + (key[mix % 4] + mix);
                            k2 += k3 + (k3 << 6 ^ k3 >> 8) + (key[mix % 4] + mix);
                        }
                    }

                    // i is never negative, so i % 8 is always 0 to 7 and the default branch is not
                    // reached.
                    switch (i % 8) {
                        case 0:
                            readablePart[i] = (char) (uKey >> 16 ^ readablePart[i]);
                            break;
                        case 1:
                            readablePart[i] = (char) (k1 ^ readablePart[i]);
                            break;
                        case 2:
                            readablePart[i] = (char) (k2 >> 16 ^ readablePart[i]);
                            break;
                        case 3:
                            readablePart[i] = (char) (k3 ^ readablePart[i]);
                            break;
                        case 4:
                            readablePart[i] = (char) (uKey >> 16 ^ readablePart[i]);
                            break;
                        case 5:
                            readablePart[i] = (char) (k1 ^ readablePart[i]);
                            break;
                        case 6:
                            readablePart[i] = (char) (k2 >> 16 ^ readablePart[i]);
                            break;
                        case 7:
                            readablePart[i] = (char) (k3 ^ readablePart[i]);
                            break;
                        default:
                            break;
                    }
                }
                //
                // Layout: opcode, owner name length, owner name, method name length, method name, descriptor
                final Class<?> cls = Class.forName(new String(readablePart, 2, readablePart[1]));
                // With owner length n = readablePart[1], the owner name is chars 2 to n+1, char
                // n+2 holds the name length m, the name is chars n+3 to n+m+2 and the descriptor
                // runs from n+m+3 to the end; for n = 5 and m = 3 the name starts at 8 and the
                // descriptor at 11.
                MethodHandle constructor;
                // Any opcode char other than the invokestatic one is resolved as a virtual method,
                // whose handle takes the receiver as an extra first parameter.
                switch (readablePart[0]) {
                    case '\u00b8': // invokestatic
                        // Classes in the descriptor are resolved through cx's class loader, not
                        // the caller's.
                        constructor = callerClass.findStatic(cls, new String(readablePart, readablePart[1] + 3, readablePart[readablePart[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(readablePart, readablePart[1] + readablePart[readablePart[1] + 2] + 3,
                                                readablePart.length - (readablePart[1] + readablePart[readablePart[1] + 2] + 3)),
                                        cx.class.getClassLoader()));
                        break;
                    default:
                        constructor = callerClass.findVirtual(cls, new String(readablePart, readablePart[1] + 3, readablePart[readablePart[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(readablePart, readablePart[1] + readablePart[readablePart[1] + 2] + 3,
                                                readablePart.length - (readablePart[1] + readablePart[readablePart[1] + 2] + 3)),
                                        cx.class.getClassLoader()));
                        break;
                }
                // asType converts the found handle to the requested type, such as (Object)int for
                // getModCount; an impossible conversion throws WrongMethodTypeException, which the
                // catch handles like a lookup failure.
                mhConstructor = constructor.asType(type);
            } catch (Exception clsOrMethodNotFound) {
                failure = clsOrMethodNotFound;
                continue;
            }
            return new ConstantCallSite(mhConstructor);
        }
        Exception cause = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 caches the call site of type (Object)int; if linking throws LinkageError, that error
     * is cached instead, so every later call rethrows it without relinking.
     */
    private static int getModCount(final Object target) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getModCountType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The int cast must match the call site's return type exactly, because invokeExact
            // rejects any other signature with WrongMethodTypeException.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            // pass rethrows the target's own throwable unchanged, checked or not, instead of
            // wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by all four helpers; a
     * ReflectiveOperationException from findStatic is converted by failure into a LinkageError so
     * it can be cached and rethrown like any link error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(cx.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's parameter list exactly, because findStatic looks up by exact
        // type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType getModCountType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static void beginRemove(final Object target) {
        // Same caching pattern as getModCount, using slot 2 and type (Object)void.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", beginRemoveType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType beginRemoveType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void removeAt(final Object target, final int id) {
        // Slot 3 with type (Object,int)void; id stays a primitive int so invokeExact matches.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, id);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType removeAtType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void setMutable(final Object target, final boolean on) {
        // Slot 4 with type (Object,boolean)void.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setMutableType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, on);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType setMutableType() {
        Class<?>[] parameters = {Object.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Caches each linked call site, or the error from linking it, in its own slot.
     */
    private static final class Linkage {
        /**
         * Five slots: 0 getModCount, 1 bootstrap handle, 2 beginRemove, 3 removeAt, 4 setMutable;
         * the indices are hard-coded in each helper and must stay below 5.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only the first entry for a slot; when two threads link at
            // once the loser's result is dropped and both return the winner, so all callers share
            // one call site.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on every call, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected MethodType; a result that is not a CallSite, or
                // whose target type differs, is rejected. Errors pass through unchanged and any
                // other throwable becomes a BootstrapMethodError.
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
                // Requires a bootstrap with at least two parameters and Lookup first, then passes
                // its result through an identity handle for the class in arguments[2], which casts
                // or unboxes it to that type.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception kind picks the
            // error, for example NoSuchMethodException becomes NoSuchMethodError and unmatched
            // kinds become IncompatibleClassChangeError, with the cause or the exception itself
            // attached.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the original throwable is thrown unchanged whatever its
            // type.
            throw (T) thrown;
        }
    }
}

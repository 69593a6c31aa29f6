/*
 * Wraps an output stream so its I/O failures are rethrown as a StreamException tagged with a
 * per-instance UUID, and routes UUID creation, matching and reporting through method handles
 * linked at run time. Each of three helpers lazily builds a call site by calling bootstrap, which
 * decodes its target string into a class, method name and descriptor and looks that method up. The
 * result goes into a shared four-slot Linkage table: slot 0 holds the UUID site, slot 1 the
 * bootstrap handle, and slots 2 and 3 the matching and reporting sites. A failed link is cached
 * too, so later calls rethrow the same error.
 */
package org.velbera.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.a.a.filecheck.StreamException;

/**
 * A guarded output stream.
 */
public class GuardedOutputStream extends FilterStream {

    /**
     * Computed once per instance at construction; matches, report and handleError all pass this
     * same value along.
     */
    private final Serializable uuid = createUuid();

    public GuardedOutputStream(OutputStream delegate) {
        super(delegate);
    }

    public boolean matches(Exception e) {
        return matchesSite(e, uuid);
    }

    public void report(Exception ex) {
        reportSite(ex, uuid);
    }

    @Override
    protected void handleError(IOException ioe) throws StreamException {
        // Each I/O failure surfaces as a StreamException carrying the original IOException and
        // this stream's uuid.
        throw new StreamException(ioe, uuid);
    }

    /**
     * Called through a method handle with a lookup, a name whose first eight chars form the key,
     * the call site's type and an encoded target. Returns a ConstantCallSite bound to the found
     * method, adapted to that type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String dummy, MethodType coercedType, String target) {
        boolean retry = false;
        Exception pending = null;
        // retry is set true at the top of the pass, so the loop runs once; an exception is kept in
        // pending, the loop ends, and the method throws BootstrapMethodError.
        while (!retry) {
            try {
                retry = true;
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;
                int[] key = new int[4];
                char[] k = dummy.toCharArray();
                // Each int packs two chars, with the higher-index one in the upper 16 bits: chars
                // 'A' (65) and 'B' (66) give 66 * 65536 + 65 = 4325441. The name needs at least
                // eight chars for this indexing.
                key[0] = (k[1] << 16) | k[0];
                key[1] = (k[3] << 16) | k[2];
                key[2] = (k[5] << 16) | k[4];
                key[3] = (k[7] << 16) | k[6];
                char[] tc = target.toCharArray();
                for (int i = 0, len = tc.length; i < len; i ++) {
                    // At every eighth char the four mixers run 48 more rounds, cycling through
                    // key[0..3] plus the round index, so chars 0, 8 and 16 each start a fresh
                    // block of keystream.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            b += (a + ((a << 6) ^ (a >> 8)) + (key[j % 4] + j));
                            a += (b + ((b << 6) ^ (b >> 8)) + (key[j % 4] + j));
                            d += (c + ((c << 6) ^ (c >> 8)) + (key[j % 4] + j));
                            c += (d + ((d << 6) ^ (d >> 8)) + (key[j % 4] + j));
                        }
                    }
                    // Compound XOR on a char keeps only the low 16 bits. Positions 0 and 4 use the
                    // high half of a, positions 2 and 6 the high half of c, and odd positions the
                    // low halves of b and d.
                    switch (i % 8) {
                        case 0: {
                            tc[i] ^= a >> 16;
                            break;
                        }
                        case 1: {
                            tc[i] ^= b;
                            break;
                        }
                        case 2: {
                            tc[i] ^= c >> 16;
                            break;
                        }
                        case 3: {
                            tc[i] ^= d;
                            break;
                        }
                        case 4: {
                            tc[i] ^= a >> 16;
                            break;
                        }
                        case 5: {
                            tc[i] ^= b;
                            break;
                        }
                        case 6: {
                            tc[i] ^= c >> 16;
                            break;
                        }
                        case 7: {
                            tc[i] ^= d;
                            break;
                        }
                    }
                }
                // The decoded layout is: tc[0] a selector, tc[1] the class-name length, the class
                // name from index 2, then a method-name length, the name, and the descriptor
                // filling the rest. With tc[1] = 5 and a name length of 3, the name sits at 8..10
                // and the descriptor starts at 11.
                Class<?> cls = Class.forName(new String(tc, 2, tc[1]));
                MethodHandle mh;
                switch (tc[0]) {
                    case 184: {
                        // invokestatic
                        mh = caller.findStatic(
                            cls,
                            new String(tc, tc[1] + 3, tc[tc[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                new String(
                                    tc,
                                    tc[1] + tc[tc[1] + 2] + 3,
                                    tc.length - (tc[1] + tc[tc[1] + 2] + 3)
                                ),
                                GuardedOutputStream.class.getClassLoader()
                            )
                        );
                        break;
                    }
                    // Any selector other than 184 gives a virtual lookup, whose handle takes the
                    // receiver as its first argument.
                    default: {
                        mh = caller.findVirtual(
                            cls,
                            new String(tc, tc[1] + 3, tc[tc[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                new String(
                                    tc,
                                    tc[1] + tc[tc[1] + 2] + 3,
                                    tc.length - (tc[1] + tc[tc[1] + 2] + 3)
                                ),
                                GuardedOutputStream.class.getClassLoader()
                            )
                        );
                        break;
                    }
                }
                // asType adapts the found handle to the caller's type, for example casting to the
                // Object parameters of matchesType. A ConstantCallSite keeps that target fixed.
                return new ConstantCallSite(mh.asType(coercedType));
            } catch (Exception ex) {
                pending = ex;
            }
        }
        throw new BootstrapMethodError();
    }

    // linkage support

    private static UUID createUuid() {
        // Slot 0 caches the UUID call site. When threads race, keep lets the first stored Linkage
        // win, so all of them share one site or one error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", uuidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static type ()UUID, which the cast and empty argument list
            // supply and which site has checked against uuidType.
            return (UUID) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            // pass rethrows the throwable unchanged, checked ones included, so callers see the
            // target's own exception.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Reflective failures are turned into the matching LinkageError by failure, so the
                // slot can store them like any other linkage error.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(GuardedOutputStream.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Mirrors bootstrap's own signature, (Lookup, String, MethodType, String) returning Object,
     * which findStatic needs to resolve it.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class
        };
        return MethodType.methodType(
            Object.class,
            parameters
        );
    }

    private static MethodType uuidType() {
        final Class<?>[] parameters = new Class<?>[] {
        };
        return MethodType.methodType(
            UUID.class,
            parameters
        );
    }

    /**
     * Follows the same lazy pattern as createUuid on slot 2; the boolean comes back from a target
     * typed (Object, Object)boolean.
     */
    private static boolean matchesSite(Object a0, Object a1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchesType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType matchesType() {
        final Class<?>[] parameters = new Class<?>[] {
            Object.class,
            Object.class
        };
        return MethodType.methodType(
            boolean.class,
            parameters
        );
    }

    /**
     * Follows the same pattern on slot 3 for a void target, so nothing is returned.
     */
    private static void reportSite(Object a0, Object a1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", reportType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType reportType() {
        final Class<?>[] parameters = new Class<?>[] {
            Object.class,
            Object.class
        };
        return MethodType.methodType(
            void.class,
            parameters
        );
    }

    private static final class Linkage {
        /**
         * Holds one slot per linked item; slots start null and are filled at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only succeeds on an empty slot. The re-read returns whichever Linkage
            // won, so a losing thread drops its own result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every access instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * info is passed as the bootstrap arguments in order, and info[2] must be the expected
         * MethodType. A non-CallSite result or a site of any other type is rejected; Errors pass
         * through unchanged and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... info) {
            try {
                Object result = bootstrap.invokeWithArguments(info);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. Its result goes
         * through an identity handle of class info[2], which casts or unboxes it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... info) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) info[2]).invoke(bootstrap.invokeWithArguments(info));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise later checks overwrite the
            // default, so a NoSuchMethodException becomes NoSuchMethodError, and types not listed
            // stay IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) linkageError = new IllegalAccessError(ex.getMessage());
                if (ex instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(ex.getMessage());
                if (ex instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(ex.getMessage());
                linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
                return linkageError;
            }
        }

        /**
         * The unchecked cast to X is erased, so any throwable, checked or not, leaves here
         * unwrapped. The RuntimeException return type only lets callers write throw pass(t).
         */
        static <X extends Throwable> RuntimeException pass(Throwable t) throws X {
            throw (X) t;
        }
    }
}

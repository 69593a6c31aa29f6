/*
 * Writes byte/double pairs as text into a StringBuilder, one pair per call of a(), with a
 * delimiter before every pair except the first and a separator between key and value. Each append
 * goes through a private static helper that, on first use, links a call site through this class's
 * bootstrap method and caches it in one slot of CallSiteLinker.cells. The bootstrap handle itself
 * is cached the same way in slot 1, so linking any append slot first resolves slot 1. A failed
 * link is cached as well, so later calls rethrow the same error without retrying.
 */
package gnu.trove.f.b;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Appends each visited key/value pair to the builder, separated from the previous pair.
 */
class t  implements gnu.trove.g.c_2 {
    /**
     * The caller's builder, appended to in place, so the caller sees the text grow with each
     * visited pair.
     */
    final StringBuilder a;
    final s b;
    /**
     * True until the first pair is written; it decides whether a delimiter goes in front of the
     * pair.
     */
    private boolean c;

    t(s context, StringBuilder prefix) {
        this.b = context;
        a = prefix;
        c = true;
    }

    @Override
    public boolean a(byte key, double value) {
        // The first call only clears the flag. For pairs (1, 2.0) and (3, 4.0) the builder
        // receives key 1, separator, 2.0, then delimiter, key 3, separator, 4.0.
        if (c) {
            c = false;
        } else {
            appendDelimiter(a,
                            bX$dz.y(
                            "")                                            //$NON-NLS-1$
                    );
        }
        // The byte key is widened to int at this call to match appendByte(Object, int).
        appendByte(a,
                   key
        );
        appendPairSeparator(a,
                        bX$dz.y(
                        "")                                                //$NON-NLS-1$
                );
        appendDouble(a,
                     value
        );
        // Always returns true, whatever was appended.
        return true;
    }

    // Decodes the owner class, member name and descriptor packed in params (keyed by c) and links to that method.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup,
                                    String c, MethodType methodType, String params) {
        Throwable e = null;
        int j = 0, k = 0;
        Object remap = null;
        int i, x, y, z;
        // Case 0 runs once. If it catches an Exception, the break leaves the switch, z becomes 1,
        // and case 1 throws a BootstrapMethodError with no cause. Errors are not caught here and
        // propagate unchanged.
        for (z = 0; ; z++) {
            switch (z) {
                case 0: {
                    try {
                        i = 2;
                        x = y = j = k = 0;
                        final int[] q = new int[4];
                        final char[] v = c.toCharArray();
                        // Packs the first eight chars of c into four ints, two chars each, with
                        // the even-indexed char in the low 16 bits. A c shorter than eight chars
                        // fails here and ends in the BootstrapMethodError.
                        q[0] = v[1] << 16 | v[0];
                        q[1] = v[3] << 16 | v[2];
                        q[2] = v[5] << 16 | v[4];
                        q[3] = v[7] << 16 | v[6];
                        final char[] p = params.toCharArray();
                        final int l = p.length;
                        for (int r = 0; r < l; r++) {
                            // Before each block of eight chars, 48 mixing rounds advance x, y, j
                            // and k from q. The value XORed into a char therefore depends on c and
                            // on which block the char is in.
                            if (r % 8 == 0) {
                                for (int t = 0; t <= 47; t++) {
                                    y += x + (x << 6   ^ x >> 8  ) + (
                                            q[t % 4] + t);
                                    x += y + (y << 6   ^ y >> 8  ) + (
                                            q[t % 4] + t);
                                    k += j + (j << 6   ^ j >> 8  ) + (
                                            q[t % 4] + t);
                                    j += k + (k << 6   ^ k >> 8  ) + (
                                            q[t % 4] + t);
                                }
                            }
                            // Within a block, positions 0 and 4 use the high half of x, 1 and 5
                            // the low 16 bits of y (the char cast truncates), 2 and 6 the high
                            // half of j, and 3 and 7 the low bits of k.
                            switch (r % 8) {
                                case 0:
                                    p[r] = (char)(x >> 16 ^ p[r]);
                                    break;
                                case 4: {
                                    p[r] = (char)(x >> 16 ^ p[r]);
                                    break;
                                }
                                case 1:
                                    p[r] = (char)(y ^ p[r]);
                                    break;
                                case 5: {
                                    p[r] = (char)(y ^ p[r]);
                                    break;
                                }
                                case 2:
                                    p[r] = (char)(j >> 16 ^ p[r]);
                                    break;
                                case 6: {
                                    p[r] = (char)(j >> 16 ^ p[r]);
                                    break;
                                }
                                case 3:
                                    p[r] = (char)(k ^ p[r]);
                                    break;
                                case 7: {
                                    p[r] = (char)(k ^ p[r]);
                                    break;
                                }
                            }
                        }
                        // The transformed array is laid out as follows: p[0] is the kind, p[1] the
                        // owner name length n, the owner name at 2..n+1, p[n+2] the member name
                        // length m, the member name from n+3, and the descriptor from n+m+3 to the
                        // end. For n=4 and m=3 that is owner 2–5, m at 6, name 7–9, descriptor
                        // from 10.
                        final Class<?> owner = Class.forName(new String(p, 2, p[1]));
                        MethodHandle methodHandle;
                        // p[0] equal to 184 selects a static lookup. Any other value selects a
                        // virtual lookup, whose handle takes the receiver as its first parameter.
                        switch (p[0]) {
                            case 184: {
                                methodHandle = lookup.findStatic(owner, new String(p, p[1] + 3, p[p[1] + 2]), MethodType.fromMethodDescriptorString(new String(p, p[1] + p[p[1] + 2] + 3, p.length - (p[1] + p[p[1] + 2] + 3)), t.class.getClassLoader()));
                                break;
                            }
                            default: {
                                methodHandle = lookup.findVirtual(owner, new String(p, p[1] + 3, p[p[1] + 2]), MethodType.fromMethodDescriptorString(new String(p, p[1] + p[p[1] + 2] + 3, p.length - (p[1] + p[p[1] + 2] + 3)), t.class.getClassLoader()));
                            }
                        }
                        // Adapts the handle to the requested type, for example
                        // (Object,int)StringBuilder. A non-convertible type throws
                        // WrongMethodTypeException, which is caught and becomes the
                        // BootstrapMethodError.
                        methodHandle = methodHandle.asType(methodType);
                        return new ConstantCallSite(methodHandle);
                    } catch (Exception ex) {
                        e = ex;
                    }
                    break;
                }
                case 1: {
                    throw new BootstrapMethodError();
                }
            }
        }
    }

    private static StringBuilder appendDelimiter(Object a0, Object a1) {
        // Slot 0 holds the call site for the delimiter append.
        CallSiteLinker cl = CallSiteLinker.cells.get(0
        );
        if (cl == null) {
            try {
                // The arguments follow the bootstrap parameter order. The third one, the requested
                // MethodType, is what site() checks the target against.
                final Object site = CallSiteLinker.site(
                        linkHandle(), MethodHandles.lookup(), ""           //$NON-NLS-1$
                        , appendType()
        , ""                                                               //$NON-NLS-1$
                );
                // If another thread stored first, keep returns that thread's entry and this site
                // is dropped.
                cl = CallSiteLinker.keep(0, site, null);
            } catch (LinkageError err) {
                // Caching the error makes every later call rethrow it from cl.get() instead of
                // relinking.
                cl = CallSiteLinker.keep(0, null, err);
            }
        }
        // invokeExact needs the exact static type (Object,Object)StringBuilder, which is why the
        // arguments are Object and the result is cast. site() has already verified that the target
        // has this type.
        try {
            return (StringBuilder
            ) ((java.lang.invoke.CallSite) cl.get()).getTarget().invokeExact(
                    a0, a1);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, checked exceptions included, without wrapping.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Resolves and caches the bootstrap handle in slot 1. A reflective failure is converted to the
     * matching LinkageError by failure() and cached.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinker cl = CallSiteLinker.cells.get(1
        );
        if (cl == null) {
            try {
                final MethodHandle target = MethodHandles.
                        lookup().
                        findStatic(
                                t.class,
                                "", bootstrapType()                            //$NON-NLS-1$
        );
                cl = CallSiteLinker.keep(1, target, null);
            } catch (ReflectiveOperationException e) {
                cl = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError err) {
                cl = CallSiteLinker.keep(1, null, err);
            }
        }
        return (MethodHandle)cl.get();
    }

    /**
     * Mirrors the bootstrap method's signature: (Lookup, String, MethodType, String) returning
     * Object.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] intermediate = {
                java.lang.invoke.MethodHandles.Lookup.class
                , String.class
                , MethodType.class
                , String.class
        };
        return MethodType.methodType(Object.class, intermediate
        );
    }
    /**
     * Used by both slot 0 and slot 3, whose second operand is the Object returned by bX$dz.y.
     */
    private static MethodType appendType() {
        final Class<?>[] intermediate = {
                Object.class
                , Object.class
        };
        return MethodType.methodType(  StringBuilder.class, intermediate
        );
    }

    private static StringBuilder appendByte(Object a0, int a1) {
        // Slot 2 holds the call site for appending the int-widened key.
        CallSiteLinker cl = CallSiteLinker.cells.get(2);
        if (cl == null) {
            try {
                final Object site = CallSiteLinker.site(
                        linkHandle(), MethodHandles.lookup(), ""           //$NON-NLS-1$
                        , byteAppendType()
        , ""                                                               //$NON-NLS-1$
                );
                cl = CallSiteLinker.keep(2, site, null);
            } catch (LinkageError err) {
                cl = CallSiteLinker.keep(2, null, err);
            }
        }
        try {
            return (StringBuilder
            ) ((java.lang.invoke.CallSite) cl.get()).getTarget().invokeExact(
                    a0, a1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    private static MethodType byteAppendType() {
        final Class<?>[] intermediate = {
                Object.class
                , int.class
        };
        return MethodType.methodType(  StringBuilder.class, intermediate
        );
    }

    private static StringBuilder appendPairSeparator(Object a0, Object a1) {
        // Slot 3 holds the separator call site, linked separately from slot 0 even though the type
        // is the same.
        CallSiteLinker cl = CallSiteLinker.cells.get(3);
        if (cl == null) {
            try {
                final Object site = CallSiteLinker.site(
                        linkHandle(), MethodHandles.lookup(), ""           //$NON-NLS-1$
                        , appendType()
        , ""                                                               //$NON-NLS-1$
                );
                cl = CallSiteLinker.keep(3, site, null);
            } catch (LinkageError err) {
                cl = CallSiteLinker.keep(3, null, err);
            }
        }
        try {
            return (StringBuilder
            ) ((java.lang.invoke.CallSite) cl.get()).getTarget().invokeExact(
                    a0, a1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendDouble(Object a0, double a1) {
        // Slot 4 holds the call site for appending the double value.
        CallSiteLinker cl = CallSiteLinker.cells.get(4);
        if (cl == null) {
            try {
                final Object site = CallSiteLinker.site(
                        linkHandle(), MethodHandles.lookup(), ""           //$NON-NLS-1$
                        , doubleAppendType()
        , ""                                                               //$NON-NLS-1$
                );
                cl = CallSiteLinker.keep(4, site, null);
            } catch (LinkageError err) {
                cl = CallSiteLinker.keep(4, null, err);
            }
        }
        try {
            return (StringBuilder
            ) ((java.lang.invoke.CallSite) cl.get()).getTarget().invokeExact(
                    a0, a1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    private static MethodType doubleAppendType() {
        final Class<?>[] intermediate = {
                Object.class
                , double.class
        };
        return MethodType.methodType(  StringBuilder.class, intermediate
        );
    }
    private static final class CallSiteLinker {

        /**
         * Five slots: 0 delimiter, 1 bootstrap handle, 2 key, 3 separator, 4 value. Every index
         * used must stay below 5.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<>(5);

        final Object value;
        final  LinkageError error;

        CallSiteLinker(Object value,  LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored entry permanent, and reading the slot back gives
         * every thread that same entry, success or error.
         */
        static CallSiteLinker keep(int index, Object mh,
                                    LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(mh, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown on each call, so a slot that failed once never yields a
         * value.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Runs the bootstrap with args and accepts the result only if it is a CallSite whose
         * target type equals args[2].
         */
        static Object site(MethodHandle bootstrap,
                                    Object... args) {
            try {
                final Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(
                        args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap of at least two parameters with Lookup first. Its result goes
         * through an identity handle of the class in args[2], converting it to that type.
         */
        static Object constant(MethodHandle bootstrap,
                                         Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(
                                0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity(((Class<?>)args[2])).invoke(
                        bootstrap.invokeWithArguments(
                                args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static  LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof  LinkageError)
                return ( LinkageError) e.getCause();
            // Starts from IncompatibleClassChangeError. Each later matching instanceof replaces it
            // with a more specific error, and an existing LinkageError cause is returned directly.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so t is thrown as-is even when checked. The return type lets
         * callers write throw pass(t) so the compiler treats the branch as ending.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}

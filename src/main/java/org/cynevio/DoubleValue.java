/*
 * Holds a named double, exposes it boxed through evaluate and getValue, and renders it as text in
 * toString. Each helper reaches its operation through a lazily linked CallSite. On first use a
 * helper gets the bootstrap handle from slot 1, asks it to resolve a method reference encoded in a
 * string, and stores the resulting call site, or the LinkageError raised while linking, in its own
 * slot of LinkageCell.cells. Later calls reuse that slot, so a successful link is reused and a
 * failed one rethrows the same error every time.
 */
package org.cynevio;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class DoubleValue extends NamedValue {
    /**
     * Fixed at construction; evaluate boxes it through the slot 0 call site rather than by a plain
     * autobox.
     */
    private final double amount;

    public DoubleValue(String name, double amount) {
        super(name);
        this.amount = amount;
    }

    /**
     * The first call also pays for linking slot 0; later calls only invoke the cached target.
     */
    public Double evaluate() {
        return boxAmount(amount);
    }

    @Override
    public String toString() {
        String name = getName();
        String prefix = "";
        // The null check runs first so equalsSite never receives null from here; the prefix stays
        // empty for a null name or one equalsSite reports equal to the literal.
        if (name != null && !equalsSite(name, "")) {
            // Nested calls run innermost first: appendThird gets a fresh builder and a constant,
            // appendSecond receives getName() (read a second time here), appendFirst a second
            // constant, and stringSite turns the result into the prefix.
            prefix = stringSite(appendFirst(appendSecond(appendThird(new StringBuilder(),
                    StringCipher.decryptString("")), getName()), StringCipher.decryptString("")));
        }
        // Same innermost-first order: appendSixth, then appendFifth with the prefix, appendFourth,
        // appendAmount with the raw double, and stringSecond for the final String; each step uses
        // its own slot, so its target is linked separately even where signatures match.
        return stringSecond(appendAmount(appendFourth(appendFifth(appendSixth(new StringBuilder(),
                StringCipher.decryptString("")), prefix), StringCipher.decryptString("")), amount));
    }

    @Override
    public Object getValue() {
        // Delegates to evaluate, so both accessors share one boxing path.
        return evaluate();
    }

    // Resolves an encoded method reference into a constant call site.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String data) {
        MethodHandle mh = null;

        Exception origEx = null;
        boolean attempted = false;
        // The body runs once: attempted is set before any work, so an exception reaches continue,
        // the condition fails, and control falls to the BootstrapMethodError below, which carries
        // no cause.
        while (!attempted) {
            try {
                attempted = true;
                // Decode the call-site descriptor, keyed by the call-site name
                int r1 = 0, r2 = 0, r3 = 0, r4 = 0;
                int[] rr = new int[4];
                char[] k = name.toCharArray();
                // Four key words come from the first eight characters of the call-site name, two
                // per int with the odd-index character in the upper 16 bits, so the name needs at
                // least eight characters.
                rr[0] = (k[1] << 16) | k[0];
                rr[1] = (k[3] << 16) | k[2];
                rr[2] = (k[5] << 16) | k[4];
                rr[3] = (k[7] << 16) | k[6];
                char[] c = data.toCharArray();
                for (int i = 0, len = c.length; i < len; i++) {
                    // The four accumulators start at zero and are never reset, so the mask for
                    // each block of eight characters depends on every earlier block; changing the
                    // round count or order changes every later character.
                    if (i % 8 == 0) {
                        // Advance the key state
                        for (int j = 0; j <= 47; j++) {
                            // Each round folds one accumulator into its partner with shifts, adds
                            // and a key word chosen by j % 4; int overflow wraps as Java defines.
                            r2 += r1 + ((r1 << 6) ^ (r1 >> 8)) + (rr[j % 4] + j);
                            r1 += r2 + ((r2 << 6) ^ (r2 >> 8)) + (rr[j % 4] + j);
                            r4 += r3 + ((r3 << 6) ^ (r3 >> 8)) + (rr[j % 4] + j);
                            r3 += r4 + ((r4 << 6) ^ (r4 >> 8)) + (rr[j % 4] + j);
                        }
                    }

                    // Decrypt using current keys
                    switch (i % 8) {
                        case 0:
                            c[i] ^= r1 >> 16;
                            break;
                        case 1:
                            c[i] ^= r2;
                            break;
                        case 2:
                            c[i] ^= r3 >> 16;
                            break;
                        case 3:
                            c[i] ^= r4;
                            break;
                        case 4:
                            c[i] ^= r1 >> 16;
                            break;
                        case 5:
                            c[i] ^= r2;
                            break;
                        case 6:
                            c[i] ^= r3 >> 16;
                            break;
                        case 7:
                            c[i] ^= r4;
                            break;
                    }
                }
                // Decoded layout: c[0] is the kind, c[1] the owner-name length, then the owner
                // name from index 2, a length char and the method name, and the method descriptor
                // to the end. With c[1] = 5 the owner spans indexes 2 to 6, c[7] holds the name
                // length, say 3, so the name is indexes 8 to 10 and the descriptor starts at 11.
                Class<?> owner = Class.forName(new String(c, 2, c[1]));
                MethodHandle found;
                // Kind 184 resolves a static method; any other value resolves a virtual one, whose
                // handle takes the receiver as its first parameter.
                switch (c[0]) {
                case 184:
                    found = caller.findStatic(owner, new String(c, c[1] + 3, c[c[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(c, c[1] + c[c[1] + 2] + 3,
                                    c.length - (c[1] + c[c[1] + 2] + 3)), DoubleValue.class.getClassLoader()));
                    break;
                default:
                    found = caller.findVirtual(owner, new String(c, c[1] + 3, c[c[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(c, c[1] + c[c[1] + 2] + 3,
                                    c.length - (c[1] + c[c[1] + 2] + 3)), DoubleValue.class.getClassLoader()));
                    break;
                }
                // asType adapts the found handle to the call-site type, such as casting Object
                // parameters or boxing; a mismatch it cannot adapt throws and ends in
                // BootstrapMethodError.
                mh = found.asType(type);
            } catch (Exception ex) {
                origEx = ex;
                continue;
            }

            // ConstantCallSite fixes the target, so a linked site never changes afterwards.
            return new ConstantCallSite(mh);
        }
        Exception ex = origEx;

        throw new BootstrapMethodError();
    }

    /**
     * Slot 0, typed (double)Double by boxType; a LinkageError from linking is stored so later
     * calls rethrow it instead of linking again.
     */
    private static Double boxAmount(double value) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell
                        .store(0, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(),
                                "", boxType(), ""), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(0, null, e);
            }
        }
        try {
            // invokeExact needs the cast to Double to match the site's return type exactly; any
            // throwable from the target is rethrown unchanged through pass.
            return (Double) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 1 finds a static method of this class with bootstrap's signature; a reflective failure
     * is turned by failure into the matching LinkageError and cached like any other error.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.store(1, MethodHandles.lookup().findStatic(DoubleValue.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.store(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.store(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Must stay in step with bootstrap's parameter list (Lookup, String, MethodType, String)
     * returning Object, or the lookup in bootstrapHandle fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] a =
                {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, a);
    }

    private static MethodType boxType() {
        Class<?>[] a = {double.class};
        return MethodType.methodType(Double.class, a);
    }

    /**
     * Slot 2, typed (Object, Object)boolean; the boolean cast in invokeExact must match that
     * return type.
     */
    private static boolean equalsSite(Object left, Object right) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.store(2,
                        LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                equalsType(), ""),
                        null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(2, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static MethodType equalsType() {
        Class<?>[] a = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, a);
    }

    /**
     * Slot 3, typed (Object)String; stringSecond shares the type but links slot 7 on its own.
     */
    private static String stringSite(Object value) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.store(3,
                        LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringType(), ""),
                        null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static MethodType stringType() {
        Class<?>[] a = {Object.class};
        return MethodType.methodType(String.class, a);
    }

    /**
     * Slots 4, 5, 6, 9, 10 and 11 share appendObjectType, yet each links its own call site, so
     * their targets can differ.
     */
    private static StringBuilder appendFirst(Object builder, Object value) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell
                        .store(4,
                                LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                        appendObjectType(), ""),
                                null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(4, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * The leading parameter is Object, not StringBuilder, so the resolved handle is fitted to it
     * by asType in bootstrap.
     */
    private static MethodType appendObjectType() {
        Class<?>[] a = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, a);
    }

    private static StringBuilder appendSecond(Object builder, Object value) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell
                        .store(5,
                                LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                        appendObjectType(), ""),
                                null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(5, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static StringBuilder appendThird(Object builder, Object value) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell
                        .store(6,
                                LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                        appendObjectType(), ""),
                                null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(6, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String stringSecond(Object value) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.store(7,
                        LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringType(), ""),
                        null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 8 keeps double as a primitive parameter, so amount reaches the target without being
     * boxed at this point.
     */
    private static StringBuilder appendAmount(Object builder, double amount) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.store(8,
                        LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                appendAmountType(), ""),
                        null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(8, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, amount);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static MethodType appendAmountType() {
        Class<?>[] a = {Object.class, double.class};
        return MethodType.methodType(StringBuilder.class, a);
    }

    private static StringBuilder appendFourth(Object builder, Object value) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell
                        .store(9,
                                LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                        appendObjectType(), ""),
                                null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(9, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static StringBuilder appendFifth(Object builder, Object value) {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell
                        .store(10,
                                LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                        appendObjectType(), ""),
                                null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(10, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static StringBuilder appendSixth(Object builder, Object value) {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell
                        .store(11,
                                LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                        appendObjectType(), ""),
                                null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(11, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Per-slot record of a link result: either a value or the LinkageError that linking raised,
     * never replaced once set.
     */
    private static final class LinkageCell {
        /**
         * Twelve slots, one for each index 0 to 11 used above; the atomic array lets threads race
         * to link without locks.
         */
        static final AtomicReferenceArray<LinkageCell> cells =
                new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        LinkageCell(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        /**
         * compareAndSet fills only an empty slot and the slot is read again, so a thread that
         * loses a race gets the winner's cell and its own result is dropped; two threads may still
         * both run the bootstrap.
         */
        static LinkageCell store(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new LinkageCell(value, error));
            return cells.get(site);
        }

        /**
         * Rethrows the stored error on each call, so a failed link is reported identically on
         * every later use.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with args as (lookup, name, type, data), then checks the result is a
         * CallSite whose target type equals args[2]; Errors pass through as they are, and any
         * other throwable becomes a BootstrapMethodError with it as cause.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through identity on the class in args[2], which casts or unboxes it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Prefers a LinkageError already set as the cause; otherwise it picks the error by
         * exception type, defaulting to IncompatibleClassChangeError, and chains the original
         * cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

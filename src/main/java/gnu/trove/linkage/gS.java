/*
 * Appends long values to a shared StringBuilder and writes the string returned by bX$dz.y between
 * each pair of values. It returns true after every value. Both appends go through private static
 * helpers. On first use, each helper links a call site with a bootstrap method of this class,
 * which bootstrapHandle finds. The helper then caches the call site, or the linkage error, in the
 * CallSiteLinker cells array. kS has that bootstrap signature: it rebuilds a method reference from
 * its encoded last argument, using a key taken from the name argument, and binds a
 * ConstantCallSite to it.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.gR;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class gS implements gnu.trove.g.aa {
    /**
     * Set by the constructor; no method shown here reads it.
     */
    final gR b;
    /**
     * Every accepted value is appended here; the caller shares this builder and sees the text grow
     * in place.
     */
    final StringBuilder a;
    /**
     * True until the first value is written, so the separator goes only between values: for 3 then
     * 7 the builder gets 3, the separator, then 7.
     */
    private boolean c;

    public gS(final gR owner, final StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    /**
     * Writes one value, with the separator in front unless it is the first, and returns true so
     * the caller keeps supplying values.
     */
    @Override
    public boolean a(final long value) {
        if (this.c) {
            this.c = false;
        } else {
            append(this.a, bX$dz.y(""));
        }
        appendLong(this.a, value);
        return true;
    }

    // Decodes the encoded method reference and links a constant call site to it.
    private static Object kS(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String params) {
        int tmp0 = 0, tmp1 = 0, tmp2 = 0, tmp3 = 0, tmp4 = 0;
        Object obj = null;
        // state starts at 0 so the body runs once, and it is set to 2 at the top of the attempt,
        // so the continue after a caught exception ends the loop instead of retrying.
        int state = 0;
        Exception ot = null;
        while (state == 0) {
            MethodHandle cs;
            try {
                state = 2;
                tmp0 = 0;
                tmp1 = 0;
                tmp2 = 0;
                tmp3 = 0;
                // The first eight chars of name become four 32-bit key words, with the odd char in
                // the high half: for chars c0 and c1, cst[0] = c1 << 16 | c0. A name shorter than
                // eight chars throws ArrayIndexOutOfBoundsException, which ends in
                // BootstrapMethodError.
                final int[] cst = new int[4];
                final char[] bootArgs = name.toCharArray();
                cst[0] = (int)bootArgs[1] << 16 | (int)bootArgs[0];
                cst[1] = (int)bootArgs[3] << 16 | (int)bootArgs[2];
                cst[2] = (int)bootArgs[5] << 16 | (int)bootArgs[4];
                cst[3] = (int)bootArgs[7] << 16 | (int)bootArgs[6];
                final char[] methodRef = params.toCharArray();
                for (int i = 0, cache1 = methodRef.length; i < cache1; ++i) {
                    // At indexes 0, 8, 16 and so on, 48 mixing rounds advance the four running
                    // words, so each block of eight chars is XORed with fresh values; int overflow
                    // wraps silently.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; ++j) {
                            tmp1 += tmp0 + (tmp0 << 6 ^ tmp0 >> 8) + (cst[j % 4] + j);
                            tmp0 += tmp1 + (tmp1 << 6 ^ tmp1 >> 8) + (cst[j % 4] + j);
                            tmp3 += tmp2 + (tmp2 << 6 ^ tmp2 >> 8) + (cst[j % 4] + j);
                            tmp2 += tmp3 + (tmp3 << 6 ^ tmp3 >> 8) + (cst[j % 4] + j);
                        }
                    }
                    // Within a block, positions 0 and 4 take the upper half of tmp0, 1 and 5 the
                    // low half of tmp1, 2 and 6 the upper half of tmp2, and 3 and 7 the low half
                    // of tmp3; the compound XOR narrows each to 16 bits.
                    switch (i % 8) {
                        case 3:
                        case 7:
                            methodRef[i] ^= (char)tmp3;
                            break;
                        case 2:
                        case 6:
                            methodRef[i] ^= tmp2 >> 16;
                            break;
                        case 1:
                        case 5:
                            methodRef[i] ^= (char)tmp1;
                            break;
                        case 0:
                        case 4:
                            methodRef[i] ^= tmp0 >> 16;
                    }
                }
                // Decoded layout: char 0 picks the lookup kind and char 1 is the class name length
                // n, followed by the class name. Char n+2 is the member name length m, followed by
                // the name and then the method descriptor. With n = 5 and m = 3, the name is chars
                // 8 to 10 and the descriptor starts at 11.
                final Class<?> cls = Class.forName(new String(methodRef, 2, methodRef[1]));
                // Kind 184 resolves a static method; any other value resolves a virtual method,
                // whose handle takes the receiver as its first parameter.
                switch (methodRef[0]) {
                    case 184: {
                        cs = lookup.findStatic(cls, new String(methodRef, methodRef[1] + 3, methodRef[methodRef[1] + 2]), MethodType.fromMethodDescriptorString(new String(methodRef, methodRef[1] + methodRef[methodRef[1] + 2] + 3, methodRef.length - (methodRef[1] + methodRef[methodRef[1] + 2] + 3)), gS.class.getClassLoader()));
                        break;
                    }
                    default: {
                        cs = lookup.findVirtual(cls, new String(methodRef, methodRef[1] + 3, methodRef[methodRef[1] + 2]), MethodType.fromMethodDescriptorString(new String(methodRef, methodRef[1] + methodRef[methodRef[1] + 2] + 3, methodRef.length - (methodRef[1] + methodRef[methodRef[1] + 2] + 3)), gS.class.getClassLoader()));
                        break;
                    }
                }
                // Adapts the handle to the call site's type, so the resolved method must be
                // convertible to it, for example a StringBuilder receiver taken as Object.
                cs = cs.asType(type);
            }
            catch (Exception e) {
                ot = e;
                continue;
            }
            return new ConstantCallSite(cs);
        }
        final Exception e2 = ot;
        // Thrown with no cause attached, so the recorded exception is not reported.
        throw new BootstrapMethodError();
    }

    /**
     * Appends arg1 to arg0 through the call site in cell 0 and links that site on the first call;
     * the invokeExact arguments and cast must match appendType exactly.
     */
    private static StringBuilder append(final Object arg0, final Object arg1) {
        Object cellObj = CallSiteLinker.cells.get(0);
        CallSiteLinker cell;
        // A null slot means the site is not linked yet; racing threads may each link one, but keep
        // stores only the first and all of them use it.
        if (cellObj == null) {
            try {
                MethodHandle handle_x = bootstrapHandle();
                Object value_x = CallSiteLinker.site(handle_x, MethodHandles.lookup(), "", appendType(), "");
                cell = CallSiteLinker.keep(0, value_x, null);
            }
            catch (LinkageError error_x) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // without linking again.
                cell = CallSiteLinker.keep(0, null, error_x);
            }
        }
        else {
            cell = (CallSiteLinker)cellObj;
        }
        // get throws the cached error, if there is one, before the target is read.
        MethodHandle handle = ((CallSite)cell.get()).getTarget();
        try {
            return (StringBuilder)handle.invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteLinker.<RuntimeException> pass(t);
        }
    }

    /**
     * Looks up a static method of this class with the bootstrap type and caches the handle, or the
     * error, in cell 1, which both call-site helpers share.
     */
    private static MethodHandle bootstrapHandle() {
        Object cellObj = CallSiteLinker.cells.get(1);
        CallSiteLinker cell;
        if (cellObj == null) {
            try {
                Object value_x = MethodHandles.lookup().findStatic(gS.class, "", bootstrapType());
                cell = CallSiteLinker.keep(1, value_x, null);
            }
            catch (ReflectiveOperationException error_x) {
                // failure converts a reflective exception into a LinkageError, so a slot never
                // holds anything but a value or an error.
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error_x));
            }
            catch (LinkageError error_x) {
                cell = CallSiteLinker.keep(1, null, error_x);
            }
        }
        else {
            cell = (CallSiteLinker)cellObj;
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Signature the bootstrap method must have: lookup, name, expected call-site type and encoded
     * string, returning the call site as Object.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * (Object, Object)StringBuilder; site compares the linked target with this type, so it must
     * agree with the invokeExact in append.
     */
    private static MethodType appendType() {
        final Class<?>[] args = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, args);
    }

    /**
     * Links the same way as append, but uses cell 2 and the (Object, long)StringBuilder type, so
     * the long is passed without boxing.
     */
    private static StringBuilder appendLong(final Object arg0, final long arg1) {
        Object cellObj = CallSiteLinker.cells.get(2);
        CallSiteLinker cell;
        if (cellObj == null) {
            try {
                MethodHandle handle_x = bootstrapHandle();
                Object value_x = CallSiteLinker.site(handle_x, MethodHandles.lookup(), "", appendLongType(), "");
                cell = CallSiteLinker.keep(2, value_x, null);
            }
            catch (LinkageError error_x) {
                cell = CallSiteLinker.keep(2, null, error_x);
            }
        }
        else {
            cell = (CallSiteLinker)cellObj;
        }
        MethodHandle handle = ((CallSite)cell.get()).getTarget();
        try {
            return (StringBuilder)handle.invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException> pass(t);
        }
    }

    private static MethodType appendLongType() {
        final Class<?>[] args = new Class<?>[]{Object.class, Long.TYPE};
        return MethodType.methodType(StringBuilder.class, args);
    }

    /**
     * Immutable record of one linking outcome, either a value or a LinkageError. Slot 0 of cells
     * is append, 1 the bootstrap handle, and 2 appendLong.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first stored record win, and rereading the slot
         * returns that winner even when this thread lost the race.
         */
        static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
            CallSiteLinker.cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap method and checks that it returns a call site
         * whose type equals the expected type in {@code arguments[2]}.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            // Errors, linkage errors included, pass through unchanged, and any other throwable is
            // wrapped in BootstrapMethodError.
            try {
                final Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed in by the helper, and equality is exact,
                // so a target that differs only by a convertible type is rejected.
                if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Invokes a constant bootstrap method and converts its result to the
         * class given in {@code arguments[2]}.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a linkage error based on the reflective operation or cause error.
         * 
         * @param error Error from calling reflective operation.
         * @return Linkage error.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error, defaulting to IncompatibleClassChangeError, and the message is kept.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError ret = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                ret = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                ret = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                ret = new NoSuchFieldError(error.getMessage());
            }
            // The chained cause is the reflective exception's own cause when there is one, else
            // the exception itself.
            ret.initCause(error.getCause() == null ? error : error.getCause());
            return ret;
        }

        /**
         * Throws t unchecked by casting it to T, which callers fix as RuntimeException; it never
         * returns, so callers can put throw in front of it.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable>RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}

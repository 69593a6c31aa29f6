/*
 * Writes the last two digits of a calendar's year into a StringBuffer as two characters, for
 * example 2005 becoming "05". Reading the calendar field and appending each character do not call
 * those methods directly: each goes through a call site that is linked on first use and kept in
 * one slot of a shared atomic array. Linking invokes a static method handle with the bootstrap
 * signature, which XOR-decodes its class-data string into a class, a member name and a descriptor.
 * It then adapts the resolved handle to the call site's exact type. A linking failure is stored in
 * its slot and thrown again on every later call.
 */
package org.ralrazo.format;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Formats the last two digits of the year. If the value is < 10, it
 * is prepended with '0' (0-9 -> 00-09).
 */
class TwoDigitFieldRule2
        implements FieldFormatter
{

    /** Singleton instance. */
    static final TwoDigitFieldRule2 INSTANCE = new TwoDigitFieldRule2();

    /** {@inheritDoc} */
    @Override
    public int maxLength()
    {
        // Matches the two characters appendValue writes for any value from 0 to 99.
        return 2;
    }

    /** {@inheritDoc} */
    @Override
    public void format(final StringBuffer buffer, final Calendar calendar)
    {
        // The year modulo 100 keeps only its last two digits: 2024 gives 24, and 2005 gives 5,
        // which appendValue pads to "05".
        appendValue(buffer, getCalendarField(calendar, Calendar.YEAR) % 100);
    }

    /** {@inheritDoc} */
    @Override
    public final void appendValue(final StringBuffer buffer,
                                      final int value)
    {
        // Expects a value from 0 to 99, so each quotient and remainder is a single digit: 7 gives
        // '0' then '7', and 42 gives '4' then '2'.
        appendTens(buffer, (char)('0' + value / 10));
        appendOnes(buffer, (char)('0' + value % 10));
    }

    /**
     * The decoded characters are laid out as a kind selector, the class-name length, the class
     * name, the member-name length, the member name, and then the method descriptor running to the
     * end of the string.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String dynCallSiteDesc, final MethodType methodType0, final String classData) {
        MethodHandle mtype;

        // Setting done at the top makes the loop body run once. An exception reaches continue,
        // which ends the loop and leads to the BootstrapMethodError below.
        for (boolean done = false; !done;){
            try {
                done = true;
                // Key words come from the call-site name; the class data is XORed with a running keystream
                // whose state carries over from one block of eight chars to the next.
                int[] lArray = new int[4];
                int iter, sum3, sum2, sum0, sum1;
                sum3 = iter = sum2 = sum0 = sum1 = 0;
                {
                    final char[] chars = dynCallSiteDesc.toCharArray();
                    for (iter=0; iter<lArray.length; iter++) {
                        // Builds each key word from two adjacent chars of the call-site name, with
                        // the odd-indexed char in the high 16 bits. The name therefore needs at
                        // least eight chars.
                        lArray[iter] = chars[2*iter+1]<<16 | chars[2*iter];
                    }
                }

                final char[] chars = classData.toCharArray();
                final int magicLen = chars.length;

                for (iter = 0; iter < magicLen; iter++){
                    // Every eight characters the four running sums are mixed through 48 rounds
                    // with the key words. This advances the keystream instead of resetting it.
                    if ((iter % 8) == 0){
                        for(int r=0;r<=47;r++){
                            sum1+=sum0+((sum0<<6)^(sum0>>8))+(lArray[(r%4)]+r);
                            sum0+=sum1+((sum1<<6)^(sum1>>8))+(lArray[(r%4)]+r);
                            sum3+=sum2+((sum2<<6)^(sum2>>8))+(lArray[(r%4)]+r);
                            sum2+=sum3+((sum3<<6)^(sum3>>8))+(lArray[(r%4)]+r);
                        }
                    }
                    // Compound XOR onto a char keeps only the low 16 bits. Positions 0, 2, 4 and 6
                    // use the upper halves of sum0 and sum2, while the others use the low bits of
                    // sum1 and sum3.
                    switch(iter%8){
                        case 0:
                            chars[iter] ^= sum0 >> 16;
                            break;
                        case 1:
                            chars[iter] ^= sum1;
                            break;
                        case 2:
                            chars[iter] ^= sum2 >> 16;
                            break;
                        case 3:
                            chars[iter] ^= sum3;
                            break;
                        case 4:
                            chars[iter] ^= sum0 >> 16;
                            break;
                        case 5:
                            chars[iter] ^= sum1;
                            break;
                        case 6:
                            chars[iter] ^= sum2 >> 16;
                            break;
                        case 7:
                            chars[iter] ^= sum3;
                            break;
                        default:
                            break;
                    }
                }
                Class<?> dynTarget = Class.forName(new String(chars, 2, chars[1]));
                // A selector value of 184 resolves a static method; any other value resolves a
                // virtual method, whose receiver becomes the first parameter.
                switch(chars[0]){
                    case 184:
                        mtype = lookup.findStatic(dynTarget, new String(chars, chars[1]+3, chars[chars[1]+2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1]+chars[chars[1]+2]+3, chars.length-(chars[1]+chars[chars[1]+2]+3)), TwoDigitFieldRule2.class.getClassLoader()));
                        break;
                    default:
                        mtype = lookup.findVirtual(dynTarget, new String(chars, chars[1]+3, chars[chars[1]+2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1]+chars[chars[1]+2]+3, chars.length-(chars[1]+chars[chars[1]+2]+3)), TwoDigitFieldRule2.class.getClassLoader()));
                }
                // Adapts the handle to the call site's declared type, which the callers'
                // invokeExact calls require to match exactly.
                mtype = mtype.asType(methodType0);
            } catch (final Exception e) {
                continue;
            }
            // A ConstantCallSite fixes the target, so each slot is linked at most once.
            return new ConstantCallSite(mtype);
        }
        throw new BootstrapMethodError();
    }
    /**
     * Uses slot 0. Concurrent first calls may each link, but keep stores only the first result, so
     * all callers share one call site or one error.
     */
    private static int getCalendarField(java.lang.Object obj, int field) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "", fieldType(), ""), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // The cast to int together with the (Object, int) arguments must equal fieldType,
            // which site already checked against the target's type.
            return (int)((CallSite) cell.get()).getTarget().invokeExact(obj, field);
        } catch (Throwable ex) {
            // pass rethrows any Throwable from the target unchanged, including checked ones,
            // without wrapping it.
            throw CallSiteCell.pass(ex);
        }
    }
    /**
     * Slot 1 caches the handle used to link slots 0, 2 and 3. A lookup failure is converted to a
     * LinkageError so that get can throw it.
     */
    private static MethodHandle linkHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                final MethodType lookupMT = bootstrapType();
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(TwoDigitFieldRule2.class, "", lookupMT), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }
    private static MethodType fieldType() {
        return MethodType.methodType(int.class, new Class<?>[] {java.lang.Object.class, int.class});
    }
    private static final class CallSiteCell {
        /**
         * The four slots hold the calendar-field site (0), the link handle (1), the tens-append
         * site (2) and the ones-append site (3).
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(4);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns whatever the slot holds after the compare-and-set, so a thread that loses the
         * race uses the winner's cell.
         */
        static CallSiteCell keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new CallSiteCell(value, error));
            return cells.get(n);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] must be the expected MethodType; a result that is not a CallSite, or whose
         * target type differs, is rejected.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                java.lang.Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a handle whose first parameter is a Lookup and that has at least two
         * parameters. The result passes through an identity handle for the class given in args[2].
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)(args[2])).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Returns a LinkageError cause unchanged; otherwise picks the error matching the
         * reflective exception, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked cast to the type variable erases at runtime, so a checked Throwable leaves
         * without a throws clause. The method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
    /**
     * Slot 2 and slot 3 share appendCharType but are linked separately, so each append site has
     * its own cached target or error.
     */
    private static StringBuffer appendTens(java.lang.Object obj, char ch) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (StringBuffer)((CallSite) cell.get()).getTarget().invokeExact(obj, ch);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }
    private static MethodType appendCharType() {
        return MethodType.methodType(StringBuffer.class, new Class<?>[] {java.lang.Object.class, char.class});
    }
    private static StringBuffer appendOnes(java.lang.Object obj, char ch) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (StringBuffer)((CallSite) cell.get()).getTarget().invokeExact(obj, ch);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }
}

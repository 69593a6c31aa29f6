/*
 * Receives chars one at a time and passes each, with one StringBuilder, to methods reached through
 * call sites linked lazily at run time. For each char after the first it invokes the cell 0 site
 * with the builder and ab$n.R's result. It then invokes the cell 2 site with the builder and the
 * char, and returns true. The private bootstrap method builds each site by unpacking a class name,
 * a method name and a descriptor from its last argument and binding the found handle into a
 * ConstantCallSite. CallSiteLinker caches the two sites and the bootstrap handle, or a linkage
 * error, in a static three-slot atomic array.
 */
package gnu.trove.f.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class p
implements gnu.trove.g.q {

    /**
     * Starts true and turns false on the first call, so the ab$n.R call only falls between chars.
     */
    private boolean first;

    /**
     * The builder given to the constructor, passed unchanged as the first argument of both linked
     * calls.
     */
    final StringBuilder builder;

    final o map;

    p(final o charKeySet, final StringBuilder stringBuilder) {
        map = charKeySet;
        this.builder = stringBuilder;
        this.first = true;
    }

    /**
     * Always returns true. For chars 'p', 'q' the linked calls run as 'p'; R, 'q'.
     */
    @Override
    public boolean a(final char i) {
        if (this.first) {
            this.first = false;
        }
        else {
            appendText(this.builder, ab$n.R(""));
        }
        // The second argument stays a char, matching the (Object, char) type of the cell 2 site,
        // as invokeExact needs.
        appendChar(this.builder, i);
        return true;
    }

    // Decodes the encoded call-site descriptor and resolves the target method handle.
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType, final String s2) {
        int n = 0;
        Exception ex = null;
        // n becomes 2 before any work, so continue retry re-tests a false condition and leaves the
        // loop. A caught Exception therefore ends in BootstrapMethodError after one attempt, while
        // Errors are not caught.
        retry: while (n == 0) {
            MethodHandle methodHandle;
            try {
                n = 2;
                int n2 = 0;
                int n3 = 0;
                int n4 = 0;
                int n5 = 0;
                final int[] array = new int[4];
                final char[] charArray = s.toCharArray();
                // The first eight chars of s form four 32-bit key words, with each odd-indexed
                // char in the upper half. A shorter s fails with ArrayIndexOutOfBoundsException,
                // which ends in BootstrapMethodError.
                array[0] = (charArray[1] << 16 | charArray[0]);
                array[1] = (charArray[3] << 16 | charArray[2]);
                array[2] = (charArray[5] << 16 | charArray[4]);
                array[3] = (charArray[7] << 16 | charArray[6]);
                final char[] charArray2 = s2.toCharArray();
                for (int length = charArray2.length, j = 0; j < length; ++j) {
                    if (j % 8 == 0) {
                        // Before each 8-char block, 48 rounds mix n2 to n5 with array[k % 4] plus
                        // k. The four values carry on between blocks.
                        for (int k = 0; k <= 47; ++k) {
                            n3 += n2 + (n2 << 6 ^ n2 >> 8) + (array[k % 4] + k);
                            n2 += n3 + (n3 << 6 ^ n3 >> 8) + (array[k % 4] + k);
                            n5 += n4 + (n4 << 6 ^ n4 >> 8) + (array[k % 4] + k);
                            n4 += n5 + (n5 << 6 ^ n5 >> 8) + (array[k % 4] + k);
                        }
                    }
                    // Positions 0 and 4 use the upper 16 bits of n2, and positions 2 and 6 those
                    // of n4. Positions 1, 5, 3 and 7 use the low bits of n3 and n5. continue moves
                    // to the next j, which has the same effect as break because nothing follows
                    // the switch.
                    switch (j % 8) {
                        case 0: {
                            charArray2[j] = (char)(charArray2[j] ^ n2 >> 16);
                            break;
                        }
                        case 1: {
                            charArray2[j] = (char)(charArray2[j] ^ n3);
                            continue;
                        }
                        case 2: {
                            charArray2[j] = (char)(charArray2[j] ^ n4 >> 16);
                            continue;
                        }
                        case 3: {
                            charArray2[j] = (char)(charArray2[j] ^ n5);
                            continue;
                        }
                        case 4: {
                            charArray2[j] = (char)(charArray2[j] ^ n2 >> 16);
                            continue;
                        }
                        case 5: {
                            charArray2[j] = (char)(charArray2[j] ^ n3);
                            continue;
                        }
                        case 6: {
                            charArray2[j] = (char)(charArray2[j] ^ n4 >> 16);
                            continue;
                        }
                        case 7: {
                            charArray2[j] = (char)(charArray2[j] ^ n5);
                            continue;
                        }
                    }
                }
                // charArray2[1] is the class name length n, and the class name lies in 2..n+1.
                // charArray2[n+2] is the method name length m, the method name follows at n+3, and
                // the descriptor runs from n+m+3 to the end. For n = 6, m = 4 and 25 chars, the
                // descriptor is the 12 chars from 13.
                final Class<?> forName = Class.forName(new String(charArray2, 2, charArray2[1]));
                // A first char of 184 chooses findStatic, and every other value chooses
                // findVirtual.
                switch (charArray2[0]) {
                    case 184: {
                        // Descriptor types are resolved through p's class loader.
                        methodHandle = lookup.findStatic(forName, new String(charArray2, charArray2[1] + 3, charArray2[charArray2[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray2, charArray2[1] + charArray2[charArray2[1] + 2] + 3, charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)), p.class.getClassLoader()));
                        break;
                    }
                    default: {
                        methodHandle = lookup.findVirtual(forName, new String(charArray2, charArray2[1] + 3, charArray2[charArray2[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray2, charArray2[1] + charArray2[charArray2[1] + 2] + 3, charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)), p.class.getClassLoader()));
                        break;
                    }
                }
                // asType fits the handle to methodType. If that is impossible it throws
                // WrongMethodTypeException, which is caught above, and the ConstantCallSite keeps
                // this target for good.
                methodHandle = methodHandle.asType(methodType);
            }
            catch (Exception ex2) {
                ex = ex2;
                continue retry;
            }
            return new ConstantCallSite(methodHandle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 on first use by running the bootstrap handle with p's lookup and
     * appendTextType, then calls it with invokeExact. The argument and result types must stay
     * (Object, Object)StringBuilder.
     */
    private static StringBuilder appendText(final Object o, final Object o2) {
        CallSiteLinker compute = CallSiteLinker.cells.get(0);
        if (compute == null) {
            try {
                compute = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendTextType(), ""), null);
            }
            catch (LinkageError linkageError) {
                // The LinkageError is kept in the cell, so later calls rethrow it rather than
                // linking again.
                compute = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)compute.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t3) {
            throw CallSiteLinker.pass(t3);
        }
    }

    /**
     * Cell 1 caches a handle to a static method of p with bootstrapType's signature. Reflective
     * failures are converted by failure so they can be stored as LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker compute = CallSiteLinker.cells.get(1);
        if (compute == null) {
            try {
                compute = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(p.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException t3) {
                compute = CallSiteLinker.keep(1, null, CallSiteLinker.failure(t3));
            }
            catch (LinkageError linkageError) {
                compute = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)compute.get();
    }

    /**
     * Each counter is pre-incremented once: n2 goes from 0 to slot 1, n3 from 1 to slot 2 and n4
     * from 2 to slot 3, with slot 0 set directly. The four slots get Lookup, String, MethodType
     * and String in that order.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] array = new Class[4];
        int n = 0;
        array[n] = MethodHandles.Lookup.class;
        int n2 = 0;
        array[++n2] = String.class;
        int n3 = 1;
        array[++n3] = MethodType.class;
        int n4 = 2;
        array[++n4] = String.class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Slot 0 is set through n and slot 1 through ++n2, both to Object.
     */
    private static MethodType appendTextType() {
        final Class<?>[] array = new Class[2];
        int n = 0;
        array[n] = Object.class;
        int n2 = 0;
        array[++n2] = Object.class;
        return MethodType.methodType(StringBuilder.class, array);
    }

    /**
     * Uses cell 2 and the appendCharType type, with the same lazy link and cached failure as
     * appendText.
     */
    private static StringBuilder appendChar(final Object o, final char c) {
        CallSiteLinker compute = CallSiteLinker.cells.get(2);
        if (compute == null) {
            try {
                compute = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
            }
            catch (LinkageError linkageError) {
                compute = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)compute.get()).getTarget().invokeExact(o, c);
        }
        catch (Throwable t3) {
            throw CallSiteLinker.pass(t3);
        }
    }

    /**
     * Character.TYPE is the primitive char class, so the site takes (Object, char).
     */
    private static MethodType appendCharType() {
        final Class<?>[] array = new Class[2];
        int n = 0;
        array[n] = Object.class;
        int n2 = 0;
        array[++n2] = Character.TYPE;
        return MethodType.methodType(StringBuilder.class, array);
    }

    private static final class CallSiteLinker
    {
        /**
         * There are three slots: 0 for appendText's site, 1 for the bootstrap handle and 2 for
         * appendChar's site.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<CallSiteLinker>(3);
        }

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores a cell only if the slot is empty, and the read returns whichever
         * cell won. Racing threads therefore all use the same site.
         */
        static CallSiteLinker keep(final int n, final Object o, final LinkageError linkageError) {
            CallSiteLinker.cells.compareAndSet(n, null, new CallSiteLinker(o, linkageError));
            return CallSiteLinker.cells.get(n);
        }

        /**
         * Throws the cached error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * array[2] is the MethodType given to the bootstrap, and the resulting site's target must
         * have exactly that type. Errors are rethrown, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception maps by kind to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, or else to
         * IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
            }
            return linkageError;
        }

        /**
         * The cast to T is erased, so t is rethrown as it is, checked or not. The method never
         * returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}

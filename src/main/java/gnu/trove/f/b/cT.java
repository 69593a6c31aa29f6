/*
 * Feeds each int handed to a(int) into a shared StringBuilder through lazily linked call sites.
 * Every value but the first is preceded by a call through appendSeparator, and each value then
 * goes through appendInt. Each helper links its call site on first use through the bootstrapHandle
 * handle and caches the result, or the LinkageError met while linking, in a cell of
 * CallSiteLinker.cells. Later calls reuse that entry. The bootstrap method decodes the target's
 * class, name and descriptor from an encoded string, resolves the method with the caller's lookup
 * and wraps it in a ConstantCallSite.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.IntSource;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class cT
implements gnu.trove.g.R {
    final IntSource source;
    /**
     * The builder handed to every linked call; the caller that passed it in holds the same
     * instance.
     */
    final StringBuilder builder;
    /**
     * True only until the first a call, so exactly one value, the first, skips the appendSeparator
     * call.
     */
    private boolean first;

    /**
     * Starts with first set, so the opening value gets no preceding appendSeparator call.
     */
    cT(IntSource source, StringBuilder builder) {
        this.source = source;
        this.builder = builder;
        this.first = true;
    }

    @Override
    public boolean a(int value) {
        if (this.first) {
            this.first = false;
        } else {
            cT.appendSeparator(this.builder, bX$dz.y(""));
        }
        cT.appendInt(this.builder, value);
        return true;
    }

    /*
     * Links a call site: the encoded string is decrypted with a key made from the first eight
     * characters of linker and then holds the owner class, the method name and its descriptor.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String linker, MethodType type, String encoded) {
        // status becomes 2 on entering the try, so the loop body runs once. Any Exception from
        // decoding, class lookup or method lookup reaches continue, the loop test then fails, and
        // BootstrapMethodError is thrown.
        int status = 0;
        while (status == 0) {
            MethodHandle handle;
            try {
                status = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                char[] l = linker.toCharArray();
                // Packs the characters pairwise into four 32-bit key words, with the odd index in
                // the high half: k[0] = l[1] << 16 | l[0]. linker must have at least eight
                // characters, or the indexing throws and linking fails.
                int[] k = new int[]{l[1] << 16 | l[0], l[3] << 16 | l[2], l[5] << 16 | l[4], l[7] << 16 | l[6]};
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                // Before each block of eight characters, 48 mixing rounds update h0..h3. The words
                // keep their values from block to block, so each block's stream depends on every
                // block before it.
                for (int i = 0; i < length; ++i) {
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; ++j) {
                            h1 += h0 + ((h0 << 6 ^ h0 >> 8) + (k[j % 4] + j));
                            h0 += h1 + ((h1 << 6 ^ h1 >> 8) + (k[j % 4] + j));
                            h3 += h2 + ((h2 << 6 ^ h2 >> 8) + (k[j % 4] + j));
                            h2 += h3 + ((h3 << 6 ^ h3 >> 8) + (k[j % 4] + j));
                        }
                    }
                    // Positions 0, 2, 4 and 6 use the high 16 bits of h0 or h2, and positions 1,
                    // 3, 5 and 7 use the low 16 bits of h1 or h3 through the char cast. Because
                    // this is XOR, applying the same stream twice restores the input.
                    switch (i % 8) {
                        case 0: {
                            chars[i] = (char)(h0 >> 16 ^ chars[i]);
                            break;
                        }
                        case 1: {
                            chars[i] = (char)(h1 ^ chars[i]);
                            break;
                        }
                        case 2: {
                            chars[i] = (char)(h2 >> 16 ^ chars[i]);
                            break;
                        }
                        case 3: {
                            chars[i] = (char)(h3 ^ chars[i]);
                            break;
                        }
                        case 4: {
                            chars[i] = (char)(h0 >> 16 ^ chars[i]);
                            break;
                        }
                        case 5: {
                            chars[i] = (char)(h1 ^ chars[i]);
                            break;
                        }
                        case 6: {
                            chars[i] = (char)(h2 >> 16 ^ chars[i]);
                            break;
                        }
                        case 7: {
                            chars[i] = (char)(h3 ^ chars[i]);
                        }
                    }
                }
                // Decoded layout: chars[1] is the class-name length n, and chars[2..n+1] is the
                // class name. chars[n+2] is the method-name length m, chars[n+3..n+m+2] is the
                // method name, and the rest is the descriptor. For n = 5 and m = 3, the name
                // starts at 8 and the descriptor at 11.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target;
                // the first decoded character tells a static target from a virtual one
                switch (chars[0]) {
                    case '\u00b8': {
                        // The descriptor is parsed with cT's class loader, so its parameter and
                        // return types must be visible to that loader.
                        target = caller.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cT.class.getClassLoader()));
                        break;
                    }
                    default: {
                        target = caller.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cT.class.getClassLoader()));
                    }
                }
                // asType adapts the found handle to the call-site type; an incompatible type
                // throws here and ends in BootstrapMethodError.
                handle = target.asType(type);
            }
            catch (Exception e) {
                continue;
            }
            // A ConstantCallSite keeps this target for good; it cannot be relinked.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 on first use with type (Object, Object)StringBuilder. Two threads racing here
     * may both run the bootstrap, but keep stores only the first result, and both then use it.
     */
    private static StringBuilder appendSeparator(Object target, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(cT.bootstrapHandle(), MethodHandles.lookup(), "", cT.appendObjectType(), ""), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's static types to equal the site type exactly; the
            // Object parameters and the StringBuilder cast supply (Object, Object)StringBuilder.
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown) {
            // pass rethrows any Throwable without wrapping, so checked exceptions from the target
            // escape unchanged.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 a handle to a static method of cT with bootstrapType. A reflective failure
     * is turned into the matching LinkageError by failure and stored, so every later call throws
     * that same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(cT.class, "", cT.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, clsArr);
    }

    private static MethodType appendObjectType() {
        Class<?>[] clsArr = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, clsArr);
    }

    /**
     * Follows the same scheme as appendSeparator on cell 2, with type (Object, int)StringBuilder,
     * so the int is passed without boxing.
     */
    private static StringBuilder appendInt(Object target, int value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(cT.bootstrapHandle(), MethodHandles.lookup(), "", cT.appendIntType(), ""), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType appendIntType() {
        Class<?>[] clsArr = new Class<?>[]{Object.class, Integer.TYPE};
        return MethodType.methodType(StringBuilder.class, clsArr);
    }

    /**
     * Each cell holds either a linked value or the LinkageError met while linking it. Cell 0
     * serves appendSeparator, cell 1 bootstrapHandle and cell 2 appendInt.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored entry wins and later ones are dropped;
         * the method returns whatever the cell then holds, which may be another thread's entry.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            CallSiteLinker.cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(cell);
        }

        /**
         * Rethrows a stored error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Checks that the bootstrap yields a CallSite whose target type equals the requested type.
         * Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object caller, Object target, Object type, Object args) {
            try {
                Object made = bootstrap.invokeWithArguments(caller, target, type, args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or without Lookup first. The result
         * then passes through identity on the class given as type, which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object caller, Object target, Object type, Object args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)type).invoke(bootstrap.invokeWithArguments(caller, target, type, args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise, IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, and any other
         * exception maps to IncompatibleClassChangeError, keeping the message and the cause.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                t = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(ex.getMessage());
            }
            t.initCause(ex.getCause() == null ? ex : ex.getCause());
            return t;
        }

        /**
         * The cast to T is erased, so the original Throwable is thrown as it is; the declared
         * RuntimeException return lets callers write throw pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T)ex;
        }
    }
}

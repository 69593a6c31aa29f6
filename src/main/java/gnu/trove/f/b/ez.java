/*
 * Copies float-keyed entries into a target object: a(float, Object) is called once per key and
 * value and forwards both to the target through a lazily linked call site. The call site is
 * produced by a bootstrap handle found by lookup in this class, and both are cached in
 * FloatCallSiteLinkage.cells, together with any linkage failure, which is then rethrown on every
 * call. resolveCallSite turns an encoded payload into a class, member name and descriptor, and
 * binds the resolved method as a ConstantCallSite.
 */
package gnu.trove.f.b;

import gnu.trove.g.H;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ez implements H {
    final ey target;

    ez(final ey target) {
        this.target = target;
    }

    @Override
    public boolean a(final float key, final Object value) {
        // The store call's return value is ignored; the callback returns true on every call.
        storeFloatEntry(this.target, key, value);
        return true;
    }

    // Decodes the target class, member name and descriptor from the payload and binds them as a constant call site.
    private static Object resolveCallSite(final MethodHandles.Lookup caller, final String decodeKeyText, final MethodType callSite, final String payloadText) {
        // Only one pass runs, because ready becomes true before anything can throw; after a caught
        // exception, continue exits the loop into the BootstrapMethodError.
        boolean ready = false;
        Exception failure = null;
        while (!ready) {
            MethodHandle resolved = null;
            try {
                ready = true;
                final int[] decodeKey = new int[4];
                int blockLimit = 0;
                int stateA = 0;
                int stateB = 0;
                int stateC = 0;
                final char[] decodeKeyChars = decodeKeyText.toCharArray();
                // Each key word packs two key chars, the odd-indexed char high and the
                // even-indexed char low, so the key text must have at least eight chars or the
                // decode throws.
                decodeKey[0] = (decodeKeyChars[1] << 16 | decodeKeyChars[0]);
                decodeKey[1] = (decodeKeyChars[3] << 16 | decodeKeyChars[2]);
                decodeKey[2] = (decodeKeyChars[5] << 16 | decodeKeyChars[4]);
                decodeKey[3] = (decodeKeyChars[7] << 16 | decodeKeyChars[6]);
                final char[] payload = payloadText.toCharArray();
                final int textLength = payload.length;
                for (int index = 0; index < textLength; ++index) {
                    // At every eighth payload char, the four state words run 48 further rounds and
                    // are never reset, so later blocks depend on all earlier mixing.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            stateA += (blockLimit + (blockLimit << 6 ^ blockLimit >> 8) + (decodeKey[round % 4] + round));
                            blockLimit += (stateA + (stateA << 6 ^ stateA >> 8) + (decodeKey[round % 4] + round));
                            stateC += (stateB + (stateB << 6 ^ stateB >> 8) + (decodeKey[round % 4] + round));
                            stateB += (stateC + (stateC << 6 ^ stateC >> 8) + (decodeKey[round % 4] + round));
                        }
                    }
                    // Within each block of eight, positions 0 and 4 use the high half of
                    // blockLimit, 1 and 5 the low half of stateA, 2 and 6 the high half of stateB,
                    // and 3 and 7 the low half of stateC.
                    switch (index % 8) {
                        case 0: {
                            payload[index] = (char)(blockLimit >> 16 ^ payload[index]);
                            break;
                        }
                        case 1: {
                            payload[index] = (char)(stateA ^ payload[index]);
                            break;
                        }
                        case 2: {
                            payload[index] = (char)(stateB >> 16 ^ payload[index]);
                            break;
                        }
                        case 3: {
                            payload[index] = (char)(stateC ^ payload[index]);
                            break;
                        }
                        case 4: {
                            payload[index] = (char)(blockLimit >> 16 ^ payload[index]);
                            break;
                        }
                        case 5: {
                            payload[index] = (char)(stateA ^ payload[index]);
                            break;
                        }
                        case 6: {
                            payload[index] = (char)(stateB >> 16 ^ payload[index]);
                            break;
                        }
                        case 7: {
                            payload[index] = (char)(stateC ^ payload[index]);
                            break;
                        }
                    }
                }
                // payload[1] gives the class-name length, starting at index 2. The member-name
                // length follows the class name, then the name, and the remaining chars form the
                // descriptor, which is parsed with this class's loader.
                final Class<?> owner = Class.forName(new String(payload, 2, payload[1]));
                // A tag of 184 in payload[0] means a static method; any other value is looked up
                // as virtual.
                switch (payload[0]) {
                    default: {
                        resolved = caller.findVirtual(owner, new String(payload, payload[1] + 3, payload[payload[1] + 2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3, payload.length - (payload[1] + payload[payload[1] + 2] + 3)), ez.class.getClassLoader()));
                        break;
                    }
                    case 184: {
                        resolved = caller.findStatic(owner, new String(payload, payload[1] + 3, payload[payload[1] + 2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3, payload.length - (payload[1] + payload[payload[1] + 2] + 3)), ez.class.getClassLoader()));
                        break;
                    }
                }
                // asType makes the handle match the call-site type; an inconvertible type throws
                // and is reported through the BootstrapMethodError.
                resolved = resolved.asType(callSite);
            }
            catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(resolved);
        }
        final Exception captured = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 caches the store call site, linked on first use with empty strings and the (Object,
     * float, Object)Object type.
     */
    private static Object storeFloatEntry(final Object localTarget, final float localKey, final Object localValue) {
        FloatCallSiteLinkage result = FloatCallSiteLinkage.cells.get(0);
        if (result == null) {
            try {
                result = FloatCallSiteLinkage.keep(0, FloatCallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", storeType(), ""), null);
            }
            catch (LinkageError failure) {
                result = FloatCallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact requires the static argument types Object, float and Object, matching
            // the linked target type exactly.
            return ((CallSite)result.get()).getTarget().invokeExact(localTarget, localKey, localValue);
        }
        catch (Throwable caught) {
            // Any throwable from the target, checked or not, propagates unchanged through pass.
            throw FloatCallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 1 caches the static bootstrap handle of this class with the resolver type, or the
     * LinkageError its lookup produced.
     */
    private static MethodHandle bootstrapHandle() {
        FloatCallSiteLinkage result = FloatCallSiteLinkage.cells.get(1);
        if (result == null) {
            try {
                result = FloatCallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ez.class, "", resolverType()), null);
            }
            catch (ReflectiveOperationException failure) {
                result = FloatCallSiteLinkage.keep(1, null, FloatCallSiteLinkage.failure(failure));
            }
            catch (LinkageError failure2) {
                result = FloatCallSiteLinkage.keep(1, null, failure2);
            }
        }
        return (MethodHandle)result.get();
    }

    private static MethodType resolverType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType storeType() {
        final Class<?>[] parameters = { Object.class, Float.TYPE, Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Caches one value or error per index, so linking runs at most once per cell and a failure
     * sticks.
     */
    private static final class FloatCallSiteLinkage
    {
        static final AtomicReferenceArray<FloatCallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        FloatCallSiteLinkage(final Object value, final LinkageError failure) {
            this.value = value;
            this.error = failure;
        }

        /**
         * Only the first compareAndSet fills a cell; racing callers all read back the same stored
         * entry.
         */
        static FloatCallSiteLinkage keep(final int fieldIndex, final Object value, final LinkageError failure) {
            FloatCallSiteLinkage.cells.compareAndSet(fieldIndex, null, new FloatCallSiteLinkage(value, failure));
            return FloatCallSiteLinkage.cells.get(fieldIndex);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Fails with ClassCastException if the bootstrap does not return a CallSite, and with
         * WrongMethodTypeException if the target type differs from arguments[2]; both are wrapped
         * in a BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error boundary) {
                throw boundary;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then
         * converts its result through an identity handle of the class given in arguments[2].
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error boundary) {
                throw boundary;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: an existing LinkageError cause is
         * returned as is, and otherwise the most specific matching Error is built, with the
         * original cause attached.
         */
        static LinkageError failure(final ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError)source.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                failure = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(source.getMessage());
            }
            failure.initCause((source.getCause() == null) ? source : source.getCause());
            return failure;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
            throw (T) failure;
        }

        static {
            // Two cells: the store call site and the bootstrap handle.
            cells = new AtomicReferenceArray<FloatCallSiteLinkage>(2);
        }
    }
}

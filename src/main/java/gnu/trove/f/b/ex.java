/*
 * Appends long values to a shared StringBuilder, with a separator before every value except the
 * first. a(long) is the per-value callback; it never calls StringBuilder directly but goes through
 * the private appendSeparator and appendLong helpers. Each helper links a CallSite on first use,
 * through a bootstrap handle that is also looked up lazily, and caches it in
 * CallSiteLinkage.cells. A linkage failure is cached the same way and rethrown on every later
 * call. resolveCallSite decodes an encoded payload naming a class, a member and a descriptor, and
 * returns a ConstantCallSite bound to that member.
 */
package gnu.trove.f.b;

import gnu.trove.g.aa;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ex implements aa {
    final StringBuilder builder;
    final ew owner;
    /**
     * True only until the first value is appended; it decides whether a separator goes before the
     * value.
     */
    private boolean started;

    ex(final ew owner, final StringBuilder builder) {
        this.owner = owner;
        this.builder = builder;
        this.started = true;
    }

    @Override
    public boolean a(final long value) {
        // The first call clears the flag and skips the separator, so values 3 then 7 leave the
        // builder holding 3, the separator, then 7, with nothing in front of 3.
        if (this.started) {
            this.started = false;
        }
        else {
            // The separator text comes from a helper call made on every append after the first.
            appendSeparator(this.builder, bX$dz.y(""));
        }
        appendLong(this.builder, value);
        // Returns true on every call, whatever value was appended.
        return true;
    }

    // Decodes the target class, member name and descriptor from the payload and binds them as a constant call site.
    private static Object resolveCallSite(final MethodHandles.Lookup caller, final String decodeKeyText, final MethodType callSite, final String payloadText) {
        // The body runs once: ready is set true before any step that can throw, so a caught
        // exception makes continue leave the loop and fall through to the BootstrapMethodError
        // below.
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
                // Each key word packs two key chars, the odd-indexed one in the high 16 bits and
                // the even-indexed one in the low 16 bits; for example, chars 0x0001 and 0x0002
                // give 0x00020001. The key text needs at least eight chars; a shorter one throws
                // and ends in the BootstrapMethodError.
                decodeKey[0] = (decodeKeyChars[1] << 16 | decodeKeyChars[0]);
                decodeKey[1] = (decodeKeyChars[3] << 16 | decodeKeyChars[2]);
                decodeKey[2] = (decodeKeyChars[5] << 16 | decodeKeyChars[4]);
                decodeKey[3] = (decodeKeyChars[7] << 16 | decodeKeyChars[6]);
                final char[] payload = payloadText.toCharArray();
                final int textLength = payload.length;
                for (int index = 0; index < textLength; ++index) {
                    // At every eighth char, 48 more mixing rounds advance the four state words.
                    // They are never reset, so each block of eight chars uses a keystream that
                    // depends on every earlier round.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            stateA += (blockLimit + (blockLimit << 6 ^ blockLimit >> 8) + (decodeKey[round % 4] + round));
                            blockLimit += (stateA + (stateA << 6 ^ stateA >> 8) + (decodeKey[round % 4] + round));
                            stateC += (stateB + (stateB << 6 ^ stateB >> 8) + (decodeKey[round % 4] + round));
                            stateB += (stateC + (stateC << 6 ^ stateC >> 8) + (decodeKey[round % 4] + round));
                        }
                    }
                    // Positions 0 and 4 of each block XOR with the high half of blockLimit, 1 and
                    // 5 with the low half of stateA, 2 and 6 with the high half of stateB, and 3
                    // and 7 with the low half of stateC; the char cast keeps only the low 16 bits.
                    // Index 9, for instance, gives 9 % 8 = 1 and uses stateA with no refresh.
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
                // Decoded layout: payload[0] is a kind tag, payload[1] the class-name length, and
                // the class name starts at index 2. Next come the member-name length and the
                // member name, and the method descriptor fills the rest. With a class name of
                // length 4 and a member name of length 3, the name length sits at 6, the name at 7
                // to 9, and the descriptor starts at 10.
                final Class<?> owner = Class.forName(new String(payload, 2, payload[1]));
                // Tag 184 selects a static lookup; every other tag value resolves a virtual
                // method.
                switch (payload[0]) {
                    default: {
                        resolved = caller.findVirtual(owner, new String(payload, payload[1] + 3, payload[payload[1] + 2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3, payload.length - (payload[1] + payload[payload[1] + 2] + 3)), ex.class.getClassLoader()));
                        break;
                    }
                    case 184: {
                        resolved = caller.findStatic(owner, new String(payload, payload[1] + 3, payload[payload[1] + 2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3, payload.length - (payload[1] + payload[payload[1] + 2] + 3)), ex.class.getClassLoader()));
                        break;
                    }
                }
                // Adapts the found handle to the requested call-site type; an inconvertible type
                // throws and ends in the BootstrapMethodError.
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
     * Returns whatever the cached call site's target returns for the builder and separator
     * arguments. Cell 0 holds that site, linked on the first call.
     */
    private static StringBuilder appendSeparator(final Object localBuilder, final Object localSeparator) {
        CallSiteLinkage result = CallSiteLinkage.cells.get(0);
        if (result == null) {
            try {
                // Links with empty name and extra-argument strings and the (Object,
                // Object)StringBuilder type; site() rejects a result whose target type differs.
                result = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
            }
            catch (LinkageError failure) {
                // A linkage error is stored in the cell, so every later call rethrows it instead
                // of linking again.
                result = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the call's static types to match the target type exactly, which is
            // why the parameters are declared as Object and the result is cast to StringBuilder.
            return (StringBuilder)((CallSite)result.get()).getTarget().invokeExact(localBuilder, localSeparator);
        }
        catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Looks up, once, a static method of this class that has the four-argument resolver type, and
     * caches the handle or the failure in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage result = CallSiteLinkage.cells.get(1);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ex.class, "", resolverType()), null);
            }
            catch (ReflectiveOperationException failure) {
                // Reflective lookup exceptions are turned into the matching LinkageError before
                // caching, so get() can rethrow them unchecked.
                result = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            }
            catch (LinkageError failure2) {
                result = CallSiteLinkage.keep(1, null, failure2);
            }
        }
        return (MethodHandle)result.get();
    }

    private static MethodType resolverType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType appendObjectType() {
        final Class<?>[] parameters = { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Same lazy-link pattern as appendSeparator, using cell 2 and a target typed (Object,
     * long)StringBuilder.
     */
    private static StringBuilder appendLong(final Object localBuilder, final long localShard) {
        CallSiteLinkage result = CallSiteLinkage.cells.get(2);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendLongType(), ""), null);
            }
            catch (LinkageError failure) {
                result = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (StringBuilder)((CallSite)result.get()).getTarget().invokeExact(localBuilder, localShard);
        }
        catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static MethodType appendLongType() {
        final Class<?>[] parameters = { Object.class, Long.TYPE };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Holds one lazily computed value or its LinkageError per cell index, so linking is attempted
     * once per index.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError failure) {
            this.value = value;
            this.error = failure;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; a thread that loses the race reads
         * back the winner's entry, so every thread sees the same site or the same error.
         */
        static CallSiteLinkage keep(final int fieldIndex, final Object value, final LinkageError failure) {
            CallSiteLinkage.cells.compareAndSet(fieldIndex, null, new CallSiteLinkage(value, failure));
            return CallSiteLinkage.cells.get(fieldIndex);
        }

        /**
         * Returns the stored value, or throws the stored error every time it is called.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with the given arguments; arguments[2] must be the requested
         * MethodType, which the returned site's target type has to equal exactly.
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
                // Errors pass through unchanged, while any other throwable is wrapped in a
                // BootstrapMethodError.
                throw boundary;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, then passes its result through an identity handle of the class in
         * arguments[2].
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
         * Reuses a LinkageError cause when there is one. Otherwise it maps access, missing-method
         * and missing-field exceptions to their Error counterparts, with
         * IncompatibleClassChangeError as the fallback.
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
            // The new error's cause is the source's own cause if present, else the source itself.
            failure.initCause((source.getCause() == null) ? source : source.getCause());
            return failure;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
            // The cast is erased, so the original throwable propagates as is; the RuntimeException
            // return type only lets callers write throw pass(x).
            throw (T) failure;
        }

        static {
            // One cell each for the separator site, the bootstrap handle and the long-append site.
            cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        }
    }
}

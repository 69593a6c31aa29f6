/*
 * Parses a pair of readers by passing them, with the enabled flag, to a target method that is
 * found at run time through method handles rather than called directly. On the first parse,
 * invokeParse gets a handle to the static bootstrap method from parseHandle, runs it through
 * CallSiteCell.site to build a constant call site of type (Object, Object, boolean) to LineDiff,
 * and caches that site. Later parses reuse the cached site. The bootstrap decodes a character
 * string, keyed by the call-site name, into an owner class, a member name and a descriptor, then
 * looks that member up. The only shared state is the static two-slot cells array, and each slot is
 * set at most once.
 */
package com.app.model.process;

import com.app.model.LineDiff;

import java.io.Reader;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Reader pair parser that delegates to a dynamically linked implementation.
 */
public class ReaderPairParser extends ParserBase implements Serializable {

    /**
     * Defaults to true and is passed unchanged as the third argument of every parse call.
     */
    private boolean enabled = true;

    static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     * @param stream1 first data source
     * @param stream2 second data source
     * @return instance of {@link LineDiff} containing the relation between the two sources
     */
    @Override
    public LineDiff parse(Reader stream1, Reader stream2) {
        // The readers are passed as Object to match the call-site type from parseType. Failures
        // from the target are rethrown unchecked through CallSiteCell.pass, so no IOException is
        // declared here.
        return invokeParse(stream1, stream2, enabled);
    }

    /**
     * retrieves the status of the parser
     * @return enabled flag
     *
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * sets the status of the parser
     * @param enabled new enabled flag
     */
    public void setEnabled(boolean enabled) {
        // The flag is read each time parse runs, so a change affects only later parse calls.
        this.enabled = enabled;
    }private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String encoded) {
    // done is set to 2 at the start of the attempt, so the loop runs once. It ends through the
    // break on success, or after an exception because done is no longer 0.
    int done = 0;

    Object result = null;
    Throwable failure = null;

    while (done == 0) {
        try {
            done = 2;

            // The four mixing states start at zero on every call, so the same name and encoded
            // string always decode to the same characters.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;

            // the first eight characters of the call-site name form the key
            int[] key = new int[4];

            // Indexes 0 to 7 are read, so the name needs at least eight characters. A shorter name
            // throws inside the try and the call ends in BootstrapMethodError.
            char[] nameChars = name.toCharArray();
            // Each key word packs two chars, the odd-index char in the high 16 bits and the
            // even-index char in the low 16. For example, 'a' (0x61) at index 0 and 'b' (0x62) at
            // index 1 give key[0] = 0x00620061.
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];

            char[] data = encoded.toCharArray();

            // decode the packed owner, member name and descriptor in place
            for (int index = 0, length = data.length; index < length; index++) {
                // At the start of each block of eight characters the states advance by 48 rounds,
                // so each block gets new keystream while the states carry over from the block
                // before.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // Each round adds key word round % 4 plus the round number. int arithmetic
                        // wraps on overflow, so the results stay deterministic.
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                    }
                }

                // Each character is XORed with 16 bits of one state. Positions 0 and 4 use the
                // high half of state0 and positions 2 and 6 the high half of state2. Positions 1,
                // 5 and 3, 7 use the low half of state1 and state3, kept by the char cast.
                switch (index % 8) {
                    case 0:
                        data[index] = (char) (state0 >> 16 ^ data[index]);
                        break;
                    case 1:
                        data[index] = (char) (state1 ^ data[index]);
                        break;
                    case 2:
                        data[index] = (char) (state2 >> 16 ^ data[index]);
                        break;
                    case 3:
                        data[index] = (char) (state3 ^ data[index]);
                        break;
                    case 4:
                        data[index] = (char) (state0 >> 16 ^ data[index]);
                        break;
                    case 5:
                        data[index] = (char) (state1 ^ data[index]);
                        break;
                    case 6:
                        data[index] = (char) (state2 >> 16 ^ data[index]);
                        break;
                    case 7:
                        data[index] = (char) (state3 ^ data[index]);
                        break;
                }
            }
            // layout: kind, owner length, owner, member name length, member name, descriptor
            Class owner = Class.forName(new String(data, 2, (int) data[1]));
            MethodHandle target;

            // Kind 184 selects a static lookup. Any other kind is looked up as a virtual method,
            // whose handle takes the receiver as an extra first parameter.
            switch (data[0]) {
                case 184:
                    // The member name starts after its length char at data[1] + 2, and the
                    // descriptor runs from there to the end. For example, with owner length 5 and
                    // name length 3, the name takes indexes 8 to 10 and the descriptor starts at
                    // 11.
                    target = lookup.findStatic(owner, new String(data, (int) data[1] + 3, (int) data[(int) data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, (int) data[1] + (int) data[(int) data[1] + 2] + 3, data.length - ((int) data[1] + (int) data[(int) data[1] + 2] + 3)), ReaderPairParser.class.getClassLoader()));
                    break;
                default:
                    target = lookup.findVirtual(owner, new String(data, (int) data[1] + 3, (int) data[(int) data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, (int) data[1] + (int) data[(int) data[1] + 2] + 3, data.length - ((int) data[1] + (int) data[(int) data[1] + 2] + 3)), ReaderPairParser.class.getClassLoader()));
            }

            // asType adapts the found handle to the requested call-site type. A type it cannot
            // adapt throws WrongMethodTypeException, which is caught below.
            result = new java.lang.invoke.ConstantCallSite(target.asType(type));
            break;
        } catch (Exception caught) {
            failure = caught;
        }
    }
    // Any failure leaves result null and surfaces as a BootstrapMethodError.
    if ((result == null)) {
        Throwable cause = failure;
        throw new java.lang.BootstrapMethodError();
    }

    return result;

}

    private static LineDiff invokeParse(Object first, Object second, boolean flag) {
        java.lang.invoke.CallSite callSite;

        // Slot 0 caches the linked call site. If two threads race here, both may run the
        // bootstrap, but keep stores only the first cell and both use it.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {

            Object handle;
            Object lookup;
            try {
                handle = parseHandle();
                lookup = java.lang.invoke.MethodHandles.lookup();

                // The arguments follow the bootstrap signature: lookup, name, requested type,
                // encoded string. site accepts the result only if its target type equals the type
                // from parseType.
                cell = CallSiteCell.keep(0, CallSiteCell.site((MethodHandle) handle, lookup, "", parseType(), ""), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later parse rethrows the same
                // error without retrying.
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            callSite = (java.lang.invoke.CallSite) ((CallSiteCell) cell).get();
            // invokeExact needs the static types at this call, (Object, Object, boolean) returning
            // LineDiff, to match the site type exactly. That is why the readers are passed as
            // Object and the result is cast.
            return (LineDiff) callSite.getTarget().invokeExact(first, second, flag);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable, checked ones included, without wrapping it.
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle parseHandle() {
        // Slot 1 caches the handle to the bootstrap method, looked up in this class with the type
        // from bootstrapType.
        CallSiteCell cell = CallSiteCell.cells.get(1);

        if (cell == null) {

            MethodHandles.Lookup lookup = MethodHandles.lookup();

            try {
                cell = CallSiteCell.keep(1, lookup.findStatic(ReaderPairParser.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError so it can
                // be cached and rethrown like the others.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }

        }

        return (MethodHandle) ((CallSiteCell) cell).get();
    }private static java.lang.invoke.MethodType bootstrapType() {

    // These match the bootstrap's parameters: lookup, call-site name, requested type and encoded
    // string, with Object as the return type.
    Class[] parameters = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class};

    return MethodType.methodType(Object.class, parameters);
}

    private static MethodType parseType() {

        Class[] parameters = new Class[]{Object.class, Object.class, boolean.class};
        return MethodType.methodType(LineDiff.class, parameters);
    }private static final class CallSiteCell {

    /**
     * Slot 0 holds the parse call site and slot 1 the bootstrap handle. compareAndSet in keep
     * fills each slot only while it is still null.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);

    final Object value;

    /**
     * When this is set, get throws it instead of returning value.
     */
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static CallSiteCell keep(int index, Object value, LinkageError error) {

        CallSiteCell created = new CallSiteCell(value, error);

        // Only the first cell stored for an index is kept. A later call gets back the existing
        // cell and its own is discarded.
        cells.compareAndSet(index, null, created);

        return cells.get(index);
    }

    Object get() {
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * Runs the bootstrap and accepts the result only if it is a CallSite whose target type equals
     * arguments[2]. Errors pass through unchanged. Other throwables, including the mismatch and
     * cast exceptions thrown here, are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
        Object made;
        try {
            made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof java.lang.invoke.CallSite) {

                java.lang.invoke.WrongMethodTypeException mismatch;
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
                    mismatch = new java.lang.invoke.WrongMethodTypeException();
                    throw mismatch;
                }

            } else {
                ClassCastException notCallSite;
                notCallSite = new ClassCastException();
                throw notCallSite;
            }
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new java.lang.BootstrapMethodError(thrown);
        }
        return made;
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
            // The bootstrap must take at least two parameters, with a Lookup first. Its result is
            // passed through an identity handle of type arguments[2], which converts the value to
            // that type or throws.
            if ((!(bootstrap.type().parameterCount() < 2) && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) {

                MethodHandle identity = java.lang.invoke.MethodHandles.identity((Class) arguments[2]);

                Object value = bootstrap.invokeWithArguments(arguments);
                return identity.invoke(value);
            }

            java.lang.BootstrapMethodError invalid;

            invalid = new java.lang.BootstrapMethodError();
            throw invalid;
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new java.lang.BootstrapMethodError(thrown);
        }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException become the matching errors, and anything else
     * becomes an IncompatibleClassChangeError. The cause is set to the exception's own cause, or
     * to the exception when it has none.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
        LinkageError result;
        if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
        }
        IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());


        if (thrown instanceof java.lang.IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
        }
        if (thrown instanceof java.lang.NoSuchMethodException) {
            error = new java.lang.NoSuchMethodError(thrown.getMessage());
        }
        if (thrown instanceof java.lang.NoSuchFieldException) {
            error = new java.lang.NoSuchFieldError(thrown.getMessage());
        }
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

        result = (LinkageError) error;
        return result;
    }

    /**
     * The unchecked cast to the inferred T lets a checked Throwable be thrown without being
     * declared. The RuntimeException return type lets callers write throw pass(...), although the
     * method never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
}

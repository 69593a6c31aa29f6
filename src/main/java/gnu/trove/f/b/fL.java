/*
 * Writes each float it receives into a shared StringBuilder and puts a separator before every
 * value except the first, so a series of calls builds one delimited list. The appends do not call
 * StringBuilder directly. Each append helper takes a slot in CallSiteLinkage, links a call site
 * through a bootstrap method of this class the first time, and then invokes that site's target
 * exactly. Bh does the linking: it rebuilds an owner class, a member name and a descriptor from a
 * keyed string and wraps the resolved handle in a constant call site.
 */
package gnu.trove.f.b;

import gnu.trove.g.I;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class fL
implements I
{
    /**
     * Output buffer that receives every separator and value; it is the builder passed to the
     * constructor.
     */
    final StringBuilder a;
    final fK b;
    /**
     * True until the first value has been written; it decides whether a separator goes before the
     * value.
     */
    private boolean c;

    fL( fK owner , StringBuilder builder )
    {
        this.b = owner;
        this.a = builder;
        // Starting with the flag set means the first call to a writes no leading separator.
        this.c = true;
    }

    /**
     * For calls with v1, v2 and v3 the builder gets v1, then separator and v2, then separator and
     * v3; the separator text comes from bX$dz.y. The method always returns true.
     */
    @Override
    public boolean a( float value )
    {
        if (this.c) {
            this.c = false;
        }
        else fL.appendSeparator(this.a, bX$dz.y(""));
        fL.appendFloatValue(this.a, value);
        return true;
    }

    /**
     * Bootstrap for the call sites: decodes its last argument with a key taken from the call-site
     * name, reads a class, a member name and a descriptor from the result, and returns a
     * ConstantCallSite whose target is that member adapted to the requested type.
     */
    private static Object Bh(MethodHandles.Lookup callerClass, String invokedName, MethodType invocationType, String bytecode) {
        // The loop body runs only once. attempted is set before any work, so a caught exception
        // ends the loop and a BootstrapMethodError with no cause is thrown.
        boolean attempted = false;
        Exception failure = null;

        while (!attempted)
        {
            MethodHandle target;
            try
            {
                attempted = true;
                // The four state words are never reset, so the keystream for each block of eight
                // chars depends on all the mixing done for earlier blocks.
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                // The call-site name supplies the key that decodes the packed member reference
                int[] key = new int[4];
                // invokedName needs at least eight chars; a shorter name throws
                // ArrayIndexOutOfBoundsException, which is caught below. Each key word packs two
                // chars, with the higher index in the upper 16 bits.
                char[] keyChars = invokedName.toCharArray();
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] data = bytecode.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // At the start of each eight-char block, 48 rounds mix the key into the
                    // states, cycling through key words 0 to 3 and adding the round number.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Even positions use the upper 16 bits of a state, and odd positions use the
                    // lower 16 bits kept by the char cast. For example, index 9 is case 1 and is
                    // XORed with the low half of state1 as mixed at index 8.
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
                    default:
                        break;
                    }
                }
                // Decoded layout: data[1] is the class-name length n, the name fills indexes 2 to
                // n+1, data[n+2] is the member-name length m, the name starts at n+3, and the
                // descriptor runs to the end. With n = 5 and m = 3, these are 2–6, 8–10 and 11
                // onward.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle handle;
                // 0xb8 is the invokestatic opcode
                switch (data[0]) {
                case '\u00b8':
                    handle = callerClass.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), fL.class.getClassLoader()));
                    break;
                // Any other first char resolves a virtual method, and its handle takes the
                // receiver as its first parameter.
                default:
                    handle = callerClass.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), fL.class.getClassLoader()));
                    break;
                }
                // asType fits the handle to the call-site type, for example by casting the Object
                // receiver of an (Object, Object)StringBuilder site. A mismatch throws
                // WrongMethodTypeException, which the catch below handles.
                target = handle.asType(invocationType);
            }
            catch (Exception thrown)
            {
                failure = thrown;
                continue;
            }
            return new ConstantCallSite(target);
        }

        throw new BootstrapMethodError();
    }

    /**
     * Appends the separator through slot 0. The first caller links the site; later callers reuse
     * the stored site or get the stored LinkageError.
     */
    private static StringBuilder appendSeparator(Object receiver, Object separator)
    {
        Object linked = CallSiteLinkage.cells.get(0);
        if (linked == null)
            try {
                linked = 
                    CallSiteLinkage.keep(0, 
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        try
        {
            // invokeExact needs static types that match appendObjectType exactly, which is why the
            // parameters are typed Object and the result is cast to StringBuilder.
            return (StringBuilder)((CallSite)((CallSiteLinkage)linked).get()).getTarget().invokeExact(receiver, separator);
        }
        catch (Throwable thrown)
        {
            // pass rethrows any Throwable, checked or not, without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves a static method of this class with the bootstrapType shape and caches it in slot 1.
     * A reflective failure becomes the matching LinkageError, which is stored and rethrown on
     * every later call.
     */
    private static MethodHandle bootstrapHandle()
    {
        Object linked = CallSiteLinkage.cells.get(1);
        if (linked == null)
            try {
                linked = 
                    CallSiteLinkage.keep(1, 
                    MethodHandles.lookup().findStatic(fL.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException thrown) {
                linked = 
                    CallSiteLinkage.keep(1, 
                    null, CallSiteLinkage.failure(thrown));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        return (MethodHandle)((CallSiteLinkage)linked).get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType appendObjectType() {
        Class[] parameters = { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Uses the same linking as appendSeparator but on slot 2 with an (Object, float) type, so the
     * float passes unboxed.
     */
    private static StringBuilder appendFloatValue(Object receiver, float value) {
        Object linked = CallSiteLinkage.cells.get(2);
        if (linked == null)
            try {
                linked = 
                    CallSiteLinkage.keep(2, 
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendFloatType(), ""), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        try
        {
            return (StringBuilder)((CallSite)((CallSiteLinkage)linked).get()).getTarget().invokeExact(receiver, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType appendFloatType()
    {
        Class[] parameters = { Object.class, Float.TYPE };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on every use
    private static final class CallSiteLinkage
    {
        /**
         * Slot 0 holds the separator site, slot 1 the bootstrap handle and slot 2 the float site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) { this.value = value;
            this.error = error; } 
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot. The method then returns whatever the slot
            // holds, so racing threads all get the first entry stored.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(cell);
        }

        Object get()
        {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through unchanged; any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            Object made = null;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
         * casts the result through an identity handle for the Class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try {
                if ((bootstrap.type().parameterCount() < 2) || 
                    (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their
         * matching errors and anything else to IncompatibleClassChangeError. A LinkageError cause
         * is returned as it is; otherwise the cause is kept, or the exception itself when there is
         * no cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            if ((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if ((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if ((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? 
                    thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so checked throwables escape without a throws clause. The
         * method never returns; its return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }
}

/*
 * Implements a byte iterator over an fc owner: it reads values from the owner's array v, and it
 * removes entries through four dynamic call sites that are linked on first use. remove() first
 * compares the stored b with the result of the count site for a, and throws
 * ConcurrentModificationException if they differ. It then calls the begin-remove site and the
 * remove-at site for index c, and always calls the busy site with false before b is decremented.
 * Each site is built by a static bootstrap method. The bootstrap deciphers its string argument
 * into a class, a member name and a descriptor, looks that member up and wraps it in a
 * ConstantCallSite. Linked sites, the bootstrap handle and any LinkageError are cached per slot in
 * CallSiteLinkage.cells, so later calls reuse the same site or rethrow the same error.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Passes the map to J and also keeps the fc that values are read from; a() returns the same value
 * as next().
 */
class fg extends gnu.trove.c.a.J implements gnu.trove.d.g, gnu.trove.iterator.TByteIterator {

    /**
     * Set once in the constructor; supplies the array v that a() reads and is the target passed to
     * the remove-at site.
     */
    final fc owner;

    fg(fc owner, gnu.trove.c.a.ab map ) {
        super( map );
        this.owner = owner;
    }

    @Override
    public byte next() {
        // Delegates to a(), so both entry points share one read path.
        return a();
    }

    @Override
    public byte a() {
        // Calls the inherited b() before the array read; if b() throws, no value is read or
        // returned.
        b();
        return owner.v[ c ];
    }

    @Override
    public void remove() {
        // Compares b with the count site's result for a; any difference throws before any change
        // is made.
        if (b != currentCount(a)) {
            throw new ConcurrentModificationException();
        }
        try
        {
            // The begin-remove call sits inside the try, so the finally block clears the busy
            // state even if beginRemove or removeAt throws.
            beginRemove(a);

            // Removes slot c of owner through the site in cell 3.
            removeAt(owner, c );
        }
        finally {
            // Runs whether or not removal succeeded, passing false to the busy site for a.
            setBusy(a, false);
        }
        // Reached only when the try block finished normally; an exception skips this line and
        // leaves b unchanged.
        b--;
    }

    /**
     * Bootstrap for every call site in this class. It deciphers encodingString with a key taken
     * from invokedName and reads a class name, a member name and a descriptor from the result. It
     * then finds a static or virtual handle, adapts it to invokedType and returns it in a
     * ConstantCallSite.
     */
    private static Object bootstrapByteIterator(MethodHandles.Lookup caller, String invokedName, MethodType invokedType, String encodingString)
    {
        MethodHandle methodHandle = null;
        int index = 0;
        Object object = null;
        int attempted = 0;
        Exception methodNamedException = null;
        // attempted becomes 2 at once, so the body runs only once. Success returns; on an
        // exception, continue re-tests the condition, the loop ends and BootstrapMethodError is
        // thrown without the caught exception attached.
        while(attempted == 0)

        {
            try
            {
                attempted = 2;
                // Extract decipher key
                int stateA, stateB, stateC, stateD;
                stateA = stateB = stateC = stateD = 0;
                int[] key = new int[4];
                char[] keyarr = invokedName.toCharArray();
                // Each key word packs two chars, with the odd-indexed one in the high half; for
                // example, 0x41 at index 0 and 0x42 at index 1 give 0x00420041. These reads need
                // invokedName to have at least eight chars.
                key[0] = ((keyarr[1] << 16) | keyarr[0]);
                key[1] = ((keyarr[3] << 16) | keyarr[2]);
                key[2] = ((keyarr[5] << 16) | keyarr[4]);
                key[3] = ((keyarr[7] << 16) | keyarr[6]);
                // Decipher the packed member reference in place
                char[] value = encodingString.toCharArray();
                // The four state words carry over across the whole string; they are never reset
                // between blocks.
                for(index = 0; index < value.length; index++ )
                {
                    // Decipher algorithm
                    if(index % 8 == 0)
                    {
                        // At every eighth char, 48 rounds mix the state words with key[iteration %
                        // 4] plus the round number; the int additions wrap on overflow as Java
                        // defines.
                        for(int iteration = 0; iteration <= 47; iteration++)
                        {
                            stateB += (stateA + (stateA << 6 ^ stateA >> 8)) +
                                    (key[iteration % 4] + iteration);
                            stateA += (stateB + (stateB << 6 ^ stateB >> 8)) +
                                    (key[iteration % 4] + iteration);
                            stateD += (stateC + (stateC << 6 ^ stateC >> 8)) +
                                    (key[iteration % 4] + iteration);
                            stateC += (stateD + (stateD << 6 ^ stateD >> 8)) +
                                    (key[iteration % 4] + iteration);
                        }
                    }
                    // The compound ^= narrows to char, so only the low 16 bits of the right side
                    // count: stateA and stateC give their high halves through >> 16, and stateB
                    // and stateD give their low halves. Positions 4 to 7 reuse the words used at 0
                    // to 3.
                    switch(index % 8)
                    {
                        case (0):
                            value[index] ^= stateA >> 16;
                            break;
                        case (1):
                            value[index] ^= stateB;
                            break;
                        case (2):
                            value[index] ^= stateC >> 16;
                            break;
                        case (3):
                            value[index] ^= stateD;
                            break;
                        case (4):
                            value[index] ^= stateA >> 16;
                            break;
                        case (5):
                            value[index] ^= stateB;
                            break;
                        case (6):
                            value[index] ^= stateC >> 16;
                            break;
                        case (7):
                            value[index] ^= stateD;
                            break;
                    }
                }
                // Layout: kind, class name length, class name, method name length, method name, descriptor
                Class<?> referenceClass = Class.forName(new String(value, 2, value[1]));
                String methodName;
                String paramsTypes;
                // Example: with value[1] = 5, the class name is at indices 2 to 6, the member-name
                // length is at 7 and the name starts at 8; with a name length of 3, the descriptor
                // runs from 11 to the end.
                switch(value[0])
                {
                    default: // Virtual
                        // Any kind other than 184 is found as a virtual method, so the receiver
                        // becomes the handle's first parameter.
                        methodName = new String(value, value[1] + 3, value[value[1] + 2]);
                        paramsTypes = new String(value,
                                value[1] + 3 + value[value[1] + 2],
                                value.length - (value[1] + 3 + value[value[1] + 2]));
                            methodHandle = caller.findVirtual(referenceClass,
                                    methodName,
                                    MethodType.fromMethodDescriptorString(paramsTypes,
                                            fg.class.getClassLoader()));
                    break;

                    // 184 is the invokestatic opcode value, so this member is found as a static
                    // method.
                    case ('\u00b8'): // invokestatic
                        methodName = new String(value, value[1] + 3, value[value[1] + 2]);
                        paramsTypes = new String(value,
                                value[1] + 3 + value[value[1] + 2],
                                value.length - (value[1] + 3 + value[value[1] + 2]));
                            // The descriptor's types are resolved with fg's class loader, so they
                            // must be visible from it.
                            methodHandle = caller.findStatic(referenceClass,
                                    methodName,
                                    MethodType.fromMethodDescriptorString(paramsTypes,
                                            fg.class.getClassLoader()));
                    break;
                }
                // asType adapts the handle to the requested type, for example by casting an Object
                // receiver to the declared class; this lets the equality check in
                // CallSiteLinkage.site pass.
                methodHandle = methodHandle.asType(invokedType);
            }
            catch (Exception exception)
            {
                methodNamedException = exception;
                continue;
            }
            // The target of a ConstantCallSite never changes, so caching one site per cell is
            // enough.
            return new ConstantCallSite(methodHandle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Invokes the site in cell 0 and links it on first use; the Object parameter and int result
     * match currentCountType exactly, as invokeExact requires.
     */
    private static int currentCount(Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 0 );
        if (linkage == null) {
            try {
                // Linking runs the bootstrap handle with this class's lookup, a name, the expected
                // type and an encoded argument; keep stores the result unless another thread
                // stored one first.
                linkage = CallSiteLinkage.keep( 0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", currentCountType(), ""), null );
            } catch (final LinkageError error) {
                // A failed link is cached as well, so every later call rethrows the same
                // LinkageError without retrying.
                linkage = CallSiteLinkage.keep( 0, null, error );
            }
        }
        
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        }
        catch (Throwable thrown)
        {
            // pass rethrows without wrapping, so checked exceptions from the target leave this
            // method unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves a static method of fg with the bootstrap signature and caches it in cell 1 for all
     * sites. A reflective failure is mapped to a LinkageError and cached, and get() rethrows it on
     * each call.
     */
    private static MethodHandle bootstrapHandle()
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null)
        {
            LinkageError error = null;
            MethodHandle bootstrapHandle = null;
            try
            {
                bootstrapHandle = MethodHandles.lookup().findStatic(fg.class, "", bootstrapType());
            }
            catch (ReflectiveOperationException e)
            {
                error = CallSiteLinkage.failure(e);
            }
            catch (LinkageError e)
            {
                error = e;
            }
            linkage = CallSiteLinkage.keep(1, bootstrapHandle, error);
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Lookup, name, type and one String, returning Object; this matches bootstrapByteIterator's
     * parameters.
     */
    private static MethodType bootstrapType()
    {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType currentCountType() {
        return MethodType.methodType(int.class, new Class<?>[] { Object.class });
    }

    /**
     * Invokes the void (Object) site in cell 2 on owner, using the same lazy-link pattern as
     * currentCount.
     */
    private static void beginRemove( Object owner ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 2 );
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", beginRemoveType(), ""), null );
            } catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep( 2, null, error );
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(owner);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType beginRemoveType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class });
    }

    /**
     * Uses the same pattern with the (Object, int) site in cell 3; index is passed as a primitive
     * int so the call type equals removeAtType.
     */
    private static void removeAt( Object owner, int index ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 3 );
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null );
            } catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep( 3, null, error );
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(owner, index);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType removeAtType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, int.class });
    }

    /**
     * Uses the same pattern with the (Object, boolean) site in cell 4.
     */
    private static void setBusy( Object owner, boolean busy ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 4 );
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setBusyType(), ""), null );
            } catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep( 4, null, error );
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(owner, busy);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType setBusyType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, boolean.class });
    }

    // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on each use
    private static final class CallSiteLinkage
    {
        /**
         * Five slots: 0 count, 1 the shared bootstrap handle, 2 begin-remove, 3 remove-at, 4 busy;
         * a null slot has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object callSite;
        final LinkageError error;

        CallSiteLinkage(Object callSite, LinkageError error)
        {
            this.callSite = callSite;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object callSite, LinkageError error)
        {
            // Only the first entry stored in a slot is kept; a thread that loses the race drops
            // its own entry and reads back the winner's, so all callers share one entry per slot.
            cells.compareAndSet(index, null, new CallSiteLinkage(callSite, error));
            return cells.get(index);
        }

        Object get()
        {
            // An entry holds either a site or an error, and the error is thrown on every call.
            if (error != null)
            {
                throw error;
            }
            return callSite;
        }

        /**
         * Runs the bootstrap with lookup, name, type and argument, then checks that the result is
         * a CallSite whose target type equals arguments[2]. Errors propagate unchanged; any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned. Otherwise
         * IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError to match the exception type, with the cause, or
         * the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException e)
        {
            if (e.getCause() instanceof LinkageError)
            {
                return (LinkageError) e.getCause();
            }
            LinkageError linkError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
            {
                linkError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException)
            {
                linkError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException)
            {
                linkError = new NoSuchFieldError(e.getMessage());
            }
            linkError.initCause(e.getCause() == null ? e : e.getCause());
            return linkError;
        }

        /**
         * T is inferred as RuntimeException at each call, so any Throwable is thrown without a
         * throws clause; the return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }
    }
}

/*
 * Steps through the slots of a dF owner and hands back the float stored in the owner's array b at
 * each new index c, advancing and reading in a single call. remove() checks a count against a
 * value fetched through a linked call site, then runs two more sites and always a closing one.
 * Those four sites are bound lazily: the first use runs the private bootstrap through a cached
 * handle, and the resulting call site or linkage error is kept in a shared atomic table of five
 * slots so all later calls see the same outcome.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.H;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class dI extends J implements H {
    /**
     * Owner whose array b is read at the inherited index c; it is separate from the ab passed to
     * the superclass.
     */
    final dF map;

    dI( dF owner, ab hash )
    {
        // The ab argument goes only to the superclass, while owner is the source of the floats
        // returned by a().
        super( hash );
        map = owner;
    }

    @Override
    public float a()
    {
        // Advancing comes first, so each call returns the entry after the previous one rather than
        // re-reading the current slot.
        b();
        return map.b[ this.c ];
    }

    @Override
    public void remove() {
        // Throws ConcurrentModificationException when inherited field b no longer equals the int
        // that call site 0 returns for a.
        if( this.b != callSite0( this.a ) ) {
            throw new ConcurrentModificationException();
        }
        // Call site 3 runs with false in the finally block, so it follows even a failed call site
        // 1 or 2.
        try {
            callSite1( this.a );
            callSite2( this.map, this.c );
        } finally {
            callSite3( this.a, false );
        }
        // Executed only when all three call sites completed normally; if any threw, b is left as
        // it was.
        --this.b;
    }

    // Decodes the owner class, method name and descriptor of a call target from the encoded string
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name,
                                    final MethodType type, final String encoded)
    {
        // Setting state to 2 before any work means the loop body runs at most once; a caught
        // exception makes continue exit the loop and end in BootstrapMethodError.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Each key int holds two chars of name, the higher index in the upper 16 bits;
                // name must have at least eight chars or the index throws and linking fails.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // A fresh 48-round mix runs at every multiple of eight, each round adding
                    // key[round % 4] + round; the four mixers carry over between blocks rather
                    // than restarting.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Within a block, indices 0 and 4 use the top half of mix0, 1 and 5 the low
                    // half of mix1, 2 and 6 the top half of mix2, 3 and 7 the low half of mix3.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (mix0 >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (mix1 ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (mix2 >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (mix3 ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (mix0 >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (mix1 ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (mix2 >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (mix3 ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // data[1] gives the class-name length starting at index 2; the char at data[1] + 2
                // gives the method-name length, and the descriptor fills the remainder. With
                // data[1] = 4 and a method-name length of 6, the class name covers 2–5, the method
                // name 7–12, and the descriptor begins at 13.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // The tag in data[0] equal to 0xB8 chooses findStatic; any other value goes to
                // findVirtual with the same name and descriptor.
                switch (data[0]) {
                    case '\u00b8':
                        // Parsing the descriptor with dI's class loader makes its types resolve
                        // the same way they do for this class.
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), dI.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), dI.class.getClassLoader()));
                        break;
                }
                // The handle is adapted to the requested call type before being wrapped, so the
                // ConstantCallSite target matches what invokeExact will use.
                handle = found.asType(type);
            } catch (Exception ex) {
                failure = ex;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Lazily links slot 0 on first call; a LinkageError is stored in the slot so subsequent calls
     * fail the same way instead of linking again.
     */
    private static int callSite0(final Object o) {
        CallSiteLinker callSiteLinker;
        if ((callSiteLinker = CallSiteLinker.cells.get(0)) == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "",
                                callSiteType0(), "" }),
                        null);
            }
            catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // The Object argument and the int cast make the call type exactly (Object)int, as
            // invokeExact demands.
            return (int)((CallSite) callSiteLinker.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            // Rethrows whatever the target threw, unchanged.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 keeps the bootstrap handle shared by all four sites; a ReflectiveOperationException
     * from the lookup is converted to a LinkageError and cached like any other failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker callSiteLinker;
        if ((callSiteLinker = CallSiteLinker.cells.get(1)) == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(dI.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinker = CallSiteLinker.keep(1, null,
                        CallSiteLinker.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinker.get();
    }

    private static MethodType bootstrapType() {
        // Has to equal bootstrap's signature, because findStatic matches the method by name and
        // this exact type.
        return MethodType.methodType(Object.class,
                new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType callSiteType0() {
        // Expected type of call site 0; site() rejects a linked target whose type differs.
        return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
    }

    /**
     * Slot 2, following the callSite0 pattern for a target taking one Object and returning
     * nothing.
     */
    private static void callSite1(final Object o) {
        CallSiteLinker callSiteLinker;
        if ((callSiteLinker = CallSiteLinker.cells.get(2)) == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "",
                                callSiteType1(), "" }),
                        null);
            }
            catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType callSiteType1() {
        return MethodType.methodType(Void.TYPE, new Class[] { Object.class });
    }

    /**
     * Slot 3; the int stays primitive so the call matches (Object,int)void exactly.
     */
    private static void callSite2(final Object o, final int n) {
        CallSiteLinker callSiteLinker;
        if ((callSiteLinker = CallSiteLinker.cells.get(3)) == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "",
                                callSiteType2(), "" }),
                        null);
            }
            catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(o, n);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType callSiteType2() {
        return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Integer.TYPE });
    }

    /**
     * Slot 4; the boolean stays primitive to match (Object,boolean)void.
     */
    private static void callSite3(final Object o, final boolean b) {
        CallSiteLinker callSiteLinker;
        if ((callSiteLinker = CallSiteLinker.cells.get(4)) == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "",
                                callSiteType3(), "" }),
                        null);
            }
            catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(o, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType callSiteType3() {
        return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Boolean.TYPE });
    }

    /**
     * A table cell pairing a linked value with the LinkageError raised while linking it; slots 0,
     * 2, 3 and 4 hold call sites, slot 1 the bootstrap handle.
     */
    private static final class CallSiteLinker
    {
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<CallSiteLinker>(5);
        }

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(final int n, final Object o, final LinkageError linkageError) {
            // Only the first cell stored into an empty slot survives; a losing thread gets the
            // winner's cell back and uses that.
            CallSiteLinker.cells.compareAndSet(n, (CallSiteLinker)null, new CallSiteLinker(o, linkageError));
            return CallSiteLinker.cells.get(n);
        }

        Object get() {
            // Once an error is stored, every get() throws that same error.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with the given arguments; the result must be a CallSite whose target
         * type equals array[2]. Errors propagate as they are and other throwables become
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
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Rejects a handle with fewer than two parameters or without a Lookup first; the handle's
         * result is cast to the class in array[2] through an identity handle.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Returns the cause directly when it is already a LinkageError; otherwise builds
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError
         * by exception kind and attaches the cause, or ex itself when there is none.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(ex.getMessage());
            }
            incompatibleClassChangeError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * Because T is inferred as an unchecked type at each caller, any throwable, checked or
         * not, leaves without a throws clause; the declared return value is never produced and
         * only allows the throw pass(...) form.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}

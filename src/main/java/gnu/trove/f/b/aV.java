/*
 * Turns a sequence of double values into text in a StringBuilder, putting a separator before every
 * value except the first, which the c flag tracks. Each append goes through a call site that is
 * linked lazily. On first use, appendPart or appendDouble gets the bootstrap handle from
 * bootstrapHandle, runs it through CallSiteLinker.site, and caches the CallSite, or the
 * LinkageError it raised, in a fixed slot of CallSiteLinker.cells. Later calls reuse that slot.
 * Slot 0 holds the separator append, slot 1 the bootstrap handle and slot 2 the double append.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.aU;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
* Procedure that appends each value to a shared builder, with a separator between values.
*/
public class aV implements gnu.trove.g.z
{
    /**
     * Passed as the left operand to every append call site; the StringBuilder those calls return
     * is ignored.
     */
    final StringBuilder a;
    final aU b;
    public aV( aU owner, StringBuilder builder ) {
        this.b = owner;
        this.a = builder;
        // Starts true so that the first value gets no separator in front of it.
        c = true;
    }
    private boolean c;

    @Override public boolean a(double value) {
        // The first call only clears the flag, and every later call appends the separator first,
        // so n values get n-1 separators; for example, three calls produce value, separator,
        // value, separator, value.
        if (c) c = false;
        else { appendPart(a, bX$dz.y("")); }
        appendDouble(a, value);
        // Always returns true.
        return true;
    }

    // Decrypts the method reference in data, keyed by name, and binds it as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, java.lang.String data) {
        // The accumulators start at zero on every bootstrap call, so the keystream depends only on
        // the key, and the same name and data always decode to the same reference.
        int filler0 = 0, filler1 = 0, filler2 = 0, filler3 = 0;
        int[] key = new int[4];
        Object result = null; Error ex = null;
        // The body runs once, because state is set to 2 at the top of the try, so the loop exits
        // whether the body finishes or throws.
        for (int state = 0; state == 0; ) {
            try {
                int i = 0; state = 2; String bytes = name;
                // Packs the first eight chars of name into four ints, two chars each, with the
                // even-index char in the low 16 bits; a name shorter than eight chars throws
                // StringIndexOutOfBoundsException, which ends as a BootstrapMethodError.
                key[0] = bytes.charAt(0) | (bytes.charAt(1) << 16);
                key[1] = bytes.charAt(2) | (bytes.charAt(3) << 16);
                key[2] = bytes.charAt(4) | (bytes.charAt(5) << 16);
                key[3] = bytes.charAt(6) | (bytes.charAt(7) << 16);
                // toCharArray returns a fresh array, so decoding in place leaves the data string
                // unchanged.
                char[] data_essence = data.toCharArray();
                char[] data0 = data_essence;
                int data0_length = data0.length;
                for (int j = 0; j < data0_length; j++) {
                    // At the start of each block of eight chars the accumulators get 48 more
                    // mixing rounds, so chars 0 to 7 share one set of values, chars 8 to 15 the
                    // next, and so on.
                    if (j % 8 == 0) {
                        for (int k = 0; k <= 47; k++) {
                            filler2 += filler3 + ((filler3 << 6) ^ (filler3 >> 8)) + (key[k % 4] + k); filler3 += filler2 + ((filler2 << 6) ^ (filler2 >> 8)) + (key[k % 4] + k);
                            filler0 += filler1 + ((filler1 << 6) ^ (filler1 >> 8)) + (key[k % 4] + k); filler1 += filler0 + ((filler0 << 6) ^ (filler0 >> 8)) + (key[k % 4] + k);
                        }
                    }
                    // The cast to char keeps only the low 16 bits, so filler3 and filler1
                    // contribute their high halves through the shift, while filler2 and filler0
                    // contribute their low halves.
                    switch (j % 8) {
                        case 0: data0[j] = (char)(data0[j] ^ (filler3 >> 16)); break;
                        case 1: data0[j] = (char)(data0[j] ^ filler2);         break;
                        case 2: data0[j] = (char)(data0[j] ^ (filler1 >> 16)); break;
                        case 3: data0[j] = (char)(data0[j] ^ filler0);         break;
                        case 4: data0[j] = (char)(data0[j] ^ (filler3 >> 16)); break;
                        case 5: data0[j] = (char)(data0[j] ^ filler2);         break;
                        case 6: data0[j] = (char)(data0[j] ^ (filler1 >> 16)); break;
                        case 7: data0[j] = (char)(data0[j] ^ filler0);         break;
                    }
                }
                // Decoded layout: data0[1] holds the owner class name length n, and the name
                // occupies chars 2 through n+1.
                Class owner = Class.forName(new String(data0, 2, (int)data0[1]));
                MethodHandle handle;
                // data0[0] picks static or virtual lookup; the method name length m sits at index
                // 2+n, the name at 3+n, and the descriptor fills the rest, resolved with aV's
                // loader; for example n=3, m=4 gives the class at 2-4, m at 5, the name at 6-9 and
                // the descriptor from 10 to the end.
                switch (data0[0]) {
                    // 0xB8 is the invokestatic opcode
                    case '\u00b8': handle = lookup.findStatic(owner, new String(data0, 3+data0[1], (int)data0[2+data0[1]]), MethodType.fromMethodDescriptorString(new java.lang.String(data0, 3+data0[1]+data0[2+data0[1]], data0.length-(3+data0[1]+data0[2+data0[1]])), aV.class.getClassLoader())); break;
                    default: handle = lookup.findVirtual(owner, new String(data0, 3+data0[1], (int)data0[2+data0[1]]), MethodType.fromMethodDescriptorString(new java.lang.String(data0, 3+data0[1]+data0[2+data0[1]], data0.length-(3+data0[1]+data0[2+data0[1]])), aV.class.getClassLoader()));
                }
                // asType adapts the handle to the type the call site asked for, and an
                // incompatible shape throws here and is caught below.
                result = handle.asType(type);
            }
            catch (Exception e) { ex = new BootstrapMethodError(); }
        }
        // result is still null only if the body threw; that exception is dropped and a
        // BootstrapMethodError with no cause is thrown in its place.
        if (result == null) throw ex;
        return new ConstantCallSite((MethodHandle)result);
    }

    // Links each call site once and caches the result or the linkage failure.
    private static final class CallSiteLinker {
        /**
         * One slot per linked item, filled at most once; its contents never change after the first
         * successful compare-and-set.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and reading it back returns whichever
         * entry won, so threads that race to link all end up sharing the first stored result, even
         * a failure.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every use, and linking is never retried.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * arguments are lookup, name, requested type and data, so arguments[2] is the requested
         * MethodType; the target type must equal it exactly, because callers invoke it with
         * invokeExact; Errors pass through unchanged, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object cs = handle.invokeWithArguments(arguments);
                if (!(cs instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is; otherwise the exception
         * type picks the matching error, with IncompatibleClassChangeError as the default, and
         * since the three checked types are disjoint, at most one replacement applies.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The cast to the erased type parameter is unchecked, so any Throwable, checked or not,
         * leaves without being declared; the RuntimeException return type lets callers write throw
         * in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links slot 0 on first use and caches a LinkageError from linking as well; the invokeExact
     * call has the static shape (Object,Object)StringBuilder because of the Object parameters and
     * the result cast, and that shape must match appendType.
     */
    private static StringBuilder appendPart(Object lhs, Object rhs) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) try {
            linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
        } catch (LinkageError e) {
            linker = CallSiteLinker.keep(0, null, e);
        }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(lhs, rhs);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    /**
     * Must equal the exact shape used by the invokeExact in appendPart, or site() rejects the call
     * site.
     */
    private static MethodType appendType() {
        final Class<?>[] types = new Class<?>[2];
        types[0] = Object.class; types[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, types);
    }
    /**
     * Describes the four-argument static method that bootstrapHandle looks up and that site()
     * invokes.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] types = new Class<?>[4];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        types[3] = String.class;
        return MethodType.methodType(Object.class, types);
    }
    /**
     * Slot 1 caches the handle; a ReflectiveOperationException is converted by failure, and either
     * kind of error is stored so that later calls rethrow it through get().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) try {
            linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(aV.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
        } catch (LinkageError e) {
            linker = CallSiteLinker.keep(1, null, e);
        }
        return (MethodHandle) linker.get();
    }
    /**
     * Works like appendPart but uses slot 2, and keeps the value as a primitive double so the
     * exact invocation matches appendDoubleType.
     */
    private static StringBuilder appendDouble(Object lhs, double rhs) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) try {
            linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendDoubleType(), ""), null);
        } catch (LinkageError e) {
            linker = CallSiteLinker.keep(2, null, e);
        }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(lhs, rhs);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    /**
     * Must stay (Object,double)StringBuilder to match the invokeExact call in appendDouble.
     */
    private static MethodType appendDoubleType() {
        final Class<?>[] types = new Class<?>[2];
        types[0] = Object.class; types[1] = double.class;
        return MethodType.methodType(StringBuilder.class, types);
    }
}

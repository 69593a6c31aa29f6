/*
 * Passes each key/float pair from a(Object, float), with separator strings, to call sites that
 * take and return a StringBuilder and are bound lazily at runtime. Each site$ helper links its
 * call site once through the nested cell table: handle$0 supplies a bootstrap handle, and Ef
 * resolves a target from an encoded string holding a class, a method name and a descriptor. Linked
 * results and linking errors are both cached per cell, so a site that failed to link fails the
 * same way on every later call. The first-entry flag c is the only instance state that changes.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import gnu.trove.g.af;

class iv implements af {
    /**
     * a is the builder that every call of a(Object, float) writes through; c stays true until the
     * first call and marks that no separator has been sent yet.
     */
    final StringBuilder a; final it b; private boolean c;

    iv(final it obj, final StringBuilder sb) {
        super();
        this.b = obj;
        this.a = sb;
        this.c = true;
    }

    @Override
    public boolean a(final Object key, final float value) {
        // The first pair skips the leading separator, and every later pair sends one through
        // site$0 before its key, so n pairs produce n-1 separators.
        if (this.c) {
            this.c = false;
        }
        else {
            site$0(this.a, bX$dz.y(""));
        }
        // The calls run from the inside out. site$3 gets the builder and the key, site$2 gets that
        // result and a second string from bX$dz.y, and site$1 gets that result and the float
        // value. Each site returns the StringBuilder that the next one receives.
        site$1(site$2(site$3(this.a, key), bX$dz.y("")), value);
        // Always returns true, so a caller that stops on false never stops early here.
        return true;
    }

    // Decodes owner, name and descriptor from the encoded argument and binds the matching method handle
    private static Object Ef(final MethodHandles.Lookup lookup, final String keyText, final MethodType methodType, final String encoded) {
        Exception lastFailure = null;
        int attempt = 0;
        // attempt is set to 2 before any work, so the body runs once. A caught exception reaches
        // continue, the loop test then fails, and the method throws BootstrapMethodError without
        // the stored cause.
        while (attempt == 0) {
            MethodHandle methodHandle;
            try {
                attempt = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                // Packs the first eight chars of keyText into four ints, with the odd-index char
                // in the high 16 bits and the even-index char in the low 16. A keyText shorter
                // than eight chars throws here and ends in BootstrapMethodError.
                final int[] array = new int[4];
                final char[] charArray = keyText.toCharArray();
                array[0] = charArray[1] << 16 | charArray[0];
                array[1] = charArray[3] << 16 | charArray[2];
                array[2] = charArray[5] << 16 | charArray[4];
                array[3] = charArray[7] << 16 | charArray[6];
                final char[] charArray2 = encoded.toCharArray();
                for (int length = charArray2.length, k = 0; k < length; ++k) {
                    // At the start of each block of eight chars, the four accumulators are stirred
                    // through 48 more rounds from their previous values, so each block is masked
                    // differently.
                    if (k % 8 == 0) {
                        for (int j = 0; j <= 47; ++j) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (array[j % 4] + j);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (array[j % 4] + j);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (array[j % 4] + j);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (array[j % 4] + j);
                        }
                    }
                    // Positions 0 and 4 of a block use the high half of h0, 1 and 5 the low half
                    // of h1, 2 and 6 the high half of h2, and 3 and 7 the low half of h3. The char
                    // cast keeps only the low 16 bits of each XOR.
                    switch (k % 8) {
                        case 0: {
                            charArray2[k] = (char)(h0 >> 16 ^ charArray2[k]);
                            break;
                        }
                        case 1: {
                            charArray2[k] = (char)(h1 ^ charArray2[k]);
                            break;
                        }
                        case 2: {
                            charArray2[k] = (char)(h2 >> 16 ^ charArray2[k]);
                            break;
                        }
                        case 3: {
                            charArray2[k] = (char)(h3 ^ charArray2[k]);
                            break;
                        }
                        case 4: {
                            charArray2[k] = (char)(h0 >> 16 ^ charArray2[k]);
                            break;
                        }
                        case 5: {
                            charArray2[k] = (char)(h1 ^ charArray2[k]);
                            break;
                        }
                        case 6: {
                            charArray2[k] = (char)(h2 >> 16 ^ charArray2[k]);
                            break;
                        }
                        case 7: {
                            charArray2[k] = (char)(h3 ^ charArray2[k]);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Decoded layout: char 0 picks the lookup kind and char 1 is the owner name length
                // n, with the owner name in chars 2..n+1. Char n+2 is the method name length m,
                // followed by the m name chars and then the descriptor to the end. For n = 5 and m
                // = 3, the name sits at 8..10 and the descriptor starts at 11.
                final Class<?> owner = Class.forName(new String(charArray2, 2, charArray2[1]));
                final MethodHandle resolved;
                // Only one char value selects findStatic; any other value goes to findVirtual,
                // whose handle takes the receiver as an extra first parameter.
                switch (charArray2[0]) {
                    case '\u00b8': {
                        resolved = lookup.findStatic(owner, new String(charArray2, charArray2[1] + 3, charArray2[charArray2[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray2, charArray2[1] + charArray2[charArray2[1] + 2] + 3, charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)), iv.class.getClassLoader()));
                        break;
                    }
                    default: {
                        resolved = lookup.findVirtual(owner, new String(charArray2, charArray2[1] + 3, charArray2[charArray2[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray2, charArray2[1] + charArray2[charArray2[1] + 2] + 3, charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)), iv.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the found handle to the requested site type, which Linkage$.site
                // later checks for equality. A conversion that asType cannot make throws and ends
                // in BootstrapMethodError.
                methodHandle = resolved.asType(methodType);
            }
            catch (Exception ex) {
                lastFailure = ex;
                continue;
            }
            return new ConstantCallSite(methodHandle);
        }
        throw new BootstrapMethodError();
    }

    private static StringBuilder site$0(final Object o, final Object o2) {
        Linkage$ linked;
        // Cell 0 caches this site. The first caller links it, and a LinkageError raised while
        // linking is stored in its place, so later calls rethrow that same error from get.
        if ((linked = Linkage$.cells.get(0)) == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs these static argument and return types to equal the target type,
            // which Linkage$.site has already checked against type$1.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            // Rethrows any throwable from the target unchanged, checked ones included, with no
            // wrapping.
            throw Linkage$.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        // Finds the bootstrap handle, a static method of this class with the type from type$0, and
        // caches it in cell 1. A reflective failure is turned into the matching LinkageError and
        // cached as well.
        Linkage$ entry = Linkage$.cells.get(1);
        if (entry == null) {
            try {
                entry = Linkage$.keep(1, MethodHandles.lookup().findStatic(iv.class, "", type$0()), null);
            } catch (ReflectiveOperationException ex) {
                entry = Linkage$.keep(1, null, Linkage$.failure(ex));
            } catch (LinkageError ex2) {
                entry = Linkage$.keep(1, null, ex2);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType type$0() {
        // Bootstrap shape: a lookup, a key string, the site type and the encoded string, returning
        // Object; Ef has these parameter types.
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class,  ptypes);
    }

    private static MethodType type$1() {
        // Site type shared by site$0, site$2 and site$3: two Object arguments and a StringBuilder
        // result.
        Class<?>[] ptypes = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class,  ptypes);
    }

    private static StringBuilder site$1(final Object o, final float n) {
        Linkage$ linked;
        // Same pattern as site$0, but on cell 2 and with a primitive float second argument, so the
        // value is passed without boxing.
        if ((linked = Linkage$.cells.get(2)) == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(2, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(o, n);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        Class<?>[] ptypes = {Object.class, Float.TYPE};
        return MethodType.methodType(StringBuilder.class,  ptypes);
    }

    private static StringBuilder site$2(final Object o, final Object o2) {
        Linkage$ linked;
        if ((linked = Linkage$.cells.get(3)) == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static StringBuilder site$3(final Object o, final Object o2) {
        Linkage$ linked;
        if ((linked = Linkage$.cells.get(4)) == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(4, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static final class Linkage$
    {
        /**
         * An entry holds either a linked value or the LinkageError raised while linking it.
         * Entries live in the static cells array, one slot per site or handle.
         */
        final Object value;
        final LinkageError error;
        final static AtomicReferenceArray<Linkage$>
                                  cells;

        Linkage$(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Linkage$ keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet keeps only the first entry stored in a slot, so threads that race to
            // link the same site all get back the single entry that won.
            Linkage$.cells.compareAndSet(n, null, new Linkage$(o, linkageError));
            return (Linkage$) cells.get(n);
        }

        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                // Runs the bootstrap handle and accepts only a CallSite whose target type equals
                // args[2], the requested site type. Errors pass through, and any other throwable
                // is wrapped in BootstrapMethodError.
                final Object invokeWithArguments = methodHandle.invokeWithArguments((Object[]) args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Rejects a bootstrap handle that has fewer than two parameters or whose first
                // parameter is not a Lookup.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invokes the handle with all arguments, then passes the result through an
                // identity handle for the class in array[2], which converts the result to that
                // type or throws.
                return MethodHandles.identity((Class) array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise the exception type selects
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError initCause = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                initCause = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                initCause = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                initCause = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            initCause.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return initCause;
        }

        static  <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The unchecked cast to T lets any throwable leave without a throws clause. The method
            // never returns; its RuntimeException return type only lets callers write throw
            // pass(t).
            throw (T)t;
        }

        static {
            // Five slots: cells 0, 2, 3 and 4 hold the call sites, and cell 1 holds the bootstrap
            // handle.
            cells = new AtomicReferenceArray<Linkage$>(5);
        }
    }
}

/*
 * Appends long values to a shared StringBuilder as a delimited list, writing a separator before
 * every value except the first and returning true from each call. Both appends run through call
 * sites that are resolved on first use by the private bootstrap method. That method derives a key
 * from the site name, XORs the encoded string with a keystream built from that key, and reads from
 * the result a lookup kind, an owner class, a method name and a descriptor. The resolved sites,
 * the bootstrap handle, or the linkage error raised while resolving them are cached in three slots
 * of an atomic array, so each slot is resolved once and later calls reuse it.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.hx;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class hy implements gnu.trove.g.aa {

    /**
     * The buffer supplied by the caller; every append goes into it, so the caller sees the text as
     * it grows.
     */
    final StringBuilder builder;
    /**
     * True until the first call to a, so the list never starts with a separator.
     */
    private boolean              first;
    final hx owner;

    public hy(hx s, StringBuilder builder) {
        this.owner = s; this.builder = builder; first = true; }

    @Override
    public boolean a(long value) {
        if (first) {
            first = false;
        }
        else {
            appendSeparator(builder, bX$dz
                    .y(""));
        }
        appendValue(builder, value);
        return true;
    }

    /*
     * Resolves a call site: the name supplies the key, the encoded string
     * holds the kind, owner class, method name and descriptor.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup,
            String name, MethodType type, String encoded) {
        int counter = 0;
        Object holder = null;
        // The loop runs only while state is 0; state becomes 2 at the start of the try, so an
        // exception's continue exits the loop and ends in the thrown error, giving a single
        // attempt.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int hashA = 0;
                int hashB = 0;
                int hashC = 0;
                int hashD = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // The first eight name characters are packed two per int with the odd-indexed one
                // in the high half, so characters 0x61 then 0x62 give key[0] = 0x00620061.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // The keystream is renewed every eight characters by 48 mixing rounds over the
                    // four running hashes, each round adding key[round % 4] + round.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            hashB += hashA
                                    + (hashA << 6 ^ hashA >> 8)
                                    + (key[round % 4] + round);
                            hashA += hashB
                                    + (hashB << 6 ^ hashB >> 8)
                                    + (key[round % 4] + round);
                            hashD += hashC
                                    + (hashC << 6 ^ hashC >> 8)
                                    + (key[round % 4] + round);
                            hashC += hashD
                                    + (hashD << 6 ^ hashD >> 8)
                                    + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 use the high half of hashA and 2 and 6 the high half of
                    // hashC; positions 1, 3, 5 and 7 use hashB or hashD, whose high bits are
                    // dropped by the char cast.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (hashA >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (hashB ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (hashC >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (hashD ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (hashA >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (hashB ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (hashC >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (hashD ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // In the transformed text, chars[0] is the kind, chars[1] is the class name length
                // L with the name at 2, chars[L + 2] is the method name length M with the name at
                // L + 3, and the descriptor runs from L + M + 3 to the end; with L = 5 and M = 3
                // the descriptor starts at 11.
                Class<?> ownerClass = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // The value 184 selects a static lookup; any other value selects a virtual lookup
                // on the owner class.
                switch (chars[0]) {
                    case 184:
                        found = lookup.findStatic(
                                ownerClass,
                                new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType
                                        .fromMethodDescriptorString(
                                                new String(chars,
                                                        chars[1] + chars[chars[1] + 2] + 3,
                                                        chars.length
                                                        - (chars[1] + chars[chars[1] + 2] + 3)),
                                        hy.class
                                                .getClassLoader()));
                        break;
                    default:
                        found = lookup
                                .findVirtual(
                                        ownerClass,
                                        new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                        MethodType
                                                .fromMethodDescriptorString(
                                                        new String(chars,
                                                                chars[1] + chars[chars[1] + 2] + 3,
                                                                chars.length
                                                                - (chars[1] + chars[chars[1] + 2] + 3)),
                                                hy.class
                                                        .getClassLoader()));
                        break;
                }
                // Adapting to the requested type lets callers use invokeExact with Object
                // parameters.
                target = found.asType(type);
            }
            catch (Exception ex) {
                failure = ex;
                continue;
            }
            return new ConstantCallSite(target);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 holds this site; a linkage error raised on the first attempt is also cached, so every
     * later call rethrows it from get.
     */
    private static StringBuilder appendSeparator(
            Object p, Object v) {
        BootstrapLinker k = BootstrapLinker.cells.get(0);
        if (k == null) {
            try {
                // keep stores with compareAndSet, so when threads race, the first value stored is
                // the one all of them use.
                k = BootstrapLinker
                        .keep(0, BootstrapLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                separatorSiteType(),
                                ""), null);
            }
            catch (LinkageError e) {
                k = BootstrapLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the (Object, Object) StringBuilder shape given by
            // separatorSiteType, which is why the arguments stay Object and the result is cast.
            return (StringBuilder) ((CallSite) k
                    .get()).getTarget().invokeExact(
                    p, v);
        }
        catch (Throwable e) {
            // pass rethrows the throwable as it is, without wrapping it, even when it is a checked
            // exception.
            throw BootstrapLinker.pass(e);
        }
    }

    /**
     * Slot 1 caches a handle to the bootstrap method in this class, looked up by the signature
     * from bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapLinker k = BootstrapLinker.cells.get(1);
        if (k == null) {
            try {
                k = BootstrapLinker
                        .keep(
                                1,
                                MethodHandles
                                        .lookup()
                                        .findStatic(
                                                hy.class,
                                                "",
                                                bootstrapType()),
                                null);
            }
            catch (ReflectiveOperationException e) {
                // Reflective exceptions are converted to a LinkageError so they fit the error
                // field and can be cached.
                k = BootstrapLinker.keep(1, null, BootstrapLinker
                        .failure(e));
            }
            catch (LinkageError e) {
                k = BootstrapLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) k.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] p = {MethodHandles.Lookup.class,
                String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, p);
    }

    private static MethodType separatorSiteType() {
        Class<?>[] p = {Object.class,
                Object.class};
        return MethodType.methodType(StringBuilder.class, p);
    }

    /**
     * Works like appendSeparator, using slot 2 and a (Object, long) site, so the long is passed
     * without boxing.
     */
    private static StringBuilder appendValue(Object d, long v) {
        BootstrapLinker n = BootstrapLinker.cells.get(2);
        if (n == null) {
            try {
                n = BootstrapLinker
                        .keep(2, BootstrapLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                valueSiteType(),
                                ""), null);
            }
            catch (LinkageError e) {
                n = BootstrapLinker.keep(2, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) n
                    .get()).getTarget()
                    .invokeExact(d, v);
        }
        catch (Throwable e) {
            throw BootstrapLinker.pass(e);
        }
    }

    private static MethodType valueSiteType() {
        Class<?>[] p = {Object.class, long.class};
        return MethodType.methodType(StringBuilder.class, p);
    }

    /*
     * Per-slot cache of resolved call sites and handles, or of the linkage
     * error that resolving them raised.
     */
    private static final class BootstrapLinker {

        /**
         * Slot 0 holds the separator site, slot 1 the bootstrap handle and slot 2 the value site.
         */
        final static AtomicReferenceArray<BootstrapLinker> cells = new AtomicReferenceArray<BootstrapLinker>(
                3);

        final Object value;
        final LinkageError error;

        BootstrapLinker(Object value, LinkageError e) {
            this.value = value;
            error = e;
        }

        /**
         * The first entry stored in a slot wins; later calls return that entry and discard their
         * own.
         */
        static BootstrapLinker keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new BootstrapLinker(v,
                    e));
            return cells.get(i);
        }

        /**
         * A cached error is thrown again on every call, so a slot that failed once keeps failing
         * the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name, type and encoded string, so a[2] is the expected type;
         * the result must be a CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle b, Object... a) {
            try {
                Object made = b.invokeWithArguments(a);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(a[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle b,
                Object... a) {
            try {
                // The handle must take at least two parameters with a Lookup first; the identity
                // handle on the class in a[2] then converts the bootstrap result to that class.
                if (b.type().parameterCount() < 2
                        || b.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles
                        .identity((Class<?>) a[2]).invoke(
                                b.invokeWithArguments(a));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error, defaulting to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError k = new IncompatibleClassChangeError(e
                    .getMessage());
            if (e instanceof IllegalAccessException) {
                k = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                k = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                k = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself.
            k.initCause(e.getCause() == null ? e : e
                    .getCause());
            return k;
        }

        static <T extends Throwable> RuntimeException pass(
                Throwable e) throws T {
            // The cast to T is unchecked and erased, so the throwable leaves unchanged, and the
            // declared return type lets callers write throw pass(e).
            throw (T) e;
        }
    }

}

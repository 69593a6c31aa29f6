/*
 * Appends each (double, byte) pair it is given to a StringBuilder shared with its caller, with
 * strings from bX$dz.y before each pair after the first and between the two values of a pair. Each
 * append goes through a private helper that, on its first call, links a call site by invoking a
 * bootstrap handle and stores the result or the LinkageError in one of five slots of
 * LinkedSite.cells. The bootstrap decodes its encoded argument with a key built from its name
 * argument into a class name, method name and descriptor, then finds that method with the given
 * lookup. Later calls reuse the stored slot, so a linking failure is rethrown on every call.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each instance keeps its own first-entry flag, so one instance formats one run of pairs and a
 * fresh one is needed to start another.
 */
class cc implements gnu.trove.g.s {
    final cb parent;
    final StringBuilder builder;
    /**
     * True until the first call to a, so the leading string is skipped only before the first pair.
     */
    private boolean first;

    cc(cb owner, StringBuilder builder) {
        this.parent = owner;
        this.builder = builder;
        this.first = true;
    }

    /**
     * Appends the leading string unless this is the first pair, then the double, the middle string
     * and the byte, and returns true on every call. For pairs (1.5, 2) then (3.0, 4), only the
     * second call writes the leading string, just before 3.0.
     */
    @Override
    public boolean a(double d, byte value) {
        if (this.first) {
            this.first = false;
        } else {
            cc.appendSeparator(this.builder, bX$dz.y(""));
        }
        cc.appendDouble(this.builder, d);
        cc.appendSuffix(this.builder, bX$dz.y(""));
        // The byte widens to int because appendByte's call site is typed (Object, int).
        cc.appendByte(this.builder, value);
        return true;
    }

    /**
     * keyText must have at least eight characters, since positions 0 to 7 form four 32-bit key
     * words. Any failure on the way, such as a short key, a bad layout, a missing class or method,
     * or a type that asType cannot adapt, is caught and ends in BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String keyText, MethodType type, String encoded) {
        boolean linked = false;
        boolean attempted = false;
        Object handle = null;
        // A single attempt is made; any failure ends in BootstrapMethodError.
        while (!attempted) {
            try {
                attempted = true;
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                int[] keyWords = new int[4];
                char[] keyChars = keyText.toCharArray();
                // Each key word packs two chars with the odd-numbered one in the high half; chars
                // 0x61 at position 0 and 0x62 at position 1 give 0x00620061.
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int index = 0;
                while (index < length) {
                    // Re-mix the key state every eight characters.
                    if (index % 8 == 0) {
                        // Forty-eight rounds update the four state words in pairs, each adding the
                        // key word picked by round % 4 plus the round number. The state carries
                        // over from one block of eight to the next and is never reset.
                        for (int round = 0; round <= 47; ++round) {
                            second = second + (first + (first << 6 ^ first >> 8) + (keyWords[round % 4] + round));
                            first = first + (second + (second << 6 ^ second >> 8) + (keyWords[round % 4] + round));
                            fourth = fourth + (third + (third << 6 ^ third >> 8) + (keyWords[round % 4] + round));
                            third = third + (fourth + (fourth << 6 ^ fourth >> 8) + (keyWords[round % 4] + round));
                        }
                    }
                    // Positions 0 and 4 of each block use the high 16 bits of first, positions 1
                    // and 5 the low 16 bits of second (the char cast keeps only those), positions
                    // 2 and 6 the high bits of third, and positions 3 and 7 the low bits of
                    // fourth.
                    switch (index % 8) {
                        case 0: {
                            chars[index] = (char)(first >> 16 ^ chars[index]);
                            break;
                        }
                        case 1: {
                            chars[index] = (char)(second ^ chars[index]);
                            break;
                        }
                        case 2: {
                            chars[index] = (char)(third >> 16 ^ chars[index]);
                            break;
                        }
                        case 3: {
                            chars[index] = (char)(fourth ^ chars[index]);
                            break;
                        }
                        case 4: {
                            chars[index] = (char)(first >> 16 ^ chars[index]);
                            break;
                        }
                        case 5: {
                            chars[index] = (char)(second ^ chars[index]);
                            break;
                        }
                        case 6: {
                            chars[index] = (char)(third >> 16 ^ chars[index]);
                            break;
                        }
                        case 7: {
                            chars[index] = (char)(fourth ^ chars[index]);
                        }
                    }
                    ++index;
                }
                // Decoded layout: call kind, class name length, class name, method name length, method name, descriptor.
                Class targetClass = Class.forName(new String(chars, 2, chars[1]));
                // With the class-name length n in chars[1] and the method-name length m in
                // chars[n+2], the name starts at n+3 and the descriptor fills the rest. For n=3,
                // m=2 and 12 chars, the class is chars 2-4, the name 6-7 and the descriptor 8-11.
                // The descriptor is resolved with this class's loader.
                switch (chars[0]) {
                    case '\u00b8': {
                        handle = lookup.findStatic(targetClass, new String(chars, chars[1] + 2 + 1, (int)chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 2 + 1, chars.length - (chars[chars[1] + 2] + (chars[1] + 2) + 1)), cc.class.getClassLoader()));
                        break;
                    }
                    default: {
                        handle = lookup.findVirtual(targetClass, new String(chars, chars[1] + 2 + 1, (int)chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 2 + 1, chars.length - (chars[chars[1] + 2] + (chars[1] + 2) + 1)), cc.class.getClassLoader()));
                    }
                }
                // asType adapts the found handle to the call site's type, such as an Object
                // receiver to the declared class. If no conversion exists it throws
                // WrongMethodTypeException, which the catch below turns into a failed link.
                handle = ((MethodHandle)handle).asType(type);
                linked = true;
            }
            catch (Exception exception) {
                linked = false;
            }
        }
        if (!linked) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite((MethodHandle)handle);
    }

    private static StringBuilder appendSeparator(Object target, Object value) {
        LinkedSite linked;
        // A null slot means not yet linked. A LinkageError raised while linking is stored too, so
        // every later call rethrows it from get instead of retrying.
        if ((linked = LinkedSite.cells.get(0)) == null) {
            try {
                linked = LinkedSite.keep(0, LinkedSite.site(cc.bootstrapHandle(), MethodHandles.lookup(), "", cc.appendObjectType(), ""), null);
            }
            catch (LinkageError error) {
                linked = LinkedSite.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (Object, Object)StringBuilder, which
            // site has already checked against appendObjectType. pass rethrows any Throwable
            // unchanged, checked ones included.
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown) {
            throw LinkedSite.pass(thrown);
        }
    }

    /**
     * Resolves a static method of this class with bootstrapType's signature and caches it in slot
     * 1. failure converts reflective exceptions into matching LinkageErrors before they are
     * stored.
     */
    private static MethodHandle bootstrapHandle() {
        LinkedSite linked;
        if ((linked = LinkedSite.cells.get(1)) == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(cc.class, "", cc.bootstrapType());
                linked = LinkedSite.keep(1, handle, null);
            }
            catch (ReflectiveOperationException thrown) {
                linked = LinkedSite.keep(1, null, LinkedSite.failure(thrown));
            }
            catch (LinkageError error) {
                linked = LinkedSite.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType appendObjectType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder appendDouble(Object target, double d) {
        LinkedSite linked;
        // Same lazy linking as appendSeparator, in slot 2 with an (Object, double) type.
        if ((linked = LinkedSite.cells.get(2)) == null) {
            try {
                linked = LinkedSite.keep(2, LinkedSite.site(cc.bootstrapHandle(), MethodHandles.lookup(), "", cc.appendDoubleType(), ""), null);
            }
            catch (LinkageError error) {
                linked = LinkedSite.keep(2, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, d);
        }
        catch (Throwable thrown) {
            throw LinkedSite.pass(thrown);
        }
    }

    private static MethodType appendDoubleType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Double.TYPE};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder appendSuffix(Object target, Object value) {
        LinkedSite linked;
        // Same as appendSeparator but in slot 3, so the two Object-typed sites are linked and
        // cached separately.
        if ((linked = LinkedSite.cells.get(3)) == null) {
            try {
                linked = LinkedSite.keep(3, LinkedSite.site(cc.bootstrapHandle(), MethodHandles.lookup(), "", cc.appendObjectType(), ""), null);
            }
            catch (LinkageError error) {
                linked = LinkedSite.keep(3, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown) {
            throw LinkedSite.pass(thrown);
        }
    }

    private static StringBuilder appendByte(Object target, int value) {
        LinkedSite linked;
        // Same lazy linking, in slot 4 with an (Object, int) type.
        if ((linked = LinkedSite.cells.get(4)) == null) {
            try {
                linked = LinkedSite.keep(4, LinkedSite.site(cc.bootstrapHandle(), MethodHandles.lookup(), "", cc.appendIntType(), ""), null);
            }
            catch (LinkageError error) {
                linked = LinkedSite.keep(4, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown) {
            throw LinkedSite.pass(thrown);
        }
    }

    private static MethodType appendIntType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Integer.TYPE};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static final class LinkedSite {
        /**
         * Slots 0, 2, 3 and 4 hold the append call sites and slot 1 the bootstrap handle; once
         * set, a slot never changes.
         */
        static final AtomicReferenceArray<LinkedSite> cells = new AtomicReferenceArray<>(5);
        /**
         * Each keep call in this class passes either a value with a null error or a null value
         * with an error.
         */
        final Object value;
        final LinkageError error;

        LinkedSite(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, and re-reading returns whichever entry won,
         * possibly another thread's, so racing callers share one result.
         */
        static LinkedSite keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkedSite(value, error));
            LinkedSite linked = cells.get(cell);
            return linked;
        }

        /**
         * Rethrows the stored error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments come in the order lookup, name, type, encoded string, so arguments[2] is
         * the expected MethodType that the site's target must equal. Errors pass through
         * unchanged; other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
         * Requires a bootstrap of at least two parameters whose first is Lookup. The result goes
         * through identity on the class in arguments[2], so a value of another type fails.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts and anything
         * else to IncompatibleClassChangeError, keeping the message and the cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return error;
        }

        /**
         * The unchecked cast lets any Throwable, checked or not, escape without being declared.
         * The RuntimeException return type lets callers write throw pass(...), so the compiler
         * sees that branch end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

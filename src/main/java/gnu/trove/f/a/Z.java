/*
 * Joins long values into a shared StringBuilder, one value per call of a(long), with a separator
 * string before every value except the first. Both appends go through call sites that are linked
 * lazily: the bootstrap method turns an encoded constant string into a class, member name and
 * descriptor, looks up a static or virtual method, and adapts it to the call-site type.
 * CallSiteLinkage keeps each linked site, or the LinkageError from linking it, in one slot of a
 * three-slot array. Later calls reuse that slot, so linking runs at most once per slot and a
 * failure is rethrown every time after it.
 */
package gnu.trove.f.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class Z
implements gnu.trove.g.aa {

    final Y owner;
    /**
     * Appended to in place on every accepted value; the caller reads the joined text from it.
     */
    final StringBuilder builder;

    /**
     * Starts true so the separator is skipped only for the first value.
     */
    private
    boolean first;

    Z(Y owner, StringBuilder builder) {
        this.owner = owner;
        this.builder = builder;
        this.first = true;
    }

    @Override
    public boolean a(long value) {
        // For values 1, 2, 3 the builder receives 1, separator, 2, separator, 3; nothing is
        // appended before the first value.
        if ( this.first ) {
            this.first = false;
        } else {
            Z.appendString(this.builder, ab$n.R(""));
        }

        // The long is passed unboxed, matching the (Object, long) call-site type from
        // longAppendType.
        Z.appendLong(this.builder, value);
        return true;
    }

    // Decodes the target class, member name and descriptor from the encoded string and binds them as a constant call site.
    private
    static
    Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String constantPool) {
        Exception error = null;
        boolean complete = false;

        while ( !complete ) {
            MethodHandle target;

            try {
                complete = true;
                // The four key words come from the first eight characters of name, two per word
                // with the odd-indexed character in the high half; characters 'A' (0x41) and 'B'
                // (0x42) give key[0] = 0x00420041.
                int a = 0, b = 0, c = 0, d = 0;
                int[] key = new int[4];
                char[] seeds = name.toCharArray();
                key[0] = seeds[1]<<16 | seeds[0];
                key[1] = seeds[3]<<16 | seeds[2];
                key[2] = seeds[5]<<16 | seeds[4];
                key[3] = seeds[7]<<16 | seeds[6];
                char[] cpSeed = constantPool.toCharArray();

                for (int i = 0, x, n = cpSeed.length; i < n; i++) {
                    // Every eight characters the keystream state is advanced.
                    if ( i % 8 == 0 ) {
                        x = 0;

                        // Runs 48 rounds, with x going from 0 to 47 and incremented only in the
                        // last statement, so each key word is used in 12 rounds.
                        while ( x <= 47 ) {
                            b += a + (a<<6 ^ a>>8) + (key[x%4] + x);
                            a += b + (b<<6 ^ b>>8) + (key[x%4] + x);
                            d += c + (c<<6 ^ c>>8) + (key[x%4] + x);
                            c += d + (d<<6 ^ d>>8) + (key[x%4] + x++);
                        }
                    }

                    // Each position is XORed with a high half or a whole state word, but the
                    // compound assignment narrows to char, so only the low 16 bits of that value
                    // affect the character.
                    switch (i % 8) {
                        case 0: cpSeed[i] ^= a>>16; break;
                        case 1: cpSeed[i] ^= b; break;
                        case 2: cpSeed[i] ^= c>>16; break;
                        case 3: cpSeed[i] ^= d; break;
                        case 4: cpSeed[i] ^= a>>16; break;
                        case 5: cpSeed[i] ^= b; break;
                        case 6: cpSeed[i] ^= c>>16; break;
                        case 7: cpSeed[i] ^= d; break;
                    }
                }

                // The decoded layout is a kind character, a class-name length L, the class name, a
                // member-name length M, the member name, then the descriptor to the end; with L =
                // 5 and M = 3, the class is chars 2 to 6, M is char 7, the name is chars 8 to 10
                // and the descriptor starts at char 11.
                Class owner = Class.forName(new String(cpSeed, 2, cpSeed[1]));
                MethodHandle handle;

                // Kind 0xB8 selects findStatic and every other value selects findVirtual, which
                // adds the receiver as the first parameter.
                switch (cpSeed[0]) {
                    case 0xB8: handle = caller.findStatic(owner, new String(cpSeed, 3+cpSeed[1], cpSeed[2+cpSeed[1]]), MethodType.fromMethodDescriptorString(new String(cpSeed, 3+cpSeed[1]+cpSeed[2+cpSeed[1]], cpSeed.length-(3+cpSeed[1]+cpSeed[2+cpSeed[1]])), Z.class.getClassLoader())); break;
                    default: handle = caller.findVirtual(owner, new String(cpSeed, 3+cpSeed[1], cpSeed[2+cpSeed[1]]), MethodType.fromMethodDescriptorString(new String(cpSeed, 3+cpSeed[1]+cpSeed[2+cpSeed[1]], cpSeed.length-(3+cpSeed[1]+cpSeed[2+cpSeed[1]])), Z.class.getClassLoader()));
                }

                // Adapts the found method to the exact call-site type; an inconvertible signature
                // throws here and ends in the BootstrapMethodError below.
                target = handle.asType(type);

            } catch (Exception exception) {
                error = exception;
                continue;
            }

            return new ConstantCallSite(target);
        }

        // Reached only after a failed attempt: complete was already set true, so the continue ends
        // the loop instead of retrying.
        throw new BootstrapMethodError();
    }

    private static StringBuilder appendString(Object receiver, Object arg) {
        // Slot 0 holds the string-append call site; a null slot means it has not been linked yet.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);

        if ( link == null ) {
            LinkageError fault;

            try {
                MethodHandle site = Z.bootstrapHandle();
                MethodType calleeType = Z.stringAppendType();
                fault = null;
                // site() rejects a result whose target type is not exactly calleeType, which lets
                // the invokeExact below match.
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(site, MethodHandles.lookup(), "", calleeType, ""), fault);

            } catch (LinkageError error) {
                fault = error;
            }

            if ( fault != null ) {
                // The failure is stored in the slot, so later calls rethrow it instead of linking
                // again.
                link = CallSiteLinkage.keep(0, null, fault);
            }
        }

        // Throws the cached LinkageError if linking failed.
        CallSite callSite = (CallSite) link.get();
        MethodHandle target = ( callSite.getTarget() );

        try {
            // invokeExact needs the static argument and return types to be exactly (Object,
            // Object) and StringBuilder, as declared in stringAppendType.
            return (StringBuilder) target.invokeExact(receiver, arg);

        } catch (Throwable t) {
            // pass rethrows t unchanged, checked exceptions included; the cast never runs because
            // pass always throws.
            throw (RuntimeException) (Object) CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by both append helpers.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);

        if ( link == null ) {
            LinkageError fault;

            try {
                MethodHandle site = MethodHandles.lookup().findStatic(Z.class, "", Z.bootstrapType());
                fault = null;
                link = CallSiteLinkage.keep(1, site, fault);

            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures become the matching LinkageError so they can be
                // cached like other link errors.
                fault = CallSiteLinkage.failure(error);

            } catch (LinkageError error) {
                fault = error;
            }

            if ( fault != null ) {
                link = CallSiteLinkage.keep(1, null, fault);
            }
        }

        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class[] bootstrapArgs = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        MethodType type = MethodType.methodType(Object.class, bootstrapArgs);
        return type;
    }

    private static MethodType stringAppendType() {
        Class[] appendArgs = {Object.class, Object.class};
        MethodType type = MethodType.methodType(StringBuilder.class, appendArgs);
        return type;
    }

    private static StringBuilder appendLong(Object receiver, long arg) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);

        if ( link == null ) {
            LinkageError fault;

            try {
                MethodHandle site = Z.bootstrapHandle();
                MethodType calleeType = Z.longAppendType();
                fault = null;
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(site, MethodHandles.lookup(), "", calleeType, ""), fault);

            } catch (LinkageError error) {
                fault = error;
            }

            if ( fault != null ) {
                link = CallSiteLinkage.keep(2, null, fault);
            }
        }

        CallSite callSite = (CallSite) link.get();
        MethodHandle target = ( callSite.getTarget() );

        try {
            return (StringBuilder) target.invokeExact(receiver, arg);

        } catch (Throwable t) {
            throw (RuntimeException) (Object) CallSiteLinkage.pass(t);
        }
    }

    /**
     * The long is a primitive parameter, so the linked target must accept a long and not a boxed
     * Long.
     */
    private static MethodType longAppendType() {
        Class[] appendArgs = {Object.class, Long.TYPE};
        MethodType type = MethodType.methodType(StringBuilder.class, appendArgs);
        return type;
    }

    // Caches each linked call site (or its linkage failure) once per slot.
    private static
    final
    class CallSiteLinkage {

        static final
        AtomicReferenceArray<CallSiteLinkage> cells;

        static {
            // One slot each for the string append (0), the bootstrap handle (1) and the long
            // append (2).
            cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        }

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object instance, LinkageError error) {
            // compareAndSet lets only the first stored result win when threads race, and
            // re-reading the slot makes every racer use that same result.
            CallSiteLinkage.cells.compareAndSet(index, null, new CallSiteLinkage(instance, error));
            return CallSiteLinkage.cells.get(index);
        }

        Object get() {
            if ( this.error != null ) {
                // Rethrows the same error object on every call for a failed slot.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrapMethod, Object callerClass, Object invokedName, Object invokedType, Object constantPool) {
            try {
                Object instance = bootstrapMethod.invokeWithArguments(callerClass, invokedName, invokedType, constantPool);

                // Checks the bootstrap result is a CallSite whose target type equals the requested
                // type exactly.
                if ( !(instance instanceof CallSite) ) {
                    throw new ClassCastException();
                } else if ( !((CallSite) instance).getTarget().type().equals(invokedType) ) {
                    throw new WrongMethodTypeException();
                }

                return instance;

            } catch (Error error) {
                throw error;

            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object callerClass, Object constantName, Object constantType, Object constantPool) {
            try {
                if ( bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class ) {
                    throw new BootstrapMethodError();
                }

                MethodHandle argument = MethodHandles.identity((Class<?>) constantType);
                Object instance = bootstrapMethod.invokeWithArguments(callerClass, constantName, constantType, constantPool);
                return argument.invoke(instance);

            } catch (Error error) {
                throw error;

            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions map to their matching errors, and any other exception becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if ( exception.getCause() instanceof LinkageError ) {
                return (LinkageError) exception.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());

            if ( exception instanceof IllegalAccessException ) {
                error = new IllegalAccessError(exception.getMessage());
            }

            if ( exception instanceof NoSuchMethodException ) {
                error = new NoSuchMethodError(exception.getMessage());
            }

            if ( exception instanceof NoSuchFieldException ) {
                error = new NoSuchFieldError(exception.getMessage());
            }

            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Generic erasure makes the cast to T unchecked, so any Throwable escapes without being
         * wrapped or declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }
}

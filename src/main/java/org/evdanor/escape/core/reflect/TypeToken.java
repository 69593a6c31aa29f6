/*
 * Computes one Type per instance from the runtime subclass and the first type parameter of
 * TypeToken, keeps a formatted string of it, and bases equals, hashCode and toString on those two
 * values. Each private helper links its call site on first use: it reads its slot in the shared
 * CallSiteLinker array, asks the handle built by bootstrapHandle to produce a ConstantCallSite,
 * and then invokes that site's target. The bootstrap handle is cached in slot 1 and the helpers
 * use slots 0 and 2 through 8. A linking failure is stored in the slot as a LinkageError, so later
 * calls rethrow it instead of linking again.
 */
package org.evdanor.escape.core.reflect;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class TypeToken<T> implements TypeProvider<T> {

    /**
     * Runs during class initialization, so slots 0 and 1 are linked before any instance exists;
     * element 0 of the returned array is taken.
     */
    private static final TypeVariable<Class<TypeToken>> typeVariable = ((TypeVariable<Class<TypeToken>>[]) findTypeParameters(TypeToken.class))[0];

    /**
     * Uses getClass(), so the result depends on the concrete subclass and not on TypeToken itself.
     * Field initializers run in source order before the constructor body, which is why type is set
     * before typeString reads it.
     */
    public final Type type = (Type) resolveType(lookupTypeMap(getClass(), TypeToken.class).get(TypeToken.typeVariable), StringTable.lookup(""), new Object[]{getClass(), variableName(TypeToken.typeVariable)});
    /**
     * Computed once per instance so toString does no reflective work.
     */
    private final String typeString = formatTypeName(StringTable.lookup(""), new Object[]{rawTypeName(TypeToken.class), typeToString(type)});

    protected TypeToken() {

    }

    @Override
    public final boolean equals(Object o) {
        // Identity shortcut; it skips the linked comparison.
        if (o == this) {
            return true;
        }

        // instanceof also rejects null. Two tokens of different subclasses are still equal when
        // their types compare equal.
        if (!(o instanceof TypeToken<?>)) {
            return false;
        }
        TypeToken<?> token = (TypeToken<?>) o;

        return typesEqual(this.type, token.type);
    }

    @Override
    public int hashCode() {
        // The OR only sets bits, so a type hash of 0 yields 0x250 (592) and any hash that already
        // has those bits set is returned unchanged.
        return 0x250 | type.hashCode();
    }

    @Override
    public String toString() {
        return typeString;
    }

    @Override
    public Type getType() {
        return type;
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle for all the helpers below.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TypeToken.class, "", bootstrapSignature()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError so that
                // they can be cached and rethrown.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        // Throws the cached error here when the lookup failed on an earlier call or on this one.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapSignature() {
        // Parameter order matches bootstrap: lookup, key, call-site type, encoded member
        // reference.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    // Decodes the encoded member reference and binds it as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType callType, String encoded) {
        // state is set to 2 at the top of the try, so a caught exception's continue leaves the
        // loop; the body runs at most once.
        int offset = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;

        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                // Packs the key's first eight chars into four ints, the even-indexed char in the
                // low 16 bits; for example chars 0x61 and 0x62 give 0x00620061. A key shorter than
                // eight chars throws inside the try and ends in BootstrapMethodError.
                int[] keyWords = new int[4];
                char[] keyChars = key.toCharArray();
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = encoded.toCharArray();

                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // At the start of every block of eight chars, the four accumulators are
                    // advanced through 48 rounds that mix in keyWords[round % 4] + round; int
                    // arithmetic wraps on overflow.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (keyWords[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (keyWords[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (keyWords[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }

                    // The position within the block picks the accumulator: positions 0, 2, 4 and 6
                    // use its upper 16 bits via >> 16, and odd positions use the lower 16 bits
                    // left by the char cast. Positions 4 to 7 repeat the values used at 0 to 3.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (mix0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (mix1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (mix2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (mix3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (mix0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (mix1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (mix2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (mix3 ^ chars[index]);
                            break;
                        // Unreachable, because index is never negative and so index % 8 is always
                        // in 0..7.
                        default:
                            break;
                    }
                }

                // Layout after transformation: chars[0] selects the lookup kind, chars[1] is the
                // owner-name length n, and the owner name occupies indices 2 to n+1. chars[n+2] is
                // the member-name length m, the name starts at n+3, and the descriptor fills the
                // rest; with n=3 and m=2 the name is chars 6 and 7 and the descriptor starts at 8.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle returnedHandle;
                // Only the value 184 selects a static lookup; any other value resolves a virtual
                // method on the owner.
                switch (chars[0]) {
                case 184:
                    returnedHandle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), TypeToken.class.getClassLoader()));
                    break;
                default:
                    returnedHandle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), TypeToken.class.getClassLoader()));
                    break;
                }

                // Adapts the found handle to the call-site type; an incompatible shape throws here
                // and is caught below.
                target = returnedHandle.asType(callType);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(target);
        }

        Exception lastFailure = failure;
        // Reached only when the try block threw.
        throw new BootstrapMethodError();
    }

    private static TypeVariable<Class<TypeToken>>[] findTypeParameters(Object owner) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // site compares the produced target's type with bootstrapType(), so the linked
                // method must take one Object and return TypeVariable[].
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", bootstrapType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types, hence the Object argument and the cast of
            // the result.
            return (TypeVariable<Class<TypeToken>>[]) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unwrapped, checked or not.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(TypeVariable[].class, new Class[]{Object.class});
    }

    private static Object resolveType(Object variable, Object format, Object[] parameters) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                // Slot 2; the linked target takes (Object, Object, Object[]) and returns Object.
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveTypeSignature(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(variable, format, parameters);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType resolveTypeSignature() {
        return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object[].class});
    }

    private static Map lookupTypeMap(Object owner, Object supertype) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                // Slot 3; the target must return a Map for the cast to succeed.
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupTypeMapSignature(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (Map) ((CallSite) linked.get()).getTarget().invokeExact(owner, supertype);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType lookupTypeMapSignature() {
        return MethodType.methodType(Map.class, new Class[]{Object.class, Object.class});
    }

    private static String variableName(Object variable) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                // Slot 4; the same (Object)String shape is reused by slots 6 and 7.
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", variableNameSignature(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(variable);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType variableNameSignature() {
        return MethodType.methodType(String.class, new Class[]{Object.class});
    }

    private static String formatTypeName(Object format, Object[] parameters) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                // Slot 5; takes a format object plus an argument array, as used to build
                // typeString.
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", formatTypeNameSignature(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(format, parameters);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType formatTypeNameSignature() {
        return MethodType.methodType(String.class, new Class[]{Object.class, Object[].class});
    }

    private static String rawTypeName(Object variable) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                // Reuses variableNameSignature because the shape (Object)String is identical; only
                // the slot differs.
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", variableNameSignature(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(variable);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String typeToString(Object type) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                // Slot 7, again linked with the (Object)String shape.
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", variableNameSignature(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static boolean typesEqual(Object first, Object second) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typesEqualSignature(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            // The (boolean) cast makes invokeExact expect a primitive boolean return, which
            // matches Boolean.TYPE in typesEqualSignature.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType typesEqualSignature() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{Object.class, Object.class});
    }

    /**
     * Each instance is an immutable result for one slot, holding either a linked value or the
     * error that linking raised.
     */
    private static final class CallSiteLinker {

        /**
         * Nine slots, indexed 0 to 8, matching the indexes used by the helpers above.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result; a thread that loses the race gets
            // the winner's cell, so all threads see one outcome.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every call rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object rtn = bootstrap.invokeWithArguments(parameters);
                if (rtn instanceof CallSite) {
                    // parameters[2] is the MethodType argument, since the order is lookup, name,
                    // type, extra.
                    if (!((CallSite) rtn).getTarget().type().equals(parameters[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return rtn;
                    }
                } else {
                    // A bootstrap that returns something other than a CallSite is treated as a
                    // failure and wrapped below.
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                // Requires a bootstrap handle with at least two parameters whose first is a
                // Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the class in parameters[2]
                // casts it to that class.
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError already present as the cause is returned as is.
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            // IncompatibleClassChangeError is the default; the checks below replace it for the
            // three specific exception kinds.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call site, so any throwable is rethrown
         * without a throws clause. The RuntimeException return type lets callers write throw
         * pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}

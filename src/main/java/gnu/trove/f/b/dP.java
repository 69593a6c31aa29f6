/*
 * Writes float-double pairs into a StringBuilder: each call to a emits the float, a separator,
 * then the double, with another separator before every pair except the first. Each of the four
 * writes passes the builder and a value to its own lazily linked method-handle call site, kept in
 * slots 0, 2, 3 and 4 of CallSiteCell.cells. Slot 1 caches the handle to the private bootstrap
 * that every site is linked through. bootstrap unscrambles its encoded argument into an owner
 * class, method name and descriptor, resolves that method and fixes it in a ConstantCallSite. A
 * slot is filled once, with either a site or the linkage error, and reused after that.
 */
package gnu.trove.f.b;

import gnu.trove.g.D;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each instance keeps its own first-pair flag, so one instance covers one run of calls into one
 * builder.
 */
class dP implements D {
    final dO b;
    /**
     * The builder passed in by the constructor's caller; every write lands in it directly.
     */
    final StringBuilder a;
    /**
     * True until the first call to a, which lets a skip the between-pairs separator exactly once.
     */
    private boolean c;

    /**
     * Starts with c set so that the first pair gets no leading separator.
     */
    dP(dO owner, StringBuilder builder) {
        b = owner;
        a = builder;
        c = true;
    }

    @Override
    public boolean a(float f, double d) {
        // The flag is cleared before writing, so if a later write throws on the first pair, later
        // pairs still start with a separator.
        if (c) {
            c = false;
        } else {
            appendSeparator(a, bX$dz.y(""));
        }
        appendFloat(a, f);
        // Uses slot 3, not slot 0, so this site is linked separately from the one between pairs
        // even though both have type appendType.
        appendSeparatorAfterFloat(a, bX$dz.y(""));
        appendDouble(a, d);
        return true;
    }

    /**
     * Builds a keystream from the first eight chars of name and XORs it over encoded, then reads
     * the target from the result and returns it as a ConstantCallSite adapted to type. A name
     * shorter than eight chars throws during key packing, and that failure ends in
     * BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int index = 0;
        Object target = null;
        int attempt = 0;
        Exception failure = null;
        while (attempt == 0) {
            MethodHandle handle;
            try {
                // This is set before any work so the while condition is false after a caught
                // exception; continue then leaves the loop and the method throws instead of
                // retrying.
                attempt = 2;
                // All four 32-bit state words start at zero, so the keystream depends only on
                // keyWords.
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] keyWords = new int[4];
                char[] keyChars = name.toCharArray();
                // Packs chars in pairs with the odd index in the high 16 bits: chars 0x41 at index
                // 0 and 0x42 at index 1 give 0x00420041.
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                // Decode owner class, method name and descriptor with a keystream derived from the call name
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    // Runs 48 mixing rounds before positions 0, 8, 16 and so on, so each block of
                    // eight chars uses freshly advanced state.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // Integer overflow wraps silently and is part of the mixing; each
                            // round folds in keyWords[round % 4] plus the round number.
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Offsets 0-3 and 4-7 of a block reuse the same four words. Even offsets take
                    // the high 16 bits of state0 or state2, and odd offsets take the low 16 bits
                    // of state1 or state3 through the char cast.
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) (state0 >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (state1 ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) (state2 >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (state3 ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) (state0 >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (state1 ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) (state2 >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (state3 ^ chars[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // In the decoded chars, chars[0] is the call kind and chars[1] is the owner name
                // length n, with the owner name at 2..n+1. chars[n+2] is the method name length m,
                // with the name at n+3..n+m+2, and the descriptor runs from n+m+3 to the end. With
                // n=4 and m=6, the descriptor starts at index 13.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    // 0xB8 (invokestatic) selects a static target
                    case '\u00b8':
                        // The descriptor is parsed with this class's loader, so the types named in
                        // it resolve as they would for this class.
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), dP.class.getClassLoader()));
                        break;
                    // Any other kind resolves a virtual method, whose handle takes the receiver as
                    // its first parameter.
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), dP.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the requested call-site type and throws if no
                // conversion exists; that exception also ends in BootstrapMethodError.
                handle = found.asType(type);
            } catch (Exception thrown) {
                failure = thrown;
                continue;
            }
            // A ConstantCallSite never changes its target, so each slot links once.
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Links slot 0 on first use, then calls its target with the builder and the between-pairs
     * separator. If linking failed, the cached LinkageError is thrown on this call and on every
     * later one.
     */
    private static StringBuilder appendSeparator(Object builder, Object separator) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // site checks that the result is a CallSite of exactly appendType(). keep stores
                // it only if the slot is still empty, so racing threads all end up using the first
                // stored site.
                linked = CallSiteCell.keep(0,
                        CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // The failure is cached as well, so linking is not retried.
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // The Object parameters and the StringBuilder cast make this call's symbolic type
            // exactly (Object,Object)StringBuilder, matching appendType; invokeExact throws
            // WrongMethodTypeException on any difference.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, separator);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, checked or not; its RuntimeException
            // return type only lets this line read as a throw.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Looks up the handle to bootstrap once and caches it in slot 1, shared by all four sites.
     * Reflective exceptions are turned into matching LinkageErrors through failure, so they are
     * cached and rethrown like other link errors.
     */
    private static MethodHandle linkHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(dP.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return ((MethodHandle) linked.get());
    }

    /**
     * Matches bootstrap's signature: lookup, name, requested type and an encoded String, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class,
                MethodType.class, String.class };
        return (MethodType) MethodType.methodType(Object.class, parameters);
    }

    /**
     * The exact type both separator call sites must have; site rejects a target of any other type.
     */
    private static MethodType appendType() {
        Class<?>[] parameters = new Class<?>[] { Object.class, Object.class };
        return (MethodType) MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Uses the same link-once pattern as appendSeparator, on slot 2, with a float parameter so the
     * value is passed unboxed.
     */
    private static StringBuilder appendFloat(Object builder, float value) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2,
                        CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "", floatAppendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            // The float parameter and the cast give the symbolic type (Object,float)StringBuilder,
            // which must equal floatAppendType for invokeExact to succeed.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Must stay in step with appendFloat's parameters and cast, or invokeExact fails.
     */
    private static MethodType floatAppendType() {
        Class<?>[] parameters = new Class<?>[] { Object.class, float.class };
        return (MethodType) MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Same shape as appendSeparator but backed by slot 3, so the separator inside a pair has its
     * own linked site and its own cached failure.
     */
    private static StringBuilder appendSeparatorAfterFloat(Object builder, Object separator) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3,
                        CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, separator);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Uses the same link-once pattern on slot 4, with a double parameter so the value is passed
     * unboxed.
     */
    private static StringBuilder appendDouble(Object builder, double value) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4,
                        CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "", doubleAppendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            // The double parameter and the cast give the symbolic type
            // (Object,double)StringBuilder, which must equal doubleAppendType.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Must stay in step with appendDouble's parameters and cast, or invokeExact fails.
     */
    private static MethodType doubleAppendType() {
        Class<?>[] parameters = new Class<?>[] { Object.class, double.class };
        return (MethodType) MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Immutable holder for either a linked value or the LinkageError from linking it, kept in the
     * shared cells array by slot. In this class, slots 0, 2, 3 and 4 hold call sites and slot 1
     * holds the bootstrap handle.
     */
    private static final class CallSiteCell {
        final Object value;
        final LinkageError error;
        /**
         * There are five slots, one per index used above, and an empty slot means not yet linked.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new cell only into an empty slot. Reading back afterwards
         * returns whichever cell won, so every caller for a slot sees the same value or error.
         */
        static CallSiteCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCell(value, error));
            return (CallSiteCell) cells.get(i);
        }

        /**
         * Throws the stored error instead of returning a null value, so a failed link surfaces as
         * the same LinkageError on every use.
         */
        Object get() {
            if (error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with the given arguments and accepts only a CallSite whose target
         * type equals arguments[2], the requested type. Errors pass through unchanged, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            throw new BootstrapMethodError();
        }

        /**
         * Returns the cause when it is already a LinkageError. Otherwise it maps
         * IllegalAccessException to IllegalAccessError, NoSuchMethodException to NoSuchMethodError
         * and NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when there is one, else the
            // exception itself, so the reflective detail stays in the chain.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked throwable leave without a throws clause at the
         * call site; nothing is wrapped or copied.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}

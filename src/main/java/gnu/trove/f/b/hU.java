/*
 * Writes one key/byte entry per call of a into a caller-supplied StringBuilder, putting a
 * separator before each entry except the first, and returns true every time. The appends go
 * through static helpers that each invoke a lazily linked call site, passing the builder returned
 * by the previous helper to the next. On first use each helper gets the bootstrap handle, has
 * bootstrap rebuild a class, member name and descriptor from an XOR-encoded operand, and caches
 * the resulting call site, or its linkage failure, in a shared AtomicReferenceArray.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class hU implements gnu.trove.g.ac {
    /**
     * Starts true, so the first entry gets no leading separator; the first call of a clears it for
     * good.
     */
    private boolean first;
    final StringBuilder builder;
    final hS owner;

    hU(hS owner, StringBuilder builder) {
        this.owner = owner;
        this.builder = builder;
        this.first = true;
    }

    /**
     * Called once per entry; the separator is written before the entry, never after, so no
     * separator trails the last entry.
     */
    @Override public boolean a(Object key, byte value) {
        if (this.first) {
            this.first = false;
        } else {
            // The StringBuilder this returns is ignored; the entry below starts again from the
            // builder field.
            hU.appendSeparator(this.builder, bX$dz.y(""));
        }

        // Runs innermost first: the key goes in, then a string from bX$dz.y, then the byte, which
        // widens to the int parameter of appendByte; each helper takes the StringBuilder returned
        // by the one before.
        hU.appendByte(hU.appendString(hU.appendObject(builder, key), bX$dz.y("")), value);
        // Returns true for every entry, whatever was appended.
        return true;
    }

    // Decrypts the owner class, member name and descriptor packed into the operand and links a constant call site to them.
    static private Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String operand) {
        CallSite callSite = null;
        MethodHandle handle = null;
        boolean failed = false;
        Object failure = null;
        try {
            int[] intArray = null;
            char[] token = null;
            char[] ch = null;
            // Set before any parsing, so an exception at any later step leaves it true and ends in
            // BootstrapMethodError.
            failed = true;
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            // Packs the key's first eight chars pairwise into four ints, the even char in the low
            // 16 bits; a key shorter than eight chars throws here and linking fails.
            intArray = new int[4];
            token = key.toCharArray();
            intArray[0] = (token[1] << 16) | token[0];
            intArray[1] = (token[3] << 16) | token[2];
            intArray[2] = (token[5] << 16) | token[4];
            intArray[3] = (token[7] << 16) | token[6];
            ch = operand.toCharArray();
            int length = ch.length;
            // XORs every operand char in place with a keystream; the four state words carry over
            // between 8-char blocks and are never reset.
            for (int index = 0; index < length; index++) {
                // Every eight chars, at index 0, 8, 16 and so on, the state words are stirred
                // again before the next block is used.
                if ((index % 8) == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // Each of the 48 rounds adds in key word round % 4 plus the round number;
                        // int overflow wraps, and >> keeps the sign bit.
                        state1 = state1 + (state0 + ((state0 << 6) ^ (state0 >> 8)) + (intArray[round % 4] + round));
                        state0 = state0 + (state1 + ((state1 << 6) ^ (state1 >> 8)) + (intArray[round % 4] + round));
                        state3 = state3 + (state2 + ((state2 << 6) ^ (state2 >> 8)) + (intArray[round % 4] + round));
                        state2 = state2 + (state3 + ((state3 << 6) ^ (state3 >> 8)) + (intArray[round % 4] + round));
                    }
                }
                // Even positions take the upper 16 bits of state0 or state2, odd ones take state1
                // or state3, whose upper bits the char cast drops.
                switch (index % 8) {
                case 0:
                    ch[index] = (char) ((state0 >> 16) ^ ch[index]);
                    break;
                case 1:
                    ch[index] = (char) (state1 ^ ch[index]);
                    break;
                case 2:
                    ch[index] = (char) ((state2 >> 16) ^ ch[index]);
                    break;
                case 3:
                    ch[index] = (char) (state3 ^ ch[index]);
                    break;
                case 4:
                    ch[index] = (char) ((state0 >> 16) ^ ch[index]);
                    break;
                case 5:
                    ch[index] = (char) (state1 ^ ch[index]);
                    break;
                case 6:
                    ch[index] = (char) ((state2 >> 16) ^ ch[index]);
                    break;
                case 7:
                    ch[index] = (char) (state3 ^ ch[index]);
                    break;
                }
            }
            // Decoded layout: ch[1] is the class-name length and the name starts at 2. If ch[1] is
            // 5, the name fills 2..6 and ch[7] holds the member-name length; if that is 3, the
            // member name fills 8..10 and the descriptor runs from 11 to the end.
            Class target = Class.forName(new String(ch, 2, ch[1]));
            // A leading char of 184 selects a static lookup; any other value looks up a virtual
            // method.
            switch (ch[0]) {
            case 184:
                handle = lookup.findStatic(target, new String(ch, ch[1] + 3, ch[ch[1] + 2]), MethodType.fromMethodDescriptorString(new String(ch, (ch[1] + ch[ch[1] + 2]) + 3, ch.length - ((ch[1] + ch[ch[1] + 2]) + 3)), hU.class.getClassLoader()));
                break;
            default:
                handle = lookup.findVirtual(target, new String(ch, ch[1] + 3, ch[ch[1] + 2]), MethodType.fromMethodDescriptorString(new String(ch, (ch[1] + ch[ch[1] + 2]) + 3, ch.length - ((ch[1] + ch[ch[1] + 2]) + 3)), hU.class.getClassLoader()));
                break;
            }
            // Adapts the handle to the call site's type; a mismatch throws an exception that the
            // catch below turns into a failure.
            handle = handle.asType(type);
            failed = false;
            callSite = new ConstantCallSite(handle);
        } catch (Exception e) {
            failure = e;
        }
        // Only Exceptions are caught, so Errors from the lookups propagate as they are; the
        // BootstrapMethodError thrown here carries no cause.
        if (failed)
            throw new BootstrapMethodError();
        else
            return callSite;
    }

    /**
     * The result and both arguments are typed Object or StringBuilder so they match
     * append_method_type exactly, as invokeExact requires.
     */
    private static StringBuilder appendSeparator(Object target, Object separator) {
        // Cell 0 caches this helper's call site; every call after the first skips linking.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The argument order is lookup, name, method type, operand; site compares the
                // built call site's type with the third argument.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrap_handle_(), MethodHandles.lookup(), "", append_method_type(), ""), null);
            } catch (LinkageError error) {
                // A failed link is stored too, so later calls rethrow the same error instead of
                // linking again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // The StringBuilder cast fixes the symbolic return type to match the call site's type,
            // which invokeExact needs.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, separator);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle that site invokes, shared by every helper in this class.
     */
    private static MethodHandle bootstrap_handle_() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(hU.class, "", hU.bootstrap_type()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are turned into matching LinkageErrors before
                // caching, so get rethrows an Error.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameter list of bootstrap: lookup, key string, call-site type and operand,
     * returning Object.
     */
    private static MethodType bootstrap_type() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shared by appendSeparator, appendString and appendObject, which all pass two Objects and
     * return a StringBuilder.
     */
    private static MethodType append_method_type() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder appendByte(Object target, int value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrap_handle_(), MethodHandles.lookup(), "", append_type(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Used only by appendByte; an int second parameter instead of Object.
     */
    private static MethodType append_type() {
        Class[] parameters = new Class[]{Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 3; same linking pattern as appendSeparator, under its own cache cell.
     */
    private static StringBuilder appendString(Object target, Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrap_handle_(), MethodHandles.lookup(), "", append_method_type(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static StringBuilder appendObject(Object builder, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrap_handle_(), MethodHandles.lookup(), "", append_method_type(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; exactly one of the two is
     * set per cell.
     */
    final static private class CallSiteLinkage {
        /**
         * Five cells, one per helper plus one for the bootstrap handle; the indices are fixed in
         * the helpers.
         */
        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first result stored wins when threads race, and every
         * thread then reads back that same entry.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown on every call, not only the first.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            else
                return this.value;
        }

        /**
         * Invokes the bootstrap with the given arguments and accepts only a CallSite whose target
         * type equals arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    MethodType targetType = ((CallSite) made).getTarget().type();
                    // Checked here because the helpers call the target with invokeExact, which
                    // needs this exact type.
                    if (!targetType.equals(arguments[2])) throw new WrongMethodTypeException();
                }
                else
                    throw new ClassCastException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable rewrapped) {
                throw new BootstrapMethodError(rewrapped);
            }
        }

        /**
         * Like site, but the bootstrap's result is passed through identity on the class in
         * arguments[2], which converts it to that type or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = null;
                // Needs at least two parameters with a Lookup first; otherwise it fails before
                // invoking.
                if ((bootstrap.type().parameterCount() < 2) || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                else {
                    result = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class) arguments[2]).invoke(result);
                }

            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the default
         * IncompatibleClassChangeError is replaced by the Error matching the exception type.
         */
        static LinkageError failure(ReflectiveOperationException re) {
            LinkageError le;
            if (re.getCause() instanceof LinkageError) {
                le = (LinkageError) re.getCause();
            }
            else {
                le = new IncompatibleClassChangeError(re.getMessage());
                if (re instanceof IllegalAccessException) {
                    le = new IllegalAccessError(re.getMessage());
                }

                if (re instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(re.getMessage());
                }

                if (re instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(re.getMessage());
                }

                // Chains the original cause, or the reflective exception itself when it has none.
                le.initCause(re.getCause() == null ? re : re.getCause());
            }
            return le;
        }

        // Rethrows any throwable without wrapping it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is erased, so this cast is unchecked and checked exceptions escape undeclared; the
            // RuntimeException return type lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}

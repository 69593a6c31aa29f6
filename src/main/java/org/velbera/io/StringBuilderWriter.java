/*
 * A Writer that collects everything written to it in one StringBuilder, sending each append, write
 * and toString through a private static helper that calls a method handle held in a lazily linked
 * call site. Each helper owns one slot of a shared seven-slot atomic array. On first use it links
 * its call site by invoking the bootstrap method through a cached handle, then stores either the
 * call site or the LinkageError that linking threw. The bootstrap builds a key from the call site
 * name, unmixes the encoded parameter string with it, reads an owner class, member name and
 * descriptor from the result, and returns a ConstantCallSite. close and flush do nothing.
 */
package org.velbera.io;

import java.io.Serializable;
import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StringBuilderWriter extends Writer implements Serializable {

    /**
     * Every write lands here. With the third constructor the caller keeps a reference to this same
     * builder, so outside edits show up in toString, and getBuilder returns this instance itself.
     */
    private final StringBuilder builder;

    public StringBuilderWriter() {
        this.builder = new StringBuilder();
    }

    public StringBuilderWriter(int capacity) {
        // The capacity only presizes the buffer. A negative value makes the StringBuilder
        // constructor throw NegativeArraySizeException.
        this.builder = new StringBuilder(capacity);
    }

    public StringBuilderWriter(StringBuilder builder) {
        // A null argument is replaced by a fresh builder, so the field is never null.
        this.builder = builder != null ? builder : new StringBuilder();
    }

    @Override
    public Writer append(char c) {
        // The helper's StringBuilder result is discarded, and this writer is returned so calls can
        // be chained.
        appendChar(this.builder, c);
        return this;
    }

    @Override
    public Writer append(CharSequence csq) {
        // Unlike write(String), a null csq is not filtered out here and is handed on as is.
        appendSequence(this.builder, csq);
        return this;
    }

    @Override
    public Writer append(CharSequence csq, int start, int end) {
        // start and end are passed on unchanged, so any range checks are left to the linked
        // target.
        appendRange(this.builder, csq, start, end);
        return this;
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void write(String str) {
        // A null string is dropped silently rather than appended.
        if (str != null) {
            appendString(this.builder, str);
        }
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        // A null array is ignored, but off and len are not checked here.
        if (cbuf != null) {
            appendChars(this.builder, cbuf, off, len);
        }
    }

    public StringBuilder getBuilder() {
        return this.builder;
    }

    @Override
    public String toString() {
        return buildString(this.builder);
    }

    /**
     * Bootstrap for the call sites: the call site name supplies the key, and encodedParams holds
     * the target description, unmixed in place.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String dynamicInvokerName, MethodType dynamicInvokerType, String encodedParams) {
        Error error = null;
        // The body runs at most once. It ends either by returning the call site or through the
        // catch, which clears repeat so the stored error is thrown after the loop.
        for (boolean repeat = true; repeat; repeat = false) {
            try {
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                // the key is built from the first eight characters of the call site name
                int[] key = new int[4];
                // The name must have at least eight characters. A shorter one throws an index
                // exception, which the catch below turns into BootstrapMethodError.
                char[] nameChars = dynamicInvokerName.toCharArray();
                // Each key word packs two name characters, the odd one in the high half. For
                // example, characters 0x61 then 0x62 give 0x00620061.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] decoded = encodedParams.toCharArray();
                int length = decoded.length;
                for (int index = 0; index < length; index++) {
                    // the mixing state is advanced once per block of eight characters
                    if (index % 8 == 0) {
                        // There are 48 rounds for each block of eight characters, and round r adds
                        // key[r % 4] + r. For example, round 5 adds key[1] + 5.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of a block use mixA, 1 and 5 mixB, 2 and 6 mixC, 3 and 7
                    // mixD. The char cast keeps only the low 16 bits, so the >> 16 cases take the
                    // upper half of mixA or mixC.
                    switch (index % 8) {
                        case 0:
                            decoded[index] = (char) (mixA >> 16 ^ decoded[index]);
                            break;
                        case 1:
                            decoded[index] = (char) (mixB ^ decoded[index]);
                            break;
                        case 2:
                            decoded[index] = (char) (mixC >> 16 ^ decoded[index]);
                            break;
                        case 3:
                            decoded[index] = (char) (mixD ^ decoded[index]);
                            break;
                        case 4:
                            decoded[index] = (char) (mixA >> 16 ^ decoded[index]);
                            break;
                        case 5:
                            decoded[index] = (char) (mixB ^ decoded[index]);
                            break;
                        case 6:
                            decoded[index] = (char) (mixC >> 16 ^ decoded[index]);
                            break;
                        case 7:
                            decoded[index] = (char) (mixD ^ decoded[index]);
                            break;
                        default:
                            break;
                    }
                }
                // decoded layout: kind, owner length, owner, name length, name, descriptor
                Class owner = Class.forName(new String(decoded, 2, decoded[1]));
                MethodHandle mh;
                // The first decoded character picks the lookup kind. Any value other than 0xb8
                // falls through to findVirtual.
                switch (decoded[0]) {
                    // 0xb8 is the invokestatic opcode
                    case '\u00b8':
                        // Offsets for owner length L and name length N: owner at 2..L+1, N at L+2,
                        // name at L+3..L+N+2, descriptor from L+N+3 to the end. For example, L=5
                        // and N=3 put the descriptor at index 11.
                        mh = caller.findStatic(owner, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3,
                                decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), StringBuilderWriter.class.getClassLoader()));
                        break;
                    default:
                        mh = caller.findVirtual(owner, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3,
                                decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), StringBuilderWriter.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the type the call site asked for. A
                // ConstantCallSite keeps that target fixed.
                return new ConstantCallSite(mh.asType(dynamicInvokerType));
            } catch (Exception e) {
                // Any exception from decoding, class loading or lookup ends here. The error that
                // is thrown does not carry the original exception.
                error = new BootstrapMethodError();
                repeat = false;
            }
        }
        throw error;
    }

    private static StringBuilder appendChar(Object builder, char ch) {
        // A null cell means this site has not been linked yet. Once filled, the cell is reused for
        // the rest of the class's life.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // Links the call site once by passing lookup, name, this site's type and the
                // parameter string to the bootstrap handle.
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
            } catch (LinkageError le) {
                // A linking failure is cached too, so each later call rethrows the same
                // LinkageError and does not relink.
                cache = CallSiteCache.keep(0, null, le);
            }
        }
        try {
            // invokeExact demands the exact type (Object, char)StringBuilder, which is why the
            // builder parameter is declared as Object and the result is cast.
            return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(builder, ch);
        } catch (Throwable throwable) {
            // pass rethrows the target's throwable unchanged, checked or not.
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                // Resolved once and cached in slot 1, shared by every helper. The looked-up type
                // is bootstrapType, which matches bootstrap's parameter list.
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringBuilderWriter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException rofe) {
                // A reflective lookup failure is turned into the LinkageError that the JVM would
                // raise for the same problem, then cached.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(rofe));
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(1, null, le);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // These four types line up with bootstrap's parameters: Lookup, call site name, call site
        // type and encoded string.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType appendCharType() {
        Class<?>[] parameters = { Object.class, Character.TYPE };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder appendSequence(Object builder, Object seq) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSequenceType(), ""), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(2, null, le);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(builder, seq);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodType appendSequenceType() {
        Class<?>[] parameters = { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder appendRange(Object builder, Object seq, int start, int end) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendRangeType(), ""), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(3, null, le);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(builder, seq, start, end);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodType appendRangeType() {
        Class<?>[] parameters = { Object.class, Object.class, Integer.TYPE, Integer.TYPE };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder appendString(Object builder, Object str) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                // This helper uses its own slot 4 but shares the (Object, Object)StringBuilder
                // shape of appendSequence.
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSequenceType(), ""), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(4, null, le);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(builder, str);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static StringBuilder appendChars(Object builder, char[] chars, int offset, int length) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharsType(), ""), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(5, null, le);
            }
        }
        try {
            // The same exact-type rule holds here: (Object, char[], int, int)StringBuilder.
            return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(builder, chars, offset, length);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodType appendCharsType() {
        Class<?>[] parameters = { Object.class, char[].class, Integer.TYPE, Integer.TYPE };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static String buildString(Object builder) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(6, null, le);
            }
        }
        try {
            // The result is cast to String to match toStringType for invokeExact.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(builder);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodType toStringType() {
        Class<?>[] parameters = { Object.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteCache {

        /**
         * Slots 0 and 2 to 6 hold the call sites of the helpers, and slot 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);

        /**
         * A CallSite or a MethodHandle, depending on the slot. It is null when error is set.
         */
        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int i, Object value, LinkageError error) {
            // Only the first entry stored in a slot is kept. A thread that loses the race gets the
            // winner's entry, so all callers share one result.
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached linking failure is thrown again on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)  {
            try {
                // arguments[2] is the call site type that the helpers pass, and the check below
                // compares the linked target against it.
                Object cs = bootstrap.invokeWithArguments(arguments);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs, since invokeExact in the helpers
                // would fail on it anyway.
                if (!((CallSite) cs).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // If the exception already wraps a LinkageError, that cause is returned directly.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // The default is IncompatibleClassChangeError. An access, method or field exception is
            // replaced by the matching error subtype.
            LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                le = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            le.initCause(ex.getCause() == null ? ex : ex.getCause());
            return le;
        }

        /**
         * The unchecked cast to T erases at runtime, so t is thrown without wrapping even if it is
         * checked. The RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

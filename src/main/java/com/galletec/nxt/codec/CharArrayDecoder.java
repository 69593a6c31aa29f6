/*
 * Decodes the first bytes of an array into a char[] in four steps: it gets a Charset, makes a
 * CharsetDecoder from it, wraps the bytes in a ByteBuffer, decodes them to a CharBuffer and turns
 * that buffer into a char[]. Each step is a static helper that links its call site once through
 * the bootstrap method. It then stores the site, or the LinkageError from linking, in its own slot
 * of a shared atomic array and calls the site's target with exact types. The bootstrap handle sits
 * in slot 1 of the same array and is shared by every call site.
 */
package com.galletec.nxt.codec;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Decodes a byte payload into a {@code char[]}. Every library call goes
 * through a lazily linked call site whose target is resolved by
 * {@link #bootstrap}.
 */
class CharArrayDecoder extends ByteDecodeTask<char[]> {

    /**
     * Same object that was handed to the superclass constructor, also kept here.
     */
    final EncodedPayload owner;

    CharArrayDecoder(final EncodedPayload source) {
        super(source);
        this.owner = source;
    }

    /**
     * Always decodes from offset 0. Java evaluates arguments left to right, so the charset and
     * decoder are obtained before the bytes are wrapped, and the CharBuffer is converted last.
     */
    char[] decodeChars(final byte[] bytes, final int length) {
        return decodeToChars(decode(newDecoder(charset()),
                wrapBytes(bytes, 0, length)));
    }


    @Override
    char[] decodeBytes(final byte[] bytes, final int length) {
        // Returns the char[] from decodeChars to the superclass, whose type parameter is char[].
        return decodeChars(bytes, length);
    }

    /**
     * Bootstrap for every lazy call site of this class. {@code name} holds the
     * key, {@code payload} the enciphered target: kind, owner class, method
     * name and method descriptor. The resolved handle is adapted to the
     * call site's type.
     */
    @SuppressWarnings("unused")
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String payload) {
        // Every step that can fail sits inside the try, so any failure in deciphering, class
        // loading or lookup ends as a BootstrapMethodError.
        MethodHandle handle;
        try {
            int mixA = 0;
            int mixB = 0;
            int mixC = 0;
            int mixD = 0;
            int[] key = new int[4];
            char[] nameChars = name.toCharArray();
            // The key takes the first eight chars of name, two per int, with the odd index in the
            // upper 16 bits. For example, chars 0x0061 and 0x0062 give key[0] = 0x00620061. A name
            // shorter than eight chars throws ArrayIndexOutOfBoundsException, which the catch
            // turns into BootstrapMethodError.
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] data = payload.toCharArray();
            int length = data.length;
            // Deciphers the payload in place by XOR with the four mix values. The state carries
            // over from block to block, so deciphering must start at index 0 and run in order.
            for (int index = 0; index < length; index++) {
                // the keystream is re-mixed every eight characters
                if (index % 8 == 0) {
                    // Runs 48 rounds, each adding key[round % 4] + round. Overflow wraps silently,
                    // and the wrapped values are part of the keystream.
                    for (int round = 0; round <= 47; round++) {
                        mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                        mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                        mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                        mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                    }
                }
                // Even positions XOR with the upper 16 bits of mixA or mixC. Odd positions XOR
                // with the low 16 bits of mixB or mixD, which the char cast keeps. Positions 4 to
                // 7 reuse the same values as 0 to 3, because the state changes only at block
                // starts.
                switch (index % 8) {
                    case 0:
                        data[index] = (char) (mixA >> 16 ^ data[index]);
                        break;
                    case 1:
                        data[index] = (char) (mixB ^ data[index]);
                        break;
                    case 2:
                        data[index] = (char) (mixC >> 16 ^ data[index]);
                        break;
                    case 3:
                        data[index] = (char) (mixD ^ data[index]);
                        break;
                    case 4:
                        data[index] = (char) (mixA >> 16 ^ data[index]);
                        break;
                    case 5:
                        data[index] = (char) (mixB ^ data[index]);
                        break;
                    case 6:
                        data[index] = (char) (mixC >> 16 ^ data[index]);
                        break;
                    case 7:
                        data[index] = (char) (mixD ^ data[index]);
                        break;
                    default:
                        break;
                }
            }
            // Deciphered layout: data[0] is the kind and data[1] is the class-name length n, with
            // the name at 2..n+1. data[n+2] is the method-name length m, with the name at
            // n+3..n+m+2, and the descriptor fills the rest. For n=3 and m=2, the method name is
            // at 6-7 and the descriptor starts at 8.
            Class<?> ownerClass = Class.forName(new String(data, 2, data[1]));
            String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
            // Resolves the descriptor's types with this class's loader.
            MethodType methodType = MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                    data.length - (data[1] + data[data[1] + 2] + 3)), CharArrayDecoder.class.getClassLoader());
            MethodHandle resolved;
            // 0xb8 is the invokestatic opcode; any other kind resolves a virtual method
            switch (data[0]) {
                case '\u00b8':
                    resolved = lookup.findStatic(ownerClass, methodName, methodType);
                    break;
                default:
                    resolved = lookup.findVirtual(ownerClass, methodName, methodType);
                    break;
            }
            // Adapts the found handle to the call site's declared type, such as Object parameters
            // cast to the real receiver types. A mismatch that cannot be adapted throws and
            // becomes a BootstrapMethodError.
            handle = resolved.asType(type);
        } catch (Exception e) {
            // The original exception is not attached as the cause.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite keeps the linked target for good, so it is resolved only once per
        // site.
        return new ConstantCallSite(handle);
    }

    /** Lazily linked call site taking a {@code CharBuffer} to a {@code char[]}. */
    private static char[] decodeToChars(final Object buffer) {
        // Slot 0 holds this site. If two threads link at once, keep stores only the first holder
        // and both use it. A cached LinkageError is rethrown on every later call instead of
        // retrying the link.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                Object site = CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", charsArrayType(), "");
                linker = CallSiteLinker.keep(0, site, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match charsArrayType exactly: the argument
            // typed Object and the result cast to char[]. Changing either gives a
            // WrongMethodTypeException.
            return (char[]) ((CallSite) linker.get()).getTarget()
                    .invokeExact(buffer);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked exceptions included, without wrapping
            // it.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle, and every site in this class links through it.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                Object h = MethodHandles.lookup()
                        .findStatic(CharArrayDecoder.class,
                                   "", bootstrapType());
                linker = CallSiteLinker.keep(1, h, null);
            } catch (ReflectiveOperationException e) {
                // Turns a reflective failure into the matching LinkageError so it can be cached
                // like a linkage failure.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }
        // Throws the cached error if the lookup failed.
        return (MethodHandle) linker.get();
    }

    /** {@code MethodType} of {@link #bootstrap}. */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                MethodHandles.Lookup.class, String.class,
                MethodType.class, String.class);
    }

    /** Lazily linked call site decoding a {@code ByteBuffer} with a {@code CharsetDecoder}. */
    private static CharBuffer decode(final Object decoder, final Object input) {
        // Slot 2 holds this site, typed (Object, Object)CharBuffer to match decodeType.
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                Object site = CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType(), "");
                linker = CallSiteLinker.keep(2, site, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (CharBuffer) ((CallSite) linker.get()).getTarget()
                    .invokeExact(decoder, input);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /** Call-site MethodType for {@code decode(Object, Object)}. */
    private static MethodType decodeType() {
        return MethodType.methodType(CharBuffer.class,
                Object.class, Object.class);
    }

    /** Lazily linked call site producing a {@code CharsetDecoder} from a {@code Charset}. */
    private static CharsetDecoder newDecoder(final Object charset) {
        // Slot 3 holds this site, with one Object argument.
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                Object site = CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", newDecoderType(), "");
                linker = CallSiteLinker.keep(3, site, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (CharsetDecoder) ((CallSite) linker.get()).getTarget()
                    .invokeExact(charset);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /** Call-site MethodType for {@code newDecoder(Object)}. */
    private static MethodType newDecoderType() {
        return MethodType.methodType(CharsetDecoder.class,
                Object.class);
    }

    /** Lazily linked call site producing a {@code Charset}. */
    private static Charset charset() {
        // Slot 4 holds this site, whose target takes no arguments.
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                Object site = CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", charsetType(), "");
                linker = CallSiteLinker.keep(4, site, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (Charset) ((CallSite) linker.get()).getTarget()
                    .invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /** Call-site MethodType for {@code charset()}. */
    private static MethodType charsetType() {
        return MethodType.methodType(Charset.class);
    }

    /** Lazily linked call site wrapping a byte range in a {@code ByteBuffer}. */
    private static ByteBuffer wrapBytes(final byte[] bytes, final int offset, final int length) {
        // Slot 5 holds this site. decodeChars always passes an offset of 0.
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                Object site = CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", wrapType(), "");
                linker = CallSiteLinker.keep(5, site, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            return (ByteBuffer) ((CallSite) linker.get()).getTarget()
                    .invokeExact(bytes, offset, length);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /** Call-site MethodType for {@code wrapBytes(byte[], int, int)}. */
    private static MethodType wrapType() {
        return MethodType.methodType(ByteBuffer.class,
                byte[].class, int.class, int.class);
    }

    /** Call-site MethodType for {@code decodeToChars(Object)}. */
    private static MethodType charsArrayType() {
        return MethodType.methodType(char[].class,
                Object.class);
    }

    private static final class CallSiteLinker {
        /**
         * Six slots, one per index 0 to 5 used above. A new helper needs a larger array and an
         * index of its own.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells
                = new AtomicReferenceArray<>(6);
        /**
         * Callers pass either a value or an error, never both.
         */
        final Object value;
        final LinkageError error;
        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value; this.error = error;
        }
        /**
         * Returns whatever the slot holds after the compare-and-set, which may be another thread's
         * holder rather than the one just built.
         */
        static CallSiteLinker keep(final int idx, final Object value,
                                  final LinkageError error) {
            cells.compareAndSet(idx, null,
                    new CallSiteLinker(value, error));
            return cells.get(idx);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * args are lookup, name, call-site type and payload, and args[2] is the type the linked
         * target must have. A non-CallSite result or a type mismatch gets wrapped in
         * BootstrapMethodError, while an Error passes through unwrapped.
         */
        static Object site(final MethodHandle bootstrap, final Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * kind picks the error, defaulting to IncompatibleClassChangeError, whose cause is the
         * original cause or, if there is none, the exception itself.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}

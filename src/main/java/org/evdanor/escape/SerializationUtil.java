/*
 * Deep-copies objects and moves them through Java serialization to and from streams and byte
 * arrays, wrapping I/O and class-lookup failures in SerializationException. The public methods do
 * their stream work through private helpers, and each helper calls a method handle. On first use a
 * helper links a call site by running linkCallSite, which decodes a target description and
 * resolves it through a lookup. The helper then caches that call site, or the LinkageError raised
 * while linking, in its own slot of CallSiteLinker.cells. Later calls reuse the cached target with
 * invokeExact, so each helper's casts and argument types must match the MethodType it linked with.
 */
package org.evdanor.escape;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.apache.commons.lang3.SerializationException;

public class SerializationUtil {
    /**
     * Copies by writing the object to bytes and reading them back through a SerialInput built with
     * the class loader that classLoaderOf returns for the object's class; a null object returns
     * null before any serialization.
     */
    public static <T extends Serializable> T deepCopy(T object) {
        if (object == null) {
            return null;
        }
        byte[] bytes = serializeToBytes(object);
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        SerialInput inputStream = null;
        Serializable copy;
        // The outer try catches anything thrown while building or reading the input, including the
        // SerializationException wrappers made just below. It discards the input and then rethrows
        // the original failure.
        try {
            try {
                inputStream = new SerialInput(input, classLoaderOf(object.getClass()));
                copy = (Serializable) readSerialObject(inputStream);
            } catch (ClassNotFoundException error) {
                throw new SerializationException(StringDecryptor.decryptString(""), error);
            } catch (IOException error) {
                throw new SerializationException(StringDecryptor.decryptString(""), error);
            }
        } catch (Throwable error) {
            // If discarding the input itself fails, that IOException replaces the original failure
            // in a new SerializationException, and the original is lost.
            try {
                if (inputStream != null) {
                    discardSerialInput(inputStream);
                }
            } catch (IOException closeError) {
                throw new SerializationException(StringDecryptor.decryptString(""), closeError);
            }
            throw error;
        }
        // Closing only happens on the success path; an IOException from the close is wrapped, so a
        // copy that was read successfully is still not returned.
        try {
            if (inputStream != null) {
                closeSerialInput(inputStream);
            }
            return (T) copy;
        } catch (IOException error) {
            throw new SerializationException(StringDecryptor.decryptString(""), error);
        }
    }

    /**
     * Unlike deepCopy, reading back goes through deserialize's plain ObjectInputStream, with no
     * class loader taken from the object. The unchecked cast to T is erased, so a mismatch
     * surfaces only where the caller stores the result.
     */
    public static <T extends Serializable> T roundTrip(T object) {
        return (T) deserializeBytes(serializeToBytes(object));
    }

    /**
     * Writes the stream header and the object to output, then closes the stream. A null output is
     * rejected with IllegalArgumentException before anything is written.
     */
    public static void serialize(Serializable object, OutputStream output) {
        if (output == null) {
            throw new IllegalArgumentException(StringDecryptor.decryptString(""));
        }
        ObjectOutputStream outputStream = null;
        try {
            outputStream = new ObjectOutputStream(output);
            writeObject(outputStream, object);
            // Closing inside the try means a failed flush or close is reported as a
            // SerializationException rather than lost.
            outputStream.close();
        } catch (IOException error) {
            throw new SerializationException(error);
        } finally {
            // This second close runs on every path, including after the close above has already
            // run, and any IOException it raises is ignored so it cannot hide an earlier failure.
            try {
                if (outputStream != null) {
                    closeObjectOutput(outputStream);
                }
            } catch (IOException error) {
            }
        }
    }

    public static byte[] serializeToBytes(Serializable object) {
        // 512 is only the starting capacity; ByteArrayOutputStream grows as the serialized form
        // needs.
        ByteArrayOutputStream output = new ByteArrayOutputStream(512);
        serialize(object, output);
        // The cast to byte[] gives invokeExact inside toByteArray a return type matching
        // bytesType.
        return (byte[]) toByteArray(output);
    }

    /**
     * Reads one object from input and returns it unchecked as T. Because of erasure, the cast
     * performs no check here, and a wrong T fails later at the caller's assignment.
     */
    public static <T> T deserialize(InputStream input) {
        if (input == null) {
            throw new IllegalArgumentException(StringDecryptor.decryptString(""));
        }
        ObjectInputStream inputStream = null;
        try {
            inputStream = new ObjectInputStream(input);
            return (T) readStreamObject(inputStream);
        } catch (ClassCastException error) {
            throw new SerializationException(error);
        } catch (ClassNotFoundException error) {
            throw new SerializationException(error);
        } catch (IOException error) {
            throw new SerializationException(error);
        } finally {
            // Close failures are swallowed so they never replace the result or the exception
            // already leaving the method.
            try {
                if (inputStream != null) {
                    closeObjectInput(inputStream);
                }
            } catch (IOException error) {
            }
        }
    }

    /**
     * Rejects null bytes with IllegalArgumentException; an array of any other length goes to
     * deserialize, which reports unreadable content as SerializationException.
     */
    public static <T> T deserializeBytes(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException(StringDecryptor.decryptString(""));
        }
        return deserialize(new ByteArrayInputStream(bytes));
    }

    /**
     * Bootstrap with the shape (Lookup, String, MethodType, String) to Object. It decodes payload
     * using a key built from keyName, resolves the described method through hostLookup, adapts the
     * method to targetType and returns it in a ConstantCallSite.
     */
    private static Object linkCallSite(java.lang.invoke.MethodHandles.Lookup hostLookup, String keyName, java.lang.invoke.MethodType targetType, String payload) {
        int status = 0;
        Exception lastError = null;

        while (status == 0) {
            MethodHandle adapted;
            try {
                // status is set to 2 before any work, so a caught exception's continue ends the
                // loop after a single attempt and falls through to the BootstrapMethodError below.
                status = 2;
                // The four lanes start at zero once and are never reset, so each block's mask
                // depends on every earlier block as well as on the key.
                int lane0 = 0;
                int lane1 = 0;
                int lane2 = 0;
                int lane3 = 0;

                // The key comes from the call-site name; the payload is decoded in place.
                int[] keys = new int[4];
                char[] seed = keyName.toCharArray();
                // Packs the first eight chars of keyName into four ints, two chars each, with the
                // higher-indexed char in the upper 16 bits. For example, chars 0x61 then 0x62 give
                // keys[0] = 0x00620061.
                keys[0] = (seed[1] << 16) | seed[0];
                keys[1] = (seed[3] << 16) | seed[2];
                keys[2] = (seed[5] << 16) | seed[4];
                keys[3] = (seed[7] << 16) | seed[6];

                char[] decoded = payload.toCharArray();
                int total = decoded.length;

                for (int index = 0; index < total; ++index) {
                    // At the start of each 8-char block, 48 mixing rounds update all four lanes,
                    // using keys[phase % 4] plus the round number.
                    if (index % 8 == 0) {
                        for (int phase = 0; phase <= 47; ++phase) {
                            lane1 += (lane0 + ((lane0 << 6) ^ (lane0 >> 8)) + (keys[phase % 4] + phase));
                            lane0 += (lane1 + ((lane1 << 6) ^ (lane1 >> 8)) + (keys[phase % 4] + phase));
                            lane3 += (lane2 + ((lane2 << 6) ^ (lane2 >> 8)) + (keys[phase % 4] + phase));
                            lane2 += (lane3 + ((lane3 << 6) ^ (lane3 >> 8)) + (keys[phase % 4] + phase));
                        }
                    }

                    // The char cast keeps the low 16 bits, so lane0 and lane2 contribute their
                    // upper halves through the shift and lane1 and lane3 their lower halves.
                    // Positions 4 to 7 reuse the masks of positions 0 to 3, because the lanes
                    // change only at block starts.
                    switch (index % 8) {
                        case 0:
                            decoded[index] = (char) (decoded[index] ^ (lane0 >> 16));
                            break;
                        case 1:
                            decoded[index] = (char) (decoded[index] ^ lane1);
                            break;
                        case 2:
                            decoded[index] = (char) (decoded[index] ^ (lane2 >> 16));
                            break;
                        case 3:
                            decoded[index] = (char) (decoded[index] ^ lane3);
                            break;
                        case 4:
                            decoded[index] = (char) (decoded[index] ^ (lane0 >> 16));
                            break;
                        case 5:
                            decoded[index] = (char) (decoded[index] ^ lane1);
                            break;
                        case 6:
                            decoded[index] = (char) (decoded[index] ^ (lane2 >> 16));
                            break;
                        case 7:
                            decoded[index] = (char) (decoded[index] ^ lane3);
                            break;
                        default:
                            break;
                    }
                }

                // The decoded layout is: a kind char, the owner-name length, the owner name, the
                // method-name length, the method name, and the descriptor to the end. For example,
                // with decoded[1] = 5 the owner is chars 2 to 6, methodOffset is 7, the name
                // starts at 8, and the descriptor starts at 8 plus methodSize.
                Class<?> ownerType = Class.forName(new String(decoded, 2, decoded[1]));
                int methodOffset = decoded[1] + 2;
                int methodSize = decoded[methodOffset];
                int nameOffset = methodOffset + 1;
                int descriptorOffset = methodOffset + methodSize + 1;
                int descriptorSize = decoded.length - descriptorOffset;

                MethodHandle resolved;
                // Kind value 184 selects findStatic. Any other value selects findVirtual, whose
                // handle takes the receiver as its first parameter.
                switch (decoded[0]) {
                    case 184:
                        resolved = hostLookup.findStatic(ownerType,
                                new String(decoded, nameOffset, methodSize),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                        new String(decoded, descriptorOffset, descriptorSize),
                                        SerializationUtil.class.getClassLoader()));
                        break;
                    default:
                        resolved = hostLookup.findVirtual(ownerType,
                                new String(decoded, nameOffset, methodSize),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                        new String(decoded, descriptorOffset, descriptorSize),
                                        SerializationUtil.class.getClassLoader()));
                        break;
                }

                // asType converts the resolved handle to targetType, which lets callers pass
                // Object arguments while the handle casts them to the owner's real parameter
                // types.
                adapted = resolved.asType(targetType);
            } catch (Exception failed) {
                lastError = failed;
                continue;
            }
            return new ConstantCallSite(adapted);
        }

        Exception unused = lastError;
        // Reached only after a caught failure, and it carries no cause.
        throw new BootstrapMethodError();
    }

    /**
     * The cast to ClassLoader and the Object parameter give invokeExact the symbolic type
     * (Object)ClassLoader, which must equal classLoaderType for the call to succeed.
     */
    private static ClassLoader classLoaderOf(Object owner) {
        MethodHandle cached = null;
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        // Slot 0 is linked lazily. If two threads link at once, keep lets only the first stored
        // linker win, and both threads then use it.
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", classLoaderType(), ""), null);
            } catch (LinkageError error) {
                // A LinkageError is cached as well, so every later call rethrows the same error
                // instead of trying to link again.
                linker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            cached = ((CallSite) linker.get()).getTarget();
            return (ClassLoader) cached.invokeExact(owner);
        } catch (Throwable throwable) {
            // pass rethrows checked exceptions unwrapped; it is declared to return
            // RuntimeException only so that throw ends the method for the compiler.
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the bootstrap method handle itself, with the linkCallSite signature, rather
     * than a call site. Every other slot links through this handle.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle cached;
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(
                        SerializationUtil.class,
                        "",
                        linkCallSiteType());
                linker = CallSiteLinker.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError by failure
                // before they are cached.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType linkCallSiteType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType classLoaderType() {
        Class<?>[] parameters = new Class<?>[] { Object.class };
        return MethodType.methodType(ClassLoader.class, parameters);
    }

    /**
     * Slot 2. The (Object) cast and the Object argument give invokeExact the type (Object)Object,
     * which matches objectType.
     */
    private static Object readSerialObject(Object input) throws IOException, ClassNotFoundException {
        MethodHandle cached = null;
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", objectType(), ""), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            cached = ((CallSite) linker.get()).getTarget();
            return (Object) cached.invokeExact(input);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodType objectType() {
        Class<?>[] parameters = new Class<?>[] { Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 3 is used by deepCopy only when reading has failed.
     */
    private static void discardSerialInput(Object input) throws IOException {
        MethodHandle cached = null;
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            cached = ((CallSite) linker.get()).getTarget();
            cached.invokeExact(input);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodType voidObjectType() {
        Class<?>[] parameters = new Class<?>[] { Object.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 4 is used by deepCopy only after a successful read.
     */
    private static void closeSerialInput(Object input) throws IOException {
        MethodHandle cached = null;
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            cached = ((CallSite) linker.get()).getTarget();
            cached.invokeExact(input);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Slot 5, with type (Object, Object)void. The output is passed first and the value second, in
     * that order.
     */
    private static void writeObject(Object output, Object value) {
        MethodHandle cached = null;
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", writeType(), ""), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            cached = ((CallSite) linker.get()).getTarget();
            cached.invokeExact(output, value);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodType writeType() {
        Class<?>[] parameters = new Class<?>[] { Object.class, Object.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 6 runs in serialize's finally block, so it may run on a stream that has already been
     * closed.
     */
    private static void closeObjectOutput(Object output) throws IOException {
        MethodHandle cached = null;
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            cached = ((CallSite) linker.get()).getTarget();
            cached.invokeExact(output);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Slot 7 produces the serialized bytes after serialize has returned.
     */
    private static byte[] toByteArray(Object output) {
        MethodHandle cached = null;
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", bytesType(), ""), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            cached = ((CallSite) linker.get()).getTarget();
            return (byte[]) cached.invokeExact(output);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodType bytesType() {
        Class<?>[] parameters = new Class<?>[] { Object.class };
        return MethodType.methodType(byte[].class, parameters);
    }

    /**
     * Slot 8 reads from a plain ObjectInputStream; it is linked separately from slot 2 even though
     * both share objectType.
     */
    private static Object readStreamObject(Object input) throws IOException, ClassNotFoundException {
        MethodHandle cached = null;
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", objectType(), ""), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            cached = ((CallSite) linker.get()).getTarget();
            return (Object) cached.invokeExact(input);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Slot 9 runs from deserialize's finally block, on both success and failure.
     */
    private static void closeObjectInput(Object input) throws IOException {
        MethodHandle cached = null;
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            cached = ((CallSite) linker.get()).getTarget();
            cached.invokeExact(input);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Holds one linked value, or the LinkageError raised while linking it, for each of the ten
     * slots used above.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<CallSiteLinker>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and the slot is then read back, so a
         * losing thread gets the winner's linker rather than its own.
         */
        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the cached linking error on every call; otherwise returns the stored value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. The linked target must have exactly that type,
         * because callers use invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    // These two throws happen inside the try, so the Throwable catch below wraps
                    // them in BootstrapMethodError.
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. It passes the
         * bootstrap's result through identity for the Class in arguments[2], which casts the
         * result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned as is. Otherwise the exception
         * type picks the error: access failures give IllegalAccessError, missing methods
         * NoSuchMethodError, missing fields NoSuchFieldError, and anything else
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError translated = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                translated = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original exception's cause when it has one, otherwise
            // the exception itself.
            translated.initCause(error.getCause() == null ? error : error.getCause());
            return translated;
        }

        /**
         * Erasure makes the cast to T unchecked, and T is inferred as RuntimeException at call
         * sites, so any Throwable, checked or not, leaves unchanged without being declared.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

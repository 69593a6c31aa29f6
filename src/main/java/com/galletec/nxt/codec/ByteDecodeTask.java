/*
 * Turns a payload's 64-bit words into a byte buffer and hands the part before any trailing zero
 * bytes to a subclass's decodeBytes. call() fetches the words, seeds a Random with the first word,
 * combines each later word with the next key drawn through that generator, writes the results
 * eight bytes apart, trims, decodes and then clears the buffer. Each low-level step (readWords,
 * storeLong, nextKey, fill) forwards to a method handle bound by the bootstrap method, whose
 * target is read from a deciphered descriptor string. Linked call sites, the bootstrap handle and
 * any linking error share one five-slot cache, so linking happens once and later calls reuse or
 * rethrow the cached result.
 */
package com.galletec.nxt.codec;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Decodes an {@link EncodedPayload} to a byte-oriented result.
 * 
 * <p>The payload is read as a sequence of 64-bit words. The first word seeds
 * {@link Random}; every following word is XORed with a value drawn from it and
 * stored into the temporary byte array. Trailing zero bytes are not passed on.
 * 
 * <p>The used part of the temporary array is filled with zero before either
 * returning or throwing. Runtime exceptions from
 * {@link #decodeBytes(byte[], int)} are kept as-is; all other exceptions are
 * reported as {@link IllegalStateException}.
 *
 * @param <V> decoded value type produced by {@link #decodeBytes(byte[], int)}
 * @see EncodedPayload
 */
abstract class ByteDecodeTask<V> implements Callable<V> {
    
    /**
     * Payload given to the constructor; call() reads its words on every invocation, so each call
     * decodes afresh.
     */
    final EncodedPayload source;
    
    /**
     * Constructs a new decode task.
     * 
     * @param value the payload to decode
     */
    ByteDecodeTask(EncodedPayload value) {
        super();
        this.source = value;
    }
    
    /**
     * Converts the selected bytes into the result type.
     * 
     * @param value the decoded bytes
     * @param length the number of bytes to use
     * 
     * @return decoded value
     */
    abstract V decodeBytes(byte[] value, int length);
    
    /**
     * Needs at least one word: a one-word payload gives an empty buffer and length 0, while zero
     * words make the buffer size negative and throw NegativeArraySizeException before the try
     * block.
     */
    @Override
    public V call() {
        final long[] vector = ByteDecodeTask.readWords(this.source);
        // Eight bytes per word after the seed; for three words the buffer holds 16 bytes.
        final byte[] buffer = new byte[8 * (vector.length - 1)];
        
        // The first word is only a seed, and the same seed always yields the same Random sequence,
        // so the keys depend only on the payload.
        final Random random = new Random(vector[0]);
        
        for (int i = 1; i < vector.length; i++) {
            // Word i lands at offset 8*(i-1): with three words, word 1 fills bytes 0 to 7 and word
            // 2 bytes 8 to 15. Keys are drawn in word order, so reordering this loop changes every
            // result.
            ByteDecodeTask.storeLong(vector[i] ^ ByteDecodeTask.nextKey(random), buffer, 8 * (i - 1));
        }
        
        int length = buffer.length;
        
        // If bytes 13 to 15 of a 16-byte buffer are zero and byte 12 is not, length becomes 13; an
        // all-zero buffer gives 0.
        while (0 < length && 0 == buffer[length - 1]) {
            length--;
        }
        
        try {
            // decodeBytes gets the whole array but must use only the first length bytes and must
            // copy anything it keeps, because the finally block clears the array once it returns.
            return decodeBytes(buffer, length);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
        finally {
            // Clearing only up to length still leaves the whole buffer zero, since every byte past
            // length was already zero by the trim. Errors from decodeBytes are not caught above
            // but still pass through here.
            ByteDecodeTask.fill(buffer, 0, length, (byte) 0);
        }
    }
    
    /*
     * Reads the encoded words of the payload through its dynamic call site.
     */
    private static long[] readWords(Object value) {
        // Slot 0 holds this helper's linked call site or its linking error.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null)
            try {
                // On first use, builds the call site from the bootstrap handle with readWordsType
                // as the site type; site() rejects a result whose target type differs.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(ByteDecodeTask.bootstrapHandle(), MethodHandles.lookup(), "", ByteDecodeTask.readWordsType(), ""), null);
            } catch (LinkageError error) {
                // A failed link is cached too, so every later call rethrows the same error instead
                // of linking again.
                linked = CallSiteLinker.keep(0, null, error);
            }
        try {
            // value is declared Object and the result is cast to long[], so the call's symbolic
            // type matches readWordsType exactly as invokeExact requires; any other static type
            // throws WrongMethodTypeException.
            return (long[]) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            // Rethrows the target's exception unchanged, checked ones included.
            throw CallSiteLinker.pass(thrown);
        }
    }
    
    /**
     * Slot 1 caches the handle to this class's static bootstrap method, shared by all four helper
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null)
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ByteDecodeTask.class, "", ByteDecodeTask.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // caching.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        return (MethodHandle) linked.get();
    }
    
    /**
     * Site-creation signature: lookup, site name, site type and the enciphered descriptor string,
     * returning Object.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = String.class;
        return MethodType.methodType(Object.class, parameters);
    }
    
    private static MethodType readWordsType() {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(long[].class, parameters);
    }
    
    /*
     * Bootstrap for the dynamic call sites: deciphers the owner class, method
     * name and descriptor from the last argument, keyed by the site name, and
     * binds that method as a constant call site.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // The loop body runs once: attempted is set before any work, so an exception inside leads
        // through continue to the BootstrapMethodError below.
        boolean attempted = false;
        while (!attempted) {
            MethodHandle handle;
            try {
                attempted = true;
                int stateA = 0;
                int stateB = 0;
                int stateC = 0;
                int stateD = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // The first eight characters of the site name form the key, two per int with the
                // higher-indexed character in the upper 16 bits; a shorter name throws inside the
                // try and ends in BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = encoded.toCharArray();
                int index = 0;
                int length = data.length;
                while (index < length) {
                    // At the start of every eight-character block the four states are mixed for 48
                    // more rounds; they are never reset, so each block depends on all earlier
                    // ones.
                    if (index % 8 == 0) {
                        int round = 0;
                        while (round <= 47) {
                            stateB = (stateB) + (stateA + ((stateA) << 6 ^ (stateA) >> 8) + (key[(round) % 4]+ (round)));
                            stateA = (stateA) + (stateB + ((stateB) << 6 ^ (stateB) >> 8) + (key[(round) % 4]+ (round)));
                            stateD = (stateD) + (stateC + ((stateC) << 6 ^ (stateC) >> 8) + (key[(round) % 4]+ (round)));
                            stateC = (stateC) + (stateD + ((stateD) << 6 ^ (stateD) >> 8) + (key[(round) % 4]+ (round)));
                            round++;
                        }
                    }
                    // Each character is XORed with 16 bits of one state: positions 0 and 4 use the
                    // upper half of stateA, 2 and 6 the upper half of stateC, and 1, 3, 5, 7 the
                    // lower halves of stateB and stateD, since the char cast keeps only the low 16
                    // bits.
                    switch (index % 8) {
                    case 0:
                        data[(index)] = (char)((stateA >> 16) ^ (data[(index)]));
                        break;
                    case 1:
                        data[(index)] = (char)((stateB) ^ (data[(index)]));
                        break;
                    case 2:
                        data[(index)] = (char)((stateC >> 16) ^ (data[(index)]));
                        break;
                    case 3:
                        data[(index)] = (char)((stateD) ^ (data[(index)]));
                        break;
                    case 4:
                        data[(index)] = (char)((stateA >> 16) ^ (data[(index)]));
                        break;
                    case 5:
                        data[(index)] = (char)((stateB) ^ (data[(index)]));
                        break;
                    case 6:
                        data[(index)] = (char)((stateC >> 16) ^ (data[(index)]));
                        break;
                    case 7:
                        data[(index)] = (char)((stateD) ^ (data[(index)]));
                        break;
                    }
                    index++;
                }
                MethodHandle target;
                Class owner;
                // Deciphered layout: data[0] is a kind tag, data[1] the owner class name length n
                // with the name from index 2. If n is 5, data[7] holds the method name length m,
                // the name starts at 8 and the method descriptor fills the rest from index 8+m.
                owner = Class.forName(new String((data), (2), (data[1])));
                // Tag 184 selects a static lookup; any other value selects a virtual one.
                switch (data[0]) {
                case 184:
                    target = lookup.findStatic(owner, new String((data), (data[1] + 3), (data[data[1] + 2])),
                            MethodType.fromMethodDescriptorString(new String((data),
                                    (data[1] + data[data[1] + 2] + 3),
                                    ((data).length - (data[1] + data[data[1] + 2] + 3))),
                                    ByteDecodeTask.class.getClassLoader()));
                    break;
                default:
                    target = lookup.findVirtual(owner, new String((data), (data[1] + 3), (data[data[1] + 2])),
                            MethodType.fromMethodDescriptorString(new String((data),
                                    (data[1] + data[data[1] + 2] + 3),
                                    ((data).length - (data[1] + data[data[1] + 2] + 3))),
                                    ByteDecodeTask.class.getClassLoader()));
                    break;
                }
                // Adapts the found method to the site type so the exact-type check in site() and
                // later invokeExact calls both match.
                handle = target.asType(type);
            } catch (Exception e) {
                continue;
            }
            return new ConstantCallSite(handle);
        }
        // Reached only when deciphering, class loading or lookup throws.
        throw new BootstrapMethodError();
    }
    
    /*
     * Stores one decoded word into the buffer at the given offset.
     */
    private static void storeLong(long value, byte[] target, int offset) {
        // Slot 2; linked and cached the same way as readWords.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null)
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(ByteDecodeTask.bootstrapHandle(), MethodHandles.lookup(), "", ByteDecodeTask.storeLongType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        // The static argument types (long, byte[], int) and the unused result match storeLongType
        // exactly.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(value, target, offset);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    
    private static MethodType storeLongType() {
        Class[] parameters = new Class[3];
        parameters[0] = long.class;
        parameters[1] = byte[].class;
        parameters[2] = int.class;
        return MethodType.methodType(void.class, parameters);
    }
    
    /*
     * Draws the next key word from the seeded generator.
     */
    private static long nextKey(Object value) {
        // Slot 3; linked and cached the same way as readWords.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null)
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(ByteDecodeTask.bootstrapHandle(), MethodHandles.lookup(), "", ByteDecodeTask.nextKeyType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        try {
            // The Random is passed as Object and the result cast to long so the call matches
            // nextKeyType exactly.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    
    private static MethodType nextKeyType() {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(long.class, parameters);
    }
    
    /*
     * Fills a range of the temporary byte buffer with the given value.
     */
    private static void fill(byte[] buffer, int from, int to, byte value) {
        // Slot 4; linked and cached the same way as readWords.
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null)
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(ByteDecodeTask.bootstrapHandle(), MethodHandles.lookup(), "", ByteDecodeTask.fillType(),
                        ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        // Argument types (byte[], int, int, byte) must match fillType exactly, which is why the
        // caller casts the fill value to byte.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(buffer, from, to, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    
    private static MethodType fillType() {
        Class[] parameters = new Class[4];
        parameters[0] = byte[].class;
        parameters[1] = int.class;
        parameters[2] = int.class;
        parameters[3] = byte.class;
        return MethodType.methodType(void.class, parameters);
    }
    
    /**
     * Caches the linkage of each dynamic call site of this class.
     */
    private static final class CallSiteLinker {
        
        /**
         * Five slots: 0 readWords, 1 bootstrap handle, 2 storeLong, 3 nextKey, 4 fill; a null slot
         * means not yet linked.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        
        /**
         * Linked call site or method handle; get() ignores it whenever error is set.
         */
        final Object value;
        final LinkageError error;
        
        /*
         * Creates one immutable linkage cell.
         */
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /*
         * Publishes a value or a LinkageError once; later calls keep the first.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first cell published, so threads racing on first use may
            // each run the bootstrap but all end up with the same cached result.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }
        
        /*
         * Returns the cached value, or rethrows the cached error.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }
        
        /*
         * Creates one call site through the bootstrap method and checks its type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] must be the site's MethodType, which the result's target type must
                // equal.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                else if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                else
                    return made;
            } catch (Error error) {
                // Errors, LinkageErrors included, pass unchanged so callers can cache them; any
                // other failure, including the two checks above, becomes BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /*
         * Creates a constant through the bootstrap method and applies the declared cast.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap of at least two parameters whose first is a Lookup;
                // arguments[2] must be a Class, and the bootstrap's result is converted to it
                // through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                else
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /*
         * Maps a reflection failure to the matching LinkageError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // A LinkageError cause is returned as is; otherwise the error type follows the
            // exception type, with IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            else
                error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            // Attaches the original cause, or the exception itself when there is none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        
        /*
         * Rethrows the failure unchanged without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets checked exceptions escape undeclared; the RuntimeException
            // return type lets callers write throw pass(...) so the compiler sees the branch end.
            throw (T) thrown;
        }
    }
}

/*
 * Reads a tree of typed, named values from a GZIP-decompressed stream. readRoot reads one tag
 * header (a type byte, then a length-prefixed name unless the type is 0) and hands off to
 * readPayload. readPayload builds the value for that type and recurses for lists (type 9) and
 * compounds (type 10), passing a depth so an end tag at the top is rejected. Each stream read,
 * list class lookup, key lookup, error-message step and the final close goes through a small
 * static helper. Each helper links a CallSite once through bootstrap, keeps it or its LinkageError
 * in a CallSiteCache slot, and then calls the target with invokeExact.
 */
package org.cynevio;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPInputStream;

/** GZip-compressed tag-tree reader. */
public final class CompressedTagReader implements Closeable {
    /**
     * Wraps the decompressing stream; every helper below receives it as a plain Object, and only
     * the linked call-site target touches it.
     */
    private final DataInputStream stream;

    /** Creates a reader over {@code in}. */
    public CompressedTagReader(InputStream in) throws IOException {
        // GZIPInputStream reads and checks the gzip header at construction, so input that is not
        // gzip fails here with an IOException rather than on the first read.
        this.stream = new DataInputStream(new GZIPInputStream(in));
    }

    /** Reads the next root tag. */
    public NamedValue read() throws IOException {
        // Starts at depth 0, so an end tag (type 0) as the very first tag is rejected by
        // readPayload rather than returned.
        return readRoot(0);
    }

    private NamedValue readRoot(int depth) throws IOException {
        // Masking makes the signed byte 0..255; for example byte -1 becomes 255, which reaches the
        // default case and raises the unknown-type error.
        int type = readTagType(stream) & 0xff;
        String key;
        // Type 0 is the end marker and has no name on the stream, so no length or name bytes are
        // read for it.
        if (type != 0) {
            // Masking makes the short unsigned, so a stored length of 0xFFFF gives a 65535-byte
            // array instead of a negative size.
            int length = readNameLength(stream) & 0xffff;
            byte[] name = new byte[length];
            // Fills the whole name array; the name is then decoded with Codec.CHARSET.
            readFully(stream, name);
            key = new String(name, Codec.CHARSET);
        } else {
            key = "";
        }
        return readPayload(type, key, depth);
    }

    /**
     * Dispatches on the type number to build one value; depth counts how many list or compound
     * levels enclose it and only matters for the end-tag check.
     */
    private NamedValue readPayload(int type, String key, int depth) throws IOException {
        switch (type) {
            case 0:
                // An end tag is an error only at the top level; inside a compound it is the
                // terminator that stops the loop in case 10.
                if (depth == 0) {
                    throw new IOException(StringCipher.decryptString(""));
                }
                // EmptyValue acts as a sentinel that callers test with instanceof; it carries no
                // key.
                return new EmptyValue();
            case 1:
                return new NamedByte(key, readByteValue(stream));
            case 2:
                return new ShortValue(key, readShortValue(stream));
            case 3:
                return new LabeledIndex(key, readIntValue(stream));
            case 4:
                return new TickLabel(key, readLongValue(stream));
            case 5:
                return new LabeledFloat(key, readFloatValue(stream));
            case 6:
                return new DoubleValue(key, readDoubleValue(stream));
            case 7: {
                // The length is used unmasked as a signed int; a negative value makes the array
                // allocation throw NegativeArraySizeException before any payload bytes are read.
                byte[] payload = new byte[readPayloadLength(stream)];
                readPayloadBytes(stream, payload);
                return new EncodedText(key, payload);
            }
            case 8: {
                // Same unsigned 16-bit length rule as tag names, so text is at most 65535 bytes
                // before decoding.
                byte[] text = new byte[readUtf8Length(stream) & 0xFFFF];
                readUtf8Bytes(stream, text);
                return new Message8(key, new String(text, Codec.CHARSET));
            }
            case 9: {
                // One element type byte covers every item in the list.
                byte itemType = readListType(stream);
                // A size of zero or a negative size skips the loop and produces an empty list.
                int size = readListSize(stream);
                List<NamedValue> values = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    // itemType is a signed byte widened to int without masking, so a byte of 0x80
                    // arrives as -128 and takes the default error case. Items are read with an
                    // empty key because list entries carry no name on the stream.
                    NamedValue value = readPayload(itemType, "", depth + 1);
                    // An end tag is not allowed as a list item; with element type 0 and a size
                    // above zero, the first item throws, while a size of zero or less yields an
                    // empty list.
                    if (value instanceof EmptyValue) {
                        throw new IOException(StringCipher.decryptString(""));
                    }
                    values.add(value);
                }
                // The element type number is mapped to a Class through the slot-16 helper and
                // stored with the items.
                return new TypeNode(key, readTypeClass(itemType), values);
            }
            case 10: {
                // A HashMap keeps no stream order, and a repeated key replaces the earlier child
                // with the later one.
                Map<String, NamedValue> children = new HashMap<>();
                NamedValue value;
                // Reads full named tags one level deeper until an end tag arrives; the terminating
                // EmptyValue is not stored.
                while (!((value = readRoot(depth + 1)) instanceof EmptyValue)) {
                    // The map key is taken from the child value itself through the slot-17 helper.
                    children.put(keyOf(value), value);
                }
                return new TreeNode(key, children);
            }
            default:
                // Builds the unknown-type message by chaining helpers on a new StringBuilder: slot
                // 21 with a text piece, slot 20 with the type number, and slot 19 with a second
                // piece. Slot 18 then produces the string passed to the IOException.
                throw new IOException(describeError(appendObject(appendIndex(appendMessage(new StringBuilder(),
                        StringCipher.decryptString("")),
                        type), StringCipher.decryptString(""))));
        }
    }

    /** Closes the reader. */
    @Override
    public void close() {
        // Any exception from the linked target, including a checked IOException, is rethrown
        // unchanged by CallSiteCache.pass, even though close declares none.
        closeStream(stream);
    }

    /**
     * Builds the call site for a helper. It derives a key from the call-site name, XORs the data
     * string with a keystream from that key, and parses the result as kind, owner class, member
     * name and method descriptor. It then looks up that method and fixes it, adapted to the
     * requested type, in a ConstantCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String data) {
        // The loop body sets phase before doing any work, so it runs exactly once; it either
        // returns a call site or records a failure that is thrown after the loop.
        boolean phase = false;
        int value = 0;
        int s0 = 0;
        int s1 = 0;
        int s2 = 0;
        LinkageError failure = null;
        while (!phase) {
            try {
                phase = true;
                // The key comes from the first eight characters of the call-site name.
                int[] key = new int[4];
                // Each key word packs two characters, with the odd-index character in the high 16
                // bits; a name shorter than eight characters throws an index exception, which the
                // catch turns into a BootstrapMethodError.
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] encrypted = data.toCharArray();
                int i = 0;
                while (i < encrypted.length) {
                    // Every eighth character, starting at 0, runs 48 mixing rounds over the four
                    // state words. The state carries over between blocks, so character 8 uses
                    // state from 96 rounds and character 16 from 144.
                    if (i % 8 == 0)
                        for (int round = 0; round <= 47; round++) {
                            value += s0 + ((s0 << 6) ^ (s0 >> 8)) + (key[round % 4] + round);
                            s0 += value + ((value << 6) ^ (value >> 8)) + (key[round % 4] + round);
                            s2 += s1 + ((s1 << 6) ^ (s1 >> 8)) + (key[round % 4] + round);
                            s1 += s2 + ((s2 << 6) ^ (s2 >> 8)) + (key[round % 4] + round);
                        }
                    // Positions 0 and 4 use the high half of s0, 1 and 5 use value, 2 and 6 the
                    // high half of s1, and 3 and 7 use s2. The compound XOR onto a char keeps only
                    // the low 16 bits of each int.
                    switch (i % 8) {
                        case 0:
                            encrypted[i] ^= s0 >> 16;
                            break;
                        case 1:
                            encrypted[i] ^= value;
                            break;
                        case 2:
                            encrypted[i] ^= s1 >> 16;
                            break;
                        case 3:
                            encrypted[i] ^= s2;
                            break;
                        case 4:
                            encrypted[i] ^= s0 >> 16;
                            break;
                        case 5:
                            encrypted[i] ^= value;
                            break;
                        case 6:
                            encrypted[i] ^= s1 >> 16;
                            break;
                        case 7:
                            encrypted[i] ^= s2;
                            break;
                    }
                    i++;
                }

                // Decoded layout: kind, owner length, owner, member length, member, descriptor.
                int ownerLen = encrypted[1];
                String ownerName = new String(encrypted, 2, ownerLen);
                int memberLen = encrypted[ownerLen + 2];
                int memberStart = ownerLen + 3;
                String memberName = new String(encrypted, memberStart, memberLen);
                int descriptorStart = memberStart + memberLen;
                String descText = new String(encrypted, descriptorStart,
                    encrypted.length - descriptorStart);
                // Class.forName with one argument resolves through the loader that defined this
                // class.
                Class<?> owner = Class.forName(ownerName);
                // The descriptor's types are resolved through this class's loader, so they must be
                // visible to it.
                ClassLoader publicLoader = CompressedTagReader.class.getClassLoader();
                MethodHandle impl;
                // A kind of 0xb8 selects a static lookup; any other kind selects a virtual lookup,
                // whose handle takes the receiver as its first parameter.
                switch (encrypted[0]) {
                    case 0xb8:
                        impl = caller.findStatic(owner, memberName,
                            MethodType.fromMethodDescriptorString(descText, publicLoader));
                        break;
                    default:
                        impl = caller.findVirtual(owner, memberName,
                            MethodType.fromMethodDescriptorString(descText, publicLoader));
                        break;
                }
                // asType adapts the found handle to the helper's declared type, for example
                // casting an Object receiver to the owner class. The ConstantCallSite fixes that
                // target for good, so each slot is linked once.
                return new ConstantCallSite(impl.asType(type));
            } catch (Exception e) {
                // Every Exception, including the index and class lookup failures above, becomes a
                // BootstrapMethodError with no cause attached.
                failure = new BootstrapMethodError();
            }
        }
        throw failure;
    }

    /**
     * Slot 0 helper for the tag type byte. The pattern repeats in each helper below: read the
     * slot, link and keep the site if the slot is empty, keep a LinkageError instead if linking
     * fails, and then invoke. A kept error is rethrown on every later call without linking again.
     */
    private static byte readTagType(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // site checks that the target's type equals byteGetterType, which is what the
                // exact invocation below depends on.
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", byteGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's own types to match the target exactly, so the Object
            // argument and the byte cast together form (Object)byte; changing either one throws
            // WrongMethodTypeException.
            return (byte) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, letting a checked IOException from the stream
            // escape a method that declares none; the throw keyword only satisfies the compiler.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle itself, so every helper shares one lookup of it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CompressedTagReader.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are turned into the matching LinkageError so they
                // can be kept and rethrown like linking failures.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches bootstrap's parameters in order: Lookup, call-site name, requested MethodType and
     * the data string, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = String.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type (Object)byte, shared by slots 0, 4 and 14.
     */
    private static MethodType byteGetterType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        return MethodType.methodType(byte.class, parameters);
    }

    /**
     * Slot 2; the caller masks the signed short into an unsigned name length.
     */
    private static short readNameLength(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", shortGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (short) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Type (Object)short, shared by slots 2, 5 and 12.
     */
    private static MethodType shortGetterType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        return MethodType.methodType(short.class, parameters);
    }

    /**
     * Slot 3 fills the given array; the invocation is a plain statement, so its symbolic return
     * type is void, which matches fillBufferType.
     */
    private static void readFully(Object object, byte[] values) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", fillBufferType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(object, values);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Type (Object, byte[])void, shared by slots 3, 11 and 13.
     */
    private static MethodType fillBufferType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = byte[].class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same type as slot 0 but a separate slot, so it is linked as its own call site.
     */
    private static byte readByteValue(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", byteGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (byte) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 5 supplies the short payload for type 2.
     */
    private static short readShortValue(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", shortGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (short) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 6 supplies the int payload for type 3.
     */
    private static int readIntValue(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", intGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Type (Object)int, shared by slots 6, 10 and 15.
     */
    private static MethodType intGetterType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Slot 7 supplies the long payload for type 4.
     */
    private static long readLongValue(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", longGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (long) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType longGetterType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        return MethodType.methodType(long.class, parameters);
    }

    /**
     * Slot 8 supplies the float payload for type 5.
     */
    private static float readFloatValue(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", floatGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (float) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType floatGetterType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        return MethodType.methodType(float.class, parameters);
    }

    /**
     * Slot 9 supplies the double payload for type 6.
     */
    private static double readDoubleValue(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", doubleGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (double) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType doubleGetterType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        return MethodType.methodType(double.class, parameters);
    }

    /**
     * Slot 10 gives the signed byte-array length for type 7.
     */
    private static int readPayloadLength(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", intGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 11 fills the type 7 payload array.
     */
    private static void readPayloadBytes(Object object, byte[] values) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", fillBufferType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(object, values);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 12 gives the text length for type 8, which the caller masks to 0..65535.
     */
    private static short readUtf8Length(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", shortGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (short) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 13 fills the type 8 text bytes.
     */
    private static void readUtf8Bytes(Object object, byte[] values) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", fillBufferType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(object, values);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 14 reads the list element type.
     */
    private static byte readListType(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(14);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", byteGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (byte) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 15 reads the list size as a signed int.
     */
    private static int readListSize(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(15);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", intGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 16 is the one helper whose argument is an int rather than the stream; it takes the
     * element type and returns a Class.
     */
    private static Class readTypeClass(int value) {
        CallSiteCache cache = CallSiteCache.cells.get(16);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", classOfIndexType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (Class) ((CallSite) cache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Type (int)Class, used only by slot 16.
     */
    private static MethodType classOfIndexType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = int.class;
        return MethodType.methodType(Class.class, parameters);
    }

    /**
     * Slot 17 returns the key string stored on a child value.
     */
    private static String keyOf(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(17);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Type (Object)String, shared by slots 17 and 18.
     */
    private static MethodType stringGetterType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 18 turns the error builder into the exception text.
     */
    private static String describeError(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(18);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringGetterType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 19 appends an object to the builder passed in and returns a StringBuilder.
     */
    private static StringBuilder appendObject(Object object, Object suffix) {
        CallSiteCache cache = CallSiteCache.cells.get(19);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", appendObjectType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(19, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(object, suffix);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Type (Object, Object)StringBuilder, shared by slots 19 and 21.
     */
    private static MethodType appendObjectType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 20 appends the int type number in the error message chain.
     */
    private static StringBuilder appendIndex(Object object, int suffix) {
        CallSiteCache cache = CallSiteCache.cells.get(20);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", appendIntType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(20, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(object, suffix);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Type (Object, int)StringBuilder, used only by slot 20.
     */
    private static MethodType appendIntType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = int.class;
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 21 starts the error message chain on the fresh builder.
     */
    private static StringBuilder appendMessage(Object object, Object suffix) {
        CallSiteCache cache = CallSiteCache.cells.get(21);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", appendObjectType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(21, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(object, suffix);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 22 closes the underlying stream.
     */
    private static void closeStream(Object object) {
        CallSiteCache cache = CallSiteCache.cells.get(22);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(22, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", closeType(),
                        ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(22, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType closeType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * One immutable entry per slot holding either a linked value or the LinkageError from linking
     * it, never both.
     */
    private static final class CallSiteCache {
        /**
         * 23 slots, indices 0 to 22, one per helper plus slot 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(23);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the entry only if the slot is still empty, and the slot is then
         * re-read. If two threads link at once, both use the first stored entry and the other
         * result is dropped.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A failed link throws its stored error on every use, so callers see the same LinkageError
         * each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are passed to the bootstrap in order (lookup, name, type, data), so args[2] is the
         * requested MethodType. The result must be a CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                // Errors, including BootstrapMethodError from bootstrap, pass through as they are;
                // any other throwable is wrapped.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle result = MethodHandles.identity((Class<?>) args[2]);
                return result.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
         * is; otherwise access, method and field failures get their matching error and all others
         * get IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause
         * becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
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
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the throwable is rethrown unchanged without being wrapped;
         * the RuntimeException return type only lets callers write throw pass(x).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

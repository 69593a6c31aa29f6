/*
 * Serializes a tree of tagged values into a gzip-compressed data stream. write emits a type code,
 * a length-prefixed encoded name and then the value body. writeValue picks a per-kind writer from
 * a numeric code between 0 and 10. Map nodes recurse through write, so each child carries its own
 * name, and end with a 0 terminator; list nodes recurse through writeValue after an element code
 * and a count, so their items carry no names. Every low-level step goes through a static helper
 * that lazily links a call site through bootstrap and caches it in its own slot of Link.cells, and
 * all writes share the one out stream.
 */
package org.cynevio;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPOutputStream;

/**
 * Implementing Closeable lets callers use try-with-resources; close forwards the wrapped stream to
 * the call site cached in cell 44.
 */
public final class GzipObjectWriter implements Closeable {
    /**
     * The only instance state: a data stream over a gzip stream over the caller's sink, so every
     * byte written here is compressed before it reaches the sink, and concurrent calls on one
     * instance would interleave their bytes.
     */
    private final DataOutputStream out;

    /**
     * GZIPOutputStream writes its gzip header to the sink while it is being constructed, which is
     * why the constructor can throw IOException; after this the sink is reached only through the
     * wrapping streams.
     */
    public GzipObjectWriter(OutputStream sink) throws IOException {
        this.out = new DataOutputStream(new GZIPOutputStream(sink));
    }

    /**
     * Emits a full named entry: code, name byte length, name bytes, then the body. The header is
     * written before the code-0 check, so a rejected value still leaves its header in the output
     * when the IOException is thrown.
     */
    public void write(NamedValue root) throws IOException {
        // Both code lookups receive the runtime Class rather than the value, so the chosen code
        // depends only on the concrete type of the node.
        var type = typeCode(root.getClass());
        // The length written next is the encoded byte count, not the character count: a
        // three-character name whose characters each take two bytes in Codec.CHARSET gives length
        // 6.
        var name = (byte[]) encode(nameOf(root), Codec.CHARSET);
        writeTypeCode(out, type);
        writeLength(out, name.length);
        writeRaw(out, name);
        if (type == 0) {
            throw new IOException(StringCipher.decryptString(""));
        }
        // The body is written without a second code, because the header just written already
        // carries it.
        writeValue(root);
    }

    /**
     * Writes only the body of a value; the code was already written by write or, for list items,
     * by the element code in writeList, so a reader must know the kind from context.
     */
    private void writeValue(NamedValue value) throws IOException {
        // Computed from the class again rather than passed in, so write and writeList need not
        // hand their code down.
        var type = typeCodeOf(value.getClass());
        // Each case casts to the type its writer expects; if the class-to-code mapping and the
        // cast disagree, a ClassCastException is thrown before anything is written. Case order
        // does not matter, only the value, so code 1 listed last is handled like the rest.
        switch (type) {
            case 0 -> writeNull((EmptyValue) value);
            case 2 -> writeShort((ShortValue) value);
            case 3 -> writeInteger((LabeledIndex) value);
            case 4 -> writeLong((TickLabel) value);
            case 5 -> writeFloat((LabeledFloat) value);
            case 6 -> writeDouble((DoubleValue) value);
            case 7 -> writeBytes((EncodedText) value);
            case 8 -> writeString((Message8) value);
            case 9 -> writeList((TypeNode) value);
            case 10 -> writeMap((TreeNode) value);
            case 1 -> writeByteValue((NamedByte) value);
            // The message is built innermost first: appendPrefix puts the first text into a new
            // builder, appendInt adds the unknown code, append adds the second text, and toText
            // turns the builder into the IOException message.
            default -> throw new IOException(toText(append(appendInt(appendPrefix(new StringBuilder(),
                    StringCipher.decryptString("")), type), StringCipher.decryptString(""))));
        }
    }

    /**
     * Code 0 has an empty body, so its header alone represents it in the stream.
     */
    private void writeNull(EmptyValue value) {}

    /**
     * getByteValue (cell 14) yields a boxed Byte, unboxByte (cell 13) turns it into a primitive,
     * and writeByte (cell 12) takes an int, so the byte is widened implicitly on the way in.
     */
    private void writeByteValue(NamedByte value) {
        writeByte(out, unboxByte(getByteValue(value)));
    }

    /**
     * The short is widened to int because putShort's call site has type (Object,int)void, like the
     * byte path.
     */
    private void writeShort(ShortValue value) {
        putShort(out, unboxShort(getShortValue(value)));
    }

    /**
     * Same box, unbox and put chain as the other numeric writers, using cells 40, 39 and 38 in
     * that order of evaluation.
     */
    private void writeInteger(LabeledIndex value) {
        putInt(out, unboxInt(getIntValue(value)));
    }

    /**
     * Boxed Long from cell 37, unboxed by cell 36, written by cell 35 whose site type takes a long
     * directly.
     */
    private void writeLong(TickLabel value) {
        putLong(out, unboxLong(getLongValue(value)));
    }

    /**
     * Boxed Float from cell 34, unboxed by cell 33, written by cell 32 with a float parameter, so
     * no widening occurs.
     */
    private void writeFloat(LabeledFloat value) {
        putFloat(out, unboxFloat(getFloatValue(value)));
    }

    /**
     * Boxed Double from cell 31, unboxed by cell 30, written by cell 29 with a double parameter.
     */
    private void writeDouble(DoubleValue value) {
        putDouble(out, unboxDouble(getDoubleValue(value)));
    }

    /**
     * Writes a length prefix equal to the array length and then the raw bytes; an empty array
     * writes length 0 and no data.
     */
    private void writeBytes(EncodedText value) {
        var data = (byte[]) dataOf(value);
        writeLengthOf(out, data.length);
        writeRawOf(out, data);
    }

    /**
     * Same length-then-bytes shape as writeBytes, but the text is first encoded with the same
     * Codec.CHARSET used for names, through its own call site (cell 25).
     */
    private void writeString(Message8 value) {
        var bytes = (byte[]) encodeText(textOf(value), Codec.CHARSET);
        writeLengthTo(out, bytes.length);
        writeRawTo(out, bytes);
    }

    /**
     * Writes an element code taken from the Class that typeOf reports for the node, then the item
     * count, then each item's body. Items go through writeValue, which picks a writer from each
     * item's own class but writes no per-item code.
     */
    private void writeList(TypeNode value) throws IOException {
        var codec = typeOf(value);
        var values = childList(value);
        // The size is read once and items are fetched with get(i), so the list is accessed by
        // index; a count of 0 writes the element code and 0 and nothing else.
        var count = values.size();
        writeTypeCodeOf(out, typeCodeFrom(codec));
        writeLengthFrom(out, count);
        for (var i = 0; i < count; i++) {
            writeValue((NamedValue) values.get(i));
        }
    }

    /**
     * Children are written in the iteration order of the map's values, and the keys are not
     * written at all; each child's name comes from nameOf inside write.
     */
    private void writeMap(TreeNode value) throws IOException {
        var children = childMap(value);
        for (var child : children.values()) {
            // Going through write gives each child a full header, so a child whose code is 0
            // raises the IOException partway through the map.
            write((NamedValue) child);
        }
        // Writes 0 through cell 19 to end the map; because write never finishes a child whose code
        // is 0, a reader can tell this terminator from the start of a completed child.
        writeTerminator(out, 0);
    }

    @Override
    public void close() {
        // close declares no IOException; any exception thrown by the linked target still
        // propagates unchanged through Link.pass.
        closeStream(out);
    }

    // Decodes owner, method name and descriptor from the token with a key taken from the name, then links the method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name2, MethodType type, String token) {
        // The loop body runs once: attempted is set before any work, so a caught exception leads
        // to continue, the loop test fails and the BootstrapMethodError below is thrown without a
        // cause.
        boolean attempted = false;
        while (!attempted) {
            final MethodHandle mh;
            try {
                attempted = true;
                // The four mixing registers start at zero for each bootstrap call and carry their
                // state across every 8-character block of the token; they are never reset between
                // blocks.
                int a = 0, b = 0, c = 0, d = 0;
                int[] roundKeys = new int[4];
                char[] keys = name2.toCharArray();
                // Each round key packs two name characters, the odd index in the high 16 bits and
                // the even index in the low 16: characters 0x61 and 0x62 at indexes 0 and 1 give
                // 0x00620061. The name must have at least 8 characters, or indexing throws and
                // linking fails.
                roundKeys[0] = keys[1] << 16 | keys[0];
                roundKeys[1] = keys[3] << 16 | keys[2];
                roundKeys[2] = keys[5] << 16 | keys[4];
                roundKeys[3] = keys[7] << 16 | keys[6];
                char[] enc = token.toCharArray();
                for (int i = 0, len = enc.length; i < len; i++) {
                    // At the start of each block of 8 characters, 48 rounds mix the registers,
                    // cycling through the four round keys with j % 4 and adding the round number j
                    // to each key.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            b += a + ((a << 6) ^ (a >> 8)) + (roundKeys[j % roundKeys.length] + j);
                            a += b + ((b << 6) ^ (b >> 8)) + (roundKeys[j % roundKeys.length] + j);
                            d += c + ((c << 6) ^ (c >> 8)) + (roundKeys[j % roundKeys.length] + j);
                            c += d + ((d << 6) ^ (d >> 8)) + (roundKeys[j % roundKeys.length] + j);
                        }
                    }
                    // Each character is XORed with 16 bits of one register chosen by position
                    // within the block: positions 0 and 4 use the top half of a, 1 and 5 the low
                    // half of b, 2 and 6 the top half of c, 3 and 7 the low half of d.
                    switch (i % 8) {
                        case 4, 0 -> enc[i] = (char) (a >> 16 ^ enc[i]);
                        case 5, 1 -> enc[i] = (char) (b ^ enc[i]);
                        case 6, 2 -> enc[i] = (char) (c >> 16 ^ enc[i]);
                        case 7, 3 -> enc[i] = (char) (d ^ enc[i]);
                    }
                }
                // Decoded layout: enc[0] selects the lookup kind, enc[1] is the owner name length
                // L and the owner occupies 2 to L+1. enc[L+2] is the method name length M, the
                // name starts at L+3, and the descriptor fills the rest. With L=5, M=3 and 20
                // characters, the name is at 8 to 10 and the descriptor is 20-5-3-3=9 characters.
                var owner = Class.forName(new String(enc, 2, enc[1]));
                // A first character of 184 resolves a static method; any other value resolves a
                // virtual one, whose handle takes the receiver as its first parameter.
                MethodHandle found = switch (enc[0]) {
                    case 184 -> lookup.findStatic(owner,
                            new String(enc, enc[1] + 3, enc[enc[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(enc, enc[1] + enc[enc[1] + 2] + 3, enc.length - enc[1] - enc[enc[1] + 2] - 3), GzipObjectWriter.class.getClassLoader()));
                    default -> lookup.findVirtual(owner,
                            new String(enc, enc[1] + 3, enc[enc[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(enc, enc[1] + enc[enc[1] + 2] + 3, enc.length - enc[1] - enc[enc[1] + 2] - 3), GzipObjectWriter.class.getClassLoader()));
                };
                // asType adapts the found handle to the call site's type, which here is always an
                // Object-typed shape; a mismatch the adapter cannot bridge throws and is swallowed
                // by the catch.
                mh = found.asType(type);
            } catch (Exception ex) {
                continue;
            }
            // A ConstantCallSite fixes the target permanently, so each helper's cached site keeps
            // calling the same method.
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Like every helper below, this runs the call site cached in its slot of Link.cells (slot 0),
     * linking it on first use. Parallel first calls may each link, but keep stores only the first
     * result, and both return what was stored.
     */
    private static int typeCode(Object value) {
        Link linked = Link.cells.get(0);
        if (linked == null) {
            try {
                // The site is built through bootstrapHandle, so a failure there surfaces here as a
                // LinkageError and is stored like any other linking failure.
                linked = Link.keep(0, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
            } catch (LinkageError error) {
                // Storing the error, rather than retrying, makes every later call throw the same
                // LinkageError from get.
                linked = Link.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands that the casts and argument types at this call match the site
            // type exactly, here (Object)int, so changing the declared return or parameter types
            // here would throw WrongMethodTypeException.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            // pass rethrows the original throwable, including checked ones, without wrapping, so
            // callers see the target's own exception.
            throw Link.pass(t);
        }
    }

    /**
     * Cell 1 holds the handle to bootstrap itself rather than a call site. Every helper calls this
     * before linking, so a failure here is stored once and then recorded by each helper into its
     * own cell as well.
     */
    private static MethodHandle bootstrapHandle() {
        Link linked = Link.cells.get(1);
        if (linked == null) {
            try {
                linked = Link.keep(1, MethodHandles.lookup().findStatic(GzipObjectWriter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflective exception into a LinkageError so that it fits
                // the error slot of Link.
                linked = Link.keep(1, null, Link.failure(error));
            } catch (LinkageError error) {
                linked = Link.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's parameter list exactly, since findStatic resolves by this exact type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
        MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    /**
     * Shape of every site that maps one object to an int code or an unboxed int.
     */
    private static MethodType intOfObjectType() {
        return MethodType.methodType(int.class, Object.class);
    }

    /**
     * Cell 2; the charset travels as Object, so the site type is (Object,Object)byte[], shared
     * with encodeText but linked in its own cell.
     */
    private static byte[] encode(Object value, Object charset) {
        Link linked = Link.cells.get(2);
        if (linked == null) {
            try {
                linked = Link.keep(2, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(2, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(value, charset);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType bytesType() {
        return MethodType.methodType(byte[].class, Object.class, Object.class);
    }

    /**
     * Cell 3, typed (Object)String; supplies the name that write encodes into the entry header.
     */
    private static String nameOf(Object value) {
        Link linked = Link.cells.get(3);
        if (linked == null) {
            try {
                linked = Link.keep(3, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Cell 4. This and the other int writers share the site type (Object,int)void but each owns a
     * separate cell, so each links and keeps its own target.
     */
    private static void writeTypeCode(Object out, int value) {
        Link linked = Link.cells.get(4);
        if (linked == null) {
            try {
                linked = Link.keep(4, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType voidObjectIntType() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }

    /**
     * Cell 5; writes the byte length that precedes the name in write.
     */
    private static void writeLength(Object out, int value) {
        Link linked = Link.cells.get(5);
        if (linked == null) {
            try {
                linked = Link.keep(5, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 6, typed (Object,byte[])void; writes the encoded name bytes after their length.
     */
    private static void writeRaw(Object out, byte[] value) {
        Link linked = Link.cells.get(6);
        if (linked == null) {
            try {
                linked = Link.keep(6, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBytesType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType voidObjectBytesType() {
        return MethodType.methodType(void.class, Object.class, byte[].class);
    }

    /**
     * Cell 7; used by writeValue, separate from typeCode's cell 0 even though both have type
     * (Object)int.
     */
    private static int typeCodeOf(Object value) {
        Link linked = Link.cells.get(7);
        if (linked == null) {
            try {
                linked = Link.keep(7, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(7, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 8; turns the builder assembled in writeValue's default branch into the exception
     * message.
     */
    private static String toText(Object value) {
        Link linked = Link.cells.get(8);
        if (linked == null) {
            try {
                linked = Link.keep(8, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 9; returns the builder so that calls can be nested, as writeValue's default branch
     * does.
     */
    private static StringBuilder append(Object sink, Object value) {
        Link linked = Link.cells.get(9);
        if (linked == null) {
            try {
                linked = Link.keep(9, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(9, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sink, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType builderType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /**
     * Cell 10; the int parameter lets the unknown code be appended without boxing.
     */
    private static StringBuilder appendInt(Object sink, int value) {
        Link linked = Link.cells.get(10);
        if (linked == null) {
            try {
                linked = Link.keep(10, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", builderIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(10, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sink, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType builderIntType() {
        return MethodType.methodType(StringBuilder.class, Object.class, int.class);
    }

    /**
     * Cell 11; same site type as append but a separate cell, so the two can be linked to different
     * targets.
     */
    private static StringBuilder appendPrefix(Object sink, Object value) {
        Link linked = Link.cells.get(11);
        if (linked == null) {
            try {
                linked = Link.keep(11, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(11, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sink, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 12; receives the byte already widened to int by the caller.
     */
    private static void writeByte(Object out, int value) {
        Link linked = Link.cells.get(12);
        if (linked == null) {
            try {
                linked = Link.keep(12, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(12, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 13; site type (Object)byte, taking the boxed value produced by getByteValue.
     */
    private static byte unboxByte(Object value) {
        Link linked = Link.cells.get(13);
        if (linked == null) {
            try {
                linked = Link.keep(13, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", byteType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(13, null, error);
            }
        }
        try {
            return (byte) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType byteType() {
        return MethodType.methodType(byte.class, Object.class);
    }

    /**
     * Cell 14; the site returns a boxed Byte from the node.
     */
    private static Byte getByteValue(Object value) {
        Link linked = Link.cells.get(14);
        if (linked == null) {
            try {
                linked = Link.keep(14, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", boxedByteType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(14, null, error);
            }
        }
        try {
            return (Byte) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType boxedByteType() {
        return MethodType.methodType(Byte.class, Object.class);
    }

    /**
     * Cell 15, typed (Object)byte[]; supplies the array whose length and contents writeBytes
     * writes.
     */
    private static byte[] dataOf(Object value) {
        Link linked = Link.cells.get(15);
        if (linked == null) {
            try {
                linked = Link.keep(15, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesOfType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(15, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType bytesOfType() {
        return MethodType.methodType(byte[].class, Object.class);
    }

    /**
     * Cell 16; the length prefix for writeBytes.
     */
    private static void writeLengthOf(Object out, int value) {
        Link linked = Link.cells.get(16);
        if (linked == null) {
            try {
                linked = Link.keep(16, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(16, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 17; the raw bytes for writeBytes, written after their length.
     */
    private static void writeRawOf(Object out, byte[] value) {
        Link linked = Link.cells.get(17);
        if (linked == null) {
            try {
                linked = Link.keep(17, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBytesType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(17, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 18; returns a raw Map whose values writeMap casts to NamedValue one by one.
     */
    private static Map childMap(Object value) {
        Link linked = Link.cells.get(18);
        if (linked == null) {
            try {
                linked = Link.keep(18, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", mapType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(18, null, error);
            }
        }
        try {
            return (Map) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType mapType() {
        return MethodType.methodType(Map.class, Object.class);
    }

    /**
     * Cell 19; writes the end marker of a map body.
     */
    private static void writeTerminator(Object out, int value) {
        Link linked = Link.cells.get(19);
        if (linked == null) {
            try {
                linked = Link.keep(19, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(19, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 20; the returned Class is turned into the list's element code by typeCodeFrom.
     */
    private static Class typeOf(Object value) {
        Link linked = Link.cells.get(20);
        if (linked == null) {
            try {
                linked = Link.keep(20, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", classType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(20, null, error);
            }
        }
        try {
            return (Class) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType classType() {
        return MethodType.methodType(Class.class, Object.class);
    }

    /**
     * Cell 21; returns a raw List whose items writeList casts to NamedValue.
     */
    private static List childList(Object value) {
        Link linked = Link.cells.get(21);
        if (linked == null) {
            try {
                linked = Link.keep(21, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", listType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(21, null, error);
            }
        }
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType listType() {
        return MethodType.methodType(List.class, Object.class);
    }

    /**
     * Cell 22; writes the element code that starts a list body.
     */
    private static void writeTypeCodeOf(Object out, int value) {
        Link linked = Link.cells.get(22);
        if (linked == null) {
            try {
                linked = Link.keep(22, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(22, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 23; maps the list's element Class to its numeric code.
     */
    private static int typeCodeFrom(Object value) {
        Link linked = Link.cells.get(23);
        if (linked == null) {
            try {
                linked = Link.keep(23, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(23, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 24; writes the item count after the element code.
     */
    private static void writeLengthFrom(Object out, int value) {
        Link linked = Link.cells.get(24);
        if (linked == null) {
            try {
                linked = Link.keep(24, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(24, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 25; encodes the text of writeString with the same charset argument as names.
     */
    private static byte[] encodeText(Object value, Object charset) {
        Link linked = Link.cells.get(25);
        if (linked == null) {
            try {
                linked = Link.keep(25, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(25, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(value, charset);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 26; supplies the text that writeString encodes.
     */
    private static String textOf(Object value) {
        Link linked = Link.cells.get(26);
        if (linked == null) {
            try {
                linked = Link.keep(26, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 27; length prefix for writeString, counted in encoded bytes.
     */
    private static void writeLengthTo(Object out, int value) {
        Link linked = Link.cells.get(27);
        if (linked == null) {
            try {
                linked = Link.keep(27, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(27, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 28; the encoded text bytes, written after their length.
     */
    private static void writeRawTo(Object out, byte[] value) {
        Link linked = Link.cells.get(28);
        if (linked == null) {
            try {
                linked = Link.keep(28, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBytesType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(28, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 29, typed (Object,double)void, so the double reaches the target without boxing.
     */
    private static void putDouble(Object buffer, double value) {
        Link linked = Link.cells.get(29);
        if (linked == null) {
            try {
                linked = Link.keep(29, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectDoubleType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(29, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType voidObjectDoubleType() {
        return MethodType.methodType(void.class, Object.class, double.class);
    }

    /**
     * Cell 30; unboxes the Double from cell 31.
     */
    private static double unboxDouble(Object value) {
        Link linked = Link.cells.get(30);
        if (linked == null) {
            try {
                linked = Link.keep(30, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(30, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType doubleType() {
        return MethodType.methodType(double.class, Object.class);
    }

    /**
     * Cell 31; returns the boxed Double read from the node.
     */
    private static Double getDoubleValue(Object value) {
        Link linked = Link.cells.get(31);
        if (linked == null) {
            try {
                linked = Link.keep(31, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", boxedDoubleType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(31, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType boxedDoubleType() {
        return MethodType.methodType(Double.class, Object.class);
    }

    /**
     * Cell 32, typed (Object,float)void.
     */
    private static void putFloat(Object buffer, float value) {
        Link linked = Link.cells.get(32);
        if (linked == null) {
            try {
                linked = Link.keep(32, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectFloatType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(32, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType voidObjectFloatType() {
        return MethodType.methodType(void.class, Object.class, float.class);
    }

    /**
     * Cell 33; unboxes the Float from cell 34.
     */
    private static float unboxFloat(Object value) {
        Link linked = Link.cells.get(33);
        if (linked == null) {
            try {
                linked = Link.keep(33, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", floatType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(33, null, error);
            }
        }
        try {
            return (float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType floatType() {
        return MethodType.methodType(float.class, Object.class);
    }

    /**
     * Cell 34; returns the boxed Float read from the node.
     */
    private static Float getFloatValue(Object value) {
        Link linked = Link.cells.get(34);
        if (linked == null) {
            try {
                linked = Link.keep(34, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", boxedFloatType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(34, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType boxedFloatType() {
        return MethodType.methodType(Float.class, Object.class);
    }

    /**
     * Cell 35, typed (Object,long)void.
     */
    private static void putLong(Object buffer, long value) {
        Link linked = Link.cells.get(35);
        if (linked == null) {
            try {
                linked = Link.keep(35, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(35, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType voidObjectLongType() {
        return MethodType.methodType(void.class, Object.class, long.class);
    }

    /**
     * Cell 36; unboxes the Long from cell 37.
     */
    private static long unboxLong(Object value) {
        Link linked = Link.cells.get(36);
        if (linked == null) {
            try {
                linked = Link.keep(36, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", longType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(36, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType longType() {
        return MethodType.methodType(long.class, Object.class);
    }

    /**
     * Cell 37; returns the boxed Long read from the node.
     */
    private static Long getLongValue(Object value) {
        Link linked = Link.cells.get(37);
        if (linked == null) {
            try {
                linked = Link.keep(37, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", boxedLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(37, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType boxedLongType() {
        return MethodType.methodType(Long.class, Object.class);
    }

    /**
     * Cell 38; writes the int body of a code-3 value.
     */
    private static void putInt(Object buffer, int value) {
        Link linked = Link.cells.get(38);
        if (linked == null) {
            try {
                linked = Link.keep(38, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(38, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 39; same site type as the code helpers but its own cell, unboxing the Integer from cell
     * 40.
     */
    private static int unboxInt(Object value) {
        Link linked = Link.cells.get(39);
        if (linked == null) {
            try {
                linked = Link.keep(39, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(39, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 40; returns the boxed Integer read from the node.
     */
    private static Integer getIntValue(Object value) {
        Link linked = Link.cells.get(40);
        if (linked == null) {
            try {
                linked = Link.keep(40, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", boxedIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(40, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType boxedIntType() {
        return MethodType.methodType(Integer.class, Object.class);
    }

    /**
     * Cell 41; takes int because the short is widened before the call.
     */
    private static void putShort(Object buffer, int value) {
        Link linked = Link.cells.get(41);
        if (linked == null) {
            try {
                linked = Link.keep(41, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(41, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Cell 42; unboxes the Short from cell 43.
     */
    private static short unboxShort(Object value) {
        Link linked = Link.cells.get(42);
        if (linked == null) {
            try {
                linked = Link.keep(42, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", shortType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(42, null, error);
            }
        }
        try {
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType shortType() {
        return MethodType.methodType(short.class, Object.class);
    }

    /**
     * Cell 43; returns the boxed Short read from the node.
     */
    private static Short getShortValue(Object value) {
        Link linked = Link.cells.get(43);
        if (linked == null) {
            try {
                linked = Link.keep(43, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", boxedShortType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(43, null, error);
            }
        }
        try {
            return (Short) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType boxedShortType() {
        return MethodType.methodType(Short.class, Object.class);
    }

    /**
     * Cell 44, typed (Object)void; the last slot, so Link.cells needs exactly 45 entries for
     * indexes 0 to 44.
     */
    private static void closeStream(Object out) {
        Link linked = Link.cells.get(44);
        if (linked == null) {
            try {
                linked = Link.keep(44, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = Link.keep(44, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    private static MethodType voidType() {
        return MethodType.methodType(void.class, Object.class);
    }

    // Holds each linked call site (or the error from linking it) once per index.
    private static final class Link{
        /**
         * Either a linked call site or a method handle, depending on the slot; null when linking
         * failed.
         */
        private final Object value;

        /**
         * Non-null only when linking failed; it then takes precedence over value in get.
         */
        private final LinkageError error;

        Link(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Rethrows the stored error on every call, so a slot that failed once keeps failing the
         * same way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * One slot per helper index; the atomic array lets threads publish linked entries without
         * locks.
         */
        static final AtomicReferenceArray<Link> cells = new AtomicReferenceArray<>(45);

        /**
         * compareAndSet stores only if the slot is still empty, so the first published entry wins
         * and a losing thread gets that winner back from the second read.
         */
        static Link keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Link(value, error));
            return cells.get(index);
        }
        /**
         * Runs the bootstrap handle with the given arguments, where args[2] is the requested
         * MethodType.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                // A non-CallSite result is rejected with ClassCastException, which the catch below
                // wraps.
                if (!(site instanceof CallSite cs)) throw new ClassCastException();
                // Ensures the site type equals the requested one, since helpers call its target
                // with invokeExact and would otherwise fail on every call.
                if (!cs.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error catastrophe) {
                throw catastrophe;
            }
            catch (Throwable any) {
                // Any other failure is wrapped in BootstrapMethodError, itself a LinkageError, so
                // the helpers still store it.
                throw new BootstrapMethodError(any);
            }
        }
        /**
         * Resolves a value instead of a call site: the handle must take a Lookup first and at
         * least two parameters, or it is rejected before being invoked.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                var uses_lookup = bsm.type().parameterCount() >= 2 &&
                        bsm.type().parameterType(0) == MethodHandles.Lookup.class;
                if (!uses_lookup) throw new BootstrapMethodError();
                Object constant = bsm.invokeWithArguments(args);
                // Passing the result through an identity handle for the Class in args[2] casts or
                // unboxes it to that class; a mismatch is wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
            } catch (Error catastrophe) {
                throw catastrophe;
            } catch (Throwable any) {
                throw new BootstrapMethodError(any);
            }
        }
        /**
         * Maps a reflective failure to the matching LinkageError; a cause that already is a
         * LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError le) {
                return le;
            }
            // Starts from IncompatibleClassChangeError and overrides by exception kind: a
            // NoSuchMethodException becomes a NoSuchMethodError with the same message.
            LinkageError failure = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) failure = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) failure = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) failure = new NoSuchFieldError(ex.getMessage());
            // The new error's cause is the original cause if there is one, otherwise the
            // reflective exception itself, so the stack trace leads back to the lookup.
            failure.initCause(ex.getCause() == null ? ex : ex.getCause());
            return failure;
        }
        /**
         * The unchecked cast to T is erased, so the throwable is thrown as is, checked or not; the
         * RuntimeException return type only lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

/*
 * Adapts a Reader to an InputStream. Read calls pull characters from the reader into a char
 * buffer, pass them through a CharsetEncoder into a small byte buffer, and hand bytes out from
 * there. The two buffers, the end-of-input flag and the last coder result are instance state that
 * fillBuffer and both read variants share and update in turn. Every library operation the stream
 * needs goes through a private static wrapper. On first use the wrapper runs bootstrap to decode a
 * descriptor and resolve a method handle, then keeps the resulting call site, or its linkage
 * error, in a numbered CallSiteLink cell. Later calls reuse the cached cell, so each wrapper links
 * at most once, and a failed link keeps failing the same way.
 */
package org.alvotec.stream;

import java.io.InputStream;
import java.io.Reader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * {@link InputStream} implementation that reads from a wrapped {@link Reader}
 * and transparently encodes the Reader's content.
 */
public class ReaderInputStream extends InputStream {

    /**
     * Default capacity, in chars, of the input buffer for the constructors that take no bufferSize
     * argument.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Source of characters; close hands this same instance to closeReader.
     */
    private final Reader reader;

    /**
     * fillBuffer passes it to encodeChars on every call, along with both buffers and the
     * endOfInput flag.
     */
    private final CharsetEncoder encoder;

    /**
     * Holds chars read from the reader but not yet encoded; fillBuffer writes straight into its
     * backing array, starting at charBufferStart and bounded by charBufferSpace.
     */
    private final CharBuffer charBuffer;

    /**
     * Holds encoded bytes waiting to be handed out by the read methods; its capacity argument is
     * fixed in the main constructor and does not depend on bufferSize.
     */
    private final ByteBuffer byteBuffer;
    /**
     * Used internally by {@link #fillBuffer()} to determine that we've emptied the input.
     */
    private boolean endOfInput;

    /**
     * Used internally by {@link #fillBuffer()} to determine whether we're in the middle of encoding a set of chars
     */
    private CoderResult coderResult;

    /**
     * Construct a new {@link ReaderInputStream} for the specified {@link Reader}
     * and {@link CharsetEncoder} with the default buffer size
     * @param reader The {@link Reader}
     * @param encoder The charset encoder
     */
    public ReaderInputStream(final Reader reader, final CharsetEncoder encoder) {
        // Delegates with BUFFER_SIZE, so the input buffer is sized for 1024 chars.
        this(reader, encoder, BUFFER_SIZE);
    }

    /**
     * Construct a new {@link ReaderInputStream} for the specified {@link Reader},
     * {@link CharsetEncoder} and input buffer size.
     * @param reader The target {@link Reader}
     * @param encoder The charset encoder
     * @param bufferSize the size of the input buffer in number of characters
     */
    public ReaderInputStream(final Reader reader, final CharsetEncoder encoder, final int bufferSize) {
        this.reader = reader;
        this.encoder = encoder;
        // The char buffer is sized by bufferSize and goes through prepareCharBuffer right after
        // creation, before fillBuffer ever touches it.
        this.charBuffer = newCharBuffer(bufferSize);
        prepareCharBuffer(this.charBuffer);
        // The output buffer's capacity argument is 128 whatever bufferSize is; prepareByteBuffer
        // runs once here on the new buffer.
        this.byteBuffer = newByteBuffer(128);
        prepareByteBuffer(this.byteBuffer);
    }

    /**
     * Construct a new {@link ReaderInputStream} for the specified
     * {@link Reader}, {@link Charset} and input buffer size where you want the
     * {@link Charset}'s default replacement strings used for invalid and unmappable
     * characters.
     * @param reader      the target {@link Reader}
     * @param charset     the charset encoding
     * @param bufferSize  the size of the input buffer in number of characters
     */
    public ReaderInputStream(final Reader reader, final Charset charset, final int bufferSize) {
        // The encoder comes from encoderFor(charset); applyFirstAction and then applySecondAction
        // each receive CodingErrorAction.REPLACE, and the inner call's result is the receiver of
        // the outer one.
        this(reader,
             applySecondAction(
                     applyFirstAction(encoderFor(charset), CodingErrorAction.REPLACE),
                     CodingErrorAction.REPLACE),
             bufferSize);
    }

    /**
     * Construct a new {@link ReaderInputStream} for the specified
     * {@link Reader}, {@link Charset} where you want the
     * {@link Charset}'s default replacement strings used for invalid and unmappable
     * characters.
     * @param reader The target {@link Reader}
     * @param charset The charset encoding
     */
    public ReaderInputStream(final Reader reader, final Charset charset) {
        // Delegates with BUFFER_SIZE as the input buffer size.
        this(reader, charset, BUFFER_SIZE);
    }

    /**
     * Construct a new {@link ReaderInputStream} for the specified
     * {@link Reader} with the specified input buffer size
     * @param reader The target {@link Reader}
     * @param charsetName The name of the charset encoding
     * @param bufferSize The size of the input buffer in number of characters
     */
    public ReaderInputStream(final Reader reader, final String charsetName,
                             final int bufferSize) {
        // The name becomes a Charset through charsetNamed before delegating, so anything that call
        // throws surfaces during construction.
        this(reader,charsetNamed(charsetName),bufferSize);
    }

    /**
     * Construct a new {@link ReaderInputStream} for the specified
     * {@link Reader}
     * @param reader    The target {@link Reader}
     * @param charsetName The charset name
     */
    public ReaderInputStream(final Reader reader, final String charsetName) {
        // Delegates with BUFFER_SIZE as the input buffer size.
        this(reader, charsetName, BUFFER_SIZE);
    }

    /**
     * Constructs a new {@link ReaderInputStream} for the specified reader
     * {@link Reader} using an implicitly chosen charset
     * @param reader The target {@link Reader}
     */
    public ReaderInputStream(final Reader reader) {
        // The charset comes from implicitCharset, which takes no argument, and the default buffer
        // size follows through the Charset constructor.
        this(reader, implicitCharset());
    }

    /**
     * Use the {@link CharsetEncoder} to encode the next chunk of the Reader's
     * content.
     * Once all of the Reader's content has been encoded, any remaining output
     * contained in the encoder is written to {@link #byteBuffer}.
     */
    private void fillBuffer() {
        // Reads more chars only while the reader is not exhausted and either no encode has run yet
        // (coderResult still null) or mayReadMore approves the last result; otherwise it goes
        // straight to encoding what is already buffered.
        if (!this.endOfInput && (this.coderResult == null || mayReadMore(this.coderResult))) {
            // refill the char buffer from the reader
            charBufferBeforeRead(this.charBuffer);
            // The read writes into the backing array directly, so the position is taken first and
            // later advanced by hand past the chars the reader wrote.
            final int position = charBufferStart(this.charBuffer);
            // readChars gets the array, the start position and the free-space count, and returns
            // either the number of chars written or -1.
            final int c = readChars(this.reader, charBufferArray(this.charBuffer),
                    position,
                    charBufferSpace(this.charBuffer));
            if (c == -1) {
                // -1 means we've emptied the input Reader
                this.endOfInput = true;
            } else {
                // Advances the position past the c new chars; for example, position 10 and c = 30
                // give 40, and c = 0 leaves it at 10.
                moveCharBuffer(this.charBuffer, position + c);
            }
            // Runs on both branches, so the char buffer goes through the same after-read step even
            // when the reader reported -1.
            charBufferAfterRead(this.charBuffer);
        }
        // The encode part runs on every call, even when the read part was skipped, so chars
        // already buffered keep being processed after endOfInput is set.
        byteBufferBeforeEncode(this.byteBuffer);
        // The result is kept for the next fillBuffer call, where mayReadMore decides from it
        // whether to read again; endOfInput is passed so the encoder learns when no more chars
        // will follow.
        this.coderResult = encodeChars(this.encoder, this.charBuffer,
                this.byteBuffer,
                this.endOfInput);
        // Runs after every encode, so the read methods always find the byte buffer in the state
        // this step leaves it in.
        byteBufferAfterEncode(this.byteBuffer);
    }

    /**
     * Read the specified number of bytes into an array.
     * @param b The array to be filled
     * @param off The offset from where to write the content
     * @param len The number of bytes to be read
     * @return the number of bytes read
     */
    @Override
    public int read(final byte[] b, int off, int len) {
        // The null check comes before the bounds check, so a null array reports
        // NullPointerException before b.length is touched.
        if (b == null) {
            throw new NullPointerException(z$b.P(""));
        } else if (off < 0 || len < 0 || off + len > b.length) {
            // The message is built by nested appends, innermost first: the label and value of
            // b.length, then the label and value of off, then the label and value of len, finally
            // turned into a String by messageOf.
            throw new IndexOutOfBoundsException(messageOf(appendCount(appendCountLabel(appendOffset(appendOffsetLabel(
                    appendLength(appendLengthLabel(new StringBuilder(),
                    z$b.P("")), b.length),
                    z$b.P("")), off),
                    z$b.P("")), len)));
        }
        // Counts the bytes copied into b during this call; off advances in step with it, so off
        // minus its original value always equals read.
        int read = 0;
        // Returning here keeps a zero-length request from triggering fillBuffer, and from
        // reporting -1 at end of input, which the final return would otherwise do.
        if (len == 0) {
            return 0; // Always return 0 if len == 0
        }
        // Each pass either copies from the byte buffer or refills it, never both, until len
        // reaches 0 or input is exhausted.
        while (len > 0) {
            if (bytesBeforeCopy(this.byteBuffer)) {
                // c comes from chunkLength of the bytes available and the bytes still wanted; off,
                // len and read then all move by c, so off 0, len 8 and c 5 give off 5, len 3 and
                // read 5.
                final int c = chunkLength(bytesAvailable(this.byteBuffer), len);
                copyBytes(this.byteBuffer, b, off, c);
                off += c;
                len -= c;
                read += c;
            } else {
                // Refills only when the byte-buffer test fails, so bytes already encoded are
                // handed out before more input is read.
                this.fillBuffer();
                // Stops only when the reader is exhausted and the refill left nothing to copy;
                // while input remains, a refill that yields no bytes just loops again.
                if (this.endOfInput && !bytesAfterFill(this.byteBuffer)) {
                    break;
                }
            }
        }
        // A call that copied some bytes returns that count even if input ended during it; -1 comes
        // only from a call that copied nothing after the end, so callers get the last bytes first
        // and -1 on the next call.
        return read == 0 && this.endOfInput ? -1 : read;
    }

    /**
     * Read the specified number of bytes into an array.
     * @param b The array to be filled
     * @return The number of bytes read
     */
    @Override
    public int read(final byte[] b) {
        // Passes the whole array, so a null b fails here on b.length before the other overload's
        // own null check.
        return this.read(b, 0, b.length);
    }

    /**
     * Read a single byte.
     * @return either the byte read or <code>-1</code> if the end of the stream
     *         has been reached
     */
    @Override
    public int read() {
        // Loops until it has a byte to return or input is exhausted with nothing left to hand out.
        while (true) {
            if (bytesBeforeGet(this.byteBuffer)) {
                // Masking with 0xFF turns a byte such as -1 into 255, keeping results within
                // 0..255 so that -1 can only mean end of stream.
                return nextByte(this.byteBuffer) & 0xFF;
            } else {
                // A refill may produce no bytes while input remains; the loop then simply tests
                // again.
                this.fillBuffer();
                if (this.endOfInput && !bytesAfterRefill(this.byteBuffer)) {
                    return -1;
                }
            }
        }
    }

    /**
     * Close the stream. This method will cause the underlying {@link Reader}
     * to be closed.
     */
    @Override
    public void close() {
        // closeReader receives the reader given to the constructor; no field of this stream is
        // reset.
        closeReader(reader);
    }

    /**
     * Decodes the call-site descriptor in {@code params} with a key taken from
     * {@code invokedName} and links it to a static or virtual method.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType, String params) {
        int counter = 0;
        Object site = null;
        // The loop body sets state to 2 before anything else, so it runs at most once: success
        // returns, and any exception leads past the loop to the BootstrapMethodError at the end.
        int state = 0;
        Exception lastError = null;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int x = 0;
                int y = 0;
                int z = 0;
                int w = 0;
                int[] key = new int[4];
                char[] keyChars = invokedName.toCharArray();
                // Each key int packs two chars of invokedName with the lower-index char in the low
                // half, so chars 0x0041 and 0x0042 give 0x00420041; a name shorter than eight
                // chars throws here and ends in BootstrapMethodError.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                // Decoding works in place on a char copy of params, and the layout it yields
                // drives every lookup after the loop.
                char[] data = params.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // At the start of each block of eight chars, the running words x, y, z and w
                    // go through 48 mixing rounds; they carry over between blocks, so each block's
                    // values depend on all earlier blocks.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // Each round adds a shifted mix of one word, plus a key word and the
                            // round number, to its partner, wrapping on int overflow; the key word
                            // cycles through key[0] to key[3] by round.
                            y += x + (x << 6 ^ x >> 8) + (key[round % 4] + round);
                            x += y + (y << 6 ^ y >> 8) + (key[round % 4] + round);
                            w += z + (z << 6 ^ z >> 8) + (key[round % 4] + round);
                            z += w + (w << 6 ^ w >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 to 3 of a block are XORed with the high half of x, the low half
                    // of y, the high half of z and the low half of w; positions 4 to 7 repeat that
                    // pattern, and the char cast keeps only 16 bits.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (x >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (y ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (z >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (w ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (x >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (y ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (z >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (w ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // In the decoded layout, data[1] holds the class name length n, and the name
                // occupies chars 2 through n + 1.
                Class<?> targetClass = Class.forName(new String(data, 2, data[1]));
                MethodHandle handle;
                // data[0] is a kind tag: the single tag value in the case picks a static lookup,
                // and every other value picks a virtual one.
                switch (data[0]) {
                    case '\u00b8':
                        // After the class name, data[n + 2] holds the method name length m, the
                        // name starts at n + 3, and the rest is the method descriptor; with n = 10
                        // and m = 4, the name spans 13 to 16 and the descriptor starts at 17. The
                        // descriptor is parsed with this class's loader.
                        handle = caller.findStatic(targetClass, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), ReaderInputStream.class.getClassLoader()));
                        break;
                    default:
                        // Uses the same layout as the static case; findVirtual yields a handle
                        // whose first parameter is the receiver.
                        handle = caller.findVirtual(targetClass, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), ReaderInputStream.class.getClassLoader()));
                        break;
                }
                // asType adapts the resolved handle to the call-site type, for example casting an
                // Object parameter to the receiver class; if they are incompatible it throws,
                // which ends in BootstrapMethodError.
                target = handle.asType(invokedType);
            } catch (Exception e) {
                lastError = e;
                continue;
            }
            // A ConstantCallSite never changes target, so once linked, a site keeps the resolved
            // method for good.
            return new ConstantCallSite(target);
        }
        Exception error = lastError;
        // Reached only when a step inside the loop threw.
        throw new BootstrapMethodError();
    }

    // Every call below is linked lazily through bootstrap; the linked call site
    // (or the linkage error) is cached in its own CallSiteLink cell.

    private static CharBuffer newCharBuffer(int p0) {
        // Cell 0 is checked first. When it is empty, the call site is built through bootstrap and
        // published with keep, or the LinkageError is published instead, so later calls rethrow it
        // rather than linking again.
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(0,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", intToCharBufferType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type, here (int)CharBuffer, to equal the target type;
            // CallSiteLink.site already checked that against intToCharBufferType, so changing this
            // signature means changing that type too.
            return (CharBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target or get threw, unwrapped, including a LinkageError
            // stored in the cell.
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Resolves a static method of this class whose signature, from bootstrapType, matches
     * bootstrap's, and caches the handle in cell 1 so that every wrapper shares one lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(ReaderInputStream.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError by failure, so the
                // cell stores an Error rather than a checked exception.
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }
        // After a failed lookup, this throws the stored error on every call.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, MethodType and a String, returning Object: the parameters bootstrap
        // declares and the argument list that site passes to it.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must match newCharBuffer's invokeExact call: one int in, a CharBuffer out.
     */
    private static MethodType intToCharBufferType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(CharBuffer.class, parameters);
    }

    /**
     * Cell 2. The parameter is Object rather than CharBuffer, so the call type is (Object)Buffer,
     * and the asType step in bootstrap does the downcast.
     */
    private static Buffer prepareCharBuffer(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(2,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBufferType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (Buffer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Shared by the four wrappers that take one Object and return Buffer: cells 2, 4, 17 and 20.
     */
    private static MethodType objectToBufferType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Buffer.class, parameters);
    }

    /**
     * Cell 3; follows the same pattern as newCharBuffer, with the result cast to ByteBuffer.
     */
    private static ByteBuffer newByteBuffer(int p0) {
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(3,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", intToByteBufferType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (ByteBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cell 3 only: one int in, a ByteBuffer out.
     */
    private static MethodType intToByteBufferType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(ByteBuffer.class, parameters);
    }

    /**
     * Cell 4; called once, in the constructor, on the new byte buffer.
     */
    private static Buffer prepareByteBuffer(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(4,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBufferType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            return (Buffer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 5; receives the encoder returned by applyFirstAction and the error action, both typed
     * as Object.
     */
    private static CharsetEncoder applySecondAction(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(5,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToEncoderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (CharsetEncoder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Shared by cells 5 and 6, which both take the encoder and an action and return an encoder.
     */
    private static MethodType twoObjectsToEncoderType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(CharsetEncoder.class, parameters);
    }

    /**
     * Cell 6; the inner of the two action calls in the Charset constructor, so it runs first.
     */
    private static CharsetEncoder applyFirstAction(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(6,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToEncoderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(6, null, error);
            }
        }
        try {
            return (CharsetEncoder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 7; turns the Charset argument into the encoder that the stream writes through.
     */
    private static CharsetEncoder encoderFor(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(7,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToEncoderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(7, null, error);
            }
        }
        try {
            return (CharsetEncoder) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cell 7 only.
     */
    private static MethodType objectToEncoderType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(CharsetEncoder.class, parameters);
    }

    /**
     * Cell 8; receives the charset name as Object, and whatever it throws propagates unchanged to
     * the String constructors.
     */
    private static Charset charsetNamed(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(8,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToCharsetType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(8, null, error);
            }
        }
        try {
            return (Charset) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cell 8 only.
     */
    private static MethodType objectToCharsetType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Charset.class, parameters);
    }

    /**
     * Cell 9; the only wrapper with no arguments, so invokeExact is called with none.
     */
    private static Charset implicitCharset() {
        CallSiteLink linked = CallSiteLink.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(9,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToCharsetType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(9, null, error);
            }
        }
        try {
            return (Charset) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * An empty parameter array gives the type ()Charset.
     */
    private static MethodType noArgsToCharsetType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Charset.class, parameters);
    }

    /**
     * Cell 10; receives the last CoderResult, and its boolean answer gates the read step in
     * fillBuffer.
     */
    private static boolean mayReadMore(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(10,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by the five boolean tests: cells 10, 21, 25, 33 and 35.
     */
    private static MethodType objectToBooleanType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 11; runs on the char buffer before each read from the reader.
     */
    private static CharBuffer charBufferBeforeRead(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(11,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToCharBufferType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(11, null, error);
            }
        }
        try {
            return (CharBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cell 11 only.
     */
    private static MethodType objectToCharBufferType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(CharBuffer.class, parameters);
    }

    /**
     * Cell 12; its int serves both as the write offset into the backing array and as the base for
     * the new position.
     */
    private static int charBufferStart(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(12,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(12, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cells 12, 15 and 23, each mapping one buffer to an int.
     */
    private static MethodType objectToIntType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 13; takes the reader as Object, then the array, offset and count, and returns the int
     * that fillBuffer tests against -1.
     */
    private static int readChars(Object p0, char[] p1, int p2, int p3) {
        CallSiteLink linked = CallSiteLink.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(13,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", readCharsType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(13, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Matches readChars exactly: Object, char[], int and int to int.
     */
    private static MethodType readCharsType() {
        Class<?>[] parameters = {Object.class, char[].class, int.class, int.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 14; readChars writes into the array it returns, and fillBuffer then moves the char
     * buffer's position over those chars, so the array has to be that buffer's own storage.
     */
    private static char[] charBufferArray(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(14,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToCharArrayType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(14, null, error);
            }
        }
        try {
            return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cell 14 only.
     */
    private static MethodType objectToCharArrayType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(char[].class, parameters);
    }

    /**
     * Cell 15; its value is the count passed to readChars.
     */
    private static int charBufferSpace(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(15,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(15, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 16; takes the buffer and the new position, which fillBuffer computes as position + c.
     */
    private static Buffer moveCharBuffer(Object p0, int p1) {
        CallSiteLink linked = CallSiteLink.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(16,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBufferType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(16, null, error);
            }
        }
        try {
            return (Buffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cell 16 only.
     */
    private static MethodType objectIntToBufferType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(Buffer.class, parameters);
    }

    /**
     * Cell 17; the step after each read attempt, run on both the -1 path and the normal path.
     */
    private static Buffer charBufferAfterRead(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(17,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBufferType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(17, null, error);
            }
        }
        try {
            return (Buffer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 18; runs on the byte buffer right before encodeChars.
     */
    private static ByteBuffer byteBufferBeforeEncode(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(18,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToByteBufferType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(18, null, error);
            }
        }
        try {
            return (ByteBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cell 18 only.
     */
    private static MethodType objectToByteBufferType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(ByteBuffer.class, parameters);
    }

    /**
     * Cell 19; the encoder, char buffer and byte buffer are passed as Object, plus the
     * end-of-input flag, and the CoderResult it returns becomes coderResult.
     */
    private static CoderResult encodeChars(Object p0, Object p1, Object p2, boolean p3) {
        CallSiteLink linked = CallSiteLink.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(19,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", encodeType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(19, null, error);
            }
        }
        try {
            return (CoderResult) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Three Objects and a boolean to CoderResult, matching encodeChars exactly.
     */
    private static MethodType encodeType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, boolean.class};
        return MethodType.methodType(CoderResult.class, parameters);
    }

    /**
     * Cell 20; the step after each encode.
     */
    private static Buffer byteBufferAfterEncode(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(20,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBufferType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(20, null, error);
            }
        }
        try {
            return (Buffer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 21; decides in the multi-byte read whether to copy or refill.
     */
    private static boolean bytesBeforeCopy(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(21,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(21, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 22; the only wrapper over two ints, producing the chunk size c in the multi-byte read.
     */
    private static int chunkLength(int p0, int p1) {
        CallSiteLink linked = CallSiteLink.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(22,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", twoIntsToIntType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(22, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cell 22 only.
     */
    private static MethodType twoIntsToIntType() {
        Class<?>[] parameters = {int.class, int.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 23; its result is the first argument to chunkLength.
     */
    private static int bytesAvailable(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(23,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(23, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 24; receives the byte buffer, b, off and c, and the multi-byte read ignores its
     * ByteBuffer result.
     */
    private static ByteBuffer copyBytes(Object p0, byte[] p1, int p2, int p3) {
        CallSiteLink linked = CallSiteLink.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(24,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", copyBytesType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(24, null, error);
            }
        }
        try {
            return (ByteBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Matches copyBytes: Object, byte[], int and int to ByteBuffer.
     */
    private static MethodType copyBytesType() {
        Class<?>[] parameters = {Object.class, byte[].class, int.class, int.class};
        return MethodType.methodType(ByteBuffer.class, parameters);
    }

    /**
     * Cell 25; checked together with endOfInput after a refill in the multi-byte read.
     */
    private static boolean bytesAfterFill(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(25,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(25, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 26; turns the built message into the String given to IndexOutOfBoundsException.
     */
    private static String messageOf(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(26,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cell 26 only.
     */
    private static MethodType objectToStringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 27; appends len, the last value in the bounds message.
     */
    private static StringBuilder appendCount(Object p0, int p1) {
        CallSiteLink linked = CallSiteLink.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(27,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBuilderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(27, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cells 27, 29 and 31, each of which appends one int.
     */
    private static MethodType objectIntToBuilderType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 28; appends the label that precedes len.
     */
    private static StringBuilder appendCountLabel(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(28,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(28, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cells 28, 30 and 32, each of which appends a label.
     */
    private static MethodType twoObjectsToBuilderType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 29; appends off.
     */
    private static StringBuilder appendOffset(Object p0, int p1) {
        CallSiteLink linked = CallSiteLink.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(29,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBuilderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(29, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 30; appends the label that precedes off.
     */
    private static StringBuilder appendOffsetLabel(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(30,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(30, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 31; appends b.length.
     */
    private static StringBuilder appendLength(Object p0, int p1) {
        CallSiteLink linked = CallSiteLink.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(31,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBuilderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(31, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 32; the innermost append, which receives the fresh StringBuilder.
     */
    private static StringBuilder appendLengthLabel(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(32,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(32, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 33; the test in the single-byte read that decides between returning a byte and
     * refilling.
     */
    private static boolean bytesBeforeGet(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(33,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(33, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 34; its byte is masked with 0xFF by the caller.
     */
    private static byte nextByte(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(34,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToByteType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(34, null, error);
            }
        }
        try {
            return (byte) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Used by cell 34 only.
     */
    private static MethodType objectToByteType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(byte.class, parameters);
    }

    /**
     * Cell 35; checked together with endOfInput after a refill in the single-byte read.
     */
    private static boolean bytesAfterRefill(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(35,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(35, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 36, the last of the 37 cells; the target returns void, so there is nothing to cast or
     * return.
     */
    private static void closeReader(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(36,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(36, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * A void return type means invokeExact is called as a statement with no cast, as closeReader
     * does.
     */
    private static MethodType objectToVoidType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

	/**
	 * One cached linkage outcome: the wrappers always store either the resolved value with a null
	 * error or a null value with the error.
	 */
	private static final class CallSiteLink {
		/**
		 * Indices 0 through 36 each belong to one wrapper, and a null cell means that wrapper has
		 * not linked yet.
		 */
		static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(37);
		final Object value;
		final LinkageError error;
	
		CallSiteLink(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
	
		/**
		 * compareAndSet from null means the first published link wins; a thread that lost a race
		 * gets the winner's cell back, so all callers of one index see the same outcome even if
		 * bootstrap ran twice.
		 */
		static CallSiteLink keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLink(value, error));
			return cells.get(index);
		}
	
		Object get() {
			// Throws the same stored error on every call, so a failed link is never retried.
			if (error != null) throw error;
			return value;
		}

		/**
		 * args holds the lookup, the name, the MethodType and the descriptor string; args[2] is
		 * the expected type, compared with the returned site's target type.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object value = bootstrap.invokeWithArguments(args);
				// A target type mismatch or a non-CallSite result throws here and is turned into a
				// BootstrapMethodError by the catch below.
				if (value instanceof CallSite) {
					if (((CallSite) value).getTarget().type().equals(args[2]))
						return value;
					throw new WrongMethodTypeException();
				}
				throw new ClassCastException();
			} catch (Error e) { throw e;
			} catch (Throwable t) { throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Calls bootstrap only if it has more than one parameter and the first is a Lookup, then
		 * passes the result through an identity handle for the class in args[2], so a result of
		 * the wrong type fails.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() > 1
					&& bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
					return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
				throw new BootstrapMethodError();
			} catch (Error e) { throw e;
			} catch (Throwable t) { throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Prefers a cause that is already a LinkageError; otherwise each later check overrides the
		 * default, so NoSuchMethodException gives NoSuchMethodError and any unlisted type gives
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError lE = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) lE = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) lE = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) lE = new NoSuchFieldError(e.getMessage());
			// The new error's cause is the original exception's cause when there is one, and the
			// exception itself otherwise.
			lE.initCause(e.getCause() == null ? e : e.getCause());
			return lE;
		}

		/**
		 * The cast to T is erased, so any Throwable, checked or not, is thrown as it is; the
		 * RuntimeException return type only lets callers write throw pass(t), and the method never
		 * returns normally.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}

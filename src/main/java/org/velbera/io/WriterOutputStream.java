/*
 * Adapts a Writer to the OutputStream interface. Bytes written here are gathered in byteBuffer and
 * handed, together with decoder and charBuffer, to decodeBytes. Characters held in charBuffer are
 * passed to the writer by flushChars. The public methods run write, then decode, then flushChars.
 * Each static helper below reaches its target through a call site that bootstrap links on first
 * use and that CallSiteCell caches in a numbered slot, so later calls skip the linking. Because
 * those helpers rethrow with sneakyThrow, checked exceptions from the targets can leave methods
 * that do not declare them.
 */
package org.velbera.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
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
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class WriterOutputStream extends OutputStream
{
    /**
     * Default capacity for charBuffer only; byteBuffer is always created with 128 regardless of
     * the size passed in.
     */
    private static final int BUFFER_SIZE = 1024;

    private final Writer writer;
    private final CharsetDecoder decoder;
    private final boolean autoFlush;
    /**
     * Filled by write and drained by decode, so bytes left over from one write call stay here for
     * the next.
     */
    private final ByteBuffer byteBuffer;
    /**
     * Filled by decode and emptied by flushChars; its capacity is the bufferSize argument.
     */
    private final CharBuffer charBuffer;

    public WriterOutputStream(Writer writer, CharsetDecoder decoder)
    {
        this(writer, decoder, BUFFER_SIZE, false);
    }

    public WriterOutputStream(Writer writer, CharsetDecoder decoder, int bufferSize, boolean autoFlush)
    {
        // The byte buffer's capacity is fixed at 128 and does not follow bufferSize, so a caller's
        // bufferSize affects only charBuffer.
        byteBuffer = allocateByteBuffer(128);

        this.writer = writer;
        this.decoder = decoder;
        this.autoFlush = autoFlush;

        charBuffer = allocateCharBuffer(bufferSize);
    }

    public WriterOutputStream(Writer writer, Charset charset, int bufferSize, boolean autoFlush)
    {
        // The nested calls run from the inside out: newDecoder on the charset first, then
        // onMalformedInput and onUnmappableCharacter, each with REPLACE, and last replaceWith with
        // the pooled string; the outermost result is the decoder stored by the main constructor.
        this(writer, replaceWith(onUnmappableCharacter(onMalformedInput(newDecoder(charset), CodingErrorAction.REPLACE), CodingErrorAction.REPLACE), StringPool.lookup("")), bufferSize, autoFlush);
    }

    public WriterOutputStream(Writer writer, Charset charset)
    {
        this(writer, charset, BUFFER_SIZE, false);
    }

    public WriterOutputStream(Writer writer, String charsetName, int bufferSize, boolean autoFlush)
    {
        // The name is resolved through charsetForName before the charset constructor runs, so a
        // failure there comes out of this constructor.
        this(writer, charsetForName(charsetName), bufferSize, autoFlush);
    }

    public WriterOutputStream(Writer writer, String charsetName)
    {
        this(writer, charsetName, BUFFER_SIZE, false);
    }

    public WriterOutputStream(Writer writer)
    {
        // Uses the charset returned by defaultCharset, with the default buffer size and no auto
        // flush.
        this(writer, defaultCharset(), BUFFER_SIZE, false);
    }


    @Override
    public void write(byte[] p, int off, int len)
        throws IOException
    {
        // Copies the input in chunks of c bytes; each pass moves c bytes from p starting at off,
        // runs decode(false), and then advances off and shrinks len by c until len reaches zero.
        while (len > 0) {
            // c is taken from minOf applied to the bytes still to copy and remainingBytes on
            // byteBuffer.
            int c = minOf(len, remainingBytes(byteBuffer));
            putBytes(byteBuffer, p, off, c);
            // endOfInput stays false here; only close passes true.
            decode(false);
            len -= c;
            off += c;
        }
        // With autoFlush, characters are pushed to the writer once per write call, after all
        // chunks are decoded, and not once per chunk.
        if (this.autoFlush) {
            flushChars();
        }
    }

    @Override
    public void write(byte[] p)
        throws IOException
    {
        write(p, 0, p.length);
    }

    @Override
    public void write(int b)
        throws IOException
    {
        // The cast keeps only the low 8 bits of b, so 0x141 is written as the single byte 0x41, as
        // OutputStream.write(int) requires.
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void flush()
    {
        // Characters still held in charBuffer go to the writer before the writer itself is
        // flushed, so nothing decoded stays behind in this stream.
        flushChars();
        flushWriter(this.writer);
    }

    @Override
    public void close()
        throws IOException
    {
        // The order matters: the final decode with endOfInput true comes first, then its output is
        // written, and only then is the writer closed, so closing never drops decoded characters.
        decode(true);
        flushChars();
        closeWriter(this.writer);
    }

    private void decode(boolean endOfInput)
        throws IOException
    {
        // flipBytes runs on byteBuffer before decoding, and compactBytes runs on it after
        // decoding; this pair brackets every decode pass.
        flipBytes(this.byteBuffer);
        CoderResult decode;
        while (true) {
            decode = decodeBytes(this.decoder, this.byteBuffer, this.charBuffer, endOfInput);
            // decodeBytes is called again for as long as isOverflow reports true, with flushChars
            // run between attempts to empty charBuffer before the next try.
            if (!isOverflow(decode)) {
                break;
            }
            flushChars();
        }
        // Only a result that isUnderflow accepts leads to compactBytes; any other result raises an
        // IOException, which ends the write or close in progress.
        if (isUnderflow(decode)) {
            compactBytes(this.byteBuffer);
        } else
            throw new IOException(StringPool.lookup(""));
    }

    private void flushChars()
    {
        // Nothing is written when pendingChars reports zero, so flushing an empty buffer makes no
        // writer call.
        if (pendingChars(this.charBuffer) > 0) {
            // Writes from index 0 of the array behind charBuffer, with the length taken from
            // flushLength, and then runs flipChars on the buffer.
            writeChars(this.writer, charArray(this.charBuffer), 0, flushLength(this.charBuffer));
            flipChars(this.charBuffer);
        }
    }

    // Links a call site: the call site name supplies the key that decodes the owner, name and descriptor held in enc.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String enc) {
        // Any Exception raised while decoding, loading the class or looking up the method becomes
        // a BootstrapMethodError with no cause; Errors pass through unchanged.
        try {
            String d = enc;
            char[] nameChars = name.toCharArray();
            // Each key word packs two characters of the call site name, with the higher-index
            // character in the upper 16 bits, for example KEY[0] = name[1] << 16 | name[0]; a name
            // shorter than 8 characters throws an index exception, which the catch below turns
            // into BootstrapMethodError.
            int[] KEY = { (int)nameChars[1] << 16 | (int)nameChars[0], (int)nameChars[3] << 16 | (int)nameChars[2], (int)nameChars[5] << 16 | (int)nameChars[4], (int)nameChars[7] << 16 | (int)nameChars[6] };
            // p and q are the shift widths of the mixing rounds, and n = 16 selects the upper half
            // of a state word; A to D start at zero on every call, so the key stream depends only
            // on KEY and the character position.
            int p = 6, q = 8, n = 16, A = 0, B = 0, C = 0, D = 0;
            char c[] = d.toCharArray();
            for (int i = 0, h = c.length; i < h; i++) {
                // At every eighth character, starting at index 0, the state runs through 48 more
                // rounds; each round adds KEY[j % 4] + j, and int overflow wraps silently.
                if (i % 8 == 0) 
                    for (int j = 0; j <= 47; j++) {
                        A += B + (B << p ^ B >> q) + (KEY[j % 4] + j); 
                        B += A + (A << p ^ A >> q) + (KEY[j % 4] + j);
                        C += D + (D << p ^ D >> q) + (KEY[j % 4] + j); 
                        D += C + (C << p ^ C >> q) + (KEY[j % 4] + j);
                    }
                // Positions 0 and 4 of each group of eight use B >> 16, positions 1 and 5 use A,
                // positions 2 and 6 use D >> 16, and positions 3 and 7 use C; the char cast keeps
                // only the low 16 bits. For example, index 12 gives 12 % 8 = 4, so it uses B >> 16
                // from the state mixed at index 8.
                switch (i % 8) {
                    case 0: 
                      { c[i] = (char)(c[i] ^ B >> n); break; }
                    case 1: 
                      { c[i] = (char)(c[i] ^ A); break; }
                    case 2: 
                      { c[i] = (char)(c[i] ^ D >> n); break; }
                    case 3: 
                      { c[i] = (char)(c[i] ^ C); break; }
                    case 4: 
                      { c[i] = (char)(c[i] ^ B >> n); break; }
                    case 5: 
                      { c[i] = (char)(c[i] ^ A); break; }
                    case 6: 
                      { c[i] = (char)(c[i] ^ D >> n); break; }
                    case 7: 
                      { c[i] = (char)(c[i] ^ C); break; }
                }
            } 
            // The decoded layout is c[0] as a kind marker, c[1] as the class name length, and then
            // the class name starting at c[2]. For example, if c[1] is 5, the class name occupies
            // c[2] to c[6], the method name length sits at c[7], and the method name starts at
            // c[8].
            Class<?> clazz = Class.forName(new String(c, 2, c[1]));
            MethodHandle mh;
            // Only the single marker value in the case label selects a static lookup; any other
            // marker falls through to findVirtual, whose handle takes the receiver as its first
            // parameter.
            switch (c[0]) {
                case '\u00b8':
                    // The descriptor is all of c after the method name, and it is parsed with this
                    // class's loader.
                    mh = lookup.findStatic(clazz, new String(c, 3 + c[1], c[2 + c[1]]), MethodType.fromMethodDescriptorString(new String(c, 3 + c[1] + c[2 + c[1]], c.length - (3 + c[1] + c[2 + c[1]])), WriterOutputStream.class.getClassLoader()));
                    // asType adapts the handle to the type the call site asked for, for example by
                    // casting Object parameters to the handle's own parameter types, and the
                    // ConstantCallSite fixes that target for good.
                    return new ConstantCallSite(mh.asType(type));
            } 
            mh = lookup.findVirtual(clazz, new String(c, 3 + c[1], c[2 + c[1]]), MethodType.fromMethodDescriptorString(new String(c, 3 + c[1] + c[2 + c[1]], c.length - (3 + c[1] + c[2 + c[1]])), WriterOutputStream.class.getClassLoader()));
            return new ConstantCallSite(mh.asType(type));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    private static ByteBuffer allocateByteBuffer(int capacity) {
      // Slot 0 is read first; when empty, it is linked through bootstrapHandle with the lookup,
      // name, type and string given here and stored, and a LinkageError is stored in its place so
      // that every later call rethrows the same error.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(0, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", byteBufferOfIntType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(0, null, error);
        }
        // This try is outside the if above, so it runs whether the slot was just filled or was
        // already set.
        try {
          // invokeExact needs the call's static signature to match the site type exactly, (int)
          // returning ByteBuffer here, so the cast and the argument type are part of the call and
          // cannot be changed apart from byteBufferOfIntType.
          return (ByteBuffer)((CallSite) callSiteCell.get()).getTarget().invokeExact(capacity);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
      // Slot 1 caches a method handle rather than a call site: a static method of this class with
      // the bootstrapType signature. Every other helper gets its bootstrap handle through here.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(1, 
              MethodHandles.lookup().findStatic(WriterOutputStream.class, "", 
                bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          // Reflective lookup failures are turned into a LinkageError by toError, so the slot can
          // store them the same way as linkage errors.
          callSiteCell = CallSiteCell.store(1, null, CallSiteCell.toError(error));
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(1, null, error);
        }
      return (MethodHandle)callSiteCell.get();
    }

    private static MethodType bootstrapType() {
      Class<?>[] parameters;
      // Matches the bootstrap method's parameter list: lookup, name, site type and encoded string,
      // returning Object.
      parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
      return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType byteBufferOfIntType() {
      Class<?>[] parameters;
      parameters = new Class[] { int.class };
      return MethodType.methodType(ByteBuffer.class, parameters);
    }

    private static CharBuffer allocateCharBuffer(int capacity) {
      // Same pattern as allocateByteBuffer, using slot 2 and an (int) to CharBuffer site type.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(2, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", charBufferOfIntType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(2, null, error);
        }
        try {
          return (CharBuffer)((CallSite) callSiteCell.get()).getTarget().invokeExact(capacity);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType charBufferOfIntType() {
      Class<?>[] parameters;
      parameters = new Class[] { int.class };
      return MethodType.methodType(CharBuffer.class, parameters);
    }

    private static CharsetDecoder replaceWith(Object decoder, Object replacement) {
      // Slots 3, 4 and 5 share decoderOfTwoObjectsType, so each of these three helpers must pass
      // two Object arguments and cast the result to CharsetDecoder.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(3);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(3, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", decoderOfTwoObjectsType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(3, null, error);
        }
        try {
          return (CharsetDecoder)((CallSite) callSiteCell.get()).getTarget().invokeExact(decoder, replacement);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType decoderOfTwoObjectsType() {
      Class<?>[] parameters;
      parameters = new Class[] { Object.class, Object.class };
      return MethodType.methodType(CharsetDecoder.class, parameters);
    }

    private static CharsetDecoder onUnmappableCharacter(Object decoder, Object action) {
      CallSiteCell callSiteCell = CallSiteCell.cells.get(4);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(4, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", decoderOfTwoObjectsType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(4, null, error);
        }
        try {
          return (CharsetDecoder)((CallSite) callSiteCell.get()).getTarget().invokeExact(decoder, action);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static CharsetDecoder onMalformedInput(Object decoder, Object action) {
      CallSiteCell callSiteCell = CallSiteCell.cells.get(5);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(5, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", decoderOfTwoObjectsType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(5, null, error);
        }
        try {
          return (CharsetDecoder)((CallSite) callSiteCell.get()).getTarget().invokeExact(decoder, action);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static CharsetDecoder newDecoder(Object charset) {
      // Slot 6 takes one Object and returns CharsetDecoder; the Charset is widened to Object to
      // fit the site type.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(6);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(6, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", decoderOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(6, null, error);
        }
        try {
          return (CharsetDecoder)((CallSite) callSiteCell.get()).getTarget().invokeExact(charset);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType decoderOfObjectType() {
      Class<?>[] parameters;
      parameters = new Class[] { Object.class };
      return MethodType.methodType(CharsetDecoder.class, parameters);
    }

    private static Charset charsetForName(Object charsetName) {
      // Slot 7 returns a Charset for one Object argument; the constructor that takes a name
      // reaches it with the name as that argument.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(7);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(7, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", charsetOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(7, null, error);
        }
        try {
          return (Charset)((CallSite) callSiteCell.get()).getTarget().invokeExact(charsetName);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType charsetOfObjectType() {
      Class<?>[] parameters;
      parameters = new Class[] { Object.class };
      return MethodType.methodType(Charset.class, parameters);
    }

    private static Charset defaultCharset() {
      // Slot 8 takes no arguments, so the site type built by charsetType has an empty parameter
      // list.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(8);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(8, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", charsetType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(8, null, error);
        }
        try {
          return (Charset)((CallSite) callSiteCell.get()).getTarget().invokeExact();
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType charsetType() {
      Class<?>[] parameters;
      parameters = new Class[] {  };
      return MethodType.methodType(Charset.class, parameters);
    }

    private static int minOf(int first, int second) {
      // Slot 9 uses an (int, int) to int site type, so both arguments and the result stay
      // primitive with no boxing.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(9);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(9, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", intOfIntsType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(9, null, error);
        }
        try {
          return (int)((CallSite) callSiteCell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType intOfIntsType() {
      Class<?>[] parameters;
      parameters = new Class[] { int.class, int.class };
      return MethodType.methodType(int.class, parameters);
    }

    private static int remainingBytes(Object buffer) {
      // Slots 10, 19 and 22 share intOfObjectType: one Object argument and an int result.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(10);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(10, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", intOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(10, null, error);
        }
        try {
          return (int)((CallSite) callSiteCell.get()).getTarget().invokeExact(buffer);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType intOfObjectType() {
      Class<?>[] parameters;
      parameters = new Class[] { Object.class };
      return MethodType.methodType(int.class, parameters);
    }

    private static ByteBuffer putBytes(Object buffer, byte[] bytes, int offset, int length) {
      // Slot 11 takes the buffer as Object, then the byte array, offset and length, and its result
      // is unused by write.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(11);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(11, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", byteBufferOfBytesType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(11, null, error);
        }
        try {
          return (ByteBuffer)((CallSite) callSiteCell.get()).getTarget().invokeExact(buffer, bytes, offset, length);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType byteBufferOfBytesType() {
      Class<?>[] parameters;
      parameters = new Class[] { Object.class, byte[].class, int.class, int.class };
      return MethodType.methodType(ByteBuffer.class, parameters);
    }

    private static void flushWriter(Object writer) {
      // Slots 12 and 13 share voidOfObjectType; invokeExact on a void site must be called as a
      // statement, which is why no value is taken.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(12);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(12, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", voidOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(12, null, error);
        }
        try {
          ((CallSite) callSiteCell.get()).getTarget().invokeExact(writer);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType voidOfObjectType() {
      Class<?>[] parameters;
      parameters = new Class[] { Object.class };
      return MethodType.methodType(void.class, parameters);
    }

    private static void closeWriter(Object writer) {
      CallSiteCell callSiteCell = CallSiteCell.cells.get(13);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(13, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", voidOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(13, null, error);
        }
        try {
          ((CallSite) callSiteCell.get()).getTarget().invokeExact(writer);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static Buffer flipBytes(Object buffer) {
      // Slots 14 and 23 share bufferOfObjectType, and both flip helpers return a Buffer that their
      // callers ignore.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(14);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(14, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", bufferOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(14, null, error);
        }
        try {
          return (Buffer)((CallSite) callSiteCell.get()).getTarget().invokeExact(buffer);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType bufferOfObjectType() {
      Class<?>[] parameters;
      parameters = new Class[] { Object.class };
      return MethodType.methodType(Buffer.class, parameters);
    }

    private static CoderResult decodeBytes(Object decoder, Object in, Object out, boolean endOfInput) {
      // Slot 15 passes endOfInput as a primitive boolean, matching the last parameter of
      // coderResultType.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(15);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(15, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", coderResultType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(15, null, error);
        }
        try {
          return (CoderResult)((CallSite) callSiteCell.get()).getTarget().invokeExact(decoder, in, out, endOfInput);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType coderResultType() {
      Class<?>[] parameters;
      parameters = new Class[] { Object.class, Object.class, Object.class, boolean.class };
      return MethodType.methodType(CoderResult.class, parameters);
    }

    private static boolean isOverflow(Object result) {
      // Slots 16 and 17 share booleanOfObjectType; decode calls both on the same result object.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(16);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(16, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", booleanOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(16, null, error);
        }
        try {
          return (boolean)((CallSite) callSiteCell.get()).getTarget().invokeExact(result);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType booleanOfObjectType() {
      Class<?>[] parameters;
      parameters = new Class[] { Object.class };
      return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean isUnderflow(Object result) {
      CallSiteCell callSiteCell = CallSiteCell.cells.get(17);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(17, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", booleanOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(17, null, error);
        }
        try {
          return (boolean)((CallSite) callSiteCell.get()).getTarget().invokeExact(result);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static ByteBuffer compactBytes(Object buffer) {
      // Slot 18 returns a ByteBuffer, which decode ignores.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(18);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(18, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", byteBufferOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(18, null, error);
        }
        try {
          return (ByteBuffer)((CallSite) callSiteCell.get()).getTarget().invokeExact(buffer);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType byteBufferOfObjectType() {
      Class<?>[] parameters;
      parameters = new Class[] { Object.class };
      return MethodType.methodType(ByteBuffer.class, parameters);
    }

    private static int pendingChars(Object buffer) {
      CallSiteCell callSiteCell = CallSiteCell.cells.get(19);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(19, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", intOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(19, null, error);
        }
        try {
          return (int)((CallSite) callSiteCell.get()).getTarget().invokeExact(buffer);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static void writeChars(Object writer, char[] chars, int offset, int length) {
      // Slot 20 takes the writer, the char array, the offset and the length, which is the shape
      // flushChars calls it with.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(20);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(20, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", voidOfCharsType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(20, null, error);
        }
        try {
          ((CallSite) callSiteCell.get()).getTarget().invokeExact(writer, chars, offset, length);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType voidOfCharsType() {
      Class<?>[] parameters;
      parameters = new Class[] { Object.class, char[].class, int.class, int.class };
      return MethodType.methodType(void.class, parameters);
    }

    private static char[] charArray(Object buffer) {
      // Slot 21 returns the char array that flushChars writes from.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(21);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(21, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", charArrayOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(21, null, error);
        }
        try {
          return (char[])((CallSite) callSiteCell.get()).getTarget().invokeExact(buffer);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static MethodType charArrayOfObjectType() {
      Class<?>[] parameters;
      parameters = new Class[] { Object.class };
      return MethodType.methodType(char[].class, parameters);
    }

    private static int flushLength(Object buffer) {
      // Slot 22 supplies the length argument for writeChars in flushChars.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(22);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(22, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", intOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(22, null, error);
        }
        try {
          return (int)((CallSite) callSiteCell.get()).getTarget().invokeExact(buffer);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    private static Buffer flipChars(Object buffer) {
      // Slot 23 runs after the chars are written, as the last step of flushChars.
      CallSiteCell callSiteCell = CallSiteCell.cells.get(23);
      if (callSiteCell == null)
        try {
          callSiteCell = CallSiteCell.store(23, CallSiteCell.link(bootstrapHandle(),
                  MethodHandles.lookup(), "", bufferOfObjectType(), ""), null);
        } catch (LinkageError error) {
          callSiteCell = CallSiteCell.store(23, null, error);
        }
        try {
          return (Buffer)((CallSite) callSiteCell.get()).getTarget().invokeExact(buffer);
        } catch (Throwable th) {
          throw CallSiteCell.sneakyThrow(th);
        }
    }

    // Holds each linked call site, or the linkage error met while linking it.
    private static final class CallSiteCell {
      /**
       * There are 24 slots, indexed 0 to 23, and each is filled by exactly one helper above.
       */
      static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(24);

      /**
       * Holds a CallSite in most slots, but a MethodHandle in slot 1.
       */
      final Object value;

      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static CallSiteCell store(int cell, Object value, LinkageError error) {
        // compareAndSet lets only the first cell stored in a slot win; a thread that loses a race
        // drops its own cell and returns the winner's, so all callers share one cell per slot even
        // if linking ran twice.
        CallSiteCell.cells.compareAndSet(cell, null, new CallSiteCell(value, error));
        return CallSiteCell.cells.get(cell);
      }

      Object get() {
        // A stored error is thrown again on every call, so a slot that failed to link is never
        // retried.
        if (this.error != null)
          throw this.error;
        return this.value;
      }

      /**
       * The arguments are lookup, name, site type and encoded string, in that order, so
       * arguments[2] is the MethodType that the target's type is checked against.
       */
      static Object link(MethodHandle bootstrap, Object... arguments) {
        try {
          Object object;
          if (!((object = bootstrap.invokeWithArguments(arguments)) instanceof CallSite))
            throw new ClassCastException();
          if (!((CallSite)object).getTarget().type().equals(arguments[2]))
            throw new WrongMethodTypeException();
          return object;
        } catch (Error error) {
          throw error;
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        } 
      }

      static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap
            .type().parameterType(0) != MethodHandles.Lookup.class)
            throw new BootstrapMethodError(); 
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
          throw error;
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        } 
      }

      static LinkageError toError(ReflectiveOperationException thrown) {
        // A cause that is already a LinkageError is returned as is; otherwise the exception kind
        // selects the error class, with IncompatibleClassChangeError as the default.
        if (thrown.getCause() instanceof LinkageError)
          return (LinkageError)thrown.getCause(); 
        LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException)
          linkageError = new IllegalAccessError(thrown.getMessage());
        if (thrown instanceof NoSuchMethodException)
          linkageError = new NoSuchMethodError(thrown.getMessage());
        if (thrown instanceof NoSuchFieldException)
          linkageError = new NoSuchFieldError(thrown.getMessage());
        // The new error's cause is the exception's own cause when present, and otherwise the
        // exception itself.
        linkageError.initCause((thrown.getCause() == null) ? thrown : thrown
            .getCause());
        return linkageError;
      }

      /**
       * The cast to T is erased, so any Throwable, checked ones such as IOException included, is
       * thrown unchanged while the compiler sees no checked exception; the declared return type
       * lets callers write throw before the call.
       */
      static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }
}

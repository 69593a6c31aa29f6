package org.alvotec.stream;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A read-only <code>java.io.InputStream</code> that supplies the bytes of a <code>java.lang.CharSequence</code>,
 * encoded in the given <code>Charset</code>.
 */
public class CharSequenceInputStream extends InputStream
{

    /** The assigned charset encoder. */
    private final CharsetEncoder encoder;

    /** The CharSequence character buffer. */
    private final CharBuffer chars;

    /** The encoded byte buffer. */
    private final ByteBuffer bytes;

    /** The character position at which the bytes in the buffer were encoded from. */
    private int encoded;

    /** The character position the marked bytes were encoded from, or -1 if none is set. */
    private int mark;

    /** The position of the marked byte within the bytes encoded from the mark. */
    private int markedByte;

    /**
     * Creates a new InputStream from the given local CharSequence, encoded in charset <tt>charset</tt>.
     *
     * @param cs      the character sequence to read as bytes
     * @param charset the charset the bytes are encoded in
     * @param buffer  the byte buffer size
     */
    public CharSequenceInputStream(final CharSequence cs, final Charset charset, final int buffer)
    {
        encoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);

        bytes = ByteBuffer.allocate(buffer);
        bytes.flip();

        chars = CharBuffer.wrap(cs);
        mark = -1;
    }

    /**
     * Creates a new InputStream from the given local CharSequence, encoded in charset <tt>charset</tt>.
     *
     * @param cs      the character sequence to read as bytes
     * @param charset the charset the bytes are encoded in
     * @param buffer  the byte buffer size
     */
    public CharSequenceInputStream(final CharSequence cs, final String charset, final int buffer)
    {
        this(cs, Charset.forName(charset), buffer);
    }

    /**
     * Creates a new InputStream from the given local CharSequence, encoded in charset <tt>charset</tt>.
     *
     * @param cs      the character sequence to read as bytes
     * @param charset the charset the bytes are encoded in
     */
    public CharSequenceInputStream(final CharSequence cs, final Charset charset)
    {
        this(cs, charset, 2048);
    }

    /**
     * Creates a new InputStream from the given local CharSequence, encoded in charset <tt>charset</tt>.
     *
     * @param cs      the character sequence to read as bytes
     * @param charset the charset the bytes are encoded in
     */
    public CharSequenceInputStream(final CharSequence cs, final String charset)
    {
        this(cs, charset, 2048);
    }

    /**
     * Fills internal buffer.
     *
     * @throws CharacterCodingException if the encoder reports an error
     */
    private void encodeNext() throws CharacterCodingException
    {
        bytes.clear();
        encoded = chars.position();

        final CoderResult result = encoder.encode(chars, bytes, true);

        if (result.isError())
        {
            result.throwException();
        }

        bytes.flip();
    }

    /**
     * Forwards the results of the read with the internal buffer.
     *
     * @param buffer the byte array to store read bytes
     * @param offset the offset at which the first read byte is stored
     * @param length the number of bytes to read
     *
     * @return the number of read bytes
     */
    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws CharacterCodingException
    {
        if (buffer == null)
        {
            throw new NullPointerException(z$b.P(""));
        }

        else if ((length < 0) || (offset + length > buffer.length))
        {
            throw new IndexOutOfBoundsException(z$b.P("") + buffer.length + z$b.P("") + offset + z$b.P("") + length);
        }

        else if (length == 0)
        {
            return 0;
        }

        else if (!bytes.hasRemaining() && !chars.hasRemaining())
        {
            return -1;
        }

        int bytesRead = 0;
        int bytesOffset = offset;
        int bytesLength = length;

        while (bytesLength > 0)
        {
            if (bytes.hasRemaining())
            {
                final int toCopy = Math.min(bytes.remaining(), bytesLength);

                bytes.get(buffer, bytesOffset, toCopy);

                bytesOffset += toCopy;
                bytesLength -= toCopy;
                bytesRead += toCopy;
            }

            else
            {
                encodeNext();

                if (!bytes.hasRemaining() && !chars.hasRemaining())
                {
                    break;
                }
            }
        }

        return ((bytesRead == 0) && !chars.hasRemaining()) ? (-1) : bytesRead;
    }

    /**
     * Forwards the result of the inplace read operation.
     *
     * @return the read byte
     */
    @Override
    public int read() throws CharacterCodingException
    {
        while (true)
        {
            if (bytes.hasRemaining())
            {
                return bytes.get() & 0xff;
            }

            encodeNext();

            if (!bytes.hasRemaining() && !chars.hasRemaining())
            {
                return (-1);
            }
        }
    }

    /**
     * Forwards the results of the read with the internal buffer.
     *
     * @param buffer the byte array to store read bytes
     *
     * @return the number of read bytes
     */
    @Override
    public int read(final byte[] buffer) throws CharacterCodingException
    {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Skips bytes of the encoded stream.
     *
     * @param steps the count of bytes that have to be skipped
     *
     * @return the number of skipped bytes
     *
     * @throws CharacterCodingException if the encoder reports an error
     */
    @Override
    public long skip(final long steps) throws CharacterCodingException
    {
        long buffer = steps;
        int length = 0;

        for (; (buffer > 0) && (read() != -1); buffer--, length++)
        {
        }

        return length;
    }

    /**
     * Returns the number of characters which are still left to encode.
     *
     * @return the number of characters left
     */
    @Override
    public int available()
    {
        return chars.remaining();
    }

    /**
     * Does nothing.
     */
    @Override
    public void close()
    {
    }

    /**
     * Marks the current position of the stream: the bytes encoded from the character buffer and the next byte.
     *
     * @param limit the maximum limit of bytes that can be read before the mark position becomes invalid (ignored)
     */
    @Override
    public synchronized void mark(final int limit)
    {
        mark = encoded;
        markedByte = bytes.position();
    }

    /**
     * Moves the stream back to the marked position, encoding the marked bytes again, and clears the mark.
     *
     * @throws CharacterCodingException if the encoder reports an error
     */
    @Override
    public synchronized void reset() throws CharacterCodingException
    {
        if (mark != -1)
        {
            chars.position(mark);
            encodeNext();
            bytes.position(markedByte);
            mark = -1;
        }
    }

    /**
     * Returns whether this methods supports marks.
     */
    @Override
    public boolean markSupported()
    {
        return true;
    }

    private static Object bootstrap(final MethodHandles.Lookup publicLookup, final String callerClass, final MethodType type, final String mode)
    {
        int state = 0;
        Exception exception = null;

        while (state == 0)
        {
            MethodHandle methodHandle;
            try
            {
                state = 2;
                int x = 0;
                int y = 0;
                int z = 0;
                int frame = 0;
                // The first eight characters of callerClass form the key that decodes mode in place.
                final int[] key = new int[4];
                final char[] k = callerClass.toCharArray();
                key[0] = k[1] << 16 | k[0];
                key[1] = k[3] << 16 | k[2];
                key[2] = k[5] << 16 | k[4];
                key[3] = k[7] << 16 | k[6];
                final char[] name = mode.toCharArray();
                for (int end = 0; end < name.length; end++)
                {
                    if (end % 8 == 0)
                    {
                        for (int op = 0; op <= 47; op++)
                        {
                            y += x + ((x << 6) ^ (x >> 8)) + (key[op % 4] + op);
                            x += y + ((y << 6) ^ (y >> 8)) + (key[op % 4] + op);
                            frame += z + ((z << 6) ^ (z >> 8)) + (key[op % 4] + op);
                            z += frame + ((frame << 6) ^ (frame >> 8)) + (key[op % 4] + op);
                        }
                    }
                    switch (end % 8)
                    {
                        case 0:
                            name[end] ^= x >> 16;
                            break;
                        case 1:
                            name[end] ^= y;
                            break;
                        case 2:
                            name[end] ^= z >> 16;
                            break;
                        case 3:
                            name[end] ^= frame;
                            break;
                        case 4:
                            name[end] ^= x >> 16;
                            break;
                        case 5:
                            name[end] ^= y;
                            break;
                        case 6:
                            name[end] ^= z >> 16;
                            break;
                        case 7:
                            name[end] ^= frame;
                            break;
                    }
                }
                // Decoded layout: invoke kind, class name length, class name, method name length, method name, descriptor.
                final Class<?> clazz = Class.forName(new String(name, 2, name[1]));
                MethodHandle target;
                switch (name[0])
                {
                    case 184:
                        target = publicLookup.findStatic(clazz, new String(name, name[1] + 3, name[name[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(name, name[1] + name[name[1] + 2] + 3, name.length - (name[1] + name[name[1] + 2] + 3)),
                                        CharSequenceInputStream.class.getClassLoader()));
                        break;
                    default:
                        target = publicLookup.findVirtual(clazz, new String(name, name[1] + 3, name[name[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(name, name[1] + name[name[1] + 2] + 3, name.length - (name[1] + name[name[1] + 2] + 3)),
                                        CharSequenceInputStream.class.getClassLoader()));
                        break;
                }
                methodHandle = target.asType(type);
            }
            catch (final Exception throwable)
            {
                exception = throwable;
                continue;
            }
            return new ConstantCallSite(methodHandle);
        }
        throw new BootstrapMethodError();
    }

    private static MethodHandle bootstrapHandle()
    {
        CallSiteLinker dynamicLinker = CallSiteLinker.cells.get(1);
        if (dynamicLinker == null)
        {
            try
            {
                dynamicLinker = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(CharSequenceInputStream.class, "", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException t)
            {
                dynamicLinker = CallSiteLinker.store(1, null, CallSiteLinker.failure(t));
            }
            catch (final LinkageError error)
            {
                dynamicLinker = CallSiteLinker.store(1, null, error);
            }
        }
        return (MethodHandle) dynamicLinker.get();
    }

    private static MethodType bootstrapType()
    {
        final Class<?>[] bootParams = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, bootParams);
    }

    private static final class CallSiteLinker
    {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(38);

        final Object value;
        final LinkageError error;

        CallSiteLinker(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker store(final int site, final Object value, final LinkageError error)
        {
            cells.compareAndSet(site, null, new CallSiteLinker(value, error));
            return cells.get(site);
        }

        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        static Object linkCallSite(final MethodHandle bootMethod, final Object... args)
        {
            try
            {
                final Object value = bootMethod.invokeWithArguments(args);
                if (!(value instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (final Error e)
            {
                throw e;
            }
            catch (final Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(final MethodHandle bootMethod, final Object... args)
        {
            try
            {
                if ((bootMethod.type().parameterCount() < 2) || (bootMethod.type().parameterType(0) != MethodHandles.Lookup.class))
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootMethod.invokeWithArguments(args));
            }
            catch (final Error e)
            {
                throw e;
            }
            catch (final Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException cause)
        {
            if (cause.getCause() instanceof LinkageError)
            {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause((cause.getCause() == null) ? (cause) : (cause.getCause()));
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(final Throwable cause) throws T
        {
            throw (T) cause;
        }
    }

}

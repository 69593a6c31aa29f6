/*
 * Reads and writes short, int, long, float and double values in little-endian byte order, either
 * at an offset in a byte array or one byte at a time through an InputStream or OutputStream, and
 * reverses the byte order of such values. The array and stream encoders shift and mask each byte
 * themselves, while conversions between float/double and int/long, single-byte stream reads and
 * stream writes go through private helpers that invoke method handles. Each helper owns one slot
 * in CallSiteCell.cells, builds a CallSite on first use through bootstrapHandle and bootstrap, and
 * caches either the site or the LinkageError in that slot so later calls reuse it. The byte-level
 * code keeps no state; only the 28 cached slots are shared across threads.
 */
package org.a.a.filecheck;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * All members are static; each array method takes a buffer and a start index ix and touches ix
 * through ix+1, ix+3 or ix+7, so the caller must keep that whole range inside the array or an
 * ArrayIndexOutOfBoundsException results.
 */
public class LittleEndian
{

    /**
     * Swaps the two bytes, so 0x1234 gives 0x3412. Masking with 0xFF drops the sign extension of
     * the arithmetic shift, and the cast back to short keeps the result in 16 bits.
     */
    public static short reverseShort( final short value )
    {
        return (short) ( (((value >> 0) & 0xFF) << 8) +  (((value >> 8) & 0xFF) << 0) );
    }

    /**
     * Moves byte k to byte 3-k, so 0x12345678 becomes 0x78563412. The four masked bytes never
     * overlap, so adding them equals OR-ing them; the byte shifted to bit 24 may set the sign bit
     * of the result.
     */
    public static int reverseInt( final int value )
    {
        return ( ( ((value >> 0)  & 0xFF ) << 24)  +
                 ( ((value >> 8)  & 0xFF ) << 16) +
                 ( ((value >> 16) & 0xFF ) << 8)  +
                 ( ((value >> 24) & 0xFF ) << 0) ) ;
    }

    /**
     * Mirrors eight bytes, byte k to byte 7-k, so 0x0102030405060708L becomes 0x0807060504030201L.
     * Each term is masked as a long before shifting, so shifts of 32 to 56 act on 64 bits.
     */
    public static long reverseLong( final long value )
    {
        return ( ( ((long)(value >> 0)  & 0xFF ) << 56)  +
                 ( ((long)(value >> 8)  & 0xFF ) << 48) +
                 ( ((long)(value >> 16) & 0xFF ) << 40) +
                 ( ((long)(value >> 24) & 0xFF ) << 32) +
                 ( ((long)(value >> 32) & 0xFF ) << 24) +
                 ( ((long)(value >> 40) & 0xFF ) << 16) +
                 ( ((long)(value >> 48) & 0xFF ) << 8 ) +
                 ( ((long)(value >> 56) & 0xFF ) << 0 ) ) ;
    }

    /**
     * Converts the float to an int through floatToInt, reverses that int's bytes and converts back
     * through intToFloat, so the swap acts on the int form rather than on the numeric value.
     */
    public static float reverseFloat( final float value )
    {
        final int       i  = reverseInt( floatToInt( value ) );

        return intToFloat( i );
    }

    /**
     * Same as reverseFloat over eight bytes, using the long form from doubleToLong and
     * longToDouble.
     */
    public static double reverseDouble( final double value )
    {
        final long      i  = reverseLong( doubleToLong( value ) );

        return longToDouble( i );
    }

    /**
     * Stores the low byte at ix and the high byte at ix+1; 0x1234 writes 0x34 then 0x12.
     */
    public static void writeShortLE( final byte [] buffer, final int ix,
            final short value )
    {
      buffer[ix+0] = (byte) ( ((value >> 0)  & 0xFF ) ) ;
      buffer[ix+1] = (byte) ( ((value >> 8)  & 0xFF ) ) ;
    }

    /**
     * Inverse of writeShortLE: bytes 0x34, 0x12 give 0x1234. The int sum is cast to short, so
     * bytes 0xFF, 0xFF give -1, where readUnsignedShortLE gives 65535 for the same bytes.
     */
    public static short readShortLE( final byte [] buffer, final int ix )
    {
        return (short) ( ( ( (buffer[ix+0] & 0xFF ) << 0 ) )  +
               ( ( (buffer[ix+1] & 0xFF ) << 8 ) )  ) ;
    }

    /**
     * Same assembly without the short cast, so the result always lies in 0 to 65535.
     */
    public static int readUnsignedShortLE( final byte [] buffer, final int ix )
    {
        return ( ( ( (buffer[ix+0] & 0xFF ) << 0 ) ) +
                 ( ( (buffer[ix+1] & 0xFF ) << 8 ) ) ) ;
    }

    /**
     * Writes the least significant byte at ix and the most significant at ix+3; 0x12345678 becomes
     * 0x78, 0x56, 0x34, 0x12.
     */
    public static void writeIntLE( final byte [] buffer, final int ix,
            final int value )
    {
      buffer[ix+0] = (byte) ( ((value >> 0)  & 0xFF ) ) ;
      buffer[ix+1] = (byte) ( ((value >> 8)  & 0xFF ) ) ;
      buffer[ix+2] = (byte) ( ((value >> 16)  & 0xFF ) ) ;
      buffer[ix+3] = (byte) ( ((value >> 24)  & 0xFF ) ) ;
    }

    /**
     * Each byte is masked to 0-255 before shifting, which removes the sign extension of Java's
     * signed byte; the byte at ix+3 shifted to bit 24 carries the sign, so four 0xFF bytes give
     * -1.
     */
    public static int readIntLE( final byte [] buffer, final int ix )
    {
        return (int) ( ( ( (buffer[ix+0] & 0xFF ) << 0 )  ) +
                       ( ( (buffer[ix+1] & 0xFF ) << 8 )  ) +
                       ( ( (buffer[ix+2] & 0xFF ) << 16 )) +
                       ( ( (buffer[ix+3] & 0xFF ) << 24 ) ) ) ;
    }

    /**
     * Builds the low three bytes as an int, which cannot exceed 0xFFFFFF and so is never negative,
     * then adds the top byte after widening it to long so its shift to bit 24 cannot set a sign
     * bit. Bytes 00 00 00 80 give 2147483648 and four 0xFF bytes give 4294967295, both within 0 to
     * 2^32-1.
     */
    public static long readUnsignedIntLE( final byte [] buffer, final int ix )
    {
        final long rval =
                 ( ( (buffer[ix+0] & 0xFF ) << 0 )  ) +
                 ( ( (buffer[ix+1] & 0xFF ) << 8 )  ) +
                 ( ( (buffer[ix+2] & 0xFF ) << 16 )) ;

        return ( ( (long) (buffer[ix+3] & 0xFF ) << 24 )) +
                 ( 0xFFFFFFFFL & rval ) ;
    }

    /**
     * Writes the eight bytes least significant first, at ix through ix+7.
     */
    public static void writeLongLE( final byte [] buffer, final int ix,
            final long value )
    {
      buffer[ix+0] = (byte) ( ((value >> 0)  & 0xFF ) ) ;
      buffer[ix+1] = (byte) ( ((value >> 8)  & 0xFF ) ) ;
      buffer[ix+2] = (byte) ( ((value >> 16) & 0xFF ) ) ;
      buffer[ix+3] = (byte) ( ((value >> 24) & 0xFF ) ) ;
      buffer[ix+4] = (byte) ( ((value >> 32) & 0xFF ) ) ;
      buffer[ix+5] = (byte) ( ((value >> 40) & 0xFF ) ) ;
      buffer[ix+6] = (byte) ( ((value >> 48) & 0xFF ) ) ;
      buffer[ix+7] = (byte) ( ((value >> 56) & 0xFF ) ) ;
    }

    /**
     * Each four-byte half is summed as an int, which is negative when its top byte is 0x80 or
     * more, and then widened to long with sign extension.
     */
    public static long readLongLE( final byte [] buffer, final int ix )
    {
        final long rval1 = ( ( (buffer[ix+0] & 0xFF ) << 0 )  ) +
                           ( ( (buffer[ix+1] & 0xFF ) << 8 )  ) +
                           ( ( (buffer[ix+2] & 0xFF ) << 16 )) +
                           ( ( (buffer[ix+3] & 0xFF ) << 24 ) ) ;

        final long rval2 = (  ( (buffer[ix+4] & 0xFF ) << 0 )  ) +
                            ( ( (buffer[ix+5] & 0xFF ) << 8 )  ) +
                            ( ( (buffer[ix+6] & 0xFF ) << 16 )) +
                            ( ( (buffer[ix+7] & 0xFF ) << 24 ) ) ;

        // The mask clears the sign extension that widening put into the low half's upper 32 bits;
        // the high half needs no mask because shifting it left by 32 pushes its extension out of
        // the long. For bytes 00 00 00 80 01 00 00 00, rval1 widens to 0xFFFFFFFF80000000, the
        // mask makes it 0x80000000, and adding 1L << 32 gives 0x180000000.
        final long rval =(  ( 0xFFFFFFFFL & rval1 ) +
                           (rval2 << 32           ) ) ;

        return rval;
    }

    /**
     * Turns the float into an int through the handle in slot 5 and stores it with writeIntLE, so
     * the four bytes follow the int layout.
     */
    public static void writeFloatLE( final byte [] buffer, final int ix,
            final float value )
    {
        final int       x = floatToIntOut( value );

        writeIntLE( buffer, ix, x );
    }

    /**
     * Reads four bytes as an int and passes it to the handle in slot 6 to get the float.
     */
    public static float readFloatLE( final byte [] buffer, final int ix )
    {
        final int       x = readIntLE( buffer, ix );

        return intToFloatIn( x );
    }

    /**
     * Turns the double into a long through the handle in slot 7 and stores it with writeLongLE.
     */
    public static void writeDoubleLE( final byte [] buffer, final int ix,
            final double value )
    {
        final long      x = doubleToLongOut( value );

        writeLongLE( buffer, ix, x );
    }

    /**
     * Reads eight bytes as a long and passes it to the handle in slot 8 to get the double.
     */
    public static double readDoubleLE( final byte [] buffer, final int ix )
    {
        final long      x = readLongLE( buffer, ix );

        return longToDoubleIn( x );
    }

    //*****************************************
    //    Streams access methods
    //*****************************************

    public static void writeShortLE( final OutputStream o,
            final short value )
    {
        // Sends the low byte first and then the high byte, each through its own helper, which
        // receives the stream as an Object and the byte widened to int, so (byte) 0xFF arrives as
        // -1.
        writeByte0( o, (byte) ( ((value >> 0)  & 0xFF ) ) );
        writeByte1( o, (byte) ( ((value >> 8)  & 0xFF ) ) );
    }

    /**
     * The first byte read becomes the low half and the second the high half; readUnsignedByte
     * throws EOFException if the stream ends before either. v1 is cast to short after its shift
     * and may be negative, and the short sum wraps to the same value the array version gives: 0x34
     * then 0x12 yield 0x1234.
     */
    public static short readShortLE( final InputStream o ) throws EOFException
    {
        final short v0 = (short) ( ( (readUnsignedByte( o ) & 0xFF ) << 0 )  );
        final short v1 = (short) ( ( (readUnsignedByte( o ) & 0xFF ) << 8 )  );

        return (short) ( v0 + v1 ) ;
    }

    /**
     * Both parts stay int, so the sum ranges from 0 to 65535.
     */
    public static int readUnsignedShortLE( final InputStream o )
                    throws EOFException
    {
        final int v0 = (int) ( ( (readUnsignedByte( o ) & 0xFF ) << 0 )  );
        final int v1 = (int) ( ( (readUnsignedByte( o ) & 0xFF ) << 8 )  );

        return (int) ( v0 + v1 ) ;
    }

    /**
     * Sends the four bytes least significant first through the helpers in slots 11 to 14.
     */
    public static void writeIntLE( final OutputStream o,
            final int value )
    {
        writeByte2( o, (byte) ( ((value >> 0)  & 0xFF ) ) );
        writeByte3( o, (byte) ( ((value >> 8)  & 0xFF ) ) );
        writeByte4( o, (byte) ( ((value >> 16)  & 0xFF ) ) );
        writeByte5( o, (byte) ( ((value >> 24)  & 0xFF ) ) );
    }

    /**
     * Each call consumes one byte in order, so the first byte read fills bits 0 to 7; v3 may be
     * negative and carries the sign as in the array version.
     */
    public static int readIntLE( final InputStream o ) throws EOFException
    {
        final int v0 = (int) ( ( ( readUnsignedByte( o ) & 0xFF ) << 0 )  ) ;
        final int v1 = (int) ( ( ( readUnsignedByte( o ) & 0xFF ) << 8 )  );
        final int v2 = (int) ( ( ( readUnsignedByte( o ) & 0xFF ) << 16 )) ;
        final int v3 = (int) ( ( ( readUnsignedByte( o ) & 0xFF ) << 24 ) ) ;

        return (int) ( v0 + v1 + v2 + v3 ) ;
    }

    /**
     * The three low bytes form a non-negative int below 0x1000000, so the 0xFFFFFFFFL mask leaves
     * it unchanged; the fourth byte is read last and widened before its shift, keeping the result
     * within 0 to 2^32-1.
     */
    public static long readUnsignedIntLE( final InputStream o ) throws EOFException
    {
        final int v0 = ( ( readUnsignedByte( o ) & 0xFF ) << 0 ) ;
        final int v1 = ( ( readUnsignedByte( o ) & 0xFF ) << 8 );
        final int v2 = ( ( readUnsignedByte( o ) & 0xFF ) << 16)  ;

        final long rval =  (long) ( 0xFFFFFFFFL & (v0 + v1 + v2)  ) ;

        return ( ( (long) ( readUnsignedByte( o ) & 0xFF ) << 24 ) ) +
                 rval;
    }

    /**
     * Sends the eight bytes least significant first, each through its own helper in slots 15 to
     * 22.
     */
    public static void writeLongLE( final java.io.OutputStream o,
            final long value )
    {

      writeByte6( o, (byte) ( ((value >> 0)  & 0xFF ) ) );
      writeByte7( o, (byte) ( ((value >> 8)  & 0xFF ) ) );
      writeByte8( o, (byte) ( ((value >> 16) & 0xFF ) ) );
      writeByte9( o, (byte) ( ((value >> 24) & 0xFF ) ) );
      writeByte10( o, (byte) ( ((value >> 32) & 0xFF ) ) );
      writeByte11( o, (byte) ( ((value >> 40) & 0xFF ) ) );
      writeByte12( o, (byte) ( ((value >> 48) & 0xFF ) ) );
      writeByte13( o, (byte) ( ((value >> 56) & 0xFF ) ) );
    }


    /**
     * Collects eight bytes into a temporary array and decodes them with the array readLongLE, so
     * both paths share one assembly. The byte cast keeps the low 8 bits of each value and the
     * array decoder masks them back; if the stream ends early, the EOFException discards the bytes
     * already read.
     */
    public static long readLongLE( final InputStream o ) throws EOFException
    {
        final byte []    buf = new  byte[8];

        for( int i=0; i< 8; i++ )
        {
            buf[i] = (byte) readUnsignedByte( o );
        }

        return readLongLE( buf, 0 );
    }

    /**
     * Converts through the handle in slot 23 and writes the int with the stream writeIntLE.
     */
    public static void writeFloatLE( final OutputStream o,
            final float value )
    {
        final int       x = floatToIntStream( value );

        writeIntLE( o, x );
    }


    /**
     * Reads an int from the stream and converts it through the handle in slot 24.
     */
    public static float readFloatLE( final InputStream o )
            throws EOFException
    {
        final int       x = readIntLE( o );

        return intToFloatStream( x );
    }

    /**
     * Converts through the handle in slot 25 and writes the long with the stream writeLongLE.
     */
    public static void writeDoubleLE( final OutputStream o,
            final double value )
    {
        final long      x = doubleToLongStream( value );

        writeLongLE( o, x );
    }

    /**
     * Reads a long from the stream and converts it through the handle in slot 26.
     */
    public static double readDoubleLE( final InputStream o )
            throws EOFException
    {
        final long      x = readLongLE( o );

        return longToDoubleStream( x );
    }

    /**
     * Wraps readByte and turns its -1 result into an EOFException, so each multi-byte reader stops
     * instead of mixing -1 into its sum; any other value is returned as is and callers mask it
     * with 0xFF.
     */
    private static int readUnsignedByte( final InputStream o )
                                     throws EOFException
    {
        final int v = readByte( o );

        if( -1 == v )
        {
            throw new EOFException( Literals.get( "" ));
        }
        return v;
    }

    // Decodes the target class, method name and descriptor from the call-site data,
    // keyed by the call-site name, and binds the resolved method to the requested type.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data)
    {
        // state becomes 2 at the start of the try, so the loop body runs once: success returns a
        // ConstantCallSite, while an exception makes the continue re-test the condition, leave the
        // loop and reach the BootstrapMethodError below.
        int state = 0;
        Exception failure = null;
        while (state == 0)
        {
            MethodHandle target;
            try
            {
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                // The key packs the first eight chars of name into four ints, each with the
                // odd-position char in the upper 16 bits and the even-position char in the lower
                // 16, so name must be at least eight chars long; a shorter one throws inside the
                // try.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = data.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++)
                {
                    // At every eighth position, starting at 0, the four mix words advance by 48
                    // more rounds from their previous values, so each block of eight chars gets
                    // new values that depend on all earlier blocks; the arithmetic wraps in 32
                    // bits.
                    if (index % 8 == 0)
                    {
                        for (int round = 0; round <= 47; round++)
                        {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Each char is XORed in place with 16 bits of one mix word: positions 0 and 4
                    // of a block use the upper half of mix0, 1 and 5 the lower half of mix1, 2 and
                    // 6 the upper half of mix2, 3 and 7 the lower half of mix3, and the char cast
                    // keeps the low 16 bits. The default branch is never reached, since index % 8
                    // lies in 0 to 7.
                    switch (index % 8)
                    {
                        case 0:
                            chars[index] = (char) (mix0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (mix1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (mix2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (mix3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (mix0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (mix1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (mix2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (mix3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded chars are laid out as chars[0] a kind selector, chars[1] the
                // class-name length L1, the class name from 2, chars[L1+2] the method-name length
                // L2, the method name from L1+3 and the descriptor from L1+L2+3 to the end. With
                // L1 = 5 and L2 = 3 the class name fills 2 to 6, chars[7] is 3, the name fills 8
                // to 10 and the descriptor starts at 11.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle resolved;
                // A selector of 184 looks up a static method; any other value looks up a virtual
                // one, whose handle takes the receiver as its first argument. The descriptor is
                // resolved against this class's class loader.
                switch (chars[0])
                {
                    case 184:
                        resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), LittleEndian.class.getClassLoader()));
                        break;
                    default:
                        resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), LittleEndian.class.getClassLoader()));
                        break;
                }
                // asType adapts the resolved handle to the requested type, so CallSiteCell.site
                // finds exactly the type it checks; a handle that cannot be adapted throws here
                // and ends in BootstrapMethodError.
                target = resolved.asType(type);
            }
            catch (Exception caught)
            {
                failure = caught;
                continue;
            }
            // A ConstantCallSite fixes its target, so each cached slot binds its handle once.
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Each helper below follows this pattern: read its slot, and on first use build a site through
     * CallSiteCell.site and store the site or the LinkageError with keep, then invoke the site's
     * target. Slot 0 holds an int-to-float site used by reverseFloat; if two threads race, keep
     * returns the cell that won, so both use the same site.
     */
    private static float intToFloat(int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        // A LinkageError from bootstrapHandle or from site, including the BootstrapMethodError
        // that site throws, is cached as well, so every later call rethrows it through cell.get()
        // without retrying.
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intToFloatType(), ""), null);
            }
            catch (LinkageError error)
            {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try
        {
            // invokeExact needs the call type to match the handle type exactly, here int to float;
            // the int argument and the float cast provide it, and site has already checked the
            // target's type. pass rethrows whatever the target throws without wrapping it.
            return (float) ((CallSite) cell.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to a static method of this class with bootstrapType, which every
     * helper uses to build its site. A ReflectiveOperationException from the lookup is turned into
     * the matching LinkageError by failure before being cached.
     */
    private static MethodHandle bootstrapHandle()
    {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(LittleEndian.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException thrown)
            {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(thrown));
            }
            catch (LinkageError error)
            {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        // The cast assumes the slot holds a MethodHandle; get throws the cached error instead when
        // the lookup failed.
        return (MethodHandle) cell.get();
    }

    /**
     * Lookup, String, MethodType and String returning Object match the parameter list of
     * bootstrap, and site passes its arguments in that order.
     */
    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };

        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Primitive int to float; shared by slots 0, 6 and 24.
     */
    private static MethodType intToFloatType()
    {
        Class<?>[] parameters = { Integer.TYPE };

        return MethodType.methodType(Float.TYPE, parameters);
    }

    /**
     * Slot 2, float to int, used by reverseFloat.
     */
    private static int floatToInt(float value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", floatToIntType(), ""), null);
            }
            catch (LinkageError error)
            {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Primitive float to int; shared by slots 2, 5 and 23.
     */
    private static MethodType floatToIntType()
    {
        Class<?>[] parameters = { Float.TYPE };

        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Slot 3, long to double, used by reverseDouble.
     */
    private static double longToDouble(long value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", longToDoubleType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        try
        {
            return (double) ((CallSite) cell.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Primitive long to double; shared by slots 3, 8 and 26.
     */
    private static MethodType longToDoubleType()
    {
        Class<?>[] parameters = { Long.TYPE };

        return MethodType.methodType(Double.TYPE, parameters);
    }

    /**
     * Slot 4, double to long, used by reverseDouble.
     */
    private static long doubleToLong(double value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleToLongType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }
        try
        {
            return (long) ((CallSite) cell.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Primitive double to long; shared by slots 4, 7 and 25.
     */
    private static MethodType doubleToLongType()
    {
        Class<?>[] parameters = { Double.TYPE };

        return MethodType.methodType(Long.TYPE, parameters);
    }

    /**
     * Slot 5, used by the array writeFloatLE; it has the same type as slot 2 but its own site.
     */
    private static int floatToIntOut(float value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", floatToIntType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 6, used by the array readFloatLE.
     */
    private static float intToFloatIn(int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intToFloatType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }
        try
        {
            return (float) ((CallSite) cell.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 7, used by the array writeDoubleLE.
     */
    private static long doubleToLongOut(double value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleToLongType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(7, null, error);
            }
        }
        try
        {
            return (long) ((CallSite) cell.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 8, used by the array readDoubleLE.
     */
    private static double longToDoubleIn(long value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", longToDoubleType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(8, null, error);
            }
        }
        try
        {
            return (double) ((CallSite) cell.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 9, the low byte of the stream writeShortLE. The target takes an Object and an int and
     * returns nothing, and invokeExact is used as a statement so the call type returns void as
     * well.
     */
    private static void writeByte0(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(9, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Object and int returning void; shared by slots 9 to 22, one for each byte position of the
     * stream writers.
     */
    private static MethodType writeByteType()
    {
        Class<?>[] parameters = { Object.class, Integer.TYPE };

        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 10, the high byte of the stream writeShortLE.
     */
    private static void writeByte1(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(10, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 11, byte 0 of the stream writeIntLE.
     */
    private static void writeByte2(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(11, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 12, byte 1 of the stream writeIntLE.
     */
    private static void writeByte3(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(12, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 13, byte 2 of the stream writeIntLE.
     */
    private static void writeByte4(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(13, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 14, byte 3 of the stream writeIntLE.
     */
    private static void writeByte5(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(14, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 15, byte 0 of the stream writeLongLE.
     */
    private static void writeByte6(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(15);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(15, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 16, byte 1 of the stream writeLongLE.
     */
    private static void writeByte7(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(16);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(16, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 17, byte 2 of the stream writeLongLE.
     */
    private static void writeByte8(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(17);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(17, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 18, byte 3 of the stream writeLongLE.
     */
    private static void writeByte9(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(18);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(18, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 19, byte 4 of the stream writeLongLE.
     */
    private static void writeByte10(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(19);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(19, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 20, byte 5 of the stream writeLongLE.
     */
    private static void writeByte11(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(20);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(20, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 21, byte 6 of the stream writeLongLE.
     */
    private static void writeByte12(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(21);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(21, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 22, byte 7 of the stream writeLongLE.
     */
    private static void writeByte13(Object target, int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(22);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(22, null, error);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 23, used by the stream writeFloatLE.
     */
    private static int floatToIntStream(float arg)
    {
        CallSiteCell cell = CallSiteCell.cells.get(23);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", floatToIntType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(23, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 24, used by the stream readFloatLE.
     */
    private static float intToFloatStream(int value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(24);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intToFloatType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(24, null, error);
            }
        }
        try
        {
            return (float) ((CallSite) cell.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 25, used by the stream writeDoubleLE.
     */
    private static long doubleToLongStream(double value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(25);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleToLongType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(25, null, error);
            }
        }
        try
        {
            return (long) ((CallSite) cell.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 26, used by the stream readDoubleLE.
     */
    private static double longToDoubleStream(long value)
    {
        CallSiteCell cell = CallSiteCell.cells.get(26);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", longToDoubleType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(26, null, error);
            }
        }
        try
        {
            return (double) ((CallSite) cell.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 27, the only single-byte read; readUnsignedByte calls it with the InputStream as an
     * Object and treats a result of -1 as end of stream.
     */
    private static int readByte(Object source)
    {
        CallSiteCell cell = CallSiteCell.cells.get(27);
        if (cell == null) {
            try
            {
                cell = CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", readByteType(), ""), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(27, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(source);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Object to int; used only by slot 27.
     */
    private static MethodType readByteType()
    {
        Class<?>[] parameters = { Object.class };

        return MethodType.methodType(Integer.TYPE, parameters);
    }


    /**
     * Holds either a resolved value or the LinkageError that resolving it raised, and never
     * changes after construction; the static cells array is the cache, with one slot per helper.
     */
    private static final class CallSiteCell {

        final Object value;

        final LinkageError error;

        /**
         * 28 slots, indexes 0 to 27, each claimed by one helper method; a null slot means that
         * helper has not resolved yet.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(28);

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new cell only while the slot is still null, so the first
         * thread to store wins and a later result is dropped; reading the slot back returns that
         * winner.
         */
        static CallSiteCell keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new CallSiteCell(value, error));
            return cells.get(n);
        }

        /**
         * Rethrows the stored error on every call, so a failed resolution stays failed for that
         * slot.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap handle with the lookup, name, type and data, then checks that it
         * returned a CallSite whose target has exactly the requested MethodType, args[2]. Errors,
         * LinkageErrors included, pass through unchanged; any other Throwable, such as the
         * ClassCastException or WrongMethodTypeException thrown here, is wrapped in
         * BootstrapMethodError, which callers cache.
         */
        static Object site(MethodHandle falseBootstrap, Object... args) {
            try {
                Object callSite = falseBootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error x) {
                throw x;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle falseBootstrap, Object... args) {
            try {
                if (falseBootstrap.type().parameterCount() < 2 ||
                    falseBootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(falseBootstrap.invokeWithArguments(args));
            }
            catch (Error x) {
                throw x;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Prefers a LinkageError already carried as the cause. Otherwise it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, falling
         * back to IncompatibleClassChangeError, keeps the message, and sets the cause to the
         * original cause or, if there is none, to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError x = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                x = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                x = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                x = new NoSuchFieldError(e.getMessage());
            }
            x.initCause(e.getCause() == null ? e : e.getCause());
            return x;
        }

        /**
         * Throws t unchanged, checked or not: the cast to T is unchecked and T is inferred as an
         * unchecked type at each call, so callers need no throws clause. It never returns; the
         * RuntimeException return type only lets callers write throw pass(t) so the compiler sees
         * the branch end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

}

/*
 * Writes a byte array to an OutputStream as rows of at most 16 bytes, each row built in one reused
 * StringBuilder from eight address digits, 16 cells of two 4-bit digit lookups (padded past a
 * short row's end) and a column of printable characters or dots. Most string, builder and stream
 * steps in dump go through a private static helper that owns one slot of CallSiteCell.cells. On
 * first use, a helper links a ConstantCallSite through bootstrap, which decodes an encoded member
 * reference and resolves it with HexDump's lookup. The call site or the linking error is cached
 * per slot, and later calls invoke that target or rethrow that error. lineSeparator is computed
 * through slot 0 while the class initializes, so linking first runs before any call to dump.
 */
package org.a.a.filecheck;

import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class HexDump {
    
    /**
     * Line separator appended after each line written by the {@link
     * #dump(byte[],long,OutputStream,int)} method.
     * 
     */
    public static final String lineSeparator = decodeText(Literals.decode(""));
    
    /**
     * Digit table indexed by a 4-bit value from appendAddress and appendByte, so it must hold at
     * least 16 entries; the entry at index v is what gets written for the nibble value v.
     */
    private static final char[] HEX_DIGITS = new char[0];
    
    /**
     * Shift distances read by index: entries 0 to 7 pick the eight address nibbles in
     * appendAddress, and entries 6 and 7 pick the two byte nibbles in appendByte, so at least 8
     * entries are needed.
     */
    private static final int[] SHIFTS = new int[0];
    
    /**
     * Dumps the specified <code>byte</code> array as hexadecimal and
     * printable characters, writing each non-empty line to the specified
     * {@link OutputStream}, followed by {@link #lineSeparator}.
     * 
     * @param data   the byte array to be dumped
     * @param offset the address shown for the start of the byte array
     * @param out    the <code>OutputStream</code> to which to write the data
     * @param index  initial index into the byte array
     * 
     * @throws ArrayIndexOutOfBoundsException if the index is
     *         outside the data array's bounds
     * @throws IllegalArgumentException if output stream is null
     * 
     */
    public static void dump(byte[] data, long offset, OutputStream out, int index) {
        {
            // The index is checked before the stream, so a bad index with a null stream still
            // throws ArrayIndexOutOfBoundsException. An empty array fails here for every index,
            // and a null array throws NullPointerException on data.length.
            if(index < 0 || index >= data.length) {
                // The message is built innermost first: appendPrefix on a new builder, then the
                // index, a middle piece and the array length, each helper receiving the builder
                // returned by the one before; messageToString turns it into text.
                throw new ArrayIndexOutOfBoundsException(messageToString(appendLength(appendMiddle(appendOffset(appendPrefix(new StringBuilder(),
                        Literals.decode("")), index),
                        Literals.decode("")),
                        data.length)));
            }
            if(out == null) {
                // A null stream is rejected before any row is built, so nothing is written.
                throw new IllegalArgumentException(Literals.decode(""));
            }
            // Moves the displayed address to the first dumped byte: offset 0x1000 with index 4
            // starts the first row at 0x1004, and each row adds its byte count at the end of the
            // loop.
            offset += index;
            // One builder serves every row and is cleared with setLength after each write; 74 is
            // only its starting capacity, so a longer row still grows it.
            StringBuilder buffer = new StringBuilder(74);
            // Rows start at index and step by 16: for a 40-byte array with index 4, rows start at
            // 4, 20 and 36, holding 16, 16 and 4 bytes.
            for (int j = index; j < data.length; j += 16) {
                // Bytes in this row, clamped to 16; only the last row can be shorter.
                int chars = data.length - j;
                if (chars > 16) {
                    chars = 16;
                }
                // appendAddress returns the same builder it was given, so the separator helper
                // acts on the row being built.
                appendAddressSeparator(appendAddress(buffer, offset), ' ');
                // All 16 cells are emitted even for a short row, so every row has 16 cells before
                // the character column; in the 4-byte row above, k from 4 to 15 takes the padding
                // branch.
                for (int k = 0; k < 16; k++) {
                    if (k < chars) {
                        appendByte(buffer, data[k + j]);
                    } else {
                        appendPadding(buffer, Literals.decode(""));
                    }
                    appendByteSeparator(buffer, ' ');
                }
                // The character column covers only real bytes, so a short row's line ends early
                // instead of being padded.
                for (int k = 0; k < chars; k++) {
                    // Bytes are signed, so 0x80 to 0xFF are negative and fail the first test. Only
                    // 32 to 126 go through appendAsciiChar; everything else, including control
                    // bytes and 127, goes through appendDot with '.'.
                    if (data[k + j] >= ' ' && data[k + j] < 127) {
                        appendAsciiChar(buffer, (char) data[k + j]);
                    } else {
                        appendDot(buffer, '.');
                    }
                }
                // Each row ends with lineSeparator. Its text is then converted to bytes and passed
                // with the stream to writeBytes, then flush, so each row goes out before the next
                // is built; a throwable from either is rethrown unchanged through
                // CallSiteCell.pass.
                appendLineSeparator(buffer, lineSeparator);
                writeBytes(out, toBytes(builderToString(buffer)));
                flush(out);
                // Needed because the buffer is reused; without clearing, each write would repeat
                // every earlier row.
                setLength(buffer, 0);
                offset += chars;
            }
        }
    }
    
    /**
     * Emits eight digits, one per SHIFTS entry 0 to 7, from the offset shifted right; the cast to
     * int comes before the mask, which keeps only the low 4 bits, so each table index is in 0..15.
     * Returns the same builder for chaining.
     */
    private static StringBuilder appendAddress(StringBuilder buffer, long offset) {
        for (int i = 0; i < 8; i++) {
            appendAddressDigit(buffer, HEX_DIGITS[(int) (offset >> SHIFTS[i]) & 15]);
        }
        return buffer;
    }
    
    /**
     * Emits two digits for one byte using SHIFTS entries 6 and 7. The shift binds tighter than the
     * mask, so a negative byte's sign extension is cut off by & 15 and each digit index stays in
     * 0..15.
     */
    private static StringBuilder appendByte(StringBuilder buffer, byte b) {
        for (int i = 0; i < 2; i++) {
            appendByteDigit(buffer, HEX_DIGITS[b >> SHIFTS[i + 6] & 15]);
        }
        return buffer;
    }
    
    /**
     * Decodes the member reference in <code>split</code> with the key in
     * <code>xor</code>, resolves it as a static or virtual method through
     * <code>caller</code> and links a constant call site to it, adapted to
     * <code>type</code>.
     *
     * @param caller the lookup of the calling class
     * @param xor    key used to decode the member reference
     * @param type   type of the invokedynamic call
     * @param split  encoded class name, member name and descriptor
     * @return a <code>ConstantCallSite</code> for the resolved method
     * @throws BootstrapMethodError if the method cannot be resolved
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String xor, MethodType type, String split) {
        // i, j, k and n are the running mixing state. All start at zero, so the keystream depends
        // only on the key and the position.
        int i = 0;
        int j = 0;
        int k = 0;
        int n = 0;
        int[] m = new int[4];
        // The key needs at least 8 chars, and only the first 8 are used. A shorter key throws
        // ArrayIndexOutOfBoundsException here, outside the try block, and site wraps it in a
        // BootstrapMethodError.
        char[] key = xor.toCharArray();
        // Packs two 16-bit chars per int, with the second in the high half: chars 0x0001 and
        // 0x0002 give m[0] = 0x00020001.
        m[0] = (int) key[0] | ((int) key[1]) << 16;
        m[1] = (int) key[2] | ((int) key[3]) << 16;
        m[2] = (int) key[4] | ((int) key[5]) << 16;
        m[3] = (int) key[6] | ((int) key[7]) << 16;
        // Decoding works in place on a copy of split's chars; each char is XORed with 16 bits
        // taken from one state word.
        char[] data = split.toCharArray();
        int cLength = data.length;
        for (int p = 0; p < cLength; p++) {
            // A run of 48 mixing rounds happens at positions 0, 8, 16 and so on, so a 20-char
            // reference triggers three runs, before positions 0, 8 and 16.
            if (p % 8 == 0) {
                // the mixing state carries over from one block of 8 chars to the next
                for (int q = 0; q <= 47; q++) {
                    // Each round folds a key word plus the round number into the pairs j,k and
                    // i,n. Int addition wraps on overflow and >> is an arithmetic shift; the
                    // decoded output depends on both, so changing either changes every decoded
                    // char.
                    j += k + ((k << 6) ^ (k >> 8)) + (m[q % 4] + q);
                    k += j + ((j << 6) ^ (j >> 8)) + (m[q % 4] + q);
                    i += n + ((n << 6) ^ (n >> 8)) + (m[q % 4] + q);
                    n += i + ((i << 6) ^ (i >> 8)) + (m[q % 4] + q);
                }
            }
            // The compound ^= narrows to char, keeping the low 16 bits: positions 0 and 4 use k's
            // high half, 1 and 5 j's low half, 2 and 6 n's high half, and 3 and 7 i's low half.
            switch(p % 8) {
                 case 0:
                     data[p] ^= k >> 16;
                     break;
                 case 1:
                     data[p] ^= j;
                     break;
                 case 2:
                     data[p] ^= n >> 16;
                     break;
                 case 3:
                     data[p] ^= i;
                     break;
                 case 4:
                     data[p] ^= k >> 16;
                     break;
                 case 5:
                     data[p] ^= j;
                     break;
                 case 6:
                     data[p] ^= n >> 16;
                     break;
                 case 7:
                     data[p] ^= i;
                     break;
            }
        }
        Class<?> invokeClass = null;
        MethodHandle result = null;
        Exception paramException = null;
        MethodHandle methodHandle = null;
        try {
            // Decoded layout: char 0 is a kind tag, char 1 the class name length, then the class
            // name, then the member name length, the member name and, for the rest, the method
            // descriptor. With a class name length of 3 and a member name length of L, the class
            // name spans 2 to 4, L sits at 5, the member name starts at 6 and the descriptor at 6
            // + L.
            invokeClass = Class.forName(new String(data, 2, data[1]));
            // The tag in this case selects a static lookup; any other tag resolves a virtual
            // method, whose handle takes the receiver as its first parameter.
            switch (data[0]) {
                case '\u00b8':
                    // Class.forName(String) uses HexDump's defining loader as the calling class,
                    // and the descriptor's types are parsed with that same loader.
                    methodHandle = caller.findStatic(invokeClass, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), HexDump.class.getClassLoader()));
                    break;
                default:
                    methodHandle = caller.findVirtual(invokeClass, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), HexDump.class.getClassLoader()));
            }
            // asType adapts the resolved handle to the helper's declared type, for example by
            // casting an Object parameter to the resolved method's receiver class; a type it
            // cannot adapt throws and lands in the catch below.
            result = methodHandle.asType(type);
        } catch (Exception e) {
            paramException = e;
        }
        // Any exception while loading, resolving or adapting ends as a BootstrapMethodError, which
        // the helpers catch as a LinkageError and cache in their slot.
        if(result == null) {
            if(paramException != null) {
                Exception stfuJavac = paramException;
            }
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite never changes its target, so each helper can cache the site once and
        // reuse it.
        return new ConstantCallSite(result);
    }
    
    /**
     * Record of one linking outcome for a slot: either a value (a CallSite or a MethodHandle) or
     * the LinkageError raised while producing it.
     */
    private static final class CallSiteCell {
        /**
         * Twenty slots: 0 for decodeText, 1 for the bootstrap handle and 2 through 19 for the
         * other helpers. A slot stays null until its first link attempt is stored.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;
    
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    
        /**
         * Stores a new cell only if the slot is still empty, then returns whatever the slot holds.
         * When two threads link the same slot at once, the loser's result is dropped and both use
         * the winner's cell, so each slot settles on one outcome.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }
    
        /**
         * Rethrows the stored error on every call, so a helper whose linking failed keeps failing
         * the same way instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    
        /**
         * Runs a bootstrap handle where args[2] must be the expected MethodType, and accepts the
         * result only if it is a CallSite whose target has exactly that type. Errors, including
         * BootstrapMethodError from bootstrap, pass through unchanged. Anything else, including
         * the ClassCastException and WrongMethodTypeException raised here, is wrapped in
         * BootstrapMethodError, so callers only have to catch LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
    
                // Exact equality is required because the helpers call the target with invokeExact,
                // which rejects any type difference.
                if (!((CallSite) r).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
    
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    
        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. Invokes it,
         * then passes the result through an identity handle for the class in args[2], which checks
         * that the value converts to that class; failures are reported as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
    
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    
        /**
         * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
         * is; otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and any other type
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    err = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(e.getMessage());
                }
                // The new error's cause is the exception's own cause when there is one, otherwise
                // the exception itself.
                err.initCause(e.getCause() != null ? e.getCause() : e);
                return err;
            }
        }
    
        /**
         * Throws t unchanged, checked or not: the cast to T is erased and unchecked, so the
         * compiler does not demand a throws clause. It never returns; the RuntimeException return
         * type lets callers write throw pass(t) so the path counts as ending.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
    
    /**
     * Slot 0 helper, typed (Object)String, used to build lineSeparator during class
     * initialization. Like each helper below, it reads its slot, links on a miss through site and
     * bootstrapHandle, caches the call site or the LinkageError, then invokes the target with
     * invokeExact.
     */
    private static String decodeText(Object a1) {
        CallSiteCell c = CallSiteCell.cells.get(0);
        // The check and the link are not locked, so concurrent first calls may each run the
        // bootstrap; keep stores only one result.
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    0,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.toStringType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                // Caching the error makes every later call rethrow it through get instead of
                // trying to link again.
                c = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static argument and return types here to match toStringType
            // exactly, so the Object parameter and the String cast must not change without
            // changing that type.
            return (String) ((CallSite) c.get()).getTarget().invokeExact(a1);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Slot 1 caches the handle of HexDump's own static method with bootstrapType's signature,
     * which every other helper passes to site. The slot fills the first time any helper links.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell c = CallSiteCell.cells.get(1);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    1,
                    MethodHandles.lookup().findStatic(
                        HexDump.class,
                        "",
                        HexDump.bootstrapType()
                    ),
                    null
                );
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted by failure before caching, so get only ever
                // throws an unchecked LinkageError.
                c = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                c = CallSiteCell.keep(1, null, e);
            }
        }
        // If slot 1 holds an error, get throws it here. Being a LinkageError, it is caught by the
        // calling helper, which stores it in its own slot too.
        return (MethodHandle) c.get();
    }
    
    /**
     * Matches bootstrap's parameters, so site passes the lookup, the key, the call type and the
     * encoded reference in that order, with the call type at args[2].
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, params);
    }
    
    /**
     * (Object)String; shared by slots 0, 10 and 13.
     */
    private static MethodType toStringType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(String.class, params);
    }
    
    /**
     * Slot 2, typed (Object, char)StringBuilder; dump passes the row builder and a space.
     */
    private static StringBuilder appendAddressSeparator(Object a1, char a2) {
        CallSiteCell c = CallSiteCell.cells.get(2);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    2,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.appendCharType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * (Object, char)StringBuilder, shared by slots 2, 4, 5, 6, 18 and 19. The first parameter is
     * Object so one type fits them all, and asType in bootstrap casts it to the resolved method's
     * class.
     */
    private static MethodType appendCharType() {
        Class<?>[] params = {Object.class, char.class};
        return MethodType.methodType(StringBuilder.class, params);
    }
    
    /**
     * Slot 3, typed (Object, Object)StringBuilder; dump calls it for each of the cells past the
     * end of a short row.
     */
    private static StringBuilder appendPadding(Object a1, Object a2) {
        CallSiteCell c = CallSiteCell.cells.get(3);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    3,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.appendObjectType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * (Object, Object)StringBuilder, shared by slots 3, 7, 15 and 17.
     */
    private static MethodType appendObjectType() {
        Class<?>[] params = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, params);
    }
    
    /**
     * Slot 4; dump calls it after each of the 16 cells, padded or not, so every row gets exactly
     * 16 separator calls.
     */
    private static StringBuilder appendByteSeparator(Object a1, char a2) {
        CallSiteCell c = CallSiteCell.cells.get(4);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    4,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.appendCharType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Slot 5; receives only chars from 32 to 126, already narrowed from the byte in dump.
     */
    private static StringBuilder appendAsciiChar(Object a1, char a2) {
        CallSiteCell c = CallSiteCell.cells.get(5);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    5,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.appendCharType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Slot 6; dump calls it with '.' for each byte outside 32 to 126.
     */
    private static StringBuilder appendDot(Object a1, char a2) {
        CallSiteCell c = CallSiteCell.cells.get(6);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    6,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.appendCharType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Slot 7; called once per row with lineSeparator as the second argument, just before the row
     * is converted and written.
     */
    private static StringBuilder appendLineSeparator(Object a1, Object a2) {
        CallSiteCell c = CallSiteCell.cells.get(7);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    7,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.appendObjectType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(7, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Slot 8 with a void target. The call stays a bare statement because invokeExact for a void
     * type must not be used as a value or cast.
     */
    private static void writeBytes(Object a1, byte[] a2) {
        CallSiteCell c = CallSiteCell.cells.get(8);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    8,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.writeBytesType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(8, null, e);
            }
        }
        try {
            ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * (Object, byte[])void; the Object first parameter lets dump pass the OutputStream without
     * naming its type here.
     */
    private static MethodType writeBytesType() {
        Class<?>[] params = {Object.class, byte[].class};
        return MethodType.methodType(void.class, params);
    }
    
    /**
     * Slot 9, typed (Object)byte[]; dump gives it the row string from builderToString and passes
     * the result to writeBytes.
     */
    private static byte[] toBytes(Object a1) {
        CallSiteCell c = CallSiteCell.cells.get(9);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    9,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.toBytesType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(9, null, e);
            }
        }
        try {
            return (byte[]) ((CallSite) c.get()).getTarget().invokeExact(a1);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    private static MethodType toBytesType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(byte[].class, params);
    }
    
    /**
     * Slot 10; shares toStringType with slots 0 and 13 but links its own call site, so each may
     * resolve a different method.
     */
    private static String builderToString(Object a1) {
        CallSiteCell c = CallSiteCell.cells.get(10);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    10,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.toStringType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(a1);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Slot 11, typed (Object)void; dump calls it with the stream after every row, so once per row
     * of up to 16 bytes.
     */
    private static void flush(Object a1) {
        CallSiteCell c = CallSiteCell.cells.get(11);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    11,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.flushType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(11, null, e);
            }
        }
        try {
            ((CallSite) c.get()).getTarget().invokeExact(a1);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    private static MethodType flushType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(void.class, params);
    }
    
    /**
     * Slot 12, typed (Object, int)void; dump passes 0 to reset the reused row builder.
     */
    private static void setLength(Object a1, int a2) {
        CallSiteCell c = CallSiteCell.cells.get(12);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    12,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.setLengthType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(12, null, e);
            }
        }
        try {
            ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Same parameters as appendIntType but a void return; the two must stay distinct because site
     * demands an exact type match.
     */
    private static MethodType setLengthType() {
        Class<?>[] params = {Object.class, int.class};
        return MethodType.methodType(void.class, params);
    }
    
    /**
     * Slot 13; turns the chained message builder into the text of the
     * ArrayIndexOutOfBoundsException thrown by dump.
     */
    private static String messageToString(Object a1) {
        CallSiteCell c = CallSiteCell.cells.get(13);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    13,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.toStringType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(a1);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Slot 14, typed (Object, int)StringBuilder; receives data.length as the last part of dump's
     * error message.
     */
    private static StringBuilder appendLength(Object a1, int a2) {
        CallSiteCell c = CallSiteCell.cells.get(14);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    14,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.appendIntType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(14, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * (Object, int)StringBuilder, shared by slots 14 and 16.
     */
    private static MethodType appendIntType() {
        Class<?>[] params = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, params);
    }
    
    /**
     * Slot 15; adds the piece between the rejected index and the array length in dump's message.
     */
    private static StringBuilder appendMiddle(Object a1, Object a2) {
        CallSiteCell c = CallSiteCell.cells.get(15);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    15,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.appendObjectType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(15, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Slot 16; receives the rejected index, so index 40 on a 40-byte array puts 40 into the
     * message.
     */
    private static StringBuilder appendOffset(Object a1, int a2) {
        CallSiteCell c = CallSiteCell.cells.get(16);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    16,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.appendIntType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(16, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Slot 17; starts the error message on the fresh builder made in dump, and its return value is
     * what appendOffset receives.
     */
    private static StringBuilder appendPrefix(Object a1, Object a2) {
        CallSiteCell c = CallSiteCell.cells.get(17);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    17,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.appendObjectType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(17, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Slot 18; appendAddress calls it eight times per row, once per address digit.
     */
    private static StringBuilder appendAddressDigit(Object a1, char a2) {
        CallSiteCell c = CallSiteCell.cells.get(18);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    18,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.appendCharType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(18, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Slot 19; appendByte calls it twice per byte, so a full row of 16 bytes makes 32 calls.
     */
    private static StringBuilder appendByteDigit(Object a1, char a2) {
        CallSiteCell c = CallSiteCell.cells.get(19);
        if(c == null) {
            try {
                c = CallSiteCell.keep(
                    19,
                    CallSiteCell.site(
                        HexDump.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        HexDump.appendCharType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError e) {
                c = CallSiteCell.keep(19, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }
}

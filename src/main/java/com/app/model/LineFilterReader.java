/*
 * Serves input from a PushbackReader one line-sized chunk at a time, and scans that same stream
 * for record start lines. read drains an internal buffer and refills it through fill. fill cuts
 * each chunk after its first newline or at a marker text, pushes the rest back, and sets atEof at
 * a marker so read then reports end. readRecord, reached through access$100, clears atEof and
 * reads lines until one starts a record; it pushes that line back and reports its kind and
 * collected values through the caller's arrays. String, stream and regex operations run through
 * static helpers, each of which links a call site once through bootstrap and caches it in a
 * numbered CallSiteCell slot.
 */
package com.app.model;

import java.io.PushbackReader;
import java.io.Reader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Holds buffer state per instance; read and readRecord both advance the one pushback stream, so
 * their calls share the same stream position.
 */
class LineFilterReader extends Reader {
    private static final int BUFFER_SIZE = 512;
    /**
     * Shared by fill and readRecord; its pushback capacity of 512 caps how many chars one unread
     * call may return to the stream.
     */
    private PushbackReader pushback;
    /**
     * Holds the chunk from the last fill; only the indices from bufferPos to bufferPos +
     * bufferCount - 1 are still unread.
     */
    private char[] buffer;
    /**
     * Count of chars still waiting in buffer, not the chunk length. read lowers it as it copies,
     * and it can be -1 after a fill that hit end of input or a marker at position 0.
     */
    private int bufferCount;
    /**
     * Index in buffer of the next char read will copy; reset to 0 on each fill.
     */
    private int bufferPos;
    /**
     * Set by fill when the chunk holds a marker; once the buffer drains, read returns -1 without
     * calling fill again. Only readRecord clears it.
     */
    private boolean atEof;
    /**
     * Assigned once in the static initializer from Text.decode.
     */
    private static final String decodedText;
    
    /**
     * Starts with an empty buffer, so the first read calls fill. The pushback capacity equals the
     * buffer length, so the unread tail of a chunk no longer than buffer fits back into the
     * stream.
     */
    public LineFilterReader(final Reader in) {
        super();
        this.buffer = new char[512];
        this.bufferCount = 0;
        this.bufferPos = 0;
        this.atEof = false;
        this.pushback = new PushbackReader(in, 512);
    }
    
    /**
     * Fills array from offset n with up to n2 chars, refilling through fill as often as needed.
     * One call can therefore span several lines, until n2 is met, fill yields nothing or atEof
     * stops it. Example: with 30 buffered chars and n2 = 100, the first pass copies 30 and leaves
     * 70; the next pass calls fill, and if that returns 20 it copies min(70, 20) = 20 and leaves
     * 50. Returns the copied count, or -1 when nothing was copied, which includes a request with
     * n2 = 0.
     */
    public int read(final char[] array, int n, int n2) {
        int i = 0;
        while (n2 > 0) {
            int n3;
            // Strictly fewer chars wanted than buffered: take exactly n2 and finish. When n2
            // equals bufferCount, the next branch takes everything and also leaves n2 at 0.
            if (n2 < this.bufferCount) {
                n3 = n2;
                n2 = 0;
            }
            else if (this.bufferCount > 0) {
                n3 = this.bufferCount;
                n2 -= this.bufferCount;
            }
            else if (this.atEof) {
                n3 = -1;
                n2 = 0;
            }
            else {
                // A refill replaces the whole buffer; bufferPos must restart at 0 because the
                // earlier chunk was fully drained to reach this branch.
                this.bufferCount = this.fill(this.buffer);
                this.bufferPos = 0;
                // A zero or negative fill result means end of input or a marker at the chunk
                // start; n3 = -1 then ends the loop.
                if (this.bufferCount <= 0) {
                    n3 = -1;
                }
                else {
                    n3 = min(n2, this.bufferCount);
                    n2 -= n3;
                }
            }
            // Any non-positive n3 ends the loop by zeroing n2, so reaching end of input stops the
            // loop instead of calling fill again within this call.
            if (n3 > 0) {
                copyChars(this.buffer, this.bufferPos, array, n, n3);
                n += n3;
                this.bufferCount -= n3;
                this.bufferPos += n3;
                i += n3;
            }
            else {
                n2 = 0;
            }
        }
        // Per the Reader contract, -1 means end. A partial copy that meets end returns its count
        // and leaves the -1 for the next call.
        if (i == 0) {
            i = -1;
        }
        return i;
    }
    
    // Reads up to one line into the array; anything after the line end is pushed back
    private int fill(final char[] array) {
        // chars may be negative at end of input; Math.max keeps the String constructor from
        // receiving a negative length.
        final int chars = readChars(this.pushback, array);
        final String s = new String(array, 0, Math.max(chars, 0));
        int marker_eof = 0;
        // If the whole chunk equals the marker text, the short-circuit leaves marker_eof at 0.
        // Otherwise marker_eof takes the marker's index, or -1 when the marker is absent, in which
        // case the else branch below overwrites it.
        if (equalsText(s, Text.decode("")) || (marker_eof = indexOfText(s, Text.decode(""))) >= 0) {
            this.atEof = true;
        }
        else {
            // No marker: cut just after the first LF (char 10). Example: for "ab\ncd" the index is
            // 2, moved to 3, so "ab\n" is kept and "cd" goes back.
            marker_eof = indexOfChar(s, 10);
            if (marker_eof >= 0) {
                ++marker_eof;
            }
        }
        // Push back only when the cut lies inside the chunk; a LF as the last char gives
        // marker_eof == chars and leaves nothing to return.
        if (marker_eof >= 0 && marker_eof < chars) {
            unreadChars(this.pushback, array, marker_eof, chars - marker_eof);
        }
        // Keep the chunk up to the cut; with no cut (marker_eof -1) the full chars count, possibly
        // -1 at end, is returned as is.
        int n = chars;
        if (marker_eof >= 0 && marker_eof < chars) {
            n = marker_eof;
        }
        int n2 = n;
        // A marker at position 0 yields -1 even though chars were read. All of those chars were
        // pushed back above, so read sees end while the marker line stays in the stream.
        if (marker_eof == 0) {
            n2 = -1;
        }
        return n2;
    }
    
    /**
     * Does nothing; the wrapped reader and the pushback stream stay open after this call.
     */
    @Override
    public void close() {
    }
    
    // Scans lines until a record start is found; array[0] receives its kind, array2 collects values read on the way
    private boolean readRecord(final int[] array, final String[] array2) {
        // Clears the flag fill sets at a marker, so read can pull chunks again after this scan.
        this.atEof = false;
        final PushbackReader pushbackReader = this.pushback;
        // Scratch array for one line at a time. Its length comes from parsing a decoded text, and
        // lines longer than it are finished char by char in the branches below where n < 0.
        final char[] array3 = new char[parseInt(Text.decode(""))];
        int i = 0;
        Pattern compile;
        // A bad pattern only disables regex matching: compile stays null and the match step is
        // skipped.
        try {
            compile = compile(Text.decode(""));
        }
        catch (PatternSyntaxException ex) {
            compile = null;
        }
        int chars;
        // Ends with false when readLineChars returns 0 or a negative count, leaving array and
        // array2 as they were last set.
        while ((chars = readLineChars(pushbackReader, array3)) > 0) {
            String substring = new String(array3, 0, chars);
            // n is the first LF, or the first CR when the chunk has no LF; -1 means the chunk held
            // no terminator and the line continues in the stream.
            final int indexOfChar = indexOfNewline(substring, 10);
            final int indexOfChar2 = indexOfCharAt(substring, 13);
            final int n = (indexOfChar < 0) ? indexOfChar2 : indexOfChar;
            if (n >= 0) {
                // CR directly before LF: drop both. Example: "ab\r\ncd" has CR at 2 and LF at 3,
                // so n = 3 and substring(0, 2) gives "ab". A lone terminator is cut by
                // substringUpTo(0, n).
                if (indexOfChar > 0 && indexOfChar == indexOfChar2 + 1) {
                    substring = substring(substring, 0, n - 1);
                }
                else {
                    substring = substringUpTo(substring, 0, n);
                }
                // Chars after the terminator go back to the stream, and chars shrinks to the line
                // plus its terminator, so later pushbacks of 0..chars return only this line.
                // Example: "ab\ncd" with n = 2 pushes back "cd" and sets chars to 3.
                if (n + 1 < chars) {
                    unreadRemainder(pushbackReader, array3, n + 1, chars - (n + 1));
                    chars = n + 1;
                }
            }
            // Kind 0 start line: the line, terminator included, is pushed back so the next reader
            // of the stream starts with it.
            if (startsWithText(substring, Text.decode(""))) {
                array[0] = 0;
                unreadForText(pushbackReader, array3, 0, chars);
                return true;
            }
            // Kind 2 start line, handled the same way as kind 0.
            if (startsWithOtherText(substring, Text.decode(""))) {
                array[0] = 2;
                unreadForOtherText(pushbackReader, array3, 0, chars);
                return true;
            }
            // Value line: the text after the prefix goes to array2[1] and scanning goes on; a
            // later value line replaces it.
            if (startsWithValueText(substring, Text.decode(""))) {
                final StringBuilder sb = new StringBuilder(substringFrom(substring, length(Text.decode(""))));
                // Line longer than the scratch array: append chars straight from the stream until
                // LF, CR or end. A LF that follows a stopping CR stays in the stream for the next
                // pass.
                if (n < 0) {
                    int read;
                    char c;
                    while ((c = (char)(read = read(pushbackReader))) != '\n' && read != -1 && read != 13) {
                        append(sb, c);
                    }
                }
                array2[1] = builderToString(sb);
                continue;
            }
            // A line that is no entry line. A line counts as an entry when it has the entry
            // prefix, or when it has the first-entry prefix while i is still 0, that is, before
            // any primary line.
            if (!startsWithEntryText(substring, Text.decode("")) && (i != 0 || !startsWithFirstEntryText(substring, Text.decode("")))) {
                // A regex hit anywhere in the line marks a kind 1 start; the line is pushed back
                // like the other start kinds.
                if (compile != null && find(matcher(compile, substring))) {
                    array[0] = 1;
                    unreadForMatch(pushbackReader, array3, 0, chars);
                    return true;
                }
                // Otherwise the line is skipped; when it was longer than the scratch array, its
                // remainder is consumed here.
                if (n < 0) {
                    // skip the rest of the line
                    int read;
                    char c;
                    while ((c = (char)(read = readToLineEnd(pushbackReader))) != '\n' && c != '\r' && read != -1) {}
                    // After a CR, one more char is read so that a CRLF pair is consumed whole; any
                    // other char goes back to the stream.
                    if (c == '\r') {
                        final int next = readAfterReturn(pushbackReader);
                        if (next != -1) {
                            final char c1 = (char)next;
                            if (c1 != '\n') {
                                unreadChar(pushbackReader, c1);
                            }
                        }
                    }
                }
                continue;
            }
            StringBuffer sb2;
            // Entry line: a primary prefix sets i to 1, which stops the first-entry prefix from
            // matching later lines. In either case the text after the prefix becomes the value.
            if (startsWithPrimaryText(substring, Text.decode(""))) {
                sb2 = new StringBuffer(primaryRemainder(substring, primaryLength(Text.decode(""))));
                i = 1;
            }
            else {
                sb2 = new StringBuffer(entryRemainder(substring, entryLength(Text.decode(""))));
            }
            // The value ends at its first tab. Example: "abc\tdef" has a tab at 3, leaving "abc";
            // a tab at index 0 is not cut, because only a positive index triggers delete.
            final int indexOfChar3 = indexOfTab(bufferContent(sb2), 9);
            if (indexOfChar3 > 0) {
                sb2 = delete(sb2, indexOfChar3, bufferLength(sb2));
            }
            // Line longer than the scratch array: if no tab was seen yet, keep appending until LF,
            // CR, tab or end.
            if (n < 0) {
                int read2 = 0;
                char c2 = '\0';
                if (indexOfChar3 < 0) {
                    while ((c2 = (char)(read2 = readValueChar(pushbackReader))) != '\n' && c2 != '\r' && c2 != '\t' && read2 != -1) {
                        appendToBuffer(sb2, c2);
                    }
                }
                // Stopped on a tab, or a tab was already found (c2 still 0, read2 still 0):
                // discard the rest of the line up to LF, CR or end.
                if (c2 != '\n' && c2 != '\r' && read2 != -1) {
                    int read3;
                    while ((c2 = (char)(read3 = readToEnd(pushbackReader))) != '\n' && c2 != '\r' && read3 != -1) {}
                }
                // Same CRLF rule as for skipped lines: consume a LF after a CR, and return any
                // other char to the stream.
                if (c2 == '\r') {
                    final int read4 = readAfterValueReturn(pushbackReader);
                    if (read4 != -1) {
                        final char c1 = (char)read4;
                        if (c1 != '\n') {
                            unreadValueChar(pushbackReader, c1);
                        }
                    }
                }
            }
            // Each entry line overwrites array2[0], so the value that survives is the one from the
            // last entry line before the returned start line.
            array2[0] = bufferToString(sb2);
        }
        return false;
    }
    
    /**
     * Static entry point to the private readRecord for code outside this instance; passes the
     * caller's arrays through unchanged.
     */
    static boolean access$100(final LineFilterReader lineFilterReader, final int[] array, final String[] array2) {
        return lineFilterReader.readRecord(array, array2);
    }
    
    // Decodes the target class, method name and descriptor from s2 using a key taken from s
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType, final String s2) {
        // Any failure ends as a BootstrapMethodError with no cause attached, including s shorter
        // than 8 chars, a bad layout in s2, or an unknown class or method.
        try {
            final int[] array = new int[4];
            final char[] charArray = s.toCharArray();
            // Two chars form one 32-bit key word, with the odd-indexed one in the high half.
            // Example: chars 0x0001 and 0x0002 at positions 0 and 1 give 0x00020001.
            array[0] = (charArray[1] << '\u0010' | charArray[0]);
            array[1] = (charArray[3] << '\u0010' | charArray[2]);
            array[2] = (charArray[5] << '\u0010' | charArray[4]);
            array[3] = (charArray[7] << '\u0010' | charArray[6]);
            final char[] charArray2 = s2.toCharArray();
            final int length = charArray2.length;
            // Four running states, all starting at 0 and carried across the whole of s2, so each
            // block's mask depends on every earlier block.
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            for (int i = 0; i < length; ++i) {
                // Every 8 chars the states are stirred by 48 rounds. j % 4 cycles through the four
                // key words 12 times, and adding j makes each round's step differ.
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; ++j) {
                        final int step = array[j % 4] + j;
                        stateB += stateA + (stateA << 6 ^ stateA >> 8) + step;
                        stateA += stateB + (stateB << 6 ^ stateB >> 8) + step;
                        stateD += stateC + (stateC << 6 ^ stateC >> 8) + step;
                        stateC += stateD + (stateD << 6 ^ stateD >> 8) + step;
                    }
                }
                // Positions 0 and 4 use the high half of stateA, 1 and 5 the low half of stateB, 2
                // and 6 the high half of stateC, and 3 and 7 the low half of stateD; the char cast
                // keeps the low 16 bits.
                switch (i % 8) {
                    case 0: {
                        charArray2[i] = (char)(stateA >> 16 ^ charArray2[i]);
                        break;
                    }
                    case 1: {
                        charArray2[i] = (char)(stateB ^ charArray2[i]);
                        break;
                    }
                    case 2: {
                        charArray2[i] = (char)(stateC >> 16 ^ charArray2[i]);
                        break;
                    }
                    case 3: {
                        charArray2[i] = (char)(stateD ^ charArray2[i]);
                        break;
                    }
                    case 4: {
                        charArray2[i] = (char)(stateA >> 16 ^ charArray2[i]);
                        break;
                    }
                    case 5: {
                        charArray2[i] = (char)(stateB ^ charArray2[i]);
                        break;
                    }
                    case 6: {
                        charArray2[i] = (char)(stateC >> 16 ^ charArray2[i]);
                        break;
                    }
                    case 7: {
                        charArray2[i] = (char)(stateD ^ charArray2[i]);
                        break;
                    }
                }
            }
            // After unmasking, char 1 holds the class name length L and the name follows from
            // index 2. Char L + 2 holds the method name length M, that name follows from L + 3,
            // and the rest is the method descriptor.
            final Class<?> forName = Class.forName(new String(charArray2, 2, charArray2[1]));
            MethodHandle methodHandle = null;
            // Char 0 picks the lookup: the value 0xB8 selects findStatic and any other value
            // selects findVirtual. Descriptor types resolve through this class's loader.
            switch (charArray2[0]) {
                default: {
                    methodHandle = lookup.findVirtual(forName, new String(charArray2, charArray2[1] + 3, charArray2[charArray2[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray2, charArray2[1] + charArray2[charArray2[1] + 2] + 3, charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)), LineFilterReader.class.getClassLoader()));
                    break;
                }
                case '\u00b8': {
                    methodHandle = lookup.findStatic(forName, new String(charArray2, charArray2[1] + 3, charArray2[charArray2[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray2, charArray2[1] + charArray2[charArray2[1] + 2] + 3, charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)), LineFilterReader.class.getClassLoader()));
                    break;
                }
            }
            // asType adapts the found handle to the call site type, and the ConstantCallSite fixes
            // that target permanently.
            final MethodHandle site = methodHandle.asType(methodType);
            return new ConstantCallSite(site);
        }
        catch (Exception ex) {
            throw new BootstrapMethodError();
        }
    }
    
    /**
     * Returns the linked target's result for (i, i2). Cell 0 is read first. When it is empty, the
     * site is linked through bootstrapHandle and site with the (int,int)int type; on a
     * LinkageError the error is stored instead of a site, so get throws the same error on every
     * later call. The first stored cell wins under compareAndSet, so concurrent first callers
     * share one site. read uses it to size a copy from the wanted count and the fresh chunk.
     */
    private static int min(final int i, final int i2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(0, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)intPairToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(0, (Object)null, linkageError);
            }
        }
        try {
            // invokeExact demands the exact (int,int)int shape, so the int cast and the two int
            // arguments must stay as they are; changing either raises WrongMethodTypeException.
            return (int)((CallSite)keep.get()).getTarget().invokeExact(i, i2);
        }
        catch (Throwable thrown) {
            // pass rethrows the target's own exception, checked ones included, without wrapping
            // it.
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 1 holds a handle to a static method of this class whose type is bootstrapType, the
     * (Lookup, String, MethodType, String) shape that bootstrap has. Reflective failures are
     * turned into a LinkageError by failure, stored, and rethrown by get. Every other helper calls
     * this inside its own try, so such an error is also stored in that helper's cell.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(1, (Object)MethodHandles.lookup().findStatic(LineFilterReader.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    /**
     * Must match the parameter list of the method found in cell 1; site passes lookup, name, type
     * and data in this order.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }
    
    /**
     * Call type for cell 0; site rejects a linked target whose type differs from it.
     */
    private static MethodType intPairToIntType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { Integer.TYPE, Integer.TYPE });
    }
    
    /**
     * Cell 2, type (Object, int, Object, int, int)void. read passes the buffer and bufferPos as
     * source, the caller's array and offset as destination, and n3 as count, then moves its own
     * counters by n3.
     */
    private static void copyChars(final Object o, final int i, final Object o2, final int i2, final int i3) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(2);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(2, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)arrayCopyType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(2, (Object)null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(o, i, o2, i2, i3);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Five-argument void type, in the order read passes them: source, source index, destination,
     * destination index, count. Used only by cell 2.
     */
    private static MethodType arrayCopyType() {
        return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Integer.TYPE, Object.class, Integer.TYPE, Integer.TYPE });
    }
    
    /**
     * Cell 3, type (Object, char[])int. fill passes the pushback stream and the buffer, and treats
     * the result as the count of chars placed at the buffer start, negative at end.
     */
    private static int readChars(final Object o, final char[] array) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(3);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(3, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)readCharsType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(3, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o, array);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Shared by cells 3 and 10, the chunk reads of fill and readRecord.
     */
    private static MethodType readCharsType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { Object.class, char[].class });
    }
    
    /**
     * Cell 4, type (Object, Object)boolean. fill uses it to test whether the whole chunk equals
     * the marker text.
     */
    private static boolean equalsText(final Object o, final Object o2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(4);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(4, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectPairToBooleanType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(4, (Object)null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)keep.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Shared by cells 4, 16, 18, 20, 26, 27 and 34, each a two-object test returning boolean.
     */
    private static MethodType objectPairToBooleanType() {
        return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class, Object.class });
    }
    
    /**
     * Cell 5, type (Object, Object)int. fill reads its result as the marker's position in the
     * chunk, negative when absent.
     */
    private static int indexOfText(final Object o, final Object o2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(5);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(5, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectPairToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(5, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Used only by cell 5.
     */
    private static MethodType objectPairToIntType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { Object.class, Object.class });
    }
    
    /**
     * Cell 6, type (Object, int)int. fill passes the chunk and 10, and takes a negative result to
     * mean no LF.
     */
    private static int indexOfChar(final Object o, final int i) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(6);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(6, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectIntToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(6, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o, i);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Shared by cells 6, 11, 12 and 39, each a search for one char code in a string.
     */
    private static MethodType objectIntToIntType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { Object.class, Integer.TYPE });
    }
    
    /**
     * Cell 7, type (Object, char[], int, int)void. fill passes the stream, the buffer, the cut
     * point and the tail length, so the next fill reads the tail again.
     */
    private static void unreadChars(final Object o, final char[] array, final int i, final int i2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(7);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(7, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)rangeToVoidType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(7, (Object)null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(o, array, i, i2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Shared by cells 7, 15, 17, 19 and 30, each a pushback of a slice of a char array.
     */
    private static MethodType rangeToVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[] { Object.class, char[].class, Integer.TYPE, Integer.TYPE });
    }
    
    /**
     * Cell 8, type (Object)int. readRecord sizes its scratch line array with the result.
     */
    private static int parseInt(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(8);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(8, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(8, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Shared by the eleven one-argument int helpers: cells 8, 22, 23, 31, 32, 36, 38, 42, 43, 45
     * and 46.
     */
    private static MethodType objectToIntType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
    }
    
    /**
     * Cell 9, type (Object)Pattern. readRecord catches a PatternSyntaxException from it and runs
     * without a pattern; other failures propagate.
     */
    private static Pattern compile(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(9);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(9, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToPatternType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(9, (Object)null, linkageError);
            }
        }
        try {
            return (Pattern)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Used only by cell 9.
     */
    private static MethodType objectToPatternType() {
        return MethodType.methodType(Pattern.class, new Class[] { Object.class });
    }
    
    /**
     * Cell 10, same type as cell 3. readRecord's loop runs while the count it returns is positive.
     */
    private static int readLineChars(final Object o, final char[] array) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(10);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(10, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)readCharsType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(10, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o, array);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 11. readRecord passes 10 and uses the result as the LF position, preferring it over the
     * CR position.
     */
    private static int indexOfNewline(final Object o, final int i) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(11);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(11, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectIntToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(11, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o, i);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 12. readRecord passes 13 and uses the result as the CR position, which becomes the line
     * end when no LF was found.
     */
    private static int indexOfCharAt(final Object o, final int i) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(12);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(12, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectIntToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(12, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o, i);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 13, type (Object, int, int)String. readRecord calls it for a CRLF ending and ends the
     * line at n - 1 so both chars drop.
     */
    private static String substring(final Object o, final int n, final int n2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(13);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(13, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectRangeToStringType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(13, (Object)null, linkageError);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(o, n, n2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Shared by cells 13 and 14.
     */
    private static MethodType objectRangeToStringType() {
        return MethodType.methodType(String.class, new Class[] { Object.class, Integer.TYPE, Integer.TYPE });
    }
    
    /**
     * Cell 14, same type as cell 13; used for a lone LF or CR ending, ending the line at n.
     */
    private static String substringUpTo(final Object o, final int n, final int n2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(14);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(14, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectRangeToStringType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(14, (Object)null, linkageError);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(o, n, n2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 15. readRecord uses it to return the chars after the line terminator to the stream, so
     * the next readLineChars starts at the next line.
     */
    private static void unreadRemainder(final Object o, final char[] array, final int i, final int i2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(15);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(15, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)rangeToVoidType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(15, (Object)null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(o, array, i, i2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 16, the test for a kind 0 start line.
     */
    private static boolean startsWithText(final Object o, final Object o2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(16);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(16, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectPairToBooleanType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(16, (Object)null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)keep.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 17; readRecord returns the whole kind 0 line, terminator included, to the stream before
     * reporting it.
     */
    private static void unreadForText(final Object o, final char[] array, final int i, final int i2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(17);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(17, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)rangeToVoidType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(17, (Object)null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(o, array, i, i2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 18, the test for a kind 2 start line.
     */
    private static boolean startsWithOtherText(final Object o, final Object o2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(18);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(18, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectPairToBooleanType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(18, (Object)null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)keep.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 19; readRecord returns the whole kind 2 line to the stream before reporting it.
     */
    private static void unreadForOtherText(final Object o, final char[] array, final int i, final int i2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(19);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(19, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)rangeToVoidType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(19, (Object)null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(o, array, i, i2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 20, the test for a value line whose text goes to array2[1].
     */
    private static boolean startsWithValueText(final Object o, final Object o2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(20);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(20, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectPairToBooleanType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(20, (Object)null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)keep.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 21, type (Object, int)String; readRecord passes the prefix length from cell 22 to cut
     * off the prefix.
     */
    private static String substringFrom(final Object o, final int i) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(21);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(21, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectIntToStringType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(21, (Object)null, linkageError);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(o, i);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Shared by cells 21, 35 and 37, each cutting a prefix off a line.
     */
    private static MethodType objectIntToStringType() {
        return MethodType.methodType(String.class, new Class[] { Object.class, Integer.TYPE });
    }
    
    /**
     * Cell 22; readRecord uses its result as the number of prefix chars to skip on a value line.
     */
    private static int length(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(22);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(22, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(22, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 23; reads one char from the stream for an overlong value line, with -1 meaning end. It
     * shares a name with the instance read but takes one argument, so overloading keeps the two
     * apart.
     */
    private static int read(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(23);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(23, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(23, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 24, type (Object, char)StringBuilder; appends each char of an overlong value line. The
     * char argument matches the type exactly, which invokeExact needs.
     */
    private static StringBuilder append(final Object o, final char c) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(24);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(24, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectCharToBuilderType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(24, (Object)null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)keep.get()).getTarget().invokeExact(o, c);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Used only by cell 24.
     */
    private static MethodType objectCharToBuilderType() {
        return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Character.TYPE });
    }
    
    /**
     * Cell 25, type (Object)String; turns the value builder into the string stored in array2[1].
     */
    private static String builderToString(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(25);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(25, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToStringType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(25, (Object)null, linkageError);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Shared by cells 25, 40 and 48.
     */
    private static MethodType objectToStringType() {
        return MethodType.methodType(String.class, new Class[] { Object.class });
    }
    
    /**
     * Cell 26, the first of the two entry-line prefix tests.
     */
    private static boolean startsWithEntryText(final Object o, final Object o2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(26);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(26, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectPairToBooleanType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(26, (Object)null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)keep.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 27, the second entry-line prefix test, consulted only while no primary line has been
     * seen.
     */
    private static boolean startsWithFirstEntryText(final Object o, final Object o2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(27);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(27, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectPairToBooleanType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(27, (Object)null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)keep.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 28, type (Object)boolean; readRecord passes the matcher from cell 29 and treats true as
     * a kind 1 start.
     */
    private static boolean find(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(28);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(28, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToBooleanType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(28, (Object)null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Used only by cell 28.
     */
    private static MethodType objectToBooleanType() {
        return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class });
    }
    
    /**
     * Cell 29, type (Object, Object)Matcher; readRecord passes the compiled pattern and the
     * current line.
     */
    private static Matcher matcher(final Object o, final Object o2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(29);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(29, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectPairToMatcherType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(29, (Object)null, linkageError);
            }
        }
        try {
            return (Matcher)((CallSite)keep.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Used only by cell 29.
     */
    private static MethodType objectPairToMatcherType() {
        return MethodType.methodType(Matcher.class, new Class[] { Object.class, Object.class });
    }
    
    /**
     * Cell 30; readRecord returns a kind 1 line to the stream in full before reporting it.
     */
    private static void unreadForMatch(final Object o, final char[] array, final int i, final int i2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(30);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(30, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)rangeToVoidType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(30, (Object)null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(o, array, i, i2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 31; reads one char per step while skipping the rest of an overlong line that did not
     * match.
     */
    private static int readToLineEnd(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(31);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(31, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(31, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 32; reads the char after a CR on a skipped line, to see whether it completes a CRLF
     * pair.
     */
    private static int readAfterReturn(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(32);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(32, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(32, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 33, type (Object, int)void. readRecord passes a char, widened to int, to return the one
     * char read after a CR when it was not a LF.
     */
    private static void unreadChar(final Object o, final int i) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(33);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(33, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectIntToVoidType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(33, (Object)null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(o, i);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Shared by cells 33 and 47.
     */
    private static MethodType objectIntToVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Integer.TYPE });
    }
    
    /**
     * Cell 34; a match sets the flag that turns off the second entry-line prefix test for the rest
     * of this scan.
     */
    private static boolean startsWithPrimaryText(final Object o, final Object o2) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(34);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(34, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectPairToBooleanType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(34, (Object)null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)keep.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 35; with the length from cell 36, it yields the value after a primary prefix.
     */
    private static String primaryRemainder(final Object o, final int i) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(35);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(35, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectIntToStringType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(35, (Object)null, linkageError);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(o, i);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 36; gives the prefix length for primary lines.
     */
    private static int primaryLength(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(36);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(36, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(36, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 37; with the length from cell 38, it yields the value after a non-primary entry prefix.
     */
    private static String entryRemainder(final Object o, final int i) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(37);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(37, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectIntToStringType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(37, (Object)null, linkageError);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(o, i);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 38; gives the prefix length for the other entry lines.
     */
    private static int entryLength(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(38);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(38, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(38, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 39; readRecord passes 9 and cuts the value at the result when it is positive.
     */
    private static int indexOfTab(final Object o, final int i) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(39);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(39, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectIntToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(39, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o, i);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 40, type (Object)String; gives the value buffer's text, which is searched for a tab.
     */
    private static String bufferContent(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(40);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(40, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToStringType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(40, (Object)null, linkageError);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 41, type (Object, int, int)StringBuffer; drops everything from the tab to the buffer
     * end, with the end taken from cell 42.
     */
    private static StringBuffer delete(final Object o, final int i, final int j) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(41);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(41, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)deleteType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(41, (Object)null, linkageError);
            }
        }
        try {
            return (StringBuffer)((CallSite)keep.get()).getTarget().invokeExact(o, i, j);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Used only by cell 41.
     */
    private static MethodType deleteType() {
        return MethodType.methodType(StringBuffer.class, new Class[] { Object.class, Integer.TYPE, Integer.TYPE });
    }
    
    /**
     * Cell 42; gives the current length of the value buffer, the end bound for the delete.
     */
    private static int bufferLength(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(42);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(42, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(42, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 43; reads one char of an overlong entry line, with -1 meaning end.
     */
    private static int readValueChar(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(43);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(43, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(43, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 44, type (Object, char)StringBuffer; appends each char kept from an overlong entry
     * line.
     */
    private static StringBuffer appendToBuffer(final Object o, final char c) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(44);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(44, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectCharToBufferType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(44, (Object)null, linkageError);
            }
        }
        try {
            return (StringBuffer)((CallSite)keep.get()).getTarget().invokeExact(o, c);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Used only by cell 44.
     */
    private static MethodType objectCharToBufferType() {
        return MethodType.methodType(StringBuffer.class, new Class[] { Object.class, Character.TYPE });
    }
    
    /**
     * Cell 45; reads one char per step while discarding an entry line after its tab.
     */
    private static int readToEnd(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(45);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(45, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(45, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 46; reads the char after a CR that ends an entry line.
     */
    private static int readAfterValueReturn(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(46);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(46, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToIntType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(46, (Object)null, linkageError);
            }
        }
        try {
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 47; returns that char to the stream when it is not a LF.
     */
    private static void unreadValueChar(final Object o, final int i) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(47);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(47, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectIntToVoidType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(47, (Object)null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(o, i);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    /**
     * Cell 48; turns the value buffer into the string stored in array2[0].
     */
    private static String bufferToString(final Object o) {
        CallSiteCell keep;
        final CallSiteCell callSiteCell = keep = CallSiteCell.cells.get(48);
        if (callSiteCell == null) {
            try {
                keep = CallSiteCell.keep(48, CallSiteCell.site((MethodHandle)bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)objectToStringType(), (Object)""), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteCell.keep(48, (Object)null, linkageError);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    static {
        // Runs once at class load; an exception from Text.decode here fails class initialization.
        decodedText = Text.decode("");
    }
    
    // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on each use
    private static final class CallSiteCell
    {
        /**
         * One slot per helper, indexed 0 to 48; a new helper needs an unused index and a larger
         * array. Only keep writes a slot, and only while it is still empty.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(49);
        /**
         * The linked CallSite or MethodHandle, or null when linking failed.
         */
        final Object value;
        /**
         * Non-null when linking failed; get then throws it instead of returning value.
         */
        final LinkageError error;
        
        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet from null lets only the first caller install a cell. A losing caller gets
         * the winner's cell back from the re-read, so all threads use one outcome per slot.
         */
        static CallSiteCell keep(final int i, final Object o, final LinkageError linkageError) {
            CallSiteCell.cells.compareAndSet(i, null, new CallSiteCell(o, linkageError));
            return CallSiteCell.cells.get(i);
        }
        
        /**
         * Throws the stored LinkageError on every call, so a slot that failed to link fails the
         * same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs the bootstrap handle with the given arguments and accepts only a CallSite whose
         * target type equals arguments[2], the requested MethodType. Errors pass through as
         * thrown, so LinkageErrors reach the callers' catch blocks; any other throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... arguments) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(arguments);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Runs a bootstrap handle that has at least two parameters, the first a Lookup, then
         * passes the result through identity for the class in arguments[2], which checks the
         * result against that class. Errors are handled the same way as in site.
         */
        static Object constant(final MethodHandle methodHandle, final Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective failure to a LinkageError, and a LinkageError cause is returned
         * unchanged. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. Each keeps the
         * message and takes the original cause, or the exception itself, as its cause.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
        	java.lang.Error error;
            if (ex.getCause() instanceof LinkageError) {
                error = (LinkageError)ex.getCause();
            }
            else {
                error = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    error = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(ex.getMessage());
                }
                error.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            }
            return (LinkageError)error;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}

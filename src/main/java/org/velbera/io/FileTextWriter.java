/*
 * A Writer that opens a file as an OutputStreamWriter, using a charset given by name, as a Charset
 * or as a CharsetEncoder, either truncating the file or appending to it. Every constructor passes
 * its arguments to open, which stores the resulting writer as the delegate. Each write, flush and
 * close hands the delegate to a static helper. On first use each helper links a call site through
 * a bootstrap method, keeps it in one slot of a shared array and then calls it with invokeExact.
 * Linking is lazy and races are settled by compare-and-set. A linkage failure is stored in its
 * slot and thrown again on every later call.
 */
package org.velbera.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class FileTextWriter extends Writer {
    /**
     * Assigned once, in a constructor, to the OutputStreamWriter that open returns; all write,
     * flush and close calls pass it to the helpers.
     */
    private final Writer delegate;

    /**
     * Name-based constructors wrap the name in a File; forms without an append flag pass false, so
     * an existing file is truncated.
     */
    public FileTextWriter(String fileName, String charsetName) throws FileNotFoundException, UnsupportedEncodingException {
        this(new File(fileName), charsetName, false);
    }

    public FileTextWriter(String fileName, String charsetName, boolean append) throws FileNotFoundException, UnsupportedEncodingException {
        this(new File(fileName), charsetName, append);
    }

    public FileTextWriter(String fileName, Charset charset) throws FileNotFoundException, UnsupportedEncodingException {
        this(new File(fileName), charset, false);
    }

    public FileTextWriter(String fileName, Charset charset, boolean append) throws FileNotFoundException, UnsupportedEncodingException {
        this(new File(fileName), charset, append);
    }

    public FileTextWriter(String fileName, CharsetEncoder encoder) throws FileNotFoundException, UnsupportedEncodingException {
        this(new File(fileName), encoder, false);
    }

    public FileTextWriter(String fileName, CharsetEncoder encoder, boolean append) throws FileNotFoundException, UnsupportedEncodingException {
        this(new File(fileName), encoder, append);
    }

    public FileTextWriter(File file, String charsetName) throws FileNotFoundException, UnsupportedEncodingException {
        this(file, charsetName, false);
    }

    public FileTextWriter(File file, String charsetName, boolean append) throws FileNotFoundException, UnsupportedEncodingException {
        // Only the three File constructors call open; the other nine reach one of them.
        this.delegate = open(file, charsetName, append);
    }

    public FileTextWriter(File file, Charset charset) throws FileNotFoundException, UnsupportedEncodingException {
        this(file, charset, false);
    }

    public FileTextWriter(File file, Charset charset, boolean append) throws FileNotFoundException, UnsupportedEncodingException {
        this.delegate = open(file, charset, append);
    }

    public FileTextWriter(File file, CharsetEncoder encoder) throws FileNotFoundException, UnsupportedEncodingException {
        this(file, encoder, false);
    }

    public FileTextWriter(File file, CharsetEncoder encoder, boolean append) throws FileNotFoundException, UnsupportedEncodingException {
        this.delegate = open(file, encoder, append);
    }

    /**
     * The charset parameter is typed Object, so the instanceof checks below, not overload
     * resolution, choose the OutputStreamWriter constructor. The callers pass only a String, a
     * Charset or a CharsetEncoder.
     */
    private static Writer open(final File file, final Object charset, final boolean append)
            throws FileNotFoundException, UnsupportedEncodingException {
        // Null arguments are rejected before anything touches the file system.
        if (file == null) {
            throw new NullPointerException(StringPool.lookup(""));
        }
        if (charset == null) {
            throw new NullPointerException(StringPool.lookup(""));
        }
        // The flag is taken before FileOutputStream is constructed, because that constructor can
        // create the file; afterwards the file would exist either way. The cleanup below passes
        // the file to a helper only when this flag is false.
        boolean existed = fileExisted(file);
        FileOutputStream stream = null;
        OutputStreamWriter writer = null;
        try {
            // With append true bytes go after the existing content; with false the file is cut to
            // zero length on open.
            stream = new FileOutputStream(file, append);
            if (charset instanceof Charset) {
                writer = new OutputStreamWriter(stream, (Charset) charset);
            } else if (charset instanceof CharsetEncoder) {
                writer = new OutputStreamWriter(stream, (CharsetEncoder) charset);
            } else {
                // Any other object here would fail the cast with a ClassCastException, which the
                // RuntimeException branch handles. An unknown charset name throws
                // UnsupportedEncodingException, an IOException, while the stream is already open.
                writer = new OutputStreamWriter(stream, (String) charset);
            }
            // On success the caller owns the writer; the stream is reached only through it.
            return writer;
        } catch (IOException e) {
            // The writer is still null if its constructor failed, and the stream is null if
            // FileOutputStream failed, so the helpers can receive null.
            closeWriterOnIoError(writer);
            closeStreamOnIoError(stream);
            if (!existed) {
                deleteCreatedFile(file);
            }
            // The original exception is rethrown after cleanup, so callers still see the checked
            // type they declared.
            throw e;
        } catch (RuntimeException e) {
            closeWriterOnRuntime(writer);
            closeStreamOnRuntime(stream);
            if (!existed) {
                deleteCreatedFileOnRuntime(file);
            }
            throw e;
        }
    }

    /**
     * None of the public write, flush or close methods declares IOException; anything the linked
     * target throws comes back out unchecked through CallSiteCell.pass.
     */
    @Override
    public void write(int c) {
        writeChar(delegate, c);
    }

    @Override
    public void write(char[] cbuf) {
        writeCharArray(delegate, cbuf);
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        writeCharRange(delegate, cbuf, off, len);
    }

    @Override
    public void write(String str) {
        writeString(delegate, str);
    }

    @Override
    public void write(String str, int off, int len) {
        writeStringRange(delegate, str, off, len);
    }

    @Override
    public void flush() {
        flushWriter(delegate);
    }

    @Override
    public void close() {
        closeDelegate(delegate);
    }

    // Resolves a call site target from the owner, method name and descriptor encoded in info, keyed by the call site name.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String info) {
        // The state is set to 2 before any work, so the loop body runs at most once. The continue
        // after an exception ends the loop, and the throw after it runs.
        int state = 0;
        Exception lastError = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int A = 0;
                int B = 0;
                int C = 0;
                int D = 0;
                // The key packs the first eight chars of name into four ints, two chars each, with
                // the odd char high. For example, chars 'a' (0x61) and 'b' (0x62) give key[0] =
                // 0x00620061. A name shorter than eight chars throws
                // ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
                int[] key = new int[4];
                final char[] n = name.toCharArray();
                key[0] = (n[1] << 16) | n[0];
                key[1] = (n[3] << 16) | n[2];
                key[2] = (n[5] << 16) | n[4];
                key[3] = (n[7] << 16) | n[6];

                // Decoding works in place on a copy of info; the String itself is not changed.
                final char[] mutable = info.toCharArray();
                for (int i = 0, len = mutable.length; i < len; i++) {
                    // Every 8 chars the four accumulators are stirred 48 more times. A to D carry
                    // over between blocks, so each block's keystream depends on all earlier
                    // rounds, not only on its position.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            // The additions overflow and wrap as plain int arithmetic, and >> is
                            // an arithmetic shift; both are part of the result and must be kept
                            // exactly.
                            B += A + (A << 6 ^ A >> 8) + (key[j % 4] + j);
                            A += B + (B << 6 ^ B >> 8) + (key[j % 4] + j);
                            D += C + (C << 6 ^ C >> 8) + (key[j % 4] + j);
                            C += D + (D << 6 ^ D >> 8) + (key[j % 4] + j);
                        }
                    }
                    // Each char is XORed with 16 bits from one accumulator. Positions 0 and 4 use
                    // A's upper half, 1 and 5 B's lower half, 2 and 6 C's upper half, 3 and 7 D's
                    // lower half. The char cast drops all higher bits.
                    switch (i % 8) {
                        
                        case 0: {
                            mutable[i] = (char) ((A >> 16) ^ mutable[i]);
                            break;
                        }
                        
                        case 1: {
                            mutable[i] = (char) (B ^ mutable[i]);
                            break;
                        }
                        
                        case 2: {
                            mutable[i] = (char) ((C >> 16) ^ mutable[i]);
                            break;
                        }
                        
                        case 3: {
                            mutable[i] = (char) (D ^ mutable[i]);
                            break;
                        }
                        
                        case 4: {
                            mutable[i] = (char) ((A >> 16) ^ mutable[i]);
                            break;
                        }
                        
                        case 5: {
                            mutable[i] = (char) (B ^ mutable[i]);
                            break;
                        }
                        
                        case 6: {
                            mutable[i] = (char) ((C >> 16) ^ mutable[i]);
                            break;
                        }
                        
                        case 7: {
                            mutable[i] = (char) (D ^ mutable[i]);
                            break;
                        }
                        // i % 8 is never negative or above 7 here, so this branch is never taken.
                        default: {
                        }
                    }
                }

                // Decoded layout: char 0 is a kind code, char 1 is the class-name length L, and
                // chars 2 to L+1 hold the class name. Char L+2 is the method-name length M, chars
                // L+3 to L+M+2 hold the method name, and the rest is the method descriptor. For
                // example, L = 5 and M = 3 put the name at 8 to 10 and the descriptor from 11.
                final Class<?> owner = Class.forName(new String(mutable, 2, mutable[1]));

                final MethodHandle found;
                // A kind code of 184 resolves a static method; every other value resolves a
                // virtual one, whose receiver becomes the handle's first parameter.
                switch (mutable[0]) {
                    
                    case 184: {
                        // The descriptor is parsed with this class's loader, so types named in it
                        // must be visible from there.
                        found = caller.findStatic(owner, new String(mutable, mutable[1] + 3, mutable[mutable[1] + 2]), MethodType
                                .fromMethodDescriptorString(new String(mutable, mutable[1] + mutable[mutable[1] + 2] + 3, mutable.length - (mutable[1] + mutable[mutable[1] + 2] + 3)), FileTextWriter.class.getClassLoader()));
                        break;
                    }
                    default: {
                        found = caller.findVirtual(owner, new String(mutable, mutable[1] + 3, mutable[mutable[1] + 2]), MethodType
                                .fromMethodDescriptorString(new String(mutable, mutable[1] + mutable[mutable[1] + 2] + 3, mutable.length - (mutable[1] + mutable[mutable[1] + 2] + 3)), FileTextWriter.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the found handle to the call-site type, for example casting an
                // Object receiver to the owner class. This is what lets the helpers pass
                // everything as Object.
                handle = found.asType(type);
            } catch (Exception ex) {
                // The caught exception is kept only in this local and is not attached to the error
                // thrown below.
                lastError = ex;
                continue;
            }
            // A ConstantCallSite fixes the target for good, so a slot linked once always calls the
            // same method.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0. Each helper follows the same pattern: read its slot; if it is empty, link a call
     * site with bootstrapHandle and store it; then call the target with invokeExact. invokeExact
     * needs the static types at the call to match exactly, so P is declared Object and the result
     * is cast to boolean to give (Object)boolean.
     */
    private static boolean fileExisted(Object P) {CallSiteCell CS = CallSiteCell.cells.get(0);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
                } catch (LinkageError u) {
                    // A LinkageError from linking is stored instead of a site, so this call and
                    // every later call throw it through CS.get() rather than linking again.
                    CS = CallSiteCell.keep(0, null, u);
                }
            }
            try {
                return
((boolean)((CallSite)CS.get()).getTarget().invokeExact(P));
            } catch (Throwable th) {
                // pass rethrows the Throwable unchanged and unchecked; the throw keyword is only
                // there so the compiler sees the method end.
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    /**
     * Slot 1 holds a MethodHandle rather than a CallSite. It is a static method of this class,
     * looked up by the given name with the bootstrap type, and all other helpers share it.
     */
    private static MethodHandle bootstrapHandle() {CallSiteCell CS = CallSiteCell.cells.get(1);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(FileTextWriter.class, "", bootstrapType()), null);
                } catch (ReflectiveOperationException u) {
                    // A reflective lookup failure is turned into a LinkageError so it can be
                    // stored in the cell and thrown again like the other slots' failures.
                    CS = CallSiteCell.keep(1, null, CallSiteCell.failure(u));
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(1, null, u);
                }
            }
            return (MethodHandle) CS.get();
        }

    /**
     * Builds (Lookup, String, MethodType, String)Object, the parameter shape of bootstrap above.
     */
    private static MethodType bootstrapType() {Class<?>[] A = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};return MethodType.methodType(Object.class, A);}

    /**
     * (Object)boolean, used by slots 0, 4 and 7.
     */
    private static MethodType objectToBooleanType() {Class<?>[] A = new Class<?>[]{Object.class};return MethodType.methodType(boolean.class, A);}

    /**
     * Slot 2, type (Object)void; called with the writer from open's IOException branch.
     */
    private static void closeWriterOnIoError(Object P) {CallSiteCell CS = CallSiteCell.cells.get(2);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(2, null, u);
                }
            }
            try {
                                ((CallSite)CS.get()).getTarget().invokeExact(P);
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    /**
     * (Object)void, used by slots 2, 3, 5, 6, 13 and 14.
     */
    private static MethodType objectToVoidType() {Class<?>[] A = new Class<?>[]{Object.class};return MethodType.methodType(void.class, A);}

    /**
     * Slot 3, type (Object)void; called with the stream from open's IOException branch.
     */
    private static void closeStreamOnIoError(Object P) {CallSiteCell CS = CallSiteCell.cells.get(3);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(3, null, u);
                }
            }
            try {
                                ((CallSite)CS.get()).getTarget().invokeExact(P);
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    /**
     * Slot 4, type (Object)boolean; called only when the file did not exist before open. The
     * boolean result is ignored by open.
     */
    private static boolean deleteCreatedFile(Object P) {CallSiteCell CS = CallSiteCell.cells.get(4);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(4, null, u);
                }
            }
            try {
                return
((boolean)((CallSite)CS.get()).getTarget().invokeExact(P));
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    /**
     * Slot 5, type (Object)void; called with the writer from open's RuntimeException branch.
     */
    private static void closeWriterOnRuntime(Object P) {CallSiteCell CS = CallSiteCell.cells.get(5);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(5, null, u);
                }
            }
            try {
                                ((CallSite)CS.get()).getTarget().invokeExact(P);
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    /**
     * Slot 6, type (Object)void; called with the stream from open's RuntimeException branch.
     */
    private static void closeStreamOnRuntime(Object P) {CallSiteCell CS = CallSiteCell.cells.get(6);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(6, null, u);
                }
            }
            try {
                                ((CallSite)CS.get()).getTarget().invokeExact(P);
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    /**
     * Slot 7, type (Object)boolean; the RuntimeException counterpart of slot 4.
     */
    private static boolean deleteCreatedFileOnRuntime(Object P) {CallSiteCell CS = CallSiteCell.cells.get(7);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(7, null, u);
                }
            }
            try {
                return
((boolean)((CallSite)CS.get()).getTarget().invokeExact(P));
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    /**
     * Slot 8, type (Object, int)void; receives the delegate and the char value from write(int).
     */
    private static void writeChar(Object P, int c) {CallSiteCell CS = CallSiteCell.cells.get(8);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(8, null, u);
                }
            }
            try {
                                ((CallSite)CS.get()).getTarget().invokeExact(P, c);
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    /**
     * (Object, int)void for slot 8.
     */
    private static MethodType objectIntToVoidType() {Class<?>[] A = new Class<?>[]{Object.class, int.class};return MethodType.methodType(void.class, A);}

    /**
     * Slot 9, type (Object, char[])void; the array stays typed char[] so the exact type matches.
     */
    private static void writeCharArray(Object P, char[] cbuf) {CallSiteCell CS = CallSiteCell.cells.get(9);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCharArrayToVoidType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(9, null, u);
                }
            }
            try {
                                ((CallSite)CS.get()).getTarget().invokeExact(P, cbuf);
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    private static MethodType objectCharArrayToVoidType() {Class<?>[] A = new Class<?>[]{Object.class, char[].class};return MethodType.methodType(void.class, A);}

    /**
     * Slot 10, type (Object, char[], int, int)void; offset and length are passed through unchecked
     * here.
     */
    private static void writeCharRange(Object P, char[] cbuf, int off, int len) {CallSiteCell CS = CallSiteCell.cells.get(10);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCharArrayIntIntToVoidType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(10, null, u);
                }
            }
            try {
                                ((CallSite)CS.get()).getTarget().invokeExact(P, cbuf, off, len);
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    private static MethodType objectCharArrayIntIntToVoidType() {Class<?>[] A = new Class<?>[]{Object.class, char[].class, int.class, int.class};return MethodType.methodType(void.class, A);}

    /**
     * Slot 11. str is declared Object so that the static call type is exactly (Object, Object)void
     * for invokeExact; the target's own types are met through asType in bootstrap.
     */
    private static void writeString(Object P, Object str) {CallSiteCell CS = CallSiteCell.cells.get(11);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoidType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(11, null, u);
                }
            }
            try {
                                ((CallSite)CS.get()).getTarget().invokeExact(P, str);
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    private static MethodType objectObjectToVoidType() {Class<?>[] A = new Class<?>[]{Object.class, Object.class};return MethodType.methodType(void.class, A);}

    /**
     * Slot 12, type (Object, Object, int, int)void; the String is widened to Object for the same
     * exact-type reason as slot 11.
     */
    private static void writeStringRange(Object P, Object str, int off, int len) {CallSiteCell CS = CallSiteCell.cells.get(12);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectIntIntToVoidType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(12, null, u);
                }
            }
            try {
                                ((CallSite)CS.get()).getTarget().invokeExact(P, str, off, len);
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    private static MethodType objectObjectIntIntToVoidType() {Class<?>[] A = new Class<?>[]{Object.class, Object.class, int.class, int.class};return MethodType.methodType(void.class, A);}

    /**
     * Slot 13, type (Object)void; called with the delegate from flush.
     */
    private static void flushWriter(Object P) {CallSiteCell CS = CallSiteCell.cells.get(13);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(13, null, u);
                }
            }
            try {
                                ((CallSite)CS.get()).getTarget().invokeExact(P);
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    /**
     * Slot 14, type (Object)void; called with the delegate from close.
     */
    private static void closeDelegate(Object P) {CallSiteCell CS = CallSiteCell.cells.get(14);if (CS == null) {
                try {
                    CS = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
                } catch (LinkageError u) {
                    CS = CallSiteCell.keep(14, null, u);
                }
            }
            try {
                                ((CallSite)CS.get()).getTarget().invokeExact(P);
            } catch (Throwable th) {
                throw CallSiteCell.<RuntimeException>pass(th);
            }
        }

    // Lazily linked call sites, one slot per helper; a linkage failure is kept and rethrown on each use.
    private static final class CallSiteCell {
        /**
         * Fifteen slots, indexes 0 to 14, one per helper above. They are shared by all instances
         * and filled at most once each.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell>(15);

        /**
         * Exactly one of value and error is set by the callers above.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored. Racing threads then read back and use that
         * same cell, so a losing thread's freshly linked site is dropped.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * Throwing the stored error makes a failed link fail the same way on every use.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments[2] must be the MethodType of the site. The result must be a CallSite whose
         * target has exactly that type; anything else ends in an Error.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object R = bootstrap.invokeWithArguments(arguments);
                if (!(R instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) R).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return R;
            } catch (Error e) { throw e; }
              catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Takes the same argument layout as site, but arguments[2] must be a Class, and the
         * bootstrap result is returned as a value.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with a Lookup first, matching the shape of a
                // bootstrap method.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on identity(Class) casts or converts the bootstrap result to that class,
                // so a wrong type fails here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) { throw e; }
              catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * If the cause is already a LinkageError it is returned as it is. Otherwise the exception
         * is mapped to the closest LinkageError subtype, with IncompatibleClassChangeError as the
         * fallback.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) return (LinkageError) reflective.getCause();
            LinkageError mapped = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) mapped = new IllegalAccessError(reflective.getMessage());
            if (reflective instanceof NoSuchMethodException) mapped = new NoSuchMethodError(reflective.getMessage());
            if (reflective instanceof NoSuchFieldException) mapped = new NoSuchFieldError(reflective.getMessage());
            // The cause is the reflective exception's own cause when it has one, else the
            // reflective exception itself.
            mapped.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return mapped;
        }

        /**
         * Because T is erased, the cast is not checked and any Throwable, checked or not, leaves
         * unchanged. The declared RuntimeException return only lets callers write throw in front
         * of the call.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}

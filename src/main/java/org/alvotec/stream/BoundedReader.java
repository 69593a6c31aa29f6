/*
 * Produces a bounded run of characters from a counter rather than from an underlying source: reads
 * and skips advance a position that stops at a fixed limit, and reaching the limit ends the
 * stream. Subclasses supply character values through the nextChar and fillChars hooks. Optional
 * mark and reset let a caller rewind to a saved position within a read-ahead window. The reset
 * error message is assembled through chained StringBuilder calls, each made through a MethodHandle
 * call site that is linked by a static bootstrap and cached in a shared atomic array.
 */
package org.alvotec.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class BoundedReader extends Reader {
    /**
     * Total number of characters the stream yields before it reports end of input.
     */
    private final long limit;
    /**
     * Characters consumed so far; read, skip and the array read clamp it to limit, and reset moves
     * it back to markPosition.
     */
    private long position;
    /**
     * -1 means no mark has been set, which makes reset fail.
     */
    private long markPosition = -1;
    /**
     * Window after markPosition within which reset is still allowed.
     */
    private long readAheadLimit;
    /**
     * Set by handleEnd once the limit is hit, after which read and skip throw; reset clears it
     * again.
     */
    private boolean closed;
    private final boolean throwOnEnd;
    private final boolean markable;

    /**
     * Defaults to a markable stream that returns -1 at the end instead of throwing.
     */
    public BoundedReader(long limit) {
        this(limit, true, false);
    }

    public BoundedReader(long limit, boolean markable, boolean throwOnEnd) {
        this.limit = limit;
        this.markable = markable;
        this.throwOnEnd = throwOnEnd;
    }

    public long getPosition() {
        return position;
    }

    public long getLimit() {
        return limit;
    }

    @Override
    public void close() {
        closed = false;
        position = 0;
        markPosition = -1;
    }

    /**
     * Records the current position as the rewind point; marking again replaces the previous mark
     * and window.
     */
    @Override
    public synchronized void mark(int readAheadLimit) {
        if (!markable)
            throw new UnsupportedOperationException(z$b.P(""));

        markPosition = position;
        this.readAheadLimit = readAheadLimit;
    }

    @Override
    public boolean markSupported() {
        return markable;
    }

    @Override
    public int read() throws IOException {
        if (closed) throw new IOException(z$b.P(""));

        // Equality is enough here because every path that advances position clamps it to limit.
        if (position == limit)
            return handleEnd();

        // Position advances before the hook runs, so a subclass sees the already-counted position.
        position++;
        return nextChar();
    }

    @Override
    public int read(char[] cbuf) throws IOException {
        return read(cbuf, 0, cbuf.length);
    }

    /**
     * Reports at most the characters left before the limit; for example, with limit 25 and
     * position 20, a request for 10 moves position to 30, trims count to 10 - 5 = 5 and clamps
     * position back to 25, so the call returns 5 and the next call reaches the end.
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (closed) throw new IOException(z$b.P(""));

        if (position == limit)
            return handleEnd();

        position += len;
        int count = len;

        if (position > limit) {
            count -= (int) (position - limit);
            position = limit;
        }

        // Only the trimmed count is filled, so cbuf slots past off + count are left as they were.
        fillChars(cbuf, off, count);
        return count;
    }

    /**
     * Rewinds to the mark only while the reader has not moved more than readAheadLimit past it;
     * with a mark at 10 and a window of 4, reset works at position 14 but fails at 15.
     */
    @Override
    public synchronized void reset() throws IOException {
        if (!markable) throw new UnsupportedOperationException(z$b.P(""));

        if (markPosition < 0)
            throw new IOException(z$b.P(""));

        // The message is built innermost first: a new builder gets the prefix, the mark position,
        // a separator, the window and the suffix, then is turned into a String.
        if (position > markPosition + readAheadLimit)
            throw new IOException(asString(appendSuffix(appendReadAheadLimit(appendSeparator(appendMarkPosition(appendPrefix(new StringBuilder(), z$b.P("")), markPosition), z$b.P("")), readAheadLimit), z$b.P(""))));

        position = markPosition;
        // Rewinding also reopens a stream that had reached the limit, so reading can continue from
        // the mark.
        closed = false;
    }

    /**
     * Works like the array read but without filling anything: the skip is trimmed at the limit, so
     * skipping 10 from position 20 with limit 25 returns 5.
     */
    @Override
    public long skip(long n) throws IOException {
        if (closed)
            throw new IOException(z$b.P(""));

        // At the limit the result of handleEnd, -1, is returned as the skip count, unless
        // throwOnEnd makes it throw.
        if (position == limit)
            return handleEnd();

        position += n;
        long skipped = n;

        if (position > limit) {
            skipped -= (position - limit);
            position = limit;
        }

        return skipped;
    }

    /**
     * Hook for subclasses that yields the next character; this default yields 0 for every
     * position.
     */
    protected int nextChar() { return 0; }

    /**
     * Hook for subclasses that fills cbuf[off] to cbuf[off + len - 1]; this default writes
     * nothing.
     */
    protected void fillChars(char[] cbuf, int off, int len) {}

    /**
     * Marks the stream as ended, then either throws EOFException or returns -1, depending on
     * throwOnEnd.
     */
    private int handleEnd() throws EOFException {
        closed = true;
        if (throwOnEnd) throw new EOFException();
        return -1;
    }

    // Bootstrap for the dynamic call sites: the owner class, method name and descriptor
    // of the target are taken from the encoded string, keyed by the first eight name chars.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String fallback) {
        boolean ready = false;
        Object value = null;
        Exception failure = null;

        // Runs only once: ready is set to true before any step can fail, so a caught exception
        // ends the loop and falls through to the BootstrapMethodError.
        while (!ready) {
            try {
                ready = true;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;

                int[] keys = new int[4];
                char[] separator = name.toCharArray();

                // Each key packs two name chars, the odd one in the high 16 bits; names shorter
                // than eight chars fail here with an index exception.
                keys[0] = separator[1] << 16 | separator[0];
                keys[1] = separator[3] << 16 | separator[2];
                keys[2] = separator[5] << 16 | separator[4];
                keys[3] = separator[7] << 16 | separator[6];

                char[] encoded = fallback.toCharArray();

                // Each char is XORed with one of four running mix values; the compound assignment
                // keeps only the low 16 bits of the shifted int.
                for (int i = 0, n = encoded.length; i < n; i++) {
                           // At the start of every group of eight chars the four mix values go
                           // through 48 more rounds, continuing from their previous state, so each
                           // group uses a fresh set of values.
                           if (i % 8 == 0)
                               for (int j = 0; j <= 47; j++) {

                                   mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keys[j % 4] + j);
                                   mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keys[j % 4] + j);
                                   mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keys[j % 4] + j);
                                   mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keys[j % 4] + j);
                               }

                           switch (i % 8) {
                               case 0:
                                   encoded[i] ^= mixA >> 16;
                                   break;
                               case 1:
                                   encoded[i] ^= mixB;
                                   break;
                               case 2:
                                   encoded[i] ^= mixC >> 16;
                                   break;
                               case 3:
                                   encoded[i] ^= mixD;
                                   break;
                               case 4:
                                   encoded[i] ^= mixA >> 16;
                                   break;
                               case 5:
                                   encoded[i] ^= mixB;
                                   break;
                               case 6:
                                   encoded[i] ^= mixC >> 16;
                                   break;
                               case 7:
                                   encoded[i] ^= mixD;
                                   break;
                           }
                       }

                // Decoded layout: char 0 is the kind tag, char 1 the owner class name length L,
                // then the owner name; char L+2 is the method name length M, the name starts at
                // L+3, and the descriptor takes everything from L+M+3 to the end. For example,
                // with L = 3 and M = 4, the owner is chars 2 to 4, the name is chars 6 to 9 and
                // the descriptor starts at char 10.
                Class<?>     owner = Class.forName(new String(encoded, 2, encoded[1]));
                MethodHandle handle;

                // 184 is the JVM invokestatic opcode, so that tag links a static method; every
                // other tag links an instance method, whose receiver becomes the first handle
                // parameter.
                switch (encoded[0]) {
                    case 184:
                        handle = lookup.findStatic(owner,
                                new String(encoded, encoded[1] + 3, encoded[encoded[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(encoded,
                                                encoded[1] + encoded[encoded[1] + 2] + 3,
                                                encoded.length - (encoded[1] + encoded[encoded[1] + 2] + 3)),
                                        BoundedReader.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner,
                                new String(encoded, encoded[1] + 3, encoded[encoded[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(encoded,
                                                encoded[1] + encoded[encoded[1] + 2] + 3,
                                                encoded.length - (encoded[1] + encoded[encoded[1] + 2] + 3)),
                                        BoundedReader.class.getClassLoader()));
                        break;
                }

                // asType adapts the found handle to the call site's declared type so that later
                // invokeExact calls with that exact type succeed.
                return new ConstantCallSite(handle.asType(type));
            } catch (Exception e) {
                failure = e;
            }
        }

        throw new BootstrapMethodError();
    }

    /**
     * Turns the finished builder into a String through the call site cached in slot 0, linking it
     * on first use.
     */
    private static String asString(Object p0) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);

        if (callSiteCell == null)
            try {
                callSiteCell = CallSiteCell.keep(0,
                        CallSiteCell.site(linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                asStringType(),
                                ""),
                        null);
            } catch (LinkageError linkageError) {
                // A linking failure is cached too, so every later call rethrows the same
                // LinkageError from get instead of trying again.
                callSiteCell = CallSiteCell.keep(0, null, linkageError);
            }

        try {
            // invokeExact needs the static call type to be exactly (Object)String, which is why
            // the argument is typed Object and the result is cast.
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            // Rethrows whatever the target threw unchanged, checked exceptions included, without
            // wrapping.
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Supplies the bootstrap method as a handle, cached in slot 1 and shared by every call site in
     * this class.
     */
    private static MethodHandle linkHandle() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
            if (callSiteCell == null)
                try {
                    callSiteCell = CallSiteCell.keep(1,
                                                     MethodHandles.lookup().findStatic(BoundedReader.class, "", bootstrapType()),
                                                     null);
                } catch (ReflectiveOperationException reflectiveOperationException) {
                    // Reflective lookup failures are turned into the matching LinkageError so that
                    // they can be cached like the others.
                    callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
                } catch (LinkageError error) {
                    callSiteCell = CallSiteCell.keep(1, null, error);
                }
            return (MethodHandle) callSiteCell.get();
    }

    /**
     * Matches the bootstrap signature: lookup, name, requested type and encoded string, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[4];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        parameterTypes[3] = String.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType asStringType() {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * The append helpers follow the same pattern as asString, each with its own slot: suffix 2,
     * read-ahead limit 3, separator 4, mark position 5 and prefix 6.
     */
    private static StringBuilder appendSuffix(Object p0, Object p1) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
        if (callSiteCell == null)
            try {
                callSiteCell = CallSiteCell.keep(2,
                        CallSiteCell.site(linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                appendType(),
                                ""),
                        null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(2, null, linkageError);
            }
        try {
            return (StringBuilder) ((CallSite) callSiteCell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType appendType() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, parameterTypes);
    }

    /**
     * The long parameter keeps the value primitive so it can pass through a site typed (Object,
     * long)StringBuilder.
     */
    private static StringBuilder appendReadAheadLimit(Object p0, long p1) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(3);
        if (callSiteCell == null)
            try {
                callSiteCell = CallSiteCell.keep(3,
                        CallSiteCell.site(linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                appendLongType(),
                                ""),
                        null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(3, null, linkageError);
            }
        try {
            return (StringBuilder) ((CallSite) callSiteCell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType appendLongType() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = long.class;
        return MethodType.methodType(StringBuilder.class, parameterTypes);
    }

    private static StringBuilder appendSeparator(Object p0, Object p1) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(4);
        if (callSiteCell == null)
            try {
                callSiteCell = CallSiteCell.keep(4,
                        CallSiteCell.site(linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                appendType(),
                                ""),
                        null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(4, null, linkageError);
            }
        try {
            return (StringBuilder) ((CallSite) callSiteCell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static StringBuilder appendMarkPosition(Object p0, long p1) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(5);
        if (callSiteCell == null)
            try {
                callSiteCell = CallSiteCell.keep(5,
                        CallSiteCell.site(linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                appendLongType(),
                                ""),
                        null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(5, null, linkageError);
            }
        try {
            return (StringBuilder) ((CallSite) callSiteCell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static StringBuilder appendPrefix(Object p0, Object p1) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(6);
        if (callSiteCell == null)
            try {
                callSiteCell = CallSiteCell.keep(6,
                        CallSiteCell.site(linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                appendType(),
                                ""),
                        null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(6, null, linkageError);
            }
        try {
            return (StringBuilder) ((CallSite) callSiteCell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    // Holds each linked call site, or the error met while linking it, by index.
    private static final class CallSiteCell {
        /**
         * One slot per call site; slots 0 to 6 are used by the helpers above.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first cell stored for an index win; a caller that loses a
         * race gets the cell already there, so every caller uses one result.
         */
        static CallSiteCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCell(value, error));
            return cells.get(i);
        }

        /**
         * Rethrows a cached linking error, otherwise returns the linked value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with its arguments and checks that it returned a CallSite whose
         * target type equals the requested type in args[2]; Errors pass through and anything else
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (! ((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then passes
         * its result through an identity handle for the class in args[2], which converts the value
         * to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the later type checks override the
         * earlier ones, defaulting to IncompatibleClassChangeError, with the cause set to the
         * original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException rOE) {
            if (rOE.getCause() instanceof LinkageError) return (LinkageError) rOE.getCause();
            LinkageError error = new IncompatibleClassChangeError(rOE.getMessage());
            if (rOE instanceof IllegalAccessException) error = new IllegalAccessError(rOE.getMessage());
            if (rOE instanceof NoSuchMethodException) error = new NoSuchMethodError(rOE.getMessage());
            if (rOE instanceof NoSuchFieldException) error = new NoSuchFieldError(rOE.getMessage());
            error.initCause(rOE.getCause() == null ? rOE : rOE.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked Throwable escape without being declared; the
         * RuntimeException return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}

package org.a.a.filecheck;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An Iterator over the lines in a <code>Reader</code>.
 * <p>
 * <code>LineIterator</code> holds a reference to an open <code>Reader</code>.
 * When you have finished with the iterator you should close it
 * by calling {@link #close()} or {@link #closeQuietly(LineIterator)}.
 * <p>
 * If an I/O error occurs during {@link #hasNext()}, the iterator is
 * closed and an IllegalStateException is thrown.
 * <p>
 * The reader is wrapped in a <code>BufferedReader</code> unless it already is one.
 */
public class LineIterator implements Iterator {

    /** The reader to read from. */
    private final BufferedReader reader;
    /** The current line. */
    private String pending;
    /** A flag indicating if the iterator has been fully read. */
    private boolean closed = false;

    /**
     * Constructs an iterator of the lines for a <code>Reader</code>.
     * Call {@link #close()} to release the internal resources.
     *
     * @param reader  the <code>Reader</code> to read from, not null
     */
    public LineIterator(final Reader reader)  {
        if (reader == null) {
            throw new IllegalArgumentException(Literals.decode(""));
        }
        if (reader instanceof BufferedReader) {
            this.reader = (BufferedReader) reader;
        } else {
            this.reader = new BufferedReader(reader);
        }
    }

    // Iterator interface
    //--------------------------------------------------------------

    /**
     * Indicates whether the Reader has more lines.
     * If there is an error a RuntimeException will be thrown.
     * If it is thrown, the iterator is closed.
     *
     * @return <code>true</code> if the Reader has more lines
     * @throws IllegalStateException if an IO Exception occurs
     */
    @Override
    public boolean hasNext() {
        if (pending != null) {
            return true;
        } else if (closed) {
            return false;
        } else {
            try {
                String line = null;
                do {
                    line = readLine(reader);
                    if (line == null) {
                        closed = true;
                        return false;
                    }
                } while (!accept(line));
                pending = line;
                return true;
            } catch (final IOException e) {
                close();
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Override to validate/reject the lines returned from the supplied Reader.
     * <p>
     * Only lines that are accepted will be returned by the iterator.
     *
     * @param line  the line to validate
     * @return  true if the line is valid
     */
    protected boolean accept(String line) {
        return true;
    }

    /**
     * Returns the next line in the wrapped <code>Reader</code>.
     *
     * @return the next line from the input
     * @throws NoSuchElementException if there is no more line in the input
     */
    public String nextLine() {
        return consume();
    }

    /**
     * Takes the pending line, reading ahead first if needed.
     *
     * @return the next line from the input
     * @throws NoSuchElementException if there is no more line in the input
     */
    public String consume()  {
        if (!hasNext()) {
            throw new NoSuchElementException(Literals.decode(""));
        }
        final String currentLine = pending;
        pending = null;
        return currentLine;
    }

    /**
     * Closes the underlying {@link Reader}.
     * This method is useful if you only want to process the first few
     * lines of a larger file.
     */
    public void close() {
        closed = true;
        closeReader(reader);
        pending = null;
    }

    /**
     * Unsupported.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public void remove()  {
        throw new UnsupportedOperationException(Literals.decode(""));
    }

    /**
     * Closes a <code>LineIterator</code>; does nothing for null.
     * This is typically used in <code>finally</code> blocks.
     *
     * @param iterator the iterator to close
     */
    public static void closeQuietly(final LineIterator iterator) {
        if (iterator != null) {
            iterator.close();
        }
    }

    @Override
    public Object next() {
        return nextLine();
    }

    /**
     * Bootstrap for the dynamic call sites: decodes owner class, method name and
     * descriptor from {@code encoded} with {@code key} and binds a static or virtual handle.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        boolean attempted = false;
        while (!attempted) {
            MethodHandle bound;
            try {
                attempted = true;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                int[] k = new int[4];
                char[] keyChars = key.toCharArray();
                k[0] = keyChars[1] << 16 | keyChars[0];
                k[1] = keyChars[3] << 16 | keyChars[2];
                k[2] = keyChars[5] << 16 | keyChars[4];
                k[3] = keyChars[7] << 16 | keyChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (k[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (k[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (k[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (k[round % 4] + round);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            data[i] = (char) (s0 >> 16 ^ data[i]);
                            break;
                        case 1:
                            data[i] = (char) (s1 ^ data[i]);
                            break;
                        case 2:
                            data[i] = (char) (s2 >> 16 ^ data[i]);
                            break;
                        case 3:
                            data[i] = (char) (s3 ^ data[i]);
                            break;
                        case 4:
                            data[i] = (char) (s0 >> 16 ^ data[i]);
                            break;
                        case 5:
                            data[i] = (char) (s1 ^ data[i]);
                            break;
                        case 6:
                            data[i] = (char) (s2 >> 16 ^ data[i]);
                            break;
                        case 7:
                            data[i] = (char) (s3 ^ data[i]);
                            break;
                        default:
                            break;
                    }
                }
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
                String descriptor = new String(data, data[1] + data[data[1] + 2] + 3,
                        data.length - (data[1] + data[data[1] + 2] + 3));
                MethodHandle target;
                switch (data[0]) {
                    case '\u00b8':
                        target = lookup.findStatic(owner, methodName,
                                MethodType.fromMethodDescriptorString(descriptor, LineIterator.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(owner, methodName,
                                MethodType.fromMethodDescriptorString(descriptor, LineIterator.class.getClassLoader()));
                        break;
                }
                bound = target.asType(type);
            } catch (Exception ex) {
                continue;
            }
            return new ConstantCallSite(bound);
        }
        throw new BootstrapMethodError();
    }

    private static String readLine(Object stream) throws IOException {
        LinkageCell c = LinkageCell.cells.get(0);
        if (c == null)
            try {
                c = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", readLineType(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(0, null, e);
            }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(stream);
        } catch (Throwable ex) {
            throw LinkageCell.<RuntimeException> pass(ex);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        LinkageCell c = LinkageCell.cells.get(1);
        if (c == null)
            try {
                c = LinkageCell.keep(1, MethodHandles.lookup().findStatic(LineIterator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                c = LinkageCell.keep(1, null, e);
            }
        return (java.lang.invoke.MethodHandle) c.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(Object.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class);
    }

    private static java.lang.invoke.MethodType readLineType() {
        return java.lang.invoke.MethodType.methodType(String.class, Object.class);
    }

    private static void closeReader(Object stream) {
        LinkageCell c = LinkageCell.cells.get(2);
        if (c == null)
            try {
                c = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", closeReaderType(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(2, null, e);
            }
        try {
            ((CallSite) c.get()).getTarget().invokeExact(stream);
        } catch (Throwable ex) {
            throw LinkageCell.<RuntimeException> pass(ex);
        }
    }

    private static java.lang.invoke.MethodType closeReaderType() {
        return java.lang.invoke.MethodType.methodType(void.class, Object.class);
    }

    private static final class LinkageCell {

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(final MethodHandle bootstrap, Object... arguments) {
            try {
                Object newsite = bootstrap.invokeWithArguments(arguments);
                if (!(newsite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) newsite).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return newsite;
            } catch (Error e) {
                throw e;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        static Object constant(final MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError newerr = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                newerr = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                newerr = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                newerr = new NoSuchFieldError(e.getMessage());
            newerr.initCause(e.getCause() == null ? e : e.getCause());
            return newerr;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
            throw (T) thr;
        }
    }
}

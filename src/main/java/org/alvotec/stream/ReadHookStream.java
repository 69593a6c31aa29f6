package org.alvotec.stream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;

/**
 * An input stream that passes every call on to the wrapped stream (commons-io's
 * {@link ProxyInputStream}) and calls {@link #onBytesRead(int)} after each read and
 * {@link #wrap(IOException)} on each failure.
 */
public abstract class ReadHookStream extends ProxyInputStream {

    public ReadHookStream(InputStream in) {
        super(in);
    }

    /**
     * Runs after each read of the wrapped stream, with -1 at end of stream, so subclasses can
     * count bytes.
     */
    @Override
    protected void afterRead(int n) throws IOException {
        onBytesRead(n);
    }

    /**
     * Every failure of the wrapped stream goes through wrap; an override that does not throw
     * swallows it.
     */
    @Override
    protected void handleIOException(IOException e) throws IOException {
        wrap(e);
    }

    /**
     * Called after each read with the number of bytes read, or -1 at the end of the stream.
     */
    protected void onBytesRead(int bytesRead) {
    }

    /**
     * Called with each failure of the wrapped stream; rethrows it.
     */
    protected void wrap(IOException e) throws IOException {
        throw e;
    }
}

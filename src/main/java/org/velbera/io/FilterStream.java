/*
 * Wraps another output stream and sends each write, flush and close to it through lazily linked
 * call sites rather than direct calls. Each public method brackets the forwarded call with
 * overridable hooks and routes IOException to handleError. Each invoke helper links its call site
 * once per class in a shared atomic slot table by calling the bootstrap method. That method
 * derives a keystream from the call name, XORs it over the operation string, and splits the result
 * into a call kind, an owner class, a method name and a descriptor. Link failures are cached in
 * the same slot, so later calls fail the same way.
 */
package org.velbera.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FilterStream extends FilterOutputStream {

    public FilterStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        try {
            // The hooks bracket the forwarded call, so afterWrite runs only when the target write
            // returned normally.
            beforeWrite(1);
            invokeWrite(out, b);
            afterWrite(1);
        } catch (IOException error) {
            // The default handleError rethrows. An override that returns instead swallows the
            // error, and afterWrite is skipped for that write.
            handleError(error);
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        try {
            // A null buffer reports a count of 0 to both hooks, but the null itself is still
            // passed on to the target.
            final int count = buffer == null ? 0 : buffer.length;
            beforeWrite(count);
            invokeWriteBytes(out, buffer);
            afterWrite(count);
        } catch (IOException error) {
            handleError(error);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        try {
            // The length reaches the hooks as given, before any range check by the target, so a
            // negative or oversized value is seen by beforeWrite first.
            beforeWrite(length);
            invokeWriteRange(out, buffer, offset, length);
            afterWrite(length);
        } catch (IOException error) {
            handleError(error);
        }
    }

    @Override
    public void flush() throws IOException {
        // Neither flush nor close calls the write hooks; only the error path is shared with the
        // write methods.
        try {
            invokeFlush(out);
        } catch (IOException error) {
            handleError(error);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            invokeClose(out);
        } catch (IOException error) {
            handleError(error);
        }
    }

    /**
     * Called before each write with the number of bytes about to be written.
     */
    protected void beforeWrite(int length) {
        // hook
    }

    protected void afterWrite(int length) {
        // hook
    }

    /**
     * This is the single error policy for every public method here. Subclasses may log, translate
     * or suppress, and whatever this throws is what callers see.
     */
    protected void handleError(IOException error) throws IOException {
        throw error;
    }

    // Decodes the call target (kind, owner, name, descriptor) from the operation string.
    private static Object bootstrap(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType, String operation) {
        try {
            int p1 = 0;
            int p2 = 0;
            int p3 = 0;
            int p4 = 0;
            // Each int packs two chars of the call name, the odd-indexed char in the high 16 bits.
            // This uses the first eight chars, so a name shorter than that throws inside the try.
            int[] authBuffer = new int[4];
            char[] seedSource = invokedName.toCharArray();
            // For example, chars c0 and c1 give (c1 << 16) | c0, so char order within each pair
            // matters.
            authBuffer[0] = 65536 * seedSource[1] | seedSource[0];
            authBuffer[1] = 65536 * seedSource[3] | seedSource[2];
            authBuffer[2] = 65536 * seedSource[5] | seedSource[4];
            authBuffer[3] = 65536 * seedSource[7] | seedSource[6];
            char[] decoded = operation.toCharArray();
            for (int index = 0, length = decoded.length; index < length; ++index) {
                // The four state words are stirred with 48 rounds before every block of eight
                // chars. They are never reset, so each block depends on all earlier rounds.
                if (index % 8 == 0) {
                    for (int i = 0; i <= 47; ++i) {
                        // Each word takes its partner plus shifted copies of it plus a key word
                        // offset by the round number. i % 4 cycles through all four key ints
                        // twelve times.
                        p1 += p2 + ((p2 << 6) ^ (p2 >> 8)) + (authBuffer[i % 4] + i);
                        p2 += p1 + ((p1 << 6) ^ (p1 >> 8)) + (authBuffer[i % 4] + i);
                        p3 += p4 + ((p4 << 6) ^ (p4 >> 8)) + (authBuffer[i % 4] + i);
                        p4 += p3 + ((p3 << 6) ^ (p3 >> 8)) + (authBuffer[i % 4] + i);
                    }
                }

                // Positions 0 and 4 take the high half of p2, 2 and 6 the high half of p4, and 1,
                // 3, 5 and 7 take p1 or p3. The compound XOR narrows to char, keeping only the low
                // 16 bits.
                switch (index % 8) {
                    case 0: {
                        decoded[index] ^= p2 >> 16;
                        break;
                    }

                    case 1: {
                        decoded[index] ^= p1;
                        break;
                    }

                    case 2: {
                        decoded[index] ^= p4 >> 16;
                        break;
                    }

                    case 3: {
                        decoded[index] ^= p3;
                        break;
                    }

                    case 4: {
                        decoded[index] ^= p2 >> 16;
                        break;
                    }

                    case 5: {
                        decoded[index] ^= p1;
                        break;
                    }

                    case 6: {
                        decoded[index] ^= p4 >> 16;
                        break;
                    }

                    case 7: {
                        decoded[index] ^= p3;
                        break;
                    }
                }

            }

            // Decoded layout: char 0 is the call kind and char 1 the owner name length L, with the
            // owner at index 2. The name length N is at L + 2 and the name at L + 3, and the
            // descriptor fills the rest. With L = 5 and N = 4, the owner is chars 2 to 6, N sits
            // at 7, the name is chars 8 to 11, and the descriptor starts at 12.
            String owner = new String(decoded, 2, decoded[1]);
            Class<?> ownerClass = Class.forName(owner);
            String name = new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]);
            String descriptor = new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3, decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3));
            MethodType method = MethodType.fromMethodDescriptorString(descriptor, FilterStream.class.getClassLoader());
            // Kind 184 resolves a static method; any other value resolves a virtual one. The
            // asType call adapts the target to the invoked type, whose receiver is Object.
            switch (decoded[0]) {
                case 184: {
                    return new ConstantCallSite(lookup.findStatic(ownerClass, name, method).asType(invokedType));
                }

                default: {
                    return new ConstantCallSite(lookup.findVirtual(ownerClass, name, method).asType(invokedType));
                }
            }
        } catch (Exception e) {
            // Any decoding, class loading or lookup failure becomes a BootstrapMethodError without
            // a cause.
            throw new BootstrapMethodError();
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, never replaced once stored.
     */
    private static final class LinkageCell {

        /**
         * Slots: 0 write(int), 1 the bootstrap handle, 2 write(byte[]), 3 ranged write, 4 flush, 5
         * close.
         */
        static final AtomicReferenceArray<LinkageCell> cells =
            new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet lets the first thread to finish linking win. A racing thread discards
            // its own result and gets the stored cell, so all callers share one outcome.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // Rethrowing the cached error makes a failed link fail identically on every later call
            // instead of retrying.
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // arguments[2] is the expected MethodType. A site whose target type differs would
                // make the later invokeExact fail, so the mismatch is reported here at link time.
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error error) {
                // Errors pass through unchanged; checked and runtime exceptions from the bootstrap
                // become BootstrapMethodError with that cause.
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters and start with a Lookup;
                // otherwise linking fails before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // The result runs through an identity handle for the class in arguments[2], so
                // invoke converts it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(java.lang.ReflectiveOperationException cause) {
            // A LinkageError already carried as the cause is returned as is rather than wrapped.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }

            // The later checks overwrite the default, so IllegalAccess, NoSuchMethod and
            // NoSuchField map to their matching errors, and anything else stays
            // IncompatibleClassChangeError.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }

            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The unchecked cast lets a checked Throwable be rethrown unwrapped. The declared return
         * type lets callers write throw pass(...), though it never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    private static void invokeWrite(Object owner, int arg0) throws IOException {
        // Linking happens on first use only. A later call reads the stored cell and skips the
        // bootstrap entirely.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // The site gets this class's lookup, so the target is resolved with this class's
                // access rights.
                cell = LinkageCell.keep(0, LinkageCell.site(FilterStream.bootstrapHandle(), MethodHandles.lookup(), "", writeType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }

        try {
            ((CallSite) cell.get()).getTarget().invokeExact(owner, arg0);
        } catch (Throwable cause) {
            // Whatever the target throws, including IOException, reaches write(int) unchanged, so
            // handleError sees the original exception.
            throw LinkageCell.pass(cause);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The bootstrap handle is itself cached in slot 1 and shared by all five invoke helpers.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(FilterStream.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                // Reflective lookup failures are converted to a LinkageError before caching, so
                // get() can rethrow them unchecked.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // It matches bootstrap's signature: lookup, name, type and operation string, returning
        // Object.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType writeType() {
        // The receiver is typed Object, so the linked target must be adapted to it by asType in
        // bootstrap.
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, int.class});
    }

    private static void invokeWriteBytes(Object owner, byte[] arg0) throws IOException {
        // Same linking pattern as invokeWrite, using slot 2 and the byte-array type.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(FilterStream.bootstrapHandle(), MethodHandles.lookup(), "", writeBytesType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }

        try {
            ((CallSite) cell.get()).getTarget().invokeExact(owner, arg0);
        } catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static MethodType writeBytesType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, byte[].class});
    }

    private static void invokeWriteRange(Object owner, byte[] arg0, int arg1, int arg2) throws IOException {
        // Slot 3. Offset and length go to the target without checks here.
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(FilterStream.bootstrapHandle(), MethodHandles.lookup(), "", writeRangeType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }

        try {
            ((CallSite) cell.get()).getTarget().invokeExact(owner, arg0, arg1, arg2);
        } catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static MethodType writeRangeType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, byte[].class, int.class, int.class});
    }

    private static void invokeFlush(Object owner) throws IOException {
        // Flush and close share objectType but use separate slots, 4 and 5, so each links its own
        // site.
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(FilterStream.bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }

        try {
            ((CallSite) cell.get()).getTarget().invokeExact(owner);
        } catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static MethodType objectType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class});
    }

    private static void invokeClose(Object owner) throws IOException {
        // Slot 5. An exception from the target reaches close() and then handleError like every
        // other forwarded call.
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(FilterStream.bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }

        try {
            ((CallSite) cell.get()).getTarget().invokeExact(owner);
        } catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }
}

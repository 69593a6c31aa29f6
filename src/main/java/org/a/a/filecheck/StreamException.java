/*
 * StreamException wraps an IOException together with a Serializable payload, so callers can tag an
 * I/O failure and later recognise it by payload and unwrap it. The static helpers match a
 * throwable by payload equality and rethrow its IOException. The constructor derives the message
 * from the cause through a lazily linked method-handle call site. That call site and the bootstrap
 * handle that builds it are cached in a small atomic array of LinkageCell slots. A linkage failure
 * is cached in its slot as well, so every later use throws the same error again.
 */
package org.a.a.filecheck;

import java.io.IOException;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An exception that wraps an IOException together with a serializable payload.
 * The message is derived from the wrapped IOException, and {@link #getCause()}
 * returns that IOException.
 */
public class StreamException extends ChainedException {
    /**
     * Tells whether the given throwable is a StreamException carrying a payload
     * equal to the given non-null object.
     */
    public static boolean hasPayload(Throwable x, Object targetIdentity) {
        // A null target never matches, and neither does any throwable that is not a
        // StreamException; otherwise the result is the target's equals applied to the stored
        // payload.
        return targetIdentity != null && x instanceof StreamException && targetIdentity.equals(((StreamException) x).payload);
    }

    /**
     * If the given throwable is a StreamException having a payload equal
     * to the given non-null object, rethrows its wrapped IOException.
     *
     * @param x the throwable to test.
     * @param targetIdentity the payload to match.
     * @throws IOException the wrapped cause if the throwable matches
     */
    public static void rethrowIfPayload(Throwable x, Object targetIdentity) throws IOException {
        // When there is no match this returns normally, so the caller can go on handling the
        // throwable in some other way.
        if (hasPayload(x, targetIdentity))
            throw ((StreamException) x).getIOCause();
    }

    private static final long VERSION_ID = -6994123481142850163L;

    /**
     * The payload of this exception.
     */
    private final Serializable payload;

    /**
     * Create a new exception using a root cause and a payload.
     *
     * @param x the root cause.
     * @param payload of the exception.
     */
    public StreamException(IOException x, Serializable payload) {
        // The message is computed from x by a dynamically linked call before the payload field is
        // assigned; the first construction links and caches that call site.
        super(messageOf(x), x);
        this.payload = payload;
    }

    /**
     * Gets the payload.
     *
     * @return the payload.
     */
    public Serializable getPayload() {
        return payload;
    }

    /**
     * Returns the root cause of this exception.
     *
     * @return the root cause of this error, type-narrowed to IOException.
     */
    public IOException getIOCause() {
        // super.getCause() is called here rather than getCause(), because getCause() is overridden
        // to delegate to this method and would otherwise recurse.
        return (IOException) super.getCause();
    }

    /**
     * Returns the root cause of this exception.
     *
     * @return the root cause of this error.
     */
    @Override
    public Throwable getCause() {
        // Delegating keeps getCause() and getIOCause() returning the same object, typed as
        // IOException on the second.
        return getIOCause();
    }

    /**
     * Bootstrap for the dynamic call sites: decodes owner class, method name and
     * descriptor from {@code encoded} with {@code key} and binds a static or virtual handle.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        boolean attempted = false;
        // The body runs only once: attempted is set first, so a caught exception leaves the loop
        // and ends in the BootstrapMethodError below.
        while (!attempted) {
            MethodHandle bound;
            try {
                attempted = true;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                int[] k = new int[4];
                // The first eight key chars are packed into four ints, with the even-index char in
                // the low 16 bits; a key shorter than eight chars throws, and that is caught.
                char[] keyChars = key.toCharArray();
                k[0] = keyChars[1] << 16 | keyChars[0];
                k[1] = keyChars[3] << 16 | keyChars[2];
                k[2] = keyChars[5] << 16 | keyChars[4];
                k[3] = keyChars[7] << 16 | keyChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        // At the start of each 8-char block, 48 rounds mix the four state words.
                        // The state carries over from block to block, so the keystream depends on
                        // each char's position.
                        for (int round = 0; round <= 47; round++) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (k[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (k[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (k[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (k[round % 4] + round);
                        }
                    }
                    // Each char is XORed with either the high half of s0/s2 or the low 16 bits of
                    // s1/s3; the cast to char keeps only 16 bits.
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
                // The decoded layout is: data[0] is a kind tag, data[1] is the class-name length
                // n, and the name follows from index 2. Next, data[n+2] is the method-name length
                // m and the name starts at n+3, then the descriptor fills the rest. For example,
                // n=5 and m=3 put the method name at 8..10 and the descriptor from 11.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
                String descriptor = new String(data, data[1] + data[data[1] + 2] + 3,
                        data.length - (data[1] + data[data[1] + 2] + 3));
                MethodHandle target;
                switch (data[0]) {
                    case '\u00b8':
                        target = lookup.findStatic(owner, methodName,
                                MethodType.fromMethodDescriptorString(descriptor, StreamException.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(owner, methodName,
                                MethodType.fromMethodDescriptorString(descriptor, StreamException.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the requested call-site type, such as
                // (Object)String; an incompatible type throws, and that is caught above.
                bound = target.asType(type);
            } catch (Exception ex) {
                continue;
            }
            // A ConstantCallSite fixes the target, so linking happens once for each cached site.
            return new ConstantCallSite(bound);
        }
        throw new BootstrapMethodError();
    }

    private static String messageOf(Object stream) {
        LinkageCell c = LinkageCell.cells.get(0);
        // Linking is lazy. Concurrent first callers may each build a site, but keep stores only
        // the first, so all of them invoke the same one.
        if (c == null)
            try {
                c = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType(), ""), null);
            } catch (LinkageError e) {
                // The failure is cached, so every later call rethrows this same error through
                // get() instead of trying to link again.
                c = LinkageCell.keep(0, null, e);
            }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(stream);
        } catch (Throwable ex) {
            // pass rethrows whatever the target threw unchanged, including checked exceptions,
            // without wrapping it.
            throw LinkageCell.<RuntimeException> pass(ex);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        LinkageCell c = LinkageCell.cells.get(1);
        if (c == null)
            try {
                // Resolves this class's own four-argument static bootstrap; a reflective failure
                // is turned into the matching LinkageError by failure().
                c = LinkageCell.keep(1, MethodHandles.lookup().findStatic(StreamException.class, "", bootstrapType()), null);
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

    private static java.lang.invoke.MethodType messageType() {
        return java.lang.invoke.MethodType.methodType(String.class, Object.class);
    }

    private static final class LinkageCell {

        /**
         * Slot 0 holds the message call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // The first stored cell wins. Reading the slot back returns that winner, which may
            // have been stored by another thread.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cell holds either a value or an error; an error cell throws on every access.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(final MethodHandle bootstrap, Object... arguments) {
            try {
                Object newsite = bootstrap.invokeWithArguments(arguments);
                if (!(newsite instanceof CallSite))
                    throw new ClassCastException();
                // arguments[2] is the requested MethodType. The target must match it exactly
                // because callers use invokeExact.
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
            // A LinkageError cause is reused directly; otherwise each reflective exception type
            // maps to its LinkageError counterpart, with IncompatibleClassChangeError as the
            // default, and the original cause is attached.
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
            // T is erased, so the cast is unchecked and any throwable escapes undeclared; the
            // RuntimeException return type lets callers write throw pass(ex).
            throw (T) thr;
        }
    }
}

/*
 * Handles a mouse click by building a URL from a decoded string and passing it to a method that is
 * resolved at runtime, and routes a MalformedURLException to a second runtime-resolved method.
 * Each of the two call sites is linked lazily. On its first use it fetches a handle to the static
 * bootstrap method and invokes it through CallSiteLinkage.site. The bootstrap decodes a class
 * name, a member name and a descriptor, and the resulting ConstantCallSite is cached in
 * CallSiteLinkage.cells. Cell 0 holds the site for browse, cell 1 the bootstrap handle and cell 2
 * the site for reportError. A linking error is cached in the same way and rethrown on every later
 * call.
 */
package com.galletec.nxt.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * MouseAdapter that opens a URL when clicked.
 */
class LinkClickListener extends MouseAdapter {

    final AboutPanel2 owner;

    LinkClickListener(AboutPanel2 owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        try {
            // The URL text comes from StringDecoder.decode. If that text is not a valid URL, the
            // exception goes to reportError instead of leaving mouseClicked.
            browse(new URL(StringDecoder.decode("")));
        }
        catch (MalformedURLException ex) {
            reportError(ex);
        }
    }

    /**
     * Resolves the bootstrap method once and caches the handle in cell 1, looking it up by name
     * with the signature from bootstrapType. A ReflectiveOperationException is turned into the
     * matching LinkageError by failure, and that error is cached, so later calls rethrow it
     * without repeating the lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LinkClickListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get throws the cached LinkageError when linking failed, so callers never receive a null
        // handle.
        return (MethodHandle) linked.get();
    }

    /**
     * Invokes the target linked in cell 0 with the URL. site has already checked that the target's
     * type is exactly (Object)void, which invokeExact needs. That is why the parameter is declared
     * as Object and not URL.
     */
    private static void browse(Object url) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(url);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Decodes the target class, name and descriptor from the encoded string.
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        int unusedCount = 0;
        Object unusedValue = null;
        // state becomes 2 as soon as the try starts, so the loop body runs only once. Success
        // returns a call site, and any exception leaves the loop through continue and ends in
        // BootstrapMethodError.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                MethodHandle target;
                int t1 = 0;
                int t2 = 0;
                int t3 = 0;
                int t4 = 0;
                int[] states = new int[4];
                char[] chars = key.toCharArray();
                // The first eight chars of key are packed in pairs into four ints, with the
                // even-indexed char in the low half. For example, chars 0x0041 and 0x0042 give
                // 0x00420041. A key shorter than eight chars throws here and ends in
                // BootstrapMethodError.
                states[0] = chars[1] << 16 | (int) chars[0];
                states[1] = chars[3] << 16 | (int) chars[2];
                states[2] = chars[5] << 16 | (int) chars[4];
                states[3] = chars[7] << 16 | (int) chars[6];
                chars = encoded.toCharArray();
                for (int i = 0; i < chars.length; ++i) {
                    // Before each block of eight chars, the four words are stirred through 48
                    // rounds. Each round adds a neighbour word, a shifted-and-xored copy of it,
                    // and key word j%4 plus j. The words carry over from block to block, so each
                    // char's mask depends on every earlier block.
                    if (i % 8 == 0) {
                        for (int j = 0; 47 >= j; ++j) {
                            int t = t1;
                            t += t2 + (t2 << 6 ^ t2 >> 8) + (states[j % 4] + j);
                            t1 = t;
                            t = t2;
                            t += t1 + (t1 << 6 ^ t1 >> 8) + (states[j % 4] + j);
                            t2 = t;
                            t = t3;
                            t += t4 + (t4 << 6 ^ t4 >> 8) + (states[j % 4] + j);
                            t3 = t;
                            t = t4;
                            t += t3 + (t3 << 6 ^ t3 >> 8) + (states[j % 4] + j);
                            t4 = t;
                        }
                    }

                    // The compound xor keeps only the low 16 bits of each mask. Positions 0 and 4
                    // take the high half of t2, 1 and 5 the low half of t1, 2 and 6 the high half
                    // of t4, and 3 and 7 the low half of t3.
                    switch (i % 8) {
                        case 0:
                            chars[i] ^= t2 >> 16;
                            break;
                        case 1:
                            chars[i] ^= t1;
                            break;
                        case 2:
                            chars[i] ^= t4 >> 16;
                            break;
                        case 3:
                            chars[i] ^= t3;
                            break;
                        case 4:
                            chars[i] ^= t2 >> 16;
                            break;
                        case 5:
                            chars[i] ^= t1;
                            break;
                        case 6:
                            chars[i] ^= t4 >> 16;
                            break;
                        case 7:
                            chars[i] ^= t3;
                            break;
                    }
                }

                // The decoded chars are laid out as follows: char 0 is a selector, char 1 is the
                // class-name length n and chars 2 to n+1 are the class name. Char n+2 is the
                // member-name length m, the name starts at n+3, and everything from n+m+3 on is
                // the descriptor. For example, n=5 and m=3 put the name at 8 to 10 and the
                // descriptor from 11.
                Class<?> targetClass = Class.forName(new String(chars, 2, (int) chars[1]));
                // Selector 184 looks up a static method. Any other value looks up a virtual
                // method, whose receiver becomes the handle's first parameter.
                switch ((int) chars[0]) {
                    case 184:
                        target = lookup.findStatic(
                                targetClass,
                                new String(chars, (int) chars[1] + 3, (int) chars[(int) chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, (int) chars[1] + (int) chars[(int) chars[1] + 2] + 3, chars.length - ((int) chars[1] + (int) chars[(int) chars[1] + 2] + 3)), LinkClickListener.class.getClassLoader())
                        );
                        break;
                    default:
                        target = lookup.findVirtual(
                                targetClass,
                                new String(chars, (int) chars[1] + 3, (int) chars[(int) chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, (int) chars[1] + (int) chars[(int) chars[1] + 2] + 3, chars.length - ((int) chars[1] + (int) chars[(int) chars[1] + 2] + 3)), LinkClickListener.class.getClassLoader())
                        );
                }

                // asType adapts the found handle to the call-site type, for example casting the
                // Object argument to the receiver class. A type that cannot be adapted throws and
                // is caught below.
                handle = target.asType(type);
            }
            catch (Exception e) {
                failure = e;
                continue;
            }

            // A ConstantCallSite never changes its target, so caching it once per cell is enough.
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * This signature must match bootstrap's parameters and return type exactly, or the findStatic
     * in bootstrapHandle fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType voidObjectType() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * Follows the same lazy pattern as browse but uses cell 2 and passes the caught exception as
     * the single Object argument.
     */
    private static void reportError(Object ex) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(ex);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds the outcome of linking one cell: a linked value, or the LinkageError that linking
     * raised.
     */
    private static final class CallSiteLinkage {

        /**
         * Three slots, indexed 0 to 2 as listed in the opening comment.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object                                       value;
        final LinkageError                                 error;

        CallSiteLinkage(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error)
        {
            // compareAndSet stores only the first result for a cell. Reading the cell back gives
            // every racing thread that same result, even if its own attempt lost.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type, encoded) and accepts the result only if it
         * is a CallSite whose target type equals args[2], the requested type. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle handle, final Object... args)
        {
            try {
                final Object r = handle.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) r).getTarget().type().equals(args[2]))) throw new WrongMethodTypeException();
                return r;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle handle, final Object... args)
        {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise an IllegalAccess, NoSuchMethod or
         * NoSuchField exception becomes the matching Error, and any other exception becomes an
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException e)
        {
            if (e.getCause() != null && e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) e2 = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) e2 = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) e2 = new NoSuchFieldError(e.getMessage());
            e2.initCause(e.getCause() != null ? e.getCause() : e);
            return e2;
        }

        /**
         * Because of generic erasure, the cast to T is unchecked, so x is thrown as is. The
         * declared return type lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable x) throws T
        {
            throw (T) x;
        }
    }
}

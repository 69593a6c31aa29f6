/*
 * Paints a background behind one wrapped Swing component: the container is non-opaque, and each
 * paint fills its whole area with a color read from the child. Each call the constructor and
 * paintComponent make on the child or on the Graphics object goes through a static helper. On
 * first use, that helper runs the private bootstrap method, which resolves a member reference from
 * an encoded string, and caches the resulting call site in one slot of a shared five-slot array.
 * Slot 1 holds the bootstrap handle that slots 0, 2, 3 and 4 need before they can link. A failed
 * link is cached too and rethrown on each later call.
 */
package com.galletec.nxt.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JComponent;

public class AlphaContainer extends JComponent {
    /**
     * The wrapped child; its background color is read again on each paint.
     */
    private JComponent content;

    public AlphaContainer(JComponent content) {
        this.content = content;
        // BorderLayout lets the single child fill the container's area.
        this.setLayout(new BorderLayout());
        // Non-opaque, so Swing paints what lies behind first and the fill in paintComponent draws
        // over it.
        this.setOpaque(false);
        // Invokes the call site in slot 0 with the child and false; which member runs is fixed by
        // that slot's encoded reference.
        applyFlag(content, false);

        // No constraint is given, so BorderLayout places the child in its center.
        this.add(content);
    }

    @Override
    public void paintComponent(Graphics g) {
        useColor(g, getBackgroundColor(this.content));

        // Fills from the origin to the current size; super.paintComponent is not called, so this
        // fill is all this method draws.
        fillRect(g, 0, 0, this.getWidth(), this.getHeight());
    }

    // Decodes the member reference in 'encoded' with a key taken from 'key' and binds it to a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        int counter = 0;
        Object result = null;
        int state = 0;
        Exception lastError = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                // Setting state before any work means a caught exception's continue re-tests the
                // loop and leaves it, so the body runs at most once.
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] seed = new int[4];
                char[] keyChars = key.toCharArray();
                // Each seed word packs two key chars, the odd-indexed one in the high 16 bits,
                // e.g. 0x62 and 0x61 give 0x00620061; a key shorter than eight chars throws, which
                // is caught below.
                seed[0] = keyChars[1] << 16 | keyChars[0];
                seed[1] = keyChars[3] << 16 | keyChars[2];
                seed[2] = keyChars[5] << 16 | keyChars[4];
                seed[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // Every eight chars the four accumulators are stirred 48 more rounds, and they
                    // carry over between blocks, so each block's keystream depends on all earlier
                    // rounds.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // round % 4 cycles through the seed words and adding round makes each
                            // pass differ; int overflow wraps silently.
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (seed[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (seed[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (seed[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // Even positions XOR with the upper 16 bits of h0 or h2, odd positions with
                    // the low 16 bits of h1 or h3 via the char cast; XOR is its own inverse.
                    switch (index % 8) {
                        case 0 -> chars[index] = (char) (h0 >> 16 ^ chars[index]);
                        case 1 -> chars[index] = (char) (h1 ^ chars[index]);
                        case 2 -> chars[index] = (char) (h2 >> 16 ^ chars[index]);
                        case 3 -> chars[index] = (char) (h3 ^ chars[index]);
                        case 4 -> chars[index] = (char) (h0 >> 16 ^ chars[index]);
                        case 5 -> chars[index] = (char) (h1 ^ chars[index]);
                        case 6 -> chars[index] = (char) (h2 >> 16 ^ chars[index]);
                        case 7 -> chars[index] = (char) (h3 ^ chars[index]);
                        default -> {
                        }
                    }
                }
                // Decoded layout: chars[1] is the owner name length n at 2..n+1, chars[n+2] the
                // member name length m at n+3..n+m+2, and the rest a method descriptor; with n=3,
                // m=2 the descriptor starts at index 8.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle resolved;
                // One kind char selects a static lookup; any other value selects a virtual one,
                // whose handle takes the receiver first.
                switch (chars[0]) {
                    case '\u00b8' -> resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), AlphaContainer.class.getClassLoader()));
                    default -> resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), AlphaContainer.class.getClassLoader()));
                }
                // asType adapts the handle to the call site's declared type, such as an Object
                // receiver cast to the owner, and throws WrongMethodTypeException when no
                // conversion exists.
                handle = resolved.asType(type);
            } catch (Exception caught) {
                lastError = caught;
                continue;
            }
            // A ConstantCallSite keeps its first target, so each slot is resolved once.
            return new ConstantCallSite(handle);
        }
        Exception failure = lastError;
        throw new BootstrapMethodError();
    }

    private static void applyFlag(Object target, boolean flag) {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                // link runs bootstrap and checks its result; store keeps whichever cell landed
                // first, so racing first calls share one cell.
                linked = LinkCell.store(0,
                        LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", flagType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // The error is cached, so later calls rethrow it without trying to link again.
                linked = LinkCell.store(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, flag);
        } catch (Throwable thrown) {
            // pass rethrows the Throwable unchanged, checked ones included; the throw keyword only
            // satisfies the compiler.
            throw LinkCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                // The lookup type must match the four parameters and Object result that bootstrap
                // declares.
                linked = LinkCell.store(1, MethodHandles.lookup().findStatic(AlphaContainer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError before
                // caching it.
                linked = LinkCell.store(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must equal the (Object, boolean)void shape of the invokeExact call in applyFlag, since link
     * compares the call site type against it and invokeExact needs an exact match.
     */
    private static MethodType flagType() {
        Class<?>[] parameters = {Object.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void useColor(Object graphics, Object color) {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.store(2,
                        LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", colorType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.store(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(graphics, color);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static MethodType colorType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Color getBackgroundColor(Object component) {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.store(3,
                        LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", getColorType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.store(3, null, error);
            }
        }
        try {
            // The cast to Color gives invokeExact a Color return type, which must match
            // getColorType.
            return (Color) ((CallSite) linked.get()).getTarget().invokeExact(component);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static MethodType getColorType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Color.class, parameters);
    }

    private static void fillRect(Object graphics, int x, int y, int width, int height) {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.store(4,
                        LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", rectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.store(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(graphics, x, y, width, height);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static MethodType rectType() {
        Class<?>[] parameters = {Object.class, int.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link; get returns the first
     * or throws the second.
     */
    private static final class LinkCell {
        final Object value;
        final LinkageError error;

        /**
         * Indexes 0 to 4 are the fixed slot numbers used by the helpers above.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(5);

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell store(int index, Object value, LinkageError error) {
            // compareAndSet from null lets only the first writer win; a losing cell is dropped and
            // the winner is returned.
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return value;
        }

        /**
         * info is lookup, name, type and the encoded string, so info[2] is the type the call site
         * target must have.
         */
        static Object link(MethodHandle bsm, Object... info) {
            try {
                Object callSite = bsm.invokeWithArguments(info);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... info) {
            try {
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) info[2]).invoke(bsm.invokeWithArguments(info));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise each reflective exception maps to its
         * Error counterpart, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) e = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) e = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) e = new NoSuchFieldError(ex.getMessage());
            // The new error's cause is the underlying cause, or the exception itself when it has
            // none.
            e.initCause(ex.getCause() == null ? ex : ex.getCause());
            return e;
        }

        /**
         * The cast to T is erased, so the throw rethrows t unchanged at runtime and the method
         * never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

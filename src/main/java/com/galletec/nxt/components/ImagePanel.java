/*
 * Draws the panel's image centered, replacing it with rescaled copies when its measured width or
 * height exceeds the panel's. Each call made in paintComponent goes through a private static
 * helper. On first use the helper links a call site through bootstrapHandle and
 * CallSiteLinker.site and stores the site, or the LinkageError, in its own slot of a shared
 * 14-slot array; later it invokes that site's target with an exact method type. bootstrap builds a
 * site by decoding a class name, method name and descriptor from its info argument, keyed by its
 * name argument, and resolving that method. A failed link is stored too, so the same failure
 * repeats on every later call through that helper.
 */
package com.galletec.nxt.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JPanel;

public class ImagePanel extends JPanel {

    /**
     * Set by the constructor and not replaced; paintComponent rescales a local copy, so the stored
     * image keeps its original size across repaints.
     */
    private BufferedImage image;

    public ImagePanel(BufferedImage img) {
        image = img;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)asGraphics(g);

        setRenderingHint(g2, RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        BufferedImage image = this.image;
        // The height is read before any rescaling and read again after a width rescale, since
        // scaling to the panel width can change it; the height check then uses the current value.
        int imageHeight = getImageHeight(image, null);
        if (getImageWidth(image, null) > getWidth()) {
            // Width is checked first and the height check runs on its result, so an image too
            // large in both directions is rescaled twice, the second time from the already
            // rescaled copy.
            image = toBufferedImage(scaleToWidth(image, getWidth(), -1, 1));

            imageHeight = getImageHeight2(image, null);
        }
        if (imageHeight > getHeight()) {
            image = toBufferedImage2(scaleToHeight(image, -1, getHeight(), 1));
        }

        // Centering splits the spare space evenly: a panel width of 400 and an image width of 300
        // give x = 50. Integer division drops any half pixel, and negative spare space gives a
        // negative offset.
        int x = (getWidth() - getImageWidth2(image, null)) / 2;
        int y = (getHeight() - getImageHeight3(image, null)) / 2;

        drawImage(g2, image, x, y, null);

        dispose(g2);
    }

    // Decodes the target class, method name and descriptor from the info string, keyed by the name.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String info) {
        MethodHandle mh;
        try {
            // The four state words start at zero on every call and carry over between blocks, so
            // the keystream depends only on name and on a char's position in info.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;

            int[] encKey = new int[4];
            char[] keyChars = name.toCharArray();
            // Packs the first eight chars of name into four ints, with the odd-position char in
            // the high half: chars 'a' and 'b' give ('b' << 16) | 'a'. A name shorter than eight
            // chars throws here and ends in BootstrapMethodError.
            encKey[0] = keyChars[1] << 16 | keyChars[0];
            encKey[1] = keyChars[3] << 16 | keyChars[2];
            encKey[2] = keyChars[5] << 16 | keyChars[4];
            encKey[3] = keyChars[7] << 16 | keyChars[6];

            char[] encChars = info.toCharArray();

            for (int i = 0, len = encChars.length; i < len; i++) {
                if (i % 8 == 0) {

                    // Before each eight-char block, 48 mixing steps run over both state pairs,
                    // cycling through the key words with j added; each step feeds shifted copies
                    // of one state word into its partner.
                    for (int j = 0; j <= 47; j++) {
                        state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (encKey[j % 4] + j);
                        state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (encKey[j % 4] + j);
                        state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (encKey[j % 4] + j);
                        state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (encKey[j % 4] + j);
                    }
                }

                // Positions 0 and 4 use the high half of state0, and 2 and 6 the high half of
                // state2. Odd positions use the low 16 bits of state1 and state3, and the cast to
                // char keeps only 16 bits.
                switch (i % 8) {
                    case 0:
                        encChars[i] = (char) ((state0 >> 16) ^ encChars[i]);
                        break;
                    case 1:
                        encChars[i] = (char) (state1 ^ encChars[i]);
                        break;
                    case 2:
                        encChars[i] = (char) ((state2 >> 16) ^ encChars[i]);
                        break;
                    case 3:
                        encChars[i] = (char) (state3 ^ encChars[i]);
                        break;
                    case 4:
                        encChars[i] = (char) ((state0 >> 16) ^ encChars[i]);
                        break;
                    case 5:
                        encChars[i] = (char) (state1 ^ encChars[i]);
                        break;
                    case 6:
                        encChars[i] = (char) ((state2 >> 16) ^ encChars[i]);
                        break;
                    case 7:
                        encChars[i] = (char) (state3 ^ encChars[i]);
                        break;
                    default:
                        break;
                }
            }

            MethodHandle mHandle = null;
            // The decoded text is laid out as follows: char 0 selects the lookup kind, char 1 is
            // the class name length n, chars 2 to n + 1 are the class name, and char n + 2 is the
            // method name length m. The m chars of the method name follow, then the descriptor
            // from n + m + 3 to the end. With n = 3 and m = 2, the name is at chars 6 and 7 and
            // the descriptor starts at 8.
            switch (encChars[0]) {
                // A char value of 184 resolves a static method; any other value resolves a virtual
                // method on the named class. Both lookups go through the caller's Lookup, so its
                // access rules apply, and the descriptor is parsed with this class's loader.
                case (char) 184:
                    mHandle = caller.findStatic(Class.forName(new String(encChars, 2, encChars[1])),
                            new String(encChars, encChars[1] + 3, encChars[encChars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(encChars,
                                    encChars[1] + encChars[encChars[1] + 2] + 3, encChars.length - (encChars[1] + encChars[encChars[1] + 2] + 3)),
                                    ImagePanel.class.getClassLoader()));
                    break;
                default:
                    mHandle = caller.findVirtual(Class.forName(new String(encChars, 2, encChars[1])),
                            new String(encChars, encChars[1] + 3, encChars[encChars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(encChars,
                                    encChars[1] + encChars[encChars[1] + 2] + 3, encChars.length - (encChars[1] + encChars[encChars[1] + 2] + 3)),
                                    ImagePanel.class.getClassLoader()));
            }

            // asType adapts the handle to the call site's type, so a static target, or a virtual
            // one whose receiver comes first, fits a signature declared with Object parameters; if
            // no conversion exists, the call fails.
            mh = mHandle.asType(type);
        } catch (Exception e) {
            // Every Exception, from a short name to a missing class or method, becomes a
            // BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target, so the linked method never changes after linking.
        return new ConstantCallSite(mh);
    }

    // Holds the linked value or the linkage error of one call-site cell.
    private static final class CallSiteLinker {

        /**
         * One slot for each call-site helper: 0 for asGraphics, 1 for bootstrapHandle, and 2 to 13
         * for the other helpers in the order they appear in paintComponent. A slot stays null
         * until linked and is never cleared.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(14);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, and the slot is read again afterwards.
         * When two threads link at once, both return whichever result was stored first, and the
         * other result is dropped.
         */
        static CallSiteLinker keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteLinker(value, error));
            return cells.get(idx);
        }

        /**
         * A stored error is thrown again on every call, so a failed link fails the same way each
         * time without retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle with args (lookup, name, method type, info) and accepts the
         * result only if it is a CallSite whose target type equals args[2]; that equality is what
         * lets callers use invokeExact. Errors pass through, and any other throwable becomes a
         * BootstrapMethodError with it as the cause.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle for the class in args[2], which casts it to
         * that class. Errors are handled as in site.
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
         * Turns a reflective lookup failure into the matching LinkageError. A LinkageError cause
         * is returned as it is; otherwise IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and any other type to IncompatibleClassChangeError. The new error's cause is the
         * original's cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError replacement = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(cause.getMessage());
            }
            replacement.initCause(cause.getCause() == null ? cause : cause.getCause());
            return replacement;
        }

        /**
         * Rethrows t unchanged, checked or not, through an erased cast; callers write throw
         * pass(t) so the compiler treats the path as ending.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Looks up, once, a static method of ImagePanel with the bootstrapType signature and caches it
     * in slot 1. A ReflectiveOperationException is converted through failure and a LinkageError is
     * stored directly, so later calls throw the same error again.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ImagePanel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Matches bootstrap's parameters (Lookup, name, call-site MethodType, info) and its Object
     * result.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType asGraphicsType() {
        return MethodType.methodType(Graphics.class, Object.class);
    }

    /**
     * The pattern every helper below repeats: read the slot, link and store on first use, then
     * call the site's target with invokeExact. invokeExact needs the exact MethodType given to
     * site, here one Object in and Graphics out. Throwables from the target leave unchanged
     * through pass.
     */
    private static Graphics asGraphics(Object g) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", asGraphicsType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            return (Graphics) ((CallSite) linker.get()).getTarget().invokeExact(g);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType setRenderingHintType() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
    }

    /**
     * Uses the same linking pattern with slot 2 and a void signature taking three Objects; key and
     * value are passed on untouched.
     */
    private static void setRenderingHint(Object g, Object key, Object value) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", setRenderingHintType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(g, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Five helpers share this type (slots 3, 4, 7, 10 and 11), but each slot links its own site,
     * so the same type can resolve to different targets.
     */
    private static MethodType sizeType() {
        return MethodType.methodType(int.class, Object.class, Object.class);
    }

    private static int getImageHeight(Object image, Object observer) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(image, observer);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static int getImageWidth(Object image, Object observer) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(image, observer);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Shared by slots 5 and 8; the target must return BufferedImage exactly, since invokeExact
     * converts nothing.
     */
    private static MethodType toBufferedImageType() {
        return MethodType.methodType(BufferedImage.class, Object.class);
    }

    private static BufferedImage toBufferedImage(Object image) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toBufferedImageType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            return (BufferedImage) ((CallSite) linker.get()).getTarget().invokeExact(image);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType scaleType() {
        return MethodType.methodType(Image.class, Object.class, int.class, int.class, int.class);
    }

    /**
     * paintComponent passes the panel width, -1 and 1; the three ints go to the linked target
     * unchanged.
     */
    private static Image scaleToWidth(Object image, int destWidth, int destHeight, int hints) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", scaleType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(6, null, e);
            }
        }
        try {
            return (Image) ((CallSite) linker.get()).getTarget().invokeExact(image, destWidth, destHeight, hints);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static int getImageHeight2(Object image, Object observer) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(7, null, e);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(image, observer);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static BufferedImage toBufferedImage2(Object image) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toBufferedImageType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(8, null, e);
            }
        }
        try {
            return (BufferedImage) ((CallSite) linker.get()).getTarget().invokeExact(image);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Called with -1, the panel height and 1, which swaps the first two ints compared with
     * scaleToWidth's call.
     */
    private static Image scaleToHeight(Object image, int destWidth, int destHeight, int hints) {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", scaleType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(9, null, e);
            }
        }
        try {
            return (Image) ((CallSite) linker.get()).getTarget().invokeExact(image, destWidth, destHeight, hints);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static int getImageWidth2(Object image, Object observer) {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(10, null, e);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(image, observer);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static int getImageHeight3(Object image, Object observer) {
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(11, null, e);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(image, observer);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Parameters in call order: graphics object, image, x, y and an observer that paintComponent
     * passes as null; paintComponent ignores the boolean result.
     */
    private static MethodType drawImageType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class, int.class, int.class, Object.class);
    }

    private static boolean drawImage(Object g, Object image, int x, int y, Object observer) {
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", drawImageType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(12, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(g, image, x, y, observer);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType disposeType() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * Slot 13, with a void signature taking one Object; paintComponent calls it last, after
     * drawing.
     */
    private static void dispose(Object g) {
        CallSiteLinker linker = CallSiteLinker.cells.get(13);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", disposeType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(13, null, e);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(g);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
}

/*
 * Paints a Swing button with three custom looks: greyed when disabled, a dark fill on rollover or
 * when selected, and two bottom rule lines otherwise, with centred white text on top. Every call
 * into AWT, logging or the font source goes through a private static helper. Each helper reaches
 * its target through a call site kept in one slot of the shared 26-slot CallSiteLinker.cells
 * array. On first use the helper links that slot by invoking bootstrap, whose handle is itself
 * cached in slot 1. Later calls reuse the stored site, or rethrow the error stored when linking
 * failed.
 */
package com.galletec.nxt.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

import javax.swing.ButtonModel;
import javax.swing.JButton;

public class RightButton extends JButton {

    /**
     * Flag set only through setSelected below and read by paintComponent to pick the highlighted
     * look; it is kept apart from the ButtonModel's own selected state.
     */
    private boolean selected = false;

    /**
     * Built during class initialisation: getName runs first (slot 2), then getLogger (slot 0), and
     * both link slot 1 on the way, so a linking failure here surfaces when the class is first
     * initialised.
     */
    private static final Logger log =
            getLogger(getName(RightButton.class));

    public RightButton() {
        super();
        // Rollover must be on for the model to report isRollover, which paintComponent uses to
        // switch to the dark fill.
        this.setRolloverEnabled(true);
        // Non-opaque so Swing does not paint a background behind the custom drawing; with a null
        // border only paintComponent decides what is drawn.
        this.setOpaque(false);
        this.setBorder(null);
        this.repaint();
    }

    /**
     * Draws the background for the current state, then the label, then hands the graphics object
     * to dispose. The font and text steps are the only ones whose checked exceptions are caught;
     * any other failure propagates out of painting.
     */
    @Override
    public void paintComponent(Graphics g) {

        ButtonModel buttonModel = getModel();
        // The helper returns Graphics, so the cast to Graphics2D is needed before the rendering
        // hints and later calls can use it.
        final Graphics2D graphics2D = (Graphics2D) toGraphics(g);
        setAntialiasing(graphics2D, RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        setTextAntialiasing(graphics2D, RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The disabled check comes first, so a disabled button keeps the grey fill even while
        // hovered or selected.
        if (!isEnabled()) {
            setPaintColor(graphics2D, new Color(179, 176, 182));
            fillRect(graphics2D, 0, 0, getWidth(), getHeight());
        } else if (buttonModel.isRollover() || selected) {
            // Reached when the pointer is over the button or the selected flag is true; the
            // rectangle spans the whole component from the origin.
            setFillColor(graphics2D, new Color(43, 31, 25));
            fillBackground(graphics2D, 0, 0, getWidth(), getHeight());
        } else {
            // Normal state fills nothing; it draws only two horizontal lines across the full width
            // on the bottom two pixel rows.
            setLineColor(graphics2D, new Color(55, 55, 55));
            // y is height - 1, the last row; for a height of 30 the line lies on row 29, and the
            // next line lies on row 28.
            drawLine(graphics2D, 0, getHeight() - 1, getWidth(), getHeight() - 1);
            setLowerLineColor(graphics2D, new Color(57, 57, 57));
            drawLowerLine(graphics2D, 0, getHeight() - 2, getWidth(), getHeight() - 2);
        }

        try {
            // Java rejects a catch clause for a checked exception the try body cannot throw; these
            // never-taken throws make both catch types legal.
            if (false) {
                throw (FontFormatException) null;
            }
            if (false) {
                throw (IOException) null;
            }
            // The font comes from a value supplied by another class and the boxed number 18; those
            // two arguments are the only input to this step.
            Font f = createFont(
                    ImagePanel$MenuButton.decryptString(""),
                    boxFloat(18));
            setFont(graphics2D, f);
            setTextColor(graphics2D, new Color(255, 255, 255));

            // The string's bounds are measured with font metrics taken from the same graphics
            // object the text is drawn on, and the width is truncated to an int.
            int textWidth = (int) widthOf(getStringBounds(getFontMetrics(graphics2D),
                    getText(), graphics2D));

            // Centres the text horizontally with a 2-pixel shift to the right: for width 120 and
            // textWidth 40, 60 - 20 + 2 gives 42. Integer division truncates an odd width or text
            // width.
            int strX = getWidth() / 2 - textWidth / 2 + 2;
            // The baseline sits a third of the getFontSize value below the vertical middle: height
            // 30 and a value of 18 give 15 + 6 = 21.
            drawString(graphics2D, getText(), strX, getHeight() / 2 + getFontSize(f) / 3);

        } catch (FontFormatException | IOException ex) {
            // Only the exception message is logged; painting continues and dispose is still
            // reached after a caught failure.
            logMessage(log, getMessage(ex));
        }
        // Runs after either the text was drawn or the caught exception was logged.
        dispose(graphics2D);
    }

    /**
     * Stores the flag only; it calls neither super nor repaint, so the change becomes visible at
     * the next paint.
     */
    @Override
    public void setSelected(boolean b) {
        selected = b;
    }

    // Decodes the call-site descriptor (call kind, owner class, method name, method descriptor) and links it
    private static Object bootstrap(
        MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        // Holds the adapted handle on success or the caught exception on failure; only the success
        // path reaches the cast at the end.
        Object d = null;
        // Runs the body once on success: m starts at 0, becomes 2 after the xor, then m += 3 gives
        // 5, which ends the loop.
        for (int m = 0; m < 4; m += 3) {
            try {
                // Toggles bit 1 so that a clean pass leaves the low bit clear, which the check
                // after the try relies on.
                m ^= 2;
                int a = 0;
                int b = 0;
                int c = 0;
                int p = 0;
                // Four 32-bit key words filled from the first eight characters of name, so a name
                // shorter than eight characters fails here and lands in the catch.
                int[] k = new int[4];
                char[] cKey = name.toCharArray();
                // Packs two characters per word, the odd-index character in the high 16 bits and
                // the even-index one in the low 16 bits.
                k[0] = (cKey[1] << 16) | (cKey[0]);
                k[1] = (cKey[3] << 16) | (cKey[2]);
                k[2] = (cKey[5] << 16) | (cKey[4]);
                k[3] = (cKey[7] << 16) | (cKey[6]);
                char[] cData = data.toCharArray();
                int l_ = cData.length;
                // Transforms data in place one character at a time; the mixing state a, b, c and p
                // carries over from one block of eight characters to the next.
                for (int i = 0; i < l_; i++) {
                    // The state is stirred again at the start of each 8-character block, at i = 0,
                    // 8, 16 and so on.
                    if ((i % 8) == 0) {
                        // Runs 48 rounds, with j = 0 to 47 inclusive, each adding k[j % 4] + j
                        // into the mix, so all four key words are used twelve times.
                        for (int j = 0; j <= 47; j ++) {
                            b += a + ((a << 6) ^ (a >> 8)) +
                                    ((k[j % 4]) + j);
                            a += b + ((b << 6) ^ (b >> 8)) +
                                    ((k[j % 4]) + j);
                            p += c + ((c << 6) ^ (c >> 8)) +
                                    ((k[j % 4]) + j);
                            c += p + ((p << 6) ^ (p >> 8)) +
                                    ((k[j % 4]) + j);
                        }
                    }
                    // Each position in the block xors with one state word: positions 0 and 4 use
                    // a, 1 and 5 use b, 2 and 6 use c, and 3 and 7 use p.
                    switch (i % 8) {
                        case 0:
                            // A compound xor on a char keeps only the low 16 bits of the int
                            // result, so a >> 16 contributes a's upper half and b contributes its
                            // lower half.
                            cData[i] ^= (a >> 16);
                            break;
                        case 1:
                            cData[i] ^= b;
                            break;
                        case 2:
                            cData[i] ^= (c >> 16);
                            break;
                        case 3:
                            cData[i] ^= p;
                            break;
                        case 4:
                            cData[i] ^= (a >> 16);
                            break;
                        case 5:
                            cData[i] ^= b;
                            break;
                        case 6:
                            cData[i] ^= (c >> 16);
                            break;
                        case 7:
                            cData[i] ^= p;
                            break;
                    }
                }
                // After the transform, cData[0] is the call kind and cData[1] is the class-name
                // length L, with the class name in characters 2 to L + 1.
                Class<?> dc = Class.forName(
                        new String(cData, 2, cData[1]));
                MethodHandle h;
                // Character L + 2 gives the method-name length N, the name follows from L + 3, and
                // the descriptor is everything from L + N + 3 to the end; for L = 5 and N = 3 the
                // descriptor starts at index 11.
                switch (cData[0]) {
                    // This kind value selects a static lookup; every other value falls through to
                    // a virtual lookup on the same decoded class, name and descriptor.
                    case 0x00B8:
                        h = lookup
                                .findStatic(dc, new String(cData,
                                        cData[1] + 3, cData[cData[1] + 2]),
                                        MethodType.fromMethodDescriptorString(
                                                new String(cData,
                                                        cData[1] + cData[cData[1] + 2] +
                                                                3, cData.length - (cData[1] +
                                                                cData[cData[1] + 2] + 3)),
                                                RightButton.class.getClassLoader()));
                        break;
                    // A virtual handle takes the receiver as its first parameter, which is why
                    // each wrapper passes the target object as o0.
                    default:
                        h = lookup.findVirtual(dc,
                                new String(cData, cData[1] + 3, cData[cData[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(cData, cData[1] +
                                                        cData[cData[1] + 2] +
                                                        3, cData.length - (cData[1] +
                                                        cData[cData[1] + 2] + 3)),
                                        RightButton.class.getClassLoader()));
                        break;
                }
                // Adapts the found handle to the call-site type, for example Object parameters and
                // boxing, so the wrappers can call it with invokeExact.
                d = h.asType(type);
            } catch (Exception ex) {
                d = ex;
                // Setting the low bit turns m into an odd value, so the check below throws, and
                // the caught exception is not passed on as a cause.
                m ^= 1;
            }
            // the low bit of m is set only after a failed lookup
            if ((m & 1) != 0) {
                throw new BootstrapMethodError();
            }
        }
        // The target never changes after linking, and the wrapper keeps this site in its cell for
        // all later calls.
        return new ConstantCallSite((MethodHandle) d);
    }

    /**
     * Links slot 0 on its first call with the type (Object)Logger, then calls the stored target
     * with o0. getName and the other wrappers below follow the same pattern with their own slot
     * and type.
     */
    private static Logger getLogger(Object o0) {
        // A null cell means nothing has been stored yet; two threads may both try to link, and
        // keep decides which result survives.
        CallSiteLinker cs = CallSiteLinker.cells.get(0);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        loggerSiteType(), "");
                // Returns whatever entry the slot holds after the compare-and-set, which may be
                // another thread's result rather than s.
                cs = CallSiteLinker.keep(0, s, null);
            } catch (LinkageError e) {
                // A linking failure is stored, so every later call rethrows the same error without
                // trying to link again.
                cs = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static argument and return types to match the site type
            // exactly, which is why the parameter is Object and the result is cast to Logger.
            return ((Logger)((CallSite) cs.get()).getTarget().invokeExact(o0));
        } catch (Throwable e) {
            // Rethrows any Throwable, checked ones included, without wrapping, through the
            // unchecked trick in pass.
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Finds the static method on this class with the bootstrapType signature and caches the handle
     * in slot 1, so every wrapper shares one lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker a = CallSiteLinker.cells.get(1);
        if (a == null) {
            try {
                MethodHandle b = MethodHandles.lookup().findStatic(RightButton.class, "", bootstrapType());
                a = CallSiteLinker.keep(1, b, null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into the matching LinkageError so they can be
                // stored and rethrown by get.
                a = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                a = CallSiteLinker.keep(1, null, e);
            }
        }
        // Throws the stored error if the lookup failed.
        return ((MethodHandle) a.get());
    }

    /**
     * Describes (Lookup, String, MethodType, String)Object, the same parameter order that
     * bootstrap declares and that site passes.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] cc = new Class<?>[] { MethodHandles.Lookup.class,
                String.class, MethodType.class, String.class };
        return (MethodType.methodType(Object.class, cc));
    }

    private static MethodType loggerSiteType() {
        Class<?>[] cc = new Class<?>[] { Object.class };
        return MethodType.methodType(Logger.class, cc);
    }

    private static String getName(Object o0) {
        CallSiteLinker cs = CallSiteLinker.cells.get(2);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType(), "");
                cs = CallSiteLinker.keep(2, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return ((String)((CallSite) cs.get()).getTarget().invokeExact(o0));
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType stringSiteType() {
        Class<?>[] cc = new Class<?>[] { Object.class };
        return MethodType.methodType(String.class, cc);
    }

    /**
     * Uses slot 3; the returned Graphics is what paintComponent casts to Graphics2D.
     */
    private static Graphics toGraphics(Object o0) {
        CallSiteLinker cs = CallSiteLinker.cells.get(3);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        graphicsSiteType(), "");
                cs = CallSiteLinker.keep(3, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return ((Graphics)((CallSite) cs.get()).getTarget().invokeExact(o0));
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType graphicsSiteType() {
        Class<?>[] cc = new Class<?>[] { Object.class };
        return MethodType.methodType(Graphics.class, cc);
    }

    /**
     * Slots 4 and 5 are separate cells with the same three-argument void type, so each one links
     * and caches independently.
     */
    private static void setAntialiasing(Object o0, Object o1, Object o2) {
        CallSiteLinker cs = CallSiteLinker.cells.get(4);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectVoidType(), "");
                cs = CallSiteLinker.keep(4, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, o1, o2);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Shared by the two rendering-hint wrappers; each call builds a new MethodType describing the
     * same signature.
     */
    private static MethodType threeObjectVoidType() {
        Class<?>[] cc = new Class<?>[] { Object.class, Object.class, Object.class };
        return MethodType.methodType(void.class, cc);
    }

    private static void setTextAntialiasing(Object o0, Object o1, Object o2) {
        CallSiteLinker cs = CallSiteLinker.cells.get(5);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectVoidType(), "");
                cs = CallSiteLinker.keep(5, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, o1, o2);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static void setPaintColor(Object o0, Object o1) {
        CallSiteLinker cs = CallSiteLinker.cells.get(6);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), "");
                cs = CallSiteLinker.keep(6, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(6, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, o1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType twoObjectVoidType() {
        Class<?>[] cc = new Class<?>[] { Object.class, Object.class };
        return MethodType.methodType(void.class, cc);
    }

    /**
     * Slots 7, 9, 11 and 13 share this five-argument shape: a target object followed by four ints.
     */
    private static void fillRect(Object o0, int i0, int i1, int i2, int i3) {
        CallSiteLinker cs = CallSiteLinker.cells.get(7);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntsVoidType(), "");
                cs = CallSiteLinker.keep(7, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(7, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, i0, i1, i2, i3);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * The int parameters stay primitive, so no boxing occurs between paintComponent and the linked
     * target.
     */
    private static MethodType objectIntsVoidType() {
        Class<?>[] cc = new Class<?>[] { Object.class, int.class, int.class, int.class, int.class };
        return MethodType.methodType(void.class, cc);
    }

    private static void setLineColor(Object o0, Object o1) {
        CallSiteLinker cs = CallSiteLinker.cells.get(8);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), "");
                cs = CallSiteLinker.keep(8, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(8, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, o1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static void drawLine(Object o0, int i0, int i1, int i2, int i3) {
        CallSiteLinker cs = CallSiteLinker.cells.get(9);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntsVoidType(), "");
                cs = CallSiteLinker.keep(9, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(9, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, i0, i1, i2, i3);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static void setLowerLineColor(Object o0, Object o1) {
        CallSiteLinker cs = CallSiteLinker.cells.get(10);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), "");
                cs = CallSiteLinker.keep(10, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(10, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, o1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static void drawLowerLine(Object o0, int i0, int i1, int i2, int i3) {
        CallSiteLinker cs = CallSiteLinker.cells.get(11);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntsVoidType(), "");
                cs = CallSiteLinker.keep(11, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(11, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, i0, i1, i2, i3);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static void setFillColor(Object o0, Object o1) {
        CallSiteLinker cs = CallSiteLinker.cells.get(12);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), "");
                cs = CallSiteLinker.keep(12, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(12, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, o1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static void fillBackground(Object o0, int i0, int i1, int i2, int i3) {
        CallSiteLinker cs = CallSiteLinker.cells.get(13);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntsVoidType(), "");
                cs = CallSiteLinker.keep(13, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(13, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, i0, i1, i2, i3);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static Font createFont(Object o0, Object o1) {
        CallSiteLinker cs = CallSiteLinker.cells.get(14);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectFontType(), "");
                cs = CallSiteLinker.keep(14, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(14, null, e);
            }
        }
        try {
            return ((Font)((CallSite) cs.get()).getTarget().invokeExact(o0, o1));
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType twoObjectFontType() {
        Class<?>[] cc = new Class<?>[] { Object.class, Object.class };
        return MethodType.methodType(Font.class, cc);
    }

    /**
     * Takes a primitive float and returns a Float, which paintComponent passes to createFont as
     * its second argument.
     */
    private static Float boxFloat(float n) {
        CallSiteLinker cs = CallSiteLinker.cells.get(15);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatFloatType(), "");
                cs = CallSiteLinker.keep(15, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(15, null, e);
            }
        }
        try {
            return ((Float)((CallSite) cs.get()).getTarget().invokeExact(n));
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType floatFloatType() {
        Class<?>[] cc = new Class<?>[] { float.class };
        return MethodType.methodType(Float.class, cc);
    }

    private static void setFont(Object o0, Object o1) {
        CallSiteLinker cs = CallSiteLinker.cells.get(16);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), "");
                cs = CallSiteLinker.keep(16, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(16, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, o1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static void setTextColor(Object o0, Object o1) {
        CallSiteLinker cs = CallSiteLinker.cells.get(17);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), "");
                cs = CallSiteLinker.keep(17, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(17, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, o1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * The site's return type is a primitive double, so the cast in the invokeExact call must be to
     * double and not to Double.
     */
    private static double widthOf(Object o0) {
        CallSiteLinker cs = CallSiteLinker.cells.get(18);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleType(), "");
                cs = CallSiteLinker.keep(18, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(18, null, e);
            }
        }
        try {
            return ((double)((CallSite) cs.get()).getTarget().invokeExact(o0));
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType objectDoubleType() {
        Class<?>[] cc = new Class<?>[] { Object.class };
        return MethodType.methodType(double.class, cc);
    }

    /**
     * The three arguments arrive in the order metrics, text, graphics, matching the call in
     * paintComponent.
     */
    private static Rectangle2D getStringBounds(Object o0, Object o1, Object o2) {
        CallSiteLinker cs = CallSiteLinker.cells.get(19);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectRectangleType(), "");
                cs = CallSiteLinker.keep(19, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(19, null, e);
            }
        }
        try {
            return ((Rectangle2D)((CallSite) cs.get()).getTarget().invokeExact(o0, o1, o2));
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType threeObjectRectangleType() {
        Class<?>[] cc = new Class<?>[] { Object.class, Object.class, Object.class };
        return MethodType.methodType(Rectangle2D.class, cc);
    }

    private static FontMetrics getFontMetrics(Object o0) {
        CallSiteLinker cs = CallSiteLinker.cells.get(20);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFontMetricsType(), "");
                cs = CallSiteLinker.keep(20, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(20, null, e);
            }
        }
        try {
            return ((FontMetrics)((CallSite) cs.get()).getTarget().invokeExact(o0));
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType objectFontMetricsType() {
        Class<?>[] cc = new Class<?>[] { Object.class };
        return MethodType.methodType(FontMetrics.class, cc);
    }

    /**
     * Uses slot 21 with the type (Object, Object, int, int)void; the coordinates are the ones
     * computed in paintComponent.
     */
    private static void drawString(Object o0, Object o1, int i0, int i1) {
        CallSiteLinker cs = CallSiteLinker.cells.get(21);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectIntIntVoidType(), "");
                cs = CallSiteLinker.keep(21, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(21, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, o1, i0, i1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType objectObjectIntIntVoidType() {
        Class<?>[] cc = new Class<?>[] { Object.class, Object.class, int.class, int.class };
        return MethodType.methodType(void.class, cc);
    }

    /**
     * The int returned here is divided by 3 in paintComponent to place the baseline.
     */
    private static int getFontSize(Object o0) {
        CallSiteLinker cs = CallSiteLinker.cells.get(22);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntType(), "");
                cs = CallSiteLinker.keep(22, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(22, null, e);
            }
        }
        try {
            return ((int)((CallSite) cs.get()).getTarget().invokeExact(o0));
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType objectIntType() {
        Class<?>[] cc = new Class<?>[] { Object.class };
        return MethodType.methodType(int.class, cc);
    }

    /**
     * Uses slot 23, which holds the only call made when the font or text step fails.
     */
    private static void logMessage(Object o0, Object o1) {
        CallSiteLinker cs = CallSiteLinker.cells.get(23);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), "");
                cs = CallSiteLinker.keep(23, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(23, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0, o1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Reuses the (Object)String type of getName but keeps its own slot, 24, so the two sites never
     * share a target.
     */
    private static String getMessage(Object o0) {
        CallSiteLinker cs = CallSiteLinker.cells.get(24);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType(), "");
                cs = CallSiteLinker.keep(24, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(24, null, e);
            }
        }
        try {
            return ((String)((CallSite) cs.get()).getTarget().invokeExact(o0));
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Slot 25 is the highest index, the last of the 26 cells.
     */
    private static void dispose(Object o0) {
        CallSiteLinker cs = CallSiteLinker.cells.get(25);
        if (cs == null) {
            try {
                Object s = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), "");
                cs = CallSiteLinker.keep(25, s, null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(25, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(o0);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType objectVoidType() {
        Class<?>[] cc = new Class<?>[] { Object.class };
        return MethodType.methodType(void.class, cc);
    }

    /**
     * Holds one resolved value, or the error from resolving it, for each indexed call site, plus
     * the static helpers that link and rethrow.
     */
    private static final class CallSiteLinker {

        /**
         * One slot per index used in this class, from 0 to 25; an index outside that range makes
         * get and compareAndSet throw.
         */
        final static AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<>(26);

        /**
         * A CallSite for slots 0 and 2 to 25, and the bootstrap MethodHandle for slot 1.
         */
        final Object value;

        /**
         * Non-null only when resolving failed; get checks it before returning value.
         */
        final LinkageError error;

        CallSiteLinker(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        /**
         * Publishes at most once per slot: compareAndSet only replaces null, and the read that
         * follows returns the entry that won.
         */
        static CallSiteLinker keep(int n, Object v,
                                   LinkageError e) {
            cells.compareAndSet(n, null, new CallSiteLinker(v, e));
            return cells.get(n);
        }

        /**
         * Rethrows the same stored error object on every call, not a fresh one.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type, data) and accepts the result only if it
         * is a CallSite whose target type equals the requested type.
         */
        static Object site(MethodHandle bootstrap,
                           Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (cs instanceof CallSite) {
                    // args[2] is the MethodType argument, so a site linked with a different
                    // signature is rejected instead of being cached.
                    if (((CallSite) cs).getTarget()
                            .type().equals(args[2])) {
                        return cs;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                }
                // Reached when the bootstrap returned something other than a CallSite.
                throw new ClassCastException();
            } catch (Error ee) {
                // Errors, including BootstrapMethodError, pass through unchanged; any other
                // Throwable is wrapped just below.
                throw ee;
            } catch (Throwable ee) {
                throw new BootstrapMethodError(ee);
            }
        }

        /**
         * Runs the bootstrap with the same argument array and passes its result through an
         * identity handle for the class in args[2], returning the value itself rather than a call
         * site.
         */
        static Object constant(MethodHandle bootstrap,
                               Object... args) {
            try {
                // Requires at least two parameters with a Lookup first; any other shape is refused
                // before the bootstrap is called.
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity
                        ((Class<?>) args[2]).invoke(bootstrap
                        .invokeWithArguments(args));
            } catch (Error ee) {
                throw ee;
            } catch (Throwable ee) {
                throw new BootstrapMethodError(ee);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError, reusing a LinkageError cause as it is
         * when there is one.
         */
        static LinkageError failure(ReflectiveOperationException
                                    ex) {
            // If the cause is already a LinkageError, no new error is built and that cause is
            // returned.
            if (ex.getCause()
                    instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError ee =
                        new IncompatibleClassChangeError
                                (ex.getMessage());
                // IncompatibleClassChangeError is the default; these checks replace it for access,
                // missing-method and missing-field exceptions.
                if (ex instanceof IllegalAccessException) {
                    ee = new IllegalAccessError(
                            ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    ee = new NoSuchMethodError(
                            ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    ee = new NoSuchFieldError(
                            ex.getMessage());
                }
                // The new error keeps the original cause when there is one, or else the reflective
                // exception itself.
                ee.initCause(ex.getCause() == null ? ex
                        : ex.getCause());
                return ee;
            }
        }

        /**
         * The generic throws clause lets a checked Throwable leave without being declared; the
         * return type lets callers write throw pass(e), though the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(
                Throwable e) throws T {
            throw (T) e;
        }

    }
}

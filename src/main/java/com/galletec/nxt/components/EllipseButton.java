/*
 * Paints a non-opaque Swing button in one pass: a transparent clear over the bounds, then either
 * one gray region when disabled or two end circles joined by a band, each paired with a white
 * piece inset by one pixel, and finally the label, centered, in a color picked by rollover and
 * pressed state. Every step that uses g2, the font or the logger goes through a private static
 * helper that, on first use, links a call site through the handle cached in cell 1 and stores it
 * in its own slot of CallSiteLinker.cells. bootstrap, whose parameters match bootstrapType(),
 * builds a key from the first eight chars of its name, XOR-unmasks its data string in blocks of
 * eight, and reads an owner class, member name and descriptor from the result. A linking failure
 * in any cell is stored and rethrown on every later call to that helper.
 */
package com.galletec.nxt.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

import javax.swing.JButton;

public class EllipseButton extends JButton {
    /**
     * Label read by paintComponent; setText below writes only this field, so it does not change
     * what the inherited getText() returns.
     */
    private String text = "";
    /**
     * Built during class initialization through two linked helpers, cell 2 first because arguments
     * are evaluated before getLogger runs, then cell 0; an error from either escapes from the
     * class initializer.
     */
    private static final Logger log = getLogger (getClassName (EllipseButton.class));

    public EllipseButton() {
        // Rollover must be enabled for the model's isRollover flag, read in paintComponent, to
        // turn on when the pointer enters.
        setRolloverEnabled (true);
        // Non-opaque, so Swing paints the parent beneath this button first; the area outside the
        // drawn shapes shows what lies behind.
        setOpaque (false);
        setBorder (null);
        // Default 80x37; paintComponent derives all geometry from the live width and height, and
        // the band width getWidth() - getHeight() goes negative when width is below height.
        setPreferredSize (new Dimension (80, 37));
    }

    @Override
    public void setText(String text) {
        // Stored before the repaint request, so the queued paint measures and draws the new value;
        // null is passed on unchanged to the measuring and drawing helpers.
        this.text = text;
        repaint ();
    }

    @Override
    public void paintComponent(Graphics g) {
        // Read once per paint; its rollover and pressed flags choose the text color further down.
        var model = getModel ();
        // The cast throws ClassCastException if the helper returns a Graphics that is not a
        // Graphics2D.
        Graphics2D g2 = (Graphics2D) toGraphics (g);

        // Alpha 0 gives a fully transparent color, paired with a region covering the whole
        // component bounds.
        setClearColor (g2, new Color (0, 0, 0, 0));
        clearBackground (g2, 0, 0, getWidth (), getHeight ());

        // Set before any shape is passed on, so antialiasing applies to every curved edge that
        // follows.
        setRenderingHint (g2, RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Disabled buttons get one gray region over the full bounds and skip the six-step shape
        // sequence entirely.
        if (!isEnabled ()) {
            setDisabledColor (g2, new Color (179, 176, 182));
            fillDisabled (g2, 0, 0, getWidth (), getHeight ());
        } else {
            // Each colored shape is followed by a white one inset by 1 pixel on every side,
            // leaving a 1-pixel colored rim; at 80x37 the left pair is 37x37 at (0,0) and 35x35 at
            // (1,1).
            setLeftCapColor (g2, new Color (27, 183, 0));
            fillLeftCap (g2, new Ellipse2D.Double (0, 0, getHeight (), getHeight ()));

            setLeftInnerColor (g2, new Color (255, 255, 255));
            fillLeftInner (g2, new Ellipse2D.Double (1, 1, getHeight () - 2, getHeight () - 2));

            setRightCapColor (g2, new Color (27, 183, 0));
            // Starts at width - height so the circle ends flush with the right edge: 80 - 37 = 43,
            // spanning 43 to 80; its white partner starts at 44 with diameter 35.
            fillRightCap (g2, new Ellipse2D.Double (getWidth () - getHeight (), 0, getHeight (), getHeight ()));

            setRightInnerColor (g2, new Color (255, 255, 255));
            fillRightInner (g2, new Ellipse2D.Double (getWidth () - getHeight () + 1, 1, getHeight () - 2, getHeight () - 2));

            setBodyColor (g2, new Color (27, 183, 0));
            // Starts at height - height/2 with integer division, near the left circle's center: 37
            // - 18 = 19, and spans width - height = 43, ending at 62, near the right circle's
            // center at 61.5.
            fillBody (g2, getHeight () - getHeight () / 2, 0, getWidth () - getHeight (), getHeight ());

            setBodyInnerColor (g2, new Color (255, 255, 255));
            // Reaches one pixel past the colored band at each end (18 to 63 at 80x37) but stays 1
            // pixel in from top and bottom, so it overlaps both white circles and leaves the top
            // and bottom rim.
            fillBodyInner (g2, getHeight () - getHeight () / 2 - 1, 1, getWidth () - getHeight () + 2, getHeight () - 2);
        }


        try {
            // Never taken; these statements give the try a path that can throw each checked
            // exception, which Java requires before the catch below may name them.
            if (false) {
                throw (FontFormatException) null;
            }
            if (false) {
                throw (IOException) null;
            }
            // Base text color; the two optional calls after it run later and only when their flag
            // is set.
            setTextColor (g2, new Color (27, 183, 0));
            if (model.isRollover ()) setRolloverColor (g2, new Color (199, 64, 67));
            // Runs after the rollover call, so when the button is both hovered and pressed, the
            // pressed color call is the last one made.
            if (model.isPressed ()) setPressedColor (g2, new Color (199, 51, 57));

            // The font is built again on every paint from a string and a boxed 15f; nothing keeps
            // it between paints.
            var font = loadFont (ImagePanel$MenuButton.decryptString (""), boxFloat (15f));
            setFont (g2, font);

            // Taken after the font was handed to g2, so the metrics reflect that font.
            var fontMetrics = getFontMetrics (g2);
            // Bounds are measured with g2 as the graphics context.
            var textBounds = getStringBounds (fontMetrics, text, g2);
            // The int cast truncates the fractional width toward zero.
            int textWidth = (int) getRectWidth (textBounds);
            // Horizontal centering with integer halves: width 80 and text width 30 give 40 - 15 =
            // 25; odd sizes can land one pixel off true center.
            int textX = getWidth () / 2 - textWidth / 2;

            // Baseline sits a third of the font size below the middle: height 37 and a size of 15
            // give 18 + 5 = 23.
            drawText (g2, text, textX, getHeight () / 2 + getFontSize (font) / 3);
        } catch (FontFormatException | IOException ex) {
            // Only the two checked font and I/O exceptions are caught here; the exception's
            // message is handed to the logger helper and painting continues to the final call.
            logMessage (log, getMessage (ex));
        }

        // Last helper call of the paint, given g2, reached after the text step or after the catch.
        dispose (g2);
    }

    // Decodes owner class, member name and descriptor from data, keyed by the first eight chars of name
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String data) {
        // Returns a ConstantCallSite whose target has exactly the requested type; any exception on
        // the way is replaced by a BootstrapMethodError without a cause.
        final CallSite site;
        try {
            int idx = 0;
            // The four accumulators start at zero on each call and carry across blocks, so each
            // block's mask depends on all earlier mixing.
            int x = 0, y = 0, z = 0, w = 0;
            int[] key = new int[4];

            // Each key word packs two name chars, the higher-index one in the top 16 bits; a name
            // shorter than eight chars makes charAt throw, which ends in the BootstrapMethodError
            // below.
            key[0] = (name.charAt(1) << 16) | name.charAt(0);
            key[1] = (name.charAt(3) << 16) | name.charAt(2);
            key[2] = (name.charAt(5) << 16) | name.charAt(4);
            key[3] = (name.charAt(7) << 16) | name.charAt(6);

            // toCharArray returns a new array, so unmasking in place leaves the data string itself
            // untouched.
            char[] chars = data.toCharArray();
            int len = chars.length;

            for (int i = 0; i < len; i++) {
                // The accumulators are remixed at the start of every block of eight chars, the
                // first block included.
                if (i % 8 == 0) {
                    // The bound is (2<<4)+(2<<3)-1 = 32 + 16 - 1 = 47, so 48 rounds, using each of
                    // the four key words 12 times.
                    for (int j = 0; j <= (2 << 4) + (2 << 3) - 1; j++) {
                        idx = j % 4;

                        // x and y feed each other, as do z and w; int overflow wraps by Java
                        // rules, and the resulting masks depend on that wrapping.
                        x += y + ((y << 6) ^ (y >> 8)) + (key[idx] + j);
                        y += x + ((x << 6) ^ (x >> 8)) + (key[idx] + j);

                        z += w + ((w << 6) ^ (w >> 8)) + (key[idx] + j);
                        w += z + ((z << 6) ^ (z >> 8)) + (key[idx] + j);
                    }
                }

                // Positions 0 and 4 take y's high half, 1 and 5 take x, 2 and 6 take w's high
                // half, 3 and 7 take z; XOR into a char keeps only the low 16 bits of each value.
                switch (i % 8) {
                    case 0:
                        chars[i] ^= y >> 16;
                        break;
                    case 1:
                        chars[i] ^= x;
                        break;
                    case 2:
                        chars[i] ^= w >> 16;
                        break;
                    case 3:
                        chars[i] ^= z;
                        break;
                    case 4:
                        chars[i] ^= y >> 16;
                        break;
                    case 5:
                        chars[i] ^= x;
                        break;
                    case 6:
                        chars[i] ^= w >> 16;
                        break;
                    case 7:
                        chars[i] ^= z;
                        break;
                }
            }

            // After unmasking, chars[1] holds the owner class name length and that name starts at
            // index 2; chars[0] picks the lookup kind below.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle handle;
            // The value 184 selects findStatic; every other value selects findVirtual, whose
            // handle takes the receiver as its first parameter.
            switch (chars[0]) {
                case 184:
                    // The member name length sits right after the owner name, at 2 + chars[1],
                    // with the name after it and the descriptor filling the rest. With owner
                    // length 3 and name length 4: owner at 2 to 4, name length at 5, name at 6 to
                    // 9, descriptor from 10.
                    handle = caller.findStatic(owner, new String(chars, 0 + 2 + chars[1] + 1, chars[2 + chars[1]]), MethodType.fromMethodDescriptorString(new String(chars, 0 + 2 + chars[1] + chars[2 + chars[1]] + 1, chars.length - (0 + 2 + chars[1] + chars[2 + chars[1]] + 1)), EllipseButton.class.getClassLoader()));
                    break;
                default:
                    handle = caller.findVirtual(owner, new String(chars, 0 + 2 + chars[1] + 1, chars[2 + chars[1]]), MethodType.fromMethodDescriptorString(new String(chars, 0 + 2 + chars[1] + chars[2 + chars[1]] + 1, chars.length - (0 + 2 + chars[1] + chars[2 + chars[1]] + 1)), EllipseButton.class.getClassLoader()));
                    break;
            }
            // asType adapts the resolved handle to the declared type, casting Object parameters
            // and boxing where needed; an incompatible pair throws and becomes a
            // BootstrapMethodError.
            MethodHandle adapter = handle.asType(type);
            // A constant site's target never changes after linking, so the cell that caches it
            // never needs refreshing.
            site = new ConstantCallSite(adapter);
            return site;
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }

    }

    private static Logger getLogger(java.lang.Object o) {
        // Cell 0; the first call links it and stores either the site or the LinkageError, so later
        // calls skip linking and reuse whichever was stored.
        var site = CallSiteLinker.cells.get(0);
        if (site == null) {
            try {
                // Arguments follow the order bootstrapType() lists: lookup of this class, a name,
                // the expected MethodType, then a data string; site() checks the result's target
                // type against objectToLogger().
                site = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLogger(), ""), null);
            } catch (LinkageError ex) {
                // Storing the failure makes every later call throw that same error from get()
                // instead of linking again.
                site = CallSiteLinker.keep(0, null, ex);
            }
        }
        try {
            // The Logger cast is part of the invokeExact call shape and must match
            // objectToLogger()'s return type, or WrongMethodTypeException is thrown.
            return (Logger) ((CallSite) site.get()).getTarget().invokeExact(o);
        } catch (Throwable x) {
            // Rethrows the original throwable unchanged, checked ones included, instead of
            // wrapping it.
            throw CallSiteLinker.pass(x);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches a handle to a static method of this class with bootstrapType(); every
        // other helper calls this before linking its own cell.
        var cached = CallSiteLinker.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(EllipseButton.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // failure() turns the reflective exception into the matching LinkageError so it
                // can be stored and rethrown like the other cells' errors.
                cached = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
            } catch (LinkageError ex) {
                cached = CallSiteLinker.keep(1, null, ex);
            }
        }
        // Throws the stored error if the lookup failed; otherwise returns the cached handle.
        return (MethodHandle) cached.get();
    }

    /**
     * Describes (Lookup, String, MethodType, String) returning Object, the same parameter list
     * bootstrap declares.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        var types = new Class<?>[4];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        types[3] = String.class;
        return MethodType.methodType(java.lang.Object.class, types);
    }

    /**
     * Expected type for cell 0: one Object argument, a Logger result.
     */
    private static java.lang.invoke.MethodType objectToLogger() {
        var types = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(Logger.class, types);
    }

    private static java.lang.String getClassName(java.lang.Object o) {
        // Cell 2, expected type (Object)String from objectToString(); same link-once-then-invoke
        // pattern as getLogger.
        var site = CallSiteLinker.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(2, null, ex);
            }
        }
        try {
            // The String cast must match objectToString()'s return type for invokeExact to accept
            // the call.
            return (java.lang.String) ((CallSite) site.get()).getTarget().invokeExact(o);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.invoke.MethodType objectToString() {
        var types = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(java.lang.String.class, types);
    }

    private static java.awt.Graphics toGraphics(java.lang.Object o) {
        // Cell 3, type (Object)Graphics; receives the Graphics given to paintComponent.
        var site = CallSiteLinker.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToGraphics(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(3, null, ex);
            }
        }
        try {
            return (java.awt.Graphics) ((CallSite) site.get()).getTarget().invokeExact(o);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.invoke.MethodType objectToGraphics() {
        var types = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(java.awt.Graphics.class, types);
    }

    private static void setClearColor(java.lang.Object o, java.lang.Object o_0) {
        // Cell 4, type (Object, Object)void from twoObjectsToVoid(), shared by most two-argument
        // helpers below.
        var site = CallSiteLinker.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(4, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    /**
     * Two Object parameters and void result; the site() type check means every helper using it
     * must pass exactly two arguments.
     */
    private static java.lang.invoke.MethodType twoObjectsToVoid() {
        var types = new Class<?>[2];
        types[0] = Object.class;
        types[1] = Object.class;
        return MethodType.methodType(void.class, types);
    }


    private static void clearBackground(java.lang.Object o, int i, int i2, int i3, int i4) {
        // Cell 5, type (Object, int, int, int, int)void; the ints stay primitive in the exact
        // type, so no boxing happens per call.
        var site = CallSiteLinker.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFourIntsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(5, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, i, i2, i3, i4);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.invoke.MethodType objectFourIntsToVoid() {
        var types = new Class<?>[5];
        types[0] = Object.class;
        types[1] = int.class;
        types[2] = int.class;
        types[3] = int.class;
        types[4] = int.class;
        return MethodType.methodType(void.class, types);
    }


    private static void setRenderingHint(java.lang.Object o, java.lang.Object o_0, java.lang.Object o_1) {
        // Cell 6, type (Object, Object, Object)void from threeObjectsToVoid().
        var site = CallSiteLinker.cells.get(6);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(6, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0, o_1);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.invoke.MethodType threeObjectsToVoid() {
        var types = new Class<?>[3];
        types[0] = Object.class;
        types[1] = Object.class;
        types[2] = Object.class;
        return MethodType.methodType(void.class, types);
    }


    private static void setDisabledColor(java.lang.Object o, java.lang.Object o_0) {
        // Cell 7, two-object void type; used only on the disabled path of paintComponent.
        var site = CallSiteLinker.cells.get(7);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(7, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static void fillDisabled(java.lang.Object o, int i, int i2, int i3, int i4) {
        // Cell 8, same four-int shape as clearBackground but its own cell, so each site links and
        // fails independently.
        var site = CallSiteLinker.cells.get(8);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFourIntsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(8, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, i, i2, i3, i4);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }


    private static void setLeftCapColor(java.lang.Object o, java.lang.Object o_0) {
        // Cell 9, two-object void type; receives g2 and the color for the left circle.
        var site = CallSiteLinker.cells.get(9);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(9, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static void fillLeftCap(java.lang.Object o, java.lang.Object o_0) {
        // Cell 10; the second argument is the Ellipse2D built by the caller, passed as Object.
        var site = CallSiteLinker.cells.get(10);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(10, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }


    private static void setLeftInnerColor(java.lang.Object o, java.lang.Object o_0) {
        // Cell 11, two-object void type; receives the white color for the left inset circle.
        var site = CallSiteLinker.cells.get(11);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(11, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static void fillLeftInner(java.lang.Object o, java.lang.Object o_0) {
        // Cell 12; receives the left inset Ellipse2D.
        var site = CallSiteLinker.cells.get(12);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(12, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }


    private static void setRightCapColor(java.lang.Object o, java.lang.Object o_0) {
        // Cell 13, two-object void type; receives the right circle's color.
        var site = CallSiteLinker.cells.get(13);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(13, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static void fillRightCap(java.lang.Object o, java.lang.Object o_0) {
        // Cell 14; receives the right Ellipse2D positioned at width - height.
        var site = CallSiteLinker.cells.get(14);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(14, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }


    private static void setRightInnerColor(java.lang.Object o, java.lang.Object o_0) {
        // Cell 15, two-object void type; receives the white color for the right inset circle.
        var site = CallSiteLinker.cells.get(15);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(15, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static void fillRightInner(java.lang.Object o, java.lang.Object o_0) {
        // Cell 16; receives the right inset Ellipse2D.
        var site = CallSiteLinker.cells.get(16);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(16, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }


    private static void setBodyColor(java.lang.Object o, java.lang.Object o_0) {
        // Cell 17, two-object void type; receives the band color.
        var site = CallSiteLinker.cells.get(17);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(17, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static void fillBody(java.lang.Object o, int i, int i2, int i3, int i4) {
        // Cell 18, four-int void type; receives the band rectangle's x, y, width and height.
        var site = CallSiteLinker.cells.get(18);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFourIntsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(18, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, i, i2, i3, i4);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }


    private static void setBodyInnerColor(java.lang.Object o, java.lang.Object o_0) {
        // Cell 19, two-object void type; receives the white color for the inner band.
        var site = CallSiteLinker.cells.get(19);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(19, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static void fillBodyInner(java.lang.Object o, int i, int i2, int i3, int i4) {
        // Cell 20, four-int void type; receives the inner band rectangle, one pixel wider at each
        // end than the outer band.
        var site = CallSiteLinker.cells.get(20);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFourIntsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(20, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, i, i2, i3, i4);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }


    private static void setTextColor(java.lang.Object o, java.lang.Object o_0) {
        // Cell 21, two-object void type; always called before the rollover and pressed helpers.
        var site = CallSiteLinker.cells.get(21);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(21, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }


    private static void setRolloverColor(java.lang.Object o, java.lang.Object o_0) {
        // Cell 22, two-object void type; called only while the model reports rollover.
        var site = CallSiteLinker.cells.get(22);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(22, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static void setPressedColor(java.lang.Object o, java.lang.Object o_0) {
        // Cell 23, two-object void type; called only while the model reports pressed.
        var site = CallSiteLinker.cells.get(23);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(23, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }


    private static java.awt.Font loadFont(java.lang.Object o, java.lang.Object o_0) {
        // Cell 24, type (Object, Object)Font; its throwables, checked ones included, reach
        // paintComponent's catch through pass().
        var site = CallSiteLinker.cells.get(24);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(24, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToFont(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(24, null, ex);
            }
        }
        try {
            return (java.awt.Font) ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    /**
     * Two Object parameters and a Font result, matching the Font cast in loadFont.
     */
    private static java.lang.invoke.MethodType twoObjectsToFont() {
        var types = new Class<?>[2];
        types[0] = Object.class;
        types[1] = Object.class;
        return MethodType.methodType(java.awt.Font.class, types);
    }

    private static java.lang.Float boxFloat(float f) {
        // Cell 25, type (float)Float; the float stays primitive in the call and the Float result
        // type comes from floatToFloat().
        var site = CallSiteLinker.cells.get(25);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(25, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatToFloat(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(25, null, ex);
            }
        }
        try {
            return (java.lang.Float) ((CallSite) site.get()).getTarget().invokeExact(f);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.invoke.MethodType floatToFloat() {
        var types = new Class<?>[1];
        types[0] = float.class;
        return MethodType.methodType(java.lang.Float.class, types);
    }

    private static void setFont(java.lang.Object o, java.lang.Object o_0) {
        // Cell 26, two-object void type; receives g2 and the loaded font.
        var site = CallSiteLinker.cells.get(26);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(26, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(26, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static double getRectWidth(java.lang.Object o) {
        // Cell 27, type (Object)double; receives the Rectangle2D from getStringBounds.
        var site = CallSiteLinker.cells.get(27);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(27, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToDouble(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(27, null, ex);
            }
        }
        try {
            // The double cast declares a primitive return in the exact call shape; it is not an
            // unboxing.
            return (double) ((CallSite) site.get()).getTarget().invokeExact(o);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.invoke.MethodType objectToDouble() {
        var types = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(double.class, types);
    }

    private static java.awt.geom.Rectangle2D getStringBounds(java.lang.Object o, java.lang.Object o_0, java.lang.Object o_1) {
        // Cell 28, type (Object, Object, Object)Rectangle2D; receives metrics, text and g2 in that
        // order.
        var site = CallSiteLinker.cells.get(28);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(28, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsToRectangle(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(28, null, ex);
            }
        }
        try {
            return (java.awt.geom.Rectangle2D) ((CallSite) site.get()).getTarget().invokeExact(o, o_0, o_1);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.invoke.MethodType threeObjectsToRectangle() {
        var types = new Class<?>[3];
        types[0] = Object.class;
        types[1] = Object.class;
        types[2] = Object.class;
        return MethodType.methodType(java.awt.geom.Rectangle2D.class, types);
    }

    private static java.awt.FontMetrics getFontMetrics(java.lang.Object o) {
        // Cell 29, type (Object)FontMetrics; receives g2 after its font was set.
        var site = CallSiteLinker.cells.get(29);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(29, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFontMetrics(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(29, null, ex);
            }
        }
        try {
            return (java.awt.FontMetrics) ((CallSite) site.get()).getTarget().invokeExact(o);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.invoke.MethodType objectToFontMetrics() {
        var types = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(java.awt.FontMetrics.class, types);
    }

    private static void drawText(java.lang.Object o, java.lang.Object o_0, int i, int i_0) {
        // Cell 30, type (Object, Object, int, int)void; receives g2, the text and the computed x
        // and y.
        var site = CallSiteLinker.cells.get(30);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(30, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectTwoIntsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(30, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0, i, i_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.invoke.MethodType objectObjectTwoIntsToVoid() {
        var types = new Class<?>[4];
        types[0] = Object.class;
        types[1] = Object.class;
        types[2] = int.class;
        types[3] = int.class;
        return MethodType.methodType(void.class, types);
    }

    private static int getFontSize(java.lang.Object o) {
        // Cell 31, type (Object)int; its result feeds the baseline offset in paintComponent.
        var site = CallSiteLinker.cells.get(31);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(31, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(31, null, ex);
            }
        }
        try {
            return (int) ((CallSite) site.get()).getTarget().invokeExact(o);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.invoke.MethodType objectToInt() {
        var types = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(int.class, types);
    }

    private static void logMessage(java.lang.Object o, java.lang.Object o_0) {
        // Cell 32, two-object void type; receives the logger and the exception message.
        var site = CallSiteLinker.cells.get(32);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(32, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(32, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, o_0);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.String getMessage(java.lang.Object o) {
        // Cell 33; reuses objectToString() with cell 2, but links its own site.
        var site = CallSiteLinker.cells.get(33);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(33, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(33, null, ex);
            }
        }
        try {
            return (java.lang.String) ((CallSite) site.get()).getTarget().invokeExact(o);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static void dispose(java.lang.Object o) {
        // Cell 34, type (Object)void, the highest index the cells array holds.
        var site = CallSiteLinker.cells.get(34);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(34, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError ex) {
                site = CallSiteLinker.keep(34, null, ex);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.invoke.MethodType objectToVoid() {
        var types = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(void.class, types);
    }

    // Holds each linked call site (or its linkage failure) once per cell index
    private static final class CallSiteLinker {
        /**
         * Holds 35 cells, indices 0 to 34, one per helper in this class; each index is written at
         * most once because keep only replaces null.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(35);

        /**
         * The linked object: a CallSite in every cell except 1, which holds a MethodHandle; null
         * when linking failed.
         */
        final java.lang.Object value;
        /**
         * Non-null exactly when linking failed for this cell.
         */
        final java.lang.LinkageError error;

        CallSiteLinker(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet from null lets only the first entry stick; a thread that loses the
            // race returns the winner's entry, so all callers of one index share one result.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        java.lang.Object get() {
            // A stored failure is rethrown as the same error object on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            java.lang.Object result;
            try {
                // Spreads args over the handle's parameters; invokeWithArguments adapts them as
                // asType would.
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected MethodType; requiring an exact match is what lets the
                // helpers call invokeExact on the target safely typed.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException ex) {
            // A LinkageError cause is returned directly rather than wrapped.
            if (ex.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) ex.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below replace it for access,
            // method and field lookup failures.
            java.lang.LinkageError result = new java.lang.IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                result = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
        }

        /**
         * The cast to T is erased, so any throwable is thrown without checked-exception wrapping;
         * it never returns, and callers put throw in front only so Java sees the branch ends.
         */
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable x) throws T {
            throw (T) x;
        }
    }

}

/*
 * Draws a horizontal progress bar in a Swing panel: a light grey track, a red fill whose width is
 * the value's share of the min–max range, and a centred black caption built from a format string,
 * the current and maximum values and a whole-number percentage. Setters store a field and request
 * a repaint, and paintComponent reads all four fields on the next paint. Most drawing, formatting
 * and logging steps go through private static helpers. The first time a helper runs, it links a
 * call site through the bootstrap method that bootstrapHandle looks up, then caches the call site
 * or the linkage error in its own slot of the CallSiteLinkage table. Later calls reuse the cached
 * call site's target, so each slot is linked at most once.
 */
package com.galletec.nxt.components;

import java.awt.Color;
import java.awt.Dimension;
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

import javax.swing.JPanel;

/**
 * ProgressBar is a Swing JPanel component that provides visual feedback for a process's completion status.
 * It displays progress as a filled bar, with configurable min, max, and current values,
 * and shows a progress string on the bar itself.
 */
public class ProgressBar extends JPanel {
    /**
     * Built during class initialisation by two linked helpers: getName (slot 2) turns the class
     * object into a string, and getLogger (slot 0) turns that string into the Logger that
     * paintComponent uses to report font errors. A failure to link either slot surfaces here as an
     * error while the class is being initialised.
     */
    private static final Logger logger = getLogger(getName(ProgressBar.class));

    /** The format string shown on the progress bar; it receives the current and maximum values. */
    private String progressString = ImagePanel$MenuButton.decryptString("");
    /** The minimum value for the progress range. Defaults to 0. */
    private int minValue = 0;
    /** The maximum value for the progress range. Defaults to 100. */
    private int maxValue = 100;
    /** The current value of the progress. */
    private int value = 0;

    /**
     * Gets the progress string.
     *
     * @return The progress string.
     */
    public String getProgressString() {
        return progressString;
    }

    /**
     * Sets the progress string to be displayed on the bar.
     * It is used as a format string with the current and maximum values as arguments.
     *
     * @param progressString The progress string.
     */
    public void setProgressString(String progressString) {
        this.progressString = progressString;
        // repaint only queues a paint request; the caption is rebuilt from this field inside
        // paintComponent, so there is no cached caption to refresh.
        repaint();
    }

    /**
     * Resets the progress bar to its initial state: value = 0, minValue = 0, maxValue = 100,
     * and replaces the progress string.
     */
    public void resetProgress() {
        // Unlike the setters, this method requests no repaint, so the reset values appear only
        // when something else triggers a paint.
        this.value = 0;
        this.maxValue = 100;
        this.minValue = 0;
        this.progressString = ImagePanel$MenuButton.decryptString("");
    }

    /**
     * Gets the minimum value for the progress range.
     *
     * @return The minimum value.
     */
    public int getMinValue() {
        return minValue;
    }

    /**
     * Sets the minimum value for the progress range.
     *
     * @param minValue The new minimum value.
     */
    public void setMinValue(int minValue) {
        // No check keeps minValue below maxValue. paintComponent divides by their difference, so
        // equal values make the fill ratio a float NaN or infinity rather than an exception.
        this.minValue = minValue;
        repaint();
    }

    /**
     * Gets the maximum value for the progress range.
     *
     * @return The maximum value.
     */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Sets the maximum value for the progress range.
     *
     * @param maxValue The new maximum value.
     */
    public void setMaxValue(int maxValue) {
        // Same unchecked range rule as setMinValue; a maxValue below minValue makes the
        // denominator negative and flips the sign of the fill ratio.
        this.maxValue = maxValue;
        repaint();
    }

    /**
     * Gets the current value of the progress.
     *
     * @return The current value.
     */
    public int getValue() {
        return value;
    }

    /**
     * Sets the current value of the progress.
     *
     * @param value The new current value.
     */
    public void setValue(int value) {
        // Values outside the range are not clamped: with min 0 and max 100, a value of 150 gives a
        // ratio of 1.5, so the fill asks for more than the panel width and the caption percentage
        // reads 150.
        this.value = value;
        repaint();
    }

    /**
     * Constructs a new ProgressBar with a default preferred size and transparent background.
     */
    public ProgressBar() {
        // The 100 by 18 preferred size is only a layout hint; paintComponent always uses the
        // actual getWidth and getHeight.
        setPreferredSize(new Dimension(100, 18));
        // Non-opaque tells Swing that pixels this component leaves unpainted may show the parent,
        // even though paintComponent fills its whole area with the track colour.
        setOpaque(false);
    }

    /**
     * Paints the progress bar. This method draws the background, the filled portion representing progress,
     * and the progress string. It utilizes anti-aliasing for smoother graphics.
     *
     * @param grphcs The {@link Graphics} context for drawing.
     */
    @Override
    public void paintComponent(Graphics grphcs) {
        super.paintComponent(grphcs);
        // The slot-3 helper's result is cast to Graphics2D, which the rendering-hint call needs,
        // and is handed to dispose at the end of this method. A target returning a Graphics that
        // is not a Graphics2D would fail this cast with ClassCastException.
        Graphics2D g2d = (Graphics2D) createGraphics(grphcs);
        setRenderingHint(g2d, RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        setColor(g2d, new Color(216, 216, 216));
        // The track covers the whole component first, and the fill drawn next paints over its left
        // part, so these two fills must stay in this order.
        fillRect(g2d, 0, 0, getWidth(), getHeight());
        setColorAgain(g2d, new Color(255, 40, 20));
        // Fill ratio: with min 0, max 100 and value 25 this is 25 / 100 = 0.25. The cast to float
        // before dividing makes it a float division, so it keeps fractions and does not throw when
        // max equals min.
        float percent = ((float) (value - minValue)) / (maxValue - minValue);
        // Fill width is the panel width times the ratio, rounded from float to int by the slot-9
        // helper: a 200-pixel panel at 0.25 gets a 50-pixel red bar starting at the left edge.
        fillRectAgain(g2d, 0, 0, round(getWidth() * percent), getHeight());
        try {
            // Lets the compiler accept the checked exceptions thrown through the linked call sites.
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // The font is built from a name and from a size boxed into a Float by toFloat (slot
            // 11). The catch below handles IOException or FontFormatException raised by any helper
            // in this block, which rethrow passes up unchanged.
            Font font = newFont(ImagePanel$MenuButton.decryptString(""), toFloat(14.0F));
            setFont(g2d, font);
            setColorThird(g2d, new Color(0, 0, 0));
            // Caption: the format string receives value and maxValue as boxed Integers. The result
            // is then joined with a second piece and with a percentage text, made by appending the
            // truncated percent and then a third piece to a new StringBuilder. The int cast
            // truncates toward zero, so a ratio of 0.257 shows 25, not 26.
            String progressString = joinText(format(this.progressString, new Object[]{toInteger(value), toIntegerAgain(maxValue)}),
                    ImagePanel$MenuButton.decryptString(""),
                    toString(append(appendInt(new StringBuilder(), (int) (percent * 100.0F)), ImagePanel$MenuButton.decryptString(""))));
            // Width is measured with the metrics of the font just set on g2d, so setFont must come
            // before this call or the centring uses the wrong font.
            FontMetrics fontMetrics = getFontMetrics(g2d);
            Rectangle2D stringBounds = getStringBounds(fontMetrics, progressString, g2d);
            int stringWidth = (int) rectWidth(stringBounds);
            int stringHeight = getSize(font);
            // Horizontal centring uses integer halves: a 100-pixel panel and a 41-pixel caption
            // give 50 - 20 = 30. The y coordinate is the int that the slot-25 helper returns for
            // the font, used directly as the baseline.
            drawString(g2d, progressString, getWidth() / 2 - stringWidth / 2, stringHeight);
        } catch (IOException | FontFormatException ex) {
            // Only the two checked font-related exceptions are caught. The message is logged
            // through the slot-26 helper and painting continues to dispose, so a failure before
            // drawString leaves the bar drawn without a caption.
            warning(logger, getMessage(ex));
        }
        // Runs after both the normal path and the logged-exception path.
        dispose(g2d);
    }

    /**
     * Bootstrap that decodes the target class, method name and descriptor from an encoded specification.
     */
    private static java.lang.Object resolveCallSite(java.lang.invoke.MethodHandles.Lookup l, String n, java.lang.invoke.MethodType t, String e) {
        // Called as a bootstrap with the lookup, an invocation name, the call-site type and an
        // encoded specification. It returns a ConstantCallSite whose target never changes, so the
        // resolution below runs once per linked site.
        java.lang.invoke.MethodHandle resolved;
        try {
            // Four 32-bit mixing registers and the current keystream value. They start at zero and
            // are never reset, so each block of keystream depends on every block before it.
            int xr0 = 0, xr1 = 0, xr2 = 0, xr3 = 0, xc = 0;
            // The key is built from the first eight characters of the name.
            char[] keyChars = n.toCharArray();
            int[] k = new int[4];
            // Each key word packs two name characters, with the odd-indexed one in the high 16
            // bits: characters 'a' and 'b' at positions 0 and 1 give 0x00620061. The name must
            // have at least eight characters; otherwise the array access throws, and the catch
            // below turns that into BootstrapMethodError.
            k[0] = keyChars[1] << 16 | keyChars[0];
            k[1] = keyChars[3] << 16 | keyChars[2];
            k[2] = keyChars[5] << 16 | keyChars[4];
            k[3] = keyChars[7] << 16 | keyChars[6];
            char[] spec = e.toCharArray();
            int length = spec.length;
            // XORs the specification in place, one character per step, with a keystream derived
            // from the key.
            for (int xi = 0; xi < length; xi++) {
                // At the first character and every eighth after it, the registers are stirred
                // through 48 rounds. Each round adds a shifted-and-XORed copy of another register,
                // plus the key word picked by round number modulo 4, plus the round number; int
                // overflow simply wraps.
                if (xi % 8 == 0) {
                    for (int xj = 0; xj <= 47; xj++) {
                        xr1 += xr0 + ((xr0 << 6) ^ (xr0 >> 8)) + (k[xj % 4] + xj);
                        xr0 += xr1 + ((xr1 << 6) ^ (xr1 >> 8)) + (k[xj % 4] + xj);
                        xr3 += xr2 + ((xr2 << 6) ^ (xr2 >> 8)) + (k[xj % 4] + xj);
                        xr2 += xr3 + ((xr3 << 6) ^ (xr3 >> 8)) + (k[xj % 4] + xj);
                    }
                }
                // Within a block of eight, positions 0, 2, 4 and 6 take the high 16 bits of xr0 or
                // xr2, and positions 1, 3, 5 and 7 take xr1 or xr3 whole. The compound XOR below
                // narrows to char, so only the low 16 bits of the chosen value matter.
                switch (xi % 8) {
                    case 0:
                        xc = xr0 >> 16;
                        break;
                    case 1:
                        xc = xr1;
                        break;
                    case 2:
                        xc = xr2 >> 16;
                        break;
                    case 3:
                        xc = xr3;
                        break;
                    case 4:
                        xc = xr0 >> 16;
                        break;
                    case 5:
                        xc = xr1;
                        break;
                    case 6:
                        xc = xr2 >> 16;
                        break;
                    case 7:
                        xc = xr3;
                        break;
                    default:
                        break;
                }
                spec[xi] ^= xc;
            }
            // Layout: kind, class name length, class name, method name length, method name, descriptor.
            Class owner = Class.forName(new String(spec, 2, spec[1]));
            java.lang.invoke.MethodHandle found;
            // Worked layout: with a class-name length of 16 and a method-name length of 8, the
            // class name fills indices 2 to 17, the method-name length sits at 18, the name fills
            // 19 to 26, and the descriptor runs from 27 to the end. Kind 0xB8 takes findStatic;
            // every other kind value is looked up as a virtual method.
            switch (spec[0]) {
                case '\u00b8': // invokestatic
                    // The descriptor is parsed into a MethodType with ProgressBar's class loader.
                    // The lookup must have access to the member, or the find call throws.
                    found = l.findStatic(owner, new String(spec, spec[1] + 3, spec[spec[1] + 2]), MethodType.fromMethodDescriptorString(new String(spec, spec[1] + spec[spec[1] + 2] + 3, spec.length - (spec[1] + spec[spec[1] + 2] + 3)), ProgressBar.class.getClassLoader()));
                    break;
                default:
                    found = l.findVirtual(owner, new String(spec, spec[1] + 3, spec[spec[1] + 2]), MethodType.fromMethodDescriptorString(new String(spec, spec[1] + spec[spec[1] + 2] + 3, spec.length - (spec[1] + spec[spec[1] + 2] + 3)), ProgressBar.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the exact call-site type, adding casts, boxing or
            // unboxing, so that a call site declared with Object parameters can reach a method
            // with more specific ones.
            resolved = found.asType(t);
        } catch (Exception me) {
            // Any failure in decoding, class loading, lookup or type adaptation becomes a
            // BootstrapMethodError with no cause attached, so the original exception does not
            // reach callers.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(resolved);
    }

    /**
     * Lazy call-site helper for slot 0, typed from Object to Logger. The first call finds the slot
     * empty, links a call site through the bootstrap handle and stores it; later calls go straight
     * to invoking the cached target.
     */
    private static Logger getLogger(Object a0) {
        // Reads the slot without locking. Two threads may both see null and both link, but store
        // keeps only the first result, so both end up using the same cell.
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                // createCallSite also checks that the returned target's type equals loggerType, so
                // a mismatched link fails here rather than at invocation.
                cell = CallSiteLinkage.store(0, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError cause) {
                // A linkage failure is stored too, so every later call rethrows that same error
                // from get instead of trying to link again.
                cell = CallSiteLinkage.store(0, null, cause);
            }
        }
        try {
            // invokeExact requires the static argument and return types to match loggerType
            // exactly, which is why the argument is declared Object and the result is cast to
            // Logger.
            return (Logger) ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            // Any throwable from the target, checked or not, is rethrown unchanged by rethrow. The
            // throw keyword only satisfies the compiler, since rethrow never returns.
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * Slot 1 caches the bootstrap MethodHandle itself rather than a call site, so all other
     * helpers share one lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                // Looks up a static method of this class with the bootstrapType signature (Lookup,
                // String, MethodType, String) returning Object, the same shape as resolveCallSite.
                cell = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(ProgressBar.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                // Checked reflection failures are converted by toError into the matching
                // LinkageError, so they can be cached and rethrown like other linkage errors.
                cell = CallSiteLinkage.store(1, null, CallSiteLinkage.toError(cause));
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(1, null, cause);
            }
        }
        // If the lookup failed, get throws the cached error here. The calling helper's
        // LinkageError handler then catches it and caches it in that helper's slot as well.
        return (MethodHandle) cell.get();
    }

    /**
     * Describes the bootstrap signature; it must match the looked-up method exactly, or findStatic
     * reports no such method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * Call-site type for slot 0: one Object argument and a Logger result. createCallSite compares
     * the linked target against this type.
     */
    private static MethodType loggerType() {
        Class<?>[] p = {Object.class};
        return MethodType.methodType(Logger.class, p);
    }

    /**
     * Slot 2 helper, typed from Object to String. Its call is the argument of getLogger in the
     * logger field, so it is the first helper to run.
     */
    private static String getName(Object a0) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(2, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(2, null, cause);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * Shared by slots 2, 18 and 27, which all turn one Object into a String; each slot still links
     * its own call site.
     */
    private static MethodType stringFromObjectType() {
        Class<?>[] p = {Object.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Slot 3 helper, called once per paint to obtain the Graphics that paintComponent draws on and
     * later passes to dispose.
     */
    private static Graphics createGraphics(Object a0) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(3, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", graphicsType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(3, null, cause);
            }
        }
        try {
            return (Graphics) ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * The result type is Graphics, not Graphics2D; the narrowing cast happens in paintComponent.
     */
    private static MethodType graphicsType() {
        Class<?>[] p = {Object.class};
        return MethodType.methodType(Graphics.class, p);
    }

    /**
     * Slot 4 helper with three Object arguments and no result; paintComponent passes the
     * Graphics2D, a rendering-hint key and its value.
     */
    private static void setRenderingHint(Object a0, Object a1, Object a2) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(4, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", hintType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(4, null, cause);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(a0, a1, a2);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType hintType() {
        Class<?>[] p = {Object.class, Object.class, Object.class};
        return MethodType.methodType(void.class, p);
    }

    /**
     * Slot 5 helper with two Object arguments and no result; in paintComponent it receives the
     * graphics and the grey track colour.
     */
    private static void setColor(Object a0, Object a1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(5, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectPairType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(5, null, cause);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * Used by slots 5, 7, 12, 13 and 26. The type is the same, but each slot links independently,
     * so each can be bound to a different target.
     */
    private static MethodType voidObjectPairType() {
        Class<?>[] p = {Object.class, Object.class};
        return MethodType.methodType(void.class, p);
    }

    /**
     * Slot 6 helper taking the graphics and four ints; paintComponent calls it with the full
     * component bounds, so x and y are 0.
     */
    private static void fillRect(Object a0, int a1, int a2, int a3, int a4) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(6, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", rectType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(6, null, cause);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(a0, a1, a2, a3, a4);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * Shared by slots 6 and 8. The four int parameters stay primitive, so coordinates are not
     * boxed.
     */
    private static MethodType rectType() {
        Class<?>[] p = {Object.class, int.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, p);
    }

    /**
     * Slot 7 helper, with the same type as slot 5 but a separate call site; it receives the red
     * fill colour.
     */
    private static void setColorAgain(Object a0, Object a1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(7, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectPairType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(7, null, cause);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * Slot 8 helper, with the same type as slot 6; called with the rounded fill width and the full
     * height.
     */
    private static void fillRectAgain(Object a0, int a1, int a2, int a3, int a4) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(8, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", rectType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(8, null, cause);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(a0, a1, a2, a3, a4);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * Slot 9 helper from float to int; its result is used as the fill width.
     */
    private static int round(float a0) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(9, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", floatToIntType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(9, null, cause);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType floatToIntType() {
        Class<?>[] p = {float.class};
        return MethodType.methodType(int.class, p);
    }

    /**
     * Slot 10 helper building the Font from two Objects, a name string and a boxed Float size. A
     * checked exception from its target escapes through rethrow to the catch in paintComponent.
     */
    private static Font newFont(Object a0, Object a1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(10, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", fontType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(10, null, cause);
            }
        }
        try {
            return (Font) ((CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType fontType() {
        Class<?>[] p = {Object.class, Object.class};
        return MethodType.methodType(Font.class, p);
    }

    /**
     * Slot 11 helper boxing a float into a Float, because newFont takes its size as an Object and
     * invokeExact needs that exact type.
     */
    private static Float toFloat(float a0) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(11, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", floatBoxType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(11, null, cause);
            }
        }
        try {
            return (Float) ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType floatBoxType() {
        Class<?>[] p = {float.class};
        return MethodType.methodType(Float.class, p);
    }

    /**
     * Slot 12 helper, with two Objects and no result; it sets the caption font on the graphics
     * before measuring.
     */
    private static void setFont(Object a0, Object a1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(12, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectPairType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(12, null, cause);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * Slot 13 helper; receives the black caption colour.
     */
    private static void setColorThird(Object a0, Object a1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(13, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectPairType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(13, null, cause);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * Slot 14 helper joining three Objects into one String; paintComponent passes the formatted
     * text, a second piece and the percentage text, in that order.
     */
    private static String joinText(Object a0, Object a1, Object a2) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(14, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", joinType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(14, null, cause);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a0, a1, a2);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType joinType() {
        Class<?>[] p = {Object.class, Object.class, Object.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Slot 15 helper taking an Object format and an Object array of arguments; the array is built
     * fresh in each paint with value and maxValue.
     */
    private static String format(Object a0, Object[] a1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(15, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", formatType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(15, null, cause);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType formatType() {
        Class<?>[] p = {Object.class, Object[].class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Slot 16 helper boxing value into an Integer for the format arguments.
     */
    private static Integer toInteger(int a0) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(16, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", intBoxType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(16, null, cause);
            }
        }
        try {
            return (Integer) ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType intBoxType() {
        Class<?>[] p = {int.class};
        return MethodType.methodType(Integer.class, p);
    }

    /**
     * Slot 17 helper, with the same type as slot 16 but linked separately, used for maxValue.
     */
    private static Integer toIntegerAgain(int a0) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(17, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", intBoxType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(17, null, cause);
            }
        }
        try {
            return (Integer) ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * Slot 18 helper turning the built StringBuilder into the percentage String.
     */
    private static String toString(Object a0) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(18, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(18, null, cause);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * Slot 19 helper appending an Object to a StringBuilder. It returns the StringBuilder, which
     * lets paintComponent chain it after appendInt.
     */
    private static StringBuilder append(Object a0, Object a1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(19, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(19, null, cause);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType appendType() {
        Class<?>[] p = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, p);
    }

    /**
     * Slot 20 helper appending an int. Its first argument is the new, empty StringBuilder, so the
     * percentage number comes first in the text.
     */
    private static StringBuilder appendInt(Object a0, int a1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(20, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", appendIntType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(20, null, cause);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType appendIntType() {
        Class<?>[] p = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, p);
    }

    /**
     * Slot 21 helper yielding a double from one Object; paintComponent truncates the result to int
     * to get the caption width.
     */
    private static double rectWidth(Object a0) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(21, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", doubleType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(21, null, cause);
            }
        }
        try {
            return (double) ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType doubleType() {
        Class<?>[] p = {Object.class};
        return MethodType.methodType(double.class, p);
    }

    /**
     * Slot 22 helper taking metrics, text and graphics, in that order, and returning the caption's
     * bounds.
     */
    private static Rectangle2D getStringBounds(Object a0, Object a1, Object a2) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(22, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", boundsType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(22, null, cause);
            }
        }
        try {
            return (Rectangle2D) ((CallSite) cell.get()).getTarget().invokeExact(a0, a1, a2);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType boundsType() {
        Class<?>[] p = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Rectangle2D.class, p);
    }

    /**
     * Slot 23 helper reading metrics from the graphics. It must run after setFont so that the
     * metrics match the caption font.
     */
    private static FontMetrics getFontMetrics(Object a0) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(23, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", metricsType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(23, null, cause);
            }
        }
        try {
            return (FontMetrics) ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType metricsType() {
        Class<?>[] p = {Object.class};
        return MethodType.methodType(FontMetrics.class, p);
    }

    /**
     * Slot 24 helper taking the graphics, the text, then x and y as ints.
     */
    private static void drawString(Object a0, Object a1, int a2, int a3) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(24, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", drawType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(24, null, cause);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(a0, a1, a2, a3);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType drawType() {
        Class<?>[] p = {Object.class, Object.class, int.class, int.class};
        return MethodType.methodType(void.class, p);
    }

    /**
     * Slot 25 helper yielding an int from the Font; paintComponent uses the result as the
     * caption's y coordinate.
     */
    private static int getSize(Object a0) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(25);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(25, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(25, null, cause);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType intFromObjectType() {
        Class<?>[] p = {Object.class};
        return MethodType.methodType(int.class, p);
    }

    /**
     * Slot 26 helper taking the logger and a message; it is only reached from the exception
     * handler in paintComponent.
     */
    private static void warning(Object a0, Object a1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(26);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(26, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectPairType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(26, null, cause);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * Slot 27 helper extracting a String from the caught exception for the log message.
     */
    private static String getMessage(Object a0) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(27);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(27, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(27, null, cause);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    /**
     * Slot 28, the last of the 29 slots; takes the graphics and returns nothing.
     */
    private static void dispose(Object a0) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(28);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(28, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError cause) {
                cell = CallSiteLinkage.store(28, null, cause);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(a0);
        } catch (Throwable cause) {
            throw CallSiteLinkage.rethrow(cause);
        }
    }

    private static MethodType voidObjectType() {
        Class<?>[] p = {Object.class};
        return MethodType.methodType(void.class, p);
    }

    /**
     * Caches the linked call site or the linkage error for each call site index.
     */
    private static final class CallSiteLinkage {
        /**
         * One slot per helper, indices 0 to 28. A null slot means not yet linked, and a slot is
         * never replaced once set, because store only writes over null.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(29);

        /**
         * Holds either a linked CallSite or, for slot 1, the bootstrap MethodHandle; it is null
         * when linking failed.
         */
        final Object value;
        /**
         * Non-null only when linking failed; get throws it instead of returning value.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int index, Object value, LinkageError error) {
            // compareAndSet writes only if the slot is still empty. Reading back afterward returns
            // whichever cell won, which may be another thread's, so all callers share a single
            // outcome.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // The same LinkageError instance is thrown on every call, so its stack trace shows
                // where it was first created, not the current caller.
                throw error;
            }
            return value;
        }

        static Object createCallSite(MethodHandle bootstrap, Object... args) {
            try {
                // Invokes the bootstrap with lookup, name, type and specification;
                // invokeWithArguments adapts the argument list to the bootstrap's declared types.
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected call-site type. A target of any other type is rejected,
                // so the invokeExact calls in the helpers cannot later fail with a type mismatch.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error cause) {
                // Errors such as BootstrapMethodError or LinkageError pass through unchanged. Any
                // other throwable, including the ClassCastException and WrongMethodTypeException
                // above, is wrapped in BootstrapMethodError.
                throw cause;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap with at least two parameters whose first is a Lookup.
                // The result of invoking it goes through an identity handle for the class in
                // args[2], which casts or unboxes it to that type; any other shape raises
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error cause) {
                throw cause;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError toError(ReflectiveOperationException cause) {
            // If the reflective exception wraps a LinkageError, that inner error is returned as
            // is, with no new wrapper.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // The default is IncompatibleClassChangeError. The three checks below replace it with
            // the error matching the specific exception type, and at most one of them can match.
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
            // The new error's cause is the inner cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        /**
         * Throws its argument as an unchecked T, so checked exceptions pass through helpers whose
         * signatures declare none. The RuntimeException return type lets callers write throw
         * rethrow(cause), and the method never actually returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

/*
 * Paints the panel by letting Swing paint first, then passing the Graphics, RenderingHints values,
 * two Color objects, two 75.0 Float sizes and the strings from ImagePanel$MenuButton.decryptString
 * through small static helpers that each invoke their own linked call site. The paint path
 * measures the first text so that the second starts where the first ends, x 50 plus its width, and
 * computes each baseline from the panel height and the current metrics. On first use each helper
 * links through bootstrap, which turns a spec string into an owner class, a member name and a
 * descriptor and wraps the handle in a ConstantCallSite. CallSiteLinkage keeps the first stored
 * result, or the LinkageError from linking, in one of 30 shared slots, so later calls reuse the
 * site or rethrow the same error.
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

import javax.swing.JPanel;

/**
 * Holds no instance state of its own; all linking state lives in the static CallSiteLinkage cells,
 * so every LogoPanel instance shares the same linked sites.
 */
public class LogoPanel extends JPanel {
    /**
     * Built during class initialisation: makeClassName runs first and fills cell 2, then
     * makeLogger fills cell 0, so any linking failure here surfaces as an error while the class is
     * initialised.
     */
    private static final Logger logger = makeLogger(makeClassName(GraphButton.class));

    /**
     * Each call below goes through a helper with its own cell, so the first paint links every site
     * and later paints only read the cells.
     */
    @Override
    public void paintComponent(java.awt.Graphics g) {
        // Called before any drawing so that JPanel's own painting runs first and the later calls
        // draw over it.
        super.paintComponent(g);
        // make2d is declared to return Graphics, so the cast to Graphics2D throws
        // ClassCastException if the linked target returns another Graphics subtype.
        java.awt.Graphics2D g2d = (java.awt.Graphics2D) make2d(g);
        setRenderQuality(g2d, java.awt.RenderingHints.KEY_ANTIALIASING,
                java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

        int[] logoRgb = {};
        int[] logoAccent = {};
        // Each component must lie in 0–255 or the Color constructor throws
        // IllegalArgumentException.
        Color red = new Color(255, 28, 26);
        setColorTo(g2d, red);
        configure(g2d, logoRgb, logoAccent, 6);

// LOGO RENDERING
        try {
            // Never taken; declares the checked exceptions the linked calls may throw
            if (false) {
                throw (FontFormatException) null;
            }
            if (false) {
                throw (IOException) null;
            }

            // Evaluation order is decryptString, then toFloat (cell 9), which boxes 75.0f into a
            // Float, then makeFont (cell 8), and finally setFont (cell 7).
            setFont(g2d, makeFont(ImagePanel$MenuButton.decryptString(""), toFloat(75.0f)));
            setBlackColor(g2d, new Color(0, 0, 0));

            // Left edge of the first text run, in pixels from the panel's left border.
            int xPos = 50;
            String logoTextBlack = ImagePanel$MenuButton.decryptString("");
            FontMetrics fmBlack = getFontMetrics(g2d);
            // The static getWidth(Object) overload is chosen here, not JPanel's no-argument
            // getWidth(). The double is truncated by the int cast, e.g. 212.7 becomes 212, so the
            // second run may start up to under one pixel left of the exact end.
            int widthBlack = (int) getWidth(getStringBounds(fmBlack, logoTextBlack, g2d));
            // getHeight() is the panel's own height. Worked example: panel 100, metrics height 88,
            // ascent 70 gives (100 − 88) / 2 = 6, plus 70 is 76, minus 2 is 74. Integer division
            // truncates toward zero, so a metrics height larger than the panel gives a negative
            // first term, e.g. −13 / 2 = −6.
            int yPos = (getHeight() -
                    getHeightOf(fontMetricsForHeight(g2d)))
                    / 2 + getAscentOf(fontMetricsForAscent(g2d)) - 2;
            // Drawn at x 50 and the computed y, with whatever font and color the earlier linked
            // calls left on g2d.
            drawString(g2d, logoTextBlack, xPos, yPos);

            // With a measured width of 212 the second run starts at 50 + 212 = 262.
            xPos += widthBlack;
            // Uses cells 19, 20 and 21 rather than reusing 7, 8 and 9, even though the method
            // types match, so each of these call sites is linked independently.
            applyFont(g2d, createOtherFont(ImagePanel$MenuButton.decryptString(""), toFloatValue(75.0f)));
            String secondText = ImagePanel$MenuButton.decryptString("");
            // The y value is recomputed with metrics fetched after applyFont, so if the two fonts
            // differ in height or ascent the two baselines can differ.
            drawOtherString(g2d, secondText, xPos, (getHeight() -
                    getOtherHeightOf(otherFontMetricsForHeight(g2d))) / 2 + getOtherAscentOf(
                    otherFontMetricsForAscent(g2d)) - 2);
        } catch (FontFormatException | IOException e) {
            // Only the two checked exceptions land here, and drawing stops at the call that threw.
            // Any other throwable leaves paintComponent before dispose runs.
            severe(logger, getMessage(e));
        }
        // Runs after the try whether the whole logo was drawn or one of the two caught exceptions
        // cut it short.
        dispose(g2d);
    }

    // Resolves the encoded method reference behind each linked call site
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String spec) {
        // The loop body sets done before any work, so it runs once: success returns from inside,
        // and an exception ends the loop and reaches the throw below.
        boolean done = false;
        Exception lastError = null;
        while (!done) try {
            done = true;
            // Four running accumulators that all start at zero and carry over from one 8-char
            // block to the next.
            int hashA = 0, hashB = 0, hashC = 0, hashD = 0;
            // Each key word packs two name chars, the odd-index one in the high 16 bits, e.g.
            // chars 0x61 and 0x62 give key[0] = 0x00620061. The name needs at least 8 chars; a
            // shorter one throws ArrayIndexOutOfBoundsException, which is caught and ends in
            // BootstrapMethodError.
            int[] key = new int[4];
            char[] nameChars = (char[]) name.toCharArray();
            key[0] = (nameChars[1] << 16) | nameChars[0];
            key[1] = (nameChars[3] << 16) | nameChars[2];
            key[2] = (nameChars[5] << 16) | nameChars[4];
            key[3] = (nameChars[7] << 16) | nameChars[6];
            // toCharArray returns a fresh array, so the in-place XOR below leaves the spec string
            // itself unchanged.
            char[] chars = spec.toCharArray();
            int length = chars.length;
            for (int index = 0; index < length; ++index) {
                // At indices 0, 8, 16 and so on, 48 rounds (0 through 47) advance all four
                // accumulators, mixing in key[round % 4] + round. The state is not reset between
                // blocks, so later blocks depend on every earlier round.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; ++round) {
                        hashB += hashA + ((hashA << 6) ^ (hashA >> 8)) + (key[round % 4] + round);
                        hashA += hashB + ((hashB << 6) ^ (hashB >> 8)) + (key[round % 4] + round);
                        hashD += hashC + ((hashC << 6) ^ (hashC >> 8)) + (key[round % 4] + round);
                        hashC += hashD + ((hashD << 6) ^ (hashD >> 8)) + (key[round % 4] + round);
                    }
                }
                // Positions 0 and 4 take bits 16–31 of hashA, 1 and 5 the low 16 bits of hashB, 2
                // and 6 the high half of hashC, and 3 and 7 the low half of hashD. The char cast
                // keeps only 16 bits, so the sign fill from >> has no effect. Positions 4–7 reuse
                // the values of 0–3 because no mixing happens in between.
                switch (index % 8) {
                    case 0 -> chars[index] ^= (char) (hashA >> 16);
                    case 1 -> chars[index] ^= (char) (hashB);
                    case 2 -> chars[index] ^= (char) (hashC >> 16);
                    case 3 -> chars[index] ^= (char) (hashD);
                    case 4 -> chars[index] ^= (char) (hashA >> 16);
                    case 5 -> chars[index] ^= (char) (hashB);
                    case 6 -> chars[index] ^= (char) (hashC >> 16);
                    case 7 -> chars[index] ^= (char) (hashD);
                }
            }
            // Transformed layout: chars[0] selects the lookup kind, chars[1] is the owner class
            // name's length, and the name starts at index 2. Example: length 16 puts the name at
            // 2–17, the member-name length at 18 and the member name from 19; with length 5 the
            // descriptor runs from 24 to the end.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            // The value 184 selects a static lookup; every other value selects a virtual one,
            // whose handle takes the receiver as its first parameter. The descriptor is resolved
            // with LogoPanel's class loader.
            MethodHandle handle = switch (chars[0]) {
                case 184 ->
                        lookup.findStatic(owner, new String((char[]) chars, (int) chars[1] + 3, (int) chars[(int) chars[1] + 2]), MethodType.fromMethodDescriptorString(new String((char[]) chars, (int) chars[1] + (int) chars[(int) chars[1] + 2] + 3, (int) chars.length - ((int) chars[1] + (int) chars[(int) chars[1] + 2] + 3)), LogoPanel.class.getClassLoader()));
                default ->
                        lookup.findVirtual(owner, new String((char[]) chars, (int) chars[1] + 3, (int) chars[(int) chars[1] + 2]), MethodType.fromMethodDescriptorString(new String((char[]) chars, (int) chars[1] + (int) chars[(int) chars[1] + 2] + 3, (int) chars.length - ((int) chars[1] + (int) chars[(int) chars[1] + 2] + 3)), LogoPanel.class.getClassLoader()));
            };
            // Adapts the found handle to the requested call-site type, e.g. a virtual (Graphics2D,
            // Color)void handle becomes (Object, Object)void with reference casts inserted, so a
            // wrongly typed argument fails with ClassCastException when the site is invoked.
            handle = handle.asType(type);
            // A ConstantCallSite's target never changes, so the first successful link fixes what
            // each helper calls for the life of the class.
            return new ConstantCallSite(handle);
        } catch (Exception e) {
            lastError = e;
        }
        // Reached only when the try body threw; the error carries no cause.
        throw new BootstrapMethodError();
    }

    /**
     * One cell value: either a linked object with no error or no object with a stored error. The
     * static array holds one cell per helper, indices 0 through 29.
     */
    private static final class CallSiteLinkage {
        /**
         * Each helper reads and writes only its own fixed index. An index of 30 or more makes get
         * and compareAndSet throw IndexOutOfBoundsException, so a new helper needs a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(30);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only replaces null, so when two threads link at once the first stored
         * linkage wins, the other is dropped, and both callers get the winner back from the second
         * read.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link is not retried: every later call through this cell rethrows the same
         * stored error object.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type, spec) and accepts only a CallSite
         * whose target type equals arguments[2], the requested MethodType. Errors pass through
         * unchanged and other throwables are wrapped in BootstrapMethodError, a LinkageError, so
         * the helpers' catch blocks store them in the cell.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
         * result through identity of the class in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned
         * as is; otherwise the exception type picks IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError, with IncompatibleClassChangeError as the default. The new error's
         * cause is the underlying cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                result = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                result = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                result = new NoSuchFieldError(cause.getMessage());
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * The unchecked cast to T is erased, so any throwable, checked ones included, leaves a
         * method that does not declare it. Callers write throw pass(...) so the compiler treats
         * the statement as ending; the return type is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Shared helper pattern: read the cell, link through the bootstrap handle with this helper's
     * MethodType when the cell is empty, and store either the CallSite or the LinkageError. Then
     * invokeExact, whose symbolic type, here (Object)Logger from the declared parameter and the
     * cast, must match the site's type exactly or WrongMethodTypeException is thrown.
     */
    private static Logger makeLogger(Object name) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", loggerMakeType(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
        }
        try {
            // linked.get() rethrows a stored linking error before any invocation is tried.
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to LogoPanel's static method of type (Lookup, String, MethodType,
     * String)Object. Every other helper calls this while linking, so a failure stored here is
     * rethrown into each of them, where it is caught and stored in their own cells.
     */
    private static MethodHandle bootBoot() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LogoPanel.class, "", bBoot()), null);
        } catch (ReflectiveOperationException failure) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same parameter order and return type as the bootstrap method, which findStatic needs to
     * match exactly.
     */
    private static MethodType bBoot() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType((Class<?>) Object.class, (Class<?>[]) parameters);
    }

    /**
     * Declared type for cell 0; site checks it against the linked target's type.
     */
    private static MethodType loggerMakeType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType((Class<?>) Logger.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 2, type (Object)String; during class initialisation it runs before makeLogger.
     */
    private static String makeClassName(Object type) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", className_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Also used by getMessage for cell 28, which has the same Object-to-String shape.
     */
    private static MethodType className_Type() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType((Class<?>) String.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 3; the declared Graphics return type is part of the exact invocation type.
     */
    private static Graphics make2d(Object graphics) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", make2d_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
        }
        try {
            return (Graphics) ((CallSite) linked.get()).getTarget().invokeExact(graphics);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType make2d_Type() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType((Class<?>) Graphics.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 4; three Object arguments and no result.
     */
    private static void setRenderQuality(Object graphics, Object key, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", setRenderQuality_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(graphics, key, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType setRenderQuality_Type() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType((Class<?>) void.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 5, type (Object, Object)void.
     */
    private static void setColorTo(Object graphics, Object color) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", voidSetColorTo(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(graphics, color);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType voidSetColorTo() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType((Class<?>) void.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 6; the int[] and int parameter types stay unconverted in the exact type, so passing
     * other array or numeric types needs a matching configure_Type.
     */
    private static void configure(Object graphics, int[] xValues, int[] yValues, int count) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", configure_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(graphics, xValues, yValues, count);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType configure_Type() {
        Class<?>[] parameters = {Object.class, int[].class, int[].class, int.class};
        return MethodType.methodType((Class<?>) void.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 7; its voidSetFont type is reused by severe for cell 27.
     */
    private static void setFont(Object graphics, Object font) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", voidSetFont(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(graphics, font);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType voidSetFont() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType((Class<?>) void.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 8; takes the name and the boxed size as Objects and returns Font.
     */
    private static Font makeFont(Object name, Object size) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", makeFont_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
        }
        try {
            return (Font) ((CallSite) linked.get()).getTarget().invokeExact(name, size);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType makeFont_Type() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType((Class<?>) Font.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 9, type (float)Float: a primitive argument and a boxed result, both fixed by
     * invokeExact.
     */
    private static Float toFloat(float value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", toFloat_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType toFloat_Type() {
        Class<?>[] parameters = {float.class};
        return MethodType.methodType((Class<?>) Float.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 10, type (Object, Object)void, the same shape as setColorTo but linked separately.
     */
    private static void setBlackColor(Object graphics, Object color) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", voidSetBlack(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(graphics, color);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType voidSetBlack() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType((Class<?>) void.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 11; the (double) cast gives a primitive return in the exact type. Declared static with
     * one parameter, it overloads but does not replace JPanel's getWidth().
     */
    private static double getWidth(Object bounds) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(11, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", doubleGetWidth(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(bounds);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType doubleGetWidth() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType((Class<?>) double.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 12; takes the metrics, the text and the graphics, in that order, and returns
     * Rectangle2D.
     */
    private static Rectangle2D getStringBounds(Object metrics, Object text, Object graphics) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(12, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", getStringBounds_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(12, null, error);
        }
        try {
            return (Rectangle2D) ((CallSite) linked.get()).getTarget().invokeExact(metrics, text, graphics);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType getStringBounds_Type() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType((Class<?>) Rectangle2D.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 13; supplies the metrics that are used only for the first text's width.
     */
    private static FontMetrics getFontMetrics(Object graphics) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(13, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", getFontMetrics_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(13, null, error);
        }
        try {
            return (FontMetrics) ((CallSite) linked.get()).getTarget().invokeExact(graphics);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType getFontMetrics_Type() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType((Class<?>) FontMetrics.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 14; drawString_Type is reused by drawOtherString for cell 22.
     */
    private static void drawString(Object graphics, Object text, int x, int y) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(14, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", drawString_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(14, null, error);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(graphics, text, x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType drawString_Type() {
        Class<?>[] parameters = {Object.class, Object.class, int.class, int.class};
        return MethodType.methodType((Class<?>) void.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 15, type (Object)int; intGetHeight is reused by getOtherHeightOf for cell 23.
     */
    private static int getHeightOf(Object metrics) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(15, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", intGetHeight(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(15, null, error);
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(metrics);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType intGetHeight() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType((Class<?>) int.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 16; called inside the first baseline expression, separately from the metrics used for
     * the width.
     */
    private static FontMetrics fontMetricsForHeight(Object graphics) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(16, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", fontMetricsForHeight_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(16, null, error);
        }
        try {
            return (FontMetrics) ((CallSite) linked.get()).getTarget().invokeExact(graphics);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType fontMetricsForHeight_Type() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType((Class<?>) FontMetrics.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 17; intGetAscent is reused by getOtherAscentOf for cell 25.
     */
    private static int getAscentOf(Object metrics) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(17, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", intGetAscent(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(17, null, error);
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(metrics);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType intGetAscent() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType((Class<?>) int.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 18; gives the metrics for the ascent term of the first baseline.
     */
    private static FontMetrics fontMetricsForAscent(Object graphics) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(18, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", fontMetricsForAscent_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(18, null, error);
        }
        try {
            return (FontMetrics) ((CallSite) linked.get()).getTarget().invokeExact(graphics);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType fontMetricsForAscent_Type() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType((Class<?>) FontMetrics.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 19, type (Object, Object)void.
     */
    private static void applyFont(Object graphics, Object font) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(19, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", applyFont_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(19, null, error);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(graphics, font);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType applyFont_Type() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType((Class<?>) void.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 20; same type as makeFont, linked separately.
     */
    private static Font createOtherFont(Object name, Object size) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(20, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", createOtherFont_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(20, null, error);
        }
        try {
            return (Font) ((CallSite) linked.get()).getTarget().invokeExact(name, size);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType createOtherFont_Type() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType((Class<?>) Font.class, (Class<?>[]) parameters);
    }

    /**
     * Cell 21; reuses toFloat_Type but links its own site.
     */
    private static Float toFloatValue(float value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(21, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", toFloat_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(21, null, error);
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 22; the same type as drawString, for the second text run.
     */
    private static void drawOtherString(Object graphics, Object text, int x, int y) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(22, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", drawString_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(22, null, error);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(graphics, text, x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 23; gives the height term of the second baseline.
     */
    private static int getOtherHeightOf(Object metrics) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(23, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", intGetHeight(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(23, null, error);
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(metrics);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 24; the metrics here are taken after applyFont has run.
     */
    private static FontMetrics otherFontMetricsForHeight(Object graphics) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(24, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", fontMetricsForHeight_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(24, null, error);
        }
        try {
            return (FontMetrics) ((CallSite) linked.get()).getTarget().invokeExact(graphics);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 25; gives the ascent term of the second baseline.
     */
    private static int getOtherAscentOf(Object metrics) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(25, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", intGetAscent(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(25, null, error);
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(metrics);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 26; the last metrics lookup of the paint path.
     */
    private static FontMetrics otherFontMetricsForAscent(Object graphics) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(26, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", fontMetricsForAscent_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(26, null, error);
        }
        try {
            return (FontMetrics) ((CallSite) linked.get()).getTarget().invokeExact(graphics);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 27; takes the logger and the message and is reached only from the catch block.
     */
    private static void severe(Object target, Object message) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(27, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", voidSetFont(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(27, null, error);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, message);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 28; linking happens on the first caught exception, not on the first paint.
     */
    private static String getMessage(Object exception) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(28, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", className_Type(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(28, null, error);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(exception);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 29, the last index of the 30-slot array.
     */
    private static void dispose(Object graphics) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(29, CallSiteLinkage.site((MethodHandle) bootBoot(), MethodHandles.lookup(), "", bGetWidth(), ""), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(29, null, error);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(graphics);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Type (Object)void for cell 29; no other helper uses it.
     */
    private static MethodType bGetWidth() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType((Class<?>) void.class, (Class<?>[]) parameters);
    }
}

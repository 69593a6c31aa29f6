/*
 * Paints a radio button as concentric circles sized from the component's height, fills an inner
 * dot when selected, and draws the label in a loaded font. The graphics, font and logging
 * operations go through private static wrappers. On first use, each wrapper asks a bootstrap
 * handle for a CallSite and caches either that call site or the LinkageError in its own slot of a
 * shared atomic array. It then invokes the call site's target. The bootstrap handle is itself
 * cached in slot 1, so it must resolve before any other slot can link. A slot is only written
 * while it is empty, so a failed link fails the same way on every later call.
 */
package com.galletec.nxt.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import javax.swing.JRadioButton;

/**
 * Custom implementation of {@link javax.swing.JRadioButton}.
 */
public class RadioButton extends JRadioButton {
    /**
     * Built during class initialisation, which links slots 1, 2 and 0 in that order before any
     * painting happens; an error raised here surfaces as a class initialisation failure.
     */
    private static final java.util.logging.Logger logger = getLogger(getClassName(RadioButton.class));

    /**
     * Overrides default paint implementation.
     *
     * @param g The {@link java.awt.Graphics} object.
     */
    @Override
    public void paintComponent(Graphics g) {
        // The cast to Graphics2D is needed because rendering hints and filling Shape objects are
        // Graphics2D operations.
        var g2d = (Graphics2D) asGraphics(g);

        // Antialiasing is turned on before any fill, so every circle below is drawn with smooth
        // edges.
        setRenderingHint(g2d, RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        setColor(g2d, new Color(255, 21, 21));
        // The outer disc's diameter equals the component height and it is anchored at the left
        // edge; a height of 20 gives a 20px disc at (0,0).
        fillShape(g2d, new Ellipse2D.Double(0, 0, getHeight(), getHeight()));

        setColorAgain(g2d, new Color(255, 255, 255));
        // The white disc is inset by 2 on each side, which leaves a 2px red ring; with a height of
        // 20 it is 16px wide at (2,2).
        fillShapeAgain(g2d, new Ellipse2D.Double(2, 2, getHeight() - 4, getHeight() - 4));

        if (isSelected()) {
            setColorThird(g2d, new Color(255, 26, 26));
            // The dot is inset by 5, so with a height of 20 it is 10px wide at (5,5), leaving a
            // 3px white gap inside the ring.
            fillShapeThird(g2d, new Ellipse2D.Double(5, 5, getHeight() - 10, getHeight() - 10));
        }

        // Only the label sits inside the try block, so a font that can't be read skips the text
        // while the circles already drawn remain.
        try {
            // The font name comes from a helper in ImagePanel$MenuButton; the size is boxed
            // through toFloat because loadFont takes Object parameters.
            var font = loadFont(ImagePanel$MenuButton.decryptString(""), toFloat(15f));

            setFont(g2d, font);
            setColorFourth(g2d, new Color(0, 0, 0));
            // x = 20 puts the text to the right of the disc; y uses integer division, so a height
            // of 20 and an ascent value of 15 give 10 + 5 = 15.
            drawString(g2d, getText(), 20, getHeight() / 2 + fontAscent(font) / 3);
        } catch (FontFormatException | IOException e) {
            // The exception's message is logged and not rethrown, so painting continues to the
            // dispose step.
            logError(logger, getMessage(e));
        }

        // Reached after both the successful path and the logged-failure path for the label.
        dispose(g2d);
    }

    // Bootstrap for the call sites below: decodes the owner class, method name and descriptor of the target.
    private static Object linkMethod(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        try {
            // All four mixing states start at zero, so the output depends only on the key and on
            // each character's position.
            int stateB = 0, stateA = 0, stateC = 0, stateD = 0;

            // The key must hold at least 8 chars. Each pair is packed into one int with the
            // odd-index char in the high 16 bits, so 0x61 then 0x62 gives 0x00620061. A shorter
            // key throws, and the catch below turns that into BootstrapMethodError.
            int[] keys = new int[4];

            char[] keyChars = key.toCharArray();
            keys[0] = (keyChars[1] << 16) | keyChars[0];
            keys[1] = (keyChars[3] << 16) | keyChars[2];
            keys[2] = (keyChars[5] << 16) | keyChars[4];
            keys[3] = (keyChars[7] << 16) | keyChars[6];

            // toCharArray returns a new array, so decoding in place leaves the encoded argument
            // untouched.
            char[] chars = encoded.toCharArray();
            int length = chars.length;

            for (int j = 0; j < length; j++) {
                if (j % 8 == 0) {
                    // Every 8 chars, 48 rounds advance the states. The states carry over between
                    // blocks, so each block gets a different mask.
                    for (int round = 0; round <= 47; round++) {
                        // Int additions and shifts wrap on overflow; the mixing relies on that
                        // wraparound and not on exact arithmetic.
                        stateB += stateA + (stateA << 6 ^ stateA >> 8) + (keys[round % 4] + round);
                        stateA += stateB + (stateB << 6 ^ stateB >> 8) + (keys[round % 4] + round);
                        stateD += stateC + (stateC << 6 ^ stateC >> 8) + (keys[round % 4] + round);
                        stateC += stateD + (stateD << 6 ^ stateD >> 8) + (keys[round % 4] + round);
                    }
                }

                // The (char) cast keeps the low 16 bits. Positions 0 and 4 use the high half of
                // stateA, and positions 1 and 5 use the low half of stateB, so within a block
                // positions j and j+4 get the same mask.
                switch (j % 8) {
                    case 0 -> chars[j] ^= (char) (stateA >> 16);
                    case 1 -> chars[j] ^= (char) (stateB);
                    case 2 -> chars[j] ^= (char) (stateC >> 16);
                    case 3 -> chars[j] ^= (char) (stateD);
                    case 4 -> chars[j] ^= (char) (stateA >> 16);
                    case 5 -> chars[j] ^= (char) (stateB);
                    case 6 -> chars[j] ^= (char) (stateC >> 16);
                    case 7 -> chars[j] ^= (char) (stateD);
                }
            }

            // Decoded layout: chars[0] selects the lookup kind, and chars[1] is the class-name
            // length n with the name at 2..n+1. Next, chars[n+2] is the method-name length m with
            // the name starting at n+3, and the rest is the descriptor. With n=5 and m=3: class at
            // 2..6, name at 8..10, descriptor from 11.
            var targetClass = Class.forName(new String(chars, 2, chars[1]));
            java.lang.invoke.MethodHandle handle = null;

            // One value of chars[0] selects a static lookup; any other value selects a virtual
            // lookup, whose handle takes the receiver as its first parameter.
            switch (chars[0]) {
                // The descriptor is resolved with this class's loader, so types from the
                // application's own classes can appear in it.
                case 184 -> handle = lookup.findStatic(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), RadioButton.class.getClassLoader()));
                default -> handle = lookup.findVirtual(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), RadioButton.class.getClassLoader()));
            }
            // asType adapts the exact handle to the call site's Object-based type by inserting
            // casts and boxing. ConstantCallSite keeps that target fixed.
            return new java.lang.invoke.ConstantCallSite(handle.asType(type));
        } catch (Exception e) {
            // Any failure, including a bad key or bad layout, becomes a BootstrapMethodError with
            // no cause attached.
            throw new BootstrapMethodError();
        }
    }

    /**
     * Result of one link attempt: it holds either the linked value or the LinkageError to replay.
     */
    private static final class CallSiteLinkage {
        /**
         * Slots 0 to 19 each belong to one wrapper method below, and slot 1 holds the bootstrap
         * handle. A new wrapper needs an unused index within the array's size of 20.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(20);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int slot, Object value, LinkageError error) {
            // Only an empty slot is written. If two threads race, both return the first stored
            // entry, so every caller shares one call site.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is thrown again on every use rather than retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * params are (lookup, name, MethodType, extra). The result must be a CallSite whose target
         * type equals params[2] exactly. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object callSite(java.lang.invoke.MethodHandle bootstrap, Object... params) {
            try {
                var result = bootstrap.invokeWithArguments(params);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(params[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... params) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first. The result
                // is then passed through an identity handle for the class in params[2], which
                // converts it to that class.
                if (!(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(params);
                return java.lang.invoke.MethodHandles.identity((Class<?>) params[2]).invoke(result);
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, with
         * IncompatibleClassChangeError as the default. A LinkageError already present as the cause
         * is returned as is.
         */
        static LinkageError toLinkageError(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError) t.getCause();
            }

            LinkageError e = new IncompatibleClassChangeError(t.getMessage());

            if (t instanceof IllegalAccessException) e = new IllegalAccessError(t.getMessage());
            if (t instanceof NoSuchMethodException) e = new NoSuchMethodError(t.getMessage());
            if (t instanceof NoSuchFieldException) e = new NoSuchFieldError(t.getMessage());

            // The new error's cause is the original cause when one exists, otherwise the exception
            // itself.
            e.initCause(t.getCause() == null ? t : t.getCause());
            return e;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static java.util.logging.Logger getLogger(Object name) {
        // Slot 0. invokeExact requires the Object argument and the Logger cast to match
        // objectLoggerType exactly; changing either fails with WrongMethodTypeException.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(0, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectLoggerType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(0, null, e);
            }
        }

        try {
            return (java.util.logging.Logger) ((CallSite) linkage.get()).getTarget().invokeExact(name);
        } catch (Throwable t) {
            // The original exception type is preserved, so checked exceptions from a target reach
            // the caller as they were thrown.
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Resolves linkMethod's handle once and caches it in slot 1. A reflective failure is converted
     * by toLinkageError and cached, so every later wrapper link fails with it.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        var linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(1, java.lang.invoke.MethodHandles.lookup().findStatic(RadioButton.class, "", linkMethodType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Must stay identical to linkMethod's signature (Lookup, String, MethodType, String) returning
     * Object, or findStatic cannot resolve it.
     */
    private static MethodType linkMethodType() {
        return MethodType.methodType(Object.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType objectLoggerType() {
        return MethodType.methodType(java.util.logging.Logger.class, new Class<?>[] { Object.class });
    }

    private static String getClassName(Object type) {
        // Slot 2. It links with objectStringType and the String cast must match that type exactly.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(2, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectStringType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType objectStringType() {
        return MethodType.methodType(String.class, new Class<?>[] { Object.class });
    }

    private static Graphics asGraphics(Object graphics) {
        // Slot 3. It takes the Graphics passed to paintComponent as an Object and returns it typed
        // as Graphics.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(3, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectGraphicsType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(3, null, e);
            }
        }

        try {
            return (Graphics) ((CallSite) linkage.get()).getTarget().invokeExact(graphics);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType objectGraphicsType() {
        return MethodType.methodType(Graphics.class, new Class<?>[] { Object.class });
    }

    private static void setRenderingHint(Object graphics, Object hintKey, Object hintValue) {
        // Slot 4. It takes three Object arguments and returns nothing, matching tripleVoidType.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(4, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", tripleVoidType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(4, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(graphics, hintKey, hintValue);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType tripleVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, Object.class, Object.class });
    }

    private static void setColor(Object graphics, Object color) {
        // Slot 5. The colour setters use slots 5, 7, 9 and 14, so each of these call sites links,
        // and can fail, independently.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(5, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", pairVoidType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(5, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(graphics, color);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType pairVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, Object.class });
    }

    private static void fillShape(Object graphics, Object shape) {
        // Slot 6, used for the outer red disc.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(6, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", pairVoidType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(6, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(graphics, shape);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static void setColorAgain(Object graphics, Object color) {
        // Slot 7, used for the white fill colour.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(7, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", pairVoidType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(7, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(graphics, color);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static void fillShapeAgain(Object graphics, Object shape) {
        // Slot 8, used for the white inner disc.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(8, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", pairVoidType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(8, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(graphics, shape);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static void setColorThird(Object graphics, Object color) {
        // Slot 9, used only when the button is selected.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(9, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", pairVoidType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(9, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(graphics, color);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static void fillShapeThird(Object graphics, Object shape) {
        // Slot 10; like slot 9, it links on the first paint in which the button is selected.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(10, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", pairVoidType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(10, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(graphics, shape);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static Font loadFont(Object fontFileName, Object size) throws FontFormatException, IOException {
        // Slot 11. FontFormatException and IOException thrown by the target pass through rethrow
        // unchanged and reach the catch in paintComponent.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(11, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", pairFontType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(11, null, e);
            }
        }

        try {
            return (Font) ((CallSite) linkage.get()).getTarget().invokeExact(fontFileName, size);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType pairFontType() {
        return MethodType.methodType(Font.class, new Class<?>[] { Object.class, Object.class });
    }

    private static Float toFloat(float value) {
        // Slot 12. The parameter stays a primitive float to match floatFloatType, and the boxed
        // Float is what loadFont receives.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(12, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", floatFloatType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(12, null, e);
            }
        }

        try {
            return (Float) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType floatFloatType() {
        return MethodType.methodType(Float.class, new Class<?>[] { float.class });
    }

    private static void setFont(Object graphics, Object font) {
        // Slot 13. It applies the loaded font before the label colour and the text are set.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(13, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", pairVoidType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(13, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(graphics, font);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static void setColorFourth(Object graphics, Object color) {
        // Slot 14, used for the black label colour.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(14, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", pairVoidType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(14, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(graphics, color);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static void drawString(Object graphics, Object text, int x, int y) {
        // Slot 15. The coordinates stay primitive ints, because drawStringType declares int
        // parameters and invokeExact allows no boxing.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(15, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", drawStringType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(15, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(graphics, text, x, y);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType drawStringType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, Object.class, int.class, int.class });
    }

    private static int fontAscent(Object font) {
        // Slot 16. The (int) cast must match objectIntType's int return for invokeExact to
        // succeed.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(16, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectIntType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(16, null, e);
            }
        }

        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(font);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType objectIntType() {
        return MethodType.methodType(int.class, new Class<?>[] { Object.class });
    }

    private static void logError(Object target, Object message) {
        // Slot 17. It receives the logger and the message from the failed font-loading path.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(17, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", pairVoidType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(17, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, message);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static String getMessage(Object error) {
        // Slot 18. It shares objectStringType with getClassName but links its own call site.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(18, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectStringType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(18, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(error);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static void dispose(Object graphics) {
        // Slot 19 is the highest index, so the array size of 20 exactly covers every wrapper.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(19, CallSiteLinkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", singleVoidType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(19, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(graphics);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static MethodType singleVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class });
    }
}

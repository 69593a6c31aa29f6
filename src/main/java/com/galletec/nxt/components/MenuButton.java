/*
 * A Swing button that paints its own look, with three cases: disabled, hovered or selected, and
 * idle. Each case passes colors and geometry to private static helpers, and the button's text and
 * a separate label string are then drawn on top in their own fonts. Each helper resolves a method
 * handle the first time it runs and keeps the outcome in its own slot of the shared
 * CallSiteLinkage.cells table, so later calls skip resolution. Resolution goes through bootstrap,
 * which decodes a descriptor string into an owner class, a method name and a signature, then looks
 * the method up through the caller's Lookup. A failure during resolution is cached too and is
 * thrown again on every later call through that slot.
 */
package com.galletec.nxt.components;

import com.galletec.nxt.ui.MenuGroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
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

public class MenuButton extends JButton {

    /**
     * Kept apart from the button model. paintComponent treats true the same as rollover, and
     * setSelected changes it and repaints.
     */
    private boolean selected = false;
    /**
     * Returned by getId. The constructor overwrites this DEFAULT initializer with whatever it is
     * given, null included.
     */
    private MenuGroup menuId = MenuGroup.DEFAULT;
    /**
     * Drawn by paintComponent as a second text at x 5. setIcon replaces it wholesale.
     */
    private String label = ImagePanel$MenuButton.decryptString("");

    /**
     * Built during class initialization through classNameOf and loggerFor, which fills cells slots
     * 2, 1 and 0 before any painting. A linkage failure here surfaces while MenuButton itself is
     * being initialized.
     */
    private static final Logger logger = loggerFor(classNameOf(MenuButton.class));

    /**
     * Turning off opacity and the border leaves only what paintComponent draws. Rollover must be
     * enabled for model.isRollover() to change as the pointer moves.
     */
    public MenuButton(MenuGroup menuId) {
        this.setRolloverEnabled(true);
        this.setOpaque(false);
        this.setBorder(null);
        this.menuId = menuId;
    }

    /**
     * An overload taking a String, not JButton's setIcon(Icon). It only stores the string as the
     * label and does not repaint, so the change shows at the next paint.
     */
    public void setIcon(String imagePath) {
        this.label = imagePath;
    }

    @Override
    public void paintComponent(Graphics g) {
        final ButtonModel model = getModel();

        // The helper takes the Graphics as Object and returns a Graphics. The cast fails with
        // ClassCastException if the result is not a Graphics2D.
        final Graphics2D g2d = (Graphics2D) graphicsOf(g);
        setAntialiasingHint(g2d, RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        setTextAntialiasingHint(g2d, RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Disabled wins: rollover and selected are not checked at all for a disabled button.
        if (!isEnabled()) {
            setColor(g2d, new Color(179, 176, 182));
            fillRect(g2d, 0, 0, getWidth(), getHeight());
        } else {
            // Being selected gives the highlighted look even when the pointer is elsewhere.
            if (model.isRollover() || selected) {
                setColor2(g2d, new Color(43, 31, 25));
                fillRect2(g2d, 0, 0, getWidth(), getHeight());
                setColor3(g2d, new Color(255, 9, 34));
                // A width of 2 at x 0 over the full height gives a narrow stripe along the left
                // edge, on top of the dark full-size fill passed just before.
                fillRect3(g2d, 0, 0, 2, getHeight());
            } else {
                setColor4(g2d, new Color(55, 55, 55));
                // The y values height - 1 and height - 2 are the two bottom pixel rows. For a
                // height of 40 they are rows 39 and 38, spanning the full width.
                drawLine(g2d, 0, getHeight() - 1, getWidth(), getHeight() - 1);
                setColor5(g2d, new Color(57, 57, 57));
                drawLine2(g2d, 0, getHeight() - 2, getWidth(), getHeight() - 2);
            }
        }
        // Set once, before both text blocks, so the text and the label share this color unless a
        // linked call changes it.
        setColor6(g2d, new Color(255, 255, 255));
        // The helpers declare no checked exceptions, and Java rejects a catch of a checked
        // exception that its try body cannot throw. These unreachable throws keep the multi-catch
        // legal, while CallSiteLinkage.pass lets a real FontFormatException or IOException from a
        // linked call reach it.
        try {
            // the linked calls may throw these checked exceptions
            if (false) {
                throw (FontFormatException) null;
            }
            if (false) {
                throw (IOException) null;
            }
            // The size goes in boxed: boxFloat turns the primitive 18f into a Float, because the
            // helper's parameters are Objects.
            final Font font = deriveFont(ImagePanel$MenuButton.decryptString(""), boxFloat(18f));
            setFont(g2d, font);
            // The baseline is height / 2 + lineHeight / 3, both integer divisions. For a height of
            // 40 and a lineHeight of 24 that is 20 + 8 = 28. The x of 28 leaves room for the label
            // drawn at x 5.
            drawString(g2d, this.getText(), 28, this.getHeight() / 2 + lineHeight(font) / 3);
        } catch (FontFormatException | IOException e) {
            logWarning(logger, messageOf(e));
        }
        try {
            if (false) {
                throw (FontFormatException) null;
            }
            if (false) {
                throw (IOException) null;
            }
            // Same pattern as the text block, with 20f and its own slots 24 to 29.
            final Font font1 = deriveLabelFont(ImagePanel$MenuButton.decryptString(""), boxLabelFloat(20f));
            setLabelFont(g2d, font1);
            // This baseline divides by 2 instead of 3. For a height of 40 and a labelLineHeight of
            // 20 it is 20 + 10 = 30.
            drawLabel(g2d, label, 5, this.getHeight() / 2 + labelLineHeight(font1) / 2);
        } catch (FontFormatException | IOException e) {
            logLabelWarning(logger, exceptionMessage(e));
        }
        // Kept outside both try blocks so it also runs after a logged font failure, but not if any
        // other throwable escapes earlier.
        dispose(g2d);
    }

    /**
     * Overrides JButton.setSelected without calling super, so the button model's selected state is
     * left unchanged. Only the field and a repaint are affected.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    public MenuGroup getId() {
        return menuId;
    }

    /**
     * Decodes encodedDescriptor with a key taken from sourceLabel, then resolves the described
     * method and wraps it in a ConstantCallSite of expectedType. sourceLabel needs at least eight
     * chars; a shorter one throws inside the try and ends as BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup callerLookup, String sourceLabel, MethodType expectedType, String encodedDescriptor) {
        MethodHandle resolvedHandle;
        try {
            // Four running counters start at zero and are never reset, so the mask for each block
            // of eight chars depends on every block before it.
            final int[] counter = new int[4];
            final int[] keySchedule = new int[4];
            final char[] glyphBuffer = sourceLabel.toCharArray();
            // Two chars are packed per key word, high char first: glyphBuffer[1] goes to the upper
            // 16 bits and glyphBuffer[0] to the lower 16.
            keySchedule[0] = glyphBuffer[1] << 16 | glyphBuffer[0];
            keySchedule[1] = glyphBuffer[3] << 16 | glyphBuffer[2];
            keySchedule[2] = glyphBuffer[5] << 16 | glyphBuffer[4];
            keySchedule[3] = glyphBuffer[7] << 16 | glyphBuffer[6];
            final char[] frame = encodedDescriptor.toCharArray();
            final int frameLength = frame.length;
            for (int frameIdx = 0; frameIdx < frameLength; frameIdx++) {
                // The counters are re-mixed before chars 0, 8, 16 and so on, so each group of
                // eight chars gets fresh mask values.
                if (frameIdx % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // Each of the 48 rounds adds the round index and one key word, chosen by
                        // round % 4, so every key word is used 12 times per block. The int
                        // arithmetic wraps on overflow.
                        counter[1] += counter[0] + ((counter[0] << 6) ^ (counter[0] >> 8)) + (keySchedule[round % 4] + round);
                        counter[0] += counter[1] + ((counter[1] << 6) ^ (counter[1] >> 8)) + (keySchedule[round % 4] + round);
                        counter[3] += counter[2] + ((counter[2] << 6) ^ (counter[2] >> 8)) + (keySchedule[round % 4] + round);
                        counter[2] += counter[3] + ((counter[3] << 6) ^ (counter[3] >> 8)) + (keySchedule[round % 4] + round);
                    }
                }

                // Even positions take the high half of counter[0] or counter[2] through >> 16. Odd
                // positions take counter[1] or counter[3], whose low 16 bits survive the char
                // cast. Positions 4 to 7 repeat the pattern of 0 to 3, and default is unreachable
                // because the index is never negative.
                switch (frameIdx % 8) {
                    case 0:
                        frame[frameIdx] = (char) (frame[frameIdx] ^ (counter[0] >> 16));
                        break;
                    case 1:
                        frame[frameIdx] = (char) (frame[frameIdx] ^ counter[1]);
                        break;
                    case 2:
                        frame[frameIdx] = (char) (frame[frameIdx] ^ (counter[2] >> 16));
                        break;
                    case 3:
                        frame[frameIdx] = (char) (frame[frameIdx] ^ counter[3]);
                        break;
                    case 4:
                        frame[frameIdx] = (char) (frame[frameIdx] ^ (counter[0] >> 16));
                        break;
                    case 5:
                        frame[frameIdx] = (char) (frame[frameIdx] ^ counter[1]);
                        break;
                    case 6:
                        frame[frameIdx] = (char) (frame[frameIdx] ^ (counter[2] >> 16));
                        break;
                    case 7:
                        frame[frameIdx] = (char) (frame[frameIdx] ^ counter[3]);
                        break;
                    default:
                        break;
                }
            }
            // The decoded layout is: frame[0] selects the lookup, frame[1] is the class-name
            // length, and the name starts at index 2. For example, with frame[1] = 5 the class
            // name is chars 2 to 6 and frame[7] holds the method-name length n. The method name
            // then runs from 8 to 7 + n, and the descriptor fills the rest.
            final Class<?> owner = Class.forName(new String(frame, 2, frame[1]));
            final String methodName = new String(frame, frame[1] + 3, frame[frame[1] + 2]);
            final String signatureString = new String(frame, frame[1] + frame[frame[1] + 2] + 3,
                    frame.length - (frame[1] + frame[frame[1] + 2] + 3));
            MethodHandle lookedUp;
            // 184 selects findStatic. Any other value selects findVirtual, whose handle takes the
            // receiver as its first parameter, which is why the helpers pass the graphics or
            // logger first.
            switch (frame[0]) {
                // 184 is the invokestatic opcode
                case 184:
                    lookedUp = callerLookup.findStatic(owner, methodName,
                            MethodType.fromMethodDescriptorString(signatureString, MenuButton.class.getClassLoader()));
                    break;
                default:
                    lookedUp = callerLookup.findVirtual(owner, methodName,
                            MethodType.fromMethodDescriptorString(signatureString, MenuButton.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the Object-typed expectedType by adding casts. An
            // impossible adaptation throws WrongMethodTypeException and ends up in the catch
            // below.
            resolvedHandle = lookedUp.asType(expectedType);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target, so a handle resolved once is never relinked.
        return new ConstantCallSite(resolvedHandle);
    }

    /**
     * Holds the outcome of resolving one slot: either a value or the LinkageError that resolution
     * raised, never both from the shown callers.
     */
    private static final class CallSiteLinkage {
        /**
         * The 32 slots match the 32 helpers below, each of which uses one fixed index from 0 to
         * 31.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(32);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored outcome wins when threads race. Returning
         * cells.get gives every caller that same winner, even when its own result was discarded.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the same cached error instance on each call, so a failed slot fails identically
         * every time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type, descriptor). It then checks that the
         * result is a CallSite whose target type equals args[2], the MethodType the helper asked
         * for, since the helper's invokeExact needs exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. Its result is
         * then passed through an identity handle typed by args[2], which casts it and turns a
         * mismatch into a wrapped failure.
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
         * A cause that is already a LinkageError is returned as it is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is set to the original cause, or to
         * e when there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * The cast to T is erased and callers infer T as RuntimeException, so any throwable,
         * checked ones included, leaves without being declared. It never returns, and the throw
         * pass(t) form at call sites only satisfies the compiler.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
    /**
     * Every helper below follows this pattern: read its slot, resolve and cache on first use, then
     * call the target with invokeExact. invokeExact needs the call's static types to match the
     * cached MethodType exactly, so the Object parameters and the cast on the result must stay in
     * step with the type passed to site.
     */
    private static Logger loggerFor(Object name) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                // Only LinkageError is cached, which includes the BootstrapMethodError that site
                // raises. Other Errors propagate and leave the slot empty for a later retry.
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Logger.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // link.get() throws the cached error first if resolution failed. The cast to Logger
            // fixes the return type that invokeExact checks.
            return (Logger) ((CallSite) link.get()).getTarget().invokeExact(name);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slot 1 is shared by every helper: the handle to bootstrap itself, found as a static method
     * of MenuButton with the type from bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, (MethodHandles.lookup().findStatic(MenuButton.class, "", bootstrapType())), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) (link.get());
    }
    /**
     * Must match bootstrap's parameter list (Lookup, String, MethodType, String) and its Object
     * result, or the findStatic in bootstrapHandle fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, types);
    }
    /**
     * Slot 2. Called once, while the class is initialized, to build the logger's name argument.
     */
    private static String classNameOf(Object value) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slot 3. The single Object-in, Graphics-out type matches the cast made in paintComponent.
     */
    private static Graphics graphicsOf(Object g) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Graphics.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (Graphics) ((CallSite) link.get()).getTarget().invokeExact(g);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slots 4 and 5 have identical types but stay separate, so each is resolved and cached on its
     * own.
     */
    private static void setAntialiasingHint(Object g, Object key, Object value) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, key, value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static void setTextAntialiasingHint(Object g, Object key, Object value) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, key, value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slot 6 serves only the disabled branch. The other color helpers use slots 12, 14, 8, 10 and
     * 16, so one helper's call site is never reused for another.
     */
    private static void setColor(Object g, Object color) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, color);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slot 7. The four ints pass through unboxed, and the type lists them as int.class to match
     * invokeExact.
     */
    private static void fillRect(Object g, int x, int y, int width, int height) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, int.class, int.class, int.class, int.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, x, y, width, height);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slots 12 and 13 serve the first two steps of the hovered or selected branch.
     */
    private static void setColor2(Object g, Object color) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(12, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, color);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static void fillRect2(Object g, int x, int y, int width, int height) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, int.class, int.class, int.class, int.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(13, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, x, y, width, height);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slots 14 and 15 serve the left-edge stripe. The slot numbers follow no call order, so a new
     * helper must take an index that no other helper uses.
     */
    private static void setColor3(Object g, Object color) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(14);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(14, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, color);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static void fillRect3(Object g, int x, int y, int width, int height) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(15);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, int.class, int.class, int.class, int.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(15, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, x, y, width, height);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slots 8 to 11 serve the two bottom lines of the idle branch.
     */
    private static void setColor4(Object g, Object color) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, color);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static void drawLine(Object g, int x1, int y1, int x2, int y2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, int.class, int.class, int.class, int.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, x1, y1, x2, y2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static void setColor5(Object g, Object color) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, color);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static void drawLine2(Object g, int x1, int y1, int x2, int y2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, int.class, int.class, int.class, int.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, x1, y1, x2, y2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slot 16 sets the color shared by the text and the label.
     */
    private static void setColor6(Object g, Object color) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(16);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(16, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, color);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slot 17 returns a Font from two Object arguments. paintComponent passes a string and a boxed
     * size.
     */
    private static Font deriveFont(Object font, Object size) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(17);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Font.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(17, null, e);
            }
        }
        try {
            return (Font) ((CallSite) link.get()).getTarget().invokeExact(font, size);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slot 18 takes a primitive float and returns a Float, matching the float.class parameter in
     * its type.
     */
    private static Float boxFloat(float value) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(18);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Float.class, float.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(18, null, e);
            }
        }
        try {
            return (Float) ((CallSite) link.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static void setFont(Object g, Object font) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(19);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(19, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, font);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slot 20. The text may be null when the button has no text; what happens then depends on the
     * linked target.
     */
    private static void drawString(Object g, Object text, int x, int y) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(20);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class, int.class, int.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(20, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, text, x, y);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slot 21. The int result is the divisor input for the text baseline in paintComponent.
     */
    private static int lineHeight(Object font) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(21);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(int.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(21, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(font);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slots 22 and 23 serve the warning path for the text font and run only when that block
     * catches an exception.
     */
    private static void logWarning(Object logger, Object message) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(22);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(22, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(logger, message);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String messageOf(Object error) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(23);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(error);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slots 24 to 30 mirror slots 17 to 23 for the label block, with separate cache cells.
     */
    private static Font deriveLabelFont(Object font, Object size) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(24);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Font.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(24, null, e);
            }
        }
        try {
            return (Font) ((CallSite) link.get()).getTarget().invokeExact(font, size);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static Float boxLabelFloat(float value) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(25);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Float.class, float.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(25, null, e);
            }
        }
        try {
            return (Float) ((CallSite) link.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static void setLabelFont(Object g, Object font) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(26);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(26, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, font);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static void drawLabel(Object g, Object label, int x, int y) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(27);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class, int.class, int.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(27, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g, label, x, y);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static int labelLineHeight(Object font) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(28);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(int.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(28, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(font);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static void logLabelWarning(Object logger, Object message) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(29);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(29, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(logger, message);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String exceptionMessage(Object error) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(30);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(30, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(error);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slot 31, with a single Object parameter and no result. paintComponent calls it last on the
     * Graphics2D it drew with.
     */
    private static void dispose(Object g) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(31);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(31, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(g);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}

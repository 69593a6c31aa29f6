/*
 * Builds a fixed-layout Swing panel holding a bordered scroll pane with a text area, a LinkButton,
 * a label and an EllipseButton, and offers loadText and reload, which each pass a new Thread
 * wrapping a task for this panel to a linked call site and ignore any failure. Nearly every
 * operation on these components goes through a private static helper. On first use the helper
 * links a call site through the bootstrap sy, caches the site or its linking error in a fixed slot
 * of CallSiteLinkage.cells, and then invokes the site's target exactly. The constructor must run
 * initComponents before addListeners, because the listeners attach to fields that initComponents
 * creates.
 */
package com.galletec.nxt.ui;

import com.galletec.nxt.components.EllipseButton;
import com.galletec.nxt.components.LinkButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class AboutPanel extends JPanel {
    /**
     * Order matters: addListeners reads linkButton and button, which stay null until
     * initComponents assigns them. setOpaque(false) stops the panel from filling its own
     * background, even though initComponents sets that background to white.
     */
    public AboutPanel() {
        initComponents();
        addListeners();
        setOpaque(false);
    }
    
    /**
     * Wraps an AppendTextTask for this panel and the given text in a new Thread and hands it to
     * call site 3. The catch swallows every Throwable, including linking errors, so a failed call
     * leaves no trace and the method returns normally.
     */
    public void loadText(String text) {
        try {
            loadThreadSite(new Thread(new AppendTextTask(AboutPanel.this, text)));
        } catch (Throwable e) {
        }
    }
    
    /**
     * Same pattern as loadText, but with a TextAreaRefresher for this panel and its own call site
     * in cell 4. Every failure is swallowed here too.
     */
    public void reload() {
        try {
            reloadThreadSite(new Thread(new TextAreaRefresher(AboutPanel.this)));
        } catch (Throwable e) {
        }
    }
    
    /**
     * Creates the five child components, then configures each one and places it with absolute
     * bounds, because the null layout means nothing else positions them. The final loop sizes the
     * panel so that it encloses them all.
     */
    private void initComponents() {
        scrollPane = new JScrollPane();
        textArea = new JTextArea();
        linkButton = new LinkButton();
        label = new JLabel();
        button = new EllipseButton();

        setBackground(Color.white);
        // With no layout manager, each child stays at exactly the bounds given below and is never
        // moved or resized on its own.
        setLayout(null);

        // The border is an outer 5-pixel empty margin, then a one-pixel 0xFF8810 matte line, then
        // a 5-pixel inner pad. Content therefore sits 5 + 1 + 5 = 11 pixels inside the scroll
        // pane's outer edge on every side.
        scrollPaneBorderSite(scrollPane, new CompoundBorder(new EmptyBorder(5, 5, 5, 5),
            new CompoundBorder(new MatteBorder(1, 1, 1, 1,
            new Color(0xFF8810)), new EmptyBorder(5, 5, 5, 5))));

        // Only null is ever passed as the value through cell 6 here.
        textAreaNullSite(textArea, null);
        // The three flag calls each pass false but use separate cells (7, 8, 9), although all
        // three share the (Object, boolean) void type.
        textAreaFirstFlagSite(textArea, false);
        textAreaSecondFlagSite(textArea, false);
        textAreaThirdFlagSite(textArea, false);
        try {
            // The size 12f is boxed through textFontSizeSite before textFontSite builds the Font.
            // assignTextAreaFontSite runs only if that returns. On IOException or
            // FontFormatException the text area keeps whatever font it already had, and a log call
            // is the only effect.
            assignTextAreaFontSite(textArea, textFontSite(StringDecoder.decode(""), textFontSizeSite(12f)));
        } catch (IOException | FontFormatException e) {
            // The message comes from the caught exception via cell 14, and cell 13 receives the
            // class logger as its first argument.
            textFontFailureSite(logger, textFontFailureMessageSite(e));
        }

        scrollPaneContentSite(scrollPane, textArea);
        // The size and the bounds below both use 512 by 452, so the scroll pane covers the region
        // from (0,0) to (512,452).
        scrollPaneSizeSite(scrollPane, 512, 452);
        scrollPaneFlagSite(scrollPane, false);
        // The viewport is fetched through cell 19 first, and the flag is then applied to that
        // viewport rather than to the scroll pane.
        viewportFlagSite(viewportSite(scrollPane), false);
        scrollPaneBoundsSite(scrollPane, 0, 0, 512, 452);
        add(scrollPane);

        linkButtonTextSite(linkButton, StringDecoder.decode(""));
        add(linkButton);
        // At (338,464) with size 62x25, the link button's right edge is 400 and its bottom is 489.
        linkButtonBoundsSite(linkButton, 338, 464, 62, 25);

        labelTextSite(label, StringDecoder.decode(""));
        try {
            // Same fallback as the text-area font, but at 15f and with its own cells 24 to 28, so
            // a failure here does not affect the text area's font.
            assignLabelFontSite(label, labelFontSite(StringDecoder.decode(""), labelFontSizeSite(15f)));
        } catch (IOException | FontFormatException e) {
            labelFontFailureSite(logger, labelFontFailureMessageSite(e));
        }

        add(label);
        // The width comes from labelSizeSite, which is queried only after the label's text and
        // font are set and it has been added, so the width can reflect both. The height is fixed
        // at 29, putting the bottom at 461 + 29 = 490.
        labelBoundsSite(label, 407, 461, labelSizeSite(label).width, 29);

        buttonTextSite(button, StringDecoder.decode(""));
        add(button);
        // At (427,458) with size 80x37, the button's right edge is 507 and its bottom is 495.
        buttonBoundsSite(button, 427, 458, 80, 37);

        // The extent starts at 0 by 0 and grows only through the two extent sites in the loop.
        Dimension dimension = new Dimension();
        // For each child, the right edge x+width and the bottom edge y+height are each combined
        // with the running value through extentWidthSite and extentHeightSite. The scroll pane
        // contributes 512 and 452, the link button 400 and 489, the button 507 and 495, and the
        // label 407 plus its measured width and 490.
        for (int i = 0; i < getComponentCount(); i++) {
            Rectangle bounds = componentBoundsSite(getComponent(i));
            dimension.width = extentWidthSite(bounds.x + bounds.width, dimension.width);
            dimension.height = extentHeightSite(bounds.y + bounds.height, dimension.height);
        }
        // Only the right and bottom insets are added, because the children's coordinates are
        // already measured from the panel's own origin.
        Insets insets = getInsets();
        dimension.width += insets.right;
        dimension.height += insets.bottom;
        // Minimum and preferred size are set to the same extent, so a parent layout asking for
        // either one gets the size that fits every child.
        setMinimumSize(dimension);
        setPreferredSize(dimension);
        // validate and repaint come after all children and sizes are in place, so the panel is
        // laid out and drawn once with the final state.
        validate();
        repaint();
    }
    
    /**
     * Both listeners receive this panel and are attached through cells 36 and 37. The fields must
     * already hold the components created in initComponents.
     */
    private void addListeners() {
        linkButtonListenerSite(linkButton, new LinkActionListener(AboutPanel.this));
        buttonListenerSite(button, new CallSiteBridge(AboutPanel.this));
    }

    /**
     * Package-private static access to the private text area. The panel argument must not be null,
     * or the field read throws NullPointerException.
     */
    static JTextArea textAreaOf(AboutPanel panel) {
        return panel.textArea;
    }

    /**
     * Returns the static logger, which already exists once the class is initialized.
     */
    static Logger getLogger() {
        return logger;
    }
    
    // Bootstrap for the call sites below: resolves an encoded method reference into a constant call site.
    private static Object sy(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        // state is set to 2 at the top of the only pass, so the loop body runs once. Success
        // returns from inside; any Exception is stored in failure, the loop ends and a
        // BootstrapMethodError without a cause is thrown. Errors are not caught and leave
        // directly.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            try {
                state = 2;
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                // The first eight chars of key are packed in pairs into four ints, with the
                // odd-index char in the high 16 bits. A key shorter than eight chars throws
                // ArrayIndexOutOfBoundsException here, which ends in the BootstrapMethodError.
                int[] keyWords = new int[4];
                char[] keyChars = key.toCharArray();
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                // The four accumulators persist across the whole string, so each block of eight
                // chars depends on every earlier block. At the start of each block, 48 rounds of
                // shift, XOR and add advance them, and every round mixes in one key word plus the
                // round number.
                for (int n = 0; n < length; n++) {
                    if (n % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            second += first + (first << 6 ^ first >> 8) + (keyWords[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (keyWords[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (keyWords[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of a block use the high 16 bits of first, and positions 2
                    // and 6 the high 16 bits of third. Positions 1 and 5 use the low 16 bits of
                    // second, and 3 and 7 those of fourth, because the char cast keeps only the
                    // low 16 bits of each shifted value.
                    switch (n % 8) {
                        case 0:
                            chars[n] = (char)(chars[n] ^ first >> 16);
                            break;
                        case 1:
                            chars[n] = (char)(chars[n] ^ second);
                            break;
                        case 2:
                            chars[n] = (char)(chars[n] ^ third >> 16);
                            break;
                        case 3:
                            chars[n] = (char)(chars[n] ^ fourth);
                            break;
                        case 4:
                            chars[n] = (char)(chars[n] ^ first >> 16);
                            break;
                        case 5:
                            chars[n] = (char)(chars[n] ^ second);
                            break;
                        case 6:
                            chars[n] = (char)(chars[n] ^ third >> 16);
                            break;
                        case 7:
                            chars[n] = (char)(chars[n] ^ fourth);
                            break;
                    }
                }
                // The result is read as a record. chars[0] selects the lookup kind, chars[1] is
                // the length L of the owner class name that starts at index 2, and chars[L+2] is
                // the length M of the method name that starts at L+3. The rest, from L+M+3, is a
                // method descriptor. With L=5 and M=3, the class name is chars 2 to 6, the method
                // name chars 8 to 10, and the descriptor starts at 11.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // Tag 184 resolves a static method and any other tag a virtual one, whose handle
                // takes the receiver as its first parameter. Both branches parse the descriptor
                // with AboutPanel's class loader.
                switch (chars[0]) {
                    case 184: {
                        MethodType methodType = MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), AboutPanel.class.getClassLoader());
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), methodType);
                        break;
                    }
                    default: {
                        MethodType methodType = MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), AboutPanel.class.getClassLoader());
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), methodType);
                    }
                }
                // asType adapts the found handle to the requested call-site type, such as
                // narrowing Object parameters to the real receiver type. A type that cannot be
                // adapted throws, which ends in the BootstrapMethodError. The constant call site
                // then fixes this target permanently.
                MethodHandle handle = found.asType(type);
                return new ConstantCallSite(handle);
            } catch (Exception e) {
                failure = e;
            }
        }
        throw new BootstrapMethodError();
    }
    
    /**
     * Built during class initialization by passing AboutPanel.class through loggerNameSite (cell
     * 2) and then logger (cell 0), which also links the bootstrap handle in cell 1. A linking
     * failure at this point makes class initialization fail.
     */
    private static final Logger logger = logger(loggerNameSite(AboutPanel.class));
    /**
     * The child components are created once in initComponents, wired in addListeners, and the text
     * area is exposed to package code through textAreaOf.
     */
    private JScrollPane scrollPane;
    private JTextArea textArea;
    private LinkButton linkButton;
    private JLabel label;
    private EllipseButton button;

    // Caches each linked call site, or the error from linking it, by cell index.
    private static final class CallSiteLinkage {
        /**
         * There are 38 slots, one per helper below, indexed 0 to 37. A slot stays null until its
         * helper first links.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(38);
        /**
         * value holds a CallSite, or a MethodHandle in slot 1, and is null exactly when error
         * holds the failure from linking.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty slot takes effect. A thread that loses the race gets
         * the winner's entry back, so all callers of a slot use the same site or the same error,
         * and a failed link is never retried.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * After a failed link, every call rethrows the same cached LinkageError instance instead
         * of linking again.
         */
        Object get() {
            LinkageError error = this.error;
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type, encoded) and accepts only a CallSite whose
         * target type equals the requested type in arguments[2]. That equality is what lets the
         * helpers use invokeExact. Errors pass unchanged, and any other Throwable, including the
         * two raised here, is wrapped in BootstrapMethodError, so callers only catch LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup, then invokes
         * it. The result passes through an identity handle for the class in arguments[2], which
         * casts or converts it; a value of the wrong class fails there and is wrapped like any
         * other non-Error.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that same
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws its argument unchanged through an unchecked generic cast, so checked exceptions
         * such as IOException leave the helpers unwrapped. It never returns; the RuntimeException
         * return type only lets callers write throw pass(e) so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Cell 0, type (Object)Logger. Like every helper below, it reads its cell and, if the cell is
     * empty, links through site and keeps either the site or the LinkageError; then it gets the
     * site, rethrowing a cached error, and invokes its target.
     */
    private static Logger logger(Object name) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Two threads may both find the cell empty and both run the bootstrap. keep
                // discards the later site, so the bootstrap can run more than once but only one
                // result is ever used.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Logger.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's static types to match the linked MethodType exactly,
            // here (Object)Logger. The Logger cast and the Object parameter must therefore change
            // together with the MethodType above, or the call throws WrongMethodTypeException.
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable e) {
            // Anything the target throws, checked or not, leaves this method unchanged through
            // pass.
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 1 caches the handle of a static AboutPanel method with sy's shape, (Lookup, String,
     * MethodType, String)Object, and every other helper passes it to site. Unlike the others, it
     * stores a MethodHandle rather than a CallSite, and it converts reflective lookup failures
     * through failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AboutPanel.class, "", MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class)), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Returns the cached handle or rethrows the cached error, so after one failed lookup every
        // helper that still needs linking fails the same way.
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 2, type (Object)String. For AboutPanel.class, its result becomes the argument given to
     * logger during class initialization.
     */
    private static String loggerNameSite(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 3, type (Object)void, given the Thread built in loadText. Anything its target throws
     * reaches loadText's catch through pass.
     */
    private static void loadThreadSite(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 4 has the same type as cell 3 but links on its own, so a failure in one of these two
     * sites does not affect the other.
     */
    private static void reloadThreadSite(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 5, type (Object,Object)void, receives the scroll pane and the compound border built in
     * initComponents.
     */
    private static void scrollPaneBorderSite(Object target, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 6, type (Object,Object)void; the shown caller passes only the text area and null.
     */
    private static void textAreaNullSite(Object target, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 7, type (Object,boolean)void, is the first of three flag sites called on the text area
     * with false.
     */
    private static void textAreaFirstFlagSite(Object target, boolean flag) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, boolean.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, flag);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 8 shares cell 7's type but is cached separately, so each of the three flag calls links
     * its own site.
     */
    private static void textAreaSecondFlagSite(Object target, boolean flag) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, boolean.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, flag);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 9 is the third text-area flag site and is called only after cells 7 and 8.
     */
    private static void textAreaThirdFlagSite(Object target, boolean flag) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, boolean.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, flag);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 10, type (Object,Object)void, is reached only after textFontSite has returned a Font
     * without throwing.
     */
    private static void assignTextAreaFontSite(Object target, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 11, type (Object,Object)Font. The throws clause is what lets initComponents catch
     * IOException and FontFormatException, which pass rethrows unwrapped from the target.
     */
    private static Font textFontSite(Object source, Object size) throws IOException, FontFormatException {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Font.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (Font) ((CallSite) linked.get()).getTarget().invokeExact(source, size);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 12, type (float)Float, turns the primitive 12f into the boxed Float that textFontSite
     * receives as an Object.
     */
    private static Float textFontSizeSite(float size) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Float.class, float.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(size);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 13, type (Object,Object)void, receives the logger and the message from cell 14 when the
     * text-area font fails.
     */
    private static void textFontFailureSite(Object target, Object message) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, message);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 14, type (Object)String, is given the caught exception and produces the text passed to
     * cell 13.
     */
    private static String textFontFailureMessageSite(Object failure) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(failure);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 15, type (Object,Object)void, receives the scroll pane and the text area before any
     * size or bounds are set.
     */
    private static void scrollPaneContentSite(Object target, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 16, type (Object,int,int)void; initComponents passes 512 and 452, the same width and
     * height used for the bounds in cell 20.
     */
    private static void scrollPaneSizeSite(Object target, int width, int height) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, int.class, int.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, width, height);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 17, type (Object,boolean)void, called with the scroll pane and false.
     */
    private static void scrollPaneFlagSite(Object target, boolean flag) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, boolean.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, flag);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 18, type (Object,boolean)void, receives the JViewport returned by cell 19 and false.
     */
    private static void viewportFlagSite(Object target, boolean flag) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, boolean.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, flag);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 19, type (Object)JViewport. Its result feeds straight into cell 18, so a null result
     * would reach that site as its target.
     */
    private static JViewport viewportSite(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(JViewport.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (JViewport) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 20, type (Object,int,int,int,int)void, with the arguments in x, y, width, height order;
     * the shown caller passes 0, 0, 512, 452.
     */
    private static void scrollPaneBoundsSite(Object target, int x, int y, int width, int height) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, int.class, int.class, int.class, int.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, x, y, width, height);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 21, type (Object,Object)void, is given the link button and a decoded string.
     */
    private static void linkButtonTextSite(Object target, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 22 takes the same five-argument bounds type as cell 20 and receives 338, 464, 62, 25
     * for the link button.
     */
    private static void linkButtonBoundsSite(Object target, int x, int y, int width, int height) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, int.class, int.class, int.class, int.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, x, y, width, height);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 23, type (Object,Object)void, sets the label's value before its font and size are read.
     */
    private static void labelTextSite(Object target, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 24, type (Object,Object)void, runs only when labelFontSite returns without throwing.
     */
    private static void assignLabelFontSite(Object target, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 25, type (Object,Object)Font, declares the same checked exceptions as cell 11 so the
     * label's catch in initComponents compiles and receives them.
     */
    private static Font labelFontSite(Object source, Object size) throws IOException, FontFormatException {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Font.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (Font) ((CallSite) linked.get()).getTarget().invokeExact(source, size);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 26, type (float)Float, boxes 15f for labelFontSite.
     */
    private static Float labelFontSizeSite(float size) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Float.class, float.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(size);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 27, type (Object,Object)void, receives the logger and cell 28's message when the label
     * font fails.
     */
    private static void labelFontFailureSite(Object target, Object message) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, message);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 28, type (Object)String, converts the caught label-font exception into that message.
     */
    private static String labelFontFailureMessageSite(Object failure) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(failure);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 29 takes the five-argument bounds type and receives 407, 461, the measured width and
     * 29.
     */
    private static void labelBoundsSite(Object target, int x, int y, int width, int height) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, int.class, int.class, int.class, int.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, x, y, width, height);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 30, type (Object)Dimension; initComponents reads only the width of the returned
     * Dimension.
     */
    private static Dimension labelSizeSite(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Dimension.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (Dimension) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 31, type (Object,Object)void, is given the EllipseButton and a decoded string.
     */
    private static void buttonTextSite(Object target, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 32 takes the five-argument bounds type and receives 427, 458, 80, 37.
     */
    private static void buttonBoundsSite(Object target, int x, int y, int width, int height) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, int.class, int.class, int.class, int.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, x, y, width, height);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 33, type (Object)Rectangle. The sizing loop reads x, y, width and height from the
     * result for every child in turn.
     */
    private static Rectangle componentBoundsSite(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Rectangle.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (Rectangle) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 34, type (int,int)int, takes a child's right edge and then the running width, and its
     * result replaces the running width.
     */
    private static int extentWidthSite(int value, int current) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(int.class, int.class, int.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value, current);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 35, type (int,int)int, takes a child's bottom edge and then the running height, and its
     * result replaces the running height.
     */
    private static int extentHeightSite(int value, int current) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(int.class, int.class, int.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value, current);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 36, type (Object,Object)void, attaches the LinkActionListener created in addListeners
     * to the link button.
     */
    private static void linkButtonListenerSite(Object target, Object listener) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, listener);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 37 is the last index of the 38-slot array, so a new helper would also need the array in
     * CallSiteLinkage to grow. It receives the EllipseButton and the CallSiteBridge.
     */
    private static void buttonListenerSite(Object target, Object listener) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, listener);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }
}

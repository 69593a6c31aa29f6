/*
 * Builds a white panel with no layout manager that holds a logo panel and thirteen labels, and
 * places each child at fixed pixel positions. Nearly every property call on these children goes
 * through a private static helper instead of a direct method call. Each helper owns one slot of
 * the shared CallLinker.cells array. On first use it links a CallSite through the bootstrap
 * method, caches the site or the LinkageError, and then calls the target with invokeExact.
 * bootstrap unmasks an encoded class, method name and descriptor using a key built from the
 * call-site name, and binds a static or virtual MethodHandle in a ConstantCallSite. The static
 * logger is created through the same path during class initialisation, so linking starts before
 * any panel instance exists.
 */
package com.galletec.nxt.ui;

import com.galletec.nxt.components.LogoPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Extends JPanel directly, so the panel itself is the container the logo and labels are added to,
 * and the receiver of the background, layout and minimum-size calls.
 */
public class AboutPanel2 extends JPanel {

    /**
     * Sets the background and layout before initComponents runs; initComponents repeats both
     * settings, so its values are the ones left in force if the two places ever differ.
     */
    public AboutPanel2() {
        setBackground(Color.white);
        // With no layout manager, each child keeps only the bounds it is given explicitly; a Swing
        // child added without bounds stays 0 by 0 and paints nothing, which is why every child
        // below gets a bounds step.
        setLayout(null);
        initComponents();
    }

    /**
     * Builds every child in one pass. Each label gets a text step, a font step inside a try, an
     * add and then a bounds step, and every one of these calls uses its own helper and cell, so no
     * two calls share a linked site. This method is the only place the child fields are written.
     */
    private void initComponents() {

        // The logo panel is created and added before any label, so it becomes child index 0 of
        // this container.
        logoPanel = new LogoPanel();
        // Cell 3 receives the logo panel and new Color(0, 0, 0, 0); its alpha of 0 makes the
        // colour fully transparent.
        applyPair(logoPanel, new Color(0, 0, 0, 0));

        // All labels exist before any is configured. If an unchecked exception ends the method
        // partway, every label field is set, but labels after the failing section are never added
        // or placed.
        titleLabel = new JLabel();
        subtitleLabel = new JLabel();
        infoLabel = new JLabel();
        detailLabel1 = new JLabel();
        detailLabel2 = new JLabel();
        detailLabel3 = new JLabel();
        detailLabel6 = new JLabel();
        detailLabel7 = new JLabel();
        noticeLabel = new JLabel();
        detailLabel4 = new JLabel();
        detailLabel5 = new JLabel();
        linkLabel = new JLabel();
        creditLabel = new JLabel();

        //======== this ========
        setMinimumSize(new Dimension(505, 219));
        setBackground(Color.white);
        setLayout(null);

        //---- logoPanel ----
        add(logoPanel);
        // Cell 4 places the logo at x 147, y 7, 240 wide and 69 high, so it spans x 147 to 387 and
        // y 7 to 76, leaving 9 pixels above the title row at y 85.
        applyBounds(logoPanel, 147, 7, 240, 69);

        //---- titleLabel ----
        applyPairTwo(titleLabel, StringDecoder.decode(""));
        // Cell 6 receives the title label and the int 0 before the font step; the subtitle's
        // matching int call (cell 20) comes after its font step instead.
        applyInt(titleLabel, 0);
        // The try guards only checked font failures. An unchecked exception or Error escaping any
        // helper, including a cached LinkageError from a failed link, is not caught here and ends
        // the constructor.
        try {
            // The dynamic call sites declare no checked exceptions; these keep the catch below legal.
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // boxFloat (cell 9) turns 15.0F into a Float, fontFor (cell 8) combines it with the
            // decoded String into a Font, and applyPairThree (cell 7) receives that Font with the
            // label. Title and info use 15.0F; every other label uses 13.0F.
            applyPairThree(titleLabel, fontFor(StringDecoder.decode(""), boxFloat(15.0F)));
        } catch (IOException | FontFormatException e) {
            // Runs only for an IOException or FontFormatException from the font step. The
            // exception becomes a String through describeAgain (cell 11), which applyPairFour
            // (cell 10) receives with the static logger. The label keeps whatever font it had, and
            // the section still adds and places it.
            applyPairFour(logger, describeAgain(e));
        }
        // Adding before setting bounds is fine under a null layout; the order changes only the
        // child index, not where the label appears.
        add(titleLabel);
        // Spans x 0 to 512 at y 85. The height is read from the Dimension that sizeFor (cell 13)
        // returns for the label at this point, after its text and font steps, so changing either
        // earlier step can change the height.
        applyBoundsTwo(titleLabel, 0, 85, 512, sizeFor(titleLabel).height);

        //---- subtitleLabel ----
        applyPairFive(subtitleLabel, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // dispatchSlot17 (cell 17) boxes 13.0F, fontForTwo (cell 16) builds the Font, and
            // applyPairSix (cell 15) receives it with the subtitle label.
            applyPairSix(subtitleLabel, fontForTwo(StringDecoder.decode(""), dispatchSlot17(13.0F)));
        } catch (IOException | FontFormatException e) {
            // The exception becomes a String through cell 19, and cell 18 receives it with the
            // logger.
            dispatchSlot18(logger, dispatchSlot19(e));
        }
        // Cell 20 receives the subtitle label and the int 0, mirroring the title's cell 6 call,
        // but after the font step.
        dispatchSlot20(subtitleLabel, 0);
        add(subtitleLabel);
        // Sits at y 105, 20 pixels below the title's 85, with the same x of 0 and width of 512;
        // the height comes from cell 22 and the bounds go through cell 21.
        dispatchSlot21(subtitleLabel, 0, 105, 512, dispatchSlot22(subtitleLabel).height);

        //---- infoLabel ----
        dispatchSlot23(infoLabel, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // Uses 15.0F like the title: cell 26 boxes the size, cell 25 builds the Font, and cell
            // 24 receives it with the info label.
            dispatchSlot24(infoLabel, dispatchSlot25(StringDecoder.decode(""), dispatchSlot26(15.0F)));
        } catch (IOException | FontFormatException e) {
            // Cell 28 turns the exception into a String, and cell 27 receives it with the logger.
            dispatchSlot27(logger, dispatchSlot28(e));
        }
        add(infoLabel);
        // The position is fixed at (10, 125), while width and height both come from the Dimension
        // cell 30 returns. new Rectangle(Point, Dimension) copies both into one bounds value,
        // which cell 29 receives.
        dispatchSlot29(infoLabel, new Rectangle(new Point(10, 125), dispatchSlot30(infoLabel)));

        //---- detailLabel1 ----
        dispatchSlot31(detailLabel1, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // floatToFloatA (cell 34) boxes 13.0F, dispatchSlot33 (cell 33) builds the Font, and
            // dispatchSlot32 (cell 32) receives it with the label.
            dispatchSlot32(detailLabel1, dispatchSlot33(StringDecoder.decode(""), floatToFloatA(13.0F)));
        } catch (IOException | FontFormatException e) {
            // objectToStringA (cell 36) turns the exception into a String, and pairToVoidA (cell
            // 35) receives it with the logger.
            pairToVoidA(logger, objectToStringA(e));
        }
        add(detailLabel1);
        // Placed at (20, 145). The detail rows sit 10 pixels right of the info label and step down
        // 20 pixels per row: 145, 165, 185, 205, 225, 245.
        pairToVoidB(detailLabel1, new Rectangle(new Point(20, 145), objectToDimensionA(detailLabel1)));

        //---- detailLabel2 ----
        pairToVoidC(detailLabel2, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // floatToFloatB (cell 42) boxes 13.0F, pairToFontA (cell 41) builds the Font, and
            // pairToVoidD (cell 40) receives it.
            pairToVoidD(detailLabel2, pairToFontA(StringDecoder.decode(""), floatToFloatB(13.0F)));
        } catch (IOException | FontFormatException e) {
            // objectToStringB (cell 44) turns the exception into a String for pairToVoidE (cell
            // 43), which also receives the logger.
            pairToVoidE(logger, objectToStringB(e));
        }
        add(detailLabel2);
        // Placed at (20, 165); the size comes from cell 46 and the bounds go through cell 45.
        pairToVoidF(detailLabel2, new Rectangle(new Point(20, 165), objectToDimensionB(detailLabel2)));

        //---- detailLabel3 ----
        pairToVoidG(detailLabel3, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // floatToFloatC (cell 50) boxes 13.0F, pairToFontB (cell 49) builds the Font, and
            // pairToVoidH (cell 48) receives it.
            pairToVoidH(detailLabel3, pairToFontB(StringDecoder.decode(""), floatToFloatC(13.0F)));
        } catch (IOException | FontFormatException e) {
            // linkString51 uses cell 52 and linkVoid50 uses cell 51; from here on, the number in a
            // helper's name is one below its cell index.
            linkVoid50(logger, linkString51(e));
        }
        add(detailLabel3);
        // Placed at (20, 185); linkDimension53 (cell 54) gives the size and linkVoid52 (cell 53)
        // receives the bounds.
        linkVoid52(detailLabel3, new Rectangle(new Point(20, 185), linkDimension53(detailLabel3)));

        //---- detailLabel6 ----
        linkVoid54(detailLabel6, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // linkFloat57 (cell 58) boxes 13.0F, linkFont56 (cell 57) builds the Font, and
            // linkVoid55 (cell 56) receives it.
            linkVoid55(detailLabel6, linkFont56(StringDecoder.decode(""), linkFloat57(13.0F)));
        } catch (IOException | FontFormatException e) {
            // linkString59 (cell 60) turns the exception into a String, and linkVoid58 (cell 59)
            // receives it with the logger.
            linkVoid58(logger, linkString59(e));
        }
        add(detailLabel6);
        // Configured before detail labels 4 and 5 but placed at y 245, below their 205 and 225;
        // under a null layout only the y value decides the visual order.
        linkVoid60(detailLabel6, new Rectangle(new Point(20, 245), linkDimension61(detailLabel6)));

        //---- detailLabel7 ----
        linkVoid62(detailLabel7, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // linkFloat65 (cell 66) boxes 13.0F, linkFont64 (cell 65) builds the Font, and
            // linkVoid63 (cell 64) receives it.
            linkVoid63(detailLabel7, linkFont64(StringDecoder.decode(""), linkFloat65(13.0F)));
        } catch (IOException | FontFormatException e) {
            // stringOf (cell 68) turns the exception into a String, and linkVoid66 (cell 67)
            // receives it with the logger.
            linkVoid66(logger, stringOf(e));
        }
        add(detailLabel7);
        // y 282 follows the notice row, which starts at 265 and is 16 high, ending at 281. The
        // size comes from cell 70 and the bounds go through cell 69.
        setPairA(detailLabel7, new Rectangle(new Point(20, 282), dimensionOf(detailLabel7)));

        //---- noticeLabel ----
        setPairB(noticeLabel, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // floatOf (cell 74) boxes 13.0F, fontOf (cell 73) builds the Font, and setPairC (cell
            // 72) receives it.
            setPairC(noticeLabel, fontOf(StringDecoder.decode(""), floatOf(13.0F)));
        } catch (IOException | FontFormatException e) {
            // stringOfAlt (cell 76) turns the exception into a String, and setPairD (cell 75)
            // receives it with the logger.
            setPairD(logger, stringOfAlt(e));
        }
        add(noticeLabel);
        // The only label whose bounds are all literals: 374 wide and 16 high at (20, 265), passed
        // through cell 77. Its size therefore does not follow its text or font.
        setQuad(noticeLabel, 20, 265, 374, 16);

        //---- detailLabel4 ----
        setPairE(detailLabel4, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // floatOfAlt (cell 81) boxes 13.0F, fontOfPair (cell 80) builds the Font, and setPairF
            // (cell 79) receives it.
            setPairF(detailLabel4, fontOfPair(StringDecoder.decode(""), floatOfAlt(13.0F)));
        } catch (IOException | FontFormatException e) {
            // stringOfBoth (cell 83) turns the exception into a String, and setPairG (cell 82)
            // receives it with the logger.
            setPairG(logger, stringOfBoth(e));
        }
        add(detailLabel4);
        // Placed at (20, 205); dimensionOf84 (cell 85) gives the size and applyPair83 (cell 84)
        // receives the bounds.
        applyPair83(detailLabel4, new Rectangle(new Point(20, 205), dimensionOf84(detailLabel4)));

        //---- detailLabel5 ----
        applyPair85(detailLabel5, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // floatOf88 (cell 89) boxes 13.0F, fontOf87 (cell 88) builds the Font, and applyPair86
            // (cell 87) receives it.
            applyPair86(detailLabel5, fontOf87(StringDecoder.decode(""), floatOf88(13.0F)));
        } catch (IOException | FontFormatException e) {
            // stringOf90 (cell 91) turns the exception into a String, and applyPair89 (cell 90)
            // receives it with the logger.
            applyPair89(logger, stringOf90(e));
        }
        add(detailLabel5);
        // Placed at (20, 225); dimensionOf92 (cell 93) gives the size and applyPair91 (cell 92)
        // receives the bounds.
        applyPair91(detailLabel5, new Rectangle(new Point(20, 225), dimensionOf92(detailLabel5)));

        //---- linkLabel ----
        applyPair93(linkLabel, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // floatOf96 (cell 97) boxes 13.0F, fontOf95 (cell 96) builds the Font, and applyPair94
            // (cell 95) receives it with the link label.
            applyPair94(linkLabel, fontOf95(StringDecoder.decode(""), floatOf96(13.0F)));
            // The colour, cursor and listener steps sit inside the same try as the font. An
            // IOException or FontFormatException from the font step skips all three and leaves the
            // link label without them. applyPair97 (cell 98) receives Color.BLUE.
            applyPair97(linkLabel, Color.BLUE);
            // cursorOf99 (cell 100) receives the int 12 and returns a Cursor, which applyPair98
            // (cell 99) receives with the label.
            applyPair98(linkLabel, cursorOf99(12));
            // A new LinkClickListener is built with this panel and handed, with the label, to
            // invokeVoid101 (cell 101), so each panel instance gets its own listener.
            invokeVoid101(linkLabel, new LinkClickListener(this));
        } catch (IOException | FontFormatException e) {
            // invokeString103 (cell 103) turns the exception into a String, and invokeVoid102
            // (cell 102) receives it with the logger.
            invokeVoid102(logger, invokeString103(e));
        }
        add(linkLabel);
        // Placed at (20, 300); invokeDimension105 (cell 105) gives the size and invokeVoid104
        // (cell 104) receives the bounds.
        invokeVoid104(linkLabel, new Rectangle(new Point(20, 300), invokeDimension105(linkLabel)));

        //---- creditLabel ----
        invokeVoid106(creditLabel, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // invokeFloat109 (cell 109) boxes 13.0F, invokeFont108 (cell 108) builds the Font, and
            // invokeVoid107 (cell 107) receives it.
            invokeVoid107(creditLabel, invokeFont108(StringDecoder.decode(""), invokeFloat109(13.0F)));
        } catch (IOException | FontFormatException e) {
            // invokeString111 (cell 111) turns the exception into a String, and invokeVoid110
            // (cell 110) receives it with the logger.
            invokeVoid110(logger, invokeString111(e));
        }
        add(creditLabel);
        // The lowest row, at (20, 320). The size comes from cell 113 and the bounds go through
        // cell 112.
        invokeVoid112(creditLabel, new Rectangle(new Point(20, 320), invokeDimension113(linkLabel)));
    }

    /**
     * Bootstrap for the dynamic call sites: unmasks the encoded target description with a key
     * derived from the name and links a static or virtual method handle.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int unusedCounter = 0;
        Object unusedResult = null;
        // The loop test below reads state, and state becomes 2 as soon as the try starts.
        int state = 0;
        Exception failure = null;
        // The body runs at most once. On success the call site is returned from inside the loop.
        // After a caught exception, the continue re-tests this condition, which now fails, so
        // control falls through to the BootstrapMethodError below.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                // The four accumulators start at zero and are never reset between eight-character
                // blocks, so each block's key stream depends on every earlier refresh as well as
                // the seed.
                int hashA = 0;
                int hashB = 0;
                int hashC = 0;
                int hashD = 0;
                // Packs the first eight characters of the call-site name into four ints, two chars
                // each, with the odd-index char in the upper 16 bits. For example, 'a' (0x61) at
                // index 0 and 'b' (0x62) at index 1 give seed[0] = 0x00620061. A name shorter than
                // eight characters throws ArrayIndexOutOfBoundsException, which the catch turns
                // into a BootstrapMethodError.
                int[] seed = new int[4];
                char[] keyChars = name.toCharArray();
                seed[0] = keyChars[1] << 16 | keyChars[0];
                seed[1] = keyChars[3] << 16 | keyChars[2];
                seed[2] = keyChars[5] << 16 | keyChars[4];
                seed[3] = keyChars[7] << 16 | keyChars[6];
                // toCharArray returns a new array, so the unmasking below runs in place without
                // touching the String.
                char[] data = encoded.toCharArray();
                int length = data.length;
                // Each char is XORed with 16 bits of key stream. Applying the same XOR again
                // restores it, so this loop would also produce the encoded form from the plain
                // one.
                for (int index = 0; index < length; index++) {
                    // Refresh the key stream every eight characters.
                    if (index % 8 == 0) {
                        // Each refresh runs 48 rounds, and round r adds seed[r % 4] + r, so each
                        // seed word is used 12 times. For example, round 5 adds seed[1] + 5 and
                        // round 47 adds seed[3] + 47.
                        for (int round = 0; round <= 47; round++) {
                            // Each line adds to one accumulator its partner's value, a shifted mix
                            // of that value (left 6 XOR arithmetic right 8) and the round's seed
                            // term. Int arithmetic wraps on overflow as Java defines, so large
                            // sums never throw.
                            hashB += hashA + (hashA << 6 ^ hashA >> 8) + (seed[round % 4] + round);
                            hashA += hashB + (hashB << 6 ^ hashB >> 8) + (seed[round % 4] + round);
                            hashD += hashC + (hashC << 6 ^ hashC >> 8) + (seed[round % 4] + round);
                            hashC += hashD + (hashD << 6 ^ hashD >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of each block use hashA's high half, 1 and 5 hashB's low
                    // half, 2 and 6 hashC's high half, and 3 and 7 hashD's low half. For example,
                    // index 13 gives 13 % 8 = 5, so it uses hashB's low 16 bits, and index 16
                    // first triggers a refresh.
                    switch (index % 8) {
                        case 0:
                            // The (char) cast keeps only the low 16 bits, so hashA >> 16
                            // contributes bits 16 to 31 of hashA, while the unshifted cases
                            // contribute bits 0 to 15 of their accumulator.
                            data[index] = (char) (hashA >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (hashB ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (hashC >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (hashD ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (hashA >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (hashB ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (hashC >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (hashD ^ data[index]);
                            break;
                        // Not reached: index is never negative, so index % 8 is always 0 to 7.
                        default:
                            break;
                    }
                }
                // Layout: kind, owner length, owner, method name length, method name, descriptor.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                // Only the first char chooses the lookup kind: 0xB8 selects findStatic, and every
                // other value falls to findVirtual.
                switch (data[0]) {
                    // 0xB8 is the invokestatic opcode
                    case '\u00b8':
                        // With owner length L = data[1], the method-name length sits at L + 2, the
                        // name at L + 3, and the descriptor runs from L + M + 3 to the end. For
                        // example, L = 16 and M = 7 put the owner at 2 to 17, M at 18, the name at
                        // 19 to 25 and the descriptor from 26 on.
                        target = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), AboutPanel2.class.getClassLoader()));
                        break;
                    default:
                        // findVirtual yields a handle whose first parameter is the receiver, so a
                        // virtual target reached through a helper takes the object as that
                        // helper's first argument, such as the label passed to a pair helper.
                        target = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), AboutPanel2.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call-site type, such as (Object,
                // Object)void, inserting casts that run on each call. A mismatched argument then
                // fails with ClassCastException at invocation, and a type that can't be adapted
                // throws WrongMethodTypeException here, which the catch turns into a
                // BootstrapMethodError.
                handle = target.asType(type);
            } catch (Exception caught) {
                failure = caught;
                // Jumps to the loop test, which fails because state is already 2, so no second
                // attempt is made.
                continue;
            }
            // A ConstantCallSite's target can never be replaced, so whatever is linked here serves
            // the caching helper for the life of the class.
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        // Reached only when the single attempt failed. CallLinker.site lets this Error through
        // unchanged, and the requesting helper caches it in its cell.
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0, typed (Object)Logger. Its only caller is the static logger initialiser, which passes
     * the String that describe produced for AboutPanel2.class.
     */
    private static Logger createLogger(Object p0) {
        CallLinker linked = CallLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinker.keep(0,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // A LinkageError, BootstrapMethodError included, is cached instead of thrown, so
                // get() on the next line throws it. Later calls find the cached error and fail the
                // same way without linking again.
                linked = CallLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact call type (Object)Logger: p0 is declared Object and the
            // cast fixes the return type, so changing either produces WrongMethodTypeException.
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            // pass rethrows the Throwable unchanged, checked or not, and never returns; the throw
            // keyword only satisfies the compiler's flow analysis.
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Written only by initComponents and read only there, so each field holds the one child
     * created for this panel instance.
     */
    private LogoPanel logoPanel;
    private JLabel titleLabel;
    private JLabel subtitleLabel;
    private JLabel infoLabel;
    private JLabel detailLabel1;
    private JLabel detailLabel2;
    private JLabel detailLabel3;
    private JLabel detailLabel6;
    private JLabel detailLabel7;
    private JLabel noticeLabel;
    private JLabel detailLabel4;
    private JLabel detailLabel5;
    private JLabel linkLabel;
    private JLabel creditLabel;

    /**
     * Evaluated during class initialisation: describe links cell 2, and through it cell 1, then
     * createLogger links cell 0. An exception here fails class initialisation, and the class can
     * no longer be used.
     */
    private static final Logger logger = createLogger(describe(AboutPanel2.class));

// Helpers that route calls through lazily linked, cached call sites.

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds a MethodHandle rather than a CallSite. Every helper calls this first while
        // linking, so a failure cached here makes each still-unlinked helper fail and cache that
        // same error in its own cell.
        CallLinker cell = CallLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallLinker.keep(1,
                        MethodHandles.lookup()
                                .findStatic(AboutPanel2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException ex) {
                // A ReflectiveOperationException from findStatic, such as NoSuchMethodException
                // when bootstrapType no longer matches bootstrap, is mapped by CallLinker.failure
                // to the matching LinkageError subclass before it is cached.
                cell = CallLinker.keep(1, null, CallLinker.failure(ex));
            } catch (LinkageError ex) {
                cell = CallLinker.keep(1, null, ex);
            }
        }
        // Returns the cached handle, or throws the cached LinkageError on this and every later
        // call.
        return (MethodHandle) cell.get();
    }

    /**
     * Must list bootstrap's parameters in order (Lookup, String, MethodType, String) with an
     * Object return; any change to bootstrap's signature needs the same change here, or the
     * findStatic in bootstrapHandle fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The call-site type for cell 0: one Object in, a Logger out.
     */
    private static MethodType loggerType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(Logger.class, params);
    }

    /**
     * Cell 2, (Object)String. The static logger initialiser calls it with AboutPanel2.class, which
     * makes it the first call site linked when the class initialises.
     */
    private static String describe(Object value) {
        CallLinker cell = CallLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        2,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Shared by every helper that turns an object into a String. MethodType equality is
     * structural, so the fresh instance each call returns still passes the type check in
     * CallLinker.site.
     */
    private static MethodType objectToStringType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Cell 3, (Object, Object)void. initComponents calls it once, with the logo panel and a fully
     * transparent Color.
     */
    private static void applyPair(Object left, Object right) {
        CallLinker cell = CallLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        3,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(3, null, ex);
            }
        }
        // Written as a statement, the call has a void return type, matching pairVoidType;
        // assigning its result would change the call type and fail at run time.
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * The most common call-site type: two Object arguments and no result. The targets behind it
     * receive a label or the logger as the first argument.
     */
    private static MethodType pairVoidType() {
        Class<?>[] params = {Object.class, Object.class};
        return MethodType.methodType(void.class, params);
    }

    /**
     * Cell 4, Object plus four ints returning void; called once with the logo panel and 147, 7,
     * 240, 69.
     */
    private static void applyBounds(Object component, int x, int y, int width, int height) {
        CallLinker cell = CallLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        4,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boundsVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(4, null, ex);
            }
        }
        // The four ints are passed as primitive int, matching Integer.TYPE in boundsVoidType;
        // passing boxed Integers would change the call type.
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(component, x, y, width, height);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Used by the four helpers that pass a component and four ints: cells 4, 12, 21 and 77.
     */
    private static MethodType boundsVoidType() {
        Class<?>[] params = {
            Object.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE
        };
        return MethodType.methodType(void.class, params);
    }

    /**
     * Cell 5, (Object, Object)void; receives the title label and its decoded String.
     */
    private static void applyPairTwo(Object left, Object right) {
        CallLinker cell = CallLinker.cells.get(5);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        5,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(5, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 6, (Object, int)void; called once with the title label and 0.
     */
    private static void applyInt(Object component, int value) {
        CallLinker cell = CallLinker.cells.get(6);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        6,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(6, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(component, value);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Used only by cells 6 and 20, each called with a label and the int 0.
     */
    private static MethodType objectIntVoidType() {
        Class<?>[] params = {Object.class, Integer.TYPE};
        return MethodType.methodType(void.class, params);
    }

    /**
     * Cell 7, (Object, Object)void; receives the title label and the Font from cell 8.
     */
    private static void applyPairThree(Object left, Object right) {
        CallLinker cell = CallLinker.cells.get(7);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        7,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(7, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 8, (Object, Object)Font. It receives the decoded String and the boxed 15.0F, and its
     * Font goes to cell 7.
     */
    private static Font fontFor(Object component, Object font) {
        CallLinker cell = CallLinker.cells.get(8);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        8,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairFontType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(8, null, ex);
            }
        }
        try {
            return (Font) ((CallSite) cell.get()).getTarget().invokeExact(component, font);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Two Object parameters and a Font result. Every font-building helper uses this type, and each
     * one's result is passed straight to a pair helper.
     */
    private static MethodType pairFontType() {
        Class<?>[] params = {Object.class, Object.class};
        return MethodType.methodType(Font.class, params);
    }

    /**
     * Cell 9, (float)Float; called with 15.0F for the title font.
     */
    private static Float boxFloat(float value) {
        CallLinker cell = CallLinker.cells.get(9);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        9,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatFloatType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(9, null, ex);
            }
        }
        try {
            // value is a primitive float and the result is cast to Float, giving the (float)Float
            // call type that floatFloatType declares.
            return (Float) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * A primitive float in and a boxed Float out; used by every size-boxing helper, whose result
     * feeds a font-building helper.
     */
    private static MethodType floatFloatType() {
        Class<?>[] params = {Float.TYPE};
        return MethodType.methodType(Float.class, params);
    }

    /**
     * Cell 10, (Object, Object)void; receives the logger and the String cell 11 made from the
     * title's font exception.
     */
    private static void applyPairFour(Object left, Object right) {
        CallLinker cell = CallLinker.cells.get(10);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        10,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(10, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 11, (Object)String; receives the IOException or FontFormatException caught in the title
     * section.
     */
    private static String describeAgain(Object value) {
        CallLinker cell = CallLinker.cells.get(11);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        11,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(11, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 12, Object plus four ints returning void; called with the title label and 0, 85, 512
     * and a height.
     */
    private static void applyBoundsTwo(Object component, int x, int y, int width, int height) {
        CallLinker cell = CallLinker.cells.get(12);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        12,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boundsVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(12, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(component, x, y, width, height);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 13, (Object)Dimension; receives the title label, and only the height of the result is
     * used.
     */
    private static Dimension sizeFor(Object component) {
        CallLinker cell = CallLinker.cells.get(13);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        13,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDimensionType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(13, null, ex);
            }
        }
        try {
            return (Dimension) ((CallSite) cell.get()).getTarget().invokeExact(component);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * One Object in and a Dimension out; every size helper has this type, and its result supplies
     * a height or a full width and height for a label's bounds.
     */
    private static MethodType objectDimensionType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(Dimension.class, params);
    }

    /**
     * Cell 14, (Object, Object)void; receives the subtitle label and its decoded String.
     */
    private static void applyPairFive(Object left, Object right) {
        CallLinker cell = CallLinker.cells.get(14);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        14,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(14, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 15, (Object, Object)void; receives the subtitle label and the Font from cell 16.
     */
    private static void applyPairSix(Object left, Object right) {
        CallLinker cell = CallLinker.cells.get(15);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        15,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(15, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 16, (Object, Object)Font; receives the decoded String and the Float from cell 17.
     */
    private static Font fontForTwo(Object component, Object font) {
        CallLinker cell = CallLinker.cells.get(16);
        if (cell == null) {
            try {
                cell = CallLinker.keep(
                        16,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairFontType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallLinker.keep(16, null, ex);
            }
        }
        try {
            return (Font) ((CallSite) cell.get()).getTarget().invokeExact(component, font);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

// Private static helpers that each invoke a call site cached in a numbered CallLinker slot,
// linking it through the shared bootstrap handle on first use.

  private static Float dispatchSlot17(float value) {
    // Cell 17, (float)Float; boxes 13.0F for the subtitle font.
    CallLinker linker = CallLinker.cells.get(17);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            17,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                floatFloatType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(17, null, failure);
      }
    }

    try {
      return (Float) ((CallSite) linker.get())
          .getTarget()
          .invokeExact(value);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot18(Object receiver, Object argument) {
    // Cell 18, (Object, Object)void; receives the logger and the String from cell 19 when the
    // subtitle font step fails.
    CallLinker linker = CallLinker.cells.get(18);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            18,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                pairVoidType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(18, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static String dispatchSlot19(Object receiver) {
    // Cell 19, (Object)String; receives the exception caught in the subtitle section.
    CallLinker linker = CallLinker.cells.get(19);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            19,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                objectToStringType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(19, null, failure);
      }
    }

    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(
          receiver);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot20(Object receiver, int value) {
    // Cell 20, (Object, int)void; receives the subtitle label and 0, after its font step.
    CallLinker linker = CallLinker.cells.get(20);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            20,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                objectIntVoidType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(20, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, value);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot21(
      Object receiver,
      int first,
      int second,
      int third,
      int fourth) {
    // Cell 21, Object plus four ints returning void; receives the subtitle label with 0, 105, 512
    // and the height from cell 22.
    CallLinker linker = CallLinker.cells.get(21);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            21,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                boundsVoidType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(21, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(
          receiver,
          first,
          second,
          third,
          fourth);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static Dimension dispatchSlot22(Object receiver) {
    // Cell 22, (Object)Dimension; receives the subtitle label, and only the height of the result
    // is used.
    CallLinker linker = CallLinker.cells.get(22);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            22,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                objectDimensionType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(22, null, failure);
      }
    }

    try {
      return (Dimension) ((CallSite) linker.get())
          .getTarget()
          .invokeExact(receiver);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot23(Object receiver, Object argument) {
    // Cell 23, (Object, Object)void; receives the info label and its decoded String.
    CallLinker linker = CallLinker.cells.get(23);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            23,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                pairVoidType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(23, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot24(Object receiver, Object argument) {
    // Cell 24, (Object, Object)void; receives the info label and the Font from cell 25.
    CallLinker linker = CallLinker.cells.get(24);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            24,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                pairVoidType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(24, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static Font dispatchSlot25(Object receiver, Object argument) {
    // Cell 25, (Object, Object)Font; receives the decoded String and the Float from cell 26.
    CallLinker linker = CallLinker.cells.get(25);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            25,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                pairFontType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(25, null, failure);
      }
    }

    try {
      return (Font) ((CallSite) linker.get()).getTarget().invokeExact(
          receiver,
          argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static Float dispatchSlot26(float value) {
    // Cell 26, (float)Float; boxes 15.0F, the larger of the two sizes, for the info label.
    CallLinker linker = CallLinker.cells.get(26);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            26,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                floatFloatType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(26, null, failure);
      }
    }

    try {
      return (Float) ((CallSite) linker.get())
          .getTarget()
          .invokeExact(value);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot27(Object receiver, Object argument) {
    // Cell 27, (Object, Object)void; receives the logger and the String from cell 28.
    CallLinker linker = CallLinker.cells.get(27);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            27,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                pairVoidType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(27, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static String dispatchSlot28(Object receiver) {
    // Cell 28, (Object)String; receives the exception caught in the info section.
    CallLinker linker = CallLinker.cells.get(28);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            28,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                objectToStringType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(28, null, failure);
      }
    }

    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(
          receiver);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot29(Object receiver, Object argument) {
    // Cell 29, (Object, Object)void; receives the info label and a Rectangle at (10, 125).
    CallLinker linker = CallLinker.cells.get(29);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            29,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                pairVoidType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(29, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static Dimension dispatchSlot30(Object receiver) {
    // Cell 30, (Object)Dimension; its result sets both width and height of the info label's
    // Rectangle.
    CallLinker linker = CallLinker.cells.get(30);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            30,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                objectDimensionType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(30, null, failure);
      }
    }

    try {
      return (Dimension) ((CallSite) linker.get()).getTarget()
          .invokeExact(receiver);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot31(Object receiver, Object argument) {
    // Cell 31, (Object, Object)void; receives the first detail label and its decoded String.
    CallLinker linker = CallLinker.cells.get(31);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            31,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                pairVoidType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(31, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot32(Object receiver, Object argument) {
    // Cell 32, (Object, Object)void; receives the first detail label and the Font from cell 33.
    CallLinker linker = CallLinker.cells.get(32);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            32,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                pairVoidType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(32, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static Font dispatchSlot33(Object receiver, Object argument) {
    // Cell 33, (Object, Object)Font; receives the decoded String and the Float from cell 34.
    CallLinker linker = CallLinker.cells.get(33);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            33,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                pairFontType(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(33, null, failure);
      }
    }

    try {
      return (Font) ((CallSite) linker.get()).getTarget().invokeExact(
          receiver,
          argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

// Call-site helpers: each one links its call site on first use, caches the result (or the
// linkage error) under its own index, and then invokes the linked target.

    private static Float floatToFloatA(float value) {
        // Cell 34, (float)Float; boxes 13.0F for the first detail label's font.
        CallLinker linked = CallLinker.cells.get(34);
        if (linked == null) {
            try {
                linked = CallLinker.keep(34,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatFloatType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(34, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static void pairToVoidA(Object receiver, Object argument) {
        // Cell 35, (Object, Object)void; receives the logger and the String from cell 36.
        CallLinker linked = CallLinker.cells.get(35);
        if (linked == null) {
            try {
                linked = CallLinker.keep(35,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(35, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static String objectToStringA(Object receiver) {
        // Cell 36, (Object)String; receives the exception caught in the first detail section.
        CallLinker linked = CallLinker.cells.get(36);
        if (linked == null) {
            try {
                linked = CallLinker.keep(36,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static void pairToVoidB(Object receiver, Object argument) {
        // Cell 37, (Object, Object)void; receives the first detail label and its Rectangle at (20,
        // 145).
        CallLinker linked = CallLinker.cells.get(37);
        if (linked == null) {
            try {
                linked = CallLinker.keep(37,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(37, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static Dimension objectToDimensionA(Object receiver) {
        // Cell 38, (Object)Dimension; sizes the first detail label's Rectangle.
        CallLinker linked = CallLinker.cells.get(38);
        if (linked == null) {
            try {
                linked = CallLinker.keep(38,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDimensionType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(38, null, error);
            }
        }
        try {
            return (Dimension) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static void pairToVoidC(Object receiver, Object argument) {
        // Cell 39, (Object, Object)void; receives the second detail label and its decoded String.
        CallLinker linked = CallLinker.cells.get(39);
        if (linked == null) {
            try {
                linked = CallLinker.keep(39,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(39, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static void pairToVoidD(Object receiver, Object argument) {
        // Cell 40, (Object, Object)void; receives the second detail label and the Font from cell
        // 41.
        CallLinker linked = CallLinker.cells.get(40);
        if (linked == null) {
            try {
                linked = CallLinker.keep(40,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(40, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static Font pairToFontA(Object receiver, Object argument) {
        // Cell 41, (Object, Object)Font; receives the decoded String and the Float from cell 42.
        CallLinker linked = CallLinker.cells.get(41);
        if (linked == null) {
            try {
                linked = CallLinker.keep(41,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairFontType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(41, null, error);
            }
        }
        try {
            return (Font) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static Float floatToFloatB(float value) {
        // Cell 42, (float)Float; boxes 13.0F for the second detail label.
        CallLinker linked = CallLinker.cells.get(42);
        if (linked == null) {
            try {
                linked = CallLinker.keep(42,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatFloatType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(42, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static void pairToVoidE(Object receiver, Object argument) {
        // Cell 43, (Object, Object)void; receives the logger and the String from cell 44.
        CallLinker linked = CallLinker.cells.get(43);
        if (linked == null) {
            try {
                linked = CallLinker.keep(43,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(43, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static String objectToStringB(Object receiver) {
        // Cell 44, (Object)String; receives the exception caught in the second detail section.
        CallLinker linked = CallLinker.cells.get(44);
        if (linked == null) {
            try {
                linked = CallLinker.keep(44,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static void pairToVoidF(Object receiver, Object argument) {
        // Cell 45, (Object, Object)void; receives the second detail label and its Rectangle at
        // (20, 165).
        CallLinker linked = CallLinker.cells.get(45);
        if (linked == null) {
            try {
                linked = CallLinker.keep(45,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(45, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static Dimension objectToDimensionB(Object receiver) {
        // Cell 46, (Object)Dimension; sizes the second detail label's Rectangle.
        CallLinker linked = CallLinker.cells.get(46);
        if (linked == null) {
            try {
                linked = CallLinker.keep(46,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDimensionType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(46, null, error);
            }
        }
        try {
            return (Dimension) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static void pairToVoidG(Object receiver, Object argument) {
        // Cell 47, (Object, Object)void; receives the third detail label and its decoded String.
        CallLinker linked = CallLinker.cells.get(47);
        if (linked == null) {
            try {
                linked = CallLinker.keep(47,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(47, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static void pairToVoidH(Object receiver, Object argument) {
        // Cell 48, (Object, Object)void; receives the third detail label and the Font from cell
        // 49.
        CallLinker linked = CallLinker.cells.get(48);
        if (linked == null) {
            try {
                linked = CallLinker.keep(48,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(48, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static Font pairToFontB(Object receiver, Object argument) {
        // Cell 49, (Object, Object)Font; receives the decoded String and the Float from cell 50.
        CallLinker linked = CallLinker.cells.get(49);
        if (linked == null) {
            try {
                linked = CallLinker.keep(49,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairFontType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(49, null, error);
            }
        }
        try {
            return (Font) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static Float floatToFloatC(float value) {
        // Cell 50, (float)Float; boxes 13.0F for the third detail label.
        CallLinker linked = CallLinker.cells.get(50);
        if (linked == null) {
            try {
                linked = CallLinker.keep(50,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatFloatType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(50, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

// Call-site linking helpers: each one links its dynamic call site on first use, caches it in its
// cell (or the linkage error) and invokes the linked target.
	private static void linkVoid50( Object target, Object value )
	{
		// Cell 51, not 50, (Object, Object)void; receives the logger and the String from cell 52.
		CallLinker linked = CallLinker.cells.get( 51 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 51, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 51, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static String linkString51( Object target )
	{
		// Cell 52, (Object)String; receives the exception caught in the third detail section.
		CallLinker linked = CallLinker.cells.get( 52 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 52, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 52, null, error );
			}
		}
		try
		{
			return (String)((CallSite)linked.get()).getTarget().invokeExact( target );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static void linkVoid52( Object target, Object value )
	{
		// Cell 53, (Object, Object)void; receives the third detail label and its Rectangle at (20,
		// 185).
		CallLinker linked = CallLinker.cells.get( 53 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 53, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 53, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static java.awt.Dimension linkDimension53( Object target )
	{
		// Cell 54, (Object)Dimension; sizes the third detail label's Rectangle.
		CallLinker linked = CallLinker.cells.get( 54 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 54, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", objectDimensionType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 54, null, error );
			}
		}
		try
		{
			return (java.awt.Dimension)((CallSite)linked.get()).getTarget().invokeExact( target );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static void linkVoid54( Object target, Object value )
	{
		// Cell 55, (Object, Object)void; receives detail label 6 and its decoded String.
		CallLinker linked = CallLinker.cells.get( 55 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 55, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 55, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static void linkVoid55( Object target, Object value )
	{
		// Cell 56, (Object, Object)void; receives detail label 6 and the Font from cell 57.
		CallLinker linked = CallLinker.cells.get( 56 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 56, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 56, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static Font linkFont56( Object target, Object value )
	{
		// Cell 57, (Object, Object)Font; receives the decoded String and the Float from cell 58.
		CallLinker linked = CallLinker.cells.get( 57 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 57, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", pairFontType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 57, null, error );
			}
		}
		try
		{
			return (Font)((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static Float linkFloat57( float size )
	{
		// Cell 58, (float)Float; boxes 13.0F for detail label 6.
		CallLinker linked = CallLinker.cells.get( 58 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 58, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", floatFloatType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 58, null, error );
			}
		}
		try
		{
			return (Float)((CallSite)linked.get()).getTarget().invokeExact( size );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static void linkVoid58( Object target, Object value )
	{
		// Cell 59, (Object, Object)void; receives the logger and the String from cell 60.
		CallLinker linked = CallLinker.cells.get( 59 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 59, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 59, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static String linkString59( Object target )
	{
		// Cell 60, (Object)String; receives the exception caught in the detail label 6 section.
		CallLinker linked = CallLinker.cells.get( 60 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 60, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 60, null, error );
			}
		}
		try
		{
			return (String)((CallSite)linked.get()).getTarget().invokeExact( target );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static void linkVoid60( Object target, Object value )
	{
		// Cell 61, (Object, Object)void; receives detail label 6 and its Rectangle at (20, 245).
		CallLinker linked = CallLinker.cells.get( 61 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 61, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 61, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static java.awt.Dimension linkDimension61( Object target )
	{
		// Cell 62, (Object)Dimension; sizes detail label 6.
		CallLinker linked = CallLinker.cells.get( 62 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 62, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", objectDimensionType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 62, null, error );
			}
		}
		try
		{
			return (java.awt.Dimension)((CallSite)linked.get()).getTarget().invokeExact( target );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static void linkVoid62( Object target, Object value )
	{
		// Cell 63, (Object, Object)void; receives detail label 7 and its decoded String.
		CallLinker linked = CallLinker.cells.get( 63 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 63, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 63, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static void linkVoid63( Object target, Object value )
	{
		// Cell 64, (Object, Object)void; receives detail label 7 and the Font from cell 65.
		CallLinker linked = CallLinker.cells.get( 64 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 64, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 64, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static Font linkFont64( Object target, Object value )
	{
		// Cell 65, (Object, Object)Font; receives the decoded String and the Float from cell 66.
		CallLinker linked = CallLinker.cells.get( 65 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 65, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", pairFontType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 65, null, error );
			}
		}
		try
		{
			return (Font)((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static Float linkFloat65( float size )
	{
		// Cell 66, (float)Float; boxes 13.0F for detail label 7.
		CallLinker linked = CallLinker.cells.get( 66 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 66, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", floatFloatType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 66, null, error );
			}
		}
		try
		{
			return (Float)((CallSite)linked.get()).getTarget().invokeExact( size );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

	private static void linkVoid66( Object target, Object value )
	{
		// Cell 67, (Object, Object)void; receives the logger and the String from cell 68.
		CallLinker linked = CallLinker.cells.get( 67 );
		if( linked == null )
		{
			try
			{
				linked = CallLinker.keep( 67, CallLinker.site( bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallLinker.keep( 67, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallLinker.pass( thrown );
		}
	}

    // Each helper links its call site once per slot, caches it (or the linkage failure) and then invokes it.
    private static String stringOf(Object p0) {
        // Cell 68, (Object)String; receives the exception caught in the detail label 7 section.
        CallLinker linked = CallLinker.cells.get(68);
        if (linked == null) { try { linked = CallLinker.keep(68, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(68, null, e); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairA(Object p0, Object p1) {
        // Cell 69, (Object, Object)void; receives detail label 7 and its Rectangle at (20, 282).
        CallLinker linked = CallLinker.cells.get(69);
        if (linked == null) { try { linked = CallLinker.keep(69, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(69, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static Dimension dimensionOf(Object p0) {
        // Cell 70, (Object)Dimension; sizes detail label 7.
        CallLinker linked = CallLinker.cells.get(70);
        if (linked == null) { try { linked = CallLinker.keep(70, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDimensionType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(70, null, e); } }
        try { return (Dimension) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairB(Object p0, Object p1) {
        // Cell 71, (Object, Object)void; receives the notice label and its decoded String.
        CallLinker linked = CallLinker.cells.get(71);
        if (linked == null) { try { linked = CallLinker.keep(71, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(71, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairC(Object p0, Object p1) {
        // Cell 72, (Object, Object)void; receives the notice label and the Font from cell 73.
        CallLinker linked = CallLinker.cells.get(72);
        if (linked == null) { try { linked = CallLinker.keep(72, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(72, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static Font fontOf(Object p0, Object p1) {
        // Cell 73, (Object, Object)Font; receives the decoded String and the Float from cell 74.
        CallLinker linked = CallLinker.cells.get(73);
        if (linked == null) { try { linked = CallLinker.keep(73, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairFontType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(73, null, e); } }
        try { return (Font) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static Float floatOf(float p0) {
        // Cell 74, (float)Float; boxes 13.0F for the notice label.
        CallLinker linked = CallLinker.cells.get(74);
        if (linked == null) { try { linked = CallLinker.keep(74, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatFloatType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(74, null, e); } }
        try { return (Float) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairD(Object p0, Object p1) {
        // Cell 75, (Object, Object)void; receives the logger and the String from cell 76.
        CallLinker linked = CallLinker.cells.get(75);
        if (linked == null) { try { linked = CallLinker.keep(75, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(75, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static String stringOfAlt(Object p0) {
        // Cell 76, (Object)String; receives the exception caught in the notice section.
        CallLinker linked = CallLinker.cells.get(76);
        if (linked == null) { try { linked = CallLinker.keep(76, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(76, null, e); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setQuad(Object p0, int p1, int p2, int p3, int p4) {
        // Cell 77, Object plus four ints returning void; receives the notice label with the
        // literal bounds 20, 265, 374, 16.
        CallLinker linked = CallLinker.cells.get(77);
        if (linked == null) { try { linked = CallLinker.keep(77, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boundsVoidType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(77, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairE(Object p0, Object p1) {
        // Cell 78, (Object, Object)void; receives detail label 4 and its decoded String.
        CallLinker linked = CallLinker.cells.get(78);
        if (linked == null) { try { linked = CallLinker.keep(78, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(78, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairF(Object p0, Object p1) {
        // Cell 79, (Object, Object)void; receives detail label 4 and the Font from cell 80.
        CallLinker linked = CallLinker.cells.get(79);
        if (linked == null) { try { linked = CallLinker.keep(79, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(79, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static Font fontOfPair(Object p0, Object p1) {
        // Cell 80, (Object, Object)Font; receives the decoded String and the Float from cell 81.
        CallLinker linked = CallLinker.cells.get(80);
        if (linked == null) { try { linked = CallLinker.keep(80, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairFontType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(80, null, e); } }
        try { return (Font) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static Float floatOfAlt(float p0) {
        // Cell 81, (float)Float; boxes 13.0F for detail label 4.
        CallLinker linked = CallLinker.cells.get(81);
        if (linked == null) { try { linked = CallLinker.keep(81, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatFloatType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(81, null, e); } }
        try { return (Float) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairG(Object p0, Object p1) {
        // Cell 82, (Object, Object)void; receives the logger and the String from cell 83.
        CallLinker linked = CallLinker.cells.get(82);
        if (linked == null) { try { linked = CallLinker.keep(82, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(82, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static String stringOfBoth(Object p0) {
        // Cell 83, (Object)String; receives the exception caught in the detail label 4 section.
        CallLinker linked = CallLinker.cells.get(83);
        if (linked == null) { try { linked = CallLinker.keep(83, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(83, null, e); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    // Each helper links its call site on first use and caches it, or the linkage error, in a numbered cell.

    private static void applyPair83(Object component, Object constraint) {
        // Cell 84, (Object, Object)void; receives detail label 4 and its Rectangle at (20, 205).
        CallLinker linker = CallLinker.cells.get(84);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        84,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                pairVoidType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(84, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(component, constraint);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Dimension dimensionOf84(Object component) {
        // Cell 85, (Object)Dimension; sizes detail label 4.
        CallLinker linker = CallLinker.cells.get(85);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        85,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                objectDimensionType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(85, null, error);
            }
        }
        try {
            return (Dimension) ((CallSite) linker.get()).getTarget().invokeExact(component);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair85(Object component, Object size) {
        // Cell 86, (Object, Object)void; receives detail label 5 and its decoded String, whatever
        // its second parameter is named.
        CallLinker linker = CallLinker.cells.get(86);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        86,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                pairVoidType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(86, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(component, size);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair86(Object component, Object size) {
        // Cell 87, (Object, Object)void; receives detail label 5 and the Font from cell 88.
        CallLinker linker = CallLinker.cells.get(87);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        87,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                pairVoidType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(87, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(component, size);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Font fontOf87(Object defaults, Object key) {
        // Cell 88, (Object, Object)Font; it is called with the decoded String and the Float from
        // cell 89.
        CallLinker linker = CallLinker.cells.get(88);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        88,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                pairFontType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(88, null, error);
            }
        }
        try {
            return (Font) ((CallSite) linker.get()).getTarget().invokeExact(defaults, key);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Float floatOf88(float scale) {
        // Cell 89, (float)Float; called with 13.0F for detail label 5.
        CallLinker linker = CallLinker.cells.get(89);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        89,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                floatFloatType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(89, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linker.get()).getTarget().invokeExact(scale);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair89(Object target, Object value) {
        // Cell 90, (Object, Object)void; receives the logger and the String from cell 91.
        CallLinker linker = CallLinker.cells.get(90);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        90,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                pairVoidType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(90, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(target, value);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static String stringOf90(Object percent) {
        // Cell 91, (Object)String; called with the exception caught in the detail label 5 section.
        CallLinker linker = CallLinker.cells.get(91);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        91,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                objectToStringType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(91, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(percent);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair91(Object component, Object size) {
        // Cell 92, (Object, Object)void; receives detail label 5 and its Rectangle at (20, 225).
        CallLinker linker = CallLinker.cells.get(92);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        92,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                pairVoidType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(92, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(component, size);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Dimension dimensionOf92(Object component) {
        // Cell 93, (Object)Dimension; sizes detail label 5.
        CallLinker linker = CallLinker.cells.get(93);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        93,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                objectDimensionType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(93, null, error);
            }
        }
        try {
            return (Dimension) ((CallSite) linker.get()).getTarget().invokeExact(component);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair93(Object component, Object size) {
        // Cell 94, (Object, Object)void; receives the link label and its decoded String.
        CallLinker linker = CallLinker.cells.get(94);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        94,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                pairVoidType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(94, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(component, size);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair94(Object component, Object alignment) {
        // Cell 95, (Object, Object)void; receives the link label and the Font from cell 96.
        CallLinker linker = CallLinker.cells.get(95);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        95,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                pairVoidType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(95, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(component, alignment);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Font fontOf95(Object font, Object newSize) {
        // Cell 96, (Object, Object)Font; it is called with the decoded String and the Float from
        // cell 97.
        CallLinker linker = CallLinker.cells.get(96);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        96,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                pairFontType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(96, null, error);
            }
        }
        try {
            return (Font) ((CallSite) linker.get()).getTarget().invokeExact(font, newSize);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Float floatOf96(float alpha) {
        // Cell 97, (float)Float; called with 13.0F for the link label.
        CallLinker linker = CallLinker.cells.get(97);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        97,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                floatFloatType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(97, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linker.get()).getTarget().invokeExact(alpha);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair97(Object target, Object value) {
        // Cell 98, (Object, Object)void; receives the link label and Color.BLUE.
        CallLinker linker = CallLinker.cells.get(98);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        98,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                pairVoidType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(98, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(target, value);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair98(Object target, Object value) {
        // Cell 99, (Object, Object)void; receives the link label and the Cursor from cell 100.
        CallLinker linker = CallLinker.cells.get(99);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        99,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                pairVoidType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(99, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(target, value);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Cursor cursorOf99(int type) {
        // Cell 100; the only helper typed (int)Cursor, called with 12.
        CallLinker linker = CallLinker.cells.get(100);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        100,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                cursorType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(100, null, error);
            }
        }
        try {
            // type is a primitive int and the result is cast to Cursor, matching cursorType
            // exactly as invokeExact requires.
            return (Cursor) ((CallSite) linker.get()).getTarget().invokeExact(type);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static MethodType cursorType() {
        // The only call-site type with a lone primitive int parameter; used only by cell 100.
        return MethodType.methodType(Cursor.class, int.class);
    }

	// Each wrapper links its call site once through the bootstrap handle, caches it
	// (or the linkage error) in its own cell, then invokes the linked target.
	private static void invokeVoid101(final java.lang.Object first, final java.lang.Object second) {
		// Cell 101, (Object, Object)void; receives the link label and the panel's new
		// LinkClickListener.
		CallLinker nxtCallsite101;
		nxtCallsite101 = CallLinker.cells.get(101);
		if(nxtCallsite101 == null) {
			try {
				nxtCallsite101 = CallLinker.keep(101, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (LinkageError nxtCallsiteError101) {
				nxtCallsite101 = CallLinker.keep(101, null, nxtCallsiteError101);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite101.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static void invokeVoid102(final java.lang.Object first, final java.lang.Object second) {
		// Cell 102, (Object, Object)void; receives the logger and the String from cell 103.
		CallLinker nxtCallsite102;
		nxtCallsite102 = CallLinker.cells.get(102);
		if(nxtCallsite102 == null) {
			try {
				nxtCallsite102 = CallLinker.keep(102, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (LinkageError nxtCallsiteError102) {
				nxtCallsite102 = CallLinker.keep(102, null, nxtCallsiteError102);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite102.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static java.lang.String invokeString103(final java.lang.Object value) {
		// Cell 103, (Object)String; receives the exception caught in the link section.
		CallLinker nxtCallsite103;
		nxtCallsite103 = CallLinker.cells.get(103);
		if(nxtCallsite103 == null) {
			try {
				nxtCallsite103 = CallLinker.keep(103, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError nxtCallsiteError103) {
				nxtCallsite103 = CallLinker.keep(103, null, nxtCallsiteError103);
			}
		}
		try {
			return (java.lang.String)((java.lang.invoke.CallSite)nxtCallsite103.get()).getTarget().invokeExact(value);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static void invokeVoid104(final java.lang.Object first, final java.lang.Object second) {
		// Cell 104, (Object, Object)void; receives the link label and its Rectangle at (20, 300).
		CallLinker nxtCallsite104;
		nxtCallsite104 = CallLinker.cells.get(104);
		if(nxtCallsite104 == null) {
			try {
				nxtCallsite104 = CallLinker.keep(104, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (LinkageError nxtCallsiteError104) {
				nxtCallsite104 = CallLinker.keep(104, null, nxtCallsiteError104);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite104.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static java.awt.Dimension invokeDimension105(final java.lang.Object value) {
		// Cell 105, (Object)Dimension; sizes the link label.
		CallLinker nxtCallsite105;
		nxtCallsite105 = CallLinker.cells.get(105);
		if(nxtCallsite105 == null) {
			try {
				nxtCallsite105 = CallLinker.keep(105, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDimensionType(), ""), null);
			} catch (LinkageError nxtCallsiteError105) {
				nxtCallsite105 = CallLinker.keep(105, null, nxtCallsiteError105);
			}
		}
		try {
			return (java.awt.Dimension)((java.lang.invoke.CallSite)nxtCallsite105.get()).getTarget().invokeExact(value);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static void invokeVoid106(final java.lang.Object first, final java.lang.Object second) {
		// Cell 106, (Object, Object)void; receives the credit label and its decoded String.
		CallLinker nxtCallsite106;
		nxtCallsite106 = CallLinker.cells.get(106);
		if(nxtCallsite106 == null) {
			try {
				nxtCallsite106 = CallLinker.keep(106, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (LinkageError nxtCallsiteError106) {
				nxtCallsite106 = CallLinker.keep(106, null, nxtCallsiteError106);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite106.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static void invokeVoid107(final java.lang.Object first, final java.lang.Object second) {
		// Cell 107, (Object, Object)void; receives the credit label and the Font from cell 108.
		CallLinker nxtCallsite107;
		nxtCallsite107 = CallLinker.cells.get(107);
		if(nxtCallsite107 == null) {
			try {
				nxtCallsite107 = CallLinker.keep(107, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (LinkageError nxtCallsiteError107) {
				nxtCallsite107 = CallLinker.keep(107, null, nxtCallsiteError107);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite107.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static java.awt.Font invokeFont108(final java.lang.Object first, final java.lang.Object second) {
		// Cell 108, (Object, Object)Font; receives the decoded String and the Float from cell 109.
		CallLinker nxtCallsite108;
		nxtCallsite108 = CallLinker.cells.get(108);
		if(nxtCallsite108 == null) {
			try {
				nxtCallsite108 = CallLinker.keep(108, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairFontType(), ""), null);
			} catch (LinkageError nxtCallsiteError108) {
				nxtCallsite108 = CallLinker.keep(108, null, nxtCallsiteError108);
			}
		}
		try {
			return (java.awt.Font)((java.lang.invoke.CallSite)nxtCallsite108.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static java.lang.Float invokeFloat109(final float value) {
		// Cell 109, (float)Float; boxes 13.0F for the credit label.
		CallLinker nxtCallsite109;
		nxtCallsite109 = CallLinker.cells.get(109);
		if(nxtCallsite109 == null) {
			try {
				nxtCallsite109 = CallLinker.keep(109, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatFloatType(), ""), null);
			} catch (LinkageError nxtCallsiteError109) {
				nxtCallsite109 = CallLinker.keep(109, null, nxtCallsiteError109);
			}
		}
		try {
			return (java.lang.Float)((java.lang.invoke.CallSite)nxtCallsite109.get()).getTarget().invokeExact(value);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static void invokeVoid110(final java.lang.Object first, final java.lang.Object second) {
		// Cell 110, (Object, Object)void; receives the logger and the String from cell 111.
		CallLinker nxtCallsite110;
		nxtCallsite110 = CallLinker.cells.get(110);
		if(nxtCallsite110 == null) {
			try {
				nxtCallsite110 = CallLinker.keep(110, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (LinkageError nxtCallsiteError110) {
				nxtCallsite110 = CallLinker.keep(110, null, nxtCallsiteError110);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite110.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static java.lang.String invokeString111(final java.lang.Object value) {
		// Cell 111, (Object)String; receives the exception caught in the credit section.
		CallLinker nxtCallsite111;
		nxtCallsite111 = CallLinker.cells.get(111);
		if(nxtCallsite111 == null) {
			try {
				nxtCallsite111 = CallLinker.keep(111, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError nxtCallsiteError111) {
				nxtCallsite111 = CallLinker.keep(111, null, nxtCallsiteError111);
			}
		}
		try {
			return (java.lang.String)((java.lang.invoke.CallSite)nxtCallsite111.get()).getTarget().invokeExact(value);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static void invokeVoid112(final java.lang.Object first, final java.lang.Object second) {
		// Cell 112, (Object, Object)void; receives the credit label and its Rectangle at (20,
		// 320).
		CallLinker nxtCallsite112;
		nxtCallsite112 = CallLinker.cells.get(112);
		if(nxtCallsite112 == null) {
			try {
				nxtCallsite112 = CallLinker.keep(112, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (LinkageError nxtCallsiteError112) {
				nxtCallsite112 = CallLinker.keep(112, null, nxtCallsiteError112);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite112.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static java.awt.Dimension invokeDimension113(final java.lang.Object value) {
		// Cell 113, the highest index, (Object)Dimension; its result sizes the credit label's
		// Rectangle.
		CallLinker nxtCallsite113;
		nxtCallsite113 = CallLinker.cells.get(113);
		if(nxtCallsite113 == null) {
			try {
				nxtCallsite113 = CallLinker.keep(113, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDimensionType(), ""), null);
			} catch (LinkageError nxtCallsiteError113) {
				nxtCallsite113 = CallLinker.keep(113, null, nxtCallsiteError113);
			}
		}
		try {
			return (java.awt.Dimension)((java.lang.invoke.CallSite)nxtCallsite113.get()).getTarget().invokeExact(value);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	/**
	 * One immutable record per cell, holding either a linked value or the LinkageError that
	 * linking produced.
	 */
	private static final class CallLinker {
		/**
		 * 114 cells, indices 0 to 113, and each index in that range belongs to exactly one method
		 * of this class. A new call site needs a new index and a larger array; reusing an index
		 * hands back another helper's site, whose type that helper's invokeExact would reject.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(114);
		/**
		 * In every instance created here, exactly one of value and error is non-null: success
		 * paths pass a null error, and failure paths pass a null value.
		 */
		final Object value;
		final LinkageError error;

		CallLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * The first CallLinker stored for a cell wins. If two threads link the same cell at once,
		 * both run the bootstrap, but only one result is kept, and both callers get that stored
		 * record back, whether it is a success or an error.
		 */
		static CallLinker keep(final int cell, final Object value, final LinkageError error) {
			cells.compareAndSet(cell, null, new CallLinker(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached error is rethrown as the same instance on every call, so a cell that failed to
		 * link never retries.
		 */
		Object get() {
			if(error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap handle and checks that the result is a CallSite whose target type
		 * equals the requested MethodType, so a helper's invokeExact can't meet a site of another
		 * type.
		 */
		static Object site(final java.lang.invoke.MethodHandle boot, final Object... args) {
			try {
				// args are, in order, the Lookup, the name, the MethodType and the encoded String,
				// matching the four parameters of bootstrap.
				final Object callsite = boot.invokeWithArguments(args);
				if(!(callsite instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				// args[2] is the MethodType the helper asked for; MethodType equality compares
				// return and parameter types, not identity.
				if(!((java.lang.invoke.CallSite)callsite).getTarget().type().equals(args[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return callsite;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		static Object constant(final java.lang.invoke.MethodHandle boot, final Object... args) {
			try {
				if(boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective lookup failure into the LinkageError a call site would raise. An
		 * existing LinkageError cause is returned as it is.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if(e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}
			// IncompatibleClassChangeError is the default. The three checks below replace it for
			// IllegalAccessException, NoSuchMethodException and NoSuchFieldException; since none
			// of these types extends another, at most one matches.
			LinkageError out = new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException) {
				out = new IllegalAccessError(e.getMessage());
			}
			if(e instanceof NoSuchMethodException) {
				out = new NoSuchMethodError(e.getMessage());
			}
			if(e instanceof NoSuchFieldException) {
				out = new NoSuchFieldError(e.getMessage());
			}
			// The cause becomes the original exception's cause when it has one, else the exception
			// itself. For example, a NoSuchMethodException with no cause becomes a
			// NoSuchMethodError whose cause is that exception.
			out.initCause(e.getCause() == null ? e : e.getCause());
			return out;
		}

		/**
		 * The unchecked cast to T is erased, so any Throwable, checked ones included, leaves
		 * unchanged and without wrapping. This is how an IOException or FontFormatException from a
		 * target reaches the catch blocks in initComponents. The RuntimeException return type lets
		 * callers write throw, although the method never returns.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T)t;
		}
	}
}

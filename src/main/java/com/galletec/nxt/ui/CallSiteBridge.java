/*
 * Handles an action by showing a JFileChooser, building a target path from strings taken from the
 * chooser, and opening a PrintWriter on that path. It writes StringDecoder.decode text, the text
 * of two JTextFields when computeInt returns 0, and every element of ChipCache.messages. Nearly
 * every step goes through a private static helper with its own numbered slot. On first use the
 * helper has CallSiteLink.site run the static handle from bootstrapHandle, then caches the
 * resulting CallSite, or the LinkageError, in one of 101 cells; later calls invoke the cached
 * target with invokeExact. bootstrap unpacks its key into an owner class, member name and
 * descriptor, and binds a ConstantCallSite to that static or virtual method, adapted to the
 * helper's MethodType. Each helper's declared argument and return types must match the MethodType
 * it links with, because invokeExact rejects any mismatch.
 */
package com.galletec.nxt.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.galletec.nxt.cache.ChipCache;

// Action that asks for a location, then writes the collected messages (and, if confirmed,
// the two entered values) to a new file there. Calls are routed through linked call sites.
class CallSiteBridge implements ActionListener {
    /**
     * Passed with the chooser as the second argument of showSaveDialog's call site. It is set once
     * by the constructor and never reassigned.
     */
    final AboutPanel dialog;

    /**
     * Stores the given panel as is; nothing checks it for null, so a null would be passed
     * unchanged to the dialog call.
     */
    CallSiteBridge(AboutPanel dialog) {
        this.dialog = dialog;
    }

    /**
     * Runs the whole flow on each event and never reads the event itself. The order matters: the
     * path must exist before the writer opens, the panel must be complete before computeInt
     * receives it, and text reaches the writer in the order of the calls below.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // A new chooser is made for every event, so no chooser state is kept between actions.
        JFileChooser chooser = new JFileChooser();
        // Everything below runs only when the dialog call returns 0. Any other result ends the
        // action with nothing written and nothing logged.
        if (showSaveDialog(chooser, dialog) == 0) {
            // This try covers path building, opening the writer and writing, but only
            // FileNotFoundException is caught. Any other exception, including checked ones
            // rethrown through CallSiteLink.pass, leaves actionPerformed.
            try {
                // Nested calls are evaluated left to right, with inner ones first. The text
                // therefore reads: the string from asString(asFile(chooser)), then
                // File.separatorChar, then the string from
                // asStringAlternate(asStringSecond(asFileAlternate(chooser))), then
                // StringDecoder.decode text. builderToString makes the final String for the File.
                File file = new File(builderToString(appendSuffix(appendName(appendSeparator(appendPair(new StringBuilder(),
                        asString(asFile(chooser))), File.separatorChar),
                        asStringAlternate(asStringSecond(asFileAlternate(chooser)))), StringDecoder.decode(""))));
                // isTrue decides whether the numbered-candidate search runs at all. When it
                // returns false, the first path is kept unchanged.
                if (isTrue(file)) {
                    // Counter for the candidates. It starts at 1 and the post-increment raises it
                    // by one per candidate, so the first replacement path carries 1, the next 2,
                    // and so on.
                    int suffix = 1;
                    // The loop body is empty; all the work is in the update clause. That clause
                    // rebuilds the path from the chooser, not from the previous file, as: piece,
                    // separator, piece, decode text, counter, decode text. Trace: if
                    // isTrueAlternate is true for the first path and for candidate 1 but false for
                    // candidate 2, the loop stops with file holding candidate 2 and suffix at 3.
                    for (; isTrueAlternate(file); file = new File(asStringThird(appendPairAlternate(appendInt(appendPairSecond(appendPairThird(appendChar(appendPairFourth(new StringBuilder(),
                            asStringFourth(fileFromSlot22(chooser))), File.separatorChar), stringFromSlot23(stringFromSlot24(fileFromSlot25(chooser)))),
                            StringDecoder.decode("")), suffix++), StringDecoder.decode(""))))) {}
                }
                Object placeholder = null;
                // Declared outside the inner try so that either constructor below leaves a writer
                // for the writes that follow.
                PrintWriter writer;
                // The first attempt uses PrintWriter(String, String) with a charset name from
                // StringDecoder.decode. An unknown charset raises UnsupportedEncodingException and
                // moves to the one-argument constructor below.
                try {
                    // The file name is stringFromSlot31(file), File.separatorChar,
                    // stringFromSlot32(stringFromSlot33(file)) and decode text, in that order.
                    // Slot 26 turns the builder into the String.
                    writer = new PrintWriter(stringFromSlot26(appendFromSlot27(appendFromSlot28(appendCharFromSlot29(appendFromSlot30(new StringBuilder(), stringFromSlot31(file)),
                            File.separatorChar), stringFromSlot32(stringFromSlot33(file))), StringDecoder.decode(""))),
                            StringDecoder.decode(""));
                } catch (UnsupportedEncodingException e) {
                    // The fallback builds the same shape of path through slots 34 to 41 and opens
                    // it with the platform default charset. A FileNotFoundException from here also
                    // goes to the outer catch.
                    writer = new PrintWriter(stringFromSlot34(appendFromSlot35(appendFromSlot36(appendCharFromSlot37(appendFallbackPath(new StringBuilder(), getFallbackPath(file)),
                            File.separatorChar), getFallbackName(getFallbackParent(file))), StringDecoder.decode(""))));
                }
                // First entry field. Its text is read back only when computeInt returns 0.
                JTextField field = new JTextField();
                // Second entry field. It is placed at y 35, thirty pixels below the first field at
                // y 5.
                JTextField field1 = new JTextField();
                // Panel that receives both labels and both fields and is then passed to computeInt
                // as its second argument.
                JPanel panel = new JPanel();
                // Passes the panel and null to slot 42. Every component added below is then given
                // explicit coordinates and a size.
                setLayout(panel, null);
                // First label. Its bounds are taken after the font step, so the size read for it
                // reflects whatever font was set.
                JLabel label = new JLabel(StringDecoder.decode(""));
                // The font step may fail without stopping anything: on failure the label keeps its
                // existing font and the layout steps still run.
                try {
                    // Java rejects a catch of a checked exception that its try block cannot throw.
                    // These never-taken throws make the catch below legal, because loadFont can
                    // still raise IOException or FontFormatException at run time through
                    // CallSiteLink.pass.
                    if (false) {
                        throw (IOException) null;
                    }
                    if (false) {
                        throw (FontFormatException) null;
                    }
                    // loadFont receives decode text and the Float that boxFloat makes from 13.0F.
                    // Its Font result is applied to the label through slot 43.
                    setLabelFont(label,
                            loadFont(StringDecoder.decode(""),
                            boxFloat(13.0F)));
                } catch (IOException | FontFormatException e) {
                    // Logs the exception's text from slot 48 through the logger from slot 47, then
                    // carries on.
                    logSevere(getSevereLogger(), getMessage(e));
                }
                // The label's top-left corner is fixed at (130, 10). Its width and height come
                // from the Dimension slot 50 returns for it.
                setLabelBounds(label, new Rectangle(new Point(130, 10), getLabelSize(label)));
                // Called with the panel and the first label; the Component it returns is ignored.
                addLabel(panel, label);
                // First field at x 175, y 5 with width 245. Only the height is taken from the
                // Dimension returned for the field.
                setFieldBounds(field, 175, 5, 245, getFieldSize(field).height);
                // Called with the panel and the first field; the result is not used.
                findComponent(panel, field);
                // Second label, set up the same way as the first but through slots 55 to 62.
                JLabel label1 = new JLabel(StringDecoder.decode(""));
                try {
                    // The same never-taken throws as for the first label, so the catch of the two
                    // checked exceptions compiles.
                    if (false) {
                        throw (IOException) null;
                    }
                    if (false) {
                        throw (FontFormatException) null;
                    }
                    // findFont receives decode text and the Float that toFloat makes from 13.0F.
                    // applyObjects applies the resulting Font to the second label.
                    applyObjects(label1,
                            findFont(StringDecoder.decode(""),
                            toFloat(13.0F)));
                } catch (IOException | FontFormatException e) {
                    // Logs the failure text and continues, leaving the second label's font as it
                    // was.
                    applyObjectsAlt(getLogger(), toText(e));
                }
                // The second label sits at (5, 40), using the whole Dimension returned for it as
                // its size.
                applyObjectsTwo(label1, new Rectangle(new Point(5, 40), findDimension(label1)));
                // Called with the panel and the second label; the result is ignored.
                findComponentAt(panel, label1);
                // Called with the panel and the second field before applyInts gives that field its
                // bounds.
                findComponentOther(panel, field1);
                // Second field at (175, 35) with the same width, 245, as the first field. Its
                // height comes from its own Dimension.
                applyInts(field1, 175, 35, 245, findDimensionOther(field1).height);
                // A single 425 by 70 Dimension object is passed to both slot 67 and slot 68.
                Dimension dimension = new Dimension(425, 70);
                applyObjectsThree(panel, dimension);
                applyObjectsFour(panel, dimension);
                // computeInt receives null, the panel, decode text and 2. Only a result of 0 adds
                // the two field values to the output; any other value still writes everything
                // else.
                int choice = computeInt(null, panel,
                        StringDecoder.decode(""),
                        2);
                // First text handed to the writer, through slot 70: a StringDecoder.decode result
                // on its own.
                invokeVoid1(writer,
                        StringDecoder.decode(""));
                // The string written here is decode text followed by the String slot 75 returns
                // for more decode text. A fresh builder is used for this write.
                invokeVoid2(writer,
                        invokeString1(invokeBuilder1(invokeBuilder2(new StringBuilder(),
                        StringDecoder.decode("")),
                        invokeString2(StringDecoder.decode("")))));
                // Same shape as the previous write, through slots 76 to 80.
                invokeVoid3(writer,
                        invokeString3(invokeBuilder3(invokeBuilder4(new StringBuilder(),
                        StringDecoder.decode("")),
                        invokeString4(StringDecoder.decode("")))));
                // The field contents are written only when computeInt returned 0.
                if (choice == 0) {
                    // Writes decode text followed by the String slot 85 returns for the first
                    // field.
                    invokeVoid4(writer,
                            invokeString5(invokeBuilder5(invokeBuilder6(new StringBuilder(),
                            StringDecoder.decode("")), invokeString6(field))));
                    // Then writes decode text followed by the String slot 90 returns for the
                    // second field.
                    callVoid86(writer,
                            callString87(callBuilder88(callBuilder89(new StringBuilder(),
                            StringDecoder.decode("")),
                            callString90(field1))));
                }
                // Decode text written before the messages, after the optional field output.
                callVoid91(writer,
                        StringDecoder.decode(""));
                // A raw Iterator over ChipCache.messages. Each element is cast to String, so a
                // non-String element throws ClassCastException and ends the action. An empty
                // collection writes nothing between the two surrounding writes.
                Iterator iterator = ChipCache.messages.iterator();
                while (iterator.hasNext()) {
                    // Each message is handed unchanged to slot 92 together with the writer, in
                    // iteration order.
                    callVoid92(writer, (String) iterator.next());
                }
                // Decode text written after the last message.
                callVoid93(writer,
                        StringDecoder.decode(""));
                // Two single-argument calls on the writer, slots 94 and 95, finish the work. They
                // run only if every earlier step completed without an exception.
                callVoid94(writer);
                callVoid95(writer);
                // Logs decode text through the logger from slot 97. This happens only on the path
                // that reached the end.
                callVoid96(callLogger97(), StringDecoder.decode(""));
            } catch (FileNotFoundException e) {
                // A FileNotFoundException from either writer constructor is logged with the text
                // slot 100 takes from it. After that, nothing is written.
                callVoid98(callLogger99(), callString100(e));
            }
        }
    }

    // Decodes the owner class, member name and descriptor from the call-site data and binds
    // a constant call site to the resolved static or virtual method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String encoded, MethodType type, String key) {
        // The loop runs at most once: state becomes 2 before any work is done. Success returns
        // from inside the loop, and any exception falls through to the BootstrapMethodError at the
        // end.
        int flag = 0;
        Object placeholder = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                // Four running seeds start at 0 and are never reset between blocks, so each
                // eight-char block's key stream depends on all the blocks before it.
                int seedA = 0;
                int seedB = 0;
                int seedC = 0;
                int seedD = 0;
                // The first eight chars of encoded form four 32-bit words: the higher-indexed char
                // is shifted left 16 and ORed with its neighbour. For example, chars 0x0001 at [0]
                // and 0x0002 at [1] give words[0] = 0x00020001. An encoded string shorter than
                // eight chars throws here, and the method ends in BootstrapMethodError.
                int[] words = new int[4];
                char[] encodedChars = encoded.toCharArray();
                words[0] = encodedChars[1] << 16 | encodedChars[0];
                words[1] = encodedChars[3] << 16 | encodedChars[2];
                words[2] = encodedChars[5] << 16 | encodedChars[4];
                words[3] = encodedChars[7] << 16 | encodedChars[6];
                // toCharArray returns a new array, so key is decoded in that copy and the key
                // string itself is left as it was.
                char[] decodedChars = key.toCharArray();
                int length = decodedChars.length;
                for (int index = 0; index < length; index++) {
                    // At positions 0, 8, 16 and so on, the seeds advance by 48 rounds before the
                    // next block of eight chars is decoded.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // Each round mixes one seed into its partner with shifts and adds,
                            // plus words[round % 4] + round. That cycles through the four words
                            // twelve times in 48 rounds. int arithmetic wraps on overflow, and the
                            // results depend on that wrapping.
                            seedB += seedA + (seedA << 6 ^ seedA >> 8) + (words[round % 4] + round);
                            seedA += seedB + (seedB << 6 ^ seedB >> 8) + (words[round % 4] + round);
                            seedD += seedC + (seedC << 6 ^ seedC >> 8) + (words[round % 4] + round);
                            seedC += seedD + (seedD << 6 ^ seedD >> 8) + (words[round % 4] + round);
                        }
                    }
                    // The position within the block picks the key bits. Positions 0 and 4 use the
                    // high 16 bits of seedA, 1 and 5 the low 16 bits of seedB (the char cast drops
                    // the rest), 2 and 6 the high bits of seedC, and 3 and 7 the low bits of
                    // seedD.
                    switch (index % 8) {
                        case 0:
                            decodedChars[index] = (char) (seedA >> 16 ^ decodedChars[index]);
                            break;
                        case 1:
                            decodedChars[index] = (char) (seedB ^ decodedChars[index]);
                            break;
                        case 2:
                            decodedChars[index] = (char) (seedC >> 16 ^ decodedChars[index]);
                            break;
                        case 3:
                            decodedChars[index] = (char) (seedD ^ decodedChars[index]);
                            break;
                        case 4:
                            decodedChars[index] = (char) (seedA >> 16 ^ decodedChars[index]);
                            break;
                        case 5:
                            decodedChars[index] = (char) (seedB ^ decodedChars[index]);
                            break;
                        case 6:
                            decodedChars[index] = (char) (seedC >> 16 ^ decodedChars[index]);
                            break;
                        case 7:
                            decodedChars[index] = (char) (seedD ^ decodedChars[index]);
                            break;
                        // index % 8 is always between 0 and 7, so this branch is never taken.
                        default:
                            break;
                    }
                }
                // Decoded layout: char 0 selects the lookup kind and char 1 gives the owner-name
                // length L. Chars 2 to L+1 hold the owner class name, and char L+2 gives the
                // member-name length N. The name follows from L+3, and everything from L+N+3 to
                // the end is the descriptor. For L 5 and N 3, the name sits at 8 to 10 and the
                // descriptor starts at 11. Class.forName loads and initializes the owner.
                Class owner = Class.forName(new String(decodedChars, 2, decodedChars[1]));
                MethodHandle found;
                switch (decodedChars[0]) {
                    case '\u00b8':
                        // The descriptor text is parsed into a MethodType using this class's
                        // loader, so the parameter types named in it must be visible to that
                        // loader.
                        found = lookup.findStatic(owner, new String(decodedChars, decodedChars[1] + 3, decodedChars[decodedChars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(decodedChars, decodedChars[1] + decodedChars[decodedChars[1] + 2] + 3,
                                decodedChars.length - (decodedChars[1] + decodedChars[decodedChars[1] + 2] + 3)), CallSiteBridge.class.getClassLoader()));
                        break;
                    default:
                        // Same slicing as the static case. findVirtual's handle takes the receiver
                        // as a leading parameter, which is why helpers for instance calls pass the
                        // target object first.
                        found = lookup.findVirtual(owner, new String(decodedChars, decodedChars[1] + 3, decodedChars[decodedChars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(decodedChars, decodedChars[1] + decodedChars[decodedChars[1] + 2] + 3,
                                decodedChars.length - (decodedChars[1] + decodedChars[decodedChars[1] + 2] + 3)), CallSiteBridge.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type, for example casting
                // Object arguments to the real parameter types. If no such conversion exists it
                // throws WrongMethodTypeException, and linking fails.
                handle = found.asType(type);
            } catch (Exception caught) {
                // The loop then ends because state is already 2.
                failure = caught;
                continue;
            }
            // A ConstantCallSite keeps its target permanently, so each slot keeps calling the same
            // method for as long as its cell holds it.
            return new ConstantCallSite(handle);
        }
        Exception pending = failure;
        // Reached only when the single pass failed. The error rises through CallSiteLink.site,
        // which rethrows Errors unchanged, and the calling helper caches it as that slot's
        // LinkageError.
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 receives the chooser and the dialog and returns the int that decides whether
     * actionPerformed goes on. Its MethodType, (Object, Object)int, must stay in step with the
     * invokeExact call below.
     */
    private static int showSaveDialog(Object chooser, Object dialog) {
        // A lock-free first-use check. Two threads may both link, but keep stores only the first
        // result and both then use that one.
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                // site runs the bootstrap handle with this class's lookup, a name, the expected
                // MethodType and a key. A LinkageError raised here, including one cached by
                // bootstrapHandle, is stored so every later call rethrows it.
                linked = CallSiteLink.keep(0,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", showSaveDialogType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // The (int) cast fixes the symbolic return type that invokeExact checks. get throws
            // the cached error if linking failed.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(chooser, dialog);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable without wrapping, checked exceptions included.
            // The throw keyword is there only because pass is declared to return a value; it never
            // returns.
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 1 caches a MethodHandle to a static method of this class with bootstrapType's
     * signature. Every other slot uses it, and it is linked the first time any helper runs.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                // Uses this class's own lookup, which can see the class's private static methods.
                linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(CallSiteBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into matching LinkageErrors by failure, so they
                // fit the same cache-and-rethrow path.
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }
        // A cached error is thrown here, inside the caller's try. The caller's LinkageError catch
        // then stores it in the caller's own slot too, so that slot fails for good.
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType, String)Object, the same parameter and return types as
     * bootstrap. findStatic fails if the target's signature differs.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (Object, Object)int for slot 0, matching showSaveDialog's cast and its two Object
     * parameters.
     */
    private static MethodType showSaveDialogType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Slot 2 receives the finished path builder and returns the String used for the first File.
     */
    private static String builderToString(Object builder) {
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(2,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * (Object)String, shared by every helper that turns one object into a String. Each of them
     * casts with (String) so the exact type matches.
     */
    private static MethodType toStringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 3 receives the builder and the decode text that ends the first path. The StringBuilder
     * it returns goes to builderToString.
     */
    private static StringBuilder appendSuffix(Object builder, Object text) {
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(3,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            // The (StringBuilder) cast fixes the symbolic return type that invokeExact compares
            // with appendType.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * (Object, Object)StringBuilder, for every helper that takes a builder plus one more object.
     */
    private static MethodType appendType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 4 receives the builder after the separator, together with the second chooser-derived
     * string.
     */
    private static StringBuilder appendName(Object builder, Object text) {
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(4,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 5 receives the builder and File.separatorChar. The char stays primitive, giving
     * (Object, char)StringBuilder.
     */
    private static StringBuilder appendSeparator(Object builder, char separator) {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(5,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, separator);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * (Object, char)StringBuilder, for the helpers in slots 5, 19, 29 and 37.
     */
    private static MethodType appendCharType() {
        Class<?>[] parameters = {Object.class, char.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot indexes into CallSiteLink.cells for the helpers below. Each index must be unique within
     * 0 to 100. If two helpers shared an index, one would invoke the other's call site:
     * invokeExact fails when the types differ, and the wrong target runs when they match.
     */
    private static final int JOIN_PAIR = 6;
    private static final int TO_STRING = 7;
    private static final int TO_FILE = 8;
    private static final int TO_STRING_ALT = 9;
    private static final int TO_STRING_B = 10;
    private static final int TO_FILE_ALT = 11;
    private static final int TRUTHY = 12;
    private static final int TRUTHY_ALT = 13;
    private static final int TO_STRING_C = 14;
    private static final int JOIN_PAIR_ALT = 15;
    private static final int JOIN_INT = 16;
    private static final int JOIN_PAIR_B = 17;
    private static final int JOIN_PAIR_C = 18;
    private static final int JOIN_CHAR = 19;
    private static final int JOIN_PAIR_D = 20;
    private static final int TO_STRING_D = 21;

    // Each call site is linked once and cached by slot; a failed link is cached too and rethrown on use.
    private static StringBuilder appendPair(Object left, Object right) {
        // Slot 6 receives a new builder and the string from asString. This is the first step of
        // the first path, and its builder then passes through slots 5, 4 and 3.
        CallSiteLink linkage = CallSiteLink.cells.get(JOIN_PAIR);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(JOIN_PAIR,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(JOIN_PAIR, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 7 turns the File from asFile into the first piece of the path.
     */
    private static String asString(Object value) {
        CallSiteLink linkage = CallSiteLink.cells.get(TO_STRING);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(TO_STRING,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(TO_STRING, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 8 receives the chooser and returns the File whose string begins the first path.
     */
    private static File asFile(Object value) {
        CallSiteLink linkage = CallSiteLink.cells.get(TO_FILE);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(TO_FILE,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", fileFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(TO_FILE, null, error);
            }
        }
        try {
            return (File) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * (Object)File for slots 8, 11, 22 and 25, each of which is called with the chooser.
     */
    private static MethodType fileFromObjectType() {
        return MethodType.methodType(File.class, Object.class);
    }

    /**
     * Slot 9 is the last step of the second path piece and is fed by asStringSecond.
     */
    private static String asStringAlternate(Object value) {
        CallSiteLink linkage = CallSiteLink.cells.get(TO_STRING_ALT);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(TO_STRING_ALT,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(TO_STRING_ALT, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 10 turns the File from asFileAlternate into a String for asStringAlternate.
     */
    private static String asStringSecond(Object value) {
        CallSiteLink linkage = CallSiteLink.cells.get(TO_STRING_B);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(TO_STRING_B,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(TO_STRING_B, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 11 receives the chooser again; its File starts the chain that ends in the second path
     * piece.
     */
    private static File asFileAlternate(Object value) {
        CallSiteLink linkage = CallSiteLink.cells.get(TO_FILE_ALT);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(TO_FILE_ALT,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", fileFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(TO_FILE_ALT, null, error);
            }
        }
        try {
            return (File) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 12 receives the first candidate file. A false result skips the numbered-candidate loop
     * entirely.
     */
    private static boolean isTrue(Object value) {
        CallSiteLink linkage = CallSiteLink.cells.get(TRUTHY);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(TRUTHY,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(TRUTHY, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * (Object)boolean, used only by slots 12 and 13. The return is primitive, so the (boolean)
     * casts must stay.
     */
    private static MethodType booleanFromObjectType() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    /**
     * Slot 13 is tested before each candidate, so it runs once more than the number of candidates
     * built.
     */
    private static boolean isTrueAlternate(Object value) {
        CallSiteLink linkage = CallSiteLink.cells.get(TRUTHY_ALT);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(TRUTHY_ALT,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(TRUTHY_ALT, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 14 turns each candidate's builder into the String for the next File.
     */
    private static String asStringThird(Object value) {
        CallSiteLink linkage = CallSiteLink.cells.get(TO_STRING_C);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(TO_STRING_C,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(TO_STRING_C, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 15 receives the candidate builder and the decode text placed after the counter.
     */
    private static StringBuilder appendPairAlternate(Object left, Object right) {
        CallSiteLink linkage = CallSiteLink.cells.get(JOIN_PAIR_ALT);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(JOIN_PAIR_ALT,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(JOIN_PAIR_ALT, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 16 receives the builder and the int counter. The type (Object, int)StringBuilder keeps
     * the counter unboxed.
     */
    private static StringBuilder appendInt(Object left, int right) {
        CallSiteLink linkage = CallSiteLink.cells.get(JOIN_INT);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(JOIN_INT,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectAndIntType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(JOIN_INT, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * (Object, int)StringBuilder, used only by slot 16.
     */
    private static MethodType appendObjectAndIntType() {
        return MethodType.methodType(StringBuilder.class, Object.class, int.class);
    }

    /**
     * Slot 17 receives the candidate builder and the decode text placed before the counter.
     */
    private static StringBuilder appendPairSecond(Object left, Object right) {
        CallSiteLink linkage = CallSiteLink.cells.get(JOIN_PAIR_B);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(JOIN_PAIR_B,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(JOIN_PAIR_B, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 18 receives each candidate's builder after the separator, together with the second
     * chooser-derived piece.
     */
    private static StringBuilder appendPairThird(Object left, Object right) {
        CallSiteLink linkage = CallSiteLink.cells.get(JOIN_PAIR_C);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(JOIN_PAIR_C,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(JOIN_PAIR_C, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 19 is the separator step of each candidate path.
     */
    private static StringBuilder appendChar(Object left, char right) {
        CallSiteLink linkage = CallSiteLink.cells.get(JOIN_CHAR);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(JOIN_CHAR,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(JOIN_CHAR, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 20 receives a new builder and the first piece of each candidate.
     */
    private static StringBuilder appendPairFourth(Object left, Object right) {
        CallSiteLink linkage = CallSiteLink.cells.get(JOIN_PAIR_D);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(JOIN_PAIR_D,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(JOIN_PAIR_D, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 21 turns the File from slot 22 into the first piece of a candidate.
     */
    private static String asStringFourth(Object value) {
        CallSiteLink linkage = CallSiteLink.cells.get(TO_STRING_D);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(TO_STRING_D,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLink.keep(TO_STRING_D, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

// Each helper links its call site once, caches it in a numbered slot, and invokes it from the cache.

  private static File fileFromSlot22(Object target) {
    // Slot 22 is called with the chooser on every loop update; its File feeds asStringFourth.
    CallSiteLink linked = CallSiteLink.cells.get(22);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(22,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", fileFromObjectType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(22, null, error);
      }
    }
    try {
      return (File) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 23 is the outer conversion of a candidate's second piece and is fed by slot 24.
   */
  private static String stringFromSlot23(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(23);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(23,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(23, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 24 converts the File from slot 25 into a String.
   */
  private static String stringFromSlot24(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(24);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(24,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(24, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 25 is called with the chooser and starts the second piece of each candidate.
   */
  private static File fileFromSlot25(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(25);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(25,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", fileFromObjectType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(25, null, error);
      }
    }
    try {
      return (File) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 26 turns the writer's path builder into the file name given to PrintWriter.
   */
  private static String stringFromSlot26(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(26);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(26,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(26, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 27 receives the writer's path builder and the decode text that ends it.
   */
  private static StringBuilder appendFromSlot27(Object builder, Object value) {
    CallSiteLink linked = CallSiteLink.cells.get(27);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(27,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(27, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 28 receives the builder and the String from slot 32.
   */
  private static StringBuilder appendFromSlot28(Object builder, Object value) {
    CallSiteLink linked = CallSiteLink.cells.get(28);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(28,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(28, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 29 is the separator step of the first writer path.
   */
  private static StringBuilder appendCharFromSlot29(Object builder, char value) {
    CallSiteLink linked = CallSiteLink.cells.get(29);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(29,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(29, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 30 receives a new builder and the String slot 31 takes from the file.
   */
  private static StringBuilder appendFromSlot30(Object builder, Object value) {
    CallSiteLink linked = CallSiteLink.cells.get(30);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(30,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(30, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 31 is called with the chosen file; its String begins the writer path.
   */
  private static String stringFromSlot31(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(31);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(31,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(31, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 32 makes the piece after the separator, converting the String from slot 33.
   */
  private static String stringFromSlot32(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(32);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(32,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(32, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 33 is called with the chosen file; its result then passes through slot 32.
   */
  private static String stringFromSlot33(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(33);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(33,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(33, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 34 turns the fallback path builder into the file name for the default-charset
   * PrintWriter.
   */
  private static String stringFromSlot34(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(34);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(34,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(34, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 35 receives the fallback builder and the decode text that closes the path.
   */
  private static StringBuilder appendFromSlot35(Object builder, Object value) {
    CallSiteLink linked = CallSiteLink.cells.get(35);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(35,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(35, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 36 receives the fallback builder and the String from getFallbackName.
   */
  private static StringBuilder appendFromSlot36(Object builder, Object value) {
    CallSiteLink linked = CallSiteLink.cells.get(36);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(36,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(36, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  /**
   * Slot 37 is the separator step of the fallback path.
   */
  private static StringBuilder appendCharFromSlot37(Object builder, char value) {
    CallSiteLink linked = CallSiteLink.cells.get(37);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(37,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(37, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

    // Call sites 38 to 53: none of the pieces held their helpers; written after the helpers above.

    private static StringBuilder appendFallbackPath(Object builder, Object text) {
        // Slot 38 receives a new builder and the String from getFallbackPath; this is the start of
        // the fallback path.
        CallSiteLink linked = CallSiteLink.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(38,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(38, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 39 is called with the file; its String begins the fallback path.
     */
    private static String getFallbackPath(Object target) {
        CallSiteLink linked = CallSiteLink.cells.get(39);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(39,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 40 receives the String returned by getFallbackParent, not the file itself.
     */
    private static String getFallbackName(Object target) {
        CallSiteLink linked = CallSiteLink.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(40,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 41 is called with the file; its result feeds getFallbackName.
     */
    private static String getFallbackParent(Object target) {
        CallSiteLink linked = CallSiteLink.cells.get(41);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(41,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 42 receives the panel and null and returns nothing, matching voidPairType.
     */
    private static void setLayout(Object target, Object value) {
        CallSiteLink linked = CallSiteLink.cells.get(42);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(42,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(42, null, error);
            }
        }
        // A void invokeExact must stay a plain statement. Assigning or casting its result would
        // change the symbolic return type and break the exact match.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 43 receives the first label and the Font from loadFont.
     */
    private static void setLabelFont(Object target, Object value) {
        CallSiteLink linked = CallSiteLink.cells.get(43);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(43,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(43, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 44 receives decode text and a boxed Float and returns a Font. An IOException or
     * FontFormatException from its target reaches actionPerformed's catch through pass.
     */
    private static Font loadFont(Object name, Object size) {
        CallSiteLink linked = CallSiteLink.cells.get(44);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(44,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", fontType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(44, null, error);
            }
        }
        try {
            return (Font) ((CallSite) linked.get()).getTarget().invokeExact(name, size);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 45 receives the primitive 13.0F and returns a Float, so the size reaches loadFont as an
     * Object.
     */
    private static Float boxFloat(float value) {
        CallSiteLink linked = CallSiteLink.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(45,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", floatType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(45, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 46 receives a Logger and a message; it runs only when the first font step fails.
     */
    private static void logSevere(Object logger, Object message) {
        CallSiteLink linked = CallSiteLink.cells.get(46);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(46,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(46, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(logger, message);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 47 takes no arguments and returns the Logger used for the first label's font failure.
     */
    private static Logger getSevereLogger() {
        CallSiteLink linked = CallSiteLink.cells.get(47);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(47,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(47, null, error);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 48 is called with the caught exception; its String becomes the logged message.
     */
    private static String getMessage(Object target) {
        CallSiteLink linked = CallSiteLink.cells.get(48);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(48,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 49 receives the first label and its Rectangle.
     */
    private static void setLabelBounds(Object target, Object value) {
        CallSiteLink linked = CallSiteLink.cells.get(49);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(49,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(49, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 50 returns the Dimension read from the first label, which becomes the Rectangle's size.
     */
    private static Dimension getLabelSize(Object target) {
        CallSiteLink linked = CallSiteLink.cells.get(50);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(50,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", dimensionType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(50, null, error);
            }
        }
        try {
            return (Dimension) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 51 receives the panel and the first label and returns a Component that actionPerformed
     * ignores.
     */
    private static Component addLabel(Object target, Object component) {
        CallSiteLink linked = CallSiteLink.cells.get(51);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(51,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(51, null, error);
            }
        }
        try {
            return (Component) ((CallSite) linked.get()).getTarget().invokeExact(target, component);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 52 receives the first field and four ints: 175, 5, 245 and a height. The ints stay
     * primitive, as in voidIntsType.
     */
    private static void setFieldBounds(Object target, int x, int y, int width, int height) {
        CallSiteLink linked = CallSiteLink.cells.get(52);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(52,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidIntsType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(52, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, x, y, width, height);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 53 returns the first field's Dimension, of which only the height is used.
     */
    private static Dimension getFieldSize(Object target) {
        CallSiteLink linked = CallSiteLink.cells.get(53);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(53,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", dimensionType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(53, null, error);
            }
        }
        try {
            return (Dimension) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * (Object, Object)void, for every two-argument helper without a result: the settings on
     * components, the log calls and the writes to the writer.
     */
    private static MethodType voidPairType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * (Object, Object)Font for slots 44 and 56.
     */
    private static MethodType fontType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Font.class, parameters);
    }

    /**
     * (float)Float for slots 45 and 57: the parameter is primitive and the result boxed.
     */
    private static MethodType floatType() {
        Class<?>[] parameters = {float.class};
        return MethodType.methodType(Float.class, parameters);
    }

    /**
     * ()Logger for slots 47, 59, 97 and 99, which take no arguments.
     */
    private static MethodType loggerType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Logger.class, parameters);
    }

    /**
     * (Object)Dimension for slots 50, 53, 62 and 66.
     */
    private static MethodType dimensionType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Dimension.class, parameters);
    }

    /**
     * (Object, Object)Component for slots 51, 54, 63 and 64.
     */
    private static MethodType componentType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Component.class, parameters);
    }

    /**
     * (Object, int, int, int, int)void for slots 52 and 65, which take a component followed by its
     * coordinates and size as four ints.
     */
    private static MethodType voidIntsType() {
        Class<?>[] parameters = {Object.class, int.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

/// Each entry point links its call site on first use and caches the link, or the linkage
/// error, in its own cell; later calls go through the cached call site's target.

    private static Component findComponent(Object target, Object query) {
        // Slot 54 receives the panel and the first field; its Component result is not used.
        CallSiteLink linkage = CallSiteLink.cells.get(54);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(54, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", componentType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(54, null, cause);
            }
        }
        try {
            return (Component) ((CallSite) linkage.get()).getTarget().invokeExact(target, query);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 55 receives the second label and the Font from findFont.
     */
    private static void applyObjects(Object target, Object payload) {
        CallSiteLink linkage = CallSiteLink.cells.get(55);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(55, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidPairType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(55, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, payload);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 56 takes decode text and the boxed size and returns a Font for the second label.
     */
    private static Font findFont(Object target, Object query) {
        CallSiteLink linkage = CallSiteLink.cells.get(56);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(56, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", fontType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(56, null, cause);
            }
        }
        try {
            return (Font) ((CallSite) linkage.get()).getTarget().invokeExact(target, query);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 57 boxes 13.0F for findFont, the same value and type as slot 45.
     */
    private static Float toFloat(float target) {
        CallSiteLink linkage = CallSiteLink.cells.get(57);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(57, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", floatType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(57, null, cause);
            }
        }
        try {
            return (Float) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 58 logs the second label's font failure with the text from slot 60.
     */
    private static void applyObjectsAlt(Object target, Object payload) {
        CallSiteLink linkage = CallSiteLink.cells.get(58);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(58, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidPairType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(58, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, payload);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 59 returns a Logger, with no arguments, for the second font failure.
     */
    private static Logger getLogger() {
        CallSiteLink linkage = CallSiteLink.cells.get(59);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(59, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", loggerType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(59, null, cause);
            }
        }
        try {
            return (Logger) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 60 is called with the exception caught for the second label.
     */
    private static String toText(Object target) {
        CallSiteLink linkage = CallSiteLink.cells.get(60);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(60, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", toStringType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(60, null, cause);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 61 receives the second label and its Rectangle at (5, 40).
     */
    private static void applyObjectsTwo(Object target, Object payload) {
        CallSiteLink linkage = CallSiteLink.cells.get(61);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(61, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidPairType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(61, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, payload);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 62 returns the second label's Dimension, used whole as the Rectangle size.
     */
    private static Dimension findDimension(Object target) {
        CallSiteLink linkage = CallSiteLink.cells.get(62);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(62, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", dimensionType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(62, null, cause);
            }
        }
        try {
            return (Dimension) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 63 receives the panel and the second label.
     */
    private static Component findComponentAt(Object target, Object query) {
        CallSiteLink linkage = CallSiteLink.cells.get(63);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(63, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", componentType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(63, null, cause);
            }
        }
        try {
            return (Component) ((CallSite) linkage.get()).getTarget().invokeExact(target, query);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 64 receives the panel and the second field, before applyInts gives it bounds.
     */
    private static Component findComponentOther(Object target, Object query) {
        CallSiteLink linkage = CallSiteLink.cells.get(64);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(64, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", componentType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(64, null, cause);
            }
        }
        try {
            return (Component) ((CallSite) linkage.get()).getTarget().invokeExact(target, query);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 65 receives the second field and four ints in the order actionPerformed passes them:
     * 175, 35, 245, then the height.
     */
    private static void applyInts(Object target, int method, int first, int second, int third) {
        CallSiteLink linkage = CallSiteLink.cells.get(65);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(65, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidIntsType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(65, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, method, first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 66 returns the second field's Dimension, of which only the height is used.
     */
    private static Dimension findDimensionOther(Object target) {
        CallSiteLink linkage = CallSiteLink.cells.get(66);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(66, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", dimensionType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(66, null, cause);
            }
        }
        try {
            return (Dimension) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 67 receives the panel and the 425 by 70 Dimension.
     */
    private static void applyObjectsThree(Object target, Object payload) {
        CallSiteLink linkage = CallSiteLink.cells.get(67);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(67, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidPairType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(67, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, payload);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 68 receives the same panel and the same Dimension object as slot 67, right after it.
     */
    private static void applyObjectsFour(Object target, Object payload) {
        CallSiteLink linkage = CallSiteLink.cells.get(68);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(68, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidPairType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(68, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, payload);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 69 receives null, the panel, decode text and 2, and returns the int that decides
     * whether the field values are written.
     */
    private static int computeInt(Object parentCard, Object childCard, Object items, int indexMinus1Int) {
        CallSiteLink linkage = CallSiteLink.cells.get(69);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(69, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", intQuadType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(69, null, cause);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(parentCard, childCard, items, indexMinus1Int);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * (Object, Object, Object, int)int. Integer.TYPE is int.class, so this matches computeInt's
     * (int) cast and its last int parameter.
     */
    private static MethodType intQuadType() {
        return MethodType.methodType(
                Integer.TYPE,
                new Class<?>[]{Object.class, Object.class, Object.class, Integer.TYPE});
    }

// Each call site is linked on first use and cached by its index; a linkage failure is cached too.

    private static void invokeVoid1(Object left, Object right) {
        // Slot 70 makes the first write, with the writer and decode text.
        CallSiteLink link = CallSiteLink.cells.get(70);
        if (link == null) {
            try {
                link = CallSiteLink.keep(70, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(70, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 71 makes the second write, with the String from slot 72.
     */
    private static void invokeVoid2(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(71);
        if (link == null) {
            try {
                link = CallSiteLink.keep(71, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(71, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 72 turns the builder from slot 73 into the second written string.
     */
    private static String invokeString1(Object object) {
        CallSiteLink link = CallSiteLink.cells.get(72);
        if (link == null) {
            try {
                link = CallSiteLink.keep(72, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(72, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 73 receives the builder from slot 74 and the String from slot 75.
     */
    private static StringBuilder invokeBuilder1(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(73);
        if (link == null) {
            try {
                link = CallSiteLink.keep(73, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(73, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 74 receives a new builder and decode text, the start of the second written string.
     */
    private static StringBuilder invokeBuilder2(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(74);
        if (link == null) {
            try {
                link = CallSiteLink.keep(74, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(74, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 75 is called with decode text; its String follows the text added by slot 74.
     */
    private static String invokeString2(Object object) {
        CallSiteLink link = CallSiteLink.cells.get(75);
        if (link == null) {
            try {
                link = CallSiteLink.keep(75, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(75, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 76 makes the third write, with the String from slot 77.
     */
    private static void invokeVoid3(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(76);
        if (link == null) {
            try {
                link = CallSiteLink.keep(76, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(76, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 77 makes the final String of the third write from the builder of slot 78.
     */
    private static String invokeString3(Object object) {
        CallSiteLink link = CallSiteLink.cells.get(77);
        if (link == null) {
            try {
                link = CallSiteLink.keep(77, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(77, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 78 receives the builder from slot 79 and the String from slot 80.
     */
    private static StringBuilder invokeBuilder3(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(78);
        if (link == null) {
            try {
                link = CallSiteLink.keep(78, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(78, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 79 takes a new builder plus decode text, the start of the third write.
     */
    private static StringBuilder invokeBuilder4(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(79);
        if (link == null) {
            try {
                link = CallSiteLink.keep(79, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(79, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 80 converts decode text for the end of the third write.
     */
    private static String invokeString4(Object object) {
        CallSiteLink link = CallSiteLink.cells.get(80);
        if (link == null) {
            try {
                link = CallSiteLink.keep(80, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(80, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 81 writes the first field's text, only when computeInt returned 0.
     */
    private static void invokeVoid4(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(81);
        if (link == null) {
            try {
                link = CallSiteLink.keep(81, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(81, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 82 makes the final String of the first field's write.
     */
    private static String invokeString5(Object object) {
        CallSiteLink link = CallSiteLink.cells.get(82);
        if (link == null) {
            try {
                link = CallSiteLink.keep(82, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(82, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 83 receives the builder and the first field's String from slot 85.
     */
    private static StringBuilder invokeBuilder5(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(83);
        if (link == null) {
            try {
                link = CallSiteLink.keep(83, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(83, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 84 takes a new builder plus the decode text placed before the first field's value.
     */
    private static StringBuilder invokeBuilder6(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(84);
        if (link == null) {
            try {
                link = CallSiteLink.keep(84, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(84, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 85 is called with the first JTextField; its String is written after the decode text
     * from slot 84.
     */
    private static String invokeString6(Object object) {
        CallSiteLink link = CallSiteLink.cells.get(85);
        if (link == null) {
            try {
                link = CallSiteLink.keep(85, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(85, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    /**
     * Slot 86 writes the second field's text, only when computeInt returned 0.
     */
    private static void callVoid86(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(86);
        // Without braces, the if still covers the whole try statement that follows, so linking is
        // skipped once the cell holds an entry.
        if (linked == null)
            try {
                linked = CallSiteLink.keep(86, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(86, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 87 makes the final String of the second field's write.
     */
    private static String callString87(Object argument) {
        CallSiteLink linked = CallSiteLink.cells.get(87);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(87, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(87, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 88 receives the builder and the second field's String from slot 90.
     */
    private static StringBuilder callBuilder88(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(88);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(88, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(88, null, error);
            }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 89 takes a new builder plus the decode text placed before the second field's value.
     */
    private static StringBuilder callBuilder89(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(89);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(89, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(89, null, error);
            }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 90 is called with the second JTextField.
     */
    private static String callString90(Object argument) {
        CallSiteLink linked = CallSiteLink.cells.get(90);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(90, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(90, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 91 writes decode text just before the messages, whatever computeInt returned.
     */
    private static void callVoid91(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(91);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(91, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(91, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 92 is called once per message with the writer and that message, so one linked target
     * serves every iteration. It is linked on the first message only; with an empty collection it
     * is never linked.
     */
    private static void callVoid92(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(92);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(92, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(92, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 93 writes decode text after the last message.
     */
    private static void callVoid93(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(93);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(93, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(93, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 94 is a single-argument void call on the writer, made after all text is written.
     */
    private static void callVoid94(Object argument) {
        CallSiteLink linked = CallSiteLink.cells.get(94);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(94, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(94, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * (Object)void, used only by slots 94 and 95.
     */
    private static MethodType voidOfObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 95 is a second single-argument void call on the writer, made after slot 94.
     */
    private static void callVoid95(Object argument) {
        CallSiteLink linked = CallSiteLink.cells.get(95);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(95, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(95, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 96 logs decode text once the writer calls have finished.
     */
    private static void callVoid96(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(96);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(96, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(96, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 97 returns the Logger for the message logged at the end of a full run.
     */
    private static Logger callLogger97() {
        CallSiteLink linked = CallSiteLink.cells.get(97);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(97, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(97, null, error);
            }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 98 logs the FileNotFoundException text.
     */
    private static void callVoid98(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(98);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(98, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(98, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 99 returns the Logger for the FileNotFoundException case.
     */
    private static Logger callLogger99() {
        CallSiteLink linked = CallSiteLink.cells.get(99);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(99, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(99, null, error);
            }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 100, the highest index the cells array holds, gives the text of the
     * FileNotFoundException.
     */
    private static String callString100(Object argument) {
        CallSiteLink linked = CallSiteLink.cells.get(100);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(100, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(100, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    // Caches each call site, or the error from linking it, in its own cell; the first link wins.
    private static final class CallSiteLink {
        /**
         * There are 101 cells, indexes 0 to 100, and every index is used by one slot above. An
         * index outside that range makes get throw IndexOutOfBoundsException before any linking.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(101);
        /**
         * A cell entry holds either the linked value with a null error, or a null value with the
         * error that linking raised. The value is a CallSite for most slots and the bootstrap
         * MethodHandle for slot 1.
         */
        final Object value;
        final LinkageError error;
        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet stores only into an empty cell, so the first result for a slot wins. The
         * entry is then read back from the cell, so a thread that lost the race gets the winner's
         * result. That result may be an error even if the losing thread's own linking worked.
         */
        static CallSiteLink keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }
        /**
         * Throws the cached error on every call, so a failed slot fails the same way each time and
         * is never linked again.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        // Runs the bootstrap method and checks that it gave a call site of the expected type.
        static Object site(MethodHandle bootstrap, Object... args) {
            // args are the lookup, the name, the expected MethodType and the key, in bootstrap's
            // parameter order. That is why args[2] is the type the target must have.
            try {
                Object gotValue = bootstrap.invokeWithArguments(args);
                // Both checks throw exceptions that are not Errors, so the catch below wraps them
                // in BootstrapMethodError.
                if (!(gotValue instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) gotValue).getTarget().type().equals(args[2]))) throw new WrongMethodTypeException();
                return gotValue;
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                // Any other throwable is wrapped here, which turns it into a LinkageError that the
                // helpers cache.
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Requires a bootstrap whose first parameter is a Lookup and which has at least two
         * parameters. Its result passes through the identity handle of the Class in args[2], which
         * casts it, or unboxes it for a primitive, before it is returned as an Object.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                Class<?> type = (Class<?>)(args[2]);
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * it is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError and NoSuchFieldException becomes
         * NoSuchFieldError, and any other type becomes IncompatibleClassChangeError, each keeping
         * the message.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)(e.getCause());
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause, or the exception itself when it has
            // none, so its stack trace leads back to the failed lookup.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)(t); }
    }
}

package com.galletec.nxt.ui;

import java.awt.Dimension;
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
import java.util.Iterator;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.galletec.nxt.cache.ChipCache;

// Action that asks for a location, then writes the collected messages (and, if confirmed,
// the two entered values) to a new file there. Calls are routed through linked call sites.
class CallSiteBridge implements ActionListener {
    final AboutPanel dialog;

    CallSiteBridge(AboutPanel dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        JFileChooser chooser = new JFileChooser();
        if (showSaveDialog(chooser, dialog) == 0) {
            try {
                File file = new File(builderToString(appendSuffix(appendName(appendSeparator(appendDirectory(new StringBuilder(),
                        getAbsolutePath(getCurrentDirectory(chooser))), File.separatorChar),
                        getName(getParentFile(getSelectedFile(chooser)))), AboutPanel.Strings.get(""))));
                if (isFile(file)) {
                    int suffix = 1;
                    for (; exists(file); file = new File(renderPath(appendTail(appendIndex(appendLiteral(appendChildName(appendSlash(appendBase(new StringBuilder(),
                            getPath(getCurrentFolder(chooser))), File.separatorChar), getFileName(getParentDir(getChosenFile(chooser)))),
                            AboutPanel.Strings.get("")), suffix++), AboutPanel.Strings.get(""))))) {}
                }
                Object placeholder = null;
                PrintWriter writer;
                try {
                    writer = new PrintWriter(toOutputPath(appendOutputSuffix(appendOutputName(appendOutputSlash(appendOutputPath(new StringBuilder(), getOutputAbsolutePath(file)),
                            File.separatorChar), getOutputName(getOutputParent(file))), AboutPanel.Strings.get(""))),
                            AboutPanel.Strings.get(""));
                } catch (UnsupportedEncodingException e) {
                    writer = new PrintWriter(toFallbackPath(appendFallbackSuffix(appendFallbackName(appendFallbackSlash(appendFallbackPath(new StringBuilder(), getFallbackPath(file)),
                            File.separatorChar), getFallbackName(getFallbackParent(file))), AboutPanel.Strings.get(""))));
                }
                JTextField field = new JTextField();
                JTextField field1 = new JTextField();
                JPanel panel = new JPanel();
                setLayout(panel, null);
                JLabel label = new JLabel(AboutPanel.Strings.get(""));
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    if (false) {
                        throw (FontFormatException) null;
                    }
                    setLabelFont(label,
                            loadFont(AboutPanel.Strings.get(""),
                            boxFloat(13.0F)));
                } catch (IOException | FontFormatException e) {
                    logSevere(getLogger(), getMessage(e));
                }
                setLabelBounds(label, new Rectangle(new Point(130, 10), getLabelSize(label)));
                addLabel(panel, label);
                setFieldBounds(field, 175, 5, 245, getFieldSize(field).height);
                addField(panel, field);
                JLabel label1 = new JLabel(AboutPanel.Strings.get(""));
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    if (false) {
                        throw (FontFormatException) null;
                    }
                    setSecondLabelFont(label1,
                            loadSecondFont(AboutPanel.Strings.get(""),
                            boxSecondFloat(13.0F)));
                } catch (IOException | FontFormatException e) {
                    logSevereError(getLoggerInstance(), getThrowableMessage(e));
                }
                setSecondLabelBounds(label1, new Rectangle(new Point(5, 40), getSecondLabelSize(label1)));
                addSecondLabel(panel, label1);
                addSecondField(panel, field1);
                setSecondFieldBounds(field1, 175, 35, 245, getSecondFieldSize(field1).height);
                Dimension dimension = new Dimension(425, 70);
                setPanelSize(panel, dimension);
                setPanelMinimumSize(panel, dimension);
                int choice = showConfirmDialog(null, panel,
                        AboutPanel.Strings.get(""),
                        2);
                printLine(writer,
                        AboutPanel.Strings.get(""));
                printHeaderLine(writer,
                        headerToString(appendHeaderText(appendHeaderValue(new StringBuilder(),
                        AboutPanel.Strings.get("")),
                        getHeaderLabel(AboutPanel.Strings.get("")))));
                printDetailLine(writer,
                        detailToString(appendDetailSuffix(appendDetailText(new StringBuilder(),
                        AboutPanel.Strings.get("")),
                        getDetailLabel(AboutPanel.Strings.get("")))));
                if (choice == 0) {
                    printFieldLine(writer,
                            fieldToString(appendFieldText(appendFieldValue(new StringBuilder(),
                            AboutPanel.Strings.get("")), getFieldText(field))));
                    printSecondFieldLine(writer,
                            secondFieldToString(appendSecondFieldText(appendSecondFieldValue(new StringBuilder(),
                            AboutPanel.Strings.get("")),
                            getSecondFieldText(field1))));
                }
                printSeparator(writer,
                        AboutPanel.Strings.get(""));
                Iterator iterator = ChipCache.messages.iterator();
                while (iterator.hasNext()) {
                    printMessage(writer, (String) iterator.next());
                }
                printClosingLine(writer,
                        AboutPanel.Strings.get(""));
                flushWriter(writer);
                closeWriter(writer);
                logInfo(getAppLogger(), AboutPanel.Strings.get(""));
            } catch (FileNotFoundException e) {
                logSevereFileError(getFileErrorLogger(), getExceptionMessage(e));
            }
        }
    }

    // Decodes the owner class, member name and descriptor from the call-site data and binds
    // a constant call site to the resolved static or virtual method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String encoded, MethodType type, String key) {
        int flag = 0;
        Object placeholder = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int seedA = 0;
                int seedB = 0;
                int seedC = 0;
                int seedD = 0;
                int[] words = new int[4];
                char[] encodedChars = encoded.toCharArray();
                words[0] = encodedChars[1] << 16 | encodedChars[0];
                words[1] = encodedChars[3] << 16 | encodedChars[2];
                words[2] = encodedChars[5] << 16 | encodedChars[4];
                words[3] = encodedChars[7] << 16 | encodedChars[6];
                char[] decodedChars = key.toCharArray();
                int length = decodedChars.length;
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            seedB += seedA + (seedA << 6 ^ seedA >> 8) + (words[round % 4] + round);
                            seedA += seedB + (seedB << 6 ^ seedB >> 8) + (words[round % 4] + round);
                            seedD += seedC + (seedC << 6 ^ seedC >> 8) + (words[round % 4] + round);
                            seedC += seedD + (seedD << 6 ^ seedD >> 8) + (words[round % 4] + round);
                        }
                    }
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
                        default:
                            break;
                    }
                }
                Class owner = Class.forName(new String(decodedChars, 2, decodedChars[1]));
                MethodHandle found;
                switch (decodedChars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(decodedChars, decodedChars[1] + 3, decodedChars[decodedChars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(decodedChars, decodedChars[1] + decodedChars[decodedChars[1] + 2] + 3,
                                decodedChars.length - (decodedChars[1] + decodedChars[decodedChars[1] + 2] + 3)), CallSiteBridge.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(decodedChars, decodedChars[1] + 3, decodedChars[decodedChars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(decodedChars, decodedChars[1] + decodedChars[decodedChars[1] + 2] + 3,
                                decodedChars.length - (decodedChars[1] + decodedChars[decodedChars[1] + 2] + 3)), CallSiteBridge.class.getClassLoader()));
                        break;
                }
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception pending = failure;
        throw new BootstrapMethodError();
    }

    private static int showSaveDialog(Object chooser, Object dialog) {
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(0,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", showSaveDialogType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(chooser, dialog);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(CallSiteBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType showSaveDialogType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(int.class, parameters);
    }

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

    private static MethodType toStringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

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
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodType appendType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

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

    private static MethodType appendCharType() {
        Class<?>[] parameters = {Object.class, char.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

}

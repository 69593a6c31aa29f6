/*
 * Builds a JFrame with five JLabel/JTextField pairs and a JPanel holding two JButtons, then hands
 * the content pane, a DataSet, each component and a window listener to call sites linked at run
 * time, not to direct method calls. Each static helper owns one slot of CallSiteLinker.cells. On
 * its first call the helper runs createCallSite through bootstrapHandle, which turns a name and an
 * encoded string into a static or virtual method handle. The helper then caches either the
 * resulting ConstantCallSite or the LinkageError, and later calls reuse that entry. The
 * constructor fixes the order in which the helpers run.
 */
package example;

import app.scoring.DataSet;
import java.awt.Component;
import java.awt.Container;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A JFrame whose constructor builds the whole form and makes the final window calls itself, so
 * callers only need to construct it.
 */
public class Preferred extends JFrame {
    public static void main(String[] args) {
        // Nothing else is needed after construction, because the constructor ends with the helper
        // in cell 18.
        new Preferred();

    }

    /**
     * Each helper call below goes through its own cell (0 to 19), so the first run of this
     * constructor links every site and later instances reuse them.
     */
    public Preferred() {
        super(Simple$RadTool.decrypt(""));
        // Cell 0's site has type (Object)Container, so the frame is passed as a plain Object and
        // the result comes back already typed as Container.
        Container cp = contentPaneOf(this);
        // Column widths and row heights for the layout
        double[][] ds = {{10, -1, 10, -2, 10, -2, 10},
        {10, -2, 5, -2, 10, -2, 5, -2, 10, -2, 5, -2, 10, -2, 10}};
        // The first array has 7 entries and the second has 15; both go into one DataSet, which is
        // passed with the content pane to cell 2's (Object,Object)void site.
        setLayoutOn(cp, new DataSet(ds));
        JLabel nameLabel = new JLabel(Simple$RadTool.decrypt(""));
        JLabel analystIdLabel = new JLabel(Simple$RadTool.decrypt(""));
        JLabel usernameLabel = new JLabel(Simple$RadTool.decrypt(""));
        JLabel amountLabel = new JLabel(Simple$RadTool.decrypt(""));
        JLabel classificationLabel = new JLabel(Simple$RadTool.decrypt(""));

        // The int passed to JTextField is its column count, which sets the preferred width: 10,
        // 20, 10, 2 and 5 columns for the five fields.
        JTextField nameField = new JTextField(10);
        JTextField analystIdField = new JTextField(20);
        JTextField usernameField = new JTextField(10);
        JTextField amountField = new JTextField(2);
        JTextField classificationField = new JTextField(5);

       JButton cancelButton = new JButton(Simple$RadTool.decrypt(""));

        JButton submitButton = new JButton(Simple$RadTool.decrypt(""));

        // A new JPanel collects the two buttons; cancel is handed over before submit.
        JPanel buttonPane = new JPanel();
        // Cell 3's site returns a Component, but the constructor discards the returned value.
        addButton(buttonPane, cancelButton);
        addOtherButton(buttonPane, submitButton);
        // Each label or field goes to its own cell (5 to 14) together with a third argument from
        // Simple$RadTool.decrypt, so the ten calls share a type but never share a linked target.
        addFirstLabel(cp, nameLabel, Simple$RadTool.decrypt(""));
        addFirstField(cp, nameField, Simple$RadTool.decrypt(""));
        addSecondLabel(cp, analystIdLabel, Simple$RadTool.decrypt(""));
        addSecondField(cp, analystIdField, Simple$RadTool.decrypt(""));
        addThirdLabel(cp, usernameLabel, Simple$RadTool.decrypt(""));
        addThirdField(cp, usernameField, Simple$RadTool.decrypt(""));
        addFourthLabel(cp, amountLabel, Simple$RadTool.decrypt(""));
        addFourthField(cp, amountField, Simple$RadTool.decrypt(""));
        addFifthLabel(cp, classificationLabel, Simple$RadTool.decrypt(""));
        addFifthField(cp, classificationField, Simple$RadTool.decrypt(""));
        // The button panel is handed to the content pane through cell 15, after all ten label and
        // field calls.
        addButtonPanel(cp, buttonPane, Simple$RadTool.decrypt(""));
        // Listener registration runs before the three closing window calls in cells 16, 17 and 18.
        registerListeners();
        packWindow(this);
        // The boolean stays primitive on its way into cell 17's (Object,boolean)void site.
        setWindowVisible(this, false);
        showWindow(this);
    }

    /**
     * Builds a PreferencesWindowCloser around this frame and passes both to cell 19's two-argument
     * void site.
     */
    public void registerListeners() {
        PreferencesWindowCloser bh = new PreferencesWindowCloser(this);
        addListener(this, bh);
    }

    

    // Bootstrap: derives a key from the call-site name, decodes the call string and links to the method it names
    private static Object createCallSite(
            MethodHandles.Lookup lookup, String classNameFromKey, java.lang.invoke.MethodType methodHandleType, String callString
    ) {
        // exception is set to 2 at the top of the try, before anything can throw. A caught
        // exception therefore makes continue re-test a false condition, so the loop exits and ends
        // in BootstrapMethodError. The loop body runs at most once.
        Exception lastException = null;
        int exception = 0;
        MethodHandle mh = null;
        MethodHandle retMH;
        while (exception == 0) {
            try {
                exception = 2;
                int x1 = 0;
                int x2 = 0;
                int x3 = 0;
                int x4 = 0;
                int[] keys = new int[4];
                {
                    // The key comes from the first 8 chars of the name, packed two per int with
                    // the odd char in the high half. For example, chars 0x0061 and 0x0062 give
                    // keys[0] = 0x00620061. A name shorter than 8 chars throws inside the try and
                    // ends in BootstrapMethodError.
                    char[] decryptSample = classNameFromKey.toCharArray();

                    keys[0] = (((int)decryptSample[1])<<16)|decryptSample[0];
                    keys[1] = (((int)decryptSample[3])<<16)|decryptSample[2];
                    keys[2] = (((int)decryptSample[5])<<16)|decryptSample[4];
                    keys[3] = (((int)decryptSample[7])<<16)|decryptSample[6];
                }
                char[] encryptSample = callString.toCharArray();

                int cryptLength = encryptSample.length;
                // At the start of every 8-char block, the four accumulators run 48 more mixing
                // rounds that draw on keys[0..3] in turn. The accumulators start at 0 and carry
                // over between blocks, so every block's keystream depends on all earlier rounds.
                for (int pos = 0; pos < cryptLength; pos += 1) {
                    if ((pos % 8) == 0) {
                        for (int cnt = 0; cnt < 48; cnt += 1) {
                            x2 += x1+((x1<<6)^(x1>>8))+(keys[(cnt % 4)]+cnt);
                            x1 += x2+((x2<<6)^(x2>>8))+(keys[(cnt % 4)]+cnt);
                            x4 += x3+((x3<<6)^(x3>>8))+(keys[(cnt % 4)]+cnt);
                            x3 += x4+((x4<<6)^(x4>>8))+(keys[(cnt % 4)]+cnt);
                        }
                    }
                    // Even positions XOR with bits 16 to 31 of x1 or x3, and odd positions with
                    // the low 16 bits of x2 or x4, because the char cast keeps only 16 bits. For
                    // example, pos 9 gives 9 % 8 = 1, which uses x2.
                    switch (pos % 8) {
                        case 0:
                            encryptSample[pos] = (char) (encryptSample[pos] ^ (x1 >> 16));
                            break;
                        case 1:
                            encryptSample[pos] = (char) (encryptSample[pos] ^ (x2));
                            break;
                        case 2:
                            encryptSample[pos] = (char) (encryptSample[pos] ^ (x3 >> 16));
                            break;
                        case 3:
                            encryptSample[pos] = (char) (encryptSample[pos] ^ (x4));
                            break;
                        case 4:
                            encryptSample[pos] = (char) (encryptSample[pos] ^ (x1 >> 16));
                            break;
                        case 5:
                            encryptSample[pos] = (char) (encryptSample[pos] ^ (x2));
                            break;
                        case 6:
                            encryptSample[pos] = (char) (encryptSample[pos] ^ (x3 >> 16));
                            break;
                        case 7:
                            encryptSample[pos] = (char) (encryptSample[pos] ^ (x4));
                            break;
                    }
                }

                // The decoded chars hold, in order: a marker char, a class-name length n, n chars
                // of class name, a method-name length m, m chars of method name, and the method
                // descriptor up to the end. For example, with n = 3 and m = 4 the name sits at
                // indexes 6..9 and the descriptor starts at 10.
                Class targetClass = Class.forName(new String(encryptSample, 2, encryptSample[1]));

                // Only this exact marker value selects findStatic; any other value resolves the
                // method with findVirtual on the same class, name and descriptor.
                if (encryptSample[0] == '\u00b8') {
                    mh = lookup.findStatic(targetClass,
                        new String(encryptSample, 2 + encryptSample[1] + 1, encryptSample[2 + encryptSample[1]]),
                        MethodType.fromMethodDescriptorString(
                            new String(encryptSample, 2 + encryptSample[1] + 1 + encryptSample[2 + encryptSample[1]], encryptSample.length - (2 + encryptSample[1] + 1 + encryptSample[2 + encryptSample[1]])),
                            Preferred.class.getClassLoader()
                        )
                    );
                } else {
                    mh = lookup.findVirtual(targetClass,
                        new String(encryptSample, 2 + encryptSample[1] + 1, encryptSample[2 + encryptSample[1]]),
                        MethodType.fromMethodDescriptorString(
                            new String(encryptSample, 2 + encryptSample[1] + 1 + encryptSample[2 + encryptSample[1]], encryptSample.length - (2 + encryptSample[1] + 1 + encryptSample[2 + encryptSample[1]])),
                            Preferred.class.getClassLoader()
                        )
                    );
                }

                // asType adapts the found handle to the requested site type, for example
                // (Object)Container for cell 0. A type that cannot be adapted throws here and also
                // ends in BootstrapMethodError.
                retMH = mh.asType(methodHandleType);
            } catch (Exception e) {
                lastException = e;
                continue;
            }
            // A ConstantCallSite fixes the target once, so each cell keeps the same method for the
            // life of the class.
            return new ConstantCallSite(retMH);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Reads cell 0, and only if it is empty links a site and stores it. A LinkageError from
     * linking is stored as well, so every later call rethrows that same error instead of
     * relinking.
     */
    private static Container contentPaneOf(Object awtThis) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                // The arguments reach createCallSite as lookup, name, type and call string, and
                // linkSite checks the returned target against the type in position 2.
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", contentPaneType(), "");
                callSiteLinker = CallSiteLinker.store(0, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(0, null, le);
            }
        }
        try {
            // invokeExact needs the call's static type (Object)Container to equal the target's
            // type exactly; linkSite already checked this when it linked the site.
            return (Container) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(awtThis);
        } catch (Throwable t) {
            // rethrow passes any Throwable from the target through unchanged, checked exceptions
            // included, without wrapping it.
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 1 caches the handle used as bootstrap by every other cell, and every helper calls this
     * before linking its own site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(Preferred.class, "", bootstrapType());
                callSiteLinker = CallSiteLinker.store(1, mh, null);
            } catch (ReflectiveOperationException roe) {
                // failure turns reflective lookup exceptions into the matching LinkageError, so
                // cell 1 stores only Error types, like the other cells.
                callSiteLinker = CallSiteLinker.store(1, null, CallSiteLinker.failure(roe));
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(1, null, le);
            }
        }
        return (MethodHandle) callSiteLinker.get();
    }

    /**
     * The parameter order (Lookup, String, MethodType, String) and the Object return match
     * createCallSite exactly, which findStatic needs in order to resolve it.
     */
    private static MethodType bootstrapType() {
        Class[] paramTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * The parameter is Object, not Preferred, so the frame can be passed without a cast and asType
     * adapts it to the target's receiver.
     */
    private static MethodType contentPaneType() {
        Class[] paramTypes = new Class[]{Object.class};
        return MethodType.methodType(Container.class, paramTypes);
    }

    /**
     * Cell 2 has the same (Object,Object)void type as cell 19 but its own entry, so the two sites
     * link separately.
     */
    private static void setLayoutOn(Object frame, Object layout) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(2);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), "");
                callSiteLinker = CallSiteLinker.store(2, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(2, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(frame, layout);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Shared by cells 2 and 19; both take two Objects and return nothing.
     */
    private static MethodType voidPairType() {
        Class[] paramTypes = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Void.TYPE, paramTypes);
    }

    /**
     * Cell 3 gives back the target's Component result, cast from the exact
     * (Object,Object)Component type.
     */
    private static Component addButton(Object container, Object btn) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(3);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", componentPairType(), "");
                callSiteLinker = CallSiteLinker.store(3, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(3, null, le);
            }
        }
        try {
            return (Component) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, btn);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Used by cells 3 and 4, the only sites that return a value other than the content pane.
     */
    private static MethodType componentPairType() {
        Class[] paramTypes = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Component.class, paramTypes);
    }

    /**
     * Same type as cell 3 but stored in cell 4, so each button call keeps its own linked target.
     */
    private static Component addOtherButton(Object container, Object btn2) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(4);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", componentPairType(), "");
                callSiteLinker = CallSiteLinker.store(4, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(4, null, le);
            }
        }
        try {
            return (Component) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, btn2);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 5; the constraints argument is passed on as Object without any check here.
     */
    private static void addFirstLabel(Object container, Object label, Object constraints) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(5);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidThreeObjectsType(), "");
                callSiteLinker = CallSiteLinker.store(5, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(5, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, label, constraints);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Shared by cells 5 to 15; all take three Objects and return nothing.
     */
    private static MethodType voidThreeObjectsType() {
        Class[] paramTypes = new Class[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Void.TYPE, paramTypes);
    }

    /**
     * Cell 6, linked and cached with the same steps as cell 5.
     */
    private static void addFirstField(Object container, Object field, Object constraints) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(6);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidThreeObjectsType(), "");
                callSiteLinker = CallSiteLinker.store(6, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(6, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, field, constraints);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 7; a LinkageError here is cached only in this cell and leaves the other cells
     * untouched.
     */
    private static void addSecondLabel(Object container, Object label, Object constraints) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(7);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidThreeObjectsType(), "");
                callSiteLinker = CallSiteLinker.store(7, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(7, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, label, constraints);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 8; the three arguments go to invokeExact in the order received.
     */
    private static void addSecondField(Object container, Object field, Object constraints) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(8);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidThreeObjectsType(), "");
                callSiteLinker = CallSiteLinker.store(8, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(8, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, field, constraints);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 9, the third label's site.
     */
    private static void addThirdLabel(Object container, Object label, Object constraints) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(9);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidThreeObjectsType(), "");
                callSiteLinker = CallSiteLinker.store(9, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(9, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, label, constraints);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 10, the third field's site.
     */
    private static void addThirdField(Object container, Object field, Object constraints) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(10);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidThreeObjectsType(), "");
                callSiteLinker = CallSiteLinker.store(10, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(10, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, field, constraints);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 11; like every helper, it links at most one stored entry even under concurrent first
     * calls, because store uses compareAndSet.
     */
    private static void addFourthLabel(Object container, Object label, Object constraints) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(11);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidThreeObjectsType(), "");
                callSiteLinker = CallSiteLinker.store(11, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(11, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, label, constraints);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 12, the fourth field's site.
     */
    private static void addFourthField(Object container, Object field, Object constraints) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(12);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidThreeObjectsType(), "");
                callSiteLinker = CallSiteLinker.store(12, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(12, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, field, constraints);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 13, the fifth label's site.
     */
    private static void addFifthLabel(Object container, Object label, Object constraints) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(13);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidThreeObjectsType(), "");
                callSiteLinker = CallSiteLinker.store(13, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(13, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, label, constraints);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 14, the last of the ten label and field cells.
     */
    private static void addFifthField(Object container, Object field, Object constraints) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(14);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidThreeObjectsType(), "");
                callSiteLinker = CallSiteLinker.store(14, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(14, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, field, constraints);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 15 takes the button panel and its constraints with the same three-Object type.
     */
    private static void addButtonPanel(Object container, Object panel, Object constraints) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(15);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidThreeObjectsType(), "");
                callSiteLinker = CallSiteLinker.store(15, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(15, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(container, panel, constraints);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 16 takes only the window, typed as Object.
     */
    private static void packWindow(Object window) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(16);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), "");
                callSiteLinker = CallSiteLinker.store(16, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(16, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(window);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Shared by cells 16 and 18, the two single-argument void sites.
     */
    private static MethodType voidObjectType() {
        Class[] paramTypes = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, paramTypes);
    }

    /**
     * Cell 17; the boolean stays primitive in the site type, so invokeExact with a boolean
     * argument matches exactly.
     */
    private static void setWindowVisible(Object window, boolean visible) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(17);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBooleanType(), "");
                callSiteLinker = CallSiteLinker.store(17, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(17, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(window, visible);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * boolean.class, not Boolean.class, so that it matches the primitive parameter of
     * setWindowVisible.
     */
    private static MethodType voidObjectBooleanType() {
        Class[] paramTypes = new Class[]{Object.class, boolean.class};
        return MethodType.methodType(Void.TYPE, paramTypes);
    }

    /**
     * Cell 18, the last call the constructor makes.
     */
    private static void showWindow(Object window) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(18);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), "");
                callSiteLinker = CallSiteLinker.store(18, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(18, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(window);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Cell 19, the highest index, which registerListeners uses for the frame and its
     * PreferencesWindowCloser.
     */
    private static void addListener(Object btn, Object listener) {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(19);
        if (callSiteLinker == null) {
            try {
                Object callSite = CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), "");
                callSiteLinker = CallSiteLinker.store(19, callSite, null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.store(19, null, le);
            }
        }
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(btn, listener);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * An immutable pair stored once per cell that holds either a linked value or the LinkageError
     * raised while linking it.
     */
    private static final class CallSiteLinker {
        /**
         * 20 slots, and cells 0 to 19 are each used by exactly one helper above, so any new helper
         * needs a larger array.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(20);
        /**
         * In the calls shown, value is set on success and error on failure, never both.
         */
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet from null lets only the first writer install an entry. The method then
         * returns whatever the cell holds, which may be another thread's entry rather than the one
         * just built.
         */
        static CallSiteLinker store(int linkIndex, Object value, LinkageError error) { cells.compareAndSet(linkIndex, null, new CallSiteLinker(value, error)); return (CallSiteLinker)cells.get(linkIndex); }
        /**
         * Throws the cached error on every call, so a failed link fails the same way each time.
         */
        Object get() { if (this.error != null) throw this.error; return this.value; }
        /**
         * Calls bootstrap with the four arguments and requires a CallSite whose target type equals
         * args[2]. Error subclasses pass through unchanged and anything else becomes
         * BootstrapMethodError, so the helpers' LinkageError catch sees every linking failure.
         */
        static Object linkSite(MethodHandle bootstrap, Object... args) { try { Object value = bootstrap.invokeWithArguments(args); if(!(value instanceof CallSite)) throw new ClassCastException(); if(!((CallSite)value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return value; } catch (Error e) { throw e; } catch (Throwable ex) { throw new BootstrapMethodError(ex); } }
        /**
         * Requires at least two bootstrap parameters with Lookup first. It returns the bootstrap
         * result passed through an identity handle for the class in args[2], which casts it to
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) { try { if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable ex) { throw new BootstrapMethodError(ex); } }
        /**
         * Reuses a LinkageError cause when there is one. Otherwise it maps IllegalAccess,
         * NoSuchMethod and NoSuchField exceptions to their Error forms, defaults to
         * IncompatibleClassChangeError, and chains the original cause.
         */
        static LinkageError failure(ReflectiveOperationException roe) { if (roe.getCause() instanceof LinkageError) return (LinkageError)roe.getCause(); LinkageError e = new IncompatibleClassChangeError(roe.getMessage()); if (roe instanceof IllegalAccessException) e = new IllegalAccessError(roe.getMessage()); if (roe instanceof NoSuchMethodException) e = new NoSuchMethodError(roe.getMessage()); if (roe instanceof NoSuchFieldException) e = new NoSuchFieldError(roe.getMessage()); e.initCause(roe.getCause() == null ? roe : roe.getCause()); return e; }
        /**
         * The unchecked cast to T lets any Throwable escape without a throws clause. The
         * RuntimeException return type only lets callers write throw rethrow(t); the method never
         * returns.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
    }
}

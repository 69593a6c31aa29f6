/*
 * Builds two AWT frames of buttons, one with GridBagLayout driven by a single reused
 * GridBagConstraints object and one laid out from a DataSet made of a column-and-row size grid,
 * places them at x = 0 and x = 400, and attaches one shared WindowCloser to both. Nearly every
 * library call goes through a private static wrapper that links a CallSite on first use and then
 * calls its target with invokeExact. Each wrapper owns a fixed slot of CallSiteLinkage.cells,
 * where the first linking result, a site or a LinkageError, is stored and reused by later calls.
 * resolveCallSite has the bootstrap shape: it decodes a target kind, owner class, member name and
 * descriptor from a string before looking the member up.
 */
package example;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JButton;

import app.scoring.DataSet;

/*
Builds one frame of buttons with GridBagLayout and another with a table layout.
 */

public class GridBagVersusTable {

    /**
     * Creates one button with the given text and passes it, with gridbag and the caller's
     * constraints object, to setConstraints before adding it to the frame. c is passed through as
     * is, so its field values at the moment of the call are the ones that reach the wrapper.
     */
    protected static void addButton(Frame frame, String text, GridBagLayout gridbag, GridBagConstraints c) {
        JButton button = new JButton(text);
        setConstraints(gridbag, button, c);
        add(frame, button);
    }

    /**
     * Builds, packs, positions at (0, 10) and shows the grid-bag frame, returning it so main can
     * attach a listener. All ten buttons share one GridBagConstraints object, so each field
     * assignment stays in force for every later button until it is reassigned.
     */
    protected static Frame buildGridBagFrame() {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        // The title and font family both come from Simple$RadTool.decrypt. The font is plain at 14
        // points and is set before the layout and the buttons.
        Frame frame = new Frame(Simple$RadTool.decrypt(""));
        setFont(frame, new Font(Simple$RadTool.decrypt(""), Font.PLAIN, 14));
        setLayout(frame, gridbag);

        // fill BOTH stays in force for all ten buttons. weightx 1.0 applies to the first four,
        // which share the first row's extra width.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;

        addButton(frame, Simple$RadTool.decrypt(""), gridbag, c);

        addButton(frame, Simple$RadTool.decrypt(""), gridbag, c);
        addButton(frame, Simple$RadTool.decrypt(""), gridbag, c);

        // The fourth button closes the first row. gridwidth is not reset afterwards, so the fifth
        // button also ends its row and takes a whole row by itself.
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        addButton(frame, Simple$RadTool.decrypt(""), gridbag, c);

        // From here on weightx is 0, so none of the remaining buttons asks for extra width through
        // its own constraints.
        c.weightx = 0.0;
        addButton(frame, Simple$RadTool.decrypt(""), gridbag, c);
        // RELATIVE makes the sixth button run up to the next-to-last cell, leaving the seventh,
        // with REMAINDER, to finish the third row.
        c.gridwidth = GridBagConstraints.RELATIVE;
        addButton(frame, Simple$RadTool.decrypt(""), gridbag, c);
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        addButton(frame, Simple$RadTool.decrypt(""), gridbag, c);

        // The eighth button is one column wide and two rows tall. With weighty 1.0 it takes the
        // extra vertical space.
        c.gridwidth = 1;
        c.gridheight = 2;
        c.weighty = 1.0;
        addButton(frame, Simple$RadTool.decrypt(""), gridbag, c);

        // weighty and gridheight are reset, so the ninth and tenth buttons are single-row cells.
        // With REMAINDER each one ends its row, filling the two rows beside the tall eighth
        // button.
        c.weighty = 0.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        addButton(frame, Simple$RadTool.decrypt(""), gridbag, c);

        addButton(frame, Simple$RadTool.decrypt(""), gridbag, c);

        // The frame is sized to its laid-out buttons before it is moved and shown, so it appears
        // at its packed size at (0, 10).
        pack(frame);
        setLocation(frame, 0, 10);
        show(frame);

        return frame;
    }

    /**
     * Builds the second frame from a DataSet of the size grid, adds ten numbered buttons, each
     * with its own wrapper and a decrypted string argument, then packs it, moves it to (400, 10)
     * and shows it.
     */
    protected static Frame buildTableFrame() {
        Frame frame = new Frame(Simple$RadTool.decrypt(""));
        setTableFont(frame, new Font(Simple$RadTool.decrypt(""), Font.PLAIN, 14));

        // size[0] holds four column entries, all f (-1). size[1] holds five row entries, four p
        // (-2) followed by one f. That gives 4 x 5 = 20 cells if each entry is one column or row.
        double f = -1;
        double p = -2;
        double[][] size = {
            {f, f, f, f}, 	// Columns
            {p, p, p, p, f}	// Rows
        };

        // The DataSet built from size goes, with the frame, to setTableLayout before any button is
        // added.
        setTableLayout(frame, new DataSet(size));

        int numButtons = 10;
        // The array has numButtons + 1 slots so the buttons can be indexed 1 to 10. Slot 0 stays
        // null, and the explicit calls below read button[1] through button[10] only.
        JButton[] button = new JButton[numButtons + 1];
        for (int i = 1; i <= numButtons; i++) {
            // Each label is built by chaining the two append wrappers on a new StringBuffer, first
            // with decrypted text and then with the loop counter i, and converting the result
            // through the toString wrapper.
            button[i] = new JButton(toString(append(append(new StringBuffer(), Simple$RadTool.decrypt("")), i)));
        }

        // The ten add calls use ten distinct wrappers, so they link ten separate call sites in
        // cells 13 to 22, each with a decrypted string as the third argument.
        addFirstButton(frame, button[1], Simple$RadTool.decrypt(""));
        addSecondButton(frame, button[2], Simple$RadTool.decrypt(""));
        addThirdButton(frame, button[3], Simple$RadTool.decrypt(""));
        addFourthButton(frame, button[4], Simple$RadTool.decrypt(""));
        addFifthButton(frame, button[5], Simple$RadTool.decrypt(""));
        addSixthButton(frame, button[6], Simple$RadTool.decrypt(""));
        addSeventhButton(frame, button[7], Simple$RadTool.decrypt(""));
        addEighthButton(frame, button[8], Simple$RadTool.decrypt(""));
        addNinthButton(frame, button[9], Simple$RadTool.decrypt(""));
        addTenthButton(frame, button[10], Simple$RadTool.decrypt(""));

        // This is the same finishing sequence as the grid-bag frame, at the same y of 10 but with
        // x = 400.
        packTable(frame);
        setTableLocation(frame, 400, 10);
        showTable(frame);

        return frame;
    }

    /**
     * Builds and shows both frames first, then registers the same WindowCloser instance with each
     * of them through two separate listener wrappers.
     */
    public static void main(String args[]) {
        WindowCloser closer = new WindowCloser();
        addWindowListener(buildGridBagFrame(), closer);
        addTableWindowListener(buildTableFrame(), closer);
    }

    // Bootstrap: decodes the packed owner, name and descriptor and links a constant call site to it.
    private static Object resolveCallSite(java.lang.invoke.MethodHandles.Lookup lookup, String i, java.lang.invoke.MethodType type, String info) {
        // The loop never repeats: its body either returns a new call site or throws. Any Exception
        // along the way, such as an index past the end of i or cs, a class or member that cannot
        // be found, or a malformed descriptor, becomes a BootstrapMethodError with no cause
        // attached.
        for (java.lang.invoke.MethodHandle handle; ; ) try {
            int k1;
            int k2;
            int k3;
            int k4;
            int[] k = new int[4];
            char[] ib = i.toCharArray();
            // The key is four ints taken from the first eight chars of i, two per int with the
            // odd-indexed char in the high half. For example, chars 0x61 at ib[0] and 0x62 at
            // ib[1] give k[0] = 0x00620061. i therefore needs at least eight chars.
            k[0] = (ib[1] << 16) | ib[0];
            k[1] = (ib[3] << 16) | ib[2];
            k[2] = (ib[5] << 16) | ib[4];
            k[3] = (ib[7] << 16) | ib[6];
            // The four state words start at zero on every call, so the same i and info always
            // decode to the same chars.
            k1 = k2 = k3 = k4 = 0x00;
            char[] cs = info.toCharArray();
            int al = cs.length;
            for (int z = 0x00; z < al; z++) {
                // Every eight chars, starting at z = 0, the state words are advanced by 48 rounds.
                // Each round mixes one word of a pair into the other and adds k[n % 4] + n, with
                // int overflow simply wrapping.
                if ((z % 0x08) == 0) {
                    for (int n = 0x00; n <= 47; n++) {
                        k2 += (k1 + ((k1 << 0x06) ^ (k1 >> 0x08)) + (k[n % 0x04] + n));
                        k1 += (k2 + ((k2 << 0x06) ^ (k2 >> 0x08)) + (k[n % 0x04] + n));
                        k4 += (k3 + ((k3 << 0x06) ^ (k3 >> 0x08)) + (k[n % 0x04] + n));
                        k3 += (k4 + ((k4 << 0x06) ^ (k4 >> 0x08)) + (k[n % 0x04] + n));
                    }
                }
                // Within each eight-char block, positions 0 and 4 are XORed with the high 16 bits
                // of k1, positions 1 and 5 with the low 16 bits of k2, positions 2 and 6 with the
                // high bits of k3, and positions 3 and 7 with the low bits of k4. The char cast
                // keeps only the low 16 bits of each shifted value.
                switch (z % 0x08) {
                    case 0:
                        cs[z] ^= (char) (k1 >> 16);
                        break;
                    case 1:
                        cs[z] ^= (char) k2;
                        break;
                    case 2:
                        cs[z] ^= (char) (k3 >> 16);
                        break;
                    case 3:
                        cs[z] ^= (char) k4;
                        break;
                    case 4:
                        cs[z] ^= (char) (k1 >> 16);
                        break;
                    case 5:
                        cs[z] ^= (char) k2;
                        break;
                    case 6:
                        cs[z] ^= (char) (k3 >> 16);
                        break;
                    case 7:
                        cs[z] ^= (char) k4;
                        break;
                }
            }
            // The decoded chars are laid out as follows: cs[0] is a kind tag, cs[1] is the length
            // of the owner class name that starts at cs[2], the next char is the member name
            // length, and the rest is the descriptor. For example, with cs[1] = 5 and cs[7] = 3,
            // the owner is cs[2..6], the name is cs[8..10], and the descriptor runs from cs[11] to
            // the end.
            Class clazz = Class.forName(new String(cs, 2, cs[1]));
            // Tag 0xB8 selects a static lookup. Every other tag is treated as an instance method,
            // whose handle takes the receiver as an extra first parameter.
            switch (cs[0]) {
                case 0xB8:
                    // The descriptor is parsed with this class's loader, so every type it names
                    // must be visible to that loader.
                    handle = lookup.findStatic(clazz, new String(cs, (cs[1] + 3), cs[(cs[1] + 2)]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(cs, ((cs[1] + cs[(cs[1] + 2)]) + 3), (cs.length - ((cs[1] + cs[(cs[1] + 2)]) + 3))), GridBagVersusTable.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(clazz, new String(cs, (cs[1] + 3), cs[(cs[1] + 2)]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(cs, ((cs[1] + cs[(cs[1] + 2)]) + 3), (cs.length - ((cs[1] + cs[(cs[1] + 2)]) + 3))), GridBagVersusTable.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the call-site type, casting Object parameters to
            // the real receiver and argument types, so the wrappers can call invokeExact with
            // Object arguments. A ConstantCallSite keeps that target fixed once linked.
            return new ConstantCallSite(handle.asType(type));
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
    }

    /**
     * The pattern here is shared by every wrapper below: read this wrapper's cell, link on first
     * use, keep the site or the LinkageError, then invokeExact the target. This one uses cell 0
     * with type (Object, Object, Object)void. A wrapper's declared parameter and return types must
     * match its MethodType exactly, or invokeExact fails.
     */
    private static void setConstraints(Object arg0, Object arg1, Object arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        // If two threads both see null, both link, but keep stores only the first result and
        // returns it, so every caller ends up with the same site.
        if (link == null) try {
            link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType3(), ""), null);
        } catch (LinkageError err) {
            // A LinkageError from linking, including one cached by bootstrapHandle, is stored, so
            // every later call rethrows the same error without trying to link again.
            link = CallSiteLinkage.keep(0, null, err);
        }
        // link.get() throws the stored error if linking failed. Otherwise the site's target is
        // invoked with the arguments as given.
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            // pass rethrows t unchanged, whether checked or not. The throw keyword only satisfies
            // the compiler, since pass never returns normally.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all wrappers: a static method of this class,
     * found with this class's own lookup and bootstrapType. A reflective failure is turned into a
     * LinkageError by failure and cached, so get() rethrows it here, and each wrapper's catch then
     * stores it in that wrapper's own cell.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) try {
            link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(GridBagVersusTable.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException err) {
            link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(1, null, err);
        }
        return (MethodHandle) link.get();
    }

    /**
     * Builds (Lookup, String, MethodType, String)Object, the shape resolveCallSite has. site
     * passes its arguments in that same order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[4];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = MethodType.class;
        args[3] = String.class;
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Shape for the three-argument void wrappers. All parameters are Object, which the asType step
     * in resolveCallSite narrows to the target's real types.
     */
    private static MethodType voidType3() {
        Class<?>[] args = new Class<?>[3];
        args[0] = Object.class;
        args[1] = Object.class;
        args[2] = Object.class;
        return MethodType.methodType(void.class, args);
    }

    /**
     * Uses cell 2. The target's result comes back through a Component cast that matches
     * componentType's return type, which invokeExact requires. addButton ignores the result.
     */
    private static Component add(Object arg0, Object arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) try {
            link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(2, null, err);
        }
        try {
            return (Component) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType componentType() {
        Class<?>[] args = new Class<?>[2];
        args[0] = Object.class;
        args[1] = Object.class;
        return MethodType.methodType(Component.class, args);
    }

    /**
     * Uses cell 3 with the two-argument void shape. buildGridBagFrame calls it with the frame and
     * its font.
     */
    private static void setFont(Object arg0, Object arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) try {
            link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType2(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(3, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Shared by the six two-argument void wrappers: setFont, setLayout, setTableFont,
     * setTableLayout and both listener wrappers.
     */
    private static MethodType voidType2() {
        Class<?>[] args = new Class<?>[2];
        args[0] = Object.class;
        args[1] = Object.class;
        return MethodType.methodType(void.class, args);
    }

    /**
     * Uses cell 4. It is called once, before any button is added to the grid-bag frame.
     */
    private static void setLayout(Object arg0, Object arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) try {
            link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType2(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(4, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 5 with the one-argument void shape. The table frame uses a separate wrapper and
     * cell, packTable.
     */
    private static void pack(Object arg0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) try {
            link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType1(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(5, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * One Object parameter and no result. It is used by pack, show, packTable and showTable.
     */
    private static MethodType voidType1() {
        Class<?>[] args = new Class<?>[1];
        args[0] = Object.class;
        return MethodType.methodType(void.class, args);
    }

    /**
     * Uses cell 6. The coordinates are declared int, not Object, so they pass unboxed and match
     * voidTypeIntInt exactly.
     */
    private static void setLocation(Object arg0, int arg1, int arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) try {
            link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTypeIntInt(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(6, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * The mixed shape (Object, int, int)void, used by setLocation and setTableLocation.
     */
    private static MethodType voidTypeIntInt() {
        Class<?>[] args = new Class<?>[3];
        args[0] = Object.class;
        args[1] = int.class;
        args[2] = int.class;
        return MethodType.methodType(void.class, args);
    }

    /**
     * Uses cell 7. It is the last call buildGridBagFrame makes before returning the frame.
     */
    private static void show(Object arg0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) try {
            link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType1(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(7, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 8, the same shape as setFont but its own cell and its own linked site.
     */
    private static void setTableFont(Object arg0, Object arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) try {
            link = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType2(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(8, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 9. It receives the table frame and the DataSet built from the size grid.
     */
    private static void setTableLayout(Object arg0, Object arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if (link == null) try {
            link = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType2(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(9, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 10. The result is cast to String to match stringType exactly.
     */
    private static String toString(Object arg0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if (link == null) try {
            link = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(10, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType stringType() {
        Class<?>[] args = new Class<?>[1];
        args[0] = Object.class;
        return MethodType.methodType(String.class, args);
    }

    /**
     * Uses cell 11. The int argument stays primitive, matching stringBufferIntType. It is the
     * outer call of each label chain and receives the button number.
     */
    private static StringBuffer append(Object arg0, int arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if (link == null) try {
            link = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBufferIntType(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(11, null, err);
        }
        try {
            return (StringBuffer) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType stringBufferIntType() {
        Class<?>[] args = new Class<?>[2];
        args[0] = Object.class;
        args[1] = int.class;
        return MethodType.methodType(StringBuffer.class, args);
    }

    /**
     * Uses cell 12. It is the inner call of each label chain and receives the new StringBuffer and
     * the decrypted text.
     */
    private static StringBuffer append(Object arg0, Object arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if (link == null) try {
            link = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBufferType(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(12, null, err);
        }
        try {
            return (StringBuffer) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType stringBufferType() {
        Class<?>[] args = new Class<?>[2];
        args[0] = Object.class;
        args[1] = Object.class;
        return MethodType.methodType(StringBuffer.class, args);
    }

    /**
     * Cells 13 to 22 belong to the ten add wrappers, one per button, all with the three-Object
     * void shape. Any renumbering must keep each index unique and below the array size of 28.
     */
    private static void addFirstButton(Object arg0, Object arg1, Object arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(13);
        if (link == null) try {
            link = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType3(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(13, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 14 and is called only for button[2].
     */
    private static void addSecondButton(Object arg0, Object arg1, Object arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(14);
        if (link == null) try {
            link = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType3(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(14, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 15 and is called only for button[3].
     */
    private static void addThirdButton(Object arg0, Object arg1, Object arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(15);
        if (link == null) try {
            link = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType3(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(15, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 16 and is called only for button[4].
     */
    private static void addFourthButton(Object arg0, Object arg1, Object arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(16);
        if (link == null) try {
            link = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType3(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(16, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 17 and is called only for button[5].
     */
    private static void addFifthButton(Object arg0, Object arg1, Object arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(17);
        if (link == null) try {
            link = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType3(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(17, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 18 and is called only for button[6].
     */
    private static void addSixthButton(Object arg0, Object arg1, Object arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(18);
        if (link == null) try {
            link = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType3(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(18, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 19 and is called only for button[7].
     */
    private static void addSeventhButton(Object arg0, Object arg1, Object arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(19);
        if (link == null) try {
            link = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType3(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(19, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 20 and is called only for button[8].
     */
    private static void addEighthButton(Object arg0, Object arg1, Object arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(20);
        if (link == null) try {
            link = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType3(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(20, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 21 and is called only for button[9].
     */
    private static void addNinthButton(Object arg0, Object arg1, Object arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(21);
        if (link == null) try {
            link = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType3(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(21, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 22 and is called only for button[10], the last slot of the button array.
     */
    private static void addTenthButton(Object arg0, Object arg1, Object arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(22);
        if (link == null) try {
            link = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType3(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(22, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 23. It sizes the table frame before it is moved and shown.
     */
    private static void packTable(Object arg0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(23);
        if (link == null) try {
            link = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType1(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(23, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 24. buildTableFrame passes the coordinates (400, 10).
     */
    private static void setTableLocation(Object arg0, int arg1, int arg2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(24);
        if (link == null) try {
            link = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTypeIntInt(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(24, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 25. It is the last call buildTableFrame makes before returning the frame.
     */
    private static void showTable(Object arg0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(25);
        if (link == null) try {
            link = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType1(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(25, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 26. It receives the frame returned by buildGridBagFrame and the shared closer.
     */
    private static void addWindowListener(Object arg0, Object arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(26);
        if (link == null) try {
            link = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType2(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(26, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 27, the highest index in use, which is why cells holds 28 slots.
     */
    private static void addTableWindowListener(Object arg0, Object arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(27);
        if (link == null) try {
            link = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType2(), ""), null);
        } catch (LinkageError err) {
            link = CallSiteLinkage.keep(27, null, err);
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * A per-slot cache of linking results. Each instance holds either a linked value or the
     * LinkageError that linking raised, and cells maps each wrapper's fixed index to its instance.
     */
    private static final class CallSiteLinkage {

        /**
         * There are 28 slots, for indexes 0 to 27. A null slot means that index has not been
         * linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells
                = new AtomicReferenceArray<CallSiteLinkage>(28);
        /**
         * Only one of value and error is meaningful in each instance built here, because every
         * keep call passes null for the other.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so a later or racing result is dropped and
            // the caller gets whatever was stored first. Stored results are never replaced.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args are (lookup, name, type, info), the order resolveCallSite takes, so args[2] is the
         * expected MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // A result that is not a CallSite, including null, is rejected before its target
                // is read.
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // The target's type must equal the wrapper's MethodType exactly, because otherwise
                // the wrapper's invokeExact would fail on every call.
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Runs a bootstrap that takes at least two parameters with a Lookup first, and returns its
         * result passed through an identity handle for the class in args[2]. invoke converts the
         * value to that class or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError, each with the same message.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) return (LinkageError) err.getCause();
            LinkageError out = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException)
                out = new IllegalAccessError(err.getMessage());
            if (err instanceof NoSuchMethodException)
                out = new NoSuchMethodError(err.getMessage());
            if (err instanceof NoSuchFieldException)
                out = new NoSuchFieldError(err.getMessage());
            // The new error's cause is the original exception's cause when there is one, else the
            // exception itself, so the stack trace still reaches the reflective failure.
            out.initCause(err.getCause() == null ? err : err.getCause());
            return out;
        }

        /**
         * Throws any throwable without wrapping it. The cast to T is erased, so checked exceptions
         * escape callers that do not declare them. The RuntimeException return type exists only so
         * callers can write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

}

/*
 * Builds three AWT frames and hands each one, together with a single shared WindowCloserB, to a
 * final two-argument call in main. The grid frame gets a font, a two-row GridLayout and four
 * buttons. The two table frames each get a font, a DataSet over a 2×2 array, and buttons paired
 * with strings. Every operation on a frame goes through a static invokeN helper. On first use,
 * each helper resolves a CallSite by running bootstrapCallSite through the handle that
 * bootstrapHandle caches, then caches that site, or the LinkageError that resolving it raised, in
 * one slot of CallSiteLinker.cells. bootstrapCallSite decodes an owner class, method name and
 * descriptor from a string whose key comes from the site name, then binds a constant call site to
 * that method.
 */
package example;

import app.scoring.DataSet;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JButton;

/**
 * Every member is static, so no instance state exists. The only state shared between calls is the
 * 29-slot array in CallSiteLinker, which each slot fills at most once.
 */
public class GridVersusTable {
    /**
     * Makes nine bound calls on one new Frame in a fixed order: a plain 14-point font, a layout,
     * four buttons, a one-argument call, a call with two ints and another one-argument call. A
     * failure inside any of them propagates unchanged through CallSiteLinker.pass, and the frame
     * is returned only after all nine succeed.
     */
    protected static Frame createGridFrame() {
        Frame frame = new Frame(Simple$RadTool.decrypt(""));
        invoke0(frame, new Font(Simple$RadTool.decrypt(""),
                Font.PLAIN, 14));
        // GridLayout(2, 0) fixes two rows and lets the column count follow the number of
        // components, so four components give two columns.
        invoke1(frame, new GridLayout(2, 0));
        // invoke2 through invoke5 return a Component, and these calls discard it.
        invoke2(frame, new JButton(Simple$RadTool.decrypt("")));
        invoke3(frame, new JButton(Simple$RadTool.decrypt("")));
        invoke4(frame, new JButton(Simple$RadTool.decrypt("")));
        invoke5(frame, new JButton(Simple$RadTool.decrypt("")));
        invoke6(frame);
        // The three frame builders make this same (Object, int, int) call. Only the first int
        // differs between them: 0 here, 200 and 400 in the other two, with 10 as the second int
        // each time.
        invoke7(frame, 0, 10);
        invoke8(frame);
        return frame;
    }

    /**
     * Follows the grid builder's order with different content: a font, then the DataSet, then four
     * (frame, button, string) calls, then the one-argument, two-int and one-argument calls in
     * slots 16 to 18.
     */
    protected static Frame createTableFrame() {
        Frame frame = new Frame(
                Simple$RadTool.decrypt(""));
        invoke9(frame, new Font(
                Simple$RadTool.decrypt(""),
                Font.PLAIN, 14));
        // All four cells of the 2×2 array hold the same value, -1.0, which is passed to DataSet in
        // the next statement.
        double cellSize = -1.0;
        double[][] data = {
                {cellSize, cellSize},
                {cellSize, cellSize},
        };
        invoke10(frame, new DataSet(data));
        // Each three-argument call gets the frame, a fresh button and a separate string from
        // Simple$RadTool.decrypt. The four calls use slots 12 to 15, one per helper.
        invoke11(frame, new JButton(
                Simple$RadTool.decrypt("")),
                Simple$RadTool.decrypt(""));
        invoke12(frame, new JButton(
                Simple$RadTool.decrypt("")),
                Simple$RadTool.decrypt(""));
        invoke13(frame, new JButton(
                Simple$RadTool.decrypt("")),
                Simple$RadTool.decrypt(""));
        invoke14(frame, new JButton(
                Simple$RadTool.decrypt("")),
                Simple$RadTool.decrypt(""));
        invoke15(frame);
        // Passes 200 where the grid frame passed 0, with the same second int of 10.
        invoke16(frame, 200, 10);
        invoke17(frame);
        return frame;
    }

    /**
     * Same steps as createTableFrame, but with only two button-and-string calls (slots 21 and 22)
     * and 400 as the first int.
     */
    protected static Frame createWideTableFrame() {
        Frame frame = new Frame(Simple$RadTool.decrypt(""));
        invoke18(frame, new Font(Simple$RadTool.decrypt(""),
                Font.PLAIN, 14));
        double cellSize = -1.0;
        double[][] data = {
                {cellSize, cellSize},
                {cellSize, cellSize},
        };
        invoke19(frame, new DataSet(data));
        invoke20(frame, new JButton(Simple$RadTool.decrypt("")),
                Simple$RadTool.decrypt(""));
        invoke21(frame, new JButton(Simple$RadTool.decrypt("")),
                Simple$RadTool.decrypt(""));
        invoke22(frame);
        invoke23(frame, 400, 10);
        invoke24(frame);
        return frame;
    }

    /**
     * One WindowCloserB instance is shared by all three frames. Each frame is fully built by its
     * create method before it is passed on, and the frames are handled grid first, then table,
     * then wide table.
     */
    public static void main(String[] args) {
        WindowCloserB closer = new WindowCloserB();
        invoke25(createGridFrame(), closer);
        invoke26(createTableFrame(), closer);
        invoke27(createWideTableFrame(), closer);
    }

    // Decodes the packed owner class, method name and descriptor with a key taken
    // from the call site name, then binds the call site to that static or virtual method.
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name,
                                             MethodType type, String encrypted) {
        // The loop body runs once. It either returns a call site or, on any Exception, breaks out
        // to the throw after the loop.
        for (Exception pending;;) try {
            // The name must have at least eight chars. A shorter name makes the key read throw
            // ArrayIndexOutOfBoundsException, which the catch below turns into
            // BootstrapMethodError.
            char[] keyChars = name.toCharArray();
            // Packs chars in pairs into four 32-bit key words, with the lower-indexed char in the
            // low half. For example, chars 0x41 and 0x42 at indexes 0 and 1 give 0x00420041.
            int keyWords[] = {
                    (keyChars[1] << 16) | keyChars[0], (keyChars[3] << 16) | keyChars[2],
                    (keyChars[5] << 16) | keyChars[4], (keyChars[7] << 16) | keyChars[6]
            };
            // The mixing state starts at zero on every call, so the same name and input always
            // decode to the same text.
            int a = 0, b = 0, c = 0, d = 0;
            char[] values = encrypted.toCharArray();
            for (int j = 0; j < values.length; j++) {
                // The key is remixed with 48 rounds at the start of each 8-char block. A 20-char
                // input therefore runs rounds at j = 0, 8 and 16, 144 rounds in all. Additions
                // wrap as Java int arithmetic.
                if (j % 8 == 0)
                    for (int k = 0; k <= 47; k++) {
                        // Each round adds key word k % 4 plus the round index k. The shifts are a
                        // left shift by 6 and a sign-keeping right shift by 8.
                        b += (a + (a << 6 ^ a >> 8) + (keyWords[k % 4] + k));
                        a += (b + (b << 6 ^ b >> 8) + (keyWords[k % 4] + k));
                        d += (c + (c << 6 ^ c >> 8) + (keyWords[k % 4] + k));
                        c += (d + (d << 6 ^ d >> 8) + (keyWords[k % 4] + k));
                    }
                // The position inside the block picks the state word. The (char) cast keeps only
                // the low 16 bits, so a >> 16 and c >> 16 give the high halves of a and c, while b
                // and d give their low halves. Positions 4 to 7 reuse the same words as 0 to 3
                // because the state does not change within a block.
                switch (j % 8) {
                    case 0 : values[j] = (char) (values[j] ^ (a >> 16)); break;
                    case 1 : values[j] = (char) (values[j] ^ b); break;
                    case 2 : values[j] = (char) (values[j] ^ (c >> 16)); break;
                    case 3 : values[j] = (char) (values[j] ^ d); break;
                    case 4 : values[j] = (char) (values[j] ^ (a >> 16)); break;
                    case 5 : values[j] = (char) (values[j] ^ b); break;
                    case 6 : values[j] = (char) (values[j] ^ (c >> 16)); break;
                    case 7 : values[j] = (char) (values[j] ^ d); break;
                }
            }
            // After decoding, values[1] holds the length of the owner class name, which starts at
            // index 2. Class.forName(String) loads it through GridVersusTable's own class loader.
            Class<?> cc = Class.forName(
                    new String(values, 2, values[1]));
            MethodHandle m;
            // A first decoded char of 184 selects findStatic, and any other value selects
            // findVirtual.
            switch (values[0]) {
                // The method name length sits right after the class name, at index values[1] + 2,
                // and the name follows it. The descriptor runs to the end of the array. For
                // example, with values[1] = 5 and values[7] = 3, the class name is at 2..6, the
                // name at 8..10, and the descriptor from 11 to the end.
                case 184 : m = caller.findStatic(cc, new String(values,
                        values[1] + 3, (int)values[values[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                                new String(values, values[1]
                                        + values[values[1] + 2] + 3, values.length
                                        - (values[1]
                                        + values[values[1] + 2] + 3)),
                                GridVersusTable.class.getClassLoader())
                ); break;
                // A virtual handle takes the receiver as its first parameter. So a two-parameter
                // call-site type such as (Object, Object)void fits an instance method that has one
                // declared parameter.
                default : m = caller.findVirtual(cc, new String(values,
                        values[1] + 3, (int)values[values[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                                new String(values, values[1]
                                        + values[values[1] + 2] + 3, values.length
                                        - (values[1]
                                        + values[values[1] + 2] + 3)),
                                GridVersusTable.class.getClassLoader())
                );
            }
            // asType adapts the found handle to the exact call-site type, adding casts from Object
            // to the real parameter types that are checked on each call. An impossible conversion
            // throws WrongMethodTypeException, which the catch below handles.
            MethodHandle t = m.asType(type);
            // A ConstantCallSite never changes its target, so the invokeN helpers can cache the
            // site once and reuse it.
            return new ConstantCallSite(t);
        }
        catch (Exception e) {
            pending = e;
            break;
        }
        // Reached only from the catch, so every failure to decode, load or look up ends here.
        throw new BootstrapMethodError();
    }

    /**
     * Resolves on first use and then reuses slot 0. If two threads race, both may bootstrap, but
     * CallSiteLinker.keep stores only the first result and both threads use that one. A
     * LinkageError is stored too, so later calls rethrow the same error without retrying.
     */
    private static void invoke0(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                // The arguments follow bootstrapType after the Lookup: name, call-site type, then
                // encoded text. site() checks the result against the type at position 2.
                linker = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(0, null, thrown);
            }
        }
        // invokeExact needs the static argument and return types to match the site type exactly,
        // here (Object, Object)void. Changing a parameter type without changing twoObjectVoidType
        // would fail at call time.
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            // pass rethrows any Throwable unchanged, checked ones included. The throw keyword only
            // tells the compiler this path ends.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle itself, which every call site shares. It must resolve
     * before any site can be linked, and a failure stored here is rethrown by every invokeN that
     * has not linked yet.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(
                                GridVersusTable.class,
                                "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException thrown) {
                // failure turns the reflective exception into a LinkageError, so slot 1 can keep
                // it like any other linkage failure.
                linker = CallSiteLinker.keep(1, null,
                        CallSiteLinker.failure(thrown));
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(1, null, thrown);
            }
        }
        return (MethodHandle)linker.get();
    }

    /**
     * Must match bootstrapCallSite's parameters and return type exactly, or the findStatic lookup
     * fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class);
    }

    /**
     * Shared by invoke0, 1, 9, 10, 18, 19, 25, 26 and 27.
     */
    private static MethodType twoObjectVoidType() {
        return MethodType.methodType(void.class, Object.class, Object.class);
    }

    /**
     * From here on the slot number is the helper index plus one, because slot 1 holds the
     * bootstrap handle.
     */
    private static void invoke1(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(2, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * The (Component) cast in the return statement is part of invokeExact's symbolic type. Without
     * it the type would end in Object and no longer match twoObjectComponentType.
     */
    private static Component invoke2(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectComponentType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(3, null, thrown);
            }
        }
        try {
            return (Component)((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Used by invoke2 to invoke5, whose sites must return Component.
     */
    private static MethodType twoObjectComponentType() {
        return MethodType.methodType(Component.class,
                Object.class, Object.class);
    }

    /**
     * Second button call of the grid frame, slot 4.
     */
    private static Component invoke3(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectComponentType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(4, null, thrown);
            }
        }
        try {
            return (Component)((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Third button call, slot 5.
     */
    private static Component invoke4(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectComponentType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(5, null, thrown);
            }
        }
        try {
            return (Component)((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Fourth button call, slot 6.
     */
    private static Component invoke5(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(6,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectComponentType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(6, null, thrown);
            }
        }
        try {
            return (Component)((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * One-argument site in slot 7, called after the four buttons.
     */
    private static void invoke6(Object a)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(7,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", oneObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(7, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Shared by invoke6, 8, 15, 17, 22 and 24.
     */
    private static MethodType oneObjectVoidType() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * b and c must stay primitive int. Boxing them to Integer would change the symbolic type and
     * break invokeExact against objectIntIntVoidType.
     */
    private static void invoke7(Object a, int b, int c)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(8,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", objectIntIntVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(8, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b, c);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Shared by invoke7, 16 and 23, one per frame builder.
     */
    private static MethodType objectIntIntVoidType() {
        return MethodType.methodType(void.class, Object.class,
                int.class, int.class);
    }

    /**
     * Slot 9, the last call before createGridFrame returns its frame.
     */
    private static void invoke8(Object a)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(9,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", oneObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(9, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * First call of createTableFrame, slot 10, which receives the font.
     */
    private static void invoke9(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(10,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(10, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Receives the DataSet, slot 11.
     */
    private static void invoke10(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(11,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(11, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Three-object site in slot 12. The frame, button and string travel as Object, and the bound
     * handle's asType casts them back.
     */
    private static void invoke11(Object a, Object b, Object c)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(12,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", threeObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(12, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b, c);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Shared by invoke11 to 14, 20 and 21.
     */
    private static MethodType threeObjectVoidType() {
        return MethodType.methodType(void.class, Object.class,
                Object.class, Object.class);
    }

    /**
     * Second button-and-string call of the table frame, slot 13.
     */
    private static void invoke12(Object a, Object b, Object c)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(13);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(13,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", threeObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(13, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b, c);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Third, slot 14.
     */
    private static void invoke13(Object a, Object b, Object c)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(14);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(14,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", threeObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(14, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b, c);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Fourth, slot 15.
     */
    private static void invoke14(Object a, Object b, Object c)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(15);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(15,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", threeObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(15, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b, c);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 16, the table frame's first one-argument call.
     */
    private static void invoke15(Object a)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(16);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(16,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", oneObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(16, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 17, which receives 200 and 10.
     */
    private static void invoke16(Object a, int b, int c)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(17);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(17,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", objectIntIntVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(17, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b, c);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 18, the last call before createTableFrame returns.
     */
    private static void invoke17(Object a)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(18);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(18,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", oneObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(18, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Font call for the wide table frame, slot 19.
     */
    private static void invoke18(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(19);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(19,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(19, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * DataSet call for the wide table frame, slot 20.
     */
    private static void invoke19(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(20);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(20,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(20, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * First button-and-string call of the wide frame, slot 21.
     */
    private static void invoke20(Object a, Object b, Object c)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(21);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(21,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", threeObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(21, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b, c);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Second and last, slot 22.
     */
    private static void invoke21(Object a, Object b, Object c)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(22);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(22,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", threeObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(22, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b, c);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 23, a one-argument call.
     */
    private static void invoke22(Object a)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(23);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(23,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", oneObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(23, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 24, which receives 400 and 10.
     */
    private static void invoke23(Object a, int b, int c)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(24);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(24,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", objectIntIntVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(24, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b, c);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 25, the last call before createWideTableFrame returns.
     */
    private static void invoke24(Object a)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(25);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(25,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", oneObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(25, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slots 26 to 28 serve main, one for each frame, and all three receive the same closer object.
     */
    private static void invoke25(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(26);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(26,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(26, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static void invoke26(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(27);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(27,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(27, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static void invoke27(Object a, Object b)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(28);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(28,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "", twoObjectVoidType(),
                                ""), null);
            }
            catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(28, null, thrown);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds one resolution outcome for a slot: a resolved value, or the LinkageError that
     * prevented it. keep is the only place that stores one, so each slot changes from null to a
     * record at most once.
     */
    private static final class CallSiteLinker
    {
        /**
         * Sized 29 for slots 0 to 28: slot 1 for the bootstrap handle, and the other 28 for
         * invoke0 to invoke27.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;

        static
        {
            cells = new AtomicReferenceArray<CallSiteLinker>(29);
        }

        CallSiteLinker(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so the first writer wins. A later success
         * cannot replace a stored failure, or the other way round. The record returned is whatever
         * the slot holds, which may be another thread's.
         */
        static CallSiteLinker keep(int slot, Object value, LinkageError error)
        {
            cells.compareAndSet(slot, null,
                    new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the same stored error object on every call, so every caller sees the first
         * failure.
         */
        Object get()
        {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * arguments[2] must be the expected MethodType. The returned site is accepted only if its
         * target's type equals it.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                // ClassCastException and WrongMethodTypeException are not Errors, so the catch
                // below wraps them in BootstrapMethodError.
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                CallSite typedCallSite = (CallSite)callSite;
                if (!typedCallSite.getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return typedCallSite;
            }
            catch (Error error)
            {
                // Errors pass through unwrapped, so a BootstrapMethodError from bootstrapCallSite
                // arrives as it was thrown. Being a LinkageError, it is then stored by the calling
                // invokeN.
                throw error;
            }
            catch (Throwable cause)
            {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Rejects a bootstrap handle with fewer than two parameters or without Lookup first.
         * Otherwise it runs the handle and converts the result to the class in arguments[2]; for
         * int.class, an Integer result is unboxed.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable cause)
            {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Reuses a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error, and falls back to
         * IncompatibleClassChangeError for the rest.
         */
        static LinkageError failure(ReflectiveOperationException exception)
        {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError)exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            // The new error's cause is the exception's own cause when present, and the exception
            // itself otherwise.
            error.initCause(exception.getCause() == null
                    ? exception : exception.getCause());
            return error;
        }

        /**
         * The unchecked cast to T is erased, so any Throwable is thrown without being declared.
         * The RuntimeException return type lets callers write throw pass(x), although the method
         * never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T
        {
            throw (T)cause;
        }
    }
}

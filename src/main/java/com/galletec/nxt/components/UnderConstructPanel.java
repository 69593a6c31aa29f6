/*
 * Paints a white panel covered in rows of one repeated red label, with each row shifted left by a
 * random amount that is remembered per row so repaints keep the same pattern. Each graphics,
 * boxing, random and reporting step goes through a private static wrapper. On first use, the
 * wrapper links a CallSite through resolveBootstrap, stores it in a CallSiteLinker cell under its
 * own index, and then calls its target with invokeExact. resolveBootstrap decodes a spec string
 * with a keystream keyed on the call-site name, then binds the static or virtual method it names.
 * Cells are static and shared by every panel, and a linkage failure is cached as well, so every
 * later call through that wrapper throws the same error.
 */
package com.galletec.nxt.components;

import gnu.trove.map.TMap;
import gnu.trove.map.hash.THashMap;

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
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JPanel;

public class UnderConstructPanel extends JPanel
{
    /**
     * Set once in the constructor and never changed, so each paint draws and measures the same
     * text.
     */
    private String label;
    /**
     * Maps a row's y-coordinate to its left shift in pixels, from 0 to 300. Entries are added
     * lazily during painting and never removed, so a row keeps its shift across repaints as long
     * as the row step (the font height) stays the same.
     */
    private TMap<Integer, Integer> offsets;

    public UnderConstructPanel()
    {
        label = ImagePanel$MenuButton.decryptString("");
        offsets = new THashMap<>();

        // super.paintComponent fills with this colour before any text is drawn.
        setBackground(Color.WHITE);
    }

    @Override
    public void paintComponent(Graphics g)
    {
        // Clears the panel to the background first, so text from an earlier paint at other offsets
        // does not remain.
        super.paintComponent(g);

        // The Graphics2D cast is needed because rendering hints are only available on Graphics2D.
        Graphics2D g2d = (Graphics2D) toGraphics(g);
        setRenderingHint(g2d, RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        setColor(g2d, Color.RED);
        try
        {
            // Java rejects a catch of a checked exception that the try body cannot throw. The
            // wrappers below declare no checked exceptions, so these never-taken branches are what
            // keep the multi-catch for IOException and FontFormatException legal.
            if (false)
            {
                throw (IOException) null;
            }
            if (false)
            {
                throw (FontFormatException) null;
            }
            // The 15f size is boxed to Float because the linked font call takes only Object
            // arguments.
            Font font = newFont(ImagePanel$MenuButton.decryptString(""), boxFloat(15f));
            setFont(g2d, font);
            FontMetrics f = fontMetricsOf(g2d);

            // The label width is truncated to whole pixels and becomes the horizontal step between
            // copies, so a measured width of 87.6 gives a step of 87.
            int labelWidth = (int) widthOf(stringBoundsOf(f, label, g2d));

            // Rows start at y = 0 and step by the font height while they are above the panel's
            // bottom edge. For example, a height of 100 with a step of 20 gives rows 0, 20, 40, 60
            // and 80.
            for (int row = 0; row < getHeight(); row += fontHeight(font))
            {
                int currentOffset;
                // A row seen before reuses its stored shift, which keeps repaints stable instead
                // of the text jumping on every paint.
                if (offsets.containsKey(boxKeyForCheck(row)))
                {
                    currentOffset = unboxInt(offsets.get(boxKeyForGet(row)));
                }
                else
                {
                    // Each new row gets a shift drawn from 0 to 300 inclusive, and the shift is
                    // stored before use so the next paint finds it.
                    currentOffset = randInt(0, 300);
                    offsets.put(boxKeyForPut(row), boxValueForPut(currentOffset));
                }

                // Starting left of the edge makes copies partly off-screen, which shows the row's
                // shift. With shift 120, step 87 and width 200, copies are drawn at x = -120, -33,
                // 54 and 141, and the loop stops at 228.
                int currentX = 0 - currentOffset;
                while (currentX < getWidth())
                {
                    drawLabel(g2d, label, currentX, row);
                    currentX += labelWidth;
                }
            }
        }
        catch (IOException | FontFormatException ex)
        {
            // A font failure is passed to the reporting wrapper, and nothing is drawn for that
            // paint after the failure point.
            reportError(ex);
        }
    }

    /**
     * Returns a value from min to max inclusive, using a new Random on each call.
     */
    public static int randInt(int min, int max)
    {
        // The bound is the count of values in the range, max - min + 1, so randInt(0, 300) passes
        // 301 and then adds min to shift the result.
        int num = nextInt(new Random(), max - min + 1) + min;
        return num;
    }

    // Decodes the call site spec (kind, owner length, owner, name length, name, descriptor)
    // with a keystream derived from the name, then binds the resolved method.
    private static Object resolveBootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String spec)
    {
    {try
    {
        // The decoded spec's first char is the call kind, and mask holds the current keystream
        // value applied to each char.
        int kind = 0, mask = 0;
        int stateB = 0, stateA = 0, stateC = 0, stateD = 0, round, word;
        int[] key = new int[4];
        {
            // The key packs the first eight chars of the name two per int, with the odd-indexed
            // char in the high half. A name shorter than eight chars fails here and ends in the
            // BootstrapMethodError below.
            char[] nameChars = name.toCharArray();
            round = nameChars[1] << 16 | nameChars[0];
            word = nameChars[3] << 16 | nameChars[2];
            key[0] = round;
            key[1] = word;
            round = nameChars[5] << 16 | nameChars[4];
            word = nameChars[7] << 16 | nameChars[6];
            key[2] = round;
            key[3] = word;
        }
        char[] chars = spec.toCharArray();
        // Every char of the spec is XORed with one keystream value, and the four states advance
        // only at the start of each block of eight chars.
        for (int index = 0; index < chars.length; ++index)
        {
            if ((index % 8) == 0)
            {
                // Runs rounds 0 through 0x2F inclusive, which is 48 rounds, cycling through the
                // four key words.
                for (round = 0, word = 0x2F; round <= word; ++round)
                {
                    stateB += (stateA + ((stateA << 6) ^ (stateA >> 8)) + (key[round % 4] + round));
                    stateA += (stateB + ((stateB << 6) ^ (stateB >> 8)) + (key[round % 4] + round));
                    stateD += (stateC + ((stateC << 6) ^ (stateC >> 8)) + (key[round % 4] + round));
                    stateC += (stateD + ((stateD << 6) ^ (stateD >> 8)) + (key[round % 4] + round));
                }
            }
            // Positions 0 and 4 take stateA's upper half, positions 2 and 6 take stateC's upper
            // half, and the others take stateB or stateD. The XOR back into a char keeps only the
            // low 16 bits of the mask.
            switch (index % 8)
            {
                case 0: mask = stateA >> 16;
                    break;
                case 1: mask = stateB;
                    break;
                case 2: mask = stateC >> 16;
                    break;
                case 3: mask = stateD;
                    break;
                case 4: mask = stateA >> 16;
                    break;
                case 5: mask = stateB;
                    break;
                case 6: mask = stateC >> 16;
                    break;
                case 7: mask = stateD;
                    break;
                default: break;
            }
            chars[index] ^= mask;
        }
        // Decoded layout: chars[0] is the kind, chars[1] is the owner length L, and the owner name
        // follows from index 2. chars[L+2] is the method-name length N, the name starts at L+3,
        // and the descriptor runs from L+N+3 to the end. For example, with L=5 and N=3, the owner
        // is at 2..6, the name length is at 7, the name is at 8..10 and the descriptor starts at
        // 11.
        Class owner = Class.forName(new String(chars, 2, chars[1]));
        round = chars[0];
        // Only kind 0xB8 selects a static lookup; any other value falls through to findVirtual.
        switch (round)
        {
            case 0xB8: kind = -1; break;
        }
        MethodHandle handle = (kind == -1) ? /* static */ lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), UnderConstructPanel.class.getClassLoader())) : /* virtual or interface */ lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), UnderConstructPanel.class.getClassLoader()));
        // asType adapts the found handle to the Object-typed call-site type, so the wrappers'
        // invokeExact matches. A ConstantCallSite never relinks.
        return new ConstantCallSite(handle.asType(type));
    }
    catch (Exception e)
    {
        // resolution failed; reported below
    }
}
// Reached after any exception in decoding, class loading or method lookup, and the thrown error
// carries no cause.
throw new BootstrapMethodError();
}

private static Graphics toGraphics(Object a0)
{
    // Cell 0 is empty until the first call. Linking happens then, and either the CallSite or the
    // LinkageError is stored, so a failure is not retried on later calls.
    CallSiteLinker cl = CallSiteLinker.cells.get(0);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(0, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToGraphicsType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(0, null, le);
        }
    }
    try
    {
        // invokeExact needs the exact type: an Object argument and a Graphics result, matching
        // objectToGraphicsType. linkCallSite has already checked this against the target.
        return (Graphics)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0);
    }
    catch (Throwable e)
    {
        // rethrow lets checked throwables from the target escape unwrapped, even though this
        // method declares none.
        throw CallSiteLinker.rethrow(e);
    }
}
/**
 * Every wrapper links through this one handle, kept in cell 1. A reflective lookup failure is
 * converted to the matching LinkageError and cached like any other failure.
 */
private static MethodHandle bootstrapHandle()
{
    CallSiteLinker cl = CallSiteLinker.cells.get(1);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(1, MethodHandles.lookup().findStatic(UnderConstructPanel.class, "", bootstrapType()), null);
        }
        catch (ReflectiveOperationException e)
        {
            cl = CallSiteLinker.keepCell(1, null, CallSiteLinker.linkageErrorOf(e));
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(1, null, le);
        }
    }
    return (MethodHandle) cl.getOrThrow();
}
/**
 * Matches resolveBootstrap's signature: (Lookup, String, MethodType, String) returning Object.
 */
private static MethodType bootstrapType()
{
    Class<?> ptypes[] = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
    return MethodType.methodType(Object.class, ptypes);
}
private static MethodType objectToGraphicsType()
{
    Class<?> ptypes[] = { Object.class };
    return MethodType.methodType(Graphics.class, ptypes);
}
/**
 * Follows the same link-once pattern as toGraphics, using cell 2 and three Object arguments with
 * no result.
 */
private static void setRenderingHint(Object a0, Object a1, Object a2)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(2);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(2, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsVoidType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(2, null, le);
        }
    }
    try
    {
        ((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0, a1, a2);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static MethodType threeObjectsVoidType()
{
    Class<?> ptypes[] = { Object.class, Object.class, Object.class };
    return MethodType.methodType(void.class, ptypes);
}
/**
 * Uses cell 3. It shares twoObjectsVoidType with setFont but keeps its own cell, so each is linked
 * separately.
 */
private static void setColor(Object a0, Object a1)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(3);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(3, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsVoidType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(3, null, le);
        }
    }
    try
    {
        ((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0, a1);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static MethodType twoObjectsVoidType()
{
    Class<?> ptypes[] = { Object.class, Object.class };
    return MethodType.methodType(void.class, ptypes);
}
/**
 * Uses cell 4. Failures from the font target, including checked ones, reach paintComponent's catch
 * through rethrow.
 */
private static Font newFont(Object a0, Object a1)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(4);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(4, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectsToFontType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(4, null, le);
        }
    }
    try
    {
        return (Font)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0, a1);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static MethodType objectsToFontType()
{
    Class<?> ptypes[] = { Object.class, Object.class };
    return MethodType.methodType(Font.class, ptypes);
}
/**
 * Uses cell 5, taking a primitive float and returning a boxed Float.
 */
private static Float boxFloat(float a0)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(5);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(5, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", floatToFloatType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(5, null, le);
        }
    }
    try
    {
        return (Float)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static MethodType floatToFloatType()
{
    Class<?> ptypes[] = { float.class };
    return MethodType.methodType(Float.class, ptypes);
}
private static void setFont(Object a0, Object a1)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(6);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(6, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsVoidType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(6, null, le);
        }
    }
    try
    {
        ((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0, a1);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
/**
 * Uses cell 7 and returns a primitive double, which paintComponent truncates to int.
 */
private static double widthOf(Object a0)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(7);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(7, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToDoubleType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(7, null, le);
        }
    }
    try
    {
        return (double)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static MethodType objectToDoubleType()
{
    Class<?> ptypes[] = { Object.class };
    return MethodType.methodType(double.class, ptypes);
}
/**
 * Uses cell 8, returning the Rectangle2D whose width gives the label step.
 */
private static Rectangle2D stringBoundsOf(Object a0, Object a1, Object a2)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(8);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(8, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsRectType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(8, null, le);
        }
    }
    try
    {
        return (Rectangle2D)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0, a1, a2);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static MethodType threeObjectsRectType()
{
    Class<?> ptypes[] = { Object.class, Object.class, Object.class };
    return MethodType.methodType(Rectangle2D.class, ptypes);
}
/**
 * Uses cell 9. paintComponent calls it after setFont, so it sees the font that was just set.
 */
private static FontMetrics fontMetricsOf(Object a0)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(9);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(9, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToMetricsType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(9, null, le);
        }
    }
    try
    {
        return (FontMetrics)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static MethodType objectToMetricsType()
{
    Class<?> ptypes[] = { Object.class };
    return MethodType.methodType(FontMetrics.class, ptypes);
}
/**
 * Uses cell 10. Its result is the row step in paintComponent.
 */
private static int fontHeight(Object a0)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(10);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(10, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(10, null, le);
        }
    }
    try
    {
        return (int)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static MethodType objectToIntType()
{
    Class<?> ptypes[] = { Object.class };
    return MethodType.methodType(int.class, ptypes);
}
private static Integer boxKeyForCheck(int a0)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(11);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(11, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(11, null, le);
        }
    }
    try
    {
        return (Integer)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static MethodType intToIntegerType()
{
    Class<?> ptypes[] = { int.class };
    return MethodType.methodType(Integer.class, ptypes);
}
/**
 * Uses cell 12. It has the same type as fontHeight but is linked separately.
 */
private static int unboxInt(Object a0)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(12);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(12, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(12, null, le);
        }
    }
    try
    {
        return (int)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
/**
 * The contains, get and put steps each box the row key through their own cell: 11, 13 and 14.
 */
private static Integer boxKeyForGet(int a0)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(13);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(13, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(13, null, le);
        }
    }
    try
    {
        return (Integer)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static Integer boxKeyForPut(int a0)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(14);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(14, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(14, null, le);
        }
    }
    try
    {
        return (Integer)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static Integer boxValueForPut(int a0)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(15);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(15, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(15, null, le);
        }
    }
    try
    {
        return (Integer)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
/**
 * Uses cell 16, with two Object arguments and two int coordinates.
 */
private static void drawLabel(Object a0, Object a1, int a2, int a3)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(16);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(16, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", drawType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(16, null, le);
        }
    }
    try
    {
        ((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0, a1, a2, a3);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static MethodType drawType()
{
    Class<?> ptypes[] = { Object.class, Object.class, int.class, int.class };
    return MethodType.methodType(void.class, ptypes);
}
/**
 * Uses cell 17, taking the caught exception as an Object.
 */
private static void reportError(Object a0)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(17);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(17, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(17, null, le);
        }
    }
    try
    {
        ((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static MethodType objectToVoidType()
{
    Class<?> ptypes[] = { Object.class };
    return MethodType.methodType(void.class, ptypes);
}
/**
 * Uses cell 18, with paintComponent's Random passed as an Object and the bound passed as an int.
 */
private static int nextInt(Object a0, int a1)
{
    CallSiteLinker cl = CallSiteLinker.cells.get(18);
    if (cl == null)
    {
        try
        {
            cl = CallSiteLinker.keepCell(18, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToIntType(), ""), null);
        }
        catch (LinkageError le)
        {
            cl = CallSiteLinker.keepCell(18, null, le);
        }
    }
    try
    {
        return (int)((CallSite) cl.getOrThrow()).getTarget().invokeExact(a0, a1);
    }
    catch (Throwable e)
    {
        throw CallSiteLinker.rethrow(e);
    }
}
private static MethodType objectIntToIntType()
{
    Class<?> ptypes[] = { Object.class, int.class };
    return MethodType.methodType(int.class, ptypes);
}
// Caches each linked call site (or its linkage error) by call index.
private static final class CallSiteLinker
{
    /**
     * Exactly one of value and le is non-null when built by the wrappers.
     */
    CallSiteLinker(Object value, LinkageError le) {
        this.value = value;
        error = le;
    }

    /**
     * Holds 19 cells for indices 0 to 18, one per wrapper, so a new wrapper needs a new index and
     * a larger array.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells =
                                                      new AtomicReferenceArray<CallSiteLinker>(19);
    final Object value;
    final LinkageError error;

    /**
     * compareAndSet installs a cell only if the slot is still empty. When two threads race, both
     * return the winner's cell, so every caller sees one result.
     */
    static CallSiteLinker keepCell(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
        return cells.get(cell);
    }

    /**
     * A cached failure is rethrown each time, which makes a broken call site fail the same way on
     * every use.
     */
    Object getOrThrow() {
        if (error != null)
        {
            throw error;
        }
        return value;
    }

    /**
     * args are (lookup, name, type, spec), so args[2] is the expected MethodType. A result that is
     * not a CallSite, or whose target type differs, is wrapped in BootstrapMethodError. Errors are
     * passed on unchanged.
     */
    static Object linkCallSite(MethodHandle bootstrapMethod, Object... args) {
        Object callSite;
        try {
            callSite = bootstrapMethod.invokeWithArguments(args);
            if (!(callSite instanceof CallSite))
            {
                throw new ClassCastException();
            }
            if (!((CallSite)callSite).getTarget().type().equals(args[2]))
            {
                throw new WrongMethodTypeException();
            }
        } catch (Error err) {
            throw err;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
        return callSite;

    }

    /**
     * Rejects a bootstrap whose first parameter is not a Lookup or that has fewer than two
     * parameters. It then casts the result to the class in args[2] through an identity handle.
     */
    static Object linkConstant(MethodHandle bootstrapMethod, Object... args) {
        Object callSite;
        try {
            if (bootstrapMethod.type().parameterCount() < 2 ||
                bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            callSite = bootstrapMethod.invokeWithArguments(args);
            callSite = MethodHandles.identity((Class<?>)args[2]).invoke(callSite);
        } catch (Error err) {
            throw err;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
        return callSite;

    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise the exception maps to
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError
     * as the default, and the cause is set to the original cause or the exception itself.
     */
    static LinkageError linkageErrorOf(ReflectiveOperationException re)  {
        if (re.getCause() instanceof LinkageError) {
            return (LinkageError)re.getCause();
        }
        LinkageError ret = new IncompatibleClassChangeError(re.getMessage());
        if (re instanceof IllegalAccessException) {
            ret = new IllegalAccessError(re.getMessage());
        }
        if (re instanceof NoSuchMethodException) {
            ret = new NoSuchMethodError(re.getMessage());
        }
        if (re instanceof NoSuchFieldException) {
            ret = new NoSuchFieldError(re.getMessage());
        }
        ret.initCause((re.getCause() == null) ? re : re.getCause());
        return ret;
    }
    /**
     * T is inferred as RuntimeException at each call site, so any throwable, checked or not,
     * leaves undeclared. The method never returns, and callers write throw in front of it only so
     * the compiler sees the path end.
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable t)
            throws T {
        throw (T)t;
    }
}
}

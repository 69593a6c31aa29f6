package com.galletec.nxt.ui;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import javax.swing.JPanel;

public class AboutPanel2 extends JPanel {

    // Each helper links its call site once per slot, caches it (or the linkage failure) and then invokes it.
    private static String stringOf(Object p0) {
        CallLinker linked = CallLinker.cells.get(68);
        if (linked == null) { try { linked = CallLinker.keep(68, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeStringFromObject(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(68, null, e); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairA(Object p0, Object p1) {
        CallLinker linked = CallLinker.cells.get(69);
        if (linked == null) { try { linked = CallLinker.keep(69, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeVoidFromObjects(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(69, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static Dimension dimensionOf(Object p0) {
        CallLinker linked = CallLinker.cells.get(70);
        if (linked == null) { try { linked = CallLinker.keep(70, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeDimensionFromObject(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(70, null, e); } }
        try { return (Dimension) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairB(Object p0, Object p1) {
        CallLinker linked = CallLinker.cells.get(71);
        if (linked == null) { try { linked = CallLinker.keep(71, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeVoidFromObjects(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(71, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairC(Object p0, Object p1) {
        CallLinker linked = CallLinker.cells.get(72);
        if (linked == null) { try { linked = CallLinker.keep(72, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeVoidFromObjects(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(72, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static Font fontOf(Object p0, Object p1) {
        CallLinker linked = CallLinker.cells.get(73);
        if (linked == null) { try { linked = CallLinker.keep(73, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeFontFromObjects(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(73, null, e); } }
        try { return (Font) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static Float floatOf(float p0) {
        CallLinker linked = CallLinker.cells.get(74);
        if (linked == null) { try { linked = CallLinker.keep(74, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeFloatFromFloat(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(74, null, e); } }
        try { return (Float) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairD(Object p0, Object p1) {
        CallLinker linked = CallLinker.cells.get(75);
        if (linked == null) { try { linked = CallLinker.keep(75, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeVoidFromObjects(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(75, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static String stringOfAlt(Object p0) {
        CallLinker linked = CallLinker.cells.get(76);
        if (linked == null) { try { linked = CallLinker.keep(76, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeStringFromObject(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(76, null, e); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setQuad(Object p0, int p1, int p2, int p3, int p4) {
        CallLinker linked = CallLinker.cells.get(77);
        if (linked == null) { try { linked = CallLinker.keep(77, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeVoidFromObjectAndInts(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(77, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairE(Object p0, Object p1) {
        CallLinker linked = CallLinker.cells.get(78);
        if (linked == null) { try { linked = CallLinker.keep(78, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeVoidFromObjects(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(78, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairF(Object p0, Object p1) {
        CallLinker linked = CallLinker.cells.get(79);
        if (linked == null) { try { linked = CallLinker.keep(79, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeVoidFromObjects(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(79, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static Font fontOfPair(Object p0, Object p1) {
        CallLinker linked = CallLinker.cells.get(80);
        if (linked == null) { try { linked = CallLinker.keep(80, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeFontFromObjects(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(80, null, e); } }
        try { return (Font) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static Float floatOfAlt(float p0) {
        CallLinker linked = CallLinker.cells.get(81);
        if (linked == null) { try { linked = CallLinker.keep(81, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeFloatFromFloat(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(81, null, e); } }
        try { return (Float) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static void setPairG(Object p0, Object p1) {
        CallLinker linked = CallLinker.cells.get(82);
        if (linked == null) { try { linked = CallLinker.keep(82, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeVoidFromObjects(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(82, null, e); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

    private static String stringOfBoth(Object p0) {
        CallLinker linked = CallLinker.cells.get(83);
        if (linked == null) { try { linked = CallLinker.keep(83, CallLinker.site(siteHandle(), MethodHandles.lookup(), "", typeStringFromObject(), ""), null); } catch (LinkageError e) { linked = CallLinker.keep(83, null, e); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable error) { throw CallLinker.pass(error); }
    }

}

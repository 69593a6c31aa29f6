/*
 * A canvas that paints through an off-screen image. paint lets the superclass draw into an
 * off-screen graphics context, then passes the finished image and the real graphics to a linked
 * helper. The buffer is built on resize when the panel outgrows it, and releaseBuffer drops it.
 * Each helper that touches images, graphics or sizes is a static stub. On first use it links a
 * method handle through bootstrapCallSite and caches the result, or the linkage error, in its own
 * slot of LinkCell.cells, so later calls reuse it.
 */
package app.display;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentEvent;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

public class DoubleBufferPanel extends BaseCanvas {

    /**
     * Replaced as a whole each time createBuffer succeeds; never resized in place.
     */
    private Image offscreenImage;
    /**
     * Null until the first buffer is built and again after releaseBuffer; paint treats null as
     * "draw nothing".
     */
    private Graphics offscreenGraphics;
    /**
     * Starts at 0x0, so any positive panel size exceeds it and the first resize builds a buffer;
     * releaseBuffer sets it to null, which componentResized also treats as needing a rebuild.
     */
    private Dimension bufferSize = new Dimension(0, 0);

    @Override
    public void update(Graphics g) {
        // Calling only paint keeps every repaint on the buffer path rather than the inherited
        // update behaviour.
        paint(g);
    }

    @Override
    public void paint(Graphics g) {
        // Without a buffer there is nothing to render into, so the frame is skipped rather than
        // drawn straight to g.
        if (offscreenGraphics == null) {
            return;
        }
        // The superclass draws into the off-screen context, not g; the image then goes with g to
        // the slot-0 helper at origin (0,0) with a null last argument.
        super.paint(offscreenGraphics);
        drawOffscreen(g, offscreenImage, 0, 0, null);
    }

    private void createBuffer() {
        // The size is stored before it is checked, so a zero or negative reading is still recorded
        // and used by the next componentResized comparison.
        bufferSize = readBufferSize(this);
        // A buffer with no area can't be created; returning here leaves any existing image and
        // graphics in place.
        if (bufferSize.width <= 0 || bufferSize.height <= 0) {
            return;
        }
        // The old image goes through the slot-3 and slot-4 helpers before the field is replaced,
        // and the field is nulled first so no reference to it survives if slot 4 throws.
        if (offscreenImage != null) {
            disposeImage(offscreenImage);
            offscreenImage = null;
            flushImage();
        }
        // Image and graphics are set together here, so offscreenGraphics always belongs to the
        // current offscreenImage.
        offscreenImage = createOffscreenImage(bufferSize.width, bufferSize.height);
        offscreenGraphics = getGraphics(offscreenImage);
    }

    /**
     * Passes the current image to the slot-7 helper, then clears all three fields; paint draws
     * nothing until a later resize rebuilds the buffer.
     */
    public void releaseBuffer() {
        if (offscreenImage != null) {
            disposeGraphics(offscreenImage);
        }
        offscreenGraphics = null;
        bufferSize = null;
        offscreenImage = null;
        flushBuffers();
    }

    @Override
    public void componentResized(ComponentEvent e) {
        super.componentResized(e);
        Dimension newSize = readPanelSize(this);
        // Rebuilds only when the panel grows in either dimension or after release; shrinking keeps
        // the larger buffer. With an 800x600 buffer, a resize to 640x480 keeps it, while 900x480
        // rebuilds because 900 > 800.
        if (bufferSize == null || newSize.width > bufferSize.width || newSize.height > bufferSize.height) {
            createBuffer();
        }
        // createBuffer may have declined to build anything, for example for a zero-sized panel.
        if (offscreenGraphics == null) {
            return;
        }
        // w and h are the image's real dimensions, read through the slot-10 and slot-11 helpers,
        // and may exceed the panel after a shrink.
        int w = imageWidth(offscreenImage, null);
        int h = imageHeight(offscreenImage, null);
        setColor(offscreenGraphics, Color.white);
        // The two strips cover the part of the image outside the panel. With an 800x600 image and
        // a 640x480 panel, the right strip starts at x=640 and is 160 by 600, and the bottom strip
        // starts at y=480 and is 640 by 120. When sizes match, both widths are zero.
        fillRightStrip(offscreenGraphics, newSize.width, 0, w - newSize.width, h);
        fillBottomStrip(offscreenGraphics, 0, newSize.height, newSize.width, h - newSize.height);
    }

/**
 * Holds one linked value or the error from linking it. cells has one slot per stub, and keep uses
 * compareAndSet, so the first result stored wins even when two threads link at once; both then use
 * the stored cell. get rethrows a cached error, so a failed link fails the same way each time
 * instead of retrying. pass rethrows any throwable unchecked so stubs can propagate the target's
 * exceptions as they are.
 */
private static final class LinkCell { static final java.util.concurrent.atomic.AtomicReferenceArray<LinkCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(15); final Object value; final LinkageError error; LinkCell(Object value, LinkageError error) { this.value = value; this.error = error; } static LinkCell keep(int i, Object value, LinkageError error) { cells.compareAndSet(i, null, new LinkCell(value, error)); return cells.get(i); } Object get() { if (error != null) throw error; return value; } static Object site(MethodHandle bootstrap, Object... a) {
    // The result must be a CallSite whose target type equals a[2], the MethodType the stub passed.
    // Errors pass through unchanged and other throwables become BootstrapMethodError, a
    // LinkageError the stubs catch and cache.
    try {
        Object site = bootstrap.invokeWithArguments(a);
        if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
        return site;
    } catch (Error e) {
        throw e;
    } catch (Throwable t) {
        throw new BootstrapMethodError(t);
    }
} static Object constant(MethodHandle bootstrap, Object... a) {
    try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
            throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) a[2]).invoke(bootstrap.invokeWithArguments(a));
    } catch (Error e) {
        throw e;
    } catch (Throwable t) {
        throw new BootstrapMethodError(t);
    }
} static LinkageError failure(ReflectiveOperationException e) {
    // A cause that is already a LinkageError is returned directly. Otherwise the later checks
    // override the default, so NoSuchFieldException becomes NoSuchFieldError, while an unlisted
    // type such as ClassNotFoundException stays IncompatibleClassChangeError.
    if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
    LinkageError result = new IncompatibleClassChangeError(e.getMessage());
    if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
    if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
    if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
    // Keeps the underlying cause when there is one, else the reflective exception itself.
    result.initCause(e.getCause() == null ? e : e.getCause());
    return result;
} @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; } }
// Decodes the payload with a key taken from the call-site name and resolves the target method.
private static Object bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup _lookup, String _name, java.lang.invoke.MethodType _type, String _payload) {
    int _i;
    int _k0; int _k1; int _k2; int _k3;
    int[] _k = new int[4];
    char[] _s;
    MethodHandle _selected = null;
    boolean _done = false;
    Exception _cause = null;
    // _done is set true at the top and never reset, so the body runs once; a caught exception is
    // only recorded in _cause.
    while (!_done) {
        try {
            _done = true;
            _k0 = 0; _k1 = 0; _k2 = 0; _k3 = 0;
            _s = _name.toCharArray();
            // Each key word packs two name characters, the odd one in the high half; for
            // characters 0x41 then 0x42, _k[0] = 0x00420041. The name therefore needs at least
            // eight characters.
            _k[0] = _s[1] << 16 | _s[0];
            _k[1] = _s[3] << 16 | _s[2];
            _k[2] = _s[5] << 16 | _s[4];
            _k[3] = _s[7] << 16 | _s[6];
            _s = _payload.toCharArray();
            _i = _s.length;
            for (int _j = 0; _j < _i; _j++) {
                // At the start of every 8-character block the state _k0.._k3 is stirred by 48
                // rounds that mix in the key words. The state carries over between blocks, so each
                // block gets fresh bits; int overflow simply wraps.
                if (_j % 8 == 0) {
                    for (int _c1 = 0; _c1 <= 47; _c1++) {
                        _k1 += _k0 + (_k0 << 6 ^ _k0 >> 8) + (_k[_c1 % 4] + _c1);
                        _k0 += _k1 + (_k1 << 6 ^ _k1 >> 8) + (_k[_c1 % 4] + _c1);
                        _k3 += _k2 + (_k2 << 6 ^ _k2 >> 8) + (_k[_c1 % 4] + _c1);
                        _k2 += _k3 + (_k3 << 6 ^ _k3 >> 8) + (_k[_c1 % 4] + _c1);
                    }
                }
                // Even positions XOR with the high half of _k0 or _k2, and odd positions with the
                // low 16 bits of _k1 or _k3, which the char cast keeps. The same pattern repeats
                // for positions 4 to 7.
                switch(_j % 8) {
                    case 0: _s[_j] = (char)(_s[_j] ^ (_k0 >> 16)); break;
                    case 1: _s[_j] = (char)(_s[_j] ^ _k1); break;
                    case 2: _s[_j] = (char)(_s[_j] ^ (_k2 >> 16)); break;
                    case 3: _s[_j] = (char)(_s[_j] ^ _k3); break;
                    case 4: _s[_j] = (char)(_s[_j] ^ (_k0 >> 16)); break;
                    case 5: _s[_j] = (char)(_s[_j] ^ _k1); break;
                    case 6: _s[_j] = (char)(_s[_j] ^ (_k2 >> 16)); break;
                    case 7: _s[_j] = (char)(_s[_j] ^ _k3); break;
                }
            }
            // Decoded layout: _s[0] is a kind code, _s[1] the owner-name length L, then the name,
            // then at L+2 the member-name length M, then the member name, then the descriptor.
            // With L=5 and M=3, the owner is chars 2..6, M sits at 7, the member is chars 8..10
            // and the descriptor starts at 11.
            Class<?> _owner = Class.forName(new String(_s, 2, _s[1]));
            // Code 184 selects a static lookup and any other value a virtual one. The descriptor
            // is resolved against this class's loader.
            switch (_s[0]) {
                case 184: _selected = _lookup.findStatic(_owner, new String(_s, _s[1] + 3, _s[_s[1] + 2]), MethodType.fromMethodDescriptorString(new String(_s, _s[1] + _s[_s[1] + 2] + 3, _s.length - (_s[1] + _s[_s[1] + 2] + 3)), DoubleBufferPanel.class.getClassLoader())); break;
                default: _selected = _lookup.findVirtual(_owner, new String(_s, _s[1] + 3, _s[_s[1] + 2]), MethodType.fromMethodDescriptorString(new String(_s, _s[1] + _s[_s[1] + 2] + 3, _s.length - (_s[1] + _s[_s[1] + 2] + 3)), DoubleBufferPanel.class.getClassLoader()));
            }
            // Adapting to the stub's type makes the target type equal _type, which LinkCell.site
            // checks and invokeExact relies on.
            _selected = _selected.asType(_type);
        } catch (Exception _ex) {
            _cause = _ex;
        }
    }
    // Any decoding or lookup exception ends as a causeless BootstrapMethodError, which the stub
    // caches as a permanent failure.
    if (_cause != null) throw new BootstrapMethodError();
    // A constant site fixes the target, so caching the site is enough.
    return new ConstantCallSite(_selected);
}
private static boolean drawOffscreen(java.lang.Object _p0, java.lang.Object _p1, int _p2, int _p3, java.lang.Object _p4) {
    // Slot 0. Each stub follows this shape: read the slot, link on first use, cache the site or
    // error, then invoke. The boolean cast is needed because invokeExact takes its expected type
    // from the call expression, which must match drawOffscreenType exactly.
    LinkCell _link = LinkCell.cells.get(0);
    if (_link == null) {
        try {
            _link = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", drawOffscreenType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(0, null, _e);
        }
    }
    try {
        return (boolean) ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact(_p0, _p1, _p2, _p3, _p4);
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
/**
 * Slot 1 caches the bootstrap handle itself, not a call site; reflective failures are mapped by
 * LinkCell.failure before caching.
 */
private static MethodHandle bootstrapHandle() {
    LinkCell _link = LinkCell.cells.get(1);
    if (_link == null) {
        try {
            _link = LinkCell.keep(1, MethodHandles.lookup().findStatic(DoubleBufferPanel.class, "", bootstrapType()), null);
        }
        catch (ReflectiveOperationException _e) {
            _link = LinkCell.keep(1, null, LinkCell.failure(_e));
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(1, null, _e);
        }
    }
    return (MethodHandle) _link.get();
}
/**
 * Matches bootstrapCallSite's parameter list and Object return.
 */
private static MethodType bootstrapType() {
    Class<?>[] p = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
    return MethodType.methodType(Object.class, p);
}
/**
 * Must equal the parameters and return of drawOffscreen, or site() rejects the linked target.
 */
private static MethodType drawOffscreenType() {
    Class<?>[] p = new Class<?>[] { java.lang.Object.class, java.lang.Object.class, int.class, int.class, java.lang.Object.class };
    return MethodType.methodType(boolean.class, p);
}
/**
 * Slot 2.
 */
private static java.awt.Dimension readBufferSize(java.lang.Object _p0) {
    LinkCell _link = LinkCell.cells.get(2);
    if (_link == null) {
        try {
            _link = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(2, null, _e);
        }
    }
    try {
        // The Dimension cast supplies the return type that sizeType declares.
        return (java.awt.Dimension) ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact(_p0);
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
/**
 * Shared by slots 2 and 9.
 */
private static MethodType sizeType() {
    Class<?>[] p = new Class<?>[] { java.lang.Object.class };
    return MethodType.methodType(java.awt.Dimension.class, p);
}
/**
 * Slot 3; a void target is invoked as a bare statement with no cast.
 */
private static void disposeImage(java.lang.Object _p0) {
    LinkCell _link = LinkCell.cells.get(3);
    if (_link == null) {
        try {
            _link = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(3, null, _e);
        }
    }
    try {
        ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact(_p0);
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
/**
 * Shared by slots 3 and 7.
 */
private static MethodType voidObjectType() {
    Class<?>[] p = new Class<?>[] { java.lang.Object.class };
    return MethodType.methodType(void.class, p);
}
/**
 * Slot 4, with no arguments.
 */
private static void flushImage() {
    LinkCell _link = LinkCell.cells.get(4);
    if (_link == null) {
        try {
            _link = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(4, null, _e);
        }
    }
    try {
        ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact();
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
/**
 * Shared by slots 4 and 8.
 */
private static MethodType voidType() {
    Class<?>[] p = new Class<?>[] {  };
    return MethodType.methodType(void.class, p);
}
/**
 * Slot 5.
 */
private static java.awt.Image createOffscreenImage(int _p0, int _p1) {
    LinkCell _link = LinkCell.cells.get(5);
    if (_link == null) {
        try {
            _link = LinkCell.keep(5, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", createImageType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(5, null, _e);
        }
    }
    try {
        return (java.awt.Image) ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact(_p0, _p1);
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
private static MethodType createImageType() {
    Class<?>[] p = new Class<?>[] { int.class, int.class };
    return MethodType.methodType(java.awt.Image.class, p);
}
/**
 * Slot 6.
 */
private static java.awt.Graphics getGraphics(java.lang.Object _p0) {
    LinkCell _link = LinkCell.cells.get(6);
    if (_link == null) {
        try {
            _link = LinkCell.keep(6, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", graphicsType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(6, null, _e);
        }
    }
    try {
        return (java.awt.Graphics) ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact(_p0);
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
private static MethodType graphicsType() {
    Class<?>[] p = new Class<?>[] { java.lang.Object.class };
    return MethodType.methodType(java.awt.Graphics.class, p);
}
/**
 * Slot 7.
 */
private static void disposeGraphics(java.lang.Object _p0) {
    LinkCell _link = LinkCell.cells.get(7);
    if (_link == null) {
        try {
            _link = LinkCell.keep(7, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(7, null, _e);
        }
    }
    try {
        ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact(_p0);
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
/**
 * Slot 8.
 */
private static void flushBuffers() {
    LinkCell _link = LinkCell.cells.get(8);
    if (_link == null) {
        try {
            _link = LinkCell.keep(8, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(8, null, _e);
        }
    }
    try {
        ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact();
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
/**
 * Slot 9.
 */
private static java.awt.Dimension readPanelSize(java.lang.Object _p0) {
    LinkCell _link = LinkCell.cells.get(9);
    if (_link == null) {
        try {
            _link = LinkCell.keep(9, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(9, null, _e);
        }
    }
    try {
        return (java.awt.Dimension) ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact(_p0);
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
/**
 * Slot 10; the int cast matches intPairType.
 */
private static int imageWidth(java.lang.Object _p0, java.lang.Object _p1) {
    LinkCell _link = LinkCell.cells.get(10);
    if (_link == null) {
        try {
            _link = LinkCell.keep(10, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intPairType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(10, null, _e);
        }
    }
    try {
        return (int) ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact(_p0, _p1);
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
/**
 * Shared by slots 10 and 11.
 */
private static MethodType intPairType() {
    Class<?>[] p = new Class<?>[] { java.lang.Object.class, java.lang.Object.class };
    return MethodType.methodType(int.class, p);
}
/**
 * Slot 11.
 */
private static int imageHeight(java.lang.Object _p0, java.lang.Object _p1) {
    LinkCell _link = LinkCell.cells.get(11);
    if (_link == null) {
        try {
            _link = LinkCell.keep(11, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intPairType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(11, null, _e);
        }
    }
    try {
        return (int) ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact(_p0, _p1);
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
/**
 * Slot 12.
 */
private static void setColor(java.lang.Object _p0, java.lang.Object _p1) {
    LinkCell _link = LinkCell.cells.get(12);
    if (_link == null) {
        try {
            _link = LinkCell.keep(12, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", setColorType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(12, null, _e);
        }
    }
    try {
        ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact(_p0, _p1);
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
private static MethodType setColorType() {
    Class<?>[] p = new Class<?>[] { java.lang.Object.class, java.lang.Object.class };
    return MethodType.methodType(void.class, p);
}
/**
 * Slot 13.
 */
private static void fillRightStrip(java.lang.Object _p0, int _p1, int _p2, int _p3, int _p4) {
    LinkCell _link = LinkCell.cells.get(13);
    if (_link == null) {
        try {
            _link = LinkCell.keep(13, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", fillRectType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(13, null, _e);
        }
    }
    try {
        ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact(_p0, _p1, _p2, _p3, _p4);
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
/**
 * Shared by slots 13 and 14.
 */
private static MethodType fillRectType() {
    Class<?>[] p = new Class<?>[] { java.lang.Object.class, int.class, int.class, int.class, int.class };
    return MethodType.methodType(void.class, p);
}
/**
 * Slot 14, the last index of the 15-slot array.
 */
private static void fillBottomStrip(java.lang.Object _p0, int _p1, int _p2, int _p3, int _p4) {
    LinkCell _link = LinkCell.cells.get(14);
    if (_link == null) {
        try {
            _link = LinkCell.keep(14, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", fillRectType(), ""), null);
        }
        catch (LinkageError _e) {
            _link = LinkCell.keep(14, null, _e);
        }
    }
    try {
        ((java.lang.invoke.CallSite)_link.get()).getTarget().invokeExact(_p0, _p1, _p2, _p3, _p4);
    } catch (Throwable _t) {
        throw LinkCell.pass(_t);
    }
}
}

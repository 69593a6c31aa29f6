/*
 * Draws a compact Swing check box as nested filled squares whose colours follow the enabled and
 * selected state. paintComponent never calls Graphics methods directly: each step goes through a
 * private static helper that, on first use, asks the bootstrap method to decode a packed method
 * reference and wrap it in a ConstantCallSite, then invokes that site's target. The first linked
 * call site, or the LinkageError raised while linking, is kept in that helper's own slot of the
 * shared CallSiteLinker cache, so a failure repeats on every later call. The bootstrap handle
 * itself is cached the same way in slot 1.
 */
package com.galletec.nxt.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JCheckBox;

public class CheckBox extends JCheckBox {

    /**
     * With rollover, opacity, focus and the border turned off, no background fill, focus ring or
     * border is drawn around the box.
     */
    public CheckBox() {
        setRolloverEnabled(false);
        setOpaque(false);
        setFocusable(false);
        setBorder(null);
    }

    @Override
    public void paintComponent(Graphics grphcs) {
        // The argument goes through the slot-0 call site, typed (Object)Graphics, and is then cast
        // to Graphics2D; a Graphics that is not a Graphics2D fails here with ClassCastException.
        Graphics2D g2 = (Graphics2D) asGraphics(grphcs);
        // Antialiasing is set before any fill so that all the rectangles use it.
        setRenderingHint(g2,
                (RenderingHints.KEY_ANTIALIASING),
                (RenderingHints.VALUE_ANTIALIAS_ON));
        // The frame colour depends on the enabled state. The enabled and disabled setters use
        // separate slots, 3 and 4, even though they share the (Object,Object)void type.
        if (isEnabled()) {
            setColor(g2, new Color(255, 0, 40));
        } else {
            setDisabledColor(g2, new Color(174, 175, 167));
        }
        // The outer 18x18 square starts at (0,0). The white 14x14 square at (2,2) covers all of it
        // but a 2-pixel ring, so columns 0-1 and 16-17 keep the frame colour.
        fillOuter(g2, 0, 0, 18, 18);
        // The colour must change before the inner fill, because each fill uses whatever colour was
        // last set on g2.
        setBoxColor(g2, new Color(255, 255, 255));
        fillInner(g2, 2, 2, 14, 14);
        // Only a selected box gets the 8x8 mark at (5,5). This leaves a 3-pixel white margin
        // inside the inner square, in columns 2-4 and 13-15.
        if (isSelected()) {
            setCheckColor(g2, new Color(255, 9, 34));
            fillCheckMark(g2, 5, 5, 8, 8);
        }
        // Disposal comes after every fill, because nothing may be drawn on g2 once it is disposed.
        dispose(g2);
    }

    // Decodes the packed owner/name/descriptor with a key derived from the name and links the target method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // The loop runs once. state is set to 2 at the start of the try, so after a caught
        // exception, continue re-tests the condition, leaves the loop and reaches the
        // BootstrapMethodError at the end.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                // The four words hold the mixing state. They start at zero on every call, so the
                // same name and encoded text always decode to the same chars.
                int word0 = 0;
                int word1 = 0;
                int word2 = 0;
                int word3 = 0;
                // The key packs the first eight chars of name in pairs, with the odd index in the
                // high 16 bits: 'a' at index 0 and 'b' at index 1 give key[0] = 0x00620061. The
                // name needs at least eight chars, and a shorter one throws inside the try.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                // toCharArray returns a new array, so decoding works in place on it and leaves
                // encoded unchanged.
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // At every eighth char, from index 0 on, the words advance by 48 mixing
                    // rounds. The state carries over between blocks, so each block depends on all
                    // earlier ones and decoding must start at the beginning.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // Each round adds a shift-and-xor mix of one word, plus key[round % 4]
                            // + round, to its partner. Words 0 and 1 pair with each other, as do 2
                            // and 3, and int overflow wraps as part of the result.
                            word1 += word0 + (word0 << 6 ^ word0 >> 8) + (key[round % 4] + round);
                            word0 += word1 + (word1 << 6 ^ word1 >> 8) + (key[round % 4] + round);
                            word3 += word2 + (word2 << 6 ^ word2 >> 8) + (key[round % 4] + round);
                            word2 += word3 + (word3 << 6 ^ word3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of each block xor with the high 16 bits of word0, and 2
                    // and 6 with those of word2. Positions 1 and 5 use the low 16 bits of word1,
                    // and 3 and 7 those of word3, since the char cast drops the rest. The default
                    // branch cannot run because index % 8 is always 0 to 7.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (word0 >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (word1 ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (word2 >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (word3 ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (word0 >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (word1 ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (word2 >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (word3 ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // In the decoded text, data[0] is a kind tag and data[1] is the length of the
                // owner class name, which starts at index 2. Next come the member name length, the
                // member name and then the descriptor. With data[1] = 5, the owner is data[2..6],
                // the name length sits at data[7] and the name starts at data[8]. A name length of
                // 3 then starts the descriptor at data[11].
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle resolved;
                // The tag checked here selects a static lookup, and every other value selects a
                // virtual one, where the receiver becomes the handle's first parameter.
                switch (data[0]) {
                    case '\u00b8':
                        // The descriptor is parsed with CheckBox's class loader, so every class it
                        // names must be visible to that loader.
                        resolved = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), CheckBox.class.getClassLoader()));
                        break;
                    default:
                        resolved = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), CheckBox.class.getClassLoader()));
                        break;
                }
                // asType adapts the resolved handle to the call-site type by inserting casts. For
                // example, a virtual Graphics2D method taking a Color fits an (Object,Object)void
                // site, while a handle that cannot be adapted throws here.
                handle = resolved.asType(type);
            } catch (Exception ex) {
                failure = ex;
                continue;
            }
            // A ConstantCallSite never changes its target, which lets callers cache the site and
            // call getTarget() each time.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    private static Graphics asGraphics(Object de) {
        // Slot 0 holds the Graphics conversion site. A null slot means nothing has been stored
        // there yet.
        CallSiteLinker csl = CallSiteLinker.cache.get(0);
        if (csl == null) {
            try {
                // The arguments line up with the bootstrap's lookup, name, type and encoded
                // parameters. A LinkageError is stored instead of a site, so later calls rethrow
                // it rather than retry.
                csl = CallSiteLinker.store(0, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", graphicsCastType(), ""), null);
            } catch (LinkageError err) {
                csl = CallSiteLinker.store(0, null, err);
            }
        }
        try {
            // invokeExact needs the static call types to equal the site type, so the argument
            // stays Object and the Graphics cast sits on the invocation itself.
            return (Graphics) ((CallSite) csl.get()).getTarget().invokeExact(de);
        } catch (Throwable thrwbl) {
            // Any throwable from the target, checked or not, propagates unwrapped.
            throw CallSiteLinker.rethrow(thrwbl);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method. Every other helper calls this method
        // whenever its own slot is empty.
        CallSiteLinker csl = CallSiteLinker.cache.get(1);
        if (csl == null) {
            try {
                csl = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(CheckBox.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are converted into the matching LinkageError so that the
                // slot can hold them like any other link error.
                csl = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(ex));
            } catch (LinkageError err) {
                csl = CallSiteLinker.store(1, null, err);
            }
        }
        // This throws the stored error if lookup failed, and otherwise returns the handle.
        return (MethodHandle) csl.get();
    }

    private static MethodType bootstrapType() {
        // createCallSite's arguments must match these parameters position for position.
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    private static MethodType graphicsCastType() {
        // The parameter is typed Object, so the linked target does the narrowing to Graphics.
        Class<?>[] ptypes = {Object.class};
        return MethodType.methodType(Graphics.class, ptypes);
    }

    /**
     * Slot 2. The key and value pass as Object, matching the all-Object site type.
     */
    private static void setRenderingHint(Object g2, Object a, Object b) {
        CallSiteLinker csl = CallSiteLinker.cache.get(2);
        if (csl == null) {
            try {
                csl = CallSiteLinker.store(2, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", renderingHintType(), ""), null);
            } catch (LinkageError err) {
                csl = CallSiteLinker.store(2, null, err);
            }
        }
        try {
            ((CallSite) csl.get()).getTarget().invokeExact(g2, a, b);
        } catch (Throwable thrwbl) {
            throw CallSiteLinker.rethrow(thrwbl);
        }
    }

    private static MethodType renderingHintType() {
        Class<?>[] ptypes = {Object.class, Object.class, Object.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Slot 3 is used only for the enabled frame colour.
     */
    private static void setColor(Object g2, Object c) {
        CallSiteLinker csl = CallSiteLinker.cache.get(3);
        if (csl == null) {
            try {
                csl = CallSiteLinker.store(3, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", colorType(), ""), null);
            } catch (LinkageError err) {
                csl = CallSiteLinker.store(3, null, err);
            }
        }
        try {
            ((CallSite) csl.get()).getTarget().invokeExact(g2, c);
        } catch (Throwable thrwbl) {
            throw CallSiteLinker.rethrow(thrwbl);
        }
    }

    /**
     * All four colour helpers share this type, and only their slot numbers differ.
     */
    private static MethodType colorType() {
        Class<?>[] ptypes = {Object.class, Object.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Slot 4 is linked and cached independently of setColor.
     */
    private static void setDisabledColor(Object g2, Object c) {
        CallSiteLinker csl = CallSiteLinker.cache.get(4);
        if (csl == null) {
            try {
                csl = CallSiteLinker.store(4, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", colorType(), ""), null);
            } catch (LinkageError err) {
                csl = CallSiteLinker.store(4, null, err);
            }
        }
        try {
            ((CallSite) csl.get()).getTarget().invokeExact(g2, c);
        } catch (Throwable thrwbl) {
            throw CallSiteLinker.rethrow(thrwbl);
        }
    }

    /**
     * Slot 5. The coordinates stay int, so invokeExact needs no boxing.
     */
    private static void fillOuter(Object g2, int x, int y, int width, int height) {
        CallSiteLinker csl = CallSiteLinker.cache.get(5);
        if (csl == null) {
            try {
                csl = CallSiteLinker.store(5, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", rectType(), ""), null);
            } catch (LinkageError err) {
                csl = CallSiteLinker.store(5, null, err);
            }
        }
        try {
            ((CallSite) csl.get()).getTarget().invokeExact(g2, x, y, width, height);
        } catch (Throwable thrwbl) {
            throw CallSiteLinker.rethrow(thrwbl);
        }
    }

    /**
     * The three fill helpers share this type: the receiver as Object, then x, y, width and height.
     */
    private static MethodType rectType() {
        Class<?>[] ptypes = {Object.class, int.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Slot 6, the inner white colour.
     */
    private static void setBoxColor(Object g2, Object c) {
        CallSiteLinker csl = CallSiteLinker.cache.get(6);
        if (csl == null) {
            try {
                csl = CallSiteLinker.store(6, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", colorType(), ""), null);
            } catch (LinkageError err) {
                csl = CallSiteLinker.store(6, null, err);
            }
        }
        try {
            ((CallSite) csl.get()).getTarget().invokeExact(g2, c);
        } catch (Throwable thrwbl) {
            throw CallSiteLinker.rethrow(thrwbl);
        }
    }

    /**
     * Slot 7, the inner square.
     */
    private static void fillInner(Object g2, int x, int y, int width, int height) {
        CallSiteLinker csl = CallSiteLinker.cache.get(7);
        if (csl == null) {
            try {
                csl = CallSiteLinker.store(7, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", rectType(), ""), null);
            } catch (LinkageError err) {
                csl = CallSiteLinker.store(7, null, err);
            }
        }
        try {
            ((CallSite) csl.get()).getTarget().invokeExact(g2, x, y, width, height);
        } catch (Throwable thrwbl) {
            throw CallSiteLinker.rethrow(thrwbl);
        }
    }

    /**
     * Slot 8, the mark colour.
     */
    private static void setCheckColor(Object g2, Object c) {
        CallSiteLinker csl = CallSiteLinker.cache.get(8);
        if (csl == null) {
            try {
                csl = CallSiteLinker.store(8, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", colorType(), ""), null);
            } catch (LinkageError err) {
                csl = CallSiteLinker.store(8, null, err);
            }
        }
        try {
            ((CallSite) csl.get()).getTarget().invokeExact(g2, c);
        } catch (Throwable thrwbl) {
            throw CallSiteLinker.rethrow(thrwbl);
        }
    }

    /**
     * Slot 9, the check mark.
     */
    private static void fillCheckMark(Object g2, int x, int y, int width, int height) {
        CallSiteLinker csl = CallSiteLinker.cache.get(9);
        if (csl == null) {
            try {
                csl = CallSiteLinker.store(9, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", rectType(), ""), null);
            } catch (LinkageError err) {
                csl = CallSiteLinker.store(9, null, err);
            }
        }
        try {
            ((CallSite) csl.get()).getTarget().invokeExact(g2, x, y, width, height);
        } catch (Throwable thrwbl) {
            throw CallSiteLinker.rethrow(thrwbl);
        }
    }

    /**
     * Slot 10 is the last of the cache's eleven slots.
     */
    private static void dispose(Object g2) {
        CallSiteLinker csl = CallSiteLinker.cache.get(10);
        if (csl == null) {
            try {
                csl = CallSiteLinker.store(10, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", disposeType(), ""), null);
            } catch (LinkageError err) {
                csl = CallSiteLinker.store(10, null, err);
            }
        }
        try {
            ((CallSite) csl.get()).getTarget().invokeExact(g2);
        } catch (Throwable thrwbl) {
            throw CallSiteLinker.rethrow(thrwbl);
        }
    }

    private static MethodType disposeType() {
        Class<?>[] ptypes = {Object.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * An entry holds either a linked value or the LinkageError from linking, and get returns the
     * value only when error is null.
     */
    private static final class CallSiteLinker {

        /**
         * Each slot starts as null, and once a helper stores an entry there it is never replaced.
         */
        final static AtomicReferenceArray<CallSiteLinker> cache = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty slot succeeds. A thread that loses the race gets back
         * the entry already there, so all callers share one linkage result.
         */
        static CallSiteLinker store(int pos, Object value, LinkageError error) {
            cache.compareAndSet(pos, null, new CallSiteLinker(value, error));
            return cache.get(pos);
        }

        /**
         * A cached failure is thrown again on every call, because nothing ever clears it.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args reach the bootstrap as lookup, name, type and text, so args[2] is the expected
         * MethodType. The returned object must be a CallSite whose target type equals that type
         * exactly.
         */
        static Object createCallSite(MethodHandle bsm, Object... args) {
            try {
                Object csObj = bsm.invokeWithArguments(args);
                if (!(csObj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) csObj).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return csObj;
            } catch (Error err) {
                // Errors pass through as they are. Any other throwable, including the two thrown
                // above, is wrapped in BootstrapMethodError.
                throw err;
            } catch (Throwable thrwbl) {
                throw new BootstrapMethodError(thrwbl);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first. Passing its result
         * through identity on class args[2] converts it to that class and fails if it does not
         * fit.
         */
        static Object createConstant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable thrwbl) {
                throw new BootstrapMethodError(thrwbl);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type picks the error, with IncompatibleClassChangeError as the fallback. For example, a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError with the same message,
         * whose cause is that exception.
         */
        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError lerr = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                lerr = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                lerr = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                lerr = new NoSuchFieldError(ex.getMessage());
            }
            // initCause succeeds because each new error was built without a cause.
            lerr.initCause(ex.getCause() == null ? ex : ex.getCause());
            return lerr;
        }

        /**
         * T is erased, so the cast is unchecked and the throwable leaves unchanged. The
         * RuntimeException return type only lets callers write throw rethrow(...), because the
         * method never returns.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}

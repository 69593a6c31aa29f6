/*
 * Builds a transparent Swing text field with a red one-pixel outline and five-pixel inner padding,
 * and repaints it whenever it gains or loses focus, because it is its own focus listener. Its font
 * comes from two lazily linked method handles, callFont and callFloat. On first use each one
 * fetches the bootstrap handle, runs it to decode and bind a target method, and caches the call
 * site or linkage error in a shared three-slot array: slot 0 for the font call site, slot 1 for
 * the bootstrap handle and slot 2 for the float call site.
 */
package com.galletec.nxt.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TextField extends JTextField implements FocusListener {
    public TextField() {
        this.setOpaque(false);
        this.addFocusListener(this);
        // The outer matte border draws a 1px line in color (255,38,24) on every side, and the
        // inner empty border keeps 5px between that line and the text.
        this.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, new Color(255, 38, 24)), new EmptyBorder(5, 5, 5, 5)));

        // Both checked exceptions are caught and ignored, so when the font cannot be built setFont
        // is skipped and the field keeps its default font.
        try {
            // The dynamically linked font call can throw these checked exceptions
            if (false) {
                // Never runs; it only lets the compiler accept the catch clause, since callFont
                // declares no checked exceptions but can still rethrow them through pass.
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            // 13f is boxed to Float through callFloat before both values go to the linked font
            // call.
            this.setFont(callFont((ImagePanel$MenuButton.decryptString("")), callFloat(13f)));
        } catch (IOException | FontFormatException e) {
        }

        this.repaint();
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Only a repaint happens on focus changes; no state is updated.
        this.repaint();
    }
    @Override
    public void focusLost(FocusEvent e) {
        this.repaint();
    }


    // Bootstrap Methods
    private static final class CallSiteLinker {
        /**
         * Indexed 0 for the font call site, 1 for the bootstrap handle and 2 for the float call
         * site; each slot is filled at most once.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object target;
        final LinkageError error;
        CallSiteLinker(Object target, LinkageError error) {
            this.target = target;
            this.error = error;
        }
        static CallSiteLinker keep(int i, Object target, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race the first entry
            // wins and every caller gets that same entry back.
            cells.compareAndSet(i, null, new CallSiteLinker(target, error));
            return cells.get(i);
        }
        Object get() {
            // A cached failure is rethrown on every later use, so linking is not retried after a
            // LinkageError.
            if (error != null) throw error;
            return target;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            // args follow the bootstrap parameter order (lookup, name, type, data), so args[2] is
            // the requested MethodType, and a call site whose target type differs is rejected.
            // Errors pass through unchanged; other throwables are wrapped in BootstrapMethodError.
            try {
                Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException r) {
            // A LinkageError cause is returned as is; otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their matching errors,
            // anything else to IncompatibleClassChangeError, and the original cause is kept.
            if (r.getCause() instanceof LinkageError) {
                return (LinkageError) r.getCause();
            } else {
                LinkageError e = new IncompatibleClassChangeError(r.getMessage());
                if (r instanceof IllegalAccessException) {
                    e = new IllegalAccessError(r.getMessage());
                }
                if (r instanceof NoSuchMethodException) {
                    e = new NoSuchMethodError(r.getMessage());
                }
                if (r instanceof NoSuchFieldException) {
                    e = new NoSuchFieldError(r.getMessage());
                }

                e.initCause(r.getCause() == null ? r : r.getCause());
                return e;
            }
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast is erased, so any throwable, checked or not, is rethrown undeclared; the
            // RuntimeException return type lets callers write throw.
            throw (T) t;
        }
    }
    // Decodes the target method described by data with a key taken from name and binds it as a constant call site
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {

        boolean attempted = false;
        Object handle = null;

        // attempted is set true before any work, so the body runs once; on any exception, continue
        // ends the loop and a BootstrapMethodError without a cause is thrown.
        while (attempted == false) {

            try {

                attempted = true;

                int a=0,b=0,c=0,d=0;
                final int[] key = new int[4];
                final char[] keyChars = name.toCharArray();
                // The first eight chars of name are packed in pairs into four ints, with the odd
                // char in the high half; for chars 'A' (0x41) and 'B' (0x42) this gives
                // key[0]=0x00420041. A name shorter than eight chars throws and ends in
                // BootstrapMethodError.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                final char[] chars = data.toCharArray();
                for(int i= 0,l = chars.length; i < l; i++){
                    // At the start of every 8-char block the states a, b, c and d are mixed for 48
                    // rounds with the key, carrying over from earlier blocks; each char is then
                    // XORed with the low 16 bits of a>>16, b, c>>16 or d, chosen by its position
                    // mod 4.
                    if(i % 8 == 0){
                        for(int h=0;h <= 47;h++){
                            b += a + ((a << 6) ^ (a >> 8)) + (key[h % 4] + h);
                            a += b + ((b << 6) ^ (b >> 8)) + (key[h % 4] + h);
                            d += c + ((c << 6) ^ (c >> 8)) + (key[h % 4] + h);
                            c += d + ((d << 6) ^ (d >> 8)) + (key[h % 4] + h);
                        }
                    }
                    switch(i % 8){
                        case 0:
                        case 4: chars[i] ^= a >> 16; break;
                        case 1:
                        case 5: chars[i] ^= b; break;
                        case 2:
                        case 6: chars[i] ^= c >> 16; break;
                        case 3:
                        case 7: chars[i] ^= d; break;
                    }
                }
                // In the decoded layout, chars[1] is the length n of the owner class name stored
                // from index 2, chars[n+2] is the method name length m with the name starting at
                // n+3, and the rest from n+m+3 is the method descriptor.
                final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                // chars[0] equal to 184 selects a static lookup, any other value a virtual one;
                // asType then adapts the handle to the requested type and throws if it cannot.
                handle = (chars[0] - 184 == 0 ?
                    lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), TextField.class.getClassLoader())) :
                    lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), TextField.class.getClassLoader()))
                ).asType(type);
            } catch (Exception e) {
                continue;
            }
            // A constant call site fixes the target, so each cached site always invokes the same
            // method.
            return new ConstantCallSite((MethodHandle)handle);
        }
        throw new BootstrapMethodError();
    }private static Font callFont (Object p, Object p0) {

        MethodHandle methodHandle;

        // Only the first call links; later calls reuse the site cached in slot 0.
        CallSiteLinker c = CallSiteLinker.cells.get(0);
        if (c == null) {
            try {
                // The bootstrap handle is run with this class's lookup, fontType and the two
                // strings, and site checks that the result matches fontType.
                c = CallSiteLinker.keep(0, CallSiteLinker.site((TextField.bootstrapHandle()), MethodHandles.lookup(), "", fontType(), ""), null);
            } catch (LinkageError t) {
                c = CallSiteLinker.keep(0, null, t);
            }
        }
        try {
            methodHandle = (MethodHandle) ((java.lang.invoke.CallSite) c.get()).getTarget();
            // invokeExact needs the exact (Object,Object)Font signature, which is why the
            // parameters are Object and the result is cast.
            return (Font) methodHandle.invokeExact(p, p0);
        } catch (Throwable t) {
            // Any failure, including checked IOException or FontFormatException, reaches the
            // caller unwrapped.
            throw CallSiteLinker.pass(t);
        }
    } private static MethodHandle bootstrapHandle() {

        MethodHandle methodHandle;

        CallSiteLinker c = CallSiteLinker.cells.get(1);
        if (c == null) {
            try {
                // Looks up this class's static method with the bootstrapType signature; reflective
                // failures are cached as matching linkage errors.
                c = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TextField.class,
                        "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException r) {
                c = CallSiteLinker.keep(1, null, CallSiteLinker.failure(r));
            } catch (LinkageError t) {
                c = CallSiteLinker.keep(1, null, t);
            }
        }
        try {
            methodHandle = (MethodHandle) c.get();
            return methodHandle;
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType bootstrapType() {
        // Mirrors the bootstrap parameters (Lookup, String, MethodType, String) with an Object
        // return, as findStatic requires.
        return (MethodType) MethodType.methodType (java.lang.Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class});
    } private static MethodType fontType() {
        return (MethodType) MethodType.methodType (java.awt.Font.class, new Class<?>[]{java.lang.Object.class, java.lang.Object.class});
    } private static Float callFloat (float p) {

        MethodHandle methodHandle;

        // Same lazy linking as callFont, but cached in slot 2 with floatType.
        CallSiteLinker c = CallSiteLinker.cells.get(2);
        if (c == null) {
            try {
                c = CallSiteLinker.keep(2, CallSiteLinker.site((TextField.bootstrapHandle()), MethodHandles.lookup(), "", floatType(), ""), null);
            } catch (LinkageError t) {
                c = CallSiteLinker.keep(2, null, t);
            }
        }
        try {
            methodHandle = (MethodHandle) ((java.lang.invoke.CallSite) c.get()).getTarget();
            // The exact (float)Float signature is required, so the primitive goes in and a boxed
            // Float comes out.
            return (Float) methodHandle.invokeExact(p);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    } private static MethodType floatType() {
        return (MethodType) MethodType.methodType (java.lang.Float.class, new Class<?>[]{float.class});
    }
}

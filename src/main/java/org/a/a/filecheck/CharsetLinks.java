/*
 * Exposes six Charset constants and two lookup helpers whose work is done by lazily linked call
 * sites rather than direct calls. Each link method reads its own slot in the shared CallSiteCell
 * array. On first use it gets the bootstrap handle (cached in slot 1) and calls bootstrap to build
 * a ConstantCallSite, then stores that site or the LinkageError it failed with; later calls reuse
 * what was stored. bootstrap recovers an owner class, method name and descriptor from its info
 * string using a key built from the call name, and binds a static or virtual handle adapted to the
 * requested type.
 */
package org.a.a.filecheck;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CharsetLinks {
    /**
     * These run in declaration order during class initialization, each linking its own slot on
     * first use, so a linking error here stops the class from initializing.
     */
    public static final Charset FIRST_CHARSET = linkCharset0(Literals.decode(""));
    public static final Charset SECOND_CHARSET = linkCharset1(Literals.decode(""));
    public static final Charset THIRD_CHARSET = linkCharset2(Literals.decode(""));
    public static final Charset FOURTH_CHARSET = linkCharset3(Literals.decode(""));
    public static final Charset FIFTH_CHARSET = linkCharset4(Literals.decode(""));
    public static final Charset SIXTH_CHARSET = linkCharset5(Literals.decode(""));

    /**
     * A non-null charset is returned as is; only null reaches the slot 7 target, which takes no
     * argument.
     */
    public static Charset orFallback(Charset charset) {
        return charset == null ? linkOrFallback() : charset;
    }

    /**
     * A null name is never passed on: it goes to the no-argument target in slot 8, while any other
     * name goes to slot 9 as an Object.
     */
    public static Charset forName(String name) {
        return name == null ? linkNullForName() : linkForName(name);
    }

    // Deciphers the link data with a key taken from the call name, then resolves
    // the owner class, method name and descriptor packed into it.
    private static Object bootstrap(MethodHandles.Lookup lk, String name, MethodType type, String info) {
        // Only attempt 0 does work. Any Exception there moves to attempt 1, where the switch
        // matches nothing, so control leaves the try and throws BootstrapMethodError. Errors are
        // not caught and propagate unchanged.
        for (int attempt = 0; ; attempt ++) {
            try {
                switch (attempt) {
                case 0: {
                    // a0 to a3 are running state that is never reset, so the mixing rounds for
                    // later characters build on all earlier rounds.
                    int a0 = 0;
                    int a1 = 0;
                    int a2 = 0;
                    int a3 = 0;
                    int[] key = new int[4];
                    char[] nn = name.toCharArray();
                    // Each key word packs two chars of the name, the higher index in the upper 16
                    // bits; for chars 'A' (0x41) then 'B' (0x42) the word is 0x00420041. The name
                    // needs at least eight chars, or the resulting index exception ends in
                    // BootstrapMethodError.
                    key[0] = nn[1] << 16 | nn[0];
                    key[1] = nn[3] << 16 | nn[2];
                    key[2] = nn[5] << 16 | nn[4];
                    key[3] = nn[7] << 16 | nn[6];
                    // otext aliases itext, so output is written in place over the fresh copy that
                    // toCharArray returns.
                    char[] itext = info.toCharArray(); char[] otext = itext;
                    int ilen = itext.length;
                    for (int i1 = 0; i1 < ilen; i1++) {
                        // At the start of every block of eight chars, 48 more rounds advance all
                        // four state words, mixing in key words in rotation plus the round number.
                        if (i1 % 8 == 0) {
                            for (int j1 = 0; j1 <= 47; j1++) {
                                a1 += a0 + (a0 << 6 ^ a0 >> 8) + (key[j1 % 4] + j1);
                                a0 += a1 + (a1 << 6 ^ a1 >> 8) + (key[j1 % 4] + j1);
                                a3 += a2 + (a2 << 6 ^ a2 >> 8) + (key[j1 % 4] + j1);
                                a2 += a3 + (a3 << 6 ^ a3 >> 8) + (key[j1 % 4] + j1);
                            }
                        }
                        // Positions 0 and 4 use the high 16 bits of a0, positions 2 and 6 the high
                        // bits of a2. Positions 1, 3, 5 and 7 use a1 or a3 directly, and the char
                        // cast keeps their low 16 bits. Each is XORed with the input char.
                        switch (i1 % 8) {
                        case 0:
                            otext[i1] = (char)(a0 >> 16 ^ itext[i1]);
                            break;
                        case 1:
                            otext[i1] = (char)(a1 ^ itext[i1]);
                            break;
                        case 2:
                            otext[i1] = (char)(a2 >> 16 ^ itext[i1]);
                            break;
                        case 3:
                            otext[i1] = (char)(a3 ^ itext[i1]);
                            break;
                        case 4:
                            otext[i1] = (char)(a0 >> 16 ^ itext[i1]);
                            break;
                        case 5:
                            otext[i1] = (char)(a1 ^ itext[i1]);
                            break;
                        case 6:
                            otext[i1] = (char)(a2 >> 16 ^ itext[i1]);
                            break;
                        case 7:
                            otext[i1] = (char)(a3 ^ itext[i1]);
                            break;
                        }
                    }
                    MethodHandle mh;
                    // Decoded layout: char 0 is a kind tag, char 1 the owner name length L, then
                    // the owner name, then at L+2 the method name length M, the name, and the
                    // descriptor as the rest. With L=5 and M=3, the owner spans 2..6, M sits at 7,
                    // the name spans 8..10 and the descriptor starts at 11.
                    Class<?> owner = Class.forName(new String(otext, 2, otext[1]));
                    // Tag 184 selects a static lookup; every other tag looks up a virtual method
                    // on the owner.
                    switch (otext[0]) {
                    case 184:
                        mh = lk.findStatic(owner, new String(otext, otext[1] + 3, otext[otext[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(otext, otext[1] + otext[otext[1] + 2] + 3, otext.length - (otext[1] + otext[otext[1] + 2] + 3)), CharsetLinks.class.getClassLoader()));
                        break;
                    default:
                        mh = lk.findVirtual(owner, new String(otext, otext[1] + 3, otext[otext[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(otext, otext[1] + otext[otext[1] + 2] + 3, otext.length - (otext[1] + otext[otext[1] + 2] + 3)), CharsetLinks.class.getClassLoader()));
                    }
                    // asType adapts the handle to the requested call type, and ConstantCallSite
                    // fixes that target for good.
                    return new ConstantCallSite(mh.asType(type));
                }
                }
            } catch (Exception ex) {
                continue;
            }
            throw new BootstrapMethodError();
        }
    }

    /**
     * A LinkageError from linking is stored, so each later call rethrows that same error instead
     * of linking again.
     */
    private static Charset linkCharset0(Object object) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetObjectType(), ""), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the symbolic type to equal the target type (Object)Charset, which
            // the Object parameter and the Charset cast provide.
            return (Charset)((CallSite)cell.get()).getTarget().invokeExact(object);
        } catch (Throwable ex) {
            // pass rethrows the target's throwable unchanged, checked or not.
            throw CallSiteCell.pass(ex);
        }
    }

    /**
     * Slot 1 caches a handle to a static method of this class with the bootstrap signature. A
     * reflective failure is converted to the matching LinkageError and cached like any other
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(CharsetLinks.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(1, null, ex);
            }
        }
        return (MethodHandle)cell.get();
    }

    /*(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/String;)Ljava/lang/Object;*/
    private static MethodType bootstrapType() {
        // Lookup, name, requested type and info, returning Object, as bootstrap declares.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    /*(Ljava/lang/Object;)Ljava/nio/charset/Charset;*/
    private static MethodType charsetObjectType() {
        return MethodType.methodType(Charset.class, new Class[]{Object.class});
    }

    /**
     * Same pattern as linkCharset0, using slot 2.
     */
    private static Charset linkCharset1(Object object) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetObjectType(), ""), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(2, null, ex);
            }
        }
        try {
            return (Charset)((CallSite)cell.get()).getTarget().invokeExact(object);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    private static Charset linkCharset2(Object object) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetObjectType(), ""), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(3, null, ex);
            }
        }
        try {
            return (Charset)((CallSite)cell.get()).getTarget().invokeExact(object);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    private static Charset linkCharset3(Object object) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetObjectType(), ""), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(4, null, ex);
            }
        }
        try {
            return (Charset)((CallSite)cell.get()).getTarget().invokeExact(object);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    private static Charset linkCharset4(Object object) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetObjectType(), ""), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(5, null, ex);
            }
        }
        try {
            return (Charset)((CallSite)cell.get()).getTarget().invokeExact(object);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    private static Charset linkCharset5(Object object) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetObjectType(), ""), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(6, null, ex);
            }
        }
        try {
            return (Charset)((CallSite)cell.get()).getTarget().invokeExact(object);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    /*()Ljava/nio/charset/Charset;*/
    private static Charset linkOrFallback() {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgCharsetType(), ""), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(7, null, ex);
            }
        }
        try {
            return (Charset)((CallSite)cell.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    /*()Ljava/nio/charset/Charset;*/
    private static MethodType noArgCharsetType() {
        return MethodType.methodType(Charset.class, new Class[]{});
    }

    /*()Ljava/nio/charset/Charset;*/
    private static Charset linkNullForName() {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgCharsetType(), ""), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(8, null, ex);
            }
        }
        try {
            return (Charset)((CallSite)cell.get()).getTarget().invokeExact();
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    /**
     * Slot 9; the name arrives typed as Object to match charsetObjectType.
     */
    private static Charset linkForName(Object object) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetObjectType(), ""), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(9, null, ex);
            }
        }
        try {
            return (Charset)((CallSite)cell.get()).getTarget().invokeExact(object);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    // Holds each linked call site, or the error its linking failed with.
    private static final class CallSiteCell {
        /**
         * Ten slots: 0 and 2 to 6 for the constants, 1 for the bootstrap handle, 7 for the
         * fallback, 8 for the null name, 9 for named lookup.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(10);
        final Object value;
        final LinkageError error;
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet lets only the first writer fill a slot; a racing thread's cell is dropped,
         * and every caller gets back whichever cell won.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }
        /**
         * A stored error is thrown again on every call, so a failed slot never yields a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * args are the lookup, name, requested type and info. The result must be a CallSite whose
         * target type equals args[2]. Errors pass through as is, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bs, Object... args) {
            try {
                Object result = bs.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static Object constant(MethodHandle bs, Object... args) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup.
                if (bs.type().parameterCount() < 2 || bs.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result goes through an identity handle for the class in args[2],
                // so a value of another type fails and is wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bs.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors, and any
         * other type becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself.
            error.initCause((e.getCause() == null ? e : e.getCause()));
            return error;
        }
        /**
         * The cast to T is erased, so t is thrown unchanged even when checked. The return type
         * only lets callers write throw pass(ex); it never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}

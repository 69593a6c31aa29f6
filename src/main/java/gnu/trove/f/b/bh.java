/*
 * Gives access to one entry of a bf at a time through its parallel arrays. a() reads the char in
 * d.b at position c, aR_() reads the int in d.v at that position, and a(int) overwrites that int.
 * remove() compares field b with a count fetched for a, then calls beginRemove, removeAt and
 * endRemove in that order. Each of those calls goes through a lazily linked ConstantCallSite,
 * which the bootstrap method builds from an encoded string. CallSiteCell keeps the linked site, or
 * the error from linking it, in one of five slots, so each slot is linked once.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.d.o;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bh extends J implements o {

    /**
     * The bf whose arrays b and v are indexed by c; it is passed separately from the object given
     * to the superclass constructor.
     */
    final bf d;

    bh( bf map,  bf linkedMap ) {
        super( linkedMap );
        this.d = map;
    }

    public void c() {
        b();
    }

    /**
     * No bounds check of its own: a c outside d.b surfaces as ArrayIndexOutOfBoundsException.
     */
    public char a() {
        return this.d.b[ c ];
    }

    public int aR_() {
        return this.d.v[ c ];
    }

    /**
     * The old value is read through aR_() before the write so it can be returned; e.g. with 7
     * stored at c, a(9) stores 9 and returns 7.
     */
    public int a( int value ) {
        int old = aR_();
        this.d.v[ c ] = value;
        return old;
    }

    public void remove() {
        // A mismatch between b and the count returned for a throws before anything is changed.
        if (b != currentModCount(a))
            throw new ConcurrentModificationException();
        // endRemove sits in finally so it runs after beginRemove even when removeAt throws.
        try {
            beginRemove(a);
            removeAt(this.d, c);
        } finally {
            endRemove(a, false);
        }
        // Reached only when removeAt returned normally; if it throws, finally runs and the
        // exception propagates, so b keeps its value.
        b--;
    }

    // Decodes the target owner, name and descriptor from value with a key taken from type, then links it
    private static Object bootstrap(MethodHandles.Lookup caller, String type, MethodType bootstrapType, String value) {
        // step becomes 2 before anything can throw, so the loop body runs at most once: success
        // returns, while any Exception reaches continue, fails the step == 0 test and ends in
        // BootstrapMethodError.
        int step = 0;
        Object result = null;
        Exception exception = null;
        while (step == 0) {
            MethodHandle linked;
            try {
                step = 2;
                int h1 = 0, h2 = 0, h3 = 0, h4 = 0, index = 0;
                int[] key = new int[4];
                char[] arr = type.toCharArray();
                // Packs the first eight chars of type into four ints with the odd-indexed char in
                // the high half; e.g. chars 0x0001 and 0x0002 give key[0] = 0x00020001. A type
                // shorter than eight chars throws here and ends in BootstrapMethodError.
                key[0] = (arr[1] << 16) | arr[0];
                key[1] = (arr[3] << 16) | arr[2];
                key[2] = (arr[5] << 16) | arr[4];
                key[3] = (arr[7] << 16) | arr[6];
                char[] ch = value.toCharArray();
                for (int length_ = ch.length; index < length_; ++index) {
                    // At every eighth char the four accumulators are stirred for 48 rounds,
                    // cycling key words 0 to 3, so each block of eight chars uses values that
                    // depend on all earlier blocks.
                    if (index % 8 == 0) {
                        for (int i = 0; i <= 47; ++i) {
                            int u = i % 4;
                            h3 += h1 + (h1 << 6 ^ h1 >> 8) + (key[u] + i);
                            h1 += h3 + (h3 << 6 ^ h3 >> 8) + (key[u] + i);
                            h4 += h2 + (h2 << 6 ^ h2 >> 8) + (key[u] + i);
                            h2 += h4 + (h4 << 6 ^ h4 >> 8) + (key[u] + i);
                        }
                    }
                    // Each char is XORed with the low 16 bits of one accumulator: positions 0 and
                    // 4 use h1 shifted right 16, 1 and 5 use h3, 2 and 6 use h2 shifted right 16,
                    // and 3 and 7 use h4.
                    switch (index % 8) {
                        case 0:
                            ch[index] = (char) (h1 >> 16 ^ ch[index]);
                            break;
                        case 1:
                            ch[index] = (char) (h3 ^ ch[index]);
                            break;
                        case 2:
                            ch[index] = (char) (h2 >> 16 ^ ch[index]);
                            break;
                        case 3:
                            ch[index] = (char) (h4 ^ ch[index]);
                            break;
                        case 4:
                            ch[index] = (char) (h1 >> 16 ^ ch[index]);
                            break;
                        case 5:
                            ch[index] = (char) (h3 ^ ch[index]);
                            break;
                        case 6:
                            ch[index] = (char) (h2 >> 16 ^ ch[index]);
                            break;
                        case 7:
                            ch[index] = (char) (h4 ^ ch[index]);
                            break;
                    }
                }
                // Decoded layout: ch[0] picks the lookup kind and ch[1] is the owner name's
                // length, starting at 2. E.g. with ch[1] = 5 the owner spans 2 to 6, ch[7] holds
                // the method name's length and the name starts at 8; with a length of 3 the
                // descriptor runs from 11 to the end.
                Class<?> owner = Class.forName(new String(ch, 2, ch[1]));
                MethodHandle mh;
                // Only 184 selects findStatic; any other value uses findVirtual, whose handle
                // takes the receiver as its first parameter.
                switch (ch[0]) {
                    case 184:
                        mh = caller.findStatic(owner, new String(ch, 3 + ch[1], ch[2 + ch[1]]), MethodType.fromMethodDescriptorString(new String(ch, 3 + ch[1] + ch[2 + ch[1]], ch.length - (3 + ch[1] + ch[2 + ch[1]])), bh.class.getClassLoader()));
                        break;
                    default:
                        mh = caller.findVirtual(owner, new String(ch, 3 + ch[1], ch[2 + ch[1]]), MethodType.fromMethodDescriptorString(new String(ch, 3 + ch[1] + ch[2 + ch[1]], ch.length - (3 + ch[1] + ch[2 + ch[1]])), bh.class.getClassLoader()));
                        break;
                }
                // Adapts the found handle to the call-site type; if no conversion exists, the
                // WrongMethodTypeException is caught below.
                linked = mh.asType(bootstrapType);
            } catch (Exception e) {
                exception = e;
                continue;
            }
            // A ConstantCallSite never changes its target, so this link serves every later call
            // through the slot.
            return new ConstantCallSite(linked);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Uses slot 0: the first call links and stores the site or its LinkageError, and later calls
     * reuse it, so a stored error is rethrown each time without retrying.
     */
    private static int currentModCount(Object target) {
        CallSiteCell _callSiteCell0 = CallSiteCell.cells.get(0);
        if (_callSiteCell0 == null) {
            try {
                _callSiteCell0 = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intObjectType(), ""), null);
            } catch (LinkageError _linkageError) {
                _callSiteCell0 = CallSiteCell.keep(0, null, _linkageError);
            }
        }
        try {
            // invokeExact needs exactly the shape (Object)int; the int cast and the Object
            // argument match intObjectType(), which site() checked against the target.
            return (int) ((CallSite) _callSiteCell0.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to the bootstrap method that slots 0, 2, 3 and 4 invoke; failure()
     * turns a reflective failure into a LinkageError so it can be cached like the others.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell _callSiteCell = CallSiteCell.cells.get(1);
        if (_callSiteCell == null) {
            try {
                _callSiteCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(bh.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException _reflectiveOperationException) {
                _callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(_reflectiveOperationException));
            } catch (LinkageError _linkageError) {
                _callSiteCell = CallSiteCell.keep(1, null, _linkageError);
            }
        }
        return (MethodHandle) _callSiteCell.get();
    }

    /**
     * Must match bootstrap's parameters (Lookup, String, MethodType, String) and its Object
     * return, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    private static MethodType intObjectType() {
        Class<?>[] ptypes = new Class<?>[]{Object.class};
        return MethodType.methodType(int.class, ptypes);
    }

    /**
     * Slot 2, using the same lazy pattern as currentModCount with shape (Object)void.
     */
    private static void beginRemove(Object target) {
        CallSiteCell _callSiteCell2 = CallSiteCell.cells.get(2);
        if (_callSiteCell2 == null) {
            try {
                _callSiteCell2 = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError _linkageError) {
                _callSiteCell2 = CallSiteCell.keep(2, null, _linkageError);
            }
        }
        try {
            ((CallSite) _callSiteCell2.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType voidObjectType() {
        Class<?>[] ptypes = new Class<?>[]{Object.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Slot 3, with shape (Object, int)void; remove() passes d and position c.
     */
    private static void removeAt(Object target, int index) {
        CallSiteCell _callSiteCell3 = CallSiteCell.cells.get(3);
        if (_callSiteCell3 == null) {
            try {
                _callSiteCell3 = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError _linkageError) {
                _callSiteCell3 = CallSiteCell.keep(3, null, _linkageError);
            }
        }
        try {
            ((CallSite) _callSiteCell3.get()).getTarget().invokeExact(target, index);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType voidObjectIntType() {
        Class<?>[] ptypes = new Class<?>[]{Object.class, int.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Slot 4, with shape (Object, boolean)void.
     */
    private static void endRemove(Object target, boolean flag) {
        CallSiteCell _callSiteCell4 = CallSiteCell.cells.get(4);
        if (_callSiteCell4 == null) {
            try {
                _callSiteCell4 = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBooleanType(), ""), null);
            } catch (LinkageError _linkageError) {
                _callSiteCell4 = CallSiteCell.keep(4, null, _linkageError);
            }
        }
        try {
            ((CallSite) _callSiteCell4.get()).getTarget().invokeExact(target, flag);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType voidObjectBooleanType() {
        Class<?>[] ptypes = new Class<?>[]{Object.class, boolean.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Stores either a linked value or the LinkageError from linking it; once a slot is set it is
     * not replaced.
     */
    private final static class CallSiteCell {
        /**
         * One slot for each index 0 to 4 used above; the array is static, so all bh instances and
         * threads share it.
         */
        final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        CallSiteCell(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static CallSiteCell keep(int i, Object v, LinkageError e) {
            // compareAndSet keeps the first cell stored; a thread that loses the race reads the
            // winner's cell, so every caller sees one result per slot.
            cells.compareAndSet(i, null, new CallSiteCell(v, e));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Invokes the bootstrap with details as its arguments, where details[2] is the expected
         * MethodType. A result that is not a CallSite, or whose target type differs, is rejected;
         * an Error passes through and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bm, Object... details) {
            try {
                Object result = bm.invokeWithArguments(details);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(details[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable rex) {
                throw new BootstrapMethodError(rex);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first a Lookup, and passes its
         * result through an identity handle for the Class in details[2].
         */
        static Object constant(MethodHandle bm, Object... details) {
            try {
                if (bm.type().parameterCount() < 2 || bm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) details[2]).invoke(bm.invokeWithArguments(details));
            } catch (Error error) {
                throw error;
            } catch (Throwable rex) {
                throw new BootstrapMethodError(rex);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException become the
         * matching Error, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException rex) {
            if (rex.getCause() instanceof LinkageError) {
                return (LinkageError) rex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(rex.getMessage());
            if (rex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(rex.getMessage());
            }
            if (rex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(rex.getMessage());
            }
            if (rex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(rex.getMessage());
            }
            // The cause is the original cause when there is one, else the exception itself.
            linkageError.initCause(rex.getCause() == null ? rex : rex.getCause());
            return linkageError;
        }

        /**
         * The cast to T is erased, so any Throwable leaves without a throws clause; the
         * RuntimeException return type lets callers write throw pass(...) so the compiler sees
         * that path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}

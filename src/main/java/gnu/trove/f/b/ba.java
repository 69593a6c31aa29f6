/*
 * Iterates float values held in the list passed to the constructor, reading each one from that
 * list's array d.v at the inherited position c after the inherited step b() runs. Removal first
 * compares the inherited counter b with a value fetched through a lazily linked call. It then runs
 * three more linked calls and lowers b once they finish. Each linked call goes through a static
 * site$N helper. On first use the helper runs the bootstrap Yp through the nested Linkage$ cache;
 * afterwards it reuses the stored call site or rethrows the stored linkage error.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.H;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ba extends J implements H, gnu.trove.iterator.TFloatIterator {

    /**
     * List whose array v supplies every value returned by a(); set once in the constructor.
     */
    final aW d;

    public ba(aW list, ab table) {
        // The superclass constructor receives table first, so inherited state exists before d is
        // assigned.
        super(table);
        this.d = list;
    }

    @Override
    public float next() {
        // Delegates to a(), so next() and a() give the same element for the same state.
        return a();
    }

    @Override
    public float a() {
        // b() runs before the read, so the index is whatever c holds once b() returns.
        b();
        return d.v[c];
    }


    @Override
    public void remove() {
        // A mismatch between b and the int returned for a through cell 0 throws
        // ConcurrentModificationException before anything is changed.
        if (b != site$0(a)) {
            throw new ConcurrentModificationException();
        }
        // The calls on a and on d run inside try so that site$3(a, false) in the finally block
        // runs even if either one throws.
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }
        // Reached only when the try block completed without throwing, so b drops by one only then;
        // on an exception b keeps its old value.
        b--;
    }

    /**
     * Bootstrap for the call sites below: decodes the owner class, member name and
     * descriptor from the last argument and binds the matching method.
     */
    private static Object Yp(Lookup lookup, String name, MethodType type, String encoded) {
        // done becomes true at the start of each pass, so the continue in the catch leaves the
        // loop instead of retrying, and the method ends by throwing BootstrapMethodError.
        boolean done = false;
        Exception lastError = null;
        while (!done) {
            MethodHandle target;
            try {
                done = true;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                // The key packs the first eight chars of name in pairs, with the odd-index char in
                // the upper 16 bits: key[0] is nameChars[1] << 16 | nameChars[0].
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                // Each char of encoded is XORed in place with a keystream; the four state words
                // are stirred by 48 key-mixed rounds at positions 0, 8, 16 and so on, so one
                // stirring serves eight chars.
                for (int pos = 0; pos < length; pos++) {
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions cycle through state0 to state3 twice per block; even slots use the
                    // upper half (>> 16) and odd slots the low 16 bits kept by the char cast, so
                    // pos 13 is slot 5 and uses the low bits of state1.
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) (state0 >> 16 ^ data[pos]);
                            break;
                        case 1:
                            data[pos] = (char) (state1 ^ data[pos]);
                            break;
                        case 2:
                            data[pos] = (char) (state2 >> 16 ^ data[pos]);
                            break;
                        case 3:
                            data[pos] = (char) (state3 ^ data[pos]);
                            break;
                        case 4:
                            data[pos] = (char) (state0 >> 16 ^ data[pos]);
                            break;
                        case 5:
                            data[pos] = (char) (state1 ^ data[pos]);
                            break;
                        case 6:
                            data[pos] = (char) (state2 >> 16 ^ data[pos]);
                            break;
                        case 7:
                            data[pos] = (char) (state3 ^ data[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // The result is laid out as a tag at 0, class-name length L at 1, class name from
                // 2, member-name length M at L+2, member name from L+3, and the descriptor from
                // L+3+M to the end; with L = 5 and M = 3 the name spans 8 to 10 and the descriptor
                // starts at 11.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), ba.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), ba.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the call site's type; a handle that cannot be
                // adapted throws here and also ends in BootstrapMethodError.
                target = found.asType(type);
            } catch (Exception $ex) {
                lastError = $ex;
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    /**
     * The first caller links cell 0 through handle$0 and Linkage$.site and stores either the call
     * site or the LinkageError; later calls only read the cell, so a failed link rethrows the same
     * error.
     */
    private static int site$0(Object $this) {
        Linkage$ $cell = Linkage$.cells.get(0);
        if ($cell == null) {
            try {
                $cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError $ex) {
                $cell = Linkage$.keep(0, null, $ex);
            }
        }

        try {
            CallSite $call = (CallSite)$cell.get();
            // invokeExact needs the (Object)int shape of type$1 exactly, which is why the argument
            // is typed Object and the result cast to int.
            return (int)$call.getTarget().invokeExact($this);
        } catch (Throwable $ex) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage$.pass($ex);
        }
    }

    /**
     * Resolves the bootstrap handle once into cell 1, shared by all four call sites; a
     * ReflectiveOperationException is stored as the matching LinkageError via failure.
     */
    private static MethodHandle handle$0() {
        Linkage$ $cell = Linkage$.cells.get(1);
        if ($cell == null) {
            try {
                Lookup l = MethodHandles.lookup();
                $cell = Linkage$.keep(1, l.findStatic(ba.class, "", type$0()), null);
            } catch (ReflectiveOperationException $ex) {
                $cell = Linkage$.keep(1, null, Linkage$.failure($ex));
            } catch (LinkageError $ex) {
                $cell = Linkage$.keep(1, null, $ex);
            }
        }
        return (MethodHandle)$cell.get();
    }
    private static MethodType type$0() {
        final Class<?>[] $params = {Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, $params);
    }
    private static MethodType type$1() {
        final Class<?>[] $params = {Object.class};
        return MethodType.methodType(int.class, $params);
    }
    /**
     * Same lazy linking as site$0, in cell 2, for a void call taking one Object.
     */
    private static void site$1(Object $this) {
        Linkage$ $cell = Linkage$.cells.get(2);
        if ($cell == null) {
            try {
                $cell = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError $ex) {
                $cell = Linkage$.keep(2, null, $ex);
            }
        }

        try {
            CallSite $call = (CallSite)$cell.get();
            $call.getTarget().invokeExact($this);
        } catch (Throwable $ex) {
            throw Linkage$.pass($ex);
        }
    }
    private static MethodType type$2() {
        final Class<?>[] $params = {Object.class};
        return MethodType.methodType(void.class, $params);
    }
    /**
     * Linked in cell 3; remove passes d and the index c.
     */
    private static void site$2(Object $this, int index) {
        Linkage$ $cell = Linkage$.cells.get(3);
        if ($cell == null) {
            try {
                $cell = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError $ex) {
                $cell = Linkage$.keep(3, null, $ex);
            }
        }

        try {
            CallSite $call = (CallSite)$cell.get();
            $call.getTarget().invokeExact($this, index);
        } catch (Throwable $ex) {
            throw Linkage$.pass($ex);
        }
    }
    private static MethodType type$3() {
        final Class<?>[] $params = {Object.class, int.class};
        return MethodType.methodType(void.class, $params);
    }
    /**
     * Linked in cell 4; remove calls it with false from its finally block.
     */
    private static void site$3(Object $this, boolean usr) {
        Linkage$ $cell = Linkage$.cells.get(4);
        if ($cell == null) {
            try {
                $cell = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError $ex) {
                $cell = Linkage$.keep(4, null, $ex);
            }
        }

        try {
            CallSite $call = (CallSite)$cell.get();
            $call.getTarget().invokeExact($this, usr);
        } catch (Throwable $ex) {
            throw Linkage$.pass($ex);
        }
    }
    private static MethodType type$4() {
        final Class<?>[] $params = {Object.class, boolean.class};
        return MethodType.methodType(void.class, $params);
    }
    /**
     * Slots 0 and 2 to 4 hold call sites and slot 1 the bootstrap handle; each cell carries a
     * value or a LinkageError.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so when two threads link at once the first
         * stored cell wins and both return it.
         */
        static Linkage$ keep(int index, Object target, LinkageError init) {
            cells.compareAndSet(index, null, new Linkage$(target, init));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals args[2]; Errors pass through and other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            Object res;
            try {
                res = bsm.invokeWithArguments(args);
                if (!(res instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)res).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }

            return res;
        }

        static Object constant(MethodHandle bsm, Object... args) {
            Object res;
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                res = bsm.invokeWithArguments(args);
                MethodHandle identity = MethodHandles.identity((Class<?>)args[2]);
                res = identity.invoke(res);
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }

            return res;
        }

        /**
         * A LinkageError cause is returned as is; otherwise NoSuchMethodException maps to
         * NoSuchMethodError, IllegalAccessException to IllegalAccessError, NoSuchFieldException to
         * NoSuchFieldError and the rest to IncompatibleClassChangeError, with the cause set to the
         * original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            err.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return err;
        }

        /**
         * The cast to T is erased, so any Throwable escapes undeclared; the RuntimeException
         * return type lets callers write throw pass(ex).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T)ex;
        }
    }



}

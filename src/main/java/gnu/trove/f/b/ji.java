/*
 * Gives a cursor over a jd owner read access to the short element at slot c after first calling
 * the inherited b(), and lets it remove that entry through four method calls linked at run time.
 * Every site$ method fills one slot of the shared Linkage$.cells array on first use, getting a
 * call site from the bootstrap handle cached by handle$0, and then invokes the site's target. iv
 * has the bootstrap shape: it turns an encoded string into a method handle held by a
 * ConstantCallSite. Slot 0 is the count check, slot 1 the bootstrap handle, and slots 2 to 4 the
 * calls made during removal.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Fields a, b and c come from J; this class adds only the owner reference d.
 */
public class ji extends gnu.trove.c.a.J implements gnu.trove.d.ar {

    /** {@inheritDoc} */
    @Override
    public short a() {
        // Calls the inherited b() before reading, so the slot read is the one c refers to after
        // that call, taken from the owner's short array b.
        b();
        return d.b[c];
    }

    /** {@inheritDoc} */
    @Override
    public void remove() {
        // When the int returned by the first linked call on a no longer equals the expected count
        // b, the method throws and changes nothing.
        if (b != site$0(a))
            throw new ConcurrentModificationException();
        // The two linked calls run in order, on a and then on the owner with slot c; the call with
        // false follows in finally, even on an exception.
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }
        // b is lowered only when both linked calls completed; after an exception it stays as it
        // was.
        b--;
    }

    /**
     * Set once by the constructor; a() reads the owner's short array b through it.
     */
    final jd d;

    public ji(jd owner, gnu.trove.c.a.ab c) {
        // c here is an ab given to J, distinct from the owner kept in d.
        super(c);
        d = owner;
    }

    /**
     * Caches slot 0 on first use, either as a call site with type (Object)int or as the
     * LinkageError that linking raised, then calls the target exactly.
     */
    private static int site$0(Object target) {
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                                ""),
                        null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The int cast is what gives invokeExact the exact (Object)int type it requires.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 1 keeps the bootstrap handle that all four sites use; if resolving it fails, the stored
     * error is thrown on each later call.
     */
    private static MethodHandle handle$0() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(ji.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is converted into the LinkageError subtype that matches
                // it before it is cached.
                cell = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Describes a static method taking a lookup, a name, a MethodType and one string and returning
     * Object, the signature iv has.
     */
    private static MethodType type$0() {
        return MethodType.methodType(Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(int.class, new Class<?>[]{Object.class});
    }

    /**
     * Slot 2, type (Object)void; linked and invoked in the same way as site$0.
     */
    private static void site$1(Object target) {
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                                ""),
                        null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(2, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class});
    }

    /**
     * Slot 3, type (Object,int)void; remove passes the owner and the slot index to it.
     */
    private static void site$2(Object target, int index) {
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                                ""),
                        null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(target, index);
        } catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, int.class});
    }

    /**
     * Slot 4, type (Object,boolean)void; it is invoked from remove's finally block.
     */
    private static void site$3(Object target, boolean flag) {
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                                ""),
                        null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(4, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(target, flag);
        } catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, boolean.class});
    }

    /**
     * Each instance holds a linked value or a linking error, never both from the calls shown here;
     * the five cells match the four sites plus the bootstrap handle.
     */
    private static final class Linkage$ {
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only the first writer into an empty cell succeeds, and the cell is read again
            // afterwards so a losing thread uses the stored result.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A linking failure is cached and thrown on every access.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, name, type and encoded string, so arguments[2] is
                // the type the returned site's target must equal.
                final Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap with fewer than two parameters or without Lookup first;
                // otherwise its result is converted through identity on the class given in
                // arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception kind
         * picks the error, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return ((LinkageError) thrown.getCause());
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The generic cast lets any throwable, checked or not, leave without a throws clause;
         * callers write throw only to satisfy the compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static Object iv(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int state = 0;
        while (state == 0) {
            MethodHandle handleOut;
            try {
                state = 2;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                char[] keyChars = name.toCharArray();
                // Each int combines two chars of name, the odd-index one shifted into the high 16
                // bits, so name must have at least eight chars or indexing throws.
                int[] keys = {keyChars[1] << 16 | keyChars[0], keyChars[3] << 16 | keyChars[2],
                        keyChars[5] << 16 | keyChars[4], keyChars[7] << 16 | keyChars[6]};
                // Decodes the owner class, member name and descriptor packed into the encoded argument
                char[] data = encoded.toCharArray();
                int len = data.length;
                for (int i = 0; i < len; i++) {
                    // The state words are mixed for 48 rounds before each group of eight chars and
                    // carry over between groups.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (keys[j % 4] + j);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (keys[j % 4] + j);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (keys[j % 4] + j);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (keys[j % 4] + j);
                        }
                    }
                    // Storing the XOR into a char narrows it to 16 bits, so s0 and s2 contribute
                    // their high halves and s1 and s3 their low halves.
                    switch (i % 8) {
                        case 0:
                            data[i] ^= s0 >> 16;
                            break;
                        case 1:
                            data[i] ^= s1;
                            break;
                        case 2:
                            data[i] ^= s2 >> 16;
                            break;
                        case 3:
                            data[i] ^= s3;
                            break;
                        case 4:
                            data[i] ^= s0 >> 16;
                            break;
                        case 5:
                            data[i] ^= s1;
                            break;
                        case 6:
                            data[i] ^= s2 >> 16;
                            break;
                        case 7:
                            data[i] ^= s3;
                            break;
                        default:
                            break;
                    }
                }
                // The layout is: a length L at index 1, the owner name from index 2, a length M at
                // L+2, the member name from L+3, and the descriptor after that; L=4 and M=2 give
                // the owner at 2 to 5, the name at 7 to 8 and the descriptor from 9.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                // 184 leads to findStatic; any other value in data[0] leads to findVirtual.
                switch (data[0]) {
                    case 184:
                        handleOut = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), ji.class.getClassLoader()));
                        break;
                    default:
                        handleOut = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), ji.class.getClassLoader()));
                        break;
                }
                // Adapts the resolved handle to the site's requested type; site checks the type of
                // the returned target again.
                handleOut = handleOut.asType(type);
            } catch (Exception e) {
                // With state already at 2 the loop stops here, so any exception leads to the
                // BootstrapMethodError below.
                continue;
            }
            // The constant site binds its target once for the slot that caches it.
            return new ConstantCallSite(handleOut);
        }
        throw new BootstrapMethodError();
    }
}

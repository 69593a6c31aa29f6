/*
 * Walks an eI table at cursor c, the field inherited from J. It reads the float in d.b, reads the
 * short in d.v, and replaces that short. remove checks a count, then performs the removal through
 * four call sites on a that are linked on first use. Each site$N helper caches its linked site or
 * its LinkageError in one slot of Linkage$.cells. Hr is the bootstrap that builds each site. It
 * XORs its data argument with a keystream seeded by name, and reads the result as a class, a
 * method name and a descriptor.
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

class eK extends gnu.trove.c.a.J implements gnu.trove.d.K {
    final eI d;

    /**
     * hash becomes d, which every element read and write below uses, while map goes only to the J
     * superclass constructor.
     */
    eK(eI hash, eI map) {
        super(map);
        this.d = hash;
    }

    @Override
    public void c() {
        // c() only delegates to the inherited b(); the accessors below read at c without calling
        // b() themselves.
        b();
    }

    @Override
    public float a() {
        return d.b[c];
    }

    @Override
    public short cs_() {
        return d.v[c];
    }

    @Override
    public short a(final short value) {
        // The old short is read before the slot is overwritten so it can be returned; if v[c]
        // holds 7 and value is 9, v[c] becomes 9 and 7 is returned.
        final short oldValue = cs_();
        d.v[c] = value;
        return oldValue;
    }

    @Override
    public void remove() {
        // When the int that site$0 reads from a differs from b, remove throws before any of the
        // calls below run.
        if (b != site$0(a))
            throw new ConcurrentModificationException();
        // site$1 runs on a before site$2 acts on d at index c; site$3 with false sits in finally,
        // so it runs even when either call throws.
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }
        // b is lowered only when both calls completed, since an exception from them skips this
        // line.
        --b;
    }

    /**
     * Bootstrap that returns a ConstantCallSite. It derives a keystream from the first eight chars
     * of name, XORs it over data, and resolves the result as a method reference adapted to type.
     * Any exception ends in a BootstrapMethodError.
     */
    private static Object Hr(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        int i = 0;
        Object result = null;
        int stage = 0;
        Exception cause = null;
        // stage becomes 2 at the start of the first pass, so the continue in the catch leaves the
        // loop and reaches the throw at the end; the body never runs twice.
        while (stage == 0) {
            MethodHandle mh;
            try {
                stage = 2;
                int s0 = 0, s1 = 0, s2 = 0, s3 = 0;
                int[] scrambler = new int[4];
                // name needs at least eight chars, packed in pairs into four ints; for example,
                // key[0] fills the low 16 bits of scrambler[0] and key[1] fills the high 16 bits.
                char[] key = name.toCharArray();
                scrambler[0] = (key[1] << 16) | key[0];
                scrambler[1] = (key[3] << 16) | key[2];
                scrambler[2] = (key[5] << 16) | key[4];
                scrambler[3] = (key[7] << 16) | key[6];
                char[] chars = data.toCharArray();
                int len = chars.length;
                for (i = 0; i < len; i++) {
                    // At positions 0, 8, 16 and so on, the four state words are remixed through 48
                    // rounds, each adding one scrambler word plus the round number, so each block
                    // of eight chars uses fresh state.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            s1 += s0 + ((s0 << 6) ^ (s0 >> 8)) + (scrambler[j % 4] + j);
                            s0 += s1 + ((s1 << 6) ^ (s1 >> 8)) + (scrambler[j % 4] + j);
                            s3 += s2 + ((s2 << 6) ^ (s2 >> 8)) + (scrambler[j % 4] + j);
                            s2 += s3 + ((s3 << 6) ^ (s3 >> 8)) + (scrambler[j % 4] + j);
                        }
                    }
                    // Positions 0, 2, 4 and 6 XOR with the upper 16 bits of s0 or s2; the odd
                    // positions XOR with s1 or s3, of which the char cast keeps the low 16 bits.
                    // XOR with the same stream restores the input.
                    switch (i % 8) {
                        case 7:
                            chars[i] = (char) (s3 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) ((s2 >> 16) ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (s1 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) ((s0 >> 16) ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (s3 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) ((s2 >> 16) ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (s1 ^ chars[i]);
                            break;
                        case 0:
                            chars[i] = (char) ((s0 >> 16) ^ chars[i]);
                            break;
                    }
                }
                // chars[1] is the class-name length n, and the name occupies 2..n+1. chars[n+2] is
                // the method-name length m, and that name starts at n+3. Everything from n+m+3 on
                // is the descriptor. With n=3 and m=2, the descriptor starts at index 8.
                Class<?> ownerCls = Class.forName(new String(chars, 2, chars[1]));
                // Only the marker char in the case label selects a static lookup; any other first
                // char gives a virtual lookup, whose handle takes the receiver as its first
                // argument.
                switch (chars[0]) {
                    case '¸':
                        mh = lookup.findStatic(ownerCls, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(chars, chars[1] + chars[chars[1] + 2] + 3, (chars.length - (chars[1] + chars[chars[1] + 2] + 3))),
                                        eK.class.getClassLoader()));
                        break;
                    default:
                        mh = lookup.findVirtual(ownerCls, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(chars, chars[1] + chars[chars[1] + 2] + 3, (chars.length - (chars[1] + chars[chars[1] + 2] + 3))),
                                        eK.class.getClassLoader()));
                        break;
                }
                // asType fits the handle to the requested call-site type, for example by casting a
                // receiver to Object, and throws if no such conversion exists.
                mh = mh.asType(type);
            } catch (Exception e) {
                cause = e;
                continue;
            }
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 holds this site. The first caller links it through handle$0 and Hr. A LinkageError is
     * stored in the same slot, so later calls rethrow it instead of linking again.
     */
    private static int site$0(Object arg0) {
        Linkage$ linker = Linkage$.cells.get(0);
        if (linker == null) {
            try {
                linker = Linkage$.keep(0, Linkage$.site(eK.handle$0(), MethodHandles.lookup(), "",
                        eK.type$1(), ""), null);
            } catch (LinkageError error) {
                linker = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands the exact static type (Object)int from type$1, hence the direct
            // int cast; pass rethrows any failure without wrapping.
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Looks up the static bootstrap in this class once and keeps it in slot 1; failure turns
     * reflective exceptions into the matching LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) {
            try {
                linker = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(eK.class, "", eK.type$0()), null);
            } catch (ReflectiveOperationException error) {
                linker = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linker = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Bootstrap shape matching Hr: lookup, name, requested type and data, returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] paramTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static MethodType type$1() {
        Class<?>[] paramTypes = new Class<?>[] { Object.class };
        return MethodType.methodType(int.class, paramTypes);
    }

    /**
     * Follows the site$0 pattern in slot 2 for a void call on one Object; remove calls it before
     * site$2.
     */
    private static void site$1(Object arg0) {
        Linkage$ linker = Linkage$.cells.get(2);
        if (linker == null) {
            try {
                linker = Linkage$.keep(2, Linkage$.site(eK.handle$0(), MethodHandles.lookup(), "",
                        eK.type$2(), ""), null);
            } catch (LinkageError error) {
                linker = Linkage$.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        Class<?>[] paramTypes = new Class<?>[] { Object.class };
        return MethodType.methodType(void.class, paramTypes);
    }

    /**
     * Slot 3 holds a void call taking an Object and an int; remove passes d and the cursor c.
     */
    private static void site$2(Object arg0, int arg1) {
        Linkage$ linker = Linkage$.cells.get(3);
        if (linker == null) {
            try {
                linker = Linkage$.keep(3, Linkage$.site(eK.handle$0(), MethodHandles.lookup(), "",
                        eK.type$3(), ""), null);
            } catch (LinkageError error) {
                linker = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$3() {
        Class<?>[] paramTypes = new Class<?>[] { Object.class, int.class };
        return MethodType.methodType(void.class, paramTypes);
    }

    /**
     * Slot 4 holds a void call taking an Object and a boolean; remove calls it from its finally
     * block.
     */
    private static void site$3(Object arg0, boolean arg1) {
        Linkage$ linker = Linkage$.cells.get(4);
        if (linker == null) {
            try {
                linker = Linkage$.keep(4, Linkage$.site(eK.handle$0(), MethodHandles.lookup(), "",
                        eK.type$4(), ""), null);
            } catch (LinkageError error) {
                linker = Linkage$.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$4() {
        Class<?>[] paramTypes = new Class<?>[] { Object.class, boolean.class };
        return MethodType.methodType(void.class, paramTypes);
    }

    /**
     * One slot entry, holding either the linked value or the LinkageError raised while linking;
     * exactly one of the two is expected to be non-null.
     */
    private static final class Linkage$ {
        /**
         * Five slots: slot 0 and slots 2 to 4 hold the sites of site$0 to site$3, and slot 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage$(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static Linkage$ keep(int i, Object v, LinkageError e) {
            // compareAndSet stores only the first racing result; a losing thread returns the entry
            // already present, so every thread sees one outcome per slot.
            cells.compareAndSet(i, null, new Linkage$(v, e));
            return cells.get(i);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args are lookup, name, type and data. The result must be a CallSite whose target type
         * equals args[2]; otherwise a ClassCastException or WrongMethodTypeException is raised and
         * then wrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site;
                site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!(((CallSite) site).getTarget().type().equals(args[2])))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
         * result through identity for class args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A cause that is already a LinkageError is returned directly. Otherwise the exception
         * kind picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default, and the original cause is attached.
         */
        static LinkageError failure(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError)
                return (LinkageError) t.getCause();
            LinkageError cause = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException)
                cause = new IllegalAccessError(t.getMessage());
            if (t instanceof NoSuchMethodException)
                cause = new NoSuchMethodError(t.getMessage());
            if (t instanceof NoSuchFieldException)
                cause = new NoSuchFieldError(t.getMessage());
            cause.initCause(t.getCause() == null ? t : t.getCause());
            return cause;
        }

        /**
         * The cast to T is erased, so any Throwable, checked or not, is rethrown unchanged; the
         * RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

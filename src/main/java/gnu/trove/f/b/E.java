/*
 * Gives access to the byte at the inherited slot c of the B instance d, calling the inherited b()
 * before each read. remove() first checks the count b against an int obtained from the inherited
 * object a through a lazily linked call site. It then runs three more linked calls on a and on d
 * with slot c, and lowers b by one. Each call site is bound once by a bootstrap handle found on E,
 * and Linkage$ cells cache the bound result or the LinkageError that linking raised.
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

class E extends gnu.trove.c.a.J
        implements gnu.trove.d.g {
    /**
     * The B whose byte array b is read at slot c. The constructor gives the superclass a separate
     * ab instance.
     */
    final B d;

    E(B map, gnu.trove.c.a.ab hash) {
        super(hash);
        d = map;
    }

    @Override
    public byte a() {
        // b() runs before the read, so the byte returned is the one at slot c as that call leaves
        // it. Each call to a() therefore invokes b() again.
        b();
        return d.b[c];
    }

    @Override
    public void remove() {
        // The int from the first linked call on a must match the count b held here. A mismatch
        // throws before any change is made.
        if (b != site$0(a))
            throw new ConcurrentModificationException();
        // The call on a with false sits in finally, so it runs whether or not the two calls before
        // it throw.
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }
        // b drops by one only after both calls return, keeping it equal to what the next check
        // reads from a. If either call throws, b is left unchanged.
        b -= 1;
    }

    // Decodes the encoded target description and binds it as a constant call site.
    private static Object ie(MethodHandles.Lookup lookup, String name, MethodType type, String spec) {
        // Needs a name of at least eight chars. Any exception during the single pass is caught,
        // and the method then throws a BootstrapMethodError without a cause.
        int round = 0;
        Object target = null;
        int state = 0;
        Exception lastError = null;
        // Setting state to 2 first makes the body run once, whether it returns or catches.
        while (state == 0)
            try {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] key = new int[4];
                char[] chars = name.toCharArray();
                // Two name chars make each key word, with the odd index in the upper half. For
                // example, chars 0x41 and 0x42 at indexes 0 and 1 give 0x00420041.
                key[0] = (chars[1] << '\020' | chars[0]);
                key[1] = (chars[3] << '\020' | chars[2]);
                key[2] = (chars[5] << '\020' | chars[4]);
                key[3] = (chars[7] << '\020' | chars[6]);
                chars = spec.toCharArray();
                int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    // Every eighth position runs 48 more rounds on the running accumulators. Since
                    // they carry over, the chars at position 8 depend on the rounds done for
                    // position 0 too.
                    if (pos % 8 == 0)
                        for (round = 0; round <= 47; round++) {
                            h1 += (h0 + (h0 << 6 ^ h0 >> 8) + (key[(round % 4)] + round));
                            h0 += (h1 + (h1 << 6 ^ h1 >> 8) + (key[(round % 4)] + round));
                            h3 += (h2 + (h2 << 6 ^ h2 >> 8) + (key[(round % 4)] + round));
                            h2 += (h3 + (h3 << 6 ^ h3 >> 8) + (key[(round % 4)] + round));
                        }
                    // Positions 0, 2, 4 and 6 use the top 16 bits of h0 or h2, and positions 1, 3,
                    // 5 and 7 the bottom 16 bits of h1 or h3; the char cast keeps 16 bits either
                    // way.
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) (h0 >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (h1 ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) (h2 >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (h3 ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) (h0 >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (h1 ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) (h2 >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (h3 ^ chars[pos]);
                            break;
                    }
                }
                // Layout after the pass: chars[1] gives the class name length n read from index 2,
                // chars[2+n] gives the method name length m read from 3+n, and the descriptor
                // fills the rest. For example, n=4 and m=2 put the name at 7 and 8 and the
                // descriptor from 9.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle handle;
                // chars[0] equal to 0xB8 selects a static lookup; any other value selects a
                // virtual lookup.
                switch (chars[0]) {
                    case '\u00b8':
                        handle = lookup.findStatic(owner, new String(chars, 3 + chars[1], chars[(2 + chars[1])]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(2 + chars[1])] + 3, chars.length - (chars[1] + chars[(2 + chars[1])] + 3)), E.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(chars, 3 + chars[1], chars[(2 + chars[1])]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(2 + chars[1])] + 3, chars.length - (chars[1] + chars[(2 + chars[1])] + 3)), E.class.getClassLoader()));
                }
                // The handle is adapted to the caller's requested type before being bound as a
                // constant call site. A failed adaptation is caught like any other exception here.
                MethodHandle adapted = handle.asType(type);
                return new ConstantCallSite(adapted);
            } catch (Exception e) {
                lastError = e;
            }
        Exception cause = lastError;
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 on first use, with type (Object)int, and keeps a LinkageError there instead if
     * linking fails. It then returns the int the target gives for the object passed in.
     */
    private static int site$0(Object target) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null)
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$1() {
        Class[] parameters = {Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Caches in cell 1 the static method of E matching type$0. Reflective failures are mapped to a
     * LinkageError by failure and rethrown on every later call.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(E.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Uses cell 2 for a void target taking one Object, linked the same way as site$0.
     */
    private static void site$1(Object target) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class[] parameters = {Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses cell 3 for a void target taking an Object and an int. remove() passes d and slot c.
     */
    private static void site$2(Object target, int index) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null)
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, index);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class[] parameters = {Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses cell 4 for a void target taking an Object and a boolean, called from remove()'s finally
     * block.
     */
    private static void site$3(Object target, boolean flag) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null)
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, flag);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class[] parameters = {Object.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on use.
    private static final class Linkage$ {
        /**
         * Cell 1 holds the bootstrap handle, and cells 0, 2, 3 and 4 hold the call sites of site$0
         * to site$3.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only the first result stored into an empty cell is kept, so racing threads all end
            // up using one linked value or one error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each use, so a failed link is never retried.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap is invoked with the Lookup, a name, the MethodType and a spec, in
                // that order, so arguments[2] is the requested type checked below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                // Errors propagate as they are; any other throwable becomes the cause of a new
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Prefers an existing LinkageError cause. Otherwise it maps IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException to their matching errors, and
            // anything else to IncompatibleClassChangeError.
            if ((thrown.getCause() instanceof LinkageError))
                return (LinkageError) thrown.getCause();
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException))
                error = new IllegalAccessError(thrown.getMessage());
            if ((thrown instanceof NoSuchMethodException))
                error = new NoSuchMethodError(thrown.getMessage());
            if ((thrown instanceof NoSuchFieldException))
                error = new NoSuchFieldError(thrown.getMessage());
            ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError) error;
        }

        /**
         * Throws its argument unchecked, since T is inferred as RuntimeException where it is used.
         * It is declared to return RuntimeException only so callers can write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T {
            throw (T) thrown;
        }
    }
}

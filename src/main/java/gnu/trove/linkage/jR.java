/*
 * Exposes the slot of the table d at the inherited index c: a() reads its short entry, ea_() and
 * a(int) read and replace its int entry, and c() only delegates to the inherited b(). remove()
 * reaches its collaborators through lazily linked method handles rather than direct calls. Each
 * site$N method links its target once through the bootstrap dC, caches the CallSite or the
 * LinkageError in the shared Linkage$ cells, and then invokes it. Slots 0, 2, 3 and 4 hold call
 * sites, and slot 1 holds the bootstrap handle that all four reuse.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.jN;
import gnu.trove.c.a.J;
import gnu.trove.d.aq;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class jR extends J implements aq {

    /**
     * Table indexed at c by the accessors and passed with c to the third linked call in remove().
     */
    final jN d;

    /**
     * Both arguments have the same type, but only parentTable goes to the superclass; tab is the
     * table the accessors index.
     */
    public jR(jN tab, jN parentTable) {
        super(parentTable);
        d = tab;
    }

    @Override
    public void c() {
        b();
    }

    @Override
    public short a() {
        return d.b[c];
    }

    @Override
    public int ea_() {
        return d.v[c];
    }

    /**
     * Reads the old value through ea_() before overwriting it, so the caller gets back what was
     * replaced.
     */
    @Override
    public int a(int val) {
        int old = ea_();
        d.v[c] = val;
        return old;
    }

    @Override
    public void remove() {
        // The int produced from a by the first linked call must still equal b; on a mismatch the
        // method throws before any state changes.
        if (b != site$0(a)) throw new ConcurrentModificationException();
        // The middle two calls sit in try so that the final call on a with false runs even when
        // one of them throws.
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }
        // Reached only if the try block completed; if a call threw, the exception passes this line
        // and b keeps its old value.
        b--;
    }

    // Bootstrap for the dynamic call sites: decodes the target class, name and descriptor, then binds the handle.
    private static Object dC(MethodHandles.Lookup l, String n, MethodType t, String s) {
        Exception x = null;
        boolean done = false;
        while (!done) try {
            done = true;
            int k0, k1, k2, k3;
            k0 = k1 = k2 = k3 = 0;
            int[] v = new int[4];
            {
                // Builds four key words from the first eight chars of n, with chars 2i and 2i+1 as
                // the low and high halves of v[i]; a shorter n throws and ends in
                // BootstrapMethodError.
                char[] k = n.toCharArray();
                v[0] = (k[1] << 16) | k[0];
                v[1] = (k[3] << 16) | k[2];
                v[2] = (k[5] << 16) | k[4];
                v[3] = (k[7] << 16) | k[6];
            }
            char[] cs = s.toCharArray();
            // At every eighth char the four running words are stirred for 48 rounds with v and the
            // round number, then each char of the block is XORed with 16 bits of one word. The
            // state carries from block to block, so chars must be processed in order from the
            // start.
            for (int i = 0, limit = cs.length; i < limit; i++) {
                if ((i % 8) == 0) {
                    for (int j = 0; j <= 47; j++) {
                        k1 = k1 + k0 + (k0 << 6 ^ k0 >> 8) + (v[j % 4] + j);
                        k0 = k0 + k1 + (k1 << 6 ^ k1 >> 8) + (v[j % 4] + j);
                        k3 = k3 + k2 + (k2 << 6 ^ k2 >> 8) + (v[j % 4] + j);
                        k2 = k2 + k3 + (k3 << 6 ^ k3 >> 8) + (v[j % 4] + j);
                    }
                }
                switch (i % 8) {
                case 0: cs[i] = (char) (cs[i] ^ (k0 >> 16)); break;
                case 1: cs[i] = (char) (cs[i] ^ (k1)); break;
                case 2: cs[i] = (char) (cs[i] ^ (k2 >> 16)); break;
                case 3: cs[i] = (char) (cs[i] ^ (k3)); break;
                case 4: cs[i] = (char) (cs[i] ^ (k0 >> 16)); break;
                case 5: cs[i] = (char) (cs[i] ^ (k1)); break;
                case 6: cs[i] = (char) (cs[i] ^ (k2 >> 16)); break;
                case 7: cs[i] = (char) (cs[i] ^ (k3)); break;
                }
            }
            // Decoded layout: cs[1] is the class-name length L with the name at 2..L+1, cs[L+2] is
            // the method-name length M with the name from L+3, and the descriptor fills the rest
            // from L+M+3. For L=5 and M=3, that means class at 2..6, name at 8..10 and descriptor
            // from 11.
            Class k = Class.forName(new String(cs, 2, cs[1]));
            MethodHandle mh = null;
            // The value 0xb8 in cs[0] selects findStatic; any other value selects findVirtual,
            // whose handle takes the receiver as its first argument.
            switch (cs[0]) {
            case 0xb8:
                mh = l.findStatic(k, new String(cs, cs[1] + 3, cs[cs[1] + 2]), MethodType.fromMethodDescriptorString(new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)), jR.class.getClassLoader()));
                break;
            default:
                mh = l.findVirtual(k, new String(cs, cs[1] + 3, cs[cs[1] + 2]), MethodType.fromMethodDescriptorString(new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)), jR.class.getClassLoader()));
                break;
            }
            // asType adapts the found handle to the requested type t, and the ConstantCallSite
            // keeps that target for good.
            return new ConstantCallSite(mh.asType(t));
        } catch (Exception e) { x = e; }
        // Any exception from decoding, class loading or lookup is reported as a
        // BootstrapMethodError.
        throw new BootstrapMethodError();
    }

    /**
     * Returns the int that the linked target computes from a, for remove()'s check. Linking is
     * tried only while slot 0 is empty. A LinkageError is cached there as well, so later calls
     * rethrow it instead of linking again.
     */
    private static int site$0(Object a) {
        Linkage$ ic = Linkage$.cells.get(0);
        if (ic == null) try {
            ic = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError err) {
            ic = Linkage$.keep(0, null, err);
        }
        try {
            // invokeExact needs the exact type (Object)int, hence the cast of a to Object and of
            // the result to int.
            return (int) ((CallSite) ic.get()).getTarget().invokeExact((Object) a);
        } catch (Throwable th) {
            throw Linkage$.<RuntimeException>pass(th);
        }
    }

    /**
     * Looks up the static bootstrap on jR with type$0's signature. A ReflectiveOperationException
     * is turned into the matching LinkageError so it can be cached in slot 1 like any other
     * failure.
     */
    private static MethodHandle handle$0() {
        Linkage$ ic = Linkage$.cells.get(1);
        if (ic == null) try {
            ic = Linkage$.keep(1, MethodHandles.lookup().findStatic(jR.class, "", type$0()), null);
        } catch (ReflectiveOperationException rfe) {
            ic = Linkage$.keep(1, null, Linkage$.failure(rfe));
        } catch (LinkageError err) {
            ic = Linkage$.keep(1, null, err);
        }
        return (MethodHandle) ic.get();
    }

    private static MethodType type$0() {
        // Matches dC's parameter list: lookup, name, requested type and encoded string, returning
        // Object.
        Class<?>[] cs = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, cs);
    }

    private static MethodType type$1() {
        // Type of site 0, (Object)int; Linkage$.site requires the bound target to have exactly
        // this type.
        Class<?>[] cs = { Object.class };
        return MethodType.methodType(Integer.TYPE, cs);
    }

    /**
     * Void call on a, linked and cached in slot 2; remove() runs it first inside its try block.
     */
    private static void site$1(Object a) {
        Linkage$ ic = Linkage$.cells.get(2);
        if (ic == null) try {
            ic = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError err) {
            ic = Linkage$.keep(2, null, err);
        }
        try {
            ((CallSite) ic.get()).getTarget().invokeExact((Object) a);
        } catch (Throwable th) {
            throw Linkage$.<RuntimeException>pass(th);
        }
    }

    private static MethodType type$2() {
        Class<?>[] cs = { Object.class };
        return MethodType.methodType(Void.TYPE, cs);
    }

    /**
     * Receives the table d and index c from remove(), linked in slot 3 with type (Object,
     * int)void.
     */
    private static void site$2(Object a, int i) {
        Linkage$ ic = Linkage$.cells.get(3);
        if (ic == null) try {
            ic = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
        } catch (LinkageError err) {
            ic = Linkage$.keep(3, null, err);
        }
        try {
            ((CallSite) ic.get()).getTarget().invokeExact((Object) a, (int) i);
        } catch (Throwable th) {
            throw Linkage$.<RuntimeException>pass(th);
        }
    }

    private static MethodType type$3() {
        Class<?>[] cs = { Object.class, Integer.TYPE };
        return MethodType.methodType(Void.TYPE, cs);
    }

    /**
     * Called from remove()'s finally block with false, linked in slot 4 with type (Object,
     * boolean)void.
     */
    private static void site$3(Object a, boolean b) {
        Linkage$ ic = Linkage$.cells.get(4);
        if (ic == null) try {
            ic = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
        } catch (LinkageError err) {
            ic = Linkage$.keep(4, null, err);
        }
        try {
            ((CallSite) ic.get()).getTarget().invokeExact((Object) a, (boolean) b);
        } catch (Throwable th) {
            throw Linkage$.<RuntimeException>pass(th);
        }
    }

    private static MethodType type$4() {
        Class<?>[] cs = { Object.class, Boolean.TYPE };
        return MethodType.methodType(Void.TYPE, cs);
    }

    // Links each call site once and caches either the result or the linkage error.
    private static final class Linkage$ {

        /**
         * Five slots: call sites in 0, 2, 3 and 4, and the bootstrap handle in 1. A slot stays
         * null until its first linkage attempt.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage$(Object o, LinkageError x) {
            value = o;
            error = x;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race, the first entry
         * stored wins and every caller returns that same entry.
         */
        static Linkage$ keep(int idx, Object o, LinkageError x) {
            cells.compareAndSet(idx, null, new Linkage$(o, x));
            return cells.get(idx);
        }

        Object get() {
            // A cached failure is rethrown on every use, so a site that failed to link keeps
            // failing the same way.
            if (error != null) throw error; else return value;
        }

        /**
         * as holds lookup, name, type and encoded string, with as[2] as the expected MethodType. A
         * result that is not a CallSite, or whose target type differs, becomes a
         * BootstrapMethodError, as does any other non-Error throwable. Errors pass through
         * unchanged.
         */
        static Object site(MethodHandle h, Object... as) {
            Object o;
            try {
                o = h.invokeWithArguments(as);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) o).getTarget().type().equals(as[2])) throw new WrongMethodTypeException();
            } catch (Error err) { throw err; } catch (Throwable th) { throw new BootstrapMethodError(th); }
            return o;
        }

        static Object constant(MethodHandle h, Object... as) {
            try {
                // Requires at least two parameters with a Lookup first; the result then goes
                // through identity on the Class in as[2], so a value of another type fails.
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) as[2]).invoke(h.invokeWithArguments(as));
            } catch (Error err) { throw err; } catch (Throwable th) { throw new BootstrapMethodError(th); }
        }

        static LinkageError failure(ReflectiveOperationException x) {
            // A LinkageError cause is returned as is. Otherwise access, missing-method and
            // missing-field exceptions map to the matching Error, and the rest map to
            // IncompatibleClassChangeError. The cause is set to the original cause, or to x when
            // there is none.
            if (x.getCause() instanceof LinkageError) return (LinkageError) x.getCause();
            LinkageError ret = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) ret = new IllegalAccessError(x.getMessage());
            if (x instanceof NoSuchMethodException) ret = new NoSuchMethodError(x.getMessage());
            if (x instanceof NoSuchFieldException) ret = new NoSuchFieldError(x.getMessage());
            ret.initCause(x.getCause() == null ? x : x.getCause());
            return ret;
        }

        /**
         * T is erased, so the cast is unchecked and x is thrown unchanged, even a checked
         * exception. The return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T) x; }

    }

}

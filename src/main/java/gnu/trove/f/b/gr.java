package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.Q;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Iterates over a go instance, returning the int in d.b at position c after calling b() to move.
 * remove does its count check, the removal and a flag reset through five static helpers. Each
 * helper links a CallSite through the local bootstrap method on its first call and caches the
 * site, or the LinkageError it raised, in its own slot of LinkageCell.cells. Slot 1 holds the
 * bootstrap handle, which every helper fetches through linkHandle while linking.
 */
class gr extends J implements Q {

    /**
     * Creates an iterator over the specified map
     */
    gr(go kv, ab mx) { super(mx); d = kv; }

    @Override
    public int a() { b(); return d.b[c]; }

    @Override
    public void remove() {
        // b must equal the int modCountOf returns for a, otherwise the call throws before changing
        // anything.
        if (b != (modCountOf(a))) { throw new ConcurrentModificationException(); } else {
            // The finally block resets the flag through setModifying(a, false) even if removeAt
            // throws.
            try { markModifying(a); removeAt(d, c); }
            finally { setModifying(a, false); }
            // b is decremented only after a removal that returned normally.
            b--;
        }
    }

    /**
     * The go instance whose b array is read at index c.
     */
    final go d;

    // Resolves a call site from the encoded owner, name and descriptor in dst, keyed by src.
    private static Object bootstrap(
      MethodHandles.Lookup l, String src, MethodType mt, String dst) {
        // Each pass sets e to 2, so the body runs at most once; an exception is kept in x,
        // continue fails the loop test, and a BootstrapMethodError without a cause follows.
        Exception x = null;
        int e = 0;
        while (e == 0) {
            MethodHandle mh;
            try {
                e = 2;
                int hoa = 0, hob = 0, hoa1 = 0, hoa0 = 0;
                int[] kzz = new int[4];
                char[] cs = src.toCharArray();
                // The first eight chars of src become four ints, the odd-index char in the high 16
                // bits; a shorter src throws here and ends as BootstrapMethodError.
                kzz[0] = (cs[1] << 16) | cs[0];
                kzz[1] = (cs[3] << 16) | cs[2];
                kzz[2] = (cs[5] << 16) | cs[4];
                kzz[3] = (cs[7] << 16) | cs[6];
                cs = dst.toCharArray();
                int ncs = cs.length;
                // Every eighth char, four running ints are advanced through 48 rounds keyed by
                // kzz, then each dst char is XORed in place with a half of one of them picked by i
                // % 8.
                for (int i = 0; i < ncs; i++) {
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            hob += hoa + (hoa << 6 ^ hoa >> 8) + (kzz[j % 4] + j);
                            hoa += hob + (hob << 6 ^ hob >> 8) + (kzz[j % 4] + j);
                            hoa0 += hoa1 + (hoa1 << 6 ^ hoa1 >> 8) + (kzz[j % 4] + j);
                            hoa1 += hoa0 + (hoa0 << 6 ^ hoa0 >> 8) + (kzz[j % 4] + j);
                        }
                    }
                    switch (i % 8) {
                    case 0: cs[i] ^= (char)(hoa >> 16);break;
                    case 1: cs[i] ^= (char)hob;break;
                    case 2: cs[i] ^= (char)(hoa1 >> 16);break;
                    case 3: cs[i] ^= (char)hoa0;break;
                    case 4: cs[i] ^= (char)(hoa >> 16);break;
                    case 5: cs[i] ^= (char)hob;break;
                    case 6: cs[i] ^= (char)(hoa1 >> 16);break;
                    case 7: cs[i] ^= (char)hoa0;break;
                    }
                }
                // cs[1] gives the owner name length from index 2; with cs[1] = 5 the owner is at
                // 2..6, cs[7] holds the method name length, a 3-char name is at 8..10 and the
                // descriptor runs from 11 to the end.
                Class<?> q = Class.forName(new String(cs, 2, cs[1]));
                // First char 0xb8 uses findStatic; any other value uses findVirtual on q.
                switch (cs[0]) {
                  case 0xb8: mh = l.findStatic(q,
                    new String(cs, cs[1] + 3, cs[(cs[1] + 2)]),
                    MethodType.fromMethodDescriptorString(new String(cs, cs[1] +
                    cs[(cs[1] + 2)] + 3, cs.length - (cs[1] + cs[(cs[1] + 2)] +
                    3)), gr.class.getClassLoader()));
                        break;
                  default: mh = l.findVirtual(q,
                    new String(cs, cs[1] + 3, cs[(cs[1] + 2)]),
                    MethodType.fromMethodDescriptorString(new String(cs, cs[1] +
                    cs[(cs[1] + 2)] + 3, cs.length - (cs[1] + cs[(cs[1] + 2)] +
                    3)), gr.class.getClassLoader()));
                }mh = mh.asType(mt);
            } catch (Exception w) { x = w; continue; }
            // mh was already adapted with asType(mt), so the site's target type matches what site
            // verifies.
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }
    /**
     * Stores one resolved value or one LinkageError per slot; five slots, 0 to 4.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) {
            this.value = value; this.error = error;
        }
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            // Only the first cell stored in a slot is kept; a thread that loses the race returns
            // the winner's cell instead of its own.
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }
        Object get() {
            // The cached error is rethrown on every call, so a failed link is never retried.
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle lightbulb, Object... args) {
            try {
                Object callSite = lightbulb.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // args[2] is the expected type; Errors propagate unchanged and every other
                // throwable, including those thrown here, is wrapped in BootstrapMethodError.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle lightbulb, Object... args) {
            try {
                // The handle must take at least two parameters, the first a Lookup; its result is
                // cast through an identity handle of the class in args[2].
                if (lightbulb.type().parameterCount() < 2 || lightbulb.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(lightbulb.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is returned directly; otherwise the last matching check decides
            // the error type, IncompatibleClassChangeError is the default, and the cause, or the
            // exception itself, is attached.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }
        /**
         * Rethrows any throwable unchecked through the cast to T; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T) x; }
    }
    /**
     * Slot 0, call site type (Object)int; linked only while the slot is empty.
     */
    private static int modCountOf(Object a) {
        LinkageCell c = LinkageCell.cells.get(0);
        if (c == null) try {
            c = LinkageCell.keep(0, LinkageCell.site(linkHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
        } catch (LinkageError e) { c = LinkageCell.keep(0, null, e); }
        try { return (int) ((CallSite) c.get()).getTarget().invokeExact(a); }
        catch (Throwable t) { throw LinkageCell.pass(t); }
    }
    /**
     * Slot 1 caches the bootstrap handle; reflective failures are mapped by failure first.
     */
    private static MethodHandle linkHandle() {
        LinkageCell c = LinkageCell.cells.get(1);
        if (c == null) try {
            c = LinkageCell.keep(1, MethodHandles.lookup().findStatic(gr.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) { c = LinkageCell.keep(1, null, LinkageCell.failure(e)); }
        catch (LinkageError e) { c = LinkageCell.keep(1, null, e); }
        return (MethodHandle) c.get();
    }
    private static MethodType bootstrapType() { 
        return MethodType.methodType(Object.class,
            new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });}
    private static MethodType intOfObjectType() { 
        return MethodType.methodType(int.class,
            new Class<?>[] { Object.class });}
    /**
     * Slot 2, type (Object)void; called first in remove.
     */
    private static void markModifying(Object a) {
        LinkageCell c = LinkageCell.cells.get(2);
        if (c == null) try {
            c = LinkageCell.keep(2, LinkageCell.site(linkHandle(), MethodHandles.lookup(), "", voidOfObjectType(), ""), null);
        } catch (LinkageError e) { c = LinkageCell.keep(2, null, e); }
        try { ((CallSite) c.get()).getTarget().invokeExact(a); }
        catch (Throwable t) { throw LinkageCell.pass(t); }
    }
    private static MethodType voidOfObjectType() { 
        return MethodType.methodType(void.class,
            new Class<?>[] { Object.class });}
    /**
     * Slot 3, type (Object,int)void; takes the go instance and index c.
     */
    private static void removeAt(Object a, int i) {
        LinkageCell c = LinkageCell.cells.get(3);
        if (c == null) try {
            c = LinkageCell.keep(3, LinkageCell.site(linkHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
        } catch (LinkageError e) { c = LinkageCell.keep(3, null, e); }
        try { ((CallSite) c.get()).getTarget().invokeExact(a, i); }
        catch (Throwable t) { throw LinkageCell.pass(t); }
    }
    private static MethodType voidObjectIntType() { 
        return MethodType.methodType(void.class,
            new Class<?>[] { Object.class, int.class });}
    /**
     * Slot 4, type (Object,boolean)void; remove passes false from finally.
     */
    private static void setModifying(Object a, boolean b) {
        LinkageCell c = LinkageCell.cells.get(4);
        if (c == null) try {
            c = LinkageCell.keep(4, LinkageCell.site(linkHandle(), MethodHandles.lookup(), "", voidObjectBooleanType(), ""), null);
        } catch (LinkageError e) { c = LinkageCell.keep(4, null, e); }
        try { ((CallSite) c.get()).getTarget().invokeExact(a, b); }
        catch (Throwable t) { throw LinkageCell.pass(t); }
    }
    private static MethodType voidObjectBooleanType() { 
        return MethodType.methodType(void.class,
            new Class<?>[] { Object.class, boolean.class });}
}

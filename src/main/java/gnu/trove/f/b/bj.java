/*
 * Reads and removes int values from the array v of an enclosing bf, using the inherited index c.
 * Its collection calls go through method handles linked at run time. Each helper below owns one
 * slot of Linkage.cells, builds its call site through bootstrap on first use, and then reuses the
 * stored site or the stored error. remove keeps a fixed order: the count check, beginRemove,
 * removeAt on the outer bf, and then setAllowRemove(false) in a finally block.
 */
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

class bj extends J implements Q {
    final bf d;

    bj(bf outer, ab base) { super(base); d = outer; }

    /**
     * Runs the inherited b() first and only then reads slot c of d.v, so whatever b() does happens
     * before the read.
     */
    @Override
    public int a() { b(); return d.v[c]; }

    @Override
    public void remove() {
        // The count held in b must equal the int that modCount returns for a. On a mismatch the
        // method throws before beginRemove runs, so nothing is changed.
        if (b != modCount(a)) throw new ConcurrentModificationException();
        // setAllowRemove(a, false) sits in finally, so it runs whether removeAt returns or throws.
        // An exception from either call still propagates and skips the decrement of b below.
        try { beginRemove(a); removeAt(d, c); }
        finally { setAllowRemove(a, false); }
        // This line is reached only when removeAt returned normally, and b drops by one for each
        // such removal.
        b--;
    }

    // Decodes the descriptor in e with a key taken from n and resolves the target method.
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t, String e) {
        // state is set to 2 at the start of the attempt, so the body runs once. On success it
        // returns a ConstantCallSite. Any exception ends the loop and falls through to the
        // BootstrapMethodError at the end.
        Exception failure = null; int state = 0;
        while (state == 0) {
            MethodHandle c;
            try {
                state = 2;
                // Packs the first eight chars of n into four ints, with the odd-index char in the
                // high 16 bits. A name shorter than eight chars throws here and ends in
                // BootstrapMethodError.
                int[] key = new int[4]; char[] nameChars = n.toCharArray();
                key[0] = (nameChars[1] << 16) | nameChars[0]; key[1] = (nameChars[3] << 16) | nameChars[2];
                key[2] = (nameChars[5] << 16) | nameChars[4]; key[3] = (nameChars[7] << 16) | nameChars[6];
                int v0 = 0, v1 = 0, v2 = 0, v3 = 0;
                char[] data = e.toCharArray(); int length = data.length; for (int pos = 0; pos < length; pos++) {
                    // At every eighth char, the four state ints are mixed for 48 rounds, using the
                    // key words in turn. Each char is then XORed with 16 bits of one state word
                    // chosen by its position modulo 8. Positions 0 and 4 take the high half of v0,
                    // 1 and 5 the low half of v1, 2 and 6 the high half of v2, and 3 and 7 the low
                    // half of v3.
                    if (pos % 8 == 0) for (int round = 0; round <= 47; round++) {
                        v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (key[round % 4] + round);
                        v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (key[round % 4] + round);
                        v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (key[round % 4] + round);
                        v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (key[round % 4] + round);
                    }
                    switch (pos % 8) {
                        case 0: data[pos] ^= (char) (v0 >> 16); break; case 4: data[pos] ^= (char) (v0 >> 16); break; case 1: data[pos] ^= (char) v1; break; case 5: data[pos] ^= (char) v1; break; case 2: data[pos] ^= (char) (v2 >> 16); break; case 6: data[pos] ^= (char) (v2 >> 16); break; case 3: data[pos] ^= (char) v3; break; case 7: data[pos] ^= (char) v3; break;
                    }
                }
                // The chars are read as a kind char, the class name length, the class name, the
                // method name length, the method name, and then the remainder as a descriptor. For
                // example, with data[1] = 5 the class name is chars 2 to 6 and its length sits at
                // index 7. With a method name length of 3, the descriptor then starts at index 11.
                MethodHandle found; Class<?> owner = Class.forName(new String(data, 2, data[1]));
                switch (data[0]) {
                    case 184: found = l.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), bj.class.getClassLoader())); break;
                    default: found = l.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), bj.class.getClassLoader())); break;
                }
                // asType adapts the found handle to the site type t, so a receiver typed as Object
                // is cast to the owner class on each call.
                c = found.asType(t);
            } catch (Exception ex) { failure = ex; continue; }
            return new ConstantCallSite(c);
        }
        throw new BootstrapMethodError();
    }

    /**
     * invokeExact needs the Object argument and the int cast to match modCountType exactly, so a
     * change to one must be made to the other.
     */
    private static int modCount(Object receiver) {
        Linkage x = Linkage.cells.get(0);
        // keep stores only the first result for cell 0, and it stores a LinkageError as well. A
        // failed link therefore rethrows the same error on every later call instead of retrying.
        if (x == null) try {
            x = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", modCountType(), ""), null);
        } catch (LinkageError e) {
            x = Linkage.keep(0, null, e);
        }
        try {
            Object l = x.get();
            return (int) ((CallSite) l).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage x = Linkage.cells.get(1);
        if (x == null) try {
            x = Linkage.keep(1, MethodHandles.lookup().findStatic(bj.class, "", bootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException e) {
            x = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
            x = Linkage.keep(1, null, e);
        }
        Object l = x.get();
        return (MethodHandle) l;
    }
    private static MethodType bootstrapType() { Class<?>[] ca = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class }; return MethodType.methodType(Object.class, ca); }

    private static MethodType modCountType() { Class<?>[] t = { Object.class }; return MethodType.methodType(int.class, t); }
    private static void beginRemove(Object receiver) {
        Linkage x = Linkage.cells.get(2);
        if (x == null) try {
            x = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", beginRemoveType(), ""), null);
        } catch (LinkageError e) {
            x = Linkage.keep(2, null, e);
        }
        try {
            Object l = x.get();
            ((CallSite) l).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static MethodType beginRemoveType() { Class<?>[] t = { Object.class }; return MethodType.methodType(void.class, t); }
    /**
     * Uses cell 3 and passes the outer bf as the receiver, together with the slot index.
     */
    private static void removeAt(Object receiver, int i) {
        Linkage x = Linkage.cells.get(3);
        if (x == null) try {
            x = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
        } catch (LinkageError e) {
            x = Linkage.keep(3, null, e);
        }
        try {
            Object l = x.get();
            ((CallSite) l).getTarget().invokeExact(receiver, i);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static MethodType removeAtType() { Class<?>[] t = { Object.class, int.class }; return MethodType.methodType(void.class, t); }
    private static void setAllowRemove(Object receiver, boolean allow) {
        Linkage x = Linkage.cells.get(4);
        if (x == null) try {
            x = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setAllowRemoveType(), ""), null);
        } catch (LinkageError e) {
            x = Linkage.keep(4, null, e);
        }
        try {
            Object l = x.get();
            ((CallSite) l).getTarget().invokeExact(receiver, allow);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static MethodType setAllowRemoveType() { Class<?>[] t = { Object.class, boolean.class }; return MethodType.methodType(void.class, t); }

    // Lazily linked call sites, one cell per site.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value; final LinkageError error;
        Linkage(Object o, LinkageError e) { this.value = o; this.error = e; }
        /**
         * compareAndSet fills only an empty slot. When threads race, the first stored Linkage
         * wins, and every caller gets that same one back from cells.get.
         */
        static Linkage keep(int i, Object o, LinkageError e) {
            cells.compareAndSet(i, null, new Linkage(o, e)); return cells.get(i); }
        Object get() { if (error != null) throw error; else return value;
        }
        static Object site(MethodHandle b, Object... xs) { try {
                Object o = b.invokeWithArguments(xs); if (o instanceof CallSite)
                { if (!((CallSite) o).getTarget().type().equals(xs[2])) throw new WrongMethodTypeException(); }
                else throw new ClassCastException(); return o;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        static Object constant(MethodHandle b, Object... xs) { try {
                if (b.type().parameterCount() >= 2 && b.type().parameterType(0) == MethodHandles.Lookup.class) return MethodHandles.identity((Class<?>) xs[2]).invoke(b.invokeWithArguments(xs));
                else throw new BootstrapMethodError(); }
            catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        static LinkageError failure(ReflectiveOperationException e) {
            {
                if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
                LinkageError l = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) l = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException) l = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException) l = new NoSuchFieldError(e.getMessage());
                l.initCause(e.getCause() == null ? e : e.getCause());
                return l;
            }
        }
        /**
         * Rethrows any Throwable unwrapped through the unchecked cast to T. The RuntimeException
         * return type lets callers write throw pass(t), so the compiler treats the branch as
         * ended.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; } } }

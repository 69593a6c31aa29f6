/*
 * Exposes the short-to-Double entries of the backing dM object as a read-and-remove Set of
 * Map.Entry values, with iteration handed to dO. Size is read directly from a.b, while isEmpty,
 * contains, remove and clear reach the backing object through lazily linked call sites. Each
 * site$N method resolves its CallSite once through the bootstrap handle from handle$0, caches it
 * in a shared Linkage$.cells slot, and then invokes its target. wf is the bootstrap: it turns an
 * encoded string into a method handle, and Linkage$ records either the linked result or its
 * LinkageError. add and addAll always throw UnsupportedOperationException.
 */
package gnu.trove.a;

import gnu.trove.charshort.dO;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class dN extends AbstractSet {
    /**
     * Backing map object; every view operation reads or changes it, so changes made through this
     * set appear in the map.
     */
    public final dM a;

    dN(dM m) {
        this.a = m;
    }

    @Override
    public int size() {
        // Reads the count directly from a.b without going through a call site.
        return a.b.size();
    }

    @Override
    public boolean isEmpty() {
        // The first call links call-site slot 0; later calls reuse the cached site.
        return site$0(this.a);
    }

    @Override
    public boolean contains(Object o) {
        // Anything that is not a Map.Entry, including null, is reported as absent without touching
        // the backing map.
        if (o instanceof Map.Entry) {
            Object v, k;
            Map.Entry<Short, Double> e = (Map.Entry<Short, Double>) o;
            k = e.getKey();
            v = e.getValue();
            // The key must be present first; Objects.equals then lets a null entry value match a
            // null lookup result.
            return site$1(this.a, k) && java.util.Objects.equals(site$3(this.a, k), v);
        } else {
            return false;
        }
    }

    @Override
    public Iterator<Map.Entry<Short, Double>> iterator() {
        // The iterator receives this set, so it can reach the backing map through field a.
        return new dO(this);
    }

    /**
     * Always throws, so entries can only come from the backing map and never from this view.
     */
    public boolean a(Map.Entry<Short, Double> entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // Going through contains means non-entries, absent keys and entries whose value differs
        // all return false and leave the map unchanged.
        if (contains(o)) {
            Map.Entry<Short, Double> e = (Map.Entry<Short, Double>) o;
            Short key = e.getKey();
            // Passes the short that site$4 returns for this key to a.b.i_.
            this.a.b.i_(site$4(this.a, key));
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        site$5(this.a);
    }

    @Override
    public boolean add(Object o) {
        // The cast runs before a is called, so a non-entry argument fails with ClassCastException
        // instead of UnsupportedOperationException.
        return a((Map.Entry) o);
    }

    // Decodes the encoded member reference and binds it as a constant call site; makes a single attempt.
    private static Object wf(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // done is set at the start of each pass, so the loop runs once; any exception is stored in
        // failure, and the null result then becomes a BootstrapMethodError with no cause.
        boolean done = false;
        Object result = null;
        Exception failure = null;
        while (!done) {
            try {
                done = true;
                int n0 = 0;
                int n1 = 0;
                int n2 = 0;
                int n3 = 0;
                // Each key packs two consecutive name chars, with the higher-index char in the
                // upper 16 bits. For example, chars 0x0041 then 0x0042 give 0x00420041. Names
                // shorter than eight chars fail here with an index exception, which is caught.
                int[] keys = new int[4];
                char[] keyChars = name.toCharArray();
                keys[0] = (int) keyChars[1] << 16 | keyChars[0];
                keys[1] = (int) keyChars[3] << 16 | keyChars[2];
                keys[2] = (int) keyChars[5] << 16 | keyChars[4];
                keys[3] = (int) keyChars[7] << 16 | keyChars[6];
                char[] working = encoded.toCharArray();
                int len = working.length;
                // XORs each encoded char with a keystream derived from the four keys and updates
                // the array in place.
                for (int i = 0; i < len; i++) {
                    // The four state ints are mixed for 48 more rounds before every block of eight
                    // chars, so each block uses fresh keystream values.
                    if ((i % 8) == 0) {
                        for (int j = 0; j <= 47; j++) {
                            n1 += n0 + ((n0 << 6) ^ (n0 >> 8)) + (keys[j % 4] + j);
                            n0 += n1 + ((n1 << 6) ^ (n1 >> 8)) + (keys[j % 4] + j);
                            n3 += n2 + ((n2 << 6) ^ (n2 >> 8)) + (keys[j % 4] + j);
                            n2 += n3 + ((n3 << 6) ^ (n3 >> 8)) + (keys[j % 4] + j);
                        }
                    }
                    // Compound XOR on a char keeps only the low 16 bits: positions 0, 2, 4 and 6
                    // take the upper half of n0 or n2, and the others take the low half of n1 or
                    // n3.
                    switch (i % 8) {
                        case 0:
                            working[i] ^= n0 >> 16;
                            break;
                        case 1:
                            working[i] ^= n1;
                            break;
                        case 2:
                            working[i] ^= n2 >> 16;
                            break;
                        case 3:
                            working[i] ^= n3;
                            break;
                        case 4:
                            working[i] ^= n0 >> 16;
                            break;
                        case 5:
                            working[i] ^= n1;
                            break;
                        case 6:
                            working[i] ^= n2 >> 16;
                            break;
                        case 7:
                            working[i] ^= n3;
                            break;
                    }
                }
                // Decoded layout: char 0 is a kind tag, char 1 is the owner-name length L, and the
                // owner name runs from index 2.
                Class<?> owner = Class.forName(new String(working, 2, working[1]));
                MethodHandle handle;
                // Tag 184 selects a static lookup; every other tag value selects a virtual lookup.
                switch (working[0]) {
                    case 184:
                        // The member-name length sits at L+2 and the name at L+3; the descriptor
                        // fills the rest. With L=5 and a name length of 3, the name takes indexes
                        // 8 to 10 and the descriptor starts at 11.
                        handle = lookup.findStatic(owner, new String(working, working[1] + 3, working[working[1] + 2]), MethodType.fromMethodDescriptorString(new String(working, working[1] + working[working[1] + 2] + 3, working.length - (working[1] + working[working[1] + 2] + 3)), dN.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(working, working[1] + 3, working[working[1] + 2]), MethodType.fromMethodDescriptorString(new String(working, working[1] + working[working[1] + 2] + 3, working.length - (working[1] + working[working[1] + 2] + 3)), dN.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the requested call-site type; if it cannot, the
                // exception leads to BootstrapMethodError.
                result = new ConstantCallSite(handle.asType(type));
            } catch (Exception ex) {
                failure = ex;
            }
        } //end while loop
        if (result == null) {
            throw new BootstrapMethodError();
        }
        return result;
    }

    private static boolean site$0(java.lang.Object obj) {
        // Slot 0 holds either the linked CallSite or the LinkageError from the first attempt, so a
        // failed link fails again on every call.
        Linkage$ cached = Linkage$.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                cached = Linkage$.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types here to match type$1 exactly, which Linkage$.site
            // has already checked against the target.
            return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        // Slot 1 caches the bootstrap handle, so every site$N shares one lookup.
        final Linkage$ link = Linkage$.cells.get(1);
        if (link != null) {
            return (MethodHandle) link.get();
        }
        try {
            // type$0 matches wf's signature of Lookup, String, MethodType and String, returning
            // Object.
            final MethodHandle handle = MethodHandles.lookup().findStatic(dN.class, "", type$0());
            return (MethodHandle) Linkage$.keep(1, handle, null).get();
        } catch (ReflectiveOperationException e) {
            // Reflective lookup failures are turned into the matching LinkageError and cached, so
            // later calls rethrow the same error.
            return (MethodHandle) Linkage$.keep(1, null, Linkage$.failure(e)).get();
        } catch (LinkageError e2) {
            return (MethodHandle) Linkage$.keep(1, null, e2).get();
        }
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class});
    }

    private static boolean site$1(java.lang.Object obj, java.lang.Object obj2) {
        // Slot 2 serves the key-presence check that contains uses.
        Linkage$ cached = Linkage$.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                cached = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
    }

    private static boolean site$2(java.lang.Object obj, java.lang.Object obj2) {
        // Slot 3 is cached separately from slot 2, even though both use type$2.
        Linkage$ cached = Linkage$.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                cached = Linkage$.keep(3, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Double site$3(java.lang.Object obj, java.lang.Object obj2) {
        // Slot 4 yields the boxed value compared in contains.
        Linkage$ cached = Linkage$.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                cached = Linkage$.keep(4, null, e);
            }
        }
        try {
            return (Double) ((CallSite) cached.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(Double.class, new Class<?>[]{Object.class, Object.class});
    }

    private static short site$4(java.lang.Object obj, java.lang.Object obj2) {
        // Slot 5 produces the short key that remove passes to a.b.i_.
        Linkage$ cached = Linkage$.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError e) {
                cached = Linkage$.keep(5, null, e);
            }
        }
        try {
            // The primitive short return lets remove pass the result to a.b.i_ without unboxing.
            return (short) ((CallSite) cached.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(short.class, new Class<?>[]{Object.class, Object.class});
    }

    private static void site$5(java.lang.Object obj) {
        // Slot 6 backs clear; a void target returns nothing.
        Linkage$ cached = Linkage$.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError e) {
                cached = Linkage$.keep(6, null, e);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$5() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class});
    }

    private static final class Linkage$ {
        /**
         * Seven slots: 0 and 2 to 6 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int cell, final Object site, final LinkageError failure) {
            // compareAndSet installs only into an empty slot, so racing threads all read back the
            // first stored result, whether it is a success or an error.
            cells.compareAndSet(cell, null, new Linkage$(site, failure));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every read instead of being cleared, so linking is
            // never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the requested MethodType; the bootstrap result must be a CallSite whose
         * target has exactly that type.
         */
        static Object site(final MethodHandle bsm, final Object... args) {
            try {
                final Object o = bsm.invokeWithArguments(args);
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

        static Object constant(final MethodHandle bsmc, final Object... args) {
            try {
                // A constant bootstrap must accept at least two parameters, with a Lookup first.
                if (bsmc.type().parameterCount() < 2 || bsmc.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] casts the bootstrap's result to
                // that type and fails if it is incompatible.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsmc.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError already present as the cause is returned as-is; otherwise the
            // exception type picks IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or the
            // IncompatibleClassChangeError default.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError l = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                l = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                l = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                l = new NoSuchFieldError(e.getMessage());
            }
            // Chains the underlying cause when there is one, else the reflective exception itself.
            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }

        /**
         * Generic erasure makes the cast unchecked, so any Throwable, checked ones included,
         * leaves unchanged; the RuntimeException return type lets callers write throw pass(t),
         * although it never returns.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable exception) throws T {
            throw (T) exception;
        }

    }

}

/*
 * Walks a table's slots from the highest index down, yielding the char stored beside each slot
 * whose key is neither of the two sentinel markers, and lets the caller remove the last slot
 * returned. The starting slot and a check value come from the table through call sites linked
 * lazily. Each site$ method builds its site once through the bootstrap method EM, which decodes
 * its target from a keyed string, and caches either the site or the linkage error in
 * Linkage$.cells. Every advance and every removal first compares the check value with a fresh one
 * and throws ConcurrentModificationException on a mismatch.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ii implements gnu.trove.d.p {

    /** The table being iterated. */
    protected gnu.trove.c.a.H a;
    /** Value the table must still report; a mismatch means concurrent modification. */
    protected int b;
    /** Current slot, walked downwards. */
    protected int c;

    /** Owner of the table being traversed. */
    final ig d;

    /**
     * Takes the table snapshot a from the owner once, and both linked reads use that snapshot.
     * Slot c itself is never examined, because c() decrements before it looks at a key.
     */
    ii(ig map) {
        d = map;
        a = d.b;
        b = site$0(a);
        c = site$1(a);
    }

    @Override
    public boolean hasNext() {
        // Asks c() for the next live slot without storing it, so repeated calls do not advance the
        // walk; a result of -1 means the walk is done.
        return c() >= 0;
    }

    @Override
    public char a() {
        // b() moves c to the next live slot or throws, so each call returns the char of a new
        // slot, read from the owner's current table.
        b();
        return d.b.b[c];
    }

    @Override
    public void remove() {
        // Removal keeps a fixed order: compare the check value, run the linked call on the table,
        // then the one given the current slot. The third linked call, passed false, sits in the
        // finally block, so it runs even when the second throws.
        if (b != site$2(a))
            throw new ConcurrentModificationException();
        try {
            site$3(a);
            site$4(d.b, c);
        } finally {
            site$5(a, false);
        }
        // Lowers the expected value by one so that the next comparison, made after this removal,
        // still matches. This line is reached only when the linked calls finish without throwing.
        b--;
    }

    protected final void b() {
        // Stores the new slot before testing it, so on exhaustion c is left at -1 and every later
        // call fails the same way.
        if ((c = c()) < 0)
            throw new NoSuchElementException();
    }

    protected final int c() {
        if (b != site$6(a))
            throw new ConcurrentModificationException();
        Object[] keys = d.b.d;
        // Worked case: with c = 3 and keys[2] live, the test 3 > 0 passes, i becomes 2, keys[2] is
        // not a sentinel, and 2 is returned. With c = 0 the test fails, i still drops to -1, and
        // -1 is returned.
        int i = c;
        // skip free and removed slots
        while (i-- > 0 && (keys[i] == gnu.trove.c.a.aa.p_2 || keys[i] == gnu.trove.c.a.aa.e));
        return i;
    }

    /**
     * Bootstrap method with the parameter types of type$0. It returns a ConstantCallSite whose
     * target is a static or virtual method named in the decoded data, adapted to the requested
     * type. Any exception during decoding or lookup is caught, and because state is already 2 the
     * loop exits and a BootstrapMethodError is thrown.
     */
    private static Object EM(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        int unused = 0;
        Object unusedValue = null;
        int state = 0;
        Exception failure = null;
        MethodHandle handle;
        Class<?> owner;
        char[] chars;

        while (state == 0) {
            try {
                state = 2;
                int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
                int[] key = new int[4];

                char[] nameChars = name.toCharArray();
                // The key packs the first eight characters of name two per int, with the
                // higher-index character in the upper 16 bits. A name shorter than eight
                // characters throws here and ends in BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];

                chars = data.toCharArray();
                int length = chars.length;

                // Characters are decoded in place by XOR, and k is the position within each block
                // of eight. The four state words carry over from block to block, so each block's
                // mask depends on every earlier refresh.
                for (int j = 0, k = 0; j < length; j++, k = j % 8) {
                    // the key stream is refreshed every eight characters
                    if (k == 0) {
                        // Forty-eight rounds stir the four words using key word round % 4 plus the
                        // round number. The state changes only here, so positions k and k + 4 of
                        // one block get the same mask.
                        for (int round = 0; round <= 47; ++round) {
                            h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (key[round % 4] + round);
                            h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (key[round % 4] + round);
                            h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (key[round % 4] + round);
                            h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (key[round % 4] + round);
                        }
                    }

                    switch (k) {
                        case 0:
                            // Only the low 16 bits survive the char cast, so h0 and h2 contribute
                            // their upper halves and h1 and h3 their lower halves.
                            chars[j] = ((char) (chars[j] ^ (h0 >> 16)));
                            break;
                        case 1:
                            chars[j] = ((char) (chars[j] ^ (h1)));
                            break;
                        case 2:
                            chars[j] = ((char) (chars[j] ^ (h2 >> 16)));
                            break;
                        case 3:
                            chars[j] = ((char) (chars[j] ^ (h3)));
                            break;
                        case 4:
                            chars[j] = ((char) (chars[j] ^ (h0 >> 16)));
                            break;
                        case 5:
                            chars[j] = ((char) (chars[j] ^ (h1)));
                            break;
                        case 6:
                            chars[j] = ((char) (chars[j] ^ (h2 >> 16)));
                            break;
                        case 7:
                            chars[j] = ((char) (chars[j] ^ (h3)));
                            break;
                    }
                }

                // Decoded layout: chars[0] selects the lookup kind, and chars[1] is the class-name
                // length, with the name starting at index 2. The next char gives the method-name
                // length, then comes the name, then the descriptor to the end. With chars[1] = 5,
                // the class name fills indices 2 to 6, chars[7] holds the name length n, the name
                // fills 8 to 7 + n, and the descriptor starts at 8 + n.
                owner = Class.forName(new String(chars, 2, chars[1]));

                // 184 is the invokestatic opcode; anything else links a virtual method
                switch (chars[0]) {
                    case 184:
                        // Types named in the descriptor are resolved through ii's own class
                        // loader.
                        handle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ii.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ii.class.getClassLoader()));
                        break;
                }

                // asType adapts the found handle to the call-site type. An incompatible handle
                // throws WrongMethodTypeException, which is caught like any other failure.
                handle = handle.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }

            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    private static int site$0(Object obj) {
        // Cell 0 belongs to this site alone: the first caller links it and later calls reuse the
        // cached entry. A LinkageError raised while linking is cached as well, so every later call
        // rethrows that same error from get().
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (Object)int type from type$1, which Linkage$.site has
            // already checked against the target. pass rethrows checked exceptions from the target
            // without wrapping them.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodHandle handle$0() {
        // Resolves the static bootstrap handle of type type$0 once and caches it in cell 1, where
        // all the site$ methods share it. A reflective failure is turned into the matching
        // LinkageError by failure, so it can be cached and rethrown.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ii.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
        return MethodType.methodType(int.class, Object.class);
    }

    private static int site$1(Object obj) {
        // Same lazy scheme in cell 2, read by the constructor as the starting slot. Each site has
        // its own cell, so the sites link independently of one another.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static int site$2(Object obj) {
        // Cell 3, read by remove for its check before removing.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static void site$3(Object obj) {
        // Cell 4, whose target must have type$2's type, (Object)void.
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(void.class, Object.class);
    }

    private static void site$4(Object obj, int i) {
        // Cell 5, which passes the owner's current table together with the slot index.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj, i);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }

    private static void site$5(Object obj, boolean flag) {
        // Cell 6, called from the finally block in remove.
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj, flag);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(void.class, Object.class, boolean.class);
    }

    private static int site$6(Object obj) {
        // Cell 7, compared with b by c() on every step and by hasNext.
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Per-class cache of linked sites and handles, with one cell for each site$ or handle$ method
     * at indices 0 to 7. Each cell holds either the linked value or the error from linking.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$>
                cells = new AtomicReferenceArray<Linkage$>(8);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored. When threads race to link the same
            // cell, all of them return the winner's entry, and a losing thread's freshly linked
            // value is dropped.
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return cells.get(i);
        }

        /**
         * A cached error is rethrown on every call, so a failed link is never retried.
         */
        Object get() { if (error != null) throw error; return value; }

        static Object site(MethodHandle indy, Object... args) {
            try {
                // args[2] is the MethodType given by the caller. The result must be a CallSite
                // whose target has exactly that type; otherwise ClassCastException or
                // WrongMethodTypeException is raised and then wrapped.
                Object site = indy.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) site).getTarget().type().equals(args[2])))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e1) {
                throw e1;
            } catch (Throwable e1) {
                throw new BootstrapMethodError(e1);
            }
        }

        static Object constant(MethodHandle ldc, Object... args) {
            try {
                if (ldc.type().parameterCount() < 2 || ldc.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(ldc.invokeWithArguments(args));
            } catch (Error e1) {
                throw e1;
            } catch (Throwable e1) {
                throw new BootstrapMethodError(e1);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the exception kind picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
            // IncompatibleClassChangeError, and the original cause, or the exception itself, is
            // attached.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }
}

/*
 * Reads and removes elements of the double array v held by an aN source, at the position c that
 * this class inherits along with the values a and b. a() calls the inherited b() and then reads
 * d.v[c]. remove() compares b with an int obtained from a, throws ConcurrentModificationException
 * on a mismatch, makes three linked calls on a and d, and then decrements b. Each site$ method
 * links its call lazily through the sy bootstrap method, caches the resulting call site or linkage
 * error in a Linkage$ slot, and reuses that slot on later calls.
 */
package gnu.trove.f.b;

import java.lang.invoke.MethodType;
import java.util.ConcurrentModificationException;

public class aR extends gnu.trove.c.a.J implements gnu.trove.d.y {

    /**
     * The source whose array v is read by a() and which site$2 receives, together with the index
     * c, during a removal.
     */
    final aN d;

    /**
     * modCheck goes to the superclass constructor unchanged; source is kept as d for both reads
     * and removals.
     */
    public aR(aN source, gnu.trove.c.a.ab modCheck) {
        super(modCheck);
        this.d = source;
    }

    @Override
    public double a() {
        // b() runs before the read, so whatever it does to the inherited state, including c, is in
        // effect when d.v[c] is indexed; a c outside v throws ArrayIndexOutOfBoundsException.
        b();
        return d.v[c];
    }

    /** {@inheritDoc} */
    @Override
    public void remove() {
        // Any difference between b and the int linked through slot 0 for a ends the removal here,
        // before a or d is touched.
        if (b != site$0(a)) {
            throw new ConcurrentModificationException();
        }
        // The try/finally makes the call site$3(a, false) run after site$1 whether or not site$2
        // succeeds.
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }
        // b is decremented only when the whole try block completed; an exception from site$1 or
        // site$2 skips this line after the finally call has run, so b keeps its value.
        b--;
    }

    // Caches each linked call site (or the error raised while linking it) by slot.
    private final static class Linkage$ {

        /* package-private */
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(
            5
        );
        /* package-private */ final Object value;
        /* package-private */ final LinkageError error;

        /* package-private */
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /* package-private */
        static Linkage$ keep(int i, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot, so when threads race the first cell
            // stored wins, and re-reading the slot gives every caller that same cell, whether it
            // holds a call site or an error.
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return cells.get(i);
        }

        /* package-private */
        Object get() {
            // A cached linkage error is rethrown on each use instead of relinking, so a slot that
            // failed once keeps failing the same way.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /* package-private */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object...args) {
            try {
                // args are the bootstrap's parameters in order (lookup, name, requested
                // MethodType, encoded data), so args[2] is the type the returned site must expose.
                Object site = bootstrap.invokeWithArguments(args);
                if (! (site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // The target must have exactly the requested type, for example (Object)int for
                // slot 0, because callers invoke it with invokeExact.
                if (! ((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors thrown by the bootstrap, such as a BootstrapMethodError, pass through
                // unchanged.
                throw e;
            } catch (Throwable t) {
                // Everything else, including the ClassCastException and WrongMethodTypeException
                // raised above, is wrapped in a BootstrapMethodError, which is a LinkageError and
                // so is cached by the site$ callers.
                throw new BootstrapMethodError(t);
            }
        }

        /* package-private */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object...args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /* package-private */
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already carried as the cause is returned as is; otherwise the type of
            // the reflective exception picks the error type, with IncompatibleClassChangeError as
            // the default.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError link = new IncompatibleClassChangeError(e.getMessage());
                // The three exception types are distinct classes, so at most one replacement
                // applies; for example, a NoSuchMethodException becomes a NoSuchMethodError with
                // the same message.
                if (e instanceof IllegalAccessException) {
                    link = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    link = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    link = new NoSuchFieldError(e.getMessage());
                }
                // The new error's cause is the exception's own cause when it has one, and the
                // exception itself otherwise, so the underlying trace stays reachable.
                link.initCause(e.getCause() == null ? e : e.getCause());
                return link;
            }
        }

        /* package-private */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so t is thrown unchanged, whether checked or not; the
            // RuntimeException return type only lets callers write throw pass(t).
            throw (T) t;
        }
    }

    // Bootstrap method: decodes the target class, member name and descriptor from the encoded data.
    private static Object sy(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String encoded) {
        java.lang.invoke.MethodHandle handle = null;
        Exception failure = null;
        boolean done = false;
        // The body runs at most once: done becomes true before anything can throw, so a caught
        // Exception's continue goes to the loop test, which exits, and the method ends in a
        // BootstrapMethodError.
        while (! done) {
            try {
                done = true;
                int hash0 = 0, hash1 = 0, hash2 = 0, hash3 = 0;
                int index = 0, length = 0, round = 0;
                int[] key = new int[4];
                // The key packs the first eight chars of name in pairs, with the higher index in
                // the upper 16 bits, for example key[0] = keyChars[1] << 16 | keyChars[0]; a name
                // shorter than eight chars throws here and so ends in BootstrapMethodError.
                char[] keyChars = name.toCharArray();
                key[0] = (keyChars[1] << 16) | keyChars[0];
                key[1] = (keyChars[3] << 16) | keyChars[2];
                key[2] = (keyChars[5] << 16) | keyChars[4];
                key[3] = (keyChars[7] << 16) | keyChars[6];
                char[] chars = encoded.toCharArray();
                for (index = 0, length = chars.length; index < length; ++index) {
                    // Before chars 0, 8, 16 and so on, the four int states are remixed for 48
                    // rounds, with round r adding key[r % 4] + r; the states then stay fixed for
                    // the next seven chars.
                    if (index % 8 == 0) {
                        for (round = 0; round <= 47; ++round) {
                            hash1 += hash0 + ((hash0 << 6) ^ (hash0 >> 8)) + (key[round % 4] + round);
                            hash0 += hash1 + ((hash1 << 6) ^ (hash1 >> 8)) + (key[round % 4] + round);
                            hash3 += hash2 + ((hash2 << 6) ^ (hash2 >> 8)) + (key[round % 4] + round);
                            hash2 += hash3 + ((hash3 << 6) ^ (hash3 >> 8)) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0, 2, 4 and 6 of each group of eight are XORed with the upper 16
                    // bits of hash0 or hash2, and positions 1, 3, 5 and 7 with the lower 16 bits
                    // of hash1 or hash3 through the char cast; positions 4 to 7 reuse the values
                    // of 0 to 3.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (chars[index] ^ (hash0 >> 16));
                            break;
                        case 1:
                            chars[index] = (char) (chars[index] ^ (hash1));
                            break;
                        case 2:
                            chars[index] = (char) (chars[index] ^ (hash2 >> 16));
                            break;
                        case 3:
                            chars[index] = (char) (chars[index] ^ (hash3));
                            break;
                        case 4:
                            chars[index] = (char) (chars[index] ^ (hash0 >> 16));
                            break;
                        case 5:
                            chars[index] = (char) (chars[index] ^ (hash1));
                            break;
                        case 6:
                            chars[index] = (char) (chars[index] ^ (hash2 >> 16));
                            break;
                        case 7:
                            chars[index] = (char) (chars[index] ^ (hash3));
                            break;
                    }
                }
                // chars[1] is the length of the class name that starts at index 2; for example,
                // with chars[1] = 5 the name is chars 2 to 6, chars[7] gives the member name
                // length n, the member name starts at 8, and the descriptor runs from 8 + n to the
                // end.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                // Only the value 184 in chars[0] selects a static lookup; any other value resolves
                // a virtual method, whose handle takes the receiver as its first argument.
                switch (chars[0]) {
                    case 184:
                        // Class names inside the descriptor are resolved with aR's class loader.
                        handle = lookup.findStatic(
                            owner,
                            new String (
                                chars,
                                chars[1] + 3,
                                chars[chars[1] + 2]
                            ),
                            java.lang.invoke.MethodType.fromMethodDescriptorString (
                                new String(
                                    chars,
                                    chars[1] + chars[chars[1] + 2] + 3,
                                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)
                                ),
                                aR.class.getClassLoader()
                            )
                        );
                        break;
                    default:
                        handle = lookup.findVirtual(
                            owner,
                            new String (
                                chars,
                                chars[1] + 3,
                                chars[chars[1] + 2]
                            ),
                            java.lang.invoke.MethodType.fromMethodDescriptorString (
                                new String(
                                    chars,
                                    chars[1] + chars[chars[1] + 2] + 3,
                                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)
                                ),
                                aR.class.getClassLoader()
                            )
                        );
                }
                // asType adapts the handle to the call site's type, for example (Object)int for
                // site$0, so the target passes the exact type check in Linkage$.site; a mismatch
                // that cannot be adapted throws and is caught below.
                handle = handle.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            // A ConstantCallSite fixes its target, so each slot keeps one handle for as long as
            // the class is loaded.
            return new java.lang.invoke.ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Returns an int obtained from instance through slot 0; on first use it calls the bootstrap
     * from handle$0 with a fresh lookup, a name, type$1 and the encoded data, then caches the call
     * site.
     */
    private static int site$0(Object instance) {
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(
                    0,
                    Linkage$.site (
                        handle$0(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "", //methodName
                        type$1(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError link) {
                // A failed link is stored too, so later calls rethrow the same error from
                // cell.get() without linking again.
                cell = Linkage$.keep(0, null, link);
            }
        }

        try {
            // invokeExact needs the exact symbolic type (Object)int, which the int cast and the
            // Object parameter provide; changing either makes the call throw
            // WrongMethodTypeException.
            return (int) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            // pass rethrows whatever the target threw without wrapping, checked exceptions
            // included.
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    /**
     * Resolves a static method of aR with the bootstrap signature type$0 only once; slot 1 is
     * shared by every site$ method, so they all link through the same handle or fail with the same
     * cached error.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep (
                    1,
                    java.lang.invoke.MethodHandles.lookup().findStatic(
                        aR.class,
                        "",
                        type$0()
                    ),
                    null
                );
            } catch (java.lang.ReflectiveOperationException failure) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // caching, so every later use throws a LinkageError.
                cell = Linkage$.keep (
                    1,
                    null,
                    Linkage$.failure(failure)
                );
            } catch (LinkageError link) {
                cell = Linkage$.keep (
                    1,
                    null,
                    link
                );
            }
        }
        try {
            return (java.lang.invoke.MethodHandle) cell.get();
        } catch (LinkageError e) {
            throw e;
        }
    }

    /**
     * (Lookup, String, MethodType, String)Object, which is the parameter list of sy and matches
     * the four args that Linkage$.site passes.
     */
    private static java.lang.invoke.MethodType type$0() {
        final Class<?>[] mtarray = new Class<?>[]{
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.String.class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, mtarray);
    }

    /**
     * (Object)int, the exact type that site$0 invokes with.
     */
    private static java.lang.invoke.MethodType type$1() {
        final Class<?>[] mtarray = new Class<?>[]{
            java.lang.Object.class,
        };
        return MethodType.methodType(int.class, mtarray);
    }

    /**
     * Uses the same lazy linking as site$0, in slot 2, for a call on instance that returns
     * nothing, with type$2 = (Object)void.
     */
    private static void site$1(Object instance) {
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage$.keep(
                    2,
                    Linkage$.site (
                        handle$0(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "", //methodName
                        type$2(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError link) {
                cell = Linkage$.keep(2, null, link);
            }
        }

        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        final Class<?>[] mtarray = new Class<?>[]{
            java.lang.Object.class,
        };
        return MethodType.methodType(void.class, mtarray);
    }

    /**
     * Slot 3 links a void call that takes an object and an int; remove() passes d and c.
     */
    private static void site$2(Object instance, int index) {
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(
                    3,
                    Linkage$.site (
                        handle$0(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "", //methodName
                        type$3(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError link) {
                cell = Linkage$.keep(3, null, link);
            }
        }

        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(instance, index);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$3() {
        final Class<?>[] mtarray = new Class<?>[]{
            java.lang.Object.class,
            int.class,
        };
        return MethodType.methodType(void.class, mtarray);
    }

    /**
     * Slot 4 links a void call that takes an object and a boolean; remove() calls it with false
     * from its finally block.
     */
    private static void site$3(Object instance, boolean flag) {
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage$.keep(
                    4,
                    Linkage$.site (
                        handle$0(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "", //methodName
                        type$4(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError link) {
                cell = Linkage$.keep(4, null, link);
            }
        }

        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(instance, flag);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$4() {
        final Class<?>[] mtarray = new Class<?>[]{
            java.lang.Object.class,
            boolean.class,
        };
        return MethodType.methodType(void.class, mtarray);
    }

}

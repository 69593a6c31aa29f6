/*
 * A TByteIterator over the byte array b of an `a` instance: next() and a() both advance through
 * the inherited b() and then read the byte at slot c. remove() compares a count from a linked call
 * on the superclass field a against the field b, then runs more linked calls around the removal
 * and lowers b. Each site$N method links its call on first use by running the rZ bootstrap through
 * handle$0, and caches the CallSite or the LinkageError in one slot of Linkage$.cells for all
 * later calls.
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

public class d_2 extends gnu.trove.c.a.J implements gnu.trove.d.g, gnu.trove.iterator.TByteIterator {
    /**
     * The `a` instance whose array b is read at the cursor position; the constructor's hash
     * argument goes to the superclass instead.
     */
    final a d;

    public d_2(final a map, gnu.trove.c.a.ab hash) {
        super(hash);
        d = map;
    }

    @Override
    public byte next() {
        // next() just forwards to a(), so both names advance the cursor.
        return a();
    }

    @Override
    public byte a() {
        // The cursor moves before the read, so each call returns the element after the one
        // returned last time.
        b();
        return d.b[c];
    }

    @Override
    public void remove() {
        // A count from site$0(a) that differs from b throws before anything is removed.
        if (b != site$0(a)) {
            throw new ConcurrentModificationException();
        }
        // site$1 on a runs before site$2 removes slot c of d; an exception from either skips the
        // decrement below.
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            // The finally block makes site$3(a, false) run even when the removal throws.
            site$3(a, false);
        }
        // After a successful removal, b goes down by one so that it matches the next count
        // comparison.
        b--;
    }

    // Decrypts the owner class, member name and descriptor packed into the encoded argument
    // and binds a constant call site to the resolved method.
    private static Object rZ(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int index = 0;
        Object result = null;
        // The loop runs a single attempt: state becomes 2 at once, so the continue after a failure
        // exits to the thrown error.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int word0 = 0;
                int word1 = 0;
                int word2 = 0;
                int word3 = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // The key packs the first eight chars of name in pairs, with the higher index in
                // the upper 16 bits; a shorter name throws, and that ends in the
                // BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    // At the start of each block of eight chars, 48 mixing rounds update all four
                    // words, using the key entries in turn plus the round number.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            word1 += word0 + (word0 << 6 ^ word0 >> 8) + (key[round % 4] + round);
                            word0 += word1 + (word1 << 6 ^ word1 >> 8) + (key[round % 4] + round);
                            word3 += word2 + (word2 << 6 ^ word2 >> 8) + (key[round % 4] + round);
                            word2 += word3 + (word3 << 6 ^ word3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Even positions take the upper 16 bits of word0 or word2; odd positions take
                    // the lower 16 bits of word1 or word3; the pattern repeats halfway through the
                    // block.
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) (word0 >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (word1 ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) (word2 >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (word3 ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) (word0 >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (word1 ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) (word2 >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (word3 ^ chars[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // chars[0] selects the lookup kind and chars[1] gives the owner-name length; for
                // example, chars[1] = 4 puts the owner at 2 to 5 and the member-name length at 6,
                // so the name starts at 7 and the descriptor follows it.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), d_2.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), d_2.class.getClassLoader()));
                        break;
                }
                // The handle is converted to the requested call-site type, and a type mismatch is
                // caught like a failed lookup.
                target = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            // The target of a ConstantCallSite cannot change after this point.
            return new ConstantCallSite(target);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 holds the (Object)int site; whichever thread first stores either the site or the
     * error sets what every caller sees.
     */
    private static int site$0(Object target) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands the exact (Object)int signature that Linkage$.site verified.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 keeps the static bootstrap handle shared by all four sites, so the lookup runs once
     * unless its result is still being raced.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(d_2.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // These parameters mirror rZ's (Lookup, String, MethodType, String) parameters with an
        // Object return.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 2 holds the (Object)void site that remove() runs first.
     */
    private static void site$1(Object target) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3 holds the (Object, int)void site that receives d and the slot c.
     */
    private static void site$2(Object target, int index) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, index);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 4 holds the (Object, boolean)void site used in the finally block of remove().
     */
    private static void site$3(Object target, boolean flag) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, flag);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Object.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Five lazily filled cells: index 1 holds the bootstrap handle, and indexes 0, 2, 3 and 4 hold
     * call sites.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // An entry is stored only into an empty slot; a thread that loses the race drops its
            // own result and returns the winner's entry.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on each get, so linking is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The site's target type must equal the MethodType passed as arguments[2], or a
                // WrongMethodTypeException is thrown, which the catch below wraps.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The check rejects a bootstrap that has fewer than two parameters or does not
                // take a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap's result goes through an identity handle for arguments[2], which
                // converts the value to that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly; otherwise the matching Error subclass is
            // chosen, with IncompatibleClassChangeError used when no specific type applies.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The original cause is preferred as the error's cause, and the exception itself is
            // used when there is no cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to the type variable T lets a checked throwable escape undeclared; callers
            // use throw pass(...) so the compiler sees the method end.
            throw (T) thrown;
        }
    }
}

/*
 * A stack of short values kept in a backing list `s`, with the top at the list's last index. Every
 * operation on the list, plus the `StringBuilder` work in `toString`, goes through a private
 * static `site$N` method. On first use, each `site$N` method links a call site through the
 * bootstrap `Sc` and caches the result in the shared `Linkage$.cells` array, one cell per method.
 * `Sc` rebuilds a target owner class, method name and descriptor from a keyed string, then looks
 * the method up as static or virtual. Serialization writes a version byte and then the list, and
 * reading consumes them in that order.
 */
package gnu.trove.j.a;

import gnu.trove.e.a.s;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A stack of short primitives, backed by a list.
 */
public class g implements gnu.trove.j.g, Externalizable {
    static final long a = 1L;

    /**
     * the list used to hold the stack values.
     */
    protected s b_3;

    /**
     * the default capacity for new stacks
     */
    public static final int c_3 = 10;

    /**
     * Create a stack with the default capacity.
     */
    public g() {
        // Delegates to the capacity constructor with `c_3`, so a stack made this way starts with
        // room for ten values.
        this(c_3);
    }

    /**
     * Create a stack with the specified capacity.
     *
     * @param initialCapacity the initial capacity of the stack.
     */
    public g(int initialCapacity) {
        b_3 = new s(initialCapacity);
    }

    /**
     * Create a stack with the specified capacity and short value.
     *
     * @param initialCapacity the initial capacity of the stack.
     * @param initialValue    the short value passed to the backing list.
     */
    public g(int initialCapacity, short initialValue) {
        b_3 = new s(initialCapacity, initialValue);
    }

    /**
     * Create a stack instance containing the values of "example."
     *
     * @param example a <tt>g</tt> instance to copy into this stack.
     */
    public g(gnu.trove.j.g example) {
        // Only another `g` can be copied: a new `s` is built from that stack's list. Any other
        // implementation of the interface is rejected with `UnsupportedOperationException`.
        if (example instanceof g) {
            g ex = (g) example;
            this.b_3 = new s(ex.b_3);
        }  else {
            throw new UnsupportedOperationException(b$f.A(""));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short a() {
        // The result is whatever call site 0 returns for the list. The call's type is
        // `(Object)short`, so the list is passed as the only argument.
        return site$0(b_3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void a(short value) {
        // The target yields a boolean, which this method discards.
        site$1(b_3, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short b() {
        // Reads the size first, then passes size minus one as the index, so the element read is
        // the one at the list's last index. For example, with three values stored at indices 0..2,
        // index 2 is passed.
        return site$2(b_3, site$3(b_3) - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short c() {
        // Same shape as `b()`, but uses its own pair of cells (5 and 6). Because each stub keeps a
        // separate cell, the two methods can link to different targets even though they share a
        // signature.
        return site$4(b_3, site$5(b_3) - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int d() {
        // The count comes from call site 7, applied to the list.
        return site$6(b_3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void e() {
        // Call site 8 has a void type, so it is run only for its effect on the list.
        site$7(b_3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short[] f() {
        // The array from call site 9 is in list order, bottom first. Reversing its first `d()`
        // entries puts the top first. For example, list order [1, 2, 3] comes back as [3, 2, 1].
        short[] ar = (short[]) site$8(b_3);
        // have to inverse it
        a(ar, 0, d());
        return ar;
    }

    /**
     * Copies the contents of the stack into the native array. Note that this will NOT pop them out of the stack.
     */
    @Override
    public void a(short[] dest) {
        // Fills the caller's array top first, without removing anything from the list.
        int size = d();
        // When the stack holds more values than `dest` can take, `start` skips the oldest ones.
        // For example, size 5 with a length-3 array gives start 2.
        int start = size - dest.length;
        // A destination larger than the stack makes `start` negative: size 2 with length 4 gives
        // -2, which is clamped to 0.
        if (start < 0) {
            start = 0;
        }

        // The end bound comes from a call site applied to the size and the array length. It is
        // also the number of leading slots reversed below.
        int end = site$9(size, dest.length);
        final short[] ar = (short[]) site$10(b_3, dest, start, end);
        // have to inverse it
        a(dest, 0, end);

        // Only when `dest` is longer than the stack does the slot right after the copied values
        // get written, with the short that call site 12 returns for the list. An array of exactly
        // the stack's size gets no extra write.
        if (dest.length > size) {
            // `size` is less than `dest.length` here, so this index is always inside the array.
            dest[size] = site$11(b_3);
        }
    }

    /**
     * Reverses the half-open range `[from, end)` of `dest` in place. For example, from 0 and end 4
     * swaps (0,3) and then (1,2).
     */
    private void a(short[] dest, int from, int end) {
        // An empty range returns before the bounds check, so equal bounds never throw.
        if (from == end) {
            return;  // nothing to do
        }
        // Only reversed bounds are rejected; `from == end` was already handled above.
        if (from > end) {
            throw new IllegalArgumentException(b$f.A(""));
        }
        int to = end - 1;
        // The indices move toward each other and the loop stops once they meet, so the middle
        // element of an odd-length range stays in place.
        for (int i = from; i < to; ++i, --to) {
            b(dest, i, to);
        } 
    }

    /**
     * Swaps two slots. Both indices must lie inside `dest`, or an `ArrayIndexOutOfBoundsException`
     * is thrown.
     */
    private void b(short[] dest, int i, int j) {
        short tmp = dest[i];
        dest[i] = dest[j];
        dest[j] = tmp;
    }

    @Override
    public String toString() {
        // The buffer opens with a prefix string from `b$f.A`, and a closing string is appended at
        // the end.
        StringBuilder buf = new StringBuilder(b$f.A(""));
        // Walks from the last index down to 1, so the top is printed first. Each value is followed
        // by a separator. Index 0 is handled after the loop, so no separator trails the last
        // value.
        for (int i = site$12(b_3) - 1; i > 0; i--) {
            site$13(buf, site$14(b_3, i));
            site$15(buf, b$f.A(""));
        }
        // This guard stops an empty stack from reading index 0. With values at indices 0..2, the
        // output order is 2, separator, 1, separator, 0.
        if (d() > 0) {
            site$16(buf, site$17(b_3, 0));
        }
        site$18(buf, b$f.A(""));

        return site$19(buf);
    }

    @Override
    public boolean equals(Object o) {
        // Identity short-circuits. Only instances of exactly this class compare equal, so
        // subclasses never equal a `g`.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        g that = (g) o;

        // Equality is decided entirely by call site 21 applied to the two backing lists.
        return site$20(b_3, that.b_3);
    }

    @Override
    public int hashCode() {
        // The hash comes from the backing list through call site 22, so it stays in step with
        // `equals`, which also compares only the lists.
        return site$21(b_3);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(0);

        // The list follows one version byte. `readExternal` reads that byte and ignores it, so
        // both methods must keep the order: byte first, then list.
        out.writeObject(b_3);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // VERSION
        in.readByte();

        // Replaces the backing list with the deserialized object. A stream whose second item is
        // not an `s` fails with `ClassCastException`.
        b_3 = (s) in.readObject();
    }

    /**
     * Bootstrap that decodes the encoded owner, name and descriptor of the target
     * and links it as a constant call site.
     */
    private static Object Sc(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        // Bootstrap for every call site in this class. Its parameters match `type$0`: the caller's
        // lookup, a key string, the requested call type, and an encoded target.
        int attempt = 0;
        Object result = null;
        int status = 0;
        Exception failure = null;

        // The body runs at most once. `status` is set to 2 before anything can fail, so the
        // `continue` after a failure re-tests the loop condition, leaves the loop, and ends in
        // `BootstrapMethodError`.
        while (status == 0) {
            MethodHandle handle;
            try {
                status = 2;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] keyWords = new int[4];
                // The key must have at least eight characters. Each pair packs into one int, with
                // the odd-indexed character in the high 16 bits. A shorter key throws inside the
                // `try` and is reported as a bootstrap failure.
                char[] keyChars = key.toCharArray();
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;

                // The four state words are never reset between blocks. Each character's mask
                // therefore depends on its position from the start of the string, not only within
                // its block.
                for (int index = 0; index < length; ++index) {
                    // Before each block of eight characters, the state is advanced through 48
                    // mixing rounds, cycling through the four key words plus the round number.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }

                    // Positions 4..7 reuse the masks of positions 0..3. `state0` and `state2`
                    // contribute their high half through the shift, while `state1` and `state3`
                    // contribute their low 16 bits through the char cast.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (chars[index] ^ state0 >> 16);
                            break;
                        case 1:
                            chars[index] = (char) (chars[index] ^ state1);
                            break;
                        case 2:
                            chars[index] = (char) (chars[index] ^ state2 >> 16);
                            break;
                        case 3:
                            chars[index] = (char) (chars[index] ^ state3);
                            break;
                        case 4:
                            chars[index] = (char) (chars[index] ^ state0 >> 16);
                            break;
                        case 5:
                            chars[index] = (char) (chars[index] ^ state1);
                            break;
                        case 6:
                            chars[index] = (char) (chars[index] ^ state2 >> 16);
                            break;
                        case 7:
                            chars[index] = (char) (chars[index] ^ state3);
                            break;
                        default:
                            break;
                    }
                }

                // Decoded layout: `chars[0]` selects the lookup kind, and `chars[1]` is the owner
                // class name's length, with the name starting at index 2. The character after the
                // name gives the method name's length; the name follows it, and the descriptor
                // fills the rest.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                        chars.length - (chars[1] + chars[chars[1] + 2] + 3)), g.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                        chars.length - (chars[1] + chars[chars[1] + 2] + 3)), g.class.getClassLoader()));
                        break;
                }

                // `asType` adapts the found handle to the caller's requested type, such as
                // `(Object)short`. Failed lookups and failed adaptations are all caught below.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            // A constant call site is returned, so each site's target is fixed once linked.
            return new ConstantCallSite(handle);
        }

        Exception lastFailure = failure;

        // Reached only after a caught failure; the failure is not attached to the thrown error.
        throw new BootstrapMethodError();
    }

    /**
     * Pattern shared by every `site$N` method: read its cell; if the cell is empty, link through
     * `handle$0` and store the outcome; then invoke the cached target.
     */
    private static short site$0(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // `keep` stores with compare-and-set. When two threads link at once, both continue
                // with whichever result was stored first.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // A linking error is cached as well. Every later call rethrows the same error from
                // `get()` instead of retrying the link.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // `invokeExact` requires the call's static types to match the site's type exactly. The
            // `(short)` cast and the `Object` receiver are part of that type, so changing either
            // breaks the call.
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            // `pass` rethrows the target's exception unchanged, including checked ones, without
            // wrapping.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves `Sc` as a static method of `g` with the `type$0` shape. The handle is cached in
     * cell 1, which no call site uses.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(g.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching `LinkageError`, so the
                // error can be cached like any other.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches `Sc`'s parameter list and its `Object` result. Changing `Sc`'s signature requires
     * changing this type too.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call type for stubs that take one receiver and return a short; `site$0` and `site$11` share
     * it.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(short.class, parameters);
    }

    /**
     * Same pattern, with a short argument and a boolean result; it uses cell 2.
     */
    private static boolean site$1(Object receiver, short argument) {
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
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, short.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Used by `b()` and shares `type$3` with `site$4`, `site$14` and `site$17`, but keeps its own
     * cell.
     */
    private static short site$2(Object receiver, int argument) {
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
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(short.class, parameters);
    }

    /**
     * Size-style call: one receiver and an int result. `type$4` is shared by every stub with this
     * shape.
     */
    private static int site$3(Object receiver) {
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
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static short site$4(Object receiver, int argument) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static int site$5(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static int site$6(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The void result means `invokeExact` is used as a bare statement, with no cast.
     */
    private static void site$7(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The array result is cast to `short[]` to match `type$6` exactly.
     */
    private static short[] site$8(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (short[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(short[].class, parameters);
    }

    /**
     * Takes two plain ints and no receiver; `a(short[])` uses it to derive the end bound.
     */
    private static int site$9(int first, int second) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$7() {
        Class<?>[] parameters = {int.class, int.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Receives the destination array and two int bounds, and returns an array typed as `short[]`.
     */
    private static short[] site$10(Object receiver, short[] array, int start, int end) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (short[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, array, start, end);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$8() {
        Class<?>[] parameters = {Object.class, short[].class, int.class, int.class};
        return MethodType.methodType(short[].class, parameters);
    }

    private static short site$11(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static int site$12(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Appends an int to the builder passed in. `toString` widens the short element to int before
     * this call.
     */
    private static StringBuilder site$13(Object receiver, int argument) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$9() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static short site$14(Object receiver, int argument) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Appends an `Object` argument; `toString` uses it for the separator and closing strings.
     */
    private static StringBuilder site$15(Object receiver, Object argument) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$10() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder site$16(Object receiver, int argument) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static short site$17(Object receiver, int argument) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuilder site$18(Object receiver, Object argument) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Produces the final `String` from the builder.
     */
    private static String site$19(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$11() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Two-object comparison used by `equals` on the two backing lists.
     */
    private static boolean site$20(Object receiver, Object argument) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$12() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static int site$21(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Caches the call sites, or the linkage errors, of the stubs above.
     */
    private static final class Linkage$ {
        /**
         * 23 cells: cell 1 holds the bootstrap handle, and the `site$0`..`site$21` methods use the
         * other 22, one each.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(23);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value stored in a cell is kept, and the cell's current content is
         * returned. Callers must use the returned object rather than the one they passed in.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Either rethrows the cached linking error or returns the cached value, which is a call
         * site or a method handle.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * `arguments` are ordered lookup, name, type, encoded. Index 2 is therefore the requested
         * `MethodType`, which the linked target's type must equal.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A non-`CallSite` result or a target of the wrong type is rejected. That
                // rejection surfaces as `BootstrapMethodError` through the catch below.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        /**
         * Invokes a bootstrap that takes a `Lookup` first and at least two parameters. It passes
         * the result through an identity handle for the class at `arguments[2]`, which checks and
         * converts the value to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a `LinkageError`. A `LinkageError` cause is returned as
         * is. Otherwise, illegal access, missing method and missing field each get their own
         * error, and anything else becomes `IncompatibleClassChangeError`.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The new error's cause is the original cause if one exists, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to `T` is erased, so any throwable escapes without being declared.
         * The `RuntimeException` return type lets callers write `throw Linkage$.pass(...)`, so the
         * compiler sees that the path ends there.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

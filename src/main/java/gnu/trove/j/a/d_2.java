/*
 * Implements a float container whose elements live in one FloatArrayList field, and presents the
 * element at the highest index as the first one. The public methods compute indices, sizes and
 * array reversals themselves, but every operation on the list or on a StringBuilder is forwarded
 * through a private static site$N helper. On first use each helper links a call site through the
 * bootstrap PH, using a handle cached by handle$0, and stores the result, or the LinkageError from
 * linking, in its own slot of the shared Linkage$.cells array. Later calls reuse that slot, so
 * linking happens at most once per helper. Serialization writes one byte and then the list, and
 * reading restores them in that same order.
 */
package gnu.trove.j.a;

import gnu.trove.e.a.FloatArrayList;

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
 * Each instance owns exactly one backing list in b_3; all state sits there, so equality, hashing,
 * printing and serialization all depend only on that list.
 */
public class d_2 implements gnu.trove.j.d_2, Externalizable {
    static final long a = 1L;

    /**
     * Set by every constructor and replaced wholesale by readExternal; each site$N helper receives
     * it as its first argument.
     */
    protected FloatArrayList b_3;

    /**
     * Default capacity that the no-argument constructor passes on to the backing list.
     */
    public static final int c_3 = 10;

    // Constructors.
    public d_2() {
        this(c_3);
    }

    public d_2(int capacity) {
        // The capacity goes straight to the FloatArrayList constructor, so any range check on it
        // happens there.
        b_3 = new FloatArrayList(capacity);
    }

    public d_2(int capacity, float value) {
        // Both arguments are forwarded unchanged; what the second one does is decided by
        // FloatArrayList.
        b_3 = new FloatArrayList(capacity, value);
    }

    public d_2(gnu.trove.j.d_2 list) {
        // Only instances of this class or its subclasses can be copied, because the copy needs
        // direct access to their b_3 field.
        if (list instanceof d_2) {
            d_2 other = (d_2) list;
            // A new FloatArrayList object is built from the other instance's list, so the two
            // instances never hold the same list reference.
            b_3 = new FloatArrayList(other.b_3);
        } else {
            // Any other implementation of the interface, including null, ends here with an
            // UnsupportedOperationException.
            throw new UnsupportedOperationException(b$f.A(""));
        }
    }

    @Override
    public float a() {
        // Returns the float produced by the call linked in cell 0, applied to the backing list.
        return site$0(b_3);
    }

    @Override
    public void a(float value) {
        // The boolean that site$1 returns is discarded, so callers cannot see it.
        site$1(b_3, value);
    }

    @Override
    public float b() {
        // Reads the element at index size - 1, the highest index, where the size comes from
        // site$3; for a list of 4 elements that is index 3.
        return site$2(b_3, site$3(b_3) - 1);
    }

    @Override
    public float c() {
        // Computes the same highest index as b(), but through sites 4 and 5, which link and cache
        // independently of sites 2 and 3.
        return site$4(b_3, site$5(b_3) - 1);
    }

    @Override
    public int d() {
        // The element count used by f(), a(float[]) and toString to bound their loops and copies.
        return site$6(b_3);
    }

    @Override
    public void e() {
        site$7(b_3);
    }

    @Override
    public float[] f() {
        // The array comes from the backing list, and its first d() positions are then reversed in
        // place, so index 0 of the result holds what was at the list's highest index.
        float[] data = site$8(b_3);

        // Reversal covers only d() positions; for an array holding 1, 2, 3 with d() == 3 the
        // result holds 3, 2, 1.
        a(data, 0, d());

        return data;
    }

    @Override
    public void a(float[] data) {
        // Fills the caller's array from the highest-index end of the list: it copies a window of
        // elements and then reverses it so that the last element comes first.
        final int size = d();
        // Start offset of the copied window. With size 5 and a 3-slot array it is 2, which selects
        // indices 2 to 4; the later reversal puts index 4 first.
        int to = size - data.length;

        if (to < 0) {
            // When the array is at least as long as the list, the window starts at 0 and covers
            // every element.
            to = 0;
        }

        // The count of elements to copy, computed from the size and the array length by the call
        // linked in cell 10.
        final int length = site$9(size, data.length);

        // Copies the window into the array starting at its position 0, then reverses exactly the
        // copied part.
        site$10(b_3, data, to, length);

        a(data, 0, length);

        // If the array has room beyond the element count, the slot at index size gets the float
        // from site$11. With size 2 and a 4-slot array that is index 2, and index 3 is left
        // unchanged.
        if (data.length > size) {
            data[size] = site$11(b_3);
        }
    }

    // Reverses the elements in [from, to).
    private void a(float[] data, int from, int to) {
        // A negative length means the bounds were given in the wrong order; a zero length returns
        // early before that check.
        final int length = to - from;

        if (length == 0) {
            return;
        } else if (from > to) {
            throw new IllegalArgumentException(b$f.A(""));
        }

        // Swaps pairs that move inward from both ends and stops at the midpoint. For from 0 and to
        // 5, mid is 2, so it swaps (0,4) and (1,3) and leaves index 2 in place.
        for (int i = from, mid = from + length / 2, j = to - 1; i < mid; i++, j--)
            b(data, i, j);
    }

    // Swaps two elements.
    private void b(float[] data, int i, int j) {
        // Plain three-step swap through a temporary; if i equals j the value is unchanged.
        float tmp = data[i];
        data[i] = data[j];
        data[j] = tmp;
    }

    @Override
    public String toString() {
        // The builder starts with the text returned by b$f.A.
        final StringBuilder buf = new StringBuilder(b$f.A(""));

        // Walks from the highest index down to 1 and appends each element followed by a separator
        // string. Index 0 is left out here so that no separator follows the last printed element.
        for (int i = site$12(b_3) - 1; i > 0; i--) {
            site$13(buf, site$14(b_3, i));
            site$15(buf, b$f.A(""));
        }

        // The element at index 0 is appended last, and only when the list is not empty, so an
        // empty list prints just the opening and closing text.
        if (d() > 0) {
            site$16(buf, site$17(b_3, 0));
        }

        // Appends the closing text after all elements.
        site$18(buf, b$f.A(""));

        return site$19(buf);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Requires exactly the same runtime class, so a subclass instance never equals a direct
        // instance even when their lists hold the same elements.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        d_2 that = (d_2) o;

        // Equality is decided entirely by comparing the two backing lists through the call linked
        // in cell 21.
        return site$20(b_3, that.b_3);

    }

    @Override
    public int hashCode() {
        // The hash comes only from the backing list, the same state that equals compares.
        return site$21(b_3);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A single leading byte is written before the list; readExternal reads it and does not
        // check it.
        out.writeByte(0);

        // The backing list is written as one object, so its own serialization determines the
        // format of the contents.
        out.writeObject(b_3);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Consumes the leading byte written by writeExternal; the reads must keep this order or
        // the object read next will be misaligned.
        in.readByte();

        // Replaces the backing list created by the no-argument constructor during deserialization;
        // a stream object of another type fails this cast with ClassCastException.
        b_3 = (FloatArrayList) in.readObject();
    }

    // Bootstrap for the call sites below: decodes owner, method name and descriptor from the info string.
    private static Object PH(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
        MethodHandle target_method;

        try {
            // Hash state.
            int a = 0;
            int b = 0;
            int c = 0;
            int d = 0;
            int[] key = new int[4];
            // The first eight chars of name form the key, so a name shorter than eight chars
            // throws inside the try and surfaces as BootstrapMethodError.
            char[] encoded_info = name.toCharArray();

            // Each key word packs two chars, the odd-index char in the high 16 bits. For chars
            // 0x41 and 0x42 at indices 0 and 1, key[0] is 0x00420041.
            key[0] = encoded_info[1] << 16 | encoded_info[0];
            key[1] = encoded_info[3] << 16 | encoded_info[2];
            key[2] = encoded_info[5] << 16 | encoded_info[4];
            key[3] = encoded_info[7] << 16 | encoded_info[6];

            encoded_info = info.toCharArray();

            final int info_length = encoded_info.length;

            for (int i = 0; i < info_length; i++) {
                if ((i % 8) == 0) {
                    // Advance the hash state for the next eight chars.
                    for (int j = 0; j <= 47; j++) {
                        // All four words change on every one of the 48 rounds, and the key word
                        // used cycles through indices 0 to 3, so each eight-char block of info is
                        // XORed with a fresh state.
                        b += a + (a << 6 ^ a >> 8) + (key[j % 4] + j);
                        a += b + (b << 6 ^ b >> 8) + (key[j % 4] + j);
                        d += c + (c << 6 ^ c >> 8) + (key[j % 4] + j);
                        c += d + (d << 6 ^ d >> 8) + (key[j % 4] + j);
                    }
                }
                // Decode the info string using the hash state.
                switch (i % 8) {
                    case 0:
                        // Positions 0, 2, 4 and 6 of each block use the upper half of a or c
                        // through a right shift by 16; the other positions use b or d directly.
                        // The char compound assignment keeps only the low 16 bits.
                        encoded_info[i] ^= a >> 16;
                        break;
                    case 1:
                        encoded_info[i] ^= b;
                        break;
                    case 2:
                        encoded_info[i] ^= c >> 16;
                        break;
                    case 3:
                        encoded_info[i] ^= d;
                        break;
                    case 4:
                        encoded_info[i] ^= a >> 16;
                        break;
                    case 5:
                        encoded_info[i] ^= b;
                        break;
                    case 6:
                        encoded_info[i] ^= c >> 16;
                        break;
                    case 7:
                        encoded_info[i] ^= d;
                        break;
                }
            }

            // Setup decoded ints.
            int class_name_len = encoded_info[1];
            // After decoding, the layout is: a kind char at index 0, the class name length at
            // index 1, the class name, the method name length at index class_name_len + 2, then
            // the method name, and the descriptor in the remaining chars.
            int method_name_len = encoded_info[encoded_info[1] + 2];
            Class<?> caller = d_2.class;

            // The class name starts at index 2. With a class name length of 5 it covers indices 2
            // to 6, the method name length is at 7, and the method name begins at 8.
            Class<?> target_class = Class.forName(new String(encoded_info, 2, class_name_len));

            // The kind char at index 0 selects a static lookup for one specific value; every other
            // value selects a virtual lookup, whose handle takes the receiver as its first
            // argument.
            switch (encoded_info[0]) {
                case '\u00b8':
                    // The descriptor starts after both names and their two length chars. With
                    // lengths 5 and 3 it starts at 5 + 3 + 3 = 11 and runs to the end of the
                    // array.
                    target_method = lookup.findStatic(
                            target_class,
                            new String(encoded_info, encoded_info[1] + 3, method_name_len),
                            MethodType.fromMethodDescriptorString(
                                    new String(
                                            encoded_info,
                                            encoded_info[1] + encoded_info[encoded_info[1] + 2] + 3,
                                            encoded_info.length - (encoded_info[1] + encoded_info[encoded_info[1] + 2] + 3)
                                    ),
                                    caller.getClassLoader()
                            )
                    );
                    break;
                default:
                    target_method = lookup.findVirtual(
                            target_class,
                            new String(encoded_info, encoded_info[1] + 3, method_name_len),
                            MethodType.fromMethodDescriptorString(
                                    new String(
                                            encoded_info,
                                            encoded_info[1] + encoded_info[encoded_info[1] + 2] + 3,
                                            encoded_info.length - (encoded_info[1] + encoded_info[encoded_info[1] + 2] + 3)
                                    ),
                                    caller.getClassLoader()
                            )
                    );
                    break;

            }

            // Adapts the found handle to the exact type the call site asked for; a mismatch that
            // cannot be adapted throws and becomes a BootstrapMethodError.
            target_method = target_method.asType(type);
        } catch (Exception e) {
            // Every failure during decoding, lookup or adaptation is reported as a
            // BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }

        // A ConstantCallSite fixes the target, so the handle that a helper caches never changes
        // afterwards.
        return new ConstantCallSite(target_method);
    }

    private static float site$0(Object caller) {
        // Cell 0 belongs to this helper alone. The cells are numbered 0 for site$0, 1 for
        // handle$0, and 2 to 22 for site$1 to site$21, which fills all 23 slots of the array.
        Linkage$ linkage = Linkage$.cells.get(0);

        // A null cell means no thread has linked yet. Two threads may both link here, but keep
        // stores only the first result, so both end up using the same one.
        if (linkage == null) {
            try {
                // The bootstrap receives a fresh lookup, a name, the expected call type from
                // type$1 and an info string, which is the same argument order PH declares.
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                // A linking failure is cached as well, so every later call rethrows the same error
                // instead of trying again.
                linkage = Linkage$.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact type (Object)float, which is why the result is cast
            // straight to float and the argument is typed Object.
            return (float) ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable t) {
            // Any Throwable from the target, including checked ones, is rethrown unchanged through
            // pass.
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 holds the bootstrap handle that every site$N helper shares, so the reflective
        // lookup runs at most once per cell.
        Linkage$ linkage = Linkage$.cells.get(1);

        if (linkage == null) {
            try {
                // Looks up a static method of this class whose type is given by type$0, the same
                // parameter list that PH declares.
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(d_2.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted by Linkage$.failure into the matching
                // LinkageError subtype before they are cached.
                linkage = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage$.keep(1, null, e);
            }
        }

        // Rethrows the cached error on every call if the lookup failed.
        return (MethodHandle) linkage.get();
    }

    /**
     * The bootstrap signature: lookup, name, requested MethodType and info string, returning
     * Object.
     */
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        // Used by sites 0 and 11: one receiver in, one float out.
        return MethodType.methodType(float.class, new Class<?>[]{Object.class});
    }

    private static boolean site$1(Object caller, float value) {
        Linkage$ linkage = Linkage$.cells.get(2);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(2, null, e);
            }
        }

        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(caller, value);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType type$2() {
        // Used only by site$1: a receiver and a float, returning boolean.
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, float.class});
    }

    private static float site$2(Object caller, int i) {
        Linkage$ linkage = Linkage$.cells.get(3);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(3, null, e);
            }
        }

        try {
            return (float) ((CallSite) linkage.get()).getTarget().invokeExact(caller, i);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType type$3() {
        // Shared by sites 2, 4, 14 and 17: a receiver and an int index, returning float.
        return MethodType.methodType(float.class, new Class<?>[]{Object.class, int.class});
    }

    private static int site$3(Object caller) {
        Linkage$ linkage = Linkage$.cells.get(4);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(4, null, e);
            }
        }

        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType type$4() {
        // Shared by sites 3, 5, 6, 12 and 21: a receiver in, an int out.
        return MethodType.methodType(int.class, new Class<?>[]{Object.class});
    }

    private static float site$4(Object caller, int i) {
        Linkage$ linkage = Linkage$.cells.get(5);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(5, null, e);
            }
        }

        try {
            return (float) ((CallSite) linkage.get()).getTarget().invokeExact(caller, i);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static int site$5(Object caller) {
        Linkage$ linkage = Linkage$.cells.get(6);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(6, null, e);
            }
        }

        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static int site$6(Object caller) {
        Linkage$ linkage = Linkage$.cells.get(7);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(7, null, e);
            }
        }

        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static void site$7(Object caller) {
        Linkage$ linkage = Linkage$.cells.get(8);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(8, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType type$5() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class});
    }

    private static float[] site$8(Object caller) {
        Linkage$ linkage = Linkage$.cells.get(9);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(9, null, e);
            }
        }

        try {
            return (float[]) ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType type$6() {
        // Used only by site$8, whose result f() reverses in place.
        return MethodType.methodType(float[].class, new Class<?>[]{Object.class});
    }

    private static int site$9(int i, int j) {
        Linkage$ linkage = Linkage$.cells.get(10);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(10, null, e);
            }
        }

        try {
            // The only helper whose call takes no receiver: two ints in and one int out, matching
            // type$7.
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType type$7() {
        return MethodType.methodType(int.class, new Class<?>[]{int.class, int.class});
    }

    private static float[] site$10(Object caller, float[] out, int offset, int count) {
        Linkage$ linkage = Linkage$.cells.get(11);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(11, null, e);
            }
        }

        try {
            // The array passed in is the caller's own array, which a(float[]) then reverses; the
            // returned array is ignored there.
            return (float[]) ((CallSite) linkage.get()).getTarget().invokeExact(caller, out, offset, count);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType type$8() {
        return MethodType.methodType(float[].class, new Class<?>[]{Object.class, float[].class, int.class, int.class});
    }

    private static float site$11(Object caller) {
        Linkage$ linkage = Linkage$.cells.get(12);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(12, null, e);
            }
        }

        try {
            return (float) ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static int site$12(Object caller) {
        Linkage$ linkage = Linkage$.cells.get(13);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(13, null, e);
            }
        }

        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static StringBuilder site$13(Object caller, float value) {
        Linkage$ linkage = Linkage$.cells.get(14);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(14, null, e);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(caller, value);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType type$9() {
        // Shared by sites 13 and 16, which append a float to the builder passed as the first
        // argument.
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, float.class});
    }

    private static float site$14(Object caller, int i) {
        Linkage$ linkage = Linkage$.cells.get(15);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(15, null, e);
            }
        }

        try {
            return (float) ((CallSite) linkage.get()).getTarget().invokeExact(caller, i);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static StringBuilder site$15(Object caller, Object separator) {
        Linkage$ linkage = Linkage$.cells.get(16);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(16, null, e);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(caller, separator);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType type$10() {
        // Shared by sites 15 and 18, which append an object to the builder; the returned builder
        // is not used by toString.
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
    }

    private static StringBuilder site$16(Object caller, float value) {
        Linkage$ linkage = Linkage$.cells.get(17);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(17, null, e);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(caller, value);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static float site$17(Object caller, int i) {
        Linkage$ linkage = Linkage$.cells.get(18);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(18, null, e);
            }
        }

        try {
            return (float) ((CallSite) linkage.get()).getTarget().invokeExact(caller, i);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static StringBuilder site$18(Object caller, Object separator) {
        Linkage$ linkage = Linkage$.cells.get(19);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(19, null, e);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(caller, separator);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static String site$19(Object caller) {
        Linkage$ linkage = Linkage$.cells.get(20);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(20, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType type$11() {
        // Used only by site$19, which produces the final string that toString returns.
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

    private static boolean site$20(Object caller, Object list) {
        Linkage$ linkage = Linkage$.cells.get(21);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(21, null, e);
            }
        }

        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(caller, list);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType type$12() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
    }

    private static int site$21(Object caller) {
        Linkage$ linkage = Linkage$.cells.get(22);

        if (linkage == null) {
            try {
                linkage = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(22, null, e);
            }
        }

        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    // Caches each linked call site, or the error from linking it, per cell.
    private static final class Linkage$ {
        /**
         * One slot per helper. A slot stays null until its first link attempt and is never changed
         * after it is set.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(23);

        /**
         * The linked CallSite or MethodHandle; null whenever error is set.
         */
        final Object value;
        final LinkageError error;

        Linkage$(final Object val, final LinkageError err) {
            value = val;
            error = err;
        }

        /**
         * compareAndSet only writes into an empty slot, so the value returned is whichever entry
         * won, which may have come from another thread.
         */
        static Linkage$ keep(final int index, final Object val, final LinkageError err) {
            cells.compareAndSet(index, null, new Linkage$(val, err));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on each call, so a failed link fails the same way
            // every time.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                // The bootstrap is called with the arguments in the order they were passed:
                // lookup, name, type, info.
                final Object callsite = bootstrap.invokeWithArguments(args);
                if (!(callsite instanceof CallSite)) throw new ClassCastException();
                // args[2] is the MethodType the helper expects, so a call site with any other
                // target type is rejected before invokeExact could fail.
                if (!((CallSite) callsite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callsite;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // Accepts only a bootstrap that takes at least two parameters and has a Lookup as
                // its first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object result = bootstrap.invokeWithArguments(args);
                final Class<?> type = (Class<?>) args[2];
                // Treats args[2] as a Class and converts the bootstrap's result to that type
                // through an identity handle, which may unbox or cast it.
                return MethodHandles.identity(type).invoke(result);
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is instead of being wrapped.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                // IncompatibleClassChangeError is the fallback; the checks below replace it for
                // access, missing-method and missing-field failures.
                LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    err = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(ex.getMessage());
                }
                // The cause is the original cause if there is one, otherwise the reflective
                // exception itself.
                err.initCause(ex.getCause() == null ? ex : ex.getCause());
                return err;
            }
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Because of erasure the cast to T is unchecked at runtime, so any Throwable, checked
            // or not, is thrown as is. The RuntimeException return type only lets callers write
            // throw before the call.
            throw (T) t;
        }
    }
}

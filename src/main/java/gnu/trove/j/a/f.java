/*
 * Implements a last-in-first-out stack of long values on top of a backing list held in b_3, whose
 * last index is the top. Operations on that list, and on the StringBuilder in toString, go through
 * private static site helpers. On first use, each helper links a CallSite through a bootstrap
 * found by handle$0, caches that site or its LinkageError in its own slot of Linkage$.cells, and
 * then calls the target with invokeExact. The bootstrap CI decodes its params string into an owner
 * class, member name and descriptor, and binds a static or virtual handle adapted to the helper's
 * exact MethodType. The array methods reverse the list's order so callers get the top first, and
 * serialization writes a one-byte marker before the list.
 */
package gnu.trove.j.a;

import gnu.trove.e.a.p;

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
 * A stack of long values kept in a list whose last element is the top of the stack.
 */

public class f implements gnu.trove.j.f, Externalizable {
    static final long a = 1L;

    /**
     * Holds every value of this stack. After construction, each operation hands it to a linked
     * call site instead of calling it directly, and readExternal replaces it wholesale.
     */
    protected p b_3;

    /**
     * The default initial capacity for new stacks.
     */

    public static final int c_3 = 10;

    /**
     * Creates a new stack with the default capacity.
     */

    public f() {
        // Delegates with c_3, so a default stack starts with room for 10 values.
        this(c_3);
    }

    /**
     * Creates a new stack with the specified capacity.
     *
     * @param capacity the initial depth of the stack
     */

    public f(int capacity) {
        b_3 = new p(capacity);
    }

    /**
     * Creates a new stack with the specified capacity and value passed on to the backing list.
     *
     * @param capacity  the initial depth of the stack
     * @param noEntryValue value handed to the backing list
     */

    public f(int capacity, long noEntryValue) {
        b_3 = new p(capacity, noEntryValue);
    }

    /**
     * Creates a new stack from the elements of another stack of this class.
     *
     * @param stack the stack to copy.
     */

    public f(gnu.trove.j.f stack) {
        // The instanceof test also accepts subclasses of this class. Any other stack
        // implementation is rejected with UnsupportedOperationException rather than being copied
        // value by value.
        if (stack instanceof f) {
            f list1 = (f) stack;
            // A new list object is built from the source's list, so the two stacks do not share
            // the same b_3 reference.
            this.b_3 = new p(list1.b_3);
        } else {
            throw new UnsupportedOperationException(b$f.A(""));
        }
    }

    @Override
    public long a() {
        // Result comes from a call site of type (Object)long bound in slot 0.
        return site$0(b_3);
    }

    /**
     * Pushes value onto the top of the stack.
     *
     * @param value a <code>long</code> value
     */

    @Override
    public void a(long value) {
        // The boolean returned by the linked call on slot 2 is discarded, so the push reports
        // nothing back to callers.
        site$1(b_3, value);
    }

    /**
     * Returns the value at the top of the stack.
     *
     * @return a <code>long</code> value
     */

    @Override
    public long b() {
        // Reads an int from the list through site$3 and passes one less as the index. For example,
        // 4 gives index 3, which is the last position when that int is the element count.
        return site$2(b_3, site$3(b_3) - 1);
    }

    /**
     * Returns the value at the top of the stack.
     *
     * @return a <code>long</code> value
     */

    @Override
    public long c() {
        // Has the same shape as b(), but uses its own slots 5 and 6, so it is linked and cached
        // separately even though it shares the type$3 and type$4 signatures.
        return site$4(b_3, site$5(b_3) - 1);
    }

    @Override
    public int d() {
        // f() and a(long[]) use this int as the number of values on the stack.
        return site$6(b_3);
    }

    /**
     * Clears the stack.
     */

    @Override
    public void e() {
        // The linked target has a void type (type$5), so nothing is returned.
        site$7(b_3);
    }

    /**
     * Returns the stack contents as an array of primitives, top first.
     *
     * @return a <code>long[]</code> value
     */

    @Override
    public long[] f() {
        // Only the first d() entries are reversed. Index 0 then holds what was at the last list
        // position, the top, and index d()-1 holds the bottom.
        long[] toArray = (long[]) site$8(b_3);
        a(toArray, 0, this.d());

        return toArray;
    }

    /**
     * Fills at most the first array.length entries in the array with values from
     * the stack, top first.  If the array is larger than the number of items on the stack,
     * the first element past the end is set to a value read from the backing list.
     *
     * @param array a <code>long[]</code> value
     */

    @Override
    public void a(long[] array) {
        // The fill takes values starting at offset in the list, so a short array gets the entries
        // nearest the top. For example, with ss 5 and length 3, offset is 2, the list positions 2
        // to 4.
        int ss = this.d();
        int offset = ss - array.length;

        // When the array is longer than the stack, offset would go negative, so it is clamped so
        // that copying starts at list position 0.
        if (offset < 0) {
            offset = 0;
        }

        int smin = site$9(ss, array.length);

        long[] fillRange = (long[]) site$10(b_3, array, offset, smin);
        // The copied block is reversed in place, turning list order (bottom to top) into top-first
        // order for the caller.
        a(array, 0, smin);

        // Only when the array has spare room is the slot just past the stack's values written. For
        // example, ss 2 and length 5 sets array[2] and leaves array[3] and array[4] untouched.
        if (array.length > ss) {
            array[ss] = site$11(b_3);
        }
    }

    /**
     * Reverses array[from, to) in place. An empty range returns at once and an inverted range
     * throws, so callers must pass from <= to.
     */
    private void a(long[] array, int from, int to) {
        if (from == to)
            return; // nothing to do
        if (from > to)
            throw new IllegalArgumentException(b$f.A(""));

        // The two indices walk toward each other and stop once they meet or cross. For from 0 and
        // to 4 this swaps (0,3) and (1,2), and an odd middle element stays put.
        for (int i = from, j = to - 1; i < j; i++, j--) {
            b(array, i, j);
        }
    }

    /**
     * Swaps two entries through a temporary. Both indices must be inside the array, or the access
     * throws.
     */
    private void b(long[] array, int i, int j) {
        long a = array[i];
        array[i] = array[j];
        array[j] = a;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a <code>String</code> value
     */

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(b$f.A(""));

        // Walks from the highest index down to 1, so the top is printed first. Each value is
        // followed by a separator. For three values this prints positions 2 and 1, each with a
        // separator.
        for (int i = site$12(b_3) - 1; i > 0; i--) {
            site$13(buf, site$14(b_3, i));
            site$15(buf, b$f.A(""));
        }

        // Index 0 is added last and with no separator after it, so the output has no trailing
        // separator. An empty stack prints only the prefix and the closing text.
        if (this.d() > 0) {
            site$16(buf, site$17(b_3, 0));
        }

        site$18(buf, b$f.A(""));

        return site$19(buf);
    }

    /**
     * Compares this object to another.
     *
     * @param o an <code>Object</code> value
     * @return a <code>boolean</code> value
     */

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Requires the exact same runtime class, so an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        f that = (f) o;

        // Equality is whatever the linked two-Object boolean call in slot 21 reports for the two
        // backing lists.
        return site$20(b_3, that.b_3);
    }

    /**
     * Returns a hash code value for the object.
     *
     * @return an <code>int</code> value
     */

    @Override
    public int hashCode() {
        // The hash is taken from the backing list alone, matching equals, which also compares only
        // the lists.
        return site$21(b_3);
    }

    /**
     * Saves the contents of the stack to the specified
     * stream.
     */

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(0);
        // The marker byte must come before the list, and readExternal reads them in the same
        // order. Reordering either side breaks existing serialized data.
        out.writeObject(b_3);
    }

    /**
     * Reads the contents of the stack from the specified
     * stream.
     *
     * @param in the stream
     * @exception IOException if an error occurs reading the stream
     * @exception ClassNotFoundException if a serialized class cannot be loaded
     */

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // VERSION
        in.readByte();
        // The marker byte read above is discarded without being checked, and the deserialized list
        // replaces any list the no-arg constructor set up.
        b_3 = (p) in.readObject();
    }


    // Decodes the owner class, member name and descriptor packed into params and links a call site to it.
    private static Object CI(MethodHandles.Lookup lookup, String name, MethodType type, String params) {

        // The loop body runs once. attempt is set to 2 before any work, so the continue after a
        // failure re-tests the condition, leaves the loop and ends in BootstrapMethodError.
        int attempt = 0;
        Exception ex = null;

        while (attempt == 0) {
            MethodHandle mh;
            try {
                attempt = 2;
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;
                int[] k = new int[4];
                char[] key = name.toCharArray();
                // Packs the first eight chars of name into four ints, two chars each, with the
                // odd-index char in the upper 16 bits. The name must therefore hold at least eight
                // chars, or indexing fails and linking ends in BootstrapMethodError.
                k[0] = key[1] << 16 | key[0];
                k[1] = key[3] << 16 | key[2];
                k[2] = key[5] << 16 | key[4];
                k[3] = key[7] << 16 | key[6];
                char[] o = params.toCharArray();

                // The four accumulators keep their values across the whole string. Before each
                // group of eight chars they go through 48 more mixing rounds keyed by k, so every
                // block uses a fresh keystream.
                for (int i = 0, olen = o.length; i < olen; i++) {
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            b += a + (a << 6 ^ a >> 8) + (k[j % 4] + j);
                            a += b + (b << 6 ^ b >> 8) + (k[j % 4] + j);
                            d += c + (c << 6 ^ c >> 8) + (k[j % 4] + j);
                            c += d + (d << 6 ^ d >> 8) + (k[j % 4] + j);
                        }
                    }
                    // Each char is XORed with 16 bits of one accumulator, following the cycle
                    // a-high, b-low, c-high, d-low twice per block of eight.
                    switch (i % 8) {
                        case 0:
                            o[i] = (char) (a >> 16 ^ o[i]);
                            break;
                        case 1:
                            o[i] = (char) (b ^ o[i]);
                            break;
                        case 2:
                            o[i] = (char) (c >> 16 ^ o[i]);
                            break;
                        case 3:
                            o[i] = (char) (d ^ o[i]);
                            break;
                        case 4:
                            o[i] = (char) (a >> 16 ^ o[i]);
                            break;
                        case 5:
                            o[i] = (char) (b ^ o[i]);
                            break;
                        case 6:
                            o[i] = (char) (c >> 16 ^ o[i]);
                            break;
                        case 7:
                            o[i] = (char) (d ^ o[i]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: o[0] selects the lookup kind and o[1] is the owner name length
                // L, with the name at 2..L+1. o[L+2] is the member name length M, with the name
                // starting at L+3. The descriptor is everything from L+M+3 onward. For example, L
                // 5 and M 3 put the descriptor at index 11.
                Class owner = Class.forName(new String(o, 2, o[1]));
                MethodHandle found;

                switch (o[0]) {
                    case '\u00b8':
                        // The descriptor is parsed with this class's loader, so any types it names
                        // must be visible to that loader.
                        found = lookup.findStatic(owner,
                                new String(o, o[1] + 3, o[o[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(o, o[1] + o[o[1] + 2] + 3, o.length - (o[1] + o[o[1] + 2] + 3)), f.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner,
                                new String(o, o[1] + 3, o[o[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(o, o[1] + o[o[1] + 2] + 3, o.length - (o[1] + o[o[1] + 2] + 3)), f.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the exact type the helper will invokeExact
                // with, for example widening a virtual receiver to Object. An incompatible type
                // throws here and is caught below.
                mh = found.asType(type);
            } catch (Exception e) {
                ex = e;
                // The exception is kept in ex but not attached to the error thrown after the loop.
                continue;
            }
            return new ConstantCallSite(mh);
        }
        // Reached only after a caught failure, because a successful link returns the
        // ConstantCallSite from inside the loop.
        throw new BootstrapMethodError();
    }

    /**
     * Every site helper follows this pattern with its own slot. It links once, keeps either the
     * CallSite or the LinkageError in that slot, and calls the target with invokeExact, whose
     * types must match type$1 exactly.
     */
    private static long site$0(Object obj) {
        Linkage$ linked = Linkage$.cells.get(0);
        // Two threads may both find the slot empty and both link. keep lets only the first result
        // in, and each thread then uses that stored cell.
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                // A linking failure is cached too, so every later call rethrows the same error
                // from get() without trying to link again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The cast to long and the single Object argument form the symbolic type (Object)long,
            // which must equal the target type or invokeExact throws WrongMethodTypeException.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked exceptions included, without wrapping
            // it.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves the shared bootstrap handle used by every site helper. It is a static method of
     * this class with the type$0 signature, the same parameter list CI has, and it is cached in
     * slot 1.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(f.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError so it can
                // be cached and rethrown like other link errors.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap parameters: lookup, name, call-site type and the encoded params
     * string, returning Object.
     */
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(long.class, new Class<?>[]{Object.class});
    }

    /**
     * The receiver is typed Object and the value long. The (Object,long)boolean type from type$2
     * must match the linked target exactly.
     */
    private static boolean site$1(Object obj, long val) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj, val);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, long.class});
    }

    /**
     * Slots 3, 5, 15 and 18 all use type$3, (Object,int)long, but each is linked and cached on its
     * own.
     */
    private static long site$2(Object obj, int index) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(obj, index);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(long.class, new Class<?>[]{Object.class, int.class});
    }

    /**
     * Slots 4, 6, 7, 13 and 22 share type$4, (Object)int, and are linked independently.
     */
    private static int site$3(Object obj) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(int.class, new Class<?>[]{Object.class});
    }

    private static long site$4(Object obj, int index) {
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
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(obj, index);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static int site$5(Object obj) {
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
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static int site$6(Object obj) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The void target is invoked as a statement, which invokeExact needs for a void symbolic type.
     */
    private static void site$7(Object obj) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class});
    }

    private static long[] site$8(Object obj) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (long[]) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$6() {
        return MethodType.methodType(long[].class, new Class<?>[]{Object.class});
    }

    /**
     * Both arguments are plain ints, so this site needs no receiver object. Its type$7 signature
     * is (int,int)int.
     */
    private static int site$9(int ss, int length) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(ss, length);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$7() {
        return MethodType.methodType(int.class, new Class<?>[]{int.class, int.class});
    }

    /**
     * Passes the list, the destination array and two ints, and returns a long array, matching
     * type$8.
     */
    private static long[] site$10(Object obj, long[] array, int offset, int smin) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (long[]) ((CallSite) linked.get()).getTarget().invokeExact(obj, array, offset, smin);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$8() {
        return MethodType.methodType(long[].class, new Class<?>[]{Object.class, long[].class, int.class, int.class});
    }

    private static long site$11(Object obj) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static int site$12(Object obj) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The StringBuilder is passed as Object, so the linked handle must have been adapted to an
     * Object receiver by CI's asType.
     */
    private static StringBuilder site$13(Object obj, long element) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, element);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$9() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, long.class});
    }

    private static long site$14(Object obj, int position) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(obj, position);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The appended argument is typed Object, which is why toString's separator strings go through
     * this (Object,Object)StringBuilder site.
     */
    private static StringBuilder site$15(Object obj, Object key) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$10() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
    }

    private static StringBuilder site$16(Object obj, long head) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, head);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static long site$17(Object obj, int index) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(obj, index);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuilder site$18(Object obj, Object text) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, text);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Produces the final String from the builder through slot 20.
     */
    private static String site$19(Object obj) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$11() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

    /**
     * Both the receiver and the compared list are typed Object to fit type$12.
     */
    private static boolean site$20(Object obj, Object object) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj, object);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$12() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
    }


    /**
     * Slot 22 is the last of the 23 cells.
     */
    private static int site$21(Object obj) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Holds one linking outcome: either a value (a CallSite or MethodHandle) or the LinkageError
     * raised while producing it.
     */
    private static final class Linkage$ {
        /**
         * Holds 23 slots, one per site helper plus slot 1 for the bootstrap handle. A slot index
         * outside 0..22 would throw.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(23);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int slot, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so the first outcome wins and is never
            // overwritten. Reading the slot back returns that winning cell.
            cells.compareAndSet(slot, null, new Linkage$(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is rethrown on every call, so a site that failed once stays failed.
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type, params), then requires a CallSite whose
         * target type equals args[2], the requested type. Non-Error failures are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                // Errors such as BootstrapMethodError from CI pass through unwrapped.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. It converts the
         * bootstrap's result through identity on the class in args[2], so the value is cast or
         * unboxed to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type is mapped:
         * access to IllegalAccessError, missing method or field to NoSuch errors, and anything
         * else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError failed = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) failed = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) failed = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) failed = new NoSuchFieldError(ex.getMessage());
            // Keeps the root cause when there is one, otherwise the reflective exception itself.
            failed.initCause(ex.getCause() == null ? ex : ex.getCause());
            return failed;
        }

        /**
         * The cast to T is erased, so the original throwable propagates unchanged, even a checked
         * one. The declared return type lets callers write throw pass(...) to satisfy the
         * compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

}

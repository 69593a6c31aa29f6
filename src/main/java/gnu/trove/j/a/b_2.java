/*
 * Presents a char stack over a backing list object held in b_3, with each public operation
 * forwarding to a private static wrapper that runs a dynamically linked call against that list.
 * Each wrapper links lazily: on first use it fetches a shared bootstrap handle from cell 1 of
 * CallLinkage.cells, asks it for a call site of a fixed method type, and stores the result or the
 * failure in its own cell, so later calls reuse it. mZ is a method whose type matches that
 * bootstrap type; it derives a key from the invoked name, decodes an encoded string into an owner
 * class, member name and descriptor, and returns a constant call site. Array views reverse list
 * order with a private in-place reversal, and serialization writes a marker byte before the list.
 */
package gnu.trove.j.a;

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
 * Holds no instance state but the backing list, so equality, hashing and serialization all follow
 * that list alone.
 */
public class b_2 implements gnu.trove.j.b_2, Externalizable {

    static final long a = 1L;
    // backing list
    protected gnu.trove.e.a.d_2 b_3;

    // default capacity
    public static final int c_3 = 10;

    /**
     * Create a new stack with a default capacity of 10.
     */
    public b_2() {
        // Delegates to the capacity constructor with c_3, so a new stack starts with room for 10
        // values.
        this(c_3);
    }

    /**
     * Create a new stack with the specified capacity.
     *
     * @param capacity the initial capacity of the backing list
     */
    public b_2(int capacity) {
        b_3 = new gnu.trove.e.a.d_2(capacity);
    }

    /**
     * Create a new stack with the specified capacity and a char value
     * passed on to the backing list.
     */
    public b_2(int capacity, char val) {
        b_3 = new gnu.trove.e.a.d_2(capacity, val);
    }

    /**
     * Create a new stack with a copy of the backing list of another one.
     *
     * @param another the stack to copy; only instances of this class are supported
     */
    public b_2(gnu.trove.j.b_2 another) {
        // Only this concrete class exposes b_3, so any other implementation of the interface is
        // rejected instead of being read element by element.
        if (another instanceof b_2) {
            b_2 another_s = (b_2) another;
            // Builds a new backing list object from the other stack's list instead of sharing the
            // reference.
            this.b_3 = new gnu.trove.e.a.d_2(another_s.b_3);
        } else
            throw new UnsupportedOperationException(b$f.A(""));
    }

    @Override
    public char a() {
        // Hands the backing list to the call site linked in cell 0, whose type is (Object)char,
        // and returns its char unchanged.
        return charFromList(b_3);
    }

    @Override
    public void a(char v) {
        // The boolean returned by the cell 2 call site is dropped, so callers learn nothing from
        // it.
        passCharToList(b_3, v);
    }

    @Override
    public char b() {
        // Reads at index size minus one, the list's last position: with four elements the cell 3
        // call gets index 3. On an empty list the index passed is -1.
        return charAtTopIndex(b_3, sizeForTopIndex(b_3) - 1);
    }

    @Override
    public char c() {
        // Same index rule as b(), but the size comes from cell 6 and the read from cell 5, each
        // linked independently of b()'s cells.
        return charAtLastIndex(b_3, sizeForLastIndex(b_3) - 1);
    }

    /**
     * @return the current size of the stack
     */
    @Override
    public int d() {
        // The count comes from the call site in cell 7 and also bounds the reversals in f() and
        // a(char[]).
        return listSize(b_3);
    }

    @Override
    public void e() {
        // Runs the void call site in cell 8 on the list; the stack keeps the same list reference
        // afterwards.
        clearList(b_3);
    }

    /**
     * Copies the contents of the stack into a new array, reversing the
     * order of the backing list.
     *
     * @return a <code>char[]</code> value
     */
    @Override
    public char[] f() {
        // The array comes from the cell 9 call site; the reversal below swaps up to index d() - 1,
        // so the array must hold at least d() elements.
        char[] retval = listToArray(b_3);
        // Turns list order into top-first order: list x, y, z becomes z, y, x.
        a(retval, 0, d());
        return retval;
    }

    /**
     * Copies up to <code>dest.length</code> elements from the top of the
     * stack into the given array, reversed.
     *
     * @param dest the array to copy into.
     */
    @Override
    public void a(char[] dest) {
        int size = d();
        int length = size - dest.length;
        // When the stack is larger than dest, start skips the lowest list indices: size 5 and dest
        // length 3 give start 2, so list indices from 2 on are used; when dest is larger, length
        // is negative and start clamps to 0.
        int start = length < 0 ? 0 : length;
        // The element count comes from the cell 10 call site, given the stack size and the array
        // length.
        int len = copyLength(size, dest.length);
        // Passes the list, dest, start and len to the cell 11 call site; the array it returns is
        // ignored.
        listToArrayInto(b_3, dest, start, len);
        // Reverses only the first len slots, leaving any later slots of dest untouched.
        a(dest, 0, len);
        if (dest.length > size) {
            // With room to spare, the slot just past the stack's size gets the char from the cell
            // 12 call site; for example size 2 into length 5 writes dest[2].
            dest[size] = listFillChar(b_3);
        }
    }

    // reverses dest[from, to)
    private void a(final char[] dest, final int from, final int to) {
        // an empty range needs no work
        if (from == to)
            return;
        // A reversed range is a caller error; this check follows the empty test, so from == to
        // never throws.
        if (from > to)
            throw new IllegalArgumentException(b$f.A(""));
        // i and j walk inward and stop when they meet or cross, so the middle of an odd range
        // stays put: range 0 to 5 swaps (0,4) and (1,3) and leaves 2.
        for (int i = from, j = to - 1; i < j; i++, j--)
            b(dest, i, j);
    }

    // swaps two elements of dest
    private void b(final char[] dest, final int a, final int b) {
        // Both slots are read before either is written, so a == b leaves the value unchanged.
        char o1 = dest[a];
        char o2 = dest[b];
        char t = o1;
        o1 = o2;
        o2 = t;
        dest[a] = o1;
        dest[b] = o2;
    }

    /**
     * Returns a String representation of the stack.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(b$f.A(""));
        // Walks from the last index down to 1, appending each char followed by a separator; index
        // 0 is left for after the loop so no separator trails it. With three elements this emits
        // index 2, separator, index 1, separator, then index 0.
        for (int i = sizeForString(b_3) - 1; i > 0; i--) {
            appendChar(buf, charAtForString(b_3, i));
            appendSeparator(buf, b$f.A(""));
        }
        // Guards the final append, since an empty stack has no index 0 to read; this size comes
        // from d(), not from the cell 13 count used by the loop.
        if (d() > 0)
            appendFirstChar(buf, firstCharAt(b_3, 0));
        // Every append and the final conversion also go through linked call sites, cells 14 to 20.
        appendClosing(buf, b$f.A(""));
        return builderToString(buf);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Compares classes exactly rather than using instanceof, so a subclass instance and a
        // plain one are never equal even with equal lists.
        if (o == null || getClass() != o.getClass())
            return false;
        b_2 that = (b_2) o;
        // Equality is decided wholly by the cell 21 call site on the two lists.
        return listsEqual(this.b_3, that.b_3);
    }

    @Override
    public int hashCode() {
        // Derived from the list alone, in step with equals comparing only lists.
        return listHash(b_3);
    }

    /**
     * Write and read must stay in step: one byte, then the list object, and readExternal consumes
     * them in the same order.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // leading byte, skipped on read
        out.writeByte(0);
        // backing list
        out.writeObject(b_3);
    }

    /**
     * Replaces b_3 with the list read from the stream, discarding the list that the no-argument
     * constructor built before deserialization.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // leading byte
        in.readByte();
        // backing list
        b_3 = (gnu.trove.e.a.d_2) in.readObject();
    }

    /**
     * Has the four-parameter bootstrap shape (lookup, invoked name, invoked type, encoded string)
     * and returns a ConstantCallSite whose target never changes. It derives a key from the name,
     * decodes the string in place, and parses from it an owner class, member name and method
     * descriptor. Any Exception along the way, including a name shorter than eight chars, becomes
     * a BootstrapMethodError with no cause attached.
     */
    private static Object mZ(java.lang.invoke.MethodHandles.Lookup lookup, String invokedName, java.lang.invoke.MethodType invokedType,
    String encoded) {
        try {
            int[] key = new int[4];
            int a = 0, b = 0, c = 0, d = 0;
            char[] data = invokedName.toCharArray();

            // Packs chars 0 to 7 of the name into four 32-bit words, the higher-indexed char of
            // each pair in the top 16 bits: key[0] holds data[1] in the high half and data[0] in
            // the low half.
            key[0] = data[1] << 16 | data[0];
            key[1] = data[3] << 16 | data[2];
            key[2] = data[5] << 16 | data[4];
            key[3] = data[7] << 16 | data[6];

            // The same array variable now holds the encoded chars, which are decoded in place.
            data = encoded.toCharArray();

            for (int i = 0; i < data.length; i++) {
                // Every eight chars the state words a, b, c and d are stirred through 48 more
                // rounds, carrying over from the previous block, so each block's keystream depends
                // on all earlier rounds.
                if (i % 8 == 0) {
                    for (int l = 0; l <= 47; l++) {
                        // Round l mixes in key[l % 4] plus l; int overflow wraps silently, so the
                        // same key always yields the same words.
                        b += a + (a << 6 ^ a >> 8) + (key[l%4]+l);
                        a += b + (b << 6 ^ b >> 8) + (key[l%4]+l);
                        d += c + (c << 6 ^ c >> 8) + (key[l%4]+l);
                        c += d + (d << 6 ^ d >> 8) + (key[l%4]+l);
                    }
                }

                // Each position in a block is XORed with one state word: positions 0 and 4 use the
                // top half of a, 1 and 5 the low half of b, 2 and 6 the top half of c, 3 and 7 the
                // low half of d; the compound XOR on a char keeps only the low 16 bits.
                switch (i%8) {

                case 0:
                    data[i] ^= a >> 16;
                    break;
                case 1:
                    data[i] ^= b;
                    break;
                case 2:
                    data[i] ^= c >> 16;
                    break;
                case 3:
                    data[i] ^= d;
                    break;
                case 4:
                    data[i] ^= a >> 16;
                    break;
                case 5:
                    data[i] ^= b;
                    break;
                case 6:
                    data[i] ^= c >> 16;
                    break;
                case 7:
                    data[i] ^= d;
                    break;

                default:
                    break;
                }
            }

            // Decoded layout: data[0] picks the lookup kind, data[1] is the owner name length with
            // the name from index 2, then one char holding the member name length, the member
            // name, and the descriptor filling the rest. With data[1] = 5 and a member name length
            // of 3, the owner is chars 2 to 6, the length sits at 7, the name at 8 to 10 and the
            // descriptor starts at 11.
            Class owner = Class.forName(new String(data, 2, data[1]));
            java.lang.invoke.MethodHandle mh;
            // A leading value of 184 resolves a static method; any other value resolves a virtual
            // one, whose handle takes the receiver as its first argument.
            switch (data[0]) {

                case 184:
                    mh = lookup.findStatic(owner,
                            new String(data, data[1]+3, data[data[1]+2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data [data[1]+2]+3, data.length - (data [1]+data[data[1]+2]+3)),b_2.class.getClassLoader()));
                    break;
                default:
                    mh = lookup.findVirtual(owner,
                            new String(data, data[1]+3, data[data[1]+2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data [data[1]+2]+3, data.length - (data [1]+data[data[1]+2]+3)),b_2.class.getClassLoader()));
                    break;
            }

            // asType adapts the handle to the invoked type so the wrappers' invokeExact sees
            // exactly the type it asked for; an incompatible pairing throws here and surfaces as
            // BootstrapMethodError.
            mh = mh.asType(invokedType);
            return new ConstantCallSite(mh);
        } catch(Exception e) {
            throw new BootstrapMethodError();
        }
    }

    /**
     * Caches one linkage result per cell, either a value or a LinkageError, and supplies the
     * helpers the wrappers use to link and to rethrow.
     */
    private static final class CallLinkage {

        // Linked value, or the error raised while linking.
        private final Object value;
        private final LinkageError error;

        // One cell per call site or handle.
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(23);

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so when threads race the first stored result
         * wins and every caller gets back that stored object, not necessarily the one it built.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        // Returns the linked value or rethrows the linkage error.
        Object get() {
            // A failure is cached like a success, so a link error is thrown again on every later
            // call without retrying.
            if (error != null) throw error;
            return value;
        }

        // Invokes a bootstrap method and checks that it made a call site
        // of the expected type.
        static Object site(MethodHandle bootstrap, Object... bsmArgs) {
            // bsmArgs holds lookup, name, type and the extra string; index 2 must be the
            // MethodType the wrapper will invoke with.
            try {
                Object callSite = bootstrap.invokeWithArguments(bsmArgs);
                if (! (callSite instanceof CallSite))
                    throw new ClassCastException();
                // The type must match exactly because the wrappers call invokeExact on the target.
                if (! ((CallSite) callSite).getTarget().type().equals(bsmArgs[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e)     { throw e;
            } catch (Throwable t) { throw new BootstrapMethodError(t);
            }
        }

        // Invokes a bootstrap method for a constant and converts its result
        // to the requested type.
        static Object constant(MethodHandle bootstrap, Object... bsmArgs) {
            try {
                // Requires at least two parameters with a Lookup first; anything else is rejected
                // before the bootstrap runs.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // bsmArgs[2] is taken as a Class here; the identity handle's generic invoke
                // converts the bootstrap result to that class, casting references or unboxing to a
                // primitive.
                return MethodHandles.identity((Class<?>) bsmArgs[2])
                                    .invoke(bootstrap.invokeWithArguments(bsmArgs));
            } catch (Error e)     { throw e;
            } catch (Throwable t) { throw new BootstrapMethodError(t);
            }
        }

        // Construct a suitable Error from a linkage
        // ReflectiveOperationException.
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already carried as the cause is returned as is.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            // IncompatibleClassChangeError is the fallback; the checks below replace it for
            // access, missing method and missing field, and any other kind keeps the fallback.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)  error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)   error = new NoSuchFieldError(e.getMessage());
            // The cause is the original cause when present, otherwise the reflective exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // T is inferred as RuntimeException at the call sites and erasure removes the cast, so
            // checked throwables pass through undeclared; the return type lets callers write throw
            // pass(e) as an ending statement.
            throw (T) e;
        }

    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 is kept for the bootstrap handle shared by all wrappers; wrapper cells are 0 and
        // 2 to 22, and two wrappers on one cell would share a call site.
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // Looks up a static method of this class with the four-parameter bootstrap type,
                // the same type mZ declares.
                java.lang.invoke.MethodHandle mh  = MethodHandles.lookup().findStatic(b_2.class,"",bootstrapType());

                linkage = CallLinkage.keep(1, mh, null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted to a LinkageError and cached, so every wrapper
                // that needs the handle fails the same way.
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.invoke.MethodType mt;
        // Parameter order matches what CallLinkage.site passes: lookup, name, type, then the extra
        // string.
        Class[] mtp = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
        mt = java.lang.invoke.MethodType.methodType(java.lang.Object.class, mtp);
        return mt;
    }

    /**
     * Used for cells 0 and 12, each reading one char from a list.
     */
    private static java.lang.invoke.MethodType objectToCharType() {
        java.lang.invoke.MethodType mt;
        Class[] mtp = {java.lang.Object.class};
        mt = java.lang.invoke.MethodType.methodType(char.class, mtp);
        return mt;
    }

    private static char charFromList(Object callerThis) {
        // Cell 0; on first use the call site is built and cached, a LinkageError from linking is
        // cached too, and the target is then called with the list.
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                // The type passed here must match the invokeExact signature below, or site rejects
                // the call site.
                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectToCharType(), "");

                linkage = CallLinkage.keep(0, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // The (char) cast is part of the exact signature; changing it to another type would
            // make invokeExact throw WrongMethodTypeException.
            return (char) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis);
        } catch (Throwable e) {
            // Any throwable from the target, checked or not, leaves unwrapped.
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Used only by passCharToList.
     */
    private static java.lang.invoke.MethodType objectCharToBooleanType() {
        java.lang.invoke.MethodType mt;
        Class[] mtp = {java.lang.Object.class, char.class};
        mt = java.lang.invoke.MethodType.methodType(boolean.class, mtp);
        return mt;
    }

    private static boolean passCharToList(Object callerThis,char newValue) {
        // Cell 2, same lazy pattern; the target takes the list and the char and returns a boolean.
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectCharToBooleanType(), "");

                linkage = CallLinkage.keep(2, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis, newValue);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Shared by the index reads in cells 3, 5, 15 and 18.
     */
    private static java.lang.invoke.MethodType objectIntToCharType() {
        java.lang.invoke.MethodType mt;
        Class[] mtp = {java.lang.Object.class, int.class};
        mt = java.lang.invoke.MethodType.methodType(char.class, mtp);
        return mt;
    }

    private static char charAtTopIndex(Object callerThis,int pos) {
        // Cell 3, used by b(); pos is forwarded unchanged, so any bounds checking is the target's.
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectIntToCharType(), "");

                linkage = CallLinkage.keep(3, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (char) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis, pos);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Shared by the int-returning wrappers in cells 4, 6, 7, 13 and 22.
     */
    private static java.lang.invoke.MethodType objectToIntType() {
        java.lang.invoke.MethodType mt;
        Class[] mtp = {java.lang.Object.class};
        mt = java.lang.invoke.MethodType.methodType(int.class, mtp);
        return mt;
    }

    private static int sizeForTopIndex(Object callerThis) {
        // Cell 4; only b() calls it, and its result minus one becomes the index for cell 3.
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectToIntType(), "");

                linkage = CallLinkage.keep(4, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static char charAtLastIndex(Object callerThis,int offset) {
        // Cell 5 is linked separately from cell 3 although both use the same method type, so each
        // keeps its own call site.
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectIntToCharType(), "");

                linkage = CallLinkage.keep(5, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (char) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis, offset);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static int sizeForLastIndex(Object callerThis) {
        // Cell 6, the size source for c().
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectToIntType(), "");

                linkage = CallLinkage.keep(6, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static int listSize(Object callerThis) {
        // Cell 7, behind d(); its count drives f(), a(char[]) and the empty check in toString.
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectToIntType(), "");

                linkage = CallLinkage.keep(7, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Only clearList uses this void type.
     */
    private static java.lang.invoke.MethodType objectToVoidType() {
        java.lang.invoke.MethodType mt;
        Class[] mtp = {java.lang.Object.class};
        mt = java.lang.invoke.MethodType.methodType(void.class, mtp);
        return mt;
    }

    private static void clearList(Object callerThis) {
        // Cell 8; the invocation is a statement with no cast, which keeps its exact type returning
        // void.
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectToVoidType(), "");

                linkage = CallLinkage.keep(8, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(8, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static java.lang.invoke.MethodType objectToCharArrayType() {
        java.lang.invoke.MethodType mt;
        Class[] mtp = {java.lang.Object.class};
        mt = java.lang.invoke.MethodType.methodType(char[].class, mtp);
        return mt;
    }

    private static char[] listToArray(Object callerThis) {
        // Cell 9, used by f(); the array it returns is reversed in place afterwards.
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectToCharArrayType(), "");

                linkage = CallLinkage.keep(9, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(9, null, e);
            }
        }
        try {
            return (char[]) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * No receiver in this type; both arguments are plain ints.
     */
    private static java.lang.invoke.MethodType intIntToIntType() {
        java.lang.invoke.MethodType mt;
        Class[] mtp = {int.class, int.class};
        mt = java.lang.invoke.MethodType.methodType(int.class, mtp);
        return mt;
    }

    private static int copyLength(int length,int dest) {
        // Cell 10 takes the stack size and the destination length, and a(char[]) uses its result
        // as the number of elements to copy and to reverse.
        CallLinkage linkage = CallLinkage.cells.get(10);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", intIntToIntType(), "");

                linkage = CallLinkage.keep(10, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(10, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(length, dest);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Parameter order is list, destination, start, count.
     */
    private static java.lang.invoke.MethodType objectArrayRangeToCharArrayType() {
        java.lang.invoke.MethodType mt;
        Class[] mtp = {java.lang.Object.class, char[].class, int.class, int.class};
        mt = java.lang.invoke.MethodType.methodType(char[].class, mtp);
        return mt;
    }

    private static char[] listToArrayInto(Object callerThis,char[] dest,int offset,int length) {
        // Cell 11; argument order follows a(char[]): list, dest, start offset, count.
        CallLinkage linkage = CallLinkage.cells.get(11);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectArrayRangeToCharArrayType(), "");

                linkage = CallLinkage.keep(11, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(11, null, e);
            }
        }
        try {
            return (char[]) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis, dest, offset, length);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static char listFillChar(Object callerThis) {
        // Cell 12, called by a(char[]) only when dest is longer than the stack.
        CallLinkage linkage = CallLinkage.cells.get(12);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectToCharType(), "");

                linkage = CallLinkage.keep(12, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(12, null, e);
            }
        }
        try {
            return (char) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static int sizeForString(Object callerThis) {
        // Cell 13, the upper bound of toString's loop.
        CallLinkage linkage = CallLinkage.cells.get(13);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectToIntType(), "");

                linkage = CallLinkage.keep(13, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(13, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * The receiver is typed Object, so the StringBuilder passes through without a cast.
     */
    private static java.lang.invoke.MethodType objectCharToBuilderType() {
        java.lang.invoke.MethodType mt;
        Class[] mtp = {java.lang.Object.class, char.class};
        mt = java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, mtp);
        return mt;
    }

    private static java.lang.StringBuilder appendChar(Object callerThis,char obj) {
        // Cell 14, appends one element inside toString's loop.
        CallLinkage linkage = CallLinkage.cells.get(14);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectCharToBuilderType(), "");

                linkage = CallLinkage.keep(14, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(14, null, e);
            }
        }
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis,obj);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static char charAtForString(Object callerThis,int offset) {
        // Cell 15, reads the element at the loop index in toString.
        CallLinkage linkage = CallLinkage.cells.get(15);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectIntToCharType(), "");

                linkage = CallLinkage.keep(15, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(15, null, e);
            }
        }
        try {
            return (char) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis, offset);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Shared by the separator and closing appends.
     */
    private static java.lang.invoke.MethodType objectObjectToBuilderType() {
        java.lang.invoke.MethodType mt;
        Class[] mtp = {java.lang.Object.class, java.lang.Object.class};
        mt = java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, mtp);
        return mt;
    }

    private static java.lang.StringBuilder appendSeparator(Object callerThis, Object text) {
        // Cell 16, appends the separator after each element except the one at index 0.
        CallLinkage linkage = CallLinkage.cells.get(16);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectObjectToBuilderType(), "");

                linkage = CallLinkage.keep(16, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(16, null, e);
            }
        }
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis,text);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static java.lang.StringBuilder appendFirstChar(Object callerThis,char value) {
        // Cell 17 has the same type as cell 14 but its own cell, used once for the element at
        // index 0.
        CallLinkage linkage = CallLinkage.cells.get(17);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectCharToBuilderType(), "");

                linkage = CallLinkage.keep(17, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(17, null, e);
            }
        }
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis,value);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static char firstCharAt(Object callerThis,int index) {
        // Cell 18, read only when d() is positive, and always with index 0 from toString.
        CallLinkage linkage = CallLinkage.cells.get(18);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectIntToCharType(), "");

                linkage = CallLinkage.keep(18, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(18, null, e);
            }
        }
        try {
            return (char) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis, index);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static java.lang.StringBuilder appendClosing(Object callerThis, Object text) {
        // Cell 19, appends the closing text once at the end of toString.
        CallLinkage linkage = CallLinkage.cells.get(19);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectObjectToBuilderType(), "");

                linkage = CallLinkage.keep(19, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(19, null, e);
            }
        }
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis,text);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static java.lang.invoke.MethodType objectToStringType() {
        java.lang.invoke.MethodType mt;
        Class[] mtp = {java.lang.Object.class};
        mt = java.lang.invoke.MethodType.methodType(java.lang.String.class, mtp);
        return mt;
    }

    private static java.lang.String builderToString(Object callerThis) {
        // Cell 20, turns the finished builder into the returned String.
        CallLinkage linkage = CallLinkage.cells.get(20);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), "");

                linkage = CallLinkage.keep(20, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(20, null, e);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Used only by listsEqual.
     */
    private static java.lang.invoke.MethodType objectObjectToBooleanType() {
        java.lang.invoke.MethodType mt;
        Class[] mtp = {java.lang.Object.class, java.lang.Object.class};
        mt = java.lang.invoke.MethodType.methodType(boolean.class, mtp);
        return mt;
    }

    private static boolean listsEqual(Object callerThis, Object other) {
        // Cell 21; equals passes its own list first and the other stack's list second.
        CallLinkage linkage = CallLinkage.cells.get(21);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectObjectToBooleanType(), "");

                linkage = CallLinkage.keep(21, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(21, null, e);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis,other);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static int listHash(Object callerThis) {
        // Cell 22, the last cell of the 23-entry array; another wrapper would need a larger array
        // and a new index.
        CallLinkage linkage = CallLinkage.cells.get(22);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle mh = bootstrapHandle();

                Object callSite = CallLinkage.site(mh, java.lang.invoke.MethodHandles.lookup(), "", objectToIntType(), "");

                linkage = CallLinkage.keep(22, callSite, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(22, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callerThis);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

}

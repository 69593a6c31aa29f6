/*
 * Keeps a growable list of primitive doubles in the array c, where d counts the leading slots in
 * use and f_3 is the value reported for an absent entry. Appends and inserts call c(int) first to
 * enlarge the array, then shift or fill blocks; removals shift the tail left inside the same array
 * and only lower d. Queries, set operations, search, reversal, shuffling and statistics all read
 * c[0..d) directly. Several steps are delegated to private site$ methods, each of which links a
 * call site once through the bootstrap oY, keeps it in its own Linkage$ slot and invokes it on
 * every use.
 */
package gnu.trove.e.a;

import gnu.trove.d.y;
import gnu.trove.e_2;
import gnu.trove.g.z;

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
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The methods expect 0 <= d <= c.length with only c[0..d) counting as elements; slots past d keep
 * old values that d(int) and f(int, double) can still reach.
 */
public class g implements gnu.trove.e.c_2, Externalizable {
    static final long b = 1L;
    /**
     * Backing storage; its length is the capacity, and only the first d slots hold list elements.
     */
    protected double[] c;
    /**
     * Number of elements in use; appends write at c[d], and removals lower it without clearing the
     * freed slots.
     */
    protected int d;
    /**
     * Default capacity; the no-argument constructor and clear() use the literal 10, which has the
     * same value.
     */
    protected static final int e_3 = 10;
    /**
     * Value returned by a(), passed to site$7 by j(), written after the copied elements by
     * a(double[]) and serialized with the list; no element is ever compared against it.
     */
    protected double f_3;

    public g() {
        this(10, 0.0d);
    }

    public g(int capacity) {
        this(capacity, 0.0d);
    }

    /**
     * Allocates exactly capacity slots. A negative capacity makes the array creation throw
     * NegativeArraySizeException; zero is accepted, and the first append then grows the array
     * through c(int).
     */
    public g(int capacity, double noEntryValue) {
        this.c = new double[capacity];
        this.d = 0;
        this.f_3 = noEntryValue;
    }

    /**
     * Presizes to values.size(), so appending every value from the argument with b(e_2) needs no
     * further growth when the iteration yields that many values.
     */
    public g(e_2 values) {
        this(values.size());
        b(values);
    }

    /**
     * The argument is not adopted as backing storage; a fresh array of the same length is
     * allocated and the values are appended into it through f(double[]).
     */
    public g(double[] values) {
        this(values.length);
        f(values);
    }

    /**
     * Adopts buffer itself as backing storage, so every slot counts as an element (d =
     * buffer.length), and writes through this list land in the caller's array until growth in
     * c(int) replaces it. Only lock == true is accepted: false throws IllegalStateException, and a
     * null buffer throws IllegalArgumentException.
     */
    protected g(double[] buffer, double noEntryValue, boolean lock) {
        if (lock) {
            if (buffer == null) {
                throw new IllegalArgumentException(t$e.g(""));
            }
            this.c = buffer;
            this.d = buffer.length;
            this.f_3 = noEntryValue;
            return;
        }
        throw new IllegalStateException(t$e.g(""));
    }

    /**
     * Wraps buffer with 0.0 as the no-entry value.
     */
    public static g g(double[] buffer) {
        return a(buffer, 0.0d);
    }

    /**
     * Builds an h over buffer through the protected adopting constructor with lock true; the g
     * return type means h is a subtype of g.
     */
    public static g a(double[] buffer, double noEntryValue) {
        return new h(buffer, noEntryValue, true);
    }

    @Override
    public double a() {
        return this.f_3;
    }

    /**
     * Grows only when capacity exceeds the current length; requests that are smaller or equal
     * leave the array alone. The new length is whatever site$0 returns for twice the old length
     * and the requested capacity, and all c.length old slots, not only the d in use, are passed to
     * site$1. Example: length 10 and a request of 11 pass 20 and 11 to site$0.
     */
    public void c(int capacity) {
        if (capacity > this.c.length) {
            double[] tmp = new double[site$0(this.c.length << 1, capacity)];
            site$1(this.c, 0, tmp, 0, this.c.length);
            this.c = tmp;
        }
    }

    @Override
    public int size() {
        return this.d;
    }

    @Override
    public boolean isEmpty() {
        return this.d == 0;
    }

    /**
     * Shrinks the array to exactly size() slots when it has spare room. For an empty list of
     * capacity 10, newData has length 0 and b(double[], int, int) returns at once on len 0, so its
     * range check, which an empty list would fail, is never reached.
     */
    public void i() {
        if (this.c.length > size()) {
            double[] newData = new double[size()];
            b(newData, 0, newData.length);
            this.c = newData;
        }
    }

    @Override
    public boolean b(double val) {
        c(this.d + 1);
        double[] array = this.c;
        int i = this.d;
        this.d = i + 1;
        array[i] = val;
        return true;
    }

    @Override
    public void f(double[] array) {
        a(array, 0, array.length);
    }

    @Override
    public void a(double[] array, int offset, int length) {
        c(this.d + length);
        site$2(array, offset, this.c, this.d, length);
        this.d += length;
    }

    @Override
    public void c(int offset, double value) {
        if (offset == this.d) {
            b(value);
            return;
        }
        c(this.d + 1);
        site$3(this.c, offset, this.c, offset + 1, this.d - offset);
        this.c[offset] = value;
        this.d++;
    }

    @Override
    public void b(int offset, double[] values) {
        b(offset, values, 0, values.length);
    }

    @Override
    public void b(int offset, double[] values, int valOffset, int len) {
        if (offset == this.d) {
            a(values, valOffset, len);
            return;
        }
        c(this.d + len);
        site$4(this.c, offset, this.c, offset + len, this.d - offset);
        site$5(values, valOffset, this.c, offset, len);
        this.d += len;
    }

    @Override
    public double a(int offset) {
        if (offset < this.d) {
            return this.c[offset];
        }
        throw new ArrayIndexOutOfBoundsException(offset);
    }

    /**
     * Unchecked read that reaches any slot of the backing array, including stale slots past d.
     */
    public double d(int offset) {
        return this.c[offset];
    }

    @Override
    public double a(int offset, double val) {
        if (offset < this.d) {
            double previous = this.c[offset];
            this.c[offset] = val;
            return previous;
        }
        throw new ArrayIndexOutOfBoundsException(offset);
    }

    @Override
    public double b(int offset, double val) {
        if (offset < this.d) {
            double previous = this.c[offset];
            this.c[offset] = val;
            return previous;
        }
        throw new ArrayIndexOutOfBoundsException(offset);
    }

    @Override
    public void a(int offset, double[] values) {
        a(offset, values, 0, values.length);
    }

    @Override
    public void a(int offset, double[] values, int valOffset, int len) {
        if (offset < 0 || offset + len > this.d) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        site$6(values, valOffset, this.c, offset, len);
    }

    /**
     * Unchecked write: any slot below c.length may be written, and d is not changed.
     */
    public void f(int offset, double val) {
        this.c[offset] = val;
    }

    @Override
    public void clear() {
        e(10);
    }

    /**
     * Replaces storage with a fresh array of newCapacity slots; previous contents are dropped.
     */
    public void e(int newCapacity) {
        this.c = new double[newCapacity];
        this.d = 0;
    }

    /**
     * Empties the list and passes the whole backing array, not only the used part, together with
     * f_3 to site$7; the array object is kept.
     */
    public void j() {
        this.d = 0;
        site$7(this.c, this.f_3);
    }

    /**
     * Empties the list only by resetting d; old values stay in c until later appends overwrite
     * them.
     */
    public void k() {
        this.d = 0;
    }

    @Override
    public boolean c(double value) {
        int i = 0;
        while (i < this.d) {
            if (value != this.c[i]) {
                i++;
            } else {
                a(i, 1);
                return true;
            }
        }
        return false;
    }

    @Override
    public double b(int offset) {
        double old = a(offset);
        a(offset, 1);
        return old;
    }

    @Override
    public void a(int offset, int len) {
        if (len == 0) {
            return;
        }
        int i = this.d;
        if (offset < 0 || offset >= i) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        // At offset 0 the kept elements start at index len, and i - len of them move to the front.
        if (offset == 0) {
            site$8(this.c, len, this.c, 0, i - len);
        } else if (i - len != offset) {
            site$9(this.c, offset + len, this.c, offset, i - (offset + len));
        }
        this.d -= len;
    }

    @Override
    public y b() {
        return new i(this, 0);
    }

    @Override
    public boolean a(Collection<?> collection) {
        for (Object elem : collection) {
            if (!(elem instanceof Double) || !a(site$10((Double) elem))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(e_2 collection) {
        if (this == collection) {
            return true;
        }
        y iter = collection.b();
        while (iter.hasNext()) {
            if (!a(iter.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(double[] array) {
        int i = array.length;
        while (true) {
            int remaining = i;
            i = remaining - 1;
            if (remaining > 0) {
                if (!a(array[i])) {
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    @Override
    public boolean b(Collection<? extends Double> collection) {
        boolean changed = false;
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (b(site$11((Double) iterator.next()))) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean b(e_2 collection) {
        boolean changed = false;
        y iter = collection.b();
        while (iter.hasNext()) {
            if (b(iter.a())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean c(double[] array) {
        boolean changed = false;
        for (double element : array) {
            if (b(element)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        y iter = b();
        while (iter.hasNext()) {
            if (!collection.contains(site$12(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(e_2 collection) {
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        y iter = b();
        while (iter.hasNext()) {
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(double[] array) {
        boolean changed = false;
        site$13(array);
        double[] data = this.c;
        int i = this.d;
        while (true) {
            int remaining = i;
            i = remaining - 1;
            if (remaining > 0) {
                if (site$14(array, data[i]) < 0) {
                    a(i, 1);
                    changed = true;
                }
            } else {
                return changed;
            }
        }
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean changed = false;
        for (Object element : collection) {
            if ((element instanceof Double) && c(site$15((Double) element))) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(e_2 collection) {
        if (collection == this) {
            clear();
            return true;
        }
        boolean changed = false;
        y iter = collection.b();
        while (iter.hasNext()) {
            if (c(iter.a())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean e(double[] array) {
        boolean changed = false;
        int i = array.length;
        while (true) {
            int remaining = i;
            i = remaining - 1;
            if (remaining > 0) {
                if (c(array[i])) {
                    changed = true;
                }
            } else {
                return changed;
            }
        }
    }

    @Override
    public void a(gnu.trove.b.c_2 function) {
        int i = this.d;
        while (true) {
            int remaining = i;
            i = remaining - 1;
            if (remaining > 0) {
                this.c[i] = function.a(this.c[i]);
            } else {
                return;
            }
        }
    }

    @Override
    public void d() {
        d(0, this.d);
    }

    @Override
    public void d(int from, int to) {
        if (from == to) {
            return;
        }
        if (from > to) {
            throw new IllegalArgumentException(t$e.g(""));
        }
        int i = to - 1;
        int j = from;
        while (true) {
            int current = j;
            if (current < i) {
                f(current, i);
                j = current + 1;
                i--;
            } else {
                return;
            }
        }
    }

    @Override
    public void a(Random rand) {
        int i = this.d;
        while (true) {
            int remaining = i;
            i = remaining - 1;
            if (remaining > 1) {
                f(i, site$16(rand, i));
            } else {
                return;
            }
        }
    }

    /**
     * Swaps two slots with no check beyond the array's own bounds.
     */
    private void f(int first, int second) {
        double tmp = this.c[first];
        this.c[first] = this.c[second];
        this.c[second] = tmp;
    }

    @Override
    public gnu.trove.e.c_2 b(int begin, int end) {
        if (end < begin) {
            throw new IllegalArgumentException(site$17(site$18(site$19(site$20(site$21(new StringBuilder(), t$e.g("")), end), t$e.g("")), begin)));
        }
        if (begin < 0) {
            throw new IndexOutOfBoundsException(t$e.g(""));
        }
        if (end > this.c.length) {
            throw new IndexOutOfBoundsException(site$22(site$23(site$24(new StringBuilder(), t$e.g("")), this.c.length)));
        }
        g list = new g(end - begin);
        for (int i = begin; i < end; i++) {
            list.b(this.c[i]);
        }
        return list;
    }

    @Override
    public double[] c() {
        return c(0, this.d);
    }

    @Override
    public double[] c(int offset, int len) {
        double[] dest = new double[len];
        b(dest, offset, len);
        return dest;
    }

    @Override
    public double[] a(double[] dest) {
        int len = dest.length;
        if (dest.length > this.d) {
            int available = this.d;
            dest[available] = this.f_3;
            len = available;
        }
        b(dest, 0, len);
        return dest;
    }

    @Override
    public double[] b(double[] dest, int source_pos, int len) {
        if (len == 0) {
            return dest;
        }
        if (source_pos < 0 || source_pos >= this.d) {
            throw new ArrayIndexOutOfBoundsException(source_pos);
        }
        site$25(this.c, source_pos, dest, 0, len);
        return dest;
    }

    @Override
    public double[] a(double[] dest, int source_pos, int dest_pos, int len) {
        if (len == 0) {
            return dest;
        }
        if (source_pos < 0 || source_pos >= this.d) {
            throw new ArrayIndexOutOfBoundsException(source_pos);
        }
        site$26(this.c, source_pos, dest, dest_pos, len);
        return dest;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof g)) {
            return false;
        }
        g that = (g) other;
        if (that.size() != size()) {
            return false;
        }
        int i = this.d;
        while (true) {
            int remaining = i;
            i = remaining - 1;
            if (remaining > 0) {
                if (this.c[i] != that.c[i]) {
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        int i = this.d;
        while (true) {
            int remaining = i;
            i = remaining - 1;
            if (remaining <= 0) {
                return hashCode;
            }
            hashCode += site$27(this.c[i]);
        }
    }

    @Override
    public boolean a(z procedure) {
        for (int i = 0; i < this.d; i++) {
            if (!procedure.a(this.c[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean d(z procedure) {
        int i = this.d;
        while (true) {
            int remaining = i;
            i = remaining - 1;
            if (remaining <= 0) {
                return true;
            }
            if (!procedure.a(this.c[i])) {
                return false;
            }
        }
    }

    @Override
    public void e() {
        site$28(this.c, 0, this.d);
    }

    @Override
    public void e(int fromIndex, int toIndex) {
        site$29(this.c, fromIndex, toIndex);
    }

    @Override
    public void f(double val) {
        site$30(this.c, 0, this.d, val);
    }

    @Override
    public void a(int fromIndex, int toIndex, double val) {
        if (toIndex > this.d) {
            c(toIndex);
            this.d = toIndex;
        }
        site$31(this.c, fromIndex, toIndex, val);
    }

    @Override
    public int g(double value) {
        return a(value, 0, this.d);
    }

    @Override
    public int a(double value, int fromIndex, int toIndex) {
        if (fromIndex < 0) {
            throw new ArrayIndexOutOfBoundsException(fromIndex);
        }
        if (toIndex > this.d) {
            throw new ArrayIndexOutOfBoundsException(toIndex);
        }
        int k1 = fromIndex;
        int k2 = toIndex - 1;
        while (k1 <= k2) {
            // The unsigned shift halves the sum correctly even when k1 + k2 exceeds
            // Integer.MAX_VALUE.
            int middle = (k1 + k2) >>> 1;
            double middleValue = this.c[middle];
            if (middleValue < value) {
                k1 = middle + 1;
            } else {
                // Reached when middleValue is neither less nor greater than value, which also
                // happens when either is NaN, so such a probe is reported as a match.
                if (!(middleValue > value)) {
                    return middle;
                }
                k2 = middle - 1;
            }
        }
        return -(k1 + 1);
    }

    @Override
    public int d(double value) {
        return d(0, value);
    }

    @Override
    public int d(int starting_offset, double value) {
        for (int i = starting_offset; i < this.d; i++) {
            if (this.c[i] == value) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int e(double value) {
        return e(this.d, value);
    }

    @Override
    public int e(int starting_offset, double value) {
        int i = starting_offset;
        while (true) {
            int remaining = i;
            i = remaining - 1;
            if (remaining <= 0) {
                return -1;
            }
            if (this.c[i] == value) {
                return i;
            }
        }
    }

    @Override
    public boolean a(double value) {
        return e(value) >= 0;
    }

    @Override
    public gnu.trove.e.c_2 b(z procedure) {
        g newList = new g();
        for (int i = 0; i < this.d; i++) {
            if (procedure.a(this.c[i])) {
                newList.b(this.c[i]);
            }
        }
        return newList;
    }

    @Override
    public gnu.trove.e.c_2 c(z procedure) {
        g newList = new g();
        for (int i = 0; i < this.d; i++) {
            if (!procedure.a(this.c[i])) {
                newList.b(this.c[i]);
            }
        }
        return newList;
    }

    @Override
    public double f() {
        if (size() == 0) {
            throw new IllegalStateException(t$e.g(""));
        }
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < this.d; i++) {
            if (this.c[i] > max) {
                max = this.c[i];
            }
        }
        return max;
    }

    @Override
    public double g() {
        if (size() == 0) {
            throw new IllegalStateException(t$e.g(""));
        }
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < this.d; i++) {
            if (this.c[i] < min) {
                min = this.c[i];
            }
        }
        return min;
    }

    @Override
    public double h() {
        double sum = 0.0d;
        for (int i = 0; i < this.d; i++) {
            sum += this.c[i];
        }
        return sum;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(t$e.g(""));
        int end = this.d - 1;
        for (int i = 0; i < end; i++) {
            site$32(buf, this.c[i]);
            site$33(buf, t$e.g(""));
        }
        if (size() > 0) {
            site$34(buf, this.c[this.d - 1]);
        }
        site$35(buf, t$e.g(""));
        return site$36(buf);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        out.writeInt(this.d);
        out.writeDouble(this.f_3);
        int len = this.c.length;
        out.writeInt(len);
        for (int i = 0; i < len; i++) {
            out.writeDouble(this.c[i]);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        in.readByte();
        this.d = in.readInt();
        this.f_3 = in.readDouble();
        int len = in.readInt();
        this.c = new double[len];
        for (int i = 0; i < len; i++) {
            this.c[i] = in.readDouble();
        }
    }

    // Bootstrap for the call sites below: decodes the target descriptor keyed by the site name
    // and links it as a static or virtual method handle.
    private static Object oY(MethodHandles.Lookup caller, String name, MethodType type, String descr) {
        // state becomes 2 before any work, so a caught exception ends the loop after one pass and
        // reaches the BootstrapMethodError throw; the exception kept in error is not attached to
        // it.
        int state = 0;
        Exception error = null;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;
                int[] k = new int[4];
                // Four 32-bit key words pack the first eight characters of name two at a time, the
                // lower-indexed character in the low half; a name shorter than eight characters
                // throws here and linking fails.
                char[] key = name.toCharArray();
                k[0] = (key[1] << 16) | key[0];
                k[1] = (key[3] << 16) | key[2];
                k[2] = (key[5] << 16) | key[4];
                k[3] = (key[7] << 16) | key[6];
                char[] id = descr.toCharArray();
                int length = id.length;
                // At the start of every group of eight characters the state words a, b, c and d
                // are stirred through 48 mixing rounds with the key words; each character is then
                // XORed with the upper half of a or c or the low 16 bits of b or d, chosen by its
                // position within the group.
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            b += a + ((a << 6) ^ (a >> 8)) + (k[round % 4] + round);
                            a += b + ((b << 6) ^ (b >> 8)) + (k[round % 4] + round);
                            d += c + ((c << 6) ^ (c >> 8)) + (k[round % 4] + round);
                            c += d + ((d << 6) ^ (d >> 8)) + (k[round % 4] + round);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            id[i] = (char) ((a >> 16) ^ id[i]);
                            break;
                        case 1:
                            id[i] = (char) (b ^ id[i]);
                            break;
                        case 2:
                            id[i] = (char) ((c >> 16) ^ id[i]);
                            break;
                        case 3:
                            id[i] = (char) (d ^ id[i]);
                            break;
                        case 4:
                            id[i] = (char) ((a >> 16) ^ id[i]);
                            break;
                        case 5:
                            id[i] = (char) (b ^ id[i]);
                            break;
                        case 6:
                            id[i] = (char) ((c >> 16) ^ id[i]);
                            break;
                        case 7:
                            id[i] = (char) (d ^ id[i]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded characters are read as a layout: id[1] is the length of the owner
                // class name that starts at index 2, the character after that name gives the
                // method name length, and the remainder is a method descriptor resolved with g's
                // class loader.
                Class<?> owner = Class.forName(new String(id, 2, id[1]));
                MethodHandle handle;
                switch (id[0]) {
                    case '\u00b8':
                        handle = caller.findStatic(owner, new String(id, id[1] + 3, id[id[1] + 2]), MethodType.fromMethodDescriptorString(new String(id, id[1] + id[id[1] + 2] + 3, id.length - (id[1] + id[id[1] + 2] + 3)), g.class.getClassLoader()));
                        break;
                    default:
                        handle = caller.findVirtual(owner, new String(id, id[1] + 3, id[id[1] + 2]), MethodType.fromMethodDescriptorString(new String(id, id[1] + id[id[1] + 2] + 3, id.length - (id[1] + id[id[1] + 2] + 3)), g.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the call site's type; the ConstantCallSite returned
                // below never relinks.
                target = handle.asType(type);
            } catch (Exception ex) {
                error = ex;
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Links slot 0 on first use and invokes it with exactly (int, int) returning int, matching
     * type$1, since invokeExact rejects any other static signature. A LinkageError while linking
     * is cached in the slot, so every later call rethrows that same error.
     */
    private static int site$0(int i, int j) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(0, null, ex);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            // Any throwable from the target, checked or not, is rethrown unchanged through pass.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle once, a static method of g with the shape type$0, and caches
     * it in slot 1; lookup failures are turned into LinkageErrors by failure and cached as well.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(g.class, "", type$0()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(ex));
            } catch (LinkageError ex2) {
                linkage = Linkage$.keep(1, null, ex2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType type$0() {
        // Lookup, name, call site type and descriptor string, the same parameters oY declares.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
        // (int, int) returning int, the exact shape site$0 invokes.
        return MethodType.methodType((Class<?>) Integer.TYPE, (Class<?>) Integer.TYPE, (Class<?>) Integer.TYPE);
    }

    /**
     * Slot 2 with shape type$2. The parameters are typed Object rather than double[] because
     * invokeExact needs the static argument types to equal the call site type exactly.
     */
    private static void site$1(Object src, int src_pos, Object dest, int dest_pos, int len) {
        Linkage$ linkage = Linkage$.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(2, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, src_pos, dest, dest_pos, len);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        // Object, int, Object, int, int with no result, shared by every five-argument site$
        // method.
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>) Object.class, (Class<?>) Integer.TYPE, (Class<?>) Object.class, (Class<?>) Integer.TYPE, (Class<?>) Integer.TYPE);
    }

    /**
     * Slot 3, same shape as site$1; a(double[], int, int) passes the source slice and the position
     * d.
     */
    private static void site$2(Object src, int src_pos, Object dest, int dest_pos, int len) {
        Linkage$ linkage = Linkage$.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(3, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, src_pos, dest, dest_pos, len);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 4; c(int, double) passes c as both arrays with the destination one slot higher.
     */
    private static void site$3(Object src, int src_pos, Object dest, int dest_pos, int len) {
        Linkage$ linkage = Linkage$.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(4, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, src_pos, dest, dest_pos, len);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 5; b(int, double[], int, int) passes c twice with the destination len slots higher.
     */
    private static void site$4(Object src, int src_pos, Object dest, int dest_pos, int len) {
        Linkage$ linkage = Linkage$.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(5, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, src_pos, dest, dest_pos, len);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 6; receives the inserted values and the gap position in c.
     */
    private static void site$5(Object src, int src_pos, Object dest, int dest_pos, int len) {
        Linkage$ linkage = Linkage$.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(6, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, src_pos, dest, dest_pos, len);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 7; used by the range overwrite a(int, double[], int, int).
     */
    private static void site$6(Object src, int src_pos, Object dest, int dest_pos, int len) {
        Linkage$ linkage = Linkage$.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(7, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, src_pos, dest, dest_pos, len);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 8 with shape type$3, a double[] and a double with no result; j() is its only caller.
     */
    private static void site$7(double[] array, double d) {
        Linkage$ linkage = Linkage$.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(8, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(array, d);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>) double[].class, (Class<?>) Double.TYPE);
    }

    /**
     * Slot 9; used by a(int, int) when the removed range starts at 0.
     */
    private static void site$8(Object src, int src_pos, Object dest, int dest_pos, int len) {
        Linkage$ linkage = Linkage$.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(9, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, src_pos, dest, dest_pos, len);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 10; used by a(int, int) for removals that end before d.
     */
    private static void site$9(Object src, int src_pos, Object dest, int dest_pos, int len) {
        Linkage$ linkage = Linkage$.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(10, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, src_pos, dest, dest_pos, len);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 11 with shape type$4, Object to double; a(Collection) passes each Double element.
     */
    private static double site$10(Object o) {
        Linkage$ linkage = Linkage$.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(11, null, ex);
            }
        }
        try {
            return (double) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType((Class<?>) Double.TYPE, (Class<?>) Object.class);
    }

    /**
     * Slot 12, same shape; b(Collection) passes each element before appending it.
     */
    private static double site$11(Object o) {
        Linkage$ linkage = Linkage$.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(12, null, ex);
            }
        }
        try {
            return (double) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 13 with shape type$5, double to Double; c(Collection) boxes each element before calling
     * contains.
     */
    private static Double site$12(double d) {
        Linkage$ linkage = Linkage$.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(13, null, ex);
            }
        }
        try {
            return (Double) ((CallSite) linkage.get()).getTarget().invokeExact(d);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        return MethodType.methodType((Class<?>) Double.class, (Class<?>) Double.TYPE);
    }

    /**
     * Slot 14, a double[] with no result; d(double[]) passes the caller's array before its scan.
     */
    private static void site$13(double[] array) {
        Linkage$ linkage = Linkage$.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(14, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(array);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$6() {
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>) double[].class);
    }

    /**
     * Slot 15, a double[] and a double returning int; d(double[]) treats a negative result as
     * absent.
     */
    private static int site$14(double[] values, double value) {
        Linkage$ linkage = Linkage$.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(15, null, ex);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(values, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$7() {
        return MethodType.methodType((Class<?>) Integer.TYPE, (Class<?>) double[].class, (Class<?>) Double.TYPE);
    }

    /**
     * Slot 16, Object to double; d(Collection) passes each Double element.
     */
    private static double site$15(Object o) {
        Linkage$ linkage = Linkage$.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(16, null, ex);
            }
        }
        try {
            return (double) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 17; the Random is typed Object here because the exact call type declares Object.
     */
    private static int site$16(Object random, int upper) {
        Linkage$ linkage = Linkage$.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(17, null, ex);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(random, upper);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$8() {
        return MethodType.methodType((Class<?>) Integer.TYPE, (Class<?>) Object.class, (Class<?>) Integer.TYPE);
    }

    /**
     * Slot 18, Object to String; produces the message for an end before begin in b(int, int).
     */
    private static String site$17(Object sb) {
        Linkage$ linkage = Linkage$.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(18, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sb);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$9() {
        return MethodType.methodType((Class<?>) String.class, (Class<?>) Object.class);
    }

    /**
     * Slot 19, appending an int to a builder; b(int, int) passes begin here.
     */
    private static StringBuilder site$18(Object builder, int index) {
        Linkage$ linkage = Linkage$.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(19, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(builder, index);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$10() {
        return MethodType.methodType((Class<?>) StringBuilder.class, (Class<?>) Object.class, (Class<?>) Integer.TYPE);
    }

    /**
     * Slot 20, appending an Object to a builder; one of the t$e.g strings of the b(int, int)
     * message.
     */
    private static StringBuilder site$19(Object builder, Object value) {
        Linkage$ linkage = Linkage$.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(20, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$11() {
        return MethodType.methodType((Class<?>) StringBuilder.class, (Class<?>) Object.class, (Class<?>) Object.class);
    }

    /**
     * Slot 21, shape type$10; b(int, int) passes end here.
     */
    private static StringBuilder site$20(Object builder, int count) {
        Linkage$ linkage = Linkage$.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(21, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(builder, count);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 22, shape type$11; the first t$e.g string of the b(int, int) message.
     */
    private static StringBuilder site$21(Object builder, Object value) {
        Linkage$ linkage = Linkage$.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(22, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 23, Object to String; finishes the capacity message in b(int, int).
     */
    private static String site$22(Object builder) {
        Linkage$ linkage = Linkage$.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(23, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 24, shape type$10; receives c.length for the capacity message.
     */
    private static StringBuilder site$23(Object builder, int length) {
        Linkage$ linkage = Linkage$.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(24, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(24, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(builder, length);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 25, shape type$11; the leading t$e.g string of the capacity message.
     */
    private static StringBuilder site$24(Object builder, Object value) {
        Linkage$ linkage = Linkage$.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(25, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(25, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 26; b(double[], int, int) passes c, source_pos, dest, 0 and len.
     */
    private static void site$25(Object src, int src_pos, Object dest, int dest_pos, int len) {
        Linkage$ linkage = Linkage$.cells.get(26);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(26, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(26, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, src_pos, dest, dest_pos, len);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 27; a(double[], int, int, int) passes the caller's dest_pos as well.
     */
    private static void site$26(Object src, int src_pos, Object dest, int dest_pos, int len) {
        Linkage$ linkage = Linkage$.cells.get(27);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(27, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(27, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, src_pos, dest, dest_pos, len);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 28 with shape type$12, double to int; hashCode adds its result for each element.
     */
    private static int site$27(double value) {
        Linkage$ linkage = Linkage$.cells.get(28);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(28, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(28, null, ex);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$12() {
        return MethodType.methodType((Class<?>) Integer.TYPE, (Class<?>) Double.TYPE);
    }

    /**
     * Slot 29, a double[] and two ints; e() passes c, 0 and d.
     */
    private static void site$28(double[] a, int from, int to) {
        Linkage$ linkage = Linkage$.cells.get(29);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(29, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(29, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(a, from, to);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$13() {
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>) double[].class, (Class<?>) Integer.TYPE, (Class<?>) Integer.TYPE);
    }

    /**
     * Slot 30, same shape; e(int, int) passes the caller's indices unchanged.
     */
    private static void site$29(double[] a, int from, int to) {
        Linkage$ linkage = Linkage$.cells.get(30);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(30, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(30, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(a, from, to);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 31 with shape type$14; f(double) passes c, 0, d and the value.
     */
    private static void site$30(double[] a, int from, int to, double val) {
        Linkage$ linkage = Linkage$.cells.get(31);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(31, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$14(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(31, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(a, from, to, val);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$14() {
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>) double[].class, (Class<?>) Integer.TYPE, (Class<?>) Integer.TYPE, (Class<?>) Double.TYPE);
    }

    /**
     * Slot 32, same shape; a(int, int, double) calls it after any growth.
     */
    private static void site$31(double[] a, int from, int to, double val) {
        Linkage$ linkage = Linkage$.cells.get(32);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(32, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$14(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(32, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(a, from, to, val);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 33, a builder and a double returning StringBuilder; toString uses it for every element
     * but the last.
     */
    private static StringBuilder site$32(Object buffer, double value) {
        Linkage$ linkage = Linkage$.cells.get(33);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(33, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$15(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(33, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$15() {
        return MethodType.methodType((Class<?>) StringBuilder.class, (Class<?>) Object.class, (Class<?>) Double.TYPE);
    }

    /**
     * Slot 34, shape type$11; appends the separator after each non-final element.
     */
    private static StringBuilder site$33(Object builder, Object delim) {
        Linkage$ linkage = Linkage$.cells.get(34);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(34, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(34, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(builder, delim);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 35, shape type$15; appends the last element when the list is non-empty.
     */
    private static StringBuilder site$34(Object buffer, double value) {
        Linkage$ linkage = Linkage$.cells.get(35);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(35, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$15(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(35, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 36, shape type$11; appends the closing t$e.g string.
     */
    private static StringBuilder site$35(Object builder, Object suffix) {
        Linkage$ linkage = Linkage$.cells.get(36);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(36, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(36, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(builder, suffix);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 37, Object to String; turns toString's builder into the result.
     */
    private static String site$36(Object sb) {
        Linkage$ linkage = Linkage$.cells.get(37);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(37, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage$.keep(37, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sb);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    // Caches each linked call site (or the error raised while linking it) by slot.
    private static final class Linkage$ {
        /**
         * One slot per linked target: slot 0 for site$0, slot 1 for the bootstrap handle and slots
         * 2 to 37 for site$1 to site$36, 38 in all.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(38);
        /**
         * Each caller shown stores either a linked object with a null error or a null value with
         * the failure.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only if the slot is still empty, then returns whatever the slot holds; when two
         * threads link at once, both get the entry stored first, so every caller ends up using a
         * single call site per slot.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached LinkageError on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name, type and descriptor and requires a CallSite
         * whose target type equals args[2], the requested type. Errors pass through unchanged; any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup; its result
         * goes through an identity handle of the class in args[2], which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
         * to their Error counterparts, and anything else becomes IncompatibleClassChangeError. The
         * cause, or the exception itself when it has none, is attached.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so a checked exception escapes unwrapped; the
            // RuntimeException return type only lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}

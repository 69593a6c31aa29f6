/*
 * Wraps a long list of type e.h so it can be read and copied out but not changed. Apart from
 * equals and the sub-list call, each method either passes its arguments unchanged to the held list
 * and returns its answer, or throws UnsupportedOperationException without using them. This holds
 * whether a call takes values to write, offsets, ranges, a function or a Random. The sub-list call
 * wraps its result in a new bi, and equality and hash code come from the held list.
 */
package gnu.trove.unmodifiable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Random;

/**
 * A read-only view of a list of long values: the reading calls go to the list,
 * the changing ones throw {@link UnsupportedOperationException}.
 */
public class bi implements gnu.trove.e.h, Serializable {

    /**
     * Held by reference, so changes made on the list directly show through; being non-transient,
     * it must be serializable for the view to serialize.
     */
    final gnu.trove.e.h d;

    public bi(gnu.trove.e.h list) {
        // Null is refused here, so no forwarded call meets a null field.
        if (list == null) {
            throw new NullPointerException();
        }
        this.d = list;
    }

    @Override
    public gnu.trove.d.aa b() {
        // Each call wraps a new iterator of the list, passing hasNext and a() through and throwing
        // on remove.
        return new gnu.trove.d.aa() {
            private final gnu.trove.d.aa iterator = d.b();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public long a() {
                return iterator.a();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public long a() {
        return d.a();
    }

    @Override
    public int size() {
        return d.size();
    }

    @Override
    public boolean isEmpty() {
        return d.isEmpty();
    }

    @Override
    public boolean a(long entry) {
        return d.a(entry);
    }

    @Override
    public long[] c() {
        return d.c();
    }

    @Override
    public long[] a(long[] dest) {
        return d.a(dest);
    }

    /**
     * Throws before looking at entry, so the outcome never depends on the list's contents.
     */
    @Override
    public boolean b(long entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(long entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean a(Collection<?> collection) {
        return d.a(collection);
    }

    @Override
    public boolean a(gnu.trove.h_2 collection) {
        return d.a(collection);
    }

    @Override
    public boolean b(long[] array) {
        return d.b(array);
    }

    /**
     * Bulk changes throw even for an empty argument that would leave the list as it is.
     */
    @Override
    public boolean b(Collection<? extends Long> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.h_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(long[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(gnu.trove.h_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean d(long[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean d(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean d(gnu.trove.h_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean e(long[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean a(gnu.trove.g.aa procedure) {
        return d.a(procedure);
    }

    @Override
    public String toString() {
        return d.toString();
    }

    /**
     * The writes from arrays throw before any offset or length is used, so a bad range still gives
     * UnsupportedOperationException rather than an index error.
     */
    @Override
    public void f(long[] vals) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(long[] vals, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void c(int offset, long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void b(int offset, long[] values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void b(int offset, long[] values, int valOffset, int len) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reading by offset is left to the held list; no range check is made here.
     */
    @Override
    public long a(int offset) {
        return d.a(offset);
    }

    @Override
    public long a(int offset, long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long b(int offset, long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(int offset, long[] values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(int offset, long[] values, int valOffset, int len) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long b(int offset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(int offset, int length) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws without calling function, so the function never runs on any value.
     */
    @Override
    public void a(gnu.trove.b.f function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void d() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void d(int from, int to) {
        throw new UnsupportedOperationException();
    }

    /**
     * rand is never drawn from, so this call leaves the generator's state unchanged.
     */
    @Override
    public void a(Random rand) {
        throw new UnsupportedOperationException();
    }

    @Override
    public gnu.trove.e.h b(int from, int to) {
        // Rewrapping keeps the slice read-only; from and to are checked only by the held list.
        return new bi(d.b(from, to));
    }

    /**
     * The copy-out calls go to the held list unchanged; any dest array passed in is handed over as
     * it is.
     */
    @Override
    public long[] c(int offset, int len) {
        return d.c(offset, len);
    }

    @Override
    public long[] b(long[] dest, int offset, int len) {
        return d.b(dest, offset, len);
    }

    @Override
    public long[] a(long[] dest, int sourcePos, int destPos, int len) {
        return d.a(dest, sourcePos, destPos, len);
    }

    /**
     * The procedure runs against the held list directly; this view adds nothing around it.
     */
    @Override
    public boolean d(gnu.trove.g.aa procedure) {
        return d.d(procedure);
    }

    @Override
    public void e() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void e(int from, int to) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void f(long value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws before the range or value is used, even when fromIndex equals toIndex.
     */
    @Override
    public void a(int fromIndex, int toIndex, long value) {
        throw new UnsupportedOperationException();
    }

    /**
     * The calls taking a value return the held list's int answer as it is, with the value and any
     * bounds passed through untouched.
     */
    @Override
    public int g(long value) {
        return d.g(value);
    }

    @Override
    public int a(long value, int fromIndex, int toIndex) {
        return d.a(value, fromIndex, toIndex);
    }

    @Override
    public int d(long value) {
        return d.d(value);
    }

    @Override
    public int d(int offset, long value) {
        return d.d(offset, value);
    }

    @Override
    public int e(long value) {
        return d.e(value);
    }

    @Override
    public int e(int offset, long value) {
        return d.e(offset, value);
    }

    @Override
    public gnu.trove.e.h b(gnu.trove.g.aa condition) {
        return d.b(condition);
    }

    @Override
    public gnu.trove.e.h c(gnu.trove.g.aa condition) {
        return d.c(condition);
    }

    @Override
    public long f() {
        return d.f();
    }

    @Override
    public long g() {
        return d.g();
    }

    @Override
    public long h() {
        return d.h();
    }

    @Override
    public boolean equals(Object other) {
        // Identity is tested first; otherwise the held list decides, so the view equals its own
        // list whenever that list equals itself.
        return other == this || d.equals(other);
    }

    @Override
    public int hashCode() {
        // Taken from the held list, so a view and the list it equals share a hash code.
        return d.hashCode();
    }
}

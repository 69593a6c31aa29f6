/*
 * Exposes the long values held in a T as a TLongCollection and as an h_2. Every add-style call
 * throws UnsupportedOperationException, while lookups, removal, retention and clearing read or
 * change the shared table. Most operations go through private static helpers: each links a
 * CallSite on first use through bootstrap, caches it (or the LinkageError from linking) in one of
 * 22 LinkageCell slots, then calls its target with invokeExact. remove and retainAll(long[])
 * instead scan the table's value array and parallel state-byte array directly, from the highest
 * slot down. The short h_2 methods forward to the matching TLongCollection methods, so both
 * interfaces behave alike.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.ab;
import gnu.trove.f.b.X;
import gnu.trove.f.b.T;
import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.procedure.TLongProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** Long collection view over a {@link T}; adding elements is not supported. */
public class UnmodifiableLongSet implements TLongCollection, gnu.trove.h_2 {
  /**
   * The backing table is handed to each iterator that iterator() and b() build, so removals
   * through this view or those iterators change it directly.
   */
  final T delegate;

  /**
   * Only the reference is stored, so later changes to the table show through this view.
   */
  public UnmodifiableLongSet(T table) {
    this.delegate = table;
  }

  @Override
  public TLongIterator iterator() {
    // Both constructor arguments are the same delegate table.
    return new X(delegate, delegate);
  }

  @Override
  public long getNoEntryValue() {
    return noEntryValue(delegate);
  }

  @Override
  public int size() {
    return size(delegate);
  }

  @Override
  public boolean isEmpty() {
    // isEmpty links its own call site (slot 3) instead of calling size(); it reports true exactly
    // when that target returns 0.
    return 0 == countOf(delegate);
  }

  @Override
  public boolean contains(long entry) {
    return contains(delegate, entry);
  }

  @Override
  public long[] toArray() {
    return (long[]) toLongArray(delegate);
  }

  @Override
  public long[] toArray(long[] dest) {
    // dest is forwarded unchanged; whether it is filled or a new array is returned is decided by
    // the linked target.
    return (long[]) toLongArray(delegate, dest);
  }

  @Override
  public boolean add(long entry) {
    // Additions are rejected before anything is read, leaving the table untouched.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(long entry) {
    // Both arrays are read once and indexed with the same slot number, so states must be at least
    // as long as set.
    long[] set = delegate.v;
    byte[] states = delegate.q_2;

    // The post-decrement test visits slots length-1 down to 0; a zero-length table returns false
    // without iterating.
    int index = set.length;
    while (index-- > 0) {
      // A slot counts only when its state byte is neither 0 nor 2, and the value is compared only
      // then, so values left in slots with those states are ignored.
      if (states[index] != 0
          && states[index] != 2
          && entry == set[index]) {
        // Only the first match from the top is removed. Example: entry 7 stored in slot 5 of an
        // 8-slot table; slots 7 and 6 are checked, slot 5 matches, removeAt(delegate, 5) runs and
        // true is returned.
        removeAt(delegate, index);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean containsAll(Collection<?> collection) {
    // Any element that is not a Long, null included, makes the result false at once; an empty
    // collection gives true.
    for (Object element : collection) {
      if (element instanceof Long) {
        // The Long is passed as an Object because the slot-8 target has the exact type
        // (Object)long.
        long c = unbox((Long) element);
        if (!containsElement(delegate, c)) {
          return false;
        }
      } else {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean containsAll(TLongCollection collection) {
    // Stops at the first value the slot-10 target reports absent; an empty argument yields true.
    TLongIterator iterator = collection.iterator();
    while (iterator.hasNext()) {
      if (!containsElementOf(delegate, iterator.next())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean containsAll(long[] array) {
    // Same short-circuit over a primitive array, through slot 11; a null array throws
    // NullPointerException from the loop itself.
    for (long e : array) {
      if (!containsValue(delegate, e)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean addAll(Collection<? extends Long> collection) {
    // All bulk adds throw before touching the argument, so even an empty argument raises.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(TLongCollection collection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(long[] array) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> collection) {
    // Each value is boxed through slot 12 so it can be tested with collection.contains; values not
    // found are dropped with iter.remove(), and modified records whether any drop happened.
    boolean modified = false;
    TLongIterator iter = iterator();
    while (iter.hasNext()) {
      if (!collection.contains(box(iter.next()))) {
        iter.remove();
        modified = true;
      }
    }
    return modified;
  }

  @Override
  public boolean retainAll(TLongCollection collection) {
    // Retaining against itself keeps every value, so it returns false without iterating.
    if (this == collection) {
      return false;
    }
    boolean modified = false;
    TLongIterator iter = iterator();
    while (iter.hasNext()) {
      if (!collection.contains(iter.next())) {
        iter.remove();
        modified = true;
      }
    }
    return modified;
  }

  @Override
  public boolean retainAll(long[] values) {
    boolean modified = false;
    // values goes to the slot-13 call site before the scan; the scan then treats a negative result
    // from the slot-14 search as absent.
    sort(values);
    long[] set = delegate.v;
    byte[] states = delegate.q_2;

    for (int i = set.length; i-- > 0; ) {
      // Only slots whose state byte is exactly 1 are tested, a narrower test than remove() uses.
      // Example: values {3, 9} and a state-1 slot holding 5 give a negative search result, so that
      // slot is removed through slot 15 and modified becomes true.
      if (states[i] == 1 && binarySearch(values, set[i]) < 0) {
        // Slot numbers are fixed per iteration, so the downward scan continues over the remaining
        // lower slots after a removal.
        removeSlot(delegate, i);
        modified = true;
      }
    }
    return modified;
  }

  @Override
  public boolean removeAll(Collection<?> collection) {
    boolean modified = false;
    // Non-Long elements are skipped here rather than ending the call, unlike
    // containsAll(Collection); each Long is unboxed through slot 16 and passed to remove(long).
    for (Object element : collection) {
      if (element instanceof Long) {
        long c = unboxValue((Long) element);
        // A value listed twice triggers two remove calls, each taking out at most one matching
        // slot.
        if (remove(c)) {
          modified = true;
        }
      }
    }
    return modified;
  }

  @Override
  public boolean removeAll(TLongCollection collection) {
    // Removing itself empties the table through clear() and reports true even when it was already
    // empty.
    if (this == collection) {
      clear();
      return true;
    }
    boolean modified = false;
    TLongIterator iter = collection.iterator();
    while (iter.hasNext()) {
      if (remove(iter.next())) {
        modified = true;
      }
    }
    return modified;
  }

  @Override
  public boolean removeAll(long[] array) {
    boolean modified = false;
    // Order does not affect the result, since each value goes through remove(long) on its own.
    for (int i = array.length; i-- > 0; ) {
      if (remove(array[i])) {
        modified = true;
      }
    }
    return modified;
  }

  @Override
  public void clear() {
    // Slot 17's target receives the table and returns nothing.
    clear(delegate);
  }

  @Override
  public boolean forEach(TLongProcedure procedure) {
    // The procedure and the table go to the slot-18 target, whose boolean is returned unchanged.
    return forEachValue(delegate, procedure);
  }

  @Override
  public gnu.trove.d.aa b() {
    // Builds the same iterator as iterator(), returned under the d.aa type.
    return new X(delegate, delegate);
  }

  @Override
  public long a() {
    // The h_2 methods from here on forward to the TLongCollection method with the same role, so
    // behaviour changes there apply to both interfaces.
    return getNoEntryValue();
  }

  @Override
  public boolean a(long entry) {
    return contains(entry);
  }

  @Override
  public long[] c() {
    return toArray();
  }

  @Override
  public long[] a(long[] dest) {
    return toArray(dest);
  }

  @Override
  public boolean b(long entry) {
    return add(entry);
  }

  @Override
  public boolean c(long entry) {
    return remove(entry);
  }

  @Override
  public boolean a(Collection<?> collection) {
    return containsAll(collection);
  }

  @Override
  public boolean a(gnu.trove.h_2 collection) {
    // The other collection's c() array feeds the long[] overload, one slot-11 lookup per element.
    return containsAll(collection.c());
  }

  @Override
  public boolean b(long[] array) {
    return containsAll(array);
  }

  @Override
  public boolean b(Collection<? extends Long> collection) {
    return addAll(collection);
  }

  @Override
  public boolean b(gnu.trove.h_2 collection) {
    // Throws directly instead of forwarding, with the same effect as the other add methods.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c(long[] array) {
    return addAll(array);
  }

  @Override
  public boolean c(Collection<?> collection) {
    return retainAll(collection);
  }

  @Override
  public boolean c(gnu.trove.h_2 collection) {
    // The other collection's c() array reaches retainAll(long[]), which hands that array to the
    // slot-13 call before scanning.
    return retainAll(collection.c());
  }

  @Override
  public boolean d(long[] array) {
    return retainAll(array);
  }

  @Override
  public boolean d(Collection<?> collection) {
    return removeAll(collection);
  }

  @Override
  public boolean d(gnu.trove.h_2 collection) {
    // Self-removal clears and reports true, as in removeAll(TLongCollection); otherwise the other
    // collection's c() array feeds the long[] overload.
    if (this == collection) {
      clear();
      return true;
    }
    return removeAll(collection.c());
  }

  @Override
  public boolean e(long[] array) {
    return removeAll(array);
  }

  @Override
  public boolean a(gnu.trove.g.aa procedure) {
    // Links the same slot-18 call site as forEach, so both reach one target.
    return forEachValue(delegate, procedure);
  }

  @Override
  public String toString() {
    // The builder starts from a bX$dz.y result. Each entry goes through slot 19 to a procedure
    // built from this set and buf, a second bX$dz.y result is appended through slot 20, and slot
    // 21 turns the builder into the returned string.
    final StringBuilder buf = new StringBuilder(bX$dz.y(""));
    forEachEntry(delegate, new ab(this, buf));
    append(buf, bX$dz.y(""));
    return builderToString(buf);
  }

  /**
   * Resolves a call site: the target class, method name and descriptor are decoded from
   * {@code info} with a key taken from {@code name}.
   */
  private static Object bootstrap(
      MethodHandles.Lookup caller, String name, MethodType type, String info) {
    // attempt becomes 2 at the start of the first pass, so the body runs at most once: success
    // returns, and a caught exception reaches continue, fails the attempt == 0 test and falls
    // through to the error at the end.
    int attempt = 0;
    Exception throwable = null;
    while (attempt == 0) {
      MethodHandle mh;
      try {
        attempt = 2;
        int key0 = 0;
        int key1 = 0;
        int key2 = 0;
        int key3 = 0;
        int[] key = new int[4];
        // The first eight chars of name form four 32-bit key words, each with the odd-index char
        // in the high 16 bits over the even-index char; for example chars 0x61 and 0x62 at indices
        // 0 and 1 give key[0] = 0x00620061.
        char[] bytes = name.toCharArray();
        key[0] = bytes[1] << 16 | bytes[0];
        key[1] = bytes[3] << 16 | bytes[2];
        key[2] = bytes[5] << 16 | bytes[4];
        key[3] = bytes[7] << 16 | bytes[6];
        char[] data = info.toCharArray();
        int length = data.length;
        // At every position that is a multiple of 8, the four running ints go through 48 more
        // mixing rounds that cycle through key[0..3] plus the round number, so each 8-char block
        // uses state carried over from the previous one; int overflow wraps silently.
        for (int pos = 0; pos < length; pos++) {
          if (pos % 8 == 0) {
            for (int step = 0; step <= 47; step++) {
              key1 += key0 + (key0 << 6 ^ key0 >> 8) + (key[step % 4] + step);
              key0 += key1 + (key1 << 6 ^ key1 >> 8) + (key[step % 4] + step);
              key3 += key2 + (key2 << 6 ^ key2 >> 8) + (key[step % 4] + step);
              key2 += key3 + (key3 << 6 ^ key3 >> 8) + (key[step % 4] + step);
            }
          }
          // Each char is XORed with the low 16 bits of one running int: block positions 0 and 4
          // use key0 >> 16, 1 and 5 use key1, 2 and 6 use key2 >> 16, 3 and 7 use key3, and the
          // char cast keeps only 16 bits.
          switch (pos % 8) {
            case 0:
              data[pos] = (char) (key0 >> 16 ^ data[pos]);
              break;
            case 1:
              data[pos] = (char) (key1 ^ data[pos]);
              break;
            case 2:
              data[pos] = (char) (key2 >> 16 ^ data[pos]);
              break;
            case 3:
              data[pos] = (char) (key3 ^ data[pos]);
              break;
            case 4:
              data[pos] = (char) (key0 >> 16 ^ data[pos]);
              break;
            case 5:
              data[pos] = (char) (key1 ^ data[pos]);
              break;
            case 6:
              data[pos] = (char) (key2 >> 16 ^ data[pos]);
              break;
            case 7:
              data[pos] = (char) (key3 ^ data[pos]);
              break;
            default:
              break;
          }
        }
        // The decoded chars follow a layout: data[0] picks the lookup kind, data[1] is the
        // class-name length starting at index 2, the next char gives the method-name length, and
        // the rest is a method descriptor. Example: data[1] = 5 puts the class at 2..6, data[7] =
        // 3 puts the name at 8..10, and the descriptor runs from 11 to the end.
        Class<?> c = Class.forName(new String(data, 2, data[1]));
        MethodHandle target;
        // The value 184 selects findStatic; any other value selects findVirtual with the same name
        // and descriptor layout.
        switch (data[0]) {
          case 184:
            target =
                caller.findStatic(
                    c,
                    new String(data, data[1] + 3, data[data[1] + 2]),
                    MethodType.fromMethodDescriptorString(
                        new String(
                            data,
                            data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)),
                        UnmodifiableLongSet.class.getClassLoader()));
            break;
          default:
            target =
                caller.findVirtual(
                    c,
                    new String(data, data[1] + 3, data[data[1] + 2]),
                    MethodType.fromMethodDescriptorString(
                        new String(
                            data,
                            data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)),
                        UnmodifiableLongSet.class.getClassLoader()));
            break;
        }
        // asType adapts the handle to the call-site type and throws WrongMethodTypeException when
        // no conversion exists, which the catch handles like a failed lookup.
        mh = target.asType(type);
      } catch (Exception e) {
        throwable = e;
        continue;
      }
      // A ConstantCallSite fixes the target, so a cached call site never needs relinking.
      return new ConstantCallSite(mh);
    }
    final Exception failure = throwable;
    throw new BootstrapMethodError();
  }

  private static long noEntryValue(final Object object) {
    // On first use the slot-0 cell is empty, so a CallSite is linked by running bootstrapHandle()
    // with a lookup, a name, the (Object)long type and an info string; a LinkageError is cached
    // instead, and LinkageCell.get() rethrows it on every later call. invokeExact needs the call
    // expression's type to equal the target's exactly, hence the Object argument and the long
    // cast.
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                0,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", longFromObject(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(0, null, error);
      }
    }
    try {
      // Throwables from the target, checked ones included, are rethrown unchanged through pass().
      return (long) ((CallSite) linked.get()).getTarget().invokeExact(object);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle of the static method of this class matching bootstrapType(); a
    // failure cached here is rethrown as a LinkageError inside each helper's own linking step and
    // is then stored in that helper's slot too.
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                1,
                MethodHandles.lookup().findStatic(UnmodifiableLongSet.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into matching LinkageErrors so they can be cached and
        // rethrown like linking errors.
        linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The four parameters and Object result match bootstrap's signature, the shape that site()
   * invokes with its linkage arguments.
   */
  private static MethodType bootstrapType() {
    final Class[] aClasses = new Class[] {
      MethodHandles.Lookup.class, String.class, MethodType.class, String.class
    };
    return (MethodType.methodType(Object.class, aClasses));
  }

  /**
   * (Object)long, shared by slots 0, 8 and 16.
   */
  private static MethodType longFromObject() {
    final Class[] aClasses = new Class[] {Object.class};
    return (MethodType.methodType(long.class, aClasses));
  }

  private static int size(final Object object) {
    // Same linking pattern as noEntryValue, in slot 2 with type (Object)int.
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                2,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObject(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(2, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(object);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  /**
   * Shared by slots 2 and 3.
   */
  private static MethodType intFromObject() {
    final Class[] aClasses = new Class[] {Object.class};
    return (MethodType.methodType(int.class, aClasses));
  }

  private static int countOf(final Object object) {
    // Slot 3 is separate from size's slot 2 despite the same type, so each links its own target.
    LinkageCell linked = LinkageCell.cells.get(3);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                3,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObject(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(3, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(object);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static boolean contains(final Object object, final long value) {
    // Slot 4, with the long argument passed unboxed to match (Object,long)boolean exactly.
    LinkageCell linked = LinkageCell.cells.get(4);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                4,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectLong(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(4, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object, value);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  /**
   * Shared by slots 4, 9, 10 and 11.
   */
  private static MethodType booleanFromObjectLong() {
    final Class[] aClasses = new Class[] {Object.class, long.class};
    return (MethodType.methodType(boolean.class, aClasses));
  }

  private static long[] toLongArray(final Object object) {
    // Slot 5; the result is already long[] from the target type, so the caller's cast changes
    // nothing.
    LinkageCell linked = LinkageCell.cells.get(5);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                5,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", longArrayFromObject(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(5, null, error);
      }
    }
    try {
      return (long[]) ((CallSite) linked.get()).getTarget().invokeExact(object);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static MethodType longArrayFromObject() {
    final Class[] aClasses = new Class[] {Object.class};
    return (MethodType.methodType(long[].class, aClasses));
  }

  private static long[] toLongArray(final Object object, final long[] dest) {
    // Slot 6; dest goes through unchanged as the second argument of the (Object,long[])long[]
    // target.
    LinkageCell linked = LinkageCell.cells.get(6);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                6,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", longArrayFromObjectAndArray(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(6, null, error);
      }
    }
    try {
      return (long[]) ((CallSite) linked.get()).getTarget().invokeExact(object, dest);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static MethodType longArrayFromObjectAndArray() {
    final Class[] aClasses = new Class[] {Object.class, long[].class};
    return (MethodType.methodType(long[].class, aClasses));
  }

  private static void removeAt(final Object object, final int index) {
    // Slot 7, called by remove(long) with the slot index found by its scan.
    LinkageCell linked = LinkageCell.cells.get(7);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                7,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectInt(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(7, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(object, index);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  /**
   * Shared by slots 7 and 15.
   */
  private static MethodType voidFromObjectInt() {
    final Class[] aClasses = new Class[] {Object.class, int.class};
    return (MethodType.methodType(void.class, aClasses));
  }

  private static long unbox(final Object object) {
    // Slot 8, used by containsAll(Collection).
    LinkageCell linked = LinkageCell.cells.get(8);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                8,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", longFromObject(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(8, null, error);
      }
    }
    try {
      return (long) ((CallSite) linked.get()).getTarget().invokeExact(object);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static boolean containsElement(final Object object, final long value) {
    // Slot 9, used by containsAll(Collection) for each unboxed value.
    LinkageCell linked = LinkageCell.cells.get(9);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                9,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectLong(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(9, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object, value);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static boolean containsElementOf(final Object object, final long value) {
    // Slot 10, used by containsAll(TLongCollection).
    LinkageCell linked = LinkageCell.cells.get(10);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                10,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectLong(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(10, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object, value);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static boolean containsValue(final Object object, final long value) {
    // Slot 11, used by containsAll(long[]) and, through it, by a(h_2).
    LinkageCell linked = LinkageCell.cells.get(11);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                11,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectLong(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(11, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object, value);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static Long box(final long value) {
    // Slot 12; invokeExact gets a single long argument, matching (long)Long.
    LinkageCell linked = LinkageCell.cells.get(12);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                12,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", longObjectFromLong(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(12, null, error);
      }
    }
    try {
      return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static MethodType longObjectFromLong() {
    final Class[] aClasses = new Class[] {long.class};
    return (MethodType.methodType(Long.class, aClasses));
  }

  private static void sort(final long[] array) {
    // Slot 13, with the caller's array passed as is to the (long[])void target.
    LinkageCell linked = LinkageCell.cells.get(13);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                13,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", voidFromLongArray(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(13, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(array);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static MethodType voidFromLongArray() {
    final Class[] aClasses = new Class[] {long[].class};
    return (MethodType.methodType(void.class, aClasses));
  }

  private static int binarySearch(final long[] array, final long value) {
    // Slot 14; retainAll(long[]) reads only the sign of its int result.
    LinkageCell linked = LinkageCell.cells.get(14);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                14,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", intFromLongArrayLong(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(14, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(array, value);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static MethodType intFromLongArrayLong() {
    final Class[] aClasses = new Class[] {long[].class, long.class};
    return (MethodType.methodType(int.class, aClasses));
  }

  private static void removeSlot(final Object object, final int index) {
    // Slot 15, used by retainAll(long[]); it links separately from removeAt's slot 7 although the
    // type is the same.
    LinkageCell linked = LinkageCell.cells.get(15);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                15,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectInt(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(15, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(object, index);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static long unboxValue(final Object object) {
    // Slot 16, used by removeAll(Collection).
    LinkageCell linked = LinkageCell.cells.get(16);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                16,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", longFromObject(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(16, null, error);
      }
    }
    try {
      return (long) ((CallSite) linked.get()).getTarget().invokeExact(object);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static void clear(final Object object) {
    // Slot 17, used by clear() and so by both self-removal paths.
    LinkageCell linked = LinkageCell.cells.get(17);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                17,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObject(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(17, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(object);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static MethodType voidFromObject() {
    final Class[] aClasses = new Class[] {Object.class};
    return (MethodType.methodType(void.class, aClasses));
  }

  private static boolean forEachValue(final Object object, final Object procedure) {
    // Slot 18; the procedure is typed Object so TLongProcedure and g.aa callers both fit one
    // target type.
    LinkageCell linked = LinkageCell.cells.get(18);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                18,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjects(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(18, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object, procedure);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  /**
   * Shared by slots 18 and 19.
   */
  private static MethodType booleanFromObjects() {
    final Class[] aClasses = new Class[] {Object.class, Object.class};
    return (MethodType.methodType(boolean.class, aClasses));
  }

  private static boolean forEachEntry(final Object object, final Object procedure) {
    // Slot 19, used only by toString with a procedure that appends to the builder.
    LinkageCell linked = LinkageCell.cells.get(19);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                19,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjects(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(19, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object, procedure);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static StringBuilder append(final Object builder, final Object text) {
    // Slot 20; toString ignores the returned builder and keeps using its own reference.
    LinkageCell linked = LinkageCell.cells.get(20);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                20,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", builderFromObjects(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(20, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static MethodType builderFromObjects() {
    final Class[] aClasses = new Class[] {Object.class, Object.class};
    return (MethodType.methodType(StringBuilder.class, aClasses));
  }

  private static String builderToString(final Object object) {
    // Slot 21, producing the final string of toString.
    LinkageCell linked = LinkageCell.cells.get(21);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                21,
                LinkageCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringFromObject(), ""),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(21, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(object);
    } catch (Throwable eval) {
      throw LinkageCell.pass(eval);
    }
  }

  private static MethodType stringFromObject() {
    final Class[] aClasses = new Class[] {Object.class};
    return (MethodType.methodType(String.class, aClasses));
  }

  /** Lazily filled cache of linked call sites, or of the error raised while linking one. */
  private static final class LinkageCell {
    /**
     * One slot per helper, indices 0 through 21; the atomic array lets threads race to fill a slot
     * without locking.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(22);
    /**
     * Holds the linked object with a null error, or a null value with the error linking raised.
     */
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(int cell, Object value, LinkageError error) {
      // compareAndSet stores only while the slot is still null, so when two threads link at once
      // the first stored cell wins, both return it, and the other result is discarded.
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached error is thrown again on every call, so a failed link is never retried.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... linkage) {
      try {
        // linkage is (lookup, name, type, info) as the helpers pass it, so linkage[2] is the
        // requested MethodType and the target type must equal it. A non-CallSite result raises
        // ClassCastException and a mismatch raises WrongMethodTypeException; the catch below wraps
        // both in BootstrapMethodError, while Errors pass through unchanged.
        final Object made = bootstrap.invokeWithArguments(linkage);
        if (made instanceof CallSite) {
          if (((CallSite) made).getTarget().type().equals(linkage[2])) {
            return made;
          } else {
            throw new WrongMethodTypeException();
          }
        } else {
          throw new ClassCastException();
        }
      } catch (Error eval) {
        throw eval;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... linkage) {
      try {
        // Requires a bootstrap taking at least two parameters with a Lookup first; linkage[2] is
        // used as a Class, and the identity handle for it casts the bootstrap's result to that
        // type.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) linkage[2])
            .invoke(bootstrap.invokeWithArguments(linkage));
      } catch (Error eval) {
        throw eval;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      // A LinkageError cause is returned as is; otherwise the exception's type picks the error,
      // with IncompatibleClassChangeError for anything not listed.
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        error = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(ex.getMessage());
      }
      // The new error's cause is the exception's own cause when present, else the exception
      // itself.
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked ones included, leave undeclared and
     * unwrapped; the method never returns, and its RuntimeException type lets callers write throw
     * pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}

/*
 * Presents the backing fM table as an int-keyed collection view of type e, where reads, bulk
 * checks and removals run on the table and every form of add throws UnsupportedOperationException.
 * Most operations go through private static helpers that each link one invokedynamic-style call
 * site on first use and cache it, or its linking error, in one slot of the shared 24-slot
 * CallSiteLinker.cells array. The bootstrap method decodes each site's encoded descriptor into a
 * class, method name and method type, and binds a ConstantCallSite to that target. equals,
 * hashCode and d(int[]) skip the helpers and read fM's parallel arrays b and q_2 directly.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.fS;
import gnu.trove.f.b.fP;
import gnu.trove.f.b.fM;
import gnu.trove.d.Q;
import gnu.trove.g.R;
import gnu.trove.g_2;
import gnu.trove.i.e;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class fR implements e {
  /**
   * Backing table shared with any other holder of the same fM, so changes made through this view
   * show in it and the reverse. Its arrays b (keys) and q_2 (slot states) are read in parallel,
   * and only slots whose state byte is 1 are treated as holding a key.
   */
  final fM b;

  public fR(fM m) {
    this.b = m;
  }

  @Override
  public Q b() {
    // The fP iterator walks the backing table. Both retain methods depend on its remove() to
    // delete the current entry during a scan.
    return new fP(b, this.b);
  }

  @Override
  public int a() {
    return callA(this.b);
  }

  @Override
  public int size() {
    return callSize(this.b);
  }

  @Override
  public boolean isEmpty() {
    // Reports empty only when the slot-3 call returns exactly 0. Any other int, including a
    // negative one, counts as non-empty.
    return 0 == callIsEmpty(this.b);
  }

  @Override
  public boolean a(int key) {
    return callContains(this.b, key);
  }

  @Override
  public int[] c() {
    return (int[]) callToArray(this.b);
  }

  @Override
  public int[] a(int[] array) {
    return (int[]) callToArrayInto(this.b, array);
  }

  @Override
  public boolean b(int entry) {
    // Single-element adds are refused, as are the three bulk adds below, so this view can only
    // shrink the table.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c(int key) {
    // Java evaluates the left operand first, so the slot-7 value is read before the slot-8 call
    // runs for the key. The method reports a change whenever the two ints differ.
    return callSizeBefore(this.b) != callRemove(this.b, key);
  }

  @Override
  public boolean a(Collection<?> collection) {
    // Returns false at the first element that is not an Integer or whose key is absent. An empty
    // collection yields true.
    Iterator iter = collection.iterator();
    while (iter.hasNext()) {
      Object o = iter.next();
      if (o instanceof Integer) {
        int key = callIntValue((Integer) o);
        if (!callContainsElement(this.b, key)) {
          return false;
        }
      } else {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean a(g_2 collection) {
    // Same rule as the Collection overload, reading primitive keys from the other collection's own
    // iterator. An empty source yields true.
    Q iterator = collection.b();
    while (iterator.hasNext()) {
      if (!callContainsItem(this.b, iterator.a())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean b(int[] array) {
    // Stops at the first missing element. An empty array yields true.
    for (int element : array) {
      if (!callContainsValue(this.b, element)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean b(Collection<? extends Integer> elements) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean b(g_2 collection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c(int[] array) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c(Collection<?> collection) {
    // Retains only keys whose boxed form the given collection contains. Deletion goes through the
    // iterator, so the scan can continue safely past removed entries.
    boolean modified = false;
    Q iter = b();
    while (iter.hasNext()) {
      if (!collection.contains(callBox(iter.a()))) {
        iter.remove();
        modified = true;
      }
    }
    return modified;
  }

  @Override
  public boolean c(g_2 collection) {
    // Retaining against itself cannot remove anything, so this returns false without scanning.
    if (this == collection) {
      return false;
    }
    boolean modified = false;
    Q iter = b();
    while (iter.hasNext()) {
      if (!collection.a(iter.a())) {
        iter.remove();
        modified = true;
      }
    }
    return modified;
  }

  @Override
  public boolean d(int[] array) {
    boolean changed = false;
    // The argument array goes to the slot-14 call before any lookup. The slot-15 lookups below
    // then run on that same array, and a result below zero is taken to mean the key is absent.
    callSort(array);
    int[] set = this.b.b;
    byte[] states = this.b.q_2;

    // Walks slots from the highest index down to 0, using the key and state arrays read before the
    // loop. Each occupied slot whose key is not found is removed by its index through slot 16.
    int i = set.length;
    while (i-- > 0) {
      if (states[i] == 1 && callIndexOf(array, set[i]) < 0) {
        callRemoveAt(this.b, i);
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public boolean d(Collection<?> collection) {
    boolean changed = false;

    Iterator iter = collection.iterator();
    while (iter.hasNext()) {
      Object element = iter.next();
      // Elements that are not Integer are skipped instead of ending the call. The result is true
      // if any single removal reported a change.
      if (element instanceof Integer && c(callIntValueOf((Integer) element))) {
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public boolean d(g_2 collection) {
    // Removing everything in itself clears the table and returns true, even when it was already
    // empty.
    if (this == collection) {
      clear();
      return true;
    }
    boolean changed = false;

    Q iter = collection.b();
    while (iter.hasNext()) {
      // Each key from the other collection is removed through c(int), so this reports true if any
      // one removal changed the table.
      if (c(iter.a())) {
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public boolean e(int[] array) {
    boolean changed = false;
    // Runs from the last array element to the first. A duplicate key is passed to c(int) again,
    // and then only its first removal normally reports a change.
    int i = array.length;
    while (i-- > 0) {
      if (c(array[i])) {
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public void clear() {
    callClear(this.b);
  }

  @Override
  public boolean a(R other) {
    // Comparison against an R is left entirely to the slot-19 call, with this view's table and the
    // argument.
    return callEquals(this.b, other);
  }

  @Override
  public boolean equals(Object other) {
    // Any e counts as a candidate. Sizes must match, and then every occupied key here must be
    // found through that.a(int). For example, {1,2} compared with {2,1} passes the size check and
    // both lookups, so the result is true.
    if (!(other instanceof e)) {
      return false;
    }
    e that = (e) other;
    if (that.size() != size()) {
      return false;
    }
    int i = this.b.q_2.length;
    while (i-- > 0) {
      if ((this.b.q_2[i] == 1) && (!that.a(this.b.b[i]))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Adds up one hash per occupied key. Addition ignores order, so two views holding the same
    // keys in different slot layouts get equal hash codes. Int overflow simply wraps around.
    int hashcode = 0;
    int i = this.b.q_2.length;
    while (i-- > 0) {
      if (this.b.q_2[i] == 1) {
        hashcode += callHash(this.b.b[i]);
      }
    }
    return hashcode;
  }

  @Override
  public String toString() {
    // The builder starts with text from bX$dz.y. An fS visitor holding this view and the builder
    // is handed to the slot-21 call, then closing text is appended and the builder's contents are
    // returned.
    StringBuilder buf = new StringBuilder(bX$dz.y(""));
    callForEach(this.b, new fS(this, buf));
    callAppend(buf, bX$dz.y(""));
    return callToString(buf);
  }

  // Decodes the encoded call-site descriptor and resolves the target method handle.
  private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType,
      String encryptedArg) {
    int ptr = 0;

    int key1 = 0;

    int key2 = 0;

    int key3 = 0;

    int key4 = 0;

    int[] keyArray = null;

    Exception ex = null;
    // ptr is set to 2 at the start of the first pass, so the body runs exactly once whether it
    // succeeds or throws.
    while (ptr == 0) {
      try {
        ptr = 2;
        keyArray = new int[4];
        char[] keyChars = invokedName.toCharArray();
        // Each key word packs two chars of the invoked name as high<<16 | low, using chars 0 to 7.
        // A name shorter than eight chars throws here, which ends in the BootstrapMethodError
        // below.
        keyArray[0] = keyChars[1] << 16 | keyChars[0];
        keyArray[1] = keyChars[3] << 16 | keyChars[2];
        keyArray[2] = keyChars[5] << 16 | keyChars[4];
        keyArray[3] = keyChars[7] << 16 | keyChars[6];
        char[] buf = encryptedArg.toCharArray();
        for (int i = 0, n = buf.length; i < n; i++) {
          // At every eighth char, starting at index 0, all four state words are remixed through 48
          // rounds that feed in keyArray[kk % 4] + kk. Each block of eight chars is therefore
          // decoded with fresh words derived from the previous block's words.
          if (i % 8 == 0) {
            int tmp1 = key1;
            int tmp2 = key2;
            int tmp3 = key3;
            int tmp4 = key4;
            for (int kk = 0; kk <= 47; kk++) {
              tmp2 += tmp1 + (tmp1 << 6 ^ tmp1 >> 8) + (keyArray[(kk % 4)] + kk);
              tmp1 += tmp2 + (tmp2 << 6 ^ tmp2 >> 8) + (keyArray[(kk % 4)] + kk);
              tmp4 += tmp3 + (tmp3 << 6 ^ tmp3 >> 8) + (keyArray[(kk % 4)] + kk);
              tmp3 += tmp4 + (tmp4 << 6 ^ tmp4 >> 8) + (keyArray[(kk % 4)] + kk);
            }
            key1 = tmp1;
            key2 = tmp2;
            key3 = tmp3;
            key4 = tmp4;
          }
          // Position mod 8 picks a state word and, for the even positions, its upper half. The
          // char cast keeps only the low 16 bits, so for example i = 9 gives case 1, an XOR with
          // the low 16 bits of key2.
          switch (i % 8) {
          case 0:
            buf[i] = ((char) (buf[i] ^ key1 >> 16));
            break;
          case 1:
            buf[i] = ((char) (buf[i] ^ key2));
            break;
          case 2:
            buf[i] = ((char) (buf[i] ^ key3 >> 16));
            break;
          case 3:
            buf[i] = ((char) (buf[i] ^ key4));
            break;
          case 4:
            buf[i] = ((char) (buf[i] ^ key1 >> 16));
            break;
          case 5:
            buf[i] = ((char) (buf[i] ^ key2));
            break;
          case 6:
            buf[i] = ((char) (buf[i] ^ key3 >> 16));
            break;
          case 7:
            buf[i] = ((char) (buf[i] ^ key4));
            break;
          }
        }
        MethodHandle mh = null;
        // The first decoded char decides the kind of lookup: that one value selects findStatic,
        // and any other value selects findVirtual.
        switch (buf[0]) {
        case '¸':
          // Layout of the decoded chars: buf[1] is the class-name length, and the name starts at
          // index 2. buf[buf[1]+2] is the method-name length, and the name starts at buf[1]+3.
          // Every char after the name is the method descriptor, which is resolved with this
          // class's loader.
          mh = caller.findStatic(
              Class.forName(new String(buf, 2, buf[1])),
              new String(buf, buf[1] + 3, buf[(buf[1] + 2)]),
              MethodType.fromMethodDescriptorString(
                  new String(buf, buf[1] + buf[(buf[1] + 2)] + 3, buf.length - (buf[1] + buf[(buf[1] + 2)] + 3)),
                  fR.class.getClassLoader()));
          break;
        default:
          mh = caller.findVirtual(
              Class.forName(new String(buf, 2, buf[1])),
              new String(buf, buf[1] + 3, buf[(buf[1] + 2)]),
              MethodType.fromMethodDescriptorString(
                  new String(buf, buf[1] + buf[(buf[1] + 2)] + 3, buf.length - (buf[1] + buf[(buf[1] + 2)] + 3)),
                  fR.class.getClassLoader()));
        }
        // asType adapts the found handle to the type the call site asked for, and this throws if
        // the two cannot be converted.
        mh = mh.asType(invokedType);
        // A ConstantCallSite fixes the target for good, so each site is resolved only once.
        return new ConstantCallSite(mh);
      } catch (Exception exception) {
        // The exception is only held in a local. Because ptr is already 2 the loop exits, and the
        // error thrown below carries no cause.
        ex = exception;
      }

    }

    throw new BootstrapMethodError();
  }

  /**
   * Slot 0, type (Object)int. On first use this links the site and caches it, and later calls
   * reuse the cached site. Each helper below repeats this pattern with its own slot and type.
   */
  private static int callA(Object map) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap handle receives a lookup for this class, a name, the site type and an
        // encoded argument, in the same order as bootstrap's parameters.
        linked = fR.CallSiteLinker.keep(0,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
      } catch (LinkageError error) {
        // A linking failure is cached too, so each later call rethrows the same LinkageError from
        // get() instead of trying to link again.
        linked = fR.CallSiteLinker.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call's symbolic type to match the target exactly, which is why the
      // argument is typed Object and the result is cast to int.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(map);
    } catch (Throwable catchException) {
      // pass rethrows the throwable unchanged, including checked exceptions, without wrapping it.
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  /**
   * Slot 1 holds the MethodHandle for a static method of fR with bootstrap's type. Every other
   * slot uses this handle as its site factory.
   */
  private static MethodHandle resolveHandle() {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(1);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(1,
            MethodHandles.lookup().findStatic(fR.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveException) {
        // Reflective lookup exceptions are turned into the matching LinkageError before they are
        // cached.
        linked = fR.CallSiteLinker.keep(1, null,
            fR.CallSiteLinker.failure(reflectiveException));
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class[] {
        MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
  }

  private static MethodType objectToInt() {
    return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
  }

  /**
   * Slot 2, type (Object)int.
   */
  private static int callSize(Object map) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(2);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(2,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(2, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(map);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  /**
   * Slot 3, type (Object)int. isEmpty compares this result with 0.
   */
  private static int callIsEmpty(Object map) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(3);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(3,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(3, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(map);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  /**
   * Slot 4, type (Object,int)boolean.
   */
  private static boolean callContains(Object map, int key) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(4);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(4,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(4, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(map, key);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType objectIntToBoolean() {
    return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class, Integer.TYPE });
  }

  /**
   * Slot 5, type (Object)int[].
   */
  private static int[] callToArray(Object map) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(5);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(5,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectToIntArray(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(5, null, error);
      }
    }
    try {
      return (int[]) ((CallSite) linked.get()).getTarget().invokeExact(map);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType objectToIntArray() {
    return MethodType.methodType(int[].class, new Class[] { Object.class });
  }

  /**
   * Slot 6, type (Object,int[])int[]. The array the target returns is what c-style callers
   * receive, not necessarily the one passed in.
   */
  private static int[] callToArrayInto(Object map, int[] result) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(6);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(6,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectIntArrayToIntArray(), ""),
            null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(6, null, error);
      }
    }
    try {
      return (int[]) ((CallSite) linked.get()).getTarget().invokeExact(map, result);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType objectIntArrayToIntArray() {
    return MethodType.methodType(int[].class, new Class[] { Object.class, int[].class });
  }

  /**
   * Slot 7, type (Object)int. Its value is the left side of the change test in c(int).
   */
  private static int callSizeBefore(Object map) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(7);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(7,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(7, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(map);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  /**
   * Slot 8, type (Object,int)int. Its value is the right side of the change test in c(int).
   */
  private static int callRemove(Object map, int key) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(8);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(8,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectIntToInt(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(8, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(map, key);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType objectIntToInt() {
    return MethodType.methodType(Integer.TYPE, new Class[] { Object.class, Integer.TYPE });
  }

  /**
   * Slot 9, type (Object)int. a(Collection) passes an Integer here.
   */
  private static int callIntValue(Object map) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(9);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(9,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(9, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(map);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  /**
   * Slot 10, type (Object,int)boolean.
   */
  private static boolean callContainsElement(Object map, int key) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(10);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(10,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(10, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(map, key);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  /**
   * Slot 11, type (Object,int)boolean.
   */
  private static boolean callContainsItem(Object map, int key) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(11);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(11,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(11, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(map, key);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  /**
   * Slot 12, type (Object,int)boolean.
   */
  private static boolean callContainsValue(Object map, int key) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(12);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(12,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(12, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(map, key);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  /**
   * Slot 13, type (int)Integer. The boxed value is what c(Collection) passes to contains.
   */
  private static Integer callBox(int key) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(13);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(13,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(13, null, error);
      }
    }
    try {
      return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(key);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType intToInteger() {
    return MethodType.methodType(Integer.class, new Class[] { Integer.TYPE });
  }

  /**
   * Slot 14, type (int[])void, and it is called with the caller's own array.
   */
  private static void callSort(int[] set) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(14);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(14,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", intArrayToVoid(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(14, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(set);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType intArrayToVoid() {
    return MethodType.methodType(Void.TYPE, new Class[] { int[].class });
  }

  /**
   * Slot 15, type (int[],int)int. d(int[]) treats a negative result as absent.
   */
  private static int callIndexOf(int[] array, int value) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(15);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(15,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", intArrayIntToInt(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(15, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(array, value);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType intArrayIntToInt() {
    return MethodType.methodType(Integer.TYPE, new Class[] { int[].class, Integer.TYPE });
  }

  /**
   * Slot 16, type (Object,int)void. It receives a slot index, not a key.
   */
  private static void callRemoveAt(Object map, int index) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(16);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(16,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(16, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(map, index);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType objectIntToVoid() {
    return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Integer.TYPE });
  }

  /**
   * Slot 17, type (Object)int.
   */
  private static int callIntValueOf(Object map) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(17);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(17,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(17, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(map);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  /**
   * Slot 18, type (Object)void.
   */
  private static void callClear(Object map) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(18);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(18,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(18, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(map);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType objectToVoid() {
    return MethodType.methodType(Void.TYPE, new Class[] { Object.class });
  }

  /**
   * Slot 19, type (Object,Object)boolean.
   */
  private static boolean callEquals(Object map, Object hashingStrategy) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(19);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(19,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectPairToBoolean(), ""),
            null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(19, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(map, hashingStrategy);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType objectPairToBoolean() {
    return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class, Object.class });
  }

  /**
   * Slot 20, type (int)int. hashCode sums these results.
   */
  private static int callHash(int key) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(20);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(20,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", intToInt(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(20, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(key);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType intToInt() {
    return MethodType.methodType(Integer.TYPE, new Class[] { Integer.TYPE });
  }

  /**
   * Slot 21, type (Object,Object)boolean. The boolean result is ignored by toString.
   */
  private static boolean callForEach(Object map, Object arg) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(21);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(21,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectPairToBoolean(), ""),
            null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(21, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(map, arg);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  /**
   * Slot 22, type (Object,Object)StringBuilder.
   */
  private static StringBuilder callAppend(Object buf, Object key) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(22);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(22,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectPairToStringBuilder(), ""),
            null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(22, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(buf, key);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType objectPairToStringBuilder() {
    return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Object.class });
  }

  /**
   * Slot 23, type (Object)String.
   */
  private static String callToString(Object buf) {
    CallSiteLinker linked = fR.CallSiteLinker.cells.get(23);
    if (linked == null) {
      try {
        linked = fR.CallSiteLinker.keep(23,
            fR.CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
      } catch (LinkageError error) {
        linked = fR.CallSiteLinker.keep(23, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(buf);
    } catch (Throwable catchException) {
      throw fR.CallSiteLinker.pass(catchException);
    }
  }

  private static MethodType objectToString() {
    return MethodType.methodType(String.class, new Class[] { Object.class });
  }

  // Holds each lazily linked call site, or the error raised while linking it.
  private static final class CallSiteLinker {
    /**
     * Holds 24 slots, indexed 0 to 23, one for each helper above. A null entry means the slot is
     * not yet linked.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(24);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object val, LinkageError err) {
      this.value = val;
      this.error = err;
    }

    static CallSiteLinker keep(int index, Object val, LinkageError err) {
      // compareAndSet makes the first stored cell win. A thread that loses the race discards its
      // own cell and returns the winner's, so every caller sees one cell per slot.
      cells.compareAndSet(index, null, new CallSiteLinker(val, err));
      return (CallSiteLinker) cells.get(index);
    }

    Object get() {
      if (this.error != null) {
        // A cell that stored a failure rethrows that same error object on every use.
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle factory, Object... args) {
      try {
        // The factory is called with the lookup, name, type and argument. Its result must be a
        // CallSite whose target type equals the requested type in args[2], or an error is raised.
        Object site = factory.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      }

      catch (Error error) {
        // Errors are rethrown as they are, while any other throwable is wrapped in a
        // BootstrapMethodError.
        throw error;
      } catch (Throwable re) {
        throw new BootstrapMethodError(re);
      }
    }

    static Object constant(MethodHandle factory, Object... args) {
      try {
        // Only a factory with at least two parameters whose first is a Lookup is invoked. Its
        // result is passed through an identity handle for the class in args[2], and any other
        // factory shape ends in BootstrapMethodError.
        if (factory.type().parameterCount() >= 2) {
          if (factory.type().parameterType(0) == MethodHandles.Lookup.class) {
            return MethodHandles.identity((Class) args[2])
                .invoke(factory.invokeWithArguments(args));
          }
        }
      }
      catch (Error error) {
        throw error;
      } catch (Throwable re) {
        throw new BootstrapMethodError(re);
      }
      throw new BootstrapMethodError();
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // A LinkageError cause is returned as it is. Otherwise the exception kind picks
      // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
      // IncompatibleClassChangeError, and the new error's cause is set to the original cause or
      // else to the exception itself.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if ((cause instanceof IllegalAccessException))
        error = new IllegalAccessError(cause.getMessage());
      if ((cause instanceof NoSuchMethodException))
        error = new NoSuchMethodError(cause.getMessage());
      if ((cause instanceof NoSuchFieldException))
        error = new NoSuchFieldError(cause.getMessage());
      error.initCause(cause.getCause() != null ? cause.getCause() : cause);
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable re) throws T {
      // The unchecked cast lets any throwable, checked or not, leave without being declared. Its
      // return type exists only so callers can write throw pass(...) and satisfy the compiler's
      // flow checks.
      throw ((T) re);
    }
  }
}

/*
 * Presents the values of a backing map as an int collection: queries and removals act on the map
 * given to the constructor, while b(int), b(Collection), b(g_2) and c(int[]) throw
 * UnsupportedOperationException. Most operations go through private static helpers, each of which
 * links its own call site on first use through bootstrap and caches it in one slot of
 * CallSiteCell.cells, so later calls reuse it; a link failure is cached too and rethrown on every
 * later call. c(int) and d(int[]) scan the map's v and q_2 arrays directly, the retain methods use
 * the iterator from b(), and the remove-all methods repeat c(int).
 */
package gnu.trove.f.b;

import gnu.trove.linkage.hp;
import gnu.trove.g_2;
import gnu.trove.d.Q;
import gnu.trove.g.R;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Int view of the values held by an {@link hh}. Adding is not supported;
 * removals write through to the backing map.
 */
public class ho implements g_2 {
  /**
   * Shared by reference with the map, so every change made through this view shows up in the map
   * and the reverse; nothing is copied or cached here.
   */
  final hh delegate;

  /**
   * Stores the reference as given; a null map is not rejected here and fails only when a method
   * first reads it.
   */
  protected ho(hh map) {
    delegate = map;
  }

  @Override
  public Q b() {
    // Each call builds a new iterator over the delegate; the retain methods below walk it and drop
    // values through its remove().
    return new hn(delegate, delegate);
  }

  @Override
  public int a() {
    // Linked through cell 0 with an (Object)int type; the first call links the site and later
    // calls reuse it.
    return readNoEntryValue(delegate);
  }

  @Override
  public int size() {
    return readSize(delegate);
  }

  @Override
  public boolean isEmpty() {
    // Yields true exactly when the linked call in cell 3 returns 0.
    return 0 == readEmpty(delegate);
  }

  @Override
  public boolean a(int value) {
    // Delegates to the call site in cell 4, typed (Object,int)boolean.
    return hasInt(delegate, value);
  }

  @Override
  public int[] c() {
    // Cell 5 supplies a fresh result array each call; cell 6 below takes the caller's destination
    // array as a second argument.
    return (int[]) readArray(delegate);
  }

  @Override
  public int[] a(int[] dest) {
    return (int[]) readArrayInto(delegate, dest);
  }

  @Override
  public boolean b(int value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c(int value) {
    // Read once before the scan, so the loop works on the arrays the map held at the start; q_2
    // holds one state byte per slot of v.
    int[] values = this.delegate.v;
    byte[] states = this.delegate.q_2;
    int index = values.length;

    // Scans from the last slot down and stops at the first slot whose state byte is 1 and whose
    // value matches, so only one occurrence is removed even when several slots hold the value;
    // e.g. with the value 7 in slots 2 and 5, only slot 5 is removed.
    while (index-- > 0) {
      if (states[index] == 1 && value == values[index]) {
        removeAt(this.delegate, index);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean a(Collection<?> collection) {
    // An empty collection falls through the loop and yields true.
    for (Object element : collection) {
      // A non-Integer element, including null since instanceof is false for null, makes the whole
      // check false at once.
      if (element instanceof Integer) {
        int value = unbox((Integer) element);
        if (!hasBoxed(delegate, value)) {
          return false;
        }
        continue;
      }
      return false;
    }
    return true;
  }

  @Override
  public boolean a(g_2 collection) {
    // Stops at the first value the map lacks; an empty source collection yields true.
    for (Q iterator = collection.b(); iterator.hasNext(); ) {
      int value = iterator.a();
      if (!hasFromSet(delegate, value)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean b(int[] array) {
    // Holds the same array, not a copy; the caller's array is only read here, and an empty array
    // yields true.
    int[] copy = array;
    int length = array.length;

    for (int index = 0; index < length; ++index) {
      int value = copy[index];
      if (!hasFromArray(delegate, value)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean b(Collection<? extends Integer> collection) {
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
    boolean changed = false;

    Q iterator;
    int value;
    // Removal goes through this view's iterator rather than through c(int), so the walk and the
    // removal use the same iterator.
    for (iterator = this.b(); iterator.hasNext(); ) {
      value = iterator.a();
      // Each value is boxed through cell 12 before the lookup, so the given collection is queried
      // with Integer objects.
      if (!collection.contains(box(value))) {
        iterator.remove();
        changed = true;
      }
    }

    return changed;
  }

  @Override
  public boolean c(g_2 collection) {
    // Retaining a view against itself keeps everything, so it returns false without walking.
    if (this == collection) {
      return false;
    }
    boolean changed = false;

    Q iterator;
    int value;
    for (iterator = this.b(); iterator.hasNext(); ) {
      value = iterator.a();
      if (!collection.a(value)) {
        iterator.remove();
        changed = true;
      }
    }

    return changed;
  }

  @Override
  public boolean d(int[] array) {
    boolean changed = false;
    // the array is sorted in place so that it can be searched
    sortArray(array);
    int[] values = this.delegate.v;
    byte[] states = this.delegate.q_2;

    for (int index = values.length; index-- > 0; ) {
      // Every live slot whose value is missing from the array is removed, and a negative result
      // from indexIn counts as missing; unlike c(int) the loop does not stop after one removal.
      if (states[index] == 1 && indexIn(array, values[index]) < 0) {
        removeSlot(this.delegate, index);
        changed = true;
      }
    }

    return changed;
  }

  @Override
  public boolean d(Collection<?> collection) {
    boolean changed = false;

    for (Object element : collection) {
      // Each Integer removes at most one matching value via c(int), so an element listed twice
      // tries two removals; other element types are skipped.
      if ((element instanceof Integer) && this.c(unboxValue((Integer) element))) {
        changed = true;
      }
    }

    return changed;
  }

  @Override
  public boolean d(g_2 collection) {
    // Removing a view's values from itself empties the map, and true is returned even when it was
    // already empty.
    if (this == collection) {
      this.clear();
      return true;
    } else {
      boolean changed = false;

      for (Q iterator = collection.b(); iterator.hasNext(); ) {
        int value = iterator.a();
        if (this.c(value)) {
          changed = true;
        }
      }

      return changed;
    }
  }

  @Override
  public boolean e(int[] array) {
    boolean changed = false;
    int index = array.length;

    // Walks the array from its end, removing at most one matching value per element; changed is
    // true if any removal happened.
    while (index-- > 0) {
      if (this.c(array[index])) {
        changed = true;
      }
    }

    return changed;
  }

  @Override
  public void clear() {
    // Empties the backing map through the call site in cell 17, not just this view.
    clearAll(this.delegate);
  }

  @Override
  public boolean a(R procedure) {
    return forEachWith(this.delegate, procedure);
  }

  @Override
  public String toString() {
    // Text is built in one builder: an opening piece, then each entry written by an hp holding
    // this view and the builder, then a closing piece.
    StringBuilder builder = new StringBuilder(bX$dz.y(""));
    // The boolean result of the walk is ignored; only what the procedure appended matters.
    forEachEntry(this.delegate, new hp(this, builder));
    appendTo(builder, bX$dz.y(""));
    // The builder is turned into the String through cell 21.
    return finish(builder);
  }

  /**
   * Decodes spec with a key taken from name, then resolves the owner class,
   * member name and descriptor it holds into a constant call site.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String spec) {
    // The loop runs at most once: state is set to 2 before any work, so a success returns from
    // inside and a failure leaves the loop.
    int state = 0;
    Exception failure = null;

    while (state == 0) {
      MethodHandle handle;
      try {
        state = 2;
        int mixA = 0;
        int mixB = 0;
        int mixC = 0;
        int mixD = 0;
        // The four key words come from the first eight chars of name, two per int with the odd
        // char in the high half; e.g. chars 0 and 1 fill key[0]. A name shorter than eight chars
        // throws here and ends as BootstrapMethodError.
        int[] key = new int[4];
        char[] nameChars = name.toCharArray();
        key[0] = nameChars[1] << 16 | nameChars[0];
        key[1] = nameChars[3] << 16 | nameChars[2];
        key[2] = nameChars[5] << 16 | nameChars[4];
        key[3] = nameChars[7] << 16 | nameChars[6];
        char[] chars = spec.toCharArray();
        int length = chars.length;

        for (int index = 0; index < length; ++index) {
          // New mixing runs before chars 0, 8, 16 and so on; the four accumulators are never
          // reset, so the values for each block of eight depend on every block before it.
          if (index % 8 == 0) {
            for (int round = 0; round <= 47; ++round) {
              // In 48 rounds round % 4 cycles through the four key words twelve times, each step
              // also adding the round number.
              mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
              mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
              mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
              mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
            }
          }

          // Each accumulator serves two positions of a block, e.g. mixA for positions 0 and 4, so
          // both get the same XOR value within one block.
          switch (index % 8) {
            case 0:
            case 4:
              // The shift by 16 picks the high half of mixA and mixC, while the char cast keeps
              // only the low 16 bits, which is the half used for mixB and mixD.
              chars[index] = (char) (mixA >> 16 ^ chars[index]);
              break;
            case 1:
            case 5:
              chars[index] = (char) (mixB ^ chars[index]);
              break;
            case 2:
            case 6:
              chars[index] = (char) (mixC >> 16 ^ chars[index]);
              break;
            case 3:
            case 7:
              chars[index] = (char) (mixD ^ chars[index]);
              break;
            default:
              break;
          }
        }

        // After decoding, chars[1] holds the length of the owner class name, which starts at index
        // 2.
        Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle found;
        // chars[0] chooses the lookup kind: one marker value uses findStatic, any other value uses
        // findVirtual.
        switch (chars[0]) {
          case '\u00b8':
            // The member name length sits at chars[1] + 2 and its text right after, and the
            // descriptor fills the rest; e.g. with chars[1] = 5 the class spans 2..6, the length
            // is at 7, and a length of 3 puts the name at 8..10 and the descriptor from 11 to the
            // end.
            found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ho.class.getClassLoader()));
            break;
          default:
            found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ho.class.getClassLoader()));
            break;
        }
        // Adapts the found handle to the type the call site asked for, so link's exact type check
        // can pass.
        handle = found.asType(type);
      } catch (Exception e) {
        // With state already 2, continue leaves the loop and the method throws
        // BootstrapMethodError.
        failure = e;
        continue;
      }

      return new ConstantCallSite(handle);
    }

    throw new BootstrapMethodError();
  }

  /**
   * Every helper below follows this pattern: read its own cell, link and store on first use, then
   * call the site's target with invokeExact.
   */
  private static int readNoEntryValue(Object map) {
    CallSiteCell cell = CallSiteCell.cells.get(0);
    if (cell == null) {
      try {
        // link invokes the handle from bootstrapHandle with the lookup, name, call type and spec,
        // and returns only a CallSite whose target has exactly that call type.
        cell = CallSiteCell.store(0, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToInt(), ""), null);
      } catch (LinkageError error) {
        // A link failure is stored in place of the site, so each later call rethrows the same
        // error instead of linking again.
        cell = CallSiteCell.store(0, null, error);
      }
    }

    try {
      // invokeExact needs the static types here, an Object argument and an int result, to equal
      // typeObjToInt exactly; changing the cast or the argument type makes the call throw
      // WrongMethodTypeException.
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(map);
    } catch (Throwable thrown) {
      // Passes the thrown value on unchanged, checked exceptions included, without wrapping.
      throw CallSiteCell.rethrow(thrown);
    }
  }

  /**
   * Shared by every helper through cell 1, so the static lookup in this class runs at most once
   * unless threads race on it.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCell cell = CallSiteCell.cells.get(1);
    if (cell == null) {
      try {
        // Looks up a static method of ho with the (Lookup, String, MethodType, String)Object
        // signature that bootstrap has.
        cell = CallSiteCell.store(1, MethodHandles.lookup().findStatic(ho.class, "", typeBootstrap()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into LinkageError so they can be cached like any other
        // link failure.
        cell = CallSiteCell.store(1, null, CallSiteCell.toLinkageError(error));
      } catch (LinkageError error) {
        cell = CallSiteCell.store(1, null, error);
      }
    }

    return (MethodHandle) cell.get();
  }

  private static MethodType typeBootstrap() {
    // Must stay in step with bootstrap's parameter list, or the findStatic lookup fails.
    Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType typeObjToInt() {
    Class<?>[] parameters = new Class[]{Object.class};
    return MethodType.methodType(Integer.TYPE, parameters);
  }

  private static int readSize(Object map) {
    CallSiteCell cell = CallSiteCell.cells.get(2);
    if (cell == null) {
      try {
        // Cell 2 uses the same (Object)int type as cell 0 but a separate site, so each helper is
        // linked on its own.
        cell = CallSiteCell.store(2, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToInt(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(2, null, error);
      }
    }

    try {
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(map);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static int readEmpty(Object map) {
    CallSiteCell cell = CallSiteCell.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(3, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToInt(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(3, null, error);
      }
    }

    try {
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(map);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static boolean hasInt(Object map, int value) {
    CallSiteCell cell = CallSiteCell.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(4, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToBool(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(4, null, error);
      }
    }

    try {
      // The declared Object and int parameters fix the invokeExact type to (Object,int)boolean,
      // matching typeObjIntToBool.
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, value);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static MethodType typeObjIntToBool() {
    Class<?>[] parameters = new Class[]{Object.class, Integer.TYPE};
    return MethodType.methodType(Boolean.TYPE, parameters);
  }

  private static int[] readArray(Object map) {
    CallSiteCell cell = CallSiteCell.cells.get(5);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(5, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToIntArray(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(5, null, error);
      }
    }

    try {
      return (int[]) ((CallSite) cell.get()).getTarget().invokeExact(map);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static MethodType typeObjToIntArray() {
    Class<?>[] parameters = new Class[]{Object.class};
    return MethodType.methodType(int[].class, parameters);
  }

  private static int[] readArrayInto(Object map, int[] dest) {
    CallSiteCell cell = CallSiteCell.cells.get(6);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(6, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntArrayToIntArray(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(6, null, error);
      }
    }

    try {
      // The destination array passes through unchanged; the returned array is whatever the target
      // gives back.
      return (int[]) ((CallSite) cell.get()).getTarget().invokeExact(map, dest);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static MethodType typeObjIntArrayToIntArray() {
    Class<?>[] parameters = new Class[]{Object.class, int[].class};
    return MethodType.methodType(int[].class, parameters);
  }

  /**
   * Shares its (Object,int)void type with removeSlot, but the two use different cells, 7 and 15,
   * and so different call sites.
   */
  private static void removeAt(Object map, int index) {
    CallSiteCell cell = CallSiteCell.cells.get(7);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(7, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToVoid(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(7, null, error);
      }
    }

    try {
      ((CallSite) cell.get()).getTarget().invokeExact(map, index);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static MethodType typeObjIntToVoid() {
    Class<?>[] parameters = new Class[]{Object.class, Integer.TYPE};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * The parameter is declared Object so the invokeExact type is (Object)int; a parameter declared
   * Integer would not match the linked type.
   */
  private static int unbox(Object boxed) {
    CallSiteCell cell = CallSiteCell.cells.get(8);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(8, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToInt(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(8, null, error);
      }
    }

    try {
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(boxed);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static boolean hasBoxed(Object map, int value) {
    CallSiteCell cell = CallSiteCell.cells.get(9);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(9, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToBool(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(9, null, error);
      }
    }

    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, value);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static boolean hasFromSet(Object map, int value) {
    CallSiteCell cell = CallSiteCell.cells.get(10);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(10, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToBool(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(10, null, error);
      }
    }

    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, value);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static boolean hasFromArray(Object map, int value) {
    CallSiteCell cell = CallSiteCell.cells.get(11);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(11, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToBool(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(11, null, error);
      }
    }

    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, value);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  /**
   * Typed (int)Integer through cell 12; retain on a java.util.Collection uses it to box each
   * value.
   */
  private static Integer box(int value) {
    CallSiteCell cell = CallSiteCell.cells.get(12);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(12, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeIntToInteger(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(12, null, error);
      }
    }

    try {
      return (Integer) ((CallSite) cell.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static MethodType typeIntToInteger() {
    Class<?>[] parameters = new Class[]{Integer.TYPE};
    return MethodType.methodType(Integer.class, parameters);
  }

  /**
   * Typed (int[])void, so the target works on the array in place.
   */
  private static void sortArray(int[] array) {
    CallSiteCell cell = CallSiteCell.cells.get(13);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(13, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeIntArrayToVoid(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(13, null, error);
      }
    }

    try {
      ((CallSite) cell.get()).getTarget().invokeExact(array);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static MethodType typeIntArrayToVoid() {
    Class<?>[] parameters = new Class[]{int[].class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Typed (int[],int)int through cell 14.
   */
  private static int indexIn(int[] array, int value) {
    CallSiteCell cell = CallSiteCell.cells.get(14);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(14, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeIntArrayIntToInt(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(14, null, error);
      }
    }

    try {
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(array, value);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static MethodType typeIntArrayIntToInt() {
    Class<?>[] parameters = new Class[]{int[].class, Integer.TYPE};
    return MethodType.methodType(Integer.TYPE, parameters);
  }

  private static void removeSlot(Object map, int index) {
    CallSiteCell cell = CallSiteCell.cells.get(15);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(15, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntToVoid(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(15, null, error);
      }
    }

    try {
      ((CallSite) cell.get()).getTarget().invokeExact(map, index);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  /**
   * Same type as unbox but its own cell 16.
   */
  private static int unboxValue(Object boxed) {
    CallSiteCell cell = CallSiteCell.cells.get(16);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(16, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToInt(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(16, null, error);
      }
    }

    try {
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(boxed);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static void clearAll(Object map) {
    CallSiteCell cell = CallSiteCell.cells.get(17);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(17, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToVoid(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(17, null, error);
      }
    }

    try {
      ((CallSite) cell.get()).getTarget().invokeExact(map);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static MethodType typeObjToVoid() {
    Class<?>[] parameters = new Class[]{Object.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Forwards the procedure as an Object to match the (Object,Object)boolean site type in cell 18.
   */
  private static boolean forEachWith(Object map, Object procedure) {
    CallSiteCell cell = CallSiteCell.cells.get(18);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(18, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjToBool(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(18, null, error);
      }
    }

    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, procedure);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static MethodType typeObjObjToBool() {
    Class<?>[] parameters = new Class[]{Object.class, Object.class};
    return MethodType.methodType(Boolean.TYPE, parameters);
  }

  /**
   * Same type as forEachWith but linked separately in cell 19.
   */
  private static boolean forEachEntry(Object map, Object procedure) {
    CallSiteCell cell = CallSiteCell.cells.get(19);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(19, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjToBool(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(19, null, error);
      }
    }

    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, procedure);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  /**
   * Returns a StringBuilder; toString discards that return value and keeps using its own builder.
   */
  private static StringBuilder appendTo(Object builder, Object text) {
    CallSiteCell cell = CallSiteCell.cells.get(20);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(20, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjToBuilder(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(20, null, error);
      }
    }

    try {
      return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, text);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static MethodType typeObjObjToBuilder() {
    Class<?>[] parameters = new Class[]{Object.class, Object.class};
    return MethodType.methodType(StringBuilder.class, parameters);
  }

  /**
   * Typed (Object)String through cell 21, the last of the 22 slots.
   */
  private static String finish(Object builder) {
    CallSiteCell cell = CallSiteCell.cells.get(21);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(21, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjToString(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(21, null, error);
      }
    }

    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(builder);
    } catch (Throwable thrown) {
      throw CallSiteCell.rethrow(thrown);
    }
  }

  private static MethodType typeObjToString() {
    Class<?>[] parameters = new Class[]{Object.class};
    return MethodType.methodType(String.class, parameters);
  }

  /** Lazily linked call sites, one cell per site; a link failure is kept and rethrown on each use. */
  private static final class CallSiteCell {
    /**
     * One slot per call site, indices 0 to 21, each used by exactly one helper; a null slot means
     * not yet linked.
     */
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(22);
    final Object value;
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first cell stored at an index; a thread that loses the race
     * gets the winner's cell back, so all callers share one site or one error.
     */
    static CallSiteCell store(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteCell(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is thrown on every call instead of a value, so one link failure keeps failing
     * the same helper.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Errors raised during bootstrapping pass through as they are; any other throwable, including
     * the checks below, is wrapped in BootstrapMethodError.
     */
    static Object link(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the exception type picks the error class,
     * starting from IncompatibleClassChangeError.
     */
    static LinkageError toLinkageError(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        // Later checks override earlier ones, so the last matching type decides the error class.
        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        // The cause chain keeps the root failure: the original cause if present, otherwise the
        // reflective exception itself.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * T is erased at runtime, so the cast does nothing and any throwable, even a checked one,
     * leaves without a throws clause; the RuntimeException return type only lets callers write
     * throw in front.
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}

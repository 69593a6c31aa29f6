/*
 * Exposes the byte values held by a backing table object as a TByteCollection that supports
 * queries, removal and iteration but rejects every add. Each query hands the table to a private
 * static site method, which on first use links a call site through the bootstrap ps, stores it (or
 * the linkage error) in a slot of Linkage$.cells, and then invokes its target exactly. Removal
 * methods walk the table's parallel arrays v (values) and q_2 (slot states, where 1 marks a live
 * slot) from the highest index down. They pass each chosen index to a linked call. The iterator
 * and the toString helper receive the same table object.
 */
package gnu.trove.f.b;

import gnu.trove.TByteCollection;
import gnu.trove.iterator.TByteIterator;
import gnu.trove.procedure.TByteProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds only a reference to the table, so every call made through this view acts on the very
 * object passed to the constructor.
 */
public class jk implements TByteCollection {
  final jd b;

  protected jk(jd table) {
    this.b = table;
  }

  @Override
  public TByteIterator iterator() {
    // The table is passed as both constructor arguments of jj.
    return new jj(this.b, this.b);
  }

  @Override
  public byte getNoEntryValue() {
    return jk.site$0(this.b);
  }

  @Override
  public int size() {
    return jk.site$1(this.b);
  }

  @Override
  public boolean isEmpty() {
    // site$2 has the same method type as site$1 but its own cache slot, so it is linked
    // separately; a result of zero means empty.
    return 0 == jk.site$2(this.b);
  }

  @Override
  public boolean contains(byte entry) {
    return jk.site$3(this.b, entry);
  }

  @Override
  public byte[] toArray() {
    return (byte[]) jk.site$4(this.b);
  }

  @Override
  public byte[] toArray(byte[] dest) {
    return (byte[]) jk.site$5(this.b, dest);
  }

  @Override
  public boolean add(byte entry) {
    // Insertion is rejected outright; the three addAll overloads below reject it the same way.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(byte value) {
    // The two arrays are indexed in parallel, so q_2 must be at least as long as v for the loop
    // bound taken from v to stay valid for q_2.
    byte[] values = this.b.v;
    byte[] states = this.b.q_2;
    // Counts down from length minus one to zero; a length of 3 visits 2, 1, 0, and a length of 0
    // skips the body.
    for (int index = values.length;
        index-- > 0;
        ) {
      // Only slots in state 1 count, so a matching value in any other state is ignored. Because
      // the method returns at the first hit, a value stored in several slots loses just its
      // highest-indexed copy per call.
      if (states[index] == 1 && value == values[index]) {
        // The slot index, not the value, goes to the linked call, and true is returned at once.
        jk.site$6(this.b, index);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean containsAll(Collection<?> collection) {
    // An empty collection yields true. Any element that is not a Byte, null included, makes the
    // result false immediately.
    for (Object element : collection) {
      if (element instanceof Byte) {
        // The Byte element goes through site$7, and its byte result is checked against the table
        // with site$8.
        byte item = jk.site$7((Byte) element);
        if (jk.site$8(this.b, item)) continue;
        return false;
      }
      return false;
    }
    return true;
  }

  @Override
  public boolean containsAll(TByteCollection collection) {
    // Stops at the first value that site$9 does not report as present; an empty argument yields
    // true.
    TByteIterator iterator = collection.iterator();
    while (iterator.hasNext()) {
      if (jk.site$9(this.b, iterator.next())) continue;
      return false;
    }
    return true;
  }

  @Override
  public boolean containsAll(byte[] items) {
    // An empty array yields true; a null array throws NullPointerException from the for-each loop.
    for (byte item : items) {
      if (jk.site$10(this.b, item)) continue;
      return false;
    }
    return true;
  }

  @Override
  public boolean addAll(Collection<? extends Byte> collection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(TByteCollection collection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(byte[] array) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> collection) {
    // Each value is boxed through site$11 because Collection.contains compares objects. Removal
    // goes through iterator.remove so that the iterator's position stays consistent with the
    // table.
    boolean changed = false;
    TByteIterator iterator = this.iterator();
    while (iterator.hasNext()) {
      if (collection.contains(jk.site$11(iterator.next()))) continue;
      iterator.remove();
      changed = true;
    }
    return changed;
  }

  @Override
  public boolean retainAll(TByteCollection collection) {
    // Retaining against itself keeps every value, so false is returned without walking the table.
    if (this == collection) {
      return false;
    }
    boolean changed = false;
    TByteIterator iterator = this.iterator();
    while (iterator.hasNext()) {
      if (collection.contains(iterator.next())) continue;
      iterator.remove();
      changed = true;
    }
    return changed;
  }

  @Override
  public boolean retainAll(byte[] items) {
    boolean changed = false;
    // The caller's array is handed to site$12 before any lookup. Every later lookup through
    // site$13 uses that same array.
    jk.site$12(items);
    byte[] values = this.b.v;
    byte[] used = this.b.q_2;
    for (int index = values.length;
        index-- > 0;
        ) {
      // A slot is left alone if it is not live or if site$13 returns a non-negative result for its
      // value. For example, with items {5} and a live slot holding 7, a negative result makes
      // site$14 drop that slot.
      if (used[index] != 1 || jk.site$13(items, values[index]) >= 0) continue;
      jk.site$14(this.b, index);
      changed = true;
    }
    return changed;
  }

  @Override
  public boolean removeAll(Collection<?> collection) {
    // Elements that are not Byte are skipped here, unlike containsAll, which returns false for
    // them. Each element removes at most one slot, so values {3, 3} and a collection [3, 3] lose
    // both copies.
    boolean changed = false;
    for (Object element : collection) {
      if (!(element instanceof Byte) || !this.remove(jk.site$15((Byte) element))) continue;
      changed = true;
    }
    return changed;
  }

  @Override
  public boolean removeAll(TByteCollection collection) {
    // Removing everything of itself clears the table and reports true, even when it was already
    // empty.
    if (this == collection) {
      this.clear();
      return true;
    }
    boolean changed = false;
    TByteIterator iterator = collection.iterator();
    while (iterator.hasNext()) {
      if (!this.remove(iterator.next())) continue;
      changed = true;
    }
    return changed;
  }

  @Override
  public boolean removeAll(byte[] items) {
    boolean changed = false;
    // Walks the array from its end. Each item gets its own remove call, so repeated items remove
    // repeated copies.
    for (int index = items.length;
        index-- > 0;
        ) {
      if (!this.remove(items[index])) continue;
      changed = true;
    }
    return changed;
  }

  @Override
  public void clear() {
    jk.site$16(this.b);
  }

  @Override
  public boolean forEach(TByteProcedure consumer) {
    // The boolean produced by the linked call is returned unchanged.
    return jk.site$17(this.b, consumer);
  }

  @Override
  public String toString() {
    // The builder starts with the text from bX$dz.y. A jl built from this view and the builder is
    // passed with the table to site$18, and a second bX$dz.y result is appended before the builder
    // is converted through site$20.
    StringBuilder builder = new StringBuilder(bX$dz.y(""));
    jk.site$18(this.b, new jl(this, builder));
    jk.site$19(builder, bX$dz.y(""));
    return jk.site$20(builder);
  }

  // Bootstrap method: decodes owner class, member name and descriptor from the call-site data
  // and links a static or virtual handle.
  private static Object ps(MethodHandles.Lookup lookup, String name, MethodType type, String cipher) {
    // The loop runs at most once: done is set to 2 at the start of the try. Any exception is saved
    // and the loop ends, after which a BootstrapMethodError without a cause is thrown.
    int unusedCount = 0;
    Object unusedResult = null;
    int done = 0;
    Exception failure = null;
    while (done == 0) {
      MethodHandle handle;
      try {
        done = 2;
        int state0 = 0;
        int state1 = 0;
        int state2 = 0;
        int state3 = 0;
        int[] keys = new int[4];
        char[] nameChars = name.toCharArray();
        // Packs the first eight chars of name into four ints, two chars each, with the odd-indexed
        // char in the high half; chars 'a' (0x61) and 'b' (0x62) give 0x00620061. A name shorter
        // than eight chars throws inside the try.
        keys[0] = nameChars[1] << 16 | nameChars[0];
        keys[1] = nameChars[3] << 16 | nameChars[2];
        keys[2] = nameChars[5] << 16 | nameChars[4];
        keys[3] = nameChars[7] << 16 | nameChars[6];
        char[] data = cipher.toCharArray();
        int length = data.length;
        // At every eighth char, the four state words are advanced by 48 mixing rounds that cycle
        // through keys[0..3] plus the round number.
        for (int index = 0; index < length; index++) {
          if (index % 8 == 0) {
            for (int round = 0; round <= 47; round++) {
              state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keys[round % 4] + round);
              state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keys[round % 4] + round);
              state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keys[round % 4] + round);
              state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keys[round % 4] + round);
            }
          }
          // Each char is XORed with the upper 16 bits of state0 or state2, or the lower 16 bits of
          // state1 or state3, chosen by its position modulo 8. The char cast keeps only the low 16
          // bits.
          switch (index % 8) {
            case 0:
              data[index] = (char) (state0 >> 16 ^ data[index]);
              break;
            case 1:
              data[index] = (char) (state1 ^ data[index]);
              break;
            case 2:
              data[index] = (char) (state2 >> 16 ^ data[index]);
              break;
            case 3:
              data[index] = (char) (state3 ^ data[index]);
              break;
            case 4:
              data[index] = (char) (state0 >> 16 ^ data[index]);
              break;
            case 5:
              data[index] = (char) (state1 ^ data[index]);
              break;
            case 6:
              data[index] = (char) (state2 >> 16 ^ data[index]);
              break;
            case 7:
              data[index] = (char) (state3 ^ data[index]);
              break;
            default:
              break;
          }
        }
        // After the transform, data[0] is a kind tag, data[1] is the length of the owner class
        // name starting at index 2, and data[data[1] + 2] is the member name length. The member
        // name starts at data[1] + 3, and the remainder is a method descriptor. With data[1] = 5,
        // the class name spans indices 2 to 6, the name length sits at 7 and the name begins at 8.
        Class<?> owner = Class.forName(new String(data, 2, data[1]));
        MethodHandle target;
        switch (data[0]) {
          case '\u00b8':
            target = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), jk.class.getClassLoader()));
            break;
          default:
            target = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), jk.class.getClassLoader()));
            break;
        }
        // asType adapts the found handle to the call-site type, such as Object receivers; an
        // impossible adaptation throws and is caught above.
        handle = target.asType(type);
      } catch (Exception e) {
        failure = e;
        continue;
      }
      return new ConstantCallSite(handle);
    }
    Exception lastFailure = failure;
    throw new BootstrapMethodError();
  }

  /**
   * Pattern shared by every site method: read the cache cell, link through Linkage$.site with the
   * bootstrap from handle$0 on the first miss, and store either the call site or the LinkageError.
   * invokeExact needs the cast and argument types to match type$1 exactly, here (Object)byte. pass
   * rethrows any failure unchecked.
   */
  private static byte site$0(Object bytes) {
    Object cachedSite = Linkage$.cells.get(0);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(0, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$1(), ""), null);
      } catch (LinkageError bsmError) {
        cachedSite = Linkage$.keep(0, null, bsmError);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (byte) callSite.getTarget().invokeExact(bytes);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  /**
   * Slot 1 caches the bootstrap handle for ps. A reflective failure is turned into a matching
   * LinkageError by failure and stored, so every later call rethrows it.
   */
  private static MethodHandle handle$0() {
    Object handleObject = Linkage$.cells.get(1);
    if (handleObject == null) {
      try {
        MethodHandle bootstrap = MethodHandles.lookup().findStatic(jk.class, "", jk.type$0());
        handleObject = Linkage$.keep(1, bootstrap, null);
      } catch (ReflectiveOperationException cause) {
        handleObject = Linkage$.keep(1, null, Linkage$.failure(cause));
      } catch (LinkageError error) {
        handleObject = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) ((Linkage$) handleObject).get();
  }

  /**
   * Matches the signature of ps: Lookup, String, MethodType and String in, Object out.
   */
  private static MethodType type$0() {
    Class<?>[] parameters = new Class<?>[4];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = String.class;
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * (Object)byte, shared by site$0, site$7 and site$15, each of which still has its own cache
   * slot.
   */
  private static MethodType type$1() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = Object.class;
    return MethodType.methodType(Byte.TYPE, parameters);
  }

  /**
   * Uses slot 2 with type (Object)int.
   */
  private static int site$1(Object object) {
    Object cachedSite = Linkage$.cells.get(2);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(2, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$2(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(2, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (int) callSite.getTarget().invokeExact(object);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$2() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = Object.class;
    return MethodType.methodType(Integer.TYPE, parameters);
  }

  private static int site$2(Object object) {
    Object cachedSite = Linkage$.cells.get(3);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(3, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$2(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(3, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (int) callSite.getTarget().invokeExact(object);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  /**
   * (Object, byte)boolean, through type$3, which site$8, site$9 and site$10 also use, each with a
   * separate slot.
   */
  private static boolean site$3(Object object, byte item) {
    Object cachedSite = Linkage$.cells.get(4);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(4, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$3(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(4, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (boolean) callSite.getTarget().invokeExact(object, item);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$3() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = Object.class;
    parameters[1] = Byte.TYPE;
    return MethodType.methodType(Boolean.TYPE, parameters);
  }

  /**
   * Links with type (Object)byte[]; the result is cast back to byte[] for invokeExact.
   */
  private static byte[] site$4(Object object) {
    Object cachedSite = Linkage$.cells.get(5);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(5, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$4(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(5, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (byte[]) callSite.getTarget().invokeExact(object);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$4() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = Object.class;
    return MethodType.methodType(byte[].class, parameters);
  }

  /**
   * Takes the caller's destination array alongside the table and returns whatever array the target
   * produces.
   */
  private static byte[] site$5(Object object, byte[] items) {
    Object cachedSite = Linkage$.cells.get(6);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(6, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$5(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(6, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (byte[]) callSite.getTarget().invokeExact(object, items);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$5() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = Object.class;
    parameters[1] = byte[].class;
    return MethodType.methodType(byte[].class, parameters);
  }

  /**
   * Returns void, so invokeExact is called as a statement to match type$6 (Object, int)void.
   */
  private static void site$6(Object object, int index) {
    Object cachedSite = Linkage$.cells.get(7);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(7, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$6(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(7, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      callSite.getTarget().invokeExact(object, index);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$6() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = Object.class;
    parameters[1] = Integer.TYPE;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static byte site$7(Object object) {
    Object cachedSite = Linkage$.cells.get(8);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(8, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$1(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(8, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (byte) callSite.getTarget().invokeExact(object);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static boolean site$8(Object object, byte item) {
    Object cachedSite = Linkage$.cells.get(9);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(9, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$3(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(9, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (boolean) callSite.getTarget().invokeExact(object, item);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static boolean site$9(Object object, byte item) {
    Object cachedSite = Linkage$.cells.get(10);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(10, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$3(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(10, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (boolean) callSite.getTarget().invokeExact(object, item);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static boolean site$10(Object object, byte item) {
    Object cachedSite = Linkage$.cells.get(11);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(11, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$3(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(11, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (boolean) callSite.getTarget().invokeExact(object, item);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  /**
   * Takes a primitive byte and returns a Byte, type (byte)Byte in slot 12; retainAll uses it for
   * boxing before Collection.contains.
   */
  private static Byte site$11(byte value) {
    Object cachedSite = Linkage$.cells.get(12);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(12, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$7(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(12, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (Byte) callSite.getTarget().invokeExact(value);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$7() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = Byte.TYPE;
    return MethodType.methodType(Byte.class, parameters);
  }

  /**
   * The only site whose sole argument is a byte[] with a void result, slot 13.
   */
  private static void site$12(byte[] array) {
    Object cachedSite = Linkage$.cells.get(13);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(13, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$8(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(13, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      callSite.getTarget().invokeExact(array);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$8() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = byte[].class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Takes the array and a byte and returns an int that retainAll treats as absent when negative.
   */
  private static int site$13(byte[] array, byte item) {
    Object cachedSite = Linkage$.cells.get(14);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(14, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$9(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(14, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (int) callSite.getTarget().invokeExact(array, item);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$9() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = byte[].class;
    parameters[1] = Byte.TYPE;
    return MethodType.methodType(Integer.TYPE, parameters);
  }

  /**
   * Same type as site$6 but its own slot 15, so a linkage failure in one does not affect the
   * other.
   */
  private static void site$14(Object object, int index) {
    Object cachedSite = Linkage$.cells.get(15);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(15, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$6(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(15, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      callSite.getTarget().invokeExact(object, index);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static byte site$15(Object object) {
    Object cachedSite = Linkage$.cells.get(16);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(16, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$1(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(16, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (byte) callSite.getTarget().invokeExact(object);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  /**
   * Type (Object)void in slot 17, used only by clear.
   */
  private static void site$16(Object object) {
    Object cachedSite = Linkage$.cells.get(17);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(17, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$10(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(17, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      callSite.getTarget().invokeExact(object);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$10() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = Object.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Takes the table and a procedure, both typed as Object for the exact invocation, and returns
   * the traversal's boolean.
   */
  private static boolean site$17(Object object, Object consumer) {
    Object cachedSite = Linkage$.cells.get(18);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(18, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$11(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(18, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (boolean) callSite.getTarget().invokeExact(object, consumer);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$11() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = Object.class;
    parameters[1] = Object.class;
    return MethodType.methodType(Boolean.TYPE, parameters);
  }

  /**
   * Same type as site$17 but slot 19; toString ignores its boolean result.
   */
  private static boolean site$18(Object object, Object consumer) {
    Object cachedSite = Linkage$.cells.get(19);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(19, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$11(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(19, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (boolean) callSite.getTarget().invokeExact(object, consumer);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  /**
   * Slot 20: takes the builder and the appended text as Object and returns a StringBuilder.
   */
  private static StringBuilder site$19(Object builder, Object value) {
    Object cachedSite = Linkage$.cells.get(20);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(20, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$12(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(20, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (StringBuilder) callSite.getTarget().invokeExact(builder, value);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$12() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = Object.class;
    parameters[1] = Object.class;
    return MethodType.methodType(StringBuilder.class, parameters);
  }

  /**
   * The last slot, 21, returns the final String for toString.
   */
  private static String site$20(Object builder) {
    Object cachedSite = Linkage$.cells.get(21);
    if (cachedSite == null) {
      try {
        cachedSite = Linkage$.keep(21, Linkage$.site(jk.handle$0(), MethodHandles.lookup(), "", jk.type$13(), ""), null);
      } catch (LinkageError error) {
        cachedSite = Linkage$.keep(21, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) ((Linkage$) cachedSite).get();
      return (String) callSite.getTarget().invokeExact(builder);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$13() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = Object.class;
    return MethodType.methodType(String.class, parameters);
  }

  // Per-slot cache of linked call sites or the linkage error raised while linking them.
  private static final class Linkage$ {
    /**
     * 22 cells: slot 1 holds the bootstrap handle and slots 0 and 2 to 21 hold the site$0 to
     * site$20 call sites in order.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs an entry only into an empty slot, and the stored entry is returned.
     * When threads race, every caller gets the first entry stored, whether a success or a failure.
     */
    static Linkage$ keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage$(value, error));
      return cells.get(i);
    }

    /**
     * A stored error is rethrown on every use, so a failed link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments are lookup, name, type and cipher, so arguments[2] is the requested MethodType. A
     * result that is not a CallSite, or whose target type differs from it, is rejected. Errors
     * pass through unchanged, and other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle method, Object... arguments) {
      try {
        Object site = method.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!(((CallSite) site).getTarget().type()).equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    /**
     * Requires a handle with at least two parameters whose first is a Lookup. The bootstrap result
     * is passed through an identity handle for the class in arguments[2], so a value of the wrong
     * type fails there.
     */
    static Object constant(MethodHandle method, Object... arguments) {
      try {
        if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(method.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception type chooses
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
     * IncompatibleClassChangeError. The cause is the original cause, or the exception when it has
     * none.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * T is inferred as an unchecked type at each call, so checked throwables escape without a
     * throws clause. The RuntimeException return type lets callers write throw pass(t) to end the
     * block.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}

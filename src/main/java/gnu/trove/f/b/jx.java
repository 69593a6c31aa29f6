/*
 * Presents the short values held in the backing object b as a set view that can be queried and
 * shrunk, while the four overloads b(short), b(Collection), b(i_2) and c(short[]) throw
 * UnsupportedOperationException. Queries and removals either read b's key array b and state array
 * q_2 directly, or go through site$ helpers that link a call site on first use. Each helper
 * bootstraps through handle$0 and HN, stores the site or the LinkageError in its own slot of
 * Linkage$.cells, and then invokes the bound target exactly. Bulk retain and remove methods either
 * iterate with b() and remove through that iterator, or scan slots where only state 1 counts as a
 * member.
 */
package gnu.trove.f.b;

import gnu.trove.i_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class jx implements gnu.trove.i.g {
  /**
   * Backing object whose arrays this view reads directly and which is passed to the call sites
   * that query or change it; the view holds no data of its own.
   */
  final jv b;

  /**
   * Stores the given backing object as it is, without copying it.
   */
  protected jx(jv map) {

    this.b = map;
  }

  public gnu.trove.d.ar b() {

    // The same backing object goes to both constructor parameters; the retain methods below remove
    // elements through this iterator.
    return new jA(this.b, this.b);
  }

  public short a() {

    return jx.site$0(this.b);

  }

  public int size() {

    // Read through a call site on every call; the size is never cached in this view.
    return jx.site$1(this.b);

  }

  public boolean isEmpty() {

    // Uses the same Object-to-int call type as size() but its own cell, cell 3; empty means that
    // call returned exactly zero.
    return 0 == jx.site$2(this.b);

  }

  public boolean a(short value) {

    return jx.site$3(this.b, value);

  }

  public short[] c() {

    return jx.site$4(this.b);

  }

  public short[] a(short[] values) {

    return jx.site$5(this.b, values);

  }

  public boolean b(short value) {
    // Always throws; this view does not take new values.
    throw new UnsupportedOperationException();
  }

  public boolean c(short value) {

    // Reports a change only when the double from site$7 for this value differs from the double
    // site$6 gives for b alone; equal results, both 0.0 for example, give false.
    return jx.site$6(this.b) != jx.site$7(this.b, value);

  }

  public boolean a(Collection<?> collection) {

    // Stops at the first element that is not a Short or that site$9 rejects; an empty collection
    // returns true without any call.
    for (Object element : collection) {
      if ((element instanceof Short)) {

        short s = jx.site$8((Short) element);

        if (!jx.site$9(this.b, s)) {
          return false;
        }

      } else {
        return false;
      }
    }

    return true;
  }

  public boolean a(i_2 collection) {

    gnu.trove.d.ar iterator = collection.b();

    // Fails fast on the first value from the other collection's iterator that site$10 rejects; an
    // empty collection yields true.
    while (iterator.hasNext()) {
      if (!jx.site$10(this.b, iterator.a())) {
        return false;
      }
    }
    return true;
  }

  public boolean b(short[] values) {

    // Same rule for a plain array: an empty array gives true, and the first rejected value gives
    // false.
    for (short s : values) {
      if (!jx.site$11(this.b, s)) {
        return false;
      }
    }

    return true;
  }

  public boolean b(Collection<? extends Short> collection) {
    throw new UnsupportedOperationException();
  }

  public boolean b(i_2 collection) {
    throw new UnsupportedOperationException();
  }

  public boolean c(short[] values) {
    throw new UnsupportedOperationException();
  }

  public boolean c(Collection<?> collection) {

    boolean bool = false;
    // Iterates this view, not the argument, so each removal goes through the iterator and keeps
    // its position valid.
    gnu.trove.d.ar iterator = b();

    while (iterator.hasNext()) {
      // Each key is boxed through site$12 because Collection.contains takes an Object.
      if (!collection.contains(jx.site$12(iterator.a()))) {
        iterator.remove();
        bool = true;
      }
    }

    return bool;
  }

  public boolean c(i_2 collection) {

    // Retaining against itself would remove nothing, so the scan is skipped and false returned.
    if (this == collection) {
      return false;
    }

    boolean bool = false;
    gnu.trove.d.ar iterator = b();

    // Membership is tested with the other collection's a(short).
    while (iterator.hasNext()) {
      if (!collection.a(iterator.a())) {
        iterator.remove();
        bool = true;
      }
    }

    return bool;
  }

  public boolean d(short[] values) {

    boolean bool = false;
    // Runs once on the argument array before any lookup against it; the array is passed as it is,
    // not copied.
    jx.site$13(values);

    // Array references are taken once; the loop then indexes both arrays by slot, from the last
    // slot down to 0.
    short[] keys = this.b.b;
    byte[] states = this.b.q_2;

    int i = keys.length;
    while (i-- > 0) {
      // Only state 1 slots count; such a slot is removed when site$14 returns a negative int for
      // its key against values, and site$15 gets the slot index, not the key.
      if ((states[i] == 1) && (jx.site$14(values, keys[i]) < 0)) {
        jx.site$15(this.b, i);
        bool = true;
      }
    }

    return bool;
  }

  public boolean d(Collection<?> collection) {

    boolean bool = false;
    // Non-Short elements are skipped here, while the containment check a(Collection) returns false
    // for them; the result is true if any c call reported a change.
    for (Object element : collection) {
      if ((element instanceof Short)) {
        short s = jx.site$16((Short) element);
        if (c(s)) {
          bool = true;
        }
      }
    }
    return bool;
  }

  public boolean d(i_2 collection) {
    // Removing a view from itself empties it through clear() and returns true, even when it was
    // already empty.
    if (this == collection) {
      clear();
      return true;
    }
    boolean bool = false;
    gnu.trove.d.ar iterator = collection.b();
    while (iterator.hasNext()) {
      if (c(iterator.a())) {
        bool = true;
      }
    }
    return bool;
  }

  public boolean e(short[] values) {
    boolean bool = false;
    // Walks the array from the end; a duplicate value just calls c again for that value.
    int i = values.length;
    while (i-- > 0) {
      if (c(values[i])) {
        bool = true;
      }
    }
    return bool;
  }

  public void clear() {
    jx.site$17(this.b);
  }

  public boolean a(gnu.trove.g.as procedure) {

    // Passes the procedure, with b, to one call site and returns its boolean unchanged.
    return jx.site$18(this.b, procedure);
  }

  public boolean equals(Object obj) {
    // Any object implementing gnu.trove.i.g can compare equal, not only this class, as long as the
    // sizes match and it contains every member.
    if (!(obj instanceof gnu.trove.i.g)) {
      return false;
    }
    gnu.trove.i.g set = (gnu.trove.i.g) obj;
    if (set.size() != size()) {
      return false;
    }

    // With equal sizes, the other set containing each state 1 key of this view is taken as enough
    // for equality.
    int i = this.b.q_2.length;
    while (i-- > 0) {
      if ((this.b.q_2[i] == 1) && (!set.a(this.b.b[i]))) {
        return false;
      }
    }

    return true;
  }

  public int hashCode() {
    int i = 0;
    int j = this.b.q_2.length;
    while (j-- > 0) {
      if (this.b.q_2[j] == 1) {
        // Each short key is widened to int before the call, and the results are summed. The sum
        // does not depend on slot order and wraps on overflow.
        i += jx.site$19(this.b.b[j]);
      }
    }
    return i;
  }

  public String toString() {
    // The builder starts with one value from bX$dz.y and ends with another; between them site$20
    // runs the jy callback, built from this view and the builder, over b.
    StringBuilder builder = new StringBuilder(bX$dz.y(""));
    jx.site$20(this.b, new jy(this, builder));
    jx.site$21(builder, bX$dz.y(""));
    return jx.site$22(builder);
  }

  // Decodes the encoded member reference, keyed by the call site name, and binds it as a constant call site.
  private static Object HN(MethodHandles.Lookup lookup, String callerClass, MethodType targetMethodType, String methodRef)
  {
    // bool is set to true at the start of the first pass, so the loop runs once; a caught
    // exception exits it through continue and the method ends in BootstrapMethodError.
    boolean bool = false;
    Object resolved = null;
    Exception exception = null;
    while (bool == false) {
      MethodHandle handle;
      try {
        bool = true;
        // Four 32-bit running states start at zero and are advanced before every block of eight
        // chars.
        int stateA = 0;
        int stateB = 0;
        int stateC = 0;
        int stateD = 0;
        int[] keyWords = new int[4];
        char[] nameChars = callerClass.toCharArray();
        // Packs two name chars into each key word, with the higher index in the upper 16 bits:
        // chars 'a' and 'b' give 0x00620061. A name shorter than eight chars makes this indexing
        // throw, which ends in BootstrapMethodError.
        keyWords[0] = (nameChars[1] << '\020' | nameChars[0]);
        keyWords[1] = (nameChars[3] << '\020' | nameChars[2]);
        keyWords[2] = (nameChars[5] << '\020' | nameChars[4]);
        keyWords[3] = (nameChars[7] << '\020' | nameChars[6]);
        char[] refChars = methodRef.toCharArray();
        int length = refChars.length;
        for (int index = 0; index < length; index++) {
          // At indices 0, 8, 16 and so on, 48 rounds mix the states with the key words, cycling
          // through words 0 to 3 and adding the round number; a 20-char string gets mixing blocks
          // at 0, 8 and 16.
          if (index % 8 == 0) {
            for (int round = 0; round <= 47; round++) {
              // int arithmetic wraps silently, and >> is the signed shift, so a negative state
              // spreads its sign bit.
              stateB += stateA + (stateA << 6 ^ stateA >> 8) + (keyWords[(round % 4)] + round);
              stateA += stateB + (stateB << 6 ^ stateB >> 8) + (keyWords[(round % 4)] + round);
              stateD += stateC + (stateC << 6 ^ stateC >> 8) + (keyWords[(round % 4)] + round);
              stateC += stateD + (stateD << 6 ^ stateD >> 8) + (keyWords[(round % 4)] + round);
            }
          }
          // Each char is XORed with 16 bits of one state: even positions use the upper half of A
          // or C through >> 16, odd positions use the lower half of B or D, and the char cast
          // keeps only those 16 bits.
          switch (index % 8) {
            case 0:
              refChars[index] = (char) (stateA >> 16 ^ refChars[index]);
              break;
            case 1:
              refChars[index] = (char) (stateB ^ refChars[index]);
              break;
            case 2:
              refChars[index] = (char) (stateC >> 16 ^ refChars[index]);
              break;
            case 3:
              refChars[index] = (char) (stateD ^ refChars[index]);
              break;
            case 4:
              refChars[index] = (char) (stateA >> 16 ^ refChars[index]);
              break;
            case 5:
              refChars[index] = (char) (stateB ^ refChars[index]);
              break;
            case 6:
              refChars[index] = (char) (stateC >> 16 ^ refChars[index]);
              break;
            case 7:
              refChars[index] = (char) (stateD ^ refChars[index]);
              break;
            // index % 8 is always 0 to 7 here, because index is never negative.
            default:
              break;
          }
        }
        // Layout of the decoded chars: char 0 picks the lookup kind, char 1 is the owner name
        // length L, and chars 2 to L+1 are the owner name, loaded through the class loader of jx.
        Class<?> owner =
            Class.forName(new String(refChars, 2, refChars[1]));
        MethodHandle found;
        // Char L+2 holds the method name length M, the name fills the next M chars, and the rest
        // is a method descriptor. With L = 5 and M = 3, the name spans indices 8 to 10 and the
        // descriptor starts at 11. One marker char selects findStatic; any other selects
        // findVirtual.
        switch (refChars[0]) {
          case '\u00b8':
            found = lookup.findStatic(owner, new String(refChars, refChars[1] + 3, refChars[(refChars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(refChars, refChars[1] + refChars[(refChars[1] + 2)] + 3, refChars.length - (refChars[1] + refChars[(refChars[1] + 2)] + 3)), jx.class.getClassLoader()));
            break;
          default:
            found = lookup.findVirtual(owner, new String(refChars, refChars[1] + 3, refChars[(refChars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(refChars, refChars[1] + refChars[(refChars[1] + 2)] + 3, refChars.length - (refChars[1] + refChars[(refChars[1] + 2)] + 3)), jx.class.getClassLoader()));
            break;
        }
        // Adapts the found handle to the call site's type, for example Object in place of a
        // concrete receiver; a conversion that cannot be made throws and ends in
        // BootstrapMethodError.
        handle = found.asType(targetMethodType);
      } catch (Exception caught) {
        exception = caught;
        continue;
      }
      // The target of a ConstantCallSite is fixed, and the helpers cache the site, so no call ever
      // relinks.
      return new ConstantCallSite(handle);
    }
    throw new BootstrapMethodError();
  }

  /**
   * Calls through cell 0. On first use the call site is bootstrapped through handle$0 with the
   * Object-to-short type from type$1 and stored; if bootstrapping throws a LinkageError, that
   * error is stored instead and every later call rethrows it.
   */
  private static short site$0(Object obj) {
    Linkage$ linked = Linkage$.cells.get(0);
    try {
      if (linked == null)
        linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(0, null, error);
    }
    try
    {
      // invokeExact needs the static call type to equal the site type exactly, hence the (short)
      // cast and the Object parameter; pass rethrows any Throwable unchanged.
      return (short) ((CallSite) linked.get()).getTarget().invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Cell 1 caches a handle to a static method of jx with the type$0 signature, the same shape as
   * HN. A reflective failure becomes the matching LinkageError and is cached, so every helper that
   * still has to link then fails with it.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(jx.class, "", type$0()), null);
      }
      catch (ReflectiveOperationException exception) {
        linked = Linkage$.keep(1, null, Linkage$.failure(exception));
      }
      catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Bootstrap signature: lookup, name, call site type and the encoded reference string, returning
   * Object.
   */
  private static MethodType type$0() {
    Class[] parameters = {
        MethodHandles.Lookup.class, String.class, MethodType.class, String.class};

    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType type$1() {
    Class[] parameters = {
        Object.class};
    return MethodType.methodType(Short.TYPE, parameters);
  }

  /**
   * Same pattern as site$0 with cell 2 and an Object-to-int type; each helper owns one cell, so
   * site$1 to site$22 map to cells 2 to 23.
   */
  private static int site$1(Object obj) {
    Linkage$ linked = Linkage$.cells.get(2);
    try {
      if (linked == null)
        linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(2, null, error);
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$2() {
    Class[] parameters = {
        Object.class};
    return MethodType.methodType(Integer.TYPE, parameters);
  }

  private static int site$2(Object obj) {
    Linkage$ linked = Linkage$.cells.get(3);
    try {
      if (linked == null)
        linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(3, null, error);
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static boolean site$3(Object obj, short value) {
    Linkage$ linked = Linkage$.cells.get(4);
    try {
      if (linked == null)
        linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(4, null, error);
    }
    try
    {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj, value);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$3() {
    Class[] parameters = {
        Object.class, Short.TYPE};
    return MethodType.methodType(Boolean.TYPE, parameters);
  }

  private static short[] site$4(Object obj) {
    Linkage$ linked = Linkage$.cells.get(5);
    try {
      if (linked == null)
        linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(5, null, error);
    }
    try
    {
      return (short[]) ((CallSite) linked.get()).getTarget().invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$4() {
    Class[] parameters = {
        Object.class};
    return MethodType.methodType(short[].class, parameters);
  }

  private static short[] site$5(Object obj, short[] array) {
    Linkage$ linked = Linkage$.cells.get(6);
    try {
      if (linked == null)
        linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(6, null, error);
    }
    try
    {
      return (short[]) ((CallSite) linked.get()).getTarget().invokeExact(obj, array);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$5() {
    Class[] parameters = {
        Object.class, short[].class};
    return MethodType.methodType(short[].class, parameters);
  }

  /**
   * Cells 7 and 8 are separate sites even though both return double; c(short) compares their two
   * results.
   */
  private static double site$6(Object obj) {
    Linkage$ linked = Linkage$.cells.get(7);
    try {
      if (linked == null)
        linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(7, null, error);
    }
    try
    {
      return (double) ((CallSite) linked.get()).getTarget().invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$6() {
    Class[] parameters = {
        Object.class};
    return MethodType.methodType(Double.TYPE, parameters);
  }

  private static double site$7(Object obj, short value) {
    Linkage$ linked = Linkage$.cells.get(8);
    try {
      if (linked == null)
        linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(8, null, error);
    }
    try
    {
      return (double) ((CallSite) linked.get()).getTarget().invokeExact(obj, value);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$7() {
    Class[] parameters = {
        Object.class, Short.TYPE};
    return MethodType.methodType(Double.TYPE, parameters);
  }

  private static short site$8(Object obj) {
    Linkage$ linked = Linkage$.cells.get(9);
    try {
      if (linked == null)
        linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(9, null, error);
    }
    try
    {
      return (short) ((CallSite) linked.get()).getTarget().invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static boolean site$9(Object obj, short value) {
    Linkage$ linked = Linkage$.cells.get(10);
    try {
      if (linked == null)
        linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(10, null, error);
    }
    try
    {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj, value);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static boolean site$10(Object obj, short value) {
    Linkage$ linked = Linkage$.cells.get(11);
    try {
      if (linked == null)
        linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(11, null, error);
    }
    try
    {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj, value);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static boolean site$11(Object obj, short value) {
    Linkage$ linked = Linkage$.cells.get(12);
    try {
      if (linked == null)
        linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(12, null, error);
    }
    try
    {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj, value);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static Short site$12(short value) {
    Linkage$ linked = Linkage$.cells.get(13);
    try {
      if (linked == null)
        linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(13, null, error);
    }
    try
    {
      return (Short) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$8() {
    Class[] parameters = {
        Short.TYPE};
    return MethodType.methodType(Short.class, parameters);
  }

  /**
   * The target returns void, so invokeExact is a bare statement with no cast, matching the
   * Void.TYPE return of type$9.
   */
  private static void site$13(short[] array) {
    Linkage$ linked = Linkage$.cells.get(14);
    try {
      if (linked == null)
        linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(14, null, error);
    }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(array);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$9() {
    Class[] parameters = {
        short[].class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static int site$14(short[] array, short value) {
    Linkage$ linked = Linkage$.cells.get(15);
    try {
      if (linked == null)
        linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(15, null, error);
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(array, value);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$10() {
    Class[] parameters = {
        short[].class, Short.TYPE};
    return MethodType.methodType(Integer.TYPE, parameters);
  }

  /**
   * Takes a slot index, not a key, since d(short[]) passes the index.
   */
  private static void site$15(Object obj, int i) {
    Linkage$ linked = Linkage$.cells.get(16);
    try {
      if (linked == null)
        linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(16, null, error);
    }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(obj, i);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$11() {
    Class[] parameters = {
        Object.class, Integer.TYPE};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static short site$16(Object obj) {
    Linkage$ linked = Linkage$.cells.get(17);
    try {
      if (linked == null)
        linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(17, null, error);
    }
    try
    {
      return (short) ((CallSite) linked.get()).getTarget().invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static void site$17(Object obj) {
    Linkage$ linked = Linkage$.cells.get(18);
    try {
      if (linked == null)
        linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(18, null, error);
    }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$12() {
    Class[] parameters = {
        Object.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static boolean site$18(Object obj, Object argument) {
    Linkage$ linked = Linkage$.cells.get(19);
    try {
      if (linked == null)
        linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(19, null, error);
    }
    try
    {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj, argument);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$13() {
    Class[] parameters = {
        Object.class, Object.class};
    return MethodType.methodType(Boolean.TYPE, parameters);
  }

  /**
   * Takes an int because hashCode widens each short key before calling.
   */
  private static int site$19(int i) {
    Linkage$ linked = Linkage$.cells.get(20);
    try {
      if (linked == null)
        linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$14(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(20, null, error);
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(i);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$14() {
    Class[] parameters = {
        Integer.TYPE};
    return MethodType.methodType(Integer.TYPE, parameters);
  }

  private static boolean site$20(Object obj, Object argument) {
    Linkage$ linked = Linkage$.cells.get(21);
    try {
      if (linked == null)
        linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(21, null, error);
    }
    try
    {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj, argument);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * toString ignores the StringBuilder this returns and keeps using its own builder reference.
   */
  private static StringBuilder site$21(Object obj, Object argument) {
    Linkage$ linked = Linkage$.cells.get(22);
    try {
      if (linked == null)
        linked = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$15(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(22, null, error);
    }
    try
    {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, argument);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$15() {
    Class[] parameters = {
        Object.class, Object.class};
    return MethodType.methodType(StringBuilder.class, parameters);
  }

  private static String site$22(Object obj) {
    Linkage$ linked = Linkage$.cells.get(23);
    try {
      if (linked == null)
        linked = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$16(), ""), null);
    }
    catch (LinkageError error) {
      linked = Linkage$.keep(23, null, error);
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$16() {
    Class[] parameters = {
        Object.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Holds one linkage outcome per cell, either a value or a LinkageError; the 24 cells cover
   * site$0 in cell 0, the bootstrap handle in cell 1 and site$1 to site$22 in cells 2 to 23.
   */
  private static final class Linkage$ {
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(24);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet only fills an empty cell, so when two threads link the same site at once,
      // the first stored outcome wins and both threads return it by reading the cell back.
      cells.compareAndSet(cell, null, new Linkage$(value, error));

      return (Linkage$) cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown on every call, always the same error object.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the call site type each helper passes; a site whose target type differs
        // is rejected here instead of failing later inside invokeExact.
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

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires the bootstrap to take at least two parameters with a Lookup first, then runs it
        // and casts the result to the class in arguments[2] through an identity handle.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError();
        }

        Object constant =
            MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));

        return constant;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is;
     * otherwise the error is chosen by exception type: IllegalAccessError, NoSuchMethodError or
     * NoSuchFieldError, with IncompatibleClassChangeError for the rest.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The new error's cause is the original cause when there is one, otherwise the exception
      // itself.
      error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());

      return error;
    }

    /**
     * Throws any Throwable without declaring it, because the cast to T is erased, so checked
     * exceptions escape as well; the RuntimeException return type only lets callers write throw
     * pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
            throws T {
      throw ((T) thrown);
    }
  }
}

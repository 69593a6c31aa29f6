/*
 * Presents the members of a backing object as a set of char values. Reads, membership tests and
 * removals pass through to that object, while b(char), b(Collection), b(b_2) and c(char[]) throw
 * UnsupportedOperationException. Several methods walk the backing object's char array b alongside
 * its byte array q_2, treating each index whose state byte is 1 as a member, so removals through
 * site$13 or the iterator show at once. Each call into other code goes through a private site$N
 * helper, which links a call site on first use with a bootstrap handle looked up in this class,
 * caches it in a shared cell array, and invokes it with a fixed method type.
 */
package gnu.trove.f.b;

import gnu.trove.d.p;
import gnu.trove.g.q;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bA implements gnu.trove.i.b_2 {
  /**
   * Backing object; every method reads or changes it, so this view keeps no state of its own and
   * sees changes made elsewhere at once.
   */
  final bx b;

  bA(final bx target) {
    this.b = target;
  }

  @Override
  public char a() {
    return b.v;
  }

  @Override
  public int size() {
    // Delegated through call-site cell 0 with type (Object)int; the count is whatever the backing
    // object reports, not a scan of q_2.
    return site$0(b);
  }

  @Override public boolean isEmpty() {
    // Uses its own cell 2, separate from size(), though both have type (Object)int; empty means
    // the call returns exactly 0.
    return 0 == site$1(b);
  }

  @Override
  public boolean a(final char key) {
    // Membership test through cell 3; the char goes unboxed, matching type$2's (Object,
    // char)boolean.
    return site$2(b, key);
  }

  @Override
  public p b() {
    // Each call returns a new iterator over the same backing object; the retain methods below
    // remove through it.
    return new bB(this, b);
  }

  @Override
  public char[] c() {
    return site$3(b);
  }

  @Override
  public char[] a(final char[] dest) {
    return site$4(b, dest);
  }

  @Override
  public boolean b(final char entry) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c(final char entry) {
    // Reports true only when the backing call returns a non-null object; a null return yields
    // false.
    return null != site$5(b, entry);
  }

  @Override
  public boolean a(final Collection<?> collection) {
    // Every element is cast to Character, so a non-Character element throws ClassCastException
    // rather than returning false; the first absent value stops the scan, and an empty collection
    // gives true.
    final Iterator<Object> iterator = (Iterator<Object>)(Iterator<?>)collection.iterator();
    while (iterator.hasNext()) {
      if (!site$6(b, site$7((Character)iterator.next())))
        return false;
    }
    return true;
  }

  @Override
  public boolean a(final gnu.trove.b_2 collection) {
    // A view always contains itself, so the scan is skipped.
    if (collection == this) {
      return true;
    } else {
      final p iter = collection.b();
      while (iter.hasNext()) {
        if (!site$8(b, iter.a()))
          return false;
      }
    }
    return true;
  }

  @Override
  public boolean b(final char[] array) {
    // Returns false at the first char not found; an empty array gives true.
    for (final char characterEntry : array) {
      if (!site$9(b, characterEntry))
        return false;
    }
    return true;
  }

  @Override
  public boolean b(final Collection<? extends Character> collection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean b(final gnu.trove.b_2 collection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c(final char[] array) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c(final Collection<?> collection) {
    // Walks this view's own iterator and removes each member the collection lacks; the test uses
    // the Character from site$10, so the collection's contains must accept Character values.
    boolean modified = false;
    final p iter = b();

    while (iter.hasNext()) {
      if (!collection.contains(site$10(iter.a()))) {
        iter.remove();
        modified = true;
      }
    }
    return modified;
  }

  @Override
  public boolean c(final gnu.trove.b_2 collection) {
    // Retaining against itself changes nothing, so false is returned without iterating.
    if (this == collection) {
      return false;
    } else {
      boolean changed = false;
      final p iter = b();

      while (iter.hasNext()) {
        // Members absent from the other collection are dropped via iter.remove(), and changed
        // records that at least one went.
        if (!collection.a(iter.a())) {
          iter.remove();
          changed = true;
        }
      }
      return changed;
    }
  }

  @Override
  public boolean d(final char[] array) {
    boolean changed = false;
    // The caller's array goes to site$11 before any lookup, and site$12 then searches that same
    // array; a negative result from site$12 counts as not present.
    site$11(array);
    // Local copies of the slot and state arrays; both are indexed by the same i, so a member's
    // char is at b[i] where q_2[i] is 1.
    final char[] set = b.b;
    final byte[] states = b.q_2;

    // Scans from the last slot down to 0, for example 4, 3, 2, 1, 0 for length 5; removal is by
    // slot index through site$13.
    for (int i = set.length; i-- > 0;) {
      if (states[i] == 1 && site$12(array, set[i]) < 0) {
        site$13(b, i);
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public boolean d(final Collection<?> collection) {
    // Elements that are not Character, including null, are skipped rather than rejected; changed
    // becomes true if any single removal succeeds.
    boolean changed = false;
    final Iterator<?> iter = collection.iterator();

    while (iter.hasNext()) {
      final Object element = iter.next();
      if (element instanceof Character) {
        // Reuses c(char), so each removal follows the same non-null rule as single removal.
        final char c = site$14((Character)element);
        if (c(c)) {
          changed = true;
        }
      }
    }
    return changed;
  }

  @Override
  public boolean d(final gnu.trove.b_2 collection) {
    // Removing all of itself empties the view through clear() and reports true, even when it was
    // already empty.
    if (collection == this) {
      clear();
      return true;
    } else {
      boolean changed = false;
      final p iter = collection.b();

      while (iter.hasNext()) {
        if (c(iter.a())) {
          changed = true;
        }
      }
      return changed;
    }
  }

  @Override
  public boolean e(final char[] array) {
    boolean changed = false;

    // Walks the array from its end; duplicates cannot flip changed back to false, since it only
    // ever becomes true.
    for (int i = array.length; i-- > 0;) {
      if (c(array[i])) {
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public void clear() {
    // Clearing acts on the backing object through cell 16, not on a copy.
    site$15(b);
  }

  @Override
  public boolean a(final q procedure) {
    // Passes the procedure to the backing object through cell 17 with type (Object, Object)boolean
    // and returns its result unchanged.
    return site$16(b, procedure);
  }

  @Override
  public boolean equals(final Object other)
  {
    // Any b_2 implementation can be equal, not only bA, because the test uses only size() and
    // a(char).
    if (!(other instanceof gnu.trove.i.b_2)) {
      return false;
    }
    final gnu.trove.i.b_2 that = (gnu.trove.i.b_2)other;
    // Equal sizes plus every member of this set found in the other mean both hold the same
    // members.
    if (that.size() != this.size()) {
      return false;
    }
    // Walks the slots directly rather than an iterator; a slot is a member only when its state
    // byte is 1.
    for (int i = b.q_2.length; i-- > 0;) {
      if (b.q_2[i] == 1) {
        if (!that.a(b.b[i])) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hashcode = 0;
    // Sums site$17 over members, so slot order does not affect the result and int addition wraps
    // on overflow; if two members give 3 and 5 the hash is 8 whichever slot holds which.
    for (int i = b.q_2.length; i-- > 0;) {
      if (b.q_2[i] == 1) {
        hashcode += site$17(b.b[i]);
      }
    }
    return hashcode;
  }

  @Override
  public String toString() {
    // Text is built in reverse slot order: the opening text, then members with a separator before
    // all but the first, so members x in slot 1 and y in slot 0 give opening, x, separator, y.
    final StringBuilder buf = new StringBuilder(bX$dz.y(""));
    boolean first = true;

    for (int i = b.q_2.length; i-- > 0;) {
      if (b.q_2[i] == 1) {
        if (first) {
          first = false;
        }
        else {
          site$18(buf, bX$dz.y(""));
        }
        site$19(buf, b.b[i]);
      }
    }
    // Converts the builder through cell 21 with type (Object)String.
    return site$20(buf);
  }

  // Decodes the encoded target description and resolves it to a static or virtual method handle.
  private static Object Dj(
    final MethodHandles.Lookup caller,
    final String extra,
    final MethodType type,
    final String description)
  {
    // Holds the caught failure; the loop body runs once, since both the return and the throw leave
    // it.
    Exception exception = null;

    while (true) {
      try {
        MethodHandle target;
        // The four running hashes start at zero on every call, so the same extra and description
        // always decode the same way.
        int hash1 = 0, hash2 = 0, hash3 = 0, hash4 = 0;
        final int[] state2 = new int[4];
        final char[] extraArray = extra.toCharArray();

        // The first eight chars of extra form four 32-bit words, the high half from the odd char
        // and the low half from the even one; an extra shorter than eight chars throws and ends as
        // BootstrapMethodError.
        for (int j = 0; j < 4; ++j) {
          state2[j] = extraArray[2 * j + 1] << 16 ^ extraArray[2 * j];
        }

        final char[] description2 = description.toCharArray();

        for (int j = 0, length2 = description2.length; j < length2; ++j) {
          // At the start of each block of eight chars the four hashes are stirred for 48 rounds,
          // folding in the key words in turn, so each block uses fresh values.
          if (j % 8 == 0) {
            for (int round = 0; round <= 47; ++round) {
              hash1 += (round + state2[round % 4]) + (hash2 << 6 ^ hash2 >> 8) + hash2;
              hash2 += (round + state2[round % 4]) + (hash1 << 6 ^ hash1 >> 8) + hash1;
              hash3 += (round + state2[round % 4]) + (hash4 << 6 ^ hash4 >> 8) + hash4;
              hash4 += (round + state2[round % 4]) + (hash3 << 6 ^ hash3 >> 8) + hash3;
            }
          }
          // Each char is XORed with a 16-bit slice of one hash: positions 0 and 4 take hash2's
          // high half, 1 and 5 hash1's low half, 2 and 6 hash4's high half, 3 and 7 hash3's low
          // half.
          switch (j % 8) {
            case 0: description2[j] ^= hash2 >> 16; break;
            case 1: description2[j] ^= hash1; break;
            case 2: description2[j] ^= hash4 >> 16; break;
            case 3: description2[j] ^= hash3; break;
            case 4: description2[j] ^= hash2 >> 16; break;
            case 5: description2[j] ^= hash1; break;
            case 6: description2[j] ^= hash4 >> 16; break;
            case 7: description2[j] ^= hash3; break;
          }
        }

        // Decoded layout: index 0 picks the lookup kind, index 1 is the owner name length n, the
        // owner name starts at 2, index n+2 holds the method name length m, the name starts at
        // n+3, and the descriptor is the rest; with n=5 and m=3 the name spans 8 to 10 and the
        // descriptor starts at 11.
        final Class<?> owner = Class.forName(new String(description2, 2, description2[1]));
        // The value 184 takes findStatic; any other value takes findVirtual, whose handle gains
        // the receiver as first parameter. The descriptor resolves its types with this class's
        // loader.
        switch (description2[0]) {
          case 184:
            target = caller.findStatic(owner,
              new String(description2, description2[1] + 3, description2[description2[1] + 2]),
              MethodType.fromMethodDescriptorString(
                new String(description2, description2[1] + description2[description2[1] + 2] + 3, description2.length - (description2[1] + description2[description2[1] + 2] + 3)),
                bA.class.getClassLoader()));
            break;
          default:
            target = caller.findVirtual(owner,
              new String(description2, description2[1] + 3, description2[description2[1] + 2]),
              MethodType.fromMethodDescriptorString(
                new String(description2, description2[1] + description2[description2[1] + 2] + 3, description2.length - (description2[1] + description2[description2[1] + 2] + 3)),
                bA.class.getClassLoader()));
            break;
        }
        // asType adapts the found handle to the requested type and throws if no conversion exists;
        // a constant site never relinks.
        return new ConstantCallSite(target.asType(type));
      } catch (final Exception e) {
        exception = e;
      }
      // Reached only after a caught exception, so every decoding or lookup failure ends as
      // BootstrapMethodError.
      throw new BootstrapMethodError();
    }
  }

  /**
   * Same pattern in every site$N: read the cell, link on first use, then invokeExact, which needs
   * the cast and arguments to match the linked type exactly or throws WrongMethodTypeException.
   */
  private static int site$0(final Object self) {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        // If two threads link at once, keep stores only the first result and both use it; a
        // LinkageError is cached so later calls throw it again instead of retrying.
        linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(0, null, failure);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable cause) {
      // pass rethrows the target's own exception unwrapped, checked ones included; the throw
      // keyword only satisfies the compiler.
      throw Linkage$.pass(cause);
    }
  }

  /**
   * Looks up the bootstrap handle once in cell 1 and shares it with all sites; reflective failures
   * become matching LinkageErrors so they are cached like any other.
   */
  private static MethodHandle handle$0() {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1,
          MethodHandles.lookup().findStatic(bA.class, "", type$0()),
          null);
      } catch (final ReflectiveOperationException failure) {
        linkage = Linkage$.keep(1, null, Linkage$.failure(failure));
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(1, null, failure);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Bootstrap signature (Lookup, String, MethodType, String) returning Object, matching the four
   * arguments each site$N passes to Linkage$.site.
   */
  private static MethodType type$0() {
    return MethodType.methodType(Object.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
  }

  /**
   * Caller-side type for size and isEmpty; Linkage$.site checks the linked target against it.
   */
  private static MethodType type$1() {
    return MethodType.methodType(int.class, new Class<?>[]{ Object.class });
  }

  /**
   * Links in cell 2 separately from site$0 even though the type matches, so each call point keeps
   * its own site.
   */
  private static int site$1(final Object self) {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(2, null, failure);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$2() {
    return MethodType.methodType(boolean.class, new Class<?>[]{ Object.class, char.class });
  }

  private static boolean site$2(final Object self, final char entry) {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(3, null, failure);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(self, entry);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$3() {
    return MethodType.methodType(char[].class, new Class<?>[]{ Object.class });
  }

  private static char[] site$3(final Object self) {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(4, null, failure);
      }
    }
    try {
      return (char[]) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$4() {
    return MethodType.methodType(char[].class, new Class<?>[]{ Object.class, char[].class });
  }

  private static char[] site$4(final Object self, final char[] dest) {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(5, null, failure);
      }
    }
    try {
      return (char[]) ((CallSite) linkage.get()).getTarget().invokeExact(self, dest);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$5() {
    return MethodType.methodType(Object.class, new Class<?>[]{ Object.class, char.class });
  }

  private static Object site$5(final Object self, final char entry) {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(6, null, failure);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self, entry);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  /**
   * Cells 7, 9 and 10 each link their own site with the same type$2 that site$2 uses.
   */
  private static boolean site$6(final Object self, final char entry) {
    Linkage$ linkage = Linkage$.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(7, null, failure);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(self, entry);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$6() {
    return MethodType.methodType(char.class, new Class<?>[]{ Object.class });
  }

  /**
   * Turns the Character argument into a char through cell 8; site$14 has the same type in cell 15.
   */
  private static char site$7(final Object self) {
    Linkage$ linkage = Linkage$.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(8, null, failure);
      }
    }
    try {
      return (char) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static boolean site$8(final Object self, final char entry) {
    Linkage$ linkage = Linkage$.cells.get(9);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(9, null, failure);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(self, entry);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static boolean site$9(final Object self, final char entry) {
    Linkage$ linkage = Linkage$.cells.get(10);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(10, null, failure);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(self, entry);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$7() {
    return MethodType.methodType(Character.class, new Class<?>[]{ char.class });
  }

  /**
   * Turns a char into a Character through cell 11 for the contains test in c(Collection).
   */
  private static Character site$10(final char entry) {
    Linkage$ linkage = Linkage$.cells.get(11);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(11, null, failure);
      }
    }
    try {
      return (Character) ((CallSite) linkage.get()).getTarget().invokeExact(entry);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$8() {
    return MethodType.methodType(void.class, new Class<?>[]{ char[].class });
  }

  /**
   * Void call through cell 12 on the array received by d(char[]).
   */
  private static void site$11(final char[] array) {
    Linkage$ linkage = Linkage$.cells.get(12);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(12, null, failure);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(array);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$9() {
    return MethodType.methodType(int.class, new Class<?>[]{ char[].class, char.class });
  }

  /**
   * d(char[]) reads a negative result as not found and zero or more as found.
   */
  private static int site$12(final char[] array, final char entry) {
    Linkage$ linkage = Linkage$.cells.get(13);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(13, null, failure);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(array, entry);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$10() {
    return MethodType.methodType(void.class, new Class<?>[]{ Object.class, int.class });
  }

  /**
   * Takes the backing object and a slot index; d(char[]) calls it only for indices whose state
   * byte is 1.
   */
  private static void site$13(final Object table, final int index) {
    Linkage$ linkage = Linkage$.cells.get(14);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(14, null, failure);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(table, index);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static char site$14(final Object self) {
    Linkage$ linkage = Linkage$.cells.get(15);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(15, null, failure);
      }
    }
    try {
      return (char) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$11() {
    return MethodType.methodType(void.class, new Class<?>[]{ Object.class });
  }

  private static void site$15(final Object self) {
    Linkage$ linkage = Linkage$.cells.get(16);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(16, null, failure);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$12() {
    return MethodType.methodType(boolean.class, new Class<?>[]{ Object.class, Object.class });
  }

  private static boolean site$16(final Object self, final Object procedure) {
    Linkage$ linkage = Linkage$.cells.get(17);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(17, null, failure);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(self, procedure);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$13() {
    return MethodType.methodType(int.class, new Class<?>[]{ int.class });
  }

  /**
   * Takes an int, so each char from b is widened before the call; hashCode calls it once per
   * member.
   */
  private static int site$17(final int character) {
    Linkage$ linkage = Linkage$.cells.get(18);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(18, null, failure);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(character);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$14() {
    return MethodType.methodType(StringBuilder.class, new Class<?>[]{ Object.class, Object.class });
  }

  /**
   * Appends the separator in toString; the returned builder is ignored there.
   */
  private static StringBuilder site$18(final Object self, final Object value) {
    Linkage$ linkage = Linkage$.cells.get(19);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$14(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(19, null, failure);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(self, value);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$15() {
    return MethodType.methodType(StringBuilder.class, new Class<?>[]{ Object.class, char.class });
  }

  /**
   * Appends one member char with type (Object, char)StringBuilder.
   */
  private static StringBuilder site$19(final Object self, final char value) {
    Linkage$ linkage = Linkage$.cells.get(20);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$15(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(20, null, failure);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(self, value);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  private static MethodType type$16() {
    return MethodType.methodType(String.class, new Class<?>[]{ Object.class });
  }

  private static String site$20(final Object self) {
    Linkage$ linkage = Linkage$.cells.get(21);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$16(), ""), null);
      } catch (final LinkageError failure) {
        linkage = Linkage$.keep(21, null, failure);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable cause) {
      throw Linkage$.pass(cause);
    }
  }

  // Caches each linked call site (or its linkage failure) by index.
  private static final class Linkage$ {
    /**
     * One cell per call point: index 1 holds the bootstrap handle and the rest hold call sites, 0
     * to 21 in all, so the length must grow with any new site.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(22);

    /**
     * keep is always called with either a value and null or null and an error.
     */
    final Object value;
    final LinkageError error;

    Linkage$(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
      // compareAndSet fills only an empty cell, so a later result is dropped and the winner is
      // read back; concurrent callers all see the same entry.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown on every access, so a site that failed to link never retries.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * p arrives as lookup, name, type, extra, so p[2] is the expected MethodType.
     */
    static Object site(final MethodHandle boot, final Object... p) {
      try {
        final Object site = boot.invokeWithArguments(p);
        // Rejects a bootstrap result that is not a CallSite, or whose target type differs from the
        // requested one, before it can be cached.
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(p[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(final MethodHandle boot, final Object... p) {
      try {
        // Requires at least two parameters with a Lookup first before calling the bootstrap.
        if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The bootstrap result goes through an identity handle of the class in p[2], which
        // converts it to that type and throws if it does not fit.
        return MethodHandles.identity((Class<?>) p[2]).invoke(boot.invokeWithArguments(p));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(final ReflectiveOperationException e) {
      // A LinkageError already held as the cause is reused as is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // Defaults to IncompatibleClassChangeError, replaced by the closer error for access,
      // missing-method or missing-field failures; the cause is the original's cause if present,
      // otherwise the original itself.
      LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        failure = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(e.getMessage());
      }
      failure.initCause(e.getCause() == null ? e : e.getCause());
      return failure;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }
  }
}

/*
 * Keeps its elements in one field, b_3, of type m, and implements gnu.trove.j.e and Externalizable
 * around it. Each public method hands b_3 to a private static site$N helper. On first use that
 * helper links a call site through the bootstrap AO and caches the site, or the linkage error, in
 * a Linkage$ cell; it then calls the target with invokeExact. The reads b and c pass the index one
 * below a count taken from b_3, and f and a(int[]) reverse the copied range with the private swap
 * helpers. Serialization writes a version byte followed by b_3.
 */
package gnu.trove.j.a;

import gnu.trove.e.a.m;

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

public class e implements gnu.trove.j.e, Externalizable
{
  static final long a = 1L;

  /**
   * Every operation delegates to this instance. Only the constructors and readExternal assign it,
   * and subclasses can reach it because it is protected.
   */
  protected m b_3;

  /**
   * Default capacity of 10, which the no-argument constructor passes on to m.
   */
  public static final int c_3 = 10;

  public e()
  {
    this(c_3);
  }

  /**
   * The capacity goes straight to m; this class does no range check of its own.
   */
  public e(int in_capacity)
  {
    b_3 = new m(in_capacity);
  }

  /**
   * Both values go to m's two-argument constructor, and m alone decides how the increment is used.
   */
  public e(int in_capacity, int in_capacity_increment)
  {
    b_3 = new m(in_capacity, in_capacity_increment);
  }

  /**
   * Accepts only another e and builds the new b_3 from that instance's b_3. Every other
   * implementation of gnu.trove.j.e gets UnsupportedOperationException, and so does null, because
   * instanceof is false for null.
   */
  public e(gnu.trove.j.e other)
  {
    if (other instanceof e)
    {
      e casted = (e) other;
      b_3 = new m(casted.b_3);
      return;
    }
    throw new UnsupportedOperationException(b$f.A(""));
  }

  /**
   * Returns the int that the site$0 target produces for b_3.
   */
  @Override
  public int a()
  {
    return site$0(b_3);
  }

  /**
   * Passes the element with b_3 to site$1 and drops that helper's boolean result.
   */
  @Override
  public void a(int in_element)
  {
    site$1(b_3, in_element);
  }

  /**
   * Reads through site$2 at index site$3(b_3) - 1. For a count of 3 it asks for index 2; for a
   * count of 0 it passes -1, and the target decides the outcome.
   */
  @Override
  public int b()
  {
    return site$2(b_3, site$3(b_3) - 1);
  }

  /**
   * Same pattern as b but through the separate cells of site$4 and site$5, so it links its own
   * pair of call sites.
   */
  @Override
  public int c()
  {
    return site$4(b_3, site$5(b_3) - 1);
  }

  /**
   * Size used by f, a(int[]) and toString, taken from the site$6 call on b_3.
   */
  @Override
  public int d()
  {
    return site$6(b_3);
  }

  /**
   * Hands b_3 to site$7, which returns nothing.
   */
  @Override
  public void e()
  {
    site$7(b_3);
  }

  /**
   * Takes the array from site$8 and reverses its first d() entries in place. If site$8 returns [1,
   * 2, 3] and d() is 3, the caller gets [3, 2, 1].
   */
  @Override
  public int[] f()
  {
    int[] out_input = (int[]) site$8(b_3);

    a(out_input, 0, d());

    return out_input;
  }

  /**
   * Fills the caller's array. offset counts the elements of d() that do not fit, out_size comes
   * from site$9, and site$10 receives b_3, the array, offset and out_size. The first out_size
   * slots are then reversed, and a longer array also gets site$11's value just past the data.
   */
  @Override
  public void a(int[] inout_input)
  {
    final int size = d();
    // Example: size 5 into a 3-slot array gives offset 2, while size 2 into a 4-slot array gives
    // -2, which the next check clamps to 0.
    int offset = size - inout_input.length;
    if (offset < 0)
    {
      offset = 0;
    }
    // site$9 takes both counts and returns the one number used for the copy and for the reversal.
    final int out_size = site$9(size, inout_input.length);

    final int[] copied = (int[]) site$10(b_3, inout_input, offset, out_size);
    // Reverses slots 0 to out_size - 1 of the caller's array.
    a(inout_input, 0, out_size);
    // Runs only when slots remain after the data. For size 2 in a 4-slot array it writes index 2
    // and leaves index 3 as it was.
    if (inout_input.length > size)
    {
      inout_input[size] = site$11(b_3);
    }
  }

  /**
   * Reverses the half-open range from in_from_index up to but not including in_to_index, swapping
   * from both ends toward the middle. An empty range returns at once, and from greater than to
   * throws IllegalArgumentException. Example: from 0 to 4 on [a, b, c, d] swaps 0 with 3 and then
   * 1 with 2, giving [d, c, b, a]. With an odd length the middle entry stays in place.
   */
  private void a(int[] inout_element, int in_from_index, int in_to_index)
  {
    if (in_from_index == in_to_index)
    {
      return;
    }
    if (in_from_index > in_to_index)
    {
      throw new IllegalArgumentException(b$f.A(""));
    }

    int i = in_from_index;
    // j starts at the last index inside the range because the upper bound is exclusive.
    int j = in_to_index - 1;
    while (i < j)
    {
      b(inout_element, i, j);
      i++;
      j--;
    }
  }

  /**
   * Swaps two slots through a temporary. Both indices must lie inside the array, or
   * ArrayIndexOutOfBoundsException is thrown.
   */
  private void b(int[] inout_element, int in_i, int in_j)
  {
    int temp = inout_element[in_i];
    inout_element[in_i] = inout_element[in_j];
    inout_element[in_j] = temp;
  }

  /**
   * Puts b$f.A fragments around the elements and walks from index site$12(b_3) - 1 down to 1,
   * adding a separator after each element. Index 0 is added last and alone, so no separator trails
   * it. For a count of 3 the order is index 2, separator, index 1, separator, index 0.
   */
  @Override
  public String toString()
  {
    final StringBuilder buf = new StringBuilder(b$f.A(""));
    for (int i = site$12(b_3) - 1; i > 0; --i)
    {
      site$13(buf, site$14(b_3, i));
      site$15(buf, b$f.A(""));
    }
    // The loop stops above 0, so this check is the only place index 0 is added. When d() is 0,
    // only the opening and closing fragments appear.
    if (d() > 0)
      site$16(buf, site$17(b_3, 0));
    site$18(buf, b$f.A(""));
    return site$19(buf);
  }

  /**
   * Equal only to an instance of exactly the same class; the getClass check excludes subclasses.
   * The comparison of the two b_3 fields is left to site$20.
   */
  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    if (other == null || getClass() != other.getClass())
    {
      return false;
    }

    e that = (e) other;
    return site$20(b_3, that.b_3);
  }

  /**
   * Derives the hash from the same field that equals compares, through site$21.
   */
  @Override
  public int hashCode()
  {
    return site$21(b_3);
  }

  /**
   * Writes format byte 0 ahead of b_3 so that readExternal can branch on it.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeByte(0); /* version */

    out.writeObject(b_3);
  }

  /**
   * Reads the version byte back. The switch has only a default branch, so every version value
   * reads b_3 the same way.
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    final byte version = in.readByte();
    switch (version)
    {
    default:
    {
      // The cast throws ClassCastException if the stream holds anything other than an m.
      b_3 = (m) in.readObject();
      break;
    }

    }
  }

  // Decodes the call-site spec with a key taken from the call-site name and links the method it names.
  private static Object AO(final MethodHandles.Lookup lookup, final String key, final MethodType type, final String spec)
  {
    Exception failure = null;
    // The body runs once. state becomes 2 before anything can throw, so the continue after a
    // failure ends the loop and reaches the BootstrapMethodError below.
    int state = 0;
    while (state == 0)
    {
      final MethodHandle target;
      try
      {
        state = 2;
        int h0 = 0;
        int h1 = 0;
        int h2 = 0;
        int h3 = 0;
        final int[] keys = new int[4];
        final char[] keyChars = key.toCharArray();
        // key must have at least eight chars, or the read fails inside the try. Each int packs two
        // chars, with the higher-index char in the upper 16 bits.
        keys[0] = keyChars[1] << 16 | keyChars[0];
        keys[1] = keyChars[3] << 16 | keyChars[2];
        keys[2] = keyChars[5] << 16 | keyChars[4];
        keys[3] = keyChars[7] << 16 | keyChars[6];
        final char[] data = spec.toCharArray();
        for (int i = 0, j = data.length; i < j; i++)
        {
          // The four running values advance by 48 mixing rounds before each block of eight chars,
          // so every block depends on the key and on all earlier rounds.
          if ((i % 8) == 0)
          {
            for (int k = 0; k <= 47; k++)
            {
              final int ks = keys[k % 4];
              h1 += h0 + (h0 << 6 ^ h0 >> 8) + (ks + k);
              h0 += h1 + (h1 << 6 ^ h1 >> 8) + (ks + k);
              h3 += h2 + (h2 << 6 ^ h2 >> 8) + (ks + k);
              h2 += h3 + (h3 << 6 ^ h3 >> 8) + (ks + k);
            }
          }
          // Within a block, positions 0 and 4 use the upper half of h0, 1 and 5 use h1, 2 and 6
          // use the upper half of h2, and 3 and 7 use h3. Storing into a char keeps only the low
          // 16 bits of each XOR.
          switch (i % 8)
          {
          case 0:
            data[i] ^= h0 >> 16;
            break;
          case 1:
            data[i] ^= h1;
            break;
          case 2:
            data[i] ^= h2 >> 16;
            break;
          case 3:
            data[i] ^= h3;
            break;
          case 4:
            data[i] ^= h0 >> 16;
            break;
          case 5:
            data[i] ^= h1;
            break;
          case 6:
            data[i] ^= h2 >> 16;
            break;
          case 7:
            data[i] ^= h3;
            break;
          default:
            break;
          }
        }
        // In the decoded data, data[1] is the class-name length and the name starts at index 2.
        // With a length of 5, the method-name length sits at index 7 and the method name starts at
        // index 8; the descriptor runs from after the name to the end and is resolved with e's
        // class loader.
        final Class<?> clazz = Class.forName(new String(data, 2, data[1]));
        final MethodHandle mh;
        // data[0] picks the lookup kind: 184 selects findStatic and any other value selects
        // findVirtual, with the same name and descriptor slices in both cases.
        switch (data[0])
        {
        case 184:
          mh = lookup.findStatic(clazz, new String(data, 3 + data[1], data[2 + data[1]]), MethodType.fromMethodDescriptorString(new String(data, 3 + data[1] + data[2 + data[1]], data.length - (3 + data[1] + data[2 + data[1]])), e.class.getClassLoader()));
          break;
        default:
          mh = lookup.findVirtual(clazz, new String(data, 3 + data[1], data[2 + data[1]]), MethodType.fromMethodDescriptorString(new String(data, 3 + data[1] + data[2 + data[1]], data.length - (3 + data[1] + data[2 + data[1]])), e.class.getClassLoader()));
          break;
        }
        // asType adapts the handle to the call site's declared type, so callers can pass Object
        // receivers. An incompatible type throws inside the try and ends in BootstrapMethodError.
        target = mh.asType(type);
      }
      catch (Exception exception)
      {
        failure = exception;
        continue;
      }
      // ConstantCallSite fixes the target, so each site needs to be linked only once.
      return new ConstantCallSite(target);
    }
    throw new BootstrapMethodError();
  }

  /**
   * Links cell 0 on first use with the int(Object) type. A LinkageError is cached as well, so
   * later calls rethrow it from get() instead of linking again. Whatever the target throws passes
   * through pass unchanged.
   */
  private static int site$0(Object receiver)
  {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(0, null, error);
      }
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Finds the bootstrap handle once and stores it in cell 1, where every site$N helper shares it.
   * A ReflectiveOperationException is turned into a LinkageError by failure and cached.
   */
  private static MethodHandle handle$0()
  {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(e.class, "", type$0()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Bootstrap signature of lookup, name, type and spec returning Object. Linkage$.site then
   * requires that Object to be a CallSite.
   */
  private static MethodType type$0()
  {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
  }

  /**
   * Shape for a receiver-only call returning int, shared by cells 0, 4, 6, 7, 12, 13 and 22.
   */
  private static MethodType type$1()
  {
    return MethodType.methodType(int.class, Object.class);
  }

  /**
   * Cell 2. It returns the target's boolean, which a(int) ignores.
   */
  private static boolean site$1(Object receiver, int value)
  {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(2, null, error);
      }
    }
    try
    {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType type$2()
  {
    return MethodType.methodType(boolean.class, Object.class, int.class);
  }

  /**
   * Cell 3. The index argument is the one b() computes.
   */
  private static int site$2(Object receiver, int value)
  {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Shape shared by cells 3, 5, 15 and 18, the calls that take an index.
   */
  private static MethodType type$3()
  {
    return MethodType.methodType(int.class, Object.class, int.class);
  }

  /**
   * Cell 4. It supplies the count from which b() subtracts one.
   */
  private static int site$3(Object receiver)
  {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(4, null, error);
      }
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Cell 5, used by c() with the index it computes.
   */
  private static int site$4(Object receiver, int value)
  {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Cell 6. It supplies the count from which c() subtracts one.
   */
  private static int site$5(Object receiver)
  {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(6, null, error);
      }
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Cell 7, the source of d().
   */
  private static int site$6(Object receiver)
  {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(7, null, error);
      }
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Cell 8, linked with a void return type.
   */
  private static void site$7(Object receiver)
  {
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(8, null, error);
      }
    }
    // The call is a statement with no cast, so its symbolic type is void(Object), matching type$4.
    // Any other target type would throw WrongMethodTypeException.
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType type$4()
  {
    return MethodType.methodType(void.class, Object.class);
  }

  /**
   * Cell 9. It returns the array that f() reverses.
   */
  private static int[] site$8(Object receiver)
  {
    Linkage$ linked = Linkage$.cells.get(9);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(9, null, error);
      }
    }
    try
    {
      return (int[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType type$5()
  {
    return MethodType.methodType(int[].class, Object.class);
  }

  /**
   * Cell 10, the only site with no receiver; it takes two plain ints.
   */
  private static int site$9(int left, int right)
  {
    Linkage$ linked = Linkage$.cells.get(10);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(10, null, error);
      }
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(left, right);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType type$6()
  {
    return MethodType.methodType(int.class, int.class, int.class);
  }

  /**
   * Cell 11. It receives the destination array, offset and length computed by a(int[]).
   */
  private static int[] site$10(Object receiver, int[] dest, int offset, int length)
  {
    Linkage$ linked = Linkage$.cells.get(11);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(11, null, error);
      }
    }
    try
    {
      return (int[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, dest, offset, length);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType type$7()
  {
    return MethodType.methodType(int[].class, Object.class, int[].class, int.class, int.class);
  }

  /**
   * Cell 12. It supplies the value written just past the data in a(int[]).
   */
  private static int site$11(Object receiver)
  {
    Linkage$ linked = Linkage$.cells.get(12);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(12, null, error);
      }
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Cell 13. It sets the starting index of the toString loop.
   */
  private static int site$12(Object receiver)
  {
    Linkage$ linked = Linkage$.cells.get(13);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(13, null, error);
      }
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Cell 14. It takes the builder as an Object and an int, and returns the builder typed as
   * StringBuilder.
   */
  private static StringBuilder site$13(Object builder, int value)
  {
    Linkage$ linked = Linkage$.cells.get(14);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(14, null, error);
      }
    }
    try
    {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Shape shared by cells 14 and 17, the int appends.
   */
  private static MethodType type$8()
  {
    return MethodType.methodType(StringBuilder.class, Object.class, int.class);
  }

  /**
   * Cell 15. It reads the element at the loop index in toString.
   */
  private static int site$14(Object receiver, int index)
  {
    Linkage$ linked = Linkage$.cells.get(15);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(15, null, error);
      }
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, index);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Cell 16. It appends the separator text.
   */
  private static StringBuilder site$15(Object builder, Object text)
  {
    Linkage$ linked = Linkage$.cells.get(16);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(16, null, error);
      }
    }
    try
    {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType type$9()
  {
    return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
  }

  /**
   * Cell 17. It appends the element at index 0.
   */
  private static StringBuilder site$16(Object builder, int value)
  {
    Linkage$ linked = Linkage$.cells.get(17);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(17, null, error);
      }
    }
    try
    {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Cell 18. It reads index 0 for that final append.
   */
  private static int site$17(Object receiver, int index)
  {
    Linkage$ linked = Linkage$.cells.get(18);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(18, null, error);
      }
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, index);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Cell 19. It appends the closing fragment.
   */
  private static StringBuilder site$18(Object builder, Object text)
  {
    Linkage$ linked = Linkage$.cells.get(19);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(19, null, error);
      }
    }
    try
    {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Cell 20. It turns the builder into the returned String.
   */
  private static String site$19(Object builder)
  {
    Linkage$ linked = Linkage$.cells.get(20);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(20, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType type$10()
  {
    return MethodType.methodType(String.class, Object.class);
  }

  /**
   * Cell 21. It compares the two b_3 fields for equals.
   */
  private static boolean site$20(Object receiver, Object other)
  {
    Linkage$ linked = Linkage$.cells.get(21);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(21, null, error);
      }
    }
    try
    {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, other);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType type$11()
  {
    return MethodType.methodType(boolean.class, Object.class, Object.class);
  }

  /**
   * Cell 22, the highest index, which fits within the 23 slots of the cell array.
   */
  private static int site$21(Object receiver)
  {
    Linkage$ linked = Linkage$.cells.get(22);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(22, null, error);
      }
    }
    try
    {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  // Caches each linked call site or method handle, or the error raised while linking it.
  private static final class Linkage$
  {
    /**
     * One slot for each index from 0 through 22. A slot stays null until the first link attempt
     * for that index.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(23);

    /**
     * Set on success. When linking fails it is null, and error holds the failure instead.
     */
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first entry stored for a cell. If two threads link the same site at
     * once, both read back and use the winner's entry.
     */
    static Linkage$ keep(int cell, Object callSiteOrMethodHandle, LinkageError linkageError)
    {
      cells.compareAndSet(cell, null, new Linkage$(callSiteOrMethodHandle, linkageError));
      return cells.get(cell);
    }

    /**
     * Rethrows the cached LinkageError on every call, so a failed link fails the same way each
     * time.
     */
    Object get()
    {
      if (error != null)
      {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap and checks that the result is a CallSite whose target type equals
     * args[2], the requested type. An Error passes through unchanged, and any other throwable
     * becomes BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args)
    {
      try
      {
        final Object callsite = bootstrap.invokeWithArguments(args);
        if (!(callsite instanceof CallSite))
        {
          throw new ClassCastException();
        }
        if (!(((CallSite) callsite).getTarget().type().equals(args[2])))
        {
          throw new WrongMethodTypeException();
        }
        return callsite;
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable throwable)
      {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters, the first being a Lookup. The bootstrap
     * result goes through identity on args[2], which must be a Class, so a value of the wrong type
     * fails there.
     */
    static Object constant(MethodHandle bootstrap, Object... args)
    {
      try
      {
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        {
          throw new BootstrapMethodError();
        }
        Object constantGetter = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(constantGetter);
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable throwable)
      {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Returns a LinkageError cause when there is one. Otherwise it maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to the matching errors, and anything else to
     * IncompatibleClassChangeError. The new error's cause is the original's cause, or the original
     * itself.
     */
    static LinkageError failure(ReflectiveOperationException e)
    {
      // try to get the cause if this is an internal error
      if (e.getCause() instanceof LinkageError)
      {
        return (LinkageError) e.getCause();
      }
      // fall back to generic translations
      LinkageError err = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
      err.initCause(e.getCause() == null ? e : e.getCause());
      return err;
    }

    /**
     * Throws its argument as it is. The cast to T is erased, so checked throwables escape without
     * wrapping, and the RuntimeException return type lets callers write throw pass(...).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable exc) throws T
    {
      throw (T) exc;
    }
  }
}

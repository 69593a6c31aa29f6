/*
 * Holds one pair handed out by cc as an Integer key and value, where null stands for a sentinel
 * raw value. equals compares the key and the current value with Objects.equals, and hashCode adds
 * two ints obtained through call sites. setValue updates the local copy and then writes through to
 * the owner's target via a three-argument call site, returning what that call returns. It keeps
 * its own Linkage$ table with four cells and resolves call sites through its own bootstrap method
 * Hs.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class cd
  implements Map.Entry
{
  /**
   * Key fixed at construction; null when the raw key was the sentinel.
   */
  final Integer b;
  /**
   * Current value, starting equal to a and replaced on each setValue. equals, hashCode and
   * getValue all read this field.
   */
  private Integer d;
  /**
   * Value as first read, unchanged after construction.
   */
  final Integer a;
  /**
   * Owning iterator. setValue uses c.a.a as the target of the write-through call.
   */
  final cc c;

  /**
   * Parameters come in value-before-key order, and d starts as the given value.
   */
  cd(cc owner, Integer value, Integer key)
  {
    this.c = owner;
    this.a = value;
    this.b = key;
    this.d = this.a;
  }

  /**
   * Matches any Map.Entry whose key and current value are equal to these, with two nulls counting
   * as equal. The original value a takes no part.
   */
  public boolean equals(Object other) {
    return 
      ((other instanceof Map.Entry)) && (java.util.Objects.equals(((Map.Entry)other).getKey(), this.b)) && (java.util.Objects.equals(((Map.Entry)other).getValue(), this.d));
  }

  public Integer a() {
    return this.b;
  }

  public Integer b() {
    return this.d;
  }

  public int hashCode() {
    // Both terms come from call sites typed (Object)int. The int sum wraps silently on overflow.
    return site$0(this.b) + site$1(this.d);
  }

  /**
   * d changes before the write-through, so if site$2 throws, this entry already shows the new
   * value. The result is whatever site$2 returns for the owner target, key and new value.
   */
  public Integer a(Integer newValue) {
    this.d = newValue;
    return site$2(this.c.a.a, this.b, newValue);
  }

  public Object setValue(Object newValue)
  {
    // A non-Integer argument throws ClassCastException; null passes the cast.
    return a((Integer)newValue);
  }

  public Object getValue() {
    return b();
  }

  public Object getKey() {
    return a();
  }

  // Decodes the call-site descriptor and resolves the method handle it names
  private static Object Hs(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
    int unusedIndex = 0;
    Object unusedResult = null;
    // Setting state to 2 inside the try limits the loop to one pass. An exception ends it and
    // leads to the BootstrapMethodError.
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
        int[] seed = new int[4];
        char[] keyChars = key.toCharArray();
        // Four seed ints come from key chars 0 to 7, with the odd-index char in the high half. A
        // key shorter than eight chars fails here.
        seed[0] = keyChars[1] << 16 | keyChars[0];
        seed[1] = keyChars[3] << 16 | keyChars[2];
        seed[2] = keyChars[5] << 16 | keyChars[4];
        seed[3] = keyChars[7] << 16 | keyChars[6];
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        // Every eighth char triggers 48 rounds that update the two pairs of state words from the
        // seeds and the round counter. The words are not reset, so each block depends on all
        // earlier ones.
        for (int index = 0; index < length; index++) {
          if (index % 8 == 0) {
            for (int round = 0; round <= 47; round++) {
              mixB += mixA + (mixA << 6 ^ mixA >> 8) + (seed[round % 4] + round);
              mixA += mixB + (mixB << 6 ^ mixB >> 8) + (seed[round % 4] + round);
              mixD += mixC + (mixC << 6 ^ mixC >> 8) + (seed[round % 4] + round);
              mixC += mixD + (mixD << 6 ^ mixD >> 8) + (seed[round % 4] + round);
            }
          }
          // The high half of mixA or mixC, or the low half of mixB or mixD, is XORed into each
          // char in turn.
          switch (index % 8) {
          case 0:
            chars[index] = (char) (mixA >> 16 ^ chars[index]); break;
          case 1:
            chars[index] = (char) (mixB ^ chars[index]); break;
          case 2:
            chars[index] = (char) (mixC >> 16 ^ chars[index]); break;
          case 3:
            chars[index] = (char) (mixD ^ chars[index]); break;
          case 4:
            chars[index] = (char) (mixA >> 16 ^ chars[index]); break;
          case 5:
            chars[index] = (char) (mixB ^ chars[index]); break;
          case 6:
            chars[index] = (char) (mixC >> 16 ^ chars[index]); break;
          case 7:
            chars[index] = (char) (mixD ^ chars[index]); break;
          default:
            break;
          }
        }

        // chars[1] gives the class-name length from index 2. The char right after the class name
        // gives the method-name length, and the rest is the descriptor. For chars[1]=4 and a
        // method-name length of 2, the descriptor starts at 4+2+3=9.
        Class owner = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle resolved;
        switch (chars[0]) {
        case '\u00b8':
          resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cd.class.getClassLoader())); break;
        default:
          resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cd.class.getClassLoader())); break;
        }

        handle = resolved.asType(type);
      } catch (Exception caught) {
        failure = caught;
        continue;
      }
      return new ConstantCallSite(handle);
    }
    Exception lastFailure = failure;
    throw new BootstrapMethodError();
  }

  /**
   * Lazily links cell 0, storing either the call site or the LinkageError, so later calls skip
   * linking or rethrow the same error.
   */
  private static int site$0(Object argument) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try
      {
        linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError error) {
        linked = Linkage$.keep(0, null, error); }
    }
    try {
      // The static shape (Object)int must match type$1 exactly for invokeExact to accept the call.
      return (int)((CallSite)linked.get()).getTarget().invokeExact(argument);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Shared bootstrap handle in cell 1, looked up once. Reflective failures are turned into
   * LinkageErrors before storing.
   */
  private static MethodHandle handle$0()
  {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null)
      try {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(cd.class, "", type$0()), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    return (MethodHandle)linked.get();
  }

  private static MethodType type$0() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Shared by site$0 and site$1, which differ only in cell.
   */
  private static MethodType type$1() {
    Class<?>[] parameters = {Object.class};
    return MethodType.methodType(int.class, parameters);
  }

  /**
   * Same linking as site$0 but on cell 2, applied to the current value in hashCode.
   */
  private static int site$1(Object argument) {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try
      {
        linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error); }
    }
    try {
      return (int)((CallSite)linked.get()).getTarget().invokeExact(argument);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Cell 3 links a call shaped (Object,Object,Object)Integer, which setValue calls with the owner
   * target, key and new value.
   */
  private static Integer site$2(Object target, Object key, Object value) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try
      {
        linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      }
      catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error); }
    }
    try {
      return (Integer)((CallSite)linked.get()).getTarget().invokeExact(target, key, value);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$2() {
    Class<?>[] parameters = {Object.class, Object.class, Object.class};
    return MethodType.methodType(Integer.class, parameters);
  }

  private static final class Linkage$
  {
    /**
     * Four cells: 0, 2 and 3 hold call sites and 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // Only the first entry stored in a cell sticks. Concurrent linkers all get back that same
      // entry.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A failed link keeps failing with the stored error on each use.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if ((made instanceof CallSite))
        {
          // The call site's target must have exactly the requested type, arguments[2]. Non-Error
          // problems are wrapped in BootstrapMethodError by the handler below.
          if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          }
        } else throw new ClassCastException();
        return made;
      } catch (Error error) {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
        if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Turns a reflective exception into a LinkageError of matching kind. A cause that is already a
     * LinkageError is returned unchanged.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Lets checked throwables propagate from methods that do not declare them. The return type
     * exists only so the call can follow throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}

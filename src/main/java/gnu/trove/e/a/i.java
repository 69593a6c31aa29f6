/*
 * Iterates the doubles of the list b by index, keeping a cursor and the index of the element last
 * returned. Reading, length checks and removal go through three method handles that are linked on
 * first use and cached in a four-slot table in Linkage$, link failures included. site$0 gives the
 * int that bounds the cursor, site$1 reads a double at an index and site$2 removes a range. remove
 * depends on a() having just succeeded, since it removes the element a() last returned.
 */
package gnu.trove.e.a;

import gnu.trove.d.y;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class i
  implements y
{
  /**
   * The list iterated; every site call gets it as the receiver.
   */
  final g b;
  /**
   * Index of the element last returned by a(), or -1 when none is pending removal.
   */
  int a;
  /**
   * Index of the next element to return, starting at the given start.
   */
  private int c = 0;
  
  i(g list, int start)
  {
    a = -1;
    c = start;
    b = list;
  }
  
  @Override
  public double a() { try { double d = (site$1(b, c));
      // Stores the index read and steps past it; with c = 0, a becomes 0 and c becomes 1.
      a = (c++);
      return d;
    } catch (IndexOutOfBoundsException e) {}
    // Reached only when the read was out of range; reported as the end of iteration.
    throw new NoSuchElementException();
  }
  
  @Override
  public boolean hasNext()
  {
    // The bound is fetched again on each call, so growth or shrinking of the list is seen.
    return c < site$0(b);
  }
  
  @Override
  public void remove() {
    // Refuses remove before any a() or twice after one a().
    if (a == -1)
      throw new IllegalStateException(); 
    try { site$2(b, a, 1);
      // Removing at an index below the cursor shifts later elements down; with a = 5 and c = 6, c
      // becomes 5 and the next a() returns the element now at 5.
      if (a < c)
      {
        c -= 1;
      }
      a = -1;
      return;
    } catch (IndexOutOfBoundsException e) {}
    // An out-of-range removal shows the list was changed by other code during iteration.
    throw new ConcurrentModificationException();
  }
  
  // Decodes the owner class, member name and descriptor of a call site and links it
  private static Object ex(MethodHandles.Lookup lookup, String key, MethodType type, String data) { int count = 0;
    Object result = null;
    int state = 0;
    Exception failure = null;
    // state becomes 2 at once, so the body runs a single time; an exception continues, fails the
    // test and falls through to BootstrapMethodError.
    while (state == 0) {
      MethodHandle handle;
      try {
        state = 2;
        int s0 = 0;
        int s1 = 0;
        int s2 = 0;
        int s3 = 0;
        int[] keys = new int[4];
        char[] keyChars = key.toCharArray();
        // Packs key chars in pairs, low char first, into four ints; a key shorter than eight chars
        // fails inside the try.
        keys[0] = (keyChars[1] << 16 | keyChars[0]);
        keys[1] = (keyChars[3] << 16 | keyChars[2]);
        keys[2] = (keyChars[5] << 16 | keyChars[4]);
        keys[3] = (keyChars[7] << 16 | keyChars[6]);
        char[] chars = data.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
          // Every eighth position, starting at 0, runs 48 mixing rounds over the four states
          // before that block of chars is transformed.
          if (pos % 8 == 0) {
            for (int round = 0; round <= 47; round++) {
              s1 += s0 + (s0 << 6 ^ s0 >> 8) + (keys[(round % 4)] + round);
              s0 += s1 + (s1 << 6 ^ s1 >> 8) + (keys[(round % 4)] + round);
              s3 += s2 + (s2 << 6 ^ s2 >> 8) + (keys[(round % 4)] + round);
              s2 += s3 + (s3 << 6 ^ s3 >> 8) + (keys[(round % 4)] + round);
            }
          }
          // Positions 0 and 4 use the high half of s0, 1 and 5 s1, 2 and 6 the high half of s2, 3
          // and 7 s3; the char cast drops all but 16 bits.
          switch (pos % 8) {
          case 0: 
            chars[pos] = (char) (s0 >> 16 ^ chars[pos]);break;
          case 1: 
            chars[pos] = (char) (s1 ^ chars[pos]);break;
          case 2: 
            chars[pos] = (char) (s2 >> 16 ^ chars[pos]);break;
          case 3: 
            chars[pos] = (char) (s3 ^ chars[pos]);break;
          case 4: 
            chars[pos] = (char) (s0 >> 16 ^ chars[pos]);break;
          case 5: 
            chars[pos] = (char) (s1 ^ chars[pos]);break;
          case 6: 
            chars[pos] = (char) (s2 >> 16 ^ chars[pos]);break;
          case 7: 
            chars[pos] = (char) (s3 ^ chars[pos]);break;
          default: 
            break;
          }
        }
        // chars[1] is the owner name length, from index 2; the char at chars[1] + 2 holds the
        // member name length, the name follows, and the descriptor runs from there to the end.
        Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle found;
        switch (chars[0]) {
        case '\u00b8': 
          found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[(chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)), i.class.getClassLoader()));
          break;
        default: 
          found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[(chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)), i.class.getClassLoader()));
          break;
        }
        // Converts the found handle to the requested call site type; a failure here also ends in
        // BootstrapMethodError.
        handle = found.asType(type);
      } catch (Exception e) {
        failure = e;
        continue;
      }
      return new ConstantCallSite(handle);
    }
    Exception cause = failure;
    throw new BootstrapMethodError();
  }
  
  /**
   * Slots: 0 for the int site, 1 for the bootstrap handle, 2 for the double read site, 3 for the
   * remove site; each entry keeps either a value or a LinkageError.
   */
  private static final class Linkage$ { static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(4);
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error) { this.value = value;this.error = error; }
    
    static Linkage$ keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet keeps the first entry stored, so all racing threads return the same one.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return (Linkage$)cells.get(cell);
    }
    
    /**
     * A stored failure is thrown again on every use rather than retried.
     */
    Object get() { if (error != null) throw error;
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        // Requires the target type to equal arguments[2] exactly, since callers use invokeExact.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error) { throw error; }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    /**
     * Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer than two, then
     * converts its result through an identity handle of arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error; } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    /**
     * A LinkageError cause is returned directly; otherwise the exception kind picks the Error
     * subtype, with IncompatibleClassChangeError as default, and the cause is attached.
     */
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      if ((thrown.getCause() instanceof LinkageError)) { return (LinkageError)thrown.getCause();
      }
      Object error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException))
        error = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      ((LinkageError)error).initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
      
      return (LinkageError)error;
    }
    
    /**
     * Throws the given throwable unchecked; callers write throw pass(...) to satisfy the compiler.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      throw (T) thrown; }
  }
  
  /**
   * Slot 0, typed (Object)int by type$1; the cast must match for invokeExact.
   */
  private static int site$0(Object receiver) { Object linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$1(), "" }), null);
      }
      catch (LinkageError error) {
        linked = Linkage$.keep(0, null, error); }
    }
    try {
      return (int)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  /**
   * Slot 1, the bootstrap handle shared by the three sites; reflective failures are converted by
   * failure before caching.
   */
  private static MethodHandle handle$0() { Object linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(i.class, "", type$0()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error); }
    }
    return (MethodHandle)((Linkage$)linked).get();
  }
  
  /**
   * Same parameter list as ex, returning Object.
   */
  private static MethodType type$0() {
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodType type$1() { Class[] parameters = { Object.class };
    return MethodType.methodType(Integer.TYPE, parameters);
  }
  
  /**
   * Slot 2, typed (Object,int)double by type$2.
   */
  private static double site$1(Object receiver, int index) { Object linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$2(), "" }), null);
      }
      catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error); }
    }
    try {
      return (double)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(receiver, index);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$2() { Class[] parameters = { Object.class, Integer.TYPE };
    return MethodType.methodType(Double.TYPE, parameters);
  }
  
  /**
   * Slot 3, typed (Object,int,int)void by type$3.
   */
  private static void site$2(Object receiver, int offset, int length) { Object linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$3(), "" }), null);
      }
      catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error); }
    }
    try {
      ((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(receiver, offset, length);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$3() { Class[] parameters = { Object.class, Integer.TYPE, Integer.TYPE };
    return MethodType.methodType(Void.TYPE, parameters);
  }
}

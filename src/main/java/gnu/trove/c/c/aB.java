/*
 * Wraps an iterator in a read-only adapter. The constructor passes the source object b through a
 * linked call site, calls g() on the result and keeps the returned iterator in a. The reading
 * methods delegate to a, while a(short) and remove() throw UnsupportedOperationException. The call
 * site is resolved on first use: handle$0 finds a static method of this class with the bootstrap
 * shape of type$0, and Linkage$.site runs it and checks the CallSite it returns. Each resolved
 * object, or the LinkageError that stopped it, is cached per slot in Linkage$.cells, so later
 * calls reuse it or rethrow the same error.
 */
package gnu.trove.c.c;

import gnu.trove.unmodifiable.aA;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aB implements gnu.trove.d.K {
  /**
   * Iterator that every reading method forwards to; it is set once in the constructor and never
   * replaced.
   */
  gnu.trove.d.K a;
  /**
   * Source object handed to the call site; it is kept so the adapter holds a reference to what it
   * iterates.
   */
  final aA b;
  
  /**
   * b must be assigned before site$0(b) runs, because the call site receives b as its only
   * argument; if linkage failed, the cached LinkageError propagates out of the constructor.
   */
  public aB(aA apply) { b = apply; a = site$0(b).g(); }
  @Override
  public float a() { return a.a(); }
  @Override
  public short cs_() { return a.cs_(); }
  @Override
  public void c() { a.c(); }
  @Override
  public boolean hasNext() { return a.hasNext(); }
  @Override
  public short a(short ignored) {
    throw new UnsupportedOperationException();
  }
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  // Decodes the packed owner, name and descriptor with a key taken from str
  // and binds the resolved method as a constant call site.
  private static Object VX(MethodHandles.Lookup lookup, String str, MethodType type, String object) {
    int i = 0;
    Object unusedResult = null;
    boolean isGeneratedCallSite = false;
    Exception exception = null;
    // The flag is set to true at the start of each pass, so a caught exception's continue ends the
    // loop instead of retrying, and control falls through to the BootstrapMethodError below.
    while ( ! isGeneratedCallSite) {
      MethodHandle mh;
      try {
        isGeneratedCallSite = true;
        int state0 = 0;
        int state1 = 0;
        int state2 = 0;
        int state3 = 0;
        int[] key = new int[4];
        char[] keyChars = str.toCharArray();
        // Each int of the key packs two chars of str, with the odd-index char in the high 16 bits;
        // str needs at least eight chars, or the index failure is caught and ends in
        // BootstrapMethodError.
        key[0] = keyChars[1] << 16 | keyChars[0];
        key[1] = keyChars[3] << 16 | keyChars[2];
        key[2] = keyChars[5] << 16 | keyChars[4];
        key[3] = keyChars[7] << 16 | keyChars[6];
        char[] data = object.toCharArray();
        // Decoding is in place: each char of data is XORed with 16 bits taken from one of four
        // running int states.
        for (int pos = 0, length = data.length; pos < length; pos++) {
          // The states are advanced by 48 mixing rounds before every block of eight chars, so
          // chars 0 to 7 use the first refresh, chars 8 to 15 the second, and so on.
          if (pos % 8 == 0) {
            for (int round = 0; round <= 47; round++) {
              state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
              state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
              state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
              state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
            }
          }
          // Positions 0 and 4 take the high half of state0, 1 and 5 the low half of state1 (the
          // char cast drops the upper bits), 2 and 6 the high half of state2, and 3 and 7 the low
          // half of state3.
          switch (pos % 8) {
          case 0: data[pos] ^= state0 >> 16; break;
          case 1: data[pos] ^= state1; break;
          case 2: data[pos] ^= state2 >> 16; break;
          case 3: data[pos] ^= state3; break;
          case 4: data[pos] ^= state0 >> 16; break;
          case 5: data[pos] ^= state1; break;
          case 6: data[pos] ^= state2 >> 16; break;
          case 7: data[pos] ^= state3; break;
          }
        }
        // Decoded layout: data[0] selects the lookup kind, data[1] is the owner class name length,
        // and the name starts at index 2. For example, with data[1] = 5 the owner is chars 2 to 6
        // and the method name length sits at index 7.
        Class<?> owner = Class.forName(new String(data, 2, data[1]));
        MethodHandle found;
        // Only the value 184 leads to findStatic; any other value in data[0] is resolved as a
        // virtual method of owner.
        switch (data[0]) {
        case 184: // '¸'
          // The method name starts at data[1] + 3 and is data[data[1] + 2] chars long; the rest is
          // the descriptor. Continuing the example, a name length of 3 puts the descriptor at
          // index 11.
          found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), aB.class.getClassLoader()));
          break;
        default:
          found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), aB.class.getClassLoader()));
          break;
        }
        // asType adapts the found handle to the exact type the call site was requested with, which
        // Linkage$.site later checks with equals.
        mh = found.asType(type);
      } catch (Exception exception1) {
        // The caught exception is stored but not attached to the error that follows.
        exception = exception1;
        continue;
      }
      return new ConstantCallSite(mh);
    }
    Exception exception1 = exception;
    throw new BootstrapMethodError();
  }

  /**
   * Links slot 0 once and then invokes its target with obj; the result's type comes from type$1, a
   * gnu.trove.f.F taking one Object.
   */
  private static gnu.trove.f.F site$0(Object obj) {
    Linkage$ linkageCell = Linkage$.cells.get(0);
    if (linkageCell == null) {
      try {
        // If another thread stored slot 0 first, keep returns that cell instead of this one.
        linkageCell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      } catch (LinkageError error) {
        linkageCell = Linkage$.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the static types here to match type$1 exactly, which is why obj stays
      // Object and the result is cast to gnu.trove.f.F.
      return (gnu.trove.f.F) ((CallSite) linkageCell.get()).getTarget().invokeExact(obj);
    } catch (Throwable t) {
      // pass rethrows the Throwable unchanged, without wrapping it, so checked exceptions from the
      // target escape this method unchecked.
      throw Linkage$.pass(t);
    }
  }

  /**
   * Finds the bootstrap handle once and caches it in slot 1; a failed lookup is cached as a
   * LinkageError and rethrown by every later get().
   */
  private static MethodHandle handle$0() {
    Linkage$ linkageCell = Linkage$.cells.get(1);
    if (linkageCell == null) {
      try {
        linkageCell = Linkage$.keep(1, MethodHandles.lookup().findStatic(aB.class, "", type$0()), null);
      } catch (ReflectiveOperationException e) {
        linkageCell = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linkageCell = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) linkageCell.get();
  }

  /**
   * Bootstrap shape: lookup, name, requested MethodType and one extra String, returning the call
   * site as Object.
   */
  private static MethodType type$0() {return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);}
  private static MethodType type$1() {return MethodType.methodType(gnu.trove.f.F.class, Object.class);}

  // Caches each resolved call site or bootstrap handle, or the error it failed with, per slot.
  private static final class Linkage$ {
    /**
     * Slot 0 holds the resolved call site and slot 1 the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage$ keep(int index, Object value, LinkageError error) {
      // compareAndSet keeps only the first cell stored for an index, so racing threads all end up
      // using the same value or error.
      cells.compareAndSet(index, null, new Linkage$(value, error));
      return cells.get(index);
    }
    /**
     * A failed slot throws its stored error on every access rather than retrying resolution.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }
    static Object site(MethodHandle muRaw, Object... args) {
      // Errors pass through as they are; any other Throwable is wrapped in BootstrapMethodError. A
      // non-CallSite result, or a target whose type differs from args[2], is rejected the same
      // way.
      try { Object muResult = null; muResult = muRaw.invokeWithArguments(args);if (!(muResult instanceof CallSite)) throw new ClassCastException();if (!((CallSite)muResult).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();return muResult;} catch (Error e) {throw e;} catch (Throwable t){throw new BootstrapMethodError(t);}
    }
    static Object constant(MethodHandle mh, Object... args) {
      try { if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();}return MethodHandles.identity((Class<?>)args[2]).invoke(mh.invokeWithArguments(args));} catch (Error error) {throw error;} catch (Throwable t){throw new BootstrapMethodError(t);}
    }
    /**
     * Turns a reflective lookup failure into the matching LinkageError: a LinkageError cause is
     * returned directly, and otherwise the error type follows the exception type, with
     * IncompatibleClassChangeError as the fallback.
     */
    static LinkageError failure(ReflectiveOperationException toCopy) {
      if (toCopy.getCause() instanceof LinkageError)
        return (LinkageError) toCopy.getCause();
      LinkageError linkageError = new IncompatibleClassChangeError(toCopy.getMessage());
      if (toCopy instanceof IllegalAccessException) linkageError=new IllegalAccessError(toCopy.getMessage());
      if (toCopy instanceof NoSuchMethodException) linkageError=new NoSuchMethodError(toCopy.getMessage());
      if (toCopy instanceof NoSuchFieldException) linkageError=new NoSuchFieldError(toCopy.getMessage());
      // The new error's cause is the original cause if there is one, otherwise the reflective
      // exception itself.
      linkageError.initCause(toCopy.getCause() != null ?
        toCopy.getCause() : toCopy);
      return linkageError;
    }
      /**
       * Declared as returning RuntimeException so callers can write throw pass(t), but it always
       * throws t itself through the unchecked generic cast.
       */
      static final <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }

  }
}

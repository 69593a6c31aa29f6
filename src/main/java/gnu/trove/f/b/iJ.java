/*
 * Walks an int-valued hash table's slots from the highest index downwards, yielding each value
 * whose key slot is neither free nor removed. The constructor keeps the owner's table and gets the
 * starting index c and a check value b through linked call sites. hasNext, a and remove all rely
 * on c(), which throws ConcurrentModificationException when b no longer matches the table's
 * current figure. Every table call goes through a lazily linked call site: kP resolves the target
 * once, and Linkage$ caches the resulting site or its error in one slot per call.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class iJ implements gnu.trove.d.Q {

  /**
   * Table taken at construction; the site calls for the check value, the starting index and
   * removal all receive this reference, while keys and values are read through d.table.
   */
  protected gnu.trove.c.a.H a;

  /**
   * Check value compared with a figure fetched from the table before each scan and each removal; a
   * mismatch throws ConcurrentModificationException.
   */
  protected int b;

  /**
   * Current slot index; c() scans strictly below it, and a negative value marks exhaustion.
   */
  protected int c;

  /**
   * Owning collection whose table supplies the key array d and the value array b.
   */
  final iH d;

  iJ(iH owner) {
    this.d = owner;
    this.a = owner.table;
    // a must already be set here, because both site calls receive it.
    this.b = site$0(a);
    this.c = site$1(a);
  }

  @Override
  public boolean hasNext() {
    // Looks ahead without changing c, so repeated calls give the same answer.
    int i = c();
    return i >= 0;
  }

  @Override
  public int a() {
    // Advances c first, so the value read belongs to the newly found live slot; throws
    // NoSuchElementException when none remains.
    b();
    return d.table.b[c];
  }

  @Override
  public void remove() {
    // Fails before touching the table if it changed since this iterator last checked.
    if (b != site$2(a)) {
      throw new ConcurrentModificationException();
    }
    // site$5 sits in finally, so it runs even if site$3 or the removal at index c throws.
    try {
      site$3(a);
      site$4(d.table, c);
    } finally {
      site$5(a, false);
    }
    // b is lowered by one only when removal returned normally; if site$4 throws, the finally block
    // still runs but this line is skipped.
    b--;
  }

  protected final void b() {
    // The found index is stored before the check, so after exhaustion c stays negative (-1, then
    // -2 and so on) and later calls keep failing.
    c = c();
    if (c < 0) {
      throw new NoSuchElementException();
    }
  }

  protected final int c() {
    if (b != site$6(a)) {
      throw new ConcurrentModificationException();
    }
    Object[] keys = d.table.d;
    // Pre-decrement scan: with c = 5, keys[4] free and keys[3] live, i tests 4, then 3, and 3 is
    // returned; with c = 0 the first test fails and -1 is returned.
    int i = c;
    // Skips free and removed slots going downwards.
    while (i-- > 0 && (keys[i] == gnu.trove.c.a.aa.p_2 || keys[i] == gnu.trove.c.a.aa.e)) {
    }
    return i;
  }

  // Decodes the call target from the key and data strings and binds it as a constant call site.
  private static Object kP(MethodHandles.Lookup caller, String key, MethodType type, String data) {
    int outerLoop = 0;
    int innerLoop = 0;
    Object cipher = null;
    Exception e = null;
    // The body runs once because outerLoop is set to 2 at once; any exception inside is caught and
    // ends in the BootstrapMethodError below.
    while (outerLoop == 0) {
      try {
        outerLoop = 2;
        int var10 = 0;
        int var11 = 0;
        int var12 = 0;
        int var13 = 0;
        // Packs key chars 0-7 into four ints, the odd-indexed char in the high half; a key shorter
        // than eight chars fails here with an index error.
        int[] keys = new int[4];
        char[] chars = key.toCharArray();
                    keys[0] =    (chars[1] << 16) |
                    (chars[0]);
                keys[1] =    (chars[3] << 16) |
                    (chars[2]);
                keys[2] =    (chars[5] << 16) |
                    (chars[4]);
                keys[3] =    (chars[7] << 16) |
                    (chars[6]);
        chars = data.toCharArray();
          int i = chars.length;
          for (int j = 0; j < i; j++) {
              // Before every block of eight chars the four state words go through 48 mixing rounds
              // keyed by keys[k % 4] + k, carrying state on from the previous block.
              if (j % 8 == 0) {
                  for (int k = 0; k <= 47; k++) {
                      var11 += (var10) + (var10 << 6 ^ var10 >> 8) + (keys[k % 4] + k);
                          var10 += (var11) + (var11 << 6 ^ var11 >> 8) + (keys[k % 4] + k);
                              var13 += (var12) + (var12 << 6 ^ var12 >> 8) + (keys[k % 4] + k);
                                  var12 += (var13) + (var13 << 6 ^ var13 >> 8) + (keys[k % 4] + k);
                  }
              }
              // Positions 0 and 4 use var10's high half, 1 and 5 var11, 2 and 6 var12's high half,
              // 3 and 7 var13; the compound assignment keeps only the low 16 bits.
              switch (j % 8) {
                                      case 0:
                      chars[j] ^= var10 >> 16;
                      break;
                  case 1:
                      chars[j] ^= var11;
                      break;
                  case 2:
                      chars[j] ^= var12 >> 16;
                      break;
                  case 3:
                      chars[j] ^= var13;
                      break;
                  case 4:
                      chars[j] ^= var10 >> 16;
                      break;
                  case 5:
                      chars[j] ^= var11;
                      break;
                  case 6:
                      chars[j] ^= var12 >> 16;
                      break;
                  case 7:
                      chars[j] ^= var13;
                      break;
                                  }
          }
        // Layout after XOR: a kind char, the class-name length, the class name, the method-name
        // length, the method name, then a descriptor filling the rest; with chars[1] = 5 the class
        // name is chars[2..6], its method-name length sits at chars[7] and the name starts at
        // chars[8].
        Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                // One specific kind char selects findStatic, any other findVirtual; asType adapts
                // the handle to the call type, which Linkage$.site then checks exactly.
                MethodHandle mh = ((chars[0] == '¸')
          ? caller.findStatic(owner,
                              new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                              MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                                                    iJ.class.getClassLoader()))
          : caller.findVirtual(owner,
                               new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                               MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                                                     iJ.class.getClassLoader()))).asType(type);
        // A ConstantCallSite fixes the target after the first link.
        return new ConstantCallSite(mh);
      } catch (Exception ex) {
        e = ex;
      }
    }
        Exception last = e;
        // The caught exception is not attached as a cause.
        throw new BootstrapMethodError();
  }

  private static int site$0(Object table) {
    // On a miss in cache slot 0 this links through the bootstrap handle with type (Object)int and
    // stores the site, or the LinkageError, so a failed link is rethrown on every later call
    // rather than retried.
    Linkage$ cached = Linkage$.cells.get(0);
    if (cached == null) {
      try {
        cached = Linkage$.keep(0, Linkage$.site(handle$0(),
                    MethodHandles.lookup(),
                    "", type$1(),
                    ""), null);
      } catch (LinkageError e) {
        cached = Linkage$.keep(0, null, e);
      }
    }
    try {
      // The int cast and Object argument must match type$1 exactly, or invokeExact throws
      // WrongMethodTypeException.
      return (int)((CallSite)cached.get()).getTarget().invokeExact(table);
    } catch (Throwable t) {
      // pass rethrows the target's exception unchanged, checked or not.
      throw Linkage$.pass(t);
    }
  }

  private static MethodHandle handle$0() {
    // Slot 1 holds the bootstrap handle itself, shared by every site$ method here.
    Linkage$ cached = Linkage$.cells.get(1);
    if (cached == null) {
      try {
        cached = Linkage$.keep(1, MethodHandles.lookup().findStatic(iJ.class, "", type$0()), null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures are turned into the matching LinkageError so they are cached and
        // rethrown like any other link failure.
        cached = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        cached = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle)cached.get();
  }

  private static MethodType type$0() {
    // Bootstrap shape: lookup, name, call type and data string, returning the call site as Object.
    Class<?>[] ptypes = {MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class};
    return MethodType.methodType(Object.class, ptypes);
  }

  private static MethodType type$1() {
    Class<?>[] ptypes = {Object.class};
    return MethodType.methodType(int.class, ptypes);
  }

  private static int site$1(Object table) {
    // Same scheme as site$0, using cache slot 2; its result becomes the starting index c.
    Linkage$ cached = Linkage$.cells.get(2);
    if (cached == null) {
      try {
        cached = Linkage$.keep(2, Linkage$.site(handle$0(),
                    MethodHandles.lookup(),
                    "", type$1(),
                    ""), null);
      } catch (LinkageError e) {
        cached = Linkage$.keep(2, null, e);
      }
    }
    try {
      return (int)((CallSite)cached.get()).getTarget().invokeExact(table);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static int site$2(Object table) {
    // Slot 3; its result is compared with b before a removal.
    Linkage$ cached = Linkage$.cells.get(3);
    if (cached == null) {
      try {
        cached = Linkage$.keep(3, Linkage$.site(handle$0(),
                    MethodHandles.lookup(),
                    "", type$1(),
                    ""), null);
      } catch (LinkageError e) {
        cached = Linkage$.keep(3, null, e);
      }
    }
    try {
      return (int)((CallSite)cached.get()).getTarget().invokeExact(table);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static void site$3(Object table) {
    // Slot 4, type (Object)void from type$2; called first in remove.
    Linkage$ cached = Linkage$.cells.get(4);
    if (cached == null) {
      try {
        cached = Linkage$.keep(4, Linkage$.site(handle$0(),
                    MethodHandles.lookup(),
                    "", type$2(),
                    ""), null);
      } catch (LinkageError e) {
        cached = Linkage$.keep(4, null, e);
      }
    }
    try {
      ((CallSite)cached.get()).getTarget().invokeExact(table);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$2() {
    Class<?>[] ptypes = {Object.class};
    return MethodType.methodType(void.class, ptypes);
  }

  private static void site$4(Object table, int index) {
    // Slot 5, type (Object,int)void; receives d.table and the slot index c.
    Linkage$ cached = Linkage$.cells.get(5);
    if (cached == null) {
      try {
        cached = Linkage$.keep(5, Linkage$.site(handle$0(),
                    MethodHandles.lookup(),
                    "", type$3(),
                    ""), null);
      } catch (LinkageError e) {
        cached = Linkage$.keep(5, null, e);
      }
    }
    try {
      ((CallSite)cached.get()).getTarget().invokeExact(table, index);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$3() {
    Class<?>[] ptypes = {Object.class, int.class};
    return MethodType.methodType(void.class, ptypes);
  }

  private static void site$5(Object table, boolean flag) {
    // Slot 6, type (Object,boolean)void; remove always passes false.
    Linkage$ cached = Linkage$.cells.get(6);
    if (cached == null) {
      try {
        cached = Linkage$.keep(6, Linkage$.site(handle$0(),
                    MethodHandles.lookup(),
                    "", type$4(),
                    ""), null);
      } catch (LinkageError e) {
        cached = Linkage$.keep(6, null, e);
      }
    }
    try {
      ((CallSite)cached.get()).getTarget().invokeExact(table, flag);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$4() {
    Class<?>[] ptypes = {Object.class, boolean.class};
    return MethodType.methodType(void.class, ptypes);
  }

  private static int site$6(Object table) {
    // Slot 7; its result is compared with b on every scan in c().
    Linkage$ cached = Linkage$.cells.get(7);
    if (cached == null) {
      try {
        cached = Linkage$.keep(7, Linkage$.site(handle$0(),
                    MethodHandles.lookup(),
                    "", type$1(),
                    ""), null);
      } catch (LinkageError e) {
        cached = Linkage$.keep(7, null, e);
      }
    }
    try {
      return (int)((CallSite)cached.get()).getTarget().invokeExact(table);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  // Caches each linked call site, or its linkage error, per call index.
  private static final class Linkage$ {
          /**
           * One cell per call slot: 0 and 2-7 for the site$ methods, 1 for the bootstrap handle.
           */
          static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(8);
                        final Object value;
    final LinkageError error;

        Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

        static Linkage$ keep(int callNum, Object value, LinkageError error) {
      // compareAndSet keeps the first stored entry when threads race, and the cell read back is
      // the winner, so all callers share one site.
      cells.compareAndSet(callNum, null, new Linkage$(value, error));
      return cells.get(callNum);
    }

        Object get() {
      // A cached failure is rethrown as the same error instance each time.
      if (error != null) throw error;
      return value;
    }

        static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // args are lookup, name, call type and data, so args[2] is the MethodType the returned
        // target must equal.
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        // Errors, including the BootstrapMethodError from kP, pass through; other throwables are
        // wrapped.
        throw e;
      } catch (Throwable exception) {
        throw new BootstrapMethodError(exception);
      }
    }

        static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable exception) {
        throw new BootstrapMethodError(exception);
      }
    }

        static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is; otherwise the exception type picks the error
      // subclass, defaulting to IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) linkageError = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(e.getMessage());
      linkageError.initCause(e.getCause() == null ? e : e.getCause());
      return linkageError;
    }

        @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
      // The cast is erased, so any Throwable is thrown without being declared; the
      // RuntimeException return type lets callers write throw pass(t).
      throw (T) exception;
    }
  }
}

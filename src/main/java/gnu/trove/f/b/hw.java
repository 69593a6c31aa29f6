/*
 * Public TLongIterator over the long values in the v array of an hq table: next() calls the
 * inherited b() and returns the entry at c. remove() compares a count before acting and reaches
 * its helpers through four lazily linked call sites. Each site method resolves its target once
 * through the bootstrap RC and caches the call site, or the linking error, in a Linkage$ slot
 * shared by all instances. RC decodes the owner class, method name and descriptor from a constant
 * string and binds a ConstantCallSite to the resolved method.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Primitive iterator returning the longs held in {@code hq.v}.
 */
public class hw 
    extends gnu.trove.c.a.J
    implements gnu.trove.iterator.TLongIterator {
    
    /**
     * Table whose v array feeds next(); it is also the first argument given to site$2 when
     * removing.
     */
    final hq d;

    /**
     * The hash goes to the superclass, and the table is stored here for reads and removals.
     */
    public hw(hq table, gnu.trove.c.a.ab hash) {
        super(hash);
        this.d = table;
    }

    @Override
    public long next() {
        // The inherited b() must run first, since it leaves c at the slot returned on the next
        // line; next() does not check c against the array length itself.
        b();
        return d.v[c];
    }

    @Override
    public void remove() {
        // b must equal the int that site$0 returns for a; if they differ, a
        // ConcurrentModificationException is thrown and nothing is removed.
        if (b != site$0(a)) {
            throw new ConcurrentModificationException();
        }

        try {
            // The order is site$1, then site$2 with the current c; the finally guarantees
            // site$3(a, false) even when one of them throws.
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }

        // This is reached only when no call above threw, so a failed removal leaves b unchanged,
        // while a successful one lowers the value the next check compares against.
        b--;
    }

  /*
   * Bootstrap for the call sites below: decodes owner class, method name and
   * descriptor from the constant using a key built from the info string, then
   * binds a constant call site to the resolved static or virtual method.
   */
  private static Object RC(MethodHandles.Lookup lookup,
        String info, MethodType mt, String constant) {
    // A failure at idx 0 moves idx to 1, which no case handles, so the loop exits with succeded
    // true and the method throws BootstrapMethodError.
    int idx = 0;
    boolean succeded = false;
    Exception lastError = null;
    while(!succeded) {
      try {
        switch (idx) {
          case 0: {
            int[] key = new int[4];
            char[] infoChar = info.toCharArray();
            // Two chars of info form each key word, the higher index in the upper 16 bits: chars
            // 0x0010 and 0x0020 give key[0] = 0x00200010. Fewer than eight chars in info makes
            // this throw and linking fail.
            key[0] = (((int) infoChar[1]) << 16) | infoChar[0];
            key[1] = (((int) infoChar[3]) << 16) | infoChar[2];
            key[2] = (((int) infoChar[5]) << 16) | infoChar[4];
            key[3] = (((int) infoChar[7]) << 16) | infoChar[6];
            int v0 = 0;
            int v1 = 0;
            int v2 = 0;
            int v3 = 0;

            char[] cipherText = constant.toCharArray();
            int cipherLength = cipherText.length;

            for (int i = 0; i < cipherLength; i++) {
              int i8 = i % 8;
              if (i8 == 0) {
                // The four state words are re-mixed over 48 rounds at each multiple of eight,
                // using key[r%4] + r, so the XOR values change for every block of eight chars.
                for (int r = 0; r <= 47; r++) {
                  v1 += v0 + (v0 << 6 ^ v0 >> 8) + (key[r%4] + r);
                  v0 += v1 + (v1 << 6 ^ v1 >> 8) + (key[r%4] + r);
                  v3 += v2 + (v2 << 6 ^ v2 >> 8) + (key[r%4] + r);
                  v2 += v3 + (v3 << 6 ^ v3 >> 8) + (key[r%4] + r);
                }
              }
              // Within a block, the position modulo 8 picks the source: 0 and 4 use v0 shifted
              // down 16, 1 and 5 use v1, 2 and 6 use v2 shifted down 16, and 3 and 7 use v3, each
              // cut to 16 bits by the char cast.
              switch (i8) {
                case 0: {
                  cipherText[i] = (char) ((int) cipherText[i] ^ (v0 >> 16));
                  break;
                }
                case 4: {
                  cipherText[i] = (char) ((int) cipherText[i] ^ (v0 >> 16));
                  break;
                }
                case 1: {
                  cipherText[i] = (char) ((int) cipherText[i] ^ v1);
                  break;
                }
                case 5: {
                  cipherText[i] = (char) ((int) cipherText[i] ^ v1);
                  break;
                }
                case 2: {
                  cipherText[i] = (char) ((int) cipherText[i] ^ (v2 >> 16));
                  break;
                }
                case 6: {
                  cipherText[i] = (char) ((int) cipherText[i] ^ (v2 >> 16));
                  break;
                }
                case 3: {
                  cipherText[i] = (char) ((int) cipherText[i] ^ v3);
                  break;
                }
                case 7: {
                  cipherText[i] = (char) ((int) cipherText[i] ^ v3);
                  break;
                }
              }
            }

            MethodHandle methodHandle;
            // With owner length L in char 1 and method name length N in char L+2, the owner is
            // chars 2 to L+1, the name is chars L+3 to L+N+2, and the descriptor is the rest. For
            // L = 4 and N = 2, the name is chars 7 and 8 and the descriptor starts at 9.
            Class ownerClass = Class.forName(new String(cipherText, 2, cipherText[1]));
            // Char 0 equal to 184 resolves a static method; anything else resolves a virtual one,
            // whose receiver becomes the first handle argument.
            switch (cipherText[0]) {
              case 184: {
                methodHandle = lookup.findStatic(ownerClass,
                    new String(cipherText, (int) cipherText[1] + 3, cipherText[(int) cipherText[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(cipherText, cipherText[1] + cipherText[(int) cipherText[1] + 2] + 3,
                        cipherText.length - (cipherText[1] + cipherText[(int) cipherText[1] + 2] + 3)), hw.class.getClassLoader()));
                break;
              }
              default: {
                methodHandle = lookup.findVirtual(ownerClass,
                    new String(cipherText, (int) cipherText[1] + 3, cipherText[(int) cipherText[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(cipherText, cipherText[1] + cipherText[(int) cipherText[1] + 2] + 3,
                        cipherText.length - (cipherText[1] + cipherText[(int) cipherText[1] + 2] + 3)), hw.class.getClassLoader()));
                break;
              }
            }
            // The handle is converted to the caller's requested type mt; if no conversion exists,
            // asType throws and the bootstrap fails.
            methodHandle = methodHandle.asType(mt);
            return new ConstantCallSite(methodHandle);
          }
        }

        succeded = true;
      } catch(Exception e) {
        ++idx;
        lastError = e;
      }
    }
    throw new BootstrapMethodError();
  }

  /**
   * Slot 0 is linked once, with type$1 as the requested type; a LinkageError raised while linking
   * is cached in place of the call site, and later calls rethrow it.
   */
  private static int site$0(Object _this) {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      } catch (LinkageError e) {
        linkage = Linkage$.keep(0, null, e);
      }
    }
    try {
      // The cast to int keeps the invokeExact call type at (Object)int, the exact type of the
      // target that Linkage$.site verified.
      Object returnValue = (int) ((CallSite) linkage.get()).getTarget().invokeExact(_this);
      return (int) returnValue;
    } catch (Throwable t) {
      // Rethrows the target's exception itself, checked or unchecked, without wrapping it.
      throw Linkage$.pass(t);
    }
  }

  /**
   * Looks up this class's static bootstrap by the type$0 signature once and keeps it in slot 1;
   * ReflectiveOperationException is translated through failure so it can be cached as a
   * LinkageError.
   */
  private static MethodHandle handle$0() {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(hw.class, "", type$0()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Bootstrap signature matching RC: Lookup, String, MethodType, String, returning Object.
   */
  private static MethodType type$0() {
    Class<?>[] argumentTypes =
        new Class[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class
        };

    return MethodType.methodType(Object.class, argumentTypes);
  }

  private static MethodType type$1() {
    Class<?>[] argumentTypes =
        new Class[] {
            Object.class
        };

    Class<?> rvalue =
        int.class
        ;

    return MethodType.methodType(rvalue, argumentTypes);
  }

  /**
   * Slot 2 cache, target type (Object)void.
   */
  private static void site$1(Object _this) {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      } catch (LinkageError e) {
        linkage = Linkage$.keep(2, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(_this);
      return;
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$2() {
    Class<?>[] argumentTypes =
        new Class[] {
            Object.class
        };

    Class<?> rvalue =
        void.class
        ;

    return MethodType.methodType(rvalue, argumentTypes);
  }

  /**
   * Slot 3 cache, target type (Object,int)void, with index forwarded as is.
   */
  private static void site$2(Object _this, int index) {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      } catch (LinkageError e) {
        linkage = Linkage$.keep(3, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(_this, index);
      return;
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$3() {
    Class<?>[] argumentTypes =
        new Class[] {
            Object.class,
            int.class
        };

    Class<?> rvalue =
        void.class
        ;

    return MethodType.methodType(rvalue, argumentTypes);
  }

  /**
   * Slot 4 cache, target type (Object,boolean)void.
   */
  private static void site$3(Object _this, boolean flag) {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
      } catch (LinkageError e) {
        linkage = Linkage$.keep(4, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(_this, flag);
      return;
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$4() {
    Class<?>[] argumentTypes =
        new Class[] {
            Object.class,
            boolean.class
        };

    Class<?> rvalue =
        void.class
        ;

    return MethodType.methodType(rvalue, argumentTypes);
  }

  /*
   * Caches each lazily linked call site or handle, or the error raised while linking it.
   */
  private static final class Linkage$ {
    /**
     * Five slots shared by all instances: 0 and 2 to 4 hold the call sites of site$0 to site$3,
     * and 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);

    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only an empty slot is filled, so concurrent linkers all end up using whichever result was
     * stored first.
     */
    static Linkage$ keep(int n, Object value, LinkageError error) {
      cells.compareAndSet(n, null, new Linkage$(value, error));
      return cells.get(n);
    }

    Object get() {
      // A cached error is rethrown on every call, so linking is never attempted again.
      if (error != null) throw error;
      return value;
    }

    /**
     * The bootstrap result must be a CallSite whose target type equals args[2]; Errors propagate
     * unchanged, and anything else is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object ... args) {
      try {
        Object returnValue = bootstrap.invokeWithArguments(args);
        if (!(returnValue instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) returnValue).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return returnValue;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Checks that the bootstrap takes at least two parameters, the first a Lookup, then casts its
     * result to the class in args[2] by way of identity.
     */
    static Object constant(MethodHandle bootstrap, Object ... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Uses the cause directly when it is already a LinkageError; otherwise IllegalAccess,
     * NoSuchMethod and NoSuchField map to their Error forms, anything else becomes
     * IncompatibleClassChangeError, and the cause is kept.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      error.initCause((e.getCause() == null) ? e : e.getCause());
      return error;
    }

    /**
     * The generic cast escapes checked-exception rules, so any throwable leaves as is; callers
     * write throw pass(t) to satisfy the compiler.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }
}

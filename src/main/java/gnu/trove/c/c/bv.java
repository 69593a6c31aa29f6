/*
 * Wraps an iterator obtained from a bu source, passing reads through and refusing changes. The
 * constructor resolves an object from the source through a lazily linked call site, then asks that
 * object for the iterator it keeps in a. The methods a(), y_(), c() and hasNext() forward to that
 * iterator, while a(double) and remove() throw UnsupportedOperationException. The helpers at the
 * bottom build a bootstrap handle once and create a call site from it once. Each outcome, success
 * or error, is cached in a shared atomic cell array.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Read-only iterator over the wrapped map; the mutating operations throw
 * UnsupportedOperationException.
 */
class bv implements gnu.trove.d.ag {

  /**
   * Underlying iterator that every read call forwards to; assigned once, in the constructor.
   */
  gnu.trove.d.ag a;
  
  /**
   * Source given to the constructor; nothing else in this class reads it.
   */
  final bu b;
  
  bv(bu source) {
    this.b = source;
    // site$0 links on first use and returns an object derived from source, and x_() on that object
    // yields the iterator; a linking failure is thrown from this constructor.
    a = site$0(source).x_();
  }

  @Override
  public Object a() {
    return a.a();
  }

  @Override
  public double y_() {
    return a.y_();
  }

  @Override
  public void c() {
    a.c();
  }

  @Override
  public boolean hasNext() {
    return a.hasNext();
  }

  @Override
  public double a(double val) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  // Call-site bootstrap: decodes the target class, member name and descriptor
  // from the call-site data, keyed by the name argument.
  private static Object Jp(final MethodHandles.Lookup caller, final String name, final MethodType type, final String info) {
    MethodHandle mh = null;
    try {
      int state0 = 0;
      int state1 = 0;
      int state2 = 0;
      int state3 = 0;
      int i, index, len;
      int[] keys = new int[4];
      char[] chars = name.toCharArray();
      // The first eight chars of name are packed in pairs into four int keys, with the lower-index
      // char in the low half; a name shorter than eight chars throws here, which ends as
      // BootstrapMethodError.
      keys[0] = (chars[1] << 16) | chars[0];
      keys[1] = (chars[3] << 16) | chars[2];
      keys[2] = (chars[5] << 16) | chars[4];
      keys[3] = (chars[7] << 16) | chars[6];
      chars = info.toCharArray();
      for (i = 0, len = chars.length; i < len;  i++) {
        // At the start of each block of eight chars, the four states advance through 48 mixing
        // rounds driven by keys, so the mask depends on both the name and the block position.
        if (i % 8 == 0) {
          for (index = 0; index <= 47; index++) {
            state1 += state0 + (((state0 << 6) ^ (state0 >> 8)) + (index + keys[index % 4]));
            state0 += state1 + (((state1 << 6) ^ (state1 >> 8)) + (index + keys[index % 4]));
            state3 += state2 + (((state2 << 6) ^ (state2 >> 8)) + (index + keys[index % 4]));
            state2 += state3 + (((state3 << 6) ^ (state3 >> 8)) + (index + keys[index % 4]));
          }
        }
        // Each char is XORed with 16 bits of one state, in the cycle state0 high, state1 low,
        // state2 high, state3 low, repeated twice per block.
        switch ((i % 8)) {
          case 0: chars[i] ^= (char) (state0 >> 16); break;
          case 1: chars[i] ^= (char) state1; break;
          case 2: chars[i] ^= (char) (state2 >> 16); break;
          case 3: chars[i] ^= (char) state3; break;
          case 4: chars[i] ^= (char) (state0 >> 16); break;
          case 5: chars[i] ^= (char) state1; break;
          case 6: chars[i] ^= (char) (state2 >> 16); break;
          case 7: chars[i] ^= (char) state3; break;
        }
      }

      // After unmasking, chars[1] is the class-name length and the class name starts at index 2;
      // the next char gives the member-name length, the member name follows, and the rest of the
      // array is the method descriptor.
      Class curClass = Class.forName(new String(chars, 2, chars[1]));
      // chars[0] picks the lookup kind: 184 resolves a static method, and any other value resolves
      // a virtual one.
      switch (chars[0]) {
        case 184: mh = caller.findStatic(curClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), 
                     bv.class.getClassLoader())); break;
        default: mh = caller.findVirtual(curClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), 
                     bv.class.getClassLoader()));
      }

      // Adapting the handle to type makes the site's target type equal the requested type, which
      // Linkage$.site verifies.
      mh = mh.asType(type);
    } catch (Exception ex) {
      // Any failure while decoding or looking up is reported as a BootstrapMethodError with no
      // cause attached.
      throw new BootstrapMethodError();        
    }

    return new ConstantCallSite(mh);
  }

  private static gnu.trove.f.Z site$0(Object obj) {
    // Cell 0 caches the linked call site, so only the first call goes through bootstrapping.
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(0, Linkage$.site(handle$0(),
                     MethodHandles.lookup(), "", type$1(), "" ), null);
      } catch (LinkageError e) {
        // A linking failure is cached as well, so later calls rethrow the same error rather than
        // retrying.
        linkage = Linkage$.keep(0, null, e);
      }
    }
    try {
      return (gnu.trove.f.Z) ((CallSite) linkage.get()).getTarget().invokeExact(obj);
    } catch (Throwable ex) {
      // pass rethrows the original throwable unchanged, even when it is checked.
      throw Linkage$.<RuntimeException>pass(ex);
    }
  }

  private static MethodHandle handle$0() {
    // Cell 1 caches the bootstrap handle used to create the call site.
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, 
                     MethodHandles.lookup().findStatic(bv.class, "", type$0()), null);
      } catch (ReflectiveOperationException e) {
        // Reflective lookup errors are turned into the matching LinkageError before being cached.
        linkage = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$0() {
    Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    return MethodType.methodType(Object.class, args);
  }

  private static MethodType type$1() {
    Class<?>[] args = new Class<?>[] {Object.class};
    return MethodType.methodType(gnu.trove.f.Z.class, args);
  }

  private static final class Linkage$ {

    /**
     * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);

    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // compareAndSet stores only the first entry for a cell; a thread that loses the race reads
      // back the winner's entry, so every caller sees one outcome.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached error is thrown again on every access.
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bsm, Object... stuff) {
      try {
        Object obj = bsm.invokeWithArguments(stuff);
        // The bootstrap result must be a CallSite whose target type equals the MethodType passed
        // in stuff[2]; Errors pass through unchanged and other throwables are wrapped in
        // BootstrapMethodError.
        if ( !(obj instanceof CallSite) ) throw new ClassCastException();
        if (!((CallSite) obj).getTarget().type().equals(stuff[2])) throw new WrongMethodTypeException();
        return obj;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bsm, Object... stuff) {
      try {
        if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class ) throw new BootstrapMethodError();
        return (MethodHandles.identity((Class<?>) stuff[2])).invoke(bsm.invokeWithArguments(stuff));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is; otherwise the exception kind selects the error,
      // with later checks overriding the IncompatibleClassChangeError default.
      if (e.getCause() instanceof LinkageError) return (LinkageError)  e.getCause();
         LinkageError le;
      le = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)   le = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)    le = new NoSuchFieldError(e.getMessage());
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      // The unchecked cast lets a checked exception escape undeclared; the return type only exists
      // so callers can write throw pass(ex).
      throw (T) e;
    }
  }
}

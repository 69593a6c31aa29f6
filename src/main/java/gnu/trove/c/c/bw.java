/*
 * Presents a read-only view of a map from K keys to float values. Size, lookups, array copies and
 * the callback-taking methods d_, a(I) and a(af) forward to the wrapped map b, while every mutator
 * throws UnsupportedOperationException. The key set and the f_2 value view are built through call
 * sites linked on first use, then cached in transient fields and reused. Iteration is handed to a
 * bx built around this view. The linking helpers create one shared bootstrap handle and one call
 * site per view kind, storing each result or error in a three-slot atomic array.
 */
package gnu.trove.c.c;

import gnu.trove.f_2;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An unmodifiable view of an ObjectFloatMap.
 *
 * The methods of this class access the underlying map's methods, except that
 * any operation that would result in a modification to
 * the map throws UnsupportedOperationException.
 */

public class bw<K> implements  
    gnu.trove.f.aa<K>, Serializable {
  

  private static final long a = -1034234728574286014L;

  /**
   * Backing map, never null because the constructor rejects null; every read delegates to it.
   */
  private final gnu.trove.f.aa<K> b;

  public bw(gnu.trove.f.aa<K> m) {
    // Rejecting null here means later delegating calls cannot fail because the map is missing.
    if (m==null)
      throw new NullPointerException();
    b = m;
  }

  @Override
  public int size() {return b.size();}

  @Override
  public boolean isEmpty() {return b.isEmpty();}

  @Override
  public boolean a(Object key) {return b.a(key);} 
  @Override
  public boolean a(float value) {return b.a(value);}


  // Getter
  @Override
  public float b(Object key) {return b.b(key);}


  // Modifications !
  @Override
  public float a(K key, float value) {
    // Like every other mutator in this class, this refuses the call, leaving the backing map
    // untouched through this view.
    throw new UnsupportedOperationException();
  }
  @Override
  public float g_(Object key) {
    throw new UnsupportedOperationException();
  }
  @Override
  public void a(gnu.trove.f.aa<? extends K> m) {
    throw new UnsupportedOperationException();
  }
  @Override
  public void a(Map<? extends K,? extends Float> m) {
    throw new UnsupportedOperationException();
  }
  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  // Views
  private transient Set<K> c = null;
  /**
   * d caches the f_2 value view as c does for keys; both are transient, so a deserialized copy
   * starts with null and rebuilds them on first access.
   */
  private transient f_2 d = null;

  @Override
  public Set<K> a() {
    // The key view is built from the backing key set on first call and reused afterwards; with no
    // synchronization, concurrent first calls may each build one, and the last write remains.
    if (c==null)
      c = site$0(b.a());
    return c;
  }

  @Override
  public Object[] b() {return b.b();}
  @Override
  public K[] a(K[] array) {return b.a(array);}


  @Override
  public f_2 c() {
    // The value view is built the same way from the backing value collection, through the call
    // site kept in cell 2.
    if (d == null)
      d = site$1(b.c());
    return d;
  }

  @Override
  public float[] A_() {return b.A_();}
  @Override
  public float[] a(float[] array) {return b.a(array);}

  /**
   * The identity check comes first; otherwise the result is what the backing map decides for o,
   * which keeps equals consistent with the delegated hashCode.
   */
  @Override
  public boolean equals(Object o) {return o == this || b.equals(o);}
  @Override
  public int hashCode() {return b.hashCode();}
  @Override
  public String toString() {return b.toString();}

  @Override
  public float z_(){ return b.z_();}

  @Override
  public boolean d_(gnu.trove.g.aj<? super K> gaj) { return b.d_(gaj); }
  @Override
  public boolean a(gnu.trove.g.I i) { return b.a(i); }
  @Override
  public boolean a(gnu.trove.g.af<? super K> gaj) { return b.a(gaj); }
  /**
   * The iterator wrapper receives this view rather than b.
   */
  @Override
  public gnu.trove.d.ah<K> B_() { return new bx(this); }

  /**
   * These mutators also refuse, including b(K, float), the three-argument a and the
   * callback-taking b(af), so no call on this view changes the map.
   */
  @Override
  public float b(K key, float value) { throw new UnsupportedOperationException(); }
  @Override
  public void a(gnu.trove.b.d_2 d_) { throw new UnsupportedOperationException(); }
  @Override
  public boolean b(gnu.trove.g.af<? super K> af) { throw new UnsupportedOperationException(); }

  @Override
  public boolean d(K key) { throw new UnsupportedOperationException(); }

  @Override
  public boolean c(K key, float f) { throw new UnsupportedOperationException(); }
  @Override
  public float a(K key, float f1, float f2) { throw new UnsupportedOperationException(); }

  /**
   * Static accessor that gives other classes in this package the backing map b.
   */
  static gnu.trove.f.aa access$100(bw view) {
    return view.b;
  }

  // Call-site bootstrap: decodes the target class, member name and descriptor
  // from the call-site data, keyed by the name argument.
  private static Object um(final MethodHandles.Lookup caller, final String name, final MethodType type, final String info) {
    MethodHandle mh = null;
    try {
      int state0 = 0;
      int state1 = 0;
      int state2 = 0;
      int state3 = 0;
      int i, index, len;
      int[] keys = new int[4];
      char[] chars = name.toCharArray();
      // Each key packs two consecutive chars of name, the higher-index one shifted into the upper
      // 16 bits; a name shorter than eight chars fails here and surfaces as BootstrapMethodError.
      keys[0] = (chars[1] << 16) | chars[0];
      keys[1] = (chars[3] << 16) | chars[2];
      keys[2] = (chars[5] << 16) | chars[4];
      keys[3] = (chars[7] << 16) | chars[6];
      chars = info.toCharArray();
      for (i = 0, len = chars.length; i < len;  i++) {
        // The states are remixed before chars 0, 8, 16 and so on, with 48 rounds each time, so the
        // mask changes from block to block.
        if (i % 8 == 0) {
          for (index = 0; index <= 47; index++) {
            state1 += state0 + (((state0 << 6) ^ (state0 >> 8)) + (index + keys[index % 4]));
            state0 += state1 + (((state1 << 6) ^ (state1 >> 8)) + (index + keys[index % 4]));
            state3 += state2 + (((state2 << 6) ^ (state2 >> 8)) + (index + keys[index % 4]));
            state2 += state3 + (((state3 << 6) ^ (state3 >> 8)) + (index + keys[index % 4]));
          }
        }
        // Positions 0 to 3 and 4 to 7 use the same state slices, but state1 and state3 contribute
        // their low 16 bits while state0 and state2 contribute their high 16 bits.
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

      // Layout after unmasking: kind at index 0, class-name length at index 1, then the class
      // name, the member-name length, the member name, and the descriptor in the remaining chars.
      Class curClass = Class.forName(new String(chars, 2, chars[1]));
      switch (chars[0]) {
        // The value 184 selects findStatic; everything else goes to findVirtual on the decoded
        // class.
        case 184: mh = caller.findStatic(curClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), 
                     bw.class.getClassLoader())); break;
        default: mh = caller.findVirtual(curClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), 
                     bw.class.getClassLoader()));
      }

      // asType makes the target match the requested call type, which is what Linkage$.site
      // compares against.
      mh = mh.asType(type);
    } catch (Exception ex) {
      // The original exception is dropped, so the error carries no cause.
      throw new BootstrapMethodError();        
    }

    return new ConstantCallSite(mh);
  }

  private static Set site$0(Object obj) {
    // Cell 0 holds the key-set call site; once stored, success or error, it is never replaced.
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(0, Linkage$.site(handle$0(),
                     MethodHandles.lookup(), "", type$1(), "" ), null);
      } catch (LinkageError e) {
        linkage = Linkage$.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the target type (Object)Set built by type$1, which site() has already
      // verified.
      return (Set) ((CallSite) linkage.get()).getTarget().invokeExact(obj);
    } catch (Throwable ex) {
      throw Linkage$.<RuntimeException>pass(ex);
    }
  }

  private static MethodHandle handle$0() {
    // Cell 1 holds the bootstrap handle, shared by site$0 and site$1, so it is looked up at most
    // once per successful store.
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, 
                     MethodHandles.lookup().findStatic(bw.class, "", type$0()), null);
      } catch (ReflectiveOperationException e) {
        // failure maps the reflective exception to a LinkageError, so get() can rethrow it as an
        // unchecked error.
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
    return MethodType.methodType(Set.class, args);
  }

  private static f_2 site$1(Object obj) {
    // Cell 2 is separate from cell 0, so the value view can fail to link while the key view works,
    // or the reverse.
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(2, Linkage$.site(handle$0(),
                     MethodHandles.lookup(), "", type$2(), "" ), null);
      } catch (LinkageError e) {
        linkage = Linkage$.keep(2, null, e);
      }
    }
    try {
      // The target type must be (Object)f_2, as produced by type$2.
      return (f_2) ((CallSite) linkage.get()).getTarget().invokeExact(obj);
    } catch (Throwable ex) {
      throw Linkage$.<RuntimeException>pass(ex);
    }
  }

  private static MethodType type$2() {
    Class<?>[] args = new Class<?>[] {Object.class};
    return MethodType.methodType(f_2.class, args);
  }

  private static final class Linkage$ {

    /**
     * Three slots: 0 for the key-set site, 1 for the bootstrap handle, 2 for the value-view site.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // Only the first store into an empty cell succeeds; reading back returns whichever entry
      // won, even one stored by another thread.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is rethrown on each call, so a failed link never retries.
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bsm, Object... stuff) {
      try {
        Object obj = bsm.invokeWithArguments(stuff);
        // A result that is not a CallSite, or whose target type differs from stuff[2], is
        // rejected; non-Error throwables become BootstrapMethodError with the original as cause.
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
      // Error choice: a LinkageError cause is reused directly; otherwise IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException map to their matching errors, and any other
      // kind gives IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) return (LinkageError)  e.getCause();
         LinkageError le;
      le = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)   le = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)    le = new NoSuchFieldError(e.getMessage());
      // The new error's cause is the exception's own cause when it has one, otherwise the
      // exception itself.
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      // Casting to the type variable T compiles without a checked-exception declaration, so the
      // original throwable propagates unchanged.
      throw (T) e;
    }
  }
}

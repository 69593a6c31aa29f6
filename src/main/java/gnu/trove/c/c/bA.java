/*
 * A read-only view over a map of object keys to long values. Every query, array copy, iteration by
 * procedure, equals, hashCode and toString call is passed to the wrapped map, while every method
 * that would change it throws UnsupportedOperationException. The key-set and value-collection
 * views are built on first request by invoking method-handle call sites that are linked at run
 * time and then kept. Those call sites are resolved by the private bootstrap method, which
 * rebuilds a class name, method name and descriptor from a coded string. Iteration goes through
 * bB, which blocks writes in the same way.
 */
package gnu.trove.c.c;

import gnu.trove.TLongCollection;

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

public class bA<K> implements gnu.trove.f.ac<K>, Serializable {
  private static final long SERIAL_VERSION = -1034234728574286014L;
  /**
   * The wrapped map that answers every query; the constructor rejects null, so it is never null
   * here.
   */
  private final gnu.trove.f.ac<K> map;
  
  public bA(gnu.trove.f.ac<K> map) {
    // Failing at construction gives an error at the point of wrapping rather than on the first
    // delegated call.
    if (map == null)
      throw new NullPointerException();
    this.map = map;
  }

  public int size() {
    return this.map.size();
  }

  public boolean isEmpty() {
    return this.map.isEmpty();
  }

  public boolean a(Object key) {
    return this.map.a(key);
  }

  public boolean a(long value) {
    return this.map.a(value);
  }

  public long b(Object key) {
    return this.map.b(key);
  }

  /**
   * This and each other mutator below throws at once, so the wrapped map cannot be changed through
   * this object.
   */
  public long a(K key, long value) {
    throw new UnsupportedOperationException();
  }

  public long i_(Object key) {
    throw new UnsupportedOperationException();
  }

  public void a(gnu.trove.f.ac<? extends K> other) {
    throw new UnsupportedOperationException();
  }

  public void a(Map<? extends K, ? extends Long> other) {
    throw new UnsupportedOperationException();
  }

  public void clear() {
    throw new UnsupportedOperationException();
  }

  /**
   * The cached key-set view, filled on the first call to a() and not serialized; the
   * check-then-set is not locked, so two threads may each build a view, though both use the same
   * linked call site.
   */
  private transient Set<K> keySet = null;

  public Set<K> a() {
    if (this.keySet == null)
      this.keySet = keySetCallSite(this.map.a());
    return this.keySet;
  }

  public Object[] b() {
    return this.map.b();
  }

  public K[] a(K[] array) {
    return this.map.a(array);
  }

  private transient TLongCollection valueCollection = null;

  /**
   * Like a(), this lazily builds and keeps the value view, here through the call site in cell 2 of
   * valuesViewCallSite.
   */
  public TLongCollection c() {
    if (this.valueCollection == null)
      this.valueCollection = valuesViewCallSite(this.map.c());
    return this.valueCollection;
  }

  public long[] I_() {
    return this.map.I_();
  }

  public long[] a(long[] array) {
    return this.map.a(array);
  }

  public boolean equals(Object other) {
    // The identity test answers true for the wrapper itself; any other object is compared by the
    // wrapped map's own equals.
    return ((other == this) || (this.map.equals(other)));
  }

  public int hashCode() {
    return this.map.hashCode();
  }

  public String toString() {
    return this.map.toString();
  }

  public long H_() {
    return this.map.H_();
  }

  public boolean f_(gnu.trove.g.aj<? super K> procedure) {
    return this.map.f_(procedure);
  }

  public boolean a(gnu.trove.g.aa procedure) {
    return this.map.a(procedure);
  }

  public boolean a(gnu.trove.g.ah<? super K> procedure) {
    return this.map.a(procedure);
  }

  public gnu.trove.d.aj<K> J_() {
    // Each call returns a new bB, which wraps an iterator of the underlying map and rejects
    // writes.
    return new bB(this);
  }

  public long b(K key, long value) {
    throw new UnsupportedOperationException();
  }

  public void a(gnu.trove.b.f function) {
    throw new UnsupportedOperationException();
  }

  public boolean b(gnu.trove.g.ah<? super K> procedure) {
    throw new UnsupportedOperationException();
  }

  public boolean d(K key) {
    throw new UnsupportedOperationException();
  }

  public boolean c(K key, long value) {
    throw new UnsupportedOperationException();
  }

  public long a(K key, long value, long otherValue) {
    throw new UnsupportedOperationException();
  }

  /**
   * A static accessor that hands the private wrapped map to code outside this class.
   */
  static gnu.trove.f.ac access$100(bA wrapper) {
    return wrapper.map;
  }

  /**
   * Builds a constant call site from a coded string: the first eight characters of name form a
   * four-int key, that key drives a mixing state that masks data one character at a time, and the
   * unmasked characters describe the target. Any exception, including a name shorter than eight
   * characters or malformed data, ends in a BootstrapMethodError with no cause.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
    char[] chars;
    int len;
    int xorIdx;
    int keyIdx;
    int rounds;
    int a;
    int b;
    int c;
    int d;
    int key[] = new int[4];
    char cdata[];
    char oc;
    char nc;

    try {
      a = 0;
      b = 0;
      c = 0;
      d = 0;
      // The key comes from the call site name; the data holds the encoded target.
      chars = name.toCharArray();
      // Two characters are packed into each key int, the odd-indexed one in the high 16 bits, so
      // characters 0 to 7 fill key[0] to key[3].
      key[0] = chars[1] << 16 | chars[0];
      key[1] = chars[3] << 16 | chars[2];
      key[2] = chars[5] << 16 | chars[4];
      key[3] = chars[7] << 16 | chars[6];
      cdata = data.toCharArray();
      len = cdata.length;
      // Every eighth character the four state ints go through 48 more mixing rounds, cycling
      // through key[0..3]; the state is never reset, so each block of eight gets fresh mask
      // values.
      for (int i = 0; i < len; i++) {
        if (i % 8 == 0) {
          for (rounds = 0; rounds <= 47; rounds++) {
            xorIdx = rounds % 4;
            b += a + ((a <<  6) ^ (a >> 8)) + (rounds + key[xorIdx]);
            a += b + ((b <<  6) ^ (b >> 8)) + (rounds + key[xorIdx]);
            d += c + ((c <<  6) ^ (c >> 8)) + (rounds + key[xorIdx]);
            c += d + ((d <<  6) ^ (d >> 8)) + (rounds + key[xorIdx]);
          }
        }
        keyIdx = i % 8;
        // Positions 0 and 4 are masked with the high half of a, 1 and 5 with the low 16 bits of b,
        // 2 and 6 with the high half of c, 3 and 7 with the low 16 bits of d; the char cast keeps
        // only 16 bits.
        switch (keyIdx) {
          case 0: case 4:
            cdata[i] = (char)(cdata[i] ^ (a >> 16));
            break;
          case 1: case 5:
            oc = cdata[i];
            nc = (char)(oc ^ b);
            cdata[i] = nc;
            break;
          case 2: case 6:
            oc = cdata[i];
            nc = (char)(oc ^ (c >> 16));
            cdata[i] = nc;
            break;
          case 3: case 7:
            cdata[i] = (char)(cdata[i] ^ d);
            break;
        }
      }
      // The unmasked data is read as: char 0 selects the lookup kind, char 1 is the class-name
      // length n, chars 2 to n+1 the class name, char n+2 the method-name length m, chars n+3 to
      // n+m+2 the method name, and the rest the descriptor; with n=5 and m=3 the name is chars 8
      // to 10 and the descriptor starts at 11.
      Class callerCls = Class.forName(new String(cdata, 2, cdata[1]));
      MethodHandle target;
      // Selector 184 chooses a static lookup; any other value falls to a virtual lookup, whose
      // handle takes the receiver as its first argument.
      switch (cdata[0]) {
        case 184: // INVOKESTATIC
          target = lookup.findStatic(callerCls, new String(cdata, cdata[1] + 3, cdata[cdata[1] + 2]), MethodType.fromMethodDescriptorString(new String(cdata, cdata[1] + cdata[cdata[1] + 2] + 3, cdata.length - (cdata[1] + cdata[cdata[1] + 2] + 3)), bA.class.getClassLoader()));
          break;
        default: // INVOKEVIRTUAL
          target = lookup.findVirtual(callerCls, new String(cdata, cdata[1] + 3, cdata[cdata[1] + 2]), MethodType.fromMethodDescriptorString(new String(cdata, cdata[1] + cdata[cdata[1] + 2] + 3, cdata.length - (cdata[1] + cdata[cdata[1] + 2] + 3)), bA.class.getClassLoader()));
      }
      // asType adapts the handle to the type the call site was requested with; a constant call
      // site never changes target after this.
      return new ConstantCallSite(target.asType(type));
    } catch (Exception ignoredException) {
    }
    // Reached only when the try block threw, since a successful path returns inside it.
    throw new BootstrapMethodError();
  }

  /**
   * Links the call site of type (Object)Set once, keeps it or its linkage error in cell 0, then
   * invokes it on the given keys and returns the result.
   */
  private static Set keySetCallSite(Object keys) {

    class BootstrapLinkage {
      /**
       * Each local BootstrapLinkage class is distinct, so this table belongs to this method alone;
       * only index 0 is used here.
       */
      static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(3);

      final Object target;
      final LinkageError error;

      BootstrapLinkage(Object target, LinkageError error) {
        this.target = target;
        this.error = error;
      }

      static BootstrapLinkage keep(int idx, Object target, LinkageError error) {
        // compareAndSet lets only the first stored linkage win; a racing thread drops its own and
        // returns the one already there.
        cells.compareAndSet(idx, null, new BootstrapLinkage(target, error));
        return cells.get(idx);
      }

      Object get() {
        // A stored error is rethrown on every later call, so a failed link fails the same way each
        // time and is never retried.
        if (error != null)
          throw error;
        else
          return target;
      }

      /**
       * Invokes the bootstrap handle, then insists the result is a CallSite whose target type
       * equals args[2], the type that was requested; Errors pass through unchanged and any other
       * throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
        Object ret;
        try {
          ret = bootstrap.invokeWithArguments(args);
          if (!(ret instanceof CallSite))
            throw new ClassCastException();
          CallSite site = (CallSite)ret;
          if (!site.getTarget().type().equals(args[2]))
            throw new WrongMethodTypeException();
        } catch (Error  err) { throw err;
        } catch (Throwable e) { throw new BootstrapMethodError(e);
        }
        return ret;
      }

      /**
       * Accepts only a bootstrap whose first of at least two parameters is a Lookup, and passes
       * its result through an identity handle of the class in args[2], which casts it to that
       * class.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          if (! (
              (bootstrap.type().parameterCount() >= 2
                  && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)))
            throw new BootstrapMethodError();
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error  err) { throw err;
        } catch (Throwable e) { throw new BootstrapMethodError(e);
        }
      }

      /**
       * Turns a reflective failure into a linkage error: a LinkageError cause is reused as is,
       * otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their matching errors and
       * anything else to IncompatibleClassChangeError, with the cause, or the exception itself,
       * attached.
       */
      static LinkageError failure(ReflectiveOperationException rex) {
        LinkageError error;
        if ((rex.getCause() instanceof LinkageError))
          error = (LinkageError)rex.getCause();
        else {
          error = new IncompatibleClassChangeError(rex.getMessage());
          if ((rex instanceof IllegalAccessException))
            error = new IllegalAccessError(rex.getMessage());
          if ((rex instanceof NoSuchMethodException))
            error = new NoSuchMethodError(rex.getMessage());
          if ((rex instanceof NoSuchFieldException))
            error = new NoSuchFieldError(rex.getMessage());
          error.initCause(rex.getCause() == null ? rex : rex.getCause());
        }
        return error;
      }

      /**
       * The unchecked cast lets any throwable, checked or not, leave a method that declares none;
       * the RuntimeException return type only lets callers write throw before the call.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T)t;
      }
    }

    // Get the existing BootstrapLinkage from cells,
    // or try to make one by invoking the BSM.
    BootstrapLinkage linkage = BootstrapLinkage.cells.get(0);
    if (linkage == null)
      try {
        // The four arguments match bootstrapType: a lookup on this class, a name, the requested
        // (Object)Set type and a data string.
        linkage = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySetType(), ""), null);
      } catch (LinkageError ex) {
        linkage = BootstrapLinkage.keep(0, null, ex);
      }
    try {
      // invokeExact needs the exact (Object)Set shape, which site() has already checked against
      // keySetType().
      return (Set) ((CallSite) linkage.get()).getTarget().invokeExact(keys);
    } catch (Throwable t) {
      throw BootstrapLinkage.pass(t);
    }

  }

  /**
   * Looks up a static method of this class with the four-argument bootstrap shape and keeps the
   * handle, or the error, in cell 1 of its own table, so the reflective lookup runs at most once
   * per stored result.
   */
  private static MethodHandle bootstrapHandle() {

    class BootstrapLinkage {
      static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(3);

      final Object target;
      final LinkageError error;

      BootstrapLinkage(Object target, LinkageError error) {
        this.target = target;
        this.error = error;
      }

      static BootstrapLinkage keep(int idx, Object target, LinkageError error) {
        cells.compareAndSet(idx, null, new BootstrapLinkage(target, error));
        return cells.get(idx);
      }

      Object get() {
        if (error != null)
          throw error;
        else
          return target;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
        Object ret;
        try {
          ret = bootstrap.invokeWithArguments(args);
          if (!(ret instanceof CallSite))
            throw new ClassCastException();
          CallSite site = (CallSite)ret;
          if (!site.getTarget().type().equals(args[2]))
            throw new WrongMethodTypeException();
        } catch (Error  err) { throw err;
        } catch (Throwable e) { throw new BootstrapMethodError(e);
        }
        return ret;
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          if (! (
              (bootstrap.type().parameterCount() >= 2
                  && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)))
            throw new BootstrapMethodError();
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error  err) { throw err;
        } catch (Throwable e) { throw new BootstrapMethodError(e);
        }
      }

      static LinkageError failure(ReflectiveOperationException rex) {
        LinkageError error;
        if ((rex.getCause() instanceof LinkageError))
          error = (LinkageError)rex.getCause();
        else {
          error = new IncompatibleClassChangeError(rex.getMessage());
          if ((rex instanceof IllegalAccessException))
            error = new IllegalAccessError(rex.getMessage());
          if ((rex instanceof NoSuchMethodException))
            error = new NoSuchMethodError(rex.getMessage());
          if ((rex instanceof NoSuchFieldException))
            error = new NoSuchFieldError(rex.getMessage());
          error.initCause(rex.getCause() == null ? rex : rex.getCause());
        }
        return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T)t;
      }
    }

    // Get the existing BootstrapLinkage from cells,
    // or try to make one by looking up the BSM.
    BootstrapLinkage linkage = BootstrapLinkage.cells.get(1);
    if (linkage == null)
      try {
        linkage = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(bA.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException rex) {
        // Reflective failures are turned into linkage errors first, so get() can rethrow them
        // without a checked exception.
        linkage = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(rex));
      } catch (LinkageError ex) {
        linkage = BootstrapLinkage.keep(1, null, ex);
      }
    return ((MethodHandle) linkage.get());

  }

  /**
   * The (Lookup, String, MethodType, String) returning Object shape that the private bootstrap
   * method above has.
   */
  private static MethodType bootstrapType() {
    Class<?>[] bootstrapType = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    MethodType type = MethodType.methodType(Object.class, bootstrapType);
    return type;
  }
  /**
   * The call-site type used for the key-set view: one Object argument, a Set result.
   */
  private static MethodType keySetType() {
    Class<?>[] bootstrapType = new Class<?>[]{Object.class};
    MethodType type = MethodType.methodType(Set.class, bootstrapType);
    return type;
  }

  /**
   * Same linking and caching as keySetCallSite, but in cell 2 and with the (Object)TLongCollection
   * type, applied to the wrapped map's value collection.
   */
  private static TLongCollection valuesViewCallSite(Object values) {

    class BootstrapLinkage {
      static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(3);

      final Object target;
      final LinkageError error;

      BootstrapLinkage(Object target, LinkageError error) {
        this.target = target;
        this.error = error;
      }

      static BootstrapLinkage keep(int idx, Object target, LinkageError error) {
        cells.compareAndSet(idx, null, new BootstrapLinkage(target, error));
        return cells.get(idx);
      }

      Object get() {
        if (error != null)
          throw error;
        else
          return target;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
        Object ret;
        try {
          ret = bootstrap.invokeWithArguments(args);
          if (!(ret instanceof CallSite))
            throw new ClassCastException();
          CallSite site = (CallSite)ret;
          if (!site.getTarget().type().equals(args[2]))
            throw new WrongMethodTypeException();
        } catch (Error  err) { throw err;
        } catch (Throwable e) { throw new BootstrapMethodError(e);
        }
        return ret;
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          if (! (
              (bootstrap.type().parameterCount() >= 2
                  && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)))
            throw new BootstrapMethodError();
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error  err) { throw err;
        } catch (Throwable e) { throw new BootstrapMethodError(e);
        }
      }

      static LinkageError failure(ReflectiveOperationException rex) {
        LinkageError error;
        if ((rex.getCause() instanceof LinkageError))
          error = (LinkageError)rex.getCause();
        else {
          error = new IncompatibleClassChangeError(rex.getMessage());
          if ((rex instanceof IllegalAccessException))
            error = new IllegalAccessError(rex.getMessage());
          if ((rex instanceof NoSuchMethodException))
            error = new NoSuchMethodError(rex.getMessage());
          if ((rex instanceof NoSuchFieldException))
            error = new NoSuchFieldError(rex.getMessage());
          error.initCause(rex.getCause() == null ? rex : rex.getCause());
        }
        return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T)t;
      }
    }

    // Get the existing BootstrapLinkage from cells,
    // or try to make one by invoking the BSM.
    BootstrapLinkage linkage = BootstrapLinkage.cells.get(2);
    if (linkage == null)
      try {
        linkage = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", valuesViewType(), ""), null);
      } catch (LinkageError ex) {
        linkage = BootstrapLinkage.keep(2, null, ex);
      }
    try {
      return (TLongCollection) ((CallSite) linkage.get()).getTarget().invokeExact(values);
    } catch (Throwable t) {
      throw BootstrapLinkage.pass(t);
    }
  }

  /**
   * The call-site type used for the value view: one Object argument, a TLongCollection result.
   */
  private static MethodType valuesViewType() {
    Class<?>[] bootstrapType = new Class<?>[]{Object.class};
    MethodType type = MethodType.methodType(TLongCollection.class, bootstrapType);
    return type;
  }
}

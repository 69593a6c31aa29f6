/*
 * An iterator that lets callers read the entries of a bA view without changing the map behind it.
 * The constructor passes its owner through a run-time linked call site of type (Object) to map,
 * asks the map that comes back for its iterator, and from then on every read and advance goes
 * straight to that iterator. The value setter and remove throw UnsupportedOperationException. The
 * call site is resolved by a private bootstrap method that works like the one in bA and is linked
 * once per class, then reused.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bB implements gnu.trove.d.aj {
  /**
   * The underlying map's iterator; every read below answers from its current position.
   */
  gnu.trove.d.aj iterator;
  /**
   * The view this iterator was created for; it is used only in the constructor to reach the map.
   */
  final bA owner;

  bB(bA owner) {
    this.owner = owner;
    // ownerSite yields a map from the owner, and J_() on that map gives the iterator, so one
    // underlying iterator is made per bB.
    this.iterator = ownerSite(this.owner).J_();
  }

  public Object a() {
    return iterator.a();
  }

  public long K_() {
    return iterator.K_();
  }

  public void c() {
    iterator.c();
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  /**
   * Writing a value through the iterator is blocked, which keeps the read-only promise of bA.
   */
  public long a(long value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Removal is blocked too, so iterating can never shrink the map.
   */
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * Rebuilds a constant call site from coded data the same way as bA's bootstrap: an
   * eight-character name gives the key, the data is unmasked with a mixing state, and the result
   * names a class, a method and a descriptor resolved with this class's loader. Any exception ends
   * in a BootstrapMethodError with no cause.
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
      // The odd-indexed character goes into the high 16 bits, so name characters 0 to 7 fill the
      // four key ints; a shorter name throws here and leads to the BootstrapMethodError.
      key[0] = chars[1] << 16 | chars[0];
      key[1] = chars[3] << 16 | chars[2];
      key[2] = chars[5] << 16 | chars[4];
      key[3] = chars[7] << 16 | chars[6];
      cdata = data.toCharArray();
      len = cdata.length;
      // The state ints get 48 more rounds at each multiple of eight and carry over between blocks,
      // so no two blocks share a mask.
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
        // Each of the four state ints masks two positions of the block of eight, using the high
        // half of a and c and the low 16 bits of b and d.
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
      // char 1 holds the class-name length, and the name starts at char 2; the method-name length
      // sits just after the class name.
      Class callerCls = Class.forName(new String(cdata, 2, cdata[1]));
      MethodHandle target;
      // Only selector 184 gets a static lookup; every other value is looked up as a virtual
      // method.
      switch (cdata[0]) {
        case 184: // INVOKESTATIC
          target = lookup.findStatic(callerCls, new String(cdata, cdata[1] + 3, cdata[cdata[1] + 2]), MethodType.fromMethodDescriptorString(new String(cdata, cdata[1] + cdata[cdata[1] + 2] + 3, cdata.length - (cdata[1] + cdata[cdata[1] + 2] + 3)), bB.class.getClassLoader()));
          break;
        default: // INVOKEVIRTUAL
          target = lookup.findVirtual(callerCls, new String(cdata, cdata[1] + 3, cdata[cdata[1] + 2]), MethodType.fromMethodDescriptorString(new String(cdata, cdata[1] + cdata[cdata[1] + 2] + 3, cdata.length - (cdata[1] + cdata[cdata[1] + 2] + 3)), bB.class.getClassLoader()));
      }
      // Adapts the found handle to the requested type and fixes it in a constant call site.
      return new ConstantCallSite(target.asType(type));
    } catch (Exception ignoredException) {
    }
    throw new BootstrapMethodError();
  }

  /**
   * Links the (Object) to map call site once, keeping it or its error in cell 0 of this method's
   * own table, then applies it to the owner.
   */
  private static gnu.trove.f.ac ownerSite(Object owner) {

    class BootstrapLinkage {
      /**
       * Two cells suffice in this class: 0 for the owner call site and 1, in bootstrapHandle's
       * table, for the bootstrap handle.
       */
      static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(2);

      final Object target;
      final LinkageError error;

      BootstrapLinkage(Object target, LinkageError error) {
        this.target = target;
        this.error = error;
      }

      static BootstrapLinkage keep(int idx, Object target, LinkageError error) {
        // Only the first linkage stored in a cell survives; later callers get that stored one
        // back.
        cells.compareAndSet(idx, null, new BootstrapLinkage(target, error));
        return cells.get(idx);
      }

      Object get() {
        // A cached linkage error is rethrown on every call, so a failed link is never retried.
        if (error != null)
          throw error;
        else
          return target;
      }

      /**
       * Checks that the bootstrap returned a CallSite with exactly the requested type; Errors
       * propagate as they are and other throwables are wrapped.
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
       * Needs a bootstrap whose first of at least two parameters is a Lookup, and casts its result
       * to the class given in args[2].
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
       * Reuses a LinkageError cause, otherwise picks the linkage error matching the reflective
       * exception and attaches the original cause.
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
       * Rethrows any throwable without declaring it; the return type only lets callers put throw
       * in front.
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
        // The four arguments follow bootstrapType, with ownerType() as the requested call-site
        // type.
        linkage = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", ownerType(), ""), null);
      } catch (LinkageError ex) {
        linkage = BootstrapLinkage.keep(0, null, ex);
      }
    try {
      // invokeExact works because site() already confirmed the target has the (Object) to map
      // type.
      return (gnu.trove.f.ac) ((CallSite) linkage.get()).getTarget().invokeExact(owner);
    } catch (Throwable t) {
      throw BootstrapLinkage.pass(t);
    }
  }

  /**
   * Resolves this class's static bootstrap handle once and keeps it, or the failure, in cell 1.
   */
  private static MethodHandle bootstrapHandle() {

    class BootstrapLinkage {
      static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(2);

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
        linkage = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(bB.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException rex) {
        // Reflective exceptions become linkage errors so they can be cached and rethrown
        // unchecked.
        linkage = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(rex));
      } catch (LinkageError ex) {
        linkage = BootstrapLinkage.keep(1, null, ex);
      }
    return ((MethodHandle) linkage.get());

  }

  /**
   * The four-argument shape that the private bootstrap method of this class has.
   */
  private static MethodType bootstrapType() {
    Class<?>[] bootstrapType = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    MethodType type = MethodType.methodType(Object.class, bootstrapType);
    return type;
  }

  /**
   * The call-site type for reaching the owner's map: one Object argument, a map result.
   */
  private static MethodType ownerType() {
    Class<?>[] bootstrapType = new Class<?>[]{Object.class};
    MethodType type = MethodType.methodType(gnu.trove.f.ac.class, bootstrapType);
    return type;
  }
}

/*
 * Provides a cursor over the parallel arrays of an s map: it reads a byte from map.b and a double
 * from map.v at index c, overwrites the double in place, and removes the entry behind a count
 * check. The removal steps go through four static helpers. Each helper links a dynamic call site
 * the first time it runs, caches the site or its linkage error in one of five shared atomic cells,
 * and then invokes the site's target. Call sites are built by a bootstrap method. It decodes a
 * class name, a method name and a descriptor from a string, keyed by the call name, and returns a
 * constant call site bound to that method.
 */
package gnu.trove.f.b;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

class u extends gnu.trove.c.a.J implements gnu.trove.d.d_2 {
  /**
   * The map whose b and v arrays every accessor indexes with the inherited position c.
   */
  final s map;

  /**
   * The same type is used for both arguments: hash goes to the superclass constructor, while map
   * is kept here for array access.
   */
  u(final s map, s hash) {
    super(hash);
    this.map = map;
  }

  @Override
  public void c() {
    b();
  }

  @Override
  public byte a() {
    return map.b[c];
  }

  @Override
  public double ac_() {
    return map.v[c];
  }

  @Override
  public double a(double val) {
    // The old value is read before the store, so the caller gets the value that was replaced.
    double old = ac_();
    map.v[c] = val;
    return old;
  }

  @Override
  public void remove() {
    // The stored count b must equal what readCount reports for a at this moment; any difference
    // aborts before anything changes.
    if (b != readCount(a)) throw new java.util.ConcurrentModificationException();
    try {
      lock(a);
      removeAt(map, c);
    } finally {
      // This runs in finally, so the flag is cleared even when removeAt throws.
      setFlag(a, false);
    }
    // b is lowered only after the removal returns normally, so an exception from removeAt leaves
    // the stored count unchanged.
    b--;
  }

  private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String bsmInfo) {
    Object r = null;
    int i = 0;
    Exception src = null;
    // i becomes 2 at the start of the first pass, so a caught exception's continue leaves the loop
    // and reaches the BootstrapMethodError below instead of retrying.
    while (i == 0) {
      try {
        i = 2;
        int l = 0, w = 0, n = 0, c = 0;
        // key taken from the first eight characters of the name
        int[] key = new int[4];
        char[] array = name.toCharArray();
        // Each key word packs two characters, the odd one in the high 16 bits. A name shorter than
        // eight characters throws here, and that ends as BootstrapMethodError.
        key[0] = (array[1] << 16) | array[0];
        key[1] = (array[3] << 16) | array[2];
        key[2] = (array[5] << 16) | array[4];
        key[3] = (array[7] << 16) | array[6];
        array = bsmInfo.toCharArray();
        for (int j = 0, m = array.length; j < m; j++) {
          // refresh the key stream every eight characters
          if ((j % 8) == 0) {
            // 48 mixing rounds over l, w, c and n, cycling through the four key words. The state
            // is never reset, so each eight-character block depends on all earlier ones.
            for (int s = 0; s <= 47; s++) {
              w += l + ((l << 6) ^ (l >> 8)) + (key[s % 4] + s);
              l += w + ((w << 6) ^ (w >> 8)) + (key[s % 4] + s);
              c += n + ((n << 6) ^ (n >> 8)) + (key[s % 4] + s);
              n += c + ((c << 6) ^ (c >> 8)) + (key[s % 4] + s);
            }
          }
          switch (j % 8) {
            case 0:
            case 4:
            {
              // Storing into a char keeps only the low 16 bits, so positions 0 and 4 take the high
              // half of l, and 1 and 5 the low half of w; n and c follow the same pattern below.
              array[j] ^= (l >> 16);
              break;
            }
            case 1:
            case 5:
            {
              array[j] ^= w;
              break;
            }
            case 2:
            case 6:
            {
              array[j] ^= (n >> 16);
              break;
            }
            case 3:
            case 7:
            {
              array[j] ^= c;
              break;
            }
          }
        }
        // decoded layout: kind, class name length, class name, method name length, method name, descriptor
        Class<?> clazz = Class.forName(new String(array, 2, array[1]));
        switch (array[0]) {
          // 0xb8 marks a static target
          case '\u00b8':
          r = lookup.findStatic(clazz, new String(array, array[1] + 3, array[array[1] + 2]),
            MethodType.fromMethodDescriptorString(new String(array, array[1] + array[array[1] + 2] + 3, array.length - (array[1] + array[array[1] + 2] + 3)), u.class.getClassLoader()));
          break;
            // Any kind other than the static marker is resolved as a virtual method on the decoded
            // class.
            default:
          r = lookup.findVirtual(clazz, new String(array, array[1] + 3, array[array[1] + 2]),
            MethodType.fromMethodDescriptorString(new String(array, array[1] + array[array[1] + 2] + 3, array.length - (array[1] + array[array[1] + 2] + 3)), u.class.getClassLoader()));
          break;
        }
        // asType adapts the found handle to the call site's exact type; a mismatch throws here and
        // becomes BootstrapMethodError.
        r = ((java.lang.invoke.MethodHandle) r).asType(type);
      } catch (Exception e) {
        src = e;
        continue;
      }
      return new java.lang.invoke.ConstantCallSite((java.lang.invoke.MethodHandle) r);
    }
    throw new BootstrapMethodError();
  }

  private static int readCount(Object test) {
     // Cell 0 caches this site. While it is empty, the site is linked and stored; whichever thread
     // stores first wins, and every caller uses that stored entry.
     final CallSiteLinkage linkage1 = CallSiteLinkage.cells.get(0);
     if (linkage1 == null) {
       CallSiteLinkage linkage2 = null;
       try {
         Object site1 = CallSiteLinkage.linkSite(bootstrapHandle(),
          MethodHandles.lookup(), "", readCountType(),
          "");
         linkage2 = CallSiteLinkage.keep(0, site1, null);
       } catch (LinkageError error1) {
         // A linkage failure is cached like a success, so later calls rethrow the same error from
         // get() instead of linking again.
         linkage2 = CallSiteLinkage.keep(0, null, error1);
       }
       // try invoke linkage2
       try {
         Object receiver = ((java.lang.invoke.CallSite) linkage2
          .get()).getTarget();
         // invokeExact needs the target type to be exactly (Object)int, which linkSite has already
         // checked against readCountType.
         return (int) ((java.lang.invoke.MethodHandle) receiver).invokeExact(
          test);
       } catch (Throwable error1) {
         // pass rethrows any Throwable unchanged, including checked ones; the cast only lets the
         // statement be written as a throw.
         throw (RuntimeException) CallSiteLinkage.pass(error1);
       }
     }
    // try invoke linkage1
    try {
      Object receiver = ((java.lang.invoke.CallSite) linkage1
        .get()).getTarget();
      return (int) ((java.lang.invoke.MethodHandle) receiver).invokeExact(test);
    } catch (java.lang.Throwable error2) {
      throw (RuntimeException) CallSiteLinkage.pass(error2);
    } 
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Cell 1 caches the bootstrap handle that all four call-site helpers share.
    final CallSiteLinkage linkage1 = CallSiteLinkage.cells
      .get(1);
    if (linkage1 == null) { 
      CallSiteLinkage linkage2 = null;
      try {
        linkage2 = CallSiteLinkage.keep(1, MethodHandles.lookup()
          .findStatic(u.class,
           "", bootstrapType()), null);
      } catch (ReflectiveOperationException cause1) {
        // Reflective lookup failures are turned into a LinkageError so they can be cached in a
        // cell.
        linkage2 = CallSiteLinkage.keep(1, null, (CallSiteLinkage.failure(cause1)));
      } catch (LinkageError error1) {
        linkage2 = CallSiteLinkage.keep(1, null, error1);
      }
      return (java.lang.invoke.MethodHandle) linkage2.get();
    }
    return (java.lang.invoke.MethodHandle) linkage1
      .get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] arr = { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class };
    return java.lang.invoke.MethodType.methodType(Object.class, arr);
  }

  private static java.lang.invoke.MethodType readCountType() {
    Class<?>[] arr = { Object.class };
    return java.lang.invoke.MethodType.methodType(int.class, arr);
  }

  private static void lock(Object test) {
     // Same lazy pattern as readCount, using cell 2 and a (Object)void type.
     final CallSiteLinkage linkage1 = CallSiteLinkage.cells.get(2);
     if (linkage1 == null) {
       CallSiteLinkage linkage2 = null;
       try {
         Object site1 = CallSiteLinkage.linkSite(bootstrapHandle(),
          MethodHandles.lookup(), "", lockType(),
          "");
         linkage2 = CallSiteLinkage.keep(2, site1, null);
       } catch (LinkageError error1) {
         linkage2 = CallSiteLinkage.keep(2, null, error1);
       }
       // try invoke linkage2
       try {
         Object receiver = ((java.lang.invoke.CallSite) linkage2
          .get()).getTarget();
         ((java.lang.invoke.MethodHandle) receiver).invokeExact(
          test);
         return;
       } catch (Throwable error1) {
         throw (RuntimeException) CallSiteLinkage.pass(error1);
       }
     }
    // try invoke linkage1
    try {
      Object receiver = ((java.lang.invoke.CallSite) linkage1
        .get()).getTarget();
      ((java.lang.invoke.MethodHandle) receiver).invokeExact(test);
    } catch (java.lang.Throwable error2) {
      throw (RuntimeException) CallSiteLinkage.pass(error2);
    } 
  }

  private static java.lang.invoke.MethodType lockType() {
    Class<?>[] arr = { Object.class };
    return java.lang.invoke.MethodType.methodType(void.class, arr);
  }

  private static void removeAt(Object test, int c) {
     // Same lazy pattern using cell 3, with an (Object, int) argument list.
     final CallSiteLinkage linkage1 = CallSiteLinkage.cells.get(3);
     if (linkage1 == null) {
       CallSiteLinkage linkage2 = null;
       try {
         Object site1 = CallSiteLinkage.linkSite(bootstrapHandle(),
          MethodHandles.lookup(), "", removeAtType(),
          "");
         linkage2 = CallSiteLinkage.keep(3, site1, null);
       } catch (LinkageError error1) {
         linkage2 = CallSiteLinkage.keep(3, null, error1);
       }
       // try invoke linkage2
       try {
         Object receiver = ((java.lang.invoke.CallSite) linkage2
          .get()).getTarget();
         ((java.lang.invoke.MethodHandle) receiver).invokeExact(
          test, c);
         return;
       } catch (Throwable error1) {
         throw (RuntimeException) CallSiteLinkage.pass(error1);
       }
     }
    // try invoke linkage1
    try {
      Object receiver = ((java.lang.invoke.CallSite) linkage1
        .get()).getTarget();
      ((java.lang.invoke.MethodHandle) receiver).invokeExact(test, c);
    } catch (java.lang.Throwable error2) {
      throw (RuntimeException) CallSiteLinkage.pass(error2);
    } 
  }

  private static java.lang.invoke.MethodType removeAtType() {
    Class<?>[] arr = { Object.class, int.class };
    return java.lang.invoke.MethodType.methodType(void.class, arr);
  }

  private static void setFlag(Object test, boolean flag) {
     // Same lazy pattern using cell 4, with an (Object, boolean) argument list.
     final CallSiteLinkage linkage1 = CallSiteLinkage.cells.get(4);
     if (linkage1 == null) {
       CallSiteLinkage linkage2 = null;
       try {
         Object site1 = CallSiteLinkage.linkSite(bootstrapHandle(),
          MethodHandles.lookup(), "", setFlagType(),
          "");
         linkage2 = CallSiteLinkage.keep(4, site1, null);
       } catch (LinkageError error1) {
         linkage2 = CallSiteLinkage.keep(4, null, error1);
       }
       // try invoke linkage2
       try {
         Object receiver = ((java.lang.invoke.CallSite) linkage2
          .get()).getTarget();
         ((java.lang.invoke.MethodHandle) receiver).invokeExact(
          test, flag);
         return;
       } catch (Throwable error1) {
         throw (RuntimeException) CallSiteLinkage.pass(error1);
       }
     }
    // try invoke linkage1
    try {
      Object receiver = ((java.lang.invoke.CallSite) linkage1
        .get()).getTarget();
      ((java.lang.invoke.MethodHandle) receiver).invokeExact(test, flag);
    } catch (java.lang.Throwable error2) {
      throw (RuntimeException) CallSiteLinkage.pass(error2);
    } 
  }

  private static java.lang.invoke.MethodType setFlagType() {
    Class<?>[] arr = { Object.class, boolean.class };
    return java.lang.invoke.MethodType.methodType(void.class, arr);
  }

  private static final class CallSiteLinkage {
     /**
      * Five slots, one for each of cells 0 to 4 used above; a null slot means not yet linked.
      */
     static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>
              cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(5);

     final Object value;
     final LinkageError error;

     CallSiteLinkage(Object value, LinkageError error) {
       this.value = value;
       this.error = error;
     }

     static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
       // compareAndSet never replaces an existing entry, so a racing thread's entry is kept and
       // returned by the following get.
       cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
       return cells.get(idx);
     } 

     Object get() {
       // A cached error takes priority, so a failed entry always throws and never yields its
       // value.
       if (error != null) throw error;
       else return value;
     }

     static Object linkSite(java.lang.invoke.MethodHandle bsm, Object arg0, Object arg1, Object arg2,
      Object arg3) {
       try {
         Object site1 = bsm.invokeWithArguments(arg0, arg1, arg2, arg3);
         // The bootstrap result must be a CallSite whose target type equals the requested type
         // arg2; otherwise the caller's invokeExact would fail later.
         if (!(site1 instanceof java.lang.invoke.CallSite))
           throw new ClassCastException();
         else if (!((java.lang.invoke.CallSite) site1).getTarget().type().equals(arg2))
           throw new java.lang.invoke.WrongMethodTypeException();
         else return site1;
       } catch (Error error) {
         // Errors such as BootstrapMethodError pass through as they are; any other throwable is
         // wrapped.
         throw error;
       } catch (java.lang.Throwable error) {
       throw new BootstrapMethodError(error);
       }
     }

     static Object linkConstant(java.lang.invoke.MethodHandle bsm, Object arg0, Object arg1,
     Object arg2, Object arg3) {
        try {
          // Bootstrap handles taking fewer than two parameters, or not taking a Lookup first, are
          // rejected. The result is passed through an identity handle of class arg2, which
          // converts it to that type.
          if (bsm.type().parameterCount() < 2 ||
           bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
            throw new BootstrapMethodError();
          else return java.lang.invoke.MethodHandles.identity((Class<?>) arg2).invoke(
           bsm.invokeWithArguments(arg0, arg1, arg2, arg3));
        } catch (Error error) {
          throw error;
        } catch (java.lang.Throwable error) {
          throw new BootstrapMethodError(error);
        }
     }

     static LinkageError failure(ReflectiveOperationException cause) {
       // A LinkageError already attached as the cause is returned directly. Otherwise
       // IncompatibleClassChangeError is the default, replaced by a more specific error for
       // access, method or field failures.
       if (cause.getCause() instanceof LinkageError)
         return ((LinkageError) cause.getCause());
       else {
         LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
         if (cause instanceof IllegalAccessException)
           error = new IllegalAccessError(cause.getMessage());
         if (cause instanceof NoSuchMethodException)
           error = new NoSuchMethodError(cause.getMessage());
         if (cause instanceof NoSuchFieldException)
           error = new NoSuchFieldError(cause.getMessage());
         // The new error's cause is the underlying cause when there is one, else the reflective
         // exception itself.
         error.initCause(cause.getCause() == null ? cause : cause.getCause());
         return error;
       }
     }

     static <T extends Throwable> RuntimeException pass(java.lang.Throwable cause) throws T {
       // The cast to T is erased at run time, so the throwable escapes unwrapped; the method never
       // returns normally.
       throw (T) cause;
     }
 }
}

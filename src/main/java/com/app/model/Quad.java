/*
 * Quad is a Serializable value of four ints whose fields can only be read through getters, and
 * whose kind must lie in 0 to 2. Its constructor builds the rejection message through three
 * private helpers. Each helper lazily links a call site by invoking a bootstrap handle, caches the
 * site or the linkage failure in a shared four-slot atomic array, and then calls the site's target
 * with invokeExact. The bootstrap recovers a class name, a method name and a descriptor from its
 * info argument by XOR with a keystream keyed on its name argument. It then looks the method up
 * through the caller's lookup and wraps it in a constant call site. Slot 1 holds the bootstrap
 * handle itself and is filled before any other slot's site can be built.
 */
package com.app.model;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

public final class Quad implements Serializable {

  private int kind;
  private int size;
  private int offset;
  private int count;

  private String label;

  private static final long serialVersionUID = 7638201981188907149L;

  /**
   * Rejects k outside 0 to 2 (for example 3 or -1) with a message made of the text constant
   * followed by k; z, o and c are stored as given.
   */
  public Quad(int k, int z, int o, int c) {
    if (k > 2 || k < 0) {
      throw new IllegalArgumentException(
          Quad.stringOf(
              Quad.appendInt(
                  Quad.appendObject(new StringBuilder(), Text.decode("")), k)));
    }
    kind = k;
    size = z;
    offset = o;
    count = c;
  }

  public int getKind() {
    return kind;
  }

  public int getSize() {
    return size;
  }

  public int getOffset() {
    return offset;
  }

  public int getCount() {
    return count;
  }

  // Decodes the descriptor in info with a key taken from name and binds the target method.
  private static Object bootstrap(
      java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type, String info) {
    java.lang.invoke.MethodHandle result = null;
    // The loop body runs once: success sets ready, and any exception leaves through the catch, so
    // it never repeats.
    boolean ready = false;
    while (!ready) {
      try {
        int i = 0;
        int n = 0;
        int q = 0;
        int r = 0;
        int s = 0;
        // Packs the first eight chars of name into four 32-bit key words, with char 2k in the low
        // half and char 2k+1 in the high half of data[k]; a name shorter than eight chars raises
        // an index exception, which the catch turns into BootstrapMethodError.
        int[] data = new int[4];
        String meta = name;
        char[] modes = meta.toCharArray();
        data[0] = (modes[1] << 16) | modes[0];
        data[1] = (modes[3] << 16) | modes[2];
        data[2] = (modes[5] << 16) | modes[4];
        data[3] = (modes[7] << 16) | modes[6];
        char[] mode = info.toCharArray();
        int length = mode.length;
        // XORs each char of info in place with a keystream.
        while (i < length) {
          // At chars 0, 8, 16 and so on, the four accumulators are stirred through 48 rounds that
          // mix in data[l % 4] + l; they keep their values between blocks, so each block of eight
          // gets fresh key material.
          if (i % 8 == 0) {
            for (int l = 0; l <= 47; l++) {
              r += n + ((n << 6) ^ (n >> 8)) + (data[l % 4] + l);
              n += r + ((r << 6) ^ (r >> 8)) + (data[l % 4] + l);
              s += q + ((q << 6) ^ (q >> 8)) + (data[l % 4] + l);
              q += s + ((s << 6) ^ (s >> 8)) + (data[l % 4] + l);
            }
          }
          // Positions 0 and 4 take the high 16 bits of n, and positions 2 and 6 the high bits of
          // q; positions 1, 5, 3 and 7 use only the low 16 bits of r and s, because the char cast
          // drops the rest.
          switch (i % 8) {
            case 0:
              mode[i] = (char) ((n >> 16) ^ mode[i]);
              break;
            case 1:
              mode[i] = (char) (r ^ mode[i]);
              break;
            case 2:
              mode[i] = (char) ((q >> 16) ^ mode[i]);
              break;
            case 3:
              mode[i] = (char) (s ^ mode[i]);
              break;
            case 4:
              mode[i] = (char) ((n >> 16) ^ mode[i]);
              break;
            case 5:
              mode[i] = (char) (r ^ mode[i]);
              break;
            case 6:
              mode[i] = (char) ((q >> 16) ^ mode[i]);
              break;
            case 7:
              mode[i] = (char) (s ^ mode[i]);
              break;
          }
          i++;
        }
        // In the decoded layout, mode[0] picks the lookup kind, mode[1] is the class-name length
        // and the class name starts at index 2; the next char is the method-name length, followed
        // by the method name and then the descriptor to the end. For example, with mode[1] = 5 and
        // a method-name length of 3, the class name is chars 2 to 6, the length sits at 7, the
        // method name is 8 to 10 and the descriptor starts at 11.
        String s0 = new String(mode, 2, mode[1]);
        Class<?> cls = Class.forName(s0);
        java.lang.invoke.MethodHandle handle = null;
        // The marker char selects findStatic; any other value selects findVirtual, whose handle
        // takes the receiver as an extra leading parameter.
        switch (mode[0]) {
          case '\u00b8':
            handle = caller.findStatic(cls, new String(mode, mode[1] + 3, mode[mode[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(mode, (mode[1] + mode[mode[1] + 2] + 3), mode.length - (mode[1] + mode[mode[1] + 2] + 3)), Quad.class.getClassLoader()));
          break;
          default:
            handle = caller.findVirtual(cls, new String(mode, mode[1] + 3,
                mode[mode[1] + 2]), MethodType.fromMethodDescriptorString(
                    new String(mode, (mode[1] + mode[mode[1] + 2] + 3), mode.length - (mode[1]
                        + mode[mode[1] + 2] + 3)), Quad.class.getClassLoader()));
        }
        // asType adapts the found handle to the call-site type so that invokeExact at the site
        // matches; an incompatible type throws, and the catch turns that into
        // BootstrapMethodError.
        result = handle.asType(type);
        ready = true;
      } catch (Exception xe) {
        // Every failure here, including a missing class or method, surfaces as a
        // BootstrapMethodError without its cause.
        throw new BootstrapMethodError();
      }
    }
    // A ConstantCallSite fixes the target, so each site is bound once.
    return new java.lang.invoke.ConstantCallSite(result);
  }

  /**
   * The type is (Object)String, the exact shape that invokeExact uses in stringOf.
   */
  private static java.lang.invoke.MethodType stringOfType() {
    java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.methodType(String.class,
        new Class<?>[] {
            Object.class, });
    return mt;
  }

  /**
   * Converts o0 to a String through the call site cached in slot 0, linking it on first use; a
   * linkage failure is cached as well, so every later call rethrows the same error from
   * link.get().
   */
  private static String stringOf(Object o0) {
    Quad.Linkage link = Quad.Linkage.cells.get(0);
    if (link == null) {
      try {
        java.lang.invoke.MethodHandle boot = Quad.bootstrapHandle();
        java.lang.invoke.MethodHandles.Lookup caller = MethodHandles.lookup();
        java.lang.invoke.MethodType type = Quad.stringOfType();
        // site receives (caller, name, type, info), so args[2] there is this type, and the new
        // site's target must equal it.
        link = Quad.Linkage.keep(0, Quad.Linkage.site(boot, caller, "", type, ""), null);
      } catch (LinkageError le) {
        link = Quad.Linkage.keep(0, null, le);
      }
    }
    java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) link.get();
    try {
      return (String) cs.getTarget()
          .invokeExact(o0);
    } catch (Throwable t) {
      // pass rethrows t unchanged, whether checked or not, so callers see the target's own
      // exception.
      throw Quad.Linkage.pass(t);
    }
  }

  /**
   * Slot 1 caches the handle of the static four-argument method on Quad that every other slot uses
   * to build its site.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Quad.Linkage link = Quad.Linkage.cells.get(1);
    if (link == null) {
      try {
        java.lang.invoke.MethodHandle boot = java.lang.invoke.MethodHandles.lookup()
            .findStatic(
                Quad.class,
                "",
                Quad.bootstrapType());
        link = Quad.Linkage.keep(1, boot, null);
      } catch (ReflectiveOperationException roe) {
        // Reflective failures are mapped to a matching LinkageError so that the slot can store
        // them in its error field.
        link = Quad.Linkage.keep(1, null, Quad.Linkage.failure(roe));
      } catch (LinkageError le) {
        link = Quad.Linkage.keep(1, null, le);
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }

  /**
   * The type is (Lookup, String, MethodType, String)Object, the same parameter list as bootstrap.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.methodType(Object.class,
        new Class<?>[] {
            java.lang.invoke.MethodHandles.Lookup.class,
            String.class,
            java.lang.invoke.MethodType.class,
            String.class, });
    return mt;
  }

  private static java.lang.invoke.MethodType appendIntType() {
    java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.methodType(StringBuilder.class,
        new Class<?>[] {
            Object.class,
            int.class, });
    return mt;
  }

  /**
   * Follows the same lazy pattern as stringOf, on slot 2 with type (Object, int)StringBuilder.
   */
  private static StringBuilder appendInt(Object o0, int i0) {
    Quad.Linkage link = Quad.Linkage.cells.get(2);
    if (link == null) {
      try {
        java.lang.invoke.MethodHandle boot = Quad.bootstrapHandle();
        java.lang.invoke.MethodHandles.Lookup caller = MethodHandles.lookup();
        java.lang.invoke.MethodType type = Quad.appendIntType();
        link = Quad.Linkage.keep(2, Quad.Linkage.site(boot, caller, "", type, ""), null);
      } catch (LinkageError le) {
        link = Quad.Linkage.keep(2, null, le);
      }
    }
    java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) link.get();
    try {
      return (StringBuilder) cs.getTarget()
          .invokeExact(o0, i0);
    } catch (Throwable t) {
      throw Quad.Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType appendObjectType() {
    java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.methodType(StringBuilder.class,
        new Class<?>[] {
            Object.class,
            Object.class, });
    return mt;
  }

  /**
   * Follows the same lazy pattern on slot 3 with type (Object, Object)StringBuilder; the
   * constructor passes a new StringBuilder as o0.
   */
  private static StringBuilder appendObject(Object o0, Object o1) {
    Quad.Linkage link = Quad.Linkage.cells.get(3);
    if (link == null) {
      try {
        java.lang.invoke.MethodHandle boot = Quad.bootstrapHandle();
        java.lang.invoke.MethodHandles.Lookup caller = MethodHandles.lookup();
        java.lang.invoke.MethodType type = Quad.appendObjectType();
        link = Quad.Linkage.keep(3, Quad.Linkage.site(boot, caller, "", type, ""), null);
      } catch (LinkageError le) {
        link = Quad.Linkage.keep(3, null, le);
      }
    }
    java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) link.get();
    try {
      return (StringBuilder) cs.getTarget()
          .invokeExact(o0, o1);
    } catch (Throwable t) {
      throw Quad.Linkage.pass(t);
    }
  }

  /**
   * Each slot holds either a linked value or the LinkageError raised while linking it.
   */
  private static final class Linkage {

    static java.util.concurrent.atomic.AtomicReferenceArray<Quad.Linkage> cells;

    final Object value;
    final java.lang.LinkageError error;

    static {
      // The four slots are 0 for stringOf, 1 for the bootstrap handle, 2 for appendInt and 3 for
      // appendObject.
      cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
    }

    Linkage(Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Quad.Linkage keep(int index, Object value, java.lang.LinkageError error) {
      // compareAndSet lets only the first thread fill a slot; a racing thread discards its own
      // result and returns the stored one, so all callers share one site or one error.
      Quad.Linkage.cells.compareAndSet(index, null, new Quad.Linkage(value, error));
      return Quad.Linkage.cells.get(index);
    }

    /**
     * Rethrows a cached linkage error on every call instead of returning a null value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrapper with args and checks that the result is a CallSite whose target type
     * equals args[2]. Errors pass through unchanged, and any other throwable, including the
     * ClassCastException and WrongMethodTypeException thrown here, is wrapped in
     * BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrapper, Object... args) {
      Object result = null;
      try {
        result = bootstrapper.invokeWithArguments(args);
        if (!(result instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) result).getTarget()
            .type()
            .equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error vme) {
        throw vme;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrapper, Object... args) {
      try {
        if (bootstrapper.type()
            .parameterCount() < 2 || bootstrapper.type()
                .parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity(
            (Class<?>) args[2])
            .invoke(bootstrapper.invokeWithArguments(args));
      } catch (Error vme) {
        throw vme;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Prefers a LinkageError already present as the cause; otherwise it maps the exception kind.
     * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
     * is that exception, and other kinds become IncompatibleClassChangeError.
     */
    static java.lang.LinkageError failure(ReflectiveOperationException roe) {
      if (roe.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) roe.getCause();
      }
      java.lang.LinkageError t = new java.lang.IncompatibleClassChangeError(roe.getMessage());
      if (roe instanceof java.lang.IllegalAccessException) {
        t = new java.lang.IllegalAccessError(roe.getMessage());
      }
      if (roe instanceof java.lang.NoSuchMethodException) {
        t = new java.lang.NoSuchMethodError(roe.getMessage());
      }
      if (roe instanceof java.lang.NoSuchFieldException) {
        t = new java.lang.NoSuchFieldError(roe.getMessage());
      }
      t.initCause(roe.getCause() == null ? roe : roe.getCause());
      return t;
    }

    /**
     * Casts to an unchecked type variable so that any Throwable, checked ones included, is thrown
     * without a throws clause; the RuntimeException return type only lets callers write throw
     * pass(t), and the method never returns normally.
     */
    static <T extends java.lang.Throwable> RuntimeException pass(Throwable th) throws T {
      throw (T) th;
    }

  }
}

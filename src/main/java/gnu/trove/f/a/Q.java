/*
 * Joins int values into a shared StringBuilder, putting the text from ab$n.R("") before every
 * value except the first. Both appends go through method handles that are built on first use.
 * bootstrap turns its name argument into a four-int key and uses it to recover the owner class,
 * member name and descriptor from its data string, then binds a static or virtual handle.
 * LinkageCell.cells keeps one slot per call site, holding either the linked result or the
 * LinkageError, and the first cell stored in a slot wins.
 */
package gnu.trove.f.a;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

class Q implements gnu.trove.g.R {
  /**
   * Shared with the caller, which reads the joined text after the values have been visited.
   */
  final StringBuilder builder;
  private boolean first;
  final P owner;

  Q(P owner, StringBuilder builder) {
    this.owner = owner;
    this.builder = builder;
    first = true;
  }

  @Override
  public boolean a(int value) {
    // first makes the separator fall between values: for 3 then 5, the first call writes "3" and
    // the second writes the separator and then "5".
    if (first) {
      first = false;
    } else {
      appendString(builder, ab$n.R(""));
    }
    appendInt(builder, value);
    // It always returns true, so a caller that stops on false keeps going through every value.
    return true;
  }

  // Decodes the packed owner, name and descriptor from the data string and binds the call target.
  private static Object bootstrap(
      java.lang.invoke.MethodHandles.Lookup lookup,
      java.lang.String key,
      java.lang.invoke.MethodType type,
      java.lang.String data) {
    Exception failure = null;
    boolean ran = false;
    for (; !ran; ) {
      try {
        // ran is set before any work, so the loop body runs once and any exception falls through
        // to the throw below.
        ran = true;
        int s0, s1, s2, s3;
        s0 = s1 = s2 = s3 = 0;
        int[] key4 = new int[4];
        {
          // The key needs at least eight chars. Each pair is packed low char first, so key4[0] is
          // char 1 shifted left 16 bits, ORed with char 0. A shorter key throws inside the try and
          // ends in BootstrapMethodError.
          char[] keyChars = key.toCharArray();
          key4[0] = keyChars[1] << 16 | keyChars[0];
          key4[1] = keyChars[3] << 16 | keyChars[2];
          key4[2] = keyChars[5] << 16 | keyChars[4];
          key4[3] = keyChars[7] << 16 | keyChars[6];
        }
        char[] plain = data.toCharArray();
        for (int i = 0, l = plain.length; i < l; i++) {
          // Every eight chars, the four state words take 48 more mixing rounds over the key words.
          // The state is never reset, so each block's values depend on all the blocks before it.
          if (i % 8 == 0) {
            for (int z = 0; z <= 47; z++) {
              s1 += s0 + ((s0 << 6) ^ (s0 >> 8)) + (key4[z % 4] + z);
              s0 += s1 + ((s1 << 6) ^ (s1 >> 8)) + (key4[z % 4] + z);
              s3 += s2 + ((s2 << 6) ^ (s2 >> 8)) + (key4[z % 4] + z);
              s2 += s3 + ((s3 << 6) ^ (s3 >> 8)) + (key4[z % 4] + z);
            }
          }
          // Positions 0 and 4 XOR with the high half of s0, 1 and 5 with the low 16 bits of s1, 2
          // and 6 with the high half of s2, and 3 and 7 with the low 16 bits of s3.
          switch (i % 8) {
            case 0:
              plain[i] ^= (char) (s0 >> 16);
              break;
            case 1:
              plain[i] ^= (char) s1;
              break;
            case 2:
              plain[i] ^= (char) (s2 >> 16);
              break;
            case 3:
              plain[i] ^= (char) s3;
              break;
            case 4:
              plain[i] ^= (char) (s0 >> 16);
              break;
            case 5:
              plain[i] ^= (char) s1;
              break;
            case 6:
              plain[i] ^= (char) (s2 >> 16);
              break;
            case 7:
              plain[i] ^= (char) s3;
              break;
          }
        }
        // Decoded layout: plain[0] selects the lookup kind and plain[1] is the class-name length,
        // with the name starting at index 2. For example, with a 5-char class name and a 3-char
        // member name, the member length sits at index 7, the member name at 8 to 10, and the
        // descriptor runs from index 11 to the end.
        Class owner = Class.forName(new String(plain, 2, plain[1]));
        final MethodHandle found;
        // The value 184 binds with findStatic. Any other value uses findVirtual, which adds the
        // receiver as the first parameter.
        switch (plain[0]) {
          case 184:
            found =
                lookup.findStatic(
                    owner,
                    new String(plain, 1 + plain[1] + 2, plain[1 + plain[1] + 1]),
                    MethodType.fromMethodDescriptorString(
                        new String(
                            plain,
                            1
                                + plain[1]
                                + plain[1 + plain[1] + 1]
                                + 2,
                            plain.length
                                - (1
                                + plain[1]
                                + plain[1 + plain[1] + 1]
                                + 2)),
                        Q.class.getClassLoader()));
            break;
          default:
            found =
                lookup.findVirtual(
                    owner,
                    new String(plain, 1 + plain[1] + 2, plain[1 + plain[1] + 1]),
                    MethodType.fromMethodDescriptorString(
                        new String(
                            plain,
                            1
                                + plain[1]
                                + plain[1 + plain[1] + 1]
                                + 2,
                            plain.length
                                - (1
                                + plain[1]
                                + plain[1 + plain[1] + 1]
                                + 2)),
                        Q.class.getClassLoader()));
        }
        // asType adapts the found handle to the exact type the call site requested.
        // ConstantCallSite keeps that target fixed.
        return new java.lang.invoke.ConstantCallSite(found.asType(type));
      } catch (Exception ex) {
        failure = ex;
      }
    }
    throw new BootstrapMethodError();
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Slot 1 holds the handle to bootstrap. A failed lookup is stored as a LinkageError, so every
    // later call rethrows that same error through get.
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
      try {
        cell =
            LinkageCell.keep(
                1,
                java.lang.invoke.MethodHandles.lookup()
                    .findStatic(
                        Q.class, "",
                        java.lang.invoke.MethodType.methodType(
                            Object.class,
                            new Class<?>[] {
                              java.lang.invoke.MethodHandles.Lookup.class,
                              java.lang.String.class,
                              java.lang.invoke.MethodType.class,
                              java.lang.String.class
                            })),
                null);
      } catch (java.lang.ReflectiveOperationException failure) {
        cell = LinkageCell.keep(1, null, LinkageCell.failure(failure));
      } catch (java.lang.LinkageError failure) {
        cell = LinkageCell.keep(1, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) cell.get();
  }

  private static StringBuilder appendString(Object builder, Object text) {
    // Slot 0 holds the call site for the (Object, Object) StringBuilder append. It is linked on
    // first use by passing lookup, name, type and data, which are bootstrap's four parameters in
    // order.
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
      try {
        cell =
            LinkageCell.keep(
                0,
                LinkageCell.site(
                    bootstrapHandle(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "",
                    java.lang.invoke.MethodType.methodType(
                        StringBuilder.class,
                        new Class<?>[] {Object.class, Object.class}),
                    ""),
                null);
      } catch (java.lang.LinkageError failure) {
        cell = LinkageCell.keep(0, null, failure);
      }
    }
    try {
      // invokeExact needs the exact (Object, Object) StringBuilder type, which site has already
      // checked against the target.
      return (StringBuilder)
          ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(builder, text);
    } catch (Throwable failure) {
      // pass lets the Throwable out unchanged, without declaring it.
      throw LinkageCell.pass(failure);
    }
  }

  private static StringBuilder appendInt(Object builder, int value) {
    // Slot 2 holds the int-append call site, linked the same way with an (Object, int) type.
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
      try {
        cell =
            LinkageCell.keep(
                2,
                LinkageCell.site(
                    bootstrapHandle(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "",
                    java.lang.invoke.MethodType.methodType(
                        StringBuilder.class,
                        new Class<?>[] {Object.class, int.class}),
                    ""),
                null);
      } catch (java.lang.LinkageError failure) {
        cell = LinkageCell.keep(2, null, failure);
      }
    }
    try {
      return (StringBuilder)
          ((java.lang.invoke.CallSite) cell.get())
              .getTarget()
              .invokeExact(builder, value);
    } catch (Throwable failure) {
      throw LinkageCell.pass(failure);
    }
  }

  private static final class LinkageCell {
    /**
     * There are three slots, one each for indexes 0 to 2 used above.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

    final java.lang.Object value;

    final java.lang.LinkageError error;

    LinkageCell(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
      // compareAndSet only stores into an empty slot, and the method then returns whatever cell
      // the slot holds. When threads race, they all get the cell that was stored first.
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return cells.get(cell);
    }

    java.lang.Object get() {
      // A cell that recorded a failure throws the same error on every access.
      if (error != null) throw error;
      return value;
    }

    static java.lang.Object site(
        java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        java.lang.Object result = bootstrap.invokeWithArguments(arguments);
        // The bootstrap result must be a CallSite whose target type equals the requested type,
        // arguments[2]. Otherwise the check fails.
        if (!(result instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) result)
            .getTarget()
            .type()
            .equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return result;
      } catch (java.lang.Error failure) {
        throw failure;
      } catch (java.lang.Throwable failure) {
        throw new java.lang.BootstrapMethodError(failure);
      }
    }

    static java.lang.Object constant(
        java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        // The bootstrap handle must take at least two parameters, with Lookup first.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0)
                != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        // Invoking an identity handle on the class in arguments[2] casts the bootstrap result to
        // that class. A mismatch throws and is wrapped below.
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (java.lang.Error failure) {
        throw failure;
      } catch (java.lang.Throwable failure) {
        throw new java.lang.BootstrapMethodError(failure);
      }
    }

    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException failure) {
      // A LinkageError cause is returned as it is. Otherwise the exception type is mapped, for
      // example NoSuchMethodException to NoSuchMethodError, and any other type to
      // IncompatibleClassChangeError.
      if (failure.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) failure.getCause();
      }
      java.lang.LinkageError rethrow =
          new java.lang.IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof java.lang.IllegalAccessException)
        rethrow = new java.lang.IllegalAccessError(failure.getMessage());
      if (failure instanceof java.lang.NoSuchMethodException)
        rethrow = new java.lang.NoSuchMethodError(failure.getMessage());
      if (failure instanceof java.lang.NoSuchFieldException)
        rethrow = new java.lang.NoSuchFieldError(failure.getMessage());
      // The cause is set to the original exception's cause if it has one, and to the exception
      // itself if not.
      rethrow.initCause(failure.getCause() == null ? failure : failure.getCause());
      return rethrow;
    }

    static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable t)
        throws T {
      // The unchecked cast to T lets checked throwables escape. The RuntimeException return type
      // lets callers write throw pass(t).
      throw (T) t;
    }
  }
}

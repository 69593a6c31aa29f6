/*
 * Orders files by asking a sequence of comparators in turn and letting the first one that tells
 * the two files apart decide the result. The constructors store the given comparators in a private
 * array. compareFiles walks that array, and toString lists it inside braces after the superclass
 * text. The array fill and each string-building step go through small static helpers: each one
 * links a method handle once through a shared bootstrap, caches the resulting call site or linking
 * error in one slot of an eight-slot table, then calls it with an exact signature.
 */
package org.valvovik.sort;

import java.io.File;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * compare(Object, Object) casts both arguments and hands them to compareFiles, so sorting a list
 * of File objects uses the chained order.
 */
public class CompositeFileComparator extends FileComparator implements Serializable {

  // 内置比较器数组，用于实现组合文件比较逻辑。
  private final Comparator<File>[] comparators;

  /**
   * 使用给定的比较器数组实例化，将为提供的比较器创建副本。
   * @param comparators 要使用的比较器数组，可以为 {@code null}。
   */
  public CompositeFileComparator(final Comparator<File>... comparators) {
    // A null varargs array shares the empty array, so compareFiles returns 0 for every pair and
    // toString shows nothing between the braces; calling with no arguments instead passes a
    // zero-length array and takes the else branch.
    if (comparators == null) {
      this.comparators = (Comparator[]) EMPTY_COMPARATOR_ARRAY;
    } else {
      // A new array of the caller's length is allocated and filled through copy, with both offsets
      // at zero and the full length as the count.
      this.comparators = new Comparator[comparators.length];
      copy(comparators, 0, this.comparators, 0, comparators.length);
    }
  }

  /**
   * 使用给定的比较器迭代器实例化，将为提供的比较器创建副本。
   * @param comparators 要使用的比较器迭代器，可以为 {@code null}。
   */
  public CompositeFileComparator(final Iterable<Comparator<File>> comparators) {
    // A null iterable is handled like a null array and shares the same empty array.
    if (comparators == null) {
      this.comparators = (Comparator[]) EMPTY_COMPARATOR_ARRAY;
    } else {
      // Elements are gathered into a list first because an Iterable gives no size up front; a null
      // element is kept and only causes a NullPointerException if compareFiles reaches it after
      // earlier comparators returned 0.
      final List<Comparator<File>> list = new ArrayList<>();
      for (final Comparator<File> comparator : comparators) {
        list.add(comparator);
      }
      // The presized array argument lets toArray fill and return that array itself.
      this.comparators = list.toArray(new Comparator[list.size()]);
    }
  }

  /**
   * Returns the first nonzero result in array order. For example, with comparators A then B, if A
   * returns 0 for two equal-sized files and B returns -3, the result is -3 and any later
   * comparator is not called. An empty array or all-zero answers give 0.
   */
  public int compareFiles(final File file1, final File file2) {
    int result = 0;

    for (final Comparator<File> comparator : comparators) {
      // 使用底层比较器比较文件。
      result = comparator.compare(file1, file2);
      if (result != 0) {
        // 如果比较获得非零结果，则中断比较并返回结果。
        break;
      }
    }
    return result;
  }

  /**
   * 返回此比较器及其内置比较器的字符串表示。
   * @return 包含比较器描述的 {@link String}。
   */
  @Override
  @SuppressWarnings("boxing")
  public String toString() {
    // The text is built through the helpers in a fixed order: superclass text, opening brace, each
    // comparator with a comma between neighbours, closing brace, then the final conversion to a
    // String.
    final StringBuilder buffer = new StringBuilder();
    appendObject(buffer, super.toString());
    appendChar(buffer, '{');
    for (int i = 0; i < comparators.length; i++) {
      // The separator goes only before the second and later elements, so three comparators give
      // two commas.
      if (i > 0) {
        appendSeparator(buffer, ',');
      }
      appendElement(buffer, comparators[i]);
    }
    appendCloseBrace(buffer, '}');
    return buildString(buffer);
  }

  @Override
  @SuppressWarnings("unchecked")
  public int compare(final Object obj1, final Object obj2) {
    // An argument that is not a File throws ClassCastException here, before any comparator runs.
    return compareFiles((File)obj1, (File)obj2);
  }


    /**
     * Holds either a linked value or the LinkageError raised while linking it, never replaced once
     * stored, so each helper either works on every call or fails the same way on every call.
     */
    private static final class CallSiteLinkage {

    /**
     * Slot 0 serves copy, slot 1 the bootstrap handle, and slots 2 to 7 the string-building
     * helpers; slots are filled once and never cleared.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

    static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
      // compareAndSet from null lets only the first racing thread's result stick; reading the slot
      // back returns that winner, so every caller uses the same linkage even when its own was
      // thrown away.
      cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached failure is rethrown as the same error object instead of linking again.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with lookup, name, type and signature, and accepts the result only if it
     * is a CallSite whose target type equals the requested MethodType in args[2], so the caller's
     * later invokeExact matches. Errors pass through unchanged; any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(final MethodHandle method, final Object... args) {
      try {
        final Object result = method.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (final Error e) {
        throw e;
      } catch (final Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(final MethodHandle method, final Object... args) {
      try {
        if (method.type().parameterCount() < 2 ||
          method.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>)args[2])
          .invoke(method.invokeWithArguments(args));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError: IllegalAccessException to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is already
     * a LinkageError is returned as it is.
     */
    static LinkageError failure(final ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The new error's cause is the underlying cause when there is one, otherwise the reflective
      // exception itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
      throw (T)e;
    }
  }

  /**
   * Shared by every instance built from null input.
   */
  private static final Comparator<?>[] EMPTY_COMPARATOR_ARRAY = new Comparator<?>[0];

  // 调用点引导方法：解码签名字符串并查找对应的方法句柄。
  @SuppressWarnings("deprecation")
  private static Object resolveCallSite(final java.lang.invoke.MethodHandles.Lookup caller,
                           final String dynMethodName, final MethodType dynMethodType,
                           final String expectedSignature) {
    // Derives four key words from the first eight characters of the name, two characters per int.
    // It transforms the signature characters in place, then reads them as a layout: character 0
    // picks findStatic or findVirtual, character 1 is the class-name length, and the class name
    // starts at index 2. For example, a class-name length of 5 fills indexes 2 to 6; index 7 then
    // holds the method-name length, say 3, so the name is at 8 to 10 and the descriptor runs from
    // 11 to the end.
    MethodHandle result;
    int state = 0;
    Exception e = null;
    // The body runs only once, because state becomes 2 before any work; a caught exception's
    // continue then ends the loop and control falls to the BootstrapMethodError below.
    while (state == 0) {
      try {
        state = 2;
        int v0 = 0;
        int v1 = 0;
        int v2 = 0;
        int v3 = 0;
        final int[] keys = new int[4];
        final char[] dynMethodNameArray = dynMethodName.toCharArray();
        // Each key puts the odd-position character in the high 16 bits and the even-position one
        // in the low 16 bits, so the name needs at least eight characters.
        keys[0] = dynMethodNameArray[1] << 16 | dynMethodNameArray[0];
        keys[1] = dynMethodNameArray[3] << 16 | dynMethodNameArray[2];
        keys[2] = dynMethodNameArray[5] << 16 | dynMethodNameArray[4];
        keys[3] = dynMethodNameArray[7] << 16 | dynMethodNameArray[6];
        final char[] expectedSignatureArray = expectedSignature.toCharArray();
        final int expectedSignatureLength = expectedSignatureArray.length;
        for (int i = 0; i < expectedSignatureLength; i++) {
          // At the start of every block of eight characters, the four running words go through 48
          // mixing rounds using keys[j % 4] + j; int arithmetic wraps on overflow.
          if (i % 8 == 0) {
            for (int j = 0; j <= 47; j++) {
              v1 += v0 + (((v0 << 6) ^ (v0 >> 8)) + (keys[j % 4] + j));
              v0 += v1 + (((v1 << 6) ^ (v1 >> 8)) + (keys[j % 4] + j));
              v3 += v2 + (((v2 << 6) ^ (v2 >> 8)) + (keys[j % 4] + j));
              v2 += v3 + (((v3 << 6) ^ (v3 >> 8)) + (keys[j % 4] + j));
            }
          }
          // Within a block, positions 0 and 4 use the high half of v0, 2 and 6 the high half of
          // v2, and 1, 3, 5 and 7 the low 16 bits of v1 or v3, kept by the char cast.
          switch (i % 8) {
            case 0:
              expectedSignatureArray[i] = (char)((v0 >> 16) ^ expectedSignatureArray[i]);
              break;
            case 1:
              expectedSignatureArray[i] = (char)( v1        ^ expectedSignatureArray[i]);
              break;
            case 2:
              expectedSignatureArray[i] = (char)((v2 >> 16) ^ expectedSignatureArray[i]);
              break;
            case 3:
              expectedSignatureArray[i] = (char)( v3        ^ expectedSignatureArray[i]);
              break;
            case 4:
              expectedSignatureArray[i] = (char)((v0 >> 16) ^ expectedSignatureArray[i]);
              break;
            case 5:
              expectedSignatureArray[i] = (char)( v1        ^ expectedSignatureArray[i]);
              break;
            case 6:
              expectedSignatureArray[i] = (char)((v2 >> 16) ^ expectedSignatureArray[i]);
              break;
            case 7:
              expectedSignatureArray[i] = (char)( v3        ^ expectedSignatureArray[i]);
              break;
          }
        }
        final Class<?> declaringClass = Class.forName(new String(
                expectedSignatureArray, 2, expectedSignatureArray[1]));
        final java.lang.invoke.MethodHandle methodHandle;
        switch (expectedSignatureArray[0]) {
          case 184:
            methodHandle = caller.findStatic(declaringClass, new String(
                expectedSignatureArray, expectedSignatureArray[1] + 3, expectedSignatureArray[expectedSignatureArray[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(
                expectedSignatureArray, expectedSignatureArray[1]
                    + expectedSignatureArray[expectedSignatureArray[1] + 2] + 3,
                expectedSignatureArray.length
                   - (expectedSignatureArray[1]
                       + expectedSignatureArray[expectedSignatureArray[1] + 2] + 3)),
                CompositeFileComparator.class.getClassLoader()));
            break;
          default:
            methodHandle = caller.findVirtual(declaringClass, new String(
                expectedSignatureArray, expectedSignatureArray[1] + 3, expectedSignatureArray[expectedSignatureArray[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(
                expectedSignatureArray, expectedSignatureArray[1]
                    + expectedSignatureArray[expectedSignatureArray[1] + 2] + 3,
                expectedSignatureArray.length
                   - (expectedSignatureArray[1]
                       + expectedSignatureArray[expectedSignatureArray[1] + 2] + 3)),
                CompositeFileComparator.class.getClassLoader()));
            break;
        }
        // asType adapts the found handle to the requested type, such as copyType's Object and int
        // parameters; a handle that cannot be converted throws, which ends in the
        // BootstrapMethodError below.
        result = methodHandle.asType(dynMethodType);
      } catch (final Exception caught) {
        e = caught;
        continue;
      }
      // A ConstantCallSite keeps its target for good, which fits the slot caching that never
      // relinks.
      return new ConstantCallSite(result);
    }
    final Exception ex = e;
    {
      throw new BootstrapMethodError();
    }
  }

  private static void copy( Object source, int srcPos,  Object destination, int dstPos, int length) {
    // Links once through slot 0, then calls invokeExact with parameters declared exactly as
    // copyType, since any mismatch in static types would throw WrongMethodTypeException; anything
    // the target throws is rethrown unwrapped by pass.
    CallSiteLinkage linkage0 = CallSiteLinkage.cells.get(0);
    if (linkage0 == null) {
      try {
        linkage0 = CallSiteLinkage.keep(0, CallSiteLinkage.site(CompositeFileComparator.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
            "", copyType(), ""), null);
      } catch (final LinkageError error) {
        linkage0 = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(source, srcPos, destination, dstPos, length);

    } catch (final Throwable e) {
      throw CallSiteLinkage.<RuntimeException>pass(e);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches a handle to a static method of this class whose shape matches
    // resolveCallSite's parameters; a reflective failure is stored as the mapped LinkageError.
    CallSiteLinkage linkage0 = CallSiteLinkage.cells.get(1);
    if (linkage0 == null) {
      try {
        linkage0 = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(CompositeFileComparator.class, "",
            resolveType()), null);
      } catch (final ReflectiveOperationException e) {
        linkage0 = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (final LinkageError error) {
        linkage0 = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linkage0.get();
  }

  private static MethodType resolveType() {
    // Lookup, String, MethodType and String returning Object: the argument order site passes, with
    // the MethodType third.
    return MethodType.methodType(Object.class,
      new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class,
                      String.class, MethodType.class, String.class});
  }

  private static MethodType copyType() {
    // Source object, source offset, destination object, destination offset and count, returning
    // nothing.
    return MethodType.methodType(void.class,
      new Class<?>[] {Object.class, int.class, Object.class,
                      int.class, int.class});
  }

  private static StringBuilder appendObject( Object receiver, Object arg) {
    // Slot 2 links with appendObjectType; the StringBuilder cast on the result matches the return
    // type that invokeExact checks.
    CallSiteLinkage linkage2 = CallSiteLinkage.cells.get(2);
    if (linkage2 == null) {
      try {
        linkage2 = CallSiteLinkage.keep(2, CallSiteLinkage.site(CompositeFileComparator.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
            "", appendObjectType(), ""), null);
      } catch (final LinkageError error) {
        linkage2 = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (StringBuilder)((CallSite)linkage2.get()).getTarget().invokeExact(receiver, arg);
    } catch (final Throwable e) {
      throw CallSiteLinkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType appendObjectType() {
    // Shared by appendObject and appendElement, which still link into separate slots.
    return MethodType.methodType(StringBuilder.class,
      new Class<?>[] {Object.class, Object.class});
  }

  private static StringBuilder appendChar( Object receiver, char arg) {
    // Slot 3, typed as an Object receiver and a char argument.
    CallSiteLinkage linkage3 = CallSiteLinkage.cells.get(3);
    if (linkage3 == null) {
      try {
        linkage3 = CallSiteLinkage.keep(3, CallSiteLinkage.site(CompositeFileComparator.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
            "", appendCharType(), ""), null);
      } catch (final LinkageError error) {
        linkage3 = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (StringBuilder)((CallSite)linkage3.get()).getTarget().invokeExact(receiver, arg);
    } catch (final Throwable e) {
      throw CallSiteLinkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType appendCharType() {
    return MethodType.methodType(StringBuilder.class,
      new Class<?>[] {Object.class, char.class});
  }

  private static StringBuilder appendSeparator( Object receiver, char arg) {
    // Same type as appendChar but its own slot 4, so it links independently.
    CallSiteLinkage linkage4 = CallSiteLinkage.cells.get(4);
    if (linkage4 == null) {
      try {
        linkage4 = CallSiteLinkage.keep(4, CallSiteLinkage.site(CompositeFileComparator.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
            "", appendCharType(), ""), null);
      } catch (final LinkageError error) {
        linkage4 = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (StringBuilder)((CallSite)linkage4.get()).getTarget().invokeExact(receiver, arg);
    } catch (final Throwable e) {
      throw CallSiteLinkage.<RuntimeException>pass(e);
    }
  }

  private static StringBuilder appendElement( Object receiver, Object arg) {
    // Slot 5, linked with the same type as appendObject.
    CallSiteLinkage linkage5 = CallSiteLinkage.cells.get(5);
    if (linkage5 == null) {
      try {
        linkage5 = CallSiteLinkage.keep(5, CallSiteLinkage.site(CompositeFileComparator.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
            "", appendObjectType(), ""), null);
      } catch (final LinkageError error) {
        linkage5 = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      return (StringBuilder)((CallSite)linkage5.get()).getTarget().invokeExact(receiver, arg);

    } catch (final Throwable e) {
      throw CallSiteLinkage.<RuntimeException>pass(e);
    }
  }

  private static StringBuilder appendCloseBrace( Object receiver, char arg) {
    // Slot 6, the last char-argument helper that toString calls.
    CallSiteLinkage linkage6 = CallSiteLinkage.cells.get(6);
    if (linkage6 == null) {
      try {
        linkage6 = CallSiteLinkage.keep(6, CallSiteLinkage.site(CompositeFileComparator.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
            "", appendCharType(), ""), null);
      } catch (final LinkageError error) {
        linkage6 = CallSiteLinkage.keep(6, null, error);
      }
    }
    try {
      return (StringBuilder)((CallSite)linkage6.get()).getTarget().invokeExact(receiver, arg);

    } catch (final Throwable e) {
      throw CallSiteLinkage.<RuntimeException>pass(e);
    }
  }

  private static String buildString( Object receiver) {
    // Slot 7 produces the final String, with a single Object receiver as toStringType declares.
    CallSiteLinkage linkage7 = CallSiteLinkage.cells.get(7);
    if (linkage7 == null) {
      try {
        linkage7 = CallSiteLinkage.keep(7, CallSiteLinkage.site(CompositeFileComparator.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
            "", toStringType(), ""), null);
      } catch (final LinkageError error) {
        linkage7 = CallSiteLinkage.keep(7, null, error);
      }
    }
    try {
      return (String)((CallSite)linkage7.get()).getTarget().invokeExact(receiver);

    } catch (final Throwable e) {
      throw CallSiteLinkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType toStringType() {
    return MethodType.methodType(String.class,
      new Class<?>[] {Object.class});
  }

}

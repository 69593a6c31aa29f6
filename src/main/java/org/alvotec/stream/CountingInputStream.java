/*
 * Wraps an InputStream and keeps a running total of the bytes it consumes through reads and skips.
 * The total can be read as a long, or as an int with an overflow check, either on its own or read
 * and reset in one step. The counter is only read or changed while holding the instance lock. When
 * the int form overflows, the exception message is built by a chain of private static helpers.
 * Each helper links its target through the bootstrap method on first use and caches the resulting
 * call site, or the linkage failure, in its own slot of a shared nine-cell table.
 */
package org.alvotec.stream;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class CountingInputStream extends ReadHookStream {
  // Used to keep track of the number of bytes read from this stream
  private long byteCount;

  public CountingInputStream(InputStream in) {
    super(in);
  }

  @Override
  public synchronized long skip(long n) throws IOException {
    // Adds what the wrapped stream reports as actually skipped, which may be less than n or zero,
    // so the count follows real progress rather than the request.
    long count = super.skip(n);
    this.byteCount += count;
    return count;
  }

  @Override
  protected synchronized void onBytesRead(int bytesRead) {
    // A result of -1 is left out so an end-of-stream signal never lowers the total; any other
    // value, including 0, is added as given.
    if (bytesRead != -1) {
      this.byteCount += bytesRead;
    }
  }

  /**
   * Returns the number of bytes read from this stream. If this byte count is
   * greater than Integer.MAX_VALUE (0x7FFFFFFF), an ArithmeticException is
   * thrown.
   */
  public int getCount() {
    long retval = getByteCount();
    // A count of exactly 2,147,483,647 still fits and is returned; 3,000,000,000 exceeds it and
    // throws, and the stored count is left unchanged.
    if (retval > Integer.MAX_VALUE) {
      // The message is built from the inside out: a prefix is appended to a fresh StringBuilder,
      // then the long value, then a suffix, and the result is turned into a String. Each step runs
      // through its own lazily linked call site.
      throw new ArithmeticException(finishCountText(appendCountSuffix(appendCountValue(appendCountPrefix(new StringBuilder(), z$b.P("")), retval), z$b.P(""))));
    }
    return (int) retval;
  }

  public int getAndResetCount() {
    long retval = getAndResetByteCount();
    // Unlike getCount, the counter has already been zeroed by the time this check fails, so the
    // overflowing total survives only in the exception message.
    if (retval > Integer.MAX_VALUE) {
      throw new ArithmeticException(finishResetText(appendResetSuffix(appendResetValue(appendResetPrefix(new StringBuilder(), z$b.P("")), retval), z$b.P(""))));
    }
    return (int) retval;
  }

  /**
   * Synchronized so the 64-bit read cannot interleave with an update from another thread.
   */
  public synchronized long getByteCount() {
    return this.byteCount;
  }

  public synchronized long getAndResetByteCount() {
    // Reading and zeroing under one lock means bytes counted by a concurrent read land in this
    // result or in the next one, never in neither.
    long retval = this.byteCount;
    this.byteCount = 0;
    return retval;
  }

  /**
   * Bootstrap for the invokedynamic call sites of this class: the encoded data,
   * keyed by the call site name, yields the owner class, method name and
   * descriptor of the target method.
   */
  private static Object bootstrap(MethodHandles.Lookup lk, String factory_kind, MethodType type, String data) {
    boolean success = false;
    Object result = null;
    Exception err = null;
    // The try block sets success to true first, so an exception ends the loop and falls through to
    // the BootstrapMethodError below. A successful pass returns from inside the loop.
    while(success == false) {
      try {
        success = true;
        int x0 = 0;
        int y0 = 0;
        int x1 = 0;
        int y1 = 0;
        int[] h = new int[4];
        char[] chars = factory_kind.toCharArray();
        // Packs factory_kind's first eight chars, two per int with the odd-indexed char in the
        // high half, into a four-int key. A shorter string throws inside the try and ends in
        // BootstrapMethodError.
        h[0] = (chars[1] << 16 | chars[0]);
        h[1] = (chars[3] << 16 | chars[2]);
        h[2] = (chars[5] << 16 | chars[4]);
        h[3] = (chars[7] << 16 | chars[6]);
        chars = data.toCharArray();
        int length = chars.length;
        for(int i = 0; i < length; i = i + 1) {
          // Refresh the key stream every eight chars
          if(i % 8 == 0) {
            // The 48 rounds mix both accumulator pairs with the key. The accumulators carry over
            // between refreshes, so every block of eight chars depends on all earlier blocks.
            for(int round = 0; round <= 47; round = round + 1) {
              y0 = y0 + (x0 + (x0 << 6 ^ x0 >> 8) + (h[round % 4] + round));
              x0 = x0 + (y0 + (y0 << 6 ^ y0 >> 8) + (h[round % 4] + round));
              y1 = y1 + (x1 + (x1 << 6 ^ x1 >> 8) + (h[round % 4] + round));
              x1 = x1 + (y1 + (y1 << 6 ^ y1 >> 8) + (h[round % 4] + round));
            }
          }
          // Positions 0 and 4 use the high 16 bits of x0, and positions 2 and 6 those of x1. Odd
          // positions use y0 or y1, truncated to their low 16 bits by the char cast.
          switch (i % 8) {
            case 0: chars[i] = ((char)((x0 >> 16 ^ chars[i]))); break;
            case 1: chars[i] = ((char)((y0 ^ chars[i]))); break;
            case 2: chars[i] = ((char)((x1 >> 16 ^ chars[i]))); break;
            case 3: chars[i] = ((char)((y1 ^ chars[i]))); break;
            case 4: chars[i] = ((char)((x0 >> 16 ^ chars[i]))); break;
            case 5: chars[i] = ((char)((y0 ^ chars[i]))); break;
            case 6: chars[i] = ((char)((x1 >> 16 ^ chars[i]))); break;
            case 7: chars[i] = ((char)((y1 ^ chars[i]))); break;
          }
        }
        // After decoding, chars[1] holds the class-name length and the name starts at index 2. For
        // chars[1] = 5 the name fills indices 2 to 6, its member-name length sits at 7 and the
        // member name starts at 8.
        Class<?> lookup_cls = Class.forName(new String(chars, 2, chars[1]));
        switch (chars[0]) {
          // A leading value of 184 selects a static lookup and any other value a virtual one. The
          // descriptor fills the rest of the array after the member name, and asType adapts the
          // handle to the call site's requested type.
          case 184: result = lk.findStatic(lookup_cls, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + chars[chars[1] + 2] + 3), (chars.length - (chars[1] + chars[chars[1] + 2] + 3))), CountingInputStream.class.getClassLoader())).asType(type); break;
          default: result = lk.findVirtual(lookup_cls, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + chars[chars[1] + 2] + 3), (chars.length - (chars[1] + chars[chars[1] + 2] + 3))), CountingInputStream.class.getClassLoader())).asType(type);
        }
      }
      catch (Exception e) {
        err = e; continue;
      }
      return new ConstantCallSite(((MethodHandle)result));
    }
    throw new BootstrapMethodError();
  }

  /**
   * One slot per call site, written at most once, holding either the linked object or the
   * LinkageError raised while linking it.
   */
  private static final class CallSiteLinkage {
    /**
     * Cell 1 holds the bootstrap handle. Cells 0 and 2 to 8 hold the call sites of the message
     * helpers.
     */
    final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(9);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first stored entry, so threads racing to link the same cell
      // all get back that same instance.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown on every later use rather than retrying the link.
      if(this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        Object callsite = bootstrap.invokeWithArguments(arguments);
        if(callsite instanceof java.lang.invoke.CallSite == false) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType. The check guarantees that invokeExact with
        // that exact signature will match the target.
        if(((java.lang.invoke.CallSite)callsite).getTarget().type().equals(arguments[2]) == false) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return callsite;
      }
      catch(Error err) { throw err; }
      catch(Throwable err) {
        throw new BootstrapMethodError(err);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        // Rejects bootstraps that do not take a Lookup first. identity on the type in arguments[2]
        // then checks the returned constant against that class.
        if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch(Error err) { throw err; }
      catch(Throwable err) {
        throw new BootstrapMethodError(err);
      }
    }

    /**
     * A LinkageError cause is passed through as is. Otherwise the default
     * IncompatibleClassChangeError is replaced by the error matching the reflective exception's
     * type, and its cause is set.
     */
    static LinkageError failure(ReflectiveOperationException err) {
      if(err.getCause() instanceof LinkageError) {
        return (LinkageError)err.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(err.getMessage());
      if(err instanceof IllegalAccessException) {
        result = new IllegalAccessError(err.getMessage());
      }
      if(err instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(err.getMessage());
      }
      if(err instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(err.getMessage());
      }
      result.initCause(err.getCause() == null ? err : err.getCause());
      return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
      throw (T)err;
    }
  }

  private static String finishCountText(Object value) {
    // Links on first use. A link failure is cached too, so later calls fail the same way.
    CallSiteLinkage s = CallSiteLinkage.cells.get(0);
    if(s == null) {
      try {
        s = CallSiteLinkage.keep(0, CallSiteLinkage.site(CountingInputStream.bootstrapHandle(), MethodHandles.lookup(), "", CountingInputStream.toStringType(), ""), null);
      }
      catch(LinkageError err) {
        s = CallSiteLinkage.keep(0, null, err);
      }
    }
    try {
      // invokeExact needs the call's exact type, here (Object)String, given by the Object argument
      // and the String cast; dropping the cast would change the type and fail.
      return (String)((CallSite)s.get()).getTarget().invokeExact(value);
    }
    catch(Throwable err) {
      throw CallSiteLinkage.pass(err);
    }
  }

  /**
   * Cell 1 is shared by all nine helpers, so the bootstrap handle is looked up once no matter
   * which helper links first.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage s = CallSiteLinkage.cells.get(1);
    if(s == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(CountingInputStream.class, "", CountingInputStream.bootstrapType());
        s = CallSiteLinkage.keep(1, handle, null);
      }
      catch(ReflectiveOperationException err) {
        s = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
      }
      catch(LinkageError err) {
        s = CallSiteLinkage.keep(1, null, err);
      }
    }
    return (MethodHandle)s.get();
  }

  private static MethodType bootstrapType() {
    // Matches the bootstrap method's parameter list: lookup, name, type and data string, returning
    // Object.
    final Class<?> args[] = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
    return MethodType.methodType(Object.class, args);
  }

  private static MethodType toStringType() {
    final Class<?> args[] = new Class<?>[] { Object.class };
    return MethodType.methodType(String.class, args);
  }

  /**
   * Cell 2, with type (Object, Object)StringBuilder. It appends the suffix for the getCount
   * message.
   */
  private static StringBuilder appendCountSuffix(Object builder, Object part) {
    CallSiteLinkage s = CallSiteLinkage.cells.get(2);
    if(s == null) {
      try {
        s = CallSiteLinkage.keep(2, CallSiteLinkage.site(CountingInputStream.bootstrapHandle(), MethodHandles.lookup(), "", CountingInputStream.appendType(), ""), null);
      }
      catch(LinkageError err) {
        s = CallSiteLinkage.keep(2, null, err);
      }
    }
    try {
      return (StringBuilder)((CallSite)s.get()).getTarget().invokeExact(builder, part);
    }
    catch(Throwable err) {
      throw CallSiteLinkage.pass(err);
    }
  }

  private static MethodType appendType() {
    final Class<?> args[] = new Class<?>[] {Object.class, Object.class};
    return MethodType.methodType(StringBuilder.class, args);
  }

  /**
   * Cell 3 takes a primitive long, so invokeExact must receive a long here and not a boxed value.
   */
  private static StringBuilder appendCountValue(Object builder, long value) {
    CallSiteLinkage s = CallSiteLinkage.cells.get(3);
    if(s == null) {
      try {
        s = CallSiteLinkage.keep(3, CallSiteLinkage.site(CountingInputStream.bootstrapHandle(), MethodHandles.lookup(), "", CountingInputStream.appendLongType(), ""), null);
      }
      catch(LinkageError err) {
        s = CallSiteLinkage.keep(3, null, err);
      }
    }
    try {
      return (StringBuilder)((CallSite)s.get()).getTarget().invokeExact(builder, value);
    }
    catch(Throwable err) {
      throw CallSiteLinkage.pass(err);
    }
  }

  private static MethodType appendLongType() {
    final Class<?> args[] = new Class<?>[] { Object.class, long.class };
    return MethodType.methodType(StringBuilder.class, args);
  }

  /**
   * Cell 4 starts the getCount message on a fresh builder.
   */
  private static StringBuilder appendCountPrefix(Object builder, Object part) {
    CallSiteLinkage s = CallSiteLinkage.cells.get(4);
    if(s == null) {
      try {
        s = CallSiteLinkage.keep(4, CallSiteLinkage.site(CountingInputStream.bootstrapHandle(), MethodHandles.lookup(), "", CountingInputStream.appendType(), ""), null);
      }
      catch(LinkageError err) {
        s = CallSiteLinkage.keep(4, null, err);
      }
    }
    try {
      return (StringBuilder)((CallSite)s.get()).getTarget().invokeExact(builder, part);
    }
    catch(Throwable err) {
      throw CallSiteLinkage.pass(err);
    }
  }

  /**
   * Cell 5 mirrors cell 0 for the getAndResetCount message, but is linked and cached on its own.
   */
  private static String finishResetText(Object value) {
    CallSiteLinkage s = CallSiteLinkage.cells.get(5);
    if(s == null) {
      try {
        s = CallSiteLinkage.keep(5, CallSiteLinkage.site(CountingInputStream.bootstrapHandle(), MethodHandles.lookup(), "", CountingInputStream.toStringType(), ""), null);
      }
      catch(LinkageError err) {
        s = CallSiteLinkage.keep(5, null, err);
      }
    }
    try {
      return (String)((CallSite)s.get()).getTarget().invokeExact(value);
    }
    catch(Throwable err) {
      throw CallSiteLinkage.pass(err);
    }
  }

  /**
   * Cell 6 appends the suffix for the reset message.
   */
  private static StringBuilder appendResetSuffix(Object builder, Object part) {
    CallSiteLinkage s = CallSiteLinkage.cells.get(6);
    if(s == null) {
      try {
        s = CallSiteLinkage.keep(6, CallSiteLinkage.site(CountingInputStream.bootstrapHandle(), MethodHandles.lookup(), "", CountingInputStream.appendType(), ""), null);
      }
      catch(LinkageError err) {
        s = CallSiteLinkage.keep(6, null, err);
      }
    }
    try {
      return (StringBuilder)((CallSite)s.get()).getTarget().invokeExact(builder, part);
    }
    catch(Throwable err) {
      throw CallSiteLinkage.pass(err);
    }
  }

  /**
   * Cell 7 appends the long count for the reset message.
   */
  private static StringBuilder appendResetValue(Object builder, long value) {
    CallSiteLinkage s = CallSiteLinkage.cells.get(7);
    if(s == null) {
      try {
        s = CallSiteLinkage.keep(7, CallSiteLinkage.site(CountingInputStream.bootstrapHandle(), MethodHandles.lookup(), "", CountingInputStream.appendLongType(), ""), null);
      }
      catch(LinkageError err) {
        s = CallSiteLinkage.keep(7, null, err);
      }
    }
    try {
      return (StringBuilder)((CallSite)s.get()).getTarget().invokeExact(builder, value);
    }
    catch(Throwable err) {
      throw CallSiteLinkage.pass(err);
    }
  }

  /**
   * Cell 8 starts the reset message on a fresh builder. It shares appendType with cells 2, 4 and
   * 6.
   */
  private static StringBuilder appendResetPrefix(Object builder, Object part) {
    CallSiteLinkage s = CallSiteLinkage.cells.get(8);
    if(s == null) {
      try {
        s = CallSiteLinkage.keep(8, CallSiteLinkage.site(CountingInputStream.bootstrapHandle(), MethodHandles.lookup(), "", CountingInputStream.appendType(), ""), null);
      }
      catch(LinkageError err) {
        s = CallSiteLinkage.keep(8, null, err);
      }
    }
    try {
      return (StringBuilder)((CallSite)s.get()).getTarget().invokeExact(builder, part);
    }
    catch(Throwable err) {
      throw CallSiteLinkage.pass(err);
    }
  }
}

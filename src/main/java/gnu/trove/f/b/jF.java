/*
 * Implements the ao callback so that each short key and float value passed to a is appended to a
 * shared StringBuilder, with one separator text before every entry but the first and another
 * between each key and its value. Every append goes through a private static helper that links a
 * call site once, through resolveBootstrap, and then calls its target with invokeExact.
 * CallSiteLink cells keep the linked sites, the bootstrap handle and any linkage error, so later
 * calls reuse them and a failed link keeps rethrowing the same error.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import gnu.trove.g.ao;

/**
 * Procedure that appends each short/float entry to a builder.
 */
class jF implements ao {
  /**
   * Receives every appended piece; nothing here clears it, so text from successive calls to a
   * accumulates in order.
   */
  final StringBuilder builder;

  final jE parent;

  /**
   * True until the first entry is written, so the entry separator goes only between entries: for
   * entries (1, 2.0f) then (3, 4.0f), the second call writes the separator before its key and the
   * first does not.
   */
  private boolean first;

  jF(jE map, StringBuilder builder) {
    this.parent = map;
    this.builder = builder;
    this.first = true;
  }

  /**
   * Appends one entry and always returns true, so an iteration that stops on a false result goes
   * on through every entry.
   */
  @Override
  public boolean a(short key, float value) {
    if (this.first) {
      this.first = false;
    } else {
      appendSeparator(this.builder, bX$dz.y(""));
    }
    // The short key widens to int to fit appendShort's int parameter, which must match that site's
    // (Object, int) type for invokeExact.
    appendShort(this.builder, key);
    appendValueSeparator(this.builder, bX$dz.y(""));
    appendFloat(this.builder, value);
    return true;
  }

  /**
   * Bootstrap method: packs the first eight chars of originalString into four key words, XORs
   * inlineCacheLinkKey with a keystream built from them, reads an owner class, member name and
   * descriptor out of the result, looks the member up, adapts it to type and fixes it in a
   * ConstantCallSite. A string shorter than eight chars, bad offsets or a failed lookup all raise
   * exceptions that end in BootstrapMethodError.
   */
  private static Object resolveBootstrap(MethodHandles.Lookup lookup, String originalString, MethodType type, String inlineCacheLinkKey) {
    int attempt = 0;
    // The body runs at most once: attempt becomes 2 before any step can fail, so the continue in
    // the catch re-tests the condition, leaves the loop and reaches the throw.
    while (attempt == 0) {
      MethodHandle handle;
      try {
        attempt = 2;
        int m0 = 0;
        int m1 = 0;
        int m2 = 0;
        int m3 = 0;
        int[] key = new int[4];
        char[] nameChars = originalString.toCharArray();
        // Each key word holds the odd-indexed char in its high 16 bits and the even-indexed one in
        // its low 16 bits, e.g. chars 0x0001 and 0x0002 give 0x00020001.
        key[0] = nameChars[1] << 16 | nameChars[0];
        key[1] = nameChars[3] << 16 | nameChars[2];
        key[2] = nameChars[5] << 16 | nameChars[4];
        key[3] = nameChars[7] << 16 | nameChars[6];
        char[] decoded = inlineCacheLinkKey.toCharArray();
        int length = decoded.length;
        for (int index = 0; index < length; index++) {
          // the keystream is advanced once for every eight characters
          if (index % 8 == 0) {
            // Each block runs 48 rounds that cycle through all four key words, mixing the pairs
            // m0/m1 and m2/m3 separately; the state carries over, so every block of eight chars
            // gets fresh words.
            for (int round = 0; round <= 47; round++) {
              m1 += m0 + (m0 << 6 ^ m0 >> 8) + (key[round % 4] + round);
              m0 += m1 + (m1 << 6 ^ m1 >> 8) + (key[round % 4] + round);
              m3 += m2 + (m2 << 6 ^ m2 >> 8) + (key[round % 4] + round);
              m2 += m3 + (m3 << 6 ^ m3 >> 8) + (key[round % 4] + round);
            }
          }
          // Even positions use the high 16 bits of m0 or m2 and odd positions the low 16 bits of
          // m1 or m3, kept by the char cast; positions 4 to 7 reuse the words of 0 to 3, e.g.
          // index 9 gives 9 % 8 = 1 and takes m1.
          switch (index % 8) {
            case 0:
              decoded[index] = (char) (m0 >> 16 ^ decoded[index]);
              break;
            case 1:
              decoded[index] = (char) (m1 ^ decoded[index]);
              break;
            case 2:
              decoded[index] = (char) (m2 >> 16 ^ decoded[index]);
              break;
            case 3:
              decoded[index] = (char) (m3 ^ decoded[index]);
              break;
            case 4:
              decoded[index] = (char) (m0 >> 16 ^ decoded[index]);
              break;
            case 5:
              decoded[index] = (char) (m1 ^ decoded[index]);
              break;
            case 6:
              decoded[index] = (char) (m2 >> 16 ^ decoded[index]);
              break;
            case 7:
              decoded[index] = (char) (m3 ^ decoded[index]);
              break;
            default:
              break;
          }
        }
        // decoded[0] is the invoke kind, decoded[1] the owner name length;
        // the member name follows with its length in front, then the descriptor
        Class owner = Class.forName(new String(decoded, 2, decoded[1]));
        MethodHandle target;
        switch (decoded[0]) {
          case '\u00b8':
            // With owner length 5, the owner takes chars 2 to 6, char 7 holds the name length and
            // the name starts at 8; a name of length 4 puts the descriptor at 5 + 4 + 3 = 12,
            // running to the end and resolved with this class's loader.
            target = lookup.findStatic(owner, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3,
                decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), jF.class.getClassLoader()));
            break;
          default:
            target = lookup.findVirtual(owner, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3,
                decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), jF.class.getClassLoader()));
            break;
        }
        // asType adapts the found handle to the caller's type; an incompatible type throws
        // WrongMethodTypeException, which also ends in BootstrapMethodError.
        handle = target.asType(type);
      } catch (Exception e) {
        continue;
      }
      return new ConstantCallSite(handle);
    }
    throw new BootstrapMethodError();
  }

    /** Appends the entry separator through a dynamically linked call site. */
    private static StringBuilder appendSeparator(final Object arg$builder0, final Object arg$separator1) {
        // Cell 0 holds this site: the first caller links it, later callers reuse it, and a stored
        // LinkageError is rethrown on each call rather than linking again.
        CallSiteLink callSiteLink = CallSiteLink.cells.get(0);
        if (callSiteLink == null) {
            try {
                callSiteLink = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "",  objectPairType(), ""), null);
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact demands static types equal to the site type (Object, Object) returning
            // StringBuilder, hence the Object parameters and the cast on the result.
            return (StringBuilder)((CallSite)callSiteLink.get()).getTarget().invokeExact(arg$builder0, arg$separator1);
        }
        catch (final Throwable handled) {
            // pass rethrows the throwable unchanged, checked or not; the throw keyword only ends
            // the path for the compiler.
            throw CallSiteLink.pass(handled);
        }
    }

    /**
     * Cell 1 caches the handle for a static method of jF with bootstrapType; a reflective failure
     * is converted by failure into a LinkageError and kept like a link error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink callSiteLink = CallSiteLink.cells.get(1);
        if (callSiteLink == null) {
            try {
                callSiteLink = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(jF.class, "", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException e) {
                callSiteLink = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLink.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType objectPairType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /** Appends the short key through a dynamically linked call site. */
    private static StringBuilder appendShort(final Object arg$builder0, final int arg$index1) {
        CallSiteLink callSiteLink = CallSiteLink.cells.get(2);
        if (callSiteLink == null) {
            try {
                callSiteLink = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "",  objectIntType(), ""), null);
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(2, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)callSiteLink.get()).getTarget().invokeExact(arg$builder0, arg$index1);
        }
        catch (final Throwable handled) {
            throw CallSiteLink.pass(handled);
        }
    }

    private static MethodType objectIntType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Integer.TYPE);
    }

    /** Appends the separator between key and value through a dynamically linked call site. */
    private static StringBuilder appendValueSeparator(final Object arg$builder0, final Object arg$separator1) {
        // Cell 3 is a separate site of the same (Object, Object) type as cell 0, so each separator
        // links on its own.
        CallSiteLink callSiteLink = CallSiteLink.cells.get(3);
        if (callSiteLink == null) {
            try {
                callSiteLink = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "",  objectPairType(), ""), null);
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(3, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)callSiteLink.get()).getTarget().invokeExact(arg$builder0, arg$separator1);
        }
        catch (final Throwable handled) {
            throw CallSiteLink.pass(handled);
        }
    }

    /** Appends the float value through a dynamically linked call site. */
    private static StringBuilder appendFloat(final Object arg$builder0, final float arg$value1) {
        // Cell 4 carries the float value as a primitive, matching objectFloatType.
        CallSiteLink callSiteLink = CallSiteLink.cells.get(4);
        if (callSiteLink == null) {
            try {
                callSiteLink = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "",  objectFloatType(), ""), null);
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(4, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)callSiteLink.get()).getTarget().invokeExact(arg$builder0, arg$value1);
        }
        catch (final Throwable handled) {
            throw CallSiteLink.pass(handled);
        }
    }

    private static MethodType objectFloatType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Float.TYPE);
    }

    /** Holds each linked value, or the error that linking it raised, in its cell. */
    private static final class CallSiteLink {

        /**
         * Five cells: 0, 2, 3 and 4 hold call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLink> cells;

        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(5);
        }

        CallSiteLink(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet only replaces null, so when threads race the first stored link wins
            // and every caller gets back whatever the cell holds.
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap, then requires a CallSite whose target type equals arguments[2], the
         * expected MethodType; Errors pass through and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object callsite = bootstrap.invokeWithArguments(arguments);
                if (!(callsite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callsite).getTarget().type().equals((Object)arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callsite;
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup, then passes
         * its result through an identity handle for the class in arguments[2], which casts it to
         * that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError,
         * with the original cause, or the exception itself, attached.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = (LinkageError)new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = (LinkageError)new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = (LinkageError)new NoSuchFieldError(e.getMessage());
            }
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        /**
         * T is inferred at each call, letting a checked throwable leave without a throws clause;
         * the declared return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

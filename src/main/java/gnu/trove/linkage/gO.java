/*
 * Collects each char it is handed into the shared StringBuilder a, writing a separator ahead of
 * every char but the first, so a run of calls to a yields the chars joined by that separator. The
 * appends never call the builder directly: each helper reads its slot in CallSiteLinker.cells,
 * links it on first use by running a bootstrap handle and caching the resulting CallSite or
 * LinkageError, then calls the site's target with invokeExact. The bootstrap rebuilds a class,
 * member name and descriptor from its encoded argument and binds a ConstantCallSite to that
 * method, so each slot keeps one target.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.gN;
import gnu.trove.g.q;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class gO implements q {

  /**
   * Destination shared with whoever built this object; each accepted char is appended to it in
   * place.
   */
  final StringBuilder a;
  /**
   * Stored from the constructor's owner argument; method a reads only the builder and the flag.
   */
  final gN b;
  /**
   * True until the first char arrives; this is what keeps a separator from leading the output.
   */
  private boolean c;

  public gO(gN owner, StringBuilder builder) {
    this.b = owner;
    this.a = builder;
    // Starts true so the first call writes no separator; nothing resets it, so one instance serves
    // one join.
    this.c = true;
  }

  /**
   * Example: chars 'x', 'y', 'z' give x, then separator and y, then separator and z, so three
   * chars bring two separators.
   */
  @Override
  public boolean a(char each) {
    if (c)
      c = false;
    else
      appendSeparator(a, bX$dz.y(""));

    appendChar(a, each);

    // Always returns true; no char makes this method report a stop.
    return true;
  }

// Bootstrap for the call sites below: decodes the owner class, member name and descriptor
// from the encoded string and binds a constant call site to that method.
private static Object ie(MethodHandles.Lookup lookup, final String s, MethodType type, final String encoded) {
	Object result = null;
	Exception callSiteError = null;
	// state begins at 0 so the loop body runs, and the try sets it to 2 at once, so a caught
	// exception's continue re-checks the condition, leaves the loop and reaches the
	// BootstrapMethodError at the end.
	int state = 0;
	while (state == 0) {
		MethodHandle handleCS;
		try {
			state = 2;
			int word0 = 0;
			int word1 = 0;
			int word2 = 0;
			int word3 = 0;
			final int[] seedWords = new int[4];
			final char[] seedChars = s.toCharArray();
			// Packs the first eight chars of s into four ints, two chars each, the higher-indexed
			// char in the upper 16 bits; an s shorter than eight chars throws here and ends in
			// BootstrapMethodError.
			seedWords[0] = seedChars[1] << 16 | seedChars[0];
			seedWords[1] = seedChars[3] << 16 | seedChars[2];
			seedWords[2] = seedChars[5] << 16 | seedChars[4];
			seedWords[3] = seedChars[7] << 16 | seedChars[6];
			char[] chars = encoded.toCharArray();
			final int length = chars.length;
			// Each char of the encoded text is XORed with a key value; the four words are re-mixed
			// before every group of eight chars, so positions 0-7 share one mixing and 8-15 the
			// next.
			for (int position = 0; position < length; position++) {
				if (position % 8 == 0) {
					// 48 rounds of add, shift and XOR advance all four words, the seed word picked
					// by round % 4; overflow wraps as int arithmetic does.
					for (int round = 0; round <= 47; round++) {
						word1 += word0 + (word0 << 6 ^ word0 >> 8) + (seedWords[round % 4] + round);
						word0 += word1 + (word1 << 6 ^ word1 >> 8) + (seedWords[round % 4] + round);
						word3 += word2 + (word2 << 6 ^ word2 >> 8) + (seedWords[round % 4] + round);
						word2 += word3 + (word3 << 6 ^ word3 >> 8) + (seedWords[round % 4] + round);
					}
				}
				// Even slots in a group take the upper 16 bits of a word, odd slots the lower 16
				// bits through the char cast, cycling word0 to word3 twice per group.
				switch (position % 8) {
				case 0:
					chars[position] = (char) (word0 >> 16 ^ chars[position]);
					break;
				case 1:
					chars[position] = (char) (word1 ^ chars[position]);
					break;
				case 2:
					chars[position] = (char) (word2 >> 16 ^ chars[position]);
					break;
				case 3:
					chars[position] = (char) (word3 ^ chars[position]);
					break;
				case 4:
					chars[position] = (char) (word0 >> 16 ^ chars[position]);
					break;
				case 5:
					chars[position] = (char) (word1 ^ chars[position]);
					break;
				case 6:
					chars[position] = (char) (word2 >> 16 ^ chars[position]);
					break;
				case 7:
					chars[position] = (char) (word3 ^ chars[position]);
					break;
				}
			}
			// Decoded layout: chars[0] picks the lookup kind, chars[1] is the class name length L
			// with the name from index 2, chars[L+2] is the member name length M, the name sits at
			// L+3, and the descriptor runs from L+M+3 to the end; with L=5 and M=3 the descriptor
			// starts at index 11.
			final Class<?> target = Class.forName(new String(chars, 2, chars[1]));
			MethodHandle found;
			switch (chars[0]) {
			case '\u00b8':
				found = lookup.findStatic(target, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(chars,
								chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
								gO.class.getClassLoader()));
				break;
			default:
				found = lookup.findVirtual(target, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(chars,
								chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
								gO.class.getClassLoader()));
				break;
			}
			// asType adapts the found handle to the type the call site requested, such as an
			// Object receiver; a mismatch throws and is caught below.
			handleCS = found.asType(type);
		} catch (Exception failure) {
			callSiteError = failure;
			continue;
		}
		// A ConstantCallSite fixes its target, so the site cached in CallSiteLinker never relinks.
		return new ConstantCallSite(handleCS);
	}
	throw new BootstrapMethodError();
}

  /**
   * Appends separator to target through slot 0, typed (Object, Object) returning StringBuilder.
   */
  private static StringBuilder appendSeparator(java.lang.Object target, java.lang.Object separator) {
    CallSiteLinker cell;
    try {
      cell = CallSiteLinker.cells.get(
          (int)(0)
      );
      // On first use the slot is linked; if two threads race, keep stores only the first result
      // and both continue with it.
      if (cell  == null) {
        try {
          cell = CallSiteLinker.keep((int)0, 
              CallSiteLinker.site(
                  (java.lang.invoke.MethodHandle)bootstrapHandle(), 
                  (java.lang.invoke.MethodHandles.Lookup)java.lang.invoke.MethodHandles.lookup(), 
                  (java.lang.String)"", 
                  (java.lang.invoke.MethodType)objectObjectType(), 
                  (java.lang.String)""
              ), null
          );
        } catch (java.lang.LinkageError e) {
          // A LinkageError is cached as well, so later calls rethrow it from get() without running
          // the bootstrap again.
          cell = CallSiteLinker.keep((int)0, null, e);
        }
      }
      // invokeExact requires the call's static types to match the site type exactly, Object and
      // Object in and StringBuilder out, hence the casts.
      return
          (java.lang.StringBuilder)((CallSite)cell
              .get())
              .getTarget()
              .invokeExact(target, separator);
    } catch (java.lang.Throwable th) {
      // pass rethrows any Throwable unchanged, checked or not, without wrapping it.
      throw CallSiteLinker.pass(th);
    }
  }

  /**
   * Resolves once a static method of this class with the bootstrapType signature and caches it in
   * slot 1, which the linking of slots 0 and 2 shares.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    CallSiteLinker cell = CallSiteLinker.cells.get((int)1);
    if (cell == null) {
      try {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        cell = CallSiteLinker.keep(
            (int)1, 
            (lookup
                .findStatic(
                    (java.lang.Class)gO.class, 
                    (java.lang.String)"", 
                    (java.lang.invoke.MethodType)bootstrapType()
                )), null
        );
      } catch (java.lang.ReflectiveOperationException failure) {
        // failure turns the reflective exception into a matching LinkageError so the slot can
        // store it and get() can rethrow it.
        cell = CallSiteLinker.keep((int)1, null,
            CallSiteLinker
                .failure((java.lang.ReflectiveOperationException)failure));
      } catch (java.lang.LinkageError e) {
        cell = CallSiteLinker.keep((int)1, null, e);
      }
    }
    return
        (java.lang.invoke.MethodHandle)cell.get();
  }

  /**
   * Signature (Lookup, String, MethodType, String) returning Object, matching the four arguments
   * site passes.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.Class<?>[] specification = new java.lang.Class[4];
    specification[0] = java.lang.invoke.MethodHandles.Lookup.class;
    specification[1] = java.lang.String.class;
    specification[2] = java.lang.invoke.MethodType.class;
    specification[3] = java.lang.String.class;
    return
        java.lang.invoke.MethodType.methodType(
            java.lang.Object.class
, specification
        );
  }

  private static java.lang.invoke.MethodType objectObjectType() {
    java.lang.Class<?>[] specification = new java.lang.Class[2];
    specification[0] = java.lang.Object.class;
    specification[1] = java.lang.Object.class;
    return
        java.lang.invoke.MethodType.methodType(
            java.lang.StringBuilder.class
, specification
        );
  }

  /**
   * Same link-then-invoke steps as appendSeparator, on slot 2 with type (Object, char) returning
   * StringBuilder, so the char reaches the target unboxed.
   */
  private static StringBuilder appendChar(java.lang.Object target, char value) {
    CallSiteLinker cell;
    try {
      cell = CallSiteLinker.cells.get(
          (int)(2)
      );
      if (cell  == null) {
        try {
          cell = CallSiteLinker.keep((int)2, 
              CallSiteLinker.site(
                  (java.lang.invoke.MethodHandle)bootstrapHandle(), 
                  (java.lang.invoke.MethodHandles.Lookup)java.lang.invoke.MethodHandles.lookup(), 
                  (java.lang.String)"", 
                  (java.lang.invoke.MethodType)charType(), 
                  (java.lang.String)""
              ), null
          );
        } catch (java.lang.LinkageError e) {
          cell = CallSiteLinker.keep((int)2, null, e);
        }
      }
      return
          (java.lang.StringBuilder)((CallSite)cell
              .get())
              .getTarget()
              .invokeExact(target, value);
    } catch (java.lang.Throwable th) {
      throw CallSiteLinker.pass(th);
    }
  }

  private static java.lang.invoke.MethodType charType() {
    java.lang.Class<?>[] specification = new java.lang.Class[2];
    specification[0] = java.lang.Object.class;
    specification[1] = char.class;
    return
        java.lang.invoke.MethodType.methodType(
            java.lang.StringBuilder.class
, specification
        );
  }

  // Caches each linked call site, or the linkage failure, per cell.
  private static final class CallSiteLinker {
    /**
     * Slot 0 holds the separator site, 1 the bootstrap handle, 2 the char site; keep only fills
     * empty slots, so once set a slot never changes.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(3);
    final Object value;
    final LinkageError error;
  
    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
  
    /**
     * Publishes only if the slot is still empty, then returns whatever the slot holds, so a thread
     * that loses the race gets the winner's entry.
     */
    static CallSiteLinker keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteLinker(value, error));
      return cells.get(index);
    }
  
    /**
     * Rethrows the cached error on every call if one was stored, otherwise returns the cached
     * value.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }
  
    /**
     * Runs the bootstrap with args and requires a CallSite whose target type equals args[2], the
     * requested MethodType; Errors pass through, other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object result = handle.invokeWithArguments(args);
  
        if (!(result instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)result).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
  
        return result;
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }
  
    /**
     * Needs a handle with at least two parameters, the first a Lookup; the result is run through
     * identity of the class in args[2], which fails if it is not of that type.
     */
    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2 ||
            handle.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
  
        MethodHandle constantGetter =
            MethodHandles.identity((Class<?>)args[2]);
  
        return constantGetter.
            invoke(handle.invokeWithArguments(args));
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }
  
    /**
     * Returns a LinkageError cause as it is; otherwise maps access, missing-method and
     * missing-field exceptions to their Error counterparts, defaulting to
     * IncompatibleClassChangeError, with the cause or the exception itself attached.
     */
    static LinkageError failure(java.lang.ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError)
        return (LinkageError)failure.getCause();
  
      LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException)
        result = new IllegalAccessError(failure.getMessage());
      if (failure instanceof NoSuchMethodException)
        result = new NoSuchMethodError(failure.getMessage());
      if (failure instanceof NoSuchFieldException)
        result = new NoSuchFieldError(failure.getMessage());
      result.initCause(failure.getCause() == null ? failure : failure.getCause());
  
      return result;
    }
  
    /**
     * The cast to T is erased, so x is rethrown as it is; the RuntimeException return type only
     * lets callers write throw pass(th).
     */
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable x) throws T {
      throw (T)x;
    }
  }
}

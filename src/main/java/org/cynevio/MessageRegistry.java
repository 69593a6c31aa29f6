/*
 * Maps eleven NamedValue classes to a name string and an int id from 0 to 10, and maps an id back
 * to its class. typeOf and idOf use the same pairs, so typeOf(idOf(t)) returns t for every listed
 * class. An unknown class or id raises IllegalArgumentException, whose message is built through a
 * chain of private helpers. Each helper links a call site once via bootstrap and caches the site,
 * or the linkage error, in its own numbered cell of CallSiteLinkage. Every later call reuses that
 * stored result.
 */
package org.cynevio;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Maps each registered NamedValue type to its name and numeric id, and back.
 */
public final class MessageRegistry {
    /**
     * Compares type by equals against each listed class in turn and returns the decrypted string
     * for the first match. With no match, the message is built from the inside out: a prefix is
     * appended to a new StringBuilder, then the type's text, then a suffix, and the result is
     * turned into a String. A null type throws NullPointerException at the first equals call.
     */
    public static String nameOf(Class<? extends NamedValue> type) { if (type.equals(EncodedText.class)) { return StringCipher.decryptString(""); } if (type.equals(NamedByte.class)) { return StringCipher.decryptString(""); } if (type.equals(TreeNode.class)) { return StringCipher.decryptString(""); } if (type.equals(DoubleValue.class)) { return StringCipher.decryptString(""); } if (type.equals(EmptyValue.class)) { return StringCipher.decryptString(""); } if (type.equals(LabeledFloat.class)) { return StringCipher.decryptString(""); } if (type.equals(LabeledIndex.class)) { return StringCipher.decryptString(""); } if (type.equals(TypeNode.class)) { return StringCipher.decryptString(""); } if (type.equals(TickLabel.class)) { return StringCipher.decryptString(""); } if (type.equals(ShortValue.class)) { return StringCipher.decryptString(""); } if (type.equals(Message8.class)) { return StringCipher.decryptString(""); } throw new IllegalArgumentException(nameErrorText(appendNameErrorSuffix(appendNameErrorType(appendNameErrorPrefix(new StringBuilder(), StringCipher.decryptString("")), nameErrorTypeText(type)), StringCipher.decryptString("")))); }

    /**
     * Checks the same classes as nameOf and returns the id that typeOf maps back, e.g. TreeNode
     * gives 10 and typeOf(10) gives TreeNode.class. The error path mirrors nameOf but uses cells 6
     * to 10.
     */
    public static int idOf(Class<? extends NamedValue> type) { if (type.equals(EncodedText.class)) { return 7; } if (type.equals(NamedByte.class)) { return 1; } if (type.equals(TreeNode.class)) { return 10; } if (type.equals(DoubleValue.class)) { return 6; } if (type.equals(EmptyValue.class)) { return 0; } if (type.equals(LabeledFloat.class)) { return 5; } if (type.equals(LabeledIndex.class)) { return 3; } if (type.equals(TypeNode.class)) { return 9; } if (type.equals(TickLabel.class)) { return 4; } if (type.equals(ShortValue.class)) { return 2; } if (type.equals(Message8.class)) { return 8; } throw new IllegalArgumentException(idErrorText(appendIdErrorSuffix(appendIdErrorType(appendIdErrorPrefix(new StringBuilder(), StringCipher.decryptString("")), idErrorTypeText(type)), StringCipher.decryptString("")))); }

    /**
     * Inverse of idOf for ids 0 through 10. Any other id, including negatives, throws, and the id
     * is appended as an int through cell 13 rather than turned into text first.
     */
    public static Class<? extends NamedValue> typeOf(int id) { switch (id) { case 0: return EmptyValue.class; case 1: return NamedByte.class; case 2: return ShortValue.class; case 3: return LabeledIndex.class; case 4: return TickLabel.class; case 5: return LabeledFloat.class; case 6: return DoubleValue.class; case 7: return EncodedText.class; case 8: return Message8.class; case 9: return TypeNode.class; case 10: return TreeNode.class; default: throw new IllegalArgumentException(typeErrorText(appendTypeErrorSuffix(appendTypeErrorId(appendTypeErrorPrefix(new StringBuilder(), StringCipher.decryptString("")), id), StringCipher.decryptString("")))); } }

    /**
     * No instances; all members are static.
     */
    private MessageRegistry() {
    }

// Decodes the packed owner, name and descriptor in payload, keyed by method, and links the call site.
private static Object bootstrap(MethodHandles.Lookup lookup, String method, MethodType type, String payload) {
    // done is set to 2 at the start of the try, so after an exception the loop condition fails and
    // BootstrapMethodError is thrown; the body completes at most once.
    int done = 0;
    Exception failure = null;
    while (done == 0) {
      MethodHandle handle;
      try {
        done = 2;
        int a = 0, b = 0, c = 0, d = 0;
        // Packs the first eight chars of method into four 32-bit key words, low char then high,
        // e.g. key[0] = method[1] << 16 | method[0]. A shorter method throws inside the try and so
        // ends in BootstrapMethodError.
        int[] key = new int[4];
        char[] scattered = method.toCharArray();
        for (int i = 0; i < 4; i++) {
          key[i] = (scattered[i * 2 + 1] << 16) | scattered[i * 2];
        }
        char[] text = payload.toCharArray();
        for (int i = 0; i < text.length; i++) {
          // At the start of every eight-char block, the words a, b, c and d are stirred 48 more
          // rounds, cycling through key[0..3]. The state carries over, so each block's keystream
          // depends on how many blocks came before it.
          if (i % 8 == 0) {
            for (int j = 0; j <= 47; j++) {
              int k = j % 4;
              b += a + ((a << 6) ^ (a >> 8)) + (key[k] + j);
              a += b + ((b << 6) ^ (b >> 8)) + (key[k] + j);
              d += c + ((c << 6) ^ (c >> 8)) + (key[k] + j);
              c += d + ((d << 6) ^ (d >> 8)) + (key[k] + j);
            }
          }
          // Both halves of a block use the same four words: the high half of a, the low half of b,
          // the high half of c and the low half of d. Because this is XOR, running the same
          // routine again restores the input.
          switch (i % 8) {
            case 0: text[i] ^= (char) (a >> 16); break;
            case 1: text[i] ^= (char) b; break;
            case 2: text[i] ^= (char) (c >> 16); break;
            case 3: text[i] ^= (char) d; break;
            case 4: text[i] ^= (char) (a >> 16); break;
            case 5: text[i] ^= (char) b; break;
            case 6: text[i] ^= (char) (c >> 16); break;
            case 7: text[i] ^= (char) d; break;
            default: break;
          }
        }
        // The decoded layout is: char 0 a kind tag, char 1 the owner class name length followed by
        // that name, then a length char and the method name, then a method descriptor to the end.
        // Example: if text[1] is 5, the class name is text[2..6] and the method name length sits
        // at text[7].
        int classLengthAt = 1;
        Class<?> owner = Class.forName(new String(text, classLengthAt + 1, text[classLengthAt]));
        int nameLengthAt = classLengthAt + text[classLengthAt] + 1;
        String name = new String(text, nameLengthAt + 1, text[nameLengthAt]);
        int sigStart = nameLengthAt + text[nameLengthAt] + 1;
        // The descriptor is resolved with this class's loader, so its parameter types must be
        // visible to that loader.
        MethodType signature = MethodType.fromMethodDescriptorString(
                new String(text, sigStart, text.length - sigStart),
                MessageRegistry.class.getClassLoader());
        MethodHandle found;
        switch (text[0]) {
          case '\u00b8':
            found = lookup.findStatic(owner, name, signature);
            break;
          default:
            found = lookup.findVirtual(owner, name, signature);
            break;
        }
        // asType adapts the handle to the call site's type. A mismatch throws
        // WrongMethodTypeException, which the catch below turns into the failure path.
        handle = found.asType(type);
      } catch (Exception e) {
        failure = e;
        continue;
      }
      // A ConstantCallSite keeps this one target for its lifetime.
      return new ConstantCallSite(handle);
    }
    throw new BootstrapMethodError();
}

/**
 * On first use, links a String(Object) site through bootstrap and stores it in cell 0. A
 * LinkageError is stored instead, so later calls rethrow that same error from get. Every helper
 * below follows this pattern with its own cell and call type.
 */
private static String nameErrorText(Object builder) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
  // Two threads may both link here; keep stores only the first result and returns it, so all
  // callers share one site.
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(0,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(0, null, error);
    }
  }
  try {
    // invokeExact needs the call type (Object)String to match the site's type exactly, which site
    // checks before returning.
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
  } catch (Throwable thrown) {
    // pass rethrows any Throwable as is, checked ones included, without wrapping.
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Resolves the bootstrap handle once into cell 1. A ReflectiveOperationException becomes a
 * matching LinkageError so it can be cached and rethrown like other link failures.
 */
private static MethodHandle bootstrapHandle() {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(MessageRegistry.class, "", bootstrapType()), null);
    } catch (ReflectiveOperationException error) {
      linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(1, null, error);
    }
  }
  // get rethrows a cached error, so a failed lookup here fails every later link attempt too.
  return (MethodHandle) linked.get();
}

/**
 * Matches bootstrap's parameters: lookup, name, call type and payload, returning Object.
 */
private static MethodType bootstrapType() {
  return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
}

/**
 * Call type for helpers that turn one Object into a String.
 */
private static MethodType textType() {
  return MethodType.methodType(String.class, new Class<?>[] { Object.class });
}

/**
 * Cell 2; nameOf's closing append, taking the builder returned by the middle step.
 */
private static StringBuilder appendNameErrorSuffix(Object builder, Object suffix) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(2,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(2, null, error);
    }
  }
  try {
    return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, suffix);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Call type for helpers that take a builder and one Object and return a StringBuilder.
 */
private static MethodType appendType() {
  return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, Object.class });
}

/**
 * Cell 3; nameOf's middle append, which receives the text from nameErrorTypeText.
 */
private static StringBuilder appendNameErrorType(Object builder, Object name) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(3,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(3, null, error);
    }
  }
  try {
    return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, name);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Cell 4; the first step of nameOf's message, applied to a fresh StringBuilder.
 */
private static StringBuilder appendNameErrorPrefix(Object builder, Object value) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(4,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(4, null, error);
    }
  }
  try {
    return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Cell 5; turns the rejected Class into text before it is appended.
 */
private static String nameErrorTypeText(Object value) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(5,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(5, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Cell 6; produces the String that idOf passes to IllegalArgumentException.
 */
private static String idErrorText(Object builder) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(6,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(6, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Cell 7; appends idOf's closing text after the type.
 */
private static StringBuilder appendIdErrorSuffix(Object builder, Object value) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(7,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(7, null, error);
    }
  }
  try {
    return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Cell 8; appends the text produced by idErrorTypeText.
 */
private static StringBuilder appendIdErrorType(Object builder, Object value) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(8,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(8, null, error);
    }
  }
  try {
    return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Cell 9; first append of idOf's message.
 */
private static StringBuilder appendIdErrorPrefix(Object builder, Object value) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(9,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(9, null, error);
    }
  }
  try {
    return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Cell 10; text of the Class rejected by idOf.
 */
private static String idErrorTypeText(Object value) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(10,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(10, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Cell 11; final String for typeOf's message.
 */
private static String typeErrorText(Object builder) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(11,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(11, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Cell 12; appends the closing text after the id.
 */
private static StringBuilder appendTypeErrorSuffix(Object builder, Object type) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(12,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(12, null, error);
    }
  }
  try {
    return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, type);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Cell 13 is the only helper whose call type has a primitive int, so the id reaches the target
 * unboxed.
 */
private static StringBuilder appendTypeErrorId(Object value, int id) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(13,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendIntType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(13, null, error);
    }
  }
  try {
    return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(value, id);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * The second parameter is int rather than Object; invokeExact in appendTypeErrorId depends on this
 * exact match.
 */
private static MethodType appendIntType() {
  return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, int.class });
}

private static StringBuilder appendTypeErrorPrefix(Object builder, Object suffix) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(14,
          CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
          null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(14, null, error);
    }
  }
  try {
    return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, suffix);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}

/**
 * Holds one link result per helper: either a value or the LinkageError raised while producing it.
 * Once stored, a result is never retried.
 */
private static final class CallSiteLinkage {
  /**
   * Fifteen cells, indexes 0 to 14: cell 1 holds the bootstrap handle and each other cell belongs
   * to one helper.
   */
  private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(15);
  private final Object value;
  private final LinkageError error;

  private CallSiteLinkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet from null fixes the first stored result. A losing thread drops its own object
   * and returns the winner's.
   */
  static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
    cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
    return cells.get(cell);
  }

  Object get() {
    // Throws the stored error on every call, so a failed link keeps failing the same way.
    if (error != null) throw error;
    return value;
  }

  /**
   * Calls the bootstrap with args, whose third element is the expected call type. It rejects a
   * result that is not a CallSite or whose target type differs. Errors pass through; any other
   * throwable is wrapped in BootstrapMethodError.
   */
  static Object site(final MethodHandle bootstrap, final Object... args) {
    try {
      final Object result = bootstrap.invokeWithArguments(args);
      if (!(result instanceof CallSite)) throw new ClassCastException();
      if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
      return result;
    } catch (Error error) {
      throw error;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * Requires at least two bootstrap parameters with Lookup first. It then passes the bootstrap's
   * result through identity on args[2] as a Class, which casts or unboxes the result to that type.
   */
  static Object constant(final MethodHandle bootstrap, final Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
    } catch (Error error) {
      throw error;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * Returns the cause itself if it is a LinkageError. Otherwise it picks the error type matching
   * the reflective exception, defaulting to IncompatibleClassChangeError, e.g. a
   * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message and that
   * exception as its cause.
   */
  static LinkageError failure(final ReflectiveOperationException cause) {
    if (cause.getCause() instanceof LinkageError) {
      return (LinkageError) cause.getCause();
    }
    LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof IllegalAccessException) {
      error = new IllegalAccessError(cause.getMessage());
    }
    if (cause instanceof NoSuchMethodException) {
      error = new NoSuchMethodError(cause.getMessage());
    }
    if (cause instanceof NoSuchFieldException) {
      error = new NoSuchFieldError(cause.getMessage());
    }
    error.initCause(cause.getCause() == null ? cause : cause.getCause());
    return error;
  }

  /**
   * The cast to T is erased, so any Throwable, checked or not, leaves unchanged. The
   * RuntimeException return type only lets callers write throw pass(...).
   */
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
    throw (T) failure;
  }
}
}

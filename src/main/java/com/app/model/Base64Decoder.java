/*
 * Decodes lines of Base64 text into a byte array, routing the string, stream and builder
 * operations it needs through lazily linked CallSite objects instead of direct calls. decode feeds
 * each line to decodeLine, which packs groups of four characters through base64Value and writes up
 * to three bytes per group, and then hands the stream to toByteArray. Each call-site helper owns
 * one fixed slot of CallSiteCell.cells. On first use it runs the private bootstrap method through
 * CallSiteCell.site, which rebuilds a target from an encoded descriptor, and it caches either the
 * site or the LinkageError with keep. Later calls invoke the cached target or rethrow the cached
 * error.
 */
package com.app.model;

import java.io.ByteArrayOutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

class Base64Decoder {

  private Base64Decoder() {}

  /**
   * Every line writes into the one shared stream in list order, but each line is parsed on its
   * own, so a group of four characters never carries over from one line to the next.
   */
  public static byte[] decode(List<String> base64Lines) {
    ByteArrayOutputStream decodedContent = new ByteArrayOutputStream();
    for (String base64Line : base64Lines) {
      decodeLine(base64Line, decodedContent);
    }
    // The result comes from the call site in slot 0 rather than from a direct call on the stream.
    byte[] trimmedContent = toByteArray(decodedContent);
    return trimmedContent;
  }

  /**
   * Walks one line in groups of four, appending 3, 2 or 1 bytes per group to decodedContent
   * depending on where an '=' appears.
   */
  private static void decodeLine(String base64Line, ByteArrayOutputStream decodedContent) {
    int j = 0;
    int len = length(base64Line);
    while (true) {
      while (j < len && charAt(base64Line, j) <= ' ') j++;
      // Reaching the end of the line after the skipped characters ends the line cleanly, which
      // also covers a blank or all-whitespace line.
      if (j == len) break;
      // Each character contributes 6 bits to a 24-bit value. For example, four characters whose
      // base64Value results are 19, 22, 5 and 46 give i = 4980736 + 90112 + 320 + 46 = 5071214,
      // which is 0x4D616E, so the bytes 0x4D, 0x61 and 0x6E are written.
      int i = (base64Value(firstCharAt(base64Line, j)) << 18)
              + (base64Value(secondCharAt(base64Line, j + 1)) << 12)
              + (base64Value(thirdCharAt(base64Line, j + 2)) << 6)
              + (base64Value(fourthCharAt(base64Line, j + 3)));
      write(decodedContent, ((i >> 16) & 0xff));
      // An '=' in the third position means the group carries only one byte. Because base64Value
      // maps '=' to 0, the padded positions added no bits to i.
      if (paddingCharAt(base64Line, j + 2) == '=') break;
      write2(decodedContent, ((i >> 8) & 0xff));
      // An '=' in the fourth position means the group carries two bytes, so the loop stops before
      // the third write.
      if (lastPaddingCharAt(base64Line, j + 3) == '=') break;
           write3(decodedContent, (i & 0xff));
      // j only advances after a full three-byte group, so any text after a padded group on the
      // same line is never read.
      j += 4;
    }
  }

  /**
   * Maps the standard Base64 alphabet to 0..63: 'A'-'Z' give 0-25, 'a'-'z' give 26-51, '0'-'9'
   * give 52-61, '+' gives 62 and '/' gives 63. '=' gives 0 so that padded groups still combine.
   */
  private static int base64Value(char base64Char) {
    switch (base64Char) {
        case 'A' : case 'B' : case 'C' : case 'D' : case 'E' : case 'F' : case 'G' :
            case 'H' : case 'I' : case 'J' : case 'K' : case 'L' : case 'M' : case 'N' : case 'O' :
                case 'P' : case 'Q' : case 'R' : case 'S' : case 'T' : case 'U' :
                    case 'V' : case 'W' : case 'X' : case 'Y' : case 'Z' : return base64Char - 'A';
        case '=' :                                                       return 0;
        case 'a' : case 'b' : case 'c' : case 'd' : case 'e' : case 'f' : case 'g' :
            case 'h' : case 'i' : case 'j' : case 'k' : case 'l' : case 'm' : case 'n' : case 'o' :
                case 'p' : case 'q' : case 'r' : case 's' : case 't' : case 'u' :
                    case 'v' : case 'w' : case 'x' : case 'y' : case 'z' : return base64Char - 'a' + 26;
        case '/' :                                                       return 63;
        case '+' :                                                       return 62;
        case '0' : case '1' : case '2' : case '3' : case '4' :
            case '5' : case '6' : case '7' : case '8' : case '9' : return base64Char - '0' + 26 + 26;
        // Any other character throws a RuntimeException whose message is built through the append
        // and toString call sites, with the offending character appended last.
        default : throw new RuntimeException(toString(append(append(new StringBuilder(), Text.decode("")), base64Char)));
    }
  }

  /**
   * Slot 0. Like every helper below, it links once and then reuses the cached cell, so a failure
   * to link is stored and rethrown on every later call instead of being retried.
   */
  private static byte[] toByteArray(Object obj) {
    CallSiteCell linked = CallSiteCell.cells.get(0);
    // Two threads may both see null and both build a site. keep lets only the first stored cell
    // win, and both threads then use that one.
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(0,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", toByteArrayType(), ""),
                null);
      } catch (LinkageError error) {
        // A linking error is cached as the slot's value, so the next call throws it again without
        // rerunning bootstrap.
        linked = CallSiteCell.keep(0, null, error);
      }
    }
    // invokeExact needs the cast types to match the site's type exactly. CallSiteCell.site has
    // already checked that the target's type equals toByteArrayType, and pass rethrows any failure
    // unchanged.
    try { return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(obj);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 1 caches a handle to the private static bootstrap method. Every other slot calls this
   * first while linking, so a failure here makes every other helper fail as well.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCell linked = CallSiteCell.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Base64Decoder.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective lookup failure is turned into the matching LinkageError by failure(), so it
        // can be cached in the same way.
        linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must match bootstrap's parameters (Lookup, String, MethodType, String) and its Object return
   * type, or findStatic fails.
   */
  private static MethodType bootstrapType() {
    Class<?>[] paramTypes =  {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    return MethodType.methodType(Object.class, paramTypes);
  }

  private static MethodType toByteArrayType() {
    Class<?>[] paramTypes =  {Object.class};
    return MethodType.methodType(byte[].class, paramTypes);
  }

  /**
   * Slot 2. Its int result is used as the loop bound in decodeLine.
   */
  private static int length(Object obj) {
    CallSiteCell linked = CallSiteCell.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(2,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", lengthType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(2, null, error);
      }
    }
    try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  private static MethodType lengthType() {
    Class<?>[] paramTypes =  {Object.class};
    return MethodType.methodType(int.class, paramTypes);
  }

  /**
   * Slot 3, used only for the whitespace test in decodeLine. It shares charAtType with slots 4 to
   * 7, 9 and 11, but each of those slots links its own site.
   */
  private static char charAt(Object obj, int i) {
    CallSiteCell linked = CallSiteCell.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(3,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charAtType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(3, null, error);
      }
    }
    try { return (char) ((CallSite) linked.get()).getTarget().invokeExact(obj, i);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  private static MethodType charAtType() {
    Class<?>[] paramTypes =  {Object.class, int.class};
    return MethodType.methodType(char.class, paramTypes);
  }

  /**
   * Slot 4 reads the first character of a group at index j.
   */
  private static char firstCharAt(Object obj, int i) {
    CallSiteCell linked = CallSiteCell.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(4,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charAtType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(4, null, error);
      }
    }
    try { return (char) ((CallSite) linked.get()).getTarget().invokeExact(obj, i);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 5 reads at j + 1.
   */
  private static char secondCharAt(Object obj, int i) {
    CallSiteCell linked = CallSiteCell.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(5,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charAtType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(5, null, error);
      }
    }
    try { return (char) ((CallSite) linked.get()).getTarget().invokeExact(obj, i);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 6 reads at j + 2 for the value computation, separately from slot 9's padding test at the
   * same index.
   */
  private static char thirdCharAt(Object obj, int i) {
    CallSiteCell linked = CallSiteCell.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(6,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charAtType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(6, null, error);
      }
    }
    try { return (char) ((CallSite) linked.get()).getTarget().invokeExact(obj, i);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 7 reads at j + 3.
   */
  private static char fourthCharAt(Object obj, int i) {
    CallSiteCell linked = CallSiteCell.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(7,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charAtType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(7, null, error);
      }
    }
    try { return (char) ((CallSite) linked.get()).getTarget().invokeExact(obj, i);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 8 writes the first byte of each group. The int argument is already masked to 0..255 by
   * the caller.
   */
  private static void write(Object obj, int i) {
    CallSiteCell linked = CallSiteCell.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(8,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(8, null, error);
      }
    }
    try { ((CallSite) linked.get()).getTarget().invokeExact(obj, i);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  /**
   * The void return type means the write helpers return nothing through invokeExact.
   */
  private static MethodType writeType() {
    Class<?>[] paramTypes =  {Object.class, int.class};
    return MethodType.methodType(void.class, paramTypes);
  }

  /**
   * Slot 9 is the padding test at j + 2 and is linked separately from slot 6.
   */
  private static char paddingCharAt(Object obj, int i) {
    CallSiteCell linked = CallSiteCell.cells.get(9);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(9,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charAtType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(9, null, error);
      }
    }
    try { return (char) ((CallSite) linked.get()).getTarget().invokeExact(obj, i);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 10 writes the second byte of a group.
   */
  private static void write2(Object obj, int i) {
    CallSiteCell linked = CallSiteCell.cells.get(10);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(10,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(10, null, error);
      }
    }
    try { ((CallSite) linked.get()).getTarget().invokeExact(obj, i);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 11 is the padding test at j + 3.
   */
  private static char lastPaddingCharAt(Object obj, int i) {
    CallSiteCell linked = CallSiteCell.cells.get(11);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(11,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charAtType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(11, null, error);
      }
    }
    try { return (char) ((CallSite) linked.get()).getTarget().invokeExact(obj, i);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 12 writes the third byte of a group.
   */
  private static void write3(Object obj, int i) {
    CallSiteCell linked = CallSiteCell.cells.get(12);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(12,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(12, null, error);
      }
    }
    try { ((CallSite) linked.get()).getTarget().invokeExact(obj, i);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 13 turns the builder used in base64Value's error message into a String.
   */
  private static String toString(Object obj) {
    CallSiteCell linked = CallSiteCell.cells.get(13);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(13,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(13, null, error);
      }
    }
    try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  private static MethodType toStringType() {
    Class<?>[] paramTypes =  {Object.class};
    return MethodType.methodType(String.class, paramTypes);
  }

  /**
   * Slot 14 appends a char. It is overloaded with the Object variant in slot 15, and the two are
   * told apart only by the char or Object parameter.
   */
  private static StringBuilder append(Object builder, char c) {
    CallSiteCell linked = CallSiteCell.cells.get(14);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(14,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(14, null, error);
      }
    }
    try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, c);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  private static MethodType appendCharType() {
    Class<?>[] paramTypes =  {Object.class, char.class};
    return MethodType.methodType(StringBuilder.class, paramTypes);
  }

  /**
   * Slot 15 appends an Object. base64Value uses it for the text before the bad character.
   */
  private static StringBuilder append(Object builder, Object obj) {
    CallSiteCell linked = CallSiteCell.cells.get(15);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(15,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(15, null, error);
      }
    }
    try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, obj);
    }
    catch (Throwable t) { throw CallSiteCell.pass(t);
    }
  }

  private static MethodType appendObjectType() {
    Class<?>[] paramTypes =  {Object.class, Object.class};
    return MethodType.methodType(StringBuilder.class, paramTypes);
  }

  /**
   * Returns a ConstantCallSite for the method named by enc. The descriptor is decoded with a
   * keystream keyed by targetMethodName, and the result is adapted to the requested type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String targetMethodName, MethodType type, String enc) {
    int idx = 0;
    Object obj2 = null;
    int attempts = 0;
    Exception exception = null;
    while (attempts == 0) {
      MethodHandle handle;
      try {
        // The loop runs once: attempts becomes non-zero before anything can fail, so after the
        // exception's continue the loop exits and BootstrapMethodError is thrown.
        attempts = 2;
        int mixA = 0;
        int mixB = 0;
        int mixC = 0;
        int mixD = 0;
        int[] key2 = new int[4];
        char[] keyChars = targetMethodName.toCharArray();
        // The key is built from the first eight chars of targetMethodName, two per int with the
        // odd index in the high 16 bits, so the name must be at least eight chars long.
        key2[0] = (keyChars[1] << 16) | keyChars[0];
        key2[1] = (keyChars[3] << 16) | keyChars[2];
        key2[2] = (keyChars[5] << 16) | keyChars[4];
        key2[3] = (keyChars[7] << 16) | keyChars[6];
        // Decodes the descriptor: kind, owner class, method name and method type.
        char[] val = enc.toCharArray();
        int charsLength = val.length;
        int offset = 0;
        while (offset < charsLength) {
          // Every eighth char, 48 mixing rounds advance the four accumulators. They are never
          // reset, so each block of eight depends on all the blocks before it.
          if (offset % 8 == 0) {
            for (int j = 0; j <= 47; j++) {
              mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key2[j % 4] + j);
              mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key2[j % 4] + j);
              mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key2[j % 4] + j);
              mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key2[j % 4] + j);
            }
          }
          // Chars at positions 0, 2, 4 and 6 of a block are XORed with the high 16 bits of mixA or
          // mixC. Chars at odd positions use the low 16 bits of mixB or mixD.
          switch (offset % 8) {
            case 0:
              val[offset] ^= (char) (mixA >> 16);
              break;
            case 1:
              val[offset] ^= (char) mixB;
              break;
            case 2:
              val[offset] ^= (char) (mixC >> 16);
              break;
            case 3:
              val[offset] ^= (char) mixD;
              break;
            case 4:
              val[offset] ^= (char) (mixA >> 16);
              break;
            case 5:
              val[offset] ^= (char) mixB;
              break;
            case 6:
              val[offset] ^= (char) (mixC >> 16);
              break;
            case 7:
              val[offset] ^= (char) mixD;
              break;
            default:
              break;
          }
          ++offset;
        }
        // Layout after decoding: val[0] is the kind, val[1] is the owner name's length and the
        // owner name starts at index 2. For example, with val[1] = 5 the owner is val[2..6], the
        // method name's length is in val[7] and the name starts at val[8].
        Class defcOwner = Class.forName(new String(val, 2, val[1]));
        MethodHandle target;
        switch (val[0]) {
            // Kind 184 selects findStatic. Every other kind is looked up as a virtual method, so
            // the receiver becomes the first parameter.
            case 184:
                // Whatever follows the method name is parsed as a JVM method descriptor, resolved
                // with this class's loader.
                target = lookup.findStatic(defcOwner, new String(val, val[1] + 3, val[val[1] + 2]), MethodType.fromMethodDescriptorString(new String(val, val[1] + val[val[1] + 2] + 3, val.length - (val[1] + val[val[1] + 2] + 3)), Base64Decoder.class.getClassLoader()));
                break;
          default:
            target = lookup.findVirtual(defcOwner, new String(val, val[1] + 3, val[val[1] + 2]), MethodType.fromMethodDescriptorString(new String(val, val[1] + val[val[1] + 2] + 3, val.length - (val[1] + val[val[1] + 2] + 3)), Base64Decoder.class.getClassLoader()));
            break;
        }
        // asType adapts the exact target to the helper's declared type, for example an Object
        // receiver and an int or char return, with casts and conversions applied at call time.
        handle = target.asType(type);
      } catch (Exception e) {
        exception = e;
        continue;
      }
      return new ConstantCallSite(handle);
    }
    Exception lastException = exception;
    throw new BootstrapMethodError();
  }

  /**
   * Holds the result of linking one slot: either a value or the LinkageError to rethrow. cells has
   * 16 slots, indexed 0 to 15 by the helpers above.
   */
  private static final class CallSiteCell {
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(16);

    final Object value;

    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCell keep(int offset, Object value, LinkageError error) {
      // compareAndSet keeps only the first cell stored in a slot, and the read afterwards returns
      // that winner even when this caller's cell was discarded.
      cells.compareAndSet(offset, null, new CallSiteCell(value, error));
      return cells.get(offset);
    }

    Object get() {
      // A failed slot throws the same error object on every access.
      if (error != null) throw error;

      return value;
    }

    /**
     * Runs the bootstrap with (lookup, name, type, descriptor) and checks that it produced a
     * CallSite whose target type equals args[2], the requested MethodType.
     */
    static Object site(MethodHandle bootstrapHandle, Object ... args) {
      try {
        Object value = bootstrapHandle.invokeWithArguments(args);

        if (!(value instanceof CallSite)) throw new ClassCastException();

        if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();

        return value;
      } catch (Error tr) {
        throw tr;
      } catch (Throwable tr1) {
        throw new BootstrapMethodError(tr1);
      }
    }

    /**
     * Requires a bootstrap handle with at least two parameters whose first is a Lookup, and passes
     * its result through an identity handle for the class in args[2], which casts it to that
     * class.
     */
    static Object constant(MethodHandle bootstrapHandle, Object ... args) {
      try {
        if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
      } catch (Error tr) {
        throw tr;
      } catch (Throwable tr1) {
        throw new BootstrapMethodError(tr1);
      }
    }

    /**
     * Unwraps a LinkageError cause if there is one. Otherwise it maps the reflective exception to
     * the corresponding LinkageError type, keeping the original or its cause as the cause.
     */
    static LinkageError failure(ReflectiveOperationException ce) {
      if (ce.getCause() instanceof LinkageError) {
        return (LinkageError) ce.getCause();
      } else {
        LinkageError linkageError = (ce instanceof NoSuchMethodException) ? new NoSuchMethodError(ce.getMessage()) : (ce instanceof IllegalAccessException) ? new IllegalAccessError(ce.getMessage()) : (ce instanceof NoSuchFieldException) ? new NoSuchFieldError(ce.getMessage()) : new IncompatibleClassChangeError(ce.getMessage());

        linkageError.initCause((ce.getCause() != null) ? ce.getCause() : ce);

        return linkageError;
      }
    }

    /**
     * T is erased at run time, so the cast is not checked and t is rethrown unchanged, even when
     * it is a checked exception. The RuntimeException return type lets callers write throw
     * pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}

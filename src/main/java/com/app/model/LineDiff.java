/*
 * Computes a line-by-line difference between two texts, kept as a list of Profile entries, and can
 * render or stream that result. Files and readers are first read fully into lists of lines, then
 * passed to diffLines. Each underlying operation is reached through a call site that is linked on
 * first use and cached in a shared six-slot table. A bootstrap method builds each site by turning
 * an encoded string into an owner class, method name and descriptor, then binding a constant
 * handle. Linking failures are cached too, so a site that fails once fails the same way on every
 * later call.
 */
package com.app.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LineDiff extends ArrayList<Profile> implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Opens both files before diffing. The nested try blocks close the right reader first, then the
   * left, even when diffing throws. If the right file cannot be opened, the outer finally still
   * closes the left reader.
   */
  public static LineDiff diffFiles(File left, File right, boolean ignoreCase) throws FileNotFoundException {
    FileReader lsis = new FileReader(left);
    try {
      FileReader rsis = new FileReader(right);
      try {
        final LineDiff result = diffReaders(lsis, rsis, ignoreCase);
        return result;
      } finally {
        closeNewReader(rsis);
      }
    } finally {
      closeOldReader(lsis);
    }
  }

  public static LineDiff diffReaders(Reader left, Reader right, boolean ignoreCase) {
    // Both sides are read to the end before comparison, so memory grows with the total line count.
    // The readers are not closed here.
    List<String> lsis = readLines(left);
    List<String> rsis = readLines(right);

    LineDiff result = diffLines(lsis, rsis, ignoreCase);
    return result;
  }

  private static List<String> readLines(Reader rdr) {
    BufferedReader brdr = new BufferedReader(rdr);
    List<String> res = new ArrayList<>();
    String ln;
    // A null from the linked target ends the loop. Each non-null line is kept in order, so empty
    // input yields an empty list.
    while ((ln = readLineSite(brdr)) != null) {
      res.add(ln);
    }
    return res;
  }

  public static LineDiff diffLines(List<String> r1, List<String> r2, boolean ignoreCase) {

    LineDiff res = diffLinesSite(r1, r2, ignoreCase);
    return res;
  }

  /**
   * Bundles the names, the readers and this diff into a LineComparison. That object and the
   * profile count go to the linked target, which yields the text.
   */
  public String describeChange(String leftFile, String rightFile, Reader leftRdr, Reader rightRdr, int numProfilesToShow) {
    LineComparison comparisonState = new LineComparison(leftFile, rightFile, leftRdr, rightRdr, this);
    String res = describeChangeSite(comparisonState, numProfilesToShow);
    return res;
  }

  public Reader wrapReader(Reader delegate) {
    return new HunkReader(this, delegate);
  }

  /**
   * Links slot 0 on the first call. The argument is typed Object so that the invokeExact shape
   * (Object)void matches closeType exactly. Any throwable from the target, checked or not, is
   * rethrown unchanged.
   */
  private static void closeNewReader(Object reader) {
    Cell linked = Cell.cells.get(0);
    if (linked == null) {
      try {
        linked = Cell.store(0, Cell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
      } catch (LinkageError e) {
        linked = Cell.store(0, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(reader);
    } catch (Throwable thrown) {
      throw Cell.<RuntimeException> rethrow(thrown);
    }
  }

  // Caches a linked call site, or the error raised while linking it.
  private static final class Cell {
    /**
     * Slots 0 to 5 each hold one linked site or handle, and an empty slot means it is not linked
     * yet.
     */
    static final AtomicReferenceArray<Cell> cells = new AtomicReferenceArray<>(6);

    final Object obj;
    final LinkageError error;

    Cell(Object obj, LinkageError error) {
      this.obj = obj;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first store win. When threads race, every caller gets back
     * whatever cell actually sits in the slot, so all of them agree on one site or one error.
     */
    static Cell store(int i, Object obj, LinkageError error) {
      cells.compareAndSet(i, null, new Cell(obj, error));
      return cells.get(i);
    }

    /**
     * Rethrows the cached linkage error on each call, so a failed link fails the same way every
     * time.
     */
    Object get() {
      if (error != null)
        throw error;
      return obj;
    }

    /**
     * args[2] is the expected MethodType. A bootstrap that returns a non-CallSite, or a site whose
     * target type differs, is rejected. Errors pass through as they are, while any other throwable
     * is wrapped in BootstrapMethodError.
     */
    static Object makeCallSite(MethodHandle bsm, Object... args) {
      try {
        Object o = bsm.invokeWithArguments(args);
        if (!(o instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)o).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return o;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Accepts only bootstrap handles with at least two parameters, the first being a Lookup. The
     * result goes through an identity handle for the class in args[2], which casts it to that
     * type.
     */
    static Object makeConstant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class)
          return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
        throw new BootstrapMethodError();
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise the reflective exception
     * type picks the matching error, with IncompatibleClassChangeError as the default, and the
     * original cause is kept.
     */
    static LinkageError toLinkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError)e.getCause();
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        result = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        result = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        result = new NoSuchFieldError(e.getMessage());
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * The unchecked cast lets a checked throwable escape without a throws clause. The
     * RuntimeException return type only lets callers write throw in front of the call.
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
    }
  }

  // Decodes the encoded owner, name and descriptor and links a call site to that method.
  private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
    int index = 0;
    Object result = null;
    int state = 0;
    Exception failure = null;
    // state is set to 2 right away, so the loop body runs once. Any exception is stored in
    // failure, the loop ends, and a BootstrapMethodError is thrown.
    while (state == 0) { try {
    state = 2;
    MethodHandle mh = null;
    int i0 = 0, i1 = 0, i2 = 0, i3 = 0, i4 = 0, i5 = 0;
    int[] k = new int[4];
    char[] ca = key.toCharArray();
    // The first eight chars of key are packed pairwise into four ints, with the lower-indexed char
    // in the low 16 bits, so key must hold at least eight chars.
    k[0] = (int)ca[1] << 16 | (int)ca[0];
    k[1] = (int)ca[3] << 16 | (int)ca[2];
    k[2] = (int)ca[5] << 16 | (int)ca[4];
    k[3] = (int)ca[7] << 16 | (int)ca[6];
    ca = encoded.toCharArray();
    int length = ca.length;
    for (i0 = 0; i0 < length; ++i0) {
        // At every eighth char the four running ints are remixed through 48 rounds with the key
        // words. Each of the next eight chars is then XORed with one of them.
        if (i0 % 8 == 0) {
        for (i1 = 0 ; i1 <= 47; i1++) {
        i3 += i2 + ( (i2 << 6) ^ (i2 >> 8) ) + ( k[i1%4] + i1);
        i2 += i3 + ( (i3 << 6) ^ (i3 >> 8) ) + ( k[i1%4] + i1);
        i5 += i4 + ( (i4 << 6) ^ (i4 >> 8) ) + ( k[i1%4] + i1);
        i4 += i5 + ( (i5 << 6) ^ (i5 >> 8) ) + ( k[i1%4] + i1);
        }
        }
        switch (i0 % 8) {
        case 0: ca[i0] = (char) ( i2 >> 16 ^ ca[i0] ); break;
        case 1: ca[i0] = (char) ( i3  ^ ca[i0] ); break;
        case 2: ca[i0] = (char) ( i4 >> 16  ^ ca[i0] ); break;
        case 3: ca[i0] = (char) ( i5 ^ ca[i0] ); break;
        case 4: ca[i0] = (char) ( i2 >> 16 ^ ca[i0] ); break;
        case 5: ca[i0] = (char) ( i3  ^ ca[i0] ); break;
        case 6: ca[i0] = (char) ( i4 >> 16  ^ ca[i0] ); break;
        case 7: ca[i0] = (char) ( i5 ^ ca[i0] ); break;
        }
    }
    // The decoded buffer holds a selector char, the owner-name length, the owner name, the
    // method-name length, the method name, and then the descriptor to the end. With owner length 3
    // and name length 4, the name starts at index 6 and the descriptor at 3+4+3 = 10.
    Class clss = Class.forName(new String(ca, 2, ca[1]));
    // A selector of 184 picks a static lookup and any other value picks a virtual one. Both
    // resolve the descriptor with this class's loader.
    switch (ca[0]) {
    case (char)184:
        mh = lookup.findStatic(clss, new String(ca, ca[1]+3, ca[ca[1]+2]), MethodType.fromMethodDescriptorString(new String(ca,ca[1]+ca[ca[1]+2]+3,ca.length-(ca[1]+ca[ca[1]+2]+3)), LineDiff.class.getClassLoader() ));
        break;
    default:
        mh = lookup.findVirtual(clss, new String(ca, ca[1]+3, ca[ca[1]+2]), MethodType.fromMethodDescriptorString(new String(ca,ca[1]+ca[ca[1]+2]+3,ca.length-(ca[1]+ca[ca[1]+2]+3)), LineDiff.class.getClassLoader() ));
    }
    // asType adapts the found handle to the call site's type, and the ConstantCallSite fixes that
    // target permanently.
    mh =
    mh.asType(type);
    return new ConstantCallSite(mh);

    } catch (Exception t) { failure = t; } }
    throw new BootstrapMethodError(); }

  /**
   * Works like closeNewReader but on slot 2, so the two close calls are linked and cached
   * independently.
   */
  private static void closeOldReader(Object reader) {
    Cell linked = Cell.cells.get(2);
    if (linked == null) {
      try {
        linked = Cell.store(2, Cell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
      } catch (LinkageError e) {
        linked = Cell.store(2, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(reader);
    } catch (Throwable thrown) {
      throw Cell.<RuntimeException> rethrow(thrown);
    }
  }

  /**
   * Uses slot 3. A null result signals the end of input to readLines.
   */
  private static String readLineSite(Object reader) {
    Cell linked = Cell.cells.get(3);
    if (linked == null) {
      try {
        linked = Cell.store(3, Cell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", readLineType(), ""), null);
      } catch (LinkageError e) {
        linked = Cell.store(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(reader);
    } catch (Throwable thrown) {
      throw Cell.<RuntimeException> rethrow(thrown);
    }
  }

  /**
   * Uses slot 4. Both lists are passed as Object so that the call shape matches diffLinesType
   * exactly.
   */
  private static LineDiff diffLinesSite(Object left, Object right, boolean ignoreCase) {
    Cell linked = Cell.cells.get(4);
    if (linked == null) {
      try {
        linked = Cell.store(4, Cell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", diffLinesType(), ""), null);
      } catch (LinkageError e) {
        linked = Cell.store(4, null, e);
      }
    }
    try {
      return (LineDiff) ((CallSite) linked.get()).getTarget().invokeExact(left, right, ignoreCase);
    } catch (Throwable thrown) {
      throw Cell.<RuntimeException> rethrow(thrown);
    }
  }

  /**
   * Uses slot 5, with the shape (Object, int)String to match describeChangeType.
   */
  private static String describeChangeSite(Object comparison, int count) {
    Cell linked = Cell.cells.get(5);
    if (linked == null) {
      try {
        linked = Cell.store(5, Cell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", describeChangeType(), ""), null);
      } catch (LinkageError e) {
        linked = Cell.store(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(comparison, count);
    } catch (Throwable thrown) {
      throw Cell.<RuntimeException> rethrow(thrown);
    }
  }

  /**
   * Slot 1 caches the bootstrap handle that every site shares. Reflective failures are converted
   * into the matching LinkageError before they are cached.
   */
  private static MethodHandle bootstrapHandle() {
    Cell linked = Cell.cells.get(1);
    if (linked == null) {
      try {
        linked = Cell.store(1, MethodHandles.lookup().findStatic(LineDiff.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Cell.store(1, null, Cell.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Cell.store(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches bootstrap's parameters (Lookup, String, MethodType, String). makeCallSite then checks
   * that the Object it returns is a CallSite.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
  }

  /**
   * Each of these types must exactly equal the shape of its invokeExact call, or the invocation
   * fails with WrongMethodTypeException.
   */
  private static MethodType closeType() {
    return MethodType.methodType(void.class, Object.class);
  }

  private static MethodType readLineType() {
    return MethodType.methodType(String.class, Object.class);
  }

  private static MethodType diffLinesType() {
    return MethodType.methodType(LineDiff.class, Object.class, Object.class, boolean.class);
  }

  private static MethodType describeChangeType() {
    return MethodType.methodType(String.class, Object.class, int.class);
  }
}

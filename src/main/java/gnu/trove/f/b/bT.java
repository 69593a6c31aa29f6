/*
 * Entry-set view over a bQ table, with membership and slot matching done on whole Map.Entry
 * objects. A matching entry needs the right key and a value equal by reference or by an equality
 * strategy object taken from the table. Table operations go through site$ methods: each links its
 * target once through handle$0 and the Lb bootstrap, caches it in a Linkage$ cell, then invokes
 * it. Iteration is handed to bU, which builds an entry for each slot.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bT extends bY
{
  /**
   * The same table the superclass receives; kept here so bU and the matching methods can reach its
   * s array and pass it to the site$ calls.
   */
  final bQ a;
  protected bT(bQ table)
  {
    super(table);
    this.a = table;
  }
  
  @Override
  public Iterator iterator()
  {
    // Each call returns a new bU over the shared table, so separate iterators keep separate
    // positions.
    return new bU(this, a);
  }

  /**
   * Extraction hooks: d supplies the key used for lookups and c the value compared in
   * a(Map.Entry); a subclass may override them.
   */
  protected Object d(Map.Entry entry)
  {
    return entry.getKey();
  }

  protected Object c(Map.Entry entry)
  {
    return entry.getValue();
  }

  @Override
  public boolean a(Object element)
  {
    // An argument that is not a Map.Entry throws ClassCastException here instead of returning
    // false.
    return b((Map.Entry) element);
  }

  /**
   * Looks up a stored value for the entry's key through site$3. It matches when that value is the
   * same reference as the entry value, or is non-null and the strategy from site$4 says the two
   * are equal. Example: stored null with entry value null matches by reference; stored null with
   * entry value "x" returns false without calling the strategy.
   */
  public boolean b(Map.Entry entry)
  {
    Object key = d(entry);
    Object found = site$3(a, key);
    // Reads getValue directly rather than through c, so an override of c does not change this
    // check.
    Object value = entry.getValue();
    return
      value == found ||
      (null != found &&
       site$4(a).a(found, value));
  }

  @Override
  public boolean b(Object element) {
    return a((Map.Entry) element);
  }
  /**
   * site$0 maps the key to a slot index, negative meaning no slot. The entry value is then
   * compared with s[index] by reference or, when it is non-null, through the strategy from site$1.
   * Only on a match is site$2 run on that slot and true returned. Example: index -1 returns false
   * at once; index 4 with equal values calls site$2(a, 4).
   */
  public boolean a(Map.Entry entry)
  {
    Object key = d(entry);
    int index = site$0(a, key);
    if (index >= 0)
    {
      Object value = c(entry);
      if(
        value == a.s[index] ||
        ( null != value &&
          site$1(a).a(value, a.s[index])))
      {
      site$2(a, index);
      return true;
      }
    }
    return false;
  }
  
  // Decodes the tag with a key taken from the first eight chars of the name, then resolves the target it describes.
  private static Object Lb(MethodHandles.Lookup lookup, String name, MethodType type, String tag) {
    // state becomes 2 before any work, so a caught exception's continue leaves the loop and ends
    // in a BootstrapMethodError without a cause: there is one attempt only.
    int state = 0;
    while (state == 0) {
      MethodHandle handle;
      try {
        state = 2;
        int hash0, hash1, hash2, hash3;
        int[] key = new int[4];
        char[] chars0 = name.toCharArray();
        // Packs the first eight chars of name into four ints, the odd-index char in the high half;
        // a shorter name throws here and ends in BootstrapMethodError.
        key[0] = chars0[1] << 16 | chars0[0];
        key[1] = chars0[3] << 16 | chars0[2];
        key[2] = chars0[5] << 16 | chars0[4];
        key[3] = chars0[7] << 16 | chars0[6];
        char[] chars = tag.toCharArray();
        int l = chars.length;
        int j;
        hash0 = 0;
        hash1 = 0;
        hash2 = 0;
        hash3 = 0;
        j = 0;
        while (j < l) {
          // At the start of every eight-char block the four accumulators are stirred through 48
          // rounds keyed by key[k % 4] + k.
          if (j % 8 == 0) {
            for (int k = 0; k <= 47; k += 1) {
              hash1 += hash0 + (hash0 << 6 ^ hash0 >> 8) + (key[k % 4] + k);
              hash0 += hash1 + (hash1 << 6 ^ hash1 >> 8) + (key[k % 4] + k);
              hash3 += hash2 + (hash2 << 6 ^ hash2 >> 8) + (key[k % 4] + k);
              hash2 += hash3 + (hash3 << 6 ^ hash3 >> 8) + (key[k % 4] + k);
            }
          }
          // Even positions XOR with the high 16 bits of hash0 or hash2, odd positions with the low
          // bits of hash1 or hash3; the char cast keeps 16 bits.
          switch (j % 8) {
          case 0:
            chars[j] = (char)(hash0 >> 16 ^ chars[j]);
            break;
          case 1:
            chars[j] = (char)(hash1 ^ chars[j]);
            break;
          case 2:
            chars[j] = (char)(hash2 >> 16 ^ chars[j]);
            break;
          case 3:
            chars[j] = (char)(hash3 ^ chars[j]);
            break;
          case 4:
            chars[j] = (char)(hash0 >> 16 ^ chars[j]);
            break;
          case 5:
            chars[j] = (char)(hash1 ^ chars[j]);
            break;
          case 6:
            chars[j] = (char)(hash2 >> 16 ^ chars[j]);
            break;
          case 7:
            chars[j] = (char)(hash3 ^ chars[j]);
            break;
          default:
            break;
          }
          j = j + 1;
        }
        // Decoded layout: chars[1] is the class-name length, with the name from index 2; chars[j +
        // 2] is the method-name length, with the name from j + 3; the remaining chars form the
        // method descriptor.
        j = chars[1];
        Class clazz = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle target;
        // One specific leading char selects findStatic; any other uses findVirtual, which takes
        // the receiver as the first parameter.
        switch (chars[0]) {
          case '\u00b8': target = lookup.findStatic(clazz, new String(chars, j + 3, chars[j + 2]), MethodType.fromMethodDescriptorString(new String(chars, j + chars[j + 2] + 3, chars.length - (j + chars[j + 2] + 3)), bT.class.getClassLoader())); break;
          default: target = lookup.findVirtual(clazz, new String(chars, j + 3, chars[j + 2]), MethodType.fromMethodDescriptorString(new String(chars, j + chars[j + 2] + 3, chars.length - (j + chars[j + 2] + 3)), bT.class.getClassLoader())); break;
        }
        // Adapts the found method to the call-site type, so site$ callers can use invokeExact; a
        // type that cannot be adapted throws and ends in BootstrapMethodError.
        handle = target.asType(type);
      }
      catch (Exception e) {
        continue;
      }
      return new ConstantCallSite(handle);
    }
    throw new BootstrapMethodError();
  }

  /**
   * Cell 0 call site taking the table and the key and returning an int. The first call links it;
   * later calls reuse the cell, and a stored linkage failure is rethrown on every call.
   */
  private static int site$0(Object p0, Object p1) {
    Linkage$ cs = Linkage$.cells.get(0);
    if (cs == null) {
      try {
        cs = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError e) {
        cs = Linkage$.keep(0, null, e);
      }
    }
    try {
      // invokeExact demands the exact (Object, Object)int type of type$1, hence the int cast.
      return (int)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
    }
    catch (Throwable t) {
      // pass rethrows whatever the target throws unchanged, checked exceptions included.
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

  /**
   * Resolves the bootstrap handle into cell 1 once; failure converts reflective exceptions to
   * LinkageErrors so they are cached like other errors.
   */
  private static MethodHandle handle$0() {
    Linkage$ cs = Linkage$.cells.get(1);
    if (cs == null) {
      try {
        cs = Linkage$.keep(1, MethodHandles.lookup().findStatic(bT.class, "", type$0()), null);
      }
      catch (ReflectiveOperationException e) {
        cs = Linkage$.keep(1, null, Linkage$.failure(e));
      }
      catch (LinkageError e) {
        cs = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle)cs.get();
  }

  private static MethodType type$0() {
    return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
  }

  private static MethodType type$1() {
    return MethodType.methodType(int.class, new Class<?>[] {Object.class, Object.class});
  }

  // Lazily linked call sites and handles, one cell each.
  private static final class Linkage$ {
    /**
     * Six cells, fixed per caller: 0, 2, 3, 4 and 5 for the site$ methods, 1 for handle$0.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(6);
    final Object value;
    final LinkageError error;
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet writes only into an empty cell, so among racing threads the first result
     * stored wins and every caller gets that cell.
     */
    static Linkage$ keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage$(value, error));
      return cells.get(index);
    }
    /**
     * A stored error is thrown on every get, so a failed link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * Checks that the bootstrap returned a CallSite whose target type equals the requested type in
     * args[2]; Errors pass through, other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result;
        result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    /**
     * A LinkageError cause is returned directly; IllegalAccessException, NoSuchMethodException and
     * NoSuchFieldException map to their Error counterparts, anything else to
     * IncompatibleClassChangeError, with the cause attached.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() != null ? e.getCause() : e);
      return error;
    }
  }

  /**
   * Cell 2 site returning the strategy used in a(Map.Entry).
   */
  private static gnu.trove.k.a site$1(Object p0) {
    Linkage$ cs = Linkage$.cells.get(2);
    if (cs == null) {
      try {
        cs = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      }
      catch (LinkageError e) {
        cs = Linkage$.keep(2, null, e);
      }
    }
    try {
      return (gnu.trove.k.a)((CallSite)cs.get()).getTarget().invokeExact(p0);
    }
    catch (Throwable t) {
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

  private static MethodType type$2() {
    return MethodType.methodType(gnu.trove.k.a.class, new Class<?>[] {Object.class});
  }

  /**
   * Cell 3 site run with the table and the matched slot index.
   */
  private static void site$2(Object p0, int p1) {
    Linkage$ cs = Linkage$.cells.get(3);
    if (cs == null) {
      try {
        cs = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      }
      catch (LinkageError e) {
        cs = Linkage$.keep(3, null, e);
      }
    }
    try {
      ((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
    }
    catch (Throwable t) {
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

  private static MethodType type$3() {
    return MethodType.methodType(void.class, new Class<?>[] {Object.class, int.class});
  }

  /**
   * Cell 4 site returning the stored value that b(Map.Entry) compares.
   */
  private static Object site$3(Object p0, Object p1) {
    Linkage$ cs = Linkage$.cells.get(4);
    if (cs == null) {
      try {
        cs = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
      }
      catch (LinkageError e) {
        cs = Linkage$.keep(4, null, e);
      }
    }
    try {
      return (Object)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
    }
    catch (Throwable t) {
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

  private static MethodType type$4() {
    return MethodType.methodType(Object.class, new Class<?>[] {Object.class, Object.class});
  }

  /**
   * Same type as site$1 but its own cell 5, so it is linked and cached separately.
   */
  private static gnu.trove.k.a site$4(Object p0) {
    Linkage$ cs = Linkage$.cells.get(5);
    if (cs == null) {
      try {
        cs = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      }
      catch (LinkageError e) {
        cs = Linkage$.keep(5, null, e);
      }
    }
    try {
      return (gnu.trove.k.a)((CallSite)cs.get()).getTarget().invokeExact(p0);
    }
    catch (Throwable t) {
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

}

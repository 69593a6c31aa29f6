/*
 * Adapts a primitive short-to-long map held in field b to the java.util.Map interface, converting
 * between boxed Short/Long objects and primitive short/long at each call. Every map operation
 * delegates to b. Boxing and unboxing go through four call sites that are built lazily by a
 * bootstrap method and cached in a shared five-slot atomic array. Serialization writes one byte
 * and then b, and reading must consume them in the same order.
 */
package gnu.trove.a;

import gnu.trove.f.aj;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class dZ extends AbstractMap implements Externalizable, Cloneable, Map {
  static final long a = 1L;
  /**
   * All map operations delegate here, so it must be assigned, by the one-argument constructor or
   * readExternal, before any other call.
   */
  public aj b;

  public dZ() {}

  public dZ(aj map) { this.b = map; }

  public aj a() { return b; }

  /**
   * A null key becomes b.a() and a null value becomes b.b(). A previous value equal to b.b() is
   * returned as null, so it cannot be told apart from an absent entry.
   */
  public Long a(Short k, Long v) { short ik; if(k == null) ik = b.a(); else ik = c(k); long iv; if(v == null) iv = b.b(); else iv = d(v); long rv = b.a(ik, iv); if(rv == b.b()) return null; else return a(rv); }

  /**
   * A non-Short key returns null without touching b. A null key looks up b.a(), matching how put
   * stores null keys.
   */
  public Long a(Object k) { short ik; if(k == null) ik = b.a(); else if(!(k instanceof Short)) return null; else ik = c(k); long rv = b.b(ik); if(rv == b.b()) return null; else return a(rv); }

  public void clear() { b.clear(); }

  /**
   * Follows the same key conversion as the lookup above, but removes through b.u_, and maps a
   * b.b() result to null.
   */
  public Long b(Object k) { short ik; if(k == null) ik = b.a(); else if(!(k instanceof Short)) return null; else ik = c(k); long rv = b.u_(ik); if(rv == b.b()) return null; else return a(rv); }

  public Set<Entry<Short, Long>> entrySet() { return new ea(this); }

  /**
   * A null key is tested as b.a(), so it reports true if that primitive key is present.
   */
  public boolean containsKey(Object k) { if(k == null) return b.v_(b.a()); else if(!(k instanceof Short)) return false; else return b.v_(c(k)); }

  /**
   * Unlike put, a null value is never converted to b.b() here; null or a non-Long value gives
   * false.
   */
  public boolean containsValue(Object v) { if(v == null) return false; else if(!(v instanceof Long)) return false; else return b.a(d(v)); }

  public int size() { return b.size(); }

  public boolean isEmpty() { return size() == 0; }

  /**
   * The loop runs m.size() times rather than checking hasNext. Each key and value is cast, so a
   * non-Short key or non-Long value throws ClassCastException part way through, after earlier
   * entries are already stored.
   */
  public void putAll(Map m) { Iterator it = m.entrySet().iterator(); for(int size=m.size();size-- > 0;) { Entry e = (Entry) it.next(); a((Short) e.getKey(), (Long) e.getValue()); } }

  /**
   * These four converters forward to the cached call-site helpers below; c and d cast their
   * argument first.
   */
  protected Short a(short ik) { return callBoxKey(ik); }

  protected short c(Object k) { return callUnboxKey((Short) k); }

  protected Long a(long iv) { return callBoxValue(iv); }

  protected long d(Object v) { return callUnboxValue((Long) v); }

  /**
   * Reads and discards the single byte that writeExternal writes before the map.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException { in.readByte(); b = (aj) in.readObject(); }

  /**
   * Writes a 0 byte ahead of the map; readExternal skips exactly one byte, so the two must stay in
   * step.
   */
  public void writeExternal(ObjectOutput out) throws IOException { out.writeByte(0); out.writeObject(b); }

  // Resolves the target of an indirect call from the encoded descriptor.
  private static Object bootstrap(MethodHandles.Lookup caller, String secret, MethodType type, String encrypted) {
    MethodHandle handle;

    try
    {
      int dk = 0, vk = 0, vi = 0, di = 0;
      int[] keys = new int[4];
      char[] sa = secret.toCharArray();
      // Packs the first eight chars of secret into four ints, two chars each, with the
      // higher-index char in the upper 16 bits. A shorter secret throws inside the try and
      // surfaces as BootstrapMethodError.
      keys[0] = (sa[1] << 16) | sa[0];
      keys[1] = (sa[3] << 16) | sa[2];
      keys[2] = (sa[5] << 16) | sa[4];
      keys[3] = (sa[7] << 16) | sa[6];

      char[] encoded = encrypted.toCharArray();

      for(int i = 0, l = encoded.length; i < l; ++i)
      {
        // Every eighth char, 48 mixing rounds advance the four state ints. The state is never
        // reset, so each block's keystream depends on all earlier blocks, and decoding must start
        // at index 0.
        if(i % 8 == 0)

          for(int j = 0; j <= 47; ++j)
          {
            vk += (dk + (dk << 6 ^ dk >> 8)) + (keys[j % 4] + j);
            dk += (vk + (vk << 6 ^ vk >> 8)) + (keys[j % 4] + j);
            di += (vi + (vi << 6 ^ vi >> 8)) + (keys[j % 4] + j);
            vi += (di + (di << 6 ^ di >> 8)) + (keys[j % 4] + j);
          }

        // The compound XOR on a char keeps only the low 16 bits. Positions 0/4 therefore use the
        // upper half of dk, 2/6 the upper half of vi, and 1/5 and 3/7 the lower halves of vk and
        // di.
        switch(i % 8)
        {
          case 0:
          encoded[i] ^= dk >> 16;
          break;
          case 1:
          encoded[i] ^= vk;
          break;
          case 2:
          encoded[i] ^= vi >> 16;
          break;
          case 3:
          encoded[i] ^= di;
          break;
          case 4:
          encoded[i] ^= dk >> 16;
          break;
          case 5:
          encoded[i] ^= vk;
          break;
          case 6:
          encoded[i] ^= vi >> 16;
          break;
          case 7:
          encoded[i] ^= di;
          break;
          default:
          break;
        }
      }

      // The decoded layout is: char 0 is the lookup kind; char 1 is the class-name length n; the
      // class name follows; char n+2 is the method-name length m; the name follows; the rest is
      // the descriptor. For example, with n=5 and m=3, the class is chars 2–6, m is char 7, the
      // name is chars 8–10, and the descriptor starts at 11.
      Class<?> clazz = Class.forName(new String(encoded, 2, encoded[1]));

      MethodHandle found;
      // A kind of 184 selects findStatic; any other value selects findVirtual.
      switch(encoded[0])
      {
        case 184:
        found = caller.findStatic(clazz, new String(encoded, encoded[1] + 3, encoded[encoded[1] + 2]), MethodType.fromMethodDescriptorString(new String(encoded, encoded[1] + encoded[encoded[1] + 2] + 3, encoded.length - (encoded[1] + encoded[encoded[1] + 2] + 3)), dZ.class.getClassLoader()));
        break;
        default:
        found = caller.findVirtual(clazz, new String(encoded, encoded[1] + 3, encoded[encoded[1] + 2]), MethodType.fromMethodDescriptorString(new String(encoded, encoded[1] + encoded[encoded[1] + 2] + 3, encoded.length - (encoded[1] + encoded[encoded[1] + 2] + 3)), dZ.class.getClassLoader()));
        break;
      }

      // asType adapts the found handle to the type the call site requested, and throws if no
      // conversion exists.
      handle = found.asType(type);
    }

    catch(Exception ex)
    {
      // Every Exception in resolution becomes a BootstrapMethodError with no cause attached.
      throw new BootstrapMethodError();
    }

    // A ConstantCallSite fixes the target, so each cache slot holds one unchanging handle.
    return new ConstantCallSite(handle);
  }

  /**
   * The raw Map remove, put and get forward to the typed overloads above.
   */
  public Object remove(Object k) { return b(k); }
  public Object put(Object k, Object v) { return a((Short) k, (Long) v); }
  public Object get(Object k) { return a(k); }
  static private Short callBoxKey(short p0) {
    // Slot 0 caches the box-key site. The first call builds it; a LinkageError is cached too, so
    // later calls rethrow that same error instead of retrying.
    CallSiteLinkage cell = CallSiteLinkage.cells.get(0);

    if(cell == null)
      try
      {
        cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boxKeyType(), ""), null);
      }

      catch(LinkageError error)
      {
        cell = CallSiteLinkage.keep(0, null, error);
      }

    try
    {
      // invokeExact requires the static types to match exactly: a short argument and a Short
      // result.
      return (Short) ((CallSite) cell.get()).getTarget().invokeExact(p0);
    }

    catch(Throwable ex)
    {
      // pass rethrows the throwable unchanged, including checked ones, and never returns normally.
      throw CallSiteLinkage.pass(ex);
    }
  }
  static private MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle to this class's bootstrap method, looked up with the signature from
    // bootstrapType, and shared by all four call sites.
    CallSiteLinkage cell = CallSiteLinkage.cells.get(1);

    if(cell == null)
      try
      {
        MethodHandle bh = MethodHandles.lookup().findStatic(dZ.class, "", bootstrapType());
        cell = CallSiteLinkage.keep(1, bh, null);
      }

      catch(ReflectiveOperationException rfex)
      {
        // Reflective failures are converted to the matching LinkageError so they can be cached and
        // rethrown like linkage errors.
        cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(rfex));
      }

      catch(LinkageError error)
      {
        cell = CallSiteLinkage.keep(1, null, error);
      }

    return (MethodHandle) cell.get();
  }
  static private MethodType bootstrapType() {
    final java.lang.Class<?>[] pars = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,};
    return MethodType.methodType(Object.class, pars);
  }
  static private MethodType boxKeyType() {
    final java.lang.Class<?>[] pars = {short.class,};
    return MethodType.methodType(java.lang.Short.class, pars);
  }
  static private short callUnboxKey(Object p0) {
    // Slot 2 caches the unbox-key site, and follows the same build-once-or-cache-error pattern as
    // slot 0.
    CallSiteLinkage cell = CallSiteLinkage.cells.get(2);

    if(cell == null)
      try
      {
        cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxKeyType(), ""), null);
      }

      catch(LinkageError error)
      {
        cell = CallSiteLinkage.keep(2, null, error);
      }

    try
    {
      return (short) ((CallSite) cell.get()).getTarget().invokeExact(p0);
    }

    catch(Throwable ex)
    {
      throw CallSiteLinkage.pass(ex);
    }
  }
  static private MethodType unboxKeyType() {
    final java.lang.Class<?>[] pars = {Object.class,};
    return MethodType.methodType(short.class, pars);
  }
  static private java.lang.Long callBoxValue(long p0) {
    // Slot 3 caches the box-value site.
    CallSiteLinkage cell = CallSiteLinkage.cells.get(3);

    if(cell == null)
      try
      {
        cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boxValueType(), ""), null);
      }

      catch(LinkageError error)
      {
        cell = CallSiteLinkage.keep(3, null, error);
      }

    try
    {
      return (java.lang.Long) ((CallSite) cell.get()).getTarget().invokeExact(p0);
    }

    catch(Throwable ex)
    {
      throw CallSiteLinkage.pass(ex);
    }
  }
  static private MethodType boxValueType() {
    final java.lang.Class<?>[] pars = {long.class,};
    return MethodType.methodType(java.lang.Long.class, pars);
  }
  static private long callUnboxValue(Object p0) {
    // Slot 4 caches the unbox-value site.
    CallSiteLinkage cell = CallSiteLinkage.cells.get(4);

    if(cell == null)
      try
      {
        cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxValueType(), ""), null);
      }

      catch(LinkageError error)
      {
        cell = CallSiteLinkage.keep(4, null, error);
      }

    try
    {
      return (long) ((CallSite) cell.get()).getTarget().invokeExact(p0);
    }

    catch(Throwable ex)
    {
      throw CallSiteLinkage.pass(ex);
    }
  }
  static private MethodType unboxValueType() {
    final java.lang.Class<?>[] pars = {Object.class,};
    return MethodType.methodType(long.class, pars);
  }
  private static final class CallSiteLinkage {
    /**
     * There are five slots: 0 box key, 1 bootstrap handle, 2 unbox key, 3 box value, 4 unbox
     * value. They are shared by all threads and instances.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object v, LinkageError e) {
      value = v;
      error = e;
    }

    static CallSiteLinkage keep(int i, Object v, LinkageError e) {
      CallSiteLinkage next = new CallSiteLinkage(v, e);

      // compareAndSet keeps whichever entry was stored first. A thread that loses the race
      // discards its own result and returns the winner, so all callers see one cell per slot.
      cells.compareAndSet(i, null, next);

      return cells.get(i);
    }

    /**
     * A cached failure is rethrown on every access.
     */
    Object get() { if (error != null) throw error; return value; }

    static Object site(java.lang.invoke.MethodHandle boot, java.lang.Object... seed) {
      Object site;
      try
      {
        site = boot.invokeWithArguments(seed);
        // The result must be a CallSite whose target type equals seed[2], the requested
        // MethodType.
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)site).getTarget().type().equals(seed[2])) throw new WrongMethodTypeException();
      }

      catch(Error inner)
      {
        // Errors, including BootstrapMethodError, propagate unchanged; any other throwable is
        // wrapped.
        throw inner;
      }

      catch(Throwable inner)
      {
        throw new BootstrapMethodError(inner); }

      return site;
    }

    static Object constant(java.lang.invoke.MethodHandle boot, java.lang.Object... seed) {
      Object constant;
      try
      {
        // The bootstrap handle needs at least two parameters with Lookup first. Its result is
        // passed through an identity handle of type seed[2], which converts it to that class.
        if (boot.type().parameterCount() < 2) throw new BootstrapMethodError();
        if (boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        var lub = MethodHandles.identity((Class<?>)seed[2]);
        constant = lub.invoke(boot.invokeWithArguments(seed));
      }

      catch(Error inner)
      {
        throw inner;
      }

      catch(Throwable inner)
      {
        throw new BootstrapMethodError(inner); }

      return constant;
    }

    static LinkageError failure(ReflectiveOperationException fail) {
      // A LinkageError cause is returned directly. Otherwise IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
      // anything else maps to IncompatibleClassChangeError.
      if(fail.getCause() instanceof LinkageError)
        return (LinkageError) fail.getCause();

      LinkageError cause = new IncompatibleClassChangeError(fail.getMessage());

      cause = fail instanceof IllegalAccessException ? new IllegalAccessError(fail.getMessage()) : cause;

      cause = fail instanceof NoSuchMethodException ? new NoSuchMethodError(fail.getMessage()) : cause;

      cause = fail instanceof NoSuchFieldException ? new NoSuchFieldError(fail.getMessage()) : cause;

      // The new error's cause is the reflective exception's own cause when present, otherwise the
      // exception itself.
      cause.initCause(fail.getCause() == null ? fail : fail.getCause());

      return cause;
    }

    // Rethrows any throwable without declaring it.
    static <T extends java.lang.Throwable> RuntimeException pass(final java.lang.Throwable t) throws T { throw (T)t; }
  }
}

/*
 * A Set view of key/value entries over a `bw` owner, in which key lookup, value lookup, removal,
 * clearing and emptiness checks reach the owner through method handles that are linked lazily.
 * Each call helper reads its own slot in a shared array of seven cells. On first use it links a
 * call site through the bootstrap method and caches either that site or the LinkageError raised,
 * so later calls reuse it. Adding always throws UnsupportedOperationException, and size is read
 * directly from `owner.b`.
 */
package gnu.trove.charshort;

import gnu.trove.a.by;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FloatLongEntrySet extends AbstractSet {
  /**
   * Every operation except iteration goes through this owner.
   */
  FloatLongEntrySet(bw owner) {
    this.owner = owner;
  }
  
  /**
   * Throws for every collection, including an empty one.
   */
  public boolean addAll(Collection collection) {
    throw new UnsupportedOperationException();
  }
  
  public void clear() {
    // Goes through cell 6.
    callClear(owner);
  }

  public boolean add(Object obj) {
    // A non-Entry argument fails with ClassCastException here, before putEntry's
    // UnsupportedOperationException.
    return putEntry((Map.Entry<Float, Long>)obj);
  }
    
  public boolean contains(Object obj) {
    // A null argument or one that is not an entry is simply absent.
    if (!(obj instanceof java.util.Map.Entry))
        return false;
    
    java.util.Map.Entry entry = (java.util.Map.Entry)obj;
    Object key = entry.getKey(),
      value = entry.getValue();

    // The key check comes first so that a present key mapped to null can be told apart from an
    // absent key. For example, entry (1.0f, 5L) matches only if the owner has key 1.0f and get
    // returns 5L.
    return callContainsKey(owner, key) && 
      java.util.Objects.equals(callGet(owner, key), value);
  }
  
  public Iterator<Map.Entry<Float, Long>> iterator() {
      return new by(this);
  }
  
  public boolean putEntry(Map.Entry<Float, Long> entry) {
      throw new UnsupportedOperationException();
  }
  
  public boolean remove(Object obj) {
    // Because contains is reused, an entry whose value differs leaves the owner untouched and
    // returns false.
    if (!contains(obj)) {
        return false;
    } else {
      java.util.Map.Entry entry = (java.util.Map.Entry)obj;
      // If the key is present but is not a Float, this cast throws ClassCastException after
      // contains has already succeeded.
      Float key = (Float)entry.getKey();  
      // The float returned by the removal call is handed to `owner.b.u_`.
      owner.b.u_(callRemove(owner, key));
      return true;
    } 
  }

  public int size() {
      return owner.b.size();
  }

  public boolean isEmpty() {
    return callIsEmpty(owner);
  }
  
  public final bw owner;
  
  /**
   * Reads cell 0 and links it on first use. A LinkageError is stored in place of a site, so every
   * later call rethrows that same error.
   */
  private static boolean callIsEmpty(Object p0) {
    CallLinkage linked = CallLinkage.cells.get(0);
    if (linked == null)
      try {
        linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
      } catch (LinkageError e) {
        linked = CallLinkage.keep(0, null, e);
      } 
    try {
      // invokeExact needs the target's type to be exactly (Object)boolean, which the site check
      // and asType in bootstrap guarantee.
      return (boolean)(((CallSite)linked.get()).getTarget().invokeExact(p0));
    } catch (Throwable tt) {
      // pass rethrows any Throwable unchanged, so checked exceptions from the target propagate
      // without wrapping.
      throw CallLinkage.pass(tt);
    } 
  }
  
  // Decrypts the info string with a key built from the name, then reads it as
  // opcode, owner class name, method name and method descriptor.
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
    MethodHandle mh;
    try {
      // The four state words keep their values across blocks, so each 8-char block gets a fresh
      // keystream derived from all the earlier ones.
      int s0 = 0, s1 = 0, s2 = 0, s3 = 0;
      int[] keys = new int[4];
      char[] nameChars = name.toCharArray();
      // Each key packs two name chars, so the name must have at least eight chars.
      keys[0] = nameChars[1] << 16 | nameChars[0];
      keys[1] = nameChars[3] << 16 | nameChars[2];
      keys[2] = nameChars[5] << 16 | nameChars[4];
      keys[3] = nameChars[7] << 16 | nameChars[6];
      char[] r = info.toCharArray();
      int k = r.length;
      for (int i = 0; i < k; i++) {
        // Every eighth char, 48 mixing rounds advance all four state words before that block is
        // XORed.
        if (i % 8 == 0) {
          for (int j = 0; j <= 47; j++) {
            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (keys[j % 4] + j);
            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (keys[j % 4] + j);
            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (keys[j % 4] + j);
            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (keys[j % 4] + j);
          }
        }
        switch (i % 8) {
          case 0:
            // Even positions use the high 16 bits of s0 or s2, and odd positions use the low 16
            // bits of s1 or s3.
            r[i] = (char)(r[i] ^ s0 >> 16);
            break;
          case 1:
            r[i] = (char)(r[i] ^ s1);
            break;
          case 2:
            r[i] = (char)(r[i] ^ s2 >> 16);
            break;
          case 3:
            r[i] = (char)(r[i] ^ s3);
            break;
          case 4:
            r[i] = (char)(r[i] ^ s0 >> 16);
            break;
          case 5:
            r[i] = (char)(r[i] ^ s1);
            break;
          case 6:
            r[i] = (char)(r[i] ^ s2 >> 16);
            break;
          case 7:
            r[i] = (char)(r[i] ^ s3);
            break;
          default:
            break;
        }
      }
      // After decoding, r[1] is the class-name length and the class name starts at index 2.
      Class<?> clazz = Class.forName(new String(r, 2, r[1]));
      // The method-name length sits right after the class name, and the descriptor is the
      // remainder. For example, with r[1]=3 and r[5]=4, the class is r[2..4], the method is
      // r[6..9] and the descriptor starts at 3+4+3=10.
      MethodType mt = MethodType.fromMethodDescriptorString(new String(r, r[1] + r[r[1] + 2] + 3, r.length - (r[1] + r[r[1] + 2] + 3)), FloatLongEntrySet.class.getClassLoader());
      // One marker value in r[0] selects a static lookup; any other value selects a virtual one.
      switch (r[0]) {
        case '\u00b8':
          mh = lookup.findStatic(clazz, new String(r, r[1] + 3, r[r[1] + 2]), mt);
          break;
        default:
          mh = lookup.findVirtual(clazz, new String(r, r[1] + 3, r[r[1] + 2]), mt);
          break;
      } 
      // Adapts the handle to the requested type so that the exact invocation in the helpers
      // matches.
      mh = mh.asType(type);
    } catch (Exception e) {
      // Every failure, including an asType mismatch, becomes a BootstrapMethodError with no cause.
      throw new BootstrapMethodError();
    }
    return new ConstantCallSite(mh);
  }
  
  /**
   * Caches the bootstrap handle in cell 1. A reflective failure is converted to a LinkageError so
   * that it can be stored and rethrown like any other.
   */
  private static MethodHandle bootstrapHandle() {
    CallLinkage linked = CallLinkage.cells.get(1);
    if (linked == null)
      try {
        linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(FloatLongEntrySet.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = CallLinkage.keep(1, null, CallLinkage.failure(e));
      } catch (LinkageError e) {
        linked = CallLinkage.keep(1, null, e);
      }  
    return (MethodHandle)linked.get();
  }
  
  /**
   * Matches bootstrap's parameters (Lookup, String, MethodType, String) and its Object result.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = {
        MethodHandles.Lookup.class, 
        String.class, 
        MethodType.class, 
        String.class
      };
    return MethodType.methodType(Object.class, types);
  }
  
  private static MethodType isEmptyType() {
    Class<?>[] types = {Object.class};
    return MethodType.methodType(boolean.class, types);
  }
  
  private static boolean callContainsKey(Object p0, Object p1) {
    CallLinkage linked = CallLinkage.cells.get(2);
    if (linked == null)
      try {
        linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType(), ""), null);
      } catch (LinkageError e) {
        linked = CallLinkage.keep(2, null, e);
      } 
    try {
      return (boolean)(((CallSite)linked.get()).getTarget().invokeExact(p0, p1));
    } catch (Throwable tt) {
      throw CallLinkage.pass(tt);
    } 
  }
  
  /**
   * Shared by callContainsKey and callEquals, although each of them keeps its own cell.
   */
  private static MethodType pairType() {
    Class<?>[] types = {Object.class, Object.class};
    return MethodType.methodType(boolean.class, types);
  }
  
  private static boolean callEquals(Object p0, Object p1) {
    CallLinkage linked = CallLinkage.cells.get(3);
    if (linked == null)
      try {
        linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType(), ""), null);
      } catch (LinkageError e) {
        linked = CallLinkage.keep(3, null, e);
      } 
    try {
      return (boolean)(((CallSite)linked.get()).getTarget().invokeExact(p0, p1));
    } catch (Throwable tt) {
      throw CallLinkage.pass(tt);
    } 
  }
  
  /**
   * Cell 4; the target's result must be exactly Long.
   */
  private static Long callGet(Object p0, Object p1) {
    CallLinkage linked = CallLinkage.cells.get(4);
    if (linked == null)
      try {
        linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getType(), ""), null);
      } catch (LinkageError e) {
        linked = CallLinkage.keep(4, null, e);
      } 
    try {
      return (Long)(((CallSite)linked.get()).getTarget().invokeExact(p0, p1));
    } catch (Throwable tt) {
      throw CallLinkage.pass(tt);
    } 
  }
  
  private static MethodType getType() {
    Class<?>[] types = {Object.class, Object.class};
    return MethodType.methodType(Long.class, types);
  }
  
  /**
   * Cell 5; the target returns a primitive float.
   */
  private static float callRemove(Object p0, Object p1) {
    CallLinkage linked = CallLinkage.cells.get(5);
    if (linked == null)
      try {
        linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeType(), ""), null);
      } catch (LinkageError e) {
        linked = CallLinkage.keep(5, null, e);
      } 
    try {
      return (float)(((CallSite)linked.get()).getTarget().invokeExact(p0, p1));
    } catch (Throwable tt) {
      throw CallLinkage.pass(tt);
    } 
  }
  
  private static MethodType removeType() {
    Class<?>[] types = {Object.class, Object.class};
    return MethodType.methodType(float.class, types);
  }
  
  private static void callClear(Object p0) {
    CallLinkage linked = CallLinkage.cells.get(6);
    if (linked == null)
      try {
        linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
      } catch (LinkageError e) {
        linked = CallLinkage.keep(6, null, e);
      } 
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0);
      return;
    } catch (Throwable tt) {
      throw CallLinkage.pass(tt);
    } 
  }
  
  private static MethodType clearType() {
    Class<?>[] types = {Object.class};
    return MethodType.methodType(void.class, types);
  }
  
  /**
   * Holds either a linked value or the LinkageError that stopped linking, never both as passed by
   * the helpers.
   */
  private static final class CallLinkage {
    final Object value;
    
    final LinkageError error;
    
    /**
     * Slots 0 and 2 to 6 hold call sites, one per helper; slot 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(7);
    
    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static CallLinkage keep(int cell, Object value, LinkageError error) {
      // Only the first stored result survives concurrent linking, and reading the cell back gives
      // every racing thread the winner.
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      // A stored error is rethrown on each get, so a failed link never retries.
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * The arguments are (lookup, name, type, info), and arguments[2] is the requested MethodType,
     * which the site's target must equal exactly.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object obj = bootstrap.invokeWithArguments(arguments);
        if (!(obj instanceof CallSite))
          throw new ClassCastException(); 
        CallSite site = (CallSite)obj;
        if (!site.getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable tt) {
        throw new BootstrapMethodError(tt);
      } 
    }
    
    /**
     * Requires a bootstrap handle whose first parameter is a Lookup, then passes its result
     * through an identity handle of the class in arguments[2], which checks and converts the value
     * to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap
          .type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
        return identity.invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable tt) {
        throw new BootstrapMethodError(tt);
      } 
    }
    
    static LinkageError failure(ReflectiveOperationException cause) {
      // A LinkageError already present as the cause is returned as is.
      if (cause.getCause() instanceof LinkageError)
        return (LinkageError)cause.getCause(); 
      // Defaults to IncompatibleClassChangeError; the three exception kinds checked below do not
      // overlap, so at most one replaces it.
      LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException)
        e = new IllegalAccessError(cause.getMessage()); 
      if (cause instanceof NoSuchMethodException)
        e = new NoSuchMethodError(cause.getMessage()); 
      if (cause instanceof NoSuchFieldException)
        e = new NoSuchFieldError(cause.getMessage()); 
      e.initCause((cause.getCause() == null) ? cause : cause.getCause());
      return e;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable tt) throws T {
      // The unchecked generic cast lets any Throwable, checked or not, escape a method that
      // declares nothing, and the RuntimeException return type is never actually produced.
      throw (T)tt;
    }
  }
}

/*
 * Wraps a float-to-byte map held in b: reads, array copies, procedure traversals, equals, hashCode
 * and toString go straight to it, and the methods that would change it throw. The two views
 * returned by c() and bN_() are made lazily: the backing map's view is passed to a method handle
 * that is linked on first use, and the result is cached in a transient field. g() returns an aj
 * built over this wrapper. Linked handles, and any linkage error, are kept in the atomic cells of
 * Linkage$, so linking happens once per site.
 */
package gnu.trove.c.c;

import gnu.trove.a_2;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An unmodifiable view of a float-to-byte map; every mutating operation
 * throws UnsupportedOperationException.
 */

public class ai implements gnu.trove.f.y, Serializable {

  private static final long a = -1034234728574286014L;

    
  public ai(gnu.trove.f.y map) {
    // The null check at construction means each later delegation to b has a backing map to call.
    if ( map == null )
      throw new NullPointerException();
    this.b = map;
  }

  @Override
  public int size() { 
    return b.size(); 
  }

  @Override
  public boolean isEmpty() {
    return b.isEmpty();
  }

  @Override
  public boolean b_(float k) { 
    return b.b_(k); 
  }

  @Override
  public boolean a(byte v) {
    return b.a(v); 
  }

  @Override
  public byte b(float k) { 
    return b.b(k); 
  }
	
  @Override
  public byte a(float k, byte v) { 
    throw new UnsupportedOperationException(); 
  }
	
  @Override
  public byte a_(float k) { 
    throw new UnsupportedOperationException(); 
  }
	
  @Override
  public void a(gnu.trove.f.y map) { 
    throw new UnsupportedOperationException(); 
  }
	
  @Override
  public void a(Map<? extends Float, ? extends Byte> map) { 
    throw new UnsupportedOperationException(); 
  }
	
  @Override
  public void clear() { 
    throw new UnsupportedOperationException(); 
  }
	
  @Override
  public gnu.trove.i.d_2 c() {
    // Lazy and unsynchronized: two threads calling this first may each compute a value, and the
    // last write wins. Because the field is transient, it is null again after deserialization and
    // is rebuilt on the next call.
    if ( this.c == null )
      this.c = site$0(b.c());

    return this.c;
  }

  @Override
  public float[] bM_() { 
    return b.bM_(); 
  }
  @Override
  public float[] a(float[] array) { 
    return b.a(array); 
  }
   
  @Override
  public a_2 bN_() {
    if ( this.d == null )
      this.d = site$1(b.bN_());

    return this.d;
  }

  @Override
  public byte[] bO_() { 
    return b.bO_(); 
  }
	
  @Override
  public byte[] a(byte[] array) { 
    return b.a(array); 
  }
	
  @Override
  public boolean equals(Object o) {
    // The identity test comes first, then equality is decided by the backing map, so this wrapper
    // equals any map that b considers equal.
    return o == this || b.equals(o);
  }
	
  @Override
  public int hashCode() { 
    return b.hashCode(); 
  }
	
  @Override
  public String toString() { 
    return b.toString();
  }

  @Override
  public float a() { 
    return b.a(); 
  }
	
  @Override
  public byte b() { 
    return b.b(); 
  }

  @Override
  public boolean a_(gnu.trove.g.I procedure) {
    return b.a_(procedure);
  }

  @Override
  public boolean a(gnu.trove.g.h procedure) {
    return b.a(procedure);
  }
 
  @Override
  public boolean a(gnu.trove.g.B procedure) {
    return b.a(procedure);
  }

  @Override
  public gnu.trove.d.C g() {
    // The iterator receives this wrapper rather than b, and reaches the backing map through the
    // wrapper.
    return new aj( this );
  }

  @Override
  public byte b(float key, byte value) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void a(gnu.trove.b.a function) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean b(gnu.trove.g.B procedure) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c_(float key) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public boolean c(float key, byte value){
      throw new UnsupportedOperationException();
  }

  @Override
  public byte a(float key, byte value, byte other) {
      throw new UnsupportedOperationException();
  }

  /**
   * Package-level accessor that hands the private backing map to code outside this class.
   */
  static gnu.trove.f.y access$100(ai map) {
    return map.b;
  }
  
  private final gnu.trove.f.y b;
  private transient gnu.trove.i.d_2 c = null;
  private transient a_2 d = null;
  
  private static final class Linkage$ {
    /**
     * Holds three cells: 0 and 2 for the call sites used by site$0 and site$1, and 1 for the
     * bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);
    
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first stored result win. A thread that loses the race gets the
      // other thread's entry back, so every caller sees the same handle or the same error.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      // A cached linkage failure is rethrown on each later use, so a site that failed once is
      // never linked again.
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        // arguments[2] is the MethodType the caller asked for. A call site whose target has any
        // other type is rejected here, before invokeExact could fail with a less clear error.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException cause) {
      // A LinkageError that is already the cause is returned as is. Otherwise the reflective
      // exception is mapped to its matching error, for example NoSuchMethodException to
      // NoSuchMethodError, and any unlisted type becomes IncompatibleClassChangeError.
      if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
      
      LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
      
      result.initCause(cause.getCause() == null ? cause : cause.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable caught) throws T {
      // Throws the caught Throwable unchecked through the generic cast. The declared return type
      // lets callers write "throw pass(t)", so the compiler sees the method end.
      throw (T) caught;
    }
  }

  // Bootstrap: decodes the encoded info string with a key taken from the name
  // and binds the class, method name and descriptor it holds; one attempt only.
  private static Object OU(MethodHandles.Lookup caller, String name, MethodType type, String info) {
    Exception x = null;
    Object result = null;
    boolean init = false;
    int[] code = new int[4];

    for (char[] cs = name.toCharArray(); !init; result = (init = true))
      try {
        init=true;
        
        int a=0, b=0, c=0, d=0;
        
        // Four 32-bit key words are packed from the first eight chars of name, two chars per word
        // with the higher-index char in the upper 16 bits.
        code[0] = cs[1]<<16|cs[0];
        code[1] = cs[3]<<16|cs[2];
        code[2] = cs[5]<<16|cs[4];
        code[3] = cs[7]<<16|cs[6];

        for (int i=0, l=(cs=info.toCharArray()).length; i<l; i++) {
          // At each multiple of 8 chars, the four state words are stirred for 48 rounds with the
          // key, so each block of 8 chars is XORed with fresh values.
          if (i%8==0) for (int f=0; f<=47; f++) {
            b += a + (a<<6^a>>8) + (code[f%4]+f);
            a += b + (b<<6^b>>8) + (code[f%4]+f);
            d += c + (c<<6^c>>8) + (code[f%4]+f);
            c += d + (d<<6^d>>8) + (code[f%4]+f);
          }
          
          switch (i%8) {
            case 0: cs[i] ^= a>>16; break;
            case 1: cs[i] ^= b; break;
            case 2: cs[i] ^= c>>16; break;
            case 3: cs[i] ^= d; break;
            case 4: cs[i] ^= a>>16; break;
            case 5: cs[i] ^= b; break;
            case 6: cs[i] ^= c>>16; break;
            case 7: cs[i] ^= d; break;
          }
        }

        // In the decoded chars, cs[1] is the length of the class name that starts at index 2, the
        // char after it gives the method-name length, and the rest is the method descriptor.
        Class<?> holder = Class.forName(new String(cs, 2, cs[1]));
        MethodHandle target;
        
        // When cs[0] equals the marker char, the method is looked up as static, otherwise as
        // virtual. The handle is then adapted with asType to the requested call type, and it is
        // bound in a ConstantCallSite.
        return new ConstantCallSite((target = cs[0] != '\u00b8' ? caller.findVirtual(holder,new String(cs,cs[1]+3,cs[cs[1]+2]),MethodType.fromMethodDescriptorString(new String(cs,cs[1]+cs[cs[1]+2]+3,cs.length-(cs[1]+cs[cs[1]+2]+3)),ai.class.getClassLoader())) : caller.findStatic(holder,new String(cs,cs[1]+3,cs[cs[1]+2]),MethodType.fromMethodDescriptorString(new String(cs,cs[1]+cs[cs[1]+2]+3,cs.length-(cs[1]+cs[cs[1]+2]+3)),ai.class.getClassLoader()))).asType(type));
      }
      catch (Exception _x) { x = _x; init = false; }

    throw new BootstrapMethodError();
  }

  /**
   * Links the cell-0 call site on first use, then invokes its target exactly with receiver. The
   * cast must match type$1, because invokeExact needs the exact signature.
   */
  private static gnu.trove.i.d_2 site$0(Object receiver) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) try {
      linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
    } catch (LinkageError x) {
      linked = Linkage$.keep(0, null, x);
    }
    
    try {
      return (gnu.trove.i.d_2) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Finds and caches in cell 1 the static bootstrap handle of this class, with the signature of
   * type$0. A reflective failure is turned into a LinkageError and cached instead.
   */
  private static MethodHandle handle$0() {
    Linkage$ registered = Linkage$.cells.get(1);
    if (registered == null) {
      try {
        registered = Linkage$.keep(1, MethodHandles.lookup().findStatic(ai.class, "", type$0()), null);
      } catch (ReflectiveOperationException x) {
        registered = Linkage$.keep(1, null, Linkage$.failure(x));
      } catch (LinkageError x) {
        registered = Linkage$.keep(1, null, x);
      }
    }
    return (MethodHandle) registered.get();
  }

  private static MethodType type$0() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
  }
  
  private static MethodType type$1() {
    return MethodType.methodType(gnu.trove.i.d_2.class, Object.class);
  }

  /**
   * Same steps as site$0, but for cell 2 and the return type a_2 given by type$2.
   */
  private static a_2 site$1(Object receiver) {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) try {
      linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
    } catch (LinkageError x) {
      linked = Linkage$.keep(2, null, x);
    }
    
    try {
      return (a_2) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }
  
  private static MethodType type$2() {
    return MethodType.methodType(a_2.class, Object.class);
  }
}

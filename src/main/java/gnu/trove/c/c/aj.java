/*
 * Iterates a float-to-byte map through a read-only wrapper: the constructor passes the ai to a
 * linked method handle, takes the map it returns, and keeps that map's g() iterator as the
 * delegate. Cursor moves, hasNext and the current entry's reads go to the delegate, while setting
 * a value or removing an entry throws UnsupportedOperationException. The nested Linkage$ and the
 * bootstrap routine link the handle once and cache it, or the error, in atomic cells.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class aj implements gnu.trove.d.C {

  aj(ai map) {
    this.b = map;
    // b must be assigned before this line, because it is the receiver passed to the linked call
    // that supplies the delegate.
    this.a = site$0(this.b).g();
  }

  @Override
  public float a() { 
    return this.a.a(); 
  }
  @Override
  public byte bP_() { 
    return this.a.bP_();  
  }

  @Override
  public void c() {
    this.a.c();
  }
	
  @Override
  public boolean hasNext() {
    return this.a.hasNext();
  }
	
  @Override
  public byte a(byte val) {
    // Writing through this iterator is refused, so iterating cannot change the underlying map.
    throw new UnsupportedOperationException();
  }
	
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * The delegate iterator. Each read operation here forwards to it.
   */
  gnu.trove.d.C a;
  final ai b;

  private static final class Linkage$ {
    /**
     * Cell 0 holds the call site used by site$0, and cell 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(2);
    
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // Only the first stored entry is kept. Racing threads all read back that one entry.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        // The target must have exactly the requested type, here type$1, or linking fails.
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
      // The reflective exception becomes the matching LinkageError, and its cause is kept for
      // diagnosis.
      if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
      
      LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
      
      result.initCause(cause.getCause() == null ? cause : cause.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable caught) throws T {
      throw (T) caught;
    }
  }

  // Bootstrap: decodes the encoded info string with a key taken from the name
  // and binds the class, method name and descriptor it holds; one attempt only.
  private static Object pE(MethodHandles.Lookup caller, String name, MethodType type, String info) {
    Exception x = null;
    Object result = null;
    boolean init = false;
    int[] code = new int[4];

    for (char[] cs = name.toCharArray(); !init; result = (init = true))
      try {
        init=true;
        
        int a=0, b=0, c=0, d=0;
        
        // Four 32-bit key words are taken from the first eight chars of name, in pairs.
        code[0] = cs[1]<<16|cs[0];
        code[1] = cs[3]<<16|cs[2];
        code[2] = cs[5]<<16|cs[4];
        code[3] = cs[7]<<16|cs[6];

        for (int i=0, l=(cs=info.toCharArray()).length; i<l; i++) {
          // The state words are remixed before each block of 8 chars, and within a block each char
          // is XORed with part of one state word.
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

        Class<?> holder = Class.forName(new String(cs, 2, cs[1]));
        MethodHandle target;
        
        // The decoded chars give the class name length, the method name length and the descriptor
        // in turn. cs[0] chooses a static or a virtual lookup, and asType fits the handle to the
        // call type.
        return new ConstantCallSite((target = cs[0] != '\u00b8' ? caller.findVirtual(holder,new String(cs,cs[1]+3,cs[cs[1]+2]),MethodType.fromMethodDescriptorString(new String(cs,cs[1]+cs[cs[1]+2]+3,cs.length-(cs[1]+cs[cs[1]+2]+3)),aj.class.getClassLoader())) : caller.findStatic(holder,new String(cs,cs[1]+3,cs[cs[1]+2]),MethodType.fromMethodDescriptorString(new String(cs,cs[1]+cs[cs[1]+2]+3,cs.length-(cs[1]+cs[cs[1]+2]+3)),aj.class.getClassLoader()))).asType(type));
      }
      catch (Exception _x) { x = _x; init = false; }

    throw new BootstrapMethodError();
  }

  /**
   * Links cell 0 on first use, then calls its target with receiver and casts to the type fixed by
   * type$1.
   */
  private static gnu.trove.f.y site$0(Object receiver) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) try {
      linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
    } catch (LinkageError x) {
      linked = Linkage$.keep(0, null, x);
    }
    
    try {
      return (gnu.trove.f.y) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Resolves this class's static bootstrap handle with the type$0 signature once, and caches
   * either the handle or the LinkageError made from the failure.
   */
  private static MethodHandle handle$0() {
    Linkage$ registered = Linkage$.cells.get(1);
    if (registered == null) {
      try {
        registered = Linkage$.keep(1, MethodHandles.lookup().findStatic(aj.class, "", type$0()), null);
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
    return MethodType.methodType(gnu.trove.f.y.class, Object.class);
  }
}

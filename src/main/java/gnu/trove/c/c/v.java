/*
 * Read-only iterator over a map of class u. It forwards hasNext, c() and the two element reads to
 * a delegate iterator, and it rejects value writes and removal. The delegate is built in the
 * constructor through a lazily linked constant call site. site$0 gets a bootstrap handle from
 * handle$0, links it once through Linkage$.site, and caches either the call site or the link error
 * in a shared atomic slot table. Li holds bootstrap logic that turns a keyed string into a handle
 * for a static or virtual method.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class v implements gnu.trove.d.k {
  /**
   * Delegate that every read forwards to; the constructor sets it before any other method can run.
   */
  gnu.trove.d.k a;

  final u b;
  v(u map) {
    this.b = map;
    // Passes the map to the call site cached in slot 0 and calls g() on the result; a link failure
    // surfaces here as an error thrown from the constructor.
    this.a = site$0(this.b).g();
  }
  
  public char a() { return this.a.a(); }
  
  public byte aB_() { return this.a.aB_(); }
  
  public void c() { this.a.c(); }
  
  public boolean hasNext() { return this.a.hasNext(); }
  
  /**
   * Value writes are refused, so the backing map cannot be changed through this iterator.
   */
  public byte a(byte value) { throw new UnsupportedOperationException(); }
  
  public void remove() { throw new UnsupportedOperationException(); }

  // Decodes s1 with a key taken from s0 and binds the method it names as a constant call site
  private static Object Li(MethodHandles.Lookup lookup, String s0, MethodType mtype, String s1)
  {
    // Four 32-bit key words are built from the first eight chars of s0; a shorter s0 fails with an
    // index exception and ends in BootstrapMethodError.
    final int K[] = new int[4];
    int a = 0, b = 0, c = 0, d = 0;
    // Set to true on the first pass, so the loop body runs once and any caught exception falls
    // through to the final throw.
    boolean useReplacement = false;
    Exception exception = null;
    do
    {
      MethodHandle handle;
      try
      {
        useReplacement = true;
        char[] _b = s0.toCharArray();
        // Each key word packs two chars with the higher index in the upper half, e.g. chars 0x0041
        // then 0x0042 give 0x00420041.
        K[0] = _b[0 + 1] << 16 | _b[0 + 0];
        K[1] = _b[2 + 1] << 16 | _b[2 + 0];
        K[2] = _b[4 + 1] << 16 | _b[4 + 0];
        K[3] = _b[6 + 1] << 16 | _b[6 + 0];
        char[] _s = s1.toCharArray();
        int _i = 0;
        int _t = _s.length;
        while (_i < _t)
        {
          // The four state words are stirred for 48 rounds before chars 0, 8, 16 and so on, so
          // each block of eight chars uses fresh state.
          if (_i % 8 == 0)
            for (int _j = 0; _j <= 47; ++_j)
            {
              b += a + (a << 6 ^ a >> 8) + (K[_j % 4] + _j);
              a += b + (b << 6 ^ b >> 8) + (K[_j % 4] + _j);
              d += c + (c << 6 ^ c >> 8) + (K[_j % 4] + _j);
              c += d + (d << 6 ^ d >> 8) + (K[_j % 4] + _j);
            }
          // Even positions XOR with the upper 16 bits of a or c and odd positions with the lower
          // 16 bits of b or d; the char cast keeps only the low half.
          switch (_i % 8)
          {
            case 0:
              _s[_i] = ((char)(a >> 16 ^ _s[_i]));
              break;
            case 1:
              _s[_i] = ((char)(b ^ _s[_i]));
              break;
            case 2:
              _s[_i] = ((char)(c >> 16 ^ _s[_i]));
              break;
            case 3:
              _s[_i] = ((char)(d ^ _s[_i]));
              break;
            case 4:
              _s[_i] = ((char)(a >> 16 ^ _s[_i]));
              break;
            case 5:
              _s[_i] = ((char)(b ^ _s[_i]));
              break;
            case 6:
              _s[_i] = ((char)(c >> 16 ^ _s[_i]));
              break;
            case 7:
              _s[_i] = ((char)(d ^ _s[_i]));
          }
          _i++;
        }
        // In the decoded layout, _s[1] is the class-name length and the name starts at index 2;
        // e.g. with _s[1] = 3 the name is _s[2..4], _s[5] holds the method-name length, the name
        // starts at 6, and the descriptor runs to the end.
        Class fromClass = Class.forName(new String(_s, 2, _s[1]));
        MethodHandle _instanceMethod = null;
        switch (_s[0])
        {
          case '\u00b8':
            _instanceMethod = lookup.findStatic(fromClass, new String(_s, _s[1] + 3, _s[(_s[1] + 2)]), MethodType.fromMethodDescriptorString(new String(_s, _s[1] + _s[(_s[1] + 2)] + 3, _s.length - (_s[1] + _s[(_s[1] + 2)] + 3)), v.class.getClassLoader()));
            break;
          default:
            _instanceMethod = lookup.findVirtual(fromClass, new String(_s, _s[1] + 3, _s[(_s[1] + 2)]), MethodType.fromMethodDescriptorString(new String(_s, _s[1] + _s[(_s[1] + 2)] + 3, _s.length - (_s[1] + _s[(_s[1] + 2)] + 3)), v.class.getClassLoader()));
        }
        // Adapts the handle to the requested call-site type, so a mismatch fails here and not at
        // invocation.
        handle = _instanceMethod.asType(mtype);
      }
      catch (Exception _e)
      {
        exception = _e;
        continue;
      }
      return new ConstantCallSite(handle);
    } while (!(useReplacement));
    throw new BootstrapMethodError();
  }

  /**
   * Links slot 0 on first use and then invokes its fixed target with the map; any throwable from
   * the target is rethrown unchanged through pass.
   */
  private static gnu.trove.f.i site$0(Object target) {
    Linkage$ cache = Linkage$.cells.get(0);
    if (cache == null)
      {
        try {
          cache = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        }
        catch (LinkageError e)
          {
            cache = Linkage$.keep(0, (Object) null, e);
          }
      }

    try
      {
        return (gnu.trove.f.i) ((CallSite) cache.get()).getTarget().invokeExact(target);
      }
    catch (Throwable e) {
      throw Linkage$.pass(e);
    }
  }
  
  private static final class Linkage$ {
    /**
     * Rethrows any throwable, checked or not, without wrapping, because the cast to T is
     * unchecked.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    
    /**
     * Slot 0 caches the call site and slot 1 caches the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(2);
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first stored entry wins; a thread that loses the race gets the winner's entry, so all
     * callers share one link result.
     */
    static Linkage$ keep(int index, Object value, LinkageError error)
    {
      cells.compareAndSet(index, null, new Linkage$(value, error));return 
        cells.get(index);
    }
    
    /**
     * A cached error is thrown again on every call, so a failed link keeps failing and is never
     * retried.
     */
    Object get() { if (this.error != null)
        throw this.error;
      return this.value; }

    /**
     * Runs the bootstrap and accepts only a CallSite whose target type equals args[2], the
     * requested MethodType; errors pass through, and other throwables are wrapped.
     */
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object result = handle.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)result).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return result;
      } catch (Error _e) {
        throw _e;
      } catch (Throwable _t) {
        throw new BootstrapMethodError(_t);
      }
    }
    
    static Object constant(MethodHandle handle, Object... args) {
      try {
        if ((handle.type().parameterCount() < 2) || (handle.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class)args[2]).invoke(handle.invokeWithArguments(args));
      } catch (Error _e) {
        throw _e;
      } catch (Throwable _t) {
        throw new BootstrapMethodError(_t);
      }
    }
    
    /**
     * Maps a reflective failure to the matching LinkageError subtype, or reuses its cause when
     * that is already a LinkageError; the new error's cause is e's cause, or e itself when there
     * is none.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if ((e.getCause() instanceof LinkageError))
        return (LinkageError)e.getCause();
      LinkageError _le = new IncompatibleClassChangeError(e.getMessage());
      if ((e instanceof IllegalAccessException))
        _le = new IllegalAccessError(e.getMessage());
      if ((e instanceof NoSuchMethodException))
        _le = new NoSuchMethodError(e.getMessage());
      if ((e instanceof NoSuchFieldException))
        _le = new NoSuchFieldError(e.getMessage());
      _le.initCause(e.getCause() == null ? e : e.getCause());
      return _le;
    }
  }
  
  /**
   * Looks up the bootstrap as a static method of v with type type$0 and caches the handle, or the
   * converted lookup error, in slot 1.
   */
  private static MethodHandle handle$0()
  {
    final Linkage$ cache = Linkage$.cells.get(1);
    if (cache == null) {
      Linkage$ replacement;
      
      try
      {
        replacement = Linkage$.keep(1, MethodHandles.lookup().findStatic(v.class, "", type$0()), null);
      }
      catch (ReflectiveOperationException e)
      {
        replacement = Linkage$.keep(1, (Object)null, Linkage$.failure(e));
      } catch (LinkageError e) {
        replacement = Linkage$.keep(1, (Object)null, e);
      }
      
      return (MethodHandle)replacement.get();
    }
    
    return (MethodHandle)cache.get();
  }
  
  /**
   * Mirrors Li's parameter list and return type.
   */
  private static MethodType type$0()
  {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
  }
  
  /**
   * Call-site type: takes the map as an Object and returns the gnu.trove.f.i whose g() yields the
   * delegate iterator.
   */
  private static MethodType type$1() {
    return MethodType.methodType(gnu.trove.f.i.class, new Class[] { Object.class });
  }
}

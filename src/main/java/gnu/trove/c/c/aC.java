/*
 * Presents a map from int keys to byte values as a read-only view. Size, lookups, key and value
 * arrays, procedure-based iteration, equals, hashCode and toString go straight to the wrapped map
 * b, and every method that would change entries throws UnsupportedOperationException. The objects
 * returned by b.c() and b.cu_() are each passed once through a linked call site, and the results
 * are kept in transient fields, so a deserialized view rebuilds them on first use. Call sites and
 * the bootstrap handle are resolved lazily and cached, together with any LinkageError, in the
 * three slots of Linkage$.cells; slot 1 holds the handle that slots 0 and 2 share.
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
 * Read-only view over a {@link gnu.trove.f.G}. Accessors delegate to the
 * wrapped map; every mutator throws {@link UnsupportedOperationException}.
 */
public class aC implements gnu.trove.f.G, Serializable {
    /**
     * Serialization version id; only b is written, because c and d are transient.
     */
    private static final long a = -1034234728574286014L;

    /**
     * Wrapped map that all reads go to; changes made to it directly show through this view.
     */
    private final gnu.trove.f.G b;
    /**
     * Lazily built result of passing b.c() through call site 0; it stays null until c() is first
     * called.
     */
    private transient gnu.trove.i.e c = null;
    /**
     * Lazily built result of passing b.cu_() through call site 2; it stays null until cu_() is
     * first called.
     */
    private transient a_2 d = null;


    /**
     * Create a new read-only view wrapping the given map.
     * <p/>
     * @param m
     *      The map to decorate.
     *      A {@code NullPointerException} will be thrown if m is null.
     */
    public aC(gnu.trove.f.G m) {
	// The check happens at construction so a null map fails here rather than on the first
	// delegated call.
	if (m == null)
	    throw new NullPointerException();

	this.b = m;
    }

    @Override
    public int size() {return b.size();}

    @Override
    public boolean isEmpty() { return b.isEmpty(); }

    @Override
    public boolean a(int key) { return b.a( key ); }

    @Override
    public boolean a(byte value )
    { return b.a( value ); }


    @Override
    public byte b(final int key) {
	return b.b( key );
    }

    @Override
    public byte a(int k, byte v) { 
      // Every mutator below, including the bulk puts, clear, the procedure-driven b(K), the
      // two-argument c and the three-argument a, throws before touching b.
      throw new UnsupportedOperationException();
    }

    @Override
    public byte d_(int key) {
	throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.f.G m) {
	throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends Integer, ? extends Byte> map) {
	throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
	throw new UnsupportedOperationException();
    }

    /**
     * Links slot 0 on first use and applies its target to arg; type$1 fixes the result as
     * gnu.trove.i.e.
     */
    private static gnu.trove.i.e site$0(Object arg) {
	Linkage$ linkageCell = Linkage$.cells.get(0);
	if (linkageCell == null) {
	    try {
		// keep stores only the first cell for slot 0, so a thread that loses a race uses the
		// winner's call site.
		linkageCell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
	    } catch (LinkageError error) {
		linkageCell = Linkage$.keep(0, null, error);
	    }
	}
	try {
	    // invokeExact needs arg typed as Object and the cast to gnu.trove.i.e to match type$1
	    // exactly.
	    return (gnu.trove.i.e) ((CallSite) linkageCell.get()).getTarget().invokeExact(arg);
	} catch (Throwable t) {
	    // The Throwable is rethrown unchanged through pass, so checked exceptions escape without
	    // being wrapped.
	    throw Linkage$.pass(t);
	}
    }

    /**
     * Slot 1 caches the bootstrap handle that both site$0 and site$1 pass to Linkage$.site.
     */
    private static MethodHandle handle$0() {
	Linkage$ linkageCell = Linkage$.cells.get(1);
	if (linkageCell == null) {
	    try {
		linkageCell = Linkage$.keep(1, MethodHandles.lookup().findStatic(aC.class, "", type$0()), null);
	    } catch (ReflectiveOperationException e) {
		// A reflective lookup failure is stored as the matching LinkageError, so every later call
		// rethrows the same error.
		linkageCell = Linkage$.keep(1, null, Linkage$.failure(e));
	    } catch (LinkageError e) {
		linkageCell = Linkage$.keep(1, null, e);
	    }
	}
	return (MethodHandle) linkageCell.get();
    }

    private static MethodType type$0() {return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);}
    private static MethodType type$1() {return MethodType.methodType(gnu.trove.i.e.class, Object.class);}

    @Override
    public gnu.trove.i.e c() {
	// The field is filled on the first call and reused afterwards; two threads calling at once may
	// each build one, and the last assignment is the one kept.
	if ( c == null ) c = site$0( b.c() );
	return c;
    }

    @Override
    public int[] ct_()
    {
	// The array comes straight from b, with no extra copy made by this view.
	return b.ct_();
    }

    @Override
    public int[] a(int[] dest)
    {
	return b.a( dest );
    }

    /**
     * Same pattern as site$0, but it uses slot 2 and type$2, so the result is cast to a_2.
     */
    private static a_2 site$1(Object arg) {
	Linkage$ linkageCell = Linkage$.cells.get(2);
	if (linkageCell == null) {
	    try {
		linkageCell = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
	    } catch (LinkageError error) {
		linkageCell = Linkage$.keep(2, null, error);
	    }
	}
	try {
	    return (a_2) ((CallSite) linkageCell.get()).getTarget().invokeExact(arg);
	} catch (Throwable t) {
	    throw Linkage$.pass(t);
	}
    }

    private static MethodType type$2() {return MethodType.methodType(a_2.class, Object.class);}

    @Override
    public a_2 cu_() {
	// Built once from b.cu_() and cached like c; being transient, it is rebuilt after
	// deserialization.
	if (d == null) d = site$1( b.cu_() );
	return d;
    }

    @Override
    public byte[] cv_()
    {
	return b.cv_();
    }

    @Override
    public byte[] a(byte[] dest)
    {
	return b.a( dest );
    }
    @Override
    public boolean equals(Object o) {
	// Identity is checked first; otherwise equality is decided by the wrapped map, so a view
	// equals whatever b equals.
	return o == this || b.equals(o);
    }

    @Override
    public int hashCode() {
	// Delegating keeps hashCode consistent with equals, which also defers to b.
	return b.hashCode();
    }

    @Override
    public String toString() {
	return b.toString();
    }

    @Override
    public int a() {
      return b.a();
    }

    @Override public byte b() {
      return b.b();
    }

    /**
     * Each procedure-based method hands the procedure to b, so its return value and early stop
     * follow b's rules.
     */
    @Override
    public boolean a_( gnu.trove.g.R procedure ) {
        return b.a_(procedure);
    }

    @Override
    public boolean a( gnu.trove.g.h procedure )
    {
	return b.a( procedure );
    }
    
    @Override
    public boolean a( gnu.trove.g.K procedure )
    {
	return b.a( procedure );
    }

    @Override
    public gnu.trove.d.L g() {
      // A fresh object is made on each call and given this view, not b directly.
      return new aD(this);
    }

    @Override
    public byte b(int key, byte value) {
	throw new UnsupportedOperationException();
    }
    @Override
    public void a( final gnu.trove.b.a function ) {
        throw new UnsupportedOperationException();
    }
    @Override
    public boolean b( gnu.trove.g.K procedure ) {
        throw new UnsupportedOperationException();
    }
    @Override
    public boolean f_( int key ) {
        throw new UnsupportedOperationException();
    }
    @Override
    public boolean c( int key, byte value ) {
        throw  new UnsupportedOperationException();
    }
    @Override
    public byte a(int key, byte amount, byte initialValue) {
        throw new UnsupportedOperationException();
    }

    /**
     * Static accessor that lets other code in this package reach the wrapped map.
     */
    static gnu.trove.f.G access$100(aC view) {
        return view.b;
    }

    // Decodes the packed owner, name and descriptor with a key taken from str
    // and binds the resolved method as a constant call site.
    private static Object va(MethodHandles.Lookup lookup, String str, MethodType type, String object) {
      int i = 0;
      Object unusedResult = null;
      boolean isGeneratedCallSite = false;
      Exception exception = null;
      while ( ! isGeneratedCallSite) {
        MethodHandle mh;
        try {
          // Set at the start of each pass, so a caught exception ends the loop and leads to the
          // BootstrapMethodError below, with no retry.
          isGeneratedCallSite = true;
          int state0 = 0;
          int state1 = 0;
          int state2 = 0;
          int state3 = 0;
          int[] key = new int[4];
          char[] keyChars = str.toCharArray();
          // Each key int packs two chars of str, with the odd-index char shifted into the high 16
          // bits; fewer than eight chars causes an index failure that is caught.
          key[0] = keyChars[1] << 16 | keyChars[0];
          key[1] = keyChars[3] << 16 | keyChars[2];
          key[2] = keyChars[5] << 16 | keyChars[4];
          key[3] = keyChars[7] << 16 | keyChars[6];
          char[] data = object.toCharArray();
          for (int pos = 0, length = data.length; pos < length; pos++) {
            // The four states go through 48 mixing rounds before every block of eight chars, so
            // each block is XORed with fresh state values.
            if (pos % 8 == 0) {
              for (int round = 0; round <= 47; round++) {
                state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
              }
            }
            // Even positions take the high 16 bits of state0 or state2, and odd positions take the
            // low 16 bits of state1 or state3, because the char cast truncates.
            switch (pos % 8) {
            case 0: data[pos] ^= state0 >> 16; break;
            case 1: data[pos] ^= state1; break;
            case 2: data[pos] ^= state2 >> 16; break;
            case 3: data[pos] ^= state3; break;
            case 4: data[pos] ^= state0 >> 16; break;
            case 5: data[pos] ^= state1; break;
            case 6: data[pos] ^= state2 >> 16; break;
            case 7: data[pos] ^= state3; break;
            }
          }
          // data[1] holds the owner name length and the name starts at index 2; data[data[1] + 2]
          // holds the method name length.
          Class<?> owner = Class.forName(new String(data, 2, data[1]));
          MethodHandle found;
          // Only the value 184 selects findStatic; every other value resolves a virtual method.
          switch (data[0]) {
          case 184: // '¸'
            // The descriptor starts after the name, at data[1] + data[data[1] + 2] + 3. For
            // example, with 5 and 3 it begins at index 11 and runs to the end of data.
            found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), aC.class.getClassLoader()));
            break;
          default:
            found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), aC.class.getClassLoader()));
            break;
          }
          // Adapting to type makes the handle match what Linkage$.site compares against args[2].
          mh = found.asType(type);
        } catch (Exception exception1) {
          exception = exception1;
          continue;
        }
        return new ConstantCallSite(mh);
      }
      Exception exception1 = exception;
      throw new BootstrapMethodError();
    }

    // Caches each resolved call site or bootstrap handle, or the error it failed with, per slot.
    private static final class Linkage$ {
      /**
       * Slots 0 and 2 hold the two call sites and slot 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      static Linkage$ keep(int index, Object value, LinkageError error) {
        // Only the first store for an index wins; every caller then returns whatever that slot
        // holds.
        cells.compareAndSet(index, null, new Linkage$(value, error));
        return cells.get(index);
      }
      Object get() {
        if (error != null)
          throw error;
        return value;
      }
      static Object site(MethodHandle muRaw, Object... args) {
        // Errors pass through as they are and other Throwables become BootstrapMethodError; a
        // result that is not a CallSite, or has the wrong target type, is rejected.
        try { Object muResult = null; muResult = muRaw.invokeWithArguments(args);if (!(muResult instanceof CallSite)) throw new ClassCastException();if (!((CallSite)muResult).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();return muResult;} catch (Error e) {throw e;} catch (Throwable t){throw new BootstrapMethodError(t);}
      }
      static Object constant(MethodHandle mh, Object... args) {
        try { if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();}return MethodHandles.identity((Class<?>)args[2]).invoke(mh.invokeWithArguments(args));} catch (Error error) {throw error;} catch (Throwable t){throw new BootstrapMethodError(t);}
      }
      /**
       * Keeps an existing LinkageError cause; otherwise it picks IllegalAccessError,
       * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException toCopy) {
        if (toCopy.getCause() instanceof LinkageError)
          return (LinkageError) toCopy.getCause();
        LinkageError linkageError = new IncompatibleClassChangeError(toCopy.getMessage());
        if (toCopy instanceof IllegalAccessException) linkageError=new IllegalAccessError(toCopy.getMessage());
        if (toCopy instanceof NoSuchMethodException) linkageError=new NoSuchMethodError(toCopy.getMessage());
        if (toCopy instanceof NoSuchFieldException) linkageError=new NoSuchFieldError(toCopy.getMessage());
        linkageError.initCause(toCopy.getCause() != null ?
          toCopy.getCause() : toCopy);
        return linkageError;
      }
      /**
       * The generic cast lets a checked Throwable be thrown without a throws clause; it never
       * returns, despite its return type.
       */
      static final <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }

}

/*
 * Wraps an int-to-int map so callers can read it but not change it. Size, lookups, key and value
 * arrays, equality and the procedure-taking methods forward straight to the delegate, while the
 * remaining methods, clear and both map-taking a overloads among them, throw
 * UnsupportedOperationException. The views from c() and cK_() are built once through call sites
 * that are linked on first use and cached in the static Linkage$ cells. Linking runs in a fixed
 * order: fetch the bootstrap handle from handle$0, run it to get a call site, store the success or
 * failure with a compare-and-set, then invoke the site's target on the delegate's view.
 */
package gnu.trove.c.c;

import gnu.trove.g_2;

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
 * Decorator which makes an int-keyed, int-valued map read-only.
 */
public class aM implements gnu.trove.f.K, Serializable {

    private static final long a = -1034234728574286014L;


    /**
     * The wrapped map. It is final and never null, and it is never exposed except through
     * access$100, so no path through this class reaches a mutating method on it.
     */
    private final gnu.trove.f.K b;


    /**
     * Cached views, built lazily on first request and then reused. Because they are transient, a
     * deserialized wrapper starts with both null and rebuilds them from the restored delegate.
     */
    private transient gnu.trove.i.e c = null;
    private transient g_2 d = null;

    /**
     * Wraps the given delegate. If a modifying method is called it will
     * simply throw UnsupportedOperationException.
     *
     * @param c the map to protect
     */
    public aM(gnu.trove.f.K c) {
        // Rejecting null here makes a bad argument fail at construction instead of on the first
        // forwarded call.
        if (c == null) throw new NullPointerException();
        this.b = c;
    }


    /**
     * The read-only queries below return the delegate's answer unchanged, so this wrapper always
     * reflects later changes made through the delegate itself.
     */
    @Override
	public int size() {
        return b.size();
    }

    @Override
	public boolean isEmpty() {
        return b.isEmpty();
    }

    @Override
	public boolean a(int entry) {
        return b.a(entry);
    }

    @Override
	public boolean b(int entry) {
        return b.b(entry);
    }

    @Override
	public int n_(int offset) {
        return b.n_(offset);
    }

    /**
     * The modifying methods throw without consulting the delegate, so arguments are never checked
     * and the map is left untouched.
     */
    @Override
	public int a_(int fill, int value) {
        throw new UnsupportedOperationException();
    }

    @Override
	public int o_(int entry) {
        throw new UnsupportedOperationException();
    }

    @Override
	public void a(gnu.trove.f.K c) {
        throw new UnsupportedOperationException();
    }

    @Override
	public void a(Map<? extends Integer, ? extends Integer> m) {
        throw new UnsupportedOperationException();
    }

    /**
     * This throws even when the map is already empty, where clearing would change nothing.
     */
    @Override
	public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
	public gnu.trove.i.e c() {
        // The first call wraps the delegate's view through site$0, and later calls return that
        // same object.
        if (c == null) {
            c = site$0(b.c());
        }
        return c;
    }

    @Override
	public int[] cJ_() {
        return b.cJ_();
    }

    @Override
	public int[] a(int[] arr) {
        return b.a(arr);
    }

    @Override
	public g_2 cK_() {
        if (d == null) {
            d = site$1(b.cK_());
        }
        return d;
    }

    @Override
	public int[] cL_() {
        return b.cL_();
    }

    @Override
	public int[] b(int[] dest) {
        return b.b(dest);
    }

    @Override
	public boolean equals(Object o) {
        // The identity check makes a wrapper equal to itself. Otherwise equality is exactly the
        // delegate's, and hashCode below stays consistent with it.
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
	public int a()
    {
        return b.a();
    }

    @Override
	public int b()
    {
        return b.b();
    }
    @Override
	public boolean e_(gnu.trove.g.R procedure)
    {
        return b.e_(procedure);
    }

    @Override
	public boolean b(gnu.trove.g.R procedure)
    {
        return b.b(procedure);
    }


    @Override
	public boolean a(gnu.trove.g.O procedure)
    {
        return b.a(procedure);
    }

    /**
     * Returns an iterator over this map whose modifying methods throw UnsupportedOperationException.
     */
    @Override
	public gnu.trove.d.P g() {
        // Each call returns a new aN built from this wrapper, so separate iterators never share
        // position.
        return new aN(this);
    }

    @Override
	public int b(int key, int amount) {
        throw new UnsupportedOperationException();
    }

    @Override
	public void a(gnu.trove.b.e operator) {
        throw new UnsupportedOperationException();
    }

    @Override
	public boolean b(gnu.trove.g.O predicate) {
        throw new UnsupportedOperationException();
    }

    @Override
	public boolean e(int entry)
    {
        throw new UnsupportedOperationException();
    }
    @Override
	public boolean c(int entry, int amount) {
        throw new UnsupportedOperationException();
    }
    @Override
	public int a(int entry, int incr, int dflt) {
        throw new UnsupportedOperationException();
    }

    /**
     * Static accessor that hands the delegate to code holding only an aM reference.
     */
    static gnu.trove.f.K access$100(aM m) {
        return m.b;
    }
    
    // Decodes the encrypted method reference in data and binds it as a constant call site.
    private static Object Di(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
    	Object ret = null;
    	Exception error = null;
    	boolean redo;
    // The loop body runs only once, because redo is flipped to false at the start of the first
    // pass. On an exception nothing sets it back, so the loop ends and the null check below
    // reports the failure.
    label68:
    	for (redo = true; redo;) try {
		    redo = !redo;
		    int a = 0;
		    int b = 0;
		    int c = 0;
		    int d = 0;
		    int ab[] = new int[4];
		    // The name must have at least eight chars. Pairs of them pack into four 32-bit key
		    // words. A shorter name throws inside the try, is caught, and ends in
		    // BootstrapMethodError.
		    char name_[] = name.toCharArray();
		    ab[0] = name_[0] | name_[1] << 16;
		    ab[1] = name_[2] | name_[3] << 16;
		    ab[2] = name_[4] | name_[5] << 16;
		    ab[3] = name_[6] | name_[7] << 16;
		    char data_[] = data.toCharArray();
		    for (int i1 = 0, j1 = data_.length; i1 < j1; i1++) {
		    	// Every eight chars, the four state words are stirred for 48 rounds mixed with the
		    	// key words. Positions 0 to 7 use one state, positions 8 to 15 the next, and so
		    	// on.
		    	if (i1 % 8 == 0) {
				    for (int ij = 0; ij <= 47; ij++) {
				    	a += b + (b << 6 ^ b >> 8) + (ab[ij % 4] + ij);
				    	b += a + (a << 6 ^ a >> 8) + (ab[ij % 4] + ij);
				    	c += d + (d << 6 ^ d >> 8) + (ab[ij % 4] + ij);
				    	d += c + (c << 6 ^ c >> 8) + (ab[ij % 4] + ij);
				    }
				}
				switch (i1 % 8) {
				case 0:
					// Compound XOR on a char keeps only the low 16 bits. This slot and slot 2 take
					// the high half of their word, while the other slots take the low half.
					data_[i1] ^= b >> 16;
					break;
				case 1:
					data_[i1] ^= a;
					break;
				case 2:
					data_[i1] ^= d >> 16;
					break;
				case 3:
					data_[i1] ^= c;
					break;
				case 4:
					data_[i1] ^= b >> 16;
					break;
				case 5:
					data_[i1] ^= a;
					break;
				case 6:
					data_[i1] ^= d >> 16;
					break;
				case 7:
					data_[i1] ^= c;
					break;
				}
		    }

		    MethodHandle _mh = null;
		    // Decoded layout: char 0 is a kind tag, char 1 is the class-name length L with the
		    // name at 2 to L+1, char L+2 is the method-name length M with the name at L+3, and the
		    // descriptor runs from L+M+3 to the end. For example, L=5 and M=3 put the class at
		    // chars 2 to 6, the name length at 7, the name at 8 to 10 and the descriptor from 11.
		    Class<?> c1 = Class.forName(new String(data_, 2, data_[1]));
		    // Tag 184 resolves a static method. Any other tag resolves a virtual one, whose handle
		    // takes the receiver as its first argument.
		    switch (data_[0]) {
		    case 184:
		    	_mh = lookup.findStatic(c1,
						new String(data_, data_[1] + 3, data_[data_[1] + 2]),
						MethodType.fromMethodDescriptorString(
							new String(data_, 
								   data_[1] + data_[data_[1] + 2] + 3, 
								   data_.length - (data_[1] + data_[data_[1] + 2] + 3)), 
							aM.class.getClassLoader()));
		    	break;
		   	default:
		   		_mh = lookup.findVirtual(c1,
		   				new String(data_, data_[1] + 3, data_[data_[1] + 2]),
		   				MethodType.fromMethodDescriptorString(
							new String(data_, 
								   data_[1] + data_[data_[1] + 2] + 3, 
								   data_.length - (data_[1] + data_[data_[1] + 2] + 3)), 
							aM.class.getClassLoader()));
		   	}
		   	// asType adapts the found handle to the type the call site was requested with, and
		   	// throws if the two cannot be converted.
		   	ret = _mh.asType(type);
		   	break label68;
		}
		catch(Exception e) {
			error = e;
		}
		
		// A null result means the single pass threw, so the caught exception is turned into a
		// BootstrapMethodError.
		if (ret == null) {
			throw new BootstrapMethodError();
		}
    	return (new ConstantCallSite((MethodHandle) ret));
	}
    
    private static final class Linkage$ {
    	
    	/**
    	 * Slot 0 holds the call site for c(), slot 1 the bootstrap handle, and slot 2 the call
    	 * site for cK_().
    	 */
    	static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
    	
    	final Object value;
    	
    	final LinkageError error;
    	
    	Linkage$(Object value, LinkageError error) {
    		this.value = value;
    		this.error = error;
    	}
    	
    	/**
    	 * Only the first entry stored in a slot is kept. A thread that loses the race gets back
    	 * the winner's entry, so all callers agree on one outcome.
    	 */
    	static Linkage$ keep(int cell, Object value, LinkageError error) {
    		cells.compareAndSet(cell, null, new Linkage$(value, error));
    		return cells.get(cell);
    	}
    	
    	/**
    	 * A stored failure is rethrown on every call, so a link that failed once keeps failing the
    	 * same way.
    	 */
    	Object get() {
    		if (this.error != null) throw this.error;
    		return this.value;
    	}
    	
    	/**
    	 * parameters[2] must be the requested MethodType. The returned call site's target has to
    	 * match it exactly, because callers use invokeExact. Errors pass through unchanged, and
    	 * any other throwable is wrapped in BootstrapMethodError.
    	 */
    	static Object site(MethodHandle mh, Object... parameters) {
	    	try {
	    		Object temp = mh.invokeWithArguments(parameters);
	    		if (!(temp instanceof CallSite)) throw new ClassCastException();
	    		if (!((CallSite)temp).getTarget().type().equals(parameters[2])) throw new WrongMethodTypeException();
	    		return temp;
	    	}
	    	catch (Error ex) { throw ex; }
	    	catch (Throwable ex) { throw new BootstrapMethodError(ex); }
    	}
    	
    	/**
    	 * Runs the bootstrap and passes the result through an identity handle of the class in
    	 * parameters[2], which casts it. The bootstrap must take at least two parameters, with a
    	 * Lookup first.
    	 */
    	static Object constant(MethodHandle mh, Object... parameters) {
    		try {
    			if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
	    		return MethodHandles.identity((Class<?>)parameters[2]).invoke(mh.invokeWithArguments(parameters));
    		}
    		catch (Error ex) { throw ex; }
    		catch (Throwable ex) { throw new BootstrapMethodError(ex); }
    	}
    	
    	/**
    	 * The unchecked generic cast lets any throwable, checked ones included, leave without
    	 * being declared. The RuntimeException return type lets callers write throw pass(ex).
    	 */
    	static<T extends Throwable> RuntimeException pass(Throwable ex) throws T { throw (T)ex; }
    	
    	/**
    	 * A LinkageError cause is returned as it is. Otherwise the reflective exception maps to
    	 * the matching error, with IncompatibleClassChangeError as the fallback, and the later
    	 * checks override the earlier ones.
    	 */
    	static LinkageError failure(ReflectiveOperationException ex) {
    		if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
		    LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
		    if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
		    if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
		    if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
		    error.initCause(ex.getCause() == null ? ex : ex.getCause());
		    return error;
    	}
    }
    
    /**
     * Links slot 0 once, then applies its target to owner. A linking failure is cached and
     * rethrown on this call and on every later one.
     */
    private static gnu.trove.i.e site$0(Object owner) {
    	Linkage$ linkage = Linkage$.cells.get(0);
    	if (linkage == null)
    	 try {
    		linkage = Linkage$.keep(0,
    			Linkage$.site(handle$0(),
    					MethodHandles.lookup(),
    					"",
    					type$1(),
    					"")
    	    	,
    			null);
    	 }
    	 catch (LinkageError ex) {
    		linkage = Linkage$.keep(0, null, ex);
    	 }
		try {
	    	// invokeExact needs the static types to match the target exactly, so owner is cast to
	    	// Object and the result is cast to the declared return type.
	    	return
	    (gnu.trove.i.e)((CallSite)(linkage.get())).getTarget()
	
		.invokeExact(
			(Object) owner
		);
		}
		catch (Throwable ex) {
			throw Linkage$.pass(ex);
		}
    }
 
    /**
     * Looks up a static method of aM whose type is given by type$0. A reflective failure is turned
     * into a LinkageError before it is cached, so the failure is stored once and rethrown on each
     * lookup.
     */
    private static MethodHandle handle$0() {
    	 Linkage$ linkage = Linkage$.cells.get(1);
    	if (linkage == null)
    	 try {
         linkage = Linkage$.keep(1, 
		((MethodHandle) MethodHandles.lookup().
    		findStatic(
    			aM.class, 
    			"",
    			type$0()
    			)
    		), 
    		null);
    	 }
    	 catch (ReflectiveOperationException ex) {
    	 	linkage = Linkage$.keep(1, null, Linkage$.failure(ex));
    	 }
    	catch (LinkageError ex) {
    		linkage = Linkage$.keep(1, null, ex);
    	}
    	return (MethodHandle)linkage.get();
    }
    
    /**
     * The (Lookup, String, MethodType, String) to Object shape used when looking up the bootstrap
     * handle.
     */
    private static MethodType type$0() {
    	final Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    	return MethodType.methodType(Object.class, classes);
    }
    	
    /**
     * The type the slot-0 call site must have: it takes one Object and returns the c() view type.
     */
    private static MethodType type$1() {
    	final Class<?>[] classes = {Object.class};
    	return MethodType.methodType((gnu.trove.i.e.class), classes);
    }
    
    /**
     * Works like site$0 but uses slot 2 and type$2, producing the view returned by cK_().
     */
    private static g_2 site$1(Object owner) {
    	Linkage$ linkage = Linkage$.cells.get(2);
    	if (linkage == null)
    	 try {
	    	linkage = Linkage$.keep(2,
	    			Linkage$.site(handle$0(),
				    	MethodHandles.lookup(),
				    	"",
				    	type$2(),
				    	"")
	    	,
	    	null);
    	 }
    	 catch (LinkageError ex) {
    	 	linkage = Linkage$.keep(2, null, ex);
    	 }
    	try {
		return
	(g_2)((CallSite)(linkage.get())).getTarget()
	.invokeExact((Object)owner);
    	}
    	catch (Throwable ex) {
    		throw Linkage$.pass(ex);
    	}
	}
    
    private static MethodType type$2() {
    	final Class<?>[] classes = {Object.class};
    	return MethodType.methodType(g_2.class, classes);
    }
}

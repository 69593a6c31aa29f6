/*
 * Wraps another map object with long keys and float values behind the same interface. Query-style
 * calls go straight to the wrapped instance, while clear and the calls that take a key and a
 * value, a map to copy in, or a function or procedure throw UnsupportedOperationException. The two
 * view accessors build their result on first call by passing the wrapped map's view through a
 * lazily linked call site, then cache it in transient fields. The iterator comes from bf, which is
 * built with this wrapper. Call-site links are kept in a small per-class atomic cell array, so the
 * first outcome stored for a slot is the one all later calls see.
 */
package gnu.trove.c.c;

import gnu.trove.f_2;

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
 * <p>Unmodifiable wrapper for a map</p>
 *
 */
public class be implements gnu.trove.f.R, Serializable {

	/**
	 * Serialization version identifier; changing it makes previously serialized wrappers
	 * unreadable.
	 */
	private static final long a = -1034234728574286014L;

	/**
	 * Set once in the constructor and never null, so the forwarding methods below need no null
	 * check.
	 */
	private final gnu.trove.f.R b;

	// Views of the wrapped map, created lazily and cached
	private transient gnu.trove.i.f c = null;
	/**
	 * Both view fields are transient, so after deserialization they start as null and are rebuilt
	 * on the next access.
	 */
	private transient f_2 d = null;

	/**
	 * Creates a new unmodifiable wrapper for a map.
	 *
	 * @param m
	 *            the map to wrap.
	 */
	public be(gnu.trove.f.R m) {
		// Failing here gives an early, clear error instead of a failure on the first forwarded
		// call.
		if (m == null)
			throw new NullPointerException();
		this.b = m;
	}

	public int size() {
		return b.size();
	}

	public boolean isEmpty() {
		return b.isEmpty();
	}

	public boolean n_(long key) {
		return b.n_(key);
	}

	public boolean a(float val) {
		return b.a(val);
	}

	public float b(long key) {
		return b.b(key);
	}

	/**
	 * Refused without reaching the wrapped map, so holders of this wrapper cannot change its
	 * contents by this route.
	 */
	public float a(long key, float value) {
		throw new UnsupportedOperationException();
	}

	public float m_(long key) {
		throw new UnsupportedOperationException();
	}

	public void a(gnu.trove.f.R m) {
		throw new UnsupportedOperationException();
	}

	public void a(Map<? extends Long, ? extends Float> map) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		throw new UnsupportedOperationException();
	}

	public gnu.trove.i.f c() {
		// Unsynchronized lazy initialization: two threads may both build a view and the last write
		// wins, but both results come from the same wrapped view.
		if (c == null)
			c = site$0(b.c());
		return c;
	}

	public long[] dm_() {
		return b.dm_();
	}

	public long[] a(long[] array) {
		return b.a(array);
	}

	public f_2 dn_() {
		// Same lazy, cached scheme as c(), using the second call site.
		if (d == null)
			d = site$1(b.dn_());

		return d;
	}

	public float[] do_() {
		return b.do_();
	}

	public float[] a(float[] array) {
		return b.a(array);
	}

	public boolean equals(Object o) {
		// The identity check short-circuits; otherwise comparison is delegated, which keeps it
		// consistent with the delegated hashCode below.
		return o == this || b.equals(o);
	}

	public int hashCode() {
		return b.hashCode();
	}

	public String toString() {
		return b.toString();
	}

	public long a() {
		return b.a();
	}

	public float b() {
		return b.b();
	}

	public boolean d_(gnu.trove.g.aa procedure) {
		return b.d_(procedure);
	}

	public boolean a(gnu.trove.g.I procedure) {
		return b.a(procedure);
	}

	public boolean a(gnu.trove.g.W procedure) {
		return b.a(procedure);
	}

	public gnu.trove.d.Y g() {
		// A fresh iterator on each call; bf fetches the wrapped map's iterator itself and refuses
		// removal and value updates.
		return new bf(this);
	}

	public float b(long key, float value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Adjust-or-put and the function- and procedure-based updates below are refused as well.
	 */
	public float a(long key, float adjust_amount, float put_amount) {
		throw new UnsupportedOperationException();
	}

	public void a(gnu.trove.b.d_2 function) {
		throw new UnsupportedOperationException();
	}

	public boolean b(gnu.trove.g.W procedure) {
		throw new UnsupportedOperationException();
	}

	public boolean o_(long key) {
		throw new UnsupportedOperationException();
	}

	public boolean c(long key, float amount) {
		throw new UnsupportedOperationException();
	}

	// Static accessor to the wrapped map
	static gnu.trove.f.R access$100(be wrapper) {
		// Static, package-level access to the private wrapped map for other classes in this
		// package.
		return wrapper.b;
	}

	// Decodes the call-site descriptor in s2 with the key in s and links the target method
	private static Object wG(final MethodHandles.Lookup l, String s, MethodType mt, final String s2) {
		int i = 0;
		Object o = null;
		int x = 0;
		Exception exc = null;
		while (x == 0) {
			try {
				// Setting x to 2 before any work means the loop body runs at most once: a failure
				// is caught into exc, the loop ends, and BootstrapMethodError is thrown.
				x = 2;
				int w, z, y, v;
				w = z = y = v = 0;
				final int[] k = new int[4];
				final char[] c = s.toCharArray();
				// The first eight chars of s pack into four ints, two chars each with the
				// higher-index char in the upper 16 bits; a shorter s throws here and ends in
				// BootstrapMethodError.
				k[0] = ((c[1] << 16) | c[0]);
				k[1] = ((c[3] << 16) | c[2]);
				k[2] = ((c[5] << 16) | c[4]);
				k[3] = ((c[7] << 16) | c[6]);
				final char[] d = s2.toCharArray();
				final int dl = d.length;
				for (i = 0; i < dl; i++) {
					// At the start of every block of eight chars the four running ints are mixed
					// through 48 more rounds; their state carries over from block to block.
					if (i % 8 == 0) {
						for (int r = 0; r <= 47; r++) {
							z += w + ((w << 6) ^ (w >> 8)) + ((k[r % 4]) + r);
							w += z + ((z << 6) ^ (z >> 8)) + ((k[r % 4]) + r);
							v += y + ((y << 6) ^ (y >> 8)) + ((k[r % 4]) + r);
							y += v + ((v << 6) ^ (v >> 8)) + ((k[r % 4]) + r);
						}
					}
					// Each char is XORed with 16 bits of one state int, cycling w, z, y, v twice
					// per block and using the upper half of w and y but the lower half of z and v.
					switch (i % 8) {
						case 0: d[i] = (char) (d[i] ^ (w >> 16)); break;
						case 1: d[i] = (char) (d[i] ^ (z)); break;
						case 2: d[i] = (char) (d[i] ^ (y >> 16)); break;
						case 3: d[i] = (char) (d[i] ^ (v)); break;
						case 4: d[i] = (char) (d[i] ^ (w >> 16)); break;
						case 5: d[i] = (char) (d[i] ^ (z)); break;
						case 6: d[i] = (char) (d[i] ^ (y >> 16)); break;
						case 7: d[i] = (char) (d[i] ^ (v)); break;
					}
				}
				// After decoding, d[0] is a kind code and d[1] the class-name length, followed by
				// the class name, then a char giving the method-name length, the method name, and
				// the remainder as a method descriptor.
				final Class<?> c2 = Class.forName(new String(d, 2, d[1]));
				final MethodHandle h;
				switch (d[0]) {
					case '\u00b8':
						h = l.findStatic(c2, new String(d, d[1] + 3, d[d[1] + 2]), MethodType.fromMethodDescriptorString(new String(d, (d[1] + d[d[1] + 2] + 3), d.length - (d[1] + d[d[1] + 2] + 3)), be.class.getClassLoader()));
						break;
					default:
						h = l.findVirtual(c2, new String(d, d[1] + 3, d[d[1] + 2]), MethodType.fromMethodDescriptorString(new String(d, d[1] + d[d[1] + 2] + 3, d.length - (d[1] + d[d[1] + 2] + 3)), be.class.getClassLoader()));
						break;
				}
				// asType adapts the handle to the requested call-site type; a mismatch throws, is
				// caught, and ends in BootstrapMethodError.
				MethodHandle res = h.asType(mt);
				return new ConstantCallSite(res);
			} catch (final Exception e) {
				exc = e;
			}
		}
		throw new BootstrapMethodError();
	}

	/**
	 * On first use, slot 0 is linked by running the bootstrap handle, and the outcome is kept
	 * whether it succeeded or threw a LinkageError, so later calls reuse it or rethrow the same
	 * error; the target is then invoked exactly with arg.
	 */
	private static gnu.trove.i.f site$0(final Object arg){Linkage$ l=Linkage$.cells.get(0);if(l==null){try{l=Linkage$.keep(0,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);}catch(final LinkageError le){l=Linkage$.keep(0,null,le);}}
	try{return(gnu.trove.i.f)((CallSite)l.get()).getTarget().invokeExact(arg);
	}
	catch(final Throwable t){throw Linkage$.pass(t);}}
	/**
	 * Slot 1 caches a handle to this class's static bootstrap of type type$0; reflective failures
	 * are converted by failure and kept like any other LinkageError.
	 */
	private static MethodHandle handle$0(){Linkage$ l=Linkage$.cells.get(1);if(l==null){try{l=Linkage$.keep(1,MethodHandles.lookup().findStatic(be.class,"",type$0()),null);}catch(final ReflectiveOperationException rfe){l=Linkage$.keep(1,null,Linkage$.failure(rfe));}catch(final LinkageError le){l=Linkage$.keep(1,null,le);}}
	return(MethodHandle)l.get();}
	/**
	 * Matches wG's parameters: lookup, name, call-site type and encoded string.
	 */
	private static MethodType type$0(){return MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,String.class})
	;}
	/**
	 * Call-site type for site$0: one Object in, a gnu.trove.i.f out; site rejects a target whose
	 * type differs from this one.
	 */
	private static MethodType type$1(){return MethodType.methodType(gnu.trove.i.f.class,new Class<?>[]{Object.class});}
	/**
	 * Same scheme as site$0 but using slot 2 and producing an f_2.
	 */
	private static f_2 site$1(final Object arg){Linkage$ l=Linkage$.cells.get(2);if(l==null){try{l=Linkage$.keep(2,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(final LinkageError le){l=Linkage$.keep(2,null,le);}}
	try{return(f_2)((CallSite)l.get()).getTarget().invokeExact(arg);
	}
	catch(final Throwable t){throw Linkage$.pass(t);}}
	private static MethodType type$2(){return MethodType.methodType(f_2.class,new Class<?>[]{Object.class});}
	/**
	 * Holds one linking outcome, either a value or an error; cells has three slots, indexed 0 to
	 * 2.
	 */
	private static final class Linkage${private final Object value;private final LinkageError error;static final AtomicReferenceArray<Linkage$> cells=new AtomicReferenceArray<>(3);Linkage$(final Object value,final LinkageError error){this.value=value;this.error=error;}
	/**
	 * compareAndSet from null makes the first stored outcome win under races, and each caller
	 * returns what is in the slot, not necessarily its own.
	 */
	static Linkage$ keep(final int i,final Object o,final LinkageError le){cells.compareAndSet(i,(Linkage$)null,new Linkage$(o,le));return cells.get(i);}
	Object get(){if(error!=null){throw error;}else{return value;}}
	/**
	 * Requires the bootstrap result to be a CallSite whose target type equals args[2], the
	 * requested type; Errors pass through, and other throwables become BootstrapMethodError.
	 */
	static Object site(final MethodHandle bootstrap,final Object... args){try{Object res=bootstrap.invokeWithArguments(args);if(!(res instanceof CallSite))throw new ClassCastException();if(!((CallSite)res).getTarget().type().equals(args[2]))throw new WrongMethodTypeException();return res;}
	catch(final Error t){throw t;}catch(final Throwable t){throw new BootstrapMethodError(t);}}
	/**
	 * Accepts only a bootstrap whose first parameter is a Lookup, and passes its result through an
	 * identity handle of the requested class, which checks its type.
	 */
	static Object constant(final MethodHandle bootstrap,final Object... args){try{if(bootstrap.type().parameterCount()>=2&&bootstrap.type().parameterType(0)==MethodHandles.Lookup.class)return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));throw new BootstrapMethodError();}
	catch(final Error t){throw t;}catch(final Throwable t){throw new BootstrapMethodError(t);}}
	/**
	 * A LinkageError cause is returned as is; IllegalAccessException maps to IllegalAccessError,
	 * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and
	 * anything else to IncompatibleClassChangeError.
	 */
	static LinkageError failure(final ReflectiveOperationException cause){if(cause.getCause()instanceof LinkageError)return(LinkageError)cause.getCause();LinkageError failure=new IncompatibleClassChangeError(cause.getMessage());if(cause instanceof IllegalAccessException)failure=new IllegalAccessError(cause.getMessage());if(cause instanceof NoSuchMethodException)failure=new NoSuchMethodError(cause.getMessage());if(cause instanceof NoSuchFieldException)failure=new NoSuchFieldError(cause.getMessage());failure.initCause(cause.getCause()==null?cause:cause.getCause());return failure;}
	/**
	 * Rethrows t unchanged through an unchecked generic cast, so checked throwables from
	 * invokeExact escape without a throws clause; the return type only lets callers write throw.
	 */
	static<T extends Throwable>
	RuntimeException pass(final Throwable t) throws T{throw(T)t;}}
}

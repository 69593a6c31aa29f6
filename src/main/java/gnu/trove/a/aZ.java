/*
 * Iterates the entries of an EntrySetView as Map.Entry<Double, Short> objects, with hasNext,
 * remove and each read delegated to an object taken from the view's map in the constructor. Each
 * step reads a primitive double key and short value and turns either into null when it equals a
 * value read from the map's b. Otherwise the value is boxed through a lazily linked method handle.
 * Those handles are built once by a bootstrap that rebuilds an owner, name and descriptor from an
 * encoded string, and each result or linkage error is cached in Linkage$ for reuse.
 */
package gnu.trove.a;

import gnu.trove.charshort.EntrySetView;
import gnu.trove.d.B;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aZ implements Iterator {
	/**
	 * a() reads this view's map for the null comparisons and passes the map as the first argument
	 * to site$0 and site$1.
	 */
	final EntrySetView a;
	private final B b;

	public aZ(EntrySetView mapView) {
		this.a = mapView;
		// Fetched once per iterator, and next, hasNext and remove all act on this same object.
		this.b = mapView.map.b.g();
	}

	/**
	 * c is called on b before the key is read with a and the value with bL_. A key equal to the
	 * map's b.a(), or a value equal to its b.b(), becomes null without being boxed.
	 */
	public Map.Entry<Double, Short> a() {
		b.c();
		double rawKey = b.a();
		Double key = rawKey == a.map.b.a() ? null : site$0(this.a.map, rawKey);
		short rawValue = b.bL_();
		Short value = rawValue == a.map.b.b() ? null : site$1(a.map, rawValue);
		// The value comes before the key in this constructor's arguments.
		return new ba(this, value, key);
	}

	public boolean hasNext() {
		return this.b.hasNext();
	}

	public void remove() {
		this.b.remove();
	}

	/**
	 * Each call builds a new entry through a().
	 */
	public Object next() {
		return a();
	}

	// Bootstrap: decodes the encoded owner, name and descriptor and binds the resolved method handle
	private static Object fs(MethodHandles.Lookup l,String s,MethodType t,String d) {
         Exception failure=null;
         // The body runs once, because j is set to 2 at its start; an exception is kept in
         // failure, the loop ends, and a BootstrapMethodError without a cause is thrown.
         for(int j=0;j==0;){
               try{
                      j=2;
                      int i,n,k,p0=0,p1=0,p2=0,p3=0;
                      int[] ka=new int[4];
                      char[] a0=s.toCharArray(),a1;
                      // Each key word packs two chars of s as high<<16|low, so s needs at least
                      // eight chars; a shorter s throws inside the try and ends in
                      // BootstrapMethodError.
                      ka[0]=a0[1]<<16|a0[0];ka[1]=a0[3]<<16|a0[2];ka[2]=a0[5]<<16|a0[4];ka[3]=a0[7]<<16|a0[6];
                      a1=d.toCharArray();
                      for(i=0,n=a1.length;i<n;i++) {
                             // At the start of every 8-char block, 48 mixing rounds advance p0 to
                             // p3 using key word k%4 plus k, and the state carries over from block
                             // to block.
                             if(i%8==0)
                             for(k=0;k<=47;k++){
                                    p1+=p0+((p0<<6)^(p0>>8))+(ka[k%4]+k);
                                    p0+=p1+((p1<<6)^(p1>>8))+(ka[k%4]+k);
                                    p3+=p2+((p2<<6)^(p2>>8))+(ka[k%4]+k);
                                    p2+=p3+((p3<<6)^(p3>>8))+(ka[k%4]+k);
                             }
                             // The compound XOR narrows to char, so each char is XORed with the
                             // low 16 bits of the chosen word: the high halves of p0 and p2, the
                             // low halves of p1 and p3.
                             switch(i%8){
                                    case 0:a1[i]^=p0>>16;break;
                                    case 1:a1[i]^=p1;break;
                                    case 2:a1[i]^=p2>>16;break;
                                    case 3:a1[i]^=p3;break;
                                    case 4:a1[i]^=p0>>16;break;
                                    case 5:a1[i]^=p1;break;
                                    case 6:a1[i]^=p2>>16;break;
                                    case 7:a1[i]^=p3;break;
                             }
                      }
                      // Decoded layout: a1[1] is the class-name length, with the name from index
                      // 2, and a1[a1[1]+2] is the member-name length, with the name from a1[1]+3;
                      // the descriptor is the rest. With a class length of 5, the name length sits
                      // at index 7 and the name starts at 8.
                      Class c=Class.forName(new String(a1,2,a1[1]));
                      // One marker value in the first decoded char selects findStatic, and any
                      // other selects findVirtual; the descriptor is resolved with aZ's class
                      // loader.
                      MethodHandle m=switch(a1[0]){
                                case '¸'->l.findStatic(c,new String(a1,a1[1]+3,a1[a1[1]+2]),
                    MethodType.fromMethodDescriptorString(new String(a1,a1[1]+a1[a1[1]+2]+3,a1.length-(a1[1]+a1[a1[1]+2]+3)),aZ.class.getClassLoader()));
                        default->l.findVirtual(c,new String(a1,a1[1]+3,a1[a1[1]+2]),
                    MethodType.fromMethodDescriptorString(new String(a1,a1[1]+a1[a1[1]+2]+3,a1.length-(a1[1]+a1[a1[1]+2]+3)),aZ.class.getClassLoader()));
                      };
                      // Adapting to t gives the target the exact type that Linkage$.site later
                      // compares against.
                      m=m.asType(t);
                      return new ConstantCallSite(m);
                }catch(Exception e){
                       failure=e;
                }
         }
         throw new BootstrapMethodError();
     }

	private static Double site$0(Object subclassInstance, double value) {
		// Cell 0 holds this call site, linked on first use through handle$0 with type$1. A
		// LinkageError is cached as well, so later calls rethrow it instead of linking again.
		Linkage$ callSiteLinker = Linkage$.cells.get(0);
		if (callSiteLinker == null)
			try {
				CallSite callSite = (CallSite) Linkage$.site(
						handle$0(), MethodHandles.lookup(), "",
						type$1(), "");
				callSiteLinker = Linkage$.keep(0, (Object) callSite,
						null);
			} catch (LinkageError linkageError) {
				callSiteLinker = Linkage$.keep(0, null, linkageError);
			}
		try {
			CallSite callSite = (CallSite) callSiteLinker.get();
			MethodHandle mh = callSite.getTarget();
			// invokeExact needs the exact (Object,double)Double type of type$1, hence the Object
			// parameter and the cast.
			return (Double) mh.invokeExact(subclassInstance, value);
		} catch (Throwable throwable) {
			// pass rethrows the throwable as is, including checked ones.
			throw Linkage$.<RuntimeException> pass(throwable);
		}
	}

	private static java.lang.invoke.MethodHandle handle$0() {
		// Cell 1 holds the bootstrap handle, a static method of aZ whose signature from type$0
		// matches fs's parameters and return type.
		Linkage$ callSiteLinker = Linkage$.cells.get(1);
		if (callSiteLinker != null) {
			return (MethodHandle) callSiteLinker.get();
		} else
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findStatic(
						aZ.class, "",
						aZ.type$0());
				callSiteLinker = Linkage$.keep(1, (Object) methodHandle,
						null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				// A reflective failure is stored as the LinkageError that failure builds.
				callSiteLinker = Linkage$.keep(1, null,
						Linkage$.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				callSiteLinker = Linkage$.keep(1, null, linkageError);
			}
		return (MethodHandle) callSiteLinker.get();
	}

	private static java.lang.invoke.MethodType type$0() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class,
				String.class, MethodType.class, String.class);
	}

	private static MethodType type$1() {
		return MethodType.methodType(Double.class, Object.class, double.class);
	}

	private static Short site$1(Object subclassInstance, short value) {
		// Same scheme as site$0, using cell 2 and type$2.
		Linkage$ callSiteLinker = Linkage$.cells.get(2);
		if (callSiteLinker == null)
			try {
				CallSite callSite = (CallSite) Linkage$.site(
						handle$0(), MethodHandles.lookup(), "",
						type$2(), "");
				callSiteLinker = Linkage$.keep(2, (Object) callSite,
						null);
			} catch (LinkageError linkageError) {
				callSiteLinker = Linkage$.keep(2, null, linkageError);
			}
		try {
			CallSite callSite = (CallSite) callSiteLinker.get();
			MethodHandle mh = callSite.getTarget();
			return (Short) mh.invokeExact(subclassInstance, value);
		} catch (Throwable throwable) {
			throw Linkage$.<RuntimeException> pass(throwable);
		}
	}

	private static MethodType type$2() {
		return MethodType.methodType(Short.class, Object.class, short.class);
	}

	// Caches each lazily linked call site or handle, or the linkage error it failed with
	private final static class Linkage$ {
		/**
		 * Three cells: 0 for site$0's call site, 1 for the bootstrap handle, 2 for site$1's call
		 * site.
		 */
		static final AtomicReferenceArray<Linkage$> cells;
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError problemo) {
			this.value = value;
			this.error = problemo;
		}

		static {
			cells = new AtomicReferenceArray(3);
		}

		static Linkage$ keep(int i, Object value,
				LinkageError linkageError) {
			// The compare-and-set from null lets the first stored result win under races, and
			// every caller gets back that winner.
			Linkage$.cells.compareAndSet(i, null, new Linkage$(
					value, linkageError));
			return Linkage$.cells.get(i);
		}

		/**
		 * A cached error is thrown again on every call.
		 */
		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		static Object site(MethodHandle bootstrapMethod, Object... arguments) {
			try {
				Object o = bootstrapMethod.invokeWithArguments(arguments);
				if (!(o instanceof CallSite))
					throw new ClassCastException();
				// arguments[2] is the MethodType passed by site$0 or site$1, so a target of any
				// other type is rejected.
				if (!((CallSite) o).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return o;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				// Errors pass through unchanged, and any other throwable is wrapped.
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
			try {
				if ((bootstrapMethod.type().parameterCount() < 2)
						|| bootstrapMethod.type().parameterType(
								0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles
						.identity((Class) arguments[2])
						.invoke(bootstrapMethod.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			LinkageError le;
			// A cause that is already a LinkageError is reused; otherwise
			// IncompatibleClassChangeError is the default, replaced by a more specific error when
			// the exception type matches.
			if (e.getCause() instanceof LinkageError)
				le = (LinkageError) e.getCause();
			else {
				le = new IncompatibleClassChangeError(e.getMessage());
				if (e instanceof IllegalAccessException)
					le = new IllegalAccessError(e.getMessage());
				if (e instanceof NoSuchMethodException)
					le = new NoSuchMethodError(e.getMessage());
				if (e instanceof NoSuchFieldException)
					le = new NoSuchFieldError(e.getMessage());
				// The cause becomes the original cause if there is one, else the exception itself.
				le.initCause(e.getCause() == null ? e : e.getCause());
			}
			return le;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t)
				throws T {
			// The cast to T is erased, so even a checked throwable is rethrown undeclared; the
			// return type only lets callers write throw.
			throw (T) t;
		}
	}

}

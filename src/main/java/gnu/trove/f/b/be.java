/*
 * Feeds float values, one call of a per value, into a shared StringBuilder through call sites
 * whose targets are resolved at run time. Each site$ helper links its call site on first use: it
 * fetches the bootstrap handle, runs it through Linkage$.site and stores the result in an atomic
 * cell. It then invokes the target exactly, passing the builder and one argument. The bootstrap
 * decodes its data string into a lookup kind, a class, a method name and a descriptor, and returns
 * a constant call site for that method. Link failures are cached in the same cells and rethrown on
 * every later use.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.FloatSinkOwner;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class be implements gnu.trove.g.I {

	 final FloatSinkOwner b;
	 final StringBuilder a;
	 /**
	  * True until the first call of a; after that every value is preceded by the bX$dz.y result.
	  */
	 private boolean c;

	 public be(final FloatSinkOwner owner, 
			final StringBuilder builder) {
		this.b = owner;
		this.a = builder;
		this.c = true;
	}
	
	@Override
	public boolean a(float value) {
		// The first value gets no leading bX$dz.y result, so values 1, 2, 3 are passed as 1, s, 2,
		// s, 3, where s is that result.
		if (c) {
			c = false;
		} else {
			site$0(a, bX$dz.y(""));
		}
		site$1(a, value);
		
		// Always returns true, whatever the value.
		return true;
	}

	// Decodes data with a key built from name and links the static or virtual method it describes.
	private static Object Ws(
			final MethodHandles.Lookup lookup, 
			final String name, 
			final MethodType type, 
			final String data) {
		// s is the state: 0 runs the decode and the lookup, and 1 is reached after any exception
		// and throws. The loop only carries control from 0 to 1.
		int i = 0; 
		 Object result = null; 
		 int s = 0; 
		 Exception exception = null; 
		do { 
		  switch (s) { 
		   case 0: 
		    try { 
		     s = 2; 
		     int n = 0; 
		     int m = 0; 
		     int j = 0; 
		     int k = 0; 
		     int[] key = new int[4]; 
		     char[] x = name.toCharArray(); 
		     // Each key word packs two chars of name, with the odd one in the high half: chars
		     // 0x61 and 0x62 give 0x00620061. A name shorter than eight chars throws here, which
		     // ends in BootstrapMethodError.
		     key[0] = x[1] << 16 | x[0]; 
		     key[1] = x[3] << 16 | x[2]; 
		     key[2] = x[5] << 16 | x[4]; 
		     key[3] = x[7] << 16 | x[6]; 
		     char[]d = data.toCharArray(); 
		     for (int l = 0, q = d.length; l < q; l++) { 
		      // At every index that is a multiple of eight, the running sums n, m, j and k advance
		      // 48 more rounds mixed with the key, so each block of eight chars gets new values.
		      if (l % 8 == 0)  {  
		       for (int p = 0;  p <=47;  p++) { 
		        m += n + ((n << 6) ^ (n >> 8)) + (key[p % 4] + p); 
		        n += m + ((m << 6) ^ (m >> 8)) + (key[p % 4] + p); 
		        k += j + ((j << 6) ^ (j >> 8)) + (key[p % 4] + p); 
		        j += k + ((k << 6) ^ (k >> 8)) + (key[p % 4] + p); 
		       } 
		      } 
		      // Slots 0 and 4 use the high half of n, 1 and 5 the low half of m, 2 and 6 the high
		      // half of j, and 3 and 7 the low half of k. The char cast drops the rest; index 9,
		      // for example, is slot 1 of the second block.
		      switch (l % 8)  {  
		       case 0: 
		        d[l] = (char)(d[l] ^ (n >> 16));    break; 
		       case 4: 
		        d[l] = (char)(d[l] ^ (n >> 16));    break; 
		       case 1: 
		        d[l] = (char)(d[l] ^ m);    break; 
		       case 5: 
		        d[l] = (char)(d[l] ^ m);    break; 
		       case 2: 
		        d[l] = (char)(d[l] ^ (j >> 16));    break; 
		       case 6: 
		        d[l] = (char)(d[l] ^ (j >> 16));    break; 
		       case 3: 
		        d[l] = (char)(d[l] ^ k);    break; 
		       case 7: 
		        d[l] = (char)(d[l] ^ k);    break; 
		      } 
		     } 
		     MethodHandle h = null; 
		     Class c = null; 
		     // Decoded layout: d[1] is the class-name length. With d[1]=5 the class name is
		     // d[2..6], d[7] holds the method-name length L, the method name is d[8..7+L] and the
		     // descriptor runs from 8+L to the end.
		     c = Class.forName(new String(d, 2, d[1])); 
		     // d[0] picks the lookup kind: the one marked char gives findStatic, and any other
		     // gives findVirtual.
		     switch (d[0]) { 
		      case '\u00b8': 
		       h = lookup.findStatic(c, new String(d, d[1] + 3, d[d[1] + 2]), 
		        MethodType.fromMethodDescriptorString(new String(d, d[1] + d[d[1] + 2] + 3, d.length - (d[1] + d[d[1] + 2] + 3)), be.class.getClassLoader())); 
		       break; 
		      default: 
		       h = lookup.findVirtual(c, new String(d, d[1] + 3, d[d[1] + 2]), 
		        MethodType.fromMethodDescriptorString(new String(d, d[1] + d[d[1] + 2] + 3, d.length - (d[1] + d[d[1] + 2] + 3)), be.class.getClassLoader())); 
		       break; 
		     } 
		     // asType adapts the found handle to the requested call-site type, which Linkage$.site
		     // then checks for equality.
		     result = h.asType(type); 
		    } catch (Exception ex) { 
		     exception = ex; 
		     s = 1; 
		     break; 
		    } 
		    return new ConstantCallSite((MethodHandle)result); 
		   case 1: 
		    Exception cause = exception; 
		    // Every exception from decoding, class loading or lookup ends here, and the error is
		    // thrown with no cause.
		    throw new BootstrapMethodError(); 
		  } 
		 } while (true); 
		}

	// Each call site is linked once through the bootstrap above and cached in its cell.
	private static StringBuilder site$0(Object receiver, Object argument) {
		Linkage$ linker  = Linkage$.cells.get(0);
		if(linker == null){
		  try{
		    linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
		  }catch(LinkageError e){
		    // A failed link is cached as well, so each later call rethrows the same error instead
		    // of retrying.
		    linker = Linkage$.keep(0, null, e);
		  }
		}
		try {
		  // The StringBuilder cast is part of the exact invocation type (Object,
		  // Object)StringBuilder, which matches type$1. Without it invokeExact throws
		  // WrongMethodTypeException.
		  return (StringBuilder)((java.lang.invoke.CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		}catch(Throwable t){
		  throw Linkage$.pass(t);
		}
	}

	private static MethodHandle handle$0() {
		Linkage$ linker  = Linkage$.cells.get(1);
		if(linker == null){
		  try{
		    // The bootstrap is a static method of this class with type$0; it is cached in cell 1
		    // and shared by both call sites.
		    linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(be.class, "", type$0()), null);
		  }catch(ReflectiveOperationException e){
		    linker = Linkage$.keep(1, null, Linkage$.failure(e));
		  }catch(LinkageError e){
		    linker = Linkage$.keep(1, null, e);
		  }
		}
		return (java.lang.invoke.MethodHandle)linker.get();
	}

	private static MethodType type$0() {
		Class<?>[] elements = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class}; 
		return MethodType.methodType(Object.class, elements);
	}

	private static MethodType type$1() {
		Class<?>[] elements = {Object.class, Object.class}; 
		return MethodType.methodType(StringBuilder.class, elements);
	}

	private static StringBuilder site$1(Object receiver, float argument) {
		Linkage$ linker  = Linkage$.cells.get(2);
		if(linker == null){
		  try{
		    linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
		  }catch(LinkageError e){
		    linker = Linkage$.keep(2, null, e);
		  }
		}
		try {
		  // Here the exact type is (Object, float)StringBuilder, matching type$2.
		  return (StringBuilder)((java.lang.invoke.CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		}catch(Throwable t){
		  throw Linkage$.pass(t);
		}
	}

	private static MethodType type$2() {
		Class<?>[] elements = {Object.class, float.class}; 
		return MethodType.methodType(StringBuilder.class, elements);
	}
	private static final class Linkage${

	  /**
	   * One cell per cached link: 0 and 2 hold call sites, and 1 holds the bootstrap handle.
	   */
	  static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);
	  
	  final Object value;   final LinkageError error;
	  
	  Linkage$(Object value, LinkageError error){
	    this.value = value;
	    this.error = error;
	  }
	  
	  static Linkage$ keep(int index, Object value, LinkageError error) {
	    // Only the first writer wins; a thread that loses the race gets the winner's entry back,
	    // so all callers share one call site or one error.
	    cells.compareAndSet(index, null, new Linkage$(value, error));
	    return cells.get(index);
	  }
	  
	  Object get() {
	    if (error != null)  {  throw error;  } 
	    return value;
	  }
	  
	  /**
	   * args is lookup, name, type and data, in bootstrap order; args[2] is the type the target
	   * must equal.
	   */
	  static Object site(MethodHandle bootstrapper, Object... args) {
	    try{
	      Object site = bootstrapper.invokeWithArguments(args);
	      if (! (site instanceof CallSite))  { throw new ClassCastException();  }
	      if (! ((CallSite)site).getTarget().type().equals(args[2]))  { throw new WrongMethodTypeException();  }
	      return site;
	    }catch(Error e){
	      throw e;
	    }catch(final Throwable t){
	      throw new BootstrapMethodError(t);
	    }
	  }
	  
	  static Object constant(MethodHandle bootstrapper, Object... args) {
	    try{
	      // Rejects a bootstrap with fewer than two parameters or without a Lookup first, then
	      // casts its result to the class in args[2] through identity.
	      if(bootstrapper.type().parameterCount() < 2 || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class)  
	      {  throw new BootstrapMethodError();  }
	      return MethodHandles.identity((Class)args[2]).invoke(bootstrapper.invokeWithArguments(args));
	    }catch(Error e){
	      throw e;
	    }catch(final Throwable t){
	      throw new BootstrapMethodError(t);
	    }
	  }
	  
	  static LinkageError failure(ReflectiveOperationException e){
	    // A LinkageError cause is returned as is; otherwise the exception kind picks
	    // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
	    // IncompatibleClassChangeError for the rest.
	    if(e.getCause() instanceof LinkageError)  {  return (LinkageError)e.getCause();  }
	    LinkageError error = new IncompatibleClassChangeError(e.getMessage());
	    if(e instanceof IllegalAccessException)  {  error = new IllegalAccessError(e.getMessage());  }
	    if(e instanceof NoSuchMethodException)  {  error = new NoSuchMethodError(e.getMessage());  }
	    if(e instanceof NoSuchFieldException)  {  error = new NoSuchFieldError(e.getMessage());  }
	    error.initCause(e.getCause() == null ? e : e.getCause());
	    return error;
	  }
	  
	  /**
	   * The unchecked cast lets a checked throwable escape without a throws clause, and the
	   * RuntimeException return type lets callers write throw.
	   */
	  static <T extends Throwable> RuntimeException pass(Throwable t) throws T
	  {  throw (T)t;  }
	  
	}
}

/*
 * Z is a read-only wrapper: it forwards the value, count and has-next calls to a delegate, and it
 * rejects a(int) and remove() with UnsupportedOperationException. The constructor gets that
 * delegate in two steps. It passes the wrapped Y through site$0, which links a call site the first
 * time it runs and keeps it, then calls g() on the result. Linkage$ caches the bootstrap handle
 * and the linked site in its cells, so the lookup and decoding in Ks run only until one result has
 * been kept.
 */
package gnu.trove.unmodifiable;

import gnu.trove.c.c.Y;
import gnu.trove.d.x;

public class Z implements x {

	/**
	 * The Y given to the constructor; it is read only to obtain a.
	 */
	final Y b;
	/**
	 * Delegate that every read method forwards to, so any state it keeps lives there and not in Z.
	 */
	x a;

	/**
	 * site$0 must link and return before g() runs; if linking fails, the cached LinkageError is
	 * thrown here and no Z is built.
	 */
	public Z(Y m) {
		this.b = m;
		a = site$0(this.b).g();
	}

	@Override
	public double a() {
		return  a.a();
	}
	@Override
	public int by_() {
		return a.by_();
	}
	@Override
	public void c() {
		 a.c();
	}
	@Override
	public boolean hasNext() {
		return a.hasNext();
	}
	@Override
	public int a(int val) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
 // Decodes the call-site data with a key taken from the name and resolves the target method.
 @SuppressWarnings("Annotator") private static Object Ks(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String data) {
  // Any exception in decoding or lookup leaves the loop through the break, and the loop is
  // followed by a BootstrapMethodError. A name shorter than eight chars fails at the key reads the
  // same way.
  int state = 0; Exception failure=null; Object caught;  lab: err: for(caught = null; ; ) try {
   int key0 = 0, key1 = 0, key2 = 0, key3 = 0;
   int i = 0; 
   int[] key = new int[4]; 
   char[] nameChars = name.toCharArray(); 
   // Each key word packs two name chars, the odd one in the high 16 bits; for example chars 0x0041
   // and 0x0042 give 0x00420041.
   key[0] = nameChars[1] << 16 | nameChars[0];
   key[1] = nameChars[3] << 16 | nameChars[2];
   key[2] = nameChars[5] << 16 | nameChars[4];
   key[3] = nameChars[7] << 16 | nameChars[6];
   char[] dataChars = data.toCharArray(); 
   int length = dataChars.length;
   // At every eighth char the four state words are stirred for 48 rounds with the key words mixed
   // in. The state carries over between blocks, so each block of eight chars gets a different
   // stream.
   for (int ch = 0; ch < length; ++ch) {
    if ((ch % 8) == 0) {
     for (i = 0; i <= 47; i++) {
      key1 += key0 + (key0 << 6 ^ key0 >> 8) + (key[i % 4] + i);
      key0 += key1 + (key1 << 6 ^ key1 >> 8) + (key[i % 4] + i);
      key3 += key2 + (key2 << 6 ^ key2 >> 8) + (key[i % 4] + i);
      key2 += key3 + (key3 << 6 ^ key3 >> 8) + (key[i % 4] + i);
     }
    }
    // Even positions take the high 16 bits of key0 or key2, and odd positions take the low 16 bits
    // of key1 or key3 through the char cast. Because XOR undoes itself, the same stream both
    // encodes and decodes.
    switch (ch % 8) {
     case 0: dataChars[ch] = ((char)((key0 >> 16) ^ dataChars[ch])); break;
     case 1: dataChars[ch] = ((char)(key1 ^ dataChars[ch])); break;
     case 2: dataChars[ch] = ((char)((key2 >> 16) ^ dataChars[ch])); break;
     case 3: dataChars[ch] = ((char)(key3 ^ dataChars[ch])); break;
     case 4: dataChars[ch] = ((char)((key0 >> 16) ^ dataChars[ch])); break;
     case 5: dataChars[ch] = ((char)(key1 ^ dataChars[ch])); break;
     case 6: dataChars[ch] = ((char)((key2 >> 16) ^ dataChars[ch])); break;
     case 7: dataChars[ch] = ((char)(key3 ^ dataChars[ch])); break;
    }
   }
   // Layout after decoding: [0] is the kind, [1] is the class-name length n, then the name, then
   // the method-name length m at n+2, then the name, then the descriptor to the end. For example,
   // n=5 and m=3 put the method name at 8..10 and the descriptor at 11.
   Class<?> owner = Class.forName(new String(dataChars, 2, dataChars[1]));
   java.lang.invoke.MethodHandle handle = null;
   // Kind 0xb8 looks up a static method; any other value does a virtual lookup, in which the
   // receiver becomes the first parameter.
   switch (dataChars[0]) {
   case 0xb8: handle = lookup.findStatic( owner, new String(dataChars, dataChars[1] + 3, dataChars[dataChars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(dataChars, dataChars[1] + dataChars[dataChars[1] + 2] + 3, dataChars.length - (dataChars[1] + dataChars[dataChars[1] + 2] + 3)), Z.class.getClassLoader())); break;
   default: handle = lookup.findVirtual( owner, new String(dataChars, dataChars[1] + 3, dataChars[dataChars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(dataChars, dataChars[1] + dataChars[dataChars[1] + 2] + 3, dataChars.length - (dataChars[1] + dataChars[dataChars[1] + 2] + 3)), Z.class.getClassLoader())); break;
   }
   // asType adapts the handle to the requested type, or throws if it can't. The ConstantCallSite
   // then fixes that target for good.
   handle = handle.asType(type);
   return new java.lang.invoke.ConstantCallSite(handle);
  } catch (Exception e) {
   caught = e; break err;
  } throw new BootstrapMethodError();
 }

// Caches the linked call sites and bootstrap handle, or the linkage error.
private static final class Linkage$ {
	/**
	 * One cell per linked item: index 0 holds site$0's call site and index 1 holds the bootstrap
	 * handle.
	 */
	static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells;
	static {
		cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
	}

	/**
	 * A kept cell carries either a value or an error; get() decides which one the caller sees.
	 */
	final Object value;
	final java.lang.LinkageError error;

	Linkage$(final Object value, final java.lang.LinkageError error) {
		this.value = value;
		this.error = error;
	}

	/**
	 * compareAndSet lets the first result stored win among racing threads. Reading the cell back
	 * means every caller, including a loser, uses that single winner.
	 */
	static Linkage$ keep(final int index, final Object value, final java.lang.LinkageError error) {
		cells.compareAndSet(index, null, new Linkage$(value, error));
		return cells.get(index);
	}

	/**
	 * A cached error is thrown again on every call, so a failed link fails the same way each time
	 * without retrying.
	 */
	Object get() {
		if(error != null) {
			throw error;
		}
		return value;
	}

	/**
	 * Runs the bootstrap and accepts its result only if it is a CallSite whose target type equals
	 * args[2]. Errors pass through unchanged, and any other Throwable is wrapped in
	 * BootstrapMethodError.
	 */
	static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
		try {
			final Object temp = bootstrap.invokeWithArguments(args);
			if(! (temp instanceof java.lang.invoke.CallSite)) {
				throw new ClassCastException();
			}
			if(! ((java.lang.invoke.CallSite) temp).getTarget().type().equals(args[2])) {
				throw new java.lang.invoke.WrongMethodTypeException();
			}
			return temp;
		} catch(final Error e) {
			throw e;
		} catch(final Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

	/**
	 * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
	 * parameters, then converts its result to the class in args[2] through an identity handle.
	 */
	static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
		try {
			if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
				throw new BootstrapMethodError();
			}
			final Object temp = bootstrap.invokeWithArguments(args);
			final java.lang.invoke.MethodHandle cast = java.lang.invoke.MethodHandles.identity((Class<?>) args[2]);
			return cast.invoke(temp);
		} catch(final Error e) {
			throw e;
		} catch(final Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

	/**
	 * Maps a reflective failure to a LinkageError, preferring a cause that already is one. Later
	 * checks override earlier ones; for example, a NoSuchMethodException becomes a
	 * NoSuchMethodError whose cause is that exception.
	 */
	static java.lang.LinkageError failure(final ReflectiveOperationException e) {
		if(e.getCause() instanceof LinkageError) {
			return (LinkageError) e.getCause();
		}
		java.lang.LinkageError error = new IncompatibleClassChangeError(e.getMessage());
		if(e instanceof IllegalAccessException) {
			error = new IllegalAccessError(e.getMessage());
		}
		if(e instanceof NoSuchMethodException) {
			error = new NoSuchMethodError(e.getMessage());
		}
		if(e instanceof NoSuchFieldException) {
			error = new NoSuchFieldError(e.getMessage());
		}
		error.initCause((e.getCause() == null) ? e : e.getCause());
		return error;
	}

	/**
	 * Throws any Throwable unchecked by casting through the type parameter; the declared return
	 * lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
		throw (T) t;
	}
}

 /**
  * Links cell 0 on the first call and caches a LinkageError in the same cell. invokeExact needs
  * the target type to be exactly (Object) u, which the check against type$1 in site guarantees.
  */
 private static gnu.trove.f.u site$0(final Object object) {
  Linkage$ linker = Linkage$.cells.get(0);
  if(linker == null) {
   try {
    linker = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
   } catch(final java.lang.LinkageError e) { linker = Linkage$.keep(0, null, e); }
  }
  try {
   return (gnu.trove.f.u) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact( object );
  } catch(final Throwable t) { throw Linkage$.<RuntimeException>pass(t);}
 }
 /**
  * Finds the static bootstrap method in Z with the type$0 shape and keeps it, or its mapped error,
  * in cell 1.
  */
 private static java.lang.invoke.MethodHandle handle$0() {
  Linkage$ linker = Linkage$.cells.get(1);
  if(linker == null) {
   try {
    final java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findStatic(Z.class, "", type$0());
    linker = Linkage$.keep(1, handle, null);
   } catch(final java.lang.ReflectiveOperationException e) { linker = Linkage$.keep(1, null, Linkage$.failure(e)); }
   catch(final java.lang.LinkageError e) { linker = Linkage$.keep(1, null, e); }
  }
  return (java.lang.invoke.MethodHandle) linker.get();
 }
 /**
  * Same shape as Ks: Lookup, String, MethodType, String, returning Object.
  */
 @SuppressWarnings("rawtypes") private static java.lang.invoke.MethodType type$0() {
  return java.lang.invoke.MethodType.methodType( Object.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class} );
 }
 @SuppressWarnings("rawtypes") private static java.lang.invoke.MethodType type$1() {
  return java.lang.invoke.MethodType.methodType( gnu.trove.f.u.class, new Class<?>[] { Object.class} );
 }
}

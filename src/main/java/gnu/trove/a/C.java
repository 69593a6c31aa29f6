/*
 * Wraps one byte-keyed entry as a java.util.Map.Entry, keeping the owner, the initial value and
 * the boxed key, and tracking the current value separately. Key hashing and value writes go
 * through lazily linked call sites. Each helper reads its slot in a shared atomic array, links the
 * site once through a bootstrap handle on first use, and caches either the site or the linkage
 * error. It then invokes the site's target. The bootstrap decodes a class, method name and
 * descriptor, and returns a constant call site adapted to the requested type.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The key is fixed at construction and the value can be replaced; equality compares key and
 * current value against any other Map.Entry.
 */
class C implements Map.Entry {

  /**
   * Current value. It starts equal to a and is overwritten by setValue, while a keeps the initial
   * one.
   */
  private Object d;

  final Object a;

  final Byte b;

  /**
   * Owner; setValue passes its a.a field as the first argument of the write call site.
   */
  final B c;



  C(B owner, Object initialValue, Byte byteKey) {
	
	this.c = owner;
	this.a = initialValue;
	this.b = byteKey;
	
	// Both fields start equal, so getValue returns the constructor's value until setValue runs.
	this.d = this.a;

  }



  @Override
  public boolean equals(Object o) {
	// Objects.equals lets a null key or value on either side compare without throwing; the value
	// compared is the current d, not the initial a.
	return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) o).getKey(), b) && java.util.Objects.equals(((Map.Entry) o).getValue(), d);
  }



  public Byte a() {
	return b;
  }



  @Override
  public Object getValue() {
	return d;
  }



  @Override
  public int hashCode() {
	// Adds the linked hash of the key to the current value's hash; a null current value throws
	// NullPointerException here, unlike equals.
	return hashKey(b) + d.hashCode();
  }



  @Override
  public Object setValue(Object value) {

	/* write the new value */
	this.d = value;

	// d is stored before the call site runs, so getValue already returns the new value even if the
	// write through the owner throws. The result is whatever the linked target returns, not the
	// previous d.
	return setValueSite(c.a.a, b, value);

  }



  @Override
  public Object getKey() {
	return a();
  }



  // decodes the target class, method name and descriptor from the encoded string
  private static Object nC(MethodHandles.Lookup lookup,
																		String name, MethodType type, String encoded) {
		MethodHandle handle;
		try {
			// Mixing state is reset to zero on every call, so the same name and encoded pair
			// always decode to the same characters.
			int[] state = new int[]{0,0,0,0};
			int[] key = new int[4];
			char[] chars = (encoded).toCharArray();
			char[] keyChars;
			int j;
			keyChars = name.toCharArray();
			// Packs the first eight characters of name into four ints, two per int, with the
			// higher-index character in the high half; a shorter name throws and ends in
			// BootstrapMethodError.
			key[0] = keyChars[1]<<16|keyChars[0];
			key[1] = keyChars[3]<<16|keyChars[2];
			key[2] = keyChars[5]<<16|keyChars[4];
			key[3] = keyChars[7]<<16|keyChars[6];
			for (int i = 0, length = chars.length; i < length; i++) {
				// The state is stirred 48 rounds before each block of eight characters, so
				// characters 0-7 share one state, 8-15 the next, and so on.
				if ((i%8) == 0) {
					for (j = 0; j <= 47; j++) {
						state[1] += state[0] + (((state[0]<<6)) ^ ((state[0]>>8))) + (key[j%4] + j);
						state[0] += state[1] + (((state[1]<<6)) ^ ((state[1]>>8))) + (key[j%4] + j);
						state[3] += state[2] + (((state[2]<<6)) ^ ((state[2]>>8))) + (key[j%4] + j);
						state[2] += state[3] + (((state[3]<<6)) ^ ((state[3]>>8))) + (key[j%4] + j);
					}
				}
				// Even positions use the high 16 bits of state[0] or state[2]; odd positions use
				// the low 16 bits of state[1] or state[3], kept by the char cast.
				switch(i%8) {
					case(0): chars[i] = (char)(chars[i] ^ (state[0]>>16));
					break;
					case(1): chars[i] = (char)(chars[i] ^ state[1]);
					break;
					case(2): chars[i] = (char)(chars[i] ^ (state[2]>>16));
					break;
					case(3): chars[i] = (char)(chars[i] ^ state[3]);
					break;
					case(4): chars[i] = (char)(chars[i] ^ (state[0]>>16));
					break;
					case(5): chars[i] = (char)(chars[i] ^ state[1]);
					break;
					case(6): chars[i] = (char)(chars[i] ^ (state[2]>>16));
					break;
					case(7): chars[i] = (char)(chars[i] ^ state[3]);
					break;
				}
			}
			// Decoded layout: chars[0] picks the lookup kind, and chars[1] is the class-name
			// length starting at index 2. The method-name length follows, then the name, then the
			// descriptor. With chars[1]=5, the class name is chars 2-6, the name length sits at
			// index 7, and the name starts at index 8.
			Class<?> c = Class.forName(new String(chars,2,chars[1]));
			switch(chars[0]) {
				case('\u00b8'): handle = lookup.findStatic(c,new String(chars,chars[1]+3,chars[chars[1]+2]),MethodType.fromMethodDescriptorString(new String(chars,chars[1]+chars[chars[1]+2]+3,chars.length-(chars[1]+chars[chars[1]+2]+3)),C.class.getClassLoader()));
				break;
				default: handle = lookup.findVirtual(c,new String(chars,chars[1]+3,chars[chars[1]+2]),MethodType.fromMethodDescriptorString(new String(chars,chars[1]+chars[chars[1]+2]+3,chars.length-(chars[1]+chars[chars[1]+2]+3)),C.class.getClassLoader()));
			}
			// Adapts the found handle to the site's type; an incompatible type throws and is
			// caught below.
			handle = handle.asType(type);
		} catch (Exception o) {
			// Any exception, from a short name to a missing class, becomes a BootstrapMethodError
			// with no cause attached.
			throw new BootstrapMethodError();
		}
  return new ConstantCallSite(handle);
	}
	private static int hashKey(Object arg0) {
		// Slot 0 caches the hash site, or the error from linking it.
		CallSiteCell linked = CallSiteCell.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null);
			} catch (LinkageError e) {
				// A failed link is cached too, so later calls rethrow the same error instead of
				// retrying.
				linked = CallSiteCell.keep(0, null, e);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable e) {
			// pass rethrows the original throwable unchecked, so errors from the target reach the
			// caller unwrapped.
			throw CallSiteCell.pass(e);
		}
	}
	private static MethodHandle bootstrapHandle() {
		// Slot 1 holds the bootstrap handle that both call sites share.
		CallSiteCell linked = CallSiteCell.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(C.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				// Reflective lookup failures are turned into the matching LinkageError before
				// caching.
				linked = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
			} catch (LinkageError e) {
				linked = CallSiteCell.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class,MethodHandles.Lookup.class,String.class,MethodType.class,String.class);
	}

	private static MethodType hashType() {
		return MethodType.methodType(int.class,Object.class);
	}
	private static Object setValueSite(Object arg0,Object arg1,Object arg2) {
		// Slot 2 caches the write site, typed as three Objects in and an Object out.
		CallSiteCell linked = CallSiteCell.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", setValueType(), ""), null);
			} catch (LinkageError e) {
				linked = CallSiteCell.keep(2, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType setValueType() {
		return MethodType.methodType(Object.class,Object.class,Object.class,Object.class);
	}

	private static final class CallSiteCell{
		/**
		 * Three slots: 0 the hash site, 1 the bootstrap handle, 2 the write site.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells =new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;
		CallSiteCell(Object value, LinkageError error){
			this.value = value;
			this.error = error;
		}
		static CallSiteCell keep(int id, Object callSite, LinkageError failure){
			// If two threads link at once, only the first cell is stored and both return it, so
			// every caller sees the same site or error.
			cells.compareAndSet(id, null, new CallSiteCell(callSite, failure));
			return cells.get(id);
		}
		Object get(){
			if(error != null){
				throw error;
			}
			return value;
		}
		/**
		 * Runs the bootstrap with lookup, name, type and encoded string. It accepts the result
		 * only if it is a CallSite whose target type equals args[2].
		 */
		static Object site(MethodHandle bootstrap, Object... args){
			try {
			final Object o = (Object) bootstrap.invokeWithArguments(args);
			if (o instanceof CallSite) {
				if (!((CallSite) o).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
			return o;
			} else {
				throw new ClassCastException();
			}
			} catch(Error e){
			throw e;
			} catch(Throwable e) {
			throw new BootstrapMethodError(e);
			}
		}
		/**
		 * Calls the bootstrap only if its first parameter is a Lookup, then passes the result
		 * through an identity handle of args[2], which casts it to that class.
		 */
		static Object constant(MethodHandle bootstrap, Object... args){
			try {
			if (bootstrap.type().parameterCount() >= 2 &&
				bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} 		else {
				throw new BootstrapMethodError();
			}
			} catch(Error e){
			throw e;
			} catch(Throwable e) {
			throw new BootstrapMethodError(e);
			}
		}
		/**
		 * A LinkageError cause is returned as is. Otherwise the exception kind picks
		 * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError,
		 * with the cause chained.
		 */
		static LinkageError failure(ReflectiveOperationException cause){
			if (cause.getCause() instanceof LinkageError)
			return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
					error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
					error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
					error = new NoSuchFieldError(cause.getMessage());
			error.initCause((cause.getCause() == null ? cause : cause.getCause()));
			return error;
		}
		/**
		 * The unchecked cast to T lets a checked throwable escape without a throws clause; the
		 * return type lets callers write throw pass(e).
		 */
		static<T extends Throwable> RuntimeException pass(Throwable e) throws T {
				throw (T) e;
		}
	}

}

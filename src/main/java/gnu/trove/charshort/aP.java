/*
 * Walks the entries of a map with double keys and long values, returning each one as a boxed
 * Map.Entry. next calls a(), which uses the cursor b to get the current key and value. Each one
 * becomes a Double or Long, except that a key or value equal to the value returned by a.a.b.a() or
 * a.a.b.b() becomes null. The boxing goes through call sites that are linked once and then cached,
 * with any linkage error, in a shared slot array. hasNext and remove pass straight to the same
 * cursor.
 */
package gnu.trove.charshort;

import gnu.trove.a.aO;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aP implements Iterator {
	/**
	 * Owner given at construction; a.a supplies the cursor and is also the map object passed to
	 * the key and value converters.
	 */
	final aO a;
	/**
	 * Cursor obtained once from a.a.b.g(); every iteration method reads from or forwards to this
	 * one object.
	 */
	private final gnu.trove.d.z b;

    public aP(aO msh) {
        a = msh;
        b = a.a.b.g();
    }
    
    @SuppressWarnings("boxing")
    public Map.Entry<Double,Long> a() {
    	// Runs before the key and value are read, so both reads below see the cursor state it
    	// leaves.
    	b.c();
    	final double ik = b.a();
    	final Double oldKey;

    	// A key equal to a.a.b.a() is reported as a null key; any other key is boxed through
    	// mapKeyFor with the map a.a.
    	if (ik == a.a.b.a()) {
    		oldKey = null;
    	} else {
    		oldKey = mapKeyFor(a.a,ik);
    	}
    	
    	final long iv = b.bC_();
    	final Long oldValue;
    	// Same rule for the value: a match with a.a.b.b() gives null, otherwise mapValueFor boxes
    	// it.
    	if (iv == a.a.b.b()) {
    		oldValue = null;
    	} else {
    		oldValue = mapValueFor(a.a,iv);
    	}
    	
    	// The key and value are captured now, so the entry keeps them after the cursor moves on;
    	// the entry also keeps this iterator so that setValue can reach the map.
    	return new aQ(this,oldValue,oldKey);
    }

    @Override
	public boolean hasNext() {
        return b.hasNext();
    }

    @Override
	public void remove() {
        b.remove();
    }

    @Override
	public Object next() {
    	// Same as a(); the raw Iterator signature returns Object.
    	return a();
    }

	/**
	 * indy bootstrap method; decodes the owner class, name and descriptor of the target
	 */
	private static Object bootstrap(final MethodHandles.Lookup lookup, final String seed, final MethodType type, final String encoded) {
		// Four mixing words start at zero on every call, so the same seed and encoded text always
		// give the same result.
		int a0 = 0,b0 = 0,c0 = 0,d0 = 0;
		Object cs = null;
		// pc makes a single pass: 0 does all the work, -1 ends after success, and -2 ends after
		// any exception, which is then held in cs.
		for (int pc = 0; pc >= 0;) {
			try {
				switch (pc) {
				case 0:
					// Each of the four key words packs seed char 2k+1 into the high half and char
					// 2k into the low half; a seed shorter than eight chars throws and ends in
					// BootstrapMethodError.
					final int[] key = new int[4]; key[0] = seed.toCharArray()[1] << 16 | seed.toCharArray()[0];
					key[1] = seed.toCharArray()[3] << 16 | seed.toCharArray()[2];
					key[2] = seed.toCharArray()[5] << 16 | seed.toCharArray()[4];
					key[3] = seed.toCharArray()[7] << 16 | seed.toCharArray()[6];
					final char[] value = encoded.toCharArray();
					final int size = value.length;
					pc = 2;
					for (int i = 0; i < size; i++) {
						// At each block of eight characters the state words get 48 more mixing
						// rounds, so every block uses fresh state.
						if (i % 8 == 0) {
							for (int j = 0; j <= 48 - 1; j++) {
								b0 += a0 + (a0 << 6 ^ a0 >> 8) + (key[j % key.length] + j);
								a0 += b0 + (b0 << 6 ^ b0 >> 8) + (key[j % key.length] + j);
								d0 += c0 + (c0 << 6 ^ c0 >> 8) + (key[j % key.length] + j);
								c0 += d0 + (d0 << 6 ^ d0 >> 8) + (key[j % key.length] + j);
							}
						}
						// Assigning to a char keeps only the low 16 bits, so even positions take
						// the high halves of a0 or c0 and odd positions take the low halves of b0
						// or d0.
						switch (i % 8) {
						case 0:
							value[i] ^= a0 >> 16; break;
						case 1:
							value[i] ^= b0; break;
						case 2:
							value[i] ^= c0 >> 16; break;
						case 3:
							value[i] ^= d0; break;
						case 4:
							value[i] ^= a0 >> 16; break;
						case 5:
							value[i] ^= b0; break;
						case 6:
							value[i] ^= c0 >> 16; break;
						case 7:
							value[i] ^= d0; break;
						}
					}
					// Decoded layout: char 0 is a kind tag and char 1 is the class-name length n,
					// with the name in chars 2 to n+1. Char n+2 is the method-name length m, the
					// next m chars are the name, and the remaining chars form a method descriptor.
					final Class<?> ownerClass = Class.forName(new String(value,2,value[1]));
					// Tag 184 resolves a static method; any other tag resolves a virtual method,
					// whose handle takes the receiver as its first parameter.
					switch (value[0]) {
					case 184:
						cs = lookup.findStatic(ownerClass,new String(value,value[1] + 3,value[value[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(value,value[1] + value[value[1] + 2] + 3,value.length - (value[1] + value[value[1] + 2] + 3)),aP.class.getClassLoader())); break;
					default:
						cs = lookup.findVirtual(ownerClass,new String(value,value[1] + 3,value[value[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(value,value[1] + value[value[1] + 2] + 3,value.length - (value[1] + value[value[1] + 2] + 3)),aP.class.getClassLoader()));
					}
					// Adapts the handle to the type the call site asked for; if it can't be
					// adapted, an exception is thrown and the lookup counts as failed.
					cs = ((MethodHandle)cs).asType(type);
					pc = -1;
					break;
				}
			} catch (Exception ex) {
				pc = -2;
				cs = ex;
			}
		}
		// Any failure in decoding, class loading or lookup ends here as a BootstrapMethodError
		// that carries no cause.
		if (!(cs instanceof Exception)) {
			return new ConstantCallSite((MethodHandle)cs);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Holds the outcome of one link, either a value or the LinkageError raised while linking.
	 */
	private static final class CallSiteLinker {
		/**
		 * Slot 0 holds the key converter, slot 1 the bootstrap handle and slot 2 the value
		 * converter.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = 
			new AtomicReferenceArray<CallSiteLinker>(3);
		final Object value;
		final LinkageError error;
		
		CallSiteLinker(final Object val, final LinkageError err) {
			value = val; error = err;
		}

		static CallSiteLinker keep(final int position, final Object val, 
			final LinkageError err) {
			// The first writer wins: if another thread has already filled the slot, its entry is
			// returned instead, so all callers share one outcome per slot.
			cells.compareAndSet(position,null,new CallSiteLinker(val,err));
			return cells.get(position);
		}
		
		Object get() {
			// A stored error is rethrown on every use, so a failed link is never tried again.
			if (error != null) {
				throw error;
			}
			return value;
		}
		
		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				// args follows bootstrapType (lookup, name, type, extra string); args[2] is the
				// expected MethodType, which the target must match exactly.
				final Object cs = bootstrap.invokeWithArguments(args);
				if (!(cs instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)cs).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return cs;
			} catch (final Error err) {
				throw err;
			} catch (final Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		
		static Object constant(final MethodHandle bootstrap, 
			final Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || 
					bootstrap.type().parameterType(0) != 
					MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				final Object cs = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>)args[2]).invoke(cs);
			} catch (final Error err) {
				throw err;
			} catch (final Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		
		/**
		 * Converts a reflective failure into a LinkageError. A LinkageError cause is returned as
		 * it is. Otherwise IllegalAccessException becomes IllegalAccessError,
		 * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
		 * NoSuchFieldError and anything else becomes IncompatibleClassChangeError, with the cause
		 * chained.
		 */
		static LinkageError failure(final ReflectiveOperationException t) {
			if (t.getCause() instanceof LinkageError) {
				return (LinkageError)t.getCause();
			}
			LinkageError e = new IncompatibleClassChangeError(t.getMessage());
			if (t instanceof IllegalAccessException) {
				e = new IllegalAccessError(t.getMessage());
			}
			if (t instanceof NoSuchMethodException) {
				e = new NoSuchMethodError(t.getMessage());
			}
			if (t instanceof NoSuchFieldException) {
				e = new NoSuchFieldError(t.getMessage());
			}
			e.initCause(t.getCause()==null?t:t.getCause());
			return e;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable err) 
			throws T {
			// Rethrows any throwable unwrapped, including checked ones, through an unchecked cast;
			// the RuntimeException return type only lets callers write throw.
			throw (T)err;
		}
	}
	
	@SuppressWarnings("boxing")
	private static Double mapKeyFor(final Object map, final double key) {
		// Slot 0 is linked on first use; a LinkageError from linking is stored, so later calls
		// rethrow it without linking again.
		CallSiteLinker linker = CallSiteLinker.cells.get(0);
		if (linker == null) {
			try {
				linker = CallSiteLinker.
					keep(0,CallSiteLinker.site(bootstrapHandle(),
					MethodHandles.lookup(),"",keyType(),""),null);
			} catch (final LinkageError thw) {
				linker = CallSiteLinker.keep(0,null,thw);
			}
		}
		try {
			// invokeExact needs exactly the shape (Object, double) returning Double, which site
			// already checked against keyType.
			return (Double)((CallSite)linker.get())
				.getTarget().invokeExact(map,key);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}
	
	private static MethodType keyType() {
		final Class<?>[] ptypes = { Object.class, double.class };
		return MethodType.methodType(Double.class,ptypes);
	}
	
	@SuppressWarnings("boxing")
	private static Long mapValueFor(final Object map, final long value) {
		// Same pattern as mapKeyFor, but with slot 2 and the shape (Object, long) returning Long.
		CallSiteLinker linker = CallSiteLinker.cells.get(2);
		if (linker == null) {
			try {
				linker = CallSiteLinker.
					keep(2,CallSiteLinker.site(bootstrapHandle(),
					MethodHandles.lookup(),"",valueType(),""),null);
			} catch (final LinkageError thw) {
				linker = CallSiteLinker.keep(2,null,thw);
			}
		}
		try {
			return (Long)((CallSite)linker.get())
				.getTarget().invokeExact(map,value);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}
	
	private static MethodType valueType() {
		final Class<?>[] ptypes = { Object.class, long.class };
		return MethodType.methodType(Long.class,ptypes);
	}
	
	private static MethodHandle bootstrapHandle() {
		// The bootstrap handle itself is cached in slot 1 and shared by both converters; a
		// ReflectiveOperationException becomes a LinkageError through failure before it is stored.
		CallSiteLinker linker = CallSiteLinker.cells.get(1);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(1,MethodHandles.lookup().
					findStatic(aP.class,"",
					bootstrapType()),null);
			} catch (final ReflectiveOperationException t) {
				linker = CallSiteLinker.keep(1,null,CallSiteLinker.failure(t));
			} catch (final LinkageError thw) {
				linker = CallSiteLinker.keep(1,null,thw);
			}
		}
		return (MethodHandle)linker.get();
	}
	
	private static MethodType bootstrapType() {
		final Class<?>[] ptypes = { MethodHandles.Lookup.class, String.class, 
			MethodType.class, String.class };
		return MethodType.methodType(Object.class,ptypes);
	}
    
}

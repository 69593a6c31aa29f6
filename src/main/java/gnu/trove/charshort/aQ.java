/*
 * Holds one key/value pair produced by aP as a Map.Entry with a Double key and a Long value. Reads
 * come from the captured fields. setValue stores the new value locally, writes it into the map
 * reached through the iterator and returns the result of that write. equals and hashCode use the
 * current value d, not the value first captured. The hashes and the map write go through call
 * sites that are linked once and cached in a four-slot array.
 */
package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class aQ implements Map.Entry {

    /**
     * Current value: it starts equal to a and is replaced on each setValue; getValue, equals and
     * hashCode read it.
     */
    private Long d;
    /**
     * Value captured when the entry was created; setValue never changes it.
     */
    final Long a;
    final Double b;
    /**
     * Iterator that produced this entry; c.a.a is the map object passed to mapPut.
     */
    final aP c;

    aQ(final aP iterator, 
    	final Long value, final Double key) {
        c = iterator;
        this.a = value;
        this.b = key;
        this.d = value;
    }

    @Override
	public boolean equals(final Object o) {
        // Accepts any Map.Entry implementation; Objects.equals makes a null key or value match
        // only a null.
        return o instanceof Map.Entry
        	&& java.util.Objects.equals(((Map.Entry)o).getKey(), b)
                && java.util.Objects.equals(((Map.Entry)o).getValue(), d);
    }

	public Double a() {
        return b;
    }

	public Long b() {
        return d;
    }

    @Override
	public int hashCode() {
        // Adds the key hash to the current value's hash; int addition wraps silently on overflow.
        return keyHash(b)
        	+ valueHash(d);
    }

	public Long a(final Long value) {
        // The local value changes before the map write, so if mapPut throws, the entry already
        // reports the new value.
        this.d = value;
        // Returns whatever the map write returns, not the previous value held in d.
        return mapPut(c.a.a,b,value);
    }

    @Override
	public Object setValue(final Object v) {
        // An argument that is not a Long throws ClassCastException here, before any state changes.
        return a((Long)v);
    }

    @Override
	public Object getValue() {
        return b();
    }

    @Override
	public Object getKey() {
        return a();
    }

	/**
	 * indy bootstrap method; decodes the owner class, name and descriptor of the target
	 */
	private static Object bootstrap(final MethodHandles.Lookup lookup, final String seed, final MethodType type, final String encoded) {
		// Mixing state, reset on each call so that identical inputs decode identically.
		int a0 = 0,b0 = 0,c0 = 0,d0 = 0;
		Object cs = null;
		for (int pc = 0; pc >= 0;) {
			try {
				switch (pc) {
				case 0:
					// Needs at least eight seed chars; each pair forms one 32-bit key word with
					// the later char in the high half.
					final int[] key = new int[4]; key[0] = seed.toCharArray()[1] << 16 | seed.toCharArray()[0];
					key[1] = seed.toCharArray()[3] << 16 | seed.toCharArray()[2];
					key[2] = seed.toCharArray()[5] << 16 | seed.toCharArray()[4];
					key[3] = seed.toCharArray()[7] << 16 | seed.toCharArray()[6];
					final char[] value = encoded.toCharArray();
					final int size = value.length;
					pc = 2;
					for (int i = 0; i < size; i++) {
						// Re-mixes every eighth character with 48 rounds over all four state
						// words.
						if (i % 8 == 0) {
							for (int j = 0; j <= 48 - 1; j++) {
								b0 += a0 + (a0 << 6 ^ a0 >> 8) + (key[j % key.length] + j);
								a0 += b0 + (b0 << 6 ^ b0 >> 8) + (key[j % key.length] + j);
								d0 += c0 + (c0 << 6 ^ c0 >> 8) + (key[j % key.length] + j);
								c0 += d0 + (d0 << 6 ^ d0 >> 8) + (key[j % key.length] + j);
							}
						}
						// Narrowing to char keeps 16 bits: a0 and c0 give their high halves and b0
						// and d0 their low halves.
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
					// Char 1 gives the class-name length; the method-name length follows the class
					// name, and the descriptor takes up whatever remains.
					final Class<?> ownerClass = Class.forName(new String(value,2,value[1]));
					// Tag 184 gives a static lookup; other tags give a virtual lookup with the
					// receiver added as the first parameter.
					switch (value[0]) {
					case 184:
						cs = lookup.findStatic(ownerClass,new String(value,value[1] + 3,value[value[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(value,value[1] + value[value[1] + 2] + 3,value.length - (value[1] + value[value[1] + 2] + 3)),aQ.class.getClassLoader())); break;
					default:
						cs = lookup.findVirtual(ownerClass,new String(value,value[1] + 3,value[value[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(value,value[1] + value[value[1] + 2] + 3,value.length - (value[1] + value[value[1] + 2] + 3)),aQ.class.getClassLoader()));
					}
					// Adapts the handle to the exact type the caller requested; any failure leaves
					// the exception in cs.
					cs = ((MethodHandle)cs).asType(type);
					pc = -1;
					break;
				}
			} catch (Exception ex) {
				pc = -2;
				cs = ex;
			}
		}
		// Failures are reported as a BootstrapMethodError without a cause.
		if (!(cs instanceof Exception)) {
			return new ConstantCallSite((MethodHandle)cs);
		}
		throw new BootstrapMethodError();
	}

	private static final class CallSiteLinker {
		/**
		 * Slot 0 holds the key hash, slot 1 the bootstrap handle, slot 2 the value hash and slot 3
		 * the map write.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = 
			new AtomicReferenceArray<CallSiteLinker>(4);
		final Object value;
		final LinkageError error;
		
		CallSiteLinker(final Object val, final LinkageError err) {
			value = val; error = err;
		}

		static CallSiteLinker keep(final int position, final Object val, 
			final LinkageError err) {
			// compareAndSet keeps the first stored outcome; later callers get that outcome, not
			// the one they built.
			cells.compareAndSet(position,null,new CallSiteLinker(val,err));
			return cells.get(position);
		}
		
		Object get() {
			// Cached linkage errors are rethrown on every call rather than retried.
			if (error != null) {
				throw error;
			}
			return value;
		}
		
		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				// The site's target type must equal args[2], the requested MethodType, or a
				// WrongMethodTypeException is raised and wrapped.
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
		 * A LinkageError cause is returned as it is; other reflective failures map to the matching
		 * LinkageError subtype, with IncompatibleClassChangeError as the fallback.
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
			// Throws the given throwable unchanged, checked or not; callers write throw only to
			// satisfy the compiler.
			throw (T)err;
		}
	}
	
	@SuppressWarnings("boxing")
	private static int keyHash(final Object key) {
		// keyHash and valueHash share hashType but use separate slots, so each one has its own
		// call site.
		CallSiteLinker linker = CallSiteLinker.cells.get(0);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(0,CallSiteLinker.site(
					bootstrapHandle(),MethodHandles.lookup(),"",
					hashType(),""),null);
			} catch (final LinkageError thw) {
				linker = CallSiteLinker.keep(0,null,thw);
			}
		}
		try {
			// invokeExact requires exactly the shape (Object) returning int, which site checked
			// against hashType.
			return (int)((CallSite)linker.get())
				.getTarget().invokeExact(key);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}
	
	private static MethodHandle bootstrapHandle() {
		// The bootstrap handle is looked up once and cached in slot 1; all three linked helpers
		// depend on it.
		CallSiteLinker linker = CallSiteLinker.cells.get(1);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(1,MethodHandles.lookup().
					findStatic(aQ.class,"",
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
	
	private static MethodType hashType() {
		final Class<?>[] ptypes = { Object.class };
		return MethodType.methodType(int.class,ptypes);
	}
	
	@SuppressWarnings("boxing")
	private static int valueHash(final Object value) {
		CallSiteLinker linker = CallSiteLinker.cells.get(2);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(2,CallSiteLinker.site(
					bootstrapHandle(),MethodHandles.lookup(),"",
					hashType(),""),null);
			} catch (final LinkageError thw) {
				linker = CallSiteLinker.keep(2,null,thw);
			}
		}
		try {
			return (int)((CallSite)linker.get())
				.getTarget().invokeExact(value);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}
	
	@SuppressWarnings("boxing")
	private static Long mapPut(final Object map, final Object key, final Object value) {
		// Slot 3 holds the map write, called with the shape (Object, Object, Object) returning
		// Long.
		CallSiteLinker linker = CallSiteLinker.cells.get(3);
		if (linker == null) {
			try {
				linker = CallSiteLinker.
					keep(3,CallSiteLinker.site(bootstrapHandle(),
					MethodHandles.lookup(),"",putType(),""),null);
			} catch (final LinkageError thw) {
				linker = CallSiteLinker.keep(3,null,thw);
			}
		}
		try {
			return (Long)((CallSite)linker.get())
				.getTarget().invokeExact(map,key,value);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}
	
	private static MethodType putType() {
		final Class<?>[] ptypes = { Object.class, Object.class, Object.class };
		return MethodType.methodType(Long.class,ptypes);
	}
	
}

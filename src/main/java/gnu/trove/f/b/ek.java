/*
 * An iterator over a map's entries that reads int values from the map's array v at the current
 * position and can remove the current entry. Some of its calls go through lazily linked call
 * sites: each site$N method looks in its own slot of Linkage$.cells, and on first use asks
 * handle$0 for the bootstrap handle and runs it through Linkage$.site with a lookup, the expected
 * MethodType and site data. It then stores either the call site or the LinkageError in that slot,
 * and later calls reuse the stored entry. GJ builds each call site by decoding its data into an
 * owner class, a method name and a descriptor.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ek extends gnu.trove.c.a.J implements gnu.trove.d.Q {
	 
	 // Decodes the target's owner class, method name and descriptor from the site data and binds it.
	 private static Object GJ(MethodHandles.Lookup lookup, String value, MethodType type, String name) {
		 // The loop is a small state machine. State is set to 2 before any work, so an exception
		 // at any step leaves it at 2 and the next pass throws BootstrapMethodError. Only reaching
		 // the end sets 1, which returns the ConstantCallSite.
		 int state = 0, index = 0;
		 MethodHandle handle = null;
		 Throwable tw = null;
		 while (true) {
			 switch (state) {
			 case 0:
				 try {
					 state = 2;					 
					 int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
					 // The first eight chars of value form four 32-bit key words, two chars each,
					 // with the higher-index char in the upper 16 bits. For example, g[0]=0x0001
					 // and g[1]=0x0002 give a[0]=0x00020001. A value shorter than eight chars
					 // throws here and ends in BootstrapMethodError.
					 int[] a = new int[4]; 
					 char[] g = value.toCharArray();
					 a[0] = (g[1] << 16) | g[0];
					 a[1] = (g[3] << 16) | g[2];
					 a[2] = (g[5] << 16) | g[4];
					 a[3] = (g[7] << 16) | g[6];
					 char[] data = name.toCharArray();				 
					 int d = data.length;
					 for (int q = 0; q < d; q++) {
						 // At the start of each block of eight chars, the four state words are
						 // remixed for 48 rounds using the key words plus the round number, so
						 // every block is XORed with fresh state.
						 if (q % 8 == 0) {
							 for (int z = 0; z <= 47; z++) {
								 h1 = h1 + (h0 + ((int)(h0 << 6) ^ (int)(h0 >> 8)) + (int)(a[z % 4] + z));
								 h0 = h0 + (h1 + ((int)(h1 << 6) ^ (int)(h1 >> 8)) + (int)(a[z % 4] + z));
								 h3 = h3 + (h2 + ((int)(h2 << 6) ^ (int)(h2 >> 8)) + (int)(a[z % 4] + z));
								 h2 = h2 + (h3 + ((int)(h3 << 6) ^ (int)(h3 >> 8)) + (int)(a[z % 4] + z));
							 }					 
						 }
						 
						 // Positions cycle through h0, h1, h2 and h3 twice per block. For h0 and
						 // h2 the upper 16 bits are used; for h1 and h3 the char cast keeps the
						 // lower 16 bits.
						 switch (q % 8) {
						 case 0:
							 data[q] = (char) ((h0 >> 16) ^ data[q]); 
							 break;
						 case 1:
							 data[q] = (char) (h1 ^ data[q]); 
							 break;
						 case 2:
							 data[q] = (char) ((h2 >> 16) ^ data[q]); 
							 break;
						 case 3:
							 data[q] = (char) (h3 ^ data[q]);
							 break;
						 case 4:
							 data[q] = (char) ((h0 >> 16) ^ data[q]); 
							 break;
						 case 5:
							 data[q] = (char) (h1 ^ data[q]); 
							 break;
						 case 6:
							 data[q] = (char) ((h2 >> 16) ^ data[q]); 
							 break;
						 case 7:
							 data[q] = (char) (h3 ^ data[q]);
							 break;
						 }
					 } 
					 // Layout of the decoded chars: data[0] selects the lookup kind and data[1] is
					 // the owner name's length, with the owner starting at index 2. The next char
					 // is the method name's length, then come the name and the descriptor. For
					 // example, an owner length of 5 puts the owner in 2..6, the name length at 7
					 // and the name from 8.
					 String owner = new String(data, 2, data[1]);
					 Class<?> type_ = Class.forName(owner);
					 // Kind 0xB8 selects findStatic and any other kind selects findVirtual. The
					 // descriptor is resolved with ek's class loader.
					 if (data[0] == 0xB8) { handle = lookup.findStatic (type_, new String(data, data[1]+3, data[data[1]+2]), MethodType.<MethodType>fromMethodDescriptorString(new String(data, data[1] + data[data[1]+2]+3, data.length-(data[1]+data[data[1]+2] +3)), ek.class.getClassLoader()));}
					 else handle = lookup.findVirtual(type_, new String(data, data[1]+3, data[data[1]+2]), MethodType.<MethodType>fromMethodDescriptorString(new String(data, data[1] + data[data[1]+2]+3, data.length-(data[1]+data[data[1]+2] +3)), ek.class.getClassLoader()));
					 // Adapting to the site's type is what lets Linkage$.site's check that the
					 // target type equals the MethodType succeed. A failed adaptation is caught
					 // above and ends in BootstrapMethodError.
					 handle = handle.asType(type);
					 state = 1;
				 } catch (Exception w) {
					 index = 0;
					 tw = w;
				 }
				 break;
			 case 1:
				 return new ConstantCallSite(handle);
			 case 2:
				 throw new BootstrapMethodError();
			 }
		 }
    }

    /**
     * The superclass receives iter, and the map is kept in d for a() and remove().
     */
    ek(eg map, gnu.trove.c.a.ab iter) {
        super(iter);
        this.d = map;
    }

    @Override
    public int a() {
        // b() runs before the read, so any check or advance it makes happens before v is indexed
        // with c.
        b();
        return d.v[c];
    }

    @Override
    public void remove() {
        // If b differs from the value site$0 returns for a, the iterator throws before changing
        // anything.
        if (b != site$0(a)) {
            throw new ConcurrentModificationException();
        }
        // The finally block makes site$3(a, false) run even if a removal step throws. b is
        // decremented only when both removal steps complete.
        try {
            site$1(a);
            site$2(d, c);
        }
        finally {
        	site$3(a, false);
        }
        b--;
    } 
    final eg d;

    // Holds each linked call site, or the error raised while linking it, per slot.
    private static final class Linkage$ {

		/**
		 * Five slots: 0, 2, 3 and 4 hold the call sites for site$0 to site$3, and 1 holds the
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells
		= new AtomicReferenceArray<Linkage$>(5);
		
		final Object value;
		final LinkageError error;
		
		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		/**
		 * compareAndSet installs an entry only into an empty slot, so when threads race on first
		 * use, every caller gets the winning entry, which may not be the one it built.
		 */
		static Linkage$ keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}
		
		Object get() {
			// A stored error is rethrown on every later call, so a failed link is never retried.
			if (error != null) {
				throw error;
			}	
			return value;
		}

		/**
		 * The bootstrap result must be a CallSite whose target type equals arguments[2], the
		 * expected MethodType. Errors pass through unchanged, and any other throwable is wrapped
		 * in BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object...arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite)made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable bootstrapMethodError) {
				throw new BootstrapMethodError(bootstrapMethodError);
			}
		}

		
		/**
		 * The bootstrap must take at least two parameters, the first being a Lookup. Its result is
		 * passed through an identity handle for the class in arguments[2], which checks and
		 * converts it to that type.
		 */
		static Object constant(final MethodHandle bootstrap, final Object...arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 ||
						bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch(Error error) {
				throw error;
			} catch(Throwable bootstrapMethodError) {
				throw new BootstrapMethodError(bootstrapMethodError);
			}
		}
		
		/**
		 * A LinkageError cause is returned as is. Otherwise the exception is mapped to the
		 * matching error, with later checks overriding IncompatibleClassChangeError, and the cause
		 * is set to the original cause or, if none, the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException failure) {
			if (failure.getCause() instanceof LinkageError) 
				return (LinkageError)failure.getCause();
			LinkageError r = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException)
				r = new IllegalAccessError(failure.getMessage());
			if (failure instanceof NoSuchMethodException)
				r = new NoSuchMethodError(failure.getMessage());
			if (failure instanceof NoSuchFieldException)
				r = new NoSuchFieldError(failure.getMessage());
			r.initCause(failure.getCause() != null ? failure.getCause() : failure);
			return r;
		} 
		 
		// Rethrows any throwable without wrapping it.
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			// The cast to T is unchecked, so checked throwables escape undeclared. The
			// RuntimeException return type only lets callers write throw before the call.
			throw (T)throwable;
		}

	}
    
    /**
     * Looks up, and caches in slot 1, a static method of ek with the type$0 signature. Reflective
     * failures are stored as LinkageErrors through failure, so every later call rethrows them.
     */
    private static MethodHandle handle$0() {
    	Linkage$ cell = Linkage$.cells.get(1);
    	if (cell == null)
    		try {
    			cell = Linkage$.keep(1, 
    					MethodHandles.lookup().findStatic ( 
    								ek.class, 
    								"",
    								type$0()
    								),
    								null
    					);
    		} catch (ReflectiveOperationException e) {
    			cell = Linkage$.keep(1, null, Linkage$.failure(e));
    		} catch (LinkageError e) {
    			cell = Linkage$.keep(1, null, e);
    		};
    	return (MethodHandle) cell.get();
    }

    private static MethodType type$0() {
    	Class<?>[] a = new Class<?>[4];
    	a[0] = MethodHandles.Lookup.class;
    	a[1] = String.class;
    	a[2] = MethodType.class;
    	a[3] = String.class;
    	// The result is (Lookup, String, MethodType, String) -> Object, which matches GJ's
    	// parameter list.
    	return MethodType.methodType(Object.class, a);
    }

	/**
	 * Slot 0, linked with type (Object)int. A LinkageError from handle$0 or site, including
	 * BootstrapMethodError, is stored and rethrown by get.
	 */
	private static int site$0(final Object arg0) {
		Linkage$ cell = Linkage$.cells.get(0);
		if (cell == null)
			try {
				cell = Linkage$.keep(0,
					Linkage$.site(
						handle$0(),
						MethodHandles.lookup(),
						"",
						type$1(),
						""
					),
					null
				);
			} catch (LinkageError e) {
	    		cell = Linkage$.keep(0, null, e);
	    	};
	    
			try {
				// invokeExact requires the call's static types to match type$1 exactly, which is
				// why the result is cast to int.
				return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0);
			} catch (Throwable e) {
				throw Linkage$.pass(e);
			}
	}

	private static MethodType type$1() {
		Class<?>[] a = new Class<?>[1];
		a[0] = Object.class;
		return MethodType.methodType(int.class, a);
	}

	/**
	 * Slot 2, with type (Object)void.
	 */
	private static void site$1(final Object arg0) {
		Linkage$ cell = Linkage$.cells.get(2);
		if (cell == null)
			try {
				cell = Linkage$.keep(2,
					Linkage$.site(
						handle$0(),
						MethodHandles.lookup(),
						"",
						type$2(),
						""
					),
					null
				);
			} catch (LinkageError e) {
	    		cell = Linkage$.keep(2, null, e);
	    	};
	    
			try {
				((CallSite) cell.get()).getTarget().invokeExact(arg0);
			}catch (Throwable e) {
				throw Linkage$.pass(e);
			}
	}

	private static MethodType type$2() {
		Class<?>[] a = new Class<?>[1];
		a[0] = Object.class;
		return MethodType.methodType(void.class, a);
	}

	/**
	 * Slot 3, with type (Object, int)void.
	 */
	private static void site$2(final Object arg0, final int arg1) {
		Linkage$ cell = Linkage$.cells.get(3);
		if (cell == null)
			try {
				cell = Linkage$.keep(3,
					Linkage$.site(
						handle$0(),
						MethodHandles.lookup(),
						"",
						type$3(),
						""
					),
					null
				);
			} catch (LinkageError e) {
	    		cell = Linkage$.keep(3, null, e);
	    	};
	    
			try {
				((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
			}catch (Throwable e) {
				throw Linkage$.pass(e);
			}
	}

	private static MethodType type$3() {
		Class<?>[] a = new Class<?>[2];
		a[0] = Object.class;
		a[1] = int.class;
		return MethodType.methodType(void.class, a);
	}

	/**
	 * Slot 4, with type (Object, boolean)void.
	 */
	private static void site$3(final Object arg0, final boolean arg1) {
		Linkage$ cell = Linkage$.cells.get(4);
		if (cell == null)
			try {
				cell = Linkage$.keep(4,
					Linkage$.site(
						handle$0(),
						MethodHandles.lookup(),
						"",
						type$4(),
						""
					),
					null
				);
			} catch (LinkageError e) {
	    		cell = Linkage$.keep(4, null, e);
	    	};
	    
			try {
				((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
			}catch (Throwable e) {
				throw Linkage$.pass(e);
			}
	}

	private static MethodType type$4() {
		Class<?>[] a = new Class<?>[2];
		a[0] = Object.class;
		a[1] = boolean.class;
		return MethodType.methodType(void.class, a);
	}
}

/*
 * Iterator wrapper that forwards a(), aJ_(), c() and hasNext() to an inner iterator and throws
 * UnsupportedOperationException for a(double) and remove. Its constructor turns the owning wrapper
 * into a map through a call site linked on first use, then takes that map's g() iterator as the
 * inner one. Linking uses its own two-slot atomic array: slot 0 holds the call site and slot 1 the
 * bootstrap handle, each stored first-wins, with any LinkageError kept and rethrown on later
 * calls.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class B implements gnu.trove.d.m {

	/**
	 * Inner iterator; it is assigned only in the constructor.
	 */
	gnu.trove.d.m a;
	final A b;

	B( A owner ) {
		this.b = owner;
		// If linking failed, the stored error is thrown from here, so no B is built.
		a = site$0( b )
				.g();
	}

	@Override
	public char a() {
		return a.a();
	}

	@Override
	public double aJ_() {
		return a.aJ_();
	}

	@Override
	public void c() {
		a.c();
	}

	@Override
	public boolean hasNext() {
		return a.hasNext();
	}

	/**
	 * Writing a value through the iterator is refused, the same as every mutating call on the
	 * owner.
	 */
	@Override
	public double a( double value ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	// Bootstrap for the call site below: decodes the packed owner class, member name
	// and descriptor from the second string, using the first string as the key.
	private static Object SP(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
		int index = 0;
		Object value = null;
		int state = 0;
		Exception lastError = null;
		while(state == 0) {
			MethodHandle target;
			try {
				// Setting state before any work means a caught exception ends the loop after one
				// pass rather than retrying.
				state = 2;
				int h0 = 0;
				int h1 = 0;
				int h2 = 0;
				int h3 = 0;
				int[] seed = new int[4];
				char[] keyChars = key.toCharArray();
				// Keys must have at least eight chars, because indices 0 to 7 are read
				// unconditionally.
				seed[0] = keyChars[1] << 16 | keyChars[0];
				seed[1] = keyChars[3] << 16 | keyChars[2];
				seed[2] = keyChars[5] << 16 | keyChars[4];
				seed[3] = keyChars[7] << 16 | keyChars[6];
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				for(int pos = 0; pos < length; pos++) {
					if(pos % 8 == 0) {
						for(int round = 0; round <= 47; round++) {
							h1 += h0 + (h0 << 6 ^ h0 >> 8) + (seed[round % 4] + round);
							h0 += h1 + (h1 << 6 ^ h1 >> 8) + (seed[round % 4] + round);
							h3 += h2 + (h2 << 6 ^ h2 >> 8) + (seed[round % 4] + round);
							h2 += h3 + (h3 << 6 ^ h3 >> 8) + (seed[round % 4] + round);
						}
					}
					switch(pos % 8) {
						case 0:
							chars[pos] = (char) (h0 >> 16 ^ chars[pos]);
							break;
						case 1:
							chars[pos] = (char) (h1 ^ chars[pos]);
							break;
						case 2:
							chars[pos] = (char) (h2 >> 16 ^ chars[pos]);
							break;
						case 3:
							chars[pos] = (char) (h3 ^ chars[pos]);
							break;
						case 4:
							chars[pos] = (char) (h0 >> 16 ^ chars[pos]);
							break;
						case 5:
							chars[pos] = (char) (h1 ^ chars[pos]);
							break;
						case 6:
							chars[pos] = (char) (h2 >> 16 ^ chars[pos]);
							break;
						case 7:
							chars[pos] = (char) (h3 ^ chars[pos]);
							break;
						default:
							break;
					}
				}
				// The first two decoded chars are the lookup-kind tag and the class name length,
				// so the class name always starts at index 2.
				Class owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle found;
				switch(chars[0]) {
					case '\u00b8':
						found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
								chars.length - (chars[1] + chars[chars[1] + 2] + 3)), B.class.getClassLoader()));
						break;
					default:
						found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
								chars.length - (chars[1] + chars[chars[1] + 2] + 3)), B.class.getClassLoader()));
						break;
				}
				// A handle that cannot be adapted to the requested type throws here and ends in
				// BootstrapMethodError.
				target = found.asType(type);
			} catch(Exception e) {
				lastError = e;
				continue;
			}
			return new ConstantCallSite(target);
		}
		Exception failure = lastError;
		throw new BootstrapMethodError();
	}

	/**
	 * Links slot 0 on first use with the slot-1 bootstrap and type$1, then reuses the stored site,
	 * or the stored error, on every later call.
	 */
	private static gnu.trove.f.k site$0(Object owner) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if(linkage == null)
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError)null);
            } catch(LinkageError e) {
                linkage = Linkage$.keep(0, (Object)null, e);
            }
        try {
            // The call shape (Object) returning gnu.trove.f.k must equal type$1 exactly, or
            // invokeExact throws.
            return (gnu.trove.f.k)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(owner);

        } catch(Throwable th) {
            throw Linkage$.<RuntimeException>pass(th);
        }
    }

	private static MethodType type$1(){
        return MethodType.methodType(gnu.trove.f.k.class, new Class[]{Object.class});
    }

	// Lazily linked call sites, one cell per site.
	private static final class Linkage$ {
		/**
		 * The expression evaluates to 2: slot 0 for the site and slot 1 for the bootstrap handle.
		 */
		final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>((1 - 0 + 1));
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int index, Object site, LinkageError error) {
			// When two threads race, only the first non-null entry stays, and both get that entry
			// back.
			cells.compareAndSet(index - 0, null, new Linkage$(site, error));
			return cells.get(index - 0);
		}

		Object get() {
			if(error != null) throw error;
			else return value;
		}

		static Object site(MethodHandle bootstrapMethod, Object... arguments) {
			try {
				// arguments[2] carries type$1, so a call site whose target type differs from it is
				// rejected before it is stored.
				Object callSite = bootstrapMethod.invokeWithArguments(arguments);
				if(!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				} else if(!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return callSite;
				}
			} catch(Error throwable) {
				throw throwable;
			} catch(Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
			try {
				if(bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
				}
			} catch(Error throwable) {
				throw throwable;
			} catch(Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * The original exception, or its cause, becomes the cause of the returned error, so the
		 * lookup failure stays visible in stack traces.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if(error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			} else {
				LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
				if(error instanceof IllegalAccessException)
					linkageError = new IllegalAccessError(error.getMessage());
				if(error instanceof NoSuchMethodException)
					linkageError = new NoSuchMethodError(error.getMessage());
				if(error instanceof NoSuchFieldException)
					linkageError = new NoSuchFieldError(error.getMessage());
				linkageError.initCause(error.getCause() == null ? error : error.getCause());
				return linkageError;
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	/**
	 * Reflective lookup failures are converted and stored, so every later call rethrows the same
	 * LinkageError instead of retrying the lookup.
	 */
	private static MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if(linkage == null)
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(B.class, "", type$0()), (LinkageError)null);
            } catch(ReflectiveOperationException e) {
                linkage = Linkage$.keep(1, (Object)null, Linkage$.failure(e));
            } catch(LinkageError e) {
                linkage = Linkage$.keep(1, (Object)null, e);
            }

        return (MethodHandle)linkage.get();
    }

	private static MethodType type$0(){
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }
}

/*
 * Appends each byte it is handed to a shared StringBuilder, putting a separator before every byte
 * except the first. The two appends do not call StringBuilder directly: they go through call sites
 * that are linked lazily on first use. The bootstrap method decodes a packed string into a class,
 * a method name and a descriptor. CallSiteLinkage caches each linked site, or the LinkageError
 * from linking it, in a fixed slot.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.ByteSequence;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class gF implements gnu.trove.g.h {
    /**
     * Starts true and is cleared by the first call to a, so only the first byte skips the
     * separator.
     */
    private boolean first;
    final StringBuilder builder;
    final ByteSequence owner;

    public gF(ByteSequence owner, StringBuilder builder) {
	this.owner = owner;
	this.builder = builder;
	this.first = true;
    }

    @Override
    public boolean a( byte b ) {
	// The flag is checked before appending, so for bytes 1, 2, 3 the separator goes in only before
	// 2 and 3.
	if ( first ) {
	   first = false;
	}
	else {
	    appendSeparator0( this.builder, bX$dz.y( "" ) );
	}
	appendByteValue0( this.builder, b );
	// Always returns true, whatever the byte.
	return true;
    }

	// Decodes the packed call-site descriptor and resolves its target handle.
	private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType, String value) {
		int i = 0;
		Object o = null;
		int pass = 0;
		Exception failure = null;
		// The body runs at most once: pass is set to 2 before any work, so a caught exception
		// leaves the loop and ends in BootstrapMethodError with no cause attached.
		while (pass == 0) {
			MethodHandle method;
			try {
				pass = 2;
				int state0 = 0;
				int state1 = 0;
				int state2 = 0;
				int state3 = 0;
				int[] key = new int[4];
				char[] keyChars = methodName.toCharArray();
				// Each key word packs two chars of the method name, the higher-indexed char in the
				// upper 16 bits, so the name needs at least eight chars.
				key[0] = keyChars[1] << 16 | keyChars[0];
				key[1] = keyChars[3] << 16 | keyChars[2];
				key[2] = keyChars[5] << 16 | keyChars[4];
				key[3] = keyChars[7] << 16 | keyChars[6];
				char[] data = value.toCharArray();
				int length = data.length;
				for (int index = 0; index < length; index++) {
					if (index % 8 == 0) {
						// Every eighth char, 48 mixing rounds advance all four state words, so
						// chars 0 to 7 use the first refreshed state and chars 8 to 15 use the
						// next.
						for (int round = 0; round <= 47; round++) {
							state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
							state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
							state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
							state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
						}
					}
					// Positions 0 and 4 XOR with the high half of state0, 1 and 5 with the low
					// half of state1, 2 and 6 with the high half of state2, and 3 and 7 with the
					// low half of state3; index 9 uses state1 after two refreshes.
					switch (index % 8) {
						case 0:
							data[index] = (char) (state0 >> 16 ^ data[index]);
							break;
						case 1:
							data[index] = (char) (state1 ^ data[index]);
							break;
						case 2:
							data[index] = (char) (state2 >> 16 ^ data[index]);
							break;
						case 3:
							data[index] = (char) (state3 ^ data[index]);
							break;
						case 4:
							data[index] = (char) (state0 >> 16 ^ data[index]);
							break;
						case 5:
							data[index] = (char) (state1 ^ data[index]);
							break;
						case 6:
							data[index] = (char) (state2 >> 16 ^ data[index]);
							break;
						case 7:
							data[index] = (char) (state3 ^ data[index]);
							break;
						default:
							break;
					}
				}
				// Decoded layout: data[1] is the class-name length n, the name fills chars 2 to
				// n+1, char n+2 is the method-name length m, and the descriptor runs from n+m+3 to
				// the end; with n=5 and m=3 it starts at index 11.
				Class clazz = Class.forName(new String(data, 2, data[1]));
				MethodHandle found;
				switch (data[0]) {
					case '\u00b8':
						found = lookup.findStatic(clazz, new String(data, data[1] + 3, data[data[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
								data.length - (data[1] + data[data[1] + 2] + 3)), gF.class.getClassLoader()));
						break;
					default:
						found = lookup.findVirtual(clazz, new String(data, data[1] + 3, data[data[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
								data.length - (data[1] + data[data[1] + 2] + 3)), gF.class.getClassLoader()));
						break;
				}
				// asType adapts the found handle to the caller's requested type, and the
				// ConstantCallSite keeps that target for good.
				method = found.asType(methodType);
			} catch (Exception caught) {
				failure = caught;
				continue;
			}
			return new ConstantCallSite(method);
		}
		Exception caught = failure;
		throw new BootstrapMethodError();
	}

	private static StringBuilder appendSeparator0( Object arg0, Object arg1 ) {
		CallSiteLinkage slot = CallSiteLinkage.cells.get(0);
		if (slot == null) {
			try {
				// Slot 0 is filled once. A LinkageError is stored too, so later calls rethrow the
				// same error rather than linking again.
				slot = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
			} catch (LinkageError failure) {
				slot = CallSiteLinkage.keep(0, null, failure);
			}
		}
		// invokeExact needs the target type to be exactly (Object, Object)StringBuilder; site has
		// already checked that it equals textType.
		try { return ((StringBuilder) ((CallSite)slot.get()).getTarget().invokeExact(arg0, arg1));
		} catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); }
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage slot = CallSiteLinkage.cells.get(1);
		if (slot == null) {
			try {
				// Slot 1 caches the handle to the static bootstrap method, which is shared by both
				// call sites.
				slot = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(gF.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				// Reflective failures are turned into the matching LinkageError before they are
				// stored.
				slot = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
			} catch (LinkageError failure) {
				slot = CallSiteLinkage.keep(1, null, failure);
			}
		}
		return (MethodHandle)slot.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType textType() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder appendByteValue0( Object arg0, int arg1 ) {
		CallSiteLinkage slot = CallSiteLinkage.cells.get(2);
		if (slot == null) {
			try {
				slot = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", byteType(), ""), null);
			} catch (LinkageError failure) {
				slot = CallSiteLinkage.keep(2, null, failure);
			}
		}
		try { return ((StringBuilder) ((CallSite)slot.get()).getTarget().invokeExact(arg0, arg1));
		} catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); }
	}

	private static MethodType byteType() {
		Class<?>[] parameters = {Object.class, int.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static final class CallSiteLinkage {
		/**
		 * There is one cell per linked item: 0 for the separator site, 1 for the bootstrap handle,
		 * and 2 for the byte site.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int index, Object value, LinkageError error) {
			// compareAndSet lets only the first writer win when threads race, and every caller
			// then reads back that same winning entry.
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (this.error != null) {
				// A stored linking failure is rethrown on every use.
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the requested MethodType, so a site whose target type differs is
				// rejected.
				if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch (Error err) {
				throw err;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error err) {
				throw err;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// A cause that is already a LinkageError is returned as it is.
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError)cause.getCause();
			}

			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			// Later checks override earlier ones, and IncompatibleClassChangeError remains only
			// when no specific type matches.
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			// The unchecked cast rethrows the original throwable unwrapped. The RuntimeException
			// return type lets callers write throw so the compiler sees the path end.
			throw (T)cause;
		}
	}
}

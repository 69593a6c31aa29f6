/*
 * Builds text for a float-to-long map one entry at a time. Each execute call writes into the
 * shared StringBuilder, through statically typed helper methods: an optional leading call, then
 * the float, a value from bX$dz.y, and the long. Each helper links its call on first use. The
 * helper calls bootstrap through a cached handle, gets a ConstantCallSite and stores it in a fixed
 * slot of CallSiteLinkage.cells. From then on, every call reuses that site. A failed link is
 * stored as well, so later calls rethrow the same error.
 */
package gnu.trove.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class FloatLongJoiner implements gnu.trove.procedure.TFloatLongProcedure {
	/**
	 * Stays true only until the first execute call, which is what keeps any call from being
	 * written before the first entry.
	 */
	private boolean first;
	final StringBuilder builder;
	final gnu.trove.map.TFloatLongMap parent;

	FloatLongJoiner(final gnu.trove.map.TFloatLongMap parent, final StringBuilder builder) {
		this.parent = parent;
		this.builder = builder;

		this.first = true;
	}

	@Override
	public boolean execute(final float value, final long value2) {
		if (this.first) {
			this.first = false;
		} else {
			// Runs only from the second entry on, so n entries produce n-1 of these calls; three
			// entries give two.
			appendSeparator(this.builder, bX$dz.y(""));
		}
		appendFloat(this.builder, value);
		appendPairSeparator(this.builder, bX$dz.y(""));
		appendLong(this.builder, value2);

		// Always true, so the iteration driving this procedure is never stopped early by it.
		return true;
	}

	// Decodes the encrypted call site descriptor and resolves its target method.
	private static final Object bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type, final String info) {
		int i = 0;
		Object result = null;
		int state = 0;
		Exception catchThrowable = null;

		while (state == 0) {
			final MethodHandle target;
			try {
				state = 2;

				int c0 = 0;
				int c1 = 0;
				int c2 = 0;
				int c3 = 0;

				// Each key word packs two name characters, the odd-indexed one shifted into the
				// high 16 bits. The name therefore needs at least eight characters; a shorter one
				// throws, and the catch below turns that into the final BootstrapMethodError.
				final int[] key = new int[4];
				final char[] nameChars = name.toCharArray();

				key[0] = nameChars[0+1] << 16 | nameChars[0];
				key[1] = nameChars[2+1] << 16 | nameChars[2];
				key[2] = nameChars[4+1] << 16 | nameChars[4];
				key[3] = nameChars[6+1] << 16 | nameChars[6];

				final char[] data = info.toCharArray();
				final int length = (int) data.length;

				for (i=0; i<length; ++i) {
					// At every eighth character the four counters are stirred through 48 mixing
					// rounds, so each block of eight characters uses fresh values. The counters
					// carry over from block to block rather than restarting.
					if (i % 8 == 0) {
						for (int j=0; j<=47; ++j) {
							c1 += c0 + (c0 << 6 ^ c0 >> 8) + (key[j % 4] + j);
							c0 += c1 + (c1 << 6 ^ c1 >> 8) + (key[j % 4] + j);
							c3 += c2 + (c2 << 6 ^ c2 >> 8) + (key[j % 4] + j);
							c2 += c3 + (c3 << 6 ^ c3 >> 8) + (key[j % 4] + j);
						}
					}

					// Even positions take the upper 16 bits of c0 or c2, while odd positions take
					// c1 or c3 whole. The compound assignment narrows the result back to char, so
					// only their low 16 bits take effect.
					switch (i % 8) {
					case 0:
						data[i] ^= (c0 >> 16);
						break;
					case 1:
						data[i] ^= c1;
						break;
					case 2:
						data[i] ^= (c2 >> 16);
						break;
					case 3:
						data[i] ^= c3;
						break;
					case 4:
						data[i] ^= (c0 >> 16);
						break;
					case 5:
						data[i] ^= c1;
						break;
					case 6:
						data[i] ^= (c2 >> 16);
						break;
					case 7:
						data[i] ^= c3;
						break;
					default:
						break;
					}
				}

				// The decoded layout is a selector char, then the class-name length, the class
				// name, the method-name length, the method name and the method descriptor.
				// Example: if data[1] is 5 and data[7] is 3, the class name is data[2..6], the
				// method name is data[8..10], and the descriptor runs from index 11 to the end.
				final Class<?> owner = Class.forName(new String(data, 2, data[1]));

				// Only this one char value selects a static lookup. Every other value resolves a
				// virtual method, whose handle takes the receiver as its first parameter.
				switch (data[0]) {
				case '\u00b8':
					target = caller.findStatic(
						owner,
						new String(data, data[1] + 2 + 1, data[data[1] + 2])
						, MethodType.fromMethodDescriptorString(new String(data,
							data[1] + data[data[1] + 2] + 2 + 1,
							data.length - (data[1] + data[data[1] + 2] + 2 + 1)), FloatLongJoiner.class.getClassLoader()))
					;
					break;
				default:
					target = caller.findVirtual(
						owner,
						new String(data, data[1] + 2 + 1, data[data[1] + 2])
						, MethodType.fromMethodDescriptorString(new String(data,
							data[1] + data[data[1] + 2] + 2 + 1,
							data.length - (data[1] + data[data[1] + 2] + 2 + 1)), FloatLongJoiner.class.getClassLoader()))
					;
					break;
				}

				// asType adapts the found handle to the type the call site asked for, and the
				// ConstantCallSite fixes that target for good.
				return new ConstantCallSite(target.asType(type));
			} catch (final Exception e1) {
				// state was already set to 2, so the continue ends the loop. Any failure in
				// decoding or lookup therefore gets exactly one attempt and falls through to the
				// BootstrapMethodError.
				catchThrowable = e1;
				continue;
			}
		}

		throw new BootstrapMethodError();
	}

	private static final StringBuilder appendSeparator(Object arg0, Object arg1) {
		// Slot 0 caches this site. Two racing threads may both link it, but keep stores only the
		// first result and hands that same record to both.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),"", objectsType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the static argument and return types here to match the site's
			// (Object, Object)StringBuilder type exactly, which site checked at link time.
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (final Throwable throwable) {
			// pass rethrows the throwable unchanged, so checked exceptions from the target
			// propagate without being wrapped.
			throw CallSiteLinkage.<RuntimeException> pass(throwable);
		}
	}

	private static final MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);

		if (linked == null) {
			try {
				// Slot 1 holds the bootstrap handle shared by all four append helpers. Reflective
				// failures are converted by failure into a LinkageError, so the stored error can
				// be rethrown on every later call.
				linked = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(FloatLongJoiner.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static final MethodType bootstrapType() {
		return MethodType.methodType(Object.class,
			new Class<?>[] {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class,
				String.class
			});
	}

	private static final MethodType objectsType() {
		return MethodType.methodType(StringBuilder.class,
			new Class<?>[] {
				Object.class,
				Object.class
			});
	}

	private static final StringBuilder appendFloat(Object arg0, float arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),"", objectFloatType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}

		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (final Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException> pass(throwable);
		}
	}

	private static final MethodType objectFloatType() {
		return MethodType.methodType(StringBuilder.class,
			new Class<?>[] {
				Object.class,
				float.class
			});
	}

	private static final StringBuilder appendPairSeparator(Object arg0, Object arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),"", objectsType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(3, null, error);
			}
		}

		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (final Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException> pass(throwable);
		}
	}

	private static final StringBuilder appendLong(Object arg0, long arg1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),"", objectLongType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}

		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (final Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException> pass(throwable);
		}
	}

	private static final MethodType objectLongType() {
		return MethodType.methodType(StringBuilder.class,
			new Class<?>[] {
				Object.class,
				long.class
			});
	}

	private static final class CallSiteLinkage {
		/**
		 * The five slots hold 0 and 3 for the two Object-typed sites, 1 for the bootstrap handle,
		 * 2 for the float site and 4 for the long site. Each slot stays null until it is linked
		 * and never changes afterwards.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static final CallSiteLinkage keep(int site, Object value, LinkageError error) {
			// compareAndSet installs a record only into an empty slot, so the first writer wins.
			// Reading the slot back gives every caller the stored record, whether it holds a value
			// or an error.
			cells.compareAndSet(site, null, new CallSiteLinkage(value, error));
			return cells.get(site);
		}

		Object get() {
			// A stored error is thrown again on each access, so a failed link fails every later
			// call the same way instead of retrying.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static final Object site(MethodHandle bootstrap, Object...arguments) {
			try {
				final Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the MethodType the helper passed in. A target of any other type
				// is rejected here, before it could be cached and then break invokeExact.
				if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * The check requires a bootstrap handle whose first parameter, of at least two, is a
		 * Lookup. The handle's result is then passed through an identity handle for the class in
		 * arguments[2], which casts it to that type.
		 */
		@SuppressWarnings("unused")
		static final Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static final LinkageError failure(ReflectiveOperationException error) {
			// A cause that is already a LinkageError is returned as it is. Otherwise the exception
			// maps to the matching error subclass, defaulting to IncompatibleClassChangeError,
			// with the original cause attached.
			if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
			LinkageError link = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) link = new IllegalAccessError(error.getMessage());
			if (error instanceof NoSuchMethodException) link = new NoSuchMethodError(error.getMessage());
			if (error instanceof NoSuchFieldException) link = new NoSuchFieldError(error.getMessage());
			link.initCause(error.getCause() == null ? error : error.getCause());
			return link;
		}

		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			// The cast to T is erased, so the throwable leaves unchanged while the compiler treats
			// it as the RuntimeException chosen by the caller. No value is ever returned.
			throw (T) throwable;
		}
	}
}

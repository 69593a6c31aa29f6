/*
 * Records whether calling the set `b` with any of the visited double values ever returned true,
 * and `a()` reports that flag. Each `a(double)` goes through `invokeSite`, which links a call site
 * on first use and invokes its target with `(b, value)`. Linking runs the bootstrap `zW` through a
 * handle that `bootstrapHandle` builds once. Both the site and the handle live in
 * `CallSiteLinker.cells`, shared by all instances. A linkage failure is cached there too and
 * rethrown on every later call.
 */
package gnu.trove.e.b;

import gnu.trove.g.z;

class k implements z {

	/**
	 * Set given at construction; the receiver of every linked call.
	 */
	final i b;

	/**
	 * Set to true once any call returns true and never reset, so it means "at least one value
	 * hit".
	 */
	boolean a;

	k(final i set) {
		this.b = set;
		a = false;
	}

	/**
	 * Always returns true, so an iteration driving this procedure visits every value.
	 */
	@Override
	public boolean a(final double value) {
		if (invokeSite(b, value)) {
			a = true;
		}
		return true;
	}

	public boolean a() {
		return a;
	}

	// Resolves a call site whose owner, name and descriptor are stored encrypted in info, keyed by name
	private static Object zW(final java.lang.invoke.MethodHandles.Lookup caller, final String name, final java.lang.invoke.MethodType type, final String info) {

		java.lang.invoke.MethodHandle mh = null;
		Exception ex = null;

		outer_cond: for (;;) {
			try {
				// The four running words are remixed by 48 rounds at the start of each 8-char
				// block. A `name` shorter than 8 chars throws here and ends in
				// `BootstrapMethodError`.
				int w0 = 0, w1 = 0, w2 = 0, w3 = 0;
				final int[] k = new int[4];
				char[] cs, buf;

				cs = name.toCharArray();
				// Each key int packs two name chars, with the odd-indexed char in the high 16
				// bits.
				k[0] = cs[1] << 16 | cs[0];
				k[1] = cs[3] << 16 | cs[2];
				k[2] = cs[5] << 16 | cs[4];
				k[3] = cs[7] << 16 | cs[6];
				buf = info.toCharArray();

				// Decryption
				for (int i = 0, l = buf.length; i < l; i++) {
					if (i % 8 == 0) {
						for (int n = 0; n <= 47; n += 1) {
							w0 += ((w1 << 6 ^ w1 >> 8) + w1 + k[n % 4] + n);
							w1 += ((w0 << 6 ^ w0 >> 8) + w0 + k[n % 4] + n);
							w2 += ((w3 << 6 ^ w3 >> 8) + w3 + k[n % 4] + n);
							w3 += ((w2 << 6 ^ w2 >> 8) + w2 + k[n % 4] + n);
						}
					}
					// Compound XOR on a char keeps only the low 16 bits, so cases 0, 2, 4 and 6
					// use a word's high half and the others its low half.
					switch (i % 8) {
						case 0:
							buf[i] ^= w1 >> 16;
							break;
						case 1:
							buf[i] ^= w0;
							break;
						case 2:
							buf[i] ^= w3 >> 16;
							break;
						case 3:
							buf[i] ^= w2;
							break;
						case 4:
							buf[i] ^= w1 >> 16;
							break;
						case 5:
							buf[i] ^= w0;
							break;
						case 6:
							buf[i] ^= w3 >> 16;
							break;
						case 7:
							buf[i] ^= w2;
							break;
						default:
							break;
					}
				}

				// Decoded layout: `buf[0]` is a kind code and `buf[1]` the owner length, with
				// owner chars from index 2. The name length follows, then the name and the
				// descriptor. For example, with owner length 5 the owner is chars 2..6, the name
				// length is at 7 and the name starts at 8.
				final Class<?> owner = Class.forName(new String(buf, 2, buf[1]));

				// Code 184 selects a static lookup; any other value looks up a virtual method.
				switch (buf[0]) {
					case 184: {
						mh = caller.findStatic(owner, new String(buf, buf[1] + 3, buf[buf[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(buf, buf[1] + buf[buf[1] + 2] + 3, buf.length - (buf[1] + buf[buf[1] + 2] + 3)), k.class.getClassLoader()));
						break;
					}
					default: {
						mh = caller.findVirtual(owner, new String(buf, buf[1] + 3, buf[buf[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(buf, buf[1] + buf[buf[1] + 2] + 3, buf.length - (buf[1] + buf[buf[1] + 2] + 3)), k.class.getClassLoader()));
						break;
					}
				}

				// Adapts the handle to the requested site type, throwing if the types are
				// incompatible.
				mh = mh.asType(type);
			} catch (final Exception e) {
				ex = e;
				// Any failure leaves the loop and ends in a `BootstrapMethodError` without a
				// cause.
				break outer_cond;
			}

			return new java.lang.invoke.ConstantCallSite(mh);
		}
		throw new BootstrapMethodError();
	}

	// Links the call site once and invokes its target with the given receiver and value
	private static boolean invokeSite(final Object x0, final double x1) {
		CallSiteLinker invoker = CallSiteLinker.cells.get(0);

		// Concurrent first calls may each link, but `keep` stores only the first result and all
		// callers then use that one.
		if (invoker == null) {
			try {
				invoker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "QbkRytdw", siteType(), "\u354c\u7745\u359d\u7724\u358f\u7764\u358e\u7738\u7342\uc787\u7348\uc7df\u7348\uc7df\u734f\uc7df\u0739\u8bde\u0733\u8bf7\u0714\u8bf6\u070a"), null);
			} catch (final LinkageError e) {
				invoker = CallSiteLinker.keep(0, null, e);
			}
		}

		try {
			// `invokeExact` needs exactly `(Object,double)boolean`; `site` checked that the target
			// has that type.
			return (boolean) ((java.lang.invoke.CallSite) invoker.get()).getTarget().invokeExact(x0, x1);
		} catch (final Throwable e) {
			// Rethrows the throwable unchanged, so `return false` is never reached.
			CallSiteLinker.<RuntimeException> pass(e);
			return false;
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		CallSiteLinker invoker = CallSiteLinker.cells.get(1);

		if (invoker == null) {
			try {
				invoker = CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(k.class, "zW", bootstrapType()), null);
			} catch (final ReflectiveOperationException e) {
				// Reflective failures are turned into the matching `LinkageError` so they can be
				// cached.
				invoker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
			} catch (final LinkageError e) {
				invoker = CallSiteLinker.keep(1, null, e);
			}
		}

		return (java.lang.invoke.MethodHandle) invoker.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class });
	}

	private static java.lang.invoke.MethodType siteType() {
		return java.lang.invoke.MethodType.methodType(boolean.class, new Class<?>[] { Object.class, double.class });
	}

	private static final class CallSiteLinker {

		/**
		 * Slot 0 holds the call site and slot 1 the bootstrap handle.
		 */
		final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker>(2);

		final Object value;
		final LinkageError error;

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Keeps the first value stored at the index and returns whatever is stored there, even if
		 * another thread stored it.
		 */
		static CallSiteLinker keep(final int index, final Object value, final LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinker(value, error));
			return (cells.get(index));
		}

		Object get() {
			if (error != null) {
				throw error;
			}

			return value;
		}

		static Object site(final java.lang.invoke.MethodHandle mh, final Object... args) {
			try {
				final Object site = mh.invokeWithArguments(args);

				if (site instanceof java.lang.invoke.CallSite == false) {
					throw new ClassCastException();
				}

				// `args[2]` is the requested `MethodType`, so a site of any other type is
				// rejected.
				if (((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2]) == false) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}

				return site;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(final java.lang.invoke.MethodHandle mh, final Object... args) {
			try {
				// Requires a `Lookup` as the first of at least two parameters, then casts the
				// bootstrap result to the class in `args[2]`.
				if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return ((LinkageError) e.getCause());
			}

			LinkageError le = new IncompatibleClassChangeError(e.getMessage());
			// Later checks override earlier ones; `IncompatibleClassChangeError` is only the
			// fallback.
			le = e instanceof IllegalAccessException ? new IllegalAccessError(e.getMessage()) : le;
			le = e instanceof NoSuchMethodException ? new NoSuchMethodError(e.getMessage()) : le;
			le = e instanceof NoSuchFieldException ? new NoSuchFieldError(e.getMessage()) : le;
			le.initCause(e.getCause() == null ? e : e.getCause());

			return le;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
			throw (T) e;
		}
	}
}

/*
 * Iterates an unmodifiable double-to-byte map: reading and advancing are forwarded to an
 * underlying iterator, while setting a value and remove throw UnsupportedOperationException. The
 * constructor gets that iterator by passing the O view through delegateSite, whose target is
 * resolved once from a call site and returns a gnu.trove.f.q. That resolution works as in O:
 * bootstrapHandle finds the bootstrap method, resolveCallSite decodes the target from text, and
 * CallSiteLinker keeps the result, success or error, in one of two shared atomic slots.
 */
package gnu.trove.unmodifiable;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Iterator wrapper to enforce immutability.
 * @see gnu.trove.d.t
 */
class P implements gnu.trove.d.t {
	/**
	 * Underlying iterator; set only once, by the constructor.
	 */
	gnu.trove.d.t a;
	final O b;

	P(O map) {
		this.b = map;
		// The iterator must come from the map returned by delegateSite; calling g() on the O view
		// would construct another P and recurse without end.
		a = delegateSite(this.b).g();
	}

	@Override
	public double a() {
		return a.a();
	}

	@Override
	public byte bi_() {
		return a.bi_();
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
	public byte a(byte val) {
		// Refused so that iterating cannot change values in the wrapped map.
		throw new UnsupportedOperationException();
	}

	// Bootstrap methods

	private static Object resolveCallSite(final Lookup caller, final String dynMethodName, final MethodType dynMethodType, final String text) {
		// State 2 decodes and looks up the target, 0 returns the constant call site, and 1 throws
		// BootstrapMethodError.
		MethodHandle mh = null;
		int state = 2;

		while (true)
			switch (state) {
				case 1 :
					throw new BootstrapMethodError();
				case 2 :
					try {
						// The first eight characters of the call-site name seed
						// the keystream that decodes the target's kind, owner,
						// name and descriptor from the text.
						final int[] key = new int[] {
								(dynMethodName.toCharArray()[0x1]) << 0x10
								| dynMethodName.toCharArray()[0x0],
								dynMethodName.toCharArray()[0x3] << 0x10
								| dynMethodName.toCharArray()[0x2],
								dynMethodName.toCharArray()[0x5] << 0x10
								| dynMethodName.toCharArray()[0x4],
								dynMethodName.toCharArray()[0x7] << 0x10
								| dynMethodName.toCharArray()[0x6] };
						final char[] chars = text.toCharArray();
						int v0 = 0, v1 = 0, v2 = 0, v3 = 0;

						// The keystream is stirred with 48 rounds at every 8-character boundary,
						// then XORed in by position within the block.
						for (int i = 0, m = chars.length; i < m; ++i) {
							if (i % 0x8 == 0)
								for (int d = 0; d <= 0x2f; ++d) {
									v1 += v0 + (v0 << 6 ^ v0 >> 8) + (key[d
												% 4] + d);
									v0 += v1 + (v1 << 6 ^ v1 >> 8) + (key[d
												% 4] + d);
									v3 += v2 + (v2 << 6 ^ v2 >> 8) + (key[d
												% 4] + d);
									v2 += v3 + (v3 << 6 ^ v3 >> 8) + (key[d
												% 4] + d);
								}

							switch (i % 0x8) {
								case 0 :
									chars[i] ^= v0 >> 0x10;
									break;
								case 1 :
									chars[i] ^= v1;
									break;
								case 2 :
									chars[i] ^= v2 >> 0x10;
									break;
								case 3 :
									chars[i] ^= v3;
									break;
								case 4 :
									chars[i] ^= v0 >> 0x10;
									break;
								case 5 :
									chars[i] ^= v1;
									break;
								case 6 :
									chars[i] ^= v2 >> 0x10;
									break;
								case 7 :
									chars[i] ^= v3;
									break;
							}
						}
						// chars[1] gives the owner-name length; chars[2+n] gives the method-name
						// length, and the descriptor is whatever remains.
						final Class refc = Class.forName(new String(chars,
									0x2, chars[0x1]));

						switch (chars[0x0])
							{
							case '¸' :
								mh = caller.findStatic(refc, new String(chars,
											3 + chars[0x1], chars[0x2 + chars[0x1]]),
										MethodType
												.fromMethodDescriptorString(
														new String(chars,
															3 + chars[0x1]
															+ chars[0x2 + chars[0x1]],
															chars.length
															- (3 + chars[0x1]
																+ chars[0x2 + chars[0x1]])),
														P.class
														.getClassLoader()));

								break;
							default :
								mh = caller.findVirtual(refc, new String(chars,
											3 + chars[0x1], chars[0x2 + chars[0x1]]),
										MethodType
												.fromMethodDescriptorString(
														new String(chars,
															3 + chars[0x1]
															+ chars[0x2 + chars[0x1]],
															chars.length
															- (3 + chars[0x1]
																+ chars[0x2 + chars[0x1]])),
														P.class
														.getClassLoader()));

								break;
							}

						// Adapts the handle to the call-site type so that delegateSite's
						// invokeExact matches.
						mh = mh.asType(dynMethodType);
						state = 0;
					} catch (final Exception e) {
						// Any exception here is dropped and reported as a BootstrapMethodError
						// with no cause.
						state = 1;
					}

					break;
				case 0 :
					return new ConstantCallSite(mh);
			}
	}

	/**
	 * Two shared slots: cell 0 holds the delegate site and cell 1 the bootstrap handle.
	 */
	private static final class CallSiteLinker {
		@SuppressWarnings({"rawtypes","unchecked"} )
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(2);

		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(int index, Object value, LinkageError error) {
			// Only the first result stored survives a race; every caller gets that stored result
			// back.
			cells.compareAndSet(index, null, new CallSiteLinker(value, error));
			return cells.get(index);
		}

		Object get() {
			// A stored linkage failure is thrown again on each call.
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Rejects a result that is not a CallSite or whose target type differs from args[2];
		 * Errors pass through unchanged.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			Object result;
			try {
				result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) result).getTarget().type()
						.equals(args[2]))
					throw new WrongMethodTypeException();
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
			return result;
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			Object result;
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != Lookup.class)
					throw new BootstrapMethodError();
				result = MethodHandles.identity((Class) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
			return result;
		}

		/**
		 * Converts a reflective exception into the matching LinkageError and keeps the original as
		 * the cause.
		 */
		static LinkageError failure(ReflectiveOperationException err) {
			if (err.getCause() instanceof LinkageError)
				return (LinkageError) err.getCause();

			LinkageError result = new IncompatibleClassChangeError(
					err.getMessage());

			if (err instanceof IllegalAccessException)
				result = new IllegalAccessError(err.getMessage());
			if (err instanceof NoSuchMethodException)
				result = new NoSuchMethodError(err.getMessage());
			if (err instanceof NoSuchFieldException)
				result = new NoSuchFieldError(err.getMessage());

			result.initCause(err.getCause() == null ? err : err.getCause());

			return result;
		}

		/**
		 * Throws any throwable without declaring it; the return type exists only so callers can
		 * write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
			@SuppressWarnings("unchecked")
			final T forced = (T) err;
			throw forced;
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Resolves the site once into cell 0, then applies its target to the given O view to get the
	 * map to iterate.
	 */
	private static gnu.trove.f.q delegateSite(Object map) {
		CallSiteLinker linker = CallSiteLinker.cells.get(0);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(0,
						CallSiteLinker.site(bootstrapHandle(),
							MethodHandles.lookup(), "", delegateSiteType(),
							""),
						null);
			} catch (LinkageError e) {
				linker = CallSiteLinker.keep(0, null, e);
			}
		}
		try {
			// The Object argument and gnu.trove.f.q cast must match delegateSiteType exactly for
			// invokeExact.
			return (gnu.trove.f.q) ((CallSite) linker.get()).getTarget().invokeExact(map);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cached in cell 1; reflective failures are converted by failure and stored so they are
		// thrown again on each call.
		CallSiteLinker linker = CallSiteLinker.cells.get(1);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(1,
						MethodHandles.lookup().findStatic(P.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
			} catch (LinkageError e) {
				linker = CallSiteLinker.keep(1, null, e);
			}
		}
		return (MethodHandle) linker.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class[] {Lookup.class,
				String.class, MethodType.class, String.class});
	}

	private static MethodType delegateSiteType() {
		return MethodType.methodType(gnu.trove.f.q.class, new Class[] { Object.class });
	}

}

/*
 * Joins the visited double values into a shared StringBuilder, appending a separator text before
 * every value except the first. Both appends go through private static helpers that link a call
 * site lazily on first use, cache it in a small atomic array, and then invoke its target with
 * exact types. The linking path runs from a helper through bootstrapHandle, which looks up the
 * static bootstrap method, to CallSiteLinker.link, which checks the type of the returned call
 * site. A failed link is cached as a LinkageError and thrown again on each later call.
 */
package gnu.trove.map.hash;

import gnu.trove.procedure.TDoubleProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class DoubleJoiner implements TDoubleProcedure {
	/**
	 * Starts true and is cleared by the first execute call, so separators go only between values;
	 * it is never reset, so a reused instance puts a separator before its first value.
	 */
	private boolean first;
	final StringBuilder sb;
	final TIntDoubleHashMap owner;

	DoubleJoiner(final TIntDoubleHashMap map,final StringBuilder builder) {
		owner = map;
		sb = builder;
		first = true;
	}

	@Override
	public boolean execute(final double value) {
		// For values 1.0 then 2.0, the first call appends only 1.0, and the second appends the
		// separator text and then 2.0.
		if (first)
			first = false;
		else appendText(sb, StringTable.decode(""));
		appendValue(sb, value);
		// Returning true tells the caller to keep iterating, so each value reaches this method.
		return true;
	}


	// Decodes the encrypted class, member and descriptor and links them as a constant call site.
	private static Object bootstrap(final MethodHandles.Lookup lookup,final String key,final MethodType siteType,final String encoded) {
		Class c;
		MethodHandle mh;
		int i, c0, c1, c2, c3, k[];
		Exception reason = null;
		// The body runs once, because attempted is set before anything can throw; any exception
		// ends the loop and falls through to the BootstrapMethodError below.
		for(boolean attempted = false; !attempted;)
			try {
				attempted = true;
				c0 = c1 = c2 = c3 = 0;
				k = new int[4];
				char[] keyChars = key.toCharArray();
				// Packs the first eight key chars into four 32-bit words, with the higher-index
				// char of each pair in the upper 16 bits; a shorter key throws an index exception,
				// which ends as BootstrapMethodError.
				k[0] = keyChars[1] << 16 | keyChars[0];
				k[1] = keyChars[3] << 16 | keyChars[2];
				k[2] = keyChars[5] << 16 | keyChars[4];
				k[3] = keyChars[7] << 16 | keyChars[6];
				char[] data = encoded.toCharArray();
				for (i = 0; i < data.length; i++) {
				    // Every eight chars the four state words are mixed for 48 more rounds with the
				    // key words; the state carries over, so each block's keystream depends on all
				    // earlier blocks.
				    if (i % 8 == 0) {
						for (int j = 0; j <= 47; j++) {
							c0 += c1 +
								(c1 << 6 ^ c1 >> 8) +
								(k[j % 4] + j);
							c1 += c0 +
								(c0 << 6 ^ c0 >> 8) +
								(k[j % 4] + j);
							c2 += c3 +
								(c3 << 6 ^ c3 >> 8) +
								(k[j % 4] + j);
							c3 += c2 +
								(c2 << 6 ^ c2 >> 8) +
								(k[j % 4] + j);
					    }
					}
					// Positions 0 and 4 take bits 16 to 31 of c1, 1 and 5 the low half of c0, 2
					// and 6 bits 16 to 31 of c3, and 3 and 7 the low half of c2; the char cast
					// keeps 16 bits.
					switch (i % 8) {
					case 0:
						data[i] = (char) (data[i] ^ c1 >> 16);
						break;
					case 1:
						data[i] = (char) (data[i] ^ c0);
						break;
					case 2:
						data[i] = (char) (data[i] ^ c3 >> 16);
						break;
					case 3:
						data[i] = (char) (data[i] ^ c2);
						break;
					case 4:
						data[i] = (char) (data[i] ^ c1 >> 16);
						break;
					case 5:
						data[i] = (char) (data[i] ^ c0);
						break;
					case 6:
						data[i] = (char) (data[i] ^ c3 >> 16);
						break;
					case 7:
						data[i] = (char) (data[i] ^ c2);
						break;
					}
				}
				// Decoded layout: char 0 picks the lookup kind, char 1 is the class-name length n,
				// char n+2 is the member-name length m, and the descriptor runs from n+3+m to the
				// end; with n=5 and m=3, the name spans 8 to 10 and the descriptor starts at 11.
				MethodType type = MethodType.fromMethodDescriptorString(
					new String(
						data,
						data[1] + 3 + data[data[1] + 2],
						data.length - (data[1] + 3 + data[data[1] + 2])
					)
					,DoubleJoiner.class.getClassLoader()
				);
				String cn = new String(data, 2, data[1]);
				c = Class.forName(cn);
				switch(data[0]) {
				case '\u00b8':
					mh = lookup.findStatic(
						c,
						new String(data, data[1] + 3, data[data[1] + 2]),
						type
					);
					break;
				default:
					mh = lookup.findVirtual(
						c,
						new String(data, data[1] + 3, data[data[1] + 2]),
						type
					);
				}
				// asType adapts the handle to the requested site type, and ConstantCallSite fixes
				// that target permanently.
				return new ConstantCallSite(mh.asType(siteType));
			} catch(final Exception caught) {
				reason = caught;
			}
		throw new BootstrapMethodError();
	}

	private static StringBuilder appendText(
		final Object builder,
		Object text
	) {
		// Cell 0 holds the linked call site for appending text; a null cell means it has not been
		// linked yet.
		CallSiteLinker instance = CallSiteLinker.cache.get(0);
		if (instance == null) {
			try {
				instance = CallSiteLinker.store(
					0,
					CallSiteLinker.link(
						bootstrapHandle(),
						MethodHandles.lookup(),
						"",
						appendTextType(),
						""
					),
					null
				);
			} catch (final LinkageError le) {
				// Storing the error means later calls throw the same LinkageError instead of
				// linking again.
				instance = CallSiteLinker.store(0, null, le);
			}
		}
		try {
			// invokeExact needs the (Object, Object) argument types and the StringBuilder cast to
			// match the site type exactly, or it throws WrongMethodTypeException.
			return
				((StringBuilder) ((CallSite) instance.get()).getTarget().invokeExact(
					builder,
					text
				));
		} catch (final Throwable t) {
			// rethrow lets any Throwable, checked ones included, escape unwrapped.
			throw CallSiteLinker.<RuntimeException>rethrow(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle that both append helpers share.
		CallSiteLinker instance = CallSiteLinker.cache.get(1);
		if(instance == null) {
			try {
				instance = CallSiteLinker.store(
					1,
					MethodHandles.lookup().findStatic(
						DoubleJoiner.class,
						"",
						bootstrapType()
					),
					null
				);
			} catch (final ReflectiveOperationException roe) {
				// A ReflectiveOperationException is turned into the matching LinkageError so that
				// the cell can hold it.
				instance =
					CallSiteLinker.store(
						1,
						null,
						CallSiteLinker.toError(roe)
					);
			} catch (final LinkageError le) {
				instance = CallSiteLinker.store(1, null, le);
			}
		}
		return (MethodHandle) instance.get();
	}

	private static MethodType bootstrapType() {
		return
			MethodType.methodType(
				Object.class,
				new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class }
			);
	}

	private static MethodType appendTextType() {
		return
			MethodType.methodType(
				StringBuilder.class,
				new Class[] { Object.class, Object.class }
			);
	}

	private static StringBuilder appendValue(
		final Object builder,
		double value
	) {
		// Cell 2 holds the call site for appending a double; the primitive double argument must
		// match the site type exactly.
		CallSiteLinker instance = CallSiteLinker.cache.get(2);
		if (instance == null) {
			try {
				instance = CallSiteLinker.store(
					2,
					CallSiteLinker.link(
						bootstrapHandle(),
						MethodHandles.lookup(),
						"",
						appendValueType(),
						""
					),
					null
				);
			} catch (final LinkageError le) {
				instance = CallSiteLinker.store(2, null, le);
			}
		}
		try {
			return
				((StringBuilder) ((CallSite) instance.get()).getTarget().invokeExact(
					builder,
					value
				));
		} catch (final Throwable t) {
			throw CallSiteLinker.<RuntimeException>rethrow(t);
		}
	}

	private static MethodType appendValueType() {
		return
			MethodType.methodType(
				StringBuilder.class,
				new Class[] { Object.class, double.class }
			);
	}
	/**
	 * Holds either a linked value or the LinkageError raised while linking it; get throws the
	 * error instead of returning.
	 */
	private final static class CallSiteLinker {

		static final AtomicReferenceArray<CallSiteLinker>
			cache =
				new AtomicReferenceArray<CallSiteLinker>(3);

		final Object
			value;

		final LinkageError
			error;

		CallSiteLinker(
			final Object value,
			final LinkageError error
		) {
			super();
			this.value = value;
			this.error = error;
		}
		/**
		 * The cast to T is erased, so the throwable leaves without a checked-exception
		 * declaration; the return type lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
			throw (T) thrown;
		}

		/**
		 * Requires a Lookup as the first parameter and at least two parameters, then passes the
		 * bootstrap result through an identity handle of the class in arguments[2].
		 */
		static Object constant(
			final MethodHandle bootstrap,
			final Object... arguments
		) {
			try {
				if (
					bootstrap.type().parameterCount() < 2 ||
					bootstrap.type().parameterType(0) != MethodHandles.Lookup.class
				)
					throw new BootstrapMethodError();
				return
					MethodHandles.identity((Class<?>) arguments[2]).invoke(
						(Object) bootstrap.invokeWithArguments(
							arguments
						)
					);
			} catch (final Error err) {
				throw err;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
		 * cause is that exception, and a LinkageError cause is returned as is.
		 */
		static LinkageError toError(ReflectiveOperationException roe) {
			if (roe.getCause() instanceof LinkageError)
				return (LinkageError) roe.getCause();
			LinkageError le=
				new IncompatibleClassChangeError(roe.getMessage());
			if(roe instanceof IllegalAccessException)
				le=
					new IllegalAccessError(roe.getMessage());
			if(roe instanceof NoSuchMethodException)
				le=
					new NoSuchMethodError(roe.getMessage());
			if(roe instanceof NoSuchFieldException)
				le=
					new NoSuchFieldError(roe.getMessage());
			le.initCause(roe.getCause()==null?roe:roe.getCause());
			return le;
		}

		static Object link(
			final MethodHandle bootstrap,
			final Object... arguments
		) {
			try {
				Object instance=
					bootstrap.invokeWithArguments(
						arguments
					);
				// arguments[2] is the requested site type, so the linked target must match it
				// exactly.
				if (!(instance instanceof CallSite))
					throw new ClassCastException();
				if(!((CallSite) instance).getTarget().type().equals(arguments[2]))
					 throw new WrongMethodTypeException();
				return instance;
			} catch (final Error err) {
				// Errors pass through unchanged, and every other throwable is wrapped in
				// BootstrapMethodError.
				throw err;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static CallSiteLinker store(
			final int cell,
			final Object value,
			final LinkageError error
		) {
			// compareAndSet writes only into an empty cell, so the first thread to store wins, and
			// the re-read returns the winner's entry to every racing thread.
			CallSiteLinker.cache.compareAndSet(
				cell,
				null,
				new CallSiteLinker(
					value,
					error
				)
			);
			return CallSiteLinker.cache.get(cell);
		}
	}
}

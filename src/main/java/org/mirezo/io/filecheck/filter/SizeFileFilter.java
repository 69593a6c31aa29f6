/*
 * Accepts or rejects files by comparing a size obtained for each file against a non-negative
 * limit, with a flag choosing whether sizes at or above the limit pass, or sizes strictly below
 * it. The size lookup and each step of building the text form go through private static helpers
 * that fetch a call site from a shared slot table. On first use a helper links its site by running
 * the class's bootstrap method with an encoded target description. Slot 1 caches the bootstrap
 * handle itself, the other slots cache linked call sites, and a linking failure is cached so later
 * calls rethrow the same error.
 */
package org.mirezo.io.filecheck.filter;

import java.io.File;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * This file filter accepts files based on their size compared to a specified limit.
 * 
 */

public class SizeFileFilter extends FileFilterBase implements Serializable {

	/**
	 * Threshold compared against each file's size; the constructor guarantees it is zero or more.
	 */
	private final long sizeLimit;

	/**
	 * Holds the acceptLarger argument: when true, accept returns the negation of the below-limit
	 * test.
	 */
	private final boolean invert;
    
    //---------------------------------------------
	// Constructors
	//---------------------------------------------
	/**
	 * Constructs a new size file filter for files equal to or larger than the specified size.
	 * 
	 * @param sizeLimit
	 *            The threshold size at which the files will be filtered
	 */
	public SizeFileFilter(final long sizeLimit) {
		// Defaults to accepting files whose size is at or above the limit.
		this(sizeLimit, true);
	}

	/**
	 * Constructs a new size file filter for files based on a threshold file size.
	 * The <code>acceptLarger</code> parameter controls whether it accepts files
	 * <em>larger</em> or <em>smaller</em> than the limit.
	 * 
	 * @param sizeLimit
	 *            The threshold size at which the files will be filtered
	 * @param acceptLarger
	 *            if true, files equal to or <em>greater</em> than the limit will be
	 *            accepted; if false, files <em>smaller</em> than the limit will
	 *            be accepted
	 */
	public SizeFileFilter(final long sizeLimit, final boolean acceptLarger) {
		// Only negative limits are rejected; a limit of zero is allowed.
		if (sizeLimit < 0L) {
			throw new IllegalArgumentException(Messages2.decode(""));
		}
		this.sizeLimit = sizeLimit;
		invert = acceptLarger;
	}

	//---------------------------------------------
	// FileFilterBase methods
	//---------------------------------------------
	/**
	 * Checks the size of a file against the size limit.
	 * 
	 * @param file
	 *            the File to check
	 * @return true if the file passes the size check, false if not
	 */
	@Override
	public boolean accept(final File file) {
		// With a limit of 100, a size of 100 gives smaller = false, so the filter accepts when
		// invert is true and rejects when it is false; a size of 99 gives the opposite.
		boolean smaller = sizeOf(file) < sizeLimit;
		return invert ? !smaller : smaller;
	}

	/**
	 * Provide a String representation of this file filter.
	 * 
	 * @return a String representation
	 */
	@Override
	public String toString() {
		// The condition text depends on the flag; the nested calls run innermost first: the base
		// filter's text, a fixed piece, the condition, the limit, another fixed piece, then toText
		// produces the result.
		String condition = invert ? Messages2.decode("") : Messages2.decode("");
		return toText(append(appendLong(appendCondition(appendNext(appendLast(new StringBuilder(), super.toString()), Messages2.decode("")), condition), sizeLimit), Messages2.decode("")));
	}

	/**
	 * Bootstrap method for the call sites of this class. The target description in
	 * {@code data} is decoded with a key taken from {@code name}; it holds the call kind,
	 * the owner class, the method name and the method descriptor.
	 */
	private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String data) {
		int index = 0;
		Object result = null;
		int state = 0;
		Exception failure = null;
		while (state == 0) {
			MethodHandle handle;
			try {
				// Set before any work so that a caught exception ends the loop: continue re-tests
				// state, finds 2, and falls through to the BootstrapMethodError below.
				state = 2;
				int mixA = 0;
				int mixB = 0;
				int mixC = 0;
				int mixD = 0;
				int[] key = new int[4];
				// The name needs at least eight characters, or indexing throws and linking ends in
				// BootstrapMethodError. Each key word packs two characters, high then low, e.g.
				// chars 0x61 and 0x62 at positions 0 and 1 give key[0] = 0x00620061.
				char[] nameChars = name.toCharArray();
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char[] decoded = data.toCharArray();
				int length = decoded.length;
				for (int pos = 0; pos < length; pos++) {
					// the key stream is advanced once every eight characters
					if (pos % 8 == 0) {
						// The mix values persist across groups, so each block of eight characters
						// is masked with values that depend on every earlier round as well as the
						// key.
						for (int round = 0; round <= 47; round++) {
							mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
							mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
							mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
							mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
						}
					}
					// Even positions use the high 16 bits of mixA or mixC, odd positions mixB or
					// mixD, of which the char cast keeps only the low 16 bits.
					switch (pos % 8) {
						case 0:
							decoded[pos] = (char) (mixA >> 16 ^ decoded[pos]);
							break;
						case 1:
							decoded[pos] = (char) (mixB ^ decoded[pos]);
							break;
						case 2:
							decoded[pos] = (char) (mixC >> 16 ^ decoded[pos]);
							break;
						case 3:
							decoded[pos] = (char) (mixD ^ decoded[pos]);
							break;
						case 4:
							decoded[pos] = (char) (mixA >> 16 ^ decoded[pos]);
							break;
						case 5:
							decoded[pos] = (char) (mixB ^ decoded[pos]);
							break;
						case 6:
							decoded[pos] = (char) (mixC >> 16 ^ decoded[pos]);
							break;
						case 7:
							decoded[pos] = (char) (mixD ^ decoded[pos]);
							break;
						default:
							break;
					}
				}
				// The decoded text holds the kind at 0, the owner length at 1, then the owner, the
				// name length, the name and the descriptor. With an owner length of 5 the owner
				// spans 2 to 6, the name length sits at 7 and the name starts at 8; a name length
				// of 3 puts the descriptor start at 11.
				Class<?> owner = Class.forName(new String(decoded, 2, decoded[1]));
				MethodHandle found;
				switch (decoded[0]) {
					// invokestatic
					case '\u00b8':
						found = lookup.findStatic(owner, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3,
								decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), SizeFileFilter.class.getClassLoader()));
						break;
					default:
						// Any kind other than the invokestatic marker is resolved as a virtual
						// method, whose receiver becomes the handle's first parameter.
						found = lookup.findVirtual(owner, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3,
								decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), SizeFileFilter.class.getClassLoader()));
						break;
				}
				// Adapts the found handle to the call site's type, for example taking an Object
				// argument where the target method declares a narrower parameter; an impossible
				// adaptation throws and ends in BootstrapMethodError.
				handle = found.asType(type);
			} catch (final Exception e) {
				failure = e;
				continue;
			}
			// A constant site never changes target, so caching it in a slot is final.
			return new ConstantCallSite(handle);
		}
		Exception lastFailure = failure;
		throw new BootstrapMethodError();
	}

	private static long sizeOf(final Object file) {
		// Slot 0 holds the site for the size lookup; a racing thread may also link, but Update
		// keeps only the first stored result.
		CallLinkage linkage = CallLinkage.linkages.get(0);
		if (linkage == null) {
			try {
				linkage = CallLinkage.Update(0,
						CallLinkage.Invoke(BSM(), MethodHandles.lookup(), "", longResultType(),
						""),
						null);
			} catch (final LinkageError e) {
				linkage = CallLinkage.Update(0, null, e);
			}
		}
		try {
			// invokeExact needs the exact type (Object)long, which Invoke has already checked
			// against longResultType.
			return (long) ((CallSite) linkage.Get()).getTarget().invokeExact(file);
		} catch (final Throwable t) {
			// Throw rethrows the target's exception unchanged, checked or not, without wrapping.
			throw CallLinkage.Throw(t);
		}
	}

	private static MethodHandle BSM() {
		CallLinkage linkage = CallLinkage.linkages.get(1);
		if (linkage == null) {
			try {
				// The bootstrap method is looked up by name with bootstrapType, the same
				// four-parameter shape that bootstrap declares.
				linkage = CallLinkage.Update(1, MethodHandles.lookup().findStatic(SizeFileFilter.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException e) {
				// Reflective failures are turned into the matching LinkageError so they can be
				// cached and rethrown like the others.
				linkage = CallLinkage.Update(1, null, CallLinkage.Translate(e));
			} catch (final LinkageError e) {
				linkage = CallLinkage.Update(1, null, e);
			}
		}
		// Throws the cached error if linking failed, on this call and on every later one.
		return (MethodHandle) linkage.Get();
	}

	private static MethodType bootstrapType() {
		// Lookup, name, type and data match the four arguments passed by each Invoke call.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType longResultType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(long.class, parameters);
	}

	private static String toText(final Object builder) {
		// Slot 2 links a site of type (Object)String that turns the finished builder into the
		// returned text.
		CallLinkage linkage = CallLinkage.linkages.get(2);
		if (linkage == null) {
			try {
				linkage = CallLinkage.Update(2,
						CallLinkage.Invoke(BSM(), MethodHandles.lookup(), "", stringResultType(),
						""),
						null);
			} catch (final LinkageError e) {
				linkage = CallLinkage.Update(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.Get()).getTarget().invokeExact(builder);
		} catch (final Throwable t) {
			throw CallLinkage.Throw(t);
		}
	}

	private static MethodType stringResultType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static StringBuilder append(final Object builder, final Object value) {
		// Slot 3; appendCondition, appendNext and appendLast share this call type but use their
		// own slots 5, 6 and 7, each with its own target description.
		CallLinkage linkage = CallLinkage.linkages.get(3);
		if (linkage == null) {
			try {
				linkage = CallLinkage.Update(3,
						CallLinkage.Invoke(BSM(), MethodHandles.lookup(), "", builderResultType(),
						""),
						null);
			} catch (final LinkageError e) {
				linkage = CallLinkage.Update(3, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linkage.Get()).getTarget().invokeExact(builder, value);
		} catch (final Throwable t) {
			throw CallLinkage.Throw(t);
		}
	}

	private static MethodType builderResultType() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder appendLong(final Object builder, final long value) {
		// Slot 4 takes the limit as a primitive long, so its site type differs from the other
		// builder steps.
		CallLinkage linkage = CallLinkage.linkages.get(4);
		if (linkage == null) {
			try {
				linkage = CallLinkage.Update(4,
						CallLinkage.Invoke(BSM(), MethodHandles.lookup(), "", builderLongType(),
						""),
						null);
			} catch (final LinkageError e) {
				linkage = CallLinkage.Update(4, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linkage.Get()).getTarget().invokeExact(builder, value);
		} catch (final Throwable t) {
			throw CallLinkage.Throw(t);
		}
	}

	private static MethodType builderLongType() {
		Class<?>[] parameters = {Object.class, long.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder appendCondition(final Object builder, final Object value) {
		CallLinkage linkage = CallLinkage.linkages.get(5);
		if (linkage == null) {
			try {
				linkage = CallLinkage.Update(5,
						CallLinkage.Invoke(BSM(), MethodHandles.lookup(), "", builderResultType(),
						""),
						null);
			} catch (final LinkageError e) {
				linkage = CallLinkage.Update(5, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linkage.Get()).getTarget().invokeExact(builder, value);
		} catch (final Throwable t) {
			throw CallLinkage.Throw(t);
		}
	}

	private static StringBuilder appendNext(final Object builder, final Object value) {
		CallLinkage linkage = CallLinkage.linkages.get(6);
		if (linkage == null) {
			try {
				linkage = CallLinkage.Update(6,
						CallLinkage.Invoke(BSM(), MethodHandles.lookup(), "", builderResultType(),
						""),
						null);
			} catch (final LinkageError e) {
				linkage = CallLinkage.Update(6, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linkage.Get()).getTarget().invokeExact(builder, value);
		} catch (final Throwable t) {
			throw CallLinkage.Throw(t);
		}
	}

	private static StringBuilder appendLast(final Object builder, final Object value) {
		CallLinkage linkage = CallLinkage.linkages.get(7);
		if (linkage == null) {
			try {
				linkage = CallLinkage.Update(7,
						CallLinkage.Invoke(BSM(), MethodHandles.lookup(), "", builderResultType(),
						""),
						null);
			} catch (final LinkageError e) {
				linkage = CallLinkage.Update(7, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linkage.Get()).getTarget().invokeExact(builder, value);
		} catch (final Throwable t) {
			throw CallLinkage.Throw(t);
		}
	}

	private static final class CallLinkage {

		final Object value;

		final LinkageError error;

		CallLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Eight slots, numbered 0 to 7, one per helper above.
		 */
		final static AtomicReferenceArray<CallLinkage> linkages = new AtomicReferenceArray<CallLinkage>(8);

		/**
		 * compareAndSet from null means the first stored value wins; a losing thread discards its
		 * own and returns the winner's value or error.
		 */
		static CallLinkage Update(final int i, final Object v, final LinkageError e) {
			final CallLinkage cs = new CallLinkage(v, e);
			linkages.compareAndSet(i, null, cs);
			return linkages.get(i);
		}

		Object Get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args[2] is the requested MethodType, so a site whose target type differs is refused
		 * rather than cached. Errors pass through as they are; other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object Invoke(final MethodHandle m, final Object... args) {
			try {
				final Object made = m.invokeWithArguments(args);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (final Error t) {
				throw t;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Requires a method with at least two parameters whose first is a Lookup, and returns its
		 * result checked as an instance of the class given in args[2].
		 */
		static Object constant(final MethodHandle m, final Object... args) {
			try {
				if (m.type().parameterCount() < 2
						|| m.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(m.invokeWithArguments(args));
			} catch (final Error t) {
				throw t;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as it is; otherwise the exception
		 * type picks the error, with IncompatibleClassChangeError for any other kind.
		 */
		static LinkageError Translate(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			} else {
				LinkageError t;
				t = new IncompatibleClassChangeError(e.getMessage());
				if (e instanceof IllegalAccessException) {
					t = new IllegalAccessError(e.getMessage());
				}
				if (e instanceof NoSuchMethodException) {
					t = new NoSuchMethodError(e.getMessage());
				}
				if (e instanceof NoSuchFieldException) {
					t = new NoSuchFieldError(e.getMessage());
				}
				t.initCause(e.getCause() == null ? e : e.getCause());
				return t;
			}
		}

		/**
		 * The unchecked cast to E lets any throwable leave without a throws clause; the
		 * RuntimeException return type lets callers write throw before the call.
		 */
		static <E extends Throwable> RuntimeException Throw(final Throwable t) throws E {
			throw (E) t;
		}

	}

}

/*
 * Holds a named tick count and renders it as text, sending boxing, the name comparison and every
 * StringBuilder append through method handles that are linked lazily instead of called directly.
 * Each private static helper owns one slot of LinkCell.cells. On first use it gets bootstrap
 * through bootstrapHandle, asks it to decode an encoded target and build a ConstantCallSite, and
 * caches either that site or the LinkageError it raised. Later calls read the cached cell and
 * invoke the site's target exactly. Whatever the target throws is rethrown unchanged.
 */
package org.cynevio;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Expose a tick label
 */
public final class TickLabel extends NamedValue {

	/**
	 * Tick count fixed at construction; it is boxed afresh each time getTicks runs.
	 */
	private final long v;

	public TickLabel(String name, long ticks) {
		super(name);
		this.v = ticks;
	}

	/**
	 * Boxes through the slot-0 call site on every call rather than keeping a Long field.
	 */
	public Long getTicks() {
		return boxLong(this.v);
	}

	@Override
	public String toString() {

		final var name = this.getName();
		String label = "";
		// A null name short-circuits before isEqual, so null never reaches the linked comparison.
		// When the test fails, label stays empty and only the outer frame and the ticks are
		// appended.
		if (name != null && !isEqual(name, "")) {
			// Nested calls run innermost first: appendHead on a fresh builder, then appendName
			// with the name, then appendTail, and builderToText turns the result into the label
			// string.
			label = builderToText(appendTail(appendName(appendHead(new StringBuilder(), StringCipher.decryptString("")), this.getName()), StringCipher.decryptString("")));
		}

		// Each helper's returned builder feeds the next one: appendOpen, appendLabel with the
		// possibly empty label, appendClose, then appendTicks with the raw long. builderToString
		// produces the final text.
		return builderToString(appendTicks(appendClose(appendLabel(appendOpen(new StringBuilder(), StringCipher.decryptString("")), label), StringCipher.decryptString("")), this.v));
	}

	@Override
	public Object getValue() {
		// Exposes the ticks as a boxed Long, so NamedValue callers get an Object.
		return this.getTicks();
	}

	// Decodes the target class, method name and descriptor, then links a constant call site to it.
	private static Object bootstrap(MethodHandles.Lookup lookup, String encodedConstants, MethodType invocationType, String encodedInvocation) {
		// The loop body runs at most once, because initialized is set true before any work. A
		// caught exception's continue therefore ends the loop and falls through to the
		// BootstrapMethodError at the end.
		boolean initialized = false;
		Exception bootstrapException = null;
		MethodHandle bootstrappedMethodHandle;

		while (!initialized) {
			try {
				initialized = true;

				int constantsLength = 4;
				int invocationState0 = 0;
				int invocationState1 = 0;
				int invocationState2 = 0;
				int invocationState3 = 0;
				// The first eight chars of encodedConstants form four 32-bit key words, taking the
				// high half from the odd char and the low half from the even one. For example,
				// chars 0x0001 at index 0 and 0x0002 at index 1 give 0x00020001. A shorter string
				// throws an index exception and ends in BootstrapMethodError.
				int[] constantsXorKey = new int[constantsLength];
				char[] constantsCharArray = encodedConstants.toCharArray();

				constantsXorKey[0] = constantsCharArray[1] << 16 | constantsCharArray[0];
				constantsXorKey[1] = constantsCharArray[3] << 16 | constantsCharArray[2];
				constantsXorKey[2] = constantsCharArray[5] << 16 | constantsCharArray[4];
				constantsXorKey[3] = constantsCharArray[7] << 16 | constantsCharArray[6];

				char[] invocationCharArray = encodedInvocation.toCharArray();

				int invocationCharArrayLength = invocationCharArray.length;

				int invocationOffset = 0;

				// At the start of every block of eight chars, the four state words are stirred
				// through 48 rounds that mix in the key words. Each char is then XORed with a
				// state word picked by its position modulo 8. State carries across blocks, so the
				// chars must be decoded strictly in order.
				for (int i = 0; i < invocationCharArrayLength; i++) {
					if (i % 8 == 0) {
						for (int j = 0; j <= 47; j++) {
							invocationState1 = invocationState1 + (invocationState0 + (invocationState0 << 6 ^ invocationState0 >> 8) + (constantsXorKey[j % constantsLength] + j));
							invocationState0 = invocationState0 + (invocationState1 + (invocationState1 << 6 ^ invocationState1 >> 8) + (constantsXorKey[j % constantsLength] + j));
							invocationState3 = invocationState3 + (invocationState2 + (invocationState2 << 6 ^ invocationState2 >> 8) + (constantsXorKey[j % constantsLength] + j));
							invocationState2 = invocationState2 + (invocationState3 + (invocationState3 << 6 ^ invocationState3 >> 8) + (constantsXorKey[j % constantsLength] + j));
						}
					}

					// Even positions use the high 16 bits of states 0 and 2, odd positions the low
					// 16 bits of states 1 and 3 (through the char cast). Positions 4 to 7 repeat
					// the pattern of 0 to 3.
					switch (i % 8) {
						case 0:
							invocationCharArray[i] = (char) (invocationState0 >> 16 ^ invocationCharArray[i]);
							break;
						case 1:
							invocationCharArray[i] = (char) (invocationState1 ^ invocationCharArray[i]);
							break;
						case 2:
							invocationCharArray[i] = (char) (invocationState2 >> 16 ^ invocationCharArray[i]);
							break;
						case 3:
							invocationCharArray[i] = (char) (invocationState3 ^ invocationCharArray[i]);
							break;
						case 4:
							invocationCharArray[i] = (char) (invocationState0 >> 16 ^ invocationCharArray[i]);
							break;
						case 5:
							invocationCharArray[i] = (char) (invocationState1 ^ invocationCharArray[i]);
							break;
						case 6:
							invocationCharArray[i] = (char) (invocationState2 >> 16 ^ invocationCharArray[i]);
							break;
						case 7:
							invocationCharArray[i] = (char) (invocationState3 ^ invocationCharArray[i]);
							break;
					}
				}
				// Decoded layout: char 0 is the kind, char 1 the class-name length n, and chars 2
				// to n+1 the class name. Next come a length char and the method name, then the
				// method descriptor running to the end. For example, n=5 puts the name length at
				// index 7 and the name from index 8.
				invocationOffset += invocationCharArray[1] + 2;
				Class<?> invocationClass = Class.forName(new String(invocationCharArray, 2, invocationCharArray[1]));
				char invocationKind = (char) invocationCharArray[0];
				String invocationName = new String(invocationCharArray, invocationOffset + 1, (int) invocationCharArray[invocationOffset]);
				invocationOffset += invocationCharArray[invocationOffset] + 1;
				// Classes named in the descriptor resolve through this class's own loader.
				MethodType invocationMethodType = MethodType.fromMethodDescriptorString(new String(invocationCharArray, invocationOffset, invocationCharArray.length - invocationOffset), TickLabel.class.getClassLoader());
				// Kind 184 selects a static lookup; any other value resolves a virtual method on
				// the decoded class.
				switch (invocationKind) {
				case 184:
					bootstrappedMethodHandle = lookup.findStatic(invocationClass, invocationName, invocationMethodType);
					break;

				default:
					bootstrappedMethodHandle = lookup.findVirtual(invocationClass, invocationName, invocationMethodType);
					break;
				}

				// Adapts the handle to the type the call site was requested with; an incompatible
				// type throws here and ends in BootstrapMethodError.
				bootstrappedMethodHandle = bootstrappedMethodHandle.asType(invocationType);
			} catch (Exception e) {
				bootstrapException = e;
				continue;
			}
			// The target of a ConstantCallSite cannot change, so each slot links only once.
			return new ConstantCallSite(bootstrappedMethodHandle);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0 holds a (long)Long site. A linkage failure is cached as well, so later calls rethrow
	 * the same error instead of retrying.
	 */
	private static Long boxLong(long primitive) {
		LinkCell cell = LinkCell.cells.get(0);
		if (cell == null) {
			try {
				// keep uses compareAndSet, so when threads race the first stored cell wins and
				// every racer gets that same cell back.
				cell = LinkCell.keep(0, LinkCell.site(TickLabel.bootstrapHandle(), MethodHandles.lookup(), "",
						TickLabel.boxLongType(), ""), null);
			} catch (LinkageError failure) {
				cell = LinkCell.keep(0, null, failure);
			}
		}
		try {
			// invokeExact needs the exact (long)Long shape, which is why the result is cast and
			// the argument stays primitive. pass rethrows any throwable unwrapped, checked ones
			// included.
			return (Long)((CallSite)cell.get()).getTarget().invokeExact(primitive);
		}
		catch (Throwable thrown) {
			throw LinkCell.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Slot 1 caches the handle to bootstrap itself, which every other slot shares. A reflective
	 * failure is converted to the matching LinkageError by LinkCell.failure.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkCell cell = LinkCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(TickLabel.class,
						"", TickLabel.bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				cell = LinkCell.keep(1, null, LinkCell.failure(failure));
			} catch (LinkageError failure) {
				cell = LinkCell.keep(1, null, failure);
			}
		}
		return (MethodHandle)cell.get();
	}

	private static MethodType bootstrapType() {
		// Must match bootstrap's parameter list exactly, or findStatic fails with
		// NoSuchMethodException.
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType boxLongType() {
		Class<?>[] parameters = new Class[]{Long.TYPE};
		return MethodType.methodType(Long.class, parameters);
	}

	/**
	 * Slot 2 links a (Object,Object)boolean target; toString uses it to test the name.
	 */
	private static boolean isEqual(Object primitive0, Object primitive1) {
		LinkCell cell = LinkCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkCell.keep(2, LinkCell.site(TickLabel.bootstrapHandle(), MethodHandles.lookup(), "",
						TickLabel.equalsType(), ""), null);
			} catch (LinkageError failure) {
				cell = LinkCell.keep(2, null, failure);
			}
		}
		try {
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(primitive0, primitive1);
		}
		catch (Throwable thrown) {
			throw LinkCell.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType equalsType() {
		Class<?>[] parameters = new Class[]{Object.class, Object.class};
		return MethodType.methodType(Boolean.TYPE, parameters);
	}

	/**
	 * Slot 3 uses toStringType. Slot 7 shares the type but links and caches its own site.
	 */
	private static String builderToText(Object primitive) {
		LinkCell cell = LinkCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkCell.keep(3, LinkCell.site(TickLabel.bootstrapHandle(), MethodHandles.lookup(), "",
						TickLabel.toStringType(), ""), null);
			} catch (LinkageError failure) {
				cell = LinkCell.keep(3, null, failure);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(primitive);
		}
		catch (Throwable thrown) {
			throw LinkCell.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType toStringType() {
		Class<?>[] parameters = new Class[]{Object.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Slots 4, 5, 6, 9, 10 and 11 share appendObjectType, but each links a separate site in its
	 * own slot.
	 */
	private static StringBuilder appendTail(Object primitive0, Object primitive1) {
		LinkCell cell = LinkCell.cells.get(4);
		if (cell == null) {
			try {
				cell = LinkCell.keep(4, LinkCell.site(TickLabel.bootstrapHandle(), MethodHandles.lookup(), "",
						TickLabel.appendObjectType(), ""), null);
			} catch (LinkageError failure) {
				cell = LinkCell.keep(4, null, failure);
			}
		}
		try {
			return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(primitive0, primitive1);
		}
		catch (Throwable thrown) {
			throw LinkCell.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType appendObjectType() {
		Class<?>[] parameters = new Class[]{Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder appendName(Object primitive0, Object primitive1) {
		LinkCell cell = LinkCell.cells.get(5);
		if (cell == null) {
			try {
				cell = LinkCell.keep(5, LinkCell.site(TickLabel.bootstrapHandle(), MethodHandles.lookup(), "",
						TickLabel.appendObjectType(), ""), null);
			} catch (LinkageError failure) {
				cell = LinkCell.keep(5, null, failure);
			}
		}
		try {
			return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(primitive0, primitive1);
		}
		catch (Throwable thrown) {
			throw LinkCell.<RuntimeException>pass(thrown);
		}
	}

	private static StringBuilder appendHead(Object primitive0, Object primitive1) {
		LinkCell cell = LinkCell.cells.get(6);
		if (cell == null) {
			try {
				cell = LinkCell.keep(6, LinkCell.site(TickLabel.bootstrapHandle(), MethodHandles.lookup(), "",
						TickLabel.appendObjectType(), ""), null);
			} catch (LinkageError failure) {
				cell = LinkCell.keep(6, null, failure);
			}
		}
		try {
			return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(primitive0, primitive1);
		}
		catch (Throwable thrown) {
			throw LinkCell.<RuntimeException>pass(thrown);
		}
	}

	private static String builderToString(Object primitive) {
		LinkCell cell = LinkCell.cells.get(7);
		if (cell == null) {
			try {
				cell = LinkCell.keep(7, LinkCell.site(TickLabel.bootstrapHandle(), MethodHandles.lookup(), "",
						TickLabel.toStringType(), ""), null);
			} catch (LinkageError failure) {
				cell = LinkCell.keep(7, null, failure);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(primitive);
		}
		catch (Throwable thrown) {
			throw LinkCell.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Slot 8 keeps the ticks as a primitive long in its method type, so they are not boxed on the
	 * way to the append target.
	 */
	private static StringBuilder appendTicks(Object primitive0, long primitive1) {
		LinkCell cell = LinkCell.cells.get(8);
		if (cell == null) {
			try {
				cell = LinkCell.keep(8, LinkCell.site(TickLabel.bootstrapHandle(), MethodHandles.lookup(), "",
						TickLabel.appendLongType(), ""), null);
			} catch (LinkageError failure) {
				cell = LinkCell.keep(8, null, failure);
			}
		}
		try {
			return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(primitive0, primitive1);
		}
		catch (Throwable thrown) {
			throw LinkCell.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType appendLongType() {
		Class<?>[] parameters = new Class[]{Object.class, Long.TYPE};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder appendClose(Object primitive0, Object primitive1) {
		LinkCell cell = LinkCell.cells.get(9);
		if (cell == null) {
			try {
				cell = LinkCell.keep(9, LinkCell.site(TickLabel.bootstrapHandle(), MethodHandles.lookup(), "",
						TickLabel.appendObjectType(), ""), null);
			} catch (LinkageError failure) {
				cell = LinkCell.keep(9, null, failure);
			}
		}
		try {
			return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(primitive0, primitive1);
		}
		catch (Throwable thrown) {
			throw LinkCell.<RuntimeException>pass(thrown);
		}
	}

	private static StringBuilder appendLabel(Object primitive0, Object primitive1) {
		LinkCell cell = LinkCell.cells.get(10);
		if (cell == null) {
			try {
				cell = LinkCell.keep(10, LinkCell.site(TickLabel.bootstrapHandle(), MethodHandles.lookup(), "",
						TickLabel.appendObjectType(), ""), null);
			} catch (LinkageError failure) {
				cell = LinkCell.keep(10, null, failure);
			}
		}
		try {
			return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(primitive0, primitive1);
		}
		catch (Throwable thrown) {
			throw LinkCell.<RuntimeException>pass(thrown);
		}
	}

	private static StringBuilder appendOpen(Object primitive0, Object primitive1) {
		LinkCell cell = LinkCell.cells.get(11);
		if (cell == null) {
			try {
				cell = LinkCell.keep(11, LinkCell.site(TickLabel.bootstrapHandle(), MethodHandles.lookup(), "",
						TickLabel.appendObjectType(), ""), null);
			} catch (LinkageError failure) {
				cell = LinkCell.keep(11, null, failure);
			}
		}
		try {
			return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(primitive0, primitive1);
		}
		catch (Throwable thrown) {
			throw LinkCell.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Per-slot cache of either a linked value or the LinkageError raised while linking it. There
	 * are twelve slots, 0 to 11, one per helper above.
	 */
	private static final class LinkCell {
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(12);
		final Object value;
		final LinkageError error;

		LinkCell(Object primitive, LinkageError primitive2) {
			this.value = primitive;
			this.error = primitive2;
		}

		static LinkCell keep(int primitive, Object primitive2, LinkageError primitive3) {
			// Sets the slot only while it is still null, so a filled slot is never replaced, and
			// the returned cell may be another thread's.
			cells.compareAndSet(primitive, null, new LinkCell(primitive2, primitive3));
			return cells.get(primitive);
		}

		/**
		 * Rethrows the stored error on every call, so a failed link fails the same way each time.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Runs a bootstrap with (lookup, name, type, extra) and checks that it returned a CallSite
		 * whose target type equals arguments[2]. Errors pass through; other throwables are wrapped
		 * in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object ... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			}
			catch (Error arguments2) {
				throw arguments2;
			}
			catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters whose first is Lookup, then casts its
		 * result to the class in arguments[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap, Object ... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error arguments2) {
				throw arguments2;
			}
			catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
		 * returned as is. Otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their Error
		 * forms, and anything else becomes IncompatibleClassChangeError, with the cause set to the
		 * original cause or to the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException primitive) {
			LinkageError failure;
			if (primitive.getCause() instanceof LinkageError) {
				return (LinkageError)primitive.getCause();
			}
			failure = new IncompatibleClassChangeError(primitive.getMessage());
			if (primitive instanceof IllegalAccessException) {
				failure = new IllegalAccessError(primitive.getMessage());
			}
			if (primitive instanceof NoSuchMethodException) {
				failure = new NoSuchMethodError(primitive.getMessage());
			}
			if (primitive instanceof NoSuchFieldException) {
				failure = new NoSuchFieldError(primitive.getMessage());
			}
			failure.initCause(primitive.getCause() == null ? primitive : primitive.getCause());
			return failure;
		}

		/**
		 * The generic cast lets checked throwables escape undeclared. Callers write throw
		 * pass(...) so the compiler sees the path end, although pass itself always throws.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}

/*
 * Holds a byte under a name kept by NamedValue and renders both as text. Boxing, comparison,
 * appending and string conversion each go through a call site that is linked on first use and
 * cached in a twelve-slot array. Each wrapper reads its slot; on a miss it gets the linker handle
 * from bootstrapHandle, builds a call site through LinkageCell.site and stores it with
 * compare-and-set. linkCallSite decodes a token with a key taken from the name to find the target
 * class, member and descriptor. A linking failure is stored in the slot and thrown again on later
 * calls.
 */
package org.cynevio;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class NamedByte extends NamedValue {
	/**
	 * Fixed at construction; toString and getValue2 both read this field.
	 */
	private final byte value;
	public NamedByte(final String name, final byte value) {
		super(name);
		this.value = value;
	}
	/**
	 * Boxes through the call site in slot 0, whose type is byte to Byte.
	 */
	public Byte getValue2() {
		return boxByte(this.value);
	}
	@Override
	public String toString() {
		String name = getName();
		String namePart = "";
		// The name part is built only for a non-null name that the slot-2 equality call site does
		// not match; otherwise it stays the initial value.
		if (name != null && !equalsObjects(name, "")) {
			// The innermost call runs first: slot 6 appends a decrypted prefix to a new builder,
			// slot 5 appends the name, slot 4 appends a decrypted suffix and slot 3 turns the
			// builder into a String.
			namePart = toStringValue(appendObject(appendObjectAgain(appendObjectThird(new StringBuilder(),StringCipher.decryptString("")),getName()),StringCipher.decryptString("")));
		}
		// Slot 11 appends a decrypted prefix, slot 10 the name part, slot 9 another decrypted
		// piece and slot 8 the byte widened to int, so a value of -5 appears as "-5". Slot 7 then
		// produces the String.
		return toStringAgain(appendInt(appendObjectFourth(appendObjectFifth(appendObjectSixth(new StringBuilder(),StringCipher.decryptString("")),namePart),StringCipher.decryptString("")),this.value));
	}
	@Override
	public Object getValue() {
		return getValue2();
	}
	// Decodes the packed owner, member name and descriptor from the token and binds them as a constant call site.
	private static Object linkCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType methodType, final String token) {
		// The loop and the switch on i run the default branch only once, because that branch
		// either returns or throws.
		int i = 0;
		Class<?> localClass;
		MethodHandle handle;
		for (;;)
		{
			switch (i)
			{
			default: 
				try
				{
					i = 2;
					
					// The key packs the first eight chars of name pairwise into four ints, with
					// the odd-index char in the upper 16 bits. For example, chars 0x0001 and
					// 0x0002 give q0 = 0x00020001. A name shorter than eight chars throws here,
					// and that exception becomes a BootstrapMethodError below.
					char[] decodedQuads = name.toCharArray();
					int q0 = decodedQuads[1] << 16 | decodedQuads[0];
					int q1 = decodedQuads[3] << 16 | decodedQuads[2];
					int q2 = decodedQuads[5] << 16 | decodedQuads[4];
					int q3 = decodedQuads[7] << 16 | decodedQuads[6];
					int[] qKey = new int[]{ q0, q1, q2, q3 };
					
					char[] encodedChars = token.toCharArray();
					
					// The four state words z, n, m and u all start at zero. x stays 0, so the key
					// word used in each round is qKey[r % 4].
					int y = 0;
					int w0 = 0;
					int w1 = 0;
					int w2 = 0;
					int w3 = 0;
					int z = w1;
					int n = w0;
					int m = w2;
					int u = w3;
					int v = encodedChars.length;
					int x = y;
					int a0 = 0;
					while (a0 < v)
					{	
						// At the start of every block of eight chars, the state is advanced by 48
						// rounds. Each round mixes the pair n and z and the pair u and m with one
						// key word and the round number.
						if ((a0 + 0) % 8 == 0)
						{
							int r = 0;
							while (r <= 47)
							{
								n += z + ((z << 6 ^ z >> 8) + (qKey[(r + x) % 4] + r));
								z += n + ((n << 6 ^ n >> 8) + (qKey[(r + x) % 4] + r));
								u += m + ((m << 6 ^ m >> 8) + (qKey[(r + x) % 4] + r));
								m += u + ((u << 6 ^ u >> 8) + (qKey[(r + x) % 4] + r));
								r++;
							}
						}
						// The position within the block picks the state word: 0 and 4 use the high
						// half of z, 1 and 5 use n, 2 and 6 the high half of m, and 3 and 7 use u.
						// The char cast keeps only the low 16 bits of each XOR.
						switch (a0 & 0x7)
						{
						case 0: 
							encodedChars[a0 + 0] = ((char) (z >> 16 ^ encodedChars[a0 + 0]));
							break;
						case 1: 
							encodedChars[a0 + 0] = ((char) (n ^ encodedChars[a0 + 0]));
							break;
						case 2: 
							encodedChars[a0 + 0] = ((char) (m >> 16 ^ encodedChars[a0 + 0]));
							break;
						case 3: 
							encodedChars[a0 + 0] = ((char) (u ^ encodedChars[a0 + 0]));
							break;
						case 4: 
							encodedChars[a0 + 0] = ((char) (z >> 16 ^ encodedChars[a0 + 0]));
							break;
						case 5: 
							encodedChars[a0 + 0] = ((char) (n ^ encodedChars[a0 + 0]));
							break;
						case 6: 
							encodedChars[a0 + 0] = ((char) (m >> 16 ^ encodedChars[a0 + 0]));
							break;
						case 7: 
							encodedChars[a0 + 0] = ((char) (u ^ encodedChars[a0 + 0]));
						}
						a0++;
					}
					// The decoded layout is as follows: char 0 is a kind selector and char 1 is
					// the owner name length L, with the name at 2..L+1. Char L+2 is the member
					// name length N, the member name starts at L+3 and the descriptor takes the
					// rest. With L=5 and N=3, the owner is 2..6, N sits at 7, the member is 8..10
					// and the descriptor starts at 11.
					localClass = Class.forName(new String(encodedChars, 2, encodedChars[1]));
					switch (encodedChars[0])
					{
					case '\u00b8': 
						handle = lookup.findStatic(localClass, new String(encodedChars, encodedChars[1] + 3, encodedChars[(encodedChars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(encodedChars, encodedChars[1] + encodedChars[(encodedChars[1] + 2)] + 3, encodedChars.length - (encodedChars[1] + encodedChars[(encodedChars[1] + 2)] + 3)), NamedByte.class.getClassLoader()));
						break;
					default: 
						handle = lookup.findVirtual(localClass, new String(encodedChars, encodedChars[1] + 3, encodedChars[(encodedChars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(encodedChars, encodedChars[1] + encodedChars[(encodedChars[1] + 2)] + 3, encodedChars.length - (encodedChars[1] + encodedChars[(encodedChars[1] + 2)] + 3)), NamedByte.class.getClassLoader()));
					}
					// asType adapts the found handle to the requested call-site type. A
					// ConstantCallSite keeps that target fixed.
					return new ConstantCallSite(handle.asType(methodType));
				}
				catch (Exception failure) {
					// Any exception, such as an unknown class, a failed lookup, a bad descriptor
					// or an index out of range, is replaced by a BootstrapMethodError with no
					// cause attached.
					throw new BootstrapMethodError();
				}
			}
		}
	}
	// Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on each use.
	private static final class LinkageCell {
		/**
		 * Slot use: 0 boxing, 1 linker handle, 2 equality, 3 and 7 string conversion, 8 int
		 * append, and 4 to 6 and 9 to 11 object appends.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(12);
		final Object value;
		final LinkageError error;
		LinkageCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static LinkageCell keep(final int index, final Object value, final LinkageError error) {
			// The cell is stored only if the slot is still empty. The re-read returns the cell
			// that won, so racing first calls all end up with the same cell, including a failure
			// cell.
			cells.compareAndSet(index, null, new LinkageCell(value, error));
			return cells.get(index);
		}
		Object get() {
			if (this.error != null) {
				// The same stored error instance is thrown on every later use of the slot.
				throw this.error;
			}
			return this.value;
		}
		/**
		 * args[2] must be the requested MethodType. The result is rejected if it is not a CallSite
		 * or if its target type differs. Errors propagate unchanged, and other throwables are
		 * wrapped.
		 */
		static Object site(final MethodHandle binder, final Object ...args) {
			Object callSite;
			try {
				callSite = binder .invokeWithArguments(args);
				if (!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)callSite).getTarget() .type() .equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return callSite;
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		static Object constant(final MethodHandle binder, final Object ...args) {
			Object value;
			try {
				// The binder must take at least two parameters with a Lookup first; its result is
				// then converted through identity of the class in args[2].
				if (binder.type() .parameterCount() < 2 || binder.type() .parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				value = binder.invokeWithArguments(args);

				value = MethodHandles.identity((Class)args[2]) .invoke(value);
				return value;
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		/**
		 * A LinkageError carried as the cause is returned as it is. Otherwise, the exception kind
		 * picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
		 * IncompatibleClassChangeError for any other kind. The cause, or the exception itself if
		 * there is none, is attached.
		 */
		static LinkageError failure(final ReflectiveOperationException cause) {
			LinkageError error;
			if (cause.getCause() instanceof LinkageError) {
				return ((LinkageError)cause.getCause());
			}
			error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}
		/**
		 * The unchecked cast to T lets a checked throwable escape undeclared. The method never
		 * returns; its return type lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
	private static Byte boxByte(final byte value) {
		LinkageCell cell;
		if ((cell = LinkageCell.cells.get(0)) == null) {
			try {
				// Linking errors are caught and stored as a failure cell, so each later call
				// throws the same error instead of linking again.
				cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", boxByteType(), ""), null);
			}
			catch (LinkageError error) {
				cell = LinkageCell.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (byte)Byte shape of boxByteType, which is why value is
			// passed as byte and the result is cast to Byte.
			return ((Byte)((CallSite)cell.get()).getTarget().invokeExact(value));
		}
		catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}
	private static MethodHandle bootstrapHandle() {
		LinkageCell cell;
		if ((cell = LinkageCell.cells.get(1)) == null) {
			try {
				// Slot 1 holds a handle to a static method of this class with the shape of
				// linkCallSiteType. A reflective failure is first mapped through
				// LinkageCell.failure.
				cell = LinkageCell.keep(1, MethodHandles.lookup() .findStatic(NamedByte.class, "", linkCallSiteType()), null);
			}
			catch (ReflectiveOperationException cause) {
				final LinkageError error = LinkageCell.failure(cause);
				cell = LinkageCell.keep(1, null, error);
			}
			catch (LinkageError error) {
				cell = LinkageCell.keep(1, null, error);
			}
		}
		return ((MethodHandle)cell.get());
	}
	private static MethodType linkCallSiteType() {
		// Matches the (Lookup, String, MethodType, String) to Object signature of linkCallSite.
		final Class[] parameterTypes = { MethodHandles.Lookup.class, String .class, MethodType .class, String .class};
		return MethodType .methodType(Object.class, parameterTypes);
	}
	private static boolean equalsObjects(final Object a, final Object b) {
		LinkageCell cell;
		if ((cell = LinkageCell.cells.get(2)) == null) {
			try {
				cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", equalsType(), ""), null);
			}
			catch (LinkageError error) {
				cell = LinkageCell.keep(2, null, error);
			}
		}
		try {
			// The (Object, Object) arguments and the boolean cast match equalsType exactly, as
			// invokeExact requires.
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(a, b);
		}
		catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}
	private static MethodType boxByteType() {
		final Class[] parameterTypes = { byte .class };
		// Used only for slot 0; its shape must match the invokeExact call in boxByte.
		return MethodType.methodType(Byte.class, parameterTypes);
	}
	private static MethodType equalsType() {
		final Class[] parameterTypes = { Object .class, Object .class};
		// Used only for slot 2, by equalsObjects.
		return MethodType.methodType(boolean.class, parameterTypes);
	}
	private static String toStringValue(final Object value) {
		LinkageCell cell;
		// Slot 3 serves the name part in toString, and slot 7 the whole result.
		if ((cell = LinkageCell.cells.get(3)) == null) {
			try {
				cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfType(), ""), null);
			}
			catch (LinkageError error) {
				cell = LinkageCell.keep(3, null, error);
			}
		}
		try {
			return ((String)((CallSite)cell.get()).getTarget().invokeExact(value));
		}
		catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}
	private static MethodType stringOfType() {
		final Class[] parameterTypes = { Object .class};
		// Shared by slots 3 and 7; each gets its own call site even though the type is the same.
		return MethodType.methodType(String.class, parameterTypes);
	}
	private static StringBuilder appendObject(final Object builder, final Object part) {
		LinkageCell cell;
		if ((cell = LinkageCell.cells.get(4)) == null) {
			try {
				// Slots 4, 5, 6, 9, 10 and 11 share this type but are linked separately, one per
				// append position in toString.
				cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
			}
			catch (LinkageError error) {
				cell = LinkageCell.keep(4, null, error);
			}
		}
		try {
			return ((StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(builder, part));
		}
		catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}
	private static MethodType appendObjectType() {
		// Both parameters are Object, so the builder and the appended part are passed untyped and
		// the call site adapts them.
		final Class[] parameterTypes = { Object .class, Object .class};
		return MethodType.methodType(StringBuilder.class, parameterTypes);
	}
	private static StringBuilder appendObjectAgain(final Object builder, final Object part) {
		LinkageCell cell;
		if ((cell = LinkageCell.cells.get(5)) == null) {
			try {
				// Slot 5 appends the name in the name part.
				cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
			}
			catch (LinkageError error) {
				cell = LinkageCell.keep(5, null, error);
			}
		}
		try {
			return ((StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(builder, part));
		}
		catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}
	private static StringBuilder appendObjectThird(final Object builder, final Object part) {
		LinkageCell cell;
		if ((cell = LinkageCell.cells.get(6)) == null) {
			try {
				// Slot 6 starts the name-part builder with its prefix.
				cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
			}
			catch (LinkageError error) {
				cell = LinkageCell.keep(6, null, error);
			}
		}
		try {
			return ((StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(builder, part));
		}
		catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}
	private static String toStringAgain(final Object value) {
		LinkageCell cell;
		if ((cell = LinkageCell.cells.get(7)) == null) {
			try {
				// Slot 7 converts the final builder of toString.
				cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfType(), ""), null);
			}
			catch (LinkageError error) {
				cell = LinkageCell.keep(7, null, error);
			}
		}
		try {
			return ((String)((CallSite)cell.get()).getTarget().invokeExact(value));
		}
		catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}
	private static StringBuilder appendInt(final Object builder, final int number) {
		LinkageCell cell;
		if ((cell = LinkageCell.cells.get(8)) == null) {
			try {
				// The byte is widened to int before this call, which matches appendIntType.
				cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendIntType(), ""), null);
			}
			catch (LinkageError error) {
				cell = LinkageCell.keep(8, null, error);
			}
		}
		try {
			return ((StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(builder, number));
		}
		catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}
	private static MethodType appendIntType() {
		// The int parameter lets invokeExact accept the widened byte without boxing.
		final Class[] parameterTypes = { Object .class, int.class};
		return MethodType.methodType(StringBuilder.class, parameterTypes);
	}
	private static StringBuilder appendObjectFourth(final Object builder, final Object part) {
		LinkageCell cell;
		if ((cell = LinkageCell.cells.get(9)) == null) {
			try {
				// Slot 9 appends the decrypted piece that comes before the number.
				cell = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
			}
			catch (LinkageError error) {
				cell = LinkageCell.keep(9, null, error);
			}
		}
		try {
			return ((StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(builder, part));
		}
		catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}
	private static StringBuilder appendObjectFifth(final Object builder, final Object part) {
		LinkageCell cell;
		if ((cell = LinkageCell.cells.get(10)) == null) {
			try {
				// Slot 10 appends namePart, which keeps its initial value when the name check
				// fails.
				cell = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
			}
			catch (LinkageError error) {
				cell = LinkageCell.keep(10, null, error);
			}
		}
		try {
			return ((StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(builder, part));
		}
		catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}
	private static StringBuilder appendObjectSixth(final Object builder, final Object part) {
		LinkageCell cell;
		if ((cell = LinkageCell.cells.get(11)) == null) {
			try {
				// Slot 11 starts the outer builder, so it is the first call site linked by any
				// toString call.
				cell = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
			}
			catch (LinkageError error) {
				cell = LinkageCell.keep(11, null, error);
			}
		}
		try {
			return ((StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(builder, part));
		}
		catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}
}

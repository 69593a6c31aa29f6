/*
 * Iterates over a byte-valued owner collection: a() returns the owner's v array entry at slot c,
 * and remove() deletes through the owner only after checking that field b still matches a count
 * the owner reports. Each call into the owner goes through one of the site$ helpers. Each helper
 * links a call site on first use, then reuses it from a slot in Linkage$. Linking runs km, which
 * rebuilds a class, member name and descriptor from an encoded string and looks up that method.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.a;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;

public class e extends gnu.trove.c.a.J implements gnu.trove.d.g {

	/**
	 * The owner must be given here because a() reads its v array and remove() passes it to the
	 * removal call.
	 */
	public e(a owner, gnu.trove.c.a.ab iterator) {
		super(iterator);
		d = owner;
	}

	@Override
	public byte a() {
		// The inherited b() runs first, so the read uses whatever position c holds after that
		// call.
		b();
		return d.v[c];
	}

	@Override
	public void remove() {
		// A mismatch aborts before anything is changed; the inherited field b is compared with the
		// int that site$0 returns for a.
		if (b != site$0(a)) {
			throw new ConcurrentModificationException();
		}

		try {
			site$1(a);
			site$2(d, c);
		} finally {
			// The finally block makes this call run even when the preceding calls throw.
			site$3(a, false);
		}
		// Lowering b by one keeps the next remove() comparison in step after a successful removal.
		--b;
	}

	final a d;

	// Decodes the target class, member name and descriptor from bsmInfo and links it as a constant call site.
	private static Object km(MethodHandles.Lookup caller, String indyString, MethodType methodType, String bsmInfo) {
		// The key comes from the first eight chars of indyString, packed in pairs into four ints;
		// for example chars 0x0001 and 0x0002 give sum[0] = 0x00020001. A shorter string throws,
		// and that ends up as a BootstrapMethodError.
		Exception ex = null;
		for (;;) {
			try {
				int i0 = 0, i1 = 0, i2 = 0, i3 = 0;
				int[] sum = new int[4];
				char[] chars = indyString.toCharArray();
				sum[0] = ((int)chars[1] << 16) | (int)chars[0];
				sum[1] = ((int)chars[3] << 16) | (int)chars[2];
				sum[2] = ((int)chars[5] << 16) | (int)chars[4];
				sum[3] = ((int)chars[7] << 16) | (int)chars[6];
				chars = bsmInfo.toCharArray();

				for (int i = 0, len = chars.length; i < len; i++) {
					// At every eighth char, the four state ints are mixed for 48 rounds, so each
					// block of eight chars is XORed with fresh values.
					if (((i) % 8) == 0) {
						for (int i5 = 0; i5 <= 47; i5++) {
							i1 += i0 + (((i0 << 6) ^ (i0 >> 8)) + (sum[i5 % 4] + i5));
							i0 += i1 + (((i1 << 6) ^ (i1 >> 8)) + (sum[i5 % 4] + i5));
							i3 += i2 + (((i2 << 6) ^ (i2 >> 8)) + (sum[i5 % 4] + i5));
							i2 += i3 + (((i3 << 6) ^ (i3 >> 8)) + (sum[i5 % 4] + i5));
						}
					}
					// Slots 0, 2, 4 and 6 take the high 16 bits of i0 or i2. Slots 1, 3, 5 and 7
					// take the low 16 bits of i1 or i3.
					switch (((i) % 8)) {
						case 0:
						chars[i] ^= (i0 >> 16);
						break;
						case 1:
						chars[i] ^= (char) i1;
						break;
						case 2:
						chars[i] ^= (i2 >> 16);
						break;
						case 3:
						chars[i] ^= (char) i3;
						break;
						case 4:
						chars[i] ^= (i0 >> 16);
						break;
						case 5:
						chars[i] ^= (char) i1;
						break;
						case 6:
						chars[i] ^= (i2 >> 16);
						break;
						case 7:
						chars[i] ^= (char) i3;
						break;
					}
				}
				// The decoded layout is: chars[0] is the lookup kind and chars[1] is the
				// class-name length n. The class name follows, then chars[n+2] gives the
				// member-name length m. The member name comes next, and the method descriptor runs
				// from there to the end.
				Class<?> op = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle handle;
				// Kind 0xb8 selects a static lookup; any other value selects a virtual lookup.
				switch (chars[0]) {
					case 0xb8: {
						handle = caller.findStatic(op, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), e.class.getClassLoader()));
						break;
					}
					default: {
						handle = caller.findVirtual(op, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), e.class.getClassLoader()));
						break;
					}
				}
				// asType adapts the found handle to the call-site type; a mismatch throws and is
				// caught below.
				return new ConstantCallSite(handle.asType(methodType));
			} catch (Exception exception) {
				// The loop body runs once, so any failure produces a BootstrapMethodError that
				// carries no cause.
				ex = exception;
			} break;
		} throw new BootstrapMethodError();
	}
	private static int site$0(Object p0) {
		// Slot 0 is filled on first use. A linking error is stored in the slot too, so every later
		// call rethrows the same error.
		Linkage$ linker = Linkage$.cells.get(0);
		if (linker == null) {
			try {
				linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError error) {
				linker = Linkage$.keep(0, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linker.get();
			return (int) site.getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}
	private static java.lang.invoke.MethodHandle handle$0() {
		// Slot 1 holds the bootstrap handle, a static method of e with km's parameter shape of
		// Lookup, String, MethodType and String.
		Linkage$ linker = Linkage$.cells.get(1);
		if (linker == null) {
			try {
				linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(e.class, "", type$0()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective lookup failures are turned into the matching LinkageError before they
				// are cached.
				linker = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linker = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linker.get();
	}
	private static MethodType type$0() {
		Class<?>[] types = new Class<?>[] { MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class };
		return java.lang.invoke.MethodType.methodType(Object.class, types);
	}
	private static MethodType type$1() {
		Class<?>[] types = new Class<?>[] { Object.class };
		return java.lang.invoke.MethodType.methodType(int.class, types);
	}
	private static void site$1(Object p0) {
		Linkage$ linker = Linkage$.cells.get(2);
		if (linker == null) {
			try {
				linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError error) {
				linker = Linkage$.keep(2, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linker.get();
			site.getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}
	private static MethodType type$2() {
		Class<?>[] types = new Class<?>[] { Object.class };
		return java.lang.invoke.MethodType.methodType(void.class, types);
	}
	private static void site$2(Object p0, int p1) {
		Linkage$ linker = Linkage$.cells.get(3);
		if (linker == null) {
			try {
				linker = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError error) {
				linker = Linkage$.keep(3, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linker.get();
			site.getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}
	private static MethodType type$3() {
		Class<?>[] types = new Class<?>[] { Object.class, int.class };
		return java.lang.invoke.MethodType.methodType(void.class, types);
	}
	private static void site$3(Object p0, boolean p1) {
		Linkage$ linker = Linkage$.cells.get(4);
		if (linker == null) {
			try {
				linker = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError error) {
				linker = Linkage$.keep(4, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linker.get();
			site.getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}
	private static MethodType type$4() {
		Class<?>[] types = new Class<?>[] { Object.class, boolean.class };
		return java.lang.invoke.MethodType.methodType(void.class, types);
	}

	// Caches each linked call site, or the error raised while linking it, in a fixed slot.
	private static final class Linkage$ {
		final Object value;
		
		final LinkageError error;
		
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
		
		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		static Linkage$ keep(int index, Object value, LinkageError error) {
			// Only the first value stored in a slot survives, so concurrent linkers all end up
			// using the same cell.
			cells.compareAndSet(index, null, new Linkage$(value, error));
			return cells.get(index);
		}
		
		Object get() {
			if (error != null) throw error;
			return value;
		}
		
		static Object site(MethodHandle caller, Object... args) {
			try {
				Object r = caller.invokeWithArguments(args);
				if (!(r instanceof CallSite)) throw new ClassCastException();
				// args[2] is the requested MethodType, and the linked target must have exactly
				// that type.
				if (!((CallSite) r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return r;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		
		@SuppressWarnings({"unused"})
		static Object constant(MethodHandle caller, Object... args) {
			try {
				// A bootstrap result is accepted only from a handle whose first parameter is a
				// Lookup. The result is then passed through identity for the type in args[2],
				// which casts it to that type.
				if (caller.type().parameterCount() < 2 || caller.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(caller.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		
		static LinkageError failure(ReflectiveOperationException cause) {
			// A wrapped LinkageError is returned as is. Otherwise the exception type selects the
			// error type, with IncompatibleClassChangeError as the fallback.
			if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
			LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
			result.initCause(cause.getCause() == null ? cause : cause.getCause());
			return result;
		}
		
		/**
		 * The unchecked generic cast lets checked throwables escape undeclared. The declared
		 * return type lets callers write throw at the call.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
			throw (T) exception;
		}
	}
}

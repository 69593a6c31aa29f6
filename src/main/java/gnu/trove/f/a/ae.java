/*
 * Writes one entry into a shared StringBuilder for each value/key pair it receives, emitting a
 * separator through site$0 before every entry except the first. An entry is three chained linked
 * calls: site$3 with the value, site$2 with a string from ab$n.R, and site$1 with the key. Each
 * call returns the StringBuilder that the next one uses. Each site links lazily through the
 * bootstrap eH, whose handle is kept in slot 1 of Linkage$.cells. The four sites use slots 0, 2, 3
 * and 4.
 */
package gnu.trove.f.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ae implements gnu.trove.g.ak {


	/**
	 * Owner ac recorded at construction.
	 */
	final ac b;
	/**
	 * Builder receiving every entry, so text accumulates across calls to a.
	 */
	final StringBuilder a;
	// true until the first entry is written, so no separator precedes it
	private boolean c;


	/**
	 * Starts with c true so that the first call to a writes no separator.
	 */
	ae(ac owner, StringBuilder builder) {
		this.b = owner;
		this.a = builder;
		c = true;
	}


	/**
	 * Returns true after each entry is written. Any throwable from a linked target reaches the
	 * caller unchanged.
	 */
	@Override
	public boolean a(Object value, short key) {
		if (c) {
			c = false;
		} else {
			// Result is discarded; the call is made only for its effect on the builder.
			site$0(a, ab$n.R(""));
		}
		// Evaluated innermost first: site$3(a, value), then site$2 on that result, then site$1
		// with key widened from short to int. Two calls to a therefore produce value, string, key,
		// then separator, value, string, key.
		site$1(site$2(site$3(a, value), ab$n.R("")), key);
		return true;
	}



	// Call site bootstrap: the call site name seeds the keystream that decodes info into
	// the lookup kind, owner class, method name and method descriptor.
	private static Object eH(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
		int hscode = 0;
		int hs2 = 0;
		Exception ex = null;
		// Runs the body only once because hs2 is set to 2 first. Any exception ends the loop and
		// becomes a BootstrapMethodError with no cause.
		while (hs2 == 0) try {
				hs2 = 2;
				int r0 = 0, r1 = 0, r2 = 0, r3 = 0;
				final int[] seeds = new int[4];
				final char[] keys = name.toCharArray();
				// Four seed ints pack the first eight chars of name two at a time. A shorter name
				// throws and fails the bootstrap.
				seeds[0] = (keys[1] << 16) | keys[0];
				seeds[1] = (keys[3] << 16) | keys[2];
				seeds[2] = (keys[5] << 16) | keys[4];
				seeds[3] = (keys[7] << 16) | keys[6];
				char cs[] = info.toCharArray();
				// Registers are re-mixed for 48 rounds before every block of eight chars. Each
				// char is XORed with one register or its high half, chosen by position mod 8, and
				// narrowing to char keeps only the low 16 bits.
				for (int i = 0, len = cs.length; i < len; i++) {
					if (i%8 == 0) {
						for (int k = 0; k <= 47; k++) {
							r1 += r0 + (r0 << 6 ^ r0 >> 8) + (seeds[k%4] + k);
							r0 += r1 + (r1 << 6 ^ r1 >> 8) + (seeds[k%4] + k);
							r3 += r2 + (r2 << 6 ^ r2 >> 8) + (seeds[k%4] + k);
							r2 += r3 + (r3 << 6 ^ r3 >> 8) + (seeds[k%4] + k);
						}
					}
					switch (i%8) {
						case 0: cs[i] ^= r0 >> 16; break;
						case 1: cs[i] ^= r1; break;
						case 2: cs[i] ^= r2 >> 16; break;
						case 3: cs[i] ^= r3; break;
						case 4: cs[i] ^= r0 >> 16; break;
						case 5: cs[i] ^= r1; break;
						case 6: cs[i] ^= r2 >> 16; break;
						case 7: cs[i] ^= r3; break;
					}
				}
				// cs[1] gives the class-name length starting at index 2. The following char gives
				// the method-name length, and the remaining chars are the descriptor.
				Class<?> owner = Class.forName(new String(cs, 2, cs[1]));
				MethodHandle mh;
				switch (cs[0]) {
					case '\u00b8':
						mh = lookup.findStatic(owner,
							new String(cs, 3+cs[1], cs[2+cs[1]]),
							MethodType.fromMethodDescriptorString(new String(cs, 3+cs[1]+cs[2+cs[1]], cs.length-(3+cs[1]+cs[2+cs[1]])),
								ae.class.getClassLoader()));
						break;
					default:
						mh = lookup.findVirtual(owner,
							new String(cs, 3+cs[1], cs[2+cs[1]]),
							MethodType.fromMethodDescriptorString(new String(cs, 3+cs[1]+cs[2+cs[1]], cs.length-(3+cs[1]+cs[2+cs[1]])),
								ae.class.getClassLoader()));
						break;
				}
				// The handle is adapted to the call-site type and fixed in a ConstantCallSite.
				return new ConstantCallSite(mh.asType(type));
			} catch (Exception e) { ex = e; }
		throw new BootstrapMethodError();
	}

	/**
	 * Links once into slot 0 with type$1, and a stored failure is rethrown on later calls.
	 * invokeExact requires the exact (Object, Object) StringBuilder shape.
	 */
	private static StringBuilder site$0(Object builder, Object value) {
		Linkage$ holder = Linkage$.cells.get(0);
		if (holder == null) try {
			holder = Linkage$.keep(0, Linkage$.site(
			handle$0(),
			MethodHandles.lookup(), "", type$1(), ""),
			null);
		} catch (LinkageError error) {
			holder = Linkage$.keep(0, null, error);
		}
		try { return (StringBuilder)((CallSite)holder.get()).getTarget().invokeExact(builder, value); } catch (Throwable error) { throw Linkage$.pass(error); }
	}

	/**
	 * Shared by all four sites, so the bootstrap lookup happens at most once successfully. Its
	 * outcome, including a converted ReflectiveOperationException, is cached in slot 1.
	 */
	private static MethodHandle handle$0() {
		Linkage$ holder = Linkage$.cells.get(1);
		if (holder == null) try {
			holder = Linkage$.keep(1, MethodHandles.lookup().findStatic(ae.class, "", type$0()), null);
		} catch (ReflectiveOperationException error) {
			holder = Linkage$.keep(1, null, Linkage$.failure(error));
		} catch (LinkageError error) {
			holder = Linkage$.keep(1, null, error);
		}
		return (MethodHandle)holder.get();
	}

	private static MethodType type$0() {
		return MethodType.methodType(Object.class, (Class<?>[])new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
	}

	/**
	 * Shape used by site$0, site$2 and site$3: builder and object argument, returning
	 * StringBuilder.
	 */
	private static MethodType type$1() {
		return MethodType.methodType(StringBuilder.class, (Class<?>[])new Class<?>[] {Object.class, Object.class});
	}

	/**
	 * Links into slot 2 with type$2. The int parameter receives the short key after widening.
	 */
	private static StringBuilder site$1(Object builder, int value) {
		Linkage$ holder = Linkage$.cells.get(2);
		if (holder == null) try {
			holder = Linkage$.keep(2, Linkage$.site(
			handle$0(),
			MethodHandles.lookup(), "", type$2(), ""),
			null);
		} catch (LinkageError error) {
			holder = Linkage$.keep(2, null, error);
		}
		try { return (StringBuilder)((CallSite)holder.get()).getTarget().invokeExact(builder, value); } catch (Throwable error) { throw Linkage$.pass(error); }
	}

	private static MethodType type$2() {
		return MethodType.methodType(StringBuilder.class, (Class<?>[])new Class<?>[] {Object.class, int.class});
	}

	/**
	 * Has the same type as site$0 but its own slot 3, so it links and caches its outcome
	 * independently.
	 */
	private static StringBuilder site$2(Object builder, Object value) {
		Linkage$ holder = Linkage$.cells.get(3);
		if (holder == null) try {
			holder = Linkage$.keep(3, Linkage$.site(
			handle$0(),
			MethodHandles.lookup(), "", type$1(), ""),
			null);
		} catch (LinkageError error) {
			holder = Linkage$.keep(3, null, error);
		}
		try { return (StringBuilder)((CallSite)holder.get()).getTarget().invokeExact(builder, value); } catch (Throwable error) { throw Linkage$.pass(error); }
	}

	/**
	 * Slot 4 is the first call of each entry and receives the value itself.
	 */
	private static StringBuilder site$3(Object builder, Object value) {
		Linkage$ holder = Linkage$.cells.get(4);
		if (holder == null) try {
			holder = Linkage$.keep(4, Linkage$.site(
			handle$0(),
			MethodHandles.lookup(), "", type$1(), ""),
			null);
		} catch (LinkageError error) {
			holder = Linkage$.keep(4, null, error);
		}
		try { return (StringBuilder)((CallSite)holder.get()).getTarget().invokeExact(builder, value); } catch (Throwable error) { throw Linkage$.pass(error); }
	}


	private static final class Linkage$ {
		/**
		 * Five slots: one for each of the four sites plus one for the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);

		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first stored holder per index survives a race, and every caller returns that
		 * one.
		 */
		static Linkage$ keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage$(value, error));
			return cells.get(index);
		}

		/**
		 * Rethrows the stored error on every call, so a failed link stays failed.
		 */
		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Rejects a non-CallSite result or a target type different from args[2]. Non-Error
		 * failures are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object value = bootstrap.invokeWithArguments(args);
				if (!(value instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return value;
			} catch (Error error) {
				throw error;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		/**
		 * Requires a Lookup-first bootstrap with at least two parameters, and checks its result
		 * against the class in args[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		/**
		 * Converts reflective exceptions to the matching LinkageError subtype, keeping the
		 * original or its cause as the cause.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) return (LinkageError)error.getCause();
			LinkageError result = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
			if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
			if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
			result.initCause(error.getCause() == null ? error : error.getCause());
			return result;
		}

		/**
		 * Throws any throwable without a checked declaration and never returns normally.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
			throw (T)failure;
		}
	}
}

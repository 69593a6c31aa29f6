/*
 * Iterates long values of owner while keeping its position state in the inherited J base. next
 * runs the inherited b() and reads owner.v at index c. remove first compares field b with
 * modCount(a), then brackets removeAt(owner, c) between beginRemove and endRemove. Those four
 * helpers call CallSites linked on first use and cached in five CallSiteLinkage slots: 0 modCount,
 * 1 the bootstrap handle, 2 beginRemove, 3 removeAt and 4 endRemove. A failed link is stored as
 * its error and rethrown on each later use of that slot.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.bo;
import gnu.trove.c.a.ab;
import gnu.trove.c.a.J;
import gnu.trove.iterator.TLongIterator;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LongValueIterator2 extends J implements TLongIterator, gnu.trove.d.aa {
	/**
	 * Its array v is read at the inherited index c.
	 */
	final bo owner;

	public LongValueIterator2(bo owner, ab hash) {
		super(hash);
		this.owner = owner;
	}

	@Override
	public long next() {
		// b() runs first, and only then is owner.v read at c, so the value comes from the index
		// left in c afterwards.
		this.b();
		return this.owner.v[this.c];
	}

	@Override
	public long a() {
		// a() just delegates to next, so both advance the iterator the same way.
		return next();
	}

	@Override
	public void remove() {
		// A mismatch throws before anything is changed.
		if (this.b != modCount(this.a))
			throw new ConcurrentModificationException();
		try {
			// The finally makes endRemove(a, false) run even when removeAt throws.
			beginRemove(this.a);
			removeAt(owner, c);
		} finally {
			endRemove(this.a, false);
		}

		// The decrement runs only when removeAt returned normally.
		--this.b;
	}

	// Decodes the target class, method name and descriptor from the call-site data and binds the handle.
	private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name,

			MethodType type, String data) {
		// Each pass sets state to 2 first, so the body runs once. Success returns a
		// ConstantCallSite, and an exception ends the loop at the BootstrapMethodError below.
		int state = 0;
		Exception lastError = null;
		while (state == 0) {
			MethodHandle handle;
			try {
				state = 2;
				int i;

				// The key packs the first eight chars of name two per int, with the higher-indexed
				// char in the upper 16 bits. A shorter name throws inside the try.
				int[] key = new int[4];
				char[] chars = name.toCharArray();
				key[0] = (chars[1] << 16 | chars[0]);
				key[1] = (chars[3] << 16 | chars[2]);
				key[2] = (chars[5] << 16 | chars[4]);
				key[3] = (chars[7] << 16 | chars[6]);
				int a = 0;
				int b = 0;
				int c = 0;
				int d = 0;
				chars = data.toCharArray();

				// At every position divisible by 8, the running ints a to d are mixed 48 rounds
				// with the key. Each char is then XORed in place with the upper half of a or c, or
				// with b or d, as chosen by pos % 8, and kept to 16 bits by the cast.
				for (int pos = 0, length = chars.length; pos < length; pos++) {
					if (pos % 8 == 0) {
						for (i = 0; i <= 47; i++) {
							b += a + ((a << 6) ^ (a >> 8)) + (key[(i % 4)] + i);
							a += b + ((b << 6) ^ (b >> 8)) + (key[(i % 4)] + i);
							d += c + ((c << 6) ^ (c >> 8)) + (key[(i % 4)] + i);
							c += d + ((d << 6) ^ (d >> 8)) + (key[(i % 4)] + i);
						}
					}
					switch (pos % 8) {
					case 0:
						i = a >> 16;
						i = (i ^ chars[pos]);
						chars[pos] = (char) i;
						break;
					case 1:
						i = b;
						i = (i ^ chars[pos]);
						chars[pos] = (char) i;
						break;
					case 2:
						i = c >> 16;
						i = (i ^ chars[pos]);
						chars[pos] = (char) i;
						break;
					case 3:
						i = d;
						i = (i ^ chars[pos]);
						chars[pos] = (char) i;
						break;
					case 4:
						i = a >> 16;
						i = (i ^ chars[pos]);
						chars[pos] = (char) i;
						break;
					case 5:
						i = b;
						i = (i ^ chars[pos]);
						chars[pos] = (char) i;
						break;
					case 6:
						i = c >> 16;
						i = (i ^ chars[pos]);
						chars[pos] = (char) i;
						break;
					case 7:
						i = d;
						i = (i ^ chars[pos]);
						chars[pos] = (char) i;
						break;
					default:
						break;
					}

				}
				// chars[1] is the class name length, starting at index 2. For example, with
				// chars[1] = 4 the name is chars 2..5, chars[6] is the method name length, the
				// method name starts at 7, and the descriptor fills the rest.
				Class target = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle found;
				// 184 selects findStatic, and any other value selects findVirtual.
				switch (chars[0]) {
				case 184:
					found = lookup.findStatic(target, new String(chars,
							chars[1] + 3,
							chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(
									chars,
									chars[1] + chars[chars[1] + 2] + 3,
									chars.length
											- (chars[1] + chars[chars[1] + 2] + 3)),
									LongValueIterator2.class.getClassLoader()));
					break;
				default:
					found = lookup.findVirtual(target, new String(chars,
							chars[1] + 3,
							chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(
									chars,
									chars[1] + chars[chars[1] + 2] + 3,
									chars.length
											- (chars[1] + chars[chars[1] + 2] + 3)),
									LongValueIterator2.class.getClassLoader()));
					break;
				}

				// asType makes the target type equal the site type or throws, and
				// CallSiteLinkage.site relies on that match.
				handle = found.asType(type);
			} catch (Exception in) {
				lastError = in;
				continue;
			}
			// A ConstantCallSite target never changes, so linking once per slot suffices.
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();

	}

	/**
	 * Links slot 0 on first use. invokeExact needs the (Object)int shape of modCountType, which is
	 * why the parameter is Object and the result is cast to int.
	 */
	private static int modCount(Object hash) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
		// Racing threads may both link, but keep stores only the first result and both use it.
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(0,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
								"", modCountType(), ""),
						null);
			} catch (LinkageError cause) {
				// The cached error is rethrown on every later call instead of linking again.
				linkage = CallSiteLinkage.keep(0, null, cause);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(hash);
		} catch (Throwable on) {
			// pass rethrows the Throwable as it is, without wrapping or declaring it.
			throw CallSiteLinkage.pass(on);
		}
	}

	/**
	 * Caches in slot 1 the static handle all four link sites share. Reflection failures are
	 * converted by failure so that only LinkageErrors are stored.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(1,
						MethodHandles.lookup().findStatic(LongValueIterator2.class, "", bootstrapType()),
						null);
			} catch (ReflectiveOperationException rv) {
				linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(rv));
			} catch (LinkageError rv) {
				linkage = CallSiteLinkage.keep(1, null, rv);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Same shape as bootstrapCallSite's parameters and Object result.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType modCountType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(int.class, parameters);
	}

	/**
	 * Slot 2. With no cast on the result, invokeExact is called with a void return, matching
	 * beginRemoveType.
	 */
	private static void beginRemove(Object hash) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(2,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
								"", beginRemoveType(), ""),
						null);
			} catch (LinkageError cause) {
				linkage = CallSiteLinkage.keep(2, null, cause);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(hash);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	private static MethodType beginRemoveType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Slot 3, with the (Object, int) signature of removeAtType and a void return.
	 */
	private static void removeAt(Object owner, int index) {
		CallSiteLinkage link = CallSiteLinkage.cells.get(3);
		if (link == null) {
			try {
				link = CallSiteLinkage.keep(3,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								removeAtType(),
								""),
						null);
			} catch (LinkageError cause) {
				link = CallSiteLinkage.keep(3, null, cause);
			}
		}
		try {
			((CallSite) link.get()).getTarget().invokeExact(owner, index);
		} catch (Throwable in) {
			throw CallSiteLinkage.pass(in);
		}
	}

	private static MethodType removeAtType() {
		Class<?>[] parameters = {Object.class, int.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Slot 4. The boolean travels unboxed to match endRemoveType exactly.
	 */
	private static void endRemove(Object hash, boolean flag) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(4,
						CallSiteLinkage.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								endRemoveType(),
								""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(hash, flag);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	private static MethodType endRemoveType() {
		Class<?>[] parameters = {Object.class, boolean.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Five slots, one per cached link used in this class.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		/**
		 * Throws the Throwable unchecked and never returns, so callers can write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet writes only into an empty slot, and the slot's current content is returned
		 * whether or not this call won.
		 */
		static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
			return cells.get(slot);
		}

		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		/**
		 * The bootstrap result must be a CallSite whose target type equals arguments[2]. Errors
		 * pass through, and other Throwables become BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) result).getTarget().type()
						.equals(arguments[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Accepts only a bootstrap with at least two parameters and Lookup first, then casts its
		 * result through identity of class arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(
						bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. The three named reflection exceptions map to
		 * the matching Error, the rest become IncompatibleClassChangeError, and the cause is set
		 * to thrown's cause or else thrown.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown
					.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

	}
}

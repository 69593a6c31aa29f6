/*
 * Gives index-based access to the arrays b and v of a fc instance at the inherited position c, and
 * removes the current entry through helper calls. Reads and the byte setter touch d's arrays
 * directly. remove() first checks the inherited counter b against readCount(a), then runs
 * beginRemove, removeAt and endRemove in that order. Each helper resolves its target once, stores
 * it or its linkage failure in a shared five-slot table, and reuses that entry on every later
 * call.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.d.L;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class fe extends J implements L {

	/**
	 * Every accessor indexes this object's arrays at c; the constructor's second argument goes to
	 * the superclass instead.
	 */
	final fc d;

	fe(fc map, fc hash) {
		super(hash);
		this.d = map;
	}

	@Override
	public void c() {
		b();
	}

	/**
	 * No bounds check here, so a c outside d.b throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int a() {
		return d.b[c];
	}

	@Override
	public byte cw_() {
		return d.v[c];
	}

	/**
	 * The old value is read through cw_() before the write; for example, with 5 stored at d.v[c],
	 * a((byte) 9) returns 5 and leaves 9 there.
	 */
	@Override
	public byte a(byte val) {
		byte old = cw_();
		d.v[c] = val;
		return old;
	}

	/**
	 * Throws ConcurrentModificationException before any state changes unless b equals
	 * readCount(a).
	 */
	@Override
	public void remove() {
		if (b != readCount(a)) {
			throw new ConcurrentModificationException();
		}

		// endRemove sits in finally, so it still follows beginRemove when removeAt throws; the
		// exception then propagates and b keeps its value.
		try {
			beginRemove(a);
			removeAt(d, c);
		} finally {
			endRemove(a, false);
		}
		// Reached only when the try block completes normally, so b drops by exactly one per
		// successful removal.
		b--;
	}

	private static final class CallSiteLinker { static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(5);
		static CallSiteLinker keep(int slot, Object value, LinkageError error) {
			// compareAndSet keeps only the first entry stored in a slot, so threads racing on
			// first use all read back the same winner.
			cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
			return cells.get(slot);
		}
		/**
		 * Accepts the bootstrap result only if it is a CallSite whose target type equals
		 * callerInfo[2]. Errors pass through unchanged, and any other Throwable becomes a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... callerInfo) {
			try {
				Object result = bootstrap.invokeWithArguments(callerInfo);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				if (!(((CallSite) result).getTarget().type().equals(callerInfo[2])))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... callerInfo) {
			try {
				if (bootstrap.type().parameterCount() < 2 ||
						bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) callerInfo[2]).invoke(bootstrap.invokeWithArguments(callerInfo));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		/**
		 * Tests run in turn and default to IncompatibleClassChangeError. A LinkageError cause is
		 * returned as is; otherwise the cause, or the exception itself, is attached.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				result = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				result = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				result = new NoSuchFieldError(e.getMessage());
			result.initCause(e.getCause() == null ? e : e.getCause());
			return result;
		}
		/**
		 * Erasure of T lets any checked Throwable escape unwrapped; the return type only lets
		 * callers write throw pass(e).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
		final Object value;
		final LinkageError error;
		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * A cached failure is rethrown as the same instance on every call, so that slot never
		 * retries linkage.
		 */
		Object get() {
			if (error != null) throw error;
			return value;
		}
	}

	// Decodes the target class, method name and descriptor from callerInfo, keyed by the call site's name.
	private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType, String callerInfo) {
		for (Object result = null, error = null;; ) {
			int mx = 0;
			int my = 0;
			int mz = 0;
			int mw = 0;
			int len;
			int index;
			switch(0) {case 0:{
				try {
					int[] seed = new int[4];
					char[] keyChars = methodName.toCharArray();
					// The first eight chars of methodName are packed two per int, low char in the
					// low half; a shorter name throws, and the catch turns that into
					// BootstrapMethodError.
					seed[0] = keyChars[1] << 16 | keyChars[0];
					seed[1] = keyChars[3] << 16 | keyChars[2];
					seed[2] = keyChars[5] << 16 | keyChars[4];
					seed[3] = keyChars[7] << 16 | keyChars[6];
					char[] b = callerInfo.toCharArray();
					for (len = b.length, index = 0; index < len; index++) {
						// The four mixing words run 48 rounds, 0 to 47, before every eighth char
						// and carry their state on, so chars 0 to 7 share the first refresh and
						// char 8 triggers the second.
						if (index % 8 == 0) {
							int round = 0;
							for (; round <= 23+24; ++round) {
								mx += my + (my << 6 ^ my >> 8) + (seed[round % 4] + round);
								my += mx + (mx << 6 ^ mx >> 8) + (seed[round % 4] + round);
								mw += mz + (mz << 6 ^ mz >> 8) + (seed[round % 4] + round);
								mz += mw + (mw << 6 ^ mw >> 8) + (seed[round % 4] + round);
							}
						}
						switch (index % 8) {
							case 0				: 	b[index] ^= my >> 16; break;
							case 1				: 	b[index] ^= mx; break;
							case 2				: 	b[index] ^= mz >> 16; break;
							case 3				: 	b[index] ^= mw; break;
							case 4				: 	b[index] ^= my >> 16; break;
							case 5				: 	b[index] ^= mx; break;
							case 6				: 	b[index] ^= mz >> 16; break;
							case 7				: 	b[index] ^= mw; break;
						}
					}
					// After the XOR pass, b[1] is the class name length and the name starts at
					// index 2. b[b[1]+2] is the method name length, and every char after that name
					// forms the descriptor.
					Class<?> type = Class.forName(new String(b, 2, b[1]));
					MethodHandle mh;
					// Only 0xB8 selects findStatic; any other value resolves a virtual method on
					// type.
					switch (b[0]) {
						case 0xB8:
							mh = lookup.findStatic(type, new String(b, b[1] + 3, b[b[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(b, b[1] + b[b[1] + 2] + 3, b.length - (b[1] + b[b[1] + 2] + 3)), fe.class.getClassLoader()));
							break;
						default:
							mh = lookup.findVirtual(type, new String(b, b[1] + 3, b[b[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(b, b[1] + b[b[1] + 2] + 3, b.length - (b[1] + b[b[1] + 2] + 3)), fe.class.getClassLoader()));
					}
					return new ConstantCallSite(mh.asType(methodType));
				} catch (Exception e) {
					error = e;
				}
			}}
			throw new BootstrapMethodError();
		}
	}
	/**
	 * Slot 0 is linked on first use, caching either the call site or the LinkageError. Its target
	 * is then invoked with callerInfo, and the int result is returned.
	 */
	private static int readCount(Object callerInfo) {
		CallSiteLinker result = CallSiteLinker.cells.get(0);
		if (result == null) {
			try {
				result = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", readCountType(), ""), null);
			} catch (LinkageError e) {
				result = CallSiteLinker.keep(0, null, e);
			}
		}
		try {
			return (int) ((CallSite) result.get()).getTarget().invokeExact(callerInfo);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}
	/**
	 * Slot 1 caches the handle; failure converts reflective exceptions before they are stored.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinker result = CallSiteLinker.cells.get(1);
		if (result == null) {
			try {
				result = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(fe.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				result = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
			} catch (LinkageError e) {
				result = CallSiteLinker.keep(1, null, e);
			}
		}
		return (MethodHandle) result.get();
	}
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
	}
	private static MethodType readCountType() {
		return MethodType.methodType(int.class, new Class<?>[] {Object.class});
	}
	private static void beginRemove(Object callerInfo) {
		CallSiteLinker result = CallSiteLinker.cells.get(2);
		if (result == null) {
			try {
				result = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", beginRemoveType(), ""), null);
			} catch (LinkageError e) {
				result = CallSiteLinker.keep(2, null, e);
			}
		}
		try {
			((CallSite) result.get()).getTarget().invokeExact(callerInfo);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}
	private static MethodType beginRemoveType() {
		return MethodType.methodType(void.class, new Class<?>[] {Object.class});
	}
	/**
	 * invokeExact needs the target typed exactly (Object, int) returning void, as removeAtType
	 * gives.
	 */
	private static void removeAt(Object callerInfo, int depth) {
		CallSiteLinker result = CallSiteLinker.cells.get(3);
		if (result == null) {
			try {
				result = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
			} catch (LinkageError e) {
				result = CallSiteLinker.keep(3, null, e);
			}
		}
		try {
			((CallSite) result.get()).getTarget().invokeExact(callerInfo, depth);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}
	private static MethodType removeAtType() {
		return MethodType.methodType(void.class, new Class<?>[] {Object.class, int.class});
	}
	private static void endRemove(Object callerInfo, boolean depth) {
		CallSiteLinker result = CallSiteLinker.cells.get(4);
		if (result == null) {
			try {
				result = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", endRemoveType(), ""), null);
			} catch (LinkageError e) {
				result = CallSiteLinker.keep(4, null, e);
			}
		}
		try {
			((CallSite) result.get()).getTarget().invokeExact(callerInfo, depth);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}
	private static MethodType endRemoveType() {
		return MethodType.methodType(void.class, new Class<?>[] {Object.class, boolean.class});
	}

}

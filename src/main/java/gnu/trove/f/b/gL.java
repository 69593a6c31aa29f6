/*
 * Reads long values from the b array of the map in d at the inherited index c, and removes the
 * current entry once the inherited count b matches a live count. Work outside the superclass goes
 * through lazily linked call sites: each static helper takes its own cell of CallSiteLinkage,
 * builds a CallSite on first use from the bootstrap handle kept in cell 1, and then invokes the
 * target with an exact type. The bootstrap turns its last string into a class, a method name and a
 * descriptor, and binds a static or virtual method through the caller's lookup.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * d is the map given at construction. Its b array is read at c, and d is the first argument to
 * removeAt.
 */
class gL extends gnu.trove.c.a.J implements gnu.trove.d.aa, gnu.trove.iterator.TLongIterator { final gG d;

	gL(gG map, gnu.trove.c.a.ab hash) { super(hash); this.d = map; }

	@Override
	public long next() {
		return a();
	}

	/**
	 * this.b() runs before the read, so whatever it checks or moves happens before d.b is indexed
	 * with c.
	 */
	@Override
	public long a() { this.b();

		return this.d.b[this.c]; }

	/**
	 * The count is compared before any call site that changes state runs, so a mismatch leaves
	 * everything untouched.
	 */
	@Override
	public void remove() { if(this.b != currentModCount(this.a)) throw new ConcurrentModificationException();

		// setIteratorFlag(a, false) sits in finally, so it runs even when beforeRemove or removeAt
		// throws. The exception then propagates and the decrement below is skipped.
		try { beforeRemove(this.a); removeAt(this.d, this.c); }
		finally { setIteratorFlag(this.a, false); }

		// This is reached only after both calls return normally, and it lowers b by one for later
		// comparisons.
		--this.b; }

	// Decodes the encoded target descriptor with a key derived from the name and binds the resolved method.
	private static Object bootstrap(MethodHandles.Lookup l, String s, MethodType mt, String s2) {
		int j = 0; MethodHandle mh = null; int i = 0; Exception e = null;
		// The first eight chars of s are packed in pairs into k, with the odd-index char in the
		// high 16 bits, so a shorter s throws inside the try and ends in BootstrapMethodError. The
		// state words a0 to a3 start at zero and get 48 mixing rounds at j = 0, 8, 16 and so on,
		// one refresh per 8-char block.
		while(i == 0) { try { i = 2; int a0 = 0; int a1 = 0; int a2 = 0; int a3 = 0; int[] k = new int[4]; char[] chars = s.toCharArray(); k[0] = chars[1] << 16 | chars[0]; k[1] = chars[3] << 16 | chars[2]; k[2] = chars[5] << 16 | chars[4]; k[3] = chars[7] << 16 | chars[6]; char[] bytes = s2.toCharArray(); int len = bytes.length; for(j = 0; j < len; ++j) { if(j % 8 == 0) { int i2 = 0; while(i2 <= 47) { a1 += a0 + (a0 << 6 ^ a0 >> 8) + (k[i2 % 4] + i2); a0 += a1 + (a1 << 6 ^ a1 >> 8) + (k[i2 % 4] + i2); a3 += a2 + (a2 << 6 ^ a2 >> 8) + (k[i2 % 4] + i2); a2 += a3 + (a3 << 6 ^ a3 >> 8) + (k[i2 % 4] + i2); ++i2; } }

				switch(j % 8) { case 0: bytes[j] = (char)(a0 >> 16 ^ (int)bytes[j]); break; case 1: bytes[j] = (char)(a1 ^ (int)bytes[j]); break; case 2: bytes[j] = (char)(a2 >> 16 ^ (int)bytes[j]); break; case 3: bytes[j] = (char)(a3 ^ (int)bytes[j]); break; case 4: bytes[j] = (char)(a0 >> 16 ^ (int)bytes[j]); break; case 5: bytes[j] = (char)(a1 ^ (int)bytes[j]); break; case 6: bytes[j] = (char)(a2 >> 16 ^ (int)bytes[j]); break; case 7: bytes[j] = (char)(a3 ^ (int)bytes[j]); break; } }

			// In the decoded layout, char 0 selects findStatic when it is 184 and findVirtual
			// otherwise, and char 1 is the class-name length. Then come the class name, one char
			// holding the method-name length, the name itself, and the descriptor running to the
			// end. For example, with char 1 equal to 3, the class name is chars 2 to 4 and the
			// name length is char 5; a length of 4 puts the name at chars 6 to 9, and the
			// descriptor starts at char 10.
			Class cl = Class.forName(new String(bytes, 2, (int)bytes[1])); MethodHandle mh2; switch((int)bytes[0]) { case 184: mh2 = l.findStatic(cl, new String(bytes, 3 + (int)bytes[1], (int)bytes[2 + (int)bytes[1]]), MethodType.fromMethodDescriptorString(new String(bytes, 3 + (int)bytes[1] + (int)bytes[2 + (int)bytes[1]], bytes.length - (3 + (int)bytes[1] + (int)bytes[2 + (int)bytes[1]])), gL.class.getClassLoader())); break; default: mh2 = l.findVirtual(cl, new String(bytes, 3 + (int)bytes[1], (int)bytes[2 + (int)bytes[1]]), MethodType.fromMethodDescriptorString(new String(bytes, 3 + (int)bytes[1] + (int)bytes[2 + (int)bytes[1]], bytes.length - (3 + (int)bytes[1] + (int)bytes[2 + (int)bytes[1]])), gL.class.getClassLoader())); break; }

			// asType fits the handle to the call-site type mt and throws WrongMethodTypeException
			// when it cannot, which the catch treats like a failed lookup. Because i is already 2,
			// the continue leaves the loop.
			mh = mh2.asType(mt); } catch (Exception ex) { e = ex; continue; }

				return new ConstantCallSite(mh); }

		Exception exc = e; throw new BootstrapMethodError(); } 

	/**
	 * Cell 0 holds the count call site. A LinkageError raised while building it is stored in the
	 * cell, so later calls rethrow it instead of building again.
	 */
	private static int currentModCount(Object target) { CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
 if(linked == null) { try { linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", modCountType(), ""), (LinkageError)null); }
 catch (LinkageError error) { linked = CallSiteLinkage.keep(0, (Object)null, error); } }

// invokeExact demands exactly the type (Object)int, hence the Object parameter and the int cast.
// Any throwable from the target leaves through pass unwrapped.
try { return (int)((CallSite)linked.get()).getTarget().invokeExact(target); }
catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage ref = (CallSiteLinkage) CallSiteLinkage.cells.get(1); if(ref == null) {

		try {
			ref = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(gL.class, "", bootstrapType()), (LinkageError) null); }
		catch (ReflectiveOperationException cause) {
			ref =CallSiteLinkage.keep(1, (Object) null, CallSiteLinkage.failure(cause)); }
		catch (LinkageError cause) {
			ref =CallSiteLinkage.keep(1, (Object) null, cause); } }

		return (MethodHandle)ref.get(); }

	private static MethodType bootstrapType() {
		Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
			return MethodType.methodType(Object.class, types); }

	private static MethodType modCountType() { Class[] types = new Class[]{Object.class}; return MethodType.methodType(Integer.TYPE, types); }

	private static void beforeRemove(Object p0) { CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
		if(linked == null) { try { linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", beforeRemoveType(), ""), (LinkageError)null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(2, (Object)null, error); } }

		try { ((CallSite)linked.get()).getTarget().invokeExact(p0); } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		} }

	private static MethodType beforeRemoveType() {

		Class[] types = new Class[]{Object.class}; return MethodType.methodType(Void.TYPE, types); }

	private static void removeAt(Object p0, int p1) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(3);
		if(linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), (LinkageError) null);
			}
			catch (LinkageError error) {
				linked = CallSiteLinkage.keep(3, (Object) null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		}
		catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		} }

	private static MethodType removeAtType() {
		Class[] types = new Class[]{Object.class, Integer.TYPE};
		return MethodType.methodType(Void.TYPE, types);
	}

	private static void setIteratorFlag(Object p0, boolean p1) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setIteratorFlagType(), ""), (LinkageError) null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, (Object) null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType setIteratorFlagType() {
		Class[] types = new Class[]{Object.class, Boolean.TYPE};
		return MethodType.methodType(Void.TYPE, types);
	}

	// Lazily linked call sites and handles, one cell each; a linkage failure is cached and rethrown on every use.
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null lets the first stored entry win a race, and every caller then
		 * returns that same entry, so even if a site is built twice only one is ever used.
		 */
		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object value = bootstrap.invokeWithArguments(arguments);
				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return value;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			} else {
				Object error = new IncompatibleClassChangeError(cause.getMessage());
				if (cause instanceof IllegalAccessException) {
					error = new IllegalAccessError(cause.getMessage());
				}

				if (cause instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(cause.getMessage());
				}

				if (cause instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(cause.getMessage());
				}

				((LinkageError) error).initCause(cause.getCause() == null ? cause : cause.getCause());
				return (LinkageError) error;
			}
		}

		/**
		 * Rethrows the throwable unchanged without a throws clause, since T is inferred as
		 * unchecked. It never returns; the RuntimeException return type only lets callers write
		 * throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T) cause;
		}
	}
}

package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class hP extends gnu.trove.c.a.J implements gnu.trove.d.ar {
	final hJ d;
	@Override
	public short a() {
		this.b();
		return this.d.v[this.c];
	}
	@Override
	public void remove() {
		if (this.b != site$0(this.a)) {
			throw new ConcurrentModificationException();
		}
		try {
			site$1(this.a);
			site$2(this.d, this.c);
		} finally {
			site$3(this.a, false);
		}
		this.b--;
	}
	/* Decodes the class data with a key taken from the call name and resolves the method handle it describes. */
	private static Object Qs(final MethodHandles.Lookup caller, final String dynamicMethodName, final MethodType methodType, final String classData) {
		int state = 0;
		Exception failure = null;
		while (state == 0) {
			MethodHandle handle;
			try {
				state = 2;
				int first = 0;
				int second = 0;
				int third = 0;
				int fourth = 0;
				final int[] key = new int[4];
				final char[] name = dynamicMethodName.toCharArray();
				key[0] = name[1] << 16 | name[0];
				key[1] = name[3] << 16 | name[2];
				key[2] = name[5] << 16 | name[4];
				key[3] = name[7] << 16 | name[6];
				final char[] barray = classData.toCharArray();
				for (int x = 0, l = barray.length; x < l; x++) {
					if (x % 8 == 0) {
						for (int y = 0; y <= 47; y++) {
							second += first + (first << 6 ^ first >> 8) + (key[y % 4] + y);
							first += second + (second << 6 ^ second >> 8) + (key[y % 4] + y);
							fourth += third + (third << 6 ^ third >> 8) + (key[y % 4] + y);
							third += fourth + (fourth << 6 ^ fourth >> 8) + (key[y % 4] + y);
						}
					}
					switch (x % 8) {
						case 0: {
							barray[x] ^= first >> 16;
							break;
						}
						case 1: {
							barray[x] ^= second;
							break;
						}
						case 2: {
							barray[x] ^= third >> 16;
							break;
						}
						case 3: {
							barray[x] ^= fourth;
							break;
						}
						case 4: {
							barray[x] ^= first >> 16;
							break;
						}
						case 5: {
							barray[x] ^= second;
							break;
						}
						case 6: {
							barray[x] ^= third >> 16;
							break;
						}
						case 7: {
							barray[x] ^= fourth;
							break;
						}
						default: {
							break;
						}
					}
				}
				final int clazzLength = barray[1];
				final Class<?> clazz = Class.forName(new String(barray, 2, clazzLength));
				final String nameString = new String(barray, clazzLength + 3, barray[clazzLength + 2]);
				final MethodType desiredType = MethodType.fromMethodDescriptorString(
					new String(barray, clazzLength + barray[clazzLength + 2] + 3, barray.length - (clazzLength + barray[clazzLength + 2] + 3)),
					hP.class.getClassLoader());
				final MethodHandle found;
				switch (barray[0]) {
					case '\u00b8': {
						found = caller.findStatic(
							clazz, nameString, desiredType);
						break;
					}
					default: {
						found = caller.findVirtual(
							clazz, nameString, desiredType);
						break;
					}
				}
				handle = found.asType(methodType);
			} catch (final Exception exception) {
				failure = exception;
				continue;
			}
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}
	/**Caches results of successful and failed linkage attempts.
	 */
	private static final class Linkage$ {
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);
		/**The stored result.  An {@link Object} unless <var>error</var>
		 *  is not {@code null}.
		 */
		final Object value;
		/**The associated failure, if any.
		 */
		final LinkageError error;
		/**Constructor.
		 *
		 * @param result The result of linkage.
		 *
		 * @param failure The reason for failure, if any.
		 *
		 * @see #value
		 *
		 * @see #error
		 */
		Linkage$(final Object result, final LinkageError failure) {
			this.value = result;
			this.error = failure;
		}
		/**Constructs {@link Linkage$ Linkage$} for
		 *  multiple use when successful and throws corresponding
		 *  exceptions repeatedly on failures.
		 *
		 * @param index The identifier of a call site.
		 *
		 * @param result The computed result of linkage.
		 *
		 * @param failure The reason for failure, if any.
		 *
		 * @return A reference to the cached {@link Linkage$ Linkage$}.
		 *
		 * @see #cells
		 */
		static Linkage$ keep(
			final int index, final Object result, final LinkageError failure) {
			cells.compareAndSet(index, null,
				new Linkage$(result, failure));
			return cells.get(index);
		}
		/**Returns the result of linkage.
		 *
		 * @return The result related to this {@link Linkage$ Linkage$}.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}
		/**A basic {@code BootstrapMethod} that returns the specified
		 *  {@link CallSite CallSite}.
		 *
		 * @param bootstrapMethod A linkage method that will be invoked.
		 *
		 * @param linkageData The arguments specified to {@code bootstrapMethod}.
		 *
		 * @return A {@link CallSite CallSite} to be invoked.
		 */
		static Object site(final MethodHandle bootstrapMethod, final Object ... linkageData) {
			try {
				final Object result = bootstrapMethod.invokeWithArguments(linkageData);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)result).getTarget().type().equals(linkageData[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (final Error exception) {
				throw exception;
			} catch (final Throwable funnelled) {
				throw new BootstrapMethodError(funnelled);
			}
		}
		/**A {@code BootstrapMethod} that returns the result of the
		 *  given linkage method passed through an identity handle.
		 *
		 * @param bootstrapMethod A linkage method, which must have
		 *  a {@link MethodHandles.Lookup Lookup} as its first parameter
		 *  and at least two parameters.
		 *
		 * @param linkageData The arguments specified to {@code bootstrapMethod};
		 *  {@code linkageData[2]} is the class of the result.
		 *
		 * @return The constant produced by {@code bootstrapMethod}.
		 */
		static Object constant(final MethodHandle bootstrapMethod, final Object ... linkageData) {
			try {
				final MethodType bootstrapType = bootstrapMethod.type();
				final int bootstrapParamCount = bootstrapType.parameterCount();
				if (!(bootstrapParamCount >= 2 && bootstrapType.parameterType(0) == MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)linkageData[2]).invoke(bootstrapMethod.invokeWithArguments(linkageData));
			} catch (final Error exception) {
				throw exception;
			} catch (final Throwable funnelled) {
				throw new BootstrapMethodError(funnelled);
			}
		}
		/**Analyzes the specified target and returns
		 *  the best corresponding {@link LinkageError LinkageError}.
		 *
		 * @param thrown The failure we encountered.  This can be used
		 *  to decide the most specific type of {@link LinkageError LinkageError}
		 *  to return; the stack trace is preserved and we simply wrap around it.
		 *
		 * @return A suitable {@link LinkageError LinkageError}.
		 */
		static LinkageError failure(final ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				result = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(thrown.getMessage());
			}
			result.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
			return result;
		}
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T)thrown;
		}
	}
	/* gnu.trove.f.b.hP.site$0(Object) : int */
	private static int site$0(final Object target) {
		Linkage$ callSite = Linkage$.cells.get(0);
		if (callSite == null) {
			try {
				callSite = Linkage$.keep(0, Linkage$.site(hP.handle$0(), MethodHandles.lookup(), "", hP.type$1(), ""), null);
			} catch (final LinkageError error) {
				callSite = Linkage$.keep(0, null, error);
			}
		}
		try {
			return (int)((CallSite)callSite.get()).getTarget().invokeExact(target);
		} catch (final Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}
	/* private static java.lang.invoke.MethodHandle
		gnu.trove.f.b.hP.handle$0() */
	private static MethodHandle handle$0() {
		Linkage$ callSite = Linkage$.cells.get(1);
		if (callSite == null) {
			try {
				callSite = Linkage$.keep(1, MethodHandles.lookup().findStatic(hP.class, "", hP.type$0()), null);
			} catch (final ReflectiveOperationException underlying) {
				callSite = Linkage$.keep(1, null, Linkage$.failure(underlying));
			} catch (final LinkageError error) {
				callSite = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle)callSite.get();
	}
	/* private static java.lang.invoke.MethodType
		gnu.trove.f.b.hP.type$0() */
	private static MethodType type$0() {
		final Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, p);
	}
	/* private static java.lang.invoke.MethodType
		gnu.trove.f.b.hP.type$1() */
	private static MethodType type$1() {
		final Class<?>[] p = {Object.class};
		return MethodType.methodType(int.class, p);
	}
	/* gnu.trove.f.b.hP.site$1(Object) : void */
	private static void site$1(final Object target) {
		Linkage$ callSite = Linkage$.cells.get(2);
		if (callSite == null) {
			try {
				callSite = Linkage$.keep(2, Linkage$.site(hP.handle$0(), MethodHandles.lookup(), "", hP.type$2(), ""), null);
			} catch (final LinkageError error) {
				callSite = Linkage$.keep(2, null, error);
			}
		}
		try {
			((CallSite)callSite.get()).getTarget().invokeExact(target);
		} catch (final Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}
	/* private static java.lang.invoke.MethodType
		gnu.trove.f.b.hP.type$2() */
	private static MethodType type$2() {
		final Class<?>[] p = {Object.class};
		return MethodType.methodType(void.class, p);
	}
	/* gnu.trove.f.b.hP.site$2(Object, int) : void */
	private static void site$2(final Object target, final int i) {
		Linkage$ callSite = Linkage$.cells.get(3);
		if (callSite == null) {
			try {
				callSite = Linkage$.keep(3, Linkage$.site(hP.handle$0(), MethodHandles.lookup(), "", hP.type$3(), ""), null);
			} catch (final LinkageError error) {
				callSite = Linkage$.keep(3, null, error);
			}
		}
		try {
			((CallSite)callSite.get()).getTarget().invokeExact(target, i);
		} catch (final Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}
	/* private static java.lang.invoke.MethodType
		gnu.trove.f.b.hP.type$3() */
	private static MethodType type$3() {
		final Class<?>[] p = {Object.class, int.class};
		return MethodType.methodType(void.class, p);
	}
	/* gnu.trove.f.b.hP.site$3(Object, boolean) : void */
	private static void site$3(final Object target, final boolean b) {
		Linkage$ callSite = Linkage$.cells.get(4);
		if (callSite == null) {
			try {
				callSite = Linkage$.keep(4, Linkage$.site(hP.handle$0(), MethodHandles.lookup(), "", hP.type$4(), ""), null);
			} catch (final LinkageError error) {
				callSite = Linkage$.keep(4, null, error);
			}
		}
		try {
			((CallSite)callSite.get()).getTarget().invokeExact(target, b);
		} catch (final Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}
	/* private static java.lang.invoke.MethodType
		gnu.trove.f.b.hP.type$4() */
	private static MethodType type$4() {
		final Class<?>[] p = {Object.class, boolean.class};
		return MethodType.methodType(void.class, p);
	}
	/**Constructs a new iterator.
	 *
	 * @param attachedMap The map to which this iterator is attached.
	 *
	 * @param attachedIndexer Passed on to the superclass.
	 */
	hP(final hJ attachedMap, final gnu.trove.c.a.ab attachedIndexer) {
		super(attachedIndexer);
		this.d = attachedMap;
	}
}

/*
 * Iterator-style wrapper whose value accessor returns float. The constructor passes its owner to a
 * dynamically linked call, calls B_() on the result and keeps that as its delegate. Reading and
 * advancing are forwarded to the delegate, and both changing operations are refused. The call
 * target is linked through a bootstrap method and stored in a per-class slot table, so later
 * constructions reuse it. A linkage failure is stored too and rethrown on every later attempt.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bx implements gnu.trove.d.ah {
	final bw b;
	gnu.trove.d.ah a;

	/**
	 * The owner is stored and the same reference is passed to the linked call, so the delegate is
	 * fixed once construction finishes.
	 */
	bx(final bw owner) {
		a = site$0((this.b = owner)).B_();
	}

	@Override
	public Object a() {
		return (a).a();
	}

	@Override
	public float C_() {
		return (a).C_();
	}

	@Override
	public void c() {
		(a).c();
	}

	@Override
	public boolean hasNext() {
		return (a).hasNext();
	}

	/**
	 * Rejects any value change, as remove does below, so nothing reaches the underlying collection
	 * through this iterator.
	 */
	@Override
	public float a(final float value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}


	private static final class Linkage$ {
		/**
		 * Slot 0 holds the call site used by site$0 and slot 1 the bootstrap handle; a null slot
		 * means linking has not been attempted yet.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(2);

		final Object value;
		final LinkageError error;

		Linkage$(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet fills only an empty slot, so when threads race the first stored entry wins
		 * and every caller reads that one back, not necessarily its own.
		 */
		static Linkage$ keep(final int slot, final Object value, final LinkageError error) {
			cells.compareAndSet(slot, null, new Linkage$(value, error));
			return (Linkage$) cells.get(slot);
		}

		/**
		 * A stored failure is rethrown as the same error object on every call, so linking is never
		 * retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(final MethodHandle factory, final Object... descriptor) {
			try {
				final Object result = factory.invokeWithArguments(descriptor);
				if (result instanceof CallSite == false) {
					throw new ClassCastException();
				}
				// descriptor[2] is the expected MethodType, and a site whose target differs would
				// break the later invokeExact, so it is rejected here; Errors pass through
				// unchanged and other throwables are wrapped in BootstrapMethodError.
				if (((CallSite) result).getTarget().type().equals(descriptor[2]) == false) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error chain) {
				throw chain;
			} catch (Throwable chain) {
				throw new BootstrapMethodError(chain);
			}
		}

		static Object constant(final MethodHandle factory, final Object... descriptor) {
			try {
				if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// The identity handle typed to descriptor[2] converts the factory result to that
				// class and throws if it does not fit.
				return MethodHandles.identity((Class<?>) descriptor[2]).invoke(factory.invokeWithArguments(descriptor));
			} catch (Error chain) {
				throw chain;
			} catch (Throwable chain) {
				throw new BootstrapMethodError(chain);
			}
		}

		/**
		 * Returns an existing LinkageError cause as is. Otherwise IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException each get their own error type, and
		 * anything else becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(final ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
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
		 * Throws any throwable, checked or not, without declaring it; the RuntimeException return
		 * type only lets callers write throw in front of the call.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable cause) throws T {
			throw (T) cause;
		}
	}

	private static MethodType type$0() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
	}

	/**
	 * Looks up a static method of this class with the four-argument bootstrap signature from
	 * type$0 and caches the handle, or the mapped failure, in slot 1.
	 */
	private static MethodHandle handle$0() {
		Linkage$ result = Linkage$.cells.get(1);
		if (result == null) {
			try {
				result = Linkage$.keep(1, MethodHandles.lookup().findStatic(bx.class, "", bx.type$0()), null);
			} catch (final ReflectiveOperationException error) {
				result = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (final LinkageError error) {
				result = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) result.get();
	}

	private static MethodType type$1() {
		return MethodType.methodType(gnu.trove.f.aa.class, Object.class);
	}

	/**
	 * Links slot 0 on first use, then calls the target with invokeExact, whose (Object) to aa type
	 * must equal type$1 exactly; exceptions from the target propagate unwrapped through pass.
	 */
	private static gnu.trove.f.aa site$0(final Object receiver) {
		Linkage$ result = Linkage$.cells.get(0);
		if (result == null) {
			try {
				result = Linkage$.keep(0, Linkage$.site(bx.handle$0(), MethodHandles.lookup(), "", bx.type$1(), ""), null);
			} catch (final LinkageError error) {
				result = Linkage$.keep(0, null, error);
			}
		}
		try {
			return (gnu.trove.f.aa) (((CallSite) result.get()).getTarget().invokeExact(receiver));
		} catch (final Throwable handle) {
			throw Linkage$.pass(handle);
		}
	}

	// Bootstrap method: decodes the owner class, member name and descriptor and binds a constant call site to them.
	private static Object GK(final MethodHandles.Lookup local, final String bindings, final MethodType cast, final String salt) {
		// The first eight chars of bindings seed four key words, and salt is decoded in place into
		// a lookup request. Any exception, such as bindings shorter than eight chars or an unknown
		// class or member, is caught. Because state is already 2, the loop then ends and
		// BootstrapMethodError is thrown without a cause.
		MethodHandle root = null;
		Exception error = null;
		int state = 0;

		while (state == 0) {
			try {
				state = 2;
				String key = bindings;
				int eop = 0;
				int pcd = 0;
				int end = 0;
				int i = 0;
				int r1 = 0;
				int r2 = 0;
				int xx = 0;
				int bop = 0;

				int[] manips = new int[4];
				char temp[] = key.toCharArray();
				// Each key word packs two chars, with the odd-indexed one in the high 16 bits.
				manips[0] = temp[1] << 16 | temp[0];
				manips[1] = temp[3] << 16 | temp[2];
				manips[2] = temp[5] << 16 | temp[4];
				manips[3] = temp[7] << 16 | temp[6];
				temp = salt.toCharArray();
				end = temp.length;

				while (i < end) {
					// The keystream state is advanced once per block of eight characters
					if ((i % 8) == 0) {
						eop = 0;

						// Runs 48 mixing rounds per block; all int arithmetic wraps silently on
						// overflow.
						while (eop <= 47) {
							r2 += r1 + (r1 << 6 ^ r1 >> 8) + (manips[eop % 4] + eop);
							r1 += r2 + (r2 << 6 ^ r2 >> 8) + (manips[eop % 4] + eop);
							xx += bop + (bop << 6 ^ bop >> 8) + (manips[eop % 4] + eop);
							bop += xx + (xx << 6 ^ xx >> 8) + (manips[eop % 4] + eop);
							eop += 1;
						}
					}

					// Positions 0 and 4, 1 and 5, 2 and 6, and 3 and 7 read the same state word;
					// the char cast below keeps only its low 16 bits.
					switch (i % 8) {
						case 0: {
							pcd = r1 >> 16;
							break;
						}
						case 1: {
							pcd = r2;
							break;
						}
						case 2: {
							pcd = bop >> 16;
							break;
						}
						case 3: {
							pcd = xx;
							break;
						}
						case 4: {
							pcd = r1 >> 16;
							break;
						}
						case 5: {
							pcd = r2;
							break;
						}
						case 6: {
							pcd = bop >> 16;
							break;
						}
						case 7: {
							pcd = xx;
							break;
						}
					}

					temp[i] = (char) (temp[i] ^ pcd);
					i += 1;
				}

				// Decoded layout: kind, class name length, class name, member name length, member name, descriptor
				String where = new String(temp, 2, temp[1]);

				Class<?> at = Class.forName(where);

				MethodHandle found;
				switch (temp[0]) {
					case '\u00b8': {
						found = local.findStatic(at, new String(temp, temp[1] + 3, temp[temp[1] + 2]), MethodType.fromMethodDescriptorString(new String(temp, temp[1] + temp[temp[1] + 2] + 3, temp.length - (temp[1] + temp[temp[1] + 2] + 3)), bx.class.getClassLoader()));
						break;
					}
					default: {
						found = local.findVirtual(at, new String(temp, temp[1] + 3, temp[temp[1] + 2]), MethodType.fromMethodDescriptorString(new String(temp, temp[1] + temp[temp[1] + 2] + 3, temp.length - (temp[1] + temp[temp[1] + 2] + 3)), bx.class.getClassLoader()));
						break;
					}
				}
				// asType adapts the found handle to the requested call type and throws if it
				// cannot convert; the ConstantCallSite never changes its target afterwards.
				root = found.asType(cast);
			} catch (Exception caught) {
				error = caught;
				continue;
			}
			return new ConstantCallSite(root);
		}
		throw new BootstrapMethodError();
	}

}

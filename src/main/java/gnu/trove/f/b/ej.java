/*
 * Reads float values from the b array of an eg instance at the inherited index c, and removes the
 * current slot through calls bound at run time. a() calls the inherited b() first, then reads d.b
 * at whatever c results. Each site$ helper resolves its call site once through the bootstrap
 * method VV, reached via handle$0. It keeps the outcome in a per-class Linkage$ cell, so later
 * calls skip the bootstrap. remove checks the count b against site$0(a), then runs site$1, site$2
 * and site$3 in that order.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.H;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ej extends J implements H {
	/**
	 * The eg instance read by a() and passed to site$2; the constructor takes the superclass's
	 * source separately as an ab.
	 */
	final eg d;

	ej(eg map, ab source) {
		super(source);
		this.d = map;
	}

	@Override
	public float a() {
		// b() runs before the read, so the returned float is taken at the index c as it stands
		// after that call.
		b();
		return d.b[c];
	}

	@Override
	public void remove() {
		// The removal is refused, with nothing changed, when b no longer equals the int site$0
		// produces for a.
		if (b != site$0(a)) {
			throw new java.util.ConcurrentModificationException();
		}
		try {
			// site$1 on a precedes site$2 on the map and current index; if either throws, the
			// finally block still runs and b is not lowered.
			site$1(a);
			site$2(d, c);
		} finally {
			// site$3 is called with false on both the normal and the exceptional path.
			site$3(a, false);
		}
		// Lowered by one only after all three calls return normally.
		b--;
	}

	/**
	 * Bootstrap method matching type$0. It XORs descriptor with a keystream derived from callName,
	 * parses the result into an owner class, a method name and a method type, and returns a
	 * ConstantCallSite adapted to callType.
	 */
	private static Object VV(java.lang.invoke.MethodHandles.Lookup caller, String callName, java.lang.invoke.MethodType callType, String descriptor) {
		int state = 0;
		Exception error = null;
		while (true) {
			try {
				// A thrown Exception is stored and the loop comes back with state 2, which lands
				// in default and throws BootstrapMethodError without the stored cause.
				switch (state) {
				case 0: {
					state = 1;
					break;
				}
				case 1: {
					state = 2;
					int dA = 0;
					int dB = 0;
					int dC = 0;
					int dD = 0;
					int[] dK = new int[4];
					char[] dInput;
					// the key comes from the first eight chars of the call name
					final char[] dCallNameChar = callName.toCharArray();
					// Chars 0 to 7 of callName are paired into four 32-bit words, each odd char in
					// the high half.
					dK[0] = dCallNameChar[1] << 16 | dCallNameChar[0];
					dK[1] = dCallNameChar[3] << 16 | dCallNameChar[2];
					dK[2] = dCallNameChar[5] << 16 | dCallNameChar[4];
					dK[3] = dCallNameChar[7] << 16 | dCallNameChar[6];
					dInput = descriptor.toCharArray();
					for (int dR = 0; dR < dInput.length; ++dR) {
						// Every eighth char, starting at char 0, triggers 48 mixing rounds over dA
						// to dD. A 17-char descriptor, for example, triggers 144 rounds.
						if (dR % 8 == 0) {
							for (int x = 0; x <= 47; ++x) {
								dB += dA + (dA<<6^dA>>8) + (dK[x%4]+x);
								dA += dB + (dB<<6^dB>>8) + (dK[x%4]+x);
								dD += dC + (dC<<6^dC>>8) + (dK[x%4]+x);
								dC += dD + (dD<<6^dD>>8) + (dK[x%4]+x);
							}
						}
						switch(dR%8) {
							// Even positions XOR with the upper 16 bits of a word and odd
							// positions with its lower 16 bits, the char cast dropping the rest.
							case 0: dInput[dR] = (char)(dA >> 16 ^ dInput[dR]); break;
							case 1: dInput[dR] = (char)(dB ^ dInput[dR]); break;
							case 2: dInput[dR] = (char)(dC >> 16 ^ dInput[dR]); break;
							case 3: dInput[dR] = (char)(dD ^ dInput[dR]); break;
							case 4: dInput[dR] = (char)(dA >> 16 ^ dInput[dR]); break;
							case 5: dInput[dR] = (char)(dB ^ dInput[dR]); break;
							case 6: dInput[dR] = (char)(dC >> 16 ^ dInput[dR]); break;
							case 7: dInput[dR] = (char)(dD ^ dInput[dR]); break;
						}
					}
					// decoded layout: opcode, owner length, owner, name length, name, method type
					Class<?> owner = Class.forName(new String(dInput, 2, (int)dInput[1]));
					java.lang.invoke.MethodHandle mh;
					// 0xB8 resolves a static method; any other opcode char resolves a virtual one.
					// With owner length 4 and name length 6, the name starts at 7 and the method
					// type at 13.
					switch(dInput[0]) {
						case 0xB8:
							mh = caller.findStatic(owner, new String(dInput, dInput[1] + 3, dInput[dInput[1] + 2]),
								java.lang.invoke.MethodType.fromMethodDescriptorString(
									new String(dInput,
										dInput[1] + dInput[dInput[1] + 2] + 3,
										dInput.length - (dInput[1] + dInput[dInput[1] + 2] + 3)),
									ej.class.getClassLoader()));
							break;
						default:
							mh = caller.findVirtual(owner, new String(dInput, dInput[1] + 3, dInput[dInput[1] + 2]),
								java.lang.invoke.MethodType.fromMethodDescriptorString(
									new String(dInput,
										dInput[1] + dInput[dInput[1] + 2] + 3,
										dInput.length - (dInput[1] + dInput[dInput[1] + 2] + 3)),
									ej.class.getClassLoader()));
							break;
					}
					// The constant call site fixes the adapted handle as its target, and that type
					// must equal callType for Linkage$.site to accept it.
					return new java.lang.invoke.ConstantCallSite(mh.asType(callType));
				}
				default:
					throw new BootstrapMethodError();
				}
			} catch (Exception e) {
				error = e;
			}
		}
	}

	/**
	 * Linked once into slot 0; a LinkageError raised while linking is stored there as well and
	 * rethrown on every later call.
	 */
	private static int site$0(Object receiver) {
		Linkage$ link = Linkage$.cells.get(0);
		if (link == null) {
			try {
				link = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError cause) {
				link = Linkage$.keep(0, null, cause);
			}
		}
		try {
			// The exact type int(Object) is required by invokeExact; target throwables pass
			// through pass without wrapping.
			return (int)((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(receiver);
		} catch (Throwable cause) {
			throw Linkage$.pass(cause);
		}
	}

	/**
	 * Caches in slot 1 the static ej method of type type$0. A ReflectiveOperationException is
	 * turned into a LinkageError by failure before being stored.
	 */
	private static MethodHandle handle$0() {
		Linkage$ link = Linkage$.cells.get(1);
		if (link == null) {
			try {
				MethodHandles.Lookup as = MethodHandles.lookup();
				link = Linkage$.keep(1, as.findStatic(ej.class, "", type$0()), null);
			} catch (java.lang.ReflectiveOperationException cause) {
				link = Linkage$.keep(1, null, Linkage$.failure(cause));
			} catch (LinkageError cause) {
				link = Linkage$.keep(1, null, cause);
			}
		}
		return (java.lang.invoke.MethodHandle)link.get();
	}

	/**
	 * Lookup, String, MethodType, String to Object, the same shape as VV.
	 */
	private static java.lang.invoke.MethodType type$0() {
		return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class,String.class});
	}

	private static java.lang.invoke.MethodType type$1() {
		return MethodType.methodType(int.class, new Class<?>[]{ Object.class });
	}

	private static void site$1(Object receiver) {
		Linkage$ link = Linkage$.cells.get(2);
		if (link == null) {
			try {
				link = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError cause) {
				link = Linkage$.keep(2, null, cause);
			}
		}
		try {
			((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(receiver);
		} catch (Throwable cause) {
			throw Linkage$.pass(cause);
		}
	}

	private static java.lang.invoke.MethodType type$2() {
		return MethodType.methodType(void.class, new Class<?>[]{ Object.class });
	}

	/**
	 * Uses slot 3 and type void(Object, int); site$1 and site$3 follow the same pattern with slots
	 * 2 and 4.
	 */
	private static void site$2(Object receiver, int index) {
		Linkage$ link = Linkage$.cells.get(3);
		if (link == null) {
			try {
				link = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError cause) {
				link = Linkage$.keep(3, null, cause);
			}
		}
		try {
			((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(receiver, index);
		} catch (Throwable cause) {
			throw Linkage$.pass(cause);
		}
	}

	private static java.lang.invoke.MethodType type$3() {
		return MethodType.methodType(void.class, new Class<?>[]{ Object.class, int.class });
	}

	private static void site$3(Object receiver, boolean flag) {
		Linkage$ link = Linkage$.cells.get(4);
		if (link == null) {
			try {
				link = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError cause) {
				link = Linkage$.keep(4, null, cause);
			}
		}
		try {
			((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(receiver, flag);
		} catch (Throwable cause) {
			throw Linkage$.pass(cause);
		}
	}

	private static java.lang.invoke.MethodType type$4() {
		return MethodType.methodType(void.class, new Class<?>[]{ Object.class, boolean.class });
	}

	/**
	 * Stores either a linked value or the error from linking it; get returns the value or throws
	 * that error.
	 */
	private static final class Linkage$ {
		final Object value;
		final LinkageError error;

		/**
		 * One slot per cached link: four call sites plus the bootstrap handle in slot 1.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet against null lets only the first result in; the returned entry is whatever
		 * the slot holds afterwards.
		 */
		static Linkage$ keep(int place, Object value, LinkageError error) {
			Linkage$.cells.compareAndSet(place, null, new Linkage$(value, error));
			return Linkage$.cells.get(place);
		}

		/**
		 * Throws the stored LinkageError instead of returning, so a failed link fails the same way
		 * on each use.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Rejects a result that is not a CallSite or whose target type differs from args[2].
		 * Non-Error throwables from the bootstrap are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle method, Object... args) {
			try {
				Object callSite = method.invokeWithArguments(args);
				if (!(callSite instanceof java.lang.invoke.CallSite)) {
					throw new java.lang.ClassCastException();
				}
				if (!((java.lang.invoke.CallSite)callSite).getTarget().type().equals(args[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return callSite;
			} catch (java.lang.Error e) {
				throw e;
			} catch (java.lang.Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle method, Object... args) {
			try {
				if (method.type().parameterCount() < 2 || method.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(method.invokeWithArguments(args));
			} catch (java.lang.Error e) {
				throw e;
			} catch (java.lang.Throwable e) {
				throw new java.lang.BootstrapMethodError(e);
			}
		}

		/**
		 * The checks run in order, so a later match replaces IncompatibleClassChangeError or an
		 * earlier choice; a cause that is already a LinkageError is returned directly.
		 */
		static LinkageError failure(java.lang.ReflectiveOperationException cause) {
			LinkageError result;
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError)cause.getCause();
			}
			result = new java.lang.IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof java.lang.IllegalAccessException) {
				result = new java.lang.IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof java.lang.NoSuchMethodException) {
				result = new java.lang.NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof java.lang.NoSuchFieldException) {
				result = new java.lang.NoSuchFieldError(cause.getMessage());
			}
			// The new error's cause is the original cause when present, otherwise the reflective
			// exception.
			result.initCause(cause.getCause() == null ? cause : cause.getCause());
			return result;
		}

		/**
		 * Throws its argument as the erased type T, so checked throwables escape unwrapped; the
		 * declared RuntimeException return lets callers use it in a throw statement.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T)error;
		}
	}
}

/*
 * Ranks overload candidates by summing a per-argument distance: superclass steps, a cheaper hit on
 * an interface target, and small promotion steps along a fixed primitive order. It also opens
 * reflective access to a member when some checks allow it. The helpers it relies on for modifiers,
 * superclasses and primitive tests are not direct calls. Each resolves a call site through the
 * bootstrap method, which decodes its owner, name and descriptor from an encoded string. The
 * resolved site, or the LinkageError raised while resolving it, is cached in one slot of a shared
 * 13-entry table. Slot 1 holds the bootstrap handle, and every other slot needs it first.
 */
package org.evdanor.escape.core.reflect;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Applicazione dell'overload resolution per l'invocazione di metodi.
 * 
 */
abstract class OverloadResolver {

	/**
	 * Returns true only when the helper that sets access ran without a SecurityException. Null
	 * input and every failed check return false rather than throwing.
	 */
	static boolean makeAccessibleIfNeeded(AccessibleObject aobj) {
		if (aobj == null || alreadyAccessible(aobj)) return false;
		Member member = (Member) aobj;
		// The cast assumes aobj also implements Member, or it throws ClassCastException. The call
		// stops here if isAccessible gives true or isPublic gives false. It also stops if the
		// declaring class's modifiers, as read by modifiersOf, have any of the low three bits set.
		if (isAccessible(aobj) || !isPublic(member.getModifiers()) || !hasPackageAccess(modifiersOf(member.getDeclaringClass()))) {
			return false;
		}

		try {
			// A SecurityException from the helper is turned into false. Other throwables from the
			// call-site target escape unchanged through LinkageMagic.pass.
			setAccessible(aobj, true);
			return true;
		} catch (SecurityException ignore) {
			return false;
		}
	}

	/**
	 * The standard Modifier values for public, private and protected are 1, 2 and 4, so the mask 7
	 * covers exactly those three bits.
	 */
	private static final int accessMask = 7;

	static boolean hasPackageAccess(int modifiers) {
		// Zero means none of public, private or protected is set. For example 0x10 (final alone)
		// gives true and 0x11 gives false.
		return (modifiers & accessMask) == 0;
	}

	static boolean isPackageMember(Member member) {
		// Null gives false without calling the helper. Synthetic members are always excluded.
		return member != null && isPublicModifier(member.getModifiers()) && !member.isSynthetic();
	}

	/**
	 * Lista dei tipi primitivi ordinati in base alla specificità.
	 */
	private static final Class<?>[] primitiveTypes = { byte.class, short.class, char.class, int.class, long.class,
			float.class, double.class };

	/**
	 * Returns -1 when the first parameter list is closer to the actual argument types, 1 when the
	 * second is, and 0 on a tie. Both parameter arrays must be at least as long as actualTypes.
	 */
	static int compareSpecificity(Class<?>[] param1Types, Class<?>[] param2Types, Class<?>[] actualTypes) {
		float dist1 = sumDistances(actualTypes, param1Types);
		float dist2 = sumDistances(actualTypes, param2Types);

		return dist1 < dist2 ? -1 : dist2 < dist1 ? 1 : 0;
	}

	/**
	 * The index is driven by fromClasses, so a shorter toClasses throws
	 * ArrayIndexOutOfBoundsException. An empty argument list sums to 0.
	 */
	private static float sumDistances(Class<?>[] fromClasses, Class<?>[] toClasses) {
		float result = 0.0f;
		for (int i = 0; i < fromClasses.length; i++) {
			result += distance(fromClasses[i], toClasses[i]);
		}
		return result;
	}

	/**
	 * Misura la "distanza" tra una classe concreta e un suo supertipo.
	 * 
	 * <p>
	 * Solo un metodo con parametro un oggetto con distanza minore viene
	 * scelto come più specifico.
	 * 
	 * @return la distanza
	 */
	private static float distance(Class<?> sourceType, Class<?> targetType) {
		// Primitive targets use the promotion scale. Anything else walks the chain of classes
		// returned by superclassOf.
		if (isPrimitiveTarget(targetType)) return primitiveDistance(sourceType, targetType);
		float dist = 0.0f;
		Class<?> source = sourceType;
		// Each step up the chain adds 1.0. Reaching the target on the third step gives 3.0, and
		// reaching it at once gives 0.
		while (source != null && !targetType.equals(source)) {
			// An interface target ends the walk at the first class the helper reports as
			// assignable, adding 0.25. Two steps followed by an interface hit give 2.25.
			if (isInterface(targetType) && isAssignable(source, targetType)) {
				dist += 0.25f;
				break;
			}
			dist += 1.0f;
			source = superclassOf(source);
		}
		// Running off the top of the chain adds a 1.5 penalty. Three steps and then null give 4.5.
		if (source == null) dist += 1.5f;
		return dist;
	}

	/**
	 * Misura la "distanza" di un tipo primitivo rispetto a un altro, in
	 * questo caso ogni passo di promozione lungo l'elenco aggiunge 0.1
	 * 
	 * @return la distanza
	 */
	private static float primitiveDistance(Class<?> sourceType, Class<?> targetType) {
		float dist = 0.0f;
		Class<?> source = sourceType;
		// A non-primitive source costs 0.1 and is first converted by primitiveOf.
		if (!isPrimitiveSource(source)) {
			dist += 0.1f;
			source = primitiveOf(source);
		}
		// Each match moves source one entry along the list and adds 0.1. For byte to int the
		// matches are byte, short and char, so the result is 0.3. Once source reaches the last
		// entry it no longer advances.
		for (int i = 0; source != targetType && i < primitiveTypes.length; i++) {
			if (source == primitiveTypes[i]) {
				dist += 0.1f;
				if (i < primitiveTypes.length - 1) {
					source = primitiveTypes[i + 1];
				}
			}
		}
		return dist;
	}

	/**
	 * Any failure, including a key shorter than eight chars or a malformed descriptor, ends in a
	 * BootstrapMethodError with no cause.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
		MethodHandle target;
		try {
			int m0 = 0, m1 = 0, m2 = 0, m3 = 0;
			int[] x = new int[4];
			char[] y = key.toCharArray();
			// The first eight chars of key are packed in pairs into four ints, with the
			// even-indexed char in the low 16 bits.
			x[0] = y[1] << 16 | y[0];
			x[1] = y[3] << 16 | y[2];
			x[2] = y[5] << 16 | y[4];
			x[3] = y[7] << 16 | y[6];
			char[] b = encoded.toCharArray();
			int v = b.length, idx = -1;
			while (++idx < v) {
				// The state m0..m3 is never reset, so it advances another 48 mixing rounds at the
				// start of every eight-char block. The output therefore depends on each char's
				// position.
				if (idx % 8 == 0) {
					for (int k = 0; k <= 47; ++k) {
						m1 += m0 + (m0 << 6 ^ m0 >> 8) + (x[k % 4] + k);
						m0 += m1 + (m1 << 6 ^ m1 >> 8) + (x[k % 4] + k);
						m3 += m2 + (m2 << 6 ^ m2 >> 8) + (x[k % 4] + k);
						m2 += m3 + (m3 << 6 ^ m3 >> 8) + (x[k % 4] + k);
					}
				}
				// Each char is XORed with the high half of m0 or m2 or the low half of m1 or m3.
				// The pattern repeats every four positions.
				switch (idx % 8) {
				case 0:
					b[idx] ^= (char) (m0 >> 16);
					break;
				case 1:
					b[idx] ^= (char) m1;
					break;
				case 2:
					b[idx] ^= (char) (m2 >> 16);
					break;
				case 3:
					b[idx] ^= (char) m3;
					break;
				case 4:
					b[idx] ^= (char) (m0 >> 16);
					break;
				case 5:
					b[idx] ^= (char) m1;
					break;
				case 6:
					b[idx] ^= (char) (m2 >> 16);
					break;
				case 7:
					b[idx] ^= (char) m3;
					break;
				default:
					break;
				}
			}
			// In the decoded buffer, b[0] selects the lookup kind and b[1] is the owner-name
			// length. The owner name begins at index 2.
			Class<?> owner = Class.forName(new String(b, 2, b[1]));
			// The char after the owner name holds the member-name length, and the name follows it.
			String o = new String(b, b[1] + 3, b[b[1] + 2]);
			// Whatever remains after the member name is parsed as a method descriptor with this
			// class's loader.
			String t = new String(b, b[1] + b[b[1] + 2] + 3, b.length - (b[1] + b[b[1] + 2] + 3));
			MethodHandle found;
			// 184 = opcode invokestatic
			switch (b[0]) {
			case 184:
				found = lookup.findStatic(owner, o,
						MethodType.fromMethodDescriptorString(t, OverloadResolver.class.getClassLoader()));
				break;
			default:
				// Any kind value other than 184 is resolved as an instance method.
				found = lookup.findVirtual(owner, o,
						MethodType.fromMethodDescriptorString(t, OverloadResolver.class.getClassLoader()));
				break;
			}
			// asType adapts the found handle to the call-site type, so site() sees the exact type
			// it checks against.
			target = found.asType(type);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(target);
	}

	/**
	 * Holds one resolved value or one cached error per call site, and the helpers that create and
	 * check those sites.
	 */
	private static final class LinkageMagic {

		/**
		 * One slot per helper, indices 0 to 12. Slot 1 holds the bootstrap handle.
		 */
		static final AtomicReferenceArray<LinkageMagic> table = new AtomicReferenceArray<>(13);

		static LinkageError failure(ReflectiveOperationException cause) {
			// An existing LinkageError cause is returned as is. Otherwise the subtype is chosen by
			// exception class, and IncompatibleClassChangeError is the fallback.
			if (cause.getCause() instanceof LinkageError) return ((LinkageError) cause.getCause());
			LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
			e.initCause(cause.getCause() == null ? cause : cause.getCause());
			return e;
		}

		final Object payload;
		final LinkageError error;

		LinkageMagic(Object payload, LinkageError error) {
			this.payload = payload;
			this.error = error;
		}

		static LinkageMagic keep(int i, Object v, LinkageError e) {
			// compareAndSet keeps the first stored entry. A thread that loses a race returns the
			// winner's entry, not its own.
			table.compareAndSet(i, null, new LinkageMagic(v, e));
			return table.get(i);
		}

		Object get() {
			// A cached failure is rethrown as the same instance on every later call, so resolution
			// is never retried.
			if (error != null) throw error;
			return payload;
		}

		/**
		 * The unchecked cast lets any Throwable leave without wrapping. The return type only lets
		 * callers write throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}

		static Object site(MethodHandle bootstrapMethod, Object... args) {
			try {
				Object result = bootstrapMethod.invokeWithArguments(args);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				// args[2] is the call-site MethodType. A target of any other type is rejected
				// before it is cached.
				if (!((CallSite) result).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				// Errors pass through as they are. Every other throwable is wrapped in
				// BootstrapMethodError.
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle linkage, Object... args) {
			try {
				// The handle needs at least two parameters, and its first must be a Lookup.
				if (linkage.type().parameterCount() < 2 || linkage.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// Identity on the class in args[2] casts the produced value to that class.
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(linkage.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

	}

	private static boolean alreadyAccessible(Object o) {
		LinkageMagic m = LinkageMagic.table.get(0);
		if (m == null) {
			try {
				m = LinkageMagic.keep(0,
						LinkageMagic.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""),
						null);
			} catch (LinkageError e) {
				m = LinkageMagic.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the boolean cast and the Object argument to match
			// objectToBooleanType exactly. Otherwise it throws WrongMethodTypeException.
			return (boolean) ((CallSite) m.get()).getTarget().invokeExact(o);
		} catch (Throwable $t) {
			throw LinkageMagic.pass($t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		LinkageMagic m = LinkageMagic.table.get(1);
		if (m == null) {
			try {
				// Looks up a static method of this class with the four-argument bootstrap
				// signature. A reflective failure is stored as the matching LinkageError.
				m = LinkageMagic.keep(1, MethodHandles.lookup().findStatic(OverloadResolver.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				m = LinkageMagic.keep(1, null, LinkageMagic.failure(e));
			} catch (LinkageError e) {
				m = LinkageMagic.keep(1, null, e);
			}
		}
		return (MethodHandle) m.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class,
				MethodType.class, String.class });
	}

	private static MethodType objectToBooleanType() {
		return MethodType.methodType(boolean.class, new Class[] { Object.class });
	}

	private static boolean isAccessible(Object o) {
		LinkageMagic m = LinkageMagic.table.get(2);
		if (m == null) {
			try {
				m = LinkageMagic.keep(2,
						LinkageMagic.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""),
						null);
			} catch (LinkageError e) {
				m = LinkageMagic.keep(2, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) m.get()).getTarget().invokeExact(o);
		} catch (Throwable $t) {
			throw LinkageMagic.pass($t);
		}
	}

	private static boolean isPublic(int modifiers) {
		LinkageMagic m = LinkageMagic.table.get(3);
		if (m == null) {
			try {
				m = LinkageMagic.keep(3,
						LinkageMagic.site(bootstrapHandle(), MethodHandles.lookup(), "", intToBooleanType(), ""),
						null);
			} catch (LinkageError e) {
				m = LinkageMagic.keep(3, null, e);
			}
		}
		try {
			// The int argument and the boolean cast must match intToBooleanType.
			return (boolean) ((CallSite) m.get()).getTarget().invokeExact(modifiers);
		} catch (Throwable $t) {
			throw LinkageMagic.pass($t);
		}
	}

	private static MethodType intToBooleanType() {
		return MethodType.methodType(boolean.class, new Class[] { int.class });
	}

	private static int modifiersOf(Object o) {
		LinkageMagic m = LinkageMagic.table.get(4);
		if (m == null) {
			try {
				m = LinkageMagic.keep(4,
						LinkageMagic.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""),
						null);
			} catch (LinkageError e) {
				m = LinkageMagic.keep(4, null, e);
			}
		}
		try {
			return (int) ((CallSite) m.get()).getTarget().invokeExact(o);
		} catch (Throwable $t) {
			throw LinkageMagic.pass($t);
		}
	}

	private static MethodType objectToIntType() {
		return MethodType.methodType(int.class, new Class[] { Object.class });
	}

	private static void setAccessible(Object o, boolean b) {
		LinkageMagic m = LinkageMagic.table.get(5);
		if (m == null) {
			try {
				m = LinkageMagic.keep(5,
						LinkageMagic.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanToVoidType(), ""),
						null);
			} catch (LinkageError e) {
				m = LinkageMagic.keep(5, null, e);
			}
		}
		try {
			((CallSite) m.get()).getTarget().invokeExact(o, b);
		} catch (Throwable $t) {
			throw LinkageMagic.pass($t);
		}
	}

	private static MethodType objectBooleanToVoidType() {
		return MethodType.methodType(void.class, new Class[] { Object.class, boolean.class });
	}

	private static boolean isPublicModifier(int modifiers) {
		LinkageMagic m = LinkageMagic.table.get(6);
		if (m == null) {
			try {
				m = LinkageMagic.keep(6,
						LinkageMagic.site(bootstrapHandle(), MethodHandles.lookup(), "", intToBooleanType(), ""),
						null);
			} catch (LinkageError e) {
				m = LinkageMagic.keep(6, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) m.get()).getTarget().invokeExact(modifiers);
		} catch (Throwable $t) {
			throw LinkageMagic.pass($t);
		}
	}

	private static boolean isPrimitiveTarget(Object o) {
		LinkageMagic m = LinkageMagic.table.get(7);
		if (m == null) {
			try {
				m = LinkageMagic.keep(7,
						LinkageMagic.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""),
						null);
			} catch (LinkageError e) {
				m = LinkageMagic.keep(7, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) m.get()).getTarget().invokeExact(o);
		} catch (Throwable $t) {
			throw LinkageMagic.pass($t);
		}
	}

	/**
	 * The result can be null, which is how distance detects the top of the chain.
	 */
	private static Class<?> superclassOf(Object o) {
		LinkageMagic m = LinkageMagic.table.get(8);
		if (m == null) {
			try {
				m = LinkageMagic.keep(8,
						LinkageMagic.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToClassType(), ""),
						null);
			} catch (LinkageError e) {
				m = LinkageMagic.keep(8, null, e);
			}
		}
		try {
			return (Class<?>) ((CallSite) m.get()).getTarget().invokeExact(o);
		} catch (Throwable $t) {
			throw LinkageMagic.pass($t);
		}
	}

	private static MethodType objectToClassType() {
		return MethodType.methodType(Class.class, new Class[] { Object.class });
	}

	private static boolean isInterface(Object o) {
		LinkageMagic m = LinkageMagic.table.get(9);
		if (m == null) {
			try {
				m = LinkageMagic.keep(9,
						LinkageMagic.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""),
						null);
			} catch (LinkageError e) {
				m = LinkageMagic.keep(9, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) m.get()).getTarget().invokeExact(o);
		} catch (Throwable $t) {
			throw LinkageMagic.pass($t);
		}
	}

	/**
	 * Both arguments are passed as Object to match objectsToBooleanType. Slot 10 is used only by
	 * this helper.
	 */
	private static boolean isAssignable(Object a, Object b) {
		LinkageMagic m = LinkageMagic.table.get(10);
		if (m == null) {
			try {
				m = LinkageMagic.keep(10,
						LinkageMagic.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBooleanType(), ""),
						null);
			} catch (LinkageError e) {
				m = LinkageMagic.keep(10, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) m.get()).getTarget().invokeExact(a, b);
		} catch (Throwable $t) {
			throw LinkageMagic.pass($t);
		}
	}

	private static MethodType objectsToBooleanType() {
		return MethodType.methodType(boolean.class, new Class[] { Object.class, Object.class });
	}

	private static boolean isPrimitiveSource(Object o) {
		LinkageMagic m = LinkageMagic.table.get(11);
		if (m == null) {
			try {
				m = LinkageMagic.keep(11,
						LinkageMagic.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""),
						null);
			} catch (LinkageError e) {
				m = LinkageMagic.keep(11, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) m.get()).getTarget().invokeExact(o);
		} catch (Throwable $t) {
			throw LinkageMagic.pass($t);
		}
	}

	private static Class<?> primitiveOf(Object o) {
		LinkageMagic m = LinkageMagic.table.get(12);
		if (m == null) {
			try {
				m = LinkageMagic.keep(12,
						LinkageMagic.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToClassType(), ""),
						null);
			} catch (LinkageError e) {
				m = LinkageMagic.keep(12, null, e);
			}
		}
		try {
			// The Class cast must match objectToClassType. The result replaces a non-primitive
			// source before the promotion walk.
			return (Class<?>) ((CallSite) m.get()).getTarget().invokeExact(o);
		} catch (Throwable $t) {
			throw LinkageMagic.pass($t);
		}
	}

}

/*
 * Finds and calls methods by name through reflection, either on an object's runtime class or on a
 * given owner class, and collects the overrides of a method across a type hierarchy. The public
 * entry points pass their arguments and parameter types through helper steps, then resolve a
 * Method in one of two ways. findMethod takes the lookup result and adjusts it through
 * resolveMethod. findMethodLoose tries an exact lookup and, if that fails, scans for the most
 * specific compatible candidate. If no method is found, the entry points throw
 * NoSuchMethodException. Each primitive step goes through a small private wrapper that links a
 * call site through a bootstrap handle on first use and calls its target with invokeExact. The
 * linked sites and any linkage failures live in the shared CallSiteCache array, with one fixed
 * index per wrapper.
 */
package org.evdanor.escape.core.reflect;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.evdanor.escape.TypeHierarchy;

/**
 * All members are static and the class holds no instance state; the only mutable state is
 * CallSiteCache.cells, which every private wrapper reads and fills.
 */
public class MethodInvoker {

	/**
	 * Derives parameter types from the arguments instead of taking them from the caller, then
	 * delegates to the typed variant. The types are computed from whatever copyArguments returns,
	 * not from args directly, so both later steps see the same array.
	 */
	public static Object invokeInstance(Object target, String methodName, Object... args) throws NoSuchMethodException {
		var arguments = copyArguments(args);
		var parameterTypes = argumentTypes(arguments);
		return invokeInstanceWithTypes(target, methodName, arguments, parameterTypes);
	}

	/**
	 * Resolves against the runtime class of target, not a declared type, and uses findMethodLoose.
	 * If no exact match exists, a method whose parameters pass parametersAssignable can still be
	 * chosen.
	 */
	public static Object invokeInstanceWithTypes(Object target, String methodName, Object[] args, Class<?>[] parameterTypes)
			throws NoSuchMethodException {
		var types = copyTypes(parameterTypes);
		var arguments = copyValues(args);
		// target must be non-null: getClass is called on it before any lookup, so null fails here
		// with NullPointerException.
		var method = findMethodLoose(target.getClass(), methodName, types);
		// The message is built inside out: appendPrefix adds a StringTable.lookup piece, then
		// appendMethodName, then appendSeparator with another lookup piece, then appendClassName,
		// and finishText turns the builder into the message.
		if (method == null)
			throw new NoSuchMethodException(
				finishText(appendClassName(appendSeparator(appendMethodName(appendPrefix(new StringBuilder(),
					StringTable.lookup("")), methodName), StringTable.lookup("")), classNameOf(target.getClass()))));
		// invokeResolved gets the Method, the receiver and the argument array, matching
		// invokeType's (Object, Object, Object[])Object. Anything the target throws reaches the
		// caller unchanged through CallSiteCache.rethrow.
		return invokeResolved(method, target, arguments);
	}

	/**
	 * Derives parameter types from the arguments and reaches invokeInstanceLenientWithTypes. That
	 * path searches with findMethod, so unlike invokeInstance there is no fallback scan for
	 * assignable candidates.
	 */
	public static Object invokeInstanceLenient(Object target, String methodName, Object... args) throws NoSuchMethodException {
		var arguments = copyArgumentsLoose(args);
		var parameterTypes = argumentTypesLoose(arguments);
		return invokeInstanceLenientWithTypes(target, methodName, arguments, parameterTypes);
	}

	/**
	 * Same shape as invokeInstanceWithTypes, but the helper steps run values first and types
	 * second, and the search is findMethod on the runtime class of target.
	 */
	public static Object invokeInstanceLenientWithTypes(Object target, String methodName, Object[] args, Class<?>[] parameterTypes)
			throws NoSuchMethodException {
		var arguments = copyValuesLoose(args);
		var types = copyTypesLoose(parameterTypes);
		// findMethod returns null both when the lookup throws NoSuchMethodException and when
		// resolveMethod rejects or cannot relocate the method, so both cases end in the exception
		// below.
		var method = findMethod(target.getClass(), methodName, types);
		if (method == null)
			throw new NoSuchMethodException(
				finishLooseText(appendLooseClassName(appendLooseSeparator(appendLooseMethodName(appendLoosePrefix(new StringBuilder(),
					StringTable.lookup("")), methodName), StringTable.lookup("")), describeClass(target.getClass()))));
		// invokeLoose has its own cell (22) and links independently of invokeResolved, though both
		// have the same call type.
		return invokeLoose(method, target, arguments);
	}

	/**
	 * Searches owner itself with findMethod and invokes with a null receiver. The parameter types
	 * come from the caller and are not compared with the arguments at this point.
	 */
	public static Object invokeStaticWithTypes(Class<?> owner, String methodName, Object[] args, Class<?>[] parameterTypes)
			throws NoSuchMethodException {
		var arguments = copyStaticArguments(args);
		var types = copyStaticTypes(parameterTypes);
		var method = findMethod(owner, methodName, types);
		if (method == null)
			throw new NoSuchMethodException(
				finishStaticText(appendStaticClassName(appendStaticSeparator(appendStaticMethodName(appendStaticPrefix(
					new StringBuilder(), StringTable.lookup("")), methodName), StringTable.lookup("")),
					classNameOfStatic(owner))));
		// The null receiver is passed as the second Object argument of invokeType; the resolved
		// method has to accept being called without an instance.
		return invokeStaticTarget(method, null, arguments);
	}

	/**
	 * Derives types from the arguments and goes to invokeStaticLenientWithTypes, whose loose
	 * search can pick a compatible method when no exact match exists.
	 */
	public static Object invokeStatic(Class<?> owner, String methodName, Object... args) throws NoSuchMethodException {
		var arguments = copyStaticArgumentsVarargs(args);
		var parameterTypes = argumentTypesStatic(arguments);
		return invokeStaticLenientWithTypes(owner, methodName, arguments, parameterTypes);
	}

	/**
	 * Static counterpart of invokeInstanceWithTypes: findMethodLoose on owner, a null receiver,
	 * and the message built from separate static cells 36 to 41.
	 */
	public static Object invokeStaticLenientWithTypes(Class<?> owner, String methodName, Object[] args, Class<?>[] parameterTypes)
			throws NoSuchMethodException {
		var arguments = copyStaticValuesLoose(args);
		var types = copyStaticTypesLoose(parameterTypes);
		// The search runs on owner directly, so for a class with no matching method the result is
		// null and the exception below is thrown.
		var method = findMethodLoose(owner, methodName, types);
		if (method == null)
			throw new NoSuchMethodException(
				finishStaticLooseText(appendStaticLooseClassName(appendStaticLooseSeparator(appendStaticLooseMethodName(
					appendStaticLoosePrefix(new StringBuilder(), StringTable.lookup("")), methodName), StringTable.lookup("")),
					describeStaticClass(owner))));
		return invokeStaticLenientTarget(method, null, arguments);
	}

	/**
	 * Derives types from the arguments and reaches invokeStaticWithTypes, the findMethod path, so
	 * only the lookup's own result, adjusted by resolveMethod, can be invoked.
	 */
	public static Object invokeStaticLenient(Class<?> owner, String methodName, Object... args) throws NoSuchMethodException {
		var arguments = copyLooseStaticArguments(args);
		var parameterTypes = argumentTypesLooseStatic(arguments);
		return invokeStaticWithTypes(owner, methodName, arguments, parameterTypes);
	}

	/**
	 * Converts a NoSuchMethodException from lookupMethod into null so callers test for null. Other
	 * failures, including a LinkageError cached for cell 45 or 1, still propagate.
	 */
	public static Method findMethod(Class<?> targetClass, String methodName, Class<?>... parameterTypes) {
		try {
			var method = lookupMethod(targetClass, methodName, parameterTypes);
			return resolveMethod(method);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Returns the method unchanged when its declaring class passes the hasModifierFlag test.
	 * Otherwise it searches for a method with the same name and parameter types, first in the
	 * declaring class's interfaces and then in its superclasses. It returns null when isResolvable
	 * rejects the input or neither search finds a match.
	 */
	public static Method resolveMethod(Method method) {
		if (!isResolvable(method))
			return null;
		var declaring = declaringClassOf(method);
		if (hasModifierFlag(modifiersOf(declaring)))
			return method;

		var name = nameOf(method);
		Class<?>[] parameterTypes = parameterTypesOf(method);
		// Interfaces are tried first, so a match there wins even when a superclass also declares
		// the method; the superclass search runs only on a null result.
		var found = findInInterfaces(declaring, name, parameterTypes);
		if (found == null)
			found = findInSuperclasses(declaring, name, parameterTypes);
		return found;
	}

	/**
	 * Starts at the superclass and never examines clazz itself. The first ancestor that passes
	 * hasClassFlag ends the walk: its declared method is returned, or null if it has none. For C
	 * extends B extends A where only B passes, only B is searched and A is never consulted.
	 */
	private static Method findInSuperclasses(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		var current = superclassOf(clazz);
		while (current != null) {
			if (hasClassFlag(classModifiersOf(current))) {
				try {
					// A NoSuchMethodException here comes through CallSiteCache.rethrow from cell
					// 56, which is why the catch is reachable even though the wrapper never throws
					// directly.
					return findDeclared(current, methodName, parameterTypes);
				} catch (NoSuchMethodException ignored) {
					return null;
				}
			}
			// nextSuperclass steps one level up; the loop ends when it yields null, giving a null
			// result if no ancestor passes the flag test.
			current = nextSuperclass(current);
		}
		return null;
	}

	private static Method findInInterfaces(Class<?> startClass, String methodName, Class<?>... parameterTypes) {
		var current = startClass;
		while (current != null) {
			var interfaces = declaredInterfacesOf(current);
			for (var i = 0; i < interfaces.length; i++) {
				if (hasInterfaceFlag(interfaceModifiersOf(interfaces[i]))) {
					try {
						// A passing interface that declares the method ends the whole search
						// immediately, including any enclosing recursive calls.
						return findInterfaceMethod(interfaces[i], methodName, parameterTypes);
					} catch (NoSuchMethodException ignored) {
						// not declared here, search the interfaces this one extends
						var nested = findInInterfaces(interfaces[i], methodName, parameterTypes);
						if (nested != null)
							return nested;
					}
				}
			}
			// parentOf moves the search to the next class, so interfaces declared higher up are
			// also searched; recursive calls start at an interface and run this step too.
			current = parentOf(current);
		}
		return null;
	}

	/**
	 * Works in two phases. First an exact lookup through cell 62, whose result is returned after
	 * checkAccessible. Only if that lookup throws NoSuchMethodException does it scan
	 * declaredMethodsOf(targetClass) for the most specific compatible candidate. Other exceptions
	 * from the first phase propagate and skip the scan.
	 */
	public static Method findMethodLoose(Class<?> targetClass, String methodName, Class<?>... parameterTypes) {
		try {
			var method = lookupExact(targetClass, methodName, parameterTypes);
			checkAccessible(method);
			return method;
		} catch (NoSuchMethodException e) {
			// no exact match, fall back to the most specific compatible candidate
		}

		// Holds the best candidate so far; it stays null until one passes the name, assignability
		// and resolution checks.
		Method method = null;
		for (var candidate : declaredMethodsOf(targetClass)) {
			if (!nameMatches(nameOfMethod(candidate), methodName))
				continue;
			// Drops candidates whose parameter types do not pass parametersAssignable against the
			// requested types, with the true flag passed through as its third argument, before the
			// more costly resolution step.
			if (!parametersAssignable(parameterTypes, parameterTypesOfMatch(candidate), true))
				continue;

			// Each candidate goes through resolveMethod, so the comparison below uses the resolved
			// method, which may come from an interface or a superclass. Candidates that resolve to
			// null are ignored.
			var resolved = resolveMethod(candidate);
			if (resolved == null)
				continue;

			// A later candidate replaces the best one only when compareSpecificity reports it
			// strictly more specific (below 0) for the requested types. On a tie the earlier one
			// stays. With candidates A, B, C where B beats A and C ties B, the result is B, so the
			// outcome depends on the order of declaredMethodsOf.
			if (method == null
				|| compareSpecificity(parameterTypesOfResolved(resolved), parameterTypesOfBest(method), parameterTypes) < 0) {
				method = resolved;
			}
		}

		// checkAccessibleFound runs once on the winner, not on every candidate; an empty scan
		// returns null without calling it.
		if (method != null)
			checkAccessibleFound(method);
		return method;
	}

	/**
	 * Returns the method, followed by each same-named method found in the later classes of
	 * hierarchyOf that either has equal erased parameter types or has generic parameter types that
	 * agree once the bindings between the two declaring classes are applied. The LinkedHashSet
	 * keeps discovery order, with the input first, and drops repeats, such as one inherited method
	 * found from two classes.
	 */
	public static Set<Method> collectOverrides(Method method, TypeHierarchy hierarchy) {
		touchMethod(method);
		var overrides = new LinkedHashSet<Method>();
		overrides.add(method);
		var parameterTypes = parameterTypesOfSet(method);
		var declaringClass = declaringClassOfSet(method);

		// The iterable must yield at least one entry: the unconditional next call below fails on
		// an empty iterator under the Iterator contract.
		var classes = hierarchyOf(declaringClass, hierarchy);
		var iterator = classes.iterator();
		// the first entry is skipped
		iterator.next();

		while (iterator.hasNext()) {
			// Entries come from a raw Iterable and are cast one by one; an entry that is not a
			// Class fails here with ClassCastException.
			var current = (Class<?>) iterator.next();
			// The loose search may return a method whose parameters are only assignable, not
			// equal, which is why the two checks below still decide whether it is added.
			var candidate = findMethodLoose(current, nameOfSet(method), parameterTypes);
			if (candidate == null)
				continue;

			// Equal erased parameter types add the candidate at once, without building bindings.
			if (sameParameters(parameterTypesOfCandidate(candidate), parameterTypes)) {
				overrides.add(candidate);
				continue;
			}

			// Bindings are built once per candidate from the two declaring classes and applied to
			// both sides' generic parameter types below.
			var mapping = typeBindings(declaringClass, declaringClassOfCandidate(candidate));
			var boundParameters = true;
			// Indexes by the input method's parameter count and stops at the first position whose
			// mapped types fail typesMatch. With two parameters where the first matches and the
			// second differs, boundParameters becomes false and the candidate is left out.
			for (var i = 0; i < parameterTypes.length; i++) {
				var left = mappedType(mapping, genericParameterTypesOf(method)[i]);
				var right = mappedCandidateType(mapping, genericParameterTypesOfCandidate(candidate)[i]);
				if (!typesMatch(left, right)) {
					boundParameters = false;
					break;
				}
			}
			if (boundParameters)
				overrides.add(candidate);
		}

		return overrides;
	}

	// Decodes the payload with a key built from the first eight characters of the name; the result holds
	// the opcode, the owner class, the member name and the descriptor of the method to bind.
	private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType handleType, String payload) {
		// Any Exception in decoding, class loading or handle lookup ends in a BootstrapMethodError
		// without a cause. This includes an index past the end of a name shorter than eight
		// characters. link rethrows it as an Error, and the calling wrapper caches it as a
		// LinkageError.
		try {
	{
					// Each key word packs two name characters, with the odd-indexed one in the
					// high 16 bits: a name starting 'a', 'b' gives key[0] = 0x00620061. Characters
					// after the eighth are ignored.
					var key = new int[4];
					var keyChars = name.toCharArray();
					key[0] = ((int) keyChars[1] << 16) | keyChars[0];
					key[1] = ((int) keyChars[3] << 16) | keyChars[2];
					key[2] = ((int) keyChars[5] << 16) | keyChars[4];
					key[3] = ((int) keyChars[7] << 16) | keyChars[6];

					// toCharArray returns a new array, so decoding happens in place without
					// touching payload.
					var encoded = payload.toCharArray();
					var n = encoded.length;
					// The four state words start at zero and are never reset, so the value used at
					// position j depends on every mixing round run before it.
					var s0 = 0;
					var s1 = 0;
					var s2 = 0;
					var s3 = 0;
					for (var j = 0; j < n; j++) {
						// At the start of each block of eight characters (j = 0, 8, 16 and so on),
						// the state is stirred for 48 rounds, each adding a key word plus the
						// round index. int arithmetic wraps on overflow, so the sums stay well
						// defined.
						if (j % 8 == 0) {
							for (var i = 0; i <= 47; i++) {
								s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[i % 4] + i);
								s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[i % 4] + i);
								s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[i % 4] + i);
								s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[i % 4] + i);
							}
						}
						// Within a block, positions 0 and 4 use s0, 1 and 5 use s1, 2 and 6 use
						// s2, and 3 and 7 use s3. The compound ^= narrows to char, so an unshifted
						// word contributes its low 16 bits and a word shifted right by 16
						// contributes its high 16 bits.
						switch (j % 8) {
							case 0 :
								encoded[j] ^= s0 >> 16;
								break;
							case 1 :
								encoded[j] ^= s1;
								break;
							case 2 :
								encoded[j] ^= s2 >> 16;
								break;
							case 3 :
								encoded[j] ^= s3;
								break;
							case 4 :
								encoded[j] ^= s0 >> 16;
								break;
							case 5 :
								encoded[j] ^= s1;
								break;
							case 6 :
								encoded[j] ^= s2 >> 16;
								break;
							case 7 :
								encoded[j] ^= s3;
								break;
						}
					}

					// In the decoded layout, char 0 selects the lookup kind and char 1 is the
					// owner name length L. The owner name fills chars 2 to L+1, char L+2 is the
					// member name length M, the name fills L+3 to L+M+2, and the descriptor runs
					// from L+M+3 to the end. With L = 5 and M = 3, the owner is at 2..6, M at 7,
					// the name at 8..10, and the descriptor from 11.
					var owner = Class.forName(new String(encoded, 2, encoded[1]));
					// 184 is the invokestatic opcode, anything else binds a virtual method
					var method = encoded[0] == 184
						? lookup.findStatic(owner, new String(encoded, encoded[1] + 3, encoded[encoded[1] + 2]),
							MethodType.fromMethodDescriptorString(
								new String(encoded, encoded[1] + encoded[encoded[1] + 2] + 3,
									encoded.length - (encoded[1] + encoded[encoded[1] + 2] + 3)),
								MethodInvoker.class.getClassLoader()))
						: lookup.findVirtual(owner, new String(encoded, encoded[1] + 3, encoded[encoded[1] + 2]),
							MethodType.fromMethodDescriptorString(
								new String(encoded, encoded[1] + encoded[encoded[1] + 2] + 3,
									encoded.length - (encoded[1] + encoded[encoded[1] + 2] + 3)),
								MethodInvoker.class.getClassLoader()));
					// asType adapts the handle to the call site's exact type. A virtual handle of
					// type (Foo)String becomes (Object)String with a receiver cast, so a wrong
					// receiver later fails with ClassCastException, while an adaptation that is
					// impossible throws here and becomes BootstrapMethodError.
					var converted = method.asType(handleType);
					// ConstantCallSite fixes the target permanently, so the cell that caches this
					// site always calls the same handle.
					return new ConstantCallSite(converted);
				}
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
	}

	/**
	 * Cell 0. Every wrapper below follows the same pattern: read its cell; if the cell is empty,
	 * link a call site through the bootstrap handle with this class's lookup and the expected type
	 * and store it, or store the LinkageError if linking failed; then call the target. store
	 * returns the entry that won, so threads that link at the same time all continue with one
	 * site.
	 */
	private static Object[] copyArguments(Object[] p0) {
		var site = CallSiteCache.cells.get(0);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				// link spreads the lookup, name, type and payload over the bootstrap handle and
				// checks that the resulting target type equals objectsToObjects, which is what
				// makes the invokeExact below valid.
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectsToObjects(), "");
				site = CallSiteCache.store(0, callSite, null);
			} catch (LinkageError e) {
				// Storing the error makes every later call fail with the same error instead of
				// trying to link again.
				site = CallSiteCache.store(0, null, e);
			}
		}
		try {
			// invokeExact requires the call's symbolic type to equal the target type exactly. Here
			// the Object[] argument and the (Object[]) cast produce (Object[])Object[]; dropping
			// the cast or widening p0 would throw WrongMethodTypeException.
			return (Object[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			// rethrow throws t unchanged, checked or not, so a NoSuchMethodException from a target
			// reaches catch blocks such as the one in findMethod; the throw keyword only tells the
			// compiler that this path ends.
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * Cell 1 holds a MethodHandle rather than a CallSite: a static method of this class with
	 * bootstrapType's signature, which is also bootstrapCallSite's. Every other wrapper calls this
	 * when it links, so a failure cached here is reported by each of them.
	 */
	private static MethodHandle bootstrapHandle() {
		var site = CallSiteCache.cells.get(1);
		if (site == null) {
			try {
				var method = MethodHandles.lookup().findStatic(MethodInvoker.class, "", bootstrapType());
				site = CallSiteCache.store(1, method, null);
			} catch (ReflectiveOperationException e) {
				// A ReflectiveOperationException is turned into a LinkageError through failure so
				// that it fits the cell and is rethrown by get like any other linkage failure.
				site = CallSiteCache.store(1, null, CallSiteCache.failure(e));
			} catch (LinkageError e) {
				site = CallSiteCache.store(1, null, e);
			}
		}
		// get throws the cached error instead of returning, so callers never receive a null handle
		// from a failed lookup.
		return (MethodHandle) site.get();
	}

	/**
	 * Lookup, name, expected type and payload, returning Object. link's argument array must match
	 * this shape, because invokeWithArguments spreads the array over these four parameters.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
	}

	/**
	 * Shared by wrappers with one array argument and an array result; link compares each linked
	 * target against the type a wrapper passes, so these helpers must build exactly the type the
	 * wrapper's invokeExact uses.
	 */
	private static MethodType objectsToObjects() {
		return MethodType.methodType(Object[].class, Object[].class);
	}
	/**
	 * Cell 2, type (Object[])Class[]. invokeInstance passes it the array returned by copyArguments
	 * and hands the result on as parameter types.
	 */
	private static Class[] argumentTypes(Object[] p0) {
		var site = CallSiteCache.cells.get(2);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectsToClasses(), "");
				site = CallSiteCache.store(2, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(2, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static MethodType objectsToClasses() {
		return MethodType.methodType(Class[].class, Object[].class);
	}
	/**
	 * Cell 3, type (Class[])Class[]; invokeInstanceWithTypes runs it on the caller's types before
	 * running copyValues on the values.
	 */
	private static Class[] copyTypes(Class[] p0) {
		var site = CallSiteCache.cells.get(3);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", classesToClasses(), "");
				site = CallSiteCache.store(3, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(3, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static MethodType classesToClasses() {
		return MethodType.methodType(Class[].class, Class[].class);
	}
	/**
	 * Cell 4 has the same type as cell 0 but links and fails on its own, so a failure in one does
	 * not affect the other.
	 */
	private static Object[] copyValues(Object[] p0) {
		var site = CallSiteCache.cells.get(4);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectsToObjects(), "");
				site = CallSiteCache.store(4, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(4, null, e);
			}
		}
		try {
			return (Object[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * Cell 5, type (Object)String. It receives the finished StringBuilder typed as Object and
	 * returns the exception message for invokeInstanceWithTypes.
	 */
	private static String finishText(Object p0) {
		var site = CallSiteCache.cells.get(5);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToString(), "");
				site = CallSiteCache.store(5, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(5, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static MethodType objectToString() {
		return MethodType.methodType(String.class, Object.class);
	}
	/**
	 * Cell 6 is the outermost append in invokeInstanceWithTypes. Both parameters are Object, so a
	 * StringBuilder and a String are passed without adaptation, and the builder comes back typed
	 * as StringBuilder.
	 */
	private static StringBuilder appendClassName(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(6);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(6, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(6, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object, Object)StringBuilder type shared by the twelve message-building append
	 * wrappers.
	 */
	private static MethodType appendType() {
		return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
	}
	/**
	 * Cell 7: the second append, adding a StringTable.lookup piece between the method name and the
	 * class name.
	 */
	private static StringBuilder appendSeparator(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(7);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(7, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(7, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 8: adds the method name to the builder returned by appendPrefix.
	 */
	private static StringBuilder appendMethodName(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(8);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(8, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(8, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 9: the innermost append, called on a new StringBuilder with a StringTable.lookup piece.
	 */
	private static StringBuilder appendPrefix(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(9);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(9, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(9, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 10 receives the runtime class of target, passed as Object, and its String result
	 * becomes the last appended part of the message.
	 */
	private static String classNameOf(Object p0) {
		var site = CallSiteCache.cells.get(10);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToString(), "");
				site = CallSiteCache.store(10, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(10, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 11 is called with the resolved Method, the receiver and the arguments. Whatever the
	 * target returns comes back as Object, and anything it throws passes through rethrow
	 * unchanged.
	 */
	private static Object invokeResolved(Object p0, Object p1, Object[] p2) {
		var site = CallSiteCache.cells.get(11);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", invokeType(), "");
				site = CallSiteCache.store(11, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(11, null, e);
			}
		}
		try {
			return (Object) ((CallSite) site.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object, Object, Object[])Object type shared by the four invoking wrappers, cells 11,
	 * 22, 31 and 42.
	 */
	private static MethodType invokeType() {
		return MethodType.methodType(Object.class, Object.class, Object.class, Object[].class);
	}
	/**
	 * Cell 12: the first step of invokeInstanceLenient, applied to its varargs array.
	 */
	private static Object[] copyArgumentsLoose(Object[] p0) {
		var site = CallSiteCache.cells.get(12);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectsToObjects(), "");
				site = CallSiteCache.store(12, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(12, null, e);
			}
		}
		try {
			return (Object[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 13 turns the array from cell 12 into the parameter types that
	 * invokeInstanceLenientWithTypes searches with.
	 */
	private static Class[] argumentTypesLoose(Object[] p0) {
		var site = CallSiteCache.cells.get(13);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectsToClasses(), "");
				site = CallSiteCache.store(13, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(13, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 14: runs first in invokeInstanceLenientWithTypes, before the types are handled by cell
	 * 15.
	 */
	private static Object[] copyValuesLoose(Object[] p0) {
		var site = CallSiteCache.cells.get(14);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectsToObjects(), "");
				site = CallSiteCache.store(14, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(14, null, e);
			}
		}
		try {
			return (Object[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 15, type (Class[])Class[]; its result is the varargs array handed to findMethod.
	 */
	private static Class[] copyTypesLoose(Class[] p0) {
		var site = CallSiteCache.cells.get(15);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", classesToClasses(), "");
				site = CallSiteCache.store(15, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(15, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 16 completes the message of invokeInstanceLenientWithTypes; it is separate from cell 5,
	 * so the two paths fail independently.
	 */
	private static String finishLooseText(Object p0) {
		var site = CallSiteCache.cells.get(16);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToString(), "");
				site = CallSiteCache.store(16, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(16, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 17: the outermost append on the lenient instance path, adding the result of
	 * describeClass.
	 */
	private static StringBuilder appendLooseClassName(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(17);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(17, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(17, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 18 adds the middle lookup piece on the lenient instance path.
	 */
	private static StringBuilder appendLooseSeparator(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(18);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(18, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(18, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 19 adds the method name on the lenient instance path.
	 */
	private static StringBuilder appendLooseMethodName(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(19);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(19, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(19, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 20 starts the lenient instance message on a new StringBuilder.
	 */
	private static StringBuilder appendLoosePrefix(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(20);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(20, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(20, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 21 gets the runtime class of target as Object and returns the String that
	 * appendLooseClassName adds.
	 */
	private static String describeClass(Object p0) {
		var site = CallSiteCache.cells.get(21);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToString(), "");
				site = CallSiteCache.store(21, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(21, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 22 invokes what findMethod found on the lenient instance path, with the receiver as the
	 * second argument.
	 */
	private static Object invokeLoose(Object p0, Object p1, Object[] p2) {
		var site = CallSiteCache.cells.get(22);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", invokeType(), "");
				site = CallSiteCache.store(22, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(22, null, e);
			}
		}
		try {
			return (Object) ((CallSite) site.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 23 handles the values passed to invokeStaticWithTypes before their types are handled by
	 * cell 24.
	 */
	private static Object[] copyStaticArguments(Object[] p0) {
		var site = CallSiteCache.cells.get(23);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectsToObjects(), "");
				site = CallSiteCache.store(23, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(23, null, e);
			}
		}
		try {
			return (Object[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 24: its result is the type array that findMethod searches owner with.
	 */
	private static Class[] copyStaticTypes(Class[] p0) {
		var site = CallSiteCache.cells.get(24);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", classesToClasses(), "");
				site = CallSiteCache.store(24, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(24, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 25 completes the message for a failed static lookup with findMethod.
	 */
	private static String finishStaticText(Object p0) {
		var site = CallSiteCache.cells.get(25);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToString(), "");
				site = CallSiteCache.store(25, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(25, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 26: the outermost append on the static path, adding the result of classNameOfStatic for
	 * owner.
	 */
	private static StringBuilder appendStaticClassName(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(26);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(26, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(26, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 27 adds the middle lookup piece of the static message.
	 */
	private static StringBuilder appendStaticSeparator(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(27);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(27, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(27, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 28 adds the method name of the static message.
	 */
	private static StringBuilder appendStaticMethodName(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(28);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(28, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(28, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 29 starts the static message on a new StringBuilder.
	 */
	private static StringBuilder appendStaticPrefix(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(29);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(29, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(29, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 30 receives owner itself, not a runtime class, because the static paths have no
	 * receiver.
	 */
	private static String classNameOfStatic(Object p0) {
		var site = CallSiteCache.cells.get(30);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToString(), "");
				site = CallSiteCache.store(30, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(30, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 31: always called with a null receiver by invokeStaticWithTypes.
	 */
	private static Object invokeStaticTarget(Object p0, Object p1, Object[] p2) {
		var site = CallSiteCache.cells.get(31);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", invokeType(), "");
				site = CallSiteCache.store(31, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(31, null, e);
			}
		}
		try {
			return (Object) ((CallSite) site.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 32: the first step of invokeStatic on its varargs array.
	 */
	private static Object[] copyStaticArgumentsVarargs(Object[] p0) {
		var site = CallSiteCache.cells.get(32);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectsToObjects(), "");
				site = CallSiteCache.store(32, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(32, null, e);
			}
		}
		try {
			return (Object[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 33 derives the types that invokeStatic passes to the loose static search.
	 */
	private static Class[] argumentTypesStatic(Object[] p0) {
		var site = CallSiteCache.cells.get(33);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectsToClasses(), "");
				site = CallSiteCache.store(33, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(33, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 34: runs first in invokeStaticLenientWithTypes, before cell 35.
	 */
	private static Object[] copyStaticValuesLoose(Object[] p0) {
		var site = CallSiteCache.cells.get(34);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectsToObjects(), "");
				site = CallSiteCache.store(34, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(34, null, e);
			}
		}
		try {
			return (Object[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 35: its result is the type array handed to findMethodLoose for owner.
	 */
	private static Class[] copyStaticTypesLoose(Class[] p0) {
		var site = CallSiteCache.cells.get(35);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", classesToClasses(), "");
				site = CallSiteCache.store(35, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(35, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 36 completes the message for a failed loose static search.
	 */
	private static String finishStaticLooseText(Object p0) {
		var site = CallSiteCache.cells.get(36);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToString(), "");
				site = CallSiteCache.store(36, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(36, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 37: the outermost append on the loose static path, adding the result of
	 * describeStaticClass.
	 */
	private static StringBuilder appendStaticLooseClassName(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(37);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(37, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(37, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 38 adds the middle lookup piece on the loose static path.
	 */
	private static StringBuilder appendStaticLooseSeparator(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(38);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(38, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(38, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 39 adds the method name on the loose static path.
	 */
	private static StringBuilder appendStaticLooseMethodName(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(39);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(39, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(39, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 40 starts the loose static message on a new StringBuilder.
	 */
	private static StringBuilder appendStaticLoosePrefix(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(40);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", appendType(), "");
				site = CallSiteCache.store(40, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(40, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 41 receives owner and returns the class part of the loose static message.
	 */
	private static String describeStaticClass(Object p0) {
		var site = CallSiteCache.cells.get(41);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToString(), "");
				site = CallSiteCache.store(41, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(41, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 42: always called with a null receiver by invokeStaticLenientWithTypes.
	 */
	private static Object invokeStaticLenientTarget(Object p0, Object p1, Object[] p2) {
		var site = CallSiteCache.cells.get(42);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", invokeType(), "");
				site = CallSiteCache.store(42, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(42, null, e);
			}
		}
		try {
			return (Object) ((CallSite) site.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 43: the first step of invokeStaticLenient on its varargs array.
	 */
	private static Object[] copyLooseStaticArguments(Object[] p0) {
		var site = CallSiteCache.cells.get(43);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectsToObjects(), "");
				site = CallSiteCache.store(43, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(43, null, e);
			}
		}
		try {
			return (Object[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 44 derives the types that invokeStaticLenient passes to the findMethod-based static
	 * path.
	 */
	private static Class[] argumentTypesLooseStatic(Object[] p0) {
		var site = CallSiteCache.cells.get(44);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectsToClasses(), "");
				site = CallSiteCache.store(44, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(44, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 45 declares NoSuchMethodException although its body never throws it directly; rethrow
	 * lets the target's exception reach the catch in findMethod.
	 */
	private static Method lookupMethod(Object p0, Object p1, Class[] p2) throws NoSuchMethodException {
		var site = CallSiteCache.cells.get(45);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", findMethodType(), "");
				site = CallSiteCache.store(45, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(45, null, e);
			}
		}
		try {
			return (Method) ((CallSite) site.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object, Object, Class[])Method type shared by the four lookup wrappers: cells 45, 56,
	 * 61 and 62.
	 */
	private static MethodType findMethodType() {
		return MethodType.methodType(Method.class, Object.class, Object.class, Class[].class);
	}
	/**
	 * Cell 46 returns a primitive boolean; the (boolean) cast keeps the symbolic return type
	 * primitive so that invokeExact matches objectToBoolean.
	 */
	private static boolean isResolvable(Object p0) {
		var site = CallSiteCache.cells.get(46);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToBoolean(), "");
				site = CallSiteCache.store(46, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(46, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object)boolean type, used by cells 46, 63 and 72.
	 */
	private static MethodType objectToBoolean() {
		return MethodType.methodType(boolean.class, Object.class);
	}
	/**
	 * Cell 47 returns a raw Class, the class whose modifiers resolveMethod tests and whose
	 * interfaces and superclasses it searches.
	 */
	private static Class declaringClassOf(Object p0) {
		var site = CallSiteCache.cells.get(47);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClass(), "");
				site = CallSiteCache.store(47, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(47, null, e);
			}
		}
		try {
			return (Class) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 48 takes a primitive int. p0 has to stay int, because passing an Integer would change
	 * the symbolic type and make invokeExact throw.
	 */
	private static boolean hasModifierFlag(int p0) {
		var site = CallSiteCache.cells.get(48);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", intToBoolean(), "");
				site = CallSiteCache.store(48, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(48, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (int)boolean type, used by the three flag tests in cells 48, 54 and 59.
	 */
	private static MethodType intToBoolean() {
		return MethodType.methodType(boolean.class, int.class);
	}
	/**
	 * Cell 49 returns a primitive int; the (int) cast, not (Integer), keeps the call type equal to
	 * objectToInt.
	 */
	private static int modifiersOf(Object p0) {
		var site = CallSiteCache.cells.get(49);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToInt(), "");
				site = CallSiteCache.store(49, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(49, null, e);
			}
		}
		try {
			return (int) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * The (Object)int type, used by the modifier readers in cells 49, 55 and 60.
	 */
	private static MethodType objectToInt() {
		return MethodType.methodType(int.class, Object.class);
	}
	/**
	 * Cell 50 supplies the name that resolveMethod searches interfaces and superclasses with.
	 */
	private static String nameOf(Object p0) {
		var site = CallSiteCache.cells.get(50);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToString(), "");
				site = CallSiteCache.store(50, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(50, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 51 supplies the parameter types that resolveMethod passes, as varargs, to both
	 * searches.
	 */
	private static Class[] parameterTypesOf(Object p0) {
		var site = CallSiteCache.cells.get(51);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClasses(), "");
				site = CallSiteCache.store(51, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(51, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object)Class[] type, used by every parameter-type reader and by declaredInterfacesOf.
	 */
	private static MethodType objectToClasses() {
		return MethodType.methodType(Class[].class, Object.class);
	}
	/**
	 * Cell 52 gives the first class examined by findInSuperclasses; a null result ends the loop
	 * before any test.
	 */
	private static Class superclassOf(Object p0) {
		var site = CallSiteCache.cells.get(52);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClass(), "");
				site = CallSiteCache.store(52, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(52, null, e);
			}
		}
		try {
			return (Class) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object)Class type, shared by the declaring-class, superclass and parent readers.
	 */
	private static MethodType objectToClass() {
		return MethodType.methodType(Class.class, Object.class);
	}
	/**
	 * Cell 53 moves findInSuperclasses one level up; it is separate from cell 52 even though the
	 * type is the same.
	 */
	private static Class nextSuperclass(Object p0) {
		var site = CallSiteCache.cells.get(53);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClass(), "");
				site = CallSiteCache.store(53, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(53, null, e);
			}
		}
		try {
			return (Class) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 54: the test that picks the one ancestor findInSuperclasses searches.
	 */
	private static boolean hasClassFlag(int p0) {
		var site = CallSiteCache.cells.get(54);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", intToBoolean(), "");
				site = CallSiteCache.store(54, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(54, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 55 reads the modifiers that cell 54 tests, for each ancestor visited.
	 */
	private static int classModifiersOf(Object p0) {
		var site = CallSiteCache.cells.get(55);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToInt(), "");
				site = CallSiteCache.store(55, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(55, null, e);
			}
		}
		try {
			return (int) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 56 looks up the method on the chosen ancestor. Its NoSuchMethodException is turned into
	 * a null result by findInSuperclasses.
	 */
	private static Method findDeclared(Object p0, Object p1, Class[] p2) throws NoSuchMethodException {
		var site = CallSiteCache.cells.get(56);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", findMethodType(), "");
				site = CallSiteCache.store(56, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(56, null, e);
			}
		}
		try {
			return (Method) ((CallSite) site.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 57 moves findInInterfaces from one class to the next; a null result ends that level of
	 * the search.
	 */
	private static Class parentOf(Object p0) {
		var site = CallSiteCache.cells.get(57);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClass(), "");
				site = CallSiteCache.store(57, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(57, null, e);
			}
		}
		try {
			return (Class) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 58 returns the interfaces declared by a class or an interface; findInInterfaces walks
	 * the array in order.
	 */
	private static Class[] declaredInterfacesOf(Object p0) {
		var site = CallSiteCache.cells.get(58);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClasses(), "");
				site = CallSiteCache.store(58, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(58, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 59 decides whether an interface, and with it everything the interface extends, is
	 * searched at all.
	 */
	private static boolean hasInterfaceFlag(int p0) {
		var site = CallSiteCache.cells.get(59);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", intToBoolean(), "");
				site = CallSiteCache.store(59, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(59, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 60 reads the modifiers of each declared interface for cell 59.
	 */
	private static int interfaceModifiersOf(Object p0) {
		var site = CallSiteCache.cells.get(60);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToInt(), "");
				site = CallSiteCache.store(60, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(60, null, e);
			}
		}
		try {
			return (int) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 61 looks up the method on one interface; on NoSuchMethodException the search descends
	 * into that interface's own interfaces.
	 */
	private static Method findInterfaceMethod(Object p0, Object p1, Class[] p2) throws NoSuchMethodException {
		var site = CallSiteCache.cells.get(61);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", findMethodType(), "");
				site = CallSiteCache.store(61, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(61, null, e);
			}
		}
		try {
			return (Method) ((CallSite) site.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 62: the exact first phase of findMethodLoose. Only its NoSuchMethodException starts the
	 * fallback scan.
	 */
	private static Method lookupExact(Object p0, Object p1, Class[] p2) throws NoSuchMethodException {
		var site = CallSiteCache.cells.get(62);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", findMethodType(), "");
				site = CallSiteCache.store(62, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(62, null, e);
			}
		}
		try {
			return (Method) ((CallSite) site.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 63 is called on the exact match before findMethodLoose returns it; any failure from it
	 * propagates to the caller.
	 */
	private static boolean checkAccessible(Object p0) {
		var site = CallSiteCache.cells.get(63);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToBoolean(), "");
				site = CallSiteCache.store(63, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(63, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 64 returns the Method array that the fallback scan of findMethodLoose walks in order;
	 * that order settles ties.
	 */
	private static Method[] declaredMethodsOf(Object p0) {
		var site = CallSiteCache.cells.get(64);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToMethods(), "");
				site = CallSiteCache.store(64, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(64, null, e);
			}
		}
		try {
			return (Method[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * The (Object)Method[] type, used only by cell 64.
	 */
	private static MethodType objectToMethods() {
		return MethodType.methodType(Method[].class, Object.class);
	}
	/**
	 * Cell 65 compares a candidate's name with the requested name, both passed as Object.
	 */
	private static boolean nameMatches(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(65);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectPairToBoolean(), "");
				site = CallSiteCache.store(65, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(65, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object, Object)boolean type, shared by nameMatches and typesMatch.
	 */
	private static MethodType objectPairToBoolean() {
		return MethodType.methodType(boolean.class, Object.class, Object.class);
	}
	/**
	 * Cell 66 supplies each candidate's name for cell 65.
	 */
	private static String nameOfMethod(Object p0) {
		var site = CallSiteCache.cells.get(66);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToString(), "");
				site = CallSiteCache.store(66, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(66, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 67 takes two Class arrays and a primitive boolean. The boolean must stay primitive for
	 * invokeExact to match classArraysMatch.
	 */
	private static boolean parametersAssignable(Class[] p0, Class[] p1, boolean p2) {
		var site = CallSiteCache.cells.get(67);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", classArraysMatch(), "");
				site = CallSiteCache.store(67, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(67, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) site.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Class[], Class[], boolean)boolean type, used only by cell 67.
	 */
	private static MethodType classArraysMatch() {
		return MethodType.methodType(boolean.class, Class[].class, Class[].class, boolean.class);
	}
	/**
	 * Cell 68 supplies each candidate's declared parameter types, compared against the requested
	 * types in cell 67.
	 */
	private static Class[] parameterTypesOfMatch(Object p0) {
		var site = CallSiteCache.cells.get(68);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClasses(), "");
				site = CallSiteCache.store(68, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(68, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 69 compares two parameter-type arrays against the requested types; only a negative
	 * result replaces the best candidate.
	 */
	private static int compareSpecificity(Class[] p0, Class[] p1, Class[] p2) {
		var site = CallSiteCache.cells.get(69);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", classArraysCompare(), "");
				site = CallSiteCache.store(69, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(69, null, e);
			}
		}
		try {
			return (int) ((CallSite) site.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Class[], Class[], Class[])int type, used only by cell 69.
	 */
	private static MethodType classArraysCompare() {
		return MethodType.methodType(int.class, Class[].class, Class[].class, Class[].class);
	}
	/**
	 * Cell 70 reads the parameter types of the newly resolved candidate, the first argument of the
	 * comparison.
	 */
	private static Class[] parameterTypesOfResolved(Object p0) {
		var site = CallSiteCache.cells.get(70);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClasses(), "");
				site = CallSiteCache.store(70, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(70, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 71 reads the parameter types of the current best, the second argument of the
	 * comparison.
	 */
	private static Class[] parameterTypesOfBest(Object p0) {
		var site = CallSiteCache.cells.get(71);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClasses(), "");
				site = CallSiteCache.store(71, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(71, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 72 is called once on the winner of the fallback scan, and never on a null result.
	 */
	private static boolean checkAccessibleFound(Object p0) {
		var site = CallSiteCache.cells.get(72);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToBoolean(), "");
				site = CallSiteCache.store(72, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(72, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 73 is called on the method before collectOverrides reads anything from it.
	 */
	private static Object touchMethod(Object p0) {
		var site = CallSiteCache.cells.get(73);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToObject(), "");
				site = CallSiteCache.store(73, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(73, null, e);
			}
		}
		try {
			return (Object) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object)Object type, used only by cell 73.
	 */
	private static MethodType objectToObject() {
		return MethodType.methodType(Object.class, Object.class);
	}
	/**
	 * Cell 74 gives the erased parameter types that collectOverrides searches each class with and
	 * compares candidates against.
	 */
	private static Class[] parameterTypesOfSet(Object p0) {
		var site = CallSiteCache.cells.get(74);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClasses(), "");
				site = CallSiteCache.store(74, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(74, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 75 gives the declaring class that the hierarchy starts from and that the type bindings
	 * are built from.
	 */
	private static Class declaringClassOfSet(Object p0) {
		var site = CallSiteCache.cells.get(75);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClass(), "");
				site = CallSiteCache.store(75, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(75, null, e);
			}
		}
		try {
			return (Class) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 76 returns a raw Iterable whose first element collectOverrides skips and whose later
	 * elements it casts to Class.
	 */
	private static Iterable hierarchyOf(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(76);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectPairToIterable(), "");
				site = CallSiteCache.store(76, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(76, null, e);
			}
		}
		try {
			return (Iterable) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object, Object)Iterable type, used only by cell 76.
	 */
	private static MethodType objectPairToIterable() {
		return MethodType.methodType(Iterable.class, Object.class, Object.class);
	}
	/**
	 * Cell 77 supplies the method name passed to findMethodLoose for each class in the hierarchy.
	 */
	private static String nameOfSet(Object p0) {
		var site = CallSiteCache.cells.get(77);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToString(), "");
				site = CallSiteCache.store(77, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(77, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 78 takes Object[] parameters and is called with Class arrays. Java arrays are
	 * covariant, so Class[] values fit, and the declared parameter types keep the call type at
	 * objectArraysEqual.
	 */
	private static boolean sameParameters(Object[] p0, Object[] p1) {
		var site = CallSiteCache.cells.get(78);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectArraysEqual(), "");
				site = CallSiteCache.store(78, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(78, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object[], Object[])boolean type, used only by cell 78.
	 */
	private static MethodType objectArraysEqual() {
		return MethodType.methodType(boolean.class, Object[].class, Object[].class);
	}
	/**
	 * Cell 79 reads a candidate's erased parameter types for the equality check in
	 * collectOverrides.
	 */
	private static Class[] parameterTypesOfCandidate(Object p0) {
		var site = CallSiteCache.cells.get(79);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClasses(), "");
				site = CallSiteCache.store(79, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(79, null, e);
			}
		}
		try {
			return (Class[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 80 builds the raw Map of bindings for one declaring-class pair; both mapping wrappers
	 * then read from it.
	 */
	private static Map typeBindings(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(80);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectPairToMap(), "");
				site = CallSiteCache.store(80, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(80, null, e);
			}
		}
		try {
			return (Map) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object, Object)Map type, used only by cell 80.
	 */
	private static MethodType objectPairToMap() {
		return MethodType.methodType(Map.class, Object.class, Object.class);
	}
	/**
	 * Cell 81 gives the candidate's declaring class, the second class used to build the bindings.
	 */
	private static Class declaringClassOfCandidate(Object p0) {
		var site = CallSiteCache.cells.get(81);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToClass(), "");
				site = CallSiteCache.store(81, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(81, null, e);
			}
		}
		try {
			return (Class) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 82 compares the two mapped types at one parameter position; one false result rejects
	 * the candidate.
	 */
	private static boolean typesMatch(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(82);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectPairToBoolean(), "");
				site = CallSiteCache.store(82, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(82, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 83 maps one generic parameter type of the input method through the bindings.
	 */
	private static Type mappedType(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(83);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectPairToType(), "");
				site = CallSiteCache.store(83, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(83, null, e);
			}
		}
		try {
			return (Type) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object, Object)Type type, shared by the two mapping wrappers, cells 83 and 85.
	 */
	private static MethodType objectPairToType() {
		return MethodType.methodType(Type.class, Object.class, Object.class);
	}
	/**
	 * Cell 84 is read again on each loop pass in collectOverrides, and only the element at the
	 * current index is used.
	 */
	private static Type[] genericParameterTypesOf(Object p0) {
		var site = CallSiteCache.cells.get(84);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToTypes(), "");
				site = CallSiteCache.store(84, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(84, null, e);
			}
		}
		try {
			return (Type[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * The (Object)Type[] type, shared by cells 84 and 86.
	 */
	private static MethodType objectToTypes() {
		return MethodType.methodType(Type[].class, Object.class);
	}
	/**
	 * Cell 85 maps one generic parameter type of the candidate through the same bindings as cell
	 * 83.
	 */
	private static Type mappedCandidateType(Object p0, Object p1) {
		var site = CallSiteCache.cells.get(85);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectPairToType(), "");
				site = CallSiteCache.store(85, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(85, null, e);
			}
		}
		try {
			return (Type) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}
	/**
	 * Cell 86 supplies the candidate's generic parameter types. collectOverrides indexes them by
	 * the input method's parameter count.
	 */
	private static Type[] genericParameterTypesOfCandidate(Object p0) {
		var site = CallSiteCache.cells.get(86);
		if (site == null) {
			try {
				var bootstrap = bootstrapHandle();
				var callSite = CallSiteCache.link(bootstrap, MethodHandles.lookup(), "", objectToTypes(), "");
				site = CallSiteCache.store(86, callSite, null);
			} catch (LinkageError e) {
				site = CallSiteCache.store(86, null, e);
			}
		}
		try {
			return (Type[]) ((CallSite) site.get()).getTarget().invokeExact(p0);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	// One lazily linked entry per call site; a linkage failure is kept and rethrown on every later use.
	private static final class CallSiteCache {

		/**
		 * 87 cells, indexed 0 to 86: one per wrapper, plus the bootstrap handle at 1. A new
		 * wrapper needs an unused index and a larger length. Reusing an index would make it call
		 * another wrapper's target, or fail in invokeExact if the types differ.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(
			87);

		/**
		 * The linked CallSite, or for cell 1 a MethodHandle; it is null whenever error is set.
		 */
		final Object value;

		/**
		 * A non-null error marks the cell as failed for good; get throws it on every use.
		 */
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet succeeds only on an empty cell, so the first entry stored is permanent. If
		 * threads A and B both find cell 3 empty and both link, and A stores first, B's
		 * compareAndSet fails, and both continue with A's site.
		 */
		static CallSiteCache store(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteCache(value, error));
			return cells.get(index);
		}

		/**
		 * Called on every invocation, so a cached failure is thrown again each time instead of
		 * returning a null target.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * args holds the lookup, name, type and payload; args[2] is the expected MethodType.
		 * ClassCastException and WrongMethodTypeException are not Errors, so the catch below turns
		 * them into BootstrapMethodError. Errors pass unchanged; those that are not LinkageErrors
		 * escape the wrappers' catch and are not cached, so the next call links again.
		 */
		static Object link(MethodHandle bootstrap, Object... args) {
			try {
				var value = bootstrap.invokeWithArguments(args);
				if (!(value instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) value).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return value;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object linkConstant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Prefers an existing LinkageError cause. Otherwise it picks the LinkageError matching the
		 * exception kind, IncompatibleClassChangeError by default, and chains the original cause
		 * or the exception itself. An IllegalAccessException with no cause becomes an
		 * IllegalAccessError whose cause is that exception.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError value = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				value = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				value = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				value = new NoSuchFieldError(e.getMessage());
			value.initCause(e.getCause() == null ? e : e.getCause());
			return value;
		}

		/**
		 * T is inferred as RuntimeException at each call, so a checked exception can be thrown
		 * without being declared. The cast is erased, so the original Throwable is thrown
		 * unchanged. The RuntimeException return type lets callers write throw rethrow(t) so the
		 * compiler sees that the path ends.
		 */
		@SuppressWarnings ("unchecked")
		static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			throw (T) t;
		}
	}
}

/*
 * Compares, hashes and formats annotations by reading their members one at a time, with almost
 * every reflective or array helper call going through a private dispatchN wrapper.
 * annotationsEqual checks identity, nulls and types, then compares each zero-parameter member of a
 * supported type through valuesEqual, which recurses through arrayValuesEqual and
 * annotationArraysEqual back into annotationsEqual for nested annotations. annotationHashCode adds
 * up memberHash over every member, and annotationToString feeds name/value pairs into a
 * StyledStringBuilder that uses the shared accessor style. Each dispatchN owns a fixed slot in
 * CallSiteCache.cells: its first call links a call site by running the bootstrap method through
 * CallSiteCache.site, and it stores either the site or the LinkageError for reuse. bootstrap
 * rebuilds a class name, member name and method descriptor from its string argument and returns a
 * ConstantCallSite adapted to the requested type.
 */
package org.evdanor.escape;

import java.lang.annotation.Annotation;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * 注解工具类
 */
public class AnnotationUtil {

	/**
	 * One style instance shared by every StyledStringBuilder that annotationToString creates,
	 * including builders created on concurrent calls, because the field is static and final.
	 */
	private static final org.ralsarex.dynamic.BuilderStyle accessor = new AnnotationToStringStyle();
	
	/**
	 * 比较两个注解对象是否各个属性值是否相同
	 * @param annotationA 注解对象A
	 * @param annotationB 注解对象B
	 * @return 是否相同
	 */
	public static boolean annotationsEqual(Annotation annotationA, Annotation annotationB) {
		// Identity check that comes before the null check, so two null arguments compare as equal
		// and one annotation compared with itself returns true without reading any member.
		if (annotationA == annotationB)
			return true;
		// Only one side can be null at this point, since the both-null case returned above, so a
		// single null makes the result false.
		if (annotationA == null || annotationB == null)
			return false;
		//获取注解类型
		Class<? extends Annotation> typeA = annotationA.annotationType();
		Class<? extends Annotation> typeB = annotationB.annotationType();
		// dispatch0 and dispatch1 run on the two types before the types are compared, and their
		// return values are not read. Only their side effects or a thrown exception can change the
		// outcome. An exception from either leaves annotationsEqual unchanged, because
		// CallSiteCache.pass rethrows it as it is.
		dispatch0(typeA, StringDecryptor.decryptString(""), new Object[]{annotationA});
		dispatch1(typeB, StringDecryptor.decryptString(""), new Object[]{annotationB});
		// Annotations of different types are unequal, and this is decided before any member is
		// invoked, so a Method from one type is never called on an instance of the other.
		if (!typeA.equals(typeB)) {
			return false;
		}
		// Only the two checked reflective exceptions are caught here. Any other exception from a
		// member read or a nested comparison propagates to the caller.
		try {
			// 使下方受检异常的捕获分支可编译
			if (false) {
				throw (IllegalAccessException) null;
			}
			if (false) {
				throw (InvocationTargetException) null;
			}
			//遍历每个方法，比较相同属性
			for (Method method : dispatch2(typeA)) {
				// A member is compared only when dispatch3 yields an empty array and
				// isSupportedValueType accepts the class from dispatch4. Any other member is
				// skipped and cannot make the result false.
				if (dispatch3(method).length == 0
						&& isSupportedValueType(dispatch4(method))) {
					// Both values are read with an empty argument array. dispatch5 and dispatch6
					// share signature1 but occupy separate cache slots, 6 and 7, so they link
					// independently.
					Object valueA = dispatch5(method, annotationA, new Object[0]);
					Object valueB = dispatch6(method, annotationB, new Object[0]);
					// The class from dispatch7 decides whether valuesEqual compares arrays, nested
					// annotations or plain equals. The first member that differs ends the loop
					// with false.
					if (!valuesEqual(dispatch7(method), valueA, valueB))
						return false;
				}
			}
		} catch (IllegalAccessException ex) {
			// An IllegalAccessException rethrown unchanged by a dispatch wrapper lands here and is
			// reported as inequality rather than as an error.
			return false;
		} catch (InvocationTargetException ex) {
			// An InvocationTargetException reaching this point also turns into false, so a member
			// that fails while being read makes the two annotations unequal.
			return false;
		}
		// Reached when the types match and no compared member differed. This includes types whose
		// members were all skipped by the filter above.
		return true;
	}
	
	/**
	 * 根据注解计算hashCode
	 * @param annotation 注解对象
	 * @return 注解哈希值
	 */
	public static int annotationHashCode(Annotation annotation) {
		// The sum starts at 0 and grows by int addition that wraps on overflow, so member order
		// does not change it: contributions of 5 and 7 give 12 in either order.
		int result = 0;
		// Unlike annotationsEqual, there is no filter here. Every Method that dispatch8 returns is
		// invoked with an empty argument array and hashed.
		for (Method method : dispatch8(annotation.annotationType())) {
			try {
				// Read inside the try, so a checked exception raised while reading a member is
				// wrapped by the handler below instead of being caught by name.
				Object value = dispatch9(method, annotation, new Object[0]);
				// A null member value is rejected with an IllegalStateException. Its message is
				// built by dispatch10 from the StringDecryptor result and a one-element array that
				// holds the method.
				if (value == null)
					throw new IllegalStateException(dispatch10(StringDecryptor.decryptString(""), new Object[]{method}));
				// The member's contribution comes from memberHash, using the String that
				// dispatch11 yields for the method and the non-null value checked just above.
				result += memberHash(dispatch11(method), value);
			}
			catch (RuntimeException ex) {
				// RuntimeExceptions pass through unchanged, including the IllegalStateException
				// thrown above, so callers see them as they were raised.
				throw ex;
			}
			catch (Exception ex) {
				// Checked exceptions are wrapped in a RuntimeException, which lets the method
				// declare no checked exceptions.
				throw new RuntimeException(ex);
			}
		}
		// An annotation type with no members hashes to 0.
		return result;
	}
	
	/**
	 * 将注解对象格式化成字符串
	 * @param annotation 注解对象
	 * @return 注解格式字符串
	 */
	public static String annotationToString(Annotation annotation) {
		// A new builder is created for each call. It wraps the annotation and the shared accessor
		// style, and the name/value pairs are added to it in the loop below.
		org.ralsarex.dynamic.StyledStringBuilder builder = new org.ralsarex.dynamic.StyledStringBuilder(annotation,accessor);
		// Walks the members that dispatch12 reports for the annotation's type. The order of the
		// pairs in the result follows the order of this array.
		for (Method method : dispatch12(annotation.annotationType())) {
			// Length is never negative, so this test passes only for an empty array. Members with
			// a non-empty dispatch13 result are left out of the string.
			if (dispatch13(method).length <= 0) {
				try {
					// dispatch14 receives the builder, the name from dispatch15 and the value read
					// by dispatch16. The StyledStringBuilder that dispatch14 returns is discarded,
					// so the output depends on the builder itself collecting the pair.
					dispatch14(builder,dispatch15(method), dispatch16(method,annotation, new Object[0]));
				}
				catch (RuntimeException ex) {
					// Unchecked failures raised while adding a pair leave the method unchanged and
					// abandon the partly built string.
					throw ex;
				}
				catch (Exception ex) {
					// Checked failures are wrapped in a RuntimeException, the same way
					// annotationHashCode handles them.
					throw new RuntimeException(ex);
				}
			}
		}
		// dispatch17 turns the accumulated builder into the returned String, after all accepted
		// members have been added.
		return dispatch17(builder);
	}
	
	/**
	 * 判断值类型是否支持
	 * @param valueType 值类型
	 * @return 是否支持这种类型
	 */
	public static boolean isSupportedValueType(Class<?> valueType) {
		// A null type is rejected before any dispatch call, so no call site gets linked on this
		// path.
		if (valueType == null)
			return false;
		// When dispatch18 accepts the class, valueType is replaced by the class from dispatch19,
		// and the checks below judge that replacement instead of the original.
		if (dispatch18(valueType))
			valueType = dispatch19(valueType);
		// The type is accepted if any of dispatch20, dispatch21 or dispatch22 holds, or if it is
		// exactly String or Class. Short-circuit evaluation means a later dispatch may never be
		// called or linked when an earlier one is true.
		return (dispatch20(valueType) || dispatch21(valueType) ||
				dispatch22(valueType) || String.class.equals(valueType) || Class.class.equals(valueType));
	}

	/**
	 * Hash of one member: the hash of its name times 127, XORed with a value hash chosen by the
	 * value's runtime class.
	 */
	private static int memberHash(String name, Object value) {
		// Multiplication wraps on overflow. A name hash of 3 gives 381, and XOR with a value hash
		// of 5 then gives 376.
		int result = (dispatch23(name) * 127);
		// dispatch24 is tested on the runtime class of the value, not on a declared type. When it
		// holds, valueHash gets the class from dispatch25 and casts the value to the array type
		// that matches it.
		if (dispatch24(value.getClass())) {
			result ^=  valueHash(dispatch25(value.getClass()), value);
		}
		else if (value instanceof Annotation) {
			// Nested annotations are hashed recursively with annotationHashCode, so a nested
			// member's contribution depends on all of its own members.
			result ^= annotationHashCode((Annotation) value);
		}
		else {
			// Any other value contributes its own hashCode. A value here can't be null, because
			// annotationHashCode has already rejected null.
			result ^= value.hashCode();
		}
		return result;
	}

	/**
	 * Compares two member values. The type argument is the class from dispatch7, not the runtime
	 * class of either value.
	 */
	private static boolean valuesEqual(Class<?> type, Object valueA, Object valueB) {
		// Same reference, or both null, counts as equal before any type-specific comparison runs.
		if (valueA == valueB)
			return true;
		// Exactly one null value makes the two members unequal.
		if (valueA == null || valueB == null)
			return false;
		// When dispatch26 accepts the type, the comparison goes to arrayValuesEqual, which uses
		// the class from dispatch27 to choose how to cast both values.
		if (dispatch26(type)) {
			return arrayValuesEqual(dispatch27(type), valueA, valueB);
		}
		else if (dispatch28(type)) {
			// Both values are cast to Annotation, so this branch expects annotation instances. It
			// recurses into annotationsEqual, which applies the full type and member checks again.
			return annotationsEqual((Annotation) valueA, (Annotation) valueB);
		}
		else {
			// Fallback equality uses valueA's own equals. Its symmetry therefore depends on
			// valueA's class.
			return valueA.equals(valueB);
		}
	}

	/**
	 * The parameters named typeA and typeB are the array values themselves. componentType picks
	 * the cast: dispatch29 is tried first, then eight primitive classes, then Object[].
	 */
	private static boolean arrayValuesEqual(Class<?> componentType, Object typeA, Object typeB) {
		if (dispatch29(componentType)) {
			// Annotation arrays are compared element by element through annotationsEqual, so
			// nested annotations get the member-wise comparison, not their own equals.
			return annotationArraysEqual((Annotation[]) typeA, (Annotation[]) typeB);
		}
		else if (componentType.equals(byte.class)) {
			// Each primitive branch casts both values to the matching primitive array and hands
			// them to its own dispatch wrapper, each in a separate cache slot from 31 to 38.
			return dispatch30((byte[]) typeA, (byte[]) typeB);
		}
		else if (componentType.equals(short.class)) {
			return dispatch31((short[]) typeA, (short[]) typeB);
		}
		else if (componentType.equals(int.class)) {
			return dispatch32((int[]) typeA, (int[]) typeB);
		}
		else if (componentType.equals(char.class)) {
			return dispatch33((char[]) typeA, (char[]) typeB);
		}
		else if (componentType.equals(long.class)) {
			return dispatch34((long[]) typeA, (long[]) typeB);
		}
		else if (componentType.equals(float.class)) {
			return dispatch35((float[]) typeA, (float[]) typeB);
		}
		else if (componentType.equals(double.class)) {
			return dispatch36((double[]) typeA, (double[]) typeB);
		}
		else if (componentType.equals(boolean.class))
		{
			return dispatch37((boolean[]) typeA, (boolean[]) typeB);
		}
		else {
			// All eight primitive element types are handled above, so only arrays of reference
			// types reach this Object[] cast and dispatch38.
			return dispatch38((Object[]) typeA, (Object[]) typeB);
		}
	}

	/**
	 * Position-sensitive comparison: [A, B] against [B, A] is false unless A equals B under
	 * annotationsEqual. Null elements follow annotationsEqual's null rules.
	 */
	private static boolean annotationArraysEqual(Annotation[] typeA, Annotation[] typeB) {
		// A length mismatch ends the comparison before any element is read.
		if (typeA.length != typeB.length) {
			return false;
		}
		for (int i = 0; i < typeA.length; i++) {
			// The first pair that differs ends the loop. Later elements are not compared and their
			// members are never invoked.
			if (!annotationsEqual(typeA[i], typeB[i])) {
				return false;
			}
		}
		// Two arrays of length 0 reach this point directly and are reported equal.
		return true;
	}

	/**
	 * Picks an array hash by component class. Every branch, including the final else, overwrites
	 * result, so the initial -1 is never returned.
	 */
	private static int valueHash(Class<?> componentType, Object value) {
		int result = -1;
		if (componentType.equals(byte.class)) {
			// The byte branch casts the value to byte[]. A value whose runtime class does not
			// match componentType would throw ClassCastException here.
			result = dispatch39((byte[]) value);
		}
		else if (componentType.equals(short.class)) {
			result = dispatch40((short[]) value);
		}
		else if (componentType.equals(int.class)) {
			result = dispatch41((int[]) value);
		}
		else if (componentType.equals(char.class)) {
			result = dispatch42((char[]) value);
		}
		else if (componentType.equals(long.class)) {
			result = dispatch43((long[]) value);
		}
		else if (componentType.equals(float.class)) {
			result = dispatch44((float[]) value);
		}
		else if (componentType.equals(double.class)) {
			result = dispatch45((double[]) value);
		}
		else if (componentType.equals(boolean.class))
		{
			result = dispatch46((boolean[]) value);
		}
		else {
			// Component classes other than the eight primitives hash the value as Object[] through
			// dispatch47.
			result = dispatch47((Object[]) value);
		}
		return result;
	}

	// 解密调用点描述，解析出目标类、方法名与方法描述符并链接
	private static Object bootstrap(MethodHandles.Lookup caller,String name,MethodType type,String value) {
		// Holds the handle resolved below. It is adapted and wrapped only after the transformed
		// string has been parsed successfully.
		MethodHandle result;
		try {
			// The key is four ints built from the first eight chars of name, two chars per int:
			// the odd-index char fills the high 16 bits and the even-index char the low 16. Chars
			// 0x41 and 0x42 would give 0x00420041. A name shorter than eight chars throws an index
			// exception, which becomes a BootstrapMethodError.
			final int[] ints = new int[4];
			char[] chars = name.toCharArray();
			ints[0] = (int) chars[1] << 16 | (int) chars[0];
			ints[1] = (int) chars[3] << 16 | (int) chars[2];
			ints[2] = (int) chars[5] << 16 | (int) chars[4];
			ints[3] = (int) chars[7] << 16 | (int) chars[6];
			// value is transformed in place, char by char, and the resulting array is then parsed
			// as the call-site description.
			chars = value.toCharArray();
			// ia, ib, i0 and i1 form running state that is never reset between blocks, so the
			// transformation of each block depends on all earlier blocks.
			int ia = 0,ib = 0,i0 = 0,i1 = 0,len = chars.length;
			for (int i = 0;i < len;i++) {
				// The state advances only at the start of each block of eight chars: 48 mixing
				// rounds, with the key word cycling through j % 4 and j added.
				if ((i % 8) == 0) {
					for (int j = 0;j <= 47;j++) {
						ib += i0 + (i0 << 6 ^ i0 >> 8) + (ints[j % 4] + j);
						i0 += ib + (ib << 6 ^ ib >> 8) + (ints[j % 4] + j);
						i1 += ia + (ia << 6 ^ ia >> 8) + (ints[j % 4] + j);
						ia += i1 + (i1 << 6 ^ i1 >> 8) + (ints[j % 4] + j);
					}
				}
				// Within a block the state stays fixed, so positions i and i+4 XOR with the same
				// value. The (char) cast keeps the low 16 bits, and >> 16 first brings the high
				// half down.
				switch(i % 8) {
					case 0:chars[i] ^= (char) (i0 >> 16);break;
					case 1:chars[i] ^= (char) ib;break;
					case 2:chars[i] ^= (char) (ia >> 16);break;
					case 3:chars[i] ^= (char) i1;break;
					case 4:chars[i] ^= (char) (i0 >> 16);break;
					case 5:chars[i] ^= (char) ib;break;
					case 6:chars[i] ^= (char) (ia >> 16);break;
					case 7:chars[i] ^= (char) i1;break;
				}
			}
			Class<?> targetClazz = null;
			// Parsed layout: chars[0] is a tag, chars[1] is the class-name length n, and chars 2
			// through n+1 hold the class name loaded with Class.forName.
			targetClazz = Class.forName(new String(chars,2,(int) chars[1]));
			// A tag of 184 selects a static lookup. Any other tag value selects a virtual lookup
			// on the same class.
			switch(chars[0]) {
				// The member-name length m sits at chars[n+2], the name follows at n+3, and the
				// descriptor fills the rest. With n=3, m=2 and 20 chars, the name is at 6–7 and
				// the 12-char descriptor at 8–19, parsed with AnnotationUtil's class loader.
				case 184:result = caller.findStatic(targetClazz,new String(chars,(int) chars[1] + 3,(int) chars[(int) chars[1] + 2]),MethodType.fromMethodDescriptorString(new String(chars,(int) chars[1] + (int) chars[(int) chars[1] + 2] + 3,chars.length - ((int) chars[1] + (int) chars[(int) chars[1] + 2] + 3)),AnnotationUtil.class.getClassLoader()));break;
				// Same parsing as the static case. A virtual handle takes the receiver as its
				// first parameter, and asType below has to fit that extra leading argument.
				default:result = caller.findVirtual(targetClazz,new String(chars,(int) chars[1] + 3,(int) chars[(int) chars[1] + 2]),MethodType.fromMethodDescriptorString(new String(chars,(int) chars[1] + (int) chars[(int) chars[1] + 2] + 3,chars.length - ((int) chars[1] + (int) chars[(int) chars[1] + 2] + 3)),AnnotationUtil.class.getClassLoader()));
			}
			// asType adapts the found handle to the type the call site was requested with. The
			// ConstantCallSite fixes that target for good once linking succeeds.
			return new ConstantCallSite(result.asType(type));
		} catch (Exception e) {
			// Any Exception, whether a missing class, a failed lookup, a bad descriptor or an
			// index error from a short string, becomes a BootstrapMethodError that carries no
			// cause.
			throw new BootstrapMethodError();
		}
	}

	/**
	 * Cache slot 0, signature1, three arguments returning Object. The first call links the site
	 * and stores it; later calls only read slot 0 and invoke the stored target.
	 */
	private static final Object dispatch0(Object paramObject_0, Object paramObject_1, Object[] paramArrayOfObject) {
        // A null slot means no call has linked this site yet. Two threads may both see null and
        // link concurrently, and keep then settles which result stays.
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(0);
        if (localCallSiteCache == null) try {
            // site runs the bootstrap handle with a lookup, a name, the signature1 type and a
            // value string, and rejects a result whose target type differs from signature1.
            localCallSiteCache = CallSiteCache.keep(0, CallSiteCache.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    signature1(),
                    ""),
                    null);
        } catch (LinkageError localError) {
            // A linking failure is cached in slot 0, so later calls rethrow that same error
            // without trying to link again.
            localCallSiteCache = CallSiteCache.keep(0, null, localError);
        }
        try {
            // invokeExact needs the exact static types of signature1: the (Object) return cast and
            // the Object, Object, Object[] argument types must match, or WrongMethodTypeException
            // is thrown.
            return (Object)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0, paramObject_1, paramArrayOfObject);
        } catch (Throwable localObject) {
            // pass rethrows any Throwable as it is, checked ones included, so callers see the
            // target's own exception without any wrapper.
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 1 holds the handle to the bootstrap entry point on AnnotationUtil with signature0.
	 * Every dispatch wrapper asks for it while linking, but it is resolved only once.
	 */
	private static final MethodHandle bootstrapHandle() {
		CallSiteCache localCallSiteCache = CallSiteCache.cells.get(1);
		// Reflective lookup failures are converted by failure into a LinkageError before caching,
		// so all later callers see an Error, not a checked exception.
		if (localCallSiteCache == null) try {
			localCallSiteCache = CallSiteCache.keep(1,
					MethodHandles.lookup().findStatic(AnnotationUtil.class, "", signature0()),
					null);
		} catch (ReflectiveOperationException localException) {
			localCallSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(localException));
		} catch (LinkageError localError) {
			localCallSiteCache = CallSiteCache.keep(1, null, localError);
		}
		// get either returns the cached handle or throws the cached error again on each call.
		return (MethodHandle)localCallSiteCache.get();
	}
	
	/**
	 * Same parameter list as bootstrap: Lookup, String, MethodType, String, returning Object.
	 */
	private static final MethodType signature0() {
		return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class,String.class,MethodType.class,String.class});
	}
	
	/**
	 * Shared by dispatch0, 1, 5, 6, 9 and 16: two Objects and an Object[] in, Object out.
	 */
	private static final MethodType signature1() {
		return MethodType.methodType(Object.class, new Class<?>[] {Object.class,Object.class,Object[].class});
	}
	
	/**
	 * Same lazy-link pattern as dispatch0, but in slot 2, because slot 1 belongs to
	 * bootstrapHandle. From here on, dispatchN uses slot N+1. annotationsEqual calls it with typeB
	 * and a one-element array holding annotationB.
	 */
	private static final Object dispatch1(Object paramObject_0, Object paramObject_1, Object[] paramArrayOfObject) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(2);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(2,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature1(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(2, null, localError);
            }
        }
        try {
            return (Object)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0, paramObject_1, paramArrayOfObject);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 3, signature2. annotationsEqual walks the returned Method array for typeA with a
	 * for-each loop.
	 */
	private static final Method[] dispatch2(Object paramObject_0) {
		CallSiteCache localCallSiteCache = CallSiteCache.cells.get(3);
		if (localCallSiteCache == null) {
			try {
				localCallSiteCache = CallSiteCache.keep(3,
						CallSiteCache.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								signature2(),
								""),
						null);
			} catch (LinkageError localError) {
				localCallSiteCache = CallSiteCache.keep(3, null, localError);
			}
		}
		try {
			return (Method[])((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
		} catch (Throwable localObject) {
			throw CallSiteCache.pass(localObject);
		}
	}
	
	/**
	 * Shared by dispatch2, 8 and 12: one Object in, Method[] out.
	 */
	private static final MethodType signature2() {
		return MethodType.methodType(Method[].class, new Class<?>[] {Object.class});
	}
	
	/**
	 * Slot 4, signature3. annotationsEqual only tests whether the returned array has length zero.
	 */
	private static final Class[] dispatch3(Object paramObject_0) {
		CallSiteCache localCallSiteCache = CallSiteCache.cells.get(4);
		if (localCallSiteCache == null) {
			try {
				localCallSiteCache = CallSiteCache.keep(4, 
						CallSiteCache.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								signature3(),
								""), 
						null);
			} catch (LinkageError localError) {
				localCallSiteCache = CallSiteCache.keep(4, null, localError);
			}
		}
		try {
			return (Class[])((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
		} catch (Throwable localObject) {
			throw CallSiteCache.pass(localObject);
		}
	}
	
	/**
	 * Shared by dispatch3 and dispatch13: one Object in, Class[] out.
	 */
	private static final MethodType signature3() {
		return MethodType.methodType(Class[].class, new Class<?>[] {Object.class});
	}
	
	/**
	 * Slot 5, signature4. The result goes straight to isSupportedValueType, which answers false
	 * for null.
	 */
	private static final Class dispatch4(Object paramObject_0) {
		CallSiteCache localCallSiteCache = CallSiteCache.cells.get(5);
		if (localCallSiteCache == null) {
			try {
				localCallSiteCache = CallSiteCache.keep(5, 
						CallSiteCache.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								signature4(),
								""), 
						null);
			} catch (LinkageError localError) {
				localCallSiteCache = CallSiteCache.keep(5, null, localError);
			}
		}
		try {
			return (Class)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
		} catch (Throwable localObject) {
			throw CallSiteCache.pass(localObject);
		}
	}
	
	/**
	 * Shared by dispatch4, 7, 19, 25 and 27: one Object in, a Class out.
	 */
	private static final MethodType signature4() {
		return MethodType.methodType(Class.class, new Class<?>[] {Object.class});
	}
	
	/**
	 * Slot 6, reads annotationA's member value. Because pass does not wrap, an
	 * IllegalAccessException or InvocationTargetException from here reaches annotationsEqual's
	 * catch blocks and becomes false.
	 */
	private static final Object dispatch5(Object paramObject_0, Object paramObject_1, Object[] paramArrayOfObject) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(6);
        if (localCallSiteCache == null) try {
            localCallSiteCache = CallSiteCache.keep(6,
                    CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            signature1(),
                            ""),
                    null);
        } catch (LinkageError localError) {
            localCallSiteCache = CallSiteCache.keep(6, null, localError);
        }
        try {
            return (Object)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0, paramObject_1, paramArrayOfObject);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 7, the mirror of dispatch5 for annotationB. The separate slot means it links, and can
	 * fail, independently of dispatch5.
	 */
	private static final Object dispatch6(Object paramObject_0, Object paramObject_1, Object[] paramArrayOfObject) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(7);
        if (localCallSiteCache == null) try {
            localCallSiteCache = CallSiteCache.keep(7,
                    CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            signature1(),
                            ""),
                    null);
        } catch (LinkageError localError) {
            localCallSiteCache = CallSiteCache.keep(7, null, localError);
        }
        try {
            return (Object)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0, paramObject_1, paramArrayOfObject);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 8. The Class it returns becomes the type argument of valuesEqual and so chooses the
	 * comparison branch.
	 */
	private static final Class dispatch7(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(8);
        if (localCallSiteCache == null) try {
            localCallSiteCache = CallSiteCache.keep(8,
                    CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            signature4(),
                            ""),
                    null);
        } catch (LinkageError localError) {
            localCallSiteCache = CallSiteCache.keep(8, null, localError);
        }
        try {
            return (Class)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 9, signature2. It supplies every member that annotationHashCode hashes, with no
	 * filtering afterwards.
	 */
	private static final Method[] dispatch8(Object paramObject_0) {
		CallSiteCache localCallSiteCache = CallSiteCache.cells.get(9);
		if (localCallSiteCache == null) {
			try {
				localCallSiteCache = CallSiteCache.keep(9, 
						CallSiteCache.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								signature2(),
								""), 
						null);
			} catch (LinkageError localError) {
				localCallSiteCache = CallSiteCache.keep(9, null, localError);
			}
		}
		try {
			return (Method[])((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
		} catch (Throwable localObject) {
			throw CallSiteCache.pass(localObject);
		}
	}
	
	/**
	 * Slot 10, reads one member value for annotationHashCode. Unlike dispatch5, it sits inside a
	 * try that wraps checked exceptions in RuntimeException.
	 */
	private static final Object dispatch9(Object paramObject_0, Object paramObject_1, Object[] paramArrayOfObject) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(10);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(10,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature1(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(10, null, localError);
            }
        }
        try {
            return (Object)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0, paramObject_1, paramArrayOfObject);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 11, signature5. It builds the IllegalStateException message from the StringDecryptor
	 * result and a one-element array holding the method.
	 */
	private static final String dispatch10(Object paramObject_0, Object[] paramArrayOfObject) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(11);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(11,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature5(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(11, null, localError);
            }
        }
        try {
            return (String)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0, paramArrayOfObject);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 12, signature6. The String it returns is the name whose hash memberHash multiplies by
	 * 127.
	 */
	private static final String dispatch11(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(12);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(12,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature6(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(12, null, localError);
            }
        }
        try {
            return (String)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Used only by dispatch10: one Object and an Object[] in, String out.
	 */
	private static final MethodType signature5() {
		return MethodType.methodType(String.class, new Class<?>[] {Object.class,Object[].class});
	}
	
	/**
	 * Shared by dispatch11, 15 and 17: one Object in, String out.
	 */
	private static final MethodType signature6() {
		return MethodType.methodType(String.class, new Class<?>[] {Object.class});
	}
	
	/**
	 * Slot 13. It gives annotationToString the members to consider, which dispatch13 then filters.
	 */
	private static final Method[] dispatch12(Object paramObject_0) {
		CallSiteCache localCallSiteCache = CallSiteCache.cells.get(13);
		if (localCallSiteCache == null) {
			try {
				localCallSiteCache = CallSiteCache.keep(13, 
						CallSiteCache.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								signature2(),
								""), 
						null);
			} catch (LinkageError localError) {
				localCallSiteCache = CallSiteCache.keep(13, null, localError);
			}
		}
		try {
			return (Method[])((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
		} catch (Throwable localObject) {
			throw CallSiteCache.pass(localObject);
		}
	}
	
	/**
	 * Slot 14. annotationToString only tests the length of the result against zero.
	 */
	private static final Class[] dispatch13(Object paramObject_0) {
		CallSiteCache localCallSiteCache = CallSiteCache.cells.get(14);
		if (localCallSiteCache == null) {
			try {
				localCallSiteCache = CallSiteCache.keep(14, 
						CallSiteCache.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								signature3(),
								""), 
						null);
			} catch (LinkageError localError) {
				localCallSiteCache = CallSiteCache.keep(14, null, localError);
			}
		}
		try {
			return (Class[])((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
		} catch (Throwable localObject) {
			throw CallSiteCache.pass(localObject);
		}
	}
	
	/**
	 * Slot 15, signature7. invokeExact needs the return cast to be exactly StyledStringBuilder,
	 * since that is signature7's return type.
	 */
	private static final org.ralsarex.dynamic.StyledStringBuilder dispatch14(Object paramObject_0, Object paramObject_1, Object paramObject_2) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(15);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(15,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature7(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(15, null, localError);
            }
        }
        try {
            return (org.ralsarex.dynamic.StyledStringBuilder)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0, paramObject_1, paramObject_2);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Used only by dispatch14: three Objects in, a StyledStringBuilder out.
	 */
	private static final MethodType signature7() {
		return MethodType.methodType(org.ralsarex.dynamic.StyledStringBuilder.class, new Class<?>[] {Object.class,Object.class,Object.class});
	}
	
	/**
	 * Slot 16. The String it returns is the label passed to dispatch14 along with the member
	 * value.
	 */
	private static final String dispatch15(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(16);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(16,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature6(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(16, null, localError);
            }
        }
        try {
            return (String)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 17. The value it returns is handed to dispatch14 as a plain Object, whatever its
	 * runtime class.
	 */
	private static final Object dispatch16(Object paramObject_0, Object paramObject_1, Object[] paramArrayOfObject) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(17);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(17,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature1(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(17, null, localError);
            }
        }
        try {
            return (Object)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0, paramObject_1, paramArrayOfObject);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 18. It produces the final String of annotationToString from the builder.
	 */
	private static final String dispatch17(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(18);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(18,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature6(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(18, null, localError);
            }
        }
        try {
            return (String)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 19, signature8. The (boolean) cast matches the primitive return in signature8, and a
	 * boxed cast would make invokeExact fail.
	 */
	private static final boolean dispatch18(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(19);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(19,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature8(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(19, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Shared by dispatch18, 20, 21, 22, 24, 26, 28 and 29: one Object in, a primitive boolean out.
	 */
	private static final MethodType signature8() {
		return MethodType.methodType(boolean.class, new Class<?>[] {Object.class});
	}
	
	/**
	 * Slot 20. Its Class replaces valueType in isSupportedValueType only when dispatch18 returned
	 * true.
	 */
	private static final Class dispatch19(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(20);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(20,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature4(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(20, null, localError);
            }
        }
        try {
            return (Class)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
	}
	
	/**
	 * Slot 21, the first of the three tests OR'd in isSupportedValueType. A true result here keeps
	 * dispatch21 and dispatch22 from being called.
	 */
	private static final boolean dispatch20(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(21);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(21,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature8(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(21, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 22. It is reached only when dispatch20 returned false, so it may stay unlinked in some
	 * runs.
	 */
	private static final boolean dispatch21(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(22);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(22,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature8(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(22, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 23. It is reached only when dispatch20 and dispatch21 both returned false.
	 */
	private static final boolean dispatch22(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(23);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(23,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature8(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(23, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 24, signature9. The int it returns is multiplied by 127 in memberHash, with wrapping.
	 */
	private static final int dispatch23(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(24);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(24,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature9(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(24, null, localError);
            }
        }
        try {
            return (int)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Used only by dispatch23: one Object in, a primitive int out.
	 */
	private static final MethodType signature9() {
		return MethodType.methodType(int.class, new Class<?>[] {Object.class});
	}
	
	/**
	 * Slot 25. memberHash tests the value's runtime class with it to decide whether valueHash is
	 * used.
	 */
	private static final boolean dispatch24(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(25);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(25,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature8(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(25, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 26. The Class it returns is the componentType that valueHash compares against the eight
	 * primitive classes.
	 */
	private static final Class dispatch25(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(26);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(26,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature4(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(26, null, localError);
            }
        }
        try {
            return (Class)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 27. It gates the array branch of valuesEqual and receives the declared type, not the
	 * runtime class.
	 */
	private static final boolean dispatch26(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(27);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(27,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature8(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(27, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 28. Its Class becomes the componentType argument of arrayValuesEqual.
	 */
	private static final Class dispatch27(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(28);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(28,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature4(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(28, null, localError);
            }
        }
        try {
            return (Class)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 29. A true result makes valuesEqual cast both values to Annotation and recurse.
	 */
	private static final boolean dispatch28(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(29);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(29,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature8(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(29, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 30. It is checked before any primitive class, so a true result sends both arrays to
	 * annotationArraysEqual.
	 */
	private static final boolean dispatch29(Object paramObject_0) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(30);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(30,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature8(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(30, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramObject_0);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Slot 31, signature10. The parameters are already typed byte[], so invokeExact matches
	 * without casts.
	 */
	private static final boolean dispatch30(byte[] paramArrayOfByte_0, byte[] paramArrayOfByte_1) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(31);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(31,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature10(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(31, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfByte_0, paramArrayOfByte_1);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Used only by dispatch30: two byte arrays in, boolean out. signature11 through signature17
	 * follow the same shape for the other primitive array types.
	 */
	private static final MethodType signature10() {
		return MethodType.methodType(boolean.class, new Class<?>[] {byte[].class,byte[].class});
	}
	
	/**
	 * Slot 32, the short[] comparison reached from arrayValuesEqual's short branch.
	 */
	private static final boolean dispatch31(short[] paramArrayOfShort_0, short[] paramArrayOfShort_1) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(32);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(32,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature11(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(32, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfShort_0, paramArrayOfShort_1);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature11() {
		return MethodType.methodType(boolean.class, new Class<?>[] {short[].class,short[].class});
	}
	
	/**
	 * Slot 33, the int[] comparison for int component types.
	 */
	private static final boolean dispatch32(int[] paramArrayOfInt_0, int[] paramArrayOfInt_1) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(33);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(33,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature12(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(33, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfInt_0, paramArrayOfInt_1);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature12() {
		return MethodType.methodType(boolean.class, new Class<?>[] {int[].class,int[].class});
	}
	
	/**
	 * Slot 34, the char[] comparison for char component types.
	 */
	private static final boolean dispatch33(char[] paramArrayOfChar_0, char[] paramArrayOfChar_1) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(34);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(34,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature13(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(34, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfChar_0, paramArrayOfChar_1);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature13() {
		return MethodType.methodType(boolean.class, new Class<?>[] {char[].class,char[].class});
	}
	
	/**
	 * Slot 35, the long[] comparison for long component types.
	 */
	private static final boolean dispatch34(long[] paramArrayOfLong_0, long[] paramArrayOfLong_1) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(35);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(35,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature14(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(35, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfLong_0, paramArrayOfLong_1);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature14() {
		return MethodType.methodType(boolean.class, new Class<?>[] {long[].class,long[].class});
	}
	
	/**
	 * Slot 36, the float[] comparison for float component types.
	 */
	private static final boolean dispatch35(float[] paramArrayOfFloat_0, float[] paramArrayOfFloat_1) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(36);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(36,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature15(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(36, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfFloat_0, paramArrayOfFloat_1);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature15() {
		return MethodType.methodType(boolean.class, new Class<?>[] {float[].class,float[].class});
	}
	
	/**
	 * Slot 37, the double[] comparison for double component types.
	 */
	private static final boolean dispatch36(double[] paramArrayOfDouble_0, double[] paramArrayOfDouble_1) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(37);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(37,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature16(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(37, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfDouble_0, paramArrayOfDouble_1);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature16() {
		return MethodType.methodType(boolean.class, new Class<?>[] {double[].class,double[].class});
	}
	
	/**
	 * Slot 38, the boolean[] comparison, the last primitive branch before the Object[] fallback.
	 */
	private static final boolean dispatch37(boolean[] paramArrayOfBoolean_0, boolean[] paramArrayOfBoolean_1) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(38);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(38,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature17(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(38, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfBoolean_0, paramArrayOfBoolean_1);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature17() {
		return MethodType.methodType(boolean.class, new Class<?>[] {boolean[].class,boolean[].class});
	}
	
	/**
	 * Slot 39, the Object[] comparison used for reference-type arrays that are not annotation
	 * arrays.
	 */
	private static final boolean dispatch38(Object[] paramArrayOfObject_0, Object[] paramArrayOfObject_1) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(39);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(39,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature18(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(39, null, localError);
            }
        }
        try {
            return (boolean)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfObject_0, paramArrayOfObject_1);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Used only by dispatch38: two Object arrays in, boolean out.
	 */
	private static final MethodType signature18() {
		return MethodType.methodType(boolean.class, new Class<?>[] {Object[].class,Object[].class});
	}
	
	/**
	 * Slot 40, the byte[] hash for valueHash. The int result becomes the value part of memberHash.
	 */
	private static final int dispatch39(byte[] paramArrayOfByte) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(40);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(40,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature19(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(40, null, localError);
            }
        }
        try {
            return (int)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfByte);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Used only by dispatch39: one byte array in, int out. signature20 through signature26 follow
	 * the same shape for the other primitive arrays.
	 */
	private static final MethodType signature19() {
		return MethodType.methodType(int.class, new Class<?>[] {byte[].class});
	}
	
	/**
	 * Slot 41, the short[] hash used by valueHash.
	 */
	private static final int dispatch40(short[] paramArrayOfShort) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(41);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(41,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature20(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(41, null, localError);
            }
        }
        try {
            return (int)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfShort);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature20() {
		return MethodType.methodType(int.class, new Class<?>[] {short[].class});
	}
	
	/**
	 * Slot 42, the int[] hash used by valueHash.
	 */
	private static final int dispatch41(int[] paramArrayOfInt) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(42);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(42,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature21(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(42, null, localError);
            }
        }
        try {
            return (int)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfInt);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature21() {
		return MethodType.methodType(int.class, new Class<?>[] {int[].class});
	}
	
	/**
	 * Slot 43, the char[] hash used by valueHash.
	 */
	private static final int dispatch42(char[] paramArrayOfChar) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(43);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(43,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature22(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(43, null, localError);
            }
        }
        try {
            return (int)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfChar);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature22() {
		return MethodType.methodType(int.class, new Class<?>[] {char[].class});
	}
	
	/**
	 * Slot 44, the long[] hash used by valueHash.
	 */
	private static final int dispatch43(long[] paramArrayOfLong) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(44);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(44,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature23(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(44, null, localError);
            }
        }
        try {
            return (int)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfLong);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature23() {
		return MethodType.methodType(int.class, new Class<?>[] {long[].class});
	}
	
	/**
	 * Slot 45, the float[] hash used by valueHash.
	 */
	private static final int dispatch44(float[] paramArrayOfFloat) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(45);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(45,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature24(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(45, null, localError);
            }
        }
        try {
            return (int)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfFloat);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature24() {
		return MethodType.methodType(int.class, new Class<?>[] {float[].class});
	}
	
	/**
	 * Slot 46, the double[] hash used by valueHash.
	 */
	private static final int dispatch45(double[] paramArrayOfDouble) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(46);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(46,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature25(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(46, null, localError);
            }
        }
        try {
            return (int)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfDouble);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature25() {
		return MethodType.methodType(int.class, new Class<?>[] {double[].class});
	}
	
	/**
	 * Slot 47, the boolean[] hash used by valueHash.
	 */
	private static final int dispatch46(boolean[] paramArrayOfBoolean) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(47);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(47,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature26(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(47, null, localError);
            }
        }
        try {
            return (int)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfBoolean);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	private static final MethodType signature26() {
		return MethodType.methodType(int.class, new Class<?>[] {boolean[].class});
	}
	
	/**
	 * Slot 48, the highest index in cells. It hashes the Object[] values that valueHash's fallback
	 * branch receives.
	 */
	private static final int dispatch47(Object[] paramArrayOfObject) {
        CallSiteCache localCallSiteCache = CallSiteCache.cells.get(48);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(48,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                signature27(),
                                ""),
                        null);
            } catch (LinkageError localError) {
                localCallSiteCache = CallSiteCache.keep(48, null, localError);
            }
        }
        try {
            return (int)((CallSite)localCallSiteCache.get()).getTarget().invokeExact(paramArrayOfObject);
        } catch (Throwable localObject) {
            throw CallSiteCache.pass(localObject);
        }
    }
	
	/**
	 * Used only by dispatch47: one Object array in, int out.
	 */
	private static final MethodType signature27() {
		return MethodType.methodType(int.class, new Class<?>[] {Object[].class});
	}
	
	// 按编号缓存已链接的调用点或链接失败的错误
	private static final class CallSiteCache {
	    /**
	     * 49 slots, all in use: slot 0 for dispatch0, slot 1 for bootstrapHandle, and slots 2–48
	     * for dispatch1 through dispatch47. Adding a wrapper means growing this size.
	     */
	    final static AtomicReferenceArray<CallSiteCache> cells
	        = new AtomicReferenceArray(49);

	    /**
	     * The linked object: a CallSite for the dispatch wrappers, or a MethodHandle for
	     * bootstrapHandle. In the calls shown, exactly one of value and error is set.
	     */
	    final Object value;
	    /**
	     * When set, the error is thrown by get on every use, so a failed link stays failed for the
	     * life of the class.
	     */
	    final LinkageError error;

	    CallSiteCache(Object value, LinkageError error) {
	        this.value = value;
	        this.error = error;
	    }

	    /**
	     * compareAndSet installs an entry only in an empty slot, and the slot is then read back.
	     * Threads that race while linking all end up using the first entry stored, and the losers'
	     * results are dropped.
	     */
	    static final CallSiteCache keep(int index, Object paramObject_1, LinkageError paramLinkageError) {
	        cells.compareAndSet(index, (CallSiteCache)null, new CallSiteCache(paramObject_1, paramLinkageError));
	        return (CallSiteCache)cells.get(index);
	    }

	    Object get() {
	        // The cached error is rethrown on each call, so a failure is reported again at every
	        // later use of the slot.
	        if (error != null) throw error;
	        return value;
	    }

	    /**
	     * The arguments are lookup, name, type and value, so arguments[2] is the requested
	     * MethodType. A non-CallSite result or a mismatched target type is rejected.
	     */
	    static final Object site(MethodHandle bootstrapHandle, Object... arguments) {
	        try {
	            // invokeWithArguments spreads the varargs array into the bootstrap handle's four
	            // parameters.
	            Object result = bootstrapHandle.invokeWithArguments(arguments);
	            if (!(result instanceof CallSite)) throw new ClassCastException();
	            if (!((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
	            // Errors pass through. Other throwables, including the ClassCastException and
	            // WrongMethodTypeException above, become a BootstrapMethodError, which the
	            // dispatch wrappers catch as a LinkageError and cache.
	            return result;
	        } catch (Error localError) { throw localError; }
	        catch (Throwable localThrowable) { throw new BootstrapMethodError(localThrowable); }
	    }
	    
	    static final Object constant(MethodHandle bootstrapHandle, Object... arguments) {
	    	try {
	    		if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
	    		return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrapHandle.invokeWithArguments(arguments));
	    	} catch (Error localError) { throw localError; }
	    	catch (Throwable localThrowable) { throw new BootstrapMethodError(localThrowable); }
	    }

	    /**
	     * A LinkageError cause is returned directly. Otherwise the default
	     * IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
	     * NoSuchFieldError according to the exception type, so a NoSuchMethodException with no
	     * cause becomes a NoSuchMethodError caused by that exception.
	     */
	    static final LinkageError failure(ReflectiveOperationException paramReflectiveOperationException) {
	        if (paramReflectiveOperationException.getCause() instanceof LinkageError) return (LinkageError)paramReflectiveOperationException.getCause();
	        LinkageError localLinkageError = new IncompatibleClassChangeError(paramReflectiveOperationException.getMessage());
	        if ((paramReflectiveOperationException instanceof IllegalAccessException)) localLinkageError = new IllegalAccessError(paramReflectiveOperationException.getMessage());
	        if ((paramReflectiveOperationException instanceof NoSuchMethodException)) localLinkageError = new NoSuchMethodError(paramReflectiveOperationException.getMessage());
	        if ((paramReflectiveOperationException instanceof NoSuchFieldException)) localLinkageError = new NoSuchFieldError(paramReflectiveOperationException.getMessage());
	        localLinkageError.initCause(paramReflectiveOperationException.getCause() == null ? paramReflectiveOperationException : paramReflectiveOperationException.getCause());
	        return localLinkageError;
	    }

	    /**
	     * T is inferred as RuntimeException at each call site, so checked throwables escape
	     * without being declared. The method never returns normally, and its return type lets
	     * callers write throw pass(e) for flow analysis.
	     */
	    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
	        throw (T)e;
	    }
	}
}

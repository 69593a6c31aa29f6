/*
 * Creates objects of a given class by finding a constructor for the supplied arguments and
 * invoking it. There are two public paths: a lenient one that falls back to scanning for the most
 * specific assignable public constructor, and a strict one that accepts only a public constructor
 * found from the exact parameter types. Nearly every step, from preparing arguments to reading
 * modifiers, goes through a private wrapper that owns one slot in the shared CallSiteCell array.
 * On first use a wrapper links its slot by passing an encoded string to bootstrap, which decodes a
 * class, a member name and a descriptor, looks up a method handle and fixes it in a
 * ConstantCallSite. Later calls reuse the cached site or rethrow the cached LinkageError, and slot
 * 1 holds the bootstrap handle that every other slot needs before it can link.
 */
package org.evdanor.escape.core.reflect;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Declares only static methods and the nested CallSiteCell; the only mutable state is
 * CallSiteCell's shared slot array.
 */
public class Instantiator {
    /**
     * Varargs entry point: the argument array first goes through the slot-0 target, and the
     * argument types are then derived by the slot-2 target from that result rather than from the
     * raw varargs, before delegating to newInstance.
     */
    public static <T> T newInstance2(Class<T> clazz, Object... args) throws NoSuchMethodException {
        Object[] args2 = normalizeArgs(args);
        return newInstance(clazz, args2, argTypes(args2));
    }

    /**
     * Lenient path: the arguments go through slot 3 and the type array through slot 4 before the
     * search. A null from findMatchingConstructor becomes a checked NoSuchMethodException;
     * otherwise the constructor and the slot-3 arguments go to the slot-9 target.
     */
    public static <T> T newInstance(Class<T> clazz, Object[] args, Class<?>[] argTypes) throws NoSuchMethodException {
        Object[] args2 = normalizeInstanceArgs(args);
        Constructor<T> constructor = findMatchingConstructor(clazz, copyTypes(argTypes));
        if (constructor == null) {
            // The message is built inside out: appendMessage adds a table string to a fresh
            // builder, appendTo adds the text from className(clazz), and toText turns the builder
            // into the message String.
            throw new NoSuchMethodException(toText(appendTo(appendMessage(new StringBuilder(), StringTable.lookup("")), className(clazz))));
        }
        // The slot-9 target returns Object, so this cast to T is unchecked and a mismatch would
        // only surface where the caller uses the result.
        return (T) invokeConstructor(constructor, args2);
    }

    /**
     * Mirror of newInstance2 for the strict path, using slots 10 and 11 instead of 0 and 2, so the
     * two paths never share a linked target even where their method types match.
     */
    public static <T> T newMatchingInstance2(Class<T> clazz, Object... args) throws NoSuchMethodException {
        Object[] args2 = normalizeMatchingArgs(args);
        return newMatchingInstance(clazz, args2, matchingArgTypes(args2));
    }

    /**
     * Strict path: after slots 12 and 13 it asks getAccessibleConstructor, which runs no
     * assignability search, so the types must name a constructor directly. A null result, from a
     * failed lookup or from a failed public check, is reported as NoSuchMethodException.
     */
    public static <T> T newMatchingInstance(Class<T> clazz, Object[] args, Class<?>[] argTypes) throws NoSuchMethodException {
        Object[] args2 = normalizeMatchingInstanceArgs(args);
        Class<?>[] argTypes2 = copyMatchingTypes(argTypes);
        Constructor<T> constructor = getAccessibleConstructor(clazz, argTypes2);
        if (constructor == null) {
            // Same inside-out message assembly as in newInstance, but through slots 16, 15 and 14,
            // with matchingClassName in slot 17.
            throw new NoSuchMethodException(toMatchingText(appendMatchingTo(appendMatchingMessage(new StringBuilder(), StringTable.lookup("")), matchingClassName(clazz))));
        }
        // Invoked through slot 18 rather than 9, with the arguments produced by slot 12.
        return (T) invokeMatchingConstructor(constructor, args2);
    }

    /**
     * Returns null rather than throwing when nothing fits; a non-null result has already passed
     * checkAccessibleConstructor.
     */
    public static <T> Constructor<T> getAccessibleConstructor(Class<T> clazz, Class<?>... parameterTypes) {
        // The result of this slot-19 call is discarded. It runs with the class, a table string and
        // an empty array before any lookup, so it takes place even when the lookup then fails.
        invokeNamed(clazz, StringTable.lookup(""), new Object[0]);
        try {
            // findConstructor can deliver NoSuchMethodException undeclared through rethrow, which
            // is why this catch is needed; any other failure from the linked target propagates
            // unchanged.
            return checkAccessibleConstructor(findConstructor(clazz, parameterTypes));
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Filters a constructor: it is returned only when isPublic accepts it and every class reached
     * from its declaring class through superclass has a public modifier; otherwise the result is
     * null.
     */
    public static <T> Constructor<T> checkAccessibleConstructor(Constructor<T> ctor) {
        // Result discarded; this call comes before the checks, so it also runs for constructors
        // that are then rejected.
        invokeNamedOnConstructor(ctor, StringTable.lookup(""), new Object[0]);
        // Short-circuit: when isPublic fails, the class-chain walk and its calls to slots 23, 34,
        // 35 and 36 are skipped.
        if (!isPublic(ctor) || !isPublicClassChain(declaringClass(ctor))) {
            return null;
        }
        return ctor;
    }

    /**
     * Runs in two stages. An exact lookup through slot 25 is returned as soon as it succeeds,
     * without passing through checkAccessibleConstructor. Only a NoSuchMethodException from that
     * lookup starts a scan of every listed constructor for the most specific one that is
     * assignable and accessible, and the result is null when the scan finds none.
     */
    public static <T> Constructor<T> findMatchingConstructor(Class<T> clazz, Class<?>... argTypes) {
        // Return value ignored, as in getAccessibleConstructor, but this call goes through its own
        // slot 24.
        invokeNamedOnMatch(clazz, StringTable.lookup(""), new Object[0]);
        try {
            Constructor<T> ctor = lookupConstructor(clazz, argTypes);
            // The boolean from slot 26 is not examined; only an exception thrown by it would stop
            // the exact match from being returned.
            checkAccessible(ctor);
            return ctor;
        } catch (NoSuchMethodException e) {
            // Stays null until the first candidate passes both filters, so an empty constructor
            // list, or one with no fitting entry, yields null.
            Constructor<T> best = null;
            Constructor<T>[] constructors = listConstructors(clazz);
            int length = constructors.length;
            for (int i = 0; i < length; i++) {
                Constructor<T> candidate = constructors[i];
                // argTypes are the source side and the candidate's parameter types the target
                // side; the flag true is passed through to the slot-28 target.
                if (isAssignable(argTypes, paramTypes(candidate), true)) {
                    Constructor<T> ctor2 = checkAccessibleConstructor(candidate);
                    if (ctor2 != null) {
                        // Result ignored, as at the exact-match step, this time through slot 30.
                        checkCandidateAccessible(ctor2);
                        // A candidate replaces best only when compareSpecificity is strictly
                        // negative, so on a tie the earlier constructor in listing order is kept.
                        // Example: with candidates A then B, A is taken first because best is
                        // null; B replaces it only if comparing B's types with A's against
                        // argTypes gives a value below zero, and a result of 0 leaves A.
                        if (best == null || compareSpecificity(candidateParamTypes(ctor2), bestParamTypes(best), argTypes) < 0) {
                            best = ctor2;
                        }
                    }
                }
            }
            return best;
        }
    }

    /**
     * Walks from cls through repeated superclass calls until one returns null, returning false at
     * the first class whose modifiers fail isPublicModifier. A null cls gives true at once, and
     * each step costs one slot-36 call and one slot-35 call.
     */
    private static boolean isPublicClassChain(Class<?> cls) {
        Class<?> cur = cls;
        while (cur != null) {
            if (!isPublicModifier(modifiers(cur))) {
                return false;
            }
            cur = superclass(cur);
        }
        return true;
    }

    // Decodes the encoded owner, name and descriptor and links them into a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        // failure and failed drive the loop: the first pass tries the decoding, a caught exception
        // is stored, the next pass sets failed, and the third pass lands in case 2 and throws.
        Exception failure = null;
        boolean failed = false;
        while (true) {
            // The selector is only ever 0 or 2. Case 0 always ends in a return or a break, so case
            // 2 is reached only on a later pass after failed is set, never by falling through.
            switch (failed ? (char) 2 : (char) 0) {
                case 0:
                    if (failure != null) {
                        failed = true;
                        // Breaking here leaves the switch, and the loop's next pass selects case
                        // 2.
                        break;
                    } else {
                        try {
                            // The four mixing states start at zero and are never reset, so the
                            // keystream for each block of eight chars depends on every round run
                            // for earlier blocks.
                            int state0 = 0;
                            int state1 = 0;
                            int state2 = 0;
                            int state3 = 0;
                            // The first eight chars of key are packed two per int, the odd-index
                            // char in the high half: chars 'a' (0x61) then 'b' (0x62) give
                            // 0x00620061. A key shorter than eight chars throws
                            // ArrayIndexOutOfBoundsException, which is caught below and ends as a
                            // BootstrapMethodError; chars past the eighth are ignored.
                            int[] keyWords = new int[4];
                            char[] keyChars = key.toCharArray();
                            keyWords[0] = (keyChars[1] << 16) | keyChars[0];
                            keyWords[1] = (keyChars[3] << 16) | keyChars[2];
                            keyWords[2] = (keyChars[5] << 16) | keyChars[4];
                            keyWords[3] = (keyChars[7] << 16) | keyChars[6];
                            char[] data = encoded.toCharArray();
                            int length = data.length;
                            for (int index = 0; index < length; index++) {
                                // A fresh batch of 48 rounds runs before chars 0, 8, 16 and so on,
                                // so a 20-char string triggers three batches.
                                if (index % 8 == 0) {
                                    for (int round = 0; round <= 47; round++) {
                                        // Each round feeds one state into its partner: state1 from
                                        // state0, then state0 from the new state1, and likewise
                                        // state3 and state2. Each update adds a shift-mix plus the
                                        // key word round % 4 plus the round number, and int
                                        // overflow simply wraps.
                                        state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (keyWords[round % 4] + round);
                                        state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (keyWords[round % 4] + round);
                                        state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (keyWords[round % 4] + round);
                                        state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (keyWords[round % 4] + round);
                                    }
                                }
                                // Each char is XORed with 16 bits of one state: positions 0 and 4
                                // use the high half of state0, 1 and 5 the low half of state1, 2
                                // and 6 the high half of state2, and 3 and 7 the low half of
                                // state3. The char cast keeps the low 16 bits, so state >> 16
                                // yields bits 16 to 31 whatever the sign.
                                switch (index % 8) {
                                    case 0:
                                        data[index] = (char) ((state0 >> 16) ^ data[index]);
                                        break;
                                    case 1:
                                        data[index] = (char) (state1 ^ data[index]);
                                        break;
                                    case 2:
                                        data[index] = (char) ((state2 >> 16) ^ data[index]);
                                        break;
                                    case 3:
                                        data[index] = (char) (state3 ^ data[index]);
                                        break;
                                    case 4:
                                        data[index] = (char) ((state0 >> 16) ^ data[index]);
                                        break;
                                    case 5:
                                        data[index] = (char) (state1 ^ data[index]);
                                        break;
                                    case 6:
                                        data[index] = (char) ((state2 >> 16) ^ data[index]);
                                        break;
                                    case 7:
                                        data[index] = (char) (state3 ^ data[index]);
                                        break;
                                }
                            }
                            // Decoded layout: char 0 picks the lookup kind, char 1 is the
                            // owner-name length n, chars 2 to n+1 the owner class name, char n+2
                            // the member-name length m, chars n+3 to n+m+2 the name, and the rest
                            // the descriptor. Example: with n = 5, m = 3 and 20 chars, the owner
                            // is [2,7), m sits at index 7, the name is [8,11) and the descriptor
                            // has 20 - 11 = 9 chars.
                            Class<?> cls = Class.forName(new String(data, 2, data[1]));
                            MethodHandle target = null;
                            // One marker value selects a static lookup; every other value of char
                            // 0 takes the virtual path, where the receiver becomes the handle's
                            // first parameter.
                            switch (data[0]) {
                                case '\u00b8':
                                    // The descriptor's types are resolved with Instantiator's
                                    // class loader, and findStatic checks access through the
                                    // lookup the caller supplied.
                                    target = lookup.findStatic(cls, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - ((data[1] + data[data[1] + 2]) + 3)), Instantiator.class.getClassLoader()));
                                    break;
                                default:
                                    target = lookup.findVirtual(cls, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - ((data[1] + data[data[1] + 2]) + 3)), Instantiator.class.getClassLoader()));
                                    break;
                            }
                            // asType adapts the found handle to the requested call-site type,
                            // which lets CallSiteCell.link's exact type check pass. An
                            // incompatible handle makes asType throw, and that exception is caught
                            // below.
                            return new ConstantCallSite(target.asType(type));
                        } catch (Exception e) {
                            // The exception is kept only to flip the loop into its failing branch;
                            // the BootstrapMethodError thrown in case 2 carries no cause.
                            failure = e;
                            break;
                        }
                    }
                case 2:
                    throw new BootstrapMethodError();
            }
        }
    }

    /**
     * Pattern shared by the wrappers for slot 0 and slots 2 to 36. Read the slot; if it is empty,
     * link a call site by invoking the bootstrap handle with a fresh lookup, a name, the expected
     * method type and the encoded string, then store either the site or the LinkageError. A failed
     * link is stored too, so later calls rethrow the same error without retrying.
     */
    private static Object[] normalizeArgs(Object[] args) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // store installs its cell only if the slot is still empty and returns whatever the
                // slot then holds, so two threads racing here use the same cell even if both
                // linked.
                linked = CallSiteCell.store(0, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", arrayToArrayType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types here to be exactly (Object[])Object[]; changing
            // the parameter or the cast without changing arrayToArrayType would throw
            // WrongMethodTypeException at run time.
            return (Object[]) ((CallSite) linked.get()).getTarget().invokeExact(args);
        } catch (Throwable thrown) {
            // rethrow passes any Throwable on unchanged, checked ones included; the throw keyword
            // is only for the compiler, since rethrow never returns.
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method of Instantiator with bootstrapType, found
     * through this class's own lookup. The slot holds a MethodHandle rather than a CallSite, and
     * every other wrapper calls this before linking its own slot.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(1, MethodHandles.lookup().findStatic(Instantiator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.store(1, null, CallSiteCell.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.store(1, null, error);
            }
        }
        // After a failed lookup, get() throws the stored LinkageError on this call and every later
        // one, so every wrapper's link step then fails the same way.
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType, String)Object; link supplies
     * its four arguments in this order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = String.class;
        return MethodType.methodType((Class<?>) Object.class, parameters);
    }

    /**
     * Type (Object[])Object[], shared by slots 0, 3, 10 and 12.
     */
    private static MethodType arrayToArrayType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Object[].class;
        return MethodType.methodType((Class<?>) Object[].class, parameters);
    }

    /**
     * Slot 2 maps an object array to a Class array; newInstance2 hands its result to newInstance
     * as argTypes.
     */
    private static Class[] argTypes(Object[] args) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(2, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectsToClassesType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(2, null, error);
            }
        }
        try {
            return (Class[]) ((CallSite) linked.get()).getTarget().invokeExact(args);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Object[])Class[], used by slots 2 and 11; it differs from objectToClassesType, whose
     * parameter is a plain Object.
     */
    private static MethodType objectsToClassesType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Object[].class;
        return MethodType.methodType((Class<?>) Class[].class, parameters);
    }

    /**
     * Slot 3 has the same type as slot 0 but is linked separately, so a failure in one slot does
     * not affect the other.
     */
    private static Object[] normalizeInstanceArgs(Object[] args) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(3, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", arrayToArrayType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(3, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linked.get()).getTarget().invokeExact(args);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 4, type (Class[])Class[]; newInstance sends the caller's type array through it before
     * the constructor search.
     */
    private static Class[] copyTypes(Class[] types) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(4, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", classesToClassesType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(4, null, error);
            }
        }
        try {
            return (Class[]) ((CallSite) linked.get()).getTarget().invokeExact(types);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Class[])Class[], shared by slots 4 and 13.
     */
    private static MethodType classesToClassesType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Class[].class;
        return MethodType.methodType((Class<?>) Class[].class, parameters);
    }

    /**
     * Slot 5; turns the finished message builder into the String passed to NoSuchMethodException.
     */
    private static String toText(Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(5, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Object)String, shared by slots 5, 8, 14 and 17.
     */
    private static MethodType objectToStringType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType((Class<?>) String.class, parameters);
    }

    /**
     * Slot 6; builder and value are both typed Object to match twoObjectsToBuilderType, and the
     * StringBuilder result lets these calls nest.
     */
    private static StringBuilder appendTo(Object builder, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(6, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(6, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Object, Object)StringBuilder, shared by slots 6, 7, 15 and 16.
     */
    private static MethodType twoObjectsToBuilderType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType((Class<?>) StringBuilder.class, parameters);
    }

    /**
     * Slot 7; the innermost step of the newInstance message, given a fresh StringBuilder and a
     * table string.
     */
    private static StringBuilder appendMessage(Object builder, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(7, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(7, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 8; given the Class being instantiated, its String result is what appendTo adds.
     */
    private static String className(Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(8, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 9; the constructor is passed as Object to match (Object, Object[])Object, so no
     * Constructor-specific type check happens before the target runs.
     */
    private static Object invokeConstructor(Object constructor, Object[] args) {
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(9, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectAndArrayToObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(9, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(constructor, args);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Object, Object[])Object, shared by slots 9 and 18.
     */
    private static MethodType objectAndArrayToObjectType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object[].class;
        return MethodType.methodType((Class<?>) Object.class, parameters);
    }

    /**
     * Slot 10, the strict-path counterpart of slot 0.
     */
    private static Object[] normalizeMatchingArgs(Object[] args) {
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(10, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", arrayToArrayType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(10, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linked.get()).getTarget().invokeExact(args);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 11, the strict-path counterpart of slot 2, with the same (Object[])Class[] type.
     */
    private static Class[] matchingArgTypes(Object[] args) {
        CallSiteCell linked = CallSiteCell.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(11, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectsToClassesType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(11, null, error);
            }
        }
        try {
            return (Class[]) ((CallSite) linked.get()).getTarget().invokeExact(args);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 12; newMatchingInstance runs it on arguments that newMatchingInstance2 has already sent
     * through slot 10.
     */
    private static Object[] normalizeMatchingInstanceArgs(Object[] args) {
        CallSiteCell linked = CallSiteCell.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(12, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", arrayToArrayType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(12, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linked.get()).getTarget().invokeExact(args);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 13; its Class array result is what getAccessibleConstructor receives as parameterTypes.
     */
    private static Class[] copyMatchingTypes(Class[] types) {
        CallSiteCell linked = CallSiteCell.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(13, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", classesToClassesType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(13, null, error);
            }
        }
        try {
            return (Class[]) ((CallSite) linked.get()).getTarget().invokeExact(types);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 14; the final String step of the newMatchingInstance message.
     */
    private static String toMatchingText(Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(14, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 15; appends the matchingClassName text to the builder returned by slot 16.
     */
    private static StringBuilder appendMatchingTo(Object builder, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(15, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(15, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 16; starts the strict-path message from a fresh builder.
     */
    private static StringBuilder appendMatchingMessage(Object builder, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(16, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(16, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 17; receives the Class passed to newMatchingInstance.
     */
    private static String matchingClassName(Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(17, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 18; invokes the strict-path constructor with the slot-12 arguments.
     */
    private static Object invokeMatchingConstructor(Object constructor, Object[] args) {
        CallSiteCell linked = CallSiteCell.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(18, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectAndArrayToObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(18, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(constructor, args);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 19, type (Object, Object, Object[])Object; getAccessibleConstructor ignores what it
     * returns.
     */
    private static Object invokeNamed(Object target, Object message, Object[] values) {
        CallSiteCell linked = CallSiteCell.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(19, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsToObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(19, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target, message, values);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Object, Object, Object[])Object, shared by slots 19, 21 and 24.
     */
    private static MethodType threeObjectsToObjectType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        parameters[2] = Object[].class;
        return MethodType.methodType((Class<?>) Object.class, parameters);
    }

    // The linked target may throw NoSuchMethodException unchecked.
    private static Constructor findConstructor(Object type, Class[] types) throws NoSuchMethodException {
        // Slot 20, type (Object, Class[])Constructor; getAccessibleConstructor receives the raw
        // Constructor result as Constructor<T> without a check.
        CallSiteCell linked = CallSiteCell.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(20, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectAndClassesToConstructorType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(20, null, error);
            }
        }
        try {
            return (Constructor) ((CallSite) linked.get()).getTarget().invokeExact(type, types);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Object, Class[])Constructor, shared by slots 20 and 25.
     */
    private static MethodType objectAndClassesToConstructorType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Class[].class;
        return MethodType.methodType((Class<?>) Constructor.class, parameters);
    }

    /**
     * Slot 21; checkAccessibleConstructor discards what it returns.
     */
    private static Object invokeNamedOnConstructor(Object target, Object message, Object[] values) {
        CallSiteCell linked = CallSiteCell.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(21, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsToObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(21, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target, message, values);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 22; the (boolean) cast with invokeExact requires a target returning primitive boolean,
     * as objectToBooleanType declares.
     */
    private static boolean isPublic(Object member) {
        CallSiteCell linked = CallSiteCell.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(22, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(22, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(member);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Object)boolean, shared by slots 22, 26 and 30.
     */
    private static MethodType objectToBooleanType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType((Class<?>) Boolean.TYPE, parameters);
    }

    /**
     * Slot 23; supplies the starting class for isPublicClassChain.
     */
    private static Class declaringClass(Object member) {
        CallSiteCell linked = CallSiteCell.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(23, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToClassType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(23, null, error);
            }
        }
        try {
            return (Class) ((CallSite) linked.get()).getTarget().invokeExact(member);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Object)Class, shared by slots 23 and 34.
     */
    private static MethodType objectToClassType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType((Class<?>) Class.class, parameters);
    }

    /**
     * Slot 24; findMatchingConstructor calls it before either search stage.
     */
    private static Object invokeNamedOnMatch(Object target, Object message, Object[] values) {
        CallSiteCell linked = CallSiteCell.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(24, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsToObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(24, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target, message, values);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    // The linked target may throw NoSuchMethodException unchecked.
    private static Constructor lookupConstructor(Object type, Class[] types) throws NoSuchMethodException {
        // Slot 25, the exact first stage of findMatchingConstructor; a NoSuchMethodException from
        // it switches to the scan.
        CallSiteCell linked = CallSiteCell.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(25, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectAndClassesToConstructorType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(25, null, error);
            }
        }
        try {
            return (Constructor) ((CallSite) linked.get()).getTarget().invokeExact(type, types);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 26; the boolean it returns is ignored at its only call.
     */
    private static boolean checkAccessible(Object member) {
        CallSiteCell linked = CallSiteCell.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(26, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(26, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(member);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 27, type (Object)Constructor[]; the scan walks the returned array in order, and that
     * order decides ties.
     */
    private static Constructor[] listConstructors(Object type) {
        CallSiteCell linked = CallSiteCell.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(27, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToConstructorsType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(27, null, error);
            }
        }
        try {
            return (Constructor[]) ((CallSite) linked.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Object)Constructor[], used only by slot 27.
     */
    private static MethodType objectToConstructorsType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType((Class<?>) Constructor[].class, parameters);
    }

    /**
     * Slot 28; allowConversion stays a primitive boolean so the call matches
     * classesClassesBooleanType exactly.
     */
    private static boolean isAssignable(Class[] from, Class[] to, boolean allowConversion) {
        CallSiteCell linked = CallSiteCell.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(28, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", classesClassesBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(28, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(from, to, allowConversion);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Class[], Class[], boolean)boolean, used only by slot 28.
     */
    private static MethodType classesClassesBooleanType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = Class[].class;
        parameters[1] = Class[].class;
        parameters[2] = Boolean.TYPE;
        return MethodType.methodType((Class<?>) Boolean.TYPE, parameters);
    }

    /**
     * Slot 29; gives each scanned candidate's parameter types for the assignability test.
     */
    private static Class[] paramTypes(Object member) {
        CallSiteCell linked = CallSiteCell.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(29, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToClassesType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(29, null, error);
            }
        }
        try {
            return (Class[]) ((CallSite) linked.get()).getTarget().invokeExact(member);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Object)Class[], shared by slots 29, 32 and 33.
     */
    private static MethodType objectToClassesType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType((Class<?>) Class[].class, parameters);
    }

    /**
     * Slot 30; its result is ignored during the scan.
     */
    private static boolean checkCandidateAccessible(Object member) {
        CallSiteCell linked = CallSiteCell.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(30, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(30, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(member);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 31; findMatchingConstructor treats only a negative result as left being the better
     * choice.
     */
    private static int compareSpecificity(Class[] left, Class[] right, Class[] actual) {
        CallSiteCell linked = CallSiteCell.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(31, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", threeClassesToIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(31, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(left, right, actual);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Class[], Class[], Class[])int, used only by slot 31.
     */
    private static MethodType threeClassesToIntType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = Class[].class;
        parameters[1] = Class[].class;
        parameters[2] = Class[].class;
        return MethodType.methodType((Class<?>) Integer.TYPE, parameters);
    }

    /**
     * Slot 32; the candidate's types, passed as left to compareSpecificity.
     */
    private static Class[] candidateParamTypes(Object member) {
        CallSiteCell linked = CallSiteCell.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(32, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToClassesType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(32, null, error);
            }
        }
        try {
            return (Class[]) ((CallSite) linked.get()).getTarget().invokeExact(member);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 33; the current best's types, passed as right and fetched again for every comparison
     * rather than kept.
     */
    private static Class[] bestParamTypes(Object member) {
        CallSiteCell linked = CallSiteCell.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(33, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToClassesType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(33, null, error);
            }
        }
        try {
            return (Class[]) ((CallSite) linked.get()).getTarget().invokeExact(member);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 34; a null result ends isPublicClassChain's walk.
     */
    private static Class superclass(Object type) {
        CallSiteCell linked = CallSiteCell.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(34, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToClassType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(34, null, error);
            }
        }
        try {
            return (Class) ((CallSite) linked.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Slot 35; takes the int from slot 36, so its type (int)boolean has a primitive parameter.
     */
    private static boolean isPublicModifier(int modifiers) {
        CallSiteCell linked = CallSiteCell.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(35, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", intToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(35, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(modifiers);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (int)boolean, used only by slot 35.
     */
    private static MethodType intToBooleanType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Integer.TYPE;
        return MethodType.methodType((Class<?>) Boolean.TYPE, parameters);
    }

    /**
     * Slot 36; its primitive int result feeds isPublicModifier.
     */
    private static int modifiers(Object type) {
        CallSiteCell linked = CallSiteCell.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(36, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.store(36, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Type (Object)int, used only by slot 36.
     */
    private static MethodType objectToIntType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType((Class<?>) Integer.TYPE, parameters);
    }

    // One lazily linked value or linkage failure per call-site slot.
    private static final class CallSiteCell {
        /**
         * Thirty-seven slots, indexes 0 to 36: slot 1 for the bootstrap handle and one slot for
         * each wrapper. AtomicReferenceArray gives each slot a visible, once-only install through
         * compareAndSet.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(37);
        /**
         * Callers in this class pass either a value with a null error or a null value with an
         * error; get() checks error first.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * If another cell is already present the new one is dropped, so the first stored outcome,
         * success or failure, is permanent for that slot.
         */
        static CallSiteCell store(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same stored LinkageError object on every call after a failed link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments are a Lookup, a name, a MethodType and an encoded string, in that order; index
         * 2 is the expected type that the site's target is checked against.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    CallSite callSite = (CallSite) made;
                    // Equality, not compatibility: the target type must equal the requested
                    // MethodType exactly, which bootstrap's asType call ensures.
                    if (!callSite.getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return made;
                }
                // A non-CallSite result is rejected. Neither this ClassCastException nor the
                // WrongMethodTypeException above is an Error, so the catch below wraps both in
                // BootstrapMethodError.
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Variant that does not require a CallSite: it first requires at least two bootstrap
         * parameters with a Lookup first, then passes the bootstrap result through an identity
         * handle for the class in arguments[2], so the result must convert to that class.
         */
        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke rather than invokeExact, so the Object from invokeWithArguments is cast
                // or unboxed to the identity handle's type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the error type is chosen by the
         * exception's class, starting from IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // These are independent ifs, but the three exception types are distinct classes, so at
            // most one of them replaces the default.
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, and otherwise
            // the exception itself.
            Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
            error.initCause(cause);
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call site, so checked Throwables pass out
         * without a throws clause. The method never returns, and callers put throw before it only
         * so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Converts between enum constants and bitsets, either one long mask or a long[] with 64 bits per
 * word, and looks up constants by name. Most library calls go through a private helper that owns
 * one cell of the shared CallSiteLinkage.cells array. On its first call the helper links a call
 * site by invoking the handle from bootstrapHandle through CallSiteLinkage.site, caches either the
 * call site or the LinkageError in its cell, and then calls the target with invokeExact. Later
 * calls reuse the cached cell, and a cached error is thrown again on every call. Checks run before
 * any work: the single-long forms go through requireAtMost64, and the long[] forms go through
 * requireEnumClass.
 */
package org.evdanor.escape;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Enum-to-bitset conversions and name-based enum lookups.
 * <p>A single {@code long} mask is only built for enum types with at most 64
 * constants. The {@code long[]} forms hold 64 bits per word, with bit 0 in the
 * first word.
 * </p>
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class EnumBits {

    private static final String keyA = StringDecryptor.decryptString("");
    private static final String keyB = StringDecryptor.decryptString("");;
    private static final String keyC = StringDecryptor.decryptString("");;
    private static final String keyD = StringDecryptor.decryptString("");;

    /**
     * Returns a mutable name-to-constant map in the order of the enum's constants.
     *
     * @param enumClass enum class
     * @param <E> enum type
     * @return name-to-enum mapping
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <E extends Enum<E>> Map<String, E> indexByName(Class<E> enumClass) {
        // LinkedHashMap iterates in insertion order, so the map follows the order of the array
        // returned by getEnumConstants.
        Map<String, E> byName = new LinkedHashMap();
        // E erases to Enum, so this cast checks for an Enum[] at run time; any other Object[] from
        // the helper throws ClassCastException here.
        for (E value : (E []) getEnumConstants(enumClass)) {
            // If two elements gave the same key, put would keep the first key's position in the
            // order and store the later value.
            byName.put(enumNameOf(value), value);
        }
        return byName;
    }

    /**
     * Returns the enum's constants as a new mutable list.
     *
     * @param enumClass enum class
     * @param <E> enum type
     * @return mutable list of enum values
     */
    public static <E extends Enum<E>> List<E> allValues(Class<E> enumClass) {
        // The helper's list may be fixed-size or backed by the array, so it is copied below to
        // give the caller an independent, growable list.
        List<E> list = toArrayList(enumConstantsOfClass(enumClass));
        return new ArrayList<E>(list);
    }

    /**
     * Returns whether the enum has a constant with the given name.
     *
     * @param enumClass enum class
     * @param name constant name
     * @param <E> enum type
     * @return true when the name matches a constant
     */
    public static <E extends Enum<E>> boolean containsName(Class<E> enumClass, String name) {
        // A null name returns false before any call site is linked or called.
        if (name == null) {
            return false;
        }
        try {
            // The returned constant is discarded; only whether the lookup throws matters.
            // IllegalArgumentException becomes false, and any other throwable propagates unchanged
            // through CallSiteLinkage.pass.
            enumValueOf(enumClass, name);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Returns the enum value with the given constant name.
     *
     * @param enumClass enum class
     * @param name constant name
     * @param <E> enum type
     * @return matching enum value, or null when the name is null or not found
     */
    public static <E extends Enum<E>> E valueOfOrNull(Class<E> enumClass, String name) {
        // A null name returns null without touching the lookup call site.
        if (name == null) {
            return null;
        }
        try {
            // The cast to E is erased and unchecked, so no type check happens at this point.
            return (E) enumValueOrNull(enumClass, name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Returns the bit mask for an iterable of enum values.
     *
     * @param enumClass enum class with at most 64 constants
     * @param values values to merge into a bitset
     * @param <E> enum type
     * @return bit mask of the given values
     */
    public static <E extends Enum<E>> long toBitMask(Class<E> enumClass, Iterable<? extends E> values) {
        // The limit is checked before iteration, so an enum with more than 64 constants fails even
        // when values is empty.
        requireAtMost64(enumClass);
        // Called only for its checking effect; the returned object is discarded.
        requireIterable(values);
        long mask = 0L;
        for (E v : values) {
            // Each element is checked before its ordinal is read, so a null element fails here and
            // not inside ordinalOf.
            checkNotNullElement(v != null, StringDecryptor.decryptString(""), new Object[0]);
            // A long shift uses only the low 6 bits of its distance, so a distance of 64 would
            // wrap to bit 0; the 64-constant limit keeps distances in 0..63. For example, ordinals
            // 0 and 3 give 1 | 8 = 9, and a repeated value sets the same bit again.
            mask |= 1L << ordinalOf(v);
        }
        // An empty iterable yields 0.
        return mask;
    }

    /**
     * Returns a long array bitset for an iterable of enum values.
     *
     * @param enumClass enum class
     * @param values values to merge into a bitset
     * @param <E> enum type
     * @return long array bitset with bit 0 in the first word
     */
    public static <E extends Enum<E>> long[] toLongArray(Class<E> enumClass, Iterable<? extends E> values) {
        requireEnumClass(enumClass);
        requireIterableArg(values);
        // Values are collected into a set first, so duplicates collapse before any bit is written.
        EnumSet<E> selected = noneOf(enumClass);
        for (E v : values) {
            // The null check runs before setAdd, so a null element is rejected here rather than by
            // the set.
            checkElementNotNull(v != null, StringDecryptor.decryptString(""), new Object[0]);
            setAdd(selected, v);
        }
        // Word count is (n - 1) / 64 + 1 for n constants: 1..64 give 1, 65 and 128 give 2, 129
        // gives 3. For n = 0, Java integer division truncates -1 / 64 to 0, so the array still has
        // one word.
        long[] words = new long[(enumConstantsOfLength(enumClass).length - 1) / 64 + 1];
        Iterator<E> iterator = iteratorOf(selected);
        while (iterator.hasNext()) {
            // The word index comes from wordIndexOf and the bit from ordinalOfBit through separate
            // call sites. A value of 70 from both gives word 70 / 64 = 1 and bit 70 % 64 = 6, that
            // is 0x40 in words[1].
            E value = iterator.next();
            // 63 falls in word 0, 64 and 127 in word 1.
            words[wordIndexOf(value) / 64] |= 1L << (ordinalOfBit(value) % 64);
        }
        // The finished array goes to a helper before it is returned. It is the same array object,
        // so the caller receives whatever state the array has after this call.
        consumeWords(words);
        return words;
    }

    /**
     * Returns the bit mask for varargs enum values.
     *
     * @param enumClass enum class with at most 64 constants
     * @param values values to merge into a bitset
     * @param <E> enum type
     * @return bit mask of the given values
     */
    public static <E extends Enum<E>> long toBitMask(Class<E> enumClass, E ... values) {
        Object[] checkedValues = asObjectArray(values);
        // The varargs array is wrapped as a list and handed to the Iterable overload. That
        // overload applies the same 64-constant limit and per-element null check.
        List<E> list = (List<E>) asList(values);
        // The result is the same mask as the Iterable form, for example 9 for ordinals 0 and 3.
        return toBitMask(enumClass, list);
    }

    /**
     * Returns a long array bitset for varargs enum values.
     *
     * @param enumClass enum class
     * @param values values to merge into a bitset
     * @param <E> enum type
     * @return long array bitset with bit 0 in the first word
     */
    public static <E extends Enum<E>> long[] toLongArray(Class<E> enumClass, E ... values) {
        requireEnumClass(enumClass);
        requireArray(values);
        EnumSet<E> selected = newEnumSetOf(enumClass);
        // Elements are added in one bulk call, with no per-element null check of the kind the
        // Iterable overload makes.
        addAll(selected, values);
        // The same (n - 1) / 64 + 1 word count is used, taken here from a separate call site.
        long[] words = new long[(enumConstantsOfLength2(enumClass).length - 1) / 64 + 1];
        Iterator<E> iterator = iteratorOf2(selected);
        while (iterator.hasNext()) {
            E value = iterator.next();
            // 63 falls in word 0, 64 and 127 in word 1.
            words[wordIndexOf2(value) / 64] |= 1L << (ordinalOfBit2(value) % 64);
        }
        // As in the Iterable form, the array passed here is the object returned to the caller.
        consumeWords2(words);
        return words;
    }

    /**
     * Decodes a bit mask into an {@link EnumSet}.
     *
     * @param enumClass enum class with at most 64 constants
     * @param bits long bitset
     * @param <E> enum type
     * @return enum values present in the bitset
     */
    public static <E extends Enum<E>> EnumSet<E> fromBitMask(Class<E> enumClass, long bits) {
        // requireAtMost64 returns the class it checked, which is passed straight to a helper whose
        // result is discarded. The 64-constant limit therefore fails before any decoding starts.
        consumeEnumArray(requireAtMost64(enumClass));
        // The mask becomes a one-word array, so only bits 0..63 can select constants.
        return fromLongArray(enumClass, new long[] {bits});
    }

    /**
     * Decodes a long array bitset into an {@link EnumSet}.
     *
     * @param enumClass enum class
     * @param words long array bitset with bit 0 in the first word
     * @param <E> enum type
     * @return enum values present in the bitset
     */
    public static <E extends Enum<E>> EnumSet<E> fromLongArray(Class<E> enumClass, long ... words) {
        requireEnumClass(enumClass);
        EnumSet<E> selected = noneOf3(enumClass);
        // The helper's result is cast to long[], so a result of any other type throws
        // ClassCastException. The loop below reads only the returned array.
        long[] wordCopy = copyLongs((long[]) asObject(words));
        consumeWords3(wordCopy);
        // The loop walks every constant and tests its bit; it does not scan set bits. Its cost
        // grows with the constant count, not with the number of set bits.
        for (E value : (E[]) enumConstantsOf3(enumClass)) {
            // A word index past the end of the array is treated as a clear bit rather than an
            // error. A short or empty array therefore selects nothing for the higher ordinals.
            int wordIndex = ordinalWord(value) / 64;
            // Example: words {5} (binary 101) selects the constants whose word index is 0 and
            // whose bit is 0 or 2. Bits beyond the last constant are ignored.
            if (wordIndex < wordCopy.length && (wordCopy[wordIndex] & (1L << (ordinalBit(value) % 64))) != 0) {
                setAdd2(selected, value);
            }
        }
        // The set comes from its own call site, and only the values that passed the bit test were
        // added to it.
        return selected;
    }

    private static <E extends Enum<E>> Class<E> requireAtMost64(Class<E> enumClass) {
        // The class is validated first, then the count is taken from the length of the array
        // returned by enumConstantsOf4.
        int count = enumConstantsOf4(requireEnumClass(enumClass)).length;
        // Exactly 64 constants is allowed; 65 fails. The count, the class name and the limit 64
        // are passed boxed as message arguments.
        checkEnumCount(count <= 64, StringDecryptor.decryptString(""),
                new Object[] {boxInt(count), className(enumClass), boxLimit(64)});
        // Returning the class lets callers chain the check into an expression, as fromBitMask
        // does.
        return enumClass;
    }

    private static <E extends Enum<E>> Class<E> requireEnumClass(Class<E> enumClass) {
        // This check runs on the class before isEnum is asked about it; its returned object is
        // discarded.
        checkType(enumClass, StringDecryptor.decryptString(""), new Object[0]);
        // The class itself is passed as the message argument for the enum check.
        checkEnumClass(isEnum(enumClass), StringDecryptor.decryptString(""), new Object[] {enumClass});
        return enumClass;
    }

    /**
     * Bootstrap for the call sites below: decodes the owner class, member name and
     * descriptor from {@code encoded} with a key built from {@code key}, then binds a
     * static or virtual method handle of the requested type.
     */
    private static Object oP(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        // index and result are never read; the loop and the exception hold all the state.
        int index = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        // The body runs at most once. state is set to 2 before any work, so after a caught
        // exception the condition fails and control reaches the final throw.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                // The four accumulators all start at 0 and carry over from one 8-character block
                // to the next, so each block's key stream depends on every block before it.
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                // The first eight key characters are packed in pairs, high char over low, into
                // four ints. A key shorter than eight characters throws
                // ArrayIndexOutOfBoundsException, which is caught below.
                int[] keyWords = new int[4];
                char[] keyChars = key.toCharArray();
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                // toCharArray returns a fresh array, so decoding in place leaves the encoded
                // argument unchanged.
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int position = 0; position < length; position++) {
                    // Before positions 0, 8, 16 and so on, 48 mixing rounds refresh all four
                    // accumulators. Each round adds a key word chosen by round % 4 plus the round
                    // number.
                    if (position % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            second += first + (first << 6 ^ first >> 8) + (keyWords[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (keyWords[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (keyWords[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Each position in a block XORs its character with one accumulator. Positions
                    // 0 and 4 use first >> 16, positions 1 and 5 use second, positions 2 and 6 use
                    // third >> 16, and positions 3 and 7 use fourth.
                    switch (position % 8) {
                        case 0:
                            // The char cast keeps only the low 16 bits of the XOR result.
                            chars[position] = (char) (first >> 16 ^ chars[position]);
                            break;
                        case 1:
                            chars[position] = (char) (second ^ chars[position]);
                            break;
                        case 2:
                            chars[position] = (char) (third >> 16 ^ chars[position]);
                            break;
                        case 3:
                            chars[position] = (char) (fourth ^ chars[position]);
                            break;
                        case 4:
                            chars[position] = (char) (first >> 16 ^ chars[position]);
                            break;
                        case 5:
                            chars[position] = (char) (second ^ chars[position]);
                            break;
                        case 6:
                            chars[position] = (char) (third >> 16 ^ chars[position]);
                            break;
                        case 7:
                            chars[position] = (char) (fourth ^ chars[position]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded layout is a kind char at [0], the owner name length L at [1], the
                // owner name in [2, 2+L), the member name length M at [L+2], the name in [L+3,
                // L+3+M), and the descriptor in the rest. With L = 16 and M = 5, the name sits in
                // chars 19..23 and the descriptor starts at 24.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle resolved;
                // Only one kind value selects findStatic; every other value falls through to
                // findVirtual.
                switch (chars[0]) {
                    // 0xB8 is the invokestatic opcode
                    case '\u00b8':
                        // The descriptor is parsed with EnumBits' class loader, so the types it
                        // names must be visible to that loader. Access to the member is checked by
                        // the lookup passed in.
                        resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), EnumBits.class.getClassLoader()));
                        break;
                    default:
                        // For a virtual handle the receiver becomes the first parameter, which
                        // must line up with the first parameter of the requested call-site type.
                        resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), EnumBits.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the exact type the helper will call, for example by
                // inserting a cast on an Object receiver. A mismatched argument then fails with
                // ClassCastException when called, not at link time.
                handle = resolved.asType(type);
            } catch (Exception thrown) {
                // Any failure in decoding, class loading, lookup or adaptation lands here.
                // continue goes back to the loop test, which now fails because state is 2.
                failure = thrown;
                continue;
            }
            // A ConstantCallSite never relinks, so the cell that caches it keeps the same target
            // for the life of the class.
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    // Holds the outcome of linking one helper's call site: either the linked object or the
    // LinkageError that linking raised.
    private static final class CallSiteLinkage {
        /**
         * There are 46 cells, indexed 0..45, one per helper. Every index from 0 to 45 is used by
         * exactly one helper below, so a new helper needs a larger array or it throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(46);
        /**
         * Every instance in the cells is created with exactly one of value and error set; get
         * decides between them by testing error.
         */
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet from null stores only the first result for a cell. Racing threads may each
         * run the bootstrap, but all of them return the stored winner, and a later failure cannot
         * replace a success.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * bootstrapArgs follows the bootstrap's parameter order: the lookup, a name string, the
         * MethodType, and the encoded string. Index 2 is therefore the type that the call-site
         * target must match exactly.
         */
        static Object site(MethodHandle bootstrap,
                                   Object... bootstrapArgs) {
            try {
                Object callSite = bootstrap.invokeWithArguments(bootstrapArgs);
                // A result that is not a CallSite is reported as ClassCastException and is then
                // wrapped in BootstrapMethodError below.
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly, because the helpers call
                // it with invokeExact.
                if (!((CallSite) callSite).getTarget().type()
                        .equals(bootstrapArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                // Errors, including BootstrapMethodError and LinkageError, pass through unwrapped
                // so the calling helper can cache them as a LinkageError.
                throw error;
            } catch (Throwable throwable) {
                // Checked exceptions and runtime exceptions from the bootstrap are wrapped, which
                // makes every linking failure seen by the helpers an Error.
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap,
                                      Object... bootstrapArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) bootstrapArgs[2]).invoke(bootstrap.invokeWithArguments(bootstrapArgs));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Maps a reflective lookup failure to the matching LinkageError so bootstrapHandle can
         * cache it. A LinkageError already present as the cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // IncompatibleClassChangeError is the fallback. The three checks below test disjoint
            // exception types, so at most one of them replaces it.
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
            // The new error's cause is the inner cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Cell 0 is linked as (Object)Object[]. indexByName iterates the returned array as the enum's
    // constants.
    private static Object[] getEnumConstants(Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        // An empty cell means not yet linked. Linking failures are cached too, so this branch runs
        // until one result is stored.
        if (linkage == null) {
            try {
                // The bootstrap arguments are the helper's own lookup, a name string, the
                // call-site type, and an encoded string, in the order CallSiteLinkage.site
                // expects.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToObjectArray(), ""), null);
            } catch (LinkageError error) {
                // The LinkageError is cached in the cell and is thrown by linkage.get() just
                // below, and again on every later call.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's symbolic type to match the target exactly. The argument
            // and result types, including the (Object[]) cast, form that type, so changing the
            // cast or an argument type throws WrongMethodTypeException.
            return (Object[]) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            // Anything the target throws, including checked exceptions, reaches the caller
            // unchanged through pass.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 1 caches the bootstrap handle shared by every other helper. Each helper asks for it
    // only while its own cell is empty.
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // The handle is a static method of EnumBits looked up by the type from
                // bootstrapType, which has the same parameter and return types as oP.
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EnumBits.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                // A reflective failure is converted to a LinkageError so it can be cached and
                // rethrown like the other cells.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(cause));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        // When cell 1 holds an error, this throws it, and the calling helper then caches that
        // error in its own cell.
        return (MethodHandle) linkage.get();
    }

    // Builds (Lookup, String, MethodType, String)Object, the same shape as oP's parameters and
    // return type.
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[4];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        types[3] = String.class;
        return MethodType.methodType(Object.class, types);
    }

    // (Object)Object[] is shared by cells 0, 4, 14, 24, 29, 34 and 38.
    private static MethodType objectToObjectArray() {
        Class<?>[] return_and_arg_types = new Class[1];
        return_and_arg_types[0] = Object.class;
        return MethodType.methodType(Object[].class, return_and_arg_types);
    }

    // Cell 2 is linked as (Object)String; indexByName uses its result as the map key for each
    // element.
    private static String enumNameOf(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToString(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            // The (String) cast is part of the exact call type, as described for getEnumConstants.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (Object)String is shared by cells 2 and 41.
    private static MethodType objectToString() {
        Class<?>[] return_and_arg_types = new Class[1];
        return_and_arg_types[0] = Object.class;
        return MethodType.methodType(String.class, return_and_arg_types);
    }

    // Cell 3 is linked as (Object[])List; allValues copies the result into its own ArrayList.
    private static List toArrayList(Object[] array) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                arrayToList(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (List) ((CallSite) linkage.get()).getTarget().invokeExact(array);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (Object[])List is shared by cells 3 and 20.
    private static MethodType arrayToList() {
        Class<?>[] return_and_arg_types = new Class[1];
        return_and_arg_types[0] = Object[].class;
        return MethodType.methodType(List.class, return_and_arg_types);
    }

    // Cell 4 is linked as (Object)Object[]; it supplies the array that allValues turns into a
    // list.
    private static Object[] enumConstantsOfClass(Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToObjectArray(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 5 is linked as (Object, Object)Enum. containsName discards the result and reads only
    // whether IllegalArgumentException was thrown.
    private static Enum enumValueOf(Object type, Object name) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                twoObjectsToEnum(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (Enum) ((CallSite) linkage.get()).getTarget().invokeExact(type, name);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (Object, Object)Enum is shared by cells 5 and 6.
    private static MethodType twoObjectsToEnum() {
        Class<?>[] types = new Class[2];
        types[0] = Object.class;
        types[1] = Object.class;
        return MethodType.methodType(Enum.class, types);
    }

    // Cell 6 is linked as (Object, Object)Enum; valueOfOrNull returns its result or null on
    // IllegalArgumentException.
    private static Enum enumValueOrNull(Object type, Object name) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                twoObjectsToEnum(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (Enum) ((CallSite) linkage.get()).getTarget().invokeExact(type, name);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 7 is linked as (Object)Object; toBitMask calls it with the iterable and discards the
    // result.
    private static Object requireIterable(Object iterable) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectIdentity(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(iterable);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (Object)Object is shared by cells 7, 10 and 32.
    private static MethodType objectIdentity() {
        Class<?>[] return_and_arg_types = new Class[1];
        return_and_arg_types[0] = Object.class;
        return MethodType.methodType(Object.class, return_and_arg_types);
    }

    // Cell 8 is linked as (boolean, Object, Object[])void; toBitMask calls it once per element
    // with the not-null test as the condition.
    private static void checkNotNullElement(boolean condition, Object message, Object [] args) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                booleanObjectArrayToVoid(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(condition, message, args);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (boolean, Object, Object[])void is shared by the four condition checks in cells 8, 12, 39
    // and 44.
    private static MethodType booleanObjectArrayToVoid() {
        Class<?>[] types = new Class[3];
        types[0] = boolean.class;
        types[1] = Object.class;
        types[2] = Object[].class;
        return MethodType.methodType(void.class, types);
    }

    // Cell 9 is linked as (Object)int; toBitMask uses its result as the shift distance.
    private static int ordinalOf(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToInt(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (Object)int is shared by cells 9, 16, 17, 26, 27, 35 and 36. Each cell links its own call
    // site, so same-typed helpers can resolve to different members.
    private static MethodType objectToInt() {
        Class<?>[] return_and_arg_types = new Class[1];
        return_and_arg_types[0] = Object.class;
        return MethodType.methodType(int.class, return_and_arg_types);
    }

    // Cell 10 is linked as (Object)Object; the Iterable form of toLongArray calls it with the
    // iterable and ignores the result.
    private static Object requireIterableArg(Object iterable) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectIdentity(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(iterable);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 11 is linked as (Object)EnumSet; it supplies the set that the Iterable form of
    // toLongArray fills.
    private static EnumSet noneOf(Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToEnumSet(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (EnumSet) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (Object)EnumSet is shared by cells 11, 22 and 30.
    private static MethodType objectToEnumSet() {
        Class<?>[] return_and_arg_types = new Class[1];
        return_and_arg_types[0] = Object.class;
        return MethodType.methodType(EnumSet.class, return_and_arg_types);
    }

    // Cell 12 has the same type as cell 8 and is called once per element by the Iterable form of
    // toLongArray.
    private static void checkElementNotNull(boolean condition, Object message, Object [] args) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                booleanObjectArrayToVoid(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(condition, message, args);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 13 is linked as (Object, Object)boolean; toLongArray ignores the boolean result.
    private static boolean setAdd(Object set, Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                twoObjectsToBoolean(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(set, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (Object, Object)boolean is shared by cells 13 and 37.
    private static MethodType twoObjectsToBoolean() {
        Class<?>[] types = new Class[2];
        types[0] = Object.class;
        types[1] = Object.class;
        return MethodType.methodType(boolean.class, types);
    }

    // Cell 14 is linked as (Object)Object[]; the Iterable form of toLongArray reads only the
    // array's length to size the result.
    private static Object[] enumConstantsOfLength(Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToObjectArray(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 15 is linked as (Object)Iterator; the iterator walks the collected set while the bits
    // are written.
    private static Iterator iteratorOf(Object set) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToIterator(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) linkage.get()).getTarget().invokeExact(set);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (Object)Iterator is shared by cells 15 and 25.
    private static MethodType objectToIterator() {
        Class<?>[] return_and_arg_types = new Class[1];
        return_and_arg_types[0] = Object.class;
        return MethodType.methodType(Iterator.class, return_and_arg_types);
    }

    // Cell 16 is linked as (Object)int; its result is taken modulo 64 to choose the bit inside a
    // word.
    private static int ordinalOfBit(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToInt(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 17 is linked as (Object)int; its result is divided by 64 to choose the word.
    private static int wordIndexOf(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToInt(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 18 is linked as (long[])void and receives the finished array from the Iterable form of
    // toLongArray.
    private static void consumeWords(long[] words) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                longArrayToVoid(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(words);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (long[])void is shared by cells 18, 28 and 33.
    private static MethodType longArrayToVoid() {
        Class<?>[] return_and_arg_types = new Class[1];
        return_and_arg_types[0] = long[].class;
        return MethodType.methodType(void.class, return_and_arg_types);
    }

    // Cell 19 is linked as (Object[])Object[] and is called with the varargs array in toBitMask.
    private static Object [] asObjectArray(Object [] array) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectArrayToObjectArray(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linkage.get()).getTarget().invokeExact(array);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (Object[])Object[] is shared by cells 19 and 21.
    private static MethodType objectArrayToObjectArray() {
        Class<?>[] return_and_arg_types = new Class[1];
        return_and_arg_types[0] = Object[].class;
        return MethodType.methodType(Object[].class, return_and_arg_types);
    }

    // Cell 20 is linked as (Object[])List; the varargs toBitMask passes its result to the Iterable
    // overload.
    private static List asList(Object [] array) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                arrayToList(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (List) ((CallSite) linkage.get()).getTarget().invokeExact(array);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 21 is linked as (Object[])Object[]; the varargs toLongArray calls it with the array and
    // ignores the result.
    private static Object [] requireArray(Object [] array) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectArrayToObjectArray(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linkage.get()).getTarget().invokeExact(array);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 22 is linked as (Object)EnumSet; it supplies the set that the varargs toLongArray fills
    // in one bulk call.
    private static EnumSet newEnumSetOf(Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToEnumSet(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (EnumSet) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 23 is linked as (Object, Object[])boolean; it receives the set and the whole varargs
    // array, and the caller ignores the boolean.
    private static boolean addAll(Object set, Object [] values) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectAndArrayToBoolean(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(set, values);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (Object, Object[])boolean is used only by cell 23.
    private static MethodType objectAndArrayToBoolean() {
        Class<?>[] types = new Class[2];
        types[0] = Object.class;
        types[1] = Object[].class;
        return MethodType.methodType(boolean.class, types);
    }

    // Cell 24 has the same type as cell 14 and sizes the result of the varargs toLongArray from
    // the array's length.
    private static Object[] enumConstantsOfLength2(Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToObjectArray(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 25 is linked as (Object)Iterator and walks the set in the varargs toLongArray.
    private static Iterator iteratorOf2(Object set) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToIterator(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) linkage.get()).getTarget().invokeExact(set);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 26 gives the value taken modulo 64 for the bit position in the varargs toLongArray.
    private static int ordinalOfBit2(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToInt(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 27 gives the value divided by 64 for the word index in the varargs toLongArray.
    private static int wordIndexOf2(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToInt(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 28 is linked as (long[])void and receives the array just before the varargs toLongArray
    // returns it.
    private static void consumeWords2(long[] words) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                longArrayToVoid(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(words);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 29 is linked as (Object)Object[]; fromBitMask calls it with the checked class and
    // discards the array.
    private static Object[] consumeEnumArray(Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToObjectArray(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 30 is linked as (Object)EnumSet; it supplies the set that fromLongArray fills and
    // returns.
    private static EnumSet noneOf3(Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToEnumSet(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (EnumSet) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 31 is linked as (long[])long[]; fromLongArray tests bits only in the array this
    // returns.
    private static long[] copyLongs(long[] words) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                longArrayToLongArray(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (long[]) ((CallSite) linkage.get()).getTarget().invokeExact(words);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (long[])long[] is used only by cell 31.
    private static MethodType longArrayToLongArray() {
        Class<?>[] return_and_arg_types = new Class[1];
        return_and_arg_types[0] = long[].class;
        return MethodType.methodType(long[].class, return_and_arg_types);
    }

    // Cell 32 is linked as (Object)Object; fromLongArray casts its result to long[] before
    // copying.
    private static Object asObject(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectIdentity(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 33 is linked as (long[])void and receives the copied words before fromLongArray decodes
    // them.
    private static void consumeWords3(long[] words) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(33);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                longArrayToVoid(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(words);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 34 is linked as (Object)Object[]; fromLongArray tests every element of the returned
    // array against the words.
    private static Object[] enumConstantsOf3(Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToObjectArray(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 35 gives the value divided by 64 to pick the word tested in fromLongArray.
    private static int ordinalWord(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToInt(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 36 gives the value taken modulo 64 to pick the bit tested in fromLongArray.
    private static int ordinalBit(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(36);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToInt(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 37 is linked as (Object, Object)boolean; fromLongArray ignores the result of adding a
    // matched value.
    private static boolean setAdd2(Object set, Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(37);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                twoObjectsToBoolean(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(set, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 38 is linked as (Object)Object[]; requireAtMost64 uses the array's length as the
    // constant count.
    private static Object[] enumConstantsOf4(Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(38);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToObjectArray(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 39 is linked as (boolean, Object, Object[])void; requireAtMost64 passes count <= 64 as
    // its condition.
    private static void checkEnumCount(boolean condition, Object message, Object [] args) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(39);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                booleanObjectArrayToVoid(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(condition, message, args);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 40 is linked as (int)Integer and boxes the constant count for the message arguments.
    private static Integer boxInt(int value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(40);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                intToInteger(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (int)Integer is shared by cells 40 and 42.
    private static MethodType intToInteger() {
        Class<?>[] return_and_arg_types = new Class[1];
        return_and_arg_types[0] = int.class;
        return MethodType.methodType(Integer.class, return_and_arg_types);
    }

    // Cell 41 is linked as (Object)String; its result for the class is the second message argument
    // in requireAtMost64.
    private static String className(Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(41);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToString(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 42 has the same type as cell 40 and boxes the limit 64 for the message arguments.
    private static Integer boxLimit(int value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(42);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                intToInteger(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 43 is linked as (Object, Object, Object[])Object; requireEnumClass calls it first with
    // the class and discards the result.
    private static Object checkType(Object value, Object message, Object [] args) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(43);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(43, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectObjectArrayToObject(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(43, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(value, message, args);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (Object, Object, Object[])Object is used only by cell 43.
    private static MethodType objectObjectArrayToObject() {
        Class<?>[] types = new Class[3];
        types[0] = Object.class;
        types[1] = Object.class;
        types[2] = Object[].class;
        return MethodType.methodType(Object.class, types);
    }

    // Cell 44 is linked as (boolean, Object, Object[])void; requireEnumClass passes the result of
    // isEnum as its condition and the class as its argument.
    private static void checkEnumClass(boolean condition, Object message, Object [] args) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(44);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(44, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                booleanObjectArrayToVoid(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(44, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(condition, message, args);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Cell 45, the last of the 46 cells, is linked as (Object)boolean; its result is the condition
    // passed to checkEnumClass.
    private static boolean isEnum(Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(45);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", 
                objectToBoolean(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // (Object)boolean is used only by cell 45.
    private static MethodType objectToBoolean() {
        Class<?>[] return_and_arg_types = new Class[1];
        return_and_arg_types[0] = Object.class;
        return MethodType.methodType(boolean.class, return_and_arg_types);
    }

}

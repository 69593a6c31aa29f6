/*
 * Supplies precondition checks on booleans, nulls, arrays, collections, maps, character sequences,
 * indices, ranges, pattern matches, instances and class assignability. Each check throws a runtime
 * exception on failure and often returns the checked value for inline use. Boxing, argument
 * merging, message text and the blank, match, instance and assignability tests go through private
 * helpers, and each helper owns one slot of the shared LinkCell.cells array. On first use a helper
 * takes the handle from bootstrapHandle, has LinkCell.site build a call site through linkCallSite,
 * and caches that site or the LinkageError in its slot. Later calls call the cached target with
 * invokeExact, so each helper's signature must match its requested MethodType exactly.
 */
package org.evdanor.escape;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import static java.lang.invoke.MethodHandles.lookup;
import static java.lang.invoke.MethodType.methodType;

/**
 * Every member is static and no constructor is declared, so the implicit public no-argument
 * constructor exists; the checks keep no per-instance state and share only the LinkCell cache.
 */
public class Preconditions {

    /**
     * Each of these fields is set once during class initialisation by a
     * StringDecryptor.decryptString call, so an exception thrown there surfaces as an
     * ExceptionInInitializerError on first use of the class, and later uses get
     * NoClassDefFoundError.
     */
    private static final String message1 = StringDecryptor.decryptString("");
    private static final String message2 = StringDecryptor.decryptString("");
    private static final String message3 = StringDecryptor.decryptString("");
    private static final String message4 = StringDecryptor.decryptString("");
    private static final String message5 = StringDecryptor.decryptString("");
    private static final String message6 = StringDecryptor.decryptString("");
    private static final String message7 = StringDecryptor.decryptString("");
    private static final String message8 = StringDecryptor.decryptString("");
    private static final String message9 = StringDecryptor.decryptString("");
    private static final String message10 = StringDecryptor.decryptString("");
    private static final String message11 = StringDecryptor.decryptString("");
    private static final String message12 = StringDecryptor.decryptString("");
    private static final String message13 = StringDecryptor.decryptString("");
    private static final String message14 = StringDecryptor.decryptString("");
    private static final String message15 = StringDecryptor.decryptString("");
    private static final String message16 = StringDecryptor.decryptString("");
    private static final String message17 = StringDecryptor.decryptString("");
    private static final String message18 = StringDecryptor.decryptString("");

    /**
     * Asserts the given {@code value} condition is {@code true}.
     *
     * @param value
     *         the condition.
     * @param message
     *         the message.
     * @param args
     *         the argument.
     * @throws IllegalArgumentException
     *         if the boolean condition is {@code false}.
     */
    public static void checkArgument(boolean value, String message, long args) {
        // The condition is tested before anything else, so boxing and formatting cost nothing on
        // success; with checkArgument(n > 0, msg, n) and n = -3, formatLongArgMessage receives msg
        // and a one-element array holding the boxed -3.
        if (!value) {
            // Java evaluates the array first, so boxLong (slot 2) runs before formatLongArgMessage
            // (slot 0), and each links its own call site on its first failure; if linking fails,
            // the cached LinkageError is thrown from here in place of the
            // IllegalArgumentException.
            throw new IllegalArgumentException(formatLongArgMessage(message, new Object[]{boxLong(args)}));
        }
    }

    /**
     * Asserts the given {@code value} condition is {@code true}.
     *
     * @param value
     *         the condition.
     * @param message
     *         the message.
     * @param args
     *         the argument.
     * @throws IllegalArgumentException
     *         if the boolean condition is {@code false}.
     */
    public static void checkArgument(boolean value, String message, double args) {
        // Same shape as the long overload but through the double slots, boxDouble (slot 4) then
        // formatDoubleArgMessage (slot 3); with checkArgument(r <= 1.0, msg, r) and r = 1.5 the
        // formatter gets msg and a one-element array holding 1.5.
        if (!value) {
            throw new IllegalArgumentException(formatDoubleArgMessage(message, new Object[]{boxDouble(args)}));
        }
    }

    /**
     * Asserts the given {@code value} condition is {@code true}.
     *
     * @param value
     *         the condition.
     * @param message
     *         the message.
     * @param args
     *         the arguments.
     * @throws IllegalArgumentException
     *         if the boolean condition is {@code false}.
     */
    public static void checkArgument(boolean value, String message, Object... args) {
        // The caller's varargs array goes to formatMessage as is, with no copy made here; a caller
        // that passes an explicit null array hands null to the formatter.
        if (!value) {
            throw new IllegalArgumentException(formatMessage(message, args));
        }
    }

    /**
     * Asserts the given {@code value} condition is {@code true}.
     *
     * @param value
     *         the condition.
     * @throws IllegalArgumentException
     *         if the boolean condition is {@code false}.
     */
    public static void checkArgument(boolean value) {
        if (!value) {
            // This overload has no caller message, so the text comes from a
            // StringDecryptor.decryptString call made afresh on each failure.
            throw new IllegalArgumentException(StringDecryptor.decryptString(""));
        }
    }

    /**
     * Asserts the given object is not {@code null}.
     *
     * @param elements
     *         the object to assert the existence of.
     * @param <T>
     *         the type of the object.
     * @return the object.
     * @throws NullPointerException
     *         if {@code elements} is {@code null}.
     */
    public static <T> T checkNotNull(T elements) {
        // Java evaluates arguments before the call, so StringDecryptor.decryptString runs and an
        // empty array is allocated on every call, even when elements is non-null.
        return checkNotNull(elements, StringDecryptor.decryptString(""), new Object[0]);
    }

    /**
     * Asserts the given object is not {@code null}.
     *
     * @param elements
     *         the object to assert the existence of.
     * @param message
     *         the message.
     * @param args
     *         the arguments.
     * @param <T>
     *         the type of the object.
     * @return the object.
     * @throws NullPointerException
     *         if {@code elements} is {@code null}.
     */
    public static <T> T checkNotNull(T elements, String message, Object... args) {
        // Only a null reference fails; an empty string, array or collection passes and is returned
        // unchanged.
        if (elements == null) {
            throw new NullPointerException(formatNullMessage(message, args));
        }
        // Returning the argument lets callers check and assign in one expression, for example
        // this.name = checkNotNull(name).
        return elements;
    }

    /**
     * Asserts the given array points to an array with at least one element.
     *
     * @param args
     *         the array.
     * @return the args.
     * @throws IllegalArgumentException
     *         if the {@code args} array does not describe at least one element.
     * @throws NullPointerException
     *         if the {@code args} array is {@code null}.
     */
    public static <T> T[] checkNotEmpty(T[] args, String message, Object... args2) {
        // The null test comes first, so a null array yields NullPointerException rather than the
        // IllegalArgumentException that the length test gives, and length is never read from a
        // null reference.
        if (args == null) {
            throw new NullPointerException(formatNullArrayMessage(message, args2));
        }
        // A zero-length array fails; a one-element array whose only element is null passes, since
        // elements aren't inspected here, which is what checkElementsNotNull does.
        if (args.length == 0) {
            throw new IllegalArgumentException(formatEmptyArrayMessage(message, args2));
        }
        // The same array reference comes back, typed T[], so the check can wrap an expression in
        // place.
        return args;
    }

    /**
     * Asserts the given array points to an array with at least one element.
     *
     * @param args
     *         the array.
     * @return the args.
     * @throws IllegalArgumentException
     *         if the {@code args} array does not describe at least one element.
     * @throws NullPointerException
     *         if the {@code args} array is {@code null}.
     */
    public static <T> T[] checkNotEmpty(T[] args) {
        // Delegates to the three-argument array overload with a StringDecryptor.decryptString
        // message and an empty argument array, both evaluated even when the array is valid.
        return checkNotEmpty(args, StringDecryptor.decryptString(""), new Object[0]);
    }

    /**
     * Asserts the given collection is not {@code null} and that it contains at least one element.
     *
     * @param args
     *         the collection to perform the assertion on.
     * @param <T>
     *         the type of elements.
     * @param message
     *         the message.
     * @param args2
     *         the arguments.
     * @return the collection.
     * @throws IllegalArgumentException
     *         if the given collection does not contain at least one element.
     * @throws NullPointerException
     *         if the {@code args} object is {@code null}.
     */
    public static <T extends Collection<?>> T checkNotEmpty(T args, String message, Object... args2) {
        // The order mirrors the array overload: null gives NullPointerException through
        // formatNullCollectionMessage before isEmpty can be called on it.
        if (args == null) {
            throw new NullPointerException(formatNullCollectionMessage(message, args2));
        }
        // Emptiness is whatever the collection's own isEmpty reports; a list holding one null
        // element counts as non-empty and passes.
        if (args.isEmpty()) {
            throw new IllegalArgumentException(formatEmptyCollectionMessage(message, args2));
        }
        // The result keeps the caller's static type T, so a List passed in comes back as a List
        // with no cast.
        return args;
    }

    /**
     * Asserts the given collection is not {@code null} and that it contains at least one element.
     *
     * @param args
     *         the collection to perform the assertion on.
     * @param <T>
     *         the type of elements.
     * @return the collection.
     * @throws IllegalArgumentException
     *         if the given collection does not contain at least one element.
     * @throws NullPointerException
     *         if the {@code args} object is {@code null}.
     */
    public static <T extends Collection<?>> T checkNotEmpty(T args) {
        // T is bounded by Collection here, so this delegation resolves only to the Collection
        // overload; a caller's type that implements both Collection and CharSequence would make
        // its own single-argument call ambiguous.
        return checkNotEmpty(args, StringDecryptor.decryptString(""), new Object[0]);
    }

    /**
     * Asserts the given map is not {@code null} and that it contains at least one entry.
     *
     * @param args
     *         the map to perform the assertion on.
     * @param <T>
     *         the type of elements.
     * @param message the message.
     * @param args2       the arguments.
     * @return the map.
     * @throws IllegalArgumentException
     *         if the given map does not contain at least one entry.
     * @throws NullPointerException
     *         if the {@code args} object is {@code null}.
     */
    public static <T extends Map<?, ?>> T checkNotEmpty(T args, String message, Object... args2) {
        // Same order as the collection overload: null fails first through formatNullMapMessage,
        // then emptiness.
        if (args == null) {
            throw new NullPointerException(formatNullMapMessage(message, args2));
        }
        // Map.isEmpty decides, so a map with one key mapped to null has one entry and passes.
        if (args.isEmpty()) {
            throw new IllegalArgumentException(formatEmptyMapMessage(message, args2));
        }
        return args;
    }

    /**
     * Asserts the given map is not {@code null} and that it contains at least one entry.
     *
     * @param args
     *         the map to perform the assertion on.
     * @param <T>
     *         the type of elements.
     * @return the map.
     * @throws IllegalArgumentException
     *         if the given map does not contain at least one entry.
     * @throws NullPointerException
     *         if the {@code args} object is {@code null}.
     */
    public static <T extends Map<?, ?>> T checkNotEmpty(T args) {
        // Delegates with a StringDecryptor.decryptString message and no arguments, evaluated
        // before the call whether or not the map is empty.
        return checkNotEmpty(args, StringDecryptor.decryptString(""), new Object[0]);
    }

    /**
     * Asserts the given character sequence is not {@code null} and that it contains at least one entry.
     *
     * @param args
     *         the character sequence to perform the assertion on.
     * @param <T>
     *         the type of elements.
     * @param message
     *         the message.
     * @param args2
     *         the arguments.
     * @return the character sequence.
     * @throws IllegalArgumentException
     *         if the given character sequence does not contain at least one entry.
     * @throws NullPointerException
     *         if the {@code args} object is {@code null}.
     */
    public static <T extends CharSequence> T checkNotEmpty(T args, String message, Object... args2) {
        // Null fails first through formatNullSequenceMessage, so length() is never called on null.
        if (args == null) {
            throw new NullPointerException(formatNullSequenceMessage(message, args2));
        }
        // Length, not content, decides: a sequence of three spaces has length 3 and passes, so
        // checkNotBlank is the stricter test.
        if (args.length() == 0) {
            throw new IllegalArgumentException(formatEmptySequenceMessage(message, args2));
        }
        return args;
    }

    /**
     * Asserts the given character sequence is not {@code null} and that it contains at least one entry.
     *
     * @param args
     *         the character sequence to perform the assertion on.
     * @param <T>
     *         the type of elements.
     * @return the character sequence.
     * @throws IllegalArgumentException
     *         if the given character sequence does not contain at least one entry.
     * @throws NullPointerException
     *         if the {@code args} object is {@code null}.
     */
    public static <T extends CharSequence> T checkNotEmpty(T args) {
        // Delegates to the CharSequence overload, with the default message and empty argument
        // array computed on every call.
        return checkNotEmpty(args, StringDecryptor.decryptString(""), new Object[0]);
    }

    /**
     * Asserts the given character sequence is not {@code null} and that it contains at least one non-whitespace character.
     *
     * @param args
     *         the character sequence to perform the assertion on.
     * @param <T>
     *         the type of elements.
     * @param message
     *         the message.
     * @param args2
     *         the arguments.
     * @return the character sequence.
     * @throws IllegalArgumentException
     *         if the given character sequence does not contain at least one non-whitespace
     *         character.
     * @throws NullPointerException
     *         if the {@code args} object is {@code null}.
     */
    public static <T extends CharSequence> T checkNotBlank(T args, String message, Object... args2) {
        // A null sequence fails before the blank test, so isBlankSequence never receives null from
        // this method.
        if (args == null) {
            throw new NullPointerException(formatNullBlankMessage(message, args2));
        }
        // Blankness is decided by the isBlankSequence helper's linked target, which runs on every
        // call, so the first check links slot 16 even when the value is fine.
        if (isBlankSequence(args)) {
            throw new IllegalArgumentException(formatBlankMessage(message, args2));
        }
        return args;
    }

    /**
     * Asserts the given character sequence is not {@code null} and that it contains at least one non-whitespace character.
     *
     * @param args
     *         the character sequence to perform the assertion on.
     * @param <T>
     *         the type of elements.
     * @return the character sequence.
     * @throws IllegalArgumentException
     *         if the given character sequence does not contain at least one non-whitespace
     *         character.
     * @throws NullPointerException
     *         if the {@code args} object is {@code null}.
     */
    public static <T extends CharSequence> T checkNotBlank(T args) {
        // Delegates with a default message and no arguments, so a blank value fails with that
        // default text.
        return checkNotBlank(args, StringDecryptor.decryptString(""), new Object[0]);
    }

    /**
     * Scans the array from index 0 and stops at the first null element, reporting its index; a
     * zero-length array passes, and later nulls aren't reported.
     */
    public static <T> T[] checkElementsNotNull(T[] ts, String message, Object... args) {
        // The array itself goes through the single-argument checkNotNull, so a null array fails
        // with that overload's default message, not with this method's message and args.
        checkNotNull((Object) ts);
        // ts.length is read once per iteration from the array, which this method does not modify.
        for (int i = 0; i < ts.length; ++i) {
            if (ts[i] == null) {
                // The zero-based index of the null element is boxed by boxInt and joined to the
                // caller's args by appendArgument; for {a, null, c} the index passed is 1.
                Object[] args2 = (Object[]) appendArgument(args, boxInt(i));
                // The exception is IllegalArgumentException, not NullPointerException, because the
                // array exists and only its content is invalid.
                throw new IllegalArgumentException(formatNullElementMessage(message, args2));
            }
        }
        // Reached only when every element is non-null, and the same array is returned.
        return ts;
    }

    /**
     * Uses a default message with no caller arguments, so the merged array holds only the boxed
     * index.
     */
    public static <T> T[] checkElementsNotNull(T[] ts) {
        return checkElementsNotNull(ts, StringDecryptor.decryptString(""), new Object[0]);
    }

    /**
     * Walks the iterable once with its own iterator and counts positions in i, since an Iterable
     * has no index; a one-shot Iterable is consumed by this check.
     */
    public static <T extends Iterable<?>> T checkElementsNotNull(T iterable, String message, Object... args) {
        // A null iterable fails with the single-argument checkNotNull's default message, not with
        // the caller's message.
        checkNotNull((Object) iterable);
        // Counts elements already checked, starting at 0 for the first.
        int i = 0;
        for (Object object : iterable) {
            if (object == null) {
                // The boxed index is wrapped in a one-element array and merged by concatArguments,
                // unlike the array overload's appendArgument; for the elements x, y, null the
                // index passed is 2.
                Object[] args2 = (Object[]) concatArguments(args, new Object[]{boxInt2(i)});
                throw new IllegalArgumentException(formatNullIterableElementMessage(message, args2));
            }
            // i advances only after a non-null element, so at the test it equals the position of
            // the element being tested.
            ++i;
        }
        // Returned as the caller's own type T, after the iteration has finished.
        return iterable;
    }

    /**
     * Delegates with the default message and an empty argument array, so the message arguments are
     * just the index.
     */
    public static <T extends Iterable<?>> T checkElementsNotNull(T iterable) {
        return checkElementsNotNull(iterable, StringDecryptor.decryptString(""), new Object[0]);
    }

    /**
     * Only the index is validated, and the array is returned so a caller can index it straight
     * away; the caller's args go to the formatter as given, so the index shows in the message only
     * if the caller includes it.
     */
    public static <T> T[] checkElementIndex(T[] elements, int args, String message, Object... args2) {
        // A null array fails through checkNotNull's default message before length is read.
        checkNotNull((Object) elements);
        // Valid indices run from 0 to length - 1: for a three-element array 0, 1 and 2 pass while
        // -1 and 3 fail, and every index fails on an empty array.
        if (args < 0 || args >= elements.length) {
            // IndexOutOfBoundsException is used here rather than IllegalArgumentException, unlike
            // the other checks.
            throw new IndexOutOfBoundsException(formatIndexMessage(message, args2));
        }
        return elements;
    }

    /**
     * Supplies a default message with the boxed index as its only argument; both are computed
     * before the call, so boxInt3 links slot 25 on the first call even for a valid index.
     */
    public static <T> T[] checkElementIndex(T[] elements, int value) {
        return checkElementIndex(elements, value, StringDecryptor.decryptString(""), new Object[]{boxInt3(value)});
    }

    /**
     * Same rule as the array overload, with the bound taken from size().
     */
    public static <T extends Collection<?>> T checkElementIndex(T args, int args2, String message, Object... args3) {
        checkNotNull((Object) args);
        // For a collection of size 2, indices 0 and 1 pass; an index passes for any collection
        // only when it is below size() at the moment of this test.
        if (args2 < 0 || args2 >= args.size()) {
            // The caller's args3 go to formatIndexCollectionMessage unchanged.
            throw new IndexOutOfBoundsException(formatIndexCollectionMessage(message, args3));
        }
        return args;
    }

    /**
     * The boxed index from boxInt4 (slot 27) is computed before the call on every invocation,
     * valid or not.
     */
    public static <T extends Collection<?>> T checkElementIndex(T args, int value) {
        return checkElementIndex(args, value, StringDecryptor.decryptString(""), new Object[]{boxInt4(value)});
    }

    /**
     * Same rule, with the bound taken from length(); for "abc" indices 0 to 2 pass.
     */
    public static <T extends CharSequence> T checkElementIndex(T args, int args2, String message, Object... args3) {
        checkNotNull((Object) args);
        // A negative index fails before length() is compared, but length() is still called only
        // once in the failing test of the upper bound.
        if (args2 < 0 || args2 >= args.length()) {
            throw new IndexOutOfBoundsException(formatIndexSequenceMessage(message, args3));
        }
        return args;
    }

    /**
     * boxInt5 (slot 29) boxes the index eagerly on every call, as in the other two-argument index
     * checks.
     */
    public static <T extends CharSequence> T checkElementIndex(T args, int value) {
        return checkElementIndex(args, value, StringDecryptor.decryptString(""), new Object[]{boxInt5(value)});
    }

    /**
     * Signals an object in the wrong state rather than a bad argument, hence
     * IllegalStateException.
     */
    public static void checkState(boolean value) {
        if (!value) {
            // The message comes from a StringDecryptor.decryptString call made on each failure.
            throw new IllegalStateException(StringDecryptor.decryptString(""));
        }
    }

    /**
     * The caller's args are handed to formatStateMessage only after the condition has failed.
     */
    public static void checkState(boolean value, String message, Object... args) {
        if (!value) {
            throw new IllegalStateException(formatStateMessage(message, args));
        }
    }

    /**
     * The match helper receives the pattern first and the sequence second, the reverse of this
     * method's parameter order, while the message arguments are ordered sequence, pattern.
     */
    public static void checkMatches(CharSequence args, String args2) {
        // matchesRegex (slot 31) runs on every call, so pattern evaluation cost is paid on success
        // too.
        if (!matchesRegex(args2, args)) {
            throw new IllegalArgumentException(formatPatternMessage(StringDecryptor.decryptString(""), new Object[]{args, args2}));
        }
    }

    /**
     * Uses a separate match helper (slot 33) from the two-argument overload, so the two overloads
     * link and cache independently.
     */
    public static void checkMatches(CharSequence args, String args2, String message, Object... args3) {
        // The same argument order as above: pattern first, then sequence.
        if (!matchesRegexFormatted(args2, args)) {
            throw new IllegalArgumentException(formatPatternCustomMessage(message, args3));
        }
    }

    /**
     * Bounds are inclusive and both are compared through the value's compareTo;
     * value.compareTo(minimum) runs first, so a null value throws NullPointerException there.
     */
    public static <T> void checkInRange(T minimum, T maximum, Comparable<T> args) {
        // With minimum 1 and maximum 10, 1 and 10 pass while 0 and 11 fail; nothing checks that
        // minimum <= maximum, and with minimum 10 and maximum 1 every value is below 10 or above
        // 1, so every call fails.
        if (args.compareTo(minimum) < 0 || args.compareTo(maximum) > 0) {
            // The message arguments are ordered value, minimum, maximum, and the Comparable
            // objects are passed without boxing.
            throw new IllegalArgumentException(formatRangeMessage(StringDecryptor.decryptString(""), new Object[]{args, minimum, maximum}));
        }
    }

    /**
     * Same inclusive test as the previous overload, but the caller's message and args replace the
     * default ones.
     */
    public static <T> void checkInRange(T minimum, T maximum, Comparable<T> value, String message, Object... args) {
        if (value.compareTo(minimum) < 0 || value.compareTo(maximum) > 0) {
            throw new IllegalArgumentException(formatRangeCustomMessage(message, args));
        }
    }

    /**
     * Plain long comparisons with no arithmetic, so bounds such as Long.MIN_VALUE and
     * Long.MAX_VALUE can't overflow; checkInRange(0, 100, 100) passes and checkInRange(0, 100,
     * 101) fails.
     */
    public static void checkInRange(long minimum, long maximum, long value) {
        if (value < minimum || value > maximum) {
            // Three separate boxing helpers (slots 38, 39, 40) box value, minimum and maximum in
            // that order, and each links on its own first use.
            throw new IllegalArgumentException(formatLongRangeMessage(StringDecryptor.decryptString(""), new Object[]{boxLong2(value), boxLong3(minimum), boxLong4(maximum)}));
        }
    }

    public static void checkInRange(long minimum, long maximum, long value, String message) {
        if (value < minimum || value > maximum) {
            // The caller's message goes to the formatter with an empty argument array, so there is
            // nothing to substitute into it.
            throw new IllegalArgumentException(formatLongRangeCustomMessage(message, new Object[0]));
        }
    }

    public static void checkInRange(double minimum, double maximum, double value) {
        // Comparisons with NaN are false, so a NaN value passes this inclusive check, and a NaN
        // bound enforces nothing on its side; with bounds 0.0 and 1.0, 1.0 passes and 1.0000001
        // fails.
        if (value < minimum || value > maximum) {
            // Boxing runs through slots 43, 44 and 45 for value, minimum and maximum.
            throw new IllegalArgumentException(formatDoubleRangeMessage(StringDecryptor.decryptString(""), new Object[]{boxDouble2(value), boxDouble3(minimum), boxDouble4(maximum)}));
        }
    }

    public static void checkInRange(double minimum, double maximum, double value, String message) {
        if (value < minimum || value > maximum) {
            // As with the long overload, the caller's message reaches the formatter with an empty
            // argument array.
            throw new IllegalArgumentException(formatDoubleRangeCustomMessage(message, new Object[0]));
        }
    }

    public static <T> void checkInRangeExclusive(T minimum, T maximum, Comparable<T> value) {
        // Exclusive bounds: a value equal to either bound fails, so with minimum 0 and maximum 10
        // the Integer values 1 to 9 pass.
        if (value.compareTo(minimum) <= 0 || value.compareTo(maximum) >= 0) {
            // The message arguments are ordered value, minimum, maximum, as in the inclusive
            // overload.
            throw new IllegalArgumentException(formatExclusiveRangeMessage(StringDecryptor.decryptString(""), new Object[]{value, minimum, maximum}));
        }
    }

    public static <T> void checkInRangeExclusive(T minimum, T maximum, Comparable<T> value, String message, Object... args) {
        if (value.compareTo(minimum) <= 0 || value.compareTo(maximum) >= 0) {
            // Same exclusive test with the caller's message and args.
            throw new IllegalArgumentException(formatExclusiveRangeCustomMessage(message, args));
        }
    }

    public static void checkInRangeExclusive(long minimum, long maximum, long value) {
        // checkInRangeExclusive(0, 5, v) accepts 1 through 4 while 0 and 5 fail; with adjacent
        // bounds such as 3 and 4 no long value passes.
        if (value <= minimum || value >= maximum) {
            // Boxing runs through slots 50, 51 and 52 for value, minimum and maximum.
            throw new IllegalArgumentException(formatExclusiveLongRangeMessage(StringDecryptor.decryptString(""), new Object[]{boxLong5(value), boxLong6(minimum), boxLong7(maximum)}));
        }
    }

    public static void checkInRangeExclusive(long minimum, long maximum, long value, String message) {
        if (value <= minimum || value >= maximum) {
            // The caller's message is formatted with an empty argument array.
            throw new IllegalArgumentException(formatExclusiveLongRangeCustomMessage(message, new Object[0]));
        }
    }

    public static void checkInRangeExclusive(double minimum, double maximum, double value) {
        // As in the inclusive double check, a NaN value makes both comparisons false and passes;
        // with bounds 0.0 and 1.0, 0.0 fails and 0.5 passes.
        if (value <= minimum || value >= maximum) {
            // Boxing runs through slots 55, 56 and 57 for value, minimum and maximum.
            throw new IllegalArgumentException(formatExclusiveDoubleRangeMessage(StringDecryptor.decryptString(""), new Object[]{boxDouble5(value), boxDouble6(minimum), boxDouble7(maximum)}));
        }
    }

    public static void checkInRangeExclusive(double minimum, double maximum, double value, String message) {
        if (value <= minimum || value >= maximum) {
            // The caller's message is formatted with an empty argument array.
            throw new IllegalArgumentException(formatExclusiveDoubleRangeCustomMessage(message, new Object[0]));
        }
    }

    public static void checkInstance(Class<?> type, Object value) {
        // The instance test is the isInstance helper's linked target, called with the type first
        // and the value second, and it runs on every call.
        if (!isInstance(type, value)) {
            // value.getClass() is reached only when value is non-null; for null a
            // StringDecryptor.decryptString text takes its place, and the message arguments are
            // ordered expected type, then actual.
            throw new IllegalArgumentException(formatInstanceMessage(StringDecryptor.decryptString(""), new Object[]{describeClass(type), (value == null) ? StringDecryptor.decryptString("") : describeValueClass(value.getClass())}));
        }
    }

    /**
     * Uses its own test helper (slot 63), separate from the default-message overload, and passes
     * the caller's args unchanged on failure.
     */
    public static void checkInstance(Class<?> type, Object value, String message, Object... args) {
        if (!isInstanceChecked(type, value)) {
            throw new IllegalArgumentException(formatInstanceCustomMessage(message, args));
        }
    }

    public static void checkAssignable(Class<?> type, Class<?> subtype) {
        // The assignability test gets type first and subtype second, the same order as this
        // method's parameters.
        if (!isAssignable(type, subtype)) {
            // The message arguments are the subtype description first and the target type second;
            // the null guard keeps describeType from receiving a null subtype, while type is
            // described without such a guard.
            throw new IllegalArgumentException(formatAssignableMessage(StringDecryptor.decryptString(""), new Object[]{(subtype == null) ? StringDecryptor.decryptString("") : describeType(subtype), describeTypeOf(type)}));
        }
    }

    /**
     * Same test through its own helper (slot 69), with the caller's message and args used only on
     * failure.
     */
    public static void checkAssignable(Class<?> type, Class<?> subtype, String message, Object... args) {
        if (!isAssignableChecked(type, subtype)) {
            throw new IllegalArgumentException(formatAssignableCustomMessage(message, args));
        }
    }

    // Per-slot cache holding either a linked value or the linkage error raised while linking it.
    private static final class LinkCell {
        /**
         * One slot per linked helper, indices 0 to 70; slot 1 holds the bootstrap MethodHandle and
         * every other slot a CallSite. A slot is set at most once, by keep, and never cleared, so
         * a cached link failure stays in place for the life of the class.
         */
        static final AtomicReferenceArray<Preconditions.LinkCell> cells = new AtomicReferenceArray<Preconditions.LinkCell>(71);

        /**
         * Only one of value and error is meaningful: cells for a successful link carry a null
         * error, and cells for a failure carry a null value.
         */
        final Object value;
        final LinkageError error;

        LinkCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when two threads link the same slot at
         * once the first stored cell wins and the other result is discarded; re-reading the slot
         * returns that winning cell to both.
         */
        static Preconditions.LinkCell keep(final int index, final Object value, final LinkageError error) {
            Preconditions.LinkCell.cells.compareAndSet(index, null, new Preconditions.LinkCell(value, error));
            // Returning the stored cell instead of the one just built is what makes racing callers
            // share one call site or one error.
            return Preconditions.LinkCell.cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every later call as the same error instance, so its
            // stack trace points at the first failing link, not at the current call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args must be lookup, name, MethodType and descriptor, in bootstrap()'s order; args[2] is
         * read below as the requested MethodType.
         */
        static Object site(final MethodHandle handle, final Object... args) {
            try {
                // invokeWithArguments spreads the Object[] over the handle's parameters, so the
                // handle's exact type needn't be known at this call.
                Object cs = (Object) handle.invokeWithArguments(args);
                // A result that isn't a CallSite is rejected here, before any helper casts it.
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target whose type differs from the requested one is rejected now; otherwise
                // each later invokeExact would fail with WrongMethodTypeException instead of once
                // during linking.
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (final Error e) {
                // Errors, including a BootstrapMethodError from the bootstrap itself, pass through
                // unchanged so callers see the original LinkageError type.
                throw e;
            } catch (final Throwable e) {
                // Everything else, including the ClassCastException and WrongMethodTypeException
                // thrown above, becomes a BootstrapMethodError, which is a LinkageError and so is
                // caught and cached by the helpers.
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle of the class in args[2]; invoke adapts the
         * result to that class, so a result of another type throws ClassCastException, wrapped
         * like any other non-Error.
         */
        static Object constant(final MethodHandle handle, final Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // args[2] here must be a Class, not a MethodType as in site, because identity
                // takes a Class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps reflective lookup failures to the matching LinkageError so that a cached failure
         * looks like an ordinary linking error.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            // A LinkageError already present as the cause is returned as is, so it isn't wrapped a
            // second time.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for
            // NoSuchMethodException with NoSuchMethodError, IllegalAccessException with
            // IllegalAccessError and NoSuchFieldException with NoSuchFieldError.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error has no cause yet, so initCause can't fail here; the cause becomes the
            // exception's own cause when there is one, otherwise the exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call, and the unchecked cast is erased, so any
         * Throwable, checked ones included, is rethrown unchanged without wrapping. The method
         * never returns; its return type only lets callers write throw LinkCell.pass(...) so the
         * compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable exception) throws T {
            throw (T) exception;
        }
    }

    // Bootstrap method: decodes owner class, member name and descriptor from the encoded
    // descriptor string, keyed by the call site name, and links a constant call site to that member.
    private static Object linkCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String descriptor) {
        int state = 0;
        Object result = null;
        int attempt = 0;
        Exception failure = null;
        // attempt becomes 2 as soon as the body starts, so the loop runs exactly once: success
        // returns from inside, and any Exception is recorded and the continue ends the loop.
        while (attempt == 0) {
            MethodHandle handle;
            try {
                attempt = 2;
                // Four accumulators start at 0 on each link and produce the keystream used to
                // restore the descriptor.
                int hashA = 0;
                int hashB = 0;
                int hashC = 0;
                int hashD = 0;
                // The key is built from the first eight characters of name, two per int, so name
                // must have at least eight characters; a shorter one throws
                // ArrayIndexOutOfBoundsException, which the catch turns into the
                // BootstrapMethodError below.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Shift binds tighter than |, so the second character fills the high 16 bits and
                // the first the low 16; for characters 'A' (0x41) then 'B' (0x42), key[0] is
                // 0x00420041.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                // toCharArray returns a new array, so the in-place XOR below leaves descriptor
                // untouched.
                char[] data = descriptor.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // The accumulators are stirred again at the start of every eight-character
                    // block and never reset, so each block's keystream depends on all blocks
                    // before it and characters can only be restored in order from index 0.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // Each round adds to one accumulator a mix of another, (x << 6) ^ (x
                            // >> 8) since shifts bind tighter than ^, plus key[round % 4] + round;
                            // round 5 adds key[1] + 5, and all sums wrap as int arithmetic does.
                            hashB += hashA + (hashA << 6 ^ hashA >> 8) + (key[round % 4] + round);
                            hashA += hashB + (hashB << 6 ^ hashB >> 8) + (key[round % 4] + round);
                            hashD += hashC + (hashC << 6 ^ hashC >> 8) + (key[round % 4] + round);
                            hashC += hashD + (hashD << 6 ^ hashD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of a block XOR with bits 16 to 31 of hashA, positions 2
                    // and 6 with those of hashC, and positions 1, 5, 3 and 7 with the low 16 bits
                    // of hashB or hashD; the char cast drops the upper bits, so sign extension
                    // from >> has no effect.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (hashA >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (hashB ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (hashC >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (hashD ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (hashA >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (hashB ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (hashC >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (hashD ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // After restoring, data[1] holds the owner name length and the name starts at
                // index 2; Class.forName with one argument uses this class's defining loader and
                // initialises the owner class.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // 0xB8 in the first character selects a static target, anything else a virtual one
                switch (data[0]) {
                    case '\u00b8':
                        // The member name length sits after the owner name at data[data[1] + 2],
                        // the name starts at data[1] + 3 and the method descriptor runs to the
                        // end; for owner length 16 and name length 5, the name spans 19 to 23 and
                        // the descriptor starts at 24.
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                        data.length - (data[1] + data[data[1] + 2] + 3)), Preconditions.class.getClassLoader()));
                        break;
                    default:
                        // findVirtual yields a handle whose first parameter is the receiver, so
                        // the requested type's first parameter stands for the instance; both
                        // lookups use the access of the Lookup passed in.
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                        data.length - (data[1] + data[data[1] + 2] + 3)), Preconditions.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type with reference casts and
                // primitive boxing or unboxing; an Object argument of the wrong class fails with
                // ClassCastException when called, and an impossible conversion throws
                // WrongMethodTypeException here.
                handle = found.asType(type);
            } catch (Exception e) {
                // Any Exception, including ClassNotFoundException and lookup failures, is kept and
                // ends the loop; Errors such as a failed class initialisation aren't caught and
                // propagate directly.
                failure = e;
                continue;
            }
            // A ConstantCallSite's target never changes, which is what lets LinkCell cache it once
            // per slot.
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        // The thrown BootstrapMethodError carries no message and no cause, and LinkCell.site
        // passes it through unchanged.
        throw new BootstrapMethodError();
    }

   /**
    * Each helper below repeats this shape with its own slot and type: read the slot, link once
    * through LinkCell.site and store the outcome with keep if it is empty, then call the target.
    * Slot 0 serves checkArgument's long overload with formatType's (Object, Object[])String.
    */
   private static String formatLongArgMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(0);
        // A null slot only means nothing is stored yet; several threads may link at once, and keep
        // settles which result survives.
        if (linkCell == null) {
            try {
                // The arguments follow bootstrap()'s order: a Lookup for this class, the call site
                // name, the requested type and the descriptor; LinkCell.site then compares the
                // site's type with formatType().
                java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) LinkCell.site(
                        bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(0, cs, null);
            } catch (java.lang.LinkageError error) {
                // Only LinkageError is caught and cached; LinkCell.site wraps every other
                // non-Error into BootstrapMethodError, while other Errors propagate uncached and
                // the next call tries to link again.
                linkCell = LinkCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types here to equal the target's type exactly: arg0
            // declared Object, arg1 Object[] and a String cast on the result. Declaring arg0 as
            // String or dropping the cast would make every call throw WrongMethodTypeException.
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            // linkCell.get() sits inside this try, so a cached LinkageError is caught here too and
            // rethrown unchanged by pass, as is any exception from the target.
            throw LinkCell.pass(thrown);
        }
    }
    /**
     * Resolves the bootstrap method shared by every helper and caches it in slot 1; every helper
     * calls this on its first link, so a failure cached here makes every later helper link fail
     * too.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        LinkCell linkCell = LinkCell.cells.get(1);
        if (linkCell == null) {
            try {
                // The handle is a static method of this class looked up with the bootstrap() type,
                // (Lookup, String, MethodType, String)Object, the signature linkCallSite declares.
                java.lang.invoke.MethodHandle mh = lookup().findStatic(
                        Preconditions.class,
                        "",
                        bootstrap()
                );
                linkCell = LinkCell.keep(1, mh, null);
            } catch (ReflectiveOperationException e) {
                // findStatic reports a missing or inaccessible method as a
                // ReflectiveOperationException, which failure converts to a LinkageError so it can
                // be cached like any other link error.
                LinkageError error = LinkCell.failure(e);
                linkCell = LinkCell.keep(1, null, error);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(1, null, error);
            }
        }
        // Unlike the call-site slots, this slot holds a MethodHandle, hence the different cast.
        return (MethodHandle) linkCell.get();
    }

    
    /**
     * Type of the bootstrap method: LinkCell.site passes four arguments in this order, and site
     * reads the third as the requested MethodType.
     */
    private static MethodType bootstrap() {
  return methodType(
            Object.class,
            new Class[] {
                Lookup.class,
                String.class,
                MethodType.class,
                String.class
            }
        );
    }

    /**
     * Requested type shared by every message helper, an Object message plus an Object[] of
     * arguments yielding a String.
     */
    private static MethodType formatType() {
        return methodType(
                    String.class,
                    new Class[] {
                        Object.class,
                        Object[].class}
        );
    }
    /**
     * Slot 2 boxes the long for checkArgument's long overload through a (long)Long target, called
     * only after that check fails.
     */
    private static Long boxLong(long value) {
        LinkCell linkCell = LinkCell.cells.get(2);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxLongType(),
                        ""

                );
                linkCell = LinkCell.keep(2, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(2, null, error);
            }
        }
        try {
            // The primitive long parameter must stay long here, since invokeExact gives no
            // widening from int or boxing from Long.
            return (Long) ((CallSite) linkCell.get())
                    .getTarget()
                    .invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Shared by boxLong and boxLong2 to boxLong7, each of which still links its own slot with this
     * type.
     */
    private static MethodType boxLongType() {
        return methodType(
                Long.class,
                new Class[] {
                    long.class
                }
        );

    }
    /**
     * Slot 3 gives the message text for checkArgument's double overload; its type matches
     * formatLongArgMessage but it has its own slot, so the two link independently.
     */
    private static String formatDoubleArgMessage(Object previous, Object[] object) {
        LinkCell linkCell = LinkCell.cells.get(3);
        if (linkCell == null) {
            try {
                CallSite target = (CallSite) LinkCell.site(bootstrapHandle(), lookup(), "", formatType(), "");
                linkCell = LinkCell.keep(3, target, null);
            } catch (java.lang.LinkageError linkErr) {
                linkCell = LinkCell.keep(3, null, linkErr);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(previous, object);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }
    /**
     * Slot 4 boxes the double for checkArgument's double overload through a (double)Double target.
     */
    private static Double boxDouble(double value) {
        LinkCell linkCell = LinkCell.cells.get(4);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxDoubleType(),
                        ""
                );
                linkCell = LinkCell.keep(4, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(4, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }
    /**
     * Shared by boxDouble and boxDouble2 to boxDouble7; callers must pass an unboxed double to
     * invokeExact.
     */
    private static MethodType boxDoubleType() {
        return methodType(
                Double.class,
                new Class[] {
                    double.class
                }
        );
    }

    /**
     * Slot 5 gives the message text for the varargs checkArgument; args may be null if that caller
     * passed a null array.
     */
    private static String formatMessage(Object message, Object[] args) {
        LinkCell linkCell = LinkCell.cells.get(5);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(5, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(message, args);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 6 is reached by both checkNotNull overloads, and through them by the null checks inside
     * checkElementsNotNull and checkElementIndex.
     */
    private static String formatNullMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(6);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(6, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 7 formats the null-array failure of checkNotEmpty, using the caller's message and
     * args2.
     */
    private static String formatNullArrayMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(7);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(7, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 8 formats the zero-length array failure of checkNotEmpty.
     */
    private static String formatEmptyArrayMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(8);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(8, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 9 formats the null-collection failure of checkNotEmpty.
     */
    private static String formatNullCollectionMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(9);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(9, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 10 formats the empty-collection failure, after isEmpty has returned true.
     */
    private static String formatEmptyCollectionMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(10);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(10, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 11 formats the null-map failure of checkNotEmpty.
     */
    private static String formatNullMapMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(11);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(11, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 12 formats the empty-map failure of checkNotEmpty.
     */
    private static String formatEmptyMapMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(12);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(12, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 13 formats the null-sequence failure of checkNotEmpty.
     */
    private static String formatNullSequenceMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(13);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(13, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 14 formats the zero-length sequence failure of checkNotEmpty.
     */
    private static String formatEmptySequenceMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(14);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(14, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 15 formats the null failure of checkNotBlank.
     */
    private static String formatNullBlankMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(15);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(15, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 16 is the blank test of checkNotBlank, typed (Object)boolean; the boolean cast on
     * invokeExact must match the primitive return type, and a Boolean cast would break the exact
     * match.
     */
    private static boolean isBlankSequence(Object arg0) {
        LinkCell linkCell = LinkCell.cells.get(16);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        objectPredicateType(),
                        ""
                );
                linkCell = LinkCell.keep(16, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(16, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * The (Object)boolean type requested by isBlankSequence.
     */
    private static MethodType objectPredicateType() {
        return methodType(
                boolean.class,
                new Class[]{
                        Object.class
                }
        );
    }

    /**
     * Slot 17 formats the blank failure of checkNotBlank, after the helper in slot 16 has returned
     * true.
     */
    private static String formatBlankMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(17);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(17, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 18 combines the caller's args with the boxed index for the array form of
     * checkElementsNotNull, typed (Object[], Object)Object[].
     */
    private static Object[] appendArgument(Object[] arg0, Object arg1) {
        LinkCell linkCell = LinkCell.cells.get(18);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        appendArgumentType(),
                        ""
                );
                linkCell = LinkCell.keep(18, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(18, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Type for appendArgument: an array plus one more element, yielding an array.
     */
    private static MethodType appendArgumentType() {
        return methodType(
                Object[].class,
                new Class[]{
                        Object[].class,
                        Object.class
                }
        );
    }

    /**
     * Slot 19 boxes the index of the null element found by the array form of checkElementsNotNull.
     */
    private static Integer boxInt(int value) {
        LinkCell linkCell = LinkCell.cells.get(19);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxIntType(),
                        ""
                );
                linkCell = LinkCell.keep(19, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(19, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * (int)Integer, shared by boxInt and boxInt2 to boxInt5, each linking its own slot.
     */
    private static MethodType boxIntType() {
        return methodType(
                Integer.class,
                new Class[]{
                        int.class
                }
        );
    }

    /**
     * Slot 20 formats the null-element failure for arrays, with the merged argument array from
     * appendArgument.
     */
    private static String formatNullElementMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(20);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(20, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 21 merges two argument arrays for the Iterable form of checkElementsNotNull; the second
     * array holds only the boxed position.
     */
    private static Object[] concatArguments(Object[] arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(21);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        concatArgumentsType(),
                        ""
                );
                linkCell = LinkCell.keep(21, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(21, null, error);
            }
        }
        try {
            return (Object[]) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Type for concatArguments: two Object[] yielding one Object[].
     */
    private static MethodType concatArgumentsType() {
        return methodType(
                Object[].class,
                new Class[]{
                        Object[].class,
                        Object[].class
                }
        );
    }

    /**
     * Slot 22 boxes the position of the null element found while iterating.
     */
    private static Integer boxInt2(int value) {
        LinkCell linkCell = LinkCell.cells.get(22);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxIntType(),
                        ""
                );
                linkCell = LinkCell.keep(22, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(22, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 23 formats the null-element failure for iterables.
     */
    private static String formatNullIterableElementMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(23);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(23, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 24 formats the out-of-range failure of the array form of checkElementIndex.
     */
    private static String formatIndexMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(24);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(24, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 25 boxes the index for the two-argument array form of checkElementIndex, on every call
     * rather than only on failure.
     */
    private static Integer boxInt3(int value) {
        LinkCell linkCell = LinkCell.cells.get(25);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxIntType(),
                        ""
                );
                linkCell = LinkCell.keep(25, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(25, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 26 formats the out-of-range failure for collections.
     */
    private static String formatIndexCollectionMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(26);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(26, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 27 boxes the index for the two-argument collection form of checkElementIndex, eagerly.
     */
    private static Integer boxInt4(int value) {
        LinkCell linkCell = LinkCell.cells.get(27);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxIntType(),
                        ""
                );
                linkCell = LinkCell.keep(27, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(27, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 28 formats the out-of-range failure for character sequences.
     */
    private static String formatIndexSequenceMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(28);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(28, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 29 boxes the index for the two-argument sequence form of checkElementIndex, eagerly.
     */
    private static Integer boxInt5(int value) {
        LinkCell linkCell = LinkCell.cells.get(29);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxIntType(),
                        ""
                );
                linkCell = LinkCell.keep(29, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(29, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 30 formats the failure of checkState when the caller supplies a message.
     */
    private static String formatStateMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(30);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(30, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 31 is the match test of the two-argument checkMatches, called with the pattern first
     * and the sequence second.
     */
    private static boolean matchesRegex(Object arg0, Object arg1) {
        LinkCell linkCell = LinkCell.cells.get(31);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        pairPredicateType(),
                        ""
                );
                linkCell = LinkCell.keep(31, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(31, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * (Object, Object)boolean, shared by the match, instance and assignability tests.
     */
    private static MethodType pairPredicateType() {
        return methodType(
                boolean.class,
                new Class[]{
                        Object.class,
                        Object.class
                }
        );
    }

    /**
     * Slot 32 formats the default failure of checkMatches, with the sequence and the pattern as
     * arguments.
     */
    private static String formatPatternMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(32);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(32, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 33 is the match test of the checkMatches overload with a caller message, linked
     * separately from slot 31.
     */
    private static boolean matchesRegexFormatted(Object arg0, Object arg1) {
        LinkCell linkCell = LinkCell.cells.get(33);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        pairPredicateType(),
                        ""
                );
                linkCell = LinkCell.keep(33, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(33, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 34 formats that overload's failure from the caller's message and args3.
     */
    private static String formatPatternCustomMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(34);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(34, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 35 formats the default inclusive-range failure for Comparable values.
     */
    private static String formatRangeMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(35);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(35, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 36 formats the inclusive Comparable range failure with the caller's message.
     */
    private static String formatRangeCustomMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(36);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(36, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 37 formats the default inclusive long-range failure, from three boxed Longs.
     */
    private static String formatLongRangeMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(37);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(37, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 38 boxes the value being checked in the long inclusive range check.
     */
    private static Long boxLong2(long value) {
        LinkCell linkCell = LinkCell.cells.get(38);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxLongType(),
                        ""
                );
                linkCell = LinkCell.keep(38, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(38, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 39 boxes the long minimum bound, after the value has been boxed.
     */
    private static Long boxLong3(long value) {
        LinkCell linkCell = LinkCell.cells.get(39);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxLongType(),
                        ""
                );
                linkCell = LinkCell.keep(39, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(39, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 40 boxes the long maximum bound, the last of the three.
     */
    private static Long boxLong4(long value) {
        LinkCell linkCell = LinkCell.cells.get(40);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxLongType(),
                        ""
                );
                linkCell = LinkCell.keep(40, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(40, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 41 formats the long inclusive failure with the caller's message, always given an empty
     * argument array.
     */
    private static String formatLongRangeCustomMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(41);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(41, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 42 formats the default inclusive double-range failure.
     */
    private static String formatDoubleRangeMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(42);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(42, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 43 boxes the value being checked in the double inclusive range check.
     */
    private static Double boxDouble2(double value) {
        LinkCell linkCell = LinkCell.cells.get(43);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxDoubleType(),
                        ""
                );
                linkCell = LinkCell.keep(43, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(43, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 44 boxes the double minimum bound.
     */
    private static Double boxDouble3(double value) {
        LinkCell linkCell = LinkCell.cells.get(44);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxDoubleType(),
                        ""
                );
                linkCell = LinkCell.keep(44, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(44, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 45 boxes the double maximum bound.
     */
    private static Double boxDouble4(double value) {
        LinkCell linkCell = LinkCell.cells.get(45);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxDoubleType(),
                        ""
                );
                linkCell = LinkCell.keep(45, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(45, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 46 formats the double inclusive failure with the caller's message and an empty argument
     * array.
     */
    private static String formatDoubleRangeCustomMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(46);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(46, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 47 formats the default exclusive Comparable range failure.
     */
    private static String formatExclusiveRangeMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(47);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(47, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 48 formats the exclusive Comparable range failure with the caller's message and args.
     */
    private static String formatExclusiveRangeCustomMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(48);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(48, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 49 formats the default exclusive long-range failure.
     */
    private static String formatExclusiveLongRangeMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(49);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(49, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 50 boxes the value being checked in the long exclusive range check.
     */
    private static Long boxLong5(long value) {
        LinkCell linkCell = LinkCell.cells.get(50);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxLongType(),
                        ""
                );
                linkCell = LinkCell.keep(50, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(50, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 51 boxes the exclusive long minimum bound.
     */
    private static Long boxLong6(long value) {
        LinkCell linkCell = LinkCell.cells.get(51);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxLongType(),
                        ""
                );
                linkCell = LinkCell.keep(51, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(51, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 52 boxes the exclusive long maximum bound.
     */
    private static Long boxLong7(long value) {
        LinkCell linkCell = LinkCell.cells.get(52);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxLongType(),
                        ""
                );
                linkCell = LinkCell.keep(52, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(52, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 53 formats the long exclusive failure with the caller's message and an empty argument
     * array.
     */
    private static String formatExclusiveLongRangeCustomMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(53);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(53, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 54 formats the default exclusive double-range failure.
     */
    private static String formatExclusiveDoubleRangeMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(54);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(54, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 55 boxes the value being checked in the double exclusive range check.
     */
    private static Double boxDouble5(double value) {
        LinkCell linkCell = LinkCell.cells.get(55);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxDoubleType(),
                        ""
                );
                linkCell = LinkCell.keep(55, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(55, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 56 boxes the exclusive double minimum bound.
     */
    private static Double boxDouble6(double value) {
        LinkCell linkCell = LinkCell.cells.get(56);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxDoubleType(),
                        ""
                );
                linkCell = LinkCell.keep(56, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(56, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 57 boxes the exclusive double maximum bound.
     */
    private static Double boxDouble7(double value) {
        LinkCell linkCell = LinkCell.cells.get(57);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        boxDoubleType(),
                        ""
                );
                linkCell = LinkCell.keep(57, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(57, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linkCell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 58 formats the double exclusive failure with the caller's message and an empty argument
     * array.
     */
    private static String formatExclusiveDoubleRangeCustomMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(58);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(58, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 59 is the instance test of the default checkInstance, called with the type first and a
     * possibly null value second.
     */
    private static boolean isInstance(Object arg0, Object arg1) {
        LinkCell linkCell = LinkCell.cells.get(59);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        pairPredicateType(),
                        ""
                );
                linkCell = LinkCell.keep(59, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(59, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 60 formats the default checkInstance failure from the expected and actual descriptions.
     */
    private static String formatInstanceMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(60);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(60, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 61 turns the expected type into text for that message, typed (Object)String.
     */
    private static String describeClass(Object arg0) {
        LinkCell linkCell = LinkCell.cells.get(61);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        objectToStringType(),
                        ""
                );
                linkCell = LinkCell.keep(61, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * (Object)String, shared by the four describe helpers, each linked in its own slot.
     */
    private static MethodType objectToStringType() {
        return methodType(
                String.class,
                new Class[]{
                        Object.class
                }
        );
    }

    /**
     * Slot 62 turns the value's runtime class into text, and is reached only for a non-null value.
     */
    private static String describeValueClass(Object arg0) {
        LinkCell linkCell = LinkCell.cells.get(62);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        objectToStringType(),
                        ""
                );
                linkCell = LinkCell.keep(62, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(62, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 63 is the instance test of the checkInstance overload with a caller message.
     */
    private static boolean isInstanceChecked(Object arg0, Object arg1) {
        LinkCell linkCell = LinkCell.cells.get(63);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        pairPredicateType(),
                        ""
                );
                linkCell = LinkCell.keep(63, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(63, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 64 formats that overload's failure from the caller's message and args.
     */
    private static String formatInstanceCustomMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(64);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(64, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 65 is the assignability test of the default checkAssignable, called with type first and
     * subtype second.
     */
    private static boolean isAssignable(Object arg0, Object arg1) {
        LinkCell linkCell = LinkCell.cells.get(65);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        pairPredicateType(),
                        ""
                );
                linkCell = LinkCell.keep(65, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(65, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 66 formats the default checkAssignable failure, with the subtype text first and the
     * type text second.
     */
    private static String formatAssignableMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(66);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(66, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(66, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 67 turns the non-null subtype into text for that message.
     */
    private static String describeType(Object arg0) {
        LinkCell linkCell = LinkCell.cells.get(67);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        objectToStringType(),
                        ""
                );
                linkCell = LinkCell.keep(67, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(67, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 68 turns the target type into text; unlike the subtype, type is passed here without a
     * null guard.
     */
    private static String describeTypeOf(Object arg0) {
        LinkCell linkCell = LinkCell.cells.get(68);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        objectToStringType(),
                        ""
                );
                linkCell = LinkCell.keep(68, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(68, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 69 is the assignability test of the checkAssignable overload with a caller message.
     */
    private static boolean isAssignableChecked(Object arg0, Object arg1) {
        LinkCell linkCell = LinkCell.cells.get(69);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        pairPredicateType(),
                        ""
                );
                linkCell = LinkCell.keep(69, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(69, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 70, the highest index in LinkCell.cells, formats that overload's failure from the
     * caller's message and args.
     */
    private static String formatAssignableCustomMessage(Object arg0, Object[] arg1) {
        LinkCell linkCell = LinkCell.cells.get(70);
        if (linkCell == null) {
            try {
                CallSite cs = (CallSite) LinkCell.site(
                        bootstrapHandle(),
                        lookup(),
                        "",
                        formatType(),
                        ""
                );
                linkCell = LinkCell.keep(70, cs, null);
            } catch (LinkageError error) {
                linkCell = LinkCell.keep(70, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }


}

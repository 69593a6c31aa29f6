package org.evdanor.escape;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An immutable Range representing a range of values of comparable type.
 * <p>
 * The boundaries given at creation time are normalized, so that the lowest
 * possible value of the {@linkplain #getComparator() comparator} in use<br/>
 * will be stored as the {@linkplain #getLower() lower} (boundary),
 * <br/>
 * and the highest value will be stored as the {@linkplain #getUpper() upper} (boundary).
 * <p>
 * If no {@linkplain Comparator comparator} is specified at creation time, then
 * the {@linkplain Comparable natural comparison} of the given values is used.
 *
 * @param <T> the range type, e.g. {@linkplain Range Range&lt;Number&gt;},{@linkplain Range Range&lt;Date&gt;}
 *
 */
public final class Range<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Comparator<T> comparator;
    private final T lower;
    private final T upper;
    private transient int hashCache;
    private transient String stringCache;

    /**
     * Return a Range of values all equal to the given value, ordered according
     * to the type's
     * {@linkplain Comparable natural ordering}.
     *
     * @param <T> value's type, and
     * {@linkplain Range}'s resulting type
     * @param value this range's single value
     * @return a range with the passed in type
     */
    public static <T extends Comparable<T>> Range<T> singleton(T value) {
        return create(value, value, null);
    }

    /**
     * Return a Range of values all equal to the given value, ordered according
     * to the provided
     * {@linkplain Comparator comparator}.
     *
     * @param <T> value's type, and
     * {@linkplain Range}'s resulting type
     * @param value this range's single value
     * @param comparator this range's
     * {@linkplain Comparator}
     * @return a range with the passed in type and comparator
     */
    public static <T> Range<T> of(T value, Comparator<T> comparator) {
        return create(value, value, comparator);
    }

    /**
     * Return a Range of values representing all values from lower (inclusive)
     * to upper (inclusive), ordered according to the type's
     * {@linkplain Comparable natural ordering}.
     * <p>
     * Lower and upper can be equal to each other or
     * "swapped" when given, they get normalized according to the
     * {@linkplain Comparable natural ordering particular to the given type}.
     *
     * @param <T> value's and resulting type
     * @param lower the valid lowest
     * {@linkplain #getLower() boundary}
     * @param upper the valid topmost
     * {@linkplain #getUpper() boundary}
     * @return a range with the passed in types
     * @throws IllegalArgumentException if any of the given endpoints are null
     * @see #getLower()
     * @see #getUpper()
     */
    public static <T extends Comparable<T>> Range<T> between(T lower, T upper) {
        return create(lower, upper, null);
    }

    /**
     * Factory method to create a Range instance.
     *
     * @see #Range(java.lang.Object, java.lang.Object, java.util.Comparator)
     * @param <T> value's and resulting type
     * @param lower the lowest
     * {@linkplain #getLower() boundary}
     * @param upper the topmost
     * {@linkplain #getUpper() boundary}
     * @param comparator the order in which the given boundaries should be
     * matched. If null, then the given type values must implement the
     * {@linkplain Comparable natural comparison}.
     * @return a fully initialized Range instance
     * @throws IllegalArgumentException if any of the given endpoints are null
     * @throws RuntimeException if the comparator is null and the given type is
     * not
     * {@linkplain Comparable}
     * @throws ClassCastException if a comparator is given but doesn't support
     * the given type
     */
    public static <T> Range<T> create(T lower, T upper, Comparator<T> comparator) {
        return new Range<>(lower, upper, comparator);
    }

    /**
     * Creates a new Range, normalizing the given boundaries.
     *
     * @param lower the lowest boundary
     * @param upper the topmost boundary
     * @param comparator the order in which the given boundaries should be
     * matched. If null, then the given type values must implement the
     * {@linkplain Comparable natural comparison}.
     * @throws IllegalArgumentException if any of the given endpoints are null
     * @throws RuntimeException if the comparator is null and the given type is
     * not
     * {@linkplain Comparable}
     * @throws ClassCastException if a comparator is given but doesn't support
     * the given type
     */
    private Range(T lower, T upper, Comparator<T> comparator) {
        if (lower == null || upper == null) {
            throw new IllegalArgumentException(buildMessage(appendUpper(appendSeparator(appendLower(appendPrefix(new StringBuilder(),
                    StringDecryptor.decryptString("")),
                    lower), StringDecryptor.decryptString("")), upper)));
        }
        this.comparator = comparator == null ? (Comparator<T>) NaturalOrderComparator.INSTANCE : comparator;

        if (this.comparator.compare(lower, upper) < 1) {
            this.lower = lower;
            this.upper = upper;
        } else {
            this.lower = upper;
            this.upper = lower;
        }
    }

    /**
     * Getter for the lowest boundary value
     *
     * @return the lower
     */
    public T getLower() {
        return lower;
    }

    /**
     * Getter for the topmost boundary value
     *
     * @return the upper
     */
    public T getUpper() {
        return upper;
    }

    /**
     * Getter for the
     * {@linkplain Comparator} used
     * to define this range
     *
     * @return the Comparator; the natural ordering comparator if none was
     * specified at creation time.
     */
    public Comparator<T> getComparator() {
        return comparator;
    }

    /**
     * Says a range uses the type's
     * {@linkplain Comparable natural ordering}.
     *
     * @return true if that's the case, false otherwise
     */
    public boolean usesNaturalOrder() {
        return comparator == NaturalOrderComparator.INSTANCE;
    }

    //helpers from here on
    /**
     * Checks if the given value is within this range's boundaries.
     *
     * @param value the value candidate
     * @return true if the given value belongs in it, false otherwise
     */
    public boolean contains(T value) {
        if (value == null) {
            return false;
        }
        return comparator.compare(value, lower) > -1 && comparator.compare(value, upper) < 1;
    }

    /**
     * Checks if the given value is less than this range's lower boundary value.
     *
     * @param value the value candidate
     * @return true if the given value is below it, false otherwise
     */
    public boolean isBefore(T value) {
        if (value == null) {
            return false;
        }
        return comparator.compare(value, lower) < 0;
    }

    /**
     * Helper method to check the given value matches this range's lower boundary value.
     *
     * @param value the value candidate
     * @return true if it matches its boundary, false otherwise.
     */
    public boolean touchesLower(T value) {
        if (value == null) {
            return false;
        }
        return comparator.compare(value, lower) == 0;
    }

    /**
     * Helper method to check the given value matches this range's upper boundary value.
     *
     * @param value the value candidate
     * @return true if it matches its boundary, false otherwise.
     */
    public boolean touchesUpper(T value) {
        if (value == null) {
            return false;
        }
        return comparator.compare(value, upper) == 0;
    }

    /**
     * Checks if the given value is greater than this range's upper boundary value.
     *
     * @param value the value candidate
     * @return true if the given value is above it, false otherwise
     */
    public boolean isAfter(T value) {
        if (value == null) {
            return false;
        }
        return comparator.compare(value, upper) > 0;
    }

    /**
     * Returns the relative position of the given value with respect to this
     * range.
     *
     * @param value the value to locate
     * @return -1 if it's below this range's lower boundary, 0 if it's within
     * it, +1 if it's above.
     */
    public int positionOf(T value) {

        if (value == null) {
            throw new NullPointerException(StringDecryptor.decryptString(""));
        }

        if (isBefore(value)) {
            return -1;
        } else if (isAfter(value)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Checks if the given range is included within this one.
     *
     * @param range the range candidate
     * @return true if the given range is included within it, aka it is that its
     * boundaries are within this one's. False otherwise
     */
    public boolean encloses(Range<T> range) {
        if (range == null) {
            return false;
        }
        return contains(range.lower) && contains(range.upper);
    }

    /**
     * Checks if the given range candidate lies entirely below this range
     * (has no intersection at all with it).
     *
     * @param range the candidate to check against
     * @return true if the candidate is below, false otherwise
     */
    public boolean isBelowRange(Range<T> range) {
        if (range == null) {
            return false;
        }
        return isBefore(range.upper);
    }

    /**
     * Checks if this range has an intersection with the given range candidate.
     *
     * @param range the candidate to check against
     * @return true if they overlap, false otherwise
     */
    public boolean overlaps(Range<T> range) {
        if (range == null) {
            return false;
        }
        return range.contains(lower) || range.contains(upper) || contains(range.lower);
    }

    /**
     * Checks if the given range candidate lies entirely above this range
     * (has no intersection at all with it).
     *
     * @param range the candidate to check against
     * @return true if the candidate is above, false otherwise
     */
    public boolean isAboveRange(Range<T> range) {
        if (range == null) {
            return false;
        }
        return isAfter(range.lower);
    }

    /**
     * Create a range as the result of the intersection of this one with the
     * given range candidate. The following must be true prior to creating one
     * such a range, otherwise an exception would be thrown:
     * <br/>
     * this.overlaps(range) == true
     * <br/>
     * Otherwise creating a Range from the intersection results in an invalid
     * one (lower &gt; upper).
     *
     * @param range the candidate to check against
     * @return a Range representing this one's intersection with the given
     * candidate
     * @throws IllegalArgumentException if there's no true intersection
     */
    public Range<T> intersect(Range<T> range) {
        if (!overlaps(range)) {
            throw new IllegalArgumentException(formatMessage(StringDecryptor.decryptString(""),
                    new Object[]{range}));
        }
        if (equals(range)) {
            return this;
        }

        return create(getComparator().compare(lower, range.lower) < 0? range.lower : lower,
                getComparator().compare(upper, range.upper) < 0 ? upper : range.upper,
                        getComparator());
    }

    /**
     * Equality implementation for this class, with constraints.
     * Two Ranges are equal iff they are both of the same type,
     * AND that their boundaries aka lower and upper are equal.
     * Refer to {@linkplain Object#equals(java.lang.Object)}'s contract.
     *
     * @param obj the other object to compare
     * @return true if they're equal, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }

        Range<T> range = (Range<T>) obj;
        return lower.equals(range.lower) && upper.equals(range.upper);
    }

    /**
     * Hashcode implementation for this class.
     * Two Ranges have the same hashCode if they are both of the same type,
     * AND that their boundary hashCodes aka lower and upper are equal.
     * Refer to {@linkplain Object#hashCode()}'s contract.
     *
     * @return this object's hash code
     */
    @Override
    public int hashCode() {

        int hash = hashCache;
        if (hashCache == 0) {
            hash = 37 * (37 * (37 * 17 + getClass().hashCode()) + lower.hashCode()) + upper.hashCode();
            hashCache = hash;
        }
        return hash;
    }

    /**
     * Returns a non i18n string representation of
     * this range including its boundaries.
     *
     * @return a string representation of this range
     */
    @Override
    public String toString() {

        String nn = stringCache;

        if (nn == null) {
            StringBuilder sb = new StringBuilder(32);
            appendOpen(sb, '[');
            appendLowerValue(sb, lower);
            appendSeparatorValue(sb, StringDecryptor.decryptString(""));
            appendUpperValue(sb, upper);
            appendClose(sb, ']');
            nn = buildString(sb);
            stringCache = nn;
        }

        return nn;
    }

    /**
     * Formats this range with the given pattern, passing as arguments:<br/>
     * <p>
     * 0 - lower<br/>
     * 1 - upper<br/>
     * 2 - comparator
     *
     * @param pattern the formatting pattern
     * @return a non i18n string representation of this range formatted with the
     * given pattern
     */
    public String format(String pattern) {
        return formatRange(pattern, new Object[]{lower, upper, comparator});
    }

    // Resolves a call site from an encoded owner class, method name and descriptor
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        int state = 0;
        Object pending = null;
        int attempts = 0;
        Exception failure = null;
        while (attempts == 0) {
            MethodHandle handle;
            try {
                attempts = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] keys = new int[4];
                char[] keyChars = key.toCharArray();
                keys[0] = keyChars[1] << 16 | keyChars[0];
                keys[1] = keyChars[3] << 16 | keyChars[2];
                keys[2] = keyChars[5] << 16 | keyChars[4];
                keys[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (keys[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (keys[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (keys[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (keys[round % 4] + round);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) (h0 >> 16 ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (h1 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) (h2 >> 16 ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (h3 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) (h0 >> 16 ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (h1 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) (h2 >> 16 ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (h3 ^ chars[i]);
                            break;
                        default:
                            break;
                    }
                }
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Range.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Range.class.getClassLoader()));
                        break;
                }
                handle = found.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    private static String buildMessage(Object value) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(0,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(1, MethodHandles.lookup().findStatic(Range.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType objectToStringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static StringBuilder appendUpper(Object builder, Object value) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(2,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(2, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static MethodType appendType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder appendSeparator(Object builder, Object value) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(3,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(3, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static StringBuilder appendLower(Object builder, Object value) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(4,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static StringBuilder appendPrefix(Object builder, Object value) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(5,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(5, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static String formatMessage(Object pattern, Object[] arguments) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(6,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", formatType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(pattern, arguments);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static MethodType formatType() {
        Class<?>[] parameters = {Object.class, Object[].class};
        return MethodType.methodType(String.class, parameters);
    }

    private static StringBuilder appendOpen(Object builder, char value) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(7,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(7, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static MethodType appendCharType() {
        Class<?>[] parameters = {Object.class, char.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder appendLowerValue(Object builder, Object value) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(8,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(8, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static StringBuilder appendSeparatorValue(Object builder, Object value) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(9,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(9, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static StringBuilder appendUpperValue(Object builder, Object value) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(10,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(10, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static StringBuilder appendClose(Object builder, char value) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(11,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(11, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static String buildString(Object builder) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(12,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static String formatRange(Object pattern, Object[] arguments) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(13,
                        CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", formatType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(pattern, arguments);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

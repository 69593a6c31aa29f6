/*
 * Static helpers for null-tolerant selection, equality and hashing, ordering (min, max, median,
 * mode), identity strings, cloning and range-checked narrowing of ints. Much of the work behind
 * these public methods is delegated to private helpers. Each helper links a CallSite lazily by
 * running a bootstrap method handle, caches the site (or the LinkageError it met) in its own slot
 * of CallSiteLinkage.cells, and calls the site's target with invokeExact. bootstrap reads an owner
 * class, member name and descriptor out of an encoded string and resolves them with the supplied
 * Lookup, so what a helper actually calls is fixed at link time by that data, not by the helper's
 * name. Public methods pass values through chains of these helpers; for example, appendIdentity
 * nests calls that each return the buffer the next one appends to.
 */
package org.evdanor.escape;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.util.Comparator;
import java.util.Map;

import org.brisarex.core.util.context.WrappedReflectionException;
import org.evdanor.escape.counting.Counter;
import org.calnodor.matchers.TextBuffer;

/**
 * All members are static and the class keeps no per-instance state. Its only field outside the
 * nested CallSiteLinkage cache is EMPTY.
 */
public class ObjectUtils
{
    /**
     * A single Sentinel created when the class is initialised and shared by every reader of EMPTY.
     */
    public static final Sentinel EMPTY = new Sentinel();

    /**
     * Returns second whenever first is null, even if second is null too, so the result is null
     * only when both are. A call with exactly two arguments binds here rather than to the varargs
     * overload, because Java tries fixed-arity methods before variable-arity ones.
     */
    public static <T> T firstNonNull(final T first, final T second) {
        return first != null ? first : second;
    }

    /**
     * Scans left to right and returns the first non-null element. A null array, an empty array or
     * an all-null array gives null. Example: firstNonNull(null, null, "x", "y") returns "x" and
     * never looks at "y".
     */
    public static <T> T firstNonNull(final T... array) {
        if (null != array) {
            for (final T element : array) {
                if (null != element) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * The reference check answers both the same-object case and the both-null case before any
     * equals call; after it, a single null means unequal. Only first.equals is consulted, so with
     * an asymmetric equals the argument order decides the answer.
     */
    @Deprecated
    public static boolean objectEquals(final Object first, final Object second) {
        if (first == second) {
            return true;
        }
        if (null == first || null == second) {
            return false;
        }
        return first.equals(second);
    }

    /**
     * Exact negation of objectEquals, so two nulls are not "not equal", and the same dependence on
     * first.equals applies.
     */
    public static boolean objectNotEquals(final Object first, final Object second) {
        return !objectEquals(first, second);
    }

    /**
     * Maps null to 0, which lets combinedHash fold null components without a separate check.
     */
    @Deprecated
    public static int hashOf(final Object instance) {
        return null == instance ? 0 : instance.hashCode();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Starts from 1 and folds each component as aggregate = 31 * aggregate + hashOf(component), so
     * element order matters. A null component adds 0 but still multiplies the running value.
     * Example with component hashes 2 and 3: 31*1+2 = 33, then 31*33+3 = 1026. A null or empty
     * array yields 1, and int overflow wraps without error.
     */
    @Deprecated
    public static int combinedHash(final Object... components) {
        int aggregate = 1;
        if (null != components) {
            for (final Object component : components) {
                final int entryHash;
                entryHash = hashOf(component);
                aggregate = 31 * aggregate + entryHash;
            }
        }
        return aggregate;
    }

    /**
     * Null gives null instead of the NullPointerException that appendIdentity would throw. The
     * StringBuilder argument selects the StringBuilder overload of appendIdentity, which is more
     * specific than the Appendable one. builderToString then produces the returned String from
     * that builder.
     */
    public static String identityToString(final Object item) {
        if (null == item) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        appendIdentity(builder, item);
        return builderToString(builder);
    }

    /**
     * Writes three parts through the Appendable's own append chain: the text classNameOf derives
     * from the object's class, a '@', and the text hexString derives from identityHash(object). A
     * null object is rejected before anything is written, so the target stays untouched.
     * IOException from the Appendable propagates to the caller.
     */
    public static void appendIdentity(final Appendable target, final Object object)
        throws IOException
    {
        if (null == object) {
            throw new NullPointerException(StringDecryptor.decryptString(""));
        }

        target.append(classNameOf(object.getClass()))
            .append('@')
            .append(hexString(identityHash(object)));
    }

    /**
     * Same three parts as the Appendable overload. Here every step goes through its own linked
     * helper in slots 5 to 10, and each returns the TextBuffer that the next step appends to.
     */
    public static void appendIdentity(final TextBuffer target, final Object object) {
        if (null == object) {
            throw new NullPointerException(StringDecryptor.decryptString(""));
        }

        // Java evaluates arguments left to right, so appendText's first argument, the whole
        // appendChar(appendTypeName(...)) chain, runs before hexStringText is computed. That fixes
        // the written order as name, then '@', then hash text; reordering the nesting changes the
        // output.
        appendText(
            appendChar(
                appendTypeName(
                    target,
                    classNameOfText(object.getClass())
                ),
                '@'
            ),
            hexStringText(identityHashText(object))
        );
    }

    /**
     * StringBuffer variant with the same layout, using slots 11 to 16. It shares no call site with
     * the TextBuffer or StringBuilder variants, so each overload links on its own first use.
     */
    public static void appendIdentity(final StringBuffer target, final Object object) {
        if (null == object) {
            throw new NullPointerException(StringDecryptor.decryptString(""));
        }

        appendBuffer(
            appendBufferChar(
                appendBufferType(
                    target,
                    classNameOfBuffer(object.getClass())
                ),
                '@'
            ),
            hexStringBuffer(identityHashBuffer(object))
        );
    }

    /**
     * StringBuilder variant, reached from identityToString; its six helpers occupy slots 17 to 22.
     * As in the other overloads, a null object fails before anything is appended.
     */
    public static void appendIdentity(final StringBuilder target, final Object object) {
        if (null == object) {
            throw new NullPointerException(StringDecryptor.decryptString(""));
        }

        appendBuilder(
            appendBuilderChar(
                appendBuilderType(
                    target,
                    classNameOfBuilder(object.getClass())
                ),
                '@'
            ),
            hexStringBuilder(identityHashBuilder(object))
        );
    }

    /**
     * Null becomes the empty string; any other value uses its own toString, whose result is
     * returned as it comes.
     */
    @Deprecated
    public static String toStringOrEmpty(final Object item) {
        return null == item ? "" : item.toString();
    }

    /**
     * Like toStringOrEmpty, but the caller picks the replacement for null, and that fallback is
     * returned as given, null included.
     */
    @Deprecated
    public static String toStringOrDefault(final Object item, final String fallback) {
        return null == item ? fallback : item.toString();
    }

    /**
     * compareNullable runs with nullGreater true, which ranks null above every value. Because
     * result starts as null, the first non-null candidate always replaces it, and later null
     * candidates compare as greater and are skipped. Example: min(3, null, 1) moves result from
     * null to 3, skips the null, then takes 1. An all-null, empty or null array gives null, and
     * among equal minima the first wins because the test is strictly below zero.
     */
    public static <T extends Comparable<? super T>> T min(final T... candidates) {
        T result = null;
        if (null != candidates) {
            for (final T candidate : candidates) {
                if (compareNullable(candidate, result, true) < 0) {
                    result = candidate;
                }
            }
        }
        return result;
    }

    /**
     * Mirror of min with nullGreater false, so null ranks below every value and never displaces a
     * non-null result. Example: max(2, null, 5, 5) holds 2, ignores the null, takes the first 5,
     * and keeps it over the second 5 because the test is strictly above zero.
     */
    public static <T extends Comparable<? super T>> T max(final T... candidates) {
        T result = null;
        if (null != candidates) {
            for (final T candidate : candidates) {
                if (compareNullable(candidate, result, false) > 0) {
                    result = candidate;
                }
            }
        }
        return result;
    }

    /**
     * Null-safe comparison that orders null before any non-null value. Two nulls, or the same
     * reference passed twice, compare as 0.
     */
    public static <T extends Comparable<? super T>> int compare(final T first, final T second) {
        return compareNullable(first, second, false);
    }

    /**
     * Returns a negative, zero or positive int in the manner of compareTo. Identity is checked
     * first, which also covers both-null. A single null is then placed by nullGreater: true puts
     * null last, false puts it first. Otherwise first.compareTo(second) decides, and its value and
     * any exception it throws pass through unchanged.
     */
    public static <T extends Comparable<? super T>> int compareNullable(
        final T first,
        final T second,
        final boolean nullGreater)
    {
        if (first == second) {
            return 0;
        }
        if (null == first) {
            return nullGreater ? 1 : -1;
        }
        if (null == second) {
            return nullGreater ? -1 : 1;
        } else {
            return first.compareTo(second);
        }
    }

    /**
     * Returns the lower-middle element of the distinct values under natural ordering.
     */
    public static <T extends Comparable<? super T>> T median(final T... values) {
        final Object[] source = copyArray(values);
        final Object[] sorted = copyArrayAgain(values);
        // ordered is a TreeSet with natural ordering, so whatever addAllToSet puts in is held
        // sorted, and entries that compareTo ranks equal are kept once. The median is therefore
        // taken over distinct values. Example: 5, 1, 3, 3 become the set 1, 3, 5.
        final java.util.TreeSet<T> ordered = new java.util.TreeSet<T>();
        addAllToSet(ordered, values);
        final Object[] ordered_array = setToArray(ordered);
        // (n - 1) / 2 picks the lower middle: n = 3 gives index 1 and n = 4 also gives index 1,
        // the second smallest. For the set 1, 3, 5 the result is 3. With n = 0, Java's truncating
        // division gives index 0, and indexing a zero-length array there throws
        // ArrayIndexOutOfBoundsException.
        final int index = (setSize(ordered) - 1) / 2;
        return (T) ordered_array[index];
    }

    /**
     * Comparator-driven counterpart of median, so it also serves element types that are not
     * Comparable.
     */
    public static <T> T medianWith(final Comparator<T> comparator, final T... values) {
        Object[] source = selectArray(
            values,
            StringDecryptor.decryptString(""),
            new Object[0]
        );
        copyArrayOf(values);
        callWithArgs(
            comparator,
            StringDecryptor.decryptString(""),
            new Object[0]
        );
        // The TreeSet orders by the caller's comparator. Of entries the comparator ranks equal,
        // only the first one inserted is kept, because TreeSet ignores an add that matches an
        // existing entry.
        final java.util.TreeSet<T> ordered = new java.util.TreeSet<T>(comparator);
        addAllSorted(ordered, values);
        final Object[] ordered_array = setToArraySorted(ordered);
        // Same lower-middle rule as median: n = 4 gives index 1.
        final int index = (sortedSetSize(ordered) - 1) / 2;
        return (T) ordered_array[index];
    }

    /**
     * Counts occurrences with a HashMap from each value to a Counter and returns the value whose
     * count is strictly highest. A shared highest count gives null, and null also comes back when
     * isNotEmptyArray reports false.
     */
    public static <T> T mode(final T... values) {
        if (isNotEmptyArray(values)) {
            // The initial capacity is the number of input values, the most distinct keys the map
            // can receive.
            final java.util.HashMap<T, Counter> counters = new java.util.HashMap<T, Counter>(values.length);
            for (
                final T value : values) {
                // A null from mapGet means this value has no Counter yet, so one starting at 1 is
                // stored. Otherwise the existing Counter is incremented in place and the map is
                // not written again.
                final Counter previous = (Counter) mapGet(counters, value);
                if (null == previous) {
                    mapPut(counters, value, new Counter(1));
                } else {
                    counterIncrement(previous);
                }
            }
            // delta holds the highest count seen so far and candidate its owner. An equal count
            // clears candidate to null to mark a tie, and only a strictly higher count installs a
            // new candidate. Example: counts a=2, b=2, c=1 give a, then null at b, and c cannot
            // lift it, so the result is null; with c=3, c is returned. The outcome depends only on
            // the counts, not on the order in which the HashMap yields entries.
            T candidate = null;
            int delta = 0;
            for (final Map.Entry<T, Counter> entry : (java.util.Set<Map.Entry<T, Counter>>) entrySet(counters)) {
                final int found_delta = counterValue(entry.<Counter>getValue());
                if (found_delta == delta) {
                    candidate = null;
                } else if (found_delta > delta) {
                    delta = found_delta;
                    candidate = entry.<T>getKey();
                }
            }
            return candidate;
        } else {
            return null;
        }
    }

    /**
     * Anything not Cloneable gives null, including a null instance, since instanceof is false for
     * null. Arrays are copied directly. Any other Cloneable object gets a no-parameter method
     * looked up and invoked on it, and the three reflective failures are rethrown as
     * WrappedReflectionException.
     */
    public static <T> T cloneObject(final T instance) {
        if (instance instanceof Cloneable) {
            Object clone = null;
            // Every array type implements Cloneable, so arrays always reach this branch; the
            // component type decides how they are copied.
            if (isArray(instance.getClass())) {
                final Class<?> componentType = componentType(instance.getClass());
                if (false == isPrimitiveClass(componentType)) {
                    // A reference-element array is cast to Object[] and cloned, giving a new array
                    // that holds the same element references (a shallow copy). The cast is valid
                    // only because the component type is not primitive.
                    clone = ((Object[]) instance).clone();
                } else {
                    // A primitive array cannot be cast to Object[], so a new array of the same
                    // component type and length is filled one element at a time, from the last
                    // index down. Example: length 3 runs l-- > 0 as 3, 2, 1, copying indices 2, 1,
                    // 0, and stops when l reaches 0. Length 0 copies nothing.
                    int l = arrayLength(instance);
                    clone = newArray(componentType, l);
                    while (l-- > 0) {
                        setArrayElement(clone, l, arrayElement(instance, l));
                    }
                }
            } else {
                try {
                    // the reflective call sites declare no checked exceptions, these make the catches legal
                    if (false) {
                        throw (NoSuchMethodException) null;
                    }
                    if (false) {
                        throw (IllegalAccessException) null;
                    }
                    if (false) {
                        throw (java.lang.reflect.InvocationTargetException) null;
                    }
                    // Both the lookup and the call go through linked helpers with an empty Class[]
                    // and an empty Object[]. So only a method taking no parameters is looked up,
                    // and it is invoked on the instance itself with no arguments.
                    final java.lang.reflect.Method cloneMethod = getMethod(
                        instance.getClass(),
                        StringDecryptor.decryptString(""),
                        new Class[0]
                    );
                    clone = invokeMethod(
                        cloneMethod,
                        instance,
                        new Object[0]
                    );
                } catch (final NoSuchMethodException nsme) {
                    // The message appends a head text, the instance's class name and a tail text,
                    // each through its own helper. The NoSuchMethodException is kept as the cause.
                    throw new WrappedReflectionException(
                        builderToStringFailure(
                            appendFailureTail(
                                appendFailureClass(
                                    appendFailureHead(
                                        new StringBuilder(),
                                        StringDecryptor.decryptString("")
                                    ),
                                    classNameOfFailure(instance.getClass())
                                ),
                                StringDecryptor.decryptString("")
                            )
                        ),
                        nsme
                    );
                } catch (final IllegalAccessException iae) {
                    // Same shape for IllegalAccessException, but with only a head and the class
                    // name; the access exception becomes the cause.
                    throw new WrappedReflectionException(
                        builderToStringDenied(
                            appendDeniedClass(
                                appendDeniedHead(
                                    new StringBuilder(),
                                    StringDecryptor.decryptString("")
                                ),
                                classNameOfDenied(instance.getClass())
                            )
                        ),
                        iae
                    );
                } catch (final java.lang.reflect.InvocationTargetException ite) {
                    // The cause handed on is whatever causeOf extracts from ite, not ite itself,
                    // so callers get one reflective layer fewer in the cause chain.
                    throw new WrappedReflectionException(
                        builderToStringInvoked(
                            appendInvokedClass(
                                appendInvokedHead(
                                    new StringBuilder(),
                                    StringDecryptor.decryptString("")
                                ),
                                classNameOfInvoked(instance.getClass())
                            )
                        ),
                        causeOf(ite)
                    );
                }
            }
            // The cast is unchecked. If the reflective call returned an object of some other type,
            // the ClassCastException appears only where the caller uses the result as T.
            return (T) clone;
        } else {
            return null;
        }
    }

    /**
     * Falls back to the given reference whenever cloneObject yields null. That happens for
     * non-Cloneable objects, for null input (which comes back as null) and when the invoked method
     * itself returned null. Reflective failures are not absorbed; they still propagate as
     * WrappedReflectionException.
     */
    public static <T> T cloneOrSelf(final T instance) {
        final T cloned = cloneObject(instance);
        return null == cloned ? instance : cloned;
    }

    /**
     * Pass-through overloads, one per primitive type plus a generic one. The compiler picks the
     * overload from the argument's static type, so primitives pass through without boxing.
     */
    public static boolean identity(final boolean value) {
        return value;
    }

    public static byte identity(final byte value) {
        return value;
    }

    /**
     * Accepts only -128 to 127, the byte range, so the cast below never wraps. Example: 127 and
     * -128 come back unchanged, while 128 or 200 throw IllegalArgumentException. The exception's
     * message is built from a head text, the rejected value and a tail text.
     */
    public static byte toByteChecked(final int value) {
        if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
            throw new IllegalArgumentException(
                builderToStringByte(
                    appendByteTail(
                        appendByteValue(
                            appendByteHead(
                                new StringBuilder(),
                                StringDecryptor.decryptString("")
                            ),
                            value
                        ),
                        StringDecryptor.decryptString("")
                    )
                )
            );
        }
        return (byte) value;
    }

    public static char identity(final char value) {
        return value;
    }

    public static short identity(final short value) {
        return value;
    }

    /**
     * Same check for the short range, -32768 to 32767. Without it, 40000 would wrap to -25536 in
     * the cast; here it throws instead.
     */
    public static short toShortChecked(final int value) {
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw new IllegalArgumentException(
                builderToStringShort(
                    appendShortTail(
                        appendShortValue(
                            appendShortHead(
                                new StringBuilder(),
                                StringDecryptor.decryptString("")
                            ),
                            value
                        ),
                        StringDecryptor.decryptString("")
                    )
                )
            );
        }
        return (short) value;
    }

    public static int identity(final int value) {
        return value;
    }

    public static long identity(final long value) {
        return value;
    }

    public static float identity(final float value) {
        return value;
    }

    public static double identity(final double value) {
        return value;
    }

    /**
     * A boxed argument such as an Integer binds here, not to identity(int), because Java first
     * tries overloads that need no unboxing.
     */
    public static <T> T identity(final T value) {
        return value;
    }

    /**
     * Its parameters match bootstrapType: a Lookup, a name string, the requested MethodType and a
     * second string. It returns a ConstantCallSite whose target is a static or virtual method
     * named by the decoded data, adapted to that MethodType.
     */
    private static Object bootstrap(
        final java.lang.invoke.MethodHandles.Lookup lookup,
        final String internal_encoding,
        final java.lang.invoke.MethodType inferred_type,
        final String callsite_encoding)
    {
        int pc = 0, round = 0;

        final int[] key = new int[4];
        char[] encoding = null;

        boolean decryption_stage = false;
        Exception failure = null;

        // Single attempt: the call-site name supplies the key, the bootstrap argument holds the
        // encrypted owner class, method name and descriptor.
        while (!decryption_stage) {
            java.lang.invoke.MethodHandle bootstrap_handle;
            try {
                // The flag is set before any step that can throw. So a failure's continue re-tests
                // the loop condition, finds it true and leaves the loop. The body therefore runs
                // once, and any failure ends in BootstrapMethodError.
                decryption_stage = true;

                // The four states start at zero for each call and carry over between 8-char
                // blocks. Block k's keystream therefore comes from k+1 runs of the 48-round mix.
                int state_a = 0, state_b = 0, state_c = 0, state_d = 0;

                // Each key int packs two chars of internal_encoding, the odd-indexed one in the
                // high 16 bits and the even-indexed one in the low 16 bits: key[0] = (char1 << 16)
                // | char0. Indices up to 7 are read, so a shorter string throws
                // ArrayIndexOutOfBoundsException, which the catch routes to BootstrapMethodError.
                for (pc = 0, encoding = internal_encoding.toCharArray(); pc < 4; pc++) {
                    key[pc] = encoding[pc * 2 + 1] << 16 | encoding[pc * 2];
                }
                // Decodes in place on the array from toCharArray. That array is a fresh copy, so
                // the callsite_encoding String itself is unchanged.
                for (pc = 0, encoding = callsite_encoding.toCharArray(); pc < encoding.length; pc++) {
                    if (pc % 8 == 0) {
                        // At the start of every 8-char block the states are stirred for 48 rounds,
                        // round 0 to 47. Each round adds a shifted mix of one state, plus
                        // key[round % 4] + round, into its partner, so each key int is used twelve
                        // times per block. The int sums wrap on overflow, and the output depends
                        // on that wrapping; >> is the signed shift.
                        for (round = 0; round <= 47; round++) {
                            state_b += state_a + (state_a << 6 ^ state_a >> 8) + (key[round % 4] + round);
                            state_a += state_b + (state_b << 6 ^ state_b >> 8) + (key[round % 4] + round);
                            state_d += state_c + (state_c << 6 ^ state_c >> 8) + (key[round % 4] + round);
                            state_c += state_d + (state_d << 6 ^ state_d >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Each position in a block is XORed with 16 bits of one state. Positions 0 and
                    // 4 use the high half of state_a, 1 and 5 the low half of state_b (the char
                    // cast keeps the low 16 bits), 2 and 6 the high half of state_c, and 3 and 7
                    // the low half of state_d. Each such pair shares one mask within a block.
                    switch (pc % 8) {
                        case 0:
                        case 4:
                            encoding[pc] = (char) (encoding[pc] ^ state_a >> 16);
                            break;
                        case 1:
                        case 5:
                            encoding[pc] = (char) (encoding[pc] ^ state_b);
                            break;
                        case 2:
                        case 6:
                            encoding[pc] = (char) (encoding[pc] ^ state_c >> 16);
                            break;
                        case 3:
                        case 7:
                            encoding[pc] = (char) (encoding[pc] ^ state_d);
                    }
                }

                // The decoded array is laid out as follows: index 0 is a tag, index 1 the owner
                // name's length L, and the owner name sits at 2..L+1. Index L+2 holds the member
                // name's length M, the member name sits at L+3..L+M+2, and the method descriptor
                // fills the rest. Example: L = 5 and M = 3 put the owner at 2..6, M at 7, the
                // member name at 8..10 and the descriptor from 11 to the end. Class.forName loads
                // and initialises the owner through ObjectUtils's class loader.
                final Class<?> bootstrap_owner = Class.forName(new String(encoding, 2, encoding[1]));
                final java.lang.invoke.MethodHandle resolved_handle;
                switch (encoding[0]) {

                    // tag 0xB8 (invokestatic) selects a static target, anything else a virtual one
                    case '\u00b8':
                        // The descriptor is parsed with ObjectUtils's class loader, so every type
                        // it names must be visible to that loader. findStatic throws
                        // NoSuchMethodException or IllegalAccessException when the member is
                        // missing or inaccessible through lookup, and the catch below takes both.
                        resolved_handle = lookup.findStatic(bootstrap_owner,
                            new String(encoding, encoding[1] + 3, encoding[encoding[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(
                                new String(encoding, encoding[1] + encoding[encoding[1] + 2] + 3, encoding.length - (encoding[1] + encoding[encoding[1] + 2] + 3)),
                                ObjectUtils.class.getClassLoader()
                            )
                        );
                        break;

                    default:
                        // A virtual handle takes the receiver as an extra leading parameter, so
                        // the requested MethodType must include that receiver as its first
                        // parameter.
                        resolved_handle = lookup.findVirtual(bootstrap_owner,
                            new String(encoding, encoding[1] + 3, encoding[encoding[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(
                                new String(encoding, encoding[1] + encoding[encoding[1] + 2] + 3, encoding.length - (encoding[1] + encoding[encoding[1] + 2] + 3)),
                                ObjectUtils.class.getClassLoader()
                            )
                        );
                }
                // asType adapts the resolved handle to the exact type the caller asked for,
                // inserting casts, boxing or unboxing. If no such conversion exists it throws
                // WrongMethodTypeException, which the catch also takes.
                bootstrap_handle = resolved_handle.asType(inferred_type);
            } catch (final Exception decryptionException) {
                failure = decryptionException;
                continue;
            }
            // A ConstantCallSite fixes its target permanently, so after a successful link each
            // helper always calls the same method.
            return new ConstantCallSite(bootstrap_handle);
        }

        final Exception e = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Pattern shared by every private helper below. The helper reads its own slot of
     * CallSiteLinkage.cells, and if the slot is empty, CallSiteLinkage.site runs the bootstrap
     * handle with a fresh Lookup, a name, the helper's MethodType and a trailing string. The
     * resulting CallSite, or the LinkageError met, is then stored through keep.
     */
    private static String builderToString(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (null == linkage) {
            try {
                // MethodHandles.lookup() is called here, so the bootstrap resolves members with
                // ObjectUtils's full access rights, private members included.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(0, null, failure);
            }
        }
        // get returns the cached site or rethrows the cached LinkageError, so a failed link is
        // reported again on every later call and never retried.
        final CallSite site = (CallSite) linkage.get();
        try {
            // invokeExact requires the static types at this call (Object in, String out through
            // the cast) to equal the site's type from stringFromObject exactly. Dropping the cast
            // or changing the parameter type makes every call fail with WrongMethodTypeException.
            return (java.lang.String) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            // pass rethrows t unchanged, checked or not, without wrapping. The throw keyword here
            // only satisfies the compiler, since pass never returns normally.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Resolves, once, a static method of ObjectUtils whose type is bootstrapType's, the same shape
     * bootstrap declares, and caches it in slot 1. Every other helper links through this handle.
     * If this link fails, each helper's catch stores that LinkageError in its own slot as well.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (null == linkage) {
            try {
                // A ReflectiveOperationException is converted to the matching LinkageError by
                // CallSiteLinkage.failure before caching, so callers only ever see an Error type
                // from this slot.
                linkage = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ObjectUtils.class, "", bootstrapType()), null);
            } catch (final java.lang.ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (final java.lang.LinkageError failure) {
                linkage = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * The type (Lookup, String, MethodType, String) returning Object. site passes exactly four
     * arguments in that order: the Lookup, a name string, the requested MethodType and a trailing
     * string.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        final Class<?>[] parameter_types = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.String.class,
        };
        return java.lang.invoke.MethodType.methodType(Object.class, parameter_types);
    }

    /**
     * (Object)String, used by slots 0, 4, 8, 14, 20, 49, 53, 54, 57, 58, 61, 63 and 67. site
     * compares each linked target's type against this value, so it must match the helper's
     * invokeExact call exactly.
     */
    private static java.lang.invoke.MethodType stringFromObject() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameter_types);
    }

    /**
     * Slot 2, used by the Appendable overload of appendIdentity. The parameter must stay a
     * primitive int, because stringFromInt uses Integer.TYPE, not Integer.
     */
    private static String hexString(final int i) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromInt(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(2, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(i);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * (int)String, shared by slots 2, 9, 15 and 21, one for each appendIdentity overload.
     */
    private static java.lang.invoke.MethodType stringFromInt() {
        final Class<?>[] parameter_types = {
            Integer.TYPE,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameter_types);
    }

    /**
     * Slot 3: Object to int, feeding hexString in the Appendable overload. The exact (int) cast is
     * what invokeExact needs to match intFromObject.
     */
    private static int identityHash(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(3, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (int) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * (Object)int, shared by slots 3, 10, 16, 22, 27, 33, 39 and 43.
     */
    private static java.lang.invoke.MethodType intFromObject() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(Integer.TYPE, parameter_types);
    }

    /**
     * Slot 4. The parameter is Object even though appendIdentity passes a Class, because
     * invokeExact matches the static argument types against the site type (Object)String; the
     * linked target still receives the Class object.
     */
    private static String classNameOf(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(4, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 5, the last step of the TextBuffer chain. It receives the buffer returned by appendChar
     * and the hash text, and appendIdentity ignores its TextBuffer result.
     */
    private static org.calnodor.matchers.TextBuffer appendText(final Object target, final Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", textBufferFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(5, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (org.calnodor.matchers.TextBuffer) site.getTarget().invokeExact(target, value);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * (Object, Object)TextBuffer, shared by appendText (slot 5) and appendTypeName (slot 7).
     */
    private static java.lang.invoke.MethodType textBufferFromObjects() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(org.calnodor.matchers.TextBuffer.class, parameter_types);
    }

    /**
     * Slot 6 carries the '@' separator. value stays a primitive char to match Character.TYPE in
     * textBufferFromObjectChar.
     */
    private static org.calnodor.matchers.TextBuffer appendChar(final Object target, final char value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", textBufferFromObjectChar(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(6, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (org.calnodor.matchers.TextBuffer) site.getTarget().invokeExact(target, value);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType textBufferFromObjectChar() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            Character.TYPE,
        };
        return java.lang.invoke.MethodType.methodType(org.calnodor.matchers.TextBuffer.class, parameter_types);
    }

    /**
     * Slot 7, the first step of the TextBuffer chain. target is the caller's TextBuffer, and the
     * returned TextBuffer becomes appendChar's target.
     */
    private static org.calnodor.matchers.TextBuffer appendTypeName(final Object target, final Object type_name) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", textBufferFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(7, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (org.calnodor.matchers.TextBuffer) site.getTarget().invokeExact(target, type_name);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 8 is separate from classNameOf's slot 4 although the types match, so each is linked and
     * cached on its own.
     */
    private static String classNameOfText(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(8, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 9: int to String for the TextBuffer overload. It runs only after the name and '@' have
     * been appended, because of Java's left-to-right argument evaluation in appendIdentity.
     */
    private static String hexStringText(final int i) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromInt(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(9, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(i);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 10 computes the int that hexStringText turns into text; it runs first, since an
     * argument is evaluated before the call it is passed to.
     */
    private static int identityHashText(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(10, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (int) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 11, the final step of the StringBuffer chain. It receives the buffer returned by
     * appendBufferChar and the text from hexStringBuffer.
     */
    private static StringBuffer appendBuffer(final Object target, final Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(11, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuffer) site.getTarget().invokeExact(target, value);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * (Object, Object)StringBuffer, for slots 11 and 13.
     */
    private static java.lang.invoke.MethodType stringBufferFromObjects() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuffer.class, parameter_types);
    }

    /**
     * Slot 12 appends the '@' separator between the name and the hash text. char stays primitive
     * to match stringBufferFromObjectChar.
     */
    private static StringBuffer appendBufferChar(final Object target, final char value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferFromObjectChar(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(12, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuffer) site.getTarget().invokeExact(target, value);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType stringBufferFromObjectChar() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            Character.TYPE,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuffer.class, parameter_types);
    }

    /**
     * Slot 13, the first StringBuffer step, taking the caller's buffer and the class text from
     * classNameOfBuffer.
     */
    private static StringBuffer appendBufferType(final Object target, final Object type_name) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(13, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuffer) site.getTarget().invokeExact(target, type_name);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String classNameOfBuffer(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(14, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String hexStringBuffer(final int i) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromInt(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(15, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(i);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static int identityHashBuffer(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(16, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (int) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 17, the last step of the StringBuilder chain behind identityToString; its text follows
     * the '@' appended in slot 18.
     */
    private static StringBuilder appendBuilder(final Object target, final Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(17, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, value);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * (Object, Object)StringBuilder. Besides slots 17 and 19 it also types every head, class-name
     * and tail append used for exception messages: slots 50, 51, 52, 55, 56, 59, 60, 64, 66, 68
     * and 70.
     */
    private static java.lang.invoke.MethodType stringBuilderFromObjects() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, parameter_types);
    }

    /**
     * Slot 18. The char parameter must remain primitive, because stringBuilderFromObjectChar
     * declares Character.TYPE.
     */
    private static StringBuilder appendBuilderChar(final Object target, final char value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjectChar(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(18, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, value);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType stringBuilderFromObjectChar() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            Character.TYPE,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, parameter_types);
    }

    /**
     * Slot 19, the first StringBuilder step. In identityToString its target is the fresh builder,
     * and its result is handed on to slot 18.
     */
    private static StringBuilder appendBuilderType(final Object target, final Object type_name) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(19, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, type_name);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String classNameOfBuilder(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(20, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String hexStringBuilder(final int i) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromInt(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(21, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(i);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static int identityHashBuilder(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(22);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(22, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (int) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static Object[] copyArray(final Object[] source) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(23);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectArrayFromArray(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(23, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Object[]) site.getTarget().invokeExact(source);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * (Object[])Object[], shared by slots 23, 24 and 29.
     */
    private static java.lang.invoke.MethodType objectArrayFromArray() {
        final Class<?>[] parameter_types = {
            java.lang.Object[].class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object[].class, parameter_types);
    }

    private static Object[] copyArrayAgain(final Object[] source) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(24);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectArrayFromArray(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(24, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Object[]) site.getTarget().invokeExact(source);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 25. median passes its TreeSet as a plain Object together with the values array, and
     * ignores the boolean result.
     */
    private static boolean addAllToSet(final Object target, final Object[] values) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(25);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", booleanFromObjectAndArray(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(25, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (boolean) site.getTarget().invokeExact(target, values);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * (Object, Object[])boolean, for slots 25 and 31. The set travels as Object because
     * invokeExact needs exactly that static type.
     */
    private static java.lang.invoke.MethodType booleanFromObjectAndArray() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            java.lang.Object[].class,
        };
        return java.lang.invoke.MethodType.methodType(Boolean.TYPE, parameter_types);
    }

    /**
     * Slot 26. median indexes the returned array with (size - 1) / 2, so this array and the count
     * from setSize must describe the same set contents.
     */
    private static Object[] setToArray(final Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(26);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectArrayFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(26, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Object[]) site.getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * (Object)Object[], shared by setToArray (slot 26) and setToArraySorted (slot 32).
     */
    private static java.lang.invoke.MethodType objectArrayFromObject() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object[].class, parameter_types);
    }

    /**
     * Slot 27 supplies n for median's index.
     */
    private static int setSize(final Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(27);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(27, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (int) site.getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static Object[] selectArray(final Object[] values, final Object marker, final Object[] empty) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(28);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectArrayFromThree(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(28, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Object[]) site.getTarget().invokeExact(values, marker, empty);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType objectArrayFromThree() {
        final Class<?>[] parameter_types = {
            java.lang.Object[].class,
            java.lang.Object.class,
            java.lang.Object[].class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object[].class, parameter_types);
    }

    private static Object[] copyArrayOf(final Object[] source) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(29);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectArrayFromArray(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(29, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Object[]) site.getTarget().invokeExact(source);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static Object callWithArgs(final Object receiver, final Object first, final Object[] more) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(30);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectFromObjectsVarargs(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(30, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Object) site.getTarget().invokeExact(receiver, first, more);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * (Object, Object, Object[])Object, shared by callWithArgs (slot 30) and invokeMethod (slot
     * 47).
     */
    private static java.lang.invoke.MethodType objectFromObjectsVarargs() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            java.lang.Object.class,
            java.lang.Object[].class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameter_types);
    }

    /**
     * Slot 31 is medianWith's counterpart of addAllToSet, given the comparator-ordered TreeSet.
     */
    private static boolean addAllSorted(final Object target, final Object[] values) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(31);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", booleanFromObjectAndArray(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(31, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (boolean) site.getTarget().invokeExact(target, values);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static Object[] setToArraySorted(final Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(32);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectArrayFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(32, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Object[]) site.getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 33 supplies the size behind medianWith's index, under the same (n - 1) / 2 rule as
     * median.
     */
    private static int sortedSetSize(final Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(33);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(33, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (int) site.getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 34, (Object[])boolean. mode returns null without allocating its map whenever this
     * yields false.
     */
    private static boolean isNotEmptyArray(final Object[] values) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(34);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", booleanFromArray(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(34, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (boolean) site.getTarget().invokeExact(values);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType booleanFromArray() {
        final Class<?>[] parameter_types = {
            java.lang.Object[].class,
        };
        return java.lang.invoke.MethodType.methodType(Boolean.TYPE, parameter_types);
    }

    /**
     * Slot 35, the lookup used by mode. mode casts the result to Counter, so the linked target
     * must return a Counter or null.
     */
    private static Object mapGet(final Object target, final Object key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(35);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectFromTwoObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(35, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Object) site.getTarget().invokeExact(target, key);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType objectFromTwoObjects() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameter_types);
    }

    /**
     * Slot 36 stores a new Counter for a first-seen value; mode ignores the returned Object.
     */
    private static Object mapPut(final Object target, final Object key, final Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(36);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectFromThreeObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(36, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Object) site.getTarget().invokeExact(target, key, value);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType objectFromThreeObjects() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            java.lang.Object.class,
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameter_types);
    }

    /**
     * Slot 37 has a void return. The site type from voidFromObject has no result, so the call
     * stands as a statement with no cast, as invokeExact requires.
     */
    private static void counterIncrement(final Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(37);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(37, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            site.getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType voidFromObject() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, parameter_types);
    }

    /**
     * Slot 38 returns a raw Set, which mode casts to a set of Map.Entry<T, Counter>. That cast is
     * unchecked, so wrong element types would fail only inside mode's loop.
     */
    private static java.util.Set entrySet(final Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(38);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", setFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(38, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.util.Set) site.getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType setFromObject() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(java.util.Set.class, parameter_types);
    }

    /**
     * Slot 39 reads the count that mode compares as found_delta.
     */
    private static int counterValue(final Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(39);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(39, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (int) site.getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 40. cloneObject passes the instance's Class, typed here as Object to match
     * booleanFromObject.
     */
    private static boolean isArray(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(40);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", booleanFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(40, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (boolean) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * (Object)boolean, shared by isArray (slot 40) and isPrimitiveClass (slot 42).
     */
    private static java.lang.invoke.MethodType booleanFromObject() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(Boolean.TYPE, parameter_types);
    }

    /**
     * Slot 41 returns a raw Class. cloneObject keeps it as Class<?> and uses it both for
     * isPrimitiveClass and as newArray's element type.
     */
    private static java.lang.Class componentType(final Object type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(41);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", classFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(41, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Class) site.getTarget().invokeExact(type);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType classFromObject() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Class.class, parameter_types);
    }

    private static boolean isPrimitiveClass(final Object component_type) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(42);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", booleanFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(42, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (boolean) site.getTarget().invokeExact(component_type);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 43 gives the start of cloneObject's countdown, so the copy receives exactly this many
     * elements.
     */
    private static int arrayLength(final Object array) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(43);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(43, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(43, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (int) site.getTarget().invokeExact(array);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 44, (Object, int)Object. The length stays a primitive int to match objectFromObjectInt,
     * the same type that arrayElement (slot 46) uses.
     */
    private static Object newArray(final Object component_type, final int length) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(44);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(44, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectFromObjectInt(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(44, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Object) site.getTarget().invokeExact(component_type, length);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType objectFromObjectInt() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            Integer.TYPE,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameter_types);
    }

    /**
     * Slot 45, void, typed (Object, int, Object), so each element value crosses this call as an
     * Object.
     */
    private static void setArrayElement(final Object array, final int index, final Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(45);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidFromObjectIntObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(45, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            site.getTarget().invokeExact(array, index, value);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType voidFromObjectIntObject() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            Integer.TYPE,
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, parameter_types);
    }

    private static Object arrayElement(final Object array, final int index) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(46);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(46, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectFromObjectInt(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(46, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Object) site.getTarget().invokeExact(array, index);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 47 calls the looked-up method on the instance with an empty argument array. Checked
     * exceptions from it reach cloneObject's catches because pass rethrows them unwrapped.
     */
    private static Object invokeMethod(final Object method, final Object receiver, final Object[] arguments) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(47);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(47, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectFromObjectsVarargs(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(47, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Object) site.getTarget().invokeExact(method, receiver, arguments);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 48 takes the receiver's class, a name and a Class[] of parameter types. Its exceptions
     * also arrive unwrapped through pass, which is what lets cloneObject catch
     * NoSuchMethodException.
     */
    private static java.lang.reflect.Method getMethod(final Object receiver, final Object name, final Class[] parameter_types) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(48);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(48, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", methodFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(48, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.reflect.Method) site.getTarget().invokeExact(receiver, name, parameter_types);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * (Object, Object, Class[])Method. The third parameter is Class[] rather than Object[], so the
     * empty Class array built in cloneObject matches exactly.
     */
    private static java.lang.invoke.MethodType methodFromObjects() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            java.lang.Object.class,
            java.lang.Class[].class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.reflect.Method.class, parameter_types);
    }

    /**
     * Slot 49, the final step of the NoSuchMethodException message, which turns the builder chain
     * into a String.
     */
    private static String builderToStringFailure(final Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(49);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(49, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(49, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static StringBuilder appendFailureTail(final Object target, final Object text) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(50);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(50, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(50, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, text);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static StringBuilder appendFailureClass(final Object target, final Object name) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(51);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(51, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(51, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, name);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 52, the first append of that message, into the StringBuilder created in cloneObject.
     * Slots 51 and 50 then add the class name and the tail.
     */
    private static StringBuilder appendFailureHead(final Object target, final Object head) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(52);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(52, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(52, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, head);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String classNameOfFailure(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(53);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(53, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(53, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slots 54 to 57 build the IllegalAccessException message in the same way, but with no tail
     * text.
     */
    private static String builderToStringDenied(final Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(54);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(54, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(54, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static StringBuilder appendDeniedClass(final Object target, final Object name) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(55);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(55, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(55, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, name);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static StringBuilder appendDeniedHead(final Object target, final Object head) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(56);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(56, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(56, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, head);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String classNameOfDenied(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(57);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(57, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(57, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slots 58 to 61 form the equivalent message chain for InvocationTargetException.
     */
    private static String builderToStringInvoked(final Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(58);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(58, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(58, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static StringBuilder appendInvokedClass(final Object target, final Object name) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(59);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(59, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(59, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, name);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static StringBuilder appendInvokedHead(final Object target, final Object head) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(60);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(60, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(60, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, head);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String classNameOfInvoked(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(61);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(61, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(61, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 62, (Object)Throwable. Its result becomes the cause of the WrappedReflectionException
     * thrown for InvocationTargetException.
     */
    private static Throwable causeOf(final Object instance) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(62);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(62, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", throwableFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(62, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.Throwable) site.getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType throwableFromObject() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Throwable.class, parameter_types);
    }

    /**
     * Slots 63 to 66 assemble toByteChecked's message: head in slot 66, value in 65, tail in 64,
     * then the String in 63.
     */
    private static String builderToStringByte(final Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(63);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(63, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(63, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static StringBuilder appendByteTail(final Object target, final Object tail) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(64);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(64, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(64, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, tail);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * The rejected value passes as a primitive int, matching stringBuilderFromObjectInt, so it is
     * not boxed on the way in.
     */
    private static StringBuilder appendByteValue(final Object target, final int value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(65);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(65, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjectInt(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(65, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, value);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * (Object, int)StringBuilder, shared by slots 65 and 69.
     */
    private static java.lang.invoke.MethodType stringBuilderFromObjectInt() {
        final Class<?>[] parameter_types = {
            java.lang.Object.class,
            Integer.TYPE,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, parameter_types);
    }

    private static StringBuilder appendByteHead(final Object target, final Object head) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(66);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(66, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(66, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, head);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slots 67 to 70 mirror the byte message chain for toShortChecked: head in slot 70, value in
     * 69, tail in 68, then the String in 67.
     */
    private static String builderToStringShort(final Object target) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(67);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(67, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(67, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.String) site.getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static StringBuilder appendShortTail(final Object target, final Object tail) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(68);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(68, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(68, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, tail);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static StringBuilder appendShortValue(final Object target, final int value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(69);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(69, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjectInt(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(69, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, value);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static StringBuilder appendShortHead(final Object target, final Object head) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(70);
        if (null == linkage) {
            try {
                linkage = CallSiteLinkage.keep(70, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (final LinkageError failure) {
                linkage = CallSiteLinkage.keep(70, null, failure);
            }
        }
        final CallSite site = (CallSite) linkage.get();
        try {
            return (java.lang.StringBuilder) site.getTarget().invokeExact(target, head);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Per-slot holder for a linked value, or for the LinkageError met while linking, together with
     * static helpers for linking and rethrowing. Instances never change after construction; the
     * shared cells array is the only mutable state, and the shown code touches it only through get
     * and compareAndSet.
     */
    private static final class CallSiteLinkage
    {
        /**
         * 71 slots, indexed 0 to 70, each used by a single helper in ObjectUtils. A new helper
         * needs an unused index and a larger array. A reused index would hand the new helper
         * another helper's call site, with the wrong type.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(71);
        /**
         * keep stores one of two shapes: a linked object with a null error, or a null value with
         * the error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new holder only if the slot is still empty, and the following
         * get returns whichever holder won. When two threads link the same slot at once, both use
         * the first stored result and the other result is dropped.
         */
        static CallSiteLinkage keep(final int slot, final Object candidate, final LinkageError failure) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(candidate, failure));
            return cells.get(slot);
        }

        /**
         * Rethrows the cached LinkageError on every call, so a slot that failed once keeps failing
         * the same way.
         */
        Object get() {
            if (null != error) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle with args (Lookup, name, MethodType, trailing string) and
         * checks two things before returning. The result must be a CallSite, and its target type
         * must equal args[2], the type the helper will use with invokeExact. Both checks throw
         * inside the try, so they, like any other non-Error throwable, reach the caller wrapped in
         * BootstrapMethodError; Errors pass through unchanged.
         */
        static Object site(final java.lang.invoke.MethodHandle handle, final Object... args) {
            try {
                final Object created = handle.invokeWithArguments(args);
                if (false == (created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (false == ((CallSite) created).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return created;
            } catch (final Error failure) {
                throw failure;
            } catch (final Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Variant that returns the bootstrap result itself rather than a CallSite. It requires a
         * handle with at least two parameters, the first a Lookup, and expects args[2] to be a
         * Class. MethodHandles.identity of that Class converts the result to it, and a failed
         * conversion becomes BootstrapMethodError.
         */
        static Object constant(final java.lang.invoke.MethodHandle handle, final Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return (Object) java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (final Error failure) {
                throw failure;
            } catch (final Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Converts a reflective exception into the LinkageError the helpers cache. A LinkageError
         * cause is returned as it is. Otherwise IncompatibleClassChangeError is the default,
         * replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching
         * exception type; the three types are disjoint, so at most one replacement applies. The
         * message is copied, and the new error's cause is the exception's own cause if present,
         * else the exception. Example: a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError caused by that exception.
         */
        static LinkageError failure(final ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                converted = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(failure.getMessage());
            }
            converted.initCause(null == failure.getCause() ? failure : failure.getCause());
            return converted;
        }

        /**
         * Throws failure as it is, while the compiler sees only the unchecked type T, which is
         * inferred as RuntimeException at the call sites. That lets checked exceptions leave
         * helpers that declare no throws clause. It never returns; the RuntimeException return
         * type exists only so callers can write throw pass(t).
         */
        static <T extends Throwable> java.lang.RuntimeException pass(final Throwable failure) throws T {
            throw (T) failure;
        }
    }
}

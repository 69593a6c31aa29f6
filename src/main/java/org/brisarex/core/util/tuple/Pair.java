/*
 * Holds two elements as a Map.Entry whose key is the left element and whose value is the right
 * one, and `of` builds the immutable subclass. Comparison, equality, string building and
 * formatting each go through a private static helper rather than calling the work directly. Each
 * helper links a CallSite once through CallSiteLinker and caches it in its own cell, numbered 0 to
 * 12, then calls the cached target with invokeExact. Linking uses the bootstrap handle cached in
 * cell 1, whose type matches resolveHandle. resolveHandle decodes an owner class, method name and
 * descriptor and binds them as a ConstantCallSite. A linkage failure is stored in its cell and
 * thrown again on each later call through that cell.
 */
package org.brisarex.core.util.tuple;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.ralsarex.dynamic.ComparisonChain;

/**
 * A pair consisting of two elements.
 */
public abstract class Pair<L, R> implements Serializable, Comparable, Map.Entry<L, R> {

    private static final long SERIAL_VERSION = 4954918890077093841L;

    /**
     * Constructs a new {@code ImmutablePair} of an unspecified type, which
     * is inferred from the method arguments.
     *
     * @param left   the left element of the pair
     * @param right  the right element of the pair
     * @param <L>    the left element type
     * @param <R>    the right element type
     * @return a new ImmutablePair instance
     */
    public static <L, R> Pair<L, R> of(final L left, final R right) {
        // No null check happens here; both arguments go straight to the ImmutablePair constructor.
        return new ImmutablePair<L, R>(left, right);
    }

    public abstract L getLeft();

    public abstract R getRight();

    /**
     * Final, so the Map.Entry key is always whatever getLeft returns; equals and hashCode rely on
     * getKey and getValue, which keeps them consistent with the left and right elements.
     */
    @Override
    public final L getKey() {
        return getLeft();
    }

    @Override
    public R getValue() {
        return getRight();
    }

    /**
     * A null other fails with NullPointerException at other.getLeft(). The inner call,
     * secondCompareSite (cell 3), gets the left elements on a fresh chain. firstCompareSite (cell
     * 2) then gets the right elements, and compareIntSite (cell 0) turns the chain into the int
     * result.
     */
    public int compareWith(final Pair<L, R> other) {
        // the left elements are fed to the chain first, then the right elements
        return compareIntSite(firstCompareSite(secondCompareSite(new ComparisonChain(), getLeft(), other.getLeft()),
                getRight(), other.getRight()));
    }

    /**
     * <p>Compares this pair to another based on the two elements.</p>
     *
     * @param obj the object to compare to, null returns false
     * @return true if the elements of the pair are equal
     */
    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut: a pair always equals itself without touching the linked sites.
        if (obj == this) {
            return true;
        }
        // Any Map.Entry qualifies, not only a Pair, so a pair can equal an entry from a standard
        // map that has matching key and value.
        if (obj instanceof Map.Entry<?, ?>) {
            final Map.Entry<?, ?> other = (Map.Entry<?, ?>) obj;
            // && short-circuits, so the value site (cell 5) is not invoked when the key site (cell
            // 4) reports false.
            return keysEqualSite(getKey(), other.getKey()) &&
                   valuesEqualSite(getValue(), other.getValue());
        }
        return false;
    }

    /**
     * <p>Returns a suitable hash code.</p>
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // XOR of key and value hashes, as Map.Entry specifies; a null side counts as 0. Example:
        // key hash 3 and value hash 5 give 3 ^ 5 = 6, and a pair whose two hashes are equal always
        // hashes to 0.
        return (getKey() == null ? 0 : getKey().hashCode()) ^
                (getValue() == null ? 0 : getValue().hashCode());
    }

    /**
     * <p>Returns a String representation of this pair using the format {@code ($left,$right)}.</p>
     *
     * @return a string describing this object
     */
    @Override
    public String toString() {
        // Reading inside out: a new builder gets '(' through cell 11, the left element through
        // cell 10, ',' through cell 9, the right element through cell 8 and ')' through cell 7.
        // Cell 6 then produces the String, so the append order follows the nesting depth.
        return toStringSite(appendCharSite(appendSite(appendCharSite2(appendSite2(appendCharSite3(new StringBuilder(),'('), getLeft()),','), getRight()),')'));
    }

    /**
     * <p>Formats the left and right elements of the pair using a pattern.</p>
     *
     * @param format  the pattern
     * @return the formatted string
     */
    public String format(final String format) {
        // The elements go into a fresh array, left first and then right, which is passed as a
        // single argument together with the pattern to cell 12.
        return formatSite(format, new Object[] { getLeft(), getRight() });
    }
    
    @Override
    public int compareTo(final Object o) {
        // Unchecked cast: a non-Pair argument throws ClassCastException here, and null passes the
        // cast and then fails in compareWith.
        return compareWith((Pair<L, R>) o);
    }

    /**
     * Decodes the owner class, method name and descriptor held in {@code holder}, using a key taken
     * from the first eight characters of {@code name}, and binds the target as a constant call site.
     * Only one attempt is made; any failure ends in a {@link BootstrapMethodError}.
     */
    private static Object resolveHandle(MethodHandles.Lookup lookup, String name, MethodType type, String holder) {
        boolean ready = false;
        Exception failure = null;

        while (!ready) {
            MethodHandle target;
            try {
                // Set before anything can throw, so the continue in the catch re-tests the loop,
                // exits it and falls through to the final throw.
                ready = true;
                int v0 = 0, v1 = 0, v2 = 0, sum = 0, v3 = 0;

                // initialise decryption key
                int[] keys = new int[4];
                char[] nameChs = name.toCharArray();
                // Each key word packs two characters of name, with the higher-indexed one in the
                // top 16 bits. Example: chars 0x41 then 0x42 give 0x00420041. A name shorter than
                // eight characters throws ArrayIndexOutOfBoundsException, which is caught as a
                // linking failure.
                keys[0] = ((int) nameChs[1]) << 16 | ((int) nameChs[0]);
                keys[1] = ((int) nameChs[3]) << 16 | ((int) nameChs[2]);
                keys[2] = ((int) nameChs[5]) << 16 | ((int) nameChs[4]);
                keys[3] = ((int) nameChs[7]) << 16 | ((int) nameChs[6]);

                char[] chars = holder.toCharArray();
                // Decodes holder in place: each character is XORed with one keystream value, and
                // v0 to v3 carry state across blocks.
                for (int i = 0, n = chars.length; i < n; i++) {
                    // At the start of every 8-character block, 48 rounds remix the four state
                    // words with the key words in turn (op % 4), so each block gets fresh
                    // keystream values.
                    if ((i % 8) == 0) {
                        for (int op = 0; op <= 47; op++) {
                            // int overflow wraps silently, and >> is an arithmetic shift that
                            // copies the sign bit.
                            v1 += v0 + (v0 << 6 ^ v0 >> 8) + (keys[op % 4] + op);
                            v0 += v1 + (v1 << 6 ^ v1 >> 8) + (keys[op % 4] + op);
                            v3 += v2 + (v2 << 6 ^ v2 >> 8) + (keys[op % 4] + op);
                            v2 += v3 + (v3 << 6 ^ v3 >> 8) + (keys[op % 4] + op);
                        }
                    }
                    // Positions 0 and 4 use v0 >> 16, positions 1 and 5 use v1, positions 2 and 6
                    // use v2 >> 16, and positions 3 and 7 use v3. The char cast below keeps only
                    // the low 16 bits, so position 0 is XORed with bits 16 to 31 of v0.
                    switch (i % 8) {
                        case 4:
                        case 0:
                            sum = v0 >> 16;
                            break;
                        case 5:
                        case 1:
                            sum = v1;
                            break;
                        case 6:
                        case 2:
                            sum = v2 >> 16;
                            break;
                        default:
                            sum = v3;
                    }
                    chars[i] = (char) (chars[i] ^ sum);
                }

                // layout: kind, owner length, owner, name length, name, descriptor
                MethodHandle mh;
                // Decoded layout, with owner length L = chars[1] and name length N = chars[L+2]:
                // owner at 2..L+1, name at L+3..L+N+2, and the descriptor from L+N+3 to the end.
                // Example: L = 5 and N = 3 put the owner at 2–6, the name length at 7, the name at
                // 8–10 and the descriptor from 11. Class.forName initialises the owner using
                // Pair's defining loader.
                Class<?> resolved = Class.forName(new String(chars, 2, ((int) chars[1])));
                // Any kind other than 184 goes to findVirtual, whose handle takes the receiver as
                // its first parameter; the descriptor is resolved with Pair's class loader.
                switch (chars[0]) {
                    case 184:
                        // invokestatic
                        mh = lookup.findStatic(resolved,
                                new String(chars, ((int) chars[1])+3, (int) chars[((int) chars[1])+2]),
                                MethodType.fromMethodDescriptorString(new String(chars, ((int) chars[1])+(int) chars[((int) chars[1])+2]+3, chars.length-(((int) chars[1])+(int) chars[((int) chars[1])+2]+3)), Pair.class.getClassLoader()));
                        break;
                    default:
                        // invokevirtual
                        mh = lookup.findVirtual(resolved,
                                new String(chars, ((int) chars[1])+3, (int) chars[((int) chars[1])+2]),
                                MethodType.fromMethodDescriptorString(new String(chars, ((int) chars[1])+(int) chars[((int) chars[1])+2]+3, chars.length-(((int) chars[1])+(int) chars[((int) chars[1])+2]+3)), Pair.class.getClassLoader()));
                }
                // Adapts the found handle to the call-site type, for example casting Object
                // arguments to the owner's parameter types. asType throws WrongMethodTypeException
                // when no such conversion exists, and the catch below takes that too.
                target = mh.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            // A ConstantCallSite's target cannot be replaced, so each cached site keeps the first
            // method it was linked to.
            return new ConstantCallSite(target);
        }
        // Reached only after a caught exception; the recorded failure is not attached.
        throw new BootstrapMethodError();
    }
    /**
     * Cell 0, type (Object)int. On first use this links the site through the shared bootstrap and
     * stores it, or stores the LinkageError so that every later call rethrows it without linking
     * again. When two threads race, keep returns whichever entry was stored first. invokeExact
     * needs the exact static types: an Object argument and an int cast matching intResultType().
     */
    private static int compareIntSite(Object chain)  {
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link == null) {
            try {
                Object cs = CallSiteLinker.site((MethodHandle) bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", intResultType(), "" });
                link = CallSiteLinker.keep(0, cs, null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // Any Throwable from the target, checked or not, is rethrown unchanged through pass
            // rather than wrapped.
            return (int) ((CallSite) link.get()).getTarget().invokeExact(chain);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell 1 holds the one bootstrap handle used by all twelve sites. It is a static method of
     * Pair with lookupType()'s signature, and a reflective failure is first turned into the
     * matching LinkageError.
     */
    private static MethodHandle bootstrapHandle()  {
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link == null) {
            LinkageError error;
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(Pair.class, "", lookupType());
                link = CallSiteLinker.keep(1, mh, null);
            } catch (ReflectiveOperationException thrown) {
                error = CallSiteLinker.failure(thrown);
                link = CallSiteLinker.keep(1, null, error);
            } catch (LinkageError linkageError) {
                link = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) link.get();
    }
    /**
     * (Lookup, String, MethodType, String)Object, the same shape as resolveHandle's parameters and
     * result.
     */
    private static MethodType lookupType()  {
        Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, ptypes);
    }
    private static MethodType intResultType()  {
        Class<?>[] ptypes = new Class<?>[]{Object.class};
        return MethodType.methodType(Integer.TYPE, ptypes);
    }
    /**
     * Cell 2; compareWith calls it second, with the right elements and the chain returned by cell
     * 3.
     */
    private static ComparisonChain firstCompareSite(Object chain, Object left, Object right)  {
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if (link == null) {
            try {
                Object cs = CallSiteLinker.site((MethodHandle) bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", comparisonChainType(), "" });
                link = CallSiteLinker.keep(2, cs, null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (ComparisonChain) ((CallSite) link.get()).getTarget().invokeExact(chain, left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * (Object, Object, Object)ComparisonChain, shared by cells 2 and 3.
     */
    private static MethodType comparisonChainType()  {
        Class<?>[] ptypes = new Class<?>[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(ComparisonChain.class, ptypes);
    }
    /**
     * Cell 3; compareWith calls it first, with the left elements and a new chain.
     */
    private static ComparisonChain secondCompareSite(Object chain, Object left, Object right)  {
        CallSiteLinker link = CallSiteLinker.cells.get(3);
        if (link == null) {
            try {
                Object cs = CallSiteLinker.site((MethodHandle) bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", comparisonChainType(), "" });
                link = CallSiteLinker.keep(3, cs, null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (ComparisonChain) ((CallSite) link.get()).getTarget().invokeExact(chain, left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell 4 compares the two keys and must return a primitive boolean for invokeExact to match.
     */
    private static boolean keysEqualSite(Object key, Object otherKey)  {
        CallSiteLinker link = CallSiteLinker.cells.get(4);
        if (link == null) {
            try {
                Object cs = CallSiteLinker.site((MethodHandle) bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", booleanType(), "" });
                link = CallSiteLinker.keep(4, cs, null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(key, otherKey);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * (Object, Object)boolean, shared by the key and value equality sites.
     */
    private static MethodType booleanType()  {
        Class<?>[] ptypes = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, ptypes);
    }
    /**
     * Cell 5 compares the two values; equals reaches it only after the key site returns true.
     */
    private static boolean valuesEqualSite(Object value, Object otherValue)  {
        CallSiteLinker link = CallSiteLinker.cells.get(5);
        if (link == null) {
            try {
                Object cs = CallSiteLinker.site((MethodHandle) bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", booleanType(), "" });
                link = CallSiteLinker.keep(5, cs, null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(value, otherValue);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell 6 is the last step of toString and receives the builder after all five appends.
     */
    private static String toStringSite(Object builder)  {
        CallSiteLinker link = CallSiteLinker.cells.get(6);
        if (link == null) {
            try {
                Object cs = CallSiteLinker.site((MethodHandle) bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringType(), "" });
                link = CallSiteLinker.keep(6, cs, null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType stringType()  {
        Class<?>[] ptypes = new Class<?>[]{Object.class};
        return MethodType.methodType(String.class, ptypes);
    }
    /**
     * Cell 7 appends the closing ')' in toString.
     */
    private static StringBuilder appendCharSite(Object builder, char value)  {
        CallSiteLinker link = CallSiteLinker.cells.get(7);
        if (link == null) {
            try {
                Object cs = CallSiteLinker.site((MethodHandle) bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", charAppendType(), "" });
                link = CallSiteLinker.keep(7, cs, null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(7, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * (Object, char)StringBuilder; the char stays primitive, so invokeExact callers must pass a
     * char, not a Character. Shared by cells 7, 9 and 11.
     */
    private static MethodType charAppendType()  {
        Class<?>[] ptypes = new Class<?>[]{Object.class, Character.TYPE};
        return MethodType.methodType(StringBuilder.class, ptypes);
    }
    /**
     * Cell 8 appends the right element.
     */
    private static StringBuilder appendSite(Object builder, Object value)  {
        CallSiteLinker link = CallSiteLinker.cells.get(8);
        if (link == null) {
            try {
                Object cs = CallSiteLinker.site((MethodHandle) bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", appendType(), "" });
                link = CallSiteLinker.keep(8, cs, null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(8, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * (Object, Object)StringBuilder, shared by cells 8 and 10.
     */
    private static MethodType appendType()  {
        Class<?>[] ptypes = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, ptypes);
    }
    /**
     * Cell 9 appends the ',' between the elements.
     */
    private static StringBuilder appendCharSite2(Object builder, char value)  {
        CallSiteLinker link = CallSiteLinker.cells.get(9);
        if (link == null) {
            try {
                Object cs = CallSiteLinker.site((MethodHandle) bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", charAppendType(), "" });
                link = CallSiteLinker.keep(9, cs, null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(9, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell 10 appends the left element.
     */
    private static StringBuilder appendSite2(Object builder, Object value)  {
        CallSiteLinker link = CallSiteLinker.cells.get(10);
        if (link == null) {
            try {
                Object cs = CallSiteLinker.site((MethodHandle) bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", appendType(), "" });
                link = CallSiteLinker.keep(10, cs, null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(10, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell 11 runs first in toString and appends '(' to the new builder.
     */
    private static StringBuilder appendCharSite3(Object builder, char value)  {
        CallSiteLinker link = CallSiteLinker.cells.get(11);
        if (link == null) {
            try {
                Object cs = CallSiteLinker.site((MethodHandle) bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", charAppendType(), "" });
                link = CallSiteLinker.keep(11, cs, null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(11, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell 12. The pattern is typed Object and the elements go as one Object[] argument, matching
     * formatType() exactly.
     */
    private static String formatSite(Object format, Object[] args)  {
        CallSiteLinker link = CallSiteLinker.cells.get(12);
        if (link == null) {
            try {
                Object cs = CallSiteLinker.site((MethodHandle) bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", formatType(), "" });
                link = CallSiteLinker.keep(12, cs, null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(format, args);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * (Object, Object[])StringBuilder is not used here: the result is String, and the array stays
     * one parameter rather than being spread.
     */
    private static MethodType formatType()  {
        Class<?>[] ptypes = new Class<?>[]{Object.class, Object[].class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Links call sites and handles lazily and caches each, or its linkage error, in a cell by index.
     */
    private static final class CallSiteLinker {
        /**
         * Thirteen cells, indexes 0 to 12, one per cached handle or site. A cell only ever changes
         * from null to a holder, because keep expects null.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(13);
        final Object obj;
        final LinkageError error;

        /**
         * Each call shown passes a value and a null error, or a null value and an error.
         */
        CallSiteLinker( Object obj, LinkageError error) {
            this.obj = obj;
            this.error = error;
        }
        /**
         * A thread that loses the compareAndSet race drops its own holder and returns the one
         * already stored, so all callers share a single result per cell.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError linkageError)  {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, linkageError));
            return cells.get(cell);
        }
        /**
         * A stored error is the same instance each time and is thrown on every call, so a failed
         * link is never retried.
         */
        Object get()  {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.obj;
            }
        }
        /**
         * arguments[2] must be the expected MethodType. The bootstrap result has to be a CallSite
         * whose target type equals it exactly. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)  {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error failure) {
                throw failure;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup. Its
         * result goes through an identity handle for the class at arguments[2], which checks the
         * result against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)  {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error failure) {
                throw failure;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. Example: a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown)  {
            LinkageError e;
            if (thrown.getCause() instanceof LinkageError) {
                e = (LinkageError) thrown.getCause();
            } else {
                e = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    e = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    e = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    e = new NoSuchFieldError(thrown.getMessage());
                }
                e.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }
            return e;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }

}

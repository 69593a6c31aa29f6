/*
 * Computes the minimum or maximum of double and float values, given as an array or as two or three
 * arguments. Each two-argument method asks two predicate checks and a binary operation for its
 * answer, and reaches each of them through a call site that is built on first use. The call site
 * comes from a bootstrap method that turns an encoded string into a method handle. The handle for
 * that bootstrap method and each call site share one atomic array of cells, and a cell's first
 * stored result, success or failure, is reused by every later call.
 */
package org.calvarix.extrema;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * This class provides methods to determine extrema from a list of values or from two or three individual values. The methods are
 * provided for primitive types {@code double} and {@code float}.
 */
public class Extrema {

	/**
	 * Returns the smallest value of the given array.
	 *  
	 * @param values the array of values
	 * @return the smallest value of the array
	 */
    public static double min(double[] values) { 
    	// A null array and an empty array each raise IllegalArgumentException before any element
    	// is read.
    	if (values == null) throw new IllegalArgumentException(MessageDecoder.decode(""));
    	if (values.length == 0) throw new IllegalArgumentException(MessageDecoder.decode(""));
		// Left fold from the first element, so a one-element array is returned as is with no
		// pairwise call.
		double min = values[0];
		for (int i = 1; i < values.length; i++) {
			// The element is passed first and the running result second. So if the first check
			// holds for the element, the running result is kept, and if the second check holds for
			// the running result, the element replaces it.
			min = min(values[i], min);
		}
		return min;
    }

	/**
	 * Float counterpart of the double array version: it rejects null and empty arrays the same way
	 * and folds element by element through the float pairwise min.
	 */
	public static float min(float[] values) { 
    	if (values == null) throw new IllegalArgumentException(MessageDecoder.decode(""));
    	if (values.length == 0) throw new IllegalArgumentException(MessageDecoder.decode(""));
		float min = values[0];
		for (int i = 1; i < values.length; i++) {
			min = min(values[i], min);
		}
		return min;
    }

    /**
     * Folds left: min(a, b) is found first, then compared with c, so the checks run on those two
     * intermediate pairs.
     */
    public static double min(double a, double b, double c) {
        return min(min(a, b), c);
    }

	/**
	 * The result depends only on the three linked handles. If the check on a holds, b is returned
	 * unchecked; otherwise if the check on b holds, a is returned; otherwise the binary handle
	 * decides.
	 */
	public static double min(double a, double b) {
    	// This check comes first, so when both checks would hold, b is the result.
    	if (minLeftNaN(a)) return b;
    	if (minRightNaN(b)) return a;
		return minDouble(a, b);
    }

	/**
	 * Same left fold as the double version: the checks see (a, b) first, then (that result, c).
	 */
	public static float min(float a, float b, float c) {
	    return min(min(a, b), c);
	}

	/**
	 * Float pairwise min, using cells 4, 5 and 6 in the same order as the double version uses
	 * cells 0, 2 and 3.
	 */
	public static float min(float a, float b) {
    	if (minLeftNaN(a)) return b;
    	if (minRightNaN(b)) return a;
		return minFloat(a, b);
    }

	/**
	 * Fold like the double min, but through the pairwise max, whose checks and binary handle live
	 * in cells 7 to 9.
	 */
	public static double max(double[] values) { 
    	if (values == null) throw new IllegalArgumentException(MessageDecoder.decode(""));
    	if (values.length == 0) throw new IllegalArgumentException(MessageDecoder.decode(""));
		double max = values[0];
		for (int i = 1; i < values.length; i++) {
			max = max(values[i], max);
		}
		return max;
    }

	/**
	 * Float array max, folding through cells 10 to 12; null and empty input are rejected as in the
	 * other array methods.
	 */
	public static float max(float[] values) { 
    	if (values == null) throw new IllegalArgumentException(MessageDecoder.decode(""));
    	if (values.length == 0) throw new IllegalArgumentException(MessageDecoder.decode(""));
		float max = values[0];
		for (int i = 1; i < values.length; i++) {
			max = max(values[i], max);
		}
		return max;
    }

	/**
	 * Left fold: max(a, b) is computed first, then compared with c.
	 */
	public static double max(double a, double b, double c) {
	    return max(max(a, b), c);
	}

	/**
	 * Mirrors the pairwise min with its own cells 7, 8 and 9. A true first check on a returns b,
	 * and a true second check on b returns a.
	 */
	public static double max(double a, double b) {
    	if (maxLeftNaN(a)) return b;
    	if (maxRightNaN(b)) return a;
		return maxDouble(a, b);
    }

	public static float max(float a, float b, float c) {
	    return max(max(a, b), c);
	}

	/**
	 * Float pairwise max through cells 10, 11 and 12.
	 */
	public static float max(float a, float b) {
    	if (maxLeftNaN(a)) return b;
    	if (maxRightNaN(b)) return a;
		return maxFloat(a, b);
    }

    /**
     * Thirteen cells: index 1 holds the bootstrap method handle, and indices 0 and 2 to 12 each
     * hold one call site. A null slot means "not yet linked".
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(13);

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failed link is
     * remembered and rethrown.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, and the cell is then read back. Threads
         * that race to link the same index all end up with the first Linkage stored, even if they
         * built different ones.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * Rethrows the cached error on every call instead of retrying the link.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap method with the lookup, name, type and info. The result is accepted
         * only if it is a CallSite whose target type equals the MethodType at arguments[2], which
         * the later invokeExact calls rely on.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * The bootstrap handle must take at least two parameters, the first a Lookup. Its result
         * is passed through identity on the class at arguments[2], which casts it to that class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            // Later checks override earlier ones, so the most specific match wins;
            // IncompatibleClassChangeError remains only when none of them match.
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause when there is one, else the exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        
        /**
         * Rethrows any throwable, checked or not, without wrapping: erasure turns the cast to T
         * into a no-op. The RuntimeException return type lets callers write "throw", yet it never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Bootstrap method for the call sites: it decodes info into a method reference, looks it up
     * through the caller's lookup and returns it as a fixed call site.
     */
    private static Object bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type, final String info) {
        MethodHandle constant = null;
        BootstrapMethodError exception = null;
        boolean done = false;

        try {
            char[] text = info.toCharArray();
            int pool = text.length;

            // decipher the call site description, keyed by the first eight characters of the name
            int first = 0, second = 0, third = 0, fourth = 0;
            // The four key words pack pairs of the name's first eight characters, low character in
            // the low 16 bits. A name shorter than eight characters raises an index exception,
            // which the catch below turns into BootstrapMethodError.
            final char[] seed = name.toCharArray();
            final int[] key = new int[4];
            key[0] = (seed[1] << 16) | seed[0];
            key[1] = (seed[3] << 16) | seed[2];
            key[2] = (seed[5] << 16) | seed[4];
            key[3] = (seed[7] << 16) | seed[6];
            for (int i = 0; i < pool; i++) {
                // Every eight characters, 48 rounds mix the four accumulators with the key. The
                // accumulators carry over from block to block, so each block gets new values.
                if ((i % 8) == 0) for (int round = 0; round <= 47; round++) {
                    second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
                    first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
                    fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
                    third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
                }
                // Compound XOR on a char keeps only the low 16 bits: positions 0, 2, 4 and 6 use
                // the upper half of first or third, and positions 1, 3, 5 and 7 use the lower half
                // of second or fourth.
                switch (i % 8) {
                case 0: text[i] ^= first >> 16; break;
                case 1: text[i] ^= second; break;
                case 2: text[i] ^= third >> 16; break;
                case 3: text[i] ^= fourth; break;
                case 4: text[i] ^= first >> 16; break;
                case 5: text[i] ^= second; break;
                case 6: text[i] ^= third >> 16; break;
                case 7: text[i] ^= fourth; break;
                }
            }

            // create constant method handle
            final Class<?> refc = Class.forName(new String(text, 2, text[1]));
            // Decoded layout: char 0 is the reference kind, char 1 the class name length, then the
            // class name starting at char 2.
            final int refkind = text[0];
            MethodHandle constmh = null;
            // Example: if text[1] is 5, the class name is chars 2 to 6 and text[7] holds the
            // method name length. If that is 3, the name is chars 8 to 10 and the descriptor runs
            // from char 11 to the end.
            switch (refkind) {
            // Kind 0xB8 is looked up as a static method; any other kind is looked up as a virtual
            // one, with the receiver as its first parameter.
            case 0xB8:   // invokestatic opcode
                constmh = caller.findStatic(refc, new String(text, text[1] + 3, text[text[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(text, text[1] + text[text[1] + 2] + 3, text.length - (text[1] + text[text[1] + 2] + 3)), Extrema.class.getClassLoader()));
                break;
            default:
                constmh = caller.findVirtual(refc, new String(text, text[1] + 3, text[text[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(text, text[1] + text[text[1] + 2] + 3, text.length - (text[1] + text[text[1] + 2] + 3)), Extrema.class.getClassLoader()));
                break;
            }
            // asType adapts the found handle to the call site's type and fails if the two types
            // are not convertible.
            constant = constmh.asType(type);   // method adaption
            done = true;
        } catch (final Exception e) {
            exception = new BootstrapMethodError();
        }
        if (!done) {
            throw exception;
        }
        // A ConstantCallSite's target never changes, which is why the callers can cache the site
        // for good.
        return new ConstantCallSite(constant);   // return as constant
    }

    /**
     * Lazily finds the static bootstrap method in Extrema by its lookup name and the four-argument
     * type below, and caches it in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage constant = cells.get(1);               // fetch constant
        if (constant == null) try {                    // not cached yet
            constant = Linkage.keep(1, MethodHandles.lookup().findStatic(Extrema.class, "", bootstrapType()), null); // retain
        } catch (final ReflectiveOperationException e) {
            // Reflective failures are mapped to a LinkageError and cached, so every later call
            // throws the same error.
            constant = Linkage.keep(1, null, Linkage.failure(e));   // keep as constant
        } catch (final LinkageError e) {
            constant = Linkage.keep(1, null, e);   // keep as constant
        }
        return (MethodHandle) constant.get();          // return as constant
    }

    /**
     * Matches the bootstrap method's parameters: lookup, name, call site type and encoded info,
     * returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    /**
     * Call site type of the single-value checks; Linkage.site rejects a site whose target type
     * differs.
     */
    private static MethodType doubleTestType() {
        return MethodType.methodType(boolean.class, new Class<?>[] {double.class});
    }

    /**
     * Type of the double binary operation, checked the same way.
     */
    private static MethodType doubleBinaryType() {
        return MethodType.methodType(double.class, new Class<?>[] {double.class, double.class});
    }

    private static MethodType floatTestType() {
        return MethodType.methodType(boolean.class, new Class<?>[] {float.class});
    }

    private static MethodType floatBinaryType() {
        return MethodType.methodType(float.class, new Class<?>[] {float.class, float.class});
    }

    /**
     * First check used by the double min, linked once into cell 0 and then reused.
     */
    private static boolean minLeftNaN(final double a) {
        Linkage constant = cells.get(0);               // fetch constant
        if (constant == null) try {                    // not cached yet
            // The bootstrap handle is fetched or linked first, so a failure there is cached in
            // this cell as well.
            constant = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleTestType(), ""), null); // retain
        } catch (final LinkageError e) {
            constant = Linkage.keep(0, null, e);   // keep as constant
        }
        try {
            // invokeExact needs the call's types to match the target type exactly, hence the
            // boolean cast and the double argument.
            return (boolean) ((CallSite) constant.get()).getTarget().invokeExact(a);   // invoke target method
        } catch (final Throwable t) {
            // Whatever the target throws reaches the caller unchanged.
            throw Linkage.pass(t);                     // pass through exception
        }
    }

    /**
     * Second check of the double min, in cell 2, built in the same way as cell 0.
     */
    private static boolean minRightNaN(final double a) {
        Linkage constant = cells.get(2);               // fetch constant
        if (constant == null) try {                    // not cached yet
            constant = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleTestType(), ""), null); // retain
        } catch (final LinkageError e) {
            constant = Linkage.keep(2, null, e);   // keep as constant
        }
        try {
            return (boolean) ((CallSite) constant.get()).getTarget().invokeExact(a);   // invoke target method
        } catch (final Throwable t) {
            throw Linkage.pass(t);                     // pass through exception
        }
    }

    /**
     * Binary double operation for min, in cell 3, and invoked with (a, b) in that order.
     */
    private static double minDouble(final double a, final double b) {
        Linkage constant = cells.get(3);               // fetch constant
        if (constant == null) try {                    // not cached yet
            constant = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleBinaryType(), ""), null); // retain
        } catch (final LinkageError e) {
            constant = Linkage.keep(3, null, e);   // keep as constant
        }
        try {
            return (double) ((CallSite) constant.get()).getTarget().invokeExact(a, b);   // invoke target method
        } catch (final Throwable t) {
            throw Linkage.pass(t);                     // pass through exception
        }
    }

    /**
     * First float check for min, in cell 4, typed float to boolean.
     */
    private static boolean minLeftNaN(final float a) {
        Linkage constant = cells.get(4);               // fetch constant
        if (constant == null) try {                    // not cached yet
            constant = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatTestType(), ""), null); // retain
        } catch (final LinkageError e) {
            constant = Linkage.keep(4, null, e);   // keep as constant
        }
        try {
            return (boolean) ((CallSite) constant.get()).getTarget().invokeExact(a);   // invoke target method
        } catch (final Throwable t) {
            throw Linkage.pass(t);                     // pass through exception
        }
    }

    /**
     * Second float check for min, in cell 5.
     */
    private static boolean minRightNaN(final float a) {
        Linkage constant = cells.get(5);               // fetch constant
        if (constant == null) try {                    // not cached yet
            constant = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatTestType(), ""), null); // retain
        } catch (final LinkageError e) {
            constant = Linkage.keep(5, null, e);   // keep as constant
        }
        try {
            return (boolean) ((CallSite) constant.get()).getTarget().invokeExact(a);   // invoke target method
        } catch (final Throwable t) {
            throw Linkage.pass(t);                     // pass through exception
        }
    }

    /**
     * Binary float operation for min, in cell 6.
     */
    private static float minFloat(final float a, final float b) {
        Linkage constant = cells.get(6);               // fetch constant
        if (constant == null) try {                    // not cached yet
            constant = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatBinaryType(), ""), null); // retain
        } catch (final LinkageError e) {
            constant = Linkage.keep(6, null, e);   // keep as constant
        }
        try {
            return (float) ((CallSite) constant.get()).getTarget().invokeExact(a, b);   // invoke target method
        } catch (final Throwable t) {
            throw Linkage.pass(t);                     // pass through exception
        }
    }

    /**
     * First double check for max, in cell 7.
     */
    private static boolean maxLeftNaN(final double a) {
        Linkage constant = cells.get(7);               // fetch constant
        if (constant == null) try {                    // not cached yet
            constant = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleTestType(), ""), null); // retain
        } catch (final LinkageError e) {
            constant = Linkage.keep(7, null, e);   // keep as constant
        }
        try {
            return (boolean) ((CallSite) constant.get()).getTarget().invokeExact(a);   // invoke target method
        } catch (final Throwable t) {
            throw Linkage.pass(t);                     // pass through exception
        }
    }

    /**
     * Second double check for max, in cell 8.
     */
    private static boolean maxRightNaN(final double a) {
        Linkage constant = cells.get(8);               // fetch constant
        if (constant == null) try {                    // not cached yet
            constant = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleTestType(), ""), null); // retain
        } catch (final LinkageError e) {
            constant = Linkage.keep(8, null, e);   // keep as constant
        }
        try {
            return (boolean) ((CallSite) constant.get()).getTarget().invokeExact(a);   // invoke target method
        } catch (final Throwable t) {
            throw Linkage.pass(t);                     // pass through exception
        }
    }

    /**
     * Binary double operation for max, in cell 9.
     */
    private static double maxDouble(final double a, final double b) {
        Linkage constant = cells.get(9);               // fetch constant
        if (constant == null) try {                    // not cached yet
            constant = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleBinaryType(), ""), null); // retain
        } catch (final LinkageError e) {
            constant = Linkage.keep(9, null, e);   // keep as constant
        }
        try {
            return (double) ((CallSite) constant.get()).getTarget().invokeExact(a, b);   // invoke target method
        } catch (final Throwable t) {
            throw Linkage.pass(t);                     // pass through exception
        }
    }

    /**
     * First float check for max, in cell 10.
     */
    private static boolean maxLeftNaN(final float a) {
        Linkage constant = cells.get(10);              // fetch constant
        if (constant == null) try {                    // not cached yet
            constant = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatTestType(), ""), null); // retain
        } catch (final LinkageError e) {
            constant = Linkage.keep(10, null, e);   // keep as constant
        }
        try {
            return (boolean) ((CallSite) constant.get()).getTarget().invokeExact(a);   // invoke target method
        } catch (final Throwable t) {
            throw Linkage.pass(t);                     // pass through exception
        }
    }

    /**
     * Second float check for max, in cell 11.
     */
    private static boolean maxRightNaN(final float a) {
        Linkage constant = cells.get(11);              // fetch constant
        if (constant == null) try {                    // not cached yet
            constant = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatTestType(), ""), null); // retain
        } catch (final LinkageError e) {
            constant = Linkage.keep(11, null, e);   // keep as constant
        }
        try {
            return (boolean) ((CallSite) constant.get()).getTarget().invokeExact(a);   // invoke target method
        } catch (final Throwable t) {
            throw Linkage.pass(t);                     // pass through exception
        }
    }

    /**
     * Binary float operation for max, in cell 12, the last of the thirteen cells.
     */
    private static float maxFloat(final float a, final float b) {
        Linkage constant = cells.get(12);              // fetch constant
        if (constant == null) try {                    // not cached yet
            constant = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatBinaryType(), ""), null); // retain
        } catch (final LinkageError e) {
            constant = Linkage.keep(12, null, e);   // keep as constant
        }
        try {
            return (float) ((CallSite) constant.get()).getTarget().invokeExact(a, b);   // invoke target method
        } catch (final Throwable t) {
            throw Linkage.pass(t);                     // pass through exception
        }
    }
}

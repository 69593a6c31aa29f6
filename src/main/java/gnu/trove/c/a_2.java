/*
 * Computes seven primitive constants, one each of byte, short, char, int, long, float and double,
 * once during class initialization; two more constants are fixed literals. Each static block
 * obtains a text through a linked call. It maps a few special tokens to extreme values of the
 * type, and otherwise converts the text through a boxed wrapper and an unboxing call. It then
 * stores the field and, when j is set, prints a line. Every call goes through a private site$
 * method that lazily builds a CallSite from the bootstrap handle and caches it, or the
 * LinkageError from building it, in a fixed slot of Linkage$.cells. Wf decodes a scrambled
 * signature into a class, method name and descriptor, and returns a ConstantCallSite for the
 * resolved static or virtual handle.
 */
package gnu.trove.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Primitive defaults resolved once at class initialization.
 */
public class a_2
{
    // When set, each resolved value is printed
    private static final boolean j = site$0(a$c.d(""), null) != null;

    public static final int a_3 = 10;

    public static final float b = 0.5F;

    /**
     * Assigned once by the static block below. An unchecked exception from that block aborts class
     * initialization, and later uses of the class then fail as well.
     */
    public static final byte c_3;

    /**
     * Static blocks run in textual order, so this block runs first among the field blocks and
     * after j's initializer. The token checks run before the general conversion, so texts they
     * match never reach it.
     */
    static
    {
        // The text that drives every branch below comes from a two-argument call that returns a
        // String. Both arguments come from a$c.d.
        String text = site$1(a$c.d(""), a$c.d(""));
        byte result;
        // Checked first: a match yields 127, the largest byte, with no conversion call at all.
        if (site$2(a$c.d(""), text))
        {
            result = 127;
        }
        else if (site$3(a$c.d(""), text))
        {
            // Reached only when the first check fails; a match yields -128, the smallest byte.
            result = -128;
        }
        else
        {
            // Other texts take two calls. site$5 yields a boxed Byte, and site$4 turns that Object
            // into a primitive byte. A failure in either escapes the initializer through
            // Linkage$.pass.
            result = site$4(site$5(text));
        }

        if (result > 127)
        {
            result = 127;
        }
        else if (result < -128)
        {
            result = -128;
        }
        c_3 = result;
        // j's initializer sits above every static block, so it is already computed here. Moving
        // its declaration below a block would leave it false inside that block.
        if (j)
        {
            // Built inside out: site$9 adds an a$c.d value to a fresh builder, and site$8 adds
            // c_3, widened to int to fit its (Object, int) shape. site$7 turns the builder into a
            // String, and site$6 passes that String along with System.out.
            site$6(System.out, site$7(site$8(site$9(new StringBuilder(), a$c.d("")), c_3)));
        }
    }

    public static final short d;

    static
    {
        // Same scheme as the byte block with short limits. It runs after the block above, so c_3
        // is already assigned when this starts.
        String text = site$10(a$c.d(""), a$c.d(""));
        short result;
        // First token check for the short field; a match gives 32767, Short.MAX_VALUE, and skips
        // conversion.
        if (site$11(a$c.d(""), text))
        {
            result = 32767;
        }
        else if (site$12(a$c.d(""), text))
        {
            result = -32768;
        }
        else
        {
            // site$14 yields a Short and site$13 unboxes it to a primitive short. A text the
            // target cannot convert raises an exception that ends class initialization.
            result = site$13(site$14(text));
        }

        if (result > 32767)
        {
            result = 32767;
        }
        else if (result < -32768)
        {
            result = -32768;
        }
        d = result;
        if (j)
        {
            // d widens to int to fit site$17's (Object, int) shape. The line is then built and
            // sent the same way as for c_3, through cells 16 to 19.
            site$15(System.out, site$16(site$17(site$18(new StringBuilder(), a$c.d("")), d)));
        }
    }

    public static final char e;

    static
    {
        String text = site$19(a$c.d(""), a$c.d(""));
        char result;
        if (site$20(a$c.d(""), text))
        {
            result = '\uffff';
        }
        else if (site$21(a$c.d(""), text))
        {
            result = '\0';
        }
        else
        {
            // Takes element 0 of the char array returned by the linked call; any later elements
            // are ignored. An empty array throws ArrayIndexOutOfBoundsException here, and class
            // initialization then fails.
            result = site$22(text)[0];
        }

        if (result > '\uffff')
        {
            result = '\uffff';
        }
        else if (result < '\0')
        {
            result = '\0';
        }
        e = result;
        if (j)
        {
            // The char result is widened to int and passed through site$27, which returns an
            // Integer. So an Integer object, not a char, reaches site$25, whose shape is (Object,
            // Object).
            site$23(System.out, site$24(site$25(site$26(new StringBuilder(), a$c.d("")), site$27(result))));
        }
    }

    public static final int f;

    static
    {
        // The int field has no range-limiting step. The converted value is stored exactly as
        // returned.
        String text = site$28(a$c.d(""), a$c.d(""));
        int result;
        if (site$29(a$c.d(""), text))
        {
            // Integer.MAX_VALUE is 2147483647; Integer.MIN_VALUE below is -2147483648.
            result = Integer.MAX_VALUE;
        }
        else if (site$30(a$c.d(""), text))
        {
            result = Integer.MIN_VALUE;
        }
        else
        {
            // site$32 produces a boxed Integer and site$31 unboxes it to int. For example, a text
            // the target turns into Integer 42 gives f = 42.
            result = site$31(site$32(text));
        }
        f = result;
        if (j)
        {
            // f goes to site$35 as an int with no widening, since that call's shape is (Object,
            // int).
            site$33(System.out, site$34(site$35(site$36(new StringBuilder(), a$c.d("")), f)));
        }
    }

    public static final long g;

    static
    {
        // The long field follows the int pattern with Long extremes and no range step. Printing
        // uses site$44, whose long parameter keeps g at full 64-bit width.
        String text = site$37(a$c.d(""), a$c.d(""));
        long result;
        if (site$38(a$c.d(""), text))
        {
            result = Long.MAX_VALUE;
        }
        else if (site$39(a$c.d(""), text))
        {
            result = Long.MIN_VALUE;
        }
        else
        {
            // site$41 produces a boxed Long and site$40 unboxes it; conversion failures escape
            // through Linkage$.pass.
            result = site$40(site$41(text));
        }
        g = result;
        if (j)
        {
            site$42(System.out, site$43(site$44(site$45(new StringBuilder(), a$c.d("")), g)));
        }
    }

    public static final float h;

    static
    {
        // Five token checks for the float field run in this order, and the first match wins. Only
        // texts that match none of them reach the conversion.
        String text = site$46(a$c.d(""), a$c.d(""));
        float result;
        if (site$47(a$c.d(""), text))
        {
            result = Float.MAX_VALUE;
        }
        else if (site$48(a$c.d(""), text))
        {
            // Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not the most negative
            // one.
            result = Float.MIN_VALUE;
        }
        else if (site$49(a$c.d(""), text))
        {
            // Float.MIN_NORMAL is the smallest positive normal float, about 1.18e-38.
            result = Float.MIN_NORMAL;
        }
        else if (site$50(a$c.d(""), text))
        {
            // Infinities can only come from these two tokens or from whatever the conversion
            // target returns.
            result = Float.NEGATIVE_INFINITY;
        }
        else if (site$51(a$c.d(""), text))
        {
            result = Float.POSITIVE_INFINITY;
        }
        else
        {
            // site$53 produces a boxed Float and site$52 unboxes it to a primitive float.
            result = site$52(site$53(text));
        }
        h = result;
        if (j)
        {
            // site$56 takes a float parameter, so h is appended without widening to double.
            site$54(System.out, site$55(site$56(site$57(new StringBuilder(), a$c.d("")), h)));
        }
    }

    public static final double i;

    static
    {
        // Same five-token scheme as the float block with Double constants. Here Double.MIN_VALUE
        // is about 4.9e-324 and Double.MIN_NORMAL about 2.2e-308.
        String text = site$58(a$c.d(""), a$c.d(""));
        double result;
        if (site$59(a$c.d(""), text))
        {
            result = Double.MAX_VALUE;
        }
        else if (site$60(a$c.d(""), text))
        {
            result = Double.MIN_VALUE;
        }
        else if (site$61(a$c.d(""), text))
        {
            result = Double.MIN_NORMAL;
        }
        else if (site$62(a$c.d(""), text))
        {
            result = Double.NEGATIVE_INFINITY;
        }
        else if (site$63(a$c.d(""), text))
        {
            result = Double.POSITIVE_INFINITY;
        }
        else
        {
            // site$65 produces a boxed Double and site$64 unboxes it. This is the last field set,
            // so all seven are assigned once this block finishes.
            result = site$64(site$65(text));
        }
        i = result;
        if (j)
        {
            // Uses site$68, whose double parameter matches i exactly, then site$67 and site$66 as
            // in the other blocks.
            site$66(System.out, site$67(site$68(site$69(new StringBuilder(), a$c.d("")), i)));
        }
    }

    /**
     * Bootstrap-shaped method: Lookup, String, MethodType, String in, Object out. The name
     * supplies key material, the signature carries the scrambled member reference, and type is the
     * shape the returned site must have. Any Exception along the way, including a name shorter
     * than eight chars, becomes a BootstrapMethodError.
     */
    private static Object Wf(MethodHandles.Lookup lookup, String name, MethodType type, String signature) {
        try {
            // Decode the encoded member reference
            int[] masks = new int[4];
            // Four 32-bit state words that all start at zero on each call. The same name and
            // signature therefore always produce the same decoded chars.
            int key0 = 0, key1 = 0, key2 = 0, key3 = 0;
            char chars[] = name.toCharArray();
            // Each mask packs two name chars with the odd-indexed one in the high half. For
            // example, chars[1] = 0x0041 and chars[0] = 0x0042 give 0x00410042. Only chars 0 to 7
            // of the name are read.
            masks[0] = chars[1] << 16 | chars[0] << 0;
            masks[1] = chars[3] << 16 | chars[2] << 0;
            masks[2] = chars[5] << 16 | chars[4] << 0;
            masks[3] = chars[7] << 16 | chars[6] << 0;
            // The signature array is rewritten in place, and the same array is read afterwards as
            // the decoded layout.
            chars = signature.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // The state advances before i = 0, 8, 16 and so on. Chars 0-7 share one state,
                // 8-15 the next, and a 20-char signature runs the round loop three times.
                if (i % 8 == 0) {
                    // 48 rounds per group. round % 4 cycles the masks, so each is used 12 times,
                    // and adding round makes each round's addend distinct. int arithmetic wraps on
                    // overflow, so results are the same on every JVM.
                    for (int round = 0; round <= 47; round++) {
                        // key1 is updated from key0, then key0 from the new key1. key3 and key2
                        // form a second, independent pair. The >> is a signed shift, so a negative
                        // word shifts in ones.
                        key1 += key0 + ((key0 << 6) ^ (key0 >> 8)) + (masks[round % 4] + round);
                        key0 += key1 + ((key1 << 6) ^ (key1 >> 8)) + (masks[round % 4] + round);
                        key3 += key2 + ((key2 << 6) ^ (key2 >> 8)) + (masks[round % 4] + round);
                        key2 += key3 + ((key3 << 6) ^ (key3 >> 8)) + (masks[round % 4] + round);
                    }
                }
                // Positions 0-3 and 4-7 use the same pattern: the high half of key0 or key2
                // alternates with the low 16 bits of key1 or key3. The compound XOR narrows the
                // int to char, keeping 16 bits.
                switch (i % 8) {
                    case 0: chars[i] ^= key0 >>> 16; break;
                    case 1: chars[i] ^= key1; break;
                    case 2: chars[i] ^= key2 >>> 16; break;
                    case 3: chars[i] ^= key3; break;
                    case 4: chars[i] ^= key0 >>> 16; break;
                    case 5: chars[i] ^= key1; break;
                    case 6: chars[i] ^= key2 >>> 16; break;
                    case 7: chars[i] ^= key3; break;
                }
            }
            // Extract invocation info from signature
            Class declClass = Class.forName(new String(chars, 2, chars[1]));
            // Decoded layout: chars[0] is the kind, chars[1] the class-name length n,
            // chars[2..n+1] the class name and chars[n+2] the method-name length m. The method
            // name is chars[n+3..n+m+2], and the descriptor runs from n+m+3 to the end. With n=5
            // and m=3, the class is at 2-6, the name at 8-10 and the descriptor from 11 on.
            MethodHandle mh;
            // Only the kind value 0xb8 selects findStatic; every other value selects findVirtual,
            // whose handle takes the receiver as an extra first parameter.
            switch(chars[0]) {
                case 0xb8:
                    // The descriptor is parsed with this class's loader, so the types it names
                    // must be visible to that loader. The lookup passed in decides whether the
                    // member is accessible.
                    mh = lookup.findStatic(
                             declClass,
                             new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                             MethodType.fromMethodDescriptorString(new String(chars,
                             chars[1] + chars[chars[1] + 2] + 3,
                             chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                             a_2.class.getClassLoader()));
                    break;
                default:
                    mh = lookup.findVirtual(
                             declClass,
                             new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                             MethodType.fromMethodDescriptorString(new String(chars,
                             chars[1] + chars[chars[1] + 2] + 3,
                             chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                             a_2.class.getClassLoader()));
                    break;
            }
            // Reshape method handle to match invokedynamic linkage
            mh = mh.asType(type);
            // A ConstantCallSite's target cannot be changed, so once linked, a call location keeps
            // this handle.
            return new ConstantCallSite(mh);
        } catch (Exception e) {
            // Every Exception becomes the same BootstrapMethodError with no cause attached. Errors
            // raised inside, such as LinkageErrors from findStatic, are not caught and pass
            // through unchanged.
            throw new BootstrapMethodError();
        }
    }
    /**
     * Immutable record holding either a resolved object or the LinkageError from trying to resolve
     * it. The static cells array keeps one record per call location.
     */
    private static final class Linkage$ {
        /**
         * 71 slots. Slot 1 holds the bootstrap handle from handle$0 and slot 0 serves site$0.
         * Every site$k with k of 1 or more uses slot k + 1, ending with site$69 in slot 70.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(71);
        /**
         * Callers set either value with a null error or a null value with an error; get checks
         * error first.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null installs the record only while the slot is empty. When threads
         * race, the losing record is dropped, and the re-read gives every caller the winner's
         * record. So each slot settles on a single value or a single error.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown as the same LinkageError instance on every later call, so a
         * failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle with lookup, name, type and extra argument. The result must be a
         * CallSite whose target type equals arguments[2], the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // MethodType equality compares return and parameter types exactly. A site whose
                // target differs even by boxing or widening is rejected here, before any
                // invokeExact runs.
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup, and rejects any
         * other shape before invoking it. The result goes through an identity handle of the class
         * in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke, not invokeExact, adapts the bootstrap's result to the identity handle's
                // type. A result of the wrong class throws, and the catch below wraps that as
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(
                        bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise the default is IncompatibleClassChangeError, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError for those exception kinds.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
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
            // The cause is the exception's own cause if present, else the exception itself. For
            // example, a NoSuchMethodException with no cause yields a NoSuchMethodError whose
            // cause is that exception.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Throws x unchanged, checked or not; the cast to T is erased, so nothing is checked at
         * run time. The RuntimeException return type lets callers write throw pass(t), though the
         * method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
    /**
     * Reads the value behind j through cell 0 with shape (Object, Object) returning String. The
     * first call builds the site from handle$0; later calls reuse the cached record.
     */
    private static String site$0(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(0);
        if (cache == null) {
            try {
                // A LinkageError from handle$0, or a BootstrapMethodError from Linkage$.site, is
                // caught below and cached in cell 0. Every later call then rethrows it.
                cache = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types here to match type$1 exactly: two Object
            // arguments, with the cast supplying the String result. Exceptions from the target
            // leave through pass unwrapped.
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Finds a static method of this class with the bootstrap shape from type$0 and caches it in
     * cell 1. Reflective failures become LinkageErrors through failure and are cached the same
     * way, so one bad lookup fails every site.
     */
    private static MethodHandle handle$0() {
        Linkage$ cache = Linkage$.cells.get(1);
        if (cache == null) {
            try {
                cache = Linkage$.keep(1, MethodHandles.lookup().findStatic(a_2.class, "", type$0()), null);
            } catch (ReflectiveOperationException rfe) {
                cache = Linkage$.keep(1, null, Linkage$.failure(rfe));
            } catch (LinkageError error) {
                cache = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }
    /**
     * The bootstrap shape: Lookup, String, MethodType, String in, Object out. Wf in this class has
     * exactly these parameter and return types.
     */
    private static MethodType type$0() {
        return MethodType.methodType(java.lang.Object.class, new Class <?>[] { MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, java.lang.String.class });
    }
    /**
     * Two Object arguments in, String out; shared by site$0 and each field's text-fetching call.
     */
    private static MethodType type$1() {
        return MethodType.methodType(java.lang.String.class, new Class <?>[] { java.lang.Object.class, java.lang.Object.class });
    }
    /**
     * Fetches the text for c_3; cell 2 is the first slot after the handle's.
     */
    private static String site$1(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(2);
        if (cache == null) {
            try {
                cache = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Two Object arguments in, boolean out; shared by every token check in the seven field blocks.
     */
    private static MethodType type$2() {
        return MethodType.methodType(boolean.class, new Class <?>[] { java.lang.Object.class, java.lang.Object.class });
    }
    /**
     * First token check for c_3, cached in cell 3; its result picks 127.
     */
    private static boolean site$2(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(3);
        if (cache == null) {
            try {
                cache = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Second token check for c_3, cell 4. It is only reached when site$2 returned false.
     */
    private static boolean site$3(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(4);
        if (cache == null) {
            try {
                cache = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, primitive byte out. The target must produce exactly byte, since the cast in
     * site$4 is part of the exact shape.
     */
    private static MethodType type$3() {
        return MethodType.methodType(byte.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Unboxes the Byte from site$5 into c_3's candidate value; cell 5.
     */
    private static byte site$4(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(5);
        if (cache == null) {
            try {
                cache = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (byte) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, Byte out; the boxed return type is part of the exact shape, not just Object.
     */
    private static MethodType type$4() {
        return MethodType.methodType(java.lang.Byte.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Converts the text for c_3 to a Byte; cell 6.
     */
    private static java.lang.Byte site$5(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(6);
        if (cache == null) {
            try {
                cache = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (java.lang.Byte) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Two Object arguments in, void out; used by every printing call, with System.out as the first
     * argument.
     */
    private static MethodType type$5() {
        return MethodType.methodType(void.class, new Class <?>[] { java.lang.Object.class, java.lang.Object.class });
    }
    /**
     * Prints the c_3 line through cell 7. Even with no result used, invokeExact still requires the
     * void return declared in type$5.
     */
    private static void site$6(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(7);
        if (cache == null) {
            try {
                cache = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(7, null, error);
            }
        }
        try {
            ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, String out; turns each finished builder into the text that is printed.
     */
    private static MethodType type$6() {
        return MethodType.methodType(java.lang.String.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Produces the c_3 line's text from the builder; cell 8.
     */
    private static java.lang.String site$7(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(8);
        if (cache == null) {
            try {
                cache = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object and int in, StringBuilder out. The int parameter is why c_3, d and the char's code
     * are widened to int at their calls.
     */
    private static MethodType type$7() {
        return MethodType.methodType(java.lang.StringBuilder.class, new Class <?>[] { java.lang.Object.class, int.class });
    }
    /**
     * Adds c_3 to the builder; cell 9. The returned StringBuilder feeds site$7.
     */
    private static java.lang.StringBuilder site$8(java.lang.Object arg0, int arg1) {
        Linkage$ cache = Linkage$.cells.get(9);
        if (cache == null) {
            try {
                cache = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Two Object arguments in, StringBuilder out; used to add an a$c.d value or a boxed object to
     * a builder.
     */
    private static MethodType type$8() {
        return MethodType.methodType(java.lang.StringBuilder.class, new Class <?>[] { java.lang.Object.class, java.lang.Object.class });
    }
    /**
     * Receives the fresh StringBuilder from the c_3 block; cell 10.
     */
    private static java.lang.StringBuilder site$9(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(10);
        if (cache == null) {
            try {
                cache = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Fetches the text for d; cell 11.
     */
    private static String site$10(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(11);
        if (cache == null) {
            try {
                cache = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * First token check for d, cell 12; a match gives 32767.
     */
    private static boolean site$11(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(12);
        if (cache == null) {
            try {
                cache = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Second token check for d, cell 13; a match gives -32768.
     */
    private static boolean site$12(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(13);
        if (cache == null) {
            try {
                cache = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, primitive short out.
     */
    private static MethodType type$9() {
        return MethodType.methodType(short.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Unboxes the Short from site$14; cell 14.
     */
    private static short site$13(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(14);
        if (cache == null) {
            try {
                cache = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (short) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, Short out.
     */
    private static MethodType type$10() {
        return MethodType.methodType(java.lang.Short.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Converts d's text to a Short; cell 15.
     */
    private static java.lang.Short site$14(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(15);
        if (cache == null) {
            try {
                cache = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (java.lang.Short) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Prints the d line; cell 16.
     */
    private static void site$15(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(16);
        if (cache == null) {
            try {
                cache = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(16, null, error);
            }
        }
        try {
            ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Produces the d line's text; cell 17.
     */
    private static java.lang.String site$16(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(17);
        if (cache == null) {
            try {
                cache = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Adds d, widened to int, to the builder; cell 18.
     */
    private static java.lang.StringBuilder site$17(java.lang.Object arg0, int arg1) {
        Linkage$ cache = Linkage$.cells.get(18);
        if (cache == null) {
            try {
                cache = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Starts d's line on a fresh builder; cell 19.
     */
    private static java.lang.StringBuilder site$18(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(19);
        if (cache == null) {
            try {
                cache = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Fetches the text for e; cell 20.
     */
    private static String site$19(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(20);
        if (cache == null) {
            try {
                cache = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    private static boolean site$20(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(21);
        if (cache == null) {
            try {
                cache = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Second token check for e, cell 22; a match gives '\0'.
     */
    private static boolean site$21(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(22);
        if (cache == null) {
            try {
                cache = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(22, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, char[] out; the array type must match exactly for invokeExact.
     */
    private static MethodType type$11() {
        return MethodType.methodType(char[].class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Turns e's text into a char array whose first element becomes e; cell 23.
     */
    private static char[] site$22(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(23);
        if (cache == null) {
            try {
                cache = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(23, null, error);
            }
        }
        try {
            return (char[]) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Prints the e line; cell 24.
     */
    private static void site$23(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(24);
        if (cache == null) {
            try {
                cache = Linkage$.keep(24, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(24, null, error);
            }
        }
        try {
            ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Produces the e line's text; cell 25.
     */
    private static java.lang.String site$24(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(25);
        if (cache == null) {
            try {
                cache = Linkage$.keep(25, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(25, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Adds the boxed Integer from site$27 to the builder; cell 26.
     */
    private static java.lang.StringBuilder site$25(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(26);
        if (cache == null) {
            try {
                cache = Linkage$.keep(26, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(26, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Starts e's line on a fresh builder; cell 27.
     */
    private static java.lang.StringBuilder site$26(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(27);
        if (cache == null) {
            try {
                cache = Linkage$.keep(27, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(27, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * int in, Integer out; the only shape here with a primitive parameter and a boxed result.
     */
    private static MethodType type$12() {
        return MethodType.methodType(java.lang.Integer.class, new Class <?>[] { int.class });
    }
    /**
     * Boxes e's widened value for printing; cell 28.
     */
    private static java.lang.Integer site$27(int arg0) {
        Linkage$ cache = Linkage$.cells.get(28);
        if (cache == null) {
            try {
                cache = Linkage$.keep(28, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(28, null, error);
            }
        }
        try {
            return (java.lang.Integer) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Fetches the text for f; cell 29.
     */
    private static String site$28(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(29);
        if (cache == null) {
            try {
                cache = Linkage$.keep(29, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(29, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * First token check for f, cell 30; a match gives Integer.MAX_VALUE.
     */
    private static boolean site$29(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(30);
        if (cache == null) {
            try {
                cache = Linkage$.keep(30, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(30, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Second token check for f, cell 31; a match gives Integer.MIN_VALUE.
     */
    private static boolean site$30(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(31);
        if (cache == null) {
            try {
                cache = Linkage$.keep(31, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(31, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, primitive int out.
     */
    private static MethodType type$13() {
        return MethodType.methodType(int.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Unboxes the Integer from site$32 into f; cell 32.
     */
    private static int site$31(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(32);
        if (cache == null) {
            try {
                cache = Linkage$.keep(32, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(32, null, error);
            }
        }
        try {
            return (int) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, Integer out; differs from type$12 in taking an Object, not an int.
     */
    private static MethodType type$14() {
        return MethodType.methodType(java.lang.Integer.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Converts f's text to an Integer; cell 33.
     */
    private static java.lang.Integer site$32(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(33);
        if (cache == null) {
            try {
                cache = Linkage$.keep(33, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$14(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(33, null, error);
            }
        }
        try {
            return (java.lang.Integer) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Prints the f line; cell 34.
     */
    private static void site$33(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(34);
        if (cache == null) {
            try {
                cache = Linkage$.keep(34, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(34, null, error);
            }
        }
        try {
            ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Produces the f line's text; cell 35.
     */
    private static java.lang.String site$34(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(35);
        if (cache == null) {
            try {
                cache = Linkage$.keep(35, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(35, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Adds f to the builder as an int; cell 36.
     */
    private static java.lang.StringBuilder site$35(java.lang.Object arg0, int arg1) {
        Linkage$ cache = Linkage$.cells.get(36);
        if (cache == null) {
            try {
                cache = Linkage$.keep(36, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(36, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Starts f's line on a fresh builder; cell 37.
     */
    private static java.lang.StringBuilder site$36(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(37);
        if (cache == null) {
            try {
                cache = Linkage$.keep(37, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(37, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Fetches the text for g; cell 38.
     */
    private static String site$37(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(38);
        if (cache == null) {
            try {
                cache = Linkage$.keep(38, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(38, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * First token check for g, cell 39; a match gives Long.MAX_VALUE.
     */
    private static boolean site$38(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(39);
        if (cache == null) {
            try {
                cache = Linkage$.keep(39, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(39, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Second token check for g, cell 40; a match gives Long.MIN_VALUE.
     */
    private static boolean site$39(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(40);
        if (cache == null) {
            try {
                cache = Linkage$.keep(40, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(40, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, primitive long out.
     */
    private static MethodType type$15() {
        return MethodType.methodType(long.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Unboxes the Long from site$41 into g; cell 41.
     */
    private static long site$40(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(41);
        if (cache == null) {
            try {
                cache = Linkage$.keep(41, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$15(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(41, null, error);
            }
        }
        try {
            return (long) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, Long out.
     */
    private static MethodType type$16() {
        return MethodType.methodType(java.lang.Long.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Converts g's text to a Long; cell 42.
     */
    private static java.lang.Long site$41(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(42);
        if (cache == null) {
            try {
                cache = Linkage$.keep(42, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$16(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(42, null, error);
            }
        }
        try {
            return (java.lang.Long) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Prints the g line; cell 43.
     */
    private static void site$42(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(43);
        if (cache == null) {
            try {
                cache = Linkage$.keep(43, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(43, null, error);
            }
        }
        try {
            ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Produces the g line's text; cell 44.
     */
    private static java.lang.String site$43(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(44);
        if (cache == null) {
            try {
                cache = Linkage$.keep(44, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(44, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object and long in, StringBuilder out; lets g be added without narrowing.
     */
    private static MethodType type$17() {
        return MethodType.methodType(java.lang.StringBuilder.class, new Class <?>[] { java.lang.Object.class, long.class });
    }
    /**
     * Adds g to the builder; cell 45.
     */
    private static java.lang.StringBuilder site$44(java.lang.Object arg0, long arg1) {
        Linkage$ cache = Linkage$.cells.get(45);
        if (cache == null) {
            try {
                cache = Linkage$.keep(45, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$17(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(45, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Starts g's line on a fresh builder; cell 46.
     */
    private static java.lang.StringBuilder site$45(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(46);
        if (cache == null) {
            try {
                cache = Linkage$.keep(46, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(46, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Fetches the text for h; cell 47.
     */
    private static java.lang.String site$46(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(47);
        if (cache == null) {
            try {
                cache = Linkage$.keep(47, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(47, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * First of five float token checks, cell 48; a match gives Float.MAX_VALUE.
     */
    private static boolean site$47(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(48);
        if (cache == null) {
            try {
                cache = Linkage$.keep(48, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(48, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Second float token check, cell 49; a match gives Float.MIN_VALUE.
     */
    private static boolean site$48(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(49);
        if (cache == null) {
            try {
                cache = Linkage$.keep(49, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(49, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Third float token check, cell 50; a match gives Float.MIN_NORMAL.
     */
    private static boolean site$49(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(50);
        if (cache == null) {
            try {
                cache = Linkage$.keep(50, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(50, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Fourth float token check, cell 51; a match gives negative infinity.
     */
    private static boolean site$50(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(51);
        if (cache == null) {
            try {
                cache = Linkage$.keep(51, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(51, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Fifth float token check, cell 52; a match gives positive infinity. Texts that fail all five
     * go to site$53.
     */
    private static boolean site$51(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(52);
        if (cache == null) {
            try {
                cache = Linkage$.keep(52, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(52, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, primitive float out.
     */
    private static MethodType type$18() {
        return MethodType.methodType(float.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Unboxes the Float from site$53 into h; cell 53.
     */
    private static float site$52(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(53);
        if (cache == null) {
            try {
                cache = Linkage$.keep(53, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$18(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(53, null, error);
            }
        }
        try {
            return (float) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, Float out.
     */
    private static MethodType type$19() {
        return MethodType.methodType(java.lang.Float.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Converts h's text to a Float; cell 54.
     */
    private static java.lang.Float site$53(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(54);
        if (cache == null) {
            try {
                cache = Linkage$.keep(54, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$19(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(54, null, error);
            }
        }
        try {
            return (java.lang.Float) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Prints the h line; cell 55.
     */
    private static void site$54(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(55);
        if (cache == null) {
            try {
                cache = Linkage$.keep(55, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(55, null, error);
            }
        }
        try {
            ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Produces the h line's text; cell 56.
     */
    private static java.lang.String site$55(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(56);
        if (cache == null) {
            try {
                cache = Linkage$.keep(56, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(56, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object and float in, StringBuilder out; h is passed as a float, not widened to double.
     */
    private static MethodType type$20() {
        return MethodType.methodType(java.lang.StringBuilder.class, new Class <?>[] { java.lang.Object.class, float.class });
    }
    /**
     * Adds h to the builder; cell 57.
     */
    private static java.lang.StringBuilder site$56(java.lang.Object arg0, float arg1) {
        Linkage$ cache = Linkage$.cells.get(57);
        if (cache == null) {
            try {
                cache = Linkage$.keep(57, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$20(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(57, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Starts h's line on a fresh builder; cell 58.
     */
    private static java.lang.StringBuilder site$57(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(58);
        if (cache == null) {
            try {
                cache = Linkage$.keep(58, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(58, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Fetches the text for i; cell 59.
     */
    private static java.lang.String site$58(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(59);
        if (cache == null) {
            try {
                cache = Linkage$.keep(59, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(59, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * First of five double token checks, cell 60; a match gives Double.MAX_VALUE.
     */
    private static boolean site$59(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(60);
        if (cache == null) {
            try {
                cache = Linkage$.keep(60, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(60, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Second double token check, cell 61; a match gives Double.MIN_VALUE.
     */
    private static boolean site$60(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(61);
        if (cache == null) {
            try {
                cache = Linkage$.keep(61, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(61, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Third double token check, cell 62; a match gives Double.MIN_NORMAL.
     */
    private static boolean site$61(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(62);
        if (cache == null) {
            try {
                cache = Linkage$.keep(62, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(62, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Fourth double token check, cell 63; a match gives negative infinity.
     */
    private static boolean site$62(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(63);
        if (cache == null) {
            try {
                cache = Linkage$.keep(63, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(63, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Fifth double token check, cell 64; a match gives positive infinity.
     */
    private static boolean site$63(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(64);
        if (cache == null) {
            try {
                cache = Linkage$.keep(64, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(64, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, primitive double out.
     */
    private static MethodType type$21() {
        return MethodType.methodType(double.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Unboxes the Double from site$65 into i; cell 65.
     */
    private static double site$64(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(65);
        if (cache == null) {
            try {
                cache = Linkage$.keep(65, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$21(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(65, null, error);
            }
        }
        try {
            return (double) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object in, Double out.
     */
    private static MethodType type$22() {
        return MethodType.methodType(java.lang.Double.class, new Class <?>[] { java.lang.Object.class });
    }
    /**
     * Converts i's text to a Double; cell 66.
     */
    private static java.lang.Double site$65(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(66);
        if (cache == null) {
            try {
                cache = Linkage$.keep(66, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$22(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(66, null, error);
            }
        }
        try {
            return (java.lang.Double) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Prints the i line; cell 67.
     */
    private static void site$66(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(67);
        if (cache == null) {
            try {
                cache = Linkage$.keep(67, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(67, null, error);
            }
        }
        try {
            ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Produces the i line's text; cell 68.
     */
    private static java.lang.String site$67(java.lang.Object arg0) {
        Linkage$ cache = Linkage$.cells.get(68);
        if (cache == null) {
            try {
                cache = Linkage$.keep(68, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(68, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) (cache.get())).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Object and double in, StringBuilder out.
     */
    private static MethodType type$23() {
        return MethodType.methodType(java.lang.StringBuilder.class, new Class <?>[] { java.lang.Object.class, double.class });
    }
    /**
     * Adds i to the builder; cell 69.
     */
    private static java.lang.StringBuilder site$68(java.lang.Object arg0, double arg1) {
        Linkage$ cache = Linkage$.cells.get(69);
        if (cache == null) {
            try {
                cache = Linkage$.keep(69, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$23(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(69, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    /**
     * Starts i's line on a fresh builder. Its cell 70 is the last of the 71 slots, so adding
     * another site needs a larger cells array.
     */
    private static java.lang.StringBuilder site$69(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ cache = Linkage$.cells.get(70);
        if (cache == null) {
            try {
                cache = Linkage$.keep(70, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError error) {
                cache = Linkage$.keep(70, null, error);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) (cache.get())).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
}

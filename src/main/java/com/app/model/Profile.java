/*
 * Holds a mode, four integer edges, a label, a tag and two Quad arrays, and the constructor
 * rejects any mode outside MODE_NONE to MODE_SECOND. The mode error message and the toString text
 * are built by chaining private static helpers. Each helper appends one piece to a StringBuilder
 * and returns the builder for the next helper. Each helper links itself lazily: on first use it
 * runs bootstrap through a cached method handle, stores the resulting call site in its own slot of
 * Linkage.cells, and then calls that site's target on every use. Slot 1 holds the bootstrap handle
 * itself, and slots 0 and 2 to 15 hold the helpers' call sites.
 */
package com.app.model;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Profile implements Serializable {
    public static final int MODE_NONE = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;

    /**
     * Starts as MODE_NONE, but every constructor path overwrites it after the range check.
     */
    private int mode = MODE_NONE;
    private int left = 0, top = 0, right = 0, bottom = 0;
    /**
     * Kept as the references passed in, so either may be null when a shorter constructor is used.
     */
    private Quad[] children, extras;
    private String label, tag;

    private final static long VERSION_STAMP = 7638201981188907148L;

    public Profile(int mode, int left, int top, int right, int bottom) {
        // Passes null label, tag and arrays to the full constructor, so the mode check still runs
        // there.
        this(mode, left, top, right, bottom, null, null, null, null);
    }

    public Profile(int mode, int left, int top, int right, int bottom, String label, String tag) {
        // Leaves both Quad arrays null.
        this(mode, left, top, right, bottom, label, tag, null, null);
    }

    public Profile(int mode, int left, int top, int right, int bottom, String label, String tag, Quad[] children, Quad[] extras) {
        super();
        // Only 0, 1 and 2 pass. For example, mode 3 or -1 throws IllegalArgumentException, and its
        // message comes from the appendModeErrorText, appendModeValue and finishModeError chain,
        // evaluated innermost first.
        if (mode > MODE_SECOND || mode < MODE_NONE) {
            throw new IllegalArgumentException(finishModeError(appendModeValue(appendModeErrorText(new StringBuilder(),
                    Text.decode("")),
                    mode)));
        }
        this.mode = mode;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.label = label;
        this.tag = tag;
        // The arrays are stored as given, and the getters return the same references, so a caller
        // who later changes an array changes this instance's contents too.
        this.children = children;
        this.extras = extras;
    }

    public int getMode() {
        return mode;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public Quad[] getChildren() {
        return children;
    }

    public Quad[] getExtras() {
        return extras;
    }
    public String getLabel() {
        return label;
    }
    
    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        // Innermost calls run first: opening text, mode name, then a prefix and value for left,
        // top, right and bottom, then closing text and finishDescription. The mode name is picked
        // three ways: MODE_FIRST takes the first text, MODE_NONE the second, and any other mode
        // the third.
        return finishDescription(appendClosing(appendBottom(appendBottomPrefix(appendRight(appendRightPrefix(
                appendTop(appendTopPrefix(appendLeft(appendLeftPrefix(appendModeName(appendOpening(new StringBuilder(),
                Text.decode("")),
                this.mode == Profile.MODE_FIRST ? Text.decode("")
                : (this.mode == Profile.MODE_NONE ? Text.decode("") : Text.decode(""))),
                Text.decode("")), this.left), Text.decode("")), this.top), Text.decode("")), this.right),
                Text.decode("")), this.bottom), Text.decode("")));
    }

    // Decodes the owner, name and descriptor packed into info and links them as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
        // Links one call site. The first eight chars of name form the key, info holds the encoded
        // target, and type is the signature that the returned site must have.
        boolean initialized = false;
        int state0, state1, state2, state3;
        state0 = state1 = state2 = state3 = 0;
        int[] keys = null;
        Exception exception = null;
        // Runs at most once because initialized is set before any step that can throw. A failure
        // is recorded in exception, and the loop then exits to the BootstrapMethodError below.
        while (!initialized) {
            try {
                initialized = true;
                state0 = 0;
                state1 = 0;
                state2 = 0;
                state3 = 0;
                keys = new int[4];
                char[] keystring = name.toCharArray();
                // Packs two chars of name into each key, with the lower-index char in the low 16
                // bits. A name shorter than eight chars throws an index exception here, and that
                // ends in the BootstrapMethodError.
                keys[0] = (int) keystring[1] << 16
                        | (int) keystring[0];
                keys[1] = (int) keystring[3] << 16
                        | (int) keystring[2];
                keys[2] = (int) keystring[5] << 16
                        | (int) keystring[4];
                keys[3] = (int) keystring[7] << 16
                        | (int) keystring[6];
                char[] chars = info.toCharArray();
                int len = chars.length;
                for (int i = 0; i < len; i++) {
                    // Before every eighth char, 48 mixing rounds advance all four state words,
                    // adding key j%4 plus j on each round.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keys[j % 4] + j);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keys[j % 4] + j);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keys[j % 4] + j);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keys[j % 4] + j);
                        }
                    }
                    // Positions cycle through state0 to state3. Even positions take a word's upper
                    // half through >>16, and odd positions take its low 16 bits, because the
                    // compound char assignment truncates the result to a char.
                    switch (i % 8) {
                        case 0: chars[i] ^= state0 >> 16; break;
                        case 1: chars[i] ^= state1; break;
                        case 2: chars[i] ^= state2 >> 16; break;
                        case 3: chars[i] ^= state3; break;
                        case 4: chars[i] ^= state0 >> 16; break;
                        case 5: chars[i] ^= state1; break;
                        case 6: chars[i] ^= state2 >> 16; break;
                        case 7: chars[i] ^= state3; break;
                    }
                }
                // Decoded layout: chars[1] is the owner length n, and the owner name occupies
                // indexes 2 to n+1. For example, with n=3 and a method name length m=4 stored at
                // index 5, the method name occupies indexes 6 to 9 and the descriptor runs from
                // index 10 to the end.
                Class owner = Class.forName( new String(chars, 2, chars[1]) );
                MethodHandle methodHandle;
                // The value 184 in chars[0] selects a static lookup, and every other value selects
                // a virtual lookup on owner.
                switch (chars[0]) {
                    case 184:
                        methodHandle = lookup.findStatic(
                            owner,
                            new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString( new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length -
                                (chars[1] + chars[chars[1] + 2] + 3)), Profile.class.getClassLoader() ) );
                        break;
                    default:
                        methodHandle = lookup.findVirtual(
                            owner,
                            new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString( new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length -
                                (chars[1] + chars[chars[1] + 2] + 3)), Profile.class.getClassLoader() ) );
                }
                // Adapts the found handle to the requested type so that the wrappers' invokeExact
                // calls match. Linkage.site then checks this type again.
                methodHandle = methodHandle.asType(type);
                return new ConstantCallSite(methodHandle);
            }
            catch (Exception e) {
                exception = e;
            }
        }
        throw new BootstrapMethodError();
    }
    /**
     * Uses slot 0. A linking failure is cached like a success, so every later call rethrows that
     * same error instead of trying to link again.
     */
    private static String finishModeError(Object arg0) {
    Linkage site;
    if ((site = Linkage.cells.get(0)) == null) {
        try {
            site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(0, null, e);
        }
    }
    try {
        // invokeExact needs the call's static types to match the site type exactly (Object to
        // String here). Changing the cast or the parameter type makes the call throw
        // WrongMethodTypeException.
        return (String)((CallSite)site.get()).getTarget().invokeExact(arg0);
    } catch (Throwable e) {
        // Rethrows whatever the target threw, checked or not, without wrapping it.
        throw Linkage.pass(e);
    }
    }

    /**
     * Uses slot 1 and is shared by every other helper. The first caller resolves bootstrap, and
     * later callers reuse the handle or the cached error.
     */
    private static MethodHandle bootstrapHandle() {
    Linkage site;
    if ((site = Linkage.cells.get(1)) == null) {
        try {
            site = Linkage.keep(1, MethodHandles.lookup().findStatic(Profile.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            // Turns a reflective failure into the matching LinkageError so that it can be cached
            // and rethrown like the other failures.
            site = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
            site = Linkage.keep(1, null, e);
        }
    }
    return (MethodHandle)site.get();
    }

    private static MethodType bootstrapType() {
        // Must list bootstrap's parameters in order, because findStatic matches on this exact
        // type.
        Class<?>[] arg0 = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, arg0);
    }
    /**
     * Type shared by the two finishing helpers in slots 0 and 4.
     */
    private static MethodType stringType() {
        Class<?>[] arg1 = {Object.class};
        return MethodType.methodType(String.class, arg1);
    }

    /**
     * Uses slot 2. The int stays primitive because numberAppendType declares int, and exact
     * invocation would reject an Integer.
     */
    private static StringBuilder appendModeValue(Object arg0, int arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(2)) == null) {
        try {
            site = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", numberAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(2, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Type shared by the four edge-value helpers and by appendModeValue.
     */
    private static MethodType numberAppendType() {
        Class<?>[] arg1 = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, arg1);
    }

    /**
     * Uses slot 3 and appends the mode error's leading text.
     */
    private static StringBuilder appendModeErrorText(Object arg0, Object arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(3)) == null) {
        try {
            site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(3, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Type shared by every text-appending helper.
     */
    private static MethodType textAppendType() {
        Class<?>[] arg1 = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, arg1);
    }

    /**
     * Uses slot 4 and ends the toString chain by turning the builder into its result string.
     */
    private static String finishDescription(Object arg0) {
    Linkage site;
    if ((site = Linkage.cells.get(4)) == null) {
        try {
            site = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(4, null, e);
        }
    }
    try {
        return (String)((CallSite)site.get()).getTarget().invokeExact(arg0);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Uses slot 5 and appends the text that closes the description.
     */
    private static StringBuilder appendClosing(Object arg0, Object arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(5)) == null) {
        try {
            site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(5, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Uses slot 6 and appends bottom after its prefix.
     */
    private static StringBuilder appendBottom(Object arg0, int arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(6)) == null) {
        try {
            site = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", numberAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(6, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Uses slot 7.
     */
    private static StringBuilder appendBottomPrefix(Object arg0, Object arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(7)) == null) {
        try {
            site = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(7, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Uses slot 8 and appends right.
     */
    private static StringBuilder appendRight(Object arg0, int arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(8)) == null) {
        try {
            site = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", numberAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(8, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Uses slot 9.
     */
    private static StringBuilder appendRightPrefix(Object arg0, Object arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(9)) == null) {
        try {
            site = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(9, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Uses slot 10 and appends top.
     */
    private static StringBuilder appendTop(Object arg0, int arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(10)) == null) {
        try {
            site = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", numberAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(10, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Uses slot 11.
     */
    private static StringBuilder appendTopPrefix(Object arg0, Object arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(11)) == null) {
        try {
            site = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(11, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Uses slot 12 and appends left.
     */
    private static StringBuilder appendLeft(Object arg0, int arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(12)) == null) {
        try {
            site = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", numberAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(12, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Uses slot 13.
     */
    private static StringBuilder appendLeftPrefix(Object arg0, Object arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(13)) == null) {
        try {
            site = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(13, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Uses slot 14 and receives one of the three mode texts chosen in toString.
     */
    private static StringBuilder appendModeName(Object arg0, Object arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(14)) == null) {
        try {
            site = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(14, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }

    /**
     * Uses slot 15 and receives the fresh builder at the start of toString.
     */
    private static StringBuilder appendOpening(Object arg0, Object arg1) {
    Linkage site;
    if ((site = Linkage.cells.get(15)) == null) {
        try {
            site = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textAppendType(), ""), null);
        } catch (LinkageError e) {
            site = Linkage.keep(15, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable e) {
        throw Linkage.pass(e);
    }
    }


    // Caches one linked call site (or its linkage failure) per cell.
    private static final class Linkage {
    /**
     * Sixteen slots, with indexes 0 to 15 each used by exactly one method in Profile.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int id, Object value, LinkageError error) {
        // compareAndSet lets only the first stored entry win a race. Losing threads get the winner
        // back, so every thread ends up using one call site, or one error, per slot.
        cells.compareAndSet(id, null, new Linkage(value, error));
        return cells.get(id);
    }

    Object get() {
        // A cached failure is rethrown on every access and is never retried.
        if (error != null) { throw error; }
        return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            // args is passed as lookup, name, type and info, matching bootstrap's parameter order.
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) { throw new ClassCastException(); }
            // Rejects a result that is not a CallSite, or whose target type differs from args[2],
            // the MethodType the caller expects.
            if (!((CallSite) result).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
            return result;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            // Requires a bootstrap that takes a Lookup first and at least two parameters. The
            // bootstrap's result is then passed through an identity handle for the class in
            // args[2], which converts it to that type.
            if ((bootstrap.type().parameterCount() < 2) ||
                (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }

    static LinkageError failure(ReflectiveOperationException e) {
        // A LinkageError cause is returned as is. Otherwise the exception maps to
        // IllegalAccessError, NoSuchMethodError or NoSuchFieldError by kind, with
        // IncompatibleClassChangeError as the default.
        if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); }
        if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError(e.getMessage()); }
        if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError(e.getMessage()); }
        // Keeps the deepest available cause: the exception's own cause if there is one, otherwise
        // the exception itself.
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        // Type erasure makes this cast unchecked, so the original throwable is thrown unwrapped.
        // The RuntimeException return type only lets callers write throw before the call.
        throw (T) e;
    }
    }
}

/*
 * Represents a byte order mark as a charset name plus its byte values, with five ready-made
 * constants built in the static initializer. The constructor and toString route their helper calls
 * through private wrappers. Each wrapper resolves its target once, by running bootstrap through a
 * shared bootstrap handle, and caches the resulting call site, or the linkage error, in one slot
 * of CallSiteCell.cells. Later calls reuse that call site and invoke its target with invokeExact,
 * so each wrapper's parameter and return types must match the MethodType it links with.
 */
package org.a.a.filecheck;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances compare and hash by their byte values only; the charset name takes no part in equals
 * or hashCode.
 */
public class ByteOrderMark implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final ByteOrderMark UTF8BOM;
    public static final ByteOrderMark UTF16BE;
    public static final ByteOrderMark UTF16LE;
    public static final ByteOrderMark UTF32BE;
    public static final ByteOrderMark UTF32LE;
    private final String charsetName;
    /**
     * Each entry is one mark byte held as an int, and the static constants pass values from 0 to
     * 255; getBytes narrows them to signed bytes.
     */
    private final int[] bytes;

    public ByteOrderMark(final String charsetName, final int... bytes) {
        // The null test comes first, so lengthOf is never handed null; a name for which lengthOf
        // returns 0 is rejected as well.
        if (charsetName == null || lengthOf(charsetName) == 0) {
            throw new IllegalArgumentException(Literals.get(""));
        }
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException(Literals.get(""));
        }
        this.charsetName = charsetName;
        // Allocates an array of the same length and fills it through copy from index 0, so the
        // field never holds the caller's varargs array itself.
        this.bytes = new int[bytes.length];
        copy(bytes, 0, this.bytes, 0, bytes.length);
    }

    public String getCharsetName() {
        return this.charsetName;
    }

    public int length() {
        return this.bytes.length;
    }

    /**
     * There is no range check here: a pos outside 0 to length()-1 raises
     * ArrayIndexOutOfBoundsException from the array access.
     */
    public int get(final int pos) {
        return this.bytes[pos];
    }

    /**
     * Narrows each int to a byte, so values above 127 come out negative: 239 becomes -17 and 187
     * becomes -69. A new array is built on every call, so callers can change it without affecting
     * this mark.
     */
    public byte[] getBytes() {
        final byte[] copy = new byte[this.bytes.length];
        for (int i = 0; i < this.bytes.length; ++i) {
            copy[i] = (byte)this.bytes[i];
        }
        return copy;
    }

    @Override
    public boolean equals(final Object o) {
        // The instanceof test also lets a subclass instance equal a plain one. Order matters in
        // the loop, so (254, 255) and (255, 254) are unequal even though both have length 2.
        if (!(o instanceof ByteOrderMark)) {
            return false;
        }
        final ByteOrderMark bom = (ByteOrderMark)o;
        if (this.bytes.length != bom.length()) {
            return false;
        }
        for (int i = 0; i < this.bytes.length; ++i) {
            if (this.bytes[i] != bom.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the class's hash and adds each byte value, so equal marks hash equally.
        // UTF16BE and UTF16LE both add 509 (254 + 255) and collide, and equals then tells them
        // apart.
        int hashCode = this.getClass().hashCode();
        for (final int b : this.bytes) {
            hashCode += b;
        }
        return hashCode;
    }

    @Override
    public String toString() {
        // Builds the text through the append wrappers in a fixed order: simple class name, '[',
        // charset name, a literal, then each byte, then ']'.
        final StringBuilder builder = new StringBuilder();
        appendClassName(builder, simpleNameOf(this.getClass()));
        appendChar(builder, '[');
        appendName(builder, this.charsetName);
        appendText(builder, Literals.get(""));
        for (int i = 0; i < this.bytes.length; ++i) {
            // A separator goes before every byte except the first, so n bytes get n - 1
            // separators.
            if (i > 0) {
                appendSeparator(builder, Literals.get(""));
            }
            appendPrefix(builder, Literals.get(""));
            // Masking with 0xFF keeps the value passed to toHexString in 0 to 255; its result is
            // then run through padHex before being appended.
            appendHex(builder, padHex(toHexString(0xFF & this.bytes[i])));
        }
        appendTrailingChar(builder, ']');
        return builderToString(builder);
    }

    static {
        // Each constant goes through the constructor's checks, so building the first one links the
        // call sites in slots 0 and 2. For example, the first constant gets the three bytes 239,
        // 187 and 191.
        UTF8BOM = new ByteOrderMark(Literals.get(""), 239, 187, 191);
        UTF16BE = new ByteOrderMark(Literals.get(""), 254, 255);
        UTF16LE = new ByteOrderMark(Literals.get(""), 255, 254);
        UTF32BE = new ByteOrderMark(Literals.get(""), 0, 0, 254, 255);
        UTF32LE = new ByteOrderMark(Literals.get(""), 255, 254, 0, 0);
    }

    // Decodes the encoded member reference in info with a key taken from name and links it as a constant call site.
    private static Object bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type, final String info) {
        // The loop body runs only once, because attempted is set before any work. After a caught
        // exception, continue leaves the loop and a BootstrapMethodError without a cause is
        // thrown.
        boolean attempted = false;
        Exception e = null;
        while (!attempted) {
            MethodHandle handle;
            try {
                attempted = true;
                // key holds four ints built from the first eight chars of name, two chars per int
                // with the higher-index char in the upper 16 bits. A name shorter than eight chars
                // throws here and ends in BootstrapMethodError.
                final int[] key = new int[4];
                // round is the running mixing state. It starts at zero and is never reset between
                // blocks, so each block's values depend on all earlier blocks.
                final int[] round = new int[4];
                final int rounds = 48;
                char[] trigger = name.toCharArray();
                key[0] = (trigger[1] << 16 | trigger[0]);
                key[1] = (trigger[3] << 16 | trigger[2]);
                key[2] = (trigger[5] << 16 | trigger[4]);
                key[3] = (trigger[7] << 16 | trigger[6]);
                trigger = info.toCharArray();
                // Decodes info in place, char by char, so trigger ends up holding the decoded
                // text.
                for (int i = 0, size = trigger.length; i < size; ++i) {
                    // At the start of each block of eight chars, 48 rounds mix the four state ints
                    // with key[round2 % 4] + round2, cycling through the four key words twelve
                    // times.
                    if (i % 8 == 0) {
                        for (int round2 = 0; round2 <= rounds - 1; ++round2) {
                            round[1] += (round[0] + (round[0] << 6 ^ round[0] >> 8) + (key[round2 % 4] + round2));
                            round[0] += (round[1] + (round[1] << 6 ^ round[1] >> 8) + (key[round2 % 4] + round2));
                            round[3] += (round[2] + (round[2] << 6 ^ round[2] >> 8) + (key[round2 % 4] + round2));
                            round[2] += (round[3] + (round[3] << 6 ^ round[3] >> 8) + (key[round2 % 4] + round2));
                        }
                    }
                    // Each char is XORed with a 16-bit half of one state word. Positions 0, 2, 4
                    // and 6 take the upper half of round[0] or round[2], and positions 1, 3, 5 and
                    // 7 take the lower half of round[1] or round[3]; the cast to char keeps only
                    // 16 bits.
                    switch (i % 8) {
                        case 0: {
                            trigger[i] ^= (char)(round[0] >> 16);
                            break;
                        }
                        case 1: {
                            trigger[i] ^= (char)round[1];
                            break;
                        }
                        case 2: {
                            trigger[i] ^= (char)(round[2] >> 16);
                            break;
                        }
                        case 3: {
                            trigger[i] ^= (char)round[3];
                            break;
                        }
                        case 4: {
                            trigger[i] ^= (char)(round[0] >> 16);
                            break;
                        }
                        case 5: {
                            trigger[i] ^= (char)round[1];
                            break;
                        }
                        case 6: {
                            trigger[i] ^= (char)(round[2] >> 16);
                            break;
                        }
                        case 7: {
                            trigger[i] ^= (char)round[3];
                            break;
                        }
                    }
                }
                // The decoded chars follow a fixed layout: char 0 selects the lookup kind and char
                // 1 holds the owner name length n. Chars 2 to n+1 are the owner name, char n+2 is
                // the member name length m, chars n+3 to n+m+2 are the member name, and the rest
                // is the method descriptor. With n = 10 and m = 4, the descriptor starts at index
                // 17.
                final Class<?> owner = Class.forName(new String(trigger, 2, trigger[1]));
                // The descriptor is parsed with this class's loader, so every type it names must
                // be visible to that loader.
                final MethodType descriptor = MethodType.fromMethodDescriptorString(new String(trigger, trigger[1] + trigger[trigger[1] + 2] + 3, trigger.length - (trigger[1] + trigger[trigger[1] + 2] + 3)), ByteOrderMark.class.getClassLoader());
                final String memberName = new String(trigger, trigger[1] + 3, trigger[trigger[1] + 2]);
                MethodHandle target;
                // The value 184 selects findStatic; any other value selects findVirtual, whose
                // handle takes the receiver as its first parameter.
                switch (trigger[0]) {
                    default: {
                        target = caller.findVirtual(owner, memberName, descriptor);
                        break;
                    }
                    case 184: {
                        target = caller.findStatic(owner, memberName, descriptor);
                        break;
                    }
                }
                // asType adapts the found handle to the type the wrapper requested, for example
                // widening a receiver to Object. A conversion it cannot make throws and ends in
                // BootstrapMethodError.
                handle = target.asType(type);
            }
            catch (Exception e2) {
                e = e2;
                continue;
            }
            // A ConstantCallSite's target never changes, which is what lets the wrappers keep and
            // reuse the call site.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Uses slot 0. The first caller links the call site and later callers reuse it. A linkage
     * failure is stored too, so every later call rethrows the same error instead of retrying.
     */
    private static int lengthOf(final Object val) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(0, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", lengthType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(0, null, le);
            }
        }
        try {
            // invokeExact needs exactly the type (Object)int from lengthType, so the argument
            // stays declared as Object and the result is cast straight to int.
            return (int)((CallSite)cell.get()).getTarget().invokeExact(val);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    /**
     * Slot 1 holds the handle to bootstrap that all the wrappers share. A reflective failure is
     * converted to a LinkageError and cached, and cell.get() then rethrows it on every call.
     */
    private static MethodHandle getBootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(1, MethodHandles.lookup().findStatic(ByteOrderMark.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException roe) {
                cell = CallSiteCell.store(1, null, CallSiteCell.toLinkageError(roe));
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(1, null, le);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's parameter and return types exactly, or findStatic cannot find it.
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType lengthType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
    }

    private static void copy(final Object src, final int srcPos, final Object dest, final int destPos, final int len) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(2, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", copyType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(2, null, le);
            }
        }
        // Invoked as a statement, so invokeExact sees the void return that copyType declares; the
        // argument types must stay (Object, int, Object, int, int).
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(src, srcPos, dest, destPos, len);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    private static MethodType copyType() {
        return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Integer.TYPE, Object.class, Integer.TYPE, Integer.TYPE });
    }

    /**
     * Shares appendType with appendName, appendText, appendSeparator, appendPrefix and appendHex.
     * Each of these has its own slot (3, 6, 7, 8, 9, 10) and so its own linked target, and the
     * StringBuilder cast must match the type for invokeExact.
     */
    private static StringBuilder appendClassName(final Object val, final Object val2) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(3, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(3, null, le);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(val, val2);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Object.class });
    }

    /**
     * Linked with stringType in slot 4; padHex and builderToString share that type but use slots
     * 11 and 14.
     */
    private static String simpleNameOf(final Object val) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(4, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(4, null, le);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(val);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[] { Object.class });
    }

    /**
     * The second parameter is a char rather than Object because appendCharType declares char
     * there. This wrapper uses slot 5, while appendTrailingChar uses slot 13 with the same type.
     */
    private static StringBuilder appendChar(final Object val, final char val2) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(5, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(5, null, le);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(val, val2);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    private static MethodType appendCharType() {
        return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Character.TYPE });
    }

    private static StringBuilder appendName(final Object val, final Object val2) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(6, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(6, null, le);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(val, val2);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    private static StringBuilder appendText(final Object val, final Object val2) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(7, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(7, null, le);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(val, val2);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    private static StringBuilder appendSeparator(final Object val, final Object val2) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(8, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(8, null, le);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(val, val2);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    private static StringBuilder appendPrefix(final Object val, final Object val2) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(9, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(9, null, le);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(val, val2);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    private static StringBuilder appendHex(final Object val, final Object val2) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(10, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(10, null, le);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(val, val2);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    private static String padHex(final Object val) {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(11, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(11, null, le);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(val);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    /**
     * The only wrapper with a primitive int argument, matching hexType's (int)String.
     */
    private static String toHexString(final int val) {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(12, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", hexType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(12, null, le);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(val);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    private static MethodType hexType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE });
    }

    private static StringBuilder appendTrailingChar(final Object val, final char val2) {
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(13, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(13, null, le);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(val, val2);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    /**
     * Uses slot 14, the highest index the 15-slot array allows.
     */
    private static String builderToString(final Object val) {
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(14, CallSiteCell.link(getBootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }
            catch (LinkageError le) {
                cell = CallSiteCell.store(14, null, le);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(val);
        }
        catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    // Caches each linked call site or bootstrap handle, or the linkage error raised while resolving it.
    private static final class CallSiteCell
    {
        /**
         * Fifteen slots, indices 0 to 14: one per wrapper plus slot 1 for the bootstrap handle. A
         * null slot means that entry has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteCell> cells;
        /**
         * The wrappers store either a value with a null error, or a null value with the error that
         * prevented linking.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so when two threads race, the first stored cell
         * wins and both get it back from the re-read. A later result never replaces an earlier
         * one.
         */
        static CallSiteCell store(final int i, final Object value, final LinkageError error) {
            CallSiteCell.cells.compareAndSet(i, null, new CallSiteCell(value, error));
            return CallSiteCell.cells.get(i);
        }

        /**
         * Throws the cached LinkageError itself, the same instance on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args reach the bootstrap in the order lookup, name, type, info, so args[2] is the
         * requested MethodType, and the returned call site must have exactly that target type.
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object link(final MethodHandle bootstrapMethod, final Object... args) {
            try {
                final Object ret = bootstrapMethod.invokeWithArguments(args);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)ret).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(final MethodHandle bootstrapMethod, final Object... args) {
            try {
                // Requires at least two parameters, with a Lookup first. args[2] is taken as a
                // Class, and the bootstrap's result passes through an identity handle of that
                // class, which casts it or throws.
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(final ReflectiveOperationException roe) {
            // A LinkageError cause is returned as it is. Otherwise the error type follows the
            // exception type, defaulting to IncompatibleClassChangeError, and gets the exception's
            // cause, or the exception itself when it has none, as its cause.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError)roe.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                le = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(roe.getMessage());
            }
            le.initCause((roe.getCause() == null) ? roe : roe.getCause());
            return le;
        }

        /**
         * Throws t unchanged, checked or not, because the unchecked cast to T lets it escape
         * without a throws clause. It never returns; the RuntimeException return type lets callers
         * write throw rethrow(t) so the compiler sees the method end.
         */
        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T
        {
            throw (T)t;
        }

        static {
            cells = new AtomicReferenceArray<CallSiteCell>(15);
        }
    }
}

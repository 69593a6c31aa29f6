/*
 * Formats key/value entries with int keys and long values into a shared StringBuilder. a emits an
 * entry separator before every entry except the first, then the key, a pair separator and the
 * value. Each of the four appends goes through a private static helper that links a CallSite on
 * first use. linkHandle supplies the bootstrap handle, CallSiteCell.site checks the linked
 * target's type, and CallSiteCell.cells keeps the first outcome per slot, either a site or a
 * LinkageError. Later calls reuse the kept site or rethrow the kept error.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.fV;
import gnu.trove.g.P;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class fW implements P {

    final fV owner;
    /**
     * Output buffer shared with the caller; entries accumulate here across calls.
     */
    final StringBuilder builder;

    /**
     * True until the first entry, so entry separators appear only between entries.
     */
    private boolean first;

    public fW(fV owner, StringBuilder builder) {
        super();
        this.owner = owner;
        this.builder = builder;

        first = true;
    }

    @Override
    public boolean a(int key, long value) {
        // Example: entries (1,10) and (2,20) give key, pair separator, value, entry separator,
        // key, pair separator, value.
        if (first)
            first = false;
        else
            appendSeparator(builder, bX$dz.y(""));
        // The key goes through the (Object,int) site and the value through the (Object,long) site,
        // so neither is boxed.
        appendKey(builder, key);
        appendPairSeparator(builder, bX$dz.y(""));
        appendValue(builder, value);
        // Always returns true; a never signals a stop.
        return true;
    }

    // Decodes the target class, method name and descriptor from the encrypted constant and links a call site to it.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encrypted) {
        Exception exception = null;

        // Runs once: n becomes 2 before anything can throw, so an exception leaves the loop and
        // reaches the BootstrapMethodError below.
        for (int n = 0; n == 0;) {

            try {
                n = 2;

                int state = 0;
                int state2 = 0;
                int state3 = 0;
                int state4 = 0;
                int[] key = new int[4];
                char[] name2 = name.toCharArray();
                // Each key int packs two chars of name, the first char in the low half. Fewer than
                // eight chars throws and ends in BootstrapMethodError.
                key[0] = name2[0] | name2[1] << 16;
                key[1] = name2[2] | name2[3] << 16;
                key[2] = name2[4] | name2[5] << 16;
                key[3] = name2[6] | name2[7] << 16;
                {
                    char[] encrypted2 = encrypted.toCharArray();

                    int len3 = encrypted2.length;

                    for (int i2 = 0; i2 < len3; ++i2) {

                        // The four states are mixed for 48 rounds before every eighth char. They
                        // carry over from block to block, so later chars depend on every earlier
                        // block.
                        if (i2 % 8 == 0)
                            for (int k = 0; k <= 47; ++k) {
                                state2 += (state + ((state << 6) ^ (state >> 8))) + (key[k % 4] + k);
                                state += (state2 + ((state2 << 6) ^ (state2 >> 8))) + (key[k % 4] + k);
                                state4 += (state3 + ((state3 << 6) ^ (state3 >> 8))) + (key[k % 4] + k);
                                state3 += (state4 + ((state4 << 6) ^ (state4 >> 8))) + (key[k % 4] + k);
                            }

                        // The ^= on a char truncates to 16 bits. Within a block, offsets i and i +
                        // 4 use the same state value.
                        switch (i2 % 8) {
                            case 0:
                                encrypted2[i2] ^= state >> 16;
                                break;
                            case 1:
                                encrypted2[i2] ^= state2;
                                break;
                            case 2:
                                encrypted2[i2] ^= state3 >> 16;
                                break;
                            case 3:
                                encrypted2[i2] ^= state4;
                                break;
                            case 4:
                                encrypted2[i2] ^= state >> 16;
                                break;
                            case 5:
                                encrypted2[i2] ^= state2;
                                break;
                            case 6:
                                encrypted2[i2] ^= state3 >> 16;
                                break;
                            case 7:
                                encrypted2[i2] ^= state4;
                                break;
                        }
                    }
                    encrypted = new String(encrypted2);
                }

                // Char 1 gives the class-name length L (chars 2 to 1+L); the char at L+2 gives the
                // method-name length M (chars L+3 to L+2+M); the rest is the descriptor. Example:
                // L=4 and M=2 give class 2–5, M at 6, name 7–8 and descriptor from 9.
                char appendix = encrypted.charAt(1);
                Class<?> clazz = Class.forName(encrypted.substring(2, 2 + appendix));
                MethodHandle handle = null;
                // Char 0 equal to 184 selects findStatic; otherwise findVirtual, which adds the
                // receiver as the first parameter.
                switch (encrypted.charAt(0)) {
                    case 184:
                        handle = lookup.findStatic(clazz, encrypted.substring(appendix + 3, 3 + appendix + encrypted.charAt(appendix + 2)),
                                MethodType.fromMethodDescriptorString(encrypted.substring(appendix + encrypted.charAt(appendix + 2) + 3,
                                        encrypted.length()), fW.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(clazz, encrypted.substring(appendix + 3, 3 + appendix + encrypted.charAt(appendix + 2)),
                                MethodType.fromMethodDescriptorString(encrypted.substring(appendix + encrypted.charAt(appendix + 2) + 3,
                                        encrypted.length()), fW.class.getClassLoader()));
                }
                // asType adapts the handle to the requested type before it is fixed in a constant
                // site.
                return new ConstantCallSite(handle.asType(type));
            }

            catch (Exception ex) {
                exception = ex;
            }
        }

        throw new BootstrapMethodError();
    }

    private static final class CallSiteCell {

        /**
         * Slots: 0 entry separator, 1 bootstrap handle, 2 key, 3 pair separator, 4 value.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(5);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot; racing threads all return the first stored
            // cell.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // Rethrows the cached LinkageError on every use, so a failed slot stays failed.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle method, Object... arguments) {
            try {
                Object result = method.invokeWithArguments(arguments);
                if (result instanceof CallSite) {
                    MethodHandle target = ((CallSite) result).getTarget();
                    // arguments[2] is the requested MethodType. Requiring equality keeps the later
                    // invokeExact call valid.
                    if (!target.type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    else {
                        return result;
                    }
                }
                else {
                    throw new ClassCastException();
                }
            }
            catch (Error e) {
                // Errors propagate as they are; other throwables become BootstrapMethodError with
                // the original as its cause.
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle method, Object... arguments) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(method.invokeWithArguments(arguments));
                }
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned directly. Otherwise the more specific error
            // replaces IncompatibleClassChangeError, and its cause is the underlying cause if
            // present, else the exception.
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            // Throws any throwable without declaring it. The RuntimeException return type is never
            // produced and only lets callers write throw.
            throw (T) exception;
        }
    }

    private static MethodHandle linkHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null)
            try {
                // Looked up once; all four sites share this bootstrap handle.
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(fW.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException exception) {
                // Reflective failures become LinkageErrors and are cached in slot 1.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(exception));
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        // Mirrors bootstrap's parameters (Lookup, String, MethodType, String) and its Object
        // result.
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType objectPairType() {
        Class<?>[] classes = { Object.class, Object.class };
        // Shared by both separator helpers; it must match their (Object,Object) invokeExact calls.
        return MethodType.methodType(StringBuilder.class, classes);
    }

    private static StringBuilder appendSeparator(Object a1, Object a2) {
        CallSiteCell cell = CallSiteCell.cells.get(0);

        if (cell == null)
            try {
                // Links slot 0 on first use; a failure is cached instead of being retried.
                cell = CallSiteCell.keep(0, CallSiteCell.site(fW.linkHandle(), MethodHandles.lookup(), "", fW.objectPairType(), ""), null);
            }
            catch (LinkageError linkage) {
                cell = CallSiteCell.keep(0, null, linkage);
            }

        try {
            // The argument types and the cast give (Object,Object)StringBuilder exactly, as
            // invokeExact demands.
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(a1, a2);
        }
        catch (Throwable exception) {
            // Rethrows the target's exception unchanged; throw here only satisfies the compiler.
            throw CallSiteCell.pass(exception);
        }
    }

    private static MethodType objectIntType() {
        Class<?>[] classes = { Object.class, int.class };
        // Matches appendKey's invokeExact shape, with int as the second parameter.
        return MethodType.methodType(StringBuilder.class, classes);
    }

    private static StringBuilder appendKey(Object a1, int a2) {
        // Slot 2 follows the same link-once pattern as slot 0.
        CallSiteCell cell = CallSiteCell.cells.get(2);

        if (cell == null)
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(fW.linkHandle(), MethodHandles.lookup(), "", fW.objectIntType(), ""), null);
            }
            catch (LinkageError linkage) {
                cell = CallSiteCell.keep(2, null, linkage);
            }

        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(a1, a2);
        }
        catch (Throwable exception) {
            throw CallSiteCell.pass(exception);
        }
    }

    private static MethodType objectLongType() {
        // Matches appendValue's invokeExact shape, with long as the second parameter; an int there
        // would fail the exact-type check.
        Class<?>[] classes = { Object.class, long.class };
        return MethodType.methodType(StringBuilder.class, classes);
    }

    private static StringBuilder appendPairSeparator(Object a1, Object a2) {
        // Uses the same type as appendSeparator but its own slot 3, so it is linked and cached
        // separately from slot 0.
        CallSiteCell cell = CallSiteCell.cells.get(3);

        if (cell == null)
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(fW.linkHandle(), MethodHandles.lookup(), "", fW.objectPairType(), ""), null);
            }
            catch (LinkageError linkage) {
                cell = CallSiteCell.keep(3, null, linkage);
            }

        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(a1, a2);
        }
        catch (Throwable exception) {
            throw CallSiteCell.pass(exception);
        }
    }

    private static StringBuilder appendValue(Object a1, long a2) {
        // Slot 4 holds the value site; a failure to link it fails every later value append.
        CallSiteCell cell = CallSiteCell.cells.get(4);

        if (cell == null)
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(fW.linkHandle(), MethodHandles.lookup(), "", fW.objectLongType(), ""), null);
            }
            catch (LinkageError linkage) {
                cell = CallSiteCell.keep(4, null, linkage);
            }

        try {
            // invokeExact with Object and long arguments matches objectLongType, the type checked
            // when the slot was linked.
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(a1, a2);
        }
        catch (Throwable exception) {
            throw CallSiteCell.pass(exception);
        }
    }
}

/*
 * Supplies a Map.Entry whose key is the Short b and whose value starts as a, with hashing and
 * setValue routed through lazily linked call sites instead of direct calls. Each site$N method
 * checks its slot in Linkage$.cells. On first use it takes the bootstrap handle from handle$0,
 * runs it through Linkage$.site with the expected MethodType, and caches the CallSite or the
 * LinkageError for every later call. ES has the bootstrap shape: it XOR-decodes a string with a
 * key-derived stream and resolves a static or virtual method handle from the result.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * getKey returns b, not a; a only seeds the initial value.
 */
class eg implements Map.Entry {
    /**
     * Value given at construction; the constructor copies it into d and it never changes
     * afterwards.
     */
    final Object a;
    /**
     * Current value: setValue replaces it, and equals, hashCode and getValue read it.
     */
    private Object d;
    final Short b;
    /**
     * setValue forwards the new value to c.a.a.
     */
    final ef c;

    eg(final ef c, final Object a, final Short b) {
        this.c = c;
        this.a = a;
        this.b = b;
        this.d = a;
    }

    /**
     * Any Map.Entry matches if its key equals b and its value equals d. Objects.equals lets null
     * keys or values compare without throwing, and the other entry's class is not checked.
     */
    public boolean equals(final Object o) {
        return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry)o).getKey(), this.b) && java.util.Objects.equals(((Map.Entry)o).getValue(), this.d);
    }

    public Short a() {
        return this.b;
    }

    public Object getValue() {
        return this.d;
    }

    public int hashCode() {
        // The key part comes from the call site in cell 0, which maps b to an int; d.hashCode() is
        // called directly on the stored value.
        return site$0(this.b) + this.d.hashCode();
    }

    public Object setValue(final Object value) {
        // d is stored before the forward, so getValue shows the new value whatever the site does.
        // The method returns what the cell-2 site gives for (c.a.a, b, value).
        this.d = value;
        return site$1(this.c.a.a, this.b, value);
    }

    @Override
    public Object getKey() {
        return this.a();
    }

    // Decodes the encrypted call descriptor and resolves the target method handle.
    private static Object ES(final MethodHandles.Lookup lookup, String key, final MethodType methodType, final String encoded) {
        // counter and pending are never read. state starts at 0, so the loop body is entered once.
        int counter = 0;
        Object pending = null;
        int state = 0;
        Exception failure = null;
        // state becomes 2 before any work, so after a caught exception the continue re-tests the
        // condition, leaves the loop and ends in BootstrapMethodError.
        while (state == 0) {
            MethodHandle methodHandle;
            try {
                state = 2;
                int leftHigh = 0;
                int leftLow = 0;
                int rightHigh = 0;
                int rightLow = 0;
                // The key needs at least eight chars. Each pair forms one 32-bit word with the odd
                // index in the high half: chars 0x0001 at index 0 and 0x0002 at index 1 give
                // 0x00020001. A shorter key throws inside the try.
                final int[] keyWords = new int[4];
                final char[] keyChars;
                keyChars = key.toCharArray();
                keyWords[0] = (keyChars[1] << 16 | keyChars[0]);
                keyWords[1] = (keyChars[3] << 16 | keyChars[2]);
                keyWords[2] = (keyChars[5] << 16 | keyChars[4]);
                keyWords[3] = (keyChars[7] << 16 | keyChars[6]);
                final char[] data = encoded.toCharArray();
                // At every eighth char the four accumulators advance by 48 mixing rounds that add
                // key word k%4 plus k. Chars 0-7 use the state after 48 rounds, chars 8-15 the
                // state after 96.
                for (int length = data.length, j = 0; j < length; ++j) {
                    if (j % 8 == 0) {
                        for (int k = 0; k <= 47; ++k) {
                            leftLow += leftHigh + (leftHigh << 6 ^ leftHigh >> 8) + (keyWords[k % 4] + k);
                            leftHigh += leftLow + (leftLow << 6 ^ leftLow >> 8) + (keyWords[k % 4] + k);
                            rightLow += rightHigh + (rightHigh << 6 ^ rightHigh >> 8) + (keyWords[k % 4] + k);
                            rightHigh += rightLow + (rightLow << 6 ^ rightLow >> 8) + (keyWords[k % 4] + k);
                        }
                    }
                    switch (j % 8) {
                        case 0:
                            data[j] ^= (char)(leftHigh >> 16);
                            break;
                        case 1:
                            data[j] ^= (char)leftLow;
                            break;
                        case 2:
                            data[j] ^= (char)(rightHigh >> 16);
                            break;
                        case 3:
                            data[j] ^= (char)rightLow;
                            break;
                        case 4:
                            data[j] ^= (char)(leftHigh >> 16);
                            break;
                        case 5:
                            data[j] ^= (char)leftLow;
                            break;
                        case 6:
                            data[j] ^= (char)(rightHigh >> 16);
                            break;
                        case 7:
                            data[j] ^= (char)rightLow;
                            break;
                    }
                }
                // Decoded layout: data[1] is the class-name length, and the name starts at index
                // 2. The next char holds the method-name length, then comes the name, and the rest
                // is the descriptor. For data[1] = 5 and a name length of 3, the class is chars
                // 2-6, the length sits at 7, the name is chars 8-10 and the descriptor starts at
                // 11.
                final Class<?> targetClass = Class.forName(new String(data, 2, data[1]));
                final MethodHandle resolved;
                // A tag of 184 in data[0] resolves a static method. Any other tag resolves a
                // virtual one, whose handle takes the receiver first. Descriptor types load
                // through this class's loader.
                switch (data[0]) {
                    default: {
                        resolved = lookup.findVirtual(targetClass, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), eg.class.getClassLoader()));
                        break;
                    }
                    case 184: {
                        resolved = lookup.findStatic(targetClass, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), eg.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the handle to the caller's requested type; an impossible
                // conversion throws and so also ends in BootstrapMethodError.
                methodHandle = resolved.asType(methodType);
            }
            catch (Exception ex) {
                failure = ex;
                continue;
            }
            return new ConstantCallSite(methodHandle);
        }
        final Exception ex = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 is linked on the first call. If two threads link at once, keep stores only the first
     * result and both use it. A cached LinkageError is rethrown on every later call.
     */
    private static int site$0(final Object o) {
        Linkage$ keep = Linkage$.cells.get(0);
        if (keep == null) {
            try {
                keep = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError linkageError) {
                keep = Linkage$.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires the exact (Object)int type, which Linkage$.site has already
            // checked against type$1. Throwables from the target pass through unchanged via pass.
            return (int)((CallSite)keep.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle both sites share: a static method of this class with
     * type$0's signature. A reflective failure is converted to the matching LinkageError and
     * cached.
     */
    private static MethodHandle handle$0() {
        Linkage$ keep = Linkage$.cells.get(1);
        if (keep == null) {
            try {
                keep = Linkage$.keep(1, MethodHandles.lookup().findStatic(eg.class, "", type$0()), null);
            } catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(1, null, Linkage$.failure(ex));
            } catch (LinkageError linkageError) {
                keep = Linkage$.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
        return MethodType.methodType(Integer.TYPE, Object.class);
    }

    /**
     * Links in cell 2 with type$2, taking three Objects and returning an Object.
     */
    private static Object site$1(final Object target, final Object key, final Object value) {
        Linkage$ keep = Linkage$.cells.get(2);
        if (keep == null) {
            try {
                keep = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError linkageError) {
                keep = Linkage$.keep(2, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite)keep.get()).getTarget().invokeExact(target, key, value);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class);
    }

    // Lazily linked call sites, one cell per site.
    private static final class Linkage$
    {
        /**
         * Cells 0 and 2 hold the call sites and cell 1 the bootstrap handle. A cell never changes
         * once filled.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        /**
         * Only one of value and error is meaningful: get returns value only when error is null,
         * and otherwise throws error.
         */
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<Linkage$>(3);
        }

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet fills only an empty cell, so a thread that loses a race drops its own
            // result and returns the winner's.
            Linkage$.cells.compareAndSet(n, null, new Linkage$(o, linkageError));
            return Linkage$.cells.get(n);
        }

        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type, extra). The result must be a CallSite
         * whose target type equals array[2]. Errors pass through as they are, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * The handle must take at least two parameters with a Lookup first. Its result goes
         * through an identity handle for the class in array[2], so a value of the wrong type fails
         * that conversion and surfaces as BootstrapMethodError.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, else the
            // exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Rethrows any throwable, checked ones included, without declaring it, because the cast to
         * T is unchecked. The RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}

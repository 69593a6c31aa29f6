/*
 * A mutable Map.Entry with an Integer key and a Float value, handed out by bY. It keeps the value
 * it was built with in a and the current value in d. setValue first replaces d, then writes
 * through to the object reached through c.a.a by a linked three-argument call site and returns
 * that call's result. equals compares key and current value with any Map.Entry, and hashCode adds
 * two int results of linked calls on key and value. Linking uses the same scheme of Linkage$ cells
 * and a decoding bootstrap as bY, here with four cells.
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

class bZ implements Map.Entry {

    /**
     * Current value: it starts equal to a and changes on each setValue, and equals, getValue and
     * hashCode read it instead of a.
     */
    private Float d;
    /**
     * Value when the entry was built; never reassigned.
     */
    final Float a;
    final Integer b;
    /**
     * Iterator that made this entry; c.a.a is the object that setValue writes through to.
     */
    final bY c;

    bZ(bY x, Float initialValue, Integer k) {
        super();
        this.c = x;
        this.a = initialValue;
        this.b = k;
        this.d = this.a;
    }

    /**
     * Objects.equals makes a null key or value, which bY produces for the values it compares
     * against, equal only to null; any Map.Entry implementation can compare equal.
     */
    public boolean equals(Object other) {
        return other instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) other).getKey(),
                (Object) this.b) && java.util.Objects.equals(((Map.Entry) other).getValue(), (Object) this.d);
    }

    public Integer a() {
        return this.b;
    }

    public Float b() {
        return this.d;
    }

    public int hashCode() {
        // Sum of two linked int results for key and current value; Java int addition wraps on
        // overflow.
        return site$0(this.b) + site$1(this.d);
    }

    /**
     * d is replaced before the write-through, so if site$2 throws, this entry already reports the
     * new value.
     */
    public Float a(Float newValue) {
        this.d = newValue;
        return site$2(this.c.a.a, this.b, newValue);
    }

    public Object setValue(Object object) {
        // A non-Float argument throws ClassCastException before d changes.
        return a((Float) object);
    }

    public Object getValue() {
        return b();
    }

    public Object getKey() {
        return a();
    }

    private static final class Linkage$ {

        /**
         * Slots 0 and 2 hold the hash sites for key and value, slot 1 the bootstrap handle, and
         * slot 3 the write-through site.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(4);

        final Object value;

        /**
         * Kept so that a failed link is rethrown on each use rather than linked again.
         */
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only the first cell stored for a slot is kept; a thread that loses the race returns
            // the stored cell.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks the returned CallSite against the requested type in arguments[2]; non-Error
         * failures are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Checks that the bootstrap starts with Lookup, then casts its result to class
         * arguments[2] through identity.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Converts a reflective exception into the matching LinkageError, or reuses a cause that
         * already is one.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            IncompatibleClassChangeError forward = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                forward = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                forward = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                forward = new NoSuchFieldError(e.getMessage());
            }
            forward.initCause(e.getCause() == null ? e : e.getCause());
            return forward;
        }

        /**
         * Throws its argument unwrapped through an unchecked cast, so checked exceptions from call
         * targets need no declaration.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // Only ever used as the operand of a throw statement.
            throw (T) e;
        }
    }

    /**
     * The bootstrap method that links the call sites of this class.
     */
    private static Object Ol(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int index = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        // Runs at most once, because state is 2 whether the body returns or an exception continues
        // the loop.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                // Built from the first eight chars of name, two chars per int with the odd-indexed
                // char in the high half.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    // The keystream is advanced every eight characters
                    if (pos % 8 == 0) {
                        // The four state words are remixed before each block of eight chars and
                        // carry over from block to block.
                        for (int round = 0; round <= 47; round++) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // XOR with 16 bits of state: the high half of s0 or s2 at even positions, the
                    // low half of s1 or s3 at odd ones.
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) (s0 >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (s1 ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) (s2 >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (s3 ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) (s0 >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (s1 ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) (s2 >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (s3 ^ chars[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // Layout: kind, owner length, owner, method name length, method name, descriptor
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle resolved;
                switch (chars[0]) {
                    case '\u00b8':
                        resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bZ.class.getClassLoader()));
                        break;
                    default:
                        resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bZ.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the call-site type so invokeExact matches it exactly.
                handle = resolved.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception cause = failure;
        throw new BootstrapMethodError();
    }

    @SuppressWarnings("rawtypes")
    private static int site$0(Object target) {
        // Cell 0 is linked once with the type (Object)int and used for the key's hash.
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError firstError) {
                cell = Linkage$.keep(0, null, firstError);
            }
        }
        try {
            // The int cast fixes the return type that invokeExact must match.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        // This method handle is cached for the lifetime of the receiver class.
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                // Finds this class's static bootstrap with the four-argument type from type$0; the
                // three site methods share it through cell 1.
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(bZ.class, "", type$0()), null);
            } catch (ReflectiveOperationException r) {
                cell = Linkage$.keep(1, null, Linkage$.failure(r));
            } catch (LinkageError firstError) {
                cell = Linkage$.keep(1, null, firstError);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType type$1() {
        return MethodType.methodType(int.class, new Class<?>[] { Object.class });
    }

    @SuppressWarnings("rawtypes")
    private static int site$1(Object target) {
        // Cell 2 uses the same (Object)int type as cell 0 but is linked on its own, for the
        // value's hash.
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError firstError) {
                cell = Linkage$.keep(2, null, firstError);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    @SuppressWarnings("rawtypes")
    private static Float site$2(Object target, Object k, Object v) {
        // Cell 3 holds the write-through site with the type (Object,Object,Object)Float.
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError firstError) {
                cell = Linkage$.keep(3, null, firstError);
            }
        }
        try {
            // Arguments are the target, the key and the new value, all passed as Object to match
            // type$2 exactly.
            return (Float) ((CallSite) cell.get()).getTarget().invokeExact(target, k, v);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(Float.class, new Class<?>[] { Object.class, Object.class, Object.class });
    }
}
